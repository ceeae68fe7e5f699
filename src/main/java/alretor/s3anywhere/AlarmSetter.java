package alretor.s3anywhere;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * Broadcast receiver that schedules the scheduled alias sync.  On boot and when
 * requested, sets a repeating alarm to sync aliases, or cancels it when sync
 * is disabled.
 *
 * <p>Note that alarms via this API are inexact: Alarms will generally be
 * trigger after the requested time, not exactly at the requested time.
 * See {@link android.app.AlarmManager}.</p>
 *
 */
public class AlarmSetter extends BroadcastReceiver {

	private static final String logTag = AlarmSetter.class.getName();

	/**
	 * Synchronized on this receiver instance.
	 */
	private synchronized int countScheduledAliases(Context context) {
		S3ProfileSettings settings = new S3ProfileSettings();

		SharedPreferences sharedPref = context.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE);
		List aliasNames = settings.getScheduledAliases(sharedPref, context, true);
		Logger.info(logTag, "Scheduled aliases: "+aliasNames);
		if(aliasNames != null && aliasNames.size() > 0) {
			return aliasNames.size();
		} else {
			return 0;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String enabledSync = intent.getStringExtra("syncenabled");
		// Acts only on boot or when a non-empty syncenabled extra is given; any other broadcast is
		// ignored.
		if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
				|| (enabledSync != null && enabledSync.length() > 0) ) {

			/** Log Debug */
			String action = intent.getAction();
			if(action == null) {
				action = "UPON_REQUEST";
			}
			Logger.info(logTag, action+" (" + this + ") ("+Thread.currentThread()+") ("+intent+")");

			Intent alarmIntent = new Intent();
			alarmIntent.putExtra("syncall", "true");
			/** Mark as scheduled sync */
			alarmIntent.putExtra("syncschedule", "true");

			alarmIntent.setClass(context, SyncServiceBroadcastReceiver.class);

			// Same target, request code 0 and FLAG_UPDATE_CURRENT give the same PendingIntent each
			// time. So cancel and setRepeating always address the one alarm, and setting it again
			// replaces it.
			PendingIntent mAlarmSender = PendingIntent.getBroadcast(context, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			AlarmManager am=(AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			final int SEC = 1000;
			final int MIN = SEC * 60;

			// Cancels when the extra is "false" in any case, or on a non-pro build.
			if((enabledSync != null && enabledSync.equalsIgnoreCase("false")) || !AppUtils.isProBuild()) {
				Logger.info(logTag, "Repeating alarm cancelled");
				am.cancel(mAlarmSender);
			} else {
				/** Check every 30 minutes. Parameter uses milliseconds. */
				long check_interval = 30 * MIN;
				/** Trigger at the next check interval boundary. */
				long currentTime = Calendar.getInstance().getTimeInMillis();
				// Rounds up to the next 30-minute boundary of epoch time. 10:17 gives 10:30, and
				// exactly 10:30 gives 11:00 because a zero remainder adds a full interval.
				long nextIntervalTime = check_interval - currentTime % check_interval + currentTime;

				if(Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
					int scheduledCount = countScheduledAliases(context);
					// On boot with nothing scheduled no alarm is set; nothing is cancelled either.
					if(scheduledCount == 0) {
						/** No scheduled aliases, return */
						return;
					}

					/** Delay by 5 mins when the boundary is less than 5 mins away */
					if(currentTime + 5 * MIN > nextIntervalTime) {
						nextIntervalTime += 5 * MIN;
					}
				}

				/** Wait 10 sec after trigger minute */
				nextIntervalTime = nextIntervalTime + 10 * SEC;

				/** Formatter */
				SimpleDateFormat dateFormat = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss Z", Locale.US);

				Logger.info(logTag, "Repeating alarm sets at "+dateFormat.format(new Date(nextIntervalTime))+" for every "+(check_interval/(long)SEC)+" seconds");

				// Later repeats are inexact; the first trigger is only a lower bound.
				am.setRepeating(AlarmManager.RTC_WAKEUP, nextIntervalTime, check_interval, mAlarmSender);
			}
		}


	}
}
