/*
 * Turns an S3 bucket-listing XML response into FileEntry items as a SAX parser walks it. Leaf
 * elements such as Key, Prefix, Size and LastModified are buffered into fields, and each closing
 * Contents or CommonPrefixes turns those fields into at most one TransferFileItem. In recursive
 * mode a key is cut to its first path segment below the request prefix, so deeper objects collapse
 * into one folder entry per name; otherwise each key becomes a file entry as it stands.
 * IsTruncated and the last Key are kept for the caller. setRecursive and setRequestPrefix must be
 * called before parsing, because endElement reads them.
 */
package alretor.s3anywhere.s3api;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.MimeTypes;

public class ListBucketHandler extends DefaultHandler  {
	private static final String	TAG =ListBucketHandler.class.getName();
	
	private static final String AWS_DATE_FORMAT="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
    /**
     * Parses in UTC with a US locale; SimpleDateFormat is not thread-safe, and each handler builds
     * its own.
     */
    private SimpleDateFormat dateFormat	=	null;
	
	private boolean		    capturing	= 	false;
	private StringBuffer 	textBuffer	=	null;
	
	private TransferFileItem 	currentEntry=	null;
	private List<FileEntry>	entries		=	null;
	
	private String	currentName			=	null;
	private String	currentKey			=	null;
	private String 	sizeText			=	null;
	private String 	lastModifiedText	=	null;	
	private String 	requestPrefix		=	null;
	
	/**
	 * True by default: one entry per immediate child of the prefix. False: one file entry per key.
	 */
	private boolean		recursive		=	true;
	/**
	 * Always true here, so a new folder replaces a file entry that has the same name.
	 */
	private boolean		replaceExisting	=	true;
	
	private boolean		truncated		= false;
	private String		lastKey			= null;	
	
	private MimeTypes	mimeTypes		=	null;
	
	private S3ProfileSettings listener	= 	null;

	/*
	 * Constructors
	 */
	public ListBucketHandler(S3ProfileSettings listener) {
		this.dateFormat= new SimpleDateFormat(AWS_DATE_FORMAT, Locale.US);
		this.dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		this.entries= new ArrayList<FileEntry>();
		this.mimeTypes= new MimeTypes();
		this.mimeTypes.loadExtensionMap(AppUtils.MIME_TYPES);
		this.listener	=	listener;
	}

	// For a folder entry (type 1), finds a file entry (type 0) with the same name
	private FileEntry findMatchingFile(List<FileEntry> items, FileEntry fileEntry) {
		if(fileEntry!=null && items!=null) {
			if(fileEntry.getType()==1) {
				for(Iterator<FileEntry> it=items.iterator();it.hasNext();) {
					FileEntry entry = (FileEntry)it.next();
					String entryName = fileEntry.getName();
					String name2 = entry.getName();
					if(entryName!=null&&name2!=null) {
						if(entry.getType()==0) {
					    	if(entryName.equals(name2)) {
					    		return entry;
					    	}
						}
					}
				}
			}
		}
		return null;
	}
	/**
	 * Returns the first entry with the same name and the same type, so a file and a folder sharing
	 * a name count as different; this stops a repeated folder name from being added twice.
	 */
	private FileEntry findExistingEntry(List<FileEntry> items, FileEntry fileEntry) {
		if(fileEntry==null||items==null) return null;
		for(Iterator<FileEntry> it=items.iterator();it.hasNext();) {
			FileEntry entry = (FileEntry)it.next();
			String entryName = fileEntry.getName();
			String name2 = entry.getName();
			if(entryName!=null&&name2!=null) {
				if(fileEntry.getType()==entry.getType()) {
			    	if(entryName.equals(name2)) {
			    		return entry;
			    	}
				}
			}
		}
		return null;
	}
	/**
	 * Returns -1 when Size is missing, as in CommonPrefixes, or when its text is not a whole
	 * number (logged).
	 */
	private long parseLength(String sizeStr) {
		if(sizeStr!=null) {
			try {
				return Long.parseLong(sizeStr);
			} catch (NumberFormatException e) {
				Logger.error(TAG, e.getMessage(),e);
			}
		}
		return -1;
	}
	
	/**
	 * Returns null when the text is missing or fails to parse (logged). A 20-character value
	 * shaped yyyy-MM-ddTHH:mm:ssZ keeps its first 19 characters and gains .000Z, giving the 24
	 * characters the format needs.
	 */
	public Date parseDate(String dateStr) {
		if(dateStr!=null) {
			try {
				// S3-compatible servers such as S3Proxy leave out the milliseconds
				if(dateStr.length()==20) {
					dateStr = dateStr.substring(0, 19)+".000Z";
				}
				return dateFormat.parse(dateStr);
			} catch (ParseException e) {
				Logger.error(TAG, e.getMessage(),e);
			}
		}
		return null;
	}
	/*
	 * Getters and setters
	 */
	public List<FileEntry> getEntries() {
		return this.entries;
	}

	public void setRecursive(boolean recursive) {
		this.recursive = recursive;
	}
	
	/**
	 * The most recent Key text, so once parsing ends it is the last object key; CommonPrefixes
	 * never update it.
	 */
	public String getLastKey() {
		return this.lastKey;
	}
	
	public void setRequestPrefix(String requestPrefix) {
		this.requestPrefix = requestPrefix;
	}
	
	public boolean isTruncated() {
		return truncated;
	}

	/*
	 * SAX implementation
	 */
	public void characters(char ch[], int start, int length) {
		// Text can arrive in several chunks per element, so it is appended rather than assigned.
		if(this.capturing & this.textBuffer!=null) {
			this.textBuffer.append(new String(ch, start, length));
		}
	}
	
	public void endElement(String namespaceURI, String localName, String qName) {
		if(localName.equalsIgnoreCase("IsTruncated")) {
			if(this.textBuffer!=null) {
				// Any text other than true, ignoring case, counts as not truncated.
				if(this.textBuffer.toString().equalsIgnoreCase("true")) {
					this.truncated =	true;
				} else {
					this.truncated =	false;
				}
			}
		} else
		if(localName.equalsIgnoreCase("Key")) {
			if(this.textBuffer!=null) {
				this.currentKey = this.textBuffer.toString();
				this.lastKey = this.currentKey;
			}
		} else if(localName.equalsIgnoreCase("Prefix")) {
			if(this.textBuffer!=null) {
				this.currentKey = this.textBuffer.toString();
			}
		} else if(localName.equalsIgnoreCase("Size")) {
			if(this.textBuffer!=null) {
				this.sizeText = this.textBuffer.toString();
			}
		} else if(localName.equalsIgnoreCase("LastModified")) {
			if(this.textBuffer!=null) {
				this.lastModifiedText = this.textBuffer.toString();
			}		
		} else if(localName.equalsIgnoreCase("Contents") || localName.equalsIgnoreCase("CommonPrefixes")) {
			boolean isFolder = false;
			long lastmod = -1;
			// A missing or unparsable LastModified leaves lastmod at -1.
			Date lastModDate = this.parseDate(this.lastModifiedText);
			if(lastModDate!=null) {
				lastmod = lastModDate.getTime();
			}
			if(this.recursive) {
				// Test which level we are
				if(!this.currentKey.startsWith("/")) {
					// Normalized to a leading slash before it is compared with requestPrefix.
					this.currentKey="/"+this.currentKey;
				}
				this.currentName=this.currentKey;
				// Example: with requestPrefix /photos/, key photos/2020/a.jpg becomes
				// /photos/2020/a.jpg and then currentName 2020/a.jpg; the slash at index 4 makes
				// it folder 2020 with key /photos/2020/. A key outside the prefix keeps its
				// leading slash, so its first segment is empty and no entry is made.
				if(this.requestPrefix!=null  && !this.requestPrefix.equals("")) {
					if(this.currentKey.startsWith(this.requestPrefix)) {
						this.currentName = this.currentKey.substring(this.requestPrefix.length(),this.currentKey.length());
					} 
				}
				int subIndex = this.currentName.indexOf("/");
				if(subIndex>=0) {
					this.currentName=this.currentName.substring(0, subIndex);
					isFolder = true;
					this.currentKey=(this.requestPrefix!=null ? this.requestPrefix : "")+this.currentName+"/";
				}
				// An empty name, as for a key equal to the prefix itself, makes no entry.
				// currentEntry is reset only in startElement, so each block yields at most one
				// entry.
				if(this.currentEntry==null && this.currentName.length()>0) {
					this.currentEntry = new TransferFileItem(this.currentKey, this.currentName, lastmod, this.parseLength(this.sizeText), isFolder?1:0);
					if(listener!=null) {
						listener.updateSyncStatus(this.currentEntry, null);
					}
					if(!isFolder) {
						// Mime type and icon come from the file name; folders get neither.
						this.currentEntry.setMimeType(this.mimeTypes.getContentTypeFor(this.currentEntry.getName()));
						this.currentEntry.setIconResId(this.mimeTypes.getIconResource(this.currentEntry.getMimeType()));
					}
					// Continuing the example, photos/2020/b.jpg again yields folder 2020, which is
					// found here and not added a second time.
					FileEntry existingEntry = this.findExistingEntry(this.entries, this.currentEntry);
					if(existingEntry==null) {
						if(this.replaceExisting) {
							FileEntry matchEntry = this.findMatchingFile(this.entries, this.currentEntry);
							if(matchEntry!=null) {
								// The folder takes over the file's modification time and the file
								// entry is removed, leaving one item for that name.
								this.currentEntry.setLastModified(matchEntry.getModified());
								this.entries.add(this.currentEntry);
								this.entries.remove(matchEntry);
							} else {
								this.entries.add(this.currentEntry);
							}
						} else {
							this.entries.add(this.currentEntry);
						}
					}
				}
			} else {
				if(this.currentEntry==null) {
					// Non-recursive: the full key is the name, every item is a file (type 0) and
					// no duplicate check is made.
					this.currentName=this.currentKey;
					this.currentEntry = new TransferFileItem(this.currentKey, this.currentName, lastmod, this.parseLength(this.sizeText), 0);
					if(listener!=null) {
						listener.updateSyncStatus(this.currentEntry, null);
					}
					this.currentEntry.setMimeType(this.mimeTypes.getContentTypeFor(this.currentEntry.getName()));
					this.currentEntry.setIconResId(this.mimeTypes.getIconResource(this.currentEntry.getMimeType()));
					this.entries.add(this.currentEntry);
				}
			}
		}
		// Reset capture state
		this.capturing = false;
	}
	public void startElement(String namespaceURI, String localName, String qName, Attributes attrs) {
		// Every element starts a fresh buffer, so a leaf's text is exactly what arrives between
		// its own tags.
		this.textBuffer = new StringBuffer();
		this.capturing = true;
		if(localName.equalsIgnoreCase("Contents") || localName.equalsIgnoreCase("CommonPrefixes")) {
			// Clears per-item state so values from the previous item cannot carry over; a missing
			// Size or LastModified then yields -1.
			this.currentEntry = null;
			this.currentKey = null;
			this.sizeText = null;
			this.lastModifiedText = null;
		}
	}
}
