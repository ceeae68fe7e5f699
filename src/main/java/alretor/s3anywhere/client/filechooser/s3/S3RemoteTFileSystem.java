package alretor.s3anywhere.client.filechooser.s3;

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
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.filechooser.CustomFileNameMap;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.TFileSystemEvent;
import alretor.transfer.client.filechooser.TFileSystemListener;
import alretor.transfer.client.filechooser.local.LocalFileFilter;
import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.s3anywhere.s3api.AccessControlPolicy;
import alretor.transfer.client.s3.rest.ErrorHandler;
import alretor.transfer.client.s3.rest.RESTUploadTransfer;
import alretor.transfer.client.s3.rest.S3GetMethod;
import alretor.transfer.client.s3.rest.S3ListMethod;
import alretor.transfer.client.s3.rest.S3PutMethod;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;

/**
 * Remote file system over the S3 REST API, built on the upload transfer base class for its
 * configuration, HTTP client and retry settings. Folders are keys ending in "/". Every request
 * releases its connection in a finally block.
 */
public class S3RemoteTFileSystem extends RESTUploadTransfer implements TFileSystem {

	public static final String FILESYSTEM = "s3filesystem";
	
	/** The Constant TAG. */
    private static final String TAG = S3RemoteTFileSystem.class.getName();
    
    private Context context = null;
    private Handler handler = null;
    
    /**
     * One parser is reused for every XML response. SAXParser instances are not required to be
     * thread-safe, so requests on one instance must not overlap.
     */
    private SAXParser xmlparser = null;
    /**
     * Account folder from the "dynamic" parameters. getDefaultDirectory rewrites it with a leading
     * slash, and getParent stops climbing at it.
     */
    private String home = null;
    private HashMap<String, String> params = null;
    private List<TFileSystemListener> listeners = null;
    /**
     * Bucket endpoint taken from the first target in init. Every request URI is built from it.
     */
    private String url = null;
    /**
     * When true, listings send delimiter=/ so common prefixes come back as folders. ext() flips
     * it.
     */
    private boolean simulateFolders = true;
    private CustomFileNameMap mimeTypes = null;

    /**
     * Set by cancelSearch and checked between children in searchFolder. Each searchFiles call
     * clears it.
     */
    private boolean searchCancelled = false;
    
    /**
     * Throws IllegalArgumentException when no SAX parser can be made, since every response parse
     * depends on it. Namespace awareness is on and validation is off.
     */
    public S3RemoteTFileSystem(){
    	super();
    	this.listeners = new ArrayList<TFileSystemListener>();
    	params = new HashMap<String, String>();
    	mimeTypes = new CustomFileNameMap();
    	mimeTypes.updateMap(Conf.MIMETYPES);
    	// Create SAX parser
        try {
	    	// Create default parser
			SAXParserFactory parserfactory = SAXParserFactory.newInstance();
	        // Set namespace-aware to true
			parserfactory.setNamespaceAware(true);
			parserfactory.setValidating(false);
			// Create SAX parser
	        xmlparser = parserfactory.newSAXParser();
        }catch(Exception e){
        	LogHelper.e(TAG, e.getMessage(), e);
        	// Forward
        	throw new IllegalArgumentException("S3RemoteTFileSystem creation failed");
		}
   }
    
    @Override
    public void setContext(Context c){
        this.context = c;
    }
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

	@Override
	public void init() throws ClientException{
		// The base init must run first, because the target list and parameters read below come
		// from it. Only the first target is used, and an empty list is an error.
		super.init();
		
		List<String> targets = this.getTarget();
		if(targets != null && targets.size() > 0){
			this.url = targets.get(0);
		}else{
			throw new ClientException("HTTP url is missing");
		}
		
		// "account" may be absent, leaving home null. getDefaultDirectory then falls back to "/".
		HashMap<String, String> meta = this.getParameters("dynamic");
		if(meta != null){
			this.home = meta.get("account");
		}
	}

	public boolean isSimulateFolders() {
		return simulateFolders;
	}

	public void setSimulateFolders(boolean simulateFolders) {
		this.simulateFolders = simulateFolders;
	}

	@Override
	public Map<String, String> getOptions() {
    	return params;
    }

	@Override
	public CustomFileNameMap getMimeTypes() {
		return mimeTypes;
	}

    @Override
    public void addListener(TFileSystemListener listener) {
    	// Duplicates are ignored, so a listener gets each event once.
    	if(!this.listeners.contains(listener)){
    		this.listeners.add(listener);
    	}
    }

	@Override
	public void removeListener(TFileSystemListener listener) {
		if(this.listeners.contains(listener)){
			this.listeners.remove(listener);
		}
	}
	
	/**
	 * asCompleted selects commandPerformed, otherwise commandStarted. Callbacks must not add or
	 * remove listeners, as the ArrayList iterator fails fast.
	 */
	private void notifyListener(TFileSystemEvent event, boolean asCompleted){
		
		Iterator<TFileSystemListener> it = listeners.iterator();
		while(it.hasNext()){
			TFileSystemListener listener = it.next();
			if(asCompleted){
				listener.commandPerformed(event);
			}else{
				listener.commandStarted(event);
			}
		}
	}

    /**
     * Commands 8, 10, 12, 13, 16 and 18 are reported unsupported. Every other value, including 0,
     * is supported.
     */
    @Override
    public boolean isSupported(int command) {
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
	public List<TFile> listRoots() {
		// Callers get null here rather than an empty list.
		return null;
	}

	/**
	 * Errors are swallowed. A failed listing returns an empty list after listeners have received a
	 * failed LISTCOMPLETED event.
	 */
	@Override
	public List<TFile> listFiles(TFile f) {
        List<TFile> tfiles = new ArrayList<TFile>();
         try{
        	 tfiles = listFiles(f, false);
         }catch(Exception e){
         }
 		return tfiles;		
	}

	/**
	 * Same listing, but the final failure is rethrown to the caller.
	 */
	@Override
	public List<TFile> listTFiles(TFile f) throws Exception {
 		return listFiles(f, true);		
	}
	
	/**
	 * Lists f with optional retries. A null file or path gives an empty list. The cancel flag is
	 * cleared first, so an earlier abort does not affect this listing.
	 */
	protected List<TFile> listFiles(TFile f, boolean forwardException) throws Exception{
		
		this.cancelled = false;
        List<TFile> tfiles = new ArrayList<TFile>();
        if(f != null){
	        String path = f.getAbsolutePath();
	        if(path != null){
	        	notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTSTARTED, true, path, f), false);
	    		LogHelper.i(TAG, "List files (attempt="+this.getRetry()+"): " + path);
	    		// A retry count of 0 means a single try, below.
	    		if(this.getRetry() > 0){
	    			
	        		boolean transferred = false;
	        		int attempt = 0;
	        		// Up to getRetry()+1 tries: a retry of 2 allows the first call and two more.
	        		// Success is reported as LISTCOMPLETED with true.
	        		while(!transferred && attempt <= this.getRetry()){
		        		try{
		        			tfiles = listFilesRaw(f);
				            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, true, null,  f), true);							
		        			transferred = true;
		        		}catch(Exception e){
		    				attempt ++;
		    				// Failure is reported once, either when cancelled or when the tries
		    				// are spent. The exception only propagates when forwardException is
		    				// set.
		    				if(cancelled || attempt > this.getRetry()){
		    		            String err = e.getMessage();
		    					if(err == null && e.getCause() != null){
		    						err = e.getCause().getMessage();
		    					}
		    					LogHelper.e(TAG, err, e.getCause());
		    		    		notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, err,  f), true);
		    					if(forwardException){
		    						throw e;
		    					}
		    				}
		    				LogHelper.i(TAG, "Attempt " + attempt + "/" + this.getRetry());
		    				try{
		    					if(this.getRetryDelay() > 0){
		    						// The delay is configured in seconds, so a value of 3 sleeps
		    						// 3000 ms. An interrupt only cuts the wait short and is
		    						// logged.
		    						Thread.sleep(this.getRetryDelay()*1000);
		    					}
		    				}catch(InterruptedException ie){
		    					LogHelper.e(TAG, ie.getMessage(), ie);
		    				}
		        		}
	        		}
	    		}else{
	        		// basic behaviour
		        	try{
	        			tfiles = listFilesRaw(f);	        			
		        	}catch(Exception e){
			            String err = e.getMessage();
						if(err == null && e.getCause() != null){
							err = e.getCause().getMessage();
						}
						LogHelper.e(TAG, err, e.getCause());
			    		notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTCOMPLETED, false, err,  f), true);
	    				if(forwardException){
	    					throw e;
	    				}
		        	}
	    		}
	        }
        }
        return tfiles;
        
	}
	

	/**
	 * Sends bucket list requests for one folder and follows truncated pages until all entries are
	 * collected. Throws on any non-200 reply, or on a reply the AWS check rejects.
	 */
	protected List<TFile> listFilesRaw(TFile f) throws Exception{

        List<TFile> tfiles = new ArrayList<TFile>();
        if(f != null){
	        String path = f.getAbsolutePath();
	        if(path != null){
	        	// The path is made to start and end with "/", so "photos" and "/photos" both
	        	// become "/photos/".
	        	if(!path.startsWith("/")){
	        		path = "/" + path;
	        	}
	        	if(!path.endsWith("/")){
	        		path = path + "/";
	        	}
	        	S3ListMethod request = null;
	        	try{
		            String isTruncatedFilter = "";
		            // The root lists the whole bucket. Other folders send the path without its
		            // leading slash as prefix, so "/photos/" gives prefix "photos/".
		            if(!path.equals("/")){
		            	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
		            	parameters.add(new BasicNameValuePair("prefix", path.substring(1, path.length())));    	    	
			            String urlEncodedParameters = URLEncodedUtils.format(parameters, "UTF8");
			            isTruncatedFilter = "?" + urlEncodedParameters;
		            }
		
		            String truncatedBeginFilter = isTruncatedFilter;
		            String nextMarker = null;
		            boolean isTruncated = false;
		            do{
		    	        // On later pages the prefix query is kept, and the marker asks for keys
		    	        // after the last one seen, e.g. ?prefix=photos%2F&marker=photos%2Fz.jpg.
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
		    	        // With simulated folders the delimiter groups deeper keys into one entry
		    	        // per subfolder. Without it, every key under the prefix is returned flat.
		    	        if(simulateFolders){
		    	        	if(isTruncatedFilter.startsWith("?")){
		    	        		isTruncatedFilter = isTruncatedFilter + "&delimiter=/";
		    	        	}else{
		    	        		isTruncatedFilter = "?delimiter=/";
		    	        	}
		    	        }
		    	        // Collapses repeated slashes in the query before it is appended to the
		    	        // bucket URI.
		    	        isTruncatedFilter = isTruncatedFilter.replaceAll("///", "/");
		    	        isTruncatedFilter = isTruncatedFilter.replaceAll("//", "/");
				        LogHelper.d(TAG, "Filter: " + isTruncatedFilter);
				
				        String contentUploadUrl = getS3Conf().track(getS3Conf().getS3URI(url) + isTruncatedFilter);
				        request = new S3ListMethod(contentUploadUrl);
				        request.setS3Conf(this.getS3Conf());
				        request.addRequestHeaders();
				        HttpClient httpclient = getClient();
				        HttpResponse response = httpclient.execute(request);
				        boolean isS3Server = true;
				        // Specific check for AWS
				        if("http://s3.amazonaws.com".equalsIgnoreCase(((AndroidS3Conf)this.getS3Conf()).getUrl()) || "https://s3.amazonaws.com".equalsIgnoreCase(((AndroidS3Conf)this.getS3Conf()).getUrl())){
				        	Header amzRequestId = response.getFirstHeader("x-amz-request-id");
				        	Header amzId2 = response.getFirstHeader("x-amz-id-2");
				        	if(amzRequestId == null || amzId2 == null || amzRequestId.getValue() == null || amzId2.getValue() == null || amzRequestId.getValue().length() == 0 || amzId2.getValue().length() == 0){
				        		isS3Server = false;
				        	}
				        }
				        int status = response.getStatusLine().getStatusCode();
				        String responseBodyAsString = getResponseBodyAsString(response.getEntity(), "UTF8");
				        LogHelper.d(TAG, responseBodyAsString);
				        if(status == 200 && isS3Server){
					        ListBucketResultHandler handler = new ListBucketResultHandler((AndroidS3Conf)this.getS3Conf());
					        handler.setRootFolder(path);
					        handler.setSimulateFolders(simulateFolders);
				        	// The handler needs the normalized folder path and the folder mode to
				        	// turn keys into entries for this folder.
				        	xmlparser.parse( new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), handler);
				            List<TFile> subFiles = handler.getFiles();
				            tfiles.addAll(subFiles);
				            // Handles max-keys limitation
				            isTruncated = handler.isTruncated();
				            // While the reply says it is truncated, the last key becomes the
				            // marker of the next request.
				            nextMarker = handler.getLastKey();
				            LogHelper.d(TAG, "isTruncated: " + isTruncated + " LastKey: " + nextMarker);
				            // Each page releases its connection before the next request. Clearing
				            // the reference keeps the finally block from releasing it twice.
				            request.releaseConnection();
				            request = null;
				            if(!isTruncated){
				            	break;
				            }
				        }else{
				            // The server's message is preferred, with its error code as the
				            // fallback when the message is empty.
				            String err = null;
				            if(isS3Server){
					            // Get error
					            ErrorHandler error = new ErrorHandler();
								xmlparser.parse( new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
								err = error.getMessage();
								if((err == null || err.length() == 0) && error.getCode() != null){
					            	err = error.getCode();
					            }
				            }else{
				            	err = "Unable to reach storage location, please check your connection";
				            }
		            		LogHelper.d(TAG, err);
		            		throw new Exception(err);
				        }
		            }while(isTruncated);
	        	}finally{
	        		if(request != null){
	        			request.releaseConnection();
	        		}
	        	}
	        }
        }
        return tfiles;
	}
	
    /**
     * Only stops searchFolder between children. A listing already in progress runs to its end.
     */
    @Override
    public void cancelSearch(){
    	// Set search to false
    	this.searchCancelled = true;
    }

	@Override
	public TFile findFile(TFile folder, String filename){
		TFile tfilex = null;
		List<TFile> tfiles = listFiles(folder);
		if(tfiles != null && tfiles.size() > 0){
			Iterator<TFile> it = tfiles.iterator();
			while(it.hasNext()){
				TFile testTFile = it.next();
				if(testTFile.getName().equals(filename)){
					tfilex = testTFile;
					break;
				}
			}
		}
		return tfilex;
	}
	
	/**
	 * Returns null when path is null or a file (type 0). Otherwise returns a list, which stays
	 * empty when the path is in external form. Start and completion events are sent whenever the
	 * folder path is not null.
	 */
	@Override
	public List<TFile> searchFiles(TFile path, String mimeTypePattern, String searchPattern, boolean searchSubFolders, String hiddenFiles, List selectedExtensions, String custom){
		
		this.searchCancelled = false;
		
		ArrayList<TFile> results = null;
		
        if(path != null && path.getType() != 0){
        	
        	results =  new ArrayList<TFile>();
        	
        	String folder = path.getAbsolutePath();
        	if(folder != null){
        	    // To notify of search start
				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHSTARTED, true, folder, path), false);				
	            // Check target is not external storage
	            if (!path.isExternalForm()) {
	            	//Create filter
	    			LocalFileFilter filter = new LocalFileFilter();
	    			filter.setIncludeDirectories(searchSubFolders);
	    			filter.setRegExp(searchPattern);
	    			filter.setMimeType(mimeTypePattern);
	    			//Recurse search with filter
	    			searchFolder(results, path, filter, searchSubFolders);
	            }
				// To notify of search end				
				notifyListener(new TFileSystemEvent(this, TFileSystemEvent.SEARCHCOMPLETED, true, folder, path), true);
        	}
        }
		return results;
	}
	
	/**
	 * Depth-first walk over listings. Folders are recursed into and never added to results. Files
	 * get a mime type and icon, which requires listed entries to be S3RemoteTFile.
	 */
	private void searchFolder(List<TFile> results, TFile currentFolder, LocalFileFilter filter, boolean searchSubFolders){
		List<TFile> children = listFiles(currentFolder);
		if(children!= null && children.size() > 0){
			// The cancel flag is checked before each child, so a cancelled search returns what it
			// has found so far.
			for(int i=0; i< children.size()&& !this.searchCancelled; i++){
				TFile childFile = (TFile)children.get(i);
				// Only folders the filter accepts are recursed into.
				if (filter.accept(childFile)) {
					if(childFile.getType() == 1){
						if (searchSubFolders) {
							searchFolder(results, childFile, filter, searchSubFolders);
						}
					}else{
						// Get mime type
						String fileMimeType = mimeTypes.getContentTypeFor(childFile.getName());
						((S3RemoteTFile)childFile).setMimeType(fileMimeType);
						((S3RemoteTFile)childFile).setIcon(mimeTypes.getIconFor(childFile.getMimeType()));
						//Filter mime type
						if(filter.getMimeType() != null && filter.getMimeType().length() > 0){
							if(fileMimeType != null && fileMimeType.length() > 0){
								if(fileMimeType.startsWith(filter.getMimeType())){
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
	public TFile getUpDirectory(TFile folder){
		TFile tfile = null;
		if(folder != null){
			// The up entry keeps the current folder's path and is marked type 3. setContext must
			// have been called for the label lookup.
			tfile = new S3RemoteTFile(folder.getAbsolutePath(), context.getResources().getString(R.string.browser_up_label), -1, -1, 3);
		}
		return tfile;
	}
	
	/**
	 * True when the folder equals OPTION_TOPFOLDER once both have a leading and trailing "/",
	 * ignoring case: "a/b" matches "/A/B/". False when either value is missing or empty.
	 */
	@Override
	public boolean isTopDirectory(TFile folder){
		boolean ret = false;
		if(folder != null){
			//Get top directory
			String topFolder = (String)getOptions().get("OPTION_TOPFOLDER");
			String folderAbsolutePath = folder.getAbsolutePath();
			if(topFolder != null && topFolder.length() > 0 && folderAbsolutePath != null && folderAbsolutePath.length() > 0){
				//Normalize
	            if(!folderAbsolutePath.startsWith("/")){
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
	
	/**
	 * Strips OPTION_TOPFOLDER from the front of the normalized path, and an exact match gives "/".
	 * Unlike isTopDirectory, the top folder is used as stored and compared with case. folder must
	 * not be null.
	 */
	@Override
	public String filterTopDirectory(TFile folder){
		String absolutePath = folder.getAbsolutePath();
		//Normalize
		absolutePath = Conf.normalizeRemotePath(absolutePath + "/"); 
		String filteredPath = absolutePath;
		//Get top directory
		String topFolder = (String)getOptions().get("OPTION_TOPFOLDER");
		if(topFolder != null && topFolder.length() > 0 && absolutePath != null && absolutePath.length() > 0){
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
	public TFile getHomeDirectory(){
		return getDefaultDirectory();
	}
	
	@Override
	public TFile getDefaultDirectory(){
		// home is rewritten in place, so later getParent comparisons see the slash-prefixed form.
		if(home == null){
			home="/";
		}else if(!home.startsWith("/")){
			home="/" + home;
		}
		TFile tfile = new S3RemoteTFile(home, "/", -1, -1, 1);
		return tfile;
	}

    @Override
    public String getSystemDisplayName(TFile f) {
    	return null;
    }

    @Override
    public Bitmap getCustomIcon(TFile f) {
   	    return f.getIconBitmap();
    }
    
    @Override
    public int getSystemIcon(TFile f) {
    	int ret = -1;
    	if(f != null){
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

    @Override
    public String getSystemTypeDescription(TFile f) {
    	return null;
    }
	
	/*****************************************************
	 * File Manipulation Methods
	 ****************************************************/

    @Override
    public TFile getParent(TFile file) {
		// Builds the parent from the path alone, without a request. At "/" or at the home folder,
		// the result has a null path.
		TFile newFile = null;
		if(file != null){
			String path = file.getAbsolutePath();
			if(path != null){
	            String name = "";
				if(path.equals("/") || path.equals(this.home)){
					path = null;
				}else{
		            // Remove ending /
		            if(path.endsWith("/")){
		            	path = path.substring(0, path.length()-1);
		            }
		            // Get parent folder
		            int ind = path.lastIndexOf("/");
		            if(ind >= 0){
			            path = path.substring(0, ind);
			            // Get last part of path as folder name
			            ind = path.lastIndexOf("/");
			            if(ind >= 0){
			            	name = path.substring(ind+1, path.length());
			            }
			            if(path.equals("")){
			            	path = "/";
			            }
		            }
				}
				// The parent is always a folder (type 1) and keeps the child's ext value.
				newFile = new S3RemoteTFile(path, name, -1, -1, 1);
				((S3RemoteTFile)newFile).setExt(file.getExt());
			}
		}
		return newFile;
	}

	/**
	 * Creates a folder as an empty object whose key ends in "/". Only status 200 counts as
	 * success. Errors go to listeners as MKDIR events, and the method returns false.
	 */
	@Override
	public boolean mkDir(TFile f) {
        boolean ret = false;
        if(f != null){
            String path = f.getAbsolutePath();
            if(path != null){
                S3PutMethod put = null;
	            try{
		        	if(!path.endsWith("/")){
		        		path = path + "/";
		        	}
	
		            String uploadUrl = getS3Conf().normalizePath(getS3Conf().track(getS3Conf().getS3URI(url)+path));
		
		        	put = new S3PutMethod(uploadUrl);
		        	put.setS3Conf(this.getS3Conf());
		
		        	String securitytoken = getS3Conf().getSecurityToken();
		        	// Optional headers are sent only when both the value and its header name are
		        	// configured.
		        	if(securitytoken != null && securitytoken.length() > 0 && getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null){
		        		put.setHeader(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"), securitytoken);
		        	}
		
		        	// Get storage class
		        	String storageclass = getS3Conf().getStorageClass();
		        	if(storageclass != null && storageclass.length() > 0 && getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null){
		        		put.setHeader(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"), storageclass);
		        	}
		
		        	put.setHeader("Content-Type", "application/octet-stream");
		            put.addRequestHeaders();
		            HttpClient httpclient = getClient();
		            ErrorHandler error = new ErrorHandler();
			        // Zero-length body with an explicit length of 0.
			        put.setEntity(new InputStreamEntity(new ByteArrayInputStream(new byte[0]), 0));
			        HttpResponse response = httpclient.execute(put);
			        int status = response.getStatusLine().getStatusCode();
			        String responseBodyAsString = getResponseBodyAsString(response.getEntity(), "UTF8");
			        LogHelper.d(TAG, responseBodyAsString);
			        if(status == 200){
			        	ret = true;
			            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, ret, null, f), false);					
					}else{
						xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
				        notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, false, error.getMessage(), f), true);
					}
	            }catch(Exception e){
	            	LogHelper.e(TAG, e.getMessage(), e);
		        	// Notify listeners
		            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.MKDIR, false, e.getMessage(), f), true);
			    }finally{
			    	if(put != null){
			    		put.releaseConnection();
			    	}
			    }
            }
        }
        return ret;
    }

    @Override
    public boolean rename(TFile fromF, TFile toF) {
    	
        boolean ret = false;
        if(fromF != null && toF != null){
            // Renaming to the same name does nothing and returns false. S3 has no rename, so the
            // source is copied under the new name and deleted once copying reports success.
            if(!fromF.getName().equals(toF.getName())){
    			
    	        if(fromF.getType() == 0){
    	        	ret = copyFile(fromF, toF, false);
    	        }else if(fromF.getType() == 1){
    	        	// For a non-empty folder, ret keeps the result of the last child copied. An
    	        	// empty folder becomes a new empty folder at toF.
    	        	List<TFile> files = listFiles(fromF);
    				if(files != null){
    					if(files.size() > 0){
    			        	Iterator<TFile> it = files.iterator();    				
    			     		while(it.hasNext()){
    			     			TFile currentFile = (TFile)it.next();
    			        		if(currentFile.getType() == 1){
    	    	        			ret = recurseCopy(currentFile, toF, false);
    			        		}else if(currentFile.getType() == 0){
    			        			ret = copyFile(currentFile, toF, false);
    			        		}
    			     		}						
    					}else{
    						ret = mkDir(toF);
    					}
    				}
    	        }
    	        
    	        if(ret){
    	        	ret = delete(fromF, true, 0);
    	        }
            }
        }
        return ret;
    }
    
    @Override
    public boolean delete(TFile f, boolean recurse, int options){
        boolean ret = false;
        if(f != null){
        	String path = f.getAbsolutePath();
        	if(path != null){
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
    
    private boolean deleteObject(TFile f){
        boolean ret = false;
        String key = f.getAbsolutePath();
        S3DeleteMethod request = null;
	    try{

	    	String uploadUrl = getS3Conf().normalizePath(getS3Conf().getS3URI(url)+key, simulateFolders);
		    request = new S3DeleteMethod(uploadUrl);
		    request.setS3Conf(this.getS3Conf());
		    request.addRequestHeaders();
	        HttpClient httpclient = getClient();
	        HttpResponse response = httpclient.execute(request);
	        int status = response.getStatusLine().getStatusCode();
		    String responseBodyAsString = getResponseBodyAsString(response.getEntity(), "UTF8");
	        LogHelper.d(TAG, responseBodyAsString);
	        // Both 204 and 200 count as deleted.
	        if(status == 204 || status == 200){
	        	ret = true;
	        	notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, ret, null, f), false);
	        }else{
	            ErrorHandler error = new ErrorHandler();
	            xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
	        	notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, false, error.getMessage(), f), true);
	        }
        }catch(Exception e){
        	LogHelper.e(TAG, e.getMessage(), e);
        	// Notify listeners
            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.DELETE, false, e.getMessage(), f), true);
	    }finally{
	    	if(request != null){
	    		request.releaseConnection();
	    	}
	    }
        return ret;
    }
    
    /**
     * Deletes the children first, then the folder marker. Child results are ignored, and only the
     * folder's own delete is returned.
     */
    private boolean recurseDelete(TFile folder){
        boolean ret = false;
        if(folder != null){
        	List<TFile> files = listFiles(folder);
			if(files != null && files.size() > 0){
	        	Iterator<TFile> it = files.iterator();
	     		while(it.hasNext()){
	     			TFile currentFile = (TFile)it.next();
	        		if(currentFile.getType() == 1){
	    	        	recurseDelete(currentFile);
	        		}else if(currentFile.getType() == 0){
	        			delete(currentFile, false, 0);
	        		}
	     		}
			}
			ret = delete(folder, false, 0);
		 }
        return ret;
    }

    @Override
    public Object custom(TFile f, String cmd){
    	return null;
    }
    
    public void setCustom(String data){}
    
    /**
     * After the folder mode flips, the home directory is returned.
     */
    @Override
    public Object ext(TFile f){ 
    	// Toggle simulated folders
    	this.simulateFolders = !this.simulateFolders; 
    	return getDefaultDirectory();
    }
    
    public void setExt(String data){}
    
    /*****************************************************
	 * Copy methods
	 ****************************************************/
    
    @Override
    public boolean copy(TFile fromF, TFile toF){
    	// Files and folders are copied under a unique name in the target. Other types return
    	// false.
    	boolean ret = false;
        if(fromF != null && toF != null){
        	String fromPath = fromF.getAbsolutePath();
        	String toPath = toF.getAbsolutePath();
        	if(fromPath != null && toPath != null){
        		if(fromF.getType() == 0){
        			ret = copyFile(fromF, toF, true);
        		}else if(fromF.getType() == 1){
        			ret = recurseCopy(fromF, toF, true);
        		}   
        	}
        }
        return ret;
    }

    /**
     * Creates the target folder first, since getUniqueFile makes it, then copies the children into
     * it. ret reflects the last child copied, or the mkDir result for an empty folder.
     */
    private boolean recurseCopy(TFile fromFolder, TFile toFolder, boolean selectUniqueTarget){
        boolean ret = false;
        if(fromFolder != null && toFolder != null){
			TFile targetFolder = getUniqueFile(toFolder, fromFolder.getName(), fromFolder.getMimeType(), true, selectUniqueTarget); 
        	List<TFile> files = listFiles(fromFolder);
			if(files != null){
				if(files.size() > 0){
		        	Iterator<TFile> it = files.iterator();    				
		     		while(it.hasNext()){
		     			TFile currentFile = (TFile)it.next();
		        		if(currentFile.getType() == 1){
		    	        	ret = recurseCopy(currentFile, targetFolder, selectUniqueTarget);
		        		}else if(currentFile.getType() == 0){
		        			ret = copyFile(currentFile, targetFolder, selectUniqueTarget);
		        		}
		     		}						
				}else{
					ret = mkDir(targetFolder);
				}
			}
        }
        return ret;
    }
    
    /**
     * With selectUniqueTarget, picks a name not yet in folder: "x", then "Copy - x", "Copy (1) -
     * x", "Copy (2) - x", and so on. Without it, the name is used as given with no lookup. A
     * folder result is also created on the server through mkDir.
     */
    private TFile getUniqueFile(TFile folder, String targetName, String mimeType, boolean isFolder, boolean selectUniqueTarget){
    	// Get unique path
    	TFile newFile = null;
    	if(folder != null && targetName != null){
    		String newPath = null;
			String DUPLICATE = "Copy";
			int duplicateIndex = 0;
			String duplicatePrefix = "";
			String nativepath = targetName; 
			if(selectUniqueTarget){
	        	while(findFile(folder, nativepath) != null){
	        		if(duplicateIndex > 0){
	    	    		duplicatePrefix = DUPLICATE + " (" + duplicateIndex + ")" + " - ";
	        		}else{
	    	    		duplicatePrefix = DUPLICATE + " - ";
	        		}
	        		nativepath = duplicatePrefix + targetName;
	        		duplicateIndex++;
	        	}
			}
        	newPath = Conf.normalizeRemotePath(folder.getAbsolutePath() + "/" + nativepath);
        	if(isFolder){
	        	newFile =  new S3RemoteTFile(newPath, nativepath, 1, -1, 1);
	        	this.mkDir(newFile);
        	}else{
            	newFile =  new S3RemoteTFile(newPath, nativepath, 1, -1, 0, -1, false, mimeType);
        	}
    	}
    	return newFile;
    }
    
    /**
     * A target of type 1, 3 or 2 is a folder, and the copy goes into it under the source's name.
     * Any other target is taken as the destination file itself, named within its parent.
     */
    private boolean copyFile(TFile fromFile, TFile toFile, boolean selectUniqueTarget){
    	TFile copyFile = null;
        if(toFile.getType() == 1 || toFile.getType() == 3 || toFile.getType() == 2){
        	copyFile =  getUniqueFile(toFile, fromFile.getName(), fromFile.getMimeType(), false, selectUniqueTarget); 
    	}else{
    		// Get unique file
    		copyFile = getUniqueFile(this.getParent(toFile), toFile.getName(), toFile.getMimeType(), false, selectUniqueTarget); 
    	}
    	return copyUniqueFile(fromFile, copyFile);
    }
    
    /**
     * Server-side copy of one object to toF's path, with no data passing through the device.
     * Failures are reported as COPY events and return false.
     */
    public boolean copyUniqueFile(TFile fromF, TFile toF){
        boolean ret = false;
        if(fromF != null && toF != null){
        	String fromPath = fromF.getAbsolutePath();
        	String toPath = toF.getAbsolutePath();
        	if(fromPath != null && toPath != null){
                S3CopyMethod put = null;
	            try{
		        	// A folder source keeps its trailing slash on the target key.
		        	if(fromPath.endsWith("/") && !toPath.endsWith("/")){
		        		toPath = toPath + "/"; 
		        	}
		        	
		        	// Adapt destination path if target is a folder
		        	if(fromF.getType() == 0 && (toF.getType() == 1 || toF.getType() == 3) ){
		        		toPath = Conf.normalizeRemotePath(toPath + "/" + fromF.getName());
		        	}

		            boolean filter = false;
				    String sourceUrl = getS3Conf().normalizePath(getS3Conf().getS3URI(url) + fromPath, simulateFolders);
                    String target = getS3Conf().normalizePath(getS3Conf().getS3URI(url)+toPath);
                    put = new S3CopyMethod(target, sourceUrl, filter);
		        	put.setS3Conf(this.getS3Conf());
		
		        	// Add security token header
		        	String securitytoken = getS3Conf().getSecurityToken();
		        	if(securitytoken != null && securitytoken.length() > 0 && getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null){
		        		put.setHeader(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"), securitytoken);
		        	}
		
		        	// Get storage class 
		        	String storageclass = getS3Conf().getStorageClass();
		        	if(storageclass != null && storageclass.length() > 0 && getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null){
		        		put.setHeader(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"), storageclass);
		        	}
		
		        	// Add server encryption header
		        	String encryption = getS3Conf().getServerEncryption();
		        	if(encryption != null && encryption.length() > 0 && getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER") != null){
		        		put.setHeader(getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER"), encryption);
		        	}
		        	
		        	// Apply SSE-C, also on the copy source when enabled for it
		        	boolean applySSECOnSource = S3Conf.isSSECEnabled(this.getS3Conf(), this, fromF, null);
		        	S3Conf.applySSEC(this.getS3Conf(), put, applySSECOnSource);
		        	
		        	// Transfer
		            put.addRequestHeaders();
		            HttpClient httpclient = getClient();
		            ErrorHandler error = new ErrorHandler();
					HttpResponse response = httpclient.execute(put);
			        int status = response.getStatusLine().getStatusCode();
			        String responseBodyAsString = getResponseBodyAsString(response.getEntity(), "UTF8");
			        LogHelper.d(TAG, responseBodyAsString);
			        // S3 can answer a copy with 200 and still put an Error document in the body,
			        // so any parsed error code means failure.
			        if(status == 200){
			        	// Check errors
			        	xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
			        	// Check error code
			        	if(error.getCode() != null){
			        		// Notify error
					        notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, false, error.getMessage(), fromF), true);
			        	}else{
			        		ret = true;
			        	}
					}else{
				        xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
				        notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, false, error.getMessage(), fromF), true);
					}
	            }catch(Exception e){
	            	LogHelper.e(TAG, e.getMessage(), e);
		        	// Notify listeners
		            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.COPY, false, e.getMessage(), fromF), true);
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

    public AccessControlPolicy getACP(TFile f){
    	// Reads the object's ACL through the ?acl subresource. On any failure an empty AccessControlPolicy is
    	// returned, never null, and a LISTPERMISSION event carries the error.
    	AccessControlPolicy acp = new AccessControlPolicy();
        if(f != null){
        	String path = f.getAbsolutePath();
        	if(path != null){
	        	if(!path.startsWith("/")){
	        		path = "/" + path;
	        	}
		        S3GetMethod request = null;
			    try{
		            String filter = path + "?acl";
		            String uploadUrl = getS3Conf().normalizePath(getS3Conf().track(getS3Conf().getS3URI(url) + filter));
			        request = new S3GetMethod(uploadUrl);
			        request.setS3Conf(this.getS3Conf());
			        request.addRequestHeaders();
			        HttpClient httpclient = getClient();
			        HttpResponse response = httpclient.execute(request);
			        int status = response.getStatusLine().getStatusCode();
		            String responseBodyAsString = getResponseBodyAsString(response.getEntity(), "UTF8");
				    LogHelper.d(TAG, responseBodyAsString);
			        if(status == 200){
			            AccessControlPolicyHandler handler = new AccessControlPolicyHandler();
			            xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), handler);
			            acp = handler.getACP();
			        }else{
				        ErrorHandler error = new ErrorHandler();
			            xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
			            String err = error.getMessage();
			            if((err == null || err.length() == 0) && error.getCode() != null){
			            	err = error.getCode();
			            }
		            	LogHelper.e(TAG, err);
		            	// Notify error
			        	notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTPERMISSION, false, err, f), true);
			        }
			    }catch(Exception e){
			    	LogHelper.e(TAG, e.getMessage(), e);
		        	// Notify listeners
			        notifyListener(new TFileSystemEvent(this, TFileSystemEvent.LISTPERMISSION, false, e.getMessage(), f), true);
		        }finally{
			    	if(request != null){
			    		request.releaseConnection();
			    	}
			    }
	        }
        }
        return acp;
    }

  
    @Override
    public boolean chmod(TFile f, Object permAsObject) {
     	return false;
     }
    
    /**
     * Returns the HEAD response headers of a file as name/value pairs. Folders, null paths and
     * failures give an empty map, and failures also raise an INFO event.
     */
    public Map<String, String> getInfo(TFile f){
    	//Get attributes
    	HashMap<String, String> info = new HashMap<String, String>();
        if(f != null){
        	String path = f.getAbsolutePath();
        	if(path != null && f.getType() == 0){
		        S3HeadMethod request = null;
			    try{
		            String uploadUrl = getS3Conf().normalizePath(getS3Conf().getS3URI(url)+path, simulateFolders);
				    request = new S3HeadMethod(uploadUrl);
				    request.setS3Conf(this.getS3Conf());
				    //Apply SSE-C
				    S3Conf.applySSEC(getS3Conf(), request, false);
				    request.addRequestHeaders();
			        HttpClient httpclient = getClient();
			        HttpResponse response = httpclient.execute(request);
			        int status = response.getStatusLine().getStatusCode();
		            String responseBodyAsString = getResponseBodyAsString(response.getEntity(), "UTF8");
				    LogHelper.d(TAG, responseBodyAsString);
				    if(status != 200){
				    	ErrorHandler error = new ErrorHandler();
				    	// HEAD replies carry no body, so the error message may stay empty.
				    	if(responseBodyAsString != null){
				    		xmlparser.parse(new ByteArrayInputStream(responseBodyAsString.getBytes("UTF8")), error);
				    	}
			            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.INFO, false, error.getMessage(), f), true);
				    }else{
				    	// Later headers with the same name overwrite earlier ones in the map.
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
			    	LogHelper.e(TAG, e.getMessage(), e);
		        	// Notify listeners
		            notifyListener(new TFileSystemEvent(this, TFileSystemEvent.INFO, false, e.getMessage(), f), true);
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
    public InputStream getInputStream(TFile f) throws FileNotFoundException {
    	return null;
    }

    @Override
    public TFile createEmptyFile(TFile directory, String file) throws FileNotFoundException {
      	return null;
    }

    @Override
    public OutputStream getOutputStream(TFile f, String mode) throws FileNotFoundException{
    	return null;
    }
    
    @Override
    public ArrayList<String> convertTFileListToAbsolutePathList(List<TFile> lstTFiles){
    	return null;
    }
    
    @Override
    public ArrayList<TFile> convertAbsolutePathListToTFile(List<String> paths){
    	
    	ArrayList<TFile> tfiles = new ArrayList<TFile>();
    	if(paths != null){
			Iterator<String> it = paths.iterator();
			while(it.hasNext()){
				String path = (String)it.next();
				TFile tfile = convertAbsolutePathToTFile(path);
				if(tfile != null){
					tfiles.add(tfile);
				}
			}
		}
		return tfiles;
	}

	@Override
	public TFile convertAbsolutePathToTFile(String path){
		S3RemoteTFile tfile = null;
		if(path != null){
			String name = "";
			int ind = path.lastIndexOf("/");
	        if(ind >= 0){
	        	name = path.substring(ind+1, path.length());
	        }		        
			tfile = new S3RemoteTFile(path, name, -1, -1, 1);
		}
		return tfile;
	}

    /*****************************************************
	 * Administration methods
	 ****************************************************/

    @Override
    public boolean abort(){
   		// The listing retry loop reads this flag, and each new listing clears it. Always returns
   		// true.
   		this.cancelled = true;
    	return this.cancelled;
    }
    
	@Override
	public boolean disconnect(){
    	return false;
    }

    /**
     * Builds one URL per file (type 0), skipping other types. A Date option makes the URL
     * presigned until that time; otherwise it is the plain object URL. Returns null for a null or
     * empty list.
     */
    @Override
    public Object share(List<TFile> files, Object options){
    	   	
    	List<String> urls = null;
    	if(files != null && files.size() > 0){
    		urls = new ArrayList<String>();
	    	Iterator<TFile> it = files.iterator();
	    	while(it.hasNext()){
	    		TFile current = (TFile)it.next();
	    		if(current.getType() == 0){
	    			String params = "";
	    			String path = current.getAbsolutePath();
	    			if(options != null && options instanceof Date){
	    				Date expiration = (Date)options;
		            	LogHelper.d(TAG, "Expiration:" + expiration.toLocaleString());
        				if(this.getS3Conf().isV4SignatureEnabled()){
            				// V4 takes a lifetime in seconds from now: an expiration 90,500 ms
            				// ahead gives 90.
            				long secondsExpiration = (expiration.getTime() - System.currentTimeMillis())/1000;
            				String uriStr = this.getS3Conf().normalizePath(this.getS3Conf().getS3URI(url) + path, simulateFolders);
	           	             String authorization = S3RequestSigner.presignUrl(this.getS3Conf().getStorageProperty("AUTH_SIGNATURE_V4"), secondsExpiration, uriStr, this.getS3Conf().getKeyId(), this.getS3Conf().getKey(), this.getS3Conf().getRegion());
	         	            // Add query to URI
	                    	params = params + authorization;	           	            	
             	        }else{
	        	            // The older scheme takes the absolute expiry in epoch seconds. It is
	        	            // signed over GET and the encoded path, then sent as Expires together
	        	            // with the key id and signature.
	        	            long timestamp = expiration.getTime()/1000;
				        	String signature = this.getS3Conf().getS3Signature("GET", null, null, String.valueOf(timestamp), null, this.getS3Conf().encodePath(path), null, null, false);
	
	            	        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	            	        parameters.add(new BasicNameValuePair("AWSAccessKeyId", this.getS3Conf().getKeyId()));    	    	
	            	        parameters.add(new BasicNameValuePair("Expires", String.valueOf(timestamp)));    	    	
	            	        parameters.add(new BasicNameValuePair("Signature", signature));    	    	
		                    String urlEncodedParameters = URLEncodedUtils.format(parameters, "UTF8");
		                    // Add query to URI
		                    params = params + "?" + urlEncodedParameters;
	        	        }
	    			}
	        	    String uri = this.getS3Conf().normalizePath(this.getS3Conf().getS3URI(url)+path, simulateFolders) + params;
	        	    urls.add(uri);
	    		}
	    	}
    	}
    	return urls;
	}

    @Override
    public Object unshare(List<TFile> files, Object options){
    	return null;
    }
    
    /**
     * Toggles each non-empty path in the remote sync exclusion list. The change is saved to the
     * "s3anywhere" preferences only when a context is set. The result is always null.
     */
    @Override
    public Object toggleExcludeSync(List<TFile> files){
    	
    	if(files != null && files.size() > 0 && getS3Conf() != null){
    		AndroidS3Conf s3Cnf = (AndroidS3Conf)getS3Conf();
	    	Iterator<TFile> it = files.iterator();
	    	while(it.hasNext()){
	    		TFile current = (TFile)it.next();
	    		String key = current.getAbsolutePath();
	    		if(key != null && key.length() > 0){
	    			s3Cnf.toogleExcludeSync(s3Cnf.getSyncExcludeRemoteDirectory(), key);
	    		}
	    	}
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
    public void begin(){  
    }

    @Override
    public void cancel(){  
    }

    @Override
    public Object execute() throws ClientException {
    	return null;
	}
    
    @Override
    public byte[] upload(TFile currentfile, HashMap parameters, URL target, String id) throws ClientException {
		return null;
	}
}
