package alretor.s3anywhere;

/**
 * Applies sorted items to the list
 * 
 */
class RefreshRunnable implements Runnable {

	/** Thread */
	final SortThread thread;

	/**
	 * Constructor
	 * 
	 * @param thread
	 *            thread
	 */
	RefreshRunnable(SortThread thread) {
		// Shares the sort thread's adapter, items and activity.
		this.thread = thread;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public void run() {
		// Runs on the UI thread through listView.post, after sorting has finished.
		thread.adapter.setItems(thread.items);
		thread.adapter.notifyDataSetChanged();

		if (thread.activity.progressBarVisible) {
			thread.activity.setProgressBarIndeterminateVisibility(false);
		}
		// Re-enables the list that sortResults disabled.
		thread.activity.listView.setEnabled(true);
	}
}
