/*
 * Forwards each received broadcast to SyncServiceBackground by readdressing the intent and
 * queueing it as background job work.
 */
package alretor.s3anywhere;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import app.crypto.Logger;

public class SyncServiceBroadcastReceiver extends BroadcastReceiver {
	private static final String TAG = SyncServiceBroadcastReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.debug(TAG, "onReceive");

		// setComponent changes and returns the received intent, so its action and extras carry
		// over to the job.
		Intent queueBack = intent.setComponent(new ComponentName(context.getPackageName(), SyncServiceBackground.class.getName()));
		SyncServiceBackground.enqueueWork(context, queueBack);
	}

}
