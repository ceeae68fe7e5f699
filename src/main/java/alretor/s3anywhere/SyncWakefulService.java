/*
 * Runs folder synchronisation between a local directory and a remote S3 path for one or more saved
 * profiles, driven by the start intent of a wakeful service. handleCommand reads the intent flags,
 * picks the profile aliases and calls runAliasSync for each. runAliasSync checks network, power
 * and schedule rules. executeSync then builds filters and opens the remote connection, runSync
 * lists the differences, and finishSync performs the downloads and uploads. Each stage reports to
 * the registered RequestHandler listeners as TransferRequest objects, widget broadcasts announce
 * start, stop and failure, and the SyncCallback and shared state created per command are read by
 * the later stages.
 */
package alretor.s3anywhere;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.core.app.NotificationCompat;

import app.upload.NoOpTransferObserver;
import app.upload.TransferController;
import app.upload.TransferException;
import app.upload.WakefulService;
import app.crypto.AppUtils;
import app.crypto.Logger;
import app.s3.config.S3ConfigPlugin;
import app.transfer.ExcludeFilter;
import app.transfer.IndexHolder;
import app.transfer.ListingResult;
import app.transfer.MirrorStatusTask;
import app.transfer.TransferPlan;
import app.transfer.TransferTask;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.s3anywhere.widget.SyncWidgetProvider;
import alretor.transfer.client.filechooser.ActionResult;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.ResultListener;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

public class SyncWakefulService extends TransferServiceHelper {
	private static final String TAG = "alretor.s3anywhere.g";
	
	/**
	 * Copy-on-write, so handlers can be added or removed while notifyListeners is iterating
	 * without a ConcurrentModificationException.
	 */
	private List<RequestHandler> listeners2 = new CopyOnWriteArrayList<RequestHandler>();
	/**
	 * Set only when a scheduled sync actually starts before any report exists; onDestroy then
	 * shows the stopped status.
	 */
	private boolean reportPending = false;
	/**
	 * Raw "syncnotificationreport" extra; the text "true", in any case, enables report
	 * notifications in showStatus and keeps the single-alias report list.
	 */
	private String notifyReport = null;
	/**
	 * Kept so executeSync can pass the start intent to openConnection.
	 */
	private Intent currentIntent = null;
	/**
	 * Null until handleCommand starts the multi-alias loop or keeps a single-alias report;
	 * showStatus builds its report notification only when this is non-empty.
	 */
	private List<TransferPlan> reports = null;
	private boolean scheduled = false;
	/**
	 * Extra key/value data attached to every TransferRequest of one command; holds the stored sync
	 * report under "s3.sync.report" and the "syncall" flag.
	 */
	private HashMap<Object,Object> reportExtras = null;	
	/**
	 * Created anew by handleCommand for each command; runSync and finishSync attach it to the
	 * listing and to each transfer controller.
	 */
	private SyncCallback callback = null;
	
	public SyncWakefulService(WakefulService ns) {
		super(ns);
	}
	
	/**
	 * Returns null whenever no sync ran: empty alias, missing local or remote directory setting,
	 * absent local folder, unmet network or power rule, or a schedule that is not due. The wifi
	 * rule applies even when forceSync is set; forceSync only bypasses the charging rule.
	 */
	private TransferPlan runAliasSync(String alias, boolean scheduledSync) throws Exception{
		TransferPlan result = null;
		S3ProfileSettings profile = new S3ProfileSettings();
		if(alias != null && alias.length()>0) {
			// Loads the profile fields for this alias from the shared "s3anywhere" preferences.
			SharedPreferences settings = service.getSharedPreferences("s3anywhere", 0);
			profile.load(settings, alias);
			
			String localPath = profile.getSyncLocalDir();
			String remotePath = profile.getSyncRemoteDir();
			if(localPath != null && localPath.length()>0 && remotePath != null && remotePath.length()>0){
				Logger.info(TAG, "Init sync for "+profile.getAlias()+" ("+profile.getSyncType()+")"+(scheduledSync?" [scheduler]":""));
				LocalFileEntry localDir = (LocalFileEntry) FileBrowserImpl.fromPath(localPath, service, null, null);
				if(localDir.exists()){
					TransferFileItem remoteDir = new TransferFileItem(remotePath, remotePath, -1, -1, 1); 

					String syncNetwork = profile.getSyncNetwork();
					String syncCharging = profile.getSyncPower();
					
					// A network setting of "wifi" aborts when no Wi-Fi is available; the user sees
					// the message through a TYPE_ELEVEN request, and with error true the last-sync
					// date is left unchanged.
					if("wifi".equals(syncNetwork) && !AppUtils.hasWifi(service)){
						Logger.error(TAG, "Init sync failed for "+profile.getAlias()+" ("+profile.getSyncType()+") "+syncNetwork+" network not available");
						TransferRequest req = new TransferRequest(TransferRequest.TYPE_ELEVEN, service.getString(R.string.sync_settings_wifi_error), 1);
						notifyListeners(req);
						saveLastSyncIfNeeded(profile, true);
						return result;
					}
					
					if(!forceSync && "powerconnected".equals(syncCharging) && !AppUtils.isCharging(service)){
						Logger.error(TAG, "Init sync failed for "+profile.getAlias()+" ("+profile.getSyncType()+") "+syncCharging+" power not connected");
						TransferRequest req = new TransferRequest(TransferRequest.TYPE_ELEVEN, service.getString(R.string.sync_settings_charging_error), 1);
						notifyListeners(req);
						saveLastSyncIfNeeded(profile, true);
						return result;
					}
					
					// A manual or all-aliases run syncs at once; only a scheduled run checks
					// whether its slot is due.
					if(!scheduledSync){
						result = executeSync(localDir, remoteDir, profile);
					} else {
						String syncSchedule = profile.getSyncSchedule();
						if(syncSchedule != null && syncSchedule.length()>0 && !syncSchedule.equals("none")){
							String syncLastDateStr = profile.getSyncLastDate();
							
							// A negative parse result becomes 0, the epoch, so in interval mode
							// the elapsed time then equals now and the run is due.
							long syncLastDate = parseLongOrMinusOne(syncLastDateStr);
							if(syncLastDate<0) syncLastDate = 0;
		
							long schedule = parseLongOrMinusOne(syncSchedule);
							if(schedule>0) {
								// The schedule is in hours; for example "6" becomes 6*60*60*1000 =
								// 21,600,000 ms.
								schedule = schedule*60*60*1000;
								long now = System.currentTimeMillis();
								SimpleDateFormat sdf = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss Z", Locale.US);
								String syncScheduleOffset = profile.getSyncScheduleOffset();
								long syncOffset = parseLongOrMinusOne(syncScheduleOffset);
								if(syncOffset<0) syncOffset = -1;
								boolean canSync = false;
								// With an offset, syncs are pinned to fixed slots: the start of
								// the current schedule period plus the offset, shifted back by the
								// local zone and DST offsets. Example in hours since the epoch:
								// schedule 24, offset 2, zone +1, now 100 gives 24*4+2-1 = 97; the
								// run is due if 97 is before now and the last sync was before 97.
								if(syncOffset>=0){
									syncOffset = syncOffset*60*60*1000;
									// Get last schedule date
									long syncSlotStart = (schedule * (now / schedule)) + syncOffset;
									Calendar cal = Calendar.getInstance();
									syncSlotStart -= (cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET));
									Logger.info(TAG, "Sync#2 previous slot: "+sdf.format(syncSlotStart));
									if(syncSlotStart<now && syncLastDate<syncSlotStart) canSync = true;
								} else {
									// Without an offset, the run is due once at least one full
									// schedule period has passed since the last sync; with
									// schedule 6 h and a last sync 5 h ago it is skipped.
									long elapsed = (now-syncLastDate);
									Logger.info(TAG, "Sync#1 time elapsed: "+(elapsed/1000)+" "+"seconds");
									if(elapsed<schedule) canSync = false;
									else canSync = true;
								}
								if(canSync) {
									Logger.info(TAG, "Trigger sync schedule ("+syncSchedule+"h with offset "+(syncOffset/(1000*60*60))+"h) for "+profile.getAlias()+". Previous was on "+sdf.format(new Date(syncLastDate)));
									// reports is non-null and empty only inside handleCommand's
									// alias loop before a report has been added, so the started
									// status appears only until the first report exists.
									if(this.reports != null && this.reports.size()==0) {
										// No report yet: show the started status
										showStatus(startedResId, false);
										reportPending = true;
									}
									sendReportBroadcast(service, SyncService.ACTION_SYNC_STARTED, null, alias);
									result = executeSync(localDir, remoteDir, profile);
								} else {
									Logger.info(TAG, "Skip sync schedule ("+syncSchedule+"h with offset "+(syncOffset/(1000*60*60))+"h) for "+profile.getAlias()+". Previous was on "+sdf.format(new Date(syncLastDate)));
								}
							} else {
								Logger.info(TAG, "Invalid sync schedule ("+syncSchedule+") for "+profile.getAlias());
							}
						} else {
							Logger.info(TAG, "No sync schedule for "+profile.getAlias());
						}
					}
				} else {
					Logger.error(TAG, "Init sync failed for "+profile.getAlias()+" ("+profile.getSyncType()+") "+localDir.getAbsolutePath()+" not found");
				}
			} else {
				Logger.info(TAG, "No sync for "+profile.getAlias());
			}
			// With error set to true this stores no date; runSync is the only caller that saves
			// it.
			saveLastSyncIfNeeded(profile, true);
		} else {
			Logger.info(TAG, "No sync alias");
		}
		return result;
	}
	
	/**
	 * Synchronized on the instance, so one listing runs at a time. Builds the comparison task,
	 * announces it with TYPE_ONE, then reads task.getResult(); when not cancelled it fills the
	 * plan, asks listeners for a decision with TYPE_FOUR and calls finishSync when the shared
	 * state allows.
	 */
	private synchronized TransferPlan runSync(
			FileSystem localFs, FileEntry localRoot, 
			FileSystem remoteFs, FileEntry remoteRoot, 
			int syncType, boolean subRecurse, boolean removeUnmatched, 
			int comparisonOption,
			ExcludeFilter localFilter, ExcludeFilter remoteFilter, 
			String name, S3ProfileSettings p) throws Exception {
		MirrorStatusTask task = new MirrorStatusTask(
				localFs, localRoot, 
				remoteFs, remoteRoot, 
				syncType);
		// The profile's delete-discrepancies flag is what feeds setAllowUpload here.
		task.setAllowUpload(removeUnmatched);
		task.setRecursive(subRecurse);
		task.setTimeMode(comparisonOption);
		task.setLocalFilter(localFilter);
		task.setRemoteFilter(remoteFilter);
		task.setContext(service);					
		task.setDisplayName(name);
		// Connect mode "online" makes the task compute the differences without transferring.
		if("online".equals(p.getSyncConnectMode())){
			// Only preview
			task.setPreviewOnly(true);
		}
		
		TransferPlan result = new TransferPlan();
		result.setName(task.getName());
		
		// The callback must point at this plan and task before any listing events arrive, so it
		// can mark entries and cancel the task on failure.
		callback.setReport(result);
		callback.setTask(task);
		if(remoteFs != null) {
			remoteFs.addListener(callback);
		}
		TransferRequest req = new TransferRequest(TransferRequest.TYPE_ONE, task, null, null, null, reportExtras);
		notifyListeners(req);							
		ListingResult details = task.getResult();
		// The plan's recursive flag carries the cancelled state; handleCommand stops its alias
		// loop when it is true.
		result.setRecursive(task.isCancelled());
		if(!task.isCancelled()) {
			List rslt = details.getEntries();
			result.configure(localRoot, remoteRoot, details.getFileCount(), details.getByteCount());
			result.populate(rslt, syncType);				
			// Reset to -1 so the result read after waitForAction reflects only the answer to this
			// TYPE_FOUR request.
			state.setResult(-1);
			req = new TransferRequest(TransferRequest.TYPE_FOUR, task, result, state, null, reportExtras);
			notifyListeners(req);
			// Status 0 or 1 waits for a listener's answer: result 1 proceeds to the transfers and
			// result 0 ends without them. Any other status runs the transfers without waiting.
			if(state.getStatus()==0 || state.getStatus()==1){
				waitForAction(state);
				if(state.getResult()==1){
					finishSync(task, result);
				} else if(state.getResult()==0) {
					// Success send deleted
				}
			} else {
				finishSync(task, result);
			}
			
			// The last-sync date is stored only for a listing that was not cancelled, whether or
			// not transfers ran.
			saveLastSyncIfNeeded(p, false);
		}
		return result;
	}	
	
	/**
	 * Maps the profile's string settings to numeric options, opens the remote file system and
	 * hands everything to runSync; the connection is closed in finally even when the listing
	 * throws.
	 */
	private TransferPlan executeSync(LocalFileEntry localDir, TransferFileItem remoteDir, S3ProfileSettings p) throws Exception {
		TransferPlan result = null;
		FileSystem remoteFs = null;
		try {	
			String addCurDir = p.getSyncIncludeDirectories();
			String addDelete = p.getSyncDeleteDiscrepancies();
			// Only the text "true", in any case, enables a flag; null or any other value means
			// false.
			boolean subRecurse = ((addCurDir!=null && addCurDir.equalsIgnoreCase("true"))?true:false);
			boolean removeUnmatched = ((addDelete!=null && addDelete.equalsIgnoreCase("true"))?true:false);
			
			// Sync type defaults to 1 (mirrorremote) for a null or unknown value; mirrorlocal
			// gives 0 and mirrorboth gives 2.
			int syncType = 1; 				
			String type = p.getSyncType();
			if(type != null) {
				if(type.equals("mirrorlocal")) syncType = 0;
				else if(type.equals("mirrorremote")) syncType = 1;
				else if(type.equals("mirrorboth")) syncType = 2;
			}					
			ExcludeFilter localFilter = null;
			ExcludeFilter remoteFilter = null;
			
			// Comparison defaults to 1 (namesize); namesizedate gives 2 and namesizedatenewest
			// gives 3.
			int comparisonOption = 1;
			String comparisonOp = p.getSyncCriteria();
			if(comparisonOp != null) {
				if(comparisonOp.equals("namesize")) comparisonOption = 1;
				else if(comparisonOp.equals("namesizedate")) comparisonOption = 2;
				else if(comparisonOp.equals("namesizedatenewest")) comparisonOption = 3;
			}			
			
			// If openConnection throws, remoteFs stays null and the finally block passes null to
			// disconnect.
			remoteFs = openConnection(currentIntent, p);

			// The user's exclude paths go on the local side for type 0 and on the remote side for
			// types 1 and 2; both sides always exclude thumbs.db and desktop.ini by name.
			if(syncType == 0) {					
				localFilter = new ExcludeFilter();
				ArrayList<String> excludeDirs = new ArrayList<String>();							
				excludeDirs.addAll(p.getSyncLocalDirExcludes());
				localFilter.setExcludePaths(excludeDirs);
				// Fixed excludes
				localFilter.parseNames("thumbs.db,desktop.ini");
				
				remoteFilter = new ExcludeFilter();
				// Fixed excludes
				remoteFilter.parseNames("thumbs.db,desktop.ini");
			} else if(syncType == 1) {					
				remoteFilter = new ExcludeFilter();
				ArrayList<String> excludeDirs = new ArrayList<String>();							
				excludeDirs.addAll(p.getSyncRemoteDirExcludes());
				remoteFilter.setExcludePaths(excludeDirs);
				// Fixed excludes
				remoteFilter.parseNames("thumbs.db,desktop.ini");
				
				localFilter = new ExcludeFilter();
				// Fixed excludes
				localFilter.parseNames("thumbs.db,desktop.ini");
			} else if(syncType == 2) {					
				remoteFilter = new ExcludeFilter();
				ArrayList<String> excludeDirs = new ArrayList<String>();							
				excludeDirs.addAll(p.getSyncRemoteDirExcludes());
				remoteFilter.setExcludePaths(excludeDirs);
				// Fixed excludes
				remoteFilter.parseNames("thumbs.db,desktop.ini");
				
				localFilter = new ExcludeFilter();
				// Fixed excludes
				localFilter.parseNames("thumbs.db,desktop.ini");
			}
			
			// transferSession, opened in handleCommand, serves as the local file system for the
			// listing.
			result = runSync(transferSession, localDir, remoteFs, remoteDir, syncType, subRecurse, removeUnmatched, comparisonOption, localFilter, remoteFilter, p.getAlias(), p);
		} finally {
			disconnect(remoteFs);
		}
		return result;
	}			
		
	/**
	 * Sends an explicit broadcast to SyncWidgetProvider with the current time as a
	 * locale-formatted "reportsdate" string. With reports, "reports" lists their names; otherwise
	 * it holds the alias, and it is absent when the alias is null.
	 */
	private void sendReportBroadcast(Context ctx, String action, List<TransferPlan> repts, String alias) {
		Logger.debug(TAG, "Send broadcast: "+action);
		Intent intent = new Intent(action);
		intent.setClass(ctx, SyncWidgetProvider.class);
		long t = System.currentTimeMillis();
		Date d = new Date(t);
		intent.putExtra("reportsdate", d.toLocaleString());
		if(repts != null && repts.size()>0){
			SyncWakefulService.putReportExtras(intent, repts, true);
		} else {
			if(alias != null) intent.putExtra("reports", alias);
		}
		ctx.sendBroadcast(intent);
	}
	
	/**
	 * Static and synchronized on the class; both sendReportBroadcast and showStatus call it.
	 * Example: plans named "a", "" and "b" give "reports" = "a,b", with the empty name skipped.
	 * With namesOnly false each plan is also stored under its own name, so two plans sharing a
	 * name leave only the last one.
	 */
	public static synchronized void putReportExtras(Intent intent, List<TransferPlan> repts, boolean namesOnly){
		if(repts != null && intent != null){
			String items = "";
			for(TransferPlan entry : repts){
				String entryName = entry.getName();
				if(entryName != null && entryName.length()>0){
					if(!namesOnly){
						intent.putExtra(entry.getName(), entry);
					}
					items += entryName+",";
				}
			}
			// Drops the trailing comma; when no plan had a name, no "reports" extra is added.
			if(items.endsWith(",")) items = items.substring(0, items.length()-1);
			if(items.length()>0){
				intent.putExtra("reports", items);
			}
		}		
	}
		
	/**
	 * Status 1 sends the local delete targets through a KEY_FIFTH download. Status 0 sends the
	 * remote deletes through a KEY_FOURTH upload. Status 2 does both, in that order.
	 */
	private synchronized void finishSync(TransferTask task, TransferPlan result) {
		// Listeners get TYPE_THREE before the task is tied to the plan and TYPE_FIVE after.
		TransferRequest req = new TransferRequest(TransferRequest.TYPE_THREE, task, result);
		notifyListeners(req);
		
		
		
		
		// Status 1 makes the plan the task owner, 0 registers it as a listener, and 2 removes it
		// as a listener.
		if(task.getStatus() == 1) {
			task.setOwner(result);								
		} else if(task.getStatus() == 0) {
			task.addListener(result);
		} else if(task.getStatus() == 2) {
			task.removeListener(result);
		}			
		req = new TransferRequest(TransferRequest.TYPE_FIVE, task, result);
		notifyListeners(req);
		// Recomputed because the listeners handling the requests above may have cancelled the
		// task.
		result.setRecursive(task.isCancelled());
		
		if(!task.isCancelled()) {
			// Reset state.count before processing
			state.setResult(-1);

			if(task.getStatus() == 1) {
				// Each transfer block follows the same order: create a controller for the profile
				// settings, attach the callback so entries get marked, announce with a start
				// request, configure the transfer with the plan's list, record the controller's
				// readiness in the recursive flag, wait only when state status is 1, then send the
				// closing request. Downloads are bracketed by TYPE_TWO and TYPE_EIGHT, uploads by
				// TYPE_SIX and TYPE_SEVEN.
				if(result.getLocalDeleteTargets().size()>0) {

					// The remote model must be an S3ConfigPlugin holding S3ProfileSettings; any
					// other type fails with a ClassCastException.
					final S3ProfileSettings creds1 = (S3ProfileSettings) ((S3ConfigPlugin)task.getRemoteModel()).getSettings();
					TransferController remoteController = createTransferTask(ChooserState.KEY_FIFTH, creds1);
					TransferController remoteController1 = remoteController;
					remoteController1.addObserver(callback);
					req = new TransferRequest(TransferRequest.TYPE_TWO, task, result, state, remoteController1, reportExtras);
					notifyListeners(req);
					List rslt1 = result.getLocalDeleteTargets();
					configureDownload(remoteController1, task.getLocalModel(), task.getRemoteModel(), task.getRootFile(), task.getDestination(), rslt1, "sync", null);
					// Storing isReady in the recursive flag means a true value here also ends
					// handleCommand's alias loop.
					result.setRecursive(remoteController1.isReady());
					if(state.getStatus()==1) {
						waitForAction(state);
					}
					req = new TransferRequest(TransferRequest.TYPE_EIGHT, task, result, state, remoteController1, reportExtras);		
					notifyListeners(req);
				}
			} else if(task.getStatus() == 0) {
				if(result.getRemoteDeletes().size()>0) {
					final S3ProfileSettings creds2 = (S3ProfileSettings) ((S3ConfigPlugin)task.getRemoteModel()).getSettings();
					TransferController remoteController = createTransferTask(ChooserState.KEY_FOURTH, creds2);
					TransferController remoteController2 = remoteController;
					remoteController2.addObserver(callback);
					req = new TransferRequest(TransferRequest.TYPE_SIX, task, result, state, remoteController2, reportExtras);
					notifyListeners(req);
					List rslt2 = result.getRemoteDeletes();
					configureUpload(remoteController2, task.getLocalModel(), task.getRemoteModel(), task.getRootFile(), task.getDestination(), rslt2, "sync", null);
					result.setRecursive(remoteController2.isReady());
					if(state.getStatus()==1) {
						waitForAction(state);
					}
					req = new TransferRequest(TransferRequest.TYPE_SEVEN, task, result, state, remoteController2, reportExtras);		
					notifyListeners(req);
				}
			} else if(task.getStatus() == 2) {
				// For status 2, the download of local targets runs fully before the upload of
				// remote deletes begins.
				if(result.getLocalDeleteTargets().size()>0) {
					final S3ProfileSettings creds3 = (S3ProfileSettings) ((S3ConfigPlugin)task.getRemoteModel()).getSettings();
					TransferController remoteController = createTransferTask(ChooserState.KEY_FIFTH, creds3);
					TransferController remoteController3 = remoteController;
					remoteController3.addObserver(callback);
					req = new TransferRequest(TransferRequest.TYPE_TWO, task, result, state, remoteController3, reportExtras);
					notifyListeners(req);
					List rslt3 = result.getLocalDeleteTargets();
					configureDownload(remoteController3, task.getLocalModel(), task.getRemoteModel(), task.getRootFile(), task.getDestination(), rslt3, "sync", null);
					result.setRecursive(remoteController3.isReady());
					if(state.getStatus()==1) {
						waitForAction(state);
					}
					req = new TransferRequest(TransferRequest.TYPE_EIGHT, task, result, state, remoteController3, reportExtras);		
					notifyListeners(req);
				}
				if(result.getRemoteDeletes().size()>0) {
					final S3ProfileSettings creds4 = (S3ProfileSettings) ((S3ConfigPlugin)task.getRemoteModel()).getSettings();
					TransferController remoteController = createTransferTask(ChooserState.KEY_FOURTH, creds4);
					TransferController remoteController4 = remoteController;
					remoteController4.addObserver(callback);
					req = new TransferRequest(TransferRequest.TYPE_SIX, task, result, state, remoteController4, reportExtras);
					notifyListeners(req);
					List rslt4 = result.getRemoteDeletes();
					configureUpload(remoteController4, task.getLocalModel(), task.getRemoteModel(), task.getRootFile(), task.getDestination(), rslt4, "sync", null);
					result.setRecursive(remoteController4.isReady());
					if(state.getStatus()==1) {
						waitForAction(state);
					}
					req = new TransferRequest(TransferRequest.TYPE_SEVEN, task, result, state, remoteController4, reportExtras);		
					notifyListeners(req);
				}						}
		}
	}
	
	/**
	 * Reloads the stored profile for the alias before setting the date, so unsaved in-memory
	 * changes to p are replaced by the stored values and only the date is new.
	 */
	private synchronized void saveLastSync(S3ProfileSettings p){
		if(p != null){
			long t = System.currentTimeMillis();
			String alias = p.getAlias();
			SharedPreferences settings = service.getSharedPreferences("s3anywhere", 0);
			p.load(settings, alias);						
			p.setSyncLastDate(String.valueOf(t));
			// Save configuration
			p.save(settings);
			Logger.info(TAG, "Last sync saved on: "+new Date(t)+" for "+p.getAlias()+" ("+p.getSyncType()+")");
		}
	}
	
	/**
	 * Writes the date only when error is false; a null profile is ignored by saveLastSync.
	 */
	private void saveLastSyncIfNeeded(S3ProfileSettings p, boolean error){
		if(!error) {
			saveLastSync(p);
		}
	}
	
	/**
	 * Synchronized on the instance, the same lock runSync and finishSync hold, so their requests
	 * reach handlers in order; handlers run on the calling thread.
	 */
	private synchronized void notifyListeners(TransferRequest req) {
		for(RequestHandler rh : listeners2){
			rh.handle(req);
		}				
	}
	
	/**
	 * Called from handleCommand's finally block, so every command ends with a TYPE_DEFAULT request
	 * followed by stopSelf, even after an exception.
	 */
	private void shutdown() {
		TransferRequest ready = new TransferRequest(TransferRequest.TYPE_DEFAULT, null, null, state, null, reportExtras);
		notifyListeners(ready);	
		// Stop service..
		this.service.stopSelf();
	}	
	
	@Override
	protected void showStatus(int stringId, boolean start){
		// The custom report notification appears only with at least one report, when the run was
		// scheduled or report notifications were requested, and only for a start call with a
		// notification manager; every other case uses the parent behaviour.
		if(reports != null && reports.size()>0 && (scheduled || (notifyReport != null && notifyReport.equalsIgnoreCase("true")))){
			if(start && notificationManager != null){
				CharSequence text = service.getText(stringId);
				PendingIntent contentIntent = null;
				if(bridge.getServiceClass() != null){
					Intent intent = new Intent(service, bridge.getServiceClass());
					long t = System.currentTimeMillis();
					// A time-based action makes each intent distinct, so request code 0 does not
					// match an earlier PendingIntent holding older report extras.
					intent.setAction("reports-"+t);
					intent.putExtra("reportsdate", new Date(t).toLocaleString());
					putReportExtras(intent, reports, false);
					contentIntent = PendingIntent.getActivity(service, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}				
				
				NotificationCompat.Builder mBuilder =
				        new NotificationCompat.Builder(service, "transfer_notification_channel");
				mBuilder
					.setSmallIcon(AppUtils.icon)
			        .setContentTitle(service.getText(titleResId))
			        .setContentText(text)
			        .setContentIntent(contentIntent);
				Notification notification = mBuilder.build(); 
							
				// Auto-cancel removes the notification when tapped; using titleResId as the id
				// makes a later notification with the same id replace it.
				notification.flags |= Notification.FLAG_SHOW_LIGHTS;
				notification.flags |= Notification.FLAG_AUTO_CANCEL;
		    	notification.ledARGB = Color.WHITE;
		    	notification.ledOffMS = 800;
		    	notification.ledOnMS = 800;
		    	notificationManager.notify(titleResId, notification);
			} else {
				super.showStatus(stringId, start);
			}
		} else {
			super.showStatus(stringId, start);
		}
	}
	
	
	@Override
	public void onStart(Intent intent, int flags, int startId) {
		// Flags are read before super.onStart so the notification settings are in place when the
		// parent starts.
		readStartFlags(intent);
		super.onStart(intent, flags, startId);
	}
	
	/**
	 * Also called from handleCommand, since a JobIntentService gets no onStart.
	 */
	private void readStartFlags(Intent intent) {
		// A scheduled start turns off notifications and routes reports to SyncReportActivity.
		String syncSchedule = intent.getStringExtra("syncschedule");
		if(syncSchedule != null && syncSchedule.equalsIgnoreCase("true")){
			// Do not display notifications
			serviceClass = SyncReportActivity.class;
			showNotifications = false;			
		}
		
		// Stored for showStatus and handleCommand.
		this.notifyReport = intent.getStringExtra("syncnotificationreport");
		if(notifyReport != null && notifyReport.equalsIgnoreCase("true")){
			// Show report notifications only
			serviceClass = SyncReportActivity.class;
		}
	}
	
	public void addListener(RequestHandler ch) {
		// Ignores null and duplicates, so a handler gets each request once.
		if(ch != null && !listeners2.contains(ch)) listeners2.add(ch);
	}
	
	public void removeListener(RequestHandler ch) {
		if(ch != null && listeners2.contains(ch)) listeners2.remove(ch);
	}	
	
	@Override
	public void onCreate() {
		// The string ids set here are used by showStatus and onDestroy.
		super.onCreate();			
		this.titleResId = R.string.sync_service_label;	
		this.startedResId = R.string.sync_service_started;
		this.stoppedResId = R.string.sync_service_stopped;
	}
			
	@Override
	public void handleCommand(Intent intent) {		
		// Runs one sync command from start to finish on the calling thread, then always shuts the
		// service down.
		Logger.info(TAG, "processWakefulWork started on ("+this+")");
		List<String> aliases = null;
		String alias = null;
		try {
			// Order matters: the intent is stored for executeSync, flags and settings are loaded
			// before the wake lock and session, and the callback must exist before runSync uses
			// it.
			this.currentIntent = intent;
			readStartFlags(this.currentIntent);
			super.loadSettings(this.currentIntent);
			if(preferredMode > 0){
				bridge.acquireWakeLock(service, preferredMode);
			}
			
			transferSession = openSessionFromIntent(this.currentIntent);
			callback = new SyncCallback();
			transferSession.addListener(callback);
			
			// These are instance fields, so they are reset for each command to keep an earlier
			// command's flags and reports out of this one.
			scheduled = false;
			forceSync = false;
			reportPending = false;
			reports = null;
			reportExtras = null;
			
			String reportsJson = settings.getSyncReport();
			if(reportsJson != null && reportsJson.length()>0){
				reportExtras = new HashMap<Object,Object>();
				reportExtras.put("s3.sync.report", reportsJson);
			}
			
			// Search for sync aliases
			String syncAll = this.currentIntent.getStringExtra("syncall");
			String syncSchedule = this.currentIntent.getStringExtra("syncschedule");
			String syncForced = this.currentIntent.getStringExtra("syncforced");
			String url = this.currentIntent.getStringExtra("s3_url");
			
			// If both syncall and syncschedule are "true", the scheduled aliases replace the full
			// list, while syncall still marks reportExtras.
			if(syncAll != null && syncAll.equalsIgnoreCase("true")){
				aliases = settings.getAliases();
				if(reportExtras == null) 
					reportExtras = new HashMap<Object,Object>();
				reportExtras.put("syncall", syncAll);
			}
			if(syncSchedule != null && syncSchedule.equalsIgnoreCase("true")){
				scheduled = true;
				aliases = settings.getScheduledAliases(service.getSharedPreferences("s3anywhere", 0), service, false);
			}
			if(syncForced != null && syncForced.equalsIgnoreCase("true")){
				forceSync = true;
			}
			if(url != null && url.startsWith("alias://")){
				alias = url.substring(8, url.length());
			} else {
				alias = null;
			}							
			
			// A non-null list runs each alias in its own try block, so one failing alias is
			// reported and the loop goes on with the next.
			if(aliases != null) {
				if(aliases.size()>0){
					ListIterator<String> it = aliases.listIterator();
					reports = new ArrayList<TransferPlan>();
					while(it.hasNext()){
						String ali = null;
						try {
							ali = it.next();
							// Scheduled runs send their started broadcast from runAliasSync, and
							// only when the slot is due.
							if(!this.scheduled){
								sendReportBroadcast(service, SyncService.ACTION_SYNC_STARTED, null, ali);
							}
							String action = SyncService.ACTION_SYNC_FAILED;
							TransferPlan report = runAliasSync(ali, this.scheduled);
							if(report != null) {
								reports.add(report);
								List<TransferPlan> reportsArray = new ArrayList<TransferPlan>();
								reportsArray.add(report);
								// SyncCallback stores a failure message as the plan's path, so a
								// report without a path is broadcast as ACTION_SYNC_STOPPED and
								// one with a message as ACTION_SYNC_FAILED.
								if(report.getPath()==null)
									action = SyncService.ACTION_SYNC_STOPPED;
								sendReportBroadcast(service, action, reportsArray, ali);
								// A true recursive flag, set from cancellation or controller
								// readiness, ends the loop, and later aliases are not run.
								if(report.isRecursive()) {
									break;
								}
							} else {
								if(!this.scheduled){
									sendReportBroadcast(service, action, null, ali);
								}
							}
						} catch (Exception t) {
							Logger.error(TAG, t.getMessage(), t);
							TransferRequest req = new TransferRequest(TransferRequest.TYPE_ELEVEN, t.toString(), 1);
							notifyListeners(req);
							showNotification(R.string.local_service_failed, ali+": "+t.getMessage(), false);
							sendReportBroadcast(service, SyncService.ACTION_SYNC_FAILED, null, ali);
						}
					}
					
					// TYPE_TEN carries every collected report once the loop ends.
					TransferRequest req = new TransferRequest(TransferRequest.TYPE_TEN, this.reports, state, reportExtras);
					notifyListeners(req);
				} else {
					// With an empty list nothing runs and no summary request is sent.
					saveLastSyncIfNeeded(null, true);
				}
			} else {
				// Without a list the single alias runs; a null alias still produces started and
				// failed broadcasts, since runAliasSync then returns null.
				try {
					sendReportBroadcast(service, SyncService.ACTION_SYNC_STARTED, null, alias);
					String action = SyncService.ACTION_SYNC_FAILED;
					TransferPlan report = runAliasSync(alias, this.scheduled);
					List<TransferPlan> reportsArray = new ArrayList<TransferPlan>();
					if(report != null) {
						reportsArray.add(report);
						if(report.getPath()==null){
							action = SyncService.ACTION_SYNC_STOPPED;
						}
					}
					
					TransferRequest req = new TransferRequest(TransferRequest.TYPE_SYNC_REPORT, reportsArray, state, reportExtras);
					notifyListeners(req);
					
					// Keeping the single report lets showStatus build its report notification
					// later.
					if(notifyReport != null && notifyReport.equalsIgnoreCase("true")){
						this.reports = reportsArray;					
					}
					
					sendReportBroadcast(service, action, reportsArray, alias);
				} catch (Exception t) {
					Logger.error(TAG, t.getMessage(), t);
					TransferRequest req = new TransferRequest(TransferRequest.TYPE_ELEVEN, t.toString(), 1);
					notifyListeners(req);
					showNotification(R.string.local_service_failed, alias+": "+t.getMessage(), false);
					sendReportBroadcast(service, SyncService.ACTION_SYNC_FAILED, null, alias);
				}
			}
		} finally {
			shutdown();
		}
		
		Logger.info(TAG, "processWakefulWork completed on ("+this+")");
	}
	
	@Override
	public void onDestroy() {
		// Shows the stopped status only if a scheduled sync actually started.
		if(reportPending){
			showStatus(stoppedResId, true);
		}
		super.onDestroy();
	}
	
	/**
	 * Marks report entries while files transfer: index 1 on cancel, 2 on error, 0 on data or
	 * success. Needs setReport before events arrive.
	 */
	class SyncCallback extends NoOpTransferObserver implements ResultListener {
		// Local cache
		TransferPlan report = null;
		/**
		 * Cancelled by handleTransferEvent when a transfer event fails.
		 */
		TransferTask task = null;
		/**
		 * The entry key from the latest onFileProgress; onCancelled and onError mark that entry.
		 */
		Object key = null;

		@Override
		public void onCancelled()  {
			if(key!=null){
				IndexHolder e = report.findEntry(key);					
				if(e!=null) e.setIndex(1);
			}
		}
		
		@Override
		public void onError(final TransferException mpe) {
			if(key!=null){
				IndexHolder e = report.findEntry(key);					
				if(e!=null) e.setIndex(2);
			}
		}

		void setReport(TransferPlan r) {
			report = r;
		}
		
		void setTask(TransferTask t) { 
			task = t;
		}

		@Override
		public void onData(final Object key, byte[] data) {
			IndexHolder e = report.findEntry(key);
			if(e!=null) e.setIndex(0);
			this.key = null;
		}

		@Override
		public void onSuccess(ActionResult result) {
			handleTransferEvent(result);
		}

		@Override
		public void onFailure(ActionResult result) {
			handleTransferEvent(result);
		}		
		
		@Override
		public void onFileProgress(Object key, long advance) {
			this.key = key;
		}
		
		/**
		 * Only running or paused events whose payload is a FileEntry update an entry, with 0 for
		 * success and 2 for failure, and only once the plan is initialized. Any unsuccessful
		 * event, whatever its status, cancels the task, stores the message as the plan's path and
		 * sends it as a TYPE_ELEVEN request.
		 */
		public void handleTransferEvent(ActionResult event){
			if(event != null){
				if(report != null && report.isInitialized()){
					if(event.getStatus() == ActionResult.STATUS_RUNNING || event.getStatus() == ActionResult.STATUS_PAUSED){
						Object obj = event.getPayload();
						if(obj != null && obj instanceof FileEntry){
							IndexHolder e = report.findEntry(event.getPayload());
							if(e!=null) e.setIndex(event.isSuccess()? 0 : 2);
						}
					} 
				} 	
				if(!event.isSuccess()){
					if(task != null) task.setCancelled(true);
					if(report != null) report.setPath(event.getMessage());
					TransferRequest req = new TransferRequest(TransferRequest.TYPE_ELEVEN, event.getMessage(), 1);
					notifyListeners(req);							
				}
			}
		}
	}
}
