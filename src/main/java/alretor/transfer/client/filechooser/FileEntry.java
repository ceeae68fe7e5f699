/*
 * Contract for a single entry the chooser shows and acts on. It covers name, paths, size, times,
 * selection, sync and status fields, thumbnail and icon. getType returns an integer code that
 * other classes branch on. FolderSizeCalculator recurses into type 1 entries, FileNameFilter
 * applies include patterns only to type 0, and GridAdapter shows a non-empty alternate name for
 * type 3. Entries are Comparable and Serializable, so implementations must keep their fields
 * serializable.
 */
package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * File entry type wrapper interface.
 */
public abstract interface FileEntry extends Comparable<FileEntry>, Serializable
{
	public abstract long getAlternateLastModified();

	public abstract String toPATH();

	public abstract String getName();

	public abstract String getAlternateName();

	public abstract String getMimeType();

	public abstract String getOwner();

	public abstract long getSize();

	public abstract void setSize(long s);

	public abstract long getModified();

	public abstract boolean isExternalForm();

	public abstract FileEntry asClone();

	public abstract int getUnifiedStatus();

	public abstract boolean isSelected();

	public abstract boolean isLink();

	public abstract boolean isHidden();

	/**
	 * Codes used elsewhere are -1, 0, 1, 2 and 3. FileComparator ranks them, and values outside
	 * that set fall to its default branch.
	 */
	public abstract int getType();

	public abstract Bitmap getThumbnail();

	public abstract String getAbsolutePath();

	public abstract boolean exists();

	public abstract String toURI();

	public abstract Object getTag();

	public abstract void setAlternateName(String name);

	public abstract void setSyncType(int mode);

	public abstract int getSyncType();
	
	public abstract void setSelected(boolean selected);

	public abstract boolean hasPermission(int operationMask, int actionMask);
	
	public abstract int getIcon();
	
	public abstract String getGroup();
	
	public abstract void rehydrate(Context context);
	
	public abstract void setUnifiedStatus(int idx);			

}
