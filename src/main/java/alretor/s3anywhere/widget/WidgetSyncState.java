/*
 * Mutable holder that SyncWidgetProvider fills from a profile and passes to buildViews. The
 * defaults are -1 for the id, the date and the status, and null for the strings. An unfilled state
 * therefore renders an empty alias, padded date and status text, and no sync click intent. The
 * provider stores the local sync directory in region, the remote one in bucket, the ext id in url
 * and the signature in cachePath.
 */
package alretor.s3anywhere.widget;

public class WidgetSyncState {
	private long lastDate = -1;
	private int widgetId = -1;
	private String url = null;
	private String alias = null;
	private String region = null;
	private String bucket = null;
	private String cachePath = null;
	/**
	 * 0 started, 1 completed, 2 failed; -1 means no status text is shown.
	 */
	private int status = -1;
	
	public String getAlias() {
		return alias;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setLastDate(long lastDate) {
		this.lastDate = lastDate;
	}
	public void setAlias(String alias) {
		this.alias = alias;
	}
	public String getUrl() {
		return url;
	}
	public void setWidgetId(int widgetId) {
		this.widgetId = widgetId;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public int getStatus() {
		return status;
	}
	public void setRegion(String region) {
		this.region = region;
	}
	public long getLastDate() {
		return lastDate;
	}
	public void setBucket(String bucket) {
		this.bucket = bucket;
	}
	public String getRegion() {
		return region;
	}
	public void setCachePath(String cachePath) {
		this.cachePath = cachePath;
	}
	public String getBucket() {
		return bucket;
	}
	public String getCachePath() {
		return cachePath;
	}
	public int getWidgetId() {
		return widgetId;
	}

}
