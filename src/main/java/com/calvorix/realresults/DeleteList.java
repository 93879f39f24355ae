/*
 * Shows a confirmation screen for deleting a list named by intent extras. It first loads the
 * list's connection, member and advertiser counts, then posts the deletion once the user types
 * DELETE. onCreate applies the stored theme colours, copies the extras into fields and starts
 * ConnectionCountTask, and the confirm button starts DeleteTask. Both tasks share the
 * progressDialog field: each creates it before its request, and each result handler acts only
 * while that dialog is still showing, then dismisses it. Each task keeps the raw response in its
 * own responseBody field instead of passing it on as the task result.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteList extends Activity {

	/**
	 * Created in onCreate; used here to record screen visits and to read each HTTP response stream
	 * into text.
	 */
	ActivityTracker apiClient;
	
	/**
	 * The user must type the confirmation word here; hideKeyboard also uses this field's window
	 * token.
	 */
	EditText confirmField;
	/**
	 * These three count labels are filled by ConnectionCountTask from the list-details response.
	 */
	TextView connectionsText;
	TextView advertisersText;
	TextView membersText;
	
	/**
	 * Filled from intent extras in onCreate, and left as empty strings when the intent carries no
	 * extras; listId, vendorId, accountType and officeId feed the request bodies.
	 */
	String listId = "",business = "",vendorId = "",accountType = "",officeId ="";
	/**
	 * Shared by both tasks, so whichever task started last owns it. The result handlers skip the
	 * response when this dialog is no longer showing, for example after the user cancels it.
	 */
	ProgressDialog progressDialog=null;
	
	/**
	 * Hides the soft keyboard using the confirmation field's window token.
	 */
	public void hideKeyboard()
	{
		 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(confirmField.getWindowToken(), 0);
	}
	
	/**
	 * Builds the screen and reads the extras, then starts the count request last, after the labels
	 * that request fills have been looked up.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must run before setContentView, because requesting a window feature after the content is
		// set throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.delete_list);
		
		apiClient = new ActivityTracker(this);
		apiClient.runGarbageCollection();
		RelativeLayout top_bar=(RelativeLayout)findViewById(R.id.top_bar);
		ImageView backBtn=(ImageView)findViewById(R.id.back);
		Button confirmBtn=(Button)findViewById(R.id.confirmBtn);
		
		// Color.parseColor requires both stored values to be valid colour strings such as #RRGGBB;
		// it throws IllegalArgumentException for anything else, including the empty default.
		SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String primary_color=prefs.getString("primary_color", "");
		String secondary_color=prefs.getString("secondary_color", "");
		top_bar.setBackgroundColor(Color.parseColor(primary_color));
		confirmBtn.getBackground().setColorFilter(Color.parseColor(secondary_color), PorterDuff.Mode.SRC_ATOP);
		
		// Each getString yields null for a key the intent lacks; with no extras at all, the fields
		// keep their empty defaults.
		final Bundle extras = getIntent().getExtras();
		if(extras != null)
		{
			listId = extras.getString("list_id");
		    vendorId = extras.getString("vendor_id");
		    accountType = extras.getString("account_type");
		    officeId = extras.getString("office_id");
		    business = extras.getString("business");
		}
		
		confirmField = (EditText)findViewById(R.id.confirm_edit);
		connectionsText = (TextView)findViewById(R.id.connectionText);
		advertisersText = (TextView)findViewById(R.id.advertiserText);
		membersText = (TextView)findViewById(R.id.memberText);
		TextView warningText = (TextView)findViewById(R.id.warningText);
		
		// business comes from the extras, while account_type comes from preferences. The
		// advertiser count is hidden and the warning reworded only when business is "0" and the
		// stored account type is "client", in any case.
		if(business.equalsIgnoreCase("0") && prefs.getString("account_type", "").equalsIgnoreCase("client")){
			advertisersText.setVisibility(View.GONE);
			warningText.setText("Deleting this list deletes all connections added. All list members will lose access to your list");
		}
		String userId=prefs.getString("user_id", "");
		String myAppUserId=prefs.getString("id", "");
		
		// Records that this screen was opened, using the stored user id and app user id.
		apiClient.trackUserActivity(userId,myAppUserId,"app_general","Confirm Delete List Screen","");
		
		// Back leaves without deleting and reports RESULT_CANCELED to the caller.
		backBtn.setOnClickListener(new OnClickListener()
		 {
			 @Override
			 public void onClick(View v)
			 {
				 hideKeyboard();	
				 Logger.logInfo("error", "click on back");
				 Intent returnIntent = new Intent();
	    		 setResult(RESULT_CANCELED,returnIntent);
	    	     finish();
			 }
		 });
		
		confirmBtn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Logger.logInfo("error", "click on confirm");
				hideKeyboard();
				
				// The trimmed text must equal DELETE exactly, case included. " DELETE " passes,
				// while "delete" or an empty field shows the prompt and sends nothing.
				if (confirmField.getEditableText().toString().trim().length() == 0 || !confirmField.getEditableText().toString().trim().equals("DELETE"))
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(DeleteList.this);
					builder.setMessage("Please enter "+"DELETE");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
						}
					});

					AlertDialog alert = builder.create();
					alert.show();
				}
				else
            	{
					// Runs the deletion request off the main thread.
					new DeleteTask().execute(new String[0]);
            	}
			}
		});
		
		// Starts loading the counts as soon as the screen is built; the shared progress dialog
		// stays up until the response is handled.
		new ConnectionCountTask().execute(new String[0]);
	}
	
	/**
	 * Posts the delete request in the background and shows the server's message. On success,
	 * confirming that message restarts the app at tabActivity.
	 */
	class DeleteTask extends AsyncTask
	{
		/**
		 * Holds the raw response text. It stays empty when the request throws, and then the result
		 * handler shows nothing.
		 */
		String responseBody = "";
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog=new ProgressDialog(DeleteList.this,AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * Builds the form body from preferences and the extras, posts it to the delete-list
		 * endpoint and stores the body text in responseBody. It always returns null, because the
		 * response travels through the field instead, and network or protocol errors are only
		 * printed.
		 */
		protected String sendDeleteRequest(String... args)
		{
			SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			HttpClient httpClient = (DefaultHttpClient)HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.deleteList);
			
			try 
			{
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				
				// only these account types send their office id
				String temp_office_id = "0";
				// Worked example: accountType "11" sends officeId, while "3" or an empty string
				// sends "0".
				if(accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("11")){
					temp_office_id = officeId;
				}

			    nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			    nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id","")));
			    nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id","")));
			    nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
			    nameValuePairs.add(new BasicNameValuePair("list_id",listId));
			    nameValuePairs.add(new BasicNameValuePair("office_id",temp_office_id));
			
			    
			    Logger.logInfo("nameValuePairs", nameValuePairs + "");
			    // Encodes the pairs as an application/x-www-form-urlencoded body.
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    
			    Logger.logError("SENCIDE", "Execute HTTP Post Request");
			    HttpResponse response = httpClient.execute(httpPost);
			    InputStream stm = response.getEntity().getContent();
			    responseBody = apiClient.readStream(stm).toString();
			    
			} 
			catch (ClientProtocolException e)
			{
			    e.printStackTrace();
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Runs on the main thread after the request. The response must be JSON with string fields
		 * status and message; a missing field throws JSONException, which is printed, and no
		 * dialog is shown.
		 */
		protected void showDeleteResult(String result)
		{
			// If the user cancelled the progress dialog, the response is ignored entirely.
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				try
				{
					if(responseBody != null && responseBody.length() > 0)
					{
						JSONObject  jsObject = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", jsObject+"");
						
						String status = jsObject.getString("status");
						String message = jsObject.getString("message");
						
						AlertDialog Alert;
						
						// Only status "1" counts as success. Any other value just shows the
						// server's message and keeps this screen open.
						if(status.equalsIgnoreCase("1"))
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(DeleteList.this);
							builder.setMessage(message);
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
									Intent i = new Intent(DeleteList.this,tabActivity.class);
									// NEW_TASK with CLEAR_TASK clears the current task, so this
									// screen and the screens beneath it are removed and
									// tabActivity starts fresh.
									i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									startActivity(i);
								}
							});
							Alert = builder.create();
						}
						else
						{
								AlertDialog.Builder builder = new AlertDialog.Builder(DeleteList.this);
								builder.setMessage(message);
								builder.setCancelable(true);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
									}
								});
								
								Alert = builder.create();
						}
							Alert.show();
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			// Dismissed whether or not a result dialog was shown.
			progressDialog.dismiss();
			
			super.onPostExecute(result);
		}
		
		
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			// execute is given an empty String array, so this cast holds; the returned value is
			// always null.
			return sendDeleteRequest((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// result is null here; the handler reads responseBody instead.
			showDeleteResult((String) result);
		}
	}
	
	/**
	 * Fetches the list's connection, member and advertiser counts and writes them into the three
	 * labels.
	 */
	class ConnectionCountTask extends AsyncTask
	{
		String responseBody = "";
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog=new ProgressDialog(DeleteList.this,AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * Posts app id, user id, list id and app user id to the list-details endpoint and keeps
		 * the response text in responseBody. It always returns null, and errors are only printed.
		 */
		protected String fetchCounts(String... args)
		{
			SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			HttpClient httpClient = (DefaultHttpClient)HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.listDetails);
			
			try 
			{
			    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			    nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id","")));
			    nameValuePairs.add(new BasicNameValuePair("list_id",listId));
			    nameValuePairs.add(new BasicNameValuePair("app_user_id",prefs.getString("id", "")));
			
			    
			    Logger.logInfo("nameValuePairs", nameValuePairs + "");
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			    
			    Logger.logError("SENCIDE", "Execute HTTP Post Request");
			    HttpResponse response = httpClient.execute(httpPost);
			    InputStream stm = response.getEntity().getContent();
			    responseBody = apiClient.readStream(stm).toString();
			    
			} 
			catch (ClientProtocolException e)
			{
			    e.printStackTrace();
			}
			catch (IOException e)
			{
			    e.printStackTrace();
			}
			return null;
		}
		
		/**
		 * Expects JSON holding connections, members and advertisers. Worked example:
		 * {"connections":"4","members":"2","advertisers":"1"} sets "Number of connections: 4",
		 * "Number of members: 2" and "Number of advertisers: 1".
		 */
		protected void showCounts(String result)
		{
			// A cancelled progress dialog means the counts are not shown.
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				try
				{
					if(responseBody != null && responseBody.length() > 0)
					{
						JSONObject  jsObject = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", jsObject+"");
						
						// Labels are set in order, so if a later key is missing, the earlier
						// labels are already updated before JSONException is printed.
						connectionsText.setText("Number of connections: "+jsObject.getString("connections"));
						membersText.setText("Number of members: "+jsObject.getString("members"));
						advertisersText.setText("Number of advertisers: "+jsObject.getString("advertisers"));
					}
				} 
				catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			progressDialog.dismiss();
			
			super.onPostExecute(result);
		}
		
		
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			// execute is given an empty String array, so this cast holds; the result is always
			// null.
			return fetchCounts((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			showCounts((String) result);
		}
	}

}
