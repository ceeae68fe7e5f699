package alretor.transfer.client.core;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import alretor.transfer.client.filechooser.TFile;

/**
* File filter to define whether a file should be accepted
*
*/
public class TransferFileFilter {
	
	/**
	 * Public and not final: changing it alters how every filter built afterwards splits its lists.
	 */
	public static String FILTERSEPARATOR = ",";

	private ArrayList whitelist = null;
	private ArrayList blacklist = null;
	private String wfilter = null;
	private String bfilter = null;
	private long maxsize = -1;
	private long minsize = -1;
	private boolean allowhidden = true;
	private String description = null;
	/**
	 * When true, entries are matched against the absolute path instead of the file name.
	 */
	private boolean absolute = false;

	/** 
	 * Creates a file filter for transfer with block/white list, max size constraints, min size constraints and hidden file visibility.
	 *
	 * @param filterbl
	 * @param filterwl
	 * @param maxsize
	 * @param minsize
	 * @param hidden
	 */
	public TransferFileFilter(String filterbl, String filterwl, long maxsize, long minsize, String hidden) {
		super();
		this.wfilter = filterwl;
		this.bfilter = filterbl;
		this.maxsize = maxsize;
		this.minsize = minsize;
		initWhitelist();
		initBlacklist();
		// Hidden files are accepted for null or "accept" in any case; any other value rejects
		// them.
		if(hidden == null || hidden.equalsIgnoreCase("accept")) {
			this.allowhidden = true;
		} else {
			this.allowhidden = false;
		}
	}

	/** 
	 * Creates a file filter for transfer with block/white list, max size constraints and hidden file visibility.
	 *
	 * @param filterbl
	 * @param filterwl
	 * @param maxsize
	 * @param hidden
	 */
	public TransferFileFilter(String filterbl, String filterwl, long maxsize, String hidden) {
		// A minsize of -1 disables the minimum size check.
		this(filterbl, filterwl, maxsize, -1, hidden);
	}

	/** 
	 * Creates a file filter for transfer with list and size constraints
	 *
	 * @param filter
	 * @param maxsize
	 */
	public TransferFileFilter(String filter, long maxsize, String hidden) {
		// The single list is used as the whitelist; no blacklist is applied.
		this(null, filter, maxsize, hidden);
	}

	/** Initializes the blacklist */
	public void initBlacklist() {
		// Re-initialising resets absolute matching, so setAbsoluteCheck must be called again after
		// any init call.
		this.absolute = false;
		if(bfilter != null) {
			blacklist = new ArrayList();
			// StringTokenizer drops empty tokens but keeps spaces, so "*.jpg, *.png" yields "
			// *.png", which never matches.
			StringTokenizer st = new StringTokenizer(bfilter, FILTERSEPARATOR);
			while(st.hasMoreElements()) {
				String token = (String)st.nextElement();
				blacklist.add(token);
			}
		} else {
			blacklist = null;
		}
	}

	/** Initializes the whitelist */
	public void initWhitelist() {
		this.absolute = false;
		if(wfilter != null) {
			whitelist = new ArrayList();
			StringTokenizer st = new StringTokenizer(wfilter, FILTERSEPARATOR);
			while(st.hasMoreElements()) {
				String token = (String)st.nextElement();
				whitelist.add(token);
			}
		} else {
			whitelist = null;
		}
	}

	/** @return true if the TFile is accepted for transfer, false otherwise */
	public boolean accept(TFile f) {
		boolean accept = true;
		// type 1: directory
		if(f.getType() == 1) {
			accept = true;
		} else {
			// Every rule must pass; a blacklist match rejects the file even if the whitelist
			// accepts it.
			accept = (!checkBlacklist(f) && checkWhitelist(f) && checkSize(f) && checkMinSize(f) && checkHidden(f));
		}
		return accept;
	}

	/** @return true if the TFile is accepted for transfer regarding size, false otherwise */
	boolean checkSize(TFile f) {
		// A maxsize of zero or below means no limit; the bound itself is accepted.
		return (maxsize <= 0 || f.getSize() <= maxsize);
	}

	/** @return true if the TFile is accepted for transfer regarding min size, false otherwise */
	boolean checkMinSize(TFile f) {
		return (minsize <= 0 || f.getSize() >= minsize);
	}

	/** @return true if the TFile is accepted for transfer regarding hidden attribute, false otherwise */
	boolean checkHidden(TFile f) {
		return (allowhidden || !f.isHidden());
	}

	/** @return true if the TFile is accepted for transfer regarding whitelist rules, false otherwise */
	boolean checkWhitelist(TFile file) {
		boolean z = true;
		// type 0: regular file
		if (file.getType() == 0) {
			String s = null;
			if(absolute) {
				s = file.getAbsolutePath();
			} else {
				s = file.getName();
			}
			z = checkWhitelist(s);
		}
		return z;
	}

	/** @return false if the TFile is accepted for transfer regarding blacklist rules, true otherwise */
	boolean checkBlacklist(TFile file) {
		boolean z = false;
		// type 0: regular file
		if (file.getType() == 0) {
			String s = null;
			if(absolute) {
				s = file.getAbsolutePath();
			} else {
				s = file.getName();
			}
			z = checkBlacklist(s);
		}
		return z;
	}

	boolean checkBlacklist(String f) {
		return (this.blacklist == null ? false : checkList(this.blacklist, f));
	}

	boolean checkWhitelist(String f) {
		// A null whitelist accepts everything, but one parsed from a string with no tokens is
		// empty and rejects every regular file.
		return (this.whitelist == null ? true : checkList(this.whitelist, f));
	}

	/** @return true if the file matches an entry of the list (or the list is null), false otherwise */
	boolean checkList(List list, String f) {
		if(list != null) {
			boolean found = false;
			for (int j = 0; j < list.size(); j++) {
				String allow = (String) list.get(j);
				String allowName = "";
				String allowExt = "";
				// Both sides split at the last dot: "*.gz" matches "archive.tar.gz", but
				// "*.tar.gz" does not, because its name part is "*.tar". An entry of "*" alone has
				// no dot and only matches a file literally named "*".
				int ind = allow.lastIndexOf(".");
				if (ind != -1) {
					allowName = allow.substring(0, ind);
					allowExt = allow.substring(ind+1, allow.length());
				}
				String fName = "";
				String fExt = "";
				ind = f.lastIndexOf(".");
				if (ind != -1) {
					fName = f.substring(0, ind);
					fExt = f.substring(ind+1, f.length());
				}
				// The "*" wildcard is compared exactly, while the other part is compared ignoring
				// case.
				if(allowName.equals("*") && allowExt.equalsIgnoreCase(fExt)) {
					found = true;
					break;
				} else if(allowExt.equals("*") && allowName.equalsIgnoreCase(fName)) {
					found = true;
					break;
				}
				if(allow.equalsIgnoreCase(f)) {
					found = true;
					break;
				}
			}
			return found;
		}
		return true;
	}

	/** Sets the file filter description */
	public void setDescription(String desc) {
		this.description = desc;
	}

	/** Returns the file filter description */
	public String getDescription() {
		// Falls back to the raw whitelist string, then the raw blacklist string.
		return this.description == null ? (wfilter != null ? wfilter : (bfilter != null ? bfilter : null)) : this.description;
	}

	/** Returns the whitelist */
	public List getWhitelist() {
		return this.whitelist;
	}

	/** Sets the whitelist  */
	public void setWhitelist(ArrayList whitelist) {
		// Replaces the parsed list without touching wfilter, so getDescription still reports the
		// original string.
		this.whitelist = whitelist;
	}

	/** Returns the blacklist */
	public List getBlacklist() {
		return this.blacklist;
	}

	/** Sets the blacklist  */
	public void setBlacklist(ArrayList blacklist) {
		this.blacklist = blacklist;
	}

	public boolean isAbsoluteCheck() {
		return absolute;
	}

	public void setAbsoluteCheck(boolean absolute) {
		this.absolute = absolute;
	}
	
}
