package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread executing the rename task for {@link RenameClickListener}.
 */
class RenameThread extends Thread {

	final RenameClickListener renameClick;
	final String name;

	/**
	 * @param renameClick Listener providing the entry to rename.
	 * @param name        New name for the entry.
	 */
	RenameThread(RenameClickListener renameClick, String name) {
		this.renameClick = renameClick;
		this.name = name;
	}

	@Override
	public void run() {
		String dir = "/";
		// For type 0 the parent is cut from the entry path. For "/docs/a.txt" (11 chars), minus
		// "a.txt" (5) and the slash, pos is 5, giving "/docs". When pos is 0, dir stays "/".
		if (this.renameClick.entry.getType() == 0) {
			// Search parent folder
			int pos = this.renameClick.entry.getAbsolutePath().length() - this.renameClick.entry.getName().length() - 1;
			if (pos > 0) {
				dir = this.renameClick.entry.getAbsolutePath().substring(0, pos);
			}
		}
		// Get parent folder
		if (this.renameClick.fileActions.browser.currentFolder != null) {
			// When a current folder is set, it replaces the parent found above.
			dir = this.renameClick.fileActions.browser.currentFolder.getAbsolutePath();
		}
		// Build document clone
		alretor.transfer.client.filechooser.storage.LocalFileEntry clone = new alretor.transfer.client.filechooser.storage.LocalFileEntry(
				this.renameClick.fileActions.browser.normalizePath(dir + "/" + this.name), this.name, System.currentTimeMillis(),
				this.renameClick.entry.getSize(), this.renameClick.entry.getType());
		// Rename
		this.renameClick.fileActions.renameEntry(this.renameClick.entry, clone);
	}
}
