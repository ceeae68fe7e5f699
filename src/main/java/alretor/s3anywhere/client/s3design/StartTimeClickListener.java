/*
 * Opens the start-time picker for one schedule row. It lists the options and row position captured
 * when the row was bound, with the adapter's current offset pre-checked, or nothing checked while
 * that offset is -1.
 */
package alretor.s3anywhere.client.s3design;

import android.app.AlertDialog;
import android.view.View;

import alretor.s3anywhere.R;

class StartTimeClickListener implements View.OnClickListener
{
	final ScheduleAdapter adapter;
	final String[] options;
	final int position;

	StartTimeClickListener(ScheduleAdapter adapter, String[] options, int position)
	{
		this.adapter = adapter;
		this.options = options;
		this.position = position;
	}

	@Override
	public void onClick(View v)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this.adapter.activity);
		builder.setTitle(R.string.sync_settings_schedule_start_prompt);

		int index = this.adapter.selectedIndex;
		builder.setSingleChoiceItems(this.options, index, new StartTimeSelectListener(this));
		builder.show();
	}

}
