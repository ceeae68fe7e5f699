/*
 * Tests the local picker on a folder that holds a.txt, b.bin and a folder named sub, made before
 * each test. open sends ACTION_PICK with the folder URI, a MIME type ending in file or directory,
 * and extras given as string pairs. It then waits until the list shows sub. pressOk presses the
 * open button, checks for RESULT_OK and a finishing picker, and returns the result intent.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivityTest;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileListAdapter;

/**
 * The local picker returns the picked file or folder as a URI, from the ACTION_PICK its callers
 * send.
 */
@RunWith(RobolectricTestRunner.class)
public class PickFileChooserActivityTest {

	private File root;
	private PickFileChooserActivity picker;

	@Before
	public void setUp() throws Exception {
		root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "pick");
		new File(root, "sub").mkdirs();
		FileBrowserActivityTest.write(new File(root, "a.txt"), "hello");
		FileBrowserActivityTest.write(new File(root, "b.bin"), "data");
		// getInstance returns one shared object, so it is cleared before each test so that state
		// from an earlier test does not carry over.
		ChooserState.getInstance().clearState();
	}

	private void open(String type, String... extras) {
		Intent intent = new Intent(Intent.ACTION_PICK);
		// Extras come as key, value pairs read two at a time; an odd count would index past the
		// end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		intent.setDataAndType(Uri.fromFile(root), "vnd.android.cursor.dir/alretor.andexplorer." + type);
		intent.putExtra("explorer_title", "Pick");
		intent.putExtra("browser_list_background_color", "99000000");
		picker = Robolectric.buildActivity(PickFileChooserActivity.class, intent).setup().get();
		// The test waits on sub because both the file and the directory modes list folders.
		FileBrowserActivityTest.waitFor(() -> names().contains("sub"));
	}

	static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		List<FileEntry> items = ((FileListAdapter) list.getAdapter()).getItems();
		// A disabled list gives no names, so a wait ends only once the list is enabled again.
		if (items != null && list.isEnabled()) {
			for (FileEntry e : items) {
				names.add(e.getName());
			}
		}
		return names;
	}

	private List<String> names() {
		return names((ListView) picker.listView);
	}

	private Intent pressOk() {
		picker.findViewById(R.id.bottombar_open_button_id).performClick();
		ShadowActivity shadow = shadowOf(picker);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertTrue(picker.isFinishing());
		return shadow.getResultIntent();
	}

	@Test
	public void returnsThePickedFileAmongTheWhitelistedOnes() {
		open("file", "browser_filter_extension_whitelist", "*.txt,*.xml");
		assertFalse(names().contains("b.bin"));
		picker.listView.performItemClick(null, names().indexOf("a.txt"), 0);
		Intent result = pressOk();
		assertEquals(Uri.fromFile(new File(root, "a.txt")), result.getData());
		assertEquals("text/plain", result.getType());
	}

	@Test
	public void returnsTheOpenedFolderAndListsFoldersOnly() {
		// Directory mode hides files. Clicking sub opens that folder, and the wait checks that the
		// list is enabled and the title ends with /sub before OK returns the folder.
		open("directory");
		assertFalse(names().contains("a.txt"));
		picker.listView.performItemClick(null, names().indexOf("sub"), 0);
		FileBrowserActivityTest.waitFor(() -> picker.listView.isEnabled()
				&& ((TextView) picker.findViewById(R.id.browser_title)).getText().toString().endsWith("/sub"));
		assertEquals(Uri.fromFile(new File(root, "sub")), pressOk().getData());
	}

	@Test
	public void returnsTheTypedNameInTheOpenedFolder() {
		// With the text line enabled and a name typed, OK returns that name inside the open
		// folder, even though no such file exists there.
		open("file", "browser_line", "enabled", "browser_line_textfield", "s3anywhere.xml");
		assertEquals(Uri.fromFile(new File(root, "s3anywhere.xml")), pressOk().getData());
	}
}
