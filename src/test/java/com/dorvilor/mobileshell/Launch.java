package com.dorvilor.mobileshell;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start on this machine, where Robolectric is the host: it does the launcher's part and
 * the user's typing, then prints what the screen shows. Run on demand:
 * mvn -q test -Dtest=Launch -Dserver=URL -Dusername=NAME -Dpassword=WORD
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, main).setup().get();
		Intent browser = logIn(login, System.getProperty("server", ""), System.getProperty("username", ""),
				System.getProperty("password", ""));

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		if (alert != null) {
			System.out.println("Alert: " + shadowOf(alert).getMessage());
			return;
		}
		System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		BrowserActivity page = Robolectric.buildActivity(BrowserActivity.class, browser).setup().get();
		System.out.println("WebView loads: " + shadowOf(page.webView).getLastLoadedUrl());
		System.out.println("Cookie: " + CookieManager.getInstance().getCookie(page.serverURL));
	}

	// Types the three fields, clicks Login and waits for the reply; returns the Intent that
	// LoginActivity then started, or null.
	static Intent logIn(LoginActivity login, String server, String username, String password) {
		((EditText) login.findViewById(R.id.serverUrl)).setText(server);
		((EditText) login.findViewById(R.id.username)).setText(username);
		((EditText) login.findViewById(R.id.password)).setText(password);
		PausedExecutorService executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
		login.findViewById(R.id.loginButton).performClick();
		// Runs the request on this thread; its connect and read timeouts bound the wait.
		executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(login).getNextStartedActivity();
	}
}
