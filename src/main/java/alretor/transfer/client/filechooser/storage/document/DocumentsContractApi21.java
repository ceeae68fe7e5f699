/*
 * Turns tree Uris into document Uris and runs create, list and rename through DocumentsContract.
 * Failures come back as null or an empty array, not as exceptions. listFiles needs a Uri that
 * carries a document id, such as the ones prepareTreeUri and prepareFullTreeUri build.
 */
package alretor.transfer.client.filechooser.storage.document;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.util.ArrayList;

/**
 * DocumentsContract calls on document trees, used by DocumentFile and TreeDocumentFile.
 */
@TargetApi(21)
class DocumentsContractApi21 {

	/**
	 * The document Uri of the tree's root document.
	 */
	public static Uri prepareTreeUri(Uri treeUri) {
		return DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri));
	}

	/**
	 * The document Uri of the document a tree Uri points at; other Uris are kept as they are.
	 */
	public static Uri prepareFullTreeUri(Uri uri) {
		// The context argument is not used by isTreeUri, so null is passed.
		if (!isTreeUri(null, uri)) {
			return uri;
		}
		String documentId = DocumentsContract.getTreeDocumentId(uri);
		try {
			documentId = DocumentsContract.getDocumentId(uri);
		} catch (IllegalArgumentException e) {
			// a plain tree Uri has no document part
		}
		// Example: ".../tree/X" becomes the document Uri of X, and ".../tree/X/document/Y" becomes
		// the document Uri of Y inside tree X.
		return DocumentsContract.buildDocumentUriUsingTree(uri, documentId);
	}

	public static boolean isTreeUri(Context context, Uri uri) {
		final java.util.List<String> paths = uri.getPathSegments();
		// Example: path segments ["tree", "X"] match; ["document", "Y"] or a bare ["tree"] do not.
		return "content".equals(uri.getScheme()) && paths.size() >= 2 && "tree".equals(paths.get(0));
	}

	public static Uri createFile(Context context, Uri self, String mimeType, String displayName) {
		try {
			return DocumentsContract.createDocument(context.getContentResolver(), self, mimeType, displayName);
		} catch (Exception e) {
			return null;
		}
	}

	public static Uri createDirectory(Context context, Uri self, String displayName) {
		return createFile(context, self, DocumentsContract.Document.MIME_TYPE_DIR, displayName);
	}

	public static Uri[] listFiles(Context context, Uri self) {
		final ContentResolver resolver = context.getContentResolver();
		// getDocumentId is called outside the try block, so a Uri without a document id throws
		// instead of listing as empty.
		final Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(self, DocumentsContract.getDocumentId(self));
		final ArrayList<Uri> results = new ArrayList<Uri>();
		Cursor c = null;
		try {
			c = resolver.query(childrenUri, new String[] { DocumentsContract.Document.COLUMN_DOCUMENT_ID }, null, null, null);
			while (c != null && c.moveToNext()) {
				// Each child id is rebuilt against self's tree, so the child Uris stay inside the
				// same tree as self.
				results.add(DocumentsContract.buildDocumentUriUsingTree(self, c.getString(0)));
			}
		} catch (Exception e) {
			// an unreadable folder lists as empty
		} finally {
			DocumentsContractApi19.closeQuietly(c);
		}
		return results.toArray(new Uri[results.size()]);
	}

	public static Uri renameTo(Context context, Uri self, String displayName) {
		try {
			// The Uri returned can differ from self, and callers should use it from then on; null
			// means the rename failed.
			return DocumentsContract.renameDocument(context.getContentResolver(), self, displayName);
		} catch (Exception e) {
			return null;
		}
	}
}
