/*
 * Signs a user in, or, with viewShowing "3", sets a new password for the stored email. It also
 * holds the static helpers that other screens share for posting forms, showing alerts and storing
 * the signed-in user. A click checks both fields and the connection, then LoginTask posts through
 * post and handles the reply on the main thread. A successful sign-in is written by saveUser and
 * ends the screen with RESULT_OK. Callers such as ClientSignUp follow up by reading user_email
 * from preferences.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sign-in screen. With extra viewShowing "3" it shows the password form of a signed-in client
 * instead.
 */
public class UserLogin extends Activity implements View.OnClickListener {

	ActivityTracker tracker;
	ProgressDialog progressDialog = null;
	String viewShowing = "";
	EditText emailEdit, passwordEdit;

	/**
	 * Stores the signed-in user from a login or sign-up reply; logout clears the same keys.
	 */
	static void saveUser(SharedPreferences prefs, JSONObject json) throws JSONException {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("user_id", json.getString("user_id"));
		editor.putString("user_email", json.getString("email"));
		editor.putString("account_type", json.getString("account_type"));
		editor.putString("account_type_id", json.getString("account_type_id"));
		editor.putString("fullname", json.getString("fullname"));
		editor.putString("firstname", json.getString("firstname"));
		editor.putString("office_id", json.getString("office_id"));
		editor.commit();
	}

	/**
	 * Posts the pairs and returns the reply body, or "" when the request fails.
	 */
	static String post(ActivityTracker tracker, String url, List<NameValuePair> pairs) {
		// A new client is built for each request, so no connection is kept between calls.
		HttpClient httpClient = HttpClientFactory.createClient();
		HttpPost httpPost = new HttpPost(url);
		try {
			Logger.logInfo("nameValuePairs", pairs.size() + "");
			// The pairs go out as a URL-encoded form body in UTF-8.
			httpPost.setEntity(new UrlEncodedFormEntity(pairs, "utf-8"));
			HttpResponse response = httpClient.execute(httpPost);
			return tracker.readStream(response.getEntity().getContent()).toString();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}

	static void alert(Activity activity, String message) {
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK", null).show();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.user_login);

		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();

		Bundle extras = getIntent().getExtras();
		// getString returns null for a missing key, so viewShowing stays "" and the sign-in form
		// is shown.
		if (extras != null && extras.getString("viewShowing") != null) {
			viewShowing = extras.getString("viewShowing");
		}

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		topBar.setBackgroundColor(Color.parseColor(prefs.getString("primary_color", "")));
		findViewById(R.id.back).setOnClickListener(this);
		Button loginBtn = (Button) findViewById(R.id.loginBtn);
		loginBtn.setOnClickListener(this);
		emailEdit = (EditText) findViewById(R.id.email_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);

		String screen = "User Login Screen";
		if (viewShowing.equalsIgnoreCase("3")) {
			screen = "Create Password Screen";
			((TextView) findViewById(R.id.titleText)).setText("Reset Password");
			// The email is fixed to the stored one, because create_password posts it together with
			// the stored user_id.
			emailEdit.setText(prefs.getString("user_email", ""));
			emailEdit.setEnabled(false);
			passwordEdit.setHint("New Password");
			loginBtn.setText("Save");
		}
		tracker.trackUserActivity(prefs.getString("user_id", ""), prefs.getString("id", ""), "app_general", screen, "");
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		case R.id.loginBtn:
			// The email is trimmed but the password is not, so a password of only spaces passes
			// this check.
			if (emailEdit.getText().toString().trim().length() == 0 || passwordEdit.getText().toString().length() == 0) {
				alert(this, "Please enter your email and password.");
				return;
			}
			if (tracker.isOnlineOrAlert()) {
				new LoginTask().execute();
			}
			break;
		}
	}

	/**
	 * Signs in through user_login.php, or sets the password through create_password.php in view 3.
	 */
	class LoginTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(UserLogin.this, "", "Please Wait", true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			pairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
			pairs.add(new BasicNameValuePair("email", emailEdit.getText().toString().trim()));
			pairs.add(new BasicNameValuePair("password", passwordEdit.getText().toString()));
			// View 3 sends user_id and no device token; sign-in sends the regid token instead.
			if (viewShowing.equalsIgnoreCase("3")) {
				pairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				return post(tracker, Endpoints.createPassword, pairs);
			}
			pairs.add(new BasicNameValuePair("deviceToken", prefs.getString("regid", "")));
			return post(tracker, Endpoints.loginUser, pairs);
		}

		@Override
		protected void onPostExecute(String responseBody) {
			// The dialog is cancelable, so a dismissed request drops its reply and the screen
			// stays open.
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}
			progressDialog.dismiss();
			try {
				if (responseBody.length() > 0) {
					JSONObject json = new JSONObject(responseBody);
					Logger.logInfo("JsonObj==", json + "");
					if (!json.getString("status").equalsIgnoreCase("1")) {
						alert(UserLogin.this, json.getString("message"));
					} else if (viewShowing.equalsIgnoreCase("3")) {
						// The dialog is not cancelable, so the screen finishes only after the user
						// reads the message and taps OK.
						new AlertDialog.Builder(UserLogin.this).setMessage(json.getString("message")).setCancelable(false)
								.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										setResult(RESULT_OK, new Intent());
										finish();
									}
								}).show();
					} else {
						// saveUser runs before finish, so the caller's onActivityResult already
						// finds user_email.
						saveUser(getSharedPreferences("MyPrefsFile", 0), json);
						setResult(RESULT_OK, new Intent());
						finish();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
