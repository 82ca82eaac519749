/*
 * Drives LoginActivity under Robolectric against a LoginServer started for each test on a free
 * loopback port. Each login goes through Launch.logIn, which fills the three fields, clicks Login,
 * runs the request on the test thread and returns the Intent the activity started, or null. The
 * tests then check alerts, toasts, focus, remembered fields and the server's session map.
 */
package com.dorvilor.mobileshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

	LoginServer loginServer;
	String serverURL;

	@Before
	public void startServer() throws Exception {
		// Port 0 takes a free port. The only account's password holds a slash and a quote, so a
		// successful login shows that both survive the JSON body.
		loginServer = LoginServer.start(0, "alice:se/cr\"et");
		serverURL = "http://localhost:" + loginServer.server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		// Stopping with delay 0 closes at once, so each test starts with its own server and an
		// empty session map.
		loginServer.server.stop(0);
	}

	LoginActivity start() {
		return Robolectric.buildActivity(LoginActivity.class).setup().get();
	}

	String alert() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void launcherOpensTheLoginForm() {
		// setPackage limits resolution to this app, so the launcher entry must resolve to
		// LoginActivity.
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(main, 0);
		assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

		LoginActivity login = start();
		assertEquals("Server URL", ((EditText) login.findViewById(R.id.serverUrl)).getHint().toString());
		assertTrue(login.findViewById(R.id.loginButton).isShown());
	}

	@Test
	public void emptyFieldsAreReportedInOrderAndNothingIsSent() {
		LoginActivity login = start();
		assertNull(Launch.logIn(login, "", "alice", "x"));
		assertEquals("You must enter a Server URL.", alert());
		assertTrue(login.findViewById(R.id.serverUrl).isFocused());

		assertNull(Launch.logIn(login, serverURL, "", "x"));
		assertEquals("You must enter a Username.", alert());
		assertTrue(login.findViewById(R.id.username).isFocused());

		assertNull(Launch.logIn(login, serverURL, "alice", ""));
		assertEquals("You must enter a Password.", alert());
		assertTrue(login.findViewById(R.id.password).isFocused());
		// None of the rejected attempts reached the server, so it issued no session.
		assertTrue(loginServer.sessions.isEmpty());
	}

	@Test
	public void rightCredentialsOpenTheBrowserWithTheIssuedSession() {
		LoginActivity login = start();
		Intent browser = Launch.logIn(login, serverURL, "alice", "se/cr\"et");

		assertEquals("Logging in.", ShadowToast.getTextOfLatestToast());
		// After a successful login the password field is cleared.
		assertEquals("", ((EditText) login.findViewById(R.id.password)).getText().toString());
		assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
		// The sessionId extra must be a session the server issued for alice, which ties the Intent
		// to the server's reply.
		assertEquals("alice", loginServer.sessions.get(browser.getStringExtra("sessionId")));
		assertEquals(serverURL, browser.getStringExtra("serverURL"));
	}

	@Test
	public void serverAndUserAreRememberedEvenWhenLoginFails() {
		// This login fails, yet the next start still shows the server and username.
		Launch.logIn(start(), serverURL, "alice", "wrong");

		LoginActivity next = start();
		assertEquals(serverURL, ((EditText) next.findViewById(R.id.serverUrl)).getText().toString());
		assertEquals("alice", ((EditText) next.findViewById(R.id.username)).getText().toString());
		// With both fields filled in, focus goes straight to the password.
		assertTrue(next.findViewById(R.id.password).isFocused());

		// With only a URL saved, the focus goes to the username.
		next.getPreferences(LoginActivity.MODE_PRIVATE).edit().remove("username").commit();
		assertTrue(start().findViewById(R.id.username).isFocused());
	}

	@Test
	public void failedLoginsAreReportedAndOpenNoBrowser() {
		// A wrong password makes the server answer 500, which is reported as "Could not log in."
		assertNull(Launch.logIn(start(), serverURL, "alice", "wrong"));
		assertTrue(alert().startsWith("Could not log in."));

		// The extra path segment makes the login request miss the server's login path, so the
		// server answers 404, which the app reports as an unknown error.
		assertNull(Launch.logIn(start(), serverURL + "/elsewhere", "alice", "se/cr\"et"));
		assertTrue(alert().startsWith("An unknown error occurred"));

		// A URL without a scheme is rejected as invalid.
		assertNull(Launch.logIn(start(), "localhost", "alice", "se/cr\"et"));
		assertTrue(alert().startsWith("You must provide a valid server URL"));
	}
}
