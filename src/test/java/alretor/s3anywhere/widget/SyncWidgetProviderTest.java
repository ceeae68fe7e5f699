package alretor.s3anywhere.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.List;

import alretor.s3anywhere.R;
import alretor.s3anywhere.SyncService;
import alretor.s3anywhere.SyncServiceBroadcastReceiver;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;

@RunWith(RobolectricTestRunner.class)
public class SyncWidgetProviderTest {

	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void syncBroadcastsShowStatusAndButtonStartsSync() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SyncWidgetProvider.class, R.layout.widget_sync_medium);

		S3ProfileSettings profile = new S3ProfileSettings();
		profile.setAlias("home");
		profile.setWidgetId(String.valueOf(id));
		profile.setSyncLocalDir("/sdcard/home");
		profile.setSyncRemoteDir("/home/");
		profile.save(app.getSharedPreferences("s3anywhere", 0));

		// The broadcasts SyncWakefulService sends
		app.sendBroadcast(new Intent(SyncService.ACTION_SYNC_STARTED).setClass(app, SyncWidgetProvider.class).putExtra("reports", "home"));
		shadowOf(Looper.getMainLooper()).idle();
		View view = widgets.getViewFor(id);
		assertEquals("home", text(view, R.id.widget_sync_medium_alias_id));
		assertEquals("Status: in progress", text(view, R.id.widget_sync_medium_laststatus_id));

		app.sendBroadcast(new Intent(SyncService.ACTION_SYNC_STOPPED).setClass(app, SyncWidgetProvider.class).putExtra("reports", "home"));
		shadowOf(Looper.getMainLooper()).idle();
		view = widgets.getViewFor(id);
		assertEquals("Status: completed", text(view, R.id.widget_sync_medium_laststatus_id));

		// The sync button broadcasts the profile's sync to SyncServiceBroadcastReceiver
		view.findViewById(R.id.widget_sync_medium_button_id).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent sync = sent.get(sent.size() - 1);
		assertEquals(SyncServiceBroadcastReceiver.class.getName(), sync.getComponent().getClassName());
		assertEquals("alias://home", sync.getStringExtra("s3_url"));
	}
}
