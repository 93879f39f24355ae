/*
 * Invites a person by email to a list, optionally granting the right to edit it. onCreate reads
 * the list, vendor, owner and email-text extras, applies the stored primary colour and hides the
 * edit toggle when editing cannot be granted. The Activity is its own click listener: back
 * finishes with RESULT_OK, and invite checks the email and connectivity before starting
 * InviteTask. InviteTask posts the form, shows the server's message, and finishes the screen only
 * on success.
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
import android.graphics.drawable.Drawable;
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
import android.widget.ToggleButton;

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

public class InviteMember extends Activity implements OnClickListener {

	/**
	 * Created in onCreate; used for the connectivity check, activity tracking and reading the
	 * response stream.
	 */
	ActivityTracker apiClient;
	
	EditText emailField;
	/**
	 * Its state becomes the invite's editable flag; it is forced off when hidden.
	 */
	ToggleButton allowEditToggle;

	/**
	 * Created by InviteTask before the request; the result handler acts only while it is still
	 * showing.
	 */
	ProgressDialog progressDialog=null;
	
	/**
	 * Filled from intent extras; they keep their empty defaults when the intent has none.
	 */
	String vendorId = "", accountType = "", officeId = "",listId="",owner = "",business = "";
	/**
	 * Passed through unchanged as email_subject and email_body in the invite request.
	 */
	String emailSubject = "", emailBody = "";

	/**
	 * Hides the soft keyboard using the email field's window token.
	 */
	public void hideKeyboard()
	{
		 InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		 imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
	}
	/**
	 * Dispatches by view id; only the back icon and the invite button are registered with this
	 * listener.
	 */
	public void onClick(View v) 
	{

		int id = v.getId();
		switch(id)
		{
			case R.id.back:
		        {
		        	hideKeyboard();
		        	Intent returnIntent = new Intent();
		    		// Back reports RESULT_OK, the same code a successful invite returns.
		    		setResult(RESULT_OK,returnIntent);
		    	     finish();
					break;
		        }
		        case R.id.invite_btn:
		        {
		        	hideKeyboard();
		        	 // Only an empty trimmed value is rejected here; any other text is sent after
		        	 // trimming.
		        	 if (emailField.getEditableText().toString().trim().length() == 0)
		        	 {
							new AlertDialog.Builder(this).setTitle("").setMessage("Please enter invitee email.")
									.setNeutralButton("Ok", null).show();
		  		     }
		        	 else if(apiClient.isOnlineOrAlert()){
		        		 // Runs only when isOnlineOrAlert returns true; otherwise nothing is sent.
		        		 new InviteTask().execute(new String[0]);
		        	 }
		             	
		             break;
		        }
		        
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Must precede setContentView, because requesting a window feature afterwards throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setContentView(R.layout.invite_member);
		apiClient = new ActivityTracker(this);
		apiClient.runGarbageCollection();
		final Bundle extras = getIntent().getExtras();
		if(extras != null)
        {
			vendorId = extras.getString("vendor_id");
			listId = extras.getString("list_id");
			accountType = extras.getString("account_type");
			officeId = extras.getString("office_id");
			owner = extras.getString("owner");
			business = extras.getString("business");
			emailSubject = extras.getString("share_app_email_subject");
			emailBody = extras.getString("share_app_email");
        }
		
		
		Logger.logInfo("error", "vendor_id="+vendorId);
		Logger.logInfo("error", "list_id="+listId);
		Logger.logInfo("error", "account_type="+accountType);
		Logger.logInfo("error", "office_id="+officeId);
		Logger.logInfo("error", "owner="+owner);
		Logger.logInfo("error", "business="+business);
		
		RelativeLayout top_bar=(RelativeLayout)findViewById(R.id.top_bar);
		RelativeLayout toogleView = (RelativeLayout)findViewById(R.id.toogleView);
		ImageView backBtn=(ImageView)findViewById(R.id.back);
		allowEditToggle = (ToggleButton)findViewById(R.id.allowEditCheck);
		
		SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String primary_color=prefs.getString("primary_color", "");
		
		// Color.parseColor needs a valid colour string such as #RRGGBB and throws on anything
		// else, including the empty default.
		top_bar.setBackgroundColor(Color.parseColor(primary_color));
		Button inviteBtn=(Button)findViewById(R.id.invite_btn);
		Drawable d=inviteBtn.getBackground();
		// mutate gives this button its own drawable state, so the colour filter does not tint
		// other views that share the same drawable.
		d.mutate();
		d.setColorFilter(Color.parseColor(primary_color), PorterDuff.Mode.SRC_ATOP);
		inviteBtn.setBackgroundDrawable(d);
		
		inviteBtn.setOnClickListener(this);
		backBtn.setOnClickListener(this);
		
		emailField = (EditText)findViewById(R.id.invitee_email);
		
		String userId=prefs.getString("user_id", "");
		String myAppUserId=prefs.getString("id", "");
		
		apiClient.trackUserActivity(userId,myAppUserId,"app_general","Invite Member Screen","");
		
		// The toggle is hidden and unchecked for a business list ("1") or when the user is not the
		// owner ("0"), so those invites send editable "0".
		if(business.equalsIgnoreCase("1") || owner.equalsIgnoreCase("0")){
			toogleView.setVisibility(View.GONE);
			allowEditToggle.setChecked(false);
		}
		
	}
	
	/**
	 * Posts the invite in the background; the response text is kept in responseBody rather than
	 * returned.
	 */
	class InviteTask extends AsyncTask
	{
		String responseBody = "";
		
		@Override
		protected void onPreExecute() 
		{
			progressDialog=new ProgressDialog(InviteMember.this,AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
		/**
		 * Builds the form from the email field, the toggle, preferences and extras, posts it to
		 * the invite endpoint and stores the response text. It always returns null, and network or
		 * protocol errors are only printed, leaving responseBody empty.
		 */
		protected String sendInvite(String... args)
		{
			SharedPreferences prefs=getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			HttpClient httpClient = (DefaultHttpClient)HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.addInvite);
			
			try 
			{
				String allowEdit = "0";
				// Worked example: a checked toggle sends editable "1", while an unchecked or
				// hidden one sends "0".
				if(allowEditToggle.isChecked())
				{
					allowEdit = "1";
				}
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			    nameValuePairs.add(new BasicNameValuePair("email", emailField.getEditableText().toString().trim()));
			    nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			    nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id","")));
			    nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
			    nameValuePairs.add(new BasicNameValuePair("list_id",listId));
			    nameValuePairs.add(new BasicNameValuePair("editable",allowEdit));
			    nameValuePairs.add(new BasicNameValuePair("email_subject",emailSubject));
			    nameValuePairs.add(new BasicNameValuePair("email_body",emailBody));
			    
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
		 * Expects JSON with string fields status and message; a missing field throws
		 * JSONException, which is printed, and no dialog is shown.
		 */
		protected void showInviteResult(String result)
		{
			// If the user cancelled the progress dialog, the response is ignored.
			if (progressDialog != null && progressDialog.isShowing()) 
			{
				try
				{
					if(responseBody != null && responseBody.length() > 0)
					{
						JSONObject  jsObject = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", jsObject+"");
						
						String response  = jsObject.getString("status");
						String message  = jsObject.getString("message");
						
						AlertDialog Alert;
						// Status "1" shows the message and finishes with RESULT_OK when OK is
						// tapped. Any other status shows the message with Try Again and leaves the
						// form filled in for another attempt.
						if(response.equalsIgnoreCase("1"))
						{
							Logger.logInfo("error", "finish invite member");
							progressDialog.dismiss();
							
							AlertDialog.Builder builder = new AlertDialog.Builder(InviteMember.this);
							builder.setMessage(message);
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									
									Intent returnIntent = new Intent();
					    			setResult(RESULT_OK,returnIntent);
					    	    	finish();
								}
							});
							Alert = builder.create();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(InviteMember.this);
							builder.setMessage(jsObject.getString("message"));
							builder.setCancelable(true);
							builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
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
			// Dismissed in every case once the response has been handled.
			progressDialog.dismiss();
			
			super.onPostExecute(result);
		}
		
		
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			// execute is given an empty String array, so this cast holds.
			return sendInvite((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// result is null here; the handler reads responseBody instead.
			showInviteResult((String) result);
		}
	}
}
