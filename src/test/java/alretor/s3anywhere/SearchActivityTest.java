package alretor.s3anywhere;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivityTest;

/**
 * Search from the local browser: the form of SearchActivity starts SearchResultActivity, which
 * lists the matching files below the folder, regex characters in the name taken literally. The
 * search in a bucket, from the unified browser, is in UnifiedFileChooserActivityTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Test
	public void findsTheFileBelowTheCurrentFolder() throws Exception {
		File root = new File(RuntimeEnvironment.getApplication().getFilesDir(), "search");
		new File(root, "sub").mkdirs();
		FileBrowserActivityTest.write(new File(root, "sub/report a(1).txt"), "x");
		FileBrowserActivityTest.write(new File(root, "a1.txt"), "y");
		ChooserState.getInstance().clearState();
		ChooserState.getInstance().cacheEntryForPath(ChooserState.KEY_FIRST, RuntimeEnvironment.getApplication(), root.getAbsolutePath());
		LocalFileChooserActivity browser = Robolectric.buildActivity(LocalFileChooserActivity.class, new Intent()).setup().get();
		FileBrowserActivityTest.waitFor(() -> PickFileChooserActivityTest.names((ListView) browser.listView).contains("sub"));

		browser.onOptionsItemSelected(new RoboMenuItem(24));
		SearchResultActivity list = search(shadowOf(browser).getNextStartedActivity(), "a(1");
		assertEquals(Arrays.asList("report a(1).txt"), PickFileChooserActivityTest.names((ListView) list.listView));
		assertEquals("1 results", ((TextView) list.findViewById(R.id.browser_title)).getText().toString());
	}

	/** Fills in the form that the browser's search item starts and waits for the result list. */
	static SearchResultActivity search(Intent search, String keyword) {
		SearchActivity form = Robolectric.buildActivity(SearchActivity.class, search).setup().get();
		((EditText) form.findViewById(R.id.search_keywords_edit)).setText(keyword);
		form.findViewById(R.id.search_button_ok).performClick();
		Intent results = shadowOf(form).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), results.getComponent().getClassName());
		SearchResultActivity list = Robolectric.buildActivity(SearchResultActivity.class, results).setup().get();
		FileBrowserActivityTest.waitFor(() -> !PickFileChooserActivityTest.names((ListView) list.listView).isEmpty());
		return list;
	}
}
