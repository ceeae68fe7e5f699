/*
 * Uploads file entries to an S3-style store through the plugin base class. uploadFile works out
 * the target key from the entry name, the template, the relative-path setting and the account
 * setting, and creates the bucket if asked to. It then takes the bytes from the subclass's
 * readContent and passes them to the registered TransferObserver listeners. createBucket sends a
 * signed PUT and bucketExists sends a signed GET. Both temporarily change the shared settings
 * object and restore it afterwards. throwServiceError turns non-2xx replies into TransferException
 * by parsing the XML error body with the one SAX parser built in the constructor.
 */
package app.s3.transfer;

import app.crypto.Logger;
import app.http.HttpUploader;
import app.s3.config.S3ConfigPlugin;
import app.upload.TransferException;
import app.upload.TransferObserver;
import alretor.transfer.client.filechooser.FileEntry;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.UnsupportedCharsetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.entity.StringEntity;

public abstract class S3UploadClient extends S3ConfigPlugin implements Serializable {

	private final static String logTag3 = S3UploadClient.class.getName();
	
	/**
	 * Built once in the constructor and reused by throwServiceError; it is transient, so it is not
	 * part of the serialized state.
	 */
	private transient SAXParser xmlParser = null;
	/**
	 * Bucket handled by the last creation step in uploadFile. Later uploads to the same bucket,
	 * compared ignoring case, skip creation and the existence check.
	 */
	private String lastBucket = "";

	public S3UploadClient() {
		super();
		try {
			// XML Parsing
			SAXParserFactory saxParserFactory = SAXParserFactory.newInstance();
		    saxParserFactory.setNamespaceAware(true);    
		    saxParserFactory.setValidating(false);    
		    // External entities are turned off where the parser supports it
		    try {
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	saxParserFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (Exception fe) {
		    	Logger.debug(logTag3, "External entities feature not supported: " + fe.getMessage());
		    }
		    xmlParser = saxParserFactory.newSAXParser();
		} catch (Exception pce) { // Parser with specified options can't be built 
			throw new IllegalArgumentException("Parser creation failed"); 
		} 
	}	
	
	/**
	 * Creates an S3 bucket.
	 * @param requestUrl
	 * @param bucket
	 * @param acl
	 */
	public void createBucket(String requestUrl, String bucket, String acl) throws TransferException {
		// Generate URL with bucket name
		Logger.info(logTag3, "Creating bucket: " + bucket);
		if(bucket==null || bucket.length() < 3) {
			throw new TransferException("server error", "InvalidBucketName");
		}
		String bucketUrl = requestUrl;
		if(!bucketUrl.endsWith("/")) {
			bucketUrl += "/";
		}
		// Slashes are added only where missing: base "base" with bucket "photos" gives
		// "base/photos/", and base "base/" gives the same.
		bucketUrl +=  bucket;
		if(!bucketUrl.endsWith("/")) {
			bucketUrl += "/";
		}
		
		
		// The stored region is blanked while the PUT is built and sent, and restored in finally.
		// The saved value still decides below whether a LocationConstraint body is sent.
		String region = getSettings().getRegion();
		getSettings().setRegion("");
		
		
		// Create PUT request
		SignedPutRequest putMethod = new SignedPutRequest(getSettings().encodeUrlPath(getSettings().identity(bucketUrl)));
		
		// Set credentials
		String tmpAcl = getSettings().getAcl();
		// An ACL argument replaces the configured one for this request only. The original is put
		// back in finally, and only if it was replaced.
		if(acl!=null && acl.length() > 0) {
			getSettings().setAcl(acl);
		}
		putMethod.setCredentials(getSettings());
		
		// Set security header
		String securityToken = getSettings().getSecurityToken();
		if(securityToken!=null && securityToken.length() > 0) {
			if(getSettings().getHeaderName("AMAZON_SECURITY_HEADER")!=null) {
				putMethod.setHeader(getSettings().getHeaderName("AMAZON_SECURITY_HEADER"), securityToken);
			}
		}
		
		// Set storage class header
		String storageClass = getSettings().getStorageClass();
		if(storageClass!=null && storageClass.length() > 0) {
			if(getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER")!=null) {
				putMethod.setHeader(getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER"), storageClass);
			}
		}
		HttpResponse response = null;
		
		// Without a region the PUT has no body; with region "eu-west-1" the body names it as the
		// LocationConstraint.
		if(region!=null && region.length() > 0) {
			String content = "<CreateBucketConfiguration>\n"
					+ "  <LocationConstraint>" + region + "</LocationConstraint>\n"
					+ "</CreateBucketConfiguration>";
			
			Logger.debug(logTag3, "Creating bucket with location: " + content);
			try {
				putMethod.setEntity(new StringEntity(content, "US-ASCII"));
				putMethod.removeHeaders("Content-Type");
			} catch (UnsupportedCharsetException e1) {
				Logger.error(logTag3, e1.getMessage());
				throw new TransferException(e1);
			}
		}
		
		int status = -1;
		try {
			//Execute PUT command
			putMethod.addAuthHeaders();
			response = getHttpClient().execute(putMethod);
			status = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			Logger.error(logTag3, e.getMessage(), e);
			throw new TransferException(e);
		}finally {
			if(acl!=null && acl.length() > 0) {
				getSettings().setAcl(tmpAcl);
			}
			Logger.info(logTag3, "PUT status code = " + status);
			getSettings().setRegion(region);
			// Without a response the request error is thrown instead
			if ((status / 100 != 2) && response != null) {
				throwServiceError(response, null);
			}
			putMethod.abort();
			putMethod.clearCredentials();
		}
	}

	/**
	 * Uploads a file entry and notifies the listeners.
	 */
	@Override
	protected void uploadFile(FileEntry fileEntry, HashMap attributes) throws TransferException {
		FileEntry currentEntry = fileEntry;
		// Append a default extension to names without one
		String addHeaderFlag = (String) getHeaders().get(cpExtension);
		if (fileEntry.isExternalForm() && fileManager != null && addHeaderFlag != null && addHeaderFlag.equalsIgnoreCase("true")) {
			String unixHeader = fileManager.getMimeTypes().getExtensionFor(fileEntry.getMimeType());
			if (unixHeader != null) {
				String fileName = fileEntry.getName();
				int extPos = fileName.lastIndexOf(".");
				// A dot after the first character counts as an existing extension. "report.pdf"
				// keeps its name, while "notes" and ".profile" get the extension for their MIME
				// type appended.
				String header = (extPos > 0 && extPos < fileName.length()) ? "" : unixHeader;
				currentEntry = new alretor.transfer.client.filechooser.storage.LocalFileEntry(fileEntry.getAbsolutePath(), fileEntry.getName() + header, fileEntry.getModified(), fileEntry.getSize(), fileEntry.getType(),
						fileEntry.getIcon(), fileEntry.isExternalForm(), fileEntry.getMimeType());
			}
		}
		URL requestUrl = null;
		try {
			// The upload URL is parsed before any listener is notified, so a malformed URL fails
			// the upload with no progress reported.
			requestUrl = new URL(uploadUrl);
		} catch (MalformedURLException e1) {
			Logger.error(logTag3, e1.getMessage(), e1);
			throw new TransferException(e1);
		}
		List listeners = getListeners();
		for (int interator = 0; interator < listeners.size(); interator++) {
			TransferObserver l = (TransferObserver) listeners.get(interator);
			// Only type-0 entries report progress. When the attributes mark an on-the-fly chunk,
			// the reported size comes from the chunk-size attribute instead of the file.
			if (currentEntry.getType() == 0) {
				long fileSize = currentEntry.getSize();
				// Adjust size
				if (attributes != null && attributes.get(HttpUploader.chunkOnFlyKey) != null)
				{
					fileSize = parseSize((String) attributes.get(HttpUploader.chunkOnFlySizeKey));
				}
				l.onFileProgress(currentEntry, fileSize);
			}
		}
		// Current file name
		String targetFileName = currentEntry.getName();
		// File name template
		if (getTemplate() != null) {
			targetFileName = resolveFileName(targetFileName, getTemplate(), 0);
		}
		
		String currentBucket = getSettings().getBucket();
		String bucketCreation = (String) getHeaders().get("s3bucketcreation");
		// With "true" the bucket is created without a check; with "ifneeded" it is created only
		// when bucketExists returns false. lastBucket is set only if creation did not throw, so a
		// failed creation is tried again on the next upload.
		if (bucketCreation != null && (bucketCreation.equalsIgnoreCase("true") || bucketCreation.equalsIgnoreCase("ifneeded")) && !lastBucket.equalsIgnoreCase(currentBucket)) {
			if(!bucketCreation.equalsIgnoreCase("ifneeded") || !bucketExists(uploadUrl, currentBucket)) {
				createBucket(uploadUrl, currentBucket, (String) getHeaders().get("s3bucketcreationacl"));
			}
			lastBucket = currentBucket;
		}
		
		String caseRelativeFileName = (String) getHeaders().get(HttpUploader.relativeFileNameKey);
		if (caseRelativeFileName != null && caseRelativeFileName.equalsIgnoreCase("true") && !(currentEntry.isExternalForm())) {
			String relativeFileName = super.buildRelativeName(currentEntry, targetFileName);
			if (relativeFileName != null)
				relativeFileName = relativeFileName.replace(File.separatorChar, '/');
			targetFileName = relativeFileName;
		}
		// Add dynamic path if any
		FileEntry userData = (FileEntry)getUserData();
		if (userData != null) {
			getAttributes("dynamic").put(HttpUploader.accountKey, userData.toPATH());
		}
		
		// Build path
		String accountField = (String) getHeaders().get(HttpUploader.accountKey);
		String fullPath = "";
		if (accountField != null) {
			// The account value becomes a key prefix with no leading slash and one trailing slash.
			// "/docs" and "docs/" both give "docs/", so a.txt is stored as docs/a.txt. With no
			// account value, the key is just the file name.
			fullPath = (accountField.startsWith("/")) ? accountField.substring(1, accountField.length()) : accountField;
			if (!fullPath.endsWith("/")) {
				fullPath += "/";
			}
		}
		fullPath += targetFileName;

		byte[] content = readContent(currentEntry, attributes, requestUrl, fullPath);
		FileEntry fsfe=currentEntry;
		String selectedFullFileNameValue = (String) getHeaders().get(HttpUploader.selectedFullFileNameKey);
		// "true" reports the current entry and "initial" reports topFile when it is set. With
		// neither value, entries whose type is not 0 are neither recorded nor passed to onData.
		if (selectedFullFileNameValue != null && (selectedFullFileNameValue.equalsIgnoreCase("true") || selectedFullFileNameValue.equalsIgnoreCase("initial"))) {
			Logger.debug(logTag3, "selectedfullfilename : " + selectedFullFileNameValue);
			if(selectedFullFileNameValue.equalsIgnoreCase("initial")){
				if(topFile != null){
					fsfe = topFile;				
				}
			}
		} else {
			if (currentEntry.getType() != 0) {
				fsfe = null;
			}
		}

		if (fsfe != null) {
			uploadedFiles.add(fsfe);
		}
		// Cancellation is checked only after readContent and after the entry has been added to
		// uploadedFiles, so a cancelled upload stays recorded but no listener receives onData.
		if (cancelled2) {// Cancel upload
			throw new TransferException("CANCELLED");
		}	
		listeners = getListeners();
		for (int interator = 0; interator < listeners.size(); interator++) {
			TransferObserver l = (TransferObserver) listeners.get(interator);
			if (fsfe != null) {
				l.onData(fsfe, content);
			}
		}
		Logger.info(logTag3, "Upload completed");
	}
	
	/**
	 * Every path through this method ends in a throw. The body is read as UTF-8 and parsed as an
	 * XML error document. An absent body or a parse failure leaves the code and message empty, and
	 * they then fall back to the status code and reason phrase: an empty 403 reply yields code
	 * "403". With no errorHeader, the code and message are thrown as they are. Otherwise the named
	 * response header, if present, becomes the error detail, or else the code and message joined
	 * by a space.
	 */
	public void throwServiceError(HttpResponse response, String errorHeader) throws TransferException {
		String errorCodeStr = "";
		String errorMessageStr = "";
		InputStream is  = null;
		try {
			String stringContent = readEntity(response.getEntity(), "UTF-8");
			Logger.debug(logTag3, stringContent);
			if(stringContent!=null) {
				is = new ByteArrayInputStream(stringContent.getBytes("UTF-8"));
				try
				{
					ErrorResponseHandler handler = new ErrorResponseHandler();
					xmlParser.parse(is, handler);
					errorCodeStr = handler.getErrorCode();
					if(errorCodeStr==null) {
						errorCodeStr = "";
					}
					errorMessageStr = handler.getErrorMessage();
					if(errorMessageStr==null) {
						errorMessageStr = "";
					}				
				} catch (Exception e) {
					Logger.error(logTag3, e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			Logger.error(logTag3, e.getMessage(), e);
		} finally {
			if(is!=null) {
				try {
					is.close();
				} catch (IOException e) {
					Logger.error(logTag3, e.getMessage(), e);
				}
			}
		}
		
		if(errorCodeStr.equals("")) {
			errorCodeStr = String.valueOf(response.getStatusLine().getStatusCode()); 
		}
		if(errorMessageStr.equals("")) {
			errorMessageStr = response.getStatusLine().getReasonPhrase();
		}
		
		if(errorHeader==null) {
			throw new TransferException(errorCodeStr,errorMessageStr);
		} 
		Header eheader = response.getFirstHeader(errorHeader);
		if(eheader!=null) { 
			String ecode = eheader.getValue();
			throw new TransferException("server error", ecode);
		} 
		throw new TransferException("server error", errorCodeStr + " " + errorMessageStr);
	}
	
	/**
	 * Check if bucket exists.
	 * @param requestUrl
	 * @param bucket
	 * @return
	 */
	public boolean bucketExists(String requestUrl, String bucket) throws TransferException {
		// Generate URL with bucket name
		Logger.info(logTag3, "Check bucket: " + bucket);
		if(bucket==null || bucket.length() < 3) {
			throw new TransferException("server error", "InvalidBucketName");
		}
		
		String region = getSettings().getRegion();
		getSettings().setRegion("");
		
		String bucketUrl = getSettings().getEndpointUrl(requestUrl);
		
		// Create GET request
		S3BucketRequest getMethod = new S3BucketRequest(getSettings().encodeUrlPath(bucketUrl) + getSettings().identity("?max-keys=0"));
		
		// Set credentials
		getMethod.setSettings(getSettings());
		
		int status = -1;
		try {
			//Execute GET request
			getMethod.sign();
			HttpResponse response = getHttpClient().execute(getMethod);
			status =  response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			Logger.error(logTag3, e.getMessage(), e);
			throw new TransferException(e);
		}finally {
			Logger.info(logTag3, "GET status code = " + status);
			getMethod.abort();
			getMethod.clearSettings();
			getSettings().setRegion(region);
		}
		
		// Found:200, 403
		// Not found: 404
		boolean exists = true;
		// Only 404 counts as missing. Any other status, including 403 or a 5xx, is treated as
		// existing, so an "ifneeded" upload skips creation in those cases.
		if (status == 404) {
			exists=false;
		} 
		getSettings().setRegion(region);
		return exists;
	}
	
	
	/**
	 * Subclasses supply the bytes for the entry stored under fullPath; uploadFile passes them to
	 * each listener's onData.
	 */
	public abstract byte[] readContent(FileEntry currentEntry, HashMap attributes, URL requestUrl, String fullPath);

	@Override
	public void initialize() throws TransferException {
		super.initialize();
	}

	@Override
	public void startTransfer() {
		super.startTransfer();
	}
	
	@Override
	protected void uploadEntry(FileEntry fileEntry) throws TransferException {
		super.uploadEntry(fileEntry);
	}
	
	
	public String contentDispositionHeader(String name) {
		String value = null;
		// Returns null unless the s3contentdisposition header is "true". Otherwise it keeps the
		// text after the last slash, so "docs/a.txt" gives "attachment; filename=a.txt".
		if((String) getHeaders().get("s3contentdisposition")!=null && ((String) getHeaders().get("s3contentdisposition")).equalsIgnoreCase("true")) {
			String filename = name;
			int i = filename.lastIndexOf("/");
			if(i!=-1) {
				filename = filename.substring(i+1, filename.length());
			} 
			value = "attachment; filename=" + filename;
		}
		return value;
	}
	
}
