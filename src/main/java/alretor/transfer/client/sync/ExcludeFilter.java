/*
 * Decides whether a file is excluded from syncing using two lists: full paths in files, and bare
 * names in systemFiles built from a comma-separated string. accept returns true only when the item
 * matches neither list. Path matching ignores one trailing slash on each side, while name matching
 * applies only to type 0 items and is exact and case-sensitive.
 */
package alretor.transfer.client.sync;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import alretor.transfer.client.filechooser.TFile;

public class ExcludeFilter {
	public static final int LIST_MODE = 0;
	public static final int REGEXP_MODE = 1;

    private static final String TAG = ExcludeFilter.class.getName();
	
	/**
	 * Public and not final, so reassigning it changes how every later setSystemFiles call splits
	 * its input.
	 */
	public static String FILTERSEPARATOR = ",";
	
	private int mode = LIST_MODE;
	
	private String regExp = null;
	private List<String> files = null;
	private List<String> systemFiles = null;
	
	public int getMode() {
		return mode;
	}
	public void setMode(int mode) {
		this.mode = mode;
	}
	public List<String> getFiles() {
		return files;
	}
	public void setFiles(List<String> files) {
		this.files = files;
	}
	public List<String> getSystemFiles() {
		return systemFiles;
	}
	/**
	 * Splits on the separator and trims each token; StringTokenizer skips empty runs, so "a.tmp,,
	 * b.log " gives a.tmp and b.log. A null string throws NullPointerException.
	 */
	public void setSystemFiles(String systemFilesStr) {
		this.systemFiles = new ArrayList<String>();
		
    	StringTokenizer st = new StringTokenizer(systemFilesStr, ExcludeFilter.FILTERSEPARATOR);
    	
    	while(st.hasMoreElements()) {
    		String token = (String)st.nextElement();
    		systemFiles.add(token.trim());
    	}

	}
	public String getRegExp() {
		return regExp;
	}
	public void setRegExp(String regExp) {
		this.regExp = regExp;
	}
	
	public boolean accept(TFile item) {

		// Return true if item is not in list:
		return !isInPathList(files, item) 
				&& !isInNameList(systemFiles, item);

	}

	/**
	 * Example: the entry /data/tmp/ matches an item whose absolute path is /data/tmp. A null or
	 * empty list matches nothing.
	 */
	private boolean isInPathList(List<String> list, TFile item) {
		boolean found = false;
		if ((list!=null) && (list.size()>0) && (item!=null)) {
			String iPath = item.getAbsolutePath();
			if (iPath.endsWith("/")) {
				iPath = iPath.substring(0, iPath.length()-1);
			}
			Iterator<String> i = list.iterator();
			while (i.hasNext()) {
				String p = i.next();
				String lPath = p;
				if (lPath.endsWith("/")) {
					lPath = lPath.substring(0, lPath.length()-1);
				}
				if (lPath.equals(iPath)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

	private boolean isInNameList(List<String> list, TFile item) {
		boolean found = false;
		if ((list!=null) && (list.size()>0) && (item!=null) && (item.getType() == 0)) {
			Iterator<String> i = list.iterator();
			while (i.hasNext()) {
				String p = i.next();
				String lPath = item.getName();
				if (p.equals(lPath)) {
					found = true;
					break;
				}
			}
		}
		return found;
	}

}
