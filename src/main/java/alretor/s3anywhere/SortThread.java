package alretor.s3anywhere;

import java.util.Collections;
import java.util.List;

import app.crypto.Logger;
import alretor.transfer.client.filechooser.FileComparator;
import alretor.transfer.client.filechooser.FileListAdapter;

/**
 * Sort thread
 * 
 */
class SortThread extends Thread {

	/** Activity */
	final SearchResultActivity activity;

	/** List adapter */
	final FileListAdapter adapter;

	/** List of items to sort */
	final List items;

	/**
	 * Constructor
	 * 
	 * @param activity
	 *            activity
	 * @param adapter
	 *            file list adapter
	 * @param items
	 *            list of items
	 */
	@SuppressWarnings("unchecked")
	SortThread(SearchResultActivity activity, FileListAdapter adapter, List items) {
		super();
		this.activity = activity;
		this.adapter = adapter;
		// The list is sorted in place, so the caller's list, the activity's search results, is
		// reordered.
		this.items = items;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Thread#run()
	 */
	@Override
	public void run() {
		// 15: sort by size, 16: sort by date, otherwise by name
		if (activity.sortMode == 15) {
			adapter.getComparator().setSortMode(FileComparator.SORT_BY_SIZE);
			adapter.getComparator().setAscending(activity.sortBySize);
		} else if (activity.sortMode == 16) {
			adapter.getComparator().setSortMode(FileComparator.SORT_BY_DATE);
			adapter.getComparator().setAscending(activity.sortByDate);
		} else {
			adapter.getComparator().setSortMode(FileComparator.SORT_BY_NAME);
			adapter.getComparator().setAscending(activity.sortByName);
		}
		try {
			Collections.sort(items, adapter.getComparator());
			// After the sort, the list is reversed whenever the comparator reports descending
			// order.
			if (!adapter.getComparator().isAscending()) {
				// Reverse order
				Collections.reverse(items);
			}
		} catch (Exception ex) {
			// A sort failure is only logged. The refresh is still posted, so the list is
			// re-enabled.
			Logger.error(SearchResultActivity.logTag, ex.getMessage(), ex);
		}
		// Refresh UI
		activity.listView.post(new RefreshRunnable(this));
	}
}
