/*
 * Scans a single file through a MediaScannerConnection that it owns. The constructor stores the
 * path and connects. The connected callback starts the scan of that path, and the completion
 * callback logs it and disconnects. The callbacks depend on connection being set, which the
 * constructor does before connecting.
 */
package alretor.s3anywhere.media;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.crypto.Logger;

public class ConnectedMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	private static final String TAG = MediaScannerConnection.MediaScannerConnectionClient.class.getName();
	
	private MediaScannerConnection connection;
	private String filePath;

	public ConnectedMediaScanner(Context context, String filePath) {
		this.filePath = filePath;
		connection = new MediaScannerConnection(context, this);
		connection.connect();
	}

	public void onMediaScannerConnected() {
		if(connection!=null){
			connection.scanFile(filePath, null);
		}
	}

	/**
	 * Logs the stored filePath rather than the path argument.
	 */
	public void onScanCompleted(String path, Uri uri) {		
		if(connection!=null){
			Logger.info(TAG, "Scanned "+filePath);
			connection.disconnect();
		}
	}

}
