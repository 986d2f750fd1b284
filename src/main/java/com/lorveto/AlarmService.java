/*
 * Schedules the single unlock alarm and cancels it. The alarm is a wake-up AlarmManager broadcast
 * to AlarmReceiver whose action is the package name, delayed by an amount chosen from the current
 * hour of day.
 */
package com.lorveto;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import java.util.Calendar;

public class AlarmService {

	public Context context;
	public PendingIntent mAlarmSender;
	public AlarmManager am;

	public AlarmService(Context context) {
		this.context = context;
	}

	public void startAlarm() {
		long firstTime = SystemClock.elapsedRealtime();
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, 10);
		Intent i = new Intent(context, AlarmReceiver.class);
		i.setAction(context.getPackageName());
		mAlarmSender = PendingIntent.getBroadcast(context, 0, i, 0);
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		long next = 0;
		// The hour is read 10 seconds ahead of now; for example, at 21:00 the delay is 14 hours,
		// so the alarm fires around 11:00 the next day.
		if (c.get(Calendar.HOUR_OF_DAY) < 10) { 	   //00:00-09:59
			next = 1000*60*60*34; 				// after 24+10 hours
		} else if (c.get(Calendar.HOUR_OF_DAY) < 20) { //10:00-19:59
			next = 1000*60*60*24; 				// next day = after 24+00 hours
		} else { 									   //20:00-23:59
			next = 1000*60*60*14; 				// after 14 hours
		}
		firstTime += next;
		// The alarm uses elapsed-realtime time, so changes to the wall clock do not shift it.
		am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstTime, mAlarmSender);
	}

	/**
	 * Cancels the alarm held in mAlarmSender, then clears both fields.
	 */
	public void stopAlarm() {
		am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(mAlarmSender);
		mAlarmSender = null;
		am = null;
	}
}
