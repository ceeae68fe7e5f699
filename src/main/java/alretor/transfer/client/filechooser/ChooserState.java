/*
 * Process-wide singleton that keeps file chooser state across screens. It stores tag-keyed maps of
 * file entries, cached files, listings, settings, list holders and navigation stacks, plus a map
 * of activities. It also builds FileSystem instances from a class name. Subclassed implementations
 * are created through the AppUtils manager, and the rest through a public no-argument constructor.
 * Each instance is then given init(context) and a Handler when the call runs on the main thread.
 * resetAll finishes the registered activities before clearing the stored state. The maps are plain
 * HashMaps: only getInstance, setBusy and isBusy are synchronized.
 */
package alretor.transfer.client.filechooser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import app.crypto.AppUtils;
import app.crypto.Logger;

/**
 * Global state holder for the file chooser.
 */
public class ChooserState
{
	private static final String logTag="alretor.transfer.client.filechooser.c";
	
	/**
	 * These keys reuse the class-name constants held by AppUtils, so they stay equal to whatever
	 * those constants hold.
	 */
	public static final String KEY_FIRST=AppUtils.filterClassName;
	public static final String KEY_SECOND=AppUtils.streamClassName;
	public static final String KEY_THIRD=AppUtils.archiveClassName;
	public static final String KEY_FOURTH=AppUtils.coreClassName;
	public static final String KEY_FIFTH=AppUtils.serviceClassName;	
	

	/**
	 * Created lazily by getInstance and then kept for the life of the process.
	 */
	private static ChooserState instance = null;

	/**
	 * Built with a null argument. instantiateFileSystem uses it to create subclassed
	 * implementations, merging initProperties into its properties map before each createTask call.
	 */
	private AppUtils fileSystemManager = null;

	private HashMap<String, FileEntry> fileEntries = null;
	private HashMap<String, FileEntry> cachedFiles = null;
	private HashMap<String, List<FileEntry>> listings = null;
	private HashMap<String, String> settings = null;
	private HashMap<String, FileListHolder> fileListHolders = null;

	private HashMap<String, Stack<FileEntry>> navigationStacks = null;
	/**
	 * Keys are typed as Object, so any object can be registered. finishActivities only calls
	 * finish() on Activity keys, but it clears every key.
	 */
	private HashMap<Object, Long> activityTimestamps = null;

	private boolean busy = false;

	/**
	 * Constructor.
	 */
	private ChooserState()
	{
		fileSystemManager = new AppUtils(null);
		fileEntries = new HashMap<String, FileEntry>();
		cachedFiles = new HashMap<String, FileEntry>();
		listings = new HashMap<String, List<FileEntry>>();
		settings = new HashMap<String, String>();
		fileListHolders = new HashMap<String, FileListHolder>();
		navigationStacks = new HashMap<String, Stack<FileEntry>>();
		activityTimestamps = new HashMap<Object, Long>();
	}

	/**
	 * Singleton accessor.
	 */
	public synchronized static ChooserState getInstance()
	{
		// getInstance is synchronized so that two threads racing here cannot build two separate
		// instances.
		if (instance == null)
		{
			instance = new ChooserState();
		}
		return instance;
	}

	public HashMap<Object, Long> getActivityTimestamps()
	{
		return activityTimestamps;
	}

	public Stack<FileEntry> getNavigationStack(String tag)
	{
		return (Stack<FileEntry>) navigationStacks.get(tag);
	}

	public FileSystem createFromIntent(Intent intent, Context context)
	{
		FileSystem sys = null;

		// A null intent returns null without trying to create anything.
		if (intent != null)
		{
			// The class name comes from the "filesystemimpl" extra and the properties from
			// "filesystemimpl.properties". A missing class name reaches instantiateFileSystem as
			// null, which then returns null.
			sys = createFileSystem(intent.getStringExtra("filesystemimpl"), context, (HashMap<String, String>) intent
					.getSerializableExtra("filesystemimpl.properties"));
		}
		return sys;
	}

	public FileSystem createFileSystem(String className, Context context, HashMap<String, String> initProperties)
	{
		FileSystem sys = null;
		Handler handler = null;

		// new Handler() binds to the current thread's looper, so a handler is only created on the
		// main thread. Background callers pass null to setHandler.
		if ((Looper.myLooper()) == Looper.getMainLooper())
		{
			handler = new Handler();
		}
		sys = instantiateFileSystem(className, context, initProperties, handler);
		return sys;
	}

	public FileSystem instantiateFileSystem(String className, Context context, HashMap<String, String> initProperties, Handler handler)
	{
		FileSystem sys = null;

		try
		{
			// A null class name skips the whole block and returns null without logging.
			if (className != null)
			{
				Class cl = Class.forName(className);
				Class parentClass = cl.getSuperclass();

				// The async path is taken when the class has a superclass other than Object and
				// its name does not equal AppUtils.archiveClassName, ignoring case. A class that
				// extends Object directly always takes the constructor path.
				boolean isAsync = (parentClass != null && !parentClass.getName().equals(Object.class.getName()))
						&& !cl.getName().equalsIgnoreCase(AppUtils.archiveClassName);
				if (isAsync)
				{
					if (initProperties != null)
					{
						fileSystemManager.getProperties().putAll(initProperties);
					}
					// Here the manager creates the instance from the name alone, so the Class
					// object loaded above is not used to construct it.
					sys = (FileSystem) fileSystemManager.createTask(className);
				}
				else
				{
					// This path needs a public no-argument constructor. Otherwise the reflective
					// call throws, and the exception is caught below.
					sys = (FileSystem) cl.getConstructor().newInstance();
					if (initProperties != null)
					{
						sys.getProperties().putAll(initProperties);
					}
				}
				// init runs before setHandler, so the handler is not yet set while init executes.
				sys.init(context);
				sys.setHandler(handler);
			}
		}
		catch (Exception e)
		{
			// Every exception is logged and sys is returned as it stands. That is null if
			// construction failed, but it is the created instance if init or setHandler threw.
			Logger.error(logTag, e.getMessage(), e);
		}
		return sys;
	}

	public void cacheEntryForPath(String className, Context context, String path)
	{
		if (path != null)
		{
			// Passes no initProperties. The result is stored under the class name, even when
			// getFile returns null.
			FileSystem fs = createFileSystem(className, context, null);

			if (fs != null)
			{
				putCachedFile(className, fs.getFile(path));
			}
		}
	}

	public void putSetting(String key, String value)
	{
		settings.put(key, value);
	}

	public void putListing(String tag, List<FileEntry> listing)
	{
		listings.put(tag, listing);
	}

	public void putNavigationStack(String tag, Stack<FileEntry> navigationStack)
	{
		navigationStacks.put(tag, navigationStack);
	}

	public void putCachedFile(String className, FileEntry entry)
	{
		cachedFiles.put(className, entry);
	}

	public synchronized void setBusy(boolean k)
	{
		busy = k;
	}

	public FileListHolder getFileListHolder(String tag)
	{
		// Creates a holder the first time a tag is asked for, so this method never returns null.
		if ((FileListHolder) fileListHolders.get(tag) == null)
		{
			fileListHolders.put(tag, new FileListHolder());
		}
		return fileListHolders.get(tag);
	}

	public void resetAll()
	{
		// Activities are finished first, and then every tag-keyed map is cleared. The busy flag is
		// left unchanged.
		finishActivities();
		clearListings();
		clearState();
	}

	public void putFileEntry(String tag, FileEntry entry)
	{
		fileEntries.put(tag, entry);
	}

	public FileEntry getCachedFile(String tag)
	{
		return cachedFiles.get(tag);
	}

	public synchronized boolean isBusy()
	{
		return busy;
	}

	public String getSetting(String key)
	{
		return settings.get(key);
	}

	public void clearState()
	{
		clearListings();
		fileEntries.clear();
		cachedFiles.clear();
		settings.clear();
		fileListHolders.clear();
		navigationStacks.clear();
	}

	public FileEntry getFileEntry(String tag)
	{
		return fileEntries.get(tag);
	}

	public void finishActivities()
	{
		Logger.info(logTag, "Reset activities: " + getActivityTimestamps().size());
		// Each non-null key is checked on its own.
		Iterator<Object> keys = getActivityTimestamps().keySet().iterator();

		while (keys.hasNext())
		{
			Object activity = keys.next();

			if (activity != null)
			{
				try
				{
					// Non-Activity keys are skipped here but still removed by the clear at the
					// end.
					if (activity instanceof Activity)
					{
						Logger.info(logTag, "Finishing Activity: " + activity);

						((Activity) activity).finish();
					}
				}
				catch (Exception e)
				{
					// A failure while finishing one activity is logged, and the loop goes on to
					// the others.
					Logger.info(logTag, e.getMessage(), e);
				}
			}
		}
		activityTimestamps.clear();
	}

	public List<FileEntry> getListing(String tag)
	{
		return (List<FileEntry>) listings.get(tag);
	}

	public void clearListings()
	{
		listings.clear();
	}

}
