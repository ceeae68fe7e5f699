package alretor.transfer.client.filechooser;

import android.graphics.Bitmap;

/**
 * Runnable task that runs on the main thread to apply a video thumbnail to the ImageView
 *     and apply optional overlays (sync mode, check mark) via {@link FileIconLoader#applyOverlays}.
 *
 */
class ThumbnailSetter implements Runnable {
    private final VideoThumbnailTask view;
    private final Bitmap bitmap;
    ThumbnailSetter(VideoThumbnailTask v, Bitmap b) {
    	view = v;
        bitmap = b;
    }
    @Override
    public void run() {
		// The thumbnail is set first, because applyOverlays may leave the view unchanged for
		// entries without overlays.
		view.imageView.setImageBitmap(bitmap);
		FileIconLoader.applyOverlays(view.fileEntry, bitmap, view.bitmapWidth, view.bitmapHeight, view.imageView, view.context, view.settings);
    }
}
