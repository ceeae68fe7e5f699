/*
 * An Apache HttpClient DELETE request that adds its own Date and signing headers once an S3Config
 * is set. signHeaders chooses by isForcePathStyle. When it is false, the Authorization header is
 * built from buildStringToSign, with the ACL header as the only extra signed value. When it is
 * true, a payload hash header is set and the request goes to S3RequestSigner. setSettings must be
 * called before signHeaders; clearSettings drops the config afterwards.
 */
package alretor.s3anywhere.s3api;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpDelete;

import app.crypto.Logger;
import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;

public class S3DeleteRequest extends HttpDelete {
	
	private static final String     TAG =S3DeleteRequest.class.getName();
	
	private S3Config                settings        =null;
	
	/*
	 * Constructors
	 */
	public S3DeleteRequest() {
		super();
	}
	public S3DeleteRequest(String uri) {
		super(uri);
	}
	
	/*
	 * Signing implementation
	 */
	public void signHeaders() {

		// Set first; the same value is passed to buildStringToSign below.
		String httpDate 			= 	this.settings.httpDate();
		super.setHeader("Date", httpDate);
		
		if(!settings.isForcePathStyle()) {
			String acl					=	null;
			
			if(this.settings.getHeaderName("AMAZON_SECURITY_HEADER")!=null&&
					super.getFirstHeader(this.settings.getHeaderName("AMAZON_SECURITY_HEADER"))!=null) {
				acl = super.getFirstHeader(this.settings.getHeaderName("AMAZON_SECURITY_HEADER")).getValue();
			}
			
			// Sorted by header name; stays empty when the ACL header is absent or blank.
			TreeMap<String, String> amzNamedValues 	= 	new TreeMap<String, String>();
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
                    false
			);
			// With no access key id the request keeps only its Date header and goes out unsigned.
			if(stringToSign!=null&&this.settings.getAccessKeyId()!=null&&this.settings.getAccessKeyId().length()>0) {
				super.setHeader("Authorization", this.settings.getHeaderName("AUTH_SIGNATURE") + " " + this.settings.getAccessKeyId() + ":" + stringToSign);
			}
		}else if(this.settings.getAccessKeyId()!=null&&this.settings.getAccessKeyId().length()>0) {
			try {
				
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
	public void clearSettings() {
		this.settings = null;
	}

}
