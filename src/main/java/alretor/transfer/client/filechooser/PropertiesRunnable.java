package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Shows the detailed properties once the background computation finished.
 */
class PropertiesRunnable implements Runnable {

	final PropertiesThread thread;
	final FolderSizeCalculator calculator;

	/**
	 * @param thread     Worker executing the property computation.
	 * @param calculator Helper providing the computed metadata.
	 */
	PropertiesRunnable(PropertiesThread thread, FolderSizeCalculator calculator) {
		this.thread = thread;
		this.calculator = calculator;
	}

	@Override
	public void run() {
		// Runs on the UI thread and passes the finished calculator's total size and counts to the
		// details view.
		this.thread.fileActions.showDetails(
				this.thread.entry,
				this.calculator.getTotalSize(),
				this.calculator.getFileCount(),
				this.calculator.getFolderCount());

	}
}
