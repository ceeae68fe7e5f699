/*
 * Background thread that removes a profile through saveServer, then posts RemoveFinishedRunnable
 * to the handler so the dialog closes on the UI thread.
 */
package alretor.s3anywhere;

import android.app.ProgressDialog;
import android.os.Handler;

class RemoveThread extends Thread {
	
	final RemoveClickListener owner;
	final Handler handler;
	final ProgressDialog dialog;
	
	
	RemoveThread(RemoveClickListener owner, Handler handler, ProgressDialog dialog) {
		super();
		this.owner = owner;
		this.handler = handler;
		this.dialog = dialog;
	}


	@Override
	public void run(){
		owner.activity.saveServer(owner.alias, owner.value, owner.flag);
		handler.post(new RemoveFinishedRunnable(this));
	}
}
