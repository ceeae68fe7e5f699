package alretor.transfer.client.filechooser;

import java.util.List;

/**
 * Applies the sorting result on the UI thread once the background operation completed.
 */
class SortResultRunnable implements Runnable {

	final SortThread thread;
	final List sorted;

	/**
	 * @param thread Worker thread holding the UI state to update.
	 * @param sorted Sorted list of file entries ready for display.
	 */
	SortResultRunnable(SortThread thread, List sorted) {
		this.thread = thread;
		this.sorted = sorted;
	}

	@Override
	public void run() {
		this.thread.browser.refreshOptionsMenu(true);
		// When no new adapter is built, the adapter the sort started with receives the items.
		FileListAdapter adapter = this.thread.browser.rebuildAdapter();
		if (adapter == null) {
			adapter = this.thread.adapter;
		}
		this.thread.browser.loadAds();
		// Replace data
		adapter.setItems(this.sorted);
		// Refresh display
		adapter.notifyDataSetChanged();
		// Selection
		if (this.thread.selection >= 0) {
			// A negative selection means there is nothing to restore.
			this.thread.browser.listView.setSelection(this.thread.selection);
		}
		// Turn main progress bar off
		if ((this.thread.browser.progressBarVisible)) {
			this.thread.browser.setProgressBarIndeterminateVisibility(false);
		}
		// Close progress dialog
		if (this.thread.browser.showProgressDialog && this.thread.dialog != null && this.thread.dialog.isShowing()) {
			this.thread.dialog.dismiss();
		}
		// The list is enabled only after the items, selection and dialogs are updated.
		this.thread.browser.listView.setEnabled(true);
	}
}
