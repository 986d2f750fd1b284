/*
 * Builds the app-wide static state at process start: preferences, screen metrics, typefaces, the
 * unlock counter brojac and the ringtone list read from assets/ringtones. The counter starts from
 * the "Brojac" preference and is replaced by the number in the counter file on external storage
 * when that number is lower; row i is unlocked only when i < brojac. Everything is static, so
 * other classes read it directly, and the list follows a new counter only after they update it or
 * onCreate runs again.
 */
package com.lorveto;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Typeface;
import android.os.Environment;
import android.util.DisplayMetrics;

import com.lorveto.RingtoneItem.State;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Application state shared by every screen and receiver: the preferences, the list of bundled
 * ringtones and the unlock counter that decides which of them are unlocked.
 */
public class UIApplication extends Application {

    /** Number of melodies in assets/ringtones. */
    public static final int MELODIES_COUNT = 6;
    /** The last FIRST_LOCKED_INDEX melodies start locked. */
    public static final int FIRST_LOCKED_INDEX = 3;

    public static SharedPreferences prefs;
    /**
     * One editor is made here and shared by every caller through this field; edits take effect
     * only once a caller commits or applies them.
     */
    public static SharedPreferences.Editor editor;

    /** The unlock counter at start: rows below it are unlocked. */
    public static int brojac;
    public static ArrayList<RingtoneItem> listOfRingtones = new ArrayList<>();

    public static Typeface customTitle;
    public static Typeface customRest;

    public static int screenWidth;
    public static int screenHeight;
    public static float screenDensity;

    @Override
    public void onCreate() {
        super.onCreate();
        prefs = getSharedPreferences("izzy_ringtones", MODE_PRIVATE);
        editor = prefs.edit();

        customTitle = Typeface.DEFAULT_BOLD;
        customRest = Typeface.DEFAULT;

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        screenDensity = metrics.density;

        // Read as AlarmReceiver reads it: the file wins unless it is not below the preference.
        brojac = prefs.getInt("Brojac", MELODIES_COUNT - FIRST_LOCKED_INDEX);
        if (isExternalStorageWritable()) {
            try {
                // Only the first line is parsed; a missing file, an empty one or non-numeric text
                // throws, and the preference value stands.
                int fromFile = Integer.parseInt(readFromSDCard());
                // With no stored preference this comparison falls back to MELODIES_COUNT +
                // FIRST_LOCKED_INDEX = 9 while the starting value falls back to 3, so a file
                // holding 4 then yields 4; with the preference at 5, a file holding 3 yields 3 and
                // one holding 5 keeps 5.
                if (fromFile < prefs.getInt("Brojac", MELODIES_COUNT + FIRST_LOCKED_INDEX)) {
                    brojac = fromFile;
                }
            } catch (Exception e) {
                // no counter file yet
            }
        }

        // The list is static and onCreate may run again, so it is emptied first rather than
        // appended to.
        listOfRingtones.clear();
        try {
            // Rows follow the order list returns, e.g. brojac 3 unlocks rows 0 to 2; an
            // IOException stops the loop and keeps the rows added so far.
            String[] names = getAssets().list("ringtones");
            for (int i = 0; i < names.length; i++) {
                String resource = "ringtones" + File.separator + names[i];
                AssetFileDescriptor afd = getAssets().openFd(resource);
                // Integer division truncates, so a 6500-byte file shows as 6.
                String sizeInKB = String.valueOf(afd.getLength() / 1024);
                afd.close();
                listOfRingtones.add(new RingtoneItem(names[i], sizeInKB, resource, i < brojac ? State.UNLOCKED : State.LOCKED));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static boolean isExternalStorageWritable() {
        // A read-only mount counts as not writable.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    File counterFile() {
        return new File(getExternalFilesDir(null), "brojac.txt");
    }

    /**
     * Returns the first line, or null for an empty file; the reader is closed even when reading
     * throws.
     */
    public String readFromSDCard() throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(counterFile()));
        try {
            return reader.readLine();
        } finally {
            reader.close();
        }
    }

    /**
     * Replaces the whole file with text, adding no newline; failures are printed and otherwise
     * ignored.
     */
    public void writeToSDFile(String text) {
        try {
            FileWriter writer = new FileWriter(counterFile());
            writer.write(text);
            writer.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
