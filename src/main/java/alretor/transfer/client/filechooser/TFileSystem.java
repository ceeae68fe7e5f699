/*
 * Defines the contract that a browsable storage backend implements for the file chooser. The
 * adapters ask it for icons and display names, while TFileStats and TFileListAdapter walk it
 * through listFiles or listTFiles. Listeners registered through addListener receive
 * TFileSystemEvent callbacks for commands. Several string constants are comma-separated name
 * lists, and the int constants are operation codes for isSupported.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public interface TFileSystem {


	// Interface System properties 
	
	public static final String CUSTOMFOLDERICONS = "^(.folder.png|.folder.jpg|.folder.jpeg|.folder.jpe|.folder.gif|.notext.folder.png|.notext.folder.jpg|.notext.folder.jpeg|.notext.folder.jpe|.notext.folder.gif)$";
	public static final String CUSTOMFOLDERLAYOUT = ".layout.txt";
	public static final String CUSTOMNOTEXT = "notext";
	/**
	 * In TFileFilter's pattern form, "*.exe" has the name part "*", so it matches any name whose
	 * last extension is exe, ignoring case, such as "SETUP.EXE".
	 */
	public static final String FORBIDDENEXTENSIONS = "*.exe,*.inf,*.vbs,*.wsf,*.bat,*.cmd,*.reg,*.ocx,*.dll,*.tlb,*.tmp";
	public static final String FORBIDDENFOLDERS = "System Volume Information";
	/**
	 * Read as a TFileFilter list, these plain names match only whole names ignoring case:
	 * "Thumbs.db" matches, "old.thumbs.db" does not.
	 */
	public static final String IGNOREFILES = "thumbs.db,desktop.ini,System Volume Information";
	public static final String SYSTEMFILES = "thumbs.db,desktop.ini";
	public static final String OPTION_TOPFOLDER = "OPTION_TOPFOLDER";

	// Interface access methods ( mode attribute )
	public static final String READ_WRITE = "rw";
	public static final String WRITE_ERASE = "w";
	public static final String WRITE_APPEND = "wa";
	
	
	// Command interface
	
	// Base methods
	public static final int MKDIR_OPERATION        = 0;
	public static final int RENAME_OPERATION       = 1;
	public static final int RENAMEDIR_OPERATION    = 2;
	public static final int COPY_OPERATION         = 3;
	public static final int COPYDIR_OPERATION      = 4;
	public static final int DELETE_OPERATION       = 5;
	public static final int RMDIR_OPERATION        = 6;
	public static final int CHMOD_OPERATION        = 7;
	public static final int CHMODDIR_OPERATION     = 8;
	public static final int OPEN_OPERATION         = 9;
	public static final int CUSTOM_OPERATION       = 10;
	public static final int EXT_OPERATION          = 11;
	public static final int SEND_OPERATION         = 12;
	public static final int SEARCH_OPERATION       = 13;
	public static final int COMPRESS_OPERATION     = 14;
	public static final int SHARE_OPERATION        = 15;
	public static final int UNSHARE_OPERATION      = 16;
	public static final int EXCLUDESYNC_OPERATION  = 17;
	public static final int DELETE_LOCAL_OPERATION = 18;
	 
	// Actions 

	public String getSystemTypeDescription(TFile file);
	public String getSystemDisplayName(TFile file);
	/**
	 * TFileGridAdapter treats -1 as meaning the file has no system icon.
	 */
	public int    getSystemIcon(TFile file);	
	public boolean isSupported(int operation);
	public boolean isTopDirectory(TFile f);
	public String filterTopDirectory(TFile item);	
	public List<TFile> listRoots();
	/**
	 * TFileStats and TFileListAdapter check the result for null before iterating.
	 */
	public List<TFile> listFiles(TFile remoteDir);
	public List<TFile> searchFiles(TFile directory, String name, String text, boolean recursive, String sort, List matches, String mimetypes);
	public TFile       findFile(TFile directory, String name);
	public TFile       getDefaultDirectory();
	public TFile       getHomeDirectory();
	public TFile       getUpDirectory(TFile item);
	public boolean abort();
	public boolean disconnect();
	public void setContext(Context context);
	public CustomFileNameMap getMimeTypes();
	public void setHandler(Handler handler);

	public boolean mkDir(TFile file);
	public boolean rename(TFile oldFile, TFile newFile);
	public boolean copy(TFile sourceFile, TFile targetFile);
	public boolean delete(TFile file, boolean recursive, int options);
	public boolean chmod(TFile file, Object mode);
	public InputStream getInputStream(TFile file) throws FileNotFoundException;
	public OutputStream getOutputStream(TFile file, String mode) throws FileNotFoundException;
	public TFile createEmptyFile(TFile targetDirectory, String name) throws FileNotFoundException;
	public TFile     getParent(TFile file);
	public Object custom(TFile file, String command);
	/**
	 * TFileGridAdapter treats null as meaning no custom icon, and then falls back to the system
	 * icon ID.
	 */
	public Bitmap getCustomIcon(TFile file);
	public Object ext(TFile file);
	public void cancelSearch();
	public Map<String, String> getOptions();
	public Object share(List<TFile> items, Object options);
	public Object unshare(List<TFile> items, Object options);
	public Object toggleExcludeSync(List<TFile> items);
	
	// Commands
	public List<TFile> listTFiles(TFile remoteDir) throws Exception;
	public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> arrayList);
	public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> arrayList);
	public TFile convertAbsolutePathToTFile(String keyAbsolutePath);
	
	// Event dispatching
	public void addListener(TFileSystemListener listener) ;
	public void removeListener(TFileSystemListener listener) ;

}
