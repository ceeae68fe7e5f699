package alretor.s3anywhere;

/**
 * Receives each SyncStatus. Which constructor built it decides whether message and count, or
 * summary and error, are filled.
 */
public interface SyncStatusListener {
	
	/**
	 * Status change
	 * @param status SyncStatus
	 */
	void onStatusChanged(SyncStatus status);

}
