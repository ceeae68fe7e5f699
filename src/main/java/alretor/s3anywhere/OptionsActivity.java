/*
 * Shows and edits the app-wide preferences kept in the private "s3anywhere" SharedPreferences
 * file, on a general tab and an advanced tab. onCreate calls initLayout, which wires the buttons
 * and spinners and then calls populateControls; populateControls loads a fresh S3ProfileSettings
 * and copies its values into the views. applyAndFinish, or the matching menu item, reads the views
 * back through saveSettings and writes them with persistSettings. The installer, the settings
 * import and export pickers and the home directory pickers are all started with
 * startActivityForResult, and onActivityResult dispatches on request codes 10 to 14. Deletion and
 * download work runs on background threads and hands its results back to the UI thread through a
 * Handler or a view post.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import app.crypto.AppUtils;
import app.crypto.Logger;
import app.crypto.MediaStoreUtil;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.media.MediaScanHelper;
import alretor.transfer.client.filechooser.ChooserState;
import alretor.transfer.client.filechooser.FileEntry;

/**
 * Options activity implementation.
 */
public class OptionsActivity extends Activity {

	/**
	 * Tag name.
	 */
	private static final String TAG = OptionsActivity.class.getName();

	/**
	 * Settings.
	 */
	private S3ProfileSettings settings = null;

	/**
	 * Font scale adapter
	 */
	private ArrayAdapter<CharSequence> fontScaleAdapter = null;

	/**
	 * Font scale spinner
	 */
	private Spinner fontScaleSpinner = null;

	/**
	 * Layout adapter
	 */
	private ArrayAdapter<CharSequence> layoutAdapter = null;

	/**
	 * Layout spinner
	 */
	private Spinner layoutSpinner = null;

	/**
	 * Synchronization report adapter.
	 */
	private ArrayAdapter<CharSequence> syncReportAdapter = null;

	/**
	 * Synchronization report spinner.
	 */
	private Spinner syncReportSpinner = null;

	/**
	 * Synchronization compare adapter.
	 */
	private ArrayAdapter<CharSequence> syncCompareAdapter = null;

	/**
	 * Synchronization compare spinner.
	 */
	private Spinner syncCompareSpinner = null;

	/**
	 * Transfer WakeLock spinner.
	 */
	private Spinner wakeLockSpinner = null;

	/**
	 * Transfer WakeLock adapter.
	 */
	private ArrayAdapter<CharSequence> wakeLockAdapter = null;

	/**
	 * Language adapter.
	 */
	private ArrayAdapter<CharSequence> languageAdapter = null;

	/**
	 * Language spinner.
	 */
	private Spinner languageSpinner = null;

	/**
	 * Browser open mode spinner.
	 */
	private Spinner conflictSpinner = null;

	/**
	 * Browser open mode adapter.
	 */
	private ArrayAdapter<CharSequence> conflictAdapter = null;

	/**
	 * Activation text view.
	 */
	private TextView activateInfoLabel = null;

	/**
	 * Support UID text view.
	 */
	private TextView supportUidLabel = null;

	/**
	 * Mode button.
	 */
	private Button modeButton = null;

	/**
	 * Mode information label.
	 */
	private TextView modeInfoLabel = null;

	/**
	 * Activation code.
	 */
	private String activationCode = null;

	/**
	 * Utilities class.
	 */
	private AppUtils license = null;

	/**
	 * Apply a folder path to the home directory views.
	 * 
	 * @param uriPath
	 *            URI path
	 */
	private FileEntry getFolderInfo(String uriPath) {
		// Passes both the path edit view and its label to AppUtils.applyPathView, so one call
		// updates the whole home directory display; the returned FileEntry is the resolved folder.
		// Callers pass one of four things: a stored path, a file path from the internal picker, a
		// tree URI string from the system picker, or "" to clear the field.
		View editView = findViewById(R.id.options_homedir_path_id);
		return AppUtils.applyPathView(uriPath, this, editView, findViewById(R.id.options_homedir_path_label_id), false);
	}

	/**
	 * Clear cache.
	 */
	public static synchronized void clearCache(Context context, S3ProfileSettings settings) {
		// Because the method is static synchronized, calls made from different worker threads run
		// one after another on the class lock; the deletion itself is done by
		// AppUtils.deleteCache.
		AppUtils.deleteCache();
	}

	/**
	 * Save settings.
	 */
	public void saveSettings() {
		// Does nothing until populateControls has created settings. Each control is copied into
		// the settings object, and nothing is written to storage until the single persistSettings
		// call at the end.
		if (settings != null) {
			// Home directory
			EditText homedir = (EditText) findViewById(R.id.options_homedir_path_id);
			// The raw text of the field is handed to AppUtils.setPath together with settings;
			// after the clear button this text is "".
			AppUtils.setPath(homedir.getText().toString(), settings);
			CheckBox hiddenfile = (CheckBox) findViewById(R.id.options_hiddenfile_checkbox_id);
			// Booleans are stored as the strings "true" and "false"; populateControls reads them
			// back by treating any value other than a case-insensitive "false" as checked.
			if (hiddenfile.isChecked()) {
				settings.setHiddenFile("true");
			} else {
				settings.setHiddenFile("false");
			}

			// Case extension
			CheckBox cpextensionCheckBox = (CheckBox) findViewById(R.id.options_cpextension_checkbox_id);
			if (cpextensionCheckBox.isChecked()) {
				settings.setCpExtension("true");
			} else {
				settings.setCpExtension("false");
			}

			// Overall tips support check box
			CheckBox tipCheckBox = (CheckBox) findViewById(R.id.options_tip_checkbox_id);
			if (tipCheckBox.isChecked()) {
				settings.setTip("true");
			} else {
				settings.setTip("false");
			}

			// Overall notification check box
			String notificationOriginal = settings.getNotificationOverall();
			CheckBox overallCheckBox = (CheckBox) findViewById(R.id.options_notificationoverall_checkbox_id);
			// The topic subscribe or unsubscribe call runs on every save, not only when the box
			// was toggled, so it reasserts the current state each time.
			if (overallCheckBox.isChecked()) {
				settings.setNotificationOverall("true");
				AppUtils.subscribeTopic();
			} else {
				settings.setNotificationOverall("false");
				AppUtils.unsubscribeTopic();
			}
			if (!settings.getNotificationOverall().equalsIgnoreCase(notificationOriginal)) {
				// No action on change
			}

			// Advanced notification check box
			String advancedOriginal = settings.getNotificationAll();
			CheckBox advancedCheckBox = (CheckBox) findViewById(R.id.options_notificationall_checkbox_id);
			if (advancedCheckBox.isChecked()) {
				settings.setNotificationAll("true");
			} else {
				settings.setNotificationAll("false");
			}
			if (!settings.getNotificationAll().equalsIgnoreCase(advancedOriginal)) {
				// No action on change
			}

			// Save complementary settings
			String fontScaleKey = String.valueOf(layoutSpinner.getSelectedItemPosition());
			settings.setLayout(fontScaleKey);

			// Unlike the layout, the font scale is stored as the text of the selected item, and
			// populateControls restores it by searching the adapter for an entry with equal text.
			String LOCALDIR_TEXT = (String) fontScaleSpinner.getSelectedItem();
			settings.setFontScale(LOCALDIR_TEXT);

			// Synchronization report
			String keyValue = null;
			// reportModes maps a spinner position to the stored key. A position with no entry in
			// the map yields null, which leaves the saved report mode unchanged.
			keyValue = S3ProfileSettings.reportModes.get(syncReportSpinner.getSelectedItemPosition());
			if (keyValue != null) {
				settings.setSyncReport(keyValue);
			}

			// Synchronization compare
			if (syncCompareAdapter != null) {
				// The same position-to-key lookup is used here with criteriaModes; the adapter
				// null check limits this to a spinner that initLayout has built.
				keyValue = S3ProfileSettings.criteriaModes.get(syncCompareSpinner.getSelectedItemPosition());
				if (keyValue != null) {
					settings.setSyncCriteria(keyValue);
				}
			}

			// Open with
			if (conflictAdapter != null) {
				keyValue = S3ProfileSettings.browserModes.get(conflictSpinner.getSelectedItemPosition());
				if (keyValue != null) {
					settings.setSafOpenMode(keyValue);
				}
			}

			// Language
			if (languageAdapter != null) {
				keyValue = S3ProfileSettings.languages.get(languageSpinner.getSelectedItemPosition());
				if (keyValue != null) {
					settings.setLanguage(keyValue);
					// The locale is applied at once through AppUtils.setLocale, using the value
					// just stored, rather than waiting for the next start.
					AppUtils.setLocale(this, settings.getLanguage());
				}
			}

			// Transfer wake lock
			keyValue = String.valueOf(wakeLockSpinner.getSelectedItemPosition());
			settings.setTransferWakelock(keyValue);

			// Persist settings
			persistSettings();
		}
	}

	/**
	 * Alert.
	 * 
	 * @param title
	 *            alert title
	 * @param msg
	 *            alert message
	 */
	protected void showAlert(String title, String msg) {
		// A plain one-button alert used for every error message in this class; the OK handler is
		// empty because the dialog closes itself.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(msg);
		builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Nothing to do
			}
		});
		builder.show();
	}

	/**
	 * Apply and finish.
	 */
	protected void applyAndFinish() {
		// Check for home directory modification
		EditText homedir = (EditText) findViewById(R.id.options_homedir_path_id);
		// Works out whether the home directory changed before anything is saved, because saving
		// overwrites the stored value that the comparison reads.
		final String newHomeDirPath = homedir.getText().toString();
		String currentHomeDirPath = settings.getHomeDir();
		// An empty or missing stored home directory counts as the external storage root, so a
		// field showing that same root is treated as unchanged. When external storage is also
		// null, no comparison happens and the settings are simply saved.
		if (currentHomeDirPath == null || currentHomeDirPath.length() == 0) {
			File cacheDir = AppUtils.getExternalStorage();
			if (cacheDir != null) {
				currentHomeDirPath = cacheDir.getAbsolutePath();
			}
		}
		// The relocation dialog appears only when both paths are known, they differ as strings, at
		// least one alias exists and both paths resolve to a FileEntry. For example, moving from
		// "/storage/emulated/0" to "/storage/emulated/0/Docs" with three aliases opens the dialog,
		// while the same move with no aliases just saves and closes.
		if (newHomeDirPath != null && currentHomeDirPath != null && !currentHomeDirPath.equals(newHomeDirPath) && settings.getAliases().size() > 0) {
			final FileEntry currentDirEntry = AppUtils.applyPathView(currentHomeDirPath, this, null, null, false);
			final FileEntry newDirEntry = AppUtils.applyPathView(newHomeDirPath, this, null, null, false);
			if (currentDirEntry != null && newDirEntry != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(this.getString(R.string.options_homedir_popup_title));
				String msg = MessageFormat.format(this.getString(R.string.options_homedir_popup_label), new Object[] { currentDirEntry.toPATH(), newDirEntry.toPATH() });
				builder.setMessage(msg);
				builder.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						// saveSettings runs first so the new home directory is already in settings
						// when relocateLocalDirs is called. relocateLocalDirs gets the preferences
						// file and both entries, and its returned count of moved folders goes into
						// the toast.
						saveSettings();
						if (settings != null) {
							SharedPreferences pref = getSharedPreferences("s3anywhere", MODE_PRIVATE);
							int migrated = settings.relocateLocalDirs(pref, currentDirEntry, newDirEntry, OptionsActivity.this);
							String msg = MessageFormat.format(OptionsActivity.this.getString(R.string.options_homedir_completed_label), new Object[] { String.valueOf(migrated) });
							Toast.makeText(OptionsActivity.this, msg, Toast.LENGTH_LONG).show();
						}
						setResult(Activity.RESULT_OK);
						closeOptions();
					}
				});
				// Cancel still saves the settings and closes with RESULT_OK; only the folder
				// relocation is skipped.
				builder.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int whichButton) {
						saveSettings();
						setResult(Activity.RESULT_OK);
						closeOptions();
					}
				});
				builder.show();
				// Returning here stops the plain save below from running now; the dialog buttons
				// finish the work later.
				return;
			}
		}
		saveSettings();
		setResult(Activity.RESULT_OK);
		closeOptions();
	}

	/**
	 * Close options.
	 */
	public void closeOptions() {
		finish();
	}

	/**
	 * Show activate dialog.
	 */
	protected void showActivateDialog() {
		// Reuses the single-text dialog layout. The edit field starts with the last code entered
		// or the session key found by refreshModeInfo, and null is turned into "" first.
		LayoutInflater inflater = LayoutInflater.from(OptionsActivity.this);
		View dialogView = inflater.inflate(R.layout.singletext_dialog, null);
		TextView dialogLabel = (TextView) dialogView.findViewById(R.id.dialog_text);
		dialogLabel.setText(this.getString(R.string.options_activate_popup_label));
		final EditText dialogEdit = (EditText) dialogView.findViewById(R.id.dialog_edit);
		if (activationCode == null) {
			activationCode = "";
		}
		dialogEdit.setText(activationCode);
		dialogEdit.setHint(R.string.options_activate_popup_hint);
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		alertDialog.setTitle(this.getString(R.string.options_activate_popup_title));
		alertDialog.setView(dialogView);
		alertDialog.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				// The entered code is kept in activationCode even when it is rejected, so
				// reopening the dialog shows it again.
				activationCode = dialogEdit.getText().toString();
				if (activationCode != null && activationCode.length() > 0) {
					try {
						// The code is wrapped in braces and resolved through resolvePlaceholder,
						// and the result is accepted only when isValidEmail returns true. Any
						// exception thrown along the way is reported as a syntax error instead of
						// escaping the click handler.
						String key = license.resolvePlaceholder("{" + activationCode + "}");
						Logger.debug(TAG, "Key decoded");
						if (license.isValidEmail(key)) {
							// On acceptance the code as typed, not the resolved value, is stored
							// with setKeylck and persisted at once, without waiting for the Apply
							// button.
							settings.setKeylck(activationCode);
							persistSettings();
							((TextView) findViewById(R.id.options_activate_info_label_id)).setText(activationCode);
							// The isSigned result chooses the follow-up: when it is true the
							// dialog only confirms, otherwise it announces a download that starts
							// when OK is pressed.
							final boolean isSigned = license.isSigned(OptionsActivity.this, true);
							AlertDialog.Builder activatedDialog = new AlertDialog.Builder(OptionsActivity.this);
							activatedDialog.setTitle(R.string.options_activate_popup_title);
							if (isSigned) {
								activatedDialog.setMessage(R.string.options_activate_popup_success_label);
							} else {
								activatedDialog.setMessage(R.string.options_activate_popup_success_download_label);
							}
							activatedDialog.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int whichButton) {
									// Start download if applicable
									if (!isSigned) {
										// downloadProApk does network and file I/O, so it runs on
										// a new thread; it reports failures through runnables
										// posted to a view.
										new Thread() {
											public void run() {
												downloadProApk();
											}
										}.start();
									}
								}
							});
							activatedDialog.show();
						} else {
							showAlert(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), MessageFormat.format(OptionsActivity.this.getString(R.string.options_activate_popup_error_invalid_label), new Object[] { "support@vendor.example" }));
						}
					} catch (Exception ex) {
						Logger.error(TAG, ex.getMessage());
						showAlert(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), OptionsActivity.this.getString(R.string.options_activate_popup_error_syntax_label));
					}
				} else {
					// Empty input never reaches the resolver; it gets its own error message.
					showAlert(OptionsActivity.this.getString(R.string.options_activate_popup_error_title), OptionsActivity.this.getString(R.string.options_activate_popup_error_empty_label));
				}
			}
		});
		alertDialog.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				;
			}
		});
		alertDialog.show();
	}

	/**
	 * Show delete dialog.
	 */
	protected void showDeleteDialog() {
		// Offers three choices: OK wipes all stored settings, the session listings and the cache;
		// the neutral button clears only the cache; Cancel does nothing. Both clearing paths close
		// the activity with RESULT_OK when they finish.
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle(getString(R.string.options_delete_label));
		b.setMessage(getString(R.string.options_delete_info_label));
		b.setPositiveButton(R.string.settings_ok_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				if (settings != null) {
					// The Handler is created here on the UI thread. The runnable posted to it from
					// the worker thread below therefore runs back on the UI thread, where
					// dismissing the dialog and finishing the activity must happen.
					final Handler handler = new Handler();
					final ProgressDialog progress = new ProgressDialog(OptionsActivity.this);
					progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					progress.setMessage(OptionsActivity.this.getString(R.string.settings_remove_progress));
					progress.show();

					new Thread() {
						public void run() {
							// Clearing the preferences, the chooser listings and the cache all run
							// on the worker thread while the spinner dialog is showing.
							SharedPreferences pref = getSharedPreferences("s3anywhere", MODE_PRIVATE);
							settings.clear(pref);

							// Clear session and repository listings
							ChooserState.getInstance().clearListings();

							// Clear cache
							AppUtils.deleteCache();

							// Closing dialog and activity
							handler.post(new Runnable() {
								public void run() {
									// The isShowing check stops dismiss from being called on a
									// dialog that is no longer displayed.
									if (progress != null && progress.isShowing()) {
										progress.dismiss();
									}
									setResult(Activity.RESULT_OK);
									closeOptions();
								}
							});
						}
					}.start();
				}
			}
		});

		b.setNeutralButton(R.string.options_cache_clean_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				// Follows the same pattern as the full delete, but only clearCache runs, so the
				// stored settings are kept.
				final Handler handler = new Handler();
				final ProgressDialog progress = new ProgressDialog(OptionsActivity.this);
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progress.setMessage(OptionsActivity.this.getString(R.string.settings_remove_progress));
				progress.show();

				new Thread() {
					public void run() {
						clearCache(OptionsActivity.this, settings);

						// Closing dialog and activity
						handler.post(new Runnable() {
							public void run() {
								if (progress != null && progress.isShowing()) {
									progress.dismiss();
								}
								setResult(Activity.RESULT_OK);
								closeOptions();
							}
						});
					}
				}.start();
			}
		});

		b.setNegativeButton(R.string.settings_cancel_button, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int whichButton) {
				;
			}
		});
		b.show();
		return;
	}

	/**
	 * Download PRO APK.
	 */
	@SuppressWarnings({ "deprecation", "resource" })
	protected void downloadProApk() {
		// Checks isSigned again, this time with false as its second argument, and downloads
		// nothing when it reports true.
		if (!license.isSigned(OptionsActivity.this, false)) {
			boolean download = false;
			DefaultHttpClient client = license.createHttpClient();
			HttpGet get = null;
			FileOutputStream fos = null;
			InputStream is = null;
			// The response body is copied in 8 KB chunks into a file in the app's files directory.
			// The file is opened with MODE_WORLD_READABLE, so processes outside the app, such as
			// the package installer, can read it.
			byte[] buffer = new byte[8192];
			int read = 0;
			try {
				get = license.buildGet(license.buildRequestUrl("fileid=s3anywherepro", OptionsActivity.this, "/services/s3anywhere/download.php"));
				HttpResponse response = client.execute(get);
				// Any status other than 200 becomes an exception carrying the status line, so it
				// takes the same error path as a network failure. A 200 reply with no entity
				// leaves download false and ends without any message.
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					if (response.getEntity() != null) {
						is = response.getEntity().getContent();
						fos = openFileOutput("S3AnywherePro.apk", Context.MODE_WORLD_READABLE);
						while ((read = is.read(buffer)) != -1) {
							fos.write(buffer, 0, read);
						}
						download = true;
					}
				} else {
					throw new Exception(response.getStatusLine().toString());
				}
			} catch (Exception ex) {
				Logger.error(TAG, ex.getMessage(), ex);
				// Aborts the request to release its connection before the error is shown through
				// handlerPost.
				if (get != null) {
					get.abort();
				}
				handlerPost(ex);
			} finally {
				// Both streams are closed whether or not the copy finished, and a failure to close
				// is only logged.
				if (is != null) {
					try {
						is.close();
					} catch (IOException ex) {
						Logger.error(TAG, ex.getMessage(), ex);
					}
				}
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException ex) {
						Logger.error(TAG, ex.getMessage(), ex);
					}
				}
			}
			// Installation starts only after the finally block has closed the output stream, so
			// the installer reads the complete file.
			if (download) {
				try {
					String path = getFilesDir().getAbsolutePath();
					if (path != null) {
						// Adds a separator when the files directory path lacks one; for example,
						// ".../files" becomes ".../files/" before "S3AnywherePro.apk" is appended.
						if (!path.endsWith(File.separator)) {
							path += File.separator;
						}
						Intent intent = new Intent();
						intent.setAction(android.content.Intent.ACTION_VIEW);
						File file = new File(path + "S3AnywherePro.apk");
						// Check file availability
						if (!file.exists()) {
							throw new Exception("File not found");
						}
						intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
						// Request code 10 brings control back to onActivityResult, which deletes
						// the downloaded file and refreshes the mode display.
						startActivityForResult(intent, 10);
					}
				} catch (Exception ex) {
					Logger.error(TAG, ex.getMessage(), ex);
					handlerPostInstall(ex);
				}
			}
		}
	}

	/**
	 * Show the download error on the UI thread.
	 * 
	 * @param ex
	 *            exception.
	 */
	private void handlerPost(final Exception ex) {
		// Called from the download thread, so the alert is posted to activateInfoLabel and runs on
		// the UI thread. activateInfoLabel is assigned by refreshModeInfo during initLayout,
		// before any download can start.
		activateInfoLabel.post(new Runnable() {
			public void run() {
				showAlert(OptionsActivity.this.getString(R.string.options_activate_popup_error_title),
						MessageFormat.format(OptionsActivity.this.getString(R.string.options_activate_popup_error_download_label), new Object[] { ex.getMessage() }));
			}
		});
	}

	/**
	 * Show the install error on the UI thread.
	 * 
	 * @param ex
	 *            exception.
	 */
	private void handlerPostInstall(final Exception ex) {
		// Works like handlerPost but uses the install error message; it is called when the file is
		// not found or starting the installer throws.
		activateInfoLabel.post(new Runnable() {
			public void run() {
				showAlert(OptionsActivity.this.getString(R.string.options_activate_popup_error_title),
						MessageFormat.format(OptionsActivity.this.getString(R.string.options_activate_popup_error_install_label), new Object[] { ex.getMessage() }));
			}
		});
	}

	/**
	 * Populate child controls.
	 */
	protected void populateControls() {
		// Each call replaces settings with a fresh object loaded from preferences, so any unsaved
		// edits in the views are replaced by the stored values. initLayout triggers this twice:
		// first through refreshModeInfo, before the spinners exist, when the adapter null checks
		// skip every spinner section; then again after all spinners are built.
		settings = new S3ProfileSettings();

		// Load settings from persistence
		SharedPreferences pref = getSharedPreferences("s3anywhere", MODE_PRIVATE);
		settings.load(pref);

		// Home directory
		getFolderInfo(settings.getHomeDir());

		// Hidden file support
		CheckBox hiddenfile = (CheckBox) findViewById(R.id.options_hiddenfile_checkbox_id);
		// Any stored value other than a case-insensitive "false" checks the box, for example
		// "true" or "TRUE"; only null or "false" leave it unchecked.
		if (settings.getHiddenFile() != null && !settings.getHiddenFile().equalsIgnoreCase("false")) {
			hiddenfile.setChecked(true);
		} else {
			hiddenfile.setChecked(false);
		}

		// Case extension
		CheckBox cpextensionCheckBox = (CheckBox) findViewById(R.id.options_cpextension_checkbox_id);
		if (settings.getCpExtension() != null && !settings.getCpExtension().equalsIgnoreCase("false")) {
			cpextensionCheckBox.setChecked(true);
		} else {
			cpextensionCheckBox.setChecked(false);
		}

		// Overall tips support check box
		CheckBox tipCheckBox = (CheckBox) findViewById(R.id.options_tip_checkbox_id);
		if (settings.getTip() != null && !settings.getTip().equalsIgnoreCase("false")) {
			tipCheckBox.setChecked(true);
		} else {
			tipCheckBox.setChecked(false);
		}

		// Overall notification check box
		CheckBox overallCheckBox = (CheckBox) findViewById(R.id.options_notificationoverall_checkbox_id);
		if (settings.getNotificationOverall() != null && !settings.getNotificationOverall().equalsIgnoreCase("false")) {
			overallCheckBox.setChecked(true);
		} else {
			overallCheckBox.setChecked(false);
		}

		// Advanced notification check box
		CheckBox advancedCheckBox = (CheckBox) findViewById(R.id.options_notificationall_checkbox_id);
		if (settings.getNotificationAll() != null && !settings.getNotificationAll().equalsIgnoreCase("false")) {
			advancedCheckBox.setChecked(true);
		} else {
			advancedCheckBox.setChecked(false);
		}

		// Layout
		String x = settings.getLayout();
		if (x != null && layoutAdapter != null) {
			// Position 2 is the fallback when the stored layout is not a number: "abc" selects
			// position 2, while "1" selects position 1.
			int fontScaleKey = 2;
			try {
				fontScaleKey = Integer.parseInt(x);
			} catch (NumberFormatException ex) {
				Logger.debug(TAG, ex.getMessage(), ex);
			}
			layoutSpinner.setSelection(fontScaleKey);
		}

		// Font scale
		String y = settings.getFontScale();
		if (y != null && fontScaleAdapter != null) {
			boolean set = false;
			// Looks for the adapter entry whose text equals the stored value; if none matches,
			// position 1 is selected.
			for (int i = 0; i < fontScaleAdapter.getCount(); i++) {
				String tmp = fontScaleAdapter.getItem(i).toString();
				if (tmp.equals(y)) {
					fontScaleSpinner.setSelection(i);
					set = true;
					break;
				}
			}
			if (!set) {
				fontScaleSpinner.setSelection(1);
			}
		}

		// Synchronization report
		String t = settings.getSyncReport();
		if (t != null && syncReportAdapter != null) {
			boolean set = false;
			// A reverse lookup: the map key whose value equals the stored string becomes the
			// spinner position, which depends on the map keys matching the order of the spinner's
			// array. An unknown stored value falls back to position 0.
			for (int key : S3ProfileSettings.reportModes.keySet()) {
				String value = S3ProfileSettings.reportModes.get(key);
				if (value.equals(t)) {
					syncReportSpinner.setSelection(key);
					set = true;
					break;
				}
			}
			if (!set) {
				syncReportSpinner.setSelection(0);
			}
		}

		// Synchronization compare
		String c = settings.getSyncCriteria();
		if (c != null && syncCompareAdapter != null) {
			boolean set = false;
			for (int key : S3ProfileSettings.criteriaModes.keySet()) {
				String value = S3ProfileSettings.criteriaModes.get(key);
				if (value.equals(c)) {
					syncCompareSpinner.setSelection(key);
					set = true;
					break;
				}
			}
			if (!set) {
				syncCompareSpinner.setSelection(0);
			}
		}

		// Language
		String a = settings.getLanguage();
		if (a != null && languageAdapter != null) {
			boolean set = false;
			for (int key : S3ProfileSettings.languages.keySet()) {
				String value = S3ProfileSettings.languages.get(key);
				if (value.equals(a)) {
					languageSpinner.setSelection(key);
					set = true;
					break;
				}
			}
			if (!set) {
				languageSpinner.setSelection(0);
			}
		}

		// Open in browser
		String o = settings.getSafOpenMode();
		if (o != null && conflictAdapter != null) {
			boolean set = false;
			for (int key : S3ProfileSettings.browserModes.keySet()) {
				String value = S3ProfileSettings.browserModes.get(key);
				if (value.equals(o)) {
					conflictSpinner.setSelection(key);
					set = true;
					break;
				}
			}
			if (!set) {
				conflictSpinner.setSelection(0);
			}
		}

		// Tranfer wake lock
		String w = settings.getTransferWakelock();
		if (w != null && wakeLockAdapter != null) {
			// Uses the same numeric scheme as the layout and selects position 2 when the stored
			// text cannot be parsed.
			int wakeLockKey = 2;
			try {
				wakeLockKey = Integer.parseInt(w);
			} catch (NumberFormatException ex) {
				Logger.debug(TAG, ex.getMessage(), ex);
			}
			wakeLockSpinner.setSelection(wakeLockKey);
		}
	}

	/**
	 * Initialize layout.
	 */
	public void initLayout() {
		// Blur behind the window is requested only when AppUtils.forceLocale is set.
		if (AppUtils.forceLocale) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND, WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		setContentView(R.layout.options);
		if (getActionBar() != null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(true);
		}
		setTitle(R.string.menu_options);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// Stretches the window to the full height of its parent.
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);

		// Tab host content
		TabHost tabs = (TabHost) findViewById(R.id.options_tabhost_id);
		// A TabHost obtained with findViewById needs setup() to be called before the tabs further
		// down can be added.
		tabs.setup();

		// Apply button
		View applyButton1 = findViewById(R.id.options_button_apply);
		View applyButton2 = findViewById(R.id.options_button_apply2);
		// The two apply buttons share one listener, and so do the two cancel buttons; the cancel
		// buttons are then hidden.
		View.OnClickListener applyButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				applyAndFinish();
			}
		};
		applyButton1.setOnClickListener(applyButtonListener);
		applyButton2.setOnClickListener(applyButtonListener);

		// Cancel button
		View cancelButton1 = findViewById(R.id.options_button_back);
		View cancelButton2 = findViewById(R.id.options_button_back2);
		View.OnClickListener cancelButtonListener = new View.OnClickListener() {
			public void onClick(View v) {
				closeOptions();
			}
		};
		cancelButton1.setOnClickListener(cancelButtonListener);
		cancelButton2.setOnClickListener(cancelButtonListener);

		// Hide cancel buttons
		cancelButton1.setVisibility(View.GONE);
		cancelButton2.setVisibility(View.GONE);

		// Info area
		View deleteButton = findViewById(R.id.options_delete_button_id);
		deleteButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showDeleteDialog();
			}
		});

		TextView changesLabel = (TextView) findViewById(R.id.options_changes_info_label_id);
		// The changes label and the changelog dialog both use a version string written into the
		// code.
		changesLabel.setText(MessageFormat.format(this.getString(R.string.options_changes_info_label), new Object[] { "2.7.3" }));
		Button changesButton = (Button) findViewById(R.id.options_changes_button_id);
		changesButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showChangelog();
			}
		});

		modeButton = (Button) findViewById(R.id.options_mode_button_id);
		modeInfoLabel = (TextView) findViewById(R.id.options_mode_info_label_id);
		// refreshModeInfo runs here, before the spinners exist. It also calls populateControls,
		// whose spinner sections skip themselves because their adapters are still null.
		refreshModeInfo();
		// The activation row stays visible only while Logger.enabled is true.
		if (!Logger.enabled) {
			View activate = findViewById(R.id.options_activate_id);
			activate.setVisibility(View.GONE);
		}
		final Button activateButton = (Button) findViewById(R.id.options_activate_button_id);
		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showActivateDialog();
			}
		});
		final Button supportUidButton = (Button) findViewById(R.id.options_support_uid_button_id);
		supportUidButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					String fingerprint = Build.FINGERPRINT;
					// The support mail body is filled with the version string and the device build
					// fingerprint, using "" when the fingerprint is null. If AppUtils.sendEmail
					// throws, a toast shows the error message instead.
					String msg = MessageFormat.format(OptionsActivity.this.getString(R.string.options_support_email_content), new Object[] { "2.7.3", fingerprint == null ? "" : fingerprint });
					AppUtils.sendEmail(OptionsActivity.this, "support@vendor.example", OptionsActivity.this.getString(R.string.options_support_email_subject), msg);
				} catch (Exception ex) {
					Logger.error(TAG, ex.getMessage(), ex);
					Toast.makeText(OptionsActivity.this, MessageFormat.format(OptionsActivity.this.getString(R.string.options_support_error_label), new Object[] { "support@vendor.example" }), Toast.LENGTH_LONG).show();
				}
			}
		});

		// Layout
		layoutSpinner = (Spinner) findViewById(R.id.options_layout);
		// Each spinner takes its entries from a string array resource; the item positions are what
		// saveSettings stores and populateControls restores.
		layoutAdapter = ArrayAdapter.createFromResource(this, R.array.view_layout, android.R.layout.simple_spinner_item);
		layoutAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		layoutSpinner.setAdapter(layoutAdapter);

		// Font scale
		fontScaleSpinner = (Spinner) findViewById(R.id.options_fontscale);
		fontScaleAdapter = ArrayAdapter.createFromResource(this, R.array.font_scale, android.R.layout.simple_spinner_item);
		fontScaleAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		fontScaleSpinner.setAdapter(fontScaleAdapter);

		// Transfer wake lock
		wakeLockSpinner = (Spinner) findViewById(R.id.options_transferwakelock_spinner_id);
		wakeLockAdapter = ArrayAdapter.createFromResource(this, R.array.wake_lock, android.R.layout.simple_spinner_item);
		wakeLockAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		wakeLockSpinner.setAdapter(wakeLockAdapter);

		// Home directory
		final View homedirLink = findViewById(R.id.options_homedir_browseinternal_id);
		// Internal or previous picker selection
		homedirLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent i = new Intent();
				i.setAction(Intent.ACTION_PICK);
				// Starts PickFileChooserActivity in directory mode, rooted at /mnt, with request
				// code 13; the chosen folder comes back in onActivityResult.
				i.setDataAndType(Uri.fromFile(new File("/mnt")), "vnd.android.cursor.dir/alretor.andexplorer.directory");
				i.putExtra("explorer_title", OptionsActivity.this.getString(R.string.options_homedir_title));
				i.putExtra("browser_list_background_color", "99000000");
				i.setClassName(OptionsActivity.this, PickFileChooserActivity.class.getName());
				OptionsActivity.this.startActivityForResult(i, 13);
			}
		});

		// SAF picker selection
		final View homedirExtLink = findViewById(R.id.options_homedir_browseexternal_id);
		homedirExtLink.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The system tree picker uses request code 14. Its button is shown only when
				// AppUtils.supportsSaf returns true, and in that case the internal button gets a
				// label that tells the two apart.
				Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
				OptionsActivity.this.startActivityForResult(i, 14);
			}
		});
		homedirExtLink.setVisibility(View.GONE);
		if (AppUtils.supportsSaf(OptionsActivity.this)) {
			homedirExtLink.setVisibility(View.VISIBLE);
			((Button) homedirLink).setText(R.string.options_homedir_browseinternal_button);
		}

		// Home directory clearer
		View homedirClear = findViewById(R.id.options_homedir_clear_id);
		homedirClear.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Clearing passes "" to getFolderInfo, which empties the field; applyAndFinish
				// treats an empty stored home directory as the external storage root.
				getFolderInfo("");
			}
		});

		// Synchronization report
		syncReportSpinner = (Spinner) findViewById(R.id.sync_report);
		syncReportAdapter = ArrayAdapter.createFromResource(this, R.array.sync_reports, android.R.layout.simple_spinner_item);
		syncReportAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncReportSpinner.setAdapter(syncReportAdapter);

		// Hide SAF open mode row
		findViewById(R.id.options_safopenmode_row_id).setVisibility(View.GONE);

		// Language
		languageSpinner = (Spinner) findViewById(R.id.options_languages_support);
		languageAdapter = ArrayAdapter.createFromResource(this, R.array.languages_supported, android.R.layout.simple_spinner_item);
		languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		languageSpinner.setAdapter(languageAdapter);

		// Synchronization compare
		syncCompareSpinner = (Spinner) findViewById(R.id.sync_compare);
		syncCompareAdapter = ArrayAdapter.createFromResource(this, R.array.sync_compares, android.R.layout.simple_spinner_item);
		syncCompareAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		syncCompareSpinner.setAdapter(syncCompareAdapter);

		// Hide GUI components not available in S3
		findViewById(R.id.s3_customiconsoverall_row_id).setVisibility(View.GONE);
		findViewById(R.id.sync_settings_overall_network_id).setVisibility(View.GONE);
		findViewById(R.id.sync_settings_overall_schedule_id).setVisibility(View.GONE);
		findViewById(R.id.sync_settings_overall_power_id).setVisibility(View.GONE);
		findViewById(R.id.options_forcessl_row_id).setVisibility(View.GONE);
		findViewById(R.id.options_login_overall_id).setVisibility(View.GONE);
		findViewById(R.id.options_password_overall_id).setVisibility(View.GONE);
		findViewById(R.id.options_auth_separator_id).setVisibility(View.GONE);
		findViewById(R.id.options_auth_separator_line_id).setVisibility(View.GONE);
		findViewById(R.id.options_sync_separator_id).setVisibility(View.GONE);
		findViewById(R.id.options_sync_separator_line_id).setVisibility(View.GONE);
		findViewById(R.id.options_misc_separator_id).setVisibility(View.GONE);
		findViewById(R.id.options_misc_separator_line_id).setVisibility(View.GONE);
		findViewById(R.id.options_signin_overall_id).setVisibility(View.GONE);
		findViewById(R.id.s3_notificationall_row_id).setVisibility(View.GONE);
		if (!getIntent().getBooleanExtra("manageicons", false)) {
			findViewById(R.id.s3_manageiconsoverall_row_id).setVisibility(View.GONE);
		}

		// Populate controls
		populateControls();

		// Populate guest label
		if (settings.getAuthLoginOverall().equalsIgnoreCase("guest@repfiles.net")) {
			final TextView guestLabel = (TextView) findViewById(R.id.options_guest_link_id);
			guestLabel.setVisibility(View.VISIBLE);
			String replacement = getString(R.string.options_signin_welcome_guest_register);
			String label = MessageFormat.format(getString(R.string.options_signin_guest_plain), new Object[] { replacement });
			guestLabel.setHighlightColor(0);
			SpannableString ss = new SpannableString(label);
			// The clickable span covers exactly the inserted phrase: it starts where the phrase
			// appears in the formatted label and ends that many characters later.
			// setHighlightColor(0) removes the tap highlight, and LinkMovementMethod lets the span
			// receive clicks.
			final int pos = label.indexOf(replacement);
			ClickableSpan clickableSpan = new ClickableSpan() {
				public void onClick(View widget) {
					Intent result = new Intent();
					result.putExtra("open_register", "true");
					setResult(Activity.RESULT_OK, result);
					closeOptions();
				}
			};
			ss.setSpan(clickableSpan, pos, pos + replacement.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			guestLabel.setText(ss);
			guestLabel.setMovementMethod(LinkMovementMethod.getInstance());
			findViewById(R.id.options_login_overall_value_id).setVisibility(View.GONE);
			findViewById(R.id.options_password_overall_id).setVisibility(View.GONE);
			findViewById(R.id.options_signin_overall_id).setVisibility(View.GONE);
		}

		// Title tab
		TabHost.TabSpec spec = tabs.newTabSpec(getString(R.string.options_general_title_label));
		spec.setContent(R.id.options_general_id);
		spec.setIndicator(getString(R.string.options_general_title_label), getResources().getDrawable(R.drawable.tool32));
		tabs.addTab(spec);

		// Advanced tab
		spec = tabs.newTabSpec(getString(R.string.options_advanced_title_label));
		spec.setContent(R.id.options_advanced_id);
		spec.setIndicator(getString(R.string.options_advanced_title_label), getResources().getDrawable(R.drawable.gears32));
		tabs.addTab(spec);

		tabs.setCurrentTab(0);
	}

	/**
	 * Refresh mode info.
	 * 
	 * @return true if pro mode, false if free mode.
	 */
	protected boolean refreshModeInfo() {
		// Reloads the controls from the stored settings first, so after returning from the
		// installer the views show what is saved.
		populateControls();
		// The mode label and button follow isSigned: when it returns true the button is disabled,
		// otherwise the button opens showModeDialog.
		boolean isPro = license.isSigned(this, true);
		if (isPro) {
			modeInfoLabel.setText(R.string.options_mode_pro_label);
			modeButton.setEnabled(false);
		} else {
			modeInfoLabel.setText(R.string.options_mode_free_label);
			modeButton.setEnabled(true);
			modeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					license.showModeDialog(OptionsActivity.this);
				}
			});
		}
		// activateInfoLabel is looked up here, so handlerPost and handlerPostInstall rely on this
		// method having run at least once.
		activateInfoLabel = (TextView) findViewById(R.id.options_activate_info_label_id);
		// A non-empty session key is both displayed and kept as activationCode, so the activation
		// dialog opens with it filled in.
		String session = license.getSessionKey(this, true);
		if (session != null && session.length() > 0) {
			this.activationCode = session;
			activateInfoLabel.setText(session);
		} else {
			activateInfoLabel.setText(R.string.options_activate_free_label);
		}
		supportUidLabel = (TextView) findViewById(R.id.options_support_uid_info_label_id);
		String userId = license.getUserId(this, true);
		if (userId != null && userId.length() > 0) {
			supportUidLabel.setText(userId);
		} else {
			supportUidLabel.setText(" ");
		}
		// When Logger.enabled is true, the UID label is overwritten with the result of
		// AppUtils.registerFcmToken. String concatenation is used, so a null result shows as
		// "null".
		if (Logger.enabled) {
			supportUidLabel.setText("" + AppUtils.registerFcmToken(this));
		}
		return isPro;
	}

	/**
	 * Persist settings.
	 */
	protected void persistSettings() {
		// Writes the whole settings object to the private "s3anywhere" preferences file; before
		// populateControls has created the object, the call does nothing.
		if (settings != null) {
			SharedPreferences pref = getSharedPreferences("s3anywhere", MODE_PRIVATE);
			settings.save(pref);
		}
	}

	/**
	 * Show changelog.
	 */
	protected void showChangelog() {
		// No dialog appears when loadChangelog returns empty content; otherwise the HTML is shown
		// in a WebView with a transparent background.
		String content = AppUtils.loadChangelog(getAssets(), settings.getLanguage());
		if (content.length() > 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(MessageFormat.format(this.getString(R.string.changelogs_title_label), new Object[] { "BucketAnywhere 2.7.3" }));
			WebView httpView = new WebView(this);
			httpView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
			httpView.loadDataWithBaseURL("http://www.vendor.example", content, "text/html", "UTF-8", "http://www.vendor.example");
			httpView.setClickable(true);
			httpView.setBackgroundColor(0);
			builder.setView(httpView);
			builder.setPositiveButton(R.string.changelogs_exit_label, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					;
				}
			});
			builder.show();
		}
	}

	/**
	 * Activity result management.
	 * 
	 * @param requestCode
	 *            request code
	 * @param resultCode
	 *            result code
	 * @param data
	 *            result data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logger.debug(TAG, "onActivityResult: " + requestCode + ":" + resultCode);
		// Request codes: 10 is the installer, 11 the import file pick, 12 the export file pick, 13
		// the internal folder pick and 14 the system tree pick.
		switch (requestCode) {
		case 10:
			try {
				// The downloaded package is deleted whatever the installer returned.
				// refreshModeInfo then re-reads the mode, which may now be pro, and the return
				// skips the rest of the method.
				deleteFile("S3AnywherePro.apk");
			} catch (Exception ex) {
				Logger.error(TAG, ex.getMessage(), ex);
			}
			refreshModeInfo();
			Logger.info(TAG, resultCode == Activity.RESULT_OK ? "Open completed" : "Back from open");
			return;
		case 11: // Import
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			if (settings != null && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Logger.info(TAG, "Import from file: " + uri);
					String path = uri.toString();
					if (path.toLowerCase().startsWith("file://")) {
						try {
							File file = new File(URI.create(path));
							SharedPreferences pref = getSharedPreferences("s3anywhere", MODE_PRIVATE);
							int count = settings.importSettings(pref, file);
							Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_import_completed_label), new Object[] { String.valueOf(count), file.getName() }), Toast.LENGTH_LONG).show();
						} catch (Exception ee) {
							Logger.debug(TAG, ee.getMessage(), ee);
							Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_import_failed_label), new Object[] { ee.getMessage() }), Toast.LENGTH_LONG).show();
						}
					}

					// Restart to apply settings
					setResult(Activity.RESULT_OK);
					closeOptions();
				}
			}
			Logger.info(TAG, "Import completed");
			break;
		case 12: // Export
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			if (settings != null && data != null) {
				Uri uri = data.getData();
				if (uri != null) {
					Logger.info(TAG, "Export to file: " + uri);
					String path = uri.toString();
					if (path.toLowerCase().startsWith("file://")) {
						try {
							File file = new File(URI.create(path));
							SharedPreferences pref = getSharedPreferences("s3anywhere", MODE_PRIVATE);
							// Export passes the file together with two fixed extra arguments to
							// exportSettings; unlike import, the activity stays open afterwards.
							int count = settings.exportSettings(pref, file, 1, "pwd");
							Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_export_completed_label), new Object[] { String.valueOf(count), file.getName() }), Toast.LENGTH_LONG)
									.show();
						} catch (Exception ee) {
							Logger.debug(TAG, ee.getMessage(), ee);
							Toast.makeText(this, MessageFormat.format(getString(R.string.options_menu_export_failed_label), new Object[] { ee.getMessage() }), Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			Logger.info(TAG, "Export completed");
			break;
		case 13: // SelectLocal
			if (resultCode != Activity.RESULT_OK) {
				Logger.info(TAG, "Back from localdir pick with cancel status");
				break;
			}
			Uri uri = data.getData();
			String type = data.getType();
			Logger.info(TAG, "Local pick completed: " + uri + " " + type);
			if (uri != null) {
				String path = uri.toString();
				if (path.toLowerCase().startsWith("file://")) {
					File f = new File(URI.create(path));
					path = f.getAbsolutePath();
				}
				getFolderInfo(path);
			}
			break;
		case 14: // SelectExternal
			if (resultCode != Activity.RESULT_OK) {
				Logger.info(TAG, "Back from externaldir pick with cancel status");
				break;
			}
			uri = data.getData();
			Logger.info(TAG, "External pick completed: " + uri);
			// On API level 21 and above, the tree URI is passed to
			// MediaStoreUtil.persistUriPermission before its string is shown as the home
			// directory.
			if (MediaScanHelper.sdkVersion >= 21) {
				MediaStoreUtil.persistUriPermission(this, uri);
			}
			getFolderInfo(uri.toString());
			break;
		}
	}

	/**
	 * On create method.
	 * 
	 * @param savedInstanceState
	 *            saved instance state.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		// license must exist before initLayout runs, because refreshModeInfo, called inside it,
		// uses isSigned and getSessionKey on it.
		license = new AppUtils(null);
		initLayout();
	}

	/**
	 * Options menu creation.
	 * 
	 * @param menu
	 *            menu instance
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuItem menuItem = null;
		// Menu item ids 1 and 2 are import and export in onOptionsItemSelected; that method also
		// handles id 3 and android.R.id.home.
		menuItem = menu.add(0, 1, 0, R.string.options_menu_import);
		menuItem.setIcon(R.drawable.import32);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		menuItem = menu.add(0, 2, 0, R.string.options_menu_export);
		menuItem.setIcon(R.drawable.export32);
		menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	/**
	 * On destroy method.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(TAG, "onDestroy");
	}

	/**
	 * Menu item selection handling.
	 * 
	 * @param item
	 *            menu item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		// One picker intent serves both menu actions. It is rooted at the folder from
		// AppUtils.fromSettings and filtered to .txt and .xml files, and each case adds its own
		// title and request code.
		Intent i = new Intent();
		i.setAction(Intent.ACTION_PICK);
		i.setDataAndType(Uri.fromFile(new File(AppUtils.fromSettings(this, (S3ProfileSettings) null).getAbsolutePath())), "vnd.android.cursor.dir/alretor.andexplorer.file");
		i.putExtra("browser_filter_extension_whitelist", "*.txt,*.xml");
		i.putExtra("browser_list_background_color", "99000000");
		i.setClassName(OptionsActivity.this, PickFileChooserActivity.class.getName());

		switch (item.getItemId()) {
		case 1:
			// Import starts only when isSigned returns true; otherwise a purchase dialog opens and
			// no picker starts.
			if (!license.isSigned(this, true)) {
				license.showPurchaseDialog(this);
				return result;
			}
			// Start activity for result
			i.putExtra("explorer_title", getString(R.string.options_menu_import_selectfile));
			startActivityForResult(i, 11);
			return result;
		case 2:
			// Start activity for result
			i.putExtra("explorer_title", getString(R.string.options_menu_export_selectfile));
			// The export picker shows a file name field prefilled with "s3anywhere.xml".
			i.putExtra("browser_line", "enabled");
			i.putExtra("browser_line_textfield", "s3anywhere.xml");
			startActivityForResult(i, 12);
			return result;
		case 3:
			applyAndFinish();
			return result;
		case android.R.id.home:
			closeOptions();
			return result;
		}
		// Any other item id goes to the default Activity handling.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * On pause method.
	 */
	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(TAG, "onPause");
	}

	/**
	 * On restart method.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Logger.debug(TAG, "onRestart");
	}

	/**
	 * On resume method.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Logger.debug(TAG, "onResume");
	}

	/**
	 * On start method.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Logger.debug(TAG, "onStart");
	}

	/**
	 * On stop method.
	 */
	@Override
	public void onStop() {
		super.onStop();
		Logger.debug(TAG, "onStop");
	}

}
