/*
 * Checks under Robolectric that BrowserActivity, opened with a session id and server URL, loads
 * the launcher page with JavaScript and DOM storage on and the session cookie set. It also checks
 * that the activity closes with a toast once a logout or session-expired page finishes loading.
 * Each test builds the activity through open(), and finishLoading() feeds page URLs to the
 * WebViewClient the activity registered.
 */
package com.dorvilor.mobileshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.CookieManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserActivityTest {

	static final String SERVER = "http://localhost:8080";

	BrowserActivity open() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class)
				.putExtra("sessionId", "abc-123").putExtra("serverURL", SERVER);
		// setup() runs the whole start-up lifecycle, so the load and cookie calls have already
		// happened when a test inspects the activity.
		return Robolectric.buildActivity(BrowserActivity.class, intent).setup().get();
	}

	// The renderer here draws nothing, so the test reports the page that finished loading.
	void finishLoading(BrowserActivity browser, String url) {
		shadowOf(browser.webView).getWebViewClient().onPageFinished(browser.webView, url);
	}

	@Test
	public void opensTheWebAppWithTheSessionCookie() {
		BrowserActivity browser = open();
		assertEquals(SERVER + "/launcher/rf", shadowOf(browser.webView).getLastLoadedUrl());
		assertTrue(browser.webView.getSettings().getJavaScriptEnabled());
		assertTrue(browser.webView.getSettings().getDomStorageEnabled());
		// The cookie value must be the sessionId extra given in open().
		assertEquals("sessionId=abc-123", CookieManager.getInstance().getCookie(SERVER));
	}

	@Test
	public void logoutAndExpiryEndTheWebApp() {
		BrowserActivity browser = open();
		// A launcher page finishing must leave the activity running, which is the baseline for the
		// two ending cases.
		finishLoading(browser, SERVER + "/launcher/rf");
		assertFalse(browser.isFinishing());

		finishLoading(browser, SERVER + "/login/logout");
		assertEquals("Logged out.", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());

		// A fresh activity is needed because the first one is already finishing.
		browser = open();
		finishLoading(browser, SERVER + "/login/session-expired");
		assertEquals("Session expired.", ShadowToast.getTextOfLatestToast());
		assertTrue(browser.isFinishing());
	}
}
