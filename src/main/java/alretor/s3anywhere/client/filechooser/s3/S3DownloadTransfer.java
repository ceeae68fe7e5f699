/*
 * Downloads the selected S3 objects into a local folder, descending into directories up to a depth
 * limit, resuming partial local files with a Range request and reporting progress to the transfer
 * listeners. init takes the base URL from the target list and begin then runs run, either on a new
 * thread or inline. run saves the S3 configuration, counts the files, and walks the source entries
 * through recurseProcess and process; process hands each file to the inherited transferAndRetry,
 * and transfer performs one GET per file. run restores the configuration at the end. The cancelled
 * flag and the get and in fields are shared with cancel, so another thread can abort the current
 * request and close its stream.
 */
package alretor.s3anywhere.client.filechooser.s3;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.s3anywhere.client.s3design.TrackEventDispatcher;
import alretor.s3anywhere.client.scanner.MediaScannerConnectionWrapper;
import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.core.TransferListener;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.local.LocalTFileSystem;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.s3.S3UploadTransfer;
import alretor.transfer.client.s3.rest.S3GetMethod;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public class S3DownloadTransfer extends S3UploadTransfer implements Runnable {

    private static final String TAG = S3DownloadTransfer.class.getName();

    /**
     * Keys into the custom parameters map; in this class ROOTDIR forces the root directory in run
     * and SELECTEDFULLFILENAME controls whether directory entries are reported as downloaded.
     */
    public static String RELATIVEFILENAME = "relativefilename";
    public static String FULLFILENAME = "fullfilename";
    public static String SELECTEDFULLFILENAME = "selectedfullfilename";
    public static String EMPTYDIRECTORY = "emptydirectory";
    public static String ACCOUNT = "account";
    public static String ROOTDIR = "rootdir";

    /**
     * Response stream of the current GET, kept as a field so _cancel can close it from another
     * thread and end the copy loop in transfer.
     */
    protected InputStream in = null;
    /**
     * Base URL taken from the first target entry in init; transfer checks that it parses as a URL
     * and passes it to getS3URI.
     */
    protected String downloadurl = null;

    /**
     * Absolute path of the file process is handling; if transferAndRetry throws, it stays set
     * because it is cleared only on normal return.
     */
    protected String sfullfilename = null;
    /**
     * Recreated at the start of each run; transfer appends each completed entry, and the whole
     * list goes to transferDone.
     */
    protected ArrayList downloadedfiles = null;

    /**
     * Cleared before the download loop in run; if either is set afterwards, run's finally block
     * deletes zip or calls cleanFilter.
     */
    protected File zip = null;
    protected File processed = null;
    /**
     * Default local destination, read from getExt() in run; the folderauto sync mode in transfer
     * replaces it for a single file only.
     */
    protected TFile targetFolder = null;

    /**
     * Request currently in flight, kept as a field so _cancel can abort it; transfer releases it
     * and nulls it after each file.
     */
    private S3GetMethod get = null;

    /**
     * Configuration saved by backupS3Conf so run can restore it at the end; transfer also fires
     * its track event only when this is non-null.
     */
    private S3Conf tmpS3Conf = null;

    public S3DownloadTransfer() {
        super();
        cancelled = false;
        downloadurl = null;
    }

    /**
     * Precondition: the target list must hold at least one entry, and its first element is used as
     * the download URL; an empty or null list raises ClientException.
     */
    public void init() throws ClientException {
        super.init();

        List target = getTarget();
        if (target != null && target.size() > 0) {
            downloadurl = (String) target.get(0);
        } else {
            throw new ClientException("HTTP download url is missing");
        }

    }

    /**
     * When not threaded, run executes on the caller's thread, and begin returns only after every
     * file is done.
     */
    public void begin() {
        if (isThreaded()) {
            Thread t = new Thread(this);
            t.start();
        } else {
            LogHelper.i(TAG, "Not threaded");
            run();
        }
    }

    /**
     * Flow is count, notify transferTriggered, download each source entry, then notify
     * transferDone or transferFailed; the configuration backup and restore wrap the whole
     * sequence, so the configuration is restored even when nothing is downloaded.
     */
    public void run() {
        backupS3Conf();

        cancelled = false;
        this.downloadedfiles = new ArrayList();
        targetFolder = (TFile) getExt();

        checkSource();
        ArrayList files = (ArrayList) getSource();
        // With the "overallprogressbar" setting, listeners receive a flattened list with one entry
        // per file instead of the top-level selections; the download loop below still iterates the
        // original source.
        String progress = getRawConf().getResource("progress.info");
        if (progress != null && progress.equalsIgnoreCase("overallprogressbar")) {
            files = getAllowedSourceFiles();
        }
        // The total walks directories with the same depth rule as the download, so it matches the
        // number of files transferred; it is -1 if listing fails.
        long filesToDownload = countFileToDownload(getSource(), getMaxDepth());

        Iterator it = getTransferListeners().iterator();
        while (it.hasNext()) {
            TransferListener lst = (TransferListener) it.next();
            lst.transferTriggered(files, 1, filesToDownload);
        }

        // If cancel ran before this point or nothing is selected, no listener receives
        // transferDone or transferFailed, only transferTriggered.
        if (!cancelled && files != null && files.size() > 0) {
            String rootdir = null;
            int inda = 0;
            int indb = 0;
            this.zip = null;
            this.processed = null;
            this.in = null;
            TFile current = null;
            try {
                it = getSource().iterator();
                String forceRootDir = (String) getCustomParameters().get(ROOTDIR);
                while (it.hasNext() && !cancelled) {
                    current = (TFile) it.next();
                    // Root directory is the entry's path minus its name; for "/photos/a.jpg" the
                    // lengths are 13 and 5, so rootdir becomes "/photos/", and getRelativeFilename
                    // later strips this prefix.
                    inda = current.getAbsolutePath().length();
                    indb = current.getName().length();

                    // Directory
                    if (current.getAbsolutePath().endsWith("/")) {
                        // For a directory path ending in "/", the trailing slash is dropped before
                        // the name length is subtracted: "/photos/2020/" with name "2020" gives 12
                        // - 4, so rootdir is "/photos/".
                        inda = current.getAbsolutePath().lastIndexOf("/");
                    }
                    rootdir = current.getAbsolutePath();
                    if (indb <= inda) {
                        rootdir = current.getAbsolutePath().substring(0, inda - indb);
                    }

                    // A ROOTDIR custom parameter overrides the computed prefix for every selected
                    // entry.
                    if (forceRootDir != null) rootdir = forceRootDir;
                    setRootDir(rootdir);

                    // Type 1 marks a directory, which is expanded from level 0; any other entry is
                    // downloaded directly.
                    if (current.getType() == 1) {
                        recurseProcess(current, 0, getMaxDepth());
                    } else {
                        process(current);
                    }
                }

                // Reached when the loop ends normally, including after a cancel, so transferDone
                // also receives the files finished before the cancel.
                it = getTransferListeners().iterator();
                while (it.hasNext()) {
                    TransferListener lst = (TransferListener) it.next();
                    lst.transferDone(downloadedfiles);
                }
            } catch (ClientException ce) {
                // Errors that follow a cancel are not reported, because closing the stream in
                // _cancel makes the pending read fail and that failure is expected.
                if (!cancelled) {
                    it = getTransferListeners().iterator();
                    while (it.hasNext()) {
                        TransferListener lst = (TransferListener) it.next();
                        if (ce instanceof ClientException) {
                            lst.transferFailed((ClientException) ce);
                        } else {
                            lst.transferFailed(new ClientException(ce));
                        }
                    }
                    LogHelper.i(TAG, "Download failed");
                }
            } finally {
                // Runs on success and on failure, so the temporary zip never outlives the run.
                if (this.zip != null) {
                    this.zip.delete();
                }
                if (this.processed != null) {

                    cleanFilter();
                }
            }
        }

        restoreS3Conf();
    }

    /**
     * Loads the settings stored under the given alias from the "s3anywhere" shared preferences and
     * installs them on both the remote file system and this transfer, but only when the alias
     * differs from the current one.
     */
    private void updateS3Conf(String alias) {
        if (alias != null && alias.length() > 0) {
            if (!((AndroidS3Conf) getS3Conf()).getCurrentAlias().equals(alias) && sourceFS != null && sourceFS instanceof S3RemoteTFileSystem) {
            AndroidS3Conf newS3Conf = new AndroidS3Conf();
            newS3Conf.load(((S3RemoteTFileSystem) sourceFS).getContext().getSharedPreferences("s3anywhere", Context.MODE_PRIVATE), alias);
            ((S3RemoteTFileSystem) sourceFS).setS3Conf(newS3Conf);
            setS3Conf(newS3Conf);
            }

        }

    }

    private void backupS3Conf() {
        tmpS3Conf = getS3Conf();

    }

    /**
     * Puts the saved configuration back on both this transfer and the remote file system, so they
     * agree again after run.
     */
    private void restoreS3Conf() {
        setS3Conf(tmpS3Conf);
        if (sourceFS != null && sourceFS instanceof S3RemoteTFileSystem) {
        ((S3RemoteTFileSystem) sourceFS).setS3Conf(tmpS3Conf);
        }
    }

    protected void process(TFile current) throws ClientException {
        this.sfullfilename = current.getAbsolutePath();
        transferAndRetry(current, null);
        this.sfullfilename = null;
    }

    /**
     * Depth -1 means no limit; otherwise a subdirectory at level + 1 is entered only if that level
     * is at most depth. With depth 0, the files directly inside the selected directory are
     * downloaded and none of its subdirectories are.
     */
    protected void recurseProcess(TFile dir, long level, long depth) throws ClientException {

        if (!cancelled) {
            List<TFile> flist = sourceFS.listFiles(dir);
            if (flist != null && flist.size() > 0) {
                Iterator<TFile> fit = flist.iterator();
                TFile cfile = null;
                while (fit.hasNext()) {

                    cfile = fit.next();
                    if (cfile.getType() == 1) {

                        if (depth > -1) {
                            if (level + 1 <= depth) {
                                recurseProcess(cfile, level + 1, depth);
                            }
                        } else {
                            recurseProcess(cfile, level + 1, depth);
                        }
                    } else {
                        process(cfile);
                    }
                }
            }
        }
    }

    /**
     * Directories contribute their recursive file count and other entries count as one; a listing
     * ClientException turns the whole result into -1.
     */
    protected long countFileToDownload(List<TFile> files, long depth) {
        long count = 0;
        try {
            if (files != null) {
                Iterator<TFile> it = files.iterator();
                TFile current = null;
                while (it.hasNext() && !cancelled) {
                    current = it.next();
                    if (current.getType() == 1) {
                        // Exclude directories
                        count += recurseCount(current, 0, depth);
                    } else {
                        count++;
                    }
                }
            }
        } catch (ClientException e) {
            LogHelper.e(TAG, e.getMessage(), e);
            count = -1;
        }
        return count;
    }

    /**
     * Uses the same depth rule as recurseProcess, so it counts exactly the files that loop will
     * process.
     */
    protected long recurseCount(TFile dir, long level, long depth)
            throws ClientException {
        long count = 0;
        if (!cancelled) {
            List<TFile> flist = sourceFS.listFiles(dir);
            if (flist != null && flist.size() > 0) {
                Iterator<TFile> fit = flist.iterator();
                TFile cfile = null;
                while (fit.hasNext()) {
                    cfile = fit.next();

                    if (cfile.getType() == 1) {
                        if (depth > -1) {
                            if (level + 1 <= depth) {
                                count += recurseCount(cfile, level + 1, depth);
                            }
                        } else {
                            count += recurseCount(cfile, level + 1, depth);
                        }
                    } else {
                        count++;
                    }
                }
            }
        }
        return count;
    }

    // Close input stream after all data accessed
    protected void transfer(TFile currentfile, HashMap meta)
            throws ClientException {
        // Steps are: choose the local folder (optionally from sync settings), derive the relative
        // path, check for a resumable local copy, send the GET, stream the body to disk, then
        // report completion. Nothing happens once cancelled is set.
        if (!cancelled) {
            try {
                // Validate download URL
                new URL(downloadurl);

            } catch (MalformedURLException e) {
                LogHelper.e(TAG, e.getMessage(), e);
                throw new ClientException(e);
            }

            // Set only in sync mode for the name-size-date criteria, so the local copy keeps the
            // remote modification time.
            boolean preserveTimeStamp = false;
            // rename
            String originalfilename = currentfile.getName();
            // An optional rename template changes the local name, and that name is the one passed
            // to getRelativeFilename.
            if (getTemplate() != null) {
                originalfilename = rename(originalfilename, getTemplate(), 0);
            }
            String uploadname = originalfilename;

            // Make sure target folder is the root folder
            TFile tFolder = targetFolder;

            String syncAction = (String) getCustomParameters().get(SYNCACTION);
            // Update target folder if sync
            if (syncAction != null && sourceFS != null && sourceFS instanceof S3RemoteTFileSystem) {
                // Plain sync enforces the configured network and power conditions: FORCESYNC
                // waives only the charging requirement, never the Wi-Fi requirement.
                if (syncAction.equalsIgnoreCase("true")) {
                    LogHelper.i(TAG, "Download for sync");
                    Context ctx = ((S3RemoteTFileSystem) sourceFS).getContext();
                    if (ctx != null) {
                        boolean forceSync = false;
                        String forceSyncStr = (String) getCustomParameters().get(FORCESYNC);
                        if (forceSyncStr != null && forceSyncStr.equalsIgnoreCase("true")) {
                            forceSync = true;
                        }
                        // Detect network state
                        String syncNetworkStr = ((AndroidS3Conf) getS3Conf()).getSyncNetwork();
                        String syncPowerStr = ((AndroidS3Conf) getS3Conf()).getSyncPower();
                        if ("wifi".equals(syncNetworkStr)) {
                            if (!Conf.isWifiDataConnectionAvailable(ctx)) {
                                throw new ClientException(ctx.getString(R.string.sync_settings_wifi_error));
                            }
                        }
                        // Detect charging state
                        if (!forceSync && "powerconnected".equals(syncPowerStr)) {
                            if (!Conf.isPowerConnected(ctx)) {
                                throw new ClientException(ctx.getString(R.string.sync_settings_charging_error));
                            }
                        }
                        // Preserve timestamp
                        String syncCriteriaStr = ((AndroidS3Conf) getS3Conf()).getSyncCriteria();
                        if ("namesizedate".equals(syncCriteriaStr) || "namesizedatenewest".equals(syncCriteriaStr)) {
                            preserveTimeStamp = true;
                        }
                    }
                } else if (syncAction.equalsIgnoreCase("folderauto")) {
                    // In folderauto mode, the remote parent folder becomes the root directory and
                    // is recreated under the configured local directory, so the remote folder
                    // structure is mirrored locally.
                    TFile tf = ((S3RemoteTFileSystem) sourceFS).getParent(currentfile);
                    String parent = tf.getAbsolutePath();
                    String localDirStr = ((AndroidS3Conf) getS3Conf()).getLocalDirectory();
                    if (localDirStr != null && localDirStr.length() > 0) {
                        if (parent != null && parent.length() > 0) {
                            if (!parent.startsWith("/")) {
                                parent = "/" + parent;
                            }
                            // A parent path containing a ".." segment is rejected before mkDirs,
                            // so the target cannot climb above the local directory.
                            if (hasParentSegment(parent)) {
                                throw new ClientException("Invalid folder path: " + parent);
                            }
                            setRootDir(parent);
                            Context ctx = ((S3RemoteTFileSystem) sourceFS).getContext();
                            TFile localDir = targetFS.convertAbsolutePathToTFile(localDirStr);
                            tFolder = LocalTFileSystem.mkDirs(ctx, (TFile) localDir, parent);
                            LogHelper.i(TAG, "Download for folderauto: " + tFolder.getAbsolutePath());
                        }
                    }
                }
            }

            LogHelper.d(TAG, "Target folder " + tFolder);

            // The relative path is checked for ".." after normalization and before any directory
            // or file is created.
            String relative = Conf.normalizeLocalPath(getRelativeFilename(currentfile, uploadname));
            if (hasParentSegment(relative)) {
                throw new ClientException("Invalid file path: " + relative);
            }
            String relativeName = relative;
            // Splits off the directory part; "2020/a.jpg" creates "2020" under the target folder
            // and writes "a.jpg" there.
            int ind = relative.lastIndexOf(File.separator);
            if (ind > -1) {
                String relativeDir = relative.substring(0, ind);
                relativeName = relative.substring(ind + 1, relative.length());
                if (relativeDir.length() > 0) {
                    Context ctx = ((S3RemoteTFileSystem) sourceFS).getContext();
                    tFolder = LocalTFileSystem.mkDirs(ctx,
                            tFolder, relativeDir);
                    LogHelper.d(TAG, "Target folder2 " + tFolder);
                }
            }

            // Get file if already exists
            TFile lFile = targetFS.findFile(tFolder, relativeName);
            // lFile is null when no local copy exists yet; in that case the overwrite branch below
            // creates one.
            LogHelper.d(TAG, "Find file: " + relativeName + " under " + tFolder.getName() + " is " + lFile);

            // Resume example: remote Content-Length 1000 and local size 400 give resumeoffset 400
            // and the header "Range: bytes=400-999". A local file that is as large as or larger
            // than the remote one is overwritten from the start.
            long resumeoffset = -1;
            long rsize = -1;
            Map<String, String> info = null;
            if (getResume() != null && (!getResume().equalsIgnoreCase("false"))) {

                info = ((S3RemoteTFileSystem) sourceFS).getInfo(currentfile);
                String size = info.get("Content-Length");
                if (size != null) {
                    rsize = getLong(size);
                    if (rsize >= 0 && lFile != null) {
                        if (rsize > lFile.getSize()) {

                            resumeoffset = lFile.getSize();
                        }
                    } else {
                        // A negative rsize marks "no usable remote size or no local file", which
                        // keeps resumeoffset at -1 so no Range is sent.
                        rsize = -HttpStatus.SC_NOT_FOUND;
                    }
                } else {
                    rsize = -HttpStatus.SC_NOT_FOUND;
                }
            }

            // Object URL is the bucket URI for the base URL plus the object's absolute path,
            // passed through track and normalizePath.
            String puturi = getS3Conf().getS3URI(downloadurl);
            puturi += currentfile.getAbsolutePath();
            this.get = new S3GetMethod(getS3Conf().normalizePath(getS3Conf().track(puturi)));
            this.get.setS3Conf(getS3Conf());

            // server side encryption if needed
            boolean isSSECEnabled = S3Conf.isSSECEnabled(getS3Conf(), (S3RemoteTFileSystem) sourceFS, currentfile, info);
            if (isSSECEnabled) {
                S3Conf.applySSEC(getS3Conf(), get, false);
            }

            LogHelper.i(TAG, "Download (GET) started (attempt="
                    + getRetry() + "): " + currentfile.getAbsolutePath());
            HttpResponse response = null;
            int statusCode = 0;
            try {
                if (resumeoffset > 0 && resumeoffset < rsize) {
                    this.get.setHeader("Range", "bytes=" + resumeoffset + "-"
                            + (rsize - 1));
                }

                // add request headers
                this.get.addRequestHeaders();

                // Execute
                response = getClient().execute(this.get);
                // Analyze result
                statusCode = response.getStatusLine().getStatusCode();
            } catch (IOException e) {
                LogHelper.e(TAG, e.getMessage(), e);
                throw new ClientException(e);
            }
            LogHelper.i(TAG, "Status code = " + statusCode);

            // Only 200 and 206 are accepted; on any other status the request is aborted and
            // released, and the status code is carried in the ClientException so retries and
            // listeners can see it.
            if (statusCode != 200 && statusCode != 206) {
                try {
                    this.get.abort();
                    this.get.releaseConnection();
                    this.get = null;
                } catch (Exception x) {
                    LogHelper.e(TAG, x.getMessage(), x);
                }
                throw new ClientException("server error", response
                        .getStatusLine().toString(), statusCode);
            }
            // A full answer to a ranged request is written from the start.
            if (statusCode == 200) {
                // A 200 means the server ignored the Range, so the body is written over the local
                // file instead of appended.
                resumeoffset = -1;
            }
            // Reported size comes from the response Content-Length, or from the remote file's size
            // if the header is missing; an unparsable value leaves it at -1.
            long size = -1;
            Header clHeader = response.getFirstHeader("Content-Length");
            String contentlength = null;
            if (clHeader != null) {
                contentlength = clHeader.getValue();
            } else {
                size = currentfile.getSize();
            }
            if (contentlength != null) {
                try {
                    size = Long.parseLong(contentlength);
                } catch (NumberFormatException nfe) {
                    LogHelper.d(TAG, nfe.getMessage(), nfe);
                    // Ignore and download anyway
                    LogHelper.i(TAG,
                            "Cannot get Content-Length for " + uploadname);
                }

                // On a ranged reply, the size reported to listeners is the full remote size,
                // because dataRead(resumeoffset) below credits the bytes already on disk.
                if (resumeoffset > 0 && resumeoffset < rsize) {
                    size = rsize;
                }
            }

            Iterator it = getTransferListeners().iterator();
            TransferListener lst = null;
            while (it.hasNext()) {
                lst = (TransferListener) it.next();
                // transferStarted goes only to type 0 entries, which are plain files.
                if (currentfile.getType() == 0) {
                    lst.transferStarted(currentfile, size);
                }
            }

            OutputStream fout = null;
            this.in = null;
            try {
                this.in = response.getEntity().getContent();
                // The wrapped stream is what listeners observe as data is read, so progress comes
                // from the read loop.
                this.in = getRawConf().getTriggeredInputStream(this.in, getTransferListeners());

                byte[] buffer = new byte[BUFFERSIZE];
                int read = 0;

                // Mode "wa" appends the ranged body to the existing partial file; "w" truncates it
                // or writes a newly created empty file.
                if (resumeoffset > 0 && resumeoffset < rsize && (lFile != null)) {
                    LogHelper.d(TAG, "Appending: " + lFile.getName());
                    fout = targetFS.getOutputStream(lFile, "wa"); // Append to
                    // existing file

                    Iterator sit = getTransferListeners().iterator();
                    TransferListener sLst = null;
                    while (sit.hasNext()) {
                        sLst = (TransferListener) sit.next();
                        sLst.dataRead(resumeoffset);
                    }
                } else {
                    if (lFile == null) {
                        LogHelper.d(TAG, "Creating empty file: " + relativeName);
                        lFile = targetFS.createEmptyFile(tFolder, relativeName);
                    }
                    LogHelper.d(TAG, "Overwriting: " + lFile.getName());
                    fout = targetFS.getOutputStream(lFile, "w");

                }
                // Copies until read returns -1; a cancel closes this stream, which normally ends
                // the loop with an IOException.
                while ((read = this.in.read(buffer)) >= 0) {
                    fout.write(buffer, 0, read);
                }
                fout.flush();

            } catch (FileNotFoundException e) {
                LogHelper.e(TAG, e.getMessage(), e);
                ClientException ce = new ClientException(e);
                if (e.getMessage() != null) {
                    // A message containing "denied" at any position after the first character is
                    // tagged with code 404.
                    if (e.getMessage().toLowerCase().indexOf("denied") > 0) {
                        ce.setCode(HttpStatus.SC_NOT_FOUND);
                    }
                }
                throw ce;
            } catch (IOException e) {
                LogHelper.e(TAG, e.getMessage(), e);
                throw new ClientException(e);
            } finally {
                // Cleanup runs on every path: close both streams, run the media scan unless
                // MEDIASCANNER is "false", set timestamps, release the connection, and report a
                // cancel.
                try {
                    if (in != null) {
                        in.close();
                    }
                } catch (Exception x) {
                }

                if (fout != null) {
                    try {
                        fout.close();
                        // mediascanner integration

                        String runMediaScanner = (String) getCustomParameters().get(MEDIASCANNER);
                        if (runMediaScanner != null && runMediaScanner.equalsIgnoreCase("false")) {
                            LogHelper.d(TAG, "MediaScanner disabled");
                        } else {
                            MediaScannerConnectionWrapper.scan(((S3RemoteTFileSystem) sourceFS).getContext().getApplicationContext(),
                                    (TFile) lFile);
                        }

                    } catch (Exception e) {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }

                // Applies even when the copy failed, so a partial file can also carry the remote
                // modification time.
                if (preserveTimeStamp && lFile != null) {
                    lFile.updateLastModified(currentfile.getLastModified());
                }

                // Releasing the connection here returns it to the client after each file, so the
                // next GET can reuse it.
                get.releaseConnection();
                get = null;

                if (cancelled) {
                    Iterator itc = getTransferListeners().iterator();
                    while (itc.hasNext()) {
                        ((TransferListener) itc.next()).transferCancelled();
                    }
                    LogHelper.i(TAG, "Download Cancelled");
                }
            }

            // With "true" or "initial", every entry, directories included, is recorded and
            // reported; otherwise only type 0 files are.
            String selectedfullfilename = (String) getCustomParameters().get(SELECTEDFULLFILENAME);
            if ((selectedfullfilename != null)
                    && (selectedfullfilename.equalsIgnoreCase("true")
                    || selectedfullfilename.equalsIgnoreCase("initial"))) {

                LogHelper.d(TAG, "selectedfullfilename : "
                        + selectedfullfilename);
            } else {
                if (currentfile.getType() != 0) {
                    currentfile = null;
                }
            }

            if (currentfile != null) {
                downloadedfiles.add(currentfile);
            }
            it = getTransferListeners().iterator();
            while (it.hasNext()) {
                lst = (TransferListener) it.next();
                if (currentfile != null) {
                    lst.transferCompleted(currentfile, null);
                }
            }

            LogHelper.i(TAG, "Download completed");
            // The download event is tagged "sync" only for plain sync; it is skipped when
            // tmpS3Conf is null, which happens when transfer runs without run.
            if (currentfile != null && tmpS3Conf != null) {
                // Trigger event
                if (sourceFS != null && sourceFS instanceof S3RemoteTFileSystem) {
                String trackContext = "";
                if (syncAction != null && syncAction.equalsIgnoreCase("true")) {
                    // Sync context
                    trackContext = "sync";
                }
                TrackEventDispatcher.fireTrackEvent(TrackEventDispatcher.buildTrackEvent(currentfile, "filedownload", trackContext, ((S3RemoteTFileSystem) sourceFS).getContext()), (AndroidS3Conf) tmpS3Conf, ((S3RemoteTFileSystem) sourceFS).getContext());
                }

            }

        }

    }

    /**
     * On the main thread the abort and close are moved to a new thread, because they can perform
     * network I/O, which Android does not allow on the main thread.
     */
    @Override
    public void cancel() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            new Thread() {
                public void run() {
                    _cancel();
                }
            }.start();
        } else {
            _cancel();
        }
    }

    /**
     * The flags are set before the request is aborted, so by the time the read fails, run and the
     * loops already see cancelled and skip error reporting.
     */
    private void _cancel() {
        try {

            cancelled = true;
            transferCancelled = cancelled;
            if (this.get != null) {
                this.get.abort();
            }
            if (in != null) {
                this.in.close();
                this.in = null;
            }

        } catch (IOException e) {
            LogHelper.d(TAG, e.getMessage(), e);
        }
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Splits on both "/" and "\" and matches whole segments only: "/a/../b" is true, while "a..b"
     * and "/a/b" are false. A null path counts as safe.
     */
    private static boolean hasParentSegment(String path) {
        if (path == null) {
            return false;
        }
        String[] parts = path.split("[/\\\\]");
        for (String part : parts) {
            if (part.equals("..")) {
                return true;
            }
        }
        return false;
    }

    /**
     * When folders are simulated or the source is not S3, strips the root prefix and swaps the
     * last segment for cname: root "/photos/" with "/photos/2020/a.jpg" and cname "b.jpg" gives
     * "2020/b.jpg". Otherwise the full absolute path is returned and cname is ignored.
     */
    protected String getRelativeFilename(TFile cfile, String cname) {
        String v = cfile.getAbsolutePath();

        if (sourceFS == null || !(sourceFS instanceof S3RemoteTFileSystem) || ((S3RemoteTFileSystem) sourceFS).isSimulateFolders()) {
            v = cfile.getAbsolutePath().substring(getRootDir().length(),
                    cfile.getAbsolutePath().length());
            // May contains one extra '/'
            int indv = v.lastIndexOf("/");
            if (indv > -1) {
                v = v.substring(0, indv + 1) + cname;
            } else {
                v = cname;
            }
        }
        return v;
    }

    /**
     * Downloads are started through begin or run; this entry point always throws.
     */
    public Object execute() throws ClientException {
        throw new ClientException("Not implemented");
    }

    /**
     * @return String
     */
    public String getDownloadurl() {
        return downloadurl;
    }

    public void setDownloadurl(String uploadurl) {
        this.downloadurl = uploadurl;
    }

    /**
     * The "dynamic" section returns the per-transfer custom parameters; any other section, or
     * null, asks the superclass with a null section.
     */
    public HashMap getParameters(String section) {
        HashMap params = null;
        if (section != null && section.equalsIgnoreCase("dynamic")) {
            params = getCustomParameters();
        } else {
            params = super.getParameters(null);
        }
        return params;
    }

    /**
     * Get flat list
     */
    protected ArrayList<TFile> getAllowedSourceFiles() {
        // Applies the depth rule of recurseProcess, so with a depth limit the flat list matches
        // the files that will actually be downloaded.
        TFile current = null;
        ArrayList<TFile> flatlst = new ArrayList<TFile>();
        ArrayList<TFile> source = (ArrayList) getSource();
        if (source != null && source.size() > 0) {
            Iterator<TFile> files = source.iterator();
            while (files.hasNext()) {
                current = files.next();
                if (current.getType() == 1) {
                    recurse(current, flatlst, 0, getMaxDepth());
                } else {
                    flatlst.add(current);
                }
            }
        }
        return flatlst;
    }

    /**
     * Adds the files to target in listing order; directories are entered but never added, and the
     * walk stops descending once cancelled is set.
     */
    protected void recurse(TFile dir, ArrayList target, long level, long depth) {
        if (!cancelled) {
            List<TFile> flist = sourceFS.listFiles(dir);
            if (flist != null && flist.size() > 0) {
                Iterator<TFile> fit = flist.iterator();
                TFile cfile = null;
                while (fit.hasNext()) {
                    cfile = fit.next();
                    if (cfile.getType() == 1) {
                        if (depth > -1) {
                            if (level + 1 <= depth) {
                                recurse(cfile, target, level + 1, depth);
                            }
                        } else {
                            recurse(cfile, target, level + 1, depth);
                        }
                    } else {
                        target.add(cfile);
                    }
                }
            }
        }
    }


}
