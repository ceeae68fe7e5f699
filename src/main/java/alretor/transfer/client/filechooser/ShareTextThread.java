package alretor.transfer.client.filechooser;

import java.util.Date;

import alretor.transfer.client.filechooser.FileBrowserActivity.FileActions;

/**
 * Background thread that generates the share link and notifies the UI.
 */
class ShareTextThread extends Thread {

	final ShareDateClickListener share;

	/**
	 * @param share Listener capturing context and selected expiration date.
	 */
	ShareTextThread(ShareDateClickListener share) {
		this.share = share;
	}

	@Override
	public void run() {
		Date d = null;
		// Get date
		if (this.share.checkBox.isChecked()) {
			// An unchecked box leaves the date null, and null is what gets passed to the link
			// builder.
			d = this.share.calendar.getTime();
		}
		// Build and join share text
		String text = FileBrowserActivity.joinLines(this.share.fileActions.createShareLink(
				this.share.entries, d));
		// A null or empty result posts no dialog.
		if (text != null && text.length() > 0) {
			// Run UI task.
			this.share.fileActions.browser.listView.post(new ShareDialogRunnable(this, text));
		}
	}
}
