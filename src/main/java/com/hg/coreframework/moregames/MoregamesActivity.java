package com.hg.coreframework.moregames;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.hg.coreframework.R;

import java.io.File;

/**
 * This activity displays the MoreGames screen to the user.
 */
public class MoregamesActivity extends Activity {
	// #########################################################################
	// # Private Members
	// #########################################################################

	/** The play button of the screen. */
	private ImageButton mPlayButton;
	
	/** The URL of the HTML page to display. */
	private String mWebviewUrl;

	/** If the webview should load the URL or the data attribute. */
	private boolean mLoadWithUrl = false;

	/** The FileProvider authority that serves the cached page. */
	private String mAuthority;
	
	// #########################################################################
	// # Private Methods
	// #########################################################################

	/**
	 * Hides the ActionBar and, where supported, the system bars. This function
	 * is called whenever the visibility changes to potentially set the UI
	 * visibility to the state we expect it to be.
	 */
	@SuppressLint("NewApi")
	private void hideSystemUI() {
    	// getActionBar exists from HONEYCOMB on; it is null for themes without an action bar.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		if (getActionBar() != null) {
    			// Hide the ActionBar if one exists.
    			getActionBar().hide();
    		}
    	}
    	
    	// IMMERSIVE_STICKY lets swiped-in bars hide again by themselves.
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
    		// This requires API level 19 or up.
    		getWindow().getDecorView().setSystemUiVisibility(
    			View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
	        	View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
    			View.SYSTEM_UI_FLAG_FULLSCREEN |
    			View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
    			View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
    			View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    	}
	}

	/**
	 * Called when the user clicks the play button to return to the game.
	 */
	private void onPlayButtonClicked() {
		MoregamesManager.fireOnPlayButtonClicked(this);
	}

	// #########################################################################
	// # Overridden Methods from Activity
	// #########################################################################

	/**
	 * Initializes the activity.
	 * @param savedInstanceState The Android Bundle that stores all the values.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Get the display size as a fallback for the view size.
		final DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		int activityViewWidth = displayMetrics.widthPixels;
		int activityViewHeight = displayMetrics.heightPixels;
		
		// Get the URL of the page to load if it was send to us.
		Intent intent = getIntent();
		if (intent != null) {
			mWebviewUrl = intent.getStringExtra(MoregamesManager.INTENT_EXTRA_WEBVIEW_URL);
			mLoadWithUrl = intent.getBooleanExtra(MoregamesManager.INTENT_EXTRA_LOAD_WITH_URL, false);
			mAuthority = intent.getStringExtra(MoregamesManager.INTENT_EXTRA_AUTHORITY);
			// Sizes sent in the intent replace the display size; a missing extra keeps it.
			activityViewWidth = intent.getIntExtra(MoregamesManager.INTENT_EXTRA_VIEW_WIDTH, activityViewWidth);
			activityViewHeight = intent.getIntExtra(MoregamesManager.INTENT_EXTRA_VIEW_HEIGHT, activityViewHeight);
		}
		
		// Load the layout from the XML file.
		setContentView(R.layout.moregames);

		// Initial setup of the UI mode.
		hideSystemUI();
		
		// In HONEYCOMB and up hide the system UI again once it becomes visible.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// If the system UI is shown again, hide it.
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								hideSystemUI();
							}
						}
					});
		}
		
		// Resize the button so that it keeps the aspect ratio of its background
		// and fills the height in landscape or the width in portrait.
		mPlayButton = findViewById(R.id.playButton);
		RelativeLayout.LayoutParams layoutParams;
		// Landscape: the button is as high as the view. Width = height × background width /
		// background height, e.g. 720 × 200 / 400 = 360.
		if (activityViewWidth > activityViewHeight) {
			// Casting to float before the division keeps the fraction for Math.round; the product
			// is still computed as int.
			layoutParams = new RelativeLayout.LayoutParams(Math.round((float)(activityViewHeight * mPlayButton.getBackground().getIntrinsicWidth()) / mPlayButton.getBackground().getIntrinsicHeight()), activityViewHeight);
			// Only in landscape is the button pinned to the right edge.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			mPlayButton.setLayoutParams(layoutParams);
		} else {
			// Portrait: full width, height = width × background height / background width, e.g.
			// 720 × 200 / 400 = 360.
			layoutParams = new RelativeLayout.LayoutParams(activityViewWidth, Math.round((float)(mPlayButton.getBackground().getIntrinsicHeight() * activityViewWidth) / mPlayButton.getBackground().getIntrinsicWidth()));
			mPlayButton.setLayoutParams(layoutParams);
		}

		// Clicking the play button closes the MoreGames screen.
		mPlayButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onPlayButtonClicked();
			}
		});

		// It is possible that the device has no hard button but an external
		// keyboard is connected. This is handled here.
		mPlayButton.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean eventHandled = false;
				// All listed keys fall through to the same handling; other keys go to the default
				// handling.
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_BUTTON_A:
				case KeyEvent.KEYCODE_BUTTON_B:
				case KeyEvent.KEYCODE_BUTTON_C:
				case KeyEvent.KEYCODE_BUTTON_X:
				case KeyEvent.KEYCODE_BUTTON_Y:
				case KeyEvent.KEYCODE_BUTTON_Z:
				case KeyEvent.KEYCODE_BUTTON_START:
				case KeyEvent.KEYCODE_BUTTON_SELECT:
					// Close the MoreGames screen on key up; key down is consumed too.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onPlayButtonClicked();
					}
					eventHandled = true;
				}

				return eventHandled;
			}
		});

		WebView webView = findViewById(R.id.webView);

		// Initialize the WebView.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setVerticalScrollbarOverlay(true);
		webView.setHorizontalScrollbarOverlay(true);
		// Links other than local files are opened in an external activity.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				Toast.makeText(MoregamesActivity.this, description,
						Toast.LENGTH_SHORT).show();
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean urlIntercepted = false;
				if (url == null || !(url.startsWith("file://") || url.startsWith("content://" + mAuthority + "/"))) {
					Intent intent = new Intent(Intent.ACTION_VIEW,
							Uri.parse(url));
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					try {
						MoregamesActivity.this.startActivity(intent);
						// true stops the WebView from loading the URL itself.
						urlIntercepted = true;
					} catch (ActivityNotFoundException e) {
						if (url != null && url.startsWith("market://")) {
							url = url.replace("market://", "http://");
							intent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							try {
								MoregamesActivity.this.startActivity(intent);
								urlIntercepted = true;
							} catch (ActivityNotFoundException e1) {
							}
						}
					}
				}

				// false for local URLs and when no activity took the URL; the WebView then loads
				// it itself.
				return urlIntercepted;
			}
		});

		// It is possible that the device has no hard button but an external
		// keyboard is connected. This is handled here.
		webView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				boolean eventHandled = false;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
					// Close the MoreGames screen on key up; key down is consumed too.
					if (event.getAction() == KeyEvent.ACTION_UP) {
						onPlayButtonClicked();
					}
					eventHandled = true;
				}

				return eventHandled;
			}
		});

		// Load the web page.
		if (mLoadWithUrl) {
			// Here the extra is a full URL; otherwise it is the cache folder's path.
			webView.loadUrl(mWebviewUrl);
		} else {
			// The cache folder is served through the FileProvider: its index page's URI without the
			// file name is the base for the page.
			String indexUri = FileProvider.getUriForFile(this, mAuthority, new File(mWebviewUrl, "index.html")).toString();
			mWebviewUrl = indexUri.substring(0, indexUri.length() - "index.html".length());
			String sourceFlag = "index.html?source=" + getPackageName();
			// The page redirects at once to index.html with the package name as source; it and
			// back.gif resolve against the base.
			String dataToLoad = "<html><head><meta http-equiv=\"refresh\" content=\"0 ; URL="
					+ sourceFlag + 
					"\"></head><body style=\"background-image: url('back.gif');\"></body></html>";
			// The base URL lets the relative links in this page reach the cache folder.
			webView.loadDataWithBaseURL(mWebviewUrl, dataToLoad, "text/html", "UTF-8", null);
		}
		
		// Set the background color of the WebView.
		webView.setBackgroundColor(0xFF7B7B7E);

		// Setup the navigation between both elements.
		webView.setNextFocusLeftId(R.id.playButton);
		mPlayButton.setNextFocusRightId(R.id.webView);

		// Give the play button the initial focus.
		mPlayButton.setFocusableInTouchMode(true);
		mPlayButton.requestFocus();
	}

	/**
	 * The activity goes into the foreground. Ensure that the button received the focus again.
	 */
	@Override
	protected void onResume() {
		// Call the super method.
		super.onResume();

		// Make sure that the focus is on the button, just to be sure.
		if (mPlayButton != null) {
			mPlayButton.requestFocus();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Bars shown while the window lost focus, e.g. behind a dialog, are hidden again on
		// return.
		if (hasFocus) {
			hideSystemUI();
		}
	}
}
