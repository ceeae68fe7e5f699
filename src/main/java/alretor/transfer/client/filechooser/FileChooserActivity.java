package alretor.transfer.client.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;
import android.widget.ViewFlipper;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

import alretor.s3anywhere.R;
import alretor.s3anywhere.s3api.AccessControlPolicy;
import alretor.s3anywhere.s3api.Grant;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.AdViewWrapper;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

/**
 * Fields are shared between the UI thread and the worker threads started by loadDirectory and by
 * the command dialogs. For example, current, upFolder and backStack are written inside loadDir on
 * a worker thread, while click and key handlers read them on the UI thread, so any new code
 * touching them must keep that split in mind.
 */
public class FileChooserActivity extends Activity {

	/**
	 * FileChooserActivity Debug tag
	 */
	private static final String TAG = FileChooserActivity.class.getName();

	/**
	 * FileChooser file system implementation
	 */
	protected String CURRENTFS = this.getClass().getName();

	/**
	 * FileChooser title resource identifier
	 */
	protected int TITLE = R.string.browser_title_label;

	/**
	 * Select menu identifier
	 */
	public static final int SELECT_ID = Menu.FIRST;
	/**
	 * Select menu shortcut
	 */
	public static final char SELECT_SHORTCUT = 'a';
	/**
	 * Unselect menu identifier
	 */
	public static final int UNSELECT_ID = Menu.FIRST + 1;
	/**
	 * Unselect menu shortcut
	 */
	public static final char UNSELECT_SHORTCUT = 'u';
	/**
	 * Search request code
	 */
	public static final int SEARCH_REQUEST_CODE = 2;
	/**
	 * Rename menu identifier
	 */
	public static final int RENAME_ID = Menu.FIRST + 2;
	/**
	 * Delete menu identifier
	 */
	public static final int DELETE_ID = Menu.FIRST + 3;
	/**
	 * Delete local menu identifier
	 */
	public static final int DELETELOCAL_ID = Menu.FIRST + 34;
	/**
	 * Add to my files menu identifier
	 */
	public static final int ADDTOMYFILES_ID = Menu.FIRST + 33;
	/**
	 * Request file/folder content
	 */
	public static final int REQUESTCONTENT_ID = Menu.FIRST + 32;
	/**
	 * Get file/folder sizes/remote status
	 */
	public static final int STATUS_ID = Menu.FIRST + 31;
	/**
	 * Sync file/folder
	 */
	public static final int SYNC_ID = Menu.FIRST + 30;
	/**
	 * Transfer local contents to remote folder
	 */
	public static final int TRANSFER_ID = Menu.FIRST + 29;
	/**
	 * Protocol switch
	 */
	public static final int SWITCH_ID = Menu.FIRST + 28;
	/**
	 * Exclude from sync
	 */
	public static final int EXCLUDE_SYNC_ID = Menu.FIRST + 27;
	/**
	 * Open with menu identifier
	 */
	public static final int OPEN_ID = Menu.FIRST + 6;
	/**
	 * Upload menu identifier
	 */
	public static final int UPLOAD_ID = Menu.FIRST + 4;
	/**
	 * Download menu identifier
	 */
	public static final int DOWNLOAD_ID = Menu.FIRST + 5;
	/**
	 * MkDir menu identifier
	 */
	public static final int MKDIR_ID = Menu.FIRST + 7;
	/**
	 * Permission menu identifier
	 */
	public static final int PERMISSION_ID = Menu.FIRST + 8;
	/**
	 * Copy menu identifier
	 */
	public static final int COPY_ID = Menu.FIRST + 9;
	/**
	 * Refresh menu identifier
	 */
	public static final int REFRESH_ID = Menu.FIRST + 10;
	/**
	 * Refresh menu shortcut
	 */
	public static final char REFRESH_SHORTCUT = 'r';
	/**
	 * Clear selection menu identifier
	 */
	public static final int CLEARSELECTION_ID = Menu.FIRST + 11;
	/**
	 * Clear selection menu shortcut
	 */
	public static final char CLEARSELECTION_SHORTCUT = 'c';
	/**
	 * Sort menu identifier
	 */
	public static final int SORT_ID = Menu.FIRST + 12;
	/**
	 * Sort menu shortcut
	 */
	public static final char SORT_SHORTCUT = 's';
	/**
	 * Sort by name menu identifier
	 */
	public static final int SORT_BY_NAME_ID = Menu.FIRST + 13;
	/**
	 * Sort by size menu identifier
	 */
	public static final int SORT_BY_SIZE_ID = Menu.FIRST + 14;
	/**
	 * Sort by date menu identifier
	 */
	public static final int SORT_BY_DATE_ID = Menu.FIRST + 15;
	/**
	 * Edit menu identifier
	 */
	public static final int EDIT_ID = Menu.FIRST + 16;
	/**
	 * Cut menu identifier
	 */
	public static final int CUT_ID = Menu.FIRST + 17;
	/**
	 * Paste menu identifier
	 */
	public static final int PASTE_ID = Menu.FIRST + 18;
	/**
	 * Send menu identifier
	 */
	public static final int SEND_ID = Menu.FIRST + 19;
	/**
	 * Send menu shortcut
	 */
	public static final char SEND_SHORTCUT = 'e';
	/**
	 * Share menu identifier
	 */
	public static final int SHARE_ID = Menu.FIRST + 25;
	/**
	 * Share menu shortcut
	 */
	public static final char SHARE_SHORTCUT = 'l';
	/**
	 * UnShare menu identifier
	 */
	public static final int UNSHARE_ID = Menu.FIRST + 26;
	/**
	 * Details menu identifier
	 */
	public static final int DETAILS_ID = Menu.FIRST + 21;
	/**
	 * Details menu shortcut
	 */
	public static final char DETAILS_SHORTCUT = 'd';
	/**
	 * Custom menu identifier
	 */
	public static final int CUSTOM_ID = Menu.FIRST + 22;
	/**
	 * Custom menu shortcut
	 */
	public static final char CUSTOM_SHORTCUT = 't';
	/**
	 * Search menu identifier
	 */
	public static final int SEARCH_ID = Menu.FIRST + 23;
	/**
	 * Compress menu identifier
	 */
	public static final int COMPRESS_ID = Menu.FIRST + 24;
	/**
	 * Share request code
	 */
	public static final int SHARE_REQUEST_CODE = 4;
	/**
	 * Compress requestcode
	 */
	public static final int COMPRESS_REQUEST_CODE = 3;
	/**
	 * Exit menu identifier
	 */
	public static final int EXIT_ID = Menu.FIRST + 20;
	/**
	 * Exit menu shortcut
	 */
	public static final char EXIT_SHORTCUT = 'x';
	/**
	 * Send request code
	 */
	public static final int SEND_REQUEST_CODE = 1;
	/**
	 * Open requestcode
	 */
	public static final int OPEN_REQUEST_CODE = 0;
	/**
	 * Selection list
	 */
	public static final String FILELIST = "files";
	/**
	 * Initial folder
	 */
	public static final String INITFOLDER = "initfolder";
	/**
	 * Initial id
	 */
	private static final int INITID = 1;
	/**
	 * Extension filter whitelist
	 */
	public static final String EXTENSIONFILTERWL = "extensionfilterwl";
	/**
	 * Extension filter blacklist
	 */
	public static final String EXTENSIONFILTERBL = "extensionfilterbl";
	/**
	 * Type filters (folders_only)
	 */
	public static final String TYPEFILTER = "typefilter";
	/**
	 * Folders only type filter
	 */
	public static final String TYPEFILTER_FOLDERS = "folders_only";
	/**
	 * Sort menu tag
	 */
	public static final String SORTMENU = "sortmenu";
	/**
	 * Display menu tag
	 */
	public static final String DISPLAYMENU = "displaymenu";
	/**
	 * Title view
	 */
	protected TextView titleView = null;
	/**
	 * Parent button
	 */
	protected ImageButton upFolderButton = null;
	/**
	 * Browser view
	 */
	protected AbsListView browserView = null;
	/**
	 * Line text field view
	 */
	protected EditText lineTextFieldView = null;
	/**
	 * View decorator
	 */
	protected TFileViewDecorator decorator = null;
	/**
	 * FileSystem
	 */
	protected TFileSystem fs = null;
	/**
	 * Selected files
	 */
	protected List<TFile> selection = null;
	/**
	 * Current directory
	 */
	protected TFile current = null;
	/**
	 * Up folder
	 */
	protected TFile upFolder = null;
	/**
	 * Filter
	 */
	protected TFileFilter filter = null;
	/**
	 * Command class
	 */
	protected FileChooserCommand command = null;
	/**
	 * Progress on title bar
	 */
	protected boolean progressRequest = false;
	/**
	 * Progress on loading
	 */
	protected boolean largeProgressRequest = true;
	/**
	 * Sort menu
	 */
	protected boolean sortMenu = true;
	/**
	 * MkDir menu
	 */
	protected boolean mkdirMenu = true;
	/**
	 * Search menu
	 */
	protected boolean searchMenu = true;
	/**
	 * Compress menu
	 */
	protected boolean compressMenu = true;
	/**
	 * Refresh menu
	 */
	protected boolean refreshMenu = true;
	/**
	 * Copy menu
	 */
	protected boolean copyMenu = true;
	/**
	 * Clear menu
	 */
	protected boolean clearMenu = true;
	/**
	 * Exit menu
	 */
	protected boolean exitMenu = false;
	/**
	 * Share menu
	 */
	protected boolean shareMenu = true;
	/**
	 * Exclude from sync menu
	 */
	protected boolean excludeSyncMenu = true;
	/**
	 * Sort menu
	 */
	protected int sort = SORT_BY_NAME_ID;
	/**
	 * Display menu
	 */
	protected boolean displayMenu = true;
	/**
	 * Display layout
	 */
	protected int display = 0;
	/**
	 * Open on click
	 */
	protected boolean openOnClick = true;
	/**
	 * Use wait spinner
	 */
	protected boolean useWaitSpinner = false;
	/**
	 * Intent only
	 */
	protected boolean intentOnly = false;
	/**
	 * Clipboard
	 */
	protected TFileClipBoard clipboard = null;
	/**
	 * Use direct archiver support
	 */
	protected boolean useArchiver = false;
	/**
	 * Title size
	 */
	protected float titleTextSize = 0;
	/**
	 * Back stack feature
	 */
	protected boolean backStackEnabled = true;
	/**
	 * Back stack
	 */
	protected Stack<TFile> backStack = null;
	/**
	 * CrashReport
	 */
	protected boolean crashReportEnabled = false;
	/**
	 * Recurse statistics before delete
	 */
	protected boolean recurseBeforeDelete = false;
	/**
	 * File system status box control
	 */
	protected boolean fsStatusBoxEnabled = true;
	/**
	 * UNIX permissions (user) string
	 */
	protected boolean unixPermissions = false;
	/**
	 * Sort ascendant (size sort)
	 */
	protected boolean sizeSortAscend = true;
	/**
	 * Sort ascendant (date sort)
	 */
	protected boolean dateSortAscend = true;
	/**
	 * Sort ascendant (name sort)
	 */
	protected boolean nameSortAscend = true;
	/**
	 * Line textfield feature enabled
	 */
	protected boolean lineTextField = false;
	/**
	 * New intent
	 */
	protected boolean newIntent = false;
	/**
	 * Display ads
	 */
	protected boolean displayAds = true;
	/**
	 * Ads loaded once
	 */
	protected boolean adsLoadedOnce = false;
	/**
	 * Background drawable support
	 */
	protected boolean backgroundDrawableSupport = false;
	/**
	 * SAF open mode
	 */
	protected String SAFOpenMode = "localcopy";
	/**
	 * AdView wrapper
	 */
	private AdViewWrapper adView;
	/**
	 * Share expiration date/time
	 */
	private int mYear = -1;
	/**
	 * The share expiration fields stay at -1 until displayShare fills them with the default of one
	 * day ahead; mMonth follows Calendar.MONTH and is zero-based, so January is 0, and mSecond is
	 * always reset to 0 there.
	 */
	private int mMonth = -1;
	private int mDay = -1;
	private int mHour = -1;
	private int mMinute = -1;
	private int mSecond = -1;

	/**
	 * FileChooserActivity constructor
	 */
	public FileChooserActivity() {
		// The collections are created here rather than in onCreate, so they already exist when
		// loadUI runs; loadUI may later swap selection and backStack for the instances the helper
		// kept for this CURRENTFS.
		super();
		// Starts as an empty, mutable list; if neither the helper nor the intent supplies a
		// selection, this instance is the one used, and selectItem relies on it accepting add and
		// remove.
		this.selection = new ArrayList<TFile>();
		this.command = new FileChooserCommand();
		this.decorator = new TFileViewDecorator();
		// Each directory load pushes onto this stack and onKeyDown pops from it, so its top is
		// normally the folder on screen.
		this.backStack = new Stack<TFile>();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogHelper.d(TAG, "onCreate: " + this);
		// All view lookups and state restoration happen in loadUI, which also calls setContentView
		// unless newIntent is set, so nothing here may touch views before it.
		loadUI();
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	public void onStart() {
		super.onStart();
		LogHelper.d(TAG, "onStart: " + this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onRestart()
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		LogHelper.d(TAG, "onRestart: " + this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		// adView exists only after loadAds has created it, so this check also covers the case
		// where ads are disabled.
		if (this.adView != null) {
			this.adView.resume();
		}
		LogHelper.d(TAG, "onResume: " + this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPause()
	 */
	@Override
	public void onPause() {
		// The ad view is paused before the activity's own pause runs, mirroring the resume order
		// above.
		if (this.adView != null) {
			this.adView.pause();
		}
		super.onPause();
		LogHelper.d(TAG, "onPause: " + this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		LogHelper.d(TAG, "onStop: " + this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		// Releases the ad view from the same browser layout that loadAds attached it to; when ads
		// were never loaded there is nothing to release.
		if (this.adView != null) {
			LinearLayout browserLayout = (LinearLayout) findViewById(R.id.browser_layout_id);
			this.adView.release(browserLayout);
		}
		super.onDestroy();
		LogHelper.d(TAG, "onDestroy: " + this);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		LogHelper.d(TAG, "onActivityResult");
		// Only results of the open request are handled; send and share results arrive with other
		// request codes and are ignored.
		if (requestCode == OPEN_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				LogHelper.i(TAG, "Open completed: Update current directory");
				// After the opened activity returns RESULT_OK, the folder on screen is reloaded
				// through the command, which posts the load to the browser view.
				this.command.updateDirectory(this.current);
			} else {
				LogHelper.i(TAG, "Back from open");
			}
		}
	}

	/**
	 * Load UI
	 */
	public void loadUI() {
		// With newIntent set, the window setup and the content view are skipped and the existing
		// views are reused; otherwise the window feature must be requested before setContentView,
		// as Android refuses feature requests once content is added.
		if (!this.newIntent) {
			// progressRequest records whether the title-bar spinner feature was granted, and
			// loadDirectory only toggles the spinner when it is true.
			if (this.useWaitSpinner) {
				// initialize progress request
				this.progressRequest = this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			}
			// All later findViewById calls in loadUI depend on this layout having been set, either
			// here or in an earlier call.
			setContentView(R.layout.browser);
		}
		// Force actionbar
		if (getActionBar() != null) {
			// The home arrow is handled in onOptionsItemSelected as android.R.id.home and finishes
			// the activity; the action bar title is hidden because the layout has its own title
			// view.
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
		}
		// Populate UI
		final Intent intent = getIntent();
		// The file system is resolved from the intent only once; an fs already set by a subclass
		// or an earlier loadUI call is kept.
		if (this.fs == null) {
			this.fs = FileChooserHelper.getInstance().getFileSystem(intent, this);
		}
		// Get current selection
		List<TFile> filesSelection = FileChooserHelper.getInstance().getSelectedFiles(this.CURRENTFS);
		// A selection the helper stored for this CURRENTFS wins unless intentOnly is set;
		// otherwise the FILELIST extra of absolute paths is converted. For example, no stored list
		// and an extra of two paths gives a selection of two TFiles; with neither source the empty
		// list from the constructor stays.
		if (filesSelection != null && !this.intentOnly) {
			setSelection(filesSelection);
		} else {
			// The intent path is also taken when intentOnly is set, which makes the intent the
			// only source of the selection.
			List<String> stringSelection = intent.getStringArrayListExtra(FILELIST);
			if (stringSelection != null && this.fs != null) {
				filesSelection = this.fs.convertAbsolutePathListToTFile(stringSelection);
				setSelection(filesSelection);
			}
		}
		// The resolved selection is handed back to the helper under the same CURRENTFS key it was
		// read from.
		FileChooserHelper.getInstance().setSelectedFiles(this.CURRENTFS, this.selection);
		// Get init folder/current folder
		TFile initFolder = FileChooserHelper.getInstance().getCurrentFolder(this.CURRENTFS);
		// The helper's remembered folder is used unless it is null or intentOnly is set, in which
		// case the INITFOLDER extra path is converted; if both are missing, initFolder stays null
		// and loadDirectory logs it as selecting roots.
		if (initFolder == null || this.intentOnly) {
			String folder = intent.getStringExtra(INITFOLDER);
			if (folder != null) {
				// Converting the path needs fs to be non-null at this point.
				initFolder = this.fs.convertAbsolutePathToTFile(folder);
			}
		}
		// Get current backstack
		Stack<TFile> bStack = FileChooserHelper.getInstance().getBackStack(this.CURRENTFS);
		// As with the selection, a back stack kept by the helper replaces the fresh one from the
		// constructor unless intentOnly is set, so navigation history survives a new instance that
		// uses the same CURRENTFS.
		if (bStack != null && !this.intentOnly) {
			this.backStack = bStack;
		}
		// The stack in use is stored back so the next instance with this key can pick it up.
		FileChooserHelper.getInstance().setBackStack(this.CURRENTFS, this.backStack);

		// Type and extension filters
		String typeFilter = intent.getStringExtra(TYPEFILTER);
		// The three filter extras are read together; a filter is built only if the decorator
		// exists and at least one extra is present, otherwise filter stays null and loadDir
		// accepts every entry.
		String extensionFilterWL = intent.getStringExtra(EXTENSIONFILTERWL);
		String extensionFilterBL = intent.getStringExtra(EXTENSIONFILTERBL);
		if (this.decorator != null && (typeFilter != null || extensionFilterWL != null || extensionFilterBL != null)) {

			this.filter = new TFileFilter();
			// The value folders_only, compared without regard to case, sets filter type 1, the
			// same type code that selectItem and the details dialog treat as a folder.
			if (typeFilter != null && typeFilter.equalsIgnoreCase(TYPEFILTER_FOLDERS)) {
				this.filter.setType(1);
			}
			if (extensionFilterWL != null) {
				this.filter.setWhitelist(extensionFilterWL);
			}
			if (extensionFilterBL != null) {
				this.filter.setBlacklist(extensionFilterBL);
			}
		}

		// Sort menu
		String sortMenuStr = intent.getStringExtra(SORTMENU);
		// Only the string disabled, in any case, hides the sort submenu; any other value or a
		// missing extra leaves the default of true.
		if (sortMenuStr != null && sortMenuStr.equalsIgnoreCase("disabled")) {
			this.sortMenu = false;
		}

		// The status box is given its scroll view here, so the listener below can scroll it to the
		// end after appending text.
		final StatusBox status = (StatusBox) findViewById(R.id.status);
		ScrollView view = (ScrollView) findViewById(R.id.scroll_status);
		status.setScrollView(view);

		// The listener is registered only when a file system was resolved; without one no status
		// events are shown.
		if (this.fs != null) {
			// Started and performed events both go through the same displayStatus routine.
			this.fs.addListener(new TFileSystemListener() {
				public void commandPerformed(final TFileSystemEvent event) {
					displayStatus(event);
				}

				public void commandStarted(final TFileSystemEvent event) {
					displayStatus(event);
				}

				public void displayStatus(final TFileSystemEvent info) {
					// processDelete clears this flag while it deletes, so events raised during a
					// delete are neither appended nor toasted.
					if (FileChooserActivity.this.fsStatusBoxEnabled) {
						// Posting to the status view puts the append and the toast on the UI
						// thread, whatever thread raised the event.
						status.post(new Runnable() {
							public void run() {
								if (info != null) {
									// Events with the UNKNOWN action are appended to the status
									// box; other actions show a short toast only when they failed
									// and carry a non-empty status text, and successful ones show
									// nothing.
									if (info.getAction() == TFileSystemEvent.UNKNOWN) {
										status.appendAndScroll(info.getStatus(), true);
									} else if (!info.isSuccess() && (info.getStatus() != null) && (info.getStatus().length() > 0)) {
										// Toast if error is not null
										Toast.makeText(FileChooserActivity.this, info.getStatus(), Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
						// Posted with a 100 ms delay, so it runs after the append posted just
						// above; it then scrolls the box down to its last line.
						status.postDelayed(new Runnable() {
							public void run() {
								if (info != null) {
									status.getScrollView().fullScroll(View.FOCUS_DOWN);
								}
							}
						}, 100);
					}
				}
			});
		}
		this.upFolderButton = (ImageButton) findViewById(R.id.browser_title_left_button);
		this.upFolderButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View view) {
				// Clicks are ignored while a load is running, because loadDirectory disables the
				// browser view, and also when the current folder has no upFolder.
				if (FileChooserActivity.this.upFolder != null && FileChooserActivity.this.browserView.isEnabled()) {
					TFileAdapter adapter = getBrowserViewAdapter(FileChooserActivity.this.browserView, false);
					if (adapter != null) {
						// Passing 0 scrolls the new listing to its first row, unlike
						// updateDirectory, which passes -1 to keep the position.
						loadDirectory(adapter, FileChooserActivity.this.upFolder, 0);
					}
				}
			}
		});
		this.titleView = (TextView) findViewById(R.id.browser_title);
		// The base size is captured only once from the layout; titles are later sized as base
		// times the decorator's font scale, so a base of 20 px with scale 1.5 gives 30 px, and
		// re-reading an already scaled size would compound the scale.
		if (this.titleTextSize <= 0) {
			this.titleTextSize = this.titleView.getTextSize();
		}

		// Decorator layout 3 is the grid layout; any other value uses the list.
		boolean gridViewLayout = false;
		if (this.decorator.getLayout() == 3) {
			gridViewLayout = true;
		}
		// applyBrowserLayout installs an empty adapter and sets browserView, which the following
		// lines read.
		applyBrowserLayout(gridViewLayout);
		// The original background, divider drawable and divider height are saved in the decorator,
		// so updateBrowserLayout can restore them when no custom color or image is configured.
		this.decorator.setBackgroundDrawable(this.browserView.getBackground());
		if (this.browserView != null && this.browserView instanceof ListView) {
			this.decorator.setLineSeparatorDrawable(((ListView) this.browserView).getDivider());
			this.decorator.setLineSeparatorHeight(((ListView) this.browserView).getDividerHeight());
		}
		this.lineTextFieldView = (EditText) findViewById(R.id.bottomlinebar_textfield_id);
		// Reset so that loadAds may create the ad view once for this UI load.
		this.adsLoadedOnce = false;
		this.loadAds();
		// The first load goes through updateDirectory, so it runs after loadUI returns to the UI
		// thread.
		initListView(initFolder);
	}

	/**
	 * Layout browser view
	 * @param isGrid
	 */
	protected void applyBrowserLayout(final boolean isGrid) {
		// Both branches create a fresh adapter with no items and the current decorator; the items
		// are filled in later by loadDirectory.
		LogHelper.d(TAG, "applyBrowserLayout:" + isGrid);
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.browser_viewflipper_id);
		// Switches the ViewFlipper to the child that matches the chosen view, so only one of the
		// grid or list is visible.
		if (isGrid) {
			this.browserView = (GridView) findViewById(R.id.browser_grid);
			if (this.browserView != null) {
				GridView gridView = (GridView) this.browserView;
				// The adapter is typed as TFileAdapter, so getBrowserViewAdapter and loadDirectory
				// can treat the grid and list adapters alike.
				TFileAdapter adapter = (TFileAdapter) new TFileGridAdapter(this, this.fs);
				adapter.setItems(null);
				adapter.setDecorator(this.decorator);
				gridView.setAdapter(adapter);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.browser_grid)));
				// A short tap goes to selectItem with openOnClick, so a file is either opened or
				// toggled depending on that flag.
				gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(final AdapterView<?> parent, final View v,
							final int position, final long id) {
						selectItem(position, false, FileChooserActivity.this.openOnClick);
					}
				});
				// A long press always selects without opening, and returning true consumes the
				// event so no short click follows.
				gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(final AdapterView<?> parent, final View v,
							final int position, final long id) {
						selectItem(position, true, false);
						return true;
					}
				});
			}
		} else {
			// The list branch mirrors the grid branch with TFileListAdapter and the list view.
			this.browserView = (ListView) findViewById(R.id.browser_list);
			if (this.browserView != null) {
				ListView listView = (ListView) this.browserView;
				TFileAdapter adapter = (TFileAdapter) new TFileListAdapter(this, this.fs);
				adapter.setItems(null);
				adapter.setDecorator(this.decorator);
				listView.setAdapter(adapter);
				viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.browser_list)));
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(final AdapterView<?> parent, final View v,
							final int position, final long id) {
						selectItem(position, false, FileChooserActivity.this.openOnClick);
					}
				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
					public boolean onItemLongClick(final AdapterView<?> parent, final View v,
							final int position, final long id) {
						selectItem(position, true, false);
						return true;
					}
				});
			}
		}
	}

	/**
	 * Update browser layout
	 * @return
	 */
	protected TFileAdapter updateBrowserLayout() {
		// Called on the UI thread after every load. It rebuilds the view only when the decorator's
		// layout no longer matches the view type, then reapplies the divider and background
		// settings, and returns the adapter that loadDirectory should fill.
		try {
			if (this.decorator != null && this.browserView != null) {
				// Switching view type installs an empty adapter, so the caller must set items on
				// the adapter returned below and not on the one it held before.
				if (this.decorator.getLayout() == 3 && this.browserView instanceof ListView) {
					applyBrowserLayout(true);
				} else if (this.decorator.getLayout() != 3 && this.browserView instanceof GridView) {
					applyBrowserLayout(false);
				}
				if (this.browserView instanceof ListView) {
					// An explicit separator color gives a 1 px color divider; otherwise the
					// drawable and height saved in loadUI are restored, and a negative saved
					// height falls back to 1.
					Integer lineSeparatorColor = this.decorator.getLineSeparatorColor();
					if (lineSeparatorColor != null) {
						((ListView) this.browserView).setDivider(new ColorDrawable(lineSeparatorColor.intValue()));
						((ListView) this.browserView).setDividerHeight(1);
					} else {
						((ListView) this.browserView).setDivider(this.decorator.getLineSeparatorDrawable());
						// A value of 0 is kept, so a list that had no divider height keeps none.
						int divHeight = this.decorator.getLineSeparatorHeight();
						if (divHeight >= 0) {
							((ListView) this.browserView).setDividerHeight(divHeight);
						} else {
							((ListView) this.browserView).setDividerHeight(1);
						}
					}
				}
				// Background handling runs only when this support flag is set; otherwise the view
				// keeps whatever background it has.
				if (this.backgroundDrawableSupport) {
					Drawable localDrawable = this.browserView.getBackground();
					// The old bitmap is recycled before a new background is set, unless it is the
					// bitmap of Conf.BACKGROUND_IMAGE, which the fallback branch below sets again
					// and must stay usable.
					if (localDrawable != null && localDrawable instanceof BitmapDrawable) {
						Bitmap localBitmap = ((BitmapDrawable) localDrawable).getBitmap();
						if (localBitmap != null) {
							// When no shared background image exists, any bitmap found on the view
							// is recycled.
							if (Conf.BACKGROUND_IMAGE != null) {
								if (localBitmap != Conf.BACKGROUND_IMAGE.getBitmap()) {
									LogHelper.d(TAG, "Recycling: " + localBitmap);
									localBitmap.recycle();
								}
							} else {
								LogHelper.d(TAG, "Recycling: " + localBitmap);
								localBitmap.recycle();
							}
						}
					}
					// A color is applied first; a configured image then replaces it as the
					// drawable, with the color handed to the loader.
					Integer bgColor = this.decorator.getBackgroundColor();
					if (bgColor != null) {
						this.browserView.setBackgroundColor(bgColor);
					}
					// Precedence for the background is the decorator image path, then the shared
					// Conf image, then the original drawable only when no color was set.
					String bgImagePath = this.decorator.getBackgroundImagePath();
					if (bgImagePath != null) {
						boolean isTile = false;
						boolean isCentered = false;
						// Image layout 2 tiles the image and 3 centers it; any other value sets
						// neither flag.
						if (this.decorator.getBackgroundImageLayout() == 2) {
							isTile = true;
						} else if (this.decorator.getBackgroundImageLayout() == 3) {
							isCentered = true;
						}
						BitmapDrawable bDrawable;
						if (bgImagePath.startsWith("content://")) {
							bDrawable = TFileUIUtil.loadImageDrawable(bgImagePath, this, isTile, true, isCentered, bgColor, this.browserView.getWidth(), this.browserView.getHeight());
						} else {
							bDrawable = TFileUIUtil.loadImageDrawable("file://" + bgImagePath, this, isTile, true, isCentered, bgColor, this.browserView.getWidth(), this.browserView.getHeight());
						}
						this.browserView.setBackgroundDrawable(bDrawable);
						// A transparent cache color hint stops the list from drawing a solid color
						// over the image while scrolling.
						this.browserView.setCacheColorHint(0);
					} else if (Conf.BACKGROUND_IMAGE != null) {
						this.browserView.setBackgroundDrawable(Conf.BACKGROUND_IMAGE);
						this.browserView.setCacheColorHint(0);
					} else if (bgColor == null) {
						// With neither an image nor a color, the background saved in loadUI is put
						// back.
						this.browserView.setBackgroundDrawable(this.decorator.getBackgroundDrawable());
					}
				}
			}
		} catch (Exception e) {
			// Any failure while styling is only logged; the method still returns the adapter, so
			// the load can finish.
			LogHelper.e(TAG, e.getMessage(), e);
		}
		// reset is true here, so a grid gets a new adapter that carries the current decorator.
		return getBrowserViewAdapter(this.browserView, true);
	}

	/**
	 * Get adapter from view
	 * @param view
	 * @param reset
	 * @return
	 */
	@SuppressWarnings("unchecked")
	protected TFileAdapter getBrowserViewAdapter(final View view, final boolean reset) {
		// Returns null for a null view or a view that is neither a ListView nor a GridView.
		TFileAdapter adpt = null;
		if (view != null) {
			// List adapters are always returned unchanged; only the grid branch can replace its
			// adapter.
			if (view instanceof ListView) {
				adpt = (TFileAdapter) ((ListView) view).getAdapter();
				adpt = (TFileAdapter) adpt;
			} else if (view instanceof GridView) {
				adpt = (TFileAdapter) ((GridView) view).getAdapter();
				adpt = (TFileAdapter) adpt;
				// With reset, the grid gets a new TFileGridAdapter holding the same items and the
				// current decorator, and that new adapter is returned.
				if (reset) {
					TFileAdapter adapter = (TFileAdapter) new TFileGridAdapter(this, this.fs);
					adapter.setItems(adpt.getItems());
					adapter.setDecorator(this.decorator);
					((GridView) view).setAdapter(adapter);
					adpt = adapter;
				}
			}
		}
		return adpt;
	}

	/**
	 * Load ads
	 */
	protected void loadAds() {
		LogHelper.d(TAG, "Load ads: " + Conf.ADENABLED + "/" + this.adsLoadedOnce);
		// Ads are built only when enabled in Conf and for this activity, and at most once per
		// loadUI; loadDirectory calls this after each load, and those later calls do nothing.
		if (Conf.ADENABLED && this.displayAds && !this.adsLoadedOnce) {
			// Set before creating the wrapper, so a repeated call cannot add a second ad view to
			// the layout.
			this.adsLoadedOnce = true;
			LinearLayout browserLayout = (LinearLayout) findViewById(R.id.browser_layout_id);
			this.adView = new AdViewWrapper(1);
			this.adView.init(this, browserLayout);
		}
	}

	/**
	 * Initialize view with content from initial folder
	 * @param initialFolder Initial folder
	 */
	protected void initListView(final TFile initialFolder) {
		// Going through updateDirectory posts the load to the browser view, which loadDirectory
		// requires because it shows a dialog and disables the view.
		this.command.updateDirectory(initialFolder);
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreateOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		super.onCreateOptionsMenu(menu);
		LogHelper.d(TAG, "onCreateOptionsMenu: " + this);
		// No menu items are added without a file system. Each optional entry is added only when
		// fs.isSupported returns true for its capability code, some also need a flag, and sort,
		// details, refresh, select, unselect and clear are added whenever fs exists.
		if (this.fs != null) {
			// Each isSupported call takes a numeric capability code; the menu entry follows that
			// answer, not the selection.
			if (this.fs.isSupported(1)) {
				menu.add(Menu.NONE, RENAME_ID, 0, R.string.browser_menu_rename).setIcon(R.drawable.rename24);
			}
			if (this.fs.isSupported(18)) {
				menu.add(Menu.NONE, DELETELOCAL_ID, 0, R.string.browser_menu_delete_local).setIcon(R.drawable.cloud32);
			}
			if (this.fs.isSupported(5)) {
				menu.add(Menu.NONE, DELETE_ID, 0, R.string.browser_menu_delete).setIcon(R.drawable.delete32);
			}
			if (this.fs.isSupported(0) && this.mkdirMenu) {
				menu.add(Menu.NONE, MKDIR_ID, 0, R.string.browser_menu_mkdir).setIcon(R.drawable.mkdir24);
			}
			if (this.fs.isSupported(3) && this.copyMenu) {
				// With a clipboard, an Edit submenu offers cut, copy and paste on any number of
				// files; without one, a single Copy entry copies exactly one file under a name the
				// user types.
				if (this.clipboard != null) {
					SubMenu clipboardSubMenu = menu.addSubMenu(Menu.NONE, EDIT_ID, 0, R.string.browser_menu_edit);
					clipboardSubMenu.setIcon(R.drawable.copy24);
					clipboardSubMenu.add(1, CUT_ID, 0, R.string.browser_menu_cut);
					clipboardSubMenu.add(1, COPY_ID, 0, R.string.browser_menu_copy);
					clipboardSubMenu.add(1, PASTE_ID, 0, R.string.browser_menu_paste);
				} else {
					menu.add(Menu.NONE, COPY_ID, 0, R.string.browser_menu_copy).setIcon(R.drawable.copy24);
				}
			}

			// Open is offered only when a tap does not already open a file, and it is placed in
			// the action bar when there is room.
			if (this.fs.isSupported(9) && !this.openOnClick) {
				MenuItem menuItem = menu.add(Menu.NONE, OPEN_ID, 0, R.string.browser_menu_open);
				menuItem.setIcon(R.drawable.play32);
				// Action bar instead of overlay
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}

			if (this.fs.isSupported(13) && this.searchMenu) {
				MenuItem menuItem = menu.add(Menu.NONE, SEARCH_ID, 0, R.string.browser_menu_search);
				menuItem.setIcon(R.drawable.search32);
				// Action bar instead of overlay
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			// The three sort entries share group 2 and are handled in onOptionsItemSelected, where
			// each choice also flips that field's direction.
			if (this.sortMenu) {
				SubMenu sortSubMenu = menu.addSubMenu(Menu.NONE, SORT_ID, 0, R.string.browser_menu_sort);
				sortSubMenu.setIcon(R.drawable.sortasc24);
				sortSubMenu.add(2, SORT_BY_NAME_ID, 0, R.string.browser_menu_sort_by_name);
				sortSubMenu.add(2, SORT_BY_SIZE_ID, 0, R.string.browser_menu_sort_by_size);
				sortSubMenu.add(2, SORT_BY_DATE_ID, 0, R.string.browser_menu_sort_by_date);
			}

			// The same variable is reused for each following item, only to set its icon and
			// shortcut.
			MenuItem details = menu.add(Menu.NONE, DETAILS_ID, 0, R.string.browser_menu_details);
			details.setIcon(R.drawable.details24);
			details.setAlphabeticShortcut(DETAILS_SHORTCUT);

			// Send, share, unshare, permission, custom and exclude-sync entries each depend on
			// their own capability code; share and exclude-sync also depend on their flags.
			if (this.fs.isSupported(12)) {
				details = menu.add(Menu.NONE, SEND_ID, 0, R.string.browser_menu_send);
				details.setIcon(R.drawable.send24);
				details.setAlphabeticShortcut(SEND_SHORTCUT);
			}
			if (this.fs.isSupported(15) && this.shareMenu) {
				details = menu.add(Menu.NONE, SHARE_ID, 0, R.string.browser_menu_share);
				details.setIcon(R.drawable.share24);
				details.setAlphabeticShortcut(SHARE_SHORTCUT);
			}
			if (this.fs.isSupported(16)) {
				details = menu.add(Menu.NONE, UNSHARE_ID, 0, R.string.browser_menu_unshare);
				details.setIcon(R.drawable.share24);
			}
			if (this.fs.isSupported(7)) {
				details = menu.add(Menu.NONE, PERMISSION_ID, 0, R.string.browser_menu_permission);
				details.setIcon(R.drawable.permission24);
			}
			if (this.fs.isSupported(10)) {
				details = menu.add(Menu.NONE, CUSTOM_ID, 0, R.string.browser_menu_custom);
				details.setAlphabeticShortcut(CUSTOM_SHORTCUT);
			}
			if (this.fs.isSupported(17) && this.excludeSyncMenu) {
				details = menu.add(Menu.NONE, EXCLUDE_SYNC_ID, 0, R.string.browser_menu_excludesync);
				details.setIcon(R.drawable.syncall24);
			}

			details = menu.add(Menu.NONE, REFRESH_ID, 0, R.string.browser_menu_refresh);
			details.setIcon(R.drawable.refresh24);
			details.setAlphabeticShortcut(REFRESH_SHORTCUT);

			details = menu.add(Menu.NONE, SELECT_ID, 0, R.string.browser_menu_select);
			details.setIcon(R.drawable.selectall24);
			details.setAlphabeticShortcut(SELECT_SHORTCUT);

			details = menu.add(Menu.NONE, UNSELECT_ID, 0, R.string.browser_menu_unselect);
			details.setAlphabeticShortcut(UNSELECT_SHORTCUT);

			details = menu.add(Menu.NONE, CLEARSELECTION_ID, 0, R.string.browser_menu_clear);
			details.setAlphabeticShortcut(CLEARSELECTION_SHORTCUT);
			// Exit is off by default; finishing through it or through home does not set a result.
			if (this.exitMenu) {
				details = menu.add(Menu.NONE, EXIT_ID, 0, R.string.browser_menu_exit);
				details.setAlphabeticShortcut(EXIT_SHORTCUT);
				details.setIcon(R.drawable.exit24);
			}
		}
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onPrepareOptionsMenu(android.view.Menu)
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		MenuItem paste = null;
		MenuItem exclude = null;
		// Runs before each display of the menu; loadDirectoryPerformed invalidates the menu after
		// every load so these states follow the current folder.
		if (this.clipboard != null) {
			paste = menu.findItem(PASTE_ID);
			if (paste != null) {
				int size = this.clipboard.getItems().size();
				// The paste title shows the clipboard count; with 3 items it is the
				// clipboard_content pattern formatted with the paste label and 3, and with none it
				// reverts to the plain label and is disabled.
				if (size > 0) {
					paste.setTitle(MessageFormat.format(getString(R.string.browser_menu_clipboard_content), getString(R.string.browser_menu_paste), String.valueOf(size)));
					paste.setEnabled(true);
				} else {
					paste.setTitle(getString(R.string.browser_menu_paste));
					paste.setEnabled(false);
				}
			}
		}
		MenuItem search = menu.findItem(SEARCH_ID);
		if (search != null) {
			// Search is hidden and disabled at the roots, where current is null, and in folders
			// whose TFile is in external form.
			if (this.current != null && !this.current.isExternalForm()) {
				search.setEnabled(true);
				search.setVisible(true);
			} else {
				search.setEnabled(false);
				search.setVisible(false);
			}
		}
		exclude = menu.findItem(EXCLUDE_SYNC_ID);
		if (exclude != null) {
			// The hook decides whether exclude-sync is enabled for the selection; the base class
			// enables it always.
			exclude.setEnabled(canExcludeFromSync(this.selection));
		}
		return true;
	}

	/**
	 * Can exclude from sync
	 * @param files
	 * @return
	 */
	protected boolean canExcludeFromSync(final List<TFile> files) {
		// By default
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean result = true;
		// Actions that act on one file require a selection of exactly one, and actions on many
		// files require at least one; otherwise an error dialog built from a string resource is
		// shown and nothing else happens.
		switch (item.getItemId()) {
			case SELECT_ID:
				selectAll();
				break;
			case DETAILS_ID:
				// Details, rename, permission, open and the clipboard-less copy all take the first
				// and only selected file.
				if (this.selection != null && this.selection.size() == 1) {
					this.command.displayDetails(this.selection.get(0));
				} else {
					displayError(getString(R.string.browser_menu_selection_onlyone_error), null);
				}
				break;
			case UNSELECT_ID:
				unselectAll();
				break;
			case RENAME_ID:
				if (this.selection != null && this.selection.size() == 1) {
					this.command.displayRename(this.selection.get(0));
				} else {
					displayError(getString(R.string.browser_menu_selection_onlyone_error), null);
				}
				break;
			case DELETE_ID:
				// Both delete entries go to displayDelete; the boolean picks the local variant,
				// which processDelete turns into delete option 1.
				if (this.selection != null && this.selection.size() > 0) {
					this.command.displayDelete(this.selection, false);
				} else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
				break;
			case DELETELOCAL_ID:
				if (this.selection != null && this.selection.size() > 0) {
					// Local delete uses the same confirmation flow, with its own titles and
					// messages.
					this.command.displayDelete(this.selection, true);
				} else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
				break;
			case MKDIR_ID:
				this.command.displayMkDir();
				break;
			case PERMISSION_ID:
				if (this.selection != null && this.selection.size() == 1) {
					this.command.displayPermission(this.selection.get(0));
				} else {
					displayError(getString(R.string.browser_menu_selection_onlyone_error), null);
				}
				break;
			case CUSTOM_ID:
				this.command.displayCustom();
				break;
			case COPY_ID:
				// With a clipboard, copy records the whole selection for a later paste; without
				// one it copies one file to a new name in the current folder.
				if (this.clipboard != null) {
					if (this.selection != null && this.selection.size() > 0) {
						this.command.displayCopyToClipboard(this.selection, getString(R.string.browser_menu_copy), true);
					} else {
						displayError(getString(R.string.browser_menu_selection_empty_error), null);
					}
				} else {
					// The clipboard-less copy takes exactly one file and asks for the target name
					// in a dialog.
					if (this.selection != null && this.selection.size() == 1) {
						this.command.displayCopy(this.selection.get(0));
					} else {
						displayError(getString(R.string.browser_menu_selection_onlyone_error), null);
					}
				}
				break;
			case CLEARSELECTION_ID:
				clearSelection();
				break;
			case REFRESH_ID:
				// Refresh reloads current as it is; at the roots that is null.
				this.command.updateDirectory(this.current);
				break;
			case SORT_BY_NAME_ID:
				// Choosing a sort entry also flips that field's direction. Name starts ascending,
				// so the first tap on Name after start sorts descending and the next tap
				// ascending; switching from size to name flips the name direction too.
				this.sort = SORT_BY_NAME_ID;
				this.nameSortAscend = !this.nameSortAscend;
				this.command.updateDirectory(this.current);
				break;
			case SORT_BY_SIZE_ID:
				// The reload is only posted here, and loadDirectory reads sizeSortAscend later on
				// its worker thread, so it already sees the value flipped on the next line, just
				// as in the name case.
				this.sort = SORT_BY_SIZE_ID;
				this.command.updateDirectory(this.current);
				// Flipped after the reload request, which does not matter because that request is
				// only posted.
				this.sizeSortAscend = !this.sizeSortAscend;
				break;
			case SORT_BY_DATE_ID:
				this.sort = SORT_BY_DATE_ID;
				this.command.updateDirectory(this.current);
				this.dateSortAscend = !this.dateSortAscend;
				break;
			case CUT_ID:
				if (this.clipboard != null) {
					if (this.selection != null && this.selection.size() > 0) {
						this.command.displayCopyToClipboard(this.selection, getString(R.string.browser_menu_cut), false);
					} else {
						displayError(getString(R.string.browser_menu_selection_empty_error), null);
					}
				}
				break;
			case PASTE_ID:
				if (this.clipboard != null) {
					// Pasting targets the folder on screen; displayFromClipboard shows nothing at
					// the roots or with an empty clipboard.
					this.command.displayFromClipboard(this.current, getString(R.string.browser_menu_paste));
				}
				break;
			case SEND_ID:
				if (this.selection != null && this.selection.size() > 0) {
					this.command.processSend(this.selection);
				} else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
				break;
			case SHARE_ID:
				if (this.selection != null && this.selection.size() > 0) {
					this.command.displayShare(this.selection);
				} else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
				break;
			case UNSHARE_ID:
				if (this.selection != null && this.selection.size() > 0) {
					this.command.displayUnShare(this.selection);
				} else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
				break;
			case OPEN_ID:
				if (this.selection != null && this.selection.size() == 1) {
					TFile file = this.selection.get(0);
					this.command.processOpen(file);
				} else {
					displayError(getString(R.string.browser_menu_selection_onlyone_error), null);
				}
				break;
			case SEARCH_ID:
				// Search starts from the folder on screen; onPrepareOptionsMenu hides the entry
				// when current is null.
				this.command.processSearch(this.current);
				break;
			case EXCLUDE_SYNC_ID:
				if (this.selection != null && this.selection.size() > 0) {
					this.command.processExcludeSync(this.selection);
				} else {
					displayError(getString(R.string.browser_menu_selection_empty_error), null);
				}
				break;
			case android.R.id.home:
				// The action bar home arrow closes the chooser without setting a result.
				finish();
				break;
			case EXIT_ID:
				finish();
				break;
			default:
				// Unknown ids are left to the platform, and that answer becomes the return value.
				result = super.onOptionsItemSelected(item);
				break;
		}
		return result;
	}

	/*
	 * (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// With the back stack enabled, a first Back press walks folder history. The top of the
		// stack is the folder on screen, so it is popped, and the next one is popped and reloaded;
		// loadDirectory then pushes it again. For example, [root, A, B] becomes [root] plus A
		// pushed back, giving [root, A], with A shown.
		boolean result = true;
		// Back handler
		if (this.backStackEnabled && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// With an empty history, Back is passed to the platform, which normally finishes the
			// activity.
			if (this.backStack.isEmpty()) {
				super.onKeyDown(keyCode, event);
			} else {
				// Always remove last
				this.backStack.pop();
				// When the folder on screen was the only entry, there is no earlier folder, so
				// Back is passed on.
				if (this.backStack.isEmpty()) {
					super.onKeyDown(keyCode, event);
				} else {
					// Pick last one from backstack
					TFile backDirectory = this.backStack.pop();
					LogHelper.d(TAG, "Back to: " + backDirectory);
					// The popped folder is loaded through the command; loadDirectory pushes it
					// back, so it becomes the top again.
					this.command.updateDirectory(backDirectory);
				}
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}

	/**
	 * Display error data
	 * @param error Error title
	 * @param msg Message
	 */
	protected void displayError(final String error, final String msg) {
		// -1 stands for no icon in displayMessage.
		displayMessage(error, msg, -1);
	}

	/**
	 * Display message
	 * @param title Title
	 * @param msg Message
	 * @param iconId Icon id
	 */
	protected void displayMessage(final String title, final String msg, final int iconId) {
		// Posting to the browser view lets worker threads call this, as processDelete,
		// processMkDir and processShare do; the dialog is then built and shown on the UI thread.
		this.browserView.post(new Runnable() {
			public void run() {
				AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
				// -1 skips the icon, and null title or message parts are left out of the dialog.
				if (iconId != -1) {
					dialog.setIcon(iconId);
				}
				if (title != null) {
					dialog.setTitle(title);
				}
				if (msg != null) {
					dialog.setMessage(msg);
				}
				dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int whichButton) {
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Close UI
	 */
	private void closeUI() {
		// Stores the selection in the helper, returns it as absolute paths under the FILELIST
		// extra with RESULT_OK, and finishes.
		FileChooserHelper.getInstance().setSelectedFiles(this.CURRENTFS, getSelection());
		Intent intent = new Intent();
		// The TFiles are turned back into absolute path strings, the same form loadUI reads from
		// FILELIST.
		ArrayList<String> files = this.fs.convertTFileListToAbsolutePathList(getSelection());
		intent.putStringArrayListExtra(FILELIST, files);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Get selection
	 * @return
	 */
	public List<TFile> getSelection() {
		return this.selection;
	}

	/**
	 * Set selection
	 * @param files
	 */
	public void setSelection(final List<TFile> files) {
		// The reference is taken as given, not copied; selectItem and selectAll later add to it,
		// so the list passed in must allow add and remove.
		this.selection = files;
	}

	/**
	 * Select current item
	 * @param position clicked position
	 * @param longClick Long click
	 * @param open Open command
	 */
	private void selectItem(final int position, final boolean longClick, final boolean open) {
		// Taps are ignored while loadDirectory has the view disabled, so a click cannot act on a
		// listing that is being replaced.
		if (this.browserView.isEnabled()) {
			TFileAdapter adapter = getBrowserViewAdapter(this.browserView, false);
			if (adapter != null) {
				// position indexes the adapter's current items, which loadDirectory has already
				// sorted.
				TFile file = (TFile) adapter.getItem(position);
				boolean select = false;
				// File are always selectable
				if (file.getType() == 0) {
					// Type 0 entries, the files, are selectable by any tap; type 1 entries, the
					// folders, only by a long press. Any other tap on a folder or other type opens
					// it as a directory.
					select = true;
				} else if (longClick && file.getType() == 1) {
					select = true;
				}
				// For a selectable entry, open decides between handing it to processOpen and
				// toggling its selection mark; a long press always passes open as false.
				if (select) {
					// With openOnClick true, a tap on a file opens it, while a long press on a
					// file or folder still toggles the selection.
					if (open) {
						this.command.processOpen(file);
					} else {
						// Membership is tested with compareTo, so an entry matches a selected file
						// kept from an earlier listing whenever compareTo returns 0.
						if (isInList(this.selection, file) != null) {
							removeFromList(this.selection, file);
							file.setSelected(false);
						} else {
							this.selection.add(file);
							file.setSelected(true);
							// Update TextField view
							if (this.lineTextField && this.lineTextFieldView != null) {
								// The line text field shows the name of the last file added, and
								// removing a file leaves it unchanged.
								this.lineTextFieldView.setText(file.getName());
							}
						}
						adapter.notifyDataSetChanged();
					}
				} else {
					// A folder that was tapped briefly is entered, and the new listing is scrolled
					// to its top.
					loadDirectory(adapter, file, 0);
				}
			}
		}
	}

	/**
	 * Select all items
	 */
	private void selectAll() {
		// Adds every type 0 entry of the current listing that is not already selected; folders are
		// skipped, even though a long press can select them one by one.
		TFileAdapter adapter = getBrowserViewAdapter(this.browserView, false);
		if (adapter != null) {
			// Retrieve files to select
			for (int i = 0; i < adapter.getCount(); i++) {
				TFile file = (TFile) adapter.getItem(i);
				// The isInList check keeps the selection free of duplicates when select-all is
				// used twice.
				if (file.getType() == 0 && isInList(this.selection, file) == null) {
					this.selection.add(file);
					file.setSelected(true);
				}
			}
			// Update list
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Unselect all items
	 */
	private void unselectAll() {
		TFileAdapter adapter = getBrowserViewAdapter(this.browserView, false);
		if (adapter != null) {
			// Retrieve files to unselect
			for (int i = 0; i < adapter.getCount(); i++) {
				TFile file = (TFile) adapter.getItem(i);
				// Unselect covers files and folders of the current listing only; selected entries
				// from other folders remain in the selection.
				if ((file.getType() == 0 || file.getType() == 1) && isInList(this.selection, file) != null) {
					removeFromList(this.selection, file);
					file.setSelected(false);
				}
			}
			// Update list
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Load directory
	 * @param adapter
	 * @param file
	 * @param selection
	 */
	protected void loadDirectory(final TFileAdapter adapter, final TFile file, final int selection) {
		// The hook is told the load has started; the completion call comes from the posted
		// runnable below.
		loadDirectoryPerformed(false);
		// The view stays disabled until the posted runnable enables it again, which blocks
		// selectItem and the up button meanwhile.
		this.browserView.setEnabled(false);
		ProgressDialog waitDialog = null;
		if (this.progressRequest) {
			// request progress
			setProgressBarIndeterminateVisibility(true);
		}
		// largeProgressRequest shows a modal spinner dialog for the load; it is dismissed in the
		// posted runnable.
		if (this.largeProgressRequest) {
			waitDialog = new ProgressDialog(this);
			waitDialog.setMessage(getString(R.string.browser_menu_loading));
			waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			waitDialog.show();
		}
		final ProgressDialog wDlg = waitDialog;
		// The listing runs on a worker thread, so fs calls that reach storage or the network stay
		// off the UI thread.
		new Thread() {
			@Override
			public void run() {
				// The private loadDirectory(TFile) also updates the back stack, current and
				// upFolder, all from this worker thread.
				final List<TFile> files = loadDirectory(file);
				// Sort depending on last sort request
				if (FileChooserActivity.this.sort == SORT_BY_SIZE_ID) {
					// The sorter is configured from the last sort choice and its field's
					// direction; anything other than size or date sorts by name.
					adapter.getSorter().setSortField(TFileComparator.SIZE_SORT);
					adapter.getSorter().setAscending(FileChooserActivity.this.sizeSortAscend);
				} else if (FileChooserActivity.this.sort == SORT_BY_DATE_ID) {
					adapter.getSorter().setSortField(TFileComparator.DATE_SORT);
					adapter.getSorter().setAscending(FileChooserActivity.this.dateSortAscend);
				} else {
					adapter.getSorter().setSortField(TFileComparator.FILENAME_SORT);
					adapter.getSorter().setAscending(FileChooserActivity.this.nameSortAscend);
				}
				try {
					// An exception from the comparator is only logged, and the list is shown in
					// whatever order it reached.
					Collections.sort(files, adapter.getSorter());
					// When the sorter reports descending, the sorted list is reversed afterwards.
					if (!adapter.getSorter().isAscending()) {
						Collections.reverse(files);
					}
				} catch (Exception e) {
					LogHelper.e(TAG, e.getMessage(), e);
				}
				// Back on the UI thread, the adapter is refreshed, the progress indicators are
				// stopped and the view is enabled again, in that order.
				FileChooserActivity.this.browserView.post(new Runnable() {
					public void run() {
						loadDirectoryPerformed(true);
						// updateBrowserLayout may switch between grid and list or give the grid a
						// new adapter, so the adapter captured when the load began may be
						// detached; the returned one is filled, and the captured one is used only
						// when null comes back.
						TFileAdapter currentAdapter = updateBrowserLayout();
						if (currentAdapter == null) {
							currentAdapter = adapter;
						}
						// After the first load in a UI session this call does nothing, because
						// adsLoadedOnce is already set.
						loadAds();
						currentAdapter.setItems(files);
						currentAdapter.notifyDataSetChanged();
						// Callers pass 0 to jump to the top and -1 to keep the current scroll
						// position.
						if (selection >= 0) {
							FileChooserActivity.this.browserView.setSelection(selection);
						}
						if (FileChooserActivity.this.progressRequest) {
							// stop progress request
							setProgressBarIndeterminateVisibility(false);
						}
						if (FileChooserActivity.this.largeProgressRequest && wDlg != null) {
							wDlg.dismiss();
						}
						// Re-enabling last lets taps through only once the new items are in place.
						FileChooserActivity.this.browserView.setEnabled(true);
					}
				});
			}
		}.start();
	}

	/**
	 * Load directory performed
	 * @param completed Action completed
	 */
	protected void loadDirectoryPerformed(final boolean completed) {
		// Only completion invalidates the options menu, so onPrepareOptionsMenu re-checks search
		// visibility and the paste title for the new folder.
		if (completed) {
			invalidateOptionsMenu();
		}
	}

	/**
	 * Load specified folder
	 * @return The child files and directories
	 */
	private List<TFile> loadDirectory(final TFile dir) {
		// Runs on the worker thread started by loadDirectory(adapter, ...). It records history,
		// then lists dir when its type is 1, 2, 3 or -1, or lists through a null dir; any other
		// type yields an empty list.
		List<TFile> files = new ArrayList<TFile>();
		// Push back stack
		if (this.backStackEnabled) {
			// dir is pushed unless it equals the top by compareTo. Reloading the folder on screen,
			// as refresh and the file actions do, leaves [A] as [A], while opening B gives [A, B].
			if (!this.backStack.isEmpty()) {
				TFile previousDirectory = this.backStack.peek();
				if (previousDirectory != null) {
					// Only a change of folder grows the stack; a null top is replaced by history
					// only when dir is not null.
					if (previousDirectory.compareTo(dir) != 0) {
						this.backStack.push(dir);
					}
				} else if (dir != null) {
					this.backStack.push(dir);
				}
			} else {
				// An empty stack takes dir as it is, even null, so the starting folder is always
				// the bottom entry.
				this.backStack.push(dir);
			}
		}
		if (dir != null) {
			LogHelper.v(TAG, "Selecting: " + dir.getAbsolutePath());
			// Type 0, which the code treats as a file, falls outside this list, so asking to load
			// a file gives an empty list.
			if ((dir.getType() == 1) || (dir.getType() == 2) || (dir.getType() == 3) || (dir.getType() == -1)) {
				files = loadDir(dir);
			}
		} else {
			LogHelper.v(TAG, "Selecting roots");
			// A null dir is passed on to loadDir, where the file system's answer for its parent
			// decides between a folder listing and the roots.
			files = loadDir(dir);
		}
		return files;
	}

	/**
	 * Load a dir
	 * @param dir the directory
	 * @return the content
	 */
	protected List<TFile> loadDir(final TFile dir) {
		// upFolder is cleared and the button hidden first, and both are restored only when a
		// usable up folder is found, so a failed lookup never leaves a stale target.
		this.upFolder = null;
		// Button changes are posted because this code runs on the worker thread.
		this.upFolderButton.post(new Runnable() {
			public void run() {
				FileChooserActivity.this.upFolderButton.setVisibility(View.GONE);
			}
		});
		TFile up = null;
		List<TFile> files = new ArrayList<TFile>();
		// A non-null parent means dir is listed as a folder; a null parent makes this a roots
		// listing with current set to null.
		TFile parent = this.fs.getParent(dir);
		if (parent != null) {
			// The top directory of the file system gets no up button even though it has a parent.
			if (!this.fs.isTopDirectory(dir)) {
				up = this.fs.getUpDirectory(parent);
				// The up folder is only accepted when it has an absolute path, which the up button
				// later passes to loadDirectory.
				if (up != null && up.getAbsolutePath() != null) {
					this.upFolder = up;
					this.upFolderButton.post(new Runnable() {
						public void run() {
							FileChooserActivity.this.upFolderButton.setVisibility(View.VISIBLE);
						}
					});
				}
			}
			// listFiles is the only call here that reads the folder's content.
			List<TFile> items = this.fs.listFiles(dir);
			for (TFile file : items) {
				// Set selection mark before filtering
				if (isInList(this.selection, file) != null) {
					// The selection mark is set before filtering, so entries hidden by the filter
					// still carry it.
					file.setSelected(true);
				}
				// Without a filter every entry is kept; with one, only entries the filter accepts
				// reach the adapter.
				if (this.filter != null) {
					if (this.filter.isAccepted(file)) {
						files.add(file);
					}
				} else {
					files.add(file);
				}
			}
			// current is updated here on the worker thread, before the title runnable reads it on
			// the UI thread.
			this.current = dir;
			this.titleView.post(new Runnable() {
				public void run() {
					if (FileChooserActivity.this.titleView != null && FileChooserActivity.this.current != null) {
						// The title uses the fs's filterTopDirectory form of the folder, and a
						// null result becomes an empty string before being formatted into the
						// title label.
						String titleStr = FileChooserActivity.this.fs.filterTopDirectory(FileChooserActivity.this.current);
						if (titleStr == null) {
							titleStr = "";
						}
						FileChooserActivity.this.titleView.setText(MessageFormat.format(FileChooserActivity.this.getResources().getString(R.string.browser_title_label), titleStr));
						if (FileChooserActivity.this.decorator != null) {
							FileChooserActivity.this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FileChooserActivity.this.titleTextSize * FileChooserActivity.this.decorator.getFontscale());
						}
					}
				}
			});
		} else {
			// Roots come from fs.listRoots, unfiltered, without selection marks and without an up
			// folder.
			files = loadRoots();
			this.current = null;
			this.titleView.post(new Runnable() {
				public void run() {
					if (FileChooserActivity.this.titleView != null) {
						// The roots title uses the TITLE resource id, which subclasses may change,
						// and is sized with the same base times font scale as folder titles.
						FileChooserActivity.this.titleView.setText(FileChooserActivity.this.getResources().getString(FileChooserActivity.this.TITLE));
						if (FileChooserActivity.this.decorator != null) {
							FileChooserActivity.this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, FileChooserActivity.this.titleTextSize * FileChooserActivity.this.decorator.getFontscale());
						}
					}
				}
			});
		}
		// The folder on screen, or null at the roots, is stored in the helper so a later instance
		// with this CURRENTFS starts here.
		FileChooserHelper.getInstance().setCurrentFolder(this.CURRENTFS, this.current);
		return files;
	}

	/**
	 * Load root folders
	 * @return The root files and directories
	 */
	private List<TFile> loadRoots() {
		// The roots list is returned as the file system supplies it.
		return this.fs.listRoots();
	}

	/**
	 * Clear the selection
	 */
	public void clearSelection() {
		// The list is cleared in place, so any holder of the same list reference sees it empty;
		// the reload then lets loadDir rebuild the listing against the empty selection.
		this.selection.clear();
		// Reload directory
		TFileAdapter adapter = getBrowserViewAdapter(this.browserView, false);
		if (adapter != null) {
			// -1 keeps the scroll position while the listing is rebuilt.
			loadDirectory(adapter, this.current, -1);
		}
	}

	/**
	 * Refresh current directory
	 */
	public void refresh() {
		// Same as the Refresh menu entry: the folder on screen is reloaded through a posted load.
		this.command.updateDirectory(this.current);
	}

	/**
	 * Is in list
	 * @param list The list
	 * @param file The file
	 * @return The matching file or null
	 */
	private TFile isInList(final List<TFile> list, final TFile file) {
		// Returns the stored entry that equals file by compareTo, not the argument, or null for a
		// null list, a null file or no match.
		TFile ret = null;
		if (file != null && list != null) {
			for (TFile selected : list) {
				if (selected.compareTo(file) == 0) {
					ret = selected;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Remove from list
	 * @param list The list
	 * @param file The file
	 * @return Removed
	 */
	private boolean removeFromList(final List<TFile> list, final TFile file) {
		// Removes only the first entry that equals file by compareTo and reports whether one was
		// found.
		boolean ret = false;
		if (file != null && list != null) {
			ListIterator<TFile> it = list.listIterator();
			TFile selected = null;
			while (it.hasNext()) {
				selected = it.next();
				if (selected.compareTo(file) == 0) {
					// Removing through the iterator avoids a ConcurrentModificationException while
					// the list is being walked.
					it.remove();
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * Normalize path
	 * @param path
	 * @return
	 */
	private String normalizePath(final String path) {
		String nPath = path;
		if (nPath != null) {
			// Triple slashes are collapsed first, then double ones, so a root path joined as /
			// plus / plus x gives //x and then /x, and //// becomes // and then /.
			nPath = nPath.replaceAll("///", "/").replaceAll("//", "/");
		}
		return nPath;
	}

	/**
	 * Open the file
	 * @param file The file
	 */
	protected void _processOpen(final TFile file) {
		// There are three outcomes: an external-form file opens by its URI alone, a file with a
		// MIME type opens after its URI is resolved on a worker thread, and anything else shows
		// the open error.
		boolean canOpen = false;
		final String mimetype = file.getMimeType();
		LogHelper.i(TAG, "Open: " + file.getAbsolutePath() + " (" + file.getMimeType() + ")");
		final Intent intent = new Intent(Intent.ACTION_VIEW);
		// External-form paths are already URIs, so the intent gets data but no MIME type.
		if (file.isExternalForm()) {
			Uri uri = Uri.parse(file.getAbsolutePath());
			intent.setData(uri);
			canOpen = true;
		} else if (mimetype != null) {
			// The URI may need a copy of the whole file, so it is resolved off the UI thread and
			// the intent is started once it is ready.
			new Thread() {
				// The URI may need a full file copy in getFileUriAfterSAFMode, so the intent is
				// completed and started from the posted runnable.
				@Override
				public void run() {
					// For SAF-backed local files this may copy the file into the cache folder, so
					// the wait grows with the file's size.
					final Uri uri = getFileUriAfterSAFMode(file);
					FileChooserActivity.this.browserView.post(new Runnable() {
						public void run() {
							intent.setDataAndType(uri, mimetype);
							startOpenIntent(intent, mimetype);
						}
					});
				}
			}.start();
			// The early return leaves the canOpen check below to the external-form case only.
			return;
		}
		// canOpen is true only for external-form files here; a file with no MIME type and no
		// external form reaches the error.
		if (canOpen) {
			startOpenIntent(intent, mimetype);
		} else {
			displayError(getString(R.string.browser_menu_open_error), null);
		}
	}

	/**
	 * Start the open intent
	 * @param intent The intent
	 * @param mimetype The MIME type
	 */
	private void startOpenIntent(final Intent intent, final String mimetype) {
		try {
			// A supported archive MIME type with useArchiver set sends the intent to an archiver
			// activity named by its class string, with an extra naming the uncompress action.
			if (CustomFileNameMap.isSupportedArchive(mimetype) && this.useArchiver) {
				intent.putExtra("archiver_title", "archiver_uncompress");
				intent.setClassName(this, "alretor.andexplorer.ArchiverActivity");
			}
			// Started for a result so onActivityResult can reload the folder when the viewer
			// returns RESULT_OK; a failure such as no matching activity is caught and shown in an
			// error dialog.
			startActivityForResult(intent, OPEN_REQUEST_CODE);
		} catch (Exception e) {
			LogHelper.e(TAG, "Cannot open", e);
			displayError(getString(R.string.browser_menu_open_error), e.getMessage());
		}
	}

	/**
	 * Send the file(s)
	 * @param files The files
	 */
	protected boolean _processSend(final List<TFile> files) {
		// Returns true only when a chooser was started. One file must be type 0 or the send error
		// is shown; with several, only type 0 entries are sent, so three selected items including
		// one folder send two URIs.
		boolean ret = false;
		if (files.size() == 1) {
			TFile file = files.get(0);
			// A lone selected folder is refused with the send error dialog, and nothing is
			// started.
			if (file.getType() != 0) {
				displayError(getString(R.string.browser_menu_send_error), null);
			} else {
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				String mimeType = "*/*";
				Uri uri = getFileUriAfterSAFMode(file);
				LogHelper.i(TAG, "Send: " + uri + " (" + mimeType + ")");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.setType(mimeType);
				try {
					startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.browser_menu_send)), SEND_REQUEST_CODE);
					ret = true;
				} catch (Exception e) {
					LogHelper.e(TAG, "Cannot send", e);
					displayError(getString(R.string.browser_menu_send_error), e.getMessage());
				}
			}
		} else {
			// More than one file, or an empty list, goes to the multiple-send branch.
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_SEND_MULTIPLE);
			String mimeType = "*/*";
			ArrayList<Uri> uris = new ArrayList<Uri>();
			for (TFile file : files) {
				// Folders are skipped silently here, unlike the single-file branch, which reports
				// them.
				if (file.getType() == 0) {
					Uri uri = getFileUriAfterSAFMode(file);
					uris.add(uri);
				}
			}
			// When no file is left after skipping folders, the send error dialog is shown instead
			// of the chooser.
			if (uris.size() > 0) {
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
				intent.setType(mimeType);
				try {
					startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.browser_menu_send)), SEND_REQUEST_CODE);
					ret = true;
				} catch (Exception e) {
					LogHelper.e(TAG, "Cannot send", e);
					displayError(getString(R.string.browser_menu_send_error), e.getMessage());
				}
			} else {
				displayError(getString(R.string.browser_menu_send_error), null);
			}
		}
		return ret;
	}

	/**
	 * Resolves the URI handed to other apps. It defaults to the file's own URI and changes it only
	 * for LocalTFiles backed by a document file, according to SAFOpenMode.
	 */
	private Uri getFileUriAfterSAFMode(final TFile file) {
		// This URI is the result whenever SAFOpenMode is null, the file is not SAF-backed, the
		// mode is unknown, or the chosen mode fails.
		Uri uri = Uri.parse(file.toURI());
		// Only LocalTFiles with a document file take part; other files keep the URI from toURI.
		if (this.SAFOpenMode != null && file instanceof LocalTFile && ((LocalTFile) file).getDocumentFile() != null) {
			if (this.SAFOpenMode.equals("localcopy")) {
				// In localcopy mode the file goes into the SAF cache folder under its own name, so
				// doc.pdf ends up as the cache folder path plus /doc.pdf.
				String tmpPath = Conf.normalizeLocalPath(Conf.getSAFCacheFolder().getAbsolutePath() + "/" + file.getName());
				TFile to = new LocalTFile(tmpPath, file.getName(), file.getLastModified(), file.getSize(), file.getType(), file.getIcon(), file.isExternalForm(), file.getMimeType());
				// A copy left over from an earlier open is deleted first, so the copy below starts
				// fresh.
				if (to.exists()) {
					this.fs.delete(to, false, 0);
				}
				// The copy's URI is used only if the copy succeeds; otherwise the original URI is
				// returned.
				if (this.fs.copy(file, to)) {
					uri = Uri.parse(to.toURI());
				}
			} else if (this.SAFOpenMode.equals("localmap")) {
				// In localmap mode the document file's underlying local path, when it has one, is
				// turned into a file URI.
				String tmpUri = ((LocalTFile) file).getDocumentFile().getUnderlyingLocalPath();
				if (tmpUri != null) {
					uri = Uri.parse(Uri.fromFile(new File(tmpUri)).toString());
				}
			}
		}
		return uri;
	}

	/**
	 * File chooser command
	 */
	public class FileChooserCommand {
		/**
		 * Wait dialog
		 */
		private ProgressDialog waitDialog = null;

		/**
		 * FileChooserCommand constructor
		 */
		FileChooserCommand() {
			// The command holds only its waitDialog; all file-system state it uses belongs to the
			// outer activity.
			super();
		}

		/**
		 * Process open
		 * @param file
		 */
		public void processOpen(final TFile file) {
			// Delegates to the activity's protected _processOpen, which subclasses can override.
			_processOpen(file);
		}

		/**
		 * Process search
		 * @param dir
		 */
		public void processSearch(final TFile dir) {
			// Launches a search activity named by its class string; it is a plain start, so no
			// result comes back to this activity.
			Intent intent = new Intent();
			// Current directory
			if (dir != null) {
				// The current folder goes along as a serialized extra only when one is set; at the
				// roots no location is passed.
				intent.putExtra("search_location_serialized", dir);
			}
			intent.setClassName(FileChooserActivity.this, "alretor.s3anywhere.SearchActivity");
			// CURRENTFS is passed on, so the search works against the same helper key as this
			// chooser.
			intent.putExtra("filesystemimpl", CURRENTFS);
			startActivity(intent);
		}

		/**
		 * Process send
		 * @param files
		 */
		public void processSend(final List<TFile> files) {
			// Delegates to the overridable _processSend and ignores its boolean result.
			_processSend(files);
		}

		/**
		 * Dialog delete
		 * @param files
		 */
		public void displayDelete(final List<TFile> files, final boolean localDelete) {
			// With recurseBeforeDelete, the confirmation shows the recursive count of files and
			// folders, computed on a worker thread under a spinner; otherwise it shows only the
			// number of selected entries.
			if (FileChooserActivity.this.recurseBeforeDelete) {
				this.waitDialog = createProgressDialog(getString(R.string.browser_menu_count_wait), ProgressDialog.STYLE_SPINNER);
				this.waitDialog.show();
				new Thread() {
					@Override
					public void run() {
						int filesAmount = 0;
						int foldersAmount = 0;
						// A null or empty list counts as zero files and zero folders.
						if (files != null && files.size() > 0) {
							for (TFile f : files) {
								// A fresh TFileStats is used for each selected root, and the
								// totals are summed across them.
								TFileStats stats = new TFileStats(FileChooserActivity.this.fs);
								stats.countFiles(f);
								// Count files as well
								filesAmount += stats.getFileItems();
								foldersAmount += stats.getFolderItems();
							}
						}
						FileChooserCommand.this.waitDialog.dismiss();
						final int fAmount = filesAmount;
						final int dAmount = foldersAmount;
						// The confirmation dialog must be built on the UI thread, so it is posted
						// to the browser view.
						FileChooserActivity.this.browserView.post(new Runnable() {
							public void run() {
								displayDelete(files, fAmount, dAmount, localDelete);
							}
						});
					}
				}.start();
			} else {
				// Without the recursive count, folders are counted as single entries, so two
				// folders and a file give 3.
				int filesAmount = files.size();
				displayDelete(files, filesAmount, 0, localDelete);

			}
		}

		/**
		 * Shows the delete confirmation with the total count; on OK a horizontal progress dialog
		 * is shown and processDelete runs on a worker thread.
		 */
		private void displayDelete(final List<TFile> files, final int filesAmount, final int foldersAmount, final boolean localDelete) {
			// The total sets both the confirmation message and the progress maximum, so 5 files
			// and 2 folders give a message count of 7 and a bar of 7 steps.
			final int amount = filesAmount + foldersAmount;
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			if (localDelete) {
				dialog.setTitle(getString(R.string.browser_menu_delete_local));
				dialog.setMessage(MessageFormat.format(getString(R.string.browser_menu_delete_local_confirm), String.valueOf(amount)));
			} else {
				dialog.setTitle(getString(R.string.browser_menu_delete));
				dialog.setMessage(MessageFormat.format(getString(R.string.browser_menu_delete_confirm), String.valueOf(amount)));
			}

			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					if (localDelete) {
						FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_delete_local_wait), ProgressDialog.STYLE_HORIZONTAL);
					} else {
						FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_delete_wait), ProgressDialog.STYLE_HORIZONTAL);
					}
					// The bar advances once per successful DELETE event, through the listener in
					// processDelete.
					FileChooserCommand.this.waitDialog.setMax(amount);
					FileChooserCommand.this.waitDialog.show();
					// The deletion itself runs off the UI thread; the dialog stays up until
					// processDelete dismisses it.
					new Thread() {
						@Override
						public void run() {
							processDelete(files, localDelete);
						}
					}.start();
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Process delete
		 * @param files
		 */
		private void processDelete(final List<TFile> files, final boolean localDelete) {
			// Deletes the entries in order, stops at the first failure, then clears the selection
			// and reloads the current folder.
			if (files != null) {
				boolean deleted = false;
				String name = "";
				// A temporary listener turns successful DELETE events into progress steps; it is
				// removed in the finally block.
				TFileSystemListener deleteListener = new TFileSystemListener() {
					public void commandStarted(final TFileSystemEvent event) {
					}

					public void commandPerformed(final TFileSystemEvent event) {
						// Only successful DELETE events while a wait dialog exists count, so
						// failed or other events do not move the bar.
						if (event.getAction() == TFileSystemEvent.DELETE && FileChooserCommand.this.waitDialog != null && event.isSuccess()) {
							FileChooserCommand.this.waitDialog.incrementProgressBy(1);
						}
					}
				};
				try {
					// The status box is muted for the whole delete, so per-file events neither
					// fill the box nor raise toasts; finally turns it back on.
					FileChooserActivity.this.fsStatusBoxEnabled = false;
					FileChooserActivity.this.fs.addListener(deleteListener);
					// Delete option 1 marks a local delete, and option 0 a normal one.
					int deleteOption = 0;
					if (localDelete) {
						deleteOption = 1;
					}
					// name holds the entry being deleted, so the error message names the one that
					// failed. With three entries where the second fails, the first is deleted, the
					// error names the second, and the third is left alone.
					for (int i = 0; i < files.size(); i++) {
						name = files.get(i).getName();
						deleted = FileChooserActivity.this.fs.delete(files.get(i), true, deleteOption);
						if (!deleted) {
							break;
						}
					}
					// One error dialog is shown after the loop, using the local or normal delete
					// strings.
					if (!deleted) {
						if (localDelete) {
							displayError(FileChooserActivity.this.getString(R.string.browser_menu_delete_local), MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_delete_local_error), name));
						} else {
							displayError(FileChooserActivity.this.getString(R.string.browser_menu_delete), MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_delete_error), name));
						}
					}
				} catch (Exception e) {
					LogHelper.e(TAG, "Cannot delete", e);
					if (localDelete) {
						displayError(FileChooserActivity.this.getString(R.string.browser_menu_delete_local), MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_delete_local_error), name));
					} else {
						displayError(FileChooserActivity.this.getString(R.string.browser_menu_delete), MessageFormat.format(FileChooserActivity.this.getString(R.string.browser_menu_delete_error), name));
					}
				} finally {
					// Runs on success, failure or exception, so the listener never outlives the
					// delete and the status box is always turned back on.
					FileChooserActivity.this.fs.removeListener(deleteListener);
					FileChooserActivity.this.fsStatusBoxEnabled = true;
				}
				// The selection is cleared even after a failure, since it may name entries that
				// are gone.
				FileChooserActivity.this.selection.clear();
				updateDirectory(FileChooserActivity.this.current);
			}
			// The wait dialog created in the OK handler is dismissed last, after the reload has
			// been posted.
			this.waitDialog.dismiss();
		}

		/**
		 * Display mkdir dialog
		 */
		public void displayMkDir() {
			// Asks for a folder name; an empty name shows an error, and a non-empty one is created
			// on a worker thread under a spinner.
			final View textEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.singletext_dialog, null);
			TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
			textView.setText(getString(R.string.browser_menu_mkdir_name));
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			dialog.setTitle(R.string.browser_menu_mkdir);
			dialog.setView(textEntryView);
			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
					textView.setText(R.string.browser_menu_mkdir_name);
					EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
					final String input = editText.getText().toString();
					// Only an empty entry is rejected; the name is used as typed.
					if (input != null && input.length() > 0) {
						FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_mkdir_wait), ProgressDialog.STYLE_SPINNER);
						FileChooserCommand.this.waitDialog.show();
						new Thread() {
							@Override
							public void run() {
								// At the roots there is no current folder, so the new folder is
								// placed under /.
								String path = "/";
								if (FileChooserActivity.this.current != null) {
									path = FileChooserActivity.this.current.getAbsolutePath();
								}
								// A plain folder is built from the joined path as a type 1
								// LocalTFile with size -1, so /sdcard plus new gives /sdcard/new.
								TFile newDir = (TFile) new LocalTFile(normalizePath(path + "/" + input), input, System.currentTimeMillis(), -1, 1);
								// When the current folder is backed by a document file, the new
								// folder is built from that document file with the typed name as
								// its alternate name instead of a path.
								if (FileChooserActivity.this.current != null && FileChooserActivity.this.current instanceof LocalTFile && ((LocalTFile) FileChooserActivity.this.current).getDocumentFile() != null) {
									newDir = (TFile) new LocalTFile(((LocalTFile) FileChooserActivity.this.current).getDocumentFile());
									((LocalTFile) newDir).setAlternateName(input);
								}
								// processMkDir runs here on the worker thread, and any error
								// dialog it shows is posted through displayMessage.
								processMkDir(newDir);
							}
						}.start();
					} else {
						displayError(getString(R.string.browser_menu_entry_empty_error), null);
					}
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Process mkdir
		 * @param dir
		 */
		private void processMkDir(final TFile dir) {
			// On success the current folder is reloaded; on failure the mkdir error names the
			// folder. In both cases the spinner is dismissed.
			if (dir != null) {
				// The fs decides from the TFile whether it is a plain path or a document-backed
				// folder.
				boolean mkdir = FileChooserActivity.this.fs.mkDir(dir);
				if (!mkdir) {
					displayError(getString(R.string.browser_menu_mkdir), MessageFormat.format(getString(R.string.browser_menu_mkdir_error), dir.getName()));
				} else {
					updateDirectory(FileChooserActivity.this.current);
				}
				this.waitDialog.dismiss();
			}
		}

		/**
		 * Display custom dialog
		 */
		public void displayCustom() {
			// Runs a free-text command against the current folder through fs.custom and shows its
			// result in a message dialog.
			final View textEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.singletext_dialog, null);
			TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
			textView.setText(getString(R.string.browser_menu_custom_name));
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			dialog.setTitle(R.string.browser_menu_custom);
			dialog.setView(textEntryView);
			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
					textView.setText(R.string.browser_menu_custom_name);
					EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
					final String input = editText.getText().toString();
					if (input != null && input.length() > 0) {
						FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_custom_wait), ProgressDialog.STYLE_SPINNER);
						FileChooserCommand.this.waitDialog.show();
						new Thread() {
							@Override
							public void run() {
								// At the roots current is null, and the command is passed null as
								// its file.
								processCustom(FileChooserActivity.this.current, input);
							}
						}.start();
					} else {
						displayError(getString(R.string.browser_menu_entry_empty_error), null);
					}
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Process custom command
		 * @param file
		 * @param cmd
		 */
		private void processCustom(final TFile file, final String cmd) {
			if (cmd != null) {
				// The result is cast to String, so fs.custom must return a String or null for this
				// dialog.
				Object custom = FileChooserActivity.this.fs.custom(file, cmd);
				// displayMessage posts to the UI thread, so showing the result from this worker
				// thread is allowed.
				displayMessage(getString(R.string.browser_menu_custom), (String) custom, -1);
				this.waitDialog.dismiss();
			}
		}

		/**
		 * Display rename dialog
		 * @param fromFile
		 */
		public void displayRename(final TFile fromFile) {
			// Asks for a new name, with the old one filled in, and renames on a worker thread
			// under a spinner.
			final View textEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.singletext_dialog, null);
			TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
			textView.setText(MessageFormat.format(getString(R.string.browser_menu_rename_name), fromFile.getName()));
			// Setup name
			EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
			// The current name is filled in, so an unchanged OK renames to the same name.
			editText.setText(fromFile.getName());
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			dialog.setTitle(R.string.browser_menu_rename);
			dialog.setView(textEntryView);
			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
					final String input = editText.getText().toString();
					if (input != null && input.length() > 0) {
						FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_rename_wait), ProgressDialog.STYLE_SPINNER);
						FileChooserCommand.this.waitDialog.show();
						new Thread() {
							@Override
							public void run() {
								// From file path
								String path = "/";
								if (fromFile.getType() == 0) {
									// The value is the index of the slash before the name, which
									// serves as the end of the parent path.
									int pathInd = fromFile.getAbsolutePath().length() - fromFile.getName().length() - 1;
									if (pathInd > 0) {
										path = fromFile.getAbsolutePath().substring(0, pathInd);
									}
								}
								// Current directory
								if (FileChooserActivity.this.current != null) {
									// When a current folder exists it replaces the derived parent,
									// so the derived path only matters at the roots.
									path = FileChooserActivity.this.current.getAbsolutePath();
								}
								// The target keeps the source's size and type, with the typed name
								// joined to the chosen folder and normalized.
								TFile toFile = new LocalTFile(normalizePath(path + "/" + input), input, System.currentTimeMillis(), fromFile.getSize(), fromFile.getType());
								processRename(fromFile, toFile);
							}
						}.start();
					} else {
						displayError(getString(R.string.browser_menu_entry_empty_error), null);
					}
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Process rename
		 * @param from
		 * @param to
		 */
		private void processRename(final TFile from, final TFile to) {
			// On success the selection is cleared and the folder reloaded; on failure the rename
			// error names the source. The spinner is dismissed either way.
			if (from != null && to != null) {
				boolean rename = FileChooserActivity.this.fs.rename(from, to);
				if (!rename) {
					displayError(getString(R.string.browser_menu_rename), MessageFormat.format(getString(R.string.browser_menu_rename_error), from.getName()));
				} else {
					// The selection is cleared only when the rename succeeds.
					FileChooserActivity.this.selection.clear();
					updateDirectory(FileChooserActivity.this.current);
				}
				this.waitDialog.dismiss();
			}
		}

		/**
		 * Display copy dialog
		 * @param fromFile
		 */
		public void displayCopy(final TFile fromFile) {
			// Copies one file to a typed name in the folder on screen, on a worker thread under a
			// spinner; it is used when there is no clipboard.
			final View textEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.singletext_dialog, null);
			TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
			textView.setText(MessageFormat.format(getString(R.string.browser_menu_copy_name), fromFile.getName()));
			// Setup name
			EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
			editText.setText(fromFile.getName());
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			dialog.setTitle(R.string.browser_menu_copy);
			dialog.setView(textEntryView);
			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					final EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
					final String input = editText.getText().toString();
					if (input != null && input.length() > 0) {
						FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_copy_wait), ProgressDialog.STYLE_SPINNER);
						FileChooserCommand.this.waitDialog.show();
						new Thread() {
							@Override
							public void run() {
								// As in mkdir, the target folder is the current one, or / at the
								// roots.
								String path = "/";
								if (FileChooserActivity.this.current != null) {
									path = FileChooserActivity.this.current.getAbsolutePath();
								}
								// The target keeps the source's size and type, and its path is the
								// joined, normalized folder and typed name.
								TFile toFile = new LocalTFile(normalizePath(path + "/" + input), input, System.currentTimeMillis(), fromFile.getSize(), fromFile.getType());
								processCopy(fromFile, toFile);
							}
						}.start();
					} else {
						displayError(getString(R.string.browser_menu_entry_empty_error), null);
					}
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Dialog copy to clipboard
		 * @param files
		 * @param action
		 * @param copy
		 */
		public void displayCopyToClipboard(final List<TFile> files, final String action, final boolean copy) {
			// Confirms the number of files; on OK, processCopyToClipboard runs on a worker thread
			// without any progress dialog.
			int filesAmount = files.size();
			final int amount = filesAmount;
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			dialog.setTitle(action);
			dialog.setMessage(MessageFormat.format(getString(R.string.browser_menu_copy_clipboard_confirm), action, String.valueOf(amount)));
			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					// The copy flag is carried through, so the same dialog serves both copy and
					// cut.
					new Thread() {
						@Override
						public void run() {
							processCopyToClipboard(files, copy);
						}
					}.start();
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Process copy to clipboard
		 * @param files
		 * @param copy
		 */
		private void processCopyToClipboard(final List<TFile> files, final boolean copy) {
			// Only the clipboard is updated here, and the file system is not called; copying and
			// moving happen later in processPasteClipboard.
			if (FileChooserActivity.this.clipboard != null) {
				// A cut marks the items so the paste deletes each source after copying it.
				if (!copy) {
					FileChooserActivity.this.clipboard.cut(files);
				} else {
					FileChooserActivity.this.clipboard.copy(files);
				}
				// The selection is cleared and the folder reloaded, so the items just taken no
				// longer show as selected.
				FileChooserActivity.this.selection.clear();
				updateDirectory(FileChooserActivity.this.current);
			}
		}

		/**
		 * Dialog copy from clipboard
		 * @param dir
		 * @param action
		 */
		public void displayFromClipboard(final TFile dir, final String action) {
			// Nothing is shown when there is no clipboard, at the roots where dir is null, or when
			// the clipboard is empty.
			if (FileChooserActivity.this.clipboard != null) {
				int filesAmount = FileChooserActivity.this.clipboard.getItems().size();
				// dir must be non-null, because its toPATH form is shown in the confirmation
				// message.
				if (dir != null && filesAmount > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
					dialog.setTitle(action);
					// The message shows the action, the item count and the target's path form.
					String filteredPath = dir.toPATH();
					dialog.setMessage(MessageFormat.format(getString(R.string.browser_menu_paste_clipboard_confirm), action, String.valueOf(filesAmount), filteredPath));
					dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_paste_clipboard_wait), ProgressDialog.STYLE_SPINNER);
							FileChooserCommand.this.waitDialog.show();
							new Thread() {
								@Override
								public void run() {
									processPasteClipboard(dir);
								}
							}.start();
						}
					});
					dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
						}
					});
					dialog.show();
				}
			}
		}

		/**
		 * Process clipboard paste
		 * @param dir
		 */
		private void processPasteClipboard(final TFile dir) {
			// Pastes the clipboard items into dir one by one on a worker thread, then reloads the
			// folder and dismisses the spinner.
			if (FileChooserActivity.this.clipboard != null) {
				boolean ret = false;
				// Each pasted item is removed from the clipboard through the iterator. Pasting
				// stops at the first failure, so with three items where the second fails, the
				// clipboard keeps the second and third for a later paste.
				for (ListIterator<TFile> it = FileChooserActivity.this.clipboard.getItems().listIterator(); it.hasNext();) {
					TFile file = it.next();
					// A cut copies first and deletes the source only if the copy succeeded, so a
					// failed copy never loses the source.
					if (FileChooserActivity.this.clipboard.isCut()) {
						ret = FileChooserActivity.this.fs.copy(file, dir);
						if (ret) {
							ret = FileChooserActivity.this.fs.delete(file, true, 0);
						}
					} else {
						ret = FileChooserActivity.this.fs.copy(file, dir);
					}
					// One error names the failing item and ends the loop; items already pasted
					// stay pasted.
					if (!ret) {
						displayError(getString(R.string.browser_menu_paste), MessageFormat.format(getString(R.string.browser_menu_paste_clipboard_error), file.getName()));
						break;
					} else {
						// Remove from clipboard list
						it.remove();
					}
				}
				// The reload runs even after a failure, so items that were pasted appear.
				updateDirectory(FileChooserActivity.this.current);
				this.waitDialog.dismiss();
			}
		}

		/**
		 * Process copy
		 * @param from
		 * @param to
		 */
		private void processCopy(final TFile from, final TFile to) {
			// Copies one file to the target built in displayCopy; on success the selection is
			// cleared and the folder reloaded, and the spinner is dismissed either way.
			if (from != null && to != null) {
				boolean copy = FileChooserActivity.this.fs.copy(from, to);
				if (!copy) {
					displayError(MessageFormat.format(getString(R.string.browser_menu_copy_error), from.getName()), null);
				} else {
					FileChooserActivity.this.selection.clear();
					updateDirectory(FileChooserActivity.this.current);
				}
				this.waitDialog.dismiss();
			}
		}

		/**
		 * Display share dialog
		 */
		public void displayShare(final List<TFile> files) {
			// Builds a dialog with date and time pickers for an optional link expiry and two
			// actions: view the links in a dialog, or send them as text.
			final View dateEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.date_dialog, null);
			final DatePicker datePicker = (DatePicker) dateEntryView.findViewById(R.id.dialog_date_picker_id);
			final TimePicker timePicker = (TimePicker) dateEntryView.findViewById(R.id.dialog_time_picker_id);
			// The pickers start disabled and are enabled only while the expiry checkbox is ticked.
			datePicker.setEnabled(false);
			timePicker.setEnabled(false);

			// The default expiry is one day after now, with seconds set to 0, so a dialog opened
			// at 14:35 defaults to 14:35:00 the next day.
			final Calendar c = Calendar.getInstance();
			// Set default value - tomorrow
			c.add(Calendar.DATE, 1);
			FileChooserActivity.this.mYear = c.get(Calendar.YEAR);
			FileChooserActivity.this.mMonth = c.get(Calendar.MONTH);
			FileChooserActivity.this.mDay = c.get(Calendar.DAY_OF_MONTH);
			FileChooserActivity.this.mHour = c.get(Calendar.HOUR_OF_DAY);
			FileChooserActivity.this.mMinute = c.get(Calendar.MINUTE);
			FileChooserActivity.this.mSecond = 0;

			// Each picker change writes the shared m-fields and then copies them into the calendar
			// through updateDate, so the calendar always matches the pickers.
			datePicker.init(FileChooserActivity.this.mYear, FileChooserActivity.this.mMonth, FileChooserActivity.this.mDay, new DatePicker.OnDateChangedListener() {
				public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
					FileChooserActivity.this.mYear = year;
					FileChooserActivity.this.mMonth = monthOfYear;
					FileChooserActivity.this.mDay = dayOfMonth;
					updateDate(c);
				}
			});

			timePicker.setCurrentHour(FileChooserActivity.this.mHour);
			timePicker.setCurrentMinute(FileChooserActivity.this.mMinute);
			timePicker.setIs24HourView(true);
			// The time picker works in 24-hour form, and its hour feeds HOUR_OF_DAY directly.
			timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
				public void onTimeChanged(final TimePicker view, final int hourOfDay, final int minute) {
					FileChooserActivity.this.mHour = hourOfDay;
					FileChooserActivity.this.mMinute = minute;
					updateDate(c);
				}
			});
			// Ticking the box enables the pickers and copies their values into the calendar;
			// unticking only disables them, and the calendar keeps its last value.
			final CheckBox dateBox = (CheckBox) dateEntryView.findViewById(R.id.dialog_date_checkbox_id);
			dateBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					datePicker.setEnabled(isChecked);
					timePicker.setEnabled(isChecked);
					if (isChecked) {
						updateDate(c);
					}
				}
			});
			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			dialog.setTitle(R.string.browser_menu_share);
			dialog.setView(dateEntryView);
			// The positive button shows the generated links in a dialog; sharing runs on a worker
			// thread under a spinner.
			dialog.setPositiveButton(R.string.browser_menu_share_link_view, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_share_wait), ProgressDialog.STYLE_SPINNER);
					FileChooserCommand.this.waitDialog.show();
					new Thread() {
						@Override
						public void run() {
							Date d = null;
							// An expiry date is passed only while the box is ticked; otherwise
							// share receives null.
							if (dateBox.isChecked()) {
								d = c.getTime();
							}
							// processShare dismisses the spinner and reloads the folder before the
							// links are formatted.
							Object obj = processShare(files, d);
							final String txt = serializeShare(obj);
							// Nothing is shown when sharing returned no list, or an empty one.
							if (txt != null && txt.length() > 0) {
								FileChooserActivity.this.browserView.post(new Runnable() {
									public void run() {
										// Show view
										final View textEntryView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.singletext_dialog, null);
										TextView textView = (TextView) textEntryView.findViewById(R.id.dialog_text);
										textView.setText(txt);
										EditText editText = (EditText) textEntryView.findViewById(R.id.dialog_edit);
										editText.setText(txt);
										// The links appear in the label; the edit field is filled
										// too but hidden.
										editText.setVisibility(View.GONE);
										AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
										dialog.setTitle(getString(R.string.browser_menu_share));
										dialog.setView(textEntryView);
										dialog.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {
											public void onClick(final DialogInterface dialog, final int whichButton) {
											}
										});
										dialog.show();
									}
								});
							}
						}
					}.start();
				}
			});
			// The neutral button sends the links as plain text through a chooser, started with
			// SEND_REQUEST_CODE.
			dialog.setNeutralButton(R.string.browser_menu_share_link_send, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
					FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_share_wait), ProgressDialog.STYLE_SPINNER);
					FileChooserCommand.this.waitDialog.show();
					new Thread() {
						@Override
						public void run() {
							Date d = null;
							if (dateBox.isChecked()) {
								d = c.getTime();
							}
							Object obj = processShare(files, d);
							String txt = serializeShare(obj);
							if (txt != null && txt.length() > 0) {
								try {
									Intent intent = new Intent();
									intent.setAction(Intent.ACTION_SEND);
									String mimeType = "text/*";
									LogHelper.i(TAG, "Send: " + txt + " (" + mimeType + ")");
									intent.putExtra(Intent.EXTRA_TEXT, txt);
									intent.setType(mimeType);
									startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.browser_menu_send)), SEND_REQUEST_CODE);
								} catch (Exception e) {
									LogHelper.e(TAG, "Cannot send", e);
									displayError(getString(R.string.browser_menu_send_error), e.getMessage());
								}
							}
						}
					}.start();
				}
			});
			dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});
			dialog.show();
		}

		/**
		 * Serialize share
		 * @param obj
		 * @return
		 */
		private String serializeShare(final Object obj) {
			// Joins a list of link strings with CRLF, so [a, b] gives a CRLF b; an empty list
			// gives an empty string, and null or a non-list gives null.
			String txt = null;
			if (obj != null) {
				// Only lists are understood; any other object returned by fs.share is dropped as
				// null.
				if (obj instanceof List<?>) {
					List<?> links = (List<?>) obj;
					txt = "";
					for (Iterator<?> it = links.iterator(); it.hasNext();) {
						// A separator is added only after the first element, so there is none at
						// the start or the end.
						if (txt.length() > 0) {
							txt = txt + "\r\n";
						}
						// Elements are cast to String, so the list must hold only strings.
						String link = (String) it.next();
						txt = txt + link;
					}

				}
			}
			return txt;
		}

		/**
		 * Update display date (result of picker)
		 * @param c
		 * @return
		 */
		private Date updateDate(final Calendar c) {
			// Copies the shared m-fields into the calendar; Calendar.MONTH is zero-based like the
			// picker's month, so no shift is needed.
			c.set(Calendar.YEAR, FileChooserActivity.this.mYear);
			c.set(Calendar.MONTH, FileChooserActivity.this.mMonth);
			c.set(Calendar.DAY_OF_MONTH, FileChooserActivity.this.mDay);
			c.set(Calendar.HOUR_OF_DAY, FileChooserActivity.this.mHour);
			c.set(Calendar.MINUTE, FileChooserActivity.this.mMinute);
			c.set(Calendar.SECOND, FileChooserActivity.this.mSecond);
			return c.getTime();
		}

		/**
		 * Display unshare dialog
		 */
		public void displayUnShare(final List<TFile> files) {
			// Asks for confirmation with the count, then unshares on a worker thread under a
			// spinner; null or empty lists show nothing.
			if (files != null) {
				int filesAmount = files.size();
				if (filesAmount > 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
					dialog.setTitle(R.string.browser_menu_unshare);
					dialog.setMessage(MessageFormat.format(getString(R.string.browser_menu_unshare_confirm), String.valueOf(filesAmount)));
					dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
							FileChooserCommand.this.waitDialog = createProgressDialog(getString(R.string.browser_menu_unshare_wait), ProgressDialog.STYLE_SPINNER);
							FileChooserCommand.this.waitDialog.show();
							new Thread() {
								@Override
								public void run() {
									processUnShare(files);
								}
							}.start();
						}
					});
					dialog.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
						public void onClick(final DialogInterface dialog, final int whichButton) {
						}
					});
					dialog.show();
				}

			}
		}

		/**
		 * Process share
		 * @param files
		 */
		private Object processShare(final List<TFile> files, final Date expirationDate) {
			// Runs on a worker thread; it returns fs.share's result, shows an error when that is
			// null, and always clears the selection, reloads the folder and dismisses the spinner.
			Object obj = null;
			if (files != null) {
				// The expiry may be null, which means no date was chosen.
				obj = FileChooserActivity.this.fs.share(files, expirationDate);
				if (obj == null) {
					displayError(getString(R.string.browser_menu_share), getString(R.string.browser_menu_share_error));
				}
				// Unlike unshare, the selection is cleared even when sharing failed.
				FileChooserActivity.this.selection.clear();
				updateDirectory(FileChooserActivity.this.current);
				// The spinner is closed here, before the caller formats or sends the links.
				this.waitDialog.dismiss();
			}
			return obj;
		}

		/**
		 * Process unshare
		 * @param files
		 */
		private void processUnShare(final List<TFile> files) {
			// A null result from unshare is treated as failure; on success the selection is
			// cleared and the folder reloaded, and the spinner is dismissed either way.
			if (files != null) {
				// No expiry applies to unsharing, so the second argument is null.
				Object obj = FileChooserActivity.this.fs.unshare(files, null);
				if (obj == null) {
					displayError(getString(R.string.browser_menu_unshare), getString(R.string.browser_menu_unshare_error));
				} else {
					FileChooserActivity.this.selection.clear();
					updateDirectory(FileChooserActivity.this.current);
				}
				this.waitDialog.dismiss();
			}
		}

		/**
		 * Exclude sync
		 */
		public void processExcludeSync(final List<TFile> files) {
			// Toggles the exclude-sync state of the files on a worker thread under a spinner, then
			// clears the selection and reloads; no result is reported.
			this.waitDialog = createProgressDialog(getString(R.string.browser_menu_excludesync_wait), ProgressDialog.STYLE_SPINNER);
			this.waitDialog.show();
			new Thread() {
				@Override
				public void run() {
					// The same call both sets and clears the exclusion, depending on each file's
					// current state in the fs.
					FileChooserActivity.this.fs.toggleExcludeSync(files);
					FileChooserActivity.this.selection.clear();
					updateDirectory(FileChooserActivity.this.current);
					FileChooserCommand.this.waitDialog.dismiss();
				}
			}.start();
		}

		/**
		 * Display details
		 * @param file
		 */
		public void displayDetails(final TFile file) {
			// Only folders, and only when recurseBeforeDelete is set, get a recursive count of
			// size, files and folders; all other cases show the entry's own size and hide the
			// usage row.
			if (file.getType() == 1 && FileChooserActivity.this.recurseBeforeDelete) {
				this.waitDialog = createProgressDialog(getString(R.string.browser_menu_count_wait), ProgressDialog.STYLE_SPINNER);
				this.waitDialog.show();
				new Thread() {
					@Override
					public void run() {
						// Counting runs on a worker thread, and the details dialog is posted back
						// to the UI thread.
						final TFileStats stats = new TFileStats(FileChooserActivity.this.fs);
						stats.countFiles(file);
						FileChooserCommand.this.waitDialog.dismiss();
						FileChooserActivity.this.browserView.post(new Runnable() {
							public void run() {
								displayDetails(file, stats.getSize(), stats.getFileItems(), stats.getFolderItems());
							}
						});
					}
				}.start();
			} else {
				// -1 for both counts tells displayDetails to hide the usage row.
				displayDetails(file, file.getSize(), -1, -1);
			}
		}

		/**
		 * Display details
		 * @param file
		 */
		private void displayDetails(final TFile file, final long totalSize, final long filesAmount, final long foldersAmount) {
			// Fills the details layout from the TFile and the given totals, hiding rows that have
			// no value, and shows it in a dialog.
			final View detailsView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.details, null);

			TextView nameTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_name_label_id);
			nameTextView.setText(file.getName());

			TextView pathTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_path_label_id);
			// The path is the parent's filtered form followed by the name; with no parent it falls
			// back to toPATH, and it becomes null if filtering returns null.
			String filteredPath = file.toPATH();
			TFile parentFolder = FileChooserActivity.this.fs.getParent(file);
			if (parentFolder != null) {
				filteredPath = FileChooserActivity.this.fs.filterTopDirectory(parentFolder);
				if (filteredPath != null) {
					filteredPath += file.getName();
				}
			}
			pathTextView.setText(filteredPath);

			TextView lastmodifiedTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_lastmodified_label_id);
			// Last modified is shown in the device's locale format.
			lastmodifiedTextView.setText(new Date(file.getLastModified()).toLocaleString());

			TextView sizeTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_size_label_id);
			// Sizes are formatted with the localized unit labels and the decimal pattern taken
			// from resources.
			SizeFormatter sizeFormat = new SizeFormatter(FileChooserActivity.this.getResources().getString(R.string.browser_size_b_label), FileChooserActivity.this.getResources().getString(R.string.browser_size_kb_label), FileChooserActivity.this.getResources().getString(R.string.browser_size_mb_label), FileChooserActivity.this.getResources().getString(R.string.browser_size_gb_label), new DecimalFormat(FileChooserActivity.this.getResources().getString(R.string.browser_size_format)));
			// The message receives both the formatted unit and the raw byte total.
			sizeTextView.setText(MessageFormat.format(getString(R.string.browser_menu_details_size_value), sizeFormat.getUnit(totalSize), totalSize));

			TextView permissionsTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_permissions_label_id);
			String permissions = "";
			// The UNIX form is a type letter followed by owner, group and others triplets,
			// separated by spaces; a file whose owner can read and write and whose group and
			// others can read shows -rw- r-- r--.
			if (FileChooserActivity.this.unixPermissions) {
				if (file.getType() == 0) {
					permissions += "-";
				} else if (file.getType() == 1) {
					if (file.isLink()) {
						permissions += "l";
					} else {
						permissions += "d";
					}
				} else {
					permissions += "-";
				}
				// Owner, group, others: read, write, execute
				if (file.hasPermission(0, 0)) {
					// hasPermission takes the class first, 0 for owner, 1 for group and 2 for
					// others, and the right second, 0 for read, 1 for write and 2 for execute.
					permissions += "r";
				} else {
					permissions += "-";
				}
				if (file.hasPermission(0, 1)) {
					permissions += "w";
				} else {
					permissions += "-";
				}
				if (file.hasPermission(0, 2)) {
					permissions += "x";
				} else {
					permissions += "-";
				}
				// The spaces between triplets differ from the usual packed form, so the string is
				// eleven characters before the third triplet ends, thirteen in all.
				permissions += " ";
				if (file.hasPermission(1, 0)) {
					permissions += "r";
				} else {
					permissions += "-";
				}
				if (file.hasPermission(1, 1)) {
					permissions += "w";
				} else {
					permissions += "-";
				}
				if (file.hasPermission(1, 2)) {
					permissions += "x";
				} else {
					permissions += "-";
				}
				permissions += " ";
				if (file.hasPermission(2, 0)) {
					permissions += "r";
				} else {
					permissions += "-";
				}
				if (file.hasPermission(2, 1)) {
					permissions += "w";
				} else {
					permissions += "-";
				}
				if (file.hasPermission(2, 2)) {
					permissions += "x";
				} else {
					permissions += "-";
				}
			} else {
				// The readable form lists only the owner's rights, joined by commas, such as read,
				// write; it is empty when there are none.
				if (file.hasPermission(0, 0)) {
					permissions = getString(R.string.browser_menu_permission_read);
				}
				if (file.hasPermission(0, 1)) {
					if (permissions.length() > 0) {
						permissions += ", " + getString(R.string.browser_menu_permission_write);
					} else {
						permissions = getString(R.string.browser_menu_permission_write);
					}
				}
				if (file.hasPermission(0, 2)) {
					if (permissions.length() > 0) {
						permissions += ", " + getString(R.string.browser_menu_permission_execute);
					} else {
						permissions = getString(R.string.browser_menu_permission_execute);
					}
				}
			}
			permissionsTextView.setText(permissions);

			TextView ownerTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_owner_label_id);
			// Owner and group rows, with their titles, are hidden when the fs gives no value.
			String owner = file.getOwner();
			if (owner != null) {
				ownerTextView.setText(owner);
			} else {
				ownerTextView.setVisibility(View.GONE);
				TextView ownerTitleTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_owner_title_label_id);
				ownerTitleTextView.setVisibility(View.GONE);
			}

			TextView groupTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_group_label_id);
			String group = file.getGroup();
			if (group != null) {
				groupTextView.setText(group);
			} else {
				groupTextView.setVisibility(View.GONE);
				TextView groupTitleTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_group_title_label_id);
				groupTitleTextView.setVisibility(View.GONE);
			}

			TextView mimeTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_mimetype_label_id);
			mimeTextView.setText(file.getMimeType());
			// The MIME type row is hidden for folders.
			if (file.getType() == 1) {
				mimeTextView.setVisibility(View.GONE);
				TextView mimeTitleTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_mimetype_title_label_id);
				mimeTitleTextView.setVisibility(View.GONE);
			}

			TextView usageValueTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_usage_label_id);
			// The usage row shows the file count and the folder count minus one, so a count of 12
			// files and 4 folders shows 12 and 3.
			if (filesAmount != -1 && foldersAmount != -1) {
				usageValueTextView.setText(MessageFormat.format(getString(R.string.browser_menu_details_usage_value), filesAmount, foldersAmount - 1));
			} else {
				TextView usageTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_usage_title_label_id);
				usageTextView.setVisibility(View.GONE);
				usageValueTextView.setVisibility(View.GONE);
			}

			TextView hiddenTextView = (TextView) detailsView.findViewById(R.id.browser_menu_details_hidden_label_id);
			if (file.isHidden()) {
				hiddenTextView.setText(getString(R.string.browser_menu_yes));
			} else {
				hiddenTextView.setText(getString(R.string.browser_menu_no));
			}

			// Filesystem specific
			View sharedView = detailsView.findViewById(R.id.browser_menu_details_shared_id);
			View expirationView = detailsView.findViewById(R.id.browser_menu_details_expiration_id);
			View hitsView = detailsView.findViewById(R.id.browser_menu_details_hits_id);

			// The shared, expiration and hits rows are always hidden in this dialog.
			expirationView.setVisibility(View.GONE);
			hitsView.setVisibility(View.GONE);
			sharedView.setVisibility(View.GONE);

			AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
			// Set icon
			int iconRes = file.getIcon();
			// An icon id of -1 falls back to the generic folder or file icon, chosen by type.
			if (iconRes != -1) {
				dialog.setIcon(iconRes);
			} else {
				if (file.getType() == 1) {
					dialog.setIcon(R.drawable.folder32);
				} else {
					dialog.setIcon(R.drawable.file32);
				}
			}

			// The generic details string is replaced at once by the folder or file title.
			String title = getString(R.string.browser_menu_details);
			if (file.getType() == 1) {
				title = getString(R.string.browser_menu_details_title_folder);
			} else {
				title = getString(R.string.browser_menu_details_title_file);
			}
			dialog.setTitle(title);
			dialog.setView(detailsView);
			dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface dialog, final int whichButton) {
				}
			});

			dialog.show();
		}

		/**
		 * Dialog permissions
		 * @param file
		 */
		public void displayPermission(final TFile file) {
			// Fetches the access control policy on a worker thread and fills a table with one row
			// per grant, then shows it in a dialog.
			final View permissionView = LayoutInflater.from(FileChooserActivity.this).inflate(R.layout.s3permissions, null);
			// Created on the calling UI thread, so posts through it run the table building there.
			final Handler uiHandler = new Handler();
			new Thread() {
				@Override
				public void run() {
					// This fs must be an S3FileSystem. The ACP is fetched off the UI
					// thread.
					final AccessControlPolicy acp = ((S3FileSystem) FileChooserActivity.this.fs).getAccessControlPolicy(((S3FileSystem) FileChooserActivity.this.fs).getFile(file.getAbsolutePath()));
					// The view work runs on the UI thread; the policy object itself was read on
					// the worker thread.
					uiHandler.post(new Runnable() {
						public void run() {
							// The owner shows as the display name, or the id when the name is
							// null, or an empty string when there is no owner.
							String ownerStr = "";
							if (acp.getOwner() != null) {
								String name, ownerID;
								name = acp.getOwner().getDisplayName();
								ownerID = acp.getOwner().getId();
								if (name == null) {
									name = ownerID;
								}
								if (name != null) {
									ownerStr = name;
								}
							}

							TableLayout table = (TableLayout) permissionView.findViewById(R.id.browser_menu_permission_table_id);
							// A null grant list leaves the table empty, but the owner and the file
							// name are still shown.
							List<Grant> grantees = acp.getGrants();
							if (grantees != null) {
								for (int j = 0; j < grantees.size(); j++) {
									Grant grantee = grantees.get(j);
									TableRow row = new TableRow(FileChooserActivity.this);
									TextView nameStr = new TextView(FileChooserActivity.this);
									nameStr.setHorizontallyScrolling(true);
									nameStr.setSingleLine();
									String name = grantee.getDisplayName();
									// A grantee with no display name is shown by the part of its
									// URI after the last slash, so a/b/c shows c; a URI with no
									// slash after its first character is shown whole.
									if (name == null || name.length() == 0) {
										String uri = grantee.getUri();
										if (uri != null) {
											// i > 0 means a slash at index 0 does not count, so
											// such a URI is shown whole.
											int i = uri.lastIndexOf("/");
											if (i > 0) {
												name = uri.substring(i + 1, uri.length());
											} else {
												name = uri;
											}
										}
									}
									nameStr.setText(name);
									nameStr.setGravity(Gravity.CENTER);
									TextView permStr = new TextView(FileChooserActivity.this);
									permStr.setHorizontallyScrolling(true);
									permStr.setSingleLine();
									permStr.setText(grantee.getPermission());
									// The name and permission cells share the row equally through
									// the same weight of 1.
									TableRow.LayoutParams nameLayout = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
									nameLayout.weight = 1;
									row.addView(nameStr, nameLayout);
									TableRow.LayoutParams permLayout = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
									permLayout.weight = 1;
									permStr.setGravity(Gravity.CENTER);
									row.addView(permStr, permLayout);
									// Rows alternate two background colors, starting with the even
									// color on row 0.
									if (j % 2 == 0) {
										row.setBackgroundResource(R.color.solid_even);
									} else {
										row.setBackgroundResource(R.color.solid_odd);
									}
									table.addView(row, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
								}
							}

							TextView ownerView = (TextView) permissionView.findViewById(R.id.browser_menu_permission_owner_id);
							// The owner and the file name are filled after the grant rows, into
							// fixed labels of the layout.
							ownerView.setText(MessageFormat.format(getString(R.string.browser_menu_permission_owner), ownerStr));
							TextView filenameView = (TextView) permissionView.findViewById(R.id.browser_menu_permission_name_id);
							filenameView.setText(MessageFormat.format(getString(R.string.browser_menu_permission_name), file.getName()));

							AlertDialog.Builder dialog = new AlertDialog.Builder(FileChooserActivity.this);
							dialog.setTitle(R.string.browser_menu_permission);
							dialog.setView(permissionView);
							dialog.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int whichButton) {
								}
							});
							dialog.show();
						}
					});
				}
			}.start();
		}

		/**
		 * Update current directory
		 */
		public void updateDirectory(final TFile dir) {
			// Posting lets worker threads call this after a file action; loadDirectory must start
			// on the UI thread because it shows a dialog and disables the view.
			FileChooserActivity.this.browserView.post(new Runnable() {
				public void run() {
					// The adapter is looked up when the runnable runs, not when it is posted, and
					// -1 keeps the scroll position.
					loadDirectory(getBrowserViewAdapter(FileChooserActivity.this.browserView, false), dir, -1);
				}
			});
		}

		/**
		 * Create progress dialog
		 * @param title
		 * @return
		 */
		private ProgressDialog createProgressDialog(final String title, final int style) {
			// Builds the dialog without showing it; callers show it and store it in waitDialog,
			// which later dismiss calls use.
			ProgressDialog dialog = new ProgressDialog(FileChooserActivity.this);
			dialog.setTitle(null);
			dialog.setMessage(title);
			dialog.setProgressStyle(style);
			return dialog;
		}
	}
}
