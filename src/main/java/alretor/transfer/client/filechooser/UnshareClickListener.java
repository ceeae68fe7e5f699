package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.List;

import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms the unshare operation.
 */
class UnshareClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final List entries;

	/**
	 * @param fileActions File actions handler invoking the unshare.
	 * @param entries     Entries selected for unsharing.
	 */
	UnshareClickListener(FileActions fileActions, List entries) {
		this.fileActions = fileActions;
		this.entries = entries;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Open progress dialog
		this.fileActions.progressDialog = this.fileActions.createProgressDialog(
				this.fileActions.browser.getString(R.string.browser_menu_unshare_wait), ProgressDialog.STYLE_SPINNER);
		// The spinner is shown before the unshare thread starts, and the dialog reference is kept
		// on the shared actions helper.
		this.fileActions.progressDialog.show();
		// Unshare
		final UnshareThread thread = new UnshareThread(this);
		thread.start();
	}
}
