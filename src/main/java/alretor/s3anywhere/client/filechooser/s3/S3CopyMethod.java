/*
 * Builds an S3 server-side copy request: an HTTP PUT to the target URI that names its source
 * object in a copy-source header and signs itself. The constructor splits the source URL into host
 * and path. setS3Conf must then supply the configuration. The caller must set any optional
 * storage-class, encryption or token headers before calling addRequestHeaders, because it reads
 * them back from the request to sign them. The configuration picks one of two schemes: a
 * header-list signature computed by S3Conf, or a V4 signature applied by S3RequestSigner.
 */
package alretor.s3anywhere.client.filechooser.s3;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpPut;

public class S3CopyMethod extends HttpPut  {

	private static final String TAG = S3CopyMethod.class.getName();
	
	/**
	 * Null until setS3Conf is called. Every branch of addRequestHeaders dereferences it, and
	 * releaseConnection resets it to null.
	 */
	private S3Conf s3Conf = null;
	/**
	 * Path of the source URL as URL.getFile returns it, query string included. addRequestHeaders
	 * may prefix the bucket name. It stays null if the source URL is malformed, and then no
	 * copy-source header is sent.
	 */
	private String fromPath = null;
	/**
	 * When true, the bucket name comes from the source host instead of the target host, and the
	 * flag is also passed to getS3Signature.
	 */
	private boolean crossBucket = false;
	/**
	 * Host of the source URL, consulted only for cross-bucket copies.
	 */
	private String fromHost = null;

	public S3CopyMethod(){
		super();
	}
	
	public S3CopyMethod(String toUri, String fromUri, boolean cb){
		super(toUri);
		try{
			URL u = new URL(fromUri);
			fromPath = u.getFile();
			fromHost = u.getHost();
			// This is set only after parsing succeeds, so a malformed source URL also leaves
			// crossBucket false.
			this.crossBucket = cb;
		}catch(MalformedURLException e){
			LogHelper.e(TAG, e.getMessage(), e);
		}
		
	}
	
	public void setS3Conf(S3Conf cnf){
		s3Conf = cnf;
	}
	
	
	/**
	 * Adds the Date, copy-source and authorization headers to this request in place. Signing
	 * failures are only logged, and the method returns normally with whatever headers were already
	 * set.
	 */
	public void addRequestHeaders() {
		// The same date string goes into both the Date header and the header-list signature, so
		// the server sees the value that was signed.
		String date = s3Conf.formatDateTimeGMT();
		super.setHeader("Date", date);
		
		
		if(!s3Conf.isV4SignatureEnabled()){
			// Each optional header is looked up under the name configured in the storage
			// properties and read from headers the caller already set. A missing property name or
			// a missing header leaves the value null.
			String securityToken = null;
			if(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"))!=null){
				securityToken = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();
			}
			
			String storageClass = null;
			if(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"))!=null){
				storageClass = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")).getValue();
			}
			
			String serverEncryption = null;
			if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"))!=null){
				serverEncryption = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")).getValue();
			}
			
			String serverCustomerEncryptionAlgSource = null;
			if(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null){
				serverCustomerEncryptionAlgSource = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
			}
			
			String serverCustomerEncryptionKeySource = null;
			if(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null){
				serverCustomerEncryptionKeySource = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
			}
			
			String serverCustomerEncryptionKeyMD5Source = null;
			if(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null){
				serverCustomerEncryptionKeyMD5Source = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
			}
			
			String serverCustomerEncryptionAlg = null;
			if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null){
				serverCustomerEncryptionAlg = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
			}
			
			String serverCustomerEncryptionKey = null;
			if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null){
				serverCustomerEncryptionKey = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
			}
			
			String serverCustomerEncryptionKeyMD5 = null;
			if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null){
				serverCustomerEncryptionKeyMD5 = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
			}

			//Sorted Map
			TreeMap<String, String> map = new TreeMap<String, String>();

			if(fromPath != null){
				// The bucket is taken from the host when no bucket is configured or the
				// virtual-host setting is anything but "false". If parseBucketName gives "photos",
				// "/a/b.jpg" becomes "/photos/a/b.jpg". For a cross-bucket copy the source host is used.
				if(((s3Conf.getBucket() == null) || (s3Conf.getBucket().equals(""))) || (s3Conf.getVirtualHost() == null) || (!s3Conf.getVirtualHost().equalsIgnoreCase("false"))){
					//Bucket comes from the host name: prefix it to the source path
					String bucketName = s3Conf.parseBucketName((crossBucket && fromHost != null) ? fromHost : getURI().getHost());
					// If no bucket name can be parsed from the host, the source path is used
					// unchanged.
					if(bucketName != null){
						fromPath = "/" + bucketName + fromPath;
					}
				}
				// In this branch the copy source is both sent as a header and added to the signed
				// map.
				super.setHeader(s3Conf.getStorageProperty("COPY_SOURCE_HEADER"), fromPath);
				map.put(s3Conf.getStorageProperty("COPY_SOURCE_HEADER"), fromPath);
			}
			
			// Set storage class
			if(storageClass!=null && !storageClass.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER"), storageClass);
			}
			// Set server encryption
			if(serverEncryption!=null && !serverEncryption.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER"), serverEncryption);
			}
			// Set server customer encryption algorithm info
			if(serverCustomerEncryptionAlgSource!=null && !serverCustomerEncryptionAlgSource.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), serverCustomerEncryptionAlgSource);
			}
			// Set server customer encryption key info
			if(serverCustomerEncryptionKeySource!=null && !serverCustomerEncryptionKeySource.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_HEADER"), serverCustomerEncryptionKeySource);
			}
			// Set server customer encryption key info
			if(serverCustomerEncryptionKeyMD5Source!=null && !serverCustomerEncryptionKeyMD5Source.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_COPY_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), serverCustomerEncryptionKeyMD5Source);
			}
			// Set server customer encryption algorithm info
			if(serverCustomerEncryptionAlg!=null && !serverCustomerEncryptionAlg.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), serverCustomerEncryptionAlg);
			}
			// Set server customer encryption key info
			if(serverCustomerEncryptionKey!=null && !serverCustomerEncryptionKey.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), serverCustomerEncryptionKey);
			}
			// Set server customer encryption key info
			if(serverCustomerEncryptionKeyMD5!=null && !serverCustomerEncryptionKeyMD5.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), serverCustomerEncryptionKeyMD5);
			}	
			// Set security token
			if(securityToken!=null && !securityToken.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), securityToken);
			}
			
			
			// S3Conf encodes the path and query before signing. The host is always the target
			// host, even for cross-bucket copies; crossBucket is passed along as a flag.
			String signature = s3Conf.getS3Signature(getMethod(), null, null, date, getURI().getHost(), s3Conf.encodePath(getURI().getPath()), s3Conf.encodePath(getURI().getQuery()), map , crossBucket);

			// A missing or empty key id leaves the request without an Authorization header even
			// when a signature was computed.
			if(signature != null && s3Conf.getKeyId() != null  && s3Conf.getKeyId().length() > 0){
				//Authorization: AWS access_key:signature (Version 2)
				super.setHeader("Authorization",s3Conf.getStorageProperty("AUTH_SIGNATURE")+ " " + s3Conf.getKeyId() + ":"+ signature);
			}	
		}else{
			//AWS V4
			if(s3Conf.getKeyId() != null  && s3Conf.getKeyId().length() > 0){
				try{
					if(fromPath != null){
						// Same bucket-prefix rule as the header-list branch.
						if(((s3Conf.getBucket() == null) || (s3Conf.getBucket().equals(""))) || (s3Conf.getVirtualHost() == null) || (!s3Conf.getVirtualHost().equalsIgnoreCase("false"))){
							//Bucket comes from the host name: prefix it to the source path
							String bucketName = s3Conf.parseBucketName((crossBucket && fromHost != null) ? fromHost : getURI().getHost());
							if(bucketName != null){
								fromPath = "/" + bucketName + fromPath;
							}
						}
						// No header map is built here; signRequest receives the request object
						// itself.
						super.setHeader(s3Conf.getStorageProperty("COPY_SOURCE_HEADER"), fromPath);
					}
					// The hash is computed and set as x-amz-content-sha256 before signRequest, so
					// that header is already on the request the signer receives.
					String payloadHash = S3RequestSigner.payloadHash(this);
					setHeader("x-amz-content-sha256", payloadHash);
					S3RequestSigner.signRequest(s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), this, s3Conf.getKeyId(), s3Conf.getKey(), payloadHash, s3Conf.getRegion());
				}catch(Exception e){
					LogHelper.e(TAG, e.getMessage(), e);
				}
			}	

		}

	}
	
	/**
	 * Releases the connection and drops the configuration. addRequestHeaders() after this throws
	 * NullPointerException.
	 */
	public void releaseConnection() {
		super.releaseConnection();
		s3Conf = null;
		
	}

}
