/*
 * Runs the same transfer commands as S3TransferService, but on the WakefulJobService base and
 * without the binder and listener methods. Lifecycle calls and each work intent go to its own
 * TransferServiceHelper. When no activity class was set, it reports S3TransferActivity.
 */
package alretor.s3anywhere;

import android.content.Intent;

import app.upload.WakefulJobService;

public class S3TransferServiceBackground extends WakefulJobService {
	
    private TransferServiceHelper controller = null;
    
	public S3TransferServiceBackground() {
		this.controller = new TransferServiceHelper(this);
	}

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
		// Returning false means onRebind is not called on later binds.
		return false;
	}

}
