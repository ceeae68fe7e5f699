package app.upload;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import app.crypto.Logger;

/**
 * IntentService with WakeLock integration.
 * 
 */

public abstract class WakefulIntentService extends IntentService implements WakefulService {

    /**
     * The log tag.
     */
    private static final String TAG = WakefulIntentService.class.getName();

    /**
     * The shared wake lock helper.
     */
    private static WakeLockHelper wakeHelper = new WakeLockHelper();

    /**
     * The constructor for worker services.
     * 
     * @param name the service name.
     */
    public WakefulIntentService(final String name) {
        super(name);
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

    /**
     * Performs the work for the received intent.
     * 
     * @param   intent - The Intent the service received to start the request.
     */
    public abstract void performWork(Intent intent);

    @Override
    protected void onHandleIntent(Intent intent) {
        Logger.info(TAG, "Service onHandleIntent started (" + this + ") (" + Thread.currentThread() + ") (" + intent + ")");
        try {
            // Any throwable from the work is logged and not rethrown, so the finally block always
            // runs.
            performWork(intent);
        } catch (Throwable t) {
            Logger.error(TAG, "Service cannot perform onHandleIntent", t);
        } finally {
            // The shared wake lock is released after every intent, whether the work succeeded or
            // failed.
            releaseWakeLock(this);
            Logger.info(TAG, "Service onHandleIntent completed (" + this + ") (" + Thread.currentThread() + ") ");
        }
    }

    @Override
    public Service getService() {
        // Returns this instance so callers can reach the Service through the interface.
        return this;
    }

}
