/*
 * Runs transfer commands as a WakefulIntentService and also gives a bound activity direct access
 * through ServiceBinder. Lifecycle calls and each queued work intent are forwarded to a
 * TransferServiceHelper created in the constructor. That helper also receives listener
 * registrations, the activity class to report and requests for the status object.
 */
package alretor.s3anywhere;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.crypto.Logger;
import app.upload.WakefulIntentService;

public class S3TransferService extends WakefulIntentService {
	private static final String LOG_TAG = S3TransferService.class.getName();

	protected IBinder binder = new ServiceBinder();
	
    private TransferServiceHelper controller = null;
    
	public S3TransferService() {
		super(LOG_TAG);
		this.controller = new TransferServiceHelper(this);
	}

	/**
	 * Falls back to S3TransferActivity when no class was set through setActivityClass.
	 */
	@Override
    public Class<?> getServiceClass() {
        Class<?> classServiceObj = controller.getServiceClass();
        if (classServiceObj != null) {
        	return classServiceObj;
        }
        return S3TransferActivity.class;
    }
	
	@Override
	public void performWork(Intent intent) {
		controller.handleCommand(intent);
	}

	public class ServiceBinder extends Binder {
		public S3TransferService getService() {
			return S3TransferService.this;
		}
	}

	public void setActivityClass(Class<?> classObj) {
		controller.setServiceClass(classObj);
	}
	
	public void addListener(SyncStatusListener listener) {
		controller.addListener(listener);		
	}
	
	public void removeListener(SyncStatusListener listener) {
		controller.removeListener(listener);
	}
	
	/**
	 * Returns the helper's ActionStatus, not the helper itself; the activity calls setStatus(2) on
	 * it.
	 */
	public ActionStatus getController() {
		return controller.getState();
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		Logger.debug(LOG_TAG, "onBind: " + this);
		return binder;
	}

	@Override
	public void onCreate() {
		controller.onCreate();
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		controller.onDestroy();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		controller.onStart(intent, flags, startId);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		controller.onUnbind(intent);
		// Returning false means onRebind is not called when a client binds again.
		return false;
	}

}
