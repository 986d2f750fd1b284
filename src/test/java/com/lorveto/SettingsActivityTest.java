/*
 * Robolectric tests that drive SettingsActivity by clicking its rows and feeding it picker
 * results, then check the toasts, the default sound URIs that RingtoneManager reports, and the
 * rows stored in the providers. setUp calls Device.setUp, registers one DeviceProvider for the
 * media authority and one for the contacts authority, and seeds contact 7, "Ana". Each test opens
 * a fresh activity for "Calm Waves.ogg" through open(). The tests then read results either through
 * the content resolver or straight from a provider's db.
 */
package com.lorveto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.widget.TextView;

import com.example.marko.lorveto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    Application app;
    /**
     * Both providers are DeviceProvider instances, but each keeps its own db, so media rows and
     * contact rows stay apart; tests write to or read these dbs directly to set up or inspect what
     * the activity sees through the resolver.
     */
    DeviceProvider media;
    DeviceProvider contacts;

    @Before
    public void setUp() {
        Device.setUp();
        app = RuntimeEnvironment.getApplication();
        media = Robolectric.setupContentProvider(DeviceProvider.class, MediaStore.AUTHORITY);
        // This string is the literal contacts authority, so contact URIs such as
        // Contacts.CONTENT_URI resolve to this provider.
        contacts = Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
        ContentValues ana = new ContentValues();
        // Id 7 is the one the pick results below append to the contact URI; the test with id 99
        // relies on no row having that id.
        ana.put(Contacts._ID, 7);
        ana.put(Contacts.DISPLAY_NAME, "Ana");
        contacts.db.insert("contacts", null, ana);
    }

    SettingsActivity open() {
        // The extra carries the file name with its extension, while the toasts and the TITLE
        // column expect it without: "Calm Waves.ogg" becomes 'Calm Waves'.
        Intent intent = new Intent(app, SettingsActivity.class).putExtra("ringtoneNameWithExtension", "Calm Waves.ogg");
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    String customRingtoneOfAna() {
        // Reads the column from the db and bypasses the provider; moveToFirst succeeds because
        // setUp always seeds row 7, and the column is null until a ringtone has been assigned.
        Cursor cursor = contacts.db.rawQuery("SELECT custom_ringtone FROM contacts WHERE _id=7", null);
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    @Test
    public void opensWithTheAppNameAndSmallerRowsOnAShortScreen() {
        SettingsActivity activity = open();
        assertEquals("CUTE RINGTONES", ((TextView) activity.findViewById(R.id.txtTitle)).getText().toString());
        // On Robolectric's default screen, which the test's name treats as short, the alarm row is
        // expected to be 50 pixels high.
        assertEquals(50, activity.findViewById(R.id.rlSetAsAlarm).getLayoutParams().height);
    }

    @Test
    public void setAsRingtoneInsertsTheRingtoneAndSetAsAlarmReusesItsRow() {
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        assertEquals("'Calm Waves' " + app.getString(R.string.successfully_set_ringtone), ShadowToast.getTextOfLatestToast());
        // The URI stored as the default ringtone must resolve through the media provider to a row
        // whose title is the name without its extension.
        Cursor row = app.getContentResolver().query(ringtone, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Calm Waves", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));

        // The alarm must point at the same URI, so the second click reuses the row inserted for
        // the ringtone rather than adding another.
        activity.findViewById(R.id.rlSetAsAlarm).performClick();
        assertEquals("'Calm Waves' " + app.getString(R.string.successfully_set_alarm), ShadowToast.getTextOfLatestToast());
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void aTitleStoredTwiceIsSetFromItsFirstRowAndMissingStorageShowsAnError() {
        SettingsActivity activity = open();
        ContentValues twice = new ContentValues();
        twice.put(MediaStore.MediaColumns.TITLE, "Calm Waves");
        // Two rows share the title; first holds the id of the earlier row.
        long first = media.db.insert("external", null, twice);
        media.db.insert("external", null, twice);

        activity.findViewById(R.id.rlSetAsNotification).performClick();
        assertEquals("'Calm Waves' " + app.getString(R.string.successfully_set_notification), ShadowToast.getTextOfLatestToast());
        assertEquals(Uri.parse("content://media/external/audio/media/" + first),
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // With external storage reported as removed, the same ringtone click that succeeded before
        // now gives sdcard_error.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        activity.findViewById(R.id.rlSetAsRingtone).performClick();
        assertEquals(app.getString(R.string.sdcard_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void assignToContactSetsThePickedContactsRingtone() {
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlSetAsContact).performClick();
        // The shadow records the pick intent when the row is clicked, and this call takes it, so
        // the intent can be passed back in receiveResult.
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(Contacts.CONTENT_TYPE, pick.getType());

        // This stands in for the contact picker returning contact 7.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        // The toast joins two strings around the title and ends with the display name, which is
        // looked up from row 7.
        assertEquals(app.getString(R.string.successfully_assign_to_1) + " Calm Waves "
                + app.getString(R.string.successfully_assign_to_2) + " Ana", ShadowToast.getTextOfLatestToast());
        String assigned = customRingtoneOfAna();
        Cursor row = app.getContentResolver().query(Uri.parse(assigned), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Calm Waves", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));

        // The column is cleared before the same pick is sent again, so the check that follows
        // shows that the same media URI is written once more and no new media row is added, which
        // would have a different id.
        contacts.db.execSQL("UPDATE contacts SET custom_ringtone = NULL");
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "7")));
        assertEquals(assigned, customRingtoneOfAna());
    }

    @Test
    public void aCancelledPickDoesNothingAndAnUnknownContactShowsAnError() {
        SettingsActivity activity = open();
        activity.findViewById(R.id.rlSetAsContact).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;

        // A cancelled pick with no data must leave both the toast log and contact 7's ringtone
        // untouched.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertNull(ShadowToast.getLatestToast());
        assertNull(customRingtoneOfAna());

        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(Contacts.CONTENT_URI, "99")));
        assertEquals(app.getString(R.string.error_setting_ringtone_to_contact), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAppOffersTheStoreLinkOrShowsAnError() {
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlShareApp).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real share intent in EXTRA_INTENT, and its text is the Play Store
        // URL built from the app's package name.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://play.google.com/store/apps/details?id=" + app.getPackageName(),
                share.getStringExtra(Intent.EXTRA_TEXT));

        // With activity checking on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, and the activity is expected to show share_error instead of
        // crashing.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rlShareApp).performClick();
        assertEquals(app.getString(R.string.share_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void moreAppsOpensTheStoreSearchOrShowsAnError() {
        SettingsActivity activity = open();

        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals(Uri.parse("market://search?q=pub:Libbs"), shadowOf(activity).getNextStartedActivity().getData());

        // As in the share test, an unresolved store intent must give gp_error.
        shadowOf(app).checkActivities(true);
        activity.findViewById(R.id.rlMoreApps).performClick();
        assertEquals(app.getString(R.string.gp_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backPressFinishesAndOnlyTheBackInterstitialsCloseFinishesAfterIt() {
        SettingsActivity activity = open();

        // Closing the back-press interstitial while cmsShouldExit is still false must not finish
        // the activity.
        activity.onInterstitialClose(activity.getString(R.string.cms_interstitialOnSettingsBackPressedID), false);
        assertFalse(activity.isFinishing());
        // The flag is package-private, so this test in the same package can set it directly.
        activity.cmsShouldExit = true;
        // With the flag set, closing any other interstitial id still must not finish the activity;
        // only the back-press id does, as the next call shows.
        activity.onInterstitialClose(activity.getString(R.string.cms_interstitialOnSetRingtoneID), false);
        assertFalse(activity.isFinishing());
        activity.onInterstitialClose(activity.getString(R.string.cms_interstitialOnSettingsBackPressedID), false);
        assertTrue(activity.isFinishing());

        SettingsActivity other = open();
        // A fresh activity finishes on a plain back press, with no interstitial step needed.
        other.onBackPressed();
        assertTrue(other.isFinishing());
    }
}
