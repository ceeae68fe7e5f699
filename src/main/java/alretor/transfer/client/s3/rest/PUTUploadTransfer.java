/*
 * Uploads one file to S3-compatible storage with a single HTTP PUT, and can refuse to start when
 * the Android sync settings for Wi-Fi or charging are not met. The parent's transfer() calls
 * upload() with the object key already built. upload() appends the key to the storage URI, adds
 * the optional ACL, Content-MD5, Content-Type, token, storage-class, encryption, SSE-C and
 * Content-Disposition headers, then streams the file as the body. A non-2xx status goes to the
 * inherited handleError, which always throws; otherwise the response body is returned as bytes.
 * The source stream is held in the inherited pfin field and is closed and cleared in the finally
 * block.
 */
package alretor.transfer.client.s3.rest;

import android.content.Context;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.core.TriggeredInputStream;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.local.LocalTFileSystem;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import alretor.transfer.client.util.PBE;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.entity.InputStreamEntity;

public class PUTUploadTransfer extends RESTUploadTransfer {

	private static final String TAG = PUTUploadTransfer.class.getName();

	@Override
	public void init() throws ClientException {
		LogHelper.i(TAG, "S3 RESTPUTUpload");
		super.init();
	}

	@Override
	public byte[] upload(TFile currentfile, HashMap meta, URL url, String key) throws ClientException {

		// Check Android specific sync settings (Wi-Fi, power)
		String syncAction = (String) getCustomParameters().get(SYNCACTION);
		// The sync gate applies only when SYNCACTION is "true", the source is a LocalTFileSystem
		// and it has a Context; in every other case the upload goes ahead without checks.
		if (syncAction != null && syncAction.equalsIgnoreCase("true")) {
			if (this.sourceFS != null && this.sourceFS instanceof LocalTFileSystem) {
				Context ctx = ((LocalTFileSystem) this.sourceFS).getContext();
				if (ctx != null) {
					boolean forceSync = false;
					String forceSyncStr = (String) getCustomParameters().get(FORCESYNC);
					if (forceSyncStr != null && forceSyncStr.equalsIgnoreCase("true")) {
						forceSync = true;
					}
					String syncNetworkStr = ((AndroidS3Conf) getS3Conf()).getSyncNetwork();
					String syncPowerStr = ((AndroidS3Conf) getS3Conf()).getSyncPower();
					// The Wi-Fi rule is checked even when FORCESYNC is "true"; forcing only lifts
					// the charging rule below.
					if ("wifi".equals(syncNetworkStr)) {
						if (!Conf.isWifiDataConnectionAvailable(ctx)) {
							// Raise error
							throw new ClientException(ctx.getString(R.string.sync_settings_wifi_error));
						}
					}
					if (!forceSync) {
						if ("powerconnected".equals(syncPowerStr)) {
							if (!Conf.isPowerConnected(ctx)) {
								// Raise error
								throw new ClientException(ctx.getString(R.string.sync_settings_charging_error));
							}
						}
					}
				}
			}
		}

		int statusCode = -1;
		HttpResponse response = null;
		HttpEntity entity = null;
		byte[] responseBody = null;
		S3PutMethod httpmethod = null;
		String errorHeader = null;
		// resumeoffset starts at -1, and the resume branches below act only when it lies strictly
		// between 0 and the file size.
		long resumeoffset = -1;
		String contentdisposition = getContentDisposition(key);

		String puturi = getS3Conf().getS3URI(uploadurl);
		// The key is appended with no separator added, so a key such as "backup/a.txt" directly
		// follows whatever getS3URI returned.
		puturi = puturi + key;
		httpmethod = new S3PutMethod(getS3Conf().normalizePath(getS3Conf().track(puturi)));
		httpmethod.setS3Conf(getS3Conf());
		String acl = getS3Conf().getAcl();
		// The ACL is sent only when the storage profile names an ACL_HEADER, so backends without
		// that property get no ACL header.
		if (acl != null && !acl.equals("") && getS3Conf().getStorageProperty("ACL_HEADER") != null) {
			httpmethod.setHeader(getS3Conf().getStorageProperty("ACL_HEADER"), acl);
		}
		String checksum = this.getRawConf().getProperty("checksum");
		// Content-MD5 Header
		if (checksum != null && checksum.equalsIgnoreCase("md5")) {
			byte[] md5 = getMD5(currentfile, -1L);
			if (md5 != null && md5.length > 0) {
				String chk = getS3Conf().encodeBase64(md5);
				httpmethod.setHeader("Content-MD5", chk);
			}
		}

		try {

			// Content-Type
			String mimetype = currentfile.getMimeType();
			// Content-Type falls back from the file's own MIME type, to a lookup by file name, to
			// application/octet-stream, so the null check below always passes.
			if (mimetype == null) {
				mimetype = this.getCustomFilenameMap().getContentTypeFor(currentfile.getName());
			}
			if (mimetype == null) {
				mimetype = "application/octet-stream";
			}
			if (mimetype != null) {
				httpmethod.setHeader("Content-Type", mimetype);
			}
			// Security Token
			String s3securitytoken = getS3Conf().getSecurityToken();
			if (s3securitytoken != null && s3securitytoken.length() > 0 && getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER") != null) {
				httpmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_SECURITY_HEADER"), s3securitytoken);
			}
			// Storage class
			String s3storageclass = getS3Conf().getStorageClass();
			if (s3storageclass != null && s3storageclass.length() > 0 && getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER") != null) {
				httpmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"), s3storageclass);
			}
			// Server-side encryption
			String s3serverencryption = getS3Conf().getServerEncryption();
			if (s3serverencryption != null && s3serverencryption.length() > 0 && getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER") != null) {
				httpmethod.setHeader(getS3Conf().getStorageProperty("AMAZON_ENCRYPTION_HEADER"), s3serverencryption);
			}
			// Customer provided encryption key
			S3Conf.applySSEC(getS3Conf(), httpmethod, false);

			if (contentdisposition != null && contentdisposition.length() > 0) {
				httpmethod.setHeader("Content-Disposition", contentdisposition);
			}
			long putsize = currentfile.getSize();

			// Only entries of type 0 get a request body; any other type is sent as a PUT with no
			// entity.
			if (currentfile.getType() == 0) {
				pfin = this.sourceFS.getInputStream(currentfile);
				// V4 Signature
				if (getS3Conf().isV4SignatureEnabled()) {
					// Handle x-amz-content-sha256 header value
					TriggeredInputStream tinput = getRawConf().getTriggeredInputStream(pfin, null);
					if (resumeoffset > 0 && resumeoffset < currentfile.getSize()) {
						tinput.skip(resumeoffset);
					}
					// V4 signing needs the payload's SHA-256 in hex, so this first stream is read
					// to the end with no listeners (no progress is reported for this pass). It is
					// then closed and reopened, because the consumed stream cannot be sent.
					String payloadHash = S3Conf.toHex(PBE.streamSHA256(tinput, false));
					httpmethod.setHeader("x-amz-content-sha256", payloadHash);
					pfin.close();
					pfin = this.sourceFS.getInputStream(currentfile);
				}
				// This second wrapper carries the transfer listeners, so progress is reported
				// while the body is actually sent.
				TriggeredInputStream tinput = getRawConf().getTriggeredInputStream(pfin, this.getTransferListeners());
				if (resumeoffset > 0 && resumeoffset < currentfile.getSize()) {
					// For example, offset 100 on a 1000-byte file gives "bytes 100-999/1000" and a
					// body length of 900.
					httpmethod.setHeader("Content-Range", "bytes " + resumeoffset + "-" + (currentfile.getSize() - 1) + "/" + currentfile.getSize());
					tinput.skip(resumeoffset);
					putsize = putsize - resumeoffset;
				}
				// The explicit length lets the client send a Content-Length header instead of
				// streaming with unknown size.
				httpmethod.setEntity(new InputStreamEntity(tinput, putsize));
			}

			LogHelper.i(TAG, "Upload (PUT) started: " + currentfile.toPATH());

			if (httpmethod != null) {
				// addRequestHeaders runs only after every header and the entity have been set.
				httpmethod.addRequestHeaders();
				// Execute the PUT
				response = getClient().execute(httpmethod);
				statusCode = response.getStatusLine().getStatusCode();
				entity = response.getEntity();
			}

		} catch (IOException e) {
			// The IOException is wrapped, and the finally block still closes pfin and nulls it so
			// a later call starts without a stale stream.
			LogHelper.i(TAG, e.getMessage(), e);
			throw new ClientException(e);
		} finally {
			// Close input stream
			if (pfin != null) {
				try {
					pfin.close();
				} catch (IOException e) {
					LogHelper.i(TAG, e.getMessage(), e);
				}
				pfin = null;
			}
		}
		LogHelper.i(TAG, "Upload Status code = " + statusCode);
		// Handle error
		if (httpmethod != null && statusCode / 100 != 2) {
			handleError(response, errorHeader);
		}
		if (httpmethod != null) {
			// A 204 reply has no body to read, so its content is only dropped. Any other success
			// body is decoded to a String and turned back into bytes with the platform default
			// charset.
			if (statusCode != HttpStatus.SC_NO_CONTENT) {
				String body = getResponseBodyAsString(entity, null);
				if (body != null) {
					responseBody = body.getBytes();
				}
			} else {
				dropContent(entity);
			}
			// The connection is released only after the entity has been read or dropped.
			httpmethod.releaseConnection();
		}
		return responseBody;
	}
}
