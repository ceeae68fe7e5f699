/*
 * Lists sync interval choices and, for intervals longer than one hour, lets the user pick a start
 * hour within the interval. Each row looks up its interval in hours from
 * S3ProfileSettings.scheduleIntervals by row position. Its start-time button opens a
 * StartTimeClickListener, and a pick flows through StartTimeSelectListener back into
 * selectSchedule. The chosen row, start offset and start label live in fields those listeners also
 * write, and selectSchedule writes the result into the view given to setSummaryView.
 */
package alretor.s3anywhere.client.s3design;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.crypto.Logger;

import java.text.MessageFormat;

import alretor.s3anywhere.R;

public class ScheduleAdapter extends ArrayAdapter<String>
{
	private static final String TAG = ScheduleAdapter.class.getName();
	/**
	 * Row of the chosen interval, or -1 when none. selectedIndex is the chosen start offset within
	 * that interval's options, and selectedValue is its label.
	 */
	int selectedPosition = -1;
	int selectedIndex = -1;
	String selectedValue = null;

	private String[] values = null;
	private String[] dayNames = null;
	Activity activity = null;
	/**
	 * Dialog that holds this list; a start-time pick dismisses it, so setDialog must be called
	 * before any pick.
	 */
	AlertDialog dialog = null;
	private TextView summaryView = null;

	public ScheduleAdapter(Context context, int resource, int textViewResourceId, String[] values, String[] dayNames)
	{
		super(context, resource, textViewResourceId, values);
		this.activity = (Activity) context;
		this.values = values;
		this.dayNames = dayNames;
	}

	private View buildRow(int position, View convertView, ViewGroup parent)
	{
		View row = convertView;
		if (row == null)
		{
			row = this.activity.getLayoutInflater().inflate(R.layout.syncrow, parent, false);
		}
		TextView syncPeriod = (TextView) row.findViewById(R.id.sync_period_id);
		Button startOnButton = (Button) row.findViewById(R.id.sync_starton_button_id);

		// A missing or non-numeric interval parses to -1, so its row gets no start options and no
		// button.
		String s = (String) S3ProfileSettings.scheduleIntervals.get(Integer.valueOf(position));
		long l = this.parseLongOrDefault(s);
		int hours = (int) l;

		String[] dateValues = this.buildTimeOptions(hours);

		// Only the chosen row shows its start label, in bold. itemAt with -1 is always null, so
		// other rows show just their name.
		if (position == selectedPosition)
		{
			this.bindSummary(syncPeriod, this.values[position], this.selectedValue);
			syncPeriod.setTypeface(null, Typeface.BOLD);
		}
		else
		{
			this.bindSummary(syncPeriod, this.values[position], this.itemAt(dateValues, -1));
			syncPeriod.setTypeface(null, Typeface.NORMAL);
		}

		// The button is kept unfocusable so the row itself still receives list item clicks.
		if (hours > 1)
		{
			startOnButton.setVisibility(View.VISIBLE);
			startOnButton.setFocusable(false);
			startOnButton.setFocusableInTouchMode(false);
			startOnButton.setOnClickListener(new StartTimeClickListener(this, dateValues, position));
		}
		else
		{
			startOnButton.setVisibility(View.GONE);
		}

		return row;
	}

	private long parseLongOrDefault(String value)
	{
		long result = -1;
		try
		{
			if (value != null)
			{
				result = Long.parseLong(value);
			}
		}
		catch (NumberFormatException e)
		{

		}
		return result;
	}

	public String getSelectedValue()
	{
		return selectedValue;
	}

	public String itemAt(String[] dateValues, int index)
	{
		return (dateValues != null && index >= 0 && index < dateValues.length) ? dateValues[index] : null;
	}

	public void setDialog(AlertDialog dialog)
	{
		this.dialog = dialog;
	}

	public void setSummaryView(TextView summaryView)
	{
		this.summaryView = summaryView;
	}

	public void bindSummary(TextView summary, String value1, String value2)
	{
		// With value2 null the text is value1 followed by a space; otherwise the start label
		// resource, formatted with value2 as its argument, is appended.
		String s = value1 + " "
				+ ((value2 != null) ? MessageFormat.format(this.getContext().getString(R.string.sync_settings_schedule_start_label), value2) : "");
		summary.setText(s);
	}

	/**
	 * @param selectedValue
	 *            the selectedValue to set
	 */
	public void setSelectedValue(String selectedValue)
	{
		this.selectedValue = selectedValue;
	}

	/**
	 * Returns null for one hour or less. Up to 24 hours gives plain hours, so 6 gives 00:00 to
	 * 05:00. Longer intervals prefix a day name, so in a 48-hour interval index 30 is day 1, hour
	 * 6, shown as dayNames[1] plus ", 06:00".
	 */
	public String[] buildTimeOptions(int hours)
	{
		String values[] = null;
		if (hours > 1)
		{
			values = new String[hours];
			// Keeps the last known day name when the day index runs past the list
			String dayName = "";
			for (int i = 0; i < hours; i++)
			{
				if (hours <= 24)
				{
					values[i] = ((i < 10) ? "0" : "") + i + ":00";
				}
				else
				{
					int day = i / 24;
					if (day < this.dayNames.length)
					{
						dayName = this.dayNames[day];
					}
					int hour = i - day * 24;

					values[i] = dayName + ", " + ((hour < 10) ? "0" : "") + hour + ":00";
				}
			}
		}
		return values;
	}

	public int getSelectedSchedule()
	{
		return selectedPosition;
	}

	public void selectSchedule(int position)
	{
		String s = (String) S3ProfileSettings.scheduleIntervals.get(position);
		long l = this.parseLongOrDefault(s);
		int hours = (int) l;
		// Choosing a different interval clears the offset and label. Re-selecting the current row
		// keeps them, which lets a start-time pick survive this call.
		if (position != this.getSelectedSchedule())
		{
			// Reset selected index
			this.setScheduleIndex(-1);
			this.setOffset(-1);

			String[] dateValues = this.buildTimeOptions(hours);
			this.setSelectedValue(this.itemAt(dateValues, -1));
		}

		// Intervals of one hour or less never carry a start label.
		if (hours <= 1)
		{
			this.setSelectedValue((String) null);
		}

		String selectedValue = this.getSelectedValue();
		// summaryView must have been set through setSummaryView before this call.
		this.bindSummary(this.summaryView, this.getItem(position), selectedValue);

		this.setScheduleIndex(position);
		Logger.debug(TAG, "Sync: " + (String) S3ProfileSettings.scheduleIntervals.get(Integer.valueOf(position)) + " Offset: " + this.getOffset());
	}

	public int getOffset()
	{
		return selectedIndex;
	}

	public void setScheduleIndex(int selectedPosition)
	{
		this.selectedPosition = selectedPosition;
	}

	public void setOffset(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return this.buildRow(position, convertView, parent);
	}
}
