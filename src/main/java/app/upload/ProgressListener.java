package app.upload;

/**
 * Receives byte totals, per-file progress, completion and directory-level failures for a transfer.
 */
public interface ProgressListener {
    /*
     * This is ued to receive directory transfer progress notifications
     */
    void onProgress(long total);

    /*
     * This is used to progress notification for single file transfer
     */
    void onTransferProgress(Object obj, long total);

    /*
     * This is used to fire notification on directory transfer error
     */
    void onFailure(TransferException e);

    /*
     * This is used to fire notification on file transfer error and completion
     */
    void onTransferComplete(Object obj, long total);
}
