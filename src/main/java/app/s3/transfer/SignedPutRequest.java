/*
 * Adds authentication headers to an HTTP PUT before it is sent to an S3-style endpoint. A caller
 * builds the request, sets its other headers, passes an S3Config to setCredentials, then calls
 * addAuthHeaders. That method stamps a Date header and picks one of two schemes from the
 * configuration. One is a payload hash plus a signature produced by S3RequestSigner. The other is
 * an Authorization header built from a string to sign that S3Config assembles from the request's
 * method, URI and selected headers. clearCredentials detaches the configuration afterwards.
 */
package app.s3.transfer;

import app.crypto.Logger;
import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;
import java.util.TreeMap;

import org.apache.http.client.methods.HttpPut;

/**
 * Amazon S3 signed put request.
 * 
 */

public class SignedPutRequest extends HttpPut {
	
	/**
	 * Used as the log tag when hashing or signing fails.
	 */
	private static final String tag = SignedPutRequest.class.getName();
	
	/**
	 * Configuration that supplies keys, region, header names and signing helpers; it stays null
	 * until setCredentials is called.
	 */
	private S3Config credentials = null;
	
	/**
	 * Constructor
	 */
    public SignedPutRequest() {
    	super();
    }
    
	/**
	 * Constructor
	 * @param uri
	 */
    public SignedPutRequest(String uri) {
    	super(uri);
    }
    
    /**
     * Requires setCredentials first, since every step reads the credentials field and a null
     * configuration ends in a NullPointerException on the first step. Headers that feed the
     * signature, such as Content-MD5, Content-Type and the configured amz headers, must already be
     * set, because they are read here; a header added after this call is not covered. A repeat
     * call replaces Date, and in the second scheme Authorization, through setHeader instead of
     * adding duplicates.
     */
    public void addAuthHeaders() {
    	
    	// Create and sign our own Authorization header 
        String datetime = credentials.httpDate();
        // The same datetime string goes into the Date header and, in the second branch, into the
        // string to sign, so both carry one value.
        super.setHeader("Date", datetime);
        
        if (credentials.isForcePathStyle()) {
        	// AWS SigV4 signature algorithm
        	if (credentials.getAccessKeyId() != null && credentials.getAccessKeyId().length() > 0) {
        		// The payload hash is computed once and used twice, as the x-amz-content-sha256
        		// header and as an input to signRequest, so the header and the signature can't
        		// disagree. Any exception from hashing or signing is logged and swallowed, so the
        		// caller sees no error. A null or empty access key skips this block, leaving only
        		// the Date header.
        		try {
        			String hashedRequestPayloadHash = S3RequestSigner.payloadHash(this);
               	 	super.setHeader("x-amz-content-sha256",hashedRequestPayloadHash);
                    S3RequestSigner.signRequest(credentials.getHeaderName("AUTH_SIGNATURE_V4"), this, credentials.getAccessKeyId(), credentials.getSecretKey(),hashedRequestPayloadHash,credentials.getRegionOrDefault());
            	} catch (Exception e) {
            		Logger.error(tag,e.getMessage(), e);
            	}
        		
        	}
        } else {
	        // Each of these stays null unless the matching header is present. Header names other
	        // than Content-MD5 and Content-Type come from the configuration, and a name the
	        // configuration returns as null is skipped before the request is asked for it.
	        String contentHashMD5 = null;
	        String contentType = null;
	        String acl = null;
	        String securityToken = null;
	        String storageClass = null;
	        String encryptionAlgorithm = null;
	        String encryptionAlgorithmCustomer = null;
	        String encryptionKeyCustomer = null;
	        String encryptionKeyCustomerMD5 = null;
	        
	        
	        // Get Content-MD5 or null
	        if (super.getFirstHeader("Content-MD5") != null) {
	        	contentHashMD5 = super.getFirstHeader("Content-MD5").getValue();
	        }
	        
	        // Get Content-Type : Content-Type or null 
	        if (super.getFirstHeader("Content-Type") != null) {
	        	contentType = super.getFirstHeader("Content-Type").getValue();
	        }
	        
	        // Get ACL header
	        if (credentials.getHeaderName("ACL_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("ACL_HEADER")) != null) {
	        	// Get given ACL
	        	acl = super.getFirstHeader(credentials.getHeaderName("ACL_HEADER")).getValue();
	        }
	        
	        // Get security token header
	        if (credentials.getHeaderName("AMAZON_SECURITY_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("AMAZON_SECURITY_HEADER")) != null) {
	        	securityToken = super.getFirstHeader(credentials.getHeaderName("AMAZON_SECURITY_HEADER")).getValue();
	        }
	        
	        if (credentials.getHeaderName("AMAZON_STORAGECLASS_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("AMAZON_STORAGECLASS_HEADER")) != null) {
	        	// Get given storage class
	        	storageClass = super.getFirstHeader(credentials.getHeaderName("AMAZON_STORAGECLASS_HEADER")).getValue();
	        }
	        
	        // Encryption algorithm
	        if (credentials.getHeaderName("AMAZON_ENCRYPTION_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_HEADER")) != null) {
	        	// Get given algorithm
	        	encryptionAlgorithm = super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_HEADER")).getValue();
	        }
	        
	        if (credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")) != null) {
	        	// Get given customer algorithm
	        	encryptionAlgorithmCustomer = super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
	        }
	        if (credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")) != null) {
	        	// Get given customer key
	        	encryptionKeyCustomer = super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
	        }
	        if (credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER") != null && super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")) != null) {
	        	// Get given customer key md5
	        	encryptionKeyCustomerMD5 = super.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
	        }
	        
	        // Add amz headers 
	        TreeMap<String,String> amzHeaders = new TreeMap<String,String>();
	        
	        // Add ACL if set
	        if (acl != null && !acl.equals("")) {
	        	// Only non-empty values enter the map, so a header set to an empty string is still
	        	// sent but left out of the signature. The TreeMap orders keys by case-sensitive
	        	// String order, so the order handed to buildStringToSign does not depend on the
	        	// order of these checks.
	        	amzHeaders.put(credentials.getHeaderName("ACL_HEADER"), 
	        			acl);
	        }
	        
	        // Add storage class if set
	        if (storageClass != null && !storageClass.equals("")) {
	        	amzHeaders.put(credentials.getHeaderName("AMAZON_STORAGECLASS_HEADER"), 
	        			storageClass);
	        }
	        
	        // Add server encryption algorithm if set
	        if (encryptionAlgorithm != null && !encryptionAlgorithm.equals("")) {
	        	amzHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_HEADER"), 
	        			encryptionAlgorithm);
	        }
	        
	        // Add customer encryption algorithm if set
	        if (encryptionAlgorithmCustomer != null && !encryptionAlgorithmCustomer.equals("")) {
	        	amzHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), 
	        			encryptionAlgorithmCustomer);
	        }
	        
	        // Add customer encryption key if set
	        if (encryptionKeyCustomer != null && !encryptionKeyCustomer.equals("")) {
	        	amzHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), 
	        			encryptionKeyCustomer);
	        }
	        
	        // Add customer encryption key md5 if set
	        if (encryptionKeyCustomerMD5 != null && !encryptionKeyCustomerMD5.equals("")) {
	        	amzHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), 
	        			encryptionKeyCustomerMD5);
	        }
	        
	        // Add security token if set
	        if (securityToken != null && !securityToken.equals("")) {
	        	amzHeaders.put(credentials.getHeaderName("AMAZON_SECURITY_HEADER"), 
	        			securityToken);
	        }
	        
	        // Path and query both pass through encodePath before signing; the final false is a
	        // fixed argument whose meaning lies in S3Config.
	        String encodedCanonical = credentials.buildStringToSign(
	        		super.getMethod(), 
	        		contentHashMD5, 
	        		contentType, 
	        		datetime, 
	        		super.getURI().getHost(), 
	        		credentials.encodePath(super.getURI().getPath()), 
	        		credentials.encodePath(super.getURI().getQuery()), 
	        		amzHeaders,
	        		false);    		
	        
	        // Written only when a string to sign was produced and the access key is non-empty;
	        // otherwise no Authorization header is added. The value is the configured label, a
	        // space, then key and signature joined by a colon: label L, key AK and result xyz give
	        // "L AK:xyz".
	        if (encodedCanonical != null && credentials.getAccessKeyId() != null && credentials.getAccessKeyId().length() > 0) {
	        	// AWS REST API Authorization header
	        	super.setHeader("Authorization", credentials.getHeaderName("AUTH_SIGNATURE") + " " + credentials.getAccessKeyId() + ":" + encodedCanonical);
	        }
        }
    }

	/**
	 * Must be called before addAuthHeaders; the configuration is kept by reference.
	 */
	public void setCredentials(S3Config credentials) {
        // Set configuration for signature
		this.credentials = credentials;
    }
	
	/**
	 * After this, addAuthHeaders cannot run until credentials are set again.
	 */
	public void clearCredentials() {
        // Unset configuration for signature
		this.credentials = null;
    }


}
