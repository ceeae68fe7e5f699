package alretor.s3anywhere.client.s3design;

import android.content.SharedPreferences;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import alretor.transfer.client.s3.S3Conf;

/**
 * Reads and writes the S3 settings of the current configuration through Android SharedPreferences,
 * using properties or XML streams.
 */
public class AndroidS3Conf extends S3Conf{

	/**
	 * Load settings from File
	 * @param preferences
	 * @param file
	 * @param format 0:properties 1:xml
	 * @throws Exception
	 */
	public int importAsFile(SharedPreferences preferences, File file, int format) throws Exception{
		int nb_imported = 0 ;
		// The stream is closed whether or not the import succeeds. Exceptions from parsing or
		// saving still propagate to the caller.
		FileInputStream fin = null;
		try {
			fin = new FileInputStream(file);
			nb_imported = importAsStream(preferences, fin, format);
		} finally {
			if (fin != null){
				fin.close();
			}
		}
		return nb_imported;
	}

	/**
	 * Save settings as File
	 * @param preferences
	 * @param file
	 * @param format 0:properties 1:xml
	 * @param encryptionLevel
	 * @throws Exception
	 */
	public int exportAsFile(SharedPreferences preferences, File file, int format, String encryptionLevel) throws Exception{
		int nb_stored = 0 ;
		// Opening the file truncates any existing content before anything is written. The stream
		// is closed even if the export fails.
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			nb_stored = exportAsStream(preferences, fos, format, encryptionLevel);
		} finally {
			if (fos != null){
				fos.close();
			}
		}
		return nb_stored;
	}
	
	/**
	 * Load settings from InputStream
	 * @param preferences
	 * @param in
	 * @param format 0:properties 1:xml
	 * @throws Exception
	 */
	public int importAsStream(SharedPreferences preferences, InputStream in, int format) throws Exception{
		// Returns 0 without reading anything when either the stream or the preferences are null.
		int nb_imported = 0 ;
		if (in != null && preferences != null){
			String lastAlias = this.getCurrentAlias();
			try {
				Properties props = new Properties();
				// 0 selects properties format, and every other value selects XML.
				if (format == 0){
					props.load(in);
				}else{
					props.loadFromXML(in);
				}
				String encryptionLevel = props.getProperty("encryption.level", "none") ;
				List<String> tmpAliases = convertStringToList(props.getProperty("s3.aliases", "")) ;
				String formerImport = null;
				// Import former keys (single account without aliases)
				if (format == 0 && tmpAliases.size() == 0){
					String keyid = props.getProperty("s3.keyid");
					String key = props.getProperty("s3.key");
					if (keyid != null && keyid.length() > 0 && key != null && key.length() > 0){
						formerImport = props.getProperty("s3.bucket");
						if (formerImport == null || formerImport.trim().length() == 0){
							formerImport = "importedbucket" ;
						}
						tmpAliases.add(formerImport) ;
					}
				}				
				Iterator<String> it = tmpAliases.iterator();

				// Global settings
				this.setTip(props.getProperty("s3.tip", this.getTip()));
				this.setFontscale(props.getProperty("s3.fontscale", this.getFontscale()));
				this.setLayout(props.getProperty("s3.layout", this.getLayout()));
				this.setHiddenFile(props.getProperty("s3.hiddenfile", this.getHiddenFile()));
				this.setForceSSL(props.getProperty("s3.forcessl", this.getForceSSL()));
				this.setHomeDir(props.getProperty("s3.homedir", this.getHomeDir()));
				this.setCpExtension(props.getProperty("s3.cpextension", this.getCpExtension()));
				this.setSyncReport(props.getProperty("s3.sync.report", this.getSyncReport()));
				this.setSyncCriteria(props.getProperty("s3.sync.criteria", this.getSyncCriteria()));
				this.setLanguage(props.getProperty("s3.language", this.getLanguage()));
				this.setSAFOpenMode(props.getProperty("s3.saf.openmode", this.getSAFOpenMode()));
				this.setTransferWakeLock(props.getProperty("s3.transfer.wakelock", this.getTransferWakeLock()));
				this.setSyncNetworkOverall(props.getProperty("s3.sync.network.overall", this.getSyncNetworkOverall()));
				this.setSyncPowerOverall(props.getProperty("s3.sync.power.overall", this.getSyncPowerOverall()));
				this.setSyncScheduleOverall(props.getProperty("s3.sync.schedule.overall", this.getSyncScheduleOverall()));
				this.setSyncScheduleOffsetOverall(props.getProperty("s3.sync.schedule.offset.overall", this.getSyncScheduleOffsetOverall()));
				this.setSyncConnectModeOverall(props.getProperty("s3.sync.connectmode.overall", this.getSyncConnectModeOverall()));
				this.setSyncCustomIconsOverall(props.getProperty("s3.sync.customicons.overall", this.getSyncCustomIconsOverall()));
				this.setNotificationOverall(props.getProperty("s3.notification.overall", this.getNotificationOverall()));
				this.setNotificationAll(props.getProperty("s3.notification.all", this.getNotificationAll()));		
				this.setMembershipOverall(props.getProperty("s3.membership.overall", this.getMembershipOverall()));		
				this.setAuthLoginOverall(props.getProperty("s3.auth.login.overall", this.getAuthLoginOverall()));		
				this.setAuthPwdOverall(props.getProperty("s3.auth.pwd.overall", this.getAuthPwdOverall()));		
				this.setVersion(props.getProperty("s3.version", this.getVersion()));
				this.setUnlockVersion(props.getProperty("s3.unlockversion", this.getUnlockVersion()));
				this.setEula(props.getProperty("s3.eula", this.getEula()));
				this.setUid(props.getProperty("s3.uid", this.getUid()));
				this.setUuid(props.getProperty("s3.uuid", this.getUuid()));
				this.setKeyLck(props.getProperty("s3.keylck", this.getKeyLck()));
				// Unlike the other global settings, a missing "s3.removedextid" yields an empty
				// list rather than keeping the current one.
				this.setRemovedExtid(deserializeFileList( props.getProperty("s3.removedextid", "")));
				
				// Global settings are saved once, before any account is imported.
				this.save(preferences);
				
				while (it.hasNext()){
					String alias = it.next();
					this.setCurrentAlias(alias);
					String suffix =  "[" + alias + "]";
					// Legacy accounts have unsuffixed keys. Otherwise alias "work" reads keys such
					// as "s3.url[work]".
					if (formerImport != null){
						suffix = "" ;
					}
					this.setUrl(props.getProperty("s3.url" + suffix, ""));
					this.setKeyId(props.getProperty("s3.keyid" + suffix, ""));
					// The legacy alias was derived from the bucket, so it is reused as the bucket
					// value.
					if (formerImport != null){
						this.setBucket(formerImport);								
					}else{
						this.setBucket(props.getProperty("s3.bucket" + suffix, ""));
					}
					this.setBucketCreation(props.getProperty("s3.bucketcreation" + suffix, ""));
					this.setLocation(props.getProperty("s3.bucketlocation" + suffix, ""));
					this.setPolicy(props.getProperty("s3.policy" + suffix, ""));
					this.setSignature(props.getProperty("s3.signature" + suffix, ""));
					this.setAcl(props.getProperty("s3.acl" + suffix, ""));

					// A missing "encryption.level" defaults to "none", which leaves keys as plain
					// text. Any other value, matched case-insensitively, means each stored key
					// goes through decodePBE.
					if (encryptionLevel != null && !encryptionLevel.equalsIgnoreCase("none")){
						this.setKey(this.decodePBE(props.getProperty("s3.key" + suffix, "")));
					}else{
						this.setKey(props.getProperty("s3.key" + suffix, ""));
					}

					this.setLocalDirectory(props.getProperty("s3.localdir" + suffix, ""));
					this.setLocalRelativeDirectory(props.getProperty("s3.localdir.relative" + suffix, ""));
					this.setRemoteDirectory(props.getProperty("s3.remotedir" + suffix, ""));
					this.setResume(props.getProperty("s3.resume" + suffix, ""));
					this.setRetry(props.getProperty("s3.retry" + suffix, ""));
					this.setSecurityLevel(props.getProperty("s3.security.level" + suffix, ""));
					this.setDeliveryPolicy(props.getProperty("s3.delivery.policy" + suffix, ""));
					this.setUploadQuota(props.getProperty("s3.upload.quota" + suffix, ""));
					this.setSecurityCategories(props.getProperty("s3.security.categories" + suffix, ""));
					this.setAppCategoryOnInstall(props.getProperty("s3.category.install" + suffix, ""));
					this.setSecurityAuthorizationStatus(props.getProperty("s3.security.authorizationstatus" + suffix, ""));

					this.setStorageClass(props.getProperty("s3.storageclass" + suffix, ""));
					this.setServerEncryption(props.getProperty("s3.serverencryption" + suffix, ""));
					this.setServerEncryptionCustom(props.getProperty("s3.serverencryption.custom" + suffix, ""));
					this.setVirtualHost(props.getProperty("s3.virtualhost" + suffix, ""));
					this.setV4Signature(props.getProperty("s3.signaturev4" + suffix, ""));

					this.setSyncType(props.getProperty("s3.sync.type" + suffix, ""));
					this.setSyncRemoteDirectory(props.getProperty("s3.sync.remotedir" + suffix, ""));
					this.setSyncLocalDirectory(props.getProperty("s3.sync.localdir" + suffix, ""));
					this.setSyncLocalRelativeDirectory(props.getProperty("s3.sync.localdir.relative" + suffix, ""));
					this.setSyncConnectMode(props.getProperty("s3.sync.connectmode" + suffix, ""));
					this.setSyncBrowserMode(props.getProperty("s3.sync.browsermode" + suffix, ""));
					this.setSyncCustomIcons(props.getProperty("s3.sync.customicons" + suffix, ""));
					this.setNotification(props.getProperty("s3.notification" + suffix, ""));
					this.setSyncExcludeRemoteDirectory( deserializeFileList( props.getProperty("s3.sync.remotedir.excludes" + suffix, "")));
					this.setSyncExcludeLocalDirectory( deserializeFileList( props.getProperty("s3.sync.localdir.excludes" + suffix, "")));
					this.setSyncIncludeDirectories(props.getProperty("s3.sync.includedirectories" + suffix, ""));
					this.setSyncDeleteDiscrepancies(props.getProperty("s3.sync.deletediscrepancies" + suffix, ""));
					this.setSyncNetwork(props.getProperty("s3.sync.network" + suffix, ""));
					this.setSyncPower(props.getProperty("s3.sync.power" + suffix, ""));
					this.setSyncSchedule(props.getProperty("s3.sync.schedule" + suffix, ""));
					this.setSyncScheduleOffset(props.getProperty("s3.sync.schedule.offset" + suffix, ""));
					this.setSyncLastDate(props.getProperty("s3.sync.last.date" + suffix, ""));

					this.setExtid(props.getProperty("s3.ext.id" + suffix, ""));
					this.setWidgetid(props.getProperty("s3.widget.id" + suffix, ""));
					this.setAuthUrl(props.getProperty("s3.auth.url" + suffix, ""));
					this.setAuthLogin(props.getProperty("s3.auth.login" + suffix, ""));
					this.setAuthPwd(props.getProperty("s3.auth.pwd" + suffix, ""));
					this.setResourceDirectory(props.getProperty("s3.resourcesdir" + suffix, ""));
					this.setMembership(props.getProperty("s3.membership" + suffix, ""));
					
					this.save(preferences);
					// Counts accounts saved, not individual properties.
					nb_imported++ ;
				}
			}finally{
				// Importing switches the current alias once per account, so the alias that was
				// current beforehand is reloaded here, even when parsing or saving fails. If no
				// alias was current, the last imported account stays loaded.
				if (lastAlias != null){
					this.load(preferences, lastAlias);
				}				
			}			
		}
		return nb_imported ;
	}
}
