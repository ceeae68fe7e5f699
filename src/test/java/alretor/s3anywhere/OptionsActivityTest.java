/*
 * Tests the options screen as the hub opens it. openFromHub clicks menu item 2 on a new
 * SettingsActivity, checks request code 5 and builds OptionsActivity from that intent. The tests
 * use SettingsActivityTest helpers to create, change and read stored profiles. They cover saving
 * every check box and spinner, moving profile folders to a new home folder, the two delete
 * choices, the changelog, and exporting settings and then importing them on an emptied hub.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import app.crypto.AppUtils;

/**
 * Options, started as the hub menu starts them (request 5).
 */
@RunWith(RobolectricTestRunner.class)
public class OptionsActivityTest {

	/**
	 * Check boxes in the same order as the expected values in the boxes array of
	 * eachOptionIsShownAgainUnderItsOwnKey, matched index by index.
	 */
	private static final int[] BOXES = { R.id.options_hiddenfile_checkbox_id, R.id.options_cpextension_checkbox_id, R.id.options_tip_checkbox_id,
			R.id.options_notificationoverall_checkbox_id, R.id.options_notificationall_checkbox_id };
	/**
	 * Spinners, matched by index with the positions array; every chosen position must exist in
	 * that spinner's list.
	 */
	private static final int[] SPINNERS = { R.id.options_layout, R.id.options_fontscale, R.id.sync_report, R.id.sync_compare,
			R.id.options_languages_support, R.id.options_transferwakelock_spinner_id };

	/**
	 * Each call sets up a new hub and a new options screen. A second call therefore shows what the
	 * first one saved, not leftover view state.
	 */
	static OptionsActivity openFromHub() {
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(hub).clickMenuItem(2);
		ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(5, started.requestCode);
		return Robolectric.buildActivity(OptionsActivity.class, started.intent).setup().get();
	}

	/**
	 * Folders are made under the test application's files folder; mkdirs leaves an existing folder
	 * in place.
	 */
	static File folder(String name) {
		File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
		f.mkdirs();
		return f;
	}

	/**
	 * This returns the latest dialog shown anywhere in the test, so it must be read straight after
	 * the click that shows the wanted dialog.
	 */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Drains every started-for-result intent and fails if any used the given request code. The
	 * intents are consumed, so a later getNextStartedActivityForResult call sees only newer
	 * starts.
	 */
	static void assertNotStarted(Activity activity, int requestCode) {
		ShadowActivity.IntentForResult started;
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			assertTrue(started.requestCode != requestCode);
		}
	}

	/**
	 * Every box and spinner is set, applied and then read back on a new screen. Each control must
	 * therefore be saved and loaded under its own key. Apply must report RESULT_OK and finish the
	 * screen.
	 */
	@Test
	public void eachOptionIsShownAgainUnderItsOwnKey() {
		SettingsActivityTest.profile("work", "work-bucket");
		SettingsActivityTest.change("work", s -> s.setSyncRemoteDir("/backup"));
		OptionsActivity o = openFromHub();
		// The third box is the only one left unchecked, so mixing its key with any other box's key
		// would show.
		boolean[] boxes = { true, true, false, true, true };
		// Each spinner needs at least position + 1 entries; the first one needs four.
		int[] positions = { 3, 2, 2, 1, 1, 1 };
		for (int i = 0; i < BOXES.length; i++) {
			((CheckBox) o.findViewById(BOXES[i])).setChecked(boxes[i]);
		}
		for (int i = 0; i < SPINNERS.length; i++) {
			((Spinner) o.findViewById(SPINNERS[i])).setSelection(positions[i]);
		}
		o.findViewById(R.id.options_button_apply).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(o).getResultCode());
		assertTrue(o.isFinishing());

		OptionsActivity again = openFromHub();
		for (int i = 0; i < BOXES.length; i++) {
			assertEquals("box " + i, boxes[i], ((CheckBox) again.findViewById(BOXES[i])).isChecked());
		}
		for (int i = 0; i < SPINNERS.length; i++) {
			assertEquals("spinner " + i, positions[i], ((Spinner) again.findViewById(SPINNERS[i])).getSelectedItemPosition());
		}
		// Saving the options leaves the profile's values alone.
		assertEquals("/backup", SettingsActivityTest.stored("work").getSyncRemoteDir());
		assertEquals("en", SettingsActivityTest.stored("work").getLanguage());
	}

	/**
	 * Both home folders hold a work subfolder, and the profile's local folder lies in the old
	 * home. After the new home path is applied and confirmed, the stored home and local folders
	 * must both point into the new home.
	 */
	@Test
	public void newHomeFolderMovesTheProfileFolders() {
		File oldHome = folder("home1");
		File newHome = folder("home2");
		new File(oldHome, "work").mkdirs();
		new File(newHome, "work").mkdirs();
		SettingsActivityTest.profile("work", "work-bucket");
		SettingsActivityTest.change("work", s -> {
			s.setLocalDir(new File(oldHome, "work").getAbsolutePath());
			s.setHomeDir(oldHome.getAbsolutePath());
		});
		OptionsActivity o = openFromHub();
		((EditText) o.findViewById(R.id.options_homedir_path_id)).setText(newHome.getAbsolutePath());
		o.findViewById(R.id.options_button_apply).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work posted after the confirmation before the test
		// checks that the screen finished.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(o.isFinishing());
		assertEquals(newHome.getAbsolutePath(), SettingsActivityTest.stored("work").getHomeDir());
		assertEquals(new File(newHome, "work").getAbsolutePath(), SettingsActivityTest.stored("work").getLocalDir());
	}

	/**
	 * The neutral button empties the cache and keeps the profile, so one alias is left. The
	 * positive button, on a second screen, removes all settings, so no aliases are left.
	 */
	@Test
	public void deleteDialogClearsTheCacheOrAllSettings() throws Exception {
		SettingsActivityTest.profile("work", "work-bucket");
		// getCacheDir(true) is the cache folder that the neutral choice must empty.
		final File cached = new File(AppUtils.getCacheDir(true), "cached.bin");
		cached.createNewFile();
		final OptionsActivity o = openFromHub();
		o.findViewById(R.id.options_delete_button_id).performClick();
		dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The test waits rather than idling once, because the clearing finishes the screen only
		// later.
		SettingsActivityTest.waitFor(() -> o.isFinishing());
		assertFalse(cached.exists());
		assertEquals(1, SettingsActivityTest.stored(null).getAliases().size());

		final OptionsActivity o2 = openFromHub();
		o2.findViewById(R.id.options_delete_button_id).performClick();
		dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		SettingsActivityTest.waitFor(() -> o2.isFinishing());
		assertEquals(0, SettingsActivityTest.stored(null).getAliases().size());
	}

	/**
	 * The changelog dialog's view is a WebView; its last loaded data must contain the version
	 * string.
	 */
	@Test
	public void changelogShowsTheAssetText() {
		OptionsActivity o = openFromHub();
		o.findViewById(R.id.options_changes_button_id).performClick();
		WebView view = (WebView) shadowOf(dialog()).getView();
		assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("2.7.3"));
	}

	/**
	 * Exports two profiles to a picked file, wipes the preferences, and imports the file on a new
	 * hub. Both profiles must come back with the bucket, keys and endpoint that
	 * SettingsActivityTest.profile stored.
	 */
	@Test
	public void exportedSettingsImportedThroughTheHubGiveTheSameProfiles() {
		SettingsActivityTest.profile("alpha", "alpha-bucket");
		SettingsActivityTest.profile("beta", "beta-bucket");
		OptionsActivity o = openFromHub();
		// Import from the options menu stays behind the Pro check.
		shadowOf(o).clickMenuItem(1);
		assertTrue(dialog().isShowing());
		assertNotStarted(o, 11);
		// Menu item 2 exports. It starts the picker for request 12 with the file name filled in,
		// and the settings are written to the returned URI.
		shadowOf(o).clickMenuItem(2);
		ShadowActivity.IntentForResult pick = shadowOf(o).getNextStartedActivityForResult();
		assertEquals(12, pick.requestCode);
		assertEquals(PickFileChooserActivity.class.getName(), pick.intent.getComponent().getClassName());
		assertEquals("s3anywhere.xml", pick.intent.getStringExtra("browser_line_textfield"));
		File file = new File(folder("export"), "s3anywhere.xml");
		shadowOf(o).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertTrue(file.length() > 0);

		// commit() empties the preferences at once, so the new hub starts with no servers.
		SettingsActivityTest.prefs().edit().clear().commit();
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		Spinner servers = (Spinner) hub.findViewById(R.id.settings_server_list);
		assertEquals(0, servers.getCount());
		// The import button stays behind the Pro check: it only offers the purchase.
		hub.findViewById(R.id.settings_import_button_id).performClick();
		assertTrue(dialog().isShowing());
		assertNotStarted(hub, 6);
		// Past the check, the picker returns the file for request 6.
		hub.onActivityResult(6, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		assertEquals(2, servers.getCount());
		for (String alias : new String[] { "alpha", "beta" }) {
			assertEquals(alias + "-bucket", SettingsActivityTest.stored(alias).getBucket());
			assertEquals("AK-" + alias, SettingsActivityTest.stored(alias).getAccessKeyId());
			assertEquals("SK-" + alias, SettingsActivityTest.stored(alias).getSecretKey());
			assertEquals("http://localhost:9000", SettingsActivityTest.stored(alias).getUrl());
		}
	}
}
