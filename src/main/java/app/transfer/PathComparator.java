/*
 * Compares file entries from two trees by their paths relative to each tree's root, so the same
 * item under different roots compares as equal.
 */
package app.transfer;

import java.util.Comparator;
import alretor.transfer.client.filechooser.FileEntry;

/**
 * Path based file entry comparator. Extracting relative paths from absolute paths to identify identical items.
 * 
 * 
 */

public class PathComparator implements Comparator {
	
	private FileEntry leftRoot = null;
	private FileEntry rightRoot = null;
	
	/**
	 * Constructor 
	 * @param leftRoot
	 * @param rightRoot
	 */
	public PathComparator(FileEntry leftRoot, FileEntry rightRoot) {
		this.leftRoot = leftRoot;
		this.rightRoot = rightRoot;
	}
	
	public String stripTrailingSlash(String path) {
		if (path != null && path.endsWith("/")) {
			path = path.substring(0, path.length()-1);
		}
		return path;
	}
	
	/**
	 * After turning backslashes into slashes, drops as many leading characters as the parent has,
	 * then one leading slash. It does not check that path starts with parent and needs path to be
	 * at least as long: path "C:\data\a\b.txt" with parent "C:\data" gives "a/b.txt".
	 */
	public String relativePath(String path, String parent) {
		String ret = null;
		if (path == null || parent == null) return null;
		parent = parent.replace('\\', '/');
		path = path.replace('\\', '/');
		ret = path.substring(parent.length(), path.length());
		if (ret.startsWith("/") && ret.length() > 0) {
			ret = ret.substring(1, ret.length());
		}
		return ret;
	}
	
	/**
	 * Returns 1 when either argument is null or not a FileEntry. Otherwise zero means the relative
	 * paths match ignoring case; because right is compared with left, sorting with it gives
	 * descending order. Both roots must be non-null.
	 */
	@Override
	public int compare(Object o1, Object o2) {
		if (o1 == null || o2 == null || !(o1 instanceof FileEntry) || !(o2 instanceof FileEntry)) {
			return 1;
		}
		FileEntry leftEntry = (FileEntry)o1;
		FileEntry rightEntry = (FileEntry)o2;
		
		// Build relative paths from corresponding roots
		String left = relativePath(leftEntry.getAbsolutePath(), this.leftRoot.getAbsolutePath());
		String right = relativePath(rightEntry.getAbsolutePath(), this.rightRoot.getAbsolutePath());
		
		// Remove trailing slash for entries of type 1
		if (leftEntry.getType() == 1) {
			left = stripTrailingSlash(left);
		}
		if (rightEntry.getType() == 1) {
			right = stripTrailingSlash(right);
		}
		return right.compareToIgnoreCase(left);
	} 

}
