/*
 * Lets the user edit a profile's expert S3 options and hands them back to the caller as string
 * extras. The options are virtual-host addressing, signature version 4, reduced-redundancy
 * storage, AES256 server-side encryption and a custom encryption key. initViews reads the incoming
 * extras into the settings map and the widgets. The two choice dialogs write into the map
 * directly, while the three checkbox-backed values are read from the widgets only when
 * saveSettings runs. Both the back key and the Up button call saveSettings, which sets RESULT_OK
 * with the collected extras and finishes.
 */
package alretor.s3anywhere.client.s3design;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import core.lib.common.util.KeyCodec;
import app.crypto.Logger;

import java.util.HashMap;

import alretor.s3anywhere.R;

public class S3SettingsExpertActivity extends Activity
{
	private static final String TAG = S3SettingsExpertActivity.class.getName();
	/**
	 * Holds the current values, keyed by the same extra names used in both the incoming and the
	 * returned intent; the dialog listeners update it as the user picks.
	 */
	private HashMap<String, String> settings = null;

	public S3SettingsExpertActivity()
	{
		this.settings = new HashMap<String, String>();
	}

	/**
	 * Builds the result intent. Virtual-host and signature values come from the map as last set by
	 * initViews or a dialog. The redundancy, encryption and custom-key values are recomputed from
	 * the checkboxes here, so each of those three is always returned, as an empty string when off.
	 */
	public void saveSettings()
	{
		Intent i = new Intent();
		String val = null;
		String key = null;
		key = "expert.virtualhost";
		// This is null only if initViews never ran, because initViews stores an empty string for
		// an absent extra.
		val = (String) this.settings.get(key);
		if (val != null)
		{
			i.putExtra(key, val);
		}
		key = "expert.signaturev4";
		val = (String) this.settings.get(key);
		if (val != null)
		{
			i.putExtra(key, val);
		}
		key = "expert.redundancy";
		CheckBox redundancyBox = (CheckBox) this.findViewById(R.id.s3_reducedredundancy);
		if (redundancyBox.isChecked())
		{
			this.settings.put(key, "REDUCED_REDUNDANCY");
		}
		else
		{
			this.settings.put(key, "");
		}
		val = (String) this.settings.get(key);
		if (val != null)
		{
			i.putExtra(key, val);
		}

		key = "expert.encryption";
		CheckBox encryptionBox = (CheckBox) this.findViewById(R.id.s3_serverencryption);
		if (encryptionBox.isChecked())
		{
			this.settings.put(key, "AES256");
		}
		else
		{
			this.settings.put(key, "");
		}
		val = (String) this.settings.get(key);
		if (val != null)
		{
			i.putExtra(key, val);
		}

		key = "expert.encryption.custom";
		CheckBox encryptionCustomBox = (CheckBox) this.findViewById(R.id.s3_serverencryptioncustom_checkbox);
		// The typed key counts only while its checkbox is ticked; text left in the field with the
		// box unticked is returned as an empty string.
		String keyStr = null;
		if (encryptionCustomBox.isChecked())
		{
			EditText encryptionCustomTextBox = (EditText) this.findViewById(R.id.s3_serverencryptioncustom_value);
			keyStr = encryptionCustomTextBox.getText().toString();
		}
		if (keyStr != null && keyStr.length() > 0)
		{
			this.settings.put(key, keyStr);
		}
		else
		{
			this.settings.put(key, "");
		}
		val = (String) this.settings.get(key);
		if (val != null)
		{
			i.putExtra(key, val);
		}

		// The result is set before finish so the caller receives these extras with RESULT_OK.
		this.setResult(RESULT_OK, i);
		finish();
	}

	public void initViews()
	{
		this.setContentView(R.layout.s3expertsettings);
		android.view.WindowManager.LayoutParams params = getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.MATCH_PARENT;
		params.height = WindowManager.LayoutParams.MATCH_PARENT;
		getWindow().setAttributes(params);

		// Show the Up button in the action bar.
		android.app.ActionBar ab = this.getActionBar();
		ab.setDisplayHomeAsUpEnabled(true);
		ab.setDisplayShowTitleEnabled(true);
		this.setTitle(this.getString(R.string.s3_settings_expert_button));

		Intent i = this.getIntent();

		String[] virtualhostOptions = this.getResources().getStringArray(R.array.s3_expertsettings_virtualhost_options);
		if (virtualhostOptions != null)
		{
			final TextView virtualhostSummary = (TextView) this.findViewById(R.id.s3_settings_virtualhost_summary_id);
			String val = i.getStringExtra("expert.virtualhost");
			val = (val != null) ? val : "";
			this.settings.put("expert.virtualhost", val);
			// An absent or empty value selects option 0, and only "false", in any case, selects
			// option 1. Picking option 0 writes back an empty string rather than "true".
			int pos = (val.equalsIgnoreCase("false") ? 1 : 0);
			virtualhostSummary.setText(virtualhostOptions[pos]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.s3_settings_virtualhost_title);
			final DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					dialog.dismiss();
					virtualhostSummary.setText(virtualhostOptions[item]);
					if (item == 0)
					{
						settings.put("expert.virtualhost", "");
					}
					else if (item == 1)
					{
						settings.put("expert.virtualhost", "false");
					}
				}
			};
			builder.setSingleChoiceItems(virtualhostOptions, pos, selectListener);

			// The dialog is built once here and shown again on each tap of the row or its summary.
			final AlertDialog dialog = builder.create();
			View.OnClickListener clickListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.show();
				}
			};

			View virtualhostRow = (View) this.findViewById(R.id.s3_settings_virtualhost_id);
			View virtualhostSummaryRow = (View) this.findViewById(R.id.s3_settings_virtualhost_summary_id);
			virtualhostRow.setOnClickListener(clickListener);
			virtualhostSummaryRow.setOnClickListener(clickListener);
		}
		String[] signatureV4Options = this.getResources().getStringArray(R.array.s3_expertsettings_signaturev4_options);
		if (signatureV4Options != null)
		{
			final TextView signatureV4Summary = (TextView) this.findViewById(R.id.s3_settings_signaturev4_summary_id);
			String val = i.getStringExtra("expert.signaturev4");
			val = (val != null) ? val : "";
			this.settings.put("expert.signaturev4", val);
			// Unlike the virtual-host case, anything other than "true" shows option 1. With no
			// extra, the map holds an empty string while the summary shows option 1, and only a
			// dialog pick replaces it with "true" or "false".
			int pos = (val.equalsIgnoreCase("true")) ? 0 : 1;
			signatureV4Summary.setText(signatureV4Options[pos]);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.s3_settings_signaturev4_title);
			final DialogInterface.OnClickListener selectListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int item)
				{
					dialog.dismiss();
					signatureV4Summary.setText(signatureV4Options[item]);
					if (item == 0)
					{
						settings.put("expert.signaturev4", "true");
					}
					else if (item == 1)
					{
						settings.put("expert.signaturev4", "false");
					}
				}
			};
			builder.setSingleChoiceItems(signatureV4Options, pos, selectListener);

			final AlertDialog dialog = builder.create();

			View.OnClickListener clickListener = new View.OnClickListener()
			{
				public void onClick(View v)
				{
					dialog.show();
				}
			};
			View signatureV4Row = (View) this.findViewById(R.id.s3_settings_signaturev4_id);
			View signatureV4SummaryRow = (View) this.findViewById(R.id.s3_settings_signaturev4_summary_id);
			signatureV4Row.setOnClickListener(clickListener);
			signatureV4SummaryRow.setOnClickListener(clickListener);
		}

		CheckBox redundancyBox = (CheckBox) this.findViewById(R.id.s3_reducedredundancy);
		String val = i.getStringExtra("expert.redundancy");
		// The raw extra, possibly null, is stored here, but saveSettings overwrites it from the
		// checkbox, so only the checkbox state reaches the result.
		this.settings.put("expert.redundancy", val);
		if (val != null && val.equalsIgnoreCase("REDUCED_REDUNDANCY"))
		{
			redundancyBox.setChecked(true);
		}
		else
		{
			redundancyBox.setChecked(false);
		}

		final CheckBox encryptionBox = (CheckBox) this.findViewById(R.id.s3_serverencryption);
		val = i.getStringExtra("expert.encryption");
		this.settings.put("expert.encryption", val);
		// Only AES256, ignoring case, ticks the box.
		if (val != null && val.equalsIgnoreCase("AES256"))
		{
			encryptionBox.setChecked(true);
		}
		else
		{
			encryptionBox.setChecked(false);
		}

		final CheckBox encryptionCustomBox = (CheckBox) this.findViewById(R.id.s3_serverencryptioncustom_checkbox);
		// val now holds the custom key extra; the initialization block at the end of this method
		// relies on this reassignment.
		val = i.getStringExtra("expert.encryption.custom");
		this.settings.put("expert.encryption.custom", val);
		// The box starts unticked and is ticked again below only when a stored key exists.
		encryptionCustomBox.setChecked(false);

		EditText encryptionCustomText = (EditText) this.findViewById(R.id.s3_serverencryptioncustom_value);
		if (encryptionCustomText != null)
		{
			encryptionCustomText.addTextChangedListener(new TextWatcher()
			{
				private KeyCodec codec = new KeyCodec();

				public void beforeTextChanged(CharSequence s, int start, int count, int after)
				{

				}

				public void onTextChanged(CharSequence s, int start, int before, int count)
				{

				}

				// Every edit first unticks the custom box, then ticks it only if the codec turns
				// the text into exactly 32 bytes (256 bits). A valid key also unticks the plain
				// AES256 box. Text the codec rejects with an exception leaves the box unticked.
				public void afterTextChanged(Editable s)
				{
					if (TextUtils.isEmpty(s))
					{
						encryptionCustomBox.setChecked(false);
					}
					else
					{
						encryptionCustomBox.setChecked(false);
						try
						{
							String keyStr = s.toString();
							byte[] keyData = codec.toKeyBytes(keyStr);
							int keyLen = keyData.length * 8;
							if (keyLen == 256)
							{
								encryptionCustomBox.setChecked(true);
								encryptionBox.setChecked(false);
							}
						}
						catch (Exception e)
						{
						}
					}
				}
			});
		}

		// Initialize value
		if (encryptionCustomText != null && val != null && val.length() > 0)
		{
			// The watcher is attached before this setText, so it runs on the stored key; the next
			// line then ticks the box even if that key did not decode to 256 bits.
			encryptionCustomText.setText(val);
			encryptionCustomBox.setChecked(true);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		this.initViews();
	}

	/**
	 * Only the first back event saves. Returning true stops the default handling, which would
	 * finish without setting the result. Repeated back events and other keys go to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// back button
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0)
		{
			this.saveSettings();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * The Up button saves and closes like back; other items go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = true;

		switch (item.getItemId())
		{
		case android.R.id.home:
			this.saveSettings();
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}
		return result;
	}

}
