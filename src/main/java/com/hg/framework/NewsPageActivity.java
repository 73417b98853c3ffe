package com.hg.framework;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

/** Activity to display the configured news page. */
public class NewsPageActivity extends Activity {
	public static final String INTENT_EXTRA_CALLBACK_METHOD = "com.hg.news.extra.callbackMethod";
	public static final String INTENT_EXTRA_CALLBACK_OBJECT = "com.hg.news.extra.callbackObject";
	public static final String INTENT_EXTRA_PLATFORM = "com.hg.news.extra.platform";
	public static final String INTENT_EXTRA_URL = "com.hg.news.extra.url";
	
	private WebView mWebView;
	/**
	 * Native callback ids read from the intent; they stay 0 when the extra is absent, and closing
	 * then fires nothing.
	 */
	private int mCallbackObject = 0;
	private int mCallbackMethod = 0;
	private String mUrl = null;
	private String mPlatform = null;

	/** Hide the Action and Status Bar as well as the Navigation Bar. */
	@SuppressLint("NewApi")
	private void hideSystemUI() {
		// getActionBar needs API 11 and the immersive flags need API 19, so each step is guarded
		// on its own; between those levels only the action bar is hidden.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (getActionBar() != null) {
				getActionBar().hide();
			}
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// enable immersive sticky mode
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
					View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
					// Hide the nav bar and status bar
					View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
					View.SYSTEM_UI_FLAG_FULLSCREEN);
		}
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// get callback from intent
		Intent intent = getIntent();
		// Without an intent the ids stay 0 and the URL and platform stay null, and those nulls are
		// still passed to getNewsPageUrl.
		if (intent != null) {
			mCallbackObject = intent.getIntExtra(INTENT_EXTRA_CALLBACK_OBJECT, 0);
			mCallbackMethod = intent.getIntExtra(INTENT_EXTRA_CALLBACK_METHOD, 0);
			mUrl = intent.getStringExtra(INTENT_EXTRA_URL);
			mPlatform = intent.getStringExtra(INTENT_EXTRA_PLATFORM);
		}
		
		// initialize layout
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT));
		
		// initialize web view
		mWebView = new WebView(this);
		WebSettings settings = mWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		// Pinch zoom is allowed; on API 11 and later the on-screen zoom buttons are turned off
		// below.
		settings.setBuiltInZoomControls(true);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			settings.setDisplayZoomControls(false);
		}
		
		// progress bar
		final ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyle);
		RelativeLayout.LayoutParams progressLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressLayout.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressBar.setLayoutParams(progressLayout);
		
		// setup web view
		final String viewUrl = FrameworkWrapper.getNewsPageUrl(mUrl, mPlatform);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				// Runs when a page load finishes and takes the spinner out of the layout.
				if (progressBar != null) {
					layout.removeView(progressBar);
				}
			}
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.startsWith("action://", 0)) {
					if (url.equals("action://close")) {
						NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
						finish();
					}
				} else if (url.equals(viewUrl)) {
					return false;
				} else {
					FrameworkWrapper.openURL(url);
				}
				
				return true;
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// Only a failure of the news page itself shows the dialog; errors for other
				// resources are ignored. Both OK and cancelling fire the callback and close, so
				// the caller is told either way.
				if (failingUrl.equals(viewUrl)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(NewsPageActivity.this);
					alert.setTitle("Error");
					alert.setMessage("Failed to load the news page!");
					alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
							finish();
						}
					});
					alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
							finish();
						}
					});
					alert.show();
				}
			}
		});

		// setup key listener
		mWebView.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				switch(keyCode) {
				// Gamepad B and Y act like back. Both key down and key up reach this listener; both
				// are consumed, and only key up closes the page.
				case KeyEvent.KEYCODE_BUTTON_B:
				case KeyEvent.KEYCODE_BUTTON_Y:
				case KeyEvent.KEYCODE_BACK:
					if (event.getAction() == KeyEvent.ACTION_UP) {
						NativeMessageHandler.fireNativeCallback(mCallbackObject, mCallbackMethod, "");
						finish();
					}
					return true;
				}
				return false;
			}
		});

		// load layouts
		RelativeLayout.LayoutParams webViewLayout = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		mWebView.setLayoutParams(webViewLayout);
		layout.addView(mWebView);
		// Added after the WebView so the spinner draws on top of it.
		layout.addView(progressBar);
		setContentView(layout);
		
		// hide status Bar
		hideSystemUI();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// keep the action bar hidden as long as the user does not touch the screen
			getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(
					new View.OnSystemUiVisibilityChangeListener() {
						@Override
						public void onSystemUiVisibilityChange(int visibility) {
							// Detect when we go out of full screen (we ignore immersive API)
							if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
								hideSystemUI();
							}
						}
					});
		}

		// Focus lets the WebView's key listener receive back and gamepad keys.
		mWebView.requestFocus();
		mWebView.loadUrl(viewUrl);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWebView != null) {
			// Focus is requested again on return so the key listener keeps receiving keys.
			mWebView.requestFocus();
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// re-hide system UI
		if (hasFocus) {
			// Reapplied each time the window regains focus.
			hideSystemUI();
		}
	}
}
