/*
 * Runs the launch and login screen: it registers a broadcast receiver and Google Cloud Messaging,
 * shows cached logo images, applies the background colour and opens the local results database. It
 * then either registers the device (no stored "id") or reads the cached login record and logs in
 * again through the server. RemoteLoginTask posts device and user details on a background thread
 * and copies the parsed reply into both the activity's fields (loginDetail, status, message, code,
 * upgradeUrl, disclaimer links) and the "MyPrefsFile" preferences. On the UI thread it saves the
 * record to the database, may show a disclaimer dialog, and calls saveLoginInfo, which stores the
 * app configuration and schedules goToDashboard. goToDashboard either opens the next screen,
 * chosen from the stored flags, or shows a dialog chosen by the reply's code. saveLoginInfo needs
 * loginDetail to hold a complete reply first.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity {
	ImageView logoView;
	RelativeLayout backgroundLayout;
	ActivityTracker loginHelper;
	ThemePreferences colorTheme;
	/**
	 * Start from the stored theme in onCreate; saveLoginInfo replaces them with the colours from
	 * the login reply before writing them back to preferences.
	 */
	String primaryColor = "", secondaryColor = "";
	/**
	 * Raw JSON text of a login record, taken from the database in checkLocalLogin or from the
	 * server reply in fetchRemoteLogin; saveLoginInfo parses whichever was written last.
	 */
	String loginDetail;
	/**
	 * Set only when a remote reply parses; goToDashboard treats an empty status as success, so a
	 * launch that never got a reply still opens the next screen.
	 */
	String status = "", message = "", code = "";
	/**
	 * Filled from the remote reply and used by the upgrade dialogs (upgradeUrl) and the disclaimer
	 * dialog (the other three).
	 */
	String upgradeUrl = "", disclaimText = "", termsUrl = "", privacyUrl = "";
	ProgressDialog progressDialog = null;
	/**
	 * Becomes true when the cached record has status "success" and is never reset here;
	 * saveLoginInfo reads it so it does not schedule goToDashboard a second time.
	 */
	Boolean loggedIn = false;
	/**
	 * Loaded from preferences only on the login path; on the registration path both stay 0, so no
	 * share or remind message is recorded for that reply.
	 */
	int maxTimePrompt = 0, maxTimeRemind = 0;
	TextView powerLabel;
	RelativeLayout associateLayout;
	ImageView associateView;

	@Override
	public void onBackPressed() {
		// finish() followed by System.exit(0) ends the whole process, so Back never returns to a
		// screen below this one.
		finish();
		System.exit(0);
	}

	/**
	 * Registered in onCreate and unregistered in onDestroy; the pair must stay balanced, or
	 * unregisterReceiver throws for a receiver that was never registered.
	 */
	private ActivityMessageReceiver receiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or the platform throws.
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_login);
		/* Register for the particular broadcast based on ACTION string */

		IntentFilter filter = new IntentFilter(
				ActivityMessageReceiver.ACTIVITY_MESSAGE_ACTION);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		receiver = new ActivityMessageReceiver();
		// Registered on every create and unregistered in onDestroy.
		registerReceiver(receiver, filter);
		// Mode 0 is MODE_PRIVATE; every method in this activity reads and writes this same
		// "MyPrefsFile" store.
		final SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile",
				0);
		/* Register GCM */
		if (checkPlayServices()) {
			// The client is created here before registerGcm; the background task also creates it
			// if it is still null.
			gcmClient = GoogleCloudMessaging.getInstance(this);
			registerGcm();
		} else {
			Logger.logInfo("error", "No valid Google Play Services APK found.");
		}
		/* set office image */
		logoView = (ImageView) findViewById(R.id.logo);
		// These views must be looked up after setContentView, because findViewById searches the
		// inflated layout.
		backgroundLayout = (RelativeLayout) findViewById(R.id.bgview);
		powerLabel = (TextView) findViewById(R.id.power);
		associateLayout = (RelativeLayout) findViewById(R.id.associateMain);
		associateView = (ImageView) findViewById(R.id.associateImage);

		// A cached logo is shown only when the file exists in the app's internal files and
		// "app_name" is non-empty; fetchRemoteLogin writes "app_name", so the very first launch
		// shows the layout's default image.
		String filename = "logo.png";

		Logger.logInfo("filename", filename);
		File file = getFileStreamPath(filename);
		if (file.exists() && prefs.getString("app_name", "").length() > 0) {
			Logger.logInfo("filename", "image exist");
			Bitmap bitmap = new ImageStore().loadStoredImage(this, filename);
			logoView.setImageBitmap(bitmap);
		}
		filename = "associate.png";
		Logger.logInfo("filename", filename);
		file = getFileStreamPath(filename);
		// When an associate image is cached, its layout is shown and the power label is hidden in
		// its place.
		if (file.exists() && prefs.getString("app_name", "").length() > 0) {
			Logger.logInfo("filename", "image exist");
			Bitmap bitmap = new ImageStore().loadStoredImage(this, filename);
			associateView.setImageBitmap(bitmap);
			associateLayout.setVisibility(View.VISIBLE);
			powerLabel.setVisibility(View.GONE);
		}

		/* initialize class to track login */
		loginHelper = new ActivityTracker(this);
		/* read color theme */
		colorTheme = new ThemePreferences(this);

		// primaryColor must be a string Color.parseColor accepts, such as "#RRGGBB", whenever the
		// background is not white.
		primaryColor = colorTheme.getPrimaryColor();
		secondaryColor = colorTheme.getSecondaryColor();
		Logger.logInfo("primary_color", primaryColor);

		// Endpoints.defaultFlag gives the default ("1" means white); a non-empty stored
		// "is_background_white" overrides it. Example: a stored "0" means primaryColor is parsed
		// and used as the background.
		String is_white = Endpoints.defaultFlag == true ? "1" : "0";
		if (prefs.getString("is_background_white", "") != null
				&& prefs.getString("is_background_white", "").length() > 0) {
			is_white = prefs.getString("is_background_white", "");
		}
		if (is_white.equalsIgnoreCase("1")) {
			backgroundLayout.setBackgroundColor(Color.WHITE);
		} else {
			backgroundLayout.setBackgroundColor(Color.parseColor(primaryColor));
		}

		// Endpoints.defaultEnabled is shared static state, also read by goToDashboard and
		// fetchRemoteLogin; if "is_office" is empty, the static keeps whatever value it already
		// had.
		String officeFlag = "";
		if (prefs.getString("is_office", "") != null
				&& prefs.getString("is_office", "").length() > 0) {
			officeFlag = prefs.getString("is_office", "");
			if (officeFlag.equalsIgnoreCase("1")) {
				Endpoints.defaultEnabled = true;
			} else {
				Endpoints.defaultEnabled = false;
			}
		}

		/* initialize database */
		final ClientDbHelper dbHelper = new ClientDbHelper(this);
		// The singleton must be initialised here, before getInstance is used in checkLocalLogin
		// and in the worker threads started below.
		ResultsDatabase.initializeInstance(dbHelper);
		// No stored "id" means the device has never registered: time_of_open starts at 1, and
		// registration begins only if isOnlineOrAlert returns true.
		if (prefs.getString("id", "") == null
				|| prefs.getString("id", "").length() == 0) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("time_of_open", 1);
			editor.commit();
			// When this returns false, no request is made and the screen stays until a tap retries
			// through onTouchEvent.
			if (loginHelper.isOnlineOrAlert())
				new RemoteLoginTask().execute();
		} else {
			/* check local activity login info */
			checkLocalLogin();

			// A registered device checks its cached login first, then records an "app_login" event
			// for the splash screen.
			String user_id = prefs.getString("user_id", "");
			loginHelper.trackUserActivity(user_id,
					prefs.getString("id", ""), "app_login",
					"Splash Screen", "");
		}
		// The refresh posts over the network, so it runs on its own thread and only for users with
		// an email whose account type is not "client".
		new Thread(new Runnable() {

			public void run() {
				if (prefs.getString("user_email", "") != null
						&& prefs.getString("user_email", "").length() > 0
						&& !prefs.getString("account_type", "").equalsIgnoreCase(
								"client")) {
					refreshUserData();
				}

			}
		}).start();

		/* remove the duplicated lists */
		new Thread(new Runnable() {

			public void run() {
				// Duplicate lists are removed before db.init runs, on a worker thread so the UI is
				// not blocked.
				ResultsDatabase db = ResultsDatabase.getInstance();
				boolean flagDB = db.removeDuplicates();
				Logger.logInfo("db message: ", "remove duplicated lists success="
						+ flagDB);
				db.init(LoginActivity.this);
			}
		}).start();

		/* fetch account status infor */

		if (loginHelper.isNetworkConnected()) {
			// The account status fetch runs on a worker thread and is skipped entirely when there
			// is no connection.
			new Thread(new Runnable() {

				@Override
				public void run() {
					loginHelper.fetchAccountStatus();

				}

			}).start();
		}

		/* fetch invite list */
		if (loginHelper.isNetworkConnected()
				&& prefs.getString("screen", "").equalsIgnoreCase(
						"agent_dashboard")) {
			// The invite count is fetched only when the stored screen is "agent_dashboard" and the
			// device is connected.
			new Thread(new Runnable() {

				public void run() {
					loginHelper.fetchInviteCount();

				}
			}).start();
		}

	}

	GoogleCloudMessaging gcmClient;
	/**
	 * The sender id passed to gcmClient.register.
	 */
	String senderId = "YOUR_GCM_SENDER_ID";
	AtomicInteger requestCounter = new AtomicInteger();
	/**
	 * Written on the registration task's background thread and stored as "regid" in onPostExecute.
	 * That task runs alongside the login request, so fetchRemoteLogin may read an earlier or empty
	 * "regid" as deviceToken.
	 */
	String registrationId = "";

	/**
	 * Verify if the device has Google Play Services installed
	 * 
	 * @return boolean flag
	 */
	private boolean checkPlayServices() {
		// Any result other than SUCCESS returns false; a user-recoverable error also shows the
		// library's error dialog, with request code 9000.
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						9000).show();
			} else {
				Logger.logInfo("error", "This device is not supported.");
			}
			return false;
		}
		Logger.logInfo("error", "This device is supported.");
		return true;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 */
	private void registerGcm() {
		// doInBackground returns an empty string on success or an error text; onPostExecute stores
		// registrationId either way, so after a failure "regid" keeps the field's earlier value.
		new AsyncTask<Void, Object, String>() {

			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcmClient == null) {
						gcmClient = GoogleCloudMessaging
								.getInstance(LoginActivity.this);
					}
					registrationId = gcmClient.register(senderId);
				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					Logger.logInfo("RegisterActivity", "Error: " + msg);
				}
				return msg;
			}

			protected void onPostExecute(String msg) {

				Logger.logInfo("error", "ID " + registrationId);
				final SharedPreferences prefs = getSharedPreferences(
						"MyPrefsFile", 0);
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("regid", registrationId);
				editor.commit();
				Logger.logInfo("error", "ID length "
						+ registrationId.length());

			}
		}.execute(null, null, null);
	}

	public void refreshUserData() {
		// Blocks on network I/O, so callers must run it off the main thread, as onCreate does; the
		// reply is only logged and errors are printed.
		HttpClient httpClient = HttpClientFactory.createClient();
		HttpPost httpPost = new HttpPost(Endpoints.refreshTokens);
		try {

			final SharedPreferences prefs = this.getSharedPreferences(
					"MyPrefsFile", 0);
			List<NameValuePair> nameValuePairsToken = new ArrayList<NameValuePair>(
					2);
			nameValuePairsToken.add(new BasicNameValuePair("userId", prefs
					.getString("user_id", "")));
			nameValuePairsToken.add(new BasicNameValuePair("app_user_id", prefs
					.getString("id", "")));
			nameValuePairsToken.add(new BasicNameValuePair("app_id",
					Endpoints.appId));

			Logger.logInfo("nameValuePairs", nameValuePairsToken + "");

			// The form body is encoded as UTF-8 here.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairsToken,
					"utf-8"));
			HttpResponse response = httpClient.execute(httpPost);

			String responseStr = loginHelper.readStream(response.getEntity()
					.getContent()).toString();
			Logger.logInfo("refreshresponseStr", responseStr);

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * allow comes from a connectivity check; when it is false, nothing is sent.
	 */
	public void startRemoteLogin(Boolean allow) {
		if (allow) {
			new RemoteLoginTask().execute();
		}
	}

	public void checkLocalLogin() {
		final SharedPreferences prefs = this.getSharedPreferences("MyPrefsFile",
				0);
		// Reads the stored login for the current agent (default "0") and this app id; only a
		// parsed status of "success" sets loggedIn.
		ResultsDatabase db = ResultsDatabase.getInstance();
		String provider_id = prefs.getString("agent_id", "");
		// A missing agent id falls back to "0", the same default fetchRemoteLogin uses for
		// vendor_id.
		if (provider_id == null || provider_id.length() == 0) {
			provider_id = "0";
		}
		loginDetail = db.getLoginData(provider_id, Endpoints.appId);
		Logger.logInfo("local login detail ", loginDetail);
		Boolean allow = true;
		try {
			if (loginDetail != null && loginDetail.length() > 0) {
				JSONObject data = new JSONObject(loginDetail);
				String local_status = data.getString("status");
				Logger.logInfo("local status", local_status);
				if (local_status.equalsIgnoreCase("success")) {
					loggedIn = true;
				}
			}

		} catch (JSONException e) {
		}
		/* check if user has logged in before */
		if (loggedIn) {
			// A returning user is sent to the dashboard after 2 s whether or not the background
			// re-login has finished; the re-login only starts when connected, without prompting.
			startRemoteLogin(loginHelper.isNetworkConnected());
			new Handler().postDelayed(new Runnable() {

				public void run() {
					goToDashboard();
				}
			}, 2000);
		} else {
			// Without a cached success, login is attempted only through isOnlineOrAlert.
			startRemoteLogin(loginHelper.isOnlineOrAlert());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		// Must match the registerReceiver call in onCreate.
		unregisterReceiver(receiver);
		super.onDestroy();
	}

	/**
	 * The dialog cannot be cancelled, so the user must press OK, which calls saveLoginInfo, to go
	 * on. Any button press dismisses an AlertDialog, so Terms and Privacy Policy open the browser
	 * and then call this method again to show a new dialog.
	 */
	public void showLoginDialog() {
		Logger.logInfo("error", "show dialog in reshow()");

		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(disclaimText);
		dlgAlert.setCancelable(false);

		dlgAlert.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						saveLoginInfo();
					}
				});
		dlgAlert.setNeutralButton("Terms", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
						.parse(termsUrl));
				startActivity(browserIntent);
				showLoginDialog();
			}
		});

		dlgAlert.setNegativeButton("Privacy Policy",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Intent browserIntent = new Intent(Intent.ACTION_VIEW,
								Uri.parse(privacyUrl));
						startActivity(browserIntent);
						showLoginDialog();
					}
				});

		final AlertDialog dlg = dlgAlert.create();
		dlg.show();

		// The message view exists only after show() has built the dialog, so centring must come
		// after show.
		TextView textView = (TextView) dlg.findViewById(android.R.id.message);
		textView.setGravity(Gravity.CENTER);
		textView.setTextSize(15);

	}

	/**
	 * Each getString throws JSONException if its key is missing; the catch then skips every write
	 * and the dashboard call, because commit comes after all reads. Both max_time values must be
	 * integer strings for parseInt.
	 */
	public void saveLoginInfo() {
		String id = "";
		String app_id = "";
		String app_name = "";
		String app_model = "";
		String show_office_bar = "";
		String is_background_white = "";
		String config_color = "";
		String max_time_of_prompt = "";
		String max_time_of_remind = "";
		String enable_browse_agent = "";
		String client_login_require = "";
		String is_clientlinkt = "";
		String industry_title = "";
		String is_office = "";
		try {
			JSONObject loginData = new JSONObject(loginDetail);
			id = loginData.getString("id");
			Logger.logInfo("app_user_id", "" + id);
			app_id = loginData.getString("app_id");
			app_name = loginData.getString("app_name");
			primaryColor = loginData.getString("primary_color_hex");
			secondaryColor = loginData.getString("secondary_color_hex");
			app_model = loginData.getString("app_model");
			show_office_bar = loginData.getString("show_office_bar");
			is_background_white = loginData.getString("is_background_white");
			config_color = loginData.getString("config_color_hex");
			max_time_of_prompt = loginData.getString("max_time_of_prompt");
			max_time_of_remind = loginData.getString("max_time_of_remind");
			enable_browse_agent = loginData.getString("enable_browse_agent");
			client_login_require = loginData.getString("client_login_require");
			is_clientlinkt = loginData.getString("is_clientlinkt_app");
			industry_title = loginData.getString("industry_title");
			is_office = loginData.getString("is_office");
			// Keeps the global office flag in line with the reply, so goToDashboard routes by it
			// right away.
			if (is_office.equalsIgnoreCase("1")) {
				Endpoints.defaultEnabled = true;
			} else {
				Endpoints.defaultEnabled = false;
			}
			final SharedPreferences prefs = this.getSharedPreferences(
					"MyPrefsFile", 0);
			SharedPreferences.Editor editor = prefs.edit();

			/* save login info */
			editor.putString("id", id);
			editor.putString("app_id", app_id);
			editor.putString("is_office", is_office);
			editor.putString("app_name", app_name);
			editor.putString("app_model", app_model);
			editor.putString("primary_color", primaryColor);
			editor.putString("secondary_color", secondaryColor);
			editor.putString("config_color", config_color);
			editor.putString("show_office_bar", show_office_bar);
			editor.putString("is_background_white", is_background_white);
			editor.putInt("max_time_of_prompt", Integer
					.parseInt(max_time_of_prompt));
			editor.putInt("max_time_of_remind", Integer
					.parseInt(max_time_of_remind));
			editor.putString("agent_id", loginData.getString("agent_id"));
			editor.putString("enable_browse_agent", enable_browse_agent);
			editor.putString("client_login_require", client_login_require);
			editor.putString("is_clientlinkt_app", is_clientlinkt);
			editor.putString("industry_title", industry_title);
			editor.commit();

			/* a local login already scheduled the dashboard */
			if (loggedIn == false) {
				// The Handler is created on the UI thread, so goToDashboard runs there after 2000
				// ms.
				new Handler().postDelayed(new Runnable() {

					public void run() {
						goToDashboard();
					}
				}, 2000);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void goToDashboard() {
		Logger.logInfo("error", "DashBoard");
		// An empty status means no remote reply was parsed, for example an offline launch, and is
		// treated like success.
		if (status.equalsIgnoreCase("success")|| status.length() ==0) {
			Intent intent;
			final SharedPreferences prefs = this.getSharedPreferences(
					"MyPrefsFile", 0);
			// An email with no user id is cleared, so it does not count as a signed-in user in the
			// routing below.
			if (prefs.getString("user_email", "") != null
					&& prefs.getString("user_email", "").length() > 0
					&& prefs.getString("user_id", "").length() == 0) {
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString("user_email", "");
				editor.commit();
			}
			Logger.logInfo("user_email", "user_email="
					+ prefs.getString("user_email", ""));
			Logger.logInfo("user_id", "user_id="
					+ prefs.getString("user_id", ""));

			String client_login_require = prefs.getString(
					"client_login_require", "");
			String is_clientlinkt_app = prefs.getString("is_clientlinkt_app",
					"");

			Logger.logInfo("user_email", prefs.getString("user_email", ""));
			// Routing example: client_login_require "0", office mode on, agent_id "0", screen ""
			// and list_id "" leads to OfficeDashboard. Setting agent_id to "12" instead leads to
			// tabActivity.
			if (client_login_require.equalsIgnoreCase("1")
					&& (prefs.getString("user_email", "") == null || prefs
							.getString("user_email", "").length() == 0)) {
				intent = new Intent(this, ClientSignUp.class);

			} else if (Endpoints.defaultEnabled) {
				String provider_id = prefs.getString("agent_id", "");
				// && binds tighter than ||, so this reads (agent id present and not "0") or screen
				// is "list_dashboard" or list_id is non-empty.
				if (provider_id != null && provider_id.length() != 0
						&& !provider_id.equalsIgnoreCase("0")
						|| prefs.getString("screen", "").equalsIgnoreCase(
								"list_dashboard")
						|| prefs.getString("list_id", "").length() > 0) {
					intent = new Intent(this, tabActivity.class);
				} else {
					intent = new Intent(this, OfficeDashboard.class);
				}
			} else {
				Logger.logInfo("error", "go to agent dashboard");
				intent = new Intent(this, tabActivity.class);
			}
			// CLEAR_TASK with NEW_TASK empties the task, so this login screen is not left beneath
			// the next screen.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
		} else {
			AlertDialog dialog;
			// Code "2" gives a cancellable notice: Cancel sets status to "success" and calls this
			// method again, which then takes the navigation branch; Download opens upgradeUrl.
			if (code.equalsIgnoreCase("2")) {
				Logger.logInfo("error",
						"show dialog when fetch remote login, code=2");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								status = "success";
								goToDashboard();
							}
						});

				builder.setPositiveButton("Download",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								Intent browserIntent = new Intent(
										Intent.ACTION_VIEW, Uri
												.parse(upgradeUrl));
								startActivity(browserIntent);
							}
						});
				builder.create().show();

			} else if (code.equalsIgnoreCase("3")) {
				Logger.logInfo("error",
						"show dialog when fetch remote login, code=3");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								status = "success";
								goToDashboard();

							}
						});
				builder.setPositiveButton("Upgrade",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								final String appPackageName = getPackageName(); // getPackageName()
																				// from
																				// Context
																				// or
																				// Activity
																				// object
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri
													.parse("market://details?id="
															+ appPackageName)));
								} catch (android.content.ActivityNotFoundException anfe) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(upgradeUrl));
									startActivity(browserIntent);
								}
							}
						});
				dialog = builder.create();
				dialog.show();
				TextView textView = (TextView) dialog
						.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);
			} else if (code.equalsIgnoreCase("5")) {
				final String appPackageName = getPackageName(); // getPackageName()
																// from Context
																// or Activity
																// object
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("market://details?id=" + appPackageName)));
				} catch (android.content.ActivityNotFoundException anfe) {
					Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri
							.parse(upgradeUrl));
					startActivity(browserIntent);
				}
				Logger.logInfo("error",
						"show dialog when fetch remote login, code=5");
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message);
				builder.setCancelable(false);
				builder.setPositiveButton("Upgrade",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {

								final String appPackageName = getPackageName(); // getPackageName()
																				// from
																				// Context
																				// or
																				// Activity
																				// object
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri
													.parse("market://details?id="
															+ appPackageName)));
								} catch (android.content.ActivityNotFoundException anfe) {
									Intent browserIntent = new Intent(
											Intent.ACTION_VIEW, Uri
													.parse(upgradeUrl));
									startActivity(browserIntent);
								}

							}
						});

				dialog = builder.create();
				Window window = dialog.getWindow();
				WindowManager.LayoutParams wlp = window.getAttributes();

				// The window type and flag must be set before show() to take effect on the shown
				// window.
				wlp.type = WindowManager.LayoutParams.TYPE_APPLICATION_ATTACHED_DIALOG;
				window.setAttributes(wlp);
				window.addFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				dialog.show();
				TextView textView = (TextView) dialog
						.findViewById(android.R.id.message);
				textView.setGravity(Gravity.CENTER);

			} else {

				Logger.logInfo("error",
						"show dialog when fetch remote login, code not specified");

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(message);
				builder.setCancelable(true);
				builder.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});

				builder.create().show();
			}

		}

	}

	/**
	 * event handler for touch screen tracking
	 */
	public boolean onTouchEvent(MotionEvent event) {

		// Each finger lift retries the launch logic: register when there is no "id", otherwise
		// check the cached login again. Every tap can start another request.
		int action = event.getAction();
		switch (action) {
		case MotionEvent.ACTION_UP:

			/* check if user has logged in */
			final SharedPreferences prefs = this.getSharedPreferences(
					"MyPrefsFile", 0);
			if (prefs.getString("id", "") == null
					|| prefs.getString("id", "").length() == 0) {
				if (loginHelper.isOnlineOrAlert())
					new RemoteLoginTask().execute();
			} else {
				checkLocalLogin();
			}

			break;
		// DOWN falls through to MOVE and returns true, which keeps the gesture coming to this view
		// so that UP arrives.
		case MotionEvent.ACTION_DOWN:

		case MotionEvent.ACTION_MOVE:
			return true;
		default:
		}
		return true;
	}

	class RemoteLoginTask extends AsyncTask<String, Object, String> {
		/**
		 * Set from the reply's "show_disclaim"; onLoginResult shows the disclaimer only when it is
		 * "1".
		 */
		String showDisclaim = "0";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... args) {
			// fetchRemoteLogin writes activity fields on the worker thread; AsyncTask orders this
			// before onPostExecute, so onLoginResult sees those values.
			return fetchRemoteLogin(args);
		}

		@Override
		protected void onPostExecute(String file_url) {
			onLoginResult(file_url);
		}

		protected String fetchRemoteLogin(String... args) {
			final SharedPreferences prefs = LoginActivity.this
					.getSharedPreferences("MyPrefsFile", 0);
			String regId = prefs.getString("regid", "");
			HttpClient httpClient = HttpClientFactory.createClient();
			int time_of_open = prefs.getInt("time_of_open", 0);
			int time_of_prompt = prefs.getInt("time_of_prompt", 0);
			int time_of_remind = prefs.getInt("time_of_remind", 0);
			HttpPost httpPost;

			// A device with no stored "id" posts to the register endpoint; otherwise it posts to
			// the login endpoint and loads the prompt and remind limits.
			if (prefs.getString("id", "") == null
					|| prefs.getString("id", "").length() == 0) {
				httpPost = new HttpPost(Endpoints.register);
			} else {
				httpPost = new HttpPost(Endpoints.userLogin);
				maxTimePrompt = prefs.getInt("max_time_of_prompt", 0);
				maxTimeRemind = prefs.getInt("max_time_of_remind", 0);
				String provider_id = prefs.getString("agent_id", "");
				if (provider_id == null || provider_id.length() == 0) {
					provider_id = "0";
				}
				// time_of_open rises only for a set, non-"0" agent and stops at 100. Example:
				// stored 99 becomes 100, and from then on it stays 100.
				if (time_of_open < 100) {
					if (!provider_id.equalsIgnoreCase("0")) {
						time_of_open = time_of_open + 1;
						SharedPreferences.Editor editor = prefs.edit();
						editor.putInt("time_of_open", time_of_open);
						editor.commit();
					}
				}

			}
			Logger.logInfo("error", "time_of_open=" + time_of_open
					+ ",time_of_prompt=" + time_of_prompt
					+ ",max_time_of_prompt=" + maxTimePrompt);
			Logger.logInfo("error", "time_of_open=" + time_of_open
					+ ",time_of_remind=" + time_of_remind
					+ ",max_time_of_remind=" + maxTimeRemind);
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("app_id",
						Endpoints.appId));
				String is_agent_login = "0";

				// Only a registered device sends the user fields; a registration request carries
				// app_id plus the device fields added below.
				if (prefs.getString("id", "") != null
						&& prefs.getString("id", "").length() != 0) {
					String provider_id = prefs.getString("agent_id", "");
					if (provider_id == null || provider_id.length() == 0) {
						provider_id = "0";
					}
					// Same test as in onCreate: an email plus an account type other than "client"
					// marks an agent login, which later picks the remind message over the share
					// prompt.
					if (prefs.getString("user_email", "") != null
							&& prefs.getString("user_email", "").length() > 0
							&& !prefs.getString("account_type", "")
									.equalsIgnoreCase("client")) {
						nameValuePairs.add(new BasicNameValuePair(
								"agent_login", "1"));
						is_agent_login = "1";
					} else {
						nameValuePairs.add(new BasicNameValuePair(
								"agent_login", "0"));
					}
					nameValuePairs.add(new BasicNameValuePair("app_user_id",
							prefs.getString("id", "")));

					nameValuePairs.add(new BasicNameValuePair("vendor_id",
							provider_id));

					nameValuePairs.add(new BasicNameValuePair("time_of_open",
							"" + time_of_open));

					nameValuePairs.add(new BasicNameValuePair("user_id", prefs
							.getString("user_id", "")));

					nameValuePairs.add(new BasicNameValuePair("list_id", ""));
				}
				String systemName = "";
				// systemname is "blackberry" when os.name or Build.BRAND matches the values
				// checked here, otherwise "android", followed by the OS release, for example
				// "android 4.4".
				String osName = System.getProperty("os.name");
				if (osName.equalsIgnoreCase("qnx")
						|| android.os.Build.BRAND
								.equalsIgnoreCase("BlackBerry")) {
					systemName = "blackberry";
				} else {
					systemName = "android";

				}
				nameValuePairs.add(new BasicNameValuePair("systemname",
						(systemName + " " + android.os.Build.VERSION.RELEASE)));
				nameValuePairs.add(new BasicNameValuePair("device",
						android.os.Build.MODEL));
				nameValuePairs.add(new BasicNameValuePair("version", "10"));
				nameValuePairs.add(new BasicNameValuePair("deviceToken", regId));

				Logger.logInfo("nameValuePairs", nameValuePairs + "");
				// No charset is passed here, unlike the UTF-8 entity in refreshUserData.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				Logger.logInfo("response ", response.toString());
				// loginDetail is replaced by the reply even if it later fails to parse, and
				// saveLoginInfo parses this same text.
				loginDetail = loginHelper.readStream(response.getEntity()
						.getContent()).toString();
				Logger.logInfo("remote login detail ", "" + loginDetail);

				try {
					// get login status info

					if (loginDetail != null && loginDetail.length() > 0) {
						JSONObject data = new JSONObject(loginDetail);
						status = data.getString("status");
						message = data.getString("message");
						code = data.getString("code");
						upgradeUrl = data.getString("url");
						// Storing "app_name" is what lets onCreate show the cached logos on later
						// launches.
						String appName = data.getString("app_name");
						SharedPreferences.Editor editor = prefs.edit();
						editor.putString("app_name", appName);
						/* download associated image and text */
						String associate_url = data
								.getString("associate_url");
						String office_logo_md5 = data
								.getString("office_logo_md5");
						String office_logo_url = data
								.getString("office_logo_url");
						String login_bg_image_md5 = data
								.getString("login_bg_image_md5");
						String login_bg_image_url = data
								.getString("login_bg_image_url");
						// The logo and associate downloads run on this worker thread; the login
						// background image gets its own thread.
						new ImageStore().downloadLogo(
								getApplicationContext(), office_logo_md5,
								office_logo_url);
						new ImageStore().downloadAssociateImage(
								getApplicationContext(), associate_url);
						new Thread(new Runnable() {

							@Override
							public void run() {
								new ImageStore().downloadLoginBgImage(
										getApplicationContext(),
										login_bg_image_md5, login_bg_image_url);
							}
						}).start();

						// Agent profile images are fetched only outside office mode; the
						// four-argument ImageStore constructor receives the profile picture md5,
						// URL and agent id.
						if (!Endpoints.defaultEnabled) {
							String agent_id = data.getString("agent_id");

							String profile_pic_md5 = data
									.getString("agent_profile_picture_md5");
							String profile_pic_url = data
									.getString("agent_profile_picture_url");
							new ImageStore(
									getApplicationContext(), profile_pic_md5,
									profile_pic_url, agent_id);
							String background_md5 = data
									.getString("agent_profile_background_md5");
							String background_url = data
									.getString("agent_profile_background_url");
							new ImageStore().downloadBackgroundImage(
									getApplicationContext(), background_md5,
									background_url, agent_id);
						}

						showDisclaim = data.getString("show_disclaim");

						disclaimText = data.getString("disclaim_content");
						termsUrl = data.getString("term_link");
						privacyUrl = data.getString("privacy_link");
						editor.putString("disclaim_content", disclaimText);
						editor.putString("term_url", termsUrl);
						editor.putString("privacy_url", privacyUrl);
						editor.commit();

						// save share agent profile message
						JSONObject shareAgentObject = data
								.getJSONObject("share_agent_message");
						String showShareAgentFlag = shareAgentObject
								.getString("show_share_agent_profile_message");

						JSONObject showRemindObj = data
								.getJSONObject("show_remind_message");
						String showRemindFlag = showRemindObj
								.getString("show_remind_message");
						Logger.logInfo("show_share_agent_profile_message",
								showShareAgentFlag);
						Logger.logInfo("show_remind_message", showRemindFlag);
						editor.putString("show_remind_message", showRemindObj
								.getString("show_remind_message"));

						editor
								.putString(
										"show_share_agent_profile_message",
										shareAgentObject
												.getString("show_share_agent_profile_message"));

						// Agent logins may get the remind message and other logins the share
						// prompt. Each is recorded only while its counter is below its limit.
						// Example: maxTimeRemind 3 and time_of_remind 2 stores 3, and the next
						// login sees 3 < 3 false.
						if (is_agent_login.equalsIgnoreCase("1")) {
							if (status.equalsIgnoreCase("success")
									&& showRemindFlag.equalsIgnoreCase("1")
									&& time_of_remind < maxTimeRemind) {
								Logger.logInfo("error", "show remind message");
								time_of_remind++;
								editor.putInt("time_of_remind", time_of_remind);
								editor.putString("remind_message_title",
										showRemindObj
												.getString("remind_message_title"));
								editor
										.putString(
												"remind_message",
												showRemindObj
														.getString("remind_message"));
							}

						} else {
							if (status.equalsIgnoreCase("success")
									&& showShareAgentFlag
											.equalsIgnoreCase("1")
									&& time_of_prompt < maxTimePrompt) {
								Logger.logInfo("error",
										"show agent profile share message");
								time_of_prompt++;
								editor.putInt("time_of_prompt", time_of_prompt);
								editor
										.putString(
												"share_agent_profile_twitter",
												shareAgentObject
														.getString("share_agent_profile_twitter"));
								editor
										.putString(
												"share_agent_profile_title",
												shareAgentObject
														.getString("share_agent_profile_title"));
								editor
										.putString(
												"share_agent_profile_description",
												shareAgentObject
														.getString("share_agent_profile_description"));
								editor
										.putString(
												"share_agent_profile_facebook",
												shareAgentObject
														.getString("share_agent_profile_facebook"));
								editor
										.putString(
												"share_agent_profile_facebook_link",
												shareAgentObject
														.getString("share_agent_profile_facebook_link"));

							}
						}
						// The second commit saves the counters and message texts added after the
						// first commit.
						editor.commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The result is always null; the shared fields carry everything onLoginResult needs.
			return null;
		}

		protected void onLoginResult(String file_url) {
			// On success the reply is saved to the database before db.init reloads it. On failure
			// the code is only logged, and its dialogs appear only if goToDashboard runs later, as
			// from the delayed call in checkLocalLogin.
			if (status.equalsIgnoreCase("success")) {

				ResultsDatabase db = ResultsDatabase.getInstance();
				boolean flagDB = db.saveAppInfo(loginDetail);
				Logger.logInfo("db message: ",
						"update local login info success=" + flagDB);
				db.init(LoginActivity.this);
				final SharedPreferences prefs = LoginActivity.this
						.getSharedPreferences("MyPrefsFile", 0);
				// A device still without "id" is registering: with show_disclaim "1",
				// saveLoginInfo waits for OK in the dialog, so "id" stays unset until then.
				if (prefs.getString("id", "") == null
						|| prefs.getString("id", "").length() == 0) {
					/* show disclaim if necessary */
					if (showDisclaim.equalsIgnoreCase("1")) {
						showLoginDialog();
					} else {
						saveLoginInfo();
					}

				} else {
					saveLoginInfo();
				}

				// Category images are copied on a worker thread whenever the "copyImage"
				// preference is empty.
				if (prefs.getString("copyImage", "") == null
						|| prefs.getString("copyImage", "").length() == 0) {

					new Thread(new Runnable() {

						@Override
						public void run() {
							new ImageStore()
									.copyCategoryImages(getApplicationContext());
						}
					}).start();
				}
			} else {
				Logger.logInfo("code", code);

			}
			super.onPostExecute(file_url);
		}

	}

}
