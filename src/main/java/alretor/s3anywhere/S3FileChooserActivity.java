/*
 * Presents a remote S3 bucket in the shared file browser and starts downloads from it to a local
 * folder. onCreate loads the saved profile in rootEntries and lets intent extras override it in
 * buildTransferParams. It then registers the remote file system in ChooserState under cacheKey
 * before the base activity initializes. Downloads, the online viewer and one-file cache downloads
 * are started with request codes 4, 42 and 41, and onActivityResult finishes each flow. The cache
 * download swaps the target-folder entry in ChooserState for the app cache folder and puts the
 * previous entry back when the result arrives.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.http.BaseHttpClient;
import app.s3.config.S3ConfigPlugin;
import app.s3.transfer.S3UploadClient;
import app.upload.TransferException;
import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivity;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileNameFilter;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Remote half of the browser; the local side is LocalFileChooserActivity, reached through
 * switchToLocal.
 */
public class S3FileChooserActivity extends FileBrowserActivity {

	// Logging
	private static final String TAG3 = S3FileChooserActivity.class.getName();
	
	/**
	 * Both flags are passed as string extras only by the single-file cache download in
	 * onOptionsItemSelected.
	 */
	private static final String MEDIASCANNER_ENABLED = "false";
	private static final String CLOSE_UI_ENABLED = "true";

	/**
	 * ChooserState key whose cached entry is the local download destination, read by
	 * confirmDownload and temporarily replaced by the cache download.
	 */
	private final String targetFilesystemKey= ChooserState.KEY_FIRST;

	/**
	 * Created in rootEntries; while it is null, canUnshare answers false and setupViews skips the
	 * font and layout settings.
	 */
	private S3ProfileSettings settings= null;

	/**
	 * Remote entry being copied into the cache folder; on request 41 its name locates the local
	 * copy, then it is cleared.
	 */
	private FileEntry pendingCacheFile= null;
	/**
	 * Destination entry that was cached before the cache download replaced it, restored on request
	 * 41.
	 */
	private FileEntry savedCacheEntry= null;

	/**
	 * Base-class fields are set here, before onCreate, and the clipboard holder is looked up under
	 * the same cacheKey that names this file system.
	 */
	public S3FileChooserActivity(){
		cacheKey= ChooserState.KEY_SECOND;
		clipboardState= ChooserState.getInstance().getFileListHolder(cacheKey);
		titleResId= R.string.browser_title_remote_init_label;
		openOnTap=false;
		viewerMode= null;
	}

	// Applies the S3 intent extras to the settings and builds the transfer parameters
	public static HashMap<String, String> buildTransferParams(S3ProfileSettings settings, Intent intent, SharedPreferences preferences){
		HashMap<String, String> transferparams= new HashMap<String, String>();

		String url= settings.getUrl();
		
		// S3 - s3 url (or alias) to connect to
		String s3 = intent.getStringExtra("s3_url");
		if(s3!= null && s3.length()>0){
			// Clears the loaded profile first so a new URL or alias is not mixed with the earlier
			// profile's values; the key and bucket extras below are applied after this reset.
			settings.reset();
			if(s3.startsWith("alias://")){
				String alias= s3.substring(8, s3.length());
				if(settings.findAlias(alias)!= null){
  				settings.load(preferences, alias);
  				url= settings.getUrl();
				} else {
				  Logger.error(TAG3, "Alias not available: " + alias);
				  url= s3;
				}
			} else {
			  settings.setUrl(s3);
			  url= s3;
			}
		}		

		// S3 - s3_keyid - S3 access key identifier
		s3 = intent.getStringExtra("s3_keyid");
		// An empty or missing extra leaves the profile value in place.
		if(s3!= null && s3.length()>0)
			settings.setAccessKeyId(s3);
		
		// S3 - s3_key - S3 secret key
		s3 = intent.getStringExtra("s3_key");
		if(s3!= null && s3.length()>0)
			settings.setSecretKey(s3);
		
		// S3 - s3_bucket - S3 bucket
		s3 = intent.getStringExtra("s3_bucket");
		if(s3!= null && s3.length()>0)
			settings.setBucket(s3);

		// S3 - transfer param 1 - url
		if(url!= null && url.length()>0)
			transferparams.put("url", url);
		
		// S3 - transfer param 2 - encoding
		transferparams.put("encoding", "UTF8");
		
		// S3 - transfer param 3 - relativefilename
		transferparams.put("param7", "relativefilename");
		transferparams.put("value7", "true");
		
		// S3 - transfer param 4 - folderdepth
		transferparams.put("folderdepth", "-1");

		// S3 - transfer param 5 - concurrency
		transferparams.put("concurrency", "2");
		
		// S3 - transfer param 6 - resume
		String resume= settings.getResume();
		// A missing resume setting becomes an empty string and a missing retry count becomes "0",
		// so both keys are always present in the map.
		if(resume==null || resume.length()<=0)
			resume= "";  
		transferparams.put("resume", resume);

		// S3 - transfer param 7 - retry
		String retry= settings.getRetry();
		if(retry==null || retry.length()<=0)
			retry= "0";
		transferparams.put("retry", retry);

		// S3 cloud provider configuration
		String provider= "AMAZON";
		// The provider goes into the settings, not the returned map. Only an exact match, ignoring
		// case, on the Google storage host over http or https selects GOOGLE; a trailing slash or
		// path keeps AMAZON.
		if(url.equalsIgnoreCase("http://storage.googleapis.com") || url.equalsIgnoreCase("https://storage.googleapis.com"))
			provider= "GOOGLE";
		settings.setProvider(provider);
		
		return transferparams;
	}
	
	/**
	 * Wraps the file in a local entry whose MIME type comes from its name, then opens it through
	 * the base actions; a missing file is ignored.
	 */
	private void openLocalFile(File file){
		if(file!= null && file.exists()) {
			LocalFileEntry fe= new LocalFileEntry(file);
			fe.setMimeType(fileSystem.getMimeTypes().getContentTypeFor(file.getName()));
		  actions.openEntry(fe);
		}
	}

	private File toShareUri(FileEntry folder){
		// Maps a remote entry to a cache path by name alone, e.g. an entry named "a.pdf" gives
		// <cache dir>/a.pdf; null in gives null out.
		return folder != null ? new File(AppUtils.getCacheDir(true).getAbsolutePath() + "/" + folder.getName()) : null;
	}

	private void switchToLocal(){
		// Starts the local chooser on top without finishing this activity.
		Toast.makeText(this, R.string.toolbar_switchtolocal_label, Toast.LENGTH_SHORT).show();
		Intent intent = new Intent();
  	intent.setClass(S3FileChooserActivity.this, LocalFileChooserActivity.class);
  	startActivity(intent);
	}

	private void confirmDownload(){
		// A download needs a non-empty selection and a destination cached under
		// targetFilesystemKey; otherwise the matching error message is shown at the end.
		int msgResId = -1;
		if(selection != null && selection.size() > 0){
			FileEntry targetFolder = ChooserState.getInstance().getCachedFile(targetFilesystemKey);
      if (targetFolder != null) {
      	// Confirm download dialog
      	AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(S3FileChooserActivity.this);
      	confirmBuilder.setTitle(R.string.toolbar_download_label);
      	String downloadDescription = targetFolder.toPATH();
      	confirmBuilder.setMessage(MessageFormat.format(getString(R.string.toolbar_download_confirm), String.valueOf(selection.size()), downloadDescription));
      	// OK button
      	confirmBuilder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	          	Intent intent = new Intent();
	          	intent.setClass(S3FileChooserActivity.this, S3TransferActivity.class);
	          	// Only ChooserState keys are passed, not the file systems themselves; request 4
	          	// makes onActivityResult refresh the listing afterwards.
	          	intent.putExtra("filesystemimplsrc", S3FileChooserActivity.this.cacheKey);
	          	intent.putExtra("filesystemimpltarget", S3FileChooserActivity.this.targetFilesystemKey);
	          	intent.putExtra("transfercontrollerimpl", ChooserState.KEY_FIFTH);
	          	S3FileChooserActivity.this.startActivityForResult(intent, 4);
	        	}
      	});
      	// Cancel button
      	confirmBuilder.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
	      	@Override
	      	public void onClick(DialogInterface dialog, int which) {
	      		// Do nothing
	      	}
		    });
      	confirmBuilder.show();
      	// Returning here skips the error message below.
      	return;
      } else {
      	msgResId = R.string.toolbar_download_target_error;
			}	
		} else {
			msgResId = R.string.browser_menu_selection_empty_error;
		}
		showMessage(getString(msgResId), null);
	}

  @Override
  public void onFileChosen(FileEntry file, List<FileEntry> fileList, FileSystem fs) {
  	// Any exception while building or launching the viewer intent, including the cast of the list,
  	// is logged and reported instead of propagating.
  	try {
    	Intent intent = new Intent();
    	intent.putExtra("onlineviewer_file", file);
    	intent.putExtra("onlineviewer_files", (ArrayList<FileEntry>)fileList);
    	intent.putExtra("onlineviewer_fs", fs);
    	intent.setClassName(S3FileChooserActivity.this, OnlineViewerActivity.class.getName());
    	// Request 42 lets the viewer ask for a download when it returns.
    	startActivityForResult(intent, 42);
  	} catch(Exception e) {
    	Logger.error(TAG3, "Cannot open file remotely", e);
    	showMessage(getString(R.string.browser_menu_remote_view_error), e.getMessage());
  	}
  }

	@Override
	protected void reloadEntry(FileEntry folder) {
		// A null folder means the file system's home.
		if (folder == null)
			folder= fileSystem.getHome();
		S3ProfileSettings newSettings = (S3ProfileSettings)((S3UploadClient)fileSystem).getSettings();
		String ep = newSettings.getEndpoint();
		// With endpoint "ifneeded", the bucket check and creation run on a worker thread. The
		// refresh sits in finally, so the folder is listed even when creation fails.
		if(ep!= null && ep.equalsIgnoreCase("ifneeded")){
			final FileEntry finalFolder = folder;
			new Thread(){
				@Override
				public void run() {
					String endpoint= newSettings.getUrl();
					String overrideBucket= newSettings.getBucket();
	        try{
	          if(!((S3UploadClient)S3FileChooserActivity.this.fileSystem).bucketExists(endpoint, overrideBucket)){
	          	((S3UploadClient)S3FileChooserActivity.this.fileSystem).createBucket(endpoint, overrideBucket, null);
	          }
					} catch (TransferException te) {
					  String errMessage= te.getMessage();
					  // Falls back to the cause's message when the exception has none.
					  if(errMessage== null && te.getCause()!= null)
					    errMessage= te.getCause().getMessage();
					  Logger.error(TAG3, errMessage, te.getCause());
					  final String finalErrMessage= errMessage;
						// Posting to the list view moves the toast onto the UI thread.
						S3FileChooserActivity.this.listView.post(new Runnable(){
							@Override
							public void run(){
						  	Toast.makeText(S3FileChooserActivity.this, finalErrMessage, Toast.LENGTH_LONG).show();
							}
						});
					}
	        finally {
	      		S3FileChooserActivity.this.actions.refreshFolder(finalFolder);
	        }
				}
			}.start();
		} else {
  		actions.refreshFolder(folder);
		}
	}

	@Override
	protected boolean canUnshare(List<FileEntry> selection){
		return settings != null ? settings.canExclude(selection, fileSystem) : false;
	}

	@Override
	public void setupViews(){
		// Font scale and layout are applied before super.setupViews builds the list from them.
		if(viewSettings!= null && settings!= null){
			viewSettings.setTextScale(settings.getFontScale());
			viewSettings.setViewMode(settings.getLayout());
		}
  	super.setupViews();
		// A rebuilt view forgets any cache download in progress.
		pendingCacheFile= null;
		savedCacheEntry= null;
  	Button btnSwitch= (Button)findViewById(R.id.toolbar_switch_label_id);
  	btnSwitch.setText(R.string.toolbar_device_label);
  	btnSwitch.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				switchToLocal();
			}
		});
		Button btnTransfer= (Button)findViewById(R.id.toolbar_transfer_label_id);
		btnTransfer.setText(getString(R.string.toolbar_download_label));
		btnTransfer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				confirmDownload();
			}
		});
		Button btnExit= (Button)findViewById(R.id.toolbar_exit_label_id);
  	btnExit.setText(R.string.toolbar_remote_exit_label);
  	btnExit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				S3FileChooserActivity.this.finish();
			}
		});
  	TextView title= (TextView)this.findViewById(R.id.browser_title);
  	title.setText(titleResId); 
  	ScrollView statusScrollView= (ScrollView)findViewById(R.id.scroll_status);
  	// Collapses the status area and hides the three base toolbars, leaving the three buttons and
  	// the title set above.
  	statusScrollView.getLayoutParams().height= 0;
  	TableLayout topBarToolLayout= (TableLayout)findViewById(R.id.browser_bottomlinebar);	    
		topBarToolLayout.setVisibility(View.GONE);
		TableLayout bottomToolLayout= (TableLayout)findViewById(R.id.browser_bottombar);
		bottomToolLayout.setVisibility(View.GONE);
		View topToolLayout= findViewById(R.id.browser_toolbar);
		topToolLayout.setVisibility(View.GONE);
	}

	/**
	 * Must run before buildTransferParams in onCreate, which reads settings. Hidden files are
	 * shown unless the setting equals "false" ignoring case; then names matching ".*" are
	 * excluded.
	 */
	protected void rootEntries(){
		settings= new S3ProfileSettings();
		settings.load(getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
		String hidden= settings.getHiddenFile();
		if(hidden==null || !hidden.equalsIgnoreCase("false")) {
			fileFilter= null;
		} else {
			fileFilter= new FileNameFilter();
			((FileNameFilter)fileFilter).setExcludePatterns(".*");
		}
		selectAll();
	}

	protected void selectAll() {
	}

  @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		Logger.debug(TAG3, "onActivityResult");
	  // Request codes: 42 online viewer, 4 download, 41 cache download, 0 open file.
	  if(requestCode== 42) {
	  	if(resultCode == Activity.RESULT_OK) {
      	Logger.info(TAG3, "Back from online viewer: RESULT_OK");
      	// Perform requested action (launched during the viewing of the file)
      	if(intent!= null){
        	String action= intent.getStringExtra("onlineviewer_action");
        	FileEntry downloadFile= (FileEntry)intent.getSerializableExtra("onlineviewer_action_file");
      		// The selection is replaced only if an entry in the current listing has the same
      		// absolute path; confirmDownload runs either way.
      		List<FileEntry> entries = prepareAdapter(listView, false).getItems();
      		if(action!= null && downloadFile!= null && entries!= null){
      			if(action.equals("onlineviewer_action_download")){
      				// Download from online viewer
      				for(FileEntry entry: entries){
	      				if(entry.getAbsolutePath().equals(downloadFile.getAbsolutePath())){
	      					// Select current file for download
	      					selection.clear();
	      					entry.setSelected(true);
	      					selection.add(entry);
	      					break;
	      				}
      				}
      				// Open target folder dialog
      				confirmDownload();
      				return;
      			}
      		}
      	}
    	}
  	} else if(requestCode== 4) {
	  	// The listing is refreshed whether or not the download succeeded.
	  	if(resultCode == Activity.RESULT_OK)
      	Logger.info(TAG3, "Back from download: RESULT_OK");
    	else
    		Logger.info(TAG3, "Back from download");
		refreshCurrent();
  	} else if(requestCode== 41) {
			// The previous destination is put back first, so later downloads go to the user's
			// folder rather than the cache.
			if(savedCacheEntry!= null)
				ChooserState.getInstance().putCachedFile(targetFilesystemKey, savedCacheEntry);
			savedCacheEntry= null;
  		if(resultCode == Activity.RESULT_OK){
      	Logger.info(TAG3, "Back from cache download: RESULT_OK");
      	// On success the cached copy is opened locally.
      	File addedFile= toShareUri(pendingCacheFile);
				if(addedFile!= null && addedFile.exists()){
					openLocalFile(addedFile);
				}
    	} else {
    		Logger.info(TAG3, "Back from cache download: RESULT_KO");
        // On failure the partial cached copy, if any, is deleted.
        File addedFile= toShareUri(pendingCacheFile);
				if(addedFile!= null && addedFile.exists()){
					boolean success= addedFile.delete();
					Logger.debug(TAG3, "Deleted: " + success + " (" + addedFile.getAbsolutePath() + ")");
				}
    	}
			pendingCacheFile= null;
		refreshCurrent();
  	} else if(requestCode== 0) {
    	Logger.info(TAG3, "Back from open file");
  	}
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Remember creation time
    ChooserState.getInstance().getActivityTimestamps().put(this, System.currentTimeMillis());
  	Toast.makeText(this, R.string.toolbar_connect_label, Toast.LENGTH_SHORT).show();
	  // Open Amazon S3 remote file system
		rootEntries();
		SharedPreferences preferences= getSharedPreferences("s3anywhere", Context.MODE_PRIVATE);
		HashMap<String, String> params= S3FileChooserActivity.buildTransferParams(settings, getIntent(), preferences);
    // Initialize file system
    fileSystem= ChooserState.getInstance().createFileSystem(cacheKey, this, params);
		((S3ConfigPlugin)fileSystem).setSettings(settings);
    ((BaseHttpClient)fileSystem).getMimeTypeMap().loadExtensionMap(AppUtils.MIME_TYPES);
    selectAll();
  	// Initialize activity
  	super.onCreate(savedInstanceState);
  }
  
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// IDs 29 and 30 are handled in onOptionsItemSelected.
		MenuItem localItem= menu.add(Menu.NONE, 29, 0, R.string.toolbar_device_label);
		localItem.setIcon(R.drawable.phone32);
		localItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		MenuItem downloadItem= menu.add(Menu.NONE, 30, 0, R.string.toolbar_download_label);
		downloadItem.setIcon(R.drawable.download32);
		downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return super.onCreateOptionsMenu(menu);
	}

  @Override
  public void onDestroy() {
    // Remove creation time
    ChooserState.getInstance().getActivityTimestamps().remove(this);
    // Disconnect
    if(fileSystem!= null){
      String disconnectMessage= S3FileChooserActivity.this.getString(R.string.toolbar_disconnect_label);
      // The toast is skipped when the disconnect string is empty; the file system is aborted
      // regardless.
      if(disconnectMessage!= null && disconnectMessage.length()>0){
      	Toast.makeText(S3FileChooserActivity.this, R.string.toolbar_disconnect_label, Toast.LENGTH_SHORT).show();
      }
      fileSystem.abort();
    }
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
    case 7:{
      // Check current selection
    	int msgResId = -1;
      // Cache download accepts exactly one selected entry with a known MIME type; the destination
      // is swapped to the cache folder until request 41 returns.
      if(selection != null && selection.size() == 1){
      	FileEntry selected = selection.get(0);
        File cacheFolder = AppUtils.getCacheDir(true);
        if (selected.getMimeType() != null && cacheFolder != null) {
          // Download the selected file into the cache folder
    	  	Intent intent = new Intent();
        	intent.setClass(S3FileChooserActivity.this, S3TransferActivity.class);
          intent.putExtra("filesystemimplsrc", cacheKey);
          intent.putExtra("filesystemimpltarget", targetFilesystemKey);
          intent.putExtra("transfercontrollerimpl", ChooserState.KEY_FIFTH);
          intent.putExtra("close_ui", S3FileChooserActivity.CLOSE_UI_ENABLED);
          intent.putExtra("mediascanner", S3FileChooserActivity.MEDIASCANNER_ENABLED);
          // Launch intent
          pendingCacheFile= selected;
          savedCacheEntry= ChooserState.getInstance().getCachedFile(targetFilesystemKey);
          ChooserState.getInstance().putCachedFile(targetFilesystemKey,new LocalFileEntry(cacheFolder));
          startActivityForResult(intent, 41);
          return true;
        } else {
        	msgResId = R.string.browser_menu_open_error;
        }
      } else {
      	msgResId = R.string.browser_menu_selection_onlyone_error;
      }
  		showMessage(getString(msgResId), null);
    } break;
    case 29: {
      switchToLocal();
    } break;
    case 30: {
      confirmDownload();
    } break;
    default:{
      return super.onOptionsItemSelected(item);
    }
    }
    // Handled items, including those that only showed an error, report true.
    return true;
  }
  
  @Override
  public void onRestart() {
	  super.onRestart();
    // KEY_FOURTH acts as a one-shot flag: it is cleared after being read, so each set value causes
    // one refresh of the current folder.
    String upload= ChooserState.getInstance().getSetting(ChooserState.KEY_FOURTH);
	  if(upload!= null){
    	Logger.debug(TAG3, "Reloading folder after upload");
	  	ChooserState.getInstance().putSetting(ChooserState.KEY_FOURTH,(String)null);
	  	// Reload target folder (in case upload has happened)
  		actions.refreshFolder(currentFolder);
	  }
  }
}
