/*
 * Uploads one file entry to an S3-compatible endpoint in a single PUT request and returns the
 * response body as bytes. For sync transfers it first checks the profile's network and charging
 * settings. It then builds the target URL, adds optional headers, attaches the file stream and
 * sends the request. A non-2xx status goes to throwServiceError. The inherited inputStream field
 * holds the open file stream during the request and is closed and nulled in the finally block,
 * even when the request fails.
 */
package app.s3.transfer;

import android.content.Context;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.PbeCipher;
import app.http.BaseHttpClient;
import app.s3.config.S3Config;
import app.upload.ObservableInputStream;
import app.upload.TransferException;

import java.io.IOException;
import java.net.URL;
import java.util.HashMap;

import lombok.SneakyThrows;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.entity.InputStreamEntity;

/**
 * Client to upload a file to S3
 * using PUT request.
 */
public class RestPutUpload extends S3UploadClient
{
	private static final String logTag4 = RestPutUpload.class.getName();

	/**
	 * Upload file to S3
	 *
	 * @param entry Source file to upload
	 * @param config Not used.
	 * @param uploadUrl Not used.
	 * @param location Remote path the file is uploaded to.
	 * @return The response body, or null.
	 */
	@SneakyThrows
	@Override
	public byte[] readContent(final FileEntry entry, final HashMap config, final URL uploadUrl, final String location) {
		// For sync transfers, check the network and power settings of the profile.
		String syncMode = (String) getHeaders().get(BaseHttpClient.SYNC_ACTION);
		// The sync checks run only when the SYNC_ACTION header is "true" (any case) and
		// fileManager is a FileBrowserImpl, because that type supplies the Android Context;
		// otherwise they are skipped.
		if ( syncMode != null && syncMode.equalsIgnoreCase("true") && fileManager != null && fileManager instanceof FileBrowserImpl)
		{
			Context context = ((FileBrowserImpl) fileManager).getContext();

			if ( context != null)
			{
				String forceSyncValue = (String) getHeaders().get(BaseHttpClient.FORCE_SYNC);
				boolean forceSync = (forceSyncValue != null && forceSyncValue.equalsIgnoreCase("true"));

				String syncNetwork = ((S3ProfileSettings) getSettings()).getSyncNetwork();
				String syncCharging = ((S3ProfileSettings) getSettings()).getSyncPower();

				// FORCE_SYNC does not bypass this Wi-Fi check; it only affects the charging check
				// below.
				if ("wifi".equals(syncNetwork) && !AppUtils.hasWifi(context))
				{
					// Fail if Wifi network is not available.
					throw new TransferException(context.getString(R.string.sync_settings_wifi_error));
				}

				if (!forceSync && "powerconnected".equals(syncCharging) && !AppUtils.isCharging(context))
				{
					// Fail if power charging is not available.
					throw new TransferException(context.getString(R.string.sync_settings_charging_error));
				}
			}
		}

		String contentDisposition = contentDispositionHeader(location);
		// Read endpoint url.
		final String signedUrl = getSettings().getEndpointUrl(this.uploadUrl) + location;
		SignedPutRequest put = new SignedPutRequest(getSettings().encodeUrlPath(getSettings().identity(signedUrl)));
		put.setCredentials(getSettings());

		// Set ACL storage config
		String acl = getSettings().getAcl();
		if(acl != null && !acl.equals("") && getSettings().getHeaderName("ACL_HEADER") != null){
			put.setHeader(getSettings().getHeaderName("ACL_HEADER"), acl);
		}

		// Set checksum
		String checksum = getRawConf().getProperty("checksum");
		if( checksum != null && checksum.equalsIgnoreCase("md5") )
		{
			// Content-MD5 is sent only when the config asks for md5 and a non-empty hash comes
			// back.
			byte[] hash = computeMd5(entry, -1L);
			if( hash != null && hash.length > 0 )
			{
				String md5 = getSettings().toBase64(hash);
				put.setHeader("Content-MD5", md5);
			}
		}

		HttpResponse response = null;
		HttpEntity entity = null;
		int status = -1;
		String responseString = null;
		byte[] responseBytes = null;
		try
		{
			// Set content type, falling back to the file name
			String contentType = entry.getMimeType();

			// The content type falls back from the entry's own MIME type, to a lookup by file
			// name, to application/octet-stream, so a Content-Type header is always set.
			if( contentType == null )
			{
				contentType = getMimeTypeMap().getContentTypeFor(entry.getName());
			}

			if( contentType == null)
			{
				contentType = "application/octet-stream";
			}
			if(contentType != null)
			{
				put.setHeader("Content-Type", contentType);
			}
			//Check for amazon security token
			String securityToken = getSettings().getSecurityToken();
			// This header, like the storage class and encryption headers below, is added only when
			// the value is non-empty and the settings provide a header name for it.
			if(null != securityToken && securityToken.length() > 0 && getSettings().getHeaderName("AMAZON_SECURITY_HEADER") != null)
			{
				put.setHeader(getSettings().getHeaderName("AMAZON_SECURITY_HEADER"), securityToken);
			}

			String storageclass = getSettings().getStorageClass();
			if(null != storageclass && storageclass.length() > 0 && getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER") != null)
			{
				put.setHeader(getSettings().getHeaderName("AMAZON_STORAGECLASS_HEADER"), storageclass);
			}
			String encryption = getSettings().getServerEncryption();
			if(null != encryption && encryption.length() > 0 && getSettings().getHeaderName("AMAZON_ENCRYPTION_HEADER") != null)
			{
				put.setHeader(getSettings().getHeaderName("AMAZON_ENCRYPTION_HEADER"), encryption);
			}

			S3Config.applyEncryptionHeaders(getSettings(), put, false);
			// Set content disposition
			if(null != contentDisposition && contentDisposition.length() > 0) 
			{
				put.setHeader("Content-Disposition", contentDisposition);
			}
			
			long contentLength = entry.getSize();
		    // Only entries of type 0 get a body; other types are sent with no entity.
		    if( entry.getType() == 0 )
		    {
				inputStream = fileManager.openInput(entry);
				if(getSettings().isForcePathStyle())
				{
					// Hashing reads the stream to its end, which is why the entry is opened again
					// before the body is attached.
					byte[] hash = PbeCipher.digestStream(getRawConf().createStream(inputStream, null), false);
					put.setHeader("x-amz-content-sha256",  S3Config.hexEncode(hash));
					inputStream = fileManager.openInput(entry); // reopen stream.
				}
				// The body stream is created with the listeners, and the entity length comes from
				// entry.getSize().
				ObservableInputStream is = getRawConf().createStream(inputStream, getListeners());
				put.setEntity(new InputStreamEntity(is, contentLength));
		    }

			Logger.info(logTag4, "Upload (PUT) started: " + entry.toPATH());
			// Auth headers are added last, after every other header and the entity are in place.
			put.addAuthHeaders();
			response = getHttpClient().execute(put);

			status = response.getStatusLine().getStatusCode();
			entity = response.getEntity();
		}
		catch(IOException e)
		{
			Logger.info(logTag4, e.getMessage(), e);
			throw new TransferException(e);
		}
		finally
		{
			// A failure to close the stream is only logged, so it does not hide the upload result.
			if(inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(IOException e)  
				{
					Logger.info(logTag4, e.getMessage(), e);
				}
				inputStream = null;
			}
		}
		Logger.info(logTag4, "Upload Status code = " + status);

		// Check for service errors.
		if (status / 100 != 2)
		{
			throwServiceError(response, null);
		}
		
		// A 204 response has no body, so its entity is only consumed and the method returns null;
		// other responses are read as text and converted to bytes in the platform charset.
		if( status != 204 )
		{
			responseString = readEntity(entity, null);
			if( responseString != null ){
				responseBytes = responseString.getBytes();
			}
		}
		else
		{
			consumeEntity(entity);
		}
		put.clearCredentials();
		return responseBytes;
	}

	@Override
	public void initialize() throws TransferException
	{
		Logger.info(logTag4, "S3 RESTPUTUpload");
		// Logs which client is in use, then delegates setup to the superclass.
		super.initialize();
	}
}
