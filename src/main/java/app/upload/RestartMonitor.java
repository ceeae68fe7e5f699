package app.upload;

import app.crypto.Logger;
import java.util.List;

/**
 * Observes a controller and restarts it after an error once no transfer is under way. The checks
 * repeat every delay until stopped is set.
 */
public class RestartMonitor implements TransferObserver, Runnable {

    private final static String TAG = RestartMonitor.class.getName();

    private volatile boolean active = false;
    private volatile boolean failed = false;
    private volatile boolean stopped = false;
    private TransferController fileTransfer = null;
    private long delay = 15000;

    public RestartMonitor(TransferController fileTransfer, final int delay) {
        // The delay is given in seconds and stored in milliseconds, so 15 becomes 15000.
        this.delay = delay * 1000;
        this.fileTransfer = fileTransfer;
        this.fileTransfer.addObserver(this);
    }

    @Override
    public void onCancelled() {
        // Set on cancel and cleared by list progress or completion, so a cancelled transfer is
        // not restarted until it moves again.
        active = true;
    }

    @Override
    public void onError(TransferException e) {
        failed = true;
    }

    @Override
    public void onData(Object obj, byte[] data) {
    }

    @Override
    public void onListComplete(List list) {
        // Progress or completion means the transfer is moving again, so both flags reset.
        active = false;
        failed = false;
    }

    @Override
    public void onListProgress(List list, int total, long completed) {
        active = false;
        failed = false;
    }

    @Override
    public void onBytes(long total) {
        /* No op */
    }

    @Override
    public void onFileProgress(Object obj, long total) {
        /* No op */
    }

    @Override
    public void run() {
        Logger.info(TAG, "Monitor running (" + (delay/1000) + "s)");
        while (!stopped) {
            // Restart only when the controller is in state 2 and a failure was seen
            if (fileTransfer.getState() == 2) {
                if (active) {
                    // change nothing
                } else {
                    if (failed) {
                        Logger.info(TAG, "Failure detected, restarting");
                        // Only list progress or completion clears the failed flag. Until then,
                        // each check in state 2 with no transfer active restarts again.
                        fileTransfer.restart();
                    }
                }
            }
            try {
                // An interrupt only cuts one wait short; the loop keeps running.
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                // ignored
            }
        }
    }

}
