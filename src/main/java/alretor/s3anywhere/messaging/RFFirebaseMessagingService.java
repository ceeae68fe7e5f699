/*
 * Turns incoming Firebase Cloud Messaging messages into system-tray notifications.
 * onMessageReceived logs the message fields and passes the message to showNotification.
 * showNotification builds a notification from the notification payload, and tapping it opens
 * SettingsActivity with the data entries whose keys start with "fcm_" copied in as extras.
 * onNewToken only logs the event and calls AppUtils.subscribeTopic.
 */
package alretor.s3anywhere.messaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import app.crypto.AppUtils;
import app.crypto.Logger;

import java.util.Map;

import alretor.s3anywhere.R;
import alretor.s3anywhere.SettingsActivity;

public class RFFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = RFFirebaseMessagingService.class.getName();

	private void showNotification(RemoteMessage remoteMessage) {

		Logger.debug(TAG, "Send Notification to System Tray: " + remoteMessage);

		// Nothing is posted unless the message and its notification are both non-null, even though
		// onMessageReceived always calls here.
		if (remoteMessage != null && remoteMessage.getNotification() != null) {
			Intent intent = new Intent(this, SettingsActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// The timestamp gives each intent a distinct "action_id" extra.
			intent.putExtra("action_id", "none-" + System.currentTimeMillis());
			Map<String, String> dataParams = remoteMessage.getData();
			if (dataParams != null) {
				for (String k : dataParams.keySet()) {
					String v = dataParams.get(k);
					// Only keys with the "fcm_" prefix are forwarded; for data {fcm_id: 7, color:
					// red} the intent gets fcm_id and not color.
					if (k.startsWith("fcm_")) {
						intent.putExtra(k, v);
					}
				}
			}
			// With request code 0 and FLAG_UPDATE_CURRENT, a later message overwrites the extras
			// of an existing matching PendingIntent rather than adding a new one. FLAG_ONE_SHOT
			// lets it fire only once, and FLAG_IMMUTABLE stops the receiving side from changing
			// the intent.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			String message = remoteMessage.getNotification().getBody();
			if (message == null) {
				message = "";
			}
			String title = remoteMessage.getNotification().getTitle();
			// A missing or empty title falls back to the app name, just as a missing body becomes
			// an empty string above.
			if (title == null || title.length() == 0) {
				title = getString(R.string.app_name);
			}

			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

			// Channels exist only from API 26. The channel is looked up by ID and created only if
			// absent, so the name and importance set here apply only on first creation.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				// Create the NotificationChannel
				NotificationChannel notificationChannel = notificationManager.getNotificationChannel("text_notification_channel");
				if (notificationChannel == null) {
					int importance = NotificationManager.IMPORTANCE_DEFAULT;
					notificationChannel = new NotificationChannel("text_notification_channel", "Messaging", importance);
					notificationChannel.setDescription("Message Notifications");
					notificationManager.createNotificationChannel(notificationChannel);
				}
			}

			Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// The same channel ID is used on every API level; NotificationCompat ignores it below
			// API 26.
			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "text_notification_channel")
					.setSmallIcon(R.drawable.icon32)
					.setContentTitle(title)
					.setContentText((CharSequence) message)
					.setAutoCancel(true)
					.setSound(defaultSoundUri)
					.setContentIntent(pendingIntent);

			// The fixed ID 0 makes each new notification replace the one already shown instead of
			// stacking.
			notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
		}
	}

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {

		Logger.debug(TAG, "FCM Message Id: " + remoteMessage.getMessageId());
		Logger.debug(TAG, "FCM Notification Message: " + remoteMessage.getNotification());
		Logger.debug(TAG, "FCM Data Message: " + remoteMessage.getData());
		Logger.debug(TAG, "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Logger.debug(TAG, "Message data payload: " + remoteMessage.getData());
		}
		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Logger.debug(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}
		showNotification(remoteMessage);
	}

	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
		Logger.debug(TAG, "New Token");
		// Runs whenever Firebase issues a new registration token; the token is neither stored nor
		// forwarded here.
		AppUtils.subscribeTopic();
	}
}
