/*
 * Handles every Save button of S3SettingsActivity. An invalid bucket name raises a warning: OK
 * continues through SaveConfirmListener, and Cancel does nothing. Otherwise a new profile or a
 * copy clears the overall schedule and asks for an alias, and an existing profile saves directly
 * under its alias.
 */
package alretor.s3anywhere.client.s3design;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import alretor.s3anywhere.R;

class SaveClickListener implements View.OnClickListener {

	final S3SettingsActivity activity;
	final String alias;
	final String copySource;

	SaveClickListener(S3SettingsActivity s3Activity, String aliasName,
			String copySourceName) {
		activity = s3Activity;
		alias = aliasName;
		copySource = copySourceName;
	}

	@Override
	public void onClick(View v) {
		EditText ef = (EditText) activity.findViewById(R.id.s3_bucket);
		String bucket = ef.getText().toString();
		// The bucket is validated untrimmed here, while saveFromForm later stores it trimmed.
		if (activity.settings.isValidBucketName(bucket) == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(R.string.s3_settings_save_button);
			builder.setMessage(R.string.s3_settings_alert_bucket);
			builder.setPositiveButton(R.string.s3_settings_alert_ok,
					new SaveConfirmListener(SaveClickListener.this));
			builder.setNegativeButton(R.string.s3_settings_alert_cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Ignore
						}
					});
			builder.show();
		} else if (alias == null || alias.length() <= 0
				|| copySource != null) {
			if (activity.settings != null) {
				activity.settings.setSyncScheduleOverall("");
			}
			activity.promptForAlias();
		} else {
			activity.saveIfValid(alias);
		}
	}
}
