/*
 * Turns an HttpPost into a signed S3 request whose authentication is built from headers the caller
 * set beforehand. setS3Conf must come first; addRequestHeaders then writes the Date header and
 * signs the request in one of two ways. Without V4 it reads Content-Type together with the
 * configurable ACL, storage-class, server-encryption, customer-encryption and security-token
 * headers, keeps the non-empty ones in a sorted map, and turns the S3Conf signature into an
 * Authorization header. With V4 it sets a payload hash header and lets S3RequestSigner sign the
 * request. releaseConnection drops the configuration, so the request has to be configured again
 * before it is reused.
 */
package alretor.transfer.client.s3.rest;

import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpPost;

public class S3PostMethod extends HttpPost {
    private static final String TAG = S3PostMethod.class.getName();
    
    /**
     * Holds the header names, clock, credentials and signing used by addRequestHeaders; it is null
     * until setS3Conf and null again after releaseConnection.
     */
    private S3Conf s3Conf = null;

    public S3PostMethod() {
        super();
    }
    
    public S3PostMethod(String uri) {
        super(uri);
    }
    
    public void setS3Conf(S3Conf cnf) {
        this.s3Conf = cnf;
    }
    
    public void addRequestHeaders() {
        // The Date header and the V2 signature share this single string; a second call to
        // formatDateTimeGMT could produce a different value.
        String date = this.s3Conf.formatDateTimeGMT();
        super.setHeader("Date", date);
        if( !this.s3Conf.isV4SignatureEnabled() ){
            // set Authorization
            String contentType = null;
            // Content-Type is read from the request, so the caller must set it before this call
            // for it to be covered by the signature.
            if(this.getFirstHeader("Content-Type")!=null){
                contentType = this.getFirstHeader("Content-Type").getValue();
            }
            String acl = null;
            // The ACL header name is configurable; without a configured name, or without the
            // header on the request, no ACL is signed.
            if(this.s3Conf.getStorageProperty("ACL_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "ACL_HEADER"))!=null){
                acl = this.getFirstHeader(this.s3Conf.getStorageProperty( "ACL_HEADER")).getValue();
            }
            String securityToken = null;
            if(this.s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"))!=null){
                securityToken = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER")).getValue();
            }
            String storageClass = null;
            // Storage-class and server-encryption headers follow the same rule: both the
            // configured name and the request header must exist.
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
            // Header names are sorted as plain Strings. An empty value is dropped, so a request
            // with an ACL header set to "" signs as if it had no ACL.
            TreeMap<String, String> map = new TreeMap<String, String>();
            if (acl != null && !acl.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "ACL_HEADER"), acl);
            }
            if (storageClass != null && !storageClass.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "AMAZON_STORAGECLASS_HEADER"), storageClass);
            }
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
            // The security token is added last, but the TreeMap orders it by name like every other
            // entry.
            if (securityToken != null && !securityToken.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"), securityToken);
            }
            // Unlike GET, the content type takes part in the signature; content MD5 is still
            // passed as null.
            String signature = this.s3Conf.getS3Signature(this.getMethod(), null, contentType, date, this.getURI().getHost(), this.s3Conf.encodePath(this.getURI().getPath()), this.s3Conf.encodePath(this.getURI().getQuery()), map, false);
            // For example, AUTH_SIGNATURE "P", key id "K1" and signature "s" give the header "P
            // K1:s". A missing key id or a null signature leaves the request unsigned.
            if (signature != null && this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0) {
                super.setHeader("Authorization", this.s3Conf.getStorageProperty( "AUTH_SIGNATURE") + " " + this.s3Conf.getKeyId() + ":" + signature);
            }
        } else {
            // V4 signing also requires a non-empty key id; otherwise only the Date header is
            // added.
            if(this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0){
                    try {
                        // The payload hash is computed from this request and stored as
                        // x-amz-content-sha256 before signRequest runs, so the signer sees the
                        // header.
                        String hash = S3RequestSigner.payloadHash(this);
                        this.setHeader("x-amz-content-sha256", hash);
                        // Set Authorization
                        S3RequestSigner.signRequest(this.s3Conf.getStorageProperty( "AUTH_SIGNATURE_V4"),this, this.s3Conf.getKeyId(), this.s3Conf.getKey(), hash, this.s3Conf.getRegion());
                    } catch(Exception e) {
                        // An exception from hashing or signing is logged and swallowed, so the
                        // caller gets no error and the request may lack an Authorization header.
                        LogHelper.e(TAG, e.getMessage(), e);
                    }    
            }
        }
    }
    
    /**
     * Releases the connection and drops the S3Conf reference. A later addRequestHeaders needs setS3Conf again.
     */
    public void releaseConnection(){
        super.releaseConnection();
        s3Conf = null;
    }
}
