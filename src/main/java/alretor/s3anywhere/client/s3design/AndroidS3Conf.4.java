package alretor.s3anywhere.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.PreferencesHelper;

/*
 * Saves, updates and removes the S3 configuration stored in Android shared preferences,
 * including per-alias entries.
 */
public class AndroidS3Conf extends S3Conf {
	/**
	 * Must be set before save, update or remove run, since every stored value passes through it.
	 */
	private PreferencesHelper helper = null;
	/**
	 * Null or empty means the unsuffixed default entry. Otherwise it becomes the "[alias]" suffix
	 * on per-alias keys.
	 */
	private String currentAlias = null;
	
	/**
	 * Writes every field to preferences. A non-empty currentAlias selects the per-alias key set,
	 * e.g. alias "work" gives "s3.bucket[work]". A null or empty alias writes the unsuffixed
	 * default keys. Returns true only because preferences was non-null; the commit result is not
	 * checked.
	 */
	public boolean save(SharedPreferences preferences) {
		boolean ret=false;
		if(preferences!=null){
			String suffix="";
			// A non-null result from isAliasAvailable means the alias is already listed. That
			// check keeps the alias list free of duplicates across repeated saves.
			if(this.currentAlias!=null && this.currentAlias.length()>0){
				suffix="["+this.currentAlias+"]";
				String tmp_alias=isAliasAvailable(this.currentAlias);
				if(tmp_alias==null){
					this.getAliases().add(this.currentAlias);
				}
			}
			SharedPreferences.Editor editor = preferences.edit();
			// Secret fields pass through encrypt before encode. Anything reading them back has to
			// decode first and then decrypt, in reverse order.
			editor.putString("s3.keyid"+suffix, helper.encode(encrypt(this.getKeyId()))); 
			editor.putString("s3.key"+suffix, helper.encode(encrypt(this.getKey()))); 
			editor.putString("s3.bucket"+suffix, helper.encode(this.getBucket())); 
			editor.putString("s3.bucketcreation"+suffix, helper.encode(this.getBucketCreation())); 
			editor.putString("s3.bucketlocation"+suffix, helper.encode(this.getLocation())); 
			editor.putString("s3.acl"+suffix, helper.encode(this.getAcl())); 
			editor.putString("s3.url"+suffix, helper.encode(this.getUrl())); 
			editor.putString("s3.policy"+suffix, helper.encode(this.getPolicy())); 
			editor.putString("s3.signature"+suffix, helper.encode(this.getSignature())); 
			editor.putString("s3.localdir"+suffix, helper.encode(this.getLocalDirectory())); 
			editor.putString("s3.localdir.relative"+suffix, helper.encode(this.getLocalRelativeDirectory()));
			editor.putString("s3.remotedir"+suffix, helper.encode(this.getRemoteDirectory())); 
			editor.putString("s3.resume"+suffix, helper.encode(this.getResume())); 
			editor.putString("s3.retry"+suffix, helper.encode(this.getRetry()));
			editor.putString("s3.security.level"+suffix, helper.encode(this.getSecurityLevel()));
			editor.putString("s3.delivery.policy"+suffix, helper.encode(this.getDeliveryPolicy()));
			editor.putString("s3.upload.quota"+suffix, helper.encode(this.getUploadQuota()));
			editor.putString("s3.security.categories"+suffix, helper.encode(this.getSecurityCategories()));
			editor.putString("s3.category.install"+suffix, helper.encode(this.getAppCategoryOnInstall()));
			editor.putString("s3.security.authorizationstatus"+suffix, helper.encode(this.getSecurityAuthorizationStatus()));
			editor.putString("s3.storageclass"+suffix, helper.encode(this.getStorageClass()));
			editor.putString("s3.serverencryption"+suffix, helper.encode(this.getServerEncryption()));
			editor.putString("s3.serverencryption.custom"+suffix, helper.encode(encrypt(this.getServerEncryptionCustom())));
			editor.putString("s3.virtualhost"+suffix, helper.encode(this.getVirtualHost()));
			editor.putString("s3.signaturev4"+suffix, helper.encode(this.getV4Signature()));
			editor.putString("s3.sync.type"+suffix, helper.encode(this.getSyncType()));
			editor.putString("s3.sync.remotedir"+suffix, helper.encode(this.getSyncRemoteDirectory()));
			editor.putString("s3.sync.localdir"+suffix, helper.encode(this.getSyncLocalDirectory())); 
			editor.putString("s3.sync.localdir.relative"+suffix, helper.encode(this.getSyncLocalRelativeDirectory()));
			editor.putString("s3.sync.connectmode"+suffix, helper.encode(this.getSyncConnectMode()));
			editor.putString("s3.sync.browsermode"+suffix, helper.encode(this.getSyncBrowserMode()));
			editor.putString("s3.sync.customicons"+suffix, helper.encode(this.getSyncCustomIcons()));	
			editor.putString("s3.notification"+suffix, helper.encode(this.getNotification()));
			editor.putString("s3.sync.remotedir.excludes"+suffix, helper.encode(this.serializeFileList(this.getSyncExcludeRemoteDirectory())));
			editor.putString("s3.sync.localdir.excludes"+suffix, helper.encode(this.serializeFileList(this.getSyncExcludeLocalDirectory())));
			editor.putString("s3.sync.includedirectories"+suffix, helper.encode(this.getSyncIncludeDirectories()));
			editor.putString("s3.sync.deletediscrepancies"+suffix, helper.encode(this.getSyncDeleteDiscrepancies())); 
			editor.putString("s3.sync.network"+suffix, helper.encode(this.getSyncNetwork()));
			editor.putString("s3.sync.power"+suffix, helper.encode(this.getSyncPower()));
			editor.putString("s3.sync.schedule"+suffix, helper.encode(this.getSyncSchedule()));
			editor.putString("s3.sync.schedule.offset"+suffix, helper.encode(this.getSyncScheduleOffset())); 
			editor.putString("s3.sync.last.date"+suffix, helper.encode(this.getSyncLastDate()));
			editor.putString("s3.ext.id"+suffix, helper.encode(this.getExtid())); 	
			editor.putString("s3.widget.id"+suffix, helper.encode(this.getWidgetid()));
			editor.putString("s3.auth.url"+suffix, helper.encode(this.getAuthUrl()));
			editor.putString("s3.auth.login"+suffix, helper.encode(this.getAuthLogin()));
			editor.putString("s3.auth.pwd"+suffix, helper.encode(this.getAuthPwd()));
			editor.putString("s3.resourcesdir"+suffix, helper.encode(this.getResourceDirectory())); 
			editor.putString("s3.membership"+suffix, helper.encode(this.getMembership()));
			// Keys from here on never carry the alias suffix. They are shared by all aliases, so
			// saving any alias overwrites them with this object's current values.
			editor.putString("s3.tip", helper.encode(this.getTip())); 
			editor.putString("s3.fontscale", helper.encode(this.getFontscale())); 
			editor.putString("s3.layout", helper.encode(this.getLayout()));
			editor.putString("s3.hiddenfile", helper.encode(this.getHiddenFile()));
			editor.putString("s3.forcessl", helper.encode(this.getForceSSL()));
			editor.putString("s3.homedir", helper.encode(this.getHomeDir()));
			editor.putString("s3.cpextension", helper.encode(this.getCpExtension()));
			editor.putString("s3.sync.report", helper.encode(this.getSyncReport()));
			editor.putString("s3.sync.criteria", helper.encode(this.getSyncCriteria()));
			editor.putString("s3.language", helper.encode(this.getLanguage()));
			editor.putString("s3.saf.openmode", helper.encode(this.getSAFOpenMode()));
			editor.putString("s3.transfer.wakelock", helper.encode(this.getTransferWakeLock()));
			editor.putString("s3.sync.network.overall", helper.encode(this.getSyncNetworkOverall()));
			editor.putString("s3.sync.power.overall", helper.encode(this.getSyncPowerOverall()));
			editor.putString("s3.sync.schedule.overall", helper.encode(this.getSyncScheduleOverall()));
			editor.putString("s3.sync.schedule.offset.overall", helper.encode(this.getSyncScheduleOffsetOverall()));
			editor.putString("s3.sync.connectmode.overall", helper.encode(this.getSyncConnectModeOverall())); 
			editor.putString("s3.sync.customicons.overall", helper.encode(this.getSyncCustomIconsOverall()));	
			editor.putString("s3.notification.overall", helper.encode(this.getNotificationOverall()));
			editor.putString("s3.notification.all", helper.encode(this.getNotificationAll()));
			editor.putString("s3.membership.overall", helper.encode(this.getMembershipOverall()));
			editor.putString("s3.auth.login.overall", helper.encode(this.getAuthLoginOverall()));
			editor.putString("s3.auth.pwd.overall", helper.encode(encrypt(this.getAuthPwdOverall())));
			editor.putString("s3.version", helper.encode(this.getVersion())); 
			editor.putString("s3.unlockversion", helper.encode(this.getUnlockVersion()));
			editor.putString("s3.eula", helper.encode(this.getEula()));
			editor.putString("s3.uid", helper.encode(this.getUid()));
			editor.putString("s3.uuid", helper.encode(this.getUuid()));
			editor.putString("s3.keylck", helper.encode(this.getKeyLck()));
			editor.putString("s3.removedextid", helper.encode(this.serializeFileList(this.getRemovedExtid()))); 
			// The alias list is stored as a plain string without helper.encode. update reads it
			// back with convertStringToList and applies no decode.
			editor.putString("s3.aliases", this.convertListToString(this.getAliases()));
			// Written raw like the alias list, not through helper.encode.
			editor.putString("s3.alias", this.getCurrentAlias());
			// commit writes synchronously on the calling thread, so the values are stored once
			// this returns.
			editor.commit();
			ret=true;
		}
		return ret;
	}

	/**
	 * Imports every alias named in props under "s3.aliases" and saves each one in turn into
	 * preferences. Returns true whenever both arguments are non-null, even if no alias was listed.
	 */
	public boolean update(SharedPreferences preferences, Properties props){
		boolean ret=false;		
		if(preferences!=null && props!=null){
			// A missing "s3.aliases" entry is passed on as an empty string rather than null.
			List<String> tmp_aliases=this.convertStringToList(props.getProperty("s3.aliases", ""));
			for (Iterator<String> it = tmp_aliases.iterator(); it.hasNext();) {
				String tmp_als=it.next();
				// Setting currentAlias makes save write under this alias and add it to the alias
				// list if it is new. After the loop it stays on the last imported alias.
				this.currentAlias=tmp_als;
				String suffix="["+this.currentAlias+"]";
				// A key absent from props reaches decode as an empty string, so the setter still
				// runs and the field is overwritten rather than kept.
				this.setKeyId(decrypt(helper.decode(props.getProperty("s3.keyid"+suffix, ""))));
				this.setKey(decrypt(helper.decode(props.getProperty("s3.key"+suffix, ""))));
				this.setBucket(helper.decode(props.getProperty("s3.bucket"+suffix, "")));
				this.setBucketCreation(helper.decode(props.getProperty("s3.bucketcreation"+suffix, "")));
				this.setLocation(helper.decode(props.getProperty("s3.bucketlocation"+suffix, "")));
				this.setAcl(helper.decode(props.getProperty("s3.acl"+suffix, "")));
				this.setUrl(helper.decode(props.getProperty("s3.url"+suffix, "")));
				this.setPolicy(helper.decode(props.getProperty("s3.policy"+suffix, "")));
				this.setSignature(helper.decode(props.getProperty("s3.signature"+suffix, "")));
				this.setLocalDirectory(helper.decode(props.getProperty("s3.localdir"+suffix, "")));
				this.setLocalRelativeDirectory(helper.decode(props.getProperty("s3.localdir.relative"+suffix, "")));
				this.setRemoteDirectory(helper.decode(props.getProperty("s3.remotedir"+suffix, "")));
				this.setResume(helper.decode(props.getProperty("s3.resume"+suffix, "")));
				this.setRetry(helper.decode(props.getProperty("s3.retry"+suffix, "")));
				this.setSecurityLevel(helper.decode(props.getProperty("s3.security.level"+suffix, "")));
				this.setDeliveryPolicy(helper.decode(props.getProperty("s3.delivery.policy"+suffix, "")));
				this.setUploadQuota(helper.decode(props.getProperty("s3.upload.quota"+suffix, "")));
				this.setSecurityCategories(helper.decode(props.getProperty("s3.security.categories"+suffix, "")));
				this.setAppCategoryOnInstall(helper.decode(props.getProperty("s3.category.install"+suffix, "")));
				this.setSecurityAuthorizationStatus(helper.decode(props.getProperty("s3.security.authorizationstatus"+suffix, "")));
				this.setStorageClass(helper.decode(props.getProperty("s3.storageclass"+suffix, "")));
				this.setServerEncryption(helper.decode(props.getProperty("s3.serverencryption"+suffix, "")));
				this.setServerEncryptionCustom(helper.decode(props.getProperty("s3.serverencryption.custom"+suffix, ""))); 
				this.setVirtualHost(helper.decode(props.getProperty("s3.virtualhost"+suffix, "")));
				this.setV4Signature(helper.decode(props.getProperty("s3.signaturev4"+suffix, "")));
				this.setSyncType(helper.decode(props.getProperty("s3.sync.type"+suffix, "")));
				this.setSyncRemoteDirectory(helper.decode(props.getProperty("s3.sync.remotedir"+suffix, "")));
				this.setSyncLocalDirectory(helper.decode(props.getProperty("s3.sync.localdir"+suffix, "")));	
				this.setSyncLocalRelativeDirectory(helper.decode(props.getProperty("s3.sync.localdir.relative"+suffix, "")));
				this.setSyncConnectMode(helper.decode(props.getProperty("s3.sync.connectmode"+suffix, "")));
				this.setSyncBrowserMode(helper.decode(props.getProperty("s3.sync.browsermode"+suffix, "")));
				this.setSyncCustomIcons(helper.decode(props.getProperty("s3.sync.customicons"+suffix, "")));
				this.setNotification(helper.decode(props.getProperty("s3.notification"+suffix, "")));
				this.setSyncExcludeRemoteDirectory(this.deserializeFileList(helper.decode(props.getProperty("s3.sync.remotedir.excludes"+suffix, ""))));
				this.setSyncExcludeLocalDirectory(this.deserializeFileList(helper.decode( props.getProperty("s3.sync.localdir.excludes"+suffix, ""))));
				this.setSyncIncludeDirectories(helper.decode(props.getProperty("s3.sync.includedirectories"+suffix, "")));
				this.setSyncDeleteDiscrepancies(helper.decode(props.getProperty("s3.sync.deletediscrepancies"+suffix, "")));
				this.setSyncNetwork(helper.decode(props.getProperty("s3.sync.network"+suffix, "")));
				this.setSyncPower(helper.decode(props.getProperty("s3.sync.power"+suffix, "")));
				this.setSyncSchedule(helper.decode(props.getProperty("s3.sync.schedule"+suffix, "")));
				this.setSyncScheduleOffset(helper.decode(props.getProperty("s3.sync.schedule.offset"+suffix, "")));
				this.setSyncLastDate(helper.decode(props.getProperty("s3.sync.last.date"+suffix, "")));
				this.setExtid(helper.decode(props.getProperty("s3.ext.id"+suffix, "")));		
				this.setWidgetid(helper.decode(props.getProperty("s3.widget.id"+suffix, "")));
				this.setAuthUrl(helper.decode(props.getProperty("s3.auth.url"+suffix, "")));
				this.setAuthLogin(helper.decode(props.getProperty("s3.auth.login"+suffix, "")));
				this.setAuthPwd(helper.decode(props.getProperty("s3.auth.pwd"+suffix, "")));
				this.setResourceDirectory(helper.decode(props.getProperty("s3.resourcesdir"+suffix, "")));
				this.setMembership(helper.decode(props.getProperty("s3.membership"+suffix, "")));
				// These three keys are read without the suffix, so every pass sets the same
				// values.
				this.setUid(helper.decode(props.getProperty("s3.uid", "")));
				this.setUuid(helper.decode(props.getProperty("s3.uuid", "")));
				this.setKeyLck(helper.decode(props.getProperty("s3.keylck", "")));
				// Each pass saves the whole object, including the shared keys. Fields not assigned
				// in this loop keep their earlier values and are written again on every pass.
				this.save(preferences);
			}
			ret=true;
		}
		return ret;
	}

	// Not implemented: always returns false
	public boolean removeContent(Context ctx) {
		return false;
	}

	/**
	 * Deletes only the key set of the current alias, or the unsuffixed default set when
	 * currentAlias is null or empty. Shared keys such as "s3.version" are left in place.
	 */
	public boolean remove(SharedPreferences preferences, boolean addToRemoveHistory, Context ctx) {
		boolean ret=false;
		if(preferences!=null){
			String suffix="";
			if(this.currentAlias!=null && this.currentAlias.length()>0){
				suffix="["+this.currentAlias+"]";
				// The stored form returned here is what gets removed from the list, not
				// currentAlias itself.
				String tmp_alias=isAliasAvailable(this.currentAlias);
				if(tmp_alias!=null){
					this.getAliases().remove(tmp_alias);
				}
			}
			SharedPreferences.Editor editor = preferences.edit();
			editor.remove("s3.keyid"+suffix); 
			editor.remove("s3.key"+suffix); 
			editor.remove("s3.bucket"+suffix); 
			editor.remove("s3.bucketcreation"+suffix); 
			editor.remove("s3.bucketlocation"+suffix); 
			editor.remove("s3.acl"+suffix); 
			editor.remove("s3.url"+suffix); 
			editor.remove("s3.policy"+suffix); 
			editor.remove("s3.signature"+suffix); 
			editor.remove("s3.localdir"+suffix); 
			editor.remove("s3.localdir.relative"+suffix); 
			editor.remove("s3.remotedir"+suffix); 
			editor.remove("s3.signature"+suffix); 
			editor.remove("s3.resume"+suffix); 
			editor.remove("s3.retry"+suffix); 
			editor.remove("s3.security.level"+suffix); 
			editor.remove("s3.delivery.policy"+suffix); 
			editor.remove("s3.upload.quota"+suffix); 
			editor.remove("s3.security.categories"+suffix); 
			editor.remove("s3.category.install"+suffix); 
			editor.remove("s3.security.authorizationstatus"+suffix); 
			editor.remove("s3.sync.type"+suffix);
            editor.remove("s3.storageclass"+suffix);
            editor.remove("s3.serverencryption"+suffix);
            editor.remove("s3.serverencryption.custom"+suffix);
            editor.remove("s3.virtualhost"+suffix);
            editor.remove("s3.signaturev4"+suffix);
			editor.remove("s3.sync.remotedir"+suffix);
			editor.remove("s3.sync.localdir"+suffix); 
			editor.remove("s3.sync.localdir.relative"+suffix);
			editor.remove("s3.sync.connectmode"+suffix);
			editor.remove("s3.sync.browsermode"+suffix);
			editor.remove("s3.sync.customicons"+suffix);	
			editor.remove("s3.notification"+suffix); 
			editor.remove("s3.sync.remotedir.excludes"+suffix); 
			editor.remove("s3.sync.localdir.excludes"+suffix); 
			editor.remove("s3.sync.includedirectories"+suffix); 
			editor.remove("s3.sync.deletediscrepancies"+suffix); 
			editor.remove("s3.sync.network"+suffix); 
			editor.remove("s3.sync.power"+suffix); 
			editor.remove("s3.sync.schedule"+suffix); 
			editor.remove("s3.sync.schedule.offset"+suffix); 
			editor.remove("s3.sync.last.date"+suffix);
			editor.remove("s3.ext.id"+suffix); 	
			editor.remove("s3.widget.id"+suffix);
			editor.remove("s3.auth.url"+suffix);
			editor.remove("s3.auth.login"+suffix);
			editor.remove("s3.auth.pwd"+suffix);
			editor.remove("s3.resourcesdir"+suffix); 
			editor.remove("s3.membership"+suffix);
			// Rewritten from the in-memory list; this method does not change that list.
			editor.putString("s3.removedextid", helper.encode(this.serializeFileList(this.getRemovedExtid()))); 
			editor.putString("s3.aliases", this.convertListToString(this.getAliases()));
			// The last remaining alias becomes the selected one. When none remain, the selection
			// is an empty string, never null.
			String lastAlias="";
			if(this.getAliases().size()>0){
				lastAlias=(String) this.getAliases().get(this.getAliases().size()-1);
			}
			// This changes only the stored selection; this object's currentAlias is not updated
			// here.
			editor.putString("s3.alias", lastAlias);
			editor.commit();
			ret=true;
		}
		return ret;
	}

	// Shared preferences remove all
	public boolean removeAll(SharedPreferences preferences) {
		boolean ret=false;
		if(preferences!=null){
			SharedPreferences.Editor editor = preferences.edit();
			// Drops every key in this preferences file: all aliases, the alias list and the shared
			// settings, not just this object's entry.
			editor.clear();
			editor.commit();
			ret=true;
		}
		return ret;
	}
}
