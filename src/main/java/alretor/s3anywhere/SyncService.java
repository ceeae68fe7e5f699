package alretor.s3anywhere;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.upload.WakefulIntentService;
import app.transfer.TransferPlan;
import app.crypto.Logger;

import java.util.List;

/**
 * Bound and started service. All sync work is delegated to one SyncWakefulService controller,
 * created in the constructor.
 */
public class SyncService extends WakefulIntentService {
	private static final String TAG = SyncService.class.getName();

	public static final String ACTION_SYNC_STARTED = TAG + ".action.SYNC_STARTED";
	public static final String ACTION_SYNC_STOPPED = TAG + ".action.SYNC_STOPPED";
	public static final String ACTION_SYNC_FAILED = TAG + ".action.SYNC_FAILED";
	public static final String ACTION_SYNC_CONFIGURATION = TAG + ".action.SYNC_CONFIGURATION";

	/**
	 * Hands callers this very service instance, so binding only works in the same process.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Get service instance
		 * @return SyncService
		 */
		public SyncService getService() {
			return SyncService.this;
		}
	}

	private IBinder binder = new LocalBinder();

	private SyncWakefulService controller = null;
	
	/**
	 * Constructor.
	 */
	public SyncService() {
		// TAG is passed to the superclass as the worker name.
		super(TAG);
		controller = new SyncWakefulService(this);
	}

	/**
	 * Helper method to put reports on intent
	 * @param intent Intent
	 * @param plans List of plans
	 */
	public static synchronized void startSync(Intent intent, List<TransferPlan> plans, boolean alldevices) {
		SyncWakefulService.putReportExtras(intent, plans, alldevices);
	}

	/**
	 * Get activity class, S3TransferActivity when none is set
	 * @return Activity
	 */
	@Override
	public Class<?> getServiceClass() {
		// Falls back to S3TransferActivity when the controller has no activity class.
		Class<?> activityClazz = controller.getServiceClass();
		if (activityClazz != null) {
			return activityClazz;
		} else {
			return S3TransferActivity.class;
		}
	}

	/**
	 * Execute work
	 * @param intent Intent
	 */
	@Override
	public void performWork(Intent intent) {
		controller.handleCommand(intent);
	}

	/**
	 * Set activity class
	 * @param activityClazz Class
	 */
	public void setActivityClass(Class<?> activityClazz) {
		controller.setServiceClass(activityClazz);
	}

	/**
	 * Add listener
	 * @param listener RequestHandler
	 */
	public void addListener(RequestHandler listener) {
		controller.addListener(listener);
	}

	/**
	 * Remove listener
	 * @param listener RequestHandler
	 */
	public void removeListener(RequestHandler listener) {
		controller.removeListener(listener);
	}

	/**
	 * Get current summary
	 * @return ActionStatus
	 */
	public ActionStatus getSyncSummary() {
		return controller.getState();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(TAG, "onBind");
		return binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		controller.onCreate();
	}

	/**
	 * The controller is torn down before the superclass, the reverse of onCreate.
	 */
	@Override
	public void onDestroy() {
		controller.onDestroy();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The controller sees every start request before the superclass handles it.
		controller.onStart(intent, flags, startId);
		return super.onStartCommand(intent, flags, startId);
	}

}
