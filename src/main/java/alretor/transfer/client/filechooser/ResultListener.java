/*
 * Callback pair that receives ActionResult outcomes, registered on a FileSystem through
 * addListener.
 */
package alretor.transfer.client.filechooser;

/**
 * Result listener interface.
 */
public interface ResultListener
{
	public abstract void onSuccess(ActionResult result);
	
	public abstract void onFailure(ActionResult result);
}
