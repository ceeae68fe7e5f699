/*
 * Shows a search form for a start location taken from the intent, then launches
 * SearchResultActivity with the chosen options. processIntent() resolves the root entry from the
 * intent's data URI or from a serialized FileEntry extra. It then loads the profile settings and
 * builds the form, or finishes at once when no entry results. On OK, the spinner positions become
 * string extras for target, location and MIME prefix, the keyword and recursive flag are added,
 * and the form closes after starting the results screen.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;

public class SearchActivity extends Activity {
	private static final String LOG_TAG = SearchActivity.class.getName();
	/**
	 * Loaded before the form is shown. Only the home-location choice reads it.
	 */
	private S3ProfileSettings s3Settings = null;

	/**
	 * Kept so the OK handler can read the keyword field at click time.
	 */
	private View formView = null;
	
	public void finishSearch() {
		finish();
	}

	/**
	 * Each spinner is filled from a string-array resource, so the position checks in the OK
	 * handler depend on the order of those arrays.
	 */
	protected void showSearchForm(final FileEntry rootEntry) {
		this.formView = LayoutInflater.from(this).inflate(R.layout.searchform, null);

		final Spinner targetSpinner = (Spinner) formView.findViewById(R.id.search_target_id);
		ArrayAdapter<CharSequence> targetAdapter = ArrayAdapter.createFromResource(this, R.array.search_target, android.R.layout.simple_spinner_item);
		targetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		targetSpinner.setAdapter(targetAdapter);

		final Spinner locationSpinner = (Spinner) formView.findViewById(R.id.search_location_id);
		ArrayAdapter<CharSequence> locationAdapter = ArrayAdapter.createFromResource(this, R.array.search_location, android.R.layout.simple_spinner_item);
		locationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		locationSpinner.setAdapter(locationAdapter);

		final Spinner mimetypeSpinner = (Spinner) formView.findViewById(R.id.search_mimetype_id);
		ArrayAdapter<CharSequence> mimetypeAdapter = ArrayAdapter.createFromResource(this, R.array.search_mimetype, android.R.layout.simple_spinner_item);
		mimetypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mimetypeSpinner.setAdapter(mimetypeAdapter);

		final CheckBox recursiveBox = (CheckBox) formView.findViewById(R.id.search_recursive_id);
		recursiveBox.setChecked(true);

		setContentView(formView);

		View okButton = findViewById(R.id.search_button_ok);
		okButton.setEnabled(true);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Positions 0, 1 and 2 map to search_all, search_device and search_remote, and any
				// other position keeps search_device. The target row is hidden below, so the
				// spinner's initial selection decides the value sent.
				int targetPos = targetSpinner.getSelectedItemPosition();
				String target = "search_device";
				if (targetPos == 0) {
					target = "search_all";
				} else if (targetPos == 1) {
					target = "search_device";
				}  else if (targetPos == 2) {
					target = "search_remote";
				}			
				FileEntry entry = rootEntry;
				String location = "search_location_current";
				// Position 1 replaces the root with the home entry built from the profile
				// settings. Any other position searches from the entry passed in.
				if (locationSpinner.getSelectedItemPosition() == 1) {
					entry = AppUtils.fromSettings(SearchActivity.this, s3Settings);
					location = "search_location_home";
				}			
				
				// Position 0 and any position above 5 leave the MIME filter null. Otherwise a type
				// prefix is sent; for example, position 2 sends "image/".
				int pos = mimetypeSpinner.getSelectedItemPosition();
				String mimetype = null;
				if (pos == 1) {
					mimetype = "audio/";
				} else if (pos == 2) {
					mimetype = "image/";
				} else if (pos == 3) {
					mimetype = "video/";
				} else if (pos == 4) {
					mimetype = "text/";
				} else if (pos == 5) {
					mimetype = "application/";
				}
				
				String searchKeyword = ((EditText) formView.findViewById(R.id.search_keywords_edit)).getText().toString();
				
				Intent searchIntent = new Intent();
				searchIntent.putExtra("search_location", location);
				searchIntent.putExtra("search_location_uri", entry.getAbsolutePath());
				searchIntent.putExtra("search_mimetype", mimetype);
				searchIntent.putExtra("search_keyword", searchKeyword);
				// Sent as the string "true" or "false", not as a boolean extra.
				searchIntent.putExtra("search_recursive", (recursiveBox.isChecked()) ? "true":"false");
				searchIntent.putExtra("search_target", target);
				
				// Set filesystemimpl
				Intent receivedIntent = getIntent();
				// Forwarded only when non-empty, so the results screen gets no extra instead of an
				// empty one.
				String filesystemimpl = receivedIntent.getStringExtra("filesystemimpl");
				if (filesystemimpl != null && filesystemimpl.length() > 0) {
					searchIntent.putExtra("filesystemimpl", filesystemimpl);
				}

				searchIntent.setClass(SearchActivity.this, SearchResultActivity.class);
				SearchActivity.this.startActivity(searchIntent);

				// Finishes after starting the results screen, so going back from the results does
				// not return to this form.
				finishSearch();
			}
		});

		findViewById(R.id.search_button_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {		
				finishSearch();
			}
		});

		((EditText) formView.findViewById(R.id.search_keywords_edit)).requestFocus();
		// Hidden, but its spinner still feeds the target choice in the OK handler.
		final View targetRow = formView.findViewById(R.id.search_target_row_id);
	    if (targetRow != null) {
	    	targetRow.setVisibility(View.GONE);
	    }
	}

	protected void loadSettings() {
		this.s3Settings = new S3ProfileSettings();
		// Reads the private s3anywhere preferences into a fresh settings object on each call.
		SharedPreferences preferences = getSharedPreferences("s3anywhere", MODE_PRIVATE);
		this.s3Settings.load(preferences);
	}

	public void processIntent() {
		Intent intent = getIntent();

		Uri connIntentUri = intent.getData();	    
		FileEntry rootEntry = (FileEntry) intent.getSerializableExtra("search_location_serialized");
		String title = intent.getStringExtra("search_title");
	    // A data URI takes precedence over the serialized entry. The serialized entry must be
	    // rehydrated with this context before use.
	    if (connIntentUri != null) {
	    	rootEntry = FileBrowserImpl.fromUri(this, connIntentUri, null);
		} else {
			if (rootEntry != null) {
				rootEntry.rehydrate(this);
			} else {
				rootEntry = null;
			}
		}
		if (rootEntry != null) {
			// Load settings
			loadSettings();
			// Show search view
			showSearchForm(rootEntry);
		} else {
			// Without a root entry the activity finishes, though the title below is still set.
			finishSearch();
		}
		// A search_title extra replaces the default search menu label.
		setTitle((title == null ) ? getString(R.string.browser_menu_search) : title);
	}
	
    /** Called when the activity is first created. */
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Logger.debug(LOG_TAG, "onCreate");
		
        processIntent();
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(LOG_TAG, "onDestroy");
	}
	
	@Override
    public void onPause() {
    	super.onPause();
		Logger.debug(LOG_TAG, "onPause");
    }

	@Override
    public void onRestart() {
    	super.onRestart();
		Logger.debug(LOG_TAG, "onRestart");
    }

	@Override
    public void onResume() {
        super.onResume();
		Logger.debug(LOG_TAG, "onResume");
    }

	@Override
    public void onStart() {
    	super.onStart();
		Logger.debug(LOG_TAG, "onStart");
    }

	@Override
    public void onStop() {
    	super.onStop();
		Logger.debug(LOG_TAG, "onStop");
    }
}
