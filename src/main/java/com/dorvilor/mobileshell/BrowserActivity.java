/*
 * Shows the server's web interface for a logged-in session. The session id and server URL arrive
 * as intent extras and are turned into a cookie for the server's host. The WebView then loads the
 * launcher page, and this screen closes once a page finishes loading on the logout or
 * session-expired path.
 */
package com.dorvilor.mobileshell;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class BrowserActivity extends Activity {

	WebView webView;
	String serverURL;
	String sessionId;

	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_browser);

		Intent intent = getIntent();
		sessionId = intent.getStringExtra("sessionId");
		serverURL = intent.getStringExtra("serverURL");

		// Only the host is kept, so the cookie's Domain attribute carries no scheme, port or path.
		String domain = Uri.parse(serverURL).getHost();
		
		webView = (WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);

		// Clear Cache
		webView.clearCache(true);

		// Save Cookie to this domain.
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		// The cookie is keyed by the full server URL and scoped to every path, so later pages on
		// that host send the session id.
		String cookieStr = "sessionId=" + sessionId + " ; Domain=" + domain + "; Path=/";
		cookieManager.setCookie(serverURL, cookieStr);

		// api >= 21
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Writes the cookie to persistent storage before the first page load; flush only
			// exists from API 21 on.
			cookieManager.flush();
		}

		WebViewClient webViewClient = new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				// This is a suffix match on the finished URL, so the same paths followed by a
				// query string or fragment would not close the screen.
				if (url.endsWith("/login/logout")) {
					Toast.makeText(getBaseContext(), "Logged out.", Toast.LENGTH_LONG).show();
					BrowserActivity.this.finish();
				}
				else if (url.endsWith("/login/session-expired")) {
					Toast.makeText(getBaseContext(), "Session expired.", Toast.LENGTH_LONG).show();
					BrowserActivity.this.finish();
				}
			}

		};
		webView.setWebViewClient(webViewClient);
		webView.setWebChromeClient(new WebChromeClient());

		webView.loadUrl(serverURL + "/launcher/rf");
	}
	
}
