/*
 * Saves two profiles that point at the proxy, one on schedule "6" and one on "none", then checks
 * that the scheduling broadcast sets no alarm in this build. The alarm's broadcast, given to
 * SyncServiceBroadcastReceiver, must leave a pending SyncServiceBackground job, and running that
 * job's work mirrors the local folder into the bucket and stores a last sync date on the due
 * profile.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * Scheduled sync: AlarmSetter stays behind the Pro check; the alarm's broadcast goes through
 * SyncServiceBroadcastReceiver to SyncServiceBackground.
 */
@RunWith(RobolectricTestRunner.class)
public class ScheduledSyncTest {

	/**
	 * Instance rule, so the bucket is empty at the start of this test.
	 */
	@Rule public S3ProxyRule s3 = new S3ProxyRule();
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void alarmBroadcastRunsDueProfilesInBackground() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File local = tmp.newFolder("local");
		try (FileOutputStream out = new FileOutputStream(new File(local, "a.txt"))) {
			out.write("alpha".getBytes("UTF-8"));
		}
		S3ProfileSettings profile = s3.profile();
		profile.setSyncRemoteDir("/sync/");
		profile.setSyncType("mirrorlocal");
		profile.setSyncLocalDir(local.getAbsolutePath());
		profile.setSyncSchedule("6");
		profile.setAlias("due");
		profile.save(app.getSharedPreferences("s3anywhere", 0));
		// The same object is saved a second time under another alias, with an empty local folder
		// and no schedule, giving the profile "manual".
		profile.setSyncLocalDir(tmp.newFolder("other").getAbsolutePath());
		profile.setSyncSchedule("none");
		profile.setAlias("manual");
		profile.save(app.getSharedPreferences("s3anywhere", 0));

		// SettingsActivity asks AlarmSetter for the alarm; this build is not Pro, so none is set
		app.sendBroadcast(new Intent().setClass(app, AlarmSetter.class).putExtra("syncenabled", "true"));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

		// What the alarm sends
		Intent alarm = new Intent().setClass(app, SyncServiceBroadcastReceiver.class)
				.putExtra("syncall", "true").putExtra("syncschedule", "true");
		// onReceive is called directly on a new receiver; besides scheduling the job it is
		// expected to point the alarm Intent's component at SyncServiceBackground.
		new SyncServiceBroadcastReceiver().onReceive(app, alarm);
		assertNotNull(shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(SyncServiceBackground.JOB_ID));
		assertEquals(SyncServiceBackground.class.getName(), alarm.getComponent().getClassName());

		// The job's work, as JobIntentService hands it over
		Robolectric.buildService(SyncServiceBackground.class, alarm).create().get().performWork(alarm);

		// The remote dir "/sync/" becomes the key prefix "sync/" with no leading slash.
		assertEquals("[sync/a.txt]", s3.list().toString());
		profile.load(app.getSharedPreferences("s3anywhere", 0), "due");
		// The last sync date is stored as a number in a string; reloading "due" from the
		// preferences shows it was written and is above zero.
		assertTrue(Long.parseLong(profile.getSyncLastDate()) > 0);
	}
}
