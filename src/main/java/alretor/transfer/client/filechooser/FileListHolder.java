/*
 * Holds one list of file entries and a flag telling whether that list came from cache. Both
 * setters clear and refill the same internal list, so a reference from getFiles sees the new
 * contents.
 */
package alretor.transfer.client.filechooser;

import java.util.ArrayList;
import java.util.List;

/**
 * File list holder class.
 */
public class FileListHolder
{	
	private List<FileEntry> files = null;
	private boolean cached=false;
	
	/**
	 * Constructor.
	 */
	public FileListHolder()
	{
		files = new ArrayList<FileEntry>();
	}
	
	public List<FileEntry> getFiles()
	{
		return files;
	}
	
	public void setFiles(List<FileEntry> list)
	{
		files.clear();
		
		// A null list throws from addAll after the old contents have been cleared, leaving the
		// holder empty.
		files.addAll(list);
		
		cached=false;
	}
	
	public void setCachedFiles(List<FileEntry> list)
	{
		files.clear();
		
		files.addAll(list);
		
		cached=true;
	}
	
	public boolean isCached()
	{
		return cached;
	}	
			
}
