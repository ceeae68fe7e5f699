/*
 * Compares a local folder with a remote folder and applies folder-level changes between them.
 * processMirrorStatus lists both sides, or takes the forced lists instead, and wraps local entries
 * as LocalTFile. It then matches the two lists in two nested passes with
 * RelativeFilenameComparator and records DiffStatus entries in a MirrorStatus according to
 * syncType, syncCriteria and the option flags. The processLocalMirror, processRemoteMirror and
 * processBothMirror methods take a DiffReport and delete or create items through the matching file
 * system. The volatile cancelled flag is shared by all loops, which return the partial result once
 * it is set.
 */
package alretor.transfer.client.sync;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class SyncImpl implements Sync {
	private static final String TAG = SyncImpl.class.getName();

	private boolean deleteDiscrepancies = false;
	private boolean includeDirectories = false;
	private TFileSystem localFS = null;
	private TFileSystem remoteFS = null;
	private TFile localFolder = null;
	private TFile remoteFolder = null;
	private ExcludeFilter excludeLocal = null;
	private ExcludeFilter excludeRemote = null;
	/**
	 * Sync direction, read in both passes of processMirrorStatus: 0, 1 or 2, with 1 as the
	 * default.
	 */
	private int syncType = 1;
	/**
	 * Used only when syncType is 1 and sizes are equal. 1 compares size alone, 2 also flags any
	 * time difference over a minute, and 3 flags only a remote file newer by over a minute.
	 */
	private int syncCriteria = 1;
	/**
	 * Volatile so that a cancel from another thread is seen by the listing and matching loops
	 * already running.
	 */
	private volatile boolean cancelled = false;
	private String name = null;
	private boolean keepFiles = false;
	private boolean keepFolders = false;
	private boolean skipRemoteFailure = false;
	private Context context = null;
	/**
	 * When non-null, this list replaces listing that side, so loadFolder and the exclude filter
	 * are not applied to it.
	 */
	private List<TFile> forcedLocalFiles = null;
	private List<TFile> forcedRemoteFiles = null;
	private boolean updateSyncedFilesOnly = false;
	
	public SyncImpl(TFileSystem localFS, TFile localFolder, TFileSystem remoteFS, TFile remoteFolder,
			int syncType) {
		this.localFS = localFS;
		this.remoteFS = remoteFS;
		this.localFolder = localFolder;
		this.remoteFolder = remoteFolder;
		this.syncType = syncType;
		this.name = null;
	}
	
	public boolean isUpdateSyncedFilesOnly() {
		return updateSyncedFilesOnly;
	}

	public void setUpdateSyncedFilesOnly(boolean updateSyncedFilesOnly) {
		this.updateSyncedFilesOnly = updateSyncedFilesOnly;
	}

	@Override
	public String getName() {
		return name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public boolean isKeepFiles() {
		return keepFiles;
	}

	public void setKeepFiles(boolean keepFiles) {
		this.keepFiles = keepFiles;
	}
	
	public boolean isKeepFolders() {
		return keepFolders;
	}

	public void setKeepFolders(boolean keepFolders) {
		this.keepFolders = keepFolders;
	}
	
	public boolean isSkipRemoteFailure() {
		return skipRemoteFailure;
	}

	public void setSkipRemoteFailure(boolean skipRemoteFailure) {
		this.skipRemoteFailure = skipRemoteFailure;
	}

	public List<TFile> getForcedLocalFiles() {
		return forcedLocalFiles;
	}

	public void setForcedLocalFiles(List<TFile> forcedLocalFiles) {
		this.forcedLocalFiles = forcedLocalFiles;
	}
	
	public List<TFile> getForcedRemoteFiles() {
		return forcedRemoteFiles;
	}

	public void setForcedRemoteFiles(List<TFile> forcedRemoteFiles) {
		this.forcedRemoteFiles = forcedRemoteFiles;
	}
	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isCancelled() {
		return cancelled;
	}
	
	/**
	 * Setting true also aborts the remote file system, so a remote listing in progress can stop.
	 * Setting false only clears the flag.
	 */
	public void setCancelled(boolean cancelled) {
		this.cancelled = cancelled;
		if(remoteFS != null && cancelled) {
			remoteFS.abort();
		}
	}

	public boolean isDeleteDiscrepancies() {
		return deleteDiscrepancies;
	}

	public void setDeleteDiscrepancies(boolean deleteDiscrepancies) {
		this.deleteDiscrepancies = deleteDiscrepancies;
	}

	public boolean isIncludeDirectories() {
		return includeDirectories;
	}

	/**
	 * Besides recursion in loadFolder, this flag decides whether the mirror methods delete or
	 * create folders at all.
	 */
	public void setIncludeDirectories(boolean recursive) {
		this.includeDirectories = recursive;
	}

	public int getSyncCriteria() {
		return syncCriteria;
	}

	public void setSyncCriteria(int syncCriteria) {
		this.syncCriteria = syncCriteria;
	}

	public ExcludeFilter getExcludeLocal() {
		return excludeLocal;
	}

	public void setExcludeLocal(ExcludeFilter excludeLocal) {
		this.excludeLocal = excludeLocal;
	}

	public ExcludeFilter getExcludeRemote() {
		return excludeRemote;
	}
	
	public void setExcludeRemote(ExcludeFilter excludeRemote) {
		this.excludeRemote = excludeRemote;
	}
	
	public TFile getLocalFolder() {
		return localFolder;
	}

	public TFile getRemoteFolder() {
		return remoteFolder;
	}

	public int getSyncType() {
		return syncType;
	}

	public TFileSystem getLocalFileSystem() {
		return localFS;
	}

	public TFileSystem getRemoteFileSystem() {
		return remoteFS;
	}
	
	public MirrorStatus processMirrorStatus() throws Exception {
		LogHelper.d(TAG, "processMirrorStatus started");
		// Resets the flag at the start, so a cancel requested before this call has no effect.
		cancelled = false;
		MirrorStatus ms = new MirrorStatus();
		// Raw list owned by ms, and every DiffStatus added below is returned through it.
		List lms = ms.getDiffStatus();

		// Both remote and local folders must be of folder type (1 or 3)
		if ((remoteFolder.getType() == 1
				|| remoteFolder.getType() == 3)
				&& (localFolder.getType() == 1
					|| localFolder.getType() == 3)
				) {
				
			// Load our files
			LogHelper.d(TAG, "processMirrorStatus load remote folder");
			List<TFile> remoteFiles = new ArrayList<TFile>();
			boolean remoteFailed = false;
			try {
				// The offline check throws inside the try, so it is handled like any listing error
				// below.
				if (!Conf.isAppOnline(Conf.getS3Conf(remoteFS), context)) { throw new Exception("Data connection not available"); }
				if(forcedRemoteFiles != null) {
					remoteFiles = forcedRemoteFiles;	
				} else {
					loadFolder(remoteFS, remoteFolder, remoteFiles, includeDirectories, excludeRemote);
				}
			} catch(Exception e) {
				// With skipRemoteFailure set, remoteFiles keeps whatever loadFolder had added
				// before the error, possibly a partial list. remoteFailed then blocks the local
				// deletions of pass 2.
				if(!skipRemoteFailure) {
					throw e;
				} else {
					LogHelper.e(TAG, "Skipping: "+e.getMessage());
					remoteFailed = true;
				}
			}
			ms.setRemoteItems(remoteFiles.size());
			if(keepFiles) {
                ms.setRemoteFiles(remoteFiles);
			}
			
			LogHelper.d(TAG, "processMirrorStatus load local folder");
			List<TFile> localFiles = new ArrayList<TFile>();
			if(forcedLocalFiles != null) {
				localFiles = forcedLocalFiles;				
			} else {
				loadFolder(localFS, localFolder, localFiles, includeDirectories, excludeLocal);		
			}
			ms.setLocalItems(localFiles.size());
			
			// Update file list with specific Android objects
			List<TFile> cachedLocalFiles = new ArrayList<TFile>();
			// The passes use these cached entries, not localFiles. Entries without a DocumentFile
			// are rebuilt from path, name, time, size and type, so statuses set later land on the
			// new objects.
			for(TFile localFile: localFiles) {
				TFile cachedLocalFile = null;
				if(localFile instanceof LocalTFile && ((LocalTFile)localFile).getDocumentFile() != null) {
					cachedLocalFile = localFile;
				} else {
					cachedLocalFile = new LocalTFile(localFile.getAbsolutePath(), localFile.getName(), localFile.getLastModified(), localFile.getSize(), localFile.getType());
				}
				cachedLocalFiles.add(cachedLocalFile);
			}
			if(keepFiles) {
				ms.setLocalFiles(cachedLocalFiles);
			}			
			TFile cachedLocalFolder = null;
			// Wrapped the same way as the entries, so the comparator gets a LocalTFile base for
			// local relative paths.
			if(localFolder instanceof LocalTFile && ((LocalTFile)localFolder).getDocumentFile() != null) {
				cachedLocalFolder = localFolder;
			} else {
				cachedLocalFolder = new LocalTFile(localFolder.getAbsolutePath(), localFolder.getName(), localFolder.getLastModified(), localFolder.getSize(), localFolder.getType());
			}

			// Pass #1 - Match remote files against local files
			RelativeFilenameComparator rfc = new RelativeFilenameComparator(cachedLocalFolder, remoteFolder);
			if(cancelled) { return ms; }
			LogHelper.d(TAG, "processMirrorStatus Pass #1, Remote files: "+remoteFiles.size()+", Local files: "+cachedLocalFiles.size());
			long p1 = System.currentTimeMillis();
			// Each remote entry scans the whole local list, which is n times m comparisons. Cancel
			// is checked on every step.
			for(Iterator<TFile> rIt = remoteFiles.iterator(); rIt.hasNext();) {
				if(cancelled) { return ms; }
				TFile remoteFile = rIt.next();
				TFile localFileFound = null;
				for(Iterator<TFile> lIt = cachedLocalFiles.iterator(); lIt.hasNext();) {
					if(cancelled) { return ms; }
					TFile localFile = lIt.next();
					// The first local entry with the same relative name wins, and the loop breaks
					// there.
					if(rfc.compare(localFile, remoteFile) == 0) {
						// Matching file found
						localFileFound = localFile;
						// Marks a match. The size and time checks below may raise it to 3.
						remoteFile.setUnifiedStatus(2);
						break;
					}
				}
				
				// Type 1 flags changed files and remote-only files. Local-only files are flagged
				// for deletion in pass #2, and only when deleteDiscrepancies is set and the remote
				// folder was listed without failure.
				if(syncType == 1) {
					if(localFileFound != null) {
						if(remoteFile.getType() == 0
							&& localFileFound.getType() == 0) {
							// A differing size is always a change, whatever syncCriteria is; for
							// example, 1000 against 1024 bytes gives status 3.
							if(remoteFile.getSize() != localFileFound.getSize())
							{
								remoteFile.setUnifiedStatus(3);
								DiffStatus ds = new DiffStatus(localFileFound, remoteFile);
								ds.setStatus(3);
								lms.add(ds);
							} else if(syncCriteria == 2) {
								// Check if last modification difference greater than a minute
								if(Math.abs(remoteFile.getLastModified() - localFileFound.getLastModified()) > 60000L) {
									remoteFile.setUnifiedStatus(3);
									DiffStatus ds = new DiffStatus(localFileFound, remoteFile);
									ds.setStatus(3);
									lms.add(ds);
								}								
							} else if (syncCriteria == 3) {
								// Remote file newer than local one by more than a minute
								if(remoteFile.getLastModified() - localFileFound.getLastModified() > 60000L) {
									remoteFile.setUnifiedStatus(3);
									DiffStatus ds = new DiffStatus(localFileFound, remoteFile);
									ds.setStatus(3);
									lms.add(ds);
								}
							}
						}
					} else {
						// Remote-only entry. The record has status 1 and is skipped when only
						// already-synced files are updated.
						remoteFile.setUnifiedStatus(0);
						DiffStatus ds = new DiffStatus(null, remoteFile);
						ds.setStatus(1);
						if(!isUpdateSyncedFilesOnly()) {
							lms.add(ds);
						}
					}
				} else if(syncType == 0) {
					// Type 0 compares sizes only and ignores syncCriteria. Remote-only entries get
					// a status 2 record only when deleteDiscrepancies is set.
					if(localFileFound != null) {
						if(remoteFile.getType() == 0
								&& localFileFound.getType() == 0) {
							if(remoteFile.getSize() != localFileFound.getSize())
							{
								remoteFile.setUnifiedStatus(3);
								DiffStatus ds = new DiffStatus(localFileFound, remoteFile);
								ds.setStatus(3);
								lms.add(ds);
							}
						}
					} else {
						// Remote only
						remoteFile.setUnifiedStatus(0);
						if(deleteDiscrepancies) {
							DiffStatus ds = new DiffStatus(null, remoteFile);
							ds.setStatus(2);
							lms.add(ds);
						}
					}
				} else if(syncType == 2) {
					// Type 2 records nothing for matched pairs. Only unmatched remote entries
					// produce a record here.
					if(localFileFound != null) {
						if(remoteFile.getType() == 0
								&& localFileFound.getType() == 0) {
						}
					} else {
						// Remote only
						remoteFile.setUnifiedStatus(0);
						DiffStatus ds = new DiffStatus(null, remoteFile);
						ds.setStatus(1);
						if(!isUpdateSyncedFilesOnly()) {
							lms.add(ds);
						}		
					}					
				}
			}
			LogHelper.d(TAG, "processMirrorStatus Pass #1 completed in: "+(System.currentTimeMillis() - p1)+" ms");

			// Pass #2 - Match local files against remote files
			if(cancelled) { return ms; }
			LogHelper.d(TAG, "processMirrorStatus Pass #2, Local files: "+cachedLocalFiles.size()+", Remote files: "+remoteFiles.size());
			long p2 = System.currentTimeMillis();
			// Mirrors pass 1 with the roles swapped, again n times m comparisons.
			for(Iterator<TFile> lIt = cachedLocalFiles.iterator(); lIt.hasNext();) {
				if(cancelled) { return ms; }
				TFile localFile = lIt.next();
				TFile remoteFileFound = null;
				for(Iterator<TFile> rIt = remoteFiles.iterator(); rIt.hasNext();) {
					if(cancelled) { return ms; }
					TFile remoteFile = rIt.next();
					if(rfc.compare(localFile, remoteFile) == 0) {
						// Matching file found
						remoteFileFound = remoteFile;
						// The local entry takes the remote match's status, so both sides of a pair
						// carry the same value.
						localFile.setUnifiedStatus(remoteFile.getUnifiedStatus());
						break;
					}
				}
				
				if(syncType == 1) {
					if(remoteFileFound == null) {
						// Local-only entry.
						localFile.setUnifiedStatus(1);
						// No local deletion is recorded when the remote listing failed, since a
						// missing remote entry may only mean it was never listed.
						if(deleteDiscrepancies && !remoteFailed) {
							// Delete from the local file system
							DiffStatus ds = new DiffStatus(localFile, null);
							ds.setStatus(2);
							lms.add(ds);
						}
					}
				} else if(syncType == 0) {
					// For type 0 a local-only entry gets a status 1 record unless
					// updateSyncedFilesOnly is set.
					if(remoteFileFound == null) {
						localFile.setUnifiedStatus(1);
						DiffStatus ds = new DiffStatus(localFile, null);
						ds.setStatus(1);
						if(!isUpdateSyncedFilesOnly()) {
							lms.add(ds);
						}
					}
				} else if(syncType == 2) {
					// Type 2 handles local-only entries the same way as type 0.
					if(remoteFileFound == null) {
						localFile.setUnifiedStatus(1);
						DiffStatus ds = new DiffStatus(localFile, null);
						ds.setStatus(1);
						if(!isUpdateSyncedFilesOnly()) {
							lms.add(ds);
						}
					}					
				}
			}
			LogHelper.d(TAG, "processMirrorStatus Pass #2 completed in: "+(System.currentTimeMillis() - p2)+" ms");
			
		}
		LogHelper.d(TAG, "processMirrorStatus completed");
		// If either folder fails the type check, ms comes back with no diffs and zero item counts.
		return ms;
	}

	/**
	 * Runs in a fixed order: file deletions, then folder deletions, then folder creation.
	 * Deletions need deleteDiscrepancies, and anything touching folders needs includeDirectories.
	 */
	public void processLocalMirror(DiffReport report) {
		// Deletion
		if(isDeleteDiscrepancies()) {
			// Files
			for(Iterator<TFile> dfIt = report.getLocalFilesToDelete().iterator(); dfIt.hasNext();) {
				TFile file = dfIt.next();
				// Files are deleted with false as the second argument, while folders below pass
				// true.
				localFS.delete(file, false, 0);
			}
			// Folders
			if(isIncludeDirectories()) {
				for(Iterator<TFile> ddIt = report.getLocalFoldersToDelete().iterator(); ddIt.hasNext();) {
					TFile dir = ddIt.next();
					localFS.delete(dir, true, 0);
				}
			}
		}
		// Folder creation
		if(isIncludeDirectories()) {
			for(Iterator<TFile> cdIt = report.getLocalFoldersToCreate().iterator(); cdIt.hasNext();) {
				TFile dir = cdIt.next();
				localFS.mkDir(dir);
			}
		}
	}

	public void processRemoteMirror(DiffReport report) {
		// Deletion
		if(isDeleteDiscrepancies()) {
			// Files
			for(Iterator<TFile> dfIt = report.getRemoteFilesToDelete().iterator(); dfIt.hasNext();) {
				// Same deletion steps as processLocalMirror, but applied to the remote file
				// system.
				TFile file = dfIt.next();
				remoteFS.delete(file, false, 0);
			}
			if(isIncludeDirectories()) {
				// Folders
				for(Iterator<TFile> ddIt = report.getRemoteFoldersToDelete().iterator(); ddIt.hasNext();) {
					TFile dir = ddIt.next();
					// The changedir notification is disabled while the folder is deleted
					remoteFS.getOptions().put("changedir.notification", "disabled");
					remoteFS.delete(dir, true, 0);
					remoteFS.getOptions().remove("changedir.notification");
				}
			}
		}
		// Folder creation
		if(isIncludeDirectories()) {
			for(Iterator<TFile> cdIt = report.getRemoteFoldersToCreate().iterator(); cdIt.hasNext();) {
				TFile dir = cdIt.next();
				remoteFS.mkDir(dir);
			}
		}
	}

	/**
	 * Only creates folders, remote first and then local, and never deletes anything, even with
	 * deleteDiscrepancies set.
	 */
	public void processBothMirror(DiffReport report) {
		// Folder creation
		if(isIncludeDirectories()) {
			// Remote ones first
			for(Iterator<TFile> cdIt = report.getRemoteFoldersToCreate().iterator(); cdIt.hasNext();) {
				TFile dir = cdIt.next();
				remoteFS.mkDir(dir);
			}
			// Then local ones
			for(Iterator<TFile> cdIt = report.getLocalFoldersToCreate().iterator(); cdIt.hasNext();) {
				TFile dir = cdIt.next();
				localFS.mkDir(dir);
			}
		}		
	}
	
	/**
	 * Appends entries to files depth-first, adding each folder before its contents. For example, a
	 * listing of [x.txt, sub] where sub holds y.txt gives [x.txt, sub, sub/y.txt] when recursive.
	 * Without recursion a folder is added only with keepFolders and is not entered.
	 */
	private void loadFolder(TFileSystem fs, TFile folder, List<TFile> files, boolean isRecursive, ExcludeFilter exclude) throws Exception {
		// The folder itself is checked too, so an excluded root adds nothing and is never listed.
		if(exclude != null && !exclude.accept(folder)) { return; }
		// Obtain file list
		List<TFile> lst = fs.listTFiles(folder);
		if (lst != null && lst.size() > 0) {
			// Stops adding once cancelled, but a nested call already running still returns its
			// entries first.
			for (Iterator<TFile> it = lst.iterator(); it.hasNext() && !cancelled;) {
				TFile file = it.next();
				// Null entries and entries the filter rejects are skipped. Any type other than 1
				// is added as a file.
				if (file != null && (exclude == null || exclude.accept(file))) {
					if (file.getType() == 1) {
						if (isRecursive) {
							files.add(file);
							loadFolder(fs, file, files, isRecursive, exclude);
						} else if(keepFolders) {
							files.add(file);
						}
					} else {
						files.add(file);
					}
				}
			}
		}
	}
	
}
