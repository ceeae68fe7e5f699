/*
 * Drives the medium sync home-screen widget, where each widget id is bound to a sync alias whose
 * stored settings supply the label, the folders and the last sync time. onUpdate and the sync
 * broadcasts handled in onReceive each build a SyncWidgetData and pass it to updateUI. updateUI
 * renders it through updateMediumWidget into RemoteViews and pushes them to the AppWidgetManager.
 * onDeleted and onDisabled undo the binding by clearing the widget id stored on the affected
 * aliases. All settings are read from and written to the private "s3anywhere" shared preferences.
 */
package alretor.s3anywhere.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.RemoteViews;

import java.io.File;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import alretor.s3anywhere.R;
import alretor.s3anywhere.SettingsActivity;
import alretor.s3anywhere.SyncService;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.util.LogHelper;

public class SyncMediumAppWidgetProvider extends AppWidgetProvider {
	private static final String TAG = SyncMediumAppWidgetProvider.class.getName();
	/**
	 * Both keys are prefixed with the class name so they cannot clash with extras from other
	 * components.
	 */
	public static final String APPWIDGETID = TAG +".APPWIDGETID";	
	public static final String APPWIDGETIDS = TAG +".APPWIDGETIDS";	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		LogHelper.d(TAG, "onUpdate: "+dumpIdentifiers(appWidgetIds));
		updateUI(context, appWidgetManager, appWidgetIds);		
	}
	
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		LogHelper.d(TAG, "onDeleted: "+dumpIdentifiers(appWidgetIds));
		super.onDeleted(context, appWidgetIds);
		// Remove widget id from conf
		if(appWidgetIds!=null && appWidgetIds.length>0){			
			for(int i=0; i<appWidgetIds.length; i++){
				// Reset widgetid
				int widgetID = appWidgetIds[i];
				String alias = "";
				AndroidS3Conf s3Conf = new AndroidS3Conf();
				SharedPreferences shared = context.getSharedPreferences("s3anywhere",Context.MODE_PRIVATE);			
				// Several aliases can carry the same widget id, and each of them is unbound.
				List<String> aliases = s3Conf.getAliasesByWidgetId(shared, String.valueOf(widgetID));
				if(aliases!=null && aliases.size()>0){
					Iterator<String> iter = aliases.iterator();
					while(iter.hasNext()){
						String aliasName = iter.next();
						// The alias is loaded before its id is cleared, so the save writes that
						// alias's own settings back with an empty widget id.
						s3Conf.load(shared, aliasName);
						s3Conf.setWidgetid("");
						s3Conf.save(shared);
						alias = alias + aliasName + ",";
					}
					// Example: aliases "home" and "work" build "home,work,", which becomes "
					// (home,work)" for the log line.
					if(alias.endsWith(",")){
						alias = " ("+alias.substring(0, alias.length()-1)+")";
					}
				}
				LogHelper.d(TAG, "Deleted widget with id: " + widgetID + " "+alias);
			}
		}		
	}
	
	@Override
	public void onDisabled(Context context) {
		LogHelper.d(TAG, "onDisabled");
		super.onDisabled(context);
		// Reset all widget ids
		String alias = "";
		AndroidS3Conf s3Conf = new AndroidS3Conf();
		SharedPreferences shared = context.getSharedPreferences("s3anywhere",Context.MODE_PRIVATE);
		// Every alias is cleared here, not only those bound to a widget, because onDisabled runs
		// once no instance of this provider remains.
		List<String> aliases = s3Conf.getAliases();
		if(aliases!=null && aliases.size()>0){
			Iterator<String> iter = aliases.iterator();
			while(iter.hasNext()){
				String aliasName = iter.next();
				s3Conf.load(shared, aliasName);
				s3Conf.setWidgetid("");
				s3Conf.save(shared);
				alias = alias + aliasName + ",";
			}
			if(alias.endsWith(",")){
				alias = " ("+alias.substring(0, alias.length()-1)+")";
			}
		}
		LogHelper.d(TAG, "Reset widget for: "+alias);
	}
	
	@Override
	public void onEnabled(Context context) {
		LogHelper.d(TAG, "onEnabled");
		super.onEnabled(context);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The base class dispatches the standard widget broadcasts to onUpdate, onDeleted,
		// onEnabled and onDisabled.
		super.onReceive(context, intent);
		String action = intent.getAction();
		LogHelper.d(TAG, "onReceive: "+action+" Extra AppWidgetId: "+dumpExtraAppWdigetId(intent));
		if(AppWidgetManager.ACTION_APPWIDGET_DELETED.equals(action)){
			// An id of 0 means the extra was absent, so no cleanup is attempted.
			int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
			if(appWidgetId!=0){
				onDeleted(context, new int[]{appWidgetId});
			}
		}
			
    	// For sync broadcasts the "reports" extra holds comma-separated alias names, and the
    	// widget of each named alias is redrawn.
    	if(SyncService.ACTION_SYNC_STARTED.equals(action) || 
    			SyncService.ACTION_SYNC_STOPPED.equals( action ) ||  
    			SyncService.ACTION_SYNC_FAILED.equals( action ) ||  
    			SyncService.ACTION_SYNC_CONFIGURATION.equals( action )){
    		// Lookup extra param
    		String reportNames = intent.getStringExtra("reports");
    		if(reportNames!=null && reportNames.length()>0){
    			SharedPreferences shared = context.getSharedPreferences("s3anywhere",Context.MODE_PRIVATE);
    			AppWidgetManager manager = AppWidgetManager.getInstance(context);
    			// Example: "home,work" yields two tokens; StringTokenizer skips empty tokens, so
    			// "home,,work" also yields two.
    			StringTokenizer st = new StringTokenizer(reportNames, ",");
    			while(st.hasMoreTokens()){
    				String reportName = st.nextToken();
    				AndroidS3Conf s3Conf = new AndroidS3Conf();
    				s3Conf.load(shared, reportName);
    				// getLong returns -1 for an empty or non-numeric widget id, so the check below
    				// skips aliases that have no widget.
    				int widgetID = (int) getLong(s3Conf.getWidgetid());
    				if(widgetID>0){
    					SyncWidgetData data = new SyncWidgetData();    					    					
    					data.setWidgetId(widgetID);

    					data.setAlias(s3Conf.getCurrentAlias());
    					data.setExtId(s3Conf.getExtid());
    					data.setLastUpdate(getLong(s3Conf.getSyncLastDate()));
    					data.setLocalFolder(s3Conf.getSyncLocalDirectory());
    					data.setRemoteFolder(s3Conf.getSyncRemoteDirectory());
    					data.setResourceDir(s3Conf.getResourceDirectory());

    					// ACTION_SYNC_CONFIGURATION sets no status and keeps STATUS_UNKNOWN, which
    					// leaves the status text blank.
    					if(SyncService.ACTION_SYNC_STARTED.equals(action)){
    						data.setLastStatus(SyncWidgetData.STATUS_INPROGRESS);
    					}else if(SyncService.ACTION_SYNC_STOPPED.equals( action )){
    						data.setLastStatus(SyncWidgetData.STATUS_COMPLETED);
    					}else if(SyncService.ACTION_SYNC_FAILED.equals( action )){
    						data.setLastStatus(SyncWidgetData.STATUS_FAILED);
    					}
    					updateUI(context, manager, data);
    				}
    			}
    		}    		
    	} 
    }
	
	/**
	 * Both updateUI overloads are static synchronized, so they share the class lock and renders
	 * from onUpdate and onReceive never interleave.
	 */
	static synchronized void updateUI(Context context, AppWidgetManager manager, int[]widgetIDs){
		if(manager!=null && widgetIDs!=null){
			for(int i=0; i<widgetIDs.length; i++){
				int widgetID = widgetIDs[i];
				AndroidS3Conf s3Conf = new AndroidS3Conf();
				SyncWidgetData data = new SyncWidgetData();
				data.setWidgetId(widgetID);
				SharedPreferences shared = context.getSharedPreferences("s3anywhere",Context.MODE_PRIVATE);
				// When several aliases share the id, only the first one supplies the displayed
				// data.
				List<String> aliases = s3Conf.getAliasesByWidgetId(shared, String.valueOf(widgetID));
				if(aliases!=null && aliases.size()>0){
					// Load conf from alias
					String alias = aliases.get(0);
					s3Conf.load(shared, alias);
					data.setLastUpdate(getLong(s3Conf.getSyncLastDate()));
					data.setLastStatus(SyncWidgetData.STATUS_UNKNOWN);
					data.setAlias(s3Conf.getCurrentAlias());
					data.setExtId(s3Conf.getExtid());
					data.setLocalFolder(s3Conf.getSyncLocalDirectory());
					data.setRemoteFolder(s3Conf.getSyncRemoteDirectory());
					data.setResourceDir(s3Conf.getResourceDirectory());
				}
				// The widget is pushed even without a bound alias, and then it shows an empty
				// label and a configure button that carries no alias.
				updateUI(context, manager, data);
			}
		}		
	}
	
	/**
	 * A null data object is ignored; otherwise the views replace whatever that widget id showed
	 * before.
	 */
	static synchronized void updateUI(Context context, AppWidgetManager manager, final SyncWidgetData data){
		if(data!=null){
			RemoteViews updateViews = updateMediumWidget(context, data);
			// Associate views with current widget ID
			manager.updateAppWidget(data.getWidgetId(), updateViews);
			LogHelper.d(TAG, "Updating widget with id: " + data.getWidgetId() + "("+data.getAlias()+")");
		}
	}
	
	/**
	 * Returns null only when data is null; otherwise every view the layout shows gets its text,
	 * image or click action set here.
	 */
	private static RemoteViews updateMediumWidget(Context context, final SyncWidgetData data) {
		RemoteViews updateViews = null; 
		if(data!=null){
			// Initialize widget layout
			updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_sync_medium);
			String alias = data.getAlias();
			// Create widget actions
			// Sync action
			if(alias!=null && alias.length()>0){
				String localDir = data.getLocalFolder();
				String remoteDir = data.getRemoteFolder();				
				// If either folder is missing, the sync button opens the sync configuration for
				// the alias instead of starting a sync.
				if(localDir==null || localDir.length()<=0 || remoteDir==null || remoteDir.length()<=0){
					Intent intent = new Intent(context, SettingsActivity.class);
					// The time-based action makes each Intent differ from earlier ones, so a new
					// PendingIntent is created rather than an older one with stale extras being
					// reused.
					intent.setAction("syncwidget-configure-"+System.currentTimeMillis());
					// Open sync configuration for the alias
					intent.putExtra("action_id", SettingsActivity.ACTION_CONFIGURE_SYNC);
					intent.putExtra("close_after_action_id", "true");
					if(alias!=null && alias.length()>0){						
						intent.putExtra("s3_url", "alias://"+alias);
					}
					PendingIntent pendingIntent = PendingIntent.getActivity(context, data.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
					updateViews.setOnClickPendingIntent(R.id.widget_sync_medium_button_id, pendingIntent);							
				}else{					
					Intent intent = new Intent();
					// Sent from widget											
					intent.setAction("syncwidget-"+System.currentTimeMillis());
					// Launch datasync with selection
					intent.putExtra("s3_url", "alias://"+alias);
					intent.putExtra("syncnotificationreport", "true");									
					intent.setClass(context, SyncService.class);
					// The widget id as request code keeps these service intents apart per widget.
					PendingIntent pendingSyncIntent = PendingIntent.getService(context, data.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				    updateViews.setOnClickPendingIntent(R.id.widget_sync_medium_button_id, pendingSyncIntent);						
				}				
			}
			
			// Configuration settings
			if(true){
				// The configure button always opens SettingsActivity, scoped to the alias through
				// s3_url when one is set.
				Intent intent = new Intent(context, SettingsActivity.class);
				intent.setAction("syncwidget-"+System.currentTimeMillis());
				// Launch for alias
				if(alias!=null && alias.length()>0){						
					intent.putExtra("s3_url", "alias://"+alias);
				}
				PendingIntent pendingIntent = PendingIntent.getActivity(context, data.getWidgetId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
				updateViews.setOnClickPendingIntent(R.id.widget_sync_medium_configure_id, pendingIntent);
			}
			
			// Alias label
			if(alias==null){
				alias = "";
			}
			updateViews.setTextViewText(R.id.widget_sync_medium_alias_id, alias);
				
			// Last sync date and time
			String EMPTY = "                              ";
			String lastSyncTimeStr = EMPTY;
			long lastSyncTime = data.getLastUpdate();
									
			// A value of -1 from a missing or unparsable date, or 0, keeps the blank text.
			if(lastSyncTime>0){
				DateFormat dfd = DateFormat.getDateInstance(DateFormat.SHORT);
				DateFormat dft = DateFormat.getTimeInstance(DateFormat.SHORT);
				// Short date and time styles in the default locale are joined with ", ", for
				// example a date followed by ", " and then the time.
				lastSyncTimeStr = dfd.format(lastSyncTime) + ", " + dft.format(lastSyncTime);
			}				
			// The formatted time, or the blank text, is passed as argument 0 of the string
			// resource template.
			String lastSyncTemplate = context.getString(R.string.sync_widget_lastdate);
			String lastSync = MessageFormat.format(lastSyncTemplate, lastSyncTimeStr);
			updateViews.setTextViewText(R.id.widget_sync_medium_lastdate_id, lastSync);		
			// The default button image is set before the status check, so only the in-progress
			// status replaces it.
			updateViews.setImageViewResource(R.id.widget_sync_medium_button_id, R.drawable.syncbutton);
				
			// Status
			String lastStatusStr = null;
			if(data.getLastStatus() == SyncWidgetData.STATUS_INPROGRESS){
				lastStatusStr = context.getString(R.string.sync_widget_status_inprogress);
				updateViews.setImageViewResource(R.id.widget_sync_medium_button_id, R.drawable.syncbutton_inprogress);				
			}else if(data.getLastStatus() == SyncWidgetData.STATUS_COMPLETED){
				lastStatusStr = context.getString(R.string.sync_widget_status_completed);
			}else if(data.getLastStatus() == SyncWidgetData.STATUS_FAILED){
				lastStatusStr = context.getString(R.string.sync_widget_status_failed);
			}
			// STATUS_UNKNOWN matches none of the branches above and falls through to the blank
			// text.
			if(lastStatusStr==null || lastStatusStr.length()==0){
				lastStatusStr = EMPTY.substring(7);
			}
			String lastStatusTemplate = context.getString(R.string.sync_widget_laststatus);
			String lastStatus = MessageFormat.format(lastStatusTemplate, lastStatusStr);
			updateViews.setTextViewText(R.id.widget_sync_medium_laststatus_id, lastStatus);		

			// The configure view's icon is chosen here, and widgeticon32 is used whenever there is
			// no external id, no resource directory or an exception.
			String extId = data.getExtId();
			if(extId!=null && extId.length()>0){
				try{
					String location = data.getResourceDir();
					String home = context.getCacheDir().getAbsolutePath();
					if(home!=null && location!=null && location.length()>0){
						// Custom icon lookup is disabled, default icon always applies
						File iconFile = null;
						if(false && iconFile.exists()){
							Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
							if(bitmap!=null){								
								updateViews.setImageViewBitmap(R.id.widget_sync_medium_configure_id, bitmap);
							}else{
								// Default
								updateViews.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);			
							}
						}else{						
							// Default
							updateViews.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);			
						}			
					}else{
						// Default
						updateViews.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
					}
				}catch(Exception e){
					LogHelper.d(TAG, e.getMessage(), e);
					// Default
					updateViews.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
				}
			}else{
				// Default
				updateViews.setImageViewResource(R.id.widget_sync_medium_configure_id, R.drawable.widgeticon32);
			}
		}
		return updateViews;
	}
	
	/**
	 * Returns the parsed value, or -1 for null or non-numeric input; for example "" and "abc" both
	 * give -1, as does a stored "-1".
	 */
	private static long getLong(String value){
		long lvalue = -1;
		if(value!=null){		
			try{
				lvalue = Long.parseLong(value);
				return lvalue;
			}catch(NumberFormatException e){					
			}		
		}
		return lvalue;
	}
	
	
	/**
	 * Example: {3, 7} gives "[3 7]", an empty array gives "[]", and null gives null.
	 */
	private String dumpIdentifiers(int[] appWidgetIds){
		String identifiers = null;
		if(appWidgetIds!=null){
			identifiers = "[";
			for(int i=0; i<appWidgetIds.length; i++){
				identifiers = identifiers + String.valueOf(appWidgetIds[i]) + " ";
			}
			if(identifiers.endsWith(" ")){
				identifiers = identifiers.substring(0, identifiers.length()-1);
			}
			identifiers = identifiers + "]";
		}
		return identifiers;
	}
	
	private String dumpExtraAppWdigetId(Intent intent){
		// Reports 0 when the intent carries no widget id extra.
		return String.valueOf(intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
	}
	
}
