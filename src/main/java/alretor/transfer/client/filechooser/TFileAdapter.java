/*
 * Abstract list adapter that holds TFile items together with the file system, a comparator and an
 * optional view decorator; subclasses supply getView. getCount and getItem read the current list
 * directly, and the item ID is the list position. getMaxIconHeight asks the file system for each
 * file's custom or system icon and returns the tallest height after pixel conversion.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import alretor.transfer.client.util.LogHelper;

/**
 * TFile adapter
 */
public abstract class TFileAdapter extends BaseAdapter {

	private static final String TAG = TFileAdapter.class.getName();

	protected TFileComparator sorter = null;
	protected List<TFile> items = null;
	protected Context context = null;
	protected TFileSystem fs = null;
	protected TFileViewDecorator decorator = null;
	/**
	 * Stays -1 until one system icon has been measured, then keeps that height across later
	 * getMaxIconHeight calls.
	 */
	protected int defaultMaxHeight = -1;

	public TFileAdapter(Context context, TFileSystem fs) {
		super();
		this.context = context;
		this.fs = fs;
		this.items = new ArrayList<TFile>();
		this.sorter = new TFileComparator();
	}

	/**
	 * Get sorter
	 *
	 * @return sorter
	 */
	public TFileComparator getSorter() {
		return sorter;
	}

	public void setDecorator(TFileViewDecorator decorator) {
		this.decorator = decorator;
	}

	/**
	 * A null argument keeps the current list; otherwise the given list is stored as is, without a
	 * copy.
	 */
	public void setItems(List<TFile> items) {
		if (items != null)
			this.items = items;
	}

	public List<TFile> getItems() {
		return items;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	@Override
	public Object getItem(int i) {
		return this.items.get(i);
	}

	@Override
	public long getItemId(int i) {
		// The ID follows the position, so it changes when the list is re-sorted.
		return i;
	}

	/**
	 * Should be used for calculating MaxHeight in convertView.
	 * 
	 * @param files
	 * @return MaxHeight
	 */
	public int getMaxIconHeight(List<TFile> files) {
		int maxHeight = -1;
		int maxWidth = -1;
		//Only for files
		if (files!= null && files.size() > 0) {
			for (TFile f: files) {
				int w;
				int h;
				Bitmap customIcon = fs.getCustomIcon(f);
				// A system icon is measured only while defaultMaxHeight is -1. After that, files
				// without a custom icon use the measured default height.
				if (customIcon == null && defaultMaxHeight == -1) {
					//Evaluate default size once
					int iconID = fs.getSystemIcon(f);
					// A system icon of -1 means no resource exists; the bitmap is decoded only to
					// read its size.
					if (iconID != -1) {
						customIcon = BitmapFactory.decodeResource(context.getResources(), iconID);
						// On this first measurement customIcon now holds the decoded bitmap, so
						// its height reaches maxHeight through the block below rather than through
						// the else branch.
						defaultMaxHeight = TFileUIUtil.getPixelsFromDIP(customIcon.getHeight(),context);
					}
				} else if (customIcon == null && defaultMaxHeight > maxHeight) {
					maxHeight = defaultMaxHeight;
				}
				
				if (customIcon != null) {
					w = TFileUIUtil.getPixelsFromDIP(customIcon.getWidth(),context);
					h = TFileUIUtil.getPixelsFromDIP(customIcon.getHeight(),context);
					if (w > maxWidth) {
						maxWidth = w;
					}
					if (h > maxHeight) {
						maxHeight = h;
					}
				}
			}
			LogHelper.d(TAG, "MaxIconHeight: " + maxHeight);
		}

		// Returns -1 for a null or empty list, or when no file has a custom or system icon.
		return maxHeight;
	}

	@Override
	public abstract View getView(int i, View view, ViewGroup viewGroup);
}
