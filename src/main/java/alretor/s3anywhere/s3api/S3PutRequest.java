/*
 * An Apache HttpClient PUT request for uploads and, when given a copy URL, server-side copies; it
 * signs itself once an S3Config is set. The constructor keeps the path of the copy URL, and
 * signHeaders turns it into the copy-source header with a bucket prefix taken from the request
 * host. signHeaders chooses by isForcePathStyle. When it is false, the ACL, storage-class and
 * encryption headers already on the request go into a sorted map that is passed to
 * buildStringToSign. When it is true, a payload hash is computed and S3RequestSigner is called.
 * Headers must be added, and setSettings called, before signHeaders.
 */
package alretor.s3anywhere.s3api;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpPut;

import app.crypto.Logger;
import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;

public class S3PutRequest extends HttpPut {
	
	private static final String     TAG =S3PutRequest.class.getName();
	
	private S3Config                settings        =null;
	/**
	 * Path and query of the copy URL; null for a plain upload or a copy URL that failed to parse.
	 */
	private String					copySource		= null;
	/**
	 * Passed to buildStringToSign only in the branch where isForcePathStyle is false.
	 */
	private boolean					signPayload		= false;
	
	/*
	 * Constructors
	 */
	public S3PutRequest() {
		super();
	}

	public S3PutRequest(String uri, String copy, boolean signPayload) {
		super(uri);
		this.signPayload=signPayload;
		try {
			// getFile keeps path plus query without scheme or host; a malformed copy URL is
			// logged, and the request is then signed as a plain PUT.
			copySource=new URL(copy).getFile();
		} catch (MalformedURLException e) {
			Logger.error(TAG,e.getMessage(),e);
		}
		
	}
	
	/*
	 * Signing implementation
	 */
	public void signHeaders() {

		// Set before anything else; the same value is passed to buildStringToSign.
		String httpDate 			= 	this.settings.httpDate();
		super.setHeader("Date", httpDate);
		
		if(!settings.isForcePathStyle()) {
			String acl		=	null;
			String storage	= 	null;
			String encryption=  null;
			String encryption_copy_algorithm = null;
			String encryption_copy_key = null;
			String encryption_copy_key_md5 = null;
			String encryption_algorithm = null;
			String encryption_key = null;
			String encryption_key_md5 = null;
			
			// Each optional header is read only if settings maps its name and the caller already
			// put it on the request; a header added after signHeaders is not among the signed
			// values.
			if(this.settings.getHeaderName("AMAZON_SECURITY_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_SECURITY_HEADER"))!=null) {
				acl = super.getFirstHeader(this.settings.getHeaderName("AMAZON_SECURITY_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_STORAGECLASS_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_STORAGECLASS_HEADER"))!=null) {
				storage = super.getFirstHeader(this.settings.getHeaderName("AMAZON_STORAGECLASS_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_ENCRYPTION_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_HEADER"))!=null) {
				encryption = super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null) {
				encryption_copy_algorithm = super.getFirstHeader(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null) {
				encryption_copy_key = super.getFirstHeader(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null) {
				encryption_copy_key_md5 = super.getFirstHeader(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null) {
				encryption_algorithm = super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null) {
				encryption_key = super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
			}
			if(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null) {
				encryption_key_md5 = super.getFirstHeader(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
			}
			// TreeMap orders entries by header name, so the order of the puts below does not
			// change the map's order.
			TreeMap<String, String> amzNamedValues 	= 	new TreeMap<String, String>();
			
			// Example: copySource /photos/a.jpg, with firstLabel of the host returning b, becomes
			// /b/photos/a.jpg.
			if(this.copySource!=null) {
				// Prefix the copy source with the bucket taken from the host, unless a bucket is set and virtual host is "false"
				if(this.settings.getBucket()==null||
						this.settings.getBucket().equals("")||
						this.settings.getVirtualHost()==null||
						!this.settings.getVirtualHost().equalsIgnoreCase("false")){
					String bucketName = this.settings.firstLabel(super.getURI().getHost());
					if(bucketName!=null) {
						this.copySource="/"+bucketName+this.copySource;
					}
				}
				// Sent as a header and also added to the signed values, so the copy source is
				// covered by the signature.
				super.setHeader(this.settings.getHeaderName("COPY_SOURCE_HEADER"), this.copySource);
				amzNamedValues.put(this.settings.getHeaderName("COPY_SOURCE_HEADER"), this.copySource);
			}
			
			// Blank values are skipped: the empty header stays on the request but is left out of
			// the signed values.
			if(storage!=null&&!storage.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_STORAGECLASS_HEADER"), storage);
			}
			if(encryption!=null&&!encryption.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_ENCRYPTION_HEADER"), encryption);
			}
			if(encryption_copy_algorithm!=null&&!encryption_copy_algorithm.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), encryption_copy_algorithm);
			}
			if(encryption_copy_key!=null&&!encryption_copy_key.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER"), encryption_copy_key);
			}
			if(encryption_copy_key_md5!=null&&!encryption_copy_key_md5.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), encryption_copy_key_md5);
			}
			
			if(encryption_algorithm!=null&&!encryption_algorithm.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), encryption_algorithm);
			}
			if(encryption_key!=null&&!encryption_key.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), encryption_key);
			}
			if(encryption_key_md5!=null&&!encryption_key_md5.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), encryption_key_md5);
			}
			if(acl!=null&&!acl.equals("")) {
				amzNamedValues.put(this.settings.getHeaderName("AMAZON_SECURITY_HEADER"), acl);
			}
			
			String stringToSign = this.settings.buildStringToSign(super.getMethod(), 
                    null,
                    null, 
                    httpDate, 
                    super.getURI().getHost(), 
                    this.settings.encodePath(super.getURI().getPath()), 
                    this.settings.encodePath(super.getURI().getQuery()), 
                    amzNamedValues,
                    this.signPayload
			);
			// Without an access key id only the Date and copy-source headers are added, and no
			// Authorization header.
			if(stringToSign!=null&&this.settings.getAccessKeyId()!=null&&this.settings.getAccessKeyId().length()>0) {
				super.setHeader("Authorization", this.settings.getHeaderName("AUTH_SIGNATURE") + " " + this.settings.getAccessKeyId() + ":" + stringToSign);
			}
		} else if(this.settings.getAccessKeyId()!=null&&this.settings.getAccessKeyId().length()>0) {
			try {
				// Prefix the copy source with the bucket taken from the host, unless a bucket is set and virtual host is "false"
				if(this.copySource!=null) {
					if(this.settings.getBucket()==null||
							this.settings.getBucket().equals("")||
							this.settings.getVirtualHost()==null||
							!this.settings.getVirtualHost().equalsIgnoreCase("false")){
						String bucketName = this.settings.firstLabel(super.getURI().getHost());
						if(bucketName!=null) {
							this.copySource="/"+bucketName+this.copySource;
						}
					}
					super.setHeader(this.settings.getHeaderName("COPY_SOURCE_HEADER"), this.copySource);
				}

				// Computed in this branch whatever signPayload holds, and sent as
				// x-amz-content-sha256.
				String payloadHash	= S3RequestSigner.payloadHash(this);
				super.setHeader("x-amz-content-sha256",payloadHash);
				S3RequestSigner.signRequest(this.settings.getHeaderName("AUTH_SIGNATURE_V4"), this, this.settings.getAccessKeyId(), this.settings.getSecretKey(), payloadHash, this.settings.getRegionOrDefault());
			} catch (Exception e) {
				Logger.error(TAG,e.getMessage(),e);
			}
		} 
	}
 
	/*
	 * Setters and getters
	 */
	public void setSettings(S3Config settings) {
		this.settings = settings;
	}
	/**
	 * After this, setSettings must be called again before signHeaders.
	 */
	public void clearSettings() {
		this.settings = null;
	}
}
