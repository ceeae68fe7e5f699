/*
 * Gathers counts of items, files and folders, plus the total and the largest size, for one folder
 * or a selection. Both countFiles variants begin with reset, so results never carry over between
 * calls. For an S3FileSystem the folder is listed once with its delimiter turned off, and every
 * returned entry is counted. For any other file system, countFilesRecursively walks listFiles and
 * counts each directory it enters as one item and one folder.
 */
package alretor.transfer.client.filechooser;

import java.util.Iterator;
import java.util.List;

import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.transfer.client.util.LogHelper;

public class TFileStats {

	public static final String TAG = TFileStats.class.getName();
	
	// Statistics
	private long items = 0;
	private long fileItems = 0;
	private long folderItems = 0;
	private long size = 0;
	private TFile folder = null;
	private long maxsize = 0;
	private TFileSystem fs = null;
	
	/**
	 * Constructor
	 * @param fs
	 */
	public TFileStats(TFileSystem fs){
		this.fs = fs;
	}
	
	/**
	 * Getter of items
	 * @return the items
	 */
	public long getItems(){
		return this.items;
	}
	
	/**
	 * Getter of fileItems
	 * @return the fileItems
	 */
	public long getFileItems(){
		return this.fileItems;
	}
	
	/**
	 * Getter of folderItems
	 * @return the folderItems
	 */
	public long getFolderItems(){
		return this.folderItems;
	}
	
	/**
	 * Getter of size
	 * @return the size
	 */
	public long getSize(){
		return this.size;
	}
	
	public long getMaxSize(){
		return this.maxsize;
	}
	
	/**
	 * Getter of folder
	 * @return the folder
	 */
	public TFile getFolder(){
		return this.folder;
	}
	
	/**
	 * Reset the statistics
	 */
	public void reset() {
		this.items = 0;
		this.fileItems = 0;
		this.folderItems = 0;
		this.size = 0;
		this.maxsize = 0; 
	}
	
	/**
	 * Count files in a folder
	 * @param directory
	 */
	public void countFiles(TFile directory) {
		reset();
		folder = directory;
		
		// The finally block turns the delimiter back on even when listing throws, so later
		// listings run with it enabled. Counts gathered before an exception are kept.
		if (fs instanceof S3FileSystem) {
			((S3FileSystem) fs).setDelimiterEnabled(false);
			
			try {
				List<TFile> flatfiles = fs.listTFiles(directory);
				for (TFile file : flatfiles) {
		
					this.items ++;
					// Type 1: directory
					if (file.getType() == 1) {
						this.folderItems ++;
					} else {
						this.fileItems ++;
					}
					long s = file.getSize();
					this.size += s;
					// With >=, a tie only rewrites maxsize with an equal value; sizes 10, 40, 40
					// leave size 90 and maxsize 40.
					if (s >= this.maxsize) {
						this.maxsize = s;
					}
					
				}
			} catch (Exception ex) {
				LogHelper.e(TAG, ex.getMessage(), ex);
			}
			finally {
				((S3FileSystem) fs).setDelimiterEnabled(true);
			}
		}
		else {
			countFilesRecursively(directory);
		}
		LogHelper.d(TAG,"Folder size: "+ getSize() + " bytes, "+ getFileItems() + " files, "+ getFolderItems()+" folders in "+directory.getAbsolutePath());
	}
	
	/**
	 * Count files in a list of items
	 * @param sitems
	 */
	public void countFiles(List<TFile> sitems) {
		// Loose files count once each. Directories are expanded, so each directory also counts as
		// one item and one folder. A null list leaves every counter at zero and logs nothing.
		reset();
		if (sitems != null) {
			Iterator<TFile> it = sitems.iterator();
			while (it.hasNext()) {
				TFile lFile = (TFile) it.next();
				if (lFile.getType() == 1) {
					// Search recursively
					countFilesRecursively(lFile);
				} else {
					this.items ++;
					this.fileItems ++;
					long s = lFile.getSize();
					this.size += s;
					if (s >= this.maxsize) {
						this.maxsize = s;
					}
				}
			}
			LogHelper.d(TAG,"Size: "+ getSize() + " bytes, "+ getFileItems() + " files, "+ getFolderItems()+" folders for "+sitems.size()+" items");
		}
	}

	/**
	 * Count files in a folder recursively
	 * @param file
	 */
	private void countFilesRecursively(TFile file) {
		// The directory passed in counts before its children: a folder holding files of 5 and 7
		// bytes gives items 3, folderItems 1, fileItems 2, size 12, maxsize 7. A null or empty
		// listing counts only the directory.
		if (file.getType() == 1) {
			this.items++;
			this.folderItems ++;
			List<TFile> files = fs.listFiles(file);
			if(files != null && files.size() > 0){
				Iterator<TFile> it2 = files.iterator();
				while (it2.hasNext()) {
					TFile f = (TFile) it2.next();
					if (f.getType() == 1) {
						countFilesRecursively(f);
					} else {
						this.items++;
						this.fileItems ++;
						this.size += f.getSize();
						if (f.getSize() >= this.maxsize) {
							this.maxsize = f.getSize();
						}
					}
				}
			}
		} else {
			this.items++;
			this.fileItems ++;
			this.size += file.getSize();
			if (file.getSize() >= this.maxsize) {
				this.maxsize = file.getSize();
			}
		}
	}
	
}
