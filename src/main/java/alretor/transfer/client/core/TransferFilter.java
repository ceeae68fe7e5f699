package alretor.transfer.client.core;

/** 
 * Interface to be implemented to allow filter implementation in the transfer
 * One filter can be used during transfer.
 */
public interface TransferFilter {

	/** Method to init the filter */
	public void init(TransferController tc) throws ClientException;

	/** Method to execute the filter */
	public Object execute(Object obj) throws ClientException;

	/** Method to cleanup the filter */
	public void clean();

}
