/*
 * Exercises the home-screen sync widget under Robolectric's shadow AppWidgetManager. A widget is
 * created, an S3ProfileSettings profile is tied to its id and saved to the s3anywhere preferences,
 * and then broadcasts aimed at SyncWidgetProvider redraw its views. Button clicks are checked
 * through the broadcasts and activity starts recorded on the shadow application. A profile with
 * local and remote sync folders gets a sync broadcast from the button. One without them is sent
 * through SettingsActivity to the profile's sync tab. SyncSettingsActivity binds a newly placed
 * widget to a chosen alias.
 */
package alretor.s3anywhere.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

import java.text.MessageFormat;
import java.util.List;

import alretor.s3anywhere.R;
import alretor.s3anywhere.SettingsActivity;
import alretor.s3anywhere.SyncService;
import alretor.s3anywhere.SyncServiceBroadcastReceiver;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.client.s3design.S3SettingsActivity;
import alretor.transfer.client.util.Conf;

@RunWith(RobolectricTestRunner.class)
public class SyncWidgetProviderTest {

	/**
	 * Reads the visible text of one TextView in a widget view, the form every status check uses.
	 */
	private String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	@Test
	public void syncBroadcastsShowStatusAndButtonStartsSync() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget allocates a widget id and inflates the given layout for it. The profile is
		// linked to this id through setWidgetId.
		int id = widgets.createWidget(SyncWidgetProvider.class, R.layout.widget_sync_medium);

		S3ProfileSettings profile = new S3ProfileSettings();
		profile.setAlias("home");
		profile.setWidgetId(String.valueOf(id));
		profile.setSyncLocalDir("/sdcard/home");
		profile.setSyncRemoteDir("/home/");
		// Saving first means the profile with this widget id is in the s3anywhere preferences when
		// the provider handles the broadcasts.
		profile.save(app.getSharedPreferences("s3anywhere", 0));

		// The broadcasts SyncWakefulService sends
		app.sendBroadcast(new Intent(SyncService.ACTION_SYNC_STARTED).setClass(app, SyncWidgetProvider.class).putExtra("reports", "home"));
		// sendBroadcast only queues delivery. Idling the main looper runs the receiver, so the
		// views are updated before they are read.
		shadowOf(Looper.getMainLooper()).idle();
		// getViewFor returns the view last applied to the widget, so it is fetched again after
		// each update.
		View view = widgets.getViewFor(id);
		assertEquals("home", text(view, R.id.widget_sync_medium_alias_id));
		assertEquals("Status: in progress", text(view, R.id.widget_sync_medium_laststatus_id));

		app.sendBroadcast(new Intent(SyncService.ACTION_SYNC_STOPPED).setClass(app, SyncWidgetProvider.class).putExtra("reports", "home"));
		shadowOf(Looper.getMainLooper()).idle();
		view = widgets.getViewFor(id);
		assertEquals("Status: completed", text(view, R.id.widget_sync_medium_laststatus_id));

		// The sync button broadcasts the profile's sync to SyncServiceBroadcastReceiver
		view.findViewById(R.id.widget_sync_medium_button_id).performClick();
		// getBroadcastIntents holds every broadcast sent, including the two above, so the click's
		// broadcast is the last entry.
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent sync = sent.get(sent.size() - 1);
		assertEquals(SyncServiceBroadcastReceiver.class.getName(), sync.getComponent().getClassName());
		assertEquals("alias://home", sync.getStringExtra("s3_url"));
	}

	@Test
	public void withoutSyncFoldersTheButtonOpensTheSyncConfiguration() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SyncWidgetProvider.class, R.layout.widget_sync_medium);
		S3ProfileSettings profile = new S3ProfileSettings();
		profile.setAlias("home");
		profile.setWidgetId(String.valueOf(id));
		// There are no sync folders on this profile, which sends the sync button down the
		// configuration path.
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		app.sendBroadcast(new Intent(SyncService.ACTION_SYNC_CONFIGURATION).setClass(app, SyncWidgetProvider.class).putExtra("reports", "home"));
		shadowOf(Looper.getMainLooper()).idle();
		View view = widgets.getViewFor(id);

		view.findViewById(R.id.widget_sync_medium_configure_id).performClick();
		// The configure button starts an activity without an action_id extra, unlike the sync
		// button below, which sets ACTION_CONFIGURE_SYNC.
		assertNull(shadowOf(app).getNextStartedActivity().getStringExtra("action_id"));
		view.findViewById(R.id.widget_sync_medium_button_id).performClick();
		Intent configure = shadowOf(app).getNextStartedActivity();
		assertEquals(SettingsActivity.ACTION_CONFIGURE_SYNC, configure.getStringExtra("action_id"));
		// The hub opens the profile's sync tab and closes
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class, configure).setup().get();
		Intent next = shadowOf(hub).getNextStartedActivity();
		// Intents with no component are skipped until the first one aimed at a class. The loop
		// expects such an intent to have been started.
		while (next.getComponent() == null) {
			next = shadowOf(hub).getNextStartedActivity();
		}
		assertEquals(S3SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("home", next.getStringExtra("s3.alias"));
		assertEquals("s3.synctab", next.getStringExtra("s3.currenttab"));
		// The hub finishes once it has forwarded to the profile screen.
		assertTrue(hub.isFinishing());
	}

	@Test
	public void configurationScreenBindsThePlacedWidgetToTheChosenProfile() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
		int id = widgets.createWidget(SyncWidgetProvider.class, R.layout.widget_sync_medium);
		S3ProfileSettings profile = new S3ProfileSettings();
		profile.setAlias("home");
		profile.setSyncLocalDir("/sdcard/home");
		profile.setSyncRemoteDir("/home/");
		profile.save(app.getSharedPreferences("s3anywhere", 0));

		// The provider info names the screen, which the home screen starts for a new widget
		XmlPullParser info = app.getResources().getXml(R.xml.widget_sync_medium_info);
		// Steps past the XML prolog events to the root element, whose android:configure attribute
		// names the configuration activity.
		while (info.getEventType() != XmlPullParser.START_TAG) {
			info.next();
		}
		assertEquals(SyncSettingsActivity.class.getName(), info.getAttributeValue("http://schemas.android.com/apk/res/android", "configure"));
		// The home screen starts the configuration with this action and the new widget id.
		// Resolving it checks that the manifest routes the action to SyncSettingsActivity.
		Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setPackage(app.getPackageName())
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		assertEquals(SyncSettingsActivity.class.getName(), app.getPackageManager().resolveActivity(configure, 0).activityInfo.name);
		SyncSettingsActivity screen = Robolectric.buildActivity(SyncSettingsActivity.class, configure).setup().get();
		// Not Pro: the notice, and the widget is not kept
		assertEquals(MessageFormat.format(app.getString(R.string.options_purchase_title), Conf.APPNAMEPRO),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// Before any alias is chosen, with only the purchase notice shown, the result is still
		// canceled.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

		// Behind the check: the alias dialog's OK with "home" chosen
		ReflectionHelpers.setField(screen, "selectedAlias", "home");
		// closeUI completes with the alias held in selectedAlias. As the checks below show, it
		// sets RESULT_OK with the widget id, stores the binding and redraws the widget.
		screen.closeUI();
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		// The result must echo the widget id from the starting intent. The default of -1 would
		// expose a missing extra.
		assertEquals(id, shadowOf(screen).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		S3ProfileSettings stored = new S3ProfileSettings();
		// The binding is read back from the preferences by widget id, and a list holding one alias
		// prints as [home].
		assertEquals("[home]", stored.getAliasesForWidget(app.getSharedPreferences("s3anywhere", 0), String.valueOf(id)).toString());
		View view = widgets.getViewFor(id);
		assertEquals("home", text(view, R.id.widget_sync_medium_alias_id));
		// This profile has both sync folders, so the newly bound widget's button sends the same
		// sync broadcast as in the first test.
		view.findViewById(R.id.widget_sync_medium_button_id).performClick();
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals("alias://home", sent.get(sent.size() - 1).getStringExtra("s3_url"));
	}
}
