package alretor.transfer.client.core;

/** 
 * Listener called by the transfer layer after the processing of files in local folder
 */
public interface FilterListener {

	/** Called before the filter is started */
	public void filterStarted(Object filename, String filtername, Object filterparams);

	/** Called after a packet of data has been filtered */
	public void dataFiltered(long compressed);

	/** Called after the filter is completed */
	public void filterCompleted(Object filename, String filtername);

	/** Called if the filter failed */
	public void filterFailed(ClientException e);

}
