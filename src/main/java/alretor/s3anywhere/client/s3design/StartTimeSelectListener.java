/*
 * Handles a pick in the start-time dialog by closing both that dialog and the adapter's host
 * dialog. It then stores the chosen offset, row and label in the adapter and lets selectSchedule
 * refresh the summary.
 */
package alretor.s3anywhere.client.s3design;

import android.content.DialogInterface;

class StartTimeSelectListener implements DialogInterface.OnClickListener
{
	final StartTimeClickListener outer;

	StartTimeSelectListener(StartTimeClickListener outer)
	{
		this.outer = outer;
	}

	@Override
	public void onClick(DialogInterface dialog, int item)
	{
		dialog.dismiss();
		this.outer.adapter.dialog.dismiss();
		// An out-of-range item only closes the dialogs.
		if (item >= 0 && item < this.outer.options.length)
		{
			this.outer.adapter.selectedIndex = item;
			// Setting the position first makes selectSchedule keep this choice instead of resetting
			// it.
			this.outer.adapter.selectedPosition = this.outer.position;
			this.outer.adapter.selectedValue = this.outer.options[item];

			this.outer.adapter.selectSchedule(this.outer.position);
		}
	}

}
