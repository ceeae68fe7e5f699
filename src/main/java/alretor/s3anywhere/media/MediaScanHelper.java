/*
 * Chooses a media-scan route by platform level. sdkVersion is read once at class load, by
 * reflection on Build.VERSION: first the int SDK_INT, then the older string SDK, else -1. Levels
 * below 8 use the connection-based ConnectedMediaScanner, and higher levels use MediaFileScanner.
 * Exceptions during the scan are logged.
 */
package alretor.s3anywhere.media;

import android.content.Context;

import app.crypto.Logger;

import java.lang.reflect.Field;

import alretor.transfer.client.filechooser.FileEntry;

public class MediaScanHelper {
	private static final String TAG = MediaScanHelper.class.getName();
	
	public static int sdkVersion = -1;
	
	static{
		try{
			Class screen = Class.forName("android.os.Build$VERSION");
			Field f = screen.getField("SDK_INT");
			sdkVersion = f.getInt(f);
		}catch(Exception e1){
			try{
				Class screen = Class.forName("android.os.Build$VERSION");
				Field f = screen.getField("SDK");
				sdkVersion = Integer.parseInt((String)f.get(f));
			}catch(Exception e2){
				sdkVersion = -1;
			}
		}
	}
	
	public static void scanFile(Context context, FileEntry fentry){
		try{
			// An unknown level (-1) also takes the connection-based route.
			if(MediaScanHelper.sdkVersion < 8){
				ConnectedMediaScanner scanner = new ConnectedMediaScanner(context, fentry.getAbsolutePath());
			}else{
				MediaFileScanner.scanFile(context, fentry.getAbsolutePath());
			}
		}catch(Exception e){
			Logger.error(TAG, e.getMessage(), e);
		}
	}
	
}
