/*
 * Prepares each Robolectric test: external storage reports mounted so the counter file and melody
 * copies are written, and every media source reports a 2800 ms duration.
 */
package com.lorveto;

import android.os.Environment;

import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

/** What Robolectric lacks of the device: mounted external storage and media info for the melodies. */
final class Device {

    static final int MELODY_MILLIS = 2800;

    static void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(MELODY_MILLIS, 0));
    }
}
