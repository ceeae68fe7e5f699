/*
 * Confirm-button listener for removing a profile: it shows a spinner dialog and runs the removal
 * on a RemoveThread, keeping saveServer off the UI thread.
 */
package alretor.s3anywhere;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Handler;

class RemoveClickListener implements DialogInterface.OnClickListener {
	
	final SettingsActivity activity;
	final String alias;
	final String value;
	final boolean flag;
	
	
	RemoveClickListener(SettingsActivity activity, String alias, String value, boolean flag) {
		this.activity = activity;
		this.alias = alias;
		this.value = value;
		this.flag = flag;
	}
	
	
	@Override
	public void onClick(final DialogInterface dialog1, int whichButton) {
		// Created on the UI thread that runs onClick, so RemoveThread can post the dismiss and
		// refresh back to it.
		final Handler handler = new Handler(); 
    	final ProgressDialog dialog = new ProgressDialog(activity);
    	dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setMessage(activity.getString(R.string.settings_remove_progress));
		dialog.show();
		RemoveThread thread = new RemoveThread(this, handler, dialog);
		thread.start();
	}
  
	
}
