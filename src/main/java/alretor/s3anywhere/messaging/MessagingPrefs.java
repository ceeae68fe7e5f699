/*
 * Stores and reads string settings in the app-private shared-preferences file named "messaging".
 * Both methods lock on the class, ignore null or empty names, and log and swallow any exception.
 */
package alretor.s3anywhere.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import app.crypto.Logger;

public class MessagingPrefs {
	
	private static final String TAG = "alretor.s3anywhere.messaging.a";

	/**
	 * Returns null when the name is null or empty, when the key is absent, or when reading fails.
	 */
	public synchronized static String getPreference(Context context, String name) {
		String ret = null;
		try {
			SharedPreferences preferences = context.getSharedPreferences("messaging",
					android.content.Context.MODE_PRIVATE);
			if (name != null && name.length() > 0) {
				ret = preferences.getString(name, null);
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
		return ret;
	}
	
	public synchronized static void setPreference(Context context, String name, String value) {
		try {
			SharedPreferences preferences = context.getSharedPreferences("messaging",
					android.content.Context.MODE_PRIVATE);
			// A null value is skipped, so a key can't be cleared through this method; commit
			// writes to disk before returning.
			if (name != null && name.length() > 0 && value != null) {
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString(name,value);
				editor.commit();
			}
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}
}
