/*
 * Main profile screen: it lists the stored profiles (aliases) in a grid and a spinner and sends
 * the user on to add, edit, copy, remove, import, browse or sync them. onCreate registers
 * SettingsReceiver and calls initViews, which wires every button and list listener, calls
 * refreshSettings to rebuild the shared settings object from the "s3anywhere" preferences and
 * refill both adapters, and then acts on the intent's action_id extra. Most listeners load one
 * alias into that shared settings object and save it back before acting, so the last loaded alias
 * becomes the current profile. Sync runs in SyncService through a bound SyncServiceConnection, and
 * a non-null syncConnection field marks a sync in progress. Sub-activities report back through
 * request codes in onActivityResult, and most of those paths end in refreshSettings.
 */
package alretor.s3anywhere;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.PbeCipher;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.client.s3design.S3SettingsActivity;
import alretor.s3anywhere.icons.IconGridAdapter;
import alretor.s3anywhere.icons.IconItem;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;

/**
 * Settings activity.
 */
public class SettingsActivity extends Activity {
	
	/** Class logger tag header. */
	private static final String TAG = SettingsActivity.class.getName();
	
	/**
	 * Action strings are built on the class name, e.g.
	 * "alretor.s3anywhere.SettingsActivity.action.S3SETTINGS_ADDED"; the first three are
	 * registered with the receiver in onCreate.
	 */
	public static final String ACTION_S3SETTINGS_ADDED = TAG + ".action.S3SETTINGS_ADDED";
	public static final String ACTION_S3SETTINGS_REMOVED = TAG + ".action.S3SETTINGS_REMOVED";
	public static final String ACTION_S3SETTINGS_UPDATED = TAG + ".action.S3SETTINGS_UPDATED";
	
	/**
	 * An "action_id" extra that ends with one of these selects a branch in initViews and
	 * onNewIntent.
	 */
	public static final String ACTION_BROWSE_LOCAL = TAG + ".action.BROWSE_LOCAL";
	public static final String ACTION_BROWSE_REMOTE = TAG + ".action.BROWSE_REMOTE";
	public static final String ACTION_SYNC = TAG + ".action.SYNC";
	public static final String ACTION_CONFIGURE_SYNC = TAG + ".action.CONFIGURE_SYNC";
	public static final String ACTION_OPEN_TFILE = TAG + ".action.OPEN_TFILE";
	

	/** Cache requested orientation *. */
	private int requestedOrientation = -1;
	
	/** Reference on synchronization service cannection. */ 
	private SyncServiceConnection syncConnection = null;
	
	/** Current activity settings. */ 
	private S3ProfileSettings settings = null;
	
	/** Current server spinner adapter. */ 
	private ArrayAdapter<CharSequence> serverAdapter = null;
	
	/** Current server spinner. */ 
	private Spinner serverSpinner = null;
	
	/** Current settings adapter. */ 
	private IconGridAdapter settingsAdapter = null;
	
	
	/** Settings grid view. */ 
	private GridView gridView = null;
	
	/**
	 * Set to true by onNewIntent and never reset, so after the first new intent initViews rewires
	 * the existing layout instead of calling setContentView again.
	 */
	private boolean newIntentReceived = false;
	
	private boolean cacheResetPending = false;
	/**
	 * Sent to OptionsActivity as the "manageicons" extra when the options menu item is chosen.
	 */
	private boolean manageIcons = false;
	
	
	/** Default constructor. */
	public SettingsActivity() {
		super();
		new AppUtils(null);
	}
	
	
	/**
	 * Start sync process as a service as an alias.
	 * @param alias
	 * @param properties
	 */
	private void startSyncService(String alias, HashMap<String,String> properties) {
		Intent i = new Intent();
		i.setClass(this, SyncService.class);
		if (alias != null) {
			i.putExtra("s3_url", "alias://"+alias);
		} else {
			i.putExtra("syncall", "true");
		}
		// Optional extra properties are copied over as string extras, and any entry with a null
		// key or a null value is skipped.
		if (properties != null) {
			Set<String> keys = properties.keySet();
			 for (String key : keys) {
				 String value = properties.get(key);
				 if (key != null && value != null) {
					 i.putExtra(key, value);
				 }
			 }
		}
		
		Handler handler = new Handler(); 
		// While ChooserState reports busy, nothing is bound and only a toast is shown. Otherwise
		// the service is bound, and onServiceConnected starts it with this same intent.
		if (ChooserState.getInstance().isBusy()) {
			Toast.makeText(this, getString(R.string.sync_service_running), Toast.LENGTH_LONG).show();
		} else {
			if (alias != null) {
				Toast.makeText(this, alias, Toast.LENGTH_SHORT).show();
			}
			
			// Storing the connection marks a sync as running: initViews refuses plugin actions
			// while syncConnection is non-null, and unbindSync clears the field again.
			syncConnection = new SyncServiceConnection(handler, i);
			bindService(i, syncConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	/**
	 * Start a browser.
	 * @param settings
	 * @param clazz browser class to start.
	 */
	private void launchChooser(S3ProfileSettings settings, Class clazz) {
		// Passes no file to open and finishCurrent false, so this activity stays on the back stack
		// behind the chooser.
		relaunchChooser(settings, clazz, (FileEntry)null, false);
	}
	
	
	/**
	 * Launch Chooser for current alias with a specific file to open.
	 * @param settings current settings.
	 * @param clazz filchooser class
	 * @param tfileToOpen
	 */
	private void launchChooserWithFile(S3ProfileSettings settings, Class clazz, FileEntry tfileToOpen, boolean finishCurrent) {
		// ChooserState is a shared singleton, and clearing it first keeps paths cached for a
		// previous profile out of the chooser being started.
		ChooserState.getInstance().clearState();
		// The unified chooser is seeded only with the sync remote dir under KEY_THIRD and the
		// optional file to open. The other choosers get the local dir under KEY_FIRST and the
		// remote dir under KEY_SECOND. Null or empty paths are not cached.
		if (clazz == UnifiedFileChooserActivity.class) {
			String remoteUrl = settings.getSyncRemoteDir();
			if (remoteUrl != null && remoteUrl.length() > 0) {
				ChooserState.getInstance().cacheEntryForPath(ChooserState.KEY_THIRD, this, remoteUrl);
			}
			if (tfileToOpen != null) {
				ChooserState.getInstance().putFileEntry(ChooserState.KEY_THIRD, tfileToOpen);
			}
		} else {
			String localDir = settings.getLocalDir();
			if (localDir != null && localDir.length() > 0) {
				ChooserState.getInstance().cacheEntryForPath(ChooserState.KEY_FIRST, this, localDir);
			}
			String remoteUrl = settings.getRemoteDir();
			if (remoteUrl != null && remoteUrl.length() > 0) {
				ChooserState.getInstance().cacheEntryForPath(ChooserState.KEY_SECOND, this, remoteUrl);
			}
		}
		
		Intent i = new Intent();
		i.setClass(this, clazz);
		startActivity(i);
		
		// Shows the alias of the settings field; every shown caller passes that same field as the
		// settings parameter.
		Toast.makeText(this, this.settings.getAlias(), Toast.LENGTH_SHORT).show();
		// Finishing after startActivity lets the chooser take the place of this screen, which is
		// what a plugin request with close_after_action_id "true" asks for.
		if (finishCurrent) {
			finishActivity();
		}
	}
	
	/**
	 * Start synchronization.
	 */
	private void startSync(String alias) {
		// Passes no extra properties, and a null alias syncs all profiles.
		startSyncService(alias,  null);
	}
	
	
	private void prepareUi() {
	}
		
	
	/**
	 * Show error if directories are not set in sync configuration. 
	 */
	private void showMissingDirectoriesError() {
		// Display error message and open sync config
		Toast.makeText(this, getString(R.string.sync_process_directoriesmissing_error), Toast.LENGTH_LONG).show();
			
		// Opens the profile editor on its sync tab for the alias selected in the spinner. Request
		// code 2 makes onActivityResult refresh the lists on return.
		Intent intent1 = new Intent();
		intent1.setClass(this, S3SettingsActivity.class);
		intent1.putExtra("s3.alias", (String)serverSpinner.getSelectedItem());
		intent1.putExtra("s3.currenttab", "s3.synctab");
		startActivityForResult(intent1, 2);
	}
	
	/**
	 * Launch synchronization for current alias if local and remote directories are set.
	 */
	private void syncCurrent() {
		// Non-pro builds only get the purchase dialog, because sync needs a pro build.
		if (!AppUtils.isProBuild()) {
			new AppUtils(null).showPurchaseDialog(this);
		} else {
			ChooserState.getInstance().clearState();
			final String localUrl = settings.getSyncLocalDir();
			final String remoteUrl = settings.getSyncRemoteDir();
			// Both entries are built before the checks below, and the remote one wraps the sync
			// remote URL as a TransferFileItem.
			FileEntry localEntry = FileBrowserImpl.fromPath(localUrl, this, null, null);
			FileEntry remoteEntry = new TransferFileItem(remoteUrl, remoteUrl, -1, -1, 1);
			// Sync starts only when both sync directories are non-empty and both entries report
			// type 1. Anything else shows the error toast and opens the sync configuration
			// instead.
			if (localUrl == null || localUrl.length() == 0 
					|| (remoteUrl == null || remoteUrl.length() == 0 ) 
					|| localEntry.getType() != 1 || remoteEntry.getType() != 1) {
				showMissingDirectoriesError();
		     } else {
		    	 // Start sync
		    	 startSync(settings.getAlias());
		     }
		}
	}
	
	/**
	 * Clears the cache of the current profile off the UI thread behind a spinner that cannot be
	 * cancelled, then sets RESULT_OK and closes this activity. synchronized serializes the calls
	 * on this activity, but the clearing itself runs on the new thread.
	 */
	private synchronized void resetCache() {
		
		// Created on the calling UI thread so the completion runnable below can dismiss the dialog
		// and finish the activity there.
		final Handler handler = new Handler(); 
		final ProgressDialog dialog = new ProgressDialog(this);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setTitle(getString(R.string.settings_cache_reset_title));
		dialog.setMessage(getString(R.string.settings_cache_reset_progress));
		dialog.setCancelable(false);
		dialog.show();
		 
		Thread t = new Thread() {
			@Override
			public void run() {
				OptionsActivity.clearCache(SettingsActivity.this, settings);
				handler.post(new Runnable(){
					@Override
					public void run() {
						dialog.dismiss(); 
						setResult(RESULT_OK);
						// Close activity
						finishActivity();
					}
				});
			}
		};
		t.start();
	}
	
	/**
	 * Asks for WRITE_EXTERNAL_STORAGE only when it is not granted and the platform says no
	 * rationale should be shown. When a rationale is due, nothing is requested and only the denial
	 * is logged. Code 999 is matched in onRequestPermissionsResult.
	 */
	public void requestStoragePermission() {
		int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
			Logger.error(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
		    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				ActivityCompat.requestPermissions(this,
			                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
			                999);
		    }
		}
	}
	
		
	/**
	 * Import settings activity
	 * @param importSrc data content to import
	 */
	protected void importSettings(Object importSrc) {
		// A File must exist and goes to the profile importer. A String is taken as hex text of an
		// encrypted properties dump. Any other type, null included, returns at once.
		boolean isEncoded = false;
		String importStr = null;
		if (importSrc instanceof File) {
			File f = (File)importSrc;
			if (!f.exists()) {
				return;
			}
		} else if (importSrc instanceof String){
			importStr = (String)importSrc;
			isEncoded = true;
		} else {
			return;
		}
		
		// Nothing is imported while settings is null, which happens only before the first
		// refreshSettings assigns it.
		if (this.settings != null) {
			try {
				if (isEncoded) {
					// Dump path: the hex text becomes bytes, PbeCipher decrypts them,
					// java.util.Properties parses them, and they are loaded into the preferences.
					// onActivityResult refreshes the lists afterwards.
					PbeCipher cipher = new PbeCipher(null);
					byte[] in = cipher.hexToBytes(importStr);
					byte[] buf = cipher.decrypt(null, in, 0, in.length);
					ByteArrayInputStream is = new ByteArrayInputStream(buf);
					Properties properties = new Properties();
					properties.load(is);
					is.close();
					
					this.settings.loadFromProperties(getSharedPreferences("s3anywhere", MODE_PRIVATE), properties);
					String message = getString(R.string.settings_import_completed_label);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				} else {
					// importSettings returns the number of profiles imported, shown together with
					// the file name.
					int ret = this.settings.importSettings(getSharedPreferences("s3anywhere", MODE_PRIVATE), (File)importSrc);
					String profiles = String.valueOf(ret);
					String f = ((File)importSrc).getName();
					String message = MessageFormat.format(getString(R.string.options_menu_import_completed_label), profiles, f);
					Toast.makeText(this, message, Toast.LENGTH_LONG).show();
				}
			} catch(Exception e) {
				Logger.debug(TAG, e.getMessage(), e); 
				String message = null;
				if (isEncoded) {
					message = MessageFormat.format(getString(R.string.settings_import_failed_label), e.getMessage());
				} else {
					message = MessageFormat.format(getString(R.string.options_menu_import_failed_label), e.getMessage());
				}
				Toast.makeText(this, message, Toast.LENGTH_LONG).show();
			} 
		}
	}
	
	
	/**
	 * Save agent configuration for current alias.
	 */
	protected void saveServer(String alias, String s3Url, boolean isSyncUrl){
		// Despite its name this removes a profile: it loads the alias into the shared settings
		// object, sets the sync remote dir when one is given, then calls settings.remove. A null
		// alias does nothing. It runs on RemoveThread after the confirm dialog, or directly from
		// removeSettings when a URL is passed.
		if (alias != null) {
			SharedPreferences preferences = getSharedPreferences("s3anywhere", MODE_PRIVATE);
			settings.load(preferences, alias);
			settings.setAlias(alias);
			if (s3Url != null ) {
				settings.setSyncRemoteDir(s3Url);
			}
			settings.remove(preferences, isSyncUrl, this);
		}
	}
	
    /**
     * Shows one random tip in a dialog; a null or empty array shows nothing.
     */
    public void showTip(String[] tipChunks) {
    	if (tipChunks != null && tipChunks.length > 0) {
	    	LayoutInflater li = LayoutInflater.from(this);
	    	final View view = li.inflate(R.layout.tip, null);
	    	TextView textView = (TextView)view.findViewById(R.id.tip_text_id);
	    	// The index is Math.round(random * (n - 1)), which keeps it within 0..n-1. For
	    	// example, with 5 tips a random value of 0.6 gives round(2.4) = 2, and with a single
	    	// tip the index is always 0.
	    	double index = Math.random(); 
	    	index = Math.round(index*(tipChunks.length-1));
	    	textView.setText(tipChunks[(int)index]);
		    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
			builder.setIcon(R.drawable.icon32);
			builder.setTitle(getString(R.string.tip_title_label));
			builder.setView(view);
			builder.setPositiveButton(R.string.tip_exit_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					CheckBox cb = (CheckBox)view.findViewById(R.id.tip_checkbox_id);
					// Ticking the checkbox stores tip "false" and persists it, and initViews
					// checks that value to stop scheduling tips.
					if (cb.isChecked()) {
						settings.setTip("false");
						persistSettings();
					}
				}
			});
			
			builder.show();
    	}
	}
	
	
	/**
	 * Single exit point used by the menu items, the plugin actions, the chooser launch and
	 * resetCache.
	 */
	public void finishActivity() {
		finish();
	}
	
	/**
	 * Configure action bar.
	 */
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void configureActionBar() {
		// On API 14 and later this turns the home button and the up affordance off. initViews
		// calls it right after enabling up, so the up affordance ends up off there.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			getActionBar().setHomeButtonEnabled(false);
			getActionBar().setDisplayHomeAsUpEnabled(false);
		}
	}
	
		
	/**
	 * Rebuilds everything from the "s3anywhere" preferences. It replaces the settings object,
	 * updates the sync alarm, makes sure an install id exists, refills both adapters with the
	 * sorted aliases, reselects the current alias and enables or disables the profile buttons. It
	 * runs after sub-activity results, receiver broadcasts, sync completion and removal.
	 */
	protected boolean refreshSettings() {
		boolean ret = true;
		
		// The old settings object is discarded, and the grid adapter is handed the new instance
		// further down.
		settings = new S3ProfileSettings();
		SharedPreferences preferences = getSharedPreferences("s3anywhere", MODE_PRIVATE);
		
		// Set alarm
		List<String> syncAliases = settings.getScheduledAliases(preferences, this, false);
		Intent alarmIntent = new Intent();
		alarmIntent.setClass(this, AlarmSetter.class);
		Logger.debug(TAG, "Scheduled aliases: "+syncAliases);
		alarmIntent.putExtra("syncenabled", (syncAliases!=null && syncAliases.size() > 0) ? "true": "false");
		sendBroadcast(alarmIntent);
		
		// Check installation id
		settings.load(preferences);
		String uuid = settings.getUuid();
		if (uuid == null || uuid.length() == 0) {
			settings.setUuid(AppUtils.buildInstallId(this));
			persistSettings();
		}
		Logger.debug(TAG, "UUID: "+settings.getUuid());
		
		
		// Both adapters are emptied first so that repeated refreshes do not append duplicate
		// aliases.
		if (this.serverAdapter != null) {
			this.serverAdapter.clear();
		}
		if (this.settingsAdapter != null) {
			this.settingsAdapter.setItems((List)null);
		}
		
		List<String>aliases  = settings.getAliases();
		
		// Sorts without regard to case, so "beta", "Alpha", "gamma" becomes "Alpha", "beta",
		// "gamma". The spinner is filled in this same order below.
		Collections.sort(aliases, new Comparator<String>() {
        	@Override
			public int compare (String object1, String object2) {
        		return object1.compareToIgnoreCase(object2);
        	}
        });
		
		
		
		if (this.settingsAdapter != null) {
			this.settingsAdapter.setSettings(settings);
			
			this.settingsAdapter.setItems(new ArrayList<IconItem>());
			
			this.settingsAdapter.notifyDataSetChanged();
			
			// For the guest login the hidden guest label is shown, with its register text made
			// clickable. spos is where the register text starts in the formatted message, so the
			// span covers exactly that text. Clicking it opens WelcomeActivity with
			// "open_register" and closes this screen.
			if (settings.getAuthLoginOverall().equalsIgnoreCase("guest@storage.example")) {
				
				TextView tv = (TextView)findViewById(R.id.settings_server_guest_id);
				tv.setVisibility(View.VISIBLE);
				
				
				String registerStr = getString(R.string.options_signin_welcome_guest_register);
				String plainMessage = MessageFormat.format(getString(R.string.options_signin_guest_plain), registerStr);

				tv.setHighlightColor(Color.TRANSPARENT);
				SpannableString sp = new SpannableString(plainMessage);

			    int spos = plainMessage.indexOf(registerStr);
			    sp.setSpan(new ClickableSpan() {
			        public void onClick(View view) {
			        	Intent intent = new Intent();
						intent.setClass(SettingsActivity.this, WelcomeActivity.class);
						intent.putExtra("open_register", "true");
						startActivity(intent);
						finish();
					}
			    }, spos, spos + registerStr.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			    tv.setText(sp);
			    tv.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		// The spinner receives the aliases in sorted order, so a spinner position matches the same
		// index in aliases.
		if (serverAdapter != null) {
			for(int i=0;i<aliases.size();i++) {
	    		 this.serverAdapter.add(aliases.get(i));
	    	}
		}
		
		// ret is false only when there are no aliases, and it then disables the connect, edit,
		// copy and remove buttons and the spinner further down.
		if (aliases.size() == 0) {
			ret = false;
		} else {
			String currentAlias = settings.getAlias();
			
			Intent intent = getIntent();
	    	String s3Url = intent.getStringExtra("s3_url");
	    	if (s3Url != null && s3Url.startsWith("alias://")) {
	    		// Override Alias
	    		currentAlias = s3Url.substring("alias://".length(), s3Url.length());
	    		settings.load(preferences, currentAlias);
	    	}
	    	
			// Search selected server
			if (serverAdapter != null) {
				// Selects the current alias in the spinner by exact, case-sensitive match. When
				// nothing matches, the selection stays as it was.
				for(int i=0;i<this.serverAdapter.getCount();i++) {
		    		 CharSequence cs = this.serverAdapter.getItem(i);
		    		 String alias = cs.toString();
		    		 if (alias.equals(currentAlias)) {
		    			 serverSpinner.setSelection(i);
		    			 break;
		    		 }
				}
			}
		}
		
		View connectBtn = findViewById(R.id.settings_connect_button_id);
		if (connectBtn != null) {
			connectBtn.setEnabled(ret);
		}
		
		View editButton = findViewById(R.id.settings_edit_button_id);
		if (editButton != null) {
			editButton.setEnabled(ret);
		}
		
		View copyButton = findViewById(R.id.settings_copy_button_id);
		if (copyButton != null) {
			copyButton.setEnabled(ret);
		}
		
		View removeButton = findViewById(R.id.settings_remove_button_id);
		if (removeButton != null) {
			removeButton.setEnabled(ret);
		}
		
		if (serverSpinner != null) {
			serverSpinner.setEnabled(ret);
		}
		
		// Recomputes the sync button and the last-sync label from the loaded profile. This can
		// enable the sync button, which the empty-list case below then disables again.
		updateLastSyncLabel();
		
		if (aliases.size() == 0) {
			// Focus on add button
			View addBtn = findViewById(R.id.settings_add_button_id);
			if (addBtn != null) {
				addBtn.requestFocus();
			}
			View syncBtn = findViewById(R.id.settings_sync_button_id);
			if (syncBtn != null) {
				syncBtn.setEnabled(false);
			}	
		}
		
		// Always returns true. ret only drives the button states, and no caller reads the result.
		return true;
	}
	
	/**
	 * The sync button is enabled only when both sync directories of the current profile are
	 * non-empty; otherwise the last-sync label is hidden as well.
	 */
	public void updateLastSyncLabel() {
		TextView lastSyncTextView = (TextView)findViewById(R.id.settings_lastsync_label_id);
		
		// Set enable for sync
		String lastLocalDir = settings.getSyncLocalDir();
		String lastRemoteDir =  settings.getSyncRemoteDir();
		View syncButton = (View)findViewById(R.id.settings_sync_button_id);
		if (lastLocalDir == null || lastLocalDir.length() == 0 
				|| (lastRemoteDir == null ||  lastRemoteDir.length() == 0) ) {
			if (syncButton != null) {
				syncButton.setEnabled(false);
			}
			if (lastSyncTextView != null) {
				lastSyncTextView.setVisibility(View.INVISIBLE);
			}
		} else {
			if (syncButton != null) {
				syncButton.setEnabled(true);
			}
			
			// Set last sync date
			long lastSyncTime = AppUtils.parseLongOr(settings.getSyncLastDate());
			if (lastSyncTime > 0) {
				String lastSyncDate= new Date(lastSyncTime).toLocaleString();
				String msgInfo = MessageFormat.format(getString(R.string.sync_settings_lastsync_label), lastSyncDate);
				if (lastSyncTextView != null) {
					lastSyncTextView.setText(msgInfo);
					lastSyncTextView.setVisibility(View.VISIBLE);
				}
			} else {
				if (lastSyncTextView != null) {
					lastSyncTextView.setVisibility(View.INVISIBLE);
				}
			}
		}
	}
	
	/**
	 * Builds and wires the screen, then acts on the launch intent. It runs from onCreate, from
	 * onNewIntent for plugin or view intents, and again when OptionsActivity returns RESULT_OK.
	 * Each run replaces the adapters and listeners.
	 */
	public void initViews() {
		
		cacheResetPending = false;
		
		if (!newIntentReceived) {
			setContentView(R.layout.settings);
		}
		
		if(getActionBar() != null){
			// configureActionBar, called next, turns the up affordance back off on API 14 and
			// later.
			getActionBar().setDisplayHomeAsUpEnabled(true); 
			configureActionBar();
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		
		
		gridView = (GridView)findViewById(R.id.settings_gridview_id);
		
		if (gridView != null) {
			// A new grid adapter is made on every run and bound to the current settings;
			// refreshSettings fills it.
			this.settingsAdapter = new IconGridAdapter(this);
			this.settingsAdapter.setSettings(settings);
			gridView.setAdapter(this.settingsAdapter);
		
		 	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
		 		// Only server items react. Their alias is loaded and saved as current, then a
		 		// chooser opens, chosen by AppUtils.useSystemLocale.
		 		public void onItemClick(AdapterView<?> parent,View view,int position,long id) {
		 			IconItem item = (IconItem) settingsAdapter.getItem(position);
		 			if (item.isServer()) {
		 				// Open server
		 				settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE), item.getAlias());
		         		settings.save(getSharedPreferences("s3anywhere", MODE_PRIVATE));
		         		if (AppUtils.useSystemLocale) {
		         			launchChooser(settings, UnifiedFileChooserActivity.class);
		         		} else {
		         			launchChooser(settings, LocalFileChooserActivity.class);
		         		}
		         	}
		 		}
		 	});
		 	
		 	
		 	
		 	gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

		 		// Long press offers remove for any item, and edit only for server items while
		 		// AppUtils reports the profile online with a network. Remove passes no URL, so it
		 		// goes through the confirmation dialog.
		 		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		 			IconItem item = (IconItem) settingsAdapter.getItem(position);
		 			
				    final String alias = item.getAlias();
		 	    	
				    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
				    builder.setTitle(alias);
					
				    builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					});
				    if (AppUtils.isOnlineAndNetwork(settings, SettingsActivity.this) && item.isServer()) {
				    	builder.setMessage(getString(R.string.settings_edit_remove));
				    	builder.setPositiveButton(R.string.settings_edit_button, new DialogInterface.OnClickListener() {
					    	public void onClick(DialogInterface dialog, int whichButton) {
					    		openS3Settings(alias);
					    	}
					    }); 
				    } else {
				    	builder.setMessage(getString(R.string.settings_remove));
				    }    	
					builder.setNeutralButton(R.string.settings_remove_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							removeSettings(alias, null, false);
						}
					});

					builder.show();
				    
					return true;
		 		}
		 	});

		}

		
		
		serverSpinner = (Spinner)findViewById(R.id.settings_server_list);
		if (serverSpinner != null) {
			// Spinner of plain alias strings. Choosing one loads and saves that profile as current
			// and refreshes the sync button and label.
			serverAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
		    serverAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    serverSpinner.setAdapter(serverAdapter);

		    AdapterView.OnItemSelectedListener l = new AdapterView.OnItemSelectedListener() {
		    	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		    		String alias =  (String) serverAdapter.getItem(position);
		    		settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE), alias);
		    		settings.save(getSharedPreferences("s3anywhere", MODE_PRIVATE));
		    		updateLastSyncLabel();
		    	}
		    	public void onNothingSelected(AdapterView<?> parent) {
		    	}
		    	
		    };
		    serverSpinner.setOnItemSelectedListener(l);
		}
		
		
		
		View connectBtn = findViewById(R.id.settings_connect_button_id);
		if (connectBtn != null) {
		    connectBtn.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		// A grid click falls back to the local chooser, but this button falls back to
		    		// S3FileChooserActivity.
		    		if (AppUtils.useSystemLocale) {
		    			launchChooser(settings, UnifiedFileChooserActivity.class);
		    		} else {
		    			launchChooser(settings, S3FileChooserActivity.class);
		    		}
		    	}
		    });
		}
		
		View syncButton = findViewById(R.id.settings_sync_button_id);
		if (syncButton != null) {
			syncButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		syncCurrent();
		    	}
		    });
		}
		
		// Non-pro builds only see the purchase dialog, and the import dialog is never shown. Pro
		// builds get a file pick button, plus an IOActivity button when the pro signature check
		// passes. Both use request code 6, which onActivityResult turns into importSettings.
		View importButton = findViewById(R.id.settings_import_button_id);
		if (importButton != null) {
			importButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setTitle(R.string.settings_import_button);
					builder.setMessage(getString(R.string.settings_import_label));
	
					if (!AppUtils.isProBuild()) {
						new AppUtils(null).showPurchaseDialog(SettingsActivity.this);
					} else {
						if (AppUtils.hasProSignature(SettingsActivity.this)) {
							builder.setPositiveButton(R.string.settings_import_free_button, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int whichButton) {
									try {
										Intent intent = new Intent();
										intent.setAction(Intent.ACTION_VIEW);
										// IOActivity is addressed by explicit package and class
										// name.
										intent.setClassName("alretor.s3anywhere", "alretor.s3anywhere.IOActivity");
						                startActivityForResult(intent, 6);
			 						} catch (Exception e) {
										Logger.error(TAG, e.getMessage(), e);
										Toast.makeText(SettingsActivity.this, MessageFormat.format(getString(R.string.settings_import_failed_label), e.getMessage()), Toast.LENGTH_LONG).show();
			 						}
								}
								
							});
						}
						builder.setNeutralButton(R.string.settings_import_file_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								
								Intent intentPick = new Intent();
								intentPick.setAction(Intent.ACTION_PICK);
								// The picker starts in the default directory from
								// AppUtils.fromSettings and lists only .txt and .xml files.
								FileEntry defaultDirectory = AppUtils.fromSettings(SettingsActivity.this, (S3ProfileSettings)null);
								Uri startDir = Uri.fromFile(new File(defaultDirectory.getAbsolutePath()));
								intentPick.setDataAndType(startDir, "vnd.android.cursor.dir/alretor.andexplorer.file");
								intentPick.putExtra("explorer_title", getString(R.string.settings_import_file_title));
								intentPick.putExtra("browser_filter_extension_whitelist", "*.txt,*.xml");							
								intentPick.putExtra("browser_list_background_color", "99000000");
								intentPick.setClassName(SettingsActivity.this, PickFileChooserActivity.class.getName());
								startActivityForResult(intentPick,6);
							}
						});
						builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						
						builder.show();
					}
		    	}
		    });
		}
		
		
		// Request code 1: onActivityResult logs the outcome and then refreshes the lists.
		View addButton = findViewById(R.id.settings_add_button_id);
		if (addButton != null) {
			addButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		Intent intent = new Intent();
	 				intent.setClass(SettingsActivity.this, S3SettingsActivity.class);
	 				startActivityForResult(intent, 1);
		    	}
		    });
		}
		
		
		// Edits the alias selected in the spinner; request code 2 refreshes the lists on return.
		View editButton = findViewById(R.id.settings_edit_button_id);
		if (editButton != null) {
			editButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		openS3Settings((String)serverSpinner.getSelectedItem());
		    	}
		    });
		}
		
		// Opens the editor on a copy of the selected alias; request code 3 refreshes the lists on
		// return.
		View copyButton = findViewById(R.id.settings_copy_button_id);
		if (copyButton != null) {
			copyButton.setOnClickListener(new View.OnClickListener() {
		    	public void onClick(View view) {
		    		Intent intent = new Intent();
	 				intent.setClass(SettingsActivity.this, S3SettingsActivity.class);
	 				intent.putExtra("s3.alias", (String)serverSpinner.getSelectedItem());
	 				intent.putExtra("s3.copy", "true");
	 				startActivityForResult(intent, 3);
		    	}
		    });
		}
		
		// No URL is passed, so the removal asks for confirmation first.
		View removeButton = findViewById(R.id.settings_remove_button_id);
		if (removeButton != null) {
			removeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					removeSettings((String)serverSpinner.getSelectedItem(), null, false);
				}
				
			});
		}
		
		// The browse panel and the list image are always hidden on this screen.
		View optionsButton = findViewById(R.id.settings_browse_panel_id);
		if (optionsButton != null) {
			optionsButton.setVisibility(View.GONE);
		}
		
		View listImage = findViewById(R.id.settings_list_image_id);
		if (listImage != null) {
			listImage.setVisibility(View.GONE);
		}

		
		TextView welcomeLabel = (TextView)findViewById(R.id.settings_welcome_label_id);
		TextView infoLabel = (TextView)findViewById(R.id.settings_info_label_id);
		TextView bottomLabel = (TextView)findViewById(R.id.settings_bottom_label_id);
		// The info and bottom labels are hidden but still receive their HTML text with clickable
		// links, so making them visible is all it takes to show them.
		if (infoLabel != null) {
			infoLabel.setVisibility(View.GONE);
			infoLabel.setText(Html.fromHtml(getString(R.string.settings_info_label)));
			infoLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		if (bottomLabel != null) {
			bottomLabel.setVisibility(View.GONE);
			bottomLabel.setText(Html.fromHtml(getString(R.string.settings_bottom_label)));
			bottomLabel.setMovementMethod(LinkMovementMethod.getInstance());
		}
		
		// Runs after every listener is attached, so the spinner selection made in refreshSettings
		// reaches the spinner's listener.
		refreshSettings();
		prepareUi();
		
		if (cacheResetPending) {
			resetCache();
			return;
		}
		
    	Intent intent = getIntent();
    	// action_id picks a plugin action by its suffix; onNewIntent copies it into this intent.
    	String actionId = intent.getStringExtra("action_id");
    	
    	// Check if the request comes from Tfile Plugin
    	FileEntry tfileToOpen = (FileEntry)getIntent().getSerializableExtra("tfile_open");
		// Open-file request: the FileEntry's tag carries the alias. That profile is loaded, saved
		// and selected, then the unified chooser opens on the file. Without an alias tag nothing
		// happens, and unlike the branches below this one does not return.
		if(actionId != null && actionId.endsWith(ACTION_OPEN_TFILE) && tfileToOpen != null){
			String entryAlias =  (String) tfileToOpen.getTag();
			Logger.debug(TAG, "Open TFile for Plugin ("+entryAlias+"): "+tfileToOpen.getAbsolutePath());
			if (entryAlias != null && entryAlias.length() > 0) {
				String closeAfterAction = intent.getStringExtra("close_after_action_id");
				settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE), entryAlias);
	         	settings.save(getSharedPreferences("s3anywhere", MODE_PRIVATE));
	         	// The spinner reports its selection once laid out; it selects this alias so that
	         	// this profile stays current.
	         	if (serverSpinner != null && serverAdapter.getPosition(entryAlias) >= 0) {
	         		serverSpinner.setSelection(serverAdapter.getPosition(entryAlias));
	         	}
	         	// Launch Chooser
	         	boolean finishCurrent = (closeAfterAction != null && closeAfterAction.equalsIgnoreCase("true")) ;
	         	relaunchChooser(settings, UnifiedFileChooserActivity.class, tfileToOpen, finishCurrent);
			}
		}
		
		
		// The four plugin actions are refused with a toast while a sync connection is bound. Each
		// branch returns, which skips the UID, tip and handleIntent steps below.
		if(actionId != null && (actionId.endsWith(ACTION_BROWSE_LOCAL) 
				|| actionId.endsWith(ACTION_BROWSE_REMOTE) 
				|| actionId.endsWith(ACTION_SYNC)
				|| actionId.endsWith(ACTION_CONFIGURE_SYNC))){
			if (syncConnection != null) {
				Toast.makeText(this, getString(R.string.sync_service_running), Toast.LENGTH_LONG).show();
			} else {
				String closeAfterAction = intent.getStringExtra("close_after_action_id");
				String source = intent.getStringExtra("x-source");
		    	
		    	// With an "x-source" extra the profile is reloaded from preferences; without one,
		    	// the current settings are saved before the chooser opens.
		    	if (actionId.endsWith(ACTION_BROWSE_LOCAL)) {
		    		if (source != null) {
		    			handleSourceUrl(source);
		    			settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE));
		    		} else {
		    			persistSettings();
		    		}
		    		launchChooser(settings, LocalFileChooserActivity.class);	
		    		if (closeAfterAction != null && closeAfterAction.equalsIgnoreCase("true")) {
		    			finishActivity();
		    		}
			    	return;
		    		
		    	} else if (actionId.endsWith(ACTION_BROWSE_REMOTE)) {
		    		if (source != null) {
		    			handleSourceUrl(source);
		    			settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE));
		    		} else {
		    			persistSettings();
		    		}
		    		if (source != null) {
		    			handleSourceUrl(source);
		    		}
		    		launchChooser(settings, S3FileChooserActivity.class);	
		    		if (closeAfterAction != null && closeAfterAction.equalsIgnoreCase("true")) {
		    			finishActivity();
		    		}
			    	return;
		    		
		    	} else if (actionId.endsWith(ACTION_SYNC)) {
		    		if (source != null) {
		    			handleSourceUrl(source);
		    			settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE));
		    		} else {
		    			persistSettings();
		    		}
		    		if (source != null) {
		    			handleSourceUrl(source);
		    		}
		    		
		    		// syncCurrent applies the same pro-build and directory checks as the sync
		    		// button.
		    		syncCurrent();
		    		if (closeAfterAction != null && closeAfterAction.equalsIgnoreCase("true")) {
		    			finishActivity();
		    		}
			    	return;
		    		
		    	} else if (actionId.endsWith(ACTION_CONFIGURE_SYNC)){
		    		// Goes straight to the sync tab in the editor for the selected profile.
		    		showMissingDirectoriesError();
		    		if (closeAfterAction != null && closeAfterAction.equalsIgnoreCase("true")) {
		    			finishActivity();
		    		}
			    	return;
		    	}
			}
	    } else if (getIntent().getScheme() != null 
	    		&& android.content.Intent.ACTION_VIEW.equals(getIntent().getAction())) {
	        // Open from "Open in"
	    	getIntent().getData();
	    }
    	
    	
    	// Set UID if registred
    	String uidStr = getIntent().getStringExtra("s3.uid");
    	// An "s3.uid" extra is stored and persisted only when it differs from the saved UID,
    	// ignoring case.
    	if (uidStr != null) {
    		Logger.debug(TAG, "UID: "+uidStr);
    		if (!uidStr.equalsIgnoreCase(settings.getUid())) {
    			settings.setUid(uidStr);
    			persistSettings();
    		}
    	}
    	
    	// Trigger tip
	    String showTipStr = settings.getTip();
		// A tip is scheduled unless the tip setting is null or "false". The worker thread loads
		// the tips array and posts to a handler made on the UI thread, which shows the dialog 500
		// ms later.
		if (showTipStr != null && !showTipStr.equalsIgnoreCase("false")) {
			
	    	final Handler handler = new Handler(); 
	    	Thread thread = new Thread(){
	    		public void run(){
					// Display Tips
					final String[] tipChunks = getResources().getStringArray(R.array.tips_array);
					handler.postDelayed(new Runnable() {
				         public void run() {
				              showTip(tipChunks);
				         }
				    }, 500);
	    		}
	    	};
	    	thread.start();
		}
	     		 
	     
	   // Handle intent 
	   handleIntent(getIntent());
	}
	
	
	private void handleIntent(Intent intent){
	}
		
	
	private void handleSourceUrl(String source){
	}
	
	/**
	 * Does nothing before the first refreshSettings, while settings is still null.
	 */
	protected void persistSettings() {
		if (settings != null) {
			settings.save(getSharedPreferences("s3anywhere", MODE_PRIVATE));
		}
	}
	
	/**
	 * Open settings preferences for the given alias. 
	 * @param alias
	 */
	private void openS3Settings(String alias){
		// Request code 2: onActivityResult refreshes the lists whatever the result is.
		Intent intent = new Intent();
		intent.setClass(SettingsActivity.this, S3SettingsActivity.class);
		intent.putExtra("s3.alias", alias);
		startActivityForResult(intent, 2);
	}
	
	/**
	 * REmove settings form the given alias.
	 * @param str alias
	 */
	private void removeSettings(String alias, String s3Url, boolean isSyncUrl){
	
		// With a URL, the profile is removed at once on the calling thread and the lists are
		// refreshed. Without one, a confirmation dialog runs the removal through
		// RemoveClickListener, RemoveThread and RemoveFinishedRunnable, which keeps saveServer off
		// the UI thread. Every shown caller passes no URL and so takes this path.
		if (s3Url != null) {
			saveServer(alias, s3Url, isSyncUrl);
			// Call refresh after server save
			refreshSettings();
			
		} else {
			
		    AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
		    builder.setTitle(R.string.settings_remove_button);
		    builder.setMessage(MessageFormat.format(getString(R.string.settings_remove_confirm),alias));
		    builder.setPositiveButton(R.string.settings_ok_button, new RemoveClickListener(this, alias, s3Url, isSyncUrl));
		    builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
			});
		    builder.show();
		}
	}
	
	
	/**
	 * Launch a chooser for URL passed in settings.
	 * @param settings
	 * @param clazz
	 */
	private void relaunchChooser(S3ProfileSettings settings, Class clazz, FileEntry tfileToOpen, boolean finishCurrent) {
		// Only forwards the call; both launchChooser and the open-file request in initViews pass
		// through here.
		launchChooserWithFile(settings, clazz, tfileToOpen, finishCurrent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		Logger.debug(TAG, "onActivityResult");
		
		// Codes 1 and 3 only log and fall through to the refresh at the end. Codes 2, 5 and 97
		// return early, 2 after its own refresh. Code 98 returns only when registration was
		// requested. Code 6 imports and then refreshes. Any other code, such as 4 from the about
		// screen, returns without refreshing.
		if (requestCode == 1) {
			// Add new
			if (resultCode == RESULT_OK){
				Logger.info(TAG, "S3 settings add completed");
			} else {
				Logger.info(TAG, "Back from S3 add settings");
			}
		} else if (requestCode == 2) {
			// Refresh settings
			refreshSettings();
	        if (resultCode == RESULT_OK){
	        	Logger.info(TAG, "S3 settings edit completed");
	        } else {
	        	Logger.info(TAG, "Back from S3 edit settings");
	        }
	        return;
		} else if (requestCode == 3) {
	        if (resultCode == RESULT_OK){
	        	Logger.info(TAG, "S3 settings copy completed");
	        } else {
	        	Logger.info(TAG, "Back from S3 copy settings");
	        }
		} else if (requestCode == 97) {
			Logger.info(TAG, "Back from messages");
			return;
		} else if (requestCode == 5) {
			// Refresh settings
	        if (resultCode == RESULT_OK){
	        	Logger.info(TAG, "Options completed");
	        	if (data != null) {
	        		// With "open_register" set to "true", the result is left alone and the views
	        		// are not rebuilt.
	        		if (data.getStringExtra("open_register") != null && data.getStringExtra("open_register").equalsIgnoreCase("true")) {
	        			// Open Registration
	        			return;
	        		}
	        	} 
	        	
	        	// Options came back OK, so the whole screen is rebuilt rather than just refreshed.
	        	initViews();
	        } else {
	        	Logger.info(TAG, "Back options settings");
	        }
	        return;
	        
		} else if (requestCode == 98) {
			// Add new
			Logger.info(TAG, "Add new completed");
			if (data != null) {
        		if (data.getStringExtra("open_register") != null && data.getStringExtra("open_register").equalsIgnoreCase("true")) {
        			// Open Registration
        			return;
        		}
			}
			
	        
		} else if (requestCode == 6) {
			// Back from IO Activity import/export
			if (resultCode == RESULT_OK) {
				if (data != null) {
					// import settings
					Uri uri = data.getData();
					if (uri != null) {
						Logger.info(TAG, "Import from file: "+uri);
						String uriStr = uri.toString();
						if (uriStr.toLowerCase().startsWith("file://")) {
							File f = new File(URI.create(uriStr));
							importSettings(f);
						}
					}
					// Get string from dump intent extra if any
					Serializable dump = data.getSerializableExtra("s3anywhere");
					// importSettings acts on the dump only when it is a String, which is the form
					// it decrypts, or a File. Other Serializable types are ignored there.
					if (dump != null) {
						Logger.info(TAG, "Import from dump");
						importSettings(dump);
					}
				}
			} else {
				Logger.info(TAG, "Back import settings");
				return;
			}
		} else {
			return;
		}
		refreshSettings();
	}
	
	
	 @Override
	 public void onConfigurationChanged(final Configuration newConfig)
	    {
		 	Logger.debug(TAG, "onConfigurationChanged");
	        // Ignore orientation change
	        super.onConfigurationChanged(newConfig);
	        // While a sync is bound, onServiceConnected stores portrait or landscape here, and
	        // applying it again keeps the screen from rotating. -1 is
	        // SCREEN_ORIENTATION_UNSPECIFIED, which lets the screen rotate freely again.
	        if (requestedOrientation != -1) {
	        	// Force requested orientation
	        	Logger.debug(TAG, "Force orientation to: "+requestedOrientation);
	        	this.setRequestedOrientation(requestedOrientation);
	        } else {
	        	this.setRequestedOrientation(-1);
	        }
	 }
	
	
	/** Current Broadcasts receiver. */ 
	private SettingsReceiver receiver = null;
	
	
	/**
	 * Internal broadcast receiver for refreshing dialog.
	 *
	 */
	class SettingsReceiver extends BroadcastReceiver {
		/**
		 * Handler created in onCreate on the UI thread; only the network-state branch uses it.
		 */
		Handler handler = null;
		
		
		public SettingsReceiver(Handler handler) {
			super();
			this.handler = handler;
			Logger.debug(TAG, this+" installed");
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			Logger.debug(TAG, intent.getAction()+" starting ("+this+")");
			long t0 = System.currentTimeMillis();
			try {
				// A network change only redraws the grid with the current settings and rebuilds
				// the options menu. The added, removed and updated settings actions reload
				// everything through refreshSettings. A receiver registered this way gets
				// onReceive on the main thread, so refreshSettings can touch views directly.
				if (NetworkChangeHandler.ACTION_NETWORKSTATE_CHANGED.equals(intent.getAction())) {
					
					if (handler != null) {
						handler.post(new Runnable() {
					        public void run() {
					        	if (settingsAdapter != null) {
									settingsAdapter.setSettings(settings);
								    settingsAdapter.notifyDataSetChanged();
					        	}
					        	SettingsActivity.this.invalidateOptionsMenu();
					        }
						 });
					}
					
				} else {
					refreshSettings();
				}
			} catch(Exception e) {
				// Exceptions are logged and not rethrown, and the elapsed time is logged in both
				// cases.
				Logger.error(TAG, e.getMessage(), e);
			}
			long t1 = System.currentTimeMillis();
			Logger.debug(TAG, intent.getAction()+"("+this+") completed in "+(t1-t0)+"ms");
		}
	};

	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.debug(TAG, "onCreate");
		
		 // Registered here and unregistered in onDestroy, so it lives as long as the activity. It
		 // listens for the three settings actions and network state changes.
		 receiver = new SettingsReceiver(new Handler());
         IntentFilter filter = new IntentFilter();
         filter.addAction(ACTION_S3SETTINGS_ADDED);
         filter.addAction(ACTION_S3SETTINGS_REMOVED);
         filter.addAction(ACTION_S3SETTINGS_UPDATED);
         filter.addAction(NetworkChangeHandler.ACTION_NETWORKSTATE_CHANGED);
         // From Android 13 a receiver of the app's own broadcasts is registered as not exported.
         if (Build.VERSION.SDK_INT >= 33) {
        	 registerReceiver(receiver, filter, RECEIVER_NOT_EXPORTED);
         } else {
        	 registerReceiver(receiver, filter);
         }
		
		// initViews builds the UI and handles the launch intent, and the storage permission
		// request follows it.
		initViews();
		requestStoragePermission();
		
		MobileAds.initialize(this, new OnInitializationCompleteListener() {
			@Override
			public void onInitializationComplete(InitializationStatus initializationStatus) {
				
			}
		});
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		

		MenuItem menuItem = null;
		int groupId = 0;
		
		// Sync messages
		menuItem = menu.add(groupId, 4, 0, R.string.menu_syncall);
		menuItem.setIcon(R.drawable.syncall32);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		// Options panel
		menuItem = menu.add(groupId, 2, 0, R.string.menu_options);
		menuItem.setIcon(R.drawable.options32);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		
		// Info panel
		menuItem = menu.add(groupId, 1, 0, R.string.menu_about);
		AppUtils.tintMenuItem(this, menuItem);
		menuItem.setIcon(R.drawable.details24);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		// Exit panel
		menuItem = menu.add(groupId, 3, 0, R.string.menu_exit);
		menuItem.setIcon(R.drawable.exit24);
		AppUtils.tintMenuItem(this, menuItem); 
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		
		
		return true;
	}
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		Logger.debug(TAG, "onDestroy");
		// Enventually remove all registered listener
		unregisterReceiver(receiver);
		// cancelSync sets the sync status to 2. unbindSync then unbinds and nulls syncConnection,
		// which is why the field is checked again before the second call.
		if (syncConnection != null) {
			syncConnection.cancelSync();
		}
		if (syncConnection != null) {
			syncConnection.unbindSync();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		Logger.debug(TAG, "onNewIntent: "+this);
		// initViews and refreshSettings read getIntent(), not this new intent, so the needed
		// extras are copied into the current intent before initViews runs again without
		// setContentView.
		newIntentReceived = true;
	    String actionId = intent.getStringExtra("action_id");
	    if(actionId != null && (actionId.endsWith(ACTION_BROWSE_LOCAL) 
	    		|| actionId.endsWith(ACTION_BROWSE_REMOTE) 
	    		|| actionId.endsWith(ACTION_SYNC)
	    		|| actionId.endsWith(ACTION_CONFIGURE_SYNC))){
	        // Reuse intent action_ID
	        getIntent().putExtra("action_id", actionId);
	        
	        String source = intent.getStringExtra("x-source");
	        if (source != null) {
	        	getIntent().putExtra("x-source", source);
	        }
	        
	        String s3Url = intent.getStringExtra("s3_url");
	        if (s3Url != null) {
	        	getIntent().putExtra("s3_url", s3Url);
	        }
	        
	        initViews();
	    } else if (intent.getScheme() != null 
	    		&& android.content.Intent.ACTION_VIEW.equals(intent.getAction())) {
	        // Open from "Open in"
	    	Uri uri = intent.getData();
	        if (uri != null) {
	        	// Action and data are copied, and action_id becomes "none-" plus the current
	        	// millis, e.g. "none-12345", which ends with no action constant, so no plugin
	        	// action runs.
	        	getIntent().setAction(intent.getAction());
	        	getIntent().setData(intent.getData());
	        	
	        	// Change action ID to avoid plugin options execution
	        	getIntent().putExtra("action_id", "none-"+System.currentTimeMillis());
		        initViews();
	        }
	    }
	    
	    handleIntent(intent);
	    super.onNewIntent(intent);
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		
		int itemId = item.getItemId();
		// Ids 1 to 4 come from onCreateOptionsMenu; ids 6, 7 and 8 are also handled here.
		switch (itemId) {
			case 1:
				Intent intent1 = new Intent();
				intent1.setClass(this, AboutActivity.class);
				// onActivityResult ignores request code 4, so nothing refreshes when the about
				// screen returns.
				startActivityForResult(intent1, 4);
				return true;
			case 2:
				Intent intent2 = new Intent();
				intent2.putExtra("manageicons", this.manageIcons);
				intent2.setClass(this, OptionsActivity.class);
				// Request code 5: an OK result rebuilds the whole screen through initViews.
				startActivityForResult(intent2, 5);
				return true;
			case 3:
				finishActivity();
				
				return true;
			case 4:
				if (!AppUtils.isProBuild()) {
					new AppUtils(null).showPurchaseDialog(this);
				} else {
					// A null alias makes the service sync every profile.
					startSync(null);
				}
				return true;
				
			case android.R.id.home:
				finishActivity();
				return true;
			case 6:
				try {
					// Builds a support email that includes the device build fingerprint, or an
					// empty string when there is none. Any failure shows a toast instead.
					String fingerprint = Build.FINGERPRINT;
			    	String detailsMessage = MessageFormat.format(getString(R.string.options_support_email_content), "2.7.3",(fingerprint==null?"":fingerprint));
			    	 String email = "support@vendor.example";
			    	 String subject = getString(R.string.options_support_email_subject);
					AppUtils.sendEmail(this, email, subject, detailsMessage);
				} catch (Exception e) {
					Logger.error(TAG, e.getMessage(), e);
					String msg = MessageFormat.format(getString(R.string.options_support_error_label), "support@vendor.example");
					Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
				}
				return true;
				
			case 7:
					// Toggles the overall online mode. Offline with no network only reports the
					// disconnection. Offline with a network switches to online and refreshes.
					// Online switches to offline. The grid and the menu are then redrawn to show
					// the new state.
					int resId = 0;
					if (!AppUtils.isOnline(settings)) {
						if (!AppUtils.isNetworkAvailable(this)) {
							resId = R.string.sync_process_overall_online_error_disconnected;
						} else {
							// Switch to online
							AppUtils.savePreference(settings, this, "online");
							refreshSettings();
							resId = R.string.sync_process_overall_online;
						}
					} else {
						AppUtils.savePreference(settings, this, "offline");
						resId = R.string.sync_process_overall_offline;
					}
					Toast.makeText(this, getString(resId), Toast.LENGTH_SHORT).show();
					// Update connected status in icon item
					if (settingsAdapter != null) {
						settingsAdapter.setSettings(settings);
					    settingsAdapter.notifyDataSetChanged();
					}
					invalidateOptionsMenu();
					
					return true;
					
			case 8:
						
				return true;
			
			
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	/**
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode,
	                                       String permissions[], int[] grantResults) {
	    switch (requestCode) {
	        // Answer to the request made in requestStoragePermission. A denial only logs and shows
	        // a toast, and nothing is retried.
	        case 999: {
	            // If request is cancelled, the result arrays are empty.
	            if (grantResults.length > 0
	                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	                // Permission granted
	            	Logger.info(TAG, "WRITE_EXTERNAL_STORAGE permission allowed");
	            } else {
	            	Logger.info(TAG, "WRITE_EXTERNAL_STORAGE permission still denied");
	            	Toast.makeText(this, getString(R.string.permissions_write_required), Toast.LENGTH_LONG).show();
	            }
	            return;
	        }
	    }
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		
		Logger.debug(TAG, "onRestart");
		// Preferences are reloaded into the existing settings object. A full refreshSettings runs
		// only when the profile went from offline to online; otherwise the grid is just redrawn.
		// Nothing is reloaded before the first refreshSettings.
		if (settingsAdapter != null && settings != null) {
			boolean oldOnline = AppUtils.isOnlineAndNetwork(settings, this);
			
			
			// Reload preferences on restart
			settings.load(getSharedPreferences("s3anywhere", MODE_PRIVATE));
			
			settingsAdapter.setSettings(settings);
			if (!oldOnline && AppUtils.isOnlineAndNetwork(settings, this)) {
				// Force refresh full settings
				this.refreshSettings();	
			} else {
				settingsAdapter.notifyDataSetChanged();
			}
			
			
		}
		invalidateOptionsMenu();
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
	}
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
	}

	/**
	 * Connection with the sync service if running.
	 *
	 */
	class SyncServiceConnection implements ServiceConnection {
		/**
		 * Service taken from the binder. It is null until onServiceConnected and again after
		 * onServiceDisconnected.
		 */
		SyncService service = null;
		SyncDialogPresenter progressListener = null;
		RequestHandler listener = null;
		/**
		 * The same intent that was bound; it is passed to startService and stored in the sync
		 * summary.
		 */
		Intent intent = null;
		
	
		/**
		 * Progress events go to a SyncDialogPresenter that posts through the UI handler. A
		 * TYPE_DEFAULT request also unbinds and posts refreshSettings through that same handler.
		 */
		SyncServiceConnection(final Handler handler, Intent i) {
			super();
			this.intent = i;
			progressListener = new SyncDialogPresenter(SettingsActivity.this, handler);
			listener = new RequestHandler() {
				@Override
				public void handle(TransferRequest request) {
					if (progressListener != null) {
						progressListener.handleEvent(request);
					}
					if (request.getType() == TransferRequest.TYPE_DEFAULT){
						unbindSync();
						handler.post(new Runnable() {
					        public void run() {
					        	refreshSettings();
					        }
						 });
					}
					
				}
			};
		}
		
		/**
		 * Sets status 2 on the service's sync summary, and does nothing before the service is
		 * connected.
		 */
		public void cancelSync() {
			if (service != null) {
				service.getSyncSummary().setStatus(2);
			}
		}
		
		/**
		 * Works on the outer syncConnection field. Once that field is null, later calls do
		 * nothing, so the second call from onDestroy after the listener has unbound is a no-op.
		 */
		public void unbindSync() {
			if (syncConnection != null) {
				Logger.debug(TAG, "unbindService: "+syncConnection);
				if (service != null) {
					service.removeListener(listener);
				}
				unbindService(syncConnection);
				// Restore initial orientation
				requestedOrientation = -1;
				syncConnection = null;
			}
		}
		
		
		@Override
		public void onServiceConnected(ComponentName cls, IBinder android) {
			// Registers the listener, sets status 1 and the intent on the sync summary, and locks
			// the current orientation through requestedOrientation. startService then keeps the
			// service running apart from this binding.
			service = ((SyncService.LocalBinder)android).getService();
			Logger.debug(TAG, "onServiceConnected: "+service);
			// Set activity class refresh in calling Activity
			service.setActivityClass(SettingsActivity.class);
			service.addListener(listener);
			service.getSyncSummary().setStatus(1);
			service.getSyncSummary().setIntent(intent);
			
			// Set orientation
			int orientation = getResources().getConfiguration().orientation;
	        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
	        	requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
	        } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
	        	requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	        }
	        Logger.debug(TAG, "Initial orientation:"+requestedOrientation);
	        
			startService(intent);
			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Drops the listener and the orientation lock; syncConnection stays set until
			// unbindSync clears it.
			Logger.debug(TAG, "onServiceDisconnected: "+service);
			service.removeListener(listener);
			// Restore initial orientation
			requestedOrientation = -1;
			service = null;		
		}
		
	}
	
	
}
