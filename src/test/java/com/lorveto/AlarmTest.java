/*
 * Tests the unlock alarm under Robolectric: AlarmService.startAlarm arms one
 * ELAPSED_REALTIME_WAKEUP alarm, and firing it through the shadow alarm manager posts a
 * notification, raises the "Brojac" counter in preferences and in the counter file, unlocks the
 * next row and arms the next alarm until every melody is unlocked. Device.setUp runs first so
 * external storage reports mounted and the counter file is used. Firing only delivers the alarm;
 * the main looper has to be idled before the receiver's effects can be checked.
 */
package com.lorveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import com.example.marko.lorveto.R;
import com.lorveto.RingtoneItem.State;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmTest {

    static final long HOUR = 60 * 60 * 1000;

    Application app;
    UIApplication ui;
    SharedPreferences prefs;
    ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        ui = (UIApplication) app;
        prefs = app.getSharedPreferences("izzy_ringtones", 0);
        alarms = shadowOf(app.getSystemService(AlarmManager.class));
    }

    /**
     * Arms first so there is an alarm to fire, then fires the earliest scheduled one and drains
     * the main looper.
     */
    void fireUnlockAlarm() {
        new AlarmService(app).startAlarm();
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();
    }

    List<Notification> notifications() {
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void theAlarmNotifiesUnlocksTheNextRowAndIsArmedAgain() throws Exception {
        MainActivity activity = MainActivityTest.launchOffline().get();
        // Row 3 is the first locked row: 6 melodies minus 3 locked.
        int next = UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX;
        assertEquals(R.drawable.play, MainActivityTest.button(activity, next));

        // launchOffline has already armed the alarm, so it is fired directly.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(getMainLooper()).idle();

        Notification notification = notifications().get(0);
        assertEquals(app.getString(R.string.notif_title), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(app.getString(R.string.notif_text), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
        // Locked rows show the play drawable, unlocked ones the play selector.
        assertEquals(R.drawable.btn_play_selector, MainActivityTest.button(activity, next));
        assertEquals(next + 1, prefs.getInt("Brojac", -1));
        assertEquals(String.valueOf(next + 1), ui.readFromSDCard());
        assertNotNull(alarms.peekNextScheduledAlarm());

        // On this start the file holds 4, which is not below the preference 4, so brojac is 4 and
        // rows 0 to 3 are unlocked.
        ui.onCreate(); // the app's next start
        assertEquals(State.UNLOCKED, UIApplication.listOfRingtones.get(next).state);
        assertEquals(State.LOCKED, UIApplication.listOfRingtones.get(next + 1).state);
    }

    @Test
    public void theAlarmIsArmed34Or24Or14HoursAheadByTheHourOfDay() {
        // The default time zone is JVM-wide, so it is restored in finally for later tests.
        TimeZone saved = TimeZone.getDefault();
        try {
            for (int[] hourAndDelay : new int[][] {{5, 34}, {15, 24}, {22, 14}}) {
                // The hour ten seconds ahead is used so the chosen zone still fits if the clock
                // crosses an hour before startAlarm reads it.
                int utcHour = Instant.now().plusSeconds(10).atZone(ZoneOffset.UTC).getHour();
                // Maps the difference into -12..11 to get a valid GMT offset; for target hour 5 at
                // UTC hour 20, floorMod(-3, 24) - 12 = 9, and 20 + 9 is hour 5 of the next day.
                int offset = Math.floorMod(hourAndDelay[0] - utcHour + 12, 24) - 12;
                TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));

                new AlarmService(app).startAlarm();
                // Still one alarm after several startAlarm calls, so arming again replaces the
                // earlier alarm.
                List<ScheduledAlarm> armed = alarms.getScheduledAlarms();
                assertEquals(1, armed.size());
                assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, armed.get(0).getType());
                // The shadow clock does not move here, so the delay matches to the millisecond:
                // hour 5 gives 34 hours, 15 gives 24, 22 gives 14.
                assertEquals(hourAndDelay[1] * HOUR, armed.get(0).getTriggerAtMs() - SystemClock.elapsedRealtime());
            }
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void theCounterFileWinsUnlessItIsNotBelowThePreference() {
        // File 3 is below preference 5, so the start takes 3 and row 3 stays locked; the alarm
        // then raises 3 to 4.
        ui.writeToSDFile("3");
        prefs.edit().putInt("Brojac", 5).commit();
        ui.onCreate();
        assertEquals(State.LOCKED, UIApplication.listOfRingtones.get(3).state);
        fireUnlockAlarm();
        assertEquals(4, prefs.getInt("Brojac", -1));

        // File 5 is not below the preference, now 4, so 4 is used and raised to 5.
        ui.writeToSDFile("5");
        fireUnlockAlarm();
        assertEquals(5, prefs.getInt("Brojac", -1));

        // Unparseable text falls back to the preference 1, which becomes 2; the receiver also
        // unlocks row 1 in the static list without another start.
        ui.writeToSDFile("unreadable");
        prefs.edit().putInt("Brojac", 1).commit();
        fireUnlockAlarm();
        assertEquals(2, prefs.getInt("Brojac", -1));
        assertEquals(State.UNLOCKED, UIApplication.listOfRingtones.get(1).state);
    }

    @Test
    public void bootArmsTheAlarmAgainWhileAMelodyIsLocked() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());

        // Launching arms the alarm too, yet a boot broadcast afterwards still leaves a single
        // alarm.
        MainActivityTest.launchOffline();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void afterTheLastMelodyNothingIsArmedOrUnlockedAnyMore() {
        // Counter 5 leaves one locked melody; firing unlocks it, reaches 6 and arms nothing more.
        prefs.edit().putInt("Brojac", UIApplication.MELODIES_COUNT - 1).commit();
        fireUnlockAlarm();
        assertEquals(UIApplication.MELODIES_COUNT, prefs.getInt("Brojac", -1));
        assertEquals(State.UNLOCKED, UIApplication.listOfRingtones.get(UIApplication.MELODIES_COUNT - 1).state);
        assertNull(alarms.peekNextScheduledAlarm());
        assertEquals(1, notifications().size());

        // At 6 another start and fire add no notification, and a boot arms nothing.
        fireUnlockAlarm();
        assertEquals(1, notifications().size());
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(getMainLooper()).idle();
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
