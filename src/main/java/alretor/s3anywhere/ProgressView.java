/*
 * A LinearLayout that inflates a progress layout and turns transfer callbacks into a progress bar
 * value, a line of status text and the enabled state of a select and a cancel button. A file-list
 * transfer runs in order: onListProgress sets the file count, each onFileProgress resets the byte
 * counters and start time for one file, onBytes adds bytes and recomputes percent and speed, and
 * onData and onListComplete write the closing texts. A second path (onTransferProgress,
 * onProgress, onTransferComplete, onFailure) drives the same bar from unit counts with the
 * compress labels. Every widget change is posted to the widget, so callbacks need not run on the
 * UI thread.
 */
package alretor.s3anywhere;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.upload.ProgressListener;
import app.upload.TransferController;
import app.upload.TransferException;
import app.upload.TransferObserver;

import alretor.transfer.client.filechooser.FileEntry;

import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;

/**
 * Progress view
 */
public class ProgressView extends LinearLayout
	    implements TransferObserver, ProgressListener
{
	//UI
	private ProgressBar progressBar = null;
	private TextView progressInfo = null;
	/**
	 * When non-null, onFileProgress skips its per-file reset and onData skips its completion text.
	 */
	private String failureText = null; 
	protected String currentFileName = null;
	protected long bytesDone = 0;
	protected long totalBytes = 0;
	private long processedUnits = 0;
	private long totalUnits = 0;
	/**
	 * Stays -1 until onListProgress sets it, then counts down as each file starts.
	 */
	protected long remainingFiles = -1;
	protected long totalFiles = -1;
	/**
	 * onFileProgress lowers remainingFiles only while this is 1.
	 */
	protected int phase = 1;
	protected String startingLabel = null;
	protected String progressLabel = null;	
	protected String speedLabel = null;
	protected String doneLabel = null;
	protected String completingLabel = null;
	protected String cancelledLabel = null;
	protected String completedLabel = null;
	protected String failedLabel = null;
	/**
	 * Speed suffix from the last throttled refresh, appended again on the onBytes calls that fall
	 * between refreshes.
	 */
	protected String speedText = null;
	protected DecimalFormat speedFormat = null;	
	protected Button selectButton = null;
	protected Button cancelButton = null;
	
	/* Transfer controller */
	protected TransferController controller = null;
	
    //Speed
    private boolean showSpeed = true;
    /**
     * Reset at each file start, so speed is measured per file unless the controller reports its
     * own elapsed time.
     */
    private long startTime = 0;
    /**
     * Zero makes the first onBytes of a file refresh the speed at once.
     */
    private long lastUpdateTime = 0;

    
	public ProgressView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Both constructors build the child views immediately, so the fields are set before any
		// callback can arrive.
		initViews();
	}
	public ProgressView(Context context)
	{
		super(context);
		initViews();
	}
	
	/**
	 * setController: sets the TransferController.
	 */
	public void setController(TransferController controller)
	{
		this.controller=controller;
	}

	/**
	 * getResourceString: get a String resource from its id.
	 */
	private String getResourceString(int resId)
	{
		return getResources().getString(resId);
	}
	
	/**
	 * initViews: set progress view.
	 */
	public void initViews()
	{
		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a root and then added to this layout below with MATCH_PARENT in both
		// directions.
		View progressView = inflater.inflate(R.layout.progress, /* root */null, true);
		progressBar = (ProgressBar) progressView.findViewById(R.id.progress_bar);		
		progressInfo = (TextView) progressView.findViewById(R.id.progress_info);
		selectButton = (Button)progressView.findViewById(R.id.progress_select);
		cancelButton = (Button)progressView.findViewById(R.id.progress_cancel);
		if (cancelButton != null)
		{
			// Cancel stays off until onFileProgress starts a file.
			cancelButton.setEnabled(false);
		}
		progressBar.setProgress(0);
		progressInfo.setText("");
		// Upload labels are the default until a caller switches the type.
		setTransferType(1);
		speedText = "";
		// One decimal place, used for the KiB-per-second figure.
		speedFormat = new DecimalFormat("0.0");
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
		this.addView(progressView, lp);
	}

	/**
	 * setTransferType: download/upload state information for UI.
	 * 1 selects the upload labels, any other value the download labels.
	 */
	public void setTransferType(int type)
	{
		// The labels are MessageFormat patterns; the progress and starting labels receive percent,
		// file name, remaining files and total files as arguments 0 to 3.
		if (type == 1)
		{
			this.startingLabel = getResourceString(R.string.progress_bar_upload_starting_label);
			this.progressLabel = getResourceString(R.string.progress_bar_upload_label);
			this.doneLabel = getResourceString(R.string.progress_bar_upload_done_label);
			this.completingLabel = getResourceString(R.string.progress_bar_upload_completing_label);
			this.speedLabel = getResourceString(R.string.progress_bar_upload_speed_label);
			this.cancelledLabel = getResourceString(R.string.progress_bar_upload_cancelled_label);
			this.completedLabel = getResourceString(R.string.progress_bar_upload_completed_label);
			this.failedLabel = getResourceString(R.string.progress_bar_upload_failed_label);

		}		
		else
		{
			this.startingLabel = getResourceString(R.string.progress_bar_download_starting_label);
			this.progressLabel = getResourceString(R.string.progress_bar_download_label);
			this.doneLabel = getResourceString(R.string.progress_bar_download_done_label);
			this.completingLabel = getResourceString(R.string.progress_bar_download_completing_label);
			this.speedLabel = getResourceString(R.string.progress_bar_download_speed_label);
			this.cancelledLabel = getResourceString(R.string.progress_bar_download_cancelled_label);
			this.completedLabel = getResourceString(R.string.progress_bar_download_completed_label);
			this.failedLabel = getResourceString(R.string.progress_bar_download_failed_label);
		}
	}
	
	@Override
	public void onBytes(long chunk)
	{	
		// A negative chunk adds nothing but still refreshes the bar and text.
		if (chunk >= 0)
		{
			bytesDone +=chunk;
		}
		// Percent of the current file: 512 of 2048 bytes gives 25.
		int percent=(int)Math.round((double)bytesDone*100/totalBytes*1.0);
		setProgressValue(percent);		
		String progressText=null;
		// Text is only built once onFileProgress has set a file name; onData clears it again.
		if (progressLabel != null && currentFileName != null)
		{
			progressText = MessageFormat.format(progressLabel, String.valueOf(percent),currentFileName,String.valueOf(remainingFiles),String.valueOf(totalFiles));
			if (this.showSpeed)
			{
				long t=System.currentTimeMillis();
				// Speed is recomputed at most once every 350 ms to limit text churn.
				if ((t-this.lastUpdateTime) >= 350)
				{
					this.lastUpdateTime = t;
					long elapsed=(t-startTime);
					// The controller's elapsed time wins over the local clock when it is positive.
					if (controller!=null && controller.getElapsedTime() > 0)
					{
						elapsed=controller.getElapsedTime();
					}
					double speed = 0;
					if (elapsed>0)
					{
						// Bytes per second over the elapsed time: 1,048,576 bytes over 2000 ms
						// gives 524,288, shown below as "512.0" per the speedFormat.
						speed = (double)bytesDone*1000/(double)elapsed;
					}
					if (speedLabel != null)
					{
						this.speedText = MessageFormat.format(speedLabel, speedFormat.format(speed/1024));
					}
				}
				//Add speed to progress.
				progressText += speedText;
			}
		}
		// At 100 percent the completing label replaces the whole text, speed included, even if no
		// progress text was built.
		if (percent == 100 && this.completingLabel != null)
		{
			progressText = completingLabel;
		}
		setTextValue(progressText);
	}
	@Override
	public void onError(TransferException exception)
	{
		// The failed label gets the message as argument 0 and the detail as argument 1, with a
		// null detail shown as empty.
		if (failedLabel != null && exception != null)
		{
			String detail = exception.getDetail();
			if (detail == null)
			{
				detail = "";
			}
			String progress=MessageFormat.format(failedLabel, exception.getMessage(), detail);
			setTextValue(progress);
		}
		
		//Disable cancel button.
		if (cancelButton != null)
		{
			// After an error the cancel button is turned off and select is turned back on.
			setCancelButtonEnabled(false);
		}
		if (selectButton != null)
		{
			setSelectButtonEnabled(true);			
		}
	}
	
	@Override
	public void onCancelled()
	{
		// Same button handling as onError, with the cancelled label as text.
		if (cancelledLabel != null)
		{
			setTextValue(cancelledLabel);
		}
		
		//Disable cancel button.
		if (cancelButton != null)
		{
			setCancelButtonEnabled(false);
		}
		if (selectButton != null)
		{
			setSelectButtonEnabled(true);			
		}
	}
	
    @Override
    public void onTransferProgress(Object file, long length)
    {
		// Both buttons stay disabled while this unit-based transfer runs.
		if (this.selectButton != null)
		{		
			this.setSelectButtonEnabled(false);
		}
		if (this.cancelButton != null)
		{
			this.setCancelButtonEnabled(false);
		}
		// Resets the unit counters that onProgress uses for the bar.
		processedUnits = 0;
		totalUnits = length;
		setProgressValue(0);
		String progressText=getResourceString(R.string.progress_bar_compress_starting_label);
		if (progressText != null)
		{
			// The starting text is only shown when the object is a FileEntry, whose name fills
			// argument 0.
			if (file !=null && (file instanceof FileEntry))
			{
				progressText=MessageFormat.format(progressText, ((FileEntry)file).getName());
				setTextValue(progressText);
			}
		}
    }
	@Override
	public void onProgress(long chunk)
	{
		if (chunk >= 0)
		{
			processedUnits += chunk;
		}
		// Percent of totalUnits: 30 of 120 units gives 25.
		setProgressValue((int)Math.round((double)processedUnits*100/(double)totalUnits*1.0));
	}
	@Override
	public void onFileProgress(Object file, long length)
	{
		if (failureText == null)
		{
			// Byte counters restart for each file; length becomes the denominator for onBytes.
			bytesDone=0;
			totalBytes=length;
			if (file !=null && (file instanceof FileEntry))
			{
				currentFileName=((FileEntry)file).getName();
				// Lowered when a file starts, so with 3 files the first file already shows 2
				// remaining.
				if (this.totalFiles > 0 && this.remainingFiles > 0 && phase == 1)
				{
					remainingFiles--;
				}
			}
			setProgressValue(0);
			setTextValue("");
			// Falls back to the progress label when no starting label is set.
			String progressText=startingLabel!=null?startingLabel:progressLabel;
			if (progressText != null)
			{
				setTextValue(MessageFormat.format(progressText, String.valueOf(0), currentFileName, String.valueOf(remainingFiles), String.valueOf(totalFiles)));
			}
			if (this.showSpeed)
			{
				this.startTime = System.currentTimeMillis();
				this.lastUpdateTime = 0;
			}
		}		
		// Cancel is enabled and select disabled for the file even when failureText skipped the
		// reset.
		if (this.cancelButton != null)
		{
			this.setCancelButtonEnabled(true);
		}
		if (this.selectButton != null)
		{		
			this.setSelectButtonEnabled(false);
		}
	}
	@Override
	public void onData(Object file, byte[] data)
	{
		if (failureText == null)
		{
			// The completed label takes the file name as argument 0 and is only shown for a
			// FileEntry.
			String progressText=completedLabel;
			if (progressText != null)
			{
				if (file !=null && (file instanceof FileEntry))
				{
					progressText=MessageFormat.format(progressText, ((FileEntry)file).getName());
					setTextValue(progressText);
				}
			}
			// Clearing the name stops onBytes from building progress text until the next file
			// starts.
			currentFileName=null;
		}
	}	
	@Override
	public void onTransferComplete(Object file, long length)
	{
		// Only the text changes; the buttons are left as they are.
		String progressText=getResourceString(R.string.progress_bar_compress_completed_label);
		if (progressText != null)
		{
			setTextValue(progressText);
		}
	}
	@Override
	public void onFailure(TransferException exception)
	{
		// Only the select button is changed here; the failed label gets the exception message as
		// argument 0.
		if (selectButton != null)
		{
			setSelectButtonEnabled(true);
		}
		String progressText=getResourceString(R.string.progress_bar_compress_failed_label);
		if (progressText != null)
		{
			setTextValue(MessageFormat.format(progressText, exception.getMessage()));
		}
	}

	@Override
	public void onListProgress(List files,int current, long size)
	{
		if (files != null)
		{
			// A size of -1 means the list's own size is the file count.
			if (size != -1)
			{
				totalFiles = size;
			}
			else
			{
				totalFiles =  files.size();
			}
			// All files count as remaining until each one starts in onFileProgress.
			remainingFiles = totalFiles;
			phase=1;
		}
	}
	@Override
	public void onListComplete(List files)
	{
		if (doneLabel != null)
		{
			// Files started so far: with 3 files and the last one started, remaining is 0 and
			// copied is 3.
			int copied=(int)(totalFiles-remainingFiles);
			String progressText=MessageFormat.format(doneLabel, Integer.valueOf(copied));
			setTextValue(progressText);
		}
		if (selectButton != null)
		{
			// The finished list turns select back on and turns cancel off.
			setSelectButtonEnabled(true);			
		}
		if (cancelButton != null)
		{
			this.setCancelButtonEnabled(false);
		}
	}
	
	/**
	 * setProgressValue
	 */
	/* UI stuff */
	private void setProgressValue(final int v)
	{
		// Posting runs the change on the widget's UI thread whatever thread the callback came
		// from.
		this.progressBar.post(new Runnable()
	    {
	        public void run()
	        {
	        	progressBar.setProgress(v);
	        }
	    });
	}
	
	/**
	 * setSelectButtonEnabled
	 */
	private void setSelectButtonEnabled(final boolean v)
	{
		this.selectButton.post(new Runnable()
	    {
	        public void run()
	        {
	        	selectButton.setEnabled(v);
	        }
	    });
	}

	/**
	 * setCancelButtonEnabled
	 */
	/* UI stuff */
	private void setCancelButtonEnabled(final boolean v)
	{
		this.cancelButton.post(new Runnable()
	    {
	        public void run()
	        {
	        	cancelButton.setEnabled(v);
	        }
	    });
	}

	/**
	 * setTextValue
	 */
	/* UI stuff */
	public void setTextValue(final String progress)
	{
		// Public, so callers can set the status text directly; it is posted like the other
		// updates.
		progressInfo.post(new Runnable()
	    {
	        public void run()
	        {
	        	progressInfo.setText(progress);
	        }
	    });
	}

}
