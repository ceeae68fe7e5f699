/*
 * Requests a one-off scan of a single path through the static scanFile helper.
 */
package alretor.s3anywhere.client.scanner;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import alretor.transfer.client.util.LogHelper;

public class RegularMediaScannerConnection {
	
	private static final String TAG = RegularMediaScannerConnection.class.getName();
	
	@SuppressLint("NewApi")
	public static void scan(Context ctx, String localfilename)
	{
		try
		{
			// With null MIME types the scanner infers the type from the file extension, and the
			// callback only logs.
			MediaScannerConnection.scanFile(ctx,   new String []{localfilename}, null, new MediaScannerConnection.OnScanCompletedListener() {
				public void onScanCompleted(String path, Uri uri) {
					LogHelper.i(TAG, "Scanned " + path);
		        }
		    });
		}
		catch(Exception e)
		{
			LogHelper.e(TAG, e.getMessage(), e);
		}
	}
}
