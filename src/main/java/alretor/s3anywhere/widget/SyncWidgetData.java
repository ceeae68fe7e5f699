/*
 * Carries the state that one widget displays: its id, the bound alias, the folders, the last sync
 * time and the status. The provider fills it from alias settings or from sync broadcasts and reads
 * it when building the views.
 */
package alretor.s3anywhere.widget;

public class SyncWidgetData {
	/**
	 * The -1 default, STATUS_UNKNOWN, matches no status branch in the renderer and leaves the
	 * status text blank.
	 */
	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_INPROGRESS = 0;
	public static final int STATUS_COMPLETED = 1;
	public static final int STATUS_FAILED 	= 2;
	
	/**
	 * Milliseconds; -1, the default and also the result for an unparsable date, renders a blank
	 * date.
	 */
	private long lastUpdate = -1;
	/**
	 * Stays -1 until set, and the provider always sets it before rendering.
	 */
	private int widgetId = -1;
	/**
	 * An empty or null value makes the renderer use the default configure icon.
	 */
	private String extId = null;
	// Current alias
	private String alias = null;	
	private String localFolder = null;
	private String remoteFolder = null;
	private String resourceDir = null;	
	private int lastStatus = STATUS_UNKNOWN;
	
	public SyncWidgetData() {
		super();
	}

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public int getLastStatus() {
		return lastStatus;
	}

	public void setLastStatus(int lastStatus) {
		this.lastStatus = lastStatus;
	}

	public long getLastUpdate() {
		return lastUpdate;
	}
	
	public void setLastUpdate(long lastUpdate) {
		this.lastUpdate = lastUpdate;
	}
	
	public int getWidgetId() {
		return widgetId;
	}
	
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}
	
	public String getExtId() {
		return extId;
	}
	
	public void setExtId(String extId) {
		this.extId = extId;
	}
	
	public String getLocalFolder() {
		return localFolder;
	}
	
	public void setLocalFolder(String localFolder) {
		this.localFolder = localFolder;
	}
	
	public String getRemoteFolder() {
		return remoteFolder;
	}
	
	public void setRemoteFolder(String remoteFolder) {
		this.remoteFolder = remoteFolder;
	}
	
	public String getResourceDir() {
		return resourceDir;
	}
	
	public void setResourceDir(String resourceDir) {
		this.resourceDir = resourceDir;
	}
	
}
