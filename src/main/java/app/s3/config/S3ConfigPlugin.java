/*
 * Extends the HTTP uploader with an S3 configuration that is shared through the raw
 * configuration's cache under s3.conf. On initialize, after the uploader's own setup, the first
 * plugin stores its instance there and later ones adopt the cached one. Any value still null is
 * then filled from the parameters returned by getHeaders, so values already set through
 * setSettings or by an earlier plugin take precedence over the parameters.
 */
package app.s3.config;

import app.http.HttpUploader;
import app.upload.TransferException;

import java.io.Serializable;

/**
 * S3 Config plugin class.
 */
public class S3ConfigPlugin extends HttpUploader implements Serializable {
    /**
     * Starts as an empty configuration, replaced by setSettings or by the cached one during
     * initialize.
     */
    private S3Config s3Config = null;

    /**
     * S3 Config constructor.
     */
    public S3ConfigPlugin() {
        super();
        this.s3Config = new S3Config();
    }

    public void setSettings(final S3Config data) {
        this.s3Config = data;
    }

    /**
     * Shares the S3 configuration through the "s3.conf" entry and fills it from the parameters.
     */
    @Override
    public void initialize() throws TransferException {
        super.initialize();

        // Whatever is cached under this key is cast to S3Config, so only S3Config instances may be
        // stored there.
        S3Config conf = (S3Config)getRawConf().getCache().get("s3.conf");
        if(conf == null) {
            getRawConf().getCache().put("s3.conf", this.s3Config);
        } else {
            this.s3Config = conf;
        }
        initS3Settings();
    }

    @Override
    public void startTransfer() {
        super.startTransfer();
    }

    /**
     * @return the S3 configuration
     */
    public S3Config getSettings() {
        return this.s3Config;
    }

    /**
     * Fills the unset S3 configuration values from the parameters.
     */
    public void initS3Settings() {
        // Each value is filled only while it is null, so a value already set, even an empty one,
        // is kept. The secret goes through setSecretKey, which builds the signing MAC. Endpoint,
        // customer key, provider and force path style are not filled here.
        if(this.s3Config.getAccessKeyId() == null) {
            this.s3Config.setAccessKeyId((String)getHeaders().get("awsaccesskeyid"));
        }
        if(this.s3Config.getSecretKey() == null) {
            this.s3Config.setSecretKey((String)getHeaders().get("awssecretkey"));
        }
        if(this.s3Config.getAcl() == null) {
            this.s3Config.setAcl((String)getHeaders().get("s3acl"));
        }
        if(this.s3Config.getBucket() == null) {
            this.s3Config.setBucket((String)getHeaders().get("s3bucket"));
        }
        if(this.s3Config.getRegion() == null) {
            this.s3Config.setRegion((String)getHeaders().get("s3bucketlocation"));
        }
        if(this.s3Config.getContentDisposition() == null) {
            this.s3Config.setContentDisposition((String)getHeaders().get("s3contentdisposition"));
        }
        if(this.s3Config.getSecurityToken() == null) {
            this.s3Config.setSecurityToken((String)getHeaders().get("s3securitytoken"));
        }
        if(this.s3Config.getStorageClass() == null) {
            this.s3Config.setStorageClass((String)getHeaders().get("s3storageclass"));
        }
        if(this.s3Config.getServerEncryption() == null) {
            this.s3Config.setServerEncryption((String)getHeaders().get("s3serverencryption"));
        }
        if(this.s3Config.getSignUrl() == null) {
            this.s3Config.setSignUrl((String)getHeaders().get("awssignurl"));
        }
        if(this.s3Config.getVirtualHost() == null) {
            this.s3Config.setVirtualHost((String)getHeaders().get("s3virtualhost"));
        }
    }


}
