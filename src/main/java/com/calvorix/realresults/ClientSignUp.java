package com.calvorix.realresults;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client sign-up, the task root while client_login_require is "1" and no one is signed in.
 * Existing clients go on to UserLogin.
 */
public class ClientSignUp extends Activity implements View.OnClickListener {

	ActivityTracker tracker;
	ProgressDialog progressDialog = null;
	EditText firstnameEdit, lastnameEdit, emailEdit, passwordEdit, inviteCodeEdit;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.client_sign_up);

		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		topBar.setBackgroundColor(Color.parseColor(prefs.getString("primary_color", "")));
		((TextView) findViewById(R.id.disclaimText)).setText(prefs.getString("disclaim_content", ""));

		int[] buttons = { R.id.back, R.id.signUpBtn, R.id.loginBtn, R.id.termsText, R.id.privacyText };
		for (int id : buttons) {
			findViewById(id).setOnClickListener(this);
		}
		firstnameEdit = (EditText) findViewById(R.id.firstname_edit);
		lastnameEdit = (EditText) findViewById(R.id.lastname_edit);
		emailEdit = (EditText) findViewById(R.id.email_edit);
		passwordEdit = (EditText) findViewById(R.id.password_edit);
		inviteCodeEdit = (EditText) findViewById(R.id.invite_code_edit);

		tracker.trackUserActivity("", prefs.getString("id", ""), "app_general", "Client Sign Up Screen", "");
	}

	public void onClick(View v) {
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		case R.id.termsText:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("term_url", ""))));
			break;
		case R.id.privacyText:
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(prefs.getString("privacy_url", ""))));
			break;
		case R.id.loginBtn:
			startActivityForResult(new Intent(this, UserLogin.class), 1);
			break;
		case R.id.signUpBtn:
			EditText[] required = { firstnameEdit, lastnameEdit, emailEdit, passwordEdit };
			for (EditText field : required) {
				if (field.getText().toString().trim().length() == 0) {
					UserLogin.alert(this, "Please fill in all fields.");
					return;
				}
			}
			if (tracker.isOnlineOrAlert()) {
				new SignUpTask().execute();
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (getSharedPreferences("MyPrefsFile", 0).getString("user_email", "").length() > 0) {
			openDashboard();
		}
	}

	/**
	 * Routes as LoginActivity.goToDashboard does once someone is signed in.
	 */
	public void openDashboard() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		String agentId = prefs.getString("agent_id", "");
		Intent intent = new Intent(this, tabActivity.class);
		if (Endpoints.defaultEnabled && !(agentId.length() != 0 && !agentId.equalsIgnoreCase("0")
				|| prefs.getString("screen", "").equalsIgnoreCase("list_dashboard")
				|| prefs.getString("list_id", "").length() > 0)) {
			intent = new Intent(this, OfficeDashboard.class);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	/**
	 * Checks a given invite code first (its agent and list become the client's, as in AddList),
	 * then posts the sign-up.
	 */
	class SignUpTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(ClientSignUp.this, "", "Please Wait", true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			String code = inviteCodeEdit.getText().toString().trim();
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			pairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
			if (code.length() > 0) {
				List<NameValuePair> check = new ArrayList<NameValuePair>(pairs);
				check.add(new BasicNameValuePair("code", code));
				check.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				String reply = UserLogin.post(tracker, Endpoints.validateInviteCode, check);
				try {
					JSONObject json = new JSONObject(reply);
					if (!json.getString("status").equalsIgnoreCase("1")) {
						return reply;
					}
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("agent_id", json.getString("vendor_id"));
					editor.putString("agent_office_id", json.getString("office_id"));
					editor.putString("agent_account_type", json.getString("account_type"));
					editor.putString("list_id", json.getString("list_id"));
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
					return reply;
				}
			}
			pairs.add(new BasicNameValuePair("firstname", firstnameEdit.getText().toString().trim()));
			pairs.add(new BasicNameValuePair("lastname", lastnameEdit.getText().toString().trim()));
			pairs.add(new BasicNameValuePair("email", emailEdit.getText().toString().trim()));
			pairs.add(new BasicNameValuePair("password", passwordEdit.getText().toString()));
			pairs.add(new BasicNameValuePair("vendor_id", prefs.getString("agent_id", "")));
			pairs.add(new BasicNameValuePair("office_id", prefs.getString("agent_office_id", "")));
			pairs.add(new BasicNameValuePair("list_id", prefs.getString("list_id", "")));
			pairs.add(new BasicNameValuePair("deviceToken", prefs.getString("regid", "")));
			return UserLogin.post(tracker, Endpoints.clientSignup, pairs);
		}

		@Override
		protected void onPostExecute(String responseBody) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}
			progressDialog.dismiss();
			try {
				if (responseBody.length() > 0) {
					JSONObject json = new JSONObject(responseBody);
					Logger.logInfo("JsonObj==", json + "");
					if (!json.getString("status").equalsIgnoreCase("1")) {
						UserLogin.alert(ClientSignUp.this, json.getString("message"));
						return;
					}
					SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
					UserLogin.saveUser(prefs, json);
					String invites = json.getString("signup");
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("account_type", "client");
					editor.putString("signup", invites.length() > 0 && !invites.equals("0") ? "1" : "0");
					editor.commit();
					openDashboard();
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
