/*
 * Shared base for REST uploads. For each file, transfer() works out the object key and may check
 * for or create the bucket, then passes the file to the subclass's upload() and reports the result
 * to the listeners. The key is the name, renamed by the template when one is set, or the relative
 * path when enabled, prefixed by a normalised account folder. isExistingBucket and createBucket
 * change the shared S3Conf location (and createBucket the ACL) while their request runs and
 * restore it afterwards. handleError reads S3 XML error bodies with the SAX parser built in the
 * constructor and always ends by throwing a ClientException.
 */
package alretor.transfer.client.s3.rest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.UnsupportedCharsetException;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.core.TransferListener;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.s3.S3UploadTransfer;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.StringEntity;

public abstract class RESTUploadTransfer extends S3UploadTransfer {

	private static final String TAG = RESTUploadTransfer.class.getName();
	/**
	 * Built once in the constructor and reused by every handleError call.
	 */
	private SAXParser xmlparser = null;
	/**
	 * Last bucket name checked or created, compared case-insensitively; it stays empty until the
	 * first bucket step finishes without throwing.
	 */
	private String currentBucket = "";

	public RESTUploadTransfer() {
		// XML parser
		try {
			SAXParserFactory parserfactory = SAXParserFactory.newInstance();
			parserfactory.setNamespaceAware(true);
			parserfactory.setValidating(false);
			// Disable external entities when the parser supports it
			try {
				// These features stop the parser from expanding external entities in server error
				// bodies. A parser without support still works, and the failure is only logged.
				parserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				parserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception fe) {
				LogHelper.d(TAG, "External entities feature not supported: " + fe.getMessage());
			}
			this.xmlparser = parserfactory.newSAXParser();
		} catch (Exception e) {
			// Any failure to build the parser makes the constructor fail, so no instance exists
			// without a parser.
			throw new IllegalArgumentException("Parser creation failed");
		}
	}

	@Override
	public void init() throws ClientException {
		super.init();
	}

	@Override
	public void begin() {
		super.begin();
	}

	@Override
	protected void process(TFile current) throws ClientException {
		super.process(current);
	}

	@Override
	protected void transfer(TFile currentfile, HashMap meta) throws ClientException {

		// Add extension from MIME type if enabled
		String cpExtension = (String) getCustomParameters().get(CPEXTENSION);
		// An extension taken from the MIME map is added only for external-form files when
		// CPEXTENSION is "true". A name with a dot after its first character keeps its name
		// ("a.png" is unchanged), while "IMG" or ".hidden" gets the extension appended.
		if (currentfile.isExternalForm() && this.sourceFS != null && cpExtension != null && cpExtension.equalsIgnoreCase("true")) {
			String additionalExt = this.sourceFS.getMimeTypes().getExtensionFor(currentfile.getMimeType());
			if (additionalExt != null) {
				String tmp = currentfile.getName();
				int idx = tmp.lastIndexOf(".");
				// Check if original file had extension
				if (idx > 0 && idx < tmp.length()) {
					// does not add new extension
					additionalExt = "";
				}
				// The file is rebuilt as a new LocalTFile with the longer name; every other
				// attribute is copied over.
				currentfile = new LocalTFile(currentfile.getAbsolutePath(), currentfile.getName() + additionalExt, currentfile.getLastModified(), currentfile.getSize(), currentfile.getType(), currentfile.getIcon(),
						currentfile.isExternalForm(), currentfile.getMimeType());
			}
		}
		// Build the URL
		URL url = null;
		try {
			// A malformed upload URL fails here, before any listener is told the transfer started.
			url = new URL(this.uploadurl);
		} catch (MalformedURLException e) {
			LogHelper.e(TAG, e.getMessage(), e);
			throw new ClientException(e);
		}

		// Start listeners
		Iterator it = this.getTransferListeners().iterator();
		while (it.hasNext()) {
			TransferListener lst = (TransferListener) it.next();
			// Listeners hear of a start only for entries of type 0. The expected size is the whole
			// file, unless meta has CHUNKONFLY, in which case CHUNKONFLYSIZE is parsed with
			// getLong.
			if (currentfile.getType() == 0) {
				long blocksize = currentfile.getSize();
				// Chunk on the fly
				if (meta != null && meta.get(CHUNKONFLY) != null) {
					blocksize = getLong((String) meta.get(CHUNKONFLYSIZE));
				}
				lst.transferStarted(currentfile, blocksize);
			}
		}

		///////////////////////////////
		// Check Bucket is specified //
		///////////////////////////////

		String bucketName = "";

		// Apply rename template if any
		String originalfilename = currentfile.getName();
		if (this.getTemplate() != null) {
			originalfilename = rename(originalfilename, this.getTemplate(), 0);
		}
		String uploadname = originalfilename;

		bucketName = this.getS3Conf().getBucket();
		String bucketCreation = (String) getCustomParameters().get("s3bucketcreation");
		if (bucketCreation != null && (bucketCreation.equalsIgnoreCase("true") || bucketCreation.equalsIgnoreCase("ifneeded"))) {

			// Bucket work runs only when the bucket name differs from the last one handled.
			// "ifneeded" checks first, while "true" creates the bucket directly. currentBucket is
			// updated only if no exception was thrown, so a failure is retried on the next file.
			if (!this.currentBucket.equalsIgnoreCase(bucketName)) {
				if (bucketCreation.equalsIgnoreCase("ifneeded")) {
					if (!this.isExistingBucket(uploadurl, bucketName)) {
						createBucket(uploadurl, bucketName, (String) getCustomParameters().get("s3bucketcreationacl"));
					}
				} else {
					createBucket(uploadurl, bucketName, (String) getCustomParameters().get("s3bucketcreationacl"));
				}
				this.currentBucket = bucketName;
			}
		}

		// If relative filenames must be kept
		String key = uploadname;
		String relative = (String) getCustomParameters().get(RELATIVEFILENAME);
		// Relative keys are used only for non-external files; platform separators become '/', so
		// "dir\a.txt" on a backslash system turns into "dir/a.txt".
		if (relative != null && relative.equalsIgnoreCase("true") && !currentfile.isExternalForm()) {
			String relativeuploadname = super.getRelativeFilename(currentfile, uploadname);
			// Clean name
			if (relativeuploadname != null) {
				relativeuploadname = relativeuploadname.replace(File.separatorChar, '/');
			}
			key = relativeuploadname;
		}

		// Folder extensions / account
		TFile targetFolder = (TFile) getExt();
		if (targetFolder != null) {
			// The target folder is written as ACCOUNT into the "dynamic" parameter set before
			// ACCOUNT is read below.
			getParameters("dynamic").put(ACCOUNT, targetFolder.toPATH());
		}
		String account = (String) getCustomParameters().get(ACCOUNT);
		if (account != null) {
			// The account is normalised to have no leading slash and exactly one trailing slash:
			// "/backup" becomes "backup/", so key "a.txt" becomes "backup/a.txt". A null account
			// adds no prefix.
			if (account.startsWith("/")) {
				account = account.substring(1, account.length());
			}
			if (!account.endsWith("/")) {
				account = account + "/";
			}
		} else {
			account = "";
		}
		// Append sub upload folder
		key = account + key;

		/////////////
		// Upload //
		////////////
		byte[] responseBody = upload(currentfile, meta, url, key);

		// Use initial requested filename in final response
		String selectedfullfilename = (String) getCustomParameters().get(SELECTEDFULLFILENAME);
		// With "true" the file sent is kept; with "initial" it is replaced by sfullfilename when
		// that is set. With any other value, non-type-0 entries are left out of uploadedfiles and
		// get no completion event.
		if (selectedfullfilename != null && (selectedfullfilename.equalsIgnoreCase("true") || selectedfullfilename.equalsIgnoreCase("initial"))) {
			LogHelper.d(TAG, "selectedfullfilename : " + selectedfullfilename);
			if (selectedfullfilename.equalsIgnoreCase("initial") && this.sfullfilename != null) {
				currentfile = this.sfullfilename;
			}
		} else if (currentfile.getType() != 0) {
			currentfile = null;
		}

		if (currentfile != null) {
			this.uploadedfiles.add(currentfile);
		}

		// Cancellation is checked after the file has been added to uploadedfiles, so a cancelled
		// file stays in that list but no listener gets transferCompleted.
		if (cancelled) {
			throw new ClientException("CANCELLED");
		}
		it = this.getTransferListeners().iterator();
		while (it.hasNext()) {
			TransferListener lst = (TransferListener) it.next();
			if (currentfile != null) {
				lst.transferCompleted(currentfile, responseBody);
			}
		}
		LogHelper.i(TAG, "Upload completed");
	}

	/**
	 * Returns null unless s3contentdisposition is "true"; otherwise it takes the last segment of
	 * the key, so "backup/photos/a.jpg" gives "attachment; filename=a.jpg" (the name is not
	 * quoted).
	 */
	public String getContentDisposition(String key) {
		String contentdisposition = null;
		String s3contentdisposition = (String) getCustomParameters().get("s3contentdisposition");
		if (s3contentdisposition != null && s3contentdisposition.equalsIgnoreCase("true")) {
			String name = key;
			int i = key.lastIndexOf("/");
			if (i != -1) {
				name = name.substring(i + 1, name.length());
			}
			contentdisposition = "attachment; filename=" + name;
		}
		return contentdisposition;
	}

	public abstract byte[] upload(TFile currentfile, HashMap meta, URL url, String uploadfilename) throws ClientException;

	public boolean isExistingBucket(String uri, String bucketName) throws ClientException {
		boolean ret = false;

		// The bucket is listed with max-keys=0, so no object data comes back. Any status other
		// than 404, 403 included, counts as existing. The location is cleared for the request and
		// restored on both the normal and the failure path.
		LogHelper.i(TAG, "Check bucket: " + bucketName);

		// Names shorter than 3 characters are rejected before any request is sent.
		if (bucketName == null || bucketName.length() < 3) {
			throw new ClientException("server error", "InvalidBucketName");
		}

		String location = getS3Conf().getLocation();
		getS3Conf().setLocation("");
		String geturi = getS3Conf().getS3URI(uri);
		S3ListMethod getmethod = new S3ListMethod(getS3Conf().normalizePath(geturi) + getS3Conf().track("?max-keys=0"));
		getmethod.setS3Conf(getS3Conf());
		int statusCode = -1;
		try {
			try {
				getmethod.addRequestHeaders();
				// Execute the GET
				statusCode = getClient().execute(getmethod).getStatusLine().getStatusCode();
			} catch (IOException e) {
				LogHelper.e(TAG, e.getMessage(), e);
				throw new ClientException(e);
			}
		} catch (Throwable e) {
			LogHelper.i(TAG, "GET status code = " + statusCode);
			// Clean
			getmethod.abort();
			getmethod.releaseConnection();
			getS3Conf().setLocation(location);
			throw e;
		}
		LogHelper.i(TAG, "GET status code = " + statusCode);
		if (statusCode != HttpStatus.SC_NOT_FOUND) {
			ret = true;
		}
		// Clean
		getmethod.abort();
		getmethod.releaseConnection();
		getS3Conf().setLocation(location);
		return ret;
	}

	// S3 Specific
	public void createBucket(String uri, String bucketName, String bucketACL) throws ClientException {

		// Sends a PUT to the bucket URL, with a temporary ACL from bucketACL and a location
		// constraint body when a location is configured. The ACL and location are restored whether
		// the call succeeds or fails.
		LogHelper.i(TAG, "Creating bucket: " + bucketName);

		// Names shorter than 3 characters are rejected before any request is sent.
		if (bucketName == null || bucketName.length() < 3) {
			throw new ClientException("server error", "InvalidBucketName");
		}
		String puturi = uri;
		if (!puturi.endsWith("/")) {
			puturi = puturi + "/";
		}
		puturi = puturi + bucketName;

		if (!puturi.endsWith("/")) {
			puturi = puturi + "/";
		}

		String location = getS3Conf().getLocation();
		// The location is cleared so the request URL is built without it; the saved region is sent
		// in the XML body instead.
		getS3Conf().setLocation("");

		S3PutMethod putmethod = new S3PutMethod(getS3Conf().normalizePath(getS3Conf().track(puturi)));

		String acl = getS3Conf().getAcl();
		HttpResponse response = null;

		// The caller's bucketACL temporarily replaces the configured ACL, before setS3Conf hands
		// the configuration to the request; the original is kept in acl for restoring.
		if (bucketACL != null && bucketACL.length() > 0) {
			getS3Conf().setAcl(bucketACL);
		}

		putmethod.setS3Conf(getS3Conf());

		// Security Token
		String s3securitytoken = getS3Conf().getSecurityToken();
		if (s3securitytoken != null && s3securitytoken.length() > 0 && getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null) {
			putmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"), s3securitytoken);
		}
		// Storage class
		String s3storageclass = getS3Conf().getStorageClass();
		if (s3storageclass != null && s3storageclass.length() > 0 && getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null) {
			putmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"), s3storageclass);
		}

		// Location
		if (location != null && location.length() > 0) {
			// The region goes in a CreateBucketConfiguration body encoded as US-ASCII. The
			// Content-Type header the entity adds is removed.
			String eu = "<CreateBucketConfiguration>\n" + "  <LocationConstraint>" + location + "</LocationConstraint>" + "\n</CreateBucketConfiguration>";
			LogHelper.d(TAG, "Creating bucket with location: " + eu);
			try {
				putmethod.setEntity(new StringEntity(eu, "US-ASCII"));
				// Header added auto with enclosed entity
				putmethod.removeHeaders("Content-Type");
			} catch (UnsupportedCharsetException e) {
				LogHelper.e(TAG, e.getMessage());
				throw new ClientException(e);
			}
		}

		int statusCode = -1;
		try {
			try {
				putmethod.addRequestHeaders();
				// Execute the PUT
				response = getClient().execute(putmethod);
				statusCode = response.getStatusLine().getStatusCode();
			} catch (IOException e) {
				LogHelper.e(TAG, e.getMessage(), e);
				throw new ClientException(e);
			}
		} catch (Throwable e) {
			if (bucketACL != null && bucketACL.length() > 0) {
				getS3Conf().setAcl(acl);
			}
			getS3Conf().setLocation(location);
			LogHelper.i(TAG, "PUT status code = " + statusCode);
			if (response != null) {
				handleError(response, null);
			}
			throw e;
		}
		if (bucketACL != null && bucketACL.length() > 0) {
			getS3Conf().setAcl(acl);
		}
		LogHelper.i(TAG, "PUT status code = " + statusCode);
		// Handle error
		if (statusCode / 100 != 2) {
			getS3Conf().setLocation(location);
			handleError(response, null);
		} else {
			// Clean
			putmethod.abort();
			putmethod.releaseConnection();
		}
		getS3Conf().setLocation(location);
	}

	public void handleError(HttpResponse response, String errorHeader) throws ClientException {
		String xmlcode = "";
		String xmlmessage = "";
		InputStream streamIn = null;
		try {
			// The body is read as UTF-8 and parsed by ErrorHandler for its Code and Message. A
			// parse failure or non-XML body is only logged and leaves both values empty.
			String error = getResponseBodyAsString(response.getEntity(), "UTF-8");
			LogHelper.d(TAG, error);
			if (error != null) {
				streamIn = new ByteArrayInputStream(error.getBytes("UTF-8"));
				if (streamIn != null) {
					ErrorHandler errHandler = new ErrorHandler();
					this.xmlparser.parse(streamIn, errHandler);
					xmlcode = errHandler.getCode();
					if (xmlcode == null) {
						xmlcode = "";
					}
					xmlmessage = errHandler.getMessage();
					if (xmlmessage == null) {
						xmlmessage = "";
					}
				}
			}
		} catch (Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
		} finally {
			// Close streams
			if (streamIn != null) {
				try {
					streamIn.close();
				} catch (IOException ioe) {
					LogHelper.e(TAG, ioe.getMessage(), ioe);
				}
			}
		}
		// Empty values fall back to the HTTP status line, so a 404 with a non-XML body gives code
		// "404" and message "Not Found".
		if (xmlcode.equals("")) {
			xmlcode = String.valueOf(response.getStatusLine().getStatusCode());
		}
		if (xmlmessage.equals("")) {
			xmlmessage = response.getStatusLine().getReasonPhrase();
		}
		String err = "";
		// With no errorHeader the parsed code and message are thrown. Otherwise that header's
		// value becomes the message when the response has it, and "code message" is used when it
		// does not. Every path ends in a throw.
		if (errorHeader == null) {
			throw new ClientException(xmlcode, xmlmessage);
		} else {
			// Error
			Header header = response.getFirstHeader(errorHeader);
			if (header != null) {
				String value = header.getValue();
				throw new ClientException("server error", value);
			} else {
				err += xmlcode;
				err += " ";
				err += xmlmessage;
				throw new ClientException("server error", err);
			}
		}
	}
}
