package alretor.transfer.client.core;

/** 
 * Listener called by the transfer layer and called whenever a protocol request or response is available.
 */
public interface ProtocolListener {

	/** called when a request is being sent */
	public void requestSent(Object s);

	/** called when a response is received */
	public void responseReceived(Object s);

}
