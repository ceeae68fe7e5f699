package alretor.s3anywhere;

import app.upload.TransferController;

/**
 * Sync Status notification
 *
 */
public class SyncStatus {
	
	/**
	 * Sync state codes. FAILED is 9, not 5, so compare against these constants rather than ranges.
	 */
	public static int STATE_NONE = -1;
	public static int STATE_IDLE = 0;
	public static int STATE_STARTED = 1;
	public static int STATE_RUNNING = 2;
	public static int STATE_PAUSED = 3;
	public static int STATE_STOPPED = 4;
	public static int STATE_FAILED = 9;
	
	/**
	 * A status with no state given stays STATE_NONE.
	 */
	private int code = STATE_NONE;
	private String message = null;
	private int count = 0;
	private TransferController error = null;
	private ActionStatus summary = null;

	/**
	 * Constructor.
	 * @param code Integer
	 * @param message String
	 * @param count Integer
	 */
	public SyncStatus(int code, String message, int count) {
		super();
		this.code = code;
		this.message = message;
		this.count = count;
	}

	/**
	 * Constructor
	 * @param code int
	 * @param summary ActionStatus
	 * @param error TransferController
	 */
	public SyncStatus(int code, ActionStatus summary, TransferController error) {
		super();
		this.code = code;
		this.summary = summary;
		this.error = error;
	}

	/**
	 * Status code
	 * @return Integer
	 */
	public int getCode() {
		return code;
	}

	/**
	 * Item count
	 * @return Integer
	 */
	public int getCount() {
		return count;
	}

	/**
	 * Status message
	 * @return String
	 */
	public String getMessage() {
		return message;
	}

	/**
	 * Status error
	 * @return TransferController
	 */
	public TransferController getError() {
		return error;
	}

	/**
	 * Action status
	 * @return ActionStatus
	 */
	public ActionStatus getSummary() {
		return summary;
	}

}
