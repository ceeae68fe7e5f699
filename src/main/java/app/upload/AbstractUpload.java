/*
 * Prepares files for upload and reports on that work: it flattens and checks the chosen files,
 * computes CRC32 or MD5 checksums, and zips or gzips files and folders, leaving the transfer
 * itself to subclasses through startTransfer. Interface setters store configuration into fields,
 * and initialize turns some of them into FileFilter2 rules, a buffer size and an optional
 * Transformer loaded by class name. collectSelectedFiles expands folders with collectFiles and
 * runs validateFile on each file; compressEntry and compressFolder write archives through
 * fileManager, and the checksum methods read through updateChecksum. Three lists receive events:
 * observers gets progress and errors, listeners gets overwrite refusals, and checksumListeners
 * gets hash events. Call setLogger and setFileManager first, then initialize, before any
 * validation, hashing or compression.
 */
package app.upload;

import app.crypto.AppUtils;
import app.crypto.Logger;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Each interface setter below stores its argument into one field, noted beside it, and the getters
 * read those fields.
 */
public abstract class AbstractUpload implements TransferController {
	
	/*
	 * Constants
	 */
	private static final String TAG = AbstractUpload.class.getName();
	/* Default buffer size */
	public static int bufferSize = 4096;
	/* Default archive extension */
	public static String archiveExtension = "zip";
	/* Default gzip extension */
	public static String gzipExtension = "gz";
		
	/* Selected files list */
	private ArrayList selectedFiles = new ArrayList();	
	/* Listeners reference */
	private ArrayList listeners = new ArrayList();
	/* Observers references */
	private ArrayList observers = new ArrayList();	
	/* Checksum listeners */
	private ArrayList checksumListeners = new ArrayList();
	
	/*
	 * Members
	 */	
	/* List of files to upload */
	private List<FileEntry> files = null;
	/* Selected names */
	private List selectedNames = null;	
	/* User data object */
	private Object userData = null;
	/* Temporary directory */
	private String tempDirectory = null;
	/* Min size property */
	private long minSize = -1;
	/* Max size property */
	private long maxSize = -1;		
	/* Files property */
	private long maxFiles = -1;
	/* Depth property */
	private long maxDepth = -1;
	/* Split size property */
	private long splitSize = -1;
	/* Block size property */
	private long blockSize = -1;	
	/* Progress interval property */
	private int progressInterval = 0;
	/* Log level */
	private int logLevel = 2;	
	/* Include extensions */
	private String includedExtensions = null;
	/* Exclude extensions */
	private String excludedExtensions = null;
	/* Skip extensions */
	private String skipExtensions = null;
	/* Archive name */
	private String archiveName = null;
	/* Archive max compressed size */
	private long maxCompressedSize = -1;
	/* url template */
	private String template = null;	
	/* Destination path */
	private String destinationPath = null;
	/* Resume ID */
	private String resumeId = null;
	/* Upload ID */
	private String uploadId = null;
	/* Error treatment mode */
	private String errorMode = null;
	/* Response headers */
	private HashMap responseHeaders = null;
	/* Charset */
	private String charset = null;
	/* Form field name */
	private String formFieldName = null;
	/* Target folder */
	private String targetFolder = null;
	/* Current file */
	private FileEntry currentFile = null;	
	/* File name mode */
	private String fileNameMode = null;
	/* Zip on fly property */
	private String zipOnFly = null;
	/* User name property */
	private String userName = null;
	/* Password property */
	private String password = null;
	/* URL */
	private URL url = null;	
	/* Filter class name property */
	private String filterClassName = null;	
	/* Filter instance reference */
	private Transformer filter = null;	
	/* Config instance reference */
	private AppUtils config = null;
	/* Rules parser */
	private FileFilter2 rules = null;
	/* Excluded file parser */
	private FileFilter2 skipRules = null;
	/* File Manager reference */
	protected FileSystem fileManager = null;
	/* Archive file manager reference */
	protected FileSystem archiveFileManager = null;
	/* Enabled property */
	private boolean enabled = true;
	/* Elapsed time property */
	private long elapsedTime = -1;
	/* Connection status property */
	private int retryCount = 0;
	/* Cancel status property */
	protected boolean cancelled = false;
	
	/*
	 * Constructor
	 */		
	public AbstractUpload () {
		files = null;
		selectedNames = null;		
		/* Params */
		url = null;
		tempDirectory = null;
		errorMode = null;
		template = null;
		destinationPath = null;
		resumeId = null;
		uploadId = null;
		fileNameMode = null;
		zipOnFly = null;
		userName = null;
		password = null;
		filterClassName = null;
		filter = null;
		/* Listeners */
		listeners = new ArrayList();
		selectedFiles = new ArrayList();
		observers = new ArrayList();
		new ArrayList();
		new ArrayList();
		checksumListeners = new ArrayList();		
		// These defaults stay until setPassword replaces charset or setPrefix replaces
		// formFieldName.
		this.charset = "ISO-8859-1";
		this.formFieldName = "uploadfile";
		this.rules = null;
		this.skipRules = null;
		this.fileManager = null;
		this.archiveFileManager = null;
		this.currentFile = null;
		this.cancelled = false;		
	}	
	
	/*
	 * Methods
	 */
	
	public List getObservers() {
		// Returns the live list, so callers add ProgressListener instances to it; every progress
		// and error method casts each element to ProgressListener.
		return observers;
	}
	
	public String getCharset() {
		return this.charset;
	}	

	public long getMaxDepth() {
		return maxDepth;
	}
	
	public long getMinSize() {
		return minSize;
	}

	public String getDestinationPath() {
		return destinationPath;
	}

	public String getFieldName() {
		return formFieldName;
	}
	
	public String getPassword() {		
		// Read again on every call, overwriting any value given to setEncoding: the 'password'
		// property first, then the bundle string of the same key if buildSignedRequest yields
		// null, with placeholders resolved last. Needs config from setLogger.
		password = config.buildSignedRequest(config.getProperty("password"));			
		if (password == null) {
			password = config.buildSignedRequest(config.getBundleString("password"));			
		}		
		if (password != null) {
			password = config.resolvePlaceholder(password);
		}
		return password;
	}

	public String getErrorMode() {
		return errorMode;
	}

	public AppUtils getRawConf() {
		return config;
	}	
	
	public String getResumeId() {
		// Reads 'resume' from config on each call; setCookie writes that property, so an id stored
		// there comes back here.
		this.resumeId = this.config.getProperty("resume");
		return resumeId;
	}	

	public int getProgressInterval() {
		return progressInterval;
	}

	public int getLogLevel() {
		return logLevel;
	}	

	public String getTargetFolder() {
		return targetFolder;
	}

	public FileEntry getCurrentFile() {
		return currentFile;
	}
	
	public URL getUrl() {
		return url;
	}

	public List getFiles() {
		return files;
	}

	public List getSelectedFiles() {
		return selectedFiles;
	}
	
	public List getSelectedNames() {
		return selectedNames;
	}
	
	public String getTemplate() {
		// Each call replaces the value stored by setProxy with the config 'template' property.
		this.template = config.getProperty("template");
		return template;
	}

	public long getBlockSize() {
		return blockSize;
	}
	
	public String getTempDirectory() {
		return tempDirectory;
	}

	public String resolveTempDirectory() {
		// A null setting returns null without logging; the keyword 'javatmpdir' maps to the JVM
		// temp folder; any other path is created if missing, and a failed mkdirs gives null, so
		// compressEntry writes beside the source instead.
		String tmpPath = getTempDirectory();
		if (tmpPath != null) {
			if (tmpPath.equals("javatmpdir")) {
				tmpPath = System.getProperty("java.io.tmpdir");
			}
			else {
				File ft = new File(tmpPath);
				if (!ft.exists()) {
					// Try make dir
					boolean success = ft.mkdirs();
					if (!success) {
						tmpPath = null;
					}
				}				
			}			
			Logger.debug(TAG, "Temporary folder : " + tmpPath);
		}
		return tmpPath;		
	}	

	public long computeCrc32(FileEntry file,long size) {
		// A negative size hashes the whole file. Checksum listeners get the algorithm name first,
		// then the unsigned 32-bit value as a decimal string.
		CRC32 crc = new CRC32();				
		notifyHashStart("CRC32");
		updateChecksum(file, size, crc);
		long crcValue = crc.getValue();
		notifyChecksum(String.valueOf(crcValue));
		return crcValue;
	}

	public byte[] computeMd5(FileEntry file, long size) {
		MessageDigest md = null;
		byte[] digestValue = null;
		try {
			// If MD5 is missing from the runtime, the error is only logged and null is returned,
			// with no checksum notification.
			md = MessageDigest.getInstance("MD5");
			notifyHashStart("MD5");
			this.updateChecksum(file, size, md);
			digestValue = md.digest();
			notifyChecksum(toHex(digestValue).toLowerCase());

		} catch (NoSuchAlgorithmException e) {
			Logger.error(TAG, e.getMessage());
		}	
		return digestValue;
	}

	public String getUserName() {		
		// Same lookup as getPassword with the 'username' key; it overwrites whatever
		// setCertificate stored.
		userName = config.buildSignedRequest(config.getProperty("username"));			
		if (userName == null) {
			userName = config.buildSignedRequest(config.getBundleString("username"));			
		}		
		if (userName != null) {
			userName = config.resolvePlaceholder(userName);
		}
		return userName;
	}
	
	protected void updateChecksum(FileEntry file, long size, Object o) {
		InputStream input = null;
		long totalRead = 0;
		try {			
			int length;
			// maxBytes caps the bytes hashed. A negative size becomes the file size plus one, a
			// bound a file of that size never reaches, so every byte is hashed.
			long maxBytes = size;
			//Define max size
			if (maxBytes < 0) {
				maxBytes = file.getSize() + 1;			
			}
			byte[] ckbuffer = new byte[1024];
			//Open Readers
			input =  new BufferedInputStream(fileManager.openInput(file));					
			//Read and update checksums
			while ((length = input.read(ckbuffer)) > 0) {										
				totalRead += length;					
				// Example with size 1500: the first 1024-byte read makes totalRead 1024, below the
				// cap, so all of it is hashed; the second makes it 2048, so only 1024 - 548 = 476
				// bytes are hashed and the loop stops at exactly 1500.
				if (totalRead < maxBytes) {
					if (o instanceof CRC32) {
						((CRC32) o).update(ckbuffer,0,length);
					}
					else if (o instanceof MessageDigest) {
						((MessageDigest) o).update(ckbuffer,0,length);
					}
				}
				else {
					if (o instanceof CRC32) {
						((CRC32) o).update(ckbuffer,0,length - (int) (totalRead - maxBytes));
					}
					else if (o instanceof MessageDigest) {
						((MessageDigest) o).update(ckbuffer,0,length - (int) (totalRead - maxBytes));
					}
					break;
				}
			}
		}
		catch (IOException e) {				
			// A read failure is only logged; the checksum keeps the bytes fed before it, and the
			// caller still reads its value.
			Logger.error(TAG, e.getMessage());			
		}
		finally {
			if (input != null) {
				try {
					input.close();
				}
				catch(IOException e){	}
			}
		}		
	}

	/**
	 * A positive counter signals a name clash, and then the destinationPath field, not the
	 * parameter, picks the rename mode and must be non-null. Otherwise the parameter is a template
	 * with placeholders and an optional regex filter. A null return tells the caller to abort.
	 */
	public String resolveFileName(String orig, String destinationPath, int counter) {			
		String converted = orig;			
		String suffix = "";
		String prefix = "";
		String name = orig;
		String shortName = orig;				
		// For 'report.v2.txt', name is 'report.v2' and suffix '.txt' from the last dot, and
		// shortName is 'report' from the first dot. A leading dot at position 0 leaves all three
		// as orig.
		int pos = orig.lastIndexOf(".");
		if (pos > 0) {
			name = orig.substring(0,pos);
			suffix = orig.substring(pos,orig.length());
		}
		pos = orig.indexOf(".");
		if (pos > 0) {
			shortName = orig.substring(0,pos);
		}		
		if (counter > 0 && !getDestinationPath().equalsIgnoreCase("false")) {								
			if (getDestinationPath().equalsIgnoreCase("indexrename")) {					
				// With indexrename and counter 3, 'report.v2.txt' becomes 'report.v2_3.txt';
				// timerename puts the current millisecond time in place of the counter.
				prefix = "_" + counter;
				converted = name + prefix + suffix;
			}								
			else if (getDestinationPath().equalsIgnoreCase("timerename")) {					
				prefix = "_" + System.currentTimeMillis();
				converted = name + prefix + suffix;
			}
			else {
				// Unknown rename mode
				converted = null;
			}
		}
		else {
			// Mode 'false' forbids overwriting: each TransferObserver in the listeners list gets
			// an error.
			if (counter > 0 && getDestinationPath().equalsIgnoreCase("false")) {
				// Exit
				Iterator observers = this.getListeners().iterator();
				// Alert listeners
				while (observers.hasNext()) {
					TransferObserver observer = (TransferObserver) observers.next();
					TransferException exception = new TransferException("overwrite not allowed");
					observer.onError(exception);
				}
				Logger.info(TAG, "Upload failed : Overwrite not allowed");
				//Abort upload
				return null;
			}
			else if (destinationPath != null){
				if (destinationPath.length() > 0) {					
					String filter = null;
					// A trailing '|:regex=...' is split off so it filters the expanded name; a
					// value that is only ':regex=...:' filters orig with no template.
					pos = destinationPath.indexOf("|" + ":regex=");
					if (pos > 0) {
						filter = destinationPath.substring(pos + 1,destinationPath.length());
						destinationPath = destinationPath.substring(0,pos);					
					}
					else {	
						if (destinationPath.startsWith(":regex=") && destinationPath.endsWith(":")) {
							filter = destinationPath;
							destinationPath = null;
						}				
					}					
					// Convert filename
					if (destinationPath != null) {
						// replaceAll reads '$' in a replacement as a group reference, so each '$'
						// becomes '\$' and is inserted as a literal '$' below.
						if (orig.indexOf("$") > -1) {
							orig = orig.replaceAll("\\$", "\\\\\\$");
						}
						if (suffix.indexOf("$") > -1) {
							suffix = suffix.replaceAll("\\$", "\\\\\\$");
						}
						if (name.indexOf("$") > -1) {
							name = name.replaceAll("\\$", "\\\\\\$");
						}	
						if (shortName.indexOf("$") > -1) {
							shortName = shortName.replaceAll("\\$", "\\\\\\$");
						}						
						converted = destinationPath;
						// Example: template 'up_:shortname::extension:' with 'report.v2.txt' gives
						// 'up_report.txt'.
						if (converted.indexOf(":timestamp:") > -1) {
							converted = converted.replaceAll(":timestamp:", String.valueOf(System.currentTimeMillis()));
						}
						if (converted.indexOf(":filename:") > -1) {
							converted = converted.replaceAll(":filename:", orig);
						}
						if (converted.indexOf(":extension:") > -1) {
							converted = converted.replaceAll(":extension:", suffix);
						}
						if (converted.indexOf(":name:") > -1) {
							converted = converted.replaceAll(":name:", name);
						}
						if (converted.indexOf(":shortname:") > -1) {
							converted = converted.replaceAll(":shortname:", shortName);
						}
					}					
					if (filter != null && filter.startsWith(":regex=") && filter.endsWith(":")) {
						// Example: ':regex= :_:' applied to 'up_my file.txt' leaves ' :_' between
						// the prefix and the final colon; its last colon splits pattern ' ' from
						// replacement '_', giving 'up_my_file.txt'. Without an inner colon,
						// matches are deleted.
						String searchValue = filter.substring(7,filter.length() - 1);
						String replacementValue = "";
						int repPos = searchValue.lastIndexOf(":");
						if (!(repPos == -1)) {
							replacementValue = searchValue.substring(repPos + 1,searchValue.length());
							searchValue = searchValue.substring(0,repPos);
						}						
						// Filter converted
						converted =  converted.replaceAll(searchValue, replacementValue);
					}
				}				
			}		
		}					
		// With counter 0 and a null or empty template, orig comes back unchanged.
		return converted;
	}	
	
	/**
	 * Upper-case hex, two characters per byte; null or empty input gives null.
	 */
	public String toHex(byte[] input) {	
	if (input != null && input.length > 0) {		
		String[] hexChar = {
				"0","1","2","3","4","5","6","7","8","9",
				"A","B","C","D","E","F"};		
		StringBuffer buffer = new StringBuffer(input.length * 2);
		int i;		
		for (i = 0; i < input.length; i++) {
			byte ha = (byte) (input[i] & 0xF0);
			// For a negative byte the shift acts on the sign-extended int, so the mask afterwards
			// keeps the index in 0..15. Example 0xAB: ha becomes 0xFA as a byte and masks to 10,
			// giving 'A'; la is 11, giving 'B'.
			ha = (byte) (ha >>> 4);
			ha &= 0x0F;
			buffer.append(hexChar[ha]);
			byte la = (byte) (input[i] & 0x0F);
			la &= 0x0F;
			buffer.append(hexChar[la]);
		}		
		return new String(buffer);
	}
	return null;
}
	
	public PasswordAuthentication requestAuthentication(ClientSettings data, int retries) {return null;}
	
	@Override
	public void setMaxRetries(int maxRetries) {
		// The value is stored as logLevel and read back by getLogLevel.
		logLevel = maxRetries;
	}
	
	@Override
	public void setTimeout(long timeout) {
		// Stored as minSize, the lower size bound that initialize gives both FileFilter2
		// instances.
		minSize = timeout;
	}	
	
	protected void notifyError(TransferException e) {
		Iterator listeners = this.getObservers().iterator();		
		while (listeners.hasNext()) {
			ProgressListener listener = 
				(ProgressListener) listeners.next();
			listener.onFailure(e);			
		}
	}			
	
	@Override
	public void addObserver(TransferObserver observer) {
		if (observer!=null) {
			// Goes into listeners, not observers; within this class these get only the overwrite
			// refusal in resolveFileName.
			listeners.add(observer);
		}
	}

	@Override
	public void setLogger(AppUtils config) {
		this.config = config;
	}
	
	@Override
	public void setTarget(Object target) {
		this.userData = target;		
	}

	@Override
	public void setHost(String host) {
		// Stored as includedExtensions, the accept list for FileFilter2 in initialize.
		includedExtensions = host;
	}

	@Override
	public void setUrl(URL url) {
		this.url = url;
	}

	@Override
	public void setOptions(HashMap options) {
		// Returned as is by getAttributes, whatever url is asked for.
		this.responseHeaders = options;
	}

	@Override
	public void setFileList(List files) {
		this.files = files;
	}
	
	/**
	 * Recursively writes each plain file under src, naming it by the base folder name plus its
	 * path relative to baseFolder, with forward slashes. Example: base /data/photos and file
	 * /data/photos/2020/a.jpg give 'photos/2020/a.jpg'. One buffer is reused through the whole
	 * recursion.
	 */
	protected void writeZipEntries(ZipOutputStream zipOut, FileEntry src, 
			FileEntry baseFolder,
			byte[] buffer, long depth, long maxDepth) throws IOException {			
			List files = fileManager.listFolder(src);
			// A null listing writes nothing; an empty one writes a directory entry, so empty
			// folders survive in the archive.
			if (files != null) {				
				if (files.size() > 0) {					
					for (int index = 0; index < files.size(); index++) {
						FileEntry file = (FileEntry) files.get(index);					
						// Type 0 is a plain file
						if (file.getType() == 0) {
							BufferedInputStream bi = new BufferedInputStream(fileManager.openInput(file));
							try {
								String name = file.getAbsolutePath().substring(baseFolder.getAbsolutePath().length() + 1);
								name = baseFolder.getName() + "/" + name;								
								name = name.replace('\\', '/');
								zipOut.putNextEntry(new ZipEntry(name));
								int length;
								while((length = bi.read(buffer)) != -1) {
									zipOut.write(buffer, 0, length);
								}
								// Close entry
								zipOut.flush();
								zipOut.closeEntry();
							}
							finally {
								bi.close();
							}
						}
						else {
							// With maxDepth 0 only the base folder's own files are zipped, with 1
							// one level of subfolders; -1 or below means no limit.
							if (maxDepth > -1) {
								if (depth + 1 <= maxDepth) {
									writeZipEntries(zipOut,file,baseFolder,buffer,depth + 1, maxDepth);								
								}									
							}
							else {
								writeZipEntries(zipOut,file,baseFolder,buffer,depth + 1, maxDepth);								
							}
						}
					}
				}
				else {
					String zipEntryName = src.getAbsolutePath();					
					String baseFolderName = baseFolder.getAbsolutePath();
					String directoryEntry = null;
					// A subfolder gives an entry such as 'photos/empty/', the base itself gives
					// 'photos/'; the trailing slash marks a directory in zip.
					if (zipEntryName.length() > baseFolderName.length()) {					
						String basePath = zipEntryName.substring(baseFolderName.length() + 1) + "/";
						directoryEntry = baseFolder.getName() + "/" + basePath;
					}
					else {
						directoryEntry = baseFolder.getName() + "/";					
					}
					directoryEntry = directoryEntry.replace('\\', '/');
					zipOut.putNextEntry(new ZipEntry(directoryEntry));
					zipOut.closeEntry();
				}
			}
			
		}

	/**
	 * Flattens folder into list: entries of type 1 are descended into under the same depth rule as
	 * writeZipEntries, and all other entries are added. Null or empty listings add nothing.
	 */
	protected void collectFiles(FileEntry folder, ArrayList list, long depth, long maxDepth) {
		List files = fileManager.listFolder(folder);
		if (files != null && files.size() > 0) {
			for (int index = 0; index < files.size(); index++) {
				FileEntry file = (FileEntry) files.get(index);
				// Type 1 is a folder
				if (file.getType() == 1) {
					if (maxDepth > -1) {
						if (depth + 1 <= maxDepth) {
							collectFiles(file, list, depth + 1, maxDepth);
						}
					}
					else {
						collectFiles(file, list, depth + 1, maxDepth);
					}
				}
				else {
					list.add(file);
				}
			}
		}
	}

	/**
	 * Returns the archive, or null when src is a plain file, the old archive cannot be removed, or
	 * writing fails first. Progress events carry size -1. If a completion listener throws,
	 * currentArchive is already set, so the archive is still returned.
	 */
	protected FileEntry compressFolder(FileEntry src, FileEntry entry) {		
		ZipOutputStream zop = null;
		
		FileEntry currentArchive = null;
		
		if(src.getType() == 0){
			return null;
		}
		// Alert listeners		
		Iterator observers = getObservers().iterator();
		while (observers.hasNext()) {
			ProgressListener observer = (ProgressListener) observers.next();
			observer.onTransferProgress(src,-1);
		}
		// Remove previous
		if (entry.exists()) {
			Logger.debug(TAG, "Deleting: " + entry.getAbsolutePath());
			fileManager.delete(entry, false, 0);
		}			
		// delete above is expected to remove the old archive. If entry still exists,
		// nothing is written and an error is reported instead.
		if (!entry.exists()) {
			Logger.debug(TAG, "Compressing folder : " + src.getAbsolutePath());			
			if (!fileManager.getParentFolder(entry).exists()) {
				fileManager.mkDir(fileManager.getParentFolder(entry));
			}			
			try {
				byte[] tmpBuffer = new byte[bufferSize];
				zop = new ZipOutputStream(new BufferedOutputStream(fileManager.openOutput(entry,"w")));
				// src is its own base at depth 0, so entries sit under src's folder name, and
				// maxDepth from setChunkSize limits recursion.
				writeZipEntries(zop, src, src, tmpBuffer, 0, getMaxDepth());
				currentArchive = entry;
				// Alert listeners				
				observers = getObservers().iterator();
				while (observers.hasNext()) {
					ProgressListener observer = (ProgressListener) observers.next();
					observer.onTransferComplete(currentArchive, -1);
				}			
			}
			catch (Exception e) {
				Logger.info(TAG, "Cannot create folder archive : " + e.getMessage());
				notifyError(new TransferException(e));				
			}
			finally {
				if (zop != null) {
					try {
						zop.close();
					} catch (IOException e) {}
				}
			}
			Logger.debug(TAG, "Folder compression completed");
		}
		else {
			Logger.info(TAG, "Cannot compress folder : " + src.getAbsolutePath() + "to : " + entry.getAbsolutePath());
			notifyError(new TransferException("Cannot create archive"));
			currentArchive = null;
		}
		return currentArchive;		
	}	

	@Override
	public void setPort(int progressInterval) {
		this.progressInterval = progressInterval;		
	}

	@Override
	public void setChunkSize(long maxDepth) {
		// Limits folder recursion in collectSelectedFiles and compressFolder.
		this.maxDepth = maxDepth;
		
	}

	@Override
	public void setUsername(String errorMode) {
		// null or 'abort' makes validateFile and checkCompressedSize throw instead of returning
		// false.
		this.errorMode = errorMode;
	}

	@Override
	public void setIgnoreList(List selectedNames) {
		this.selectedNames = selectedNames;
	}

	public String getArchiveName() {		
		return archiveName;
	}

	protected void reportProgress(int progress) {
		// Alert listeners	
		Iterator observers = this.getObservers().iterator();
		while (observers.hasNext()) {
			ProgressListener observer = (ProgressListener) observers.next();
			// compressEntry passes each chunk's byte count here, not a running total or a
			// percentage.
			observer.onProgress(progress);
		}	    		
		
	}

	@Override
	public void setMinSize(long minSize) {		
		// Stored as maxFiles, which collectSelectedFiles enforces when it is 0 or more.
		this.maxFiles = minSize;
	}

	@Override
	public void setDirectory(String fileNameMode) {
		this.fileNameMode = fileNameMode;
	}

	public String getZipOnFly() {
		// Each call replaces what setSuffix stored with the config 'ziponfly' property.
		this.zipOnFly = config.getProperty("ziponfly");
		return this.zipOnFly;	
	}

	@Override
	public HashMap getAttributes(String url) {		
		return responseHeaders;
	}	
	
	/**
	 * Returns the archive, or null when the file matches skipRules or compression fails. Folders
	 * go to compressFolder and are always zipped beside the folder, whatever compress says.
	 */
	protected FileEntry compressEntry(FileEntry entry, String compress) {
		ZipOutputStream zop = null;
		DeflaterOutputStream dos = null;
		InputStream fin = null;
		String extension = archiveExtension;		
		// Only 'gzip' in any case picks gzip; null or any other value gives a zip.
		if (compress != null && compress.equalsIgnoreCase("gzip")) {
			extension = gzipExtension;
		}
		// Check file type (1 is a folder)
		if (entry.getType() == 1) {
			/* Generate path to archive file */					
			FileEntry src = this.compressFolder(entry, new LocalFileEntry(new File(entry.getAbsolutePath() + "." + this.archiveExtension)));
			return src;
		}		
		else {
			/* Check excluded rules */
			if (skipRules != null && skipRules.isExcluded(entry.getName())) {
				return null;
			}
		}
			
		/* Alert listeners */		
		Iterator observers = getObservers().iterator();				
		while (observers.hasNext()) {
			ProgressListener observer = (ProgressListener) observers.next();
			observer.onTransferProgress(entry, entry.getSize());
		}
		
		//Determine temporary dir
		String tempPath = this.resolveTempDirectory();
		//Generate destPath;
		FileEntry destPath = null;
		// Example: /in/a.txt with temp folder /tmp and gzip gives /tmp/a.txt.gz; with no usable
		// temp folder it gives /in/a.txt.gz.
		if (tempPath != null) {
			destPath = new LocalFileEntry(new File(tempPath + "/" + entry.getName() + "." + extension));
		}
		else {
			destPath = new LocalFileEntry(new File(entry.getAbsolutePath() + "." + extension));	
		}
		
		//Remove it if existing
		if (destPath.exists()) {
			Logger.debug(TAG, "Deleting: " + destPath.getAbsolutePath());
			this.fileManager.delete(destPath, false, 0);
		}
			
		if (!destPath.exists()) {
			Logger.debug(TAG, "Compressing : " + entry.getAbsolutePath() + " (" + extension + ")");
			byte[] tmpBuffer = new byte[bufferSize];
			// Archive is kept when only a listener failed
			FileEntry completedArchive = null;
			try {					
				fin = fileManager.openInput(entry);
				if (extension.equalsIgnoreCase(gzipExtension)) {
					GZIPOutputStream gos = new GZIPOutputStream(fileManager.openOutput(destPath, "w"));
					dos = gos;
					zop = null;
				}				
				else {
					ZipOutputStream zos = new ZipOutputStream(fileManager.openOutput(destPath, "w"));
					// The zip holds one entry named after the file, without its folder path.
					ZipEntry zipEntry = new ZipEntry(entry.getName());
					zos.putNextEntry(zipEntry);
					dos = zos;
					zop = zos;
				}
				int length;
				while((length = fin.read(tmpBuffer)) != -1) {
					dos.write(tmpBuffer, 0, length);
					reportProgress(length);
				}
				dos.flush();	
				// zop is null for gzip, so closeEntry only runs for the zip stream.
				if (extension.equalsIgnoreCase(this.archiveExtension)) {
					zop.closeEntry();
				}
				// Streams close before listeners are told, so onTransferComplete sees the final
				// archive size.
				dos.close();
				fin.close();				
				completedArchive = destPath;
				// Alert listeners				
				observers = getObservers().iterator();
				while (observers.hasNext()) {
					ProgressListener observer = (ProgressListener) observers.next();
					observer.onTransferComplete(destPath, destPath.getSize());
				}				
			}
			catch (Exception e) {
				Logger.info(TAG, "Cannot create archive : " + e.getMessage());
				notifyError(new TransferException(e));					
				// completedArchive is still null when reading or writing failed, so null is
				// returned.
				destPath = completedArchive;
			}
			finally {
				if (dos != null) {
					try {
						dos.close();
					} catch (IOException e) {}
				}				
				if (fin != null) {
					try {
						fin.close();
					} catch (IOException e) {}
				}				
			}
			Logger.debug(TAG, "Compression completed");
		}
		else {
			Logger.info(TAG, "Cannot compress : " + entry.getAbsolutePath());
			notifyError(new TransferException("Cannot create archive"));
			destPath = null;
		}
		return destPath;
	}

	@Override
	public void setMaxSize(long maxSize) {
		// Stored as splitSize, the part size for countSplitParts and lastPartSize.
		this.splitSize = maxSize;
	}

	public boolean isEnabled() {		
		return enabled;
	}

	@Override
	public void initialize() throws TransferException {	
		// rules is built here, so initialize must run before validateFile or collectSelectedFiles.
		rules = new FileFilter2(excludedExtensions, includedExtensions,
				minSize, maxSize, fileNameMode);
		// skipRules uses skipExtensions as its exclusion list with no include list and the same
		// size bounds.
		if (skipExtensions!=null && skipExtensions.length() > 0) {
			skipRules = new FileFilter2(skipExtensions, null,
					minSize, maxSize, fileNameMode);				
		}		
		// Buffer size
		int cfgBufferSize = (int) AppUtils.parseLongOr(config.getProperty("buffersize"));
		if (cfgBufferSize > 0) {
			bufferSize = cfgBufferSize;
			Logger.debug(TAG, "buffersize=" + bufferSize);
		}	
		/* Load filter class */
		if(filter == null && filterClassName != null) {
			Class fc = null;
			try {
				/* Get filter class */
				fc = Class.forName(filterClassName);	
				/* Instantiate filter */
				filter = (Transformer) fc.getConstructor(new Class[] {AppUtils.class}).newInstance(new Object[] {this.config});			
			} catch (Exception e) {								
				Logger.error(TAG, e.getMessage());
			}
			if (filter != null) {
				Logger.info(TAG, "Filter instantiated : " + filterClassName);
				filter.bind(this);				
			}
		}
		
	}

	public void setRetryCount(int retryCount) {
		this.retryCount = retryCount;
	}

	@Override
	public void setDelay(long delay) {
		// Stored as maxSize, the upper bound for FileFilter2 in initialize.
		this.maxSize = delay;
		
	}

	@Override
	public void setFilter(String destinationPath) {
		// This field, not resolveFileName's parameter, selects the rename mode when counter is
		// positive.
		this.destinationPath = destinationPath;		
	}

	@Override
	public void setSpeedLimit(long speedLimit) {
		this.blockSize = speedLimit;
	}

	@Override
	public void setPassword(String password) {
		// Stored as charset, returned by getCharset.
		this.charset = password;		
	}

	@Override
	public void setProxy(String template) {
		this.template = template;
	}

	@Override
	public void setCharset(String charset) {
		// Stored as tempDirectory, interpreted by resolveTempDirectory.
		this.tempDirectory = charset;		
	}

	@Override
	public boolean isReady() {
		// Returns the cancelled flag.
		return cancelled;
	}

	@Override
	public void setKeyFile(String skipExtensions) {
		this.skipExtensions = skipExtensions;
		
	}

	@Override
	public void setCertificate(String certificate) {
		// The next getUserName call replaces this with the config value.
		this.userName = certificate;
		
	}

	/**
	 * Checked only when maxCompressedSize from setBufferSize is positive. Example: limit 1000 and
	 * a 1200-byte archive throw in null or 'abort' mode and return false otherwise.
	 */
	public boolean checkCompressedSize(FileEntry entry) throws TransferException {
		boolean valid = true;
		// Check max size
		if (maxCompressedSize > 0 && entry.getSize() > maxCompressedSize) {
			if (getErrorMode() == null || getErrorMode().equalsIgnoreCase("abort")) {
				throw new TransferException("compressed max size exceeded",entry.getAbsolutePath());
			}
			valid = false;
		}
		return valid;
	}

	protected long countSplitParts(FileEntry entry) {
		// Plain files are split into parts by rounding the size divided by splitSize up; folders,
		// or splitSize 0 or below, count as 1. Example: 250 bytes with splitSize 100 give 2 whole
		// parts plus 50, so 3; an empty file gives 0.
		long parts = 1;
		if (splitSize > 0 && entry.getType() == 0) {
			long fileSize = entry.getSize();
			long wholeParts = (fileSize - fileSize % splitSize) / splitSize;
			long rest = fileSize - (wholeParts * splitSize);
			if (rest > 0) {
				wholeParts += 1;
			}
			parts = wholeParts;
		}
		return parts;
	}
	
	protected long lastPartSize(FileEntry entry) {
		// 250 bytes with splitSize 100 leave 50; an exact multiple such as 300 gives 0.
		long partSize = 0;
		if (splitSize > 0 && entry.getType() == 0) {
			partSize = entry.getSize() % splitSize;		
		}
		return partSize;
	}	
	
	@Override
	public void setComment(String filterClassName) {
		// Stored as filterClassName, loaded by initialize.
		this.filterClassName = filterClassName;
		
	}

	@Override
	public void setPrefix(String formFieldName) {
		this.formFieldName = formFieldName;
	}

	/**
	 * In null or 'abort' mode the first failed check throws, in the order max size, min size,
	 * accepted, excluded, visible; any other mode returns false for the same checks.
	 */
	public boolean validateFile(FileEntry entry) throws TransferException {
		boolean valid = true;
		if (this.getErrorMode() == null || this.getErrorMode().equalsIgnoreCase("abort")) {
			if (!rules.isBelowMaxSize(entry)) {		
				throw new TransferException("max size exceeded",entry.getAbsolutePath());
			}
			else if (!rules.isAboveMinSize(entry)) {			
				throw new TransferException("min size no reached",entry.getAbsolutePath());
			}			
			else if (!rules.isFileAccepted(entry)) {					
				throw new TransferException("extension not allowed",entry.getAbsolutePath());
			}
			else if (rules.isExcludedFile(entry)) {
				throw new TransferException("extension not allowed",entry.getAbsolutePath());				
			}
			// Hidden files
			else if (!rules.isVisible(entry)) {				
				throw new TransferException("hidden file not allowed",entry.getAbsolutePath());
			}			
		}
		else {
			if (!rules.isBelowMaxSize(entry) || !rules.isAboveMinSize(entry)
					|| !rules.isFileAccepted(entry) || rules.isExcludedFile(entry) 
					|| !rules.isVisible(entry)) {
				valid = false;
			}
		}
		return valid;
	}

	@Override
	public long getElapsedTime() {
		return elapsedTime;
	}


	@Override
	public void setSuffix(String zipOnFly) {
		this.zipOnFly = zipOnFly;		
	}

	public void setCurrentFile(FileEntry currentFile) {
		this.currentFile = currentFile;
	}

	@Override
	public void setMode(String uploadId) {
		this.uploadId = uploadId;
	}

	@Override
	public void setEncoding(String password) {
		// The next getPassword call overwrites this field.
		this.password = password;
	}	
	
	protected void resetFilter() {
		/* Reset filter */
		if (filter != null) {						
			// Lets a loaded filter reset through its own initialize.
			filter.initialize();
		}
	}

	@Override
	public void setHeader2(String archiveName) {
		this.archiveName = archiveName;		
	}
	
	/**
	 * Expands the setFileList list into plain files and keeps those validateFile accepts; a null
	 * or empty list gives an empty result.
	 */
	protected ArrayList<FileEntry> collectSelectedFiles() throws TransferException {
		ArrayList selFiles = new ArrayList();
		if (this.files != null && this.files.size() > 0) {
			String selectionMode = config.getBundleString("filechooser.dialog.selectionmode");
			for (FileEntry src : this.files) {
				if (src.getType() == 1) {
					// With the bundle selection mode 'filesonly', any folder throws; otherwise
					// folders are flattened under maxDepth.
					if (selectionMode != null && selectionMode.equalsIgnoreCase("filesonly")) {
						throw new TransferException("directories not allowed",src.getAbsolutePath());
					}
					else {
						this.collectFiles(src, selFiles, 0, this.maxDepth);
					}
				}
				else {
					selFiles.add(src);
				}
			}
			// check max files
			if (maxFiles >= 0) {
				if (selFiles.size() > maxFiles) {
					throw new TransferException("max files exceeded",String.valueOf(maxFiles));
				}
			}
			// Validate files
			ArrayList<FileEntry> filterList = new ArrayList<FileEntry>();
			// In abort mode the first invalid file throws here; otherwise invalid files are
			// dropped.
			for (FileEntry curFile : (ArrayList<FileEntry>) selFiles) {
				if (validateFile(curFile)) {
					filterList.add(curFile);
				}
			}
			selFiles = filterList;
		}
		return selFiles;
	}

	@Override
	public void setCookie(String resumeId) {
		this.resumeId = resumeId;
		// Written into config too because getResumeId reads 'resume' from there; without a
		// properties object the id is not kept there.
		if (this.config.getProperties() != null && resumeId != null) {
			this.config.getProperties().setProperty("resume", resumeId);
		}
	}

	@Override
	public void setAgent(String excludedExtensions) {
		this.excludedExtensions = excludedExtensions;		
	}

	public String getUploadId() {
		return uploadId;
	}
	
	protected void notifyChecksum(String checksum) {
		// Alert listeners	
		Iterator observers = this.getChecksumListeners().iterator();
		while (observers.hasNext()) {
			NotificationListener listener = (NotificationListener) observers.next();
			listener.notifyReady(checksum);			
		}
	}

	public Object getUserData() {		
		return this.userData;
	}
	
	protected void notifyHashStart(String algo) {
		// Alert listeners	
		Iterator observers = this.getChecksumListeners().iterator();
		while (observers.hasNext()) {
			NotificationListener observer = (NotificationListener) observers.next();
			// The algorithm name goes out through notifyFailed before hashing; notifyChecksum
			// later sends the value through notifyReady.
			observer.notifyFailed(algo);							
		}
	}

	public long parseSize(String sizeParam) {
		// Null or non-numeric text gives -1, matching the -1 defaults of the size fields.
		long szParam = -1;
		if (sizeParam != null) {
			try {		
				szParam = Long.parseLong(sizeParam);
			}
			catch(NumberFormatException nfe) {
				Logger.debug(TAG, "Cannot parse " + sizeParam + " " + nfe.getMessage());			
			}
		}
		return szParam;
	}

	public List getChecksumListeners() {
		return checksumListeners;
	}

	public long getSplitSize() {
		return splitSize;		
	}

	@Override
	public void restart() {
		// Calls startTransfer again without resetting any state here.
		startTransfer();
	}

	@Override
	public void setLocalDirectory(String value) {
		this.targetFolder = value;
	}

	public void setFileManager(FileSystem fileManager) {
		// All listing, reading, writing and deleting above go through this FileSystem, so set it
		// before collecting, hashing or compressing.
		this.fileManager = fileManager;
	}

	public List getListeners() {
		return listeners;
	}

	@Override
	public int getState() {		
		// Returns the value from setRetryCount.
		return retryCount;
	}

	protected Object applyFilter(Object o) {
		// Gives null when no filter was loaded.
		Object out = null;
		if (this.filter != null) {
			out = filter.transform(o);
		}			
		return out;			
	}

	@Override
	public void setBufferSize(long maxCompressedSize) {
		// Stored as maxCompressedSize, enforced by checkCompressedSize when positive.
		this.maxCompressedSize = maxCompressedSize;
	}

	@Override
	public void removeObserver(TransferObserver observer) {
		if (observer != null) {
			// ArrayList.remove drops one occurrence, so an observer added twice needs two calls.
			this.listeners.remove(observer);
		}			
	}

	public void setArchiveFileManager(FileSystem archiveFileManager) {
		this.archiveFileManager = archiveFileManager;
	}

	@Override
	public void setVerbose(boolean enabled) {
		// Stored as enabled, returned by isEnabled.
		this.enabled = enabled;		
	}	
}
