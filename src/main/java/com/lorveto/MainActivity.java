/*
 * Shows a fullscreen ringtone list, wires a seekbar to the music stream volume and hosts CMS
 * banner and interstitial ads through the CMSActivity callbacks. On a first launch with writable
 * storage, init copies the bundled "ringtones" assets to the app's external files directory and
 * calls AlarmService.startAlarm. If a network is available, DownloadLatestApps parses a list of
 * other apps off the UI thread and mixes them as link rows among the ringtones; otherwise, or when
 * parsing throws, only the ringtones are listed. The SharedPreferences file "izzy_ringtones"
 * carries numOfAssetsCopied, versionCode and PrviPut across launches, and the static media player
 * is shared between activity instances.
 */
package com.lorveto;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.example.marko.lorveto.R;
import com.kovacnicaCmsLibrary.CMSActivity;
import com.kovacnicaCmsLibrary.CMSMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends CMSActivity {

    /**
     * Created in onPreExecute and dismissed in onPostExecute of DownloadLatestApps.
     */
    ProgressDialog dialog;
    /**
     * Assigned on the background thread; onPostExecute reads its appTitles, appIconLinks and
     * appMarketLinks as lists that share one index per app.
     */
    LatestAppsParser lap;

    /**
     * Static and replaced with a new adapter every time the list is rebuilt.
     */
    public static CustomListAdapter cla;
    /**
     * Static, so it outlives a single activity: init releases and replaces it, and onStop releases
     * it only when the activity is finishing.
     */
    public static MediaPlayer mMediaPlayer;

    SharedPreferences settings;
    SharedPreferences.Editor editor;
    /**
     * Holds the stored count plus one, so a stored -1 (or no key) becomes 0, which is the value
     * that triggers the asset copy.
     */
    int assetsCopied = -1;
    int numOfDisplayedTutorial = -1;

    int currRingtoneIndex = 0;

    boolean hasStorage = false;

    // list of ringtones, other apps =================================
    ArrayList<RingtoneItem> listOfRingtonesAndLinks = new ArrayList<>();

    ArrayList<RingtoneItem> listOfUnlocked = new ArrayList<>();
    ArrayList<RingtoneItem> listOfLinks = new ArrayList<>();

    /**
     * Written by the background task when parsing or list building fails, and only used for
     * logging.
     */
    String errorMessage = "";

    ListView ringtoneListView;

    boolean lockedForAnimation;

    public static boolean isAlreadyPressed = false;

    /**
     * Returns false when no active network exists (getActiveNetworkInfo gives null) as well as
     * when one exists but is not connected.
     */
    private static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Window features must be requested before setContentView adds content, otherwise the
        // framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_main);

        // Runs after setContentView because init looks up the title, list and seekbar views by id.
        init();
    }

    @Override
    public void onCMSReady(boolean cmsShouldTrackStats) {
        // The banner and the app-start interstitial are only set up when the CMS reports that
        // stats should be tracked.
        if (cmsShouldTrackStats) {
            CMSMain.addBanner(this, (RelativeLayout) findViewById(R.id.rlAdViewHolder), getString(R.string.cms_bannerActionID));

            if (appStart) {
                // Polls every 250 ms for at most 7000 ms (about 28 ticks); the first tick on which
                // the interstitial is ready shows it, clears appStart so it is shown once, and
                // cancels the timer. If it never becomes ready, nothing is shown.
                new CountDownTimer(7000, 250) {
                    @Override
                    public void onTick(long l) {
                        if (appStart && CMSMain.isInterstitialReadyForAction(MainActivity.this, getString(R.string.cms_interstitialOnAppStartID))) {
                            appStart = false;
                            CMSMain.showInterstitial(MainActivity.this, getString(R.string.cms_interstitialOnAppStartID));
                            cancel();
                        }
                    }

                    @Override
                    public void onFinish() {
                    }
                }.start();
            }
        }
    }


    /**
     * Builds the list from the ringtones alone, with no link rows; used when no network is
     * available.
     */
    public void loadListViewState(Context context){
        // CMS START =======================================================
        //populate listofRAL
        if(listOfRingtonesAndLinks !=null && listOfRingtonesAndLinks.size() >0)
            listOfRingtonesAndLinks.clear();
        // Clearing first keeps repeated calls from duplicating rows; the order is that of
        // UIApplication.listOfRingtones.
        listOfRingtonesAndLinks.addAll(UIApplication.listOfRingtones);
        cla = new CustomListAdapter(getApplicationContext(), listOfRingtonesAndLinks, ringtoneListView);

        ringtoneListView.setAdapter(cla);
        // CMS END =========================================================
    }

    void init(){
        settings = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
        editor = settings.edit();

        // The static player is released and replaced on every init, so each new activity instance
        // starts with a fresh player.
        if(mMediaPlayer != null ){
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        mMediaPlayer = new MediaPlayer();

        //assets
        assetsCopied = settings.getInt("numOfAssetsCopied", -1);
        // Example: a fresh install reads the default -1 and gets 0, so assets are copied; after a
        // successful copy 3 is stored, the next launch reads 3, gets 4 and skips the copy.
        assetsCopied++;

        // CHECK SD CARD
        if (hasStorage(true)) {
            hasStorage = true;
        }
        else {
            hasStorage = false;
            Toast.makeText(MainActivity.this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();
        }

        if (hasStorage) {
            // FIRST TIME - COPY ASSETS
            if (assetsCopied == 0 || settings.getInt("versionCode", 1) < 1){
                try {
                    doCopyAssets();
                    // 3 is stored so the increment on later launches never yields 0 again.
                    assetsCopied = 3;

                    settings = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
                    editor = settings.edit();
                    editor.putInt("numOfAssetsCopied",assetsCopied);
                    editor.commit();

                    // On a first launch with storage this call and the one in the PrviPut branch
                    // below both run.
                    AlarmService alarm = new AlarmService(getApplicationContext());
                    alarm.startAlarm();

                } catch (IOException e) {
                    e.printStackTrace();
                    assetsCopied = -1; // error; the next launch reads -1 and copies again
                    editor.putInt("numOfAssetsCopied",assetsCopied);
                    editor.commit();
                }
            }
        }
        // CHANGE RINGTONE
        int versionCode = 1;
        // A missing key defaults to true, so the first launch takes the branch below.
        boolean prviPut = settings.getBoolean("PrviPut",true);

        // Runs on the first launch, or on a later one whose stored versionCode is below the
        // current one while UIApplication.brojac has not passed MELODIES_COUNT - 1.
        if(prviPut || (!prviPut && settings.getInt("versionCode", 1) < versionCode && UIApplication.brojac <= (UIApplication.MELODIES_COUNT - 1) )){

            // PRVI PUT -> POKRENI ALARM SERVICE
            AlarmService alarm = new AlarmService(this);
            alarm.startAlarm();

            // Storing the current versionCode and PrviPut = false makes the next launch skip this
            // branch unless the versionCode is raised.
            editor.putInt("versionCode", versionCode);
            editor.putBoolean("PrviPut", false);
            editor.commit();//save
            editor.apply();
        }

        // TITLE
        TextView txtAppTitle = (TextView) findViewById(R.id.txtTitle);
        // The title comes from the CMS library's app_name string, upper-cased, with the typeface
        // held by UIApplication.
        txtAppTitle.setText(getString(com.kovacnicaCmsLibrary.R.string.app_name).toUpperCase());
        txtAppTitle.setTypeface(UIApplication.customTitle);

        // LIST ====================================================
        ringtoneListView = (ListView) findViewById(R.id.rintoneList);

        // Online, the list is built in onPostExecute of the background task; offline it is built
        // at once.
        if (isNetworkAvailable(this))
            new DownloadLatestApps().execute();
        else
            loadListViewState(getApplicationContext());

        // Any failure while setting up the seekbar is printed and only skips the volume control;
        // the list is already set up above.
        try{
            volumeSeekbar = (SeekBar) findViewById(R.id.seekBar);
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // The seekbar range matches the stream's volume steps, so progress maps one-to-one to
            // a volume index, e.g. max 15 with progress 7 sets volume 7.
            volumeSeekbar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            volumeSeekbar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

            volumeSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Flags 0 set the volume without showing the system volume UI or playing a
                    // sound.
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
                }
            });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    SeekBar volumeSeekbar = null;
    AudioManager audioManager = null;

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stops the app-start timer from showing its interstitial after the activity has left the
        // screen.
        appStart = false;
        // The shared player is kept while the activity only goes to the background and freed once
        // it is finishing.
        if (isFinishing()) {
            if (mMediaPlayer != null) {
                if (mMediaPlayer.isPlaying())
                    mMediaPlayer.stop();
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }
    }

    /**
     * Set by the first back press the CMS does not consume; the activity then finishes when the
     * exit interstitial closes or on a later back press the CMS consumes.
     */
    boolean cmsShouldExit = false;
    boolean appStart = true;

    @Override
    public void onBackPressed() {
        // When the CMS consumes the back press, finish only if an exit was already requested;
        // otherwise request exit and show the exit interstitial, finishing at once if it cannot be
        // shown.
        if (CMSMain.onBackPressed()) {
            if (cmsShouldExit)
                finish();
        }
        else {
            cmsShouldExit = true;
            if (!CMSMain.showInterstitial(this, getString(R.string.cms_interstitialOnAppExitID)))
                finish();
        }
    }

    @Override
    public void onInterstitialClose(String actionID, boolean hasClickBeenRegistered) {
        // Only closing the exit interstitial finishes the activity; other interstitials, such as
        // the app-start one, are ignored here.
        if (actionID.equalsIgnoreCase(getString(R.string.cms_interstitialOnAppExitID))) {
            if (cmsShouldExit)
                finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static boolean hasStorage(boolean requireWriteAccess) {

        boolean allowed = true;
        String state = Environment.getExternalStorageState();

        Log.v("Izzy_Ringtones", "storage state is " + state);

        // "mounted" and "mounted_ro" are the states Environment reports for a read-write and a
        // read-only volume; a read-only volume passes only when write access is not required, and
        // every other state fails.
        if ("mounted".equals(state)) {
            if (requireWriteAccess) {
                allowed = checkFsWritable();
                Log.v("Izzy_Ringtones", "storage writable is " + allowed);
            }

        } else if (!requireWriteAccess && "mounted_ro".equals(state)) {
            allowed = true;
        } else allowed = false;
        return allowed;
    }

    private static boolean checkFsWritable() {
        // The volume counts as writable if the DCIM directory exists (or can
        // be created) and can be written to.

        String path_ = Environment.getExternalStorageDirectory().toString() + "/DCIM";
        File directory = new File(path_);
        if (!directory.isDirectory()) {
            // If the directory is missing and cannot be created, the volume counts as not writable
            // without checking canWrite.
            if (!directory.mkdirs()) return false;
        }
        return directory.canWrite();
    }

    // ********* COPY ASSETS ***********
    public void doCopyAssets() throws IOException {
        // getExternalFilesDir gives null when external storage is unavailable; then only a toast
        // is shown and nothing is thrown.
        File file = getExternalFilesDir(null);
        if (file != null)
            doCopy("ringtones", file.getPath());
        else
            Toast.makeText(MainActivity.this, getString(R.string.sdcard_error), Toast.LENGTH_LONG).show();

    }

    /**
     * Asset folders cannot be opened as files. A failed open is therefore taken as a directory,
     * which is created and copied recursively; a file that opened but failed to copy is reported.
     * With an empty dirName the entry name alone is the asset path.
     */
    private void doCopy(String dirName, String outPath) throws IOException {
        AssetManager am = this.getAssets();
        // Lists the entries directly under the asset path; files and subfolders both appear here.
        String[] srcFiles = am.list(dirName);//for directory
        for (String srcFileName : srcFiles) {
            // Example: with dirName "ringtones" and entry "a.mp3", the asset "ringtones/a.mp3" is
            // written to <outPath>/a.mp3, so the folder name itself is not recreated under
            // outPath.
            String outFileName = outPath + File.separator + srcFileName;
            String inFileName = dirName + File.separator + srcFileName;
            if (dirName.equals(""))// for first time
                inFileName = srcFileName;
            InputStream inputStream = null;
            try {
                inputStream = am.open(inFileName);
                // copyAndClose closes both streams, so only a failure before the stream opened
                // leaves inputStream null.
                copyAndClose(inputStream, new FileOutputStream(outFileName));

            } catch (IOException e) {//if directory fails exception
                // An opened stream means the asset is a file whose copy failed, so the exception
                // goes up to init, which stores -1.
                if (inputStream != null) {
                    closeQuietly(inputStream);
                    throw e;
                }
                // The entry is taken as a folder: its output directory is created and its contents
                // copied into it recursively.
                new File(outFileName).mkdir();
                doCopy(inFileName, outFileName);
            }
        }
    }

    /**
     * Close failures are swallowed so cleanup in a finally block cannot replace the exception that
     * is already propagating.
     */
    public static void closeQuietly(OutputStream output) {
        if (output != null) {
            try {
                output.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    public static void closeQuietly(InputStream input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException ioe) {
                // ignore
            }
        }
    }

    /**
     * Both streams are closed, also when copy throws.
     */
    public static void copyAndClose(InputStream input, OutputStream output) throws IOException {
        try {
            copy(input, output);
        } finally {
            closeQuietly(input);
            closeQuietly(output);
        }
    }

    public static void copy(InputStream input, OutputStream output) throws IOException {
        // Copies in 1024-byte chunks until read returns -1, writing only the n bytes actually
        // read, e.g. a final read of 300 bytes writes 300; neither stream is closed here.
        byte[] buffer = new byte[1024];
        int n = 0;
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
        }
    }

    /**
     * Runs parsing off the UI thread: onPreExecute and onPostExecute run on the UI thread around
     * doInBackground; its parameters and progress are not used.
     */
    class DownloadLatestApps extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Holds the parser's return value; onPostExecute only starts saving the server XML when it
         * equals 1.
         */
        Integer parseResult;


        protected void onPreExecute() {
            dialog = new ProgressDialog(MainActivity.this);
            dialog.setIndeterminate(true);
            // Not cancelable, so the dialog stays until onPostExecute dismisses it.
            dialog.setCancelable(false);
            dialog.setMessage(getString(R.string.progress_loading));
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Integer... integers) {

            lap = new LatestAppsParser(getApplicationContext(), null);

            try {
                // Any exception makes the task return -1 with errorMessage set; otherwise it
                // returns 1 whatever the parser returned.
                parseResult = lap.parseXML(getApplicationContext());
            } catch (Exception e) {
                // Uses the exception message when present, else a label naming the exception type.
                if (e.getMessage() != null) {
                    errorMessage = e.getMessage();
                } else {
                    if (e instanceof NullPointerException)
                        errorMessage = "NullPointerException";
                    else if (e instanceof IOException)
                        errorMessage = "IOException";
                    else if (e instanceof MalformedURLException)
                        errorMessage = "MalformedURLException";
                    else
                        errorMessage = "Exception";
                }
                return -1;
            }
            return 1;
        }

        /**
         * Picks the title whose key matches the device language ignoring case, e.g. "de" finds a
         * "de" entry; with no match it returns the "en" entry, which is null if absent, and a null
         * map gives "Loading...".
         */
        String getLocalizedAppTitle(HashMap<String, String> titles) {
            if (titles != null) {
                String lang = getResources().getConfiguration().locale.getLanguage();// device set language
                for (Map.Entry<String, String> e : titles.entrySet()) {
                    String key = e.getKey();
                    String value = e.getValue();
                    if (lang.equalsIgnoreCase(key))
                        return value;
                }
                return titles.get("en");
            }
            return "Loading...";
        }

        protected void onPostExecute(Integer result) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            if (result == 1) {
                // UI
                if (lap == null || lap.appTitles == null || lap.appTitles.size() <= 0) {
                    Log.e("Izzy_Ringtones", "Titles list null");
                } else {
                    try {
                        // CMS START =======================================================
                        // 1. add ringtones before the locked ones
                        for (int i = 0; i < UIApplication.listOfRingtones.size() - UIApplication.FIRST_LOCKED_INDEX; i++) {
                            listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(i));
                        }
                        // 2. add titles with links
                        for (int i = 0; i < lap.appTitles.size(); i++) {
                            // Icon link goes into info and market link into resource; an icon or
                            // market list shorter than the titles throws and ends in the catch
                            // below.
                            listOfRingtonesAndLinks.add(new RingtoneItem(getLocalizedAppTitle(lap.appTitles.get(i)), lap.appIconLinks.get(i), lap.appMarketLinks.get(i), RingtoneItem.State.LINK));
                        }
                        // 3. add the remaining ringtones
                        for (int i = UIApplication.listOfRingtones.size() - UIApplication.FIRST_LOCKED_INDEX; i < UIApplication.listOfRingtones.size(); i++) {
                            listOfRingtonesAndLinks.add(UIApplication.listOfRingtones.get(i));
                        }

                        cla = new CustomListAdapter(getApplicationContext(), listOfRingtonesAndLinks, ringtoneListView);

                        ringtoneListView.setAdapter(cla);
                        // CMS END =========================================================
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            errorMessage = e.getMessage();
                        } else {
                            if (e instanceof NullPointerException)
                                errorMessage = "NullPointerException";
                            else if (e instanceof IOException)
                                errorMessage = "IOException";
                            else if (e instanceof MalformedURLException)
                                errorMessage = "MalformedURLException";
                            else
                                errorMessage = "Exception";
                        }
                        Log.e("Izzy_Ringtones", errorMessage);
                    }
                }

                // The server XML is saved on a separate thread so network and file work stay off
                // the UI thread; failures are only logged.
                if (parseResult == 1) {
                    // save xml file in background
                    Thread t = new Thread() {
                        public void run() {
                            try {
                                LatestAppsParser.saveXMLFromServer(getApplicationContext(), LatestAppsParser.serverXMLLocation, LatestAppsParser.file);
                            } catch (Exception ea) {
                                Log.e("Izzy_Ringtones", ea.toString());
                            }
                        }
                    };
                    t.start();
                }
            } else {
                // CMS START =======================================================
                //just add the ringtones to listofRAL
                listOfRingtonesAndLinks.addAll(UIApplication.listOfRingtones);
                cla = new CustomListAdapter(getApplicationContext(), listOfRingtonesAndLinks, ringtoneListView);
                ringtoneListView.setAdapter(cla);
                // CMS END =========================================================
                Log.e("Izzy_Ringtones", errorMessage);
            }
        }
    }
}
