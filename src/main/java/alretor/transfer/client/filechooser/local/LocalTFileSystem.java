/*
 * Implements TFileSystem for storage on the device, reached in three ways: plain java.io.File
 * paths, DocumentFile trees, and content-provider URIs that the code treats as "external form"
 * entries. Most operations branch on which of these a LocalTFile holds. They check
 * isExternalForm() first, then a non-null getDocumentFile(), and otherwise fall back to the
 * absolute path. Paths that Conf reports as write-protected send writes, deletes and directory
 * creation through MediaStoreUtil instead of java.io.File. Copy and rename are built from
 * getUniqueFile, getInputStream, getOutputStream and copyStream. Registered listeners hear about
 * listing, searching, mkDir and delete. A Context must be set with setContext before listing,
 * resource labels or any content resolver access.
 */
package alretor.transfer.client.filechooser.local;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.AndroidS3Conf;
import alretor.s3anywhere.client.scanner.MediaScannerConnectionWrapper;
import alretor.transfer.client.filechooser.CustomFileNameMap;
import alretor.transfer.client.filechooser.TFile;
import alretor.transfer.client.filechooser.TFileSystem;
import alretor.transfer.client.filechooser.TFileSystemEvent;
import alretor.transfer.client.filechooser.TFileSystemListener;
import alretor.transfer.client.filechooser.storage.document.DocumentFile;
import alretor.transfer.client.s3.S3Conf;
import app.crypto.MediaStoreUtil;
import alretor.transfer.client.util.Conf;
import alretor.transfer.client.util.LogHelper;

public class LocalTFileSystem implements TFileSystem {

	private static final String TAG = LocalTFileSystem.class.getName();

	/**
	 * Option key read from the options map. In copyFile the value "true" lets a MIME-derived
	 * extension be appended to a copied content entry. In convertUriToTFile the value "false"
	 * makes the display name win over the title.
	 */
	private static String CPEXTENSION = "cpextension";

	private String CUSTOM = "custom";
	private String EXT = "ext";

	private Context context = null;
	private Handler handler = null;
	/**
	 * Options map handed out live by getOptions, so callers change behaviour by writing into it.
	 * The key "OPTION_TOPFOLDER" drives isTopDirectory and filterTopDirectory.
	 */
	private HashMap<String, String> parameters = null;
	/**
	 * Listener list in registration order; addListener keeps duplicates out by equals().
	 */
	private List<TFileSystemListener> listeners = null;
	private CustomFileNameMap mimeTypes = null;

	/**
	 * Set by cancelSearch, cleared at the start of every searchFiles call, and tested in the
	 * searchFolder loop so a running search stops after the current entry.
	 */
	private boolean searchCancelled = false;

	/**
	 * When non-null this is cast to AndroidS3Conf during listing and in toggleExcludeSync, so
	 * anything set here must be that subtype or those calls throw ClassCastException.
	 */
	private S3Conf s3Conf = null;

	/**
	 * Loads the MIME table once from Conf.MIMETYPES; every later content-type and icon lookup in
	 * this class goes through it.
	 */
	public LocalTFileSystem() {
		this.parameters = new HashMap();
		this.listeners = new ArrayList();
		this.mimeTypes = new CustomFileNameMap();
		this.mimeTypes.updateMap(Conf.MIMETYPES);
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

	public void setS3Conf(S3Conf s3Conf) {
		this.s3Conf = s3Conf;
	}

	public S3Conf getS3Conf() {
		return this.s3Conf;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	public void addListener(TFileSystemListener listener) {
		if (!this.listeners.contains(listener)) {
			this.listeners.add(listener);
		}
	}

	public void removeListener(TFileSystemListener listener) {
		if (this.listeners.contains(listener)) {
			this.listeners.remove(listener);
		}
	}

	/**
	 * Sends one event to every listener: completed=false calls commandStarted, completed=true
	 * calls commandPerformed, so callers pair a false call before work with a true call after it.
	 */
	private void notifyListener(TFileSystemEvent event, boolean completed) {
		Iterator it = this.listeners.iterator();

		while (it.hasNext()) {
			TFileSystemListener listener = (TFileSystemListener) it.next();
			if (completed)
				listener.commandPerformed(event);
			else
				listener.commandStarted(event);
		}
	}

	/**
	 * Returns false for the operation codes listed in the switch and true for any other value,
	 * including codes this class has no case for.
	 */
	public boolean isSupported(int operation) {
		boolean ret = true;
		switch (operation) {
		case 7:
			ret = false;
			break;
		case 4:
			ret = false;
			break;
		case 10:
			ret = false;
			break;
		case 11:
			ret = false;
			break;
		case 15:
			ret = false;
			break;
		case 16:
			ret = false;
			break;
		case 18:
			ret = false;
		}

		return ret;
	}

	public Map<String, String> getOptions() {
		return this.parameters;
	}

	public CustomFileNameMap getMimeTypes() {
		return this.mimeTypes;
	}

	public TFile getHomeDirectory() {
		return null;
	}

	public TFile getDefaultDirectory() {
		return null;
	}

	/**
	 * Builds the entry from the JVM "user.home" property and returns null when that property is
	 * missing or empty.
	 */
	public TFile getUserDirectory() {
		Object top = null;
		String user = System.getProperty("user.home");
		if ((user != null) && (user.length() > 0)) {
			File f = new File(user);
			top = new LocalTFile(f);
		}
		return (TFile) top;
	}

	public String getSystemDisplayName(TFile file) {
		return null;
	}

	public String getSystemTypeDescription(TFile file) {
		return null;
	}

	public Bitmap getCustomIcon(TFile file) {
		Bitmap icon = file.getIconBitmap();
		return icon;
	}

	/**
	 * An icon already set on the file wins unless it is -1; otherwise the type picks a drawable (1
	 * folder, 3 up, 2 root, 0 file, -1 unknown). A null file or any other type yields -1.
	 */
	public int getSystemIcon(TFile file) {
		int icon = -1;
		if (file != null) {
			if (file.getIcon() != -1) {
				icon = file.getIcon();
			} else if (file.getType() == 1) {
				icon = R.drawable.folder32;
			} else if (file.getType() == 3) {
				icon = R.drawable.up32;
			} else if (file.getType() == 2) {
				icon = R.drawable.root32;
			} else if (file.getType() == 0) {
				icon = R.drawable.file32;
			} else if (file.getType() == -1) {
				icon = R.drawable.fileunknown32;
			}
		}
		return icon;
	}

	/**
	 * Builds the parent for each storage kind and carries the child's ext value across. A
	 * DocumentFile uses its own parent link and a plain path uses File.getParentFile. For an
	 * external-form entry there is no parent to compute, so the result wraps a null File.
	 */
	public TFile getParent(TFile file) {
		Object tf = null;
		if (file != null) {
			String path = file.getAbsolutePath();
			if (path != null) {
				if (!file.isExternalForm()) {
					if (((LocalTFile) file).getDocumentFile() != null) {
						tf = new LocalTFile(((LocalTFile) file)
								.getDocumentFile().getParentFile());
					} else {
						File f = new File(path);
						File parent = f.getParentFile();
						tf = new LocalTFile(parent);
					}
					((LocalTFile) tf).setExt(file.getExt());
				} else {
					File f = null;
					tf = new LocalTFile(f);
					((LocalTFile) tf).setExt(file.getExt());
				}
			}
		}
		return (TFile) tf;
	}

	/**
	 * The "up" row wraps the parent itself, not the parent's parent, with type 3 and the localized
	 * up label, so selecting it navigates to that folder. Size and date are -1 so the row shows no
	 * values; needs the Context for the label.
	 */
	public TFile getUpDirectory(TFile parent) {
		LocalTFile upDir = null;
		if (parent != null) {
			if (((LocalTFile) parent).getDocumentFile() != null) {
				upDir = new LocalTFile(((LocalTFile) parent).getDocumentFile());
				upDir.setType(3);
				upDir.setAlternateName(this.context.getResources().getString(
						R.string.browser_up_label));
				upDir.setAlternateSize(-1L);
				upDir.setAlternateLastModified(-1L);
			} else {
				upDir = new LocalTFile(parent.getAbsolutePath(),
						parent.getName(), -1L, -1L, 3);
				upDir.setAlternateName(this.context.getResources().getString(
						R.string.browser_up_label));
			}
		}
		return upDir;
	}

	/**
	 * Compares the folder with the configured top folder after giving both a leading and trailing
	 * slash, ignoring case. Example: top "sdcard" and folder "/SDCARD" both become "/sdcard/" and
	 * match. A missing or empty option or path returns false.
	 */
	public boolean isTopDirectory(TFile dir) {
		boolean ret = false;
		if (dir != null) {
			String topFolderPath = (String) getOptions().get(
					"OPTION_TOPFOLDER");

			String upFolderPath = dir.getAbsolutePath();
			if ((topFolderPath != null) && (topFolderPath.length() > 0)
					&& (upFolderPath != null) && (upFolderPath.length() > 0)) {
				if (!upFolderPath.startsWith("/")) {
					upFolderPath = "/" + upFolderPath;
				}
				if (!upFolderPath.endsWith("/")) {
					upFolderPath = upFolderPath + "/";
				}

				if (!topFolderPath.startsWith("/")) {
					topFolderPath = "/" + topFolderPath;
				}
				if (!topFolderPath.endsWith("/")) {
					topFolderPath = topFolderPath + "/";
				}

				if (topFolderPath.equalsIgnoreCase(upFolderPath)) {
					ret = true;
				}
			}
		}
		return ret;
	}

	/**
	 * Produces the path text shown to the user. For a DocumentFile it is the chain of ancestor
	 * names joined with "/". For a plain path it is the path with the top-folder prefix removed,
	 * and "/" when nothing is left.
	 */
	public String filterTopDirectory(TFile folder) {
		String folderPath = folder.getAbsolutePath();
		String filteredPath = folderPath;

		if ((folder instanceof LocalTFile)
				&& (((LocalTFile) folder).getDocumentFile() != null)) {
			DocumentFile dFile = ((LocalTFile) folder).getDocumentFile();
			String tmpString = dFile.getName();
			filteredPath = tmpString;
			DocumentFile prt = dFile;
			// The do-while runs its body for depth 0 to 16, so at most 17 ancestor names are
			// prepended. A null or nameless parent stops it early. Example: "a.txt" under "Music"
			// under "Docs", then a null parent, gives "Docs/Music/a.txt".
			int depth = 0;
			// Build the displayed path from the parent names, up to a bounded depth
			do {
				prt = prt.getParentFile();
				if ((prt != null) && (prt.getName() != null)
						&& (prt.getName().length() > 0))
					filteredPath = prt.getName() + "/" + filteredPath;
				else {
					return filteredPath;
				}
			}

			while (++depth <= 16);
			return filteredPath;
		}

		// Without a top folder, or for a path outside it, the full absolute path is returned
		// unchanged.
		String topFolderPath = (String) getOptions()
				.get("OPTION_TOPFOLDER");

		if ((topFolderPath == null) || (topFolderPath.length() <= 0)
				|| (folderPath == null) || (folderPath.length() <= 0)
				|| (!folderPath.startsWith(topFolderPath)))
			return filteredPath;

		// Example: top "/mnt/sdcard" and folder "/mnt/sdcard/Music" give "/Music"; the folder
		// equal to the top gives "" which the next step turns into "/".
		filteredPath = folderPath.substring(topFolderPath.length(),
				folderPath.length());

		if (filteredPath.length() == 0) {
			filteredPath = "/";
		}
		return filteredPath;
	}

	/**
	 * Exceptions are swallowed, so a failed listing yields the empty list made here. A null
	 * directory or a type-0 entry makes the inner call return null, and that null is passed on.
	 */
	public List<TFile> listFiles(TFile directory) {
		List tfiles = new ArrayList();
		try {
			tfiles = listFiles(directory, false);
		} catch (Exception localException) {
		}
		return tfiles;
	}

	public List<TFile> listTFiles(TFile directory) throws Exception {
		return listFiles(directory, true);
	}

	/**
	 * Returns null unless the directory is non-null and not type 0. Otherwise it fills a new list
	 * from the content provider, the DocumentFile tree or java.io.File, with start and completion
	 * events around the work. With forwardException the caller sees any exception from the query
	 * or listing.
	 */
	protected List<TFile> listFiles(TFile directory,
			boolean forwardException) throws Exception {
		ArrayList lst = null;
		if ((directory != null) && (directory.getType() != 0)) {
			lst = new ArrayList();
			String path = directory.getAbsolutePath();
			if (path != null) {
				notifyListener(new TFileSystemEvent(this,
						TFileSystemEvent.LISTSTARTED, true, path, directory),
						false);
				// Content-provider listing: the directory path is a collection URI, queried for
				// id, title, MIME type and date, sorted by title ascending.
				if (directory.isExternalForm()) {
					String SORT_ORDER_TITLE = "title ASC";
					String[] fields = { "_id", "title", "mime_type",
							"date_modified" };

					Uri baseUri = Uri.parse(path);
					ContentResolver cr = this.context.getContentResolver();
					Cursor cursor = cr.query(baseUri, fields, null, null,
							SORT_ORDER_TITLE);

					if ((cursor != null) && (cursor.moveToFirst())) {
						int idColumn = cursor.getColumnIndex(fields[0]);
						int nameColumn = cursor.getColumnIndex(fields[1]);
						int mimeColumn = cursor.getColumnIndex(fields[2]);
						int dateColumn = cursor.getColumnIndex(fields[3]);

						do {
							long size = -1L;
							String id = cursor.getString(idColumn);
							String name = cursor.getString(nameColumn);
							String mime = cursor.getString(mimeColumn);
							// date_modified is read as seconds and multiplied by 1000 to get the
							// milliseconds used elsewhere. Example: 1000 becomes 1000000.
							long lastModified = cursor.getLong(dateColumn) * 1000L;

							// Each row's own URI is the collection URI with the row id appended as
							// the last segment.
							Uri fileUri = Uri.withAppendedPath(baseUri, id);

							InputStream is = null;
							try {
								is = this.context.getContentResolver()
										.openInputStream(fileUri);
								// The size is taken from InputStream.available(), opened and
								// closed per row. If opening fails the error is logged and the
								// size stays -1, and the row is still listed.
								if (is != null)
									size = is.available();
							} catch (Exception ex) {
								LogHelper.e(TAG, ex.getMessage(), ex);
							} finally {
								if (is != null)
									try {
										is.close();
									} catch (IOException ex) {
										LogHelper.e(TAG, ex.getMessage(), ex);
									}
							}
							TFile file = new LocalTFile(fileUri.toString(),
									name, lastModified, size, 0,
									this.mimeTypes.getIconFor(mime), true, mime);

							lst.add(file);
						} while (cursor.moveToNext());
					}
					if (cursor != null) {
						cursor.close();
					}

				} else if ((directory instanceof LocalTFile)
						&& (((LocalTFile) directory).getDocumentFile() != null)) {
					// Tree listing: only file children get a MIME type from their name and the
					// matching icon. Folders keep whatever LocalTFile gave them.
					DocumentFile dFolder = ((LocalTFile) directory)
							.getDocumentFile();
					DocumentFile[] files = dFolder.listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							TFile file = new LocalTFile(files[i]);
							if (files[i].isFile()) {
								((LocalTFile) file)
										.setMimeType(this.mimeTypes
												.getContentTypeFor(file
														.getName()));
								((LocalTFile) file)
										.setIcon(this.mimeTypes
												.getIconFor(file.getMimeType()));
							}
							boolean allowed = true;

							// checkSyncFolder runs per entry when a sync configuration is set; its
							// return value is not used here, and every entry is added.
							if (this.s3Conf != null) {
								((AndroidS3Conf) this.s3Conf)
										.checkSyncFolder(file, getContext());
							}

							if (allowed)
								lst.add(file);
						}
					}
				} else {
					// Plain directory listing. File.listFiles returns null for an unreadable or
					// missing path, which leaves the list empty.
					File[] files = new File(path).listFiles();
					if (files != null) {
						for (int i = 0; i < files.length; i++) {
							TFile file = new LocalTFile(files[i]);
							if (files[i].isFile()) {
								((LocalTFile) file)
										.setMimeType(this.mimeTypes
												.getContentTypeFor(file
														.getName()));
								((LocalTFile) file)
										.setIcon(this.mimeTypes
												.getIconFor(file.getMimeType()));
							}
							boolean allowed = true;

							if (this.s3Conf != null) {
								((AndroidS3Conf) this.s3Conf)
										.checkSyncFolder(file, getContext());
							}
							if (allowed)
								lst.add(file);
						}
					}
				}
				// The completion event fires on both the content-provider and file paths. An
				// exception thrown above skips it, and only the started event is seen.
				notifyListener(
						new TFileSystemEvent(this,
								TFileSystemEvent.LISTCOMPLETED, true, path,
								directory), true);
			}
		}

		return lst;
	}

	public void cancelSearch() {
		this.searchCancelled = true;
	}

	/**
	 * Returns null when the directory is null, the name is null or empty, or nothing is found. The
	 * directory must be a LocalTFile because of the cast.
	 */
	public TFile findFile(TFile directory, String name) {
		TFile ret = null;
		if ((directory != null) && (name != null) && (name.length() > 0))
			if (((LocalTFile) directory).getDocumentFile() != null) {
				String SEP = "/";
				// Only one leading and one trailing "/" are stripped, so "/a/b/" becomes "a/b".
				if (name.startsWith(SEP)) {
					name = name.substring(1);
				}
				if (name.endsWith(SEP)) {
					name = name.substring(0, name.length() - 1);
				}

				DocumentFile dFolder = ((LocalTFile) directory)
						.getDocumentFile();
				DocumentFile f = null;
				// A name with an inner "/" is walked one segment at a time. Example: "a/b/c.txt"
				// looks up "a", then "b" inside it, then "c.txt", and a miss at any step ends with
				// null.
				if (name.indexOf(SEP) > 0) {
					String[] intermediateNames = name.split(SEP);
					if ((intermediateNames != null)
							&& (intermediateNames.length > 0)) {
						DocumentFile currentDocumentFile = dFolder;
						for (String intermediateName : intermediateNames) {
							currentDocumentFile = currentDocumentFile
									.findFile(intermediateName);
							if (currentDocumentFile == null)
								break;
						}
						f = currentDocumentFile;
					}

				} else if (name.length() > 0)
					f = dFolder.findFile(name);
				else {
					// A name that was only "/" is empty after stripping, so the directory itself
					// is returned.
					f = dFolder;
				}

				if (f != null)
					ret = new LocalTFile(f);
			} else {
				// Plain-path lookup: joins and normalizes the path, and returns an entry only if
				// it exists on disk, with MIME type and icon taken from its name.
				File f = new File(Conf.normalizeLocalPath(directory
						.getAbsolutePath() + "/" + name));

				if (f.exists()) {
					ret = new LocalTFile(f);
					String fileMimeType = this.mimeTypes.getContentTypeFor(ret
							.getName());
					((LocalTFile) ret).setMimeType(fileMimeType);
					((LocalTFile) ret).setIcon(this.mimeTypes
							.getIconFor(ret.getMimeType()));
				}

			}
		return ret;
	}

	/**
	 * Returns null for a null or type-0 directory. External-form directories are not searched, so
	 * they return an empty list with both events still sent. The filter gets the keyword regexp,
	 * MIME prefix, hidden-name regexp and blacklist, and includes directories only when recursive.
	 */
	public List<TFile> searchFiles(TFile directory, String mimeTypeFilter,
			String keywordsFilter, boolean recursive, String hiddenRegexp,
			List blacklist, String target) {
		// Cleared here so a cancel from an earlier search does not stop this one.
		this.searchCancelled = false;
		ArrayList lst = null;
		if ((directory != null) && (directory.getType() != 0)) {
			lst = new ArrayList();
			String path = directory.getAbsolutePath();
			if (path != null) {
				notifyListener(new TFileSystemEvent(this,
						TFileSystemEvent.SEARCHSTARTED, true, path, directory),
						false);
				if (!directory.isExternalForm()) {
					LocalFileFilter searchFilter = new LocalFileFilter();
					searchFilter.setIncludeDirectories(recursive);
					searchFilter.setRegExp(keywordsFilter);
					searchFilter.setMimeType(mimeTypeFilter);
					searchFilter.setAdditionalRegexpFilter(hiddenRegexp);
					searchFilter.setBlacklistFilter(blacklist);
					searchFolder(lst, directory, searchFilter, recursive);
				}
				notifyListener(new TFileSystemEvent(this,
						TFileSystemEvent.SEARCHCOMPLETED, true, path,
						directory), true);
			}
		}
		return lst;
	}

	/**
	 * Collects the accepted children of one folder, then recurses into type-1 children when
	 * recursive is set. Other children are results once their MIME type passes the prefix test.
	 * Results already added stay in the list when a cancel stops the loop.
	 */
	private void searchFolder(List<TFile> results, TFile folder,
			LocalFileFilter filter, boolean isRecursive) {
		List files = new ArrayList();
		// A DocumentFile folder is filtered through processAccept, a plain folder through the
		// filter as a java.io.FileFilter; both feed the same list.
		if (((LocalTFile) folder).getDocumentFile() != null) {
			DocumentFile dFolder = ((LocalTFile) folder).getDocumentFile();
			DocumentFile[] dFiles = dFolder.listFiles();
			if ((dFiles != null) && (dFiles.length > 0)) {
				TFile file;
				for (int i = 0; i < dFiles.length; i++)
					if (filter.processAccept(dFiles[i])) {
						file = new LocalTFile(dFiles[i]);
						files.add(file);
					}
			}
		} else {
			File rFolder = new File(folder.getAbsolutePath());

			File[] rFiles = rFolder.listFiles(filter);
			if ((rFiles != null) && (rFiles.length > 0)) {
				for (int i = 0; i < rFiles.length; i++) {
					TFile file = new LocalTFile(rFiles[i]);
					files.add(file);
				}
			}
		}

		if ((files != null) && (files.size() > 0))
			for (int i = 0; (i < files.size()) && (!this.searchCancelled); i++) {
				TFile file = (TFile) files.get(i);
				if (file.getType() == 1) {
					if (isRecursive)
						searchFolder(results, file, filter, isRecursive);
				} else {
					String fileMimeType = this.mimeTypes
							.getContentTypeFor(file.getName());
					((LocalTFile) file).setMimeType(fileMimeType);
					((LocalTFile) file).setIcon(this.mimeTypes
							.getIconFor(file.getMimeType()));
					// The MIME filter is a prefix test. Example: filter "image/" accepts
					// "image/png" and "image/jpeg". A file whose type is unknown is dropped
					// whenever a filter is set.
					if ((filter.getMimeType() != null)
							&& (filter.getMimeType().length() > 0)) {
						if ((fileMimeType != null) && (fileMimeType.length() > 0)
								&& (fileMimeType.startsWith(filter.getMimeType())))
							results.add(file);
					} else {
						results.add(file);
					}
				}
			}

	}

	/**
	 * Returns null for a null file or any type other than 0. Content and DocumentFile entries open
	 * through the ContentResolver, plain paths through FileInputStream, each wrapped in an
	 * 8192-byte buffer.
	 */
	public InputStream getInputStream(TFile file) throws FileNotFoundException {
		InputStream is = null;

		if ((file != null) && (file.getType() == 0)) {
			if (file.isExternalForm()) {
				is = new BufferedInputStream(this.context
						.getContentResolver().openInputStream(
								Uri.parse(file.getAbsolutePath())), 8192);

			} else if (((LocalTFile) file).getDocumentFile() != null) {
				is = new BufferedInputStream(this.context
						.getContentResolver().openInputStream(
								((LocalTFile) file).getDocumentFile().getUri()),
						8192);
			} else {
				is = new BufferedInputStream(new FileInputStream(
						file.getAbsolutePath()), 8192);
			}
		}
		return is;
	}

	/**
	 * For a DocumentFile folder the file is really created with MIME type
	 * application/octet-stream, and null comes back if that fails. For a plain folder only an
	 * entry for the joined path is returned; nothing is written until an output stream is opened.
	 */
	public TFile createEmptyFile(TFile directory, String name)
			throws FileNotFoundException {
		TFile ret = null;
		if (((LocalTFile) directory).getDocumentFile() != null) {
			DocumentFile dFolder = ((LocalTFile) directory).getDocumentFile();
			String mimeType = "application/octet-stream";
			DocumentFile file = dFolder.createFile(mimeType, name);
			if (file != null)
				ret = new LocalTFile(file);
		} else {
			ret = new LocalTFile(new File(Conf.normalizeLocalPath(directory.getAbsolutePath() + "/" + name)));
		}
		return ret;
	}

	/**
	 * Only types 0 and -1 get a stream, so a target that does not yet exist can still be written;
	 * other types return null. For the ContentResolver paths the mode string is passed straight
	 * through.
	 */
	public OutputStream getOutputStream(TFile file, String mode)
			throws FileNotFoundException {
		OutputStream os = null;

		if ((file != null)
				&& ((file.getType() == 0) || (file.getType() == -1)))
			if (file.isExternalForm()) {
				os = new BufferedOutputStream(this.context
						.getContentResolver().openOutputStream(
								Uri.parse(file.getAbsolutePath()), mode), 8192);
			} else if (((LocalTFile) file).getDocumentFile() != null) {
				os = new BufferedOutputStream(this.context
						.getContentResolver().openOutputStream(
								((LocalTFile) file).getDocumentFile().getUri(),
								mode), 8192);
			} else {
				File fos = new File(file.getAbsolutePath());
				// Write-protected paths try the MediaStoreUtil stream first. If that returns null, the
				// plain FileOutputStream path below is still attempted.
				if (Conf.isWriteProtected(fos, getContext())) {
					os = MediaStoreUtil.openOutputStream(getContext(), fos, mode);

					if (os != null) {
						os = new BufferedOutputStream(os, 8192);
					}
				}

				if (os == null) {
					FileOutputStream ffos = null;
					// For plain files "wa" in any case opens in append mode, and every other mode,
					// including null, truncates.
					if ((mode != null) && (mode.equalsIgnoreCase("wa"))) {
						ffos = new FileOutputStream(fos, true);
					} else {
						ffos = new FileOutputStream(fos);
					}
					os = new BufferedOutputStream(ffos, 8192);
				}
			}
		return os;
	}

	/**
	 * The list starts with a "/" entry of type 2, followed by the system, data, cache and primary
	 * external directories that exist. The secondary card comes next, then the MediaStore image,
	 * audio and video collections. An exception in the first block is logged, and the media
	 * entries are still added.
	 */
	public List<TFile> listRoots() {
		List roots = new ArrayList();
		boolean extAvailable = false;
		try {
			roots.add(new LocalTFile("/", this.context.getResources()
					.getString(R.string.browser_root_label), -1L, -1L, 2));

			File root = Environment.getRootDirectory();
			if ((root != null) && (root.exists())) {
				roots.add(new LocalTFile(root));
			}
			File data = Environment.getDataDirectory();
			if ((data != null) && (data.exists())) {
				roots.add(new LocalTFile(data));
			}
			File cache = Environment.getDownloadCacheDirectory();
			if ((cache != null) && (cache.exists())) {
				roots.add(new LocalTFile(cache));
			}
			File ext = Conf.getDefaultExternalStorage();
			if ((ext != null) && (ext.exists())) {
				roots.add(new LocalTFile(ext));
				extAvailable = true;
			}

			File externalSdCard = Conf
					.getDefaultSecondaryExternalStorage(this.context);
			if (externalSdCard != null) {

				// From API level 19 the card gets two entries, both typed 1 and labelled with the
				// card's name through MessageFormat. The first points at the card root, the second
				// at the app cache folder on it. Below 19 a single plain entry is added.
				if (MediaScannerConnectionWrapper.APILEVEL >= 19) {
					// Readonly access to files stored on external storage
					LocalTFile ex = new LocalTFile(
							externalSdCard.getAbsolutePath(), MessageFormat
									.format(this.context
											.getResources()
											.getString(
													R.string.browser_externalsd_readonly_label),
											new Object[] { externalSdCard
													.getName() }), -1L, -1L, 1);
					ex.setIcon(R.drawable.mcard32);
					roots.add(ex);

					// read-write access to application folder within external
					// storage
					File extCacheFolder = Conf
							.getExternalApplicationCacheFolder(this.context);
					if (extCacheFolder != null) {
						LocalTFile exApp = new LocalTFile(
								extCacheFolder.getAbsolutePath(),
								MessageFormat.format(this.context
										.getResources()
										.getString(
												R.string.browser_externalsd_readwrite_label),
										new Object[] { externalSdCard.getName() }),
								-1L, -1L, 1);
						exApp.setIcon(R.drawable.mcard32);
						roots.add(exApp);
					}
				} else {
					LocalTFile ex = new LocalTFile(externalSdCard);
					ex.setIcon(R.drawable.mcard32);
					roots.add(ex);
				}

			}

		} catch (Exception ex) {
			LogHelper.e(TAG, "File roots error: " + ex.getMessage(), ex);
		}

		// External media collections are listed only when the primary external storage directory
		// was found; the internal ones are always added.
		Uri externalImages = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		if ((externalImages != null) && (extAvailable)) {
			LocalTFile imagesDir = new LocalTFile(externalImages.toString(),
					this.context.getResources().getString(
							R.string.browser_images_external_label), -1L, -1L,
					1, R.drawable.ifolder32, true, null);
			roots.add(imagesDir);
		}

		Uri internalImages = MediaStore.Images.Media.INTERNAL_CONTENT_URI;
		if (internalImages != null) {
			LocalTFile imagesDir = new LocalTFile(internalImages.toString(),
					this.context.getResources().getString(
							R.string.browser_images_internal_label), -1L, -1L,
					1, R.drawable.ifolder32, true, null);
			roots.add(imagesDir);
		}

		Uri externalAudios = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
		if ((externalAudios != null) && (extAvailable)) {
			LocalTFile imagesDir = new LocalTFile(externalAudios.toString(),
					this.context.getResources().getString(
							R.string.browser_audios_external_label), -1L, -1L,
					1, R.drawable.afolder32, true, null);
			roots.add(imagesDir);
		}
		Uri internalAudios = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
		if (internalAudios != null) {
			LocalTFile imagesDir = new LocalTFile(internalAudios.toString(),
					this.context.getResources().getString(
							R.string.browser_audios_internal_label), -1L, -1L,
					1, R.drawable.afolder32, true, null);
			roots.add(imagesDir);
		}

		Uri externalVideos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		if ((externalVideos != null) && (extAvailable)) {
			LocalTFile imagesDir = new LocalTFile(externalVideos.toString(),
					this.context.getResources().getString(
							R.string.browser_videos_external_label), -1L, -1L,
					1, R.drawable.vfolder32, true, null);
			roots.add(imagesDir);
		}
		Uri internalVideos = MediaStore.Video.Media.INTERNAL_CONTENT_URI;
		if (internalVideos != null) {
			LocalTFile imagesDir = new LocalTFile(internalVideos.toString(),
					this.context.getResources().getString(
							R.string.browser_videos_internal_label), -1L, -1L,
					1, R.drawable.vfolder32, true, null);
			roots.add(imagesDir);
		}

		return roots;
	}

	/**
	 * Creates relativePath under parentDir and returns it, or null on failure, a null or type-0
	 * parent, or a null path. A DocumentFile parent delegates to DocumentFile.mkDirs. A null or
	 * empty relativePath targets the parent path itself.
	 */
	public static TFile mkDirs(Context ctx, TFile parentDir, String relativePath) {
		TFile mkTFile = null;
		if ((parentDir != null) && (parentDir.getType() != 0)) {
			String path = parentDir.getAbsolutePath();
			if (path != null) {

				if (((LocalTFile) parentDir).getDocumentFile() != null) {
					DocumentFile newDir = DocumentFile
							.mkDirs(((LocalTFile) parentDir).getDocumentFile(),
									relativePath);
					if (newDir != null) {
						mkTFile = new LocalTFile(newDir);
					}
				} else {
					File mkFile = null;
					// Example: parent "/sdcard/Backup" and relativePath "2/photos" give
					// "/sdcard/Backup/2/photos" after normalizeLocalPath, with missing levels
					// created by mkdirs.
					if ((relativePath != null) && (relativePath.length() > 0)) {
						mkFile = new File(
								Conf.normalizeLocalPath(path + "/" + relativePath));
					} else {
						mkFile = new File(
								Conf.normalizeLocalPath(path));
					}
					// For a write-protected path, only the MediaStoreUtil result decides success; an
					// existing directory there is not checked first. Elsewhere, an existing
					// directory is returned as success.
					if (Conf.isWriteProtected(mkFile, ctx)) {
						if (MediaStoreUtil.checkMediaWritable(ctx, mkFile)) {
							mkTFile = new LocalTFile(mkFile);
						}
					} else if (mkFile.exists()) {
						mkTFile = new LocalTFile(mkFile);
					} else if (mkFile.mkdirs()) {
						mkTFile = new LocalTFile(mkFile);
					}
				}

			}
		}
		return mkTFile;
	}

	/**
	 * Accepts only types 1, 3 and 2. A non-empty alternate name is created as a child of dir
	 * through mkDirs; otherwise dir's own path is created. The MKDIR event carries the success
	 * flag.
	 */
	public boolean mkDir(TFile dir) {
		boolean mk = false;
		if ((dir != null)
				&& ((dir.getType() == 1)
				|| (dir.getType() == 3)
				|| (dir.getType() == 2))) {
			String path = dir.getAbsolutePath();
			if (path != null) {
				if ((dir.getAlternateName() != null)
						&& (dir.getAlternateName().length() > 0)) {
					if (mkDirs(getContext(), dir, dir.getAlternateName()) != null)
						mk = true;
				} else {
					File mkFile = new File(path);
					if (Conf.isWriteProtected(mkFile, getContext()))
						mk = MediaStoreUtil.checkMediaWritable(getContext(), mkFile);
					else {
						mk = mkFile.mkdirs();
					}
				}
				notifyListener(new TFileSystemEvent(this,
						TFileSystemEvent.MKDIR, mk, null, dir), true);
			}
		}
		return mk;
	}

	/**
	 * Returns false for null entries, null paths or identical paths. A DocumentFile is renamed in
	 * place to the target's name, so it never moves to another folder.
	 */
	public boolean rename(TFile from, TFile to) {
		boolean ren = false;
		if ((from != null) && (to != null)) {
			String fromPath = from.getAbsolutePath();
			String toPath = to.getAbsolutePath();
			if ((fromPath != null) && (toPath != null)
					&& (!fromPath.equals(toPath))) {
				if (((LocalTFile) from).getDocumentFile() != null) {
					ren = ((LocalTFile) from).getDocumentFile().renameTo(
							to.getName());
				} else {
					File fromFile = new File(fromPath);
					File toFile = new File(toPath);
					// Moving into an existing directory keeps the source name. Example: "/a/b.txt"
					// to "/c" becomes "/c/b.txt".
					if (((fromFile.isFile()) || (fromFile.isDirectory()))
							&& (toFile.isDirectory())) {
						if (!toPath.endsWith("/")) {
							toPath = toPath + "/";
						}
						toFile = new File(toPath + from.getName());
					}
					// On a write-protected path the rename becomes copy-then-delete, and the
					// source is removed only after the copy reports success.
					if (Conf.isWriteProtected(fromFile, getContext())) {
						ren = copyFile(new LocalTFile(fromFile),
								new LocalTFile(toFile));
						if (ren)
							MediaStoreUtil.deleteFile(getContext(), fromFile);
					} else {
						ren = fromFile.renameTo(toFile);
					}
				}
			}
		}
		return ren;
	}

	/**
	 * Type 0 copies one file and type 1 copies a folder tree; any other type, or a null path,
	 * returns false.
	 */
	public boolean copy(TFile from, TFile to) {
		boolean copy = false;
		if ((from != null) && (to != null)) {
			String fromPath = from.getAbsolutePath();
			String toPath = to.getAbsolutePath();
			if ((fromPath != null) && (toPath != null))
				if (from.getType() == 0)
					copy = copyFile(from, to);
				else if (from.getType() == 1)
					copy = recurseCopy(from, to);
		}
		return copy;
	}

	/**
	 * Makes a uniquely named copy of the folder inside dir, then copies each child into it. The
	 * result is the AND of every child copy, and the loop keeps copying after a failure. An empty
	 * folder counts as copied if the new folder exists.
	 */
	private boolean recurseCopy(TFile folder, TFile dir) {
		boolean copy = false;
		if ((folder != null) && (dir != null)) {
			// getUniqueFile creates the destination folder before its children are copied, so a
			// name clash yields a "Copy - " folder instead of merging.
			TFile uniqueFile = getUniqueFile(dir, folder.getName(), folder
					.getMimeType(), true);

			List files = listFiles(folder);
			if (files != null)
				if (files.size() > 0) {
					Iterator it = files.iterator();
					copy = true;
					while (it.hasNext()) {
						TFile file = (TFile) it.next();
						if (file.getType() == 1)
							copy = recurseCopy(file, uniqueFile) && copy;
						else if (file.getType() == 0)
							copy = copyFile(file, uniqueFile) && copy;
					}
				} else {
					copy = uniqueFile.exists();
				}
		}
		return copy;
	}

	/**
	 * Picks a name that does not collide in parentDir and prepares the target. A folder is created
	 * in both storage kinds. In a DocumentFile tree a file is created too; for a plain path it is
	 * only named. Returns null for a null parent or name, or for an external-form parent.
	 */
	private TFile getUniqueFile(TFile parentDir, String filename,
			String mimeType, boolean isDirectory) {
		TFile out = null;

		if ((parentDir != null) && (filename != null)) {
			String DUPLICATE = "Copy";
			int index = 0;
			String targetName = filename;

			if (((LocalTFile) parentDir).getDocumentFile() != null) {
				DocumentFile dParent = ((LocalTFile) parentDir)
						.getDocumentFile();

				// Names are built from the original name each time, not stacked. Example:
				// "report.pdf" taken leads to "Copy - report.pdf", then "Copy (1) - report.pdf",
				// then "Copy (2) - report.pdf".
				while (dParent.findFile(targetName) != null) {
					String duplicate = DUPLICATE;
					if (index > 0) {
						duplicate = duplicate + " (" + index + ")";
					}
					duplicate = duplicate + " - ";

					targetName = duplicate + filename;
					index++;
				}

				if (isDirectory) {
					DocumentFile newDir = dParent.createDirectory(targetName);
					out = new LocalTFile(newDir);
				} else {
					DocumentFile newFile = dParent.createFile(
							"application/octet-stream", targetName);
					out = new LocalTFile(newFile);
				}
			} else if (!parentDir.isExternalForm()) {
				String outPathOrig = parentDir.getAbsolutePath();
				File rFile = new File(Conf.normalizeLocalPath(outPathOrig + "/"
						+ filename));

				while (rFile.exists()) {
					String duplicate = DUPLICATE;
					if (index > 0) {
						duplicate = duplicate + " (" + index + ")";
					}
					duplicate = duplicate + " - ";

					rFile = new File(Conf.normalizeLocalPath(outPathOrig + "/"
							+ duplicate + filename));
					index++;
				}

				// A write-protected folder is checked through MediaStoreUtil; its result is not
				// used, and the entry is returned either way.
				if (isDirectory) {
					if (Conf.isWriteProtected(rFile, getContext())) {
						MediaStoreUtil.checkMediaWritable(getContext(), rFile);
					} else {
						rFile.mkdirs();
					}
				}
				out = new LocalTFile(rFile);
				((LocalTFile) out).setMimeType(mimeType);
			}
		}
		return out;
	}

	/**
	 * A folder-like target (types 1, 3, 2) receives the file under the source name. Any other
	 * target is treated as a file path, and its parent gets the target's name. Both go through
	 * getUniqueFile, so an existing name gets a "Copy - " prefix.
	 */
	private boolean copyFile(TFile in, TFile out) {
		TFile uniqueFile = null;
		if ((out.getType() == 1) || (out.getType() == 3)
				|| (out.getType() == 2)) {
			String additionalExt = "";
			// Only for a content entry with the cpextension option set to "true" is an extension
			// from the MIME type appended. It is dropped again when the name already has a dot
			// after its first character. Example: "holiday.png" keeps its name, while a dotless
			// name gets whatever getExtensionFor returns.
			if ((in.isExternalForm())
					&& (getOptions() != null)
					&& (getOptions().get(CPEXTENSION) != null)
					&& (((String) getOptions().get(CPEXTENSION))
							.equalsIgnoreCase("true"))) {
				additionalExt = this.mimeTypes.getExtensionFor(in.getMimeType());
				if (additionalExt == null) {
					additionalExt = "";
				} else {
					String tmp = in.getName();
					int idx = tmp.lastIndexOf(".");
					if ((idx > 0) && (idx < tmp.length())) {
						additionalExt = "";
					}
				}
			}
			uniqueFile = getUniqueFile(out, in.getName() + additionalExt, in
					.getMimeType(), false);
		} else {
			// getParent wraps a null File for external-form targets, and getUniqueFile then
			// returns null, so copyStream returns false.
			TFile parent = getParent(out);
			uniqueFile = getUniqueFile(parent, out.getName(), out.getMimeType(),
					false);
		}
		return copyStream(in, uniqueFile);
	}

	/**
	 * Streams in to out in 8192-byte chunks with mode "w", so an existing target is truncated. It
	 * returns true only when both streams opened, the whole input was copied and the output closed
	 * without error.
	 */
	protected boolean copyStream(TFile in, TFile out) {
		boolean copy = false;
		if ((in != null) && (out != null)) {
			InputStream fis = null;
			OutputStream fos = null;
			try {
				fis = getInputStream(in);
				fos = getOutputStream(out, "w");
				if ((fis != null) && (fos != null)) {
					byte[] buf = new byte[8192];
					int i = 0;
					while (true) {
						i = fis.read(buf);
						if (i <= -1) {
							break;
						}
						fos.write(buf, 0, i);
					}

					copy = true;
				}

			} catch (Exception e) {
				copy = false;
				LogHelper.e(TAG, e.getMessage(), e);
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception localException1) {
					}
				}

				// Closing the buffered output flushes its last bytes, so a failure here means the
				// copy is incomplete and the result is set to false.
				if (fos != null) {
					try {
						fos.close();
					} catch (Exception localException2) {
						copy = false;
					}
				}
			}
		}
		return copy;
	}

	/**
	 * A null file counts as deleted. Content URIs are deleted through the ContentResolver,
	 * DocumentFiles directly, and plain paths with java.io.File or MediaStoreUtil. The DELETE
	 * event carries the result. deleteOption is not read here.
	 */
	public boolean delete(TFile file, boolean recurse, int deleteOption) {
		boolean del = false;
		if (file != null) {
			String path = file.getAbsolutePath();
			if (path != null) {
				if (file.isExternalForm()) {
					if (path.toLowerCase().startsWith("content://")) {
						Uri fileUri = Uri.parse(path);
						Cursor c = this.context.getContentResolver().query(
								fileUri, new String[] { "_id" }, null, null,
								null);
						// The delete is tried only when the URI query returns at most one row, and
						// succeeds only when exactly one row is removed.
						if ((c != null) && (c.getCount() <= 1)) {
							c.close();
							if (this.context.getContentResolver().delete(
									fileUri, null, null) == 1) {
								del = true;
							}

						} else if (c != null) {
							c.close();
						}

					}

				} else if (((LocalTFile) file).getDocumentFile() != null) {
					// A document that no longer exists counts as deleted.
					if (!((LocalTFile) file).getDocumentFile().exists())
						del = true;
					else {
						del = ((LocalTFile) file).getDocumentFile().delete();
					}
				} else {
					File delFile = new File(path);
					// A directory is emptied first only when recurse is set; otherwise a non-empty
					// one is handed to the plain delete. A missing path counts as success.
					if ((delFile.isDirectory()) && (recurse))
						del = recurseDelete(file);
					else if (!delFile.exists()) {
						del = true;
					} else if (Conf.isWriteProtected(delFile, getContext())) {
						del = MediaStoreUtil.deleteFile(getContext(), delFile);
					} else
						del = delFile.delete();
				}
				notifyListener(new TFileSystemEvent(this,
						TFileSystemEvent.DELETE, del, path, file), true);
			}
		} else {
			del = true;
		}
		return del;
	}

	/**
	 * Deletes children depth first, then the folder itself. Child results are overwritten, so the
	 * returned value is the result of deleting the folder.
	 */
	private boolean recurseDelete(TFile folder) {
		boolean del = false;
		if (folder != null) {
			List files = listFiles(folder);
			if ((files != null) && (files.size() > 0)) {
				Iterator it = files.iterator();
				while (it.hasNext()) {
					TFile file = (TFile) it.next();
					if (file.getType() == 1)
						del = recurseDelete(file);
					else if (file.getType() == 0) {
						del = delete(file, false, 0);
					}
				}
			}
			del = delete(folder, false, 0);
		}
		return del;
	}

	public Object share(List<TFile> selectedFiles, Object param) {
		return null;
	}

	public Object unshare(List<TFile> selectedFiles, Object param) {
		return null;
	}

	/**
	 * Toggles each non-empty path in the sync exclude list, then saves the configuration to the
	 * "s3anywhere" shared preferences in mode 0 (private) when a Context is set. Always returns
	 * null, and does nothing without a sync configuration or files.
	 */
	public Object toggleExcludeSync(List<TFile> selectedFiles) {
		if ((selectedFiles != null) && (selectedFiles.size() > 0)
				&& (this.s3Conf != null)) {
			AndroidS3Conf s3Conf = (AndroidS3Conf) this.s3Conf;
			Iterator it = selectedFiles.iterator();
			while (it.hasNext()) {
				TFile file = (TFile) it.next();
				String path = file.getAbsolutePath();
				if ((path != null) && (path.length() > 0)) {
					s3Conf.toogleExcludeSync(
							s3Conf.getSyncExcludeLocalDirectory(), path);
				}
			}
			if (this.context != null) {
				s3Conf.save(this.context.getSharedPreferences(
						"s3anywhere", 0));
			}
		}
		return null;
	}

	public void setCustom(String cust) {
		this.CUSTOM = cust;
	}

	public void setExt(String ext) {
		this.EXT = ext;
	}

	public boolean abort() {
		return false;
	}

	public Object custom(TFile file, String cmd) {
		return null;
	}

	public Object ext(TFile file) {
		return null;
	}

	public boolean chmod(TFile file, Object permission) {
		return false;
	}

	public boolean disconnect() {
		return false;
	}

	/**
	 * Keeps input order and skips entries whose absolute path is null.
	 */
	public ArrayList<String> convertTFileListToAbsolutePathList(
			List<TFile> selectedFiles) {
		ArrayList files = new ArrayList();
		if (selectedFiles != null) {
			Iterator it = selectedFiles.iterator();
			while (it.hasNext()) {
				TFile file = (TFile) it.next();
				String path = file.getAbsolutePath();
				if (path != null)
					files.add(path);
			}
		}
		return files;
	}

	/**
	 * Paths that cannot be converted to an entry are left out, so the result may be shorter than
	 * the input.
	 */
	public ArrayList<TFile> convertAbsolutePathListToTFile(
			List<String> selectedFiles) {
		ArrayList files = new ArrayList();
		if (selectedFiles != null) {
			Iterator it = selectedFiles.iterator();
			while (it.hasNext()) {
				String path = (String) it.next();
				TFile file = convertAbsolutePathToTFile(path);

				if (file != null)
					files.add(file);
			}
		}
		return files;
	}

	public TFile convertAbsolutePathToTFile(String path) {
		TFile file = null;

		file = convertAbsolutePathToTFile(path, this.context, this.mimeTypes,
				getOptions());

		return file;
	}

	public static TFile convertAbsolutePathToTFile(String path, Context ctx,
			CustomFileNameMap mimes, Map<String, String> opts) {
		LocalTFile file = null;
		if (path != null) {
			if (path.toLowerCase().startsWith("content://")) {
				Uri fileUri = Uri.parse(path);
				file = convertUriToTFile(ctx, fileUri, opts);
			} else if (path.toLowerCase().startsWith("file://")) {
				file = new LocalTFile(new File(URI.create(path)));
			} else {
				file = new LocalTFile(new File(Conf.normalizeLocalPath(path)));
			}

			// A MIME type already known, for example from the provider, is kept and only a missing
			// one is taken from the name. The icon is always recomputed from the final type.
			if ((file != null) && (mimes != null)) {
				String fileMimeType = file.getMimeType();
				if (fileMimeType == null) {
					fileMimeType = mimes.getContentTypeFor(file.getName());
					file.setMimeType(fileMimeType);
				}

				file.setIcon(mimes.getIconFor(file.getMimeType()));
			}
		}
		return file;
	}

	public static LocalTFile convertUriToTFile(Context ctx, Uri fileUri,
			Map<String, String> opts) {
		LocalTFile file = null;

		if (fileUri != null)

			if ((DocumentFile.isDocumentUri(ctx, fileUri))
					|| (DocumentFile.isTreeUri(ctx, fileUri))) {
				// A document URI is checked first, so a URI that is both kinds is built with
				// fromFullTreeUri.
				if (DocumentFile.isDocumentUri(ctx, fileUri)) {
					file = new LocalTFile(DocumentFile.fromFullTreeUri(ctx,
							fileUri));
				} else {
					file = new LocalTFile(DocumentFile.fromTreeUri(ctx,
							fileUri));
				}
			} else if (fileUri.toString().startsWith("file://")) {
				file = new LocalTFile(new File(URI.create(fileUri.toString())));
			} else {
				Cursor cursor = null;
				try {
					cursor = ctx.getContentResolver().query(fileUri, null,
							null, null, null);
				} catch (Exception ex) {
					LogHelper.e(TAG, ex.getMessage(), ex);
				}
				if ((cursor != null) && (cursor.moveToFirst())) {
					int nameColumn = cursor.getColumnIndex("title");
					int displayNameColumn = cursor.getColumnIndex("_display_name");
					int mimeColumn = cursor.getColumnIndex("mime_type");

					long size = -1L;
					String name = null;
					if (nameColumn >= 0) {
						name = cursor.getString(nameColumn);
					}
					String displayName = null;
					if (displayNameColumn >= 0) {
						displayName = cursor.getString(displayNameColumn);
					}
					String mime = null;
					if (mimeColumn >= 0) {
						mime = cursor.getString(mimeColumn);
					}

					InputStream is = null;
					try {
						is = ctx.getContentResolver()
								.openInputStream(fileUri);
						if (is != null)
							size = is.available();
					} catch (Exception ex) {
						LogHelper.e(TAG, ex.getMessage(), ex);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException ex) {
								LogHelper.e(TAG, ex.getMessage(), ex);
							}
						}
					}

					// The title is the default name. The display name replaces it when cpextension
					// is "false", or when no title column or value exists.
					if ((opts != null)
							&& (opts.get(CPEXTENSION) != null)
							&& (opts.get(CPEXTENSION).equalsIgnoreCase("false"))
							&& (displayName != null)) {
						name = displayName;
					}

					if (name == null) {
						name = displayName;
					}
					if (name == null) {
						String path = fileUri.toString();
						int indb = path.lastIndexOf("/");
						if (indb > 0)
							name = path.substring(indb + 1, path.length());
						else {
							name = "file";
						}
					}
					file = new LocalTFile(fileUri.toString(), name, -1L, size,
							0, -1, true, mime);
				}
				if (cursor != null) {
					cursor.close();
				}
			}
		return file;
	}
}
