/*
 * Carries the result of comparing two folders, as returned by Sync.processMirrorStatus: a list of
 * discrepancies plus item counts and file lists for each side. The discrepancy list is created
 * empty in the constructor and filled through the live list getDiffStatus returns, while both file
 * lists stay null until set.
 */
package alretor.transfer.client.sync;

import java.util.ArrayList;
import java.util.List;

import alretor.transfer.client.filechooser.TFile;

public class MirrorStatus {
	private List diffStatus = null;
	private long remoteItems = 0;
	private long localItems = 0;
	
	private List<TFile> remoteFiles = null;
	private List<TFile> localFiles = null;

	public MirrorStatus() {
		diffStatus = new ArrayList();
	}
	
	public List getDiffStatus() {
		return diffStatus;
	}

	public long getRemoteItems() {
		return remoteItems;
	}

	public void setRemoteItems(long remoteItems) {
		this.remoteItems = remoteItems;
	}

	public long getLocalItems() {
		return localItems;
	}

	public void setLocalItems(long localItems) {
		this.localItems = localItems;
	}

	public List<TFile> getRemoteFiles() {
		return remoteFiles;
	}

	public void setRemoteFiles(List<TFile> remoteFiles) {
		this.remoteFiles = remoteFiles;
	}

	public List<TFile> getLocalFiles() {
		return localFiles;
	}

	public void setLocalFiles(List<TFile> localFiles) {
		this.localFiles = localFiles;
	}

}
