/*
 * Builds a map from volume key to root folder. The primary external storage is always put under
 * "sdCard".
 */
package app.crypto;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Mounted storage volumes: "sdCard" (primary) and, when present, "externalSdCard" (removable).
 */
public class StorageVolumes {

	public static Map<String, File> getExternalVolumes(Context context) {
		// A new map is built on each call.
		Map<String, File> volumes = new HashMap<String, File>();
		volumes.put("sdCard", Environment.getExternalStorageDirectory());
		File removable = MediaStoreUtil.getSecondaryExternalDir(context);
		// The removable root is added only when MediaStoreUtil finds one.
		if (removable != null) {
			volumes.put("externalSdCard", removable);
		}
		return volumes;
	}
}
