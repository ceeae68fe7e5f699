/*
 * Shows a full-screen sync report in a WebView, built from extras on the launching intent. The
 * "reports" extra is a comma-separated list of keys, and each key names a serialized TransferPlan
 * extra. The plans are rendered to HTML by SyncDialogPresenter, placed after a dated title
 * paragraph and spliced into a template string at its "{0}" placeholder. The only action is a
 * close button that finishes the activity.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;

import app.transfer.TransferPlan;
import app.crypto.AppUtils;
import app.crypto.Logger;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class SyncReportActivity extends Activity {
	private static final String TAG = SyncReportActivity.class.getName();

	/**
	 * Called from the close button's listener; finishing returns the user to whatever launched the
	 * report.
	 */
	public void closeActivity() {
		finish();
	}

	/**
	 * Setup Report view
	 */
	public void setupReportView() {
		if (AppUtils.forceLocale) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		// Reuses the about layout: its back button becomes the close button and its help WebView
		// shows the report.
		setContentView(R.layout.about);
		WindowManager.LayoutParams params = getWindow().getAttributes();
		// The window is widened to fill the screen after the content view is set, so the report is
		// not shown in a dialog-sized window.
		params.width = WindowManager.LayoutParams.FILL_PARENT;
		params.height = WindowManager.LayoutParams.FILL_PARENT;
		getWindow().setAttributes(params);
		View view = findViewById(R.id.about);
		Button closeButton = (Button) view.findViewById(R.id.about_button_back);
		closeButton.setText(R.string.sync_process_review_close);
		closeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				closeActivity();
			}
		});
		Intent intent = getIntent();
		String reportdate = intent.getStringExtra("reportsdate");
		// With no date extra, the in-progress text takes the date's place in the title.
		if (reportdate == null) {
			reportdate = getString(R.string.sync_process_review_report_full_inprogress);
		}
		String reportFull = getString(R.string.sync_process_review_report_full);
		// Example: for the template "<html>{0}</html>", posstart is 6 and posend is 9.
		int posstart = reportFull.indexOf("{0}");
		int posend = posstart + "{0}".length();
		String additionalContent = "<p>" + MessageFormat.format(getString(R.string.sync_process_review_title), reportdate) + "</p>";
		String reportcontent = additionalContent;
		String reports = intent.getStringExtra("reports");
		// A missing or empty key list shows the no-differences text after the title instead of
		// plan tables.
		if (reports != null && reports.length() > 0) {
			List<TransferPlan> plans = new ArrayList<TransferPlan>();
			StringTokenizer tokenizer = new StringTokenizer(reports, ",");
			while (tokenizer.hasMoreTokens()) {
				String key = tokenizer.nextToken();
				// Keys with no matching extra are skipped, so the plan list may be shorter than
				// the key list, or empty.
				Serializable val = intent.getSerializableExtra(key);
				if (val != null) {
					TransferPlan plan = (TransferPlan) val;
					// Each plan takes its extra key as its name before rendering.
					plan.setName(key);
					plans.add(plan);
				}
			}
			SyncDialogPresenter presenter = new SyncDialogPresenter(this, new Handler());
			reportcontent = reportcontent + presenter.buildReportHtml(plans);
		} else {
			reportcontent = reportcontent + getString(R.string.sync_process_review_report_full_item_nodiff);
		}
		// Splicing inserts the report HTML verbatim, where MessageFormat would interpret quotes
		// and braces in it. With the example above, the result is "<html>" + report + "</html>".
		String content = reportFull.substring(0, posstart) + reportcontent + reportFull.substring(posend);
		WebView webView = (WebView) view.findViewById(R.id.about_help);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		// The base URL lets relative links in the report HTML resolve.
		webView.loadDataWithBaseURL("http://www.app-vendor.example", content, "text/html", "UTF-8", "http://www.app-vendor.example");
		webView.setClickable(true);
		// Color 0 is fully transparent, so the layout background shows through the page.
		webView.setBackgroundColor(0);
		webView.requestFocus();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(TAG, "onCreate");
		// Setup
		setupReportView();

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
