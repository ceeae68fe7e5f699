/*
 * Restarts a TransferController after a failed transfer. The constructor registers this object as
 * one of the controller's transfer listeners, so the controller's callbacks set or clear the
 * volatile cancelled and failed flags. run() then polls every period seconds and calls begin()
 * when the controller reports COMPLETED_STATUS, a failure was recorded and no cancel was.
 * setAbort(true) ends the loop.
 */
package alretor.transfer.client.core;

import java.util.List;

import alretor.transfer.client.util.LogHelper;

/**
* Monitors failures (cancel or exception) generated during 
* file transfer and restarts the Controller if necessary.
*/
public class Monitor implements TransferListener, Runnable {

	private static final String TAG = Monitor.class.getName();

	private volatile boolean cancelled = false;
	private volatile boolean failed = false;
	private volatile boolean abort = false;
	private TransferController controller = null;
	private long time = 15000;

	/** Creates the Monitor */
	public Monitor(TransferController tc, int period) {
		// The period is in seconds: 30 gives 30000 ms between polls.
		this.time = period * 1000;
		this.controller = tc;
		this.controller.addTransferListener(this);
	}

	/** {@inheritDoc} */
	public void dataRead(long read) {
	}

	/** {@inheritDoc} */
	public void transferCancelled() {
		this.cancelled = true;
	}

	/** {@inheritDoc} */
	public void transferCompleted(Object source, byte[] response) {
	}

	/** {@inheritDoc} */
	public void transferDone(List files) {
		// Clearing both flags here and on a new trigger means a failure causes a restart only if
		// no transferDone or transferTriggered arrives before the next poll.
		this.cancelled = false;
		this.failed = false;
	}

	/** {@inheritDoc} */
	public void transferFailed(ClientException e) {
		this.failed = true;
	}

	/** {@inheritDoc} */
	public void transferStarted(Object source, long contentlength) {}

	/** {@inheritDoc} */
	public void transferTriggered(List files, int method, long size) {
		this.cancelled = false;
		this.failed = false;
	}

	/** {@inheritDoc} */
	public void run() {
		LogHelper.i(TAG, "Monitor running ("+(this.time / 1000)+"s)");
		while(!this.abort) {
			// Restart only once the controller has finished, so a running transfer is never
			// restarted, and never after a user cancel.
			if (this.controller.getStatus() == TransferController.COMPLETED_STATUS && 
			   (!this.cancelled) && this.failed) {
				LogHelper.i(TAG, "Failure detected, restarting");
				this.controller.begin();
			}
			try {
				// An interrupt is swallowed and the loop goes on, and abort is checked only after
				// the sleep, so stopping can take up to one full period.
				Thread.currentThread().sleep(this.time);
			} catch(InterruptedException ie) {
			}
		}
	}
	
	/** Sets the abort flag */
	public void setAbort(boolean abort) {
		this.abort = abort;
	}
}
