package alretor.transfer.client.filechooser;

import android.content.DialogInterface;

import java.util.List;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms a Copy or Cut: the entries go on the clipboard
 */
class ConfirmClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final List entries;
	final boolean local;

	/**
	 * @param fileActions File actions handler invoking the clipboard update.
	 * @param entries     Entries selected for the clipboard.
	 * @param local       True for Copy, false for Cut.
	 */
	ConfirmClickListener(FileActions fileActions, List entries, boolean local) {
		this.fileActions = fileActions;
		this.entries = entries;
		this.local = local;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// The button index is ignored, and no progress dialog is opened here. The clipboard is
		// updated at once on a new thread.
		final ConfirmThread thread = new ConfirmThread(this);
		thread.start();
	}
}
