/*
 * Static helpers that keep messaging state as string values, string sets and string maps in a
 * private SharedPreferences file named "messaging". Every method is synchronized on the class,
 * opens the file again on each call, ignores null or empty keys, and logs any exception instead of
 * rethrowing it. A failure therefore shows up only as a skipped write or a null or empty result.
 * Maps are stored as one JSON object string and rebuilt key by key when loaded.
 */
package alretor.s3anywhere.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import alretor.transfer.client.util.LogHelper;

import org.json.JSONObject;

public class RFMessagingLocalStorage {

	    /**
	     * Keys for save and load; the sync flags are kept as the strings in MESSAGING_SYNC_TRUE
	     * and MESSAGING_SYNC_FALSE, not as booleans.
	     */
	    public static final String CURRENT_MESSAGING_TOKEN = "current_messaging_token";
	    public static final String PREVIOUS_MESSAGING_TOKEN = "previous_messaging_token";
	    public final static String MESSAGING_TOKEN_SYNC = "messaging_token_sync";
	    public final static String MESSAGING_TOPIC_SUBSCRIPTION_SYNC = "messaging_topic_subscription_sync";
	    public final static String MESSAGING_TOPIC_UNSUBSCRIPTION_SYNC = "messaging_topic_unsubscription_sync";
	    public final static String MESSAGING_SYNC_TRUE = "true";
	    public final static String MESSAGING_SYNC_FALSE = "false";

		private static final String FILENAME = "messaging";
		private static final String TAG = RFMessagingLocalStorage.class.getName();
		
		// Save a single parameter
		public static synchronized void save(Context context, String key, String value) {
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				// A null value is skipped instead of removing the key, so save cannot clear an
				// entry; only reset removes values.
				if (key != null && key.length() > 0 && value != null){
					Editor editor = sharedPref.edit();
					editor.putString(key, value);
					// commit writes synchronously before returning, so a load that follows sees
					// the new value.
					editor.commit();
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}	
		}
		

		// Get a single parameter from local storage
		public static synchronized String load(Context context, String key){
			String ret = null;
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				if (key != null && key.length() > 0) {
					// Null is returned both when the key is absent and when the key is null or
					// empty, so callers cannot tell these cases apart.
					ret = sharedPref.getString(key, null);
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}
			return ret;
		}
		
		// Save a set parameter
		public static synchronized void saveSet(Context context, String key, Set<String> values) {
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				// A null set is skipped just like a null value in save.
				if (key != null && key.length() > 0 && values != null){
					Editor editor = sharedPref.edit();
					editor.putStringSet(key, values);
					editor.commit();
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}
		}
		
		// Get a set of values from local storage
		public static synchronized Set<String> loadSet(Context context, String key){
			Set<String> ret = null;
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				if (key != null && key.length() > 0) {
					ret = sharedPref.getStringSet(key, null);
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}
			return ret;
		}
		
		// Save a map parameter
		public static synchronized void saveMap(Context context, String key, Map<String, String> values) {
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				if (key != null && key.length() > 0 && values != null){
					// JSONObject turns each map entry into a JSON member; for example {a=1} is
					// stored as the string {"a":"1"}.
					JSONObject jsonObject = new JSONObject(values);
					String jsonString = jsonObject.toString();
					Editor editor = sharedPref.edit();
					editor.putString(key, jsonString);
					editor.commit();
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}
		}
		
		// Get a map of values from local storage
		public static synchronized Map<String, String> loadMap(Context context,  String key){
			// Starts empty, so a missing key, an empty stored string or a parse failure all yield
			// an empty map, never null; entries read before a failure remain in it.
			Map<String, String> ret = new HashMap<String, String>();
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				if (key != null && key.length() > 0) {
					String jsonString = sharedPref.getString(key, null);
					if (jsonString != null && jsonString.length() > 0) {
						JSONObject jsonObject = new JSONObject(jsonString);
						@SuppressWarnings("unchecked") Iterator<String> keysItr = jsonObject.keys();
						while(keysItr.hasNext()) {
						        String mapKey = keysItr.next();
						        // The cast expects every stored value to be a JSON string, as
						        // saveMap writes; any other value type throws, which the catch
						        // below logs, returning the entries read so far.
						        String mapValue = (String) jsonObject.get(mapKey);
						        ret.put(mapKey, mapValue);
						}
					}
				}
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}
			return ret;
		}
			
		// Remove all settings
		public static synchronized void reset(Context context) {
			try {
				SharedPreferences sharedPref = context.getSharedPreferences(FILENAME, Context.MODE_PRIVATE);
				Editor editor = sharedPref.edit();
				// Clears every key in this file at once, including both tokens and all sync flags.
				editor.clear();
				editor.commit();
			} catch(Exception e) {
				LogHelper.e(TAG, e.getMessage(),e);
			}	
		}
	}
