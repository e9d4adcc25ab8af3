package co.jalrizo.corelib;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * One help topic. Help passes either an anchor in the bundled help document or, for cloud
 * builds, a full link from the operator's help links; links are followed inside this page.
 */
public class WebHelp extends AppBaseActivity {
	private static final String WEBHELP_TAG = "WebHelp";
	static final String HELP_DOCUMENT = "file:///android_asset/help.html";

	WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this WebView rather than passing them
		// to a browser.
		mWebView.setWebViewClient(new WebViewClient());
		setContentView(mWebView);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(R.string.tutorial_title);
			actionBar.setDisplayHomeAsUpEnabled(true);
		}

		String anchor = getIntent().getStringExtra("anchor");
		String url;
		// Without an anchor the help document opens at its top; a value that starts with "http"
		// (which covers "https" too) is loaded as a full link.
		if (anchor == null)
			url = HELP_DOCUMENT;
		else if (anchor.startsWith("http"))
			url = anchor;
		else
			url = HELP_DOCUMENT + "#" + anchor;
		Log.v(WEBHELP_TAG, "Loading " + url);
		mWebView.loadUrl(url);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed() {
		// Back goes through the page history first and leaves the screen only from its first page.
		if (mWebView.canGoBack())
			mWebView.goBack();
		else
			super.onBackPressed();
	}
}
