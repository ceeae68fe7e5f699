/*
 * Presents a remote S3 file system and a local file system as one TFileSystem, showing a merged
 * view of a configured pair of sync folders. Listing and the "search_all" search map the requested
 * directory to a path relative to the configured sync roots. They run a SyncImpl mirror status
 * over the matching local and remote folders, then return the remote entries plus the local
 * entries that have no remote counterpart, tagged with alias, mime type and icons. mkDir, rename,
 * copy, delete and chmod act only through localFS, mostly on the mirror found by
 * asMirrorLocalTFile, while roots, navigation, sharing, listeners and path conversion go to
 * remoteFS. setS3Conf (with an AndroidS3Conf) and setContext must run before listing, and mkDir
 * uses the mirrorLocalFolder left by the last listFiles or searchFiles call.
 */
package alretor.s3anywhere.client.filechooser.unified;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alretor.s3anywhere.client.filechooser.s3.S3RemoteTFile;
import alretor.s3anywhere.client.filechooser.s3.S3RemoteTFileSystem;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.filechooser.CustomFileNameMap;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.TFileSystemListener;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.filechooser.local.LocalTFileSystem;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.sync.DiffReport;
import alretor.transfer.client.sync.MirrorStatus;
import alretor.transfer.client.sync.RelativeFilenameComparator;
import alretor.transfer.client.sync.Sync;
import alretor.transfer.client.sync.SyncImpl;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class UnifiedTFileSystem implements TFileSystem {
    /**
     * Used both as the log tag and as the name given to every SyncImpl built here.
     */
    private static final String TAG = UnifiedTFileSystem.class.getName();

    /**
     * The constructor installs an S3RemoteTFileSystem; the setter can replace it, but it then
     * needs setContext and setHandler again.
     */
    private TFileSystem remoteFS = null;
    /**
     * The constructor installs a LocalTFileSystem; replaceable the same way as remoteFS.
     */
    private TFileSystem localFS = null;
    /**
     * Filled from Conf.MIMETYPES in the constructor; gives each listed file its content type from
     * its name and its icon from that content type.
     */
    private CustomFileNameMap mimeTypes = null;
    /**
     * Passed unchanged to each SyncImpl constructor; this class has no setter for it.
     */
    private int syncType = 1;
    /**
     * Passed to each SyncImpl through setSyncCriteria; this class has no setter for it.
     */
    private int syncCriteria = 3;
    private S3Conf s3Conf = null;
    /**
     * Null until listFiles or the search_all branch of searchFiles assigns it; mkDir creates new
     * folders under whatever value it last held.
     */
    private LocalTFile mirrorLocalFolder = null;
    /**
     * Assigned by listFiles, and by searchFiles only when the searched directory is an
     * S3RemoteTFile.
     */
    private S3RemoteTFile mirrorRemoteFolder = null;
    private Context ctx = null;

    /**
     * The mime map is loaded before either file system exists, so it is ready for the first
     * listing.
     */
    public UnifiedTFileSystem() {
        mimeTypes = new CustomFileNameMap();
        mimeTypes.updateMap(Conf.MIMETYPES);
        remoteFS = new S3RemoteTFileSystem();
        localFS = new LocalTFileSystem();
    }

    public TFileSystem getRemoteFS() {
        return remoteFS;
    }

    public void setRemoteFS(TFileSystem remoteFS) {
        this.remoteFS = remoteFS;
    }

    public TFileSystem getLocalFS() {
        return localFS;
    }

    public void setLocalFS(TFileSystem localFS) {
        this.localFS = localFS;
    }

    public LocalTFile getMirrorLocalFolder() {
        return mirrorLocalFolder;
    }

    public S3RemoteTFile getMirrorRemoteFolder() {
        return mirrorRemoteFolder;
    }

    public void setS3Conf(S3Conf s3Cnf) {
        this.s3Conf = s3Cnf;
    }

    public S3Conf getS3Conf() {
        return s3Conf;
    }

    /**
     * Returns false for exactly the seven operation codes tested below and true for every other
     * value, including codes this class never handles.
     */
    public boolean isSupported(int operation) {
        boolean ret = true;
        if (operation == 7) {
            ret = false;
        } else if (operation == 4) {
            ret = false;
        } else if (operation == 10) {
            ret = false;
        } else if (operation == 11) {
            ret = false;
        } else if (operation == 15) {
            ret = false;
        } else if (operation == 16) {
            ret = false;
        } else if (operation == 5) {
            ret = false;
        }
        return ret;
    }

    public Context getContext() {
        return ctx;
    }

    /**
     * Pushes the context into both current file systems before storing it; getRelativeFolderPath
     * and asMirrorLocalTFile read shared preferences through the stored context.
     */
    public void setContext(Context context) {
        this.localFS.setContext(context);
        this.remoteFS.setContext(context);
        this.ctx = context;
    }

    /**
     * The handler is only forwarded to the two current file systems and is not kept here.
     */
    public void setHandler(Handler handler) {
        localFS.setHandler(handler);
        remoteFS.setHandler(handler);
    }

    /**
     * Roots come from remoteFS only.
     */
    public List<TFile> listRoots() {
        return remoteFS.listRoots();
    }

    /**
     * Any exception from the full listing is swallowed, so a failure shows up as an empty list.
     * listTFiles calls the same method but lets the exception reach the caller.
     */
    public List<TFile> listFiles(TFile directory) {
        List<TFile> tfiles = new ArrayList<TFile>();
        try {

            tfiles = listFiles(directory, false);

        } catch (Exception e) {
            // Could not list files
        }
        return tfiles;
    }

    public List<TFile> listTFiles(TFile directory) throws Exception {
        return listFiles(directory, true);
    }

    /**
     * Returns null for a null file. Type 0 goes through getRelativeFilePath; every other type is
     * treated as a folder.
     */
    private String getRelativePath(TFile file) {
        String ret = null;
        if (file != null) {
            if (file.getType() == 0) {
                ret = getRelativeFilePath(file);
            } else {
                ret = getRelativeFolderPath(file);
            }
        }
        return ret;
    }

    /**
     * Builds the parent's relative folder path and appends the name, normalizing with the local or
     * remote rules according to the file's class. Example: parent resolving to "/photos" and name
     * "a.jpg" give the normalized form of "/photos/a.jpg". Returns null when getParent gives null
     * or the parent lies outside the sync root.
     */
    private String getRelativeFilePath(TFile file) {
        String name = file.getName();
        String folderPath = null;
        TFile parent = getParent(file);
        if (parent != null) {
            folderPath = getRelativeFolderPath(parent);
            if (folderPath != null) {
                if (file instanceof LocalTFile) {
                    folderPath = Conf.normalizeLocalPath((folderPath + "/" + name));
                } else {
                    folderPath = Conf.normalizeRemotePath((folderPath + "/" + name));
                }
            }
        }
        return folderPath;
    }

    /**
     * Cuts the configured sync root off the directory path. Example, if normalization leaves the
     * strings alone: remote root "/sync/" and directory "/sync/photos" give "/sync/photos/", then
     * "photos/", then "/photos/", then "/photos". The root itself gives "" and any path outside it
     * gives null.
     */
    private String getRelativeFolderPath(TFile directory) {

        String dirPath = directory.toPATH();
        LogHelper.d(TAG, "Raw Path:" + dirPath);
        // s3Conf must be a non-null AndroidS3Conf, or this cast and the calls after it throw.
        AndroidS3Conf tmpS3Conf = (AndroidS3Conf) getS3Conf();

        // A directory tagged with a different alias is measured against that alias's sync
        // directories. The config for it is loaded fresh from the "s3anywhere" preferences, and
        // the shared s3Conf stays unchanged.
        if (directory.getExt() != null && (directory.getExt() instanceof String)) {
            String currentAls = tmpS3Conf.getCurrentAlias();
            if (!((String) directory.getExt()).equals(currentAls)) {
                // Reload configuration
                tmpS3Conf = new AndroidS3Conf();
                tmpS3Conf.load(getContext().getSharedPreferences("s3anywhere", 0), (String) directory.getExt());
            }
        }

        String relativeRemotePath = null;

        // The class of the TFile, not where its path points, decides whether the local or the
        // remote sync root is used.
        if (directory instanceof LocalTFile) {

            dirPath = Conf.normalizeLocalPath((dirPath + "/"));
            // The local root goes through localFS so that its toPATH form matches the form of
            // dirPath in the prefix test.
            TFile localDir = localFS.convertAbsolutePathToTFile(tmpS3Conf.getSyncLocalDirectory());
            String localDirStr = localDir.toPATH();
            // A path outside the local sync root leaves the result null.
            if (dirPath.startsWith(localDirStr)) {
                relativeRemotePath = dirPath.substring(localDirStr.length(), dirPath.length());
            }
            LogHelper.d(TAG, "[Local] Relative path: " + relativeRemotePath);
        } else {
            dirPath = Conf.normalizeRemotePath((dirPath + "/"));
            String remoteDirStr = Conf.normalizeRemotePath(tmpS3Conf.getSyncRemoteDirectory());
            // Same prefix rule as the local branch, against the normalized remote sync directory.
            if (dirPath.startsWith(remoteDirStr)) {
                relativeRemotePath = dirPath.substring(remoteDirStr.length(), dirPath.length());
            }
            LogHelper.d(TAG, "[Remote] Relative path: " + relativeRemotePath);
        }

        // The result always gets one leading slash and no trailing slash, so it can be appended
        // directly to either root.
        if (relativeRemotePath != null) {
            relativeRemotePath = Conf.normalizeRemotePath(("/" + relativeRemotePath));
            if (relativeRemotePath.endsWith("/")) {
                relativeRemotePath = relativeRemotePath.substring(0, relativeRemotePath.length() - 1);
            }
        }

        return relativeRemotePath;
    }

    /**
     * Both sync roots come from the current alias. When the directory maps inside the sync area,
     * the mirror folder pair is rebuilt; otherwise the pair from the previous call is reused.
     */
    protected List<TFile> listFiles(TFile directory, boolean forwardException) throws Exception {

        String remoteDirStr = Conf.normalizeRemotePath(((AndroidS3Conf) getS3Conf()).getSyncRemoteDirectory());
        String localDirStr = ((AndroidS3Conf) getS3Conf()).getSyncLocalDirectory();
        String relativeRemotePath = getRelativeFolderPath(directory);

        if (relativeRemotePath != null) {

            TFile localDirTFile = localFS.convertAbsolutePathToTFile(localDirStr);
            // mkDirs creates or resolves the local counterpart under the local sync root, so the
            // synchronizer always has a local folder to compare.
            mirrorLocalFolder = (LocalTFile) LocalTFileSystem.mkDirs(this.ctx, localDirTFile, relativeRemotePath);
            // The current alias is stored in ext so later path lookups for this folder use this
            // alias's config.
            mirrorLocalFolder.setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
            String fullRemoteDirStr = Conf.normalizeRemotePath((remoteDirStr + relativeRemotePath));
            // The remote mirror takes the full remote path but copies the name, date, size and
            // type of the listed directory.
            mirrorRemoteFolder = new S3RemoteTFile(fullRemoteDirStr, directory.getName(), directory.getLastModified(),
                    directory.getSize(), directory.getType());
            mirrorRemoteFolder.setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
        }

        LogHelper.d(TAG, "Local Directory:" + mirrorLocalFolder.getAbsolutePath());
        LogHelper.d(TAG, "Remote Directory:" + mirrorRemoteFolder.getAbsolutePath());

        // The settings here match those in the search_all branch of searchFiles, except that this
        // run gathers its own file lists instead of receiving forced ones.
        Sync synchronizer = new SyncImpl(localFS, mirrorLocalFolder, remoteFS, mirrorRemoteFolder, syncType);
        ((SyncImpl) synchronizer).setDeleteDiscrepancies(true);
        ((SyncImpl) synchronizer).setIncludeDirectories(false);
        ((SyncImpl) synchronizer).setSyncCriteria(syncCriteria);
        ((SyncImpl) synchronizer).setKeepFiles(true);
        ((SyncImpl) synchronizer).setKeepFolders(true);
        ((SyncImpl) synchronizer).setSkipRemoteFailure(true);
        ((SyncImpl) synchronizer).setContext(this.getContext());
        ((SyncImpl) synchronizer).setName(TAG);
        DiffReport report = new DiffReport();
        report.setName(synchronizer.getName());
        // processMirrorStatus gives the local and remote lists that are merged below; any
        // exception it throws leaves this method.
        MirrorStatus ms = synchronizer.processMirrorStatus();

        ArrayList<TFile> lst = new ArrayList<TFile>();

        List<TFile> remoteFiles = ms.getRemoteFiles();
        List<TFile> localFiles = ms.getLocalFiles();

        // Remote entries go in first, so an entry present on both sides is returned in its remote
        // form.
        lst.addAll(remoteFiles);

        RelativeFilenameComparator rfc = new RelativeFilenameComparator(mirrorLocalFolder, mirrorRemoteFolder);

        // A local entry is added only if no remote entry has the same relative name. This takes up
        // to L×R comparisons. Example: remote [a, b] and local [b, c] give [a, b(remote),
        // c(local)].
        Iterator<TFile> lIt1 = localFiles.iterator();
        TFile lf = null;
        TFile rf = null;

        while (lIt1.hasNext()) {

            boolean localFileFound = false;
            lf = lIt1.next();

            Iterator<TFile> rIt1 = remoteFiles.iterator();
            while (rIt1.hasNext()) {
                rf = rIt1.next();
                if (rfc.compare(lf, rf) == 0) {
                    localFileFound = true;
                    break;
                }
            }
            if (!localFileFound) {
                lst.add(lf);
            }
        }

        // Get MIMETYPE, ICON and preview icon

        Iterator<TFile> flIt = lst.iterator();
        TFile f = null;
        while (flIt.hasNext()) {

            f = flIt.next();

            // Every entry, local or remote, is tagged with the current alias for later mirror
            // lookups.
            if (f instanceof LocalTFile) {
                ((LocalTFile) f).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
            } else if (f instanceof S3RemoteTFile) {
                ((S3RemoteTFile) f).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
            }

            // The mime type must be set before the icon line, because getIconFor reads it back
            // through getMimeType.
            if (f.getType() == 0) {

                if (f instanceof LocalTFile) {
                    ((LocalTFile) f).setMimeType(mimeTypes.getContentTypeFor(f.getName()));
                    ((LocalTFile) f).setIcon(mimeTypes.getIconFor(f.getMimeType()));
                } else if (f instanceof S3RemoteTFile) {
                    ((S3RemoteTFile) f).setMimeType(mimeTypes.getContentTypeFor(f.getName()));
                    ((S3RemoteTFile) f).setIcon(mimeTypes.getIconFor(f.getMimeType()));
                }

            } else {
                // Custom folder images are looked up only when the SyncCustomIconsOverall setting
                // equals "true", ignoring case. The search runs non-recursively in the folder's
                // local mirror and matches the listed image names.
                if (f.getType() == 1) { // Extract icon
                                        // from first
                                        // detected in
                                        // folder
                    List<TFile> filesInSubfolder = null;
                    if (s3Conf != null
                            && (((AndroidS3Conf) s3Conf).getSyncCustomIconsOverall() != null)
                            && (((AndroidS3Conf) s3Conf).getSyncCustomIconsOverall()
                                    .equalsIgnoreCase("true"))) {
                        TFile localDir = asMirrorLocalTFile(f);
                        filesInSubfolder = localFS.searchFiles(localDir,
                                null,
                                "^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$", false,
                                null, null, null);

                    }

                    // Only the first match is used. The stream is closed in the finally block even
                    // if decoding throws. A close failure propagates, and listFiles(TFile) turns
                    // it into an empty list.
                    if ((filesInSubfolder != null) && (filesInSubfolder.size() >= 1)) {
                        InputStream iconIs = localFS.getInputStream(filesInSubfolder.get(0));
                        Bitmap b = null;
                        try {
                            b = BitmapFactory.decodeStream(iconIs);
                        } finally {
                            if (iconIs != null) {
                                iconIs.close();
                            }
                        }
                        // decodeStream returns null for data it cannot decode; the folder then
                        // keeps its default icon.
                        if (b != null) {
                            if (f instanceof LocalTFile) {
                                ((LocalTFile) f).setIconBitmap(b);
                            } else {
                                ((S3RemoteTFile) f).setIconBitmap(b);
                            }                           
                        }

                        // An image whose name contains "notext" also sets the folder's alternate
                        // name to "" and its alternate size and date to -1.
                        if (filesInSubfolder.get(0).getName().indexOf("notext") != -1) {
                        	long altSize = -1;
                        	long altLastModified = -1;
                        	String altName = "";
                        	if (f instanceof LocalTFile) {
                        		((LocalTFile) f).setAlternateName(altName);
                        		((LocalTFile) f).setAlternateLastModified(altLastModified);
                        		((LocalTFile) f).setAlternateSize(altSize);
                        	} else {
                        		((S3RemoteTFile) f).setAlternateName(altName);                        		
                        		((S3RemoteTFile) f).setAlternateLastModified(altLastModified);
                        		((S3RemoteTFile) f).setAlternateSize(altSize);
                        	}
                        	
                        }
                        
                    }
                }
            }
        }

        // In "online" connect mode, every returned entry, including local-only ones, gets sync
        // type -1.
        if ("online".equals(((AndroidS3Conf) s3Conf)
                .getSyncConnectMode())) {

            flIt = lst.iterator();
            while (flIt.hasNext()) {
                f = flIt.next();
                f.setSyncType(-1);
            }

        }
        return lst;
    }

    /**
     * Maps any file to its counterpart under the local sync root of the file's alias. A relative
     * path of "" maps to the local root itself, and any other path is looked up with findFile. A
     * different alias in ext triggers the same config reload as getRelativeFolderPath.
     */
    public LocalTFile asMirrorLocalTFile(TFile file) {
        AndroidS3Conf tmpS3Conf = (AndroidS3Conf) s3Conf;
        if (file.getExt() != null && (file.getExt() instanceof String)) {
            String currentAls = tmpS3Conf.getCurrentAlias();
            if (!((String) file.getExt()).equals(currentAls)) {

                // Reload configuration
                tmpS3Conf = new AndroidS3Conf();
                tmpS3Conf.load(getContext().getSharedPreferences("s3anywhere", 0), (String) file.getExt());

            }
        }

        // The local root is resolved from the alias-specific config before the relative path is
        // computed.
        TFile localDirTFile = localFS.convertAbsolutePathToTFile(tmpS3Conf.getSyncLocalDirectory());
        String name = Conf.normalizeLocalPath(getRelativePath(file));
        LocalTFile localFile = null;
        // A file outside the sync directories has no local file
        if (name == null) {
            return null;
        }
        if (name.length() > 0) {
            localFile = (LocalTFile) localFS.findFile(localDirTFile, name);
        } else {
            localFile = (LocalTFile) localDirTFile;
        }
        return localFile;
    }

    /**
     * The directory is used as given, not mapped to its mirror.
     */
    public TFile findFile(TFile directory, String name) {
        return localFS.findFile(directory, name); // Search in local FS. Avoid
                                                  // remote FS search.
    }

    /**
     * A null target counts as "search_all". "search_device" searches only the local mirror,
     * "search_remote" only remoteFS, and any other target leaves lst null.
     */
    public List<TFile> searchFiles(TFile directory, String mimeType, String keywords, boolean recursive, String hiddenRegexp, List blacklist, String target) {
        List<TFile> lst = null;
        if (target == null) {
            target = "search_all";
        }
        if (target.equalsIgnoreCase("search_all")) {
            // Return list of remote and local files
            mirrorLocalFolder = asMirrorLocalTFile(directory);
            if (directory instanceof S3RemoteTFile) {
                mirrorRemoteFolder = (S3RemoteTFile) directory;
            }

            lst = new ArrayList<TFile>();
            List<TFile> remoteFiles = null;            
            
                // The remote search runs only when Conf.isAppOnline reports true; any failure is
                // logged and treated as no remote results.
                try {

                    if (Conf.isAppOnline((AndroidS3Conf) s3Conf, this.ctx)) {

                        remoteFiles = remoteFS.searchFiles(directory, mimeType, keywords,
                            recursive, hiddenRegexp, blacklist, null);
                    }

                } catch (Exception e) {
                    // Could not get remote files if any failure occurs.
                    LogHelper.e(TAG, e.getMessage(), e);                      
                }
            

            if (remoteFiles == null) {
                remoteFiles = new ArrayList<TFile>();
            }
            
            // The local search runs in the mirror folder, not in the given directory.
            List<TFile> localFiles = localFS.searchFiles(mirrorLocalFolder, mimeType, keywords,
                    recursive, hiddenRegexp, blacklist, null);
            
            if (localFiles == null) {
                localFiles = new ArrayList<TFile>();
            }
            
            // Both result lists are handed to the synchronizer as forced lists. The searched
            // directory itself, not mirrorRemoteFolder, is the remote side.
            Sync synchronizer = new SyncImpl(localFS, mirrorLocalFolder, remoteFS, directory,
                    syncType);
            ((SyncImpl) synchronizer).setDeleteDiscrepancies(true);
            ((SyncImpl) synchronizer).setIncludeDirectories(false);
            ((SyncImpl) synchronizer).setSyncCriteria(syncCriteria);
            ((SyncImpl) synchronizer).setKeepFiles(true);
            ((SyncImpl) synchronizer).setKeepFolders(true);
            ((SyncImpl) synchronizer).setSkipRemoteFailure(true);
            ((SyncImpl) synchronizer).setContext(this.getContext());
            ((SyncImpl) synchronizer).setName(TAG);
            ((SyncImpl) synchronizer).setForcedLocalFiles(localFiles);
            ((SyncImpl) synchronizer).setForcedRemoteFiles(remoteFiles);
            DiffReport report = new DiffReport();
            report.setName(synchronizer.getName());
            // A failure anywhere in the mirror status or the merge is logged, and the entries
            // added to lst so far are returned.
            try {
                MirrorStatus ms = synchronizer.processMirrorStatus();

                remoteFiles = ms.getRemoteFiles();
                localFiles = ms.getLocalFiles();
                lst.addAll(remoteFiles);
                // The comparator gets a freshly mapped local folder rather than mirrorLocalFolder;
                // both come from the same mapping of directory.
                RelativeFilenameComparator rfc = new RelativeFilenameComparator(
                        asMirrorLocalTFile(directory), directory);

                Iterator<TFile> lIt1 = localFiles.iterator();
                TFile lf = null;
                TFile rf = null;

                // Same merge rule as listFiles: remote entries first, then local entries with no
                // relative-name match.
                while (lIt1.hasNext()) {

                    boolean localFileFound = false;
                    lf = lIt1.next();

                    Iterator<TFile> rIt1 = remoteFiles.iterator();
                    while (rIt1.hasNext()) {
                        rf = rIt1.next();
                        if (rfc.compare(lf, rf) == 0) {
                            localFileFound = true;
                            break;
                        }
                    }
                    if (!localFileFound) {
                        lst.add(lf);
                    }
                }

                // Get MIMETYPE and ICON

                Iterator<TFile> flIt = lst.iterator();
                TFile f = null;
                // Unlike listFiles, search results get no custom folder images, only alias, mime
                // type and icon.
                while (flIt.hasNext()) {

                    f = flIt.next();

                    if (f instanceof LocalTFile) {
                        ((LocalTFile) f).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
                    } else if (f instanceof S3RemoteTFile) {
                        ((S3RemoteTFile) f).setExt(((AndroidS3Conf) getS3Conf()).getCurrentAlias());
                    }

                    if (f.getType() == 0) {
                        if (f instanceof LocalTFile) {
                            ((LocalTFile) f).setMimeType(mimeTypes.getContentTypeFor(f.getName()));
                            ((LocalTFile) f).setIcon(mimeTypes.getIconFor(f.getMimeType()));
                        } else if (f instanceof S3RemoteTFile) {
                            ((S3RemoteTFile) f).setMimeType(mimeTypes.getContentTypeFor(f.getName()));
                            ((S3RemoteTFile) f).setIcon(mimeTypes.getIconFor(f.getMimeType()));
                        }                       
                    }
                }
            } catch (Exception e) {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        } else if (target.equalsIgnoreCase("search_device")) {
            lst = localFS.searchFiles(asMirrorLocalTFile(directory), mimeType, keywords, recursive,
                    hiddenRegexp, blacklist, null);

        } else if (target.equalsIgnoreCase("search_remote")) {
            lst = remoteFS
                    .searchFiles(directory, mimeType, keywords, recursive, hiddenRegexp, blacklist, null);

        }
        // Online marking applies to whichever target produced lst.
        if ("online".equals(((AndroidS3Conf) s3Conf)
                .getSyncConnectMode())) {

            Iterator<TFile> flIt = lst.iterator();
            TFile f = null;
            while (flIt.hasNext()) {
                f = flIt.next();
                f.setSyncType(-1);
            }

        }
        return lst;
    }

    /**
     * Both cancels share one try block, so if remoteFS throws, localFS.cancelSearch is skipped.
     */
    public void cancelSearch() {
        try {
            remoteFS.cancelSearch();
            localFS.cancelSearch();
        } catch (Exception e) {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Home, default directory, display name and type description all come from remoteFS.
     */
    public TFile getHomeDirectory() {
        return remoteFS.getHomeDirectory();
    }

    public TFile getDefaultDirectory() {
        return remoteFS.getDefaultDirectory();
    }

    public String getSystemDisplayName(TFile file) {
        return remoteFS.getSystemDisplayName(file);
    }

    public String getSystemTypeDescription(TFile file) {
        return remoteFS.getSystemTypeDescription(file);
    }

    /**
     * remoteFS is asked only when localFS returns null.
     */
    public Bitmap getCustomIcon(TFile file) { // Use first local file system to
                                              // retrieve custom icon
        Bitmap tmp = localFS.getCustomIcon(file);
        if (tmp == null) {
            tmp = remoteFS.getCustomIcon(file);
        }
        return tmp;
    }

    /**
     * -1 from localFS is the signal to ask remoteFS.
     */
    public int getSystemIcon(TFile file) { // Use first local file system to
                                           // retrieve icon
        int tmp = localFS.getSystemIcon(file);
        if (tmp == -1) {
            tmp = remoteFS.getSystemIcon(file);
        }
        return tmp;
    }

    /**
     * Streams and empty-file creation go to localFS with the file exactly as given, with no mirror
     * mapping.
     */
    public InputStream getInputStream(TFile file) throws FileNotFoundException {
        return localFS.getInputStream(file);
    }

    public OutputStream getOutputStream(TFile file, String mode) throws FileNotFoundException {
        return localFS.getOutputStream(file, mode);
    }

    public TFile createEmptyFile(TFile folder, String name) throws FileNotFoundException {
        return localFS.createEmptyFile(folder, name);
    }

    /**
     * The concrete class picks the file system; any other TFile type gives null, which makes
     * getRelativeFilePath return null.
     */
    public TFile getParent(TFile file) {
        TFile parent = null;
        if (file instanceof LocalTFile) {
            parent = localFS.getParent(file);
        } else if (file instanceof S3RemoteTFile) {
            parent = remoteFS.getParent(file);
        }
        return parent;
    }

    /**
     * Same class dispatch as getParent; other types give null.
     */
    public TFile getUpDirectory(TFile parent) {
        TFile up = null;
        if (parent instanceof LocalTFile) {
            up = this.localFS.getUpDirectory(parent);
        } else if (parent instanceof S3RemoteTFile) {
            up = this.remoteFS.getUpDirectory(parent);
        }
        return up;
    }

    /**
     * Same class dispatch; other types give false.
     */
    public boolean isTopDirectory(TFile dir) {
        boolean ret = false;
        if (dir instanceof LocalTFile) {
            ret = this.localFS.isTopDirectory(dir);
        } else if (dir instanceof S3RemoteTFile) {
            ret = this.remoteFS.isTopDirectory(dir);
        }
        return ret;
    }

    /**
     * Same class dispatch; other types give null.
     */
    public String filterTopDirectory(TFile folder) {
        String ret = null;
        if (folder instanceof LocalTFile) {
            ret = this.localFS.filterTopDirectory(folder);
        } else if (folder instanceof S3RemoteTFile) {
            ret = this.remoteFS.filterTopDirectory(folder);
        }
        return ret;
    }

    /**
     * Only dir's name is used, and the folder is created under the last mirrorLocalFolder, so a
     * listing or search must come first. Success means mkDirs returned a non-null folder.
     */
    public boolean mkDir(TFile dir) { // By default, add folder locally
        boolean ret = false;
        TFile wrappedDir = LocalTFileSystem.mkDirs(this.ctx, mirrorLocalFolder, dir.getName());
        if (wrappedDir != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Every branch renames in the local mirror only; renRemote is never set, so the result is the
     * local rename's result.
     */
    public boolean rename(TFile from, TFile to) {
        boolean ren = false;
        boolean renRemote = false;

        if ((from instanceof S3RemoteTFile) && (to instanceof S3RemoteTFile)) {
            // If the remote target has no local counterpart yet, one is built from the local sync
            // root plus the target's relative path.
            LocalTFile ltf = asMirrorLocalTFile(to);
            if (ltf == null) {
                String fullLocalFileStr = Conf.normalizeLocalPath((((AndroidS3Conf) s3Conf)
                        .getSyncLocalDirectory() + "/" + getRelativePath(to)));
                ltf = new LocalTFile(fullLocalFileStr, to.getName(), to.getLastModified(),
                        to.getSize(), to.getType(), to.getIcon(), to.isExternalForm(),
                        to.getMimeType());
            }
            ren = localFS.rename(asMirrorLocalTFile(from), ltf);
        } else {
            if ((from instanceof LocalTFile) && (to instanceof LocalTFile)) {
                // Wrapping the local target as an S3RemoteTFile makes asMirrorLocalTFile treat its
                // path as a remote path. Its relative path is then cut against the remote sync
                // root, and its parent comes from remoteFS.
                TFile to1 = new S3RemoteTFile(to.getAbsolutePath(), to.getName(),
                        to.getLastModified(), to.getSize(), to.getType());
                ren = localFS.rename(from, asMirrorLocalTFile(to1));
            } else {
                if ((from instanceof S3RemoteTFile) && (to instanceof LocalTFile)) {
                    TFile to1 = new S3RemoteTFile(to.getAbsolutePath(), to.getName(),
                            to.getLastModified(), to.getSize(), to.getType());
                    ren = localFS.rename(asMirrorLocalTFile(from), asMirrorLocalTFile(to1));
                } else {
                    ren = localFS.rename(asMirrorLocalTFile(from), asMirrorLocalTFile(to));
                }
            }
        }
        return ren | renRemote;
    }

    /**
     * Only a local-to-local copy uses the files as given; every other pairing copies between their
     * local mirrors. remoteCp is never set, so the result is the local copy's result.
     */
    public boolean copy(TFile from, TFile to) {
        boolean cp = false;
        boolean remoteCp = false;

        if ((from instanceof S3RemoteTFile) && (to instanceof S3RemoteTFile)) {
            cp = localFS.copy(asMirrorLocalTFile(from), asMirrorLocalTFile(to));
        } else {
            if ((from instanceof LocalTFile) && (to instanceof LocalTFile)) {
                cp = localFS.copy(from, to);
            } else {
                if ((from instanceof S3RemoteTFile) && (to instanceof LocalTFile)) {
                    // The local target is rewrapped as a remote path, the same as in rename.
                    TFile to1 = new S3RemoteTFile(to.getAbsolutePath(), to.getName(),
                            to.getLastModified(), to.getSize(), to.getType());
                    cp = localFS.copy(asMirrorLocalTFile(from), asMirrorLocalTFile(to1));
                } else {
                    cp = localFS.copy(asMirrorLocalTFile(from), asMirrorLocalTFile(to));
                }
            }
        }
        return cp | remoteCp;
    }

    /**
     * Deletes only the local mirror of the file, so a file outside the sync area maps to null
     * before reaching localFS.
     */
    public boolean delete(TFile file, boolean recursive, int deleteOption) {
        return localFS.delete(asMirrorLocalTFile(file), recursive, deleteOption);
    }

    /**
     * Permissions change only on the local mirror.
     */
    public boolean chmod(TFile file, Object permission) {
        return localFS.chmod(asMirrorLocalTFile(file), permission);
    }

    /**
     * Custom commands and ext go to localFS with the file unmapped.
     */
    public Object custom(TFile file, String cmd) {
        return localFS.custom(file, cmd);
    }

    public Object ext(TFile file) {
        return localFS.ext(file);
    }

    /**
     * Sharing, unsharing and sync exclusion are handled by remoteFS.
     */
    public Object share(List<TFile> selectedFiles, Object param) {
        return remoteFS.share(selectedFiles, param);
    }

    public Object unshare(List<TFile> selectedFiles, Object param) {
        return remoteFS.unshare(selectedFiles, param);
    }

    public Object toggleExcludeSync(List<TFile> selectedFiles) {
        return remoteFS.toggleExcludeSync(selectedFiles);
    }

    public CustomFileNameMap getMimeTypes() {
        return mimeTypes;
    }

    /**
     * Abort, disconnect, options and listeners affect only remoteFS.
     */
    public boolean abort() {
        return remoteFS.abort();
    }

    public boolean disconnect() {
        return remoteFS.disconnect();
    }

    public Map<String, String> getOptions() {
        return remoteFS.getOptions();
    }

    public void addListener(TFileSystemListener listener) {
        remoteFS.addListener(listener);

    }

    public void removeListener(TFileSystemListener listener) {
        remoteFS.removeListener(listener);

    }

    /**
     * Path conversions are delegated to remoteFS, so paths are interpreted by the remote file
     * system.
     */
    public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> selectedFiles) {
        return remoteFS.convertTFileListToAbsolutePathList(selectedFiles);
    }

    public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> selectedFiles) {
        return remoteFS.convertAbsolutePathListToTFile(selectedFiles);
    }

    public TFile convertAbsolutePathToTFile(String path) {
        return remoteFS.convertAbsolutePathToTFile(path);
    }

}
