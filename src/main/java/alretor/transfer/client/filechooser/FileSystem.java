/*
 * Contract that each storage back end implements for the chooser. It covers listing, navigation,
 * lookup by path, streams, copy, move, delete, search, sharing and thumbnails. ChooserState
 * creates implementations from a class name and then calls init(context) followed by setHandler.
 * The handler is null unless creation ran on the main thread. ResultListener callbacks are
 * registered through addListener and receive ActionResult objects.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract interface FileSystem extends Serializable
{	
	public abstract void init(Context context);		
	
	public abstract void setHandler(Handler handler);

	public abstract void addListener(ResultListener listener);

	public abstract void removeListener(ResultListener listener);
	
	public abstract boolean isConnected();
	
	public abstract boolean isSupported(int operation); 
		
	public abstract Object share(List<FileEntry> params,Object action);	
	
	public abstract boolean abort(); 
			
	public abstract Object toggleExcludeSync(List<FileEntry> entries);	

	public abstract Object unshare(List<FileEntry> params,Object action);  	   
	
	public abstract boolean copyTo(FileEntry from,FileEntry targetFolder);	
		
	public abstract boolean moveTo(FileEntry from,FileEntry targetFolder);
						
	// other utilities
	public abstract Bitmap loadThumbnail(FileEntry file);
	
	public abstract MimeTypes getMimeTypes();
	
	/**
	 * ChooserState merges initial properties into this map with putAll, so implementations must
	 * return a modifiable map.
	 */
	public abstract Map<String,String> getProperties();

	public abstract List<FileEntry> search(FileEntry parent,String s3bucket,String search,boolean content,String mime,List filters, String matchCase);	
	
	public abstract boolean mkDir(FileEntry file);	
	
	public abstract boolean delete(FileEntry file,boolean recursive,int flags);	
	
	public abstract boolean isTopDirectory(FileEntry file);	
	
	public abstract FileEntry getUpDirectory(FileEntry file);
			
	public abstract FileEntry findFile(FileEntry parentFolder,String childName);			

	public abstract FileEntry resolveChild(FileEntry parent,String childName);
	
	public abstract FileEntry getParentFolder(FileEntry file);
									
	public abstract String getDisplayPath(FileEntry file);		

	/**
	 * This listing can throw a checked exception, whereas listFolder cannot. FolderSizeCalculator
	 * recurses with listFolder and treats a null or empty result as an empty folder.
	 */
	public abstract List<FileEntry> listChildren(FileEntry folder) throws Exception;	
			
	public abstract InputStream openInput(FileEntry file)
			throws FileNotFoundException;

	public abstract OutputStream openOutput(FileEntry file,String mode)
			throws FileNotFoundException;

	public abstract List<FileEntry> listFolder(FileEntry file);
		
	public abstract int getSystemIcon(FileEntry file);		
		
	public abstract FileEntry getFile(String path);
	
	public abstract FileEntry getHome();
			
	public abstract ArrayList<FileEntry> resolveAll(List<String> filenames);	
	
	public abstract List<FileEntry> listRoots();

	public abstract Object getAttribute(FileEntry file,String attribute);

	public abstract void cancelSearch();	
}
