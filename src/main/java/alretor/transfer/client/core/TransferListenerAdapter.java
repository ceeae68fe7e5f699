/*
 * Gives every TransferListener callback an empty body, so a listener can extend this class and
 * override only the events it needs.
 */
package alretor.transfer.client.core;

import java.util.List;

/** 
 * Empty implementation of TransferListener.
 */
public class TransferListenerAdapter implements TransferListener {

	public void transferTriggered(List files, int method, long size) {
	}

	public void transferStarted(Object filename, long contentlength) {
	}

	public void dataRead(long read) {
	}

	public void transferCancelled() {
	}

	public void transferCompleted(Object filename, byte[] serverResponse) {
	}

	public void transferFailed(ClientException e) {
	}

	public void transferDone(List filenames) {
	}

}
