/*
 * Reacts to two broadcasts: device boot, and an alarm whose action is the package name. It first
 * reads a counter of unlocked melodies from the external-storage file, and falls back to the
 * "Brojac" preference when that fails. While the counter is below MELODIES_COUNT, a boot broadcast
 * only reschedules the alarm. The package-name alarm posts a notification, unlocks list items 0
 * through the counter, advances the counter, schedules the next alarm through AlarmService and
 * saves the counter to both the preferences and the file. Each alarm therefore unlocks one more
 * melody until the count is reached.
 */
package com.lorveto;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.example.marko.lorveto.R;
import com.lorveto.RingtoneItem.State;

public class AlarmReceiver extends BroadcastReceiver {
	
	/**
	 * Index of the highest melody unlocked so far; it is reloaded from storage on every onReceive,
	 * so nothing carries over between broadcasts.
	 */
	int brojacNotifikacija;

	@Override
	public void onReceive(Context context, Intent intent) {
		//send notification
		if (UIApplication.isExternalStorageWritable()) {
		  try {			  
			  // The file holds the counter as decimal text; a read error or parse failure goes to
			  // the catch branch, which uses the stored preference instead.
			  brojacNotifikacija = Integer.parseInt(((UIApplication) context.getApplicationContext()).readFromSDCard());
			  // The file value is compared against the stored "Brojac" value, or against the
			  // default when no value is stored; a file value at or above it is replaced by the
			  // preference.
			  if (brojacNotifikacija >= UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT + UIApplication.FIRST_LOCKED_INDEX)) {
				  brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX);
			  }
		  } catch (Exception ex) {
			  brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX);
		  }
		} else {
		  brojacNotifikacija = UIApplication.prefs.getInt("Brojac", UIApplication.MELODIES_COUNT - UIApplication.FIRST_LOCKED_INDEX);
		}
		// Nothing happens once the counter reaches MELODIES_COUNT, and nothing happens for any
		// other action.
		if(brojacNotifikacija <= UIApplication.MELODIES_COUNT-1 && 
		   (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED") || 
			intent.getAction().equalsIgnoreCase(context.getPackageName()))) {
			  if (intent.getAction().equalsIgnoreCase("android.intent.action.BOOT_COMPLETED")) {
				  if (brojacNotifikacija <= UIApplication.MELODIES_COUNT-1) {
					  // Scheduled alarms do not survive a reboot, so the next one is set again
					  // here without posting a notification or changing the counter.
					  AlarmService alarmService = new AlarmService(context);
					  alarmService.stopAlarm();
					  alarmService.startAlarm();
				  }
			  } else if (intent.getAction().equalsIgnoreCase(context.getPackageName())) {
				  Intent resultIntent = new Intent(context, MainActivity.class);
				  resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
				  // Both the notification body and its action button open MainActivity in a fresh
				  // task.
				  PendingIntent resultPendingIntent = PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				  NotificationManager mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				  NotificationCompat.Builder builder =
	                      new NotificationCompat.Builder(context)
	                      .setSmallIcon(R.drawable.ic_launcher)
	                      .setContentTitle(context.getString(R.string.notif_title))
	                      .setContentText(context.getString(R.string.notif_text))
	                      .setAutoCancel(true)
	                      .setDefaults(Notification.DEFAULT_ALL)
	                      ;
	              builder.setContentIntent(resultPendingIntent);
	              builder.addAction(R.drawable.ic_launcher, context.getString(R.string.notif_icon_text), resultPendingIntent);
	              int NOTIFICATION_ID = 1250;
	              mNM.notify(NOTIFICATION_ID, builder.build());
	              //update ringtones in list
	              if (UIApplication.listOfRingtones != null && UIApplication.listOfRingtones.size() > 0 && UIApplication.listOfRingtones.size() <= UIApplication.MELODIES_COUNT) {
	            	  // Unlocks items 0 through the counter inclusive; for example, counter 2
	            	  // unlocks items 0, 1 and 2, and the counter is then saved as 3.
	            	  for(int i = 0; i < brojacNotifikacija+1; i++) {
	            		  UIApplication.listOfRingtones.get(i).state = State.UNLOCKED;
	            	  }
	            	  if (MainActivity.cla != null) {
	            		  MainActivity.cla.notifyDataSetChanged();
	            	  }
	              }
	              
	              AlarmService alarmService = new AlarmService(context);
	              brojacNotifikacija += 1;
	              // The next alarm is set only while another melody remains; with a count of 10, a
	              // counter that has just become 10 schedules nothing.
	              if (brojacNotifikacija <= UIApplication.MELODIES_COUNT-1) {
	            	  alarmService.stopAlarm();
	            	  alarmService.startAlarm();
	              }
	              // The counter is written to both places, so the next onReceive reads the same
	              // value whichever source it uses.
	              UIApplication.editor.putInt("Brojac", brojacNotifikacija);
				  UIApplication.editor.commit();
				  UIApplication.editor.apply();
				  if (UIApplication.isExternalStorageWritable()) {
					  ((UIApplication) context.getApplicationContext()).writeToSDFile(String.valueOf(brojacNotifikacija));
				  }
			  }
	      }
	}

}
