package alretor.s3anywhere;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.http.BaseHttpClient;
import app.s3.config.S3ConfigPlugin;
import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.client.s3design.SyncEntryFactory;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivity;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileNameFilter;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.ItemStyle;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * <p>
 * Unified browser implementation, for files and folders
 * </p>
 *
 */
public class UnifiedFileChooserActivity extends FileBrowserActivity 
{
	private static final String TAG6 = UnifiedFileChooserActivity.class.getName();

	/**
	 * Reference to s3anywhere application settings
	 */
	protected S3ProfileSettings settings = null;
	
	/**
	 * File waiting for its cache download before being opened
	 */
	private FileEntry pendingFile = null;

	/**
	 * Selection saved while its files are downloaded to the cache
	 */
	private List<FileEntry> pendingFiles = null;
	
	/**
	 * Enables the file system setup and the custom menu entries
	 */
	protected boolean enabled = true;
	
	
	/**
	 * Constructor: sets the browser key, title and flags
	 */
	public UnifiedFileChooserActivity() 
	{
		super();
		
		//Setting browser title
		cacheKey = ChooserState.KEY_THIRD;
		titleResId = R.string.browser_title_device_init_label;
		
		// cacheKey must be set before this lookup, since the holder is keyed by it.
		clipboardState = ChooserState.getInstance().getFileListHolder(cacheKey);

		//Disable open on tap 
		openOnTap = false;
		
		//Enable count before share
		countBeforeShare = true;
	}
	
	/**
	 * Prompts for download feedback 
	 */
	private void confirmDownload(final List<FileEntry> items, final int requestCode, final boolean closeUi, String title, String message, String yesAction, String noAction)
	{
		// Explicit items take precedence over the selection. If both are null or empty, an error
		// is shown and nothing else happens.
		boolean promptForDownload = false;
		//Request confirmation for download
		if (items != null && items.size()>0)
		{
			//Start download for given items
		}
		else if (selection != null && selection.size()>0)
		{
			//Start download for selected items
		}
		else 
		{
			showMessage(getString(R.string.browser_menu_selection_empty_error), null);
			return;
		}

		//Check download target location
		final FileEntry localFolder = ((CompositeFileSystem) fileSystem).getLocalDirectory();
		// Without a local target folder nothing is cached or transferred; only an error is shown.
		if (localFolder != null)
		{
			//Update cached folder for recover purpose
			ChooserState.getInstance().putCachedFile(ChooserState.KEY_FIRST, localFolder);
			
			//Update selection in case changes occurred meanwhile
			ChooserState.getInstance().putListing(ChooserState.KEY_SECOND, selection);
			
			//Display download confirmation
			final AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			View layout = View.inflate(UnifiedFileChooserActivity.this, R.layout.alert_checkbox, null);
			final CheckBox checkBox = (CheckBox) layout.findViewById(R.id.alert_checkbox);
			checkBox.setText(getString(R.string.toolbar_download_prompt_checkbox));
			// The opt-out checkbox is shown only for the generic download prompt, found by
			// comparing the message text. Every other caller always gets the confirmation dialog.
			if (getString(R.string.toolbar_download_prompt).equals(message))
			{
				//Display the prompt input checkbox
				alertDialog.setView(layout);
				
				//Skip the prompt if the user disabled it
				if (	settings.getDownloadPromptOverall()!=null && 
						settings.getDownloadPromptOverall().equals("true"))
				{
					promptForDownload = false;
				}
				else
				{
					promptForDownload = true;
				}
			}
			else
			{
				//Make user confirm download anyway
				promptForDownload = true;				
			}
			
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setPositiveButton(yesAction, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					//Update download prompt setting
					if (checkBox.isChecked() == true)
	                {
						//Update settings
						UnifiedFileChooserActivity.this.settings.setDownloadPromptOverall("true");

						//Save settings to the SharedPreferences
						UnifiedFileChooserActivity.this.settings.save(
								UnifiedFileChooserActivity.this.getSharedPreferences("s3anywhere", 0));
	                }					
					
					startTransfer(items, requestCode, closeUi, localFolder);	
				}
			});
			// Cancelling leaves pendingFile and pendingFiles as they were. They are replaced by
			// the next request or cleared in setupViews().
			alertDialog.setNegativeButton(noAction, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int id) 
				{
					//Nothing to do
				}
			});
			
			// When the user has disabled the prompt, the transfer starts at once and the built
			// dialog is discarded.
			if (promptForDownload == true)
			{
				alertDialog.show();
			}
			else
			{
				startTransfer(items, requestCode, closeUi, localFolder);
			}
		}
		else
		{
			showMessage(getString(R.string.toolbar_download_target_error), null);
		}		
	}
	
	/**
	 * Start download transfer process
	 */
	private void startTransfer(List<FileEntry> items, int requestCode, boolean closeUi, FileEntry localFolder)
	{
        Intent in = new Intent();
        in.setClass(UnifiedFileChooserActivity.this, S3TransferActivity.class);
        in.putExtra("filesystemimplsrc", ChooserState.KEY_SECOND);	
        in.putExtra("filesystemimpltarget", ChooserState.KEY_FIRST);
        in.putExtra("transfercontrollerimpl", ChooserState.KEY_FIFTH);
        if (closeUi == true)
        {
        	in.putExtra("close_ui", "true");
        }
        
        //Define the remote file list for transfer
        if (items!=null && items.size()>0)
        {
	        in.putExtra("command_type", "download");
	        in.putExtra("ta_options", "ta_copy_extra");
			in.putExtra("command_transfer_type", "command_transfer_type_serialized");
	        in.putExtra("local_folder", AppUtils.buildFileUri(localFolder));
        	int j=1;
	 		for (FileEntry item : items)
			{
				// Remote files are numbered from 1, for example three items give remote_file1,
				// remote_file2 and remote_file3.
				in.putExtra("remote_file"+j, AppUtils.buildFileUri(item));
				j++;
			}
        }

        startActivityForResult(in, requestCode);		
	}	
	
	/** 
	 * Handles item selections for single item
	 */
	private void handleSingleSelection(List<FileEntry> items, String title)
	{
		if (items!=null && items.size()==1)
		{
			//Resetting pending file
			this.pendingFile = null;

			FileEntry item = items.get(0);
			// Child counts 0 and 3 require a cache download first, request 41, before the file can
			// be opened. Any other count opens the existing local copy directly.
			if (item.getUnifiedStatus()==0 || 
				item.getUnifiedStatus()==3)
			{
				//Saving reference to the pending file
				this.pendingFile = item;
				
				//Open selected file
				if (title == null)
				{
					//Use generic title
					title = getString(R.string.sync_process_prompt_message_open);
				}
				
				//Prompt for download
				confirmDownload(items, 41, true, getString(R.string.toolbar_download_label), 
						title, 
						getString(R.string.browser_menu_yes), 
						getString(R.string.browser_menu_no));
			}
			else
			{
				//Open the local copy in a third party app
				toShareUri(item);
			}
		}
		else
		{
			showMessage(getString(R.string.browser_menu_selection_onlyone_error), null);
		}		
	}

    /**
     * Applies list display options from the intent or the settings
     */
    private void applyListOptions(ItemStyle viewSettingsUpdate) 
    {
        	
        //Applying dynamic list options
        if (viewSettings!=null && settings!=null)
        {
        	//Text scale
        	String scale = null;
        	if (getIntent()!=null)
        	{
        		scale = getIntent().getStringExtra("browser_list_fontscale");
        	}
        	// Intent extras take precedence and settings are the fallback; either value may still
        	// be null.
        	if (scale==null)
        	{
        		scale = settings.getFontScale();
        	}
    		
        	//Layout
        	String layout= null;
        	if (getIntent()!=null)
        	{
        		layout = getIntent().getStringExtra("browser_list_layout");
        	}
        	if (layout==null)
        	{
        		layout = settings.getLayout();
        	}

        	//Set list options
       		viewSettings.setTextScale(scale);
       		viewSettings.setViewMode(layout);
       		
       		//Reset default style
       		viewSettings.setBackgroundColor(null);
       		viewSettings.setTextColor(null);
       		viewSettings.setHighlightColor(null);
       		viewSettings.setLabel(null);
       		
       		//Update list settings
        	if (viewSettingsUpdate!=null)
        	{
        		viewSettings.copyFrom(viewSettingsUpdate);
        	}        	
        }        
    }

	/**
	 * Opens the local copy of the item in a third party app
	 */
	private void toShareUri(FileEntry item)
	{
		if (item != null && item.exists())
		{
			//Retrieve item storage reference
			LocalFileEntry ffile = ((CompositeFileSystem) fileSystem).toLocalFile(item);
			if (ffile != null && ffile.exists())
			{
				//Resolve content type
				ffile.setMimeType(
						fileSystem.getMimeTypes().getContentTypeFor(item.getName()));
				
				//View in third party application  
				actions.openEntry(ffile);
				
				//Create and save sync entry to keep trace of the view
				SyncEntryFactory.saveEntry(SyncEntryFactory.createSyncEntry(item, "fileview", "", this), settings, this);						
			}
		}		
	}

	/**
	 * Selects the listed entry matching the given file entry
	 */
	private FileEntry openFolder(FileEntry dentry)
	{
		FileEntry ret = null;
		List<FileEntry> flist = prepareAdapter(listView, false).getItems();
		for (FileEntry e : flist) 
		{
			// Entries are matched by absolute path, not identity, because the viewer returns its
			// own copy of the entry.
			if (e.getAbsolutePath().equals(dentry.getAbsolutePath()) == true)
			{
                //Update selection
           		selection.clear();
           		e.setSelected(true);
           		selection.add(e);
                
                //Setting return value
                ret = e;
        		break;		
			}			
		}
		return ret;
	}	
	
	/**
	 * Request content on selected items
	 */
	private void requestContent(List<FileEntry> items)
	{
		//Nothing to do
	}
	
	/**
	 * Sends the selected files to MyFiles, or warns when the selection is empty or holds folders
	 */
	private void deselectAll()
	{
		String title = null;
		String message = null;

		if (selection != null && selection.size()>0)
		{
			//Check for folders
			boolean hasfolder = false;
			for (FileEntry item:selection)
			{
				// Any entry whose type is not 0 counts as a folder and blocks the whole MyFiles
				// request.
				if (item.getType() != 0)
				{
					hasfolder = true;
					break;
				}
			}
			
			if (hasfolder == false)
			{
				sendMyFiles(selection);
				return;
			}

			//Folders are not allowed
			title = getResources().getString(R.string.sync_process_prompt_message_myfiles_error_title);
			message = getResources().getString(R.string.sync_process_prompt_message_myfiles_folder_error_content);
		}
		else
		{
			//Warning
			title = getResources().getString(R.string.sync_process_prompt_message_myfiles_error_title);
			message = getResources().getString(R.string.sync_process_prompt_message_myfiles_error_content);				
		}	
		
		showMessage(title, message);			
	}
	
	/**
	 * Open settings for synchronized folders
	 */
	private void openSettings()
	{
		try
		{
			//Launch the s3anywhere settings Activity for the current alias
			Intent intent = new Intent();
			// The time-based action gives each launch a distinct action string.
			intent.setAction("sync-"+System.currentTimeMillis());
			intent.putExtra("action_id", SettingsActivity.ACTION_SYNC);
			intent.putExtra("s3_url", "alias://"+settings.getAlias());
			intent.setClassName(this, SettingsActivity.class.getName());
			startActivity(intent);
			
			//Terminate current activity
			finish();
		} 
		catch (Exception error)
		{
			Logger.error(TAG6, error.getMessage(), error);
			Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();			
		}		
	}
	
	/**
	 * Download the selection to the local folder
	 */
	private void startDownload()
	{
		// Request 4 downloads the current selection without closing the UI.
		confirmDownload(null, 4, false, getString(R.string.toolbar_download_label), 
				getString(R.string.toolbar_download_prompt), 
				getString(R.string.toolbar_download_prompt_proceed), 
				getString(R.string.toolbar_download_prompt_cancel));
	}
    
	@Override
	protected void openFile(FileEntry item) 
	{
		if (item != null && item.getUnifiedStatus()!=-1)
		{
			List<FileEntry> items = prepareAdapter(listView, false).getItems();

			//Quickview also with no list option
			if (items != null && 
				items.size() >= 0 && 
				item != null &&
				item instanceof TransferFileItem && 
				OnlineViewerActivity.isViewable(item))
			{
				// The parent path is compared with the PDF content type. 20971520 is 20 × 1024 ×
				// 1024 bytes, so PDFs of 20 MiB or more are downloaded and opened locally instead
				// of in the online viewer.
				if (	item.getMimeType() != null && 
						item.getMimeType().startsWith("application/pdf") == true &&
						item.getSize() >= 20971520L)
				{
					//Display only one file
					items = new ArrayList<FileEntry>();
					items.add(item);
					
					//Large PDF: download before opening
					String errorMessage = getString(R.string.sync_process_prompt_message_open_large);
					handleSingleSelection(items, errorMessage);
					return;
				}
				
				// The full listing is passed so the viewer can move between entries. The result
				// comes back as request 45.
				onFileChosen(item, items, fileSystem);
			}
			else
			{
				//Handle single file using S3anywhere APP
				items = new ArrayList<FileEntry>();
				items.add(item);
				handleSingleSelection(items, null);
			}
		}
		else
		{
			//Check file viewer
			List<FileEntry> items = prepareAdapter(listView, false).getItems();
			// Same viewer test as the large PDF rule above, inverted: a null parent path or a
			// small or non-PDF file goes to the viewer.
			if (items != null && 
				items.size() >= 0 && 
				item != null && 
				item instanceof TransferFileItem && 
				OnlineViewerActivity.isViewable(item) && 
				(
					item.getMimeType() == null || 
					(item.getMimeType().startsWith("application/pdf") == false || item.getSize() < 20971520L)
				)
				)
			{
				onFileChosen(item, items, fileSystem);
			}
			else
			{
				super.openFile(item);
			}
		}		
	}

	@Override
	public void onFileChosen(FileEntry f, List<FileEntry> items, FileSystem filesystem) 
	{
        try 
        {
            Intent myIntent = new Intent();
	        myIntent.putExtra("onlineviewer_file", f);
	        myIntent.putExtra("onlineviewer_files", (ArrayList<FileEntry>)items);
	        myIntent.putExtra("onlineviewer_fs", filesystem);
	        myIntent.setClassName(this, OnlineViewerActivity.class.getName());
            startActivityForResult(myIntent, 45);            
        } 
        catch (Exception e) 
        {
        	Logger.error(TAG6, "Cannot open file remotely", e);
        	showMessage(getString(R.string.browser_menu_remote_view_error), e.getMessage());
        }	
	}
	
	/**
	 * Apply top folder setting on the local file system
	 */
	protected void applyTopFolder(FileSystem fileSystem)
	{
		if (fileSystem != null)
		{
			//Optional top folder
			String topFolderVal = settings.getSyncLocalDir();
	    	// A null or empty setting leaves the file system options unchanged.
	    	if (topFolderVal!=null && topFolderVal.length()>0)
	 		{
	 			fileSystem.getProperties().put("OPTION_TOPFOLDER", topFolderVal);
	 		}
		}	
	}	
	
	@Override
	protected boolean sendFiles(List<FileEntry> items) 
	{
		boolean ret = false;

		//Build list of opened files
		List<FileEntry> localentries = new ArrayList<FileEntry>();
		List<FileEntry> localentries2 = new ArrayList<FileEntry>();
        List<FileEntry> transfers = new ArrayList<FileEntry>();
        // Entries whose child count is -1 never clear this flag. Only when every entry is such an
        // entry is the original list handed unchanged to the base implementation.
        boolean onlylocal = true;
        for (FileEntry item : items)
        {
        	if (item.getUnifiedStatus()!=-1)
            {
    			if (item.getUnifiedStatus()==2 || 
    				item.getUnifiedStatus()==1)
    			{
					LocalFileEntry i = ((CompositeFileSystem) fileSystem).toLocalFile(item);
					if (i != null)
					{
    	            	if (i.exists()==true)
    					{
    						//Add file to the list of items to be saved in File Manager
    	            		localentries.add(i);
    	            		
    	            		//Add file to the list of items to be registered as shared
    	            		localentries2.add(item);
    					}
    	            	else
    	            	{
	        				// A local entry whose file is missing is logged and dropped. It is
	        				// neither sent nor queued for download.
	        				Logger.error(TAG6,"Missing file:"+i.getAbsolutePath());
    	            	}
					}
					else
					{
						// No local counterpart means the entry has to be downloaded before it can
						// be shared.
						transfers.add(item);
					}
				}
    			else
    			{
    				transfers.add(item);
    			}
    			onlylocal = false;
            }
        }			
        

        if (onlylocal==true)
        {
        	//Request input confirmation only on local files
        	ret = super.sendFiles(items);
        }
        else
        {
        	if (transfers.size()>0)
	        {
				//Save current file list
	        	pendingFiles = new ArrayList<FileEntry>(selection);
	        	
	            //Download files before processing
	            confirmDownload(transfers, 42, true, getString(R.string.toolbar_download_label), 
	            		getString(R.string.sync_process_prompt_message_send), 
	            		getString(R.string.browser_menu_yes), 
	            		getString(R.string.browser_menu_no));
	        }
	        else
	        {
	        	//Send files
	        	ret = super.sendFiles(localentries);
	        	//Reset pending files
	        	pendingFiles = null;
	        	// Sync entries are saved for the original entries, not for their local copies, and
	        	// only when the base send reported success.
	        	if (ret == true)
	            {
	        		//Save sync entry files ("file share")
			 		for (FileEntry item : localentries2)
					{
	        			SyncEntryFactory.saveEntry(SyncEntryFactory.createSyncEntry(item, "fileshare", "", 
	        					UnifiedFileChooserActivity.this), settings, UnifiedFileChooserActivity.this);						
	        		}
	            }
	        }        	
        }
        return ret;
	}

	
	/**
	 * Apply top folder setting on the remote file system
	 */
	protected void applyRootFolder(FileSystem fileSystem)
	{
		if (fileSystem != null)
		{
			//Optional top folder
			String topFolderVal = settings.getSyncRemoteDir();
	    	// A null or empty setting leaves the remote options unchanged.
	    	if (topFolderVal!=null && topFolderVal.length()>0)
	 		{
	 			fileSystem.getProperties().put("OPTION_TOPFOLDER", topFolderVal);
	 		}
		}	
	}	
	
	@Override
	protected void refreshOptionsMenu(boolean disabled) 
	{
		super.refreshOptionsMenu(disabled);
	}

	
	@Override
	protected boolean canUnshare(List<FileEntry> entries)
	{
		// Without loaded settings nothing can be unshared.
		if (settings != null)
		{
			return settings.canExclude(entries, fileSystem);
		}
		return false;
	}

	
	@Override
	protected List<FileEntry> loadFolderContents(FileEntry directory)
	{
		List<FileEntry> ret = super.loadFolderContents(directory);

		//Update cached folder path
		if (	currentFolder != null && 
				(currentFolder instanceof LocalFileEntry) &&
				fileSystem != null)
		{
			//Get updated browsed directory
			currentFolder = ((CompositeFileSystem) fileSystem).getLocalDirectory();

			//Update cached folder
			ChooserState.getInstance().putCachedFile(cacheKey, currentFolder);
		}
		
		return ret;
	}
	
	@Override		
	public void setupViews()
	{
		//Empty file references
		pendingFile = null;
		pendingFiles = null;

        //Reset list settings
        applyListOptions(null);

        super.setupViews();
        
		//Set browser title
		TextView title = (TextView) findViewById(R.id.browser_title);
		title.setText(titleResId);
	
		//Hide generic components 
		ScrollView upd = (ScrollView) findViewById(R.id.scroll_status);
		// Collapsing the status area to zero height and hiding both bars and the toolbar leaves
		// only the file list visible.
		upd.getLayoutParams().height = 0;

		TableLayout tlayout = (TableLayout) findViewById(R.id.browser_bottomlinebar);
		tlayout.setVisibility(View.GONE);

		tlayout = (TableLayout) findViewById(R.id.browser_bottombar);
		tlayout.setVisibility(View.GONE);

		findViewById(R.id.browser_toolbar).setVisibility(View.GONE);
	}	
	
	public void refresh(boolean needupdate)
	{
		// needupdate is not used; the current folder is always reloaded.
		refreshCurrent();
	}	
	
	/**
	 * Shares the local copies of the given files with the pick activity
	 */
	protected void updateTitleSummary(List<FileEntry> files)
	{
		//Build share intent
        Intent sintent = new Intent();
        sintent.setAction(Intent.ACTION_SEND_MULTIPLE);
        ArrayList<Uri> flist = new ArrayList<Uri>();
		for (FileEntry f : files) 
		{
			//Resolve file reference
			FileEntry sfile = ((CompositeFileSystem) fileSystem).toLocalFile(f);
			// Entries without a local counterpart are skipped. If none is left, no activity is
			// started.
			if (sfile != null) 
			{
				flist.add(Uri.parse(sfile.toURI()));
			}			
		}
		
		if (flist.size()>0)
		{
	        sintent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, flist);
	        
	        //Mark the call as internal
	        sintent.putExtra("internalCall", true);
	        
	        sintent.setClassName(this, PickS3TransferActivity.class.getName());
	        startActivityForResult(sintent, 44);
		}
	}
	
	/**
	 * Send files to MyFiles, downloading remote ones first
	 */
	protected void sendMyFiles(List<FileEntry> items) 
	{
		//Build list of opened files
		List<FileEntry> localfiles = new ArrayList<FileEntry>();
		List<FileEntry> otherfiles = new ArrayList<FileEntry>();
        boolean onlylocal = true;
        for (FileEntry item : items)
        {
        	if (item.getUnifiedStatus()!=-1)
            {
        		onlylocal = false;
    			// Only type 0 entries with child count 1 or 2 and an existing local copy are
    			// shared without download. Missing copies are logged and skipped, and every other
    			// entry goes to the download list.
    			if (item.getType() == 0)
    			{
				    if (item.getUnifiedStatus()==2 || 
					    item.getUnifiedStatus()==1)
					{
					    LocalFileEntry i = ((CompositeFileSystem) fileSystem).toLocalFile(item);
				    	if (i!=null)
				    	{
    		            	if (i.exists()==true)
    		            	{
    							//Add file to the list of items to be saved in File Manager
    		            		localfiles.add(i);
    		            	}
    		            	else
    		            	{
    	        				Logger.error(TAG6,"Missing file:"+i.getAbsolutePath());
    		            	}
    		            	continue;
				    	}
					}
				}
    			otherfiles.add(item);
            }
        }			

        if (onlylocal == true)
        {
            //Only local entries: share them as they are
            updateTitleSummary(items);
        }
        else if (otherfiles.size()>0)
        {
			//Save current file list
        	pendingFiles = new ArrayList<FileEntry>(selection);
        	
            //Download files before processing
            confirmDownload(otherfiles, 43, true, getString(R.string.toolbar_download_label), 
            		getString(R.string.sync_process_prompt_message_myfiles), 
            		getString(R.string.browser_menu_yes), 
            		getString(R.string.browser_menu_no));
		}
		else
		{
			//Send files to storage
            updateTitleSummary(localfiles);
            
            //Cleaning pending files
            pendingFiles = null;
		}
	}

	protected void rootEntries()
	{
		//Define settings from the runtime session
		settings = new S3ProfileSettings();
		SharedPreferences prefs = getSharedPreferences("s3anywhere", 0);
		settings.load(prefs);
		
		//Resolve filter for hidden files and folders
		if (getIntent().getStringExtra("extensionfilterwl") == null && 
				getIntent().getStringExtra("extensionfilterbl") == null &&
				getIntent().getStringExtra("typefilter") == null)
		{
			String filterpm = settings.getHiddenFile();

			// Explicit intent filters take precedence. The hidden-file setting is read only when
			// no filter extra is given, and only a case-insensitive "false" installs the exclude
			// filter.
			fileFilter = null;
			if (filterpm != null && filterpm.equalsIgnoreCase("false") == true)
			{
				//Exclude hidden files and folders
				FileNameFilter i = new FileNameFilter();
				i.setExcludePatterns(".*");
				fileFilter = i;
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
	{
    	Logger.debug(TAG6, "onActivityResult");
    	
		// Request codes: 0 open, 1 send, 4 download, 41 open after download, 42 share after
		// download, 43 MyFiles after download, 44 MyFiles share, 45 online viewer. Only 4, 41, 42,
		// 43 and the viewer refresh action fall through to refreshCurrent().
		if (requestCode == 0) 
		{
			Logger.info(TAG6, "Back from open file");			

			return;
		}
		else if (requestCode == 1)
		{
			Logger.info(TAG6, "Back from send files");

			//Reset listings and selection
			ChooserState.getInstance().clearListings();
			clearSelection();
			return;
		}
		else if (requestCode == 45)
		{
			if (resultCode != RESULT_OK)
			{
				return;
			}
			Logger.info(TAG6, "Back from online viewer: RESULT_OK");
			if (intent == null)
			{
				return;
			}
			
			String action = intent.getStringExtra("onlineviewer_action");
			FileEntry actionfile = (FileEntry) intent.getSerializableExtra("onlineviewer_action_file");
			if (action == null || actionfile == null)
			{
				return;
			}

			//Handle action
			if (action.equals("onlineviewer_action_download") == true)
			{
				// The viewer returns a single file. It becomes the only selection so the
				// selection-based flows act on it; if it is not in the current listing, nothing is
				// done.
				FileEntry dentry = openFolder(actionfile);
				if (dentry != null)
				{
					startDownload();
				}
				return;
			}
			else if (action.equals("onlineviewer_action_share") == true)
			{
				FileEntry dentry = openFolder(actionfile);
				if (dentry != null)
				{
					sendFiles(selection);
				}
				return;
			}
			else if (action.equals("onlineviewer_action_addtomyfiles") == true)
			{
				FileEntry dentry = openFolder(actionfile);
				if (dentry != null)
				{
					deselectAll();
				}
				return;
			}
			else if (action.equals("onlineviewer_action_refresh") == true)
			{
				//Refresh below
			}
			else
			{
				//Invalid Intent
				return;
			}
		}
		else if (requestCode == 4)
		{
	 		//Back from download
	        Logger.info(TAG6, (resultCode==RESULT_OK?"Back from download: RESULT_OK":"Back from download"));
		}
		else if (requestCode == 41)
		{
	 		//Back from download of a file to open
	        if (resultCode==RESULT_OK)
	        {
	    		Logger.info(TAG6, "Back from cache download: RESULT_OK");
	    		// pendingFile was set in handleSingleSelection(). It is cleared below whatever the
	    		// result, so a failed download needs a new tap.
	    		toShareUri(pendingFile);
	        }
	        else
	        {
	    		Logger.info(TAG6, "Back from cache download: RESULT_KO");	        	
	        }
	        pendingFile = null;	 		
		}
		else if (requestCode == 42)
		{
	 		//Back from download
	        if (resultCode==RESULT_OK)
	        {
	    		Logger.info(TAG6, "Back from cache download: RESULT_OK");
	    		if (pendingFiles != null)
	    		{
			 		//Ensuring local folder visibility
			 		for (FileEntry f : pendingFiles)
			 		{
			 			// Index 2 marks the entries as locally available before they are sent
			 			// again.
			 			f.setUnifiedStatus(2);
			 		}
			 		
	    			//Send pending files
	    			sendFiles(pendingFiles);
			 		
			 		//Cleaning pending files
	    			pendingFiles = null;
	    		}
	        }
	        else
	        {
	    		Logger.info(TAG6, "Back from cache download: RESULT_KO");	        	
	        }
	 		
		}
		else if (requestCode == 43)
		{
	 		//Back from download for myfiles
	        if (resultCode==RESULT_OK)
	        {
		        Logger.info(TAG6, "Back from cache download: RESULT_OK");
		 		
		 		if (pendingFiles != null)
		 		{
			 		//Ensuring local folder visibility
			 		for (FileEntry f : pendingFiles)
			 		{
			 			// Same marker as for request 42, set before the entries are shared to
			 			// MyFiles.
			 			f.setUnifiedStatus(2);
			 		}

			 		//Send pending files
		 			updateTitleSummary(pendingFiles);
			 		
			 		//Cleaning pending files
			 		pendingFiles = null;
		 		}
	        }
	        else
	        {
	    		Logger.info(TAG6, "Back from cache download: RESULT_KO");	        	
	        }
		}
		else if (requestCode == 44)
		{
	        Logger.info(TAG6, "Back from MyFiles share");

			//Reset listings and selection
			ChooserState.getInstance().clearListings();
			clearSelection();
			return;
		}
		else
		{
			return;
		}
		
		//Refresh file list
		refreshCurrent();
	}

	/**
	 * Receiver for network state changes
	 */
	private NetworkReceiver networkReceiver = null;

	@Override
	public void onCreate(Bundle paramBundle) 
	{
		// The Handler is created in onCreate(), so receiver callbacks are posted to the thread
		// running onCreate(). The receiver is unregistered in onDestroy().
		networkReceiver = new NetworkReceiver(new Handler());
		IntentFilter filter = new IntentFilter();
		filter.addAction(NetworkChangeHandler.ACTION_NETWORKSTATE_CHANGED);
		registerReceiver(networkReceiver, filter);
		
		//Setup file system 
		if (enabled==true)
		{
			// Settings must be loaded before building transfer params and before both file systems
			// receive them.
			rootEntries();

	        HashMap<String,String> params = S3FileChooserActivity.buildTransferParams(settings, getIntent(), getSharedPreferences("s3anywhere",0));
	        FileSystem src = ChooserState.getInstance().createFileSystem(ChooserState.KEY_SECOND, this, params);
			((S3ConfigPlugin)src).setSettings(settings);
			((BaseHttpClient) src).getMimeTypeMap().loadExtensionMap(AppUtils.MIME_TYPES);

			//Optional top folder on the remote side
			applyRootFolder(src);
			
	        FileSystem dst = ChooserState.getInstance().createFileSystem(ChooserState.KEY_FIRST, (Context) this, (HashMap<String, String>) null);
			((FileBrowserImpl)dst).setCallback(settings);
			((FileBrowserImpl)dst).getMimeTypes().loadExtensionMap(AppUtils.MIME_TYPES);
			
			//Optional top folder on the local side
			applyTopFolder(dst);

	        //Unified browsing over both file systems
	 		fileSystem = ChooserState.getInstance().createFileSystem(cacheKey, (Context) this, (HashMap<String, String>) null);
			// Fetched again after the composite file system is created under cacheKey. The
			// constructor lookup ran before this setup.
			clipboardState = ChooserState.getInstance().getFileListHolder(cacheKey);
	 		((CompositeFileSystem) fileSystem).setRemoteFileSystem(src);
	 		((CompositeFileSystem) fileSystem).setLocalFileSystem(dst);
	 		((CompositeFileSystem) fileSystem).setSettings(settings);
	 		((CompositeFileSystem) fileSystem).init(this);
	 		((CompositeFileSystem) fileSystem).setHandler(new Handler());
			
			//Define view mode from extra settings
			if (settings.getSafOpenMode()!=null && settings.getSafOpenMode().length()>0)
			{
				viewerMode = settings.getSafOpenMode();
			}				
		}

		//Restore the cached entry for this browser
		FileEntry cached = ChooserState.getInstance().getCachedFile(cacheKey);
		if (cached != null)
		{
			if (cached.getType() == 0)
			{
				// A cached file is never reopened directly. Its parent folder is cached in its
				// place, so the browser restarts inside that folder. When a non-empty local copy
				// of the file exists, index 2 is set on the entry, the same marker used after
				// cache downloads.
				ChooserState.getInstance().putCachedFile(cacheKey, ((CompositeFileSystem) fileSystem).getUpDirectory(cached));
				
				//Check cached file
				LocalFileEntry localFile = ((CompositeFileSystem) fileSystem).toLocalFile(cached);
				if (localFile != null)
				{
					//Ensuring local folder visibility
					if (localFile.exists() == true && localFile.getSize() > 0)
					{
						cached.setUnifiedStatus(2);
					}					
				}
			}
			else
			{
				ChooserState.getInstance().putCachedFile(cacheKey, cached);
			}
		}
		
		//File browser
		super.onCreate(paramBundle);
	}
	
	/**
	 * Add new menu options: network status, download, sync, request content
	 */
	@Override	
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if (enabled==true)
		{
			//Check network status
			boolean online = AppUtils.isOnlineAndNetwork(settings, UnifiedFileChooserActivity.this);
			
			//Display online status menu
			MenuItem olm3 = menu.add(0, 32, 0, R.string.menu_networkstatus);
			olm3.setIcon(R.drawable.connected32);
			// The status item is always shown; download, sync and request content are added only
			// when online.
			if (online == false)
			{
				olm3.setIcon(R.drawable.disconnected32);
			}
	        olm3.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			
			//Display download menu upon condition
			if (online == true)
			{
				MenuItem item = menu.add(0, 30, 0, R.string.browser_menu_download);
				item.setIcon(R.drawable.download32);
		        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			//Read network mode
	        settings.getSyncConnectModeOverall();
			
			//Display Sync folder screen upon condition
			if (online == true)
			{
				//Sync menu entry
				MenuItem olm2 = menu.add(0, 31, 0, R.string.settings_sync_button);
				olm2.setIcon(R.drawable.syncmi32);
		        olm2.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			
			//Display request content upon condition
			if (online == true)
			{
				MenuItem olm = menu.add(0, 33, 0, R.string.browser_menu_requestcontent);
				olm.setIcon(R.drawable.edit32);
				olm.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				olm.setVisible(true);
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	
	/**
	 * Network state change handler for this page
	 */
	class NetworkReceiver extends BroadcastReceiver 
	{	
		public NetworkReceiver(Handler handler1) 
		{
			super();
			this.handler = handler1;
		}

		Handler handler = null; 

		@Override
		public void onReceive(final Context paramContext, Intent intent) 
		{
			try
			{
				String action = intent.getAction();
				if (NetworkChangeHandler.ACTION_NETWORKSTATE_CHANGED.equals(action)) 
				{
					if (this.handler != null)
					{
						// Work is posted instead of run here so the menu and list refresh happen
						// through the activity's handler.
						this.handler.post(new Runnable() 
						{
							@Override
							public void run() 
							{
								//Refresh menu to display updated network status
								invalidateOptionsMenu();
								
								//Check the current status
								boolean isOnlineAndNetwork = AppUtils.isOnlineAndNetwork(UnifiedFileChooserActivity.this.settings, paramContext);
								
								//Refreshing interface depending on the current status
								refresh(isOnlineAndNetwork);
							}
						});						
					}
				}
			}
			catch (Exception e) 
			{
				Logger.error(TAG6, e.getMessage(), e);				
			}
		}
	}		



	@Override
	public void onDestroy() 
	{
		//Unsubscribe from network state changes
		unregisterReceiver(networkReceiver);

		super.onDestroy();
	}


	/**
	 * Handling custom menu item selection
	 */
	@Override	
	public boolean onOptionsItemSelected(android.view.MenuItem item) 
	{		
		switch (item.getItemId())
        {
		case 7:
			//Open files remotely
			handleSingleSelection(selection, null);
			return true;
		case 31:
			//Folders to be synchronized
			openSettings();
			return true;
		case 30:
    		//Display download dialog
			startDownload();
			return true;
		case 32:
			{
				boolean needupdate = false;
				
				boolean isOnline = AppUtils.isOnline(settings);
	    	  	// Switching to online needs an available network; switching to offline always
	    	  	// succeeds. needupdate is true only after going online.
	    	  	if (isOnline == false)
	    	  	{
	    	  		if (AppUtils.isNetworkAvailable(this) == true)
	    	  		{
						AppUtils.savePreference(settings, this, "online");
						Toast.makeText(this, getString(R.string.sync_process_overall_online), Toast.LENGTH_SHORT).show();
						
						//Init synchronization settings after switching to online mode
						SyncEntryFactory.initSettings(settings, this);
						
						needupdate = true;
	    	  		}
	    	  		else
	    	  		{
	    	  			Toast.makeText(this, getString(R.string.sync_process_overall_online_error_disconnected), Toast.LENGTH_SHORT).show();
	    	  		}
	    	  	}
	    	  	else
	    	  	{
	    	  		AppUtils.savePreference(settings, this, "offline");
	    	  		Toast.makeText(this, getString(R.string.sync_process_overall_offline), Toast.LENGTH_SHORT).show();
	    	  	}
				
				//Refresh interface depending on the current status
	    	  	refresh(needupdate);
	    	  	
	    	  	//Refresh menu
	    	  	invalidateOptionsMenu();
	    	  	return true;
			}
		case 33:
			//Request content for selection
			requestContent(selection);
			return true;
		case 34:
			//Send selected files to MyFiles
			deselectAll();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Handling menu item visibility
	 */
	@Override	
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
        super.onPrepareOptionsMenu(menu);

        //Hide menu item 28 when online
        MenuItem syncItem = menu.findItem(28);
		if (syncItem != null)
        {
			// Item 28 is hidden in online network mode and shown in every other mode, including an
			// unset one.
			if ("online".equals(settings.getSyncConnectModeOverall()) == true)
	        {
				syncItem.setVisible(false);
        	}
			else
			{
				syncItem.setVisible(true);
			}
        }
		return true;
	}
	
}
