package alretor.transfer.client.core;

import alretor.transfer.client.util.Conf;

/** 
 * Interface to be implemented to for powerClient interface  
 */
public interface TransferUI {

	/** Initializes the transfer UI taking Settings in Conf and Controller in TransferController. Returns true if the UI will be launched on start */
	public boolean init(Conf POWERCLIENT, TransferController ptc);

	/** Starts the transfer UI */
	public void start();

	/** Stops the transfer UI */
	public void stop();

}
