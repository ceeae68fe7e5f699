package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.TreeMap;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileListAdapter;
import app.crypto.AppUtils;

/**
 * The unified browser, opened by SettingsActivity's OPEN_TFILE Intent with the code's unified
 * switch on, lists a profile's local and remote sync folders as one, with sync marks.
 */
@RunWith(RobolectricTestRunner.class)
public class UnifiedFileChooserActivityTest {

	@Rule public S3ProxyRule s3 = new S3ProxyRule();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@After
	public void tearDown() {
		AppUtils.useSystemLocale = false;
	}

	@Test
	public void listShowsSyncedLocalOnlyAndRemoteOnlyFiles() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File local = tmp.newFolder("local");
		for (String name : new String[] {"both.txt", "local.txt"}) {
			try (FileOutputStream out = new FileOutputStream(new File(local, name))) {
				out.write("same".getBytes("UTF-8"));
			}
		}
		s3.put("sync/both.txt", "same");
		s3.put("sync/remote.txt", "remote");
		S3ProfileSettings profile = new S3ProfileSettings();
		profile.setAlias("p1");
		profile.setUrl(s3.getEndpoint());
		profile.setBucket(s3.getBucket());
		profile.setAccessKeyId(S3ProxyRule.IDENTITY);
		profile.setSecretKey(S3ProxyRule.CREDENTIAL);
		profile.setVirtualHost("false");
		profile.setSyncLocalDir(local.getAbsolutePath());
		profile.setSyncRemoteDir("/sync/");
		profile.save(app.getSharedPreferences("s3anywhere", 0));

		AppUtils.useSystemLocale = true;
		TransferFileItem open = new TransferFileItem("/sync/", "sync", -1, -1, 1);
		open.setUserData("p1");
		Intent intent = new Intent(app, SettingsActivity.class)
				.putExtra("action_id", SettingsActivity.ACTION_OPEN_TFILE).putExtra("tfile_open", open);
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		// The storage permission request comes first
		Intent browse = shadowOf(settings).getNextStartedActivity();
		while (browse != null && browse.getComponent() == null) {
			browse = shadowOf(settings).getNextStartedActivity();
		}
		assertEquals(UnifiedFileChooserActivity.class.getName(), browse.getComponent().getClassName());

		UnifiedFileChooserActivity browser = Robolectric.buildActivity(UnifiedFileChooserActivity.class, browse).setup().get();
		TreeMap<String, Integer> marks = new TreeMap<String, Integer>();
		for (int i = 0; i < 200 && marks.size() < 3; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
			FileListAdapter adapter = (FileListAdapter) browser.listView.getAdapter();
			List<FileEntry> items = adapter == null ? null : adapter.getItems();
			if (items != null) {
				for (FileEntry e : items) {
					String path = e.getAbsolutePath();
					marks.put(path.substring(path.lastIndexOf('/') + 1), e.getChildCount());
				}
			}
		}
		// Sync marks: 2 on both sides, 1 local only, 0 remote only
		assertEquals("{both.txt=2, local.txt=1, remote.txt=0}", marks.toString());
	}
}
