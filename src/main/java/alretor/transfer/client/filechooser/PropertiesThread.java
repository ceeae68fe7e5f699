package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread computing detailed properties (size, counts) before showing them.
 */
class PropertiesThread extends Thread {

	final FileEntry entry;
	final FileActions fileActions;

	/**
	 * @param fileActions File actions handler sharing context for the operation.
	 * @param entry       File or folder whose details are requested.
	 */
	PropertiesThread(FileActions fileActions, FileEntry entry) {
		this.fileActions = fileActions;
		this.entry = entry;
	}

	@Override
	public void run() {
		FolderSizeCalculator calculator = new FolderSizeCalculator(this.fileActions.browser.fileSystem);
		// Size, file count and folder count are computed for a single entry, off the UI thread.
		calculator.calculate(entry);
		// Close progress dialog
		if (this.fileActions.progressDialog != null && this.fileActions.progressDialog.isShowing()) {
			// The wait dialog closes before the details are posted.
			this.fileActions.progressDialog.dismiss();
		}
		// Run UI task.
		this.fileActions.browser.listView.post(new PropertiesRunnable(this, calculator));
	}
}
