package alretor.transfer.client.filechooser;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.Calendar;
import java.util.List;

import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Confirms the share link creation
 */
class ShareDateClickListener implements DialogInterface.OnClickListener {

	final FileActions fileActions;
	final CheckBox checkBox;
	final Calendar calendar;
	final List entries;

	/**
	 * @param fileActions File actions handler orchestrating share operations.
	 * @param checkBox    UI control indicating whether an expiration date is set.
	 * @param calendar    Calendar containing the chosen expiration date.
	 * @param entries     Entries to include in the share link.
	 */
	ShareDateClickListener(FileActions fileActions, CheckBox checkBox, Calendar calendar, List entries) {
		this.fileActions = fileActions;
		this.checkBox = checkBox;
		this.calendar = calendar;
		this.entries = entries;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Open progress dialog
		this.fileActions.progressDialog = this.fileActions.createProgressDialog(
				this.fileActions.browser.getString(R.string.browser_menu_share_wait), ProgressDialog.STYLE_SPINNER);
		// The spinner is shown before the share thread starts. The check box and calendar are read
		// later on that thread, not at click time, so they hold their values as they are then.
		this.fileActions.progressDialog.show();
		// Share
		final ShareTextThread thread = new ShareTextThread(this);
		thread.start();
	}
}
