/*
 * Shows the sharing and member options for one list and carries out whichever option the user
 * taps. onCreate copies the list ids and share texts from the launching Intent into the string
 * fields, then loadOptions builds the row labels. OptionAdapter draws those labels and sends each
 * tap to a share method or a child screen, and resizeOptionList sizes the ListView to fit every
 * row. Each SMS, email and Twitter share records a tracking event as soon as it launches. The
 * Facebook event is recorded later, in onActivityResult.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.share.model.ShareLinkContent;
import com.calvorix.SallyMcGarr.R;

import java.util.ArrayList;
import java.util.List;

public class ShareList extends Activity implements OnClickListener{
	ListView optionList;
	TextView instructionText;
	ProgressDialog progressDialog = null;
	/**
	 * Row labels in display order. The adapter and its click handler look rows up by position, so
	 * labels double as action keys and must match the strings tested in getView.
	 */
	ArrayList<String> options = new ArrayList<String>();
	/**
	 * Created in onCreate after the Facebook SDK is initialised; onActivityResult forwards every
	 * result to it so Facebook dialogs can finish.
	 */
	com.facebook.CallbackManager callbackManager;
	ActivityTracker tracker;
	
	/**
	 * Defaults stay empty only when the Intent carries no extras; otherwise onCreate overwrites
	 * each one from the Bundle.
	 */
	String vendorId = "";
	String accountType="";
	String officeId = "";
	String listId = "";
	String listName = "";
	String listDescription = "";
	String shareSms = "";
	String shareEmailSubject = "";
	String shareEmail = "";
	String shareFacebookLink = "";
	String shareFacebookText = "";
	String shareTwitterText = "";
	String owner = "";
	String business = "";
	//promote fields
	String promoteSubject = "";
	String promoteEmail = "";
	String promoteSms = "";
	
	
	/**
	 * Must run after instructionText is bound in onCreate. Business lists ("1") get share rows,
	 * and other lists get only member rows. Example: business "1", owner "1", client_login_require
	 * "1" gives eight rows: Email, Send To Contacts, the header, Text Message, Facebook, Twitter,
	 * Empty, List Members.
	 */
	public void loadOptions(){
		options = new ArrayList<String>();
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		if (business.equalsIgnoreCase("1")){
			options.add("Email");
			if (owner.equalsIgnoreCase("1")){
				options.add("Send To Contacts");
			}
			// Header row: the adapter shows it as grey heading text, and tapping it does nothing.
			options.add("OTHER SHARING OPTION:");
			options.add("Text Message");
			options.add("Facebook");
			options.add("Twitter");
			if (owner.equalsIgnoreCase("1") && settings.getString("client_login_require", "").equalsIgnoreCase("1")){
				// Spacer row drawn as a blank grey cell to separate List Members from the share
				// options.
				options.add("Empty");
				options.add("List Members");
				
			}
		}else{
			if (owner.equalsIgnoreCase("1") && settings.getString("client_login_require", "").equalsIgnoreCase("1")){
				options.add("Invite Member");
				options.add("List Members");
			}else{
				options.add("Invite Member");
			}					
		}
		Logger.logInfo("sections", ""+ options);
		if (business.equalsIgnoreCase("0")){
			instructionText.setText("This is your personal list. Use this list to sync contacts with family and/or close friends.");
		}
		// The instruction text stays visible only when is_clientlinkt_app is "1"; for any other
		// value it is hidden.
		if (settings.getString("is_clientlinkt_app", "").equalsIgnoreCase("1")){
			
		}else{
			instructionText.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Sets the list height to 50dp per row plus a 1dp divider per row, so every row shows without
	 * scrolling. Example: 8 rows at density 2.0 give 100*8 + 2*8 = 816 px. The runnable reads
	 * options.size() when it fires 100 ms later, not when it is posted.
	 */
	public void resizeOptionList(){
		Handler h = new Handler();
		h.postDelayed(new Runnable(){
			public void run(){
			int height 	 = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			int diviverheight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			height = (height) * options.size() + (diviverheight * (options.size()));
			ViewGroup.LayoutParams params = (ViewGroup.LayoutParams)optionList.getLayoutParams();
			params.height = height;
			optionList.setLayoutParams(params);
			}
		}, 100);
		// Runs immediately, before the delayed resize has happened.
		tracker.runGarbageCollection();
	}
	/**
	 * Request code 4; passes the email share texts so the invite screen can compose its message.
	 */
	public void startInviteMember(){
		Intent send = new Intent(this,InviteMember.class);
		send.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		send.putExtra("vendor_id", vendorId);
		send.putExtra("list_id", listId);
		send.putExtra("account_type", accountType);
		send.putExtra("office_id", officeId);
		send.putExtra("owner", owner);
		send.putExtra("business", business);
		send.putExtra("share_app_email_subject",shareEmailSubject);
		send.putExtra("share_app_email",shareEmail);
		startActivityForResult(send, 4);
		
	}
	public void startListMembers(){
		Intent send = new Intent(this,ListMembers.class);
		send.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		send.putExtra("vendor_id", vendorId);
		send.putExtra("list_id", listId);
		send.putExtra("business", business);
		// Request code 5, which is at most 20, so onActivityResult records no Facebook event for
		// it.
		startActivityForResult(send, 5);
		
	}
	/**
	 * Request code 6; passes the promote texts rather than the share texts used by the other
	 * options.
	 */
	public void startSendToContacts(){
		Logger.logInfo("press ", "send to contacts");
		
		Intent send = new Intent(this,SendToContacts.class);
		send.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		send.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		send.putExtra("list_id", listId);
		
		send.putExtra("promote_app_subject", promoteSubject);
		send.putExtra("promote_app_email", promoteEmail);
		send.putExtra("promote_app_sms", promoteSms);
		startActivityForResult(send, 6);
	}
	/**
	 * Opens the messaging app with the SMS text prefilled and no recipient, using request code 0.
	 */
	public void shareBySms(){
		Logger.logInfo("press ", "sms");
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.setType("vnd.android-dir/mms-sms");  
		sendIntent.putExtra("address",""); 
		sendIntent.putExtra("sms_body", shareSms);
		startActivityForResult(sendIntent, 0);
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

		//log event "share_app_by_sms" for this list
		String vendor = vendorId;
		String office = officeId;
		// Account types 7, 10 and 11 are tracked by office, so the vendor is blanked; every other
		// type is tracked by vendor with the office blanked. The same rule is repeated in each
		// share method below.
		if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")){
			vendor = "";							
		}else{
			office = "";
		}
		// Logged as soon as the messaging app is launched, whether or not the user actually sends.
		tracker.trackShareActivity(settings.getString("user_id", ""), settings.getString("id", ""), vendor, office, listId, "share_app_by_sms", "", "");
	}
	public void shareByEmail(){
		Logger.logInfo("press ", "email");
		Intent emailIntent = new Intent(Intent.ACTION_SEND);
		        
		// The message/rfc822 type limits the chooser to apps that handle email; the single empty
		// recipient leaves the To field blank.
		emailIntent.setType("message/rfc822");
		emailIntent.putExtra(Intent.EXTRA_EMAIL  , new String[]{""});
						 
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareEmailSubject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,  shareEmail);
		
		// If no app can handle the intent the exception is caught, and the tracking below still
		// runs.
		try {
			startActivityForResult(emailIntent, 1);
		} catch (android.content.ActivityNotFoundException ex) {
		}
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

		//log event "share_app_by_email" for this list
		String vendor = vendorId;
		String office = officeId;
		if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")){
			vendor = "";							
		}else{
			office = "";
		}
		tracker.trackShareActivity(settings.getString("user_id", ""), settings.getString("id", ""), vendor, office, listId, "share_app_by_email", "", "");		
	}
	
	/**
	 * Shows the Facebook link share dialog only when the SDK reports it can; otherwise the tap has
	 * no visible effect. The share event is recorded in onActivityResult, not here.
	 */
	public void shareOnFacebook(){
		Logger.logInfo("press ", "facebook");
		com.facebook.share.widget.ShareDialog dialog;
		getSharedPreferences("MyPrefsFile", 0);
		
		if (com.facebook.share.widget.ShareDialog.canShow(ShareLinkContent.class)) {
			ShareLinkContent content = new ShareLinkContent.Builder()
			  .setContentTitle("Awesome App")
			  .setContentDescription(shareFacebookText)
			  .setContentUrl(Uri.parse(shareFacebookLink))
			  .build();
			 dialog = new com.facebook.share.widget.ShareDialog(this);
			 dialog.show(content);
		}

	
	}
	
	public void shareOnTwitter(){
		Logger.logInfo("press ", "twitter");
		PackageManager pm = getPackageManager();
		    // getPackageInfo throws NameNotFoundException when the Twitter app is absent, which
		    // jumps to the alert below.
		    try {
		        pm.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);

		        Logger.logInfo("twitter ", "is installed");
		        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareTwitterText);
				shareIntent.setType("image/*");

				// Searches the ACTION_SEND handlers for the first activity whose class name
				// contains "twitter" and targets it explicitly. If none matches, the intent stays
				// implicit and the system resolves it, using request code 3.
				List<ResolveInfo> resInfo = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
				if (!resInfo.isEmpty()){
					for (ResolveInfo info1 : resInfo) {
						if (info1.activityInfo.name.contains("twitter")){
					        Logger.logInfo("packname", info1.activityInfo.packageName);
					        Logger.logInfo("activityname", info1.activityInfo.name);
							shareIntent.setClassName(info1.activityInfo.packageName, info1.activityInfo.name);
							break;
						}
					}
				}
				startActivityForResult(shareIntent, 3);
			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

			//log event "share_app_on_twitter" for this list
			String vendor = vendorId;
			String office = officeId;
			if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")){
				vendor = "";							
			}else{
				office = "";
			}
			tracker.trackShareActivity(settings.getString("user_id", ""), settings.getString("id", ""), vendor, office, listId, "share_app_on_twitter", "", "");
		    } catch (PackageManager.NameNotFoundException ex) {
		        ex.printStackTrace();
		        Logger.logInfo("twitter ", "is not installed");
		        AlertDialog.Builder builder = new AlertDialog.Builder(this);
		        builder.setMessage("Your device hasn't installed Twitter app.")   
		        .setCancelable(true)
		        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		            }
		        });

		        AlertDialog alert = builder.create();
		        alert.show();
		    }
	}

	/**
	 * Passes results to the Facebook CallbackManager first. The request codes this screen uses (0,
	 * 1, 3 to 6) are all at most 20, so only results with codes above 20 log the Facebook share
	 * event.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode,final Intent data) {   
	  super.onActivityResult(requestCode, resultCode, data);
	  callbackManager.onActivityResult(requestCode, resultCode, data);
	  tracker.runGarbageCollection();
	  Logger.logInfo("onActivityResult", "resultCode "+ resultCode+" requestCode "+ requestCode);
	 
	  
	  if (requestCode > 20){
		  SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

		  //log event "share_app_on_facebook" for this list
		  String vendor = vendorId;
		  String office = officeId;
		  if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")){
				vendor = "";							
		  }else{
				office = "";
		  }
		  tracker.trackShareActivity(settings.getString("user_id", ""), settings.getString("id", ""), vendor, office, listId, "share_app_on_facebook", "", "");
	  }
	}

	/**
	 * Handles only the back button, which the layout wires to this listener.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.back:
			// Returns RESULT_OK with an empty Intent. The transition override follows finish() so
			// that the exit slides down.
			setResult(RESULT_OK,new Intent());
			finish();
			overridePendingTransition(R.anim.stay,R.anim.push_bottom_out);
			break;
		
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to be called before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The SDK is initialised before the CallbackManager is created and before any ShareDialog
		// use.
		com.facebook.FacebookSdk.sdkInitialize(this.getApplicationContext());
		callbackManager = com.facebook.CallbackManager.Factory.create();
		 
		setContentView(R.layout.share_list);
		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();
		instructionText = (TextView) findViewById(R.id.instructionText);
		//Set color
		RelativeLayout topView = (RelativeLayout) findViewById(R.id.top_bar);
		ImageView backButName = (ImageView) findViewById(R.id.back);
		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", 0);
		
		// primary_color must hold a string that Color.parseColor accepts, such as "#RRGGBB".
		topView.setBackgroundColor(Color.parseColor(settings.getString("primary_color", "")));

		optionList = (ListView) findViewById(R.id.listOptions);
		optionList.setFocusable(false);
		backButName.setOnClickListener(this);
		
		//read the list and share texts passed in
		Bundle b = getIntent().getExtras();
		// Without extras every field keeps its empty default, so loadOptions then builds the
		// single Invite Member row.
		if (b != null){
			vendorId = b.getString("vendor_id");
			accountType = b.getString("account_type");
			officeId = b.getString("office_id");
			listId = b.getString("list_id");
			listName = b.getString("list_name");
			listDescription = b.getString("list_description");
			shareSms = b.getString("share_app_sms");
			shareEmailSubject = b.getString("share_app_email_subject");
			shareEmail = b.getString("share_app_email");
			shareFacebookLink = b.getString("share_app_facebook_link");
			shareFacebookText = b.getString("share_app_facebook");
			shareTwitterText = b.getString("share_app_twitter");
			owner = b.getString("owner");
			business = b.getString("business");
			promoteSubject = b.getString("promote_app_subject");
			promoteEmail = b.getString("promote_app_email");
			promoteSms = b.getString("promote_app_sms");
		}
		
		Logger.logInfo("error","vendor_id=" + vendorId);
		Logger.logInfo("error","list_id=" + listId);
		Logger.logInfo("error","account_type=" + accountType);
		Logger.logInfo("error","office_id=" + officeId);
		Logger.logInfo("error","list_name=" + listName);
		Logger.logInfo("error","list_description=" + listDescription);
		Logger.logInfo("error","share_app_sms=" + shareSms);
		Logger.logInfo("error","share_app_email_subject=" + shareEmailSubject);
		Logger.logInfo("error","share_app_email=" + shareEmail);
		Logger.logInfo("error","share_app_facebook_link=" + shareFacebookLink);
		Logger.logInfo("error","share_app_twitter=" + shareTwitterText);
		Logger.logInfo("error","owner=" + owner);
		Logger.logInfo("error","business=" + business);
		
		
		//log event "app_general" "Share List Screen"
		String userId = settings.getString("user_id", "");
		tracker.trackUserActivity(userId, settings.getString("id", ""), "app_general", "Share List Screen", "");

		// The order matters: labels must exist before the adapter counts them, and before
		// resizeOptionList measures them.
		loadOptions();
		optionList.setAdapter(new OptionAdapter());
		resizeOptionList();
	
	}
	/**
	 * Exposes the options labels as rows. getItem and getItemId both return the position, because
	 * the click handlers read labels straight from options.
	 */
	class OptionAdapter extends BaseAdapter {
       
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v;
		
			v = vi.inflate(R.layout.text_cell, null);
			TextView tv = (TextView)v.findViewById(R.id.cellText);
			TextView tv1 = (TextView)v.findViewById(R.id.headerText);
			RelativeLayout r1 = (RelativeLayout)v.findViewById(R.id.parentLayout);
			int color = 0;
			if (options.get(position).equalsIgnoreCase("Empty")){
				tv.setVisibility(View.INVISIBLE);
				tv1.setVisibility(View.GONE);
				color = Color.parseColor("#f6f6f6");
			}else if (options.get(position).equalsIgnoreCase("OTHER SHARING OPTION:")){
				tv1.setText(options.get(position));
				tv1.setVisibility(View.VISIBLE);
				tv.setVisibility(View.GONE);
				color = Color.parseColor("#f6f6f6");
			}else{
				tv1.setVisibility(View.GONE);
    			tv.setVisibility(View.VISIBLE);
				tv.setText(options.get(position));
				color = Color.WHITE;
			}
			r1.setBackgroundColor(color);
			
			
			// Each row's listener captures its position and dispatches on the label. Empty and
			// header rows match no branch, so tapping them does nothing.
			v.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
					// Email shares directly only when client login is not required and the viewer
					// is not the owner. Example: owner "1" sends an Email tap to the invite screen
					// instead.
					if (options.get(position).equalsIgnoreCase("Email") && !settings.getString("client_login_require", "").equalsIgnoreCase("1") && !owner.equalsIgnoreCase("1")){
						shareByEmail();
					}else if (options.get(position).equalsIgnoreCase("Invite Member") || (options.get(position).equalsIgnoreCase("Email") && (settings.getString("client_login_require", "").equalsIgnoreCase("1") || owner.equalsIgnoreCase("1")))) {
						startInviteMember();
					}else if (options.get(position).equalsIgnoreCase("Send To Contacts")) {
						startSendToContacts();
					}else if (options.get(position).equalsIgnoreCase("Text Message")) {
						shareBySms();
					}else if (options.get(position).equalsIgnoreCase("Facebook")) {
						shareOnFacebook();
					}else if (options.get(position).equalsIgnoreCase("Twitter")) {
						shareOnTwitter();
					}else if (options.get(position).equalsIgnoreCase("List Members")) {
						startListMembers();
					}
				}
			});

			return v;
		}
	}
	/**
	 * Only logs the lifecycle change; no state is saved here or restored in onResume.
	 */
	@Override
	public void onPause() {
		
		super.onPause();
		Logger.logInfo("onPause", "in lists screen");
		
	}
	@Override
	public void onResume() {
		
		super.onResume();
		Logger.logInfo("onResume", "in lists screen");
		
	}
}
