package alretor.s3anywhere.client.filechooser.s3;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.filechooser.CustomFileNameMap;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * S3 Response  Handler implementation (for Directory listing).
 *  
 */
public class ListBucketResultHandler extends DefaultHandler {


	/***************************************************************************
	 * CONSTANTS
	 *  
	 *  
	 **************************************************************************/
  private static final String TAG = ListBucketResultHandler.class.getName();

	public static final String DATEFORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	public static final String LISTBUCKETRESULT = "ListBucketResult";
	public static final String PREFIX = "Prefix";
	public static final String COMMONPREFIXES = "CommonPrefixes";
	public static final String CONTENTS = "Contents";
	public static final String KEY = "Key";
	public static final String LASTMODIFIED = "LastModified";
	public static final String SIZE = "Size";
	public static final String ISTRUNCATED = "IsTruncated";

	/***************************************************************************
	 * ATTRIBUTES
	 **************************************************************************/
	private SimpleDateFormat format = null;
	private boolean storeChars = false;
	private StringBuffer content = null;
	private S3RemoteTFile file = null;
	private List<TFile> files = null;
	private String name = null;
	private String path = null;
	private String size = null;
	private String date = null;
	private String rootFolder = null;
	private boolean simulateFolders = true;
	private boolean removeInfoFiles = true;
  private boolean truncated = false;
  private String lastKey = null;
  private CustomFileNameMap mimeTypes = null;
  private AndroidS3Conf s3Conf = null;

	/***************************************************************************
	 * CONSTRUCTOR
	 **************************************************************************/

  /**
   * Constructor
   * @param s3Conf s3Conf object
   */
  public ListBucketResultHandler(AndroidS3Conf s3Conf) {
		super();
		// Locale.US and UTC make parsing independent of device settings; Z is a literal, so the
		// zone comes only from setTimeZone.
		format = new SimpleDateFormat(DATEFORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		files = new ArrayList<TFile>();
    //Setup mimetypes
    mimeTypes = new CustomFileNameMap();
    mimeTypes.updateMap(Conf.MIMETYPES);
    this.s3Conf = s3Conf;
	}

	/***************************************************************************
	 * PUBLIC METHODS
	 **************************************************************************/

  /**
   * IsTruncated information.
   * @return true if request is truncated.
   */
  public boolean isTruncated() {
    return truncated;
  }

  /**
   * Last key.
   * @return last key.
   */
  public String getLastKey() {
    return lastKey;
  }

  /**
	 * Returns the files list.
	 * @return the files list.
	 */
	public List<TFile> getFiles() {
		return files;
	}

	/**
	 * Flag to enable folder simulation mode (from key paths).
	 * @return the flag for folder simulation mode.
	 */
	public boolean isSimulateFolders() {
		return simulateFolders;
	}

	/**
	 * Flag to enable folder simulation mode (from key paths).
	 * @param simulateFolders the flag for folder simulation mode.
	 */
	public void setSimulateFolders(boolean simulateFolders) {
		this.simulateFolders = simulateFolders;
	}

	/**
	 * @return the removeInfoFiles
	 */
	public boolean isRemoveInfoFiles() {
		return removeInfoFiles;
	}

	/**
	 * @param removeInfoFiles the removeInfoFiles to set
	 */
	public void setRemoveInfoFiles(boolean removeInfoFiles) {
		this.removeInfoFiles = removeInfoFiles;
	}

	/**
	 * Sets the root folder of the current context.
	 * @param parent the parent folder
	 */
	public void setRootFolder(String parent) {
		rootFolder = parent;
	}

	/***************************************************************************
	 * DEFAULTHANDLER METHODS
	 **************************************************************************/
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// The buffer is reset on every start tag, so only leaf element text is kept.
		content = new StringBuffer();
		storeChars = true;
		if (localName.equalsIgnoreCase(CONTENTS)||localName.equalsIgnoreCase(COMMONPREFIXES)) {
			// Reset per entry so values from the previous Contents or CommonPrefixes do not carry
			// over.
			file = null;
			path = null;
			size = null;
			date = null;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
	 */
	public void endElement(String url, String localName, String qName) {

    //Manage tags
		if(localName.equalsIgnoreCase(ISTRUNCATED)){
      if(content!=null){
        // Any value other than "true", in any case, counts as not truncated.
        if(content.toString().equalsIgnoreCase("true")){
          truncated = true;
        }else{
          truncated = false;
        }
      }
		}else if(localName.equalsIgnoreCase(KEY)) {
			if (content != null) {
				path = content.toString();
        // Only Key updates lastKey, so a folder prefix never becomes the last key; after the
        // document it holds the final Contents key.
        lastKey = path;
			}
		} else if (localName.equalsIgnoreCase(PREFIX)) {
			if (content != null) {
				// Top-level Prefix also lands here, but each entry resets path when it opens, so
				// only the entry's own Prefix or Key is used.
				path = content.toString();
			}
		} else if (localName.equalsIgnoreCase(SIZE)) {
			if (content != null) {
				size = content.toString();
			}
		} else if (localName.equalsIgnoreCase(LASTMODIFIED)) {
			if (content != null) {
				date = content.toString();
			}
		} else if (localName.equalsIgnoreCase(CONTENTS)
				||localName.equalsIgnoreCase(COMMONPREFIXES)) {
			// 0: file, 1: folder
			int type = 0;
			Date d = parseDateTimeUTC(date);
			// Stays -1 when the date is missing or fails to parse; CommonPrefixes entries carry no
			// LastModified.
			long lastModified = -1L;
			if (d != null) {
				lastModified = d.getTime();
			}

			//Check rootFolder
			if (simulateFolders) {
				// Mantain root path
				if (!path.startsWith("/")) {
					// A leading slash keeps the path comparable with rootFolder.
					path = "/" + path;
				}
				// Check root path
				if (rootFolder == null || rootFolder.equals("")) {
					name = path.substring(1);
				} else if (!path.startsWith(rootFolder)) {
					name = path;
				} else {
					// rootFolder must end with "/": with "/photos", the key "/photos/a.jpg" gives
					// "/a.jpg", the slash is found at 0, the name becomes empty and the entry is
					// dropped.
					name = path.substring(rootFolder.length(), path.length());
				}
				// Folder simulation
				int ind = name.indexOf("/");
				if (ind >= 0) {
					type = 1;
					name = name.substring(0, ind);
					path = ((rootFolder == null || rootFolder.equals("") ? "/" : rootFolder) + name + "/");
				}

				// Mantain only one version of the folder (first one)
				if (file == null && name.length() > 0) {
					// TFile
					file = new S3RemoteTFile(path, name, lastModified, getLong(size), type);
					// Synchronization folder
					boolean allowed = true;
					if (s3Conf != null){
						s3Conf.checkSyncFolder(file, null);
					}

					// Set correct mime type and icon from file name
					if (type == 0) {
						// Folders get no mime type or icon from their name.
						file.setMimeType(mimeTypes.getContentTypeFor(file.getName()));
						file.setIcon(mimeTypes.getIconFor(file.getMimeType()));
					}

					// Several keys under one folder yield the same folder name; only the first
					// entry with that name and type is kept.
					if (null==isInList(files, file)) {

						// Mantain info file for folder
						if (removeInfoFiles) {
							// A file entry named like this folder is replaced by the folder, which
							// takes over its last-modified time; for a file entry the lookup
							// always returns null.
							TFile infoFile = checkVirtualFolderInfo(files, file);
							if (infoFile == null) {
								if (allowed) {
									files.add(file);
								}
							} else {
								// restore last modified date
								file.setLastModified(infoFile.getLastModified());
								if (allowed) {
									files.add(file);
								}
								// Removed after the add, so the folder ends up at the end of the
								// list, not at the old entry's position.
								files.remove(infoFile);
							}
						} else {
							// No folder management
							if (allowed) {
								files.add(file);
							}
						}
					}
				}
			} else {
				// No folder simulation
				if (file == null) {
					// Without simulation the full key is both path and name: no leading slash is
					// added and duplicates are not checked.
					name = path;
					// TFile
					file = new S3RemoteTFile(path, name, lastModified,
							getLong(size), type);
					// Synchronization folder
					boolean allowed = true;
					if (s3Conf != null){
						s3Conf.checkSyncFolder(file, null);
					}
					// Set correct mime type and icon from file name
					file.setMimeType(mimeTypes.getContentTypeFor(file.getName()));
					file.setIcon(mimeTypes.getIconFor(file.getMimeType()));
          if (allowed) {
						files.add(file);
					}
				}
			}
		}
		//Reinit parsing variable
		storeChars = false;
	}

  /**
   * Returns the first entry with the same name and type, or null.
   */
  private TFile isInList(List<TFile> list, TFile cFile) {
    TFile ret=null;
    if (cFile!=null&&list!=null){
      Iterator<TFile> it= list.iterator();
      TFile selected=null;
      while(it.hasNext()){
        selected= it.next();
        String cName=cFile.getName();
        String name=selected.getName();
        if (cName!=null&&name!=null) {
          if (cFile.getType()==selected.getType()&&cName.equals(name)) {
            ret=selected;
            break;
          }
        }
      }
    }
    return ret;
  }

  /**
   * For a folder, returns the first file entry with the same name; null for non-folders or when
   * there is no match.
   */
  private TFile checkVirtualFolderInfo(List<TFile> list, TFile cFolder) {
		TFile ret=null;
		if (cFolder!=null&&list!=null){
			if (cFolder.getType()==1){
				Iterator<TFile> it= list.iterator();
				TFile selected=null;
				while(it.hasNext()){
					selected= it.next();
					String fName=cFolder.getName();
					String name=selected.getName();
					if (fName!=null&&name!=null) {
						if (selected.getType()==0) {
							if (fName.equals(name)) {
								ret = selected;
								break;
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#characters(char[], int, int)
	 */
	public void characters(char[] ch, int start, int length) {
		// Text may arrive in several chunks, so it is appended.
		if (storeChars && content != null) {
			content.append(new String(ch, start, length));
		}
	}

	/***************************************************************************
	 * PRIVATE METHODS
	 **************************************************************************/
	/**
	 * Converts size as String to long.
	 * @param value Size value as String.
	 * @return the Long value.
	 */
	private long getLong(String value) {
		// -1 for a missing or non-numeric size, such as CommonPrefixes entries, which have no
		// Size; parse failures are logged.
		long lvalue = -1L;
		if (value != null) {
			try {
				lvalue = Long.parseLong(value);
			} catch (NumberFormatException e) {
        LogHelper.e(TAG, e.getMessage(), e);
      }
		}
		return lvalue;
	}

	/**
	 * Parse date as String to Date
	 *
	 * @param dateStr
	 *            Date String with DATEFORMAT format.
	 * @return the Date.
	 */
	public Date parseDateTimeUTC(String dateStr) {
		// Returns null when the text is missing or unparseable; a value without the .SSS
		// millisecond part does not match the pattern and fails.
		Date d = null;
		if (dateStr != null) {
			try {
				d = format.parse(dateStr);
			} catch (ParseException e) {
        LogHelper.e(TAG, e.getMessage(), e);
      }
		}
		return d;
	}

}
