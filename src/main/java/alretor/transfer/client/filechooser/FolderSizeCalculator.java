package alretor.transfer.client.filechooser;

import java.util.Iterator;
import java.util.List;

import app.crypto.Logger;
import alretor.s3anywhere.s3api.S3FileSystem;

/**
 * Utility class for calculating the aggregate size of the specified folder.
 */
public class FolderSizeCalculator
{
	public final static String TAG="alretor.transfer.client.filechooser.l";
	
	private long totalEntries=0;
	private long fileCount=0;
	private long folderCount=0;
	private long totalBytes=0;
	private long largestFile=0;
	
	private FileSystem fileSystem=null;

	/**
	 * Constructor.
	 */
	public FolderSizeCalculator(FileSystem fs)
	{
		this.fileSystem=fs;
	}

	/**
	 * Recursively adds the counts and sizes of the given entry and of all
	 * entries below it.
	 * 
	 * @param file
	 *            to be measured.
	 */
	private void accumulate(FileEntry file)
	{
		if(file.getType()==1)
		{
			totalEntries++;
			folderCount++;
			
			List<FileEntry> entries=fileSystem.listFolder(file);
			
			// A null or empty listing counts the folder alone.
			if(entries!=null && entries.size()>0)
			{
				for(FileEntry entry: entries)
				{
					if(entry.getType()==1)
					{
						accumulate(entry);	
					}
					else
					{
						totalEntries++;
						fileCount++;
						totalBytes+=entry.getSize();	
						if (entry.getSize() >= largestFile)
						{
							largestFile=entry.getSize();
						}
					}
				}
			}
		}
		else
		{
			totalEntries++;
			fileCount++;
			totalBytes+=file.getSize();	
			if(file.getSize()>=largestFile)
			{
				largestFile=file.getSize();
			}
		}
	}	
		
	/**
	 * Returns the total amount of <b>files</b> measured below the specified
	 * folder which was also used as a starting point by the call to
	 * {@link #calculate(FileEntry)}.
	 * 
	 * @return the total amount of <b>files</b> measured during the call to
	 *         {@link #calculate(FileEntry)}.
	 */

	public long getFileCount()
	{
		return fileCount;
	}
	
	/**
	 * Measures all the files and folders below and including the given
	 * folder.
	 * 
	 * @param folder
	 *            to be measured.
	 */
	public void calculate(FileEntry folder)
	{	
		// Counters are cleared first, so repeated calls do not accumulate.
		reset();
		
		// With the delimiter off, S3 returns every key below the folder in one flat listing, so no
		// recursion is needed. This branch does not count the folder itself, and it adds the sizes
		// of type 1 entries too.
		if (fileSystem instanceof S3FileSystem)
		{
			((S3FileSystem) fileSystem).setDelimiterEnabled(false);
			try
			{
				List<FileEntry> entries=fileSystem.listChildren(folder);
				
				// A null listing throws here. The catch below logs it and keeps the counts reached
				// so far.
				for (Iterator<FileEntry> i = entries.iterator(); i.hasNext();)
				{
					FileEntry file = (FileEntry) i.next();
					
					totalEntries++;
					if(file.getType()==1)
					{
						folderCount++;
					}
					else
					{
						fileCount++;
					}
					totalBytes+=file.getSize();
					if(file.getSize()>=largestFile)
					{
						largestFile=file.getSize();
					}
				}								
			}
			catch (Exception e)
			{
				// The finally block turns the delimiter back on even when the listing fails.
				Logger.error(TAG, e.getMessage(),e);
			}
			finally
			{
				((S3FileSystem) fileSystem).setDelimiterEnabled(true);				
			}
		}
		else
		{
			accumulate(folder);
		}
		Logger.debug(TAG, "Folder size: "+getTotalSize()+" bytes, "+getFileCount()+" files, "+getFolderCount()+" folders in "+folder.getAbsolutePath());
	}
	

	/**
	 * Returns the total amount of <b>folders</b> measured below the specified
	 * folder which was also used as a starting point by the call to
	 * {@link #calculate(FileEntry)}.
	 * 
	 * @return the total amount of <b>folders</b> measured during the call to
	 *         {@link #calculate(FileEntry)}.
	 */

	public long getFolderCount()
	{
		return folderCount;
	}

	/**
	 * Returns the total size in bytes measured in the last call to
	 * {@link #calculate(FileEntry)}.
	 * 
	 * @return
	 */
	public long getTotalSize()
	{
		return totalBytes;
	}
			
	/**
	 * Clears all the internal state variables and prepares for the next
	 * calculation by setting all measurements to zero.
	 */
	public void reset()
	{
		totalEntries=0;
		fileCount=0;
		folderCount=0;
		totalBytes=0;
		largestFile=0;
	}
	
}
