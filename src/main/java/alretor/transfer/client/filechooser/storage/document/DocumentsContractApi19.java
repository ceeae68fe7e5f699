/*
 * Reads one column at a time from a document's provider through the ContentResolver. Every
 * metadata getter funnels through queryForString or queryForLong, which return the caller's
 * default when the cursor is null or empty, the column is null, or the query throws, and always
 * close the cursor. Whether a document is a directory, a file or missing is worked out from its
 * MIME type column. All methods are static and keep no state, so each call is a separate provider
 * query.
 */
package alretor.transfer.client.filechooser.storage.document;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.text.TextUtils;

/**
 * DocumentsContract queries on a single document, used by TreeDocumentFile.
 */
@TargetApi(19)
class DocumentsContractApi19 {

	public static boolean isDocumentUri(Context context, Uri uri) {
		return DocumentsContract.isDocumentUri(context, uri);
	}

	public static String getName(Context context, Uri self) {
		return queryForString(context, self, DocumentsContract.Document.COLUMN_DISPLAY_NAME, null);
	}

	/**
	 * Only documents of the external storage provider ("primary:path") have a local path.
	 */
	public static String getUnderlyingLocalPath(Context context, Uri self) {
		// Other providers get null at once, without parsing their document ids.
		if (!"com.android.externalstorage.documents".equals(self.getAuthority())) {
			return null;
		}
		// Example: id "primary:DCIM/a.jpg" gives the external storage directory plus
		// "/DCIM/a.jpg"; an id with no colon, or with any prefix other than primary, gives null.
		String id = DocumentsContract.getDocumentId(self);
		int split = id.indexOf(':');
		if (split < 0 || !"primary".equalsIgnoreCase(id.substring(0, split))) {
			return null;
		}
		return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + id.substring(split + 1);
	}

	public static String getType(Context context, Uri self) {
		final String rawType = queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE, null);
		// Directories report null, so a non-null result is always a file's MIME type.
		return DocumentsContract.Document.MIME_TYPE_DIR.equals(rawType) ? null : rawType;
	}

	public static boolean isDirectory(Context context, Uri self) {
		return DocumentsContract.Document.MIME_TYPE_DIR.equals(queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE, null));
	}

	public static boolean isFile(Context context, Uri self) {
		final String type = queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE, null);
		// An empty type is also what a failed query returns, so a missing or unreadable document
		// counts as neither a file nor a directory.
		return !(DocumentsContract.Document.MIME_TYPE_DIR.equals(type) || TextUtils.isEmpty(type));
	}

	public static long lastModified(Context context, Uri self) {
		// Falls back to 0 when the column is null or the query fails, so 0 cannot be told apart
		// from a real zero.
		return queryForLong(context, self, DocumentsContract.Document.COLUMN_LAST_MODIFIED, 0);
	}

	public static long length(Context context, Uri self) {
		return queryForLong(context, self, DocumentsContract.Document.COLUMN_SIZE, 0);
	}

	public static boolean canRead(Context context, Uri self) {
		// A value of 0 means PERMISSION_GRANTED; the document must also return a MIME type, so a
		// granted but missing document is not readable.
		return context.checkCallingOrSelfUriPermission(self, android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0
				&& !TextUtils.isEmpty(queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE, null));
	}

	public static boolean canWrite(Context context, Uri self) {
		if (context.checkCallingOrSelfUriPermission(self, android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0) {
			return false;
		}
		// Both columns are read before the type is checked, which costs two queries even when the
		// result is false.
		final String type = queryForString(context, self, DocumentsContract.Document.COLUMN_MIME_TYPE, null);
		final long flags = queryForLong(context, self, DocumentsContract.Document.COLUMN_FLAGS, 0);
		if (TextUtils.isEmpty(type)) {
			return false;
		}
		// A document that can be deleted counts as writable whatever its other flags; otherwise a
		// directory needs the create flag and a file needs the write flag.
		if ((flags & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) != 0) {
			return true;
		}
		if (DocumentsContract.Document.MIME_TYPE_DIR.equals(type)) {
			return (flags & DocumentsContract.Document.FLAG_DIR_SUPPORTS_CREATE) != 0;
		}
		return (flags & DocumentsContract.Document.FLAG_SUPPORTS_WRITE) != 0;
	}

	public static boolean delete(Context context, Uri self) {
		try {
			// Any failure from the provider, including a security or not-found exception, comes
			// back as false.
			return DocumentsContract.deleteDocument(context.getContentResolver(), self);
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean exists(Context context, Uri self) {
		Cursor c = null;
		try {
			// Only the id column is asked for: any row at all means the document exists, and an
			// exception, such as a revoked grant, means it does not.
			c = context.getContentResolver().query(self, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
			return c != null && c.getCount() > 0;
		} catch (Exception e) {
			return false;
		} finally {
			closeQuietly(c);
		}
	}

	private static String queryForString(Context context, Uri self, String column, String defaultValue) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(self, new String[] { column }, null, null, null);
			// The isNull check keeps a null column from coming back as null from getString or 0
			// from getLong, so the caller's default is used instead.
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				return c.getString(0);
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		} finally {
			closeQuietly(c);
		}
	}

	private static long queryForLong(Context context, Uri self, String column, long defaultValue) {
		Cursor c = null;
		try {
			c = context.getContentResolver().query(self, new String[] { column }, null, null, null);
			if (c != null && c.moveToFirst() && !c.isNull(0)) {
				return c.getLong(0);
			}
			return defaultValue;
		} catch (Exception e) {
			return defaultValue;
		} finally {
			closeQuietly(c);
		}
	}

	/**
	 * Close errors are swallowed so that this can run in a finally block without replacing the
	 * value being returned; DocumentsContractApi21 also uses it.
	 */
	static void closeQuietly(Cursor c) {
		if (c != null) {
			try {
				c.close();
			} catch (Exception ignored) {
			}
		}
	}
}
