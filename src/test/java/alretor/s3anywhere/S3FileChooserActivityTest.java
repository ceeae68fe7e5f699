/*
 * Runs the bucket browser, the remote picker and the online viewer against the local server of
 * S3ProxyRule. Before each test the profile is saved to the s3anywhere preferences and the objects
 * docs/a.txt and top.txt are put. Most tests open the browser, wait until top.txt is listed, read
 * its private fileSystem field by reflection and then call S3FileSystem directly. idleUntil runs
 * the main looper and polls, because listings, transfers and dialogs finish on other threads.
 */
package alretor.s3anywhere;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.AccessControlPolicy;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivity;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileListAdapter;
import alretor.transfer.client.filechooser.FolderSizeCalculator;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Bucket browser, remote picker and online viewer against S3Proxy, started by the Intents the
 * app sends (profile endpoint http://127.0.0.1:PORT, path-style).
 */
@RunWith(RobolectricTestRunner.class)
public class S3FileChooserActivityTest {

	@Rule public S3ProxyRule s3 = new S3ProxyRule();

	@Before
	public void setUp() {
		// ChooserState is one shared object, so state left by an earlier test is cleared.
		ChooserState.getInstance().clearState();
		save(s3.profile());
		s3.put("docs/a.txt", "alpha");
		s3.put("top.txt", "top");
	}

	private static void save(S3ProfileSettings p) {
		// The profile is saved to the preferences that connect() relies on, so connect() finds it.
		p.save(RuntimeEnvironment.getApplication().getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
	}

	/** As SettingsActivity's Connect starts the browser: the profile comes from the preferences. */
	private static ActivityController<S3FileChooserActivity> connect() {
		// setup() runs create, start and resume, so loading begins before the controller is
		// returned.
		return Robolectric.buildActivity(S3FileChooserActivity.class, new Intent(RuntimeEnvironment.getApplication(), S3FileChooserActivity.class)).setup();
	}

	private static Object field(Object o, String name) throws Exception {
		// The field is looked up on FileBrowserActivity, the class that declares it, because
		// getDeclaredField does not search other classes. setAccessible lets a private field be
		// read.
		Field f = FileBrowserActivity.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	private static void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		// At most 500 rounds of idle plus a 20 ms sleep, about 10 s in all, before the test fails.
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	private static List<String> shownNames(FileBrowserActivity a) {
		List<String> names = new ArrayList<String>();
		// With no adapter yet, nothing is listed and the result is empty.
		if (a.listView.getAdapter() != null) {
			for (FileEntry e : ((FileListAdapter) a.listView.getAdapter()).getItems()) {
				names.add(e.getName());
			}
		}
		return names;
	}

	private S3FileChooserActivity open() throws Exception {
		final S3FileChooserActivity a = connect().get();
		idleUntil(() -> shownNames(a).contains("top.txt"));
		return a;
	}

	/**
	 * Returns null when no entry has that name, so a caller using the result then fails with a
	 * NullPointerException.
	 */
	private static FileEntry find(List<FileEntry> entries, String name) {
		for (FileEntry e : entries) {
			if (e.getName().equals(name)) {
				return e;
			}
		}
		return null;
	}

	@Test
	public void listsFoldersAndFilesOverTwoPages() throws Exception {
		// f%04d gives f0000 to f1000. That is 1001 keys, one more than the usual 1000 per S3
		// listing page, so the folder needs a second page.
		for (int i = 0; i < 1001; i++) {
			s3.put(String.format("big/f%04d.txt", i), "x");
		}
		S3FileChooserActivity a = open();
		List<String> names = shownNames(a);
		assertTrue(names.toString(), names.containsAll(java.util.Arrays.asList("big", "docs", "top.txt")));
		S3FileSystem fs = (S3FileSystem) field(a, "fileSystem");
		// Listing /big/ directly must return all 1001 entries, including f1000.txt, which comes
		// from the second page.
		List<FileEntry> big = fs.listChildren(fs.getFile("/big/"));
		assertEquals(1001, big.size());
		assertEquals("/big/f1000.txt", find(big, "f1000.txt").getAbsolutePath());
	}

	@Test
	public void makesRenamesCopiesAndDeletes() throws Exception {
		S3FileSystem fs = (S3FileSystem) field(open(), "fileSystem");
		// New folder, as the browser's make-folder dialog builds it
		assertTrue(fs.mkDir(new LocalFileEntry("/new", "new", System.currentTimeMillis(), -1L, 1)));
		// The folder exists on the server as the key new/.
		assertTrue(s3.exists("new/"));
		// Rename a file, as RenameThread builds the target
		FileEntry a = find(fs.listFolder(fs.getFile("/docs/")), "a.txt");
		// The rename is checked as a new key holding the same content, with the old key gone.
		assertTrue(fs.moveTo(a, new LocalFileEntry("/docs/b.txt", "b.txt", System.currentTimeMillis(), 5, 0)));
		assertEquals("alpha", s3.get("docs/b.txt"));
		assertFalse(s3.exists("docs/a.txt"));
		// Copy a file into a folder, twice: the second copy gets a unique name
		FileEntry top = find(fs.listFolder(fs.getHome()), "top.txt");
		FileEntry docs = find(fs.listFolder(fs.getHome()), "docs");
		// The second copy into docs finds docs/top.txt already taken, so it is stored as "Copy -
		// top.txt".
		assertTrue(fs.copyTo(top, docs));
		assertTrue(fs.copyTo(top, docs));
		assertEquals("top", s3.get("docs/top.txt"));
		assertEquals("top", s3.get("docs/Copy - top.txt"));
		// Delete a folder with its content
		assertTrue(fs.delete(docs, true, 0));
		assertEquals("[new/, top.txt]", s3.list().toString());
	}

	@Test
	public void shareLinkIsServedByTheServer() throws Exception {
		// The link is fetched with no credentials and must return 200 with the object's content.
		assertEquals("top", fetch(shareLink(open())));
	}

	@Test
	public void signatureV4ListsAndSharesToo() throws Exception {
		S3ProfileSettings p = s3.profile();
		// Same as the link test, but with signature version 4 switched on before the browser
		// opens, so listing and link signing use it.
		p.setSignatureV4("true");
		save(p);
		assertEquals("top", fetch(shareLink(open())));
	}

	private static String shareLink(S3FileChooserActivity a) throws Exception {
		S3FileSystem fs = (S3FileSystem) field(a, "fileSystem");
		FileEntry top = find(fs.listFolder(fs.getHome()), "top.txt");
		Calendar c = Calendar.getInstance();
		// The expiry is one hour ahead, so the link is still valid when it is fetched.
		c.add(Calendar.HOUR_OF_DAY, 1);
		List<FileEntry> sel = new ArrayList<FileEntry>();
		sel.add(top);
		// One selected file gives one link line.
		return FileBrowserActivity.joinLines(fs.share(sel, c.getTime()));
	}

	private static String fetch(String link) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
		// The link is the assertion message, so a failing status shows which URL was tried.
		assertEquals(link, 200, con.getResponseCode());
		try (InputStream in = con.getInputStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void detailsCountTheFolderContent() throws Exception {
		// docs now holds a.txt (5 bytes) and deep/c.txt (1 byte): 2 files and 6 bytes, so the
		// count must go into subfolders.
		s3.put("docs/deep/c.txt", "c");
		S3FileSystem fs = (S3FileSystem) field(open(), "fileSystem");
		FolderSizeCalculator calc = new FolderSizeCalculator(fs);
		calc.calculate(fs.getFile("/docs/"));
		assertEquals(2, calc.getFileCount());
		assertEquals(6, calc.getTotalSize());
		assertTrue(fs.isSimulateFolders());
	}

	@Test
	public void permissionsDialogShowsTheAcl() throws Exception {
		S3FileChooserActivity a = open();
		S3FileSystem fs = (S3FileSystem) field(a, "fileSystem");
		FileEntry top = find(fs.listFolder(fs.getHome()), "top.txt");
		AccessControlPolicy acl = fs.getAccessControlPolicy(top);
		// The first grant the server reports is expected to be FULL_CONTROL.
		assertEquals("FULL_CONTROL", acl.getGrants().get(0).getPermission());
		((FileBrowserActivity.FileActions) field(a, "actions")).showPermissions(top);
		// The test waits for the owner view, not just for any dialog, because the dialog is filled
		// in only after the ACL is read.
		idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.browser_menu_permission_owner_id) != null);
		TextView owner = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.browser_menu_permission_owner_id);
		assertTrue(owner.getText().toString(), owner.getText().toString().contains(acl.getOwner().getDisplayName()));
	}

	@Test
	public void connectCreatesAMissingBucketIfNeeded() throws Exception {
		S3ProfileSettings p = s3.profile();
		// A bucket name the server does not have yet; with "ifneeded", connecting must create it.
		p.setBucket("newbucket");
		p.setBucketCreation("ifneeded");
		save(p);
		connect();
		idleUntil(() -> s3.getBlobStore().containerExists("newbucket"));
	}

	@Test
	public void wrongSecretKeyShowsTheServerError() throws Exception {
		// The listing fails and the browser toasts the server's message
		S3ProfileSettings p = s3.profile();
		// Only the secret differs, so the request is refused. The browser must show the server's
		// "Forbidden" as a toast and list nothing.
		p.setSecretKey("wrongsecret");
		save(p);
		final S3FileChooserActivity a = connect().get();
		idleUntil(() -> "Forbidden".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(shownNames(a).isEmpty());
	}

	@Test
	public void openDownloadsToTheCacheAndOpensTheCopy() throws Exception {
		S3FileChooserActivity a = open();
		FileEntry top = find(((FileListAdapter) a.listView.getAdapter()).getItems(), "top.txt");
		// The entry is marked and added to the private selection list, as a tap would do, before
		// menu item 7 starts the download for result.
		top.setSelected(true);
		((List<FileEntry>) field(a, "selection")).add(top);
		shadowOf(a).clickMenuItem(7);
		Intent download = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(S3TransferActivity.class.getName(), download.getComponent().getClassName());
		// The transfer service does the download, as S3TransferActivity binds and starts it
		Intent work = new Intent(a, S3TransferService.class).putExtras(download);
		S3TransferService service = Robolectric.buildService(S3TransferService.class, work).create().get();
		Thread t = new Thread(() -> service.performWork(work));
		t.start();
		t.join(20000);
		// The downloaded copy is stored in the cache folder under the object's name.
		java.io.File copy = new java.io.File(app.crypto.AppUtils.getCacheDir(true), "top.txt");
		assertEquals("top", new String(java.nio.file.Files.readAllBytes(copy.toPath()), "UTF-8"));
		// Reporting success to the browser makes it start a view intent for the cached copy, with
		// the type taken from the .txt name.
		shadowOf(a).receiveResult(download, Activity.RESULT_OK, null);
		Intent view = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void pickReturnsTheRemoteFolder() throws Exception {
		// As S3SettingsActivity picks the remote folder
		Intent i = new Intent(Intent.ACTION_PICK);
		// The picker gets the endpoint as data and the bucket and keys as extras.
		i.setDataAndType(Uri.parse(s3.getEndpoint()), "vnd.android.cursor.dir/alretor.s3anywhere.uri");
		i.setClass(RuntimeEnvironment.getApplication(), PickS3FileChooserActivity.class);
		i.putExtra("s3_bucket", s3.getBucket());
		i.putExtra("s3_keyid", s3.getIdentity());
		i.putExtra("s3_key", s3.getCredential());
		i.putExtra("typefilter", "folders_only");
		// It starts in /docs/ with folders only. Pressing OK without picking anything returns the
		// current folder, /docs/.
		i.putExtra("remote_folder", "/docs/");
		final PickS3FileChooserActivity a = Robolectric.buildActivity(PickS3FileChooserActivity.class, i).setup().get();
		// A non-null currentFolder means the start folder has loaded.
		idleUntil(() -> field(a, "currentFolder") != null);
		a.findViewById(R.id.bottombar_open_button_id).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("/docs/", shadowOf(a).getResultIntent().getData().toString());
	}

	@Test
	public void onlineViewerShowsALinkAndGoesToTheNextFile() throws Exception {
		s3.put("docs/b.png", "png");
		s3.put("docs/c.jpg", "jpg");
		S3FileSystem fs = (S3FileSystem) field(open(), "fileSystem");
		ArrayList<FileEntry> files = new ArrayList<FileEntry>(fs.listFolder(fs.getFile("/docs/")));
		// Sorted by name: a.txt, b.png, c.jpg.
		java.util.Collections.sort(files, (x, y) -> x.getName().compareTo(y.getName()));
		// As S3FileChooserActivity.onFileChosen sends it (request 42)
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineViewerActivity.class);
		i.putExtra("onlineviewer_file", find(files, "b.png"));
		i.putExtra("onlineviewer_files", files);
		i.putExtra("onlineviewer_fs", fs);
		OnlineViewerActivity v = Robolectric.buildActivity(OnlineViewerActivity.class, i).setup().get();
		WebView web = (WebView) v.findViewById(R.id.online_viewer_webview);
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// "src='" is 5 characters long, so src points at the start of the image URL, which ends at
		// the next quote. Fetching that URL must return the object's content.
		int src = html.indexOf("src='") + 5;
		assertEquals("png", fetch(html.substring(src, html.indexOf("'", src))));
		// In the sorted list, the entry after b.png is c.jpg.
		v.findViewById(R.id.online_viewer_next).performClick();
		assertEquals("c.jpg", ((TextView) v.findViewById(R.id.online_viewer_title)).getText().toString());
	}

	@Test
	public void onlineViewerPlaysMediaFromTheSharedLinkAndDropsTheSpinnerOnError() throws Exception {
		s3.put("docs/https-talk.mp4", "mp4");
		S3FileSystem fs = (S3FileSystem) field(open(), "fileSystem");
		ArrayList<FileEntry> files = new ArrayList<FileEntry>(fs.listFolder(fs.getFile("/docs/")));
		Intent i = new Intent(RuntimeEnvironment.getApplication(), OnlineViewerActivity.class);
		i.putExtra("onlineviewer_file", find(files, "https-talk.mp4"));
		i.putExtra("onlineviewer_files", files);
		i.putExtra("onlineviewer_fs", fs);
		OnlineViewerActivity v = Robolectric.buildActivity(OnlineViewerActivity.class, i).setup().get();
		VideoView video = (VideoView) v.findViewById(R.id.online_viewer).findViewById(R.id.online_video);
		// The video URI is a shared link, fetched like any other to check that it serves the
		// object.
		assertEquals("mp4", fetch(shadowOf(video).getVideoURIString()));
		// A progress dialog shows while the video loads; an error reported through the listener
		// must close it.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		shadowOf(video).getOnErrorListener().onError(null, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}
}
