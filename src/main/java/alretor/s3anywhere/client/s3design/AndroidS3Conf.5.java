package alretor.s3anywhere.client.s3design;
import android.content.SharedPreferences;
import java.net.URL;
import java.util.List;
import alretor.transfer.client.filechooser.TFileViewDecorator;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.PreferencesHelper;

/**
 * S3 configuration loaded from Android shared preferences
 */
public class AndroidS3Conf extends S3Conf {

	// Configuration data
	private PreferencesHelper helper=null;	
		
	/**
	 * Changed only through setUrl, so a non-null value here has passed helper.checkURL. getUrl
	 * replaces anything that does not pass with the default endpoint.
	 */
	private String url=null; // Service URL
	private String policy=null; // Policy
	private String signature=null; // Policy signature
	private String localDirectory=null; // Current local directory
	private String localRelativeDirectory=null; // Current local relative directory
	private String remoteDirectory=null; // Current remote directory
	private String resume=null; // Resume mode
	private String retry=null; // Auto retry mode
	
	// Sync
	private String syncType=null; // Current sync type
	private String syncLocalDirectory=null; // Current sync local directory
	private String syncLocalRelativeDirectory=null; // Current sync local relative directory
	private String syncRemoteDirectory=null; // Current sync remote directory
	private String syncDeleteDiscrepancies=null; // Current sync delete discrepancies mode
	private String syncIncludeDirectories=null; // Sync include directories mode
	private String syncNetwork=null; // Sync on network
	private String syncPower=null; // Sync on power
	private String syncConnectMode=null; // Sync connect mode
	private String syncCustomIcons=null; // Sync custom icon
	private String syncBrowserMode=null; // Sync browser mode
	private String syncReport=null; // Sync report
	private String syncCriteria=null; // Sync criteria
	private String syncSchedule=null; // Sync schedule
	private String syncScheduleOffset=null; // Sync schedule offset
	private String syncLastDate=null; // Sync last date
	
	/**
	 * Read per alias, while notificationOverall and notificationAll come from unsuffixed keys
	 * shared by all aliases.
	 */
	private String notification=null; // Notification
	
	private String SAFOpenMode=null; // Android Storage Access Framework open mode
	
	private String language=null; // Language
	private String tip=null; // Tip of day	
	private String fontscale=null; // Fontscale
	private String layout=null; // Layout
	private String hiddenFile=null; // Hidden files
	private String forceSSL=null; // Force SSL
	private String homeDir=null; // Home directory
	private String cpExtension=null; // Copy extension
	
	private String transferWakeLock=null; // Transfer wakelock mode
		
	// Overall settings
	private String syncNetworkOverall=null; // Sync on network overall
	private String syncPowerOverall=null; // Sync on power overall
	private String syncScheduleOverall=null; // Sync schedule overall
	private String syncScheduleOffsetOverall=null; // Sync schedule offset overall
	private String membershipOverall=null; // Membership overall
	private String syncConnectModeOverall=null; // Sync connect mode overall
	private String syncCustomIconsOverall=null; // Sync custom icon overall
	private String notificationAll=null; // Notification all
	private String notificationOverall=null; // Notification overall
		
	private String version=null; // Version number
	private String eula=null; // Eula acceptance
	private String uid=null; // User id
	private String uuid=null; // UUID
	private String widgetid=null; // Widget id	
	private String extid=null; // Extension id
	private String keylck=null; // License key lock
	private String authUrl=null; // Unlock url
	private String authLogin=null; // Login
	private String authPwd=null; // Password
	private String authLoginOverall=null; // Login for overall setting
	private String authPwdOverall=null; // Password for overall setting
	/**
	 * load never reads this from preferences, so it stays "encrypt" unless setAuthMode is called.
	 */
	private String authMode="encrypt";
	private String membership=null; // Membership type
	private String resourceDirectory=null; // Resource directory
	private String unlockVersion=null; // Version when unlocked
	  
	// Temporary data (not persistent)
	private String tmp=null; // Temporary data
	/**
	 * Neither tmp nor this decorator is read or written by load, so their values survive reloading
	 * an alias.
	 */
	private TFileViewDecorator tmpDecorator=null; // Temporary decorator
	
	// Current aliases and alias
	private List<String> aliases=null; // Alias list
	/**
	 * Reassigned on every load that has non-null prefs. It may hold "", or a name that
	 * isAliasAvailable rejected, in which case unsuffixed keys were read.
	 */
	private String currentAlias=null; // Selected alias
		
	/**
	 * Load configuration with optional alias from preferences
	 * @param  prefs Shared preferences
	 * @param  loadAlias Optional alias to load
	 * @return true if loaded
	 */
	public boolean load(SharedPreferences prefs, String loadAlias){
		// helper is dereferenced in load, getUrl, setUrl and checkURL, so it has to be non-null
		// before any of them runs.
		boolean ret=false;
		// With null prefs nothing is read, every field keeps its previous value and false is
		// returned.
		if(prefs!=null){		
			// Load aliases
			this.aliases=this.convertStringToList(prefs.getString("s3.aliases", ""));
			
			// Use passed alias
			if(loadAlias!=null){
				// A passed alias wins over the stored "s3.alias" selection. currentAlias keeps the
				// name even when isAliasAvailable rejects it, but then no suffix is used.
				this.currentAlias=loadAlias;
			}
			else{ 
				// With no stored selection this is "", which leaves the unsuffixed keys in use.
				this.currentAlias=prefs.getString("s3.alias", "");
			}
			// Check alias if any
			String alias="";
			// A suffix is added only when the alias is non-empty and isAliasAvailable returns
			// non-null. Otherwise alias stays "" and every per-alias key below reads the
			// unsuffixed entry, e.g. "s3.bucket" instead of "s3.bucket[work]".
			if(this.currentAlias!=null && this.currentAlias.length()>0 ){
				String tmpAlias=this.isAliasAvailable(this.currentAlias);
				if(tmpAlias!=null){
					// The alias in square brackets is appended to each per-alias key, so alias
					// "work" reads "s3.keyid[work]", "s3.url[work]" and so on.
					alias="["+this.currentAlias+"]";
				}
			}
						
			// load common properties
			this.setKeyId(decrypt(helper.decode(prefs.getString("s3.keyid"+alias, ""))));
			// Key id and secret key go through decrypt after decode. Plain settings such as the
			// bucket below are only decoded, so swapping the two calls or dropping decrypt would
			// yield unusable credentials.
			this.setKey(decrypt(helper.decode(prefs.getString("s3.key"+alias, ""))));
			this.setBucket(helper.decode(prefs.getString("s3.bucket"+alias, "")));
			this.setBucketCreation(helper.decode(prefs.getString("s3.bucketcreation"+alias, "")));
			this.setLocation(helper.decode(prefs.getString("s3.bucketlocation"+alias, "")));
			this.setAcl(helper.decode(prefs.getString("s3.acl"+alias, "")));
			// The boolean from setUrl is ignored here. An invalid stored URL leaves the url field
			// at whatever it held before this load instead of clearing it.
			this.setUrl(helper.decode(prefs.getString("s3.url"+alias, "")));
			this.setPolicy(helper.decode(prefs.getString("s3.policy"+alias, "")));
			this.setSignature(helper.decode(prefs.getString("s3.signature"+alias, "")));	
			this.setLocalDirectory(helper.decode(prefs.getString("s3.localdir"+alias, "")));
			this.setLocalRelativeDirectory(helper.decode(prefs.getString("s3.localdir.relative"+alias, "")));
			this.setRemoteDirectory(helper.decode(prefs.getString("s3.remotedir"+alias, "")));
			this.setResume(helper.decode(prefs.getString("s3.resume"+alias, "")));
			this.setRetry(helper.decode(prefs.getString("s3.retry"+alias, "")));
			this.setSecurityLevel(helper.decode(prefs.getString("s3.security.level"+alias, "")));
			this.setDeliveryPolicy(helper.decode(prefs.getString("s3.delivery.policy"+alias, "")));
			this.setUploadQuota(helper.decode(prefs.getString("s3.upload.quota"+alias, "")));
			this.setSecurityCategories(helper.decode(prefs.getString("s3.security.categories"+alias, "")));
			this.setAppCategoryOnInstall(helper.decode(prefs.getString("s3.category.install"+alias, "")));
			this.setSecurityAuthorizationStatus(helper.decode(prefs.getString("s3.security.authorizationstatus"+alias, "")));
			this.setStorageClass(helper.decode(prefs.getString("s3.storageclass"+alias, "")));
			this.setServerEncryption(helper.decode(prefs.getString("s3.serverencryption"+alias, "")));
			// The custom server encryption value is decrypted like the keys, not just decoded.
			this.setServerEncryptionCustom(decrypt(helper.decode(prefs.getString("s3.serverencryption.custom"+alias, ""))));
			this.setVirtualHost(helper.decode(prefs.getString("s3.virtualhost"+alias, "")));
			this.setV4Signature(helper.decode(prefs.getString("s3.signaturev4"+alias, "")));
				
			this.setSyncType(helper.decode(prefs.getString("s3.sync.type"+alias, "")));
			this.setSyncRemoteDirectory(helper.decode(prefs.getString("s3.sync.remotedir"+alias, "")));
			this.setSyncLocalDirectory(helper.decode(prefs.getString("s3.sync.localdir"+alias, "")));
			this.setSyncLocalRelativeDirectory(helper.decode(prefs.getString("s3.sync.localdir.relative"+alias, "")));			
			this.setSyncConnectMode(helper.decode(prefs.getString("s3.sync.connectmode"+alias, "")));
			this.setSyncBrowserMode(helper.decode(prefs.getString("s3.sync.browsermode"+alias, "")));
			this.setSyncCustomIcons(helper.decode(prefs.getString("s3.sync.customicons"+alias, "")));
			this.setNotification(helper.decode(prefs.getString("s3.notification"+alias, "")));
			
			// Convert lists
			this.setSyncExcludeRemoteDirectory(this.deserializeFileList(helper.decode(prefs.getString("s3.sync.remotedir.excludes"+alias, ""))));
			// Both exclude lists are stored as one encoded string each. Decoding has to come
			// before deserializeFileList, which turns the result into a list.
			this.setSyncExcludeLocalDirectory(this.deserializeFileList(helper.decode(prefs.getString("s3.sync.localdir.excludes"+alias, ""))));
			
			this.setSyncIncludeDirectories(helper.decode(prefs.getString("s3.sync.includedirectories"+alias, "")));			
			this.setSyncDeleteDiscrepancies(helper.decode(prefs.getString("s3.sync.deletediscrepancies"+alias, "")));
			this.setSyncNetwork(helper.decode(prefs.getString("s3.sync.network"+alias, "")));
			this.setSyncPower(helper.decode(prefs.getString("s3.sync.power"+alias, "")));
			this.setSyncSchedule(helper.decode(prefs.getString("s3.sync.schedule"+alias, "")));
			this.setSyncScheduleOffset(helper.decode(prefs.getString("s3.sync.schedule.offset"+alias, "")));
			this.setSyncLastDate(helper.decode(prefs.getString("s3.sync.last.date"+alias, "")));
			
			this.setExtid(helper.decode(prefs.getString("s3.ext.id"+alias, "")));
			this.setWidgetid(helper.decode(prefs.getString("s3.widget.id"+alias, "")));
			this.setAuthUrl(helper.decode(prefs.getString("s3.auth.url"+alias, "")));
			this.setAuthLogin(helper.decode(prefs.getString("s3.auth.login"+alias, "")));
			this.setAuthPwd(helper.decode(prefs.getString("s3.auth.pwd"+alias, "")));
			
			this.setResourceDirectory(helper.decode(prefs.getString("s3.resourcesdir"+alias, "")));
			this.setMembership(helper.decode(prefs.getString("s3.membership"+alias, "")));
			
			// From here on keys carry no alias suffix, so these display, sync report, language and
			// transfer settings are shared by every alias.
			this.setTip(helper.decode(prefs.getString("s3.tip", "")));
			this.setFontscale(helper.decode(prefs.getString("s3.fontscale", "")));
			this.setLayout(helper.decode(prefs.getString("s3.layout", "")));
			this.setHiddenFile(helper.decode(prefs.getString("s3.hiddenfile", "")));
			this.setForceSSL(helper.decode(prefs.getString("s3.forcessl", "")));
			this.setHomeDir(helper.decode(prefs.getString("s3.homedir", "")));
			this.setCpExtension(helper.decode(prefs.getString("s3.cpextension", "")));
			
			this.setSyncReport(helper.decode(prefs.getString("s3.sync.report", "")));
			this.setSyncCriteria(helper.decode(prefs.getString("s3.sync.criteria", "")));
			
			this.setLanguage(helper.decode(prefs.getString("s3.language", "")));
			
			this.setSAFOpenMode(helper.decode(prefs.getString("s3.saf.openmode", "")));
			   
			this.setTransferWakeLock(helper.decode(prefs.getString("s3.transfer.wakelock", "")));
			
			// Overall
			this.setSyncNetworkOverall(helper.decode(prefs.getString("s3.sync.network.overall", "")));
			// Overall values also use unsuffixed keys and stay the same whichever alias is loaded.
			this.setSyncPowerOverall(helper.decode(prefs.getString("s3.sync.power.overall", "")));
			this.setSyncScheduleOverall(helper.decode(prefs.getString("s3.sync.schedule.overall", "")));
			this.setSyncScheduleOffsetOverall(helper.decode(prefs.getString("s3.sync.schedule.offset.overall", "")));
			this.setSyncConnectModeOverall(helper.decode(prefs.getString("s3.sync.connectmode.overall", "")));
			this.setSyncCustomIconsOverall(helper.decode(prefs.getString("s3.sync.customicons.overall", "")));
			this.setNotificationOverall(helper.decode(prefs.getString("s3.notification.overall", "")));
			this.setNotificationAll(helper.decode(prefs.getString("s3.notification.all", "")));
			this.setMembershipOverall(helper.decode(prefs.getString("s3.membership.overall", "")));
			
			this.setAuthLoginOverall(helper.decode(prefs.getString("s3.auth.login.overall","")));
			// Only the overall password is decrypted. The per-alias "s3.auth.pwd" value above goes
			// through decode alone.
			this.setAuthPwdOverall(decrypt(helper.decode(prefs.getString("s3.auth.pwd.overall", ""))));
			
			// Technical params
			this.setVersion(helper.decode(prefs.getString("s3.version", "")));
			this.setUnlockVersion(helper.decode(prefs.getString("s3.unlockversion", "")));
			this.setEula(helper.decode(prefs.getString("s3.eula", "")));
			this.setUid(helper.decode(prefs.getString("s3.uid", "")));
			this.setUuid(helper.decode(prefs.getString("s3.uuid", "")));
			this.setKeyLck(helper.decode(prefs.getString("s3.keylck", "")));
			// Removed extension ids use the same decode then deserializeFileList path as the sync
			// exclude lists.
			this.setRemovedExtid(this.deserializeFileList(helper.decode(prefs.getString("s3.removedextid", ""))));
			// True only means prefs was non-null. It does not mean any key existed, since absent
			// keys fall back to "" before decoding.
			ret=true;
		}
		return ret;
	}
	
	/**
	 * Load configuration from preferences
	 * @param  prefs Shared preferences
	 * @return true if loaded
	 */
	public boolean load(SharedPreferences prefs){
		// Same as passing a null alias, so the stored "s3.alias" selection decides the suffix.
		return this.load(prefs, null);
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		// This getter has a side effect. When helper.checkURL rejects the current value, the field
		// is overwritten with the default S3 endpoint, and later calls return that endpoint.
		if(helper.checkURL(url)==null){
			this.url="https://s3.amazonaws.com";
		}
		return url;
	}

	/**
	 * @param url the url to set
	 * @return true if URL is valid
	 */
	public boolean setUrl(String url) {
		boolean ret=false;
		// An invalid URL is refused and the previous value kept. The caller learns this only from
		// the false return.
		if(helper.checkURL(url)!=null){
			this.url = url;
			ret=true;
		}
		return ret;
	}	
	
	/**
	 * Check URL
	 * @param  urlval
	 * @return URL or null if not valid
	 */
	public URL checkURL(String urlval){		
		// Same test that setUrl and getUrl apply, so callers can validate a value before setting
		// it.
		return helper.checkURL(urlval);
	}
	
	/**
	 * @return the policy
	 */
	public String getPolicy() {
		return policy;
	}

	/**
	 * @param policy the policy to set
	 */
	public void setPolicy(String policy) {
		this.policy = policy;
	}

	/**
	 * @return the signature
	 */
	public String getSignature() {
		return signature;
	}

	/**
	 * @param signature the signature to set
	 */
	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * @return the localDirectory
	 */
	public String getLocalDirectory() {
		return localDirectory;
	}

	/**
	 * @param localDirectory the localDirectory to set
	 */
	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}

	/**
	 * @return the remoteDirectory
	 */
	public String getRemoteDirectory() {
		return remoteDirectory;
	}

	/**
	 * @param remoteDirectory the remoteDirectory to set
	 */
	public void setRemoteDirectory(String remoteDirectory) {
		this.remoteDirectory = remoteDirectory;
	}

	/**
	 * @return the resume
	 */
	public String getResume() {
		return resume;
	}

	/**
	 * @param resume the resume to set
	 */
	public void setResume(String resume) {
		this.resume = resume;
	}

	/**
	 * @return the retry
	 */
	public String getRetry() {
		return retry;
	}

	/**
	 * @param retry the retry to set
	 */
	public void setRetry(String retry) {
		this.retry = retry;
	}

	/**
	 * @return the syncType
	 */
	public String getSyncType() {
		return syncType;
	}

	/**
	 * @param syncType the syncType to set
	 */
	public void setSyncType(String syncType) {
		this.syncType = syncType;
	}

	/**
	 * @return the syncLocalDirectory
	 */
	public String getSyncLocalDirectory() {
		return syncLocalDirectory;
	}

	/**
	 * @param syncLocalDirectory the syncLocalDirectory to set
	 */
	public void setSyncLocalDirectory(String syncLocalDirectory) {
		this.syncLocalDirectory = syncLocalDirectory;
	}

	/**
	 * @return the localRelativeDirectory
	 */
	public String getLocalRelativeDirectory() {
		return localRelativeDirectory;
	}

	/**
	 * @param localRelativeDirectory the localRelativeDirectory to set
	 */
	public void setLocalRelativeDirectory(String localRelativeDirectory) {
		this.localRelativeDirectory = localRelativeDirectory;
	}

	/**
	 * @return the syncLocalRelativeDirectory
	 */
	public String getSyncLocalRelativeDirectory() {
		return syncLocalRelativeDirectory;
	}

	/**
	 * @param syncLocalRelativeDirectory the syncLocalRelativeDirectory to set
	 */
	public void setSyncLocalRelativeDirectory(String syncLocalRelativeDirectory) {
		this.syncLocalRelativeDirectory = syncLocalRelativeDirectory;
	}

	/**
	 * @return the syncRemoteDirectory
	 */
	public String getSyncRemoteDirectory() {
		return syncRemoteDirectory;
	}

	/**
	 * @param syncRemoteDirectory the syncRemoteDirectory to set
	 */
	public void setSyncRemoteDirectory(String syncRemoteDirectory) {
		this.syncRemoteDirectory = syncRemoteDirectory;
	}

	/**
	 * @return the syncDeleteDiscrepancies
	 */
	public String getSyncDeleteDiscrepancies() {
		return syncDeleteDiscrepancies;
	}

	/**
	 * @param syncDeleteDiscrepancies the syncDeleteDiscrepancies to set
	 */
	public void setSyncDeleteDiscrepancies(String syncDeleteDiscrepancies) {
		this.syncDeleteDiscrepancies = syncDeleteDiscrepancies;
	}

	/**
	 * @return the syncIncludeDirectories
	 */
	public String getSyncIncludeDirectories() {
		return syncIncludeDirectories;
	}

	/**
	 * @return the syncNetwork
	 */
	public String getSyncNetwork() {
		return syncNetwork;
	}

	/**
	 * @param syncNetwork the syncNetwork to set
	 */
	public void setSyncNetwork(String syncNetwork) {
		this.syncNetwork = syncNetwork;
	}

	/**
	 * @return the syncPower
	 */
	public String getSyncPower() {
		return syncPower;
	}

	/**
	 * @param syncPower the syncPower to set
	 */
	public void setSyncPower(String syncPower) {
		this.syncPower = syncPower;
	}

	/**
	 * @return the syncConnectMode
	 */
	public String getSyncConnectMode() {
		return syncConnectMode;
	}

	/**
	 * @param syncConnectMode the syncConnectMode to set
	 */
	public void setSyncConnectMode(String syncConnectMode) {
		this.syncConnectMode = syncConnectMode;
	}

	/**
	 * @return the syncCustomIcons
	 */
	public String getSyncCustomIcons() {
		return syncCustomIcons;
	}

	/**
	 * @param syncCustomIcons the syncCustomIcons to set
	 */
	public void setSyncCustomIcons(String syncCustomIcons) {
		this.syncCustomIcons = syncCustomIcons;
	}

	/**
	 * @return the syncBrowserMode
	 */
	public String getSyncBrowserMode() {
		return syncBrowserMode;
	}

	/**
	 * @param syncBrowserMode the syncBrowserMode to set
	 */
	public void setSyncBrowserMode(String syncBrowserMode) {
		this.syncBrowserMode = syncBrowserMode;
	}
	
	/**
	 * @return the notification
	 */
	public String getNotification() {
		return notification;
	}

	/**
	 * @param notif the notification to set
	 */
	public void setNotification(String notif) {
		this.notification = notif;
	}

	/**
	 * @param syncIncludeDirectories the syncIncludeDirectories to set
	 */
	public void setSyncIncludeDirectories(String syncIncludeDirectories) {
		this.syncIncludeDirectories = syncIncludeDirectories;
	} 
	
	/**
	 * @return the syncReport
	 */
	public String getSyncReport() {
		return syncReport;
	}

	/**
	 * @param syncReport the syncReport to set
	 */
	public void setSyncReport(String syncReport) {
		this.syncReport = syncReport;
	}
	
	/**
	 * @return the syncCriteria
	 */
	public String getSyncCriteria() {
		return syncCriteria;
	}

	/**
	 * @param syncCriteria the syncCriteria to set
	 */
	public void setSyncCriteria(String syncCriteria) {
		this.syncCriteria = syncCriteria;
	}	

	/**
	 * @return the syncSchedule
	 */
	public String getSyncSchedule() {
		return syncSchedule;
	}

	/**
	 * @param syncSchedule the syncSchedule to set
	 */
	public void setSyncSchedule(String syncSchedule) {
		this.syncSchedule = syncSchedule;
	}

	/**
	 * @return the syncScheduleOffset
	 */
	public String getSyncScheduleOffset() {
		return syncScheduleOffset;
	}

	/**
	 * @param syncScheduleOffset the syncScheduleOffset to set
	 */
	public void setSyncScheduleOffset(String syncScheduleOffset) {
		this.syncScheduleOffset = syncScheduleOffset;
	}
 
	/**
	 * @return the syncLastDate
	 */
	public String getSyncLastDate() {
		return syncLastDate;
	}

	/**
	 * @param syncLastSchedule the syncLastDate to set
	 */
	public void setSyncLastDate(String syncLastSchedule) {
		// The parameter name differs, but the value is stored as the last sync date exactly as
		// given, with no parsing.
		this.syncLastDate = syncLastSchedule;
	}
 
	/**
	 * @return the SAFOpenMode
	 */
	public String getSAFOpenMode() {
		return SAFOpenMode;
	}

	/**
	 * @param sAFOpenMode the SAFOpenMode to set
	 */
	public void setSAFOpenMode(String sAFOpenMode) {
		SAFOpenMode = sAFOpenMode;
	}
	
	/**
	 * @return the language
	 */
	public String getLanguage() {
		return language;
	}

	/**
	 * @param language the language to set
	 */
	public void setLanguage(String language) {
		this.language = language;
	}
	
	/**
	 * @return the tip
	 */
	public String getTip() {
		return tip;
	}

	/**
	 * @param tip the tip to set
	 */
	public void setTip(String tip) {
		this.tip = tip;
	}

	/**
	 * @return the fontscale
	 */
	public String getFontscale() {
		return fontscale;
	}

	/**
	 * @param fontscale the fontscale to set
	 */
	public void setFontscale(String fontscale) {
		this.fontscale = fontscale;
	}
	/**
	 * @return the layout
	 */
	public String getLayout() {
		return layout;
	}

	/**
	 * @param view the layout to set
	 */
	public void setLayout(String view) {
		this.layout = view;
	}

	/**
	 * @return the hiddenFile
	 */
	public String getHiddenFile() {
		return hiddenFile;
	}

	/**
	 * @param hiddenFile the hiddenFile to set
	 */
	public void setHiddenFile(String hiddenFile) {
		this.hiddenFile = hiddenFile;
	}

	/**
	 * @return the forceSSL
	 */
	public String getForceSSL() {
		return forceSSL;
	}

	/**
	 * @param forceSSL the forceSSL to set
	 */
	public void setForceSSL(String forceSSL) {
		this.forceSSL = forceSSL;
	}

	/**
	 * @return the homeDir
	 */
	public String getHomeDir() {
		return homeDir;
	}

	/**
	 * @param homeDir the homeDir to set
	 */
	public void setHomeDir(String homeDir) {
		this.homeDir = homeDir;
	}

	/**
	 * @return the cpExtension
	 */
	public String getCpExtension() {
		return cpExtension;
	}

	/**
	 * @param cpExtension the cpExtension to set
	 */
	public void setCpExtension(String cpExtension) {
		this.cpExtension = cpExtension;
	}
	
	/**
	 * @return the transferWakeLock
	 */
	public String getTransferWakeLock(){
		return transferWakeLock;
	}
	
	/**
	 * @param transferWakeLock the transferWakeLock to set
	 */
	public void setTransferWakeLock(String transferWakeLock){
		this.transferWakeLock=transferWakeLock;
	}	

	/**
	 * @return the syncNetworkOverall
	 */
	public String getSyncNetworkOverall() {
		return syncNetworkOverall;
	}

	/**
	 * @param syncNetworkOverall the syncNetworkOverall to set
	 */
	public void setSyncNetworkOverall(String syncNetworkOverall) {
		this.syncNetworkOverall = syncNetworkOverall;
	}

	/**
	 * @return the syncPowerOverall
	 */
	public String getSyncPowerOverall() {
		return syncPowerOverall;
	}

	/**
	 * @param syncPowerOverall the syncPowerOverall to set
	 */
	public void setSyncPowerOverall(String syncPowerOverall) {
		this.syncPowerOverall = syncPowerOverall;
	}

	/**
	 * @return the syncScheduleOverall
	 */
	public String getSyncScheduleOverall() {
		return syncScheduleOverall;
	}

	/**
	 * @param syncScheduleOverall the syncScheduleOverall to set
	 */
	public void setSyncScheduleOverall(String syncScheduleOverall) {
		this.syncScheduleOverall = syncScheduleOverall;
	}

	/**
	 * @return the syncScheduleOffsetOverall
	 */
	public String getSyncScheduleOffsetOverall() {
		return syncScheduleOffsetOverall;
	}

	/**
	 * @param syncScheduleOffsetOverall the syncScheduleOffsetOverall to set
	 */
	public void setSyncScheduleOffsetOverall(String syncScheduleOffsetOverall) {
		this.syncScheduleOffsetOverall = syncScheduleOffsetOverall;
	}

	/**
	 * @return the syncConnectModeOverall
	 */
	public String getSyncConnectModeOverall() {
		return syncConnectModeOverall;
	}

	/**
	 * @param syncConnectModeOverall the syncConnectModeOverall to set
	 */
	public void setSyncConnectModeOverall(String syncConnectModeOverall) {
		this.syncConnectModeOverall = syncConnectModeOverall;
	}

	/**
	 * @return the syncCustomIconsOverall
	 */
	public String getSyncCustomIconsOverall() {
		return syncCustomIconsOverall;
	}

	/**
	 * @param syncCustomIconsOverall the syncCustomIconsOverall to set
	 */
	public void setSyncCustomIconsOverall(String syncCustomIconsOverall) {
		this.syncCustomIconsOverall = syncCustomIconsOverall;
	}
	
	/**
	 * @return the notificationOverall
	 */
	public String getNotificationOverall() {
		return notificationOverall;
	}

	/**
	 * @param notif the notificationOverall to set
	 */
	public void setNotificationOverall(String notif) {
		this.notificationOverall = notif;
	}
	
	/**
	 * @return the notificationAll
	 */
	public String getNotificationAll() {
		return notificationAll;
	}

	/**
	 * @param notif the notificationAll to set
	 */
	public void setNotificationAll(String notif) {
		this.notificationAll = notif;
	}

	/**
	 * @return the version
	 */
	public String getVersion() {
		return version;
	}

	/**
	 * @param version the version to set
	 */
	public void setVersion(String version) {
		this.version = version;
	}

	/**
	 * @return the eula
	 */
	public String getEula() {
		return eula;
	}

	/**
	 * @param eula the eula to set
	 */
	public void setEula(String eula) {
		this.eula = eula;
	}

	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}

	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}

	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}

	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	/**
	 * @return the extid
	 */
	public String getExtid() {
		return extid;
	}

	/**
	 * @return the widgetid
	 */
	public String getWidgetid() {
		return widgetid;
	}

	/**
	 * @param widgetid the widgetid to set
	 */
	public void setWidgetid(String widgetid) {
		this.widgetid = widgetid;
	}

	/**
	 * @param extid the extid to set
	 */
	public void setExtid(String extid) {
		this.extid = extid;
	}

	/**
	 * @return the keylck
	 */
	public String getKeyLck() {
		return keylck;
	}

	/**
	 * @param keylck the keylck to set
	 */
	public void setKeyLck(String keylck) {
		this.keylck = keylck;
	}
	
	/**
	 * @return the authUrl
	 */
	public String getAuthUrl() {
		return authUrl;
	}

	/**
	 * @param unlockurl the authUrl to set
	 */
	public void setAuthUrl(String unlockurl) {
		this.authUrl = unlockurl;
	}

	/**
	 * @return the authLogin
	 */
	public String getAuthLogin() {
		return authLogin;
	}

	/**
	 * @param unlocklogin the authLogin to set
	 */
	public void setAuthLogin(String unlocklogin) {
		this.authLogin = unlocklogin;
	}

	/**
	 * @return the authPwd
	 */
	public String getAuthPwd() {
		return authPwd;
	}

	/**
	 * @param unlockpwd the authPwd to set
	 */
	public void setAuthPwd(String unlockpwd) {
		this.authPwd = unlockpwd;
	}
	
	/**
	 * @return the authLoginOverall
	 */
	public String getAuthLoginOverall() {
		return authLoginOverall;
	}

	/**
	 * @param authLoginOverall the authLoginOverall to set
	 */
	public void setAuthLoginOverall(String authLoginOverall) {
		this.authLoginOverall = authLoginOverall;
	}

	/**
	 * @return the authPwdOverall
	 */
	public String getAuthPwdOverall() {
		return authPwdOverall;
	}

	/**
	 * @param authPwdOverall the authPwdOverall to set
	 */
	public void setAuthPwdOverall(String authPwdOverall) {
		this.authPwdOverall = authPwdOverall;
	}
	
	/**
	 * @return the authMode
	 */
	public String getAuthMode() {
		return authMode;
	}

	/**
	 * @param authMode the authMode to set
	 */
	public void setAuthMode(String authMode) {
		this.authMode = authMode;
	}

	/**
	 * @return the unlockVersion
	 */
	public String getUnlockVersion() {
		return unlockVersion;
	}

	/**
	 * @param unlockversion the unlockVersion to set
	 */
	public void setUnlockVersion(String unlockversion) {
		this.unlockVersion = unlockversion;
	}
	
	/**
	 * @return the membershipOverall
	 */
	public String getMembershipOverall() {
		return membershipOverall;
	}

	/**
	 * @param membershipOverall the membershipOverall to set
	 */
	public void setMembershipOverall(String membershipOverall) {
		this.membershipOverall = membershipOverall;
	}
	
	/**
	 * @return the membership
	 */
	public String getMembership() {
		return membership;
	}

	/**
	 * @param membership the membership to set
	 */
	public void setMembership(String membership) {
		this.membership = membership;
	}
	
	/**
	 * @return the resourceDirectory
	 */
	public String getResourceDirectory() {
		return resourceDirectory;
	}

	/**
	 * @param resourceDirectory the resourceDirectory to set
	 */
	public void setResourceDirectory(String resourceDirectory) {
		this.resourceDirectory = resourceDirectory;
	}
	
	/**
	 * @return the tmp
	 */
	public String getTmp() {
		return tmp;
	}

	/**
	 * @param tmp the tmp to set
	 */
	public void setTmp(String tmp) {
		this.tmp = tmp;
	}
	
	/**
	 * @return the tmpDecorator
	 */
	public TFileViewDecorator getTmpDecorator() {
		return tmpDecorator;
	}
}
