/*
 * Edits the name and, for owners, the description of an existing list and saves the change to the
 * server. onCreate prefills the form from intent extras; the save button hides the keyboard,
 * rejects a blank name, and starts SaveListTask only when tracker.isOnlineOrAlert() returns true.
 * The task posts the form with add "0" to Endpoints.updateAddList and, on status "1", sets the
 * refresh and edited preferences and closes the screen with RESULT_OK and an edited extra of "1".
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class NewList extends Activity implements View.OnClickListener {
	
	ActivityTracker tracker;
	
	/**
	 * Created in SaveListTask.onPreExecute and dismissed in showResult.
	 */
	ProgressDialog progressDialog = null;
	
	/**
	 * Filled from intent extras in onCreate; ids and owner are sent back unchanged with each save,
	 * while listName and listDescription only prefill the fields.
	 */
	String vendorId = "";
	String listId = "";	
	String listName = "";
	String listDescription = "";
	String userBusinessListId = "";
	/**
	 * "1" keeps the full form; any other value limits the screen to the name field.
	 */
	String owner = "";
	
	EditText listNameEdit;
	EditText listDescriptionEdit;
	
	/**
	 * Uses both fields' window tokens, so it must run only after onCreate has bound them.
	 */
	public void hideKeyboard() {
		InputMethodManager inputManager = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE); 
		inputManager.hideSoftInputFromWindow(listNameEdit.getWindowToken(), 0);
		inputManager.hideSoftInputFromWindow(listDescriptionEdit.getWindowToken(), 0);
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				hideKeyboard();
				
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.saveBtn:
				hideKeyboard();
				// The name is trimmed first, so a name of only spaces counts as blank and stops
				// the save.
				if (listNameEdit.getEditableText().toString().trim().length() == 0) {
					new AlertDialog.Builder(this)
					.setTitle("")
					.setMessage("Please enter List Name.")
					.setNeutralButton("Ok", null)
					.show();				
					return;
				}
				
				// When this returns false no request is made and the screen stays open.
				if (tracker.isOnlineOrAlert()) {
					new SaveListTask().execute(new String[0]);	
				}
				
				break;
		}				
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must precede setContentView, as Android refuses window features requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.new_list);
		
	    tracker = new ActivityTracker(this);
	    tracker.runGarbageCollection();
	    
	    Bundle extras = getIntent().getExtras();
        // An absent key leaves its field null, and owner.equalsIgnoreCase below would then throw;
        // the caller must pass every key.
        if(extras != null) 
        {           
        	vendorId = extras.getString("vendor_id");
        	listId = extras.getString("list_id");	
    		owner = extras.getString("owner");
        	listName = extras.getString("list_name");
        	listDescription = extras.getString("list_description");
        	userBusinessListId = extras.getString("user_business_list_id");
        }

        Logger.logInfo("error","vendor_id=" + vendorId);
        Logger.logInfo("error","list_id=" + listId);
        Logger.logInfo("error","owner=" + owner);
        Logger.logInfo("error","list_name=" + listName);
        Logger.logInfo("error","list_description=" + listDescription);
        Logger.logInfo("error","user_business_list_id=" + userBusinessListId);
		
	    RelativeLayout topBar = (RelativeLayout)findViewById(R.id.top_bar);
		ImageView back = (ImageView)findViewById(R.id.back);
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		String primary_color = settings.getString("primary_color", "");
		// An empty or malformed primary_color makes Color.parseColor throw
		// IllegalArgumentException.
		topBar.setBackgroundColor(Color.parseColor(primary_color));
	    
		TextView titleText = (TextView)findViewById(R.id.titleText);
	    TextView saveBtn = (TextView)findViewById(R.id.saveBtn);
        
        back.setOnClickListener(this);
        saveBtn.setOnClickListener(this);
        
        listNameEdit = (EditText)findViewById(R.id.list_name_edit);
        listDescriptionEdit = (EditText)findViewById(R.id.list_description_edit);
        
        String app_id = settings.getString("user_id","");
		String ID = settings.getString("id", "");		
		
		tracker.trackUserActivity(app_id, ID, "app_general", "Change List Name or Description Screen", "");
		
		listNameEdit.setText(listName);
		// Set even when the field is hidden below, so a non-owner's save still sends the original
		// description.
		listDescriptionEdit.setText(listDescription);
		
		// Owners keep the inflated layout; others get the title Name, a Done action on the name
		// field and no description field.
		if (owner.equalsIgnoreCase("1")) {			
		} else {
			titleText.setText("Name");
			listNameEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
			listDescriptionEdit.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Keeps the reply in responseBody; doInBackground always returns null and showResult reads the
	 * field.
	 */
	class SaveListTask extends AsyncTask<Object, Object, Object> {

		String  responseBody = "";
		
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(NewList.this, AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
		
		/**
		 * Posts nine fields: trimmed name and description, the configured app id, the stored
		 * user_id, the ids from the extras, owner and add "0". Network errors are printed and
		 * leave responseBody empty, so showResult shows no dialog.
		 */
		protected String postListUpdate(String... strings) {			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();
		     
			HttpPost httppost = new HttpPost(Endpoints.updateAddList);

			try {
				// Add your data
				List nameValuePairs = new ArrayList(2);
				nameValuePairs.add(new BasicNameValuePair("list_description",listDescriptionEdit.getEditableText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("list_name",listNameEdit.getEditableText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("app_id",Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id",settings.getString("user_id", "")));				
				nameValuePairs.add(new BasicNameValuePair("vendor_id",vendorId));
				nameValuePairs.add(new BasicNameValuePair("list_id",listId));	
				nameValuePairs.add(new BasicNameValuePair("user_business_list_id",userBusinessListId));
				nameValuePairs.add(new BasicNameValuePair("owner",owner));
				nameValuePairs.add(new BasicNameValuePair("add","0"));	
				
				Logger.logInfo("nameValuePairs", nameValuePairs + "");
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpClient.execute(httppost);
				
				responseBody = tracker.readStream(response.getEntity().getContent()).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException ioException) {
				ioException.printStackTrace();
			} 
			
			return null;
		}
		
		/**
		 * Parses only while the progress dialog is showing, so a save whose dialog was cancelled
		 * still reaches the server but reports nothing; a missing status or message key throws
		 * JSONException, caught with no dialog.
		 */
		protected void showResult(String result) {			
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					
					if (responseBody != null && responseBody.length() > 0) {
						JSONObject JsonObj = new JSONObject(responseBody);					
						
						// /** Log message Json Object **/
						Logger.logInfo("JsonObj==", JsonObj + "");
						String status = JsonObj.getString("status");	
						String resultMessage = JsonObj.getString("message");
						
						AlertDialog alert;
						
						/** Check if the status equals to 1 (Success) **/
						if (status.equalsIgnoreCase("1")) {
							// Stored before the dialog appears, so both flags persist even if the
							// user leaves without pressing OK.
							SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit();
				        	editor.putString("refresh", "1");
							editor.putString("edited", "1");
				        	editor.commit(); 
				            				
							progressDialog.dismiss();

							AlertDialog.Builder builder = new AlertDialog.Builder(NewList.this);
							builder.setMessage(resultMessage)
							       .setCancelable(true)
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                	// OK writes refresh again and returns RESULT_OK with
					                	// edited "1", signalling through both the preference and
					                	// the intent.
					                	SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit();
							        	editor.putString("refresh", "1");
							        	editor.commit(); 
							        	
							            Intent intent = new Intent();
							            intent.putExtra("edited", "1");
					                	setResult(RESULT_OK, intent);
					                	finish();		                	
					                }
							       });
							alert = builder.create();

						} else {						
							// Any other status shows the server message and leaves the form open
							// for another attempt.
							AlertDialog.Builder builder = new AlertDialog.Builder(NewList.this);
							builder.setMessage(JsonObj.getString("message"))
							       .setCancelable(true)
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                }
							       });
							alert = builder.create();
						}
						
						alert.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			} 
			
			// Closes the progress dialog on every path, including when no result dialog was shown.
			progressDialog.dismiss();
				
			super.onPostExecute(result);
		}


		@Override
		protected Object doInBackground(Object... params) {
		    // The only execute call passes a String[], so this cast succeeds.
		    return this.postListUpdate((String[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			this.showResult((String)result);
		}

	}

}
