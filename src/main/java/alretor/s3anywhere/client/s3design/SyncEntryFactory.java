package alretor.s3anywhere.client.s3design;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

import app.crypto.AppUtils;
import alretor.transfer.client.filechooser.FileEntry;

/**
 * Sync entry factory
 */
public class SyncEntryFactory
{

	/**
	 * Create sync entry
	 * 
	 * @param entry
	 *            current file entry
	 * @param remotePath
	 *            path stored in the entry
	 * @param remoteName
	 *            remote name
	 * @param context
	 *            context used to load the profile settings
	 * @return sync entry, or null if no profile applies
	 */
	public static synchronized SyncEntry createSyncEntry(FileEntry entry, String remotePath, String remoteName, Context context)
	{
		// Returns null when the entry is null, has no tag, or the tag's profile has no ext id.
		SyncEntry result = null;
		if (entry != null)
		{
			// The tag is the profile id looked up in the "s3anywhere" preferences.
			String extId = (String) entry.getTag();
			if (extId != null && extId.length() > 0)
			{
				S3ProfileSettings settings = new S3ProfileSettings();
				SharedPreferences sharedPreferences = context.getSharedPreferences("s3anywhere", android.content.Context.MODE_PRIVATE);
				settings.load(sharedPreferences, extId);
				String profileId = settings.getExtId();
				if (profileId != null && profileId.length() > 0)
				{
					// Initialize entry
					result = new SyncEntry();
					result.setCreated(new Date());
					result.setLocalPath(remotePath);
					result.setRemoteName(remoteName);
					result.setExtId(profileId);

					String remoteUrl = "";
					if (entry.getAbsolutePath() != null)
					{
						String fileExtension = entry.toPATH();

						if (entry instanceof alretor.transfer.client.filechooser.storage.LocalFileEntry)
						{
							// For storage entries, the local sync prefix is cut from the front of
							// toPATH() and the remote sync dir is put in its place.
							// Document-backed entries use only the last segment of the relative
							// local dir, e.g. "a/b/sync" gives "sync".
							String localSyncPrefix = settings.getSyncLocalDir();
							if (((alretor.transfer.client.filechooser.storage.LocalFileEntry) entry).getDocument() != null)
							{
								localSyncPrefix = settings.getLocalDirRelative();
								int pos = localSyncPrefix.lastIndexOf("/");
								if (pos >= 0)
								{
									localSyncPrefix = localSyncPrefix.substring(pos + 1);
								}
							}

							if (fileExtension.startsWith(localSyncPrefix))
							{
								fileExtension = fileExtension.substring(localSyncPrefix.length());
							}
							fileExtension = settings.getSyncRemoteDir() + "/" + fileExtension;
						}
						// Joining with "/" can double slashes, e.g. dir + "/" + "/x.txt", so
						// collapseSlashes is applied to the result.
						remoteUrl = settings.getBucket() + "/" + fileExtension;
						remoteUrl = AppUtils.collapseSlashes(remoteUrl);
					}
					result.setRemotePath(remoteUrl);
					// A size of 0 is recorded, but the modified time is recorded only when
					// positive.
					if (entry.getSize() >= 0)
					{
						result.setSize(String.valueOf(entry.getSize()));
					}
					if (entry.getModified() > 0)
					{
						result.setModified(SyncEntry.formatDate(new Date(entry.getModified())));
					}
				}
			}
		}
		return result;
	}

	public static synchronized void saveEntry(SyncEntry entry, S3ProfileSettings settings, Context context)
	{
	}
	
	public static void initSettings(S3ProfileSettings settings, Context context)
	{
	}
}
