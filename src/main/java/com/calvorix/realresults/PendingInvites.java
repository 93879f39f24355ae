/*
 * Shows the user's pending list invites from the server and lets each be accepted or declined.
 * onCreate starts LoadInvitesTask, which stores the raw reply in responseJson. When that reply's
 * status is "1", its onPostExecute calls parseInvites to fill invites, binds an InvitesAdapter and
 * resizes the list. Each row's accept and decline buttons start a RespondInviteTask for that row's
 * index; when a success is confirmed, the row is removed and an accept sets addedFlag. Both tasks
 * share the progressDialog and responseJson fields, and every exit through finishWithResult
 * reports addedFlag or restarts the tab screen.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;
import com.norlator.slideview.ListViewCompat;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendingInvites extends Activity{

	ListViewCompat listView;
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog, and each
	 * onPostExecute checks and then dismisses it.
	 */
	ProgressDialog progressDialog=null;
	ActivityTracker apiClient;
	/**
	 * One map per invite, keyed by the names parseInvites writes. Row views, the adapter count and
	 * RespondInviteTask all index into it by position, so removing one entry shifts every later
	 * invite down by one.
	 */
	ArrayList<HashMap<String, String>> invites = new ArrayList<HashMap<String, String>>();
	/**
	 * Raw reply body. LoadInvitesTask writes it and RespondInviteTask later overwrites it, so
	 * parseInvites is only meaningful right after the load reply arrives, which is where it is
	 * called.
	 */
	String responseJson;
	TextView statusText;
	InvitesAdapter adapter;
	/**
	 * Becomes "1" once an accept succeeds. finishWithResult returns it as the "added" extra and
	 * uses it to decide whether to refresh and restart the tab screen.
	 */
	String addedFlag = "0";
	
	/**
	 * Rebuilds invites from the "requests" array in responseJson. getString throws JSONException
	 * on any missing key, which ends the loop and keeps only the invites read before it. The
	 * reply's "profileurl" is stored under "pictureurl", the key getView reads. The status text is
	 * set only when at least one invite was read; an empty array leaves it unchanged.
	 */
	public void parseInvites() throws JSONException{
		//clear previous invites
		while(invites.size()>0)
			invites.clear();
		JSONObject jobj = new JSONObject(this.responseJson);
		JSONArray requestJson = jobj.getJSONArray("requests");
		String request_id, requesting_user_name, list_id, company, list_name, category, picture_md5, profileurl, vendor_id, vendor_name;
		//read the request, sender, list and vendor details of each invite
		for (int i = 0; i < requestJson.length(); i++) {
			JSONObject jobj2 = requestJson.getJSONObject(i);
			request_id = jobj2.getString("request_id");
			requesting_user_name = jobj2.getString("requesting_user_name");
			list_id = jobj2.getString("list_id");
			company = jobj2.getString("company");
			list_name = jobj2.getString("list_name");
			category = jobj2.getString("category");
			picture_md5 = jobj2.getString("picturemd5");
			profileurl = jobj2.getString("profileurl");
			vendor_id = jobj2.getString("vendor_id");
			vendor_name = jobj2.getString("vendor_name");
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("request_id", request_id);
			map.put("requesting_user_name", requesting_user_name);
			map.put("list_id", list_id);
			map.put("company", company);
			map.put("list_name", list_name);
			map.put("category", category);
			map.put("picturemd5", picture_md5);
			map.put("pictureurl", profileurl);
			map.put("vendor_id", vendor_id);
			map.put("vendor_name", vendor_name);
			invites.add(map);
		}
		if(invites.size()>0)
			statusText.setText("You have pending list invites.");
	}

	
	/**
	 * Posts the measurement 100 ms later on the main thread, so it runs after the adapter set by
	 * LoadInvitesTask is attached. Each row is built afresh through the adapter and measured, and
	 * its height plus one divider height is added to the total.
	 */
	public void adjustListHeight(){
		final ViewGroup.LayoutParams params = listView.getLayoutParams();
		float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getResources().getDisplayMetrics());

		// measure every row after layout and resize the list to fit them
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			int totalHeight=0;
			ListAdapter listAdapter = listView.getAdapter();
			for (int i=0;i<invites.size();i++){
				View childView = listAdapter.getView(i, null, listView);
				// UNSPECIFIED with size 0 lets each row report its full natural height, with no
				// limit from the list's width or height.
				int mSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
				childView.measure(mSpec, mSpec);
				Logger.logInfo("childView height", i+" " + childView.getMeasuredHeight());
				totalHeight+=childView.getMeasuredHeight()+listView.getDividerHeight();
			}
			ViewGroup.LayoutParams listParams = listView.getLayoutParams();
			int height_adjust = 200;
			  
			 // Worked example: three rows of 120 px with 2 px dividers give totalHeight 366, so
			 // the height set is 366 + (366 + 200) = 932 px.
			 listParams.height=totalHeight+(totalHeight+height_adjust);
			
			 listView.setLayoutParams(listParams);
		  }
		}, 100);
		
	}
	
	/**
	 * If the device is online, the saved screen is agent_dashboard, a user email and user id are
	 * stored, and either an invite was accepted or none are left, this refreshes the account
	 * status and invite count on a background thread and then opens tabActivity. In every other
	 * case, including when isOnlineOrAlert returns false, it sets RESULT_OK with an "added" extra
	 * only when addedFlag is "1", then finishes with a slide-out animation.
	 */
	public void finishWithResult() {
		final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		Intent returnData = null;
		if(apiClient.isNetworkConnected() && settings.getString("screen", "").equalsIgnoreCase("agent_dashboard") && settings.getString("user_email", "")!=null && settings.getString("user_email", "").length()>0 && settings.getString("user_id", "").length()>0){
			if(addedFlag.equalsIgnoreCase("1") || invites.size()==0){
				if(apiClient.isOnlineOrAlert()){
					new Thread(new Runnable() {
						public void run() {
							apiClient.fetchAccountStatus();
							apiClient.fetchInviteCount();
							Logger.logInfo("invite_count", "backToPreviousScreen " + settings.getString("invite_count", ""));
							runOnUiThread(new Runnable() {
								public void run() {
									Intent newIntent = new Intent(PendingInvites.this, tabActivity.class);
									// NEW_TASK together with CLEAR_TASK discards the current back
									// stack, which includes this screen, so tabActivity starts as
									// the only activity in a fresh task.
									newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(newIntent);
								}
							});
						}
					}).start();
					// Returning here skips setResult and finish; this activity goes away when the
					// task is cleared.
					return;
				}else{
					returnData = new Intent();
					if(addedFlag.equalsIgnoreCase("1"))
						returnData.putExtra("added", addedFlag);
				}
			}else{
				returnData = new Intent();
				if(addedFlag.equalsIgnoreCase("1"))
					returnData.putExtra("added", addedFlag);
			}
		}else{
			returnData = new Intent();
			if(addedFlag.equalsIgnoreCase("1"))
				returnData.putExtra("added", addedFlag);
		}
		setResult(RESULT_OK, returnData);
		finish();
		// Called right after finish so the stay/push_bottom_out pair animates this exit.
		overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
	}
	
	/**
	 * finishWithResult runs first, so its result is set before super.onBackPressed finishes the
	 * activity.
	 */
	public void onBackPressed() {
	    finishWithResult();
	    super.onBackPressed();
	}
	
	/**
	 * Applies the saved primary colour to the header, wires the back button to finishWithResult,
	 * loads invites only when online, and records a view of this screen.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// remove title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.pending_invites);
		apiClient = new ActivityTracker(this);
		apiClient.runGarbageCollection();
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		String primary_color = prefs.getString("primary_color", "");
		
		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		ImageView back = (ImageView) findViewById(R.id.back);
		
		// Color.parseColor throws IllegalArgumentException if no primary_color was saved, because
		// the default here is an empty string.
		top_bar.setBackgroundColor(Color.parseColor(primary_color));
		listView = (ListViewCompat) findViewById(R.id.list);
		statusText = (TextView)findViewById(R.id.staticText);
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
                finishWithResult();
			}
		});
		// When offline, no task runs, so the status text keeps whatever text the layout gives it.
		if(apiClient.isOnlineOrAlert()){
			LoadInvitesTask loadInvites = new LoadInvitesTask();
			loadInvites.execute();
		}
		String user_id = prefs.getString("user_id", "");
		apiClient.trackUserActivity(user_id, prefs.getString("id", ""), "app_general", "View Pending Invites Screen", "");
	}
	
	
	/**
	 * Sends one accept ("1") or decline ("0") for the invite at position, then shows the server's
	 * message. If the request or the parsing fails, status and message stay empty, and
	 * doInBackground always returns null.
	 */
	class RespondInviteTask extends AsyncTask<String, String, String> {
		String accept = "";
		String status = "";
		String message = "";
		int position = 0; //the index of the invite in the list, used to get its list id and vendor id

		public RespondInviteTask(String accept, int position) {
			this.position = position;
			this.accept = accept;
		}

		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.acceptDenyRequest);
			try {
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
				// send request id, user id, list id, vendor id and accept flag to server
				Logger.logInfo("parameters", "row=" + this.position + ", accept=" + this.accept);
				// The invite is read by index on the background thread, so invites must not change
				// between the tap and this read.
				String listvendor_id = invites.get(this.position).get("vendor_id");
				String list_id = invites.get(this.position).get("list_id");
				String request_id = invites.get(this.position).get("request_id");
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

				nameValuePairs.add(new BasicNameValuePair("request_id", request_id));
				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", list_id));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", listvendor_id));
				nameValuePairs.add(new BasicNameValuePair("accept", accept));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));

				Logger.logInfo("nameValuePairs=", nameValuePairs + "");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpclient.execute(httppost);
				// Overwrites the shared responseJson field with the reply to this request.
				responseJson = apiClient.readStream(response.getEntity().getContent()).toString();
				Logger.logInfo("accept return", responseJson);

				try {
					if (responseJson != null && responseJson.length() > 0) {
						JSONObject jobj = new JSONObject(responseJson);
						status = jobj.getString("status");
						message = jobj.getString("message");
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

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PendingInvites.this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();
            super.onPreExecute();
				
		}

		@Override
		protected void onPostExecute(final String response) {
			// The alert appears only while the progress dialog is still showing. If the user
			// cancels the dialog with back, no alert is shown and the row is not removed, even if
			// the server accepted the request.
			if (progressDialog != null && progressDialog.isShowing()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(PendingInvites.this);
				builder.setMessage(this.message);
				builder.setCancelable(true);
				builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The row is removed only after the user taps OK and only when the server
						// status is "1"; any other status leaves the list as it was.
						if (status.equalsIgnoreCase("1")) {
							// remove invite and refresh adapter
							if(accept.equalsIgnoreCase("1"))
								addedFlag = "1";
							invites.remove(position);
							adapter.notifyDataSetChanged();
							// Removing the last invite ends the screen immediately through
							// finishWithResult, which may then refresh and restart the tab screen.
							if(invites.size()==0){
								statusText.setText("You have no current notifications or pending list invites.");
								finishWithResult();
							}else{
								statusText.setText("You have pending list invites.");
							}
							
							
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
			progressDialog.dismiss();
			super.onPostExecute(response);
		}
	}

	/**
	 * Fetches the invite list for the stored user id and account type. The reply's "status" value
	 * is itself a JSON string holding an inner "status", and that inner value must be "1" for any
	 * invites to be shown.
	 */
	class LoadInvitesTask extends AsyncTask<String, String, String> {
		String status = "";
		/**
		 * Set on a network or JSON error, so onPostExecute can tell a failed load from a reply
		 * that has no invites.
		 */
		boolean loadFailed = false;
		
		@Override
		protected String doInBackground(String... params) {
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.viewRequests);
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
			try {
				List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("user_type", settings.getString("account_type", "")));
              
				Logger.logInfo("nameValuePairs", nameValuePairs+"");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);
				responseJson = apiClient.readStream(response.getEntity().getContent()).toString();
				Logger.logInfo("requestArray ", responseJson);
				
				try {
					if (responseJson != null && responseJson.length() > 0) {
						JSONObject jobj = new JSONObject(responseJson);
						String statusArray = jobj.getString("status");
						// Worked example: a reply of {"status":"{\"status\":\"1\"}"} gives status
						// "1"; an outer status that is not a JSON object throws and marks the load
						// as failed.
						JSONObject jobj2 = new JSONObject(statusArray);
						status = jobj2.getString("status");
					}
				} catch (JSONException e) {
					loadFailed = true;
					e.printStackTrace();
				}
				
				

			} catch (ClientProtocolException e) {
				loadFailed = true;
				e.printStackTrace();
			} catch (IOException e) {
				loadFailed = true;
				e.printStackTrace();
			}

			return null;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(PendingInvites.this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();
            super.onPreExecute();
		}

		@Override
		protected void onPostExecute(final String response) {
			// If the user cancelled the progress dialog, the result is dropped and the status text
			// is not changed.
			if (progressDialog != null && progressDialog.isShowing()) {
				// A status of "1" is checked first. If parseInvites throws, the invites read
				// before the error are still bound and sized.
				if(status.equalsIgnoreCase("1")){
					try {
						parseInvites();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					adapter = new InvitesAdapter();
					listView.setAdapter(adapter);
					adjustListHeight();
					
										
				}else if(loadFailed){
					statusText.setText("Unable to load invites. Please try again.");
				}else{
					statusText.setText("You have no current notifications or pending list invites.");
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(response);
		}
	}

	/**
	 * Binds each invites map to a newly inflated pending_cell row; getItem and getItemId both
	 * return the position itself rather than the map.
	 */
	class InvitesAdapter extends BaseAdapter {

		public InvitesAdapter () {
			
		}
		
		public int getCount() {
			return invites.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;

		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View sv = convertView;
			LayoutInflater inflater = (LayoutInflater) PendingInvites.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			// Every call inflates a fresh row, so the listeners and image load set below belong to
			// this position only.
			sv = inflater.inflate(R.layout.pending_cell, null);
			final ImageView profileImage = (ImageView) sv.findViewById(R.id.profileImage);
			TextView shareByText = (TextView) sv.findViewById(R.id.shareByText);
			TextView listnameText = (TextView) sv.findViewById(R.id.listnameText);
			TextView companyText = (TextView) sv.findViewById(R.id.companyText);
			TextView acceptText = (TextView) sv.findViewById(R.id.acceptText);
			TextView declineText = (TextView) sv.findViewById(R.id.declineText);
			ImageView companyIcon = (ImageView) sv.findViewById(R.id.companyIcon);
			
			listnameText.setText(invites.get(position).get("list_name"));
			shareByText.setText("Share by: " + invites.get(position).get("requesting_user_name"));
			// The company line shows "category | company" when both are set, or whichever one is
			// non-empty; when both are empty, the line and its icon are hidden.
			if (invites.get(position).get("company").length() > 0 && invites.get(position).get("category").length() > 0) {
				String info = invites.get(position).get("category") + " | "
						+ invites.get(position).get("company");
				companyText.setText(info);
			} else {
				if (invites.get(position).get("company").length() > 0) {
					companyText.setText(invites.get(position).get("company"));
				} else {
					if (invites.get(position).get("category").length() > 0) {
						companyText.setText(invites.get(position).get("category"));
					} else {
						companyText.setVisibility(View.GONE);
						companyIcon.setVisibility(View.GONE);
					}
				}
			}
			
			GradientDrawable bgShape = (GradientDrawable) acceptText.getBackground();
			
			final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			String primary_color = prefs.getString("primary_color", "");
			
			// mutate gives this button background its own state, so tinting it does not change
			// other views that share the same drawable.
			bgShape.mutate();
			bgShape.setColor(Color.parseColor(primary_color));
			
			
			final String list_id = invites.get(position).get("list_id");
			final String picture_md5 = invites.get(position).get("picturemd5");
			final String pictureUrl = invites.get(position).get("pictureurl");
			// Cached list images are stored as files named list_id<id>.png, and their md5 is kept
			// in prefs under list_id<id>.
			final String fileName = "list_id" + list_id + ".png";
			final String key = "list_id" + list_id;
			String local_md5 = prefs.getString(key, "");
			String vendor_name = invites.get(position).get("vendor_name");
			
			File file = PendingInvites.this.getFileStreamPath(fileName);
			// Despite its name, this flag means a download is still needed. It starts true and is
			// cleared only when the stored md5 matches and the cached file exists.
			Boolean is_downloaded = true;
			if (picture_md5.length() > 0) {
				if (local_md5.equalsIgnoreCase(picture_md5) && file.exists()) {
					// use local data
					is_downloaded = false;
					Logger.logInfo("error", "local image for list_id " + list_id);
					ImageStore img = new ImageStore();
					Bitmap bitmap = img.loadStoredImage(PendingInvites.this, fileName);
					profileImage.setImageBitmap(bitmap);
				}
				Boolean isImageConnected = apiClient.isNetworkConnected();
				// Downloads on a background thread, then reloads the stored file on the UI thread;
				// if the bitmap is null, the image view is left as it was.
				if (is_downloaded && isImageConnected) {
					Logger.logInfo("error", "download image for list_id " + list_id);
					new Thread(new Runnable() {
						public void run() {
							ImageStore img = new ImageStore();
							img.downloadListImage(PendingInvites.this.getApplicationContext(), picture_md5, pictureUrl, list_id);
							PendingInvites.this.runOnUiThread(new Runnable() {
								public void run() {
									Logger.logInfo("error", "set image for user, list_id : " + list_id);
									ImageStore loadStore = new ImageStore();
									Bitmap bitmap = loadStore.loadStoredImage(PendingInvites.this, fileName);
									if (bitmap != null) {
										profileImage.setImageBitmap(bitmap);
									} else {
										Logger.logInfo("error", "image is empty, list_id : " + list_id);
									}
								}
							});
						}
					}).start();
				}
			} else {
				// When there is no picture md5, the row shows a grey avatar built from the
				// initials of the vendor name.
				InitialsFormatter initialsFormatter = new InitialsFormatter();
				String initials = initialsFormatter.getInitials(vendor_name);
				Drawable iconDrawable = AvatarDrawableFactory.getInstance().createAvatar(initials, Color.parseColor("#ADADAD"));
				
				
				profileImage.setImageDrawable(iconDrawable);
			}
			
			
			
			/**
			 * accept button function
			 */

			acceptText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.logInfo("accept is clicked", "position=" + position);
					// The position captured when the row was built is the index RespondInviteTask
					// reads from invites.
					new RespondInviteTask("1", position).execute();
				}
			});
			
			
			/**
			 * decline button function
			 */
			declineText.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.logInfo("decline is clicked", "position=" + position);
					new RespondInviteTask("0", position).execute();
				}
			});

			
			// Taps on the body of the row are consumed and do nothing; only the accept and decline
			// buttons act.
			sv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
				}
			});
			
			return sv;
		}
	}
	
}
