package alretor.transfer.client.filechooser;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread executing the confirmed deletion for {@link ConfirmClickListener}.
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
		// Runs the deletion off the UI thread with the entries and local flag captured at
		// confirmation.
		FileActions.deleteWithConfirm(this.confirm.fileActions, this.confirm.entries, this.confirm.local);
	}
}
