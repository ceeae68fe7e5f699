package alretor.transfer.client.core;

import java.util.List;

/** 
 * Listener called by the transfer layer after the transfer of each file
 */
public interface TransferListener {

	/** Upload mode */
	public static final int UPLOAD = 1; 	
	/** Other mode */
	public static final int OTHER = 0; 	

	/** Called before the tranfer is done */
	public void transferTriggered(List files, int method, long size);

	/** Called before the tranfer on a file is started */
	public void transferStarted(Object filename, long contentlength);

	/** called after a packet of data has been read
	@param read number of bytes read in the packet*/
	public void dataRead(long read);

	/** Called if the transfer is cancelled */
	public void transferCancelled();

	/** Called after the transfer on a file is completed */
	public void transferCompleted(Object filename, byte[] serverResponse);

	/** Called if the transfer failed */
	public void transferFailed(ClientException e);

	/** Called when all the transfers are done, regardless of their statuses including a list of filenames */
	public void transferDone(List filenames);

}
