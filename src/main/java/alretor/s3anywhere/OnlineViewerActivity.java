/*
 * Shows an online preview of one remote file at a time, taken from a list passed in the launching
 * Intent. setUpViewer reads the file system, the file list and the current file from the Intent
 * extras, wires the previous and next buttons, swipe gestures, the WebView and the VideoView, then
 * calls showFile. showFile asks the file system for a share link valid for one hour and picks a
 * renderer by MIME type: an external document viewer, generated HTML for images, or the VideoView
 * for audio and video. ViewerWebClient and the video listeners share one progress dialog and retry
 * failed document viewer loads. Menu actions either finish with a result Intent naming an action
 * for the caller, or delete the local copy on a background thread.
 */
package alretor.s3anywhere;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import app.crypto.Logger;
import alretor.s3anywhere.client.s3design.S3ProfileSettings;
import alretor.s3anywhere.filesystem.composite.CompositeFileSystem;
import alretor.s3anywhere.s3api.S3FileSystem;
import alretor.transfer.client.filechooser.FileBrowserActivity;
import alretor.transfer.client.filechooser.FileEntry;
import alretor.transfer.client.filechooser.FileIconLoader;
import alretor.transfer.client.filechooser.FileSystem;
import alretor.transfer.client.filechooser.storage.FileBrowserImpl;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class OnlineViewerActivity extends Activity {

	private static final String LOG_TAG =OnlineViewerActivity.class.getName();

	/**
	 * Matching is by prefix, so "image/" accepts every image subtype. Audio types are not listed,
	 * so navigation skips audio entries even though showFile can play them.
	 */
	public static final String[] VIEWABLE_MIME_TYPES = new String[] { "application/pdf", "image/", "video/", "application/vnd.ms-powerpoint", "application/vnd.ms-excel", "application/msword" };

	/**
	 * Stays null until onCreateOptionsMenu runs, which is why updateHeader checks it before
	 * changing the icon.
	 */
	private MenuItem downloadMenuItem = null;

	private FileEntry currentFile = null;
	/**
	 * Ordered list that previous and next navigation walks. Entries are matched to the current
	 * file by absolute path.
	 */
	private List<FileEntry> fileList = null;

	private FileSystem fileSystem = null;

	/**
	 * Counts reload attempts of the document viewer for the current file. Navigation resets it so
	 * each file gets its own attempts.
	 */
	private int  retryCount = 0;

	/**
	 * Navigation state and the header are computed from the currentFile field, but the link is
	 * built from the argument, so callers pass currentFile. A null argument does nothing.
	 */
	private void showFile(FileEntry fileEntry) {
		if (fileEntry != null) {
			View viewer = findViewById(R.id.online_viewer);
			WebView webView = (WebView) viewer.findViewById(R.id.online_viewer_webview);
			VideoView videoView = (VideoView) viewer.findViewById(R.id.online_video);
			View viewerPrevious = viewer.findViewById(R.id.online_viewer_previous);
			View viewerNext = viewer.findViewById(R.id.online_viewer_next);
			TextView viewerTitle = (TextView) viewer.findViewById(R.id.online_viewer_title);
			// WebView is the default surface. Only the media branch below swaps it for the
			// VideoView.
			videoView.setVisibility(View.GONE);
			webView.setVisibility(View.VISIBLE);

			if (findPreviousViewable(this.currentFile) != null) {
				viewerPrevious.setEnabled(true);
			} else {
				viewerPrevious.setEnabled(false);
			}
			if (findNextViewable(this.currentFile) != null) {
				viewerNext.setEnabled(true);
			} else {
				viewerNext.setEnabled(false);
			}

			updateHeader(currentFile);

			// The share link expires one hour after this call. Every call, including each retry,
			// asks for a fresh link.
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.HOUR_OF_DAY, 1);
			Date expirationDate = calendar.getTime();
			List<FileEntry> fileList = new ArrayList<FileEntry>();
			fileList.add(fileEntry);
			// share returns lines that are joined into one string. If the result is null or empty,
			// nothing is loaded and the previous content stays on screen.
			String link = FileBrowserActivity.joinLines(fileSystem.share(fileList, expirationDate));
			if (link!=null && link.length()>0) {
				Logger.info(LOG_TAG, "Shared link: " + link);

				String openLink = null;
				// Application types under 20 MiB (20,971,520 bytes) go to the Google Docs viewer
				// with url and embedded=true, form-encoded. Example: a 5 MB PDF opens there.
				// Larger PDFs get a static message page and leave openLink null. Larger other
				// application types, such as Excel, go to the Office viewer with a src parameter.
				if (fileEntry.getMimeType().startsWith("application/")) {
					if (fileEntry.getSize() < 20 * 1024 * 1024) {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("url", link));
						params.add(new BasicNameValuePair("embedded", "true"));
						openLink = "https://docs.google.com/viewer?" + URLEncodedUtils.format(params, "UTF8");
					} else if (fileEntry.getMimeType().startsWith("application/pdf")) {
						String html = "<html><head>" + "<meta name='viewport' content='width=device-width, user-scalable=yes'/>"
								+ "</head><body bgcolor='#FFFFFF'><center><p>Document too large to be viewed online, please download it.</p></body></html>";
						webView.loadDataWithBaseURL("http://s3.amazonaws.com", html, "text/html", "UTF-8", "http://s3.amazonaws.com");
					} else {
						List<NameValuePair> params = new ArrayList<NameValuePair>();
						params.add(new BasicNameValuePair("src", link));
						openLink = "https://view.officeapps.live.com/op/embed.aspx?" + URLEncodedUtils.format(params, "UTF8");
					}
					Logger.info(LOG_TAG, "Open link: " + openLink);
					// The large-PDF branch leaves openLink null and has already loaded its own
					// page, so loadUrl must be skipped for it.
					if (openLink!=null && openLink.length()>0) {
						webView.loadUrl(openLink);
					}
				} else if (fileEntry.getMimeType().startsWith("image/")) {
					Logger.info(LOG_TAG, "Open link: " + link);
					// max-width 100% scales wide images down to the screen width. The viewport tag
					// still allows pinch zoom.
					String html = "<html><meta name='viewport' content='width=device-width, user-scalable=yes'/></head><body>";
					html += "<center><img style='max-width: 100%;' src='" + link + "'/></center>";
					html += "</body></html>";
					webView.loadDataWithBaseURL("http://s3.amazonaws.com", html, "text/html",  "UTF-8", "http://s3.amazonaws.com");
				} else if (fileEntry.getMimeType().startsWith("video/") || fileEntry.getMimeType().startsWith("audio/")) {

					// Media is played from the shared link
					openLink = link;

					Logger.info(LOG_TAG, "Open link: " + openLink);
					// Shows the spinner, which stays up until the onPrepared or onError listener
					// set in setUpViewer hides it.
					videoView.setVisibility(View.VISIBLE);
					webView.setVisibility(View.GONE);
					showProgress(true);
					videoView.setVideoURI(Uri.parse(openLink));
					videoView.start();
				}
			}
		}
	}

	/**
	 * One dialog is shared by the WebView callbacks and the video listeners.
	 */
	private ProgressDialog progressDialog =null;

	/**
	 * Repeated show calls while a dialog exists do nothing, so overlapping page starts never stack
	 * dialogs. Hiding clears the field so the next show builds a new dialog.
	 */
	private void showProgress(boolean show) {
		if (show) {
			if (progressDialog==null) {
				progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.browser_menu_loading));
				progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressDialog.show();
			}
		} else {
			if (progressDialog!=null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}

	/**
	 * Returns false for a null entry or a null MIME type. Otherwise the entry is viewable when its
	 * type starts with any listed prefix.
	 */
	public static boolean isViewable(FileEntry fileEntry) {
		boolean isViewable = false;
		if  (fileEntry!=null && fileEntry.getMimeType()!=null) {
			for (String mimeType : VIEWABLE_MIME_TYPES) {
				if (fileEntry.getMimeType().startsWith(mimeType)) {
					isViewable = true;
					break;
				}
			}
		}
		return isViewable;
	}

	/**
	 * Finds f by absolute path, then scans forward for the first viewable entry. Example: [a.pdf,
	 * b with type text/plain, c.jpg] and f = a.pdf gives c.jpg. Returns null when f is last, when
	 * f is not in the list, or when no viewable entry follows.
	 */
	private FileEntry findNextViewable(FileEntry f) {
		int i=0;
		FileEntry ret = null; 
		for (;i<fileList.size();i++) {
			if (fileList.get(i).getAbsolutePath().equals(f.getAbsolutePath())) {
				i++;
				for (;i<fileList.size(); i++) {
					if (isViewable(fileList.get(i))) {
						ret = fileList.get(i);
					}
					if(ret!=null) {
						break;
					}
				}
				return ret;
			}
		}
		return ret;

	}

	/**
	 * A fling moves between files when the horizontal travel exceeds 100 px and the horizontal
	 * speed exceeds 800 px/s.
	 */
	private class SwipeListener extends GestureDetector.SimpleOnGestureListener {
		private WebView webView;

		public SwipeListener(WebView webView) {
			this.webView = webView;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			// GestureDetector can report a fling without its starting event. Returning false
			// leaves the event unconsumed.
			if (e1==null || e2==null) {
				return false;
			}
			// Multi-touch flings are ignored so a pinch zoom in the WebView never flips the page.
			if (e1.getPointerCount() > 1 || e2.getPointerCount() > 1) {
				return false;
			}
			else {
				try {
					// Example: a finger going from x=500 to x=350 at -1200 px/s travels 150 px,
					// which is more than 100, so it moves to the next file.
					if (e1.getX() - e2.getX() > 100 && Math.abs(velocityX) > 800) {
						// right to left swipe .. go to next
						FileEntry next = findNextViewable(currentFile);
						if (next!=null) {
							currentFile = next;
							retryCount = 0;
							showFile(currentFile);
						}
						// Returns true even when no next file exists, so the fling is consumed
						// anyway.
						return true;
					}	
					else if  (e2.getX() - e1.getX() > 100 && Math.abs(velocityX) > 800) {
						// left to right swipe .. go to previous
						FileEntry next = findPreviousViewable(currentFile);
						if (next!=null) {
							currentFile = next;
							retryCount = 0;
							showFile(currentFile);
						}
						return true;
					}

				} catch (Exception e) {
				}
			}
			return false;
		}
	}

	/**
	 * Mirror of findNextViewable, scanning backward from f. Returns null when f is first or when
	 * no earlier entry is viewable.
	 */
	private FileEntry findPreviousViewable(FileEntry f) {
		int i=0;
		FileEntry ret = null; 
		for (;i<fileList.size();i++) {
			if (fileList.get(i).getAbsolutePath().equals(f.getAbsolutePath())) {
				i--;
				for (;i>=0; i--) {
					if (isViewable(fileList.get(i))) {
						ret = fileList.get(i);
					}
					if(ret!=null) {
						break;
					}
				}
				return ret;
			}
		}
		return ret;
	}

	/**
	 * The icon is set only when the resolver gives a value other than -1. Unified status 1 or 2
	 * shows the cloud icon; any other status shows the download icon. onOptionsItemSelected uses
	 * the same test to choose between local delete and download.
	 */
	private void updateHeader(FileEntry fileEntry) {
		View viewer = findViewById(R.id.online_viewer);
		TextView viewerTitle = (TextView) viewer.findViewById(R.id.online_viewer_title);
		viewerTitle.setText(fileEntry.getName());
		// resolveFileSystem may initialise the file system again before the status icon is looked
		// up.
		int statusIcon = FileIconLoader.statusIconResource (fileEntry, this, resolveFileSystem(fileSystem));
		if(statusIcon!=-1) {
			viewerTitle.setCompoundDrawablesWithIntrinsicBounds(statusIcon, 0, 0, 0);
		}
		if (downloadMenuItem!=null) {
			if (fileEntry.getUnifiedStatus()!=2 && fileEntry.getUnifiedStatus()!=1) {
				downloadMenuItem.setIcon(R.drawable.download32);
			} else {
				downloadMenuItem.setIcon(R.drawable.cloud32);
			}
		}
	}

	/**
	 * Drives the progress dialog from page events and removes the embedded viewer's toolbar once a
	 * page has loaded.
	 */
	public class ViewerWebClient extends WebViewClient {
		public ViewerWebClient() {
			super();
			Logger.info(LOG_TAG, "WebView instantied");
		}

		/**
		 * On API 19 and above the script runs through evaluateJavascript, and its result arrives
		 * JSON-encoded, so 'ok' comes back as "ok" in quotes. Any other result on a Docs viewer
		 * URL counts as a failed load. Below API 19 the javascript: URL is just loaded, with no
		 * result check and no retry.
		 */
		public void injectScript(WebView view, String title, final String url) {
			if (Build.VERSION.SDK_INT >= 19) {
				// Newer android
				view.evaluateJavascript(title, new ValueCallback<String>() {
					@Override
					public void onReceiveValue(String s) {
						Logger.info(LOG_TAG, "Value callback " + s);
						if (s!=null && s.equalsIgnoreCase("\"ok\"") ) {
							Logger.info(LOG_TAG, "Page loaded successfully ");
							return;
						} else {
							// Only the Docs viewer is retried. Office viewer and image pages are
							// not.
							if (url!=null && url.startsWith("https://docs.google.com/viewer")) {
								// docs viewer load failed
								retryCount++;
								// Attempts 1 through 10 each wait 750 ms and then call showFile
								// again. The 11th failure shows a toast with the count 11 and
								// stops retrying.
								if (retryCount<=10) {
									try {
										Thread.sleep(750);
										Logger.info(LOG_TAG, "Try to reload (attempt " + retryCount + ") " + url);
										showFile(currentFile);
									} catch (Exception e) {
										Logger.error(LOG_TAG, e.getMessage());
									}
								} else {
									Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(getString(R.string.browser_menu_remote_view_loading_error),Integer.valueOf(retryCount)),  Toast.LENGTH_SHORT).show();
								}

							}
						}
					}
				});
			} else {
				// Older android
				view.loadUrl(title);
			}
		}

		/**
		 * Notify the host application that a page has finished loading. 
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			Logger.info(LOG_TAG, "WebView onPageFinished");
			// Hides the spinner before injecting the script. If the page has no toolbar element,
			// querySelector returns null, remove throws, and 'ok' is never returned, so a Docs
			// viewer page without a toolbar takes the retry path.
			showProgress(false);
			super.onPageFinished(view, url);

			// Remove the toolbar of the embedded viewer
			try {
				String command = "javascript:(function() {" 
						+ "document.querySelector('[role=\"toolbar\"]').remove();" 
						+ "return 'ok';" 
						+ "})()";
				injectScript(view, command,url);
			} catch (Exception e) {
				Logger.error(LOG_TAG, "Cannot inject JavaScript on " + e.getMessage());
			}
		}

		/**
		 * Notify the host application that a page has started loading. 
		 */
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Logger.info(LOG_TAG, "WebView onPageStarted");
			super.onPageStarted(view, url, favicon);
			// Shows the spinner for every page start, including redirects, and onPageFinished
			// hides it again.
			view.setBackgroundColor(Color.TRANSPARENT);
			showProgress(true);
		}

		/**
		 * Report an error to the host application. These errors are unrecoverable (i.e. the main resource is unavailable). The errorCode parameter corresponds to one
		 * of the ERROR_* constants. 
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			Logger.info(LOG_TAG, "WebView onReceivedError");
			// The error is reported with its description and the spinner is hidden. Nothing is
			// retried.
			showProgress(false);
			Logger.error(LOG_TAG, "Error(" + errorCode + "): " + description);
			Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(getString(R.string.browser_menu_remote_view_loading_error), description),
					Toast.LENGTH_SHORT).show();
		}

		/**
		 * Notify the host application that an SSL error occurred while loading a resource. The host application must call either handler.cancel() or handler.proceed().
		 * Note that the decision may be retained for use in response to future SSL errors. The default behavior is to cancel the load. 
		 */
		@Override
		public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error) {
			Logger.info(LOG_TAG, "WebView onReceivedSslError");

			// Lets the user choose whether the load continues. The positive button proceeds and
			// the negative button cancels the handler.
			AlertDialog.Builder builder = new AlertDialog.Builder(OnlineViewerActivity.this);
			builder.setMessage(R.string.online_viewer_notification_error_ssl_cert_invalid);
			builder.setPositiveButton(R.string.toolbar_download_prompt_proceed, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					handler.proceed();
				}
			});
			builder.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					handler.cancel();
				}
			});
			AlertDialog dialog = builder.create();
			dialog.show();
		}

		/**
		 * Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView. If WebViewClient is not provided,
		 * by default WebView will ask Activity Manager to choose the proper handler for the url. If WebViewClient is provided, return true means the host application
		 * handles the url, while return false means the current WebView handles the url. 
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.info(LOG_TAG, "WebView shouldOverrideUrlLoading");
			// Navigations stay inside this WebView instead of going to another app, and each one
			// shows the spinner.
			view.loadUrl(url);
			showProgress(true);
			return false;
		}
	};

	/**
	 * Returns the settings of the three known file system types, cast to S3ProfileSettings, and
	 * null for any other type. A missing remote directory or context marks a file system that has
	 * no connection state, for example after it was deserialized from the Intent. Such a file
	 * system is initialised with this activity before its settings are used.
	 */
	public S3ProfileSettings resolveFileSystem(FileSystem fileSystem) {
		S3ProfileSettings ret = null;
		// A file system without its connection state is reset and initialized again
		if (fileSystem instanceof S3FileSystem) {
			S3FileSystem  s3FileSystem = (S3FileSystem) fileSystem;
			ret =  (S3ProfileSettings) s3FileSystem.getSettings();
			if (s3FileSystem.getRemoteDirectory()==null) {
				ret.setSecretKey(ret.getSecretKey());
				fileSystem.init(this);
			}
		} else 	if (fileSystem instanceof FileBrowserImpl) {
			FileBrowserImpl  localFileSystem = (FileBrowserImpl) fileSystem;
			ret =  (S3ProfileSettings) localFileSystem.getCallback();
			if (localFileSystem.getContext()==null) {
				ret.setSecretKey(ret.getSecretKey());
				fileSystem.init(this);
			}
		}  else 	if (fileSystem instanceof CompositeFileSystem) {
			CompositeFileSystem  compositeFileSystem = (CompositeFileSystem) fileSystem;
			ret =  (S3ProfileSettings) compositeFileSystem.getSettings();
			if (compositeFileSystem.getContext()==null) {
				ret.setSecretKey(ret.getSecretKey());
				fileSystem.init(this);
			}
		}
		return ret;
	}

	/**
	 * The casts are unchecked. If an extra is missing, the field stays null, and showFile(null)
	 * draws nothing.
	 */
	public void setUpViewer() {
		fileSystem = (FileSystem) getIntent().getSerializableExtra("onlineviewer_fs");
		fileList = (List<FileEntry>) getIntent().getSerializableExtra("onlineviewer_files");
		currentFile = (FileEntry) getIntent().getSerializableExtra("onlineviewer_file");

		// The layout must be set before any findViewById call below.
		setContentView(R.layout.online_viewer);
		if (getActionBar()!=null) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setDisplayShowTitleEnabled(false);
		}

		View viewer = findViewById(R.id.online_viewer);
		final View viewerNext = viewer.findViewById(R.id.online_viewer_next);
		viewerNext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileEntry next = findNextViewable(currentFile);
				if (next!=null) {
					currentFile = next;
					// Resets the retry budget so the newly shown file starts from zero attempts.
					retryCount = 0;
					showFile(currentFile);
				}
			}
		});

		final View viewerPrevious = viewer.findViewById(R.id.online_viewer_previous);
		viewerPrevious.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				FileEntry next = findPreviousViewable(currentFile);
				if (next!=null) {
					currentFile = next;
					retryCount = 0;
					showFile(currentFile);
				}
			}
		});

		final WebView webView = (WebView) viewer.findViewById(R.id.online_viewer_webview);
		webView.setBackgroundColor(Color.TRANSPARENT);
		WebSettings webSettings = webView.getSettings();
		// JavaScript must be enabled for the external viewers and for the injected toolbar-removal
		// script.
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setUseWideViewPort(true);

		// Enable database and cache
		webSettings.setDatabaseEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportMultipleWindows(true);

		webSettings.setPluginState(WebSettings.PluginState.ON);
		// BuiltIn zoom 
		webSettings.setBuiltInZoomControls(true);
		// Hide zoom controls
		webSettings.setDisplayZoomControls(false);

		// Scroll bars overlay the content
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		// Create and associate a web client
		webView.setWebViewClient(new ViewerWebClient());

		// Enable gesture for pages flipping
		final GestureDetector gestureDetector = new GestureDetector(this, new SwipeListener(webView));
		// Events the detector does not consume fall through to the WebView, so scrolling and
		// zooming still work while flings change the file.
		webView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});

		final VideoView videoView = (VideoView)viewer.findViewById(R.id.online_video);
		MediaController mediaController = new MediaController(this);
		mediaController.setMediaPlayer(videoView);
		videoView.setMediaController(mediaController);
		// Hides the spinner that showFile raised for media once playback is ready.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				videoView.setBackgroundColor(Color.TRANSPARENT);
				showProgress(false);
			}
		});
		videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Returning false lets the VideoView apply its default error handling after the
			// spinner is hidden.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				showProgress(false);
				return false;
			}
		});

		showFile(currentFile);			
	}

	/**
	 * Both paths report RESULT_OK. The caller tells the actions apart by the onlineviewer_action
	 * extra.
	 */
	public void finishWithResult(Intent intent) {
		if (intent!=null) {
			setResult(RESULT_OK, intent);
		} else {
			setResult(RESULT_OK);
		}
		finish();	
	}

	/**
	 * Matches by name, not by path, so when two entries share a name only the first gets the
	 * current file's status.
	 */
	public void updateFileList(List<FileEntry> fileList) {
		String name = currentFile.getName();
		for (FileEntry entry : fileList) {
			if (entry.getName().equals(name)) {
				entry.setUnifiedStatus(currentFile.getUnifiedStatus());
				updateHeader(currentFile);
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Logger.debug(LOG_TAG, "onCreate");
		setUpViewer();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		Logger.debug(LOG_TAG, "onCreateOptionsMenu: " + this);

		// Id 2 is the item that case 2 of onOptionsItemSelected handles.
		downloadMenuItem = menu.add(0, 2, 0, R.string.browser_menu_download);
		downloadMenuItem.setIcon(R.drawable.download32);
		downloadMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(LOG_TAG, "onDestroy");
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		Intent intent = new Intent();
		switch (item.getItemId()) {
		case 2:
			// A file with unified status 1 or 2 gets a confirmation to delete its local copy. Any
			// other status finishes with a download request to the caller.
			if (currentFile.getUnifiedStatus()==2 || currentFile.getUnifiedStatus()==1) {
				final View rootView = findViewById(R.id.online_viewer);        	
				// Delete local file dialog 
				AlertDialog.Builder deleteLocalBuilder = new AlertDialog.Builder(OnlineViewerActivity.this);
				deleteLocalBuilder.setTitle(OnlineViewerActivity.this.getString(R.string.browser_menu_delete_local));
				deleteLocalBuilder.setMessage(MessageFormat.format(OnlineViewerActivity.this.getString(R.string.browser_menu_delete_local_confirm), String.valueOf(1)));
				deleteLocalBuilder.setPositiveButton(R.string.browser_menu_ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Execute delete
						Thread t = new Thread() {
							public void run() {
								try {
									if (fileSystem.delete(currentFile, true,1)) {
										currentFile.setUnifiedStatus(0);
										rootView.post(new Runnable() {
											public void run() {
												updateFileList(fileList);
											}
										});
									} else {
										// Toasts must be shown from the UI thread
										rootView.post(new Runnable() {
											public void run() {
												Toast.makeText(OnlineViewerActivity.this, MessageFormat.format(getString(R.string.browser_menu_delete_local_error),currentFile.getName()),  Toast.LENGTH_LONG).show();
											}
										});
									}
								} catch (Exception e) {
									Logger.error(LOG_TAG, "Cannot delete", e);
								}
							}
						};
						t.start();
					}
				});
				deleteLocalBuilder.setNegativeButton(R.string.browser_menu_cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				deleteLocalBuilder.show();
			} else {
				// Return to browser and download
				intent.putExtra("onlineviewer_action", "onlineviewer_action_download");
				intent.putExtra("onlineviewer_action_file", currentFile);
				finishWithResult(intent);
			}
			return true;
		case 3:
			intent.putExtra("onlineviewer_action", "onlineviewer_action_share");
			intent.putExtra("onlineviewer_action_file", currentFile);
			finishWithResult(intent);
			return true;
		case 4:
			intent.putExtra("onlineviewer_action", "onlineviewer_action_addtomyfiles");
			intent.putExtra("onlineviewer_action_file", currentFile);
			finishWithResult(intent);
			return true;
		case 5:
			showFile(currentFile);
			return true;
		// Up navigation finishes with a refresh action for the current file.
		case android.R.id.home:
			intent.putExtra("onlineviewer_action", "onlineviewer_action_refresh");
			intent.putExtra("onlineviewer_action_file", currentFile);
			finishWithResult(intent);
			return true;
		default: {
			return super.onOptionsItemSelected(item);
		}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		Logger.debug(LOG_TAG, "onPause");
		// Pause video for android M or less
		if (Build.VERSION.SDK_INT<24) {
			VideoView videoView = (VideoView)(findViewById(R.id.online_viewer).findViewById(R.id.online_video));
			if (videoView!=null && videoView.getVisibility()==View.VISIBLE) {
				videoView.pause();
			}
		}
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
		VideoView videoView = (VideoView)(findViewById(R.id.online_viewer).findViewById(R.id.online_video));
		if (videoView!=null && videoView.getVisibility()==View.VISIBLE) {
			// Playback is not restarted by onStart or onResume. Only a new showFile call plays the
			// video again.
			videoView.stopPlayback();
		}
	}
}
