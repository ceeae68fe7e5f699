package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread executing the actual copy for {@link CopyClickListener}.
 */
class CopyThread extends Thread {

	final CopyClickListener copyClick;
	final String name;

	/**
	 * @param copyClick Listener providing the source entry and action context.
	 * @param name      New name for the copied entry.
	 */
	CopyThread(CopyClickListener copyClick, String name) {
		this.copyClick = copyClick;
		this.name = name;
	}

	@Override
	public void run() {
		// The copy goes into the current folder, or under "/" when there is none. For example,
		// "/docs" and "a.txt" join to "/docs/a.txt" before normalization. The copy keeps the
		// source size and type and takes the current time.
		String dir = "/";
		// Get parent folder
		if (this.copyClick.fileActions.browser.currentFolder != null) {
			dir = this.copyClick.fileActions.browser.currentFolder.getAbsolutePath();
		}
		// Build document clone
		alretor.transfer.client.filechooser.storage.LocalFileEntry clone = new alretor.transfer.client.filechooser.storage.LocalFileEntry(
				this.copyClick.fileActions.browser.normalizePath(dir + "/" + this.name), this.name, System.currentTimeMillis(),
				this.copyClick.entry.getSize(), this.copyClick.entry.getType());
		// Copy
		this.copyClick.fileActions.copyEntry(this.copyClick.entry, clone);
	}
}
