/*
 * Screen for promoting the app, with two buttons tinted in the saved primary colour that open
 * SendToContacts and WeeklySchedule. The social button is shown only when the saved show_schedule
 * flag is "1". onCreate first sets the button from the cached flag. Then, when online, it runs
 * fetchSocialStatus on a background thread, which saves the returned social-connect flags to prefs
 * and re-applies the button's visibility on the UI thread.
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

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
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

public class PromoteApp extends Activity implements OnClickListener{
	ActivityTracker apiClient;
    Button socialButton;
	/**
	 * Blocks on network I/O, so it must run off the main thread, as onCreate arranges. A missing
	 * key throws JSONException before commit, so none of the five flags are saved; a network error
	 * also leaves prefs unchanged. updateSocialButton still runs in every case.
	 */
	public void fetchSocialStatus(){
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		HttpClient httpclient = HttpClientFactory.createClient();
		HttpPost httppost = new HttpPost(Endpoints.userSocialTokens);
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			Logger.logInfo("nameValuePairs", nameValuePairs + "");
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			String responseJson = apiClient.readStream(response.getEntity().getContent()).toString();
			Logger.logInfo("remote tokens", responseJson+"");
			if(responseJson!=null){
				try {
					// An empty reply body skips parsing and keeps the flags saved earlier.
					if (responseJson.length() > 0) {
						JSONObject jobj = new JSONObject(responseJson);
						String has_fb_account_connect = jobj.getString("has_fb_account_connect");
						String has_social_connect = jobj.getString("has_social_connect");
						String has_twitter_account_connect = jobj.getString("has_twitter_account_connect");
						String has_linkedin_account_connect = jobj.getString("has_linkedin_account_connect");
						String show_schedule = jobj.getString("show_schedule");
						Editor editor = prefs.edit();
						
						editor.putString("has_fb_account_connect", has_fb_account_connect);
						editor.putString("has_social_connect", has_social_connect);
						editor.putString("has_twitter_account_connect", has_twitter_account_connect);
						editor.putString("has_linkedin_account_connect", has_linkedin_account_connect);
						editor.putString("show_schedule", show_schedule);
						editor.commit();
					}

				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
			}
			
		} catch (ClientProtocolException e) {
			
			e.printStackTrace();
		} catch (IOException e) {
			
			e.printStackTrace();
		}
		runOnUiThread(new Runnable() {
			public void run() {
				updateSocialButton();
			}
		});
		
	}
	
	public void updateSocialButton(){
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		String show_schedule = prefs.getString("show_schedule", "");
		if(show_schedule.equalsIgnoreCase("1"))
			socialButton.setVisibility(View.VISIBLE);
		else
			socialButton.setVisibility(View.GONE);
	}
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Returns RESULT_OK with an empty intent before the activity finishes.
	 */
	public void onBackPressed() {
		Intent returnData = new Intent();
		setResult(RESULT_OK, returnData);
		finish();
		super.onBackPressed();
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.promote_app);
		apiClient = new ActivityTracker(this);
		apiClient.runGarbageCollection();
		final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		final String primaryColor = prefs.getString("primary_color", "");
		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		// Color.parseColor throws IllegalArgumentException if no primary_color was saved, because
		// the default is an empty string.
		top_bar.setBackgroundColor(Color.parseColor(primaryColor));
		ImageView back = (ImageView) findViewById(R.id.back);
		back.setOnClickListener(this);
		Button sendToContacts = (Button) findViewById(R.id.sendToContacts_btn);
		socialButton = (Button) findViewById(R.id.social_btn);
		Drawable bt1Background = sendToContacts.getBackground();
		// mutate keeps the colour filter on this button's own drawable, so other views that share
		// the same background are not tinted.
		bt1Background.mutate();
		bt1Background.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
		sendToContacts.setBackgroundDrawable(bt1Background);
		Drawable bt2Background = socialButton.getBackground();
		bt2Background.mutate();
		bt2Background.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
		socialButton.setBackgroundDrawable(bt2Background);
		sendToContacts.setOnClickListener(this);
		socialButton.setOnClickListener(this);
		String user_id = prefs.getString("user_id", "");
		apiClient.trackUserActivity(user_id, prefs.getString("id", ""), "app_general", "Promote My App Screen", "");
		// Applies the last saved flag straight away, so the button is correct offline and before
		// the fetch returns.
		updateSocialButton();
		if(apiClient.isOnlineOrAlert()){
			new Thread(new Runnable() {
				public void run() {
					fetchSocialStatus();
				}
			}).start();
		}
	}

	public void onClick(final View v) {
		// Back returns RESULT_OK with no extras. The other two cases start their screens for a
		// result with request codes 1 and 2, and onActivityResult only passes those results on to
		// the superclass.
		switch (v.getId() /* to get clicked view id **/) {
			case R.id.back:
				Intent returnData = new Intent();
				setResult(RESULT_OK, returnData);
				finish();

				break;
			case R.id.sendToContacts_btn:
				Intent newFolderIntent = new Intent(this, SendToContacts.class);
				newFolderIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				// CLEAR_TOP reuses an existing SendToContacts instance in the task and closes any
				// screens above it, instead of adding a second copy.
				newFolderIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newFolderIntent, 1);	
				break;
			case R.id.social_btn:
				Intent newActivity = new Intent(this, WeeklySchedule.class);
				newActivity.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				newActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivityForResult(newActivity, 2);	
				break;
		}

	}

}
