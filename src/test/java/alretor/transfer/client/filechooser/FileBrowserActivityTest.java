/*
 * Tests drive LocalFileChooserActivity over a small tree in the app's files directory: a.txt holds
 * five bytes and sub/b.txt holds ten. List changes show up asynchronously, so each step that
 * alters the listing is followed by waitFor, which idles the main looper and polls a condition for
 * up to ten seconds. Helpers map entry names to list positions, simulate taps and long presses,
 * choose options items by id and answer the AlertDialogs those items show. The static helpers are
 * public so other browser tests can reuse them. Results are checked on disk, in the list, in
 * dialog text or in the intents the activity starts.
 */
package alretor.transfer.client.filechooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import alretor.s3anywhere.LocalFileChooserActivity;
import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * The local browser (LocalFileChooserActivity over FileBrowserImpl) on files in the app's storage,
 * opened the way SettingsActivity opens it: the profile folder cached under KEY_FIRST.
 */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserActivityTest {

	/**
	 * All path checks are made against this browse folder.
	 */
	private File root;
	/**
	 * gridShowsAThumbnailOfAnImage replaces this with a second instance built after the layout
	 * change.
	 */
	private LocalFileChooserActivity browser;

	@Before
	public void setUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		root = new File(context.getFilesDir(), "browse");
		new File(root, "sub").mkdirs();
		write(new File(root, "a.txt"), "hello");
		write(new File(root, "sub/b.txt"), "0123456789");
		// The chooser state is a shared singleton, so it is cleared before caching the start
		// folder, keeping one test's state out of the next.
		ChooserState.getInstance().clearState();
		// The folder is cached before the activity is built, so the activity opens on root.
		ChooserState.getInstance().cacheEntryForPath(ChooserState.KEY_FIRST, context, root.getAbsolutePath());
		browser = Robolectric.buildActivity(LocalFileChooserActivity.class, new Intent()).setup().get();
		waitFor(() -> names().contains("a.txt"));
	}

	public static void write(File f, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(f);
		// The text is written as UTF-8 bytes, so a.txt is 5 bytes and sub/b.txt is 10, the size
		// the details test expects.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	public static void waitFor(BooleanSupplier condition) {
		// The deadline is ten seconds of wall-clock time. On timeout the test fails instead of
		// hanging.
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			// Idling runs main-looper tasks posted by other threads before the condition is
			// tested.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		fail("timed out");
	}

	private List<FileEntry> items() {
		return ((FileListAdapter) browser.listView.getAdapter()).getItems();
	}

	private List<String> names() {
		List<String> names = new ArrayList<String>();
		List<FileEntry> items = items();
		// While the list view is disabled the result is empty, so conditions wait for the list to
		// accept input again and not just for adapter data.
		if (items != null && browser.listView.isEnabled()) {
			for (FileEntry e : items) {
				names.add(e.getName());
			}
		}
		return names;
	}

	private int position(String name) {
		// Returns -1 when the name is absent, and the tap and select helpers pass that on
		// unchanged.
		return names().indexOf(name);
	}

	private void tap(String name) {
		// The click goes through performItemClick with a null view, so the activity's listener
		// works from the position alone.
		browser.listView.performItemClick(null, position(name), 0);
	}

	private void select(String name) {
		// Calls the long-click listener directly. Each call adds an entry to the selection, as the
		// delete test does with two entries.
		browser.listView.getOnItemLongClickListener().onItemLongClick(browser.listView, null, position(name), 0);
	}

	private void menu(int id) {
		// RoboMenuItem carries only the id. The looper is then idled so any dialog the item shows
		// is built.
		browser.onOptionsItemSelected(new RoboMenuItem(id));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static AlertDialog dialog() {
		// This is the latest dialog created in the run, which can be one from an earlier step
		// until a new one appears.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Types the text into the shown single text dialog and presses OK. */
	public static void answer(String text) {
		AlertDialog d = dialog();
		((EditText) d.findViewById(R.id.dialog_edit)).setText(text);
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	public static void confirm() {
		// Waits until a showing dialog has a visible negative button, so the click does not reach
		// an earlier dialog or one still being built.
		waitFor(() -> dialog() != null && dialog().isShowing() && dialog().getButton(AlertDialog.BUTTON_NEGATIVE) != null
				&& dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility() == android.view.View.VISIBLE);
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/** True when the latest dialog shows the text as its title or message. */
	private static boolean shown(String text) {
		ShadowAlertDialog d = shadowOf(dialog());
		// String.valueOf turns a missing title or message into the text null, so equals never
		// throws.
		return text.equals(String.valueOf(d.getTitle())) || text.equals(String.valueOf(d.getMessage()));
	}

	@Test
	public void browsesIntoFoldersUpAndBackAndOpensFiles() {
		// setUp waits only for a.txt, so this checks that sub came in the same listing.
		assertTrue(names().contains("sub"));
		assertEquals(root.getAbsolutePath(), ((TextView) browser.findViewById(R.id.browser_title)).getText().toString());

		tap("sub");
		waitFor(() -> names().contains("b.txt"));
		assertEquals(new File(root, "sub").getAbsolutePath(), browser.currentFolder.getAbsolutePath());

		browser.findViewById(R.id.browser_title_left_button).performClick();
		waitFor(() -> names().contains("a.txt"));
		tap("sub");
		waitFor(() -> names().contains("b.txt"));
		// The back key returns to the parent folder, here root.
		browser.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> names().contains("a.txt"));

		tap("a.txt");
		Intent open = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());
		assertEquals(Uri.fromFile(new File(root, "a.txt")), open.getData());
	}

	@Test
	public void makesANewFolderAndRefusesAnExistingOrEmptyName() {
		menu(8);
		answer("newdir");
		waitFor(() -> names().contains("newdir"));
		assertTrue(new File(root, "newdir").isDirectory());

		menu(8);
		// sub already exists, so creating it fails and the error names the folder.
		answer("sub");
		waitFor(() -> shown("Cannot create folder sub"));

		menu(8);
		answer("");
		waitFor(() -> shown("Please enter a name"));
	}

	@Test
	public void renamesAndRefusesTheSameOrAnEmptyName() {
		select("a.txt");
		menu(3);
		answer("c.txt");
		waitFor(() -> names().contains("c.txt"));
		assertTrue(new File(root, "c.txt").exists());
		assertFalse(new File(root, "a.txt").exists());

		select("c.txt");
		menu(3);
		// Renaming to the current name is reported as a failure and leaves the file in place.
		answer("c.txt");
		waitFor(() -> shown("Cannot rename c.txt"));
		assertTrue(new File(root, "c.txt").exists());

		// c.txt is still selected, so the rename dialog opens again without a new select.
		menu(3);
		answer("");
		waitFor(() -> shown("Please enter a name"));
	}

	@Test
	public void deletesTheSelectionAfterConfirm() {
		// A folder and a file are selected. The folder goes with its contents.
		select("sub");
		select("a.txt");
		menu(4);
		confirm();
		waitFor(() -> !names().contains("a.txt") && !names().contains("sub"));
		assertFalse(new File(root, "a.txt").exists());
		assertFalse(new File(root, "sub").exists());
	}

	@Test
	public void copiesOneEntryUnderANewName() {
		// Opens the copy dialog on the FileEntry through the actions object, with no selection or
		// menu step.
		browser.actions.showCopyDialog(items().get(position("a.txt")));
		answer("copy.txt");
		waitFor(() -> names().contains("copy.txt"));
		assertEquals("hello", read(new File(root, "copy.txt")));
		assertTrue(new File(root, "a.txt").exists());
	}

	@Test
	public void copyAndPasteKeepsTheSource() {
		clipAndPasteIntoSub(10);
		assertTrue(new File(root, "a.txt").exists());
		// The paste empties the clipboard, even after a copy.
		assertEquals(0, browser.clipboardState.getFiles().size());
	}

	@Test
	public void cutAndPasteMovesTheSource() {
		clipAndPasteIntoSub(18);
		assertFalse(new File(root, "a.txt").exists());
	}

	/** Puts a.txt on the clipboard with the given menu item (copy or cut), then pastes it into sub. */
	private void clipAndPasteIntoSub(int clipMenu) {
		select("a.txt");
		// Clipping shows a confirmation, which clip answers.
		clip(browser, clipMenu);
		waitFor(() -> names().contains("a.txt"));
		tap("sub");
		waitFor(() -> names().contains("b.txt"));
		// The paste asks for confirmation, and a.txt then shows in sub's listing.
		menu(19);
		confirm();
		waitFor(() -> names().contains("a.txt"));
		assertEquals("hello", read(new File(root, "sub/a.txt")));
	}

	/** Puts the selection on the clipboard with the given menu item (copy or cut). */
	public static void clip(FileBrowserActivity browser, int clipMenu) {
		browser.onOptionsItemSelected(new RoboMenuItem(clipMenu));
		confirm();
		// Waits until exactly one file is held, the single entry selected before the call.
		waitFor(() -> browser.clipboardState.getFiles().size() == 1);
	}

	static String read(File f) {
		try {
			// Reads the whole file as UTF-8 and wraps checked exceptions, so callers need no
			// throws clause.
			return new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Test
	public void detailsShowTheFolderSize() {
		select("sub");
		menu(22);
		waitFor(() -> dialog() != null && dialog().findViewById(R.id.browser_menu_details_size_label_id) != null);
		AlertDialog d = dialog();
		assertEquals("Folder details", shadowOf(d).getTitle().toString());
		// sub holds b.txt with ten bytes, so the size reads 10 B and the count is one file and no
		// folders.
		assertEquals("10 B (10 bytes)", ((TextView) d.findViewById(R.id.browser_menu_details_size_label_id)).getText().toString());
		assertEquals("1 files, 0 folders", ((TextView) d.findViewById(R.id.browser_menu_details_usage_label_id)).getText().toString());
	}

	@Test
	public void sortsBySizeAndByDate() throws Exception {
		// c.txt gets 2 bytes against a.txt's 5, and a later modified time than a.txt.
		write(new File(root, "c.txt"), "12");
		new File(root, "a.txt").setLastModified(1000000000000L);
		new File(root, "c.txt").setLastModified(3000000000000L);
		// The first choice of a sort key lists in descending order, folders last; the second
		// choice of the same key turns it round
		menu(15);
		// By size, descending: a.txt with 5 bytes comes before c.txt with 2, and the folder sub
		// comes last.
		waitFor(() -> names().toString().equals("[a.txt, c.txt, sub]"));
		menu(16);
		// The first choice of date puts c.txt, the later file, first.
		waitFor(() -> names().toString().equals("[c.txt, a.txt, sub]"));
		menu(16);
		// Choosing date again reverses the whole order, which brings sub to the front.
		waitFor(() -> names().toString().equals("[sub, a.txt, c.txt]"));
	}

	@Test
	public void sendsTheSelectedFile() {
		select("a.txt");
		menu(20);
		Intent chooser = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the send intent in EXTRA_INTENT, and the file travels as a file URI in
		// EXTRA_STREAM.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(Uri.fromFile(new File(root, "a.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void gridShowsAThumbnailOfAnImage() throws Exception {
		// The image is 40 by 30, so the thumbnail check can match a decoded width of 40.
		Bitmap image = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		FileOutputStream out = new FileOutputStream(new File(root, "pic.png"));
		image.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		S3ProfileSettings profile = new S3ProfileSettings();
		profile.load(browser.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
		profile.setLayout("grid");
		profile.save(browser.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
		// The layout is read when the activity is created, so it is rebuilt after the profile is
		// saved.
		browser = Robolectric.buildActivity(LocalFileChooserActivity.class, new Intent()).setup().get();
		waitFor(() -> names().contains("pic.png"));
		// getView is called directly to get a bound grid item for the image.
		View item = ((FileListAdapter) browser.listView.getAdapter()).getView(position("pic.png"), null, browser.listView);
		ImageView icon = (ImageView) item.findViewById(R.id.browser_item_grid_icon);
		// The image loader decodes the file on its own thread
		waitFor(() -> icon.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) icon.getDrawable()).getBitmap().getWidth() == 40);
	}

	@Test
	public void excludesTheSelectionFromSync() {
		select("sub");
		menu(28);
		// Waits both for the selection to clear and for sub to be listed again, which shows the
		// action has finished.
		waitFor(() -> browser.selection.isEmpty() && names().contains("sub"));
		S3ProfileSettings stored = new S3ProfileSettings();
		stored.load(browser.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
		// Excludes are stored in the profile as absolute paths.
		assertTrue(stored.getSyncLocalDirExcludes().contains(new File(root, "sub").getAbsolutePath()));
	}
}
