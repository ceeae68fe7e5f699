/*
 * Drives the push-message service under Robolectric. A received message with a title, body and
 * data map must post a notification whose tap intent opens SettingsActivity, and a fresh token
 * must restore the topic subscription. Each test feeds messages straight to the service, then
 * reads the posted notification back through the shadow NotificationManager and the saved intent
 * inside its PendingIntent.
 */
package alretor.s3anywhere.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import alretor.s3anywhere.SettingsActivity;
import app.crypto.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class RFFirebaseMessagingServiceTest {

	@Test
	public void messageBecomesNotificationOpeningSettings() {
		// setupService runs the service's creation lifecycle, so getSystemService and notification
		// posting work as on a device.
		RFFirebaseMessagingService service = Robolectric.setupService(RFFirebaseMessagingService.class);
		Map<String, String> data = new HashMap<String, String>();
		data.put("fcm_action", "update");
		// This key is not fcm_action, and the checks below expect it to stay out of the opening
		// intent.
		data.put("other", "dropped");
		// What the push library hands the service
		service.onMessageReceived(new RemoteMessage("sender", "m1", data, new RemoteMessage.Notification("News", "A new version")));

		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		// The checks read the notification at id 0, and the second test expects a later message to
		// land under that same id.
		Notification notification = shadowOf(manager).getNotification(0);
		assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("A new version", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// getSavedIntent recovers the Intent wrapped in the PendingIntent, so its target and
		// extras can be checked.
		Intent open = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(SettingsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("update", open.getStringExtra("fcm_action"));
		assertNull(open.getStringExtra("other"));

		// A new token subscribes the topic again
		FirebaseMessaging.getInstance().unsubscribeFromTopic(AppUtils.buildTopicName("alretor.s3anywhere"));
		// Unsubscribing first makes the next check meaningful: the topic is present again only if
		// onNewToken subscribes it.
		service.onNewToken("token");
		assertTrue(FirebaseMessaging.getInstance().getTopics().contains(AppUtils.buildTopicName("alretor.s3anywhere")));
	}

	@Test
	public void aSecondMessageOpensWithItsOwnData() {
		RFFirebaseMessagingService service = Robolectric.setupService(RFFirebaseMessagingService.class);
		// Two messages are posted one after another with different fcm_action values.
		for (String action : new String[] { "first", "second" }) {
			Map<String, String> data = new HashMap<String, String>();
			data.put("fcm_action", action);
			service.onMessageReceived(new RemoteMessage("sender", action, data, new RemoteMessage.Notification("News", action)));
		}
		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(manager).getNotification(0).contentIntent).getSavedIntent();
		// The tap intent must carry the later message's data, so the second message's extras
		// replace those of the first.
		assertEquals("second", open.getStringExtra("fcm_action"));
	}
}
