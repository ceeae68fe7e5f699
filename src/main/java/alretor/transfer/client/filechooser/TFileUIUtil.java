/*
 * Builds the icons shown for files in a file chooser and loads images from URIs into bitmaps or
 * drawables. displayTFileIcon is the entry point: it picks a default resource, a caller-supplied
 * bitmap, an asynchronous Universal Image Loader request for images, or a background video
 * thumbnail. Every path that produces a picture ends in applyOverlaidIcons, which layers status
 * badges onto it. Each draw step copies its input into a new bitmap, draws one badge, sets the
 * result on the ImageView and returns it, so the next step builds on that copy. Apart from the
 * ImageLoader singleton there is no shared state, and the drawing calls must run on the UI thread
 * because they touch the view.
 */
package alretor.transfer.client.filechooser;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Configuration;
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
import android.media.ThumbnailUtils;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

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

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.filechooser.unified.UnifiedTFileSystem;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.transfer.client.filechooser.local.LocalTFile;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class TFileUIUtil {
	
	private static final String TAG = TFileUIUtil.class.getName();
	
	/**
	 * Draws the original through a saturation-0 color matrix onto a new ARGB_8888 bitmap of the
	 * same size, leaving the input unchanged; drawSyncMode uses it to grey out badges while the
	 * app is offline.
	 */
	public static Bitmap toGrayscale(Bitmap bmpOriginal) { 
		int height = bmpOriginal.getHeight(); 
		int width = bmpOriginal.getWidth(); 

		Bitmap bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888); 
		Canvas canvas = new Canvas(bmpGrayscale); 
		Paint paint = new Paint(); 
		ColorMatrix colorMatrix = new ColorMatrix(); 
		colorMatrix.setSaturation(0); 
		ColorMatrixColorFilter colorFilter = new ColorMatrixColorFilter(colorMatrix); 
		paint.setColorFilter(colorFilter); 
		canvas.drawBitmap(bmpOriginal, 0, 0, paint); 
		return bmpGrayscale; 
	} 	

	/**
	 * Copies bIcon into a fresh bitmap, draws the check32 resource at the top-left corner over it
	 * and shows the result. Returns null without touching the view if any argument is null, so a
	 * null coming from an earlier step in a chain makes this a no-op.
	 */
	public static Bitmap drawSelected(Bitmap bIcon, ImageView iconView, Context ctx) {
		Bitmap rIcon = null;
		if(bIcon!=null && iconView!=null && ctx!=null) {
			int w = bIcon.getWidth();
			int h = bIcon.getHeight();
			rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas rCanvas = new Canvas(rIcon);
			rCanvas.drawBitmap(bIcon, 0,0, null);
			Bitmap bCheck = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.check32);
		    rCanvas.drawBitmap(bCheck, 0, 0, new Paint(Paint.ANTI_ALIAS_FLAG));
		    iconView.setImageBitmap(rIcon);
		} 
		return rIcon;	
	}

    /**
     * Draws a badge resource in the top-right corner, inset 2 px from the top and right edges.
     * Only when scale is true and both badge sides exceed 24 is the badge forced to 24x24,
     * ignoring its aspect ratio. Example: a 36x36 badge on a 72-wide icon is scaled to 24x24 and
     * drawn at x = 72-24-2 = 46, y = 2.
     */
    public static Bitmap drawBadge(int badgeResId, Bitmap sIcon, ImageView iconView, Context ctx, boolean scale) {
        Bitmap rIcon = null;
        if(sIcon!=null && iconView!=null && ctx!=null) {
            int w = sIcon.getWidth();
            int h = sIcon.getHeight();
            rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
            Canvas rCanvas = new Canvas(rIcon);
            rCanvas.drawBitmap(sIcon, 0,0, null);
            Bitmap bSync = BitmapFactory.decodeResource(ctx.getResources(), badgeResId);
            if(bSync!=null) {
                int bw = bSync.getWidth();
                int bh = bSync.getHeight();
                if(bw>24 && bh>24 && scale) {
                    bSync = Bitmap.createScaledBitmap(bSync, 24, 24, true);
                }
                rCanvas.drawBitmap(bSync, (w-bSync.getWidth()-2), 2, new Paint(Paint.ANTI_ALIAS_FLAG));
            }
            if(iconView!=null) {
                iconView.setImageBitmap(rIcon);
            }
        }
        return rIcon;
    }

    /**
     * Unlike the other draw methods, a null iconView is accepted: the composited bitmap is still
     * built and returned, just not shown. The badge is greyed before its size is checked, then
     * shrunk to 18x18 only when scale is true and both sides exceed 18.
     */
    public static Bitmap drawSyncMode(int syncModeResId, Bitmap sIcon, ImageView iconView, Context ctx, AndroidS3Conf aS3Conf, boolean scale) {
		Bitmap rIcon = null;
		if(sIcon!=null && ctx!=null) {
			int w = sIcon.getWidth();
			int h = sIcon.getHeight();
			rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas rCanvas = new Canvas(rIcon);
			rCanvas.drawBitmap(sIcon, 0,0, null);
			Bitmap bSync = BitmapFactory.decodeResource(ctx.getResources(), syncModeResId);
			if(bSync!=null) {
				if(!Conf.isAppOnline(aS3Conf,ctx)) {
					bSync = toGrayscale(bSync);
				}
				int bw = bSync.getWidth();
				int bh = bSync.getHeight();
				if(bw>18 && bh>18 && scale) {
					bSync = Bitmap.createScaledBitmap(bSync, 18, 18, true);
				}
				// Bottom-right placement with a 3 px right margin; for a 72x72 icon and an 18x18
				// badge the badge lands at x = 72-18-3 = 51, y = 72-18 = 54.
				rCanvas.drawBitmap(bSync, (w-bSync.getWidth()-3), h-bSync.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));				
			}
			if(iconView!=null) {
				iconView.setImageBitmap(rIcon);
			}
		} 
		return rIcon;
	}
	
	/**
	 * Sync type 1 selects the target badge, 0 the source badge and 3 the exclude badge. Any other
	 * value, including 2, draws no badge but still returns and shows an unmodified copy. The badge
	 * keeps its native size and sits flush in the bottom-right corner.
	 */
	public static Bitmap drawSync(Bitmap sIcon, int syncType, ImageView iconView, Context ctx) {
		Bitmap rIcon = null;
		if(sIcon!=null && iconView!=null && ctx!=null) {
			int w = sIcon.getWidth();
			int h = sIcon.getHeight();
			rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas rCanvas = new Canvas(rIcon);
			rCanvas.drawBitmap(sIcon, 0,0, null);
			Bitmap bSync = null;
			if(syncType==1) {
				bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.synctarget18);
			} else if (syncType==0) {
				bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.syncsource18);
			} else if (syncType==3) {
				bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.syncexclude18);
			}
			if(bSync!=null) {
				rCanvas.drawBitmap(bSync, w-bSync.getWidth(), h-bSync.getHeight(), new Paint(Paint.ANTI_ALIAS_FLAG));				
			}
			if(iconView!=null) {
				iconView.setImageBitmap(rIcon);
			}
		} 
		return rIcon;
	}

	/**
	 * A badge is chosen only when unifiedFile.getType() is 0, and unifiedFile must not be null
	 * because it is dereferenced. Status 0 shows the cloud badge and 2 the sync badge. Statuses 1
	 * and 3 show the missing or warning badges only while the app is online, and the sync badge
	 * otherwise.
	 */
	public static Bitmap drawUnifiedSync(Bitmap sIcon, TFile unifiedFile, ImageView iconView, Context ctx, AndroidS3Conf aS3Conf) {
		Bitmap rIcon = null;
		if(sIcon!=null && iconView!=null && ctx!=null) {
			int w = sIcon.getWidth();
			int h = sIcon.getHeight();
			rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.ARGB_8888);
			Canvas rCanvas = new Canvas(rIcon);
			rCanvas.drawBitmap(sIcon, 0,0, null);
			Bitmap bSync = null;
			if(unifiedFile.getType()==0) {
				int unifiedSyncType = unifiedFile.getUnifiedStatus();
				if(unifiedSyncType==0) {
					bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.cloud18);
				} else if(unifiedSyncType==1) {
				    if(Conf.isAppOnline(aS3Conf,ctx)) {
                        bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.missing18);
                    } else {
                        bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sync18);
                    }
				} else if(unifiedSyncType==3) {
                    if(Conf.isAppOnline(aS3Conf,ctx)) {
					    bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.warn18);
                    } else {
                        bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sync18);
                    }
				} else if(unifiedSyncType==2) {
					bSync = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.sync18);
				}
			}
			if(bSync!=null) {
				// Bottom-left corner, raised 3 px above the bottom edge, so it does not collide
				// with drawSync's bottom-right badge.
				rCanvas.drawBitmap(bSync, 0, h-bSync.getHeight()-3, new Paint(Paint.ANTI_ALIAS_FLAG));				
			}
			if(iconView!=null) {
				iconView.setImageBitmap(rIcon);
			}
		} 
		return rIcon;
	}

	/**
	 * Decodes the URI with Universal Image Loader's BaseImageDecoder and its default downloader. A
	 * null or empty URI yields null, and any exception is logged and also yields null.
	 */
	public static Bitmap loadBitmapFromUri(String imageUri, Context ctx, boolean optimizeFootprint) {
		Bitmap ret = null;
		if(imageUri!=null && imageUri.length()>0) {
			try {
				// Load options
				BitmapFactory.Options decodingOptions = new BitmapFactory.Options();
				decodingOptions.inPurgeable = true;
				decodingOptions.inInputShareable = true;
				// A 32 KB scratch buffer handed to the platform decoder for this decode.
				decodingOptions.inTempStorage = new byte[32 * 1024]; 
				decodingOptions.inSampleSize = 1;

				ImageSize targetSize = null;
				DisplayImageOptions options = null;
				// Footprint mode decodes to RGB_565 with dithering and scales to fit a square of
				// the larger screen side; a 1080x1920 screen gives a 1920x1920 target. Otherwise
				// the target size stays null and ImageScaleType.NONE keeps the decoded size.
				if(optimizeFootprint) {
					decodingOptions.inPreferredConfig = Bitmap.Config.RGB_565; 
					decodingOptions.inDither = true; // Dithering flag 
					// Compute target size
					DisplayMetrics displayMetrics = ctx.getResources().getDisplayMetrics();
					int screenWidth = displayMetrics.widthPixels;
					int screenHeight = displayMetrics.heightPixels;
					int maxScreenSize = Math.max(screenWidth, screenHeight);
					LogHelper.d(TAG, "Max. image dimensions allowed: " + maxScreenSize + "x" +maxScreenSize);
					targetSize = new ImageSize(maxScreenSize, maxScreenSize);
					options =  new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.EXACTLY).decodingOptions(decodingOptions).build();
				} else {
					decodingOptions.inDither = false; // Dithering flag 
					options =  new DisplayImageOptions.Builder().imageScaleType(ImageScaleType.NONE).decodingOptions(decodingOptions).build();
				}
				ViewScaleType viewScaleType = ViewScaleType.CROP;
				ImageDecodingInfo decodingInfo = new ImageDecodingInfo(imageUri,imageUri, targetSize, viewScaleType, DefaultConfigurationFactory.createImageDownloader(ctx), options);
				// Decode image
				BaseImageDecoder decoder = new BaseImageDecoder(false);
				ret = decoder.decode(decodingInfo);
			} catch(Exception e) {
				LogHelper.d(TAG, e.getMessage(), e);
			}
		}	
		return ret;
	}
	
	/**
	 * Without forceCenter the decoded bitmap is wrapped directly. With it, the image is drawn
	 * centered on a w x h RGB_565 canvas filled with bgColor, or white when bgColor is null.
	 * Example: a 400x300 image on a 1080x1920 canvas is drawn at (340, 810). An image larger than
	 * the canvas gets negative offsets and is cropped equally on both sides.
	 */
	public static BitmapDrawable loadImageDrawable(String imageUri, Context ctx, boolean setRepeat, boolean optimizeFootprint, boolean forceCenter, Integer bgColor, int w, int h) {
		BitmapDrawable bd = null;
		if(imageUri!=null) {
			Bitmap bitmap = TFileUIUtil.loadBitmapFromUri(imageUri, ctx, optimizeFootprint);
			if(bitmap!=null) {
				LogHelper.d(TAG, "Image loaded (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") from " + imageUri);
				if(forceCenter) {
					// A non-positive width or height falls back to the full screen size, which
					// requires ctx.
					if(w<=0||h<=0) {
						w = ctx.getResources().getDisplayMetrics().widthPixels;
						h = ctx.getResources().getDisplayMetrics().heightPixels;
					}
					Bitmap rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
					Canvas rCanvas = new Canvas(rIcon);
					rCanvas.drawColor(bgColor==null?Color.WHITE:bgColor);
					rCanvas.drawBitmap(bitmap, (int)((w-bitmap.getWidth())/2d),  (int)((h-bitmap.getHeight())/2d), null);
					bitmap = rIcon; 
				}
				if(ctx!=null) {
					bd = new BitmapDrawable(ctx.getResources(), bitmap);				
				} else {
					bd = new BitmapDrawable(bitmap);
				}
				// Tiling makes the drawable repeat when its bounds exceed the bitmap, for example
				// as a view background.
				if(setRepeat) {
					bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}		
			}
		}
		return bd;
	}	
	
	/**
	 * The composition canvas is used only when horizontalAlignStr is non-null. "right" and "left"
	 * are matched case-insensitively, and any other value centers the image; vertical placement is
	 * always centered. Canvas size and background follow the same rules as the forceCenter
	 * overload.
	 */
	public static BitmapDrawable loadImageDrawable(String imageUri, Context ctx, boolean setRepeat, boolean optimizeFootprint, String horizontalAlignStr, boolean doScale, Integer bgColor, int w, int h) {
		BitmapDrawable bd = null;
		if(imageUri!=null) {
			Bitmap bitmap = TFileUIUtil.loadBitmapFromUri(imageUri, ctx, optimizeFootprint);
			if(bitmap!=null) {
				LogHelper.d(TAG, "Image loaded (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") from " + imageUri);
				if(horizontalAlignStr!=null) {
					if(w<=0||h<=0) {
						w = ctx.getResources().getDisplayMetrics().widthPixels;
						h = ctx.getResources().getDisplayMetrics().heightPixels;
					}
					Bitmap rIcon = Bitmap.createBitmap(w,h,Bitmap.Config.RGB_565);
					Canvas rCanvas = new Canvas(rIcon);
					rCanvas.drawColor(bgColor==null?Color.WHITE:bgColor);
					// Fits the canvas height in landscape and the canvas width otherwise, and only
					// ever shrinks. Example in portrait with w = 1080 and a 2160x1440 image: scale
					// = 0.5, newW = 1080, newH = 1080/1.5 = 720. The aspect ratio is taken before
					// scaling so the height follows the width.
					if(doScale) {
						double ar = (double)(bitmap.getWidth()*1.0)/(bitmap.getHeight());
						int orientation = ctx.getResources().getConfiguration().orientation;
						double scale = 1d;
						if(orientation==Configuration.ORIENTATION_LANDSCAPE) {
							scale = (1d*h)/bitmap.getHeight();
						} else {
							scale = (1d*w)/bitmap.getWidth();
						}
						LogHelper.d(TAG, "Scale="+scale+", Orientation="+orientation+", Display size=" + w +"x"+h);
						if(scale<1d) {
							int newW = (int)(bitmap.getWidth()*scale);
							int newH = (int)(newW/ar);
							LogHelper.d(TAG, "Image scaled (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ") to ("+newW+"x"+newH+")");
							bitmap = Bitmap.createScaledBitmap(bitmap, newW, newH, true);
						}
					}
					if(horizontalAlignStr.equalsIgnoreCase("right")) {
						rCanvas.drawBitmap(bitmap, (w-bitmap.getWidth()),  (int)((h-bitmap.getHeight())/2d), new Paint(Paint.ANTI_ALIAS_FLAG) );
					} else if(horizontalAlignStr.equalsIgnoreCase("left")) {
						rCanvas.drawBitmap(bitmap, 0,  (int)((h-bitmap.getHeight())/2d), new Paint(Paint.ANTI_ALIAS_FLAG) );
					} else {
						rCanvas.drawBitmap(bitmap, (int)((w-bitmap.getWidth())/2d),  (int)((h-bitmap.getHeight())/2d), new Paint(Paint.ANTI_ALIAS_FLAG) );
					}
					bitmap = rIcon; 
				}
				if(ctx!=null) {
					bd = new BitmapDrawable(ctx.getResources(), bitmap);				
				} else {
					bd = new BitmapDrawable(bitmap);
				}
				if(setRepeat) {
					bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				}		
			}
		}
		return bd;
	}	
	
    /***
     * Convert dp to pixels
     */
    public static int getPixelsFromDIP(int dipValue, Context ctx) {
        Resources r = ctx.getResources();
        // applyDimension multiplies by the display density and the cast truncates. Example: 72 dp
        // at density 1.33 gives 95.76, returned as 95, and 120 dp at density 2.0 gives 240.
        int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics());
        return px;
    }
	
    
	/**
	 * Does nothing when iconView is null. Files that are neither local nor in unified status 2 get
	 * the default icon. A caller bitmap with a positive size takes priority. Otherwise the MIME
	 * type decides: image/ loads asynchronously, video/ builds a thumbnail in the background, and
	 * everything else, including a missing path or MIME type, falls back to the default icon.
	 */
	public static void displayTFileIcon(final TFileSystem tfs, final TFile file, final int forcedWidth, final int forcedHeight, final Bitmap priorityBitmap, final int defaultIconResId, final ImageView iconView, final Context context) {		
		if(iconView!=null) {
			final AndroidS3Conf aS3Conf = Conf.getS3Conf(tfs);
			if(file==null || (! (file instanceof LocalTFile) && file.getUnifiedStatus()!=2)) {
				applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
			} else {
				if(priorityBitmap!=null && priorityBitmap.getWidth()>0 && priorityBitmap.getHeight()>0) { // priority to bitmap 	
					applyPriorityBitmap(file, forcedWidth, forcedHeight, priorityBitmap, iconView, context, aS3Conf);
				} else {
					String filepath = file.getAbsolutePath();
					String mimeType = file.getMimeType();
					if(mimeType!=null && filepath!=null) {
						if (mimeType.startsWith("image/")) {	
							iconView.setScaleType(ScaleType.FIT_CENTER);
							DisplayImageOptions options = new DisplayImageOptions.Builder()
																.resetViewBeforeLoading()
																.cacheInMemory()
																.cacheOnDisc()
																.showStubImage(R.drawable.loadingfileimage72)
																.bitmapConfig(Bitmap.Config.RGB_565)
																.imageScaleType(ImageScaleType.IN_SAMPLE_INT)
																.build();
							String uriPrefix = "file://";
							if(filepath.startsWith("content://")) {
								uriPrefix = "";
							}
							String uriStr = uriPrefix + file.getAbsolutePath();
							// Status 2 on a unified file system means a local mirror copy exists,
							// so the image is read from that mirror path instead of the file's own
							// path.
							if(file.getUnifiedStatus()==2 && tfs instanceof UnifiedTFileSystem) {
								String uPath = ((UnifiedTFileSystem)tfs).asMirrorLocalTFile(file).getAbsolutePath();
								uriPrefix = uPath.startsWith("content://") ? "" : "file://";
								uriStr = uriPrefix + uPath;
							}
							// Failure and cancellation both fall back to the default icon, and
							// success layers badges on the loaded bitmap. The callbacks use the
							// view handed back by the loader rather than the captured iconView.
							ImageLoader.getInstance().displayImage(uriStr,
												iconView, options, new ImageLoadingListener() {
									public void onLoadingStarted(String imageUri, View view) {
									}
									public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
										applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, (ImageView)view, context, aS3Conf);
									}
									public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
										applyOverlaidIcons(file, loadedImage, forcedWidth, forcedHeight,  (ImageView)view, context, aS3Conf);
									}						
									@Override
									public void onLoadingCancelled(String imageUri, View view) {
										applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, (ImageView)view, context, aS3Conf);
									}
								});
						} else if (mimeType.startsWith("video/")) {	
							// Clears any previous picture and shows a loading placeholder until
							// the background thumbnail arrives. The SDK 8 check matches the Froyo
							// target of applyVideoThumbnail, since ThumbnailUtils needs API 8.
							iconView.setImageBitmap(null);	
								if(Build.VERSION.SDK_INT>=8) {
									iconView.setImageBitmap(null);	
									iconView.setScaleType(ScaleType.FIT_CENTER);
									iconView.setImageResource(R.drawable.loadingfilevideo72);
									applyVideoThumbnail(tfs, file, forcedWidth, forcedHeight, defaultIconResId, iconView, context);	
								}  else {
									applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
								}
						} else {
							applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
						}
					} else {
						applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
					}						
				}
			}
		}
	}
		
	/**
	 * The Handler binds to the calling thread's Looper, so this must be called from the UI thread
	 * for the posted view updates to run there. Each call starts its own thread, which builds a
	 * MINI_KIND frame and then center-crops it to 120x72 dp.
	 */
	@TargetApi(Build.VERSION_CODES.FROYO)
	private static void applyVideoThumbnail(final TFileSystem tfs, final TFile file, final int forcedWidth, final int forcedHeight, final int defaultIconResId, final ImageView iconView, final Context context) {
		final AndroidS3Conf aS3Conf = Conf.getS3Conf(tfs);
		final Handler handler = new Handler();
		Thread thread = new Thread() {
			public void run() {
				try {		
					Bitmap tmp = null;
					if(file.getUnifiedStatus()==2 && tfs instanceof UnifiedTFileSystem) {
						tmp = ThumbnailUtils.createVideoThumbnail(((UnifiedTFileSystem)tfs).asMirrorLocalTFile(file).getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
					} else {
						tmp = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Images.Thumbnails.MINI_KIND);
					}
					if(tmp!=null && tmp.getWidth()>0 && tmp.getHeight()>0) {									
						final int THUMBNAIL_WIDTH_PX = TFileUIUtil.getPixelsFromDIP(120, context);
						final int THUMBNAIL_HEIGHT_PX = TFileUIUtil.getPixelsFromDIP(72, context);
						// OPTIONS_RECYCLE_INPUT lets extractThumbnail recycle tmp, so tmp must not
						// be used after this call.
						final Bitmap thmb = ThumbnailUtils.extractThumbnail(tmp, THUMBNAIL_WIDTH_PX, THUMBNAIL_HEIGHT_PX, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
						// If the crop comes back empty, nothing is posted and the loading
						// placeholder stays in the view.
						if(thmb!=null && thmb.getWidth()>0 && thmb.getHeight()>0) {
							// Apply thumbnail image
							handler.post(new Runnable() {
								public void run() {
									iconView.setImageBitmap(thmb);	
									applyOverlaidIcons(file, thmb, forcedWidth, forcedHeight, iconView, context, aS3Conf);	
								}
							});
						}	
					} else {
						handler.post(new Runnable() {
							public void run() {
								applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
							}
						});
					}
				} catch (Exception e) {
					handler.post(new Runnable() {
						public void run() {
							applyDefaultIcon(file, forcedWidth, forcedHeight, defaultIconResId, iconView, context, aS3Conf);
						}
					});
				}
			}		
		};
		thread.start();
	}
	
	/**
	 * Layers badges in a fixed order: the unified badge at bottom-left, then the sync badge at
	 * bottom-right, then the selection check at top-left. A sync type or unified status of -1
	 * skips that layer. Each step receives the previous step's result, so later badges draw over
	 * earlier ones. When the file is not selected and both values are -1, the view keeps whatever
	 * the caller already set.
	 */
	private static void applyOverlaidIcons(TFile file, Bitmap backgroundBitmap, int forcedWidth, int forcedHeight, ImageView iconView, Context context, AndroidS3Conf aS3Conf) {
		if(file.isSelected()) {
			if(file.getSyncType()!=-1) {
				if(file.getUnifiedStatus()!=-1) {
					drawSelected(drawSync(drawUnifiedSync(backgroundBitmap, file, iconView, context, aS3Conf), file.getSyncType(), iconView, context), iconView, context);
				} else {
					drawSelected(drawSync(backgroundBitmap, file.getSyncType(), iconView, context), iconView, context);
				}
			} else if(file.getUnifiedStatus()!=-1) {
				drawSelected(drawUnifiedSync(backgroundBitmap, file, iconView, context, aS3Conf), iconView, context);
			} else {
				drawSelected(backgroundBitmap, iconView, context);
			}
		} else {
			if(file.getSyncType()!=-1) {
				if(file.getUnifiedStatus()!=-1) {
					drawSync(drawUnifiedSync(backgroundBitmap, file, iconView, context, aS3Conf), file.getSyncType(), iconView, context);
				} else {
					drawSync(backgroundBitmap, file.getSyncType(), iconView, context);
				}
			} else if(file.getUnifiedStatus()!=-1) {
				drawUnifiedSync(backgroundBitmap, file, iconView, context, aS3Conf);
			} 
		}
	}

	/**
	 * The bitmap is shown as-is first, so something is visible even when applyOverlaidIcons adds
	 * no badges. When it does add badges, it replaces the view content with a composited copy.
	 */
	private static void applyPriorityBitmap(TFile file, int forcedWidth, int forcedHeight, Bitmap priorityBitmap, ImageView iconView, Context context, AndroidS3Conf aS3Conf) {
		iconView.setImageBitmap(null);
		iconView.setScaleType(ScaleType.FIT_CENTER);
		iconView.setImageBitmap(priorityBitmap);
		applyOverlaidIcons(file, priorityBitmap, forcedWidth, forcedHeight, iconView, context, aS3Conf);		
	}
	
	/**
	 * CENTER shows the resource unscaled. The resource is decoded a second time as a Bitmap
	 * because the overlay steps need a bitmap to copy. A null file means the plain icon only, with
	 * no badges.
	 */
	private static void applyDefaultIcon(TFile file, int forcedWidth, int forcedHeight, int defaultIconResId, ImageView iconView, Context context, AndroidS3Conf aS3Conf) {
		iconView.setScaleType(ScaleType.CENTER);
		iconView.setImageResource(defaultIconResId);	
		if(file!=null) {
			applyOverlaidIcons(file, BitmapFactory.decodeResource(context.getResources(), defaultIconResId), forcedWidth, forcedHeight, iconView, context, aS3Conf);
		}
	}

}
