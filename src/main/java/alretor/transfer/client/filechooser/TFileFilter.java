/*
 * Decides whether a TFile is shown, using an optional folders-only type and two comma-separated
 * pattern lists. Each setter stores the raw filter string and re-parses it at once into a list of
 * trimmed tokens. isAccepted then rejects regular files in folders-only mode, regular files that
 * match no whitelist pattern, and files or directories that match any blacklist pattern. checkList
 * does the matching, ignoring case, against either the file name or its absolute path, depending
 * on the absolute flag.
 */
package alretor.transfer.client.filechooser;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class TFileFilter {
	
	/**
	 * Read only while a list is parsed, so a change affects lists set afterwards, not lists
	 * already parsed.
	 */
	public static String FILTERSEPARATOR = ",";
	
	public static final int TYPE_ALL = 0;
	public static final int TYPE_FOLDER = 1;
	
	private int type = TFileFilter.TYPE_ALL; 
	
	private ArrayList<String> blacklist = null;
	private ArrayList<String> whitelist = null;
	
	private String bfilter = null; 
	private String wfilter = null;
	private boolean absolute = false;

	public int getType(){
		return this.type;
	}
	
	public void setType(int type){
		this.type = type;
	}
	
	public String getBlacklist(){
		return this.bfilter;
	}
	
	/**
	 * Passing null drops the parsed list, so checkBlacklist then blocks nothing.
	 */
	public void setBlacklist(String bfilter){
		this.bfilter = bfilter;
		initBlacklist();
	}
	
	public String getWhitelist(){
		return this.wfilter;
	}
	
	public void setWhitelist(String wfilter){
		this.wfilter = wfilter;
		initWhitelist();
	}
	
	/**
	 * StringTokenizer skips empty tokens, so "*.exe,,*.dll" yields two patterns, and trim lets ",
	 * " separators work. Parsing also resets absolute to false, so matching goes back to bare
	 * names whenever either list is replaced.
	 */
	protected void initBlacklist(){
		this.absolute = false;
		if (bfilter != null){
			this.blacklist = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(this.bfilter, FILTERSEPARATOR);
			while (st.hasMoreElements()){
				 String token = (String)st.nextElement();
				 blacklist.add(token.trim());
			}
		}else{
			blacklist = null;
		}
	}
	
	protected void initWhitelist(){
		this.absolute = false;
		if (wfilter != null){
			this.whitelist = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(this.wfilter, FILTERSEPARATOR);
			while (st.hasMoreElements()){
				 String token = (String)st.nextElement();
				 whitelist.add(token.trim());
			}
		}else{
			whitelist = null;
		}
	}
	
	/**
	 * Directories and other non-zero types pass untouched; only regular files must match a
	 * whitelist pattern.
	 */
	boolean checkWhitelist(TFile file){
		boolean z = true;
		// Type 0: regular file
		if (file.getType() == 0){
			String s =null;
			if (absolute){
				s = file.getAbsolutePath();
			}else{
				s = file.getName();
			}
			z = checkWhitelist(s);
		}
		return z;
	}
	
	boolean checkBlacklist(TFile file){
		boolean z = false;
		// Type 0: regular file, type 1: directory
		if (file.getType() == 0 || file.getType() == 1 ){
			String s =null;
			if (absolute){
				s = file.getAbsolutePath();
			}else{
				s = file.getName();
			}
			z = checkBlacklist(s);
		}
		return z;
	}
	
	boolean checkBlacklist(String f){
		return (blacklist == null)?false:checkList(blacklist, f);
	}
	
	boolean checkWhitelist(String f){
		return (whitelist == null)?true:checkList(whitelist, f);
	}
	
	/**
	 * Each pattern is split at its last dot into a name and an extension. The file is split at its
	 * last dot, or at its first dot when the pattern's name part is empty. A pattern matches on a
	 * "*" name with an equal extension, on a "*" extension with an equal name, or on the whole
	 * string, always ignoring case. Example: "*.exe" matches "setup.EXE". ".*" splits ".profile"
	 * at index 0 into an empty name and so matches it, but not "a.txt".
	 */
	boolean checkList(List<String> list, String f){
		if (list != null){
			boolean z = false;
			for (int j=0 ; j < list.size() ; j++){
				String allow = list.get(j);
				String allowName = "";
				String allowExt = "";
				int ind = allow.lastIndexOf(".");
				if (ind != -1){
					allowName = allow.substring(0, ind);
					allowExt = allow.substring(ind + 1,allow.length());
				}
				String fName = null;
				String fExt = "";
				if (allowName.length() == 0){
					ind = f.indexOf(".");
				}else{
					ind = f.lastIndexOf(".");
				}
				if (ind != -1){
					fName = f.substring(0, ind);
					fExt = f.substring(ind + 1,f.length());
				}else{
					fName = f;
				}
				
				if (allowName.equals("*") && allowExt.equalsIgnoreCase(fExt)){
					return true;
				}
				if (allowExt.equals("*") && allowName.equalsIgnoreCase(fName)){
					return true;
				}
				if (allow.equalsIgnoreCase(f)){
					return true;
				}
			}
			return z;
		}else{
			return true;
		}
	}
	
	/**
	 * All three checks run and any of them can clear ret, so a file that passes the whitelist is
	 * still rejected when the blacklist also matches.
	 */
	public boolean isAccepted(TFile file){
		boolean ret = true;
		if (type == TYPE_FOLDER && (file.getType() == 0)){
			ret = false;
		}
		// Check the whitelist
		if (wfilter != null && !checkWhitelist(file)){
			ret = false;
		}
		// Check the blacklist
		if (bfilter != null && checkBlacklist(file)){
			ret = false;
		}
		return ret;
	}

}
