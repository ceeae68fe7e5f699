/*
 * Signs a GET request in the same way as the object GET variant, except that only the configured
 * security-token header enters the signed-header map. The caller calls setS3Conf, sets any token
 * header, and then calls addRequestHeaders. That method stamps the Date header and adds either an
 * Authorization header built from the S3Conf signature or a V4 signature made by S3RequestSigner.
 */
package alretor.transfer.client.s3.rest;

import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpGet;

public class S3ListMethod extends HttpGet {
    private static final String TAG = S3ListMethod.class.getName();
    
    private S3Conf s3Conf = null;

    public S3ListMethod() {
        super();
    }
    public S3ListMethod(String uri) {
        super(uri);
    }
    public void setS3Conf(S3Conf cnf) {
        this.s3Conf = cnf;
    }
    public void addRequestHeaders() {
        String date = this.s3Conf.formatDateTimeGMT();
        super.setHeader("Date", date);
        if( !this.s3Conf.isV4SignatureEnabled() ){
            // set Authorization
            String securityToken = null;
            // The token is read only when its header name is configured and the caller has already
            // set that header; an empty value is later treated as absent.
            if(this.s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null && this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"))!=null){
                securityToken = this.getFirstHeader(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER")).getValue();
            }
            TreeMap<String, String> map = new TreeMap<String, String>();
            if (securityToken != null && !securityToken.equals("")) {
                map.put(this.s3Conf.getStorageProperty( "AMAZON_SECURITY_HEADER"), securityToken);
            }
            // Content MD5 and content type are null because a GET has no body. The query string is
            // encoded and signed together with the path.
            String signature = this.s3Conf.getS3Signature(this.getMethod(), null, null,/*no content-type with get*/date, this.getURI().getHost(), this.s3Conf.encodePath(this.getURI().getPath()), this.s3Conf.encodePath(this.getURI().getQuery()), map, false);
            // The header has the form "<AUTH_SIGNATURE> <keyId>:<signature>" and is skipped when
            // the signature or the key id is missing.
            if (signature != null && this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0) {
                super.setHeader("Authorization", this.s3Conf.getStorageProperty( "AUTH_SIGNATURE") + " " + this.s3Conf.getKeyId() + ":" + signature);
            }
        } else {
            if(this.s3Conf.getKeyId()!=null && this.s3Conf.getKeyId().length()>0){
                    try {
                        // The hash header is added before signRequest, so it is present during
                        // signing; exceptions are logged, not rethrown.
                        String hash = S3RequestSigner.payloadHash(this);
                        this.setHeader("x-amz-content-sha256", hash);
                        // Set Authorization
                        S3RequestSigner.signRequest(this.s3Conf.getStorageProperty( "AUTH_SIGNATURE_V4"),this, this.s3Conf.getKeyId(), this.s3Conf.getKey(), hash, this.s3Conf.getRegion());
                    } catch(Exception e) {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }    
            }
         }
   }

    /**
     * Clears the configuration reference and releases the connection.
     */
    public void releaseConnection(){
        // The reference is cleared first, so it is gone even if the superclass release throws.
        s3Conf = null;
        super.releaseConnection();
    }
}
