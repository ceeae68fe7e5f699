package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Hands the file/folder statistics computed in the background thread back on the UI thread.
 */
class StatsResultRunnable implements Runnable {

	final ComputeStatsThread computeThread;
	final int files;
	final int folders;

	/**
	 * @param computeThread Worker that computed the statistics.
	 * @param files         Number of files contained within the selection.
	 * @param folders       Number of directories contained within the selection.
	 */
	StatsResultRunnable(ComputeStatsThread computeThread, int files, int folders) {
		this.computeThread = computeThread;
		this.files = files;
		this.folders = folders;
	}

	@Override
	public void run() {
		// Runs on the UI thread through the list view. It passes the totals and the original
		// selection to the delete confirmation.
		this.computeThread.fileActions.showDeleteConfirm(this.computeThread.entries, this.files, this.folders, this.computeThread.local);
	}
}
