/*
 * Shows a list of sync periods, one per row; rows whose period is above 1 get a button that opens
 * a choice of hourly start times. The period for each row is parsed from
 * AndroidS3Conf.SYNCSCHEDULES at the same position, and getClocks makes one label per hour of that
 * period. All rows share a single selection: a parent row, an index into that row's clocks, and
 * the chosen time text. Picking a time dismisses both the time dialog and the dialog given to
 * setDropDownDialog, and then selectSyncPeriod writes the result into the view given to
 * setDropDownView. Both setters therefore have to be called before a time is picked or
 * selectSyncPeriod runs.
 */
package alretor.s3anywhere.client.s3design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.text.MessageFormat;

import alretor.s3anywhere.R;
import alretor.transfer.client.util.LogHelper;

public class SyncTimeArrayAdapter extends ArrayAdapter<String>{
	
	private static final String TAG = SyncTimeArrayAdapter.class.getName();
	
	/**
	 * -1 means nothing is selected; the parent position is a row index, and selectedTimePosition
	 * indexes that row's clocks.
	 */
	private int selectedTimeParentPosition=-1;
	private int selectedTimePosition=-1;
	private String selectedTime=null;
	
	private String [] periods=null;
	private String [] days=null;
	private Activity activity=null;
	private AlertDialog syncSchedulesDialog=null;
	private TextView syncSchedulesView=null;
	
	public SyncTimeArrayAdapter(Context context,
            int resource,
            int textViewResourceId,
            String [] objects,
            String [] d) {

		super(context, resource, textViewResourceId, objects);
		// The cast fails with ClassCastException when the context is not an Activity.
		this.activity=(Activity)context;
		this.periods=objects;
		this.days=d;
        
    }
	
	public void setDropDownView(TextView view) {
     	this.syncSchedulesView=view;
    }
	
	public void setDropDownDialog(AlertDialog dialog) {
     	this.syncSchedulesDialog=dialog;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    // Custom any view
    private View getCustomView(final int position, View convertView, ViewGroup parent) {

        // Recycled row views are reused, and a new row is inflated only when none is given.
        if (convertView == null) {
            LayoutInflater inflater = this.activity.getLayoutInflater();
            convertView = inflater.inflate(R.layout.syncrow, parent, false);
        }

        TextView label = (TextView) convertView.findViewById(R.id.sync_period_id);
        Button button = (Button) convertView.findViewById(R.id.sync_starton_button_id);

        // A missing or unparsable value gives -1, which is handled like a period of 1 or less: no
        // button and no clocks.
        final int period=(int)getLong(AndroidS3Conf.SYNCSCHEDULES.get(position));
        final String clocks [] = getClocks(period);
        if(position==this.selectedTimeParentPosition){
        	setTextAtPosition(label, periods[position], this.selectedTime);
	    	label.setTypeface(null,  Typeface.BOLD);
        }
        else {
        	// getClockAt with -1 always returns null, so rows that are not selected show only the
        	// period text.
        	setTextAtPosition(label, periods[position], getClockAt(clocks, -1));
		    label.setTypeface(null,  Typeface.NORMAL);
        }
        
        if(period>1){
	        button.setVisibility(View.VISIBLE);
	        button.setFocusable(false);
	        button.setFocusableInTouchMode(false);
	        button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AlertDialog.Builder dialog=new AlertDialog.Builder(SyncTimeArrayAdapter.this.activity);
					dialog.setTitle(R.string.sync_settings_schedule_start_prompt);
					// The current index is shown as checked; -1 leaves no item checked.
					int whichItem=selectedTimePosition;
					dialog.setSingleChoiceItems(clocks, whichItem, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							// The outer dialog must have been set through setDropDownDialog,
							// otherwise this throws NullPointerException.
							syncSchedulesDialog.dismiss();
							if(which>=0 && which<clocks.length ){
								//Position
								selectedTimePosition=which;
								//Parent Position
								selectedTimeParentPosition = position;
								//Selected Time string
								selectedTime=clocks[which];
								selectSyncPeriod(position);
							}
						}
					});
					dialog.show();
				}
			});
        }
        else {
        	button.setVisibility(View.GONE);
        }

        return convertView;
    }
    
    public String [] getClocks(final int period){
		String clocks[] = null;
		if(period>1){
			String day="";
			// Example: period 24 gives "00:00" through "23:00"; period 48 with days {"Mon","Tue"}
			// gives i=30 as d=1, j=6, so "Tue, 06:00".
			clocks=new String[period];
			for(int i=0;i<period;i++){
				if(clocks.length<=24){
					clocks[i]=""+(i<10?"0":"")+i+":00";
				}
				else {
					int d=i/24;
					// When d runs past the days array, the previous day label is reused.
					if(d<days.length){
						day=days[d];
					}
					int j=i-(d*24);
					clocks[i]=""+day+", "+(j<10?"0":"")+j+":00";
				}
			}
		}
		return clocks;
	}
    
    public String getClockAt(final String [] clocks, final int pos ){
    	String ret=null;
    	// Null comes back for a null array or an index out of range; callers pass -1 on purpose to
    	// get null.
    	if(clocks!=null && pos>=0 && pos <clocks.length){
    		ret=clocks[pos];
    	}
    	return ret;
    }
    
    public void setTextAtPosition(final TextView label, final String periodStr, final String time){
    	String timeStr="";
    	// With a null time, the label is the period followed by a trailing space; otherwise the
    	// time is placed into the string resource through MessageFormat.
    	if(time!=null){
    		String timeTemplate=getContext().getString(R.string.sync_settings_schedule_start_label);
        	timeStr=MessageFormat.format(timeTemplate, time);
    	}
    	label.setText(periodStr+" "+timeStr);
    }
    
    public int getSelectedTimeParentPosition() {
		return selectedTimeParentPosition;
	}

	public void setSelectedTimeParentPosition(int selectedTimePosition) {
		this.selectedTimeParentPosition = selectedTimePosition;
	}

	public String getSelectedTime() {
		return selectedTime;
	}
	
	public void setSelectedTime(String selectedTime) {
		this.selectedTime = selectedTime;
	}
	
	public int getSelectedTimePosition() {
		return selectedTimePosition;
	}
	
	public void setSelectedTimePosition(int selectedTimePosition) {
		this.selectedTimePosition = selectedTimePosition;
	}
	
	private long getLong(String value) {
		long lvalue=-1;
		if(value!=null){
			try {
				// Unparsable text leaves the -1 default.
				lvalue=Long.parseLong(value);
			}
			catch(NumberFormatException ne){
				// Ignore
			}
		}
		return lvalue;
	}
    
	public void selectSyncPeriod(int position){
		final int period = (int) getLong(AndroidS3Conf.SYNCSCHEDULES.get(position));
		// Check new value
		if(position!=getSelectedTimeParentPosition()){
			setSelectedTimeParentPosition(-1);
			setSelectedTimePosition(-1);
			setSelectedTime(getClockAt(getClocks(period), -1));
		}
		// Periods of 1 or less have no start time.
		if(period<=1){
			setSelectedTime(null);
		}
		// Update
		setTextAtPosition(syncSchedulesView, getItem(position), getSelectedTime());
		// Keep Parent Position
		setSelectedTimeParentPosition(position);
		// Debug ...
		LogHelper.d(TAG, "Sync: "+AndroidS3Conf.SYNCSCHEDULES.get(position)+" Offset: "+getSelectedTimePosition());
		
	}

}
