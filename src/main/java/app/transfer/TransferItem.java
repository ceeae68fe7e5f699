/*
 * Pairs a source and a target entry, either of which may be null, with an integer action that
 * starts at 0; TransferPlan.populate reads actions 1, 2 and 3.
 */
package app.transfer;

import alretor.transfer.client.filechooser.FileEntry;

/**
 * Transfer item
 * 
 * 
 */

public class TransferItem {
	
	private int action = 0;
	private FileEntry source = null;
	private FileEntry target = null;
	
	public TransferItem(FileEntry sourceEntry, FileEntry targetEntry) {
		this.source = sourceEntry;
		this.target = targetEntry;
	}
	
	public FileEntry getSource() {
		return source;
	}
	
	public void setAction(int action) {
		this.action = action;
	}
	
	public FileEntry getTarget() {
		return target;
	}

	public int getAction() {
		return action;
	}	
}
