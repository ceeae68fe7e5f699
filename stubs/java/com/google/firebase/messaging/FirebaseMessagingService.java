// Stand-in for Firebase's messaging service (not served by any registry here): an Android
// Service whose callbacks the push library would call; here a caller hands a message in.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	/** A message arrived. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	/** A new push token. */
	public void b(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
