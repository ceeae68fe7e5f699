/*
 * Turns events from a background folder synchronization into Android UI: spinner or panel wait
 * dialogs, a review dialog of the planned changes, transfer progress dialogs, toasts and a final
 * report screen. processSyncOperation reads each SyncEvent, builds its strings on the calling
 * thread and posts every dialog show or dismiss through the Handler. The progressDialog field
 * holds the dialog currently being tracked; each show stores its result there, and
 * discardWaitDialog dismisses it and clears it. User decisions go back to the worker through
 * ActionStatus.setStatus, with 1 meaning go on and 0 meaning stop, and cancellation goes through
 * Sync.setCancelled or TransferController.cancel. getFinalReportContent and appendItems turn a
 * list of DiffReport objects into HTML for the report views.
 */
package alretor.s3anywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.core.TransferController;
import alretor.transfer.client.filechooser.SizeFormatter;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.sync.DiffReport;
import alretor.transfer.client.sync.Sync;
import app.transfer.IndexHolder;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class SyncUIDelegate {
    /**
     * Log tag.
     */
    private static final String TAG = SyncUIDelegate.class
            .getName();

    /**
     * Used for strings, layouts, shared preferences, dialogs and starting activities; while it is
     * null, processSyncOperation ignores every event.
     */
    private Context context = null;

    /**
     * Every dialog show and dismiss in processSyncOperation is posted here, so it runs on this
     * Handler's thread and not on the caller's.
     */
    private Handler handler = null;

    /**
     * Only discardWaitDialog dismisses what this references. Assigning a new dialog replaces the
     * reference without touching the old one, so a branch that shows a new dialog first calls
     * discardWaitDialog when one may be open.
     */
    private Dialog progressDialog = null;

    /**
     * Position shown in the "n of total" title during a sync-all run. It is set to zero only by
     * the constructor, so one delegate keeps counting across calls to updateSyncPanel.
     */
    private int currentSync = 0;

    public SyncUIDelegate(Context ctx, Handler hdlr) {
        super();
        context = ctx;
        handler = hdlr;
        currentSync = 0;
    }

    /**
     * Events are handled by their id, one branch each; a null event, a null context or an unknown
     * id does nothing. Several branches also report back to the worker by setting a status on the
     * event's ActionStatus.
     */
    public void processSyncOperation(SyncEvent event) {
        if (event != null && context != null) {
            // Diffing has begun: shows a spinner whose title holds the sync name and whose message
            // holds the local path and the remote absolute path.
            if (event.getEventID() == SyncEvent.SYNC_STARTED) {
                final Sync synchronizer = event.getSynchronizer();
                String titleTemplate = context
                        .getString(R.string.sync_process_diff_title);
                String name = synchronizer.getName();
                // A null name is replaced with an empty string, because MessageFormat would
                // otherwise print the word null in the title.
                if (name == null) {
                    name = "";
                }
                final String title = MessageFormat.format(titleTemplate, name);
                String template = context
                        .getString(R.string.sync_process_diff_label);
                // filterRemoteFolder returns null for a null folder, and String.valueOf turns that
                // into the text null rather than failing.
                final String msg = MessageFormat.format(template, String
                        .valueOf(synchronizer.getLocalFolder().toPATH()),
                        String.valueOf(filterRemoteFolder(synchronizer.getRemoteFolder())));
                // A null view sends showWaitDialog to its ProgressDialog branch. The synchronizer
                // is still passed so that the dialog's cancel button can mark it cancelled.
                final View transferView = null;
                handler.post(new Runnable() {
                    public void run() {
                        progressDialog = showWaitDialog(title, msg, synchronizer, transferView);
                    }
                });
            } else if (event.getEventID() == SyncEvent.SYNC_REPORT) {
                final Sync synchronizer = event.getSynchronizer();
                final DiffReport report = event.getReport();
                final ActionStatus controller = event
                        .getSyncServiceController();
                final HashMap<Object, Object> options = event.getOptions();
                handler.post(new Runnable() {
                    public void run() {
                        discardWaitDialog();
                        showStartingReportDialog(synchronizer, report,
                                controller, options);
                    }
                });
            } else if (event.getEventID() == SyncEvent.SYNC_MIRROR_STARTED) {
                final Sync synchronizer = event.getSynchronizer();
                String titleTemplate = context
                        .getString(R.string.sync_process_diff_title);
                String name = synchronizer.getName();
                if (name == null) {
                    name = "";
                }
                final String title = MessageFormat.format(titleTemplate, name);
                String template = "";
                String folder = "";
                if (synchronizer.getSyncType() == 1) {
                    template = context
                            .getString(R.string.sync_process_local_operations);
                    folder = String.valueOf(synchronizer.getLocalFolder()
                            .toPATH());
                } else if (synchronizer.getSyncType() == 0) {
                    template = context
                            .getString(R.string.sync_process_remote_operations);
                    folder = String
                            .valueOf(filterRemoteFolder(synchronizer
                                    .getRemoteFolder()));
                }

                final String msg = MessageFormat.format(template, folder);
                handler.post(new Runnable() {
                    public void run() {
                        // With no Sync given, the spinner's cancel button cannot stop anything.
                        progressDialog = showWaitDialog(title, msg, null, null);
                    }
                });
            } else if (event.getEventID() == SyncEvent.SYNC_MIRROR_COMPLETED) {
                // Mirroring finished: only the wait dialog is closed.
                handler.post(new Runnable() {
                    public void run() {
                        discardWaitDialog();
                    }
                });
            } else if (event.getEventID() == SyncEvent.SYNC_UPLOAD_STARTED
                    || event.getEventID() == SyncEvent.SYNC_DOWNLOAD_STARTED) {
                // Builds the progress layout and connects its ProgressView to the transfer
                // controller as a listener, so it can follow the transfer. loadResources(0) is
                // called only for downloads; uploads keep the view's default resources.
                final TransferController tc = event.getTransferController();
                final ActionStatus sc = event.getSyncServiceController();
                LayoutInflater factory = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View transferView = factory.inflate(R.layout.transfer,
                        null);
                ProgressView progressView = (ProgressView) transferView
                        .findViewById(R.id.progress_view);
                if (event.getEventID() == SyncEvent.SYNC_DOWNLOAD_STARTED) {
                    progressView.loadResources(0);
                }
                if (tc != null) {
                    tc.addTransferListener(progressView);
                    progressView.setController(tc);
                }
                // The wait dialog is dismissed before the transfer dialog is stored, so
                // progressDialog ends up referencing the transfer dialog.
                handler.post(new Runnable() {
                    public void run() {
                        discardWaitDialog();
                        progressDialog = showTransferDialog(transferView, tc,
                                sc, event.getEventID());
                    }
                });
            } else if (event.getEventID() == SyncEvent.SYNC_UPLOAD_COMPLETED
                    || event.getEventID() == SyncEvent.SYNC_DOWNLOAD_COMPLETED) {
                // The dialog stays open when isSingleSyncWithReport is true; in every other case,
                // including a null controller, it is closed.
                ActionStatus sc = event.getSyncServiceController();
                final boolean noReport = !isSingleSyncWithReport(sc);
                if (noReport) {
                    handler.post(new Runnable() {
                        public void run() {
                            discardWaitDialog();
                        }
                    });
                }
            } else if (event.getEventID() == SyncEvent.SYNC_SINGLE_COMPLETED
                    || event.getEventID() == SyncEvent.SYNC_ALL_COMPLETED) {
                // With a null or empty report list nothing happens here, and the controller's
                // status is not set.
                final List<DiffReport> reports = event.getReports();
                final ActionStatus sc = event.getSyncServiceController();
                final HashMap<Object, Object> options = event.getOptions();
                if (reports != null && reports.size() > 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            discardWaitDialog();
                            showFinalReportActivity(reports, sc,
                                    options);
                        }
                    });
                }
            } else if (event.getEventID() == SyncEvent.SYNC_DESTROY) {
                // The UI is left alone in the single-sync-with-report case. The status is set to 1
                // right away on this thread, while discardUI runs later on the Handler.
                ActionStatus sc = event.getSyncServiceController();
                final boolean showUI = !isSingleSyncWithReport(sc);
                if (showUI) {
                    handler.post(new Runnable() {
                        public void run() {
                            discardUI();
                        }
                    });
                }
                if (sc != null) {
                    sc.setStatus(1);
                }
            } else if (event.getEventID() == SyncEvent.SYNC_TOAST) {
                final String message = event.getMsg();
                // The flag is passed straight to Toast as its duration. Null or empty messages are
                // dropped.
                final int flag = event.getFlag();
                if (message != null && message.length() > 0) {
                    handler.post(new Runnable() {
                        public void run() {
                            Toast.makeText(context, message, flag)
                                    .show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Returns a summary of the pending downloads: the count of entries in getRemoteFilesToDownload
     * and their total size as text from SizeFormatter. It returns an empty string when the report
     * is null, not initialized, or has no download list.
     */
    public String generateDetailsText(DiffReport report) {
        String ret = "";
        if (report != null && report.isInitialized()) {
            if (report.getRemoteFilesToDownload() != null) {
                long totalSize = 0;
                for (Object ob : report.getRemoteFilesToDownload()) {
                    if (ob instanceof TFile) {
                        long size = ((TFile) ob).getSize();
                        // Only TFile entries with a positive size are added to the total. For
                        // example, entries of 1000, 0 and 2500 bytes give a total of 3500, while
                        // the count is still 3, because it is the list size.
                        if (size > 0) {
                            totalSize += size;
                        }
                    }
                }
                // The unit labels come from resources, and the "0" pattern means the size is shown
                // without decimals.
                SizeFormatter sizeFormatter = new SizeFormatter(context
                        .getResources().getString(
                                R.string.browser_size_b_label), context
                        .getResources()
                        .getString(R.string.browser_size_kb_label), context
                        .getResources().getString(
                                R.string.browser_size_mb_label), context
                        .getResources().getString(
                                R.string.browser_size_gb_label),
                        new DecimalFormat("0"));
                ret = MessageFormat.format(context
                        .getString(R.string.sync_infopanel_transfer), Integer
                        .valueOf(report.getRemoteFilesToDownload().size()),
                        sizeFormatter.getUnit(totalSize));
            }
        }
        return ret;
    }

    /**
     * Fills the details panel inside containerView for the given alias. Nothing is done for a null
     * or empty alias. containerView must contain every view id looked up here, because
     * findViewById results are used without null checks.
     */
    public void updateSyncPanel(String alias, View containerView,
            String detailContent, HashMap<Object, Object> options, boolean mirrorUI) {
        if (alias != null && alias.length() > 0) {
            AndroidS3Conf tmps3Conf = new AndroidS3Conf();
            // The alias settings are read from the "s3anywhere" private preferences; the fields
            // read below are whatever load sets for this alias.
            SharedPreferences shared = context.getSharedPreferences(
                    "s3anywhere", Context.MODE_PRIVATE);
            tmps3Conf.load(shared, alias);

            String uid = tmps3Conf.getExtid();
            String tmpLocation = tmps3Conf.getResourceDirectory();
            // The panel is filled in and made visible only when both the id value and the resource
            // directory are non-empty; otherwise only the sync-all counter below can change the
            // view.
            if (uid != null && tmpLocation != null && uid.length() > 0
                    && tmpLocation.length() > 0) {
                View view = containerView
                        .findViewById(R.id.progress_view_details);
                view.setVisibility(View.VISIBLE);

                TextView pluginNameView = (TextView) containerView
                        .findViewById(R.id.progress_view_details_plugin);
                pluginNameView.setText(tmps3Conf.getCurrentAlias());

                TextView fileSyncInfoPanelSourceView = (TextView) containerView
                        .findViewById(R.id.progress_view_details_source);
                fileSyncInfoPanelSourceView
                        .setText(MessageFormat.format(context
                                .getString(R.string.sync_infopanel_source),
                                tmps3Conf.getSyncRemoteDirectory()));

                TextView fileSyncInfoPanelTargetView = (TextView) containerView
                        .findViewById(R.id.progress_view_details_target);
                // The target line is set only when the local directory resolves to a TFile;
                // otherwise it keeps whatever text it had.
                TFile tf = Conf.loadLocalDirForBrowse(tmps3Conf
                        .getSyncLocalDirectory(), context, null, null, true);
                if (tf != null) {
                    fileSyncInfoPanelTargetView
                            .setText(MessageFormat.format(context
                                    .getString(R.string.sync_infopanel_target),
                                    tf.toPATH()));
                }

                TextView fileSyncInfoPanelDetailView = (TextView) containerView
                        .findViewById(R.id.progress_view_details_info);
                fileSyncInfoPanelDetailView.setText(detailContent);

                TextView fileSyncInfoPanelTitleView = (TextView) containerView
                        .findViewById(R.id.progress_view_details_title);
                // The title is cleared first, so it is left blank unless the sync-all block below
                // writes the counter.
                fileSyncInfoPanelTitleView.setText("");

                // The app icon is set only for the "BUILTIN" location; for any other value the
                // icon view is left unchanged.
                if (tmpLocation.equals("BUILTIN")) {
                    Bitmap b = BitmapFactory.decodeResource(
                            context.getResources(), R.drawable.icon72);
                    ImageView iView = (ImageView) containerView
                            .findViewById(R.id.progress_view_details_icon);
                    iView.setImageBitmap(b);
                }
            }

            LogHelper.i(TAG, String.valueOf(options));

            // The "syncall" option must be a String equal to "true", ignoring case; any other
            // non-null type would fail the cast with a ClassCastException.
            if (options != null
                    && options.get("syncall") != null
                    && ((String) options.get("syncall"))
                            .equalsIgnoreCase("true")) {
                List<String> aliasesToSync = tmps3Conf.getAliases();
                int totalToSync = aliasesToSync.size();
                // The counter shows only when more than one alias exists. For example, with three
                // aliases and a second call with mirrorUI true, currentSync becomes 2 and the
                // template is filled with 2 and 3.
                if (totalToSync > 1) {
                    // Only calls with mirrorUI set move the counter forward; other calls display
                    // the current number again.
                    if (mirrorUI)
                    {
                        currentSync++;
                    }
                    TextView fileSyncInfoPanelTitleView = (TextView) containerView
                            .findViewById(R.id.progress_view_details_title);
                    fileSyncInfoPanelTitleView.setText(MessageFormat.format(
                            context.getString(R.string.sync_infopanel_title),
                            Integer.valueOf(currentSync), Integer
                                    .valueOf(totalToSync)));

                }
            }
        }
    }

    /**
     * True only when the controller exists, its status is 1, and its intent carries an "s3_url"
     * string extra. The other branches use this to keep the dialog open instead of closing it.
     */
    private boolean isSingleSyncWithReport(ActionStatus sc) {
        boolean ret = false;
        if (sc != null) {
            Intent si = sc.getIntent();
            if (sc.getStatus() == 1 && si != null) {
                if (si.getStringExtra("s3_url") != null) {
                    ret = true;
                }
            }
        }
        return ret;
    }

    /**
     * The controller must not be null, because every path calls setStatus on it. A null or
     * uninitialized report gives 0 at once. The option "reportafter" skips the review and gives 1
     * at once. Otherwise a non-cancelable dialog appears, and its buttons set the status later.
     */
    protected void showStartingReportDialog(Sync synchronizer,
            DiffReport report, final ActionStatus controller, HashMap<Object, Object> options) {
        if (report != null && report.isInitialized()) {
            int updates = 0;
            boolean reportEnabled = true;
            if (options != null) {
                // The option value is cast to String, so a non-String value throws
                // ClassCastException; a missing value leaves the review on.
                String syncReportStr = (String) options.get("s3.sync.report");
                if ("reportafter".equals(syncReportStr)) {
                    reportEnabled = false;
                }
            }
            if (reportEnabled) {
                String html = null;
                // Counts the planned changes for the sync direction: type 1 adds the five
                // download-side lists, type 0 the five upload-side lists, and type 2 all ten. For
                // example, type 1 with 2 downloads, 1 update and 3 file deletions gives 6. Any
                // other type leaves 0, which leads to the no-changes page. All the lists used must
                // be non-null, since size() is called on them directly.
                if (synchronizer.getSyncType() == 1) {
                    updates = report.getRemoteFilesToDownload().size()
                            + report.getLocalFilesToUpdate().size()
                            + report.getLocalFoldersToCreate().size()
                            + report.getLocalFilesToDelete().size()
                            + report.getLocalFoldersToDelete().size();
                } else if (synchronizer.getSyncType() == 0) {
                    updates = report.getLocalFilesToUpload().size()
                            + report.getRemoteFilesToUpdate().size()
                            + report.getRemoteFoldersToCreate().size()
                            + report.getRemoteFilesToDelete().size()
                            + report.getRemoteFoldersToDelete().size();
                } else if (synchronizer.getSyncType() == 2) {
                    updates = report.getRemoteFilesToDownload().size()
                            + report.getLocalFilesToUpdate().size()
                            + report.getLocalFoldersToCreate().size()
                            + report.getLocalFilesToDelete().size()
                            + report.getLocalFoldersToDelete().size()
                            + report.getLocalFilesToUpload().size()
                            + report.getRemoteFilesToUpdate().size()
                            + report.getRemoteFoldersToCreate().size()
                            + report.getRemoteFilesToDelete().size()
                            + report.getRemoteFoldersToDelete().size();
                }
                if (updates > 0) {
                    String warn = "";
                    String htmlTemplate = context
                            .getResources()
                            .getString(
                                    R.string.sync_process_review_report_mirror_template);
                    String htmlContent = null;
                    if (synchronizer.getSyncType() == 1) {
                        // The empty-remote warning is added only when the remote side reports no
                        // items while local deletions are planned.
                        if (report.getRemoteItems() <= 0
                                && report.getLocalFoldersToDelete().size()
                                        + report.getLocalFilesToDelete().size() > 0) {
                            warn = context
                                    .getResources()
                                    .getString(
                                            R.string.sync_process_review_report_warn_empty_remote);
                        }
                        String htmlContentTemplate = context
                                .getResources()
                                .getString(
                                        R.string.sync_process_review_report_mirror_remote);
                        // The inner template takes the counts in this order: downloads, local
                        // updates, local folders to create, local files to delete, local folders
                        // to delete.
                        htmlContent = MessageFormat.format(htmlContentTemplate,
                                String.valueOf(report
                                        .getRemoteFilesToDownload().size()),
                                String.valueOf(report.getLocalFilesToUpdate()
                                        .size()),
                                String.valueOf(report.getLocalFoldersToCreate()
                                        .size()),
                                String.valueOf(report.getLocalFilesToDelete()
                                        .size()),
                                String
                                        .valueOf(report
                                                .getLocalFoldersToDelete()
                                                .size()));
                        // Outer template arguments: {0} the change list, {1} the local path, {2}
                        // the local item count, {3} the remote path, {4} the remote item count,
                        // {5} the warning. The counts are passed as Strings, so MessageFormat adds
                        // no locale grouping such as 1,234.
                        html = MessageFormat.format(htmlTemplate, htmlContent,
                                String.valueOf(report.getLocalFolder().toPATH()),
                                String.valueOf(report.getLocalItems()),
                                String
                                        .valueOf(filterRemoteFolder(report
                                                .getRemoteFolder())),
                                String.valueOf(report.getRemoteItems()), warn);
                    } else if (synchronizer.getSyncType() == 0) {
                        // Mirror image of the check above: the warning appears when the local side
                        // is empty but remote deletions are planned.
                        if (report.getLocalItems() <= 0
                                && report.getRemoteFoldersToDelete().size()
                                        + report.getRemoteFilesToDelete()
                                                .size() > 0) {
                            warn = context
                                    .getResources()
                                    .getString(
                                            R.string.sync_process_review_report_warn_empty_local);
                        }
                        String htmlContentTemplate = context
                                .getResources()
                                .getString(
                                        R.string.sync_process_review_report_mirror_local);
                        htmlContent = MessageFormat.format(htmlContentTemplate,
                                String.valueOf(report.getLocalFilesToUpload()
                                        .size()),
                                String
                                        .valueOf(report
                                                .getRemoteFilesToUpdate()
                                                .size()),
                                String.valueOf(report.getRemoteFoldersToCreate()
                                        .size()),
                                String.valueOf(report.getRemoteFilesToDelete()
                                        .size()),
                                String
                                        .valueOf(report
                                                .getRemoteFoldersToDelete()
                                                .size()));
                        html = MessageFormat.format(htmlTemplate, htmlContent,
                                String.valueOf(report.getLocalFolder().toPATH()),
                                String.valueOf(report.getLocalItems()),
                                String
                                        .valueOf(filterRemoteFolder(report
                                                .getRemoteFolder())),
                                String.valueOf(report.getRemoteItems()), warn);

                    } else if (synchronizer.getSyncType() == 2) {
                        // For two-way sync, the download-side block and the upload-side block are
                        // joined. No empty-side check runs here, so the warning argument stays
                        // empty.
                        String htmlContentTemplate = context
                                .getResources().getString(
                                        R.string.sync_process_review_report_mirror_remote);
                        htmlContent = MessageFormat.format(
                                htmlContentTemplate, String.valueOf(report
                                        .getRemoteFilesToDownload().size()),
                                String.valueOf(report.getLocalFilesToUpdate().size()),
                                String.valueOf(report.getLocalFoldersToCreate().size()),
                                String.valueOf(report.getLocalFilesToDelete().size()),
                                String.valueOf(report.getLocalFoldersToDelete().size())
                                );
                        
                        htmlContentTemplate = context.getResources()
                                .getString(
                                        R.string.sync_process_review_report_mirror_local);
                        htmlContent += MessageFormat.format(
                                htmlContentTemplate, String.valueOf(report
                                        .getLocalFilesToUpload().size()),
                                String.valueOf(report.getRemoteFilesToUpdate().size()),
                                String.valueOf(report.getRemoteFoldersToCreate().size()),
                                String.valueOf(report.getRemoteFilesToDelete().size()),
                                String.valueOf(report.getRemoteFoldersToDelete().size())
                        );

                        html = MessageFormat.format(htmlTemplate, htmlContent,
                                String.valueOf(report.getLocalFolder().toPATH()),
                                String.valueOf(report.getLocalItems()),
                                String.valueOf(filterRemoteFolder(report.getRemoteFolder())),
                                String.valueOf(report.getRemoteItems()), warn);
                    }
                } else {
                    // Used when the count is zero, including for a sync type other than 0, 1 or 2;
                    // this page takes only the local path and the remote path.
                    String htmlTemplate = context
                            .getResources()
                            .getString(
                                    R.string.sync_process_review_report_nodiff);
                    html = MessageFormat.format(htmlTemplate, String
                            .valueOf(report.getLocalFolder().toPATH()),
                            String.valueOf(filterRemoteFolder(report
                                    .getRemoteFolder())));
                }
                final AlertDialog.Builder changeDialog = new AlertDialog.Builder(
                        context);
                // Not cancelable, so the back key cannot close it. The only way out is a button,
                // and each button sets the controller's status.
                changeDialog.setCancelable(false);
                String titleTemplate = context
                        .getString(R.string.sync_process_review_title);
                String name = synchronizer.getName();
                if (name == null) {
                    name = "";
                }
                String title = MessageFormat.format(titleTemplate, name);
                changeDialog.setTitle(title);
                WebView webView = new WebView(context);
                webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
                // The HTML is loaded as a UTF-8 string, using the same URL as the base and as the
                // history entry.
                webView
                        .loadDataWithBaseURL("http://www.vendor.example",
                                html, "text/html", "UTF-8",
                                "http://www.vendor.example");
                webView.setClickable(true);
                // Colour 0 is fully transparent, so the dialog's own background shows through the
                // page.
                webView.setBackgroundColor(0);
                changeDialog.setView(webView);
                // Proceed is offered only when there is something to apply. With no changes, the
                // single Close button reports 0.
                if (updates > 0) {
                    changeDialog.setPositiveButton(
                            R.string.sync_process_review_proceed,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    controller.setStatus(1);
                                }
                            });
                    changeDialog.setNegativeButton(
                            R.string.sync_process_review_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    controller.setStatus(0);
                                }
                            });
                } else {
                    changeDialog.setNegativeButton(
                            R.string.sync_process_review_close,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    controller.setStatus(0);
                                }
                            });

                }
                // show returns at once; the worker learns the outcome only when a button listener
                // sets the status.
                changeDialog.show();
            } else {
                controller.setStatus(1);
            }
        } else {
            controller.setStatus(0);
        }
    }

    /**
     * For a non-empty list, the status is always set to 1. Unless the option is "reportbefore",
     * SyncReportActivity is also started with the reports written into the intent. With a null or
     * empty list, nothing happens and no status is set.
     */
    protected void showFinalReportActivity(
            List<DiffReport> reports,
            final ActionStatus controller,
            HashMap<Object, Object> options) {
        if (reports != null && reports.size() > 0) {
            boolean reportEnabled = true;
            if (options != null) {
                String syncReportStr = (String) options.get("s3.sync.report");
                if ("reportbefore".equals(syncReportStr)) {
                    reportEnabled = false;
                }
            }
            if (reportEnabled) {
                controller.setStatus(1);
                // show report activity.
                Intent intent = new Intent();
                // The same instant is used for the action and for the date extra. Putting the time
                // in the action gives each report intent its own distinct action.
                final long now = System.currentTimeMillis();
                intent.setAction("reports-" + now);
                // The day and month words are written in the app's locale from Conf, not in the
                // device default.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", Conf.getAppLocale(context));
                intent.putExtra("reportsdate", sdf.format(new Date(now)));
                if (reports != null && reports.size() > 0) {
                    SyncService.serializeReports(intent, reports, false);
                }
                intent.setClass(context, SyncReportActivity.class);
                context.startActivity(intent);
            } else {
                controller.setStatus(1);
            }
        }
    }
    
    /**
     * Dialog version of the final report, with the same "reportbefore" check and status handling
     * as showFinalReportActivity. It reuses the about layout with its back button hidden, and
     * creates and shows the dialog only after the WebView has finished loading the report page.
     */
    protected void showFinalReportDialog(
            List<DiffReport> reports,
            final ActionStatus controller,
            HashMap<Object, Object> options) {
        if (reports != null && reports.size() > 0) {
            boolean reportEnabled = true;
            if (options != null) {
                String syncReportStr = (String) options.get("s3.sync.report");
                if ("reportbefore".equals(syncReportStr)) {
                    reportEnabled = false;
                }
            }
            if (reportEnabled) {
                final AlertDialog.Builder changeDialog = new AlertDialog.Builder(
                        context);
                LayoutInflater inflater = LayoutInflater.from(context);
                View rView = inflater.inflate(R.layout.about, null);
                final WebView webView = (WebView) rView.findViewById(R.id.about_help);
                Button backButton = (Button) rView
                        .findViewById(R.id.about_button_back);
                backButton.setVisibility(View.GONE);
                webView.setBackgroundColor(0);
                changeDialog.setView(rView);
                String titleTemplate = context
                        .getString(R.string.sync_process_review_title);
                // The title template is filled with the current time in the platform's locale
                // format.
                String title = MessageFormat.format(titleTemplate, String
                        .valueOf(new Date().toLocaleString()));
                changeDialog.setTitle(title);
                // Closing the dialog reports 1, the same value as the path that shows no report.
                changeDialog.setPositiveButton(
                        R.string.sync_process_review_close,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                controller.setStatus(1);
                            }
                        });

                // The dialog is shown once the report page has been rendered.
                webView.setWebViewClient(new WebViewClient() {
                    public void onPageFinished(final WebView view, String url) {
                        super.onPageFinished(webView, url);
                        LogHelper
                                .d(TAG, "onPageFinished getContentHeight: "
                                        + webView.getContentHeight());
                        // Posting moves the create and show out of the WebView callback and onto
                        // the Handler's thread.
                        handler.post(new Runnable() {
                            public void run() {
                                Dialog d = changeDialog.create();
                                LogHelper.d(TAG, "Dialog " + d);
                                d.show();
                            }
                        });
                    }
                });

                webView
                        .loadDataWithBaseURL("http://www.vendor.example",
                                getFinalReportContent(reports),
                                "text/html", "UTF-8",
                                "http://www.vendor.example");
            } else {
                controller.setStatus(1);
            }
        }
    }

    /**
     * Builds the whole report page: one item block per report, inserted into the full-page
     * template. When the list is empty, or every report is skipped, the body is the no-changes
     * text. The method is synchronized, so concurrent callers build their pages one at a time.
     */
    public synchronized String getFinalReportContent(List<DiffReport> reports) {
        String htmlTemplate = context
                .getString(R.string.sync_process_review_report_full);
        String htmlStr = context
                .getString(R.string.sync_process_review_report_full_item_nodiff);
        if (reports != null && reports.size() > 0) {
            // CSS class values for the item template: each of the eight change groups starts as
            // HIDE, and is switched to SHOW only when its list has entries.
            String HIDE = "hidden";
            String SHOW = "unhidden";
            StringBuffer htmlItems = new StringBuffer();
            String htmlItemTemplate = context
                    .getString(R.string.sync_process_review_report_full_item);
            Iterator<DiffReport> it = reports.iterator();
            while (it.hasNext()) {
                DiffReport report = it.next();
                int updates = 0;
                // An uninitialized report is skipped unless it carries a failure, so a failed run
                // still gets an entry that shows its failure message.
                if (!report.isInitialized() && report.getLastFailure() == null) {
                    // report not complete.
                    continue;
                }
                // If any of the ten lists is null, updates stays 0 and the report is treated as
                // having no changes. The two files-to-update lists count here but have no group of
                // their own below.
                if (report.getRemoteFilesToDownload() != null
                        && report.getLocalFilesToUpdate() != null
                        && report.getLocalFoldersToCreate() != null
                        && report.getLocalFilesToDelete() != null
                        && report.getLocalFoldersToDelete() != null
                        && report.getLocalFilesToUpload() != null
                        && report.getRemoteFilesToUpdate() != null
                        && report.getRemoteFoldersToCreate() != null
                        && report.getRemoteFilesToDelete() != null
                        && report.getRemoteFoldersToDelete() != null) {
                    updates = report.getRemoteFilesToDownload().size()
                            + report.getLocalFilesToUpdate().size()
                            + report.getLocalFoldersToCreate().size()
                            + report.getLocalFilesToDelete().size()
                            + report.getLocalFoldersToDelete().size()
                            + report.getLocalFilesToUpload().size()
                            + report.getRemoteFilesToUpdate().size()
                            + report.getRemoteFoldersToCreate().size()
                            + report.getRemoteFilesToDelete().size()
                            + report.getRemoteFoldersToDelete().size();
                }
                // Holds the 25 arguments for the item template: {0} is the HTML-escaped name,
                // followed by eight triples of visibility class, "succeeded/total" and list HTML.
                // A null name stays null, and MessageFormat prints it as null.
                String[] s = new String[25];
                s[0] = report.getName() != null ? TextUtils.htmlEncode(report.getName()) : null;

                s[1] = HIDE;
                s[2] = "0"; /* $NON-NLS-1$ */
                s[3] = " "; /* $NON-NLS-1$ */

                s[4] = HIDE;
                s[5] = "0"; /* $NON-NLS-1$ */
                s[6] = " "; /* $NON-NLS-1$ */

                s[7] = HIDE;
                s[8] = "0"; /* $NON-NLS-1$ */
                s[9] = " "; /* $NON-NLS-1$ */

                s[10] = HIDE;
                s[11] = "0"; /* $NON-NLS-1$ */
                s[12] = " "; /*$NON-NLS-1$ */

                s[13] = HIDE;
                s[14] = "0"; /* $NON-NLS-1$ */
                s[15] = " "; /*$NON-NLS-1$ */

                s[16] = HIDE;
                s[17] = "0"; /* $NON-NLS-1$ */
                s[18] = " "; /*$NON-NLS-1$ */

                s[19] = HIDE;
                s[20] = "0"; /*$NON-NLS-1$ */
                s[21] = " "; /*$NON-NLS-1$ */

                s[22] = HIDE;
                s[23] = "0"; /*$NON-NLS-1$ */
                s[24] = " "; /*$NON-NLS-1$ */


                // Both strings stay null, so appendItems removes nothing from the paths here.
                String dropLocalStr = null;
                String dropRemoteStr = null;

                List items = report.getLocalFoldersToCreate();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    // appendItems returns how many entries have status index 0; with 5 folders of
                    // which 3 succeeded, the count shows "3/5".
                    int succeeded = appendItems(items, report, sb, dropLocalStr);
                    s[1] = SHOW;
                    s[2] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[3] = sb.toString() /* $NON-NLS-1$ */;
                }

                items = report.getRemoteFilesToDownload();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropRemoteStr);
                    s[4] = SHOW;
                    s[5] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[6] = sb.toString() /* $NON-NLS-1$ */;
                }

                items = report.getLocalFoldersToDelete();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropLocalStr);
                    s[7] = SHOW;
                    s[8] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[9] = sb.toString() /* $NON-NLS-1$ */;
                }

                items = report.getLocalFilesToDelete();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropLocalStr);
                    s[10] = SHOW;
                    s[11] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[12] = sb.toString() /* $NON-NLS-1$ */;
                }

                items = report.getRemoteFoldersToCreate();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropRemoteStr);
                    s[13] = SHOW;
                    s[14] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[15] = sb.toString() /* $NON-NLS-1$ */;
                }

                items = report.getLocalFilesToUpload();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropLocalStr);
                    s[16] = SHOW;
                    s[17] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[18] = sb.toString() /* $NON-NLS-1$ */;
                }
                
                items = report.getRemoteFoldersToDelete();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropRemoteStr);
                    s[19] = SHOW;
                    s[20] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[21] = sb.toString() /* $NON-NLS-1$ */;
                }

                items = report.getRemoteFilesToDelete();
                if (items != null && items.size() > 0) {
                    StringBuffer sb = new StringBuffer();
                    int succeeded = appendItems(items, report, sb, dropRemoteStr);
                    s[22] = SHOW;
                    s[23] = String.valueOf(succeeded) + "/"
                            + String.valueOf(items.size());
                    s[24] = sb.toString() /* $NON-NLS-1$ */;
                }
                
                String htmlItem;
                try {
                    // The 25 Strings are passed as the argument array, so placeholders {0} to {24}
                    // each receive their text.
                    htmlItem = MessageFormat.format(htmlItemTemplate, s);
                } catch (Exception e) {
                    LogHelper.e(TAG, e.getMessage(), e);
                    // Substitute the placeholders by hand when MessageFormat fails.
                    htmlItem = htmlItemTemplate;
                    for (int i = 0; i < s.length; i++) {
                        int ind = htmlItem.indexOf("{" + i + "}");
                        htmlItem = htmlItem.substring(0, ind) + s[i]
                                + htmlItem.substring(ind + 2 + String.valueOf(i).length());
                    }
                }
                htmlItems.append(htmlItem);

                // With no counted changes, the no-changes line follows the item; a failure
                // message, HTML-escaped, is added after it in italics.
                if (updates == 0) {
                    String noChangesStr = context
                            .getString(R.string.sync_process_review_report_full_item_nodiff);
                    String repFailure = report.getLastFailure();
                    if (repFailure != null && repFailure.length() > 0) {
                        noChangesStr = noChangesStr + "<i>" + TextUtils.htmlEncode(repFailure)
                                + "</i><br>" + "<br>";
                    }
                    htmlItems.append(noChangesStr);
                }
            }
            if (htmlItems.length() > 0) {
                htmlStr = htmlItems.toString();
            }
        }
        // Plain substring insertion at the first "{0}", so apostrophes and braces in the generated
        // HTML are not read as MessageFormat syntax. The template must contain "{0}"; otherwise
        // indexOf returns -1 and substring throws.
        int ind = htmlTemplate.indexOf("{0}");
        String html = htmlTemplate.substring(0, ind) + htmlStr
                + htmlTemplate.substring(ind + 3);
        return html;
    }

    /**
     * Appends a <ul> of the items to html and returns how many have status index 0. Entries are
     * used as Strings or as TFile paths; any other type shows as an empty line. A null or empty
     * list appends nothing and returns 0.
     */
    private int appendItems(List items, DiffReport report, StringBuffer html,
            String dropStr) {
        int succeeded = 0;
        if (items != null && items.size() > 0) {
            html.append("<ul>");
            int i = 0;
            // Only the first MAX entries are listed, but every entry is still checked for success.
            // For example, 20 items give 16 list entries followed by one "..." entry, with the
            // returned count covering all 20.
            int MAX= 16;
            String status = "";
            Iterator it = items.iterator();
            while (it.hasNext()) {
                i++;
                Object item = it.next();
                String str = "";
                status = "";
                if (item instanceof String) {
                    str = (String) item;
                }
                if (item instanceof TFile) {
                    str = ((TFile) item).toPATH();
                }
                
                if (dropStr != null && dropStr.length() > 0) {
                    // Removes the first occurrence of dropStr, ignoring case: the index is found
                    // in lowercased copies and then cut from the original text.
                    int j = str.toLowerCase().indexOf(dropStr.toLowerCase());
                    if (j != -1) {
                        str = str.substring(0, j) + str.substring(j + dropStr.length());
                    }
                }
                
                if (report != null) {
                    // A status with index 0 counts as a success; any other index marks the line
                    // with the error class; no status at all leaves the line unmarked and
                    // uncounted.
                    IndexHolder ss = report.getStatus(item);
                    if (ss != null) {
                        if (ss.getIndex() == 0) {
                            succeeded++;
                        } else {
                            status = " class='error'";
                        }
                    }
                }
                if (i <= MAX) {
                    // Paths are HTML-escaped, so characters like < or & in file names cannot break
                    // the list markup.
                    html.append("<li").append(status).append(">").append(TextUtils.htmlEncode(str))
                    .append("</li>");
                }
            }
            if (i > MAX) {
                // The "..." entry takes the status class of the last item iterated.
                html.append("<li").append(status).append(">").append("...")
                .append("</li>");
            }
            html.append("</ul>");
        }
        return succeeded;
    }

    /**
     * Shows and returns a wait dialog. With a transfer view, that view is reused as a details
     * panel: its progress bar is hidden, its mirror text and panel are shown, and back or the
     * mirror cancel button mark the Sync cancelled. Without one, it shows a spinner that back
     * cannot close, whose cancel button marks the Sync cancelled. A null Sync makes every cancel
     * action do nothing beyond the dialog itself.
     */
    protected Dialog showWaitDialog(String title, String msg, final Sync sync, View transferView) {
        Dialog dialog = null;
        if (transferView != null) {
            dialog = new Dialog(context);
            ProgressView pv = (ProgressView) transferView
            .findViewById(R.id.progress_view);
            pv.setVisibility(View.GONE);
            View mirrorView = transferView.findViewById(R.id.progress_view_details_mirrorpanel);
            mirrorView.setVisibility(View.VISIBLE);
            TextView mirrorTextView = (TextView) transferView.findViewById(R.id.progress_view_details_mirrortext);
            mirrorTextView.setText(msg);
            View cancelButton = transferView.findViewById(R.id.progress_cancel_mirror);
            View view = transferView
            .findViewById(R.id.progress_view_details);
            view.setVisibility(View.VISIBLE);
            dialog.setTitle(title);

            // The back key cancels and triggers the listener below, while touches outside the
            // dialog are ignored.
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (sync != null) {
                        sync.setCancelled(true);
                    }
                }
            });
            dialog.setContentView(transferView);   
            cancelButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (sync != null) {
                        sync.setCancelled(true);
                    }
                }
            });
            cancelButton.setEnabled(true);
        } else {
            // The spinner cannot be closed with the back key, so its button is the only visible
            // way to close it.
            final ProgressDialog pDialog = new ProgressDialog(context);
            pDialog.setCancelable(false);
            pDialog.setTitle(title);
            pDialog.setMessage(msg);
            pDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            pDialog.setButton(context
                    .getString(R.string.s3_settings_alert_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,
                                int whichButton) {
                            if (sync != null) {
                                sync.setCancelled(true);
                            }
                        }
                    });
            dialog = pDialog;
        }

        dialog.show();
        return dialog;
    }

    /**
     * Shows a progress dialog for a transfer, titled for uploads only when evt is
     * SYNC_UPLOAD_STARTED and for downloads in every other case. The back key sets status 1 and
     * cancels the transfer. The cancel button only cancels the transfer and leaves the status
     * unchanged.
     */
    protected Dialog showTransferDialog(View transferView,
            final TransferController tc, final ActionStatus sc, int evt) {
        final Dialog dialog = new Dialog(context);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                if (sc != null) {
                    sc.setStatus(1);
                }
                if (tc != null) {
                    tc.cancel();
                }
            }
        });
        // The content view must be set before the buttons are looked up, because
        // dialog.findViewById searches that content.
        dialog.setContentView(transferView);
        if (evt == SyncEvent.SYNC_UPLOAD_STARTED) {
            dialog.setTitle(context
                    .getString(R.string.progress_bar_upload_title_label));
        } else {
            dialog.setTitle(context
                    .getString(R.string.progress_bar_download_title_label));
        }
        View cancelButton = dialog.findViewById(R.id.progress_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (tc != null) {
                    tc.cancel();
                }
            }
        });
        cancelButton.setEnabled(true);

        // Once enabled, this button closes the tracked dialog and reports 1. It starts disabled,
        // and this method never enables it.
        View okButton = dialog.findViewById(R.id.progress_select);
        okButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                discardWaitDialog();
                if (sc != null) {
                    sc.setStatus(1);
                }
            }
        });
        okButton.setEnabled(false);

        dialog.show();
        return dialog;
    }

    /**
     * Dismisses the tracked dialog and clears the field; when nothing is tracked, it does nothing,
     * so repeated calls do no harm.
     */
    protected void discardWaitDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Returns the remote folder's absolute path, or null for a null folder; callers wrap the
     * result in String.valueOf before formatting.
     */
    protected String filterRemoteFolder(TFile remoteFolder) {
        String remoteFolderPath = null;
        if (remoteFolder != null) {
            remoteFolderPath = remoteFolder.getAbsolutePath();
        }
        return remoteFolderPath;
    }

    /**
     * Used when the sync is destroyed; it only closes the tracked dialog.
     */
    protected void discardUI() {
        discardWaitDialog();
    }
}
