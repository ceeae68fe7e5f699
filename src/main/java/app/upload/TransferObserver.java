package app.upload;

import java.util.List;

/**
 * An observer interface for monitoring files transfer.
 * 
 *
 */
public interface TransferObserver {
    /**
     * Notification on cancel.
     * 
     */
    void onCancelled();
    /**
     * Fires notification on error during data transfer.
     * 
     */
    void onError(TransferException e);
    /**
     * Notification for data block transfer.
     * 
     * @param source The source object for the data.
     * @param data The transferred block.
     * 
     */
    void onData(Object source, byte[] data);

    /**
     * Notifies about completion of the list of selected files.
     * 
     * @param selection list of files to transfer.
     * 
     */
    void onListComplete(List selection);

    /**
     * Notifies about progress of the list of selected files.
     * 
     * @param selection list of files to transfer, at current time.
     * @param total number of items transfered so far.
     * 
     */
    void onListProgress(List selection, int total, long completed);
    /**
     * Notifies of number of bytes transfered.
     * 
     * @param total the number of bytes.
     * 
     */
    void onBytes(long total);

    /**
     * Notifies about progress of a file.
     * 
     * @param file the file.
     * 
     */
    void onFileProgress(Object file, long completed);


}
