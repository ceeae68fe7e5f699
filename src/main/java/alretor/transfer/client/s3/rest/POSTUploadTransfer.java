/*
 * Uploads one file to S3 as an HTML-form-style POST. upload() gathers settings from S3Conf and
 * per-transfer parameters, adding each form field to a multipart body together with a matching
 * condition in a JSON policy that expires 15 minutes ahead. It then base64-encodes and signs the
 * policy, unless overrides replace the policy or the signature. The file field goes last,
 * optionally limited to one byte range for on-fly chunks, and the response body is returned, with
 * non-2xx statuses passed to handleError.
 */
package alretor.transfer.client.s3.rest;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Calendar;
import java.util.HashMap;
import java.util.TimeZone;

import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.core.TriggeredInputStream;
import alretor.transfer.client.filechooser.TFile;
import app.http.InputStreamEntity2;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

/**
 * S3 HTTP POST upload transfer
 *
 */
public class POSTUploadTransfer extends RESTUploadTransfer {

	private static final String TAG = POSTUploadTransfer.class.getName();

	/** S3 policy override */
	public static final String S3POLICY = "s3policy";

	/** S3 signature override */
	public static final String S3SIGNATURE = "s3signature";

	public POSTUploadTransfer() {
		super();
	}

	public void init() throws ClientException {
		LogHelper.i(TAG, "S3 RESTPOSTUpload");
		super.init();
	}

	public byte[] upload(TFile currentfile, HashMap meta, URL url,
			String destpath) throws ClientException {
		long resumeoffset = -1;
		String errorHeader = null;
		// The encoding set here is read back by getEncoding() as the file part's charset.
		super.setEncoding("UTF-8");
		StringBuffer policy = null;

		// Prepare data
		String bucketName = getS3Conf().getBucket();
		// An empty bucket name is kept in the policy, and since every host starts with the empty
		// string the request URI then stays uploadurl.
		if (bucketName == null) {
			bucketName = "";
		}
		String s3policy = (String) getParameters(null).get(S3POLICY);
		String s3signature = (String) getParameters(null).get(S3SIGNATURE);
		String s3securitytoken = (String) getParameters(null).get(
				S3SECURITYTOKEN);
		String s3storageclass = (String) getParameters(null).get(S3STORAGECLASS);
		String s3serverencryption = (String) getParameters(null).get(
				S3SERVERENCRYPTION);
		String contentdisposition = getContentDisposition(destpath);
		MultipartEntity parts = new MultipartEntity();
		HttpEntity entity = null;
		// Build parts
		StringBody part = null;
		String keyId = getS3Conf().getKeyId();
		// Without a key id the AWSAccessKeyId, policy and signature fields are all left out, while
		// the other fields are still sent.
		if (keyId != null && keyId.length() > 0) {
			try {
				part = new StringBody(keyId);
				parts.addPart("AWSAccessKeyId", part);
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		// Policy JSON
		policy = new StringBuffer();
		// Example: at 12:00:00 GMT the expiration is 900000 ms later, so the policy expires at
		// 12:15:00 GMT.
		Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		// 15 minutes for expiration policy
		long aQuarterLater = cal.getTimeInMillis() + (15 * 60 * 1000);
		cal.setTimeInMillis(aQuarterLater);
		String timestamp = getS3Conf().formatDateTimeZ(cal);
		policy.append("{ \"expiration\": \"").append(timestamp).append("\",");
		// Conditions are comma-separated: the acl entry ends with a comma because the bucket entry
		// always follows, and every entry after the key condition starts with one.
		policy.append("\"conditions\": [");

		// Include acl if available
		if (getS3Conf().getAcl() != null && getS3Conf().getAcl().length() > 0) {
			try {
				part = new StringBody(getS3Conf().getAcl());
				parts.addPart("acl", part);
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
			policy.append("{\"acl\": \"").append(getS3Conf().getAcl()).append(
					"\"},");
		}

		try {
			part = new StringBody(destpath);
			parts.addPart("key", part);
		} catch (UnsupportedEncodingException e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		// The key condition is starts-with on destpath itself, so the policy allows that key or
		// any key beginning with it.
		policy.append("{\"bucket\": \"").append(bucketName).append("\"},");
		policy.append("[\"starts-with\", \"$key\", \"").append(destpath)
				.append("\"]");

		String mimetype = currentfile.getMimeType();
		if (mimetype == null) {
			mimetype = getCustomFilenameMap().getContentTypeFor(
					currentfile.getName());
		}
		// Past this point mimetype is never null: the file's own type, then the filename map, then
		// application/octet-stream.
		if (mimetype == null) {
			mimetype = "application/octet-stream";
		}

		if (mimetype != null) {
			try {
				part = new StringBody(mimetype);
				parts.addPart("content-type", part);
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
			policy.append(",[\"starts-with\", \"$Content-Type\", \"").append(
					mimetype).append("\"]");
		}

		if (contentdisposition != null && contentdisposition.length() > 0) {
			try {
				part = new StringBody(contentdisposition);
				parts.addPart("content-disposition", part);
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
			policy.append(",[\"starts-with\", \"$Content-Disposition\", \"")
					.append(contentdisposition).append("\"]");
		}

		// Storage class, encryption and security token are each sent only when the value is
		// non-empty and S3Conf supplies a field name for it, and the same name is used for the
		// form field and the policy condition so the two agree.
		if ((s3storageclass != null) && s3storageclass.length() > 0) { 
			if(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER")!=null){
				try {
					part = new StringBody(s3storageclass);
					parts.addPart(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER"),part);
				} catch (UnsupportedEncodingException e) {
					LogHelper.e(TAG, e.getMessage(), e);
				}
				policy.append(",{\"")
				.append(getS3Conf().getStorageProperty("AMAZON_STORAGECLASS_HEADER")).append("\": \"").append(s3storageclass).append("\"}");
			}
		}

		if (s3serverencryption != null && s3serverencryption.length() > 0) {
			if (getS3Conf().getStorageProperty(
					"AMAZON_ENCRYPTION_HEADER") != null) {
				try {
					part = new StringBody(s3serverencryption);
					parts.addPart(getS3Conf().getStorageProperty(
							"AMAZON_ENCRYPTION_HEADER"), part);
				} catch (UnsupportedEncodingException e) {
					LogHelper.e(TAG, e.getMessage(), e);
				}
				policy.append(",{\"").append(
						getS3Conf().getStorageProperty(
								"AMAZON_ENCRYPTION_HEADER")).append(
						"\": \"").append(s3serverencryption).append("\"}");
			}
		}

		if (s3securitytoken != null && s3securitytoken.length() > 0) {
			if (getS3Conf().getStorageProperty(
					"AMAZON_SECURITY_HEADER") != null) {
				try {
					part = new StringBody(s3securitytoken);
					parts.addPart(getS3Conf().getStorageProperty(
							"AMAZON_SECURITY_HEADER"), part);
				} catch (UnsupportedEncodingException e) {
					LogHelper.e(TAG, e.getMessage(), e);
				}
				policy.append(",{\"").append(
						getS3Conf().getStorageProperty(
								"AMAZON_SECURITY_HEADER"))
						.append("\": \"").append(s3securitytoken).append("\"}");
			}
		}

		policy.append("] }");
		// The base64 text is both the policy field and the input to sign(); an s3policy override
		// replaces it, and the signature is then computed over the override unless s3signature is
		// also given.
		String policyStr = getS3Conf().encodeBase64(policy.toString());

		// Override policy
		if (s3policy != null && s3policy.length() > 0) {
			policyStr = s3policy;
		}
		if (keyId != null && keyId.length() > 0) {
			try {
				part = new StringBody(policyStr);
				parts.addPart("policy", part);
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}
		String signature = getS3Conf().sign(policyStr);
		if (s3signature != null && s3signature.length() > 0) {
			signature = s3signature;
		}
		// A null signature becomes an empty string before it is wrapped in a StringBody.
		if (signature == null) {
			signature = "";
		}
		// Set signature
		if (keyId != null && keyId.length() > 0) {
			try {
				part = new StringBody(signature);
				parts.addPart("signature", part);
			} catch (UnsupportedEncodingException e) {
				LogHelper.e(TAG, e.getMessage(), e);
			}
		}

		String uri = uploadurl;

		// Ensure buckectname in host if not included
		if (!url.getHost().startsWith(bucketName)) {
			// The bucket name is prepended to the host, keeping url's protocol and its path with
			// query: bucket b on host s3host with file /up gives host b.s3host and path /up.
			uri = url.getProtocol() + "://" + bucketName + "." + url.getHost()
					+ url.getFile();
		}

		// Use POST method
		httpmethod = new HttpPost(uri);

		try {

			if ((resumeoffset > 0) && (resumeoffset < currentfile.getSize())) {
				httpmethod.setHeader("Content-Range", "bytes " + resumeoffset
						+ "-" + (currentfile.getSize() - 1) + "/"
						+ currentfile.getSize());
			}

			// Metadata headers
			if (meta != null) {
				// Content-Range
				String chunkonyfly = (String) meta.get(CHUNKONFLY);
				// The range ends at offset + chunksize - 1: offset 100, size 200 and a 1000-byte
				// file give bytes 100-299/1000.
				if (chunkonyfly != null) {
					// Get offset and size
					resumeoffset = getLong((String) meta.get(CHUNKONFLYOFFSET));
					long chunksize = getLong((String) meta.get(CHUNKONFLYSIZE));
					// Set range header
					if (chunkonyfly.equalsIgnoreCase("onflyrange")) {
						httpmethod.setHeader("Content-Range", "bytes "
								+ resumeoffset + "-" + (resumeoffset + chunksize - 1) + "/"
								+ currentfile.getSize());
					}
				}
			}

			// Add file part
			pfin = sourceFS.getInputStream(currentfile);
			TriggeredInputStream tinput = getRawConf()
					.getTriggeredInputStream(pfin, getTransferListeners());
			// An on-fly chunk sends its own bytes alone. The cap is set before the skip, so the
			// skipped bytes are not reported as progress.
			if (meta != null && meta.get(CHUNKONFLY) != null) {
				tinput.setMaxlength(getLong((String) meta.get(CHUNKONFLYSIZE)));
				tinput.skip(resumeoffset);
			}
			InputStreamEntity2 filePart = new InputStreamEntity2(tinput,
					destpath);
			filePart.setCharset(getEncoding());
			filePart.setMimeType(mimetype);
			// S3 ignores form fields placed after the file field, so the file part must be added
			// last.
			parts.addPart("file", filePart);

			if (parts != null) {
				((HttpPost) httpmethod).setEntity(parts);
			}

			HttpResponse response = getClient().execute(httpmethod);
			int statusCode = response.getStatusLine().getStatusCode();
			entity = response.getEntity();

			LogHelper.i(TAG, "Upload Status code = " + statusCode);

			if (httpmethod != null) {
				// Any non-2xx status goes to handleError; if that returns without throwing, the
				// body is still read below.
				if (statusCode / 100 != 2) {
					handleError(response, errorHeader);
				}
			}
			byte[] responseBody = null;

			// Get response body
			if (httpmethod != null) {
				// A 204 carries no body, so null is returned; other statuses return the body as
				// bytes in the platform default charset.
				if (statusCode != 204) {
					String body = getResponseBodyAsString(entity, null);
					if (body != null) {
						responseBody = body.getBytes();
					}
				} else {
					// Ensure connection is closed
					dropContent(entity);
				}
			}
			httpmethod = null;

			return responseBody;

		} catch (IOException e) {
			LogHelper.e(TAG, e.getMessage(), e);
			// IOExceptions from sending or reading are logged and rethrown wrapped in
			// ClientException.
			throw new ClientException(e);
		} finally {
			// The source stream is closed and the field cleared whether the upload succeeded or
			// threw.
			if (pfin != null) {
				try {
					pfin.close();
				} catch (IOException e) {
					LogHelper.e(TAG, e.getMessage(), e);
				}
				pfin = null;
			}
		}
	}

}
