/*
 * Opens UnifiedFileChooserActivity the way the settings hub does and checks what it lists and does
 * across a local folder and the sync/ prefix of an S3Proxy bucket. open() fills both sides with
 * files, saves profile p1 and a current profile p0, starts SettingsActivity with the OPEN_TFILE
 * Intent, follows the Activity it starts and waits for the list. items reads the adapter only
 * while the list is enabled, and position and select build on it, so each step acts on a loaded
 * list. Menu items are clicked by their numeric ids, and the FileBrowserActivityTest helpers
 * answer the dialogs and waits that follow.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.FileBrowserActivityTest;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileListAdapter;
import app.crypto.AppUtils;

/**
 * The unified browser, opened by SettingsActivity's OPEN_TFILE Intent for a profile that is not
 * the current one, lists that profile's local and remote sync folders as one, with sync marks,
 * renames, pastes and downloads the selection, searches both sides from its search item and
 * switches between online and offline.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedFileChooserActivityTest {

	@Rule public S3ProxyRule s3 = new S3ProxyRule();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File local;

	/** Opens the browser by SettingsActivity's OPEN_TFILE Intent on profile p1 and waits for the list. */
	private UnifiedFileChooserActivity open() throws Exception {
		// The fixtures are built here rather than in a @Before method, so each test gets them by
		// calling open first.
		app = RuntimeEnvironment.getApplication();
		local = tmp.newFolder("local");
		new File(local, "dir").mkdir();
		// both.txt has the same content as its remote copy and local.txt has none. With remote.txt
		// and the dir folder they make the four entries the wait below expects.
		for (String name : new String[] {"both.txt", "local.txt"}) {
			try (FileOutputStream out = new FileOutputStream(new File(local, name))) {
				out.write("same".getBytes("UTF-8"));
			}
		}
		s3.put("sync/both.txt", "same");
		s3.put("sync/remote.txt", "remote");
		S3ProfileSettings profile = s3.profile();
		profile.setAlias("p1");
		profile.setSyncLocalDir(local.getAbsolutePath());
		profile.setSyncRemoteDir("/sync/");
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		// p0, saved last, is the hub's current profile; the Intent asks for p1
		SettingsActivityTest.profile("p0", "other");

		// The item to open is the remote /sync/ folder, with p1 as its user data; this is how the
		// Intent asks for a profile other than the current one.
		TransferFileItem open = new TransferFileItem("/sync/", "sync", -1, -1, 1);
		open.setUserData("p1");
		Intent intent = new Intent(app, SettingsActivity.class)
				.putExtra("action_id", SettingsActivity.ACTION_OPEN_TFILE).putExtra("tfile_open", open);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The hub's server spinner reports its selection once laid out
		shadowOf(Looper.getMainLooper()).idle();
		// Handling the Intent makes p1 the stored current profile.
		assertEquals("p1", SettingsActivityTest.stored(null).getAlias());
		// The storage permission request comes first
		Intent browse = shadowOf(settings).getNextStartedActivity();
		// Started Intents that name no component are skipped until the explicit one for the
		// browser.
		while (browse != null && browse.getComponent() == null) {
			browse = shadowOf(settings).getNextStartedActivity();
		}
		assertEquals(UnifiedFileChooserActivity.class.getName(), browse.getComponent().getClassName());

		UnifiedFileChooserActivity browser = Robolectric.buildActivity(UnifiedFileChooserActivity.class, browse).setup().get();
		// Waits up to 200 × 50 ms for the four entries, idling the main looper so the loaded
		// results are applied. If time runs out it returns the browser with whatever is listed.
		for (int i = 0; i < 200 && items(browser).size() < 4; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return browser;
	}

	private static List<FileEntry> items(UnifiedFileChooserActivity browser) {
		FileListAdapter adapter = (FileListAdapter) browser.listView.getAdapter();
		// A disabled list is read as empty, so callers that poll for entries never act on a list
		// that is still loading.
		List<FileEntry> items = adapter == null || !browser.listView.isEnabled() ? null : adapter.getItems();
		return items == null ? new ArrayList<FileEntry>() : items;
	}

	@Test
	public void listShowsSyncedLocalOnlyAndRemoteOnlyFiles() throws Exception {
		UnifiedFileChooserActivity browser = open();
		TreeMap<String, Integer> marks = new TreeMap<String, Integer>();
		for (FileEntry e : items(browser)) {
			String path = e.getAbsolutePath();
			// Entries are keyed by their last path segment, and the TreeMap sorts them so the
			// expected string has a fixed order.
			marks.put(path.substring(path.lastIndexOf('/') + 1), e.getUnifiedStatus());
		}
		// Sync marks: 2 on both sides, 1 local only, 0 remote only
		assertEquals("{both.txt=2, dir=1, local.txt=1, remote.txt=0}", marks.toString());
	}

	/** The position of the named entry once the list shows it. */
	private static int position(UnifiedFileChooserActivity browser, String name) {
		List<String> names = new ArrayList<String>();
		// Names is refilled on each poll, so the returned index matches the list that contained
		// the name.
		FileBrowserActivityTest.waitFor(() -> {
			names.clear();
			for (FileEntry e : items(browser)) {
				names.add(e.getName());
			}
			return names.contains(name);
		});
		return names.indexOf(name);
	}

	private static void select(UnifiedFileChooserActivity browser, String name) {
		// Calls the long-click listener directly, with no view, to select the entry at its current
		// position.
		browser.listView.getOnItemLongClickListener().onItemLongClick(browser.listView, null, position(browser, name), 0);
	}

	@Test
	public void renamesLocalOnlyAndSyncedFilesOnDisk() throws Exception {
		UnifiedFileChooserActivity browser = open();
		for (String name : new String[] {"local", "both"}) {
			select(browser, name + ".txt");
			// Menu item 3 is the rename, and answer types the new name into its prompt.
			shadowOf(browser).clickMenuItem(3);
			FileBrowserActivityTest.answer(name + "2.txt");
			// local.txt exists only on disk and both.txt on both sides; in both cases the rename
			// is checked on the local file.
			FileBrowserActivityTest.waitFor(() -> new File(local, name + "2.txt").exists());
			assertFalse(new File(local, name + ".txt").exists());
		}
	}

	@Test
	public void pastesASyncedFileIntoALocalFolder() throws Exception {
		UnifiedFileChooserActivity browser = open();
		select(browser, "both.txt");
		// The helper copies the selection with menu item 10 before the target folder is opened.
		FileBrowserActivityTest.clip(browser, 10);
		// A plain click on dir opens the folder instead of selecting it.
		browser.listView.performItemClick(null, position(browser, "dir"), 0);
		// The empty folder is listed
		FileBrowserActivityTest.waitFor(() -> browser.listView.isEnabled() && items(browser).isEmpty());
		// Menu item 19 pastes into the opened folder, and confirm accepts the dialog it shows.
		shadowOf(browser).clickMenuItem(19);
		FileBrowserActivityTest.confirm();
		FileBrowserActivityTest.waitFor(() -> new File(local, "dir/both.txt").exists());
		// The pasted copy holds the same bytes as the source.
		assertEquals("same", new String(java.nio.file.Files.readAllBytes(new File(local, "dir/both.txt").toPath()), "UTF-8"));
	}

	@Test
	public void downloadsTheSelectionThroughTheTransferScreen() throws Exception {
		UnifiedFileChooserActivity browser = open();
		List<FileEntry> items = items(browser);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getAbsolutePath().endsWith("/remote.txt")) {
				// Long-clicks each entry whose path ends in /remote.txt; open() lists one such
				// file.
				browser.listView.getOnItemLongClickListener().onItemLongClick(null, null, i, 0);
			}
		}
		// Menu item 30 starts the download, and the positive button of its dialog accepts it.
		shadowOf(browser).clickMenuItem(30);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult download = shadowOf(browser).getNextStartedActivityForResult();
		// Skips other Intents started for a result until the one with request code 4, which opens
		// the transfer screen.
		while (download.requestCode != 4) {
			download = shadowOf(browser).getNextStartedActivityForResult();
		}
		// S3TransferActivity binds the service and starts it; the service runs it as its worker would
		S3TransferService service = Robolectric.buildService(S3TransferService.class).create().get();
		// Binding is tied to this service instance, so the screen's bindService reaches it, and
		// the Intent the screen starts is then run directly with performWork.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S3TransferService.class), service.onBind(null));
		S3TransferActivity transfer = Robolectric.buildActivity(S3TransferActivity.class, download.intent).setup().get();
		assertEquals(app.getString(R.string.progress_bar_download_title_label), transfer.getTitle().toString());
		shadowOf(Looper.getMainLooper()).idle();
		service.performWork(shadowOf(app).getNextStartedService());
		// The remote-only file ends up in the local sync folder.
		assertEquals("remote", new String(java.nio.file.Files.readAllBytes(new File(local, "remote.txt").toPath()), "UTF-8"));
	}

	@Test
	public void searchFindsBucketAndLocalFilesAndOpensABucketMatch() throws Exception {
		// remote2.txt lies one folder deep, so the search has to look below the top level.
		s3.put("sync/deep/remote2.txt", "deep");
		UnifiedFileChooserActivity browser = open();
		// remote3.txt is written after the browser has opened, in a local subfolder.
		FileBrowserActivityTest.write(new File(local, "dir/remote3.txt"), "local");
		shadowOf(browser).clickMenuItem(24);
		SearchResultActivity list = SearchActivityTest.search(shadowOf(browser).getNextStartedActivity(), "remote");
		// The three matches come from both sides: remote.txt and remote2.txt from the bucket, and
		// remote3.txt from disk.
		assertEquals(Arrays.asList("remote.txt", "remote2.txt", "remote3.txt"), PickFileChooserActivityTest.names((ListView) list.listView));
		// Open a match: it is downloaded into the local folder, then opened from there
		((ListView) list.listView).performItemClick(null, 0, 0);
		// Menu item 7 of the result screen opens the chosen match, and its dialog is accepted
		// next.
		shadowOf(list).clickMenuItem(7);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult download = shadowOf(list).getNextStartedActivityForResult();
		// Request code 41 marks the download started from the search screen.
		while (download.requestCode != 41) {
			download = shadowOf(list).getNextStartedActivityForResult();
		}
		// The download Intent's extras are copied onto a service Intent, which is run
		// synchronously.
		Intent work = new Intent(app, S3TransferService.class).putExtras(download.intent);
		Robolectric.buildService(S3TransferService.class, work).create().get().performWork(work);
		// Feeding the result back makes the search screen open the downloaded copy, whose file Uri
		// is the data of the next started Intent.
		shadowOf(list).receiveResult(download.intent, Activity.RESULT_OK, null);
		File copy = new File(local, "remote.txt");
		assertEquals("remote", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
		assertEquals(Uri.fromFile(copy), shadowOf(list).getNextStartedActivity().getData());
		// Back from the download the search runs again; its thread ends with the new list
		FileBrowserActivityTest.waitFor(() -> "3 results".equals(((TextView) list.findViewById(R.id.browser_title)).getText().toString())
				&& !PickFileChooserActivityTest.names((ListView) list.listView).isEmpty());
	}

	@Test
	public void networkStatusItemSwitchesToOfflineAndBack() throws Exception {
		UnifiedFileChooserActivity browser = open();
		// Menu item 32 toggles the online state of the stored current profile, so two clicks bring
		// it back.
		shadowOf(browser).clickMenuItem(32);
		assertFalse(AppUtils.isOnline(SettingsActivityTest.stored(null)));
		shadowOf(browser).clickMenuItem(32);
		assertTrue(AppUtils.isOnline(SettingsActivityTest.stored(null)));
	}
}
