/*
 * Builds a HEAD request that adds its own authentication headers from an S3Conf. setS3Conf must be
 * called before addRequestHeaders, and releaseConnection clears that configuration again.
 * addRequestHeaders always sets Date first. It then either signs the request in the older header
 * style, using extra headers already present on the request, or hashes the payload and hands
 * signing to S3RequestSigner when V4 signing is enabled. Any header that should be signed, such as
 * a security token or customer encryption header, has to be set on the request before
 * addRequestHeaders runs.
 */
package alretor.s3anywhere.client.filechooser.s3;

import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpHead;

public class S3HeadMethod extends HttpHead{
	
	private static final String TAG = S3HeadMethod.class.getName();
	
	/**
	 * Null until setS3Conf is called; addRequestHeaders uses it without a check, so it throws
	 * NullPointerException when unset or after releaseConnection.
	 */
	private S3Conf s3Conf=null;
	
	public S3HeadMethod(){
		super();
	}
	
	public S3HeadMethod(String uri){
		super(uri);
	}
	
	public void setS3Conf(S3Conf cnf){
		this.s3Conf=cnf;
	}
		
	public void addRequestHeaders() {
		// Initialise date
	    String date=s3Conf.formatDateTimeGMT();
	    // The same date string is passed into the non-V4 signature, so the header and the signed
	    // value always match.
	    super.setHeader("Date", date);
	    // Initialize headers to sign
	    if(!s3Conf.isV4SignatureEnabled()){
		    String securityToken=null;
		    // The header name comes from a storage property; if that property is missing or the
		    // request lacks the header, the value stays null and is left out of signing.
		    if(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"))!=null){
		    	securityToken=getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();
		    }
		    String serverCustomerEncryptionAlg=null;
		    if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null){
			     serverCustomerEncryptionAlg=getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
		    }
		    String serverCustomerEncryptionKey=null;
		    if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null){
		    	 serverCustomerEncryptionKey=getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
		    }
		    String serverCustomerEncryptionKeyMD5=null;
		    if(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null && getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null){
			     serverCustomerEncryptionKeyMD5=getFirstHeader(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();	    	
		    }
		    
		    // TreeMap keeps the header names in sorted order, so the signature input does not
		    // depend on insertion order; empty values are skipped below.
		    TreeMap<String, String> map = new TreeMap<String, String>();
		    if(serverCustomerEncryptionAlg!=null && !serverCustomerEncryptionAlg.equals("")){ 
		    	map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), serverCustomerEncryptionAlg);
		    }
		    if(serverCustomerEncryptionKey!=null && !serverCustomerEncryptionKey.equals("")){ 
		    	map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), serverCustomerEncryptionKey);
		    }
		    if(serverCustomerEncryptionKeyMD5!=null && !serverCustomerEncryptionKeyMD5.equals("")){ 
		    	map.put(s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), serverCustomerEncryptionKeyMD5);
		    }
		    if(securityToken!=null && !securityToken.equals("") ){
		    	map.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), securityToken);
		    }
		    
		    // Generate Amazon S3 signature
		    String signature = s3Conf.getS3Signature(this.getMethod(), 
		              null, 
		              null,
		              date, 
		              this.getURI().getHost(),
		              s3Conf.encodePath(this.getURI().getPath()),
		              s3Conf.encodePath(this.getURI().getQuery()),
		              map, false);   
		    // Set headers
		    if(signature!=null && s3Conf.getKeyId()!=null && s3Conf.getKeyId().length()>0){
			      // Authorization is added only when a signature and a non-empty key id exist, in
			      // the form "<AUTH_SIGNATURE> keyId:signature"; otherwise the request goes out
			      // without it.
			      super.setHeader("Authorization", s3Conf.getStorageProperty("AUTH_SIGNATURE")+" " + s3Conf.getKeyId() + ":" + signature);
			}
		    
	    }
	    else {
	    	//Amazon Signature Version 4
	    	if(s3Conf.getKeyId()!=null && s3Conf.getKeyId().length()>0){
				try {
					// The hash is stored as x-amz-content-sha256 before signRequest runs, and the
					// same value is passed to it.
					String payloadHash=S3RequestSigner.payloadHash(this);
					this.setHeader("x-amz-content-sha256", payloadHash);
					S3RequestSigner.signRequest(
							s3Conf.getStorageProperty("AUTH_SIGNATURE_V4"), 
							this,
							s3Conf.getKeyId(),
							s3Conf.getKey(),
							payloadHash,
							s3Conf.getRegion());
				}
				catch(Exception e){
					// Exceptions from hashing or signing are logged and not rethrown, so the
					// caller sees no error and the request keeps whatever headers were set by
					// then.
					LogHelper.e(TAG, e.getMessage(), e);
				}
			}
	    }
	}

	/**
	 * This releases the connection and drops the configuration. addRequestHeaders fails until
	 * setS3Conf is called again.
	 */
	public void releaseConnection() {
		super.releaseConnection();
		s3Conf=null;
	}

}
