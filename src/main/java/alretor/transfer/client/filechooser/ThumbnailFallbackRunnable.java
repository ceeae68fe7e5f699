package alretor.transfer.client.filechooser;

/**
 * Runnable task that runs on the main thread when no valid video thumbnail was created.
 * Shows the placeholder image on the ImageView.
 *
 */
class ThumbnailFallbackRunnable implements Runnable {
    private final VideoThumbnailTask view;
    ThumbnailFallbackRunnable(VideoThumbnailTask v) {
    	view = v;
    }
    @Override
    public void run() {
    	// Runs on the handler thread and follows the same placeholder path as a failed image load.
    	FileIconLoader.showPlaceholder(view.fileEntry, view.bitmapWidth, view.bitmapHeight, view.loadingResourceId, view.imageView, view.context, view.settings);
    }
}
