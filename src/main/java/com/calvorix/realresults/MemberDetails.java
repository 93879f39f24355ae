/*
 * Shows one list member's contact details, passed in as intent extras, and lets the viewer
 * activate or deactivate that member on the server. onCreate fills the fields, hides empty rows,
 * shows either the activate or the deactivate link, and calls loadProfileImage for a stored
 * picture or an initials avatar. Either link runs ActiveStatusTask, which shares the activity's
 * progressDialog field. The task posts the member's ids with the new flag in the background, then
 * showResult reads the JSON reply and, on status "1", closes the screen with RESULT_OK.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.File;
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

public class MemberDetails extends Activity implements View.OnClickListener{
	ActivityTracker tracker;
	
	/**
	 * Names the stored profile image file and is sent as user_id by ActiveStatusTask.
	 */
	String userId = "";
	
	/**
	 * Filled from the intent extras in onCreate; the empty defaults survive only when the intent
	 * has no extras bundle, since Bundle.getString returns null for an absent key.
	 */
	String fullname = "";
	String phone = "";
	String sms = "";
	String website = "";
	String company = "";
	String email = "";
	String address = "";
	String city = "";
	String state = "";
	String country = "";
	String zip = "";
	/**
	 * userBusinessListId, listId and vendorId are not displayed; with userId and the new flag they
	 * form the status post body.
	 */
	String userBusinessListId = "";
	String addDate = "";
	/**
	 * editable, active and business are compared case-insensitively with "1" in onCreate; any
	 * other value counts as off.
	 */
	String editable = "";
	String active = "";
	String listId = "";
	String vendorId = "";
	String business = "";
	
	ImageView profileImage;
	/**
	 * Created in ActiveStatusTask.onPreExecute and dismissed in showResult, so it is null until
	 * the first task starts.
	 */
	ProgressDialog progressDialog = null;
	
	/**
	 * Looks for "id" + userId + ".png" in the app's private files directory, e.g. userId "42"
	 * gives "id42.png"; if present, ImageStore's bitmap is shown, otherwise an initials avatar
	 * from fullname. profileImage must already be bound.
	 */
	public void loadProfileImage() {
		getSharedPreferences("MyPrefsFile", 0);
		
		String image = "id" + userId;
		
		image = image + ".png";
		
		Logger.logInfo("error", image);
		
		File file = getFileStreamPath(image);
		   
		boolean exists = file.exists();
	   
		if (exists) {
			ImageStore imgStore=new ImageStore();
			Bitmap bitmap = imgStore.loadStoredImage(this, image);
			profileImage.setImageBitmap(bitmap);
		} else {			
			// no stored image: draw the member's initials instead
			AvatarDrawableFactory avatarFactory = AvatarDrawableFactory.getInstance()
				    .createAvatar(new InitialsFormatter()
				    .getInitials(fullname), Color.parseColor("#ADADAD"));
			profileImage.setImageDrawable(avatarFactory);
		}		
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.back:
				// Back reports RESULT_OK with an empty intent, the same code the task's success
				// path uses.
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				break;
			case R.id.activateText:		
				// Posts at once with flag "1"; the empty array reaches postActiveStatus, which
				// does not read it.
				new ActiveStatusTask("1").execute(new String[0]);
				break;
			case R.id.deactivateText:
				AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
				builder2.setMessage("Are you sure you'd like to deactivate this member from your list?")
					.setCancelable(true)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						// Cancel only closes the dialog; nothing is posted.
						public void onClick(DialogInterface dialog, int id) {
						}
					})
					.setPositiveButton("Deactivate", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new ActiveStatusTask("0").execute(new String[0]);
						}
					});
		
				AlertDialog alert2 = builder2.create();

				alert2.show();
		}				
	}
	
	/**
	 * Holds the reply in responseBody instead of returning it, so onPostExecute always receives
	 * null and showResult reads the field.
	 */
	class ActiveStatusTask extends AsyncTask<Object, Object, Object> {

		String responseBody = "";
		/**
		 * "1" to activate, "0" to deactivate; sent as the active field.
		 */
		String activeFlag = "";
		
		ActiveStatusTask(String active) {
			activeFlag = active;
		}
		
		@Override
		protected void onPreExecute() {
			// Because it is cancelable, the user can close it before the reply arrives; showResult
			// then shows no result.
			progressDialog = new ProgressDialog(MemberDetails.this, AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
		
		/**
		 * Posts user_id, vendor_id, list_id, user_business_list_id and active as a form to
		 * Endpoints.deleteListMember. On a protocol or I/O error the trace is printed and
		 * responseBody stays empty, so showResult shows nothing.
		 */
		protected String postActiveStatus(String... strings) {			
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();
		     
			HttpPost httppost = new HttpPost(Endpoints.deleteListMember);

			try {    	
				// Add your data
				List nameValuePairs = new ArrayList(2);
				nameValuePairs.add(new BasicNameValuePair("user_id",userId));
				nameValuePairs.add(new BasicNameValuePair("vendor_id",vendorId));
				nameValuePairs.add(new BasicNameValuePair("list_id",listId));
				nameValuePairs.add(new BasicNameValuePair("user_business_list_id",userBusinessListId));
				nameValuePairs.add(new BasicNameValuePair("active",activeFlag));
				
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
		 * Parses only while the progress dialog is showing and the body is non-empty; a missing
		 * status or message key throws JSONException, caught with no dialog. For example
		 * {"status":"1","message":"Done"} shows Done with an OK that closes the screen; any other
		 * status shows the message and stays.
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
							progressDialog.dismiss();

							AlertDialog.Builder builder = new AlertDialog.Builder(MemberDetails.this);
							builder.setMessage(resultMessage)
							       .setCancelable(true)
							       .setPositiveButton("OK", new DialogInterface.OnClickListener() {
					                public void onClick(DialogInterface dialog, int id) {
					                    Intent intent = new Intent();
					                	setResult(RESULT_OK, intent);
					                	
					                	finish();
					                }
							       });
							alert = builder.create();

						} else {						
							AlertDialog.Builder builder = new AlertDialog.Builder(MemberDetails.this);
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
			
			// Runs on every path, so the progress dialog closes even when no result dialog
			// appears.
			progressDialog.dismiss();
				
			super.onPostExecute(result);
		}


		@Override
		protected Object doInBackground(Object... params) {
		    // The only execute calls pass a String[], so this cast succeeds.
		    return this.postActiveStatus((String[]) params);
		}
		@Override
		protected void onPostExecute(Object result) {
			this.showResult((String)result);
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView; Android rejects a window feature requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 

		setContentView(R.layout.member_details);
		
	    tracker = new ActivityTracker(this);
	    tracker.runGarbageCollection();
	    
	    profileImage = (ImageView)findViewById(R.id.profileImage);
		RelativeLayout topBar = (RelativeLayout)findViewById(R.id.top_bar);
		RelativeLayout imageContainer = (RelativeLayout)findViewById(R.id.imageContainer);
		RelativeLayout settingContainer = (RelativeLayout)findViewById(R.id.settingContainer);
		ImageView back = (ImageView)findViewById(R.id.back);
		
		// An empty or malformed primary_color makes Color.parseColor throw
		// IllegalArgumentException.
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		String primary_color = settings.getString("primary_color", "");
		topBar.setBackgroundColor(Color.parseColor(primary_color));
		imageContainer.setBackgroundColor(Color.parseColor(primary_color));
		settingContainer.setBackgroundColor(Color.parseColor(primary_color));
		
		
		back.setOnClickListener(this);
		
		// Every key must be present, since later code calls equalsIgnoreCase and length on these
		// strings.
		Bundle extras = getIntent().getExtras();
        if(extras != null) 
        {
            userId = extras.getString("user_id");            
            fullname = extras.getString("fullname");  
            phone = extras.getString("phone"); 
            sms = extras.getString("sms");
            website = extras.getString("website");
            company = extras.getString("company");
            email = extras.getString("email");
            address = extras.getString("address");
            city = extras.getString("city");
            state = extras.getString("state");
            country = extras.getString("country");
            zip = extras.getString("zip");
            userBusinessListId = extras.getString("user_business_list_id");
            addDate = extras.getString("add_date");
            editable = extras.getString("editable");
            active = extras.getString("active");
            vendorId = extras.getString("vendor_id");
            listId = extras.getString("list_id");            
            business = extras.getString("business");
        }
		
		Logger.logInfo("error","vendor_id=" + vendorId);
		Logger.logInfo("error","list_id=" + listId);
		Logger.logInfo("error","business=" + business);
		
		String app_id = settings.getString("user_id","");
		String ID = settings.getString("id", "");
		tracker.trackUserActivity(app_id, ID, "app_general", "View Member Detail Screen", "");
				
		TextView dateText = (TextView)findViewById(R.id.dateText);
		dateText.setText("Member Since: " + addDate);
		
		TextView settingText = (TextView)findViewById(R.id.settingText);
		ImageView editAccess = (ImageView)findViewById(R.id.editAccess);
		if (editable.equalsIgnoreCase("1")) {
			settingText.setText("Access: Editable");	
		} else {
			settingText.setText("Access: View Only");	
		}
		
		TextView nameText = (TextView)findViewById(R.id.nameText);
		nameText.setText(fullname);
		
		TextView emailText = (TextView)findViewById(R.id.emailText);
		emailText.setText(email);
		
		TextView phoneText = (TextView)findViewById(R.id.phoneText);
		phoneText.setText(phone);
		
		TextView addressText = (TextView)findViewById(R.id.addressText);
		addressText.setText(address);
		
		TextView cityText = (TextView)findViewById(R.id.cityText);
		cityText.setText(city);
		
		TextView postText = (TextView)findViewById(R.id.postText);
		postText.setText(zip);
		
		TextView countryText = (TextView)findViewById(R.id.countryText);
		countryText.setText(country);
		
		TextView stateText = (TextView)findViewById(R.id.stateText);
		stateText.setText(state);
		
		TextView deactivateText = (TextView)findViewById(R.id.deactivateText);
		TextView activateText = (TextView)findViewById(R.id.activateText);
		
		deactivateText.setOnClickListener(this);
		activateText.setOnClickListener(this);
		
		// Exactly one of the two links is visible: deactivate when active is "1", activate
		// otherwise.
		if (active.equalsIgnoreCase("1")) {
			deactivateText.setVisibility(View.VISIBLE);
			activateText.setVisibility(View.GONE);			
		} else {
			deactivateText.setVisibility(View.GONE);
			activateText.setVisibility(View.VISIBLE);	
		}
		
		if (business.equalsIgnoreCase("1")) {
			settingText.setVisibility(View.GONE);
			editAccess.setVisibility(View.GONE);
		}
		
		RelativeLayout phoneMain = (RelativeLayout)findViewById(R.id.phoneMain);
		RelativeLayout addressMain = (RelativeLayout)findViewById(R.id.addressMain);
		LinearLayout cityPostMain = (LinearLayout)findViewById(R.id.cityPostMain);
		View cityPostSeparator = (View)findViewById(R.id.cityPostSeparator);
		View cityPostView = (View)findViewById(R.id.cityPostView);
		
		LinearLayout countryStatetMain = (LinearLayout)findViewById(R.id.countryStatetMain);
		View countryStatetSeparator = (View)findViewById(R.id.countryStatetSeparator);
		View countryStatetView = (View)findViewById(R.id.countryStatetView);
		
		if (phone.length() <= 0) {
			phoneMain.setVisibility(View.GONE);
		}
		
		if (address.length() <= 0) {
			addressMain.setVisibility(View.GONE);
		}
		
		// City and zip share one row: both empty hides the row and its companion view; exactly one
		// empty hides that text and the separator. E.g. city set and zip empty hides postText and
		// cityPostSeparator.
		if (city.length() > 0 || zip.length() > 0) {							
			if (city.length() <= 0 || zip.length() <= 0 ) {
				if (city.length() > 0) {					
					postText.setVisibility(View.GONE);
				} else {
					cityText.setVisibility(View.GONE);
				}
				
				cityPostSeparator.setVisibility(View.GONE);			
			}		
		} else {
			cityPostMain.setVisibility(View.GONE);
			cityPostView.setVisibility(View.GONE);
		}
		
		// Country and state follow the same rule on their shared row.
		if (country.length() > 0 || state.length() > 0) {							
			if (country.length() <= 0 || state.length() <= 0 ) {
				if (country.length() > 0) {					
					stateText.setVisibility(View.GONE);
				} else {
					countryText.setVisibility(View.GONE);
				}
				
				countryStatetSeparator.setVisibility(View.GONE);			
			}		
		} else {
			countryStatetMain.setVisibility(View.GONE);
			countryStatetView.setVisibility(View.GONE);
		}
		
		loadProfileImage();
		
		// Repaints the container with the primary colour at alpha 0xCC: "#1A2B3C" becomes
		// "#cc1A2B3C". This expects six hex digits; values of four characters or fewer are
		// skipped.
		if (primary_color != null && primary_color.length() > 4) {
			Logger.logInfo("primary_color", primary_color);
			primary_color = primary_color.replace("#","");			
			Logger.logInfo("primary_color_new", primary_color);			
			imageContainer.setBackgroundColor(Color.parseColor("#cc" + primary_color));	
		}
	}
	
}
