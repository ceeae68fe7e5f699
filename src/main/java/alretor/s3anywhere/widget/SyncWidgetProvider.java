/*
 * Drives a home-screen sync widget. Profiles in the "s3anywhere" shared preferences are linked to
 * a widget by its id. onUpdate calls updateWidgets, which loads the first profile linked to each
 * widget into a WidgetSyncState with no status. onReceive handles sync broadcasts whose "reports"
 * extra names profile aliases: it maps the action to status 0, 1 or 2 and refreshes each linked
 * widget. buildViews turns a state into RemoteViews with sync and configure click intents.
 * onDeleted and onDisabled clear the widget id from profiles.
 */
package alretor.s3anywhere.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.RemoteViews;

import app.crypto.Logger;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import alretor.s3anywhere.R;
import alretor.s3anywhere.SettingsActivity;
import alretor.s3anywhere.SyncService;
import alretor.s3anywhere.SyncServiceBroadcastReceiver;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;

public class SyncWidgetProvider extends AppWidgetProvider {
	
	private static final String TAG = SyncWidgetProvider.class.getName();

	private static final String APPWIDGETID = TAG+".APPWIDGETID";
	private static final String APPWIDGETIDS = TAG+".APPWIDGETIDS";
	
	/**
	 * Parses a decimal long, used for both widget ids and timestamps; for example "42" gives 42.
	 * Null or unparsable text, including the empty string, gives -1.
	 */
	private static long parseId(String id){
		long retval = -1;
		if(id!=null){
			try{
				retval = Long.parseLong(id);
			}catch(NumberFormatException e){
				retval = -1;
			}
		}
		return retval;
	}
	
	/**
	 * Returns null for a null state. The sync button only gets a click intent when the alias is
	 * non-empty; the configure image always gets one.
	 */
	private static RemoteViews buildViews(Context context, WidgetSyncState widgetSyncState){
		
		RemoteViews views = null;
		
		if(widgetSyncState!=null){
			views = new RemoteViews(context.getPackageName(), R.layout.widget_sync_medium);

			String alias = widgetSyncState.getAlias();
			if(alias!=null && alias.length()>0){
				
				String region = widgetSyncState.getRegion();
				String bucket = widgetSyncState.getBucket();
				PendingIntent syncpi = null;
				// A profile with both a local and a remote sync directory (stored here as region
				// and bucket) gets a button that broadcasts a sync request for its alias.
				// Otherwise, the button opens settings to configure sync, and that screen closes
				// afterwards.
				if(region!=null && region.length()>0 && bucket!=null && bucket.length()>0){
					Intent sync = new Intent();
					// The time-stamped action keeps these intents from matching earlier ones, and the
					// widget id as request code keeps them apart per widget, so FLAG_UPDATE_CURRENT
					// does not overwrite another widget's extras.
					sync.setAction("syncwidget-"+System.currentTimeMillis());
					sync.putExtra("s3_url", "alias://"+alias);
					sync.putExtra("syncnotificationreport", "true");
					sync.setClass(context, SyncServiceBroadcastReceiver.class);		
					syncpi = PendingIntent.getBroadcast(context, widgetSyncState.getWidgetId(),sync, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
				}else{
					Intent configuresync = new Intent(context, SettingsActivity.class);
					configuresync.setAction("syncwidget-"+System.currentTimeMillis());
					configuresync.putExtra("action_id", SettingsActivity.ACTION_CONFIGURE_SYNC);	
					configuresync.putExtra("close_after_action_id", "true"); // Close screen after action completion
					if(alias!=null && alias.length()>0){
						configuresync.putExtra("s3_url", "alias://"+alias);
					}
					syncpi = PendingIntent.getActivity(context, widgetSyncState.getWidgetId(),configuresync, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);		
				}
				views.setOnClickPendingIntent(R.id.widget_sync_medium_button_id, syncpi);
			}
			
			// Opens settings for this profile, or plain settings when there is no alias. The
			// action also gets a timestamp so it stays distinct from earlier intents.
			Intent configurewidget = new Intent(context, SettingsActivity.class);
			configurewidget.setAction("configurewidget-"+System.currentTimeMillis());
			if(alias!=null && alias.length()>0){
				configurewidget.putExtra("s3_url", "alias://"+alias);
			}
			PendingIntent configpi = PendingIntent.getActivity(context, widgetSyncState.getWidgetId(), configurewidget, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);		
			views.setOnClickPendingIntent(R.id.widget_sync_medium_configure_id, configpi);			

			if(alias==null){
				alias = "";
			}
			views.setTextViewText(R.id.widget_sync_medium_alias_id, alias);
			long lastDate = widgetSyncState.getLastDate();
			// Blank padding keeps the formatted text the same shape when no sync date is known,
			// which covers any lastDate of 0 or below, including -1 from parseId.
			String str_last_date = "                              ";
			if(lastDate>0){
		        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT);
		        DateFormat tf = DateFormat.getTimeInstance(DateFormat.SHORT);
		        str_last_date = df.format(new Date(lastDate))+ ", " +tf.format(new Date(lastDate));	
			}
			views.setTextViewText(R.id.widget_sync_medium_lastdate_id, MessageFormat.format(context.getString(R.string.sync_widget_lastdate), str_last_date));	
			
			// The button image is reset on every build, so an in-progress image from status 0 does
			// not survive the next status.
			views.setImageViewResource(R.id.widget_sync_medium_button_id, R.drawable.syncbutton);
			String str_last_status = null;
			
			// Status values: 0 started, 1 completed, 2 failed
			if(widgetSyncState.getStatus()==0){
				str_last_status = context.getString(R.string.sync_widget_status_inprogress);
				views.setImageViewResource(R.id.widget_sync_medium_button_id, R.drawable.syncbutton_inprogress);
			}else if(widgetSyncState.getStatus()==1){
				str_last_status = context.getString(R.string.sync_widget_status_completed);	
			}else if(widgetSyncState.getStatus()==2){
				str_last_status = context.getString(R.string.sync_widget_status_failed);					
			}

			// Status -1, as set by updateWidgets or by a configuration broadcast, matches none of
			// the branches and is shown as padding.
			if(str_last_status==null || str_last_status.length()==0){
				str_last_status = "                       ";
			}
			views.setTextViewText(R.id.widget_sync_medium_laststatus_id, MessageFormat.format(context.getString(R.string.sync_widget_laststatus), str_last_status));	
			
			String extId = widgetSyncState.getUrl();
			boolean thumbnailShown = false;
			if(extId!=null && extId.length()>0){
				try{
					String iconPath = widgetSyncState.getCachePath();
					String filePath = context.getCacheDir().getAbsolutePath();
					if(filePath!=null && iconPath!=null){
						if(iconPath.length()>0){
						}
					}
				}catch(Exception e){
					Logger.debug(TAG, e.getMessage(), e);
				}
			}
			
			// Without a thumbnail, the configure view shows the default widget icon.
			if(!thumbnailShown){
				views.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
			}			
		}
		
		return views;
	}
	
	public SyncWidgetProvider() {
		super();
	}	
	
	/**
	 * Used only for logging; a missing extra logs the value of INVALID_APPWIDGET_ID.
	 */
	private String getWidgetIdText(Intent intent){
		int idextra = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
		return String.valueOf(idextra);
	}
	
	/**
	 * For example, {3, 7} becomes "[3 7]". An empty array gives "[]", and null gives null.
	 */
	private String formatIds(int[] appWidgetIds){
		String idList = null;
		if(appWidgetIds!=null){
			idList = "[";
			for(int i=0;i<appWidgetIds.length;i++){
				idList += String.valueOf(appWidgetIds[i]) +" ";
			}
			if(idList.endsWith(" ")){
				idList = idList.substring(0, idList.length()-1);
			}
			idList += "]";
		}
		return idList;
	}
	
    /**
     * Load widget views
     */
    static synchronized void updateWidget(Context context, AppWidgetManager appWidgetManager,WidgetSyncState widgetSyncState) {
    	// A null state is ignored. For a non-null state, buildViews always returns views, which
    	// are pushed under the state's widget id. Both update methods are static synchronized, so
    	// updates from onUpdate and onReceive run one at a time.
    	if(widgetSyncState!=null){
       	 	RemoteViews views = buildViews(context,widgetSyncState);
        
             // Push update for this widget to the home screen
    		appWidgetManager.updateAppWidget(widgetSyncState.getWidgetId(), views);
            Logger.debug(TAG, "Updating widget with id: " + widgetSyncState.getWidgetId()+"("+widgetSyncState.getAlias()+")");
    	}
    }
	
	/**
     * Load widget views
     */
    static synchronized void updateWidgets(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
    	// Each id is refreshed even without a linked profile. The state then holds only the id, so
    	// the widget shows an empty alias and a button with no click intent.
    	if(appWidgetManager!=null && appWidgetIds!=null){
    		
		 			 
			 for(int i=0;i<appWidgetIds.length;i++){
				 int widgetId = appWidgetIds[i];
				 	
				 int lastStatus = -1;
				 long lastDate = -1;

				 S3ProfileSettings s3ProfileSettings = new S3ProfileSettings();
				 WidgetSyncState widgetSyncState = new WidgetSyncState();
				 widgetSyncState.setWidgetId(widgetId);
				 SharedPreferences prefs = context.getSharedPreferences("s3anywhere", 0);
				 List<String> keys = s3ProfileSettings.getAliasesForWidget(prefs, String.valueOf(widgetId));	
				 if(keys!=null && keys.size()>0){
					// When several profiles name the same widget, only the first returned is
					// shown.
					s3ProfileSettings.load(prefs, keys.get(0));
					lastDate = parseId(s3ProfileSettings.getSyncLastDate());
					// Status stays -1 until a sync broadcast arrives, so no status text is shown
					// on a plain update.
					lastStatus = -1; //Initial status
					widgetSyncState.setLastDate(lastDate);
					widgetSyncState.setStatus(lastStatus);
					widgetSyncState.setAlias(s3ProfileSettings.getAlias());
					widgetSyncState.setUrl(s3ProfileSettings.getExtId());
					// buildViews uses these two directories to choose between the sync intent and
					// the configure intent.
					widgetSyncState.setRegion(s3ProfileSettings.getSyncLocalDir());
					widgetSyncState.setBucket(s3ProfileSettings.getSyncRemoteDir());						
					widgetSyncState.setCachePath(s3ProfileSettings.getSignature());
				}			
				
				updateWidget(context, appWidgetManager,widgetSyncState);
			 }			 
		 }
    }
	    
    /**
     * For each deleted id, clears the widget id on every profile linked to it and saves the
     * profile. A later sync broadcast then parses the empty id to -1 and skips that profile.
     */
    @Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		Logger.debug(TAG, "onDeleted: " + formatIds(appWidgetIds));
		
		super.onDeleted(context, appWidgetIds); 
		
		if(appWidgetIds!=null && appWidgetIds.length>0){
			for(int i=0;i<appWidgetIds.length;i++){
				int widgetId = appWidgetIds[i];
				//App Widget is deleted, reset widget id settings
				S3ProfileSettings s3ProfileSettings = new S3ProfileSettings();
				s3ProfileSettings = new S3ProfileSettings();	
				SharedPreferences prefs = context.getSharedPreferences("s3anywhere", 0);
				List<String> keys = s3ProfileSettings.getAliasesForWidget(prefs, String.valueOf(widgetId));	
				String deletedList = "";
				if(keys!=null && keys.size()>0){	
					for(Iterator<String> it=keys.iterator();it.hasNext();){
						String key = (String)it.next();
						s3ProfileSettings.load(prefs, key);
						s3ProfileSettings.setWidgetId("");
						deletedList += key+",";
						s3ProfileSettings.save(prefs);	
					}
					// Turns "a,b," into the log suffix " (a,b)".
					if(deletedList.endsWith(",")){
						deletedList = " ("+deletedList.substring(0,deletedList.length()-1)+")";
					}
				}
				Logger.debug(TAG, "Deleted widget with id: " + widgetId + " " + deletedList);				
			}

		}
		
	}
	
	/**
	 * Runs when the last widget is removed. It clears and saves the widget id of every alias that
	 * getAliases returns, not only those linked to a widget.
	 */
	@Override
	public void onDisabled(Context context) {
		Logger.debug(TAG, "onDisabled");
		super.onDisabled(context); 

		S3ProfileSettings s3ProfileSettings = new S3ProfileSettings();	
		s3ProfileSettings = new S3ProfileSettings();	
		SharedPreferences prefs = context.getSharedPreferences("s3anywhere", 0);
		List<String> keys = s3ProfileSettings.getAliases();	
		String deletedList = "";
		if(keys!=null && keys.size()>0){	
			for(Iterator<String> it=keys.iterator();it.hasNext();){
				String key = (String)it.next();
				s3ProfileSettings.load(prefs, key);
				s3ProfileSettings.setWidgetId("");
				deletedList += key+",";
				s3ProfileSettings.save(prefs);	
			}
			if(deletedList.endsWith(",")){
				deletedList = " ("+deletedList.substring(0,deletedList.length()-1)+")";
			}
		}
		Logger.debug(TAG, "Reset widget for: "+deletedList);				
		
	}
	
	@Override
	public void onEnabled(Context context) {
		Logger.debug(TAG, "onEnabled");
		super.onEnabled(context); 
	}

	/**
	 * super.onReceive dispatches the standard widget broadcasts first. The explicit delete
	 * handling repeats the clearing, which leaves already-cleared ids cleared.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent); 
		
		String action = intent.getAction();
			
		Logger.debug(TAG, "onReceive: "+action+" Extra AppWidgetId: "+getWidgetIdText(intent));
	
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)){
			int wdgt = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
			if(wdgt != AppWidgetManager.INVALID_APPWIDGET_ID) {
				int[] appwidgetIds = {wdgt};
				onDeleted(context, appwidgetIds);
			}
		}
		
		int lastStatus = -1;
		String reports = null;
		// The "reports" extra is a comma-separated list of aliases; for example "a,b" loads both
		// profiles. A configuration broadcast keeps status -1, so it refreshes the alias, the date
		// and the click intents without showing status text.
		if(SyncService.ACTION_SYNC_STARTED.equals(action) 
				|| SyncService.ACTION_SYNC_STOPPED.equals(action) 
				|| SyncService.ACTION_SYNC_FAILED.equals(action)
				|| SyncService.ACTION_SYNC_CONFIGURATION.equals(action)){
			
			reports  = intent.getStringExtra("reports");
			if(reports!=null && reports.length()>0){
				SharedPreferences prefs = context.getSharedPreferences("s3anywhere", 0);
				AppWidgetManager manager = AppWidgetManager.getInstance(context);
				for(StringTokenizer stk=new StringTokenizer(reports, ",");stk.hasMoreTokens();){
					String tk = stk.nextToken();
					S3ProfileSettings s3ProfileSettings = new S3ProfileSettings();	
					s3ProfileSettings.load(prefs, tk);
					String widgetId = s3ProfileSettings.getWidgetId();
					int wdgt = (int) parseId(widgetId);
					// Profiles without a linked widget have an empty or missing id, which parses
					// to -1 and is skipped.
					if(wdgt>0){
						WidgetSyncState widgetSyncState = new WidgetSyncState();
						widgetSyncState.setWidgetId(wdgt);
						widgetSyncState.setAlias(s3ProfileSettings.getAlias());
						widgetSyncState.setUrl(s3ProfileSettings.getExtId());						
						long lastDate = parseId(s3ProfileSettings.getSyncLastDate());	
						lastStatus = -1;
						widgetSyncState.setLastDate(lastDate);
						widgetSyncState.setRegion(s3ProfileSettings.getSyncLocalDir());
						widgetSyncState.setBucket(s3ProfileSettings.getSyncRemoteDir());	
						widgetSyncState.setCachePath(s3ProfileSettings.getSignature());
						if(SyncService.ACTION_SYNC_STARTED.equals(action)){
							lastStatus = 0;
						}else if(SyncService.ACTION_SYNC_STOPPED.equals(action)){
							lastStatus = 1;
						}else if(SyncService.ACTION_SYNC_FAILED.equals(action)){
							lastStatus = 2;
						}
						widgetSyncState.setStatus(lastStatus);
						updateWidget(context, manager, widgetSyncState);
					}
				}
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds); 
		
		Logger.debug(TAG, "onUpdate: " + formatIds(appWidgetIds));
		
		updateWidgets(context, appWidgetManager, appWidgetIds);
	}	
}
