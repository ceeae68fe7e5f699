/*
 * Holds the outcome of a listing. Its entries list is created empty by the constructor and handed
 * out by reference for callers to fill. File and byte totals start at zero, and the deleted and
 * new entry lists stay null until set.
 */
package app.transfer;

import java.util.ArrayList;
import java.util.List;
import alretor.transfer.client.filechooser.FileEntry;

/**
 * Listing result
 * 
 * 
 */

public class ListingResult {
	
	private List entries = null;
	private long byteCount=0;
	private long fileCount = 0;
	private List<FileEntry> deletedFiles = null;
	private List<FileEntry> newFiles = null;
	
	public ListingResult() {
		entries = new ArrayList();
	}
	public List getEntries() {
		return entries;
	}
	public void setFileCount(long fileCount) {
		this.fileCount = fileCount;
	}
	public void setNewFiles(List<FileEntry> newFiles) {
		this.newFiles = newFiles;
	}
	public List<FileEntry> getNewFiles() {
		return newFiles;
	}
	public void setByteCount(long byteCount) {
		this.byteCount = byteCount;
	}
	public void setDeletedFiles(List<FileEntry> deletedFiles) {
		this.deletedFiles = deletedFiles;
	}
	public long getFileCount() {
		return fileCount;
	}
	public List<FileEntry> getDeletedFiles() {
		return deletedFiles;
	}
	public long getByteCount() {
		return byteCount;
	}
}
