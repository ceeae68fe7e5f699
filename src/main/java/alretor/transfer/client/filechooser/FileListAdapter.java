/*
 * Base for the chooser's list and grid adapters. It holds the entries, the context, the FileSystem
 * used for icons and thumbnails, the display style, and a FileComparator that it creates but never
 * applies. Subclasses provide getView. Any sorting must be done on the list before or after it is
 * set here.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class FileListAdapter extends BaseAdapter
{
	protected FileComparator comparator = null;
	protected List<FileEntry> items = null;
	protected Context context = null;
	protected FileSystem fileSystem = null;
	protected ItemStyle displayStyle = null;
	
	public FileListAdapter(Context ctx,FileSystem sys)
	{
		context = ctx;
		fileSystem=sys;
		items = new ArrayList<FileEntry>();
		comparator = new FileComparator();
	}
	
	public List<FileEntry> getItems()
	{
		return items;
	}
	
	public void setItems(List<FileEntry> entries)
	{
		// A null argument keeps the previous list. A non-null list is stored by reference, so
		// later changes the caller makes to it show up in the adapter.
		if(entries!=null)
		{
			items=entries;
		}
	}
	
	public void setDisplayStyle(ItemStyle style)
	{
		displayStyle=style;
	}
	
	/**
	 * @return comparator
	 */
	public FileComparator getComparator()
	{
		return comparator;
	}
		

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */	
	public int getCount()
	{
		return items.size();
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItem(int)
	 */	
	public Object getItem(int index)
	{
		return items.get(index);
	}

	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getItemId(int)
	 */	
	public long getItemId(int index)
	{
		// Ids are positions, so an entry's id changes whenever the list is reordered or replaced.
		return index;
	}
	
}
