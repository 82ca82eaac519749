/*
 * Collects a server URL, username and password, checks that none is empty, and stores the URL and
 * username in private preferences. It then posts the credentials as JSON to the server's mobile
 * login endpoint on a background task. The shared sessionId field carries the result: the task
 * sets it from the response's "sessionUUID", and onPostExecute opens BrowserActivity when it is
 * set or shows the captured error otherwise. The click handler clears sessionId before each
 * attempt, so an id left over from an earlier login cannot count as success.
 */
package com.dorvilor.mobileshell;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class LoginActivity extends Activity {

	String serverURL;
	String username;
	String password;
	/**
	 * Written on the background thread by postData and read on the UI thread in onPostExecute;
	 * null means the current attempt has not succeeded.
	 */
	String sessionId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		Button loginButton = (Button) findViewById(R.id.loginButton);
		final EditText serverURLTextField = (EditText) findViewById(R.id.serverUrl);
		final EditText usernameTextField = (EditText) findViewById(R.id.username);
		final EditText passwordTextField = (EditText) findViewById(R.id.password);
		
		// Restore preferences
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		String defaultServerURL = preferences.getString("serverURL", null);
		String defaultUserToLogin = preferences.getString("username", null);
		
		if (defaultServerURL != null) {
			serverURLTextField.setText(defaultServerURL);
			usernameTextField.requestFocus();
		}
		// When both values are saved, focus ends on the password field, because this second
		// requestFocus overrides the first.
		if (defaultUserToLogin != null) {
			usernameTextField.setText(defaultUserToLogin);
			passwordTextField.requestFocus();
		}

		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					sessionId = null;
					login();
				} catch (Exception error) {
					// Only errors thrown while preparing the request, such as JSON building, reach
					// here; network and server errors come back through the task's errorMessage
					// instead.
					displayAlert(error.getMessage());
				}
			}
		});
	}

	private void displayWebView() {
		Intent intent = new Intent(getApplicationContext(), BrowserActivity.class);
		// These extra keys must match the ones BrowserActivity reads in onCreate.
		intent.putExtra("sessionId", sessionId);
		intent.putExtra("serverURL", serverURL);
		startActivity(intent);
	}

	private void displayAlert(String message) {
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle("Alert");
		adb.setMessage(message);
		adb.setNegativeButton(android.R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		adb.setIcon(android.R.drawable.ic_dialog_alert);
		adb.show();
	}

	/**
	 * Checks the fields in the order server URL, username, password; the first empty one gets an
	 * alert and focus, and nothing is sent.
	 */
	private void login() throws Exception {

		EditText serverUrlText = (EditText) findViewById(R.id.serverUrl);
		EditText usernameText = (EditText) findViewById(R.id.username);
		EditText passwordText = (EditText) findViewById(R.id.password);

		serverURL = serverUrlText.getText().toString();
		username = usernameText.getText().toString();
		password = passwordText.getText().toString();

		if (serverURL != null && serverURL.length() >= 1) {
			if (username != null && username.length() >= 1) {
				if (password != null && password.length() >= 1) {
					
					SharedPreferences preferences = getPreferences(MODE_PRIVATE);
					SharedPreferences.Editor editor = preferences.edit();
					
					// Save serverURL and username into local preferences.
					editor.putString("serverURL",  serverURL);
					editor.putString("username", username);
					// The values are committed before the request is sent, so they are remembered
					// even when the login then fails.
					editor.commit();
					
					// Attempt to Login
					String fullURL = serverURL + "/infoplus-wms/api/mobile/v1.0/login";
					String jsonParams = new JSONObject().put("username", username).put("password", password).toString();
					
					// The two params are read back by position in postData, URL first and JSON
					// body second.
					new AsyncLoginTask().execute(fullURL, jsonParams);
				} else {
					displayAlert("You must enter a Password.");
					passwordText.requestFocus();
				}
			} else {
				displayAlert("You must enter a Username.");
				usernameText.requestFocus();
			}
		} else {
			displayAlert("You must enter a Server URL.");
			serverUrlText.requestFocus();
		}

	}

	private class AsyncLoginTask extends AsyncTask<String, Integer, Double> {

		/**
		 * Holds the message of whatever postData threw, for onPostExecute to show.
		 */
		String errorMessage;

		@Override
		protected Double doInBackground(String... params) {
			try {
				postData(params);
			} catch (Exception ex) {
				errorMessage = ex.getMessage();
			}
			// The returned value is ignored; onPostExecute decides success by sessionId alone.
			return 1.0;
		}

		@Override
		protected void onPostExecute(Double result) {
			if (sessionId != null) {
				Toast.makeText(getApplicationContext(), "Logging in.", Toast.LENGTH_LONG).show();
				((EditText) findViewById(R.id.password)).setText("");
				displayWebView();
			}
			else
			{
				displayAlert(errorMessage);
			}
		}

		public void postData(String... params) throws Exception {

			String fullURL = params[0];
			String postData = params[1];

			HttpURLConnection urlConnection = null;
			BufferedReader reader = null;
			InputStream is = null;

			try {

				URL url = new URL(fullURL);

				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoOutput(true);
				// Chunk length 0 selects the default chunk size, so the body is streamed without a
				// Content-Length header.
				urlConnection.setChunkedStreamingMode(0);
				// Both the connect and each read give up after 10 seconds.
				urlConnection.setReadTimeout(10000);
				urlConnection.setConnectTimeout(10000);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type",
						"application/json");
				urlConnection.setRequestProperty("Accept", "application/json");

				OutputStream out = urlConnection.getOutputStream();
				out.write(postData.getBytes("UTF-8"));

				// Reading the status completes the request and waits for the server's reply.
				int httpResult = urlConnection.getResponseCode();

				// A 500 is reported as wrong login details; any other status besides 200 gets the
				// generic support message.
				if (httpResult != HttpURLConnection.HTTP_OK) {
					if (httpResult == HttpURLConnection.HTTP_INTERNAL_ERROR)
					{
						throw new Exception("Could not log in.  Please double check your Server URL, Username, and Password information.");
					}
					throw new Exception("An unknown error occurred logging into Shelfwise.  Please contact customer support.");	
				}

				is = urlConnection.getInputStream();
				StringBuilder response = new StringBuilder();

				reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));

				String inputLine;
				// Lines are joined without separators, which does not affect JSON parsing.
				while ((inputLine = reader.readLine()) != null) {
					response.append(inputLine);
				}

				// Close Reader
				reader.close();

				//Process Json
				JSONObject jsonObject = new JSONObject(response.toString());
				// getString throws when "sessionUUID" is absent, which leaves sessionId null, so
				// the task reports that JSON error.
				sessionId = jsonObject.getString("sessionUUID");

			} 
			catch (UnknownHostException uhe) {
				// An unknown host, a failed TLS handshake and a malformed URL all produce the same
				// server URL format hint.
				throw new Exception("You must provide a valid server URL in the format 'https://<YOUR_SUBDOMAIN>.shelfwise.example'.");
			}
			catch (SSLHandshakeException sshe) {
				throw new Exception("You must provide a valid server URL in the format 'https://<YOUR_SUBDOMAIN>.shelfwise.example'.");
			} 
			catch (MalformedURLException mue) {
				throw new Exception("You must provide a valid server URL in the format 'https://<YOUR_SUBDOMAIN>.shelfwise.example'.");
			} 
			catch (Exception ex) {
				throw ex;
			} 
			finally {

				// Close Connection
				try {
					// Each close has its own try, so a resource that is still null because the
					// failure came before it was created, or a failing close, cannot replace the
					// exception already being thrown.
					urlConnection.disconnect();
				} catch (Exception ignore) {
				}

				// Close Reader
				try {
					reader.close();
				} catch (Exception ignore) {
				}

				// Close is
				try {
					is.close();
				} catch (Exception ignore) {
				}
			}

		}
	}
}
