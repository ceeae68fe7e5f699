/*
 * Sorts a list of TransferItem pairs into separate work lists, such as directories and files to
 * send, entries to delete on either side and downloads to fetch. Each list is chosen by a mode,
 * the item's action and the entry's type. configure stores the two roots and the totals and clears
 * the lists. populate clears them again and fills them, using the roots to rebuild some entries
 * under the other root. Each entry placed in a list is also registered in a map with a fresh
 * IndexHolder, which findEntry returns later.
 */
package app.transfer;

import app.crypto.AppUtils;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Plan for transfer.
 *
 *
 */

public class TransferPlan implements Serializable  {
	
	/**
	 * All lists stay null until reset runs through configure or populate, so getters called
	 * earlier return null.
	 */
	private List localDirs = null;
	private List localFiles = null;
	private List localDownloads = null;
	private List remoteDirs = null;
	private List remoteFiles = null;
	private List remoteDeletes = null;
	private List localDeletes = null;
	private List remoteDeleteDirs = null;
	private List transferItems = null;
	private List localDeleteTargets = null;
	
	/**
	 * Keyed by the entry objects themselves, so lookups depend on how FileEntry defines equals and
	 * hashCode; registering an entry equal to an earlier one replaces its holder.
	 */
	private HashMap<Object, IndexHolder> entriesByKey = null;
	
	private FileEntry sourceRoot = null;
	private FileEntry targetRoot = null;
	private long totalBytes = 0;
	private long fileCount = 0;
	
	private String name = null;
	private String path = null;
	
	/**
	 * Set by reset and never cleared, so it tells whether the lists have been allocated at least
	 * once.
	 */
	private boolean initialized = false;
	private boolean recursive = false;
	
	/**
	 * Constructor.
	 */
	public TransferPlan() {
	}
	
	/**
	 * Does nothing before the first reset, while the map is still null, and ignores null keys and
	 * holders.
	 */
	private void registerEntry(Object key, IndexHolder holder) {
		if (entriesByKey == null || key == null || holder == null) {
			return;
		}
		entriesByKey.put(key, holder);
	}
	public List getTransferItems() {
		return transferItems;
	}
	
	public FileEntry getTargetRoot() {
		return targetRoot;
	}  
	public long getTotalBytes() {
		return totalBytes;
	}
	
	public List getRemoteFiles() {
		return remoteFiles;
	} 
	
	/**
	 * Allocates new lists and a new map; callers still holding the old lists keep the old
	 * contents.
	 */
	public void reset() {
		localDirs = new ArrayList();
		localFiles = new ArrayList();
		localDownloads = new ArrayList();
		remoteDirs = new ArrayList();
		remoteFiles = new ArrayList();
		transferItems = new ArrayList();
		remoteDeletes = new ArrayList();
		localDeletes = new ArrayList();
		remoteDeleteDirs = new ArrayList();
		localDeleteTargets = new ArrayList();
		entriesByKey = new HashMap<Object, IndexHolder>();
		initialized = true;
	}
	
	/**
	 * Returns null before any reset, for a null key, or for an entry that populate did not
	 * register.
	 */
	public IndexHolder findEntry(Object key) {
		if (entriesByKey == null || key == null) {
			return null;
		}
		return entriesByKey.get(key);
	}
	
	public boolean isRecursive() {
		return recursive;
	} 
	public boolean isInitialized() {
		return initialized;
	}
	
	public void setPath(String path) {
		this.path = path;
	}
	
	/**
	 * The parameter shadows the transferItems field, which is why rebuilt entries go through
	 * this.transferItems. populate starts with reset, and the cases that rebuild entries read the
	 * roots, so configure must come first. Items whose action or entry type the chosen mode does
	 * not handle add nothing, and a mode other than 0, 1 or 2 leaves every list empty.
	 */
	public void populate(List transferItems, int mode) {
		reset();
		if (transferItems != null && transferItems.size() > 0) {
			Iterator it = transferItems.iterator();
			// Mode 1: from the source side
			if (mode == 1) {
				while (it.hasNext()) {
					TransferItem item = (TransferItem) it.next();
					
					// Put entries from the source 
					FileEntry transferEntry = item.getSource();
					// Action 2 sends the source side: type 0 entries go to localDirs and type 1
					// entries to localFiles.
					if (transferEntry != null && item.getAction() == 2) {
						if (transferEntry.getType() == 0) {
							localDirs.add(transferEntry);
							IndexHolder holder = new IndexHolder();
							registerEntry(transferEntry, holder);
						} else if (transferEntry.getType() == 1) {
							localFiles.add(transferEntry);
							
							IndexHolder holder = new IndexHolder();
							registerEntry(transferEntry, holder);
						}
					}
					
					// Entries of the target to delete
					FileEntry selectionEntry = item.getTarget();
					if (selectionEntry != null) {
						// Action 1 on the target side: type 0 entries become delete targets, while
						// a type 1 entry becomes a download named by its path under the target
						// root.
						if (item.getAction() == 1) {
							if (selectionEntry.getType() == 0) {
								localDeleteTargets.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							} else if (selectionEntry.getType() == 1) {
								// Build an entry from the source root named by the path relative to the target root
								PathComparator pathComparator = new PathComparator(sourceRoot, targetRoot);
								// Example: with target root /t and entry /t/a/b.txt the relative
								// path is a/b.txt, which after collapseSlashes becomes the
								// alternate name of a clone of the source root.
								String relativePath = pathComparator.relativePath(selectionEntry.getAbsolutePath(), getTargetRoot().getAbsolutePath());
								FileEntry cachedSourceRoot = sourceRoot.asClone();
								// Set relative path as name (cached entry)
								cachedSourceRoot.setAlternateName(AppUtils.collapseSlashes(relativePath));
								localDownloads.add(cachedSourceRoot);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(cachedSourceRoot, holder);
							}
						}
						// Only type 0 entries are handled for action 3 here; a type 1 entry with
						// this action lands in no list.
						if (item.getAction() == 3) {
							if (selectionEntry.getType() == 0) {
								localDeletes.add(selectionEntry);
								// Also added to the delete targets
								localDeleteTargets.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							} 
						}
					}
				}
				
			// Mode 0: from the target side
			} else if (mode == 0) {
				while (it.hasNext()) {
					TransferItem item = (TransferItem) it.next();
					// Put entries from the target
					FileEntry transferEntry = item.getTarget();
					// Mirror of mode 1 with the sides swapped: target entries with action 2 go to
					// remoteDirs or remoteFiles.
					if (transferEntry != null && item.getAction() == 2) {
						if (transferEntry.getType() == 0) {
							remoteDirs.add(transferEntry);
							IndexHolder holder = new IndexHolder();
							registerEntry(transferEntry, holder);
						} else if (transferEntry.getType() == 1) {
							remoteFiles.add(transferEntry);
							
							IndexHolder holder = new IndexHolder();
							registerEntry(transferEntry, holder);
						}
					}
					// Entries of the source to delete
					FileEntry selectionEntry = item.getSource();
					if (selectionEntry != null) {
						// Action 1 on the source side: type 0 entries go to remoteDeletes, and a
						// type 1 entry is rebuilt under the target root.
						if (item.getAction() == 1) {
							if (selectionEntry.getType() == 0) {
								remoteDeletes.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							} else if (selectionEntry.getType() == 1) {
								// Build the corresponding entry under the target root, then add it to the transfer items
								PathComparator pathComparator = new PathComparator(sourceRoot, targetRoot);
								String relativePath = pathComparator.relativePath(selectionEntry.getAbsolutePath(), getSourceRoot().getAbsolutePath());
								// Example: source root /s, entry /s/x/y.txt and target root /t
								// give relative path x/y.txt, so "/t/x/y.txt" is passed to
								// collapseSlashes. Name, modified time, size and type are then
								// copied from the source entry.
								String targetPath = AppUtils.collapseSlashes(targetRoot.getAbsolutePath() + "/" + relativePath); 
								LocalFileEntry cachedTargetEntry = new LocalFileEntry(targetPath, selectionEntry.getName(), selectionEntry.getModified(), selectionEntry.getSize(), selectionEntry.getType()); 
								// This transferItems list holds LocalFileEntry objects, not the
								// TransferItem objects passed in.
								this.transferItems.add(cachedTargetEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(cachedTargetEntry, holder);
							}
						}
						// A type 0 entry with action 3 lands in two lists but is registered once.
						if (item.getAction() == 3) {
							if (selectionEntry.getType() == 0) {
								remoteDeleteDirs.add(selectionEntry);
								// Also added to the deletes
								remoteDeletes.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							} 
						}
					}
				}
				
			// Mode 2: both sides
			} else if (mode == 2) {
				// Mode 2 handles both sides of each item: the source side takes actions 2 and 1,
				// the target side actions 1 and 2, and action 3 is ignored on either side.
				while (it.hasNext()) {
					TransferItem item = (TransferItem) it.next();
					FileEntry transferEntry = item.getSource();
					if (transferEntry != null) {
						if (item.getAction() == 2) {
							if (transferEntry.getType() == 0) {
								localDirs.add(transferEntry);
								IndexHolder holder = new IndexHolder();
								registerEntry(transferEntry, holder);
							} else if (transferEntry.getType() == 1) {
								localFiles.add(transferEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(transferEntry, holder);
							}
						}
						// Same handling as source-side action 1 in mode 0: directories to
						// remoteDeletes, files rebuilt under the target root into
						// this.transferItems.
						if (item.getAction() == 1) {
							if (transferEntry.getType() == 0) {
								remoteDeletes.add(transferEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(transferEntry, holder);
							} else if (transferEntry.getType() == 1) {
								// Build the corresponding entry under the target root, then add it to the transfer items 
								PathComparator pathComparator = new PathComparator(sourceRoot, targetRoot);
								String relativePath = pathComparator.relativePath(transferEntry.getAbsolutePath(), getSourceRoot().getAbsolutePath());
								// Build target path
								String targetPath = AppUtils.collapseSlashes(targetRoot.getAbsolutePath() + "/" + relativePath); 
								LocalFileEntry cachedTargetEntry = new LocalFileEntry(targetPath, transferEntry.getName(), transferEntry.getModified(), transferEntry.getSize(), transferEntry.getType()); 
								this.transferItems.add(cachedTargetEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(cachedTargetEntry, holder);
							}
						}
					}
					
					FileEntry selectionEntry = item.getTarget();
					if (selectionEntry != null) {
						// Same handling as target-side action 1 in mode 1.
						if (item.getAction() == 1) {
							if (selectionEntry.getType() == 0) {
								localDeleteTargets.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							} else if (selectionEntry.getType() == 1) {
								// Build an entry from the source root named by the path relative to the target root
								PathComparator pathComparator = new PathComparator(sourceRoot, targetRoot);
								String relativePath = pathComparator.relativePath(selectionEntry.getAbsolutePath(), getTargetRoot().getAbsolutePath());
								FileEntry cachedSourceRoot = sourceRoot.asClone();
								// Set relative path as name (cached entry)
								cachedSourceRoot.setAlternateName(AppUtils.collapseSlashes(relativePath));
								localDownloads.add(cachedSourceRoot);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(cachedSourceRoot, holder);
							}
						}
						// Target entries with action 2 go to remoteDirs or remoteFiles, so an item
						// holding both entries with action 2 fills local and remote lists alike.
						if (item.getAction() == 2) {
							if (selectionEntry.getType() == 0) {
								remoteDirs.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							} else if (selectionEntry.getType() == 1) {
								remoteFiles.add(selectionEntry);
								
								IndexHolder holder = new IndexHolder();
								registerEntry(selectionEntry, holder);
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * The counts are stored as given and never recomputed by populate. reset runs last, so any
	 * lists filled before this call are dropped.
	 */
	public void configure(FileEntry sourceRoot, FileEntry targetRoot, long fileCount, long totalBytes) {
		this.sourceRoot = sourceRoot;
		this.targetRoot = targetRoot;
		this.fileCount = fileCount;
		this.totalBytes = totalBytes;
		reset();
	}
	
	public String getPath() {
		return path;
	}
	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public List getLocalDirs() {
		return localDirs;
	}
	public List getLocalFiles() {
		return localFiles;
	}
	public String getName() {
		return name;
	}
	public List getLocalDownloads() {
		return localDownloads;
	}
	public List getRemoteDeletes() {
		return remoteDeletes;
	}
	public FileEntry getSourceRoot() {
		return sourceRoot;
	}
	public List getLocalDeletes() {
		return localDeletes;
	}
	public List getRemoteDeleteDirs() {
		return remoteDeleteDirs;
	}
	/**
	 * Returns the count passed to configure, not the size of any list.
	 */
	public long getFileCount() {
		return fileCount;
	}
	public List getRemoteDirs() {
		return remoteDirs;
	}
	public List getLocalDeleteTargets() {
		return localDeleteTargets;
	}
	
}
