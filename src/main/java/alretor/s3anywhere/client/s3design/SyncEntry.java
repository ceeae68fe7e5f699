package alretor.s3anywhere.client.s3design;

import java.util.Date;

/**
 * A file of a profile that was viewed or shared, as SyncEntryFactory records it.
 */
public class SyncEntry {

	private Date created = null;
	private String localPath = null;
	private String remoteName = null;
	private String remotePath = null;
	private String extId = null;
	private String size = null;
	private String modified = null;

	/**
	 * Same format as the tracked events (UTC, no zone).
	 */
	public static String formatDate(Date date) {
		return TrackEvent.format(date);
	}

	public void setCreated(Date created) {
		this.created = created;
	}
	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}
	public void setRemoteName(String remoteName) {
		this.remoteName = remoteName;
	}
	public void setRemotePath(String remotePath) {
		this.remotePath = remotePath;
	}
	public void setExtId(String extId) {
		this.extId = extId;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public void setModified(String modified) {
		this.modified = modified;
	}
}
