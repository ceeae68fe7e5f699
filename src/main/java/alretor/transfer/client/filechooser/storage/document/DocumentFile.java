package alretor.transfer.client.filechooser.storage.document;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.Serializable;

import app.crypto.AppUtils;

/**
 * Simplified Uri representation that hides the difference between raw
 * local files and documents from {@link android.os.storage.StorageManager} on
 * API 21 and above. Also makes StorageManager usage easier.
 */
public abstract class DocumentFile implements Serializable {
	/**
	 * Set once at construction and null for roots made from a tree Uri. Because it is serialized
	 * with the child, serializing one file also serializes its whole ancestor chain.
	 */
	private final DocumentFile mParent;

	private static final long serialVersionUID = 9199032123072619096L;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	DocumentFile(DocumentFile parent) {
		mParent = parent;
	}

	/*
	 * Must be called on resume
	 */
	public abstract void rehydrate(Context context);

	/**
	 * Create a new document as direct child of this directory.
	 *
	 * @param displayName
	 *            name of new file.
	 * @return file just created.
	 */
	public abstract DocumentFile createFile(String mimeType, String displayName);

	/**
	 * Create a new directory as direct child of this directory.
	 *
	 * @param displayName
	 *            name of new directory.
	 * @return directory just created.
	 */
	public abstract DocumentFile createDirectory(String displayName);

	/**
	 * Return a Uri for the underlying document represented by this file. This can be used with
	 * other platform APIs to manipulate the underlying document. Note that this Uri may not be
	 * directly accessible by another application without additional permission grants.
	 *
	 * @return Uri to access this file.
	 */
	public abstract Uri getUri();

	/**
	 * Return the display name of this document.
	 *
	 * @return name of this document, or {@code null} if the provider didn't provide a display
	 *         name.
	 */
	public abstract String getName();

	/**
	 * Return the local path of the underlying local document.
	 *
	 * @return Underlying local file path.
	 */
	public abstract String getUnderlyingLocalPath();

	/**
	 * Return the MIME type of this document.
	 *
	 * @return mime type of this document.
	 */
	public abstract String getType();

	/**
	 * Return a DocumentFile representing the parent of this directory.
	 *
	 * @return the parent directory or {@code null} if this item represents the root.
	 */
	public DocumentFile getParentFile() {
		return mParent;
	}

	/**
	 * Indicates whether this file represents a directory.
	 *
	 * @return true if this file is a directory, false otherwise.
	 */
	public abstract boolean isDirectory();

	/**
	 * Indicates whether this file represents a regular file.
	 *
	 * @return true if this file is a regular file, false otherwise.
	 */
	public abstract boolean isFile();

	/**
	 * Returns the time that this file was last modified.
	 *
	 * @return the last modification time for this file.
	 */
	public abstract long lastModified();

	/**
	 * Returns the length, in bytes, of this file.
	 *
	 * @return the number of bytes in this file.
	 */
	public abstract long length();

	/**
	 * Indicates if the current file exists.
	 *
	 * @return true if the file exists, false otherwise.
	 */
	public abstract boolean exists();

	/**
	 * Indicates whether the current file can be read.
	 *
	 * @return true if this file is reachable and readable.
	 */
	public abstract boolean canRead();

	/**
	 * Indicates whether the current file can be modified.
	 *
	 * @return true if this file is reachable and writable.
	 */
	public abstract boolean canWrite();

	/**
	 * Delete this document.
	 *
	 * @return {@code true} if this file was deleted successfully.
	 */
	public abstract boolean delete();

	/**
	 * Returns an array of files contained in the directory represented by this file.
	 *
	 * @return an array of files.
	 */
	public abstract DocumentFile[] listFiles();

	/**
	 * Renames the file denoted by this file name.
	 *
	 * @param displayName
	 *            the new name for the file including it's extension, or path in case of
	 *            File. For SAF documents, returned Uri must be stored for further operations
	 *            as new Uri will be issued.
	 * @return true if and only if the renaming succeeded; otherwise false.
	 */
	public abstract boolean renameTo(String displayName);

	/**
	 * Create a new DocumentFile from a full tree URI. This wraps user selected directory into internal file representation.
	 *
	 * @param treeUri
	 *            Tree URI.
	 * @return DocumentFile representing this document.
	 */
	@TargetApi(21)
	public static DocumentFile fromFullTreeUri(Context context, Uri treeUri) {
		// Below API 21 there is no tree support, so callers must handle a null result.
		if (Build.VERSION.SDK_INT >= 21) {
			return new TreeDocumentFile(null, context, DocumentsContractApi21.prepareFullTreeUri(treeUri));
		}
		else {
			return null;
		}
	}

	/**
	 * Create a new DocumentFile from a tree URI. This wraps user selected directory into internal file representation.
	 *
	 * @param treeUri
	 *            Tree URI.
	 * @return DocumentFile representing this document.
	 */
	@TargetApi(21)
	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		if (Build.VERSION.SDK_INT >= 21) {
			return new TreeDocumentFile(null, context, DocumentsContractApi21.prepareTreeUri(treeUri));
		}
		else {
			return null;
		}
	}

	/**
	 * Create a new DocumentFile from a single document URI, such as one picked by the user.
	 *
	 * @param documentUri
	 *            Document URI.
	 * @return DocumentFile representing this document.
	 */
	@TargetApi(19)
	public static DocumentFile fromDocumentUri(Context context, Uri documentUri) {
		if (Build.VERSION.SDK_INT >= 19) {
			return new TreeDocumentFile(null, context, documentUri);
		}
		else {
			return null;
		}
	}

	/**
	 * Return whether given uri is tree URI.
	 *
	 * @param uri
	 *            Uri to check
	 * @return true if tree URI, false otherwise.
	 */
	@TargetApi(21)
	public static boolean isTreeUri(Context context, Uri uri) {
		// Below API 21 every Uri is reported as not a tree Uri.
		if (Build.VERSION.SDK_INT >= 21) {
			return DocumentsContractApi21.isTreeUri(context, uri);
		}
		else {
			return false;
		}
	}

	/**
	 * Return whether given uri is document URI.
	 *
	 * @param uri
	 *            Uri to check
	 * @return true if document URI, false otherwise.
	 */
	@TargetApi(19)
	public static boolean isDocumentUri(Context context, Uri uri) {
		// Below API 19 every Uri is reported as not a document Uri.
		if (Build.VERSION.SDK_INT >= 19) {
			return DocumentsContractApi19.isDocumentUri(context, uri);
		}
		else {
			return false;
		}
	}

	/**
	 * Create a directory with a given name. Creates any necessary but non-existent parent dirs.
	 *
	 * @param parentDir
	 *            Parent directory.
	 * @param relativePath
	 *            New relative directory path with "/" as delimiter.
	 * @return the newly created file or null.
	 */
	public static DocumentFile mkDirs(DocumentFile parentDir, String relativePath) {
		// A null parent, or a null or empty path, returns parentDir unchanged, which may itself be
		// null.
		final String SEP = "/";
		DocumentFile result = null;

		String normalizedPath = AppUtils.normalizePath(relativePath);

		if (parentDir != null && normalizedPath != null && normalizedPath.length() > 0) {
			// Remove leading / if any:
			if (normalizedPath.startsWith(SEP)) {
				normalizedPath = normalizedPath.substring(1);
			}
			// Remove trailing / if any:
			if (normalizedPath.endsWith(SEP)) {
				normalizedPath = normalizedPath.substring(0, normalizedPath.length() - 1);
			}

			// A path with no inner separator, such as "a", takes the single-level branch below.
			if (normalizedPath.indexOf(SEP) > 0) {
				// Split into parts:
				String[] parts = normalizedPath.split(SEP);
				if (parts != null && parts.length > 0) {
					// Copy parent dir into tmp:
					DocumentFile currentDocumentFile = parentDir;
					for (int p = 0; p < parts.length; p++) {
						String part = parts[p];
						// An existing child with the same name is reused, so repeating the call
						// creates no duplicates.
						DocumentFile tmpFile = currentDocumentFile.findFile(part);
						if (tmpFile == null) {
							// If part does not exists, create it:
							tmpFile = currentDocumentFile.createDirectory(part);
						}

						currentDocumentFile = tmpFile;
						// If creation fails at some level, the result is null. Directories already
						// created at higher levels are kept.
						if (currentDocumentFile == null) {
							// This is unlikely: break for now.
							break;
						}
					}
					result = currentDocumentFile;
				}
			} else {
				if (normalizedPath.length() > 0) {
					result = parentDir.findFile(normalizedPath);
					if (result == null) {
						result = parentDir.createDirectory(normalizedPath);
					}
				} else {
					result = parentDir;
				}
			}
		} else {
			result = parentDir;
		}
		return result;
	}

	/**
	 * Lists the whole directory on each call and returns the first child whose name matches
	 * exactly, case-sensitively. displayName must be non-null. Children with a null name never
	 * match.
	 */
	public DocumentFile findFile(String displayName) {
		for (DocumentFile doc : listFiles()) {
			if (displayName.equals(doc.getName())) {
				return doc;
			}
		}
		return null;
	}


}
