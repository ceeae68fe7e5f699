package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * File entry type wrapper interface.
 */
public abstract interface FileEntry extends Comparable<FileEntry>, Serializable
{
	/**
	 * Entries are Comparable, so lists of them can be sorted. They are Serializable, so they can
	 * be stored in Intent extras.
	 */
	public abstract long getBlockSize();

	public abstract String getExtension();

	public abstract String getName();

	public abstract String getDisplayName();

	public abstract String getParentPath();

	public abstract String getOwner();

	public abstract long getSize();

	public abstract void setSize(long s);

	public abstract long getModified();

	public abstract boolean isWritable();

	public abstract FileEntry getParent();

	public abstract int getChildCount();

	public abstract boolean isLocked();

	public abstract boolean isArchive();

	public abstract boolean isHidden();

	/**
	 * FolderSizeCalculator counts type 1 as a folder and every other type as a file.
	 * FileComparator orders types 2, 1, 0 and -1, and type 3 goes first or last. GridAdapter shows
	 * the display name of type 3 entries.
	 */
	public abstract int getType();

	public abstract Bitmap getThumbnail();

	public abstract String getAbsolutePath();

	public abstract boolean exists();

	public abstract String toURI();

	public abstract Object getTag();

	public abstract void setName(String name);

	public abstract void setMode(int mode);

	public abstract int getFlags();
	
	public abstract void setSelected(boolean selected);

	public abstract boolean hasPermission(int operationMask, int actionMask);
	
	public abstract int getIcon();
	
	public abstract String getRawPath();
	
	public abstract void setContext(Context context);
	
	public abstract void setIndex(int idx);			

}
