/*
 * Builds a comparison plan between a remote folder and a local folder, and creates or deletes the
 * folders and files a TransferPlan names. getResult lists both sides, or uses lists given through
 * the setters, and matches their entries with a PathComparator. It marks each entry with a unified
 * status and collects TransferItem objects whose action depends on syncMode, timeMode, allowUpload
 * and previewOnly. addListener, setOwner and removeListener work from a TransferPlan: they delete
 * or create remote and local entries it names, gated by allowUpload and recursive. The setters
 * must be called before getResult, and the volatile cancelled flag lets another thread stop
 * listing and matching early.
 */
package app.transfer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;

public class MirrorStatusTask implements TransferTask {
    private static final String TAG = "f.a.a.d.g";
    /**
     * Gates the deletions in addListener and setOwner and, in getResult, the action 2 items for
     * unmatched entries in modes 0 and 1.
     */
    private boolean allowUpload = false;
    /**
     * Passed to collectEntries as directoryContent, so type 1 entries are descended into only when
     * true; it also gates the recursive deletions and the mkDir calls.
     */
    private boolean recursive = false;
    private FileSystem localAccess = null;
    private FileSystem remoteAccess = null;
    private FileEntry localFolder = null;
    private FileEntry remoteFolder = null;
    private ExcludeFilter localFilter = null;
    private ExcludeFilter remoteFilter = null;
    /**
     * Selects the matching rules in getResult: 0, 1 and 2 each have their own branch, and any
     * other value adds no items; getStatus also returns it.
     */
    private int syncMode = 1;
    /**
     * Only read in sync mode 1 when sizes match: 2 flags a time gap over a minute either way, 3
     * flags it only when the remote entry is newer, and any other value, including the default 1,
     * treats equal sizes as unchanged.
     */
    private int timeMode = 1;
    /**
     * Volatile so that a setCancelled call from another thread is seen by the listing and matching
     * loops.
     */
    private volatile boolean cancelled = false;
    private String displayName = null;
    private boolean keepListings = false;
    private boolean includeDirectories = false;
    private boolean ignoreErrors = false;
    private Context context = null;
    /**
     * When set, this list is used as is in place of listing the local folder, so localFilter is
     * not applied to it.
     */
    private List<FileEntry> localEntries = null;
    /**
     * When set, this list replaces the remote listing; the connectivity check still runs first,
     * but remoteFilter is not applied.
     */
    private List<FileEntry> remoteEntries = null;
    /**
     * When true, every action 1 item is left out of the plan, while action 2 and action 3 items
     * are still added; unified statuses are set either way.
     */
    private boolean previewOnly = false;

    /**
     * Only the two file systems, the two root entries and the sync mode are set here; every other
     * option keeps its field default until its setter is called.
     */
    public MirrorStatusTask(FileSystem localAccess, FileEntry localFolder, FileSystem remoteAccess, FileEntry remoteFolder, int syncMode)
    {
        this.localAccess = localAccess;
        this.remoteAccess = remoteAccess;
        this.localFolder = localFolder;
        this.remoteFolder = remoteFolder;

        this.syncMode = syncMode;
        this.displayName = null;
    }

    // Walks the children of root, honouring the filter and the cancel flag.
    private void collectEntries(FileSystem access, FileEntry root, List entries, boolean directoryContent, ExcludeFilter filter) throws Exception {
        // An excluded root yields nothing, not even its own children.
        if(filter!=null && !filter.isIncluded(root)){
            return;
        }
        // Adds into the caller's list rather than returning one, so a listChildren call that
        // throws partway leaves the entries already added in that list.
        List<FileEntry> children = access.listChildren(root);
        if(children!=null && children.size()>0){
            Iterator<FileEntry> iter = children.iterator();
            // Cancelling stops the walk at each level, so the list may be partial.
            while(iter.hasNext() && !this.cancelled) {
                FileEntry entry = iter.next();
                if(entry!=null && (filter==null || filter.isIncluded(entry))) {
                    // Entries of any type other than 1 are added without descending; type 1
                    // entries are descended into only when directoryContent is true, and otherwise
                    // added only when includeDirectories is set.
                    if(entry.getType()!=1) {
                        entries.add(entry);
                    } else {
                        if(directoryContent){
                            entries.add(entry);
                            this.collectEntries(access, entry, entries, directoryContent, filter);
                        } else if(this.includeDirectories){
                            entries.add(entry);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getStatus() {
        return this.syncMode;
    }

    public void setTimeMode(final int timeMode) {
        this.timeMode = timeMode;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void addListener(TransferPlan planItem) {
        // Nothing is deleted unless allowUpload is set; each entry from getRemoteDirs is deleted
        // with a false flag, and the remote files only when recursive.
        if(isAllowUpload()) {
            List<FileEntry> fileEntries = planItem.getRemoteDirs();
            Iterator<FileEntry> iter = fileEntries.iterator();
            while (iter.hasNext()) {
                FileEntry srcEntry = iter.next();
                remoteAccess.delete(srcEntry, false, 0);
            }
            if(isRecursive()){
                fileEntries = planItem.getRemoteFiles();
                iter = fileEntries.iterator();
                while (iter.hasNext()) {
                    FileEntry srcEntry = iter.next();
                    // The property is set just for each single delete call and removed right
                    // after, so later calls on remoteAccess no longer carry it.
                    remoteAccess.getProperties().put("changedir.notification", "disabled");
                    remoteAccess.delete(srcEntry, true, 0);
                    remoteAccess.getProperties().remove("changedir.notification");
                }
            }
        }

        // Runs whether or not allowUpload is set, after any deletions, and creates a remote folder
        // for every transfer item of the plan.
        if(isRecursive()){
            List<FileEntry> fileEntries = planItem.getTransferItems();
            Iterator<FileEntry> iter = fileEntries.iterator();
            while (iter.hasNext()) {
                FileEntry srcEntry = iter.next();
                remoteAccess.mkDir(srcEntry);
            }
        }
    }

    public void setLocalFilter(ExcludeFilter localFilter) {
        this.localFilter = localFilter;
    }

    public void setDisplayName(String name){
        this.displayName = name;
    }

    public void setLocalEntries(List<FileEntry> localEntries) {
        this.localEntries = localEntries;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
        // Aborting happens only on a true value with a remote file system present; clearing the
        // flag resumes nothing.
        if(remoteAccess!=null && cancelled){
            remoteAccess.abort();
        }
    }

    @Override
    public FileEntry getRootFile() {
        // The remote folder is the root here, while getDestination returns the local one.
        return remoteFolder;
    }

    @Override
    public void removeListener(TransferPlan planItem) {
        // Creates folders only, remote ones for the plan's transfer items and then local ones for
        // its downloads, and does nothing when recursive is off.
        if(isRecursive()){
            List<FileEntry> fileEntries = planItem.getTransferItems();
            Iterator<FileEntry> iter = fileEntries.iterator();
            while (iter.hasNext()) {
                FileEntry srcEntry = iter.next();
                remoteAccess.mkDir(srcEntry);
            }

            fileEntries = planItem.getLocalDownloads();
            iter = fileEntries.iterator();
            while (iter.hasNext()) {
                FileEntry srcEntry = iter.next();
                localAccess.mkDir(srcEntry);
            }
        }
    }

    public void setRemoteFilter(ExcludeFilter remoteFilter) {
        this.remoteFilter = remoteFilter;
    }

    public void setRemoteEntries(List<FileEntry> remoteEntries) {
        this.remoteEntries = remoteEntries;
    }

    public void setAllowUpload(boolean allowUpload){
        this.allowUpload = allowUpload;
    }

    // Compares the remote and local listings and builds the list of transfer items.
    @Override
    public ListingResult getResult() throws Exception {
        Logger.debug(TAG, "processMirrorStatus started");

        // Cleared on each run, so a cancel issued before getResult starts has no effect on it.
        this.cancelled = false;

        ListingResult listing = new ListingResult();
        // Items go straight into the listing's own entry list, so whatever was collected before an
        // early cancel return is still reported.
        List<TransferItem> planItem = listing.getEntries();

        // Both roots must be of type 1 or 3; otherwise the empty listing is returned without
        // touching either file system.
        if((this.remoteFolder.getType() == 1 || this.remoteFolder.getType() == 3)
                && (this.localFolder.getType() == 1 || this.localFolder.getType() == 3)){
            Logger.debug(TAG, "processMirrorStatus load remote folder");

            List<FileEntry> myDesiredSet = new ArrayList<FileEntry>();
            boolean remoteFailed = false;

            try {
                // A missing connection is raised as an exception so that it goes through the same
                // ignoreErrors handling as a failing listing.
                if (!AppUtils.isOnlineAndNetwork(AppUtils.toS3Design(this.remoteAccess), this.context)) {
                    throw new Exception("Data connection not available");
                }
                if(this.remoteEntries!=null) {
                    myDesiredSet = this.remoteEntries;
                } else {
                    this.collectEntries(this.remoteAccess, this.remoteFolder, myDesiredSet, this.recursive, this.remoteFilter);
                }
            } catch (Exception e){
                // With ignoreErrors set, the remote set keeps whatever was collected before the
                // failure, possibly nothing, and remoteFailed is recorded for pass 2.
                if(!this.ignoreErrors){
                    throw e;
                } else {
                    Logger.error(TAG, "Skipping: " + e.getMessage());
                    remoteFailed = true;
                }
            }

            // Receives the number of remote entries, not a byte total; setFileCount below receives
            // the local count.
            listing.setByteCount(myDesiredSet.size());
            if(this.keepListings) {
                listing.setDeletedFiles(myDesiredSet);
            }

            Logger.debug(TAG, "processMirrorStatus load local folder");
            List<FileEntry> myActualSet = new ArrayList<FileEntry>();
            // Unlike the remote side, local listing errors are not caught and always propagate,
            // whatever ignoreErrors says.
            if(this.localEntries!=null) {
                myActualSet = this.localEntries;
            } else {
                this.collectEntries(this.localAccess, this.localFolder, myActualSet, this.recursive, this.localFilter);
            }

            listing.setFileCount(myActualSet.size());
            List<FileEntry> myNewActualSet = new ArrayList<FileEntry>();
            Iterator<FileEntry> myActualSetIter = myActualSet.iterator();
            while(myActualSetIter.hasNext()) {
                FileEntry entry = myActualSetIter.next();
                // Wraps each local entry as a LocalFileEntry unless it already is one with a
                // document. Wrapped copies are new objects, so indexes set in pass 2 land on the
                // copies, not on the supplied entries.
                if(!(entry instanceof alretor.transfer.client.filechooser.storage.LocalFileEntry && ((alretor.transfer.client.filechooser.storage.LocalFileEntry)entry).getDocument()!=null)){
                    entry = new alretor.transfer.client.filechooser.storage.LocalFileEntry(entry.getAbsolutePath(), entry.getName(), entry.getModified(), entry.getSize(), entry.getType());
                }
                myNewActualSet.add(entry);
            }
            if(this.keepListings) {
                listing.setNewFiles(myNewActualSet);
            }
            FileEntry myLocalFolder=this.localFolder;
            // The local root gets the same wrapping rule as the local entries before it is handed
            // to the comparator.
            if(!(myLocalFolder  instanceof alretor.transfer.client.filechooser.storage.LocalFileEntry && ((alretor.transfer.client.filechooser.storage.LocalFileEntry)myLocalFolder).getDocument()!=null)){
                myLocalFolder=new alretor.transfer.client.filechooser.storage.LocalFileEntry(this.localFolder.getAbsolutePath(), this.localFolder.getName(), this.localFolder.getModified(), this.localFolder.getSize(), this.localFolder.getType());
            }
            // A compare result of 0 is the only thing taken as a match; the sign of other results
            // is not used.
            PathComparator c = new PathComparator(myLocalFolder, this.remoteFolder);


            if (this.cancelled) {
                return listing;
            }

            Logger.debug(TAG, "processMirrorStatus Pass #1, Remote files: " + myDesiredSet.size() + ", Local files: " + myNewActualSet.size());

            long t1 = System.currentTimeMillis();
            // Each remote entry is matched against the first local entry comparing equal, with a
            // linear scan per entry, so 1,000 entries on each side can take up to 1,000,000
            // comparisons.
            for(Iterator<FileEntry> it = myDesiredSet.iterator(); it.hasNext(); ){
                if (this.cancelled) {
                    return listing;
                }

                FileEntry desiredEntry = it.next();
                FileEntry actualEntry = null;
                for(Iterator<FileEntry> it2 = myNewActualSet.iterator(); it2.hasNext(); ){
                    if (this.cancelled) {
                        return listing;
                    }

                    FileEntry entry = it2.next();
                    int retval = c.compare(entry, desiredEntry);
                    if(retval==0){
                        actualEntry = entry;
                        // Status 2 marks a match; the mode branches below may overwrite it with 3
                        // when the files differ.
                        desiredEntry.setUnifiedStatus(2);
                        break;
                    }
                }

                if(this.syncMode == 1){
                    if(actualEntry==null){
                        desiredEntry.setUnifiedStatus(0);
                        TransferItem item = new TransferItem(null, desiredEntry);
                        item.setAction(1);
                        if(!this.isPreviewOnly()) {
                            planItem.add(item);
                        }
                    } else {
                        // Sizes and times are compared only when both sides have type 0; any other
                        // matched pair keeps status 2 and gets no item.
                        if (desiredEntry.getType() == 0 && actualEntry.getType() == 0) {
                            boolean comparisonStatus = false;
                            if (desiredEntry.getSize() == actualEntry.getSize()) {
                                // Same size: compare modification times with a one minute tolerance
                                if (this.timeMode == 2) {
                                    // Example: times of 10,000 ms and 65,000 ms differ by 55,000,
                                    // which is within the minute, so equal sizes count as
                                    // unchanged.
                                    if (Math.abs(desiredEntry.getModified() - actualEntry.getModified()) > 60 * 1000) {
                                        comparisonStatus = true;
                                    }
                                } else if (this.timeMode == 3) {
                                    // Example: remote modified at 200,000 ms and local at 100,000
                                    // ms gives 100,000, over 60,000, so the pair is flagged;
                                    // swapped, the difference is -100,000 and nothing is flagged.
                                    if (desiredEntry.getModified() - actualEntry.getModified() > 60 * 1000) {
                                        comparisonStatus = true;
                                    }
                                }
                            } else {
                                comparisonStatus = true;
                            }

                            // Action 3 items carry both entries and are added even in preview
                            // mode.
                            if (comparisonStatus) {
                                desiredEntry.setUnifiedStatus(3);
                                TransferItem item = new TransferItem(actualEntry, desiredEntry);
                                item.setAction(3);
                                planItem.add(item);
                            }
                        }
                    }
                } else if(this.syncMode == 0){
                    // Mode 0 offers a remote-only entry only as an action 2 item and only when
                    // allowUpload is set; previewOnly does not affect it.
                    if(actualEntry==null){
                        desiredEntry.setUnifiedStatus(0);
                        if(allowUpload){
                            TransferItem item = new TransferItem(null, desiredEntry);
                            item.setAction(2);
                            planItem.add(item);
                        }
                    } else {
                        if (desiredEntry.getType() == 0 && actualEntry.getType() == 0) {
                            // Only sizes are compared in this mode; timeMode is ignored.
                            if (desiredEntry.getSize() != actualEntry.getSize()) {
                                desiredEntry.setUnifiedStatus(3);
                                TransferItem item = new TransferItem(actualEntry, desiredEntry);
                                item.setAction(3);
                                planItem.add(item);
                            }
                        }
                    }
                } else if(this.syncMode == 2) {
                    // Mode 2 only reacts to remote-only entries; matched entries keep status 2
                    // whatever their sizes or times.
                    if (actualEntry == null) {
                        desiredEntry.setUnifiedStatus(0);
                        TransferItem item = new TransferItem(null, desiredEntry);
                        item.setAction(1);
                        if(!this.isPreviewOnly()) {
                            planItem.add(item);
                        }
                    }
                }
            }
            Logger.debug(TAG, "processMirrorStatus Pass #1 completed in: " + (System.currentTimeMillis() - t1) + " ms");

            if (this.cancelled) {
                return listing;
            }

            Logger.debug(TAG, "processMirrorStatus Pass #2, Local files: " + myNewActualSet.size() + ", Remote files: " + myDesiredSet.size());
            long t2 = System.currentTimeMillis();
            // The same linear scan as pass 1, in the other direction, where the first match wins.
            for(Iterator<FileEntry> it2 = myNewActualSet.iterator(); it2.hasNext(); ){
                if (this.cancelled) {
                    return listing;
                }

                FileEntry actualEntry = it2.next();
                FileEntry desiredEntry = null;
                for(Iterator<FileEntry> it = myDesiredSet.iterator(); it.hasNext(); ){
                    if (this.cancelled) {
                        return listing;
                    }

                    FileEntry entry = it.next();
                    int retval = c.compare(actualEntry, entry);
                    if(retval==0){
                        desiredEntry = entry;
                        // A matched local entry copies the remote entry's status from pass 1, so
                        // both sides of a pair report 2 or 3 alike.
                        actualEntry.setUnifiedStatus(entry.getUnifiedStatus());
                        break;
                    }
                }

                // Mode 1: local-only entries get index 1 and become action 2 items only when
                // uploads are allowed and the remote folder was listed without failure.
                if(this.syncMode == 1){
                    if(desiredEntry ==null){
                        actualEntry.setUnifiedStatus(1);
                        // A failed remote listing can be empty or partial, which would make every
                        // local entry look local-only.
                        if(allowUpload && !remoteFailed) {
                            TransferItem item = new TransferItem(actualEntry, null);
                            item.setAction(2);
                            planItem.add(item);
                        }
                    }
                } else if(this.syncMode == 0){
                    // Mode 0 turns local-only entries into action 1 items unless previewOnly is
                    // set.
                    if(desiredEntry ==null){
                        actualEntry.setUnifiedStatus(1);
                        if(!this.isPreviewOnly()) {
                            TransferItem item = new TransferItem(actualEntry, null);
                            item.setAction(1);
                            planItem.add(item);
                        }
                    }
                } else if (this.syncMode == 2){
                    // Mode 2 treats local-only entries the same way as mode 0.
                    if (desiredEntry==null) {
                        actualEntry.setUnifiedStatus(1);
                        TransferItem item = new TransferItem(actualEntry, null);
                        item.setAction(1);
                        if(!this.isPreviewOnly()) {
                            planItem.add(item);
                        }
                    }
                }
            }

            Logger.debug(TAG, "processMirrorStatus Pass #2 completed in: "+(System.currentTimeMillis()-t2)+" ms");
        }

        Logger.debug(TAG, "processMirrorStatus completed");
        return listing;
    }

    @Override
    public void setOwner(TransferPlan planItem) {
        // Local counterpart of addListener: with allowUpload, deletes each entry from getLocalDirs
        // with a false flag and, when recursive, each from getLocalFiles with a true flag, without
        // the property toggle used on the remote side.
        if(isAllowUpload()) {
            List<FileEntry> fileEntries = planItem.getLocalDirs();
            Iterator<FileEntry> iter = fileEntries.iterator();
            while (iter.hasNext()) {
                FileEntry srcEntry = iter.next();
                localAccess.delete(srcEntry, false, 0);
            }
            if(isRecursive()){
                fileEntries = planItem.getLocalFiles();
                iter = fileEntries.iterator();
                while (iter.hasNext()) {
                    FileEntry srcEntry = iter.next();
                    localAccess.delete(srcEntry, true, 0);
                }
            }
        }

        // Runs after any deletions and whether or not allowUpload is set, creating a local folder
        // for each download of the plan.
        if(isRecursive()){
            List<FileEntry> fileEntries = planItem.getLocalDownloads();
            Iterator<FileEntry> iter = fileEntries.iterator();
            while (iter.hasNext()) {
                FileEntry srcEntry = iter.next();
                localAccess.mkDir(srcEntry);
            }
        }
    }

    public void setRecursive(boolean recursive){
        this.recursive = recursive;
    }

    @Override
    public FileSystem getLocalModel() {
        return this.localAccess;
    }

    public void setKeepListings(boolean keepListings) {
        this.keepListings = keepListings;
    }

    @Override
    public FileSystem getRemoteModel() {
        return this.remoteAccess;
    }

    /**
     * Only matters for non-recursive listing: type 1 entries are then added without being
     * descended into.
     */
    public void setIncludeDirectories(boolean includeDirectories) {
        this.includeDirectories = includeDirectories;
    }

    @Override
    public FileEntry getDestination() {
        return this.localFolder;
    }

    /**
     * Covers only the connectivity check and the remote listing in getResult.
     */
    public void setIgnoreErrors(boolean ignoreErrors) {
        this.ignoreErrors = ignoreErrors;
    }

    public void setPreviewOnly(boolean flag){
        this.previewOnly = flag;
    }

    public boolean isAllowUpload() {
        return allowUpload;
    }

    @Override
    public String getName() {
        return this.displayName;
    }

    public boolean isRecursive() {
        return recursive;
    }

    public boolean isPreviewOnly() {
        return previewOnly;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }
}
