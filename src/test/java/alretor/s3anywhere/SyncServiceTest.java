/*
 * Drives SyncService's sync of profile p1 between a temporary local folder and the sync/ prefix of
 * an S3Proxy bucket, then checks both sides. setUp builds the profile that every test changes a
 * little. sync saves it in the "s3anywhere" preferences with the chosen mode and hands the alias
 * Intent to a newly created service, whose performWork runs on the test thread. Each service built
 * here gets a listener that appends the TransferRequests it is handed to requests, so tests can
 * look for toasts. The dialog tests add a SyncDialogPresenter as a second listener and idle the
 * main looper while the worker runs; the last test checks the counting of the wake lock that the
 * sync and transfer services share.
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
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * Sync of a profile from the Intent SettingsActivity sends to SyncService (behind the Pro check),
 * against S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncServiceTest {

	/**
	 * The tests reach the bucket through this rule's profile(), put, get and list; list gives the
	 * keys in sorted order, as the expected strings show.
	 */
	@Rule public S3ProxyRule s3 = new S3ProxyRule();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private File local;
	private S3ProfileSettings profile;
	/**
	 * JUnit makes a new instance for each test method, so this list starts empty in every test,
	 * but it collects across every service that one test creates.
	 */
	final List<TransferRequest> requests = new ArrayList<TransferRequest>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		local = tmp.newFolder("local");
		// Starting from the rule's profile keeps the connection fields pointed at the test bucket;
		// the sync fields below map the temp folder onto the /sync/ remote folder, whose files the
		// tests see as keys under sync/.
		profile = s3.profile();
		profile.setAlias("p1");
		profile.setSyncLocalDir(local.getAbsolutePath());
		profile.setSyncRemoteDir("/sync/");
		// Both flags are stored as strings. Folders are synced too, and files found only on the
		// target side are removed, which the mirror tests rely on.
		profile.setSyncIncludeDirectories("true");
		profile.setSyncDeleteDiscrepancies("true");
	}

	private File write(String path, String content) throws Exception {
		File f = new File(local, path);
		// Creates missing parent folders, so a nested path such as sub/b.txt can be written in one
		// call.
		f.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content.getBytes(StandardCharsets.UTF_8));
		}
		// Returns the file so callers can set its modification time.
		return f;
	}

	private String read(String path) throws Exception {
		return new String(Files.readAllBytes(new File(local, path).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * The Intent names the profile only by its alias, so the profile has to be saved to the
	 * preferences before the Intent is used, as sync does.
	 */
	private Intent syncIntent() {
		// What SettingsActivity.startSyncService sends for one profile
		return new Intent(app, SyncService.class).putExtra("s3_url", "alias://p1");
	}

	private SyncService service(Intent intent) {
		// create() runs onCreate without onStartCommand, so no work starts until a test calls
		// performWork itself.
		SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
		service.addListener(new RequestHandler() {
			@Override
			public void handle(TransferRequest request) {
				requests.add(request);
			}
		});
		return service;
	}

	/** Saves the profile and runs the sync as the service's worker does. */
	private void sync(String mode) {
		profile.setSyncType(mode);
		// The mode is set just before the save, so it goes into the same save as the test's other
		// settings.
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		Intent intent = syncIntent();
		// performWork runs the whole sync on this thread, so the assertions after sync(...) see
		// its finished result.
		service(intent).performWork(intent);
	}

	@Test
	public void mirrorLocalUploadsDeletesRemoteExtrasAndHonoursExcludes() throws Exception {
		write("a.txt", "alpha");
		write("sub/b.txt", "beta");
		write("thumbs.db", "x");
		write("skip/c.txt", "gamma");
		// Excludes are absolute local paths, so skip/c.txt stays on disk but is never uploaded;
		// thumbs.db is also missing from the expected listing.
		profile.setSyncLocalDirExcludes(new ArrayList<String>(Arrays.asList(new File(local, "skip").getAbsolutePath())));
		// sync/old.txt is inside the remote folder but has no local copy, so the delete flag
		// removes it; other/keep.txt lies outside the folder and stays.
		s3.put("sync/old.txt", "old");
		s3.put("other/keep.txt", "keep");

		sync("mirrorlocal");

		// sync/sub/ is the folder marker that appears because directories are included.
		assertEquals("[other/keep.txt, sync/a.txt, sync/sub/, sync/sub/b.txt]", s3.list().toString());
		assertEquals("alpha", s3.get("sync/a.txt"));
		assertTrue(new File(local, "skip/c.txt").exists());
	}

	@Test
	public void mirrorRemoteDownloadsAndDeletesLocalExtras() throws Exception {
		s3.put("sync/r.txt", "remote");
		s3.put("sync/d/s.txt", "sub");
		// extra.txt exists only locally, so mirroring the remote side onto the folder deletes it.
		write("extra.txt", "local only");

		sync("mirrorremote");

		assertEquals("remote", read("r.txt"));
		assertEquals("sub", read("d/s.txt"));
		assertFalse(new File(local, "extra.txt").exists());
		// Mirroring the remote side leaves the bucket unchanged, with no marker added for d/.
		assertEquals("[sync/d/s.txt, sync/r.txt]", s3.list().toString());
	}

	@Test
	public void mirrorBothCopiesEachWay() throws Exception {
		// mirrorboth copies in both directions, so each side gets the file it lacked.
		s3.put("sync/r.txt", "remote");
		write("l.txt", "local");

		sync("mirrorboth");

		assertEquals("remote", read("r.txt"));
		assertEquals("local", s3.get("sync/l.txt"));
	}

	@Test
	public void compareRulesDecideWhichSameSizeFilesAreDownloaded() throws Exception {
		// Each rule is paired with the expected content of older.txt and newer.txt after a
		// mirrorremote run, where NEW means the remote copy was downloaded. namesize sees equal
		// names and sizes and downloads neither. namesizedate downloads both because the times
		// differ. namesizedatenewest downloads only older.txt, whose remote copy is the newer one.
		String[] rules = {"namesize", "namesizedate", "namesizedatenewest"};
		String[] expected = {"old,new", "NEW,NEW", "NEW,new"};
		s3.put("sync/older.txt", "NEW");
		s3.put("sync/newer.txt", "NEW");
		long hour = 60 * 60 * 1000;
		// The local files are rewritten on each pass, because the previous pass may have replaced
		// them with the remote content.
		for (int i = 0; i < rules.length; i++) {
			// Same sizes; the local copy of older.txt is an hour older than the remote one,
			// the local copy of newer.txt an hour newer.
			write("older.txt", "old").setLastModified(System.currentTimeMillis() - hour);
			write("newer.txt", "new").setLastModified(System.currentTimeMillis() + hour);
			profile.setSyncCriteria(rules[i]);
			sync("mirrorremote");
			// The rule is the assertion message, so a failure names the rule.
			assertEquals(rules[i], expected[i], read("older.txt") + "," + read("newer.txt"));
		}
	}

	@Test
	public void wifiOnlyProfileIsRefusedOnMobileNetwork() throws Exception {
		write("a.txt", "alpha");
		// Robolectric's default connection is not wifi, so the check refuses the sync and nothing
		// is uploaded.
		profile.setSyncNetwork("wifi");

		sync("mirrorlocal");

		assertTrue(s3.list().isEmpty());
		boolean toast = false;
		for (TransferRequest r : requests) {
			// The refusal reaches the listener as a toast request whose name is the message text;
			// |= keeps the flag set once any request matches.
			toast |= r.getType() == TransferRequest.TYPE_TOAST && app.getString(R.string.sync_settings_wifi_error).equals(r.getName());
		}
		assertTrue(toast);
	}

	/**
	 * Polls up to 400 times, 50 ms apart (about 20 seconds), running queued main-looper tasks
	 * between checks. It then idles once more, so work posted by the last step also runs. It
	 * returns without failing when time runs out, and the caller's next step shows the problem.
	 */
	private void idleUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void reviewDialogThenApply() throws Exception {
		write("a.txt", "alpha");
		// reportbefore makes the sync wait on a review dialog. The worker therefore has to run on
		// its own thread while this thread idles the main looper.
		profile.setSyncReport("reportbefore");
		profile.setSyncType("mirrorlocal");
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		// Bound the way SettingsActivity binds: its presenter handles the requests
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		// The presenter gets a main-looper Handler, so what it shows appears only when the test
		// idles that looper.
		final SyncDialogPresenter presenter = new SyncDialogPresenter(screen, new Handler(Looper.getMainLooper()));
		final Intent intent = syncIntent();
		final SyncService service = service(intent);
		service.addListener(new RequestHandler() {
			@Override
			public void handle(TransferRequest request) {
				presenter.handleEvent(request);
			}
		});
		// The summary's status and Intent are set before the worker is posted, so they are in
		// place when performWork starts.
		service.getSyncSummary().setStatus(1);
		service.getSyncSummary().setIntent(intent);
		// The worker runs on a looper thread, as in the IntentService
		final java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		HandlerThread worker = new HandlerThread("sync");
		worker.start();
		new Handler(worker.getLooper()).post(new Runnable() {
			public void run() {
				service.performWork(intent);
				// The latch lets the main thread wait for the worker without blocking the looper
				// that the worker's dialogs depend on.
				done.countDown();
			}
		});

		idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog review = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(review);
		// Nothing is uploaded while the review dialog waits for an answer.
		assertTrue(s3.list().isEmpty());
		// Accepting the review lets the waiting worker go on to the upload.
		review.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The upload progress dialog stays until its button is pressed
		idleUntil(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			View select = d == null ? null : d.findViewById(R.id.progress_select);
			return select != null && select.isEnabled();
		});
		// Pressing the button only once it is enabled closes the progress dialog; the worker's end
		// is then awaited through the latch.
		ShadowDialog.getLatestDialog().findViewById(R.id.progress_select).performClick();
		idleUntil(() -> done.getCount() == 0);
		// The looper thread started for this test is ended only after the latch reached zero.
		worker.quit();

		assertEquals("[sync/a.txt]", s3.list().toString());
	}

	@Test
	public void reportScreenAfterSync() throws Exception {
		write("a.txt", "alpha");
		profile.setSyncReport("reportafter");
		profile.setSyncType("mirrorlocal");
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
		final SyncDialogPresenter presenter = new SyncDialogPresenter(screen, new Handler(Looper.getMainLooper()));
		Intent intent = syncIntent();
		SyncService service = service(intent);
		service.addListener(new RequestHandler() {
			@Override
			public void handle(TransferRequest request) {
				presenter.handleEvent(request);
			}
		});
		// Runs on the test thread because with reportafter no dialog has to be answered during the
		// sync.
		service.performWork(intent);
		// Idling lets the presenter's posted work start SyncReportActivity from the screen.
		shadowOf(Looper.getMainLooper()).idle();

		Intent report = shadowOf(screen).getNextStartedActivity();
		assertEquals(SyncReportActivity.class.getName(), report.getComponent().getClassName());
		SyncReportActivity reportScreen = Robolectric.buildActivity(SyncReportActivity.class, report).setup().get();
		WebView web = (WebView) reportScreen.findViewById(R.id.about_help);
		// The report is HTML loaded with loadDataWithBaseURL, and the shadow keeps the data of the
		// last such call.
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		// The HTML is the assertion message, so a failure prints the whole report.
		assertTrue(html, html.contains("Files uploaded: 1/1"));
		assertTrue(html, html.contains("a.txt"));
	}

	@Test
	public void aWakeLockSharedWithATransferIsHeldUntilBothRelease() {
		// Both services are set up fully so that each can acquire and release the lock.
		S3TransferService transfer = Robolectric.setupService(S3TransferService.class);
		SyncServiceBackground sync = Robolectric.setupService(SyncServiceBackground.class);
		// Other tests run the work without the release that onHandleIntent adds, so the shared lock
		// may still be held: release it until a fresh lock is made.
		do {
			transfer.releaseWakeLock(transfer);
			transfer.releaseWakeLock(transfer);
			transfer.acquireWakeLock(transfer, PowerManager.PARTIAL_WAKE_LOCK);
		} while (ShadowPowerManager.getLatestWakeLock() == null);
		// The sync service takes the lock a second time, so one release by the transfer service
		// leaves it held and only the second release frees it.
		sync.acquireWakeLock(sync, PowerManager.PARTIAL_WAKE_LOCK);
		transfer.releaseWakeLock(transfer);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
		sync.releaseWakeLock(sync);
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
