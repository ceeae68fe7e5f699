package alretor.s3anywhere.client.s3design;
import android.content.SharedPreferences;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import alretor.transfer.client.util.PBE;

/**
 * S3 Anywhere configuration
 **/
public class AndroidS3Conf extends S3Conf {
	
	public static final String TAG=AndroidS3Conf.class.getName();
	
	private List<String> aliases=null;
	
	/**
	 * Export to stream. Format 0=Properties, any other format=XML. An encryption level other than none impacts only the 'key' field.
	 **/
	public int exportAsStream(SharedPreferences preferences, OutputStream os, int format, String encryptionLevel)throws Exception
	{
		int items=0;
		List<String> tmpAliases=getAliases();
		if(os!=null && preferences!=null && aliases!=null && tmpAliases.size()>0)
		{
			String lastAlias=getCurrentAlias();
			try
			{
				Iterator<String> it = tmpAliases.iterator();
				// Entries are sorted so that global keys come first, then per-alias keys grouped by alias
				Properties props=new Properties(){
					@Override
					public synchronized Set<Map.Entry<Object, Object>> entrySet() {
						final TreeSet<Map.Entry<Object, Object>> sorted = new TreeSet<Map.Entry<Object, Object>>(
								new Comparator<Map.Entry<Object, Object>>() {
									@Override
									public int compare(Map.Entry<Object, Object> obj0, Map.Entry<Object, Object> obj1) {
										String key0 = (String) obj0.getKey();
										String key1 = (String) obj1.getKey();
										int cmp = key0.compareTo(key1);
										String als0 = getAlias(key0);
										String als1 = getAlias(key1);
										if(als0!=null && als1!=null)
										{
											cmp = als0.compareTo(als1);
											if(cmp==0)
											{
												cmp = key0.compareTo(key1);
											}
										}
										else if(als0!=null && als1==null)
										{
											cmp = 1;
										}
										else if(als0==null && als1!=null)
										{
											cmp = -1;
										}

										return cmp;
									}
									
									private String getAlias(String str)
									{
										String als=null;
										if(str!=null)
										{
											int inda = str.indexOf("[");
											int indb = str.lastIndexOf("]");
											if(inda!=-1 && indb!=-1 && indb>inda)
											{
												als = str.substring(inda+1,indb);
											}
										}										
										return als;
									}
									
								});
						sorted.addAll(super.entrySet());
						return Collections.unmodifiableSet(sorted);
					}
				};
				while(it.hasNext())
				{
					String alias = it.next();
					load(preferences,alias);
					String suffix="["+alias+"]";
						
					if(getKeyId()!=null && getKeyId().length()>0)
					{
						props.setProperty("s3.keyid"+suffix, getKeyId());
					}
	            	if(getKey()!=null && getKey().length()>0)
	            	{
	            		if(encryptionLevel!=null && !encryptionLevel.equalsIgnoreCase("none"))
	            		{
	            			props.setProperty("s3.key"+suffix,encodePBE(getKey()));
	            		}
	            		else
	            		{
	            			props.setProperty("s3.key"+suffix,getKey());
	            		}
	            	}
	            	if(getBucket()!=null && getBucket().length()>0)
	            	{
	            		props.setProperty("s3.bucket"+suffix, getBucket());
	            	}
	            	if(getBucketCreation()!=null && getBucketCreation().length()>0)
	            	{
	            		props.setProperty("s3.bucketcreation"+suffix, getBucketCreation());
	            	}
	            	if(getLocation()!=null && getLocation().length()>0)
	            	{
	            		props.setProperty("s3.bucketlocation"+suffix, getLocation());
	            	}
	            	if(getAcl()!=null && getAcl().length()>0)
	            	{
	            		props.setProperty("s3.acl"+suffix, getAcl());
	            	}
	            	if(getUrl()!=null && getUrl().length()>0)
	            	{
	            		props.setProperty("s3.url"+suffix, getUrl());
	            	}
	            	if(getPolicy()!=null && getPolicy().length()>0)
	            	{
	            		props.setProperty("s3.policy"+suffix, getPolicy());
	            	}
	            	if(getSignature()!=null && getSignature().length()>0)
	            	{
	            		props.setProperty("s3.signature"+suffix, getSignature());
	            	}
	            	if(getResume()!=null && getResume().length()>0)
	            	{
	            		props.setProperty("s3.resume"+suffix, getResume());
	            	}
	            	if(getRetry()!=null && getRetry().length()>0)
	            	{
	            		props.setProperty("s3.retry"+suffix, getRetry());
	            	}
	            	if(getSecurityLevel()!=null && getSecurityLevel().length()>0)
	            	{
	            		props.setProperty("s3.security.level"+suffix, getSecurityLevel());
	            	}
	            	if(getDeliveryPolicy()!=null && getDeliveryPolicy().length()>0)
	            	{
	            		props.setProperty("s3.delivery.policy"+suffix, getDeliveryPolicy());
	            	}
	            	if(getUploadQuota()!=null && getUploadQuota().length()>0)
	            	{
	            		props.setProperty("s3.upload.quota"+suffix, getUploadQuota());
	            	}
	            	if(getSecurityCategories()!=null && getSecurityCategories().length()>0)
	            	{
	            		props.setProperty("s3.security.categories"+suffix, getSecurityCategories());
	            	}
	            	if(getSecurityAuthorizationStatus()!=null && getSecurityAuthorizationStatus().length()>0)
	            	{
	            		props.setProperty("s3.security.authorizationstatus"+suffix, getSecurityAuthorizationStatus());
	            	}
	            	if(getAppCategoryOnInstall()!=null && getAppCategoryOnInstall().length()>0)
	            	{
	            		props.setProperty("s3.category.install"+suffix, getAppCategoryOnInstall());
	            	}
	            	if(getLocalDirectory()!=null && getLocalDirectory().length()>0)
	            	{
	            		props.setProperty("s3.localdir"+suffix, getLocalDirectory());
	            	}
	            	if(getLocalRelativeDirectory()!=null && getLocalRelativeDirectory().length()>0)
	            	{
	            		props.setProperty("s3.localdir.relative"+suffix, getLocalRelativeDirectory());
	            	}
	            	if(getRemoteDirectory()!=null && getRemoteDirectory().length()>0)
	            	{
	            		props.setProperty("s3.remotedir"+suffix, getRemoteDirectory());
	            	}
	            	if(getStorageClass()!=null && getStorageClass().length()>0)
	            	{
	            		props.setProperty("s3.storageclass"+suffix, getStorageClass());
	            	}
	            	if(getServerEncryption()!=null && getServerEncryption().length()>0)
	            	{
	            		props.setProperty("s3.serverencryption"+suffix, getServerEncryption());
	            	}
	            	if(getServerEncryptionCustom()!=null && getServerEncryptionCustom().length()>0)
	            	{
	            		props.setProperty("s3.serverencryption.custom"+suffix, getServerEncryptionCustom());
	            	}
	            	if(getVirtualHost()!=null && getVirtualHost().length()>0)
	            	{
	            		props.setProperty("s3.virtualhost"+suffix, getVirtualHost());
	            	}
	            	if(getV4Signature()!=null && getV4Signature().length()>0)
	            	{
	            		props.setProperty("s3.signaturev4"+suffix, getV4Signature());
	            	}
					if(getSyncType()!=null && getSyncType().length()>0)
					{
						props.setProperty("s3.sync.type"+suffix, getSyncType());
					}
	            	if(getSyncRemoteDirectory()!=null && getSyncRemoteDirectory().length()>0)
	            	{
	            		props.setProperty("s3.sync.remotedir"+suffix, getSyncRemoteDirectory());
	            	}
	            	if(getSyncLocalDirectory()!=null && getSyncLocalDirectory().length()>0)
	            	{
	            		props.setProperty("s3.sync.localdir"+suffix, getSyncLocalDirectory());
	            	}
					if(getSyncLocalRelativeDirectory()!=null && getSyncLocalRelativeDirectory().length()>0)
					{
						props.setProperty("s3.sync.localdir.relative"+suffix, getSyncLocalRelativeDirectory());
					}
  	            	if(getSyncConnectMode()!=null && getSyncConnectMode().length()>0)
	            	{
	            		props.setProperty("s3.sync.connectmode"+suffix, getSyncConnectMode());
	            	}
  	            	if(getSyncBrowserMode()!=null && getSyncBrowserMode().length()>0)
	            	{
	            		props.setProperty("s3.sync.browsermode"+suffix, getSyncBrowserMode());
	            	}
  	            	if(getSyncCustomIcons()!=null && getSyncCustomIcons().length()>0)
	            	{
	            		props.setProperty("s3.sync.customicons"+suffix, getSyncCustomIcons());
	            	}
  	            	if(getNotification()!=null && getNotification().length()>0)
	            	{
	            		props.setProperty("s3.notification"+suffix, getNotification());
	            	}
	            	if(getSyncExcludeRemoteDirectory()!=null && getSyncExcludeRemoteDirectory().size()>0)
	            	{
	            		props.setProperty("s3.sync.remotedir.excludes"+suffix, serializeFileList(getSyncExcludeRemoteDirectory()));
	            	}
	            	if(getSyncExcludeLocalDirectory()!=null && getSyncExcludeLocalDirectory().size()>0)
	            	{
	            		props.setProperty("s3.sync.localdir.excludes"+suffix, serializeFileList(getSyncExcludeLocalDirectory()));
	            	}
					if(getSyncIncludeDirectories()!=null && getSyncIncludeDirectories().length()>0)
					{
	            		props.setProperty("s3.sync.includedirectories"+suffix, getSyncIncludeDirectories());
					}
					if(getSyncDeleteDiscrepancies()!=null && getSyncDeleteDiscrepancies().length()>0)
					{
						props.setProperty("s3.sync.deletediscrepancies"+suffix, getSyncDeleteDiscrepancies());
					}
	            	if(getSyncNetwork()!=null && getSyncNetwork().length()>0)
	            	{
	            		props.setProperty("s3.sync.network"+suffix, getSyncNetwork());
	            	}
	            	if(getSyncPower()!=null && getSyncPower().length()>0)
	            	{
	            		props.setProperty("s3.sync.power"+suffix, getSyncPower());
	            	}
	            	if(getSyncSchedule()!=null && getSyncSchedule().length()>0)
	            	{
	            		props.setProperty("s3.sync.schedule"+suffix, getSyncSchedule());
	            	}
	            	if(getSyncScheduleOffset()!=null && getSyncScheduleOffset().length()>0)
	            	{
	            		props.setProperty("s3.sync.schedule.offset"+suffix, getSyncScheduleOffset());
	            	}
					if(getSyncLastDate()!=null && getSyncLastDate().length()>0)
					{
						props.setProperty("s3.sync.last.date"+suffix, getSyncLastDate());
					}
					if(getExtid()!=null && getExtid().length()>0)
					{
						props.setProperty("s3.ext.id"+suffix, getExtid());
					}
					if(getWidgetid()!=null && getWidgetid().length()>0)
					{
						props.setProperty("s3.widget.id"+suffix, getWidgetid());
					}
					if(getAuthUrl()!=null && getAuthUrl().length()>0)
					{
						props.setProperty("s3.auth.url"+suffix, getAuthUrl());
					}
					if(getAuthLogin()!=null && getAuthLogin().length()>0)
					{
						props.setProperty("s3.auth.login"+suffix, getAuthLogin());
					}
					if(getAuthPwd()!=null && getAuthPwd().length()>0)
					{
						props.setProperty("s3.auth.pwd"+suffix, getAuthPwd());
					}
					if(getResourceDirectory()!=null && getResourceDirectory().length()>0)
					{
						props.setProperty("s3.resourcesdir"+suffix, getResourceDirectory());
					}
					if(getMembership()!=null && getMembership().length()>0)
					{
						props.setProperty("s3.membership"+suffix, getMembership());
					}

	            	items++;
				}
				
            	if(getTip()!=null && getTip().length()>0)
              	{
              	    props.setProperty("s3.tip", getTip());
              	}
            	if(getFontscale()!=null && getFontscale().length()>0)
              	{
              	    props.setProperty("s3.fontscale", getFontscale());
              	}
              	if(getLayout()!=null && getLayout().length()>0)
              	{
              	    props.setProperty("s3.layout", getLayout());
              	}
              	if(getHiddenFile()!=null && getHiddenFile().length()>0)
              	{
              	    props.setProperty("s3.hiddenfile", getHiddenFile());
              	}
              	if(getForceSSL()!=null && getForceSSL().length()>0)
              	{
              	    props.setProperty("s3.forcessl", getForceSSL());
              	}
              	if(getHomeDir()!=null && getHomeDir().length()>0)
              	{
              	    props.setProperty("s3.homedir", getHomeDir());
              	}
              	if(getCpExtension()!=null && getCpExtension().length()>0)
              	{
              	    props.setProperty("s3.cpextension", getCpExtension());
              	}
              	if(getTransferWakeLock()!=null && getTransferWakeLock().length()>0)
              	{
              	    props.setProperty("s3.transfer.wakelock", getTransferWakeLock());
              	}
				if(getSyncNetworkOverall()!=null && getSyncNetworkOverall().length()>0)
				{
					props.setProperty("s3.sync.network.overall", getSyncNetworkOverall());
				}
              	if(getSyncPowerOverall()!=null && getSyncPowerOverall().length()>0)
              	{
              	    props.setProperty("s3.sync.power.overall", getSyncPowerOverall());
              	}
              	if(getSyncScheduleOverall()!=null && getSyncScheduleOverall().length()>0)
              	{
              	    props.setProperty("s3.sync.schedule.overall", getSyncScheduleOverall());
              	}
				if(getSyncScheduleOffsetOverall()!=null && getSyncScheduleOffsetOverall().length()>0)
				{
					props.setProperty("s3.sync.schedule.offset.overall", getSyncScheduleOffsetOverall());
				}
				if(getMembershipOverall()!=null && getMembershipOverall().length()>0)
				{
					props.setProperty("s3.membership.overall", getMembershipOverall());
				}
              	if(getSyncConnectModeOverall()!=null && getSyncConnectModeOverall().length()>0)
              	{
              	    props.setProperty("s3.sync.connectmode.overall", getSyncConnectModeOverall());
              	}
              	if(getSyncCustomIconsOverall()!=null && getSyncCustomIconsOverall().length()>0)
              	{
              	    props.setProperty("s3.sync.customicons.overall", getSyncCustomIconsOverall());
              	}
              	if(getNotificationOverall()!=null && getNotificationOverall().length()>0)
              	{
              	    props.setProperty("s3.notification.overall", getNotificationOverall());
              	}
              	if(getNotificationAll()!=null && getNotificationAll().length()>0)
              	{
              	    props.setProperty("s3.notification.all", getNotificationAll());
              	}
				if(getAuthLoginOverall()!=null && getAuthLoginOverall().length()>0)
				{
					props.setProperty("s3.auth.login.overall", getAuthLoginOverall());
				}
				if(getAuthPwdOverall()!=null && getAuthPwdOverall().length()>0)
				{
					props.setProperty("s3.auth.pwd.overall", getAuthPwdOverall());
				}
				if(getSyncReport()!=null && getSyncReport().length()>0)
				{
					props.setProperty("s3.sync.report", getSyncReport());
				}
				if(getSyncCriteria()!=null && getSyncCriteria().length()>0)
				{
					props.setProperty("s3.sync.criteria", getSyncCriteria());
				}
				if(getSAFOpenMode()!=null && getSAFOpenMode().length()>0)
				{
					props.setProperty("s3.saf.openmode", getSAFOpenMode());
				}
				if(getLanguage()!=null && getLanguage().length()>0)
				{
					props.setProperty("s3.language", getLanguage());
				}
              	if(getVersion()!=null && getVersion().length()>0)
              	{
              	    props.setProperty("s3.version", getVersion());
              	}
              	if(getUnlockVersion()!=null && getUnlockVersion().length()>0)
              	{
              	    props.setProperty("s3.unlockversion", getUnlockVersion());
              	}
              	if(getEula()!=null && getEula().length()>0)
              	{
              	    props.setProperty("s3.eula", getEula());
              	}
              	if(getRemovedExtid()!=null && getRemovedExtid().size()>0)
              	{
              	    props.setProperty("s3.removedextid", serializeFileList(getRemovedExtid()));
              	}
              	props.setProperty("s3.aliases", convertListToString(getAliases()));
            	props.setProperty("s3.alias",getCurrentAlias());            				
            	props.setProperty("encryption.level",encryptionLevel);
            	
            	String comment="S3Anywhere 2.4 configuration dumped on "+new Date();
            	if(format == 0)
            	{
            		props.store(os,comment);
            	}
            	else
            	{
            		props.storeToXML(os,comment,"UTF8");
            	}
			}
			finally
			{
				if(lastAlias!=null)
				{
					load(preferences,lastAlias);
				}
			}
		}
		return items;
	}
	
    private final String encrypt(String str)
    {
    	String encrypted=str;
        if(str!=null && str.length()>0)
        {
        	try
        	{
        		encrypted=encodePBE(str);            		
        	}
        	catch(Exception e)
        	{
        		LogHelper.w(TAG, e.getMessage(), e);
        	}            		
        }
    	return encrypted;
    }
    
    private String encodePBE(String str) throws Exception
    {
    	String export=null;
    	if(str!=null)
    	{
    		byte[] buffer = str.getBytes("UTF8");
            PBE pbe = new PBE(null);
            export=Conf.PBEBEGIN+PBE.bytesToHexString(pbe.cipher(null, buffer, 0, buffer.length))+Conf.PBEEND;
    	}
    	return export;
    } 
    
    private final String decrypt(String str)
    {
       	String decrypted=str;
        if(str!=null)
        {
        	try
        	{
        		decrypted=decodePBE(str);
        	}
        	catch(Exception e)
        	{
        		LogHelper.w(TAG, e.getMessage(), e);
        	}
        }
    	return decrypted;
    }

	private String decodePBE(String str) throws Exception
	{
		String plainStr=str;
		if(str!=null && str.startsWith(Conf.PBEBEGIN) && str.endsWith(Conf.PBEEND))
		{
    	    PBE pbe = new PBE(null);
			byte[] crypted1=pbe.hexStringToBytes(str.substring(1,str.length()-1));
			byte[] decoded=pbe.decipher(null, crypted1,0, crypted1.length);
			if(decoded!=null)
    		{
    	    	plainStr=new String(decoded, "UTF8");
    		}
		}
		return plainStr;
	} 
}
