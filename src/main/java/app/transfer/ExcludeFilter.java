/*
 * Decides whether a file entry passes two exclusion lists: exact absolute paths, given as a list
 * by the caller, and names, parsed from a comma-separated string. An entry is included only when
 * it matches neither list, and with neither list set every entry is included.
 */
package app.transfer;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import alretor.transfer.client.filechooser.FileEntry;

/**
 * Filter to exclude entries by path or by name.
 * 
 * 
 */

public class ExcludeFilter {
	
	/**
	 * Public and not final, so changing it alters how every later parseNames call splits its
	 * input.
	 */
	public static String SEPARATOR = ",";
	
	private List<String> excludePaths = null;
	private List<String>  excludeNames = null;
	
	/**
	 * Constructor 
	 */
	public ExcludeFilter() {
	}
	
	/**
	 * Exact, case-sensitive comparison with the entry's name; entries of any type other than 0 are
	 * never excluded by name.
	 */
	private boolean isExcludedName(List<String> excludeNames, FileEntry testEntry) {
		if (excludeNames == null || excludeNames.size() == 0 || testEntry == null) {
			return false;
		}
		boolean found = false;
		// Names are only checked for entries of type 0
		if (testEntry.getType() == 0) {
			Iterator<String> it = excludeNames.iterator();
			while(it.hasNext() && !found) {
				String excludeName = (String)it.next();
				if ( excludeName.equals(testEntry.getName())) {
					found = true;
				}
			}
		}
		return found;
	}
	
	/**
	 * Replaces any earlier name list. StringTokenizer skips empty fields, so "a,,b" yields a and
	 * b, while " , x" yields an empty name and x after trimming.
	 */
	public void parseNames(String excludeDirs) {
		excludeNames = new ArrayList<String>();
		StringTokenizer st = new StringTokenizer(excludeDirs, ExcludeFilter.SEPARATOR);
		while(st.hasMoreElements()) {
			String token = (String)st.nextElement();
			excludeNames.add(token.trim());
		}
	}
	
	/**
	 * Drops one trailing slash from each side, then needs an exact match, so "/data/tmp/" excludes
	 * "/data/tmp" but not "/data/tmp/file".
	 */
	private boolean isExcludedPath(List<String> excludePaths, FileEntry testEntry) {
		if (excludePaths == null || excludePaths.size() == 0 || testEntry == null) {
			return false;
		}
		boolean found = false;
		Iterator<String> it = excludePaths.iterator();
		while(it.hasNext() && !found) {
			String excludePath = (String)it.next();
			String testPath = testEntry.getAbsolutePath();
			if (excludePath.endsWith("/")) {
				excludePath = excludePath.substring(0, excludePath.length()-1);
			}
			if (testPath.endsWith("/")) {
				testPath = testPath.substring(0, testPath.length()-1);
			}
			if ( excludePath.equals(testPath)) {
				found = true;
			}
		}
		return found;
	}
	
	public void setExcludePaths(List<String> excludePaths) {
		this.excludePaths = excludePaths;
	}
	
	public boolean isIncluded(FileEntry testEntry) {
		return isExcludedPath(excludePaths, testEntry) == false && isExcludedName(excludeNames, testEntry) == false;
	}
	
}
