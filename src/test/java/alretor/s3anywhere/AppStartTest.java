/*
 * Checks that the installed app starts as expected: the Robolectric application object is an
 * AndApplication, and the package's launch intent names SettingsActivity.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	@Test
	public void applicationAndLauncherStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AndApplication);
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(SettingsActivity.class.getName(), launch.getComponent().getClassName());
		// The launcher is set up from the real launch intent, so any extras or flags in that
		// intent also reach it.
		Activity launcher = Robolectric.buildActivity(SettingsActivity.class, launch).setup().get();
		assertFalse(launcher.isFinishing());
		// isShown needs the view and every parent to be visible, so this also checks that no
		// enclosing layout hides the server list.
		assertTrue(launcher.findViewById(R.id.settings_server_list).isShown());
	}
}
