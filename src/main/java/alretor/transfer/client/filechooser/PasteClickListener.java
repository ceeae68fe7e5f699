package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms pasting the clipboard into the target folder
 */
class PasteClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final FileEntry target;

	/**
	 * @param fileActions Actions handler orchestrating clipboard operations.
	 * @param target      Destination folder for paste operations.
	 */
	PasteClickListener(FileActions fileActions, FileEntry target) {
		this.fileActions = fileActions;
		this.target = target;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

		// Open progress dialog
		this.fileActions.progressDialog = this.fileActions.createProgressDialog(
				this.fileActions.browser.getString(R.string.browser_menu_paste_clipboard_wait), ProgressDialog.STYLE_SPINNER);
		// The dialog is assigned to the shared actions helper and shown before the paste thread
		// starts. A later operation replaces this reference.
		this.fileActions.progressDialog.show();
		// Paste
		final PasteThread thread = new PasteThread(this);
		thread.start();
	}
}
