/*
 * Robolectric alarm manager shadow that logs cancel(null) as an error and ignores it, passing
 * every other cancel to the standard shadow.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.util.Log;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * The device's AlarmManager for apps that target below 24: cancel(null) is logged and ignored,
 * where Robolectric's alarm manager throws once an alarm is armed.
 */
@Implements(AlarmManager.class)
public class DeviceAlarmManager extends ShadowAlarmManager {

    @Implementation
    @Override
    protected void cancel(PendingIntent operation) {
        if (operation == null) {
            Log.e("AlarmManager", "cancel() called with a null PendingIntent");
            // Returning here skips super, so nothing is thrown and no alarm is removed.
            return;
        }
        super.cancel(operation);
    }
}
