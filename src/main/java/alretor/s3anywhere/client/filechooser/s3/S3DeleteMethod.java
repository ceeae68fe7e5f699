/*
 * Builds a signed S3 DELETE request for one URI. After construction, setS3Conf must supply the
 * configuration before addRequestHeaders is called. addRequestHeaders sets Date and then signs in
 * one of two ways: with S3Conf's header-list signature, which covers only an optional security
 * token, or with S3RequestSigner's V4 scheme.
 */
package alretor.s3anywhere.client.filechooser.s3;

import java.util.TreeMap;

import alretor.transfer.client.s3.S3Conf;
import app.s3.config.S3RequestSigner;
import alretor.transfer.client.util.LogHelper;

import org.apache.http.client.methods.HttpDelete;

public class S3DeleteMethod extends HttpDelete  {

	private static final String TAG = S3DeleteMethod.class.getName();
	
	/**
	 * Null until setS3Conf is called and again after releaseConnection; addRequestHeaders
	 * dereferences it immediately.
	 */
	private S3Conf s3Conf = null;

	public S3DeleteMethod(){
		super();
	}
	
	public S3DeleteMethod(String uri){
		super(uri);
	}
	
	public void setS3Conf(S3Conf cnf){
		s3Conf = cnf;
	}
	
	public void addRequestHeaders(){

		String date = s3Conf.formatDateTimeGMT();
		super.setHeader("Date", date);
		
		// The security token is the only extra header in the header-list signature. It must
		// already be on the request under the configured name, and an empty value is left out of
		// the map.
		if(!s3Conf.isV4SignatureEnabled()){
			String securityToken = null;
			if(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")!=null &&
					super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"))!=null){
				securityToken = super.getFirstHeader(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER")).getValue();
			}
			
			//Sorted Map
			TreeMap<String, String> map = new TreeMap<String, String>();
			
			// Set security token
			if(securityToken!=null && !securityToken.equals("")){
				map.put(s3Conf.getStorageProperty("AMAZON_SECURITY_HEADER"), securityToken);
			}
			
			// false marks the request as not cross-bucket; the path and query are encoded before
			// signing.
			String signature = s3Conf.getS3Signature(getMethod(), null, null, date, getURI().getHost(), s3Conf.encodePath(getURI().getPath()), s3Conf.encodePath(getURI().getQuery()), map, false);

			if(signature != null && s3Conf.getKeyId() != null  && s3Conf.getKeyId().length() > 0){
				//Authorization: AWS access_key:signature (Version 2)
				super.setHeader("Authorization",s3Conf.getStorageProperty("AUTH_SIGNATURE") + " " + s3Conf.getKeyId() + ":"+ signature);
			}	
			
		}else{
			//AWS V4
			if(s3Conf.getKeyId() != null  && s3Conf.getKeyId().length() > 0){
				try{
					// The hash header is set before signRequest. Any failure in hashing or signing
					// is only logged, and the method returns normally.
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
	 * Releases the connection and drops the configuration. Signing afterwards fails.
	 */
	public void releaseConnection() {
		super.releaseConnection();
		s3Conf = null;
	}
	
}
