/*
 * Carries the state of a remote-settings load as plain fields with getters and setters: the
 * Android Context, a cancel flag, a TextView for a title, the S3 configuration, a hard timeout and
 * a status code. Nothing here checks or limits the values set.
 */
package alretor.s3anywhere.remotesettings;

import android.content.Context;
import android.widget.TextView;

import alretor.s3anywhere.client.s3design.AndroidS3Conf;

public class RemoteSettingLoaderContext {

	public static final int STATUS_UNKNOWN = -1;
	public static final int STATUS_CONNECTTIMEOUTREACHED = 0;
	public static final int STATUS_HARDTIMEOUTREACHED = 1;

	private Context context = null;
	private boolean cancelLoad = false;
	private TextView titleView = null;
	private AndroidS3Conf s3Conf = null;
	/**
	 * hardTimeout starts at -1 and status at STATUS_UNKNOWN until a caller sets them.
	 */
	private long hardTimeout = -1; 
	private int status = STATUS_UNKNOWN;

	
	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean isCancelLoad() {
		return cancelLoad;
	}

	public void setCancelLoad(boolean cancelLoad) {
		this.cancelLoad = cancelLoad;
	}

	public TextView getTitleView() {
		return titleView;
	}

	public void setTitleView(TextView titleView) {
		this.titleView = titleView;
	}

	
	public AndroidS3Conf getS3Conf() {
		return s3Conf;
	}

	public void setS3Conf(AndroidS3Conf s3Conf) {
		this.s3Conf = s3Conf;
	}

	public long getHardTimeout() {
		return hardTimeout;
	}

	public void setHardTimeout(long hardTimeout) {
		this.hardTimeout = hardTimeout;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
