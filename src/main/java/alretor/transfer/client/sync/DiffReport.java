/*
 * Turns a list of DiffStatus discrepancies into the work of one sync run: files and folders to
 * delete, create, upload, update or download on each side. Callers set the two roots and item
 * counts with init, then call generate with the discrepancies and a Sync mirror mode. generate
 * sorts each entry into the matching lists and stores a fresh IndexHolder per scheduled item in a
 * status map that getStatus reads back. Both init and generate call reset, so every list is
 * non-null afterwards and each generate starts empty. rehydrate passes a Context to every stored
 * TFile.
 */
package alretor.transfer.client.sync;

import android.content.Context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.Conf;
import app.transfer.IndexHolder;

public class DiffReport implements Serializable {
    public static final boolean STATUS_ENABLED = true;
    private static final long serialVersionUID = -537254879811102861L;

    // Delete:
    private List localFilesToDelete = null;
    private List localFoldersToDelete = null;
    /**
     * Holds clones of the local root renamed with a relative path, not entries taken from the
     * discrepancy list; see generate.
     */
    private List localFoldersToCreate = null;

    private List remoteFilesToDelete = null;
    private List remoteFoldersToDelete = null;

    // Upload process:
    private List localFilesToUpload = null;
    /**
     * In mirror-remote mode every entry here is also in remoteFilesToDownload; this list only
     * marks which downloads come from MODIFY entries.
     */
    private List localFilesToUpdate = null;
    /**
     * Same pattern on the upload side: every entry here is also in localFilesToUpload.
     */
    private List remoteFilesToUpdate = null;
    /**
     * Holds LocalTFile objects built from a computed remote path, not the local folders
     * themselves.
     */
    private List remoteFoldersToCreate = null;

    // Download process:
    private List remoteFilesToDownload = null;

    // Status report:
    private HashMap<Object, IndexHolder> status = null;
    // Report extra data:
    private TFile localFolder = null;
    private TFile remoteFolder = null;

    /**
     * Counts passed to init; the report only stores and returns them.
     */
    private long remoteItems = 0;
    private long localItems = 0;

    private String name = null;
    private String lastFailure = null;
    /**
     * Set true by reset, and so by init and generate; nothing here sets it back to false.
     */
    private boolean initialized = false;
    /**
     * Only stored for callers; generate does not check it.
     */
    private boolean cancelled = false;

    /**
     * The roots stored here are what generate uses to compute relative paths, and the trailing
     * reset discards any earlier report contents.
     */
    public void init(final TFile lFolder, final TFile rFolder, final long lItems, final long rItems) {
        this.localFolder = lFolder;
        this.remoteFolder = rFolder;

        this.localItems = lItems;
        this.remoteItems = rItems;
        reset();
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean b) {
        cancelled = b;
    }

    /**
     * A null or empty list, or a mode other than the three Sync mirror constants, leaves every
     * list empty. UNKNOWN and RENAME entries are ignored in every mode. In each entry getSource is
     * treated as the local file and getTarget as the remote one, and either may be null.
     */
    public void generate(final List discrepancies, final int synchMode) {
        // Resetting first keeps a regenerated report free of entries from an earlier call and
        // guarantees the lists below are non-null.
        reset();

        // Generate report depending on synchronization mode:
        if ((discrepancies != null) && (discrepancies.size() > 0)) {
            Iterator it = discrepancies.iterator();

            // Mirror remote folder to local folder:
            // Apply deletions only to local files and folders:
            if (synchMode == Sync.MIRROR_REMOTE) {

                while (it.hasNext()) {
                    // Every element must be a DiffStatus, or this cast throws ClassCastException.
                    DiffStatus s = (DiffStatus) it.next();

                    // Treat files and folders only in local folder:
                    TFile local = s.getSource();
                    // In this mode a DELETE is acted on only through its local source; a remote
                    // target with DELETE status is left alone.
                    if ((local != null) && s.getStatus() == DiffStatus.DELETE) {
                        // Type 0 entries go to file lists and type 1 entries to folder lists; an
                        // entry of any other type is skipped.
                        if (local.getType() == 0) {
                            localFilesToDelete.add(local);
                            setStatus(local, new IndexHolder());
                        } else if (local.getType() == 1) {
                            localFoldersToDelete.add(local);
                            setStatus(local, new IndexHolder());
                        }
                    }

                    // Treat new files and folders only in remote folder:
                    TFile remote = s.getTarget();
                    if (remote != null) {
                        if (s.getStatus() == DiffStatus.ADD) {
                            if (remote.getType() == 0) {
                                remoteFilesToDownload.add(remote);
                                setStatus(remote, new IndexHolder());
                            } else if (remote.getType() == 1) {
                                // Create new folder from existing local folder:
                                RelativeFilenameComparator rfc = new RelativeFilenameComparator(localFolder, remoteFolder);
                                // Example: remote root /srv/share and remote folder
                                // /srv/share/docs/new give relativePath docs/new.
                                String relativePath = rfc.getRelative(remote.getAbsolutePath(), getRemoteFolder().getAbsolutePath());
                                // The folder to create is a clone of the local root that carries
                                // the relative path as its alternate name.
                                TFile localDir = localFolder.asClone();
                                localDir.setAlternateName(Conf.normalizeRemotePath(relativePath));
                                localFoldersToCreate.add(localDir);
                                setStatus(localDir, new IndexHolder());
                            }
                        }
                        // Changed file, overwrite local copy:
                        if (s.getStatus() == DiffStatus.MODIFY) {
                            if (remote.getType() == 0) {
                                // A modified remote file is listed twice, as an update and as a
                                // download, so the download list covers it; modified entries of
                                // type 1 add nothing.
                                localFilesToUpdate.add(remote);
                                remoteFilesToDownload.add(remote);
                                setStatus(remote, new IndexHolder());
                            }
                        }
                    }
                }
            }

            // Mirror local folder to remote folder:
            // Apply deletions only to remote files and folders:
            else if (synchMode == Sync.MIRROR_LOCAL) {
                while (it.hasNext()) {

                    DiffStatus s = (DiffStatus) it.next();

                    // Treat files and folders only in remote folder:
                    TFile remote = s.getTarget();
                    // Here a DELETE is acted on only through its remote target; a local source
                    // with DELETE status is ignored.
                    if ((remote != null) && s.getStatus() == DiffStatus.DELETE) {
                        if (remote.getType() == 0) {
                            remoteFilesToDelete.add(remote);
                            setStatus(remote, new IndexHolder());
                        } else if (remote.getType() == 1) {
                            remoteFoldersToDelete.add(remote);
                            setStatus(remote, new IndexHolder());
                        }
                    }

                    // Treat new files and folders only in local folder:
                    TFile local = s.getSource();
                    if (local != null) {
                        if (s.getStatus() == DiffStatus.ADD) {
                            if (local.getType() == 0) {
                                localFilesToUpload.add(local);
                                setStatus(local, new IndexHolder());
                            } else if (local.getType() == 1) {
                                // Create new folder from existing local folder:
                                RelativeFilenameComparator rfc = new RelativeFilenameComparator(localFolder, remoteFolder);
                                // Uses toPATH on both the local folder and the local root, unlike
                                // the remote-side derivation, which uses getAbsolutePath.
                                String relativePath = rfc.getRelative(local.toPATH(), getLocalFolder().toPATH());
                                // Example: local root /sdcard/sync and folder
                                // /sdcard/sync/photos/trips give photos/trips, and remote root
                                // /backup gives /backup/photos/trips before normalizeRemotePath.
                                String remotePath = Conf.normalizeRemotePath(remoteFolder.getAbsolutePath() + "/" + relativePath);
                                // The remote folder is represented by a LocalTFile with the
                                // computed path plus the local folder's name, modification time,
                                // size and type.
                                TFile remoteDir = new LocalTFile(remotePath, local.getName(), local.getLastModified(), local.getSize(), local.getType());
                                remoteFoldersToCreate.add(remoteDir);
                                setStatus(remoteDir, new IndexHolder());
                            }
                        }
                        // Changed file, overwrite remote copy:
                        if (s.getStatus() == DiffStatus.MODIFY) {
                            if (local.getType() == 0) {
                                // A modified local file goes both to remoteFilesToUpdate and to
                                // localFilesToUpload, so the upload list covers it; only type 0
                                // entries are handled.
                                remoteFilesToUpdate.add(local);
                                localFilesToUpload.add(local);
                                setStatus(local, new IndexHolder());
                            }
                        }
                    }
                }
            }

            // Mirror local and remote folder:
            // - create local missing files as remote missing files
            // - create remote missing files as local missing files
            else if (synchMode == Sync.MIRROR_BOTH) {
                // Both-way mode acts on both sides of each entry but handles only ADD and DELETE,
                // so MODIFY entries add nothing to any list.
                while (it.hasNext()) {

                    DiffStatus s = (DiffStatus) it.next();

                    // Treat deletion or creation in local folder:
                    TFile local = s.getSource();
                    if (local != null) {
                        if (s.getStatus() == DiffStatus.DELETE) {
                            // Remove local files and folders:
                            if (local.getType() == 0) {
                                localFilesToDelete.add(local);
                                setStatus(local, new IndexHolder());
                            } else if (local.getType() == 1) {
                                localFoldersToDelete.add(local);
                                setStatus(local, new IndexHolder());
                            }
                        }

                        if (s.getStatus() == DiffStatus.ADD) {
                            // Create remote missing files:
                            if (local.getType() == 0) {
                                localFilesToUpload.add(local);
                                setStatus(local, new IndexHolder());
                            } else if (local.getType() == 1) {
                                // Create new folder from existing local folder:
                                RelativeFilenameComparator rfc = new RelativeFilenameComparator(localFolder, remoteFolder);
                                // Same derivation as the MIRROR_LOCAL branch above.
                                String relativePath = rfc.getRelative(local.toPATH(), getLocalFolder().toPATH());
                                String remotePath = Conf.normalizeRemotePath(remoteFolder.getAbsolutePath() + "/" + relativePath);
                                TFile remoteDir = new LocalTFile(remotePath, local.getName(), local.getLastModified(), local.getSize(), local.getType());
                                remoteFoldersToCreate.add(remoteDir);
                                setStatus(remoteDir, new IndexHolder());
                            }
                        }
                    }

                    // Treat creation or deletion in remote folder:
                    TFile remote = s.getTarget();
                    if (remote != null) {

                        if (s.getStatus() == DiffStatus.ADD) {
                            // Create local missing files:
                            if (remote.getType() == 0) {
                                remoteFilesToDownload.add(remote);
                                setStatus(remote, new IndexHolder());
                            } else if (remote.getType() == 1) {
                                // Create new folder from existing local folder:
                                RelativeFilenameComparator rfc = new RelativeFilenameComparator(localFolder, remoteFolder);
                                // Same derivation as the MIRROR_REMOTE branch above.
                                String relativePath = rfc.getRelative(remote.getAbsolutePath(), getRemoteFolder().getAbsolutePath());
                                TFile localDir = localFolder.asClone();
                                localDir.setAlternateName(Conf.normalizeRemotePath(relativePath));
                                localFoldersToCreate.add(localDir);
                                setStatus(localDir, new IndexHolder());
                            }
                        }

                        if (s.getStatus() == DiffStatus.DELETE) {
                            // Remove remote files: 
                            if (remote.getType() == 0) {
                                remoteFilesToDelete.add(remote);
                                setStatus(remote, new IndexHolder());
                            } else if (remote.getType() == 1) {
                                // Remove remote folder:
                                remoteFoldersToDelete.add(remote);
                                setStatus(remote, new IndexHolder());
                            }
                        }
                    }

                }
            }

        }
    }

    /**
     * Replaces every work list and the status map with new empty ones; name, lastFailure,
     * cancelled, both roots and the item counts are kept.
     */
    public void reset() {
        localFilesToDelete = new ArrayList();
        localFoldersToDelete = new ArrayList();
        localFoldersToCreate = new ArrayList();

        remoteFilesToDelete = new ArrayList();
        remoteFoldersToDelete = new ArrayList();
        remoteFoldersToCreate = new ArrayList();

        localFilesToUpload = new ArrayList();
        localFilesToUpdate = new ArrayList();
        remoteFilesToUpdate = new ArrayList();

        remoteFilesToDownload = new ArrayList();

        status = new HashMap<Object, IndexHolder>();
        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Returns null for a null item or one that generate never scheduled. Lookup relies on the
     * item's equals and hashCode, and for created folders the key is the clone or LocalTFile built
     * in generate, not the discrepancy's own file.
     */
    public IndexHolder getStatus(Object item) {
        IndexHolder ss = null;
        if ((status != null) && (item != null)) {
            ss = status.get(item);
        }
        return ss;
    }

    /**
     * Null keys or values are dropped without error. A later put with an equal key replaces the
     * earlier holder, for instance when one file appears in two discrepancies.
     */
    private void setStatus(Object item, IndexHolder ss) {
        if ((status != null) && (item != null) && (ss != null)) {
            status.put(item, ss);
        }
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLastFailure() {
        return lastFailure;
    }

    public void setLastFailure(String lastFailure) {
        this.lastFailure = lastFailure;
    }

    public TFile getLocalFolder() {
        return localFolder;
    }

    public TFile getRemoteFolder() {
        return remoteFolder;
    }

    public long getRemoteItems() {
        return remoteItems;
    }

    public long getLocalItems() {
        return localItems;
    }

    /**
     * These getters return the live lists, so changes made by callers alter this report until the
     * next reset replaces them.
     */
    public List getLocalFilesToDelete() {
        return localFilesToDelete;
    }

    public List getLocalFoldersToDelete() {
        return localFoldersToDelete;
    }

    public List getLocalFoldersToCreate() {
        return localFoldersToCreate;
    }

    public List getRemoteFilesToDelete() {
        return remoteFilesToDelete;
    }

    public List getRemoteFoldersToDelete() {
        return remoteFoldersToDelete;
    }

    public List getRemoteFilesToDownload() {
        return remoteFilesToDownload;
    }

    public List getLocalFilesToUpload() {
        return localFilesToUpload;
    }

    public List getLocalFilesToUpdate() {
        return localFilesToUpdate;
    }

    public List getRemoteFilesToUpdate() {
        return remoteFilesToUpdate;
    }

    public List getRemoteFoldersToCreate() {
        return remoteFoldersToCreate;
    }

    // rehydrate object data
    public void rehydrate(Context ctx) {
        // Visits the ten work lists and then both roots. Every status-map key was also added to
        // one of these lists, and serialization keeps shared objects shared, so the keys are
        // reached here too.
        rehydrate(ctx, localFilesToDelete);
        rehydrate(ctx, localFoldersToDelete);
        rehydrate(ctx, localFoldersToCreate);
        rehydrate(ctx, remoteFilesToDelete);
        rehydrate(ctx, remoteFoldersToDelete);
        rehydrate(ctx, localFilesToUpload);
        rehydrate(ctx, localFilesToUpdate);
        rehydrate(ctx, remoteFilesToUpdate);
        rehydrate(ctx, remoteFoldersToCreate);
        rehydrate(ctx, remoteFilesToDownload);
        if (remoteFolder != null) remoteFolder.rehydrate(ctx);
        if (localFolder != null) localFolder.rehydrate(ctx);
    }

    /**
     * Null or empty lists and entries that are not TFile are skipped.
     */
    public void rehydrate(Context ctx, List lst) {
        if (lst != null && lst.size() > 0) {
            for (Object item : lst) {
                if (item instanceof TFile) {
                    TFile tFile = (TFile) item;
                    tFile.rehydrate(ctx);
                }
            }
        }
    }

    /**
     * Yields -1 for null or unparsable input, which cannot be told apart from a parsed "-1".
     */
    private int getInt(String str) {
        int ret = -1;
        if (str != null) {
            try {
                ret = Integer.parseInt(str);
            } catch (NumberFormatException e) {
            }
        }
        return ret;
    }

}
