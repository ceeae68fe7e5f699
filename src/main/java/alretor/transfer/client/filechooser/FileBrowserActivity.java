/*
 * Runs an Android screen that browses a FileSystem in a list or a grid, keeps a selection of
 * entries across folders, and runs file actions from the options menu. setupViews restores the
 * selection, the navigation stack and the last folder from ChooserState under cacheKey, or reads
 * them from the launching intent. It then asks FileActions.refreshFolder for the first listing.
 * refreshFolder posts loadFolder, which disables the list, shows a spinner and hands the folder to
 * a SortThread. openFolder records history and calls loadFolderContents, which lists, marks,
 * filters and posts title updates. Most FileActions operations call the file system, clear the
 * selection, post a reload and dismiss the shared progressDialog.
 */
package alretor.transfer.client.filechooser;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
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

import app.crypto.AdBannerProvider;
import app.crypto.AppUtils;
import app.crypto.Logger;

import alretor.s3anywhere.R;
import alretor.s3anywhere.s3api.AccessControlPolicy;
import alretor.s3anywhere.s3api.Grant;
import alretor.s3anywhere.s3api.S3FileSystem;

import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Stack;

public class FileBrowserActivity extends Activity {
    /**
     * Log tag passed to every Logger call in this class; it is the fully qualified class name.
     */
    static final String TAG = FileBrowserActivity.class.getName();

    /**
     * Key for the ChooserState entries this screen reads and writes: selection listing, navigation
     * stack and current folder. It is also sent to the search screen as "filesystemimpl". Because
     * it defaults to the runtime class name, each subclass gets its own cached state unless it
     * sets another key.
     */
    protected String cacheKey = this.getClass().getName();
    protected int titleResId = R.string.browser_title_label;
    protected TextView titleView = null;
    protected ImageButton titleLeftButton = null;
    protected TextView titleLeftView = null;
    protected TextView titleRightView = null;
    public AbsListView listView = null;
    protected EditText nameField = null;
    /**
     * Display style shared with every adapter this class creates. getViewMode() == 3 picks the
     * grid layout, and setupViews also stores the list's original background, divider and divider
     * height here so rebuildAdapter can put them back.
     */
    protected ItemStyle viewSettings = new ItemStyle();
    protected FileSystem fileSystem = null;
    /**
     * Entries the user has picked, matched by compareTo and not by identity, so an entry re-listed
     * as a new object still counts as selected. setupViews may swap in a cached list and registers
     * the list with ChooserState. Later code mutates it in place with add, remove and clear and
     * never replaces it, so that registered object stays current.
     */
    protected List<FileEntry> selection = new ArrayList<FileEntry>();
    /**
     * Folder shown now, set by loadFolderContents; it is null while the root list is shown, and
     * every action that reloads "the current folder" passes this value.
     */
    protected FileEntry currentFolder = null;
    /**
     * Target of the title bar's up button, found while listing; null hides the button and makes
     * its click do nothing.
     */
    protected FileEntry parentFolder = null;
    protected FileNameFilter fileFilter = null;
    protected FileActions actions = new FileActions();

    /**
     * Result of requesting the indeterminate progress window feature; loadFolder only turns the
     * title bar spinner on when this is true.
     */
    public boolean progressBarVisible = false;
    protected boolean showProgressDialog = true;
    protected boolean sortMenuEnabled = true;
    protected boolean showNewFolder = true;
    protected boolean showSearch = true;
    protected boolean showCopy = true;
    protected boolean showExit = false;
    protected boolean showShare = true;
    protected boolean showRemoteView = true;
    protected boolean showExcludeSync = true;
    /**
     * Id of the last sort menu item picked: 14 name, 15 size, 16 date. It starts at the name sort.
     */
    public int sortMode = 14;
    protected boolean openOnTap = true;
    protected boolean requestProgressWindow = false;
    protected boolean reloadFromIntent = false;
    /**
     * Clipboard used by cut, copy and paste. When it is null the menu offers only a single-entry
     * copy that asks for a new name, and paste is absent.
     */
    protected FileListHolder clipboardState = null;
    protected boolean archiverMode = false;
    /**
     * Base text sizes in pixels for the three title views. setupViews reads them from the views
     * once if a subclass has not set them. Each title update multiplies the base by
     * viewSettings.getTextScale() instead of the view's current size, so repeated updates do not
     * compound the scale.
     */
    protected float titleTextSize = 0f;
    protected float titleLeftTextSize = 0f;
    protected float titleRightTextSize = 0f;
    protected boolean backEnabled = true;
    /**
     * Folders visited, most recent on top. openFolder pushes and the back key pops. setupViews may
     * replace this stack with the one cached in ChooserState and then registers whichever is in
     * use.
     */
    protected Stack<FileEntry> history = new Stack<FileEntry>();
    /**
     * When true, delete and folder details first run a counting thread behind a spinner; when
     * false they use the selection size or the entry's own size directly.
     */
    protected boolean countBeforeShare = false;
    /**
     * Gate for the status listener installed in setupViews. deleteFiles turns it off for the
     * length of a batch so per-entry results are not shown in the status box or as toasts.
     */
    protected boolean refreshOnChange = true;
    protected boolean showUnixPermissions = false;
    public boolean sortBySize = true;
    public boolean sortByDate = true;
    public boolean sortByName = true;
    protected boolean fillNameOnSelect = false;
    protected boolean skipLayout = false;
    protected boolean adsAllowed = true;
    protected boolean adsLoaded = false;
    protected boolean customBackground = false;
    /**
     * How toShareUri turns a document-backed local entry into a URI: "localcopy" copies the file
     * into the app's SAF folder, "localmap" uses the document's underlying local path, and any
     * other value keeps the entry's own URI.
     */
    protected String viewerMode = "localcopy";

    private FileSizeFormatter sizeFormatter = null;

    /**
     * Expiry date and time picked in the share dialog, zero-based month as DatePicker gives it.
     * showShareDialog sets all six before any listener can run, and calendarToDate copies them
     * into a Calendar. They stay -1 until a share dialog has been opened.
     */
    private int pickedYear = -1;
    private int pickedMonth = -1;
    private int pickedDay = -1;
    private int pickedHour = -1;
    private int pickedMinute = -1;
    private int pickedSecond = -1;

    /**
     * Joins the strings of a list with line breaks.
     * 
     * @param value list of strings
     * @return joined string, or null if value is not a list
     */
    public static String joinLines(Object value) {
        // Builds the text by appending each element with "\r\n" before every element after the
        // first. ["a", "b"] gives "a\r\nb", an empty list gives "", and null or a non-list gives
        // null. Each element is cast to String, so a non-String element throws ClassCastException.
        String ret = null;
        if (value != null && value instanceof List) {
            List list = (List) value;
            Iterator it = list.iterator();
            String curr = "";
            while (it.hasNext()) {
                if (curr.length() > 0) {
                    curr += "\r\n";
                }
                curr += (String) it.next();
            }
            ret = curr;
        }
        return ret;
    }

    /**
     * Collapses runs of slashes, first "///" then "//". A run of two to four slashes becomes one:
     * "/sdcard////x" turns into "/sdcard//x" after the first pass and "/sdcard/x" after the
     * second. A null path is returned unchanged.
     */
    String normalizePath(String path) {
        if (path != null) {
            path = path.replaceAll("///", "/");
            path = path.replaceAll("//", "/");
        }
        return path;
    }

    /**
     * Linear scan that returns the element of items that compares equal to entry, which may be a
     * different object from entry itself. It returns null when either argument is null or nothing
     * matches.
     */
    private FileEntry findEntry(List<FileEntry> items, FileEntry entry) {
        if (entry != null && items != null) {
            Iterator<FileEntry> it = items.iterator();
            while (it.hasNext()) {
                FileEntry fe = it.next();
                if (fe.compareTo(entry) == 0) {
                    return fe;
                }
            }
        }
        return null;
    }

    /**
     * Handles a tap or long press on the item at position. It does nothing while the list is
     * disabled during a load. Type 0 entries, and type 1 entries on a long press, are opened when
     * fixOpenOnTap is set and otherwise toggled in and out of the selection. Every other case,
     * such as a short tap on a type 1 entry, loads that entry as a folder with current 0. Long
     * presses always pass false, so they toggle and never open.
     */
    private void toggleItem(int position, boolean longPress, boolean fixOpenOnTap) {
        if (!listView.isEnabled()) {
            return;
        }

        FileListAdapter adapter = prepareAdapter(listView, false);
        if (adapter != null) {
            FileEntry curr = (FileEntry) adapter.getItem(position);
            // Files are always selectable, folders only on long press
            boolean isRegular = curr.getType() == 0 || (longPress && curr.getType() == 1);
            if (isRegular) {
                if (fixOpenOnTap) {
                    actions.openEntry(curr);
                } else {
                    // Toggling checks membership by compareTo. The selected flag on the adapter's
                    // own item is what the adapter draws, so it must change together with the list
                    // before notifyDataSetChanged redraws.
                    if (findEntry(selection, curr) != null) {
                        removeEntry(selection, curr);
                        curr.setSelected(false);
                    } else {
                        selection.add(curr);
                        curr.setSelected(true);
                        // The bottom text field is only filled when an entry becomes selected;
                        // deselecting leaves its text as it was.
                        if (fillNameOnSelect && nameField != null) {
                            nameField.setText(curr.getName());
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            } else {
                loadFolder(adapter, curr, 0);
            }
        }
    }

    /**
     * Removes only the first element that compares equal to entry, through the iterator so the
     * list is not changed under a running loop. It returns whether one was found. Callers add to
     * the selection only after findEntry misses, so one removal is enough.
     */
    private boolean removeEntry(List<FileEntry> items, FileEntry entry) {
        if (entry != null && items != null) {
            ListIterator<FileEntry> it = items.listIterator();
            while (it.hasNext()) {
                FileEntry fe = it.next();
                if (fe.compareTo(entry) == 0) {
                    it.remove();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The default result is the entry's own toURI. Only a LocalFileEntry backed by a document,
     * with viewerMode set, is mapped. In "localcopy" mode an older copy of the same name in the
     * SAF folder is deleted first and the copy's URI is used only if copyTo succeeds, otherwise
     * the default stays. In "localmap" mode a null underlying path also keeps the default. The
     * copy blocks while the whole file is written, which is why openFile moves that case off the
     * UI thread.
     */
    private Uri toShareUri(final FileEntry fe) {
        Uri ret = Uri.parse(fe.toURI());
        if (viewerMode != null && fe instanceof alretor.transfer.client.filechooser.storage.LocalFileEntry) {
            alretor.transfer.client.filechooser.storage.LocalFileEntry sfe = (alretor.transfer.client.filechooser.storage.LocalFileEntry) fe;
            if (sfe.getDocument() != null) {
                if (viewerMode.equals("localcopy")) {
                    String dirpath = AppUtils.getSafDir().getAbsolutePath();
                    String outpath = AppUtils.normalizePath(dirpath + "/" + fe.getName());
                    alretor.transfer.client.filechooser.storage.LocalFileEntry dfe = new alretor.transfer.client.filechooser.storage.LocalFileEntry(outpath,
                                    fe.getName(), fe.getModified(), fe.getSize(), fe.getType(), fe.getIcon(), fe.isExternalForm(), fe.getMimeType());
                    if (dfe.exists()) {
                        fileSystem.delete(dfe, false, 0);
                    }
                    if (fileSystem.copyTo(fe, dfe)) {
                        ret = Uri.parse(dfe.toURI());
                    }
                } else if (viewerMode.equals("localmap")) {
                    String sfilePath = sfe.getDocument().getUnderlyingLocalPath();
                    if (sfilePath != null) {
                        Uri uri = Uri.fromFile(new File(sfilePath));
                        ret = Uri.parse(uri.toString());
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Fills the two summary labels from the listed entries. The left label uses the singular text
     * for exactly one entry and the empty text for a null or empty list. The right label sums the
     * sizes of entries whose type is not 1, counting negative sizes as zero: sizes 100, -1 and a
     * type 1 entry give 100. Both label sizes are rescaled from the stored base sizes.
     */
    private void updateTitleSummary(final List<FileEntry> list) {
        if (titleLeftView != null && titleRightView != null) {
            long size = 0l;
            if (list != null && list.size() > 0) {
                Iterator<FileEntry> it = list.iterator();
                while (it.hasNext()) {
                    FileEntry fe = it.next();
                    if (fe.getType() != 1) {
                        long lsize = fe.getSize();
                        if (lsize < 0l) {
                            lsize = 0l;
                        }
                        size += lsize;
                    }
                }
                String msg = getString(R.string.browser_title_label_left);
                if (list.size() == 1) {
                    msg = getString(R.string.browser_title_label_left_one);
                }
                titleLeftView.setText(MessageFormat.format(msg, list.size()));
            } else {
                titleLeftView.setText(getResources().getString(R.string.browser_title_label_left_empty));
            }

            String msg = getString(R.string.browser_title_label_right);
            msg = MessageFormat.format(msg, sizeFormatter.formatSize(size));
            // With a zero total, every '0' in the formatted text becomes '-', including any zero
            // in the label text around the size, so the label reads as a dash rather than a zero
            // amount.
            if (size <= 0l) {
                msg = msg.replace('0', '-');
            }
            titleRightView.setText(msg);

            if (viewSettings != null) {
                titleLeftView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleLeftTextSize * viewSettings.getTextScale());
                titleRightView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleRightTextSize * viewSettings.getTextScale());
            }
        }
    }

    /**
     * Records parent in the history and returns its contents. A push is skipped when the top
     * already compares equal to parent, so a reload of the same folder adds nothing. A null
     * parent, meaning the roots, is skipped only when the top is also null. The push happens
     * before the type check, so a parent whose type is not 1, 2, 3 or -1 is still recorded but
     * yields an empty list and leaves currentFolder unchanged.
     */
    List<FileEntry> openFolder(final FileEntry parent) {
        List<FileEntry> ret = new ArrayList<FileEntry>();
        if (backEnabled) {
            if (!history.isEmpty()) {
                FileEntry top = history.peek();
                // Example: top is folder A and parent is A again, compareTo gives 0 and nothing is
                // pushed; top null and parent null also give false.
                boolean pushFlag = (top != null) ? top.compareTo(parent) != 0 : parent != null;
                if (pushFlag) {
                    history.push(parent);
                }
            } else {
                history.push(parent);
            }
        }

        if (parent != null) {
            Logger.verbose(TAG, "Selecting: " + parent.getAbsolutePath());
            if (parent.getType() != 1 && parent.getType() != 2 && parent.getType() != 3
                            && parent.getType() != -1) {
                return ret;
            }
        } else {
            Logger.verbose(TAG, "Selecting roots");
        }
        ret = loadFolderContents(parent);

        return ret;
    }

    private List<FileEntry> rootEntries() {
        return fileSystem.listRoots();
    }

    /**
     * Adds every type 0 entry of the shown list that is not yet selected, so repeated calls add no
     * duplicates; entries of other types are left out.
     */
    private void selectAll() {
        FileListAdapter adapter = prepareAdapter(listView, false);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                FileEntry curr = (FileEntry) adapter.getItem(i);
                if (curr.getType() == 0 && findEntry(selection, curr) == null) {
                    selection.add(curr);
                    curr.setSelected(true);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Only entries shown in the current adapter are removed, types 0 and 1. Entries selected in
     * other folders stay in the selection; clearSelection is the call that empties it entirely.
     */
    private void deselectAll() {
        FileListAdapter adapter = prepareAdapter(listView, false);
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                FileEntry curr = (FileEntry) adapter.getItem(i);
                if ((curr.getType() == 0 || curr.getType() == 1)
                                && findEntry(selection, curr) != null) {
                    removeEntry(selection, curr);
                    curr.setSelected(false);
                }
            }
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Returns the adapter behind v, or null when v is null or neither a ListView nor a GridView.
     * With newInstance a grid gets a fresh GridAdapter that keeps the old items and takes the
     * current viewSettings, so style changes reach the grid. A ListView keeps its existing adapter
     * in both cases.
     */
    protected FileListAdapter prepareAdapter(View v, boolean newInstance) {
        if (v != null) {
            if (v instanceof ListView) {
                return ((FileListAdapter) ((ListView) v).getAdapter());
            }
            if (v instanceof GridView) {
                GridView grid = (GridView) v;
                FileListAdapter adapter = ((FileListAdapter) grid.getAdapter());
                if (newInstance) {
                    FileListAdapter gridAdapter = new GridAdapter(FileBrowserActivity.this, fileSystem);
                    gridAdapter.setItems(adapter.getItems());
                    gridAdapter.setDisplayStyle(viewSettings);
                    grid.setAdapter(gridAdapter);
                    adapter = gridAdapter;
                }
                return adapter;
            }
        }
        return null;
    }

    /**
     * Empties the shared list in place, so the object registered with ChooserState stays the same,
     * then reloads the current folder with current -1.
     */
    public void clearSelection() {
        selection.clear();
        FileListAdapter adapter = prepareAdapter(listView, false);
        if (adapter != null) {
            loadFolder(adapter, currentFolder, -1);
        }
    }

    /**
     * Shows a dialog without an icon; -1 is the value the three-argument form treats as "no icon".
     */
    protected void showMessage(final String title, final String msg) {
        showMessage(title, msg, -1);
    }

    protected void showMessage(final String title, final String msg, final int icon) {
        // The dialog is built inside a Runnable posted to the list view, so FileActions methods
        // running on worker threads can call this. listView must already be set by applyLayout.
        listView.post(new Runnable() {
            public void run() {
                AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
                if (icon != -1) {
                    dialog.setIcon(icon);
                }
                if (title != null) {
                    dialog.setTitle(title);
                }
                if (msg != null) {
                    dialog.setMessage(msg);
                }
                dialog.setPositiveButton(R.string.browser_menu_ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    } });
                dialog.show();
            }
        });
    }

    /**
     * Entries whose isExternalForm() is false need a type, taken from getMimeType(), and are opened
     * through toShareUri. Without a type nothing is started and an error is shown. Other entries
     * are opened by their absolute path, with no type.
     */
    protected void openFile(final FileEntry file) {
        final String type = file.getMimeType();

        Logger.info(TAG, "Open: " + file.getAbsolutePath() + " (" + file.getMimeType() + ")");
        boolean go = true;
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        // Entries that are not in external form need a MIME type. The threaded path below is taken
        // only for document-backed local entries in "localcopy" mode, where toShareUri copies the
        // file. The intent is filled and started on the UI thread once the copy has finished.
        if (!file.isExternalForm()) {
            if (type != null && "localcopy".equals(viewerMode) && file instanceof alretor.transfer.client.filechooser.storage.LocalFileEntry
                    && ((alretor.transfer.client.filechooser.storage.LocalFileEntry) file).getDocument() != null) {
                // A document is copied whole for its URI, so that runs off the UI thread and the
                // intent is started once it is ready.
                new Thread() {
                    @Override
                    public void run() {
                        final Uri curi = toShareUri(file);
                        listView.post(new Runnable() {
                            public void run() {
                                intent.setDataAndType(curi, type);
                                startOpenIntent(intent, type);
                            }
                        });
                    }
                }.start();
                return;
            } else if (type != null) {
                // This branch never reaches the copy in toShareUri, since that case was sent to
                // the thread above, so it can run on the UI thread.
                Uri curi = toShareUri(file);
                intent.setDataAndType(curi, type);
            } else {
                go = false;
            }
        } else {
            // External-form entries are opened by parsing their absolute path as a URI, with no
            // type on the intent; type is still passed on for the archive check.
            intent.setData(Uri.parse(file.getAbsolutePath()));
        }

        if (go) {
            startOpenIntent(intent, type);
        } else {
            showMessage(getString(R.string.browser_menu_open_error), null);
        }
    }

    /**
     * Starts the viewer with request code 0, which onActivityResult answers with a reload when the
     * viewer returns RESULT_OK. In archiver mode, archive MIME types go to the ArchiverActivity
     * class named here with an "archiver_uncompress" title extra. Any exception, such as no
     * activity handling the intent, is logged and shown instead of being thrown.
     */
    private void startOpenIntent(Intent intent, String type) {
        try {
            if (MimeTypes.isArchiveMimeType(type)) {
                if (archiverMode) {
                    intent.putExtra("archiver_title", "archiver_uncompress");
                    intent.setClassName(this, "alretor.andexplorer.ArchiverActivity");
                }
            }
            startActivityForResult(intent, 0);
        } catch (Exception ex) {
            Logger.error(TAG, "Cannot open", ex);
            showMessage(getString(R.string.browser_menu_open_error), ex.getMessage());
        }
    }

    /**
     * Hook for the remote view menu item; it gets the single selected entry, every item shown in
     * the adapter and the file system. It does nothing here.
     */
    public void onFileChosen(FileEntry file, List<FileEntry> files, FileSystem fileSystem) {
    }

    /**
     * Starts an asynchronous load of parent into adapter on the UI thread. The list is disabled
     * first, so toggleItem and the up button ignore taps while the load runs. The options menu
     * call passes false, which refreshOptionsMenu turns into no action. current is handed to the
     * SortThread unchanged: navigation passes 0 and reloads pass -1. The optional progress dialog
     * is handed to the same thread.
     */
    protected void loadFolder(FileListAdapter adapter, FileEntry parent, int current) {
        refreshOptionsMenu(false);
        listView.setEnabled(false);
        if (progressBarVisible) {
            setProgressBarIndeterminateVisibility(true);
        }
        ProgressDialog loadDialog = null;
        if (showProgressDialog) {
            loadDialog = new ProgressDialog(this);
            loadDialog.setMessage(getString(R.string.browser_menu_loading));
            loadDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadDialog.show();
        }
        SortThread sortThread = new SortThread(this, parent, (FileListAdapter) adapter,
                        current, loadDialog);
        sortThread.start();
    }

    /**
     * Shows the grid or the list child of the flipper and makes it the listView field, with a new
     * empty adapter carrying the current style. Both views get the same handlers. A tap calls
     * toggleItem with openOnTap. A long press calls toggleItem as a long press that never opens
     * and returns true, so the press is consumed and no tap follows it.
     */
    protected void applyLayout(boolean gridview) {
        Logger.debug(TAG, "applyBrowserLayout:" + gridview);
        ViewFlipper flipper = (ViewFlipper) findViewById(R.id.browser_viewflipper_id);
        if (gridview) {
            listView = (GridView) findViewById(R.id.browser_grid);
            if (listView != null) {
                FileListAdapter fileAdapter = new GridAdapter(FileBrowserActivity.this,
                                fileSystem);
                // The cast picks the List overload of setItems; the adapter starts empty and is
                // filled by the next loadFolder.
                fileAdapter.setItems(((List<FileEntry>) null));
                fileAdapter.setDisplayStyle(viewSettings);
                ((GridView) listView).setAdapter(fileAdapter);
                flipper.setDisplayedChild(flipper.indexOfChild(findViewById(R.id.browser_grid)));

                ((GridView) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                        toggleItem(position, false, openOnTap);
                    }
                });
                ((GridView) listView).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                        toggleItem(position, true, false);
                        return true;
                    }
                });

            }
        } else {
            listView = (ListView) findViewById(R.id.browser_list);
            if (listView != null) {
                FileListAdapter fileAdapter = new ItemListAdapter(FileBrowserActivity.this,
                                fileSystem);
                fileAdapter.setItems(((List<FileEntry>) null));
                fileAdapter.setDisplayStyle(viewSettings);
                ((ListView) listView).setAdapter(fileAdapter);
                flipper.setDisplayedChild(flipper.indexOfChild(findViewById(R.id.browser_list)));

                ((ListView) listView).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                        toggleItem(position, false, openOnTap);
                    }
                });
                ((ListView) listView).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                    public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                        toggleItem(position, true, false);
                        return true;
                    }
                });
            }
        }
    }

    protected boolean sendFiles(List<FileEntry> files) {
        if (files.size() == 1) {
            FileEntry fe = (FileEntry) files.get(0);
            String type = "*/*";
            if (fe.getType() == 0) {
                Uri uri = toShareUri(fe);
                Logger.info(TAG, "Send: " + uri + " (" + type + ")");
                try {
                    Intent sendIntent = new Intent();
                    sendIntent.setAction(Intent.ACTION_SEND);
                    sendIntent.putExtra(Intent.EXTRA_STREAM, uri);
                    sendIntent.setType(type);
                    startActivityForResult(Intent.createChooser(sendIntent,
                                    getResources().getString(R.string.browser_menu_send)), 1);
                    return true;
                } catch (Exception ex) {
                    Logger.error(TAG, "Cannot send", ex);
                    showMessage(getString(R.string.browser_menu_send_error), ex.getMessage());
                    return false;
                }
            } else {
                showMessage(getString(R.string.browser_menu_send_error), null);
                return false;
            }
        } else {
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<Uri>();
            Iterator<FileEntry> it = files.iterator();
            while (it.hasNext()) {
                FileEntry fe = it.next();
                if (fe.getType() == 0) {
                    Uri uri = toShareUri(fe);
                    uris.add(uri);
                }
            }
            if (uris.size() > 0) {
                sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
                sendIntent.setType("*/*");
                try {
                    startActivityForResult(Intent.createChooser(sendIntent,
                                    getResources().getString(R.string.browser_menu_send)), 1);
                    return true;
                } catch (Exception ex) {
                    Logger.error(TAG, "Cannot send", ex);
                    showMessage(getString(R.string.browser_menu_send_error), ex.getMessage());
                    return false;
                }
            } else {
                showMessage(getString(R.string.browser_menu_send_error), null);
                return false;
            }
        }
    }

    /**
     * Loads the banner into the main layout at most once per setupViews, which resets adsLoaded.
     * It needs AppUtils.logEnabled and adsAllowed both true.
     */
    protected void loadAds() {
        Logger.debug(TAG, "Load ads: " + AppUtils.logEnabled + "/" + adsLoaded);
        if (AppUtils.logEnabled && adsAllowed && !adsLoaded) {
            adsLoaded = true;
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.browser_layout_id);
            adBanner = new AdBannerProvider(1);
            adBanner.loadAd(this, mainLayout);
        }
    }

    /**
     * Posts a reload of fe; setupViews uses it for the first listing, and a null fe is passed on
     * as is.
     */
    protected void reloadEntry(FileEntry fe) {
        actions.refreshFolder(fe);
    }

    /**
     * Only a true argument rebuilds the options menu; loadFolder passes false, so loads leave the
     * menu as it is.
     */
    protected void refreshOptionsMenu(boolean invalidate) {
        if (invalidate) {
            invalidateOptionsMenu();
        }
    }

    /**
     * Decides whether the exclude-from-sync item is enabled in onPrepareOptionsMenu; here it
     * always returns true, whatever the selection.
     */
    protected boolean canUnshare(List<FileEntry> selection) {
        return true;
    }

    /**
     * User actions behind the menu and dialogs, kept as an inner class so they can use the
     * activity's file system, selection and currentFolder directly. The click listeners it builds
     * receive this instance. One progressDialog field is shared by all operations. An operation
     * that starts a spinner stores it here, and the worker methods dismiss it at their end if it
     * is still showing.
     */
    public class FileActions {
        ProgressDialog progressDialog = null;
        final FileBrowserActivity browser = FileBrowserActivity.this;

        FileActions() {
        }

        /**
         * Builds a spinner or bar dialog with no title; the caller must show it.
         */
        ProgressDialog createProgressDialog(String message, int progressStyle) {
            ProgressDialog loadDialog = new ProgressDialog(FileBrowserActivity.this);
            loadDialog.setTitle(null);
            loadDialog.setMessage(message);
            loadDialog.setProgressStyle(progressStyle);
            return loadDialog;
        }

        /**
         * Asks the file system for a share link expiring at date. A null result shows an error,
         * but the selection is cleared and the folder reloaded in either case, unlike copy or
         * rename, which keep the selection on failure. The result is returned to the caller.
         * Nothing happens, not even the dismiss, when select is null.
         */
        Object createShareLink(List<FileEntry> select, Date date) {
            Object result = null;
            if (select != null) {
                result = fileSystem.share(select, date);
                if (result == null) {
                    showMessage(getString(R.string.browser_menu_share),
                                    getString(R.string.browser_menu_share_error));
                }
                selection.clear();
                refreshFolder(currentFolder);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            return result;
        }

        /**
         * Writes the six picked fields into c and returns its time. c is the same Calendar the
         * share listeners hold, so each picker change keeps it current. Seconds stay 0 as
         * showShareDialog set them.
         */
        private Date calendarToDate(Calendar c) {
            c.set(Calendar.YEAR, pickedYear);
            c.set(Calendar.MONTH, pickedMonth);
            c.set(Calendar.DAY_OF_MONTH, pickedDay);
            c.set(Calendar.HOUR_OF_DAY, pickedHour);
            c.set(Calendar.MINUTE, pickedMinute);
            c.set(Calendar.SECOND, pickedSecond);
            Date d = c.getTime();
            return d;
        }

        /**
         * Asks before deleting. The message shows files + folders, and local picks the "delete
         * local" title and texts. OK hands list, local and the total to DeleteClickListener;
         * cancel does nothing.
         */
        void showDeleteConfirm(final List<FileEntry> list, int files, int folders,
                        final boolean local) {
            final int total = files + folders;
            AlertDialog.Builder delConfirm = new AlertDialog.Builder(FileBrowserActivity.this);
            if (local) {
                delConfirm.setTitle(getString(R.string.browser_menu_delete_local));
                String cmsg = MessageFormat.format(getString(R.string.browser_menu_delete_local_confirm),
                                String.valueOf(total));
                delConfirm.setMessage(cmsg);
            } else {
                delConfirm.setTitle(getString(R.string.browser_menu_delete));
                String cmsg = MessageFormat.format(getString(R.string.browser_menu_delete_confirm),
                                String.valueOf(total));
                delConfirm.setMessage(cmsg);
            }
            delConfirm.setPositiveButton(R.string.browser_menu_ok,
                            new DeleteClickListener(FileActions.this, local, total, list));
            delConfirm.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            });
            delConfirm.show();
        }

        /**
         * Builds and shows the details dialog for entry. size is shown both formatted and as a raw
         * byte count. files and folders are -1 when nothing was counted, which hides the usage
         * row. Rows the file system cannot fill are hidden: owner and group when null, the MIME
         * row for type 1 entries. The shared, expiration and hits rows are always hidden here.
         */
        void showDetails(FileEntry entry, long size, long files, long folders) {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View view = factory.inflate(R.layout.details, null);
            TextView nameView = (TextView) view.findViewById(R.id.browser_menu_details_name_label_id);
            nameView.setText(entry.getName());

            TextView pathView = (TextView) view.findViewById(R.id.browser_menu_details_path_label_id);
            String path = entry.toPATH();
            FileEntry parent = fileSystem.getParentFolder(entry);
            // When getParentFolder gives a parent with a display path, the shown path is that path
            // followed directly by the name, with no separator added.
            if (parent != null) {
                path = fileSystem.getDisplayPath(parent);
                if (path != null) {
                    path = path + entry.getName();
                }
            }
            pathView.setText(path);

            TextView modifiedView = (TextView) view.findViewById(R.id.browser_menu_details_lastmodified_label_id);
            // Date.toLocaleString formats with the device's default locale and time zone.
            modifiedView.setText(new Date(entry.getModified()).toLocaleString());

            TextView sizeView = (TextView) view.findViewById(R.id.browser_menu_details_size_label_id);
            // A separate formatter built from the same resources as sizeFormatter, so the dialog
            // does not depend on setupViews having run.
            FileSizeFormatter formatter = new FileSizeFormatter(getResources().getString(R.string.browser_size_b_label),
                            getResources().getString(R.string.browser_size_kb_label),
                            getResources().getString(R.string.browser_size_mb_label),
                            getResources().getString(R.string.browser_size_gb_label),
                            new DecimalFormat(getResources().getString(R.string.browser_size_format)));
            sizeView.setText(MessageFormat.format(getString(R.string.browser_menu_details_size_value),
                            formatter.formatSize(size), Long.valueOf(size)));

            TextView permissionsView = (TextView) view.findViewById(R.id.browser_menu_details_permissions_label_id);
            String perms = "";
            if (showUnixPermissions) {
                // Unix style: type, then rwx for owner, group and others
                if (entry.getType() == 0) {
                    perms = "-";
                } else if (entry.getType() == 1) {
                    perms = entry.isLink() ? "l" : "d";
                } else {
                    perms = "-";
                }
                // hasPermission takes a class index 0 to 2 in owner, group, others order and a
                // right index 0 to 2 for read, write, execute. A type 0 entry where only the owner
                // can read and write shows "-rw- --- ---".
                perms += entry.hasPermission(0, 0) ? "r" : "-";
                perms += entry.hasPermission(0, 1) ? "w" : "-";
                perms += entry.hasPermission(0, 2) ? "x" : "-";
                perms += " ";
                perms += entry.hasPermission(1, 0) ? "r" : "-";
                perms += entry.hasPermission(1, 1) ? "w" : "-";
                perms += entry.hasPermission(1, 2) ? "x" : "-";
                perms += " ";
                perms += entry.hasPermission(2, 0) ? "r" : "-";
                perms += entry.hasPermission(2, 1) ? "w" : "-";
                perms += entry.hasPermission(2, 2) ? "x" : "-";
            } else {
                // Outside Unix mode only the first class is checked, read, write and execute,
                // joined with ", "; no rights give an empty field.
                if (entry.hasPermission(0, 0)) {
                    perms = getString(R.string.browser_menu_permission_read);
                }
                if (entry.hasPermission(0, 1)) {
                    if (perms.length() > 0) {
                        perms = perms + ", " + getString(R.string.browser_menu_permission_write);
                    } else {
                        perms = getString(R.string.browser_menu_permission_write);
                    }
                }
                if (entry.hasPermission(0, 2)) {
                    if (perms.length() > 0) {
                        perms = perms + ", " + getString(R.string.browser_menu_permission_execute);
                    } else {
                        perms = getString(R.string.browser_menu_permission_execute);
                    }
                }
            }
            permissionsView.setText(perms);

            TextView ownerView = (TextView) view.findViewById(R.id.browser_menu_details_owner_label_id);
            String owner = entry.getOwner();
            if (owner != null) {
                ownerView.setText(owner);
            } else {
                ownerView.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.browser_menu_details_owner_title_label_id)).setVisibility(View.GONE);
            }

            TextView groupView = (TextView) view.findViewById(R.id.browser_menu_details_group_label_id);
            String group = entry.getGroup();
            if (group != null) {
                groupView.setText(group);
            } else {
                groupView.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.browser_menu_details_group_title_label_id)).setVisibility(View.GONE);
            }

            TextView mimeView = (TextView) view.findViewById(R.id.browser_menu_details_mimetype_label_id);
            mimeView.setText(entry.getMimeType());
            // Type 1 entries hide the MIME row, which shows getMimeType().
            if (entry.getType() == 1) {
                mimeView.setVisibility(View.GONE);
                ((TextView) view.findViewById(R.id.browser_menu_details_mimetype_title_label_id)).setVisibility(View.GONE);
            }

            TextView usageView = (TextView) view.findViewById(R.id.browser_menu_details_usage_label_id);
            // One is subtracted from the folder count before it is shown: files 5 and folders 3
            // display as 5 and 2.
            if (files != -1l && folders != -1l) {
                usageView.setText(MessageFormat.format(getString(R.string.browser_menu_details_usage_value),
                                Long.valueOf(files), Long.valueOf(folders - 1l)));
            } else {
                ((TextView) view.findViewById(R.id.browser_menu_details_usage_title_label_id)).setVisibility(View.GONE);
                usageView.setVisibility(View.GONE);
            }

            TextView hiddenView = (TextView) view.findViewById(R.id.browser_menu_details_hidden_label_id);
            if (entry.isHidden()) {
                hiddenView.setText(getString(R.string.browser_menu_yes));
            } else {
                hiddenView.setText(getString(R.string.browser_menu_no));
            }

            View sharedView = view.findViewById(R.id.browser_menu_details_shared_id);
            View expirationView = view.findViewById(R.id.browser_menu_details_expiration_id);
            View hitsView = view.findViewById(R.id.browser_menu_details_hits_id);
            expirationView.setVisibility(View.GONE);
            hitsView.setVisibility(View.GONE);
            sharedView.setVisibility(View.GONE);

            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            // getIcon() of -1 falls back to folder32 for type 1 entries and file32 for every other
            // type.
            int icon = entry.getIcon();
            if (icon == -1) {
                if (entry.getType() == 1) {
                    icon = R.drawable.folder32;
                } else {
                    icon = R.drawable.file32;
                }
            }
            dialog.setIcon(icon);
            getString(R.string.browser_menu_details);
            if (entry.getType() == 1) {
                dialog.setTitle(getString(R.string.browser_menu_details_title_folder));
            } else {
                dialog.setTitle(getString(R.string.browser_menu_details_title_file));
            }
            dialog.setView(view);
            dialog.setPositiveButton(R.string.browser_menu_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        /**
         * Copies src to target, usually called from a worker thread, since errors go through the
         * posting showMessage. On failure the selection is kept and the error names src. On
         * success the selection is cleared and the folder reloaded. The spinner is dismissed
         * either way, but not when an argument is null and nothing ran.
         */
        void copyEntry(FileEntry src, FileEntry target) {
            if (src != null && target != null) {
                boolean ret = fileSystem.copyTo(src, target);
                if (!ret) {
                    String errmsg = getString(R.string.browser_menu_copy_error);
                    String msg = MessageFormat.format(errmsg, src.getName());
                    showMessage(msg, null);
                } else {
                    selection.clear();
                    refreshFolder(currentFolder);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Stores src in the clipboard: setCachedFiles when remove is false and setFiles when it is
         * true. It then clears the selection and reloads. Without a clipboard nothing changes.
         */
        void updateClipboard(List<FileEntry> src, boolean remove) {
            if (clipboardState != null) {
                if (!remove) {
                    clipboardState.setCachedFiles(src);
                } else {
                    clipboardState.setFiles(src);
                }
                selection.clear();
                refreshFolder(currentFolder);
            }
        }

        /**
         * Asks the file system for the attribute named customName on entry and shows the result as
         * the message text. The result is cast to String, so any other type throws
         * ClassCastException on the worker thread that showCustomDialog starts.
         */
        private void applyCustomName(final FileEntry entry, final String customName) {
            if (customName != null) {
                Object result = fileSystem.getAttribute(entry, customName);
                showMessage(getString(R.string.browser_menu_custom),
                                (String) result);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Renames by moving src to target, with the same pattern as copyEntry: the selection is
         * kept on failure and cleared with a reload on success, and the spinner is dismissed.
         */
        void renameEntry(FileEntry src, FileEntry target) {
            if (src != null && target != null) {
                boolean ret = fileSystem.moveTo(src, target);
                if (!ret) {
                    showMessage(getString(R.string.browser_menu_rename),
                                    MessageFormat.format(getString(R.string.browser_menu_rename_error),
                                                    src.getName()));
                } else {
                    selection.clear();
                    refreshFolder(currentFolder);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Deletes the entries in order and stops at the first failure, so selentry names the entry
         * that failed in the error. A temporary listener advances the progress bar by one for each
         * paused, successful result while the batch runs. mode is 1 for local deletes and 0
         * otherwise. The menu only sends non-empty selections here.
         */
        final void deleteFiles(List<FileEntry> data, boolean local) {
            if (data != null) {
                String selentry = "";
                boolean result = false;
                ResultListener listener = null;
                try {
                    listener = new ResultListener() {
                        public void onSuccess(ActionResult result) {
                        }

                        public void onFailure(ActionResult result) {
                            if (result.getStatus() == ActionResult.STATUS_PAUSED) {
                                if (progressDialog != null) {
                                    if (result.isSuccess()) {
                                        progressDialog.incrementProgressBy(1);
                                    }
                                }
                            }
                        }
                    };
                    // Switching this off before the loop keeps the status box and toasts quiet for
                    // the batch; the finally block turns it back on.
                    refreshOnChange = false;
                    fileSystem.addListener(listener);
                    int mode = local ? 1 : 0;
                    for (int i = 0; i < data.size(); i++) {
                        selentry = data.get(i).getName();
                        result = fileSystem.delete(data.get(i), true, mode);
                        if (!result) {
                            break;
                        }
                    }
                    if (!result) {
                        String msg;
                        if (local) {
                            msg = MessageFormat.format(getString(R.string.browser_menu_delete_local_error), selentry);
                            showMessage(getString(R.string.browser_menu_delete_local), msg);
                        } else {
                            msg = MessageFormat.format(getString(R.string.browser_menu_delete_error), selentry);
                            showMessage(getString(R.string.browser_menu_delete), msg);
                        }
                    }
                } catch (Exception ex) {
                    // Exceptions are logged and shown with the name of the entry being deleted.
                    // The selection is still cleared and the folder reloaded below. When data is
                    // the live selection, it has been fully iterated before that clear.
                    Logger.error(TAG, "Cannot delete", ex);
                    if (local) {
                        showMessage(getString(R.string.browser_menu_delete_local),
                                        MessageFormat.format(getString(R.string.browser_menu_delete_local_error), selentry));
                    } else {
                        showMessage(getString(R.string.browser_menu_delete),
                                        MessageFormat.format(getString(R.string.browser_menu_delete_error), selentry));
                    }
                } finally {
                    // Runs on success, failure and exception alike, so the temporary listener
                    // never outlives the call and status reporting is always restored.
                    fileSystem.removeListener(listener);
                    refreshOnChange = true;
                }
                selection.clear();
                refreshFolder(currentFolder);
            }
            // This dismiss runs even when data is null, unlike in the other actions.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        /**
         * Removes sharing for data, passing null as the second argument. A null result counts as
         * failure and keeps the selection; any other result clears it and reloads.
         */
        void unshareFiles(List<FileEntry> data) {
            if (data != null) {
                Object result = fileSystem.unshare(data, null);
                if (result == null) {
                    showMessage(getString(R.string.browser_menu_unshare),
                                    getString(R.string.browser_menu_unshare_error));
                } else {
                    selection.clear();
                    refreshFolder(currentFolder);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Creates entry through mkDir. A failure names the entry in the error. Success reloads the
         * folder but leaves the selection unchanged.
         */
        private void makeDirectory(FileEntry entry) {
            if (entry != null) {
                boolean ret = fileSystem.mkDir(entry);
                if (!ret) {
                    showMessage(getString(R.string.browser_menu_mkdir),
                                    MessageFormat.format(getString(R.string.browser_menu_mkdir_error),
                                                    entry.getName()));
                } else {
                    refreshFolder(currentFolder);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Pastes the clipboard into targetFolder. Cached clipboards copy each entry and then
         * delete its source, so the entry is moved. Other clipboards only copy. Each pasted entry
         * is removed from the list getFiles returned, so after the first failure, which ends the
         * loop, that entry and any later ones are still there to retry. The folder is then
         * reloaded and the spinner dismissed.
         */
        final void pasteClipboard(FileEntry targetFolder) {
            if (clipboardState != null) {
                List<FileEntry> data = clipboardState.getFiles();
                ListIterator<FileEntry> it = data.listIterator();
                while (it.hasNext()) {
                    FileEntry curr = it.next();
                    boolean ret = true;
                    if (clipboardState.isCached()) {
                        ret = fileSystem.copyTo(curr, targetFolder);
                        if (ret) {
                            ret = fileSystem.delete(curr, true, 0);
                        }
                    } else {
                        ret = fileSystem.copyTo(curr, targetFolder);
                    }
                    if (!ret) {
                        String msg = MessageFormat.format(getString(R.string.browser_menu_paste_clipboard_error),
                                        curr.getName());
                        showMessage(getString(R.string.browser_menu_paste), msg);
                        break;
                    }
                    it.remove();
                }
                refreshFolder(currentFolder);
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        /**
         * Asks for an attribute name. A non-empty answer shows a spinner and runs applyCustomName
         * on a new thread against currentFolder as it is when that thread runs. An empty answer
         * shows an error.
         */
        public void showCustomDialog() {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View textEntryView = factory.inflate(R.layout.singletext_dialog, null);
            TextView textview = (TextView) textEntryView.findViewById(R.id.dialog_text);
            textview.setText(getString(R.string.browser_menu_custom_name));
            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            dialog.setTitle(R.string.browser_menu_custom);
            dialog.setView(textEntryView);
            dialog.setPositiveButton(R.string.browser_menu_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((TextView) textEntryView.findViewById(R.id.dialog_text)).setText(R.string.browser_menu_custom_name);
                                    final String value = ((EditText) textEntryView.findViewById(R.id.dialog_edit)).getText().toString();
                                    if (value != null && value.length() > 0) {

                                        FileActions.this.progressDialog = createProgressDialog(
                                                        getString(R.string.browser_menu_custom_wait),
                                                        ProgressDialog.STYLE_SPINNER);
                                        progressDialog.show();
                                        Thread th = new Thread() {
                                            public void run() {
                                                applyCustomName(currentFolder, value);
                                            }
                                        };
                                        th.start();
                                    } else {
                                        showMessage(
                                                        getString(R.string.browser_menu_entry_empty_error),
                                                        null);
                                    }
                                } });
            dialog.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        /**
         * Shows the expiry picker for a share link. The default expiry is one day after now with
         * seconds at 0, and both pickers stay disabled until the checkbox is ticked. Both action
         * buttons get the checkbox, the shared Calendar c and the selected entries. The positive
         * button views the link and the neutral one sends it.
         */
        public void showShareDialog(final List<FileEntry> selectedEntries) {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View view = factory.inflate(R.layout.date_dialog, null);
            final DatePicker datePicker = (DatePicker) view.findViewById(R.id.dialog_date_picker_id);
            final TimePicker timePicker = (TimePicker) view.findViewById(R.id.dialog_time_picker_id);
            datePicker.setEnabled(false);
            timePicker.setEnabled(false);

            final Calendar c = Calendar.getInstance();
            // Calendar.add carries over month and year, so from the last day of a month the
            // default moves to the first day of the next.
            c.add(Calendar.DAY_OF_MONTH, 1);

            pickedYear = c.get(Calendar.YEAR);
            pickedMonth = c.get(Calendar.MONTH);
            pickedDay = c.get(Calendar.DAY_OF_MONTH);

            pickedHour = c.get(Calendar.HOUR_OF_DAY);
            pickedMinute = c.get(Calendar.MINUTE);
            pickedSecond = 0;

            datePicker.init(pickedYear, pickedMonth, pickedDay,
                            new DatePicker.OnDateChangedListener() {
                                @Override
                                public void onDateChanged(DatePicker view, int year, int monthOfYear,
                                                int dayOfMonth) {
                                    pickedYear = year;
                                    pickedMonth = monthOfYear;
                                    pickedDay = dayOfMonth;
                                    calendarToDate(c);
                                }
                            });
            // These are set before the time listener is attached, so the initial values do not
            // call calendarToDate.
            timePicker.setCurrentHour(pickedHour);
            timePicker.setCurrentMinute(pickedMinute);
            timePicker.setIs24HourView(true);
            timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
                @Override
                public void onTimeChanged(TimePicker view, int hourOfDay, int minuteOfHour) {
                    pickedHour = hourOfDay;
                    pickedMinute = minuteOfHour;
                    calendarToDate(c);
                }
            });

            final CheckBox checkBox = (CheckBox) view.findViewById(R.id.dialog_date_checkbox_id);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    datePicker.setEnabled(isChecked);
                    timePicker.setEnabled(isChecked);
                    // Ticking the box copies the current picks into c at once, so c holds the
                    // shown date even if no picker is touched afterwards.
                    if (isChecked) {
                        calendarToDate(c);
                    }
                }
            });

            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            dialog.setTitle(R.string.browser_menu_share);
            dialog.setView(view);
            dialog.setPositiveButton(R.string.browser_menu_share_link_view,
                            new ShareDateClickListener(FileActions.this, checkBox, c,
                                            selectedEntries));
            dialog.setNeutralButton(R.string.browser_menu_share_link_send,
                            new SendClickListener(FileActions.this, checkBox, c, selectedEntries));
            dialog.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        /**
         * Confirms putting the selection on the clipboard. The message shows title and the entry
         * count, and OK hands the entries and local to ConfirmClickListener. The menu passes true
         * for Copy and false for Cut.
         */
        public void showCopyConfirm(List<FileEntry> selectedEntries, String title, boolean local) {
            int count = selectedEntries.size();
            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            dialog.setTitle(title);
            String msg = MessageFormat.format(getString(R.string.browser_menu_copy_clipboard_confirm),
                            title, String.valueOf(count));
            dialog.setMessage(msg);
            dialog.setPositiveButton(R.string.browser_menu_ok, new ConfirmClickListener(
                            FileActions.this, selectedEntries, local));
            dialog.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        /**
         * The second argument is forwarded as the local flag: the menu passes false for Delete and
         * true for Delete local. With countBeforeShare, a spinner is shown and ComputeStatsThread
         * receives the list. Otherwise the confirmation comes at once with files equal to the list
         * size and folders 0.
         */
        public void deleteWithConfirm(final List<FileEntry> list, boolean invalidate) {
            if (countBeforeShare) {
                progressDialog = createProgressDialog(
                                getString(R.string.browser_menu_count_wait),
                                ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                ComputeStatsThread th = new ComputeStatsThread(FileActions.this, list, invalidate);
                th.start();
            } else {
                int files = list.size();
                int folders = 0;
                showDeleteConfirm(list, files, folders, invalidate);
            }
        }

        /**
         * Single-entry copy used when there is no clipboard. The field starts with the entry's
         * name, and CopyClickListener reads the field when OK is pressed.
         */
        public void showCopyDialog(final FileEntry copyentry) {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View view = factory.inflate(R.layout.singletext_dialog, null);
            TextView textview = (TextView) view.findViewById(R.id.dialog_text);
            textview.setText(MessageFormat.format(getString(R.string.browser_menu_copy_name),
                            copyentry.getName()));
            EditText copyField = (EditText) view.findViewById(R.id.dialog_edit);
            copyField.setText(copyentry.getName());
            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            dialog.setTitle(R.string.browser_menu_copy);
            dialog.setView(view);
            dialog.setPositiveButton(R.string.browser_menu_ok, new CopyClickListener(
                            FileActions.this, copyField, copyentry));
            dialog.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        /**
         * Confirms pasting into currentEntry. The message shows title, clipboard count and the
         * target's toPATH. No dialog appears when there is no clipboard, the clipboard is empty,
         * or currentEntry is null, as it is while the roots are shown.
         */
        public void showPasteDialog(final FileEntry currentEntry, String title) {
            if (clipboardState != null) {
                List<FileEntry> data = clipboardState.getFiles();
                int count = data.size();
                if (currentEntry != null && count > 0) {
                    AlertDialog.Builder paste_confirm = new AlertDialog.Builder(
                                    FileBrowserActivity.this);
                    paste_confirm.setTitle(title);
                    String ext = currentEntry.toPATH();
                    String pmsg = MessageFormat.format(getString(R.string.browser_menu_paste_clipboard_confirm),
                                    title, String.valueOf(count), ext);
                    paste_confirm.setMessage(pmsg);
                    paste_confirm.setPositiveButton(R.string.browser_menu_ok,
                                    new PasteClickListener(FileActions.this, currentEntry));
                    paste_confirm.setNegativeButton(R.string.browser_menu_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        } });
                    paste_confirm.show();
                }
            }
        }

        /**
         * Asks for a folder name. A non-empty answer is created on a worker thread behind a
         * spinner; an empty answer shows an error.
         */
        public void showMkdirDialog() {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View view = factory.inflate(R.layout.singletext_dialog, null);
            TextView textview = (TextView) view.findViewById(R.id.dialog_text);
            textview.setText(getString(R.string.browser_menu_mkdir_name));
            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            dialog.setTitle(R.string.browser_menu_mkdir);
            dialog.setView(view);
            dialog.setPositiveButton(R.string.browser_menu_ok,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    ((TextView) view.findViewById(R.id.dialog_text)).setText(R.string.browser_menu_mkdir_name);
                                    final String value = ((EditText) view.findViewById(R.id.dialog_edit)).getText().toString();

                                    if (value != null && value.length() > 0) {
                                        FileActions.this.progressDialog = createProgressDialog(
                                                        getString(R.string.browser_menu_mkdir_wait),
                                                        ProgressDialog.STYLE_SPINNER);
                                        progressDialog.show();
                                        Thread th = new Thread() {
                                            public void run() {
                                                // The new path is the current folder's path plus "/"
                                                // plus the name, and normalizePath removes doubled
                                                // slashes: "/sdcard/" and "x" give "/sdcard//x" and
                                                // then "/sdcard/x". At the roots the base is "/", so
                                                // "x" becomes "/x".
                                                String cp = currentFolder != null ? currentFolder.getAbsolutePath() : "/";
                                                cp = cp + "/" + value;
                                                alretor.transfer.client.filechooser.storage.LocalFileEntry entry;
                                                entry = new alretor.transfer.client.filechooser.storage.LocalFileEntry(normalizePath(cp),
                                                                value, System.currentTimeMillis(), -1l, 1);
                                                // When the current folder is backed by a document,
                                                // the entry is rebuilt around that folder's document
                                                // with the typed name as its alternate name, instead
                                                // of the path built above.
                                                if (currentFolder != null
                                                                && currentFolder instanceof alretor.transfer.client.filechooser.storage.LocalFileEntry) {
                                                    if (((alretor.transfer.client.filechooser.storage.LocalFileEntry) currentFolder).getDocument() != null) {
                                                        entry = new alretor.transfer.client.filechooser.storage.LocalFileEntry(
                                                                        ((alretor.transfer.client.filechooser.storage.LocalFileEntry) currentFolder).getDocument());
                                                        entry.setAlternateName(value);
                                                    }
                                                }
                                                makeDirectory(entry);
                                            }
                                        };
                                        th.start();
                                    } else {
                                        showMessage(getString(R.string.browser_menu_entry_empty_error),
                                                        null);
                                    }
                                } });
            dialog.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        /**
         * Confirms unsharing with the entry count; nothing is shown for a null or empty list.
         */
        public void showUnshareDialog(List<FileEntry> list) {
            if (list != null) {
                final int count = list.size();
                if (count > 0) {
                    AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
                    dialog.setTitle(R.string.browser_menu_unshare);
                    String msg = MessageFormat.format(getString(R.string.browser_menu_unshare_confirm),
                                    String.valueOf(count));
                    dialog.setMessage(msg);
                    dialog.setPositiveButton(R.string.browser_menu_ok, new UnshareClickListener(
                                    FileActions.this, list));
                    dialog.setNegativeButton(R.string.browser_menu_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                        } });
                    dialog.show();
                }
            }
        }

        /**
         * Counts contents on a PropertiesThread only for type 1 entries with countBeforeShare.
         * Every other case shows the dialog at once with the entry's own size and -1 counts, which
         * hides the usage row.
         */
        public void showDetailsDialog(FileEntry entry) {
            if (entry.getType() == 1 && countBeforeShare) {
                progressDialog = createProgressDialog(
                                getString(R.string.browser_menu_count_wait),
                                ProgressDialog.STYLE_SPINNER);
                progressDialog.show();
                PropertiesThread th = new PropertiesThread(FileActions.this, entry);
                th.start();
            } else {
                showDetails(entry, entry.getSize(), -1l, -1l);
            }
        }

        /**
         * Shows a spinner and toggles the exclude-from-sync state of list on a worker thread, then
         * clears the selection and posts a reload. refreshFolder and showMessage post to the list
         * view, so they can be called from this thread.
         */
        public void excludeFromSync(final List<FileEntry> list) {
            progressDialog = createProgressDialog(
                            getString(R.string.browser_menu_excludesync_wait),
                            ProgressDialog.STYLE_SPINNER);
            progressDialog.show();
            Thread th = new Thread() {
                public void run() {
                    // list is the live selection field when it comes from the menu, so toggleExcludeSync
                    // must run before selection.clear() empties it.
                    fileSystem.toggleExcludeSync(list);
                    selection.clear();
                    refreshFolder(currentFolder);
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
            };
            th.start();
        }

        /**
         * Reads the access control policy of entry on a worker thread and builds the dialog on the
         * thread that called this, through a Handler made there. fileSystem is cast to
         * S3FileSystem, so this only works with that implementation; the menu offers it only when
         * isSupported(7). The owner falls back from display name to id to "".
         */
        public void showPermissions(final FileEntry entry) {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View view = factory.inflate(R.layout.s3permissions, null);
            final Handler handler = new Handler();
            Thread th = new Thread() {
                public void run() {
                    // The network call runs here, away from the thread that created the Handler;
                    // only the view work is posted back.
                    final AccessControlPolicy acl = ((S3FileSystem) fileSystem).getAccessControlPolicy(entry);
                    handler.post(new Runnable() {
                        public void run() {
                            String name = "";
                            if (acl.getOwner() != null) {
                                name = acl.getOwner().getDisplayName();
                                String id = acl.getOwner().getId();
                                if (name == null) {
                                    name = id;
                                }

                                if (name == null) {
                                    name = "";
                                }
                            }
                            TableLayout tview = (TableLayout) view.findViewById(R.id.browser_menu_permission_table_id);
                            List<Grant> grants = acl.getGrants();
                            if (grants != null) {
                                String entname = null;
                                for (int i = 0; i < grants.size(); i++) {
                                    Grant gr = grants.get(i);
                                    TableRow row = new TableRow(FileBrowserActivity.this);
                                    TextView tv1 = new TextView(FileBrowserActivity.this);
                                    tv1.setHorizontallyScrolling(true);
                                    tv1.setSingleLine();
                                    // A grant without a display name is labelled by the part of
                                    // its URI after the last '/': "a/b/c" shows "c". A URI whose
                                    // only '/' is at index 0 is kept whole.
                                    entname = gr.getDisplayName();
                                    if (entname == null || entname.length() == 0) {
                                        String uri = gr.getUri();
                                        if (uri != null) {
                                            int pos = uri.lastIndexOf("/");
                                            if (pos > 0) {
                                                entname = uri.substring(pos + 1, uri.length());
                                            } else {
                                                entname = uri;
                                            }
                                        }
                                    }
                                    tv1.setText(entname);
                                    tv1.setGravity(Gravity.CENTER);
                                    TextView tv4 = new TextView(FileBrowserActivity.this);
                                    tv4.setHorizontallyScrolling(true);
                                    tv4.setSingleLine();
                                    tv4.setText(gr.getPermission());
                                    TableRow.LayoutParams params0 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                    TableRow.LayoutParams.WRAP_CONTENT);
                                    params0.weight = 1.0f;
                                    row.addView(tv1, params0);
                                    TableRow.LayoutParams params3 = new TableRow.LayoutParams(TableRow.LayoutParams.FILL_PARENT,
                                                    TableRow.LayoutParams.WRAP_CONTENT);
                                    params3.weight = 1.0f;
                                    tv4.setGravity(Gravity.CENTER);
                                    row.addView(tv4, params3);
                                    // Rows alternate between the even and odd colours by index,
                                    // starting with even.
                                    row.setBackgroundResource(i % 2 == 0 ? R.color.solid_even : R.color.solid_odd);
                                    tview.addView(row, new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
                                                    TableLayout.LayoutParams.WRAP_CONTENT));
                                }
                            }
                            TextView powner = (TextView) view.findViewById(R.id.browser_menu_permission_owner_id);
                            powner.setText(MessageFormat.format(getString(R.string.browser_menu_permission_owner),
                                            name));

                            TextView pname = (TextView) view.findViewById(R.id.browser_menu_permission_name_id);
                            pname.setText(MessageFormat.format(getString(R.string.browser_menu_permission_name),
                                            entry.getName()));

                            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
                            dialog.setTitle(R.string.browser_menu_permission);
                            dialog.setView(view);
                            dialog.setPositiveButton(R.string.browser_menu_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                } });
                            dialog.show();
                        }
                    });
                }
            };
            th.start();
        }

        /**
         * The parameter hides the selection field; the menu passes the field itself, so the same
         * list reaches sendFiles.
         */
        public void sendSelected(final List<FileEntry> selection) {
            sendFiles(selection);
        }

        /**
         * Pre-fills the field with the current name. RenameClickListener gets the field, an empty
         * string and entry, and reads the field when OK is pressed.
         */
        public void showRenameDialog(FileEntry entry) {
            LayoutInflater factory = LayoutInflater.from(FileBrowserActivity.this);
            final View view = factory.inflate(R.layout.singletext_dialog, null);
            TextView textview = (TextView) view.findViewById(R.id.dialog_text);
            textview.setText(MessageFormat.format(getString(R.string.browser_menu_rename_name),
                            entry.getName()));
            EditText renameField = (EditText) view.findViewById(R.id.dialog_edit);
            renameField.setText(entry.getName());
            AlertDialog.Builder dialog = new AlertDialog.Builder(FileBrowserActivity.this);
            dialog.setTitle(R.string.browser_menu_rename);
            dialog.setView(view);
            dialog.setPositiveButton(R.string.browser_menu_ok, new RenameClickListener(
                            FileActions.this, renameField, "", entry));
            dialog.setNegativeButton(R.string.browser_menu_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                } });
            dialog.show();
        }

        public void openEntry(FileEntry entry) {
            openFile(entry);
        }

        /**
         * Opens the search screen by class name, passing the location when there is one and
         * cacheKey under "filesystemimpl".
         */
        public void startSearch(FileEntry location) {
            Intent intent = new Intent();
            if (location != null) {
                intent.putExtra("search_location_serialized", (FileEntry) location);
            }
            intent.setClassName(FileBrowserActivity.this,
                            "alretor.s3anywhere.SearchActivity");
            intent.putExtra("filesystemimpl", cacheKey);
            startActivity(intent);
        }

        /**
         * Posts the reload to the list view so it can be called from any thread. The adapter is
         * looked up when the Runnable runs, after any layout switch, and current is -1.
         */
        public void refreshFolder(final FileEntry folder) {
            listView.post(new Runnable() {
                public void run() {
                    loadFolder(prepareAdapter(listView, false),
                                    folder, -1);
                }
            });
        }
    }

    /**
     * Builds the screen and its state, in an order the later steps depend on. The window feature
     * is requested before setContentView. The file system is created from the intent unless a
     * subclass set it. The selection, first folder and history come from ChooserState, or from the
     * intent when missing or when reloadFromIntent is set. Views are bound and the layout applied.
     * The first reload comes last, once everything it uses exists.
     */
    public void setupViews() {
        if (!skipLayout) {
            if (requestProgressWindow) {
                // Android only accepts window feature requests before content is set; the result
                // says whether loadFolder may show the title bar spinner.
                progressBarVisible = requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
            }
            setContentView(R.layout.browser);
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setDisplayShowTitleEnabled(false);
        }
        Intent intent = getIntent();
        if (fileSystem == null) {
            fileSystem = ChooserState.getInstance().createFromIntent(intent, this);
        }
        List<FileEntry> cachedSelection = ChooserState.getInstance().getListing(cacheKey);
        // A cached listing is reused unless reloadFromIntent is set, so the selection survives the
        // screen being created again. Otherwise the intent's "files" paths are resolved. With
        // neither, the default empty list stays.
        if (cachedSelection == null || reloadFromIntent) {
            ArrayList<String> files = intent.getStringArrayListExtra("files");
            if (files != null) {
                if (fileSystem != null) {
                    cachedSelection = fileSystem.resolveAll(files);
                    setSelection(cachedSelection);
                }
            }
        } else {
            setSelection(cachedSelection);
        }
        // The list in use is registered even when it was just restored, so the cache and this
        // screen hold the same object.
        ChooserState.getInstance().putListing(cacheKey, selection);
        FileEntry initFolder = ChooserState.getInstance().getCachedFile(cacheKey);
        // The folder last cached under cacheKey wins unless reloadFromIntent is set; otherwise the
        // intent's "initfolder" path is resolved. With neither, initFolder stays null.
        if (initFolder == null || reloadFromIntent) {
            String initPath = intent.getStringExtra("initfolder");
            if (initPath != null) {
                initFolder = fileSystem.getFile(initPath);
            }
        }
        Stack<FileEntry> cachedHistory = ChooserState.getInstance().getNavigationStack(cacheKey);
        // The cached stack replaces the new one unless reloadFromIntent is set, and whichever
        // stack is in use is registered again.
        if (cachedHistory != null && !reloadFromIntent) {
            history = cachedHistory;
        }
        ChooserState.getInstance().putNavigationStack(cacheKey, history);
        String typeFilter = intent.getStringExtra("typefilter");
        String whitelist = intent.getStringExtra("extensionfilterwl");
        String blacklist = intent.getStringExtra("extensionfilterbl");
        // A filter is only built when at least one filter extra is present. "folders_only", in any
        // case, sets mode 1, and the whitelist and blacklist strings are passed on unchanged.
        if (viewSettings != null && (typeFilter != null || whitelist != null || blacklist != null)) {
            fileFilter = new FileNameFilter();
            if (typeFilter != null && typeFilter.equalsIgnoreCase("folders_only")) {
                fileFilter.setMode(1);
            }
            if (whitelist != null) {
                fileFilter.setIncludePatterns(whitelist);
            }
            if (blacklist != null) {
                fileFilter.setExcludePatterns(blacklist);
            }
        }
        String sortMenu = intent.getStringExtra("sortmenu");
        if (sortMenu != null && sortMenu.equalsIgnoreCase("disabled")) {
            sortMenuEnabled = false;
        }
        final StatusBox statusBox = (StatusBox) findViewById(R.id.status);
        statusBox.setScrollView((ScrollView) findViewById(R.id.scroll_status));
        if (fileSystem != null) {
            // Reports file system results while refreshOnChange is true. STATUS_LOG results are
            // appended to the status box, and failed results with a non-empty message become a
            // short toast. Successful results otherwise show nothing. Both steps are posted
            // because results can arrive on worker threads.
            fileSystem.addListener(new ResultListener() {
                public void onSuccess(ActionResult result) {
                    showResult(result);
                }

                public void onFailure(ActionResult result) {
                    showResult(result);
                }

                public void showResult(final ActionResult result) {
                    if (refreshOnChange) {
                        statusBox.post(new Runnable() {
                            public void run() {
                                if (result != null) {
                                    if (result.getStatus() == ActionResult.STATUS_LOG) {
                                        statusBox.appendAndScroll(result.getMessage(), true);
                                    } else if (!result.isSuccess() && result.getMessage() != null
                                                    && result.getMessage().length() > 0) {
                                        Toast.makeText(FileBrowserActivity.this, result.getMessage(),
                                                        Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        });
                        // The scroll to the bottom runs 100 ms later, after the posted append
                        // above has run.
                        statusBox.postDelayed(new Runnable() {
                            public void run() {
                                if (result != null) {
                                    statusBox.getScrollView().fullScroll(View.FOCUS_DOWN);
                                }
                            }
                        }, 100l);
                    }
                }
            });
        }
        // Must exist before the first title summary, which loadFolderContents posts during the
        // first load.
        sizeFormatter = new FileSizeFormatter(getResources().getString(R.string.browser_size_b_label),
                        getResources().getString(R.string.browser_size_kb_label),
                        getResources().getString(R.string.browser_size_mb_label),
                        getResources().getString(R.string.browser_size_gb_label),
                        new DecimalFormat(getResources().getString(R.string.browser_size_format)));
        titleLeftButton = (ImageButton) findViewById(R.id.browser_title_left_button);
        // The up button loads parentFolder with current 0, and does nothing while a load has the
        // list disabled or when there is no parent.
        titleLeftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (parentFolder != null) {
                    if (!listView.isEnabled()) {
                        return;
                    }
                    FileListAdapter adapter = prepareAdapter(listView, false);
                    if (adapter != null) {
                        loadFolder(adapter, parentFolder, 0);
                    }
                }
            }
        });
        titleView = (TextView) findViewById(R.id.browser_title);
        // Base sizes are read only when not already set, so later calls or subclasses keep their
        // stored values.
        if (titleTextSize <= 0f) {
            titleTextSize = titleView.getTextSize();
        }
        titleLeftView = (TextView) findViewById(R.id.browser_title_left);
        if (titleLeftTextSize <= 0f) {
            titleLeftTextSize = titleLeftView.getTextSize();
        }
        titleRightView = (TextView) findViewById(R.id.browser_title_right);
        if (titleRightTextSize <= 0f) {
            titleRightTextSize = titleRightView.getTextSize();
        }
        // applyLayout sets listView, which the next lines and every later action read.
        applyLayout(viewSettings.getViewMode() == 3);
        // These three values are the ones rebuildAdapter restores as background, divider and
        // divider height when no custom colour is set.
        viewSettings.setIcon(listView.getBackground());
        if (listView != null && listView instanceof ListView) {
            viewSettings.setBackground(((ListView) listView).getDivider());
            viewSettings.setIconResId(((ListView) listView).getDividerHeight());
        }
        // nameField may be null when the layout has no bottom text field; toggleItem checks for
        // that before writing.
        nameField = (EditText) findViewById(R.id.bottomlinebar_textfield_id);
        adsLoaded = false;
        loadAds();
        reloadEntry(initFolder);
    }

    /**
     * Replaces the list object; setupViews registers it with ChooserState afterwards.
     */
    public void setSelection(List<FileEntry> selection) {
        this.selection = selection;
    }

    public void refreshCurrent() {
        actions.refreshFolder(currentFolder);
    }

    /**
     * Lists folder and updates the title bar; view changes are posted, so this can run off the UI
     * thread. The up button is hidden first and shown again only if an up directory with a path is
     * found. When getParentFolder gives null, the roots are listed, currentFolder becomes null and
     * the title comes from titleResId. The folder shown is cached under cacheKey in both cases.
     */
    protected List<FileEntry> loadFolderContents(FileEntry folder) {
        parentFolder = null;
        titleLeftButton.post(new Runnable() {
            public void run() {
                titleLeftButton.setVisibility(View.GONE);
            }
        });
        FileEntry fe = fileSystem.getParentFolder(folder);
        List<FileEntry> items;
        if (fe != null) {
            items = new ArrayList<FileEntry>();
            if (!fileSystem.isTopDirectory(folder)) {
                FileEntry parent = fileSystem.getUpDirectory(fe);
                if (parent != null) {
                    if (parent.getAbsolutePath() != null) {
                        parentFolder = parent;
                        titleLeftButton.post(new Runnable() {
                            public void run() {
                                titleLeftButton.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            }

            Iterator<FileEntry> it = fileSystem.listFolder(folder).iterator();
            while (it.hasNext()) {
                FileEntry entry = (FileEntry) it.next();
                // Entries are marked selected before filtering, so a selected entry the filter
                // hides is still flagged but not shown.
                if (findEntry(selection, entry) != null) {
                    entry.setSelected(true);
                }
                if (fileFilter != null) {
                    if (!fileFilter.accepts(entry)) {
                        continue;
                    }
                }
                items.add(entry);
            }

            // Set before posting, so the Runnable reads the new folder; the null check covers the
            // case where a later root load has already set it to null.
            currentFolder = folder;
            final List<FileEntry> list = items;
            titleView.post(new Runnable() {
                public void run() {
                    if (titleView != null && currentFolder != null) {
                        String folderPath = fileSystem.getDisplayPath(currentFolder);
                        if (folderPath == null) {
                            folderPath = "";
                        }
                        String msg = getResources().getString(R.string.browser_title_label);
                        titleView.setText(MessageFormat.format(msg, folderPath));
                        if (viewSettings != null) {
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * viewSettings.getTextScale());
                        }
                        // A copy is passed so the summary is built from the listing as it was,
                        // whatever later happens to items.
                        updateTitleSummary(new ArrayList<FileEntry>(list));
                    }
                }
            });
        } else {
            items = rootEntries();
            currentFolder = null;
            final List<FileEntry> list = items;
            titleView.post(new Runnable() {
                public void run() {
                    if (titleView != null) {
                        titleView.setText(getResources().getString(titleResId));
                        if (viewSettings != null) {
                            titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, titleTextSize * viewSettings.getTextScale());
                        }
                        updateTitleSummary(new ArrayList<FileEntry>(list));
                    }
                }
            });
        }
        ChooserState.getInstance().putCachedFile(cacheKey, currentFolder);
        return items;
    }

    /**
     * Re-applies viewSettings to the view and returns a ready adapter. The layout switches when
     * the view mode and the current view type disagree. A highlight colour becomes a 1 px divider,
     * or else the saved divider returns with its saved height, where a negative height gives 1.
     * Errors are logged and the adapter is still prepared, a fresh one for grids.
     */
    protected FileListAdapter rebuildAdapter() {
        try {
            if (viewSettings != null && listView != null) {
                if (viewSettings.getViewMode() == 3
                                && (listView instanceof ListView)) {
                    applyLayout(true);
                } else if (viewSettings.getViewMode() != 3
                                && (listView instanceof GridView)) {
                    applyLayout(false);
                }
                if (listView instanceof ListView) {
                    Integer hlcolor = viewSettings.getHighlightColor();
                    if (hlcolor != null) {
                        ((ListView) listView).setDivider(new ColorDrawable(hlcolor.intValue()));
                        ((ListView) listView).setDividerHeight(1);
                    } else {
                        ((ListView) listView).setDivider(viewSettings.getBackground());
                        int ih = viewSettings.getIconResId();
                        if (ih >= 0) {
                            ((ListView) listView).setDividerHeight(ih);
                        } else {
                            ((ListView) listView).setDividerHeight(1);
                        }
                    }
                }
                if (customBackground) {
                    Drawable bg = listView.getBackground();
                    if (bg != null) { // Recycle previous bitmap
                        if (bg instanceof BitmapDrawable) {
                            Bitmap bmp = ((BitmapDrawable) bg).getBitmap();
                            if (bmp != null) {
                                if (AppUtils.defaultIcon != null) {
                                    // The shared default bitmap is skipped because it is set again
                                    // on later rebuilds; any other old bitmap is recycled before a
                                    // new background replaces it.
                                    if (bmp != AppUtils.defaultIcon.getBitmap()) {
                                        Logger.debug(TAG, "Recycling: " + bmp);
                                        bmp.recycle();
                                    }
                                } else {
                                    Logger.debug(TAG, "Recycling: " + bmp);
                                    bmp.recycle();
                                }
                            }
                        }
                    }
                    Integer bgcolor = viewSettings.getBackgroundColor();
                    if (bgcolor != null) {
                        listView.setBackgroundColor(bgcolor.intValue());
                    }
                    String bgpath = viewSettings.getLabel();
                    if (bgpath != null) {
                        boolean scale = false;
                        boolean stretch = false;
                        if (viewSettings.getColumnCount() == 2) {
                            scale = true;
                        } else if (viewSettings.getColumnCount() == 3) {
                            stretch = true;
                        }

                        if (!bgpath.startsWith("content://")) {
                            bgpath = "file://" + bgpath;
                        }
                        BitmapDrawable backdraw = FileIconLoader.loadDrawable(bgpath, this, scale, true,
                                        stretch, bgcolor, listView.getWidth(), listView.getHeight());
                        listView.setBackgroundDrawable(backdraw);
                        // A transparent cache colour hint keeps the list from painting a solid
                        // colour over the image while it scrolls.
                        listView.setCacheColorHint(Color.TRANSPARENT);
                    } else {
                        // Without an image, the shared default is used when it exists. Otherwise
                        // the saved background is restored only when no background colour was set,
                        // so a colour set above stays.
                        if (AppUtils.defaultIcon == null) {
                            if (bgcolor == null) {
                                listView.setBackgroundDrawable(viewSettings.getIcon());
                            }
                        } else {
                            listView.setBackgroundDrawable(AppUtils.defaultIcon);
                            listView.setCacheColorHint(Color.TRANSPARENT);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger.error(TAG, ex.getMessage(), ex);
        }
        FileListAdapter adapter = prepareAdapter(listView, true);
        return adapter;
    }

    private AdBannerProvider adBanner;

    /**
     * Only request code 0, opening a file, is handled: RESULT_OK, which is -1, reloads the current
     * folder. Send results, code 1, are only logged as the method is entered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.debug(TAG, "onActivityResult");
        if (requestCode == 0) {
            if (resultCode == -1) {
                Logger.info(TAG, "Open completed: Update current directory");
                actions.refreshFolder(currentFolder);
            } else {
                Logger.info(TAG, "Back from open");
            }
        }
    }

    /**
     * All screen setup happens in setupViews, after the platform's own onCreate.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(TAG, "onCreate: " + this);

        Handler handler = new Handler();
        // Set UI
        setupViews();

    }

    public FileBrowserActivity() {
        super();
    }

    /**
     * Adds items by file system capability and the show flags, with item ids that
     * onOptionsItemSelected switches on. Capabilities: 1 rename, 18 delete local, 5 delete, 0 new
     * folder, 3 copy, 9 open, 13 search, 12 send, 15 share, 19 remote view, 16 unshare, 7
     * permissions, 10 custom, 17 exclude sync. Details, refresh, select, unselect and clear are
     * always added. With no file system the menu stays empty, but true is still returned.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        Logger.debug(TAG, "onCreateOptionsMenu: " + this);
        if (fileSystem != null) {
            if (fileSystem.isSupported(1)) {
                MenuItem rename = menu.add(0, 3, 0, R.string.browser_menu_rename);
                AppUtils.tintMenuItem(FileBrowserActivity.this, rename);
                rename.setIcon(R.drawable.rename24);
            }
            if (fileSystem.isSupported(18)) {
                MenuItem del = menu.add(0, 35, 0, R.string.browser_menu_delete_local);
                AppUtils.tintMenuItem(FileBrowserActivity.this, del);
                del.setIcon(R.drawable.cloud32);
            }
            if (fileSystem.isSupported(5)) {
                MenuItem del = menu.add(0, 4, 0, R.string.browser_menu_delete);
                AppUtils.tintMenuItem(FileBrowserActivity.this, del);
                del.setIcon(R.drawable.delete32);
            }
            if (fileSystem.isSupported(0) && showNewFolder) {
                MenuItem mk = menu.add(0, 8, 0, R.string.browser_menu_mkdir);
                AppUtils.tintMenuItem(FileBrowserActivity.this, mk);
                mk.setIcon(R.drawable.mkdir24);
            }

            if (fileSystem.isSupported(3) && showCopy) {
                // With a clipboard, copy becomes an edit submenu with cut (18), copy (10) and
                // paste (19); without one, a single copy item uses id 10.
                if (clipboardState != null) {
                    SubMenu fileMenu = menu.addSubMenu(0, 17, 0, R.string.browser_menu_edit);
                    AppUtils.tintMenuItem(FileBrowserActivity.this, fileMenu.getItem());
                    fileMenu.setIcon(R.drawable.copy24);

                    MenuItem cut = fileMenu.add(1, 18, 0, R.string.browser_menu_cut);
                    AppUtils.tintMenuItem(FileBrowserActivity.this, cut);
                    MenuItem copy = fileMenu.add(1, 10, 0, R.string.browser_menu_copy);
                    AppUtils.tintMenuItem(FileBrowserActivity.this, copy);
                    MenuItem paste = fileMenu.add(1, 19, 0, R.string.browser_menu_paste);
                    AppUtils.tintMenuItem(FileBrowserActivity.this, paste);
                } else {
                    MenuItem copy = menu.add(0, 10, 0, R.string.browser_menu_copy);
                    AppUtils.tintMenuItem(FileBrowserActivity.this, copy);
                    copy.setIcon(R.drawable.copy24);
                }
            }
            // Open is only offered when a tap does not already open entries.
            if (fileSystem.isSupported(9) && !openOnTap) {
                MenuItem open = menu.add(0, 7, 0, R.string.browser_menu_open);
                AppUtils.tintMenuItem(FileBrowserActivity.this, open);
                open.setIcon(R.drawable.play32);
                open.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            if (fileSystem.isSupported(13) && showSearch) {
                MenuItem search = menu.add(0, 24, 0, R.string.browser_menu_search);
                AppUtils.tintMenuItem(FileBrowserActivity.this, search);
                search.setIcon(R.drawable.search32);
                search.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            }

            // The sort submenu, id 13, holds ids 14 to 16, which both set sortMode and flip a flag
            // in onOptionsItemSelected.
            if (sortMenuEnabled) {
                SubMenu fileMenu = menu.addSubMenu(0, 13, 0, R.string.browser_menu_sort);
                AppUtils.tintMenuItem(FileBrowserActivity.this, fileMenu.getItem());
                fileMenu.setIcon(R.drawable.sortasc24);

                MenuItem sortName = fileMenu.add(2, 14, 0, R.string.browser_menu_sort_by_name);
                AppUtils.tintMenuItem(FileBrowserActivity.this, sortName);
                MenuItem sortSize = fileMenu.add(2, 15, 0, R.string.browser_menu_sort_by_size);
                AppUtils.tintMenuItem(FileBrowserActivity.this, sortSize);
                MenuItem sortDate = fileMenu.add(2, 16, 0, R.string.browser_menu_sort_by_date);
                AppUtils.tintMenuItem(FileBrowserActivity.this, sortDate);
            }

            MenuItem details = menu.add(0, 22, 0, R.string.browser_menu_details);
            AppUtils.tintMenuItem(FileBrowserActivity.this, details);
            details.setIcon(R.drawable.details24);
            details.setAlphabeticShortcut('d');
            if (fileSystem.isSupported(12)) {
                MenuItem send = menu.add(0, 20, 0, R.string.browser_menu_send);
                AppUtils.tintMenuItem(FileBrowserActivity.this, send);
                send.setIcon(R.drawable.send24);
                send.setAlphabeticShortcut('e');
            }
            if (fileSystem.isSupported(15) && showShare) {

                MenuItem share = menu.add(0, 26, 0, R.string.browser_menu_share);
                AppUtils.tintMenuItem(FileBrowserActivity.this, share);
                share.setIcon(R.drawable.share24);
                share.setAlphabeticShortcut('l');
            }

            if (fileSystem.isSupported(19) && showRemoteView) {

                MenuItem open = menu.add(0, 36, 0, R.string.browser_menu_remote_view);
                AppUtils.tintMenuItem(FileBrowserActivity.this, open);
                open.setIcon(R.drawable.open24);
                open.setAlphabeticShortcut('o');
            }

            if (fileSystem.isSupported(16)) {
                MenuItem unshare = menu.add(0, 27, 0, R.string.browser_menu_unshare);
                AppUtils.tintMenuItem(FileBrowserActivity.this, unshare);
                unshare.setIcon(R.drawable.share24);
            }

            if (fileSystem.isSupported(7)) {
                MenuItem permission = menu.add(0, 9, 0, R.string.browser_menu_permission);
                AppUtils.tintMenuItem(FileBrowserActivity.this, permission);
                permission.setIcon(R.drawable.permission24);
            }

            if (fileSystem.isSupported(10)) {
                MenuItem custom = menu.add(0, 23, 0, R.string.browser_menu_custom);
                AppUtils.tintMenuItem(FileBrowserActivity.this, custom);
                custom.setAlphabeticShortcut('t');
            }

            if (fileSystem.isSupported(17) && showExcludeSync) {

                MenuItem exclude = menu.add(0, 28, 0, R.string.browser_menu_excludesync);
                AppUtils.tintMenuItem(FileBrowserActivity.this, exclude);
                exclude.setIcon(R.drawable.syncall24);
            }

            MenuItem refresh = menu.add(0, 11, 0, R.string.browser_menu_refresh);
            AppUtils.tintMenuItem(FileBrowserActivity.this, refresh);
            refresh.setIcon(R.drawable.refresh24);
            refresh.setAlphabeticShortcut('r');
            MenuItem selectall = menu.add(0, 1, 0, R.string.browser_menu_select);
            AppUtils.tintMenuItem(FileBrowserActivity.this, selectall);
            selectall.setIcon(R.drawable.selectall24);
            selectall.setAlphabeticShortcut('a');
            MenuItem unselectall = menu.add(0, 2, 0, R.string.browser_menu_unselect);
            AppUtils.tintMenuItem(FileBrowserActivity.this, unselectall);
            unselectall.setAlphabeticShortcut('u');

            MenuItem clear = menu.add(0, 12, 0, R.string.browser_menu_clear);
            AppUtils.tintMenuItem(FileBrowserActivity.this, clear);
            clear.setAlphabeticShortcut('c');
            if (showExit) {
                MenuItem exit = menu.add(0, 21, 0, R.string.browser_menu_exit);
                AppUtils.tintMenuItem(FileBrowserActivity.this, exit);
                exit.setAlphabeticShortcut('x');
                exit.setIcon(R.drawable.exit24);
            }
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // The banner is released before the platform's onDestroy runs.
        if (adBanner != null) {
            LinearLayout mainLayout = (LinearLayout) findViewById(R.id.browser_layout_id);
            adBanner.destroy(mainLayout);
        }
        super.onDestroy();
        Logger.debug(TAG, "onDestroy: " + this);
    }

    /**
     * Back walks the history: the top, which is the folder shown, is popped, and the folder under
     * it is popped and reloaded. Example: [roots, A, B] pops B, pops A and reloads A, and
     * openFolder pushes A again to give [roots, A]. With one entry or none the key goes to the
     * platform, and true is returned either way. Repeated key events skip this branch.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (backEnabled) {
            if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
                if (!history.isEmpty()) { // Remove last entry
                    history.pop();
                    if (!history.isEmpty()) {
                        FileEntry entry = history.pop();
                        Logger.debug(TAG, "Back to: " + entry);
                        actions.refreshFolder(entry);
                        return true;
                    }
                }
                super.onKeyDown(keyCode, event);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Perform selected command
     * 
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Runs the command for each id added in onCreateOptionsMenu. Rename, open, remote view,
        // permissions and details need exactly one selected entry; delete, share, unshare, send
        // and exclude need at least one. Otherwise an error is shown. Ids 0, 13 and 17 are the
        // no-op and submenu headers and fall through to the platform.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case 0: // Nop
                break;
            case 1: // Select all
                selectAll();
                return true;
            case 2: // Unselect all
                deselectAll();
                return true;
            case 3: // Rename
                if (selection != null && selection.size() == 1) {
                    actions.showRenameDialog(selection.get(0));
                } else {
                    showMessage(getString(R.string.browser_menu_selection_onlyone_error), null);
                }
                return true;
            case 4: // Delete
                if (selection != null && selection.size() > 0) {
                    actions.deleteWithConfirm(selection, false);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }
                return true;
            case 35: // Delete local
                if (selection != null && selection.size() > 0) {
                    actions.deleteWithConfirm(selection, true);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }
                return true;
            case 7: // Open
                if (selection != null && selection.size() == 1) {
                    FileEntry entry = selection.get(0);
                    actions.openEntry(entry);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_onlyone_error), null);
                }
                return true;
            case 36: // Open remote
                if (selection != null && selection.size() == 1) {
                    FileListAdapter adapter = prepareAdapter(listView, false);
                    List<FileEntry> files = adapter.getItems();
                    onFileChosen(selection.get(0), files, fileSystem);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_onlyone_error), null);
                }
                return true;
            case 8: // New folder
                actions.showMkdirDialog();
                return true;
            // With a clipboard, any non-empty selection goes to the confirmation with local true;
            // without one, exactly one entry goes to the rename-style copy dialog. Any other case
            // falls through to an error that fits the mode.
            case 10: // Copy
                if (clipboardState != null) {
                    if (selection != null && selection.size() > 0) {
                        actions.showCopyConfirm(selection, getString(R.string.browser_menu_copy),
                                        true);
                        return true;
                    }
                } else if (selection != null && selection.size() == 1) {
                    FileEntry copyentry = selection.get(0);
                    actions.showCopyDialog(copyentry);
                    return true;
                }

                String msg = clipboardState != null ? getString(R.string.browser_menu_selection_empty_error)
                                : getString(R.string.browser_menu_selection_onlyone_error);
                showMessage(msg, null);
                return true;
            // Cut needs a clipboard; without one nothing happens and true is still returned.
            case 18: // Cut
                if (clipboardState != null) {
                    if (selection != null && selection.size() > 0) {
                        actions.showCopyConfirm(selection, getString(R.string.browser_menu_cut),
                                        false);
                        return true;
                    }
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }
                return true;
            case 19: // Paste
                if (clipboardState != null) {
                    // Ask confirmation before pasting
                    actions.showPasteDialog(currentFolder, getString(R.string.browser_menu_paste));
                }
                return true;
            case 9: // Permissions
                if (selection != null && selection.size() == 1) {
                    actions.showPermissions(selection.get(0));
                } else {
                    showMessage(getString(R.string.browser_menu_selection_onlyone_error), null);
                }
                return true;
            case 11: // Refresh
                actions.refreshFolder(currentFolder);
                return true;
            case 12: // Clear selection
                clearSelection();
                return true;
            case 13: // Nop
                break;
            // Each sort pick flips that item's flag. refreshFolder only posts, so the size and
            // date flags are flipped before the load runs, just as the name flag is.
            case 14:
                sortMode = 14;
                sortByName = !sortByName;
                actions.refreshFolder(currentFolder);
                return true;
            case 15:
                sortMode = 15;
                actions.refreshFolder(currentFolder);
                sortBySize = !sortBySize;
                return true;
            case 16:
                sortMode = 16;
                actions.refreshFolder(currentFolder);
                sortByDate = !sortByDate;
                return true;
            case 17: // Edit submenu
                break;
            case 20:
                if (selection != null && selection.size() > 0) {
                    actions.sendSelected(selection);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }

                return true;
            case 21: // Exit
                finish();
                return true;
            case 22: // Details
                if (selection != null && selection.size() == 1) {
                    actions.showDetailsDialog(selection.get(0));
                } else {
                    showMessage(getString(R.string.browser_menu_selection_onlyone_error), null);
                }
                return true;
            case 26: // Share
                if (selection != null && selection.size() > 0) {
                    actions.showShareDialog(selection);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }
                return true;
            case 27: // Unshare
                if (selection != null && selection.size() > 0) {
                    actions.showUnshareDialog(selection);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }
                return true;
            case 28: // Exclude from sync
                if (selection != null && selection.size() > 0) {
                    actions.excludeFromSync(selection);
                } else {
                    showMessage(getString(R.string.browser_menu_selection_empty_error), null);
                }
                return true;
            case 23: // Custom
                actions.showCustomDialog();
                return true;
            case 24: // Search
                actions.startSearch(currentFolder);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // The banner is paused before the platform's onPause and resumed after the platform's
        // onResume below.
        if (adBanner != null) {
            adBanner.pause();
        }
        super.onPause();
        Logger.debug(TAG, "onPause: " + this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Paste is enabled only while the clipboard holds entries, with the count in its title.
        // Search shows only inside a folder whose isExternalForm() is false.
        super.onPrepareOptionsMenu(menu);
        // Update clipboard
        if (clipboardState != null) {
            MenuItem paste = menu.findItem(19);
            if (paste != null) {
                List<FileEntry> data = clipboardState.getFiles();
                int count = data.size();
                if (count > 0) {
                    String ptitle = getString(R.string.browser_menu_paste);
                    String pmsg = MessageFormat.format(getString(R.string.browser_menu_clipboard_content),
                                    ptitle, String.valueOf(count));
                    paste.setTitle(pmsg);
                    AppUtils.tintMenuItem(FileBrowserActivity.this, paste);
                    paste.setEnabled(true);
                } else {
                    paste.setTitle(getString(R.string.browser_menu_paste));
                    AppUtils.tintMenuItem(FileBrowserActivity.this, paste);
                    paste.setEnabled(false);
                }
            }
        }
        MenuItem searchItem = menu.findItem(24);
        if (searchItem != null) {
            if (currentFolder != null && !currentFolder.isExternalForm()) {
                searchItem.setEnabled(true);
                searchItem.setVisible(true);
            } else {
                searchItem.setEnabled(false);
                searchItem.setVisible(false);
            }
            AppUtils.tintMenuItem(FileBrowserActivity.this, searchItem);
        }
        // Exclude from sync is enabled by canUnshare on the current selection each time the menu
        // is shown.
        MenuItem excludeItem = menu.findItem(28);
        if (excludeItem != null) {
            excludeItem.setEnabled(canUnshare(selection));
            AppUtils.tintMenuItem(FileBrowserActivity.this, excludeItem);
        }
        return true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.debug(TAG, "onRestart: " + this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adBanner != null) {
            adBanner.resume();
        }
        Logger.debug(TAG, "onResume: " + this);
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(TAG, "onStart: " + this);
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(TAG, "onStop: " + this);
    }

}
