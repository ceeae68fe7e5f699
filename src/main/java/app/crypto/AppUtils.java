package app.crypto;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import app.s3.config.S3Config;
import app.s3.transfer.RestPutUpload;
import app.upload.ObservableInputStream;
import app.upload.PluginLoader;
import app.upload.RestartMonitor;
import app.upload.TransferController;
import app.upload.TransferException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.MessageFormat;
import java.util.ArrayList;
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
import java.util.zip.CRC32;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.media.MediaScanHelper;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.s3anywhere.filesystem.remote.s3api.S3Service;
import alretor.s3anywhere.s3api.TransferFileItem;
import alretor.s3anywhere.messaging.MessagingPrefs;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;

import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Application utilities: paths, file URIs, dialogs, network checks, request signing and transfer task setup.
 */
public class AppUtils {
	
	/** The LOG_TAG string. */
	private static final String LOG_TAG   	= "f.a.a.e.e";
	
	/** The build user agent */
	public static final String USER_AGENT = "BucketAnywhere 2.7.3 (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	
	/** The log enabled indicator. */
	public static boolean      logEnabled	= true;

	public static int icon = R.drawable.icon32;
	
	/** Newline string. */
	public static String  NEWLINE 			= "\n";

	/** The access id sent with signed requests. */
	public static final char[] ACCESS_KEY_PREFIX = "YOUR_ACCESS_ID".toCharArray();
	/** The HMAC key used to sign requests. */
	private static final char[] SECRET_KEY_CHARS = "YOUR_HMAC_SECRET".toCharArray();
	
	/** The OPEN BRACKET. */
	public static String OPEN_BRACKET 		= "[";
	
	/** The CLOSE BRACKET. */
	public static String CLOSE_BRACKET 		= "]";

	/** The OPEN BRACE. */
	public static String OPEN_BRACE 		= "{";
	
	/** The CLOSE BRACE. */
	public static String CLOSE_BRACE 		= "}";
	
	/** The default skin image. */
	public static BitmapDrawable defaultIcon = null;

	/** The class names */
	public static final String coreClassName 	   = RestPutUpload.class.getName();
	public static final String serviceClassName    = S3Service.class.getName();
    public static final String filterClassName     = FileBrowserImpl.class.getName();
    public static final String streamClassName     = S3FileSystem.class.getName();
    public static final String archiveClassName    = CompositeFileSystem.class.getName();
	
	/** The useSystemLocale value */
    public static boolean useSystemLocale          = false;
    
    public static String SOCKS_PORT_PROPERTY 	   = "socksProxyPort";
    public static String SOCKS_HOST_PROPERTY 	   = "socksProxyHost";
    
	/** mime types  */
	public static String MIME_TYPES =
	    // images
	    "image/jpeg:.jpg;" +
	    "image/jpeg:.jpeg;" +
	    "image/jpeg:.jpe;" +
	    "image/gif:.gif;" +
	    "image/png:.png;" +
	    "image/bmp:.bmp;" +
	    "image/tiff:.tiff;" +
	    // audio
	    "audio/mpeg:.mp3;" +
	    "audio/x-wav:.wav;" +
	    "audio/x-ms-wma:.wma;" +
	    "application/ogg:.ogg;" +
	    "audio/midi:.mid;" +
	    "audio/amr:.amr;" +
	    "audio/aiff:.aiff;" +
	    "audio/mp4:.m4a;"+
	    "audio/x-mpegurl:.m3u;"+
        "audio/mpeg:.m2a;"+
        "audio/s3m:.s3m;"+
        "audio/aac:.aac;"+
	    // video
	    "video/quicktime:.qt;" +
	    "video/quicktime:.mov;" +
	    "video/mpeg:.mpg;" +
	    "video/3gpp:.3gp;" +
	    "video/mp4:.mp4;" +
	    "video/x-ms-asf:.asf;" +
	    "video/avi:.avi;" +
	    "video/x-ms-wmv:.wmv;" +
	    "video/divx:.divx;" +
	    "video/x-matroska:.mkv;" +
	    // document
	    "application/pdf:.pdf;" +
	    "application/vnd.ms-powerpoint:.ppt;" +
	    "application/vnd.ms-powerpoint:.pptx;" +
	    "application/vnd.ms-excel:.xls;" +
	    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet:.xlsx;" +
	    "application/msword:.doc;" +
	    "application/msword:.docx;" +
	    "application/rtf:.rtf;" +
	    // text
	    "text/plain:.txt;" +
	    "text/html:.html;" +
	    "text/html:.htm;" +
	    "text/csv:.csv;" +
	    "text/css:.css;" +
	    "text/plain:.js;" +
	    "text/plain:.properties;" +
	    "text/plain:.sh;" +
	    "text/plain:.ksh;" +
	    "text/plain:.php;" +
	    "text/plain:.asp;" +
        "text/plain:.jsp;" +
        "text/plain:.aspx;" +
        "text/plain:.cfm;" +
	    "text/plain:.c;" +
	    "text/plain:.java;" +
	    "text/plain:.log;" +
	    "text/plain:.cpp;" +
	    // xml
	    "text/xml:.xml;" +
	    "application/vnd.google-earth.kml+xml:.kml;" +		
	    "application/vnd.google-earth.kmz:.kmz;" +
	    "text/calendar:.ics;" +	     
	    "text/calendar:.ical;" +	     
	    // binary
	    "application/zip:.zip;" +
	    "application/x-gzip:.gz;" +
	    "application/x-rar-compressed:.rar;" +    
	    "application/java-archive:.jar;" +
	    "application/tar:.tar;" +
	    "application/x-cpio:.cpio;" +
	    "application/x-unix-archive:.ar;" +
	    "application/bzip2:.bz2;" +
	    "application/vnd.android.package-archive:.apk";
	
	
	/** The properties variable. */
	private Properties properties 	   	 	 = null;
	
	/** The resource bundle variable. */
	private ResourceBundle resourceBundle    = null;
	
	/** The restart monitor task */
	private RestartMonitor monitorTask 		 = null;
	
	/** The cache map */
	private HashMap cache 					 = null;

	/** The Base64Codec instance. */
	private Base64Codec codec 				 = null;
	
	/** The Mac instance. */
	private Mac 		mac 	 			 = null;
	
	/** The encoding key. */
	private SecretKeySpec secretKey 		 = null;

	/** The User id */
	private String userId = null;
	
	/** The Session key */
	private String sessionKey = null;
	
	/** The signature checked flag */
	private boolean signatureChecked         = false;
	
	/** Signed flag */
	private boolean signed					 = false;
	
	/** The currentLocale object. */
	public static Locale currentLocale = null;
	
	/** Force locale flag. */
	public static boolean forceLocale = false;

	/** BucketAnywherePro flag. */
	private static boolean isPro =  false;
	
	// initialization block
	static {
		
		if ("BucketAnywhere".toLowerCase().endsWith("pro")) {
			isPro =  true;
		}
		else {
			isPro =  false;
		}
		 
	}
		
	
	/**
	 * Instantiates the utilities.
	 * 
	 * @param propertyResources the resource bundle name.
	 */
	public AppUtils(String propertyResources) {
		super();
		
		loadBundle(propertyResources);
		properties = new Properties();
		HashMap cacheObj = new HashMap();
		
		codec = new Base64Codec();
		cache = new HashMap();
		
		// initialize the encoding
		initHmac(new String (SECRET_KEY_CHARS));
	}
	
	/**
	 * Update digest.
	 * 
	 * @param in the input stream.
	 * @param checksumObj to compute checksum.
	 * 
	 * @return the number of bytes.
	 * 
	 * @throws IOException signals that an I/O exception has occurred.
	 */
	private final long updateDigest(InputStream in, Object checksumObj) 
	throws IOException {
		long numBytes = 0L;
		byte[] buffer = new byte[8192];
		int nread;
		while (true) {
			// read buffer
			nread = in.read(buffer);
			if (nread <= 0) {
				break;
			}
			// add bytes
			numBytes += (long) nread;
			if (checksumObj instanceof CRC32) {
				((CRC32) checksumObj).update(buffer, 0, nread);
			} else if (checksumObj instanceof MessageDigest) {
				((MessageDigest) checksumObj).update(buffer, 0, nread);
			}
		}
		return numBytes;
	}
	
	/**
	 * Gets the cache dir.
	 * 
	 * @param create the create indicator.
	 * 
	 * @return the cacheDir
	 */
	public static File getCacheDir(boolean create) {
		File cacheDir = null;
		String baseDir = getExternalStorage().getAbsolutePath();
		if (baseDir != null) {
			if (!baseDir.endsWith("/")) {
				baseDir += "/";
			}
			baseDir += "Android/data/alretor.s3anywhere/cache";
			cacheDir = new File(baseDir);
			if (!cacheDir.exists() && create) {
				cacheDir.mkdirs();
			}
		}
		return cacheDir;
	}
	
	/**
	 * Load about file content from assets folder.
	 * 
	 * @param aman the Asset manager.
	 * @param path the file path.
	 * 
	 * @return the string
	 */
	public static String loadAbout(AssetManager aman, String path) {
		String text = readAsset(aman, "about.html");
		if (text == null) {
			text = readAsset(aman, "about.html");
		}
		return text;
	}
	
	/**
	 * Encodes text with the codec and strips line breaks.
	 * 
	 * @param cipher the Base64Codec instance.
	 * @param value the value.
	 * 
	 * @return the string.
	 */
	public static String decodeText(Base64Codec cipher, String value) {
		return cipher.encode(value).replaceAll("\r\n", "");
	}
	
	/**
	 * Unwrap text between brackets [] (or [[ ]]) and decode it using the Base64Codec,
	 * only when the given algorithmName is null.
	 *
	 * @param cipher the Base64Codec instance.
	 * @param value the value.
	 * @param algorithmName the algorithm name.
	 * 
	 * @return the string.
	 */
	public static String unwrapBrackets(Base64Codec cipher, String value, String algorithmName) {
		String text = null;
		if (value != null) {
			text = value;
			if (text.startsWith(OPEN_BRACKET) && text.endsWith(CLOSE_BRACKET) && algorithmName == null) {
				int startIdx = 1;
				int endIdx = 1;
				// handle double brackets
				if (text.startsWith(OPEN_BRACKET+OPEN_BRACKET) && text.endsWith(CLOSE_BRACKET+CLOSE_BRACKET)) {
					startIdx = 3;
					endIdx = 3;
				}
				text = cipher.decode(text.substring(startIdx, text.length() - endIdx));	
			}
		}
		return text;
	}
	
	/**
	 * Encodes bytes with the codec and strips line breaks.
	 * 
	 * @param cipher the Base64Codec instance.
	 * @param value the bytes.
	 * 
	 * @return the string.
	 */
	public static String decodeBytes(Base64Codec cipher, byte[] value) {
		return cipher.encode(value).replaceAll("\r\n", "");
	}
	
	/**
	 * XOR-combines the message with the repeated key.
	 * 
	 * @param message the message
	 * @param key the key
	 * 
	 * @return the string
	 */
	private final String xorCipher(String message, String key) {
		if (message != null && key != null) {
			try {
				char secret[] = key.toCharArray();
				char plain[] = message.toCharArray();
				
				int plainSize = plain.length;
				int secretSize = secret.length;
				
				char cipherText[] = new char[plainSize];
				int counter = 0;
				for (int i = 0; i < plainSize; i++) {
					counter = i%secretSize;
					cipherText[i] = (char) (plain[i] ^ secret[counter]);
				}
				return new String(cipherText);
			}
			catch (Exception ex) {
				Logger.debug(LOG_TAG, ex.getMessage(), ex);
			}				
		}
		return null;
	}
	
	/**
	 * Builds the file uri.
	 * 
	 * @param fi the fi
	 * 
	 * @return the string
	 */
	public static String buildFileUri(FileEntry fi) {
		String s = null;
		if (fi != null) {
			if (fi instanceof LocalFileEntry) {
				s = "localtfile://";
			}
			else if (fi instanceof TransferFileItem) {
				s = "s3remotetfile://";
			}
			
			s += wrapPath(fi.getAbsolutePath()) + ":" + fi.getName() + ":" + fi.getModified() + ":" + fi.getSize()+ ":" + fi.getType();
			if (fi.getTag() != null && fi.getTag() instanceof String) {
				String txt = (String) fi.getTag();
				if (txt.length() > 0 ) {
					s += ":" + txt;
				}
			}
		}
		return s;
	}
	
	/**
	 * To s3 design.
	 * 
	 * @param s the s
	 * 
	 * @return the s3 profile settings
	 */
	public static S3ProfileSettings toS3Design(FileSystem s) {
		S3Config c = null;
		if (s != null) {
			if (s instanceof FileBrowserImpl) {
				c = ((FileBrowserImpl) s).getCallback();
			}
			else if (s instanceof S3FileSystem) {
				c = ((S3FileSystem) s).getSettings();
			}
			else if (s instanceof CompositeFileSystem) {
				c = ((CompositeFileSystem) s).getSettings();
			}
			else {
				return null;
			}
			return (S3ProfileSettings) c;
		}
		else {
			return null;
		}
	}
	
	/**
	 * Parses the file uri.
	 * 
	 * @param uri the uri
	 * 
	 * @return the file entry
	 */
	public static FileEntry parseFileUri(Context context, String uri) {
		FileEntry fi = null;
		LocalFileEntry local = null;
		String s = uri;
		if (s != null) {
			if (s.startsWith("localtfile://")) {
				s = s.substring(13);
				String[] ss = s.split(":");
				if (ss != null) {
					if (ss.length >= 5) {
						String a = decodeLocal(ss[0]);
						if (a != null && a.startsWith("content://")) {
							// the resolved entry is not used
							FileBrowserImpl.fromUri(context, Uri.parse(a), null);
						}
						local = new LocalFileEntry(a, ss[1], parseLongOr(ss[2]), parseLongOr(ss[3]), (int) parseLongOr(ss[4]));
						fi = local;
					}
					if (ss.length >= 6) {
						local.setTag(ss[5]);
					}
				}
			}
			if (s.startsWith("s3remotetfile://")) {
				s = s.substring(16);
				String[] ss = s.split(":");
				if (ss != null) {
					if (ss.length >= 5) {
						fi = new TransferFileItem(decodeLocal(ss[0]), ss[1], parseLongOr(ss[2]), parseLongOr(ss[3]), (int) parseLongOr(ss[4]));
					}
					if (ss.length >= 6) {
						((TransferFileItem) fi).setUserData(ss[5]);
					}
				}
			}
			
		}
		return fi;
	}

	/**
	 * From settings.
	 * 
	 * @param settings the settings
	 * 
	 * @return the file entry
	 */
	public static FileEntry fromSettings(Context context, S3ProfileSettings settings) {
		FileEntry homeDir = new LocalFileEntry(AppUtils.getExternalStorage());
        if (settings != null) {
		     String s = settings.getHomeDir();
		     
		     if (s != null && s.length() > 0) {
		    	 FileEntry fi = null;
		    	 if (!s.startsWith("content://")) {
		    		 // local path
		    	     fi = new LocalFileEntry(new File(s));
	                 if (fi.exists()) {
	            	     homeDir = fi;
	                 }
		    	 }
		    	 else {
		    		 // uri path
		    		 fi = resolveContentUri(context, s);
		    		 if (fi != null) {
		    			 homeDir = fi;
		    		 }
		    	 }
		     }
		}
		return homeDir;
	}
	
	/**
	 * Apply path view.
	 * 
	 * @param path the path
	 * @param context the context
	 * @param textView the text view
	 * @param displayView the displayView
	 * 
	 * @return the file entry
	 */
	public static FileEntry applyPathView(String path, Context context, View textView, View displayView, boolean nullSetting) {
		FileEntry storageDir = null;
		String s;
		if (path != null && path.trim().length() > 0) {
			if (!path.startsWith("content://")) {
				FileEntry fi = new LocalFileEntry(new File(path));
    			 if (fi.exists()) {
    				 storageDir = fi;
    			 }
    			 s = path;
			}
			else {
	    		 // uri path
	    		 storageDir = resolveContentUri(context, path);
	    		 if (storageDir != null) {
	    			 s = storageDir.toPATH();
	    		 }
	    		 else {
	    			 s = path;
	    		 }
			}
		}
		else {
			if (!nullSetting && (path == null || path.trim().length() == 0)) {
				File root = AppUtils.getExternalStorage();
				if (root != null) {
					storageDir = new LocalFileEntry(root);
					path = storageDir.getAbsolutePath();
				}
			}
			s = path;
		}
		
		if (textView != null) {
			((TextView) textView).setText(path);
		}
		if (displayView != null) {
			((TextView) displayView).setText(s);
		}
				
		return storageDir;
	}
	
	/**
	 * Tint menu item.
	 * 
	 * @param item the item.
	 */
	public static void tintMenuItem(Context context, MenuItem item) {
		if (context != null && item != null) {
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
	            SpannableString s = new SpannableString(item.getTitle());
	            s.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.white)), 0, s.length(), 0);
	            item.setTitle(s);
	        }
		}
	}

	/**
	 * Send email.
	 * 
	 * @param context the context.
	 * @param to the to.
	 * @param subject the subject.
	 * @param body the body.
	 */
	public static void sendEmail(Context context, String to, String subject, String body) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("message/rfc822");
		context.startActivity(sendIntent);
	}

	/**
	 * Send multi email.
	 * 
	 * @param context the context.
	 * @param to the to.
	 * @param cc the cc.
	 * @param subject the subject.
	 * @param body the body.
	 */
	public static void sendEmailMulti(Context context, String[] to, String[] cc, String subject, String body) {
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_EMAIL, to);
		if (cc != null) {
			sendIntent.putExtra(Intent.EXTRA_CC, cc);
		}
		if (subject != null) {
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		}
		if (body != null) {
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		}
		sendIntent.setType("message/rfc822");
		context.startActivity(sendIntent);
	}

	/**
	 * Add a link to a textView
	 * 
	 * @param textView the textView instance
	 * @param finalMessage Message text to display
	 * @param linkedMessage Message linked (should be included in finalMessage string) 
	 * @param url the url opened by the link
	 * @param linkTitle the popup title
	 * @param closeLabel the label for closing button
	 * @param context the context
	 */
	public static void linkify(final TextView textView, String finalMessage, final String linkedMessage, final String url, final String linkTitle, final String closeLabel, final Context context) {
		// transparent highlight color
		textView.setHighlightColor(0x00000000);
		final SpannableString s = new SpannableString (finalMessage);
		// start position of the link text
		final int start = finalMessage.indexOf(linkedMessage); 

		ClickableSpan clickableSpan = new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				// show the url in a WebView popup
				AppUtils.showWebDialog(url, linkTitle, closeLabel, context);
			}
		};
		s.setSpan(clickableSpan, start, start + linkedMessage.length(),
		        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		textView.setText(s);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
	
	/** 
	 * Custom popup window with WebView.
	 *  
	 * @param url the url
	 * @param title the popup title
	 * @param closeLabel the label for closing button
	 * @param context the context
	 *  
	 */
	public static void showWebDialog(final String url, final String title, final String closeLabel, final Context context) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);

    	builder.setTitle(title);
    	builder.setCancelable(false);
    	final WebView webView = new WebView(context) {
		      @Override
		      public boolean onCheckIsTextEditor() {
		        return true;
		      }		      
		};

		
	    webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
               switch (event.getAction()) {
                   case MotionEvent.ACTION_DOWN:
                   case MotionEvent.ACTION_UP:
                       if (!v.hasFocus()) {
                           v.requestFocus();
                       }
                       break;
               }
			   return false;
            }
        });	    
	    webView.getSettings().setJavaScriptEnabled(true);
		webView.requestFocusFromTouch();
		webView.setFocusableInTouchMode(true);
		webView.setFocusable(true);

		webView.setWebViewClient(new WebViewClient() {
	    	
			boolean loading = true;
			ProgressDialog loadingDialog = null;
	    	
			@Override
			public void onPageFinished(WebView view, String url) {
				hideLoading();
				loading = false;
			}
	    	
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				hideLoading();
				if (loading) {
					loadingDialog = ProgressDialog.show(context, null, context.getString(R.string.remotesettings_title_loading_asset_label));
					loadingDialog.setCancelable(true);
				}
			}
			
			private void hideLoading() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
				webView.requestFocus(WebView.FOCUS_DOWN);
			}
	    	
			@Override
			public void onReceivedError(android.webkit.WebView view, int errorCode, java.lang.String description, java.lang.String failingUrl) {
				hideLoading();
				Toast.makeText(context, description, Toast.LENGTH_LONG).show();
			}
	    	
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
	    	
		});
		webView.loadUrl(url);
    	builder.setView(webView);
    	
		builder.setNegativeButton(closeLabel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
    	builder.show();            	

	}

	
	/**
	 * Sets the path.
	 * 
	 * @param p the p
	 * @param settings the settings
	 */
	public static void setPath(String p, S3ProfileSettings settings) {
		if (p == null || p.length() <= 0) {
			p = "";
		} else {
			if (!p.startsWith("content://")) {
		         File f = new File(p);
		         if (!f.exists()) {
		            return;
		         }
		         p = f.getAbsolutePath();
			}
		}		
		settings.setHomeDir(p);
	}
	
	/**
	 * Save preference.
	 *
	 * @param settings the settings
	 * @param context the context
	 */
	public static void savePreference(S3ProfileSettings settings, Context context, String k) {
		if (settings != null && context != null && k != null) {
			try {
				settings.setSyncConnectModeOverall(k);
				settings.save(context.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
			}
			catch (Exception ex) {
				Logger.error(LOG_TAG, ex.getMessage(), ex);
			}				
		}
	}	
	
	/**
	 * Checks if is external sd file.
	 * 
	 * @param file the file
	 * @param context the context.
	 * 
	 * @return true, if is external sd file
	 */
	public static boolean isExternalSdFile(File file, Context context) {
		boolean hasSdExternal = false;
		if (file != null) {
			if (MediaScanHelper.sdkVersion >= Build.VERSION_CODES.KITKAT) {
			    String files = file.getAbsolutePath();
			    if (files != null && files.length() > 0) {
				     // check first main device.
				     File sdCardFile = getExternalSdCard(context);
				     if (sdCardFile != null && sdCardFile.getAbsolutePath().length() > 0) {
				    	 if (files.startsWith(sdCardFile.getAbsolutePath())) {
						     // check secondary device.
						     sdCardFile = getSdCardDir(context);
						     if (sdCardFile != null && sdCardFile.getAbsolutePath().length() > 0) {				    	 
						    	 if (files.startsWith(sdCardFile.getAbsolutePath())) {
						    		 hasSdExternal = false;
						    	 }
						    	 else {
						    		 hasSdExternal = true;
						    	 }
						     }
						     else {
						    	 hasSdExternal = true;
						     }
		    		     }
				     }
				 }				
			}
		}
		else {
			hasSdExternal = false;
		}
		return hasSdExternal;
	}
	
	/**
	 * Checks if is online.
	 * 
	 * @param ps the settings.
	 * 
	 * @return true, if is online.
	 */
	public static boolean isOnline(S3ProfileSettings ps) {
		if (ps != null) {
			String o = ps.getSyncConnectModeOverall();
			if (o != null && "offline".equals(o)) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Checks if is online and network.
	 * 
	 * @param ps the settings.
	 * 
	 * @return true, if is online.
	 */
	public static boolean isOnlineAndNetwork(S3ProfileSettings ps, Context context) {
		return (isOnline(ps) && isNetworkAvailable(context));
	}	
	
	/**
	 * Load changelog.
	 * 
	 * @param aman the Asset manager.
	 * 
	 * @param path the path.
	 * 
	 * @return the string
	 */
	public static String loadChangelog(AssetManager aman, String path) {
		String text = readAsset(aman, "changelogs.txt");
		if (text == null) {
			text = readAsset(aman, "changelogs.txt");
		}
		return text;
	}
	
	/**
	 * Resolve content uri into a transfer FileEntry.
	 * 
	 * @param context
	 * @param uri
	 * 
	 * @return FileEntry
	 */
	public static FileEntry resolveContentUri(Context context, String uri) {
		FileEntry fi = null;
		String a = uri;
		try {
			if (a != null && a.length() > 0) {
			    if (a.startsWith("content://")) {
			    	Uri u = Uri.parse(a);
		    		 if (MediaScanHelper.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
		    			  if (DocumentFile.isTreeUri(context, u)) {
		    				  fi = new LocalFileEntry(DocumentFile.fromFullTreeUri(context, u));
		    			  }
		    			  else {
		    				  if (MediaStoreUtil.hasPersistedWritePermission(context, u)) {
			    				  fi = new LocalFileEntry(DocumentFile.fromDocumentUri(context, u));
		    				  }
		    				  else {
		    					  Toast.makeText(context, R.string.options_extrootdir_permission_error, Toast.LENGTH_SHORT).show();
		    				  }
		    			  }
		    		 }
		    		 else {
	    				 fi = FileBrowserImpl.fromUri(context, u, null);
		    		 }
			    }
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return fi;
	}
	
	/**
	 * Delete folder.
	 * 
	 * @param f the folder
	 * 
	 * @return true, if successful
	 */
	public static boolean deleteFolder(File f) {
		boolean result = true;
		if (f != null) {
			try {
				if (f.exists()) {
					File moveTarget = new File(f.getAbsolutePath() + System.currentTimeMillis());
					boolean ok = f.renameTo(moveTarget);
					Logger.debug(LOG_TAG, "Renamed  folder: " + moveTarget.getAbsolutePath() + " " + ok);
					if (ok) {
						f = moveTarget;
					}
					LocalFileEntry d = new LocalFileEntry(f);
					FileBrowserImpl m = new FileBrowserImpl();
					result = m.delete(d, true, 0);					
					Logger.debug(LOG_TAG, "Deleted folder: " + d.getAbsolutePath() + " " + result);
				}
			}
			catch (Exception ex) {
				Logger.error(LOG_TAG, ex.getMessage(), ex);
			}
		}
		return result;
	}
	
	/**
	 * Build device id.
	 * 
	 * @param context the context
	 * 
	 * @return usable device identifier
	 */
	public static final synchronized String buildDeviceId(Context context, String softwareCrc32) {
		
		String deviceInfo  		 = null;
		UUID uuid				 = null;
		String correctionFactor  = "0000";
		try {
			final String androidId = Settings.Secure.getString(context.getContentResolver(),Settings.Secure.ANDROID_ID);
			if (androidId == null) {
				// random identifier
				deviceInfo = "B1";
				uuid = UUID.randomUUID();
			}
			else if ("9774d56d682e549c".equalsIgnoreCase(androidId)) {
				// known broken identifier, random one instead
				deviceInfo = "B2";
				uuid = UUID.randomUUID();
			}
			else {
				deviceInfo = "A1";
				uuid = UUID.nameUUIDFromBytes(androidId.getBytes("UTF8"));
			}
		}
		catch (Exception ex) {
			// random identifier
			Logger.error(LOG_TAG, ex.getMessage(), ex);
			deviceInfo = "B3";
			uuid = UUID.randomUUID();
		}
		if (softwareCrc32 != null && softwareCrc32.length() != 0) {
			correctionFactor = softwareCrc32;
		}
		
		// add the CRC32 at the end
		return String.valueOf(deviceInfo + "-" + uuid.toString() + "-" + correctionFactor).toUpperCase();
		
	}
	
	/**
	 * Read asset.
	 * 
	 * @param aman the Asset manager.
	 * @param path the file path.
	 * 
	 * @return the string
	 */
	public static String readAsset(AssetManager aman, String path) {
		StringBuffer sb = new StringBuffer();
        InputStream is = null;
        BufferedReader br = null;
        String s = null;
        try {
            is = aman.open(path);
            if (is == null) return null;
            br = new BufferedReader(new InputStreamReader(is));
            while ((s = br.readLine()) != null) {
        		sb.append(s);
        		sb.append(NEWLINE);
        	}
        } catch (IOException e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        }
        finally {
            if (br != null) {
            	try {
            		br.close();
            	} catch (IOException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
            	}
            }
        }
        return sb.toString();
	}
	
	/**
	 * Sets the locale.
	 *
	 * @param context the Context instance.
	 * @param language the language code.
	 */
	public static void setLocale(Context context, String language) {
		if (language != null) {
			if (language.length() == 0) {
				language = Locale.getDefault().getLanguage();
			}
			Locale locale 				= new Locale(language);
			Configuration config 	 	= null;
			Resources re = context.getResources();
			DisplayMetrics metrics = re.getDisplayMetrics();
	        config = re.getConfiguration();
	        config.locale = locale;
	        re.updateConfiguration(config, metrics);
	        currentLocale = config.locale;
		}
	}
	
	/**
	 * Gets the locale.
	 * 
	 * @param context the Context instance.
	 * 
	 * @return Locale object.
	 */
	public static Locale getLocale(Context context) {
		return context.getResources().getConfiguration().locale;
	}
	
	/**
	 * Gets the external sd card.
	 * 
	 * @param context the context
	 * 
	 * @return the external sd card
	 */
	public static File getExternalSdCard(Context context) {
		File extExternal = null;
		Map<String, File>  paths = StorageVolumes.getExternalVolumes(context);
		if (paths != null) {
			extExternal = paths.get("externalSdCard");
		}
		return extExternal;
	}
	
	/**
	 * Delete cache.
	 * 
	 * @return true, if successful.
	 */
	public static boolean deleteCache() {
		boolean result = false;
		try {
			result = AppUtils.deleteFolder(AppUtils.getCacheDir(false));
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return result;
	}
	
	/**
	 * Gets the external storage.
	 * 
	 * @return the external storage
	 */
	public static File getExternalStorage() {
		File root = Environment.getExternalStorageDirectory();
		if (root != null) {
			if (!root.exists() && Build.DEVICE.contains("Samsung")) {
				// workaround for Samsung devices
				String st = root.getAbsolutePath();
				if (!st.endsWith("/")) {
					st += "/";
				}
				File sd = new File(st + "external_sd");
				if (sd.exists()) {
					root = sd;
				}
			}			
		}
		else {
			root = new File("/sdcard");
		}
		return root;
	}
	
	/**
	 * Gets the sd card dir.
	 * 
	 * @param context the context
	 * 
	 * @return the sd card dir
	 */
	public static File getSdCardDir(Context context) {
        if (MediaScanHelper.sdkVersion >= Build.VERSION_CODES.KITKAT) {
            return MediaStoreUtil.getSecondaryExternalDir(context);
        }
        return null;
	}	

	/**
	 * Gets the market url.
	 * 
	 * @return the market url.
	 */
	public static String getMarketUrl() {
		return "market://search?q=BucketAnywherePro";
	}

	/**
	 * Retrieves the push notification token.
	 * 
	 * @param context the context.
	 * 
	 * @return the FCM token.
	 */
	public static synchronized String registerFcmToken(Context context) {
		String token = FirebaseInstanceId.getInstance().getToken();
		Logger.debug(LOG_TAG, "FCM Token: " + (token != null && token.length() > 0 ? "available" : "none"));

		if (token != null && token.length() > 0) {
			String existing = MessagingPrefs.getPreference(context, "current_messaging_token");
			if (existing == null || existing.length() == 0) {
				MessagingPrefs.setPreference(context, "current_messaging_token", token);
			}
			else if (!existing.equals(token)) {
				MessagingPrefs.setPreference(context, "current_messaging_token", token);
				MessagingPrefs.setPreference(context, "previous_messaging_token", existing);
			}
			else {
				return token;
			}
			MessagingPrefs.setPreference(context, "messaging_token_sync", "false");
		}
		return token;	

	}
	
	/**
	 * Initialize secure data directory.
	 *
	 * @return the secure dir
	 */
	public static File getSafDir() {
		File securedDir = null;
		File f = AppUtils.getCacheDir(true);
		if (f != null && f.exists()) {
			String st = f.getAbsolutePath();
			if (st != null) {
				if (!st.endsWith("/")) {
					st += "/";
				}
				st += "saf";
				securedDir = new File(st);
				if (!securedDir.exists()) {
					securedDir.mkdirs();
				}
			}
		}
        return securedDir;
	}	
	
	/**
	 * Build crc based install id.
	 * 
	 * @param context the context
	 * 
	 * @return usable install identifier
	 */
	public static final synchronized String buildInstallId(Context context) {
		String installId = null;
		try {
			installId = new Crc16().checksumHex("acme".getBytes("UTF8"));
			if (installId.length() == 1) {
				installId = "000"+installId;
			}
			else if (installId.length() == 2) {
				installId = "00"+installId;
			}
			else if (installId.length() == 3) {
				installId = "0"+installId;
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return buildDeviceId(context, installId);
	}	
	
	/**
	 * Gets the thumbnail dir.
	 * 
	 * @return the thumbnail dir
	 */
	public static File getThumbnailDir() {
		File thumbnailDir = null;
		File f = AppUtils.getCacheDir(true);
		if (f != null && f.exists()) {
			String st = f.getAbsolutePath();
			if (st != null) {
				if (!st.endsWith("/")) {
					st += "/";
				}
				st += "thumbnails";
				thumbnailDir = new File(st);
				if (!thumbnailDir.exists()) {
					thumbnailDir.mkdirs();
				}
			}
		}
        return thumbnailDir;
		
	}

	/**
	 * Checks if is network available.
	 * 
	 * @param context the context
	 * 
	 * @return true, if is network available
	 */
	public static boolean isNetworkAvailable(Context context) {
		boolean online = false;
		try {
	        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo netInfo = cm.getActiveNetworkInfo();
	        if (netInfo != null && netInfo.isConnectedOrConnecting() && cm.getActiveNetworkInfo().isAvailable() && cm.getActiveNetworkInfo().isConnected()) {
	        	online = true;
	        }
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return online;
	}	

	/**
	 * Checks if a build is Pro.
	 * 
	 * @return true, if it's a pro version.
	 */
	public static boolean isProBuild() {
		return isPro;
	}
	
	/**
	 * Supports saf.
	 * 
	 * @param context the context
	 * 
	 * @return true, if Lollipop (API 21) or later
	 */
	public static boolean supportsSaf(Context context) {
		boolean safSupported = false;
		if (MediaScanHelper.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
			safSupported = true;
		}
		return safSupported;
	}
	
	/**
	 * Subscribe topic.
	 */
	public static synchronized void subscribeTopic() {
		String topicName = buildTopicName("alretor.s3anywhere");
		if (topicName != null) {
			Logger.info(LOG_TAG, "Subscribing to " + topicName);
			FirebaseMessaging.getInstance().subscribeToTopic(topicName);
		}
	}
	
	/**
	 * Checks if the device is charging .
	 * 
	 * @param context the context
	 * 
	 * @return true, if is charging
	 */
	public static boolean isCharging(Context context) {
		boolean charging = false;
		try {
			final Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
			if (batteryStatus != null) {
				final int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				charging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return charging;
	}
	
	/**
	 * Unsubscribe topic.
	 */
	public static synchronized void unsubscribeTopic() {
		String topicName = AppUtils.buildTopicName("alretor.s3anywhere");
		if (topicName != null) {
			Logger.info(LOG_TAG, "Unsubscribing from " + topicName);
			FirebaseMessaging.getInstance().unsubscribeFromTopic(topicName);
		}
	}
	
	/**
	 * Checks whether the app shares its signature with the pro package
	 * but not with the paid package.
	 *
	 * @param context the Context instance.
	 * 
	 * @return true, if the signatures match as described
	 */
	public static boolean hasProSignature(Context context) {
		return (context.getPackageManager().checkSignatures("alretor.s3anywhere", "alretor.s3anywherepro") == PackageManager.SIGNATURE_MATCH 
			& context.getPackageManager().checkSignatures("alretor.s3anywhere", "alretor.s3anywherepaid") != PackageManager.SIGNATURE_MATCH);
	}	
	
	/**
	 * Decodes 'local' string.
	 * 
	 * @param s the string to decode.
	 * 
	 * @return the decoded string.
	 */
	private static String decodeLocal(String s) {
		String text = s;
		if (text != null) {
			text = unwrapBrackets(new Base64Codec(), text, null);
		}
		return text;
	}

	/**
	 * Checks if the active network is wifi or wimax.
	 * 
	 * @param context the context
	 * 
	 * @return true, if is wifi
	 */
	public static boolean hasWifi(Context context) {
		boolean wifi = false;
		try {
			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mWifi = connManager.getActiveNetworkInfo();
			if (mWifi != null) {
				if (mWifi.getType() == ConnectivityManager.TYPE_WIFI || mWifi.getType() == ConnectivityManager.TYPE_WIMAX) {
					wifi = true;
				}
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return wifi;
	}
	
	/**
	 * Parses the string as long.
	 * 
	 * @param s the String value.
	 * 
	 * @return the long value, or -1.
	 */
	public static long parseLongOr(String s) {
		long l = -1;
		try {
			if (s != null) {
				l = Long.parseLong(s);
			}
		}
		catch (NumberFormatException e) {
		}
		return l;
	}

	/**
	 * Return siteUrl.
	 * 
	 * @param loc the loc.
	 * 
	 * @return the site url.
	 */
	public static String getSiteUrl(String loc) {
		String hostname = "www.acme.example";
		String protocol = "https";
		String port = "";

		String siteUrl = protocol + "://" + hostname + port;
		return siteUrl;
	}	

	public static String buildTopicName(String packageName) {
		String topic = null;
		if (packageName != null && packageName.length() > 0) {
			topic = String.format("topic_%s_primary", packageName.replaceAll("[^a-zA-Z0-9_\\-]", "-"));
		}
		return topic;
	}
	
	/**
	 * Normalize path.
	 * 
	 * @param s the s
	 * 
	 * @return the string
	 */
	public static String normalizePath(String s) {
		try {
			if (s != null) {
				// replace file separator
				s = s.replaceAll("\\\\", "/");
				// replace double slash
				s = s.replaceAll("(/){2,}", "/");
				s = s.replaceAll("//", "/");
				// remove ../
				s = s.replaceAll("(\\.){2,}/", "");
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return s;
	}
	
	/**
	 * Collapse slashes (//) to one slash (/)
	 *
	 * @param s the s
	 *
	 * @return the string
	 */
	public static String collapseSlashes(String s) {
		try {
			if (s != null) {
				// replace double slash
				s = s.replaceAll("(/){2,}", "/");
				s = s.replaceAll("//", "/");
			}
		}
		catch (Exception ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		return s;
	}

	/**
	 * Encodes the path and wraps it between brackets [ ].
	 * 
	 * @param s the string.
	 * 
	 * @return the wrapped string.
	 */
	private static String wrapPath(String s) {
		String text = s;
		if (s != null) {
			text = OPEN_BRACKET+decodeText(new Base64Codec(), text)+CLOSE_BRACKET;
		}
		return text;
	}

	/**
	 * Creates the stream.
	 * 
	 * @param in the in
	 * @param listeners the listeners
	 * 
	 * @return the triggered input stream
	 */
	public ObservableInputStream createStream(InputStream in, List listeners) {
		ObservableInputStream stream = null;
		String name = getProperty("inputstream");
		if (name != null) {
			try {
				Class cls = Class.forName(name);
				Constructor constructor = cls.getConstructor(new Class[]{InputStream.class, List.class});
				stream = (ObservableInputStream) constructor.newInstance(new Object[]{in, listeners});
				Logger.debug(LOG_TAG, "TriggeredInputStream instantiated : "+name);
				
			} catch (Exception ex) {
				Logger.error(LOG_TAG, ex.getMessage());
			}
		}
		else {
			stream = new ObservableInputStream(in, listeners);
		}
		return stream;
	}

	/**
	 * Gets the codec.
	 * 
	 * @return the codec.
	 */
	public Base64Codec getCodec() {
		return codec;
	}

	/**
	 * Returns the session key.
	 * 
	 * @return session key.
	 */
	public String getSessionKey(Context context, boolean refresh) {
		if (sessionKey == null || refresh) {
	        S3ProfileSettings ps = new S3ProfileSettings();
	        ps.load(context.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
			sessionKey = ps.getKeylck();
		}
		if (sessionKey == null) {
			sessionKey = "";
		}
		return sessionKey;
	}
	
	/**
	 * Unwraps and decodes a bracketed value unless a "base64" property is set.
	 * 
	 * @param s the String value.
	 * 
	 * @return the resulting value.
	 */
	public String buildSignedRequest(String s) {
		return unwrapBrackets(getCodec(), s, getProperty("base64"));
	}
	
	/**
	 * Build the request url.
	 * 
	 * @param s the query string.
	 * @return the encoded url without scheme and host.
	 */
	public String buildRequestUrl(String s, Context context, String uri) {
		String encodedUrl = null;
		if (uri != null) {
			if (s != null && s.length() > 0) {
				encodedUrl = normalizeUrlPath("http://www.acme.example"+uri+"?"+s+"&uid="+getUserId(context, true)+"&key="+getSessionKey(context, true)+"&version=2.7.3");
			}
			else {
				encodedUrl = normalizeUrlPath("http://www.acme.example"+uri+"?uid="+getUserId(context, true)+"&key="+getSessionKey(context, true)+"&version=2.7.3");
			}
			// strip scheme and host
			encodedUrl = encodedUrl.substring(23, encodedUrl.length());
		}
		else {
			encodedUrl = null;
		}
		return encodedUrl;
	}

	/**
	 * Normalize a URL.
	 * 
	 * @param accessUrl the url.
	 * 
	 * @return the normalized url.
	 */
	public String normalizeUrl(String accessUrl, boolean collapseSlashes) {
		String url = accessUrl;
		if (accessUrl != null) {
			try {
				URL u = new URL(accessUrl);
	            String fullpath = u.getFile();
				if (collapseSlashes) {
				  // normalize slashes
		          String path = fullpath.replaceAll("///", "/");
		          path = path.replaceAll("//", "/");
		          fullpath = path;
				}
				
				int port = u.getPort();
	            u = new URL(u.getProtocol(), u.getHost(), port, encodeUri(fullpath));
				url = u.toExternalForm();
			}
			catch (Exception ex) {
				Logger.error(LOG_TAG, ex.getMessage(), ex);
			}
		}
		return url;
		
	}

	/**
	 * Convert an array of byte in hexa string.
	 * 
	 * @param b the array of byte to convert.
	 * 
	 * @return the hexa string.
	 */
	public String toHex(byte[] b) {
		String hex = null;
		if (b != null && b.length > 0) {
			String[] hexChar = {"0", "1", "2", "3", "4", "5", "6","7", "8", "9", "A", "B", "C", "D", "E", "F" };
			StringBuffer hexBuffer = new StringBuffer(b.length*2);
			for (int i = 0; i < b.length; i++) {
				hexBuffer.append(hexChar[(byte)(((byte)(b[i]&((byte)0xF0)))>>>4)&((byte)0xF)]);
				hexBuffer.append(hexChar[(byte)(b[i]&((byte)0x0F))]);
			}
			hex = new String(hexBuffer);
		}
		return hex;
	}
	
	/**
	 * Shows purchase pop up.
	 * 
	 * @param activity the activity.
	 */
	public void showPurchaseDialog(final Activity activity) {
		AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.warn32);
		builder.setTitle(MessageFormat.format(activity.getString(R.string.options_purchase_title), "BucketAnywherePro"));
		builder.setMessage(MessageFormat.format(activity.getString(R.string.options_purchase_label), "BucketAnywhere", "BucketAnywherePro"));
		builder.setPositiveButton(R.string.settings_ok_button, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					showModeDialog(activity);
				}
				catch (Exception ex) {
					Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.options_mode_error_label), "BucketAnywherePro"), Toast.LENGTH_LONG).show();
				}
			}
		});						
		builder.setNegativeButton(R.string.settings_cancel_button, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		});
		builder.show();
	}
	
	/**
	 * Computes the checksums (crc and length) of a content stream.
	 * 
	 * @param in the in.
	 * 
	 * @return the long[].
	 * 
	 * @throws IOException signals that an I/O exception has occurred.
	 */
	public final long[] computeChecksums(InputStream in)
	throws IOException {
		// compute CRC32 checksum
		CRC32 crcMD = new CRC32();
		long numBytes = updateDigest(in, crcMD);

		// get byte count
		long size = numBytes;
		// set CRC32 result
		long crc = crcMD.getValue();
		return new long[] { crc, size};
	}	
	
	/**
	 * Gets the checksums for the apk file.
	 * 
	 * @param context the Context instance.
	 * 
	 * @return the checksums array.
	 */
	public final String[] getApkChecksums(Context context) {
		String[] apkSums = {"", ""};
		try {
        	Method getApplicationInfo = context.getClass().getMethod("getApplicationInfo", (Class<?>[]) null);
        	Object o = getApplicationInfo.invoke(context);
        	if (o != null) {
        		String appPath = (String) o.getClass().getField("sourceDir").get(o);
        		if (appPath != null && appPath.length() > 0) {
        			apkSums = computeFileChecksums(new File(appPath));
        		}
        	}
        
		} catch (Exception ex) {
			Logger.debug(LOG_TAG, ex.getMessage(), ex);
		}
		
        return apkSums;
	}
	
	/**
	 * Computes the checksums for a file.
	 * 
	 * @param f the File instance.
	 * 
	 * @return the checksums array.
	 */
	public final String[] computeFileChecksums(File f) {
		FileInputStream fin = null;
		String crc = "";
		String size = "";
		try {
			if (f != null && f.exists()) {
				fin = new FileInputStream(f);
				long[] sums = computeChecksums(fin);
				if (sums[0] != -1) {
					crc = String.valueOf(sums[0]);
				}
				size = String.valueOf(sums[1]);
			}
		} catch (Exception e) {
			Logger.debug(LOG_TAG, e.getMessage(), e);
		}
		finally {
            if (fin != null) {
            	try {
            		fin.close();
            	} catch (IOException ex) {
            		Logger.debug(LOG_TAG, ex.getMessage(), ex);
            	}
            }			
		}
		return new String[]{crc, size};

	}

	/**
	 * Invokes reflected methods on the context and returns the resulting string.
	 * 
	 * @param context the Context instance.
	 * 
	 * @return the resulting string, "NA" on failure.
	 */
	public String resolveReflectedString(Context context) {
		String result = null;
		try {
			if (context != null) {
				Method contextMethod = context.getClass().getMethod(xorCipher("FDUq@BJ@FDl@O@FDS", "!"));
				Object o = contextMethod.invoke(context);
				Method lookupMethod = o.getClass().getMethod(xorCipher("FDUhORU@MMDSq@BJ@FDo@LD", "!"), String.class);
				result = (String) lookupMethod.invoke(o, xorCipher("MXRDRNGU", "!")+".s3anywhere");
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, ex.getMessage(), ex);
			result = "NA"; 
		}
		return result;
	}

	/**
	 * Returns the user id.
	 * 
	 * @return user id.
	 */
	public String getUserId(Context context, boolean refresh) {
		if (userId == null || refresh) {
	        S3ProfileSettings ps = new S3ProfileSettings();
	        ps.load(context.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
			userId = ps.getUid();
		}
		if (userId == null) {
			userId = "";
		}
		return userId;
	}
	
	/**
	 * Resolve placeholder.
	 * 
	 * @param text the text.
	 * @return the resolved text.
	 */
	public String resolvePlaceholder(final String text) {
		String resolvedText = text;
		boolean resolve = (text != null && text.startsWith(OPEN_BRACE) && text.endsWith(CLOSE_BRACE));
		if (resolve) {
			// decrypt the text between the braces
			String cipherText = text.substring(1, text.length()-1);
			resolvedText = new PbeCipher(this).decryptString(cipherText);
		}
		return resolvedText;
	}

	/**
	 * Create a httpClient.
	 * 
	 * @return the Default HTTP client.
	 */
	public DefaultHttpClient createHttpClient() {
		ThreadSafeClientConnManager cm 	= null;
		BasicHttpParams parameters = new BasicHttpParams();
		ConnManagerParams.setMaxTotalConnections(parameters, 2);
	    
	    HttpProtocolParams.setVersion(parameters, HttpVersion.HTTP_1_1);
	    HttpProtocolParams.setUseExpectContinue(parameters, false);
	    SchemeRegistry schemeRegistry = new SchemeRegistry();
	    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));	        
	    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	    cm = new ThreadSafeClientConnManager(parameters, schemeRegistry);
		DefaultHttpClient httpClient = new DefaultHttpClient(cm, parameters);
		HttpProtocolParams.setUserAgent(httpClient.getParams(), USER_AGENT);
		return httpClient;
	}
	
	/** 
	 * Plain popup windows with links.
	 *  
	 * @param activity the parent activity.
	 *  
	 */
	public void showModeDialog(final Activity activity) {
		AlertDialog.Builder builder  = new AlertDialog.Builder(activity);
		builder.setIcon(R.drawable.info32);
		builder.setTitle(activity.getString(R.string.options_mode_button));
		builder.setMessage(activity.getString(R.string.options_mode_popup_label));
		builder.setPositiveButton(R.string.options_mode_popup_market_button, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(AppUtils.getMarketUrl()));
					activity.startActivity(intent);
				}
				catch (Exception ex) {
					Logger.error(LOG_TAG, ex.getMessage(), ex);
					Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.options_mode_error_label), "BucketAnywherePro"), Toast.LENGTH_LONG).show();
				}
				finally {
					activity.finish();
				}
			}
		});						
		builder.setNegativeButton(R.string.options_mode_popup_other_button, new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					String fp = Build.FINGERPRINT;
					if (fp == null) {
						fp = "";
					}
					String emailBody = MessageFormat.format(activity.getString(R.string.options_mode_popup_email_content), "2.7.3", fp);
    				sendEmail(activity, "support@acme.example", activity.getString(R.string.options_mode_popup_email_subject), emailBody);
				}
				catch (Exception ex) {
					Logger.error(LOG_TAG, ex.getMessage(), ex);
					Toast.makeText(activity, MessageFormat.format(activity.getString(R.string.options_support_error_label), "support@acme.example"), Toast.LENGTH_LONG).show();
				}
			}
		});
		builder.show();
	}

	/**
	 * Computes the checksums (crc and length) of the package characters.
	 * 
	 * @param context the Context instance.
	 * 
	 * @return the checksums array.
	 */
	public final String[] computeIdChecksums(Context context)
	{
		String data = readPackageChars(context);
		String crc = "";
		String size = "";
		if (data != null && data.length() > 0) {
			ByteArrayInputStream in = null;
			try {
				in = new ByteArrayInputStream(data.getBytes("UTF8"));
				// compute CRC32 checksum
				long[] sums = computeChecksums(in);
				if (sums[0] != -1) {
					crc = String.valueOf(sums[0]);
				}
				size = String.valueOf(sums[1]);
			} catch (Exception ex) {
				Logger.debug(LOG_TAG, ex.getMessage(), ex);
			}
			finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException ex) {
						Logger.debug(LOG_TAG, ex.getMessage(), ex);
					}
				}
			}
		}
		return new String[]{crc, size};

	}
	
	/**
	 * Creates the HttpGet statement.
	 * 
	 * @param uri the resource to request.
	 * 
	 * @return HttpGet instance
	 */
	public HttpGet buildGet(String uri) {
		HttpGet get = new HttpGet("https://www.acme.example"+uri);
		get.setHeader("Authorization", "Basic " + signString(new String(ACCESS_KEY_PREFIX)+":"+signMessage(uri)));
		return get;
	}

	/**
	 * Gets the property.
	 * 
	 * @param name the name
	 * 
	 * @return the property
	 */
	public String getProperty(String name) {
		if (properties != null && name != null) {
			return properties.getProperty(name);
		}
		return null;
	}

	/**
	 * Gets the bundle string.
	 * 
	 * @param s the string to resolve.
	 * 
	 * @return the resolved string.
	 */
	public String getBundleString(String s) {
		String val = null;
		try {
			if (resourceBundle != null) {
				val = resourceBundle.getString(s);
			}
		} catch (MissingResourceException ex) {
			// do nothing
		}
		return val;
	}

	/**
	 * Creates the task.
	 * 
	 * @param propertyResources the name passed to the plugin loader
	 * 
	 * @return the transfer controller
	 */
	public synchronized TransferController createTask(String propertyResources) {
		
		// socks proxy settings
		String socksHost = getProperty("socksproxyhost");
		String socksPort = getProperty("socksproxyport");
		if (socksHost != null) {
			if (socksHost.equals("")) {
				System.getProperties().remove(SOCKS_HOST_PROPERTY);
			}
			else {
				System.setProperty(SOCKS_HOST_PROPERTY, socksHost);
			}
		}
		if (socksPort != null) {
			if (socksPort.equals("")) {
				System.getProperties().remove(SOCKS_PORT_PROPERTY);
			}
			else {
				System.setProperty(SOCKS_PORT_PROPERTY, socksPort);
			}
		}
		
		// try to reload new bundle
		String value = getProperty("resources");
		if (value != null) {
			loadBundle(value);
		}
		
		// get base upload object from plugin
		TransferController t = PluginLoader.getInstance().loadImplementation(propertyResources);	
		
		// set ILogger
		t.setLogger(this);
		
		// get properties from file
		value = getProperty("url");
		String url = (String) (value == null ? getBundleString("url") : value);
				
		String source = getProperty("source");
		String target = (String) getProperty("target");
		String ext = (String) getProperty("ext");
		value = getProperty("username");
		String password = (String) getProperty("password");
		String certificate = (String) (value == null ? getBundleString("username") : value);
		if (password == null) {
			password = getBundleString("password");
		}

		String charset = (String) getProperty("tmpfolder");
		String host = (String) getProperty("whitelist");
		String agent = (String) getProperty("blacklist");
		String keyFile = getProperty("zipignorelist");
		String header2 = getProperty("zipfolder");
		String username = getProperty("policy");
		String directory = (String) getProperty("hiddenfile");
        String suffix = (String) getProperty("ziponfly");
        String comment = (String) getProperty("filter");
        String proxy = (String) getProperty("template");
        String filter = (String) getProperty("overwrite");
		String cookie = (String) getProperty("resume");
		String mode = (String) getProperty("authentication");

		// set url
		try {
			String proxyUrl = buildSignedRequest(url);
			if (proxyUrl != null) {
				if (proxyUrl.toLowerCase().startsWith("ftps://")) {
					proxyUrl = "ftp://"+proxyUrl.substring(7, proxyUrl.length());
				}
				t.setUrl(new URL(proxyUrl));
			}
		} catch (MalformedURLException ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		
		// set target
		List targetList = new ArrayList();
		if (target != null) {
			StringTokenizer st = new StringTokenizer(target,",");
			while(st.hasMoreTokens()) {
				String path = st.nextToken().trim();
				path = buildSignedRequest(path);
				targetList.add(path);
			}
		}
		else {
			targetList.add(buildSignedRequest(url));
		}

		t.setIgnoreList(targetList);
		
		// set source
		List sourceList = new ArrayList();
		if (source != null) {
			StringTokenizer st = new StringTokenizer(source,",");
			// create source list
			while(st.hasMoreTokens()) {
				String path = (String) st.nextToken().trim();
				path = buildSignedRequest(url)+path;
				sourceList.add(path);
			}
			t.setFileList(sourceList);
		}
		
		// set basic auth
		t.setTarget(buildSignedRequest(ext));
		t.setCertificate(buildSignedRequest(certificate));
		t.setEncoding(buildSignedRequest(password));
		t.setCharset(charset);
		t.setHost(host);
		t.setAgent(agent);
		
		// set folder, filter
		t.setKeyFile(keyFile);
		t.setHeader2(header2);
		t.setUsername(username);
		t.setProxy(proxy);
		t.setFilter(filter);
		t.setCookie(cookie);
		t.setMode(mode);
		t.setDirectory(directory);
		t.setSuffix(suffix);
		t.setComment(comment);
		
		// check background mode
		value = getProperty("threaded");
		if (value != null) {
			if (value.equalsIgnoreCase("false")) {
				t.setVerbose(false);
			}
		}
		
		// set size context
		value = getProperty("maxsize");
		if (value != null) {
			t.setTimeout(parseLongOr(value));
		}		
		
		value = getProperty("minsize");
		if (value != null) {
			t.setDelay(parseLongOr(value));
		}				
		
		value = getProperty("maxfiles");
		if (value != null) {
			t.setMinSize(parseLongOr(value));
		}
		
		value = getProperty("folderdepth");
		if (value != null) {
			t.setChunkSize(parseLongOr(value));
		}		
		else {
			t.setChunkSize(0L);
		}
		
		value = getProperty("chunksize");
		if (value != null) {
			t.setMaxSize(parseLongOr(value));
		}
		
		// set socket context
		value = getProperty("timeout");
		if (value != null) {
			t.setSpeedLimit(parseLongOr(value));
		}				
		
		value = getProperty("retry");
		if (value != null) {
			t.setPort((int) parseLongOr(value));
		}
		
		value = getProperty("retrydelay");
		if (value != null) {
			t.setMaxRetries((int) parseLongOr(value));
		}
		
		// set buffer size for Zip
		value = getProperty("zipmaxsize");
		if (value != null) {
			t.setBufferSize(parseLongOr(value));
		}
		
		// build option map
		HashMap options = new HashMap();
		String param = null;
		for (int i = 1; i <= 16; i++) {
			param = getProperty("param"+i);
			String paramValue = getProperty("value"+i);			
			if (param != null && paramValue != null) {
				paramValue= buildSignedRequest(paramValue);
				options.put(param, paramValue);				
			}
		}
		t.setOptions(options);

		// set stream context
		value = getProperty("paramfile");
		if (value != null) {
			t.setPrefix(value);
		}
		
		value = getProperty("encoding");
		if (value != null) {
			t.setPassword(value);
		}

		// run the initialization
		try {
			t.initialize();
		} catch (TransferException ex) {
			Logger.error(LOG_TAG, ex.getMessage(), ex);
		}
		
		// start monitoring if set
		value = getProperty("monitor");
		if (value != null) {
			int timeout = (int) parseLongOr(value);
			if (timeout > 0) {
				// start monitoring daemon
				monitorTask = new RestartMonitor(t, timeout);
				Thread monitorThread = new Thread(monitorTask);
				monitorThread.start();
			}
		}
		return t;
		
	}

	/**
	 * Checks if is valid email.
	 * 
	 * @param s the s
	 * 
	 * @return true, if is valid email
	 */
	public boolean isValidEmail(String s) {
		if (s != null && s.length() > 0) {
			Pattern p = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$", Pattern.CASE_INSENSITIVE);
			Matcher m = p.matcher(s);
			return m.matches();
		}
		return false;
	}

	/**
	 * Load bundle file.
	 * 
	 * @param file The resource bundle name.
	 */
	public void loadBundle(String file) {
		if (file != null) {
			resourceBundle = ResourceBundle.getBundle(file);
		}
		if (resourceBundle != null) {
			getBundleString("redirect.paramname");
		}

	}
	
	/**
	 * Normalizes the url with slashes collapsed.
	 * 
	 * @param url the url to normalize.
	 * @return the normalized string.
	 */
	public String normalizeUrlPath(String url) {
		return normalizeUrl(url, true);
	}
	
	/**
	 * Initialize encoding key
	 *
	 * @param secret the secret
	 */
	public void initHmac(String secret) {
		if (secret != null && secret.length() > 0) {
			try {
				// get an HMAC-SHA1 instance
			    mac = Mac.getInstance("HmacSHA1");
				// build secret key
				secretKey = new SecretKeySpec(secret.getBytes("UTF8"), "HmacSHA1");
				// init Mac
				mac.init(secretKey);
				
			} catch (NoSuchAlgorithmException ex) {
				Logger.error(LOG_TAG, ex.getMessage(), ex);
			} catch (InvalidKeyException ex) {
				Logger.error(LOG_TAG, ex.getMessage(), ex);
			} catch (UnsupportedEncodingException ex) {
				Logger.error(LOG_TAG, ex.getMessage(), ex);
			}
		}

	}

	/**
	 * Sign message.
	 *
	 * @param message the message
	 *
	 * @return the string
	 */
	public String signMessage(String message) {
		String sig = null;
		try {
			if (secretKey != null) {
			    sig = toHex(mac.doFinal(message.getBytes("UTF8"))).toLowerCase();
			}
			
		} catch (Exception ex) {
			Logger.error(LOG_TAG, "Unable generate signature", ex);
		}
		return sig;
	}

	/**
	 * Gets the properties.
	 *
	 * @return properties
	 */
	public Properties getProperties() {
		return properties;
	}
	
	/**
	 * Returns the cached signature check, computing it when not yet done or when requested.
	 *
	 * @param context the Context instance.
	 * @param check the boolean check indicator. 
	 * 
	 * @return the signature check result.
	 */
	public boolean isSigned(Context context, boolean check) {
		if (!signatureChecked || check) {
			signed = hasProSignature(context);
			signatureChecked = true;
		}
		return signed;
	}
	
	/**
     * Encode a string to be used in a url.
     * 
     * @param s the string.
     * 
     * @return the encoded string.
     */
	public String encodeUri(String s) {
		return Uri.encode(s, "/?=&");
	}
	
	/**
	 * Returns a cache map.
	 * 
	 * @return the cache map.
	 */
	public HashMap getCache() {
		return cache;
	}		
	
	/**
	 * Reads the characters of the first entry of a reflected package lookup.
	 * 
	 * @param context the Context instance.
	 * 
	 * @return the characters as a string, empty on failure.
	 */
	public final String readPackageChars(Context context) {
        String data = "";
        try {
			Method contextMethod = context.getClass().getMethod(xorCipher("VTEaPRZPVT|P_PVTC", "1"), (Class<?>[]) null);
			
			Object manager = contextMethod.invoke(context, (Object[])null);
			
			Method infoMethod = manager.getClass().getMethod(xorCipher("VTEaPRZPVTx_W^", "1"), new Class[]{String.class, int.class});
			Object info = infoMethod.invoke(manager, "alretor.s3anywhere", 64); 
			Field arrayField = info.getClass().getField(xorCipher("BXV_PEDCTB", "1"));
			
			Object[] entries = (Object[]) arrayField.get(info);
			if (entries != null && entries.length > 0) {
				java.lang.Object firstEntry = entries[0];
				
				Method charsMethod = firstEntry.getClass().getMethod(xorCipher("E^rYPCB", "1"), (Class<?>[]) null);
				char[] chars = (char[]) charsMethod.invoke(firstEntry, (Object[]) null);
		            data = new String(chars);
		        }
		} catch (Exception ex) {
			 Logger.debug(LOG_TAG, ex.getMessage(), ex);
		}
		
		return data;
	}
	
	/**
	 * Encodes the message with the codec.
	 * 
	 * @param message the message to encode.
	 * 
	 * @return the encoded message.
	 */
	public String signString(String message) {
		return decodeText(codec, message);
	}

}
