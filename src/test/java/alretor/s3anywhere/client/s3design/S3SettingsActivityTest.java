/*
 * Drives S3SettingsActivity the way the settings hub starts it and checks what ends up in the
 * "s3anywhere" preferences. The static helpers idle the main looper after clicks, fetch the latest
 * dialog and press its buttons. save presses the save button, fills in the name prompt when a name
 * is given and accepts the confirmation that follows. fromHub clicks a hub button, checks the
 * request code of the Intent it starts and opens the profile screen with that Intent. stored loads
 * a profile back by alias, and the results of pickers and of the expert page are fed back with
 * receiveResult.
 */
package alretor.s3anywhere.client.s3design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import alretor.s3anywhere.PickFileChooserActivity;
import alretor.s3anywhere.PickS3FileChooserActivity;
import alretor.s3anywhere.R;
import alretor.s3anywhere.SettingsActivity;

/**
 * Profiles typed into S3SettingsActivity, as SettingsActivity starts it: add, edit, copy, the save
 * refusals and the expert page.
 */
@RunWith(RobolectricTestRunner.class)
public class S3SettingsActivityTest {

	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Runs the tasks queued on the main looper, where dialogs and posted UI work are handled.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Robolectric records the latest AlertDialog shown, so this is whichever dialog the last step
	 * opened.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		// Idles after the click so a dialog opened by the button is showing before the caller
		// reads it.
		idle();
	}

	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static boolean checked(Activity a, int id) {
		return ((CheckBox) a.findViewById(id)).isChecked();
	}

	static int position(Activity a, int id) {
		return ((Spinner) a.findViewById(id)).getSelectedItemPosition();
	}

	static S3SettingsActivity open(Intent intent) {
		S3SettingsActivity a = Robolectric.buildActivity(S3SettingsActivity.class, intent).setup().get();
		// Idling after setup lets work posted while the screen was created run before the test
		// reads its fields.
		idle();
		return a;
	}

	/** Clicks the hub button and opens the profile screen with the Intent the hub starts. */
	static S3SettingsActivity fromHub(int buttonId, int requestCode) {
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		hub.findViewById(buttonId).performClick();
		ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		// The add, edit and copy buttons start the screen with request codes 1, 2 and 3.
		assertEquals(requestCode, started.requestCode);
		return open(started.intent);
	}

	/** Saves through the first save button, naming the profile when the screen asks. */
	static void save(S3SettingsActivity a, String name) {
		a.findViewById(R.id.s3_settings_button_save).performClick();
		idle();
		// A null name means no prompt is expected, as when an edited profile keeps its name.
		if (name != null) {
			AlertDialog prompt = dialog();
			((EditText) prompt.findViewById(R.id.dialog_edit)).setText(name);
			press(prompt, DialogInterface.BUTTON_POSITIVE);
		}
		// This press accepts the confirmation that follows the naming step.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
	}

	static S3ProfileSettings stored(String alias) {
		S3ProfileSettings s = new S3ProfileSettings();
		// The tests pass null when they only need the list of aliases or the current profile.
		s.load(RuntimeEnvironment.getApplication().getSharedPreferences("s3anywhere", Context.MODE_PRIVATE), alias);
		return s;
	}

	private File folder(String name) {
		// Creates the folder under the app's files directory, so the typed paths point at real
		// folders.
		File f = new File(app.getFilesDir(), name);
		f.mkdirs();
		return f;
	}

	@Test
	public void addedProfileIsListedAndReadBackAsTyped() {
		S3SettingsActivity a = fromHub(R.id.settings_add_button_id, 1);
		String local = folder("local").getAbsolutePath();
		String sync = folder("sync").getAbsolutePath();
		type(a, R.id.s3_url, "http://localhost:9000");
		type(a, R.id.s3_bucket, "my-bucket");
		type(a, R.id.s3_accesskeyid, "AKID");
		type(a, R.id.s3_secretkey, "SECRET");
		type(a, R.id.s3_local_dir, local);
		type(a, R.id.s3_remote_dir, "/docs");
		((Spinner) a.findViewById(R.id.s3_acl)).setSelection(1);
		((Spinner) a.findViewById(R.id.s3_location)).setSelection(9);
		((Spinner) a.findViewById(R.id.s3_retry)).setSelection(2);
		((Spinner) a.findViewById(R.id.sync_type)).setSelection(2);
		((CheckBox) a.findViewById(R.id.s3_resume)).setChecked(true);
		((CheckBox) a.findViewById(R.id.s3_bucketcreation)).setChecked(true);
		type(a, R.id.sync_settings_localdir_path_id, sync);
		type(a, R.id.sync_settings_remotedir_path_id, "/backup");
		((CheckBox) a.findViewById(R.id.sync_settings_includedirectories_id)).setChecked(true);
		((CheckBox) a.findViewById(R.id.sync_settings_network_connectivity_id)).setChecked(true);
		((CheckBox) a.findViewById(R.id.sync_settings_power_connectivity_id)).setChecked(true);
		// The schedule is chosen from a list dialog; item 4 is stored as "24", as checked at the
		// end.
		a.findViewById(R.id.sync_schedule).performClick();
		idle();
		shadowOf(dialog()).clickOnItem(4);
		idle();
		save(a, "work");
		// Saving returns RESULT_OK with the new alias and finishes the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("work", shadowOf(a).getResultIntent().getStringExtra("s3.alias"));
		assertTrue(a.isFinishing());

		// The hub lists it, and the screen shows every value again.
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Spinner servers = (Spinner) hub.findViewById(R.id.settings_server_list);
		// With one profile saved, the hub's list holds only work and selects it.
		assertEquals(1, servers.getCount());
		assertEquals("work", servers.getSelectedItem());
		// Opening by alias fills the screen from the stored profile.
		S3SettingsActivity b = open(new Intent(app, S3SettingsActivity.class).putExtra("s3.alias", "work"));
		assertEquals("http://localhost:9000", text(b, R.id.s3_url));
		assertEquals("my-bucket", text(b, R.id.s3_bucket));
		assertEquals("AKID", text(b, R.id.s3_accesskeyid));
		assertEquals("SECRET", text(b, R.id.s3_secretkey));
		assertEquals(local, text(b, R.id.s3_local_dir));
		assertEquals("/docs", text(b, R.id.s3_remote_dir));
		assertEquals(1, position(b, R.id.s3_acl));
		assertEquals(9, position(b, R.id.s3_location));
		assertEquals(2, position(b, R.id.s3_retry));
		assertEquals(2, position(b, R.id.sync_type));
		assertTrue(checked(b, R.id.s3_resume));
		assertTrue(checked(b, R.id.s3_bucketcreation));
		assertEquals(sync, text(b, R.id.sync_settings_localdir_path_id));
		assertEquals("/backup", text(b, R.id.sync_settings_remotedir_path_id));
		assertTrue(checked(b, R.id.sync_settings_includedirectories_id));
		// The discrepancies box was never checked, so it reads back unchecked.
		assertFalse(checked(b, R.id.sync_settings_discrepancies_id));
		assertTrue(checked(b, R.id.sync_settings_network_connectivity_id));
		assertTrue(checked(b, R.id.sync_settings_power_connectivity_id));
		assertEquals("24", stored("work").getSyncSchedule());
		// Location position 9 is stored as the region eu-central-1.
		assertEquals("eu-central-1", stored("work").getRegion());
	}

	@Test
	public void editSavesUnderItsNameAndCopyUnderANewOne() {
		S3SettingsActivity a = fromHub(R.id.settings_add_button_id, 1);
		type(a, R.id.s3_bucket, "first-bucket");
		type(a, R.id.s3_accesskeyid, "AKID");
		save(a, "work");

		// The edit screen is loaded with the stored values of work.
		S3SettingsActivity edit = fromHub(R.id.settings_edit_button_id, 2);
		assertEquals("first-bucket", text(edit, R.id.s3_bucket));
		type(edit, R.id.s3_bucket, "second-bucket");
		// Editing keeps the name, so no prompt is answered.
		save(edit, null);
		assertEquals("second-bucket", stored("work").getBucket());

		S3SettingsActivity copy = fromHub(R.id.settings_copy_button_id, 3);
		assertEquals("second-bucket", text(copy, R.id.s3_bucket));
		// The copy is saved step by step, because its name prompt is checked before it is
		// answered.
		copy.findViewById(R.id.s3_settings_button_save).performClick();
		idle();
		// The name prompt offers the bucket name.
		assertEquals("second-bucket", ((EditText) dialog().findViewById(R.id.dialog_edit)).getText().toString());
		((EditText) dialog().findViewById(R.id.dialog_edit)).setText("work copy");
		// The first press accepts the new name, and the second accepts the confirmation.
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		press(dialog(), DialogInterface.BUTTON_POSITIVE);

		// Two aliases now exist; the copy has the edited bucket and key id, and the original is
		// unchanged.
		assertEquals(2, stored(null).getAliases().size());
		assertEquals("second-bucket", stored("work copy").getBucket());
		assertEquals("AKID", stored("work copy").getAccessKeyId());
		assertEquals("second-bucket", stored("work").getBucket());
	}

	@Test
	public void foldersArePickedWithTheLocalAndTheBucketPicker() {
		S3SettingsActivity a = fromHub(R.id.settings_add_button_id, 1);
		type(a, R.id.s3_url, "http://localhost:9000");
		type(a, R.id.s3_bucket, "my-bucket");
		type(a, R.id.s3_accesskeyid, "AKID");
		type(a, R.id.s3_secretkey, "SECRET");
		a.findViewById(R.id.s3_settings_localpath_browseinternal_id).performClick();
		ShadowActivity.IntentForResult local = shadowOf(a).getNextStartedActivityForResult();
		// Request code 7 opens the local folder picker.
		assertEquals(7, local.requestCode);
		assertEquals(PickFileChooserActivity.class.getName(), local.intent.getComponent().getClassName());
		File picked = folder("picked");
		shadowOf(a).receiveResult(local.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(picked.getAbsolutePath(), text(a, R.id.s3_local_dir));

		a.findViewById(R.id.s3_settings_remotedir_browse_id).performClick();
		ShadowActivity.IntentForResult remote = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(8, remote.requestCode);
		assertEquals(PickS3FileChooserActivity.class.getName(), remote.intent.getComponent().getClassName());
		// The bucket picker gets the endpoint as its data and the bucket and keys as extras, all
		// taken from the typed fields.
		assertEquals("http://localhost:9000", remote.intent.getData().toString());
		assertEquals("my-bucket", remote.intent.getStringExtra("s3_bucket"));
		assertEquals("AKID", remote.intent.getStringExtra("s3_keyid"));
		assertEquals("SECRET", remote.intent.getStringExtra("s3_key"));
		// The picked remote folder comes back as the Uri's string and is shown as it is.
		shadowOf(a).receiveResult(remote.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("/photos/2024")));
		assertEquals("/photos/2024", text(a, R.id.s3_remote_dir));
	}

	@Test
	public void saveRefusesBadNamesAndWarnsOnTheStorageRoot() {
		S3SettingsActivity a = fromHub(R.id.settings_add_button_id, 1);
		type(a, R.id.s3_bucket, "Bad_Bucket");
		a.findViewById(R.id.s3_settings_button_save).performClick();
		idle();
		// The bucket name is refused before any name prompt, and the negative button closes the
		// alert.
		assertEquals(a.getString(R.string.s3_settings_alert_bucket), shadowOf(dialog()).getMessage().toString());
		press(dialog(), DialogInterface.BUTTON_NEGATIVE);

		type(a, R.id.s3_bucket, "good-bucket");
		// An empty name and a name containing a comma get different refusals, chosen by the name's
		// length below.
		for (String name : new String[] { "", "a,b" }) {
			a.findViewById(R.id.s3_settings_button_save).performClick();
			idle();
			((EditText) dialog().findViewById(R.id.dialog_edit)).setText(name);
			press(dialog(), DialogInterface.BUTTON_POSITIVE);
			String refusal = a.getString(name.length() == 0 ? R.string.s3_settings_save_error : R.string.s3_settings_save_separator_error);
			assertEquals(refusal, shadowOf(dialog()).getMessage().toString());
		}
		// Mirroring to the storage root with deletions asks first.
		File sdcard = folder("sdcard");
		// The local folder's last segment is sdcard, which together with deletions turned on
		// triggers the warning.
		type(a, R.id.sync_settings_localdir_path_id, sdcard.getAbsolutePath());
		type(a, R.id.sync_settings_remotedir_path_id, "/backup");
		((CheckBox) a.findViewById(R.id.sync_settings_discrepancies_id)).setChecked(true);
		a.findViewById(R.id.s3_settings_button_save).performClick();
		idle();
		((EditText) dialog().findViewById(R.id.dialog_edit)).setText("work");
		press(dialog(), DialogInterface.BUTTON_POSITIVE);
		// The message names the folder by its last segment in place of {0}.
		assertEquals(a.getString(R.string.sync_settings_localdir_forbidden).replace("{0}", "sdcard"), shadowOf(dialog()).getMessage().toString());
		// The warning stops the save, so nothing is stored and the screen stays open.
		assertEquals(0, stored(null).getAliases().size());
		assertFalse(a.isFinishing());
	}

	@Test
	public void expertFieldsAreSavedWithTheProfile() {
		S3SettingsActivity a = fromHub(R.id.settings_add_button_id, 1);
		type(a, R.id.s3_bucket, "my-bucket");
		a.findViewById(R.id.s3_settings_expert_button_id).performClick();
		ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
		// Request code 9 opens the expert page, and its result is handed back to the profile
		// screen below.
		assertEquals(9, started.requestCode);
		S3SettingsExpertActivity expert = Robolectric.buildActivity(S3SettingsExpertActivity.class, started.intent).setup().get();
		((CheckBox) expert.findViewById(R.id.s3_reducedredundancy)).setChecked(true);
		((CheckBox) expert.findViewById(R.id.s3_serverencryption)).setChecked(true);
		expert.findViewById(R.id.s3_settings_virtualhost_id).performClick();
		idle();
		// Item 0 is picked in each choice dialog; the read-back shows an empty virtual host and
		// signature V4 set to true.
		shadowOf(dialog()).clickOnItem(0);
		expert.findViewById(R.id.s3_settings_signaturev4_id).performClick();
		idle();
		shadowOf(dialog()).clickOnItem(0);
		idle();
		// The back key ends the page with RESULT_OK and the expert values in its result Intent.
		expert.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(Activity.RESULT_OK, shadowOf(expert).getResultCode());
		shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(expert).getResultIntent());
		save(a, "work");

		S3ProfileSettings s = stored("work");
		assertEquals("REDUCED_REDUNDANCY", s.getRedundancy());
		// A checked server-encryption box is stored as AES256.
		assertEquals("AES256", s.getServerEncryption());
		assertEquals("", s.getVirtualHost());
		assertEquals("true", s.getSignatureV4());
	}

	@Test
	public void customerKeyIsKeptOnlyWhenItHas256Bits() {
		// Only the key lengths matter here: 32 bytes is 256 bits and 16 bytes is 128, and only the
		// first is kept.
		String key256 = Base64.encodeToString(new byte[32], Base64.NO_WRAP);
		String key128 = Base64.encodeToString(new byte[16], Base64.NO_WRAP);
		String[] expected = { key256, "" };
		String[] typed = { key256, key128 };
		for (int i = 0; i < typed.length; i++) {
			S3SettingsExpertActivity expert = Robolectric.buildActivity(S3SettingsExpertActivity.class,
					new Intent(app, S3SettingsExpertActivity.class).putExtra("expert.encryption", "AES256")).setup().get();
			// Typing the key updates the checkboxes at once, without a save.
			type(expert, R.id.s3_serverencryptioncustom_value, typed[i]);
			assertEquals(i == 0, checked(expert, R.id.s3_serverencryptioncustom_checkbox));
			// A 256-bit key replaces AES256; a shorter one leaves it.
			assertEquals(i != 0, checked(expert, R.id.s3_serverencryption));
			// saveSettings puts the custom key in the result Intent, or an empty string when the
			// key was not kept.
			expert.saveSettings();
			assertEquals(expected[i], shadowOf(expert).getResultIntent().getStringExtra("expert.encryption.custom"));
		}
	}
}
