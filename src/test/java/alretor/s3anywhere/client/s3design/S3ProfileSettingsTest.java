/*
 * Fills every field of an S3ProfileSettings, saves it to the "s3anywhere" preferences and loads it
 * into a second instance to compare each value. It also reads the stored secret-key entry
 * directly, keyed by the alias in brackets, to show it is kept encoded. Several getters differ in
 * name from their setters, so each assertion pairs them the way the code does.
 */
package alretor.s3anywhere.client.s3design;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The profile model: what save writes, load gives back field by field.
 */
@RunWith(RobolectricTestRunner.class)
public class S3ProfileSettingsTest {

	@Test
	public void saveThenLoadGivesEveryFieldBackAndKeepsSecretsEncoded() {
		SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("s3anywhere", Context.MODE_PRIVATE);
		S3ProfileSettings s = new S3ProfileSettings();
		// Loading first picks up whatever the preferences already hold before the fields are
		// overwritten.
		s.load(prefs);
		s.setAlias("work");
		s.setUrl("http://127.0.0.1:9000");
		s.setAccessKeyId("AKID");
		s.setSecretKey("SECRET");
		s.setBucket("my-bucket");
		s.setBucketCreation("ifneeded");
		s.setRegion("eu-central-1");
		s.setAcl("private");
		s.setRedundancy("REDUCED_REDUNDANCY");
		s.setCustomEncryption("MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=");
		s.setVirtualHost("false");
		s.setSignatureV4("true");
		s.setLocalDir("/sdcard/local");
		s.setRemoteDir("/docs");
		// mirrorModes index 2 is mirrorboth, as the read-back check shows.
		s.setSyncType(S3ProfileSettings.mirrorModes.get(2));
		s.setSyncLocalDir("/sdcard/sync");
		s.setSyncRemoteDir("/backup");
		s.setSyncSchedule("24");
		s.setSyncScheduleOffset("3");
		s.setSyncLocalDirExcludes(new ArrayList<String>(Arrays.asList("/sdcard/sync/a", "/sdcard/sync/b")));
		s.setTip("false");
		s.save(prefs);

		// Secrets are neither stored in plain text nor in plain Base64.
		String stored = prefs.getString("s3.key[work]", "");
		assertFalse(stored.contains("SECRET"));
		// If the entry were the secret in plain Base64, decode would give it back.
		assertFalse(new app.crypto.SecureSettings().decode(stored).equals("SECRET"));

		S3ProfileSettings r = new S3ProfileSettings();
		r.load(prefs);
		assertEquals("work", r.getAlias());
		// Only one alias exists after the save, so the alias list holds just work.
		assertEquals(Arrays.asList("work"), r.getAliases());
		assertEquals("http://127.0.0.1:9000", r.getUrl());
		assertEquals("AKID", r.getAccessKeyId());
		assertEquals("SECRET", r.getSecretKey());
		assertEquals("my-bucket", r.getBucket());
		// The bucket-creation value comes back through getEndpoint, and the redundancy through
		// getStorageClass.
		assertEquals("ifneeded", r.getEndpoint());
		assertEquals("eu-central-1", r.getRegion());
		assertEquals("private", r.getAcl());
		assertEquals("REDUCED_REDUNDANCY", r.getStorageClass());
		assertEquals("MDEyMzQ1Njc4OWFiY2RlZjAxMjM0NTY3ODlhYmNkZWY=", r.getCustomerKey());
		assertEquals("false", r.getVirtualHost());
		// A virtual-host value of "false" reads back as path-style access forced on.
		assertEquals(true, r.isForcePathStyle());
		assertEquals("/sdcard/local", r.getLocalDir());
		assertEquals("/docs", r.getRemoteDir());
		assertEquals("mirrorboth", r.getSyncType());
		assertEquals("/sdcard/sync", r.getSyncLocalDir());
		assertEquals("/backup", r.getSyncRemoteDir());
		assertEquals("24", r.getSyncSchedule());
		assertEquals("3", r.getSyncScheduleOffset());
		assertEquals(Arrays.asList("/sdcard/sync/a", "/sdcard/sync/b"), r.getSyncLocalDirExcludes());
		assertEquals("false", r.getTip());
	}
}
