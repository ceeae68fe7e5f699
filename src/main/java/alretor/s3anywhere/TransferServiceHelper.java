/*
 * Runs one upload or download between local storage and an S3-compatible endpoint for an Android
 * service reached through a WakefulService bridge. The host calls onCreate first to set the busy
 * flag and the notification channel. Each handleCommand then loads profile settings from shared
 * preferences and intent extras and builds the item list, either from numbered extras or from
 * ChooserState's cached listing. It opens the remote file system, then configures and starts an
 * AbstractUpload-based controller, waiting on the shared ActionStatus only when its status is 0.
 * Progress goes to registered SyncStatusListeners through dispatchEvent and to the user through
 * one notification. onUnbind and onDestroy release the wake lock and clear the busy flag.
 */
package alretor.s3anywhere;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.http.BaseHttpClient;
import app.s3.config.S3ConfigPlugin;
import app.upload.AbstractUpload;
import app.upload.NoOpTransferObserver;
import app.upload.TransferController;
import app.upload.TransferException;
import app.upload.WakefulService;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.ActionResult;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.ResultListener;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TransferServiceHelper
{
    private static final String LOG_TAG = "alretor.s3anywhere.c";

    /**
     * These two ChooserState keys name the local and remote file-system kinds; they are used both
     * to create file systems and as listing-cache keys, and handleCommand picks upload or download
     * by matching source and target against them.
     */
    private final String localFsType = ChooserState.KEY_FIRST;
    private final String remoteFsType = ChooserState.KEY_SECOND;
    // Wake lock mode handed to the service bridge; a non-positive value disables it
    protected int preferredMode = 1;
    protected NotificationManager notificationManager = null;
    /**
     * Gates only the started and stopped notifications; the cancelled, failed and completed
     * statuses from attachCallback call showStatus directly and ignore it.
     */
    protected boolean showNotifications = true;
    /**
     * Read only by the configure methods, which add a "forcesync" attribute when this is true and
     * the command is "sync".
     */
    protected boolean forceSync = false;
    protected int titleResId = R.string.local_service_label;
    protected int startedResId = R.string.local_service_started;
    protected int stoppedResId = R.string.local_service_stopped;
    /**
     * Shared with waitForAction and listeners. A status of 2 ends waitForAction at once and makes
     * openConnection and disconnect emit FAILED events, while handleCommand waits only when the
     * status is 0, so with this initial value no wait happens.
     */
    protected ActionStatus state = new ActionStatus(2);
    /**
     * Copy-on-write lets dispatchEvent iterate while other threads add or remove listeners without
     * a ConcurrentModificationException.
     */
    private List<SyncStatusListener> listeners = new CopyOnWriteArrayList<SyncStatusListener>();

    /**
     * Holds the local file system opened by openSessionFromIntent for the current command.
     */
    protected FileSystem transferSession = null;
    protected S3ProfileSettings settings = null;
    protected Class<?> serviceClass = null;
    protected WakefulService bridge = null;
    protected Service service = null;


    /**
     * The bridge must be non-null because getService() is called on it immediately; service is
     * fixed for the helper's lifetime.
     */
    public TransferServiceHelper(WakefulService serviceBridge) {
        this.bridge = serviceBridge;
        this.service = bridge.getService();
    }

    /**
     * Keeps ChooserState's cached listing in step with the transfer. Each FileEntry delivered
     * through onData is removed from the listing under cacheKey, so the cache shrinks as items
     * finish. Cancel, error and completion each store the current time in milliseconds under
     * settingKey and post a status notification. Completion also clears whatever is left of the
     * listing.
     */
    private void attachCallback(TransferController session, final String cacheKey, final String settingKey)
    {
        session.addObserver(new NoOpTransferObserver() {
            @Override
            public void onData(Object o, byte[] buf) {
                List<FileEntry> tempList = ChooserState.getInstance().getListing(cacheKey);
                // Payloads that are not FileEntry objects are ignored; the listing may be null if
                // nothing was cached under this key.
                if(tempList !=null && o!=null && o instanceof FileEntry) {
                    tempList.remove((FileEntry) o);
                }
            }
            @Override
            public void onCancelled() {
                Logger.debug(LOG_TAG, "transferCancelled: " + this);
                ChooserState.getInstance().putSetting(settingKey, String.valueOf(System.currentTimeMillis()));
                showStatus(R.string.local_service_cancelled, false);
            }
            @Override
            public void onError(TransferException e) {
                Logger.debug(LOG_TAG, "transferFailed: " + this);
                ChooserState.getInstance().putSetting(settingKey, String.valueOf(System.currentTimeMillis()));
                showStatus(R.string.local_service_failed, false);
            }
            @Override
            public void onListComplete(List list) {
                Logger.debug(LOG_TAG, "transferDone: " + this);
                ChooserState.getInstance().putSetting(settingKey, String.valueOf(System.currentTimeMillis()));
                List<FileEntry> l = ChooserState.getInstance().getListing(cacheKey);
                // Clearing on completion stops a later old-API command from resending items left
                // in the cache.
                if(l!=null) { l.clear(); }
                showStatus(R.string.local_service_completed, false);
            }
        });
    }

    /**
     * Returns -1 for null or unparsable text, e.g. "42" gives 42 while "abc" and null both give
     * -1; a genuine "-1" input cannot be told apart from failure.
     */
    protected long parseLongOrMinusOne(String value)
    {
        long ret = -1;
        try {
            if(value!=null) { ret=Long.parseLong(value); }
        }
        catch(NumberFormatException e) {
            // None
        }
        return ret;
    }

    /**
     * Builds a property set on a fresh AppUtils and asks it for a controller registered under
     * mapId. Retry falls back to "0" when blank. value9 is "true" unless the cp-extension setting
     * is null or equals "false" in any case, e.g. "FALSE" gives "false" and "yes" gives "true".
     */
    protected TransferController createTransferTask(String mapId, S3ProfileSettings s3Settings)
    {
        AppUtils appUtils = new AppUtils(null);
        String s3Url = s3Settings.getUrl();
        appUtils.getProperties().setProperty("url", s3Url);
        appUtils.getProperties().setProperty("encoding", "UTF8");
        appUtils.getProperties().setProperty("param1", "relativefilename");
        appUtils.getProperties().setProperty("value1", "true");
        appUtils.getProperties().setProperty("folderdepth", "-1");
        appUtils.getProperties().setProperty("concurrency", "2");
        String resume = s3Settings.getResume();
        // Resume is only set when non-empty, so otherwise AppUtils keeps whatever default it has.
        if(resume!=null && resume.length()>0) {
            appUtils.getProperties().setProperty("resume", resume);
        }
        String retry = s3Settings.getRetry();
        if(retry!=null && retry.length()>0) {
            appUtils.getProperties().setProperty("retry", retry);
        }
        else {
            appUtils.getProperties().setProperty("retry", "0");
        }
        appUtils.getProperties().setProperty("retrydelay", "20");
        appUtils.getProperties().setProperty("param9", "cpextension");
        if(s3Settings.getCpExtension()!=null && !s3Settings.getCpExtension().equalsIgnoreCase("false")) {
            appUtils.getProperties().setProperty("value9", "true");
        }
        else {
            appUtils.getProperties().setProperty("value9", "false");
        }
        TransferController ret = appUtils.createTask(mapId);
        return ret;
    }

    /**
     * Creates the local file system, passing an extras map only when the s3_cpextension extra is
     * present and null otherwise.
     */
    protected FileSystem openSessionFromIntent(Intent intent) {
        String cpExtension = intent.getStringExtra("s3_cpextension");
        HashMap extras = null;
        if(cpExtension!=null) {
            extras = new HashMap();
            extras.put("cpextension", cpExtension);
        }
        FileSystem ret = ChooserState.getInstance().createFileSystem(localFsType, service, extras);
        return ret;
    }

    /**
     * Builds the same kind of options as createTransferTask, but as a map handed to ChooserState,
     * which creates the remote file system. The result is cast to S3ConfigPlugin and
     * BaseHttpClient, so the factory for remoteFsType must return an object implementing both, or
     * a ClassCastException reaches handleCommand's catch.
     */
    protected FileSystem openConnection(Intent intent, S3ProfileSettings newSettings)
    {
        // Before connecting, listeners get a FAILED event carrying the connect label whenever the
        // shared status is 2.
        if(state.getStatus()== 2) {
            dispatchEvent(new SyncStatus(SyncStatus.STATE_FAILED, service.getString(R.string.toolbar_connect_label), 0));
        }
        HashMap extras = new HashMap();

        String s3Url = newSettings.getUrl();
        if(s3Url!=null && s3Url.length()>0) {
            extras.put("url", s3Url);
        }
        extras.put("encoding", "UTF8");

        extras.put("param7", "relativefilename");
        extras.put("value7", "true");
        extras.put("folderdepth", "-1");
        extras.put("concurrency", "2");
        String resume = newSettings.getResume();
        if(resume!=null && resume.length()>0) {
            extras.put("resume", resume);
        }
        String retry = newSettings.getRetry();
        if(retry!=null && retry.length()>0) {
            extras.put("retry", retry);
        }
        else {
            extras.put("retry", "0");
        }
        extras.put("retrydelay", "20");
        extras.put("param9", "cpextension");
        if(newSettings.getCpExtension()!=null && !newSettings.getCpExtension().equalsIgnoreCase("false")) {
            extras.put("value9", "true");
        }
        else {
            extras.put("value9", "false");
        }
        String providerCode;
        if(!s3Url.equalsIgnoreCase("http://storage.googleapis.com") && !s3Url.equalsIgnoreCase("https://storage.googleapis.com")) {
            providerCode = "AMAZON";
        }
        else {
            providerCode = "GOOGLE";
        }

        // The provider is written back into the caller's settings object, which is then attached
        // to the new file system below.
        newSettings.setProvider(providerCode);
        FileSystem ret = ChooserState.getInstance().createFileSystem(remoteFsType, service, extras);

        ((S3ConfigPlugin)ret).setSettings(newSettings);
        ((BaseHttpClient)ret).getMimeTypeMap().loadExtensionMap(AppUtils.MIME_TYPES);
        return ret;
    }

    /**
     * Listeners see IDLE with the shared state and no controller before the service is asked to
     * stop itself.
     */
    protected void stopService()
    {
        dispatchEvent(new SyncStatus(SyncStatus.STATE_IDLE, state, null));
        service.stopSelf();
    }

    /**
     * Does nothing until onCreate has set notificationManager. resId serves as both the title and
     * the notification id, so each post replaces the previous one with that id. With autoCancel
     * the notification is posted and then cancelled at once. Tapping opens the bridge's service
     * class when one is set; FLAG_IMMUTABLE is required for PendingIntents on recent Android
     * versions.
     */
    protected void showNotification(int resId, CharSequence text, boolean autoCancel)
    {
        if(notificationManager==null) { return; }
        PendingIntent contentIntent = null;
        if(this.bridge.getServiceClass()!=null) {
            Intent intent = new Intent(service, this.bridge.getServiceClass());
            contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        }

        Notification notification = null;
        // The channel id must match the one created in onCreate for the notification to show on
        // Android O and later.
        NotificationCompat.Builder androidCompatNotificationBuilder = new NotificationCompat.Builder(service, "transfer_notification_channel");
        androidCompatNotificationBuilder.setSmallIcon(AppUtils.icon);

        androidCompatNotificationBuilder.setContentTitle(service.getText(resId));
        androidCompatNotificationBuilder.setContentText(text);
        androidCompatNotificationBuilder.setContentIntent(contentIntent);
        notification = androidCompatNotificationBuilder.build();
        notificationManager.notify(resId, notification);
        if(autoCancel) {
            notificationManager.cancel(resId);
        }
    }

    /**
     * Every status uses titleResId as its id, so each new status replaces the one already shown.
     */
    protected void showStatus(int resId, boolean autoCancel)
    {
        CharSequence text = service.getText(resId);
        showNotification(this.titleResId, text, autoCancel);
    }

    public void onStart(Intent intent, int startId, int extra) {
        Logger.debug(LOG_TAG, "onStart: " + this);
        if(showNotifications) {
            showStatus(startedResId, false);
        }
    }

    /**
     * For downloads the remote file system is the source (file manager) and the local one the
     * destination (archive manager). The remote system's settings are copied onto the controller,
     * so both casts to S3ConfigPlugin must hold. Note the parameter order: the sync root comes
     * before the target here but after it in configureUpload. handleCommand passes null root and
     * null command, so only the mediascanner extra and the target and list take effect from there.
     */
    protected void configureDownload(TransferController session, FileSystem localFileSystem, FileSystem remoteFileSystem, FileEntry syncRootFolder, FileEntry targetFolder, List transferItems, String command, Intent intent)
    {
        if(session!=null) {
            AbstractUpload downloadExecutor = (AbstractUpload)session;
            downloadExecutor.setFileManager(remoteFileSystem);
            downloadExecutor.setArchiveFileManager(localFileSystem);
            downloadExecutor.setVerbose(false);
            S3ProfileSettings settings = (S3ProfileSettings)((S3ConfigPlugin)remoteFileSystem).getSettings();
            ((S3ConfigPlugin)session).setSettings(settings);

            // "dynamic" attributes may be null, in which case the mediascanner and sync flags are
            // silently skipped.
            HashMap taskAttributes = session.getAttributes("dynamic");
            if(intent!=null) {
                String useMediaScanner = intent.getStringExtra("mediascanner");
                if(useMediaScanner!=null && taskAttributes!=null) {
                    taskAttributes.put("mediascanner", useMediaScanner);
                }
            }
            if(command!=null && command.equalsIgnoreCase("sync")) {
                if(taskAttributes!=null) {
                    taskAttributes.put("syncaction", "true");
                    if(forceSync) {
                        taskAttributes.put("forcesync", "true");
                    }
                    if(syncRootFolder!=null) {
                        String startRelativePath = syncRootFolder.getAbsolutePath();
                        if(startRelativePath!=null && startRelativePath.length()>0) {
                            // The root is stored as a path string here, whereas configureUpload
                            // stores the FileEntry itself.
                            taskAttributes.put("rootdir", startRelativePath);
                        }
                    }
                }
            }
            session.setTarget(targetFolder);
            session.setFileList(transferItems);
            session.startTransfer();
        }

    }

    public void setServiceClass(Class<?> clazz)
    {
        this.serviceClass = clazz;
    }

    /**
     * Synchronized so events from the result listener and from handleCommand reach listeners one
     * at a time. A listener that throws stops delivery to later listeners and propagates to the
     * caller.
     */
    protected synchronized void dispatchEvent(SyncStatus status)
    {
        for (SyncStatusListener listener : listeners) {
            listener.onStatusChanged(status);
        }
    }
    /**
     * Null and already-registered listeners (by equals) are ignored.
     */
    protected void addListener(SyncStatusListener listener)
    {
        if(listener!=null && !listeners.contains(listener)) {
            this.listeners.add(listener);
        }
    }

    /**
     * Polls once a second for up to 600 rounds, about ten minutes, until the result is 0 or 1 or
     * the status is 2. A null state skips the loop. Trace: max starts at 600, and the final round
     * tests 1 > 0 and leaves max at 0. A timeout leaves it at -1, so the expiry log fires both on
     * timeout and when the condition is met exactly on the 600th poll. Interruption is logged and
     * ends the wait early.
     */
    protected void waitForAction(ActionStatus state)
    {
        int max = 60*10; // 10 minutes
        try {
            while(max-- > 0 && state!=null) {
                Thread.sleep(1000);
                if(state.getResult()==1 ||
                        state.getResult()==0 ||
                        state.getStatus()==2) {
                    break;
                }
            }
            if(max<=0) {
                Logger.info(LOG_TAG, "waitForAction expired for (" + TransferServiceHelper.this + ")");
            }

        }
        catch(InterruptedException e) {
            Logger.error(LOG_TAG, e.getMessage(), e);
        }
    }

    /**
     * Null-safe. The FAILED event with the disconnect label is sent only when the shared status is
     * 2 and the label is non-empty; the session is aborted either way.
     */
    protected void disconnect(FileSystem fileSystemSession)
    {
        if(fileSystemSession!=null) {
            String message = service.getString(R.string.toolbar_disconnect_label);
            if (state.getStatus() == 2) {
                if (message != null && message.length() > 0) {
                    dispatchEvent(new SyncStatus(SyncStatus.STATE_FAILED, message, 0));
                }
            }
            fileSystemSession.abort();
        }
    }

    public Class<?> getServiceClass() {
        return serviceClass;
    }

    /**
     * Starts from the default profile stored in shared preferences, then lets intent extras
     * override it. Bucket, key id, secret key and ACL replace stored values only when the extra is
     * non-empty. The wake-lock setting then sets preferredMode, which handleCommand and onUnbind
     * use.
     */
    protected void loadSettings(Intent intent)
    {
        settings = new S3ProfileSettings();
        String S3ANYWHERE_PREFERENCES = "s3anywhere";
        // Mode 0 is Context.MODE_PRIVATE.
        final SharedPreferences settings_p = service.getSharedPreferences(S3ANYWHERE_PREFERENCES, 0);
        settings.load(settings_p);

        String s3Url = intent.getStringExtra("s3_url");
        if(s3Url!=null && s3Url.length()>0) {
            // Reset happens before the alias lookup, so an unknown alias leaves reset settings
            // rather than the default profile.
            this.settings.reset();
            if(s3Url.startsWith("alias://")) {
                String extraS3Alias = s3Url.substring(8, s3Url.length());
                if (settings.findAlias(extraS3Alias) != null) {
                    settings.load(settings_p, extraS3Alias);
                    Logger.info(LOG_TAG, "Settings loaded for " + extraS3Alias);
                } else {
                    Logger.error(LOG_TAG, "Alias not available: " + extraS3Alias);
                }
            }
            else {
                settings.setUrl(s3Url);
            }
        }

        // Provider is chosen by the same exact-URL rule that openConnection applies again later.
        if (this.settings.getUrl().equalsIgnoreCase("http://storage.googleapis.com") || this.settings.getUrl().equalsIgnoreCase("https://storage.googleapis.com")) {
            this.settings.setProvider("GOOGLE");
        }
        else {
            this.settings.setProvider("AMAZON");
        }

        // Explicit parameters
        String s3Bucket = intent.getStringExtra("s3_bucket");
        if(s3Bucket!=null && s3Bucket.length()>0) {
            this.settings.setBucket(s3Bucket);
        }

        String s3KeyID = intent.getStringExtra("s3_keyid");
        if(s3KeyID!=null && s3KeyID.length()>0) {
            this.settings.setAccessKeyId(s3KeyID);
        }

        String s3AccessKey = intent.getStringExtra("s3_key");
        if(s3AccessKey!=null && s3AccessKey.length()>0) {
            this.settings.setSecretKey(s3AccessKey);
        }

        String s3Acl = intent.getStringExtra("s3_acl");
        if(s3Acl!=null && s3Acl.length()>0) {
            this.settings.setAcl(s3Acl);
        }

        // Unset, empty, "1" or "true" give mode 1; "2" gives 26; any other value, e.g. "0", gives
        // -1, which disables both acquire and release since those only run for positive modes.
        String mirroringMode = settings.getTransferWakelock();
        this.preferredMode = 1;
        if(mirroringMode!=null && mirroringMode.length()>0) {
            if(mirroringMode.equalsIgnoreCase("1") || mirroringMode.equalsIgnoreCase("true")) {
                this.preferredMode = 1;
            }
            else if(mirroringMode.equalsIgnoreCase("2")) {
                this.preferredMode = 26;
            }
            else {
                this.preferredMode = -1;
            }
        }

    }

    /**
     * For uploads the local file system is the source (file manager) and the remote one the
     * destination (archive manager), and the remote settings are copied onto the controller.
     * Parameter order is target then sync root, the reverse of configureDownload. Unlike
     * downloads, no mediascanner extra is read.
     */
    protected void configureUpload(TransferController session, FileSystem localFileSystem, FileSystem remoteFileSystem, FileEntry targetFolder, FileEntry syncRootFolder, List transferItems, String command, Intent intent)
    {
        if(session!=null) {
            S3ConfigPlugin s3Session = (S3ConfigPlugin)remoteFileSystem;
            S3ProfileSettings settings = (S3ProfileSettings)s3Session.getSettings();

            AbstractUpload uploadExecutor = (AbstractUpload)session;
            uploadExecutor.setFileManager(localFileSystem);
            uploadExecutor.setArchiveFileManager(remoteFileSystem);
            uploadExecutor.setVerbose(false);

            ((S3ConfigPlugin)session).setSettings(settings);

            // Attributes are fetched only for "sync"; handleCommand passes a null command, so this
            // branch is not taken from there.
            if(command!=null && command.equalsIgnoreCase("sync")) {
                HashMap taskAttributes = session.getAttributes("dynamic");
                if(taskAttributes!=null) {
                    taskAttributes.put("syncaction", "true");
                    if(forceSync) {
                        taskAttributes.put("forcesync", "true");
                    }
                    if(syncRootFolder!=null) {
                        String startRelativePath = syncRootFolder.getAbsolutePath();
                        if(startRelativePath!=null && startRelativePath.length()>0) {
                            // HttpUploader reads the root as an entry
                            taskAttributes.put("rootdir", syncRootFolder);
                        }
                    }
                }
            }

            uploadExecutor.setTarget(targetFolder);
            uploadExecutor.setFileList(transferItems);
            uploadExecutor.startTransfer();
        }
    }

    /**
     * Null and unregistered listeners are ignored.
     */
    protected void removeListener(SyncStatusListener listener)
    {
        if(listener!=null && listeners.contains(listener)) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Returns the shared instance itself, so changes made through it affect waitForAction and the
     * status-2 checks.
     */
    public ActionStatus getState()
    {
        return state;
    }

    /**
     * Releases the wake lock only for positive modes, matching the condition under which
     * handleCommand acquires it.
     */
    public void onUnbind(Intent intent) {
        Logger.debug(LOG_TAG, "onUnbind: " + this);

        if(this.preferredMode > 0) {
            bridge.releaseWakeLock(service);
        }
        ChooserState.getInstance().setBusy(false);
    }

    /**
     * Sets the busy flag and creates the low-importance channel once on Android O and later; on
     * older versions NotificationCompat ignores the channel id.
     */
    public void onCreate()
    {
        Logger.debug(LOG_TAG, "onCreate: " + this);
        ChooserState.getInstance().setBusy(true);
        notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            // Create the NotificationChannel
            String name = "Transfer";

            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = notificationManager.getNotificationChannel("transfer_notification_channel");
            if (mChannel == null) {
                mChannel = new NotificationChannel("transfer_notification_channel", name, importance);
                mChannel.setDescription("Transfer Notifications");
                notificationManager.createNotificationChannel(mChannel);
            }
        }
    }
    public void handleCommand(Intent intent)
    {
        // Steps before the try block are outside its finally, so an exception from loadSettings,
        // the wake lock or opening the local file system reaches the caller without disconnect or
        // stopService.
        loadSettings(intent);

        if (this.preferredMode > 0) {
            bridge.acquireWakeLock(service, this.preferredMode);
        }

        this.transferSession = openSessionFromIntent(intent);
        String sourceFileSystemImpl = intent.getStringExtra("filesystemimplsrc");
        String targetFileSystemImpl = intent.getStringExtra("filesystemimpltarget");
        List transferItems = new ArrayList();
        // A present command_type selects the numbered-extra form. Without it, the
        // filesystemimplsrc and filesystemimpltarget extras are used as ChooserState keys for the
        // cached selection.
        String command = intent.getStringExtra("command_type");
        String transferType = null;
        FileSystem fileSystemSession = null;
        FileEntry targetFolder = null;

        // New transfer API
        if (command != null) {
            transferType = intent.getStringExtra("command_transfer_type");
            int ind;
            Logger.debug(LOG_TAG, "Command: " + command);
            // Commands match case-insensitively. Any other value, e.g. "sync", keeps the source
            // and target from the filesystemimpl extras with an empty item list.
            if (command.equalsIgnoreCase("upload")) {
                sourceFileSystemImpl = localFsType;
                targetFileSystemImpl = remoteFsType;
                String tempFolder = intent.getStringExtra("remote_folder");
                if (tempFolder != null && tempFolder.length() > 0) {
                    // The serialized type parses each string as a file URI into an entry;
                    // otherwise the remote folder is built directly from the path and items stay
                    // raw strings.
                    if (transferType != null && transferType.equalsIgnoreCase("command_transfer_type_serialized")) {
                        targetFolder = AppUtils.parseFileUri(service, tempFolder);
                    } else {
                        targetFolder = new TransferFileItem(tempFolder, tempFolder, -1L, -1L, 1);
                    }
                }
                // Indexes run from 1 and stop at the first missing one, e.g. local_file1,
                // local_file2 and local_file4 yield only the first two items.
                ind = 1;
                String targetFile = intent.getStringExtra("local_file" + ind);
                while (targetFile != null) {
                    if (transferType != null && transferType.equalsIgnoreCase("command_transfer_type_serialized")) {
                        transferItems.add(AppUtils.parseFileUri(service, targetFile));
                    } else {
                        transferItems.add(targetFile);
                    }
                    ind++;
                    targetFile = intent.getStringExtra("local_file" + ind);
                }
            } else if (command.equalsIgnoreCase("download")) {
                sourceFileSystemImpl = remoteFsType;
                targetFileSystemImpl = localFsType;
                String tempFolder = intent.getStringExtra("local_folder");
                if (tempFolder != null && tempFolder.length() > 0) {
                    if (transferType != null && transferType.equalsIgnoreCase("command_transfer_type_serialized")) {
                        targetFolder = AppUtils.parseFileUri(service, tempFolder);
                    } else {
                        targetFolder = new LocalFileEntry(new File(tempFolder));
                    }
                }
                ind = 1;
                String targetFile = intent.getStringExtra("remote_file" + ind);
                while (targetFile != null) {
                    if (transferType != null && transferType.equalsIgnoreCase("command_transfer_type_serialized")) {
                        transferItems.add(AppUtils.parseFileUri(service, targetFile));
                    } else {
                        transferItems.add(targetFile);
                    }
                    ind++;
                    targetFile = intent.getStringExtra("remote_file" + ind);
                }
            }
        } else {
            // Old transfer API
            List<FileEntry> cachedItems = ChooserState.getInstance().getListing(sourceFileSystemImpl);
            // Items are copied into a new list, so when attachCallback later removes entries from
            // the cached listing, this transfer's list is not changed.
            targetFolder = ChooserState.getInstance().getCachedFile(targetFileSystemImpl);
            if (cachedItems != null) {
                for (Object item : cachedItems) {
                    transferItems.add(item);
                }
            }
        }

        try {
            // Connecting inside the try means failures here, including ClassCastException from
            // openConnection's casts, are reported as FAILED and still reach the finally.
            fileSystemSession = openConnection(intent, settings);

            if (fileSystemSession != null) {
                // Only unsuccessful results are forwarded, as FAILED events with code 1; successes
                // produce no event.
                fileSystemSession.addListener(new ResultListener() {
                    @Override
                    public void onSuccess(ActionResult result) {
                        handleResult(result);
                    }
                    @Override
                    public void onFailure(ActionResult result) {
                        handleResult(result);
                    }
                    public void handleResult(ActionResult result) {
                        if (result != null && !result.isSuccess()) {
                            dispatchEvent(new SyncStatus(SyncStatus.STATE_FAILED, result.getMessage(), 1));
                        }
                    }
                });
            }

            // Direction needs an exact match of both keys; any other pairing, e.g. local to local,
            // transfers nothing and goes straight to the finally.
            if (localFsType.equals(sourceFileSystemImpl) && remoteFsType.equals(targetFileSystemImpl)) {
                // One key serves as the controller's map id and as the timestamp setting key,
                // while the source type names the listing that attachCallback trims.
                String uploadSessionKey = ChooserState.KEY_FOURTH;
                TransferController uploadSession = createTransferTask(uploadSessionKey, settings);
                attachCallback(uploadSession, sourceFileSystemImpl, uploadSessionKey);
                // Listeners see STARTED then RUNNING for uploads; downloads send PAUSED then
                // STOPPED at the matching points.
                dispatchEvent(new SyncStatus(SyncStatus.STATE_STARTED, state, uploadSession));
                configureUpload(uploadSession, transferSession, fileSystemSession, targetFolder, null, transferItems, null, intent);
                // Waits only when the shared status is 0; with the initial status of 2 control
                // moves straight on.
                if (state.getStatus() == 0) {
                    waitForAction(state);
                }
                dispatchEvent(new SyncStatus(SyncStatus.STATE_RUNNING, state, uploadSession));

            } else if (remoteFsType.equals(sourceFileSystemImpl) && localFsType.equals(targetFileSystemImpl)) {
                String downloadSessionKey = ChooserState.KEY_FIFTH;
                TransferController downloadSession = createTransferTask(downloadSessionKey, settings);
                attachCallback(downloadSession, sourceFileSystemImpl, downloadSessionKey);
                dispatchEvent(new SyncStatus(SyncStatus.STATE_PAUSED, state, downloadSession));

                // Null fills the sync-root slot, which comes before the target in
                // configureDownload's parameter list.
                configureDownload(downloadSession, transferSession, fileSystemSession, null, targetFolder, transferItems, null, intent);

                if (state.getStatus() == 0) {
                    waitForAction(state);
                }
                dispatchEvent(new SyncStatus(SyncStatus.STATE_STOPPED, state, downloadSession));
            }

        } catch (Exception e) {
            // Any exception is logged and sent to listeners as FAILED with its toString text and
            // code 1.
            Logger.error(LOG_TAG, e.getMessage(), e);
            dispatchEvent(new SyncStatus(SyncStatus.STATE_FAILED, e.toString(), 1));
        } finally {
            // Runs on success or failure: the remote session is aborted, then listeners get IDLE
            // and the service stops itself.
            disconnect(fileSystemSession);
            stopService();
        }
    }

    /**
     * Posting the stopped status with autoCancel shows and then cancels it, removing the
     * notification under titleResId; the busy flag is cleared as in onUnbind.
     */
    public void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy: " + this);

        // Cancel the persistent notification.
        if(showNotifications) {
            showStatus(stoppedResId, true);
        }
        ChooserState.getInstance().setBusy(false);
    }
}
