/*
 * Turns an HttpPut into a signed S3 request. The caller sets the request headers, calls setS3Conf,
 * and then calls addRequestHeaders to add the Date header and authentication. Without V4 the
 * method reads Content-MD5, Content-Type and the configurable ACL, storage-class,
 * server-encryption, customer-encryption and security-token headers. It keeps the non-empty ones
 * in a name-sorted map and builds an Authorization header from the S3Conf signature. With V4 it
 * stores a payload hash header and hands the request to S3RequestSigner. releaseConnection clears
 * the configuration, so each reuse needs setS3Conf before addRequestHeaders.
 */
package alretor.transfer.client.s3.rest;

import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpPut;

public class S3PutMethod extends HttpPut {
    private static final String TAG = S3PutMethod.class.getName();
    
    /**
     * Provides the header names, credentials, region and signature code; it must be set before
     * addRequestHeaders, which does not check it for null.
     */
    private S3Conf s3Conf = null;

    public S3PutMethod() {
        super();
    }
    
    public S3PutMethod(String uri) {
        super(uri);
    }
    
    public void setS3Conf(S3Conf cnf) {
        this.s3Conf = cnf;
    }
    
    public void addRequestHeaders() {
        // Computed once so that the Date header and the V2 signature carry the identical
        // timestamp.
        String date = this.s3Conf.formatDateTimeGMT();
        super.setHeader("Date", date);
        if( !this.s3Conf.isV4SignatureEnabled() ){
            // set Authorization
            String contentMD5 = null;
            // Content-MD5 and Content-Type are read back from the request, so they are covered
            // only if the caller set them before this call; absent values go to the signature as
            // null.
            if(this.getFirstHeader("Content-MD5")!=null){
                contentMD5 = this.getFirstHeader("Content-MD5").getValue();
            }
            String contentType = null;
            if(this.getFirstHeader("Content-Type")!=null){
                contentType = this.getFirstHeader("Content-Type").getValue();
            }
            String acl = null;
            // Each configurable header is looked up only when its name is defined in the storage
            // properties and the header is already on the request.
            if(this.s3Conf.getStorageProperty("ACL_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "ACL_HEADER"))!=null){
                acl = this.getFirstHeader(this.s3Conf.getStorageProperty( "ACL_HEADER")).getValue();
            }
            String securityToken = null;
            if(this.s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"))!=null){
                securityToken = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER")).getValue();
            }
            String storageClass = null;
            if(this.s3Conf.getStorageProperty("AMAZON_STORAGECLASS_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_STORAGECLASS_HEADER"))!=null){
                storageClass = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_STORAGECLASS_HEADER")).getValue();
            }
            String serverEncryption = null;
            if(this.s3Conf.getStorageProperty("AMAZON_ENCRYPTION_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_HEADER"))!=null){
                serverEncryption = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_HEADER")).getValue();
            }
            String serverCustomerEncryptionAlg = null;
            if(this.s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null){
                serverCustomerEncryptionAlg = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
            }
            String serverCustomerEncryptionKey = null;
            if(this.s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null){
                serverCustomerEncryptionKey = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
            }
            String serverCustomerEncryptionKeyMD5 = null;
            if(this.s3Conf.getStorageProperty("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null){
                serverCustomerEncryptionKeyMD5 = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
            }
            // Sorted by header name in String order; any header whose value is "" is left out,
            // just like one that was never set.
            TreeMap<String, String> map = new TreeMap<String, String>();
            if (acl != null && !acl.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "ACL_HEADER"), acl);
            }
            if (storageClass != null && !storageClass.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "AMAZON_STORAGECLASS_HEADER"), storageClass);
            }
            // Server-side encryption, customer algorithm, customer key and key MD5 each enter the
            // map independently, so any subset of them can be signed.
            if (serverEncryption != null && !serverEncryption.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_HEADER"), serverEncryption);
            }
            if(serverCustomerEncryptionAlg!=null && !serverCustomerEncryptionAlg.equals("")){
                map.put(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), serverCustomerEncryptionAlg);
            }
            if(serverCustomerEncryptionKey!=null && !serverCustomerEncryptionKey.equals("")){
                map.put(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), serverCustomerEncryptionKey);
            }
            if(serverCustomerEncryptionKeyMD5!=null && !serverCustomerEncryptionKeyMD5.equals("")){
                map.put(this.s3Conf.getStorageProperty( "AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), serverCustomerEncryptionKeyMD5);
            }
            if (securityToken != null && !securityToken.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"), securityToken);
            }
            // PUT is the only variant that passes a content MD5 to the signature; path and query
            // are encoded through S3Conf before signing.
            String signature = this.s3Conf.getS3Signature(this.getMethod(), contentMD5, contentType, date, this.getURI().getHost(), this.s3Conf.encodePath(this.getURI().getPath()), this.s3Conf.encodePath(this.getURI().getQuery()), map, false);
            // The result has the form "<AUTH_SIGNATURE> <keyId>:<signature>", for example "P
            // K1:s". When the signature is null or the key id is missing or empty, no
            // Authorization header is set.
            if (signature != null && this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0) {
                super.setHeader("Authorization", this.s3Conf.getStorageProperty( "AUTH_SIGNATURE") + " " + this.s3Conf.getKeyId() + ":" + signature);
            }
        } else {
            // V4 signing runs only with a non-empty key id and uses the key, the region and the V4
            // signature name from S3Conf.
            if(this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0){
                    try {
                        // The hash header is placed on the request before signRequest, so it is
                        // already present while the request is being signed.
                        String hash = S3RequestSigner.payloadHash(this);
                        this.setHeader("x-amz-content-sha256", hash);
                        // Set Authorization
                        S3RequestSigner.signRequest(this.s3Conf.getStorageProperty( "AUTH_SIGNATURE_V4"),this, this.s3Conf.getKeyId(), this.s3Conf.getKey(), hash, this.s3Conf.getRegion());
                    } catch(Exception e) {
                        // A failure is logged and not rethrown; the request then carries the Date
                        // header and possibly the hash header, but it may have no Authorization
                        // header.
                        LogHelper.e(TAG, e.getMessage(), e);
                    }    
            }
        }
    }
    
    /**
     * Releases the connection and clears the configuration reference. Reuse needs setS3Conf before addRequestHeaders.
     */
    public void releaseConnection(){
        super.releaseConnection();
        s3Conf = null;
    }
}
