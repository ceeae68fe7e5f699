package alretor.transfer.client.filechooser;

/**
 * Runnable task that runs on the main thread when creating a video thumbnail threw an exception.
 * <p>
 * Falls back to displaying the placeholder on the ImageView.
 *
 */
class ThumbnailErrorRunnable implements Runnable {
    private final VideoThumbnailTask view;
    ThumbnailErrorRunnable(VideoThumbnailTask v) {
    	view = v;
    }
    @Override
    public void run() {
    	// This gives the same result as the no-thumbnail case. The exception itself is not
    	// reported.
    	FileIconLoader.showPlaceholder(view.fileEntry, view.bitmapWidth, view.bitmapHeight, view.loadingResourceId, view.imageView, view.context, view.settings);
    }
}
