/*
 * Posts activity records to the server off the main thread and reports the outcome by broadcast.
 * Each intent's isUserActivity extra picks the branch. "1" sends ids, activities, urls and dates
 * with a device description to the record-activity endpoint. Any other value sends ids,
 * activities, dates and the preferred agent, office, list and service provider ids to the share
 * endpoint. Both branches read the reply with readStream, take its top-level "status" string and
 * broadcast it to ActivityMessageReceiver's action within this package, tagged with the branch
 * taken.
 */
package com.calvorix.realresults;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;

import com.norlator.config.Endpoints;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

// Service responsible to send asynchronous requests to the server
//  i.e. in background

public class LongInternetService extends IntentService {

	/**
	 * IntentService uses the given name for its worker thread.
	 */
	public LongInternetService() {
		super(LongInternetService.class.getName());
	}

	/**
	 * Joins the stream's lines with their line breaks dropped, so "a\nb" becomes "ab"; an
	 * IOException partway through is printed, and the text read so far is returned.
	 */
	public StringBuilder readStream(InputStream is) {
		StringBuilder sb = new StringBuilder();
		BufferedReader r = new BufferedReader(new InputStreamReader(is));
		String line;
		try {
			while ((line = r.readLine()) != null) {
				sb.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sb;
	}

	/**
	 * IntentService runs this on its worker thread, one intent at a time, so the blocking HTTP
	 * calls below do not hold up the main thread.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		Logger.logInfo("LongInternetService", "Service Started!");

		String isUserActivity = intent.getStringExtra("isUserActivity");
		if (isUserActivity.equalsIgnoreCase("1")) {
			String userIds = intent.getStringExtra("userIds");

			String activities = intent.getStringExtra("activities");

			String urls = intent.getStringExtra("urls");

			String dates = intent.getStringExtra("dates");

			String app_user_id = intent.getStringExtra("app_user_id");
			
			// Stays empty unless a non-empty reply parses, so a failed request or parse is
			// broadcast as an empty status.
			String status = "";
			DefaultHttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.recordActivity);

			try {

				List<NameValuePair> nameValuePairs;
				// The capacity of 2 is only a starting size; this branch adds seven pairs and the
				// list grows to hold them.
				nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("app_id",
						Endpoints.appId));

				String os = System.getProperty("os.name");
				// Devices reporting os.name "qnx" or a BlackBerry brand are labelled blackberry;
				// all others get "android OS: " plus the release, then ", device: " plus the model
				// from Build.
				if ((os.equalsIgnoreCase("qnx"))
						|| (Build.BRAND.equalsIgnoreCase("BlackBerry"))) {
					nameValuePairs.add(new BasicNameValuePair("device",
							"blackberry OS: " + android.os.Build.VERSION.RELEASE
									+ ", device: " + android.os.Build.MODEL));
				} else {
					nameValuePairs.add(new BasicNameValuePair("device",
							"android OS: " + android.os.Build.VERSION.RELEASE
									+ ", device: " + android.os.Build.MODEL));
				}

				nameValuePairs.add(new BasicNameValuePair("userIds", userIds));
				nameValuePairs
						.add(new BasicNameValuePair("activities", activities));
				nameValuePairs.add(new BasicNameValuePair("urls", urls));
				nameValuePairs.add(new BasicNameValuePair("dates", dates));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",
						app_user_id));

				Logger.logInfo("LongInternetService nameValuePairs", ""
						+ nameValuePairs);

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				String responseBody = readStream(
						(InputStream) response.getEntity().getContent())
						.toString();

				Logger.logInfo(
						"LongInternetService send record activities in intent service ",
						responseBody);

				try {

					if (responseBody != null && responseBody.length() > 0) {

						JSONObject jsonObject = new JSONObject(responseBody);
						String jsonStatus = jsonObject.getString("status");
						// The status is kept as the raw top-level string and, unlike in
						// ListMembers, is not parsed any further.
						status = jsonStatus;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}

			// broadcast the result
			Intent resultIntent = new Intent();
			resultIntent.setAction(ActivityMessageReceiver.ACTIVITY_MESSAGE_ACTION);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// setPackage limits delivery of the broadcast to receivers in this app.
			resultIntent.setPackage(getPackageName());
			resultIntent.putExtra("status", status);
			// "1" tells the receiver that this result came from the record-activity branch.
			resultIntent.putExtra("isUserActivity", "1");
			sendBroadcast(resultIntent);

		} else {
			String userIds = intent.getStringExtra("userIds");

			String activities = intent.getStringExtra("activities");

			String preferred_agent_ids = intent.getStringExtra("preferred_agent_ids");
			String preferred_agent_office_ids = intent.getStringExtra("preferred_agent_office_ids");
			String list_ids = intent.getStringExtra("list_ids");
			String service_provider_ids = intent.getStringExtra("service_provider_ids");

			String dates = intent.getStringExtra("dates");

			String app_user_id = intent.getStringExtra("app_user_id");

			String status = "";
			DefaultHttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.recordShareActivity);

			try {

				List<NameValuePair> nameValuePairs;
				// This branch adds nine pairs, including the four id lists and app_user_id, but no
				// device description or urls.
				nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("app_id",
						Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",
						app_user_id));
				nameValuePairs.add(new BasicNameValuePair("userIds", userIds));

				nameValuePairs
						.add(new BasicNameValuePair("activities", activities));
				nameValuePairs.add(new BasicNameValuePair(
						"preferred_agent_ids", preferred_agent_ids));
				nameValuePairs.add(new BasicNameValuePair(
						"preferred_agent_office_ids", preferred_agent_office_ids));
				nameValuePairs.add(new BasicNameValuePair("list_ids", list_ids));
				nameValuePairs.add(new BasicNameValuePair(
						"service_provider_ids", service_provider_ids));
				
				nameValuePairs.add(new BasicNameValuePair("dates", dates));

				Logger.logInfo("LongInternetService nameValuePairs", ""
						+ nameValuePairs);

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				String responseBody = readStream(
						(InputStream) response.getEntity().getContent())
						.toString();

				Logger.logInfo(
						"LongInternetService send record share activities in intent service ",
						responseBody);

				try {

					if (responseBody != null && responseBody.length() > 0) {

						JSONObject jsonObject = new JSONObject(responseBody);
						String jsonStatus = jsonObject.getString("status");
						status = jsonStatus;
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}

			// broadcast the result
			Intent resultIntent = new Intent();
			resultIntent.setAction(ActivityMessageReceiver.ACTIVITY_MESSAGE_ACTION);
			resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
			resultIntent.setPackage(getPackageName());
			resultIntent.putExtra("status", status);
			// "0" marks the result as coming from the share branch.
			resultIntent.putExtra("isUserActivity", "0");
			sendBroadcast(resultIntent);

		}
	}

}
