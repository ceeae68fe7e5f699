/*
 * Runs WelcomeActivity through both ways of choosing a home folder and checks that Apply stores
 * the choice in the current profile. The first test also denies the storage permission requested
 * with code 999 and expects a toast before going on. Both tests press the skip button before the
 * home-folder buttons. The picker's answer is fed back with receiveResult, in the form the picker
 * Activity would return it.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * Welcome: the storage permission request, the home folder picked with PickFileChooserActivity (request 13) or the system
 * folder picker (request 14) is saved on Apply,
 * which goes on to SettingsActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

	@Test
	public void applySavesThePickedHomeFolderAndOpensSettings() {
		File home = OptionsActivityTest.folder("myhome");
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		assertEquals(999, shadowOf(w).getLastRequestedPermission().requestCode);
		// Denying the permission only shows a toast, and the screen stays usable.
		w.onRequestPermissionsResult(999, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, new int[] { PackageManager.PERMISSION_DENIED });
		assertEquals(w.getString(R.string.permissions_write_required), ShadowToast.getTextOfLatestToast());
		w.findViewById(R.id.welcome_skip_overall_button_id).performClick();
		w.findViewById(R.id.welcome_home_browserinternal_button_id).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(13, pick.requestCode);
		assertEquals(PickFileChooserActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picked folder comes back as a file Uri and is shown as a plain absolute path.
		shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(home)));
		assertEquals(home.getAbsolutePath(), ((TextView) w.findViewById(R.id.welcome_home_value_id)).getText().toString());

		w.findViewById(R.id.welcome_home_apply_button_id).performClick();
		// Apply saves the path as the home folder, starts SettingsActivity and finishes the
		// welcome screen.
		assertEquals(home.getAbsolutePath(), SettingsActivityTest.stored(null).getHomeDir());
		Intent next = shadowOf(w).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(w.isFinishing());
	}

	@Test
	public void systemFolderPickerGrantIsKeptAndItsFolderSaved() {
		Uri tree = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AHome");
		WelcomeActivity w = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		w.findViewById(R.id.welcome_skip_overall_button_id).performClick();
		w.findViewById(R.id.welcome_home_browserexternal_button_id).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(w).getNextStartedActivityForResult();
		assertEquals(14, pick.requestCode);
		assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.getAction());
		// Because of the grant flags on the result, the screen can persist read and write access
		// to the tree Uri.
		shadowOf(w).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(tree)
				.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
		// The persisted grant is the first one the resolver lists.
		assertEquals(tree, w.getContentResolver().getPersistedUriPermissions().get(0).getUri());
		w.findViewById(R.id.welcome_home_apply_button_id).performClick();
		// A tree Uri is stored as its full string rather than as a file path.
		assertEquals(tree.toString(), SettingsActivityTest.stored(null).getHomeDir());
	}
}
