package app.upload;

import java.util.List;

/**
 * An abstract utility class with empty methods from the TransferObserver interface.
 * 
 * Derive from this class and chose to publish selected informatin from a transfer.
 * 
 *
 */
public abstract class NoOpTransferObserver implements TransferObserver {
    @Override
    public void onCancelled() {
        // No op
    }

    @Override
    public void onError(TransferException e) {
        // No op
    }

    @Override
    public void onData(Object source, byte[] data) {
        // No op
    }

    /**
     * Notifies about completion of the list of selected files.
     * 
     * @param selection list of files to transfer.
     * 
     */
    @Override
    public void onListComplete(List selection) {
        // No op
    }

    /**
     * Notifies about progress of the list of selected files.
     * 
     * @param selection list of files to transfer, at current time.
     * @param total number of items transfered so far.
     * 
     */
    @Override
    public void onListProgress(List selection, int total, long completed) {
        // No op
    }

    /**
     * Notifies of number of bytes transfered.
     * 
     * @param total the number of bytes.
     * 
     */
    @Override
    public void onBytes(long total) {
        // No op
    }

    /**
     * Notifies about progress of a file.
     * 
     * @param file the file.
     * 
     */
    @Override
    public void onFileProgress(Object file, long bytes) {
        // No op
    }

}
