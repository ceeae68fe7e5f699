/*
 * Signs an HTTP GET for an object, using the same setSettings, sign, execute and clearSettings
 * sequence as the bucket request. In the signature branch, the three customer-encryption headers
 * (algorithm, key and key MD5) are signed along with the security token, so they are covered by
 * the Authorization value. In the forced path-style branch, the payload hash is sent as
 * x-amz-content-sha256 and S3RequestSigner signs the request.
 */
package app.s3.transfer;

import app.crypto.Logger;
import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;

public class S3GetObjectRequest extends HttpGet {
	private final static String logTag = S3GetObjectRequest.class.getName();
	
	/**
	 * Null until setSettings is called; sign requires it to be set.
	 */
	private S3Config settings = null;
	
	public S3GetObjectRequest() {
		super();
	}

	public S3GetObjectRequest(String uri) {
		super(uri);
	}

	public void sign() {
		String date = settings.httpDate();
		super.setHeader("Date", date);
		if(!settings.isForcePathStyle()) {
			String range = null;
			if(getFirstHeader("Range")!=null) {
				range = getFirstHeader("Range").getValue();
			}
			String secToken = null;
			if(settings.getHeaderName("AMAZON_SECURITY_HEADER")!=null && getFirstHeader(settings.getHeaderName("AMAZON_SECURITY_HEADER"))!=null) {
				secToken = getFirstHeader(settings.getHeaderName("AMAZON_SECURITY_HEADER")).getValue();
			}
			String ecAlgorithm = null;
			if(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")!=null && getFirstHeader(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"))!=null) {
				ecAlgorithm = getFirstHeader(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER")).getValue();
			}
			String ecKey = null;
			if(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")!=null && getFirstHeader(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"))!=null) {
				ecKey = getFirstHeader(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER")).getValue();
			}
			String ecKeyMd5 = null;
			if(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")!=null && getFirstHeader(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"))!=null) {
				ecKeyMd5 = getFirstHeader(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER")).getValue();
			}
			
			// The TreeMap sorts entries by header name, so the map handed to buildStringToSign has
			// a fixed order whatever order the values were read in. A header whose value is
			// missing or empty gets no entry: with only the algorithm and key present, the map
			// holds two entries and no key-MD5.
			TreeMap headers = new TreeMap();		
			if(ecAlgorithm!=null && !ecAlgorithm.equals("")) {
				headers.put(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_ALGORITHM_HEADER"), ecAlgorithm);
			}
			if(ecKey!=null && !ecKey.equals("")) {
				headers.put(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_HEADER"), ecKey);
			}
			if(ecKeyMd5!=null && !ecKeyMd5.equals("")) {
				headers.put(settings.getHeaderName("AMAZON_ENCRYPTION_CUSTOMER_KEY_MD5_HEADER"), ecKeyMd5);
			}
			if(secToken!=null && !secToken.equals("")) {
				headers.put(settings.getHeaderName("AMAZON_SECURITY_HEADER"), secToken);
			}
			String signature = settings.buildStringToSign(getMethod(), null, null, date, getURI().getHost(), settings.encodePath(getURI().getPath()), settings.encodePath(getURI().getQuery()), headers, false);
			// A null signature or an empty access key id leaves the request with a Date header but
			// no Authorization.
			if(signature!=null) {
				if(settings.getAccessKeyId()!=null && settings.getAccessKeyId().length() > 0) {
					super.setHeader("Authorization", settings.getHeaderName("AUTH_SIGNATURE") + " " + settings.getAccessKeyId() + ":" + signature);
				}
			}
		} else {
			if(settings.getAccessKeyId()!=null && settings.getAccessKeyId().length() > 0) {
				try {
					String hash = S3RequestSigner.payloadHash(this);
					// Add hash
					setHeader("x-amz-content-sha256", hash);
					S3RequestSigner.signRequest(settings.getHeaderName("AUTH_SIGNATURE_V4"), this, settings.getAccessKeyId(), settings.getSecretKey(), hash, settings.getRegionOrDefault());
				} catch (Exception e) {
					// Signing failures are only logged and the request can still be sent, with the
					// Date header, possibly the hash header, and no V4 signature.
					Logger.error(logTag, e.getMessage(), e);
				}
			}
		}
	}

	public void setSettings(S3Config config) {
		settings = config;
	}
	
	public void clearSettings() {
		settings = null;
	}
}
