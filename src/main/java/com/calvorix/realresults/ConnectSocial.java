/*
 * Runs a screen with three social account buttons whose labels show whether each account is
 * already connected. The labels read "1"/other flags from the shared preferences file.
 * syncSocialStatus runs on a background thread when the screen opens and after each account screen
 * returns. It posts the user ids to a remote endpoint, stores the returned JSON flags in
 * preferences, and then refreshes the labels on the UI thread. The weeklyPost extra is forwarded
 * to each account screen and decides the explanatory text shown here.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectSocial extends Activity implements OnClickListener {
	ActivityTracker tracker;
	Button facebookButton;
	Button twitterButton;
	Button linkedinButton;
	/**
	 * Defaults to "" when the screen is opened without extras. Any value other than "1" replaces
	 * the layout's static text in onCreate.
	 */
	String weeklyPost = "";

	/**
	 * Labels depend only on the stored flags, so this method can run any time after onCreate has
	 * found the buttons.
	 */
	public void updateButtonLabels() {
		// For get user preferences from myPrefs
		SharedPreferences accoutPrefs = getSharedPreferences("MyPrefsFile",
				MODE_PRIVATE);
		String has_fb_account_connect = accoutPrefs.getString(
				"has_fb_account_connect", "");
		String has_twitter_account_connect = accoutPrefs.getString(
				"has_twitter_account_connect", "");
		String has_linkedin_account_connect = accoutPrefs.getString(
				"has_linkedin_account_connect", "");

		// equalsIgnoreCase makes a missing flag (the "" default) read as not connected.
		if (has_fb_account_connect.equalsIgnoreCase("1"))
			facebookButton.setText("Edit Facebook Pages");
		else
			facebookButton.setText("Connect Facebook");

		if (has_twitter_account_connect.equalsIgnoreCase("1"))
			twitterButton.setText("Edit Twitter Account");
		else
			twitterButton.setText("Connect Twitter");

		if (has_linkedin_account_connect.equalsIgnoreCase("1"))
			linkedinButton.setText("Edit Linkedin Account");
		else
			linkedinButton.setText("Connect Linkedin");
	}

	/**
	 * Makes a blocking HTTP request, so callers run it on a new Thread. The button fields must
	 * already be set, because the final label update uses them.
	 */
	public void syncSocialStatus() {
		SharedPreferences accoutPrefs = getSharedPreferences("MyPrefsFile",
				MODE_PRIVATE);

		final HttpClient httpclient = HttpClientFactory.createClient();
		String url = Endpoints.userSocialTokens;
		HttpPost healthNewsMethod = new HttpPost(url);
		try {
			// Add your data
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			// The endpoint identifies the account by the same two preference ids sent to
			// trackUserActivity, plus the app id.
			nameValuePairs.add(new BasicNameValuePair("user_id", accoutPrefs
					.getString("user_id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_user_id",
					accoutPrefs.getString("id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_id",
					Endpoints.appId));
			Logger.logInfo("nameValuePairs", "" + nameValuePairs);
			healthNewsMethod.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			// Execute HTTP Post Request
			HttpResponse response = httpclient.execute(healthNewsMethod);
			InputStream ist = response.getEntity().getContent();
			StringBuilder sbuilder = tracker.readStream(ist);
			String tokenRemote = sbuilder.toString();
			Logger.logInfo("remote tokens", "" + tokenRemote);
			// An empty reply leaves the stored flags as they were.
			if ((tokenRemote != null) && (tokenRemote.length() > 0)) {
				try {
					// getString throws JSONException if any of the four keys is missing. That
					// happens before the editor is opened, so no flag is written.
					JSONObject json = new JSONObject(tokenRemote);
					String has_fb_account_connect = json
							.getString("has_fb_account_connect");
					String has_social_connect = json.getString("has_social_connect");
					String has_twitter_account_connect = json
							.getString("has_twitter_account_connect");
					String has_linkedin_account_connect = json
							.getString("has_linkedin_account_connect");
					// All four flags are written in one commit, so preferences never hold a mix of
					// old and new values from a single reply.
					Editor editor = accoutPrefs.edit();
					editor.putString("has_fb_account_connect",
							has_fb_account_connect);
					editor.putString("has_social_connect",
							has_social_connect);
					editor.putString("has_twitter_account_connect",
							has_twitter_account_connect);
					editor.putString("has_linkedin_account_connect",
							has_linkedin_account_connect);
					editor.commit();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Runs after success and failure alike, so the labels always match whatever is stored. The
		// UI work is posted to the main thread because this method runs on a background thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				updateButtonLabels();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("onActivityResult", "requestCode=" + requestCode
				+ ", resultCode=" + resultCode);
		Thread thread = null;
		// Request codes 1, 2 and 3 match the account screens started in onClick. Codes 2 and 3
		// sync whatever the result code; code 1 also needs RESULT_OK and a connection.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				// isOnlineOrAlert returns false when offline; the return leaves thread null and
				// skips the start below.
				if (tracker.isOnlineOrAlert()) {
					thread = new Thread(new Runnable() {
						@Override
						public void run() {
							syncSocialStatus();

						}
					});
				} else
					return;
			} else
				return;
			break;
		case 2:
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					syncSocialStatus();

				}
			});

			break;
		case 3:
			thread = new Thread(new Runnable() {
				@Override
				public void run() {
					syncSocialStatus();

				}
			});
			break;
		default:
			// The early return keeps thread.start below from running on a null thread for unknown
			// request codes.
			return;
		}
		thread.start();
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_OK, new Intent());
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		// Each account screen gets its own request code so onActivityResult knows which screen
		// returned.
		Intent i;
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		case R.id.facebook_btn:
			i = new Intent(this, ManageFacebook.class);
			// CLEAR_TOP reuses an existing instance of the target screen in this task and removes
			// any screens above it.
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("weeklyPost", weeklyPost);
			startActivityForResult(i, 1);
			break;
		case R.id.twitter_btn:
			i = new Intent(this, ManageTwitter.class);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("weeklyPost", weeklyPost);
			startActivityForResult(i, 2);
			break;
		case R.id.linkedin_btn:
			i = new Intent(this, ManageLinkedin.class);
			i.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("weeklyPost", weeklyPost);
			startActivityForResult(i, 3);
			break;
		}
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.connect_social);

		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();

		// bundle code
		Bundle extras = getIntent().getExtras();
		// getExtras is null when the starting Intent carried no extras, in which case weeklyPost
		// keeps its "" default.
		if (extras != null) {
			weeklyPost = extras.getString("weeklyPost");
		}

		SharedPreferences accoutPrefs = getSharedPreferences("MyPrefsFile",
				MODE_PRIVATE);
		String primaryColor = accoutPrefs.getString("primary_color", "");

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.top_bar);
		rl.setBackgroundColor(Color.parseColor(primaryColor));
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		backBtn.setOnClickListener(this);

		facebookButton = (Button) findViewById(R.id.facebook_btn);
		twitterButton = (Button) findViewById(R.id.twitter_btn);
		linkedinButton = (Button) findViewById(R.id.linkedin_btn);

		// mutate gives each button its own drawable state, so the color filter does not spread to
		// other views that share the same background resource.
		Drawable facebookBg = facebookButton.getBackground();
		facebookBg.mutate();
		facebookBg.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
		facebookButton.setBackgroundDrawable(facebookBg);
		facebookButton.setOnClickListener(this);
		
		Drawable twitterBg = twitterButton.getBackground();
		twitterBg.mutate();
		twitterBg.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
		twitterButton.setBackgroundDrawable(twitterBg);

		twitterButton.setOnClickListener(this);
		

		Drawable linkedinBg = linkedinButton.getBackground();
		linkedinBg.mutate();
		linkedinBg.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
		linkedinButton.setBackgroundDrawable(linkedinBg);
		
		linkedinButton.setOnClickListener(this);

		// Shows the cached flags straight away; the background sync below may change them once the
		// server replies.
		updateButtonLabels();

		String user_id = accoutPrefs.getString("user_id", "");
		String app_user_id = accoutPrefs.getString("id", "");
		tracker.trackUserActivity(user_id, app_user_id, "app_general",
				"Manage Social Screen", "");

		// Syncing is skipped when offline, and the labels keep the values just loaded from
		// preferences.
		if (tracker.isOnlineOrAlert()) {
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					syncSocialStatus();

				}
			});
			thread.start();
		}

		if (!weeklyPost.equalsIgnoreCase("1")) {
			TextView staticText = (TextView) findViewById(R.id.staticText);

			staticText
					.setText("Connect your social media accounts to post on social media about service providers you've added to your list.");
		}

	}

}
