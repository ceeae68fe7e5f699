package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.Spinner;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * The hub: choosing the current profile in the spinner and removing one.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("s3anywhere", Context.MODE_PRIVATE);
	}

	/** Stores a profile as a save in S3SettingsActivity does. */
	static void profile(String alias, String bucket) {
		S3ProfileSettings s = new S3ProfileSettings();
		s.load(prefs(), alias);
		s.setAlias(alias);
		s.setUrl("http://localhost:9000");
		s.setBucket(bucket);
		s.setAccessKeyId("AK-" + alias);
		s.setSecretKey("SK-" + alias);
		s.save(prefs());
	}

	static S3ProfileSettings stored(String alias) {
		S3ProfileSettings s = new S3ProfileSettings();
		s.load(prefs(), alias);
		return s;
	}

	static void change(String alias, java.util.function.Consumer<S3ProfileSettings> change) {
		S3ProfileSettings s = stored(alias);
		change.accept(s);
		s.save(prefs());
	}

	/** Runs the main looper until the condition holds, for work handed to a thread. */
	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void spinnerSelectsTheCurrentProfileAndRemoveDeletesIt() throws Exception {
		profile("beta", "beta-bucket");
		profile("alpha", "alpha-bucket");
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final Spinner servers = (Spinner) hub.findViewById(R.id.settings_server_list);
		assertEquals(2, servers.getCount());
		assertEquals("alpha", servers.getSelectedItem());

		servers.setSelection(1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals("beta", stored(null).getAlias());

		hub.findViewById(R.id.settings_remove_button_id).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove the profile beta?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> servers.getCount() == 1);
		assertEquals("alpha", servers.getItemAtPosition(0));
		assertEquals(1, stored(null).getAliases().size());
		assertEquals("", stored("beta").getBucket());
		assertEquals("alpha-bucket", stored("alpha").getBucket());
	}
}
