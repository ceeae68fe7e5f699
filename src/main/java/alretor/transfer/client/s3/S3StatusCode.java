/*
 * String constants naming error codes, such as those an S3 error response carries in its Code
 * element and ErrorHandler extracts.
 */
package alretor.transfer.client.s3;

/**
 * Class containing S3 status code values
 *
 */
public class S3StatusCode {

	/**
	 * As public static final String constants these values are inlined into calling classes at
	 * compile time, so a changed value takes effect only after callers are recompiled.
	 */
	public static final String ERROR_ACCESSDENIED = "AccessDenied";

	public static final String ERROR_INVALIDBUCKETNAME = "InvalidBucketName";

	public static final String ERROR_INVALIDACCESKEYID = "InvalidAccessKeyId";

	public static final String ERROR_SIGNATUREDOESNOTMATCH = "SignatureDoesNotMatch";

	public static final String ERROR_NOSUCHBUCKET = "NoSuchBucket";

	/** The multipart upload is not initiated. */
	public static final String ERROR_NOSUCHUPLOAD = "NoSuchUpload";

	/** Invalid minimum part size. */
	public static final String ERROR_INVALIDMINIMUMPARTSIZE = "InvalidPartSize";

	public static final String ERROR_ONFLYRANGEMISSING = "OnFlyRangeMissing";

	public static final String ERROR_PREFERENCESMISSING = "PreferencesMissing";

	public static final String ERROR_NOTSIGNEDUP = "NotSignedUp";

}
