/*
 * Lets the user choose which connected social channels receive the weekly post. onCreate themes
 * the screen from the stored primary color, wires every button to onClick, logs the visit, and if
 * online runs syncSocialStatus on a worker thread. syncSocialStatus posts the user ids to the
 * token endpoint and stores the connection flags in SharedPreferences. It keeps the subscription
 * flags in fields, then on the UI thread relabels the buttons and shows either the checkbox area
 * or a connect-social button. Returning from any connect screen runs the sync again, and Save runs
 * SaveScheduleTask, which posts the checkbox states and reports the reply in a dialog.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff.Mode;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class WeeklySchedule extends Activity implements OnClickListener{

	/**
	 * Helper used here for garbage collection requests, activity logging, online checks and
	 * reading response streams.
	 */
	ActivityTracker session;

	Button saveButton;
	Button facebookButton;
	Button twitterButton;
	Button socialButton;

	RelativeLayout facebookLayout;
	RelativeLayout twitterLayout;

	CheckBox facebookCheckBox;
	CheckBox twitterCheckBox;

	/**
	 * Written by the worker thread in syncSocialStatus and read later in its UI runnable; anything
	 * other than "1" leaves the box as it is.
	 */
	String facebookSubscribed = "";
	String twitterSubscribed = "";

	/**
	 * Created in onPreExecute and cancelled in showResult.
	 */
	ProgressDialog progressDialog = null;


	//Lets the user choose the social channels for the weekly post
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.weekly_schedule);

		session = new ActivityTracker(this);
		session.runGarbageCollection();

		//Get shared preferences
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		// Must hold a string Color.parseColor accepts, such as "#3366CC", since every tint below
		// parses it.
		String primaryColor = settings.getString("primary_color","");

		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		topBar.setBackgroundColor(Color.parseColor(primaryColor));

		ImageView goBack = (ImageView) findViewById(R.id.back);
		goBack.setOnClickListener(this);

		facebookLayout = (RelativeLayout) findViewById(R.id.facebookView);
		twitterLayout = (RelativeLayout) findViewById(R.id.twitterView);

		facebookButton = (Button) findViewById(R.id.facebook_btn);
		twitterButton = (Button) findViewById(R.id.twitter_btn);
		saveButton = (Button) findViewById(R.id.save_btn);
		socialButton = (Button) findViewById(R.id.social_btn);
		facebookCheckBox = (CheckBox) findViewById(R.id.facebookCheck);
		twitterCheckBox = (CheckBox) findViewById(R.id.twitterCheck);

		Drawable background = facebookButton.getBackground();
		background.mutate(); // so the tint does not reach other views sharing the drawable

		background.setColorFilter(Color.parseColor(primaryColor), Mode.SRC_ATOP);
		facebookButton.setBackgroundDrawable(background);

		Drawable background2 = twitterButton.getBackground();
		background2.mutate(); // so the tint does not reach other views sharing the drawable

		background2.setColorFilter(Color.parseColor(primaryColor), Mode.SRC_ATOP);
		twitterButton.setBackgroundDrawable(background2);

		Drawable background3 = saveButton.getBackground();
		background3.mutate(); // so the tint does not reach other views sharing the drawable

		background3.setColorFilter(Color.parseColor(primaryColor), Mode.SRC_ATOP);
		saveButton.setBackgroundDrawable(background3);

		Drawable background4 = socialButton.getBackground();
		background4.mutate(); // so the tint does not reach other views sharing the drawable

		background4.setColorFilter(Color.parseColor(primaryColor), Mode.SRC_ATOP);
		socialButton.setBackgroundDrawable(background4);

		// The back image and all four buttons share one onClick, which dispatches on the view id.
		facebookButton.setOnClickListener(this);
		twitterButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		socialButton.setOnClickListener(this);

		//Log the user activity for this screen
		String user_id = settings.getString("user_id","");
		String appUserId = settings.getString("id","");
		session.trackUserActivity(user_id, appUserId,"app_general","Manage Weekly Post Screen","");

		//Call the sync social status method
		if(session.isOnlineOrAlert()){
			final Thread t = new Thread(new Runnable() {
				public void run() {
					syncSocialStatus();
				}
			});
			t.start();
		}


	}


	//Handles the button clicks of this screen
	public void onClick(View v){
		switch(v.getId()){

		case R.id.back:
			// The back image and the back key both return RESULT_OK with an empty intent.
			setResult(RESULT_OK, new Intent());
			finish();
			break;

		case R.id.social_btn:
			// Request codes 3, 1 and 2 are not checked on return; any result triggers a resync.
			Intent socialIntent = new Intent(WeeklySchedule.this, ConnectSocial.class);
			socialIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			socialIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			socialIntent.putExtra("weeklyPost","1");
			startActivityForResult(socialIntent,3);
			break;

		case R.id.facebook_btn:
			Intent intent = new Intent(WeeklySchedule.this, ManageFacebook.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("weeklyPost","1");
			startActivityForResult(intent,1);
			break;

		case R.id.twitter_btn:
			intent = new Intent(WeeklySchedule.this, ManageTwitter.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("weeklyPost","1");
			startActivityForResult(intent,2);
			break;

		case R.id.save_btn:
			// Runs the save off the UI thread; the empty array becomes the params that
			// doInBackground casts back to String[].
			new SaveScheduleTask().execute(new String[0]);
			break;

		}
	}


	//Refresh the social status when returning from a connect screen
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Resyncs for any request and result code, so changes made on a connect screen show when
		// the user comes back.
		super.onActivityResult(requestCode, resultCode, data);
		Logger.logInfo("onActivityResult", "requestCode=" + requestCode + ", resultCode=" + resultCode);

		if(session.isOnlineOrAlert()){
			final Thread t = new Thread(new Runnable() {
				public void run() {
					syncSocialStatus();
				}
			});
			t.start();}

	}

	public void onBackPressed(){
		setResult(RESULT_OK, new Intent());
		finish();
		super.onBackPressed();
	}

	//Call an api to get the stored authentication tokens and accordingly update the section
	public void syncSocialStatus(){


		//Get shared preferences
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

		HttpClient httpClient;
		// Runs on a worker thread, so it must not touch views directly; all view work is posted
		// with runOnUiThread below.
		httpClient = HttpClientFactory.createClient();
		HttpPost httpPost = new HttpPost(Endpoints.userSocialTokens);

		try {

			// Posts user_id, app_user_id and app_id as a form.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			Logger.logInfo("nameValuePairs", "" + nameValuePairs);

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpClient.execute(httpPost);

			InputStream webstream = response.getEntity().getContent();
			String remoteDetail = session.readStream(webstream).toString();

			Logger.logInfo("remote tokens", ""
					+ remoteDetail);

			String has_fb_account_connect = "";
			String has_social_connect = "";
			String has_twitter_account_connect = "";
			String has_linkedin_account_connect = "";
			// An empty reply skips parsing and leaves both the stored flags and the subscription
			// fields unchanged.
			if (null != remoteDetail && remoteDetail.length() > 0) {

				try {
					// getString throws JSONException on a missing key; the editor is then never
					// committed, and the fields keep whatever was read before the failing key.
					JSONObject json = new JSONObject(remoteDetail);
					has_fb_account_connect = json.getString("has_fb_account_connect");
					has_social_connect = json.getString("has_social_connect");
					has_twitter_account_connect = json.getString("has_twitter_account_connect");
					has_linkedin_account_connect = json.getString("has_linkedin_account_connect");

					facebookSubscribed = json.getString("facebook_subscribed");
					twitterSubscribed = json.getString("twitter_subscribed");


					SharedPreferences.Editor editor = settings.edit();
					editor.putString("has_fb_account_connect", has_fb_account_connect);
					editor.putString("has_social_connect", has_social_connect);
					editor.putString("has_twitter_account_connect", has_twitter_account_connect);
					editor.putString("has_linkedin_account_connect", has_linkedin_account_connect);
					// commit writes synchronously, so the UI runnable below reads the new flags.
					editor.commit();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}


		} catch (ClientProtocolException e) {
			// Network failures are only printed; the UI update below still runs with the flags
			// already stored.
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}


		// Always posted, even after a failure, so the screen reflects the stored state.
		runOnUiThread(new Runnable() {
			public void run() {
				updateConnectButtons();


				//Get shared preferences for the current user
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
				// Reads the flags back from preferences rather than from the locals, which hold
				// values only inside the try block.
				String has_social_connect = settings.getString("has_social_connect","");

				String has_fb_account_connect = settings.getString("has_fb_account_connect","");
				String has_twitter_account_connect = settings.getString("has_twitter_account_connect","");

				Logger.logInfo("has_social_connect",has_social_connect);

				// "1" in any case means at least one social account is connected; otherwise only
				// the connect button is shown.
				if(has_social_connect.equalsIgnoreCase("1")){
					//Show the checkbox region and hide social button
					socialButton.setVisibility(View.GONE);
					facebookLayout.setVisibility(View.VISIBLE);
					twitterLayout.setVisibility(View.VISIBLE);
					saveButton.setVisibility(View.VISIBLE);

					if(has_fb_account_connect.equalsIgnoreCase("1")){

						//Set the checkbox checked if facebook_subscribed = 1
						if(facebookSubscribed.equalsIgnoreCase("1")){
							facebookCheckBox.setChecked(true);
						}

						facebookCheckBox.setEnabled(true);

					}else{
						//Set checkbox disabled and uncheck it
						facebookCheckBox.setChecked(false);
						// An unconnected channel is unchecked and disabled, so a save sends "0"
						// for it.
						facebookCheckBox.setEnabled(false);

					}

					if(has_twitter_account_connect.equalsIgnoreCase("1")){

						if(twitterSubscribed.equalsIgnoreCase("1")){
							twitterCheckBox.setChecked(true);
						}

						twitterCheckBox.setEnabled(true);

					}else{
						// Same rule as the first channel: unconnected means unchecked, disabled,
						// and "0" on save.
						twitterCheckBox.setChecked(false);
						twitterCheckBox.setEnabled(false);

					}


				}else{
					//Show the connect social button and hide the checkbox region
					socialButton.setVisibility(View.VISIBLE);
					facebookLayout.setVisibility(View.GONE);
					twitterLayout.setVisibility(View.GONE);
					saveButton.setVisibility(View.GONE);
				}


			}
		});





	}

	//Update the button label
	public void updateConnectButtons(){

		//Get shared preferences
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		// Labels come from the stored connection flags: "1" gives the edit label, and any other
		// value, including a missing key read as "", gives the connect label.
		String has_fb_account_connect = settings.getString("has_fb_account_connect","");
		String has_twitter_account_connect = settings.getString("has_twitter_account_connect","");

		if(has_fb_account_connect.equalsIgnoreCase("1")){
			facebookButton.setText("Edit Facebook Pages");
		}else{
			facebookButton.setText("Connect Facebook");

		}

		if(has_twitter_account_connect.equalsIgnoreCase("1")){
			twitterButton.setText("Edit Twitter Account");

		}else{
			twitterButton.setText("Connect Twitter");

		}

	}


	//This method would be used to save the data in the background
	class SaveScheduleTask extends AsyncTask {

		/**
		 * Filled in by sendSchedule and read in showResult; only "1" counts as success.
		 */
		String status = "";
		String responseBody = "";
		/**
		 * Text for whichever dialog is shown: the server's message, or a fixed connection error
		 * when the request fails.
		 */
		String message ="";


		/**
		 * Reads both checkboxes, posts user_id, app_id, app_user_id and each channel as "0" or "1"
		 * in UTF-8, then parses status and message from the reply.
		 */
		protected String sendSchedule(String... params) {


			//Fetch shared preferences here
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

			HttpClient httpclient = HttpClientFactory.createClient();

			HttpPost httppost = new HttpPost(Endpoints.subscribePost);

			try {

				// Unchecked or disabled boxes send "0".
				String facebook = "0";
				String twitter = "0";

				//facebook
				if(facebookCheckBox.isChecked() == true){
					facebook = "1";
				}

				//twitter
				if(twitterCheckBox.isChecked() == true){
					twitter = "1";
				}

				// Add your data
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));

				//Add connect channels here
				nameValuePairs.add(new BasicNameValuePair("facebook", facebook));
				nameValuePairs.add(new BasicNameValuePair("twitter", twitter));

				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);

				HttpEntity entity = response.getEntity();
				InputStream data = entity.getContent();

				responseBody = session.readStream(data).toString();

				Logger.logInfo("remote detail", responseBody);


				// An empty or unparsable reply leaves status at "", which leads to the error
				// dialog.
				if (null != responseBody && responseBody.length() > 0) {

					try {
						JSONObject json = new JSONObject(responseBody);
						status = json.getString("status");
						message = json.getString("message");

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				// status is not set on this path, so the error dialog shows this message.
				message = "Unable to save. Please check your connection and try again.";
			} catch (IOException e) {
				e.printStackTrace();
				message = "Unable to save. Please check your connection and try again.";
			}


			// Always returns null; results reach showResult through the status and message fields.
			return null;

		}



		/**
		 * Runs on the UI thread from onPostExecute, after the background post has finished.
		 */
		protected void showResult(String result) {

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.cancel();
			}

			//Prepare an alert and show it
			AlertDialog alertDialog = null;

			// For example, a reply of {"status":"1","message":"Saved"} shows "Saved" with an OK
			// button that closes the screen with RESULT_OK. Any other status shows a cancelable
			// dialog that only closes itself.
			if(status.equalsIgnoreCase("1")){
				//Action was success. Display the success alert

				alertDialog = new AlertDialog.Builder(
						WeeklySchedule.this).create();

				// Setting Dialog Title
				alertDialog.setTitle("");

				// Setting Dialog Message
				alertDialog.setMessage(message);

				alertDialog.setButton("OK", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						Intent intent = new Intent();
				         // close the existing activity
				         setResult(RESULT_OK, intent );
				         finish();

					}
				});

			}else{
				//Action was error. Display the error alert

				AlertDialog.Builder builder = new AlertDialog.Builder(WeeklySchedule.this);
				builder.setMessage(message)
				.setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int id) {
						dialog.cancel();
					}
				});
				alertDialog = builder.create();
			}

			//Show the alertdialog
			alertDialog.show();
			session.runGarbageCollection();
			super.onPostExecute(result);
		}


		@Override
		protected Object doInBackground(Object... params) {
			// The cast works because execute(new String[0]) hands that String[] itself to this
			// varargs parameter.
			return sendSchedule((String[]) params);
		}

		protected void onPostExecute(Object result) {
			showResult((String) result);
		}

		protected void onPreExecute() {
			Logger.logInfo("error", "PerformanceBackgroundSendTokensToServer");
			// Shown before the background post starts and cancelled in showResult once it
			// finishes.
			progressDialog = new ProgressDialog(WeeklySchedule.this,ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}


}
