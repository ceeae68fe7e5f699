/*
 * Asks the media scanner to index one path through the static MediaScannerConnection.scanFile,
 * with a listener that logs the path on completion. Exceptions are logged, not thrown.
 * MediaScanHelper routes here only when the platform level is 8 or higher, which is the level
 * where that static method appeared.
 */
package alretor.s3anywhere.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.crypto.Logger;

public class MediaFileScanner {
	
	private static final String TAG = MediaFileScanner.class.getName();
	
	static String getTag(){
		return TAG;
	}
	
	@SuppressLint("NewApi")
	public static void scanFile(Context context, String path){
        try{
        	MediaScannerConnection.OnScanCompletedListener notification = new MediaScannerConnection.OnScanCompletedListener(){

				public void onScanCompleted(String path, Uri uri) {
					Logger.info(MediaFileScanner.getTag(), "Scanned "+path);
				}
        		
        	};
            MediaScannerConnection.scanFile(context,
                    new String[] {path}, null, notification);
        }catch(Exception e){
        	Logger.error(TAG, e.getMessage(), e);
        }
	}
}
