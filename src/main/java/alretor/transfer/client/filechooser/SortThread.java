package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;

import java.util.Collections;
import java.util.List;

import app.crypto.Logger;

/**
 * Background thread that lists folder contents, sorts them according to the current
 * sort mode and posts the UI update back on the list view.
 */
class SortThread extends Thread {

	final ProgressDialog dialog;
	final FileEntry folder;
	final FileListAdapter adapter;
	final int selection;
	final FileBrowserActivity browser;

	/**
	 * @param browser   Browser activity providing state and UI hooks.
	 * @param folder    Folder whose children must be listed.
	 * @param adapter   Adapter used to display the sorted entries.
	 * @param selection Selection index to restore after sorting (negative if none).
	 * @param dialog    Progress dialog to close once the entries are displayed.
	 */
	SortThread(FileBrowserActivity browser, FileEntry folder, FileListAdapter adapter, int selection, ProgressDialog dialog) {
		this.browser = browser;
		this.folder = folder;
		this.adapter = adapter;
		this.selection = selection;
		this.dialog = dialog;
	}

	@Override
	public void run() {
		// Listing runs here, off the UI thread, together with the sort, so a large folder does not
		// block the screen.
		List entries = this.browser.openFolder(this.folder);
		// Sort
		if (this.browser.sortMode == 15) {
			// Mode 15 selects size order and 16 selects date order. Any other value falls back to
			// name order. Each mode takes its own ascending flag from the browser.
			this.adapter.getComparator().setSortMode(FileComparator.SORT_BY_SIZE);
			this.adapter.getComparator().setAscending(this.browser.sortBySize);
		} else if (this.browser.sortMode == 16) {
			this.adapter.getComparator().setSortMode(FileComparator.SORT_BY_DATE);
			this.adapter.getComparator().setAscending(this.browser.sortByDate);
		} else {
			this.adapter.getComparator().setSortMode(FileComparator.SORT_BY_NAME);
			this.adapter.getComparator().setAscending(this.browser.sortByName);
		}
		try {
			// The comparator always sorts ascending here. Descending order comes only from the
			// reversal below.
			Collections.sort(entries, this.adapter.getComparator());
			// If not ascending, reverse list
			if (!this.adapter.getComparator().isAscending()) {
				Collections.reverse(entries);
			}
		} catch (Exception e) {
			// On failure the list is still posted, in whatever order the sort left it.
			Logger.error(FileBrowserActivity.TAG, e.getMessage(), e);
		}
		// Run UI task.
		this.browser.listView.post(new SortResultRunnable(this, entries));
	}
}
