/*
 * List adapter that builds a BrowserItemView for each new row and rebinds recycled ones to the
 * entry at the requested position.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * File list adapter class.
 */
public class ItemListAdapter extends FileListAdapter
{
	/**
	 * Constructor.
	 * 
	 * @param context
	 * @param fileSystem
	 */
	public ItemListAdapter(Context context,FileSystem fileSystem)
	{
		super(context,fileSystem);		
	}
	
	/*
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		BrowserItemView view = null;
		if (convertView == null)
		{
			// A new row gets its entry and the display style through the constructor.
			view = new BrowserItemView(context,fileSystem, items.get(position),displayStyle);
		}
		else if (convertView instanceof BrowserItemView)
		{
			view = (BrowserItemView) convertView;
			// The bounds check is only done on the rebind path. An out-of-range position leaves
			// the view showing its previous entry.
			if(position<items.size())
			{
				view.bind(items.get(position));
			}
		}
		return view;
	}
}
