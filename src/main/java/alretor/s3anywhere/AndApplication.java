/*
 * Runs once per process at startup, before any screen. It relaxes StrictMode VM checks, sets up
 * the shared image loader with memory and disk thumbnail caches, and then applies the stored
 * settings. Those settings cover the locale, a reset of the file listings and push-notification
 * registration. When the configuration changes, it re-applies the remembered language, so the app
 * keeps its own locale instead of the system one.
 */
package alretor.s3anywhere;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.StrictMode;

import java.io.File;
import java.util.Locale;

import com.nostra13.universalimageloader.cache.disc.impl.TotalSizeLimitedDiscCache;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.utils.StorageUtils;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileIconLoader;

/**
 * Custom application
 */
public class AndApplication extends Application {

	/**
	 * Log tag for the startup and configuration messages.
	 */
	private static final String logTag = AndApplication.class.getName();

	/**
	 * Every failure inside is caught and logged, so a bad setting never stops the application from
	 * starting.
	 */
	private void initAppSettings() {
		try {

			S3ProfileSettings settings = new S3ProfileSettings();
			SharedPreferences sharedPref = this.getSharedPreferences("s3anywhere", MODE_PRIVATE);
			settings.load(sharedPref);

			/** Initialize locale */
			AppUtils.setLocale(this, settings.getLanguage());

			/** Reset file listings */
			ChooserState.getInstance().clearListings();

			/** Notifications */
			boolean syncEnabled = true;
			// Sync counts as enabled unless the stored value is exactly "false" in any case; a
			// missing value leaves it on.
			if(settings.getNotificationOverall() != null && settings.getNotificationOverall().equalsIgnoreCase("false")) {
				syncEnabled = false;
			}

			// The token is registered whether or not sync is enabled; only the topic subscription
			// depends on it.
			AppUtils.registerFcmToken(this);

			if(syncEnabled) {
				AppUtils.subscribeTopic();
			}

		} catch (Exception e) {
			Logger.error(logTag, e.getMessage(), e);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

		super.onConfigurationChanged(newConfig);

		Locale newloc = AppUtils.getLocale(this);
		// When the new locale's language differs from the remembered one, the remembered language
		// is applied again. Nothing happens if either locale is null.
		if(newloc != null && AppUtils.currentLocale != null) {
			String newLang = newloc.getLanguage();
			String lang = AppUtils.currentLocale.getLanguage();
			Logger.debug(AndApplication.logTag, "onConfigurationChanged App : "+newLang+"/"+lang);

			if(!newLang.equalsIgnoreCase(lang)) {
				AppUtils.setLocale(this, lang);
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();

        // An empty builder installs a VM policy with no checks enabled, replacing any earlier one.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .build());

		// Preparing the image loader for use
        Context context = getApplicationContext();
        // Get thumbnail folder
        File cacheDir = AppUtils.getThumbnailDir();
        // Uses the app cache directory when the thumbnail folder is missing or was never created.
        if(cacheDir == null || !cacheDir.exists()) {
        	cacheDir = StorageUtils.getCacheDirectory(context);
        }

        // Thumbnails are limited to 120x72 dp, converted to pixels for the current screen density.
        int maxWidth = FileIconLoader.dpToPx(120, context);
        int maxHeight = FileIconLoader.dpToPx(72, context);

       	Logger.info(logTag, "Loading BucketAnywhere 2.7.3  (Density: "+getResources().getDisplayMetrics().density+" thumbnail "+maxWidth+"x"+maxHeight+")");

        ImageLoaderConfiguration.Builder builder = new ImageLoaderConfiguration.Builder(context);
        builder.memoryCacheExtraOptions(maxWidth, maxHeight);
        // 2 × 1024 × 1024 = 2,097,152 bytes of decoded bitmaps held in memory.
        builder.memoryCacheSize(2 * 1024 * 1024);
        builder.denyCacheImageMultipleSizesInMemory();
        builder.discCacheExtraOptions(maxWidth, maxHeight, Bitmap.CompressFormat.JPEG, 75, null);
        // The disk cache is capped at 50 × 1024 × 1024 = 52,428,800 bytes, with thumbnails stored
        // as JPEG at quality 75.
        builder.discCache(new TotalSizeLimitedDiscCache(cacheDir, 50 * 1024 * 1024));
        builder.threadPriority(3);
        builder.tasksProcessingOrder(QueueProcessingType.FIFO);
        ImageLoaderConfiguration config = builder.build();
        // ImageLoader must be initialized here, before any screen asks it to display an image.
        ImageLoader.getInstance().init(config);

        initAppSettings();
	}

}
