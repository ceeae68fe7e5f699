/*
 * Shows the about screen: a back button closes it, and a long press on that button toggles
 * logging, writes several AppUtils results to the log and then also closes the screen. A WebView
 * shows an HTML asset chosen by the stored language, after its line breaks are removed and its
 * placeholders are filled. Links with the recommend prefix are caught and turned into an email.
 * setUpViews must run from onCreate, because it inflates the layout that every findViewById call
 * reads. The other lifecycle overrides only log.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.text.MessageFormat;

import app.crypto.AppUtils;
import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;

/**
 * About screen.
 *
 */
public class AboutActivity extends Activity {

	/**
	 * Log tag shared by the lifecycle logs and the debug long-press output.
	 */
	private static final String logTag = AboutActivity.class.getName();

	/**
	 * Closes this screen; the anonymous listeners call it so they don't have to qualify finish().
	 */
	public void finishActivity() {
		Activity act = this;
		act.finish();
	}

	/**
	 * Sets views.
	 */
	public void setUpViews() {
		// When this static AppUtils flag is set, the window blurs whatever is behind it.
		if(AppUtils.forceLocale) {
			this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND,
					WindowManager.LayoutParams.FLAG_BLUR_BEHIND);
		}
		// The layout must be inflated before the lookups below, or they return null.
		setContentView(R.layout.about);
		View view = this.findViewById(R.id.about);

		View back = view.findViewById(R.id.about_button_back);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishActivity();
			}
		});

		/** DEBUG */
		back.setOnLongClickListener(new View.OnLongClickListener() {
			// Returning true consumes the long press, so the plain click handler does not also
			// fire.
			@Override
			public boolean onLongClick(View v) {

				// Flips the global Logger switch, so debug logging stays toggled for the whole
				// process, not just this screen.
				Logger.enabled = !Logger.enabled;

				// The string resource's first placeholder receives the new true or false state.
				Toast.makeText(AboutActivity.this, MessageFormat.format(getString(R.string.about_debug_mode), Boolean.valueOf(Logger.enabled)), Toast.LENGTH_SHORT).show();

				AppUtils appUtils = new AppUtils(null);
				Logger.info(AboutActivity.logTag, String.valueOf(appUtils.isSigned(AboutActivity.this, true)));

				String installer = appUtils.resolveReflectedString(AboutActivity.this);
				Logger.info(AboutActivity.logTag, "IP: "+installer);

				/** Debug */
				String sign = appUtils.readPackageChars(AboutActivity.this);
				Logger.info(AboutActivity.logTag, sign);

				String[] sum = appUtils.computeIdChecksums(AboutActivity.this);
				Logger.info(AboutActivity.logTag, sum[1]+"/"+sum[0]);

				String[] sum2 = appUtils.getApkChecksums(AboutActivity.this);
				Logger.info(AboutActivity.logTag, sum2[1]+"/"+sum2[0]);


				// Closes the screen after the diagnostics are logged, the same way a short press
				// does.
				finishActivity();
				return true;
			}
		});
		/** DEBUG */

		S3ProfileSettings settings = new S3ProfileSettings();
		// Reads the same preferences file as AndApplication, so the about text follows the
		// language the user chose.
		settings.load(this.getSharedPreferences("s3anywhere", MODE_PRIVATE));

		WebView help = (WebView)view.findViewById(R.id.about_help);
		help.setWebViewClient(new WebViewClient() {
			// Only the recommend prefix is handled here; all other URLs fall through to the
			// default WebView behavior.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if(url != null && url.startsWith("https://www.site.example/recommend/")) {
					try {
						String content = getString(R.string.options_recommend_email_content);
						String subject = getString(R.string.options_recommend_email_subject);
						String to = "support@site.example";
						AppUtils.sendEmailMulti(AboutActivity.this, null, new String[]{to},
								subject, content);

					} catch(Exception e) {
						Logger.error(AboutActivity.logTag, e.getMessage(), e);
						Toast.makeText(AboutActivity.this, getString(R.string.options_recommend_error_label), Toast.LENGTH_LONG).show();
					}
					// Returning true stops the WebView from loading the intercepted URL, even when
					// sending the email failed.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}
		});
		help.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		String about_path = "http://www.vendor.example";
		String s = AppUtils.loadAbout(getAssets(), settings.getLanguage());
		// Removes CRLF, CR and LF breaks. CRLF is listed first so that a pair is removed as one
		// match.
		s = s.replaceAll("\\r\\n|\\r|\\n", "");
		// Placeholder 0 receives the app name and version, and placeholder 1 receives the base
		// path. Because MessageFormat treats single quotes as escapes, the asset must double any
		// literal apostrophe.
		String about_text = MessageFormat.format(s, "BucketAnywhere"+" "+"2.7.3", about_path);
		// The base path resolves relative links in the HTML and is also passed as the history URL.
		help.loadDataWithBaseURL(about_path, about_text, "text/html", "UTF-8", about_path);
		help.setClickable(true);
		help.setBackgroundColor(Color.TRANSPARENT);
		help.requestFocus();
	}

    /**
     * The views are built on every create, including re-creation after a configuration change.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.debug(logTag, "onCreate");
        setUpViews();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.debug(logTag, "onDestroy");
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.debug(logTag, "onPause");
    }

    @Override
    public void onRestart() {
        super.onRestart();
        Logger.debug(logTag, "onRestart");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.debug(logTag, "onResume");
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.debug(logTag, "onStart");
    }

    @Override
    public void onStop() {
        super.onStop();
        Logger.debug(logTag, "onStop");
    }
}
