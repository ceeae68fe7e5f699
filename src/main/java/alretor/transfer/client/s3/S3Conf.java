/*
 * Every method forwards to an S3Config method under the name this package's callers use, and none
 * of them keeps state of its own. Only formatDateTimeZ does its own work.
 */
package alretor.transfer.client.s3;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.TreeMap;

import app.s3.config.S3Config;

import org.apache.http.client.methods.HttpRequestBase;

/**
 * The S3 configuration under the names that this package's callers use: the same class as
 * S3Config. As in S3ProfileSettings, the bucket creation mode is kept in the endpoint field and
 * the signature V4 switch in forcePathStyle.
 */
public class S3Conf extends S3Config {

	public String getStorageProperty(String name) {
		return getHeaderName(name);
	}

	public String getKeyId() {
		return getAccessKeyId();
	}

	public void setKeyId(String keyId) {
		setAccessKeyId(keyId);
	}

	public String getKey() {
		return getSecretKey();
	}

	public void setKey(String key) {
		setSecretKey(key);
	}

	public String getLocation() {
		return getRegion();
	}

	public void setLocation(String location) {
		setRegion(location);
	}

	public String getBucketCreation() {
		return getEndpoint();
	}

	public void setBucketCreation(String bucketCreation) {
		setEndpoint(bucketCreation);
	}

	public String getServerEncryptionCustom() {
		return getCustomerKey();
	}

	public void setServerEncryptionCustom(String key) {
		setCustomerKey(key);
	}

	public String getV4Signature() {
		return getForcePathStyle();
	}

	public void setV4Signature(String v4Signature) {
		setForcePathStyle(v4Signature);
	}

	/**
	 * Gives the boolean view of the same field that getV4Signature returns as a string.
	 */
	public boolean isV4SignatureEnabled() {
		return isForcePathStyle();
	}

	public String getSignURL() {
		return getSignUrl();
	}

	public void setSignURL(String signUrl) {
		setSignUrl(signUrl);
	}

	public String getS3URI(String location) {
		return getEndpointUrl(location);
	}

	public String track(String location) {
		return identity(location);
	}

	public String formatDateTimeGMT() {
		return httpDate();
	}

	/**
	 * ISO 8601 time in GMT, as a POST policy's expiration wants it: "2024-01-31T12:00:00.000Z".
	 */
	public String formatDateTimeZ(Calendar cal) {
		// A new formatter is built on each call because SimpleDateFormat is not thread-safe;
		// Locale.US keeps the digits ASCII on any device locale.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		// Without this the device's own time zone would be printed under the literal Z, so a 13:00
		// time at GMT+1 must come out as 12:00.
		df.setTimeZone(TimeZone.getTimeZone("GMT"));
		return df.format(cal.getTime());
	}

	public String normalizePath(String url) {
		return encodeUrlPath(url);
	}

	public String normalizePath(String url, boolean processPath) {
		return encodeUrl(url, processPath);
	}

	public String parseBucketName(String host) {
		return firstLabel(host);
	}

	public String encodeBase64(byte[] bytes) {
		return toBase64(bytes);
	}

	public String encodeBase64(String str) {
		// Strings are turned into UTF-8 bytes before encoding, so non-ASCII text encodes the same
		// way on every device.
		return toBase64(toUtf8(str));
	}

	public static String toHex(byte[] bytes) {
		return hexEncode(bytes);
	}

	public String getS3Signature(String method, String contentMd5, String contentType, String date, String host, String path, String query, TreeMap headers, boolean pathStyle) {
		// The string to sign is built first from the request parts and headers, and only then
		// signed.
		return sign(buildStringToSign(method, contentMd5, contentType, date, host, path, query, headers, pathStyle));
	}

	public static String applySSEC(S3Conf conf, HttpRequestBase request, boolean src) {
		return applyEncryptionHeaders(conf, request, src);
	}
}
