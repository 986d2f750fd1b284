/*
 * Tests MainActivity offline: copying the bundled melodies to external storage, arming the alarm,
 * listing and animating rows, playback with progress, locked rows, the volume bar, the settings
 * button, exit and player release. launchOffline, row and button are shared with AlarmTest.
 * Device.setUp runs before each test so storage is mounted and every melody lasts 2800 ms, which
 * the timing checks rely on.
 */
package com.lorveto;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.example.marko.lorveto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    Application app;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        // The flag is static and a settings click sets it, so it is cleared here or an earlier
        // test's click would block the next one.
        MainActivity.isAlreadyPressed = false;
    }

    static ActivityController<MainActivity> launchOffline() {
        // With no active network the activity skips the latest-apps download and lists ringtones
        // only; setup carries it through resume.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /**
     * Drains the main looper so the list lays out, then maps the adapter position to a child view;
     * a row scrolled off screen gives null.
     */
    static View row(MainActivity activity, int position) {
        shadowOf(getMainLooper()).idle();
        return activity.ringtoneListView.getChildAt(position - activity.ringtoneListView.getFirstVisiblePosition());
    }

    /**
     * Returns the drawable's resource id, e.g. R.drawable.btn_stop_selector while that row plays.
     */
    static int button(MainActivity activity, int position) {
        ImageView button = row(activity, position).findViewById(R.id.btnPlay);
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void launchCopiesRingtonesArmsTheAlarmAndListsThem() {
        MainActivity activity = launchOffline().get();

        // Sorting makes the first name predictable; all six melodies land in the app's external
        // files directory.
        String[] copied = app.getExternalFilesDir(null).list();
        Arrays.sort(copied);
        assertEquals("Bright Morning.ogg", copied[0]);
        assertEquals(UIApplication.MELODIES_COUNT, copied.length);
        assertEquals(3, app.getSharedPreferences("izzy_ringtones", 0).getInt("numOfAssetsCopied", -1));
        assertNotNull(shadowOf(app.getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        assertEquals("CUTE RINGTONES", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(UIApplication.MELODIES_COUNT, activity.ringtoneListView.getAdapter().getCount());
        View first = row(activity, 0);
        assertEquals("Bright Morning", ((TextView) first.findViewById(R.id.txtRingtoneTitle)).getText().toString());
        // Sizes show as whole kilobytes of the asset length.
        assertEquals("6KB - size", ((TextView) first.findViewById(R.id.txtRingtoneSize)).getText().toString());
        int firstLocked = UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX;
        for (int i = 0; i < UIApplication.MELODIES_COUNT; i++) {
            // Each row's view type equals its state value: rows below 3 unlocked, the rest locked.
            RingtoneItem.State expected = i < firstLocked ? RingtoneItem.State.UNLOCKED : RingtoneItem.State.LOCKED;
            assertEquals(expected.getValue(), activity.ringtoneListView.getAdapter().getItemViewType(i));
        }
        // Only locked rows run an AlphaAnimation.
        assertNull(first.findViewById(R.id.rlRingtoneItemRoot).getAnimation());
        assertTrue(row(activity, firstLocked).findViewById(R.id.rlRingtoneItemRoot).getAnimation() instanceof AlphaAnimation);
    }

    @Test
    public void aCopyThatFailsIsTriedAgainOnTheNextLaunch() {
        // A directory with the melody's file name makes that copy fail; once it is removed, the
        // next launch copies the melody, so a failed copy is not recorded as done.
        File blocked = new File(app.getExternalFilesDir(null), "Bright Morning.ogg");
        blocked.mkdirs();
        launchOffline();
        blocked.delete();
        launchOffline();
        assertTrue(blocked.isFile());
    }

    @Test
    public void launchWithoutStorageShowsTheSdcardError() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        launchOffline();
        assertEquals(app.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
        // Nothing was copied, so numOfAssetsCopied stays unset.
        assertEquals(-1, app.getSharedPreferences("izzy_ringtones", 0).getInt("numOfAssetsCopied", -1));
    }

    @Test
    public void tappingAnUnlockedRowPlaysItAndTappingAgainStopsIt() {
        MainActivity activity = launchOffline().get();

        row(activity, 0).performClick();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_stop_selector, button(activity, 0));
        // Half of the 2800 ms melody should put the bar near 50; the range allows for the steps
        // between progress updates.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Device.MELODY_MILLIS / 2));
        ProgressBar progress = row(activity, 0).findViewById(R.id.ringtoneProgress);
        assertTrue(progress.getProgress() >= 45 && progress.getProgress() <= 55);

        row(activity, 0).findViewById(R.id.btnPlay).performClick();
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play_selector, button(activity, 0));
    }

    @Test
    public void tappingAnotherRowSwitchesAndTheMelodysEndStopsIt() {
        MainActivity activity = launchOffline().get();

        // Starting another row stops the first, so only row 1 shows the stop selector.
        row(activity, 0).performClick();
        row(activity, 1).performClick();
        assertTrue(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play_selector, button(activity, 0));
        assertEquals(R.drawable.btn_stop_selector, button(activity, 1));

        // Idling 200 ms past the melody's length lets the completion run: playback stops, the
        // button resets and progress returns to 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Device.MELODY_MILLIS + 200));
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
        assertEquals(R.drawable.btn_play_selector, button(activity, 1));
        assertEquals(0, ((ProgressBar) row(activity, 1).findViewById(R.id.ringtoneProgress)).getProgress());
    }

    @Test
    public void tappingALockedRowShowsTheToastAndPlaysNothing() {
        MainActivity activity = launchOffline().get();

        row(activity, UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX).performClick();
        assertEquals(app.getString(R.string.ringtone_locked), ShadowToast.getTextOfLatestToast());
        // mMediaPlayer already exists after launch, so it can be queried though nothing was
        // played.
        assertFalse(MainActivity.mMediaPlayer.isPlaying());
    }

    @Test
    public void movingTheVolumeBarSetsTheMusicVolume() {
        MainActivity activity = launchOffline().get();
        AudioManager audio = app.getSystemService(AudioManager.class);

        ((SeekBar) activity.findViewById(R.id.seekBar)).setProgress(2);
        // Progress maps directly to the music stream volume, 2 to 2.
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void settingsButtonOpensTheSettingsScreenForThatRingtone() {
        MainActivity activity = launchOffline().get();

        row(activity, 1).findViewById(R.id.btnSettings).performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
        // The extra carries the file name with extension; a second click starts nothing while
        // isAlreadyPressed is set.
        assertEquals("Calm Waves.ogg", started.getStringExtra("ringtoneNameWithExtension"));
        row(activity, 1).findViewById(R.id.btnSettings).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void backPressFinishesAndOnlyTheExitInterstitialsCloseFinishesAfterIt() {
        MainActivity activity = launchOffline().get();
        // Eight seconds of queued main-looper work run before the checks.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(8));

        // Closing the exit interstitial finishes only once cmsShouldExit is set, and closing the
        // start interstitial never does.
        activity.onInterstitialClose(activity.getString(R.string.cms_interstitialOnAppExitID), false);
        assertFalse(activity.isFinishing());
        activity.cmsShouldExit = true;
        activity.onInterstitialClose(activity.getString(R.string.cms_interstitialOnAppStartID), false);
        assertFalse(activity.isFinishing());
        activity.onInterstitialClose(activity.getString(R.string.cms_interstitialOnAppExitID), false);
        assertTrue(activity.isFinishing());

        MainActivity other = launchOffline().get();
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }

    @Test
    public void leavingStopsAndReleasesThePlayer() {
        ActivityController<MainActivity> controller = launchOffline();
        row(controller.get(), 0).performClick();
        MediaPlayer player = MainActivity.mMediaPlayer;

        // Going through pause, stop and destroy releases the player: the static field is cleared
        // and the shadow reaches END.
        controller.get().finish();
        controller.pause().stop().destroy();
        assertNull(MainActivity.mMediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }
}
