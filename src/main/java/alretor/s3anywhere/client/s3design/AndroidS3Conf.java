package alretor.s3anywhere.client.s3design;

import android.content.SharedPreferences;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import alretor.transfer.client.filechooser.TFileFilter;
import alretor.transfer.client.filechooser.TFileViewDecorator;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.util.PreferencesHelper;

/**
 * S3 configuration: preference keys, their value lists and the settings fields.
 */
public class AndroidS3Conf extends S3Conf
{
	public static final String	TAG						= AndroidS3Conf.class.getName();
	/**
	 * This is a compile-time constant, so code guarded by "if (TRACK_ENABLED)" is removed when
	 * compiled while it stays false.
	 */
	public static final boolean	TRACK_ENABLED			= false;
	/**
	 * This is a size in bytes: 4 × 1024 = 4096. It is not final, so any code can change it at
	 * runtime for every instance.
	 */
	public static int			BUFFERSIZE				= 4 * 1024;
	public static final String	RETRYDELAY				= "20";
	public static final String	FILEPREFIX				= "file://";
	// Tracking:
	public static final String	TRACKPAYLOAD			= "trackpayload";
	public static final String	AMAZON_TRACK_UUID		= "x-uuid";
	// S3 settings:
	public static final String	S3ACL					= "s3.acl";
	private static final String	S3ALIASES				= "s3.aliases";
	public static final String	S3ALIAS					= "s3.alias";
	public static final String	S3BUCKET				= "s3.bucket";
	private static final String	S3BUCKETCREATION		= "s3.bucketcreation";
	private static final String	S3BUCKETLOCATION		= "s3.bucketlocation";
	public static final String	S3KEYID					= "s3.keyid";
	public static final String	S3KEY					= "s3.key";
	private static final String	S3POLICY				= "s3.policy";
	private static final String	S3SIGNATURE				= "s3.signature";
	public static final String	S3LOCALDIR				= "s3.localdir";
	public static final String	S3LOCALRELATIVEDIR		= "s3.localdir.relative";
	public static final String	S3REMOTEDIR				= "s3.remotedir";
	public static final String	S3RESUME				= "s3.resume";
	public static final String	S3RETRY					= "s3.retry";
	public static final String	S3UID					= "s3.uid";
	public static final String	S3UUID					= "s3.uuid";
	public static final String	S3EXTID					= "s3.ext.id";
	public static final String	S3URL					= "s3.url";
	public static final String	S3AUTHURL				= "s3.auth.url";
	public static final String	S3AUTHLOGIN				= "s3.auth.login";
	public static final String	S3AUTHPWD				= "s3.auth.pwd";
	public static final String	S3AUTHLOGINOVERALL		= "s3.auth.login.overall";
	public static final String	S3AUTHPWDOVERALL		= "s3.auth.pwd.overall";
	public static final String	S3WIDGETID				= "s3.widget.id";
	private static final String	S3CPEXTENSION			= "s3.cpextension";
	private static final String	S3TRANSFERWAKELOCK		= "s3.transfer.wakelock";
	private static final String	S3HOMEDIR				= "s3.homedir";
	private static final String	S3EULA					= "s3.eula";
	public static final String	S3MEMBERSHIP			= "s3.membership";
	public static final String	S3MEMBERSHIPOVERALL		= "s3.membership.overall";
	private static final String	S3TIP					= "s3.tip";
	private static final String	S3HIDDENFILE			= "s3.hiddenfile";
	private static final String	S3FORCESSL				= "s3.forcessl";
	private static final String	S3LAYOUT				= "s3.layout";
	private static final String	S3FONTSCALE				= "s3.fontscale";
	private static final String	S3VERSION				= "s3.version";
	private static final String	S3UNLOCKVERSION			= "s3.unlockversion";
	public static final String	S3KEYLCK				= "s3.keylck";
	public static final String	S3LANGUAGE				= "s3.language";
	public static final String	LANGUAGE_AUTO			= "";
	public static final String	LANGUAGE_EN				= "en";
	public static final String	LANGUAGE_ES				= "es";
	public static final String	LANGUAGE_JA				= "ja";
	public static final String	LANGUAGE_FR				= "fr";
	public static final String	S3RESOURCESDIR			= "s3.resourcesdir";
	public static final String	BUILTINRESOURCESDIR		= "BUILTIN";
	public static final String	S3SYNCTYPE				= "s3.sync.type";
	public static final String	SYNCTYPE_MIRROR_REMOTE	= "mirrorremote";
	public static final String	SYNCTYPE_MIRROR_LOCAL	= "mirrorlocal";
	public static final String	SYNCTYPE_MIRROR_BOTH	= "mirrorboth";
	public static final String	S3SYNCREPORT			= "s3.sync.report";
	public static final String	SYNCREPORT_ALL			= "reportall";
	public static final String	SYNCREPORT_BEFORE		= "reportbefore";
	public static final String	SYNCREPORT_AFTER		= "reportafter";
	public static final String	S3SYNCCRITERIA			= "s3.sync.criteria";
	public static final String	SYNCCRITERIA_NAMESIZE	= "namesize";
	public static final String	SYNCCRITERIA_NAMESIZEDATE= "namesizedate";
	public static final String	SYNCCRITERIA_NAMESIZEDATENEWEST= "namesizedatenewest";
	public static final String	S3SYNCSCHEDULE			= "s3.sync.schedule";
	public static final String	S3SYNCSCHEDULEOFFSET	= "s3.sync.schedule.offset";
	public static final String	S3SYNCLASTSCHEDULE		= "s3.sync.last.date";
	public static final String	SYNCSCHEDULE_NONE		= "none";
	public static final String	SYNCSCHEDULE_1H			= "1";
	public static final String	SYNCSCHEDULE_6H			= "6";
	public static final String	SYNCSCHEDULE_12H		= "12";
	public static final String	SYNCSCHEDULE_24H		= "24";
	public static final String	SYNCSCHEDULE_168H		= "168";
	public static final String	S3SYNCLOCALDIR			= "s3.sync.localdir";
	public static final String	S3SYNCLOCALRELATIVEDIR	= "s3.sync.localdir.relative";
	public static final String	S3SYNCREMOTEDIR			= "s3.sync.remotedir";
	public static final String	S3SYNCEXCLUDELOCALDIR	= "s3.sync.localdir.excludes";
	public static final String	S3SYNCEXCLUDEREMOTEDIR	= "s3.sync.remotedir.excludes";
	public static final String  S3SYNCDELETEDISCREPANCIES = "s3.sync.deletediscrepancies";
	public static final String  S3SYNCINCLUDEDIRECTORIES = "s3.sync.includedirectories";
	public static final String	S3SAFOPENMODE			= "s3.saf.openmode";
	public static final String	S3NOTIFICATION			= "s3.notification";
	public static final String	S3NOTIFICATIONALL		= "s3.notification.all";
	public static final String	S3NOTIFICATIONOVERALL	= "s3.notification.overall";
	public static final String	S3REMOVEDEXTID			= "s3.removedextid";
	public static final String	S3SERVERENCRYPTION		= "s3.serverencryption";
	public static final String	S3SERVERENCRYPTIONCUSTOM= "s3.serverencryption.custom";
	public static final String	S3STORAGECLASS			= "s3.storageclass";
	public static final String  S3UPLOADQUOTA			= "s3.upload.quota";
	public static final String	S3SECURITYLEVEL			= "s3.security.level";
	public static final String	S3SECURITYCATEGORIES	= "s3.security.categories";
	public static final String	S3SECURITYAUTHORIZATIONSTATUS	= "s3.security.authorizationstatus";
	public static final String	S3APPCATEGORYONINSTALL	= "s3.category.install";
	public static final String  S3DELIVERYPOLICY		= "s3.delivery.policy";
	public static final String	S3SYNCNETWORK			= "s3.sync.network";
	public static final String	S3SYNCNETWORKOVERALL	= "s3.sync.network.overall";
	public static final String	S3SYNCPOWER				= "s3.sync.power";
	public static final String	S3SYNCPOWEROVERALL		= "s3.sync.power.overall";
	public static final String	S3SYNCCONNECTMODE 		= "s3.sync.connectmode";
	public static final String	SYNCCONNECTMODE_ONLINE 	= "online";
	public static final String	SYNCCONNECTMODE_OFFLINE	= "offline";
	public static final String	S3SYNCCONNECTMODEOVERALL= "s3.sync.connectmode.overall";
	public static final String	S3SYNCSCHEDULEOVERALL	= "s3.sync.schedule.overall";
	public static final String	S3SYNCSCHEDULEOFFSETOVERALL	= "s3.sync.schedule.offset.overall";
	public static final String	S3SYNCCUSTOMICONS		=  "s3.sync.customicons";
	public static final String	S3SYNCCUSTOMICONSOVERALL =  "s3.sync.customicons.overall";
	public static final String	S3SYNCSUPPORT           =  "s3.sync.support";
	public static final String	S3SYNCBROWSERMODE 		= "s3.sync.browsermode";
	public static final String	SYNCBROWSERMODE_REGULAR ="regular";
	public static final String	SYNCBROWSERMODE_UNIFIED ="unified";
	public static final String	S3SIGNATUREV4			= "s3.signaturev4";


	public static final String	LOGINMODE				= "loginmode";
	public static final String	LOGINMODE_HASH			= "hash";
	public static final String	LOGINMODE_ENCRYPT		= "encrypt";
	public static final String	LOGINUID				= "uid";
	public static final String	LOGINVALUE_NONE			= "None";
	public static final String	LOGINAUTHURL			= "authurl";
	public static final String	LOGINAPPCATEGORY		= "appcategory"; 

	public static final String	S3VIRTUALHOST			= "s3.virtualhost";
	// Auth
	public static final String	AUTHVALIDATEUSERPLUGIN	= "auth";
	public static final String	AUTHVALIDATEUSER		= "authvalidate";
	public static final String	LOGINUSER				= "login";
	public static final String	LOGINPASSWORD			= "password";
	public static final String	LOGINACTION				= "loginaction";
	public static final String	PROTOCOLVERSION			= "protocolversion";
	public static final String	PROTOCOLVERSION_2		= "2";
	public static final String	MSGUIDS					= "uids";
	// Messaging / Notification / Bell :
	public static final String	MESSAGINGPLATFORM		= "messagingplatform";
	public static final String	MESSAGINGPLATFORM_FCM	= "FCM";
	public static final String	MESSAGINGTOPICS			= "topics";
	public static final String	NEWMESSAGINGTOKEN		= "newmessagingtoken";
	public static final String	OLDMESSAGINGTOKEN		= "oldmessagingtoken";
	public static final String	MESSAGING_TOPICACTION	= "topicaction";
	public static final String	MESSAGING_TOPICACTION_SUBSCRIBE	= "subscribe";
	public static final String	MESSAGING_TOPICACTION_UNSUBSCRIBE	= "unsubscribe";
	public static final String	MSGID					= "msgid";
	public static final String	MSGTRIGGER				= "msgtrigger";
	public static final String	MSGSTATUS				= "msgstatus";
	// Status codes
	public static final int	AuthSucceed				= 1;
	public static final int	AuthConnectionError		= 2;
	public static final int	AuthFailed				= 3;
	public static final int	AuthLoginNotFound		= 4;
	public static final int	AuthServerError			= 5;
	public static final int	AuthPluginNotFound		= 6;
	public static final int	RequestAccessSucceeded	= 1;
	public static final int	RequestAccessDuplicated	= 2;
	public static final int	RequestAccessFailed		= 3;
	public static final String	DUMP_ENCRYPTIONLEVEL		= "encryption.level";
	public static final String	DUMP_ENCRYPTIONLEVEL_FULL	= "full";
	public static final String	DUMP_ENCRYPTIONLEVEL_VALUE	= "value";
	public static final String	DUMP_ENCRYPTIONLEVEL_NONE	= "none";
	public static final String	DUMP_ENCRYPTIONLEVEL_PWD	= "pwd";
	/**
	 * These two values select the dump format passed to the three-argument importAsFile. The
	 * two-argument importAsFile picks one of them from the file extension.
	 */
	public static final int	DUMP_TXT				= 0;
	public static final int	DUMP_XML				= 1;
	/**
	 * This separator is used for settings stored as one string holding several values.
	 */
	public static final String	LISTSEPARATOR			= ",";
	// Value lists:
	public static Map<Integer, String> SYNCTYPES = new HashMap<Integer, String>();
	public static String[]		SYNCTYPESRES			= new String[0];
	/**
	 * The static blocks for the value lists must follow the field declarations above them. Java
	 * runs static initializers in textual order, so a block placed before its field would be
	 * overwritten by that field's "new String[0]" initializer.
	 */
	static
	{
		// The map key is the position in the matching ...RES array. Reordering an array changes
		// which stored index means which value.
		SYNCTYPESRES = new String[] { SYNCTYPE_MIRROR_REMOTE, SYNCTYPE_MIRROR_LOCAL, SYNCTYPE_MIRROR_BOTH };
		SYNCTYPES.put(0, SYNCTYPESRES[0]);
		SYNCTYPES.put(1, SYNCTYPESRES[1]);
	}
	public static Map<Integer, String> SYNCSCHEDULES = new HashMap<Integer, String>();
	public static String[]		SYNCSCHEDULESRES		= new String[0];
	static
	{
		// Each entry is a count of hours held as a string, for example "168" = 7 × 24 hours, one
		// week. Index 0 maps to "none" rather than to a number, so code that parses these as
		// integers has to handle that entry separately.
		SYNCSCHEDULESRES = new String[] { SYNCSCHEDULE_NONE, SYNCSCHEDULE_1H, SYNCSCHEDULE_6H, SYNCSCHEDULE_12H, SYNCSCHEDULE_24H, SYNCSCHEDULE_168H };
		SYNCSCHEDULES.put(0, SYNCSCHEDULESRES[0]);
		SYNCSCHEDULES.put(1, SYNCSCHEDULESRES[1]);
		SYNCSCHEDULES.put(2, SYNCSCHEDULESRES[2]);
		SYNCSCHEDULES.put(3, SYNCSCHEDULESRES[3]);
		SYNCSCHEDULES.put(4, SYNCSCHEDULESRES[4]);
		SYNCSCHEDULES.put(5, SYNCSCHEDULESRES[5]);
	}
	public static Map<Integer, String> SYNCREPORTS = new HashMap<Integer, String>();
	public static String[]		SYNCREPORTSRES			= new String[0];
	static
	{
		SYNCREPORTSRES = new String[] { SYNCREPORT_ALL, SYNCREPORT_BEFORE, SYNCREPORT_AFTER };
		SYNCREPORTS.put(0, SYNCREPORTSRES[0]);
		SYNCREPORTS.put(1, SYNCREPORTSRES[1]);
		SYNCREPORTS.put(2, SYNCREPORTSRES[2]);
	}
	public static Map<Integer, String> SYNCCRITERIA = new HashMap<Integer, String>();
	public static String[]		SYNCCRITERIARES			= new String[0];
	static
	{
		SYNCCRITERIARES = new String[] { SYNCCRITERIA_NAMESIZE, SYNCCRITERIA_NAMESIZEDATE, SYNCCRITERIA_NAMESIZEDATENEWEST };
		SYNCCRITERIA.put(0, SYNCCRITERIARES[0]);
		SYNCCRITERIA.put(1, SYNCCRITERIARES[1]);
		SYNCCRITERIA.put(2, SYNCCRITERIARES[2]);
	}
	public static Map<Integer, String> LANGUAGES = new HashMap<Integer, String>();
	public static String[]		LANGUAGESRES			= new String[0];
	static
	{
		// Index 0 is the automatic choice and the explicit language codes follow it. LANGUAGE_PT
		// is declared further down and is not part of this list, so it has no index here.
		LANGUAGESRES = new String[] { LANGUAGE_AUTO, LANGUAGE_EN, LANGUAGE_ES, LANGUAGE_JA, LANGUAGE_FR };
		LANGUAGES.put(0, LANGUAGESRES[0]);
		LANGUAGES.put(1, LANGUAGESRES[1]);
		LANGUAGES.put(2, LANGUAGESRES[2]);
		LANGUAGES.put(3, LANGUAGESRES[3]);
		LANGUAGES.put(4, LANGUAGESRES[4]);
	}
	public static Map<Integer, String> RETRIES = new HashMap<Integer, String>();
	public static String[]		RETRIESRES			    = new String[0];
	static
	{
		// Retry counts are stored as strings. Index 0 means no retry.
		RETRIESRES = new String[] { "0", "3", "5", "10" };
		RETRIES.put(0, RETRIESRES[0]);
		RETRIES.put(1, RETRIESRES[1]);
		RETRIES.put(2, RETRIESRES[2]);
		RETRIES.put(3, RETRIESRES[3]);
	}
	public static Map<Integer, String> SAFOPENMODES = new HashMap<Integer, String>();
	public static String[]		SAFOPENMODESRES			= new String[0];
	static
	{
		SAFOPENMODESRES = new String[] { "localcopy", "direct", "localmap" };
		SAFOPENMODES.put(0, SAFOPENMODESRES[0]);
		SAFOPENMODES.put(1, SAFOPENMODESRES[1]);
		SAFOPENMODES.put(2, SAFOPENMODESRES[2]);
	}
	public static Map<Integer, String> SYNCCONNECTMODES = new HashMap<Integer, String>();
	public static String[]		SYNCCONNECTMODESRES			= new String[0];
	static
	{
		// Offline is deliberately listed first, so index 0 is offline and index 1 is online. This
		// is the reverse of the order in which the two constants are declared.
		SYNCCONNECTMODESRES = new String[] { SYNCCONNECTMODE_OFFLINE, SYNCCONNECTMODE_ONLINE };
		SYNCCONNECTMODES.put(0, SYNCCONNECTMODESRES[0]);
		SYNCCONNECTMODES.put(1, SYNCCONNECTMODESRES[1]);
	}
	public static Map<Integer, String> SYNCBROWSERMODES = new HashMap<Integer, String>();
	public static String[]		SYNCBROWSERMODESRES			= new String[0];
	static
	{
		SYNCBROWSERMODESRES = new String[] { SYNCBROWSERMODE_REGULAR, SYNCBROWSERMODE_UNIFIED };
		SYNCBROWSERMODES.put(0, SYNCBROWSERMODESRES[0]);
		SYNCBROWSERMODES.put(1, SYNCBROWSERMODESRES[1]);
	}
	private static final String	UNLOCKPWD				= "{core.unlock.password}";
	public static final String	LANGUAGE_PT				= "pt";

	private PreferencesHelper	helper				= null;

	private String				url					= null;
	private String				policy				= null;
	private String				signature			= null;
	private String				localDirectory		= null;
	private String				localRelativeDirectory		= null;
	private String				remoteDirectory		= null;
	private String				resume				= null;
	private String				retry				= null;
	private String				securityLevel				= null;
	private String				securityCategories				= null;
	private String				securityAuthorizationStatus				= null;
	private String				deliveryPolicy				= null;
	private String				uploadQuota				= null;
	private String				appCategoryOnInstall				= null;
	private String      		syncType			= null;
	private String      		syncLocalDirectory		= null;
	private String      		syncLocalRelativeDirectory		= null;
	private String      		syncRemoteDirectory			= null;
	private List<String>		syncExcludeLocalDirectory			= null;
	private List<String>		syncExcludeRemoteDirectory			= null;
	private String      		syncDeleteDiscrepancies = null;
	private String      		syncIncludeDirectories = null;
	private String      		syncNetwork		= null;
	private String      		syncPower		= null;
	private String      		syncConnectMode	= null;
	private String              syncCustomIcons  = null;
	private String              syncBrowserMode  = null;
	private String      		syncReport		= null;
	private String      		syncCriteria	= null;
	private String      		syncSchedule	= null;
	private String      		syncScheduleOffset	= null;
	private String      		syncLastDate	= null;
	private String				notification= null;
	private String				SAFOpenMode	= null;
	private String				language	= null;
	private String				tip = null;
	private String				fontscale = null;
	private String				layout = null;
	private String				hiddenFile = null;
	private String				forceSSL = null;
	private String				homeDir = null;
	private String				cpExtension = null;
	private String				transferWakeLock = null;
	private String				syncNetworkOverall = null;
	private String    			syncPowerOverall = null;
	private String      		syncScheduleOverall = null;
	private String   			syncScheduleOffsetOverall = null;
	private String				membershipOverall = null;
	private String  			syncConnectModeOverall = null;
	private String  			syncCustomIconsOverall = null;
	private String              notificationAll = null;
	private String              notificationOverall = null;
	private String				version = null;
	private String				eula = null;
	private String				uid = null;
	private String				uuid = null;
	private String				widgetid = null;
	private String				extid = null;
	private String				keylck = null;
	private String				authUrl = null;
	private String				authLogin = null;
	private String				authPwd = null;
	private String				authLoginOverall = null;
	private String				authPwdOverall = null;
	/**
	 * The login mode starts as encrypt rather than null. resetS3Settings does not touch it, so it
	 * survives a reset.
	 */
	private String				authMode = LOGINMODE_ENCRYPT;
	private String				membership = null;
	private String				resourceDirectory = null;
	private String              unlockVersion = null;
	
	private List<String> removedExtid = null;
	private String tmp = null;
	private TFileViewDecorator tmpDecorator = null;

	private List<String> aliases = null;
	private String currentAlias = null;
	
	private TFileFilter fileFilter = null;
	private TFileFilter folderFilter = null;

	/**
	 * All list fields and both filters are created here, so they are never null after
	 * construction. resetS3Settings relies on this when it calls clear() on the exclude lists.
	 */
	public AndroidS3Conf()
	{
		helper = new PreferencesHelper();
		aliases = new ArrayList<String>();
		syncExcludeLocalDirectory = new ArrayList<String>();
		syncExcludeRemoteDirectory = new ArrayList<String>();
		removedExtid = new ArrayList<String>();
		fileFilter = new TFileFilter();
		// The file blacklist is one comma-separated pattern string. The folder blacklist is a
		// single directory name with no wildcard.
		fileFilter.setBlacklist("*.exe,*.inf,*.vbs,*.wsf,*.bat,*.cmd,*.reg,*.ocx,*.dll,*.tlb,*.tmp");
		folderFilter = new TFileFilter();
		folderFilter.setBlacklist("System Volume Information");
		currentAlias = null;
	}
	
	/**
	 * This puts the per-connection settings back to empty strings, not null. After a reset these
	 * fields are non-null even if they were never loaded.
	 */
	public void resetS3Settings()
	{
		// Reset S3 settings:
		url = "";
		setKeyId("");
		setKey("");
		setAcl("");
		setBucket("");
		setBucketCreation("");
		setStorageClass("");
		setSecurityToken("");
		setServerEncryptionCustom("");
		resume = "";
		retry = "";
		securityLevel = "";
		securityCategories = "";
		appCategoryOnInstall = "";
		securityAuthorizationStatus = "";
		deliveryPolicy = "";
		localDirectory = "";
		localRelativeDirectory = "";
		remoteDirectory = "";
		syncType = "";
		syncReport = "";
		syncSchedule = "";
		syncScheduleOffset = "";
		syncLastDate = "";
		syncLocalDirectory = "";
		syncLocalRelativeDirectory = "";
		syncRemoteDirectory = "";
		syncDeleteDiscrepancies = "";
		syncIncludeDirectories = "";
		syncNetwork = "";
		syncPower = "";
		syncConnectMode = "";
		syncCustomIcons = "";
		syncBrowserMode = "";
		notification = "";
		uploadQuota = "";
		extid = "";
		widgetid = "";
		authUrl = "";
		authLogin = "";
		authPwd = "";
		membership = "";
		resourceDirectory = "";
		tmp = "";
		// The exclude lists are emptied in place rather than replaced. Any caller still holding a
		// reference to either list sees it become empty, and the fields stay non-null.
		syncExcludeLocalDirectory.clear();
		syncExcludeRemoteDirectory.clear();
		// This is the only field reset to null rather than to an empty value.
		tmpDecorator = null;
	}
	
	/**
	 * This returns the item count from the format-specific import. It returns 0 without reading
	 * anything when the file does not exist or its name ends in neither ".txt" nor ".xml".
	 */
	public int importAsFile(SharedPreferences preferences, File file) throws Exception 
	{
		int items = 0;
		if(file.exists()){
			// The name is lower-cased with Locale.US so that "DUMP.TXT" also matches. A fixed
			// locale keeps the result the same whatever the device language is; under some
			// locales, lower-casing "I" does not give "i".
			if(file.getName().toLowerCase(Locale.US).endsWith(".txt")){
				items = importAsFile(preferences, file, DUMP_TXT);
			}else if(file.getName().toLowerCase(Locale.US).endsWith(".xml")){
				items = importAsFile(preferences, file, DUMP_XML);
			}
		}
		return items;
	}
}
