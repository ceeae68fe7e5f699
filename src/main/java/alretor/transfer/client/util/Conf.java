/*
 * Collects the application's shared settings and helpers in one class. Static constants cover
 * package names, folders, URI schemes and formats, and static utilities handle locale,
 * connectivity, storage folders, file serialization, messaging topics, dialogs and stream copying.
 * An instance built from a resource bundle name holds per-transfer state: a Properties map that
 * callers fill through getProperties, the bundle, an HMAC-SHA1 key installed by the constructor,
 * and a uid and activation key cached from shared preferences. getTransferController turns that
 * Properties map into a configured TransferController, decoding bracketed Base64 values and
 * optionally starting a Monitor thread. The REST helpers chain getURI, sign and the Authorization
 * header, so each request carries an HMAC of its own relative path.
 */
package alretor.transfer.client.util;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.filechooser.s3.S3RemoteTFile;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.s3anywhere.client.scanner.MediaScannerConnectionWrapper;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;
import alretor.s3anywhere.filesystem.remote.s3api.S3Service;
import alretor.s3anywhere.messaging.RFMessagingLocalStorage;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.transfer.client.core.ClientException;
import alretor.transfer.client.core.Monitor;
import alretor.transfer.client.core.TransferController;
import alretor.transfer.client.core.TransferFactory;
import alretor.transfer.client.core.TransferUI;
import alretor.transfer.client.core.TriggeredInputStream;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.filechooser.local.LocalTFileSystem;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;
import app.crypto.MediaStoreUtil;
import alretor.transfer.client.s3.rest.PUTUploadTransfer;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class Conf
{

    private static final String TAG = Conf.class.getName();

    public static final String VERSION = "2.4";
    public static final String BUILD = "";

    public static final String APPPACKAGE = "alretor.s3anywhere";
    public static final String APPPACKAGEPRO = "alretor.s3anywherepro";
    public static final String APPPACKAGEPAID = "alretor.s3anywherepaid";


    public static final String PRODUCT = "S3Anywhere";
    public static final String APPFILENAMEPRO = "S3AnywherePro.apk";
    public static final String APPFILEIDPRO = "fileid=s3anywherepro";
    public static final String APPNAMEPRO = "S3AnywherePro";
    public static final String PREFERENCESFILE = "s3anywhere";

    public static final String DOMAIN = "appvendor.example";
    public static final String APPDOMAIN = "appvendor";
    public static final String HOMEPAGE = "https://www." + DOMAIN;
    public static final String INNERREGISTERPAGE = "https://www." + DOMAIN;
    public static final String REGISTERPAGE = "https://www." + DOMAIN;
    public static final String API_SERVICE = "/services/tk/api.php";
    public static final String DOWNLOAD_SERVICE = "/services/s3anywhere/download.php";
    public static final String EMAIL = "support@" + DOMAIN;
    public static final String EMAIL_CONTENTREQUEST = "support@" + DOMAIN;
    public static final String GUESTUSER = "guest@files.example";
    public static final String GUESTPASSWORD = "GUEST_PASSWORD_PLACEHOLDER";

    public static final int PROFILE = 10;

    public static final String ASSETS_URI_PROTOCOL = "assets://";
    public static final String FILE_URI_PROTOCOL = "file://";
    public static final String CONTENT_URI_PROTOCOL = "content://";

    public static final String CONTENT_SCHEME = "content://";
    public static final String FILE_SCHEME = "file://";

    /**
     * User-Agent sent by hasActiveInternetConnection and getHttpClient. It reads the Android
     * release and device model once, when the class loads, giving text of the form "S3Anywhere 2.4
     * (Android <release>; <model>)".
     */
    public static final String UA = PRODUCT + " " + VERSION + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";

    public static final String XSOURCE = "x-source";

    public static final int HARDTIMEOUT = 5000;

    /**
     * Chunk size in bytes for the copy loops in dumpToFile, fileToStream and computeChecksum.
     */
    public static final int BUFFERSIZE = 8192;

    public static final String IOINTENT = APPPACKAGE + ".IOActivity";

    /**
     * Charset name passed to String.getBytes for the HMAC key, signed data, the Android ID and the
     * CRC16 input. Java accepts "UTF8" as an alias of UTF-8.
     */
    public static final String DEFAULT_ENCODING = "UTF8";

    public static final int GPL = 10;
    public static final int BBA = 20;
    public static final int AMZ = 30;
    public static final int SAA = 40;
    public static final int SAATRIAL = 41;
    /**
     * Prefix that getMarketUri joins with APPNAMEPRO to form the store search URI opened by
     * displayPurchase.
     */
    public static final String MARKET_SEARCH = "market://search?q=";
    public static final String GPL_MARKET_SEARCH = "market://search?q=";
    public static final String AMZ_MARKET_SEARCH = "http://www.amazon.com/gp/mas/dl/android?p=";
    public static final String SAA_MARKET_SEARCH = "samsungapps://ProductDetail/";

    /**
     * Asset file names read through loadFromAssets by getChangeLogsContent and
     * getAboutPageContent.
     */
    public static final String CHANGELOGS = "changelogs.txt";
    public static final String HTMLABOUT = "about.html";

    public static boolean ADENABLED = true;
    public static int ICON16 = R.drawable.icon32;
    public static int ICON32 = R.drawable.icon32;
    public static int ICON64 = R.drawable.icon64;
    public static final int ICONVIEWWIDTH = 32;
    public static final int ICONVIEWHEIGHT = 32;

    public static final String PRIVATE_FOLDER = "/private";
    public static final String EVENTS_FOLDER = "events";
    /**
     * Relative to the external storage root. getApplicationCacheFolder appends it after a
     * separator, and the SAF, thumbnails, events and SSL folders sit below it.
     */
    public static final String CACHE_FOLDER = "Android/data/" + APPPACKAGE + "/cache";
    public static final String THUMBNAILS_FOLDER = "thumbnails";
    public static final String SSL_FOLDER = "ssl";

    /**
     * Line terminator appended after every line read by loadFromAssets and loadFromPath, so the
     * returned text ends with it even when the source file does not.
     */
    public static String CR = "\n";

    /**
     * Joined with sign(uri) as "KEY:signature", Base64-encoded and sent in the Basic Authorization
     * header by getHttpGETMethod and getHttpPOSTMethod.
     */
    public static final char[] KEY = "KEY_PLACEHOLDER".toCharArray();
    /**
     * Turned into the HMAC key by the constructor through setSharedKey. No other code in this
     * class reads it.
     */
    private static final char[] SHARED = "SHARED_SECRET_PLACEHOLDER".toCharArray();

    /**
     * Markers around a Base64 value. serializePath writes "[" + encoded + "]", and decodeBase64
     * strips the markers and decodes when no "base64" property is set.
     */
    public static String BASE64BEGIN = "[";
    public static String BASE64END = "]";

    /**
     * Markers for PBE-encrypted values. decodePBE deciphers only a string that starts with "{" and
     * ends with "}", with hex content in between.
     */
    public static String PBEBEGIN = "{";
    public static String PBEEND = "}";

    /**
     * One minute in milliseconds (60 × 1000 = 60,000). setRepeatingAlarm multiplies the sync
     * period by this value, so a period of "30" yields 1,800,000 ms.
     */
    public static final long SYNCUNIT_MIN = 60 * 1000L;

    public static final int THUMBNAIL_WIDTH_DP = 120, THUMBNAIL_HEIGHT_DP = 72;
    /**
     * Both sizes are byte counts: 2 × 1024 × 1024 = 2,097,152 bytes and 50 × 1024 × 1024 =
     * 52,428,800 bytes.
     */
    public static final int THUMBNAILS_MEMORY_CACHE_SIZE_IN_MB = 2 * 1024 * 1024;
    public static final int THUMBNAILS_DISK_CACHE_SIZE_IN_MB = 50 * 1024 * 1024;
    /**
     * String.format pattern used by getTopicName. The %s receives the sanitized name.
     */
    public static final String FRIENDLY_TOPIC_PRIMARY = "topic_%s_primary";

    public static BitmapDrawable BACKGROUND_IMAGE = null;

    public static final String UPLOADTRANSFERCONTROLLER = PUTUploadTransfer.class.getName();
    public static final String DOWNLOADTRANSFERCONTROLLER = S3Service.class.getName();

    public static final String LOCALFILESYSTEM = LocalTFileSystem.class.getName();
    public static final String REMOTEFILESYSTEM = S3FileSystem.class.getName();
    public static final String UNIFIEDFILESYSTEM = CompositeFileSystem.class.getName();

    /**
     * 1073741824 bytes is 1024 × 1024 × 1024. The field is static and mutable, so any change is
     * seen by every user of the class.
     */
    public static long BUCKETQUOTA = 1073741824;
    public static boolean ISUNIFIEDMODE = false;

    /**
     * Standard JVM SOCKS proxy system property names. getTransferController sets or removes them
     * from the "socksproxyhost" and "socksproxyport" properties.
     */
    public static String SOCKSPROXYPORT = "socksProxyPort";
    public static String SOCKSPROXYHOST = "socksProxyHost";
    /**
     * Used both for Mac.getInstance and for the SecretKeySpec in setSharedKey, so the key and the
     * MAC always name the same algorithm.
     */
    public static final String SIGNATURE_ALGORITHM = "HmacSHA1";

    /**
     * List of configuration key names. Many of them, such as url, source, target, maxsize,
     * socksproxyhost and the param1..param16/value1..value16 pairs, match keys that
     * getTransferController reads through getProperty.
     */
    public static String[] PARAMS = new String[]{"base64", "hidebar", "hideprogress", "hideinfo", "resetprogressbar", "startdir", "authentication", "url", "tmpfolder", "whitelist", "maxsize"
            , "minsize", "maxfiles", "regfile", "locale", "resources", "hiddenfile", "ziponfly", "username", "password", "source", "target"
            , "ext", "template", "zipmaxsize", "blacklist", "zipignorelist", "zipfolder", "threaded", "freezeui", "monitor", "inputstream", "retry"
            , "retrydelay", "filter", "filterproperties", "filterparam1", "filtervalue1", "filterparam2", "filtervalue2", "filterparam3", "filtervalue3"
            , "filterparam4", "filtervalue4", "filterparam5", "filtervalue5", "filterparam6", "filtervalue6", "filterparam7", "filtervalue7", "filterparam8", "filtervalue8"
            , "menu.color.foreground", "menu.color.background", "browse", "overwrite", "resume", "checksum"
            , "transferui", "transferuiresources", "transferuiproperties", "transferuiparam1", "transferuivalue1", "transferuiparam2", "transferuivalue2", "transferuiparam3", "transferuivalue3"
            , "transferuiparam4", "transferuivalue4", "transferuiparam5", "transferuivalue5", "transferuiparam6", "transferuivalue6", "transferuiparam7", "transferuivalue7", "transferuiparam8", "transferuivalue8"
            , "uihelper", "uihelperresources", "uihelperparam1", "uihelpervalue1", "uihelperparam2", "uihelpervalue2"
            , "progress.bar.color.background", "progress.bar.color.foreground", "width", "height", "progress.button.cancel.color.background", "progress.button.cancel.color.foreground", "taskoutput.color.foreground", "taskoutput.color.background"
            , "socksproxyport", "socksproxyhost", "concurrency", "auto", "sm", "encoder", "buffersize", "cancelonstop", "paramfile", "encoding", "chunksize", "chunkmode", "post",
            "postparameters", "policy", "hidden", "status", "statusparameters", "mode", "splitinfo", "folderdepth", "timeout", "forward", "forwardtarget", "forwardparameters", "param1",
            "value1", "param2", "value2", "param3", "value3", "param4", "value4", "param5", "value5", "param6", "value6", "param7", "value7", "param8", "value8",
            "param9", "value9", "param10", "value10", "param11", "value11", "param12", "value12", "param13", "value13", "param14", "value14", "param15", "value15", "param16", "value16"};

    /**
     * Set once by the static initializer from the PRODUCT suffix and read through isPro.
     */
    private static boolean pro = false;

    /**
     * Semicolon-separated entries of the form mime:.extension. A MIME type repeats once for each
     * extension it covers, as image/jpeg does for .jpg, .jpeg and .jpe.
     */
    public static String MIMETYPES =
            "image/jpeg:.jpg;image/jpeg:.jpeg;image/jpeg:.jpe;image/gif:.gif;image/png:.png;image/bmp:.bmp;image/tiff:.tiff;"
                    + "audio/mpeg:.mp3;audio/x-wav:.wav;audio/x-ms-wma:.wma;application/ogg:.ogg;audio/midi:.mid;audio/amr:.amr;audio/aiff:.aiff;audio/mp4:.m4a;audio/x-mpegurl:.m3u;audio/mpeg:.m2a;audio/s3m:.s3m;audio/aac:.aac;"
                    + "video/quicktime:.qt;video/quicktime:.mov;video/mpeg:.mpg;video/3gpp:.3gp;video/mp4:.mp4;video/x-ms-asf:.asf;video/avi:.avi;video/x-ms-wmv:.wmv;video/divx:.divx;video/x-matroska:.mkv;"
                    + "application/pdf:.pdf;application/vnd.ms-powerpoint:.ppt;application/vnd.ms-powerpoint:.pptx;application/vnd.ms-excel:.xls;application/vnd.ms-excel:.xlsx;application/msword:.doc;application/msword:.docx;application/rtf:.rtf;text/plain:.txt;"
                    + "text/html:.html;text/html:.htm;text/csv:.csv;text/css:.css;text/plain:.js;text/plain:.properties;text/plain:.sh;text/plain:.ksh;text/plain:.php;text/plain:.asp;text/plain:.jsp;text/plain:.aspx;text/plain:.cfm;"
                    + "text/plain:.c;text/plain:.java;text/plain:.log;text/plain:.cpp;text/xml:.xml;application/vnd.google-earth.kml+xml:.kml;application/vnd.google-earth.kmz:.kmz;text/calendar:.ics;text/calendar:.ical;"
                    + "application/zip:.zip;application/x-gzip:.gz;application/x-rar-compressed:.rar;application/java-archive:.jar;application/tar:.tar;application/x-cpio:.cpio;application/x-unix-archive:.ar;application/bzip2:.bz2;application/vnd.android.package-archive:.apk";

    /**
     * Query parameter names. loadResources overwrites REDIRECTPARAMNAME when the bundle has
     * "redirect.paramname". Because the field is static, the new value holds for every instance.
     */
    public static String REDIRECTPARAMNAME = "filename";
    public static String SIZEPARAMNAME = "filesize";
    public static String DATEPARAMNAME = "filedate";
    public static String STATUSPARAMNAME = "status";

    public static final String SAF_FOLDER = "saf";
    public static final String API19_OPEN_DOCUMENT_TREE = "android.intent.action.OPEN_DOCUMENT_TREE";
    /**
     * Minimum API level (Lollipop) for the Storage Access Framework tree path.
     * isExternalRootSupported and getExternalRootDirectory compare against it.
     */
    public static final int MINAPILEVELSAF = 21;
    public static final String API19_MIME_TYPE_DIR = "vnd.android.document/directory";

    public static final String CONTENT_URI_SETTINGS_PATH = "/settings";
    public static final String APKMIME = "application/vnd.android.package-archive";
    public static final String SDCARD = "/sdcard";

    /**
     * Set by updateAppLocale to the locale it applied; null until that method runs.
     */
    public static Locale CACHEDLOCALE = null;

    /**
     * Field separator and type prefixes of the record built by serializeTFile and parsed by
     * deserializeTFile. The path field is Base64-wrapped, so a colon inside a path does not split
     * the record.
     */
    public static final String FILESERIALIZATIONSEPARATOR = ":";
    public static final String FILESERIALIZATION_LOCALPREFIX = "localtfile://";
    public static final String FILESERIALIZATION_CONTENTPREFIX = "content//";
    public static final String FILESERIALIZATION_S3REMOTEPREFIX = "s3remotetfile://";

    public static boolean FLAG_BLUR_BEHIND_ENABLED = false;

    public static final String ADMBID = "{ADMOB_APP_ID_PLACEHOLDER}";

    /**
     * Members
     */

    private Properties props = null;
    /**
     * Loaded by loadResources. getResource returns null while it is null.
     */
    private ResourceBundle bundle = null;
    private URL codebase = null;
    private URL documentbase = null;
    private HashMap uistatus = null;
    /**
     * Assigned only in getTransferController, when a positive "monitor" period is configured.
     * getMonitor returns null otherwise.
     */
    private Monitor monitor = null;
    /**
     * Created empty in the constructor and exposed through getShared.
     */
    private HashMap shared = null;

    private StringBuffer APPPACKAGE_EX = new StringBuffer(Conf.APPPACKAGE);
    private StringBuffer APPPACKAGEPRO_EX = new StringBuffer(Conf.APPPACKAGEPRO);
    private StringBuffer APPPACKAGEPAID_EX = new StringBuffer(Conf.APPPACKAGEPAID);
    /**
     * Returned by isUnlockedValidity and changed only through its setter. It starts true.
     */
    private boolean unlockedValidity = true;

    /**
     * Helper classes
     */

    private Base64 base64 = null;

    /**
     * Message digest & signing
     */

    private Mac mac = null;
    /**
     * Set together with mac by setSharedKey. sign tests signingKey, not mac, to decide whether a
     * key is present.
     */
    private SecretKeySpec signingKey = null;

    /**
     * uid & activation key
     */

    private String uid = null;
    /**
     * Filled lazily by getUID and getActivationKey. An empty string marks a value that was loaded
     * but absent, so it is not reread unless forced.
     */
    private String activationKey = null;

    /**
     * License management
     */
    private boolean unlockedChecked = false;
    /**
     * isUnlocked computes unlocked once and sets unlockedChecked. Later calls reuse the result
     * unless forceCheck is true.
     */
    private boolean unlocked = false;

    /**
     * Loads the bundle first. ResourceBundle.getBundle throws MissingResourceException for an
     * unknown name, and that exception escapes this constructor. The Properties map starts empty,
     * so getTransferController sees only what callers have put into it through getProperties. The
     * HMAC key is installed last, so sign works as soon as construction returns.
     */
    public Conf(String resources)
    {
        loadResources(resources);
        props = new Properties();
        uistatus = new HashMap();
        base64 = new Base64();
        shared = new HashMap();
        setSharedKey(new String(SHARED));
    }

    public static boolean isPro()
    {
        return pro;
    }

    /**
     * Runs once when the class loads. pro is true only when PRODUCT, lower-cased, ends with "pro";
     * with PRODUCT "S3Anywhere" it is false.
     */
    static
    {
        if (PRODUCT.toLowerCase().endsWith("pro"))
        {
            pro = true;
        }
        else
        {
            pro = false;
        }
    }

    /**
     * True only when the main and pro packages share a signing certificate and the main and paid
     * packages do not. checkSignatures returns a non-match code for a package that is not
     * installed, so a true result needs the pro package present.
     */
    public static boolean isSignatureMatch(Context context)
    {
        int sigMatch = context.getPackageManager().checkSignatures(APPPACKAGE, APPPACKAGEPRO);
        int sigMatchFake = context.getPackageManager().checkSignatures(APPPACKAGE, APPPACKAGEPAID);
        return ((sigMatchFake != PackageManager.SIGNATURE_MATCH) & (sigMatch == PackageManager.SIGNATURE_MATCH));
    }

    /**
     * Looks up the "externalSdCard" entry of ExternalStorage.getAllStorageLocations. Returns null
     * when the map is null or has no such key.
     */
    public static File getDefaultSecondaryExternalStorage(Context ctx)
    {
        File externalSdCard = null;
        Map<String, File> externalLocations = ExternalStorage.getAllStorageLocations(ctx);
        if (externalLocations != null)
        {
            externalSdCard = externalLocations.get("externalSdCard");
        }
        return externalSdCard;
    }

    /**
     * Returns the secondary card only when its folder exists on disk, otherwise null.
     */
    public static File getSupportedDefaultSecondaryExternalStorage(Context ctx)
    {
        File ret = null;
        File externalSdCard = getDefaultSecondaryExternalStorage(ctx);
        if ((externalSdCard != null) && (externalSdCard.exists()))
        {
            ret = externalSdCard;
            if (MediaScannerConnectionWrapper.APILEVEL >= Build.VERSION_CODES.KITKAT)
            {
                // secondary storage is returned unchanged
            }
        }
        return ret;
    }

    /**
     * True exactly when the API level is 21 or higher; no other condition is checked.
     */
    public static boolean isExternalRootSupported(Context ctx)
    {
        boolean ret = false;
        if (MediaScannerConnectionWrapper.APILEVEL >= MINAPILEVELSAF)
        {
            ret = true;
        }
        return ret;
    }

    /**
     * Each supported file system exposes its settings through a different getter, and the result
     * is cast to AndroidS3Conf. A null argument or any other TFileSystem type gives null.
     */
    public static AndroidS3Conf getS3Conf(TFileSystem tfs)
    {
        AndroidS3Conf aS3Conf = null;
        if (tfs != null)
        {
            if (tfs instanceof LocalTFileSystem)
            {
                aS3Conf = (AndroidS3Conf) ((LocalTFileSystem) tfs).getS3Conf();
            }
            else if (tfs instanceof S3FileSystem)
            {
                aS3Conf = (AndroidS3Conf) ((S3FileSystem) tfs).getSettings();
            }
            else if (tfs instanceof CompositeFileSystem)
            {
                aS3Conf = (AndroidS3Conf) ((CompositeFileSystem) tfs).getSettings();
            }
        }
        return aS3Conf;
    }

    /**
     * Reads the locale from the current resource configuration, so it reflects updateAppLocale
     * calls made on the same Resources.
     */
    public static Locale getAppLocale(android.content.Context context)
    {
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        return conf.locale;
    }

    /**
     * Null does nothing. An empty string selects the device default language, so "" on a device
     * set to French applies new Locale("fr"). updateConfiguration changes this context's
     * resources, and the applied locale is also kept in CACHEDLOCALE.
     */
    public static void updateAppLocale(android.content.Context context, String newLocale)
    {
        if (newLocale != null)
        {
            String s = (newLocale.length() == 0) ? Locale.getDefault().getLanguage() : newLocale;
            Resources res = context.getResources();
            DisplayMetrics dm = res.getDisplayMetrics();
            Configuration conf = res.getConfiguration();
            conf.locale = new Locale(s);
            res.updateConfiguration(conf, dm);
            CACHEDLOCALE = conf.locale;
        }
    }

    /**
     * "fr" gives "_FR". Null, empty and "en" in any case give "", so English uses the base name.
     */
    public static String getLanguageSuffix(String lcl)
    {
        String ret = "";
        if ((lcl != null) && (lcl.length() > 0) && (!lcl.equalsIgnoreCase("en")))
        {
            ret = "_" + lcl.toUpperCase();
        }
        return ret;
    }

    /**
     * lcl is not used; every locale gets the same page.
     */
    public static String getRegisterPage(String lcl)
    {
        String ret = INNERREGISTERPAGE;
        return ret;
    }

    /**
     * Reads the about page from assets through loadFromAssets. lcl does not affect which file is
     * chosen.
     */
    public static String getAboutPageContent(AssetManager assets, String lcl)
    {
        String ret = HTMLABOUT;
        String content = loadFromAssets(assets, ret);
        if (content == null)
        {
            content = loadFromAssets(assets, HTMLABOUT);
        }
        return content;
    }

    /**
     * Same steps as getAboutPageContent, for the change log. lcl does not affect which file is
     * chosen.
     */
    public static String getChangeLogsContent(AssetManager assets, String lcl)
    {
        String ret = CHANGELOGS;
        String content = loadFromAssets(assets, ret);
        if (content == null)
        {
            content = loadFromAssets(assets, CHANGELOGS);
        }
        return content;
    }

    /**
     * Online needs both an overall connect mode other than "offline" and an active connected
     * network. The settings check runs first and needs no context.
     */
    public static boolean isAppOnline(AndroidS3Conf aS3Conf, Context context)
    {
        return (isOverallDataConnectionAvailable(aS3Conf) && isDataConnectionAvailable(context));
    }

    /**
     * Only the exact string "offline" turns data off. A null config or a null mode counts as
     * available.
     */
    public static boolean isOverallDataConnectionAvailable(AndroidS3Conf aS3Conf)
    {
        boolean ret = true;
        if (aS3Conf != null)
        {
            String overallConnectMode = aS3Conf.getSyncConnectModeOverall();
            if ((overallConnectMode != null) && ("offline".equals(overallConnectMode)))
            {
                ret = false;
            }
        }
        return ret;
    }

    /**
     * Any null argument skips the update. The new mode is set on the config and saved into the
     * PREFERENCESFILE preferences with mode 0 (private). A failing save is logged, not thrown, so
     * the in-memory value can differ from the stored one.
     */
    public static void setOverallDataConnectionAvailable(AndroidS3Conf aS3Conf, android.content.Context ctx, String str)
    {
        if ((aS3Conf != null) && (ctx != null) && (str != null))
        {
            try
            {
                aS3Conf.setSyncConnectModeOverall(str);
                aS3Conf.save(ctx.getSharedPreferences(Conf.PREFERENCESFILE, 0));
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
    }

    /**
     * True only when the active network exists and reports connected-or-connecting, available and
     * connected. getActiveNetworkInfo is called again for the last two checks. Any exception gives
     * false.
     */
    public static boolean isDataConnectionAvailable(Context context)
    {
        boolean ret = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
            if ((activeNetworkInfo != null) && (activeNetworkInfo.isConnectedOrConnecting()) && (cm.getActiveNetworkInfo().isAvailable()) && (cm.getActiveNetworkInfo().isConnected()))
            {
                ret = true;
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Makes a real HTTP request to HOMEPAGE after the local network check, and counts only status
     * 200 as online. The connect timeout is 1500 ms and no read timeout is set. The call blocks;
     * on the main thread Android raises NetworkOnMainThreadException, which the catch turns into
     * false.
     */
    public static boolean hasActiveInternetConnection(Context context)
    {
        if (isDataConnectionAvailable(context))
        {
            try
            {
                HttpURLConnection urlc = (HttpURLConnection) (HttpURLConnection) new URL(HOMEPAGE).openConnection();
                urlc.setRequestProperty("User-Agent", UA);
                urlc.setRequestProperty("Connection", "close");
                urlc.setConnectTimeout(1500);
                urlc.connect();
                return (urlc.getResponseCode() == 200);
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, "Error checking internet connection", e);
            }
        }
        else
        {
            LogHelper.e(TAG, "No network available!");
        }
        return false;
    }

    /**
     * Checks only the type of the active network. Wi-Fi or WiMAX gives true without checking the
     * connected state; no active network gives false.
     */
    public static boolean isWifiDataConnectionAvailable(Context context)
    {
        boolean ret = false;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = cm.getActiveNetworkInfo();
            if (ni != null)
            {
                if (ni.getType() == ConnectivityManager.TYPE_WIFI || ni.getType() == ConnectivityManager.TYPE_WIMAX)
                {
                    ret = true;
                }
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return ret;
    }



    /**
     * registerReceiver with a null receiver returns the sticky ACTION_BATTERY_CHANGED intent
     * without registering anything. Charging and full both count as power connected. A missing
     * status extra (-1) or any other status gives false.
     */
    public static boolean isPowerConnected(Context context)
    {
        boolean ret = false;
        try
        {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = context.registerReceiver(null, ifilter);
            if (batteryStatus != null)
            {
                int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
                if (isCharging)
                {
                    ret = true;
                }
                else
                {
                    ret = false;
                }
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Delegates to isSignatureMatch and caches the result per instance. Pass forceCheck to re-run
     * the check, for example after the pro package is installed or removed.
     */
    public boolean isUnlocked(Context context, boolean forceCheck)
    {
        if ((!unlockedChecked) || (forceCheck))
        {
            unlocked = isSignatureMatch(context);
            unlockedChecked = true;
        }
        return unlocked;
    }

    public static String serializeTFile(TFile file)
    {
        String ret = null;
        if (file != null)
        {
            if (file instanceof LocalTFile)
            {
                ret = FILESERIALIZATION_LOCALPREFIX;
            }
            else if (file instanceof S3RemoteTFile)
            {
                ret = FILESERIALIZATION_S3REMOTEPREFIX;
            }
            ret = ret + serializePath(file.getAbsolutePath()) + FILESERIALIZATIONSEPARATOR + file.getName() + FILESERIALIZATIONSEPARATOR + file.getLastModified() + FILESERIALIZATIONSEPARATOR + file.getSize() + FILESERIALIZATIONSEPARATOR + file.getType();
            if ((file.getExt() != null) && (file.getExt() instanceof String))
            {
                String ext = (String) file.getExt();
                if (ext.length() > 0)
                {
                    ret = ret + FILESERIALIZATIONSEPARATOR + ext;
                }
            }
        }
        return ret;
    }

    /**
     * Wraps the Base64 of the path in BASE64BEGIN/BASE64END so that deserializePath, through
     * decodeBase64, recognizes and strips the markers. Null stays null.
     */
    private static String serializePath(String path)
    {
        String ret = path;
        if (path != null)
        {
            ret = Conf.BASE64BEGIN + Conf.encodeBase64(new Base64(), path) + Conf.BASE64END;
        }
        return ret;
    }

    /**
     * Passes null as the property argument, so the bracket markers are always honored here
     * regardless of any instance's "base64" setting. A string without markers comes back
     * unchanged.
     */
    private static String deserializePath(String path)
    {
        String ret = path;
        if (path != null)
        {
            ret = Conf.decodeBase64(new Base64(), path, null);
        }
        return ret;
    }

    /**
     * Picks the file type by prefix, splits the rest on ":" and needs at least five fields: path,
     * name, lastModified, size and type, with an optional sixth for ext. Numbers go through
     * getLong, so a malformed field becomes -1. An unknown prefix or null input gives null. This
     * is the inverse of serializeTFile for local and S3 remote files.
     */
    public static TFile deserializeTFile(Context ctx, String str)
    {
        TFile ret = null;
        if (str != null)
        {
            if (str.startsWith(FILESERIALIZATION_LOCALPREFIX))
            {
                str = str.substring(FILESERIALIZATION_LOCALPREFIX.length());
                String[] items = str.split(FILESERIALIZATIONSEPARATOR);
                if (items != null)
                {
                    if (items.length >= 5)
                    {
                        String absPath = deserializePath(items[0]);
                        if (absPath != null && absPath.startsWith(CONTENT_URI_PROTOCOL)) {
                            LocalTFileSystem.convertUriToTFile(ctx, Uri.parse(absPath), null);
                        }
                        ret = new LocalTFile(absPath, items[1], getLong(items[2]), getLong(items[3]), (int) getLong(items[4]));
                    }
                    if (items.length >= 6)
                    {
                        ((LocalTFile) ret).setExt(items[5]);
                    }
                }
            }
            if (str.startsWith(FILESERIALIZATION_S3REMOTEPREFIX))
            {
                str = str.substring(FILESERIALIZATION_S3REMOTEPREFIX.length());
                String[] items = str.split(FILESERIALIZATIONSEPARATOR);
                if (items != null)
                {
                    if (items.length >= 5)
                    {
                        ret = new S3RemoteTFile(deserializePath(items[0]), items[1], getLong(items[2]), getLong(items[3]), (int) getLong(items[4]));
                    }
                    if (items.length >= 6)
                    {
                        ((S3RemoteTFile) ret).setExt(items[5]);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Derives a domain code from the CRC16 of APPDOMAIN and left-pads it with zeros to four
     * characters, so "1A" becomes "001A". If computing the CRC fails, domain stays null and the
     * two-argument overload substitutes "0000".
     */
    public static final synchronized String getUUID(Context context)
    {
        String domain = null;
        try
        {
            CRC16 crc16 = new CRC16();
            domain = crc16.compute(APPDOMAIN.getBytes(Conf.DEFAULT_ENCODING));
            if (domain.length() == 1)
            {
                domain = "000" + domain;
            }
            else if (domain.length() == 2)
            {
                domain = "00" + domain;
            }
            else if (domain.length() == 3)
            {
                domain = "0" + domain;
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return getUUID(context, domain);
    }

    /**
     * Returns prefix-UUID-domain in upper case, for example "A1-<36-character UUID>-001A". A1
     * means nameUUIDFromBytes derived the UUID from the Android ID, so it is the same on every
     * call on that device. B1 (no ID), B2 (the one listed ID value) and B3 (an exception) use a
     * random UUID, so those results differ on each call and must be stored to stay stable.
     */
    public static final synchronized String getUUID(Context context, String domain)
    {
        String uidPrefix;
        UUID uuid;
        try
        {
            String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (androidID == null)
            {
                uidPrefix = "B1";
                uuid = UUID.randomUUID();
            }
            else if ("9774d56d682e549c".equalsIgnoreCase(androidID))
            {
                uidPrefix = "B2";
                uuid = UUID.randomUUID();
            }
            else
            {
                uidPrefix = "A1";
                uuid = UUID.nameUUIDFromBytes(androidID.getBytes(Conf.DEFAULT_ENCODING));
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
            uidPrefix = "B3";
            uuid = UUID.randomUUID();
        }
        if (domain == null || domain.length() == 0)
        {
            domain = "0000";
        }
        return (uidPrefix + "-" + uuid.toString() + "-" + domain).toUpperCase();
    }

    public static synchronized void synchronizeRegistrationWithServer(Context ctx)
    {
        try
        {
            RFMessagingLocalStorage.load(ctx, "messaging_token_sync");
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    public static synchronized void subscribeAllTopics(boolean subscribe, Context ctx)
    {
    }

    public static synchronized void subscribeTopic(String pluginUid, boolean subscribe, Context ctx)
    {
    }

    private static synchronized void subscribeTopicName(List<String> topicUids, boolean subscribe, AndroidS3Conf tmpS3Conf, Context ctx)
    {
    }

    /**
     * Compares the current FCM token with the stored "current_messaging_token". A first token is
     * stored. A changed token is stored, and the old one is saved as "previous_messaging_token".
     * In both cases "messaging_token_sync" is reset to "false". An unchanged, null or empty token
     * writes nothing. The token is returned as read and may be null.
     */
    public static synchronized String getMessagingToken(Context ctx)
    {
        String token = FirebaseInstanceId.getInstance().getToken();
        LogHelper.d(TAG, "FCM Token available: " + (token != null && token.length() > 0));
        if (token != null && token.length() > 0)
        {
            String currentToken = RFMessagingLocalStorage.load(ctx, "current_messaging_token");
            if (currentToken == null || currentToken.length() == 0)
            {
                RFMessagingLocalStorage.save(ctx, "current_messaging_token", token);
                RFMessagingLocalStorage.save(ctx, "messaging_token_sync", "false");
            }
            else
            {
                if (!currentToken.equals(token))
                {
                    RFMessagingLocalStorage.save(ctx, "current_messaging_token", token);
                    RFMessagingLocalStorage.save(ctx, "previous_messaging_token", currentToken);
                    RFMessagingLocalStorage.save(ctx, "messaging_token_sync", "false");
                }
            }
        }
        return token;
    }

    public static String getTopicName(String name)
    {
        String topicName = null;
        if (name != null && name.length() > 0)
        {
            // Characters outside [a-zA-Z0-9_-] become '-', so APPPACKAGE "alretor.s3anywhere"
            // gives "topic_alretor-s3anywhere_primary". Null or empty input gives null.
            topicName = String.format(Conf.FRIENDLY_TOPIC_PRIMARY, name.replaceAll("[^a-zA-Z0-9_\\-]", "-"));
        }
        return topicName;
    }

    /**
     * Subscribes to the single topic derived from APPPACKAGE. subscribeToTopic runs
     * asynchronously, so this returns before the subscription completes.
     */
    public static synchronized void subscribeTopics()
    {
        String primaryTopic = getTopicName(Conf.APPPACKAGE);
        if (primaryTopic != null)
        {
            LogHelper.i(TAG, "Subscribing to " + primaryTopic);
            FirebaseMessaging.getInstance().subscribeToTopic(primaryTopic);
        }
    }

    /**
     * Mirror of subscribeTopics for the same topic name.
     */
    public static synchronized void unsubscribeTopics()
    {
        String primaryTopic = getTopicName(Conf.APPPACKAGE);
        if (primaryTopic != null)
        {
            LogHelper.i(TAG, "Unsubscribing from " + primaryTopic);
            FirebaseMessaging.getInstance().unsubscribeFromTopic(primaryTopic);
        }
    }

    /**
     * Passes false so that a missing cache folder is not created just to be deleted. cleanFolder
     * returns true for a missing folder.
     */
    public static boolean cleanApplicationCacheFolder()
    {
        boolean ret = false;
        try
        {
            File dir = getApplicationCacheFolder(false);
            ret = cleanFolder(dir);
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * getEventsCacheFolder creates the cache and events folders if they are absent, before
     * cleanFolder removes the events folder. A null folder makes cleanFolder return true.
     */
    public static boolean cleanEventsCacheFolder()
    {
        boolean ret = false;
        try
        {
            File dir = getEventsCacheFolder();
            ret = cleanFolder(dir);
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return ret;
    }

    /**
     * Renames the folder to its path plus the current time in milliseconds, for example "/x/cache"
     * to "/x/cache123456", then deletes the renamed copy recursively, which frees the original
     * path at once for new content. If the rename fails, the folder is deleted in place. Null or a
     * missing folder returns true.
     */
    public static boolean cleanFolder(File dir)
    {
        boolean ret = true;
        if (dir != null)
        {
            try
            {
                if (dir.exists())
                {
                    File tmpDir = new File(dir.getAbsolutePath() + System.currentTimeMillis());
                    boolean ren = dir.renameTo(tmpDir);
                    LogHelper.d(TAG, "Renamed  folder: " + tmpDir.getAbsolutePath() + " " + ren);
                    File file = (ren) ? tmpDir : dir;
                    LocalTFile aFolder = new LocalTFile(file);
                    ret = (new LocalTFileSystem()).delete(aFolder, true, 0);
                    LogHelper.d(TAG, "Deleted folder: " + aFolder.getAbsolutePath() + " " + ret);
                }
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return ret;
    }

    /**
     * Same rename-then-delete steps, through a LocalTFileSystem bound to ctx. After the rename, it
     * looks up the new name in the parent, since dir still describes the old location. If the
     * lookup finds nothing, the original dir is deleted instead.
     */
    public static boolean cleanFolder(TFile dir, Context ctx)
    {
        boolean ret = true;
        if (dir != null)
        {
            try
            {
                if (dir.exists())
                {
                    LocalTFileSystem lfs = new LocalTFileSystem();
                    lfs.setContext(ctx);
                    long rnd = System.currentTimeMillis();
                    String rndName = dir.getName() + rnd;
                    TFile to = new LocalTFile(dir.getAbsolutePath() + rnd,
                            rndName, dir.getLastModified(), dir.getSize(), dir.getType());
                    boolean ren = lfs.rename(dir, to);
                    LogHelper.d(TAG, "Renamed folder: " + to.getName() + " " + ren);
                    TFile toDelete = lfs.findFile(lfs.getParent(dir), rndName);
                    if (toDelete == null)
                    {
                        toDelete = dir;
                    }
                    // The path is read before the delete, for the log line that follows it.
                    String toDeletePath = toDelete.toPATH();
                    ret = lfs.delete(toDelete, true, 0);
                    LogHelper.d(TAG, "Deleted folder: " + toDeletePath + " " + ret);
                }
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return ret;
    }

    /**
     * Path is <external storage>/Android/data/alretor.s3anywhere/cache, for example
     * "/storage/emulated/0/Android/data/alretor.s3anywhere/cache". The folder is created only
     * when createIfNotExist is set.
     */
    public static File getApplicationCacheFolder(boolean createIfNotExist)
    {
        File cacheFolder = null;
        File defaultExternalStorage = getDefaultExternalStorage();
        String path = defaultExternalStorage.getAbsolutePath();
        if (path != null)
        {
            // Adds a separator only when one is missing, so both "/" and a path without a trailing
            // slash join correctly.
            if (!path.endsWith("/"))
            {
                path = path + File.separator;
            }
            path = path + CACHE_FOLDER;
            cacheFolder = new File(path);
            // mkdirs runs only when asked. Callers that pass false get a File that may not exist.
            if (!cacheFolder.exists() && createIfNotExist)
            {
                cacheFolder.mkdirs();
            }
        }
        return cacheFolder;
    }

    /**
     * Creates the cache folder and its "saf" child when they are missing. Returns null when the
     * cache folder cannot be created. The child File is returned even if its mkdirs fails, so
     * callers should check exists().
     */
    public static File getSAFCacheFolder()
    {
        File SAFFolder = null;
        File cacheFolder = getApplicationCacheFolder(true);
        if (cacheFolder != null && cacheFolder.exists())
        {
            String path = cacheFolder.getAbsolutePath();
            if (path != null)
            {
                if (!path.endsWith("/"))
                {
                    path = path + File.separator;
                }
                path = path + SAF_FOLDER;
                SAFFolder = new File(path);
                if (!SAFFolder.exists())
                {
                    SAFFolder.mkdirs();
                }
            }
        }
        return SAFFolder;
    }

    /**
     * Same steps as getSAFCacheFolder, with the "thumbnails" child.
     */
    public static File getThumbnailsCacheFolder()
    {
        File thumbnailsFolder = null;
        File cacheFolder = getApplicationCacheFolder(true);
        if (cacheFolder != null && cacheFolder.exists())
        {
            String path = cacheFolder.getAbsolutePath();
            if (path != null)
            {
                if (!path.endsWith("/"))
                {
                    path = path + File.separator;
                }
                path = path + THUMBNAILS_FOLDER;
                thumbnailsFolder = new File(path);
                if (!thumbnailsFolder.exists())
                {
                    thumbnailsFolder.mkdirs();
                }
            }
        }
        return thumbnailsFolder;
    }

    /**
     * Same steps as getSAFCacheFolder, with the "events" child.
     */
    public static File getEventsCacheFolder()
    {
        File eventsFolder = null;
        File cacheFolder = getApplicationCacheFolder(true);
        if (cacheFolder != null && cacheFolder.exists())
        {
            String path = cacheFolder.getAbsolutePath();
            if (path != null)
            {
                if (!path.endsWith("/"))
                {
                    path = path + File.separator;
                }
                path = path + EVENTS_FOLDER;
                eventsFolder = new File(path);
                if (!eventsFolder.exists())
                {
                    eventsFolder.mkdirs();
                }
            }
        }
        return eventsFolder;
    }

    /**
     * Same steps as getSAFCacheFolder, with the "ssl" child.
     */
    public static File getSSLCacheFolder()
    {
        File sslFolder = null;
        File cacheFolder = getApplicationCacheFolder(true);
        if (cacheFolder != null && cacheFolder.exists())
        {
            String path = cacheFolder.getAbsolutePath();
            if (path != null)
            {
                if (!path.endsWith("/"))
                {
                    path = path + File.separator;
                }
                path = path + SSL_FOLDER;
                sslFolder = new File(path);
                if (!sslFolder.exists())
                {
                    sslFolder.mkdirs();
                }
            }
        }
        return sslFolder;
    }

    /**
     * Applies only on KitKat and later: a path under the secondary card root counts as
     * write-protected unless it is also under the app's external cache directory. With the card at
     * /storage/ABCD, "/storage/ABCD/photo.jpg" gives true. A null file, an empty path, an earlier
     * API level or no secondary card gives false.
     */
    public static boolean isWriteProtected(File file, Context ctx)
    {
        boolean ret = false;
        if (file != null && MediaScannerConnectionWrapper.APILEVEL >= Build.VERSION_CODES.KITKAT)
        {
            String path = file.getAbsolutePath();
            if (path != null && path.length() > 0)
            {
                File externalSdCard = getDefaultSecondaryExternalStorage(ctx);
                if (externalSdCard != null && externalSdCard.getAbsolutePath().length() > 0 && path.startsWith(externalSdCard.getAbsolutePath()))
                {
                    ret = true;
                    File extCacheFolder = getExternalApplicationCacheFolder(ctx);
                    if (extCacheFolder != null && extCacheFolder.getAbsolutePath().length() > 0 && path.startsWith(extCacheFolder.getAbsolutePath()))
                    {
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Null below KitKat. Otherwise returns Context.getExternalCacheDir, which can itself be null
     * when shared storage is unavailable.
     */
    public static File getExternalApplicationCacheFolder(Context ctx)
    {
        File cacheFolder = null;
        if (MediaScannerConnectionWrapper.APILEVEL >= Build.VERSION_CODES.KITKAT)
        {
            cacheFolder = ctx.getExternalCacheDir();
        }
        return cacheFolder;
    }

    /**
     * Starts from Environment.getExternalStorageDirectory. When that folder is missing and
     * Build.DEVICE contains the checked vendor name, an existing "external_sd" child is used
     * instead. A null directory falls back to "/sdcard". The returned File may still not exist.
     */
    public static File getDefaultExternalStorage()
    {
        File ext = Environment.getExternalStorageDirectory();
        if (ext != null)
        {
            if (!ext.exists() && Build.DEVICE.contains("Samsung"))
            {
                String sPath = ext.getAbsolutePath();
                if ((!sPath.endsWith("/")))
                {
                    sPath = sPath + File.separator;
                }
                File sFile = new File(sPath + "external_sd");
                if (sFile.exists())
                {
                    ext = sFile;
                }
            }
        }
        else
        {
            ext = new File(SDCARD);
        }
        return ext;
    }

    /**
     * Starts from the default external storage and switches to the configured home only when it
     * resolves: a plain path must exist, and a content URI must open through
     * getExternalRootDirectory. An unusable setting silently keeps the default.
     */
    public static TFile getHomeDirectory(Context ctx, AndroidS3Conf exConf)
    {
        TFile ext = new LocalTFile(getDefaultExternalStorage());
        if (exConf != null)
        {
            String homeStr = exConf.getHomeDir();
            if ((homeStr != null) && (homeStr.length() > 0))
            {
                if (!homeStr.startsWith(CONTENT_URI_PROTOCOL))
                {
                    TFile homeDir = new LocalTFile(new File(homeStr));
                    if (homeDir.exists())
                    {
                        ext = homeDir;
                    }
                }
                else
                {
                    TFile extRoot = getExternalRootDirectory(ctx, homeStr);
                    if (extRoot != null)
                    {
                        ext = extRoot;
                    }
                }
            }
        }
        return ext;
    }

    /**
     * Resolves a directory string for browsing and fills two views: hiddenEdit gets the raw string
     * and visibleEdit a readable one. For a content URI, the visible text is the resolved
     * toPATH(). For a blank string with allowEmpty false, both views show the default storage
     * path. A plain path that does not exist returns null but still shows the input. Both views
     * are cast to TextView.
     */
    public static TFile loadLocalDirForBrowse(String localDirStr, Context ctx, View hiddenEdit, View visibleEdit, boolean allowEmpty)
    {
        TFile ret = null;
        String visibleDirStr = localDirStr;
        if ((localDirStr != null) && (localDirStr.trim().length() > 0))
        {
            if (!localDirStr.startsWith(CONTENT_URI_PROTOCOL))
            {
                TFile localDir = new LocalTFile(new File(localDirStr));
                if (localDir.exists())
                {
                    ret = localDir;
                }
            }
            else
            {
                ret = getExternalRootDirectory(ctx, localDirStr);
                if (ret != null)
                {
                    visibleDirStr = ret.toPATH();
                }
            }
        }
        else if ((!allowEmpty) && ((localDirStr == null || localDirStr.trim().length() == 0)))
        {
            File homeFile = getDefaultExternalStorage();
            if (homeFile != null)
            {
                ret = new LocalTFile(homeFile);
                localDirStr = ret.getAbsolutePath();
                visibleDirStr = localDirStr;
            }
        }
        if (hiddenEdit != null)
        {
            ((TextView) hiddenEdit).setText(localDirStr);
        }
        if (visibleEdit != null)
        {
            ((TextView) visibleEdit).setText(visibleDirStr);
        }
        return ret;
    }

    /**
     * Stores a plain path in absolute form only when it exists; otherwise the old setting stays. A
     * content URI is stored as given, without checks. Null or empty clears the home to "".
     */
    public static void applyHomeDir(String homePath, AndroidS3Conf s3Conf)
    {
        if (homePath != null && homePath.length() > 0)
        {
            if (!homePath.startsWith(CONTENT_URI_PROTOCOL))
            {
                File homeFile = new File(homePath);
                if (homeFile.exists())
                {
                    s3Conf.setHomeDir(homeFile.getAbsolutePath());
                }
            }
            else
            {
                s3Conf.setHomeDir(homePath);
            }
        }
        else
        {
            s3Conf.setHomeDir("");
        }
    }

    public static TFile getExternalRootDirectory(Context ctx, String treeStr)
    {
        TFile ext = null;
        try
        {
            if (treeStr != null && treeStr.length() > 0 && (treeStr.startsWith(CONTENT_URI_PROTOCOL)))
            {
                Uri uri = Uri.parse(treeStr);
                if (MediaScannerConnectionWrapper.APILEVEL >= MINAPILEVELSAF)
                {
                    // API 21 and later go through SAF. A document URI is opened as a full tree; a
                    // plain tree URI is opened only when
                    // MediaStoreUtil.hasPersistedWritePermission reports true.
                    if (DocumentFile.isDocumentUri(ctx, uri))
                    {
                        ext = new LocalTFile(DocumentFile.fromFullTreeUri(ctx, uri));
                    }
                    else if (MediaStoreUtil.hasPersistedWritePermission(ctx, uri))
                    {
                        ext = new LocalTFile(DocumentFile.fromTreeUri(ctx, uri));
                    }
                    else
                    {
                        // Without a persisted grant, the user sees a short toast and null is
                        // returned.
                        Toast.makeText(ctx, R.string.options_extrootdir_permission_error,
                                Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    ext = LocalTFileSystem.convertUriToTFile(ctx, uri, null);
                }
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        return ext;
    }

    public static void releaseExternalRootDirectory(Context ctx, String treeStr)
    {
        try
        {
            if (treeStr != null && treeStr.length() > 0 && (treeStr.startsWith(CONTENT_URI_PROTOCOL)))
            {
                Uri uri = Uri.parse(treeStr);
                ctx.getContentResolver().releasePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Copies in to targetPath in BUFFERSIZE chunks, truncating any existing file, then closes both
     * streams, including the caller's. A null stream does nothing and creates no file. Errors are
     * only logged, so a partial file can remain.
     */
    public static void dumpToFile(InputStream in, String targetPath)
    {
        FileOutputStream fout = null;
        byte[] buffer = new byte[BUFFERSIZE];
        if (in != null)
        {
            try
            {
                fout = new FileOutputStream(targetPath);
                while (true)
                {
                    int read = in.read(buffer);
                    if (read <= 0)
                    {
                        break;
                    }
                    fout.write(buffer, 0, read);
                }
                fout.flush();
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            finally
            {
                if (fout != null)
                {
                    try
                    {
                        fout.close();
                    }
                    catch (Exception e)
                    {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (Exception e)
                    {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
    }

    /**
     * Reads the whole file into memory. If the file cannot be opened, null comes back, because the
     * output buffer is created only after the input opens. A later read error returns the bytes
     * read so far.
     */
    public static ByteArrayOutputStream fileToStream(String targetPath)
    {
        ByteArrayOutputStream fout = null;
        FileInputStream fin = null;
        byte[] buffer = new byte[BUFFERSIZE];
        try
        {
            fin = new FileInputStream(targetPath);
            fout = new ByteArrayOutputStream();
            while (true)
            {
                int read = fin.read(buffer);
                if (read <= 0)
                {
                    break;
                }
                fout.write(buffer, 0, read);
            }
            fout.flush();
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }
        finally
        {
            if (fin != null)
            {
                try
                {
                    fin.close();
                }
                catch (Exception e)
                {
                    LogHelper.e(TAG, e.getMessage(), e);
                }
            }
        }
        return fout;
    }

    /**
     * Reads uid from the PREFERENCESFILE preferences through AndroidS3Conf on first use or when
     * forced. A missing value is cached as "".
     */
    public String getUID(Context context, boolean force)
    {
        if ((uid == null) || (force))
        {
            AndroidS3Conf cnf = new AndroidS3Conf();
            cnf.load(context.getSharedPreferences(Conf.PREFERENCESFILE, 0));
            uid = cnf.getUid();
            if (uid == null)
            {
                uid = "";
            }
        }
        return uid;
    }

    public String getActivationKey(Context context, boolean force)
    {
        // Same caching as getUID, for the stored activation key from getKeyLck.
        if ((activationKey == null) || (force))
        {
            AndroidS3Conf cnf = new AndroidS3Conf();
            cnf.load(context.getSharedPreferences(Conf.PREFERENCESFILE, 0));
            activationKey = cnf.getKeyLck();
            if (activationKey == null)
            {
                activationKey = "";
            }
        }
        return activationKey;
    }

    /**
     * Digest & signature
     */

    public void setSharedKey(String key)
    {
        // A null or empty key leaves any earlier key in place. The key bytes are the UTF-8
        // encoding of the string. If setup fails part way, sign then returns null.
        if ((key != null) && (key.length() > 0))
        {
            try
            {
                mac = Mac.getInstance(SIGNATURE_ALGORITHM);
                signingKey = new SecretKeySpec(key.getBytes(Conf.DEFAULT_ENCODING), SIGNATURE_ALGORITHM);
                mac.init(signingKey);
            }
            catch (NoSuchAlgorithmException e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            catch (InvalidKeyException e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            catch (UnsupportedEncodingException e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
    }

    public String sign(String data)
    {
        String sign = null;
        try
        {
            if (signingKey != null)
            {
                // HMAC-SHA1 of the UTF-8 bytes, rendered by hexDump and lower-cased, so the
                // 20-byte MAC becomes 40 hex characters. doFinal resets the Mac, so consecutive
                // calls do not affect each other. No key, null data or any other failure gives
                // null.
                sign = hexDump(mac.doFinal(data.getBytes(Conf.DEFAULT_ENCODING))).toLowerCase();
            }
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, "Unable generate signature", e);
        }
        return sign;
    }

    public void displayFeatureNotAvailable(final Activity ctx)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setIcon(R.drawable.warn32);
        // MessageFormat fills the title with APPNAMEPRO, and the message with PRODUCT and
        // APPNAMEPRO.
        dialog.setTitle(MessageFormat.format(ctx.getString(R.string.options_purchase_title), Conf.APPNAMEPRO));
        dialog.setMessage(MessageFormat.format(ctx.getString(R.string.options_purchase_label), Conf.PRODUCT, Conf.APPNAMEPRO));
        dialog.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    // OK opens displayPurchase; a failure there shows an error toast. Cancel only
                    // closes the dialog.
                    displayPurchase(ctx);
                }
                catch (Exception e)
                {
                    Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.options_mode_error_label), Conf.APPNAMEPRO), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                //ignore
            }
        });
        dialog.show();
    }

    public static String getMarketUri()
    {
        // Store search URI built from MARKET_SEARCH and APPNAMEPRO. displayPurchase opens it.
        return Conf.MARKET_SEARCH + Conf.APPNAMEPRO;
    }

    public void displayPurchase(final Activity ctx)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
        dialog.setIcon(R.drawable.info32);
        dialog.setTitle(ctx.getString(R.string.options_mode_button));
        dialog.setMessage(ctx.getString(R.string.options_mode_popup_label));
        dialog.setPositiveButton(R.string.options_mode_popup_market_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(getMarketUri()));
                    // The activity is finished in the finally block whether or not a store app
                    // handled the intent. A missing handler ends in the catch, which shows a
                    // toast.
                    ctx.startActivity(intent);
                }
                catch (Exception e)
                {
                    LogHelper.e(TAG, e.getMessage(), e);
                    Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.options_mode_error_label), Conf.APPNAMEPRO), Toast.LENGTH_LONG).show();
                }
                finally
                {
                    ctx.finish();
                }
            }
        });
        dialog.setNegativeButton(R.string.options_mode_popup_other_button, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int whichButton)
            {
                try
                {
                    String fingerPrint = Build.FINGERPRINT;
                    if (fingerPrint == null)
                    {
                        fingerPrint = "";
                    }
                    // The support mail carries VERSION and the build fingerprint; a null
                    // fingerprint becomes "".
                    Object[] args = new Object[]{Conf.VERSION, fingerPrint};
                    String content = MessageFormat.format(ctx.getString(R.string.options_mode_popup_email_content), args);
                    sendEmail(ctx, EMAIL, ctx.getString(R.string.options_mode_popup_email_subject), content);
                }
                catch (Exception e)
                {
                    LogHelper.e(TAG, e.getMessage(), e);
                    Toast.makeText(ctx, MessageFormat.format(ctx.getString(R.string.options_support_error_label), EMAIL), Toast.LENGTH_LONG).show();
                }
            }
        });
        dialog.show();
    }

    //makes the given link text inside titleView clickable; a click opens webUrl in a popup

    public static void displayPopupFromLink(TextView titleView, String html, final String link, final String webUrl, final String titleStr, final String closeStr, final Context ctx)
    {
        // Precondition: link must occur in html. indexOf picks the first match, and -1 would make
        // setSpan fail. Highlight color 0 hides the tap highlight, and LinkMovementMethod is what
        // lets the ClickableSpan receive clicks.
        titleView.setHighlightColor(0);
        Spannable f = new SpannableString(html);
        int x = html.indexOf(link);
        ClickableSpan span = new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                displayWebPopup(webUrl, titleStr, closeStr, ctx);
            }
        };
        f.setSpan(span, x, link.length() + x, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(f);
        titleView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    //display the Web page specified by webUrl in a popup window

    public static void displayWebPopup(final String webUrl, final String titleStr, final String closeStr, final Context ctx)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
        alert.setTitle(titleStr);
        // Not cancelable, so the back key does not close it; the close button does.
        alert.setCancelable(false);
        // Returning true from onCheckIsTextEditor tells the input method that this view edits
        // text, so the soft keyboard can open for form fields inside the dialog.
        final WebView browser = new WebView(ctx)
        {
            @Override
            public boolean onCheckIsTextEditor()
            {
                return true;
            }
        };
        // Taking focus on touch down and up lets page inputs get focus inside the dialog.
        // Returning false leaves the event to the WebView.
        browser.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                switch (event.getAction())
                {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus())
                        {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });
        browser.getSettings().setJavaScriptEnabled(true);
        browser.requestFocusFromTouch();
        browser.setFocusableInTouchMode(true);
        browser.setFocusable(true);
        browser.setWebViewClient(new WebViewClient()
        {
            // The progress dialog is shown only while the first page loads. closeProgressBar runs
            // on every page start, finish and error, so at most one is ever showing.
            ProgressDialog progressBar = null;
            boolean firstLoad = true;

            public void onPageStarted(WebView view, String url, Bitmap favicon)
            {
                closeProgressBar();
                if (firstLoad)
                {
                    progressBar = ProgressDialog.show(ctx, null, ctx.getString(R.string.remotesettings_title_loading_asset_label));
                    progressBar.setCancelable(true);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url)
            {
                // Loads every followed link inside this WebView instead of handing it to another
                // app.
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url)
            {
                closeProgressBar();
                firstLoad = false;
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
            {
                closeProgressBar();
                Toast.makeText(ctx, description, Toast.LENGTH_LONG).show();
            }

            // Also returns focus to the WebView after each page event.
            private void closeProgressBar()
            {
                if (progressBar != null && progressBar.isShowing())
                {
                    progressBar.dismiss();
                }
                progressBar = null;
                browser.requestFocus(View.FOCUS_DOWN);
            }
        });
        browser.loadUrl(webUrl);
        alert.setView(browser);
        alert.setNegativeButton(closeStr, new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                //ignore
            }
        });
        alert.show();
    }

    public boolean isUnlockedValidity()
    {
        return unlockedValidity;
    }

    public void setUnlockedValidity(boolean unlockedValidity)
    {
        this.unlockedValidity = unlockedValidity;
    }

    public static void sendEmail(Context ctx, String email, String subject, String content)
    {
        // Opens a mail app through ACTION_SEND with type message/rfc822. startActivity throws
        // ActivityNotFoundException when nothing handles it, and this method does not catch it.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("message/rfc822");
        ctx.startActivity(intent);
    }

    public static void sendEmail(Context ctx, String[] emails, String[] cc, String subject, String content)
    {
        // Multi-recipient form: cc, subject and content are added only when non-null. A missing
        // handler throws as in the single-address form.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_EMAIL, emails);
        if (cc != null)
        {
            intent.putExtra(Intent.EXTRA_CC, cc);
        }
        if (subject != null)
        {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (content != null)
        {
            intent.putExtra(Intent.EXTRA_TEXT, content);
        }
        intent.setType("message/rfc822");
        ctx.startActivity(intent);
    }

    public boolean isEmail(String str)
    {
        boolean ret = false;
        if (str != null && str.length() > 0)
        {
            String expression = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
            CharSequence inputStr = str;
            Pattern pattern = Pattern.compile(expression, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(inputStr);
            if (matcher.matches())
            {
                ret = true;

            }
        }
        return ret;
    }

    /**
     * Sync alarm
     */

    public void setRepeatingAlarm(Context context, String syncPeriod, String lastSync, boolean syncEnabled, PendingIntent pendingIntent)
    {
        // Disabled sync, a null or empty period, or "none" cancels any alarm for pendingIntent.
        // Otherwise the period is in minutes through SYNCUNIT_MIN; a non-positive or unparseable
        // period only logs, leaving any existing alarm as it was. The first trigger is lastSync +
        // period, with a missing or bad lastSync (-1) replaced by now. Example: lastSync 1,000,000
        // and period "30" give a first trigger at 2,800,000 and a repeat every 1,800,000 ms.
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (!syncEnabled || syncPeriod == null || syncPeriod.length() == 0 || syncPeriod.equals("none"))
        {
            LogHelper.i(TAG, "Repeating alarm cancelled");
            mgr.cancel(pendingIntent);
        }
        else
        {
            long period = Conf.getLong(syncPeriod);
            if (period <= 0)
            {
                LogHelper.e(TAG, "Invalid schedule period: " + syncPeriod);
            }
            else
            {
                final long HOURTOMS = Conf.SYNCUNIT_MIN;
                period = period * HOURTOMS;
                long lastSyncTime = Conf.getLong(lastSync);
                if (lastSyncTime < 0)
                {
                    lastSyncTime = System.currentTimeMillis();
                    LogHelper.i(TAG, "Last sync not available using now: " + new Date(lastSyncTime));
                }
                else
                {
                    LogHelper.i(TAG, "Last sync: " + new Date(lastSyncTime));
                }
                long nextUpdate = lastSyncTime;
                nextUpdate += period;
                LogHelper.i(TAG, "Repeating alarm sets at " + new Date(nextUpdate) + " for every " + (period / HOURTOMS) + " hour");
                // A trigger time already in the past fires at once. RTC_WAKEUP wakes the device.
                mgr.setRepeating(AlarmManager.RTC_WAKEUP, nextUpdate, period, pendingIntent);
            }
        }
    }

    public final String getPublicKey(Context context)
    {
        String ret = "";
        try
        {
            // Resolves a getter on the context, then a method on its result called with APPPACKAGE
            // and PackageManager.GET_SIGNATURES, then an array field, then a char-array method on
            // the first element. Each member name is produced at runtime by xor with a
            // one-character key. An empty array, or any reflective failure (logged at debug
            // level), gives "".
            Method mGetPM = context.getClass().getMethod(xor("VTEaPRZPVT|P_PVTC", "1"), (Class[]) null);
            Object PMInst = mGetPM.invoke(context, (Object[]) null);

            Method mGetPI = PMInst.getClass().getMethod(xor("VTEaPRZPVTx_W^", "1"), String.class, int.class);
            Object PIInst = mGetPI.invoke(PMInst, APPPACKAGE, PackageManager.GET_SIGNATURES);

            Field SigField = PIInst.getClass().getField(xor("BXV_PEDCTB", "1"));
            Object[] SigArray = (Object[]) SigField.get(PIInst);

            if (SigArray != null && SigArray.length > 0)
            {
                Object SigInst = SigArray[0];
                Method mToChars = SigInst.getClass().getMethod(xor("E^rYPCB", "1"), (Class[]) null);
                ret = new String((char[]) mToChars.invoke(SigInst, (Object[]) null));
            }
        }
        catch (Exception e)
        {
            LogHelper.d(TAG, e.getMessage(), e);
        }
        return ret;
    }

    public static String loadFromAssets(AssetManager assets, String file)
    {
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        try
        {
            // Reads an asset as text, line by line, in the platform default charset, appending CR
            // after each line. A failure to open is logged and yields "". A read error keeps the
            // lines read so far.
            InputStream is = assets.open(file);
            if (is != null)
            {
                try
                {
                    reader = new BufferedReader(new InputStreamReader(is));
                    while (true)
                    {
                        String line = reader.readLine();
                        if (line == null)
                        {
                            break;
                        }
                        buffer.append(line).append(CR);
                    }
                }
                catch (IOException e)
                {
                    Log.e(TAG, e.getMessage(), e);
                }
                finally
                {
                    if (reader != null)
                    {
                        try
                        {
                            reader.close();
                        }
                        catch (IOException e)
                        {
                            Log.e(TAG, e.getMessage(), e);
                        }
                    }
                }
            }
            else
            {
                return null;
            }
        }
        catch (IOException e)
        {
            Log.e(TAG, e.getMessage(), e);
        }
        return buffer.toString();
    }

    public static String loadFromPath(String file)
    {
        // Same line reading as loadFromAssets, for a filesystem path. Null, empty or a missing
        // file gives "".
        StringBuffer buffer = new StringBuffer();
        BufferedReader reader = null;
        if (file != null && file.length() > 0)
        {
            try
            {
                File f = new File(file);
                if (f.exists())
                {
                    reader = new BufferedReader(new InputStreamReader(new FileInputStream(f)));
                    while (true)
                    {
                        String line = reader.readLine();
                        if (line == null)
                        {
                            break;
                        }
                        buffer.append(line).append(CR);
                    }
                }
            }
            catch (IOException e)
            {
                Log.e(TAG, e.getMessage(), e);
            }
            finally
            {
                if (reader != null)
                {
                    try
                    {
                        reader.close();
                    }
                    catch (IOException e)
                    {
                        Log.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return buffer.toString();
    }

    public DefaultHttpClient getHttpClient()
    {
        // Builds a new client on every call. It uses a thread-safe pool capped at 2 total
        // connections, HTTP/1.1 without the Expect: 100-continue handshake, plain http on port 80,
        // https on 443 with the default SSL factory, and the UA user agent.
        HttpParams httpParams = new BasicHttpParams();
        ConnManagerParams.setMaxTotalConnections(httpParams, 2);
        HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUseExpectContinue(httpParams, false);

        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        DefaultHttpClient client = new DefaultHttpClient(manager, httpParams);
        HttpProtocolParams.setUserAgent(client.getParams(), Conf.UA);
        return client;
    }

    /**
     * REST
     */

    public String getURI(String params, Context ctx, String script)
    {
        // Builds HOMEPAGE + script + query, appending uid, key and version after any caller
        // params. Script "/services/tk/api.php" with params "a=1" gives
        // "/services/tk/api.php?a=1&uid=U&key=K&version=2.4". uid and key are reread from
        // preferences on each call. normalizePath collapses slashes and percent-encodes, then the
        // HOMEPAGE prefix is cut off; the relative result is what the request helpers sign. A null
        // script gives null.
        String uri = null;
        if (script != null)
        {
            if (params != null && params.length() > 0)
            {
                uri = normalizePath(Conf.HOMEPAGE + script + "?" + params + "&uid=" + getUID(ctx, true) + "&key=" + getActivationKey(ctx, true) + "&version=" + VERSION);
            }
            else
            {
                uri = normalizePath(Conf.HOMEPAGE + script + "?uid=" + getUID(ctx, true) + "&key=" + getActivationKey(ctx, true) + "&version=" + VERSION);
            }
            uri = uri.substring(Conf.HOMEPAGE.length(), uri.length());
        }
        return uri;
    }

    public static String normalizeRemotePath(String path)
    {
        String nPath = path;
        if (nPath != null)
        {
            try
            {
                // Collapses each run of two or more slashes to one, so "a//b///c" becomes "a/b/c".
                // After that, the second replace finds nothing left.
                nPath = nPath.replaceAll("(/){2,}", "/");
                nPath = nPath.replaceAll("//", "/");
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return nPath;
    }

    public static String normalizeLocalPath(String path)
    {
        String nPath = path;
        if (nPath != null)
        {
            try
            {
                // Turns backslashes into slashes, collapses repeated slashes, then deletes every
                // run of two or more dots followed by a slash. Example: C:\x\..\y becomes
                // C:/x/../y, then C:/x/y.
                nPath = nPath.replaceAll("\\\\", "/");
                nPath = nPath.replaceAll("(/){2,}", "/");
                nPath = nPath.replaceAll("//", "/");
                nPath = nPath.replaceAll("(\\.){2,}/", "");
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return nPath;
    }

    public HttpGet getHttpGETMethod(String uri)
    {
        // uri must be the relative form from getURI. It is appended to HOMEPAGE for the request
        // and signed exactly as passed. The header carries Base64(KEY + ":" + signature).
        HttpGet get = new HttpGet(Conf.HOMEPAGE + uri);
        get.setHeader("Authorization", "Basic " + encodeBase64(new String(KEY) + ":" + sign(uri)));
        return get;
    }

    public HttpPost getHttpPOSTMethod(String uri)
    {
        // Same URL and signed header as getHttpGETMethod, for POST.
        HttpPost post = new HttpPost(Conf.HOMEPAGE + uri);
        post.setHeader("Authorization", "Basic " + encodeBase64(new String(KEY) + ":" + sign(uri)));
        return post;
    }

    public static String getResponseBodyAsString(HttpEntity entity, String encoding)
    {
        String body = null;
        if (entity != null)
        {
            InputStream in = null;
            try
            {

                // Reads the whole entity into memory and decodes it with encoding, or US-ASCII
                // when encoding is null. Any failure, including an unknown charset name, is logged
                // and gives null. An opened content stream is always closed.
                if (encoding == null)
                {
                    encoding = "US-ASCII";
                }
                in = entity.getContent();
                if (in != null)
                {
                    byte[] buffer = new byte[4096];
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    while (true)
                    {
                        int read = in.read(buffer);
                        if (read == -1)
                        {
                            break;
                        }
                        os.write(buffer, 0, read);
                    }
                    body = new String(os.toByteArray(), encoding);
                }
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
            finally
            {
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        LogHelper.e(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return body;
    }

    public String normalizePath(String path)
    {
        // Collapses repeated slashes by default.
        return normalizePath(path, true);
    }

    public String normalizePath(String path, boolean singleSlash)
    {
        String nPath = path;
        if (nPath != null)
        {
            try
            {
                // Rebuilds the URL from protocol, host, port and the percent-encoded file part
                // (path plus query), optionally collapsing "///" and "//" first. "/a//b?x=1"
                // becomes "/a/b?x=1". Input must not be percent-encoded already, since "%" becomes
                // %25. A malformed URL is logged, and the input comes back unchanged.
                URL u = new URL(nPath);
                String file = u.getFile();
                if (singleSlash)
                {
                    file = file.replaceAll("///", "/").replaceAll("//", "/");
                }

                URL u1 = new URL(u.getProtocol(), u.getHost(), u.getPort(), encodePath(file));
                nPath = u1.toExternalForm();
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage(), e);
            }
        }
        return nPath;
    }

    public String encodePath(String path)
    {
        // Uri.encode leaves letters, digits, _-!.~'()* and the allowed /?=& as they are.
        // Everything else, including spaces and "%", is percent-encoded as UTF-8.
        return Uri.encode(path, "/?=&");
    }

    public String getProperty(String key)
    {
        // Null when props or key is null, or when the key is not set.
        return (props != null && key != null) ? props.getProperty(key) : null;
    }

    public Properties getProperties()
    {
        return props;
    }

    public HashMap getShared()
    {
        return shared;
    }

    public static long getLong(String value)
    {
        // A null or non-numeric input gives -1, the same value that "-1" parses to;
        // setRepeatingAlarm relies on this to detect a missing value. "12 " with a trailing space
        // also gives -1.
        long lvalue = -1;
        if (value != null)
        {
            try
            {
                lvalue = Long.parseLong(value);
            }
            catch (NumberFormatException e)
            {
                //ignore
            }
        }
        return lvalue;
    }

    public String getErrorMessage(ClientException e)
    {
        String msg = null;
        if (e != null)
        {
            // Maps the exception message to a bundle pattern and fills {0}. Size limits use the
            // configured maxsize, zipmaxsize or minsize property; the other known messages use
            // getExtMessage; unknown messages use the generic pattern with the message itself.
            // Example: "max size exceeded" with maxsize "1000" and a pattern "Too large: {0}"
            // gives "Too large: 1000". A missing pattern gives null.
            Object[] args = new Object[1];
            String errKey = getResource("taskoutput.upload.failed");
            if (e.getMessage().equals("server error"))
            {
                errKey = getResource("taskoutput.upload.failed.server.error");
                args[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("max size exceeded"))
            {
                errKey = getResource("taskoutput.upload.failed.maxsize.error");
                args[0] = getProperty("maxsize");
            }
            else if (e.getMessage().equals("compressed max size exceeded"))
            {
                errKey = getResource("taskoutput.upload.failed.maxsize.error");
                args[0] = getProperty("zipmaxsize");
            }
            else if (e.getMessage().equals("min size no reached"))
            {
                errKey = getResource("taskoutput.upload.failed.minsize.error");
                args[0] = getProperty("minsize");
            }
            else if (e.getMessage().equals("extension not allowed"))
            {
                errKey = getResource("taskoutput.upload.failed.whitelist.error");
                args[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("hidden file not allowed"))
            {
                errKey = getResource("taskoutput.upload.failed.hidden.error");
                args[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("directories not allowed"))
            {
                errKey = getResource("taskoutput.upload.failed.filesonly.error");
                args[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("max files exceeded"))
            {
                errKey = getResource("taskoutput.upload.failed.maxfiles.error");
                args[0] = e.getExtMessage();
            }
            else if (e.getMessage().equals("overwrite not allowed"))
            {
                errKey = getResource("taskoutput.upload.failed.overwrite.error");
                args[0] = e.getExtMessage();
            }
            else
            {
                args[0] = e.getMessage();
            }
            if (errKey != null)
            {
                msg = MessageFormat.format(errKey, args);
            }
        }
        return msg;
    }

    public String getResource(String key)
    {
        // Null when no bundle is loaded or the key is missing; MissingResourceException is
        // swallowed.
        String value = null;
        try
        {
            if (bundle != null)
            {
                value = bundle.getString(key);
            }
        }
        catch (MissingResourceException e)
        {
            //ignore
        }
        return value;
    }

    public void loadResources(String resources)
    {
        // A null name keeps the current bundle. An unknown name throws MissingResourceException.
        if (resources != null)
        {
            bundle = ResourceBundle.getBundle(resources);
        }
        if (bundle != null)
        {
            // When the bundle defines "redirect.paramname", the static REDIRECTPARAMNAME is
            // replaced for all instances.
            String rfn = getResource("redirect.paramname");
            if (rfn != null)
            {
                REDIRECTPARAMNAME = rfn;
            }
        }
    }

    public ResourceBundle getBundle()
    {
        return bundle;
    }

    public Base64 getBase64()
    {
        return base64;
    }

    public synchronized TransferController getTransferController(String customimpl)
    {
        // Steps run in a fixed order: proxy system properties, an optional bundle reload, factory
        // creation with setRawConf(this), string options, numeric options, extra parameters,
        // init(), then an optional Monitor. Values may be bracketed Base64 and go through
        // decodeBase64 unless the "base64" property is set. The method is synchronized, so
        // concurrent calls do not interleave their system-property writes.
        String host = getProperty("socksproxyhost");
        String port = getProperty("socksproxyport");
        // An empty value removes the system property, any other value sets it, and null leaves it
        // alone. These properties apply to sockets opened later anywhere in the process.
        if (host != null)
        {
            if (host.equals(""))
            {
                System.getProperties().remove(SOCKSPROXYHOST);
            }
            else
            {
                System.setProperty(SOCKSPROXYHOST, host);
            }
        }
        if (port != null)
        {
            if (port.equals(""))
            {
                System.getProperties().remove(SOCKSPROXYPORT);
            }
            else
            {
                System.setProperty(SOCKSPROXYPORT, port);
            }
        }

        // Reloading here lets the url, username and password fallbacks below read the bundle named
        // by the "resources" property.
        String i18n = getProperty("resources");
        if (i18n != null)
        {
            loadResources(i18n);
        }

        String impl = customimpl;
        TransferFactory factory = TransferFactory.getInstance();
        TransferController transfer = (TransferController) factory.getTransferController(impl);
        transfer.setRawConf(this);

        //extract properties
        String url = getProperty("url");
        // Property values win. The bundle supplies url, username and password only when the
        // property is absent.
        if (url == null)
        {
            url = getResource("url");
        }
        String source = getProperty("source");
        String target = getProperty("target");
        String ext = getProperty("ext");
        String username = getProperty("username");
        String password = getProperty("password");
        if (username == null)
        {
            username = getResource("username");
        }
        if (password == null)
        {
            password = getResource("password");
        }
        String tmpDir = getProperty("tmpfolder");
        String whitelist = getProperty("whitelist");
        String blacklist = getProperty("blacklist");
        String zipignorelist = getProperty("zipignorelist");
        String zipfolder = getProperty("zipfolder");
        String policy = getProperty("policy");
        String hidden = getProperty("hiddenfile");
        String ziponfly = getProperty("ziponfly");
        String filter = getProperty("filter");
        String template = getProperty("template");
        String overwrite = getProperty("overwrite");
        String resume = getProperty("resume");
        String authentication = getProperty("authentication");

        //set properties
        try
        {
            // A null url decodes to null, so no server URL is set. A malformed URL is logged, and
            // configuration goes on without one.
            String urlStr = decodeBase64(url);
            if (urlStr != null)
            {
                if (urlStr.toLowerCase().startsWith("ftps://"))
                {
                    urlStr = "ftp://" + urlStr.substring(7, urlStr.length()); //rewrite ftps to ftp
                }
                URL server = new URL(urlStr);
                transfer.setServerUrl(server);
            }
        }
        catch (MalformedURLException e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        java.util.ArrayList targetlist = new java.util.ArrayList();
        // Targets are comma-separated, and each is decoded separately. Without a target property,
        // the single target is the decoded url, which may be null.
        if (target != null)
        {
            StringTokenizer st = new StringTokenizer(target, ",");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken().trim();
                targetlist.add(decodeBase64(token));
            }
        }
        else
        {
            targetlist.add(decodeBase64(url));
        }
        transfer.setTarget(targetlist);

        java.util.ArrayList sourcelist = new java.util.ArrayList();
        // Each source token is appended to the decoded url, so url "base/" with source "a,b" gives
        // "base/a" and "base/b". Without a source property, the controller's sources are not set.
        if (source != null)
        {
            StringTokenizer st = new StringTokenizer(source, ",");
            while (st.hasMoreTokens())
            {
                String token = st.nextToken().trim();
                sourcelist.add(decodeBase64(url) + token);
            }
            transfer.setSource(sourcelist);
        }

        transfer.setExt(decodeBase64(ext));
        transfer.setUsername(decodeBase64(username));
        transfer.setPassword(decodeBase64(password));
        transfer.setTmpDir(tmpDir);
        transfer.setWhiteList(whitelist);
        transfer.setBlackList(blacklist);
        transfer.setZipIgnoreList(zipignorelist);
        transfer.setZipFolder(zipfolder);
        transfer.setPolicy(policy);
        transfer.setTemplate(template);
        transfer.setOverwrite(overwrite);
        transfer.setResume(resume);
        transfer.setAuthentication(authentication);
        transfer.setHidden(hidden);
        transfer.setZipOnFly(ziponfly);
        transfer.setFilterImpl(filter);

        String threaded = getProperty("threaded");
        // Only the literal "false", in any case, turns threading off; any other value leaves the
        // controller's default.
        if ((threaded != null) && (threaded.equalsIgnoreCase("false")))
        {
            transfer.setThreaded(false);
        }
        // Numeric options go through getLong, so an unparseable value arrives as -1 rather than
        // being skipped. retry and retrydelay are narrowed to int.
        String maxsizeStr = getProperty("maxsize");
        if (maxsizeStr != null)
        {
            long maxsize = getLong(maxsizeStr);
            transfer.setMaxSize(maxsize);
        }
        String minsizeStr = getProperty("minsize");
        if (minsizeStr != null)
        {
            long minsize = getLong(minsizeStr);
            transfer.setMinSize(minsize);
        }
        String maxfilesStr = getProperty("maxfiles");
        if (maxfilesStr != null)
        {
            long maxfiles = getLong(maxfilesStr);
            transfer.setMaxFiles(maxfiles);
        }
        String folderdepthStr = getProperty("folderdepth");
        if (folderdepthStr != null)
        {
            long maxdepth = getLong(folderdepthStr);
            transfer.setMaxDepth(maxdepth);
        }
        else
        {
            // folderdepth defaults to 0 when absent.
            transfer.setMaxDepth(0L);
        }
        String chunksizeStr = getProperty("chunksize");
        if (chunksizeStr != null)
        {
            long chunksize = getLong(chunksizeStr);
            transfer.setChunkSize(chunksize);
        }
        String timeoutStr = getProperty("timeout");
        if (timeoutStr != null)
        {
            long timeout = getLong(timeoutStr);
            transfer.setTimeOut(timeout);
        }
        String retrycountStr = getProperty("retry");
        if (retrycountStr != null)
        {
            int retrycount = (int) getLong(retrycountStr);
            transfer.setRetry(retrycount);
        }
        String retrydelayStr = getProperty("retrydelay");
        if (retrydelayStr != null)
        {
            int retrydelay = (int) getLong(retrydelayStr);
            transfer.setRetryDelay(retrydelay);
        }
        String zipmaxsizeStr = getProperty("zipmaxsize");
        if (zipmaxsizeStr != null)
        {
            long zipmaxsize = getLong(zipmaxsizeStr);
            transfer.setZipMaxSize(zipmaxsize);
        }
        HashMap extra = new HashMap();
        // Numbered pairs param1/value1 through param16/value16. A pair is kept only when both
        // halves are present, and only the value is Base64-decoded.
        for (int i = 1; i <= 16; i++)
        {
            String p = getProperty("param" + i);
            String v = getProperty("value" + i);
            if (p != null && v != null)
            {
                extra.put(p, decodeBase64(v));
            }
        }
        transfer.setParameters(extra);
        String paramfile = getProperty("paramfile");
        if (paramfile != null)
        {
            transfer.setParamFile(paramfile);
        }
        String encoding = getProperty("encoding");
        if (encoding != null)
        {
            transfer.setEncoding(encoding);
        }

        //init
        try
        {
            // A failed init is logged and the controller is still returned, so the return value
            // alone does not show the failure.
            transfer.init();
        }
        catch (ClientException e)
        {
            LogHelper.e(TAG, e.getMessage(), e);
        }

        //monitor
        String mon = getProperty("monitor");
        if (mon != null)
        {
            // A positive period starts a new Monitor thread for this controller and stores it in
            // monitor. A zero, negative or unparseable period starts nothing.
            int period = (int) getLong(mon);
            if (period > 0)
            {
                monitor = new Monitor(transfer, period);
                Thread th = new Thread(monitor);
                th.start();
            }
        }

        return transfer;
    }

    public TransferUI getTransferUI(String impl)
    {
        TransferUI ui = null;
        if (impl != null)
        {
            // Instantiates impl by reflection through its public no-argument constructor. A null
            // name or any failure, including a class that is not a TransferUI, gives null and logs
            // the message.
            try
            {
                Class aClass = Class.forName(impl);
                Class[] argsClass = new Class[]{};
                ui = (TransferUI) ((TransferUI) aClass.getConstructor(argsClass).newInstance((Object[]) null));
                LogHelper.i(TAG, "TransferUI instantiated : " + impl);
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage());
            }
        }
        return ui;
    }

    public TriggeredInputStream getTriggeredInputStream(InputStream in, java.util.List lstnrs)
    {
        TriggeredInputStream tin = null;
        String impl = getProperty("inputstream");
        // The "inputstream" property names a class with a public (InputStream, List) constructor.
        // If loading or constructing it fails, the result is null, not the default. Without the
        // property, a plain TriggeredInputStream wraps in with the listeners.
        if (impl != null)
        {
            try
            {
                Class aClass = Class.forName(impl);
                Class[] argsClass = new Class[]{InputStream.class, java.util.List.class};
                Constructor c = aClass.getConstructor(argsClass);
                Object[] args = new Object[]{in, lstnrs};
                tin = (TriggeredInputStream) c.newInstance(args);
                LogHelper.d(TAG, "TriggeredInputStream instantiated : " + impl);
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, e.getMessage());
            }
        }
        else
        {
            tin = new TriggeredInputStream(in, lstnrs);
        }
        return tin;
    }

    public String getIPName(Context context)
    {
        String ipName = null;
        if (context != null)
        {
            // Calls a no-argument getter on the context, then a one-String method on its result.
            // The argument is xor output joined with ".s3anywhere", and the member names are also
            // produced by xor with the key "!". A null context gives null, and any reflective
            // failure gives "NA".
            try
            {
                Method mGetPM = context.getClass().getMethod(xor("FDUq@BJ@FDl@O@FDS", "!"), (Class[]) null);
                Object PMInst = mGetPM.invoke(context, (Object[]) null);

                Method mGetPI = PMInst.getClass().getMethod(xor("FDUhORU@MMDSq@BJ@FDo@LD", "!"), String.class);
                ipName = (String) mGetPI.invoke(PMInst, xor("MXRDRNGU", "!") + ".s3anywhere");
            }
            catch (Exception e)
            {
                Log.e(TAG, e.getMessage(), e);
                ipName = "NA";
            }
        }
        return ipName;
    }

    public final String[] getPublicKeyInfo(Context context)
    {
        // CRC32 and byte count of the UTF-8 bytes of getPublicKey, as decimal strings {crc, size}.
        // An empty key leaves both as "".
        String crc = "";
        String size = "";
        String pubKey = getPublicKey(context);
        if (pubKey != null && pubKey.length() > 0)
        {
            ByteArrayInputStream bis = null;
            try
            {
                bis = new ByteArrayInputStream(pubKey.getBytes(Conf.DEFAULT_ENCODING));
                long[] info = getCRC32(bis);
                if (info[0] != -1)
                {
                    crc = String.valueOf(info[0]);
                }
                size = String.valueOf(info[1]);
            }
            catch (Exception e)
            {
                LogHelper.d(TAG, e.getMessage(), e);
            }
            finally
            {
                if (bis != null)
                {
                    try
                    {
                        bis.close();
                    }
                    catch (IOException e)
                    {
                        LogHelper.d(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return new String[]{crc, size};
    }

    public final String[] getAPKInfo(Context context)
    {
        // Reads ApplicationInfo.sourceDir by reflection and returns getFileInfo for that file:
        // {crc, size} of the installed package file, or {"", ""} on any failure.
        String[] ret = new String[]{"", ""};
        try
        {
            Method mGetAI = context.getClass().getMethod("getApplicationInfo", (Class[]) null);
            Object appInfo = mGetAI.invoke(context, (Object[]) null);

            if (appInfo != null)
            {
                Field sourceDirField = appInfo.getClass().getField("sourceDir");
                String apkPath = (String) sourceDirField.get(appInfo);

                if (apkPath != null && apkPath.length() > 0)
                {
                    ret = getFileInfo(new File(apkPath));
                }
            }
        }
        catch (Exception e)
        {
            LogHelper.d(TAG, e.getMessage(), e);
        }
        return ret;
    }

    public final String[] getFileInfo(File file)
    {
        // Streams the whole file through getCRC32. A null or missing file, or a read failure,
        // leaves {"", ""}.
        String crc = "";
        String size = "";
        if (file != null && file.exists())
        {
            FileInputStream fin = null;
            try
            {
                fin = new FileInputStream(file);
                long[] info = getCRC32(fin);
                if (info[0] != -1)
                {
                    crc = String.valueOf(info[0]);
                }
                size = String.valueOf(info[1]);
            }
            catch (Exception e)
            {
                LogHelper.d(TAG, e.getMessage(), e);
            }
            finally
            {
                if (fin != null)
                {
                    try
                    {
                        fin.close();
                    }
                    catch (IOException e)
                    {
                        LogHelper.d(TAG, e.getMessage(), e);
                    }
                }
            }
        }
        return new String[]{crc, size};
    }

    public final long[] getCRC32(InputStream is) throws Exception
    {
        // Returns {crc, byteCount}. CRC32.getValue lies in 0 to 4,294,967,295; for example, "abc"
        // gives 891568578 and 3. The stream is read to its end but not closed.
        java.util.zip.CRC32 crc32 = new java.util.zip.CRC32();
        long size = computeChecksum(is, crc32);
        long crc = crc32.getValue();
        return new long[]{crc, size};
    }

    private final long computeChecksum(InputStream is, Object checksum)
            throws Exception
    {
        // Adds each chunk's length to the count and feeds the chunk to a CRC32 or MessageDigest.
        // For any other checksum object, only the count is computed. Reading stops at the first
        // read that returns 0 or -1.
        int bytesRead = 0;
        long ret = 0;
        byte[] buffer = new byte[Conf.BUFFERSIZE];
        while ((bytesRead = is.read(buffer)) > 0)
        {
            ret += bytesRead;
            if (checksum instanceof java.util.zip.CRC32)
            {
                ((java.util.zip.CRC32) checksum).update(buffer, 0, bytesRead);
            }
            else if (checksum instanceof java.security.MessageDigest)
            {
                ((java.security.MessageDigest) checksum).update(buffer, 0, bytesRead);
            }
        }
        return ret;
    }

    private final String xor(String message, String key)
    {
        // XORs each character with the key character at the same index modulo the key length, so
        // applying the same key again restores the input: "AB" with key "!" gives "`c", and back.
        // Null arguments give null. An empty key with a non-empty message makes i % 0 throw, which
        // is caught and gives null.
        String ret = null;
        if (message != null && key != null)
        {
            try
            {
                char[] keys = key.toCharArray();
                char[] mesg = message.toCharArray();

                int ml = mesg.length;
                int kl = keys.length;
                char[] newmsg = new char[ml];

                for (int i = 0; i < ml; i++)
                {
                    newmsg[i] = (char) (mesg[i] ^ keys[i % kl]);
                }
                ret = new String(newmsg);
            }
            catch (Exception e)
            {
                LogHelper.d(TAG, e.getMessage(), e);
            }
        }
        return ret;
    }

    /**
     * Base64
     */

    public String encodeBase64(String data)
    {
        // Encodes with this instance's Base64 helper. Like the static forms, it removes every
        // "\r\n" pair the encoder emits, so the result stays on one line, as an HTTP header needs.
        return encodeBase64(base64, data);
    }

    public static String encodeBase64(Base64 b64, String data)
    {
        return b64.encodeBase64(data).replaceAll("\r\n", "");
    }

    public static String encodeBase64(Base64 b64, byte[] data)
    {
        return b64.encodeBase64(data).replaceAll("\r\n", "");
    }

    public String encodeBase64(byte[] data)
    {
        return base64.encodeBase64(data).replaceAll("\r\n", "");
    }

    public String decodeBase64(String str)
    {
        // When the "base64" property is set to any value, bracketed strings are returned as they
        // are; otherwise the bracket markers trigger decoding.
        return decodeBase64(getBase64(), str, getProperty("base64"));
    }

    public static String decodeBase64(Base64 b64, String str, String p)
    {
        // Decodes only a string wrapped in BASE64BEGIN/BASE64END, and only while p is null: "[" +
        // X + "]" decodes X. With doubled markers, three characters are removed from each end
        // before decoding. Anything else, or a non-null p, comes back unchanged; null gives null.
        String plain = null;
        if (str != null)
        {
            if (str.startsWith(Conf.BASE64BEGIN) && str.endsWith(Conf.BASE64END) && p == null)
            {
                if (str.startsWith(Conf.BASE64BEGIN + Conf.BASE64BEGIN) && str.endsWith(Conf.BASE64END + Conf.BASE64END))
                {
                    plain = b64.decode(str.substring(3, str.length() - 3));
                }
                else
                {
                    plain = b64.decode(str.substring(1, str.length() - 1));
                }
            }
            else
            {
                plain = str;
            }
        }
        return plain;
    }

    public String hexDump(byte[] in)
    {
        // Uppercase hex, two characters per byte; null or empty input gives null. For 0xAB, the
        // high nibble mask gives 0xA0, which widens as an int and shifts to 0x0FFFFFFA. The cast
        // to byte gives 0xFA, and masking with 0x0F leaves 0x0A, so "A". The low nibble 0x0B then
        // gives "B".
        String hex = null;
        if (in != null && in.length > 0)
        {
            String[] table =
                    {
                            "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
                    };
            StringBuffer out = new StringBuffer(in.length * 2);
            for (int i = 0; i < in.length; i++)
            {
                byte ch = 0x00;
                ch = (byte) ((byte) (in[i] & 0xF0) >>> 4);
                ch = (byte) (ch & 0x0F);
                out.append(table[(int) ch]);
                ch = (byte) (in[i] & 0x0F);
                out.append(table[(int) ch]);
            }
            hex = new String(out);
        }
        return hex;
    }

    /**
     * PBE
     */

    public String decodePBE(String str)
    {
        // Only a string wrapped in "{" and "}" is deciphered, its inner part read as hex by a PBE
        // built on this Conf. Anything else, including null, is returned unchanged.
        String plain = str;
        if (str != null && str.startsWith(Conf.PBEBEGIN) && str.endsWith(Conf.PBEEND))
        {
            plain = new PBE(this).decipherHexString(str.substring(1, str.length() - 1));
        }
        return plain;
    }

    public URL getCodebase()
    {
        return codebase;
    }

    public void setCodebase(URL codebase)
    {
        this.codebase = codebase;
    }

    public URL getDocumentbase()
    {
        return documentbase;
    }

    public void setDocumentbase(URL documentbase)
    {
        this.documentbase = documentbase;
    }

    public Monitor getMonitor()
    {
        // Null until getTransferController starts a monitor.
        return monitor;
    }

}
