/*
 * Checks the About page end to end. The test sets up the settings hub, clicks its menu item with
 * id 1 and expects an activity started for result with request code 4. It builds AboutActivity
 * from that same intent and reads the HTML last loaded into its web view, which must carry the
 * heading with name and version and the vendor link. Pressing back must finish the activity.
 */
package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * About, from the hub menu (request 4): the page from assets with the name and version filled in.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

	@Test
	public void aboutPageShowsTheAssetPage() {
		SettingsActivity hub = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		shadowOf(hub).clickMenuItem(1);
		ShadowActivity.IntentForResult started = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(4, started.requestCode);
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, started.intent).setup().get();
		ShadowWebView.LoadDataWithBaseURL page = shadowOf((WebView) about.findViewById(R.id.about_help)).getLastLoadDataWithBaseURL();
		assertTrue(page.data.contains("<h2>BucketAnywhere 2.7.3</h2>"));
		assertTrue(page.data.contains("href=\"http://www.vendor.example\""));
		about.findViewById(R.id.about_button_back).performClick();
		assertTrue(about.isFinishing());
	}
}
