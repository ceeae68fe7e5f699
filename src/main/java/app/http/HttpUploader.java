/*
 * Uploads local file entries to an HTTP endpoint as a runnable transfer, either on its own thread
 * or on the caller's. run walks the selected entries and recurses into folders through
 * uploadFileRange. Each entry goes through uploadEntry, which may filter, compress or split it
 * (uploadInChunks) before uploadWithRetry calls uploadFile. uploadFile can ask the server for an
 * existing remote size to resume or to pick a free name, then builds a multipart POST or a raw
 * PUT. The mutable fields hold the current request and streams, so cancelUpload can abort them
 * from another thread; listeners hear of progress, data, completion, errors and cancellation.
 */
package app.http;

import android.os.Looper;

import app.crypto.Logger;
import app.upload.AbstractUpload;
import app.upload.ObservableInputStream;
import app.upload.StatusListener;
import app.upload.TransferException;
import app.upload.TransferObserver;


import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public class HttpUploader extends BaseHttpClient implements Runnable {

	// Members
	private static final String logTag = HttpUploader.class.getName();
	/**
	 * The three state flags make cancelUpload a no-op once any of them is set; run clears all
	 * three at the start of each run, and cancelled2 also stops the file loop and the retry loop.
	 */
	protected boolean cancelled2 = false;
	protected boolean completed = false;
	protected boolean failed = false;
	/**
	 * Holds the chunk file being written by uploadInChunks, so cancelUpload can close it and break
	 * the copy.
	 */
	protected OutputStream outputStream = null;
	/**
	 * Holds the source stream opened by uploadFile; it is closed and cleared once the response
	 * arrives or an IOException is caught.
	 */
	protected InputStream inputStream = null;
	/**
	 * Set by initialize from the first selected name; uploadFile replaces it when the URL header
	 * starts with "http".
	 */
	protected String uploadUrl = null;
	/**
	 * Entry as passed to uploadEntry, before filtering or compression; the "initial" mode of
	 * selectedfullfilename reports it instead of the sent entry.
	 */
	protected FileEntry topFile = null;
	/**
	 * Computed in uploadFile when the relativefilename header is "true", and cleared at the end of
	 * uploadEntry.
	 */
	protected String relativeName = null;
	/**
	 * Entries reported to onListComplete; run creates a new list each time.
	 */
	protected ArrayList uploadedFiles = null;
	/**
	 * Compressed copy made by uploadEntry; deleteTempFile removes it.
	 */
	protected FileEntry tempFile = null;
	/**
	 * Non-null while a filter result is in use, which means resetFilter still has to be called.
	 */
	protected FileEntry resolvedFile = null;
	/**
	 * Request in flight, aborted by cancelUpload; null when the method is "none" and between
	 * uploads.
	 */
	protected HttpRequestBase request = null;
	// Header constants
	public static String relativeFileNameKey = "relativefilename";
	public static String notifyRelativeFileNameKey = "notifyrelativefilename";
	public static String fullFileNameKey = "fullfilename";
	public static String selectedFullFileNameKey = "selectedfullfilename";
	public static String fileTimestampKey = "filetimestamp";
	public static String emptyDirectoryKey = "emptydirectory";
	/**
	 * Chunk keys name the entries of the chunkParams map built by uploadInChunks; they travel as
	 * multipart parts for POST or as headers for PUT.
	 */
	public static String chunkIdKey = "chunkid";
	public static String chunkAmountKey = "chunkamount";
	public static String chunkBaseKey = "chunkbase";
	public static String chunkOnFlyKey = "chunkonfly";
	public static String chunkOnFlyOffsetKey = "chunkonflyoffset";
	public static String chunkOnFlySizeKey = "chunkonflysize";
	public static String chunkExtensionKey = "chunkextension";
	/**
	 * A value of "put" selects PUT and "none" sends no request; any other value, or none at all,
	 * selects POST.
	 */
	public static String httpMethodKey = "httpmethod";
	public static String accountKey = "account";
	public static String rootDirKey = "rootdir";
	public String cpExtension = "cpextension";

	// Constructor
	public HttpUploader() {
		this.cancelled2 = false;
		this.uploadUrl = null;
	}

	// Cancel Upload
	private void cancelUpload() {
		// Returns at once when the transfer is already cancelled, completed or failed, so a
		// repeated call does nothing and sends no second onCancelled.
		if (cancelled2 || completed || failed) {
			return;
		}
		try {
			// The flag is set before anything is closed, so the run loop and uploadWithRetry see
			// the cancel when the aborted request fails; the fields are copied to locals because
			// the upload thread may null them meanwhile.
			cancelled2 = true;
			HttpRequestBase currentRequest = request;
			if (currentRequest != null) {
				currentRequest.abort();
			}
			InputStream currentInput = inputStream;
			if (currentInput != null) {
				currentInput.close();
			}
			OutputStream currentOutput = outputStream;
			if (currentOutput != null) {
				currentOutput.close();
			}
		} catch (IOException ex) {
			Logger.debug(logTag, ex.getMessage(), ex);
		}
		try {
			// Listeners are told of the cancel only after a 500 ms pause; an interrupt just cuts
			// the pause short.
			Thread.sleep(500);
		} catch (InterruptedException ex) {
			Logger.debug(logTag, ex.getMessage());
		}
		// notify listeners
		List listeners = getListeners();
		Iterator i = listeners.iterator();
		while (i.hasNext()) {
			TransferObserver listener = (TransferObserver) i.next();
			listener.onCancelled();
		}
		Logger.info(logTag, "Upload Cancelled");
	}

	// Delete temp file
	private void deleteTempFile() {
		// Nulling the field after deleting keeps the finally block in run from deleting the same
		// file again.
		if (tempFile != null) {
			Logger.debug(logTag,
					"Deleting : " + tempFile.getAbsolutePath());
			fileManager.delete(tempFile, false, 0);
			tempFile = null;
		}
	}

	// Upload file range
	protected void uploadFileRange( FileEntry fileEntry, long depth,
			long maxDepth) throws TransferException {
		// A folder with no children, or a null listing, is uploaded as an entry itself only when
		// the emptydirectory header is "true"; otherwise it is skipped.
		List chilren = fileManager.listFolder(fileEntry);
		if (chilren == null || chilren.size() <= 0) {
			Map headers = getHeaders();
			String emptyDirVal = (String) headers.get(emptyDirectoryKey);
			if (emptyDirVal != null && emptyDirVal.equalsIgnoreCase("true")) {
				uploadEntry(fileEntry);
			}
			return;
		}
		for (int i = 0; i < chilren.size(); i++) {
			FileEntry child = (FileEntry) chilren.get(i);
			// Type 1 is a directory
			if (child.getType() == 1) {
				// Depth starts at 0 for the top folder, and a maxDepth of -1 means no limit. With
				// maxDepth 1, subfolders of the top get depth 1 and are entered, but their own
				// subfolders would get depth 2 and are skipped; files at any visited level are
				// still sent.
				long childDepth = depth + 1L;
				if (maxDepth > -1L && childDepth > maxDepth) {
					continue;
				}
				uploadFileRange(child, childDepth, maxDepth);
				continue;
			}
			uploadEntry(child);
		}
	}

	// Upload file
	protected void uploadFile(FileEntry fileEntry, HashMap chunkParams)
			throws TransferException {
		// Validate URL
		try {
			// The URL header overrides uploadUrl only when it starts with "http"; constructing a
			// URL just validates it, and a MalformedURLException becomes a TransferException.
			String urlValue = (String) getHeaders().get(BaseHttpClient.URL);
			if (urlValue != null && urlValue.startsWith("http")) {
				this.uploadUrl = urlValue;
			}
			new URL(this.uploadUrl);
		} catch (MalformedURLException ex) {
			Logger.error(logTag, ex.getMessage());
			throw new TransferException((Throwable) ex);
		}
		// Send progress feedback before process starts
		Iterator q = getListeners().iterator();
		// For a plain file (type 0) each listener learns up front how many bytes to expect: the
		// full size, or for an on-fly chunk only that chunk's size.
		while (q.hasNext()) {
			TransferObserver progressListener = (TransferObserver) q
					.next();
			// Type 0 is a file
			if (fileEntry.getType() == 0) {
				long bufferSize = fileEntry.getSize();
				if (chunkParams != null
						&& chunkParams.get(chunkOnFlyKey) != null) {
					bufferSize = this.parseSize((String) chunkParams
							.get(chunkOnFlySizeKey));
				}
				progressListener.onFileProgress(fileEntry, bufferSize);
			}
		}
		super.retryWithAuth();
		String fileName = fileEntry.getName();
		// Resolve File Name
		if (getTemplate() != null) {
			// Index 0 asks resolveFileName for the base remote name; the destination search below
			// passes 1, 2 and so on for alternatives.
			fileName = this.resolveFileName(fileName, getTemplate(), 0);
		}
		String namePath = fileName;
		// Compute file chunk names
		String onFlyMode;
		// Only on-fly chunks in a mode other than "onflyrange" get the chunk id appended to the
		// name. With chunkextension "part{0}" and chunk id "3", "a.bin" becomes "a.bin.part3";
		// without that header it becomes "a.bin.3". File-based chunks already carry the id in
		// their temp file name.
		if (chunkParams != null
				&& (onFlyMode = (String) chunkParams.get(chunkOnFlyKey)) != null
				&& !onFlyMode.equalsIgnoreCase("onflyrange")) {
			String chunkExtension = (String) getHeaders().get(chunkExtensionKey);
			if (chunkExtension != null) {
				String formatChunkId = MessageFormat.format(chunkExtension,
						(Object) ((String) chunkParams.get(chunkIdKey)));
				namePath = fileName + "." + formatChunkId;
			} else {
				namePath = fileName + "."
						+ (String) chunkParams.get(chunkIdKey);
			}
		}
		// Managing resume
		long startOffset = -1L;
		long remoteFileSize = -1L;
		// A resume id of null or "false" turns resume off. "md5" and "crc" also ask for a checksum
		// of the remote part, while "true" or any other value resumes on size alone.
		if (getResumeId() != null && !getResumeId().equalsIgnoreCase("false")) {
			HashMap qparams = new HashMap();
			qparams.put("filename", namePath);
			String checksumAlgo = null;
			if (getResumeId().equalsIgnoreCase("md5")) {
				checksumAlgo = "md5";
			} else if (getResumeId().equalsIgnoreCase("crc")) {
				checksumAlgo = "crc";
			} else if (getResumeId().equalsIgnoreCase("true")) {
				checksumAlgo = null;
			}
			if (checksumAlgo != null) {
				qparams.put("checksum", checksumAlgo);
			}
			String headerVal = (String) getHeaders().get(relativeFileNameKey);
			if (headerVal != null && headerVal.equalsIgnoreCase("true")) {
				String rpath = this.buildRelativeName(fileEntry, namePath);
				qparams.put(relativeFileNameKey, rpath);
			}
			headerVal = (String) getHeaders().get(fileTimestampKey);
			if (headerVal != null && headerVal.equalsIgnoreCase("true")) {
				String dateval = String.valueOf(fileEntry.getModified());
				qparams.put(fileTimestampKey, dateval);
			}
			headerVal = (String) getHeaders().get(accountKey);
			if (headerVal != null) {
				qparams.put(accountKey, headerVal);
			}
			if (fileEntry.getType() == 1) {
				qparams.put("directory", "true");
			}
			// Retrieve headers
			Map resultHeaders = this.head(this.uploadUrl, qparams);
			// A non-negative remote size smaller than the local size becomes the resume offset; an
			// equal or larger size is only recorded. With a local size of 1000 and a remote size
			// of 400 the upload resumes at 400, unless the checksums of the first 400 bytes
			// differ, in which case startOffset goes back to -1 and the whole file is sent.
			String resumeIdVal = (String) resultHeaders.get("size");
			long headSize;
			if (resumeIdVal != null && (headSize = this.parseSize(resumeIdVal)) >= 0L) {
				remoteFileSize = headSize;
				if (headSize < fileEntry.getSize()) {
					startOffset = headSize;
					if (checksumAlgo != null) {
						resumeIdVal = (String) resultHeaders.get("checksum");
						if (resumeIdVal != null && !resumeIdVal.equals("")) {
							// The CRC is parsed as a number through parseSize and compared
							// numerically; the MD5 is compared as lowercase hex with a
							// case-sensitive equals against the server's string.
							if (checksumAlgo.equalsIgnoreCase("crc")) {
								long serverResumeValue = this.parseSize(resumeIdVal);
								long localResumeValue = this.computeCrc32(fileEntry, headSize);
								Logger.debug(logTag, "CRC32 : Remote=" + serverResumeValue + " Local=" + localResumeValue + " ResumeOffset=" + headSize);
								if (serverResumeValue != localResumeValue) {
									startOffset = -1L;
								}
							} else if (checksumAlgo.equalsIgnoreCase("md5")) {
								String serverResumeValue = resumeIdVal;
								String localResumeValue = this.toHex(
										this.computeMd5(fileEntry, headSize))
										.toLowerCase();
								Logger.debug(logTag, "MD5 : Remote=" + serverResumeValue + " Local=" + localResumeValue + " ResumeOffset=" + headSize);
								if (!serverResumeValue.equals(localResumeValue)) {
									startOffset = -1L;
								}
							}
						}
					}
				}
			} else {
				// Marking -404 skips the free-name search below, since the server gave no size to
				// test names with.
				remoteFileSize = -404L;
			}
		}
		// Managing destination: look for a free remote name
		if (getDestinationPath() != null
				&& !getDestinationPath().equalsIgnoreCase("true")
				&& startOffset == -1 && remoteFileSize != -404) {
			// This search runs only with a destination path other than "true" and no resume
			// offset. Each pass queries the server with the current name unless the resume query
			// already returned a size; a missing or negative size means the name is free.
			// Otherwise resolveFileName is asked for the next candidate.
			HashMap fparams = new HashMap();
			int tryi = 1;
			while (true) {
				String tryvar = null;
				if (remoteFileSize < 0L) {
					fparams.put("filename", namePath);
					String relativeFileNameKeyVal = (String) getHeaders().get(relativeFileNameKey);
					if (relativeFileNameKeyVal != null && relativeFileNameKeyVal.equalsIgnoreCase("true")) {
						String rpath = this.buildRelativeName(fileEntry, namePath);
						fparams.put(relativeFileNameKey, rpath);
					}
					String fileTimestampKeyVal = (String) getHeaders().get(fileTimestampKey);
					if (fileTimestampKeyVal != null && fileTimestampKeyVal.equalsIgnoreCase("true")) {
						String dateval = String.valueOf(
								fileEntry.getModified());
						fparams.put(fileTimestampKey, dateval);
					}
					String accountKeyVal = (String) getHeaders().get(accountKey);
					if (accountKeyVal != null) {
						fparams.put(accountKey, accountKeyVal);
					}
					if (fileEntry.getType() == 1) {
						fparams.put("directory", "true");
					}
					Map fresultHeaders = this.head(this.uploadUrl, fparams);
					tryvar = (String) fresultHeaders.get("size");
				}
				// When remoteFileSize is already known to be non-negative, the first pass skips
				// the query and goes straight to the next candidate; it is reset to -1 afterwards,
				// so every later candidate is queried.
				if ((tryvar == null || this.parseSize(tryvar) < 0L) && remoteFileSize < 0L) {
					break;
				}
				// When the template yields no further name, the method returns without uploading
				// and without telling the listeners.
				namePath = this.resolveFileName(fileName, getTemplate(), tryi);
				if (namePath == null) {
					return;
				}
				tryi++;
				remoteFileSize = -1L;
			}
		}
		// Upload file
		request = null;
		// The multipart entity is used only for POST; PUT sends the raw file as its body.
		MultipartEntity entity = new MultipartEntity();
		String httpMethod = null;
		if (getHeaders() != null) {
			httpMethod = (String) getHeaders().get(httpMethodKey);
		}
		// Prepare request
		if (httpMethod != null && httpMethod.equalsIgnoreCase("put")) {
			String rawUrl = this.uploadUrl;
			if (rawUrl.endsWith("/")) {
				rawUrl = rawUrl + namePath;
			}
			try {
				request = new HttpPut(rawUrl);
			} catch (IllegalArgumentException ex) {
				throw new TransferException((Throwable) ex);
			}
			Logger.info(HttpUploader.logTag, "Upload (PUT) started : "
					+ fileEntry.getAbsolutePath() + " (" + rawUrl + ")");
		} else if (httpMethod != null && httpMethod.equalsIgnoreCase("none")) {
			// With "none" no request is built, so the header, body and status steps are all
			// skipped, yet the entry is still reported below with null data.
			request = null;
			Logger.info(HttpUploader.logTag, "Upload (NONE) started : "
					+ fileEntry.getAbsolutePath());
		} else {
			request = new HttpPost(this.uploadUrl);
			Logger.info(HttpUploader.logTag, "Upload (POST) started : "
					+ fileEntry.getAbsolutePath());
		}
		// Names a response header that carries the server's error text; it is read only when the
		// status is not accepted.
		String errorHeaders = null;
		// Managing headers
		if (getHeaders() != null) {
			// Each configured header becomes a multipart part for POST or a request header for
			// PUT. "true" markers are replaced by computed values: a relative path, a full local
			// path, or the modified time. Selectedfullfilename is dropped, because null values are
			// skipped.
			Iterator headerKeys = getHeaders().keySet().iterator();
			while (headerKeys.hasNext()) {
				String headerKey = (String) headerKeys.next();
				String headerValue = (String) getHeaders().get(headerKey);
				Logger.debug(HttpUploader.logTag, headerKey + ":"
						+ headerValue);
				// Managing error headers
				if (headerKey.equalsIgnoreCase(BaseHttpClient.ERROR_HEADER)) {
					errorHeaders = headerValue;
					continue;
				}
				if (headerKey.equalsIgnoreCase(relativeFileNameKey)
						&& headerValue.equalsIgnoreCase("true")) {
					headerValue = this.buildRelativeName(fileEntry, namePath);
					this.relativeName = headerValue;
				}
				if (headerKey.equalsIgnoreCase(fullFileNameKey)
						&& headerValue.equalsIgnoreCase("true")) {
					// The entry's local folder is kept and the remote name put in its place, so
					// "/sdcard/docs/a.txt" with remote name "a (1).txt" gives "/sdcard/docs/a
					// (1).txt".
					String namePath2 = fileEntry.getAbsolutePath();
					namePath2 = namePath2.substring(0,
							namePath2.lastIndexOf(File.separator) + 1);
					headerValue = namePath2 + namePath;
				}
				if (headerKey.equalsIgnoreCase(selectedFullFileNameKey)
						&& (headerValue.equalsIgnoreCase("true") || headerValue
								.equalsIgnoreCase("initial"))) {
					headerValue = null;
				}
				if (headerKey.equalsIgnoreCase(emptyDirectoryKey)
						&& headerValue.equalsIgnoreCase("true")
						&& fileEntry.getType() == 1) {
					headerValue = this.buildRelativeName(fileEntry, namePath);
				}
				if (headerKey.equalsIgnoreCase(fileTimestampKey)
						&& headerValue.equalsIgnoreCase("true")) {
					headerValue = String.valueOf(fileEntry.getModified());
				}
				// For POST the value becomes a text part and the loop moves on; null values are
				// left out.
				if (request != null && request instanceof HttpPost) {
					if (headerValue == null) {
						continue;
					}
					try {
						entity.addPart(headerKey,
								new StringBody(headerValue));
					} catch (UnsupportedEncodingException ex) {
						Logger.error(HttpUploader.logTag, ex.getMessage(),
								ex);
					}
					continue;
				}
				// Only a PUT request takes the value as a header; with method "none" the value is
				// dropped.
				if (request == null || !(request instanceof HttpPut)
						|| headerValue == null)
					continue;
				((HttpPut) request).setHeader(headerKey, headerValue);
			}
		}
		// Managing chunk parameters
		if (chunkParams != null) {
			// Chunk parameters follow the same rule as the headers: parts for POST, headers for
			// PUT, nothing for "none".
			Iterator paramKeys = chunkParams.keySet().iterator();
			while (paramKeys.hasNext()) {
				String qparam = (String) paramKeys.next();
				String qval = (String) chunkParams.get(qparam);
				if (request != null && request instanceof HttpPost) {
					try {
						entity.addPart(qparam, new StringBody(qval));
					} catch (UnsupportedEncodingException ex) {
						Logger.error(HttpUploader.logTag, ex.getMessage(),
								ex);
					}
					continue;
				}
				if (request == null || !(request instanceof HttpPut))
					continue;
				((HttpPut) request).setHeader(qparam, qval);
			}
		}
		// Computes CRC32 or MD5 footer checksum
		String transferChecksum = getRawConf().getProperty("checksum");
		if (transferChecksum != null) {
			String footerChecksum = null;
			if (transferChecksum.equalsIgnoreCase("crc")) {
				long crc32 = 0;
				crc32 = this.computeCrc32(fileEntry, startOffset);
				footerChecksum = String.valueOf(crc32);
			} else if (transferChecksum.equalsIgnoreCase("md5")) {
				footerChecksum = this.toHex(
						this.computeMd5(fileEntry, startOffset)).toLowerCase();
			}
			// The header is set only when a request exists and the computed value is not empty;
			// any other property value adds nothing.
			if (request != null && footerChecksum != null && footerChecksum.length() > 0) {
				request.setHeader("checksum", footerChecksum);
			}
		}
		// Executing the request
		HttpResponse httpResponse = null;
		HttpEntity ht = null;
		int statusCode = -1;
		try {
			// The content type is looked up from the local entry's name, not from the resolved
			// remote name.
			String contentType = getMimeTypeMap().getContentTypeFor(fileEntry.getName());
			if (httpMethod != null && httpMethod.equalsIgnoreCase("put")) {
				if (contentType != null) {
					((HttpPut) request).setHeader("Content-Type", contentType);
				}
				((HttpPut) request).setHeader("filename", namePath);
				long fileSize = fileEntry.getSize();
				// Only plain files get a body; a folder sent by PUT carries just its headers.
				if (fileEntry.getType() == 0) {
					inputStream = fileManager
							.openInput(fileEntry);
					ObservableInputStream uploadStream = getRawConf().createStream(this.inputStream,
							getListeners());
					StringBuilder stringBuilder2;
					StringBuilder stringBuilder;
					// A resumed PUT states the range it carries and skips the bytes already
					// stored. For a 1000-byte file resumed at 400 the header is "bytes
					// 400-999/1000", 400 bytes are skipped, and the entity length is 600.
					if (startOffset > 0L
							&& startOffset < fileEntry.getSize()) {
						stringBuilder2 = new StringBuilder();
						stringBuilder = stringBuilder2.append("bytes ")
								.append(startOffset).append("-");
						stringBuilder2 = stringBuilder
								.append(fileEntry.getSize() - 1L).append("/");
						stringBuilder = stringBuilder2.append(fileEntry
								.getSize());
						((HttpPut) request).setHeader("Content-Range",
								stringBuilder.toString());
						uploadStream.skip(startOffset);
						fileSize -= startOffset;
					}
					InputStreamEntity requestEntity = new InputStreamEntity(
							uploadStream, fileSize);
					((HttpPut) request)
							.setEntity((HttpEntity) requestEntity);
				}
			} else if (httpMethod == null || !httpMethod.equalsIgnoreCase("none")) {
				// POST is used unless the method is "none"; again only plain files add a file
				// part.
				if (fileEntry.getType() == 0) {
					inputStream = fileManager
							.openInput(fileEntry);
					ObservableInputStream uploadStream = getRawConf().createStream(this.inputStream,
							getListeners());
					// A resumed POST skips the stored bytes and sends the same Content-Range form
					// as PUT.
					if (startOffset > 0L
							&& startOffset < fileEntry.getSize()) {
						uploadStream.skip(startOffset);
						((HttpPost) request).setHeader(
								"Content-Range",
								"bytes " + startOffset + "-"
										+ (fileEntry.getSize() - 1L) + "/"
										+ fileEntry.getSize());
					}
					// On-fly chunks send a slice of the original file, chosen by the offset and
					// size that uploadInChunks put into chunkParams.
					if (chunkParams != null) {
						String o = (String) chunkParams
								.get(chunkOnFlyKey);
						if (o != null) {
							String h = (String) chunkParams
									.get(chunkOnFlyOffsetKey);
							long offset = this.parseSize(h);
							h = (String) chunkParams
									.get(chunkOnFlySizeKey);
							long size = this.parseSize(h);
							// The body is this chunk alone. The limit is set before the skip, so
							// the skipped bytes are not reported as progress.
							uploadStream.setLimit(size);
							uploadStream.skip(offset);
							// In "onflyrange" mode the slice is also described by Content-Range:
							// offset 400 and size 300 in a 1000-byte file give "bytes
							// 400-699/1000".
							if (o.equalsIgnoreCase("onflyrange")) {
								StringBuilder stringBuilder;
								StringBuilder stringBuilder3 = new StringBuilder();
								stringBuilder = stringBuilder3.append(
										"bytes ").append(offset)
										.append("-");
								stringBuilder3 = stringBuilder
										.append(offset + size - 1L).append("/");
								stringBuilder = stringBuilder3
										.append(fileEntry.getSize());
								((HttpPost) request).setHeader(
										"Content-Range",
										stringBuilder.toString());
							}
						}
					}
					// The file part is named by getFieldName and carries the remote name, the
					// charset and the looked-up MIME type.
					InputStreamEntity2 hus = new InputStreamEntity2(
							uploadStream, namePath);
					hus.setCharset(getCharset());
					hus.setMimeType(contentType);
					entity.addPart(getFieldName(), hus);
				}
			}
			// Sending the request
			if (request != null) {
				if (request instanceof HttpPost) {
					((HttpPost) request).setEntity(entity);
				}
				httpResponse = getHttpClient().execute(request);
				statusCode = httpResponse.getStatusLine().getStatusCode();
				ht = httpResponse.getEntity();
			}
			// The source stream is closed and cleared as soon as the response arrives, so a later
			// cancel has no stale stream to close.
			if (this.inputStream != null) {
				this.inputStream.close();
				this.inputStream = null;
			}
		} catch (IOException ex) {
			Logger.error(HttpUploader.logTag, ex.getMessage(), ex);
			// Any IOException, including one caused by an abort, closes the source and is rethrown
			// as a TransferException, which uploadWithRetry may retry.
			if (this.inputStream != null) {
				try {
					this.inputStream.close();
				} catch (IOException ex2) {
					Logger.debug(HttpUploader.logTag, ex2.getMessage(), ex2);
				}
				this.inputStream = null;
			}
			throw new TransferException((Throwable) ex);
		}
		Logger.info(HttpUploader.logTag, "Upload Status code = " + statusCode);
		// Only 200, 201 and 204 count as success. Any other status throws "server error" after
		// consuming the response entity.
		if (request != null && statusCode != HttpURLConnection.HTTP_OK
				&& statusCode != HttpURLConnection.HTTP_CREATED
				&& statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
			String errorMessage;
			if (errorHeaders == null) {
				errorMessage = httpResponse.getStatusLine().toString();
				consumeEntity(ht);
				throw new TransferException("server error",
						errorMessage);
			}
			// When an error header is configured and the response carries it, its value becomes
			// the message; otherwise the status line does.
			Header errorHeader = httpResponse.getFirstHeader(errorHeaders);
			if (errorHeader != null) {
				errorMessage = errorHeader.getValue();
				consumeEntity(ht);
				throw new TransferException("server error",
						errorMessage);
			}
			errorMessage = httpResponse.getStatusLine().toString();
			consumeEntity(ht);
			throw new TransferException("server error",
					errorMessage);
		}
		// The response body is kept as bytes for onData; a 204 body is only consumed.
		byte[] buffer = null;
		if (request != null) {
			if (statusCode != HttpURLConnection.HTTP_NO_CONTENT) {
				String responseText = this.readEntity(ht, null);
				if (responseText != null) {
					buffer = responseText.getBytes();
				}
			} else {
				this.consumeEntity(ht);
			}
		}
		// Clearing request here keeps a late cancel from aborting a request that has already
		// finished.
		request = null;
		// Managing selected file name
		String val = (String) getHeaders().get(selectedFullFileNameKey);
		FileEntry stackf = null;
		if (val != null
				&& (val.equalsIgnoreCase("true") || val.equalsIgnoreCase("initial"))) {
			Logger.debug(HttpUploader.logTag,
					"selectedfullfilename : " + val);
			if (val.equalsIgnoreCase("initial")) {
				if (topFile != null) {
					stackf = topFile;
				} else {
					stackf = fileEntry;
				}
			} else {
				stackf = fileEntry;
			}
		} else {
			if (fileEntry.getType() == 0) {
				stackf = fileEntry;
			}
		}
		// Managing notify relative file name
		String notifyVal = (String) getHeaders().get(notifyRelativeFileNameKey);
		// With notifyrelativefilename "true" the entry is only logged and left out of
		// uploadedFiles; listeners still get onData below.
		if (notifyVal != null && notifyVal.equalsIgnoreCase("true")) {
			Logger.debug(HttpUploader.logTag,
					"notifyrelativefilename : " + this.relativeName);
		} else if (stackf != null) {
			uploadedFiles.add(stackf);
		}
		// Notify listeners
		q = getListeners().iterator();
		// Listeners get onData only when an entry was chosen above, so folders sent without
		// selectedfullfilename produce no callback.
		while (q.hasNext()) {
			TransferObserver progressListener = (TransferObserver) q
					.next();
			if (stackf == null)
				continue;
			progressListener.onData(stackf, buffer);
		}
		Logger.info(HttpUploader.logTag, "Upload completed");
	}

	// Upload with retry
	protected void uploadWithRetry(FileEntry fileEntry, HashMap chunkParams)
			throws TransferException {
		// The value of getProgressInterval is the retry budget and that of getLogLevel the pause
		// in seconds. A value of 3 allows 4 attempts in all. A cancel or a 404 code is rethrown at
		// once without retrying.
		if (getProgressInterval() > 0) {
			int count = 0;
			boolean success = false;
			do {
				try {
					uploadFile(fileEntry, chunkParams);
					success = true;
				} catch (TransferException ex) {
					if (++count > getProgressInterval()
							|| cancelled2
							|| ex.getCode() == HttpURLConnection.HTTP_NOT_FOUND) {
						throw ex;
					}
					Logger.info(logTag, "Attempt " + count + "/"
							+ getProgressInterval());
					try {
						if (getLogLevel() > 0) {
							// An interrupted pause is only logged, and the next attempt starts
							// straight away.
							Thread.sleep(getLogLevel() * 1000);
						}
					} catch (InterruptedException exi) {
						Logger.error(logTag, exi.getMessage(), exi);
					}
				}
			} while (count <= getProgressInterval() && !success);
		} else {
			uploadFile(fileEntry, chunkParams);
		}
	}

	// Get Attributes
	@Override
	public HashMap getAttributes(String type) {
		// "dynamic" returns the live headers map; any other type, null included, is handed to the
		// superclass with null.
		if (type != null && type.equalsIgnoreCase("dynamic")) {
			return getHeaders();
		}
		return super.getAttributes(null);
	}

	// Cancel upload, off the main thread when called from it
	@Override
	public void reset() {
		// From the main thread the cancel runs on a new thread, since it aborts, closes streams
		// and sleeps 500 ms; from any other thread it runs inline and blocks the caller for that
		// time.
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			new Thread() {
				@Override
				public void run() {
					cancelUpload();
				}
			}.start();
		} else {
			cancelUpload();
		}
	}

	// Build relative name
	protected String buildRelativeName(FileEntry fileEntry, String fileName) {
		// The current file's path is cut off the front and the last path segment is replaced by
		// fileName, so "/sdcard/docs/sub/a.txt" under root "/sdcard/docs" with "a (1).txt" gives
		// "/sub/a (1).txt". The entry's path must start with the root's path.
		String namePath = fileEntry.toPATH();
		String rootDir = getCurrentFile().toPATH();
		if (rootDir != null) {
			namePath = namePath.substring(rootDir.length(), namePath.length());
		}
		int pos = namePath.lastIndexOf(File.separator);
		if (pos > -1) {
			namePath = namePath.substring(0, pos + 1) + fileName;
		} else {
			namePath = fileName;
		}
		Logger.debug(logTag, "Relative: " + namePath);
		return namePath;
	}

	// Initialize upload URL
	@Override
	public void initialize() throws TransferException {
		// The first selected name is the upload URL; an empty or null selection fails the
		// initialization.
		super.initialize();
		this.setRetryCount(0);
		List urlEntries = getSelectedNames();
		if (urlEntries != null && urlEntries.size() > 0) {
			this.uploadUrl = (String) urlEntries.iterator().next();
			return;
		}
		throw new TransferException("HTTP upload url is missing");
	}

	// Run
	@Override
	public void startTransfer() {
		// Credentials are applied before the transfer starts; when isEnabled returns true, run
		// executes on a new thread, and otherwise it runs on the caller's thread.
		setRetryCount(0);
		applyProxyCredentials();
		applyHttpCredentials();
		if (isEnabled() == true) {
			new Thread(this).start();
		} else {
			Logger.info(logTag, "Not threaded");
			this.run();
		}
	}

	// Upload file
	protected void uploadEntry( FileEntry fileEntry)
			throws TransferException {
		// Entries that fail validation are skipped without an error.
		if (!this.validateFile(fileEntry)) {
			return;
		}
		// topFile keeps the entry as given, and a non-null filter result replaces the entry that
		// is sent.
		this.topFile = fileEntry;
		FileEntry filteredFile = (FileEntry) this.applyFilter(fileEntry);
		this.resolvedFile = filteredFile;
		if (filteredFile != null) {
			fileEntry = filteredFile;
		}

		// Unless zip-on-fly is null or "false", a compressed temp copy is sent instead; if the
		// copy fails the size check it is deleted and the entry skipped, and a null copy leaves
		// the original in place.
		if (getZipOnFly() != null && !getZipOnFly().equalsIgnoreCase("false")) {
			this.tempFile = this.compressEntry(fileEntry, getZipOnFly());
			if (this.tempFile != null) {
				boolean validSize = this
						.checkCompressedSize(this.tempFile);
				if (!validSize) {
					this.deleteTempFile();
					return;
				}
				fileEntry = this.tempFile;
			}
		}
		// More than one split part hands the entry to uploadInChunks; otherwise it is sent in one
		// request with retries.
		long filesOffset = this.countSplitParts(fileEntry);
		if (filesOffset > 1L) {
			this.uploadInChunks(fileEntry);
		} else {
			this.uploadWithRetry(fileEntry, null);
		}
		// This cleanup runs only after a successful upload; after an exception, the finally block
		// in run deletes the temp file and resets the filter.
		this.deleteTempFile();
		if (this.resolvedFile != null) {
			this.resetFilter();
			this.resolvedFile = null;
		}
		this.topFile = null;
		this.relativeName = null;
	}

	// Set source paths
	protected void resolveSourcePaths() {
		String value;
		// String entries in the file list are turned into FileEntry objects through fileManager.
		// The scan stops at the first item that is already a FileEntry, so a list starting with
		// one is left as it is.
		Iterator i = getFiles().iterator();
		List resolvedPaths = null;
		while (i.hasNext()) {
			Object ivalue=i.next();
			if (ivalue instanceof FileEntry) {
				break;
			}
			value = (String) ivalue;
			if (resolvedPaths == null) {
				resolvedPaths = new ArrayList();
			}
			FileEntry fe = fileManager.getFile(value);
			resolvedPaths.add(fe);
		}
		if (resolvedPaths != null) {
			setFileList(resolvedPaths);
		}
	}

	// Upload in chunks when the file is too big, the file is split into
	// multiple chunks
	protected void uploadInChunks(FileEntry fileEntry)
			throws TransferException {
		// A non-null chunkmode property selects on-fly chunks, which send slices of the original
		// file. Otherwise each chunk is first copied into its own temp file and that file is sent.
		boolean onFly = false;
		InputStream splitInputStream = null;
		LocalFileEntry tempFileEntry = null;
		long fileSize = fileEntry.getSize();
		long chunkSize = getSplitSize();
		// Test if using on-fly parameters
		String chunkMode = getRawConf().getProperty("chunkmode");
		if (chunkMode != null) {
			onFly = true;
		}
		try {
			// A file larger than a positive getMinSize value is rejected with "max size exceeded"
			// before any chunking.
			if (getMinSize() > 0L && fileSize > getMinSize()) {
				throw new TransferException("max size exceeded",
						fileEntry.getAbsolutePath());
			}
			// With no split size, or a file no larger than it, the file goes up in one request.
			if (chunkSize <= 0L || fileSize <= chunkSize) {
				this.uploadWithRetry(fileEntry, null);
				return;
			}
			long numChunks = this.countSplitParts(fileEntry);
			long lastChunkSize = this.lastPartSize(fileEntry);
			String baseName = fileEntry.getName();
			// Status listeners hear the full plan first: total size, chunk size, chunk count and
			// base name.
			for (StatusListener listener : (List<StatusListener>) getSelectedFiles()) {
				listener.onStatusRecord(fileEntry, fileSize, chunkSize,
						numChunks, baseName);
			}
			Logger.info(logTag, "Split triggered");
			int count = 0;
			byte[] buffer = new byte[AbstractUpload.bufferSize];
			int read = 0;
			if (!onFly) {
				splitInputStream = fileManager
						.openInput(fileEntry);
			}
			long partSize = 0L;
			while (count < numChunks) {
				++count;
				// Every chunk but the last is announced with chunkSize; the last uses
				// lastPartSize.
				for (StatusListener listener3 : (List<StatusListener>) getSelectedFiles()) {
					if (count < numChunks) {
						listener3.onStatusDetail(count, chunkSize);
					} else {
						listener3
								.onStatusDetail(count, lastChunkSize);
					}
				}
				Logger.info(logTag, "Split started " + count + "/" + numChunks);
				if (onFly) {
					// The last on-fly chunk is trimmed to what is left. A 10-byte file with 4-byte
					// chunks is sent at offsets 0, 4 and 8 with sizes 4, 4 and 2.
					long leftSize2 = fileSize - partSize;
					if (partSize + chunkSize > fileSize) {
						chunkSize = leftSize2;
					}
					List<StatusListener> listeners3 = getSelectedFiles();
					Iterator<StatusListener> iterator3 = listeners3
							.iterator();
					while (iterator3.hasNext()) {
						iterator3.next().onCountChanged(chunkSize);
					}
				} else {
					// The chunk id is count (1-based), formatted through the chunkextension
					// pattern if one is set; "video.mp4" chunk 2 without a pattern gives
					// "video.mp4.2".
					String extensionKey = (String) getHeaders().get(chunkExtensionKey);
					String chunkId = null;
					if (extensionKey != null) {
						chunkId = MessageFormat.format(extensionKey, new String[] { String.valueOf(count) });
					} else {
						chunkId = String.valueOf(count);
					}
					String extendedName = null;
					// The temp chunk goes into resolveTempDirectory when it returns a folder,
					// otherwise next to the source file.
					String tmpdir = resolveTempDirectory();
					if (tmpdir != null) {
						extendedName = fileEntry.getName()+ "."+ chunkId;
						tempFileEntry = new LocalFileEntry(new File(tmpdir +"/"+extendedName));
					} else {
						extendedName = fileEntry.getAbsolutePath()+ "." + chunkId;
						tempFileEntry = new LocalFileEntry(new File(extendedName));
					}
					outputStream = fileManager.openOutput(tempFileEntry, "w");
					read = 0;
					long written = 0L;
					// written adds the previous read at the top of each pass, and the last read is
					// shortened so the stream ends exactly on the chunk boundary. With chunkSize
					// 10 and a 4-byte buffer the reads are 4, 4 and 2; a read of 0 or less ends
					// the chunk early.
					while (written < chunkSize) {
						written += read;
						if (written + (long) AbstractUpload.bufferSize > chunkSize) {
							read = splitInputStream.read(buffer, 0, (int) (chunkSize - written));
						} else {
							read = splitInputStream.read(buffer);
						}
						if (read <= 0) {
							break;
						}
						outputStream.write(buffer, 0, read);
						List<StatusListener> listeners4 = getSelectedFiles();
						Iterator<StatusListener> iterator4 = listeners4.iterator();
						while (iterator4.hasNext()) {
							StatusListener listener4 = iterator4.next();
							listener4.onCountChanged((long) read);
						}
					}
					// The chunk file is closed and cleared before its upload, so the finally block
					// does not close it twice.
					outputStream.close();
					outputStream = null;
				}
				List<StatusListener> listeners = getSelectedFiles();
				Iterator<StatusListener> iterator = listeners.iterator();
				while (iterator.hasNext()) {
					StatusListener listener = iterator.next();
					listener.onStatusChanged(count);
				}
				Logger.info(logTag, "Split completed " + count + "/" + numChunks);
				// File-based chunks carry id, amount and base name. "onflyrange" removes those
				// three, leaving only mode, offset and size; the other on-fly modes send all six.
				Object chunkData = new HashMap<String, String>();
				((HashMap) chunkData).put(chunkIdKey, String.valueOf(count));
				((HashMap) chunkData).put(chunkAmountKey, String.valueOf(numChunks));
				((HashMap) chunkData).put(chunkBaseKey, baseName);
				if (onFly) {
					if (chunkMode.equalsIgnoreCase("onflyrange")) {
						((HashMap) chunkData).remove(chunkIdKey);
						((HashMap) chunkData).remove(chunkAmountKey);
						((HashMap) chunkData).remove(chunkBaseKey);
					}
					((HashMap) chunkData).put(chunkOnFlyKey, chunkMode);
					((HashMap) chunkData).put(chunkOnFlyOffsetKey, String.valueOf(partSize));
					((HashMap) chunkData).put(chunkOnFlySizeKey, String.valueOf(chunkSize));
					this.uploadWithRetry(fileEntry, (HashMap) chunkData);
					// The offset moves on by the size just sent, ready for the next slice.
					partSize += chunkSize;
				} else {
					this
							.uploadWithRetry(tempFileEntry,
									(HashMap) chunkData);
					// Each temp chunk is deleted right after its upload and cleared, so the
					// finally block deletes only a chunk left behind by a failure.
					fileManager.delete(tempFileEntry, false, 0);
					tempFileEntry = null;
				}
			}
			if (!onFly) {
				splitInputStream.close();
				splitInputStream = null;
			}
		} catch (Exception e) {
			// Any failure, including an I/O error while splitting, leaves as a TransferException;
			// the finally block closes both streams and removes a leftover chunk.
			Logger.error(logTag, e.getMessage(), e);
			if (e instanceof TransferException) {
				throw (TransferException) e;
			}
			throw new TransferException((Throwable) e);
		} finally {
			if (splitInputStream != null) {
				try {
					splitInputStream.close();
				} catch (IOException ioex) {
					Logger.error(logTag, ioex.getMessage(), ioex);
				}
			}
			try {
				if (outputStream != null) {
					outputStream.close();
				}
			} catch (IOException ioex) {
				Logger.error(logTag, ioex.getMessage(), ioex);
			}
			if (tempFileEntry != null) {
				fileManager.delete(tempFileEntry, false, 0);
			}
		}
	}

	// Run Uploader
	@Override
	public void run() {
		// The three state flags and uploadedFiles are reset here, since the same instance can run
		// again.
		this.setRetryCount(1);
		this.cancelled2 = false;
		this.completed = false;
		this.failed = false;
		this.uploadedFiles = new ArrayList();
		this.resolveSourcePaths();
		ArrayList files = null;
		try {
			// If the file requirements fail, listeners get onError and files stays null, so
			// nothing is uploaded and no completion is sent.
			files = collectSelectedFiles();
			List fileListeners = getListeners();
			Iterator i = fileListeners.iterator();
			while (i.hasNext()) {
				TransferObserver fileListener = (TransferObserver) i.next();
				fileListener.onListProgress(files, 1, -1L);
			}
		} catch (TransferException te) {
			Logger.debug(HttpUploader.logTag, te.getMessage(), te);
			List listeners = getListeners();
			Iterator i = listeners.iterator();
			while (i.hasNext()) {
				TransferObserver listener = (TransferObserver) i.next();
				listener.onError(te);
			}
			Logger.info(HttpUploader.logTag, "Upload failed - Files requirements");
		}
		// Uploading files
		if (!this.cancelled2 && files != null && files.size() > 0) {
			FileEntry fileEntry = null;
			FileEntry parent = null;
			this.tempFile = null;
			this.resolvedFile = null;
			this.inputStream = null;
			try {
				Iterator i = this.getFiles().iterator();
				// A rootdir entry among the headers becomes the current file that
				// buildRelativeName strips, instead of the entry's parent folder.
				FileEntry rootDirVal = (FileEntry) this.getAttributes("dynamic").get(HttpUploader.rootDirKey);
				while (i.hasNext() && !this.cancelled2) {
					fileEntry = (FileEntry) i.next();
					int l1 = fileEntry.toPATH().length();
					int l2 = fileEntry.toPATH().length();
					if (fileEntry.isExternalForm()) {
						l2 = fileEntry.toPATH().lastIndexOf("/");
					}
					if (l2 <= l1) {
						parent = fileManager.getParentFolder(fileEntry);
					} else {
						parent = fileEntry;
					}
					if (rootDirVal != null) {
						parent = rootDirVal;
					}
					this.setCurrentFile(parent);
					// Folders are walked entry by entry unless the archive name is "true", in
					// which case the folder goes to uploadEntry as one entry.
					if (fileEntry.getType() == 1
							&& (this.getArchiveName() == null || !this.getArchiveName()
									.equalsIgnoreCase("true"))) {
						this.uploadFileRange( fileEntry, 0L,
								this.getMaxDepth());
						continue;
					}
					this.uploadEntry(fileEntry);
				}
				// A cancel is turned into an exception so that completion is not reported; the
				// catch below stays silent for it, leaving cancelUpload's onCancelled as the only
				// notice.
				if (this.cancelled2) {
					throw new TransferException("Upload cancelled");
				}
				// completed is set before onListComplete, so a cancel requested after this point
				// does nothing.
				this.completed = true;
				List listeners = this.getListeners();
				Iterator iterator = listeners.iterator();
				while (iterator.hasNext()) {
					TransferObserver listener = (TransferObserver) iterator.next();
					listener.onListComplete(this.uploadedFiles);
				}
			} catch (TransferException te) {
				if (!this.cancelled2) {
					this.failed = true;
					List listeners = this.getListeners();
					Iterator iterator = listeners.iterator();
					while (iterator.hasNext()) {
						TransferObserver listener = (TransferObserver) iterator.next();
						listener.onError(te);
					}
					Logger.info(HttpUploader.logTag, "Upload failed");
				}
			} finally {
				// Runs on success and failure alike, removing any compressed copy and resetting a
				// pending filter.
				this.deleteTempFile();
				if (this.resolvedFile != null) {
					this.resetFilter();
				}
			}
		}
		this.setRetryCount(2);
	}
}
