package alretor.transfer.client.core;

/** 
 * Listener called by the transfer layer after the processing of files in local folder
 */
public interface CompressListener {

	/** Called before the compress is started */
	public void compressStarted(Object filename, long contentlength);

	/** Called after a packet of data has been compressed */
	public void dataCompressed(long compressed);

	/** Called after the compress is completed */
	public void compressCompleted(Object filename, long compressresult);

	/** Called if the compress is cancelled */
	public void compressCancelled();

	/** Called if the compress failed */
	public void compressFailed(ClientException e);

}
