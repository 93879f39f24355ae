/*
 * Lets the user link a Twitter account to their account on the app's server, or unlink it, and
 * shows which profile is linked. On creation it either pulls the connection flags from the server
 * on a background thread or starts the OAuth flow. In that flow, startLogin gets a request token
 * and opens the authentication page in a browser, and the callback returns through onNewIntent
 * with a verifier. LoginTask trades that verifier for an access token and profile details and
 * caches the name and image URL in SharedPreferences under keys prefixed by the Twitter id.
 * SendTokensTask then posts the tokens, or a cancel request, to the server and stores the
 * resulting flags, which refreshViews and TwitterAccountAdapter read back. The static twitter and
 * requestToken must be set by startLogin before the callback arrives.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class ManageTwitter extends Activity implements View.OnClickListener {

	ActivityTracker connection;
	TextView pageTitle;
	TextView instructionText;
	ListView userList;

	Button cancelButton;
	Button connectButton;

	static String CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	static String CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	/**
	 * Static, so the client and request token created by startLogin are shared across instances of
	 * the activity and are still available when LoginTask calls getOAuthAccessToken for the
	 * callback.
	 */
	private static Twitter twitter;
	private static RequestToken requestToken;

	private AccessToken accessToken;

	/**
	 * token, tokenSecret and screenName are filled by LoginTask and sent by SendTokensTask.
	 * twitterId is the text form of userId, or the last id returned by the server sync, and it
	 * prefixes the per-account preference keys.
	 */
	String token = "";
	String tokenSecret = "";
	String screenName;
	String twitterId = "";
	long userId;
	String profileImageUrl;
	String weeklyPost = "";
	String userName;
	ProgressDialog progressDialog = null;
	/**
	 * Chooses which form SendTokensTask posts and how showResult reacts, so it is set just before
	 * each SendTokensTask is started.
	 */
	Boolean cancelRequested = false;
	String callbackUrl;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		Logger.logInfo("onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode);
	}

	@Override
	public void onBackPressed() {
		// The system back key reports RESULT_CANCELED, whereas the on-screen back arrow in onClick
		// reports RESULT_OK.
		Intent returnIntent = new Intent();
		setResult(RESULT_CANCELED, returnIntent);
		finish();
		super.onBackPressed();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			Logger.logInfo("error", "back");
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
			break;
		case R.id.cancelBtn:
			Logger.logInfo("error", "cancelBtn");
			// Makes SendTokensTask post cancel "1" with empty token fields, which asks the server
			// to unlink the account.
			cancelRequested = true;
			new SendTokensTask().execute(new String[0]);
			break;
		case R.id.connectBtn:
			Logger.logInfo("error", "connectBtn");
			// Reset so that the SendTokensTask started after a successful login sends the real
			// tokens rather than a cancel.
			cancelRequested = false;
			if (connection.isOnlineOrAlert()) {
				startLogin();
			}
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.manage_twitter);
		connection = new ActivityTracker(this);
		connection.runGarbageCollection();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// Copied into preferences on the next line so that onNewIntent can restore it after
			// the round trip through the browser.
			weeklyPost = extras.getString("weeklyPost");
		}
		SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", 0);
		prefs.edit().putString("manage_twitter_weeklyPost", weeklyPost).commit();
		String text_color = prefs.getString("primary_color", "");
		RelativeLayout toplayout = (RelativeLayout) findViewById(R.id.top_bar);
		// primary_color must hold a color string that Color.parseColor accepts, such as "#3366CC".
		// The empty default would make parseColor throw.
		toplayout.setBackgroundColor(Color.parseColor(text_color));
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);

		userList = (ListView) findViewById(R.id.listTwitters);
		userList.setFocusable(false);
		userList.setDivider(new ColorDrawable(Color.BLACK));
		userList.setDividerHeight(1);
		cancelButton = (Button) findViewById(R.id.cancelBtn);
		Drawable drawable = cancelButton.getBackground();
		// mutate() gives this button its own drawable state, so the red filter does not tint other
		// views that share the same background resource.
		drawable.mutate();
		drawable.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
		cancelButton.setBackgroundDrawable(drawable);
		cancelButton.setOnClickListener(this);

		connectButton = (Button) findViewById(R.id.connectBtn);
		Drawable drawable2 = connectButton.getBackground();
		drawable2.mutate();
		drawable2.setColorFilter(Color.parseColor(text_color), PorterDuff.Mode.SRC_ATOP);
		connectButton.setBackgroundDrawable(drawable2);
		connectButton.setOnClickListener(this);

		pageTitle = (TextView) findViewById(R.id.pagetitle);
		instructionText = (TextView) findViewById(R.id.instructionText);

		callbackUrl = "oauth://" + getPackageName();

		Logger.logInfo("TWITTER_CALLBACK_URL", callbackUrl);
		String has_twitter_account_connect = prefs.getString("has_twitter_account_connect", "");
		// When the stored flag says an account is linked, the server is asked for fresh flags on a
		// background thread because network calls are not allowed on the UI thread. Otherwise
		// login starts straight away.
		if (has_twitter_account_connect.equalsIgnoreCase("1"))
		{
			if (connection.isOnlineOrAlert()) {
				new Thread(new Runnable() {
					public void run() {
						// get latest flags from server
						syncAccountFromServer();
					}
				}).start();
			}
		}
		else
		{
			if (connection.isOnlineOrAlert()) {
				startLogin();
			}
		}

		// Draws the screen from the cached flags at once. syncAccountFromServer may redraw it
		// later when the server reply arrives.
		refreshViews();
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.logInfo("error", "onNewIntent");

		SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", 0);

		Uri uri = intent.getData();
		Logger.logInfo("url", "" + uri);
		// Only a URI starting with callbackUrl is treated as the OAuth redirect. Its
		// oauth_verifier query parameter is the value LoginTask exchanges for an access token.
		if (uri != null && uri.toString().startsWith(callbackUrl)) {
			weeklyPost = prefs.getString("manage_twitter_weeklyPost", "");
			String oauthVerifier = uri.getQueryParameter("oauth_verifier");
			new LoginTask().execute(new String[] { oauthVerifier });
		}
	}

	/**
	 * Runs the token exchange off the UI thread. doInBackground returns null on success or the
	 * caught exception, and onPostExecute passes that to onLoginResult on the UI thread.
	 */
	private class LoginTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object... params) {
			// The cast holds because execute was given a String[] directly, so the varargs array
			// is that same array.
			return requestAccessToken((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onLoginResult((Exception) result);
		}

		/**
		 * Exchanges the verifier in params[0] for an access token using the stored request token,
		 * then calls showUser to fetch the display name and profile image URL. Any exception is
		 * returned rather than thrown, so the UI thread can report it.
		 */
		protected Exception requestAccessToken(String... params) {
			try {
				accessToken = ManageTwitter.twitter.getOAuthAccessToken(ManageTwitter.requestToken, params[0]);

				token = accessToken.getToken();
				tokenSecret = accessToken.getTokenSecret();
				screenName = accessToken.getScreenName();
				userId = accessToken.getUserId();
				User user = twitter.showUser(userId);
				profileImageUrl = user.getProfileImageURL();
				userName = user.getName();

			} catch (TwitterException e) {
				Logger.logInfo("error1", "TwitterError: " + e.getErrorMessage());
				return e;
			} catch (Exception e) {
				Logger.logInfo("error2", "TwitterError: " + e.getMessage());
				return e;
			}
			return null;
		}

		/**
		 * On failure it only shows a dialog asking the user to connect again. On success it caches
		 * the profile under id-prefixed keys and starts SendTokensTask. For example, user id 12345
		 * gives the keys "12345name" and "12345profile_image_url".
		 */
		protected void onLoginResult(Exception exception) {
			if (exception != null) {
				Logger.logInfo("Twitter Login Error3", "> " + exception.getMessage());
				AlertDialog.Builder builder = new AlertDialog.Builder(ManageTwitter.this);
				builder.setMessage("We need your permission to post on Twitter, please click \"Connect to Twitter\" to try again.");
				builder.setCancelable(true);

				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});
				AlertDialog alert11 = builder.create();
				alert11.show();
			}

			else {
				Logger.logInfo("twitter login success", "username=" + userName + ", user_id=" + userId);
				twitterId = userId + "";
				SharedPreferences prefs = ManageTwitter.this.getSharedPreferences("MyPrefsFile", 0);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putString(twitterId + "name", userName);
				edit.putString(twitterId + "profile_image_url", profileImageUrl);
				edit.commit();
				cancelRequested = false;
				new SendTokensTask().execute(new String[0]);
				// The screen still shows the connect button until showResult stores
				// has_twitter_account_connect as "1" after the server accepts the tokens.
				refreshViews();
				userList.setAdapter(new TwitterAccountAdapter());

			}
		}

	}

	/**
	 * weeklyPost "1" selects the promotion wording, and only the other case sets the page title.
	 * The connected layout needs both the server flag "1" and a cached name under the current
	 * twitterId. Otherwise the connect button is shown and the cancel button is hidden.
	 */
	public void refreshViews() {
		if (weeklyPost.equalsIgnoreCase("1")) {
			instructionText.setText("Connect your account to promote your app on Twitter.");
		} else {
			instructionText.setText("Post to your Twitter.");
			pageTitle.setText("Connect Twitter");
		}
		SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", 0);
		String has_twitter_account_connect = prefs.getString("has_twitter_account_connect", "");
		String nameVal = prefs.getString(twitterId + "name", "");
		if (has_twitter_account_connect.equalsIgnoreCase("1") && nameVal.length() > 0) {

			instructionText.setText("The following Twitter profile is connected to your account.");
			connectButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
		} else {
			connectButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
		}
	}

	/**
	 * onPreExecute shows the shared progressDialog on the UI thread. sendTokens posts in the
	 * background, and showResult dismisses the dialog and acts on the server's status and message.
	 */
	class SendTokensTask extends AsyncTask {

		String status = "";
		String response = "";
		String message = "";

		protected void onPreExecute() {
			Logger.logInfo("error", "PerformanceBackgroundSendTokensToServer");
			progressDialog = new ProgressDialog(ManageTwitter.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();

			super.onPreExecute();
		}

		/**
		 * Sends the app user ids together with either the tokens or a cancel request. If the
		 * request or the JSON parsing fails, status keeps its empty value, so showResult takes the
		 * error branch. The method always returns null.
		 */
		protected String sendTokens(String... params) {

			SharedPreferences prefs = ManageTwitter.this.getSharedPreferences("MyPrefsFile", 0);
			DefaultHttpClient httpclient = HttpClientFactory.createClient();

			HttpPost httpPost = new HttpPost(Endpoints.saveTwitterToken);
			try {

				// Add the data...
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("userId", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));

				if (cancelRequested) {
					nameValuePairs.add(new BasicNameValuePair("cancel", "1"));
					nameValuePairs.add(new BasicNameValuePair("twitter_id", ""));
					nameValuePairs.add(new BasicNameValuePair("access_token", ""));
					nameValuePairs.add(new BasicNameValuePair("access_token_secret", ""));
					nameValuePairs.add(new BasicNameValuePair("screenName", ""));
				} else {
					nameValuePairs.add(new BasicNameValuePair("cancel", "0"));
					nameValuePairs.add(new BasicNameValuePair("twitter_id", twitterId));
					nameValuePairs.add(new BasicNameValuePair("access_token", token));
					nameValuePairs.add(new BasicNameValuePair("access_token_secret", tokenSecret));
					nameValuePairs.add(new BasicNameValuePair("screenName", screenName));

				}

				// The form is encoded as UTF-8, so names and tokens outside ASCII reach the server
				// intact.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
				HttpResponse detailResponse = httpclient.execute(httpPost);

				// Get the data
				response = connection.readStream(detailResponse.getEntity().getContent()).toString();
				Logger.logInfo("remote detail", response);
				try {
					// JSON Code
					if (response != null && response.length() > 0) {

						JSONObject json = new JSONObject(response);

						// getString throws JSONException when a key is absent. The exception is
						// caught below, leaving status and message as they were.
						status = json.getString("status");
						message = json.getString("message");

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Status "1" means the server accepted the request. For a connect, the flags are stored as
		 * linked and the profile row is shown. For a cancel, the flag is stored as "0", the
		 * server's message is shown, and pressing OK ends the activity with RESULT_OK. Any other
		 * status shows the server message for a cancel, or a generic retry message for a connect.
		 */
		protected void showResult(String printData) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.cancel();
				}
			}
			if (status.equalsIgnoreCase("1")) {
				SharedPreferences prefs = ManageTwitter.this.getSharedPreferences("MyPrefsFile", 0);
				SharedPreferences.Editor edit = prefs.edit();
				if (cancelRequested) {
					edit.putString("has_twitter_account_connect", "0");
				} else {
					edit.putString("has_twitter_account_connect", "1");
					edit.putString("has_social_connect", "1");
				}
				edit.commit();
				if (!cancelRequested) {
					refreshViews();
					userList.setAdapter(new TwitterAccountAdapter());
				} else {
					AlertDialog alertDialog = new AlertDialog.Builder(ManageTwitter.this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage(message);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
						}
					});
					alertDialog.show();
				}
			} else {
				AlertDialog.Builder builder = new AlertDialog.Builder(ManageTwitter.this);
				builder.setMessage(cancelRequested ? message : "Some unknown error, please click \"Connect to Twitter\" to try again.");
				builder.setCancelable(true);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert11 = builder.create();
				alert11.show();
			}
			connection.runGarbageCollection();
			super.onPostExecute(printData);
		}

		@Override
		protected Object doInBackground(Object... params) {
			return sendTokens((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

	}

	/**
	 * Always shows exactly one row, holding the cached name and avatar for the current twitterId.
	 */
	class TwitterAccountAdapter extends BaseAdapter {

		private URL avatarUrl = null;
		private Bitmap avatarBitmap = null;

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The recycled view is discarded, so each call inflates a fresh row.
			convertView = null;
			LayoutInflater inflater = (LayoutInflater) ManageTwitter.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.twitter_user, null);
			TextView nameText = (TextView) convertView.findViewById(R.id.nameText);
			final ImageView avatarView = (ImageView) convertView.findViewById(R.id.vendorprofile);
			SharedPreferences prefs = ManageTwitter.this.getSharedPreferences("MyPrefsFile", 0);
			final String nameVal = prefs.getString(twitterId + "name", "");
			final String profileUrl = prefs.getString(twitterId + "profile_image_url", "");
			nameText.setText(nameVal);

			// The avatar is downloaded on a new thread for each getView call because network
			// access cannot run on the UI thread. The bitmap is handed back through runOnUiThread.
			// decodeStream returns null for data it cannot decode, and in that case the layout's
			// own image stays.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						avatarUrl = new URL(profileUrl);
					} catch (MalformedURLException e1) {
						e1.printStackTrace();
					}

					try {
						avatarBitmap = BitmapFactory.decodeStream(avatarUrl.openConnection().getInputStream());
					} catch (IOException e2) {
						e2.printStackTrace();
					}

					if (avatarBitmap != null) {
						ManageTwitter.this.runOnUiThread(new Runnable() {
							public void run() {
								avatarView.setImageBitmap(avatarBitmap);
							}
						});
					}
				}
			}).start();

			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
				}
			});

			return convertView;
		}

	}

	/**
	 * Builds a new client from the consumer key and secret, replacing the static instance. On a
	 * background thread it then gets a request token tied to callbackUrl and opens the
	 * authentication URL with a VIEW intent. Any failure is only printed, so the screen shows no
	 * error.
	 */
	private void startLogin() {
		ConfigurationBuilder builder = new ConfigurationBuilder();
		builder.setOAuthConsumerKey(CONSUMER_KEY);
		builder.setOAuthConsumerSecret(CONSUMER_SECRET);
		Configuration configuration = builder.build();

		twitter = new TwitterFactory(configuration).getInstance();
		Thread getRequestToken = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Logger.logInfo("error", "login in thread");
					requestToken = twitter.getOAuthRequestToken(callbackUrl);
					Logger.logInfo("requestToken", "" + requestToken);
					startActivity(new Intent("android.intent.action.VIEW", Uri.parse(requestToken.getAuthenticationURL())).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND));

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		getRequestToken.start();
	}

	/**
	 * Runs on the background thread started in onCreate. It posts the user ids, stores the four
	 * connection flags from the reply, and sets twitterId from the "twitter" array, where each
	 * entry overwrites the last so the final one wins. It then switches to the UI thread, which
	 * shows the cached profile if a name exists for that id and starts login again if not.
	 */
	public void syncAccountFromServer() {

		SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile", 0);

		DefaultHttpClient httpclient = HttpClientFactory.createClient();
		HttpPost httpPostTask = new HttpPost(Endpoints.userSocialTokens);
		try {

			// Add the data...
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			Logger.logInfo("nameValuePairs", "" + nameValuePairs);

			httpPostTask.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse detailResponse = httpclient.execute(httpPostTask);

			// Get the data
			String response = "";
			response = connection.readStream(detailResponse.getEntity().getContent()).toString();
			Logger.logInfo("remote tokens", "" + response);
			try {
				// Create a JSON object that we can use from the String
				if (response != null && response.length() > 0) {
					JSONObject json = new JSONObject(response);
					String has_fb_account_connect = json.getString("has_fb_account_connect");
					String has_social_connect = json.getString("has_social_connect");
					String has_twitter_account_connect = json.getString("has_twitter_account_connect");
					String has_linkedin_account_connect = json.getString("has_linkedin_account_connect");

					SharedPreferences.Editor edit = prefs.edit();
					edit.putString("has_fb_account_connect", has_fb_account_connect);
					edit.putString("has_social_connect", has_social_connect);
					edit.putString("has_twitter_account_connect", has_twitter_account_connect);
					edit.putString("has_linkedin_account_connect", has_linkedin_account_connect);
					edit.commit();

					JSONArray twitterJArray = json.getJSONArray("twitter");
					for (int i = 0; i < twitterJArray.length(); i++) {
						JSONObject jsonObj = twitterJArray.getJSONObject(i);

						twitterId = jsonObj.getString("twitter_id");

					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		runOnUiThread(new Runnable() {
			public void run() {

				SharedPreferences prefs = ManageTwitter.this.getSharedPreferences("MyPrefsFile", 0);
				// If the request failed, twitterId is still empty, so the lookup key is just
				// "name" and usually finds nothing, which leads to startLogin.
				String nameStr = prefs.getString(twitterId + "name", "");
				if (nameStr.length() > 0) {

					refreshViews();
					userList.setAdapter(new TwitterAccountAdapter());

				} else {

					startLogin();

				}
			}
		});

	}
}
