/*
 * Launches the app's launcher activity under Robolectric with an HTTP server answering from
 * stubs/appserver/files, waits for the ringtone list and prints the screen title and one line per
 * row with title, size and state. The server and proxy properties are set before the activity is
 * built, because the list loading starts once the activity is set up.
 */
package com.lorveto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.example.marko.lorveto.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import appserver.AppServer;

/**
 * The start, run by README's start command and not by the test suite: with the app server's
 * stand-in up, launches the manifest's launcher activity under Robolectric as a launcher does,
 * waits for the list and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        HttpServer server = AppServer.start(new File("stubs/appserver/files"));
        // Pointing the JVM's HTTP proxy at the local server sends the app's plain http requests to
        // it whatever host they name.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            Device.setUp();
            Context context = RuntimeEnvironment.getApplication();
            // The activity class comes from the launch intent, so whichever activity the manifest
            // marks as launcher is started, with the intent a launcher would send.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

            ListView list = activity.findViewById(R.id.rintoneList);
            // Polls up to 200 times at 50 ms, about ten seconds, draining the main looper each
            // time so results posted from background work can set the adapter.
            for (int i = 0; i < 200 && list.getAdapter() == null; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            System.out.println(((TextView) activity.findViewById(R.id.txtTitle)).getText());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View row = list.getAdapter().getView(i, null, list);
                // The cast assumes the launcher is MainActivity; link rows use another layout, so
                // the title view is chosen by state and a missing size view prints blank.
                RingtoneItem item = ((MainActivity) activity).listOfRingtonesAndLinks.get(i);
                TextView title = row.findViewById(item.state == RingtoneItem.State.LINK ? R.id.txtAppTitle : R.id.txtRingtoneTitle);
                TextView size = row.findViewById(R.id.txtRingtoneSize);
                System.out.printf("  %-20s %-12s %s%n", title.getText(), size == null ? "" : size.getText(),
                        item.state.name().toLowerCase());
            }
        } finally {
            // Stops at once, also when launching or printing throws.
            server.stop(0);
        }
    }
}
