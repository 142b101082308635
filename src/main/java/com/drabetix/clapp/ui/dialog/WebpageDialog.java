/*
 * Shows a dialog that fills the screen with a WebView loading one URL. A progress bar tracks the
 * load and hides once progress reaches 100. The title bar appears only for a non-empty title.
 */
package com.drabetix.clapp.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.drabetix.clapp.R;

public class WebpageDialog extends Dialog {
	/**
	 * Set by the constructor and read in onCreate when the dialog is first shown.
	 */
	String mTitle;
	String mUrl;

	WebView mWebView;
	ProgressBar mProgressBar;
	View mProgressBarHolder;

	public WebpageDialog(Context ctx, String title, String url) {
		super(ctx, R.style.Theme_AppCompat_Dialog);
		mTitle = title;
		mUrl = url;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must run before setContentView, so the title is decided first; a
		// null title and an empty one both remove the title bar.
		if (mTitle != null && mTitle.length() > 0) {
			setTitle(mTitle);
		} else {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.webpage_dialog);

		// Set after setContentView so the window fills the screen instead of wrapping its content.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);

		mWebView = (WebView) findViewById(R.id.webview);

		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.getSettings().setAllowFileAccess(true);
		mWebView.getSettings().setAppCacheEnabled(true);
		mWebView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);

		mWebView.setWebChromeClient(new WebChromeClientOverride());
		mWebView.setWebViewClient(new WebpageClient());

		mProgressBar = (ProgressBar) findViewById(R.id.progress_bar);
		mProgressBarHolder = findViewById(R.id.progress_bar_holder);

		mProgressBarHolder.setVisibility(View.VISIBLE);
		// The bar starts at 10 so some progress shows before the first callback arrives.
		mProgressBar.setProgress(10);
		mProgressBar.setMax(100);

		mWebView.loadUrl(mUrl);
	}

	public class WebChromeClientOverride extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// At 100 the whole holder is hidden, not just the bar.
			if (newProgress >= 100) {
				mProgressBarHolder.setVisibility(View.GONE);
			} else {
				mProgressBar.setProgress(newProgress);
			}
		}
	}

	public class WebpageClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// swallow all navigation away from the initial page
			return true;
		}
	}
}
