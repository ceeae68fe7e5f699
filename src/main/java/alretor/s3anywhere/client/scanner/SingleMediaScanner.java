/*
 * Scans one file through its own MediaScannerConnection. The constructor connects, the connected
 * callback requests the scan, and the completion callback logs and disconnects, so the object
 * needs no further calls.
 */
package alretor.s3anywhere.client.scanner;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import alretor.transfer.client.util.LogHelper;

public class SingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG =  MediaScannerConnection.MediaScannerConnectionClient.class.getName();
	
    private MediaScannerConnection mMs;
    private String mFile;

    public SingleMediaScanner(Context context, String f) {
        mFile = f;
        mMs = new MediaScannerConnection(context, this);
        mMs.connect();
    }

    public void onMediaScannerConnected() {
        if(mMs!=null)
    		mMs.scanFile(mFile, null);
    }

    /**
     * Logs the path that was given to the constructor, not the path the scanner reports.
     */
    public void onScanCompleted(String path, Uri uri) {
    	if(mMs!=null)
    	{
    		LogHelper.i(TAG, "Scanned " + mFile);
    		mMs.disconnect();
    	}
    }
}
