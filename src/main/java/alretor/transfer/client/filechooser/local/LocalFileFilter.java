/*
 * Decides whether a file-chooser entry is shown, for java.io.File, TFile and DocumentFile objects
 * alike, since both accept overloads feed processAccept. Wildcard patterns given to setRegExp and
 * setAdditionalRegexpFilter are turned by convert into anchored, case-insensitive regular
 * expressions. Directories pass straight through while includeDirectories is true. Any other entry
 * must miss the blacklist, then match the additional pattern, then match the main pattern.
 */
package alretor.transfer.client.filechooser.local;

import java.io.FileFilter;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

import alretor.transfer.client.filechooser.TFile;

/**
 * LocalFileFilter
 * 
 */
public class LocalFileFilter implements FileFilter {

	/**
	 * includeDirectories
	 */
	private boolean includeDirectories = true;
	/**
	 * regexpFilter
	 */
	private java.util.regex.Pattern regexpFilter = null;
	
	/**
	 * additionalRegexpFilter
	 */
	private java.util.regex.Pattern additionalRegexpFilter = null;
	
	
	/**
	 * mimeTypeFilter
	 */
	private String mimeTypeFilter = null;

	/**
	 * blacklist
	 */
	private List blacklistFilter = null;
	
	/**
	 * Constructor
	 */
	public LocalFileFilter(){
		super();
	}

	/**
	 * getRegExp
	 * @return
	 */
	public String getRegExp() {
		// Returns the converted regex rather than the wildcard text given to setRegExp, so "*.txt"
		// comes back as "^(.*)\.txt$".
		String ret = null;
		if(regexpFilter!=null){
			ret = regexpFilter.pattern();
		}
		return ret;
	}

	/**
	 * setRegExp
	 * @param filter
	 */
	public void setRegExp(String filter) {
		// A null filter keeps whatever pattern was compiled before, so this setter cannot clear
		// it.
		if(filter!=null){
			regexpFilter = java.util.regex.Pattern.compile(convert(filter), java.util.regex.Pattern.CASE_INSENSITIVE);
		}		
	}

	/**
	 * getAdditionalRegexpFilter
	 * @return
	 */
	public String getAdditionalRegexpFilter() {
		String ret = null;
		if(additionalRegexpFilter!=null){
			ret = additionalRegexpFilter.pattern();
		}
		return ret;
	}

	/**
	 * setAdditionalRegexpFilter
	 * @param filter
	 */
	public void setAdditionalRegexpFilter(String filter) {
		if(filter!=null){
			additionalRegexpFilter = java.util.regex.Pattern.compile(convert(filter), java.util.regex.Pattern.CASE_INSENSITIVE);
		}		
	}


	/**
	 * getBlacklistFilter
	 * @return
	 */
	public List getBlacklistFilter() {
		return blacklistFilter;
	}

	/**
	 * setBlacklistFilter
	 * @param blacklistFilter
	 */
	public void setBlacklistFilter(List blacklistFilter) {
		this.blacklistFilter = blacklistFilter;
	}

	/**
	 * convert
	 * @param str
	 * @return
	 */
	private String convert(String str) {
		String converted = "";
		// Text without wildcards becomes a substring match: "log" is wrapped to "*log*" and so
		// matches "backup.log" or "Logs".
		if(str.indexOf("*")==-1 && str.indexOf("?")==-1){
			str = "*" + str + "*";
		}
		// Only '*', '?' and '.' are rewritten; other characters are copied as they are. For
		// example, "a?.txt" becomes "^a(.)\.txt$".
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case '*':
				converted += "(.*)";
				break;
			case '?':
				converted += "(.)";
				break;
			case '.':
				converted += "\\.";
				break;
			default:
				converted += ch;
			}
		}
		// Because of the anchors, find() in processAccept must match the whole name, not just part
		// of it.
		return "^" + converted + "$";
	}

	/**
	 * setIncludeDirectories
	 * @param includeDir
	 */
	public void setIncludeDirectories(boolean includeDir){
		includeDirectories = includeDir;
	}
	
	/**
	 * isIncludeDirectories
	 * @return
	 */
	public boolean isIncludeDirectories(){
		return includeDirectories;
	}
	
	/**
	 * getMimeType
	 * @return
	 */
	public String getMimeType(){
		return mimeTypeFilter;
	}
	
	/**
	 * setMimeType
	 * @param mimeType
	 */
	public void setMimeType(String mimeType){
		mimeTypeFilter = mimeType;
	}

	
	/**
	 * @see FileFilter#accept(java.io.File)
	 */
	public boolean accept(java.io.File file) {
		// Both accept overloads share processAccept, so the rules are the same whatever the file
		// type.
		return processAccept(file);
	}

	/**
	 * accept for TFile
	 */
	public boolean accept(TFile file) {
		return processAccept(file);
	}
	
	/**
	 * processAccept
	 * @param fObj
	 * @return
	 */
	public boolean processAccept(Object fObj) {
		boolean ret = false;
		// A null object is rejected with false.
		if(fObj!=null){
			// File name
			String fName = null;
			boolean isDirectory = false;
			// Check object type
			if(fObj instanceof alretor.transfer.client.filechooser.storage.document.DocumentFile){
				alretor.transfer.client.filechooser.storage.document.DocumentFile file = (alretor.transfer.client.filechooser.storage.document.DocumentFile)fObj;
				isDirectory = file.isDirectory();
				fName = file.getName();
			}else if(fObj instanceof java.io.File){
				java.io.File file = (java.io.File)fObj;
				isDirectory = file.isDirectory();
				fName = file.getName();
			}else if(fObj instanceof TFile){
				TFile file = (TFile)fObj;
				// 1 = directory
				if(file.getType() == 1){
					isDirectory = true;
				}else {
					isDirectory = false;
				}
				fName = file.getName();
			}
			// By default we accept directories
			if(includeDirectories && isDirectory){
				ret = true;
			} else {
				// Check black list
				if(blacklistFilter!=null && blacklistFilter.size()>0){
					Iterator it = blacklistFilter.iterator();
					String item = null;
					while(it.hasNext()){
						item = (String)it.next();
						if(item.equalsIgnoreCase(fName)){
							return false;
						}
					}
				}
				// Apply additional regexp filter
				if(additionalRegexpFilter != null) {
					Matcher m = additionalRegexpFilter.matcher(fName);
					boolean f = m.find();
					if(!f){
						return false;
					}
				}
				
				// With no main pattern set, any name that survived the earlier checks is accepted.
				if(regexpFilter != null) {
					Matcher m = regexpFilter.matcher(fName);
					ret = m.find();
				}else{
					ret = true;
				}
			}
		}		
		return ret;
	}
		
}
