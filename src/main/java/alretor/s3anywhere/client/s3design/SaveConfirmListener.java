/*
 * Continues a save the user confirmed despite an invalid bucket name, repeating
 * SaveClickListener's choice between asking for an alias and saving, without clearing the
 * schedule.
 */
package alretor.s3anywhere.client.s3design;

import android.content.DialogInterface;

class SaveConfirmListener implements DialogInterface.OnClickListener {

	final SaveClickListener outer;

	SaveConfirmListener(SaveClickListener sclOut) {
		outer = sclOut;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (outer.alias == null || outer.alias.length() <= 0
				|| outer.copySource != null) {
			outer.activity.promptForAlias();
		} else {
			outer.activity.saveIfValid(outer.alias);
		}
	}
}
