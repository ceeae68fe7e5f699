package alretor.transfer.client.filechooser.storage;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import app.s3.config.S3Config;
import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.MediaStoreUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.media.MediaScanHelper;
import alretor.transfer.client.filechooser.ActionResult;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.MimeTypes;
import alretor.transfer.client.filechooser.ResultListener;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;

/**
 * File system implementation to manage local files, using Java File APIs.
 */
public class FileBrowserImpl implements FileSystem, Serializable {
	/** Log tag */
	private static final String TAG = FileBrowserImpl.class.getName();

	/** Store File exntesion option key */
	private static String extensionOptionKey = "cpextension";
	
	/** Android context */
	private transient Context context = null;
	
	/** Options */
	private HashMap<String, String> options = null;
	
	/** Opration result listeners */
	private List<ResultListener> listeners = null;
	
	/** Mime type config */
	private MimeTypes mimeTypes = null;

	/** Cancelled flag */
	private boolean cancelled = false;
	
	/**
	 * Service callback.
	 */
	private S3Config callback = null;
	
	/**
	 * Constructor
	 */
	public FileBrowserImpl() {
		// Options starts empty, so getProperties() is never null but lookups such as
		// OPTION_TOPFOLDER or cpextension yield null until a caller fills the map.
		options = new HashMap<String, String>();
		listeners = new ArrayList<ResultListener>();
		// The table is loaded once, here; every content-type, icon and extension lookup in this
		// class reads this one instance.
		mimeTypes = new MimeTypes();
		mimeTypes.loadExtensionMap(AppUtils.MIME_TYPES);
	}

	/** 
	 * Resolve the file entry. Create directory if needed.
	 * @param context Android context 
	 * @param currentDir current directory
	 * @param filename filename
	 * @return file entry
	 */
	public static FileEntry resolveItem(Context context, FileEntry currentDir, String filename) {
		// Returns null unless an entry is found or created, so callers such as mkDir treat null as
		// failure.
		LocalFileEntry ret = null;
		// Entries of type 0, the kind drawn with the file icon in getSystemIcon, cannot act as a
		// parent and yield null.
		if(currentDir != null && currentDir.getType() != 0) {
			String callerPath = currentDir.getAbsolutePath();
			if(callerPath != null) {
				if (((LocalFileEntry)currentDir).getDocument() != null) {
					// Resolve item for Document file
					DocumentFile docFile = DocumentFile.mkDirs(((LocalFileEntry)currentDir).getDocument(), filename);
					if (docFile != null) {
						ret = new LocalFileEntry(docFile);
					}
				} else {
					File fComplexMD = null;
					// A null or empty filename resolves the parent directory itself instead of a
					// child.
					if(filename != null && filename.length() > 0) {
						fComplexMD = new File(AppUtils.normalizePath(callerPath + "/" +  filename));
					} else {
						fComplexMD = new File(AppUtils.normalizePath(callerPath));
					}
					// Directories on the external SD card are not created with mkdirs; the entry
					// is returned only when MediaStoreUtil reports the location writable.
					if(AppUtils.isExternalSdFile(fComplexMD, context)) {
						boolean writeable = MediaStoreUtil.checkMediaWritable(context, fComplexMD);
						if (writeable) {
							ret = new LocalFileEntry(fComplexMD);
						}
					}
					else {
						// An existing path is returned whether it is a file or a directory;
						// otherwise mkdirs must succeed, and a failure such as a parent being a
						// file yields null.
						if(fComplexMD.exists()) {
							ret = new LocalFileEntry(fComplexMD);
						} else {
							// Create directory if necessary
							boolean dirCreated = fComplexMD.mkdirs();
							if(dirCreated) {
								ret = new LocalFileEntry(fComplexMD);
							}
						}
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Obtain the file entry for the given path.
	 * @param nativePath file path
	 * @param context Android context
	 * @param mimeTypes mime type configurations
	 * @param options options 
	 * @return File entry, null if path is null.
	 */
	public static FileEntry fromPath(String nativePath, Context context, MimeTypes mimeTypes, Map<String, String> options) {
		LocalFileEntry file = null;
		if(nativePath != null) {
			if(nativePath.toLowerCase().startsWith("content://")) {
				Uri uriPath = Uri.parse(nativePath);
				file = fromUri(context, uriPath, options);
			} else if(nativePath.toLowerCase().startsWith("file://")) {
				File mFile = new File(URI.create(nativePath));
				file = new LocalFileEntry(mFile);
			} else {
				File mFile = new File(AppUtils.normalizePath(nativePath));
				file = new LocalFileEntry(mFile);
			}
			// The table only fills in a missing mime type, so a type reported by a content
			// provider wins; the icon is always recomputed from the final type.
			if(file != null && mimeTypes != null) {
				// Use already defined mime type if any
				if (file.getMimeType() == null) {
					String ctype = mimeTypes.getContentTypeFor(file.getName());
					file.setMimeType(ctype);
				}
				file.setIcon(mimeTypes.getIconResource(file.getMimeType()));
			}
		}
		return file;
	}	

	/**
	 * Create an entry with a unique name in the given directory.
	 * @param currentDir parent dir
	 * @param itemName item name
	 * @param lastModified description to set on conventional file entry
	 * @param isDir true to create a directory
	 * @return unique entry
	 */
	private FileEntry createUniqueItem(FileEntry currentDir, String itemName, String lastModified, boolean isDir) {
		// Collisions are resolved by prefixing the original name: for "a.txt" the candidates are
		// "a.txt", then "Copy - a.txt", then "Copy (1) - a.txt", "Copy (2) - a.txt", and so on.
		// Each prefix is built from itemName, so prefixes never stack.
		LocalFileEntry ret = null;
		if(currentDir != null && itemName != null) {
			// Document parents get the item created at once; in the File branch only directories
			// are created here, and a file appears later when openOutput writes it.
			if (((LocalFileEntry)currentDir).getDocument() != null) {
				// Compute unique name
				DocumentFile parentDocument = ((LocalFileEntry)currentDir).getDocument();
				String fileName = itemName;
				int index = 0;
			    String prefix = null;
				while (parentDocument.findFile(fileName) != null) {
				    prefix = (index > 0 ? "Copy (" + index + ")" : "Copy") + " - ";
				    fileName = prefix + itemName;
				    index++;
				}
				DocumentFile docFile = null;
				if (isDir) {
					docFile = parentDocument.createDirectory(fileName);
				} else {
					// New documents are created with a generic octet-stream type whatever the name
					// says.
					docFile = parentDocument.createFile("application/octet-stream", fileName);
				}
				ret = new LocalFileEntry(docFile);
			}
			else if(!currentDir.isExternalForm()) {
				// Compute unique name
				String parentDirPath = currentDir.getAbsolutePath();
				// Trace with index: the first clash sets prefix "Copy - " and index 1, so the
				// second clash uses "Copy (1) - ".
				File complexMD = new File(AppUtils.normalizePath(parentDirPath + "/" +  itemName));
				int index = 0;
			    String prefix = null;
				while (complexMD.exists()) {
				    prefix = (index > 0 ? "Copy (" + index + ")" : "Copy") + " - ";
					complexMD = new File(AppUtils.normalizePath(parentDirPath + "/" +  prefix + itemName));
				    index++;
				}
				if (isDir) {
					// SD card directories are not made with mkdirs; only the MediaStoreUtil
					// writability call runs for them.
					if(AppUtils.isExternalSdFile(complexMD, getContext())) {
						MediaStoreUtil.checkMediaWritable(getContext(), complexMD);
					} else {
						complexMD.mkdirs();
					}
				}
				ret = new LocalFileEntry(complexMD);
				// The mime type comes from the lastModified argument; every caller in this class
				// passes a mime type there.
				ret.setMimeType(lastModified);
			}
		}
		// Parents that report isExternalForm() and carry no document fall through both branches
		// and give null.
		return ret;
	}	

	/**
	 * Obtain the file from the Uri path.
	 * @param context Android context
	 * @param uriPath file Uri
	 * @param options options
	 * @return File entry if exists, null otherwise.
	 */
	@SuppressWarnings("resource")
	public static LocalFileEntry fromUri(Context context, Uri uriPath, Map<String, String> options) {
		LocalFileEntry ret = null;
		if (uriPath != null) {
			if (DocumentFile.isTreeUri(context, uriPath) || DocumentFile.isDocumentUri(context, uriPath)) {
				// Extract document
				DocumentFile docFile = (DocumentFile.isTreeUri(context, uriPath) ? DocumentFile.fromTreeUri(context, uriPath) : DocumentFile.fromDocumentUri(context, uriPath));
				ret = new LocalFileEntry(docFile);
			} else {
				if(uriPath.toString().startsWith("file://")) {
					ret = new LocalFileEntry(new File(URI.create(uriPath.toString())));
				} else {
					Cursor cursor = null;
					try {
						// A failing query is logged and leaves cursor null, which makes the method
						// return null.
						cursor = context.getContentResolver().query(uriPath, null, null, null, null);
					} catch (Exception ex) {
						Logger.error(TAG, ex.getMessage(), ex);
					}
					// Only the first row is read; an empty cursor also returns null, and the
					// cursor is still closed below.
					if(cursor != null && cursor.moveToFirst()) {
						// getColumnIndex returns -1 for an absent column, which is why each read
						// is guarded by an index check.
						int indexTitle = cursor.getColumnIndex(MediaStore.MediaColumns.TITLE);
						int indexDisplayName = cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME);
						int indexMimeType = cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
						
						// Default values
						long created = -1;
						// The size stays -1 unless a stream opens; otherwise it is what
						// available() reports on a freshly opened stream.
						long size = -1;
						
						String displayName = null;
						if(indexTitle >= 0) {
							displayName = cursor.getString(indexTitle);
						}
						String displayName2 = null;
						if(indexDisplayName >= 0) {
							displayName2 = cursor.getString(indexDisplayName);
						}
						String mimeType = null;
						if(indexMimeType >= 0) {
							mimeType = cursor.getString(indexMimeType);
						}
						
						InputStream is = null;
						try {
							is = context.getContentResolver().openInputStream(uriPath);
							if(is != null) {
								size = is.available();
							}
						} catch (Exception ex) {
							Logger.error(TAG, ex.getMessage(), ex);
						} finally {
							if (is != null) {
								try {
									is.close();
								} catch (IOException ex) {
									Logger.error(TAG, ex.getMessage(), ex);
								}
							}
						}
						// TITLE is preferred by default; only when cpextension is "false" and
						// DISPLAY_NAME exists does DISPLAY_NAME replace it.
						if(options != null && options.get(extensionOptionKey) != null && options.get(extensionOptionKey).equalsIgnoreCase("false") && displayName2 != null) {
							displayName = displayName2;
						}
						// After this step displayName2 holds the chosen name, or DISPLAY_NAME
						// alone when TITLE was missing.
						if(displayName != null) {
							displayName2 = displayName;
						}
						if(displayName2 == null) {
							String uriString = uriPath.toString();
							int lastSlashIndex = uriString.lastIndexOf("/");
							if(lastSlashIndex > 0) {
								displayName2 = uriString.substring(lastSlashIndex + 1, uriString.length());
							} else {
								displayName2 = "file";
							}
						}
						// Built with creation time -1, the resolved size and the provider's mime
						// type, which fromPath then keeps.
						ret = new LocalFileEntry(uriPath.toString(), displayName2, created, size, 0, -1, true, mimeType);
					}
					if(cursor != null) {
						cursor.close();
					}
				}
			}
		}
		return ret;
	}
	
	/**
	 * Collect children file entries recursivly.
	 * @param list collection result
	 * @param callerItem caller item
	 * @param filter name filter to apply 
	 * @param recursivly should descend recursivly
	 */
	private void collectChildren(List<FileEntry> list, FileEntry callerItem, PatternFileFilter filter, boolean recursivly) {
		// Gathers the immediate children that pass the filter, then adds the non-directory ones
		// and descends into directories when recursivly is true.
		List<LocalFileEntry> resolvedFiles = new ArrayList<LocalFileEntry>();
		DocumentFile docFile = ((LocalFileEntry)callerItem).getDocument();
		if (docFile != null) {
			// Resolve children files with Document instances
			DocumentFile resolvedDocumentFiles[] = docFile.listFiles();
			if(resolvedDocumentFiles != null && resolvedDocumentFiles.length > 0) {
				for(int i = 0; i < resolvedDocumentFiles.length; i++) {
					// Documents are filtered through accepts(DocumentFile), plain files through
					// listFiles(filter), so both paths share one filter object.
					if(filter.accepts(resolvedDocumentFiles[i])) {
						resolvedFiles.add(new LocalFileEntry(resolvedDocumentFiles[i]));
					}
				}
			}
		} else {
			File directory = new File(callerItem.getAbsolutePath());

			// Resolve children files with File instances
			File resolvedFiles2[] = directory.listFiles(filter);
			// listFiles returns null for an unreadable path or a non-directory, which is treated
			// like an empty directory.
			if(resolvedFiles2 != null && resolvedFiles2.length > 0) {
				for(int i = 0; i < resolvedFiles2.length; i++) {
					resolvedFiles.add(new LocalFileEntry(resolvedFiles2[i]));
				}
			}
		}

		if(resolvedFiles.size() > 0) {
			// The loop stops once cancelSearch sets cancelled; recursive calls read the same flag,
			// so a cancel unwinds every level.
			for(int i = 0; i < resolvedFiles.size() && !cancelled; i++) {
				LocalFileEntry item = resolvedFiles.get(i);
				// Type 1 entries, the kind drawn with the folder icon, are never added to the
				// result themselves.
				if(item.getType() == 1) {
					if(recursivly) {
						collectChildren(list, item, filter, recursivly);
					}
				} else {
					// The content type is always recomputed from the name here, replacing whatever
					// the entry carried.
					String ctype = mimeTypes.getContentTypeFor(item.getName());
					((LocalFileEntry)item).setMimeType(ctype);
					item.setIcon(mimeTypes.getIconResource(item.getMimeType()));
					// The pattern is matched as a mime-type prefix: "image/" accepts "image/png";
					// a null or empty pattern accepts every file, while with a pattern set a file
					// of unknown type is dropped.
					if(filter.getPattern() == null || filter.getPattern().length() <= 0 || (ctype != null && ctype.length() > 0 && ctype.startsWith(filter.getPattern()))) {
						list.add(item);
					}
				}
			}
		}
	}

	/**
	 * Notify the result listeners.
	 * @param result search result
	 * @param completed true once the operation is done
	 */
	private void notifyListeners(ActionResult result, boolean completed) {
		// The completed flag picks the callback: false goes to onSuccess, true to onFailure;
		// callers here pass false before their work and true after it.
		for(ResultListener listener : listeners) {
			if(completed) {
				listener.onFailure(result);
			} else {
				listener.onSuccess(result);
			}
		}
	}

	/**
	 * Copy source file entry to destination.
	 * @param src source file entry
	 * @param dest destination file entry
	 * @return operation result
	 */
	private boolean copyItem(FileEntry src, FileEntry dest) {
		// Returns whatever copyContent returns; a null target from createUniqueItem makes that
		// false without copying.
		boolean copied = false;
		FileEntry targetItem = null;
		// A destination not of type 1, 2 or 3 is taken as a file path: the copy goes into its
		// parent under the destination's name, made unique.
		if (dest.getType() != 1 && dest.getType() != 3 && dest.getType() != 2) {
			// Target item is regular file, create unique item in its parent dir
			targetItem = getParentFolder(dest);
			targetItem = createUniqueItem(targetItem, dest.getName(), dest.getMimeType(), false);
			
		} else {
			// Dest item is parent dir, append extension when source is a content item and cpextension option defined
			String srcFileName = "";
			// The extension is appended only for items reporting isExternalForm() and only when
			// cpextension is "true".
			if (src.isExternalForm() && getProperties() != null && getProperties().get(extensionOptionKey) != null && getProperties().get(extensionOptionKey).equalsIgnoreCase("true")) {
				// The extension is added only when the source name has no dot after its first
				// character: "photo.jpg" stays as it is, while "IMG" or ".hidden" get the
				// extension mapped from the source's mime type.
				String strExt = mimeTypes.getExtensionFor(src.getMimeType());
				if(strExt != null) {
					String strActualName = src.getName();
					int lastDotIndex = strActualName.lastIndexOf(".");
					if(lastDotIndex <= 0 || lastDotIndex >= strActualName.length()) {
						srcFileName = strExt;
					}
				}
			}

			// The copy is named after the source in the destination directory, with a Copy prefix
			// if the name is taken.
			targetItem = createUniqueItem(dest, src.getName() + srcFileName, src.getMimeType(), false);
		}
		copied = copyContent(src, targetItem);
		return copied;
	}	

	/*
	 * Copy source directory to destination file entry.
	 * dest must be a file directory.
	 */
	private boolean copyDirectory(FileEntry src, FileEntry dest) {
		// Creates a uniquely named copy of src inside dest, then copies every child, recursing
		// into subdirectories.
		boolean copied = false;
		if(src != null && dest != null) {
			FileEntry targetDir = createUniqueItem(dest, src.getName(), src.getMimeType(), true);
			
			// listFolder returns null only for a null or type 0 src, in which case false is
			// returned after the target directory was already created.
			List<FileEntry> resolvedItems = listFolder(src);
			if(resolvedItems != null) {
				if(resolvedItems.size() > 0) {
					// copied stays true only while every child processed so far was copied.
					copied = true;
					for(FileEntry item : resolvedItems) {
						if(item.getType() == 1) {
							// The recursive call is placed before "&& copied" so that every child
							// is still attempted after an earlier failure.
							copied = copyDirectory(item, targetDir) && copied;
						} else {
							if(item.getType() == 0) {
								// Children of types other than 0 and 1 are skipped and do not
								// affect the result.
								copied = copyItem(item, targetDir) && copied;
							}
						}
					}
				} else {
					// An empty source directory counts as copied when its target directory exists.
					copied = targetDir.exists();
				}
			}
		}
		return copied;
	}
	

	/**
	 * Deletes children depth-first; their results are ignored and the outcome is that of deleting
	 * the entry itself, which fails if any child remains. Each delete call also notifies
	 * listeners.
	 */
	private boolean deleteRecursive(FileEntry fileOrDirectory) {
		boolean deleted = false;
		if(fileOrDirectory != null) {
			List<FileEntry> directoryChildren = listFolder(fileOrDirectory);
			if(directoryChildren != null && directoryChildren.size() > 0) {
				for(FileEntry child : directoryChildren) {
					if(child.getType() == 1) {
						deleteRecursive(child);
					} else {
						if(child.getType() == 0) {
							delete(child, false, 0);
						}
					}
				}
			}
			deleted = delete(fileOrDirectory, false, 0);
		}
		return deleted;
	}

	@Override
	public Bitmap loadThumbnail(FileEntry item) {
		// Delegates to the entry, so any thumbnail comes from the entry itself.
		return item.getThumbnail();
	}
	
	@Override
	public Object share(List<FileEntry> selectedItems, Object object) {
		return null;
	}
	
	@Override
	public Object toggleExcludeSync(List<FileEntry> selectedItems) {
		// Each non-empty absolute path is toggled in the profile's sync exclude list; without a
		// callback nothing changes, and the settings are saved only when a context is set.
		if(selectedItems != null && selectedItems.size() > 0) {
			if(callback != null) {
				// The callback must be an S3ProfileSettings, or this cast throws
				// ClassCastException.
				S3ProfileSettings p = (S3ProfileSettings)callback;
				for(FileEntry item : selectedItems) {
					String sPath = item.getAbsolutePath();
					if(sPath != null && sPath.length() > 0) {
						p.toggleEntry(p.getSyncLocalDirExcludes(), sPath);
					}
				}
				if(context != null) {
					// Settings persist to a private SharedPreferences file, so the toggles survive
					// a restart.
					p.save(context.getSharedPreferences("s3anywhere", Context.MODE_PRIVATE));
				}
			}
		}
		return null;
	}
	
	@Override
	public Object unshare(List<FileEntry> selectedItems, Object object) {
		return null;
	}

	@Override
	public boolean abort() {
		// Always false; a running search is stopped through cancelSearch.
		return false;
	}
	
	@Override
	public List<FileEntry> search(FileEntry currentDir, String fileDetail, String fileTypeInclude, boolean recurse, String caseSensitive, List excludesList, String excludeSystemHidden) {
		// The flag is reset first so that a cancel aimed at an earlier search does not stop this
		// one.
		cancelled = false;
		List<FileEntry> list = null;
		// Returns null for a null or type 0 directory; otherwise a list, empty when nothing
		// matches or when the directory reports isExternalForm().
		if(currentDir != null && currentDir.getType() != 0) {
			list = new ArrayList<FileEntry>();
			String callerPath = currentDir.getAbsolutePath();
			if(callerPath != null) {
				// STATUS_RETRY goes to listeners through onSuccess before the search and
				// STATUS_TIMEOUT through onFailure after it.
				notifyListeners(new ActionResult(this, ActionResult.STATUS_RETRY, true, callerPath, currentDir), false);
				// Items reporting isExternalForm() are not searched and yield an empty list.
				if(!currentDir.isExternalForm()) {
					// recurse drives both descent and setApplyToFiles; fileDetail becomes the
					// mime-prefix pattern checked in collectChildren, and caseSensitive is passed
					// as the name pattern.
					PatternFileFilter filter = new PatternFileFilter();
					filter.setApplyToFiles(recurse);
					filter.setIncludePattern(fileTypeInclude);
					filter.setPattern(fileDetail);
					filter.setNamePattern(caseSensitive);
					filter.setExcludedNames(excludesList);
					
					collectChildren(list, currentDir, filter, recurse);
				}
				notifyListeners(new ActionResult(this, ActionResult.STATUS_TIMEOUT, true, callerPath, currentDir), true);
			}
		}
		return list;
	}
	
	/*
	 * List the children of the given directory.
	 */
	protected List<FileEntry> listItems(FileEntry currentDirectory, boolean directories) {
		// Returns null for a null or type 0 directory, an empty list when the path is null, and
		// otherwise its children listed from a media query, a File or a DocumentFile.
		List<FileEntry> list = null;
		if(currentDirectory != null && currentDirectory.getType() != 0) {
			list = new ArrayList<FileEntry>();
			String callerPath = currentDirectory.getAbsolutePath();
			if(callerPath != null) {
				// STATUS_SUCCESS is sent through onSuccess before listing and STATUS_FAILED
				// through onFailure after it, whatever the outcome.
				notifyListeners(new ActionResult(this, ActionResult.STATUS_SUCCESS, true, callerPath, currentDirectory), false);
				if(currentDirectory.isExternalForm()) {
					// Only these four columns are fetched; rows come back sorted by title
					// ascending.
					String[] mProjection = new String[] {
						MediaStore.MediaColumns._ID,
						MediaStore.MediaColumns.TITLE,
						MediaStore.MediaColumns.MIME_TYPE,
						MediaStore.MediaColumns.DATE_MODIFIED
					};
	
					// For external-form directories the path is the URI of a media collection.
					Uri url = Uri.parse(callerPath);

					// Execute Uri query and collect child items
					Cursor mCur = context.getContentResolver().query(url, mProjection, null, null, MediaStore.MediaColumns.TITLE +" ASC");
					if(mCur != null && mCur.moveToFirst()) {
						int indexMediaId = mCur.getColumnIndex(MediaStore.MediaColumns._ID);
						int indexTitle = mCur.getColumnIndex(MediaStore.MediaColumns.TITLE);
						int indexMimeType = mCur.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE);
						int indexDate = mCur.getColumnIndex(MediaStore.MediaColumns.DATE_MODIFIED);
						do {
							// default values
							long size = -1;
							
							String mediaItemId = mCur.getString(indexMediaId);
							String mediaItemTitle = mCur.getString(indexTitle);
							String mediaMimeType = mCur.getString(indexMimeType);
							String mimeType = mediaMimeType;
							// DATE_MODIFIED is stored in seconds and scaled to milliseconds:
							// 1,700,000,000 becomes 1,700,000,000,000.
							long dateModified = mCur.getLong(indexDate) * 1000;
							
							// Each child URI is the collection URI plus the row id, e.g.
							// ".../images/media" plus "42" gives ".../images/media/42".
							Uri itemUri = Uri.withAppendedPath(url, mediaItemId);
							InputStream is = null;
							try {
								is = context.getContentResolver().openInputStream(itemUri);
								if(is != null) {
									// One stream is opened per row just to read its size, which
									// stays -1 when opening fails.
									size = is.available();
								}
							} catch (Exception ex) {
								Logger.error(TAG, ex.getMessage(), ex);
							} finally {
								if (is != null) {
									try {
										is.close();
									} catch (IOException ex) {
										Logger.error(TAG, ex.getMessage(), ex);
									}
								}
							}
	
							LocalFileEntry  item = new LocalFileEntry(itemUri.toString(), mediaItemTitle, dateModified, size, 0, mimeTypes.getIconResource(mimeType), true, mimeType);
							list.add(item);
						} while (mCur.moveToNext());
					}
					if(mCur != null) {
						mCur.close();
					}
					
				} else {
					// Plain directories, or entries that are not LocalFileEntry, are listed with
					// File.listFiles(). Otherwise the entry's DocumentFile is listed.
					if (!(currentDirectory instanceof LocalFileEntry) || ((LocalFileEntry)currentDirectory).getDocument() == null) {
						List<File> files;
						File f = new File(callerPath);
						// listFiles returns null for an unreadable or non-directory path, leaving
						// the list empty.
						File[] resolvedFiles = f.listFiles();
						if(resolvedFiles != null) {
							files = new ArrayList<File>(Arrays.asList(resolvedFiles));
							for(int i = 0; i < files.size(); i++) {
								File file = (File)files.get(i);
								LocalFileEntry item = new LocalFileEntry(file);
								// Only files get a mime type and icon; directories keep none, so
								// getSystemIcon falls back to the type icon.
								if (((File)file).isFile()) {
									String ctype = mimeTypes.getContentTypeFor(item.getName());
									item.setMimeType(ctype);
									item.setIcon(mimeTypes.getIconResource(item.getMimeType()));
								}
								// With a callback set, each entry's sync status is refreshed
								// before it is added.
								if (callback != null) {
									((S3ProfileSettings)callback).updateSyncStatus(item, getContext());
								}
								list.add(item);
							}
						}

					} else {
						LocalFileEntry item = null;
						DocumentFile docFile = ((LocalFileEntry)currentDirectory).getDocument();
						if (docFile != null) {
							// A null result from listFiles leaves the list empty.
							DocumentFile resolvedFiles[] = docFile.listFiles();
							if(resolvedFiles != null) {
								for(int i = 0; i < resolvedFiles.length; i++) {
									item = new LocalFileEntry(resolvedFiles[i]);
									// Resolve file type if document is file
									if (resolvedFiles[i].isFile()) {
										item.setMimeType(mimeTypes.getContentTypeFor(item.getName()));
										item.setIcon(mimeTypes.getIconResource(item.getMimeType()));
									}
									if (callback != null) {
										((S3ProfileSettings)callback).updateSyncStatus((LocalFileEntry)item, getContext());
									}
									list.add(item);
								}
							}
						}
					}
				}
				notifyListeners(new ActionResult(this, ActionResult.STATUS_FAILED, true, callerPath, currentDirectory), true);
			}
		}
		return list;
	}
	
	@Override
	public List<FileEntry> listChildren(FileEntry currentDirectory) {
		// The boolean passed here and by listFolder is not read by listItems, so both list the
		// same children.
		return listItems(currentDirectory, true);
	}

	@Override
	public List<FileEntry> listFolder(FileEntry currentDirectory) {
		// Any exception yields an empty list; a null directory or a type 0 entry still gives null
		// from listItems.
		List<FileEntry> list = new ArrayList<FileEntry>();
		try {
			list = listItems(currentDirectory, false);
		} catch(Exception ex) {
		}
		return list;
	}

	@Override
	public List<FileEntry> listRoots() {
		// Roots come in a fixed order: the labelled "/" root, the system, data and download cache
		// directories, external storage, SD card entries, then media collections.
		List<FileEntry> roots = new ArrayList<FileEntry>();
		boolean sysaccess = false;
		try {
			// Any exception in this block is logged, and the roots gathered so far are kept.
			roots.add(new LocalFileEntry("/", context.getResources().getString(R.string.browser_root_label), -1, -1, 2));

			File root = Environment.getRootDirectory();
			if(root != null && root.exists()) {
				roots.add(new LocalFileEntry(root));
			}

			File root2 = Environment.getDataDirectory();
			if(root2 != null && root2.exists()) {
				roots.add(new LocalFileEntry(root2));
			}

			File root3 = Environment.getDownloadCacheDirectory();
			if(root3 != null && root3.exists()) {
				roots.add(new LocalFileEntry(root3));
			}

			File root4 = AppUtils.getExternalStorage();
			if(root4 != null && root4.exists()) {
				roots.add(new LocalFileEntry(root4));
				// sysaccess is set only when external storage exists; it gates the three external
				// media collections below.
				sysaccess = true;
			}

			File root5 = AppUtils.getExternalSdCard(context);
			if(root5 != null) {
				// From SDK 19 the SD card appears twice: the card root under the read-only label
				// and the getSdCardDir path under the read-write label, both named after the card
				// root.
				if(MediaScanHelper.sdkVersion >= 19) {
					LocalFileEntry item = new LocalFileEntry(
						root5.getAbsolutePath(),
						MessageFormat.format(context.getResources().getString(R.string.browser_externalsd_readonly_label), root5.getName()),
						-1,
						-1,
						1
					);
					item.setIcon(R.drawable.mcard32);
					roots.add(item);

					File root6 = AppUtils.getSdCardDir(context);
					if(root6 != null) {
						LocalFileEntry item2 = new LocalFileEntry(
							root6.getAbsolutePath(),
							MessageFormat.format(context.getResources().getString(R.string.browser_externalsd_readwrite_label), root5.getName()),
							-1,
							-1,
							1
						);
						item2.setIcon(R.drawable.mcard32);
						roots.add(item2);
					}

				} else {
					LocalFileEntry item = new LocalFileEntry(root5);
					item.setIcon(R.drawable.mcard32);
					roots.add(item);
				}
			}
		} catch(Exception ex) {
			Logger.error(TAG, "File roots error: " + ex.getMessage(), ex);
		}
		
		// Each external collection is added only with sysaccess; the internal ones are always
		// added.
		Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if(imageUri != null && sysaccess) { 
			roots.add(new LocalFileEntry(imageUri.toString(), context.getResources().getString(R.string.browser_images_external_label), -1, -1, 1, R.drawable.ifolder32, true, null));
		}
		Uri imageUri2 = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		if(imageUri2 != null) { 
			roots.add(new LocalFileEntry(imageUri2.toString(), context.getResources().getString(R.string.browser_images_internal_label), -1, -1, 1, R.drawable.ifolder32, true, null));
		}
		
		Uri audioUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if(audioUri != null && sysaccess) { 
			roots.add(new LocalFileEntry(audioUri.toString(), context.getResources().getString(R.string.browser_audios_external_label), -1, -1, 1, R.drawable.afolder32, true, null));
		}
		Uri audioUri2 = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		if(audioUri2 != null) { 
			roots.add(new LocalFileEntry(audioUri2.toString(), context.getResources().getString(R.string.browser_audios_internal_label), -1, -1, 1, R.drawable.afolder32, true, null));
		}
		
		Uri videoUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		if(videoUri != null && sysaccess) { 
			roots.add(new LocalFileEntry(videoUri.toString(), context.getResources().getString(R.string.browser_videos_external_label), -1, -1, 1, R.drawable.vfolder32, true, null));
		}
		Uri videoUri2 = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
		if(videoUri2 != null) { 
			roots.add(new LocalFileEntry(videoUri2.toString(), context.getResources().getString(R.string.browser_videos_internal_label), -1, -1, 1, R.drawable.vfolder32, true, null));
		}
		
		return roots;
	}
	
	@Override
	public FileEntry resolveChild(FileEntry currentDir, String fileName) {
		// A document parent gets a new octet-stream file created at once; a File parent only gets
		// an entry for the joined path, which need not exist.
		LocalFileEntry entry = null;
		if (((LocalFileEntry)currentDir).getDocument() != null) {
			// Resolve item for Document file
			DocumentFile docFile = ((LocalFileEntry)currentDir).getDocument().createFile("application/octet-stream", fileName);
			if (docFile != null) {
				entry = new LocalFileEntry(docFile);
			}
		} else {
			String callerPath = currentDir.getAbsolutePath();
			File current = new File(AppUtils.normalizePath(callerPath + "/" +  fileName));
			entry = new LocalFileEntry(current);
		}
		return entry;
	}

	@Override
	public void setHandler(Handler handler) {
	}

	/**
	 * Set the service wrapper object.
	 * @param callback service wrapper object
	 */
	public void setCallback(S3Config callback) {
		// The callback is later cast to S3ProfileSettings by listItems and toggleExcludeSync.
		this.callback = callback;
	}

	
	@Override
	public void addListener(ResultListener listener) {
		// Duplicates, by equals, are ignored, so a listener is notified once per event.
		if(!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	@Override
	public boolean mkDir(FileEntry selectedDirectory) {
		// Only types 1, 2 and 3 are accepted; other types return false with no notification.
		boolean canread = false;
		if(selectedDirectory != null && (selectedDirectory.getType() == 1 || selectedDirectory.getType() == 3 || selectedDirectory.getType() == 2)) {
			String callerPath = selectedDirectory.getAbsolutePath();
			if(callerPath != null) {
				// With an alternate name set, a child of that name is created through resolveItem;
				// otherwise the directory's own path is created.
				if(selectedDirectory.getAlternateName() != null && selectedDirectory.getAlternateName().length() > 0) {
					FileEntry subDir = FileBrowserImpl.resolveItem(getContext(), selectedDirectory, selectedDirectory.getAlternateName());
					if(subDir != null) {
						canread = true;
					}
				} else {
					File fComplexMD = new File(callerPath);
					if(AppUtils.isExternalSdFile(fComplexMD, getContext())) {
						// On the SD card the directory is not created; success means
						// MediaStoreUtil reports the path writable.
						canread = MediaStoreUtil.checkMediaWritable(getContext(), fComplexMD);
					}
					else {
						boolean dirCreated = fComplexMD.mkdirs();
						canread = dirCreated;
					}
				}
				// STATUS_RUNNING carries the result and goes out through onFailure, as with every
				// completed notification.
				notifyListeners(new ActionResult(this, ActionResult.STATUS_RUNNING, canread, null, selectedDirectory), true);
			}
		}
		return canread;
	}
	
	@Override
	public boolean copyTo(FileEntry src, FileEntry dest) {
		// Type 0 sources are copied as files and type 1 as directories; any other type, or a null
		// path, returns false.
		boolean ret = false;
		if(src != null && dest != null) {
			String strSrcPath = src.getAbsolutePath();
			String strDestPath = dest.getAbsolutePath();
			if(strSrcPath != null && strDestPath != null) {
				if(src.getType() == 0) {
					ret = copyItem(src, dest);
				} else if(src.getType() == 1) {
					ret = copyDirectory(src, dest);
				}
			}
		}
		return ret;
	}
	
	@Override
	public FileEntry findFile(FileEntry parent, String child) {
		// Returns null for a null parent, an empty child or a missing item.
		LocalFileEntry entry = null;
		if(parent != null && child != null && child.length() > 0) {
			if (((LocalFileEntry)parent).getDocument() != null) {
				// Resolve item for Document file
				String relativeFile = child;
				// One leading and one trailing slash are stripped: "/a/b/c.txt/" becomes
				// "a/b/c.txt", which is then walked as "a", "b", "c.txt".
				if (relativeFile.startsWith("/")) {
					relativeFile = relativeFile.substring(1);
				}
				if (relativeFile.endsWith("/")) {
					relativeFile = relativeFile.substring(0, relativeFile.length() - 1);
				}
				DocumentFile docFile = ((LocalFileEntry)parent).getDocument();
				if(relativeFile.indexOf("/") > 0) {
					// Using relative file pattern
					String[] segmentStrings = relativeFile.split("/");
					if(segmentStrings != null && segmentStrings.length > 0) {
						for(String segmentString : segmentStrings) {
							docFile = docFile.findFile(segmentString);
							// The walk stops at the first missing segment, so any gap in the chain
							// yields null.
							if (docFile == null) {
								break;
							}
						}
					} else {
						docFile = null;
					}
				} else {
					// Using direct segment
					if(relativeFile.length() > 0) {
						docFile = docFile.findFile(relativeFile);
					}
				}
				
				if (docFile != null) {
					entry = new LocalFileEntry(docFile);
				}
			} else {
				// Plain paths are returned only if they exist, with mime type and icon filled from
				// the name.
				File complexMD = new File(AppUtils.normalizePath(parent.getAbsolutePath() + "/" +  child));
				if(complexMD.exists()) {
					entry = new LocalFileEntry(complexMD);
					entry.setMimeType(mimeTypes.getContentTypeFor(entry.getName()));
					entry.setIcon(mimeTypes.getIconResource(entry.getMimeType()));
				}
			}
		}
		return entry;
	}

	@Override
	public void init(Context ctx) {
		context = ctx;
	}

	@Override
	public boolean isConnected() {
		// Always false for this file system.
		return false;
	}

	@Override
	public boolean isSupported(int operation) {
		// Returns false for exactly seven operation codes and true for every other code.
		return operation != 7 && operation != 4 && operation != 10 && operation != 11 && operation != 15 && operation != 16 && operation != 18;
	}

	@Override
	public void removeListener(ResultListener listener) {
		// Removing an unknown listener does nothing.
		if(listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	@Override
	public Object getAttribute(FileEntry selectedItem, String attributeName) {
		return null;
	}

	@Override
	public void cancelSearch() {
		// Only sets the flag; collectChildren reads it between entries, and the next search resets
		// it.
		cancelled = true;		
	}

	@Override
	public boolean isTopDirectory(FileEntry selectedItem) {
		// Both paths get a leading and trailing slash and are compared ignoring case: top "sdcard"
		// and path "/SDCARD" both become "/sdcard/" (ignoring case) and match.
		boolean ret = false;
		if(selectedItem != null) {
			String topFolder = getProperties().get("OPTION_TOPFOLDER");
			String absPath = selectedItem.getAbsolutePath();
			if(topFolder != null && topFolder.length() > 0 && absPath != null && absPath.length() > 0) {
				if(!absPath.startsWith("/")) {
					absPath = "/" + absPath;
				}
				if(!absPath.endsWith("/")) {
					absPath = absPath + "/";
				}
				if(!topFolder.startsWith("/")) {
					topFolder = "/" + topFolder;
				}
				if(!topFolder.endsWith("/")) {
					topFolder = topFolder + "/";
				}
				if(topFolder.equalsIgnoreCase(absPath)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public boolean delete(FileEntry selectedItem, boolean recursive, int accessFlags) {
		// A null item returns true; from here on any path through the method starts from false.
		boolean deleted = true;
		if(selectedItem != null) {
			String itemPath = selectedItem.getAbsolutePath();
			deleted = false;
			if(itemPath != null) {
				if(selectedItem.isExternalForm()) {
					// A content URI is deleted only when its query returns at most one row, and
					// success means exactly one row deleted; a collection URI with many rows is
					// left untouched. Other external-form paths return false.
					if(itemPath.toLowerCase().startsWith("content://")) {
						// Delete Media using path
						Uri uri = Uri.parse(itemPath);
						String[] mCols = new String[] {
							MediaStore.MediaColumns._ID
						};
						Cursor cursor = context.getContentResolver().
							query(uri, mCols, null, null, null);
						// A null cursor leaves deleted false.
						if (cursor != null && cursor.getCount() <= 1) {
							cursor.close();
							int i = context.getContentResolver().delete(uri, null, null);
							deleted = (i == 1);
						} else if (cursor != null) {
							cursor.close();
						}
					}
				} else {
					LocalFileEntry entry = (LocalFileEntry)selectedItem;
					if (entry.getDocument() != null) {
						// A missing document counts as deleted.
						if(entry.getDocument().exists()) {
							// Delete Document if exists
							deleted = entry.getDocument().delete();
						} else {
							// Return true since item does not exist.
							deleted = true;
						}
					} else {
						File f = new File(itemPath);
						// With recursive set, a directory is deleted with all its contents.
						// Otherwise the single File.delete() fails on a non-empty directory.
						if (f.isDirectory() && recursive) {
							// deleteRecursive calls back into delete with recursive false, so each
							// child goes through the single-item branches below.
							deleted = deleteRecursive(selectedItem);
						} else {
							if(f.exists()) {
								// SD card files are deleted through MediaStoreUtil rather than
								// File.delete().
								if(AppUtils.isExternalSdFile(f, getContext())) {
									deleted = MediaStoreUtil.deleteFile(getContext(), f);
								} else {
									deleted = f.delete();
								}
							} else {
								// Return true since item does not exist.
								deleted = true;
							}
						}
					}
				}
				// STATUS_PAUSED with the outcome goes to listeners after every delete with a path,
				// including each child deleted by deleteRecursive.
				notifyListeners(new ActionResult(this, ActionResult.STATUS_PAUSED, deleted, itemPath, selectedItem), true);
			}
		}
		return deleted;
	}
	
	@Override
	public FileEntry getFile(String filePath) {
		// The options are passed so that cpextension steers the naming of content entries.
		return fromPath(filePath, context, mimeTypes, getProperties());
	}

	@Override
	public Map<String, String> getProperties() {
		return options;
	}

	@Override
	public MimeTypes getMimeTypes() {
		return mimeTypes;
	}

	@Override
	public int getSystemIcon(FileEntry currentItem) {
		// An explicit icon wins unless it is -1; otherwise the type picks one, and any type not
		// listed gives -1.
		int resId = -1;
		if(currentItem != null) {
			if(currentItem.getIcon() != -1) {
				resId = currentItem.getIcon();
			} else {
				if(currentItem.getType() == 1) {
					resId = R.drawable.folder32;
				} else if(currentItem.getType() == 3) {
					resId = R.drawable.up32;
				} else if(currentItem.getType() == 2) {
					resId = R.drawable.root32;
				} else if(currentItem.getType() == 0) {
					resId = R.drawable.file32;
				} else if(currentItem.getType() == -1) {
					resId = R.drawable.fileunknown32;
				}
			}
		}
		return resId;
	}

	@Override
	public FileEntry getHome() {
		// Always null.
		return null;
	}

	@Override
	public FileEntry getUpDirectory(FileEntry currentDirectory) {
		// The Up entry is type 3 and points at the current directory itself, labelled with the up
		// string; document entries also get size and modified time -1.
		LocalFileEntry entry = null;
		if(currentDirectory != null) {
			if (((LocalFileEntry)currentDirectory).getDocument() != null) {
				// Convert document as Up item
				entry = new LocalFileEntry(((LocalFileEntry)currentDirectory).getDocument());
				entry.setType(3);
				entry.setAlternateName(context.getResources().getString(R.string.browser_up_label));
				entry.setSizeHint(-1);
				entry.setModifiedTime(-1);
				
			} else {
				entry = new LocalFileEntry(currentDirectory.getAbsolutePath(), currentDirectory.getName(), -1, -1, 3);
				entry.setAlternateName(context.getResources().getString(R.string.browser_up_label));
			}
		}
		return entry;
	}

	@Override
	public FileEntry getParentFolder(FileEntry currentItem) {
		// Returns null for a null item or path; for "/" the parent File is null and is passed into
		// the entry as is.
		LocalFileEntry entry = null;
		if(currentItem != null) {
			String callerPath = currentItem.getAbsolutePath();
			if(callerPath != null) {
				if(!currentItem.isExternalForm()) {
					if (((LocalFileEntry)currentItem).getDocument() != null) {
						// getParentFolder() yields the parent of the item. The tag is carried over so
						// callers can match the result to the original.
						entry = new LocalFileEntry(((LocalFileEntry)currentItem).getDocument().getParentFile());

					} else {
						File parent = new File(callerPath).getParentFile();
						entry = new LocalFileEntry(parent);
					}
					entry.setTag(currentItem.getTag());
				} else {
					// For items reporting isExternalForm(), there is no parent to resolve. An entry
					// built on a null File is returned with the same tag.
					entry = new LocalFileEntry((File) null);
					entry.setTag(currentItem.getTag());
				}
			}
		}
		return entry;
	}

	@Override
	public boolean moveTo(FileEntry src, FileEntry dest) {
		// Identical paths or any null return false without doing anything.
		boolean ret = false;
		if(src != null && dest != null) {
			String strSrcPath = src.getAbsolutePath();
			String strDestPath = dest.getAbsolutePath();
			if(strSrcPath != null && strDestPath != null && !strSrcPath.equals(strDestPath)) {
				// A document source is renamed in place to dest's name; dest's location is not
				// used.
				if (((LocalFileEntry)src).getDocument() != null) {
					// Rename document
					ret = ((LocalFileEntry)src).getDocument().renameTo(dest.getName());

				} else {
					File source = new File(strSrcPath);
					File dest2 = new File(strDestPath);
					// When the destination is an existing directory the item moves into it under
					// its own name: src "/a/x.txt" and dest "/b" give "/b/x.txt".
					if((source.isFile() || source.isDirectory()) && dest2.isDirectory()) {
						if(!strDestPath.endsWith("/")) {
							strDestPath = strDestPath + "/";
						}
						dest2 = new File(strDestPath + src.getName());
					}
					// SD card sources are copied, and the source is deleted only after the copy
					// succeeds.
					if(AppUtils.isExternalSdFile(source, getContext())) {
						ret = copyItem(new LocalFileEntry(source), new LocalFileEntry(dest2));
						if(ret) {
							MediaStoreUtil.deleteFile(getContext(), source);
						}
					} else {
						// renameTo returns false when the platform cannot rename, for example
						// across mount points.
						ret = source.renameTo(dest2);
					}
				}
			}
		}
		return ret;
	}

	/**
	 * Get the object context.
	 * @return the object context.
	 */
	public Context getContext() {
		return context;
	}
	
	/*
	 * Protected access
	 */

	protected boolean copyContent(FileEntry src, FileEntry dest) {
		// True only when both streams opened and the whole input was written without an exception.
		boolean ret = false;
		if(src != null && dest != null) {
			InputStream is = null;
			OutputStream os = null;
			try {
				is = openInput(src);
				// Mode "w" truncates an existing plain file before writing.
				os = openOutput(dest, "w");
				// openInput returns null for non-type 0 entries and openOutput for types other
				// than 0 and -1; then nothing is copied and false is returned.
				if(is != null && os != null) {
					byte[] copy = new byte[8192];
					int readLen = -1;
					while((readLen = is.read(copy)) > -1) {
						os.write(copy, 0, readLen);
					}
					ret = true;
				}
			} catch (Exception ex) {
				Logger.error(TAG, ex.getMessage(), ex);
			} finally {
				if(is != null) {
					try {
						is.close();
					} catch(Exception ex) {
					}
				}
				// Buffered bytes are flushed on close, so a failing close of the output turns the
				// result false; a failing close of the input is ignored.
				if(os != null) {
					try {
						os.close();
					} catch(Exception ex) {
						ret = false;
						Logger.error(TAG, ex.getMessage(), ex);
					}
				}
			}
		}
		return ret;
	}
	
	@Override
	public InputStream openInput(FileEntry file) throws FileNotFoundException {
		InputStream is = null;
		// Only type 0 entries get a stream, buffered at 8192 bytes; other types return null. Open
		// failures throw FileNotFoundException.
		if(file != null && file.getType() == 0) {
			if(file.isExternalForm()) {
				is = new BufferedInputStream(context.getContentResolver().openInputStream(Uri.parse(file.getAbsolutePath())), 8192);
			} else {
				// Obtain the uri input stream
				if (((LocalFileEntry)file).getDocument() != null) {
					is = new BufferedInputStream(context.getContentResolver().openInputStream(((LocalFileEntry)file).getDocument().getUri()), 8192);
				} else {
					is = new BufferedInputStream(new FileInputStream(file.getAbsolutePath()), 8192);
				}
			}
		}
		return is;
	}
	
	@Override
	public OutputStream openOutput(FileEntry file, String mode) throws FileNotFoundException {
		OutputStream os = null;
		// Types 0 and -1 are accepted, other types return null; for content URIs and documents the
		// mode string goes straight to the provider.
		if(file != null && (file.getType() == 0 || file.getType() == -1)) {
			if(file.isExternalForm()) {
				os = new BufferedOutputStream(context.getContentResolver().openOutputStream(Uri.parse(file.getAbsolutePath()), mode), 8192);
			} else {
				if (((LocalFileEntry)file).getDocument() != null) {
					// Obtain the uri output stream
					os = new BufferedOutputStream(context.getContentResolver().openOutputStream(((LocalFileEntry)file).getDocument().getUri(), mode), 8192);
				} else {
					File newFile = null;
					newFile = new File(file.getAbsolutePath());
					// For SD card paths MediaStoreUtil is tried first; if it returns null the code
					// falls back to a FileOutputStream.
					if(AppUtils.isExternalSdFile(newFile, getContext())) {
						OutputStream out = MediaStoreUtil.openOutputStream(getContext(), newFile, mode);
						if(out != null) {
							os = new BufferedOutputStream(out, 8192);
						}
					}
					if(os == null) {
						// "wa", in any case, appends to a plain file; any other mode, including
						// null, truncates it.
						if(mode != null && mode.equalsIgnoreCase("wa")) {
							os = new BufferedOutputStream(new FileOutputStream(newFile, true), 8192);
						} else {
							os = new BufferedOutputStream(new FileOutputStream(newFile), 8192);
						}
					}
				}
			}
		}
		return os;
	}

	@Override
	public ArrayList<FileEntry> resolveAll(List<String> paths) {
		// Paths that do not resolve are skipped; a null list gives an empty result.
		ArrayList<FileEntry> result = new ArrayList<FileEntry>();
		if (paths != null) {
			for (String path : paths) {
				FileEntry file = getFile(path);
				if (file != null) {
					result.add(file);
				}
			}
		}
		return result;
	}

	public S3Config getCallback() {
		return callback;
	}

	@Override
	public String getDisplayPath(FileEntry item) {
		// Document entries get their parent names prepended and plain paths get the top folder
		// prefix removed.
		String path = item.getAbsolutePath();
		if(item instanceof LocalFileEntry && ((LocalFileEntry)item).getDocument() != null) {
			DocumentFile docFile = ((LocalFileEntry)item).getDocument();
			path = docFile.getName();
			int i = 0;
			// The body runs for i from 0 to 16, so at most 17 ancestor names are prepended; it
			// stops early at a null or unnamed parent: "c.txt" under "b" under "a" under an
			// unnamed root gives "a/b/c.txt".
			do {
				// Use parent up to n levels
				docFile = docFile.getParentFile();
				if (docFile == null || docFile.getName() == null || docFile.getName().length() <= 0) {
					return path;
				}
				path = docFile.getName() + "/" + path;
			} while (++i <= 16);
		} else {
			String topFolder = getProperties().get("OPTION_TOPFOLDER");
			if(topFolder != null && topFolder.length() > 0 && path != null && path.length() > 0) {
				// With top folder "/sdcard", "/sdcard/Music" becomes "/Music", and "/sdcard"
				// itself becomes "/".
				if(path.startsWith(topFolder)) {
					path = path.substring(topFolder.length(), path.length());
					if(path.length() == 0) {
						path = "/";
					}
				}
			}
		}		
		return path;
	}
}
