/*
 * Turns transfer events, which may arrive on any thread, into UI work that is posted to a Handler.
 * handleEvent picks a branch by request type and posts a runnable that shows a spinner or
 * mirror-progress dialog, a transfer progress dialog, an HTML review dialog, a report activity or
 * a toast. The dialog field holds the tracked dialog: the show methods return dialogs that the
 * runnables store there, and dismissDialog closes and clears it. Several paths resolve an
 * ActionStatus with setResult, either at once or from a dialog button. buildReportHtml fills
 * string-resource templates with item lists that appendItemList renders.
 */
package alretor.s3anywhere;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.transfer.IndexHolder;
import app.transfer.TransferPlan;
import app.transfer.TransferTask;
import app.upload.TransferController;
import alretor.transfer.client.filechooser.FileEntry;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Transfer operations event handler.
 */
public class SyncDialogPresenter {
	
	/**
	 * Tag passed to Logger.error when the report template cannot be filled by MessageFormat in
	 * buildReportHtml.
	 */
	private static final String logTag = "alretor.s3anywhere.h";

	/**
	 * Used for string resources, dialog construction, the layout inflater and starting activities;
	 * handleEvent does nothing while it is null.
	 */
	private Context context = null;
	/**
	 * Every UI change made by handleEvent is posted here rather than run on the calling thread.
	 */
	private Handler handler = null;
	
	/**
	 * Limit on rendered list items per group; with 20 entries, 16 are rendered as li elements,
	 * followed by one "..." item.
	 */
	private static final int MAXITEMS = 16;
	
	/**
	 * Tracked dialog, assigned by the runnables in handleEvent and cleared by dismissDialog; the
	 * review AlertDialog from showSyncReport is never stored here.
	 */
	private Dialog dialog = null;
	
	/**
	 * Both arguments are kept as given; handleEvent checks context for null but uses handler
	 * without a check.
	 */
	public SyncDialogPresenter(Context context, Handler handler){
		this.context = context;
		this.handler = handler;
	}
	
	/**
	 * Append an item list into a buffer.
	 * @param list
	 * @param rootEntry
	 * @param buffer
	 * @param ignorestr
	 * @return number of items without error
	 */
	private int appendItemList(List list, TransferPlan rootEntry, StringBuffer buffer, String ignorestr){
		// Counts entries whose plan holder has index 0; buildReportHtml shows this count as the
		// first half of "ok/total".
		int length = 0;
		// A null or empty list appends nothing, not even the ul tags, and returns 0.
		if(list != null && list.size() > 0){
			buffer.append("<ul>");
			int i=0;
			Iterator iterator = list.iterator();
			Object entry = null;
			String name = null;
			String style = "";
			while(iterator.hasNext()){
				i++;
				entry = iterator.next();
				// The name is reset for each entry, so an entry that is neither a String nor a
				// FileEntry renders as an empty item.
				name = "";
				if(entry instanceof String){
					name = (String)entry;
				}
				if(entry instanceof FileEntry){
					name = (((FileEntry)entry).toPATH());
				}
				// Removes only the first case-insensitive match, e.g. "/Data/a.txt" with "/data"
				// gives "/a.txt"; every call in this class passes null.
				if(ignorestr != null && ignorestr.length() > 0){
					int index = name.toLowerCase().indexOf(ignorestr.toLowerCase());
					if(index != -1){
						name = name.substring(0,index) + name.substring(index + ignorestr.length());
					}
				}
				// Entries with a non-zero holder index get the error class and are not counted;
				// entries with index 0 are counted; entries without a holder, or with no plan at
				// all, are neither styled nor counted.
				if(rootEntry != null){
					IndexHolder indexholder = rootEntry.findEntry(entry);
					if(indexholder != null){
						if(indexholder.getIndex() != 0){
							style = " class='error'";
						}else{
							length++;
							style = "";
						}
					}else{
						style = "";
					}
				}else{
					style = "";
				}
				// Every entry is still visited so that the count covers the whole list, but only
				// the first MAXITEMS are written.
				if(i <= MAXITEMS){
					buffer.append("<li");
					buffer.append(style);
					buffer.append(">");
					// Names are HTML-encoded because the buffer is later embedded in an HTML
					// report.
					buffer.append(TextUtils.htmlEncode(name));
					buffer.append("</li>");
				}
			}
			// The overflow marker reuses the style left by the last entry visited, not by the last
			// entry rendered.
			if(i > MAXITEMS){
				buffer.append("<li");
				buffer.append(style);
				buffer.append(">");
				buffer.append("...");
				buffer.append("</li>");
			}
			buffer.append("</ul>");
		}
		return length;
	}
	
	/**
	 * Check whether a confirmed status carries an S3 URL.
	 * @param actionStatus
	 * @return
	 */
	private boolean hasS3Url(final ActionStatus actionStatus){
		// True only when the status code is 1 and its intent carries an "s3_url" extra;
		// handleEvent then leaves the current dialog open on the end and completed events.
		if(actionStatus != null){
			Intent intent = actionStatus.getIntent();
			if(actionStatus.getStatus() == 1){
				if(intent != null){
					if(intent.getStringExtra("s3_url") != null){
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	/**
	 * Display transfer status dialog.
	 * @param contentView
	 * @param controller
	 * @param status
	 * @param transferType
	 * @return 
	 */
	protected Dialog showTransferProgressDialog(final View contentView, final TransferController controller, final ActionStatus status, int transferType){
		// The back key sets result 1 and resets the controller, while the cancel button only
		// resets the controller and leaves the dialog open. The select button dismisses the
		// tracked dialog and sets result 1; it starts disabled here. Touches outside the dialog
		// are ignored.
		final Dialog d = new Dialog(context);
		d.setCancelable(true);
		d.setCanceledOnTouchOutside(false);
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface diaIGntf) {
				if(status != null){
					status.setResult(1);
				}
				if(controller != null){
					controller.reset();
				}
			}
		});
		// The content must be set before the findViewById calls below, which search the dialog's
		// own view tree.
		d.setContentView(contentView);
		// Only the upload-progress type gets the upload title; any other type gets the download
		// title.
		if(transferType == TransferRequest.TYPE_UPLOAD_PROGRESS){
			d.setTitle(context.getString(R.string.progress_bar_upload_title_label));
		} else{
			d.setTitle(context.getString(R.string.progress_bar_download_title_label));
		}
		View cancel = d.findViewById(R.id.progress_cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(controller != null){
					controller.reset();
				}
			}
		});
		cancel.setEnabled(true);
		View select = d.findViewById(R.id.progress_select);
		select.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dismissDialog();
				if(status != null){
					status.setResult(1);
				}
			}
		});
		select.setEnabled(false);
		d.show();
		return d;
	}

	
	/**
	 * Display mirror progress dialog, or a spinner dialog when no content view is given.
	 * @param title
	 * @param label
	 * @param task
	 * @param contentview
	 * @return 
	 */
	protected Dialog showMirrorProgressDialog(String title, String label, final TransferTask task, View contentview){
		Dialog d = null;
		// With a content view, the layout's progress bar is hidden and its mirror panel and
		// details are shown; both the back key and the mirror cancel button mark the task
		// cancelled.
		if(contentview != null){
			d = new Dialog(context);
			ProgressView v = (ProgressView)contentview.findViewById(R.id.progress_view);
			v.setVisibility(View.GONE);
			contentview.findViewById(R.id.progress_view_details_mirrorpanel).setVisibility(View.VISIBLE);
			TextView textview = (TextView)contentview.findViewById(R.id.progress_view_details_mirrortext);
			textview.setText(label);
			View cancel = contentview.findViewById(R.id.progress_cancel_mirror);
			View details = contentview.findViewById(R.id.progress_view_details);
			details.setVisibility(View.VISIBLE);
			d.setTitle(title);
			d.setCancelable(true);
			d.setCanceledOnTouchOutside(false);
			d.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface diaIGntf) {
					if(task != null){
						task.setCancelled(true);
					}
				}
			});
			d.setContentView(contentview);
			cancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(task != null){
						task.setCancelled(true);
					}
				}
			});
			cancel.setEnabled(true);
		}else{
			// With no content view, a spinner ProgressDialog is used instead; it cannot be closed
			// with the back key, so its single button is the way out, and that button marks the
			// task cancelled when one was given.
			ProgressDialog pd = new ProgressDialog(context);
			d = pd;
			d.setCancelable(false);
			d.setTitle(title);
			pd.setMessage(label);
			pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			pd.setButton(context.getString(R.string.s3_settings_alert_cancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(task != null){
						task.setCancelled(true);
					}
				}
			});
		}
		d.show();
		return d;
	}

	/**
	 * Builds a HTML representation of the sync operations.
	 * @param list
	 * @return
	 */
	public synchronized String buildReportHtml(final List<TransferPlan> list){
		// report template
		String report = context.getString(R.string.sync_process_review_report_full);
		// default detail report text if no diff
		String datareport = context.getString(R.string.sync_process_review_report_full_item_nodiff);
		// build detail report
		if(list != null && list.size() > 0){
			// for each sync entry
			StringBuffer buffer = new StringBuffer();
			// The item template is filled with 25 arguments: {0} is the plan name, and {1} to {24}
			// form eight groups of three (visibility class, "ok/total" count, list HTML) in this
			// order: downloads, local delete targets, local files, local dirs, transfer items,
			// remote deletes, remote files, remote dirs.
			String datareporttemplate = context.getString(R.string.sync_process_review_report_full_item);
			String itemtitle = null;
			for(TransferPlan entry:list){
				// A plan is skipped only when it is both uninitialized and has no path.
				if(!entry.isInitialized() && entry.getPath() == null){
					continue;
				}
				// total items
				int items = 0;
				// The total covers ten lists, including local deletes and remote delete dirs,
				// which have no group of their own; if any list is null the total stays 0 and the
				// entry gets the no-diff text.
				if(entry.getLocalDeleteTargets() != null && entry.getLocalDeletes() != null 
						&& entry.getLocalDownloads() != null && entry.getLocalDirs() != null && entry.getLocalFiles() != null
						&& entry.getRemoteDeletes() != null && entry.getRemoteDeleteDirs() != null
						&& entry.getTransferItems() != null && entry.getRemoteDirs() != null && entry.getRemoteFiles() != null
						){
					items = entry.getLocalDeleteTargets().size() + entry.getLocalDeletes().size() 
							+ entry.getLocalDownloads().size() + entry.getLocalDirs().size()
							+ entry.getLocalFiles().size() + entry.getRemoteDeletes().size()
							+ entry.getRemoteDeleteDirs().size() + entry.getTransferItems().size()
							+ entry.getRemoteDirs().size() + entry.getRemoteFiles().size();
				}
				// Every group starts as "hidden", "0" and a single space, so the template still
				// has all 25 values when a list is empty.
				String[] params = new String[]{  
						entry.getName() != null ? TextUtils.htmlEncode(entry.getName()) : null,
						"hidden", 	"0", 	" ", 
						"hidden", 	"0", 	" ",
						"hidden", 	"0", 	" ",
						"hidden", 	"0", 	" ",
						"hidden", 	"0", 	" ",
						"hidden", 	"0", 	" ",
						"hidden", 	"0", 	" ",
						"hidden", 	"0", 	" "
				};
				// file download details
				List downloads = entry.getLocalDownloads();
				if(downloads != null && downloads.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append download file list
					int index =  appendItemList(downloads, entry, buffer2, null);
					
					// Group k fills indexes 3k+1 to 3k+3; e.g. 5 downloads with 4 at index 0 give
					// "unhidden", "4/5" and the rendered ul.
					params[0*3 + 1] = "unhidden";
					params[0*3 + 2] = String.valueOf(index) + "/" + String.valueOf(downloads.size());
					params[0*3 + 3] = buffer2.toString();
				}
				// delete local folders details
				List deletefiles = entry.getLocalDeleteTargets();
				if(deletefiles != null && deletefiles.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append file list
					int index =  appendItemList(deletefiles, entry, buffer2, null);
					
					params[1*3 + 1] = "unhidden";
					params[1*3 + 2] = String.valueOf(index) + "/" + String.valueOf(deletefiles.size());
					params[1*3 + 3] = buffer2.toString();
				}
				// local files sync list
				List localfiles = entry.getLocalFiles();
				if(localfiles != null && localfiles.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append file list
					int index =  appendItemList(localfiles, entry, buffer2, null);

					params[2*3 + 1] = "unhidden";
					params[2*3 + 2] = String.valueOf(index) + "/" + String.valueOf(localfiles.size());
					params[2*3 + 3] = buffer2.toString();
				}
				// local dir sync list
				List localfolders = entry.getLocalDirs();
				if(localfolders != null && localfolders.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append folder list
					int index =  appendItemList(localfolders, entry, buffer2, null);
					
					params[3*3 + 1] = "unhidden";
					params[3*3 + 2] = String.valueOf(index) + "/" + String.valueOf(localfolders.size());
					params[3*3 + 3] = buffer2.toString();
				}
				// upload items details
				List uploads = entry.getTransferItems();
				if(uploads != null && uploads.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append upload file list
					int index =  appendItemList(uploads, entry, buffer2, null);

					params[4*3 + 1] = "unhidden";
					params[4*3 + 2] = String.valueOf(index) + "/" + String.valueOf(uploads.size());
					params[4*3 + 3] = buffer2.toString();
				}
				// delete remote files
				List deletedownloads = entry.getRemoteDeletes();
				if(deletedownloads != null && deletedownloads.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append file list
					int index =  appendItemList(deletedownloads, entry, buffer2, null);

					params[5*3 + 1] = "unhidden";
					params[5*3 + 2] = String.valueOf(index) + "/" + String.valueOf(deletedownloads.size());
					params[5*3 + 3] = buffer2.toString();
				}
				// remote files sync details
				List remotefiles = entry.getRemoteFiles();
				if(remotefiles != null && remotefiles.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append remote file list
					int index =  appendItemList(remotefiles, entry, buffer2, null);
					params[6*3 + 1] = "unhidden";
					params[6*3 + 2] = String.valueOf(index) + "/" + String.valueOf(remotefiles.size());
					params[6*3 + 3] = buffer2.toString();
				}
				// remote sync folder details
				List remotefolders = entry.getRemoteDirs();
				if(remotefolders != null && remotefolders.size() > 0){
					StringBuffer buffer2 = new StringBuffer();
					// append file list
					int index =  appendItemList(remotefolders, entry, buffer2, null);
					params[7*3 + 1] = "unhidden";
					params[7*3 + 2] = String.valueOf(index) + "/" + String.valueOf(remotefolders.size());
					params[7*3 + 3] = buffer2.toString();
				}
				// MessageFormat treats quotes and braces in the template as syntax. If it throws,
				// the fallback below replaces each {i} literally, from 0 to 24, one first
				// occurrence at a time.
				try{
					itemtitle = MessageFormat.format(datareporttemplate, params);
				}catch(Exception e) {
					Logger.error(logTag, e.getMessage(), e);
					itemtitle = datareporttemplate;
					// fill template
					for(int i=0; i<8*3 + 1;i++){
						int index = itemtitle.indexOf("{" + i + "}");
						String i2str = String.valueOf(i);
						itemtitle = itemtitle.substring(0,index) + params[i] + itemtitle.substring(index + 2 + i2str.length());
					}
				}

				buffer.append(itemtitle);
				// append details
				if(items == 0){
					String itemnodiff = context.getString(R.string.sync_process_review_report_full_item_nodiff);
					String objname = entry.getPath();
					if(objname != null && objname.length() > 0){
						itemnodiff = itemnodiff + "<i>" + TextUtils.htmlEncode(objname) + "</i><br><br>";
					}
					buffer.append(itemnodiff);
				}
			}
			// If every plan was skipped, the buffer stays empty and the default no-diff text is
			// kept.
			if(buffer.length() > 0){
				datareport = buffer.toString();
			}
		}
		// The first {0} of the outer template is replaced by plain string splicing, so quotes and
		// braces in the generated HTML are not interpreted by MessageFormat.
		int index = report.indexOf("{0}");
		report = report.substring(0, index) + datareport + report.substring(index + 3);
		
		return report;
	}
	
	/**
	 * Provide file system object fullname + path.
	 * @param entry
	 * @return
	 */
	protected String absolutePathOf(FileEntry entry){
		// Returns null for a null entry; callers wrap the result in String.valueOf, so a missing
		// target shows as "null".
		String path = null;
		if(entry != null){
			path = entry.getAbsolutePath();
		}
		return path;
	}
	
	/**
	 * Dismiss the current dialog.
	 */
	protected void dismissDialogs(){
		// Same as dismissDialog; used by the completed branch of handleEvent.
		dismissDialog();
	}
	
	/**
	 * Display transfer report dialog. 
	 * @param task
	 * @param rootplan
	 * @param status
	 * @param extras
	 */
	protected void showSyncReport(final TransferTask task, final TransferPlan rootplan, final ActionStatus status, final HashMap<Object, Object> extras){
		// Type 1 shows the review; "reportafter" in the extras selects type 0, which skips the
		// dialog and proceeds with result 1.
		int reportType = 1;
		if(extras != null){
			String reporttypestr = (String)extras.get("s3.sync.report");
			if("reportafter".equals(reporttypestr)){
				reportType = 0;
			}
		}
		// A null or uninitialized plan resolves the status with 0 without showing anything.
		if(rootplan != null && rootplan.isInitialized()){
			if(reportType == 1){
				// Task status 1 sums the five local lists, 0 sums the five remote and transfer
				// lists, and 2 sums all ten; any other status leaves 0, so the no-diff report is
				// shown.
				int count = 0;
				if(task.getStatus() == 1){
					count = rootplan.getLocalDeleteTargets().size() + rootplan.getLocalDeletes().size() 
							+ rootplan.getLocalDownloads().size() + rootplan.getLocalDirs().size()
							+ rootplan.getLocalFiles().size();
				}else{
					if(task.getStatus() == 0){
						count = rootplan.getRemoteDeletes().size() + rootplan.getRemoteDeleteDirs().size()
							+ rootplan.getTransferItems().size() + rootplan.getRemoteDirs().size()
							+ rootplan.getRemoteFiles().size();
					}else{
						if(task.getStatus() == 2){
							count = rootplan.getLocalDeleteTargets().size() + rootplan.getLocalDeletes().size() 
									+ rootplan.getLocalDownloads().size() + rootplan.getLocalDirs().size()
									+ rootplan.getLocalFiles().size() + rootplan.getRemoteDeletes().size()
									+ rootplan.getRemoteDeleteDirs().size() + rootplan.getTransferItems().size()
									+ rootplan.getRemoteDirs().size() + rootplan.getRemoteFiles().size();
						}
					}
				}
				
				String reportHTML = null;
				if(count > 0){
					String template = context.getResources().getString(R.string.sync_process_review_report_mirror_template);

					if(task.getStatus() == 1){
						String warnlabel = "";
						// For status 1, a warning is added when total bytes is at most 0 while
						// local files or dirs are pending; status 0 checks the file count against
						// the pending remote files and dirs instead.
						if(rootplan.getTotalBytes() <= 0 && (rootplan.getLocalFiles().size() + rootplan.getLocalDirs().size() > 0)){
							warnlabel = context.getResources().getString(R.string.sync_process_review_report_warn_empty_remote);
						}
						String reporttemplate = MessageFormat.format(context.getResources().getString(R.string.sync_process_review_report_mirror_remote),
								String.valueOf(rootplan.getLocalDeleteTargets().size()),
								String.valueOf(rootplan.getLocalDeletes().size()), 
								String.valueOf(rootplan.getLocalDownloads().size()),
								String.valueOf(rootplan.getLocalDirs().size()),
								String.valueOf(rootplan.getLocalFiles().size())
								);
						// Mirror template arguments: {0} operation summary, {1} encoded source
						// root path, {2} file count, {3} encoded target path, {4} total bytes, {5}
						// warning label.
						reportHTML = MessageFormat.format(
								template,
								reporttemplate,
								TextUtils.htmlEncode(String.valueOf(rootplan.getSourceRoot().toPATH())),
								String.valueOf(rootplan.getFileCount()),
								TextUtils.htmlEncode(String.valueOf(absolutePathOf(rootplan.getTargetRoot()))),
								String.valueOf( rootplan.getTotalBytes()),
								warnlabel
								);
					}else if(task.getStatus() == 0){
						String warnlabel = "";
						if(rootplan.getFileCount() <= 0 && (rootplan.getRemoteFiles().size() + rootplan.getRemoteDirs().size() > 0)){
							warnlabel = context.getResources().getString(R.string.sync_process_review_report_warn_empty_local);
						}
						String reporttemplate = MessageFormat.format(context.getResources().getString(R.string.sync_process_review_report_mirror_local),
								String.valueOf(rootplan.getRemoteDeletes().size()),
								String.valueOf(rootplan.getRemoteDeleteDirs().size()), 
								String.valueOf(rootplan.getTransferItems().size()),
								String.valueOf(rootplan.getRemoteDirs().size()),
								String.valueOf(rootplan.getRemoteFiles().size())
								);
						reportHTML = MessageFormat.format(
								template,
								reporttemplate,
								TextUtils.htmlEncode(String.valueOf(rootplan.getSourceRoot().toPATH())),
								String.valueOf(rootplan.getFileCount()),
								TextUtils.htmlEncode(String.valueOf(absolutePathOf(rootplan.getTargetRoot()))),
								String.valueOf( rootplan.getTotalBytes()),
								warnlabel
								);
					}else if(task.getStatus() == 2){
						String reporttemplatelocal = MessageFormat.format(context.getResources().getString(R.string.sync_process_review_report_mirror_remote),
								String.valueOf(rootplan.getLocalDeleteTargets().size()),
								String.valueOf(rootplan.getLocalDeletes().size()), 
								String.valueOf(rootplan.getLocalDownloads().size()),
								String.valueOf(rootplan.getLocalDirs().size()),
								String.valueOf(rootplan.getLocalFiles().size())
								);
						String reporttemplateremote = MessageFormat.format(context.getResources().getString(R.string.sync_process_review_report_mirror_local),
								String.valueOf(rootplan.getRemoteDeletes().size()),
								String.valueOf(rootplan.getRemoteDeleteDirs().size()), 
								String.valueOf(rootplan.getTransferItems().size()),
								String.valueOf(rootplan.getRemoteDirs().size()),
								String.valueOf(rootplan.getRemoteFiles().size())
								);
						// Status 2 joins both summaries into {0} and passes no warning.
						reportHTML = MessageFormat.format(
								template,
								reporttemplatelocal + reporttemplateremote,
								TextUtils.htmlEncode(String.valueOf(rootplan.getSourceRoot().toPATH())),
								String.valueOf(rootplan.getFileCount()),
								TextUtils.htmlEncode(String.valueOf(absolutePathOf(rootplan.getTargetRoot()))),
								String.valueOf( rootplan.getTotalBytes()),
								""
								);
					}
				} else {
					// The no-diff template takes only the encoded source and target paths.
					reportHTML = MessageFormat.format(
							context.getResources().getString(R.string.sync_process_review_report_nodiff),
							TextUtils.htmlEncode(String.valueOf(rootplan.getSourceRoot().toPATH())),
							TextUtils.htmlEncode(String.valueOf(absolutePathOf(rootplan.getTargetRoot())))
							);
				}
				// The dialog cannot be cancelled, so the status is resolved only by a button:
				// proceed sets 1, and the negative button sets 0.
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				String alerttitle = context.getString(R.string.sync_process_review_title);
				String targetName = task.getName();
				alerttitle = MessageFormat.format(alerttitle, targetName != null ? targetName : "");
				builder.setTitle(alerttitle);
				// The report is rendered as HTML in a transparent WebView that serves as the
				// dialog body.
				WebView webview = new WebView(context);
				webview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
				webview.loadDataWithBaseURL("http://www.vendor.example", reportHTML, "text/html", "UTF-8", "http://www.vendor.example");
				webview.setClickable(true);
				webview.setBackgroundColor(Color.TRANSPARENT);
				builder.setView(webview);
				
				int prompttext = R.string.sync_process_review_cancel;
				DialogInterface.OnClickListener dialogCancelListener = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						status.setResult(0);
					}};
				// Proceed is offered only when there is work to do; otherwise the single negative
				// button is labelled close and still sets 0.
				if(count > 0){
					builder.setPositiveButton(R.string.sync_process_review_proceed, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							status.setResult(1);
						}});
				}else{
					prompttext = R.string.sync_process_review_close;
				}
				builder.setNegativeButton(prompttext, dialogCancelListener);
				builder.show();
			}else{
				status.setResult(1);
			}
		}else{
			status.setResult(0);
		}
	}
	
	/**
	 * Start the report activity.
	 * @param list
	 * @param status
	 * @param extras
	 */
	protected void startReportActivity(final List<TransferPlan> list, final ActionStatus status, final HashMap<Object, Object> extras){
		// An empty or null list does nothing and leaves the status unresolved.
		if(list != null && list.size() > 0){
			int reportType = 1;
			if(extras != null){
				String reporttypestr = (String)extras.get("s3.sync.report");
				// Only "reportbefore" suppresses the activity; the status is set to 1 in both
				// cases.
				if("reportbefore".equals(reporttypestr)){
					reportType = 0;
				}
			}
			status.setResult(1);
			if(reportType == 1){
				Intent intent = new Intent();
				long now = System.currentTimeMillis();
				// The action includes the current milliseconds, so each launch carries a distinct
				// action; the date extra is formatted in the app's locale.
				intent.setAction("reports-"+now);
				intent.putExtra("reportsdate", new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss", AppUtils.getLocale(context)).format(new Date(now)));
				if(list != null && list.size() > 0){
					// The sync service receives the intent and plans before the report activity
					// starts with the same intent.
					SyncService.startSync(intent, list, false);
				}
				intent.setClass(context, SyncReportActivity.class);
				context.startActivity(intent);
			}
		}
	}
	
	/**
	 * Handles a transfer request event.
	 * @param request
	 */
	public void handleEvent(final TransferRequest request){
		// A null request, or a null context, is ignored.
		if(request != null){
			if(context == null){
				return;
			}
			Runnable runnable = null;
			// Shows a spinner titled with the task name and labelled with the destination and
			// root-file paths; its button marks this task cancelled. The new dialog is stored
			// without first dismissing the tracked one.
			if(request.getType() == TransferRequest.TYPE_DIFF_STARTED){ // diff progress
				final TransferTask task = request.getFileSystem();
				String sync_presync_title = context.getString(R.string.sync_process_diff_title);
				String targetName = task.getName();
				sync_presync_title = MessageFormat.format(sync_presync_title, targetName != null ? targetName : "");
				final String title = sync_presync_title;
				final String message = MessageFormat.format(context.getString(R.string.sync_process_diff_label), 
						String.valueOf(task.getDestination().toPATH()),
						String.valueOf(absolutePathOf(task.getRootFile()))
						);
				runnable = new Runnable() {
					@Override
					public void run() {
						dialog = showMirrorProgressDialog(title, message, task, null);
					}};
			}else if(request.getType() == TransferRequest.TYPE_SYNC_REVIEW){ // sync process report
				// The tracked progress dialog is closed before the review is shown; the review
				// dialog itself is not tracked.
				final TransferTask task = request.getFileSystem();
				final TransferPlan rootplan = request.getEntry();
				final ActionStatus actionstatus = request.getStatus();
				final HashMap extras = request.getExtras();
				runnable = new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						showSyncReport(task,rootplan, actionstatus, (HashMap<Object, Object>)extras);
				    }};
			}else if(request.getType() == TransferRequest.TYPE_SYNC_PROGRESS){ // sync progress
				// source
				final TransferTask task = request.getFileSystem();
				String sync_presync_title = context.getString(R.string.sync_process_diff_title);
				String targetName = task.getName();
				sync_presync_title = MessageFormat.format(sync_presync_title, targetName != null ? targetName : "");
				final String title = sync_presync_title;
				// message
				String msg = "";
				String param1 = "";
				if(task.getStatus() == 1){
					msg = context.getString(R.string.sync_process_local_operations);
					param1 = String.valueOf(task.getDestination().toPATH());
				}else if(task.getStatus() == 0){
					msg = context.getString(R.string.sync_process_remote_operations);
					param1 = String.valueOf(absolutePathOf(task.getRootFile()));
				}
				final String message = MessageFormat.format(msg, param1);
				
				runnable = new Runnable() {
					@Override
					public void run() {
						// No task is passed, so the spinner's button cannot cancel the sync.
						dialog = showMirrorProgressDialog(title, message, null, null);
				    }};
			}else if(request.getType() == TransferRequest.TYPE_DISMISS){ // close dialog
				runnable = new Runnable() {
					@Override
					public void run() {
						dismissDialog();
					}};
			}else if((request.getType() == TransferRequest.TYPE_UPLOAD_PROGRESS) ||
					(request.getType() == TransferRequest.TYPE_DOWNLOAD_PROGRESS)){ // transfer progress
				// progress view
		        final TransferController controller = request.getSession();
		        final ActionStatus actionstatus = request.getStatus();
		        // The view is inflated and wired to the controller on the calling thread, before
		        // the post, so the progress view observes the controller before the dialog
		        // appears. Downloads set transfer type 0 on the view.
		        final View view = ((LayoutInflater)context.getSystemService("layout_inflater")).inflate(R.layout.transfer,  null);
		        ProgressView progress = (ProgressView)view.findViewById(R.id.progress_view);
		        if(request.getType() == TransferRequest.TYPE_DOWNLOAD_PROGRESS){
		        	progress.setTransferType(0);
		        }
				if(controller != null){
			        controller.addObserver(progress);
			        progress.setController(controller);
				}
				final int type = request.getType();
				handler.post(new Runnable() {
					@Override
					public void run() {
						dismissDialog();
						dialog = showTransferProgressDialog(view, controller, actionstatus, type);
					}});
				// This branch posts its own runnable and returns, skipping the shared post below.
				return;
			}else if((request.getType() == TransferRequest.TYPE_UPLOAD_ENDED) ||
					(request.getType() == TransferRequest.TYPE_DOWNLOAD_ENDED)){ // transfer ends
				// A confirmed status with an S3 URL leaves the progress dialog showing.
				if(hasS3Url(request.getStatus())){
					// do nothing
					return;
				}
				runnable = new Runnable() {
					@Override
					public void run() {
						dismissDialog();
					}};
			}else if((request.getType() == TransferRequest.TYPE_UPLOAD_REPORT) ||
					(request.getType() == TransferRequest.TYPE_DOWNLOAD_REPORT)){ // report when ends
				final List list = request.getEntries();
				final ActionStatus actionstatus = request.getStatus();
				final HashMap extras = request.getExtras();
				// With no entries, nothing is posted and the status is not resolved.
				if(list != null && list.size() > 0){
					runnable = new Runnable() {
						@Override
						public void run() {
							dismissDialog();
							startReportActivity(list, actionstatus, extras);
				    }};
				}else{
					return;
				}
			}else if(request.getType() == TransferRequest.TYPE_COMPLETED){ // Default action
				// Dismissal is posted unless an S3 URL is present, but the status is set to 1 at
				// once on the calling thread, before the posted dismissal runs.
				final ActionStatus actionstatus = request.getStatus();
				if(!hasS3Url(actionstatus)){
					handler.post(new Runnable() {
						@Override
						public void run() {
							dismissDialogs();
						}});
				}
				if(actionstatus != null){
					actionstatus.setResult(1);
				}
				return;
			}else if(request.getType() == TransferRequest.TYPE_TOAST){ // Toast
				// The request's name is the toast text and its count is the toast duration; empty
				// text is ignored.
				final String text = request.getName();
				final int duration = request.getCount();
				if(text != null && text.length() > 0){
					runnable = new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, text, duration).show();
						}};
				}else{
					return;
				}
			}else{
				// Unrecognized types are ignored.
				return;
			}
			// Branches that built a runnable reach this single post.
			handler.post(runnable);
		}
	}
	
    /**
     * Dismiss and release the current dialog.
     */
    protected void dismissDialog(){
    	// The null check and reset make repeated calls harmless.
    	if(dialog != null){
    		dialog.dismiss();
    		dialog = null;
    	}
    }
}
