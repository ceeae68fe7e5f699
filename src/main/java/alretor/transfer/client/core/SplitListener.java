package alretor.transfer.client.core;

/** 
 * Listener called by the transfer or compress layer after files are split or upload of splitted files
 */
public interface SplitListener {

	/** Called before a splitsting is done or file uploaded */
	public void splitTriggered(Object filename, long contentlength, long chunksize, long numberofchunks, String mode);

	/** Called before a split is started */
	public void splitStarted(int splitIndex, long splittedcontentlength);

	/** Called after a packet of data has been read */
	public void dataSplit(long read);

	/** Called after the split is completed */
	public void splitCompleted(int splitIndex);

	/** Called if the split failed */
	public void splitFailed(int splitIndex, ClientException ce);

}
