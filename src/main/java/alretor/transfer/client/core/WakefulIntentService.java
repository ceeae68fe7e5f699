/*
 * An IntentService base class whose subclasses put their work in processWakefulWork. One static
 * wake lock is shared by all instances. Callers take it with acquireStaticLock before the service
 * runs, and onHandleIntent releases it after each intent, even if the work throws. getLock creates
 * the lock lazily, and only for the partial or full level.
 */
package alretor.transfer.client.core;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import alretor.transfer.client.util.LogHelper;

/**
 * Implementation of an IntentService which releases a static wake lock once the work has been processed.
 * 
 */
public abstract class WakefulIntentService extends IntentService {

	private static final String TAG = WakefulIntentService.class.getName();
	/** Wake lock name */
	public static final String LOCK_NAME_STATIC = WakefulIntentService.class.getName() + ".Static";

	/**
	 * Shared by all instances and threads; it is touched only inside synchronized static methods,
	 * which all lock on the class.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public WakefulIntentService(String name) {
		super(name);
	}

	/** Acquire a Wake lock with the specified level configuration */
	public synchronized static void acquireStaticLock(Context context, int WakeLockLevel) {
		try {
			PowerManager.WakeLock pLock = getLock(context, WakeLockLevel);
			// Acquiring only when the lock is not held keeps the reference count at one, so one
			// release is enough to free it.
			if(pLock != null && !pLock.isHeld()){
				pLock.acquire();
				LogHelper.i(TAG, "Wake lock acquired");
			} else {
				LogHelper.i(TAG, "Wake lock is held");
			}
		} catch(Throwable t){
			LogHelper.e(TAG, "Cannot acquire wake lock", t);
		}
	}

	/** Releases a Wake lock */
	protected synchronized static void releaseStaticLock(Context context) {
		try {
			// Level -1 never creates a lock; if none exists, only the log line runs.
			PowerManager.WakeLock pLock = getLock(context, -1);
			if(pLock != null && pLock.isHeld()){
				pLock.release();
				LogHelper.i(TAG, "Wake lock released");
			} else {
				LogHelper.i(TAG, "Wake lock is not held");
			}
			// Dropping the reference lets the next acquire build a fresh lock, possibly at a
			// different level.
			lockStatic = null;
		} catch(Throwable t){
			LogHelper.e(TAG, "Cannot release wake lock", t);
		}
	}

	/** Retrieves the WakeLock with the specified level configuration */
	private synchronized static PowerManager.WakeLock getLock(Context context, int WakeLockLevel) {
		if (lockStatic == null && WakeLockLevel >= 0) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if(WakeLockLevel == PowerManager.PARTIAL_WAKE_LOCK) {
				LogHelper.i(TAG, "Wake Lock: Partial");
				lockStatic = mgr.newWakeLock(WakeLockLevel, LOCK_NAME_STATIC);
				lockStatic.setReferenceCounted(true);
			} else if(WakeLockLevel == PowerManager.FULL_WAKE_LOCK) {
				LogHelper.i(TAG, "Wake Lock: Full");
				lockStatic = mgr.newWakeLock(WakeLockLevel, LOCK_NAME_STATIC);
				lockStatic.setReferenceCounted(true);
			} else {
				// Any other level leaves lockStatic null, so acquire only logs and no lock is
				// taken.
				LogHelper.i(TAG, "Wake Lock: Unknown");
			}
		}
		return(lockStatic);
	}

	/** {@inheritDoc} */
	protected void onHandleIntent(Intent intent) {
		LogHelper.i(TAG, "Service onHandleIntent started ("+this+") ("+Thread.currentThread()+") ("+intent+")");
		try {
			processWakefulWork(intent);
		} catch(Throwable t){
			LogHelper.e(TAG, "Service cannot perform onHandleIntent", t);
		} finally {
			// In finally, so the lock is released even when the work throws.
			releaseStaticLock(this);
			LogHelper.i(TAG, "Service onHandleIntent completed ("+this+") ("+Thread.currentThread()+") ");
		}
	}

	/** Method to be implemented for processing. */
	public abstract void processWakefulWork(Intent intent);
  	
}
