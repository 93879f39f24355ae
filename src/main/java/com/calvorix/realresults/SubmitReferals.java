/*
 * Shows a form for referring a lead to one vendor, or for sharing an offer when the program type
 * is "3", and posts the entries to a server. onCreate fills the header from intent extras and
 * stored theme colors, and keeps those extras in fields that the background task sends later.
 * onClick checks the form and starts ReferralSubmitTask, and onActivityResult can fill the lead's
 * name, email and phone from a picked contact. The task writes serverStatus and serverMessage on
 * its worker thread, and showResult reads them on the UI thread. Cancel, back, a successful submit
 * and a businessdelete flag each set a result for the caller before finishing.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.File;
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

public class SubmitReferals extends Activity implements  OnClickListener{
	
	/**
	 * userNameEdit and userEmailEdit only count when no stored user id is present, because both
	 * the checks in onClick and the request in doInBackground skip them otherwise.
	 */
	EditText  userNameEdit, userEmailEdit, fullNameEdit,phoneEdit,emailEdit, companyEdit, notesEdit;
	String fullName;
	
	ActivityTracker tracker ;
	/**
	 * Set from the server's JSON reply by the task. showResult treats "1" as success, and a failed
	 * submit resets it to empty so the next attempt starts clean.
	 */
	String serverStatus = "";
	/**
	 * Copied from the intent extras in onCreate. The empty defaults hold only when no bundle
	 * arrives at all. A key missing from a non-null bundle leaves that field null, because
	 * Bundle.getString returns null for absent keys.
	 */
	String companyName = "",vendorId ="",listId="",giveReward="",getReward ="",programType ="",category="",location="",serverMessage,serverUserId,isPro="",showName="";

	/**
	 * Created and shown in onPreExecute for each request and cancelled at the end of showResult.
	 */
	ProgressDialog waitDialog = null; 
	
	ProgressDialog dialog = null;

	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.submitreferals);
        
        // Kept for the whole screen because, besides analytics, the task uses its readStream to
        // read the response body.
        tracker = new ActivityTracker(this) ;
        tracker.runGarbageCollection();
        
        RelativeLayout headerblack = (RelativeLayout) findViewById(R.id.businessView);
        RelativeLayout giveRewardMain = (RelativeLayout) findViewById(R.id.giveRewardMain);
        
        RelativeLayout getRewardMain = (RelativeLayout) findViewById(R.id.getRewardMain);
        
         TextView cancelReferrals = (TextView)findViewById(R.id.cancelreferals);
         cancelReferrals.setOnClickListener(this);
         
         TextView pageTitle = (TextView) findViewById(R.id.pagetitle);
            
            TextView successMessageText = (TextView)findViewById(R.id.referalsSubmit);
            successMessageText.setOnClickListener(this);
            
    		
        TextView sendReferralsStaticText = (TextView)findViewById(R.id.sendReferralStaticText);
        TextView fullNametxt = (TextView)findViewById(R.id.fullnameText);
        TextView companynametxt = (TextView)findViewById(R.id.companynameText);
        
        TextView giveRewardTxt = (TextView)findViewById(R.id.giveRewardTxt);
        TextView getRewardStaticText = (TextView)findViewById(R.id.getRewardStaticTxt);
        TextView getRewardTxt = (TextView)findViewById(R.id.getRewardTxt);
        TextView friendsStaticText = (TextView)findViewById(R.id.friendStaticText);
       
        userNameEdit = (EditText) findViewById(R.id.userNameTxt);
        userEmailEdit = (EditText) findViewById(R.id.useremailTxt);
        fullNameEdit = (EditText) findViewById(R.id.fullNameTxt);
        
        fullNameEdit.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.phoneTxt);
        emailEdit = (EditText) findViewById(R.id.emailTxt);
        
        companyEdit = (EditText) findViewById(R.id.companyTxt);
        
        notesEdit = (EditText) findViewById(R.id.editNotesView);
        
        Bundle extras = getIntent().getExtras();
        if(extras != null)
		{
			vendorId  =extras.getString("id");
			listId = extras.getString("list_id");
			fullName = extras.getString("fullname");
			companyName = extras.getString("company");
			category = extras.getString("category");
			location = extras.getString("location");
			isPro = extras.getString("isPro");
			giveReward = extras.getString("givereward");
			getReward = extras.getString("getreward");
			programType =extras.getString("programtype");
			showName = extras.getString("show_name");
			
		}
        Logger.logInfo("data",""+extras);
        fullNametxt.setText(fullName);
        companynametxt.setText(companyName);
        
        // A show_name of "0" puts the company name in the name slot, so the header names only the
        // company.
        if(showName.equalsIgnoreCase("0"))
        {
        	fullNametxt.setText(companyName);
        }
        
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        
        ImageView vendorprofile = (ImageView) findViewById(R.id.vendorprofile);
        // Vendor images are cached in app-private files named "id" plus the vendor id plus ".png",
        // so vendor 42 gives id42.png. When no such file exists, the view keeps its layout image.
        String fineName = "id"+vendorId+".png";
        
		File file = getFileStreamPath(fineName);
		 if(file.exists()){

				ImageStore imageObj = new ImageStore();
			Bitmap bitmap =	imageObj.loadStoredImage(SubmitReferals.this, fineName);
			vendorprofile.setImageBitmap(bitmap);
		        }
		RelativeLayout blacktop = (RelativeLayout) findViewById(R.id.top_bar);
		RelativeLayout graytop = (RelativeLayout) findViewById(R.id.topStaticTextView);
		RelativeLayout  userView = (RelativeLayout) findViewById(R.id.userTextView);
		RelativeLayout topview = (RelativeLayout) findViewById(R.id.middleStaticTextView);
		RelativeLayout bottomview = (RelativeLayout) findViewById(R.id.bottomStaticTextView);
		
		// Both colors come from preferences. Color.parseColor throws IllegalArgumentException on
		// an empty or malformed string, so these keys must already hold valid colors before this
		// screen opens.
		String primarycolor = prefs.getString("primary_color", "");
    	String secondarycolor = prefs.getString("secondary_color", "");
    	
    	ImageView imageNext = (ImageView) findViewById(R.id.PlusImageNext);
		imageNext.setOnClickListener(this);
		
		
    	blacktop.setBackgroundColor(Color.parseColor(primarycolor));	
    	graytop.setBackgroundColor(Color.parseColor(secondarycolor));
    	topview.setBackgroundColor(Color.parseColor(primarycolor));	
    	bottomview.setBackgroundColor(Color.parseColor(primarycolor));	
		
    
		
		String useridCheck = prefs.getString("user_id", "");
		
		// Tints the contact-picker icon gray. SRC_ATOP draws the gray only over the icon's own
		// opaque pixels, so transparent areas stay transparent.
		imageNext.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP); 
        
		
		// A non-empty user id other than "0" marks a known user, and the name and email inputs are
		// hidden for them. The same test decides validation in onClick and which fields
		// doInBackground sends.
		if((useridCheck != null)&& (!(useridCheck.length() == 0)) && (!useridCheck.equalsIgnoreCase("0")))
            {
				userView.setVisibility(View.GONE);
		 
            }
			
			
		// Uses the first whitespace-separated word of the name, so "A B" gives "Send a Referral to
		// A". A blank name gives the plain title instead.
		sendReferralsStaticText.setText(fullName.trim().length() > 0 ? "Send a Referral to " + fullName.split("\\s+")[0] : "Send a Referral" );
		
		// Pro vendors and program type 1 hide both reward panels. Type 2 hides the give panel and
		// shows only the get amount, with its label hidden. Type 3 turns the screen into a share
		// form without company and notes, and makes email the last input with a Done action.
		if(isPro.equalsIgnoreCase("1") || programType.equalsIgnoreCase("1"))
        {
        	giveRewardMain.setVisibility(View.GONE);
        	getRewardMain.setVisibility(View.GONE);
        	
        }else if(programType.equalsIgnoreCase("2"))
        {
        	giveRewardMain.setVisibility(View.GONE);
        	getRewardStaticText.setText("For each successful referral, You'll GET:");
        	getRewardTxt.setText(getReward);
        	getRewardStaticText.setVisibility(View.GONE);
        	
        }else if(programType.equalsIgnoreCase("3"))
        {
        	friendsStaticText.setText("Share with:");
        	pageTitle.setText("Share");
        	sendReferralsStaticText.setText("Share Offer from:");
        	companyEdit.setVisibility(View.GONE);
        	notesEdit.setVisibility(View.GONE);
        	giveRewardTxt.setText(giveReward);
        	getRewardTxt.setText(getReward);
        	emailEdit.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }
		
		tracker.runGarbageCollection();
   		// The vendorId below is a local read from preferences and shadows the field taken from the
   		// intent. Only the analytics call uses this stored value.
   		String userId = prefs.getString("user_id", "");
   		String vendorId = prefs.getString("id", "");
		//Analytics data tracking
		tracker.trackUserActivity(userId, vendorId, "app_general", "Submit Referral Screen", "");
    }
    
    /**
     * Posts the form as URL-encoded fields on a worker thread. It hands the outcome back to the UI
     * thread through the activity's serverStatus and serverMessage fields rather than through its
     * return value.
     */
    class ReferralSubmitTask extends AsyncTask<String, Void, String>
	{
    	
		protected void onPreExecute() {
			
			 		waitDialog = new ProgressDialog(SubmitReferals.this, ProgressDialog.THEME_TRADITIONAL);
			 		waitDialog.setMessage("Please Wait");
			 		// The dialog can be cancelled, so back can dismiss the spinner while the
			 		// request keeps running. showResult then finds it not showing and displays no
			 		// outcome.
			 		waitDialog.setCancelable(true);
					waitDialog.show();
				
	            super.onPreExecute();
	        }
		  @SuppressWarnings("deprecation")
		protected void showResult(String test){
			  
			  if(waitDialog !=null && waitDialog.isShowing())
			  {
				  if(serverStatus.equalsIgnoreCase("1"))
				  {
				        final AlertDialog alertDialog = new AlertDialog.Builder(SubmitReferals.this).create();
			       		alertDialog.setTitle("");
			       		alertDialog.setMessage("Referral submitted successfully");
			       		alertDialog.setButton("OK", new DialogInterface.OnClickListener() 
			       		{
			              public void onClick(DialogInterface dialog, int which) 
			              {
			            	  
			            	  	alertDialog.dismiss();
			            	  	
				                Intent returnIntent = new Intent();
				    			setResult(RESULT_OK, returnIntent);        
				    			finish(); 
			             }
			          });
			       			
			       		alertDialog.show();
				  }
				  else
				  {
					  // The constant is compared first, so a null serverMessage from a request
					  // that never yielded JSON falls through to the generic toast instead of
					  // throwing.
					  if("Referral already exists".equalsIgnoreCase(serverMessage))
					  {
						  Toast.makeText(SubmitReferals.this,"Referral already exists",Toast.LENGTH_LONG).show();
					  }else
					  {
						  Toast.makeText(SubmitReferals.this,"Referral not submitted, please try again.",Toast.LENGTH_LONG).show();
					  }
					  
					  // Resets both fields so an old status or message cannot leak into the next
					  // attempt's result.
					  serverStatus ="";
					  serverMessage ="";
				  }
				  
			  }
			  
					// The dialog is cancelled whether or not an outcome was shown.
					waitDialog.cancel();
	  
	            super.onPostExecute(test);
	        }
		

		@Override
		protected String doInBackground(String... params) 
		{
			
			String result = null;
			
				 HttpClient httpclient = HttpClientFactory.createClient();
				 HttpPost httppost = new HttpPost(Endpoints.submitReferral);
				
				 try {
					 				
			            // The list grows past its initial capacity of 2 as entries are added. It
			            // carries the stored id, then either user_id or the typed user name and
			            // email, then vendor, list and app ids, the lead's name, phone and email,
			            // the trimmed note and company, and isPro.
			            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			            nameValuePairs.add(new BasicNameValuePair("id",prefs.getString("id", "")));
			            String useridCheck = prefs.getString("user_id", "");
			            if((useridCheck != null)&& (!(useridCheck.length() == 0)) && (!useridCheck.equalsIgnoreCase("0")))
			            {
			            	 	nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
			            }
			            else
			            {
			            		nameValuePairs.add(new BasicNameValuePair("user_name", userNameEdit.getEditableText().toString()));
					            nameValuePairs.add(new BasicNameValuePair("user_email", userEmailEdit.getEditableText().toString()));
					           
			            }
			            
			            // This is the field filled from the intent extras, not the preference
			            // value read near the end of onCreate.
			            nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId ));
			            nameValuePairs.add(new BasicNameValuePair("list_id",listId));
			            nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			            nameValuePairs.add(new BasicNameValuePair("name", fullNameEdit.getEditableText().toString()));
			            nameValuePairs.add(new BasicNameValuePair("phone",phoneEdit.getEditableText().toString()));
			            nameValuePairs.add(new BasicNameValuePair("email", emailEdit.getEditableText().toString()));
			            nameValuePairs.add(new BasicNameValuePair("note",  notesEdit.getEditableText().toString().trim()));
			            nameValuePairs.add(new BasicNameValuePair("lead_company", companyEdit.getEditableText().toString().trim()));
			            nameValuePairs.add(new BasicNameValuePair("isPro", isPro));
			            
			           
			            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			            Logger.logError("SENCIDE","Execute HTTP Post Request");
			        			        
			            // A blocking network call, which is allowed here because doInBackground
			            // runs off the UI thread.
			            HttpResponse response = httpclient.execute(httppost);
			            InputStream content = response.getEntity().getContent();
			            result = tracker.readStream(content).toString();
			            Logger.logInfo("ResponserFromServer==" , ""+result);
			            
			            if(result != null)
			            {
			            	if(result.length() > 0)
			            	{
			            		
			            		JSONObject jsonobj;
								
								// The keys are read in order, so a reply missing "message" or
								// "user_id" still leaves status already assigned from the reply.
								try {
									
									jsonobj = new JSONObject(result);
									serverStatus = jsonobj.getString("status");
									serverMessage = jsonobj.getString("message");
									serverUserId = jsonobj.getString("user_id");
									Logger.logInfo("jsonobj===" , "" +jsonobj);
								} catch (JSONException e) {
									e.printStackTrace();
								}
			            		
			            		
			            	}
			            	
			            }
			            
			            
			            
			                } catch (ClientProtocolException e) {
			                	// Network failures are only logged. serverStatus keeps its empty
			                	// value, so showResult reports that the referral was not
			                	// submitted.
			                	e.printStackTrace();

			            } catch (IOException e) {
			            	e.printStackTrace();
			                    }
			// The outcome travels through the activity's fields, so onPostExecute always receives
			// null here.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			 showResult(result);
		}
	      
	}
	
	/**
	 * Each call passes the window token of an input. All inputs belong to this activity's window,
	 * so every call targets the same window.
	 */
	public void hideKeyboard() {
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(userNameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(userEmailEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(fullNameEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(phoneEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(emailEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(companyEdit.getWindowToken(), 0);
        imm.hideSoftInputFromWindow(notesEdit.getWindowToken(), 0);
        
       
    }
    
    @Override
	public void onPause() {
		super.onPause();
		 
	}
    

    @Override
        public void onClick(View v) {
            switch (v.getId()) {
            
            case R.id.cancelreferals:
            	hideKeyboard();
            	Intent returnIntent = new Intent();
    			setResult(RESULT_OK, returnIntent);        
    			finish();
    			
                break;
            case R.id.referalsSubmit:
            	hideKeyboard();
            	SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            	String useridcheck = prefs.getString("user_id", "");
            	
            	// A known user skips this check; otherwise the trimmed typed name must be
            	// non-empty. Each failed check shows an alert and returns before any later check
            	// runs.
            	if(((useridcheck != null)&& (!(useridcheck.length() == 0)) && (!useridcheck.equalsIgnoreCase("0")))||(userNameEdit.getEditableText().toString().trim().length() != 0))
                {

				}else
				{
					new AlertDialog.Builder(this).setTitle("").setMessage("Please enter your name to track referrals.").setNeutralButton("Ok", null).show();		
					return;
				}
            	
            	// This is the same known-user bypass as the name check, applied to the referrer's
            	// email.
            	if(((useridcheck != null)&& (!(useridcheck.length() == 0)) && (!useridcheck.equalsIgnoreCase("0")))||(userEmailEdit.getEditableText().toString().trim().length() != 0))
                {

				}else
				{
					new AlertDialog.Builder(this).setTitle("").setMessage("Please enter your email to track referrals. We will send notification email if status of referral changes.").setNeutralButton("Ok", null).show();		
					return;
				}
            	
            	// The lead's own name is always required, trimmed, whether or not the user is
            	// known.
            	if(fullNameEdit.getEditableText().toString().trim().length() != 0)
                {

				}else
				{
					new AlertDialog.Builder(this).setTitle("").setMessage("Please  enter name.").setNeutralButton("Ok", null).show();		
					return;
				}
				
                // The lead needs at least one way to be contacted. These two fields are not
                // trimmed, so a field holding only spaces passes this check.
                if(emailEdit.getEditableText().toString().length() != 0 || phoneEdit.getEditableText().toString().length() != 0)
    			{
    				// A new task is made each time because an AsyncTask instance can only be
    				// executed once.
    				new ReferralSubmitTask().execute(new String[] {});		
    			}else{
 
    				new AlertDialog.Builder(this).setTitle("").setMessage("Please enter phone number or email.").setNeutralButton("Ok", null).show();		
    			}		
            	
            	break;
            case R.id.PlusImageNext:
                       Intent intent = new Intent(
                       Intent.ACTION_PICK, 
                       ContactsContract.Contacts.CONTENT_URI);
                       // Request code 1001 routes the picked contact back to the first branch of
                       // onActivityResult.
                       startActivityForResult(intent, 1001);
                       break;
            }
        }
    
    @Override
    public void onBackPressed(){
    	
    	// Sets RESULT_OK before finishing, so the caller sees the same result as for Cancel.
    	Intent returnIntent = new Intent();
    	setResult(RESULT_OK, returnIntent);        
    	finish();
    	
    	super.onBackPressed();
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		 
		 // For a picked contact, the id is the last segment of the returned URI. That id is used
		 // to query the display name, then the emails, then the phones.
		 if (resultCode == Activity.RESULT_OK && requestCode == 1001) {
        	   Cursor cursor = null;
       	   
       	   String email = "",name="",phone ="";
       	   try {
       		String contactsId;
       	    Uri uri = data.getData();
       	     contactsId = uri.getLastPathSegment();

       		 cursor = getContentResolver().query(Contacts.CONTENT_URI, null,ContactsContract.Contacts._ID + "=?", new String[] { contactsId }, null);
				int name1 = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
				if (cursor.moveToFirst()) {
					name = cursor.getString(name1);

				}
			    // TYPE is read as text and compared with the constant turned into a string, so
			    // TYPE_WORK (2) matches "2". A later work address replaces an earlier one, so the
			    // last work email wins.
			    cursor = getContentResolver().query(CommonDataKinds.Email.CONTENT_URI, null, CommonDataKinds.Email.CONTACT_ID + "=?", new String[] { contactsId }, null);
				while (cursor.moveToNext()) {
					String emailId =cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.DATA1)) ;
					Logger.logInfo("email id ::", emailId);
					String emailType =cursor.getString(cursor.getColumnIndex(CommonDataKinds.Email.TYPE)) ;
					Logger.logInfo("email Type ::", emailType);
					if(emailType.equalsIgnoreCase(Integer.toString(CommonDataKinds.Email.TYPE_WORK)))
					{
						email = emailId;
					}
					
				}
				int personEmail = cursor.getColumnIndex(CommonDataKinds.Email.DATA);
				// When no work address was found, this falls back to the first email row.
				// moveToFirst rewinds the cursor, which the loop left past its end.
				if (email.length() == 0 && cursor.moveToFirst()) {
					email = cursor.getString(personEmail);
				}

				cursor = getContentResolver().query(CommonDataKinds.Phone.CONTENT_URI, null, CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] { contactsId }, null);
				while (cursor.moveToNext()) {
					String phoneNumber =cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.NUMBER));
					Logger.logInfo("phone id ::", phoneNumber);
					String phoneType =cursor.getString(cursor.getColumnIndex(CommonDataKinds.Phone.TYPE)) ;
					Logger.logInfo("phone Type ::", phoneType);
					// The mobile-phone choice works like the email choice above: the last mobile
					// number (TYPE_MOBILE, 2) wins.
					if(phoneType.equalsIgnoreCase(Integer.toString(Phone.TYPE_MOBILE)))
					{
						phone = phoneNumber;
					}
					
				}
				
				int personPhone = cursor.getColumnIndex(Phone.NUMBER);
				// When there is no mobile number, the first phone row is used, after rewinding
				// from the loop's end.
				if (phone.length() == 0 && cursor.moveToFirst()) {
					phone = cursor.getString(personPhone);
				}
				
				 
			} catch (Exception e) {

			} finally {

				if (cursor != null) {
					cursor.close();
				}

				// These run in finally, so whatever was found before any failure still fills the
				// form. Values that were not found clear their fields to empty.
				emailEdit.setText(email);
				fullNameEdit.setText(name);
				phoneEdit.setText(phone);
			}
        }
        
        // On request code 1, a businessdelete extra of "1" finishes with RESULT_CANCELED, unlike
        // the RESULT_OK that every other exit in this screen sets.
        if (requestCode == 1) {
            

            if(data.getExtras()!=null){
            	
            	String businessdelete =data.getExtras().getString("businessdelete");
            	Logger.logInfo("businessdelete",businessdelete);
            	
            	if(businessdelete.equalsIgnoreCase("1")){
            		
            		
            		Intent returnIntent = new Intent();
        			setResult(RESULT_CANCELED, returnIntent);        
        			finish();
            	}
            
            }

        }
		
		super.onActivityResult(requestCode, resultCode, data);
	}
}
