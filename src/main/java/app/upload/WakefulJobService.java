package app.upload;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.JobIntentService;
import app.crypto.Logger;

/**
 * JobIntentService with WakeLock integration.
 */

public abstract class WakefulJobService extends JobIntentService implements WakefulService {

    /**
     * The log tag.
     */
    private static final String TAG = WakefulJobService.class.getName();

    /**
     * The shared wake lock helper.
     */
    private static WakeLockHelper wakeHelper = new WakeLockHelper();

    /**
     * The default constructor for worker services.
     */
    public WakefulJobService() {
    }

    /**
     * The constructor for worker services. The name is not used.
     * 
     * @param name the service name.
     */
    public WakefulJobService(final String name) {
    }

    /**
     * Releases the wake lock.
     * 
     * @param context
     *            Context of the application, required parameter.
     */
    @Override
    public void releaseWakeLock(Context context) {
        // Delegates to WakeLockHelper, whose lock is one static instance shared by every service
        // using it.
        wakeHelper.releaseWakeLock(context);
    }

    /**
     * Helper method to get or create a wake lock.
     * 
     * @param context
     *            Context of the application, required parameter.
     * 
     * @param wakelockType
     *            the type of wake lock to acquire.
     */
    @Override
    public void acquireWakeLock(Context context, int wakelockType) {
        wakeHelper.acquireWakeLock(context, wakelockType);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        Logger.info(TAG, "Service onHandleIntent started (" + this + ") (" + Thread.currentThread() + ") (" + intent + ")");
        try {
            // Any throwable from the work is logged and not rethrown, so the finally block always
            // runs.
            performWork(intent);
        } catch (Throwable t) {
            Logger.error(TAG, "Service cannot perform onHandleIntent", t);
        } finally {
            // The shared wake lock is released after every work item, whether the work succeeded
            // or failed.
            releaseWakeLock(this);
            Logger.info(TAG, "Service onHandleIntent completed (" + this + ") (" + Thread.currentThread() + ") ");
        }
    }

    @Override
    public Service getService() {
        // Returns this instance so callers can reach the Service through the interface.
        return this;
    }


    /**
     * Performs the work for the received intent.
     * 
     * @param   intent - The Intent the service received to start the request.
     */
    public abstract void performWork(Intent intent);

}
