/*
 * Runs sync work as a queued background job. Callers hand intents to enqueueWork, and the job
 * framework later passes each one to performWork. Both the work and the lifecycle callbacks are
 * forwarded to a SyncWakefulService controller that this job owns.
 */
package alretor.s3anywhere;

import android.content.Context;
import android.content.Intent;

import androidx.core.app.JobIntentService;

import app.upload.WakefulJobService;

public class SyncServiceBackground extends WakefulJobService {
	private static final String TAG = SyncServiceBackground.class.getName();
	/**
	 * JobIntentService expects the same job ID for every enqueue of this class.
	 */
	static int JOB_ID = 50;

	private SyncWakefulService controller = null;

	/**
	 * Constructor.
	 */
	public SyncServiceBackground() {
		super(TAG);
		// The controller is bound to this job, which it receives as its service host.
		controller = new SyncWakefulService(this);
	}

	/**
	 * Queue Work
	 * @param context Context
	 * @param intent Intent
	 */
	public static void enqueueWork(Context context, Intent intent) {
		// Queued intents reach performWork on the job's worker thread.
		JobIntentService.enqueueWork(context, SyncServiceBackground.class, JOB_ID, intent);
	}

	/**
	 * Get activity class
	 * @return Activity
	 */
	@Override
	public Class<?> getServiceClass() {
		// May be null if the controller has no class set; no default is applied here.
		return controller.getServiceClass();
	}

	/**
	 * Execute work
	 * @param intent Intent
	 */
	@Override
	public void performWork(Intent intent) {
		controller.handleCommand(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		controller.onCreate();
	}

	@Override
	public void onDestroy() {
		// The controller is torn down before the base service is destroyed.
		controller.onDestroy();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		controller.onStart(intent, flags, startId);
		return super.onStartCommand(intent, flags, startId);
	}

}
