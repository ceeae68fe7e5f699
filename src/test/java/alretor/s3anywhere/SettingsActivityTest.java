/*
 * Tests the profile hub SettingsActivity: the spinner that picks the current profile, removal
 * behind a confirmation dialog, and import of profiles from .txt files of key=value lines. The
 * static helpers read and write profiles through S3ProfileSettings in the "s3anywhere"
 * preferences, the file the screens use, so a test sets up state as a save would and inspects it
 * after the screen acts. waitFor pumps the main looper until work handed to another thread has
 * posted its result.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * The hub: choosing the current profile in the spinner, removing one and importing a .txt file.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("s3anywhere", Context.MODE_PRIVATE);
	}

	/** Stores a profile as a save in S3SettingsActivity does. */
	static void profile(String alias, String bucket) {
		S3ProfileSettings s = new S3ProfileSettings();
		// Loading first keeps any fields already stored under the alias; keys follow the alias,
		// e.g. "beta" gets AK-beta and SK-beta.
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

	/**
	 * Load, change and save in one step, so a test alters a single field of a stored profile
	 * without touching the others.
	 */
	static void change(String alias, java.util.function.Consumer<S3ProfileSettings> change) {
		S3ProfileSettings s = stored(alias);
		change.accept(s);
		s.save(prefs());
	}

	/** Runs the main looper until the condition holds, for work handed to a thread. */
	static void waitFor(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// Gives up after 10 seconds by failing the assert inside the loop.
		long end = System.currentTimeMillis() + 10000;
		while (!done.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
			// Idling after each sleep lets results posted from the worker thread reach the views
			// the condition reads.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void spinnerSelectsTheCurrentProfileAndRemoveDeletesIt() throws Exception {
		profile("beta", "beta-bucket");
		// "alpha" is saved last and is the one the spinner shows selected at start.
		profile("alpha", "alpha-bucket");
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		final Spinner servers = (Spinner) hub.findViewById(R.id.settings_server_list);
		assertEquals(2, servers.getCount());
		assertEquals("alpha", servers.getSelectedItem());

		servers.setSelection(1);
		// Running the looper 100 ms lets the spinner's selection callback run and store the new
		// current profile.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Loading with a null alias reads the current profile.
		assertEquals("beta", stored(null).getAlias());

		hub.findViewById(R.id.settings_remove_button_id).performClick();
		AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Remove the profile beta?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> servers.getCount() == 1);
		assertEquals("alpha", servers.getItemAtPosition(0));
		assertEquals(1, stored(null).getAliases().size());
		// After removal the alias "beta" loads with an empty bucket, while "alpha" keeps its
		// values.
		assertEquals("", stored("beta").getBucket());
		assertEquals("alpha-bucket", stored("alpha").getBucket());
	}

	@Test
	public void importOfATextFileAddsItsProfileNamedAfterTheBucket() throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "profile.txt");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write("s3.url=http://localhost:9000\ns3.bucket=photos\ns3.keyid=AKX\ns3.key=SKX\n".getBytes("UTF-8"));
		}
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// The import button stays behind the Pro check; past it, the picker returns the file for request 6
		hub.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals("1 profiles imported from profile.txt", ShadowToast.getTextOfLatestToast());
		// The imported profile is named after its bucket, "photos", and shows at position 0 of the
		// spinner.
		assertEquals("photos", ((Spinner) hub.findViewById(R.id.settings_server_list)).getItemAtPosition(0));
		assertEquals("SKX", stored("photos").getSecretKey());
		assertEquals("http://localhost:9000", stored("photos").getUrl());
	}

	@Test
	public void importKeepsABlankBucketAndGivesAProfileWithoutUrlTheDefaultEndpoint() throws Exception {
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		File single = new File(RuntimeEnvironment.getApplication().getFilesDir(), "single.txt");
		try (FileOutputStream out = new FileOutputStream(single)) {
			out.write("s3.url=http://localhost:9000\ns3.keyid=AKX\ns3.key=SKX\n".getBytes("UTF-8"));
		}
		hub.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(single)));
		// A file with no s3.bucket line gives the alias "importedbucket" and keeps the bucket
		// blank.
		assertEquals("", stored("importedbucket").getBucket());

		File two = new File(RuntimeEnvironment.getApplication().getFilesDir(), "two.txt");
		try (FileOutputStream out = new FileOutputStream(two)) {
			// The multi-profile form lists aliases in s3.aliases and tags each key with [alias];
			// "b" has no url line.
			out.write("s3.aliases=a,b\ns3.url[a]=http://localhost:9000\ns3.bucket[a]=x\ns3.bucket[b]=y\n".getBytes("UTF-8"));
		}
		hub.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(two)));
		assertEquals("http://localhost:9000", stored("a").getUrl());
		assertEquals("https://s3.amazonaws.com", stored("b").getUrl());
	}
}
