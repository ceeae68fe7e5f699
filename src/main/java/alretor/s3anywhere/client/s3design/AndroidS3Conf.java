/*
 * Holds the connection, sync and display settings of several named S3 profiles and persists them
 * in Android SharedPreferences. Global keys are written bare, and per-profile keys carry an
 * "[alias]" suffix. One instance carries a single alias in its fields: load fills them from
 * preferences, save writes them back and registers the alias, and the methods that scan aliases
 * load each one in turn before reloading the alias that was current. importAsStream and
 * exportAsStream move the same keys through java.util.Properties text or XML. Other methods mark
 * files with their sync state, post form requests to a membership server with JSON results cached
 * in the app cache directory, authenticate with retries, and download S3 objects.
 */
package alretor.s3anywhere.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;
import alretor.s3anywhere.client.filechooser.s3.S3RemoteTFile;
import alretor.s3anywhere.messaging.RFMessage;
import alretor.s3anywhere.messaging.RFMessages;
import alretor.s3anywhere.remotesettings.RemoteSetting;
import alretor.s3anywhere.remotesettings.RemoteSettingFilter;
import alretor.s3anywhere.remotesettings.RemoteSettingLoaderContext;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileFilter;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.TFileViewDecorator;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.filechooser.local.LocalTFileSystem;
import alretor.transfer.client.http.OptimizedHttpClientFactory;
import alretor.transfer.client.s3.S3Conf;
import alretor.transfer.client.s3.rest.S3GetMethod;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;
import alretor.transfer.client.util.PBE;
import alretor.transfer.client.util.PreferencesHelper;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * S3 configuration: preference keys, their value lists and the settings fields.
 *
 * Reads and writes the S3 settings of the current configuration through Android SharedPreferences,
 * using properties or XML streams.
 *
 * S3 Anywhere configuration
 *
 * Saves, updates and removes the S3 configuration stored in Android shared preferences,
 * including per-alias entries.
 *
 * S3 configuration loaded from Android shared preferences
 *
 * S3 settings stored per alias in SharedPreferences. The fields hold one alias at a time. Methods
 * that scan every alias load each one in turn over these fields, then reload the alias that was
 * current before.
 */
public class AndroidS3Conf extends S3Conf
{
	public static final String	TAG						= AndroidS3Conf.class.getName();
	public static final boolean	TRACK_ENABLED			= false;
	/**
	 * 4 * 1024 = 4096 bytes is the chunk size downloadFile reads and writes per loop pass. The
	 * field is static and not final, so a new value set at run time applies to every later
	 * download from any instance.
	 */
	public static int			BUFFERSIZE				= 4 * 1024;
	public static final String	RETRYDELAY				= "20";
	public static final String	FILEPREFIX				= "file://";
	// Tracking:
	public static final String	TRACKPAYLOAD			= "trackpayload";
	public static final String	AMAZON_TRACK_UUID		= "x-uuid";
	// S3 settings:
	public static final String	S3ACL					= "s3.acl";
	/**
	 * Holds the comma-joined alias list. save, remove and load write and read this key raw,
	 * without helper.encode, unlike nearly every other value.
	 */
	private static final String	S3ALIASES				= "s3.aliases";
	/**
	 * Names the alias that load(prefs) selects when no alias is passed. remove sets it to the last
	 * alias left in the list, or "" when none is left.
	 */
	public static final String	S3ALIAS					= "s3.alias";
	public static final String	S3BUCKET				= "s3.bucket";
	private static final String	S3BUCKETCREATION		= "s3.bucketcreation";
	private static final String	S3BUCKETLOCATION		= "s3.bucketlocation";
	/**
	 * The values under this key and under S3KEY go through encrypt before helper.encode in save
	 * and through decrypt after helper.decode in load.
	 */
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
	/**
	 * load sets language to this same empty string when s3.language is absent, and it is entry 0
	 * of the LANGUAGES table.
	 */
	public static final String	LANGUAGE_AUTO			= "";
	public static final String	LANGUAGE_EN				= "en";
	public static final String	LANGUAGE_ES				= "es";
	public static final String	LANGUAGE_JA				= "ja";
	public static final String	LANGUAGE_FR				= "fr";
	public static final String	S3RESOURCESDIR			= "s3.resourcesdir";
	public static final String	BUILTINRESOURCESDIR		= "BUILTIN";
	public static final String	S3SYNCTYPE				= "s3.sync.type";
	/**
	 * checkSyncFolder turns these three strings into per-file sync types. For the local sync root,
	 * mirrorlocal and mirrorboth give 0 and mirrorremote gives 1. For the remote sync root,
	 * mirrorremote and mirrorboth give 0 and mirrorlocal gives 1.
	 */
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
	/**
	 * getScheduledAliases skips any alias whose schedule is this value or empty, so only the other
	 * SYNCSCHEDULE_* values make an alias scheduled.
	 */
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


	/**
	 * Every membership request below sends the literal "loginmode" field next to login and
	 * password when credentials are present.
	 */
	public static final String	LOGINMODE				= "loginmode";
	/**
	 * The network code compares the login mode with "hash" case-insensitively. That mode sends the
	 * password as PBE.hexMD5, and any other mode, including the default "encrypt", sends it
	 * through encodePBE.
	 */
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
	/**
	 * Every POST built in this class adds protocolversion=2 as a literal value.
	 */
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
	/**
	 * requestAccess returns the same numbers as literals: 1 for a 200 reply carrying auth-version,
	 * 2 for 403, and 3 in every other case.
	 */
	public static final int	RequestAccessSucceeded	= 1;
	public static final int	RequestAccessDuplicated	= 2;
	public static final int	RequestAccessFailed		= 3;
	/**
	 * importAsStream and exportAsStream compare the level only against "none", ignoring case. Any
	 * other value, such as full, value or pwd, has the same effect: only s3.key is wrapped by
	 * encodePBE on export and unwrapped on import.
	 */
	public static final String	DUMP_ENCRYPTIONLEVEL		= "encryption.level";
	public static final String	DUMP_ENCRYPTIONLEVEL_FULL	= "full";
	public static final String	DUMP_ENCRYPTIONLEVEL_VALUE	= "value";
	public static final String	DUMP_ENCRYPTIONLEVEL_NONE	= "none";
	public static final String	DUMP_ENCRYPTIONLEVEL_PWD	= "pwd";
	/**
	 * These match the format argument of the import and export methods. There, 0 means
	 * java.util.Properties text and every other number means Properties XML.
	 */
	public static final int	DUMP_TXT				= 0;
	public static final int	DUMP_XML				= 1;
	/**
	 * convertListToString joins with this separator and convertStringToList splits on it. An alias
	 * whose name contains a comma would therefore come back from preferences as two aliases.
	 */
	public static final String	LISTSEPARATOR			= ",";
	// Value lists:
	public static Map<Integer, String> SYNCTYPES = new HashMap<Integer, String>();
	public static String[]		SYNCTYPESRES			= new String[0];
	static
	{
		// The placeholder empty array is replaced here before any map entry is added, so the array
		// and the map always hold the same strings at the same indices.
		SYNCTYPESRES = new String[] { SYNCTYPE_MIRROR_REMOTE, SYNCTYPE_MIRROR_LOCAL, SYNCTYPE_MIRROR_BOTH };
		SYNCTYPES.put(0, SYNCTYPESRES[0]);
		SYNCTYPES.put(1, SYNCTYPESRES[1]);
		SYNCTYPES.put(2, SYNCTYPESRES[2]);
	}
	public static Map<Integer, String> SYNCSCHEDULES = new HashMap<Integer, String>();
	public static String[]		SYNCSCHEDULESRES		= new String[0];
	static
	{
		// Index 0 maps to "none", and indices 1 to 5 map to "1", "6", "12", "24" and "168". For
		// example, SYNCSCHEDULES.get(4) is "24".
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
		// Retry counts are kept as strings, like every stored setting. For example, index 2 gives
		// "5".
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
		// These three strings are the possible values of the s3.saf.openmode setting, in picker
		// order.
		SAFOPENMODESRES = new String[] { "localcopy", "direct", "localmap" };
		SAFOPENMODES.put(0, SAFOPENMODESRES[0]);
		SAFOPENMODES.put(1, SAFOPENMODESRES[1]);
		SAFOPENMODES.put(2, SAFOPENMODESRES[2]);
	}
	public static Map<Integer, String> SYNCCONNECTMODES = new HashMap<Integer, String>();
	public static String[]		SYNCCONNECTMODESRES			= new String[0];
	static
	{
		// The offline mode comes first here, so index 0 is "offline" even though the ONLINE
		// constant is declared before OFFLINE.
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

	// Configuration data
	private PreferencesHelper	helper				= null;

	/**
	 * resetS3Settings blanks this field directly, and importAsStream sets it to null when setUrl
	 * rejects a value. getUrl then replaces either state with the default endpoint.
	 */
	private String				url					= null; // Service URL
	private String				policy				= null; // Policy
	private String				signature			= null; // Policy signature
	private String				localDirectory		= null; // Current local directory
	private String				localRelativeDirectory		= null; // Current local relative directory
	private String				remoteDirectory		= null; // Current remote directory
	private String				resume				= null; // Resume mode
	private String				retry				= null; // Auto retry mode
	private String				securityLevel				= null;
	private String				securityCategories				= null;
	private String				securityAuthorizationStatus				= null;
	private String				deliveryPolicy				= null;
	private String				uploadQuota				= null;
	private String				appCategoryOnInstall				= null;
	// Sync
	private String      		syncType			= null; // Current sync type
	private String      		syncLocalDirectory		= null; // Current sync local directory
	private String      		syncLocalRelativeDirectory		= null; // Current sync local relative directory
	private String      		syncRemoteDirectory			= null; // Current sync remote directory
	private List<String>		syncExcludeLocalDirectory			= null;
	private List<String>		syncExcludeRemoteDirectory			= null;
	private String      		syncDeleteDiscrepancies = null; // Current sync delete discrepancies mode
	private String      		syncIncludeDirectories = null; // Sync include directories mode
	private String      		syncNetwork		= null; // Sync on network
	private String      		syncPower		= null; // Sync on power
	private String      		syncConnectMode	= null; // Sync connect mode
	private String              syncCustomIcons  = null; // Sync custom icon
	private String              syncBrowserMode  = null; // Sync browser mode
	private String      		syncReport		= null; // Sync report
	private String      		syncCriteria	= null; // Sync criteria
	private String      		syncSchedule	= null; // Sync schedule
	private String      		syncScheduleOffset	= null; // Sync schedule offset
	private String      		syncLastDate	= null; // Sync last date
	private String				notification= null; // Notification
	private String				SAFOpenMode	= null; // Android Storage Access Framework open mode
	private String				language	= null; // Language
	private String				tip = null; // Tip of day
	private String				fontscale = null; // Fontscale
	private String				layout = null; // Layout
	private String				hiddenFile = null; // Hidden files
	private String				forceSSL = null; // Force SSL
	private String				homeDir = null; // Home directory
	private String				cpExtension = null; // Copy extension
	private String				transferWakeLock = null; // Transfer wakelock mode
	// Overall settings
	private String				syncNetworkOverall = null; // Sync on network overall
	private String    			syncPowerOverall = null; // Sync on power overall
	private String      		syncScheduleOverall = null; // Sync schedule overall
	private String   			syncScheduleOffsetOverall = null; // Sync schedule offset overall
	private String				membershipOverall = null; // Membership overall
	private String  			syncConnectModeOverall = null; // Sync connect mode overall
	private String  			syncCustomIconsOverall = null; // Sync custom icon overall
	private String              notificationAll = null; // Notification all
	private String              notificationOverall = null; // Notification overall
	private String				version = null; // Version number
	private String				eula = null; // Eula acceptance
	private String				uid = null; // User id
	private String				uuid = null; // UUID
	private String				widgetid = null; // Widget id
	private String				extid = null; // Extension id
	private String				keylck = null; // License key lock
	private String				authUrl = null; // Unlock url
	private String				authLogin = null; // Login
	private String				authPwd = null; // Password
	/**
	 * The overall login and password are shared by all aliases. The network methods and
	 * processAuthentication read them, and the password goes through encrypt when it is saved.
	 */
	private String				authLoginOverall = null; // Login for overall setting
	private String				authPwdOverall = null; // Password for overall setting
	/**
	 * The login mode starts as encrypt rather than null. resetS3Settings does not touch it, so it
	 * survives a reset.
	 * load never reads this from preferences, so it stays "encrypt" unless setAuthMode is called.
	 */
	private String				authMode = LOGINMODE_ENCRYPT;
	private String				membership = null; // Membership type
	private String				resourceDirectory = null; // Resource directory
	private String              unlockVersion = null; // Version when unlocked
	
	private List<String> removedExtid = null;
	// Temporary data (not persistent)
	private String tmp = null; // Temporary data
	private TFileViewDecorator tmpDecorator = null; // Temporary decorator

	// Current aliases and alias
	/**
	 * List of declared aliases
	 */
	private List<String> aliases = null; // Alias list
	/**
	 * Null or empty means the unsuffixed default entry. Otherwise it becomes the "[alias]" suffix
	 * on per-alias keys.
	 * Reassigned on every load that has non-null prefs. It may hold "", or a name that
	 * isAliasAvailable rejected, in which case unsuffixed keys were read.
	 */
	private String currentAlias = null; // Selected alias
	
	/**
	 * File filters for allowed file names
	 */
	private TFileFilter fileFilter = null;
	/**
	 * Folder filters for allowed folder names
	 */
	private TFileFilter folderFilter = null;

	/**
	 * Starts every list empty, so the list getters return non-null values until a setter replaces
	 * a list. Sets up the blacklists that checkAllowedFile applies, and leaves the alias null, so
	 * save and load use the unsuffixed keys until an alias is chosen.
	 */
	public AndroidS3Conf()
	{
		helper = new PreferencesHelper();
		aliases = new ArrayList<String>();
		syncExcludeLocalDirectory = new ArrayList<String>();
		syncExcludeRemoteDirectory = new ArrayList<String>();
		removedExtid = new ArrayList<String>();
		fileFilter = new TFileFilter();
		// The blacklist is one comma-separated string of patterns. checkAllowedFile rejects any
		// type-0 file that the filter does not accept.
		fileFilter.setBlacklist("*.exe,*.inf,*.vbs,*.wsf,*.bat,*.cmd,*.reg,*.ocx,*.dll,*.tlb,*.tmp");
		folderFilter = new TFileFilter();
		folderFilter.setBlacklist("System Volume Information");
		currentAlias = null;
	}
	
	/**
	 * Blanks the fields of the current profile and clears both exclusion lists. The alias list,
	 * the current alias, authMode and the global and overall settings are kept. Nothing is written
	 * until save is called.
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
		// The exclusion lists are cleared in place, not replaced. A caller that holds one of these
		// list objects sees it emptied too.
		syncExcludeLocalDirectory.clear();
		syncExcludeRemoteDirectory.clear();
		tmpDecorator = null;
	}
	
	/**
	 * Picks the format from the file extension, compared in lower case with Locale.US: ".txt"
	 * means properties and ".xml" means XML. A missing file or any other extension returns 0
	 * without opening the file.
	 */
	public int importAsFile(SharedPreferences preferences, File file) throws Exception 
	{
		int items = 0;
		if(file.exists()){
			if(file.getName().toLowerCase(Locale.US).endsWith(".txt")){
				items = importAsFile(preferences, file, DUMP_TXT);
			}else if(file.getName().toLowerCase(Locale.US).endsWith(".xml")){
				items = importAsFile(preferences, file, DUMP_XML);
			}
		}
		return items;
	}


	/**
	 * Load settings from File
	 * @param preferences
	 * @param file
	 * @param format 0:properties 1:xml
	 * @throws Exception
	 */
	public int importAsFile(SharedPreferences preferences, File file, int format) throws Exception{
		// The stream is closed in finally even when importAsStream throws, and the exception still
		// reaches the caller. The return value is the number of aliases imported.
		int nb_imported = 0 ;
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
		// FileOutputStream creates the file or truncates an existing one before any entry is
		// written, so a failed export can leave an empty or partial file behind.
		int nb_stored = 0 ;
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
		// Returns 0 without reading anything when the stream or the preferences are null.
		// Otherwise it reads every entry into a Properties object, applies the global settings,
		// then saves each listed alias in turn and counts it.
		int nb_imported = 0 ;
		if (in != null && preferences != null){
			// The alias active before the import is reloaded in finally, so the fields end up
			// showing that alias again, read back from preferences after the import.
			String lastAlias = this.getCurrentAlias();
			try {
				Properties props = new Properties();
				if (format == 0){
					props.load(in);
				}else{
					props.loadFromXML(in);
				}
				// A dump without encryption.level is read as "none", so its s3.key values are used
				// exactly as written.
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
				// The iterator walks tmpAliases, a list built from the file. save appends to
				// this.aliases, which is a different list object, so the loop is never disturbed.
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
				// A missing s3.removedextid deserializes to an empty list, so an import without
				// that key clears the list.
				this.setRemovedExtid(deserializeFileList( props.getProperty("s3.removedextid", "")));
				
				// This save stores the globals at once. It also writes the per-alias fields under
				// whatever alias is current before the loop, since save always writes every key.
				this.save(preferences);
				
				while (it.hasNext()){
					String alias = it.next();
					// The alias is set before anything is read so that save writes the "[alias]"
					// keys and adds the name to the alias list when it is new.
					this.setCurrentAlias(alias);
					String suffix =  "[" + alias + "]";
					if (formerImport != null){
						suffix = "" ;
					}
					// When setUrl rejects the value, the field becomes null instead of keeping the
					// URL of the previously imported alias. getUrl then answers with the default
					// endpoint.
					if (!this.setUrl(props.getProperty("s3.url" + suffix, ""))){
						this.url = null;
					}
					this.setKeyId(props.getProperty("s3.keyid" + suffix, ""));
					// A legacy single-profile dump holds its bucket in the bare key.
					if (formerImport != null){
						this.setBucket(props.getProperty("s3.bucket", ""));								
					}else{
						this.setBucket(props.getProperty("s3.bucket" + suffix, ""));
					}
					this.setBucketCreation(props.getProperty("s3.bucketcreation" + suffix, ""));
					this.setLocation(props.getProperty("s3.bucketlocation" + suffix, ""));
					this.setPolicy(props.getProperty("s3.policy" + suffix, ""));
					this.setSignature(props.getProperty("s3.signature" + suffix, ""));
					this.setAcl(props.getProperty("s3.acl" + suffix, ""));

					// decodePBE only changes values wrapped in the PBE markers, so a plain key in
					// an encrypted dump still imports as it is.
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
					
					// Each alias is committed on its own. An exception later in the loop leaves
					// the earlier aliases saved, and the finally block still runs.
					this.save(preferences);
					nb_imported++ ;
				}
			}finally{
				// When there was no alias before the import, nothing is reloaded and the fields
				// keep the values of the last imported alias.
				if (lastAlias != null){
					this.load(preferences, lastAlias);
				}				
			}			
		}
		return nb_imported ;
	}

	
	/**
	 * Export to stream. Format 0=Properties, any other format=XML. An encryption level other than none impacts only the 'key' field.
	 **/
	public int exportAsStream(SharedPreferences preferences, OutputStream os, int format, String encryptionLevel)throws Exception
	{
		// Returns the number of aliases written. With an empty alias list the stream is left
		// untouched and 0 is returned.
		int items=0;
		List<String> tmpAliases=getAliases();
		if(os!=null && preferences!=null && aliases!=null && tmpAliases.size()>0)
		{
			String lastAlias=getCurrentAlias();
			try
			{
				// The iterator is taken from the list object fetched before the loop. load
				// replaces this.aliases with a fresh list on each call, so the walk over the
				// original list is not disturbed.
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
									
									// Takes the text between the first "[" and the last "]". For
									// example, "s3.key[my]x]" gives "my]x", and a key with no
									// brackets gives null, which the comparator treats as a global
									// key.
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
					// Loading each alias also reloads every global field from preferences. The
					// global values exported after the loop are therefore the stored ones, not
					// unsaved changes made in memory.
					load(preferences,alias);
					String suffix="["+alias+"]";
						
					// Empty or null fields are left out of the dump. On import every per-alias key
					// defaults to "", so a round trip restores these fields as empty.
					if(getKeyId()!=null && getKeyId().length()>0)
					{
						props.setProperty("s3.keyid"+suffix, getKeyId());
					}
	            	if(getKey()!=null && getKey().length()>0)
	            	{
	            		// Only s3.key is encrypted when the level is not "none". All other values,
	            		// including s3.auth.pwd, are written in clear text.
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

	            	// items counts every alias in the list, whether or not any of its fields were
	            	// non-empty.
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
              	// The full alias list is exported even when some aliases had no non-empty field,
              	// so the import recreates each of them.
              	props.setProperty("s3.aliases", convertListToString(getAliases()));
            	// At this point currentAlias is the alias the loop loaded last, which is the final
            	// entry of the list.
            	props.setProperty("s3.alias",getCurrentAlias());            				
            	// importAsStream reads this value to decide whether to decode s3.key. Properties
            	// rejects null values, so encryptionLevel must not be null here.
            	props.setProperty("encryption.level",encryptionLevel);
            	
            	String comment="S3Anywhere 2.4 configuration dumped on "+new Date();
            	// Format 0 goes through Properties.store, which writes ISO 8859-1 text with
            	// escapes. Any other format goes through storeToXML with the UTF8 encoding name.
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
	
    /**
     * save uses this for its four protected values. A null or empty input is returned as it is,
     * and a cipher failure is only logged, so the value is then stored in clear text instead of
     * failing the save.
     */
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
    
    /**
     * Converts the string to UTF-8 bytes, ciphers them with a PBE instance and stores the hex of
     * the result between Conf.PBEBEGIN and Conf.PBEEND. A null input gives null, and cipher errors
     * are thrown to the caller. Exports and the network password fields use it too.
     */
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
    
    /**
     * This is the counterpart of encrypt used by load and update: a failure is logged and the
     * stored text is returned unchanged.
     */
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

	/**
	 * Only text that starts with PBEBEGIN and ends with PBEEND is deciphered. Anything else, and
	 * any value whose decipher returns null, comes back unchanged, so plain values written earlier
	 * still load.
	 */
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

	
	/**
	 * Returns false and writes nothing when the preferences are null. Otherwise it writes every
	 * per-alias key for the current alias, all global keys, the alias list and the selected alias
	 * in one commit.
	 */
	public boolean save(SharedPreferences preferences) {
		boolean ret=false;
		if(preferences!=null){
			String suffix="";
			// A null or empty alias writes the unsuffixed default entry and never adds it to the
			// alias list. A new non-empty name is appended to the list before the list is written
			// below.
			if(this.currentAlias!=null && this.currentAlias.length()>0){
				suffix="["+this.currentAlias+"]";
				String tmp_alias=isAliasAvailable(this.currentAlias);
				if(tmp_alias==null){
					this.getAliases().add(this.currentAlias);
				}
			}
			SharedPreferences.Editor editor = preferences.edit();
			// s3.keyid, s3.key, s3.serverencryption.custom and s3.auth.pwd.overall are passed
			// through encrypt, and load applies decrypt to exactly these four keys.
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
			// Global keys are rewritten from the in-memory values on every save. Saving any alias
			// also stores whatever global settings this object currently holds.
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
			// The alias list and the selected alias are stored raw, without helper.encode, which
			// matches how load reads them back.
			editor.putString("s3.aliases", this.convertListToString(this.getAliases()));
			editor.putString("s3.alias", this.getCurrentAlias());
			// commit runs synchronously. Its boolean result is not checked, so ret only says that
			// the preferences were not null.
			editor.commit();
			ret=true;
		}
		return ret;
	}

	/**
	 * Expects Properties in the stored form: values still encoded with helper and, for the four
	 * protected keys, PBE-wrapped, unlike the plain dumps read by importAsStream. Only aliases
	 * named in s3.aliases are written, always with the "[alias]" suffix, and the method returns
	 * true even when that list is empty.
	 */
	public boolean update(SharedPreferences preferences, Properties props){
		boolean ret=false;		
		if(preferences!=null && props!=null){
			List<String> tmp_aliases=this.convertStringToList(props.getProperty("s3.aliases", ""));
			for (Iterator<String> it = tmp_aliases.iterator(); it.hasNext();) {
				String tmp_als=it.next();
				// The alias is assigned directly, without load, so save registers a new name and
				// writes the fields read below under it. The last listed alias stays current after
				// the loop, and nothing is reloaded.
				this.currentAlias=tmp_als;
				String suffix="["+this.currentAlias+"]";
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
				this.setServerEncryptionCustom(decrypt(helper.decode(props.getProperty("s3.serverencryption.custom"+suffix, "")))); 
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
				// uid, uuid and keylck come from bare keys and are reread on each pass. Other
				// global settings are not read here, and save writes them from the current fields.
				this.setUid(helper.decode(props.getProperty("s3.uid", "")));
				this.setUuid(helper.decode(props.getProperty("s3.uuid", "")));
				this.setKeyLck(helper.decode(props.getProperty("s3.keylck", "")));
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
	 * Deletes the current alias's keys, drops the alias from the list and stores the shortened
	 * list. The fields in memory are not cleared, and currentAlias still names the removed alias.
	 * Example: aliases [a,b,c] with b current give [a,c], and s3.alias becomes "c".
	 */
	public boolean remove(SharedPreferences preferences, boolean addToRemoveHistory, Context ctx) {
		boolean ret=false;
		if(preferences!=null){
			String suffix="";
			// A null or empty alias deletes the unsuffixed default keys and leaves the alias list
			// unchanged.
			if(this.currentAlias!=null && this.currentAlias.length()>0){
				suffix="["+this.currentAlias+"]";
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
			// s3.removedextid is rewritten from the in-memory list. This method does not add
			// anything to that list.
			editor.putString("s3.removedextid", helper.encode(this.serializeFileList(this.getRemovedExtid()))); 
			editor.putString("s3.aliases", this.convertListToString(this.getAliases()));
			String lastAlias="";
			if(this.getAliases().size()>0){
				lastAlias=(String) this.getAliases().get(this.getAliases().size()-1);
			}
			editor.putString("s3.alias", lastAlias);
			editor.commit();
			ret=true;
		}
		return ret;
	}

	// Shared preferences remove all
	public boolean removeAll(SharedPreferences preferences) {
		// editor.clear removes every key in this preferences file, including keys this class never
		// writes, and the fields in memory are left as they are.
		boolean ret=false;
		if(preferences!=null){
			SharedPreferences.Editor editor = preferences.edit();
			editor.clear();
			editor.commit();
			ret=true;
		}
		return ret;
	}

		
	/**
	 * Load configuration with optional alias from preferences
	 * @param  prefs Shared preferences
	 * @param  loadAlias Optional alias to load
	 * @return true if loaded
	 */
	public boolean load(SharedPreferences prefs, String loadAlias){
		// Returns false and changes nothing when the preferences are null. Otherwise the alias
		// list is replaced from s3.aliases, so aliases added in memory but not yet saved are
		// dropped.
		boolean ret=false;
		if(prefs!=null){		
			// Load aliases
			this.aliases=this.convertStringToList(prefs.getString("s3.aliases", ""));
			
			// Use passed alias
			if(loadAlias!=null){
				this.currentAlias=loadAlias;
			}
			else{ 
				this.currentAlias=prefs.getString("s3.alias", "");
			}
			// Check alias if any
			String alias="";
			// The suffix is used only for a declared alias. For an unknown name the unsuffixed
			// keys are read while currentAlias keeps that name, so a later save writes these
			// values under the name and adds it to the list.
			if(this.currentAlias!=null && this.currentAlias.length()>0 ){
				String tmpAlias=this.isAliasAvailable(this.currentAlias);
				if(tmpAlias!=null){
					alias="["+this.currentAlias+"]";
				}
			}
						
			// load common properties
			this.setKeyId(decrypt(helper.decode(prefs.getString("s3.keyid"+alias, ""))));
			this.setKey(decrypt(helper.decode(prefs.getString("s3.key"+alias, ""))));
			this.setBucket(helper.decode(prefs.getString("s3.bucket"+alias, "")));
			this.setBucketCreation(helper.decode(prefs.getString("s3.bucketcreation"+alias, "")));
			this.setLocation(helper.decode(prefs.getString("s3.bucketlocation"+alias, "")));
			this.setAcl(helper.decode(prefs.getString("s3.acl"+alias, "")));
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
			
			// Global settings are reread on every load, whatever the alias. Unsaved global changes
			// in memory are overwritten, including when an alias-scanning method loads each alias.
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
			this.setSyncPowerOverall(helper.decode(prefs.getString("s3.sync.power.overall", "")));
			this.setSyncScheduleOverall(helper.decode(prefs.getString("s3.sync.schedule.overall", "")));
			this.setSyncScheduleOffsetOverall(helper.decode(prefs.getString("s3.sync.schedule.offset.overall", "")));
			this.setSyncConnectModeOverall(helper.decode(prefs.getString("s3.sync.connectmode.overall", "")));
			this.setSyncCustomIconsOverall(helper.decode(prefs.getString("s3.sync.customicons.overall", "")));
			this.setNotificationOverall(helper.decode(prefs.getString("s3.notification.overall", "")));
			this.setNotificationAll(helper.decode(prefs.getString("s3.notification.all", "")));
			this.setMembershipOverall(helper.decode(prefs.getString("s3.membership.overall", "")));
			
			this.setAuthLoginOverall(helper.decode(prefs.getString("s3.auth.login.overall","")));
			this.setAuthPwdOverall(decrypt(helper.decode(prefs.getString("s3.auth.pwd.overall", ""))));
			
			// Technical params
			this.setVersion(helper.decode(prefs.getString("s3.version", "")));
			this.setUnlockVersion(helper.decode(prefs.getString("s3.unlockversion", "")));
			this.setEula(helper.decode(prefs.getString("s3.eula", "")));
			this.setUid(helper.decode(prefs.getString("s3.uid", "")));
			this.setUuid(helper.decode(prefs.getString("s3.uuid", "")));
			this.setKeyLck(helper.decode(prefs.getString("s3.keylck", "")));
			this.setRemovedExtid(this.deserializeFileList(helper.decode(prefs.getString("s3.removedextid", ""))));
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
		// Passing null selects the alias stored under s3.alias.
		return this.load(prefs, null);
	}

	/**
	 * @return the url
	 */
	public String getUrl() {
		// When helper.checkURL rejects the stored value, the field is replaced by the default
		// endpoint and keeps it. The next save then stores that endpoint.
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
		// A rejected value leaves the previous URL in place and returns false. importAsStream uses
		// this result to null the field instead.
		boolean ret=false;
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


    public void setTmpDecorator(TFileViewDecorator tmpDecorator) {
        this.tmpDecorator = tmpDecorator;
    }

    public List<String> getSyncExcludeLocalDirectory() {
        return syncExcludeLocalDirectory;
    }

    /**
     * The list is stored as the reference given, not copied. A null makes the getter return null,
     * and save then stores it as "" because serializeFileList handles null.
     */
    public void setSyncExcludeLocalDirectory(List<String> syncExcludeLocalDirectory) {
        this.syncExcludeLocalDirectory=syncExcludeLocalDirectory;
    }

    public List<String> getSyncExcludeRemoteDirectory() {
        return syncExcludeRemoteDirectory;
    }

    public void setSyncExcludeRemoteDirectory(List<String> syncExcludeRemoteDirectory) {
        this.syncExcludeRemoteDirectory=syncExcludeRemoteDirectory;
    }

    public List<String> getRemovedExtid() {
        return removedExtid;
    }

    /**
     * The list is kept by reference, like the exclusion lists. load replaces it with a new list
     * deserialized from s3.removedextid.
     */
    public void setRemovedExtid(List<String> removedUid) {
        this.removedExtid=removedUid;
    }

    public String getSecurityLevel() {
        return securityLevel;
    }

    public void setSecurityLevel(String securityLevel) {
        this.securityLevel = securityLevel;
    }

    public String getSecurityCategories() {
        return securityCategories;
    }

    public void setSecurityCategories(String securityCategories) {
        this.securityCategories = securityCategories;
    }

    public String getAppCategoryOnInstall() {
        return appCategoryOnInstall;
    }

    public void setAppCategoryOnInstall(String appCategoryOnInstall) {
        this.appCategoryOnInstall = appCategoryOnInstall;
    }

    public String getSecurityAuthorizationStatus() {
        return securityAuthorizationStatus;
    }

    public void setSecurityAuthorizationStatus(String securityAuthorizationStatus) {
        this.securityAuthorizationStatus = securityAuthorizationStatus;
    }
    public String getDeliveryPolicy() {
        return deliveryPolicy;
    }

    public void setDeliveryPolicy(String deliveryPolicy) {
        this.deliveryPolicy = deliveryPolicy;
    }

    public String getUploadQuota() {
        return uploadQuota;
    }

    public void setUploadQuota(String uploadQuota) {
        this.uploadQuota = uploadQuota;
    }

    /**
     * Return the list of aliases
     * @return
     */
    public List<String> getAliases() {
        // Returns the live list that save, remove and isAliasAvailable use. Changes made by
        // callers affect them directly, and the next load replaces the whole list.
        return aliases;
    }


    public String getCurrentAlias() {
        return currentAlias;
    }

    /**
     * Only the name changes. The fields are not reloaded, so the next save writes the values
     * currently held under this alias.
     */
    public void setCurrentAlias(String currentAlias) {
        this.currentAlias = currentAlias;
    }

    /**
     * Check alias is a declared alias. returns alias to use if there was a match
     * @param alias
     * @return
     */
    public String isAliasAvailable(String alias){
        // The match is exact and case-sensitive, and the element found in the list is returned.
        // The list is never null after the constructor or load, so the loop needs no null check.
        String als=null;
        if (alias!=null){
            for (int i=0;i<getAliases().size();i++){
                String el=getAliases().get(i);
                if (el.equals(alias)){
                    als=el;
                    break;
                }
            }
        }
        return als;
    }

    /**
     * Returns the list of alias declared with at least a local path and a remote path and a sync schedule
     * @param preferences
     * @param bypassDirectoriesCheck
     * @return
     */
    public List<String> getScheduledAliases(SharedPreferences preferences, boolean bypassDirectoriesCheck){
        // The first load reads the stored alias list and selected alias. Each alias is then loaded
        // and kept when it has both sync folders, an existing local folder unless
        // bypassDirectoriesCheck is set, and a schedule that is neither empty nor "none". The
        // stored alias is reloaded in finally.
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    // Check for local and remote mandatory for sync
                    String syncLocalDirectoryStr=this.getSyncLocalDirectory();
                    String syncRemoteDirectoryStr=this.getSyncRemoteDirectory();
                    if (syncLocalDirectoryStr==null||syncLocalDirectoryStr.length()==0||syncRemoteDirectoryStr==null||syncRemoteDirectoryStr.length()==0){
                        continue;
                    }
                    // The existence check runs only on the local folder. The remote folder is only
                    // required to be non-empty.
                    LocalTFile syncLocalDirectory=new LocalTFile(new File(syncLocalDirectoryStr));
                    if (!bypassDirectoriesCheck && !syncLocalDirectory.exists()){
                        continue;
                    }
                    String syncScheduleStr=this.getSyncSchedule();
                    if (syncScheduleStr==null||syncScheduleStr.length()==0||syncScheduleStr.equals("none")){
                        continue;
                    }
                    lst.add(alias);
                }
            }finally{
                // Reloading in finally also runs when a check throws, so the fields always end on
                // the alias that was selected in preferences.
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }


    /**
     * Replace old home folder by new home folder in all login definitions
     * @param preferences
     * @param oldHome
     * @param newHome
     * @param ctx
     * @return the number of logins updated
     */
    public int replaceHomeFolder(SharedPreferences preferences, TFile oldHome, TFile newHome, Context ctx){
        // Moves each alias's local and local sync folders from oldHome to newHome by keeping the
        // part of the path below oldHome. Aliases with a change are saved one by one, and the
        // count of changed aliases is returned.
        int replaced=0;
        this.load(preferences);

        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    boolean found=false;
                    String alias=it.next();
                    this.load(preferences, alias);

                    // Process local directory
                    TFile localDir=Conf.loadLocalDirForBrowse(getLocalDirectory(), ctx, null, null, true);
                    // For a LocalTFile backed by a document file that has a stored relative path,
                    // the folder is rebuilt as oldHome plus that relative path through
                    // LocalTFileSystem.mkDirs before its path is compared.
                    if ((localDir instanceof LocalTFile)&&(((LocalTFile)localDir).getDocumentFile()!=null)){
                        String relativeLocalDir= getLocalRelativeDirectory();
                        if (relativeLocalDir!=null&&relativeLocalDir.length()>0){
                            localDir=LocalTFileSystem.mkDirs(ctx, oldHome, relativeLocalDir);
                        }
                    }
                    if (localDir!=null){
                        String localDirStr=localDir.toPATH();
                        String oldHomeStr=oldHome.toPATH();
                        // Example: oldHome "/storage/A" and a folder "/storage/A/Docs/x" give
                        // "/Docs/x", which is resolved under newHome through mkDirs. Only the
                        // absolute field is rewritten, and the relative directory fields are left
                        // as stored.
                        if (localDirStr!=null&&oldHomeStr!=null&&localDirStr.startsWith(oldHomeStr)){
                            String relativePath=localDirStr.substring(oldHomeStr.length());
                            TFile newLocalDir=LocalTFileSystem.mkDirs(ctx, newHome, relativePath);
                            if (newLocalDir!=null){
                                this.setLocalDirectory(newLocalDir.getAbsolutePath());
                                found=true;
                            }
                        }
                    }
                    // Process local sync directory
                    TFile localSyncDir=Conf.loadLocalDirForBrowse(getSyncLocalDirectory(), ctx, null, null, true);
                    if ((localSyncDir instanceof LocalTFile)&&(((LocalTFile)localSyncDir).getDocumentFile()!=null)){
                        String relativeSyncLocalDir= getSyncLocalRelativeDirectory();
                        if (relativeSyncLocalDir!=null&&relativeSyncLocalDir.length()>0){
                            localSyncDir=LocalTFileSystem.mkDirs(ctx, oldHome, relativeSyncLocalDir);
                        }
                    }
                    if (localSyncDir!=null){
                        String localSyncDirStr=localSyncDir.toPATH();
                        String oldHomeStr=oldHome.toPATH();
                        if (localSyncDirStr!=null&&oldHomeStr!=null&&localSyncDirStr.startsWith(oldHomeStr)){
                            String relativePath=localSyncDirStr.substring(oldHomeStr.length());
                            TFile newLocalSyncDir=LocalTFileSystem.mkDirs(ctx, newHome, relativePath);
                            if (newLocalSyncDir!=null){
                                this.setSyncLocalDirectory(newLocalSyncDir.getAbsolutePath());
                                found=true;
                            }
                        }
                    }

                    // Only aliases with at least one moved folder are saved and counted, so
                    // unchanged aliases keep their stored keys.
                    if (found) {
                        // Save conf.
                        this.save(preferences);
                        replaced++;
                    }
                }
            }finally{
                // The reload and save in finally store the starting alias again as s3.alias and
                // rewrite that alias's keys and the global keys from preferences.
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                    this.save(preferences);
                }
            }
        }

        return replaced;
    }

    /**
     * Return the list of extids in the declared aliases
     * @param preferences
     * @return
     */
    public synchronized List<String> getInstalledExtId(SharedPreferences preferences){
        // Collects the non-empty extension id of every alias, in alias-list order. Two aliases
        // with the same id add it twice. The method is synchronized, like the other scans, because
        // it cycles the shared fields through each alias.
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    String extID=this.getExtid();
                    if (extID!=null&&extID.length()>0){
                        lst.add(extID);
                    }
                }
            }finally{
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }

    /**
     * Return the list of aliases for given extid
     * @param preferences
     * @param id
     * @return
     */
    public synchronized List<String> getAliasesByExtId(SharedPreferences preferences, String id){
        // The id is compared ignoring case. A null id matches nothing, since
        // equalsIgnoreCase(null) is false, and the result is then an empty list.
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    String extID=this.getExtid();
                    if (extID!=null&&extID.equalsIgnoreCase(id)){
                        lst.add(alias);
                    }
                }
            }finally{
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }



    /**
     * Return the list of aliases for given widget id
     * @param preferences
     * @param id
     * @return
     */
    public synchronized List<String> getAliasesByWidgetId(SharedPreferences preferences, String id){
        // A null or empty id returns an empty list at once, without loading any alias.
        ArrayList<String> lst=new ArrayList<String>();
        this.load(preferences);
        List<String> als=this.getAliases();
        if (als!=null&&als.size()>0 && id!=null && id.length()>0){
            String lastAlias=this.getCurrentAlias();
            try{
                Iterator<String> it=als.iterator();
                while (it.hasNext()){
                    String alias=it.next();
                    this.load(preferences, alias);
                    String widgetID=this.getWidgetid();
                    if (widgetID!=null&&widgetID.equalsIgnoreCase(id)){
                        lst.add(alias);
                    }
                }
            }finally{
                if (lastAlias!=null){
                    this.load(preferences, lastAlias);
                }
            }
        }
        return lst;
    }


    /**
     * Convert list to comma separated string
     * @param lst
     * @return
     */
    private String convertListToString(List<String> lst){
        // Example: ["a","b"] gives "a,b". An empty or null list gives "". The trailing-comma trim
        // applies only after at least one element.
        String ret="";
        if (lst!=null&&lst.size()>0){
            for (int i=0;i<lst.size();i++){
                ret+=lst.get(i)+",";
            }
            if (ret.endsWith(",")){
                ret=ret.substring(0, ret.length()-1);
            }
        }
        return ret;
    }

    /**
     * Convert comma separated string to list
     * @param value
     * @return
     */
    private List<String> convertStringToList(String value){
        // Example: "a,,b" gives [a,b], because StringTokenizer skips empty tokens. "" or null
        // gives an empty list.
        List<String> lst=new ArrayList<String>();
        if (value!=null&&value.length()>0){
            StringTokenizer st=new StringTokenizer(value,",");
            while (st.hasMoreTokens()){
                String token=st.nextToken();
                lst.add(token);
            }
        }
        return lst;
    }

    public boolean checkAllowedFile(TFile file){
        // Type 0 is checked against the file blacklist and type 1 against the folder blacklist.
        // Any other type, a null file or a null fileFilter is accepted.
        boolean ret=true;
        if (fileFilter!=null&&file!=null){
            // Type 0: file, type 1: folder
            if (file.getType()==0){
                ret=fileFilter.isAccepted(file);
            } else if (file.getType()==1){
                if (folderFilter!=null){
                    ret=folderFilter.isAccepted(file);
                }
            }
        }
        return ret;
    }

    /**
     * Set the sync type of the given file from the configured sync folders, sync type and exclusions.
     * @param file
     * @param ctx
     */
    public void checkSyncFolder(TFile file, Context ctx){
        // The file's sync type is set only when it has a path and the sync local folder, remote
        // folder and type are all non-empty. Otherwise the file is left as it is.
        if (file!=null){
            String sLocalDir=getSyncLocalDirectory();
            String sRemoteDir=getSyncRemoteDirectory();
            String sType=getSyncType();
            String path=file.getAbsolutePath();
            if (path!=null&&path.length()>0 && sLocalDir!=null&&sLocalDir.length()>0 && sRemoteDir!=null&&sRemoteDir.length()>0 && sType!=null&&sType.length()>0){
                // Remove trailing "/"
                String fixedPath=path;
                if (file.getType()==1&&fixedPath.endsWith("/")){
                    fixedPath=fixedPath.substring(0,path.length()-1);
                }
                if (sLocalDir.endsWith("/")){
                    sLocalDir=sLocalDir.substring(0, sLocalDir.length()-1);
                }
                if (sRemoteDir.endsWith("/")){
                    sRemoteDir=sRemoteDir.substring(0, sRemoteDir.length()-1);
                }
                if (file instanceof LocalTFile){
                    // Only an exact match with the sync root gets the mirror-based type: 0, 1, or
                    // -1 for an unknown sync type.
                    if (sLocalDir.equals(fixedPath)){
                        if (sType.equals("mirrorlocal")){
                            ((LocalTFile)file).setSyncType(0);
                        } else if (sType.equals("mirrorremote")){
                            ((LocalTFile)file).setSyncType(1);
                        } else if (sType.equals("mirrorboth")){
                            ((LocalTFile)file).setSyncType(0);
                        }else{
                            ((LocalTFile)file).setSyncType(-1);
                        }
                    }else{
                        // Below the root, only mirrorlocal consults the exclusion list. The list
                        // is searched with the untrimmed path, and a match marks the file with 3.
                        if (sType.equals("mirrorlocal")){
                            String found=isInList(getSyncExcludeLocalDirectory(), path);
                            // 3: excluded from sync
                            if (found!=null){
                                ((LocalTFile)file).setSyncType(3);
                            }else{
                                ((LocalTFile)file).setSyncType(-1);
                            }
                        }else{
                            ((LocalTFile)file).setSyncType(-1);
                        }
                    }
                } else if (file instanceof S3RemoteTFile){
                    // The remote case mirrors the local one, with mirrorremote and the remote
                    // exclusion list in place of mirrorlocal.
                    if (sRemoteDir.equals(fixedPath)){
                        if (sType.equals("mirrorremote")){
                            ((S3RemoteTFile)file).setSyncType(0);
                        } else if (sType.equals("mirrorlocal")){
                            ((S3RemoteTFile)file).setSyncType(1);
                        } else if (sType.equals("mirrorboth")){
                            ((S3RemoteTFile)file).setSyncType(0);
                        } else{
                            ((S3RemoteTFile)file).setSyncType(-1);
                        }
                    }else{
                        if (sType.equals("mirrorremote")){
                            String found=isInList(getSyncExcludeRemoteDirectory(), path);
                            if (found!=null){
                                ((S3RemoteTFile)file).setSyncType(3);
                            }else{
                                ((S3RemoteTFile)file).setSyncType(-1);
                            }
                        }else{
                            ((S3RemoteTFile)file).setSyncType(-1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check sync folders are set and all selected files are under the sync folder or already excluded.
     * @param files
     * @param lfs
     * @return
     */
    public boolean canExcludeFromSync(List<TFile> files, TFileSystem lfs){
        // The class of the first file decides the side. Exclusion is allowed only for mirrorlocal
        // on the local side or mirrorremote on the remote side, and only when every file lies
        // strictly below the sync folder or is already marked 3. An empty or null list gives
        // false.
        boolean ret=false;
        if (files!=null&&files.size()>0){
            String syncLocalDirectory=getSyncLocalDirectory();
            String syncRemoteDirectory=getSyncRemoteDirectory();

            TFile file=files.get(0);
            if (syncLocalDirectory!=null&&syncLocalDirectory.length()>0&&syncRemoteDirectory!=null&&syncRemoteDirectory.length()>0&&file!=null){
                if (file instanceof LocalTFile){
                    if (getSyncType().equals("mirrorlocal")){
                        ret=true;
                        // Every entry must be under local sync folder or already excluded
                        for (TFile f:files){
                            String path=f.getAbsolutePath();
                            // Example: with sync folder "/a", "/a/b" passes and "/a" itself fails,
                            // unless that entry already has sync type 3.
                            if ((path == null ||path.equals(syncLocalDirectory) ||!path.startsWith(syncLocalDirectory)) && f.getSyncType()!=3){
                                    LogHelper.d(TAG, "Cannot exclude local: "+path+"/"+syncLocalDirectory);
                                    ret=false;
                                break;
                            }
                            LogHelper.d(TAG, "Can exclude local: "+path);
                        }
                    }
                }else if (file instanceof S3RemoteTFile){
                    if (getSyncType().equals("mirrorremote")){
                        ret=true;
                        // Every entry must be under remote sync folder or already excluded
                        for (TFile f:files){
                            String path=f.getAbsolutePath();
                            if ((path == null ||path.equals(syncRemoteDirectory) ||!path.startsWith(syncRemoteDirectory)) && f.getSyncType()!=3){
                                LogHelper.d(TAG, "Cannot exclude remote: "+path);
                                ret=false;
                                break;
                            }
                            LogHelper.d(TAG, "Can exclude remote: "+path);
                        }
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Toogle exclusion
     * @param list
     * @param path
     */
    public void toogleExcludeSync(List<String> list, String path){
        // Adds the path when it is absent and removes the stored entry when it is present.
        // Example: [x] with x gives [], and [] with x gives [x].
        String found=isInList(list, path);
        if (found!=null) {
            list.remove(found);
        }else{
            list.add(path);
        }
    }

    /**
     * Check existence in list and return found element
     * @param list
     * @param item
     * @return
     */
    private String isInList(List<String> list, String item){
        // The match is exact and case-sensitive. A null item gives null, and the list itself must
        // not be null.
        String found=null;
        if (item!=null) {
            Iterator<String> iterator = list.iterator();
            while (iterator.hasNext()) {
                String candidate = iterator.next();
                if (candidate.equals(item)) {
                    found = candidate;
                    break;
                }
            }
        }
        return found;
    }


    private String serializeFileList(List<String> list){
        StringBuffer sb=new StringBuffer();
        if (list!=null&&list.size()>0){
            Iterator<String> it=list.iterator();
            while (it.hasNext()){
                sb.append("file://").append(it.next());
                if (it.hasNext()){
                    sb.append(",");
                }
            }
        }
        return sb.toString();
    }
    private List<String> deserializeFileList(String value){
        List<String> list=new ArrayList<String>();
        if (value!=null&&value.length()>0){
            String tokens[]=value.split(",file://");
            for (String token:tokens){
                if (token.startsWith("file://")){
                    token=token.substring("file://".length(),token.length());
                }
                list.add(token);
            }
        }
        return list;
    }

    /**
     * The suffix from Conf.getLanguageSuffix goes into the names of the two JSON cache files
     * below, so each language keeps its own cached list and messages.
     */
    public String getLanguageSuffix(){
        return Conf.getLanguageSuffix(this.getLanguage());
    }
    public String getRemoteListFilename(){
        return "list"+getLanguageSuffix()+".json";
    }
    public String getRemoteMessagesFilename(){
        return "messages"+getLanguageSuffix()+".json";
    }

    /**
     * This value is placed first among the ids that parseJSONMessages reads, so here the messages
     * stored under the empty key are read first.
     */
    public String getAppCategory(){
        return "";
    }

    /**
     * Every membership request below takes its endpoint from this method and calls toString on the
     * result inside its try block.
     */
    public URL getMembershipUrl(String ms){
        return null;
    }

	
	public synchronized boolean sendTrackEvents(String ms, List<TrackEvent> events, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		Timer timer = null;
		try {
		    String overallLogin=getAuthLoginOverall();
		    String overallPassword=getAuthPwdOverall();
		    if(Conf.isAppOnline(this, ctx) && overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0 && events!=null && events.size()>0) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    // A "hash" login mode sends the password as PBE.hexMD5. Any other mode sends it as
			    // encodePBE output together with the mode name.
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "trackevent"));
			    String jsonEvents=TrackEvent.toJSON(events);
			    if(jsonEvents!=null && jsonEvents.length()>0) {
				    formparams.add(new BasicNameValuePair("trackpayload", jsonEvents));
			    }
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    // rand carries the current time in milliseconds, so consecutive posts differ in
			    // their body.
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Send TrackEvents: "+events.size());
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Send TrackEvents: "+events.size()+" with "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	// The body is read and discarded, which consumes the entity before the
					    	// method returns.
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     
					} else {
				    	LogHelper.i(TAG, "DNN server issue");
					}			    	
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }		
			    
		    } else {
				LogHelper.d(TAG, "Send TrackEvents ignored, either not connected or not authenticated or empty");
		    }	
		} catch(Exception ex) {
			// Any failure sets status 0. When the POST was aborted by the hard timeout, status is
			// then overwritten with 1, so 1 marks a timeout and 0 marks other failures.
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		} finally {
			// The timer is cancelled in finally, so a request that finished in time is never
			// aborted afterwards.
			if(timer!=null) {
				timer.cancel();
			}
		}
	    return ret;
	}
	
	public synchronized boolean sendMessagingTokens(String ms, String oldToken, String newToken, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		Timer timer = null;
		try {
		    String overallLogin=getAuthLoginOverall();
		    String overallPassword=getAuthPwdOverall();
		    if(Conf.isAppOnline(this, ctx) && overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "messagingtokens"));
			    formparams.add(new BasicNameValuePair("messagingplatform", "FCM"));
			    
			    if(newToken!=null && newToken.length()>0) {
			    	formparams.add(new BasicNameValuePair("newmessagingtoken", newToken));
			    }
			    if(oldToken!=null && oldToken.length()>0) {
			    	formparams.add(new BasicNameValuePair("oldmessagingtoken", oldToken));
			    }
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Sending tokens, old: "+oldToken+" new: "+newToken+" with: "+remoteUrlStr);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Sending tokens: "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     
					} else {
				    	LogHelper.i(TAG, "DNN server issue");
					}			    	
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }		
			    
		    } else {
				LogHelper.d(TAG, "Sending tokens ignored, either not connected or not authenticated");
		    }	
		} catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		} finally {
			if(timer!=null) {
				timer.cancel();
			}
		}
	    return ret;
	}	
	/**
	 * Sends the topics joined with commas and a subscribe or unsubscribe action, plus the token
	 * when one is given. The credentials, timeout and reply handling are the same as in the other
	 * overall-credential requests.
	 */
	public synchronized boolean sendTopicRegistration(String ms, List<String> topics, String token, boolean subscribe, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		Timer timer = null;
		try {
		    String overallLogin=getAuthLoginOverall();
		    String overallPassword=getAuthPwdOverall();
		    if(Conf.isAppOnline(this, ctx) && overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "messagingsubscription"));
			    formparams.add(new BasicNameValuePair("topics", convertListToString(topics)));
			    formparams.add(new BasicNameValuePair("messagingplatform", "FCM"));
			    if(subscribe) {
				    formparams.add(new BasicNameValuePair("topicaction", "subscribe"));
			    } else {
				    formparams.add(new BasicNameValuePair("topicaction", "unsubscribe"));
			    }
			    if(token!=null && token.length()>0) {
			    	formparams.add(new BasicNameValuePair("newmessagingtoken", token));
			    }
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Topics subscription ("+subscribe+") for "+convertListToString(topics)+" with: "+token);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Topics subscription ("+subscribe+"): "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     
					} else {
				    	LogHelper.i(TAG, "DNN server issue");
					}			    	
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }		
			    
		    } else {
				LogHelper.d(TAG, "Topics subscription ("+subscribe+") ignored, either not connected or not authenticated");
		    }	
		} catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		} finally {
			if(timer!=null) {
				timer.cancel();
			}
		}
	    return ret;
	}
	/**
	 * Unlike the three methods above, this one only needs the app online: credentials are added
	 * when present but are not required. A null or empty trigger is sent as "APP", and msgids are
	 * joined with commas.
	 */
	public boolean setMessagesStatus(String ms, List<String> msgids, int status, String trigger, Context ctx, RemoteSettingLoaderContext rslc) {
		boolean ret=false;
		HttpPost post = null;
		Timer timer = null;
		try {
		    if(Conf.isAppOnline(this, ctx)) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    String overallLogin=getAuthLoginOverall();
			    String overallPassword=getAuthPwdOverall();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "setmsgusr"));
			    formparams.add(new BasicNameValuePair("msgid", convertListToString(msgids)));
			    formparams.add(new BasicNameValuePair("msgstatus", String.valueOf(status)));
				if(trigger==null || trigger.length()==0) {
					trigger="APP";
				}
			    formparams.add(new BasicNameValuePair("msgtrigger", trigger));
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Set Messages Status for "+convertListToString(msgids)+" with: "+remoteUrlStr);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Set Messages Status: "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
			    		
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	ret=true;
						}     					    	
			    	} else {
				    	LogHelper.i(TAG, "DNN server issue");
				    	
			    	}
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    }
	    	}		    
		}catch(Exception ex) {
			LogHelper.e(TAG, ex.getMessage(), ex);
			if(rslc!=null) {
				try {
					rslc.setStatus(0);
				} catch(Exception ex2) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		} finally {
			if(timer!=null) {
				timer.cancel();
			}
		}
	    return ret;
	}
	public RFMessages loadMessages(String ms, List<String> uids, Context ctx, RemoteSettingLoaderContext rslc) {
		RFMessages msgs=null;
		HttpPost post = null;
		Timer timer = null;
		try {
		    if(Conf.isAppOnline(this, ctx)) {
				URL remoteUrl = getMembershipUrl(ms);
				String remoteUrlStr = remoteUrl.toString();
				remoteUrlStr = applySSLOption(remoteUrlStr);
				DefaultHttpClient client = getHttpClient();
			    post = new HttpPost(remoteUrlStr);
			    // Hard timeout
				if(rslc!=null && rslc.getHardTimeout()>0) {
					final HttpPost postRequest=post;
			    	TimerTask task = new TimerTask() {
						public void run() {
							if(postRequest!=null) {
								postRequest.abort();
							}
						}
					};
					timer=new Timer(true);
					timer.schedule(task, rslc.getHardTimeout());
				}			    
			    List <NameValuePair> formparams = new ArrayList <NameValuePair>();
			    String overallLogin=getAuthLoginOverall();
			    String overallPassword=getAuthPwdOverall();
			    if(overallLogin!=null && overallLogin.length()>0 && overallPassword!=null && overallPassword.length()>0) {
			    	String loginMode = getAuthMode();
			    	String encpwd = null;
			    	if(loginMode.equalsIgnoreCase("hash")) {
			    		PBE pbe = new PBE(null);
			    		encpwd = pbe.hexMD5(overallPassword);
			    	} else {
			    		encpwd = encodePBE(overallPassword);
			    	}
			    	formparams.add(new BasicNameValuePair("login", overallLogin));
			        formparams.add(new BasicNameValuePair("password", encpwd));
			        formparams.add(new BasicNameValuePair("loginmode", loginMode));
			    }
			    formparams.add(new BasicNameValuePair("todo", "listmsg"));
			    formparams.add(new BasicNameValuePair("uids", convertListToString(uids)));
			    formparams.add(new BasicNameValuePair("protocolversion", "2"));
			    formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
			    UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
			    post.setEntity(entity);
			    LogHelper.d(TAG, "Loading Messages for "+convertListToString(uids)+" with: "+remoteUrlStr);
			    
			    // Execute the method.
			    HttpResponse response = client.execute(post);
			    int statusCode = response.getStatusLine().getStatusCode();
			    
			    LogHelper.d(TAG, "Messages: "+statusCode);
			    // Check if DNN response
				Header v=response.getFirstHeader("auth-version");
			    if(v!=null && v.getValue()!=null) {			    	
			    	LogHelper.d(TAG, "Version: "+v.getValue());
			    	if(statusCode==HttpStatus.SC_OK) {
			    		msgs=new RFMessages();
					    HttpEntity respEntity = response.getEntity();
					    if (respEntity != null) {
					    	String respStr=Conf.getResponseBodyAsString(respEntity, "UTF8");
					    	// Parsing runs before the cache is written, so a reply that fails to
					    	// parse throws before it can replace the previous cache, and the catch
					    	// then reads that older cache.
					    	parseJSONMessages(respStr, msgs, uids);
					    	// network response, update cache
						    if(respStr!=null && respStr.length()>0) {
						    	// The cache file is cacheDir/private/messages<suffix>.json, and
						    	// loadJSONRemoteMessagesFromCache reads the same path.
						    	String jsonPathTargetPath=ctx.getCacheDir().getAbsolutePath()+"/"+"private";
						    	File dir=new File(jsonPathTargetPath);
						    	if(dir.exists()==false) {
						    		dir.mkdirs();
						    	}
						    	String jsonTarget=jsonPathTargetPath+"/"+getRemoteMessagesFilename();
						    	Conf.dumpToFile(new ByteArrayInputStream(respStr.getBytes("UTF8")), jsonTarget);
						    }   	
						}     					    	
			    	} else {
				    	// Each fallback builds a fresh RFMessages, so the caller receives cached
				    	// data, or an empty result when no cache exists.
				    	LogHelper.i(TAG, "DNN server issue");
				    	msgs=new RFMessages();
				    	// take messages from cache
				    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);
			    	}
			    } else {
			    	LogHelper.i(TAG, "Not DNN server");
			    	msgs=new RFMessages();
			    	// take messages from cache
			    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);			    	
			    }
	    	} else {
		       	// take messages from cache
		    	msgs=new RFMessages();
		    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);
	    	}
		    
		}catch(Exception ex) {
			// The cache is read again inside its own try, so a cache failure here is only logged.
			// The status is then set as in the other requests.
			LogHelper.e(TAG, ex.getMessage(), ex);
			try {
				if(rslc!=null) {
					rslc.setStatus(0);
				}
		       	// take messages from cache
		    	msgs=new RFMessages();
		    	loadJSONRemoteMessagesFromCache(ms, msgs, uids, ctx);			    	
			} catch(Exception ex2) {
				LogHelper.e(TAG, ex.getMessage(), ex);
			}
			if(post!=null && post.isAborted() && rslc!=null && rslc.getHardTimeout()>0) {
				rslc.setStatus(1);
			}
		} finally {
			if(timer!=null) {
				timer.cancel();
			}
		}
	    return msgs;
	}


    /**
     * A missing cache file leaves respStr null, and parseJSONMessages then adds nothing, so the
     * result stays empty.
     */
    private void loadJSONRemoteMessagesFromCache(String ms, RFMessages rfMessages, List<String> uids, Context ctx) throws Exception {
        //Load from cache
        String respStr = null;
        String jsonPathTargetPath = ctx.getCacheDir()
                .getAbsolutePath()
                + "/private/"
                + getRemoteMessagesFilename();
        File f5 = new File(jsonPathTargetPath);
        if (f5.exists()) {
            ByteArrayOutputStream bout = Conf.fileToStream(jsonPathTargetPath);
            respStr = bout.toString("UTF8");
        }
        //Parse
        parseJSONMessages(respStr, rfMessages, uids);
    }

    /**
     * Fills the server time, the four counters and the per-id message lists from one JSON object.
     * uids must not be null, since it is copied into a new list.
     */
    private void parseJSONMessages(String respStr, RFMessages rfMessages, List<String> uids) throws Exception {
        if (respStr != null && respStr.length() > 0) {
            JSONObject obj = new JSONObject(respStr);
            if (obj != null) {
                LogHelper.d(TAG, obj.toString());

                // Dates are parsed as "yyyy-MM-dd'T'HH:mm:ss" with Locale.US. A ServerTime in
                // another layout throws and ends the parse.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
                //Server datetime
                if (!obj.isNull("ServerTime")) {
                    rfMessages.setServerDateTime(sdf.parse(obj.getString("ServerTime")));
                }
                //Stats
                if (!obj.isNull("Total")) {
                    JSONObject stats = obj.getJSONObject("Total");
                    if (!stats.isNull("UNREAD")) {
                        rfMessages.getStats().put("UNREAD", stats.getInt("UNREAD"));
                    }
                    if (!stats.isNull("READ")) {
                        rfMessages.getStats().put("READ", stats.getInt("READ"));
                    }
                    if (!stats.isNull("READ_REMOVED")) {
                        rfMessages.getStats().put("READ_REMOVED", stats.getInt("READ_REMOVED"));
                    }
                    if (!stats.isNull("DISCARDED")) {
                        rfMessages.getStats().put("DISCARDED", stats.getInt("DISCARDED"));
                    }
                }
                //Messages
                if (!obj.isNull("Messages")) {
                    JSONObject ms = obj.getJSONObject("Messages");
                    //App category comes first
                    List<String> ids = new ArrayList<String>(uids);
                    ids.add(0, getAppCategory());
                    for (String id : ids) {
                        List<RFMessage> rfMsgs = new ArrayList<RFMessage>();
                        // Every id gets a list in the map, even when the reply holds nothing for
                        // it, so callers find an empty list rather than no entry.
                        rfMessages.getMessagesMap().put(id, rfMsgs);
                        if (!ms.isNull(id)) {
                            JSONArray array = ms.getJSONArray(id);
                            if (array != null) {
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject m = (JSONObject)array.get(i);
                                    // Msgid, Category and UserStatus are required. A message
                                    // missing one of them, or with a bad DateTime, is logged and
                                    // skipped while the rest of the array is still read.
                                    try {
                                        RFMessage rfMsg = new RFMessage();
                                        rfMsg.setMsgId(m.getInt("Msgid"));
                                        rfMsg.setCategory(m.getInt("Category"));
                                        rfMsg.setUserStatus(m.getInt("UserStatus"));
                                        if(!m.isNull("Subject")) {
                                            rfMsg.setSubject(m.getString("Subject"));
                                        }
                                        if(!m.isNull("Body")) {
                                            rfMsg.setBody(m.getString("Body"));
                                        }
                                        if(!m.isNull("Links")) {
                                            JSONArray links = m.getJSONArray("Links");
                                            for (int l = 0; l < links.length(); l++) {
                                                rfMsg.getLinks().add(links.getString(l));
                                            }
                                        }
                                        if(!m.isNull("DateTime")) {
                                            rfMsg.setDateTime(sdf.parse(m.getString("DateTime")));
                                        }
                                        rfMsgs.add(rfMsg);
                                    } catch(Exception ex) {
                                        LogHelper.e(TAG, "Cannot parse message: "+m.toString());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Requests access for the given uid.
     * @return status: 1 = granted, 2 = forbidden, 3 = otherwise
     */
    public int requestAccess(String ms, String uid, Context ctx,
            RemoteSettingLoaderContext rslc) {
        // statusRA starts at 3, so being offline, a null uid, a reply without auth-version and any
        // exception all return 3.
        int statusRA = 3;
        HttpPost post = null;
        Timer timer = null;
        try {
            if (Conf.isAppOnline(this, ctx) && null != uid) {
                final URL remoteUrl = this.getMembershipUrl(ms);
                final String remoteUrlStr = this.applySSLOption(remoteUrl.toString());

                DefaultHttpClient client = this.getHttpClient();
                post = new HttpPost(remoteUrlStr);
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    final HttpPost postRequest = post;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if(postRequest != null) {
                                postRequest.abort();
                            }
                        }
                    };
                    timer = new Timer(true);
                    timer.schedule(task, rslc.getHardTimeout());
                }
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String overallLogin = getAuthLoginOverall();
                String overallPassword = getAuthPwdOverall();

                if (overallLogin != null && overallLogin.length() > 0
                        && overallPassword != null && overallPassword.length() > 0) {
                    String loginMode = getAuthMode();
                    String encpwd;
                    if (loginMode.equalsIgnoreCase("hash")) {
                        PBE pbe = new PBE(null);
                        encpwd = pbe.hexMD5(overallPassword);
                    } else {
                        encpwd = encodePBE(overallPassword);
                    }
                    formparams.add(new BasicNameValuePair("login", overallLogin));
                    formparams.add(new BasicNameValuePair("password", encpwd));
                    formparams.add(new BasicNameValuePair("loginmode", loginMode));
                }
                formparams.add(new BasicNameValuePair("todo", "ra"));
                formparams.add(new BasicNameValuePair("uid", uid));
                formparams.add(new BasicNameValuePair("protocolversion", "2"));
                formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
                post.setEntity(entity);
                LogHelper.d(TAG, "Request Acccess with: " + remoteUrlStr);
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                LogHelper.d(TAG, "RA: " + statusCode);
                Header v = response.getFirstHeader("auth-version");
                if (v != null && v.getValue() != null) {
                    LogHelper.d(TAG, "Version: " + v.getValue());
                    if (statusCode == HttpStatus.SC_OK) {
                        statusRA = 1;
                        HttpEntity respEntity = response.getEntity();
                        if (respEntity != null) {
                            String respStr = Conf.getResponseBodyAsString(
                                    respEntity, "UTF8");
                        }
                    } else if (statusCode == HttpStatus.SC_FORBIDDEN) {
                        statusRA = 2;
                    } else {
                        statusRA = 3;
                        LogHelper.i(TAG, "DNN server issue");
                    }
                } else {
                    LogHelper.i(TAG, "Not DNN server");
                }
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
            if (rslc != null) {
                try {
                    rslc.setStatus(0);
                } catch (Exception ignored) {
                    LogHelper.e(TAG, ex.getMessage(), ex);
                }
            }
            // Check if operation was aborted
            if (post != null && post.isAborted()) {
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    rslc.setStatus(1);
                }
            }
        } finally {
            if (timer != null) {
                timer.cancel();
            }
        }
        return statusRA;
    }

    public List<String> loadPMEmails(String ms, String uid, Context ctx,
            RemoteSettingLoaderContext rslc) {
        // Returns null unless a 200 reply carrying auth-version arrives. It then returns a list,
        // possibly empty, of the AdminEmail values parsed from the body.
        List<String> lst = null;
        HttpPost post = null;
        Timer timer = null;
        try {
            if (Conf.isAppOnline(this, ctx) && null != uid) {
                final URL remoteUrl = this.getMembershipUrl(ms);
                final String remoteUrlStr = this.applySSLOption(remoteUrl.toString());

                DefaultHttpClient client = this.getHttpClient();
                post = new HttpPost(remoteUrlStr);
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    final HttpPost postRequest = post;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if(postRequest != null) {
                                postRequest.abort();
                            }
                        }
                    };
                    timer = new Timer(true);
                    timer.schedule(task, rslc.getHardTimeout());
                }
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String overallLogin = getAuthLoginOverall();
                String overallPassword = getAuthPwdOverall();

                if (overallLogin != null && overallLogin.length() > 0
                        && overallPassword != null && overallPassword.length() > 0) {
                    String loginMode = getAuthMode();
                    String encpwd;
                    if (loginMode.equalsIgnoreCase("hash")) {
                        PBE pbe = new PBE(null);
                        encpwd = pbe.hexMD5(overallPassword);
                    } else {
                        encpwd = encodePBE(overallPassword);
                    }
                    formparams.add(new BasicNameValuePair("login", overallLogin));
                    formparams.add(new BasicNameValuePair("password", encpwd));
                    formparams.add(new BasicNameValuePair("loginmode", loginMode));
                }
                formparams.add(new BasicNameValuePair("todo", "listpm"));
                formparams.add(new BasicNameValuePair("uid", uid));
                formparams.add(new BasicNameValuePair("protocolversion", "2"));
                formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
                post.setEntity(entity);
                LogHelper.d(TAG, "Loading PM with: " + remoteUrlStr);
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                LogHelper.d(TAG, "PM: " + statusCode);
                Header v = response.getFirstHeader("auth-version");
                if (v != null && v.getValue() != null) {
                    LogHelper.d(TAG, "Version: " + v.getValue());
                    if (statusCode == HttpStatus.SC_OK) {
                        lst = new ArrayList<String>();
                        HttpEntity respEntity = response.getEntity();
                        if (respEntity != null) {
                            String respStr = Conf.getResponseBodyAsString(respEntity, "UTF8");
                            parseJSONPM(respStr, lst);
                        }
                    } else {
                        LogHelper.i(TAG, "DNN server issue");
                    }
                } else {
                    LogHelper.i(TAG, "Not DNN server");
                }
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
            if (rslc != null) {
                try {
                    rslc.setStatus(0);
                } catch (Exception ignored) {
                    LogHelper.e(TAG, ex.getMessage(), ex);
                }
            }
            // Check if operation was aborted
            if (post != null && post.isAborted()) {
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    rslc.setStatus(1);
                }
            }
        } finally {
            if (timer != null) {
                timer.cancel();
            }
        }
        return lst;
    }

    /**
     * getJSONArray throws when "PluginAdmins" is absent, which ends the parse. Entries without an
     * AdminEmail are skipped.
     */
    private void parseJSONPM(String respStr, List<String> lst) throws Exception {
        if (respStr != null && respStr.length() > 0) {
            JSONObject jsResp = new JSONObject(respStr);
            JSONArray pluginManagers = jsResp.getJSONArray("PluginAdmins");
            if (null != pluginManagers) {
                for (int i = 0; i < pluginManagers.length(); i++) {
                    JSONObject plugin = pluginManagers.getJSONObject(i);
                    if (plugin != null && !plugin.isNull("AdminEmail")) {
                        String pmEmail = plugin.getString("AdminEmail");
                        lst.add(pmEmail);
                    }
                }
            }
        }
    }

    public List<RemoteSetting> loadRemoteSettings(String ms,
            RemoteSettingFilter rsFilter, Context ctx,
            RemoteSettingLoaderContext rslc) {
        // The list starts empty and is replaced by parsed or cached settings. The filter in
        // finally runs on whichever list results, so cached entries are filtered too.
        ArrayList<RemoteSetting> lst = new ArrayList<RemoteSetting>();
        HttpPost post = null;
        Timer timer = null;
        try {
            if (Conf.isAppOnline(this, ctx)) {
                final URL remoteUrl = this.getMembershipUrl(ms);
                final String remoteUrlStr = this.applySSLOption(remoteUrl.toString());

                DefaultHttpClient client = this.getHttpClient();
                post = new HttpPost(remoteUrlStr);
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    final HttpPost postRequest = post;
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            if(postRequest != null) {
                                postRequest.abort();
                            }
                        }
                    };
                    timer = new Timer(true);
                    timer.schedule(task, rslc.getHardTimeout());
                }
                List<NameValuePair> formparams = new ArrayList<NameValuePair>();
                String overallLogin = getAuthLoginOverall();
                String overallPassword = getAuthPwdOverall();
                if (overallLogin != null && overallLogin.length() > 0
                        && overallPassword != null && overallPassword.length() > 0) {
                    String loginMode = getAuthMode();
                    String encpwd;
                    if (loginMode.equalsIgnoreCase("hash")) {
                        PBE pbe = new PBE(null);
                        encpwd = pbe.hexMD5(overallPassword);
                    } else {
                        encpwd = encodePBE(overallPassword);
                    }
                    formparams.add(new BasicNameValuePair("login", overallLogin));
                    formparams.add(new BasicNameValuePair("password", encpwd));
                    formparams.add(new BasicNameValuePair("loginmode", loginMode));
                }
                formparams.add(new BasicNameValuePair("todo", "list"));
                formparams.add(new BasicNameValuePair("protocolversion", "2"));
                formparams.add(new BasicNameValuePair("rand", String.valueOf(System.currentTimeMillis())));
                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formparams, "UTF8");
                post.setEntity(entity);
                LogHelper.d(TAG, "Loading remote settings with: " + remoteUrlStr);
                HttpResponse response = client.execute(post);
                int statusCode = response.getStatusLine().getStatusCode();
                LogHelper.d(TAG, "Remote Settings: " + statusCode);
                Header v = response.getFirstHeader("auth-version");
                if (v != null && v.getValue() != null) {
                    LogHelper.d(TAG, "Version: " + v.getValue());
                    if (statusCode == HttpStatus.SC_OK) {
                        lst = new ArrayList<RemoteSetting>();
                        HttpEntity respEntity = response.getEntity();
                        if (respEntity != null) {
                            String respStr = Conf.getResponseBodyAsString(respEntity, "UTF8");
                            // As with messages, parsing runs before caching. A body that fails to
                            // parse does not overwrite cacheDir/private/list<suffix>.json, and the
                            // catch then loads the older cache into a new list.
                            parseJSONRemoteSetting(respStr, ms, lst, false);
                            //Cache json
                            if (respStr != null && respStr.length() > 0) {
                                String jsonPathTargetPath = ctx.getCacheDir().getAbsolutePath() + "/private";
                                // Create sub-directories.
                                File dir = new File(jsonPathTargetPath);
                                if (!dir.exists()) {
                                    dir.mkdirs();
                                }
                                String jsonTarget =  jsonPathTargetPath + "/" + this.getRemoteListFilename();
                                //Write local json file
                                Conf.dumpToFile(new ByteArrayInputStream(respStr.getBytes("UTF8")), jsonTarget);
                            }
                        }
                    } else {
                        LogHelper.i(TAG, "DNN server issue");
                        lst = new ArrayList<RemoteSetting>();
                        //Cache
                        loadJSONRemoteSettingFromCache(ms, lst, ctx);
                    }
                } else {
                    LogHelper.i(TAG, "Not DNN server");
                    lst = new ArrayList<RemoteSetting>();
                    //Cache
                    loadJSONRemoteSettingFromCache(ms, lst, ctx);
                }
            } else {
                lst = new ArrayList<RemoteSetting>();
                //Cache
                loadJSONRemoteSettingFromCache(ms, lst, ctx);
            }
        } catch (Exception ex) {
            LogHelper.e(TAG, ex.getMessage(), ex);
            try {
                lst = new ArrayList<RemoteSetting>();
                //Cache
                loadJSONRemoteSettingFromCache(ms, lst, ctx);
                if (rslc != null) {
                    rslc.setStatus(0);
                }
            } catch (Exception ignored) {
                LogHelper.e(TAG, ex.getMessage(), ex);
            }
            // Check if operation was aborted
            if (post != null && post.isAborted()) {
                if (rslc != null && rslc.getHardTimeout() > 0) {
                    rslc.setStatus(1);
                }
            }
        } finally {
            if (timer != null) {
                timer.cancel();
            }
            // Filter
            if (lst != null && rsFilter != null) {
                ListIterator<RemoteSetting> lit = lst.listIterator();
                while (lit.hasNext()) {
                    RemoteSetting tmpRS = lit.next();
                    if (!rsFilter.isAccepted(tmpRS)) {
                        lit.remove();
                    }
                }
            }
        }
        return lst;
    }


	/**
	 * Reads cacheDir/private/list<suffix>.json when it exists and parses it with fromCache set, so
	 * the settings are marked as cached. A missing file adds nothing.
	 */
	private void loadJSONRemoteSettingFromCache(String ms, ArrayList<RemoteSetting> lst,
			Context ctx) throws Exception {
		// JSON OFFLINE
		String respStr = null;
		String jsonPathTargetPath = ctx.getCacheDir().getAbsolutePath() + "/private/"
				+ getRemoteListFilename();
		File f = new File(jsonPathTargetPath);
		if (f.exists()) {
			respStr = Conf.fileToStream(jsonPathTargetPath).toString("UTF8");
		}
		parseJSONRemoteSetting(respStr, ms, lst, true);
	}
	
	
	
	/**
	 * Uid, Name, Path and Categories are required, and getString throws on a missing one, which
	 * ends the whole parse. SecurityLevel, SyncSupport, DeliveryPolicy and AuthorizationStatus are
	 * set only when present, and every entry gets the membership ms and overlay icons.
	 */
	private void parseJSONRemoteSetting(String respStr, String ms, List<RemoteSetting> lst, boolean fromCache)
			throws Exception {
		if (respStr != null && respStr.length() > 0) {
			JSONObject jsonObject = new JSONObject(respStr);
			JSONArray plugins = jsonObject
					.getJSONArray("PluginDetails");
			if (plugins != null) {
				for (int i = 0; i < plugins.length(); i++) {
					JSONObject plugin = plugins
							.getJSONObject(i);
					if(plugin != null) {					
						String uid = plugin.getString("Uid");					
						String name = plugin.getString("Name");
						String path = plugin.getString("Path");	
						String categories = plugin.getString("Categories");
						RemoteSetting rs = new RemoteSetting();
						rs.setUid(uid);
						rs.setName(name);
						rs.setLocation(path);
						rs.setCategories(categories);
						rs.setMembership(ms);
						rs.setCached(fromCache);
						//
						if(!plugin.isNull("SecurityLevel")) {
							rs.setSecurityLevel(plugin.getInt("SecurityLevel"));
						}
						if(!plugin.isNull("SyncSupport")) {
							rs.setSyncSupport(plugin.getInt("SyncSupport"));
						}
						if(!plugin.isNull("DeliveryPolicy")) {
							rs.setDeliveryPolicy(plugin.getInt("DeliveryPolicy"));
						}
						
						if(!plugin.isNull("AuthorizationStatus")) {
							rs.setAuthorizationStatus(plugin.getBoolean("AuthorizationStatus"));
						}
						//
						rs.setOverlayIcons(true);
						//
						lst.add(rs);
						//
					}
				
				}
			}
		}
	}

	/**
	 * Caller parameters holding authurl, uid, login and password are used unchanged. Otherwise the
	 * overall login and password replace the given ones when enableOverall is true and both are
	 * non-empty. In every other case _processAuthentication falls back to the alias fields for
	 * whatever is missing.
	 */
	public AuthStatus processAuthentication(HashMap extParams, boolean enableOverall) {
		AuthStatus ret = new AuthStatus();
		// Default code
		ret.setAuthCode(2);
		if (extParams != null && extParams.get("authurl") != null
				&& extParams.get("uid") != null
				&& extParams.get("login") != null
				&& extParams.get("password") != null) {
			// All credentials given by the caller: use them as they are
			ret = _processAuthentication(extParams);
		} else {
			//...Overall credentials
			String overallLogin = this.getAuthLoginOverall();
			String overallPassword = this.getAuthPwdOverall();
			if (!enableOverall || (overallLogin == null || overallLogin.length() <= 0 
					|| overallPassword == null || overallPassword.length() <= 0)) {
				ret = _processAuthentication(extParams);
			}else {
				//Use overall credentials to authenticate
				LogHelper.d(TAG, "Overall credentials");
				// The caller's map is copied, so putting the overall credentials in does not
				// change extParams.
				HashMap tmpMap = new HashMap<String, String>();
				if (extParams != null)
					tmpMap.putAll(extParams);
				tmpMap.put("login", overallLogin);
				tmpMap.put("password", overallPassword);
				ret = _processAuthentication(tmpMap);
			}
		}
		return ret;
	}

	/**
	 * Starts from the current alias's extid, login, password, auth URL and auth mode, then lets
	 * each non-null extParams entry override it. Only a non-empty loginaction replaces the default
	 * "auth" action.
	 */
	private synchronized AuthStatus _processAuthentication(HashMap extParams) {
		AuthStatus ret = new AuthStatus();
		ret.setAuthCode(2);
		String action = "auth";
		String eid = this.getExtid();
		String login = this.getAuthLogin();
		String password = this.getAuthPwd();
		String rUrl = this.getAuthUrl();
		String loginMode = this.getAuthMode();
		if (extParams != null) {
			String tmpRUrl = (String) extParams.get("authurl");
			if (tmpRUrl != null) {
				rUrl = tmpRUrl;
			}
			String tmpEid = (String) extParams.get("uid");
			if (tmpEid != null) {
				eid = tmpEid;
			}
			String tmpLogin = (String) extParams.get("login");
			if (tmpLogin != null) {
				login = tmpLogin;
			}
			String tmpPassword = (String) extParams.get("password");
			if (tmpPassword != null) {
				password = tmpPassword;
			}
			String tmpLoginMode = (String) extParams.get("loginmode");
			if (tmpLoginMode != null) {
				loginMode = tmpLoginMode;
			}
			String tmpLoginAction = (String) extParams.get("loginaction");
			if (tmpLoginAction != null && tmpLoginAction.length() > 0) {
				action = tmpLoginAction;
			}
		}
		//
		//...Sanity checks
		if (login == null || login.length() == 0) {
			LogHelper.d(TAG, "Authenticating with empty login is not allowed");
			ret.setAuthCode(4);
			return ret;
		}
		//
		int MAX_ATTEMPT = 3;
		int attempt = 0;
		boolean transferred = false; // avoid infinite loop
		// Up to three attempts are made. Only an exception leads to another try after 300 ms. Any
		// HTTP reply sets transferred and ends the loop, and three failed attempts leave code 2.
		while (!transferred && attempt < MAX_ATTEMPT) {
			attempt++;
			//
			HttpPost httppost = null;
			try {
				//...Encode password
				String encpwd = null;
				if (loginMode.equalsIgnoreCase("hash")) {
					PBE pbe = new PBE();
					encpwd = pbe.hexMD5(password);
				} else {
					encpwd = encodePBE(password);
				}
				// Apply SSL option
				String credentialsUrl = applySSLOption(rUrl);
				LogHelper.d(TAG,"Authenticating: " + credentialsUrl
						+ " Attempt " + attempt + "/" + MAX_ATTEMPT);
				//
				DefaultHttpClient httpclient = getHttpClient();
				httppost = new HttpPost(credentialsUrl);

				List<NameValuePair> formparams = new ArrayList<NameValuePair>();
				formparams.add(new BasicNameValuePair("todo",
						action));
				formparams
						.add(new BasicNameValuePair("protocolversion",
								"2"));
				formparams.add(new BasicNameValuePair("uid", eid));
				formparams
						.add(new BasicNameValuePair("login", login));
				formparams
						.add(new BasicNameValuePair("password", encpwd));
				formparams.add(new BasicNameValuePair(
						"loginmode", loginMode));
				formparams.add(new BasicNameValuePair("rand",
						String.valueOf(System.currentTimeMillis())));
				UrlEncodedFormEntity entity = new UrlEncodedFormEntity(
						formparams, "UTF8");
				httppost.setEntity(entity);

				HttpResponse response = httpclient.execute(httppost);

				int statusCode = response.getStatusLine().getStatusCode();
				LogHelper.d(TAG,"Authenticating: " + statusCode);
				// The HTTP code is recorded before the header checks, so callers see it even when
				// the reply is not treated as a membership-server reply.
				ret.setHTTPCode(statusCode);
				//
				Header h = response
						.getFirstHeader("auth-version");
				if (h != null && h.getValue() != null) {
					LogHelper.d(TAG,"Version: " + h.getValue());
					ret.setAuthVersion(h.getValue());
					//
					if (statusCode == HttpURLConnection.HTTP_OK) {
						// quota=...
						h = response
								.getFirstHeader("auth-quota");
						// A quota header is applied only when Conf.getLong gives a value above 0.
						// A zero or unparsable quota leaves the status without one.
						if (h != null && h.getValue() != null) {
							long authQuota = Conf.getLong(h
									.getValue());
							if (authQuota > 0) {
								ret.setAuthQuota(authQuota);
							}
						}
						ret.setAuthCode(1);
					} else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND) {
						// code=uid|disabled
						ret.setAuthCode(4);
						h = response
								.getFirstHeader("auth-code");
						if (h != null && h.getValue() != null
								&& (h.getValue().equalsIgnoreCase("uid") || 
										h.getValue().equalsIgnoreCase("disabled"))) {
							ret.setAuthCode(6);
							ret.setAuthReason(h.getValue());
						}
						setAuthActionFromResponse(response, ret);
					} else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
						ret.setAuthCode(3);
						setAuthActionFromResponse(response, ret);
					}
				} else {
					// Code 5 means the endpoint answered without the auth-version header.
					ret.setAuthCode(5);
				}
				//
				transferred = true;
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				try {
					Thread.sleep(300);
				} catch (InterruptedException e1) {
				}
			} finally {
				// Each attempt's POST is aborted in finally, which also releases its connection,
				// so a retry starts from a clean request.
				if (httppost != null) {
					try {
						 httppost.abort();
					} catch (Exception e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
			}
		}
		//
		return ret;
	}

	/**
	 * An auth-action header equal to "delete", ignoring case, sets action 1. Any other value or a
	 * missing header leaves the action as it was.
	 */
	public void setAuthActionFromResponse(HttpResponse response, AuthStatus ret) {
		try {
			Header h = response
					.getFirstHeader("auth-action");
			if (h != null && h.getValue() != null
					&& h.getValue().equalsIgnoreCase("delete")) {
				ret.setAuthAction(1);
			}
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}


	/**
	 * Every request in this class uses the client held by the shared OptimizedHttpClientFactory
	 * instance. resetHttpClient resets that factory for all callers.
	 */
	public DefaultHttpClient getHttpClient() {
		return OptimizedHttpClientFactory.getInstance().getClient();
	}

	public void resetHttpClient() {
		OptimizedHttpClientFactory.getInstance().reset();
	}

	/**
	 * The parent's URI is passed through applySSLOption so that any rewrite there applies to S3
	 * requests as well.
	 */
	@Override
	public String getS3URI(String loc) {
		String ret = super.getS3URI(loc);
		return applySSLOption(ret);
	}
	
	/**
	 * Returns the URL unchanged. Every membership request, authentication and S3 URI is routed
	 * through this single method.
	 */
	public String applySSLOption(String url) {
		String ret = url;
		return ret;
	}

	/**
	 * Fetches the object at locationKey into the file and returns the number of bytes written. A
	 * non-200 reply returns -1 without retrying, and only exceptions lead to another attempt after
	 * 200 ms.
	 */
	public long downloadFile(String locationKey, String file) {
		long ret = -1;
		int maxattempt = 3;
		int attempt = 0;
		boolean transferred = false; // avoid infinite loop
		while (!transferred && attempt <= maxattempt) {
			attempt++;
			LogHelper.d(TAG,"Attempt " + attempt + "/" + maxattempt);

			S3GetMethod s3get = null;
			InputStream is = null;
			FileOutputStream fout = null;
			try {
				// The URI is the parent's S3 URI plus the key, passed through track, which returns
				// it unchanged here, and then through normalizePath.
				String uri = getS3URI("http://s3.amazonaws.com");
				uri += locationKey;
				uri = normalizePath(track(uri));
				s3get = new S3GetMethod(uri);
				s3get.setS3Conf(this);
				s3get.addRequestHeaders();
				//
				DefaultHttpClient httpClient = getHttpClient();
				HttpResponse response = httpClient.execute(s3get);
				//
				int statusCode = response.getStatusLine().getStatusCode();
				LogHelper.i(TAG,"S3 download status code = " + statusCode);
				//
				if (statusCode != HttpURLConnection.HTTP_OK) {
					s3get.abort();
				} else {
					// ret is set to 0 before copying, so an empty object returns 0 rather than -1.
					ret = 0;
					is = response.getEntity().getContent();
					byte[] buffer = new byte[BUFFERSIZE];
					// Get the incoming data as a series of bytes, and write
					// the bytes to the output stream.
					fout = new FileOutputStream(file);
					int c = 0;
					while ((c = is.read(buffer)) > 0) {
						fout.write(buffer, 0, c);
						ret += c;
					}
				}
				//
				transferred = true;
			} catch (Exception e) {
				LogHelper.e(TAG, e.getMessage(), e);
				try {
					Thread.sleep(200);
				} catch (InterruptedException e1) {
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
				if (fout != null) {
					try {
						fout.close();
					} catch (IOException e) {
						LogHelper.e(TAG, e.getMessage(), e);
					}
				}
				//
				if (s3get != null) {
					s3get.releaseConnection();
				}
			}
		}
		//
		return ret;
	}

	public boolean checkUnlock(Context ctx, String unlockPassword) {
		boolean ret = false;
		if ("".equals("{core.unlock.password}")) {
			ret = true;
		} else if(unlockPassword != null) {
			String value = getPackageVersion(ctx);
			if(unlockPassword.equals(value)) {
				ret = true;
			}
		}
		return ret;
	}
	
	/**
	 * Reads the versionName from PackageManager. Any failure is logged and returns "".
	 */
	public String getPackageVersion(Context ctx) {
		String value = "";
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			value = pi.versionName;
		} catch (Exception e) {
			LogHelper.e(TAG, e.getMessage(), e);
		}
		return value;
	}

	/**
	 * Returns the location unchanged. downloadFile passes every S3 URI through this method before
	 * normalizing it.
	 */
	@Override
	public String track(String location) {
		String ret = location;
		return ret;
	}
}
