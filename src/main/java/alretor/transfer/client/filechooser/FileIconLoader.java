package alretor.transfer.client.filechooser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DefaultConfigurationFactory;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.assist.ViewScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;
import com.nostra13.universalimageloader.core.decode.ImageDecodingInfo;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

/**
 * Handles the loading of file icons and image thumbnails within the application.
 *
 * This class provides methods for:
 * <ul>
 *   <li>Decoding and processing images (including downsampling for memory efficiency)</li>
 *   <li>Creating composite icons with overlays (sync mode, status, check mark)</li>
 *   <li>Generating video thumbnails on supported API levels</li>
 *   <li>Displaying placeholder icons based on file type and state</li>
 * </ul>
 */
public class FileIconLoader {
	private static final String LOG_TAG = "alretor.transfer.client.filechooser.p";

	/**
	 * Converts a dp value to pixels using the current display metrics.
	 * @param px value in dp to convert
	 * @param context Context for display metrics
	 * @return Converted value in pixels
	 */
	public static int dpToPx(int px, Context context) {

		Resources r = context.getResources();
		// The parameter holds dp despite its name. The float result is truncated, not rounded: 3
		// dp at density 1.5 gives 4.5 and returns 4; 24 dp at density 2.0 returns 48.
		float px2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, px, r.getDisplayMetrics());
		return (int) px2;
	}

	/**
	 * Calculates the resource ID for the status icon corresponding to a file entry's state.
	 * <p>
	 * Only entries of type 0 get a status icon; for states 1 and 3 the icon also depends on
	 * a check made with the profile settings.
	 *
	 * @param fileEntry the FileEntry instance to check state
	 * @param context Android context for resource resolution
	 * @param settings profile settings used for the check
	 * @return resource ID of the status icon to display, or -1 if not applicable
	 */
	public static int statusIconResource(FileEntry fileEntry, Context context, S3ProfileSettings settings) {
		// -1 means no status icon. It is returned for entries whose type is not 0 and for child
		// counts outside 0 to 3.
		int icon = -1;
		if (fileEntry.getType() == 0) {
			int count = fileEntry.getUnifiedStatus();
			if (count == 0) {
				icon = R.drawable.oldcloud18;
			} else if (count == 1) {
				// States 1 and 3 show sync18 when this check fails, which is the same icon that
				// state 2 always gets.
				if (AppUtils.isOnlineAndNetwork(settings, context)) {
					icon = R.drawable.missing18;
				} else {
					icon = R.drawable.sync18;
				}
			} else if (count == 3) {
				if (AppUtils.isOnlineAndNetwork(settings, context)) {
					icon = R.drawable.warn18;
				} else {
					icon = R.drawable.sync18;
				}
			} else if (count == 2) {
				icon = R.drawable.sync18;
			}
		}
		return icon;
	}

    /**
     * Draws a small icon near the top right corner of a copy of the base bitmap and applies it to an ImageView.
     *
     * @param iconResId resource ID of small corner icon
     * @param baseBitmap base bitmap to overlay on
     * @param imageView target ImageView
     * @param context Android context for resource resolution
     * @param downscale if true, downscale the icon to a fixed size (24x24)
     * @return The final composed Bitmap (or null if input is invalid)
     */
    public static Bitmap drawCornerIcon(int iconResId, Bitmap baseBitmap, ImageView imageView,
                                        Context context , boolean downscale) {
        Bitmap resultBitmap = null;
        if (baseBitmap != null && imageView != null && context != null) {
            int widthBase = baseBitmap.getWidth();
            int heightBase = baseBitmap.getHeight();
            // The result is a fresh ARGB_8888 copy, so baseBitmap itself is never drawn on and the
            // corner icon can keep its transparency.
            resultBitmap = Bitmap.createBitmap(widthBase, heightBase, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(baseBitmap, 0f, 0f, null);
            android.graphics.Bitmap iconBitmap = BitmapFactory.decodeResource( context.getResources(), iconResId);
            if (iconBitmap != null) {
                int widthOverlay = iconBitmap.getWidth();
                int heightOverlay = iconBitmap.getHeight();
                // Downscaling needs the flag and both sides above 24 px. A 32x20 icon stays at its
                // decoded size. A scaled icon is forced to exactly 24x24, whatever its aspect
                // ratio.
                if (widthOverlay > 24 && heightOverlay > 24 && downscale) {
                    iconBitmap = android.graphics.Bitmap.createScaledBitmap(iconBitmap, 24, 24, true);
                }
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // This leaves a 2 px margin at the top and right. With a 72 px wide base and a 24
                // px icon, x is 72 - 24 - 2 = 46. An icon wider than the base gets a negative x
                // and is clipped on the left.
                canvas.drawBitmap(iconBitmap, widthBase - iconBitmap.getWidth() - 2, 2f, paint); // Top right corner
            }
            if (imageView != null) {
                imageView.setImageBitmap(resultBitmap);
            }
        }
        return resultBitmap;
    }

    /**
     * Converts the given bitmap to grayscale by stripping its color channels.
     * This uses a color matrix filter with saturation set to 0.
     *
     * @param source the bitmap to convert (must not be null)
     * @return a new bitmap containing the grayscale version
     */
    public static Bitmap toGrayscale(Bitmap source) {
    	// source must not be null. The result is always ARGB_8888, whatever the source config.
    	int height = source.getHeight();
        Bitmap result = Bitmap.createBitmap(
                source.getWidth(), height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 turns each pixel into a weighted gray of its RGB values and leaves alpha
        // unchanged.
        matrix.setSaturation(0); // grayscale
        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        paint.setColorFilter(filter);
        canvas.drawBitmap(source, 0, 0, paint);
        return result;
    }

    //Icon overlays

    /**
     * Draws a synchronization mode overlay (1: target, 0: source, 3: exclude) on a bitmap.
     *
     * @param baseBitmap base bitmap to overlay on
     * @param syncMode synchronization mode
     * @param imageView target ImageView
     * @param context Android context
     * @return the final composed Bitmap, or null if input is invalid
     */
    public static Bitmap drawSyncModeOverlay(Bitmap baseBitmap, int syncMode, ImageView imageView,
                                             Context context) {
        Bitmap resultBitmap = null;
        if (baseBitmap != null && imageView != null && context != null) {
            int width = baseBitmap.getWidth();
            int height = baseBitmap.getHeight();
            resultBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(baseBitmap, 0f, 0f, null);
            Bitmap overlayBitmap = null;
            // Sync modes other than 1, 0 and 3 draw no overlay, but the plain copy is still
            // returned and set on the view.
            if (syncMode == 1) {
                overlayBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.synctarget18);
            } else if (syncMode == 0) {
                overlayBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.syncsource18);
            } else if (syncMode == 3) {
                overlayBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.syncexclude18);
            }
            if (overlayBitmap != null) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The overlay sits flush in the bottom right corner with no margin. A 72x72 base
                // with a 24x24 overlay puts it at (48, 48).
                canvas.drawBitmap(overlayBitmap, width - overlayBitmap.getWidth(), height - overlayBitmap.getHeight(), paint); // Bottom right corner
            }
            if (imageView != null) {
                imageView.setImageBitmap(resultBitmap);
            }
        }
        return resultBitmap;
    }

    /**
     * Draws a checkmark overlay on top of the given bitmap, and sets it to the specified ImageView.
     *
     * @param baseBitmap base bitmap to overlay on
     * @param imageView target ImageView
     * @param context Android context
     * @return the final composed Bitmap, or null if input is invalid
     */
    public static Bitmap drawCheckOverlay(Bitmap baseBitmap, ImageView imageView, Context context) {
        Bitmap resultBitmap = null;
        if (baseBitmap != null && imageView != null && context != null) {
            resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(baseBitmap, 0f, 0f, null);
            // check32 is drawn at its decoded size in the top left corner, the same corner
            // drawBadge uses, with no scaling.
            Bitmap overlayBitmap = BitmapFactory.decodeResource( context.getResources(), R.drawable.check32);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            canvas.drawBitmap(overlayBitmap, 0f, 0f, paint);
            imageView.setImageBitmap(resultBitmap);
        }
        return resultBitmap;
    }

    /**
     * Copies the passed bitmap into a new ARGB_8888 bitmap and sets the copy on the ImageView.
     *
     * @param baseBitmap base bitmap to copy
     * @param imageView target ImageView
     * @param context Android context
     * @param settings S3ProfileSettings
     * @return the copied Bitmap, or null if input is invalid
     */
    public static Bitmap setBitmapCopy(Bitmap baseBitmap, FileEntry fileEntry, ImageView imageView,
                                       Context context, S3ProfileSettings settings) {
        Bitmap resultBitmap = null;
        if (baseBitmap != null && imageView != null && context != null) {
            // The view always gets a new bitmap, and the caller's bitmap is left untouched.
            resultBitmap = Bitmap.createBitmap(baseBitmap.getWidth(), baseBitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(baseBitmap, 0f, 0f, null);
            if (imageView != null) {
                imageView.setImageBitmap(resultBitmap);
            }
        }
        return resultBitmap;
    }

    /**
     * Decodes an image file at the given path into a Bitmap.
     * Optionally scales the image to the larger screen dimension if the downSample flag is enabled.
     *
     * @param srcFilePath absolute path of the image file
     * @param context     Android context for accessing display metrics
     * @param downSample  if true, the image will be scaled to fit device resolution
     * @return decoded Bitmap, or null if decoding fails
     */
    public static Bitmap decodeImage(String srcFilePath, Context context, boolean downSample) {

    	Bitmap m = null;
    	// A null or empty path returns null without trying to decode.
    	if (srcFilePath!=null && srcFilePath.length()>0){
    		
    		try{
	    		BitmapFactory.Options options = new BitmapFactory.Options();
	    		options.inPurgeable = true;
	    		options.inInputShareable = true;
	    		// This is a 32 KB scratch buffer reused while decoding.
	    		options.inTempStorage = new byte[32 * 1024];
	    		options.inSampleSize = 1;
	    
	            ImageScaleType scaleType = null;
	            ImageSize m_para = null;
	    		if(downSample){
	                // RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha. Dithering
	                // reduces the banding that this lower colour depth causes.
	                options.inPreferredConfig = Bitmap.Config.RGB_565;
	                options.inDither = true;
					DisplayMetrics metrics = context.getResources().getDisplayMetrics();
					// Both bounds are set to the longer screen side: a 1080x1920 screen gives
					// 1920x1920.
					int max = Math.max(metrics.widthPixels, metrics.heightPixels);
					Logger.debug(LOG_TAG,  "Max. image dimensions allowed: " + max + "x" + max);
					m_para = new ImageSize(max, max);
					scaleType = ImageScaleType.EXACTLY;
	
	    		}else {
	                options.inDither = false;
	                scaleType = ImageScaleType.NONE;
	    		}
	
	            DisplayImageOptions.Builder m_builder = new DisplayImageOptions.Builder();
	            m_builder.imageScaleType(scaleType);
	            m_builder.decodingOptions(options);
	            DisplayImageOptions m_opts = m_builder.build();
	
	            BaseImageDecoder imgDecoder = new BaseImageDecoder(false);
				String m_uri = srcFilePath;
	            ImageDecodingInfo m_req = new ImageDecodingInfo(m_uri, m_uri, m_para, ViewScaleType.CROP, DefaultConfigurationFactory.createImageDownloader(context), m_opts);
	        	m = imgDecoder.decode(m_req);
    		
    		} catch (Exception e) {
    			// Any failure is only logged, so callers see null just as they do for an empty
    			// path.
    			Logger.debug(LOG_TAG, e.getMessage(), e);
    		}
    	}
    	return m;
    }
    
    /**
     * Decodes the image from the given file path into a background drawable.
     *
     * @param srcFilePath absolute path of the image file
     * @param context     Android context for accessing resources
     * @param tile        if true, the image will be tiled
     * @param downSample  if true, the image will be scaled to fit device resolution
     * @param containsView if true, the image will be centered on a canvas of specified size
     * @param backgroundColor optional background color of the canvas (white if null)
     * @param canvasWidth width of the canvas if containsView is true
     * @param canvasHeight height of the canvas if containsView is true
     * @return decoded Drawable, or null if decoding fails
     */
    public static BitmapDrawable loadDrawable(String srcFilePath, Context context, boolean tile, boolean downSample, 
    		boolean containsView, Integer backgroundColor, int canvasWidth, int canvasHeight){

    	BitmapDrawable bg = null;
        // Only null is rejected here. An empty path yields null from decodeImage.
        if (srcFilePath!=null){
			Bitmap m = decodeImage(srcFilePath, context, downSample);
			if (m!=null){
				Logger.debug(LOG_TAG,  "Image loaded (" + m.getWidth() + "x" + m.getHeight() + ") from " + srcFilePath);
				if (containsView){
					Bitmap srcMap = m;
					// A non-positive width or height falls back to the full screen size.
					if(canvasWidth<=0 || canvasHeight<=0){
						DisplayMetrics metrics = context.getResources().getDisplayMetrics();
						canvasWidth = metrics.widthPixels;
						canvasHeight = metrics.heightPixels;
					}
					// The RGB_565 canvas has no alpha, so transparent areas of the image end up
					// showing bkColor.
					m = Bitmap.createBitmap(canvasWidth, canvasHeight, Bitmap.Config.RGB_565);
					Canvas canvas = new Canvas(m);
					int bkColor = (backgroundColor==null  ? Color.WHITE : backgroundColor);
					canvas.drawColor(bkColor);
					// The image is centred with integer division. If it is larger than the canvas,
					// the offset goes negative and it is cropped evenly: a 1200x800 image on a
					// 1080x1920 canvas is drawn at (-60, 560).
					canvas.drawBitmap(srcMap, (int)((canvasWidth - srcMap.getWidth()) / 2) , (int)((canvasHeight - srcMap.getHeight()) / 2),  null);
				}
		    	if (context!=null){
					bg = new BitmapDrawable(context.getResources(), m);
		    	}else{
					bg = new BitmapDrawable(m);
		    	}
				if (tile){
					bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}
			}
    	}
    	return bg;
    }
    
    static void showPlaceholder(FileEntry fileEntry,  final int bitmapWidth, final int bitmapHeight, int loadingResourceId, ImageView imageView, Context context, S3ProfileSettings settings) {
        // CENTER shows the placeholder at its own size without scaling.
        imageView.setScaleType(ImageView.ScaleType.CENTER);
        imageView.setImageResource(loadingResourceId);
        // The resource is decoded again as a bitmap so overlays can be drawn over it.
        // applyOverlays may replace the image set just above.
        Bitmap m = BitmapFactory.decodeResource( context.getResources(), loadingResourceId);
        if (fileEntry != null){
        	applyOverlays(fileEntry,m,  bitmapWidth, bitmapHeight, imageView, context, settings);
        }
    }
    
    private static void showBitmap(FileEntry fileEntry,  final int bitmapWidth, final int bitmapHeight, Bitmap bMap, ImageView imageView, Context context, S3ProfileSettings settings) {
        imageView.setImageBitmap(null);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageBitmap(bMap);
        applyOverlays(fileEntry,bMap,  bitmapWidth, bitmapHeight, imageView, context, settings);
    }

    /**
     * Every overlay helper sets its result on the view, so the last call decides what is shown.
     * bMap is reassigned so each overlay stacks on the previous result. Child count -1 skips the
     * plain copy step.
     */
    static void applyOverlays(FileEntry fileEntry, Bitmap bMap, final int bitmapWidth, final int bitmapHeight, ImageView imageView, Context context, S3ProfileSettings settings) {
        if (fileEntry.isSelected()){
        	if (fileEntry.getSyncType()!=-1){
            	if (fileEntry.getUnifiedStatus()!=-1){
            		bMap = setBitmapCopy(bMap,fileEntry, imageView, context, settings);
            	}
                bMap = drawSyncModeOverlay(bMap, fileEntry.getSyncType(), imageView, context);
                // The check mark is drawn last so it stays above the sync mode overlay.
                drawCheckOverlay(bMap, imageView, context);
            }else if (fileEntry.getUnifiedStatus()==-1){
                drawCheckOverlay(bMap, imageView, context);
            }else{
            	bMap = setBitmapCopy(bMap,fileEntry, imageView, context, settings);
                drawCheckOverlay(bMap, imageView, context);
            }
    	}else{
    		if (fileEntry.getSyncType()!=-1){
            	if (fileEntry.getUnifiedStatus()!=-1){
            		bMap = setBitmapCopy(bMap,fileEntry, imageView, context, settings);
            	}
                drawSyncModeOverlay(bMap, fileEntry.getSyncType(), imageView, context);
            }else if (fileEntry.getUnifiedStatus()!=-1){
            	bMap = setBitmapCopy(bMap,fileEntry, imageView, context, settings);
            }
    	}
    }

    /**
     * Draws a small badge icon near the top left corner of a copy of the base bitmap.
     *
     * @param baseBitmap base bitmap to overlay on
     * @param iconResId resource ID of small corner icon
     * @param imageView target ImageView
     * @param context Android context
     * @param downScale if true, downscale the icon to a fixed size
     * @return the final composed Bitmap, or null if input is invalid
     */
    public static Bitmap drawBadge(int iconResId, Bitmap baseBitmap, ImageView imageView,
                                   Context context, boolean downScale) {
        Bitmap resultBitmap = null;
        if (baseBitmap != null && imageView != null && context != null) {
            int widthBase = baseBitmap.getWidth();
            int heightBase = baseBitmap.getHeight();
            resultBitmap = Bitmap.createBitmap(widthBase, heightBase, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(resultBitmap);
            canvas.drawBitmap(baseBitmap, 0f, 0f, null);
            android.graphics.Bitmap iconBitmap = BitmapFactory.decodeResource( context.getResources(), iconResId);
            if (iconBitmap != null) {
                int widthOverlay = iconBitmap.getWidth();
                int heightOverlay = iconBitmap.getHeight();
                if (widthOverlay > 24 && heightOverlay > 24 && downScale) {
                    iconBitmap = android.graphics.Bitmap.createScaledBitmap(iconBitmap, 24, 24, true);
                }
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                canvas.drawBitmap(iconBitmap, 2f, 2f, paint); // Top left corner
            }
            if (imageView != null) {
                imageView.setImageBitmap(resultBitmap);
            }
        }
        return resultBitmap;
    }

    /**
     * Loads a thumbnail for the given file entry.
     * Depending on the entry type and configuration, the thumbnail may be:
     * <ul>
     *   <li>A precomputed bitmap</li>
     *   <li>An image loaded asynchronously by the image loader</li>
     *   <li>A video frame (on API level 8 and above)</li>
     *   <li>A fallback placeholder bitmap</li>
     * </ul>
     * File attributes are passed on to draw overlays like synchronization/selected mode.
     *
     * @param fileSystem the file system the entry belongs to
     * @param fileEntry the FileEntry instance to load the thumbnail for
     * @param bitmapWidth width passed on to the overlay handling
     * @param bitmapHeight height passed on to the overlay handling
     * @param bMap optional pre-decoded Bitmap (can be null)
     * @param loadingResourceId resource ID of the placeholder icon
     * @param imageView the target ImageView to display the thumbnail
     * @param context Android context
     */
    public static void loadThumbnail(FileSystem fileSystem, FileEntry fileEntry, final int bitmapWidth, final int bitmapHeight, Bitmap bMap, int loadingResourceId, ImageView imageView, Context context) {

		// Without a view there is nothing to update, so the call returns silently.
		if (imageView==null){ return;}
    	S3ProfileSettings settings = AppUtils.toS3Design(fileSystem);

        // Only storage entries and entries in state 2 go on to real thumbnails. All other entries
        // get the placeholder.
        if (fileEntry == null || !(
        		fileEntry instanceof LocalFileEntry || 
        		fileEntry.getUnifiedStatus()==2)){
        	showPlaceholder(fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, imageView, context, settings);

        }else if (bMap!=null && bMap.getWidth()>0 && bMap.getHeight()>0){
        	showBitmap(fileEntry, bitmapWidth, bitmapHeight, bMap, imageView, context, settings);
            
        }else{
            String fileUri = fileEntry.getAbsolutePath();
            // The value of getMimeType() is matched against MIME prefixes here. If it is null,
            // or is neither image/ nor video/, the entry gets the placeholder.
            String mimeType = fileEntry.getMimeType();
            if (mimeType!=null && fileUri!=null){
                if(mimeType.startsWith("image/")) {
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
                    builder.resetViewBeforeLoading();
                    builder.cacheInMemory();
                    builder.cacheOnDisc();
                    builder.showStubImage(R.drawable.loadingfileimage72);
                    builder.bitmapConfig(Bitmap.Config.RGB_565);
                    builder.imageScaleType(ImageScaleType.IN_SAMPLE_INT);
                    DisplayImageOptions options = builder.build();
                    String prefix = "";
                    if (!fileUri.startsWith("content://")){
                    	prefix = "file://";
                    } 

            		String imageUri = prefix + fileEntry.getAbsolutePath();
            		// For state 2 entries of a composite file system, the local file's path
            		// replaces the entry's own path.
            		if (fileEntry.getUnifiedStatus()==2 && fileSystem instanceof CompositeFileSystem){
            			String uriStr = ((CompositeFileSystem) fileSystem).toLocalFile(fileEntry).getAbsolutePath();
                        // A plain local path gets the file scheme
                        imageUri = (!uriStr.startsWith("content://") ? "file://" : "") + uriStr;
            		}

                    // Of the four methods below, two fall back to the placeholder, one adds
                    // overlays to the bitmap it receives, and one does nothing. Each one casts the
                    // view it is handed back to ImageView.
                    ImageLoader.getInstance().displayImage(imageUri, imageView, options, new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String uri, View view) {
                			//Nothing to do
                        }
                        @Override
                        public void onLoadingFailed(String uri, View view, FailReason failReason) {
                        	showPlaceholder(fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, (ImageView)view, context, settings);
                        }
                        @Override
                        public void onLoadingComplete(String uri, View view, Bitmap loadedImage) {
                        	applyOverlays(fileEntry,loadedImage,  bitmapWidth, bitmapHeight, (ImageView)view, context, settings);
                        }
                        @Override
                        public void onLoadingCancelled(String uri, View view) {
                        	showPlaceholder(fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, (ImageView)view, context, settings);
                        }
                    });
                    
                } else if(mimeType.startsWith("video/")) {
                    imageView.setImageBitmap(null);
                    // ThumbnailUtils only exists from API 8 (FROYO) onwards.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                        
                        imageView.setImageBitmap(null);
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        // The loading image stays on screen until the background thread posts
                        // either a thumbnail or a placeholder.
                        imageView.setImageResource(R.drawable.loadingfilevideo72);
                        
                        startVideoThumbnail(fileSystem, fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, imageView, context);
                    } else {
                        //Video thumbnails need API 8 or above
                        showPlaceholder(fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, imageView, context, settings);
                    }
                }else{
                	showPlaceholder(fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, imageView, context, settings);
                }
            }else{
            	showPlaceholder(fileEntry, bitmapWidth, bitmapHeight, loadingResourceId, imageView, context, settings);
            }
        }
    }
    
    /**
     * The annotation only silences lint. Callers must still check the SDK level, as loadThumbnail
     * does.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
	private static void startVideoThumbnail(FileSystem fileSystem, FileEntry fileEntry, final int bitmapWidth, final int bitmapHeight, int loadingResourceId, ImageView imageView, Context context) {

    	S3ProfileSettings settings = AppUtils.toS3Design(fileSystem);

        // The Handler binds to the calling thread's Looper. This must run on the main thread so
        // that the posted runnables can touch the view.
        final Handler handler = new Handler();
        // Each call starts a new thread.
        new VideoThumbnailTask(fileEntry, fileSystem, context, handler, imageView, bitmapWidth, bitmapHeight, settings, loadingResourceId).start();
    }
    
}
