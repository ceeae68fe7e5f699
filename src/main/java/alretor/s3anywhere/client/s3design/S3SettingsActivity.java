/*
 * Edits one S3 connection profile on three tabs. initViews builds the spinners, the schedule
 * dialog, the pickers and the button handlers, then calls loadSettings. loadSettings fills the
 * form from the S3ProfileSettings stored under the given alias in the "s3anywhere" preferences, or
 * under a new time-based alias when none is given. The settings field is the shared state:
 * loadSettings replaces it, the region listener, the URL chooser and the expert results write into
 * it, and saveFromForm copies the form back into it and saves it. A save runs SaveClickListener,
 * possibly promptForAlias, then saveIfValid, showSaveResult and saveFromForm, and picker results
 * come back through onActivityResult by request code.
 */
package alretor.s3anywhere.client.s3design;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.MediaStoreUtil;
import app.s3.config.S3Config;
import alretor.s3anywhere.PickFileChooserActivity;
import alretor.s3anywhere.PickS3FileChooserActivity;
import alretor.s3anywhere.R;
import alretor.s3anywhere.SyncService;
import alretor.s3anywhere.media.MediaScanHelper;
import alretor.s3anywhere.widget.SyncWidgetProvider;
import alretor.transfer.client.filechooser.FileEntry;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;

/**
 * Manage the settings for a single S3 connection.
 */
public class S3SettingsActivity extends Activity {
	private static final String TAG = S3SettingsActivity.class.getName();	
	/**
	 * Profile being edited. It is package-visible so SaveClickListener can validate the bucket and
	 * clear the schedule on it. It stays null until initViews has run loadSettings, and each
	 * loadSettings call replaces it with a fresh object.
	 */
	S3ProfileSettings settings = null;
	private ArrayAdapter<CharSequence> aclAdapter = null;
	private Spinner aclSpinner = null;
	private ArrayAdapter<CharSequence> locationAdapter = null;
	private Spinner locationSpinner = null;
	private ArrayAdapter<CharSequence> syncTypeAdapter = null;
	private Spinner syncTypeSpinner = null;
	private ArrayAdapter<CharSequence> connectModeAdapter = null;
	private Spinner connectModeSpinner = null;
	private ArrayAdapter<CharSequence> retryAdapter = null;
	private Spinner retrySpinner = null;
	/**
	 * Holds the chosen schedule interval index, time offset and selected time text. loadSettings
	 * restores these values into it and saveFromForm reads them back, so both must use the same
	 * scheduleIntervals keys.
	 */
	private ScheduleAdapter scheduleAdapter = null;
	/**
	 * Created in initViews and shown by scheduleButton. loadSettings restores the schedule only
	 * when both this dialog and scheduleAdapter already exist.
	 */
	private AlertDialog scheduleDialog = null;
	private Button scheduleButton = null;

	/**
	 * Returns -1 for null and for text that Long.parseLong rejects. For example "15" gives 15,
	 * while "" and "abc" give -1. Callers cast the result to int.
	 */
	private long parseLongOrDefault(String value) {
		if (value != null) {
			try {
				return Long.parseLong(value);
			} catch (NumberFormatException e) {
				return -1;
			}
		}
		return -1;
	}
	
	/**
	 * Builds a PICK intent for PickS3FileChooserActivity that browses the endpoint currently typed
	 * in the form, not the saved profile. It passes the bucket and both keys as extras and limits
	 * the list to folders. Both remote-dir buttons use it, with request codes 8 and 6.
	 */
	private Intent buildRemotePickIntent() {
		Intent pickIntent = new Intent();
		pickIntent.setAction("android.intent.action.PICK");
		
		// The hint toast is a side effect of building the intent, so it appears on every remote
		// browse click, before the chooser opens.
		Toast.makeText(S3SettingsActivity.this, getString(R.string.sync_settings_remotedir_info), Toast.LENGTH_SHORT).show();

		String url = ((EditText) findViewById(R.id.s3_url)).getText().toString();
		String bucket = ((EditText) findViewById(R.id.s3_bucket)).getText().toString();
		String accessKeyId = ((EditText) findViewById(R.id.s3_accesskeyid)).getText().toString();
		String secretKey = ((EditText) findViewById(R.id.s3_secretkey)).getText().toString();
		// The raw URL field becomes the data Uri. The custom directory MIME type goes with the
		// chooser class set at the end of this method.
		pickIntent.setDataAndType(Uri.parse(url), "vnd.android.cursor.dir/alretor.s3anywhere.uri");
		pickIntent.putExtra("s3_bucket",bucket);
		pickIntent.putExtra("s3_keyid",accessKeyId);
		pickIntent.putExtra("s3_key",secretKey);
		pickIntent.putExtra("explorer_title",getString(R.string.sync_settings_remotedir_title));
		/* Semi-transparent black */
		pickIntent.putExtra("browser_list_background_color", "99000000");
		pickIntent.putExtra("typefilter", "folders_only");
		pickIntent.setClassName(S3SettingsActivity.this, PickS3FileChooserActivity.class.getName());
		return pickIntent;
	}
	
	/**
	 * Close current activity
	 */
	public void closeSettings(){
		// Finishes without saving anything. The action bar home button, the hidden Back buttons
		// and the OK of a successful save all close the screen this way.
		finish();			
	}

	/**
	 * Warn before saving a mirror sync that deletes discrepancies on the sdcard root, then save.
	 * @param alias
	 */
	public void saveIfValid(final String alias) {
		// Both paths are lower-cased with Locale.US so that "SDCARD" matches too. Only the end of
		// the local path is tested: "/mnt/sdcard" and "/mnt/sdcard/" match, but
		// "/mnt/sdcard/music" does not.
		String synclocaldir = ((EditText) findViewById(R.id.sync_settings_localdir_path_id)).getText().toString().toLowerCase(Locale.US);
		String syncremotedir = ((EditText) findViewById(R.id.sync_settings_remotedir_path_id)).getText().toString().toLowerCase(Locale.US);
		CheckBox cbdiscrepancies = (CheckBox) findViewById(R.id.sync_settings_discrepancies_id);
		// The spinner position is used directly as the mirrorModes key, the same mapping that
		// loadSettings uses when it selects a position from a stored type.
		String syncType = S3ProfileSettings.mirrorModes.get(syncTypeSpinner.getSelectedItemPosition());
		// Saves at once unless all four conditions hold: the local dir ends in sdcard, the remote
		// dir is non-empty, delete discrepancies is checked and the type is mirrorremote. Example:
		// "/sdcard", "backup", box checked and mirrorremote show the warning; unchecking the box
		// saves directly.
		if((!synclocaldir.endsWith("sdcard") && !synclocaldir.endsWith("sdcard" + "/")) || syncremotedir == null || syncremotedir.length() <= 0 || !cbdiscrepancies.isChecked() || !syncType.equals("mirrorremote")){
			showSaveResult(alias);
		}
		else{
			AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
			builder.setTitle(R.string.s3_settings_save_button);
			builder.setMessage(MessageFormat.format(getString(R.string.sync_settings_localdir_forbidden), "sdcard"));
			// The warning has only an OK button, which goes on to save, so it informs but does not
			// block. Cancelling the dialog with the back key skips the save entirely.
			builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					showSaveResult(alias);
				}
			});
			builder.show();
		}
	}

	/**
	 * One-button message dialog whose OK handler does nothing. It reports validation errors while
	 * the form stays open for correction.
	 */
	protected void showAlert(String title, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				return;
			}
		});
		AlertDialog alert = builder.show();
	}

	/**
	 * Asks for a profile name, prefilled with the bucket text. On OK a non-empty name with no
	 * comma goes to saveIfValid. An empty name or one such as "a,b" shows an error alert instead,
	 * and the user has to press Save again to retry.
	 */
	public void promptForAlias() {
		// Inflate the alias prompt view
		LayoutInflater li = LayoutInflater.from(S3SettingsActivity.this);
		View promptsView = li.inflate(R.layout.singletext_dialog, null);
		TextView text = (TextView) promptsView.findViewById(R.id.dialog_text);
		text.setText(getString(R.string.s3_settings_save_label));
		final EditText dialogEdit = (EditText) promptsView.findViewById(R.id.dialog_edit);
		final String bucket = ((EditText) findViewById(R.id.s3_bucket)).getText().toString();
		if(bucket != null){
			dialogEdit.setText(bucket);
			AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
			builder.setIcon(null);
			builder.setTitle(null);
			builder.setView(promptsView);
			builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String alias = dialogEdit.getText().toString();
					if(alias !=null && alias.length() > 0){
						// A name with any comma is refused here with the separator error message.
						if(alias.indexOf(",") == -1){
							saveIfValid(alias);
						}
						else{
							String message  = getString(R.string.s3_settings_save_separator_error);
							showAlert(S3SettingsActivity.this.getString(R.string.s3_settings_save_button),message);		
						}
					}
					else{
						String message  = getString(R.string.s3_settings_save_error);
						showAlert(S3SettingsActivity.this.getString(R.string.s3_settings_save_button),message);		
					}
				}
			});
			AlertDialog alert = builder.show();
		}
		else{
			String message = getString(R.string.s3_settings_url_error);
			showAlert(getString(R.string.s3_settings_save_button),message);		
		}
	}

	/**
	 * Load settings associated to a given alias and store them into current form.
	 * @param alias
	 */
	protected void loadSettings(String alias){
		// A new object replaces the previous one, so any values set on the old object by the
		// expert screen or the URL chooser are dropped.
		settings = new S3ProfileSettings();
		boolean defaultSettings = false;
		// With no alias, the current time in milliseconds becomes the alias, and defaultSettings
		// marks this new-profile case for the local-dir default below.
		if(alias == null){
			alias = String.valueOf(System.currentTimeMillis());
			defaultSettings = true;
		}
		settings.load(this.getSharedPreferences("s3anywhere", MODE_PRIVATE), alias);
		
		
		((EditText) findViewById(R.id.s3_url)).setText(settings.getUrl());
		((EditText) findViewById(R.id.s3_bucket)).setText(settings.getBucket());
		((EditText) findViewById(R.id.s3_accesskeyid)).setText(settings.getAccessKeyId());
		((EditText) findViewById(R.id.s3_secretkey)).setText(settings.getSecretKey());

		EditText localhomeview = (EditText) findViewById(R.id.s3_local_dir);
		String localdir = settings.getLocalDir();
		// Only a new profile with no stored local dir gets a default folder, taken from
		// AppUtils.fromSettings when it returns an entry. This branch also sets virtual host to
		// "false" for such profiles.
		if(defaultSettings && (localdir == null || localdir.length() == 0)){
			FileEntry fe = AppUtils.fromSettings(this, settings);
			if (fe != null) {
				localdir = fe.getAbsolutePath();
			}
			settings.setVirtualHost("false");
		}	
		
		// localdir may still be null or empty here. setS3LocalDir passes it to
		// AppUtils.applyPathView together with the field and its label.
		setS3LocalDir(localdir);

		((EditText) findViewById(R.id.s3_remote_dir)).setText(settings.getRemoteDir());
		
		// ACL
		String acl = settings.getAcl();
		// The ACL spinner is matched on the exact item text. A stored value missing from the
		// settings_acl array leaves the spinner where it was.
		if(acl != null && this.aclAdapter != null && aclSpinner != null){
			for(int i=0;i<this.aclAdapter.getCount();i++){
				Object o = this.aclAdapter.getItem(i);
				if(o.toString().equals(acl)){
					aclSpinner.setSelection(i);
					break;
				}
			}
		}

		// Location
		String l = S3Config.regionNames.get(settings.getRegion());
		if(l != null && this.locationAdapter != null && locationSpinner != null){
			for(int i=0;i<this.locationAdapter.getCount();i++){
				Object o = this.locationAdapter.getItem(i);
				if(o.toString().equals(l)){
					locationSpinner.setSelection(i);
					break;
				}
			}
		}
		// Delay options
		String delay = settings.getRetry();
		// delayOptions keys are used as spinner positions. This matches because initViews adds one
		// retry row per key in the map's iteration order, so the keys must run 0..n-1 in that
		// order. A stored value with no match selects row 0.
		if(delay != null && this.retryAdapter != null){
			boolean found = false;
			Iterator<Integer> it =S3ProfileSettings.delayOptions.keySet().iterator();
			while(it.hasNext()){
				int key = it.next();
				String value = S3ProfileSettings.delayOptions.get(key);
				if(value.equals(delay)){
					retrySpinner.setSelection(key);
					found = true;
					break;
				}
			}
			if(!found){
				retrySpinner.setSelection(0);
			}
		}
		
		CheckBox cb = (CheckBox) findViewById(R.id.s3_resume);
		// getResume must not return null here. Only "true", in any case, checks the box.
		if(settings.getResume().equalsIgnoreCase("true")){
			cb.setChecked(true);
		}
		else{
			cb.setChecked(false);
		}
		// Notification
		CheckBox nt = (CheckBox) findViewById(R.id.s3_notification_checkbox_id);
		// Notification defaults to on. Only an explicit "false", in any case, unchecks it, and
		// null or any other text leaves it checked.
		if(settings.getNotification() != null && settings.getNotification().equalsIgnoreCase("false")){
			nt.setChecked(false);
		}else {
			nt.setChecked(true);
		}
		// Bucket creation
		CheckBox bt = (CheckBox) findViewById(R.id.s3_bucketcreation);
		// The box is checked only when getEndpoint returns "ifneeded" in any case. saveFromForm
		// writes "ifneeded" or "false" through setBucketCreation.
		if(settings.getEndpoint().equalsIgnoreCase("ifneeded")){
			bt.setChecked(true);
		}
		else{
			bt.setChecked(false);
		}

		// Sync Type
		String syncType = settings.getSyncType();
		// This uses the same key-as-position rule as the retry spinner, here with mirrorModes and
		// the sync_types array. Unknown types select row 0.
		if(syncType != null && this.syncTypeAdapter != null){
			boolean found = false;
			Iterator<Integer> it =S3ProfileSettings.mirrorModes.keySet().iterator();
			while(it.hasNext()){
				int key = it.next();
				String value = S3ProfileSettings.mirrorModes.get(key);
				if(value.equals(syncType)){
					syncTypeSpinner.setSelection(key);
					found = true;
					break;
				}
			}
			if(!found){
				syncTypeSpinner.setSelection(0);
			}
		}		
		


		// Sync mode
		String connectMode = settings.getSyncConnectMode();
		// Uses the same rule with availabilityModes. initViews hides this spinner's row, but its
		// value is still loaded here and written back by saveFromForm.
		if(connectMode != null && this.connectModeAdapter != null){
			boolean found = false;
			Iterator<Integer> it =S3ProfileSettings.availabilityModes.keySet().iterator();
			while(it.hasNext()){
				int key = it.next();
				String value = S3ProfileSettings.availabilityModes.get(key);
				if(value.equals(connectMode)){
					connectModeSpinner.setSelection(key);
					found = true;
					break;
				}
			}
			if(!found){
				connectModeSpinner.setSelection(0);
			}
		}

		// Setup provided entries for "schedule"
        String schedule = settings.getSyncSchedule();
        // A missing or non-numeric offset becomes -1, which means no time slot is chosen. Any
        // other negative value is also normalised to -1.
        int offset = (int) parseLongOrDefault(settings.getSyncScheduleOffset());
        if (offset < 0) {
        	offset = -1;
        }
		// Needs the adapter and dialog that initViews creates. A null schedule leaves the adapter
		// untouched.
		if (schedule != null && scheduleAdapter != null && scheduleDialog != null) {
			boolean found = false;
			Iterator<Integer> it = S3ProfileSettings.scheduleIntervals.keySet().iterator();
			while (it.hasNext()) {
				int key = it.next();
				String value = S3ProfileSettings.scheduleIntervals.get(key);
				if (value.equals(schedule)) {
					scheduleAdapter.setScheduleIndex(key);
					scheduleAdapter.setOffset(offset);
					// The schedule string is also parsed as a number to build the time choices for
					// that interval, and the offset indexes them. For example, offset 2 with five
					// options selects options[2], while offset -1 or 5 leaves the value unset.
					String[] options = scheduleAdapter.buildTimeOptions((int) parseLongOrDefault(schedule));
					if (options != null && offset >= 0 && offset < options.length) {
						scheduleAdapter.setSelectedValue(options[offset]);
					}
					scheduleAdapter.selectSchedule(key);
					found = true;
					break;
				}
			}
			// An unknown stored schedule falls back to entry 0. It keeps the parsed offset but
			// clears the selected time text.
			if (!found) {
				scheduleAdapter.setScheduleIndex(0);
				scheduleAdapter.setOffset(offset);
				scheduleAdapter.setSelectedValue((String)null);
				scheduleAdapter.selectSchedule(0);
			}
		}
		

		// Sync root abs local directory
		EditText localdirview = (EditText) findViewById(R.id.sync_settings_localdir_path_id);
		// Unlike the S3 local dir above, the sync local dir gets no default and is shown exactly
		// as stored.
		localdir = settings.getSyncLocalDir();
		setSyncLocalDir(localdir);
		((EditText) findViewById(R.id.sync_settings_remotedir_path_id)).setText(settings.getSyncRemoteDir());

		// Sync include directories
		CheckBox db = (CheckBox) findViewById(R.id.sync_settings_includedirectories_id);
		// The sync checkboxes compare their stored strings directly, so the getters must return
		// non-null values. "true", "wifi" and "powerconnected", in any case, check the matching
		// box, and anything else unchecks it.
		if(settings.getSyncIncludeDirectories().equalsIgnoreCase("true")){
			db.setChecked(true);
		}
		else{
			db.setChecked(false);
		}

		// Delete discrepancies
		CheckBox cbdiscrepancies = (CheckBox) findViewById(R.id.sync_settings_discrepancies_id);
		if(settings.getSyncDeleteDiscrepancies().equalsIgnoreCase("true")){
			cbdiscrepancies.setChecked(true);
		}
		else{
			cbdiscrepancies.setChecked(false);
		}

		// Network connectivity
		CheckBox wf = (CheckBox) findViewById(R.id.sync_settings_network_connectivity_id);
		// saveFromForm writes "wifi" or an empty string for this box, and "powerconnected" or an
		// empty string for power below.
		if(settings.getSyncNetwork().equalsIgnoreCase("wifi")){
			wf.setChecked(true);
		}
		else{
			wf.setChecked(false);
		}

		// Power connectivity
		CheckBox ps = (CheckBox) findViewById(R.id.sync_settings_power_connectivity_id);
		if(settings.getSyncPower().equalsIgnoreCase("powerconnected")){
			ps.setChecked(true);
		}
		else{
			ps.setChecked(false);
		}
	}	

	/**
	 * Both path helpers return the FileEntry from AppUtils.applyPathView and also update the field
	 * and its label. The last flag is false for the S3 local dir and true for the sync local dir.
	 */
	private FileEntry setS3LocalDir(String localdir) {
		return AppUtils.applyPathView(localdir, S3SettingsActivity.this, this.findViewById(R.id.s3_local_dir), this
				.findViewById(R.id.s3_local_dir_label_id), false);
	}

	private FileEntry setSyncLocalDir(String localdir) {
		return AppUtils.applyPathView(localdir, S3SettingsActivity.this, findViewById(R.id.sync_settings_localdir_path_id), findViewById(R.id.sync_settings_localdir_path_label_id), true);
	}

	/**
	 * Set views.
	 */
	public void initViews() {
		// The window flags are set before setContentView. Blur-behind is requested only when
		// AppUtils.forceLocale is true.
		if(AppUtils.forceLocale){
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		setContentView(R.layout.s3settings);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);			
	    TabHost tabs=(TabHost)findViewById(R.id.s3_tabhost);
	    // The host is looked up by id rather than through a TabActivity, so setup must run before
	    // the tabs are added at the end of this method.
	    tabs.setup();
	    ActionBar actionBar = getActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setDisplayShowTitleEnabled(true);
		}
	    setTitle(R.string.s3_settings_title_label);
	    
	    // setup acl spinner
	    this.aclSpinner = (Spinner) findViewById(R.id.s3_acl);
	    this.aclAdapter = ArrayAdapter.createFromResource(this, R.array.settings_acl, android.R.layout.simple_spinner_item);
	    this.aclAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    this.aclSpinner.setAdapter(aclAdapter);
	    
	    // setup retry spinner
	    this.retrySpinner = (Spinner) findViewById(R.id.s3_retry);
	    this.retryAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item);
	    this.retryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    // Adds one retry row per delayOptions entry in iteration order, and loadSettings and
	    // saveFromForm rely on this position mapping. A "0" value shows the disabled label, and
	    // any other value is formatted into the retry text together with a fixed 20.
	    Set<Integer> keys = S3ProfileSettings.delayOptions.keySet();
	    Iterator<Integer> it = keys.iterator();
		while(it.hasNext()){
			Integer key = it.next();
			String value = S3ProfileSettings.delayOptions.get(key);
			if(value.equalsIgnoreCase("0")){
				this.retryAdapter.add(this.getString(R.string.s3_settings_retry_disabled));
			}else  {
				String s = MessageFormat.format(S3SettingsActivity.this.getString(R.string.s3_settings_retry_value),
						value, "20");
				this.retryAdapter.add(s);
			}			
		}
	    this.retrySpinner.setAdapter(retryAdapter);
	    
	    // setup sync type spinner
	    this.syncTypeSpinner = (Spinner) findViewById(R.id.sync_type);
	    this.syncTypeAdapter = ArrayAdapter.createFromResource(this, R.array.sync_types, android.R.layout.simple_spinner_item);
	    this.syncTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    this.syncTypeSpinner.setAdapter(syncTypeAdapter);

	    // setup sync connectivity spinner
	    this.connectModeSpinner = (Spinner) findViewById(R.id.sync_connectmode);
	    this.connectModeAdapter = ArrayAdapter.createFromResource(this, R.array.sync_connectmodes, android.R.layout.simple_spinner_item);
	    this.connectModeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    this.connectModeSpinner.setAdapter(connectModeAdapter);

	    // setup sync interval button
	    String[] schedules = getResources().getStringArray(R.array.sync_schedules);
	    String[] weekDays = getResources().getStringArray(R.array.sync_schedules_days);
	    this.scheduleAdapter = new ScheduleAdapter(this, R.layout.syncrow, R.id.sync_period_id, schedules, weekDays);
	    scheduleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    scheduleButton = (Button) findViewById(R.id.sync_schedule);
		// The rows are refreshed before each show so the dialog reflects the adapter's current
		// selection.
		scheduleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				scheduleAdapter.notifyDataSetChanged();
				scheduleDialog.show();
			}
		});
	    AlertDialog.Builder scheduleDialogBuilder = new AlertDialog.Builder(S3SettingsActivity.this);
	    scheduleDialogBuilder.setTitle(R.string.sync_settings_schedule_prompt);
	    // No row is checked initially (-1). A click first dismisses the dialog, then records the
	    // chosen row through selectSchedule.
	    scheduleDialogBuilder.setSingleChoiceItems(scheduleAdapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
	            dialog.dismiss();
	            scheduleAdapter.selectSchedule(item);
			}
	    });
	    // scheduleDialog is assigned here after the button listener was registered. The listener
	    // reads the field only when clicked, which is after this assignment.
	    scheduleDialog = scheduleDialogBuilder.create();
	    scheduleAdapter.setSummaryView(scheduleButton);
	    scheduleAdapter.setDialog(scheduleDialog);


	    // setup location spinner
	    this.locationSpinner = (Spinner) findViewById(R.id.s3_location);
	    // The location rows are the regionNames display values in the map's order. Saving maps a
	    // selected name back to its key by scanning the same map.
	    String[] regionNames = S3Config.regionNames.values().toArray(new String[0]);
	    this.locationAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, regionNames);
	    this.locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	    this.locationSpinner.setAdapter(locationAdapter);
	    // Choosing a region whose key is in the list below sets signature V4 to "true" in
	    // settings. Picking another region never resets it. Selections made by loadSettings also
	    // reach this listener.
	    this.locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	        public void onItemSelected(AdapterView<?> a, View view, int position, long id) {  
	        	// Reverse lookup from display name to region key by scanning every map entry.
	        	String receivedLocationName = (String) locationSpinner.getItemAtPosition(position);
	        	Set<String> keys = S3Config.regionNames.keySet();
	            Iterator<String> locationIterator = keys.iterator();
		        while(locationIterator.hasNext()) {
		        	String key = locationIterator.next();
		        	String value = S3Config.regionNames.get(key);
		            if(value.equals(receivedLocationName)){
		            	// These regions require signature V4
		            	if("eu-central-1".equals(key) || "us-east-2".equals(key) || "me-south-1".equals(key) || "eu-north-1".equals(key) || "eu-west-3".equals(key) || "cn-northwest-1".equals(key) || "cn-north-1".equals(key) || "ap-northeast-3".equals(key) ||  "ap-east-1".equals(key) || "ap-northeast-2".equals(key) ||"ap-south-1".equals(key) || "ca-central-1".equals(key) || "eu-west-2".equals(key)) {
		    				settings.setSignatureV4("true");
				    	    Logger.info(TAG, "Signature V4 enabled for " + key);
		            	}
	            	}
	        	}

	        }

	        // Do nothing but must be implemented
	        public void onNothingSelected(AdapterView<?> arg0) {}

	    }); 


		final String alias = getIntent().getStringExtra("s3.alias");
		final String copysource = getIntent().getStringExtra("s3.copy");

		findViewById(R.id.s3_url_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Maps the typed URL to the index of its preset in the settings_url array, so the
				// chooser opens with that row checked. Matching ignores case but is otherwise
				// exact, so a trailing slash does not match, and any other text keeps -1, which
				// means no row is checked.
				String url = ((EditText) findViewById(R.id.s3_url)).getText().toString();
				// Check selection
				int servertype = -1;
				if(url != null){
					if(url.equalsIgnoreCase("http://s3.amazonaws.com")){
						servertype = 0;
					}
					else if(url.equalsIgnoreCase("https://s3.amazonaws.com")){
						servertype = 1;
					}
					else if(url.equalsIgnoreCase("http://cs.hosteurope.de")){
						servertype = 2;
					}
					else if(url.equalsIgnoreCase("https://cs.hosteurope.de")){
						servertype = 3;
					}
					else if(url.equalsIgnoreCase("https://s3.hidrive.strato.com")){
						servertype = 4;
					}
					else if(url.equalsIgnoreCase("https://s3.wasabisys.com")){
						servertype = 5;
					}
					else if(url.equalsIgnoreCase("https://s3.us-east-2.wasabisys.com ")){
						servertype = 6;
					}
					else if(url.equalsIgnoreCase("https://s3.us-west-1.wasabisys.com")){
						servertype = 7;
					}
					else if(url.equalsIgnoreCase("https://s3.eu-central-1.wasabisys.com")){
						servertype = 8;
					}
					else if(url.equalsIgnoreCase("https://s3.us-west-000.backblazeb2.com")){
						servertype = 9;
					}
					else if(url.equalsIgnoreCase("https://s3.us-west-001.backblazeb2.com")){
						servertype = 10;
					}
					else if(url.equalsIgnoreCase("https://s3.us-west-002.backblazeb2.com")){
						servertype = 11;
					}
					else if(url.equalsIgnoreCase("https://s3.eu-central-003.backblazeb2.com")){
						servertype = 12;
					}
					else if(url.equalsIgnoreCase("http://storage.googleapis.com")){
						servertype = 13;
					}
					else if(url.equalsIgnoreCase("https://storage.googleapis.com")){
						servertype = 14;
					}
				}

				final AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
				builder.setTitle(R.string.s3_settings_url_storage_label);
				builder.setSingleChoiceItems(R.array.settings_url, servertype, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						// Rows 0 to 14 write the matching preset URL, mirroring the mapping above.
						// Rows 9 to 12 also set signature V4 to "true", and the other rows leave
						// it unchanged.
						if(item >= 0 && item <= 14){
							EditText url = (EditText) findViewById(R.id.s3_url);
							if(item ==14) {
								url.setText("https://storage.googleapis.com");

							} else if(item ==13) {
								url.setText("http://storage.googleapis.com");

							} else if(item ==12) {
								url.setText("https://s3.eu-central-003.backblazeb2.com");
								settings.setSignatureV4("true");
							} else if(item ==11) {
								url.setText("https://s3.us-west-002.backblazeb2.com");
								settings.setSignatureV4("true");
							} else if(item ==10) {
								url.setText("https://s3.us-west-001.backblazeb2.com");
								settings.setSignatureV4("true");
							} else if(item ==9) {
								url.setText("https://s3.us-west-000.backblazeb2.com");
								settings.setSignatureV4("true");
							} else if(item ==8) {
								url.setText("https://s3.eu-central-1.wasabisys.com");
							} else if(item ==7) {
								url.setText("https://s3.us-west-1.wasabisys.com");
							} else if(item ==6) {
								url.setText("https://s3.us-east-2.wasabisys.com ");
							} else if(item ==5) {
								url.setText("https://s3.wasabisys.com");
							} else if(item ==4) {
								url.setText("https://s3.hidrive.strato.com");
							} else if(item ==3) {
								url.setText("https://cs.hosteurope.de");
							} else if(item ==2) {
								url.setText("http://cs.hosteurope.de");
							} else if(item ==1) {
								url.setText("https://s3.amazonaws.com");
							} else {
								url.setText("http://s3.amazonaws.com");
							}							
						}
						dialog.dismiss();
					}
				});
				builder.show();
			}
		});
		
		// Each of the three tabs has its own Save and Back buttons, and each kind shares one
		// listener. The Back buttons are wired but hidden, so the screen is closed from the action
		// bar or after a successful save.
		View save = findViewById(R.id.s3_settings_button_save);
		View save2 = findViewById(R.id.s3_settings_button_save2);
		View save3 = findViewById(R.id.s3_settings_button_save3);
		// The alias and copy extras are captured at this point. The listener checks the bucket
		// name, then either asks for an alias or saves under the current one.
		View.OnClickListener saveListener = new SaveClickListener(this, alias, copysource);
		save.setOnClickListener(saveListener);
		save2.setOnClickListener(saveListener);
		save3.setOnClickListener(saveListener);
		
		View back = findViewById(R.id.s3_settings_button_back);
		View back2 = findViewById(R.id.s3_settings_button_back2);
		View back3 = findViewById(R.id.s3_settings_button_back3);
		View.OnClickListener backListener = new View.OnClickListener() {
			public void onClick(View v) {
				closeSettings();
			}
		};
		back.setOnClickListener(backListener);
		back2.setOnClickListener(backListener);
		back3.setOnClickListener(backListener);
		back.setVisibility(View.GONE);
		back2.setVisibility(View.GONE);
		back3.setVisibility(View.GONE);

		// The S3 local folder picker starts at the profile location from AppUtils.fromSettings,
		// which must not be null here. Its result returns as request 7.
		View browseinternal = findViewById(R.id.s3_settings_localpath_browseinternal_id);
		browseinternal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent pickIntent = new Intent();
				pickIntent.setAction("android.intent.action.PICK");
				Uri uri = Uri.parse(AppUtils.fromSettings(S3SettingsActivity.this, settings).toURI());
				pickIntent.setDataAndType(uri, "vnd.android.cursor.dir/alretor.andexplorer.directory");
				pickIntent.putExtra("explorer_title",getString(R.string.sync_settings_localdir_title));
				/* Semi-transparent black */
				pickIntent.putExtra("browser_list_background_color", "99000000");
				pickIntent.setClassName(S3SettingsActivity.this, PickFileChooserActivity.class.getName());
				startActivityForResult(pickIntent, 7);
			}
		});

		View chooseexternal = findViewById(R.id.s3_settings_localpath_browseexternal_id);
		chooseexternal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
    			// The system tree picker returns as request 10. On API 21 and above,
    			// onActivityResult persists the grant for the picked URI.
    			Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    			startActivityForResult(pickIntent, 10);
			}
		});
		// This button is hidden unless AppUtils.supportsSaf reports support, in which case the
		// internal browse button is relabelled.
		chooseexternal.setVisibility(View.GONE);

		// Offer the document tree picker when supported
		if(AppUtils.supportsSaf(S3SettingsActivity.this) == true) {
			chooseexternal.setVisibility(View.VISIBLE);
			((Button)browseinternal).setText(R.string.options_homedir_browseinternal_button);
		} 

    	View clearlocal = findViewById(R.id.s3_settings_localpath_clear_id);
    	clearlocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing goes through the same view helper as loading, so the label is updated
				// together with the field.
				setS3LocalDir("");
			}
		});	

		final TextView localDirView = (TextView) findViewById(R.id.s3_local_dir);
		View browse = findViewById(R.id.sync_settings_localdir_browseinternal_id);
		browse.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickIntent = new Intent();
				pickIntent.setAction("android.intent.action.PICK");
				Uri uri = Uri.parse(AppUtils.fromSettings(S3SettingsActivity.this, settings).toURI());
				// The start folder comes from the S3 local dir field. When that field is non-empty
				// and yields a FileEntry, its URI replaces the default. This setS3LocalDir call
				// also rewrites that field and its label.
				String s = localDirView.getText().toString();
				if (s != null && s.length() > 0) {
					FileEntry fe = setS3LocalDir(s);
					if (fe != null) {
						uri = Uri.parse(fe.toURI());
					}
				}
				pickIntent.setDataAndType(uri, "vnd.android.cursor.dir/alretor.andexplorer.directory");
				pickIntent.putExtra("explorer_title",getString(R.string.sync_settings_localdir_title));
				/* Semi-transparent black */
				pickIntent.putExtra("browser_list_background_color", "99000000");
				pickIntent.setClassName(S3SettingsActivity.this, PickFileChooserActivity.class.getName());
				// The result returns as request 5 and fills the sync local dir field.
				startActivityForResult(pickIntent, 5);
			}
		});

		View chooseexternallocal = findViewById(R.id.sync_settings_localdir_browseexternal_id);
		chooseexternallocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 				
    			Intent pickIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    			startActivityForResult(pickIntent, 11);
			} 
		}); 	
		// The sync tree picker (request 11) stays hidden, and the browse button's drawables are
		// removed.
		chooseexternallocal.setVisibility(View.GONE);
		((Button)browse).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

    	View clearsynclocal = findViewById(R.id.sync_settings_localdir_clear_id);
    	clearsynclocal.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				setSyncLocalDir("");
			}
		});	

		View remotebrowse = findViewById(R.id.s3_settings_remotedir_browse_id);
		remotebrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				// Both remote buttons share buildRemotePickIntent. Only the request code decides
				// the target field: 8 fills the S3 remote dir and 6 fills the sync remote dir.
				startActivityForResult(buildRemotePickIntent(), 8);
			}
		});
		remotebrowse = findViewById(R.id.sync_settings_remotedir_browse_id);
		remotebrowse.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) { 
				startActivityForResult(buildRemotePickIntent(), 6);	
			}
		});
		final CheckBox	box = (CheckBox) findViewById(R.id.sync_settings_discrepancies_id);
		box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {       
            	// Checking the box only shows a warning; it does not undo the check. Unchecking it
            	// shows nothing.
            	if(box.isChecked()==true) {
            		AlertDialog.Builder builder = new AlertDialog.Builder(S3SettingsActivity.this);
            		builder.setTitle(R.string.sync_settings_discrepancies_checkbox);
            		builder.setMessage(R.string.sync_settings_discrepancies_warn);
            		builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
            			public void onClick(DialogInterface dialog, int which) {
            				return;
            			}
            		});
            		AlertDialog alert = builder.create();
            		alert.show();
            	}
            }
     	});		
    			
		// The expert screen receives the current advanced values, only those that are non-null,
		// and answers as request 9. Values it returns live only in settings until the next save.
		View expertbutton = this.findViewById(R.id.s3_settings_expert_button_id);
		if(expertbutton != null) {
			expertbutton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent pickIntent = new Intent();				
					if(settings.getRedundancy() != null){
						pickIntent.putExtra("expert.redundancy", settings.getRedundancy());
					}
					if(settings.getServerEncryption() != null){
						pickIntent.putExtra("expert.encryption", settings.getServerEncryption());
					}
					if(settings.getCustomEncryption() != null){
						pickIntent.putExtra("expert.encryption.custom", settings.getCustomEncryption());
					}
					if(settings.getVirtualHost() != null){
						pickIntent.putExtra("expert.virtualhost", settings.getVirtualHost());
					}
					if(settings.getSignatureV4() != null){
						pickIntent.putExtra("expert.signaturev4", settings.getSignatureV4());
					}
					pickIntent.setClassName(S3SettingsActivity.this, S3SettingsExpertActivity.class.getName());
					S3SettingsActivity.this.startActivityForResult(pickIntent, 9);
				}
			});
			
		}

		// Hide sections which are not used by default
		View customicons = this.findViewById(R.id.s3_customicons_row_id);
		customicons.setVisibility(View.GONE);

		View connectmode = this.findViewById(R.id.sync_settings_connectmode_id);
		connectmode.setVisibility(View.GONE);
		View notification = this.findViewById(R.id.s3_notification_row_id);
		notification.setVisibility(View.GONE);
		TextView syncinfo = (TextView) findViewById(R.id.s3_settings_info_label_id);
		if(syncinfo != null){
			syncinfo.setVisibility(View.GONE);
		}
		// Loading must come after every adapter and the schedule dialog exist, because
		// loadSettings skips any control whose adapter or dialog is still null.
		loadSettings(alias);
		// For a copy, the overall schedule is cleared on the freshly loaded settings.
		// SaveClickListener clears it again and asks for a new alias.
		if(copysource != null) {
			settings.setSyncScheduleOverall("");
		}

		// Tabs are added in the order basic, advanced, sync, so index 2 is the sync tab. It opens
		// when s3.currenttab is "s3.synctab" in any case.
		TabHost.TabSpec s3_settings = tabs.newTabSpec(getString(R.string.s3_basic_settings_title_label));
		s3_settings.setContent(R.id.s3_settings);
		s3_settings.setIndicator(getString(R.string.s3_basic_settings_title_label), this.getResources().getDrawable(R.drawable.server32));
		tabs.addTab(s3_settings);
		TabHost.TabSpec s3_advanced_settings = tabs.newTabSpec(getString(R.string.s3_advanced_settings_title_label));
		s3_advanced_settings.setContent(R.id.s3_advanced_settings);
		s3_advanced_settings.setIndicator(getString(R.string.s3_advanced_settings_title_label), this.getResources().getDrawable(R.drawable.settings32));
		tabs.addTab(s3_advanced_settings);
		TabHost.TabSpec s3_sync_settings = tabs.newTabSpec(getString(R.string.sync_settings_title_label));
		s3_sync_settings.setContent(R.id.s3_sync_settings);
		s3_sync_settings.setIndicator(getString(R.string.sync_settings_title_label), this.getResources().getDrawable(R.drawable.sync32));
		tabs.addTab(s3_sync_settings);
		String tab = this.getIntent().getStringExtra("s3.currenttab");
		if (tab != null && tab.equalsIgnoreCase("s3.synctab")) {
			tabs.setCurrentTab(2);
		} else  {
	        tabs.setCurrentTab(0);
		}
		((EditText) findViewById(R.id.s3_bucket)).requestFocus();
	}
	
	/**
	 * Show a confirmation popup to warn that settings are saved
	 * @param alias
	 */
	protected  void showSaveResult(final String alias){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The connect mode is read before and after saving. The result intent carries
		// s3.syncconnectmode.updated only when both values are non-null and differ.
		final String connectmode = settings.getSyncConnectMode();
		// saveFromForm runs right away, and the dialog only reports the outcome. On success, OK
		// returns RESULT_OK with the alias and finishes. On failure, OK leaves the form open.
		if(saveFromForm(alias)){
			final String connectmodeupdated = settings.getSyncConnectMode();
			builder.setTitle(R.string.s3_settings_save_button);
			builder.setMessage(R.string.s3_settings_alert_success);
			builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.putExtra("s3.alias", alias);
					if(connectmode != null && connectmodeupdated != null && !connectmode.equals(connectmodeupdated)){
						intent.putExtra("s3.syncconnectmode.updated", connectmodeupdated);	
					}
					setResult(RESULT_OK, intent);
					closeSettings();
				}
			});
		}
		else{
			builder.setTitle(R.string.s3_settings_save_button);
			builder.setMessage(R.string.s3_settings_alert_error);
			builder.setPositiveButton(R.string.s3_settings_alert_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
			});			   
		}
		builder.show();  		
	}

	
	/**
	 * Read form and save settings associated to a given alias.
	 * @param alias
	 */
	protected boolean saveFromForm(String alias){
		// Returns true only when settings exist, setUrl accepted the URL and the preferences save
		// succeeded. All fields are copied, and the save is attempted, even when setUrl rejects
		// the URL.
		boolean ret = false;
		if(settings != null){
			boolean success = false;
			settings.setAlias(alias);
			String url = ((EditText) findViewById(R.id.s3_url)).getText().toString().trim();
			success = this.settings.setUrl(url);
			EditText ef = (EditText) findViewById(R.id.s3_bucket);
			String bucket = ef.getText().toString().trim();
			this.settings.setBucket(bucket);
			ef = (EditText) findViewById(R.id.s3_accesskeyid);
			String accesskeyid = ef.getText().toString().trim();
			// The key id is trimmed, then any embedded CRLF pairs are removed as well.
			String filtered = accesskeyid.replaceAll("\r\n","");
			this.settings.setAccessKeyId(filtered);
			ef = (EditText) findViewById(R.id.s3_secretkey);
			String secretkey = ef.getText().toString().trim();
			this.settings.setSecretKey(secretkey);	
			// ACL
			Spinner s = (Spinner) findViewById(R.id.s3_acl);
			// The display text of the ACL is stored as it is, which is what loadSettings compares
			// against.
			String acl = (String) s.getSelectedItem();
			this.settings.setAcl(acl);
			// Region
			s = (Spinner) findViewById(R.id.s3_location);
			String regionName = (String) s.getSelectedItem();

			// If no display name matches the selected item, the region from the loaded profile
			// stays unchanged.
			Set<String> keys = S3Config.regionNames.keySet();
            Iterator<String> it = keys.iterator();
	        while(it.hasNext()) {
	            String key = it.next();
	            String value = S3Config.regionNames.get(key);
	            if(regionName.equals(value)){
	            	this.settings.setRegion(key);
					break;
				}
	        }
			// Delay Options
			String retry = null;		
        	// The position is used as the map key. A position with no entry gives null and keeps
        	// the stored retry value.
        	retry = S3ProfileSettings.delayOptions.get(retrySpinner.getSelectedItemPosition());
		
			if(retry != null){
				this.settings.setRetry(retry);
			}

			// Local Dir
			ef = (EditText) findViewById(R.id.s3_local_dir);
			// Directory fields are stored exactly as displayed, without trimming.
			String localdir = ef.getText().toString();
			this.settings.setLocalDir(localdir);			
			ef = (EditText) findViewById(R.id.s3_remote_dir);
			String remotedir = ef.getText().toString();
			this.settings.setRemoteDir(remotedir);
			CheckBox cb = (CheckBox) findViewById(R.id.s3_resume);
			if(cb.isChecked()){
				this.settings.setResume("true");
			}
			else{
				this.settings.setResume("false");				
			}
			// Notification
			String notificationBefore = this.settings.getNotification();
			CheckBox nt = (CheckBox) findViewById(R.id.s3_notification_checkbox_id);
			if(nt.isChecked()){
				this.settings.setNotification("true");
			}
			else{
				this.settings.setNotification("false");		
			}
			String notificationAfter = this.settings.getNotification();
			notificationAfter.equalsIgnoreCase(notificationBefore);
			// Option Create bucket
			cb = (CheckBox) findViewById(R.id.s3_bucketcreation);
			if(cb.isChecked()){
				this.settings.setBucketCreation("ifneeded");
			}
			else{
				this.settings.setBucketCreation("false");				
			}
			
		    // Sync Type
			String syncType = null;		
        	// Same position-as-key lookup as for retry. An unmatched position keeps the previous
        	// sync type.
        	syncType = S3ProfileSettings.mirrorModes.get(syncTypeSpinner.getSelectedItemPosition());
			if(syncType != null){
				this.settings.setSyncType(syncType);
				
			}

			// Sync mode
			String connectMode = null;		
        	connectMode = S3ProfileSettings.availabilityModes.get(connectModeSpinner.getSelectedItemPosition());
			if(connectMode != null){
				this.settings.setSyncConnectMode(connectMode);
			}

			// Schedule
			if (scheduleAdapter != null) {
				// The interval comes from the adapter's selected index. The offset is stored as
				// decimal text, or as "" when negative, which loadSettings parses back to -1.
				String schedule = S3ProfileSettings.scheduleIntervals.get(scheduleAdapter.getSelectedSchedule());
				if(schedule != null) {
					this.settings.setSyncSchedule(schedule);
				}
				int offset = scheduleAdapter.getOffset();
				if(offset >= 0) {
					this.settings.setSyncScheduleOffset(String.valueOf(offset));
				} else  {
					this.settings.setSyncScheduleOffset("");
				}
			}

			// Sync root abs local directory
			ef = (EditText) findViewById(R.id.sync_settings_localdir_path_id);
			localdir = ef.getText().toString();
			this.settings.setSyncLocalDir(localdir);
			ef = (EditText) findViewById(R.id.sync_settings_remotedir_path_id);
			remotedir = ef.getText().toString();
			this.settings.setSyncRemoteDir(remotedir);

		    // Sync include dirs 
	        cb = (CheckBox) findViewById(R.id.sync_settings_includedirectories_id);
			if(cb.isChecked()){
				this.settings.setSyncIncludeDirectories("true");
			}
			else{
				this.settings.setSyncIncludeDirectories("false");				
			}
	        
			// Delete discrepancies 
	        cb = (CheckBox) findViewById(R.id.sync_settings_discrepancies_id);
			if(cb.isChecked()){
				this.settings.setSyncDeleteDiscrepancies("true");
			}
			else{
				this.settings.setSyncDeleteDiscrepancies("false");				
			}

			// Network connectivity
	        cb = (CheckBox) findViewById(R.id.sync_settings_network_connectivity_id);
			if(cb.isChecked()){
				// An unchecked network or power box stores an empty string, not "false".
				this.settings.setSyncNetwork("wifi");
			}
			else{
				this.settings.setSyncNetwork("");				
			}

			// Power connectivity
	        cb = (CheckBox) findViewById(R.id.sync_settings_power_connectivity_id);
			if(cb.isChecked()){
				this.settings.setSyncPower("powerconnected");
			}
			else{
				this.settings.setSyncPower("");				
			}

			// Everything is written in one save to the "s3anywhere" preferences. The widget
			// broadcast below runs whatever this result is.
			boolean result = this.settings.save(this.getSharedPreferences("s3anywhere", MODE_PRIVATE));

			String configured = this.settings.getSyncType();
			// The broadcast goes explicitly to SyncWidgetProvider, and only when a sync type is
			// set. It carries the alias and the current time as locale text.
			if(configured != null && configured.length() > 0) {
				// Notify widget
				Intent i = new Intent(SyncService.ACTION_SYNC_CONFIGURATION);
				i.setClass(this, SyncWidgetProvider.class);	
				String reportsDate = new Date(System.currentTimeMillis()).toLocaleString();				
				i.putExtra("reportsdate", reportsDate);
				i.putExtra("reports", alias);
				this.sendBroadcast(i);
			}

		    	
			// The setUrl result gates the return value, so a rejected URL reports failure even
			// when the save itself succeeded.
			if(success){
				ret = result;
			}
		}
		return ret;
	}	

	/**
	 * Callback received when a picker or the expert settings return
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Routes by request code. Codes 7 and 10 set the S3 local dir, 5 and 11 the sync local
		// dir, and 8 and 6 the S3 and sync remote dirs. Code 9 copies the expert values into
		// settings. Cancelled pickers only log.
		Logger.debug(TAG, "onActivityResult");
		if(requestCode == 7) {  // s3 localpath
			if(resultCode == RESULT_OK)
			{
				Uri uri = intent.getData();
				String type = intent.getType();;
				Logger.info(TAG, "Local s3 pick completed: "+uri+" "+type);
				// An OK result must carry an intent, since getData is called on it. A missing Uri
				// leaves the field unchanged.
				if (uri == null) {
					return;
				}
				String newlocaldir = uri.toString();
				if(newlocaldir.toLowerCase(Locale.US).startsWith("file://")) {
					newlocaldir = new File(URI.create(newlocaldir)).getAbsolutePath();
				} 
				setS3LocalDir(newlocaldir);
			}
			else
			{
				Logger.info(TAG, "Back from s3 localdir pick with cancel status");
			}
		}
		else if(requestCode == 10) {   // externaldir s3 
			if(resultCode == RESULT_OK)
			{
				Uri uri = intent.getData();
				Logger.info(TAG, "External pick completed: "+uri);
				if(MediaScanHelper.sdkVersion >= 21) {
				     MediaStoreUtil.persistUriPermission(S3SettingsActivity.this, uri);
				}
				// Tree URIs are stored as content-URI text, not converted to file paths.
				String newlocaldir = uri.toString();
				setS3LocalDir(newlocaldir);
			}
			else
			{
				Logger.info(TAG, "Back from externaldir pick with cancel status");
			}
		}
		else if(requestCode == 8) {  // general server
			if(resultCode == RESULT_OK)
			{
				Uri uri = intent.getData();
				String type = intent.getType();;
				Logger.info(TAG, "Remote pick completed: "+uri+" "+type);
				if (uri == null) {
					return;
				}
				String newremotedir = uri.toString();
				if(newremotedir.toLowerCase(Locale.US).startsWith("file://")) {
					newremotedir = new File(URI.create(newremotedir)).getAbsolutePath();
				} 
				((TextView) findViewById(R.id.s3_remote_dir)).setText(newremotedir);
			}
			else
			{
				Logger.info(TAG, "Back from remotedir pick with cancel status");
			}
		}
		else if(requestCode == 5) {  // local sync dir 
			if(resultCode == RESULT_OK)
			{
				Uri uri = intent.getData();
				String type = intent.getType();;
				Logger.info(TAG, "Local pick completed: "+uri+" "+type);
				if (uri == null) {
					return;
				}
				String newlocaldir = uri.toString();
				if(newlocaldir.toLowerCase().startsWith("file://")) {
					newlocaldir = new File(URI.create(newlocaldir)).getAbsolutePath();
				} 
				setSyncLocalDir(newlocaldir);
			}
			else
			{
				Logger.info(TAG, "Back from localdir pick with cancel status");
			}
		}
		else if(requestCode == 11) {  // externaldir sync
			if(resultCode == RESULT_OK)
			{
				Uri uri = intent.getData();
				Logger.info(TAG, "External pick completed: "+uri);
				if(MediaScanHelper.sdkVersion >= 21) {
				     MediaStoreUtil.persistUriPermission(S3SettingsActivity.this, uri);
				}
				String newlocaldir = uri.toString();
				setSyncLocalDir(newlocaldir);
			}
			else
			{
				Logger.info(TAG, "Back from externaldir pick with cancel status");
			}
		}
		else if(requestCode == 6) {  // sync server
			if(resultCode == RESULT_OK)
			{
				Uri uri = intent.getData();
				String type = intent.getType();;
				Logger.info(TAG, "Remote pick completed: "+uri+" "+type);
				if (uri == null) {
					return;
				}
				String newremotedir = uri.toString();
				if(newremotedir.toLowerCase().startsWith("file://")) {
					newremotedir = new File(URI.create(newremotedir)).getAbsolutePath();
				} 
				((TextView) findViewById(R.id.sync_settings_remotedir_path_id)).setText(newremotedir);
			}
			else
			{
				Logger.info(TAG, "Back from localdir pick with cancel status");
			}
		}
		else if(requestCode == 9) {
			Logger.info(TAG, "Expert settings completed");
			// Each extra that is present overwrites its setting. A non-empty custom encryption
			// also clears server encryption, so the two are never both set by this branch.
			if(intent != null){
				String redundancy = intent.getStringExtra("expert.redundancy");
				if(redundancy != null){
					this.settings.setRedundancy(redundancy);
				}
				String encryption  = intent.getStringExtra("expert.encryption"); 
				if(encryption != null){
					this.settings.setServerEncryption(encryption);
				}
				String customencryption  = intent.getStringExtra("expert.encryption.custom"); 
				if(customencryption != null){
					this.settings.setCustomEncryption(customencryption);
					if(customencryption.length() > 0){
						this.settings.setServerEncryption("");
					}
				}
				String virtualhost  = intent.getStringExtra("expert.virtualhost"); 
				if(virtualhost != null){
					this.settings.setVirtualHost(virtualhost);
				}	
				
				String signaturev4  = intent.getStringExtra("expert.signaturev4"); 
				if(signaturev4 != null){
					this.settings.setSignatureV4(signaturev4);
				}
			}
		}
	}

	/**
	 * Called at activity creation
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		// savedInstanceState goes only to the superclass. initViews rebuilds the whole form and
		// reads the profile again.
		this.initViews();
	}
	
    /**
     * Called at destroy.
     */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
	}

    /**
     * Triggered when a menu option is selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	    // The action bar home button closes without saving, like the hidden Back buttons.
	    switch (item.getItemId()) {
	        case android.R.id.home:	        
	        	closeSettings();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
    }

	/**
	 * Called at activity pause
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
	}
	
	/**
	 * Called at activity restart
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Logger.debug(TAG, "onRestart");
	}
	
	/**
	 * Called at activity resume
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}
	
	
	
	/**
	 * Called at activity starts
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
	}
	
	/**
	 * Called at activity stops
	 */
	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
	}
	
}
