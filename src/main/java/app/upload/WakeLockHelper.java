package app.upload;

import android.content.Context;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import app.crypto.Logger;

/**
 * Helper for a shared wake lock.
 */
public class WakeLockHelper {

    /**
     * The base tag name of the wakelock.
     */
    public static final String WAKE_LOCK_TAG = WakeLockHelper.class.getName() + ".Static";

    /**
     * The singleton wake-lock.
     */
    private static WakeLock wakeLock = null;

    /**
     * The log tag.
     */
    private static final String TAG = WakeLockHelper.class.getName();

    /**
     * Releases the wake lock.
     * 
     * @param context
     *            Context of the application, required parameter.
     */
    protected static synchronized void releaseWakeLock(final Context context) {
        // Errors are logged and never thrown, so a call from a finally block cannot raise a new
        // exception.
        try {
            // A type of -1 only fetches the current lock, so releasing never creates one.
            WakeLock lock = getOrCreateWakeLock(context, -1);
            if (lock != null && lock.isHeld()) {
                lock.release();
                Logger.info(TAG, "Wake lock released");
            } else {
                Logger.info(TAG, "Wake lock is not held");
            }
            // Once no service holds the lock, clearing the reference makes the next acquire create
            // a fresh lock.
            if (lock == null || !lock.isHeld()) wakeLock = null;
        } catch (Throwable t) {
            Logger.error(TAG, "Cannot release wake lock", t);
        }
    }

    /**
     * Acquires or uses elready held wakelock.
     * 
     * @param wakelockType
     *            The type of wakelock to acquire.
     * @param context
     *            Context of the application, required parameter.
     */
    public static synchronized void acquireWakeLock(final Context context, int wakelockType) {
        try {
            WakeLock lock = getOrCreateWakeLock(context, wakelockType);
            // The lock is reference counted: each service's acquire is matched by its own release,
            // so one service's release leaves the lock held for another still working.
            if (lock != null) {
                lock.acquire();
                Logger.info(TAG, "Wake lock acquired");
            } else {
                Logger.info(TAG, "No wake lock for this type");
            }
        } catch (Throwable t) {
            // Errors are logged and never thrown, so callers continue without a lock.
            Logger.error(TAG, "Cannot acquire wake lock", t);
        }
    }

    // Static lock on helper
    /**
     * Helper method to get or create a wake lock. A negative type only returns the existing lock.
     * 
     * @param context
     *            Context of the application, required parameter.
     * 
     * @param wakelockType
     *            the type of wake lock to acquire.
     */
    protected static synchronized WakeLock getOrCreateWakeLock(final Context context, int wakelockType) {
        // Types other than partial or full leave the lock null, and acquire then does nothing.
        if (wakeLock == null && wakelockType >= 0) {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakelockType == PowerManager.PARTIAL_WAKE_LOCK) {
                Logger.info(TAG, "Wake Lock: Partial");
                wakeLock = power.newWakeLock(wakelockType, WAKE_LOCK_TAG);
                // With reference counting, each acquire needs its own matching release.
                wakeLock.setReferenceCounted(true);
            } else if (wakelockType == PowerManager.FULL_WAKE_LOCK) {
                Logger.info(TAG, "Wake Lock: Full");
                wakeLock = power.newWakeLock(wakelockType, WAKE_LOCK_TAG);
                wakeLock.setReferenceCounted(true);
            } else {
                Logger.info(TAG, "Wake Lock: Unknown");
            }
        }
        return wakeLock;
    }

}
