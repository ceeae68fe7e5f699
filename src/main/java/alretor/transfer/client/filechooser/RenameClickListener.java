package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms the rename operation
 */
class RenameClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final EditText input;
	final String suffix;
	final FileEntry entry;

	/**
	 * @param fileActions File actions handler invoking the rename.
	 * @param input       Text field collecting the new base name.
	 * @param suffix      Text appended to the entered name.
	 * @param entry       Source file entry being renamed.
	 */
	RenameClickListener(FileActions fileActions, EditText input, String suffix, FileEntry entry) {
		this.fileActions = fileActions;
		this.input = input;
		this.suffix = suffix;
		this.entry = entry;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The entered name is checked before the suffix is appended, so a blank input is always
		// rejected.
		String name = this.input.getText().toString();
		String target = name + this.suffix;
		if (name == null || name.length() <= 0) {
			this.fileActions.browser.showMessage(this.fileActions.browser.getString(R.string.browser_menu_entry_empty_error), null);
		} else {
			// Open progress dialog
			this.fileActions.progressDialog = this.fileActions.createProgressDialog(
					this.fileActions.browser.getString(R.string.browser_menu_rename_wait), ProgressDialog.STYLE_SPINNER);
			// The spinner is shown before the rename thread starts. Its reference stays on the
			// shared actions helper.
			this.fileActions.progressDialog.show();
			// Rename
			final RenameThread thread = new RenameThread(this, target);
			thread.start();
		}
	}
}
