package alretor.transfer.client.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

/**
 * FileChooserHelper class
 */
public class FileChooserHelper {

	// File system implementation constant
	public static final String FILESYSTEMIMPL = "filesystemimpl";
	// Source file system implementation constant
	public static final String FILESYSTEMIMPL_SRC = "filesystemimplsrc";
	// Target file system implementation constant
	public static final String FILESYSTEMIMPL_TARGET = "filesystemimpltarget";
	// Properties constant
	public static final String FILESYSTEMPROPERTIES = "filesystemimpl.properties";

	// Transfer controller implementation constant
	public static final String TRANSFERCONTROLLERIMPL = "transfercontrollerimpl";

	/**
	 * System file system implementations
	 */
	// Android local file system implementation
	public static final String FILESYSTEMIMPL_LOCAL = Conf.LOCALFILESYSTEM;
	// Android remote file system implementation
	public static final String FILESYSTEMIMPL_REMOTE = Conf.REMOTEFILESYSTEM;
	// Unified file system implementation (for synchronization tasks)
	public static final String FILESYSTEMIMPL_UNIFIED = Conf.UNIFIEDFILESYSTEM;

	/**
	 * Transfer controller implementations
	 */
	// Upload transfer controller
	public static final String TRANSFERCONTROLLERIMPL_UPLOAD = Conf.UPLOADTRANSFERCONTROLLER;
	// Download transfer controller
	public static final String TRANSFERCONTROLLERIMPL_DOWNLOAD = Conf.DOWNLOADTRANSFERCONTROLLER;

	/**
	 * This is a single process-wide instance. Its per-implementation state is kept in HashMaps
	 * keyed by the file system implementation name. Only getInstance and the service flag
	 * accessors are synchronized.
	 */
	private static FileChooserHelper instance = null;

	private Conf conf = null;
	// Optional tfile
	private HashMap<String, TFile> optionalTFile = null;
	// Current folder
	private HashMap<String, TFile> currentFolder = null;
	// Selected files
	private HashMap<String, List<TFile>> selectedFiles = null;
	// Last transfer timestamp
	private HashMap<String, String> lastTransfer = null;
	// Clip board operation
	private HashMap<String, TFileClipBoard> clipboard = null;

	// Back stack
	private HashMap<String, Stack<TFile>> backStack = null;

	// Activity stack
	private HashMap<Object, Long> activityStack = null;

	private boolean serviceRunning = false;

	private static final String TAG = FileChooserHelper.class.getName();

	private FileChooserHelper() {
		conf = new Conf(null);
		optionalTFile = new HashMap<String, TFile>();
		currentFolder = new HashMap<String, TFile>();
		selectedFiles = new HashMap<String, List<TFile>>();
		lastTransfer = new HashMap<String, String>();
		clipboard = new HashMap<String, TFileClipBoard>();
		backStack = new HashMap<String, Stack<TFile>>();
		activityStack = new HashMap<Object, Long>();
	}

	public synchronized static FileChooserHelper getInstance() {
		if (instance == null) {
			instance = new FileChooserHelper();
		}

		return instance;
	}

	/**
	 * Get clipboard
	 *
	 * @param impl
	 * @return TFileClipboard
	 */
	public TFileClipBoard getClipBoard(String impl) {
		// A clipboard is created on first request for each implementation, so this never returns
		// null.
		TFileClipBoard cb = clipboard.get(impl);
		if (cb == null) {
			clipboard.put(impl, new TFileClipBoard());
		}

		return clipboard.get(impl);
	}

	/**
	 * Get selected files
	 *
	 * @return List of selected files
	 */
	public List<TFile> getSelectedFiles(String impl) {
		// Null until set for this implementation, and again after reset or resetSelection.
		return selectedFiles.get(impl);
	}

	/**
	 * Set selected files
	 *
	 * @param files
	 */
	public void setSelectedFiles(String impl, List<TFile> files) {
		selectedFiles.put(impl, files);
	}

	/**
	 * Get current folder
	 *
	 * @return current folder
	 */
	public TFile getCurrentFolder(String impl) {
		return currentFolder.get(impl);
	}

	/**
	 * Set current folder
	 *
	 * @param folder
	 */
	public void setCurrentFolder(String impl, TFile folder) {
		currentFolder.put(impl, folder);
	}


	/**
	 * Get optional tfile implementation
	 *
	 * @return optional tfile
	 */
	public TFile getOptionalTFile(String impl) {
		return optionalTFile.get(impl);
	}

	/**
	 * Set optional tfile implementation
	 *
	 * @param tfile
	 */
	public void setOptionalTFile(String impl, TFile tfile) {
		optionalTFile.put(impl, tfile);
	}

	/**
	 * Set current folder from a file system name and a folder path
	 *
	 * @param impl
	 * @param ctx
	 * @param path
	 */
	public void setCurrentFolder(String impl, Context ctx, String path) {
		// Set current folder based on configured class
		if (path != null) {
			//Create file system
			TFileSystem tmpFS = getFileSystem(impl, ctx, null);
			// Null when the class cannot be loaded or built; the current folder is then left
			// unchanged.
			if (tmpFS != null) {
				//Use parent / temporary file system to convert absolute path to tfile
				TFile folder = tmpFS.convertAbsolutePathToTFile(path);
				setCurrentFolder(impl, folder);
			}
		}
	}

	/**
	 * Get last transfer timestamp
	 *
	 * @return last transfer timestamp
	 */
	public String getLastTransfer(String impl) {
		return lastTransfer.get(impl);
	}

	/**
	 * Set last transfer timestamp
	 *
	 * @param timestamp
	 */
	public void setLastTransfer(String impl, String timestamp) {
		lastTransfer.put(impl, timestamp);
	}

	/**
	 * Get back stack
	 *
	 * @return back stack
	 */
	public Stack<TFile> getBackStack(String impl) {
		return backStack.get(impl);
	}

	/**
	 * Set back stack
	 *
	 * @param st
	 */
	public void setBackStack(String impl, Stack<TFile> st) {
		backStack.put(impl, st);
	}

	/**
	 * Get Activities
	 *
	 * @return Activities
	 */
	public HashMap<Object, Long> getActivities() {
		return activityStack;
	}

	/**
	 * Reset activities (finish activity stack)
	 */
	public void resetActivites() {
		LogHelper.i(TAG, "Reset activities: " + getActivities().size());
		// Each Activity is finished on its own, and an exception is logged so the remaining ones
		// are still finished. The map is cleared afterwards in every case.
		Iterator<Object> it = getActivities().keySet().iterator();
		while (it.hasNext()) {
			Object obj = it.next();
			if (obj != null) {
				try {
					if (obj instanceof Activity) {
						LogHelper.i(TAG, "Finishing Activity: " + obj);
						((Activity) obj).finish();
					}
				} catch (Exception e) {
					LogHelper.i(TAG, e.getMessage(), e);
				}
			}
		}

		activityStack.clear();
	}

	/**
	 * Reset optional tfiles, current folders, last transfers, back stack, clipboards and selected files.
	 */
	public void reset() {
		// Activities and the service running flag are left untouched.
		resetSelection();
		optionalTFile.clear();
		currentFolder.clear();
		lastTransfer.clear();
		clipboard.clear();
		backStack.clear();
	}
	
	/**
	 * Reset selection.
	 */
	public void resetSelection(){
		selectedFiles.clear();
	}
	
	/**
	 * Reset optional TFile.
	 */
	public void resetOptionalTFile(){
		optionalTFile.clear();
	}
	
	/**
	 * All reset (Activities + Reset).
	 */
	public void hardReset() {
		// Activities are finished before the state is cleared. reset clears the selection again.
		resetActivites();
		resetSelection();
		reset();
	}

	/**
	 * Get service running status
	 *
	 * @return true / false if service is running
	 */
	public synchronized boolean isServiceRunning() {
		return serviceRunning;
	}

	/**
	 * Set service running status
	 *
	 * @param serviceRunning
	 */
	public synchronized void setServiceRunning(boolean serviceRunning) {
		this.serviceRunning = serviceRunning;
	}

	/**
	 * Get file system implementation from intent
	 *
	 * @param intent
	 */
	public TFileSystem getFileSystem(Intent intent, Context ctx) {
		TFileSystem tfs = null;
		
		if (intent != null) {
			// Props are null when the intent carries no such extra.
			String fsImpl = intent.getStringExtra(FileChooserHelper.FILESYSTEMIMPL);
			@SuppressWarnings("unchecked")
			HashMap<String, String> props = (HashMap<String, String>) intent.getSerializableExtra(FileChooserHelper.FILESYSTEMPROPERTIES);
			tfs = getFileSystem(fsImpl, ctx, props);
		}

		return tfs;
	}

	/**
	 * Get File system implementation
	 *
	 * @param impl
	 * @param options
	 * @return TFileSystem
	 */
	public TFileSystem getFileSystem(String impl, Context ctx, HashMap<String, String> options, Handler handler) {

		TFileSystem fs = null;

		try {
			if (impl != null) {
				//Get class
				Class<?> aClass = Class.forName(impl);
				// Transfer controller or filesystem
				boolean isTransferController = false;
				// Any class whose superclass is not Object is treated as a transfer controller,
				// except the unified file system. Other classes are built through a public
				// no-argument constructor.
				Class superClass = aClass.getSuperclass();
				if (superClass != null && !superClass.getName().equals(Object.class.getName())
						&& !aClass.getName().equalsIgnoreCase(Conf.UNIFIEDFILESYSTEM)) {
					isTransferController = true;
				}
				if (isTransferController) {
					//Transfer controller
					//Add options to conf
					if (options != null) {
						// Options go into the shared conf properties and stay there for later
						// calls.
						conf.getProperties().putAll(options);
					}
					//Get instance from conf
					fs = (TFileSystem) conf.getTransferController(impl);
				} else {
					//Get constructor
					Constructor<?> c = aClass.getConstructor();
					//Create filesystem
					fs = (TFileSystem) c.newInstance();
					if (options != null) {
						fs.getOptions().putAll(options);
					}
				}
				// Context and handler are applied to both kinds of implementation.
				fs.setContext(ctx);
				fs.setHandler(handler);
			}
		} catch (Exception e) {
			// Failures are logged and end in a null return: a missing class, no public no-argument
			// constructor, or a failed cast. A failure after fs is assigned returns that instance
			// as it is.
			LogHelper.e(TAG, e.getMessage(), e);
		}

		return fs;
	}

	/**
	 * Get File system implementation
	 *
	 * @param impl
	 * @param options
	 * @return TFileSystem
	 */
	public TFileSystem getFileSystem(String impl, Context ctx, HashMap<String, String> options) {
		// The Handler binds to the calling thread's Looper. It is created outside the other
		// overload's try, so on a thread without a Looper the RuntimeException reaches the caller.
		return getFileSystem(impl, ctx, options, new Handler());
	}

}
