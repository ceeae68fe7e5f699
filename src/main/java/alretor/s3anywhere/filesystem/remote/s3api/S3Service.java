package alretor.s3anywhere.filesystem.remote.s3api;

import android.content.Context;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.s3.config.S3Config;
import app.s3.config.S3ConfigPlugin;
import app.s3.transfer.S3GetObjectRequest;
import app.upload.AbstractUpload;
import app.upload.TransferException;
import app.upload.TransferObserver;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import alretor.s3anywhere.R;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.media.MediaScanHelper;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;
import alretor.transfer.client.filechooser.storage.LocalFileEntry;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

/**
 * Download controller, loaded by name under ChooserState.KEY_FIFTH. It GETs the selected objects
 * of the S3 file system set by setFileManager into the folder set by setTarget, on the local file
 * system set by setArchiveFileManager. A shorter local copy is resumed with a ranged GET when the
 * "resume" setting is on; a customer key is sent for objects stored with one; sync downloads keep
 * the remote time; each file is handed to the media scanner unless "mediascanner" is "false".
 * Cancel (reset) and the threaded start come from HttpUploader.
 */
public class S3Service extends S3ConfigPlugin {

	private static final String TAG = S3Service.class.getName();

	/* Path cut from each object path to give its path below the target folder */
	protected String rootDir = null;

	@Override
	public void run() {
		// State 1 while running and 2 at the end, as for uploads.
		setRetryCount(1);
		cancelled2 = false;
		completed = false;
		failed = false;
		uploadedFiles = new ArrayList();
		resolveSourcePaths();
		List files = getFiles();
		// Folders count with the files they hold, up to the folder depth.
		long count = 0;
		if (files != null) {
			for (Object o : files) {
				FileEntry current = (FileEntry) o;
				count += (current.getType() == 1) ? listFolderFiles(current).size() : 1;
			}
		}
		for (Object l : getListeners()) {
			((TransferObserver) l).onListProgress(files, 1, count);
		}
		if (!cancelled2 && files != null && files.size() > 0) {
			try {
				String forceRootDir = (String) getHeaders().get(rootDirKey);
				for (int i = 0; i < files.size() && !cancelled2; i++) {
					FileEntry current = (FileEntry) files.get(i);
					// The root dir is the path without the item's name: "/dir/a.txt" gives "/dir/"
					// and the folder "/dir/sub/" gives "/dir/", so a folder keeps its own name.
					String path = current.getAbsolutePath();
					int end = path.endsWith("/") ? path.length() - 1 : path.length();
					rootDir = path.substring(0, Math.max(0, end - current.getName().length()));
					if (forceRootDir != null) {
						rootDir = forceRootDir;
					}
					if (current.getType() == 1) {
						for (FileEntry child : listFolderFiles(current)) {
							if (!cancelled2) {
								downloadFile(child);
							}
						}
					} else {
						downloadFile(current);
					}
				}
				if (cancelled2) {
					throw new TransferException("Download cancelled");
				}
				completed = true;
				for (Object l : getListeners()) {
					((TransferObserver) l).onListComplete(uploadedFiles);
				}
			} catch (TransferException e) {
				// After a cancel the resulting failure is not reported.
				if (!cancelled2) {
					failed = true;
					for (Object l : getListeners()) {
						((TransferObserver) l).onError(e);
					}
					Logger.info(TAG, "Download failed");
				}
			}
		}
		setRetryCount(2);
	}

	/**
	 * The files of a remote folder and of its subfolders, down to the folder depth.
	 */
	protected List<FileEntry> listFolderFiles(FileEntry folder) {
		ArrayList list = new ArrayList();
		collectFiles(folder, list, 0, getMaxDepth());
		return list;
	}

	/**
	 * True when a '/'-separated segment is "..", so no object name writes outside the target.
	 */
	private static boolean hasParentSegment(String path) {
		for (String part : path.split("/")) {
			if (part.equals("..")) {
				return true;
			}
		}
		return false;
	}

	protected void downloadFile(FileEntry remoteFile) throws TransferException {
		try {
			new URL(uploadUrl);
		} catch (MalformedURLException e) {
			throw new TransferException(e);
		}
		Context context = ((FileBrowserImpl) archiveFileManager).getContext();
		S3Config config = getSettings();
		boolean preserveTimeStamp = false;
		String syncAction = (String) getHeaders().get(SYNC_ACTION);
		if (syncAction != null && syncAction.equalsIgnoreCase("true")) {
			S3ProfileSettings profile = (S3ProfileSettings) config;
			String forceSync = (String) getHeaders().get(FORCE_SYNC);
			// Wi-Fi is required even for a forced sync; forcing lifts only the charging rule.
			if ("wifi".equals(profile.getSyncNetwork()) && !AppUtils.hasWifi(context)) {
				throw new TransferException(context.getString(R.string.sync_settings_wifi_error));
			}
			if (!"true".equalsIgnoreCase(forceSync) && "powerconnected".equals(profile.getSyncPower()) && !AppUtils.isCharging(context)) {
				throw new TransferException(context.getString(R.string.sync_settings_charging_error));
			}
			// Size and date criteria keep the remote time, so the next compare sees equal dates.
			preserveTimeStamp = "namesizedate".equals(profile.getSyncCriteria()) || "namesizedatenewest".equals(profile.getSyncCriteria());
		}

		// Path below the target folder: the object path after the root dir, last segment renamed
		// by the template: root "/b/" and "/b/dir/a.txt" give "dir/a.txt".
		String name = remoteFile.getName();
		if (getTemplate() != null) {
			name = resolveFileName(name, getTemplate(), 0);
		}
		String relative = remoteFile.getAbsolutePath();
		if (rootDir != null && relative.startsWith(rootDir)) {
			relative = relative.substring(rootDir.length());
		}
		int ind = relative.lastIndexOf("/");
		relative = (ind > -1) ? relative.substring(0, ind + 1) + name : name;
		if (hasParentSegment(relative)) {
			throw new TransferException("Invalid file path: " + relative);
		}
		FileEntry folder = (FileEntry) getUserData();
		ind = relative.lastIndexOf("/");
		if (ind > 0) {
			// Subfolders are created under the target folder first.
			folder = FileBrowserImpl.resolveItem(context, folder, relative.substring(0, ind));
			if (folder == null) {
				throw new TransferException("Cannot create folder", relative.substring(0, ind));
			}
		}
		String localName = relative.substring(ind + 1);
		// createFile gives the existing local file, or null.
		FileEntry localFile = archiveFileManager.findFile(folder, localName);

		long resumeOffset = -1;
		long remoteSize = -1;
		Map info = null;
		if (getResumeId() != null && !getResumeId().equalsIgnoreCase("false")) {
			info = ((S3FileSystem) fileManager).getMetadata(remoteFile);
			if (info != null) {
				remoteSize = parseSize((String) info.get("Content-Length"));
			}
			// Only a local copy shorter than the object is resumed; any other is fetched again.
			if (remoteSize >= 0 && localFile != null && remoteSize > localFile.getSize()) {
				resumeOffset = localFile.getSize();
			}
		}

		S3GetObjectRequest get = new S3GetObjectRequest(config.encodeUrlPath(config.identity(config.getEndpointUrl(uploadUrl) + remoteFile.getAbsolutePath())));
		get.setSettings(config);
		if (S3Config.hasEncryptionHeaders(config, (S3FileSystem) fileManager, remoteFile, info)) {
			S3Config.applyEncryptionHeaders(config, get, false);
		}
		// HTTP ranges include both ends: 1000 remote bytes and 400 local ones give "bytes=400-999".
		if (resumeOffset > 0) {
			get.setHeader("Range", "bytes=" + resumeOffset + "-" + (remoteSize - 1));
		}
		Logger.info(TAG, "Download (GET) started: " + remoteFile.getAbsolutePath());
		request = get;
		HttpResponse response = null;
		int status = -1;
		try {
			get.sign();
			response = getHttpClient().execute(get);
			status = response.getStatusLine().getStatusCode();
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage(), e);
			throw new TransferException(e);
		}
		Logger.info(TAG, "Status code = " + status);
		if (status != HttpStatus.SC_OK && status != HttpStatus.SC_PARTIAL_CONTENT) {
			get.abort();
			request = null;
			throw new TransferException("server error", response.getStatusLine().toString(), status);
		}
		// A full answer to a ranged request is written from the start.
		if (status == HttpStatus.SC_OK) {
			resumeOffset = -1;
		}
		// Listeners get the whole object size, also when only the tail is fetched.
		long size = remoteFile.getSize();
		Header lengthHeader = response.getFirstHeader("Content-Length");
		if (lengthHeader != null) {
			size = parseSize(lengthHeader.getValue());
			if (resumeOffset > 0) {
				size = remoteSize;
			}
		}
		for (Object l : getListeners()) {
			((TransferObserver) l).onFileProgress(remoteFile, size);
		}

		OutputStream out = null;
		IOException closeError = null;
		try {
			inputStream = getRawConf().createStream(response.getEntity().getContent(), getListeners());
			if (resumeOffset > 0) {
				out = archiveFileManager.openOutput(localFile, "wa");
				for (Object l : getListeners()) {
					((TransferObserver) l).onBytes(resumeOffset);
				}
			} else {
				if (localFile == null) {
					localFile = archiveFileManager.resolveChild(folder, localName);
				}
				out = archiveFileManager.openOutput(localFile, "w");
			}
			if (out == null) {
				throw new FileNotFoundException(localName);
			}
			byte[] buffer = new byte[AbstractUpload.bufferSize];
			int read;
			while ((read = inputStream.read(buffer)) >= 0) {
				out.write(buffer, 0, read);
			}
			out.flush();
		} catch (IOException e) {
			Logger.error(TAG, e.getMessage(), e);
			throw new TransferException(e);
		} finally {
			try {
				if (inputStream != null) {
					inputStream.close();
				}
			} catch (IOException e) {
				Logger.debug(TAG, e.getMessage());
			}
			inputStream = null;
			if (out != null) {
				try {
					out.close();
					String mediaScanner = (String) getHeaders().get(MEDIA_SCANNER);
					if (mediaScanner == null || !mediaScanner.equalsIgnoreCase("false")) {
						MediaScanHelper.scanFile(context.getApplicationContext(), localFile);
					}
				} catch (IOException e) {
					Logger.error(TAG, e.getMessage(), e);
					closeError = e;
				}
			}
			if (preserveTimeStamp && localFile instanceof LocalFileEntry) {
				((LocalFileEntry) localFile).setLastModified(remoteFile.getModified());
			}
			request = null;
		}
		if (closeError != null) {
			throw new TransferException(closeError);
		}

		// Only plain files are reported, unless selectedfullfilename asks for every entry.
		String selected = (String) getHeaders().get(selectedFullFileNameKey);
		if (remoteFile.getType() == 0 || (selected != null && (selected.equalsIgnoreCase("true") || selected.equalsIgnoreCase("initial")))) {
			uploadedFiles.add(remoteFile);
			for (Object l : getListeners()) {
				((TransferObserver) l).onData(remoteFile, null);
			}
		}
		Logger.info(TAG, "Download completed");
	}
}
