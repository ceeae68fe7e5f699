package alretor.s3anywhere;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Passes a connectivity change on to the app's screens as ACTION_NETWORKSTATE_CHANGED, so they
 * redraw their online state.
 */
public class NetworkChangeHandler extends BroadcastReceiver {

	public static final String ACTION_NETWORKSTATE_CHANGED = NetworkChangeHandler.class.getName() + ".action.NETWORKSTATE_CHANGED";

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent changed = new Intent(ACTION_NETWORKSTATE_CHANGED);
		changed.setPackage(context.getPackageName());
		context.sendBroadcast(changed);
	}
}
