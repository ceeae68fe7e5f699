/*
 * Signs an HTTP GET aimed at a bucket. The caller attaches an S3Config with setSettings, calls
 * sign, executes the request and then calls clearSettings. sign sets a Date header and then takes
 * one of two paths. It either builds a signature from the method, host, encoded path and query and
 * the security token and writes it into Authorization, or, when the config forces path style, it
 * hashes the payload and hands the whole request to S3RequestSigner.
 */
package app.s3.transfer;

import app.crypto.Logger;
import app.s3.config.S3Config;
import app.s3.config.S3RequestSigner;

import java.util.TreeMap;

import org.apache.http.client.methods.HttpGet;

public class S3BucketRequest extends HttpGet {
	private final static String logTag = S3BucketRequest.class.getName();
	
	/**
	 * Must be set before sign, which uses it on its first statement and so throws
	 * NullPointerException while it is null.
	 */
	private S3Config settings = null;
	
	public S3BucketRequest() {
		super();
	}

	public S3BucketRequest(String uri) {
		super(uri);
	}

	public void sign() {
		String date = settings.httpDate();
		super.setHeader("Date", date);
		if(!settings.isForcePathStyle()) {
			String secToken = null;
			if(settings.getHeaderName("AMAZON_SECURITY_HEADER")!=null && getFirstHeader(settings.getHeaderName("AMAZON_SECURITY_HEADER"))!=null) {
				secToken = getFirstHeader(settings.getHeaderName("AMAZON_SECURITY_HEADER")).getValue();
			}
			
			// A TreeMap keeps the signed headers ordered by name; an empty token is left out.
			TreeMap headers = new TreeMap();		
			if(secToken!=null && !secToken.equals("")) {
				headers.put(settings.getHeaderName("AMAZON_SECURITY_HEADER"), secToken);
			}
			String signature = settings.buildStringToSign(getMethod(), null, null, date, getURI().getHost(), settings.encodePath(getURI().getPath()), settings.encodePath(getURI().getQuery()), headers, false);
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
