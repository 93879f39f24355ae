/*
 * Builds a settings menu screen whose rows depend on the sign-in state and account type stored in
 * the "MyPrefsFile" shared preferences. onCreate sets up the menu list and an office-picker
 * dialog, starts VendorInfoTask to refresh the stored name and email, and calls refreshMenu.
 * refreshMenu rebuilds the rows at once and, on background threads, fetches the invite count and
 * social-connection flags; syncSocialSettings then rebuilds the rows again on the UI thread.
 * Tapping a row dispatches by its label to a method that starts another screen for a result, shows
 * the office picker, resets the password or confirms logout, and every returning result calls
 * refreshMenu again.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsActivity extends Activity{

	/**
	 * Created in ResetPasswordTask.onPreExecute and dismissed in its onPostExecute; if the user
	 * cancels it first, the result alert is skipped.
	 */
	ProgressDialog resetDialog = null;
	/**
	 * Shown by OfficeLoadTask while offices load; onPostExecute parses the response only while
	 * this is still showing, so cancelling it drops the result and no picker appears.
	 */
	ProgressDialog officeLoadDialog = null;

	/**
	 * List inside officeDialog; it gets a fresh DialogListAdapter each time the picker is shown.
	 */
	ListView officeList;
	Dialog officeDialog;
	/**
	 * Each map holds office_id, account_type, office_name, user_id and list_id, in the server's
	 * order; record i is shown at picker row i + 1 because row 0 is the header.
	 */
	ArrayList<HashMap<String, String>> officeRecords = new ArrayList<HashMap<String, String>>();


	/**
	 * Row labels in display order; "Empty" marks a blank spacer row. The labels double as the
	 * click keys in MenuAdapter, so a label changed in buildMenu needs the same change in the
	 * click handler.
	 */
	ArrayList<String> menuItems = new ArrayList<String>();
	/**
	 * Reads the menuItems field directly, so it always sees the list buildMenu last assigned.
	 */
	MenuAdapter menuAdapter;

	ListView menuList;

	/**
	 * Stays -1 until offices load (then 0) or an office row is tapped (then position - 1).
	 */
	int selectedOffice = -1;

	/**
	 * Assigned in onCreate; network checks, stream reads, tracking and invite fetching all go
	 * through it, so no method here may run before onCreate sets it.
	 */
	ActivityTracker apiHelper;


	/**
	 * Starts from the database value read in onCreate; VendorInfoTask can only lower it to "0".
	 */
	String profileEditable = "";


	/**
	 * Rebuilds the menu right away from stored preferences, then refreshes server data in the
	 * background. The invite fetch is not awaited, so buildMenu reads whatever invite_count is
	 * stored at that moment; syncSocialSettings rebuilds the menu again once its flags are saved.
	 */
	public void refreshMenu() {

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);


		// The invite count is fetched only when online, signed in and the stored screen is
		// agent_dashboard, the same conditions buildMenu checks before it shows Pending Invites.
		if(apiHelper.isNetworkConnected() && prefs.getString("screen", "").equalsIgnoreCase("agent_dashboard") && prefs.getString("user_email", "")!= null && prefs.getString("user_email", "").length() > 0) {

			// Create a new thread
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {

					apiHelper.fetchInviteCount();

				}
			});
			// Start the thread
			thread.start(); 
		}



		// Runs on the caller's thread and touches menuList, so refreshMenu has to be called on the
		// UI thread.
		buildMenu();



		// Offline, the social flags from the last sync stay in preferences and drive the rows
		// built above.
		if(prefs.getString("user_email", "")!= null && prefs.getString("user_email", "").length() > 0 ) {
			if(apiHelper.isNetworkConnected()) {

				// Create a new thread
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {

						syncSocialSettings();

					}
				});
				// Start the thread
				thread.start();    	         			
			}
		}


	}

	/**
	 * officeProfile "1" comes from Office Admin and "0" from the Profile/Office Details path for
	 * account type 10; the adapter uses it to choose the AgentProfileEdit extras. Offices already
	 * cached are shown at once; otherwise OfficeLoadTask fetches them and shows the dialog itself
	 * with the same adapter setup.
	 */
	public void showOfficeDialog(String officeProfile) {

		if(officeRecords.size() > 0) {
			DialogListAdapter dAdapter = new DialogListAdapter(officeProfile);

			// The header goes in first so it sits at position 0 and the offices at 1..n, which the
			// click handler's position - 1 lookup depends on.
			dAdapter.addSection("Select an Office"," "); 

			for(int i = 0; i < officeRecords.size(); i++) {		         
				dAdapter.addItem(officeRecords.get(i).get("office_name"));		         	
			} 

			officeList.setAdapter(dAdapter);

			// Dividers are removed so the header and office rows follow each other with no
			// separator lines.
			officeList.setDivider(null);
			officeList.setDividerHeight(0);

			officeDialog.show();
		}
		else {			
			new OfficeLoadTask(officeProfile).execute();
		}



	}

	/**
	 * Runs on a background thread started by refreshMenu. It posts the user and app ids to the
	 * social-tokens endpoint, copies four connection flags and show_schedule into preferences, and
	 * rebuilds the menu, since show_schedule decides whether Manage Social and Scheduled Posts
	 * appear. All five values are read before anything is written, so a missing key throws
	 * JSONException and leaves the preferences untouched.
	 */
	public void syncSocialSettings() {



		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		// Set up HTTP post

		// Create a new HttpClient and Post Header

		HttpClient httpclient = HttpClientFactory.createClient();
		HttpPost httppost = new HttpPost(Endpoints.userSocialTokens);

		try {

			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

			nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));


			Logger.logInfo("nameValuePairs",""+ nameValuePairs);

			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));


			// Execute HTTP Post Request


			HttpResponse response = httpclient.execute(httppost);

			// get text response

			String responseText =apiHelper.readStream(response.getEntity().getContent()).toString();

			Logger.logInfo("remote tokens",""+ responseText);

			// An empty body skips parsing, so the stored flags keep their earlier values.
			if(responseText != null) {
				if(responseText.length() > 0) {
					try {
						JSONObject JsonObj = new JSONObject(responseText);




						String has_fb_account_connect = JsonObj.getString("has_fb_account_connect");
						String has_social_connect = JsonObj.getString("has_social_connect");
						String has_twitter_account_connect = JsonObj.getString("has_twitter_account_connect");
						String has_linkedin_account_connect = JsonObj.getString("has_linkedin_account_connect");

						String show_schedule = JsonObj.getString("show_schedule");





						SharedPreferences prefs2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
						final SharedPreferences.Editor editor = prefs2.edit();

						// Editing the Shared Preference
						editor.putString("has_fb_account_connect", has_fb_account_connect);
						editor.putString("has_social_connect", has_social_connect);
						editor.putString("has_twitter_account_connect", has_twitter_account_connect);
						editor.putString("has_linkedin_account_connect", has_linkedin_account_connect);


						editor.putString("show_schedule", show_schedule);



						// commit writes synchronously, so the values are stored before buildMenu
						// reads them on the UI thread.
						editor.commit();

						// buildMenu changes views, so it is posted to the UI thread instead of
						// running on this background thread.
						runOnUiThread(new Runnable() {
							public void run() {

								buildMenu();
								menuAdapter.notifyDataSetChanged();

							}
						});

					} catch (JSONException e) {
						e.printStackTrace();
						Logger.logInfo("JSONException",""+ e);
					}
				}
			}


		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			Logger.logInfo("IOException",""+ e);

		} 



	}

	/**
	 * Feeds the office picker with one header row followed by office names. Header positions are
	 * kept in sectionHeader, and items holds a "Separator" placeholder at those positions so the
	 * indexes stay aligned. profileFlag is fixed at construction and chooses how the tapped
	 * office's profile is opened.
	 */
	class DialogListAdapter extends BaseAdapter {

		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();

		/**
		 * Positions that render as header rows; getItemViewType checks membership here.
		 */
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

		String profileFlag = "0";

		public DialogListAdapter(String officeProfile) {
			profileFlag = officeProfile;
		}


		public void addItem(final String item) {
			items.add(item);

			notifyDataSetChanged();
		}

		/**
		 * The header's index is taken as items.size() - 1 after the placeholder is added, so the
		 * first call on an empty adapter records position 0.
		 */
		public void addSection(final String header, final String subheader) {		     
			items.add("Separator");
			headers.add(header);
			subheaders.add(subheader);

			sectionHeader.add(items.size() - 1);   


			notifyDataSetChanged();
		}

		// 1 = section header row, 0 = office row
		@Override
		public int getItemViewType(int position) {

			return sectionHeader.contains(position) ? 1 : 0;
		}

		@Override
		public int getViewTypeCount() {
			// One type for the header row and one for office rows, matching the 1 and 0 returned
			// by getItemViewType.
			return 2;
		}


		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {          
			// Rows read items directly, so no item object is handed out.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = null;

			// Each row is inflated fresh, and convertView is used only in the default branch.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			int type = getItemViewType(position);

			switch (type) {
			case 0:
				v = inflater.inflate(R.layout.section_item, null);	        	
				TextView item = (TextView)v.findViewById(R.id.item);
				item.setText(items.get(position));

				v.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {


						// Position 0 is the header. Tapping the office at position 3 sets
						// selectedOffice to 2, the third record.
						if(position > 0) {
							selectedOffice = (position -1);

							final SharedPreferences pref = getSharedPreferences("MyPrefsFile",
									Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = pref.edit();

							// The agent selection and refresh flag are written only when the
							// record has a non-empty user_id; the profile screen is still opened
							// either way.
							if(officeRecords.get(selectedOffice).get("user_id").length() > 0) {
								editor.putString("agent_id", officeRecords.get(selectedOffice).get("user_id"));
								editor.putString("agent_office_id", officeRecords.get(selectedOffice).get("office_id"));
								editor.putString("agent_account_type", officeRecords.get(selectedOffice).get("account_type"));
								editor.putString("list_id", officeRecords.get(selectedOffice).get("list_id"));
								editor.putString("refresh", "1");
							}


							editor.commit();

							Intent intent = new Intent(SettingsActivity.this,AgentProfileEdit.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Extras are read from the record itself, so they hold the tapped
							// office even when preferences were not rewritten.
							intent.putExtra("vendor_id", officeRecords.get(selectedOffice).get("user_id"));
							intent.putExtra("office_id", officeRecords.get(selectedOffice).get("office_id"));

							// Flag "1" (Office Admin) opens the office as an admin profile; any
							// other flag opens it as an office profile.
							if(profileFlag.equalsIgnoreCase("1")) {
								intent.putExtra("officeProfile", "0");
								intent.putExtra("adminProfile", "1");
							}
							else {
								intent.putExtra("officeProfile", "1");
								intent.putExtra("adminProfile", "0");
							}

							// Request code 1; on return onActivityResult rebuilds the menu.
							startActivityForResult(intent,1);
						}

						// Closes the picker after the tap has been handled.
						officeDialog.dismiss();

					}					
				});


				break;
			case 1:
				v = inflater.inflate(R.layout.section_header, null);
				TextView sectionView = (TextView)v.findViewById(R.id.header);
				TextView subheaderView = (TextView)v.findViewById(R.id.subheader);

				// Both callers pass " " as the subheader, which trims to empty, so the subheader
				// view is hidden.
				if(subheaders.get(0).trim().length() == 0) {
					subheaderView.setVisibility(View.GONE);
				}

				sectionView.setText(headers.get(0));		    
				break;
			// getItemViewType returns only 0 or 1, so this branch is not reached.
			default:
				v = convertView;
				break;

			}
			return v;

		}
	}


	/**
	 * Draws one cell per menuItems label. "Empty" becomes a grey spacer with hidden text, and
	 * every other label becomes a white tappable cell. Clicks are dispatched by comparing the
	 * label, ignoring case.
	 */
	class MenuAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return menuItems.size();     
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


			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new cell is inflated for every call; convertView is not reused.
			View v = inflater.inflate(R.layout.text_cell, null);

			TextView textViewCell = (TextView)v.findViewById(R.id.cellText);
			TextView headerTextViewCell = (TextView)v.findViewById(R.id.headerText);

			RelativeLayout parentLayout = (RelativeLayout)v.findViewById(R.id.parentLayout);

			int bgColor;

			if(menuItems.get(position).equalsIgnoreCase("Empty")) {                    

				// INVISIBLE keeps the text's layout space, unlike GONE, so spacer rows keep a
				// cell's height.
				textViewCell.setVisibility(View.INVISIBLE);
				headerTextViewCell.setVisibility(View.GONE);

				bgColor = Color.parseColor("#f6f6f6");
			}
			else {

				headerTextViewCell.setVisibility(View.GONE);

				textViewCell.setVisibility(View.VISIBLE);
				textViewCell.setText(menuItems.get(position));

				bgColor = Color.WHITE;
			}

			parentLayout.setBackgroundColor(bgColor);


			//Handling the Cell Click
			v.setOnClickListener(new View.OnClickListener() {


				@Override
				public void onClick(View view) {

					// "Profile" and "Office Details" both go to openProfile, which checks the
					// account type again. "Empty" matches no branch, so tapping a spacer does
					// nothing.
					if(menuItems.get(position).equalsIgnoreCase("Profile") || menuItems.get(position).equalsIgnoreCase("Office Details")) {
						openProfile();
					}
					else if(menuItems.get(position).equalsIgnoreCase("My Account")) {
						openAgentProfile();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Office Admin")) {
						openOfficeAdmin();
					} 
					else if(menuItems.get(position).equalsIgnoreCase("Manage Social")) {
						openManageSocial();
					} 

					else if(menuItems.get(position).equalsIgnoreCase("Reset Password")) {
						openResetPassword();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Support")) {
						openSupport();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Logout")) {
						confirmLogout();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Promote My App")) {
						openPromoteApp();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Manage Service Providers")) {
						openProviders();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Notifications")) {
						openNotifications();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Login")) {
						openLogin();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Scheduled Posts")) {
						openWeeklySchedule();
					}
					else if(menuItems.get(position).equalsIgnoreCase("Pending Invites")) {
						openPendingInvites();
					}
				}
			});


			return v; 
		}

	}

	/**
	 * Composes the rows from preferences. A signed-out user (empty user_email) gets Empty,
	 * Notifications, Empty, Support, Login. Signed-in users get a set chosen by account type,
	 * optional schedule and invite rows, and always end with Empty, Notifications. Example:
	 * account_type_id "10" with show_schedule "1" and no invites gives 14 rows, from Empty, My
	 * Account, Office Details, Office Admin through Logout, Empty, Scheduled Posts, Empty,
	 * Notifications.
	 */
	public void buildMenu() {

		// A fresh list is assigned; since MenuAdapter reads the field, any adapter still attached
		// sees the new list at once.
		menuItems = new ArrayList<String>();


		// The first row is always a spacer, so a signed-in menu for a client with nothing else
		// shown has six rows.
		menuItems.add("Empty");

		// A signed-in client with no pending invites ends with 8 rows: the six client rows plus
		// the closing Empty and Notifications.
		final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);



		// Sign-in is judged only by a non-empty stored user_email.
		if(prefs.getString("user_email", "")!= null && prefs.getString("user_email", "").length() > 0 ) {

			if(prefs.getString("account_type", "").equalsIgnoreCase("client")) {
				menuItems.add("Profile");
				menuItems.add("Manage Service Providers");
				menuItems.add("Reset Password");
				menuItems.add("Support");
				menuItems.add("Logout");
			}  
			else { 
				// account_type_id is compared as a string: "10" gets the office admin rows, "7" or
				// "11" get account and office rows, and any other value gets a single Profile row.
				if(prefs.getString("account_type_id", "").equalsIgnoreCase("10")) {
					menuItems.add("My Account");
					menuItems.add("Office Details");
					menuItems.add("Office Admin");
				} else if(prefs.getString("account_type_id", "").equalsIgnoreCase("7") ||prefs.getString("account_type_id", "").equalsIgnoreCase("11") ) {
					menuItems.add("My Account");
					menuItems.add("Office Details");
				} 
				else {
					menuItems.add("Profile");
				}			 
				menuItems.add("Manage Service Providers");
				menuItems.add("Promote My App");

				// show_schedule is written by syncSocialSettings; the row is also withheld when
				// is_clientlinkt_app is "1". The same check adds Scheduled Posts below.
				if(prefs.getString("show_schedule", "").equalsIgnoreCase("1")) {
					if(!prefs.getString("is_clientlinkt_app", "").equalsIgnoreCase("1"))
						menuItems.add("Manage Social");
				}    		              

				menuItems.add("Reset Password");

				menuItems.add("Support");
				menuItems.add("Logout");

				if(prefs.getString("show_schedule", "").equalsIgnoreCase("1")) {
					if(!prefs.getString("is_clientlinkt_app", "").equalsIgnoreCase("1")) {
						menuItems.add("Empty");
						menuItems.add("Scheduled Posts");
					}    			    
				}
			}

			// Requires network at build time, so an offline rebuild hides Pending Invites even
			// when a count is stored. A count of "0" or an empty count also hides it.
			if(apiHelper.isNetworkConnected() && prefs.getString("screen", "").equalsIgnoreCase("agent_dashboard") && prefs.getString("user_email", "")!= null && prefs.getString("user_email", "").length() > 0 && prefs.getString("user_id", "").length() > 0 && prefs.getString("invite_count", "").length() > 0) {

				if(!prefs.getString("invite_count", "").equalsIgnoreCase("0")) {
					menuItems.add("Empty");
					menuItems.add("Pending Invites");
				}
			}

			menuItems.add("Empty");  
			menuItems.add("Notifications");


		}
		else {  			
			menuItems.add("Notifications");
			menuItems.add("Empty");
			menuItems.add("Support");            
			menuItems.add("Login");
		}

		Logger.logInfo("sections",""+ menuItems);     	

		menuAdapter = new MenuAdapter();
		menuList.setAdapter(menuAdapter);    	


		// Resizing is scheduled before the list is made visible, and it runs about 100 ms later.
		adjustMenuHeight();

		menuList.setVisibility(View.VISIBLE);

	}


	/**
	 * Records a logout event, marks the user in the local database on a background thread, blanks
	 * the identity, counter and social preferences, and restarts the app at ClientSignUp or
	 * tabActivity on a cleared task.
	 */
	public void logout() {

		final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);    	

		String userId = prefs.getString("user_id", "");	    	
		String appUserId = prefs.getString("id", "");

		apiHelper.trackUserActivity(userId, appUserId, "app_general", "User Logout Screen", "");

		SharedPreferences.Editor editor = prefs.edit();

		// Captured before the preferences are blanked, so the thread below uses the signed-out
		// user's id whenever it runs.
		final String currentUserId = prefs.getString("user_id", "");		

		Logger.logInfo("error", "UserLogout");
		Logger.logInfo("user_email", "user_email=" + prefs.getString("user_email", ""));
		Logger.logInfo("user_id", "user_id=" + currentUserId);

		// Create a new thread
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {

				ResultsDatabase rd1 = ResultsDatabase.getInstance();

				// The database is touched only when a user id was stored.
				if(currentUserId.length() > 0)
				{						
					Logger.logInfo("db message: ", "update user logout success=" + rd1.saveLoginUser(currentUserId));    
					rd1.init(SettingsActivity.this);
				}	
			}
		});
		//Start the thread
		thread.start();


		editor.putString("user_id", "");
		editor.putString("account_type", "");
		editor.putString("account_type_id", "");
		editor.putString("fullname", "");
		editor.putString("firstname", "");
		editor.putString("user_email", "");
		editor.putString("app_install_count", "");
		editor.putString("app_share_count", "");
		editor.putString("referral_count", "");
		editor.putString("contact_count", "");
		editor.putString("has_fb_account_connect", "");
		editor.putString("has_social_connect", "");
		editor.putString("has_twitter_account_connect", "");
		editor.putString("has_linkedin_account_connect", "");
		editor.putString("facebook_subscribed", "");
		editor.putString("twitter_subscribed", "");
		editor.putString("linkedin_subscribed", "");

		editor.putString("show_schedule", "");

		// Clears app_install_0 through app_install_10 and app_share_0 through app_share_10, 22
		// keys in all.
		for (int i = 0; i < 11; i++) {
			editor.putString("app_install_" + i, "");
			editor.putString("app_share_" + i, "");
		}
		editor.commit();



		// These two keys are not blanked above, so they survive logout and choose where the app
		// restarts.
		String client_login_require = prefs.getString("client_login_require", "");
		String is_clientlinkt_app = prefs.getString("is_clientlinkt_app", "");

		Intent intent;

		if(client_login_require.equalsIgnoreCase("1")) {

			// When defaultEnabled is set or is_clientlinkt_app is "1", the chosen agent, office
			// and list are cleared too, so the sign-up screen starts with no agent selected.
			if(Endpoints.defaultEnabled || is_clientlinkt_app.equalsIgnoreCase("1")) {
				SharedPreferences.Editor editor2 = prefs.edit();	             
				editor2.putString("list_id", "");
				editor2.putString("agent_id", "");
				editor2.putString("agent_office_id", "");
				editor2.putString("agent_account_type","");       
				editor2.commit();		   
			}


			intent = new Intent(this,ClientSignUp.class);

		}
		else {
			intent = new Intent(this,tabActivity.class);
		}

		// NEW_TASK with CLEAR_TASK starts the target as the root of a fresh task and removes this
		// activity, so Back cannot return to the signed-in menu.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |   
				Intent.FLAG_ACTIVITY_CLEAR_TASK);


		startActivity(intent);    		        
	}


	/**
	 * Sets the list's height so every row fits without the list scrolling on its own. The Handler
	 * is bound to the calling thread's looper, so this has to be called from the UI thread.
	 */
	public void adjustMenuHeight() {



		Handler myHandler = new Handler();

		// Size the list to show every row: 50dp per row plus a 1dp divider
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {

				Resources r = getResources();

				int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						50, r.getDisplayMetrics());	    	 	       

				int px2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 
						1, r.getDisplayMetrics());	    	 	       

				// Uses the row count at run time. 14 rows at density 2.0 give 100 * 14 + 2 * 14 =
				// 1428 px.
				int finalHeight = px  * menuItems.size() + px2 * menuItems.size();         	       

				ViewGroup.LayoutParams params = menuList.getLayoutParams();
				params.height = finalHeight;
				menuList.setLayoutParams(params);

			}
		}, 100);

		// Runs immediately, before the delayed resize.
		apiHelper.runGarbageCollection();


	}


	/**
	 * Request code 9; the new screen slides in from the bottom while this one stays in place.
	 */
	public void openPendingInvites() {

		Intent intent = new Intent(SettingsActivity.this,PendingInvites.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,9);

		overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);

	}
	public void openWeeklySchedule() {

		Intent intent = new Intent(SettingsActivity.this,WeeklySchedule.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,8);

	}
	/**
	 * My Account opens the signed-in user's own record as an admin profile, using the stored
	 * office_id instead of a picked office.
	 */
	public void openAgentProfile() {

		final SharedPreferences pref = getSharedPreferences("MyPrefsFile",
				Context.MODE_PRIVATE);   		

		Intent intent = new Intent(SettingsActivity.this,AgentProfileEdit.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("vendor_id", pref.getString("user_id", ""));
		intent.putExtra("office_id", pref.getString("office_id", ""));
		intent.putExtra("officeProfile", "0");
		intent.putExtra("adminProfile", "1");
		startActivityForResult(intent,1);		

		overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);



	}

	/**
	 * Office Admin always goes through the picker, with flag "1".
	 */
	public void openOfficeAdmin() {    		
		showOfficeDialog("1");
	}

	/**
	 * Passes weeklyPost "1" to the social connection screen; request code 4.
	 */
	public void openManageSocial() {    		
		Intent intent = new Intent(SettingsActivity.this,ConnectSocial.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("weeklyPost", "1");
		startActivityForResult(intent,4);		
	}

	/**
	 * Clients open ClientProfile. For other accounts, type "10" goes to the office picker, "7" or
	 * "11" opens AgentProfileEdit as an office profile, and any other type opens it with both
	 * profile flags "0".
	 */
	public void openProfile() {

		final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		Intent intent;

		if(prefs.getString("account_type", "").equalsIgnoreCase("client")) {    			    

			intent = new Intent(SettingsActivity.this,ClientProfile.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("vendor_id", prefs.getString("user_id", ""));  


		}
		else {
			if(prefs.getString("account_type_id", "").equalsIgnoreCase("10")) {

				showOfficeDialog("0");

				// The picker starts the profile screen itself, and intent is never assigned on
				// this branch, so control must leave here.
				return;

			}
			else if(prefs.getString("account_type_id", "").equalsIgnoreCase("7")||prefs.getString("account_type_id", "").equalsIgnoreCase("11")) {

				intent = new Intent(SettingsActivity.this,AgentProfileEdit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("vendor_id", prefs.getString("user_id", ""));
				intent.putExtra("office_id", prefs.getString("office_id", ""));
				intent.putExtra("officeProfile", "1");
				intent.putExtra("adminProfile", "0");
			}
			else {

				intent = new Intent(SettingsActivity.this,AgentProfileEdit.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("vendor_id", prefs.getString("user_id", ""));
				intent.putExtra("office_id", prefs.getString("office_id", ""));
				intent.putExtra("officeProfile", "0");
				intent.putExtra("adminProfile", "0");
			}

		}		
		startActivityForResult(intent,1);		

		overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
	}


	/**
	 * Clients open the login screen in its reset view ("viewShowing" "3"). Other accounts send the
	 * reset request directly, but only when isOnlineOrAlert reports a connection.
	 */
	public void openResetPassword() {  

		final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		if(prefs.getString("account_type", "").equalsIgnoreCase("client")) {
			Intent intent = new Intent(SettingsActivity.this,UserLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("viewShowing", "3");
			startActivityForResult(intent,1);
		}
		else {            
			if(apiHelper.isOnlineOrAlert()) {
				new ResetPasswordTask().execute();
			}
		}
	}

	/**
	 * Opens the help page in whatever app handles web links; request code 5.
	 */
	public void openSupport() { 

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("http://support.example/hc/en-us/categories/200289820-Help"));
		startActivityForResult(intent, 5);  
	}

	/**
	 * logout runs only from the positive button; Cancel or dismissing the dialog leaves everything
	 * as it was.
	 */
	public void confirmLogout() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Are you sure you want to log out?");
		builder.setCancelable(true);
		builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

			}
		});
		builder.setPositiveButton("Log out", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				logout();
			}
		});
		AlertDialog dialog = builder.create();

		dialog.show();

	}

	/**
	 * Shown only in the signed-out menu; request code 1.
	 */
	public void openLogin() { 
		Intent intent = new Intent(SettingsActivity.this,UserLogin.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,1);
	}

	/**
	 * Every return from a launched screen rebuilds the menu, whatever the request or result code,
	 * so preference changes made there appear here. The codes appear only in the log.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {    	    
		super.onActivityResult(requestCode, resultCode, data);      

		apiHelper.runGarbageCollection();    	

		Logger.logInfo("onActivityResult","resultCode " + resultCode + " requestCode " + requestCode);

		refreshMenu();
	}	


	/**
	 * The order matters: apiHelper must exist before tracking and refreshMenu, the database
	 * instance before getInstance, the office dialog before any picker, and menuList before
	 * buildMenu runs inside refreshMenu.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);		

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);   
		setContentView(R.layout.options_layout); 

		apiHelper = new ActivityTracker(SettingsActivity.this);

		apiHelper.runGarbageCollection();

		ResultsDatabase.initializeInstance(new ClientDbHelper(this));

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		String primary_color = prefs.getString("primary_color","");

		RelativeLayout topBar = (RelativeLayout)findViewById(R.id.top_bar);
		// primary_color must be a color string Color.parseColor accepts, such as "#RRGGBB";
		// parseColor throws IllegalArgumentException otherwise, including on the empty default.
		topBar.setBackgroundColor(Color.parseColor(primary_color));


		menuList = (ListView)findViewById(R.id.listOptions);
		menuList.setFocusable(false);

		officeDialog = new Dialog(this);
		officeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);    		
		officeDialog.setContentView(R.layout.multi_section_dialog);
		// Opening and closing the picker use the DialogAnimation style.
		officeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		officeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));    		        
		officeDialog.setCanceledOnTouchOutside(true);

		officeList = (ListView)officeDialog.findViewById(R.id.listItems);


		// Record the menu screen view
		String userId = prefs.getString("user_id", "");	    	
		String appUserId = prefs.getString("id", "");
		apiHelper.trackUserActivity(userId, appUserId, "app_general", "View Menu Screen", "");

		profileEditable = ResultsDatabase.getInstance().getProfileEditable(Endpoints.appId);

		// Runs only when signed in and alongside refreshMenu; the name and email it saves are used
		// by the next menu rebuild.
		if(prefs.getString("user_email", "")!= null && prefs.getString("user_email", "").length() > 0 ) {    	
			new VendorInfoTask().execute();
		}

		refreshMenu();



	}

	/**
	 * Only logs; the menu is refreshed from onActivityResult, not here.
	 */
	@Override
	public void onResume() {  	    	

		super.onResume();

		Logger.logInfo("onResume","in settings screen");


	}


	/**
	 * Request code 6.
	 */
	public void openNotifications() {
		Intent intent = new Intent(SettingsActivity.this,Notification.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,6);
	}

	/**
	 * Request code 7.
	 */
	public void openPromoteApp() {
		Intent intent = new Intent(SettingsActivity.this,PromoteApp.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,7);
	}

	/**
	 * Request code 10.
	 */
	public void openProviders() {
		Intent intent = new Intent(SettingsActivity.this,Providers.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent,10);
	}



	/**
	 * Posts the stored email and ids to the forgot-password endpoint. The body is kept in
	 * responseBody because doInBackground returns null. A status of "1" shows the server's
	 * message, and any other status shows a fixed invalid-email message. On a network failure the
	 * body stays empty and no alert appears.
	 */
	class ResetPasswordTask extends AsyncTask< String, Void, String > {

		String responseBody = "";

		@Override
		protected String doInBackground(String... theParameters) {
			// Set up HTTP post

			// Create a new HttpClient and Post Header


			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.forgotPassword);

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				nameValuePairs.add(new BasicNameValuePair("email", prefs.getString("user_email", "")));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId)); 

				Logger.logInfo("nameValuePairs",""+ nameValuePairs);



				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				Logger.logError("SENCIDE","Execute HTTP Post Request");



				HttpResponse response = httpclient.execute(httppost);

				// get text response

				responseBody =apiHelper.readStream(response.getEntity().getContent()).toString();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 

			return null;
		}

		@Override
		protected void onPostExecute(String theResponse) {


			// The result is shown only while the progress dialog is still up; if the user
			// cancelled it, the alert is skipped.
			if(resetDialog != null && resetDialog.isShowing()) {        
				try {
					if(responseBody != null) {
						if(responseBody.length() > 0) {

							JSONObject JsonObj = new JSONObject(responseBody);

							Logger.logInfo("JsonObj==",""+ JsonObj);
							// A missing status or message key throws JSONException, and no alert
							// is shown.
							String status = JsonObj.getString("status");

							AlertDialog dialog;

							if(status.equalsIgnoreCase("1")) {  
								AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
								builder.setMessage(JsonObj.getString("message"));
								builder.setCancelable(true);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {	        	            	
									}
								});
								dialog = builder.create();

							}
							else {
								AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
								builder.setMessage("The email address you entered is not valid. Please try again.");
								builder.setCancelable(true);
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {	        	            	
									}
								});
								dialog = builder.create();

							}

							dialog.show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			resetDialog.dismiss();

			super.onPostExecute(theResponse);
		}

		@Override
		protected void onPreExecute() {

			// A new progress dialog is created for each run and stored in the field that
			// onPostExecute checks.
			resetDialog = new ProgressDialog(SettingsActivity.this, ProgressDialog.THEME_TRADITIONAL);
			resetDialog.setMessage("Please Wait");
			resetDialog.setCancelable(true);
			resetDialog.show();

			super.onPreExecute();
		}
	}

	/**
	 * Loads the user's offices, appends them to officeRecords, and shows the picker with the same
	 * adapter setup as showOfficeDialog. profileFlag is carried over from showOfficeDialog to the
	 * adapter.
	 */
	class OfficeLoadTask extends AsyncTask< String, Void, String > {

		String responseBody = "";

		String profileFlag = "0";

		public OfficeLoadTask(String officeProfile) {		
			profileFlag = officeProfile;			
		}


		@Override
		protected String doInBackground(String... theParameters) {
			// Set up HTTP post

			// Create a new HttpClient and Post Header

			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.listOffice);



			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("vendor_id", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));    							
				nameValuePairs.add(new BasicNameValuePair("account_type", prefs.getString("account_type", "")));  				     				

				Logger.logInfo("nameValuePairs",""+ nameValuePairs);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpclient.execute(httppost);

				// get text response

				responseBody =apiHelper.readStream(response.getEntity().getContent()).toString();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 

			return null;
		}

		@Override
		protected void onPostExecute(String theResponse) {

			// Parsing, showing the picker and dismissing the progress dialog all happen inside
			// this check, so after a cancel nothing further is done.
			if(officeLoadDialog != null && officeLoadDialog.isShowing()) {        
				try {
					if(responseBody != null) {
						if(responseBody.length() > 0) {

							JSONObject JsonObj = new JSONObject(responseBody);

							Logger.logInfo("JsonObj==",""+ JsonObj);
							String status = JsonObj.getString("status");

							if(status.equalsIgnoreCase("1")) {


								// Each office must carry all five keys. A missing key throws
								// partway through the loop, keeping the offices already appended,
								// and the picker is not shown.
								JSONArray officeObj = JsonObj.getJSONArray("office");

								String id;
								String account_type;
								String office_name;
								String user_id;
								String list_id;

								for(int i = 0; i < officeObj.length(); i++) {

									JSONObject jsonObject = null;
									jsonObject = officeObj.getJSONObject(i);


									id = jsonObject.getString("id");	
									account_type = jsonObject.getString("account_type");

									office_name = jsonObject.getString("office_name");
									user_id = jsonObject.getString("user_id");	
									list_id = jsonObject.getString("list_id");

									HashMap<String, String> record=new HashMap<String, String>();  

									// The server's "id" is stored under office_id, the key the
									// picker's click handler reads.
									record.put("office_id", id);
									record.put("account_type", account_type);									
									record.put("office_name", office_name);
									record.put("user_id", user_id);									
									record.put("list_id", list_id);

									// Appends rather than replaces; showOfficeDialog starts this
									// task only while officeRecords is empty.
									officeRecords.add(record);

								} 

								// Defaults the selection to the first office once any list has
								// loaded.
								if(selectedOffice < 0) {
									selectedOffice = 0;
								}

								DialogListAdapter dAdapter = new DialogListAdapter(profileFlag);

								dAdapter.addSection("Select an Office"," "); 

								for(int i = 0; i < officeRecords.size(); i++) {		         
									dAdapter.addItem(officeRecords.get(i).get("office_name"));		         	
								} 

								officeList.setAdapter(dAdapter);

								officeList.setDivider(null);
								officeList.setDividerHeight(0);

								officeDialog.show();

							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				officeLoadDialog.dismiss();

				super.onPostExecute(theResponse);

			}

		}

		@Override
		protected void onPreExecute() {

			officeLoadDialog = new ProgressDialog(SettingsActivity.this, ProgressDialog.THEME_TRADITIONAL);
			officeLoadDialog.setMessage("Please Wait");
			officeLoadDialog.setCancelable(true);
			officeLoadDialog.show();

			super.onPreExecute();

		}
	}

	/**
	 * Fetches the signed-in user's profile. Status "0" keeps the server's code and message; status
	 * "1" saves the first name, full name and email to preferences and may lower profileEditable.
	 * onPostExecute logs the user out when the status is not "1" and the code is "2".
	 */
	class VendorInfoTask extends AsyncTask< String, Void, String > {

		String status = "";
		String message = "";
		String code = "";
		@Override
		protected String doInBackground(String... theParameters) {
			// Set up HTTP post

			// Create a new HttpClient and Post Header

			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.profileView);

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

				nameValuePairs.add(new BasicNameValuePair("vendor_id", prefs.getString("user_id", "")));
				// app_id is read from preferences here, whereas the other requests send
				// Endpoints.appId.
				nameValuePairs.add(new BasicNameValuePair("app_id", prefs.getString("app_id", "")));    							
				// view_office "0" with a blank office_id asks for the user's own profile instead
				// of an office.
				nameValuePairs.add(new BasicNameValuePair("view_office", "0")); 
				nameValuePairs.add(new BasicNameValuePair("accountType", prefs.getString("account_type", "")));

				nameValuePairs.add(new BasicNameValuePair("office_id","")); 

				Logger.logInfo("nameValuePairs",""+ nameValuePairs);

				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				Logger.logError("SENCIDE","Execute HTTP Post Request");



				HttpResponse response = httpclient.execute(httppost);

				// get text response

				String responseBody =apiHelper.readStream(response.getEntity().getContent()).toString();

				Logger.logInfo("ResponserFromServer==",""+ responseBody);
				if(responseBody != null) {
					try {
						if(responseBody.length() > 0) {

							JSONObject JsonObj = new JSONObject(responseBody);


							// the "status" field holds a nested JSON object with its own "status"
							String multipleRe = JsonObj.getString("status");
							JSONObject resHeader = new JSONObject(multipleRe);

							status = resHeader.getString("status");		        


							if(status.equalsIgnoreCase("0")) {

								// code and message are read from the top-level object, not from
								// the nested status object.
								code = JsonObj.getString("code");
								message = JsonObj.getString("message");

							} 
							else if(status.equalsIgnoreCase("1")) {

								JSONObject vendorObj = JsonObj.getJSONObject("vendor");    



								String firstname = vendorObj.getString("firstname");
								String fullname = vendorObj.getString("fullname");
								String email = vendorObj.getString("email");
								String profile_editable = vendorObj.getString("profile_editable");

								// Only "0" is written; any other value leaves the database value
								// in place.
								if(profile_editable.equalsIgnoreCase("0"))
									profileEditable = "0";


								final SharedPreferences pref = getSharedPreferences("MyPrefsFile",
										Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = pref.edit();
								editor.putString("fullname", fullname);
								editor.putString("firstname", firstname);
								editor.putString("user_email", email);
								editor.commit();


							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}        	          


			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} 

			return null;
		}

		@Override
		protected void onPostExecute(String theResponse) {


			// After a network failure status and code stay "", so no alert appears.
			if(!status.equalsIgnoreCase("1")) {
				if(code.equalsIgnoreCase("2")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
					builder.setMessage(message);
					// The alert cannot be dismissed without pressing OK, and OK always logs out.
					builder.setCancelable(false);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {	        	            			   	            	
							dialog.cancel();
							logout();

						}
					});

					AlertDialog dialog = builder.create();
					dialog.show();
				}    			
			}    		

			super.onPostExecute(theResponse);

		}

		@Override
		protected void onPreExecute() {

			// No progress dialog is shown; the request runs silently.
			super.onPreExecute();

		}
	}



}
