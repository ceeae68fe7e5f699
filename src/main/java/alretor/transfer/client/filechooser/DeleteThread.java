package alretor.transfer.client.filechooser;

/**
 * Background thread executing the actual deletion for {@link DeleteClickListener}.
 */
class DeleteThread extends Thread {

	final DeleteClickListener click;

	/**
	 * @param click Listener that holds the context and files to delete.
	 */
	DeleteThread(DeleteClickListener click) {
		this.click = click;
	}

	@Override
	public void run() {
		// Deletion runs off the UI thread, and the local flag is passed through unchanged.
		this.click.fileActions.deleteFiles(this.click.entries, this.click.local);
	}
}
