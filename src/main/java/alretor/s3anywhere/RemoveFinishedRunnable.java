/*
 * Runs on the UI thread after a removal: it dismisses the progress dialog and reloads the settings
 * views.
 */
package alretor.s3anywhere;

class RemoveFinishedRunnable implements Runnable {
	
	private final RemoveThread thread;
	
	RemoveFinishedRunnable(RemoveThread thread) {
		this.thread = thread;
	}
	
	@Override
	public void run() {
		thread.dialog.dismiss();
		thread.owner.activity.refreshSettings();
	}
	
	
}
