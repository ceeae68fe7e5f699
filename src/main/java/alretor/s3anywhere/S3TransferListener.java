package alretor.s3anywhere;

/**
 * Transfer Event listener interface.
 *  
 */
public interface S3TransferListener {

	/**
	 * Implement this method to process transfer events.
	 * @param event Transfer Event object.
	 */
	public void transferOperation(S3TransferEvent event);

}
