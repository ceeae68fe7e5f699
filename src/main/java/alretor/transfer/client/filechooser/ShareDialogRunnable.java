/*
 * Shows a finished share link in a dialog with a single OK button. It runs once ShareTextThread
 * has built a non-empty link and posted it to the list view, so the dialog is built on the UI
 * thread.
 */
package alretor.transfer.client.filechooser;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import alretor.s3anywhere.R;

/**
 * Presents the generated share link to the user.
 */
class ShareDialogRunnable implements Runnable {

	final ShareTextThread shareThread;
	final String text;

	/**
	 * @param shareThread Worker that generated the link.
	 * @param text        Share link displayed in the dialog.
	 */
	ShareDialogRunnable(ShareTextThread shareThread, String text) {
		this.shareThread = shareThread;
		this.text = text;
	}

	@Override
	public void run() {
		// The activity is reached through the share thread's listener and its FileActions, so the
		// dialog uses the same activity that started the share.
		FileBrowserActivity browser = this.shareThread.share.fileActions.browser;
		LayoutInflater factory = LayoutInflater.from(browser);
		View textEntryView = factory.inflate(R.layout.singletext_dialog, null);
		TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
		textView.setText(this.text);
		EditText txt = (EditText) textEntryView.findViewById(R.id.dialog_edit);
		txt.setText(this.text);
		// The edit field gets the same text but is hidden, so only the TextView shows the link.
		txt.setVisibility(View.GONE);
		AlertDialog.Builder builder = new AlertDialog.Builder(browser);
		builder.setTitle(browser.getString(R.string.browser_menu_share));
		builder.setView(textEntryView);
		// AlertDialog buttons dismiss the dialog on their own, so the empty listener just closes
		// it.
		builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		builder.show();
	}
}
