package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.Serializable;

/**
 * Abstract TFile
 */
public interface TFile extends Comparable<TFile>, Serializable {

	// TFile fileType
	int FILE = 0;
	/**
	 * Values of getType. Ascending, TFileComparator orders types UPFOLDER, ROOTFOLDER, FOLDER,
	 * FILE, UNKNOWN; descending moves only UPFOLDER to the end.
	 */
	int FOLDER = 1;
	int ROOTFOLDER = 2;
	int UPFOLDER = 3;
	/**
	 * -1 is also used by UNIFIED_NONE and SYNC_NONE, and the groups below reuse 0 to 3. A value
	 * alone cannot tell which group it belongs to.
	 */
	int UNKNOWN = -1;
	// No unified status
	int UNIFIED_NONE = -1;

	//TFile permission mode
	int READ_PERMISSION = 0;
	/**
	 * Second argument of hasPermission, after an access constant.
	 */
	int WRITE_PERMISSION = 1;
	int EXECUTE_PERMISSION = 2;
	//TFile permission access
	int OWNER_ACCESS = 0;
	/**
	 * First argument of hasPermission.
	 */
	int GROUP_ACCESS = 1;
	int OTHER_ACCESS = 2;
	// TFile sync type
	int SYNC_NONE = -1;
	/**
	 * Values for getSyncType and setSyncType. SYNC_NONE means the file has no sync role.
	 */
	int SYNC_SOURCE = 0;
	int SYNC_TARGET = 1;
	int SYNC_BOTH = 2;
	int SYNC_EXCLUDE = 3;
	// Delete regular or local file system
	int DELETE_REGULAR = 0;
	int DELETE_LOCAL = 1;
	// Unified status
	int UNIFIED_MISSING_LOCAL = 0;
	/**
	 * Values for getUnifiedStatus and setUnifiedStatus. UNIFIED_NONE means no status.
	 */
	int UNIFIED_MISSING_REMOTE = 1;
	int UNIFIED_SYNCED = 2;
	int UNIFIED_NOT_SYNCED = 3;

	/**
	 * Update last access
	 * @param timestamp
	 */
	void updateLastModified(long timestamp);

	/**
	 * Get name
	 * @return name
	 */
	public String getName();

	/**
	 * Is hidden
	 * @return true if hidden
	 */
	public boolean isHidden();

	/**
	 * Get group
	 * @return group as string
	 */
	public String getGroup();

	/**
	 * Get owner
	 * @return owner as string
	 */
	public String getOwner();

	/**
	 * Get extension (or null if none)
	 * @return extension
	 */
	public Object getExt();

	/**
	 * Get size (0 if folder)
	 * @return size
	 */
	public long getSize();

	/**
	 * Get alternate file size
	 * @return alternate size in bytes
	 */
	public long getAlternateSize();

	/**
	 * Last access
	 * @return last modified timestamp
	 */
	public long getLastModified();

	/**
	 * Alternate last timestamp
	 * @return alternate last timestamp
	 */
	public long getAlternateLastModified();
	
	/**
	 * Set alternate name
	 * @param alternateName
	 */
	public void setAlternateName(String alternateName);
	
	/**
	 * Alternate name
	 * @return alternate name
	 */
	public String getAlternateName();

	/**
	 * Return the absolute path
	 * @return absolute path
	 */
	public String getAbsolutePath();

	/**
	 * Return the absolute path
	 * @return absolute path
	 */
	public String toPATH();

	/**
	 * Return the absolute URI
	 * @return absolute URI
	 */
	public String toURI();

	/**
	 * Return true if the file exists
	 * @return true if the file exists
	 */
	public boolean exists();

	/**
	 * Return true if file is an external form (ie. outside file system)
	 * @return true if an external file
	 */
	public boolean isExternalForm();

	/**
	 * Return the fileType
	 * @return fileType
	 */
	public int getType();

	/**
	 * Allow to get a rehydrated instance from a TFile
	 * @return rehydrated instance
	 */
	public TFile asClone();

	/**
	 * Return MIME type
	 * @return MIME type
	 */
	public String getMimeType();
	
	/**
	 * Can write right
	 * @return True / false
	 */
	public boolean canWrite();
	
	/**
	 * Is symbolic / shortcut link
	 * @return True / false
	 */
	public boolean isLink();
	
	/**
	 * String representation of shared by list of users
	 * @return  String representation of shared by list of users
	 */
	public String getShared();
	
	/**
	 * Long representation of shared expiration
	 * @return The shared expiration long
	 */
	public long getSharedExpiration();

	/**
	 * rehydrate
	 */
	public void rehydrate(Context context);

	/**
	 * Check file permissions
	 * @param access (TFile constant)
	 * @param permission (TFile constant)
	 */
	public boolean hasPermission(int access, int permission);

	/**
	 * Check if file is selected
	 * @return true if selected
	 */
	public boolean isSelected();

	/**
	 * Set selected state of file
	 * @param selected
	 */
	public void setSelected(boolean selected);
	
	/**
	 * Get file thumbnail (hook)
	 * @return ID of the icon resource
	 */
	public int getIcon();
	
	/**
	 * Get file thumbnail (hook)
	 * @return bitmap
	 */
	public Bitmap getIconBitmap();

	/**
	 * Get hit ratio for sorting (bookmark)
	 *
	 * @return Hit ratio
	 */
	public long getHits();

	/**
	 * Get sync type (synchronization)
	 *
	 * @return Sync type.
	 */
	public int getSyncType();

	/**
	 * Set sync type (synchronization)
	 *
	 * @param syncType
	 */
	public void setSyncType(int syncType);

	/**
	 * Get unified status (unified file system)
	 *
	 * @return Unified status.
	 */
	public int getUnifiedStatus();

	/**
	 * Set unified status (unified file system)
	 *
	 * @param status
	 */
	public void setUnifiedStatus(int status);


}
