package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread putting the confirmed entries on the clipboard for {@link ConfirmClickListener}.
 */
class ConfirmThread extends Thread {

	final ConfirmClickListener confirm;

	/**
	 * @param confirm Listener that captured the entries and context to operate on.
	 */
	ConfirmThread(ConfirmClickListener confirm) {
		this.confirm = confirm;
	}

	@Override
	public void run() {
		// Copy (local true) puts the entries on the clipboard to copy, Cut (false) to move.
		this.confirm.fileActions.updateClipboard(this.confirm.entries, this.confirm.local);
	}
}
