/*
 * Tests the latest-apps links in MainActivity's list with AppServer answering from files on disk:
 * link rows placed before the locked ringtones, files saved under the app's files directory, icons
 * and market links, behaviour with the server down, LatestAppsParser's filtering and the language
 * of link titles. Each test must call serve before launching, since loading starts once the
 * activity is set up and tearDown stops the server unconditionally. Loading finishes off the main
 * thread, so checks go through await.
 */
package com.lorveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.example.marko.lorveto.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import appserver.AppServer;

@RunWith(RobolectricTestRunner.class)
public class LatestAppsTest {

    static final File SERVER_FILES = new File("stubs/appserver/files");
    /**
     * Relative to SERVER_FILES; the first test compares the saved copy's length with this served
     * file.
     */
    static final String XML_PATH = "content/LiveWallpapersAndBackgrounds/latest_apps.xml";

    Application app;
    HttpServer server;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // The proxy settings are JVM-wide and would otherwise send the next test's requests to a
        // stopped port.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void serve(File root) throws Exception {
        server = AppServer.start(root);
        // Routes the JVM's plain HTTP connections through the local server, which answers from
        // root.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    /**
     * Checks up to 200 times at 50 ms, about ten seconds, idling the main looper between checks so
     * posted results run, then fails if the condition still does not hold.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Unlike MainActivityTest.launchOffline it keeps the default active network, so the activity
     * goes online.
     */
    MainActivity launchOnline() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.ringtoneListView.getAdapter() != null);
        return activity;
    }

    @Test
    public void linkRowsFromTheServerStandBeforeTheLockedRingtonesAndItsFilesAreSaved() throws Exception {
        serve(SERVER_FILES);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> activity.ringtoneListView.getAdapter() != null);
        // The loading dialog must exist with its message and be dismissed once the adapter is set.
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.progress_loading), shadowOf(dialog).getMessage());
        assertFalse(dialog.isShowing());

        ListAdapter rows = activity.ringtoneListView.getAdapter();
        // Eight rows: the three unlocked ringtones (type 0), the two served links (type 2) at
        // positions 3 and 4, then the three locked ringtones (type 1).
        int[] types = {0, 0, 0, 2, 2, 1, 1, 1};
        assertEquals(types.length, rows.getCount());
        for (int i = 0; i < types.length; i++) {
            assertEquals(types[i], rows.getItemViewType(i));
        }
        String[] titles = {"Melody Maker", "Night Sounds"};
        for (int i = 0; i < titles.length; i++) {
            View link = rows.getView(3 + i, null, activity.ringtoneListView);
            assertEquals(titles[i], ((TextView) link.findViewById(R.id.txtAppTitle)).getText().toString());
        }

        File saved = new File(app.getFilesDir(), app.getPackageName());
        byte[] served = Files.readAllBytes(new File(SERVER_FILES, XML_PATH).toPath());
        File savedXml = new File(saved, "latest_apps.xml");
        // The XML is written in the background, so the test waits until the saved copy has the
        // served length.
        await(() -> savedXml.length() == served.length);
        assertTrue(new File(saved, "interstitial/interstitial_alt.png").isFile());
        assertEquals("com.libbs.night.sounds", UIApplication.prefs.getString("interstitialAdPackageName", null));
        assertEquals(320 - 200, LatestAppsParser.interstitialBitmap.getWidth());
    }

    @Test
    public void aLinkRowShowsItsIconAndOpensItsMarketLink() throws Exception {
        serve(SERVER_FILES);
        MainActivity activity = launchOnline();
        View link = MainActivityTest.row(activity, 3);
        ImageView icon = link.findViewById(R.id.imgAppIcon);
        // The icon loads asynchronously; a 72-pixel intrinsic width shows the served image has
        // arrived.
        await(() -> icon.getDrawable() != null && icon.getDrawable().getIntrinsicWidth() == 72);

        link.performClick();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("market://details?id=com.libbs.melody.maker"), view.getData());

        // From here startActivity throws when no activity resolves the intent, so the second click
        // takes the error path and shows gp_error.
        shadowOf(app).checkActivities(true);
        link.performClick();
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheServerDownTheListShowsTheRingtonesAlone() throws Exception {
        serve(SERVER_FILES);
        // Stopping the server leaves the proxy pointing at a closed port, so every download fails:
        // only the six ringtones are listed and image loading returns null.
        server.stop(0);
        MainActivity activity = launchOnline();
        assertEquals(UIApplication.MELODIES_COUNT, activity.ringtoneListView.getAdapter().getCount());
        assertNull(LatestAppsParser.loadImageFromUrl(new LatestAppsParser(app, null).serverInterstitialIconLocation + "a.png"));
    }

    @Test
    public void theParserLeavesOutThisAppTakesEnglishForEmptyTitlesAndDropsTheLastEntryWithoutIt() throws Exception {
        serve(SERVER_FILES);
        LatestAppsParser parser = new LatestAppsParser(app, null);
        // The served file yields two kept entries; a title without a French value falls back to
        // English.
        assertEquals(1, (int) parser.parseXML(app));
        assertEquals(2, parser.sizeOfLists);
        assertEquals("market://details?id=com.libbs.night.sounds", parser.appMarketLinks.get(1));
        assertEquals("Melody Maker", parser.appTitles.get(0).get("fr"));

        server.stop(0);
        File root = Files.createTempDirectory("server").toFile();
        File xml = new File(root, XML_PATH);
        xml.getParentFile().mkdirs();
        // Two entries, neither naming this app: only the first is kept.
        Files.write(xml.toPath(), ("<latestApps>"
                + "<latestApp appIconLink='a.png' marketLink='market://details?id=com.one'><appTitle en='One'/></latestApp>"
                + "<latestApp appIconLink='b.png' marketLink='market://details?id=com.two'><appTitle en='Two'/></latestApp>"
                + "</latestApps>").getBytes(StandardCharsets.UTF_8));
        serve(root);
        parser = new LatestAppsParser(app, null);
        assertEquals(1, (int) parser.parseXML(app));
        assertEquals(1, parser.sizeOfLists);
        assertEquals("market://details?id=com.one", parser.appMarketLinks.get(0));
    }

    @Test
    @Config(qualifiers = "de")
    public void linkTitlesFollowTheDeviceLanguageElseEnglish() throws Exception {
        serve(SERVER_FILES);
        MainActivity.DownloadLatestApps task = launchOnline().new DownloadLatestApps();
        HashMap<String, String> titles = new HashMap<>();
        titles.put("en", "Night Sounds");
        titles.put("DE", "Nachtgeräusche");
        assertEquals("Nachtgeräusche", task.getLocalizedAppTitle(titles));
        titles.remove("DE");
        assertEquals("Night Sounds", task.getLocalizedAppTitle(titles));
        assertEquals("Loading...", task.getLocalizedAppTitle(null));
    }
}
