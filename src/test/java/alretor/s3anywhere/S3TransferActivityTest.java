/*
 * Drives upload, download, resumed download, share, failure and cancel through S3TransferActivity
 * and PickS3TransferActivity against the in-process S3Proxy, then checks the stored objects, the
 * local files and the result the screen returns. setUp saves the proxy's profile as "proxy" and
 * routes bindService to one Robolectric-built service, so screen and test share it. Each test
 * builds an Intent, starts the activity, and runStartedService takes the Intent the screen started
 * the service with and runs performWork on the test thread. The cancel test instead runs
 * performWork on its own thread and cancels from a status listener once bytes flow.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.crypto.AppUtils;
import app.upload.NoOpTransferObserver;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Upload, download and share through S3TransferActivity / PickS3TransferActivity, the bound
 * S3TransferService and the transfer controllers, against S3Proxy.
 */
@RunWith(RobolectricTestRunner.class)
public class S3TransferActivityTest {

	/**
	 * Instance rule: the proxy starts once per class loader and the bucket is recreated empty
	 * before each test, so objects from one test never reach the next.
	 */
	@Rule public S3ProxyRule s3 = new S3ProxyRule();
	/**
	 * Holds the local files of one test and is deleted after it.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private Application app;
	private S3TransferService service;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		S3ProfileSettings profile = s3.profile();
		profile.setAlias("proxy");
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		// The service is created but never started by the framework; the tests call performWork on
		// it themselves.
		service = Robolectric.buildService(S3TransferService.class).create().get();
		// Makes any bindService to S3TransferService return this instance's binder, so listeners
		// added in a test see the same work the activity sees.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, S3TransferService.class), service.onBind(null));
	}

	private File write(String name, byte[] content) throws Exception {
		File f = new File(tmp.getRoot(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(content);
		}
		return f;
	}

	private Intent upload(String... paths) {
		Intent intent = new Intent(app, S3TransferActivity.class).putExtra("command_type", "upload")
				.putExtra("ta_options", "ta_copy_extra").putExtra("s3_url", "alias://proxy").putExtra("remote_folder", "up");
		// Extras are numbered from local_file1; two paths give local_file1 and local_file2, each
		// uploaded under the remote folder "up", e.g. up/a.txt.
		for (int i = 0; i < paths.length; i++) {
			intent.putExtra("local_file" + (i + 1), paths[i]);
		}
		return intent;
	}

	/** Runs the service on the Intent the bound screen started it with, as its worker thread would. */
	private void runStartedService() {
		// Lets the bound activity run its posted work, which starts the service, before the
		// started Intent is looked for.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Fails here if the screen never asked for the service.
		assertNotNull(started);
		service.performWork(started);
		// Delivers the status updates the service posted back to the activity, so its result
		// Intent is set before the asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private <T extends Activity> T start(Class<T> cls, Intent intent) {
		// setup carries the activity through create, start and resume, the point at which it binds
		// and starts the transfer.
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	@Test
	public void uploadsTwoFilesAndReturnsTheResult() throws Exception {
		File a = write("a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
		File b = write("b.txt", "beta".getBytes(StandardCharsets.UTF_8));
		// close_ui "true" makes the screen finish once the result is set, checked below with
		// isFinishing.
		S3TransferActivity activity = start(S3TransferActivity.class, upload(a.getAbsolutePath(), b.getAbsolutePath()).putExtra("close_ui", "true"));
		runStartedService();

		assertEquals("alpha", s3.get("up/a.txt"));
		assertEquals("beta", s3.get("up/b.txt"));
		Intent result = shadowOf(activity).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("COMPLETED", result.getStringExtra("TRANSFERSTATUS"));
		assertEquals("2", result.getStringExtra("TRANSFERAMOUNT"));
		// TRANSFERSIZE is the byte total: "alpha" is 5 bytes and "beta" 4, giving 9.
		assertEquals("9", result.getStringExtra("TRANSFERSIZE"));
		assertTrue(activity.isFinishing());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The service's notification is posted under the id R.string.local_service_label.
		Notification notification = shadowOf(notifications).getNotification(R.string.local_service_label);
		assertEquals(app.getString(R.string.local_service_completed), shadowOf(notification).getContentText());
	}

	@Test
	public void downloadsTwoObjectsIntoTheLocalFolder() throws Exception {
		byte[] one = new byte[70000];
		// A fixed seed gives the same 70000 bytes on every run, so a mismatch always points to the
		// same offset.
		new Random(1).nextBytes(one);
		s3.put("dir/one.bin", one);
		s3.put("dir/two.txt", "second");
		File folder = tmp.newFolder("down");
		// The form SearchResultActivity sends: serialized entries of both file systems.
		Intent intent = new Intent(app, S3TransferActivity.class).putExtra("command_type", "download")
				.putExtra("ta_options", "ta_copy_extra").putExtra("s3_url", "alias://proxy").putExtra("close_ui", "true")
				.putExtra("command_transfer_type", "command_transfer_type_serialized")
				.putExtra("local_folder", AppUtils.buildFileUri(new LocalFileEntry(folder.getAbsolutePath(), "down", -1, -1, 1)))
				.putExtra("remote_file1", AppUtils.buildFileUri(new TransferFileItem("/dir/one.bin", "one.bin", -1, one.length, 0)))
				.putExtra("remote_file2", AppUtils.buildFileUri(new TransferFileItem("/dir/two.txt", "two.txt", -1, 6, 0)));
		S3TransferActivity activity = start(S3TransferActivity.class, intent);
		runStartedService();

		// Byte-for-byte comparison, so a truncated or padded download of the binary object fails.
		assertArrayEquals(one, Files.readAllBytes(new File(folder, "one.bin").toPath()));
		assertEquals("second", new String(Files.readAllBytes(new File(folder, "two.txt").toPath()), StandardCharsets.UTF_8));
		assertEquals("COMPLETED", shadowOf(activity).getResultIntent().getStringExtra("TRANSFERSTATUS"));
		assertEquals("2", shadowOf(activity).getResultIntent().getStringExtra("TRANSFERAMOUNT"));
	}

	@Test
	public void downloadResumesAShorterLocalCopyWithARangedGet() throws Exception {
		S3ProfileSettings profile = new S3ProfileSettings();
		profile.load(app.getSharedPreferences("s3anywhere", 0), "proxy");
		profile.setResume("true");
		// Resume is switched on by loading the saved "proxy" profile, changing it and saving it
		// again before the activity reads it.
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		byte[] remote = new byte[5000];
		new Random(2).nextBytes(remote);
		s3.put("big.bin", remote);
		File folder = tmp.newFolder("resume");
		// A local copy of 2000 bytes that differ from the object: only the tail is fetched.
		write("resume/big.bin", new byte[2000]);
		Intent intent = new Intent(app, S3TransferActivity.class).putExtra("command_type", "download")
				.putExtra("ta_options", "ta_copy_extra").putExtra("s3_url", "alias://proxy")
				.putExtra("command_transfer_type", "command_transfer_type_serialized")
				.putExtra("local_folder", AppUtils.buildFileUri(new LocalFileEntry(folder.getAbsolutePath(), "resume", -1, -1, 1)))
				.putExtra("remote_file1", AppUtils.buildFileUri(new TransferFileItem("/big.bin", "big.bin", -1, remote.length, 0)));
		start(S3TransferActivity.class, intent);
		runStartedService();

		byte[] local = Files.readAllBytes(new File(folder, "big.bin").toPath());
		assertEquals(remote.length, local.length);
		// The first 2000 bytes are still the local zeros, so they were not fetched again; bytes
		// 2000 to 4999 equal the object's, so only that tail was downloaded.
		assertArrayEquals(new byte[2000], Arrays.copyOfRange(local, 0, 2000));
		assertArrayEquals(Arrays.copyOfRange(remote, 2000, 5000), Arrays.copyOfRange(local, 2000, 5000));
	}

	@Test
	public void sharesTwoFilesToAPickedProfileAndFolder() throws Exception {
		File a = write("s1.txt", "shared one".getBytes(StandardCharsets.UTF_8));
		File b = write("s2.txt", "shared two".getBytes(StandardCharsets.UTF_8));
		ArrayList<Uri> uris = new ArrayList<Uri>();
		uris.add(Uri.fromFile(a));
		uris.add(Uri.fromFile(b));
		Intent share = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, PickS3TransferActivity.class)
				.setType("text/plain").putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
		PickS3TransferActivity activity = start(PickS3TransferActivity.class, share);

		// The profile list offers the saved profile; OK opens the remote folder picker.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The folder picker is started for a result; the test answers for it instead of running
		// PickS3FileChooserActivity.
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(PickS3FileChooserActivity.class.getName(), pick.getComponent().getClassName());
		assertEquals(s3.getBucket(), pick.getStringExtra("s3_bucket"));
		// The returned data "shared" is the chosen remote folder, so the files are expected under
		// the keys shared/s1.txt and shared/s2.txt.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("shared")));
		runStartedService();

		assertEquals("shared one", s3.get("shared/s1.txt"));
		assertEquals("shared two", s3.get("shared/s2.txt"));
	}

	@Test
	public void wrongKeyGivesTheFailureStatus() throws Exception {
		File a = write("a.txt", "alpha".getBytes(StandardCharsets.UTF_8));
		// The s3_key extra carries a key that does not match the proxy's credential, so the test
		// expects nothing stored, RESULT_CANCELED and status FAILED.
		S3TransferActivity activity = start(S3TransferActivity.class, upload(a.getAbsolutePath()).putExtra("s3_key", "wrong").putExtra("close_ui", "true"));
		runStartedService();

		assertFalse(s3.exists("up/a.txt"));
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
		assertEquals("FAILED", shadowOf(activity).getResultIntent().getStringExtra("TRANSFERSTATUS"));
	}

	@Test
	public void cancelStopsTheTransfer() throws Exception {
		// 1 MiB per file keeps the transfer running long enough for the cancel to arrive while
		// bytes are still being read.
		byte[] big = new byte[1024 * 1024];
		File a = write("big1.bin", big);
		File b = write("big2.bin", big);
		S3TransferActivity activity = start(S3TransferActivity.class, upload(a.getAbsolutePath(), b.getAbsolutePath()));
		// Cancel as the cancel button does, once the first bytes are read.
		service.addListener(new SyncStatusListener() {
			@Override
			public void onStatusChanged(final SyncStatus status) {
				// An observer is added on each STATE_STARTED status; its first onBytes call resets
				// the status error object, which cancels the transfer.
				if (status.getCode() == SyncStatus.STATE_STARTED) {
					status.getError().addObserver(new NoOpTransferObserver() {
						@Override
						public void onBytes(long bytes) {
							status.getError().reset();
						}
					});
				}
			}
		});
		// Lets the activity bind and start the service so the started Intent can be taken from the
		// application.
		shadowOf(Looper.getMainLooper()).idle();
		final Intent started = shadowOf(app).getNextStartedService();
		// The worker thread of the service; a cancel from it runs at once.
		Thread worker = new Thread() {
			@Override
			public void run() {
				service.performWork(started);
			}
		};
		worker.start();
		// Waits at most 20 seconds; join does not fail on timeout, so a hung worker shows up as
		// failed asserts below.
		worker.join(20000);
		// Delivers the posted final status to the activity, which sets its transferStatus field.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("CANCELLED", activity.transferStatus);
		// Neither object may exist after the cancel, including the second file that was queued
		// behind the first.
		assertFalse(s3.exists("up/big1.bin"));
		assertFalse(s3.exists("up/big2.bin"));
	}
}
