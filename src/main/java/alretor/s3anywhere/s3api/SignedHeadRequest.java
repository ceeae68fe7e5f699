/*
 * Signs an HTTP HEAD request with an S3Config kept on the instance. setCredentials must be called
 * before signRequest, because signRequest reads the config without a null check, and
 * clearCredentials drops it again. signRequest first sets a Date header, then picks one of two
 * signing paths based on isForcePathStyle. One path feeds the configured optional headers already
 * on the request into buildStringToSign and stores the result in Authorization. The other has
 * S3RequestSigner compute a payload hash and sign the request itself.
 */
package alretor.s3anywhere.s3api;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpHead;

import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;
import app.crypto.Logger;

public class SignedHeadRequest extends HttpHead {
    private static final String CLASS_NAME = SignedHeadRequest.class.getName();


    // ----- Internals

    // S3 configuration
    private S3Config credentials=null;


    // ----- Constructors

    public SignedHeadRequest() {
        super();
    }

    public SignedHeadRequest(String uri) {
        super(uri);
    }


    // ----- Methods

    // Sign HEAD request : add Authorization header to current HEAD request
    public void signRequest() {
        // The same date string goes into the Date header and into buildStringToSign, so the signed
        // value matches the header actually set.
        String date=credentials.httpDate();
        super.setHeader("Date", date);

        // When isForcePathStyle is false, the Authorization value is built here from
        // buildStringToSign; when it is true, the else branch hands signing to S3RequestSigner.
        if(!credentials.isForcePathStyle()) {
            // Retrieve optional security header if set
            String security_header_value=null;
            // Each of the four optional headers is read only if the config gives a name for it and
            // the request already carries a header of that name; only the first such header's
            // value is used.
            if(credentials.getHeaderName("AMAZON_SECURITY_HEADER")!=null
                    && this.getFirstHeader(credentials.getHeaderName("AMAZON_SECURITY_HEADER"))!=null) {
                security_header_value=this.getFirstHeader(credentials.getHeaderName("AMAZON_SECURITY_HEADER")).getValue();
            }
            // Retrieve encryption key if set
            String encryption_alg_value=null;
            if(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null
                    && this.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null) {
                encryption_alg_value=this.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
            }
            String encryption_key_value=null;
            if(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null
                    && this.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null) {
                encryption_key_value=this.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
            }
            String encryption_key_md5_value=null;
            if(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null
                    && this.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null) {
                encryption_key_md5_value=this.getFirstHeader(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
            } 
            // The TreeMap keeps these headers sorted by name, so they reach buildStringToSign in a
            // fixed order whatever order they were read in; null or empty values are left out.
            TreeMap<String, String> specialHeaders=new TreeMap<String, String>();
            if(encryption_alg_value!=null && !encryption_alg_value.equals("")) {
                specialHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), encryption_alg_value);
            }
            if(encryption_key_value!=null && !encryption_key_value.equals("")) {
                specialHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), encryption_key_value);
            }
            if(encryption_key_md5_value!=null && !encryption_key_md5_value.equals("")) {
                specialHeaders.put(credentials.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), encryption_key_md5_value);
            }
            if(security_header_value!=null && !security_header_value.equals("")) {
                specialHeaders.put(credentials.getHeaderName("AMAZON_SECURITY_HEADER"), security_header_value);
            }
            // compute signing string
            String stringToSign=credentials.buildStringToSign(this.getMethod(), null, null, date, this.getURI().getHost(), credentials.encodePath(this.getURI().getPath()), credentials.encodePath(this.getURI().getQuery()), specialHeaders, false);

            // If there is no string to sign or no non-empty access key id, no Authorization header
            // is set and the request keeps only the Date header added above.
            if(stringToSign!=null && credentials.getAccessKeyId()!=null && credentials.getAccessKeyId().length()>0) {
                // The value is the configured AUTH_SIGNATURE prefix, a space, the access key id, a
                // colon, and then the string returned by buildStringToSign.
                super.setHeader("Authorization", (credentials.getHeaderName("AUTH_SIGNATURE")+" "+credentials.getAccessKeyId()+":"+stringToSign));
            }
        }
        else {
            // AWS Signature v4
            // sign request ONLY IF access key is available
            if(credentials.getAccessKeyId()!=null && credentials.getAccessKeyId().length()>0) {
                // Any exception is only logged, so the caller sees no error and the request can be
                // left unsigned; x-amz-content-sha256 stays set if the failure came after it.
                try {
                    // The payload hash is stored as x-amz-content-sha256 before signing, and the
                    // same checksum is passed to S3RequestSigner.signRequest.
                    String checksum=S3RequestSigner.payloadHash(this);
                    this.setHeader("x-amz-content-sha256", checksum);
                    S3RequestSigner.signRequest(credentials.getHeaderName("AUTH_SIGNATURE_V4"), this, credentials.getAccessKeyId(), credentials.getSecretKey(), checksum, credentials.getRegionOrDefault());
                }
                catch(Exception e) {
                    // Sign not performed.
                    Logger.error(CLASS_NAME, e.getMessage(), e);
                }
            }
        }

    }
    
    // Update S3 credentials
    public void setCredentials(S3Config credentials) {
        this.credentials=credentials;
    }
    
    // Clear S3 credentials
    public void clearCredentials() {
        // After this call, signRequest cannot be used until setCredentials supplies a config
        // again.
        this.credentials=null;
    }


}
