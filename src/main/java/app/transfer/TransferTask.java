/*
 * Contract for a transfer operation: a cancel flag, local and remote file systems, a status code,
 * a name, a listing result whose retrieval may throw, and destination and root entries.
 * TransferPlan objects attach to it as owner and as listeners.
 */
package app.transfer;

import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;

/**
 * Interface for transfer operations
 * 
 * 
 */

public interface TransferTask {
	
	public void setCancelled(boolean cancelled);
	public boolean isCancelled();
	public FileSystem getLocalModel();
	public FileSystem getRemoteModel();
	public void addListener(TransferPlan transferPlan);
	public void removeListener(TransferPlan transferPlan);
	public int getStatus();
	public void setOwner(TransferPlan transferPlan);
	public String getName();
	public ListingResult getResult() throws Exception;
	public FileEntry getDestination();
	public FileEntry getRootFile();
}
