package alretor.transfer.client.filechooser;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Handler;
import android.provider.MediaStore;
import android.widget.ImageView;

import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;

/**
 * Background thread that generates a video thumbnail using {@link ThumbnailUtils#createVideoThumbnail(String, int)}.
 *
 * <p>For entries in state 2 of a composite file system, the local file path is used.
 * On success, posts a task to set the thumbnail on the main thread.
 * On failure or invalid content, falls back to a placeholder image.
 *
 * <p>Used on API versions >= {@code FROYO} (Android 2.2).
 *
 */
final class VideoThumbnailTask extends Thread {
    /**
     * These fields are package-visible so that the posted runnables can read them on the handler
     * thread. All of them are set once, in the constructor.
     */
    final FileEntry fileEntry;
    final FileSystem fileSystem;
    final int bitmapWidth, bitmapHeight, loadingResourceId;
    final Context context;
    final ImageView imageView;
    final Handler handler;
    final S3ProfileSettings settings;

    VideoThumbnailTask(FileEntry fileEntry, FileSystem fileSystem, Context context, Handler handler, ImageView imageView, int bitmapWidth, int bitmapHeight, S3ProfileSettings settings, int loadingResourceId) {
        this.fileEntry = fileEntry;
        this.fileSystem = fileSystem;
        this.context = context;
        this.handler = handler;
        this.imageView = imageView;
        this.bitmapWidth = bitmapWidth;
        this.bitmapHeight = bitmapHeight;
        this.settings = settings;
        this.loadingResourceId = loadingResourceId;
    }

    @Override  // Runs in alternative thread (not main/UI)
    public void run() {
		try {
	    	String filePath = fileEntry.getAbsolutePath();
    		// This uses the same local-file rule as the image path in
    		// FileIconLoader.loadThumbnail.
    		if (fileEntry.getUnifiedStatus()==2 && fileSystem instanceof CompositeFileSystem){
    			filePath = ((CompositeFileSystem) fileSystem).toLocalFile(fileEntry).getAbsolutePath();
    		}
	    	
	        Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(filePath, MediaStore.Video.Thumbnails.MINI_KIND);
			if (bitmap==null || bitmap.getWidth()<=0 || bitmap.getHeight()<=0){
				Runnable fallback = new ThumbnailFallbackRunnable(this);
				handler.post(fallback ); // we pass the UI thread object our Runnable
			}else{
				// The frame is cropped to 120x72 dp, which is 240x144 px at density 2.
				// OPTIONS_RECYCLE_INPUT recycles bitmap, so it must not be used afterwards.
				Bitmap thumbnail = ThumbnailUtils.extractThumbnail(bitmap, FileIconLoader.dpToPx(120, context) , FileIconLoader.dpToPx(72, context), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
		        // If extraction yields nothing usable, nothing is posted and the loading image
		        // stays.
		        if (thumbnail!=null && thumbnail.getWidth()>0 && thumbnail.getHeight()>0){
					Runnable update = new ThumbnailSetter(this, thumbnail);
					handler.post(update ); // we pass the UI thread object our Runnable
		        }
			}
		} catch (Exception ex) {
			// Any exception still posts to the handler, because views may only be changed on that
			// thread.
			Runnable fallback = new ThumbnailErrorRunnable(this);
			handler.post(fallback ); // we pass the UI thread object our Runnable
		}
    }
}
