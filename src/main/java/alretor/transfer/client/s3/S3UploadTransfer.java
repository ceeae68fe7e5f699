/*
 * Extends the HTTP upload transfer with an S3Conf that holds S3 credentials and bucket options.
 * init() runs the parent init, then shares one S3Conf among transfers through the raw
 * configuration's shared map under the key "s3.conf". It then fills the unset fields of that
 * S3Conf from custom parameters named by the string constants here. Because the shared object is
 * reused and only null fields are filled, values set by the first transfer to initialise win over
 * later transfers' parameters.
 */
package alretor.transfer.client.s3;

import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.http.HTTPUploadTransfer;

public class S3UploadTransfer extends HTTPUploadTransfer {

	private static final String TAG = S3UploadTransfer.class.getName();

	/** AWS access key id */
	public static final String AWSACCESSKEYID = "awsaccesskeyid";

	/** AWS secret key */
	public static final String AWSSECRETKEY = "awssecretkey";

	/**  S3 ACL setting */
	public static final String S3ACL = "s3acl";

	/** S3 bucket name */
	public static final String S3BUCKET = "s3bucket";

	/** S3 bucket creation */
	public static final String S3BUCKETCREATION = "s3bucketcreation";

	public static final String S3BUCKETCREATIONACL = "s3bucketcreationacl";

	public static final String S3BUCKETLOCATION = "s3bucketlocation";

	/** S3 content disposition */
	public static final String S3CONTENTDISPOSITION = "s3contentdisposition";

	/** S3 security token */
	public static final String S3SECURITYTOKEN = "s3securitytoken";

	/** S3 storage class */
	public static final String S3STORAGECLASS = "s3storageclass";

	/** S3 server encryption */
	public static final String S3SERVERENCRYPTION = "s3serverencryption";

	/** AWS signurl option */
	public static final String AWSSIGNURL = "awssignurl";

	/** Flag s3virtualhost */
	public static final String S3VIRTUALHOST = "s3virtualhost";

	/**
	 * Created in the constructor, then possibly replaced in init() by the shared instance, so a
	 * value passed to setS3Conf before init() is dropped when another transfer has already
	 * published one.
	 */
	private S3Conf s3Conf = null;

	/** S3 configuration key name */
	public static final String S3CONF = "s3.conf";
	
	public S3UploadTransfer(){
		s3Conf=new S3Conf();
	}

	public S3Conf getS3Conf() {
		return s3Conf;
	}

	public void setS3Conf(S3Conf s3Conf) {
		this.s3Conf = s3Conf;
	}
	
	@Override
	public void init() throws ClientException {
		super.init();
		// S3 configuration
		Object o = getRawConf().getShared().get(S3CONF);
		// The first transfer to initialise publishes its own S3Conf; every later one adopts that
		// object instead of its own.
		if (o == null) {
			// Set shared configuration
			getRawConf().getShared().put(S3CONF, s3Conf);
		} else {
			// Get shared configuration
			s3Conf = (S3Conf) o;
		}
		initS3Settings();
	}

	@Override
	public void begin() {
		super.begin();
	}

	/**
	 * Only null fields are filled, each from the matching custom parameter; an absent parameter
	 * leaves the field null, and a non-String value makes the cast throw ClassCastException.
	 */
	public void initS3Settings() {
		if (s3Conf.getKeyId() == null) {
			s3Conf.setKeyId((String) getCustomParameters().get(AWSACCESSKEYID));
		}
		if (s3Conf.getKey() == null) {
			s3Conf.setKey((String) getCustomParameters().get(AWSSECRETKEY));
		}
		if (s3Conf.getAcl() == null) {
			s3Conf.setAcl((String) getCustomParameters().get(S3ACL));
		}
		if (s3Conf.getBucket() == null) {
			s3Conf.setBucket((String) getCustomParameters().get(S3BUCKET));
		}
		if (s3Conf.getLocation() == null) {
			s3Conf.setLocation((String) getCustomParameters().get(S3BUCKETLOCATION));
		}
		if (s3Conf.getContentDisposition() == null) {
			s3Conf.setContentDisposition((String) getCustomParameters().get(S3CONTENTDISPOSITION));
		}
		if (s3Conf.getSecurityToken() == null) {
			s3Conf.setSecurityToken((String) getCustomParameters().get(S3SECURITYTOKEN));
		}
		if (s3Conf.getStorageClass() == null) {
			s3Conf.setStorageClass((String) getCustomParameters().get(S3STORAGECLASS));
		}
		if (s3Conf.getServerEncryption() == null) {
			s3Conf.setServerEncryption((String) getCustomParameters().get(S3SERVERENCRYPTION));
		}
		if (s3Conf.getSignURL() == null) {
			s3Conf.setSignURL((String) getCustomParameters().get(AWSSIGNURL));
		}
		if (s3Conf.getVirtualHost() == null) {
			s3Conf.setVirtualHost((String) getCustomParameters().get(S3VIRTUALHOST));
		}
	}

}
