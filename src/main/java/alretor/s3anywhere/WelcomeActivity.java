/*
 * First-run setup screen with two steps held in a ViewFlipper: sign-in, then choice of a home
 * folder. setupViews loads the stored profile from the "s3anywhere" preferences into the shared
 * settings field, shows the sign-in step and wires every button. Folder pickers report back
 * through onActivityResult, and each result is written into the home field by showHomeChooser.
 * Applying saves that path into the settings, persists them and opens SettingsActivity; skipping
 * opens it without saving. Storage write permission is checked once the views are set up.
 */
package alretor.s3anywhere;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.MediaStoreUtil;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.media.MediaScanHelper;
import alretor.transfer.client.filechooser.FileEntry;

import java.io.File;
import java.net.URI;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;

/**
 * Welcome Activity
 *
 */
public class WelcomeActivity extends Activity {
	private static final String TAG = WelcomeActivity.class.getName();
	
	private ArrayAdapter<CharSequence> spinnerAdapter = null;
	private Spinner regionSpinner = null;
	/**
	 * Assigned in loadSettings; showSignInStep and the apply and guest-register listeners read it,
	 * so it must be loaded first.
	 */
	private S3ProfileSettings settings = null;

    /**
     * Logs a denial and asks for write access only when no rationale is due; the answer arrives in
     * onRequestPermissionsResult under request code 999.
     */
    public void checkStoragePermission() {
        int permissionCheck = ContextCompat.checkSelfPermission(WelcomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            Logger.error(TAG, "WRITE_EXTERNAL_STORAGE permission denied");
            if (!ActivityCompat.shouldShowRequestPermissionRationale(WelcomeActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // No explanation needed; request the permission
                String[] permissions = new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                };
                ActivityCompat.requestPermissions(WelcomeActivity.this, permissions, 999);
            }
        }
    }

	/**
	 * The timestamped action_id gives each launch a distinct extra value. Finishing removes this
	 * screen from the back stack.
	 */
	public void openSettings() {
		Intent openIntent = new Intent();
		openIntent.setClass(this, SettingsActivity.class);
		openIntent.putExtra("action_id", "none-" + System.currentTimeMillis());
		startActivity(openIntent);
		this.finish();
	}

	protected void loadSettings() {
		this.settings = new S3ProfileSettings();
		// Mode 0 is MODE_PRIVATE; the same preference file is used throughout this class.
		this.settings.load(this.getSharedPreferences("s3anywhere", 0));
		showHomeChooser(settings.getHomeDir());
	}

	private FileEntry showHomeChooser(String selectedPath) {
		// Fills the home path field and its label from the given path. An empty string is used by
		// the clean button to clear the choice.
		return AppUtils.applyPathView(selectedPath, this, this.findViewById(R.id.welcome_home_value_id), this.findViewById(R.id.welcome_home_value_label_id), false);
	}

	private void showHomeStep() {
		TextView title = (TextView) this.findViewById(R.id.welcome_title_textview_location_id);
		title.setText(getString(R.string.options_homedir_welcome_label));
		TextView linkLabel = (TextView) this.findViewById(R.id.welcome_home_label_id);
		linkLabel.setText(R.string.options_homedir_label);
		Button externalBrowseButton = (Button) this.findViewById(R.id.welcome_home_browserexternal_button_id);
		externalBrowseButton.setText(R.string.options_homedir_browseexternal_button);
		Button internalBrowseButton = (Button) this.findViewById(R.id.welcome_home_browserinternal_button_id);
		internalBrowseButton.setText(R.string.sync_settings_localdir_browse_button);
		Button applyButton = (Button) this.findViewById(R.id.welcome_home_apply_button_id);
		applyButton.setText(R.string.options_apply_button);
		Button skipButton = (Button) this.findViewById(R.id.welcome_skip_overall_home_button_id);
		skipButton.setText(R.string.options_signin_overall_skip_button);		
		// Change view
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.welcome_viewflipper_id);
		// Selecting by the child's index keeps this working if the flipper's child order changes.
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.welcome_viewflipper_location_id)));
	}

	private void proceedAsGuest(boolean welcomeMode) {
	}

	/**
	 * Removes the first stored profile whose alias contains "guest", in any case; any later
	 * matches are kept.
	 */
	private void clearGuestAccount() {
		S3ProfileSettings guestSettings = new S3ProfileSettings();
		guestSettings.load(getSharedPreferences("s3anywhere", 0));
		List<String> aliases = guestSettings.getAliases();
		for (int k = 0; k < aliases.size(); k++) {
			String alias = aliases.get(k);
			// Locale.US keeps the lowercase check independent of the device language, where a
			// locale such as Turkish maps "I" differently.
			if (alias.toLowerCase(Locale.US).indexOf("guest") != -1) {
				// Remove
				guestSettings.load(getSharedPreferences("s3anywhere", 0), alias);
				guestSettings.remove(getSharedPreferences("s3anywhere", 0), false, this);
				break;
			}
		}
	}

	private void showSignInStep() {
		TextView resetLabel = (TextView) this.findViewById(R.id.welcome_signin_resetpassword_id);
		// Only shown and wired when the layout provides the reset-password label.
		if (resetLabel != null) {
			resetLabel.setVisibility(View.VISIBLE);
			resetLabel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {					
					try {
						AppUtils.showWebDialog("https://www.files-portal.example/Home/AccountLogin/tabid/199/ctl/SendPassword/Default.aspx?returnurl=%2f", getString(R.string.options_signin_overall_popup_title_resetpassword), getString(R.string.tip_exit_label), WelcomeActivity.this); 
					} catch (Exception e) {
						Logger.error(TAG, e.getMessage(), e);
					}
				}
			});
		}
		TextView signinTitle = (TextView) this.findViewById(R.id.welcome_title_textview_id);
		String label = getString(R.string.options_signin_overall_title_plain_link);
		String logout_message = getString(R.string.options_signin_overall_title_plain);
		// The register label is linked inside the formatted title, and the target site URL depends
		// on the stored language.
		AppUtils.linkify(signinTitle, MessageFormat.format(logout_message, label), label, AppUtils.getSiteUrl(settings.getLanguage()), 
				getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), this);
		
		TextView emailLabel = (TextView) this.findViewById(R.id.welcome_email_label_id);
		emailLabel.setText(R.string.options_login_overall_label);
		TextView passwordLabel = (TextView) this.findViewById(R.id.welcome_password_label_id);
		passwordLabel.setText(R.string.options_password_overall_label);
		EditText emailValue = (EditText) this.findViewById(R.id.welcome_login_overall_value_id);
		emailValue.setHint(R.string.options_login_overall_value_hint);		
		EditText passwordValue = (EditText) this.findViewById(R.id.welcome_password_overall_value_id);
		passwordValue.setHint(R.string.options_password_overall_value_hint);
		Button signinButton = (Button) this.findViewById(R.id.welcome_signin_overall_button_id);
		signinButton.setText(R.string.options_signin_overall_button);
		Button skipButton = (Button) this.findViewById(R.id.welcome_skip_overall_button_id);
		skipButton.setText(R.string.options_signin_overall_skip_button);
		// Change view
		ViewFlipper viewFlipper = (ViewFlipper) findViewById(R.id.welcome_viewflipper_id);
		viewFlipper.setDisplayedChild(viewFlipper.indexOfChild(findViewById(R.id.welcome_viewflipper_signin_id)));
	}

	private void saveSelectedRegion() {
		if (spinnerAdapter != null) {
			// The spinner position indexes S3ProfileSettings.languages, so the spinner entries
			// must follow the same order.
			String langKey = S3ProfileSettings.languages.get(regionSpinner.getSelectedItemPosition());
			if (langKey != null) {
				this.settings.setLanguage(langKey);
				// The locale is applied right away, so the sign-in step re-shown after this uses
				// the new language.
				AppUtils.setLocale(this, settings.getLanguage());
			}
		}
	}

	protected void saveSettings() {
		// Guards calls made before loadSettings has run.
		if (settings != null) {
			this.settings.save(this.getSharedPreferences("s3anywhere", 0));
		}
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(TAG, "onActivityResult: " + requestCode + ":" + resultCode);
		// Home Local choosen
		if (requestCode == 13) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				String mimeType = data.getType();
				Logger.info(TAG, "Local pick completed: " + uri + " " + mimeType);
				if (uri == null) {
					return;
				}
				// Apply selection
				String selectedUri = uri.toString();
				if (selectedUri.toLowerCase().startsWith("file://")) {
					File f = new File(URI.create(selectedUri));
					selectedUri = f.getAbsolutePath();
				}
				showHomeChooser(selectedUri);
			} else {
				Logger.info(TAG, "Back from localdir pick with cancel status");
			}
			return;	
		}
		// Home external Local choosen
		if (requestCode == 14) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				Logger.info(TAG, "External pick completed: " + uri);
				// On API 21 and later the chosen tree URI is passed to
				// MediaStoreUtil.persistUriPermission before it is stored as the home path.
				if (MediaScanHelper.sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
					MediaStoreUtil.persistUriPermission(this, uri);
				}
				String selectedUri = uri.toString();
				showHomeChooser(selectedUri);
			} else {
				Logger.info(TAG, "Back from externaldir pick with cancel status");
			}
			return;
		}
	}

	/**
	 * Setup views
	 */
	public void setupViews() {
		// Replaces the whole content view, so every listener below has to be wired again after
		// each call.
		setContentView(R.layout.welcome);
		if (this.getActionBar() != null) {
			this.getActionBar().hide();
		}
		this.findViewById(R.id.welcome_signin_guest_row_id);
        // Open register page if requested
        if (getIntent() != null) {
            String open_register = getIntent().getStringExtra("open_register");
            // With open_register set to "true", any guest profile is removed before the
            // registration page opens.
            if (open_register != null && open_register.equalsIgnoreCase("true")) {
                clearGuestAccount();
                AppUtils.showWebDialog(AppUtils.getSiteUrl(""), getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), this); 
            }
        }
        // Load settings
		loadSettings();
		showSignInStep();
		// Next saves the chosen region first, so the sign-in step is redrawn in the chosen
		// language.
		this.findViewById(R.id.welcome_next_overall_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				saveSelectedRegion();
				showSignInStep();
			}
		});
		// Skipping sign-in moves straight on to the home folder step.
		this.findViewById(R.id.welcome_skip_overall_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showHomeStep();
			}
		});
		this.findViewById(R.id.welcome_signin_guest_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
				builder.setMessage(getString(R.string.options_signin_welcome_guest_message));
				// The register choice opens the site for the stored language. The proceed choice
				// calls proceedAsGuest with welcome mode on.
				builder.setNegativeButton(R.string.options_signin_welcome_guest_register,  new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Navigate to register
						AppUtils.showWebDialog(AppUtils.getSiteUrl(settings.getLanguage()), getString(R.string.options_signin_overall_title_register), getString(R.string.tip_exit_label), WelcomeActivity.this);
					}
				});
				builder.setPositiveButton(R.string.options_signin_welcome_guest_proceed, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						proceedAsGuest(true);
					}
				});
				builder.show();
			}
		});
		// Browser Internal button
		final View browserInternalChooser = this.findViewById(R.id.welcome_home_browserinternal_button_id);
		browserInternalChooser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Show
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_PICK);
				// Starts the picker at /mnt with a directory MIME type, and setClassName routes it
				// to PickFileChooserActivity. The result returns under code 13.
				intent.setDataAndType(Uri.fromFile(new File("/mnt")), "vnd.android.cursor.dir/alretor.andexplorer.directory");
				intent.putExtra("explorer_title", getString(R.string.options_homedir_title));
				// Set background
				intent.putExtra("browser_list_background_color", "99000000");
				// Start
				intent.setClassName(WelcomeActivity.this, PickFileChooserActivity.class.getName());
				// Show
				startActivityForResult(intent, 13);
			}
		});
		// Browser External button
		final View browserExternalChooser = this.findViewById(R.id.welcome_home_browserexternal_button_id);
		browserExternalChooser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Opens the system document-tree picker; the result returns under code 14.
				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				startActivityForResult(intent, 14);
			}
		});
		// The external picker is hidden by default and shown only when AppUtils.supportsSaf allows
		// it. When it is shown, the internal button is relabeled so the two buttons can be told
		// apart.
		browserExternalChooser.setVisibility(View.GONE);
		if (AppUtils.supportsSaf(this)) {
			// Storage access Framework
			browserExternalChooser.setVisibility(View.VISIBLE);
			((Button) browserInternalChooser).setText(R.string.options_homedir_browseinternal_button);
		}
		// Clean button
		final View cleanChooser = this.findViewById(R.id.welcome_home_clean_button_id);
		cleanChooser.setClickable(true);
		cleanChooser.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				// An empty path clears the home field.
				showHomeChooser("");
			}
		});
		// Apply button
		this.findViewById(R.id.welcome_home_apply_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Apply settings
				EditText homedir = (EditText) findViewById(R.id.welcome_home_value_id);
				// Reads the field rather than a stored value, so manual edits are applied too. The
				// path goes into settings and is saved before SettingsActivity opens.
				String selectedPath = homedir.getText().toString();
				AppUtils.setPath(selectedPath, settings);
				saveSettings();
				// Next settings step
				openSettings();
			}
		});
		this.findViewById(R.id.welcome_skip_overall_home_button_id).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Next
				openSettings();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		// Setup
		setupViews();
        // Runs after setupViews, so the permission prompt appears over the built screen.
        checkStoragePermission();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case 999:
				// grantResults may be empty if the request was interrupted, which is treated as a
				// denial and shows the toast.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Logger.info(TAG, "WRITE_EXTERNAL_STORAGE permission allowed");
				} else {
					Logger.info(TAG, "WRITE_EXTERNAL_STORAGE permission still denied");
					Toast.makeText(this, getString(R.string.permissions_write_required), Toast.LENGTH_LONG).show();
				}
				break;
		}
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Logger.debug(TAG, "onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}

	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
	}

	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
	}

}
