/*
 * Browses and edits an S3 bucket through the S3 REST API for the browser's FileSystem contract.
 * init takes the first selected target URL and the "account" folder. Each listing, folder
 * creation, delete, copy, ACL read, HEAD and shared link then builds its request URL from
 * getSettings() and that URL. Listings page through the bucket with prefix, marker and an optional
 * "/" delimiter, and their XML is parsed by the one SAX parser made in the constructor. A move is
 * a server-side copy followed by a recursive delete of the source. Operations report to the
 * registered ResultListeners, where the ActionResult status tells them apart. openInput,
 * openOutput, findFile and readContent return null here.
 */
package alretor.s3anywhere.s3api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.ActionResult;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.MimeTypes;
import alretor.transfer.client.filechooser.ResultListener;
import alretor.transfer.client.filechooser.storage.PatternFileFilter;
import app.crypto.AppUtils;
import app.crypto.Logger;
import app.http.HttpUploader;
import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;
import app.s3.transfer.ErrorResponseHandler;
import app.s3.transfer.S3BucketRequest;
import app.s3.transfer.S3GetObjectRequest;
import app.s3.transfer.S3UploadClient;
import app.s3.transfer.SignedPutRequest;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Remote file system over the S3 REST API, built on the upload client for its configuration
 * (getSettings() gives the S3 settings), HTTP client and retry settings. Folders are keys ending
 * in "/". Every request releases its connection in a finally block.
 */
public class S3FileSystem extends S3UploadClient implements FileSystem {

	public static final String FILESYSTEM = "s3filesystem";
	
	/** The Constant TAG. */
    private static final String TAG = S3FileSystem.class.getName();
    
    /**
     * Transient, so it is null after deserialization until init runs again. getUpDirectory reads a
     * label through it, and toggleExcludeSync saves the profile only when it is set.
     */
    private transient Context context = null;
    /**
     * Kept as given by setHandler; nothing else in this class reads it.
     */
    private transient Handler handler = null;
    
    /**
     * The constructor makes this parser, and every XML response in the class is parsed with it. A
     * SAXParser is not thread-safe, so parsing calls on the same S3FileSystem must not overlap.
     */
    private transient SAXParser xmlparser = null;
    /**
     * Account folder from the "dynamic" parameters. getHome rewrites it with a leading
     * slash, and getParentFolder stops climbing at it.
     */
    private String home = null;
    /**
     * Backs getProperties. The map is handed out as is, so an OPTION_TOPFOLDER entry that a caller
     * puts in is what isTopDirectory and getDisplayPath read.
     */
    private HashMap<String, String> params = null;
    /**
     * Transient like the context. init rebuilds an empty list when deserialization has left it
     * null, so add and remove work again.
     */
    private transient List<ResultListener> listeners = null;
    /**
     * Base of every request URL built here, from the first selected name in init. It stays null
     * when init found no target.
     */
    private String url = null;
    /**
     * Home folder entry set by init; null until the file system is initialized again after it
     * was passed on.
     */
    private transient TransferFileItem remoteDirectory = null;
    /**
     * When true, listings send delimiter=/ so common prefixes come back as folders.
     * setDelimiterEnabled sets it.
     */
    private boolean simulateFolders = true;

    /**
     * Set by close and checked between children in searchFolder. Each search call
     * clears it.
     */
    private boolean searchCancelled = false;
    
    public S3FileSystem(){
    	super();
    	this.listeners = new ArrayList<ResultListener>();
    	// Empty until a caller fills it through the map that getProperties returns.
    	params = new HashMap<String, String>();
    	// Create SAX parser
        try {
	    	// Create default parser
			SAXParserFactory parserfactory = SAXParserFactory.newInstance();
	        // Set namespace-aware to true
			parserfactory.setNamespaceAware(true);
			// No DTD validation: the parser only reads S3's XML answers.
			parserfactory.setValidating(false);
			// External entities are turned off where the parser supports it
			try {
				// Some Android parsers reject these features. The catch below lets the factory go
				// on without them instead of failing the constructor.
				parserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				Logger.debug(TAG, "External entities feature not supported: " + fe.getMessage());
			}
			// Create SAX parser
	        xmlparser = parserfactory.newSAXParser();
        }catch(Exception e){
        	// Without a parser no response could be read, so construction fails here rather than
        	// later at the first listing.
        	Logger.error(TAG, e.getMessage(), e);
        	// Forward
        	throw new IllegalArgumentException("S3FileSystem creation failed");
		}
   }
    
    /**
     * Null until init has run.
     */
    public Context getContext(){
    	return this.context ;
    }

    @Override
	public void setHandler(Handler handler) {
		this.handler = handler;
	}
	/*****************************************************
	 * Business Methods
	 ****************************************************/

	/**
	 * Runs after the transfer initialization, whose target list and parameters are read here.
	 * Only the first target is used.
	 */
	@Override
	public void init(Context c){
		// init must come before any request, because url and the home entry are only set here.
		this.context = c;
		if(this.listeners == null){
			this.listeners = new ArrayList<ResultListener>();
		}
		// The upload client's selected names. Only index 0 is read, so any further targets are
		// ignored.
		List targets = this.getSelectedNames();
		if(targets != null && targets.size() > 0){
			this.url = (String)targets.get(0);
		}else{
			// url is left as it was, null on a fresh instance, and later requests are built on it.
			Logger.error(TAG, "HTTP url is missing");
		}
		
		// "account" may be absent, leaving home null. getHome then falls back to "/".
		HashMap meta = this.getAttributes("dynamic");
		if(meta != null){
			// Stored exactly as configured. getHome on the next line adds the leading slash.
			this.home = (String)meta.get(HttpUploader.accountKey);
		}
		// Calling getHome here also normalizes the home field. getParentFolder depends on that
		// when it compares paths with home.
		this.remoteDirectory = (TransferFileItem)getHome();
	}

	/**
	 * True means listings are sent with delimiter=/ and keys are encoded with the flag passed to
	 * encodeUrl.
	 */
	public boolean isSimulateFolders() {
		return simulateFolders;
	}

	/**
	 * Takes effect from the next listing, delete, HEAD or share URL; results already built are not
	 * changed.
	 */
	public void setDelimiterEnabled(boolean simulateFolders) {
		this.simulateFolders = simulateFolders;
	}

	public TransferFileItem getRemoteDirectory() {
		return remoteDirectory;
	}

	/**
	 * Returns the live map, not a copy, so callers can add options to it.
	 */
	@Override
	public Map<String, String> getProperties() {
    	return params;
    }

	/**
	 * The mime types are the upload client's own map, which the browser loads.
	 */
	@Override
	public MimeTypes getMimeTypes() {
		// Used by searchFolder for file content types and icons.
		return getMimeTypeMap();
	}

    @Override
    public void addListener(ResultListener listener) {
    	// contains() keeps a listener from being registered twice, so it is not notified twice.
    	if(!this.listeners.contains(listener)){
    		this.listeners.add(listener);
    	}
    }

	@Override
	public void removeListener(ResultListener listener) {
		// Removing a listener that was never added does nothing.
		if(this.listeners.contains(listener)){
			this.listeners.remove(listener);
		}
	}
	
	/**
	 * asCompleted selects onFailure, otherwise onSuccess. Callbacks must not add or
	 * remove listeners, as the ArrayList iterator fails fast.
	 */
	private void notifyListener(ActionResult event, boolean asCompleted){
		
		// Listeners run in order of registration, on the calling thread.
		Iterator<ResultListener> it = listeners.iterator();
		while(it.hasNext()){
			ResultListener listener = it.next();
			if(asCompleted){
				listener.onFailure(event);
			}else{
				listener.onSuccess(event);
			}
		}
	}

    /**
     * Always false, whatever requests have succeeded.
     */
    @Override
    public boolean isConnected() {
    	return false;
    }

    @Override
    public boolean isSupported(int command) {
    	// Commands 8, 10, 12, 13, 16 and 18 answer false and any other number answers true.
    	// isSupported(12) is false and isSupported(5) is true. The branch for 0 gives the same
    	// true as the default.
    	boolean ret = true;
    	if(command == 10){
    		ret = false;
    	}else if(command == 8){
    		ret = false;    		
    	}else if(command == 12){
    		ret = false;    		
    	}else if(command == 13){
    		ret = false;    		
    	}else if(command == 16){
    		ret = false;    		
    	}else if(command == 18){
    		ret = false;    		
    	}else if(command == 0){
    		ret = true;    		    		
    	}
    	return ret;
    }
	
    /*****************************************************
	 * Access to data methods
	 ****************************************************/
 
	@Override
	public List<FileEntry> listRoots() {
		// No root list: callers must handle null and start from getHome.
		return null;
	}

	/**
	 * Errors are swallowed. A failed listing returns an empty list after listeners have received a
	 * failed STATUS_FAILED (list completed) result.
	 */
	@Override
	public List<FileEntry> listFolder(FileEntry f) {
        // Starts empty, so a listing that throws leaves the caller an empty list, not null.
        List<FileEntry> tfiles = new ArrayList<FileEntry>();
         try{
        	 // forwardException false: listFiles reports the failure to listeners and returns
        	 // without throwing.
        	 tfiles = listFiles(f, false);
         }catch(Exception e){
         }
 		return tfiles;		
	}

	@Override
	public List<FileEntry> listChildren(FileEntry f) throws Exception {
 		// listChildren rethrows the last failure. moveTo and recurseCopy rely on this to stop
 		// before deleting or copying.
 		return listFiles(f, true);		
	}
	
	protected List<FileEntry> listFiles(FileEntry f, boolean forwardException) throws Exception{
		
		// Clearing cancelled means an abort from an earlier operation does not cut this listing's
		// retries short.
		this.cancelled = false;
        List<FileEntry> tfiles = new ArrayList<FileEntry>();
        if(f != null){
	        String path = f.getAbsolutePath();
	        if(path != null){
	        	// Start of the listing: onSuccess with STATUS_SUCCESS, carrying the folder path as
	        	// its message.
	        	notifyListener(new ActionResult(this, ActionResult.STATUS_SUCCESS, true, path, f), false);
	    		Logger.info(TAG, "List files (attempt="+this.getProgressInterval()+"): " + path);
	    		// getProgressInterval() is used here as the retry count. Zero or less takes the
	    		// single-try branch below.
	    		if(this.getProgressInterval() > 0){
	    			
	        		boolean transferred = false;
	        		int attempt = 0;
	        		// Up to retry+1 tries: a retry of 2 allows the first call and two more.
	        		// Success is reported as list completed with true.
	        		while(!transferred && attempt <= this.getProgressInterval()){
		        		try{
		        			tfiles = listFilesRaw(f);
				            notifyListener(new ActionResult(this, ActionResult.STATUS_FAILED, true, null,  f), true);							
		        			transferred = true;
		        		}catch(Exception e){
		    				attempt ++;
		    				// abort only takes effect after a try has failed: a request in flight
		    				// is not interrupted, but no further try follows it.
		    				if(cancelled || attempt > this.getProgressInterval()){
		    		            String err = e.getMessage();
		    					// Some wrapped I/O errors have no message of their own, so the
		    					// cause's message is reported instead.
		    					if(err == null && e.getCause() != null){
		    						err = e.getCause().getMessage();
		    					}
		    					Logger.error(TAG, err, e.getCause());
		    		    		notifyListener(new ActionResult(this, ActionResult.STATUS_FAILED, false, err,  f), true);
		    					// Only listChildren asks for the exception. listFolder callers get
		    					// the failure only through the listener result.
		    					if(forwardException){
		    						throw e;
		    					}
		    					break;
		    				}
		    				Logger.info(TAG, "Attempt " + attempt + "/" + this.getProgressInterval());
		    				try{
		    					// getLogLevel() is the pause between tries in seconds: a value of
		    					// 3 sleeps 3000 ms, and 0 retries at once.
		    					if(this.getLogLevel() > 0){
		    						Thread.sleep(this.getLogLevel()*1000);
		    					}
		    				}catch(InterruptedException ie){
		    					// An interrupt only shortens the pause; the next try still runs.
		    					Logger.error(TAG, ie.getMessage(), ie);
		    				}
		        		}
	        		}
	    		}else{
	        		// basic behaviour
		        	try{
	        			// The same success and failure results as the retry branch, from a single
	        			// request.
	        			tfiles = listFilesRaw(f);	        			
			            notifyListener(new ActionResult(this, ActionResult.STATUS_FAILED, true, null,  f), true);
		        	}catch(Exception e){
			            String err = e.getMessage();
						if(err == null && e.getCause() != null){
							err = e.getCause().getMessage();
						}
						Logger.error(TAG, err, e.getCause());
			    		// Failure result with the message found above, sent once through
			    		// onFailure.
			    		notifyListener(new ActionResult(this, ActionResult.STATUS_FAILED, false, err,  f), true);
	    				if(forwardException){
	    					throw e;
	    				}
		        	}
	    		}
	        }
        }
        return tfiles;
        
	}
	

	protected List<FileEntry> listFilesRaw(FileEntry f) throws Exception{

        List<FileEntry> tfiles = new ArrayList<FileEntry>();
        if(f != null){
	        String path = f.getAbsolutePath();
	        if(path != null){
	        	// Normalized to "/dir/" form: "docs" becomes "/docs/", and "/" stays as it is.
	        	if(!path.startsWith("/")){
	        		path = "/" + path;
	        	}
	        	if(!path.endsWith("/")){
	        		path = path + "/";
	        	}
	        	S3BucketRequest request = null;
	        	try{
		            String isTruncatedFilter = "";
		            // The root folder sends no prefix, so the whole bucket level is listed.
		            if(!path.equals("/")){
		            	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		            	// S3 keys have no leading slash, so "/docs/" is sent as prefix "docs/".
		            	parameters.add(new BasicNameValuePair("prefix", path.substring(1, path.length())));    	    	
			            String urlEncodedParameters = URLEncodedUtils.format(parameters, "UTF8");
			            isTruncatedFilter = "?" + urlEncodedParameters;
		            }
		
		            // Keeps the prefix query, so every later page repeats it next to its marker.
		            String truncatedBeginFilter = isTruncatedFilter;
		            String nextMarker = null;
		            boolean isTruncated = false;
		            do{
		    	        // Later pages start after the previous page's last key: "/docs/" gives
		    	        // "?prefix=…&marker=…". At root the query is "?marker=…" alone.
		    	        if(nextMarker != null){
			            	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			            	parameters.add(new BasicNameValuePair("marker", nextMarker));
			            	String urlEncodedParameters = URLEncodedUtils.format(parameters, "UTF8");
				            isTruncatedFilter = "?" + urlEncodedParameters;
				            if(isTruncatedFilter.startsWith("?") && truncatedBeginFilter.length() > 0){
				            	isTruncatedFilter = truncatedBeginFilter + "&" + urlEncodedParameters;
				            }else{
				            	isTruncatedFilter = "?" + urlEncodedParameters;
				            }
		    	        }
		    	        // With folders simulated, each query gets delimiter=/. At root on the
		    	        // first page this is the whole query, "?delimiter=/".
		    	        if(simulateFolders){
		    	        	if(isTruncatedFilter.startsWith("?")){
		    	        		isTruncatedFilter = isTruncatedFilter + "&delimiter=/";
		    	        	}else{
		    	        		isTruncatedFilter = "?delimiter=/";
		    	        	}
		    	        }
		    	        // Runs of slashes in the query are collapsed, triple ones first, so a
		    	        // literal "/" parameter value stays single.
		    	        isTruncatedFilter = isTruncatedFilter.replaceAll("///", "/");
		    	        isTruncatedFilter = isTruncatedFilter.replaceAll("//", "/");
				        Logger.debug(TAG, "Filter: " + isTruncatedFilter);
				
				        // The query is appended to the bucket endpoint for url, and the result
				        // goes through identity before the request is built.
				        String contentUploadUrl = getSettings().identity(getSettings().getEndpointUrl(url) + isTruncatedFilter);
				        request = new S3BucketRequest(contentUploadUrl);
				        request.setSettings(getSettings());
				        request.sign();
				        HttpClient httpclient = getHttpClient();
				        HttpResponse response = httpclient.execute(request);
				        boolean isS3Server = true;
				        // Specific check for AWS
				        if("http://s3.amazonaws.com".equalsIgnoreCase(url) || "https://s3.amazonaws.com".equalsIgnoreCase(url)){
				        	Header amzRequestId = response.getFirstHeader("x-amz-request-id");
				        	Header amzId2 = response.getFirstHeader("x-amz-id-2");
				        	if(amzRequestId == null || amzId2 == null || amzRequestId.getValue() == null || amzId2.getValue() == null || amzRequestId.getValue().length() == 0 || amzId2.getValue().length() == 0){
				        		isS3Server = false;
				        	}
				        }
				        int status = response.getStatusLine().getStatusCode();
				        // The body is read whole before the status check, so both branches parse
				        // the same string and the connection can be released.
				        String responseBodyAsString = readEntity(response.getEntity(), "UTF8");
				        Logger.debug(TAG, responseBodyAsString);
				        if(status == 200 && isS3Server){
					        // The handler is told the request prefix and the delimiter mode, so it
					        // can build entries relative to this folder.
					        ListBucketHandler handler = new ListBucketHandler((S3ProfileSettings)getSettings());
					        handler.setRequestPrefix(path);
					        handler.setRecursive(simulateFolders);
				        	xmlparser.parse( new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), handler);
				            List<FileEntry> subFiles = handler.getEntries();
				            tfiles.addAll(subFiles);
				            // Handles max-keys limitation
				            isTruncated = handler.isTruncated();
				            // When the page is truncated its last key becomes the marker. A page
				            // ending in "docs/z.txt" makes the next query marker=docs/z.txt.
				            nextMarker = handler.getLastKey();
				            Logger.debug(TAG, "isTruncated: " + isTruncated + " LastKey: " + nextMarker);
				            // Released and nulled here, so the finally block does not release the
				            // same request a second time.
				            request.releaseConnection();
				            request = null;
				            if(!isTruncated){
				            	break;
				            }
				        }else{
				            String err = null;
				            // Only an S3 error body is parsed. The code is used when the message
				            // is empty, for example an error with a code and no message.
				            if(isS3Server){
					            // Get error
					            ErrorResponseHandler error = new ErrorResponseHandler();
								xmlparser.parse( new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
								err = error.getErrorMessage();
								if((err == null || err.length() == 0) && error.getErrorCode() != null){
					            	err = error.getErrorCode();
					            }
				            }else{
				            	err = "Unable to reach storage location, please check your connection";
				            }
		            		Logger.debug(TAG, err);
		            		// Thrown to listFiles, which retries or reports it. Entries gathered
		            		// from earlier pages are dropped with it.
		            		throw new Exception(err);
				        }
		            }while(isTruncated);
	        	}finally{
	        		// Covers a throw from signing, execution or parsing, where the request was not
	        		// released above.
	        		if(request != null){
	        			request.releaseConnection();
	        		}
	        	}
	        }
        }
        return tfiles;
	}
	
    /**
     * Stops searchFolder before its next child, at every depth of the walk. A listing already
     * running is not interrupted.
     */
    @Override
    public void cancelSearch(){
    	// Set search to false
    	this.searchCancelled = true;
    }

	@Override
	public FileEntry resolveChild(FileEntry folder, String filename){
		FileEntry tfilex = null;
		// One full remote listing per call. A failed listing comes back empty, so it reads as "no
		// such child".
		List<FileEntry> tfiles = listFolder(folder);
		if(tfiles != null && tfiles.size() > 0){
			Iterator<FileEntry> it = tfiles.iterator();
			while(it.hasNext()){
				FileEntry testTFile = it.next();
				// Exact, case-sensitive name match: "A.txt" does not find "a.txt". The first entry
				// that matches wins.
				if(testTFile.getName().equals(filename)){
					tfilex = testTFile;
					break;
				}
			}
		}
		return tfilex;
	}
	
	/**
	 * Returns null when path is null or a file (type 0). Otherwise returns a list. Start and
	 * completion results are sent whenever the folder path is not null. The arguments are read as
	 * by the local file system: mime type prefix, name pattern, sub folders, name pattern,
	 * excluded names.
	 */
	@Override
	public List<FileEntry> search(FileEntry path, String mimeTypePattern, String searchPattern, boolean searchSubFolders, String namePattern, List excludes, String custom){
		
		// Cleared at the start, so a cancel from an earlier search does not stop this one.
		this.searchCancelled = false;
		
		ArrayList<FileEntry> results = null;
		
        // A file or a null path gives null; any other type is searched.
        if(path != null && path.getType() != 0){
        	
        	results =  new ArrayList<FileEntry>();
        	
        	String folder = path.getAbsolutePath();
        	if(folder != null){
        	    // To notify of search start
				notifyListener(new ActionResult(this, ActionResult.STATUS_RETRY, true, folder, path), false);				
            	//Create filter
    			PatternFileFilter filter = new PatternFileFilter();
    			filter.setApplyToFiles(searchSubFolders);
    			filter.setIncludePattern(searchPattern);
    			filter.setPattern(mimeTypePattern);
    			filter.setNamePattern(namePattern);
    			filter.setExcludedNames(excludes);
    			//Recurse search with filter
    			searchFolder(results, path, filter, searchSubFolders);
				// To notify of search end				
				notifyListener(new ActionResult(this, ActionResult.STATUS_TIMEOUT, true, folder, path), true);
        	}
        }
		return results;
	}
	
	/**
	 * Depth-first walk over listings. Folders are recursed into and never added to results. Files
	 * get a mime type and icon.
	 */
	private void searchFolder(List<FileEntry> results, FileEntry currentFolder, PatternFileFilter filter, boolean searchSubFolders){
		// listFolder swallows errors, so a subfolder whose listing fails adds nothing and the walk
		// goes on.
		List<FileEntry> children = listFolder(currentFolder);
		if(children!= null && children.size() > 0){
			// Checked before each child, so a cancel keeps the results found so far.
			for(int i=0; i< children.size()&& !this.searchCancelled; i++){
				FileEntry childFile = (FileEntry)children.get(i);
				if (filter.acceptsItem(childFile)) {
					// A folder the filter rejects is not entered, even when subfolders are
					// searched.
					if(childFile.getType() == 1){
						if (searchSubFolders) {
							searchFolder(results, childFile, filter, searchSubFolders);
						}
					}else{
						// Get mime type
						String fileMimeType = getMimeTypes().getContentTypeFor(childFile.getName());
						((TransferFileItem)childFile).setMimeType(fileMimeType);
						((TransferFileItem)childFile).setIconResId(getMimeTypes().getIconResource(childFile.getMimeType()));
						//Filter mime type
						if(filter.getPattern() != null && filter.getPattern().length() > 0){
							// A prefix match on the content type: the pattern "image/" keeps
							// "image/png". Files with no known type are dropped whenever a pattern
							// is given.
							if(fileMimeType != null && fileMimeType.length() > 0){
								if(fileMimeType.startsWith(filter.getPattern())){
									// Add file to results
									results.add(childFile);
								}
							}
						}else{
							// Add file to results
							results.add(childFile);
						}
							
					}
				}
			}
		}
	}

	@Override
	public FileEntry getUpDirectory(FileEntry folder){
		// A null folder gives null and no label lookup.
		FileEntry tfile = null;
		if(folder != null){
			// The up entry keeps the current folder's path and is marked type 3. init must
			// have set the context for the label lookup.
			tfile = new TransferFileItem(folder.getAbsolutePath(), context.getResources().getString(R.string.browser_up_label), -1, -1, 3);
		}
		return tfile;
	}
	
	@Override
	public boolean isTopDirectory(FileEntry folder){
		boolean ret = false;
		if(folder != null){
			//Get top directory
			String topFolder = (String)getProperties().get("OPTION_TOPFOLDER");
			String folderAbsolutePath = folder.getAbsolutePath();
			// With no top folder set, or an empty path, no folder counts as top.
			if(topFolder != null && topFolder.length() > 0 && folderAbsolutePath != null && folderAbsolutePath.length() > 0){
				//Normalize
	            if(!folderAbsolutePath.startsWith("/")){
	            	// Both sides get a leading and a trailing slash, and the compare ignores case:
	            	// top "Data" and path "/data" both become "/data/", which is true.
	            	folderAbsolutePath = "/" + folderAbsolutePath;
	            }
	            if(!folderAbsolutePath.endsWith("/")){
	            	folderAbsolutePath = folderAbsolutePath + "/";
	            }
				if(!topFolder.startsWith("/")){
					topFolder = "/" + topFolder;
	            }
				if(!topFolder.endsWith("/")){
					topFolder = topFolder + "/";
	            }
				if(topFolder.equalsIgnoreCase(folderAbsolutePath)){
					ret = true;
				}
			}
		}
		return ret;
	}
	
	@Override
	public String getDisplayPath(FileEntry folder){
		// folder must not be null. The path gets a trailing "/" and then goes through
		// collapseSlashes.
		String absolutePath = folder.getAbsolutePath();
		//Normalize
		absolutePath = AppUtils.collapseSlashes(absolutePath + "/"); 
		String filteredPath = absolutePath;
		//Get top directory
		String topFolder = (String)getProperties().get("OPTION_TOPFOLDER");
		if(topFolder != null && topFolder.length() > 0 && absolutePath != null && absolutePath.length() > 0){
			// The top folder is compared as stored, with no slash normalization as in
			// isTopDirectory. With top "/data/", "/data/docs/" shows as "docs/" and "/data/" shows
			// as "/".
			if(absolutePath.startsWith(topFolder)){
				filteredPath = absolutePath.substring(topFolder.length(), absolutePath.length());
				if(filteredPath.length() == 0){
					filteredPath = "/";
				}
			}
		}
		return filteredPath;
	}
	
	@Override
	public FileEntry getHome(){
		// home is rewritten in place, so later getParentFolder comparisons see the slash-prefixed form.
		if(home == null){
			// No account folder means the bucket root.
			home="/";
		}else if(!home.startsWith("/")){
			home="/" + home;
		}
		// The home entry is a folder (type 1) shown with the name "/".
		FileEntry tfile = new TransferFileItem(home, "/", -1, -1, 1);
		return tfile;
	}

    @Override
    public Bitmap loadThumbnail(FileEntry f) {
   	    // Returns whatever thumbnail the entry already holds. No request is made for it.
   	    return f.getThumbnail();
    }
    
    @Override
    public int getSystemIcon(FileEntry f) {
    	// -1 means no icon: a null entry, or a type outside 1, 3, 2, 0 and -1 that has no icon of
    	// its own.
    	int ret = -1;
    	if(f != null){
    		// An icon the entry already carries, such as the one set in searchFolder, wins over
    		// the type defaults.
    		if(f.getIcon() != -1){
            	ret = f.getIcon();
    		}else{
	    		if(f.getType() == 1){
	        		ret = R.drawable.folder32;
	    		}else if(f.getType() == 3){
	        		ret = R.drawable.up32;	    			
	    		}else if(f.getType() == 2){
	        		ret = R.drawable.root32;
	    		}else if(f.getType() == 0){
	        		ret = R.drawable.file32;
	    		}else if(f.getType() == -1){
	        		ret = R.drawable.fileunknown32;
	    		}
    		}
    	}
    	return ret;
    } 

	/*****************************************************
	 * File Manipulation Methods
	 ****************************************************/

    @Override
    public FileEntry getParentFolder(FileEntry file) {
		FileEntry newFile = null;
		if(file != null){
			String path = file.getAbsolutePath();
			if(path != null){
	            String name = "";
				// The root and home have no parent: the result keeps a null path and an empty
				// name. The compare is exact, so "/home/" does not match a home of "/home".
				if(path.equals("/") || path.equals(this.home)){
					path = null;
				}else{
		            // Remove ending /
		            if(path.endsWith("/")){
		            	// The trailing slash is removed first, so "/a/b/c/" gives "/a/b" with name
		            	// "b", not "/a/b/c".
		            	path = path.substring(0, path.length()-1);
		            }
		            // Get parent folder
		            int ind = path.lastIndexOf("/");
		            // A path with no slash, such as "docs", is returned unchanged with an empty
		            // name.
		            if(ind >= 0){
			            path = path.substring(0, ind);
			            // Get last part of path as folder name
			            ind = path.lastIndexOf("/");
			            if(ind >= 0){
			            	name = path.substring(ind+1, path.length());
			            }
			            // A top-level item like "/a" leaves "", which becomes the root "/", also
			            // with an empty name.
			            if(path.equals("")){
			            	path = "/";
			            }
		            }
				}
				// The parent is always a folder (type 1).
				newFile = new TransferFileItem(path, name, -1, -1, 1);
			}
		}
		return newFile;
	}

	/**
	 * Creates a folder as an empty object whose key ends in "/". Only status 200 counts as
	 * success. Errors go to listeners as STATUS_RUNNING (make folder) results, and the method
	 * returns false.
	 */
	@Override
	public boolean mkDir(FileEntry f) {
        boolean ret = false;
        if(f != null){
            String path = f.getAbsolutePath();
            if(path != null){
                SignedPutRequest put = null;
	            try{
		        	// The trailing slash is what makes the empty object a folder key.
		        	if(!path.endsWith("/")){
		        		path = path + "/";
		        	}
	
		            String uploadUrl = getSettings().encodeUrlPath(getSettings().identity(getSettings().getEndpointUrl(url)+path));
		
		        	put = new SignedPutRequest(uploadUrl);
		        	put.setCredentials(getSettings());
		
		        	String securitytoken = getSettings().getSecurityToken();
		        	// The token header is sent only when a token is set and the settings name a
		        	// header for it. The same holds for storage class below.
		        	if(securitytoken != null && securitytoken.length() > 0 && getSettings().getHeaderName("AMAZON_SECURITY_HEADER") != null){
		        		put.setHeader(getSettings().getHeaderName("AMAZON_SECURITY_HEADER"), securitytoken);
		        	}
		
		        	// Get storage class
		        	String storageclass = getSettings().getStorageClass();
		        	if(storageclass != null && storageclass.length() > 0 && getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER") != null){
		        		put.setHeader(getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER"), storageclass);
		        	}
		
		        	put.setHeader("Content-Type", "application/octet-stream");
			        // A zero-length body with an explicit length of 0.
			        put.setEntity(new InputStreamEntity(new ByteArrayInputStream(new byte[0]), 0));
		            put.addAuthHeaders();
		            HttpClient httpclient = getHttpClient();
		            ErrorResponseHandler error = new ErrorResponseHandler();
			        HttpResponse response = httpclient.execute(put);
			        int status = response.getStatusLine().getStatusCode();
			        String responseBodyAsString = readEntity(response.getEntity(), "UTF8");
			        Logger.debug(TAG, responseBodyAsString);
			        // Any other status, 204 included, counts as a failure.
			        if(status == 200){
			        	ret = true;
			            notifyListener(new ActionResult(this, ActionResult.STATUS_RUNNING, ret, null, f), false);					
					}else{
						// If the body is not XML the parse throws, and the catch below reports the
						// exception message instead. Either way one failure result is sent.
						xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
				        notifyListener(new ActionResult(this, ActionResult.STATUS_RUNNING, false, error.getErrorMessage(), f), true);
					}
	            }catch(Exception e){
	            	Logger.error(TAG, e.getMessage(), e);
		        	// Notify listeners
		            notifyListener(new ActionResult(this, ActionResult.STATUS_RUNNING, false, e.getMessage(), f), true);
			    }finally{
			    	// Released on every path, including after a throw.
			    	if(put != null){
			    		put.releaseConnection();
			    	}
			    }
            }
        }
        return ret;
    }

    @Override
    public boolean moveTo(FileEntry fromF, FileEntry toF) {
    	
        boolean ret = false;
        if(fromF != null && toF != null){
            // Only names are compared, not paths: a move to an entry with the same name returns
            // false without sending any request.
            if(!fromF.getName().equals(toF.getName())){
    			
    	        if(fromF.getType() == 0){
    	        	ret = copyFile(fromF, toF, false);
    	        }else if(fromF.getType() == 1){
    	        	// For a non-empty folder, ret is true only when every child was copied. An
    	        	// empty folder becomes a new empty folder at toF.
    	        	List<FileEntry> files = null;
    	        	try{
    	        		// listChildren throws when the listing fails. files stays null, ret stays
    	        		// false and the source is kept.
    	        		files = listChildren(fromF);
    	        	}catch(Exception e){
    	        		Logger.error(TAG, e.getMessage(), e);
    	        	}
    				if(files != null){
    					if(files.size() > 0){
    						ret = true;
    			        	Iterator<FileEntry> it = files.iterator();    				
    			     		while(it.hasNext()){
    			     			FileEntry currentFile = (FileEntry)it.next();
    			        		if(currentFile.getType() == 1){
    	    	        			// Children are copied into toF itself, not into a new folder
    	    	        			// named after fromF. The call comes before && ret, so every
    	    	        			// child is tried even after a failure.
    	    	        			ret = recurseCopy(currentFile, toF, false) && ret;
    			        		}else if(currentFile.getType() == 0){
    			        			ret = copyFile(currentFile, toF, false) && ret;
    			        		}
    			     		}						
    					}else{
    						ret = mkDir(toF);
    					}
    				}
    	        }
    	        
    	        // The source is deleted, recursively, only after every copy succeeded. If the
    	        // delete fails the move returns false and both copies remain.
    	        if(ret){
    	        	ret = delete(fromF, true, 0);
    	        }
            }
        }
        return ret;
    }
    
    /**
     * Deletes an object, or a folder with everything under it when recurse is set.
     */
    @Override
    public boolean delete(FileEntry f, boolean recurse, int options){
        boolean ret = false;
        if(f != null){
        	String path = f.getAbsolutePath();
        	if(path != null){
        		// Types other than 0 and 1, such as up (3) or root (2), are never deleted and give
        		// false.
        		if(f.getType() == 0){
        			ret = deleteObject(f);
 		        }else if(f.getType() == 1){
 		        	if(recurse){
 		        		ret = recurseDelete(f);
 		        	}else{
 		        		ret = deleteObject(f);
 		        	}
 		        }   
        	}
        }
        return ret;
    }
    
    private boolean deleteObject(FileEntry f){
        boolean ret = false;
        String key = f.getAbsolutePath();
        S3DeleteRequest request = null;
	    try{

	    	// The key is the absolute path as given, with no slash normalization, encoded with the
	    	// delimiter flag.
	    	String uploadUrl = getSettings().encodeUrl(getSettings().getEndpointUrl(url)+key, simulateFolders);
		    request = new S3DeleteRequest(uploadUrl);
		    request.setSettings(getSettings());
		    request.signHeaders();
	        HttpClient httpclient = getHttpClient();
	        HttpResponse response = httpclient.execute(request);
	        int status = response.getStatusLine().getStatusCode();
		    String responseBodyAsString = readEntity(response.getEntity(), "UTF8");
	        Logger.debug(TAG, responseBodyAsString);
	        // A DELETE normally answers 204; 200 is accepted as well.
	        if(status == 204 || status == 200){
	        	ret = true;
	        	// Delete results use STATUS_PAUSED, onSuccess for success and onFailure otherwise.
	        	notifyListener(new ActionResult(this, ActionResult.STATUS_PAUSED, ret, null, f), false);
	        }else{
	            ErrorResponseHandler error = new ErrorResponseHandler();
	            xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
	        	notifyListener(new ActionResult(this, ActionResult.STATUS_PAUSED, false, error.getErrorMessage(), f), true);
	        }
        }catch(Exception e){
        	Logger.error(TAG, e.getMessage(), e);
        	// Notify listeners
            notifyListener(new ActionResult(this, ActionResult.STATUS_PAUSED, false, e.getMessage(), f), true);
	    }finally{
	    	if(request != null){
	    		request.releaseConnection();
	    	}
	    }
        return ret;
    }
    
    private boolean recurseDelete(FileEntry folder){
        boolean ret = false;
        if(folder != null){
        	// One listing per level. With the delimiter on, subfolders come back as entries and
        	// are walked in turn.
        	List<FileEntry> files = listFolder(folder);
			if(files != null && files.size() > 0){
	        	Iterator<FileEntry> it = files.iterator();
	     		while(it.hasNext()){
	     			FileEntry currentFile = (FileEntry)it.next();
	        		if(currentFile.getType() == 1){
	    	        	// Results for children are not collected: the return value comes only from
	    	        	// deleting the folder's own key.
	    	        	recurseDelete(currentFile);
	        		}else if(currentFile.getType() == 0){
	        			delete(currentFile, false, 0);
	        		}
	     		}
			}
			// Removes the folder's own "/" key after its contents are gone.
			ret = delete(folder, false, 0);
		 }
        return ret;
    }

    @Override
    public Object getAttribute(FileEntry f, String cmd){
    	// No attributes are served here; callers always get null.
    	return null;
    }
    
    /*****************************************************
	 * Copy methods
	 ****************************************************/
    
    @Override
    public boolean copyTo(FileEntry fromF, FileEntry toF){
    	boolean ret = false;
        if(fromF != null && toF != null){
        	String fromPath = fromF.getAbsolutePath();
        	String toPath = toF.getAbsolutePath();
        	if(fromPath != null && toPath != null){
        		// copyTo picks unique names ("Copy - x"), unlike moveTo, which writes to the given
        		// name.
        		if(fromF.getType() == 0){
        			ret = copyFile(fromF, toF, true);
        		}else if(fromF.getType() == 1){
        			// A folder copy makes a folder named after the source inside toF, unlike
        			// moveTo.
        			ret = recurseCopy(fromF, toF, true);
        		}   
        	}
        }
        return ret;
    }

    /**
     * Creates the target folder first, since getUniqueFile makes it, then copies the children into
     * it. ret is true only when every child was copied, or the make folder result for an empty folder.
     */
    private boolean recurseCopy(FileEntry fromFolder, FileEntry toFolder, boolean selectUniqueTarget){
        boolean ret = false;
        if(fromFolder != null && toFolder != null){
			// The target folder is made through mkDir before the source is listed, so it exists
			// even if the listing below fails.
			FileEntry targetFolder = getUniqueFile(toFolder, fromFolder.getName(), fromFolder.getMimeType(), true, selectUniqueTarget); 
        	List<FileEntry> files = null;
        	try{
        		// A listing failure leaves files null and ret false, but keeps the target folder
        		// created above.
        		files = listChildren(fromFolder);
        	}catch(Exception e){
        		Logger.error(TAG, e.getMessage(), e);
        	}
			if(files != null){
				if(files.size() > 0){
					ret = true;
		        	Iterator<FileEntry> it = files.iterator();    				
		     		while(it.hasNext()){
		     			FileEntry currentFile = (FileEntry)it.next();
		        		if(currentFile.getType() == 1){
		    	        	// The call comes before && ret, so one failed child does not skip the
		    	        	// rest.
		    	        	ret = recurseCopy(currentFile, targetFolder, selectUniqueTarget) && ret;
		        		}else if(currentFile.getType() == 0){
		        			ret = copyFile(currentFile, targetFolder, selectUniqueTarget) && ret;
		        		}
		     		}						
				}else{
					// An empty source folder gives the result of making the folder key again.
					// getUniqueFile has already requested it once.
					ret = mkDir(targetFolder);
				}
			}
        }
        return ret;
    }
    
    /**
     * With selectUniqueTarget, picks a name not yet in folder: "x", then "Copy - x", "Copy (1) -
     * x", "Copy (2) - x", and so on. Without it, the name is used as given with no lookup. A
     * folder result is also created on the server through canRead.
     */
    private FileEntry getUniqueFile(FileEntry folder, String targetName, String mimeType, boolean isFolder, boolean selectUniqueTarget){
    	// Get unique path
    	FileEntry newFile = null;
    	if(folder != null && targetName != null){
    		String newPath = null;
			String DUPLICATE = "Copy";
			int duplicateIndex = 0;
			String duplicatePrefix = "";
			String nativepath = targetName; 
			if(selectUniqueTarget){
	        	// Each probe is a full listing of folder. For "a.txt", when "a.txt" and "Copy -
	        	// a.txt" both exist, the third probe settles on "Copy (1) - a.txt".
	        	while(resolveChild(folder, nativepath) != null){
	        		if(duplicateIndex > 0){
	    	    		duplicatePrefix = DUPLICATE + " (" + duplicateIndex + ")" + " - ";
	        		}else{
	    	    		duplicatePrefix = DUPLICATE + " - ";
	        		}
	        		nativepath = duplicatePrefix + targetName;
	        		duplicateIndex++;
	        	}
			}
        	// Joined with "/" and passed through collapseSlashes, so "/docs/" plus "a.txt" does
        	// not keep a double slash.
        	newPath = AppUtils.collapseSlashes(folder.getAbsolutePath() + "/" + nativepath);
        	if(isFolder){
	        	newFile =  new TransferFileItem(newPath, nativepath, 1, -1, 1);
	        	// mkDir's boolean result is not looked at. The folder entry is returned either
	        	// way.
	        	this.mkDir(newFile);
        	}else{
            	newFile =  new TransferFileItem(newPath, nativepath, 1, -1, 0, -1, false, mimeType);
        	}
    	}
    	return newFile;
    }
    
    private boolean copyFile(FileEntry fromFile, FileEntry toFile, boolean selectUniqueTarget){
    	FileEntry copyFile = null;
        // A folder, up or root target means copy into it under the source's name. Any other target
        // is taken as the destination file itself: its parent folder and its own name.
        if(toFile.getType() == 1 || toFile.getType() == 3 || toFile.getType() == 2){
        	copyFile =  getUniqueFile(toFile, fromFile.getName(), fromFile.getMimeType(), false, selectUniqueTarget); 
    	}else{
    		// Get unique file
    		copyFile = getUniqueFile(this.getParentFolder(toFile), toFile.getName(), toFile.getMimeType(), false, selectUniqueTarget); 
    	}
    	// The copy runs only against the entry chosen here.
    	return copyUniqueFile(fromFile, copyFile);
    }
    
    /**
     * Server-side copy of one object to toF's path, with no data passing through the device.
     * Failures are reported as STATUS_ABORTED (copy) results and return false.
     */
    public boolean copyUniqueFile(FileEntry fromF, FileEntry toF){
        boolean ret = false;
        if(fromF != null && toF != null){
        	String fromPath = fromF.getAbsolutePath();
        	String toPath = toF.getAbsolutePath();
        	if(fromPath != null && toPath != null){
                S3PutRequest put = null;
	            try{
		        	// A folder source keeps the folder form on the target, so copying "a/" to "b"
		        	// writes the key "b/".
		        	if(fromPath.endsWith("/") && !toPath.endsWith("/")){
		        		toPath = toPath + "/"; 
		        	}
		        	
		        	// Adapt destination path if target is a folder
		        	if(fromF.getType() == 0 && (toF.getType() == 1 || toF.getType() == 3) ){
		        		toPath = AppUtils.collapseSlashes(toPath + "/" + fromF.getName());
		        	}

		            boolean filter = false;
				    // The source is encoded with encodeUrl and the delimiter flag, and the target
				    // with encodeUrlPath.
				    String sourceUrl = getSettings().encodeUrl(getSettings().getEndpointUrl(url) + fromPath, simulateFolders);
                    String target = getSettings().encodeUrlPath(getSettings().getEndpointUrl(url)+toPath);
                    put = new S3PutRequest(target, sourceUrl, filter);
		        	put.setSettings(getSettings());
		
		        	// Add security token header
		        	String securitytoken = getSettings().getSecurityToken();
		        	if(securitytoken != null && securitytoken.length() > 0 && getSettings().getHeaderName("AMAZON_SECURITY_HEADER") != null){
		        		put.setHeader(getSettings().getHeaderName("AMAZON_SECURITY_HEADER"), securitytoken);
		        	}
		
		        	// Get storage class 
		        	String storageclass = getSettings().getStorageClass();
		        	if(storageclass != null && storageclass.length() > 0 && getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER") != null){
		        		put.setHeader(getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER"), storageclass);
		        	}
		
		        	// Add server encryption header
		        	String encryption = getSettings().getServerEncryption();
		        	if(encryption != null && encryption.length() > 0 && getSettings().getHeaderName("AMAZON_ENCRYPTION_HEADER") != null){
		        		put.setHeader(getSettings().getHeaderName("AMAZON_ENCRYPTION_HEADER"), encryption);
		        	}
		        	
		        	// Apply SSE-C, also on the copy source when enabled for it
		        	boolean applySSECOnSource = S3Config.hasEncryptionHeaders(getSettings(), this, fromF, null);
		        	S3Config.applyEncryptionHeaders(getSettings(), put, applySSECOnSource);
		        	
		        	// Transfer
		            put.signHeaders();
		            HttpClient httpclient = getHttpClient();
		            ErrorResponseHandler error = new ErrorResponseHandler();
					HttpResponse response = httpclient.execute(put);
			        int status = response.getStatusLine().getStatusCode();
			        String responseBodyAsString = readEntity(response.getEntity(), "UTF8");
			        Logger.debug(TAG, responseBodyAsString);
			        // S3 can answer a copy with 200 and an Error body, so the body is still
			        // parsed. An error code in it turns the result into a failure.
			        if(status == 200){
			        	// Check errors
			        	xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
			        	// Check error code
			        	if(error.getErrorCode() != null){
			        		// Notify error
					        notifyListener(new ActionResult(this, ActionResult.STATUS_ABORTED, false, error.getErrorMessage(), fromF), true);
			        	}else{
			        		ret = true;
			        	}
					}else{
				        xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
				        notifyListener(new ActionResult(this, ActionResult.STATUS_ABORTED, false, error.getErrorMessage(), fromF), true);
					}
	            }catch(Exception e){
	            	Logger.error(TAG, e.getMessage(), e);
		        	// Notify listeners
		            notifyListener(new ActionResult(this, ActionResult.STATUS_ABORTED, false, e.getMessage(), fromF), true);
			    }finally{
			    	if(put != null){
			    		put.releaseConnection();
			    	}
			    }
        	}
        }
        return ret;
    }

	/*****************************************************
	 * File Attributes methods
	 ****************************************************/

    public AccessControlPolicy getAccessControlPolicy(FileEntry f){
    	// Reads the object's ACL through the ?acl subresource. On any failure an empty policy is
    	// returned, never null, and a STATUS_WAITING (list permission) result carries the error.
    	AccessControlPolicy acp = new AccessControlPolicy();
        if(f != null){
        	String path = f.getAbsolutePath();
        	if(path != null){
	        	// A leading slash is added so the key joins the endpoint as a path.
	        	if(!path.startsWith("/")){
	        		path = "/" + path;
	        	}
		        S3GetObjectRequest request = null;
			    try{
		            // The acl subresource returns the access control list XML in place of the
		            // object data.
		            String filter = path + "?acl";
		            String uploadUrl = getSettings().encodeUrlPath(getSettings().identity(getSettings().getEndpointUrl(url) + filter));
			        request = new S3GetObjectRequest(uploadUrl);
			        request.setSettings(getSettings());
			        request.sign();
			        HttpClient httpclient = getHttpClient();
			        HttpResponse response = httpclient.execute(request);
			        int status = response.getStatusLine().getStatusCode();
		            String responseBodyAsString = readEntity(response.getEntity(), "UTF8");
				    Logger.debug(TAG, responseBodyAsString);
			        if(status == 200){
			            AccessControlPolicyHandler handler = new AccessControlPolicyHandler();
			            xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), handler);
			            // Replaces the empty default policy only on a 200 that parses.
			            acp = handler.getPolicy();
			        }else{
				        ErrorResponseHandler error = new ErrorResponseHandler();
			            xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
			            String err = error.getErrorMessage();
			            if((err == null || err.length() == 0) && error.getErrorCode() != null){
			            	err = error.getErrorCode();
			            }
		            	Logger.error(TAG, err);
		            	// Notify error
			        	notifyListener(new ActionResult(this, ActionResult.STATUS_WAITING, false, err, f), true);
			        }
			    }catch(Exception e){
			    	Logger.error(TAG, e.getMessage(), e);
		        	// Notify listeners
			        notifyListener(new ActionResult(this, ActionResult.STATUS_WAITING, false, e.getMessage(), f), true);
		        }finally{
			    	if(request != null){
			    		request.releaseConnection();
			    	}
			    }
	        }
        }
        return acp;
    }

    /**
     * Returns the HEAD response headers of a file as name/value pairs. Folders, null paths and
     * failures give an empty map, and failures also raise a STATUS_QUEUED (info) result.
     */
    public Map<String, String> getMetadata(FileEntry f){
    	//Get attributes
    	HashMap<String, String> info = new HashMap<String, String>();
        if(f != null){
        	String path = f.getAbsolutePath();
        	// Only files (type 0) are queried. Folders get the empty map without a request.
        	if(path != null && f.getType() == 0){
		        SignedHeadRequest request = null;
			    try{
		            String uploadUrl = getSettings().encodeUrl(getSettings().getEndpointUrl(url)+path, simulateFolders);
				    request = new SignedHeadRequest(uploadUrl);
				    request.setCredentials(getSettings());
				    //Apply SSE-C
				    S3Config.applyEncryptionHeaders(getSettings(), request, false);
				    request.signRequest();
			        HttpClient httpclient = getHttpClient();
			        HttpResponse response = httpclient.execute(request);
			        int status = response.getStatusLine().getStatusCode();
		            String responseBodyAsString = readEntity(response.getEntity(), "UTF8");
				    Logger.debug(TAG, responseBodyAsString);
				    if(status != 200){
				    	ErrorResponseHandler error = new ErrorResponseHandler();
				    	// Guards the parse of an error body; a HEAD answer usually has no body at
				    	// all.
				    	if(responseBodyAsString != null){
				    		xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
				    	}
			            notifyListener(new ActionResult(this, ActionResult.STATUS_QUEUED, false, error.getErrorMessage(), f), true);
				    }else{
				    	// Header names are stored as the server sent them, so map lookups depend
				    	// on their case. A repeated name keeps its last value.
				    	Header[] headers = response.getAllHeaders();
				    	if(headers != null && headers.length > 0){
				    		for(int i=0; i < headers.length; i++){
				    			Header h = headers[i];
				    			String name = h.getName();
				    			String value = h.getValue();
				    			if(name != null && value != null){
				    				info.put(name, value);
				    			}
				    		}
				    	}
				    }
			    }catch(Exception e){
			    	Logger.error(TAG, e.getMessage(), e);
		        	// Notify listeners
		            notifyListener(new ActionResult(this, ActionResult.STATUS_QUEUED, false, e.getMessage(), f), true);
			    }finally{
			    	if(request != null){
			    		request.releaseConnection();
			    	}
			    }
        	}
        }
        return info;
    }
    
    /*****************************************************
	 * Data transfer methods
	 ****************************************************/
 
    @Override
    public InputStream openInput(FileEntry f) throws FileNotFoundException {
    	// No stream is offered. A caller that gets null has to download the object another way.
    	return null;
    }

    @Override
    public FileEntry findFile(FileEntry directory, String file) {
      	// Always null, whatever the folder holds.
      	return null;
    }

    @Override
    public OutputStream openOutput(FileEntry f, String mode) throws FileNotFoundException{
    	// Always null: no output stream is opened here.
    	return null;
    }
    
    @Override
    public ArrayList<FileEntry> resolveAll(List<String> paths){
    	
    	// Null paths are skipped. A non-null path always gives an entry, even for a key that does
    	// not exist.
    	ArrayList<FileEntry> tfiles = new ArrayList<FileEntry>();
    	if(paths != null){
			Iterator<String> it = paths.iterator();
			while(it.hasNext()){
				String path = (String)it.next();
				FileEntry tfile = getFile(path);
				if(tfile != null){
					tfiles.add(tfile);
				}
			}
		}
		return tfiles;
	}

	@Override
	public FileEntry getFile(String path){
		TransferFileItem tfile = null;
		if(path != null){
			String name = "";
			// No request is made. "/a/b.txt" gives name "b.txt", "/a/" gives an empty name, and
			// the entry is always marked as a folder (type 1).
			int ind = path.lastIndexOf("/");
	        if(ind >= 0){
	        	name = path.substring(ind+1, path.length());
	        }		        
			tfile = new TransferFileItem(path, name, -1, -1, 1);
		}
		return tfile;
	}

    /*****************************************************
	 * Administration methods
	 ****************************************************/

    @Override
    public boolean abort(){
   		// Sets cancelled, which listFiles checks only after a try fails. Always returns true.
   		this.cancelled = true;
    	return this.cancelled;
    }
    
    @Override
    public Object share(List<FileEntry> files, Object options){
    	   	
    	List<String> urls = null;
    	if(files != null && files.size() > 0){
    		urls = new ArrayList<String>();
	    	Iterator<FileEntry> it = files.iterator();
	    	while(it.hasNext()){
	    		FileEntry current = (FileEntry)it.next();
	    		// Only files get a URL. An empty or null list returns null, not an empty list.
	    		if(current.getType() == 0){
	    			String params = "";
	    			String path = current.getAbsolutePath();
	    			// A Date asks for a signed link that expires then. Any other option gives the
	    			// plain object URL.
	    			if(options != null && options instanceof Date){
	    				Date expiration = (Date)options;
		            	Logger.debug(TAG, "Expiration:" + expiration.toString());
        				if(getSettings().isForcePathStyle()){
            				// The expiry is sent as seconds from now: a Date one hour ahead gives
            				// 3600. A past Date gives a negative value.
            				long secondsExpiration = (expiration.getTime() - System.currentTimeMillis())/1000;
            				String uriStr = getSettings().encodeUrl(getSettings().getEndpointUrl(url) + path, simulateFolders);
	           	             String authorization = S3RequestSigner.presignUrl(getSettings().getHeaderName("AUTH_SIGNATURE_V4"), secondsExpiration, uriStr, getSettings().getAccessKeyId(), getSettings().getSecretKey(), getSettings().getRegionOrDefault());
	         	            // Add query to URI
	                    	params = params + authorization;	           	            	
             	        }else{
	        	            // This form uses an absolute Expires time in epoch seconds: a Date of
	        	            // 1,700,000,000,000 ms gives 1700000000.
	        	            long timestamp = expiration.getTime()/1000;
				        	String signature = getSettings().buildStringToSign("GET", null, null, String.valueOf(timestamp), null, getSettings().encodePath(path), null, null, false);
	
	            	        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	            	        parameters.add(new BasicNameValuePair("AWSAccessKeyId", getSettings().getAccessKeyId()));    	    	
	            	        parameters.add(new BasicNameValuePair("Expires", String.valueOf(timestamp)));    	    	
	            	        parameters.add(new BasicNameValuePair("Signature", signature));    	    	
		                    String urlEncodedParameters = URLEncodedUtils.format(parameters, "UTF8");
		                    // Add query to URI
		                    params = params + "?" + urlEncodedParameters;
	        	        }
	    			}
	        	    // Built with the same encoding as other requests, followed by any signing
	        	    // query.
	        	    String uri = getSettings().encodeUrl(getSettings().getEndpointUrl(url)+path, simulateFolders) + params;
	        	    urls.add(uri);
	    		}
	    	}
    	}
    	return urls;
	}

    @Override
    public Object unshare(List<FileEntry> files, Object options){
    	// Always null: this class holds no share state to undo.
    	return null;
    }
    
    @Override
    public Object toggleExcludeSync(List<FileEntry> files){
    	
    	// Without settings, or with an empty list, nothing changes.
    	if(files != null && files.size() > 0 && getSettings() != null){
    		S3ProfileSettings s3Cnf = (S3ProfileSettings)getSettings();
	    	Iterator<FileEntry> it = files.iterator();
	    	while(it.hasNext()){
	    		FileEntry current = (FileEntry)it.next();
	    		String key = current.getAbsolutePath();
	    		// Each file's path is toggled in the profile's remote sync excludes: a path not
	    		// yet excluded is added, and one already excluded is taken out.
	    		if(key != null && key.length() > 0){
	    			s3Cnf.toggleEntry(s3Cnf.getSyncRemoteDirExcludes(), key);
	    		}
	    	}
    		// The change is saved only when init has set a context. Otherwise it stays in memory
    		// for this settings object.
    		if(context != null){
    			s3Cnf.save(this.context.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
    		}
    	}
		return null;
    }
    
    /*****************************************************
     * S3 transport methods
     ****************************************************/
    
    @Override
    public byte[] readContent(FileEntry currentfile, HashMap parameters, URL target, String id) {
		// Always null: no content is read here.
		return null;
	}
}
