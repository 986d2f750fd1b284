/*
 * Shows a settings screen that applies one bundled audio file, named by the intent extra
 * ringtoneNameWithExtension, as the default ringtone, notification or alarm sound, or as one
 * contact's ringtone; it also offers app sharing and a store search. Clicks reach onClick, which
 * passes a RingtoneType code to setRingtoneFromExternalStorage. For the three system sounds that
 * method writes a MediaStore record for the file in the app's external files folder and makes it
 * the system default. For a contact it opens a picker, and onActivityResult repeats the MediaStore
 * work before writing the contact's custom ringtone. Both paths first update rows whose title
 * matches the file name and insert a new row only when no row was updated, while the CMS library
 * supplies a banner, interstitials and, through cmsShouldExit, the exit handshake between
 * onBackPressed and onInterstitialClose.
 */
package com.lorveto;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Contacts;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.marko.lorveto.R;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;

import java.io.File;

public class SettingsActivity extends CMSActivity implements View.OnClickListener {
    /**
     * Name of the audio file including its extension, read from the launching intent in onCreate;
     * it stays null when the extra is absent, and every ringtone path cuts its last four
     * characters off to get the title.
     */
    String ringtoneNameWithExtension;
    /**
     * Request code passed with the contact picker so onActivityResult can tell that reply apart
     * from other results delivered to this activity.
     */
    static final int PICK_CONTACT_REQUEST = 73729;
    /**
     * Set once the user has pressed back and an exit interstitial was requested; onBackPressed and
     * onInterstitialClose finish the activity only while it is true.
     */
    boolean cmsShouldExit = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        // Clears MainActivity's shared static flag each time this screen is created.
        MainActivity.isAlreadyPressed = false;
        // Only screens whose screenHeight is at most 800 get their list rows resized; taller
        // screens keep the heights from the layout file.
        if (UIApplication.screenHeight <= 800) { // Resizing for smaller screens
            final RelativeLayout rlContent = (RelativeLayout) this.findViewById(R.id.rlContent);
            final RelativeLayout rlAdViewHolder = (RelativeLayout) this.findViewById(R.id.rlAdViewHolder);
            final RelativeLayout rlHeader = (RelativeLayout) this.findViewById(R.id.rlHeader);
            RelativeLayout rlTitle = (RelativeLayout) this.findViewById(R.id.rlTitle);
            RelativeLayout rlVolume = (RelativeLayout) this.findViewById(R.id.rlVolume);

            // The resize runs from a global layout listener on the ad holder, so it happens after
            // a layout pass of the inflated views rather than during onCreate.
            ViewTreeObserver vto = rlAdViewHolder.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Header
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) rlHeader.getLayoutParams();


                    // Settings
                    int listItemSize;
                    // The listener is only added when screenHeight is at most 800, so heights of
                    // 480 or less give rows of 50 and 481 to 800 give 80; for example 720 gives
                    // 80. The value goes straight into LayoutParams.height, which Android reads as
                    // pixels.
                    if (UIApplication.screenHeight <= 480) {
                        listItemSize = 50;
                    } else if (UIApplication.screenHeight <= 800) {
                        listItemSize = 80;
                    } else {
                        listItemSize = 50;
                    }
                    ((LinearLayout.LayoutParams) SettingsActivity.this.findViewById(R.id.rlSetAsRingtone).getLayoutParams()).height =
                            listItemSize;
                    ((LinearLayout.LayoutParams) SettingsActivity.this.findViewById(R.id.rlSetAsContact).getLayoutParams()).height =
                            listItemSize;
                    ((LinearLayout.LayoutParams) SettingsActivity.this.findViewById(R.id.rlSetAsNotification).getLayoutParams()).height =
                            listItemSize;
                    ((LinearLayout.LayoutParams) SettingsActivity.this.findViewById(R.id.rlSetAsAlarm).getLayoutParams()).height =
                            listItemSize;
                    ((LinearLayout.LayoutParams) SettingsActivity.this.findViewById(R.id.rlShareApp).getLayoutParams()).height =
                            listItemSize;
                    ((LinearLayout.LayoutParams) SettingsActivity.this.findViewById(R.id.rlMoreApps).getLayoutParams()).height =
                            listItemSize;

                    // Remove the listener
                    ViewTreeObserver obs = rlAdViewHolder.getViewTreeObserver();
                    // Removing the listener after its first call makes the resize run once;
                    // without it every later layout pass would set the heights again. The newer
                    // removal method exists from Jelly Bean on, so older versions use the
                    // deprecated name.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                        obs.removeOnGlobalLayoutListener(this);
                    } else {
                        obs.removeGlobalOnLayoutListener(this);
                    }
                }
            });
        }
        Intent intent = getIntent();
        // The extra is read only when the intent carries a bundle; otherwise
        // ringtoneNameWithExtension stays null.
        if (intent != null && intent.getExtras() != null) {
            ringtoneNameWithExtension = intent.getExtras().getString("ringtoneNameWithExtension");
        }

        // Headers
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        // The header shows the library's app_name string in upper case, drawn with the shared
        // title typeface from UIApplication.
        txtTitle.setText(this.getString(com.kovacnicaCmsLibrary.R.string.app_name).toUpperCase());
        txtTitle.setTypeface(UIApplication.customTitle);

        // Settings
        int[] arrayOfSettingsButtonsTitlesRefs =
                new int[] {R.id.txtSetAsRingtone, R.id.txtSetAsContact, R.id.txtSetAsNotification, R.id.txtSetAsAlarm,
                        R.id.txtMoreApps
                };

        // Applies the shared custom title typeface in italic to each row caption listed in the
        // array above.
        for (int titleId : arrayOfSettingsButtonsTitlesRefs) {
            ((TextView) findViewById(titleId)).setTypeface(UIApplication.customTitle, Typeface.ITALIC);
        }

        int[] arrayOfSettingsButtonsRefs =
                new int[] {R.id.rlSetAsRingtone, R.id.rlSetAsContact, R.id.rlSetAsNotification, R.id.rlSetAsAlarm,
                        R.id.rlShareApp, R.id.rlMoreApps
                };

        // Every clickable row routes to this activity's onClick, which tells them apart by view
        // id.
        for (int id : arrayOfSettingsButtonsRefs) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onCMSReady(boolean success) {
        // The banner is placed only when the CMS setup reported success; on failure the ad holder
        // stays empty.
        if (success) {
            CMSMain.addBanner(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder),
                    this.getString(R.string.cms_bannerActionID));
        }
    }

    @Override
    public void onClick(View v) {
        // The four sound rows map to RingtoneType codes; the share and more-apps rows build
        // intents here instead.
        switch (v.getId()) {
            case R.id.rlSetAsRingtone:
                setRingtoneFromExternalStorage(RingtoneType.RINGTONE.getValue());
                break;
            case R.id.rlSetAsContact:
                setRingtoneFromExternalStorage(RingtoneType.CONTACT.getValue());
                break;
            case R.id.rlSetAsNotification:
                setRingtoneFromExternalStorage(RingtoneType.NOTIFICATION.getValue());
                break;
            case R.id.rlSetAsAlarm:
                setRingtoneFromExternalStorage(RingtoneType.ALARM.getValue());
                break;
            case R.id.rlShareApp:
                // Sends a plain-text store link built from this app's package name through a
                // chooser; if starting it throws, a short share_error toast is shown instead.
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT,
                        "https://play.google.com/store/apps/details?id=" + this.getPackageName());
                try {
                    startActivity(Intent.createChooser(sharingIntent, getString(R.string.share_txt)));
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), this.getString(R.string.share_error), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case R.id.rlMoreApps:
                // First tries a market-scheme search for the publisher in moreAppsChannel, which
                // needs an installed store app to handle it; when that start throws, the same
                // intent is retried with a web search address, and only if that also fails does
                // the gp_error toast appear.
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://search?q=pub:" + this.getString(R.string.moreAppsChannel)));
                try {
                    startActivity(i);
                } catch (Exception e1) { // Failed to open the Play Store app
                    try {
                        // Now parse http version
                        i.setData(Uri.parse(
                                "http://play.google.com/store/search?q=pub:" + this.getString(R.string.moreAppsChannel)));
                        startActivity(i);
                    } catch (Exception e2) {
                        Toast.makeText(getApplicationContext(), this.getString(R.string.gp_error), Toast.LENGTH_SHORT)
                                .show();
                    }
                }
                break;
        }
    }

    /**
     * Function that handles ringtone/notification/alarm/contact setting.
     *
     * @param ringtoneType
     *            0: to set as ringtone, 1: to set as notification, 2: to set as alarm, 3: to assign to contact
     */
    void setRingtoneFromExternalStorage(int ringtoneType) {
        // Show interstitial on ringtone set event
        CMSMain.showInterstitial(this, getString(R.string.cms_interstitialOnSetRingtoneID));

        // The interstitial request above runs before this storage check, so it happens even when
        // storage is unavailable and nothing gets set.
        if (MainActivity.hasStorage(true)) {
            // helper vars
            int localRingtoneType = RingtoneManager.TYPE_RINGTONE;
            String message = "";

            // The title is the file name minus its last four characters, which fits a three-letter
            // extension: "bells.mp3" gives "bells", while "bells.flac" gives "bells.". A name
            // shorter than four characters makes substring throw.
            String ringtoneTitle = ringtoneNameWithExtension.substring(0, ringtoneNameWithExtension.length() - 4);
            // Ringtone, notification and alarm go through MediaStore here. CONTACT only opens the
            // contact picker, and the work continues in onActivityResult.
            if (ringtoneType == RingtoneType.RINGTONE.getValue() || ringtoneType == RingtoneType.NOTIFICATION.getValue()
                    || ringtoneType == RingtoneType.ALARM.getValue()) {
                // obtaining path to file
                File ringtoneFile = new File(getExternalFilesDir(null), ringtoneNameWithExtension);

                // values that define which entity (ringtone, notification...) will be changed
                ContentValues values = new ContentValues();
                // The record points at the file by absolute path inside the app's external files
                // folder and carries its title, size, a generic audio MIME type and the app name
                // as artist; the same values serve the update and the insert below.
                values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                values.put(MediaStore.Audio.Media.ARTIST, getString(com.kovacnicaCmsLibrary.R.string.app_name));

                // Set variables based on what action is requested
                if (ringtoneType == RingtoneType.RINGTONE.getValue()) {
                    // Each success message starts with the quoted title, so "bells" yields 'bells'
                    // followed by the matching success string.
                    message = "'" + ringtoneTitle + "' " + this.getString(R.string.successfully_set_ringtone);
                    localRingtoneType = RingtoneManager.TYPE_RINGTONE;
                } else if (ringtoneType == RingtoneType.NOTIFICATION.getValue()) {
                    message = "'" + ringtoneTitle + "' " + this.getString(R.string.successfully_set_notification);
                    localRingtoneType = RingtoneManager.TYPE_NOTIFICATION;
                } else if (ringtoneType == RingtoneType.ALARM.getValue()) {
                    message = "'" + ringtoneTitle + "' " + this.getString(R.string.successfully_set_alarm);
                    localRingtoneType = RingtoneManager.TYPE_ALARM;
                }

                // always we must set this
                values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                // All three flags are set whatever the requested type, so the one record is listed
                // as a ringtone, notification and alarm sound; only localRingtoneType decides
                // which default changes.
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                values.put(MediaStore.Audio.Media.IS_ALARM, true);

                // getContentUriForPath picks the internal or external audio table from the file
                // path; this URI is used only if a new row has to be inserted.
                Uri uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

                // actually, updating database records
                ContentResolver contentResolver = getContentResolver();
                int updatedInternal = 0;
                int updatedExternal = 0;
                // exception if there is no ringtone on internal storage
                try {
                    // Both tables are updated by exact title, internal first; the counts show
                    // whether a matching row already exists. If the internal update throws, the
                    // external one is skipped and both counts fall back to zero, which sends the
                    // flow to the insert branch.
                    updatedInternal = contentResolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values,
                        MediaStore.MediaColumns.TITLE + "=?", new String[] {ringtoneTitle});
                    // exception if there is no ringtone on external storage
                    updatedExternal = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values,
                        MediaStore.MediaColumns.TITLE + "=?", new String[] {ringtoneTitle});
                } catch (Exception e) {
                    updatedInternal = 0;
                    updatedExternal = 0;
                }


                // A positive count in either table means a row with this title exists, so its id
                // is looked up instead of inserting another row.
                if (updatedExternal > 0 || updatedInternal > 0) {
                    // ringtone is already in the database; look up its uri
                    try {
                        Uri parcialUri = null;
                        Uri finalSuccessfulUri = null;
                        int ringtoneID;

                        RingtoneManager mRingtoneManager = new RingtoneManager(getApplicationContext());
                        Cursor mRingtoneCursor = null;
                        // The table with a positive count is picked, preferring external. The
                        // first row with the title is then taken, also when the title is there twice.
                        if (updatedExternal > 0) {
                            // The whole table is queried without a filter and scanned by hand,
                            // with the title compare ignoring case; for example a row titled
                            // "Bells" matches the title "bells".
                            mRingtoneCursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                    null, null, null, null);
                            parcialUri = Uri.parse("content://media/external/audio/media");
                        } else if (updatedInternal > 0) {
                            mRingtoneCursor = getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                    null, null, null, null);
                            parcialUri = Uri.parse("content://media/internal/audio/media");
                        }

                        for (mRingtoneCursor.moveToFirst(); !mRingtoneCursor.isAfterLast(); mRingtoneCursor
                                .moveToNext()) {
                            if (ringtoneTitle
                                    .compareToIgnoreCase(mRingtoneCursor.getString(mRingtoneCursor.getColumnIndex(
                                    MediaStore.MediaColumns.TITLE))) == 0) {
                                ringtoneID = mRingtoneCursor
                                        .getInt(mRingtoneCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                                // The row id is appended to the table's base URI, so id 42 in the
                                // external table gives the external base followed by "/42", which
                                // becomes the new default.
                                finalSuccessfulUri = Uri.withAppendedPath(parcialUri, "" + ringtoneID);
                                break;
                            }
                        }
                        mRingtoneCursor.close();
                        // A scan that finds no match leaves finalSuccessfulUri null and shows the
                        // error toast without changing any default.
                        if (finalSuccessfulUri != null) {
                            RingtoneManager.setActualDefaultRingtoneUri(this, localRingtoneType, finalSuccessfulUri);
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), this.getString(R.string.error_setting_ringtone),
                                    Toast.LENGTH_SHORT).show();
                        }
                        // Returning here skips the insert branch whether the default was set or
                        // the error toast was shown.
                        return;
                    } catch (Throwable e) { // exception that will happen if there is no ringtone in database
                        // Any throwable in the lookup or in the settings write, including a null
                        // cursor returned by query, ends in this log line and the error toast.
                        Log.d("RINGTONES", "catch exception");
                        Toast.makeText(getApplicationContext(),
                                this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                    return;
                } else {
                    // Ringtone in database is not existing at all! Saving new record!
                    Uri newUri = null;
                    // Tries the path-derived table first, then internal, then external, stopping
                    // at the first insert that returns a non-null URI.
                    newUri = contentResolver.insert(uri, values);
                    if (newUri == null) {
                        newUri = contentResolver.insert(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, values);
                        if (newUri == null) {
                            newUri = contentResolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                        }
                    }
                    // Only a successful insert goes on to set the default; a null after all three
                    // attempts shows the error toast.
                    if (newUri != null) {
                        try {
                            RingtoneManager.setActualDefaultRingtoneUri(this, localRingtoneType, newUri);
                            Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show();
                        } catch (Throwable e) {
                            Log.d("RINGTONES", "catch exception");
                            Toast.makeText(getApplicationContext(),
                                    this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(),
                                this.getString(R.string.error_setting_ringtone), Toast.LENGTH_SHORT).show();
                    }
                }
            } else if (ringtoneType == RingtoneType.CONTACT.getValue()) { // Getting Contact List dialog
                // For contacts nothing is written yet: the picker opens, and the MediaStore and
                // contact work continue in onActivityResult once the user picks someone.
                Intent contactIntent = new Intent(Intent.ACTION_PICK);
                contactIntent.setType(Contacts.CONTENT_TYPE);
                startActivityForResult(contactIntent, PICK_CONTACT_REQUEST);
            }
        } else {
            // When hasStorage reports no storage, only the sdcard_error toast appears and no
            // record is touched.
            Toast.makeText(this, this.getString(R.string.sdcard_error), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case PICK_CONTACT_REQUEST:
                // Only a successful pick under this request code is handled; cancelled picks and
                // other codes fall through with nothing done.
                if (resultCode == RESULT_OK) {
                    Cursor localCursor = null;
                    try {
                        Uri contactData = data.getData();
                        String ringtoneTitle = ringtoneNameWithExtension.substring(0,
                                ringtoneNameWithExtension.length() - 4);

                        // The picked contact URI ends in the contact id, kept as contactId and
                        // written as RAW_CONTACT_ID below; the row read through localCursor
                        // supplies the _ID used in the update URI.
                        String contactId = contactData.getLastPathSegment();
                        Uri uri = null;

                        final String[] PROJECTION = new String[] {Contacts._ID, Contacts.DISPLAY_NAME,
                            Contacts.HAS_PHONE_NUMBER};
                        // No selection is passed: the picked contact URI alone limits the rows.
                        final String SORT_ORDER = Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC";
                        // The query is limited by the picked URI itself, so the cursor holds that
                        // contact's row; moveToFirst positions it for the reads further down, and
                        // the finally block closes it.
                        localCursor = getContentResolver().query(contactData, PROJECTION, null, null, SORT_ORDER);
                        localCursor.moveToFirst();
                        File ringtoneFile = new File(getExternalFilesDir(null), ringtoneNameWithExtension);

                        // Same MediaStore values as in setRingtoneFromExternalStorage, again with
                        // all three sound flags set regardless of use.
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.MediaColumns.DATA, ringtoneFile.getAbsolutePath());
                        values.put(MediaStore.MediaColumns.TITLE, ringtoneTitle);
                        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                        values.put(MediaStore.MediaColumns.SIZE, ringtoneFile.length());
                        values.put(MediaStore.Audio.Media.ARTIST, getString(com.kovacnicaCmsLibrary.R.string.app_name));

                        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                        values.put(MediaStore.Audio.Media.IS_ALARM, true);

                        uri = MediaStore.Audio.Media.getContentUriForPath(ringtoneFile.getAbsolutePath());

                        ContentResolver contentResolver = getContentResolver();
                        int updatedExternal = 0;
                        int updatedInternal = 0;
                        try {
                            // Here the external table is updated before the internal one, the
                            // reverse of setRingtoneFromExternalStorage, so an exception from the
                            // external update skips the internal one and resets both counts to
                            // zero.
                            updatedExternal = contentResolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                values, MediaStore.MediaColumns.TITLE + "=?", new String[] {ringtoneTitle});
                            updatedInternal = contentResolver.update(MediaStore.Audio.Media.INTERNAL_CONTENT_URI,
                                values, MediaStore.MediaColumns.TITLE + "=?", new String[] {ringtoneTitle});
                        } catch (Exception e) {
                            updatedExternal = 0;
                            updatedInternal = 0;
                        }
                        // If true, just change path to file
                        if (updatedExternal > 0 || updatedInternal > 0) {
                            // ringtone is already in the database; look up its uri
                            try {
                                Uri parcialUri = null;
                                Uri finalSuccessfulUri = null;
                                int ringtoneID;

                                RingtoneManager mRingtoneManager = new RingtoneManager(getApplicationContext());
                                Cursor mRingtoneCursor = null;
                                // Prefers the external table when both counts are positive, then
                                // takes the first row whose title matches ignoring case, as in the
                                // system-sound path.
                                if (updatedExternal > 0) {
                                    mRingtoneCursor = getContentResolver().query(
                                            MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
                                    parcialUri = Uri.parse("content://media/external/audio/media");
                                } else if (updatedInternal > 0) {
                                    mRingtoneCursor = getContentResolver().query(
                                            MediaStore.Audio.Media.INTERNAL_CONTENT_URI, null, null, null, null);
                                    parcialUri = Uri.parse("content://media/internal/audio/media");
                                }

                                for (mRingtoneCursor.moveToFirst(); !mRingtoneCursor.isAfterLast(); mRingtoneCursor
                                        .moveToNext()) {
                                    if (ringtoneTitle.compareToIgnoreCase(mRingtoneCursor.getString(
                                            mRingtoneCursor.getColumnIndex(MediaStore.MediaColumns.TITLE))) == 0) {
                                        // pull the row out of the cursor
                                        ringtoneID = mRingtoneCursor
                                                .getInt(mRingtoneCursor.getColumnIndex(MediaStore.MediaColumns._ID));
                                        finalSuccessfulUri = Uri
                                                .withAppendedPath(parcialUri, "" + ringtoneID);
                                        break;
                                    }
                                }
                                mRingtoneCursor.close();
                                if (finalSuccessfulUri != null) {
                                    // br holds the number of contact rows the update changed; it
                                    // stays 0 if anything in the block throws, which leads to the
                                    // failure toast.
                                    int br = 0;
                                    String contactName = "";
                                    try {
                                        String idDatabase = localCursor.getString(localCursor
                                                .getColumnIndexOrThrow(Contacts._ID));
                                        contactName =
                                                localCursor.getString(localCursor
                                                        .getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                                        // The contact is addressed by appending its _ID to the
                                        // contacts content URI, and CUSTOM_RINGTONE receives the
                                        // media row's URI as a string.
                                        Uri lookupUri = Uri.withAppendedPath(
                                                ContactsContract.Contacts.CONTENT_URI, idDatabase);
                                        ContentValues contentValues = new ContentValues();
                                        contentValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                                                contactId);
                                        // Add actual ringtone
                                        contentValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE,
                                                finalSuccessfulUri.toString());
                                        br = getContentResolver().update(lookupUri, contentValues, null, null);
                                    } catch (Exception e) {
                                    }
                                    // The success toast joins the two message parts with the
                                    // ringtone title and the contact's display name.
                                    if (br > 0) {
                                        Toast.makeText(
                                                this,
                                                this.getString(R.string.successfully_assign_to_1) + " " + ringtoneTitle
                                                        + " " + this.getString(R.string.successfully_assign_to_2) + " "
                                                        + contactName, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(),
                                                this.getString(R.string.error_setting_ringtone_to_contact),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    // A title scan with no match reports the contact error without
                                    // touching the contact.
                                    Toast.makeText(getApplicationContext(),
                                            this.getString(R.string.error_setting_ringtone_to_contact),
                                            Toast.LENGTH_SHORT).show();
                                }
                                return;
                            } catch (Exception e) { // exception that will happen if there is no ringtone in
                                // database.
                                Log.d("on onActivityResult: ", e.toString());
                                Toast.makeText(getApplicationContext(),
                                        this.getString(R.string.error_setting_ringtone_to_contact),
                                        Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Ringtone in database is not existing at all! Saving new record!
                            Uri newUri = contentResolver.insert(uri, values);
                            // After the insert the same contact update runs with the new row's
                            // URI; if insert returned null, calling toString on it throws and the
                            // catch below shows the error toast.
                            String idDatabase = "";
                            String contactName = "";
                            try {
                                idDatabase = localCursor.getString(localCursor
                                        .getColumnIndexOrThrow(Contacts._ID));
                                contactName = localCursor.getString(localCursor
                                        .getColumnIndexOrThrow(Contacts.DISPLAY_NAME));
                                Uri lookupUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI,
                                        idDatabase);
                                ContentValues contentValues = new ContentValues();
                                contentValues.put(ContactsContract.Data.RAW_CONTACT_ID,
                                        contactId);
                                // Add actual ringtone
                                contentValues
                                        .put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());
                                int br = 0;
                                try {
                                    // An exception from the contact update is swallowed and leaves
                                    // br at 0, so the failure toast still appears.
                                    br = getContentResolver().update(lookupUri, contentValues, null, null);
                                } catch (Exception e) {
                                }
                                if (br > 0) {
                                    Toast.makeText(
                                            this,
                                            this.getString(R.string.successfully_assign_to_1) + " " + ringtoneTitle + " "
                                                    + this.getString(R.string.successfully_assign_to_2) + " "
                                                    + contactName, Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(getApplicationContext(),
                                            this.getString(R.string.error_setting_ringtone_to_contact),
                                            Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Log.d("on onActivityResult: ", e.toString());
                                Toast.makeText(getApplicationContext(),
                                        this.getString(R.string.error_setting_ringtone_to_contact),
                                        Toast.LENGTH_SHORT).show();
                            }
                        }
                    } catch (Exception e) {
                        // The outer catch covers failures before the branches, such as a null data
                        // intent or a missing file name, and shows the contact error toast.
                        Log.d("on onActivityResult: ", e.toString());
                        Toast.makeText(getApplicationContext(),
                                this.getString(R.string.error_setting_ringtone_to_contact), Toast.LENGTH_SHORT).show();
                    } finally {
                        // Closes the contact cursor on every path, including the early return
                        // inside the update branch.
                        if (localCursor != null) {
                            localCursor.close();
                        }
                    }
                }
                break;
        }
    }

    /**
     * The codes that onClick passes to setRingtoneFromExternalStorage, which compares them by name.
     */
    public enum RingtoneType {
        /**
         * getValue returns these numbers and callers compare the ints in if chains, so each
         * constant needs its own value or the first matching branch would win.
         */
        RINGTONE(0), NOTIFICATION(1), ALARM(2), CONTACT(3);

        private final int ringtoneType;

        private RingtoneType(int s) {
            ringtoneType = s;
        }

        public int getValue() {
            return ringtoneType;
        }
    }

    @Override
    public void onBackPressed() {
        // When the library's onBackPressed returns true, the activity closes only if an exit was
        // already requested; otherwise the screen stays open.
        if (CMSMain.onBackPressed()) {
            if (cmsShouldExit) {
                this.finish();
            }
        } else {
            // The first other back press marks the exit and asks for an interstitial; if
            // showInterstitial returns false the activity finishes at once, otherwise
            // onInterstitialClose finishes it later.
            cmsShouldExit = true;
            // Show interstitial on leaving the settings screen
            if (!CMSMain.showInterstitial(this, getString(R.string.cms_interstitialOnSettingsBackPressedID))) {
                this.finish();
            }
        }
    }

    @Override
    public void onInterstitialClose(String actionId, boolean isVideoAd) {
        // Action ids are compared as strings ignoring case, and the screen closes only while
        // cmsShouldExit is set, so an interstitial that closes before any back press leaves the
        // screen open.
        if (actionId.equalsIgnoreCase(getString(R.string.cms_interstitialOnSettingsBackPressedID))) {
            if (cmsShouldExit) {
                this.finish();
            }
        }
    }
}
