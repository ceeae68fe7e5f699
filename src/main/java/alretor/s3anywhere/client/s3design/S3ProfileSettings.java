/*
 * Holds one S3 connection profile plus the app-wide settings on top of S3Config, and persists them
 * to Android SharedPreferences. Several profiles share one preferences file. Per-profile values
 * sit under keys ending in "[alias]", app-wide values under bare keys, and "s3.aliases" and
 * "s3.alias" hold the comma-joined profile list and the selected profile. load(prefs, alias) fills
 * the fields from one profile and save(prefs) writes them back, passing most values through the
 * SecureSettings codec; the access key id, secret key, customer key and overall auth password are
 * also PBE-encrypted and wrapped in braces. Methods that walk all profiles load each alias in turn
 * into this same instance, then reload the previously selected alias in a finally block. Import
 * and export move profiles between that store and Properties text or XML streams.
 */
package alretor.s3anywhere.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;

import app.s3.config.S3Config;
import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.PbeCipher;
import app.crypto.SecureSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileNameFilter;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;

public class S3ProfileSettings extends S3Config implements Serializable
{

  /**
   * Logging tag passed to Logger; it is the fully qualified class name.
   */
  public static final String TAG = S3ProfileSettings.class.getName();

  // Text encoder
  private SecureSettings codec2=new SecureSettings();

  /**
   * codec2 (above) encodes and decodes every stored value and validates URLs through toUrl. This
   * field changes through setUrl, which rejects anything toUrl returns null for, through reset and
   * the import path, and through getUrl, which replaces a rejected value with the default S3
   * endpoint.
   */
  private String url=null;
  private String policy=null;
  private String signature=null;
  private String localDir=null;
  private String localDirRelative=null;
  private String remoteDir=null;
  private String resume=null;
  private String retry=null;
  private String securityLevel=null;
  private String securityCategories=null;
  private String securityAuthStatus=null;
  private String securityManageStatus=null;
  private String deliveryPolicy=null;
  private String uploadQuota=null;
  private String categoryInstall=null;
  private String syncType=null;
  private String syncLocalDir=null;
  private String syncLocalDirRelative=null;
  private String syncRemoteDir=null;
  private List<String> syncLocalDirExcludes=null;
  private List<String> syncRemoteDirExcludes=null;
  private String syncDeleteDiscrepancies=null;
  private String syncIncludeDirectories=null;
  private String syncNetwork=null;
  private String syncPower=null;
  private String syncConnectMode=null;
  private String syncCustomIcons=null;
  private String syncBrowserMode=null;
  /**
   * save writes syncReport (and syncCriteria below) under bare keys, so they are shared by all
   * profiles even though they sit among the per-profile sync fields.
   */
  private String syncReport=null;
  private String syncCriteria=null;
  private String syncSchedule=null;
  private String syncScheduleOffset=null;
  private String syncLastDate=null;
  private String notification=null;
  private String safOpenMode=null;
  /**
   * From language through transferWakelock, the values are app-wide: save and load use keys
   * without the "[alias]" suffix, so switching profiles leaves them unchanged.
   */
  private String language=null;
  private String tip=null;
  private String fontScale=null;
  private String layout=null;
  private String hiddenFile=null;
  private String forceSsl=null;
  private String homeDir=null;
  private String cpExtension=null;
  private String transferWakelock=null;

  /**
   * Each "Overall"/"All" field is app-wide, stored under a bare key. authPwdOverall is the only
   * one that save encrypts and load decrypts.
   */
  private String syncNetworkOverall=null;
  private String syncPowerOverall=null;
  private String syncScheduleOverall=null;
  private String syncScheduleOffsetOverall=null;
  private String membershipOverall=null;
  private String syncConnectModeOverall=null;
  private String syncCustomIconsOverall=null;
  private String syncManageIconsOverall=null;
  private String notificationAll=null;
  private String notificationOverall=null;
  private String downloadPromptOverall=null;
  /**
   * version, eula, uid, uuid, keylck and unlockVersion are app-wide (bare keys). widgetId, extId,
   * authUrl, authLogin, authPwd, membership and resourcesDir are per-profile.
   */
  private String version=null;
  private String eula=null;
  private String uid=null;
  private String uuid=null;
  /**
   * getAliasesForWidget matches this per-profile id case-insensitively.
   */
  private String widgetId=null;
  private String extId=null;
  private String keylck=null;
  private String authUrl=null;
  private String authLogin=null;
  private String authPwd=null;
  private String authLoginOverall=null;
  private String authPwdOverall=null;
  private String membership=null;
  private String resourcesDir=null;
  private String unlockVersion=null;
  private List<String> removedExtIds=null;
  /**
   * Profile names in stored order, kept as the comma-joined "s3.aliases" value. Because splitCsv
   * breaks on commas, an alias containing a comma would not survive a save/load round trip. load
   * replaces this list object rather than editing it.
   */
  private List<String> aliases=null;
  /**
   * Selected profile name. It picks the "[alias]" key suffix in load, save and remove; null or
   * empty means the unsuffixed keys.
   */
  private String alias=null;
  /**
   * Both filters are created and given their exclude patterns only in the constructor.
   */
  private FileNameFilter tempAlias=null;
  private FileNameFilter tempFile=null;

  // Mirror modes
  public static Map<Integer,String> mirrorModes=new HashMap<Integer,String>();
  /**
   * Sync modes by index. updateSyncStatus and canExclude compare syncType against these exact
   * strings.
   */
  public static String[] mirrorModeValues=new String[]{};
  /**
   * Each static block runs in textual order after its field initializers. It reassigns the
   * placeholder empty array and then fills the map from it, so the array must be assigned before
   * the put calls.
   */
  static
  {
    mirrorModeValues=new String[]{"mirrorremote","mirrorlocal","mirrorboth"};
    mirrorModes.put(0,mirrorModeValues[0]);
    mirrorModes.put(1,mirrorModeValues[1]);
    mirrorModes.put(2,mirrorModeValues[2]);
  }

  // Schedule intervals
  public static Map<Integer,String> scheduleIntervals=new HashMap<Integer,String>();
  public static String[] scheduleIntervalValues=new String[]{};
  static
  {
    // Index-to-value schedule table; for example scheduleIntervals.get(5) is "168". The value
    // "none" is what getScheduledAliases treats as having no schedule.
    scheduleIntervalValues=new String[]{"none","1","6","12","24","168"};
    scheduleIntervals.put(0,scheduleIntervalValues[0]);
    scheduleIntervals.put(1,scheduleIntervalValues[1]);
    scheduleIntervals.put(2,scheduleIntervalValues[2]);
    scheduleIntervals.put(3,scheduleIntervalValues[3]);
    scheduleIntervals.put(4,scheduleIntervalValues[4]);
    scheduleIntervals.put(5,scheduleIntervalValues[5]);
  }

  // Report modes
  public static Map<Integer,String> reportModes=new HashMap<Integer,String>();
  public static String[] reportModeValues=new String[]{};
  static
  {
    // Report modes keyed 0..2, held app-wide in syncReport.
    reportModeValues=new String[]{"reportall","reportbefore","reportafter"};
    reportModes.put(0,reportModeValues[0]);
    reportModes.put(1,reportModeValues[1]);
    reportModes.put(2,reportModeValues[2]);
  }

  // Criteria modes
  public static Map<Integer,String> criteriaModes=new HashMap<Integer,String>();
  public static String[] criteriaModeValues=new String[]{};
  static
  {
    // Comparison criteria keyed 0..2, held app-wide in syncCriteria.
    criteriaModeValues=new String[]{"namesize","namesizedate","namesizedatenewest"};
    criteriaModes.put(0,criteriaModeValues[0]);
    criteriaModes.put(1,criteriaModeValues[1]);
    criteriaModes.put(2,criteriaModeValues[2]);
  }

  // Language modes
  public static Map<Integer,String> languages=new HashMap<Integer,String>();
  public static String[] languageValues=new String[]{};
  static
  {
    // Language codes keyed 0..4, in the same order as the array.
    languageValues=new String[]{"","en","es","ja","fr"};
    languages.put(0,languageValues[0]);
    languages.put(1,languageValues[1]);
    languages.put(2,languageValues[2]);
    languages.put(3,languageValues[3]);
    languages.put(4,languageValues[4]);
  }

  // Delay option modes
  public static Map<Integer,String> delayOptions=new HashMap<Integer,String>();
  public static String[] delayOptionValues=new String[]{};
  static
  {
    // Delay options keyed 0..3; map and array give the same value for each index.
    delayOptionValues=new String[]{"0","3","5","10"};
    delayOptions.put(0,delayOptionValues[0]);
    delayOptions.put(1,delayOptionValues[1]);
    delayOptions.put(2,delayOptionValues[2]);
    delayOptions.put(3,delayOptionValues[3]);
  }

  // File access modes
  public static Map<Integer,String> browserModes=new HashMap<Integer,String>();
  public static String[] browserModeValues=new String[]{};
  static
  {
    // File access modes keyed 0..2, in array order.
    browserModeValues=new String[]{"localcopy","direct","localmap"};
    browserModes.put(0,browserModeValues[0]);
    browserModes.put(1,browserModeValues[1]);
    browserModes.put(2,browserModeValues[2]);
  }

  // Availability modes
  public static Map<Integer,String> availabilityModes=new HashMap<Integer,String>();
  public static String[] availabilityModeValues=new String[]{};
  static
  {
    // Two availability modes, keyed 0 and 1.
    availabilityModeValues=new String[]{"offline","online"};
    availabilityModes.put(0,availabilityModeValues[0]);
    availabilityModes.put(1,availabilityModeValues[1]);
  }

  // Layout modes
  public static Map<Integer,String> layouts=new HashMap<Integer,String>();
  public static String[] layoutValues=new String[]{};
  static
  {
    // Two layout modes keyed 0 and 1; the app-wide layout field holds one of these strings.
    layoutValues=new String[]{"regular","unified"};
    layouts.put(0,layoutValues[0]);
    layouts.put(1,layoutValues[1]);
  }

  /**
   * Allocates every list up front, so the list getters return empty, non-null lists before any
   * load, and reset can call clear() on the exclude lists.
   */
  public S3ProfileSettings()
  {
    super();
    this.aliases=new ArrayList<String>();
    this.syncLocalDirExcludes=new ArrayList<String>();
    this.syncRemoteDirExcludes=new ArrayList<String>();
    this.removedExtIds=new ArrayList<String>();
    this.tempAlias=new FileNameFilter();
    // Comma-separated glob patterns handed to FileNameFilter as one string.
    this.tempAlias.setExcludePatterns("*.exe,*.inf,*.vbs,*.wsf,*.bat,*.cmd,*.reg,*.ocx,*.dll,*.tlb,*.tmp");
    this.tempFile=new FileNameFilter();
    this.tempFile.setExcludePatterns("System Volume Information");
    this.alias=null;
  }
  
  /**
   * Splits on commas with StringTokenizer, which drops empty tokens: "a,,b" gives [a, b]. Null or
   * empty input gives an empty, mutable list, never null.
   */
  private List<String> splitCsv(String str)
  {
    List<String> ret=new ArrayList<String>();
    if(str!=null && str.length()>0)
    {
      StringTokenizer st=new StringTokenizer(str,",");
      while(st.hasMoreTokens())
      {
        ret.add(st.nextToken());
      }
    }
    return ret;    
  }    

  /**
   * Decrypt input if surrounded by braces
   */
  private String decrypt(String strInput) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // Values wrapped in braces are treated as hex ciphertext. The braces are stripped, the hex is
    // turned into bytes and decrypted with PbeCipher, and the result is read as UTF-8. Values
    // without braces, and values whose decryption returns null, come back exactly as given. Cipher
    // errors propagate to the caller.
    if(strInput!=null && strInput.startsWith(AppUtils.OPEN_BRACE) && strInput.endsWith(AppUtils.CLOSE_BRACE))
    {
      PbeCipher pbe=new PbeCipher(null);
      byte[] res=pbe.hexToBytes(strInput.substring(1,strInput.length()-1));
      byte[] decrypt=pbe.decrypt(null,res,0,res.length);
      if(decrypt!=null)
      {
        strInput=new String(decrypt,"UTF8");
      }
    }
    return strInput;
  }
  
  private List<String> splitFileUris(String str)
  {
    List<String> ret=new ArrayList<String>();
    if(str!=null && str.length()>0)
    {
      String[] tokens=str.split(",file://");
      for(String token: tokens)
      {
       if(token.startsWith("file://"))
       {
         token=token.substring(7,token.length());
       }
       ret.add(token);
      }
    }
    return ret;    
  }      
  
  /**
   * Encrypts the UTF-8 bytes with PbeCipher and wraps the hex ciphertext in braces, the form
   * decrypt recognises. Null input returns null.
   */
  private String encrypt(String strInput) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    String ret=null;
    if(strInput!=null)
    {
      byte[] res=strInput.getBytes("UTF8");
      PbeCipher pbe=new PbeCipher(null);
      byte[] encrypt=pbe.encrypt(null,res,0,res.length);
      ret=AppUtils.OPEN_BRACE+PbeCipher.toHex(encrypt)+AppUtils.CLOSE_BRACE;
    }
    return ret;
  }

  /**
   * Null and empty strings skip encryption and come back unchanged, so an empty credential is
   * stored as an empty string. On any exception it logs a warning and returns the input unchanged
   * instead of throwing.
   */
  private final String encryptSafely(String str)
  {
    String ret=str;
    if(str!=null && str.length()>0)
    {
      try
      {
        ret=encrypt(str);
      }
      catch(Exception ex)
      {
        Logger.warn(TAG,ex.getMessage(),ex);
      }
    }
    return ret;
  }

  /**
   * Returns the first element equal to strAlias (exact, case-sensitive match) or null. A null
   * strAlias always yields null without scanning.
   */
  private String findEntry(List<String> aliases,String strAlias)
  {
    String ret=null;
    if(strAlias!=null)
    {
      for(String alias: aliases)
      {
        if(alias.equals(strAlias))
        {
          ret=alias;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Appends each element with a trailing comma and then trims the last one: [a, b] builds "a,b,"
   * and returns "a,b". A null or empty list returns "". It does not escape commas inside elements.
   */
  private String joinCsv(List<String> list)
  {
    String ret="";
    if(list!=null && list.size()>0)
    {
      for(int i=0;i<list.size();i++)
      {
        ret+=list.get(i)+",";
      }
      if(ret.endsWith(","))
      {
        ret=ret.substring(0,ret.length()-1);
      }
    }
    return ret;
  }

  private String joinFileUris(List<String> list)
  {
    StringBuffer buffer=new StringBuffer();
    if(list!=null && list.size()>0)
    {
      for(Iterator<String> itr=list.iterator();itr.hasNext();)
      {
        buffer.append("file://");
        buffer.append(itr.next());
        if(itr.hasNext())
        {
          buffer.append(",");
        }
      }
    }
    return buffer.toString();
  }

  /**
   * Null passes straight through. Other values go through decrypt, so plain values without braces
   * load unchanged. Any exception is logged and the input is returned as is, so a value that fails
   * to decrypt stays in its braced form.
   */
  public final String decryptSafely(String str)
  {
    String ret=str;
    if(str!=null)
    {
      try
      {
        ret=decrypt(str);
      }
      catch(Exception ex)
      {
        Logger.warn(TAG,ex.getMessage(),ex);
      }
    }
    return ret;
  }

  public String getAlias()
  {
    return this.alias;
  }

  public String getAuthLogin()
  {
    return this.authLogin;
  }

  public String getAuthLoginOverall()
  {
    return this.authLoginOverall;
  }


  public String getAuthPwd()
  {
    return this.authPwd;
  }

  public String getAuthPwdOverall()
  {
    return this.authPwdOverall;
  }

  public String getAuthUrl()
  {
    return this.authUrl;
  }


  public String getCategoryInstall()
  {
    return this.categoryInstall;
  }

  public String getCpExtension()
  {
    return this.cpExtension;
  }

  public String getDeliveryPolicy()
  {
    return this.deliveryPolicy;
  }

  public String getDownloadPromptOverall()
  {
    return this.downloadPromptOverall;
  }

  public String getEula()
  {
    return this.eula;
  }

  public String getExtId()
  {
    return this.extId;
  }


  public String getFontScale()
  {
    return this.fontScale;
  }


  public String getForceSsl()
  {
    return this.forceSsl;
  }

  public String getHiddenFile()
  {
    return this.hiddenFile;
  }
  
  public String getHomeDir()
  {
    return this.homeDir;
  }

  public String getKeylck()
  {
    return this.keylck;
  }

  public String getLanguage()
  {
    return this.language;
  }

  public String getLayout()
  {
    return this.layout;
  }

  public String getLocalDir()
  {
    return this.localDir;
  }


  public String getLocalDirRelative()
  {
    return this.localDirRelative;
  }

  public String getMembership()
  {
    return this.membership;
  }
  
  public String getMembershipOverall()
  {
    return this.membershipOverall;
  }

  public String getNotification()
  {
    return this.notification;
  }



  public String getNotificationAll()
  {
    return this.notificationAll;
  }

  public String getNotificationOverall()
  {
    return this.notificationOverall;
  }


  public String getPolicy()
  {
    return this.policy;
  }


  public String getRemoteDir()
  {
    return this.remoteDir;
  }

  public List<String> getRemovedExtIds()
  {
    return this.removedExtIds;
  }

  public String getRetry()
  {
    return this.retry;
  }

  public String getResume()
  {
    return this.resume;
  }

  public String getResourcesDir()
  {
    return this.resourcesDir;
  }


  public String getSafOpenMode()
  {
    return this.safOpenMode;
  }

  public String getSecurityAuthStatus()
  {
    return this.securityAuthStatus;
  }

  public String getSecurityCategories()
  {
    return this.securityCategories;
  }

  public String getSecurityLevel()
  {
    return this.securityLevel;
  }


  public String getSecurityManageStatus()
  {
    return this.securityManageStatus;
  }

  public String getSignature()
  {
    return this.signature;
  }


  public String getSyncBrowserMode()
  {
    return this.syncBrowserMode;
  }

  public String getSyncConnectMode()
  {
    return this.syncConnectMode;
  }

  public String getSyncConnectModeOverall()
  {
    return this.syncConnectModeOverall;
  }

  public String getSyncCriteria()
  {
    return this.syncCriteria;
  }

  public String getSyncCustomIcons()
  {
    return this.syncCustomIcons;
  }

  public String getSyncCustomIconsOverall()
  {
    return this.syncCustomIconsOverall;
  }

  public String getSyncDeleteDiscrepancies()
  {
    return this.syncDeleteDiscrepancies;
  }

  public String getSyncIncludeDirectories()
  {
    return this.syncIncludeDirectories;
  }

  public String getSyncLastDate()
  {
    return this.syncLastDate;
  }

  public String getSyncLocalDir()
  {
    return this.syncLocalDir;
  }



  public String getSyncLocalDirRelative()
  {
    return this.syncLocalDirRelative;
  }



  public List<String> getSyncLocalDirExcludes()
  {
    return this.syncLocalDirExcludes;
  }

  public List<String> getSyncRemoteDirExcludes()
  {
    return this.syncRemoteDirExcludes;
  }

  public String getSyncManageIconsOverall()
  {
    return this.syncManageIconsOverall;
  }

  public String getSyncNetwork()
  {
    return this.syncNetwork;
  }

  public String getSyncNetworkOverall()
  {
    return this.syncNetworkOverall;
  }



  public String getSyncPower()
  {
    return this.syncPower;
  }

  public String getSyncPowerOverall()
  {
    return this.syncPowerOverall;
  }

  public String getSyncReport()
  {
    return this.syncReport;
  }


  public String getSyncRemoteDir()
  {
    return this.syncRemoteDir;
  }

  public String getSyncSchedule()
  {
    return this.syncSchedule;
  }

  public String getSyncScheduleOffset()
  {
    return this.syncScheduleOffset;
  }

  public String getSyncScheduleOffsetOverall()
  {
    return this.syncScheduleOffsetOverall;
  }

  public String getSyncScheduleOverall()
  {
    return this.syncScheduleOverall;
  }

  public String getSyncType()
  {
    return this.syncType;
  }

  public String getTip()
  {
    return this.tip;
  }

  public String getTransferWakelock()
  {
    return this.transferWakelock;

  }

  public String getUid()
  {
    return this.uid;
  }

  public String getUploadQuota()
  {
    return this.uploadQuota;
  }

  public String getUnlockVersion()
  {
    return this.unlockVersion;
  }

  /**
   * Has a side effect: whenever codec2.toUrl rejects the stored value, the field is overwritten
   * with the default S3 endpoint. save and exportSettings both call this getter, so that default
   * is what gets persisted or exported.
   */
  public String getUrl()
  {
    // Fall back to the default endpoint when no valid URL is set
    if(codec2.toUrl(this.url)==null)
    {
      this.url="https://s3.amazonaws.com";
    }
    return this.url;
  }

  public String getUuid()
  {
    return uuid;
  }

  public String getVersion()
  {
    return this.version;
  }

  public String getWidgetId()
  {
    return this.widgetId;
  }
  
  public void setAlias(String strAlias)
  {
    this.alias=strAlias;
  }

  public void setAuthLogin(String strAuthLogin)
  {
    this.authLogin=strAuthLogin;
  }

  public void setAuthLoginOverall(String strAuthLoginOverall)
  {
    this.authLoginOverall=strAuthLoginOverall;
  }


  public void setAuthPwd(String strAuthPwd)
  {
    this.authPwd=strAuthPwd;
  }

  public void setAuthPwdOverall(String strAuthPwdOverall)
  {
    this.authPwdOverall=strAuthPwdOverall;
  }

  public void setAuthUrl(String strAuthUrl)
  {
    this.authUrl=strAuthUrl;
  }


  public void setCategoryInstall(String strCategoryInstall)
  {
    this.categoryInstall=strCategoryInstall;
  }

  public void setCpExtension(String strCpExtension)
  {
    this.cpExtension=strCpExtension;
  }

  public void setDeliveryPolicy(String strDeliveryPolicy)
  {
    this.deliveryPolicy=strDeliveryPolicy;
  }

  public void setDownloadPromptOverall(String downloadPromptOverall)
  {
    this.downloadPromptOverall=downloadPromptOverall;
  }

  public void setEula(String eula)
  {
    this.eula=eula;
  }

  public void setExtId(String extId)
  {
    this.extId=extId;
  }

  public void setFontScale(String fontScale)
  {
    this.fontScale=fontScale;
  }


  public void setForceSsl(String forceSsl)
  {
    this.forceSsl=forceSsl;
  }

  public void setHiddenFile(String hiddenFile)
  {
    this.hiddenFile=hiddenFile;
  }
  
  public void setHomeDir(String homeDir)
  {
    this.homeDir=homeDir;
  }

  public void setKeylck(String keyLck)
  {
    this.keylck=keyLck;
  }

  public void setLanguage(String language)
  {
    this.language=language;
  }

  public void setLayout(String layout)
  {
    this.layout=layout;
  }

  public void setLocalDir(String strLocalDir)
  {
    this.localDir=strLocalDir;
  }


  public void setLocalDirRelative(String localDirRelative)
  {
    this.localDirRelative=localDirRelative;
  }

  public void setMembership(String strMembership)
  {
    this.membership=strMembership;
  }

  public void setMembershipOverall(String membershipOverall)
  {
    this.membershipOverall=membershipOverall;
  }

  public void setNotification(String notification)
  {
    this.notification=notification;
  }



  public void setNotificationAll(String strNotificationAll)
  {
    this.notificationAll=strNotificationAll;
  }

  public void setNotificationOverall(String strNotificationOverall)
  {
    this.notificationOverall=strNotificationOverall;
  }


  public void setPolicy(String strPolicy)
  {
    this.policy=strPolicy;
  }

  public void setRemoteDir(String strRemoteDir)
  {
    this.remoteDir=strRemoteDir;
  }

  public void setRemovedExtIds(List<String> removedExtIds)
  {
    this.removedExtIds=removedExtIds;
  }

  public void setResources(String strResources)
  {
    this.resourcesDir=strResources;
  }

  public void setRetry(String strRetry)
  {
    this.retry=strRetry;
  }

  public void setResume(String strResume)
  {
    this.resume=strResume;
  }



  public void setSafOpenMode(String safOpenMode)
  {
    this.safOpenMode=safOpenMode;
  }

  public void setSecurityAuthStatus(String strSecurityAuthStatus)
  {
    this.securityAuthStatus=strSecurityAuthStatus;
  }

  public void setSecurityCategories(String strSecurityCategories)
  {
    this.securityCategories=strSecurityCategories;
  }

  public void setSecurityLevel(String strSecurityLevel)
  {
    this.securityLevel=strSecurityLevel;
  }


  public void setSecurityManageStatus(String strSecurityManageStatus)
  {
    this.securityManageStatus=strSecurityManageStatus;
  }

  public void setSignature(String sgn)
  {
    this.signature=sgn;
  }


  public void setSyncBrowserMode(String syncBrowserMode)
  {
    this.syncBrowserMode=syncBrowserMode;
  }

  public void setSyncConnectMode(String syncConnectMode)
  {
    this.syncConnectMode=syncConnectMode;
  }

  public void setSyncConnectModeOverall(String syncConnectModeOverall)
  {
    this.syncConnectModeOverall=syncConnectModeOverall;
  }

  public void setSyncCriteria(String strSyncCriteria)
  {
    this.syncCriteria=strSyncCriteria;
  }

  public void setSyncCustomIcons(String strSyncCustomIcons)
  {
    this.syncCustomIcons=strSyncCustomIcons;
  }

  public void setSyncCustomIconsOverall(String strSyncCustomIconsOverall)
  {
    this.syncCustomIconsOverall=strSyncCustomIconsOverall;
  }

  public void setSyncDeleteDiscrepancies(String strDeleteDiscrepancies)
  {
    this.syncDeleteDiscrepancies=strDeleteDiscrepancies;
  }


  public void setSyncIncludeDirectories(String strSyncIncludeDirectories)
  {
    this.syncIncludeDirectories=strSyncIncludeDirectories;
  }

  public void setSyncLastDate(String strSyncLastDate)
  {
    this.syncLastDate=strSyncLastDate;
  }

  public void setSyncLocalDir(String strSyncLocalDir)
  {
    this.syncLocalDir=strSyncLocalDir;
  }



  public void setSyncLocalDirRelative(String strSyncLocalDirRel)
  {
    this.syncLocalDirRelative=strSyncLocalDirRel;
  }

  public void setSyncLocalDirExcludes(List<String> syncLocalDirExcludes)
  {
    this.syncLocalDirExcludes=syncLocalDirExcludes;
  }

  public void setSyncRemoteDirExcludes(List<String> syncRemoteDirExcludes)
  {
    this.syncRemoteDirExcludes=syncRemoteDirExcludes;
  }

  public void setSyncManageIconsOverall(String strSyncManageIconsOverall)
  {
    this.syncManageIconsOverall=strSyncManageIconsOverall;
  }

  public void setSyncNetwork(String syncNetwork)
  {
    this.syncNetwork=syncNetwork;
  }

  public void setSyncNetworkOverall(String syncNetworkOverall)
  {
    this.syncNetworkOverall=syncNetworkOverall;
  }

  public void setSyncPower(String syncPower)
  {
    this.syncPower=syncPower;
  }

  public void setSyncPowerOverall(String strSyncPowerOverall)
  {
    this.syncPowerOverall=strSyncPowerOverall;
  }


  public void setSyncReport(String strSyncReport)
  {
    this.syncReport=strSyncReport;
  }

  public void setSyncRemoteDir(String strSyncRemoteDir)
  {
    this.syncRemoteDir=strSyncRemoteDir;
  }

  public void setSyncSchedule(String strSyncSchedule)
  {
    this.syncSchedule=strSyncSchedule;
  }

  public void setSyncScheduleOffset(String syncScheduleOffset)
  {
    this.syncScheduleOffset=syncScheduleOffset;
  }

  public void setSyncScheduleOffsetOverall(String strSyncScheduleOffsetOverall)
  {
    this.syncScheduleOffsetOverall=strSyncScheduleOffsetOverall;
  }

  public void setSyncScheduleOverall(String strSyncScheduleOverall)
  {
    this.syncScheduleOverall=strSyncScheduleOverall;
  }

  public void setSyncType(String syncType)
  {
    this.syncType=syncType;
  }

  public void setTip(String tip)
  {
    this.tip=tip;
  }

  public void setTransferWakelock(String transferWakelock)
  {
    this.transferWakelock=transferWakelock;
  }

  public void setUid(String uid)
  {
    this.uid=uid;
  }

  public void setUploadQuota(String uploadQuota)
  {
    this.uploadQuota=uploadQuota;
  }

  public void setUnlockVersion(String unlockVersion)
  {
    this.unlockVersion=unlockVersion;
  }

  /**
   * Set URL parameter
   */
  public boolean setUrl(String url)
  {
    // Stores the URL only when codec2.toUrl can parse it and reports that with the return value.
    // On rejection the previous value stays in place.
    boolean ret=false;
    java.net.URL str=codec2.toUrl(url);
    if(str!=null)
    {
      this.url=url;
      ret=true;
    }

    return ret;
  }

  public void setUuid(String uuid)
  {
    this.uuid=uuid;
  }

  public void setVersion(String version)
  {
    this.version=version;
  }

  public void setWidgetId(String widgetId)
  {
    this.widgetId=widgetId;
  }

  /**
   * Returns the superclass endpoint URL as computed; normalizeAlias returns its argument
   * unchanged.
   */
  @Override
  public String getEndpointUrl(String uuid)
  {
    String ret=super.getEndpointUrl(uuid);
    normalizeAlias(ret);
    return ret;
  }

  /**
   * Returns its argument as is.
   */
  @Override
  public String identity(String str)
  {
    return str;
  }

  /**
   * Bucket creation ("ifneeded" or "false") is kept in S3Config's endpoint field.
   */
  public String getBucketCreation()
  {
    return getEndpoint();
  }

  public void setBucketCreation(String bucketCreation)
  {
    setEndpoint(bucketCreation);
  }

  /**
   * The signature V4 switch is S3Config's forcePathStyle: "true" signs requests with V4.
   */
  public String getSignatureV4()
  {
    return getForcePathStyle();
  }

  public void setSignatureV4(String signatureV4)
  {
    setForcePathStyle(signatureV4);
  }

  /**
   * Reduced redundancy is the storage class ("REDUCED_REDUNDANCY" or empty).
   */
  public String getRedundancy()
  {
    return getStorageClass();
  }

  public void setRedundancy(String redundancy)
  {
    setStorageClass(redundancy);
  }

  /**
   * The custom encryption is the customer key (Base64 of a 256-bit key).
   */
  public String getCustomEncryption()
  {
    return getCustomerKey();
  }

  public void setCustomEncryption(String customEncryption)
  {
    setCustomerKey(customEncryption);
  }

  public List<String> getAliases()
  {
    return this.aliases;
  }

  /**
   * Same exact-match search as findEntry, run over the current alias list. save uses it to decide
   * whether to append a new alias, and remove uses it to decide whether to drop one.
   */
  public String findAlias(String str)
  {
    String ret=null;
    if(str!=null)
    {
      for(int i=0;i<getAliases().size();i++)
      {
        String alias=getAliases().get(i);
        if(alias.equals(str))
        {
          ret=alias;
          break;
        }
      }
    }
    return ret;
  }

  /**
   * Identity mapping; returns its argument.
   */
  public String normalizeAlias(String original)
  {
    return original;
  }

  /**
   * Adds the entry to the list, or removes it when already present.
   */
  public void toggleEntry(List<String> list,String entry)
  {
    // Works as a toggle: with ["/a"], calling toggleEntry(list, "/a") empties the list, and
    // calling it again adds "/a" back. A null entry is never found by findEntry, so it is
    // appended. The list is modified in place, so passing the list from getSyncLocalDirExcludes
    // changes this profile directly.
    String found=findEntry(list,entry);
    if(found!=null)
    {
      list.remove(found);
    }
    else
    {
      list.add(entry);
    }
  }

  /**
   * Clears the profile fields in memory only; nothing is written until save. Policy, signature,
   * server encryption, virtual host, the signature V4 flag, the app-wide settings, the alias and
   * the alias list are left as they are.
   */
  public void reset()
  {
    // Assigned directly, bypassing setUrl's validation. The next getUrl call replaces it with the
    // default endpoint if toUrl rejects it.
    this.url="";
    setAccessKeyId("");
    setSecretKey("");
    setAcl("");
    setBucket("");
    // Bucket creation is stored in S3Config's endpoint field, so this also clears the endpoint.
    setBucketCreation("");
    setStorageClass("");
    setRegion("");
    setCustomerKey("");
    this.resume="";
    this.retry="";
    this.securityLevel="";
    this.securityCategories="";
    this.categoryInstall="";
    this.securityAuthStatus="";
    this.securityManageStatus="";
    this.deliveryPolicy="";
    this.localDir="";
    this.localDirRelative="";
    this.remoteDir="";
    this.syncType="";
    this.syncReport="";
    this.syncSchedule="";
    this.syncScheduleOffset="";
    this.syncLastDate="";
    this.syncLocalDir="";
    this.syncLocalDirRelative="";
    this.syncRemoteDir="";
    this.syncDeleteDiscrepancies="";
    this.syncIncludeDirectories="";
    this.syncNetwork="";
    this.syncPower="";
    this.syncConnectMode="";
    this.syncCustomIcons="";
    this.syncBrowserMode="";
    this.notification="";
    this.uploadQuota="";
    this.extId="";
    this.widgetId="";
    this.authUrl="";
    this.authLogin="";
    this.authPwd="";
    this.membership="";
    this.resourcesDir="";
    this.syncLocalDirExcludes.clear();
    this.syncRemoteDirExcludes.clear();
  }

  /**
   * Import settings from a .txt (properties) or .xml file
   */
  public int importSettings(SharedPreferences prefs,File file) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    int ret=0;
    // A missing file, or a name ending in neither ".txt" nor ".xml", imports nothing and returns
    // 0. The extension check is case-insensitive: "CONFIG.TXT" selects text format 0.
    if(file.exists())
    {
      if(file.getName().toLowerCase(Locale.US).endsWith(".txt"))
      {
        ret=importSettings(prefs,file,0);
      }
      else if(file.getName().toLowerCase(Locale.US).endsWith(".xml"))
      {
        ret=importSettings(prefs,file,1);
      }
    }
    return ret;
  }

  public int importSettings(SharedPreferences prefs,File file,int format) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    FileInputStream in=null;
    try
    {
      // The stream is closed in the finally block whether or not the import throws.
      in=new FileInputStream(file);
      return importSettings(prefs,in,format);
    }
    finally
    {
      if(in!=null)
      {
        in.close();
      }
    }
  }

  public int exportSettings(SharedPreferences prefs,File file,int format,String encryptionLevel) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    FileOutputStream out=null;
    try
    {
      // FileOutputStream creates or truncates the file before anything is written, so a failed
      // export can leave a partial file. The stream is always closed.
      out=new FileOutputStream(file);
      return exportSettings(prefs,out,format,encryptionLevel);
    }
    finally
    {
      if(out!=null)
      {
        out.close();
      }
    }
  }

  /**
   * Import settings, format 0 is properties text, otherwise XML
   * @return number of imported profiles
   */
  public int importSettings(SharedPreferences prefs,InputStream in,int format) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    int count=0;
    // A null stream or null prefs returns 0 without touching the current profile.
    if(in!=null && prefs!=null)
    {
      // Remembered so the finally block can reload it, because each imported profile is loaded
      // into this same instance and saved from it.
      String currentAlias=getAlias();
      try
      {
        Properties props=new Properties();
        if(format==0)
        {
          // Format 0 uses the key=value text parser; any other value uses the Properties XML
          // parser.
          props.load(in);
        }
        else
        {
          props.loadFromXML(in);
        }
        // Any level other than "none" (compared case-insensitively) means the secret keys in the
        // file are in braced encrypted form.
        String encryptionLevel=props.getProperty("encryption.level","none");
        List<String> aliasList=splitCsv(props.getProperty("s3.aliases",""));
        String importedBucket=null;
        // Single profile text file without aliases
        if(format==0 && aliasList.size()==0)
        {
          // A text file with no "s3.aliases" line is treated as one profile in bare, unsuffixed
          // keys, and only when both s3.keyid and s3.key are non-empty. Otherwise the alias list
          // stays empty and only the app-wide values are imported.
          String keyId=props.getProperty("s3.keyid");
          String key=props.getProperty("s3.key");
          if(keyId!=null && keyId.length()>0 && key!=null && key.length()>0)
          {
            String bucket=props.getProperty("s3.bucket");
            // The profile is named after the bucket: s3.bucket=photos creates alias "photos". A
            // blank or missing bucket gives the name "importedbucket". A non-null importedBucket
            // also marks single-profile mode in the loop below.
            importedBucket=(bucket==null || bucket.trim().length()==0)?"importedbucket":bucket;
            aliasList.add(importedBucket);
          }
        }
        Iterator<String> itr=aliasList.iterator();
        // App-wide values fall back to the current value when their key is absent, so a file that
        // omits them keeps the existing settings. Per-profile values below fall back to "".
        setTip(props.getProperty("s3.tip",getTip()));
        setFontScale(props.getProperty("s3.fontscale",getFontScale()));
        setLayout(props.getProperty("s3.layout",getLayout()));
        setHiddenFile(props.getProperty("s3.hiddenfile",getHiddenFile()));
        setForceSsl(props.getProperty("s3.forcessl",getForceSsl()));
        setHomeDir(props.getProperty("s3.homedir",getHomeDir()));
        setCpExtension(props.getProperty("s3.cpextension",getCpExtension()));
        setSyncReport(props.getProperty("s3.sync.report",getSyncReport()));
        setSyncCriteria(props.getProperty("s3.sync.criteria",getSyncCriteria()));
        setLanguage(props.getProperty("s3.language",getLanguage()));
        setSafOpenMode(props.getProperty("s3.saf.openmode",getSafOpenMode()));
        setTransferWakelock(props.getProperty("s3.transfer.wakelock",getTransferWakelock()));
        setSyncNetworkOverall(props.getProperty("s3.sync.network.overall",getSyncNetworkOverall()));
        setSyncPowerOverall(props.getProperty("s3.sync.power.overall",getSyncPowerOverall()));
        setSyncScheduleOverall(props.getProperty("s3.sync.schedule.overall",getSyncScheduleOverall()));
        setSyncScheduleOffsetOverall(props.getProperty("s3.sync.schedule.offset.overall",getSyncScheduleOffsetOverall()));
        setSyncConnectModeOverall(props.getProperty("s3.sync.connectmode.overall",getSyncConnectModeOverall()));
        setSyncCustomIconsOverall(props.getProperty("s3.sync.customicons.overall",getSyncCustomIconsOverall()));
        setSyncManageIconsOverall(props.getProperty("s3.sync.manageicons.overall",getSyncManageIconsOverall()));
        setDownloadPromptOverall(props.getProperty("s3.download.prompt.overall",getDownloadPromptOverall()));
        setNotificationOverall(props.getProperty("s3.notification.overall",getNotificationOverall()));
        setNotificationAll(props.getProperty("s3.notification.all",getNotificationAll()));
        setMembershipOverall(props.getProperty("s3.membership.overall",getMembershipOverall()));
        setAuthLoginOverall(props.getProperty("s3.auth.login.overall",getAuthLoginOverall()));
        setAuthPwdOverall(props.getProperty("s3.auth.pwd.overall",getAuthPwdOverall()));
        setVersion(props.getProperty("s3.version",getVersion()));
        setUnlockVersion(props.getProperty("s3.unlockversion",getUnlockVersion()));
        setEula(props.getProperty("s3.eula",getEula()));
        setUid(props.getProperty("s3.uid",getUid()));
        setUuid(props.getProperty("s3.uuid",getUuid()));
        setKeylck(props.getProperty("s3.keylck",getKeylck()));
        // Unlike the other app-wide values, this replaces the list outright; without the key it
        // becomes empty.
        setRemovedExtIds(splitFileUris(props.getProperty("s3.removedextid","")));
        // Persists the app-wide values before the profile loop. It also rewrites the currently
        // loaded profile under its own suffix.
        save(prefs);
        while(itr.hasNext())
        {
          String aliasName=itr.next();
          setAlias(aliasName);
          // Imported keys are looked up as "s3.<name>[alias]", for example "s3.bucket[photos]". In
          // single-profile mode the suffix is empty, so bare keys are read.
          String suffix="["+aliasName+"]";
          if(importedBucket!=null)
          {
            suffix="";
          }
          if(!setUrl(props.getProperty("s3.url"+suffix,"")))
          {
            // Clears the URL when the file's value is rejected, so the previous profile's URL does
            // not carry over. getUrl then supplies the default endpoint when this profile is
            // saved.
            this.url=null;
          }
          setAccessKeyId(props.getProperty("s3.keyid"+suffix,""));
          if(importedBucket!=null)
          {
            // In single-profile mode the bucket comes from the bare key. This is the same value
            // that named the alias, except for the "importedbucket" fallback.
            setBucket(props.getProperty("s3.bucket",""));
          }
          else
          {
            setBucket(props.getProperty("s3.bucket"+suffix,""));
          }
          setBucketCreation(props.getProperty("s3.bucketcreation"+suffix,""));
          setRegion(props.getProperty("s3.bucketlocation"+suffix,""));
          setPolicy(props.getProperty("s3.policy"+suffix,""));
          setSignature(props.getProperty("s3.signature"+suffix,""));
          setAcl(props.getProperty("s3.acl"+suffix,""));
          if(encryptionLevel!=null && !encryptionLevel.equalsIgnoreCase("none"))
          {
            // Uses decrypt rather than decryptSafely, so a cipher failure aborts the whole import.
            // Profiles already saved stay saved, and the finally block still restores the current
            // alias.
            setSecretKey(decrypt(props.getProperty("s3.key"+suffix,"")));
          }
          else
          {
            setSecretKey(props.getProperty("s3.key"+suffix,""));
          }
          setLocalDir(props.getProperty("s3.localdir"+suffix,""));
          setLocalDirRelative(props.getProperty("s3.localdir.relative"+suffix,""));
          setRemoteDir(props.getProperty("s3.remotedir"+suffix,""));
          setResume(props.getProperty("s3.resume"+suffix,""));
          setRetry(props.getProperty("s3.retry"+suffix,""));
          setSecurityLevel(props.getProperty("s3.security.level"+suffix,""));
          setDeliveryPolicy(props.getProperty("s3.delivery.policy"+suffix,""));
          setUploadQuota(props.getProperty("s3.upload.quota"+suffix,""));
          setSecurityCategories(props.getProperty("s3.security.categories"+suffix,""));
          setCategoryInstall(props.getProperty("s3.category.install"+suffix,""));
          setSecurityAuthStatus(props.getProperty("s3.security.authorizationstatus"+suffix,""));
          setSecurityManageStatus(props.getProperty("s3.security.managestatus"+suffix,""));
          setStorageClass(props.getProperty("s3.storageclass"+suffix,""));
          setServerEncryption(props.getProperty("s3.serverencryption"+suffix,""));
          setCustomerKey(props.getProperty("s3.serverencryption.custom"+suffix,""));
          setVirtualHost(props.getProperty("s3.virtualhost"+suffix,""));
          setSignatureV4(props.getProperty("s3.signaturev4"+suffix,""));
          setSyncType(props.getProperty("s3.sync.type"+suffix,""));
          setSyncRemoteDir(props.getProperty("s3.sync.remotedir"+suffix,""));
          setSyncLocalDir(props.getProperty("s3.sync.localdir"+suffix,""));
          setSyncLocalDirRelative(props.getProperty("s3.sync.localdir.relative"+suffix,""));
          setSyncConnectMode(props.getProperty("s3.sync.connectmode"+suffix,""));
          setSyncBrowserMode(props.getProperty("s3.sync.browsermode"+suffix,""));
          setSyncCustomIcons(props.getProperty("s3.sync.customicons"+suffix,""));
          setNotification(props.getProperty("s3.notification"+suffix,""));
          setSyncRemoteDirExcludes(splitFileUris(props.getProperty("s3.sync.remotedir.excludes"+suffix,"")));
          setSyncLocalDirExcludes(splitFileUris(props.getProperty("s3.sync.localdir.excludes"+suffix,"")));
          setSyncIncludeDirectories(props.getProperty("s3.sync.includedirectories"+suffix,""));
          setSyncDeleteDiscrepancies(props.getProperty("s3.sync.deletediscrepancies"+suffix,""));
          setSyncNetwork(props.getProperty("s3.sync.network"+suffix,""));
          setSyncPower(props.getProperty("s3.sync.power"+suffix,""));
          setSyncSchedule(props.getProperty("s3.sync.schedule"+suffix,""));
          setSyncScheduleOffset(props.getProperty("s3.sync.schedule.offset"+suffix,""));
          setSyncLastDate(props.getProperty("s3.sync.last.date"+suffix,""));
          setExtId(props.getProperty("s3.ext.id"+suffix,""));
          setWidgetId(props.getProperty("s3.widget.id"+suffix,""));
          setAuthUrl(props.getProperty("s3.auth.url"+suffix,""));
          setAuthLogin(props.getProperty("s3.auth.login"+suffix,""));
          setAuthPwd(props.getProperty("s3.auth.pwd"+suffix,""));
          setResources(props.getProperty("s3.resourcesdir"+suffix,""));
          setMembership(props.getProperty("s3.membership"+suffix,""));
          // save appends a new alias to the list and writes "s3.aliases", so each imported profile
          // is registered as it is saved. An alias that already exists is overwritten in place.
          save(prefs);
          count++;
        }
      }
      finally
      {
        // Restores the profile that was selected before the import, even when parsing or
        // decryption threw.
        if(currentAlias!=null)
        {
          load(prefs,currentAlias);
        }
      }
    }
    return count;
  }

  /**
   * Export settings, format 0 is properties text, otherwise XML
   * @return number of exported profiles
   */
  public int exportSettings(SharedPreferences prefs,OutputStream out,int format,String encryptionLevel) throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException
  {
    // Nothing is written, and 0 is returned, when the stream or prefs is null or there are no
    // aliases.
    List<String> aliasList=getAliases();
    int count=0;
    if(out!=null && prefs!=null && this.aliases!=null && aliasList.size()>0)
    {
      String currentAlias=getAlias();
      try
      {
        // This iterator is taken over the list object held now. Each load call below assigns a
        // fresh list to this.aliases, so the iteration is not disturbed by reloading.
        Iterator<String> itr=aliasList.iterator();
        // Entries are stored sorted, grouped by alias
        Properties props=new Properties()
        {
          @Override
          public synchronized Set<Map.Entry<Object,Object>> entrySet()
          {
            // entrySet is overridden to return a sorted, read-only copy. Keys without a bracketed
            // alias come first, then keyed entries grouped by alias, each group ordered by full
            // key. Keys are unique and a comparison ties only on equal keys, so the TreeSet drops
            // no entries.
            TreeSet<Map.Entry<Object,Object>> sorted=new TreeSet<Map.Entry<Object,Object>>(new Comparator<Map.Entry<Object,Object>>()
            {
              private String extractAlias(String key)
              {
                if(key!=null)
                {
                  // Returns the text between the first "[" and the last "]": "s3.key[my]" gives
                  // "my". Keys without a proper bracket pair give null.
                  int start=key.indexOf("[");
                  int end=key.lastIndexOf("]");
                  if(start!=-1 && end!=-1 && end>start)
                  {
                    return key.substring(start+1,end);
                  }
                }
                return null;
              }

              @Override
              public int compare(Map.Entry<Object,Object> entry1,Map.Entry<Object,Object> entry2)
              {
                String key1=(String)entry1.getKey();
                String key2=(String)entry2.getKey();
                // Plain key order is the result when neither key carries an alias. Example:
                // "s3.tip" against "s3.bucket[home]" returns -1 through the branch below, so
                // "s3.tip" sorts first. "s3.url[a]" against "s3.bucket[b]" sorts first because "a"
                // < "b".
                int result=key1.compareTo(key2);
                String alias1=extractAlias(key1);
                String alias2=extractAlias(key2);
                if(alias1!=null && alias2!=null)
                {
                  result=alias1.compareTo(alias2);
                  if(result==0)
                  {
                    result=key1.compareTo(key2);
                  }
                }
                else
                {
                  if(alias1!=null && alias2==null)
                  {
                    return 1;
                  }
                  if(alias1==null && alias2!=null)
                  {
                    return -1;
                  }
                }
                return result;
              }
            });
            // Builds the sorted copy from the real table on every call, so entries added later
            // still appear in order.
            sorted.addAll(super.entrySet());
            return Collections.unmodifiableSet(sorted);
          }
        };
        while(itr.hasNext())
        {
          String aliasName=itr.next();
          // Loading the alias also reloads the app-wide fields from prefs, so the values written
          // after the loop reflect what is stored, not unsaved changes in memory.
          load(prefs,aliasName);
          String suffix="["+aliasName+"]";
          // Only non-empty values are written. On import, missing per-profile keys come back as
          // "", so empty and absent round-trip the same way.
          if(getAccessKeyId()!=null && getAccessKeyId().length()>0)
          {
            props.setProperty("s3.keyid"+suffix,getAccessKeyId());
          }
          if(getSecretKey()!=null && getSecretKey().length()>0)
          {
            // Mirrors import: with a level other than "none" the secret key is written in braced
            // encrypted form; otherwise it is written in plain text. Unlike encryptSafely, an
            // encryption failure here throws and aborts the export.
            if(encryptionLevel!=null && !encryptionLevel.equalsIgnoreCase("none"))
            {
              props.setProperty("s3.key"+suffix,encrypt(getSecretKey()));
            }
            else
            {
              props.setProperty("s3.key"+suffix,getSecretKey());
            }
          }
          if(getBucket()!=null && getBucket().length()>0)
          {
            props.setProperty("s3.bucket"+suffix,getBucket());
          }
          if(getBucketCreation()!=null && getBucketCreation().length()>0)
          {
            props.setProperty("s3.bucketcreation"+suffix,getBucketCreation());
          }
          if(getRegion()!=null && getRegion().length()>0)
          {
            props.setProperty("s3.bucketlocation"+suffix,getRegion());
          }
          if(getAcl()!=null && getAcl().length()>0)
          {
            props.setProperty("s3.acl"+suffix,getAcl());
          }
          // Because getUrl substitutes the default endpoint for a rejected URL, every exported
          // profile has an s3.url entry.
          if(getUrl()!=null && getUrl().length()>0)
          {
            props.setProperty("s3.url"+suffix,getUrl());
          }
          if(getPolicy()!=null && getPolicy().length()>0)
          {
            props.setProperty("s3.policy"+suffix,getPolicy());
          }
          if(getSignature()!=null && getSignature().length()>0)
          {
            props.setProperty("s3.signature"+suffix,getSignature());
          }
          if(getResume()!=null && getResume().length()>0)
          {
            props.setProperty("s3.resume"+suffix,getResume());
          }
          if(getRetry()!=null && getRetry().length()>0)
          {
            props.setProperty("s3.retry"+suffix,getRetry());
          }
          if(getSecurityLevel()!=null && getSecurityLevel().length()>0)
          {
            props.setProperty("s3.security.level"+suffix,getSecurityLevel());
          }
          if(getDeliveryPolicy()!=null && getDeliveryPolicy().length()>0)
          {
            props.setProperty("s3.delivery.policy"+suffix,getDeliveryPolicy());
          }
          if(getUploadQuota()!=null && getUploadQuota().length()>0)
          {
            props.setProperty("s3.upload.quota"+suffix,getUploadQuota());
          }
          if(getSecurityCategories()!=null && getSecurityCategories().length()>0)
          {
            props.setProperty("s3.security.categories"+suffix,getSecurityCategories());
          }
          if(getSecurityAuthStatus()!=null && getSecurityAuthStatus().length()>0)
          {
            props.setProperty("s3.security.authorizationstatus"+suffix,getSecurityAuthStatus());
          }
          if(getSecurityManageStatus()!=null && getSecurityManageStatus().length()>0)
          {
            props.setProperty("s3.security.managestatus"+suffix,getSecurityManageStatus());
          }
          if(getCategoryInstall()!=null && getCategoryInstall().length()>0)
          {
            props.setProperty("s3.category.install"+suffix,getCategoryInstall());
          }
          if(getLocalDir()!=null && getLocalDir().length()>0)
          {
            props.setProperty("s3.localdir"+suffix,getLocalDir());
          }
          if(getLocalDirRelative()!=null && getLocalDirRelative().length()>0)
          {
            props.setProperty("s3.localdir.relative"+suffix,getLocalDirRelative());
          }
          if(getRemoteDir()!=null && getRemoteDir().length()>0)
          {
            props.setProperty("s3.remotedir"+suffix,getRemoteDir());
          }
          if(getStorageClass()!=null && getStorageClass().length()>0)
          {
            props.setProperty("s3.storageclass"+suffix,getStorageClass());
          }
          if(getServerEncryption()!=null && getServerEncryption().length()>0)
          {
            props.setProperty("s3.serverencryption"+suffix,getServerEncryption());
          }
          if(getCustomerKey()!=null && getCustomerKey().length()>0)
          {
            props.setProperty("s3.serverencryption.custom"+suffix,getCustomerKey());
          }
          if(getVirtualHost()!=null && getVirtualHost().length()>0)
          {
            props.setProperty("s3.virtualhost"+suffix,getVirtualHost());
          }
          if(getSignatureV4()!=null && getSignatureV4().length()>0)
          {
            props.setProperty("s3.signaturev4"+suffix,getSignatureV4());
          }
          if(getSyncType()!=null && getSyncType().length()>0)
          {
            props.setProperty("s3.sync.type"+suffix,getSyncType());
          }
          if(getSyncRemoteDir()!=null && getSyncRemoteDir().length()>0)
          {
            props.setProperty("s3.sync.remotedir"+suffix,getSyncRemoteDir());
          }
          if(getSyncLocalDir()!=null && getSyncLocalDir().length()>0)
          {
            props.setProperty("s3.sync.localdir"+suffix,getSyncLocalDir());
          }
          if(getSyncLocalDirRelative()!=null && getSyncLocalDirRelative().length()>0)
          {
            props.setProperty("s3.sync.localdir.relative"+suffix,getSyncLocalDirRelative());
          }
          if(getSyncConnectMode()!=null && getSyncConnectMode().length()>0)
          {
            props.setProperty("s3.sync.connectmode"+suffix,getSyncConnectMode());
          }
          if(getSyncBrowserMode()!=null && getSyncBrowserMode().length()>0)
          {
            props.setProperty("s3.sync.browsermode"+suffix,getSyncBrowserMode());
          }
          if(getSyncCustomIcons()!=null && getSyncCustomIcons().length()>0)
          {
            props.setProperty("s3.sync.customicons"+suffix,getSyncCustomIcons());
          }
          if(getNotification()!=null && getNotification().length()>0)
          {
            props.setProperty("s3.notification"+suffix,getNotification());
          }
          if(getSyncRemoteDirExcludes()!=null && getSyncRemoteDirExcludes().size()>0)
          {
            props.setProperty("s3.sync.remotedir.excludes"+suffix,joinFileUris(getSyncRemoteDirExcludes()));
          }
          if(getSyncLocalDirExcludes()!=null && getSyncLocalDirExcludes().size()>0)
          {
            props.setProperty("s3.sync.localdir.excludes"+suffix,joinFileUris(getSyncLocalDirExcludes()));
          }
          if(getSyncIncludeDirectories()!=null && getSyncIncludeDirectories().length()>0)
          {
            props.setProperty("s3.sync.includedirectories"+suffix,getSyncIncludeDirectories());
          }
          if(getSyncDeleteDiscrepancies()!=null && getSyncDeleteDiscrepancies().length()>0)
          {
            props.setProperty("s3.sync.deletediscrepancies"+suffix,getSyncDeleteDiscrepancies());
          }
          if(getSyncNetwork()!=null && getSyncNetwork().length()>0)
          {
            props.setProperty("s3.sync.network"+suffix,getSyncNetwork());
          }
          if(getSyncPower()!=null && getSyncPower().length()>0)
          {
            props.setProperty("s3.sync.power"+suffix,getSyncPower());
          }
          if(getSyncSchedule()!=null && getSyncSchedule().length()>0)
          {
            props.setProperty("s3.sync.schedule"+suffix,getSyncSchedule());
          }
          if(getSyncScheduleOffset()!=null && getSyncScheduleOffset().length()>0)
          {
            props.setProperty("s3.sync.schedule.offset"+suffix,getSyncScheduleOffset());
          }
          if(getSyncLastDate()!=null && getSyncLastDate().length()>0)
          {
            props.setProperty("s3.sync.last.date"+suffix,getSyncLastDate());
          }
          if(getExtId()!=null && getExtId().length()>0)
          {
            props.setProperty("s3.ext.id"+suffix,getExtId());
          }
          if(getWidgetId()!=null && getWidgetId().length()>0)
          {
            props.setProperty("s3.widget.id"+suffix,getWidgetId());
          }
          if(getAuthUrl()!=null && getAuthUrl().length()>0)
          {
            props.setProperty("s3.auth.url"+suffix,getAuthUrl());
          }
          if(getAuthLogin()!=null && getAuthLogin().length()>0)
          {
            props.setProperty("s3.auth.login"+suffix,getAuthLogin());
          }
          if(getAuthPwd()!=null && getAuthPwd().length()>0)
          {
            props.setProperty("s3.auth.pwd"+suffix,getAuthPwd());
          }
          if(getResourcesDir()!=null && getResourcesDir().length()>0)
          {
            props.setProperty("s3.resourcesdir"+suffix,getResourcesDir());
          }
          if(getMembership()!=null && getMembership().length()>0)
          {
            props.setProperty("s3.membership"+suffix,getMembership());
          }
          count++;
        }
        // App-wide values are written once, unsuffixed, from whatever the last load left in the
        // fields.
        if(getTip()!=null && getTip().length()>0)
        {
          props.setProperty("s3.tip",getTip());
        }
        if(getFontScale()!=null && getFontScale().length()>0)
        {
          props.setProperty("s3.fontscale",getFontScale());
        }
        if(getLayout()!=null && getLayout().length()>0)
        {
          props.setProperty("s3.layout",getLayout());
        }
        if(getHiddenFile()!=null && getHiddenFile().length()>0)
        {
          props.setProperty("s3.hiddenfile",getHiddenFile());
        }
        if(getForceSsl()!=null && getForceSsl().length()>0)
        {
          props.setProperty("s3.forcessl",getForceSsl());
        }
        if(getHomeDir()!=null && getHomeDir().length()>0)
        {
          props.setProperty("s3.homedir",getHomeDir());
        }
        if(getCpExtension()!=null && getCpExtension().length()>0)
        {
          props.setProperty("s3.cpextension",getCpExtension());
        }
        if(getTransferWakelock()!=null && getTransferWakelock().length()>0)
        {
          props.setProperty("s3.transfer.wakelock",getTransferWakelock());
        }
        if(getSyncNetworkOverall()!=null && getSyncNetworkOverall().length()>0)
        {
          props.setProperty("s3.sync.network.overall",getSyncNetworkOverall());
        }
        if(getSyncPowerOverall()!=null && getSyncPowerOverall().length()>0)
        {
          props.setProperty("s3.sync.power.overall",getSyncPowerOverall());
        }
        if(getSyncScheduleOverall()!=null && getSyncScheduleOverall().length()>0)
        {
          props.setProperty("s3.sync.schedule.overall",getSyncScheduleOverall());
        }
        if(getSyncScheduleOffsetOverall()!=null && getSyncScheduleOffsetOverall().length()>0)
        {
          props.setProperty("s3.sync.schedule.offset.overall",getSyncScheduleOffsetOverall());
        }
        if(getMembershipOverall()!=null && getMembershipOverall().length()>0)
        {
          props.setProperty("s3.membership.overall",getMembershipOverall());
        }
        if(getSyncConnectModeOverall()!=null && getSyncConnectModeOverall().length()>0)
        {
          props.setProperty("s3.sync.connectmode.overall",getSyncConnectModeOverall());
        }
        if(getSyncCustomIconsOverall()!=null && getSyncCustomIconsOverall().length()>0)
        {
          props.setProperty("s3.sync.customicons.overall",getSyncCustomIconsOverall());
        }
        if(getSyncManageIconsOverall()!=null && getSyncManageIconsOverall().length()>0)
        {
          props.setProperty("s3.sync.manageicons.overall",getSyncManageIconsOverall());
        }
        if(getDownloadPromptOverall()!=null && getDownloadPromptOverall().length()>0)
        {
          props.setProperty("s3.download.prompt.overall",getDownloadPromptOverall());
        }
        if(getNotificationOverall()!=null && getNotificationOverall().length()>0)
        {
          props.setProperty("s3.notification.overall",getNotificationOverall());
        }
        if(getNotificationAll()!=null && getNotificationAll().length()>0)
        {
          props.setProperty("s3.notification.all",getNotificationAll());
        }
        if(getAuthLoginOverall()!=null && getAuthLoginOverall().length()>0)
        {
          props.setProperty("s3.auth.login.overall",getAuthLoginOverall());
        }
        if(getAuthPwdOverall()!=null && getAuthPwdOverall().length()>0)
        {
          props.setProperty("s3.auth.pwd.overall",getAuthPwdOverall());
        }
        if(getSyncReport()!=null && getSyncReport().length()>0)
        {
          props.setProperty("s3.sync.report",getSyncReport());
        }
        if(getSyncCriteria()!=null && getSyncCriteria().length()>0)
        {
          props.setProperty("s3.sync.criteria",getSyncCriteria());
        }
        if(getSafOpenMode()!=null && getSafOpenMode().length()>0)
        {
          props.setProperty("s3.saf.openmode",getSafOpenMode());
        }
        if(getLanguage()!=null && getLanguage().length()>0)
        {
          props.setProperty("s3.language",getLanguage());
        }
        if(getVersion()!=null && getVersion().length()>0)
        {
          props.setProperty("s3.version",getVersion());
        }
        if(getUnlockVersion()!=null && getUnlockVersion().length()>0)
        {
          props.setProperty("s3.unlockversion",getUnlockVersion());
        }
        if(getEula()!=null && getEula().length()>0)
        {
          props.setProperty("s3.eula",getEula());
        }
        if(getRemovedExtIds()!=null && getRemovedExtIds().size()>0)
        {
          props.setProperty("s3.removedextid",joinFileUris(getRemovedExtIds()));
        }
        // Written even when empty. The alias list lets importSettings address each "[alias]"
        // group.
        props.setProperty("s3.aliases",joinCsv(getAliases()));
        // After the loop, getAlias returns the last exported alias, not the one selected when
        // export began.
        props.setProperty("s3.alias",getAlias());
        // Records the level that import later reads to decide whether to decrypt s3.key values.
        props.setProperty("encryption.level",encryptionLevel);
        // Used as the header comment by both the text and XML writers; it includes the current
        // date.
        String comments="BucketAnywhere 2.7.3 configuration dumped on "+new Date();
        // Format 0 writes key=value text; anything else writes UTF-8 XML. The same format number
        // must be used to import the result.
        if(format==0)
        {
          props.store(out,comments);
        }
        else
        {
          props.storeToXML(out,comments,"UTF8");
        }
      }
      finally
      {
        // Reloads the originally selected profile so the instance's fields are as they were before
        // the export.
        if(currentAlias!=null)
        {
          load(prefs,currentAlias);
        }
      }
    }
    return count;
  }

  /**
   * Moves the local directories of all profiles from one root to another
   * @return number of updated profiles
   */
  public int relocateLocalDirs(SharedPreferences prefs,FileEntry oldRoot,FileEntry newRoot,Context context)
  {
    // Loads the selected profile first, so the alias list and getAlias reflect prefs rather than
    // the in-memory state.
    load(prefs);
    List<String> aliasList=getAliases();
    int count=0;
    if(aliasList!=null && aliasList.size()>0)
    {
      String currentAlias=getAlias();
      try
      {
        Iterator<String> itr=aliasList.iterator();
        count=0;
        while(itr.hasNext())
        {
          load(prefs,itr.next());
          boolean updated=false;
          // Resolves the stored path through AppUtils.applyPathView. For a LocalFileEntry that has
          // a document, the stored relative path, if any, is resolved against oldRoot instead, and
          // that result replaces the entry.
          FileEntry localEntry=AppUtils.applyPathView(getLocalDir(),context,null,null,true);
          if(localEntry instanceof LocalFileEntry && ((LocalFileEntry)localEntry).getDocument()!=null)
          {
            String relative=getLocalDirRelative();
            if(relative!=null && relative.length()>0)
            {
              localEntry=FileBrowserImpl.resolveItem(context,oldRoot,relative);
            }
          }
          if(localEntry!=null)
          {
            String path=localEntry.getAbsolutePath();
            String rootPath=oldRoot.getAbsolutePath();
            // Only paths under the old root move. With oldRoot "/storage/A" and path
            // "/storage/A/Docs", "/Docs" is resolved under newRoot. If resolveItem returns null,
            // the directory is left as it was.
            if(path!=null && rootPath!=null && path.startsWith(rootPath))
            {
              FileEntry newEntry=FileBrowserImpl.resolveItem(context,newRoot,path.substring(rootPath.length()));
              if(newEntry!=null)
              {
                setLocalDir(newEntry.getAbsolutePath());
                updated=true;
              }
            }
          }
          // Repeats the same relocation for the sync folder, using the sync relative path.
          FileEntry syncEntry=AppUtils.applyPathView(getSyncLocalDir(),context,null,null,true);
          if(syncEntry instanceof LocalFileEntry && ((LocalFileEntry)syncEntry).getDocument()!=null)
          {
            String relative=getSyncLocalDirRelative();
            if(relative!=null && relative.length()>0)
            {
              syncEntry=FileBrowserImpl.resolveItem(context,oldRoot,relative);
            }
          }
          if(syncEntry!=null)
          {
            String path=syncEntry.getAbsolutePath();
            String rootPath=oldRoot.getAbsolutePath();
            if(path!=null && rootPath!=null && path.startsWith(rootPath))
            {
              FileEntry newEntry=FileBrowserImpl.resolveItem(context,newRoot,path.substring(rootPath.length()));
              if(newEntry!=null)
              {
                setSyncLocalDir(newEntry.getAbsolutePath());
                updated=true;
              }
            }
          }
          // Only profiles with at least one moved directory are saved and counted.
          if(updated)
          {
            save(prefs);
            count++;
          }
        }
      }
      finally
      {
        // Reloads and re-saves the originally selected profile, which also rewrites the app-wide
        // keys and the alias list in prefs.
        if(currentAlias!=null)
        {
          load(prefs,currentAlias);
          save(prefs);
        }
      }
    }
    return count;
  }

  /**
   * Aliases with a sync schedule and an existing (or, if allowed, missing) local sync folder
   */
  public List<String> getScheduledAliases(SharedPreferences prefs,Context context,boolean includeMissing)
  {
    ArrayList<String> ret=new ArrayList<String>();
    // Refreshes the alias list and the selected alias from prefs before scanning.
    load(prefs);
    List<String> aliasList=getAliases();
    if(aliasList!=null && aliasList.size()>0)
    {
      String currentAlias=getAlias();
      try
      {
        for(String aliasName: aliasList)
        {
          load(prefs,aliasName);
          String localRoot=getSyncLocalDir();
          String remoteRoot=getSyncRemoteDir();
          // A profile qualifies only if both sync folders are set, its local folder resolves to an
          // entry, and that entry exists or includeMissing is true.
          if(localRoot!=null && localRoot.length()>0 && remoteRoot!=null && remoteRoot.length()>0)
          {
            FileEntry entry=AppUtils.applyPathView(localRoot,context,null,null,true);
            if(entry!=null && (includeMissing || entry.exists()))
            {
              String schedule=getSyncSchedule();
              // An empty schedule and the literal "none" both count as unscheduled. Any other
              // string qualifies without being checked against scheduleIntervalValues.
              if(schedule!=null && schedule.length()>0 && !schedule.equals("none"))
              {
                ret.add(aliasName);
              }
            }
          }
        }
      }
      finally
      {
        if(currentAlias!=null)
        {
          load(prefs,currentAlias);
        }
      }
    }
    return ret;
  }

  /**
   * Synchronized because it loads each profile into this shared instance in turn; concurrent calls
   * on the same instance would overwrite each other's fields.
   */
  public synchronized List<String> getAliasesForWidget(SharedPreferences prefs,String strWidgetId)
  {
    ArrayList<String> ret=new ArrayList<String>();
    load(prefs);
    List<String> aliasList=getAliases();
    if(aliasList!=null && aliasList.size()>0 && strWidgetId!=null && strWidgetId.length()>0)
    {
      String currentAlias=getAlias();
      try
      {
        for(String aliasName: aliasList)
        {
          load(prefs,aliasName);
          String id=getWidgetId();
          // Case-insensitive match. Several profiles can share one widget id, and all of them are
          // returned in alias-list order. An empty or null id returns an empty list.
          if(id!=null && id.equalsIgnoreCase(strWidgetId))
          {
            ret.add(aliasName);
          }
        }
      }
      finally
      {
        if(currentAlias!=null)
        {
          load(prefs,currentAlias);
        }
      }
    }
    return ret;
  }

  /**
   * Updates the sync status of the entry according to the current sync settings
   */
  public void updateSyncStatus(FileEntry entry,Context context)
  {
    // Works from the currently loaded profile only. Nothing is set unless the entry path, both
    // sync roots and the sync type are all non-empty.
    if(entry!=null)
    {
      String localRoot=getSyncLocalDir();
      String remoteRoot=getSyncRemoteDir();
      String mode=getSyncType();
      String path=entry.getAbsolutePath();
      if(path!=null && path.length()>0 && localRoot!=null && localRoot.length()>0 && remoteRoot!=null && remoteRoot.length()>0 && mode!=null && mode.length()>0)
      {
        String entryPath=path;
        // Entries of type 1 lose a trailing "/", and both roots do the same, so "/sdcard/Sync/"
        // and "/sdcard/Sync" compare equal.
        if(entry.getType()==1 && path.endsWith("/"))
        {
          entryPath=path.substring(0,path.length()-1);
        }
        if(localRoot.endsWith("/"))
        {
          localRoot=localRoot.substring(0,localRoot.length()-1);
        }
        if(remoteRoot.endsWith("/"))
        {
          remoteRoot=remoteRoot.substring(0,remoteRoot.length()-1);
        }
        if(entry instanceof LocalFileEntry)
        {
          LocalFileEntry localEntry=(LocalFileEntry)entry;
          // The root itself gets 0 under "mirrorlocal" or "mirrorboth" and 1 under "mirrorremote".
          // Any other mode falls through to -1.
          if(localRoot.equals(entryPath))
          {
            if(mode.equals("mirrorlocal"))
            {
              localEntry.setUnifiedStatus(0);
              return;
            }
            if(mode.equals("mirrorremote"))
            {
              localEntry.setUnifiedStatus(1);
              return;
            }
            if(mode.equals("mirrorboth"))
            {
              localEntry.setUnifiedStatus(0);
              return;
            }
          }
          else if(mode.equals("mirrorlocal") && findEntry(getSyncLocalDirExcludes(),path)!=null)
          {
            // Under "mirrorlocal", a non-root entry whose full path appears exactly in the local
            // exclude list gets 3. Everything else gets -1.
            localEntry.setUnifiedStatus(3);
            return;
          }
          localEntry.setUnifiedStatus(-1);
        }
        else if(entry instanceof TransferFileItem)
        {
          // Same rules mirrored for remote entries: the remote root gets 0 under "mirrorremote" or
          // "mirrorboth" and 1 under "mirrorlocal", and excluded paths get 3 only under
          // "mirrorremote".
          TransferFileItem remoteEntry=(TransferFileItem)entry;
          if(remoteRoot.equals(entryPath))
          {
            if(mode.equals("mirrorremote"))
            {
              remoteEntry.setUnifiedStatus(0);
              return;
            }
            if(mode.equals("mirrorlocal"))
            {
              remoteEntry.setUnifiedStatus(1);
              return;
            }
            if(mode.equals("mirrorboth"))
            {
              remoteEntry.setUnifiedStatus(0);
              return;
            }
          }
          else if(mode.equals("mirrorremote") && findEntry(getSyncRemoteDirExcludes(),path)!=null)
          {
            remoteEntry.setUnifiedStatus(3);
            return;
          }
          remoteEntry.setUnifiedStatus(-1);
        }
      }
    }
  }

  /**
   * Loads the profile named by the stored "s3.alias" key.
   */
  public boolean load(SharedPreferences prefs)
  {
    return load(prefs,null);
  }

  /**
   * Expects values already in the codec-encoded form that save writes. Each "[alias]" group in
   * props is applied to this instance and saved, so the last group stays loaded. The app-wide
   * display settings are not read here; each save writes whatever the fields already hold.
   */
  public boolean loadFromProperties(SharedPreferences prefs,Properties props)
  {
    boolean ret=false;
    if(prefs!=null && props!=null)
    {
      // Values are expected in the encoded form that save() writes to prefs, so each goes through
      // decode. The values that save() encrypts also pass through decryptSafely.
      Iterator<String> itr=splitCsv(props.getProperty("s3.aliases","")).iterator();
      while(itr.hasNext())
      {
        // Sets the alias before saving, so save appends it to the alias list when it is missing.
        this.alias=itr.next();
        String suffix="["+this.alias+"]";
        setAccessKeyId(decryptSafely(codec2.decode(props.getProperty("s3.keyid"+suffix,""))));
        setSecretKey(decryptSafely(codec2.decode(props.getProperty("s3.key"+suffix,""))));
        setBucket(codec2.decode(props.getProperty("s3.bucket"+suffix,"")));
        setBucketCreation(codec2.decode(props.getProperty("s3.bucketcreation"+suffix,"")));
        setRegion(codec2.decode(props.getProperty("s3.bucketlocation"+suffix,"")));
        setAcl(codec2.decode(props.getProperty("s3.acl"+suffix,"")));
        setUrl(codec2.decode(props.getProperty("s3.url"+suffix,"")));
        setPolicy(codec2.decode(props.getProperty("s3.policy"+suffix,"")));
        setSignature(codec2.decode(props.getProperty("s3.signature"+suffix,"")));
        setLocalDir(codec2.decode(props.getProperty("s3.localdir"+suffix,"")));
        setLocalDirRelative(codec2.decode(props.getProperty("s3.localdir.relative"+suffix,"")));
        setRemoteDir(codec2.decode(props.getProperty("s3.remotedir"+suffix,"")));
        setResume(codec2.decode(props.getProperty("s3.resume"+suffix,"")));
        setRetry(codec2.decode(props.getProperty("s3.retry"+suffix,"")));
        setSecurityLevel(codec2.decode(props.getProperty("s3.security.level"+suffix,"")));
        setDeliveryPolicy(codec2.decode(props.getProperty("s3.delivery.policy"+suffix,"")));
        setUploadQuota(codec2.decode(props.getProperty("s3.upload.quota"+suffix,"")));
        setSecurityCategories(codec2.decode(props.getProperty("s3.security.categories"+suffix,"")));
        setCategoryInstall(codec2.decode(props.getProperty("s3.category.install"+suffix,"")));
        setSecurityAuthStatus(codec2.decode(props.getProperty("s3.security.authorizationstatus"+suffix,"")));
        setSecurityManageStatus(codec2.decode(props.getProperty("s3.security.managestatus"+suffix,"")));
        setStorageClass(codec2.decode(props.getProperty("s3.storageclass"+suffix,"")));
        setServerEncryption(codec2.decode(props.getProperty("s3.serverencryption"+suffix,"")));
        setCustomerKey(decryptSafely(codec2.decode(props.getProperty("s3.serverencryption.custom"+suffix,""))));
        setVirtualHost(codec2.decode(props.getProperty("s3.virtualhost"+suffix,"")));
        setSignatureV4(codec2.decode(props.getProperty("s3.signaturev4"+suffix,"")));
        setSyncType(codec2.decode(props.getProperty("s3.sync.type"+suffix,"")));
        setSyncRemoteDir(codec2.decode(props.getProperty("s3.sync.remotedir"+suffix,"")));
        setSyncLocalDir(codec2.decode(props.getProperty("s3.sync.localdir"+suffix,"")));
        setSyncLocalDirRelative(codec2.decode(props.getProperty("s3.sync.localdir.relative"+suffix,"")));
        setSyncConnectMode(codec2.decode(props.getProperty("s3.sync.connectmode"+suffix,"")));
        setSyncBrowserMode(codec2.decode(props.getProperty("s3.sync.browsermode"+suffix,"")));
        setSyncCustomIcons(codec2.decode(props.getProperty("s3.sync.customicons"+suffix,"")));
        setNotification(codec2.decode(props.getProperty("s3.notification"+suffix,"")));
        setSyncRemoteDirExcludes(splitFileUris(codec2.decode(props.getProperty("s3.sync.remotedir.excludes"+suffix,""))));
        setSyncLocalDirExcludes(splitFileUris(codec2.decode(props.getProperty("s3.sync.localdir.excludes"+suffix,""))));
        setSyncIncludeDirectories(codec2.decode(props.getProperty("s3.sync.includedirectories"+suffix,"")));
        setSyncDeleteDiscrepancies(codec2.decode(props.getProperty("s3.sync.deletediscrepancies"+suffix,"")));
        setSyncNetwork(codec2.decode(props.getProperty("s3.sync.network"+suffix,"")));
        setSyncPower(codec2.decode(props.getProperty("s3.sync.power"+suffix,"")));
        setSyncSchedule(codec2.decode(props.getProperty("s3.sync.schedule"+suffix,"")));
        setSyncScheduleOffset(codec2.decode(props.getProperty("s3.sync.schedule.offset"+suffix,"")));
        setSyncLastDate(codec2.decode(props.getProperty("s3.sync.last.date"+suffix,"")));
        setExtId(codec2.decode(props.getProperty("s3.ext.id"+suffix,"")));
        setWidgetId(codec2.decode(props.getProperty("s3.widget.id"+suffix,"")));
        setAuthUrl(codec2.decode(props.getProperty("s3.auth.url"+suffix,"")));
        setAuthLogin(codec2.decode(props.getProperty("s3.auth.login"+suffix,"")));
        setAuthPwd(codec2.decode(props.getProperty("s3.auth.pwd"+suffix,"")));
        setResources(codec2.decode(props.getProperty("s3.resourcesdir"+suffix,"")));
        setMembership(codec2.decode(props.getProperty("s3.membership"+suffix,"")));
        // uid, uuid and keylck come from bare keys, so every alias gets the same values, applied
        // again on each iteration.
        setUid(codec2.decode(props.getProperty("s3.uid","")));
        setUuid(codec2.decode(props.getProperty("s3.uuid","")));
        setKeylck(codec2.decode(props.getProperty("s3.keylck","")));
        save(prefs);
      }
      // Returns true whenever both arguments are non-null, even if props names no aliases.
      ret=true;
    }
    return ret;
  }

  /**
   * Removes the current profile from the preferences
   */
  public boolean remove(SharedPreferences prefs,boolean flag,Context context)
  {
    // Returns false only for null prefs. The context and flag arguments are not read.
    boolean ret=true;
    if(prefs!=null)
    {
      String suffix;
      // With an alias set, it is dropped from the in-memory list and its suffixed keys are
      // deleted. With no alias, the unsuffixed keys are deleted and the list is left alone.
      if(this.alias!=null && this.alias.length()>0)
      {
        suffix="["+this.alias+"]";
        String found=findAlias(this.alias);
        if(found!=null)
        {
          getAliases().remove(found);
        }
      }
      else
      {
        suffix="";
      }
      // Only per-profile keys are removed. App-wide keys stay, except the three rewritten at the
      // end.
      SharedPreferences.Editor editor=prefs.edit();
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
      editor.remove("s3.security.managestatus"+suffix);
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
      editor.putString("s3.removedextid",codec2.encode(joinFileUris(getRemovedExtIds())));
      editor.putString("s3.aliases",joinCsv(getAliases()));
      // The selection moves to the last remaining alias: removing b from [a, b, c] stores "a,c"
      // and selects "c". An empty list stores "". this.alias itself is not changed.
      editor.putString("s3.alias",getAliases().size()>0?getAliases().get(getAliases().size()-1):"");
      // commit writes synchronously, so the removal is on disk before this returns.
      editor.commit();
    }
    else
    {
      ret=false;
    }
    return ret;
  }

  /**
   * Checks whether all entries may be added to the sync excludes
   */
  public boolean canExclude(List<FileEntry> entries,FileSystem fileSystem)
  {
    // Returns false for a null or empty list, unset sync roots, or a null first entry. The type of
    // the first entry decides whether local or remote rules apply to the whole list.
    if(entries!=null && entries.size()>0)
    {
      String localRoot=getSyncLocalDir();
      String remoteRoot=getSyncRemoteDir();
      FileEntry first=entries.get(0);
      if(localRoot!=null && localRoot.length()>0 && remoteRoot!=null && remoteRoot.length()>0 && first!=null)
      {
        if(first instanceof LocalFileEntry)
        {
          // Local entries can be excluded only under "mirrorlocal". A sync type of "mirrorboth" or
          // "mirrorremote" returns false straight away.
          if(getSyncType().equals("mirrorlocal"))
          {
            for(FileEntry entry: entries)
            {
              String path=entry.getAbsolutePath();
              // An entry passes if its path lies below the sync root without being the root, or if
              // its status is already 3. With root "/sdcard/Sync", "/sdcard/Sync/a.txt" passes and
              // "/sdcard/Sync" itself fails. A single failing entry makes the whole call return
              // false.
              if((path!=null && !path.equals(localRoot) && path.startsWith(localRoot)) || entry.getUnifiedStatus()==3)
              {
                Logger.debug(TAG,"Can exclude local: "+path);
                continue;
              }
              Logger.debug(TAG,"Cannot exclude local: "+path+"/"+localRoot);
              return false;
            }
            return true;
          }
          return false;
        }
        // Remote entries follow the same rule against the remote root, and only under
        // "mirrorremote".
        if(first instanceof TransferFileItem && getSyncType().equals("mirrorremote"))
        {
          for(FileEntry entry: entries)
          {
            String path=entry.getAbsolutePath();
            if((path!=null && !path.equals(remoteRoot) && path.startsWith(remoteRoot)) || entry.getUnifiedStatus()==3)
            {
              Logger.debug(TAG,"Can exclude remote: "+path);
              continue;
            }
            Logger.debug(TAG,"Cannot exclude remote: "+path);
            return false;
          }
          return true;
        }
        return false;
      }
    }
    return false;
  }

  /**
   * Deletes every key in prefs, for all profiles and the app-wide settings alike. The in-memory
   * fields are left untouched.
   */
  public boolean clear(SharedPreferences prefs)
  {
    boolean ret=false;
    if(prefs!=null)
    {
      SharedPreferences.Editor editor=prefs.edit();
      editor.clear();
      editor.commit();
      ret=true;
    }
    return ret;
  }

  /**
   * Load the given profile, or the last selected one when strAlias is null
   */
  public boolean load(SharedPreferences prefs,String strAlias)
  {
    // Returns false only for null prefs. Missing keys load as "" (or empty lists), so a new alias
    // produces an empty profile rather than failing.
    boolean ret=false;
    if(prefs!=null)
    {
      // Replaces the alias list with what is stored, discarding aliases that were added in memory
      // but never saved.
      this.aliases=splitCsv(prefs.getString("s3.aliases",""));
      // A null argument selects the stored "s3.alias" value. An explicit alias is used even if it
      // is not in the list.
      this.alias=(strAlias==null)?prefs.getString("s3.alias",""):strAlias;
      String suffix;
      // An alias missing from the list falls back to the unsuffixed keys, so an unknown name loads
      // the bare-key profile rather than an empty one.
      if(this.alias!=null && this.alias.length()>0 && findAlias(this.alias)!=null)
      {
        suffix="["+this.alias+"]";
      }
      else
      {
        suffix="";
      }
      // Order is decode then decrypt, the reverse of save's encrypt then encode. Values stored
      // without braces load unchanged.
      setAccessKeyId(decryptSafely(codec2.decode(prefs.getString("s3.keyid"+suffix,""))));
      setSecretKey(decryptSafely(codec2.decode(prefs.getString("s3.key"+suffix,""))));
      setBucket(codec2.decode(prefs.getString("s3.bucket"+suffix,"")));
      setBucketCreation(codec2.decode(prefs.getString("s3.bucketcreation"+suffix,"")));
      setRegion(codec2.decode(prefs.getString("s3.bucketlocation"+suffix,"")));
      setAcl(codec2.decode(prefs.getString("s3.acl"+suffix,"")));
      setUrl(codec2.decode(prefs.getString("s3.url"+suffix,"")));
      setPolicy(codec2.decode(prefs.getString("s3.policy"+suffix,"")));
      setSignature(codec2.decode(prefs.getString("s3.signature"+suffix,"")));
      setLocalDir(codec2.decode(prefs.getString("s3.localdir"+suffix,"")));
      setLocalDirRelative(codec2.decode(prefs.getString("s3.localdir.relative"+suffix,"")));
      setRemoteDir(codec2.decode(prefs.getString("s3.remotedir"+suffix,"")));
      setResume(codec2.decode(prefs.getString("s3.resume"+suffix,"")));
      setRetry(codec2.decode(prefs.getString("s3.retry"+suffix,"")));
      setSecurityLevel(codec2.decode(prefs.getString("s3.security.level"+suffix,"")));
      setDeliveryPolicy(codec2.decode(prefs.getString("s3.delivery.policy"+suffix,"")));
      setUploadQuota(codec2.decode(prefs.getString("s3.upload.quota"+suffix,"")));
      setSecurityCategories(codec2.decode(prefs.getString("s3.security.categories"+suffix,"")));
      setCategoryInstall(codec2.decode(prefs.getString("s3.category.install"+suffix,"")));
      setSecurityAuthStatus(codec2.decode(prefs.getString("s3.security.authorizationstatus"+suffix,"")));
      setSecurityManageStatus(codec2.decode(prefs.getString("s3.security.managestatus"+suffix,"")));
      setStorageClass(codec2.decode(prefs.getString("s3.storageclass"+suffix,"")));
      setServerEncryption(codec2.decode(prefs.getString("s3.serverencryption"+suffix,"")));
      setCustomerKey(decryptSafely(codec2.decode(prefs.getString("s3.serverencryption.custom"+suffix,""))));
      setVirtualHost(codec2.decode(prefs.getString("s3.virtualhost"+suffix,"")));
      setSignatureV4(codec2.decode(prefs.getString("s3.signaturev4"+suffix,"")));
      setSyncType(codec2.decode(prefs.getString("s3.sync.type"+suffix,"")));
      setSyncRemoteDir(codec2.decode(prefs.getString("s3.sync.remotedir"+suffix,"")));
      setSyncLocalDir(codec2.decode(prefs.getString("s3.sync.localdir"+suffix,"")));
      setSyncLocalDirRelative(codec2.decode(prefs.getString("s3.sync.localdir.relative"+suffix,"")));
      setSyncConnectMode(codec2.decode(prefs.getString("s3.sync.connectmode"+suffix,"")));
      setSyncBrowserMode(codec2.decode(prefs.getString("s3.sync.browsermode"+suffix,"")));
      setSyncCustomIcons(codec2.decode(prefs.getString("s3.sync.customicons"+suffix,"")));
      setNotification(codec2.decode(prefs.getString("s3.notification"+suffix,"")));
      setSyncRemoteDirExcludes(splitFileUris(codec2.decode(prefs.getString("s3.sync.remotedir.excludes"+suffix,""))));
      setSyncLocalDirExcludes(splitFileUris(codec2.decode(prefs.getString("s3.sync.localdir.excludes"+suffix,""))));
      setSyncIncludeDirectories(codec2.decode(prefs.getString("s3.sync.includedirectories"+suffix,"")));
      setSyncDeleteDiscrepancies(codec2.decode(prefs.getString("s3.sync.deletediscrepancies"+suffix,"")));
      setSyncNetwork(codec2.decode(prefs.getString("s3.sync.network"+suffix,"")));
      setSyncPower(codec2.decode(prefs.getString("s3.sync.power"+suffix,"")));
      setSyncSchedule(codec2.decode(prefs.getString("s3.sync.schedule"+suffix,"")));
      setSyncScheduleOffset(codec2.decode(prefs.getString("s3.sync.schedule.offset"+suffix,"")));
      setSyncLastDate(codec2.decode(prefs.getString("s3.sync.last.date"+suffix,"")));
      setExtId(codec2.decode(prefs.getString("s3.ext.id"+suffix,"")));
      setWidgetId(codec2.decode(prefs.getString("s3.widget.id"+suffix,"")));
      setAuthUrl(codec2.decode(prefs.getString("s3.auth.url"+suffix,"")));
      setAuthLogin(codec2.decode(prefs.getString("s3.auth.login"+suffix,"")));
      setAuthPwd(codec2.decode(prefs.getString("s3.auth.pwd"+suffix,"")));
      setResources(codec2.decode(prefs.getString("s3.resourcesdir"+suffix,"")));
      setMembership(codec2.decode(prefs.getString("s3.membership"+suffix,"")));
      // App-wide values are reloaded on every profile switch, so they always mirror the stored
      // bare keys.
      setTip(codec2.decode(prefs.getString("s3.tip","")));
      setFontScale(codec2.decode(prefs.getString("s3.fontscale","")));
      setLayout(codec2.decode(prefs.getString("s3.layout","")));
      setHiddenFile(codec2.decode(prefs.getString("s3.hiddenfile","")));
      setForceSsl(codec2.decode(prefs.getString("s3.forcessl","")));
      setHomeDir(codec2.decode(prefs.getString("s3.homedir","")));
      setCpExtension(codec2.decode(prefs.getString("s3.cpextension","")));
      setSyncReport(codec2.decode(prefs.getString("s3.sync.report","")));
      setSyncCriteria(codec2.decode(prefs.getString("s3.sync.criteria","")));
      setLanguage(codec2.decode(prefs.getString("s3.language","")));
      setSafOpenMode(codec2.decode(prefs.getString("s3.saf.openmode","")));
      setTransferWakelock(codec2.decode(prefs.getString("s3.transfer.wakelock","")));
      setSyncNetworkOverall(codec2.decode(prefs.getString("s3.sync.network.overall","")));
      setSyncPowerOverall(codec2.decode(prefs.getString("s3.sync.power.overall","")));
      setSyncScheduleOverall(codec2.decode(prefs.getString("s3.sync.schedule.overall","")));
      setSyncScheduleOffsetOverall(codec2.decode(prefs.getString("s3.sync.schedule.offset.overall","")));
      setSyncConnectModeOverall(codec2.decode(prefs.getString("s3.sync.connectmode.overall","")));
      setSyncCustomIconsOverall(codec2.decode(prefs.getString("s3.sync.customicons.overall","")));
      setSyncManageIconsOverall(codec2.decode(prefs.getString("s3.sync.manageicons.overall","")));
      setDownloadPromptOverall(codec2.decode(prefs.getString("s3.download.prompt.overall","")));
      setNotificationOverall(codec2.decode(prefs.getString("s3.notification.overall","")));
      setNotificationAll(codec2.decode(prefs.getString("s3.notification.all","")));
      setMembershipOverall(codec2.decode(prefs.getString("s3.membership.overall","")));
      setAuthLoginOverall(codec2.decode(prefs.getString("s3.auth.login.overall","")));
      // The only app-wide value that is decrypted, matching the encryptSafely call in save.
      setAuthPwdOverall(decryptSafely(codec2.decode(prefs.getString("s3.auth.pwd.overall",""))));
      setVersion(codec2.decode(prefs.getString("s3.version","")));
      setUnlockVersion(codec2.decode(prefs.getString("s3.unlockversion","")));
      setEula(codec2.decode(prefs.getString("s3.eula","")));
      setUid(codec2.decode(prefs.getString("s3.uid","")));
      setUuid(codec2.decode(prefs.getString("s3.uuid","")));
      setKeylck(codec2.decode(prefs.getString("s3.keylck","")));
      // Decoded and split back into plain paths.
      setRemovedExtIds(splitFileUris(codec2.decode(prefs.getString("s3.removedextid",""))));
      ret=true;
    }
    return ret;
  }

  /**
   * Save the current profile and the shared settings
   */
  public boolean save(SharedPreferences prefs)
  {
    // Returns false only for null prefs. Writes the whole current profile plus every app-wide
    // value in one editor and commit.
    boolean ret=false;
    if(prefs!=null)
    {
      String suffix;
      // A non-empty alias is added to the alias list when missing, so saving a new name registers
      // the profile. An empty or null alias writes the unsuffixed keys and leaves the list
      // unchanged.
      if(this.alias!=null && this.alias.length()>0)
      {
        suffix="["+this.alias+"]";
        if(findAlias(this.alias)==null)
        {
          getAliases().add(this.alias);
        }
      }
      else
      {
        suffix="";
      }
      SharedPreferences.Editor editor=prefs.edit();
      // Credentials are encrypted and wrapped in braces first, then passed through codec2.encode.
      // load undoes these steps in the reverse order.
      editor.putString("s3.keyid"+suffix,codec2.encode(encryptSafely(getAccessKeyId())));
      editor.putString("s3.key"+suffix,codec2.encode(encryptSafely(getSecretKey())));
      editor.putString("s3.bucket"+suffix,codec2.encode(getBucket()));
      editor.putString("s3.bucketcreation"+suffix,codec2.encode(getBucketCreation()));
      editor.putString("s3.bucketlocation"+suffix,codec2.encode(getRegion()));
      editor.putString("s3.acl"+suffix,codec2.encode(getAcl()));
      // getUrl can substitute the default endpoint here, so a rejected URL is saved as that
      // default.
      editor.putString("s3.url"+suffix,codec2.encode(getUrl()));
      editor.putString("s3.policy"+suffix,codec2.encode(getPolicy()));
      editor.putString("s3.signature"+suffix,codec2.encode(getSignature()));
      editor.putString("s3.localdir"+suffix,codec2.encode(getLocalDir()));
      editor.putString("s3.localdir.relative"+suffix,codec2.encode(getLocalDirRelative()));
      editor.putString("s3.remotedir"+suffix,codec2.encode(getRemoteDir()));
      editor.putString("s3.resume"+suffix,codec2.encode(getResume()));
      editor.putString("s3.retry"+suffix,codec2.encode(getRetry()));
      editor.putString("s3.security.level"+suffix,codec2.encode(getSecurityLevel()));
      editor.putString("s3.delivery.policy"+suffix,codec2.encode(getDeliveryPolicy()));
      editor.putString("s3.upload.quota"+suffix,codec2.encode(getUploadQuota()));
      editor.putString("s3.security.categories"+suffix,codec2.encode(getSecurityCategories()));
      editor.putString("s3.category.install"+suffix,codec2.encode(getCategoryInstall()));
      editor.putString("s3.security.authorizationstatus"+suffix,codec2.encode(getSecurityAuthStatus()));
      editor.putString("s3.security.managestatus"+suffix,codec2.encode(getSecurityManageStatus()));
      editor.putString("s3.storageclass"+suffix,codec2.encode(getStorageClass()));
      editor.putString("s3.serverencryption"+suffix,codec2.encode(getServerEncryption()));
      editor.putString("s3.serverencryption.custom"+suffix,codec2.encode(encryptSafely(getCustomerKey())));
      editor.putString("s3.virtualhost"+suffix,codec2.encode(getVirtualHost()));
      editor.putString("s3.signaturev4"+suffix,codec2.encode(getSignatureV4()));
      editor.putString("s3.sync.type"+suffix,codec2.encode(getSyncType()));
      editor.putString("s3.sync.remotedir"+suffix,codec2.encode(getSyncRemoteDir()));
      editor.putString("s3.sync.localdir"+suffix,codec2.encode(getSyncLocalDir()));
      editor.putString("s3.sync.localdir.relative"+suffix,codec2.encode(getSyncLocalDirRelative()));
      editor.putString("s3.sync.connectmode"+suffix,codec2.encode(getSyncConnectMode()));
      editor.putString("s3.sync.browsermode"+suffix,codec2.encode(getSyncBrowserMode()));
      editor.putString("s3.sync.customicons"+suffix,codec2.encode(getSyncCustomIcons()));
      editor.putString("s3.notification"+suffix,codec2.encode(getNotification()));
      editor.putString("s3.sync.remotedir.excludes"+suffix,codec2.encode(joinFileUris(getSyncRemoteDirExcludes())));
      editor.putString("s3.sync.localdir.excludes"+suffix,codec2.encode(joinFileUris(getSyncLocalDirExcludes())));
      editor.putString("s3.sync.includedirectories"+suffix,codec2.encode(getSyncIncludeDirectories()));
      editor.putString("s3.sync.deletediscrepancies"+suffix,codec2.encode(getSyncDeleteDiscrepancies()));
      editor.putString("s3.sync.network"+suffix,codec2.encode(getSyncNetwork()));
      editor.putString("s3.sync.power"+suffix,codec2.encode(getSyncPower()));
      editor.putString("s3.sync.schedule"+suffix,codec2.encode(getSyncSchedule()));
      editor.putString("s3.sync.schedule.offset"+suffix,codec2.encode(getSyncScheduleOffset()));
      editor.putString("s3.sync.last.date"+suffix,codec2.encode(getSyncLastDate()));
      editor.putString("s3.ext.id"+suffix,codec2.encode(getExtId()));
      editor.putString("s3.widget.id"+suffix,codec2.encode(getWidgetId()));
      editor.putString("s3.auth.url"+suffix,codec2.encode(getAuthUrl()));
      editor.putString("s3.auth.login"+suffix,codec2.encode(getAuthLogin()));
      editor.putString("s3.auth.pwd"+suffix,codec2.encode(getAuthPwd()));
      editor.putString("s3.resourcesdir"+suffix,codec2.encode(getResourcesDir()));
      editor.putString("s3.membership"+suffix,codec2.encode(getMembership()));
      // App-wide keys carry no suffix, so the profile saved last overwrites them for every
      // profile.
      editor.putString("s3.tip",codec2.encode(getTip()));
      editor.putString("s3.fontscale",codec2.encode(getFontScale()));
      editor.putString("s3.layout",codec2.encode(getLayout()));
      editor.putString("s3.hiddenfile",codec2.encode(getHiddenFile()));
      editor.putString("s3.forcessl",codec2.encode(getForceSsl()));
      editor.putString("s3.homedir",codec2.encode(getHomeDir()));
      editor.putString("s3.cpextension",codec2.encode(getCpExtension()));
      editor.putString("s3.sync.report",codec2.encode(getSyncReport()));
      editor.putString("s3.sync.criteria",codec2.encode(getSyncCriteria()));
      editor.putString("s3.language",codec2.encode(getLanguage()));
      editor.putString("s3.saf.openmode",codec2.encode(getSafOpenMode()));
      editor.putString("s3.transfer.wakelock",codec2.encode(getTransferWakelock()));
      editor.putString("s3.sync.network.overall",codec2.encode(getSyncNetworkOverall()));
      editor.putString("s3.sync.power.overall",codec2.encode(getSyncPowerOverall()));
      editor.putString("s3.sync.schedule.overall",codec2.encode(getSyncScheduleOverall()));
      editor.putString("s3.sync.schedule.offset.overall",codec2.encode(getSyncScheduleOffsetOverall()));
      editor.putString("s3.sync.connectmode.overall",codec2.encode(getSyncConnectModeOverall()));
      editor.putString("s3.sync.customicons.overall",codec2.encode(getSyncCustomIconsOverall()));
      editor.putString("s3.sync.manageicons.overall",codec2.encode(getSyncManageIconsOverall()));
      editor.putString("s3.download.prompt.overall",codec2.encode(getDownloadPromptOverall()));
      editor.putString("s3.notification.overall",codec2.encode(getNotificationOverall()));
      editor.putString("s3.notification.all",codec2.encode(getNotificationAll()));
      editor.putString("s3.membership.overall",codec2.encode(getMembershipOverall()));
      editor.putString("s3.auth.login.overall",codec2.encode(getAuthLoginOverall()));
      editor.putString("s3.auth.pwd.overall",codec2.encode(encryptSafely(getAuthPwdOverall())));
      editor.putString("s3.version",codec2.encode(getVersion()));
      editor.putString("s3.unlockversion",codec2.encode(getUnlockVersion()));
      editor.putString("s3.eula",codec2.encode(getEula()));
      editor.putString("s3.uid",codec2.encode(getUid()));
      editor.putString("s3.uuid",codec2.encode(getUuid()));
      editor.putString("s3.keylck",codec2.encode(getKeylck()));
      editor.putString("s3.removedextid",codec2.encode(joinFileUris(getRemovedExtIds())));
      // The alias list and selected alias are stored without encoding, so splitCsv can read them
      // directly in load.
      editor.putString("s3.aliases",joinCsv(getAliases()));
      editor.putString("s3.alias",getAlias());
      // Synchronous write; the result of commit is not checked, and the method reports true
      // regardless.
      editor.commit();
      ret=true;
    }
    return ret;
  }

}
