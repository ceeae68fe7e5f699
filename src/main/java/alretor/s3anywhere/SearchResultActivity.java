/*
 * Shows the results of a file search as a browsable list and lets the user open or download them.
 * onCreate picks the file system from the "filesystemimpl" extra: local, a remote S3 one, or a
 * composite of both. reloadEntry reads the search parameters from the intent, and loadFolder and
 * reloadEntry both call deselectAll, which posts runSearch to the UI thread. runSearch runs
 * fileSystem.search on a worker thread and stores the list in searchResults. updateTitleSummary
 * then shows the count and hands the list to a SortThread, whose RefreshRunnable puts the sorted
 * items into the adapter and re-enables the list. pendingCacheFile links openSelected to
 * onActivityResult for request code 41.
 */
package alretor.s3anywhere;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;

import app.s3.config.S3ConfigPlugin;
import app.http.BaseHttpClient;
import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileBrowserActivity;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileListAdapter;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * List of search results for S3 content
 *
 */
public class SearchResultActivity extends FileBrowserActivity {

	/** Log tag */
	static final String logTag = SearchResultActivity.class.getName();

	/** Progress dialog */
	private ProgressDialog progressDialog = null;

	/** Search results */
	private List<FileEntry> searchResults = null;

	/** MIME type */
	private String mimeType = null;

	/** Recursive search */
	private boolean recursive = true;

	/** Name search */
	private String keyword = null;

	/** Search location file */
	private FileEntry searchLocationFile = null;
	/**
	 * Read from the "search_location" extra, and only compared when the location resolves to a
	 * document-backed LocalFileEntry.
	 */
	private String searchLocationName = null;

	/** Pending cache file */
	private FileEntry pendingCacheFile = null;

	/** Initial orientation */
	private int initialOrientation = -1;

	/** Search target */
	private String searchTarget = "search_device";

	/** S3 design settings */
	private S3ProfileSettings settings = null;

	/**
	 * Constructor
	 */
	public SearchResultActivity() {
		super();
		// Custom toolbar actions
		backEnabled = false;
		// Sorting stays in the toolbar, while back, new folder, search and copy are turned off for
		// the result list.
		sortMenuEnabled = true;
		showNewFolder = false;
		showSearch = false;
		showCopy = false;
	}

	/**
	 * Builds the local entry a result will have once it is downloaded into target. It keeps the
	 * result's name, date, size, type, icon, external flag and MIME type. For target
	 * "/sdcard/Download" and name "a.txt" the path is "/sdcard/Download/a.txt", after
	 * AppUtils.normalizePath.
	 */
	private LocalFileEntry createResultEntry(final FileEntry re, final FileEntry target) {
		// Build cached entry
		String resultPath = AppUtils.normalizePath(target.getAbsolutePath() + "/" + re.getName());
		return new LocalFileEntry(resultPath, re
				.getName(), re.getModified(), re.getSize(), re.getType(), re.getIcon(), re
				.isExternalForm(), re.getMimeType());
	}

	/**
	 * Start transfer
	 *
	 * @param selectedKeys
	 *            entries to download
	 * @param requestCode
	 *            request code
	 * @param closeUI
	 *            close_ui parameter
	 * @param title
	 *            title
	 * @param prompt
	 *            prompt message
	 * @param buttonOKLabel
	 *            buttonYesLabel
	 * @param buttonKOLabel
	 *            buttonNoLabel
	 */

	private void startDownloadTransfer(final List<FileEntry> selectedKeys, final int requestCode,
			final boolean closeUI, final String title, final String prompt,
			final String buttonOKLabel, final String buttonKOLabel) {
		// Goes on if either the explicit keys or the current selection has entries. The error is
		// shown only when both are null or empty.
		if ((selectedKeys == null || selectedKeys.size() <= 0)
				&& (selection == null || selection.size() <= 0)) {
			showMessage(getString(R.string.error_title),
					getString(R.string.browser_menu_selection_empty_error));
			return;
		}

		// The download target is whatever entry is cached under KEY_FIRST. Without it nothing is
		// asked or started.
		final FileEntry targetPath = ChooserState.getInstance().getCachedFile(
				ChooserState.KEY_FIRST);
		if (targetPath == null) {
			showMessage(getString(R.string.error_title),
					getString(R.string.toolbar_download_target_error));
			return;
		}

		ChooserState.getInstance().putCachedFile(ChooserState.KEY_FIRST, targetPath);
		// The current selection is stored under KEY_SECOND, the key the intent below passes as
		// "filesystemimplsrc".
		ChooserState.getInstance().putListing(ChooserState.KEY_SECOND, selection);

		AlertDialog.Builder builder = new AlertDialog.Builder(SearchResultActivity.this);
		builder.setTitle(title);
		builder.setMessage(prompt);
		builder.setPositiveButton(buttonOKLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
				// The extras name ChooserState keys instead of carrying entries, which is why the
				// target and the listing were stored in ChooserState just above.
				Intent intent = new Intent();
				intent.setClass(SearchResultActivity.this, S3TransferActivity.class);
				intent.putExtra("filesystemimplsrc", ChooserState.KEY_SECOND);
				intent.putExtra("filesystemimpltarget", ChooserState.KEY_FIRST);
				intent.putExtra("transfercontrollerimpl", ChooserState.KEY_FIFTH);

				if (closeUI) {
					intent.putExtra("close_ui", "true");
				}

				// Multiple file selection via serialized object
				int index = 1;
				// Only an explicit key list adds the serialized download extras. Keys are numbered
				// from 1, so two keys give "remote_file1" and "remote_file2". With null keys, as
				// from menu item 30, only the ChooserState keys and the optional close flag are
				// sent.
				if (selectedKeys != null && selectedKeys.size() > 0) {
					intent.putExtra("command_type", "download");
					intent.putExtra("ta_options", "ta_copy_extra");
					intent.putExtra("command_transfer_type", "command_transfer_type_serialized");

					intent.putExtra("local_folder", AppUtils.buildFileUri(targetPath));

					for (FileEntry sk : selectedKeys) {
						intent.putExtra("remote_file" + index, AppUtils.buildFileUri(sk));
						index++;
					}
				}

				// The result comes back through onActivityResult with the same request code: 4 for
				// a plain download, 41 for a download made in order to open the file.
				startActivityForResult(intent, requestCode);
			}
		});
		// The No button has an empty listener, so the dialog just closes and no transfer starts.
		builder.setNegativeButton(buttonKOLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, final int which) {
			}
		});
		builder.show();
	}

	/**
	 * Run search
	 *
	 * @param root
	 *            file root
	 * @param type
	 *            mime type
	 * @param filename
	 *            file name
	 * @param recursive
	 *            recursive
	 * @param search
	 *            search target
	 */
	private void runSearch(final FileEntry root, final String type,
			final String filename, final boolean recursive, final String search) {
		// The title shows the search label while the search runs. updateTitleSummary replaces it
		// with the result count.
		if (this.titleView != null) {
			titleView.setText(getString(R.string.browser_menu_search));
			if (viewSettings != null) {
				titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, this.titleTextSize
						* viewSettings.getTextScale());
			}
		}

		// A search is started only for a non-null root whose getType() is 1. Any other root only
		// shows an error message.
		if (root != null && root.getType() == 1) {
			// Show progress dialog
			this.progressDialog = this.createProgressDialog(getString(R.string.browser_menu_search),
					getString(R.string.browser_menu_search_wait), ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be dismissed by back or an outside tap. Its Cancel button only
			// asks the file system to cancel the search, and the worker's finally block closes it.
			progressDialog.setCancelable(false);
			progressDialog.setButton(getString(R.string.browser_menu_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							fileSystem.cancelSearch();
						}
					});
			progressDialog.show();
			// The search runs off the UI thread after a fixed 1000 ms pause. The results go into
			// the searchResults field, which later sort menu actions reuse. If search throws, the
			// field keeps its earlier value, which is null on a first search.
			Thread searchThread = new Thread() {
				@Override
				public void run() {
					try {
						Thread.sleep(1000);
						searchResults = fileSystem.search(root, type, filename, recursive,
								null, null, search);
					} catch (Exception ex) {
						Logger.error(logTag, ex.getMessage(), ex);
						String msg = ex.getMessage();
						// showMessage can be called from this worker thread because it posts its
						// dialog to the list view.
						showMessage(getString(R.string.browser_menu_search), MessageFormat
								.format(getString(R.string.browser_menu_search_error), msg));
					} finally {
						// Dismiss dialog:
						if (progressDialog != null && progressDialog.isShowing()) {
							progressDialog.dismiss();
						}
					}
					// This runs after both success and failure. It only posts work to the UI
					// thread, so the title and the sort are handled there.
					updateTitleSummary(searchResults);
				}
			};
			searchThread.start();
		} else {
			showMessage(getString(R.string.browser_menu_entry_empty_error), null);
		}
	}

	/**
	 * Sort results
	 *
	 * @param adapter
	 *            files adapter
	 * @param lst
	 *            list of items
	 */
	private void sortResults(final FileListAdapter adapter, final List<FileEntry> lst) {
		// disable interaction during sorting and set ProgressBar
		listView.setEnabled(false);
		// The list stays disabled and the progress bar stays visible until RefreshRunnable applies
		// the sorted items and undoes both.
		if (progressBarVisible) {
			setProgressBarIndeterminateVisibility(true);
		}
		// The thread reads sortMode and the sort flags of this activity when it runs, sorts lst in
		// place, and posts a RefreshRunnable back to the list view.
		SortThread tardis = new SortThread(this, adapter, lst);
		tardis.start();
	}

	/**
	 * Create progress dialog
	 *
	 * @param title
	 *            title
	 * @param message
	 *            message
	 * @param style
	 *            style
	 *
	 * @return progress dialog
	 */
	private ProgressDialog createProgressDialog(final String title, final String message,
			final int style) {
		// Builds the dialog without showing it. The caller adds buttons and calls show.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setProgressStyle(style);
		return progressDialog;
	}

	/**
	 * Show result count in title and sort results
	 *
	 * @param lst
	 *            search results
	 */
	private void updateTitleSummary(final List<FileEntry> lst) {
		// Posting keeps the view changes on the UI thread, since this method is called from the
		// search worker and from menu handlers.
		titleView.post(new Runnable() {
			@Override
			public void run() {
				// The count is set only for a non-null list. For three results the count string is
				// "3" and it fills the browser_menu_search_result pattern. The sort is started
				// either way.
				if (titleView != null && lst != null) {
					String count = String.valueOf(lst.size());
					titleView.setText(MessageFormat.format(getResources().getString(
							R.string.browser_menu_search_result), count));
					if (viewSettings != null) {
						titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize
								* viewSettings.getTextScale());
					}
				}
				// Launch sort after list is displayed
				sortResults(prepareAdapter(listView, false), lst);
			}
		});
	}

	/**
	 * Open entry with its MIME type
	 *
	 * @param file
	 *            entry to open
	 */
	private void toShareUri(final FileEntry file) {
		// Only an existing LocalFileEntry is opened. Null, missing and other entries are
		// silently ignored.
		if (file != null && file.exists() && file instanceof LocalFileEntry) {
			// The MIME type is taken again from the file name through the file system's map, so
			// the entry opens with a type that matches its name.
			LocalFileEntry fe = (LocalFileEntry) file;
			if (fe.exists()) {
				// Set MIME type
				fe.setMimeType(fileSystem.getMimeTypes().getContentTypeFor(file.getName()));
				// Open with other actions
				actions.openEntry(fe);
			}
		}
	}

	/**
	 * Open file
	 *
	 * @param selection
	 *            list of selected entries
	 */
	private void openSelected(final List<FileEntry> selection) {
		// Opening works on exactly one selected entry. An empty, null or multiple selection shows
		// an error.
		if (selection != null && selection.size() == 1) {
			// Cleared first so a path from an earlier open is never used for this one.
			pendingCacheFile = null;
			FileEntry current = selection.get(0);
			// A unified search downloads into the local side of the searched folder, as the
			// unified browser does before its downloads.
			if (fileSystem instanceof CompositeFileSystem) {
				ChooserState.getInstance().putCachedFile(ChooserState.KEY_FIRST,
						((CompositeFileSystem) fileSystem).getLocalDirectory());
			}

			// S3 item object, download it to cache first
			if (current instanceof TransferFileItem) {
				// pendingCacheFile is where the downloaded copy will appear in the cache target.
				// It is null when no target is cached, and in that case startDownloadTransfer also
				// stops with its target error.
				FileEntry cacheTarget = ChooserState.getInstance().getCachedFile(
						ChooserState.KEY_FIRST);
				pendingCacheFile = cacheTarget != null ? createResultEntry(current, cacheTarget)
						: null;
				// Request code 41 with closeUI set. When the transfer returns RESULT_OK,
				// onActivityResult opens pendingCacheFile.
				startDownloadTransfer(selection, 41, true, getString(
						R.string.toolbar_download_label),
						getString(R.string.sync_process_prompt_message_open), getString(
								R.string.browser_menu_yes), getString(R.string.browser_menu_no));
			}
			// Other entries, open directly
			else {
				// Entries that are not TransferFileItem objects are passed to toShareUri, which
				// opens only an existing LocalFileEntry.
				toShareUri(current);
			}
		} else {
			showMessage(getString(R.string.error_title),
					getString(R.string.browser_menu_selection_onlyone_error));
		}
	}

	/**
	 * Run the search on the UI thread
	 */
	private void deselectAll() {
		// Despite its name, this reruns the search with the current field values. Posting it
		// delays the search until the current UI work has finished.
		listView.post(new Runnable() {
			@Override
			public void run() {
				runSearch(searchLocationFile, mimeType, keyword, recursive, searchTarget);
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#showMessage(java.lang.String,
	 * java.lang.String)
	 */
	@Override
	protected void showMessage(final String title, final String message) {
		// Show alert in main thread
		listView.post(new Runnable() {
			@Override
			public void run() {
				// The dialog is built inside the posted runnable, so it is created on the UI
				// thread whichever thread called showMessage.
				AlertDialog.Builder alertBox = new AlertDialog.Builder(SearchResultActivity.this);
				alertBox.setTitle(title);
				// A null message leaves the alert with only its title and OK button.
				if (message != null) {
					alertBox.setMessage(message);
				}
				alertBox.setPositiveButton(R.string.browser_menu_ok,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
				alertBox.show();
			}
		});
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#loadFolder(alretor.
	 * alretor.transfer.client.filechooser.FileListAdapter, alretor.transfer.client.filechooser.
	 * FileEntry, int)
	 */
	@Override
	protected void loadFolder(final FileListAdapter adapter, final FileEntry folder,
			final int position) {
		// Opening a folder from the result list does not navigate. It reruns the same search.
		deselectAll();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#reloadEntry(alretor.
	 * alretor.transfer.client.filechooser.FileEntry)
	 */
	@Override
	protected void reloadEntry(final FileEntry entry) {
		// Restore parameters from intent
		Intent intent = this.getIntent();
		// "search_location_uri" is resolved by the file system, and the other search options come
		// from their own extras.
		String location = intent.getStringExtra("search_location_uri");
		mimeType = intent.getStringExtra("search_mimetype");
		String recursiveStr = intent.getStringExtra("search_recursive");
		// recursive starts as true and only the value "false", in any case, turns it off. Nothing
		// here sets it back to true.
		if (recursiveStr != null && recursiveStr.equalsIgnoreCase("false")) {
			recursive = false;
		}
		keyword = intent.getStringExtra("search_keyword");
		searchLocationName = intent.getStringExtra("search_location");
		// For a document-backed LocalFileEntry, the location name can replace this resolved entry
		// below.
		searchLocationFile = fileSystem.getFile(location);

		// Document-based locations are resolved from the search location name
		if ((searchLocationFile instanceof LocalFileEntry)
				&& ((LocalFileEntry) this.searchLocationFile).getDocument() != null) {
			// "search_location_home" uses the location built from the profile settings, and
			// "search_location_current" uses the entry cached under this activity's cacheKey. Any
			// other name keeps the entry resolved from the URI.
			if (searchLocationName.equalsIgnoreCase("search_location_home")) {
				searchLocationFile = AppUtils.fromSettings(this, settings);
			} else if (searchLocationName.equalsIgnoreCase("search_location_current")) {
				searchLocationFile = ChooserState.getInstance().getCachedFile(cacheKey);
			}
		}
		searchTarget = intent.getStringExtra("search_target");

		// Start search
		deselectAll();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#canUnshare(java.util.List)
	 */
	@Override
	protected boolean canUnshare(final List<FileEntry> items) {
		// Without loaded settings nothing can be unshared.
		if (settings != null) {
			return settings.canExclude(items, fileSystem);
		}
		return false;
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#setupViews()
	 */
	@Override
	public void setupViews() {
		// The orientation is recorded before the base views are set up. For orientations other
		// than portrait or landscape it stays -1, and onConfigurationChanged then never locks it.
		int currentOrientation = getResources().getConfiguration().orientation;
		if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
			initialOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			initialOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
		}
		Logger.debug(logTag, "Initial orientation:" + initialOrientation);

		super.setupViews();

		// Sets the title text from titleResId, which onCreate assigns before super.onCreate.
		TextView titleView = (TextView) this.findViewById(R.id.browser_title);
		titleView.setText(titleResId);

		// Reduce toolbar
		ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_status);
		// A height of 0 collapses the status scroll area, and the two bottom bars are hidden, so
		// the list takes the screen.
		ViewGroup.LayoutParams params = scrollView.getLayoutParams();
		params.height = 0;
		TableLayout bottomZone = (TableLayout) findViewById(R.id.browser_bottomlinebar);
		bottomZone.setVisibility(View.GONE);
		TableLayout footerZone = (TableLayout) findViewById(R.id.browser_bottombar);
		footerZone.setVisibility(View.GONE);

		// Adjust list settings
		if (viewSettings != null && settings != null) {
			// Layout extras from the intent take priority. Profile settings fill in only the
			// values the intent leaves out.
			String fontScale = this.getIntent().getStringExtra("browser_list_fontscale");
			if (fontScale == null) {
				fontScale = settings.getFontScale();
			}
			String viewMode = this.getIntent().getStringExtra("browser_list_layout");
			if (viewMode == null) {
				viewMode = settings.getLayout();
			}
			viewSettings.setTextScale(fontScale);
			viewSettings.setViewMode(viewMode);
		}

		// Hide permanent toolbar
		findViewById(R.id.browser_toolbar).setVisibility(View.GONE);
	}

	/**
	 * Load settings from shared preferences
	 */
	protected void rootEntries() {
		// onCreate calls this before building any file system, because the S3 parameters, the
		// plugins and the local callback all take these settings.
		this.settings = new S3ProfileSettings();
		SharedPreferences preferences = getSharedPreferences("s3anywhere", MODE_PRIVATE);
		settings.load(preferences);
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int request, final int result, final Intent intent) {
		Logger.debug(logTag, "onActivityResult");
		// Request 4 comes from the toolbar download and 41 from a download made to open a file,
		// and both end with refreshCurrent. Any other request returns without a refresh, and
		// request 0 is only logged.
		if (request == 4) {
			if (result == RESULT_OK) {
				Logger.info(logTag, "Back from download: RESULT_OK");
			} else {
				Logger.info(logTag, "Back from download");
			}
		} else if (request == 41) {
			if (result == RESULT_OK) {
				Logger.info(logTag, "Back from cache download: RESULT_OK");
				// Share now
				toShareUri(pendingCacheFile);
			} else {
				Logger.info(logTag, "Back from cache download: RESULT_KO");
			}
			pendingCacheFile = null;
		} else {
			if (request == 0) {
				Logger.info(logTag, "Back from open file");
			}
			return;
		}

		// Refresh current folder
		refreshCurrent();
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#onConfigurationChanged(android.content.res.Configuration)
	 */
	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		Logger.debug(logTag, "onConfigurationChanged");
		super.onConfigurationChanged(newConfig);
		// Once an orientation was recorded, each configuration change asks for it again, which
		// keeps the screen in its starting orientation.
		if (this.initialOrientation != -1) {
			setRequestedOrientation(this.initialOrientation);
		}
	}

	/*
	 * (non-Javadoc)
	 *
	 * @see alretor.transfer.client.filechooser.FileBrowserActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(final Bundle bundle) {
		// File system
		this.cacheKey = ChooserState.KEY_FIRST;
		// cacheKey defaults to KEY_FIRST and is replaced only by a non-empty "filesystemimpl"
		// extra. It chooses the branch below and the clipboard holder.
		String fsName = this.getIntent().getStringExtra("filesystemimpl");
		if (fsName != null && fsName.length() > 0) {
			this.cacheKey = fsName;
		}

		// Root file detection
		this.titleResId = R.string.browser_title_device_init_label;
		openOnTap = false;
		countBeforeShare = true;
		// Settings must be loaded here, because every branch below passes them to the file systems
		// it builds.
		this.rootEntries();
		// KEY_SECOND builds the remote S3 file system from the transfer parameters. The created
		// object is used as both an S3ConfigPlugin and a BaseHttpClient.
		if (cacheKey.equals(ChooserState.KEY_SECOND)) {
			Logger.debug(logTag, "Remote search: " + cacheKey);
			HashMap<String, String> params = S3FileChooserActivity.buildTransferParams(settings, this
					.getIntent(), getSharedPreferences("s3anywhere", MODE_PRIVATE));
			this.fileSystem = ChooserState.getInstance().createFileSystem(this.cacheKey, this,
					params);
			S3ConfigPlugin config = (S3ConfigPlugin) this.fileSystem;
			config.setSettings(settings);
			BaseHttpClient fs = (BaseHttpClient) this.fileSystem;
			fs.getMimeTypeMap().loadExtensionMap(AppUtils.MIME_TYPES);
		} else if (cacheKey.equals(ChooserState.KEY_THIRD)) {
			// KEY_THIRD builds a composite from a remote S3 file system under KEY_SECOND and a
			// local one under KEY_FIRST. Its init and handler calls come after both parts and the
			// settings are set.
			Logger.debug(logTag, "Unified search: " + cacheKey);
			this.fileSystem = ChooserState.getInstance().createFileSystem(this.cacheKey, this,
					(HashMap<String, String>) null);

			// Setup S3 remote file system
			HashMap<String, String> params = S3FileChooserActivity.buildTransferParams(settings, this
					.getIntent(), getSharedPreferences("s3anywhere", MODE_PRIVATE));
			FileSystem fsRemote = ChooserState.getInstance().createFileSystem(
					ChooserState.KEY_SECOND, this, params);
			S3ConfigPlugin config = (S3ConfigPlugin) fsRemote;
			config.setSettings(settings);
			BaseHttpClient fs = (BaseHttpClient) fsRemote;
			fs.getMimeTypeMap().loadExtensionMap(AppUtils.MIME_TYPES);
			((CompositeFileSystem) this.fileSystem).setRemoteFileSystem(fsRemote);

			// Setup local file system
			FileSystem fsLocal = ChooserState.getInstance().createFileSystem(
					ChooserState.KEY_FIRST, this, (HashMap<String, String>) null);
			// The local part is used as a FileBrowserImpl so it can take the settings as its
			// callback and load the same extension MIME map as the remote part.
			FileBrowserImpl fbi = (FileBrowserImpl) fsLocal;
			fbi.setCallback(settings);
			fbi.getMimeTypes().loadExtensionMap(AppUtils.MIME_TYPES);
			((CompositeFileSystem) this.fileSystem).setLocalFileSystem(fsLocal);
			((CompositeFileSystem) this.fileSystem).setSettings(settings);
			((CompositeFileSystem) this.fileSystem)
					.init(SearchResultActivity.this);
			((CompositeFileSystem) this.fileSystem).setHandler(new Handler());

		} else {
			// Any other key gets a file system created with no parameters.
			Logger.debug(logTag, "Local search: " + cacheKey);
			this.fileSystem = ChooserState.getInstance().createFileSystem(this.cacheKey, this,
					(HashMap<String, String>) null);
		}
		// The file system and clipboard holder are set before super.onCreate, so the base activity
		// starts with them in place.
		this.clipboardState = ChooserState.getInstance().getFileListHolder(cacheKey);
		super.onCreate(bundle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The download action, id 30, is added only when the active file system is an
		// S3FileSystem.
		if (fileSystem instanceof S3FileSystem) {
			MenuItem downloadItem = menu.add(0, 30, 0, R.string.browser_menu_download);
			AppUtils.tintMenuItem(this, downloadItem);
			downloadItem.setIcon(R.drawable.download32);
			downloadItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 14 to 16 set sortMode for SortThread: 15 sorts by size, 16 by date, and any other
		// mode by name. Each id flips the ascending flag for its own key.
		switch (item.getItemId()) {
		case 7: {
			this.openSelected(this.selection);
			return true;
		}
		case 14: {
			sortMode = 14;
			sortByName = !sortByName;
			// For 14 the name flag flips before the sort is posted. For 15 and 16 it flips after
			// updateTitleSummary, but the posted runnable runs only after this handler returns, so
			// SortThread still reads the flipped flag. For example, sortByName going from true to
			// false sorts ascending and then reverses.
			updateTitleSummary(searchResults);
			return true;
		}
		case 15: {
			sortMode = 15;
			updateTitleSummary(searchResults);
			sortBySize = !sortBySize;
			return true;
		}
		case 16: {
			sortMode = 16;
			updateTitleSummary(searchResults);
			sortByDate = !sortByDate;
			return true;
		}
		// Downloads the current selection, not a key list, to the KEY_FIRST target under request
		// code 4, keeping this screen open. The prompt shows the selection size and the target
		// path, or an empty string when no target is cached.
		case 30: {
			// Download
			FileEntry targetPath = ChooserState.getInstance().getCachedFile(ChooserState.KEY_FIRST);
			// ... with confirmation
			startDownloadTransfer(
					null,
					4,
					false,
					getString(R.string.toolbar_download_label),
					MessageFormat.format(getString(R.string.toolbar_download_confirm),
							String.valueOf(selection.size()),
							targetPath != null ? targetPath.toPATH() : ""),
					getString(R.string.browser_menu_yes), getString(R.string.browser_menu_no));
			return true;
		}
		default: {
			return super.onOptionsItemSelected(item);
		}
		}

	}
}
