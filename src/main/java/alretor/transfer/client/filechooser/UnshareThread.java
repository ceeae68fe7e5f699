package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread executing the actual unshare for {@link UnshareClickListener}.
 */
class UnshareThread extends Thread {

	final UnshareClickListener unshare;

	/**
	 * @param unshare Listener that holds the context and files to unshare.
	 */
	UnshareThread(UnshareClickListener unshare) {
		this.unshare = unshare;
	}

	@Override
	public void run() {
		// Unsharing runs off the UI thread for the entries captured at click time.
		this.unshare.fileActions.unshareFiles(this.unshare.entries);
	}
}
