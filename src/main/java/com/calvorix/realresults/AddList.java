/*
 * Shows a short menu of ways to add a list (create one, enter an invite code, search) and checks
 * an invite code with a server. loadOptions rebuilds the row labels from stored list counts and
 * limits, sets a fresh OptionsAdapter, then resizeOptionsList sizes the ListView to fit every row.
 * The "expand" entry is a marker row that the adapter draws as the invite-code input; tapping
 * "Enter Invite Code" toggles it by reloading with "1" or "0". ValidateCodeTask posts the typed
 * code, stores the returned ids in shared preferences on success and finishes with RESULT_OK and
 * an "added" extra.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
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

public class AddList extends Activity implements View.OnClickListener{
	
    /**
     * Built in onCreate before the first loadOptions call, which needs it because
     * resizeOptionsList calls runGarbageCollection on it.
     */
    ActivityTracker api;
    ListView optionsList;
    /**
     * Set only when the adapter draws the expand row, so it stays null until the invite input is
     * first shown; hideKeyboard checks for that.
     */
    EditText inviteCodeField;
    /**
     * Created in ValidateCodeTask.onPreExecute and read in onPostExecute to decide whether to
     * handle the response.
     */
    ProgressDialog progressDialog = null;
    /**
     * Row labels in display order; the literal "expand" marks the invite-code input row rather
     * than a visible label.
     */
    ArrayList<String> options = new ArrayList<String>();
    
    /**
     * Sets the ListView height explicitly so that every row shows at once. Each row counts 50dp
     * plus a 1dp divider, and the expand row gets 120dp more on top of its own 50dp.
     */
    public void resizeOptionsList(){
    	// Deferred 100 ms on the main thread; options is read when the runnable fires, so a reload
    	// that happens before then is what gets measured.
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				int heightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				int heightDividerInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
				// With four options at a density of 2 this is 100*4 + 2*4 = 408 px, and an expand
				// row among them adds 240 px for 648 px.
				int totalHeight = (heightInPixels * options.size()) + (options.size() * heightDividerInPixels);
				
				int scaleHeightInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
				
				if(options.contains("expand")){
					totalHeight += scaleHeightInPixels;
				}
				
				android.view.ViewGroup.LayoutParams params = optionsList.getLayoutParams();
				params.height = totalHeight;
				optionsList.setLayoutParams(params);
			}
		}, 100);
    	
    	api.runGarbageCollection();
		return;
    }
    
    /**
     * Rebuilds the options from scratch; passing "1" adds the expand row right after "Enter Invite
     * Code", and any other string leaves it out. It sets the adapter, so it must run on the main
     * thread.
     */
    public void loadOptions(String useScaleEffect){
    	options = new ArrayList<String>();
    	
		SharedPreferences prefsPublic = getSharedPreferences("MyPrefsFile", 0);
		int max_private_lists = prefsPublic.getInt("max_private_lists", 0);
		int max_public_lists = prefsPublic.getInt("max_public_lists", 0);
		int private_list_count = prefsPublic.getInt("private_list_count", 0);
		int public_list_count = prefsPublic.getInt("public_list_count", 0);
		
		// Create New List is offered when either list type is under its limit; with nothing stored
		// every value is 0, so both tests fail and the entry is hidden.
		if((public_list_count < max_public_lists) || (private_list_count < max_private_lists)){
			options.add("Create New List"); 
		}
	    options.add("Enter Invite Code");
	    
	    if(useScaleEffect.equalsIgnoreCase("1")){
	    	options.add("expand");
	    }
	    
	    options.add("Search");
	    
	    // A new adapter makes the list redraw every row from the rebuilt options.
	    optionsList.setAdapter(new OptionsAdapter());
	    resizeOptionsList();
    }

 	/**
 	 * Item and id are both the position, and each row is inflated anew without reusing
 	 * convertView.
 	 */
 	class OptionsAdapter extends BaseAdapter{

 		
		@Override
		public int getCount() {
			return options.size();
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
		public View getView(final int position, View convertView, ViewGroup vg) {
			
			 LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	         View v = vi.inflate(R.layout.text_cell, null);
	         TextView cellText = (TextView) v.findViewById(R.id.cellText);
	         RelativeLayout inviteCodeView = (RelativeLayout) v.findViewById(R.id.inviteCodeView);
	         RelativeLayout parentLayout = (RelativeLayout) v.findViewById(R.id.parentLayout);
	         
	        
	         // The expand row becomes a 170dp grey panel holding the code field and a submit
	         // button, with the label and arrow hidden.
	         if(options.get(position).equalsIgnoreCase("expand")){
	        	 int heightScaleInPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 170, getResources().getDisplayMetrics());
	        	 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, heightScaleInPixels);
	        	 parentLayout.setLayoutParams(params);
	        	 parentLayout.setBackgroundColor(Color.parseColor("#f6f6f6"));
	        	 
	        	 SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
	        	 String color = prefs.getString("primary_color", "");
	        	     		 
	        	inviteCodeView.setVisibility(View.VISIBLE);
	        	cellText.setVisibility(View.GONE);
	        	final ImageView arrowImage = (ImageView) v.findViewById(R.id.arrowImage);
	        	arrowImage.setVisibility(View.GONE);
	        	
	        	// Kept so hideKeyboard and ValidateCodeTask read the code typed into this row.
	        	inviteCodeField = (EditText) v.findViewById(R.id.invite_code);
	        	
	        	
	        	Button btn = (Button) v.findViewById(R.id.invite_code_btn);
	        	Drawable background = btn.getBackground();
	        	background.mutate(); // only change this instance, not all
	        	// Tints the button with the primary color string stored in preferences.
	        	background.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
	        	btn.setBackgroundDrawable(background);
	        	btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						hideKeyboard();
						
						// Blank or whitespace-only input shows an alert and stops before any
						// network check.
						if(inviteCodeField.getEditableText().toString().trim().length() == 0){
							 new AlertDialog.Builder(AddList.this).setTitle("").setMessage("Please enter invite code.")
						 		.setNeutralButton("Ok", null).show();
							 return;
						}
						// Validation starts only when isOnlineOrAlert returns true.
						if(api.isOnlineOrAlert()){
							new ValidateCodeTask().execute();
						}
					}
	        		
	        	});
	         }
	         else{
	        	 inviteCodeView.setVisibility(View.GONE);
	 	         cellText.setText(options.get(position));
	 	         final ImageView arrowImage = (ImageView) v.findViewById(R.id.arrowImage);
	 	         arrowImage.setVisibility(View.VISIBLE);
	 	          
	 	         // While the input panel is open, the Enter Invite Code arrow is turned -90
	 	         // degrees after 50 ms to show the expanded state.
	 	         if((options.contains("expand")) && (options.get(position).equalsIgnoreCase("Enter Invite Code"))){
	 	        	Handler myHandler = new Handler();
		   			myHandler.postDelayed(new Runnable() {    
		                public void run() 
		                {	
		                	Logger.logInfo("error", "rotate for arrowImage ");
		                	 arrowImage.setRotation(-90); 
		                }
		            }, 50);
	 	         }
	         }
	         v.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Toggles the input row: reloading with "0" removes expand and "1" adds it,
					// and either reload also resizes the list.
					if(options.get(position).equalsIgnoreCase("Enter Invite Code")){
						if(options.contains("expand")){
							loadOptions("0");
						}
						else{
							loadOptions("1");
						}
					}
					else if(options.get(position).equalsIgnoreCase("Create New List")){
						hideKeyboard();
						Intent intent = new Intent(AddList.this,CreateList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);	
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						// Request code 1 is the only one onActivityResult acts on; search uses 2.
						startActivityForResult(intent, 1);
					}
					else if(options.get(position).equalsIgnoreCase("Search")){
						
						hideKeyboard();
						Intent intent = new Intent(AddList.this,SearchList.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);	
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivityForResult(intent, 2);
					}
				}
			});
	         
			return v;
		}
 	}
 	
 	/**
 	 * Does nothing until the invite field has been drawn once.
 	 */
 	public void hideKeyboard(){
 		if(inviteCodeField != null){
	 		InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(inviteCodeField.getWindowToken(),0);
 		}
 		return;
 	}
 	
 	@Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		api.runGarbageCollection();
		
		Logger.logInfo("onActivityResult", "in add lists screen");
		
		// Only a successful create-list result closes this screen, passing RESULT_OK up with an
		// empty intent; results for search (code 2) are ignored.
		if (resultCode == RESULT_OK && requestCode == 1) {	
			Intent resultData = new Intent();
			setResult(RESULT_OK, resultData);
			finish();
			overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
		}
	}
 	
 	@Override
	public void onClick(View v) {
		// Only the back button is given this listener, in onCreate; it closes with RESULT_OK but
		// without the "added" extra.
		int viewID = v.getId();
		
		switch(viewID){
		case R.id.back:
			hideKeyboard();
			Intent resultData = new Intent();
			setResult(RESULT_OK, resultData);
			finish();
    		overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
			break;
		}
	}
 	
	/**
	 * onPreExecute shows the progress dialog, doInBackground stores the raw reply in responseBody,
	 * and onPostExecute parses it on the main thread.
	 */
	class ValidateCodeTask extends AsyncTask<String, String, String>{
		/**
		 * Stays empty if the request throws, so onPostExecute then skips parsing.
		 */
		String responseBody = "";
		
		/**
		 * Sends the trimmed code, the app id, and the stored "id" and "user_id" preferences, which
		 * default to empty strings. Returns null; the reply travels through responseBody instead.
		 */
		protected String validateInviteCode(String... Urls){
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
	
			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpUrl = new HttpPost(Endpoints.validateInviteCode);
			try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                
                nameValuePairs.add(new BasicNameValuePair("code", inviteCodeField.getEditableText().toString().trim()));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
                
                Logger.logInfo("nameValuePairs", "" + nameValuePairs);
               
                httpUrl.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                Logger.logError("SENCIDE", "Execute HTTP Post Request");
                HttpResponse response = httpClient.execute(httpUrl);
                
    			InputStream is = response.getEntity().getContent();
    		    responseBody = api.readStream(is).toString();
             

        } catch (ClientProtocolException e) {
        		e.printStackTrace();
        } catch (IOException e) {
        		e.printStackTrace();
        }
			return null;
		}

		@Override
		protected void onPostExecute(String response){
			
			// The reply is handled only while the progress dialog is still showing.
			if(progressDialog!=null && progressDialog.isShowing()){

				try {
					if(responseBody != null && responseBody.length() > 0){
						JSONObject JsonObj = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", JsonObj + "");
						// Both keys must be present or getString throws JSONException, which is
						// printed, and the dialog is then dismissed below.
						String status = JsonObj.getString("status");
						String message = JsonObj.getString("message");
					
						// Status "1" means accepted: the vendor, office, account type and list ids
						// are saved before the screen finishes with an "added" extra.
						if (status.equalsIgnoreCase("1")) {
							SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
							SharedPreferences.Editor editor = settings.edit();
							
							editor.putString("agent_id", JsonObj.getString("vendor_id"));
							editor.putString("agent_office_id", JsonObj.getString("office_id"));
							editor.putString("agent_account_type", JsonObj.getString("account_type"));
							editor.putString("list_id", JsonObj.getString("list_id"));
			                // commit writes synchronously, so the values are stored before finish
			                // runs.
			                editor.commit();
			                
			                Logger.logInfo("error", "finish validate code");
			                progressDialog.dismiss();
			                
			                api.sendEmailRequest(JsonObj.getString("vendor_id"));
			                
			                Intent resultData = new Intent();
			                resultData.putExtra("added", "1");
							setResult(RESULT_OK, resultData);
							finish();
				    		overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
						}
						else{
							// Any other status shows the server message; the Try Again button only
							// closes the alert.
							AlertDialog.Builder builder = new AlertDialog.Builder(AddList.this);
			    			builder.setMessage(JsonObj.getString("message"));
			    			builder.setCancelable(true);
			    			builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() { 
			   						             public void onClick(DialogInterface dialog, int id) {
			   					            	 
			   					              }
			   						});
			   						AlertDialog alert = builder.create();
			   						alert.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
			    }
			}
		    progressDialog.dismiss();
			super.onPostExecute(response);
		}
		
		@Override
		protected void onPreExecute(){
			progressDialog = new ProgressDialog(AddList.this,ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			// Cancelable, so the user can dismiss it while the request runs.
			progressDialog.setCancelable(true);
	        progressDialog.show();
			
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... Urls) { 
			return validateInviteCode(Urls);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_list);
		api = new ActivityTracker(AddList.this);
		api.runGarbageCollection();
		
		optionsList = (ListView) findViewById(R.id.listOptions);
		optionsList.setFocusable( false );
		
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
        ImageView back = (ImageView) findViewById(R.id.back);
        
        SharedPreferences prefsPublic = getSharedPreferences("MyPrefsFile", 0);
        // Top bar takes the stored primary color, the same color used to tint the invite button.
        topBar.setBackgroundColor(Color.parseColor(prefsPublic.getString("primary_color", "")));
        back.setOnClickListener(this);
        
        String selectedmode = prefsPublic.getString("user_id", "");
		String mAppUserId= prefsPublic.getString("id", "");
		String mScreenName = "Add List Screen";
		api.trackUserActivity(selectedmode, mAppUserId, "app_general", mScreenName, "");
		
        // Shows options from cached preferences at once; the thread below reloads them after
        // fetching account status, which can change the list limits and counts.
        loadOptions("0");
        
		if(api.isNetworkConnected()){
			new Thread(new Runnable(){
				public void run(){
					api.fetchAccountStatus();
					// loadOptions touches views, so it is posted back to the main thread; this
					// reload with "0" also closes an open invite row.
					runOnUiThread(new Runnable(){
						public void run(){
							loadOptions("0");
						}
					});
				}
			}).start();
		}
		
		if(api.isNetworkConnected()){
			// Referral status is fetched on its own thread with no UI update afterwards.
			new Thread(new Runnable(){
				public void run(){
					api.fetchReferralStatus();
				}
			}).start();
		}
	}	
}
