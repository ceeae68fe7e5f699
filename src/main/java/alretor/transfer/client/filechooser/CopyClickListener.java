package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms the copy operation
 */
class CopyClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final EditText input;
	final FileEntry entry;

	/**
	 * @param fileActions File actions handler invoking the operation.
	 * @param input       Text field collecting the new file name.
	 * @param entry       Source file entry being copied.
	 */
	CopyClickListener(FileActions fileActions, EditText input, FileEntry entry) {
		this.fileActions = fileActions;
		this.input = input;
		this.entry = entry;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String target = this.input.getText().toString();
		// Only an empty name is rejected. The error message is shown and no copy starts.
		if (target == null || target.length() <= 0) {
			this.fileActions.browser.showMessage(this.fileActions.browser.getString(R.string.browser_menu_entry_empty_error), null);
		} else {
			// Open progress dialog
			this.fileActions.progressDialog = this.fileActions.createProgressDialog(
					this.fileActions.browser.getString(R.string.browser_menu_copy_wait), ProgressDialog.STYLE_SPINNER);
			// The dialog is assigned to the shared actions helper and shown before the copy thread
			// starts, so it is already in place when the copy runs.
			this.fileActions.progressDialog.show();
			// Copy
			final CopyThread thread = new CopyThread(this, target);
			thread.start();
		}
	}
}
