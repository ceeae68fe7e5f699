package alretor.transfer.client.util;

import android.content.Context;

import java.io.File;
import java.util.Map;

import app.crypto.StorageVolumes;

/**
 * Storage volumes under the name of this package's callers.
 */
public class ExternalStorage extends StorageVolumes {

	public static Map<String, File> getAllStorageLocations(Context ctx) {
		return getExternalVolumes(ctx);
	}
}
