/*
 * Turns an HttpGet into a signed S3 request: setS3Conf supplies the configuration, then
 * addRequestHeaders stamps a Date header and adds authentication. addRequestHeaders reads headers
 * back off the request, so the caller must set the security-token and customer-encryption headers
 * before calling it. Without V4 it gathers those headers into a sorted map and asks S3Conf for a
 * signature that goes into an Authorization header. With V4 it hashes the payload and passes the
 * request to S3RequestSigner. releaseConnection clears the configuration, so setS3Conf must run
 * again before the next signing.
 */
package alretor.transfer.client.s3.rest;

import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpGet;

public class S3GetMethod extends HttpGet {
    private static final String TAG = S3GetMethod.class.getName();
    
    /**
     * Supplies the date, the header names, the credentials and the signing; it stays null until
     * setS3Conf is called. addRequestHeaders dereferences it without a check.
     */
    private S3Conf s3Conf = null;

    public S3GetMethod() {
        super();
    }
    public S3GetMethod(String uri) {
        super(uri);
    }
    public void setS3Conf(S3Conf cnf) {
        this.s3Conf = cnf;
    }
    public void addRequestHeaders() {
        // The same date string is both sent as the Date header and passed into the signature, so
        // the two always agree.
        String date = this.s3Conf.formatDateTimeGMT();
        super.setHeader("Date", date);
        if( !this.s3Conf.isV4SignatureEnabled() ){
            // set Authorization
            String range = null;
            if(this.getFirstHeader("Range")!=null){
                range = this.getFirstHeader("Range").getValue();
            }
            String securityToken = null;
            // Each optional header name comes from the storage properties, so a value is read only
            // when that name is configured and the caller already put that header on the request.
            if(this.s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"))!=null){
                securityToken = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER")).getValue();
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
            // TreeMap keeps the signed headers in ascending String order whatever the insertion
            // order. Empty values are left out, exactly as if the header were missing.
            TreeMap<String, String> map = new TreeMap<String, String>();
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
            // A GET carries no body, so content MD5 and content type are passed as null. Host,
            // encoded path and encoded query identify the signed resource.
            String signature = this.s3Conf.getS3Signature(this.getMethod(), null, null,/*no content-type with get*/date, this.getURI().getHost(), this.s3Conf.encodePath(this.getURI().getPath()), this.s3Conf.encodePath(this.getURI().getQuery()), map, false);
            // A null signature or a null or empty key id leaves the request without an
            // Authorization header. Otherwise, for example, property value "P", key id "K1" and
            // signature "s" give "P K1:s".
            if (signature != null && this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0) {
                super.setHeader("Authorization", this.s3Conf.getStorageProperty( "AUTH_SIGNATURE") + " " + this.s3Conf.getKeyId() + ":" + signature);
            }
        } else {
            // When no key id is configured, V4 signing is skipped entirely.
            if(this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0){
                    try {
                        String hash = S3RequestSigner.payloadHash(this);
                        // The payload hash is set before signRequest runs, so it is already on the
                        // request while the request is being signed.
                        this.setHeader("x-amz-content-sha256", hash);
                        // Set Authorization
                        S3RequestSigner.signRequest(this.s3Conf.getStorageProperty( "AUTH_SIGNATURE_V4"),this, this.s3Conf.getKeyId(), this.s3Conf.getKey(), hash, this.s3Conf.getRegion());
                    } catch(Exception e) {
                        // A signing failure is only logged. The request keeps the Date header and
                        // any hash header that was already set.
                        LogHelper.e(TAG, e.getMessage(), e);
                    }    
            }
        }
    }
    
    /**
     * Drops the S3Conf reference and releases the connection. setS3Conf must be called again before addRequestHeaders.
     */
    public void releaseConnection(){
        super.releaseConnection();
        s3Conf = null;
    }
}
