package app.crypto;

import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Storage access helpers: persisted folder grants of the system folder picker and the secondary
 * external storage.
 */
public class MediaStoreUtil {

	private static final String TAG = MediaStoreUtil.class.getName();

	/**
	 * Keeps the read and write grant of a picked folder across restarts.
	 */
	public static void persistUriPermission(Context context, Uri uri) {
		try {
			context.getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
	}

	/**
	 * True when a persisted write grant covers the given URI.
	 */
	public static boolean hasPersistedWritePermission(Context context, Uri uri) {
		for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
			if (permission.isWritePermission() && uri.toString().startsWith(permission.getUri().toString())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Makes the folder when it is missing; true when it exists and is writable.
	 */
	public static boolean checkMediaWritable(Context context, File folder) {
		if (!folder.exists()) {
			folder.mkdirs();
		}
		return folder.exists() && folder.canWrite();
	}

	/**
	 * Deletes the file and its media index row.
	 */
	public static boolean deleteFile(Context context, File file) {
		boolean deleted = file.delete();
		try {
			context.getContentResolver().delete(MediaStore.Files.getContentUri("external"),
					MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
		}
		return deleted;
	}

	/**
	 * Stream writing the file; mode "wa" appends. Null when the file cannot be opened.
	 */
	public static OutputStream openOutputStream(Context context, File file, String mode) {
		try {
			return new FileOutputStream(file, "wa".equalsIgnoreCase(mode));
		} catch (Exception e) {
			Logger.error(TAG, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Root of the first removable storage volume, or null when there is none.
	 */
	public static File getSecondaryExternalDir(Context context) {
		File[] dirs = context.getExternalFilesDirs(null);
		if (dirs != null && dirs.length > 1 && dirs[1] != null) {
			String path = dirs[1].getAbsolutePath();
			int pos = path.indexOf("/Android/data/");
			return (pos > 0) ? new File(path.substring(0, pos)) : dirs[1];
		}
		return null;
	}
}
