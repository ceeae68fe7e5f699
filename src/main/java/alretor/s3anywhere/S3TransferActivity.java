/*
 * Shows a progress screen for one transfer run by S3TransferService and returns its outcome to the
 * caller as an activity result. On create, initialize() sets the layout, records the start-up
 * orientation, picks the download title when the intent asks for it and then binds the service,
 * forwarding selected intent extras. A TransferServiceConnection registers one status listener
 * with the bound service. Started or paused events attach the progress view and an observer that
 * fills the status, amount, size and time fields. The idle event unbinds and can finish, and
 * onDestroy cancels, unbinds and releases the banner.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import app.crypto.AdBannerProvider;
import app.crypto.Logger;
import app.upload.NoOpTransferObserver;
import app.upload.TransferController;
import app.upload.TransferException;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;

import java.util.List;

/**
 * Subclasses hook in through prepareTransfer(), onItemTransferred() and the protected fields.
 * Because initialize() calls prepareTransfer() before it tests autoStart, a subclass can clear
 * autoStart there and later call bindTransferService() itself, for example with an explicit S3
 * URL.
 */
public class S3TransferActivity extends Activity {
	private static final String LOG_TAG = S3TransferActivity.class.getName();
    
    /**
     * When set, it is released in onDestroy against the browser_layout_id container.
     */
    private AdBannerProvider browser;

	/**
	 * Non-null only between bind and unbind, because unbindService() sets it back to null. The
	 * null checks in onDestroy and unbindService() rely on this so that unbinding runs at most
	 * once.
	 */
	private TransferServiceConnection serviceConnection = null;
	/**
	 * Stays -1 when the start-up orientation was neither portrait nor landscape, and then
	 * onConfigurationChanged never requests an orientation.
	 */
	private int savedOrientation = -1;

	protected boolean autoStart = true;

    /**
     * Returned as the TRANSFERSTATUS extra. The observer sets it to UNKNOWN, COMPLETED, CANCELLED
     * or FAILED.
     */
    protected String transferStatus = "UNKNOWN";

    protected long transferAmount = 0;

    protected long transferSize = 0;

    /**
     * Holds the start timestamp in milliseconds while the transfer runs, and becomes the elapsed
     * time on completion, cancel or error. For example, a start at 10,000 and completion at 12,500
     * leave 2,500.
     */
    protected long transferTime = 0;

	/**
	 * Set from the close_ui extra. When true, the idle event finishes the activity with its
	 * result.
	 */
	protected boolean closeUi = false;

    /**
     * Passed to the service's setActivityClass on connect, so a subclass can replace it to have
     * its own class reported.
     */
    protected Class<?> activityClass = S3TransferActivity.class;

    /**
     * Becomes RESULT_CANCELED after a cancel or an error. onListComplete sets it back to RESULT_OK
     * only when the file list is non-empty.
     */
    private int resultCode = RESULT_OK;
    	
	/**
	 * Numbers are sent as strings, so a receiver must read them with getStringExtra and parse
	 * them. For example, 3 files of 1,024 bytes each give TRANSFERAMOUNT "3" and TRANSFERSIZE
	 * "3072".
	 */
	public void finishWithResult() {
		Intent resultIntent = new Intent();
        resultIntent.putExtra("TRANSFERSTATUS", this.transferStatus);
        resultIntent.putExtra("TRANSFERAMOUNT", String.valueOf(this.transferAmount));
        resultIntent.putExtra("TRANSFERSIZE", String.valueOf(this.transferSize));
        resultIntent.putExtra("TRANSFERTIME", String.valueOf(this.transferTime));
        setResult(this.resultCode, resultIntent);
        finish();
	}
	
	/**
	 * Called directly from the observer's onData, not posted to the handler, so it runs on
	 * whatever thread the controller delivers data on.
	 */
	protected void onItemTransferred(Object file) {
		// Override to capture uploaded/downloaded item
	}

	/**
	 * Builds the service intent from the received intent. The three implementation extras are
	 * always copied, while command_info, s3_url and mediascanner are copied only when present.
	 * Every extra is added when copyExtras is set. The service is started only once
	 * onServiceConnected runs, using this same intent.
	 */
	protected void bindTransferService(String s3Url, boolean copyExtras) {
		Intent receivedIntent = getIntent();
		final Intent serviceIntent = new Intent();
		serviceIntent.setClass(this, S3TransferService.class);
		serviceIntent.putExtra("filesystemimplsrc", receivedIntent.getStringExtra("filesystemimplsrc"));
		serviceIntent.putExtra("filesystemimpltarget", receivedIntent.getStringExtra("filesystemimpltarget"));
		serviceIntent.putExtra("transfercontrollerimpl", receivedIntent.getStringExtra("transfercontrollerimpl"));
		String cmd = receivedIntent.getStringExtra("command_info");
		if (cmd != null) {
			serviceIntent.putExtra("command_info", cmd);
		}
		String uri = receivedIntent.getStringExtra("s3_url");
		if (uri != null) {
			serviceIntent.putExtra("s3_url", uri);
		}
		String uri2 = receivedIntent.getStringExtra("mediascanner");
		if (uri2 != null) {
			serviceIntent.putExtra("mediascanner", uri2);
		}
		if (copyExtras) {
			serviceIntent.putExtras(receivedIntent);
		}
		// Applied last, so a non-null URL argument replaces any s3_url taken from the received
		// intent.
		if (s3Url != null) {
			serviceIntent.putExtra("s3_url", s3Url);
		}

		// Bound to the looper of the calling thread, which is the UI thread when called from
		// initialize(). The listener and observer post their view work and prepareTransfer()
		// through it.
		final Handler handler = new Handler();
		serviceConnection = new TransferServiceConnection(handler, serviceIntent);
		bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE);
	}

	// Override for transfer init
	public void prepareTransfer() {
	}

    /**
     * Runs once from onCreate. The layout must be set before the progress view lookups.
     * prepareTransfer() runs after the intent options are read, so overrides already see closeUi.
     */
    protected void initialize() {
        resultCode = RESULT_OK;
		Intent receivedIntent = getIntent();
		setContentView(R.layout.transfer);
		boolean copyExtras = false;
		this.setFinishOnTouchOutside(false);

		// Converts the Configuration constant into the matching ActivityInfo constant, which
		// setRequestedOrientation expects. Any other orientation value keeps -1.
		int orientation = getResources().getConfiguration().orientation;
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			savedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
		} else {
			if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
				savedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
			}
		}
		Logger.debug(LOG_TAG, "Initial orientation:" + savedOrientation);

		setTitle(getString(R.string.progress_bar_upload_title_label));

		if (receivedIntent != null) {
			String actionName = receivedIntent.getStringExtra("transfercontrollerimpl");
			String cmd = receivedIntent.getStringExtra("command_type");
			// Download mode is chosen when the controller extra equals ChooserState.KEY_FIFTH or
			// command_type is "download". Otherwise the upload title set above stays.
			if (((actionName != null) && actionName.equals(ChooserState.KEY_FIFTH)) || ((cmd != null) && cmd.equals("download"))) {
				// Download
				final ProgressView progressView = ((ProgressView) findViewById(R.id.progress_view));
            	progressView.setTransferType(0);
				this.setTitle(getString(R.string.progress_bar_download_title_label));
			}
		}
		// The select button starts disabled. Its click listener is attached only when a started or
		// paused event arrives.
		findViewById(R.id.progress_select).setEnabled(false);

    	String taOptions = receivedIntent.getStringExtra("ta_options");
		// Only the exact value ta_copy_extra makes bindTransferService copy every extra.
		if (taOptions != null && taOptions.equals("ta_copy_extra")) {
			copyExtras = true;
		}

		String closeUiOption = receivedIntent.getStringExtra("close_ui");
		// Matched case-insensitively, so "TRUE" also closes the screen when the transfer goes
		// idle.
		if (closeUiOption != null && closeUiOption.equalsIgnoreCase("true")) {
			this.closeUi = true;
		}

		prepareTransfer();

		if (autoStart) {
			// Auto start
			bindTransferService(null, copyExtras);
		}
	}
    
    /**
     * Before Android O, each configuration change requests the orientation captured in
     * initialize() again, which pins the screen to it. From O on, or when -1 was saved, the
     * requested orientation is left alone.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Logger.debug(LOG_TAG, "onConfigurationChanged");
    	
        super.onConfigurationChanged(newConfig);
        
        if (this.savedOrientation != -1) {
        	if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        		this.setRequestedOrientation(this.savedOrientation);
        	}
        }
    }    

    @Override
	public void onCreate(Bundle savedInstanceState) {
    	// Keyed by this instance and removed in onDestroy, so the shared map holds an entry for
    	// this activity from creation to destruction.
    	ChooserState.getInstance().getActivityTimestamps().put(this, Long.valueOf(System.currentTimeMillis()));
		super.onCreate(savedInstanceState);
		Logger.debug(LOG_TAG, "onCreate: " + this);
		initialize();
	}

	@Override
	public void onDestroy() {
		Logger.debug(LOG_TAG, "onDestroy: " + this);
		ChooserState.getInstance().getActivityTimestamps().remove(this);
		
		// Both steps are skipped once the idle event has already unbound, since unbindService()
		// sets serviceConnection to null.
		if (serviceConnection != null) {
			serviceConnection.cancelTransfer();
		}		
		if (serviceConnection != null) {
			serviceConnection.unbindService();
		}
		if (browser != null) {
			LinearLayout frameLayout = findViewById(R.id.browser_layout_id);
			browser.destroy(frameLayout);
		}		
		super.onDestroy();
	}

    @Override
    public void onPause() {
    	super.onPause();
		Logger.debug(LOG_TAG, "onPause");
    }

    @Override
    public void onRestart() {
    	super.onRestart();
		Logger.debug(LOG_TAG, "onRestart");
    }

    @Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		Logger.debug(LOG_TAG, "onRestoreInstanceState: " + this);
	}

    @Override
	public void onResume() {
		super.onResume();
		Logger.debug(LOG_TAG, "onResume");
    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Logger.debug(LOG_TAG, "onSaveInstanceState: " + this);
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(LOG_TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(LOG_TAG, "onStop");
	}

	/**
	 * Holds the bound service, the latest controller and the single listener registered with the
	 * service. One instance lives in serviceConnection from bind to unbind.
	 */
	class TransferServiceConnection implements ServiceConnection {

		S3TransferService boundService = null;
		/**
		 * Taken from a started or paused event and cleared on stopped or running events.
		 * cancelTransfer resets it.
		 */
		TransferController controller = null;

		SyncStatusListener listener = null;
		Intent serviceIntent = null;
		
		TransferServiceConnection(final Handler handler, final Intent serviceIntent) {
			this.serviceIntent = serviceIntent;

			// Looked up once for the started and paused branch. The stopped and running branch
			// looks it up again.
			final ProgressView progressView = ((ProgressView) findViewById(R.id.progress_view));
			listener = new SyncStatusListener() {
				@Override
            	public void onStatusChanged(SyncStatus event) {
            		Logger.debug(LOG_TAG, "Event: " + event.getCode());
            		if (event.getCode() == SyncStatus.STATE_FAILED){
	            		String message = event.getMessage();
	            		// The event's count is passed as the toast duration. A null or empty
	            		// message shows no toast.
	            		int duration = event.getCount();
	            		if (message != null && message.length() > 0) {
	            			handler.post(new Runnable () {
	            				@Override
	            				public void run() {
	            					Toast.makeText(S3TransferActivity.this, message, duration).show();						
	            				}});
	            		}	                
	            	} else if (event.getCode() == SyncStatus.STATE_PAUSED || event.getCode() == SyncStatus.STATE_STARTED){
            			// getError() carries this transfer's controller. Without one, the stored
            			// controller is cleared and the branch returns before any observer or
            			// button is wired.
            			final TransferController transferController = event.getError();
            			controller = transferController;
	                	final ActionStatus eventSummary = event.getSummary();
	                	if (transferController == null) {
	                		return;
	                	}
	                	transferTime = System.currentTimeMillis();
	                	transferController.addObserver(progressView);	
						// Translates controller callbacks into the activity's result fields.
						transferController.addObserver(new NoOpTransferObserver() {

							// Lets onBytes post prepareTransfer() at most once per observer, on
							// the first byte count.
							boolean notified = false;
							@Override
							public void onCancelled() {
								transferStatus = "CANCELLED";
								transferTime = System.currentTimeMillis() - transferTime;
								// Cancel and error both yield RESULT_CANCELED; only transferStatus
								// tells them apart.
								resultCode = RESULT_CANCELED;
							}

							@Override
							public void onError(TransferException error) {
								transferStatus = "FAILED";
								transferTime = System.currentTimeMillis() - transferTime;
								resultCode = RESULT_CANCELED;
							}

							@Override
							public void onData(Object file, byte[] data) {
								onItemTransferred(file);
							}

							@Override
							public void onListComplete(List files) {
								transferStatus = "COMPLETED";
                				transferTime = System.currentTimeMillis() - transferTime;
								// A null or empty list leaves size, amount and resultCode
								// untouched, though the status still becomes COMPLETED. Size
								// counts only FileEntry items, while amount counts every element.
								// For example, entries of 100 and 250 bytes plus a null give size
								// 350 and amount 3.
								if (files != null && files.size() > 0) {
                					for (Object item : files) {
                						if (item != null && item instanceof FileEntry) {
                							transferSize += ((FileEntry) item).getSize();
                						}
                					}
                					transferAmount = files.size();												
									resultCode = RESULT_OK;
								}
							}

							@Override
							public void onListProgress(List files, int progress, long bytesCurrent) {
                				// Each progress callback resets the totals, while the clock keeps
                				// counting from the start of the transfer.
                				transferStatus = "UNKNOWN";
                				transferAmount = 0;
                				transferSize = 0;	
                			}

                			@Override
							public void onBytes(long bytes) {
								if (!notified) {
									notified = true;
									// Posted so that prepareTransfer() runs on the handler's
									// thread rather than in the controller callback.
									handler.post(new Runnable () {
										@Override
	            						public void run() {
	            							prepareTransfer();
	            						}});
								}
							}

                		});
            			// Wires the progress view and both buttons on the handler thread. Cancel
            			// resets the controller. Select calls setResult(1) on the event summary
            			// and then finishes with the current result fields.
            			handler.post(new Runnable () {
            				@Override
	            			public void run() {
	            				progressView.setController(transferController);
	            				findViewById(R.id.progress_cancel).setOnClickListener(new View.OnClickListener() {                  	
	            					@Override
	            			        public void onClick(View view) {
	            			           	if (transferController != null) {
	            			           		transferController.reset();
	            			           	}
				            		}		            			
	            				});
	    		        		findViewById(R.id.progress_select).setOnClickListener(new View.OnClickListener() {
	    		        			@Override
		            				public void onClick(View view) {
	        			        		if (eventSummary != null) {
	        			        			eventSummary.setResult(1);
	        			        		}                    			               	
		            				    finishWithResult();										            				
	            				    }		            			
	            				});
		    				}
	            		}); 	                
	                } else if(event.getCode() == SyncStatus.STATE_STOPPED || event.getCode() == SyncStatus.STATE_RUNNING){
	                	// The controller is forgotten at once, but the progress view is detached
	                	// later on the handler thread.
	                	controller = null;
            			final TransferController transferController = event.getError();
            			handler.post(new Runnable () {
            				@Override
	            			public void run() {
	            				if (transferController != null) {
	            					ProgressView progressView = (ProgressView) findViewById(R.id.progress_view);
	            					transferController.removeObserver(progressView);
	            					progressView.setController(null);				            					            				
	            				}
		    				}
	            		}); 	                
	                } else if(event.getCode() == SyncStatus.STATE_IDLE){
	                	// Marks the summary, then unbinds, which also removes this listener. The
	                	// activity finishes only when close_ui was requested; otherwise the screen
	                	// stays open on the final progress.
	                	final ActionStatus fEventSummary = event.getSummary();
        				if (fEventSummary != null) {
	                		fEventSummary.setResult(1);
	                	}
        				unbindService();
        				if (closeUi) {
        					// Close activity
        					finishWithResult();
        				}
             		}
             	}
	        };
		}

		/**
		 * Calls setStatus(2) on the service's ActionStatus and resets the current controller. Each
		 * step is skipped when its target is null, so before connection or after unbind the method
		 * does nothing.
		 */
		public void cancelTransfer() {
			if (boundService != null) {
				boundService.getController().setStatus(2);
			}
			if (controller != null) {
					controller.reset();
			}
		}

		/**
		 * Guarded by the activity's serviceConnection field, so a second call, such as from
		 * onDestroy after the idle event, does nothing. The listener is removed from the service
		 * before the binding goes away.
		 */
		public void unbindService() {
			if (serviceConnection != null) {
    			Logger.debug(LOG_TAG, "unbindService: " + serviceConnection);
    			if (boundService != null) {
    				boundService.removeListener(listener);
    			}
				S3TransferActivity.this.unbindService(serviceConnection);
    			serviceConnection = null;
            }			
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
        	// The cast requires the binder to be S3TransferService's ServiceBinder, which means
        	// the service runs in this process.
        	boundService = ((S3TransferService.ServiceBinder) service).getService();
            Logger.debug(LOG_TAG, "onServiceConnected: " + boundService);
            boundService.setActivityClass(S3TransferActivity.this.activityClass);
            boundService.addListener(listener);
            // The listener and status are set before startService delivers the intent, so the
            // listener is registered before the work is queued.
            boundService.getController().setStatus(2);

            // Start service
            S3TransferActivity.this.startService(serviceIntent);
        }

		@Override
        public void onServiceDisconnected(ComponentName name) {
            Logger.debug(LOG_TAG, "onServiceDisconnected: " + boundService);
            boundService.removeListener(listener);
        	boundService = null;
        }
	}

}
