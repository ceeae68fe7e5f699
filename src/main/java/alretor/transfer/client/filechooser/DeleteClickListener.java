package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;

import java.util.List;

import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms the deletion of the selected entries.
 */
class DeleteClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final boolean local;
	final int count;
	final List entries;

	/**
	 * @param fileActions File actions handler invoking the deletion.
	 * @param local       True when dealing with local storage entries.
	 * @param count       Number of entries being deleted.
	 * @param entries     Entries selected for deletion.
	 */
	DeleteClickListener(FileActions fileActions, boolean local, int count, List entries) {
		this.fileActions = fileActions;
		this.local = local;
		this.count = count;
		this.entries = entries;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Open progress dialog
		this.fileActions.progressDialog = this.fileActions.createProgressDialog(
				(this.local ? this.fileActions.browser.getString(R.string.browser_menu_delete_local_wait) : this.fileActions.browser.getString(R.string.browser_menu_delete_wait)),
				ProgressDialog.STYLE_HORIZONTAL);
		// The horizontal style with the entry count as maximum measures progress against the
		// number of entries. The maximum is set before the dialog is shown. Here the local flag
		// only picks the wait message.
		this.fileActions.progressDialog.setMax(this.count);
		this.fileActions.progressDialog.show();
		// Delete
		final DeleteThread thread = new DeleteThread(this);
		thread.start();
	}
}
