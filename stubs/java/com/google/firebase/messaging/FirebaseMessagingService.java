// Stand-in for Firebase's messaging service (push needs a Firebase project, not had here): an Android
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
	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
