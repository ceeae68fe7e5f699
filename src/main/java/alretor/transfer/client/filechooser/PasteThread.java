package alretor.transfer.client.filechooser;

/**
 * Background thread executing the paste operation for {@link PasteClickListener}.
 */
class PasteThread extends Thread {

	final PasteClickListener paste;

	/**
	 * @param paste Listener that supplied the target folder and context.
	 */
	PasteThread(PasteClickListener paste) {
		this.paste = paste;
	}

	@Override
	public void run() {
		// Pastes the clipboard into the chosen folder, off the UI thread.
		this.paste.fileActions.pasteClipboard(this.paste.target);
	}
}
