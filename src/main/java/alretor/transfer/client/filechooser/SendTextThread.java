package alretor.transfer.client.filechooser;

import android.content.Intent;

import java.util.Date;

import app.crypto.Logger;
import alretor.s3anywhere.R;
import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Generates the share link and launches an intent to send it through installed apps.
 */
class SendTextThread extends Thread {

	final SendClickListener send;

	/**
	 * @param send Listener capturing the selected entries and expiration date.
	 */
	SendTextThread(SendClickListener send) {
		this.send = send;
	}

	@Override
	public void run() {
		Date d = null;
		// Get date
		if (this.send.checkBox.isChecked()) {
			d = this.send.calendar.getTime();
		}
		// Build and join share text
		String text = FileBrowserActivity.joinLines(this.send.fileActions.createShareLink(
				this.send.entries, d));
		// Nothing is sent when the joined link text is null or empty.
		if (text != null && text.length() > 0) {
			try {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				// The share link grants access to the files, so it is not logged
				Logger.info(FileBrowserActivity.TAG, "Send: (text/*)");
				intent.putExtra(Intent.EXTRA_TEXT, text);
				intent.setType("text/*");
				// The chooser offers every app that accepts a text send. Request code 1 tags the
				// result returned to the browser.
				this.send.fileActions.browser.startActivityForResult(Intent.createChooser(intent,
						this.send.fileActions.browser.getResources().getString(R.string.browser_menu_send)),
						1);
			} catch (Exception e) {
				// Any failure while building or starting the intent is logged and reported to the
				// user with its message.
				Logger.error(FileBrowserActivity.TAG, "Cannot send", e);
				this.send.fileActions.browser.showMessage(
						this.send.fileActions.browser.getString(R.string.browser_menu_send_error), e.getMessage());
			}
		}
	}
}
