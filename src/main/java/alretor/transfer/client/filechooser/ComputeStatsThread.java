package alretor.transfer.client.filechooser;

import java.util.Iterator;
import java.util.List;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Computes file and folder statistics for a selection on a worker thread.
 */
class ComputeStatsThread extends Thread {

	final boolean local;
	final FileActions fileActions;
	final List entries;

	/**
	 * @param fileActions Parent actions helper coordinating operations.
	 * @param entries     File entries to inspect for stats.
	 * @param local       True when dealing with local storage.
	 */
	ComputeStatsThread(FileActions fileActions, List entries, boolean local) {
		this.fileActions = fileActions;
		this.entries = entries;
		this.local = local;
	}

	@Override
	public void run() {
		// Compute files & folders
		int files = 0;
		int folders = 0;
		// A null or empty selection yields zero files and zero folders and still reaches the
		// confirmation.
		if (this.entries != null && this.entries.size() > 0) {
			for (Iterator it = this.entries.iterator(); it.hasNext(); ) {
				FileEntry entry = (FileEntry) it.next();
				// Each entry gets its own calculator, and its counts are added to the running
				// totals.
				FolderSizeCalculator calculator = new FolderSizeCalculator(this.fileActions.browser.fileSystem);
				calculator.calculate(entry);
				files += calculator.getFileCount();
				folders += calculator.getFolderCount();
			}
		}
		// Close progress dialog
		if (this.fileActions.progressDialog != null && this.fileActions.progressDialog.isShowing()) {
			// The wait dialog closes before the confirmation is posted to the UI thread.
			this.fileActions.progressDialog.dismiss();
		}
		// Run UI task.
		this.fileActions.browser.listView.post(new StatsResultRunnable(this, files, folders));
	}
}
