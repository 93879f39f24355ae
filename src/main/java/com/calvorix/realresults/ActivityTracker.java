/*
 * Gathers the helpers an Activity needs for provider lists, opening profiles and reporting usage.
 * Everything hangs off the Activity passed to the constructor, which supplies the
 * SharedPreferences file "MyPrefsFile", system services, and the context for intents and dialogs.
 * Provider lists come from the ResultsDatabase singleton as flat lists in which a header row
 * (is_provider "0") carrying list and sharing details precedes that list's provider rows;
 * filterProviders and openAgentProfile rely on that layout. Activity reports are posted on
 * background threads, fall back to the local database when offline or when the reply has no
 * status, and are later flushed through LongInternetService. The fetch methods post stored user
 * ids and write the server's answers back into the same preferences.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.norlator.config.Endpoints;

public class ActivityTracker {

	/**
	 * Context for every preference read, system-service lookup, intent, dialog and database init
	 * in the instance methods; the static badge helpers take their own Context instead.
	 */
	Activity activity;
	public ActivityTracker(Activity _activity)
	{
		activity=_activity;
	}
	
	/**
	 * Asks the PackageManager for every MAIN/LAUNCHER activity and returns the class name of the
	 * first whose package equals this app's package, ignoring case; returns null when this app has
	 * no launcher activity. The result feeds setBadgeCount.
	 */
	public static String getLauncherActivityName(Context context) {
	    PackageManager pm = context.getPackageManager();
	    Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_LAUNCHER);

	    for (ResolveInfo info : pm.queryIntentActivities(intent, 0)) {

	        if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
	            return info.activityInfo.name; 
	        }
	    }
	    return null;    
	}
	
	/**
	 * Broadcasts the badge count for this app's launcher icon with the package and launcher class
	 * as extras, so a listening launcher can find the icon. Without a launcher class there is
	 * nothing to address, so it returns without broadcasting. trackUserActivity calls it with 0 to
	 * clear the badge.
	 */
	public static void setBadgeCount(Context context, int count) {
	    String launcherClassName = getLauncherActivityName(context);
	    if (launcherClassName == null) {
	        return;
	    }
	    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
	    intent.putExtra("badge_count", count);
	    intent.putExtra("badge_count_package_name", context.getPackageName());
	    intent.putExtra("badge_count_class_name", launcherClassName);
	    context.sendBroadcast(intent);
	}
	
	/**
	 * Concatenates the lines with no separator, so lines "a" and "b" come back as "ab"; callers
	 * parse the result as a single JSON text. An IOException is printed and whatever was read
	 * before it is returned.
	 */
	public StringBuilder readStream(InputStream in) {
        BufferedReader reader = null;
        StringBuilder builder = new StringBuilder();
        reader = new BufferedReader(new InputStreamReader(in));
           
        try 
        {
            String line = "";
			while ((line = reader.readLine()) != null) 
            {
            	builder.append(line);
            }
    	}
        catch (IOException e) 
        {
			e.printStackTrace();
		}
        
		return builder;
    }
	
	/**
	 * Builds the flat list for every list the vendor has: for each row from getLists it searches
	 * that list's providers with the filter text and, only if at least one matches, appends a
	 * header row followed by the matching provider rows. Lists with no matches add nothing, so an
	 * empty result means no provider matched in any list.
	 */
	public ArrayList<HashMap<String, String>> loadListProviders(final String vendor_id, String filter_text)
	{
		long start = System.currentTimeMillis();
		ArrayList<HashMap<String, String>> theReturn = new ArrayList<HashMap<String, String>>();
		
		ResultsDatabase db = ResultsDatabase.getInstance();
		
		ArrayList<HashMap<String, String>> dbset = db.getLists(vendor_id);
		
		for (int i=0; i<dbset.size(); i++)
		{
			String list_id = dbset.get(i).get("list_id");
			String _vendor_id = dbset.get(i).get("vendor_id");
			String list_name = dbset.get(i).get("list_name");
			String account_type = dbset.get(i).get("account_type");
			String office_id = dbset.get(i).get("office_id");
			
			// Searches with the row's own vendor_id, the same value written into the header,
			// rather than the vendor_id argument.
			ArrayList<HashMap<String, String>> results = db.searchProviders(_vendor_id, list_id, filter_text);
			if (results.size() > 0)
			{
				// The record's fullname and company are stored in the header as agentname and
				// agentcompany; openAgentProfile reads them back under those header keys.
				HashMap<String, String> sharing = db.fetchShareProviderMessage(_vendor_id);
				String share_provider_sms = sharing.get("share_provider_sms");
				String share_provider_email = sharing.get("share_provider_email");
				String agentname = sharing.get("fullname");
				String agentcompany = sharing.get("company");
				String enable_advertising = sharing.get("enable_advertising");
				
				HashMap<String, String> blank = new HashMap<String, String>();
				blank.put("is_provider", "0");
				blank.put("list_id", list_id);
				blank.put("list_name", list_name);
				blank.put("vendor_id", _vendor_id);
				blank.put("account_type", account_type);
				blank.put("office_id", office_id);
				blank.put("share_provider_sms", share_provider_sms);
				blank.put("share_provider_email", share_provider_email);
				blank.put("agentname", agentname);
				blank.put("agentcompany", agentcompany);
				blank.put("enable_advertising", enable_advertising);
				theReturn.add(blank);
				
				for (int xx=0; xx<results.size(); xx++)
				{
					theReturn.add(results.get(xx));
				}
			}
		}
		
		Long ms = System.currentTimeMillis() - start;
		
		// Elapsed milliseconds are logged with a "/ 1000 seconds" suffix rather than divided, e.g.
		// 250 ms prints "250.0 / 1000 seconds".
		Logger.logInfo("Time: ", ((double)ms) + " / 1000 seconds"); 
		
		return theReturn;
	}
	
	/**
	 * Same layout as loadListProviders for a single list: one header then the matching providers,
	 * or an empty list when nothing matches. The header's list name, account type and office id
	 * come from the JSON that getListDetails returns for the owner and list; vendor_id is used
	 * only for the provider search and the sharing details.
	 */
	public ArrayList<HashMap<String, String>> loadProviderDetails(final String owner_id, final String vendor_id, final String list_id, final String filter_text)
	{
		long start = System.currentTimeMillis();
		ArrayList<HashMap<String, String>> theReturn = new ArrayList<HashMap<String, String>>();
		
		ResultsDatabase db = ResultsDatabase.getInstance();
		
		ArrayList<HashMap<String, String>> results = db.searchProviders(vendor_id, list_id, filter_text);
		
		if (results.size() > 0)
		{
			HashMap<String, String> sharing = db.fetchShareProviderMessage(vendor_id);
			String share_provider_sms = sharing.get("share_provider_sms");
			String share_provider_email = sharing.get("share_provider_email");
			String agentname = sharing.get("fullname");
			String agentcompany = sharing.get("company");
			String enable_advertising = sharing.get("enable_advertising");
			
			String json_string = db.getListDetails(owner_id, list_id);
			String list_name = "";
			String _account_type = "";
			String office_id = "";
			// Any JSON failure leaves the remaining fields as empty strings: an unparseable reply
			// or missing "agents" array leaves all three empty, and a missing list_name reaches
			// the outer catch before account_type or office_id is read.
			try {
				JSONObject json = new JSONObject(json_string);
				JSONArray data = json.getJSONArray("agents");
				if (data.length() > 0)
				{
					// Only the first agent entry is read; further entries are ignored.
					JSONObject agent = data.getJSONObject(0);
					
					list_name = agent.getString("list_name");
					
					// office_id is only read when account_type was present
					try {
						_account_type = agent.getString("account_type");
						try {
							office_id = agent.getString("office_id");
						} catch (JSONException ee)
						{
							
						}
					} catch (JSONException ee)
					{
						
					}
				}
			} catch (JSONException eee)
			{
			
			}
			
			// The header is added even when the JSON gave nothing, so the matching providers still
			// get a header, with an empty list name.
			HashMap<String, String> blank = new HashMap<String, String>();
			blank.put("is_provider", "0");
			blank.put("list_id", list_id);
			blank.put("list_name", list_name);
			blank.put("vendor_id", vendor_id);
			blank.put("account_type", _account_type);
			blank.put("office_id", office_id);
			blank.put("share_provider_sms", share_provider_sms);
			blank.put("share_provider_email", share_provider_email);
			blank.put("agentname", agentname);
			blank.put("agentcompany", agentcompany);
			blank.put("enable_advertising", enable_advertising);
			theReturn.add(blank);
			
			for (int p=0; p<results.size(); p++)
			{
				theReturn.add(results.get(p));
			}
		}
		
		Long ms = System.currentTimeMillis() - start;
		
		Logger.logInfo("Time: ", ((double)ms) + " / 1000 seconds"); 
		
		return theReturn;
	}
	
	/**
	 * Keeps the provider rows (is_provider "1") whose name, company, subcategory, city, discount,
	 * discount title or description contains searchfor, placing the list's header before the first
	 * kept provider of each list. Fields are lowercased but searchfor is not, so callers pass
	 * lowercase text for a case-insensitive match; an empty searchfor keeps every provider. Each
	 * provider row needs all seven keys with non-null values, and every row needs list_id and
	 * is_provider, or a NullPointerException is thrown.
	 */
	public ArrayList<HashMap<String, String>> filterProviders(ArrayList<HashMap<String, String>> source, String searchfor)
	{
		
		ArrayList<HashMap<String, String>> final_result = new ArrayList<HashMap<String, String>>();
		
		for (int x=0; x<source.size(); x++)
		{
			if (source.get(x).get("is_provider").equalsIgnoreCase("1"))
			{
				String name = source.get(x).get("name").toLowerCase();
				String company = source.get(x).get("company").toLowerCase();
				String subcategory = source.get(x).get("subcategory").toLowerCase();
				String city = source.get(x).get("city").toLowerCase();
				
				String discount = source.get(x).get("discount").toLowerCase();
				String discount_title = source.get(x).get("discount_title").toLowerCase();
				String description = source.get(x).get("description").toLowerCase();
				
				if (name.contains(searchfor) || company.contains(searchfor) || subcategory.contains(searchfor) || city.contains(searchfor) || discount.contains(searchfor) || discount_title.contains(searchfor) || description.contains(searchfor))
				{
					String current_list = source.get(x).get("list_id");
					// add is true when final_result already holds a header row for current_list;
					// only while it stays false is a header copied in.
					Boolean add = false;
					
					for (int y=0; y<final_result.size(); y++)
					{
						String list_id = final_result.get(y).get("list_id");
						String is_provider = final_result.get(y).get("is_provider");
						
						if (list_id.equalsIgnoreCase(current_list) && is_provider.equalsIgnoreCase("0"))
						{
							add = true;
							break;
						}
					}
					if (add==false)
					{
						// Copies the first header in source with the same list id, so kept
						// providers from lists A, A, B give header A, provider, provider, header
						// B, provider. If source has no such header, the provider is added without
						// one.
						for (int y=0; y<source.size(); y++)
						{
							String list_id = source.get(y).get("list_id");
							String is_provider = source.get(y).get("is_provider");
							
							if (list_id.equalsIgnoreCase(current_list) && is_provider.equalsIgnoreCase("0"))
							{
								final_result.add(source.get(y));
								break;
							}
						}
					}
					
					final_result.add(source.get(x));
				}
			}
		}
			
		
		return final_result;
	}
	
	/**
	 * Opens the AgentProfile screen for the provider row at position, where all_entries uses the
	 * header-then-providers layout. It formats the provider's address into one line, finds the
	 * header of the provider's list for agent and sharing details, saves the agent ids to
	 * preferences, and then starts AgentProfile for a result. Missing address parts must be empty
	 * strings, not null, since length() is called on each.
	 */
	public void openAgentProfile(int position, ArrayList<HashMap<String, String>> all_entries, String enable_advertising)
	{
		HashMap<String, String> blank = all_entries.get(position);
		final String address = blank.get("address");
		final String city = blank.get("city");
		final String state = blank.get("state");
		final String country = blank.get("country");
		final String zip = blank.get("zip");
		
		// Joins the non-empty parts with ", " and then strips a trailing ", ". Example: address "5
		// Oak Rd", state "TX" and the rest empty give "5 Oak Rd, TX, ", trimmed to "5 Oak Rd, TX";
		// with a zip the zip ends the string and nothing is stripped.
		String _address = "";
		if (address.length() > 0)
		{
			_address+=address+", ";
		}
		if (city.length() > 0)
		{
			_address+=city+", ";
		}
		if (state.length() > 0)
		{
			_address+=state+", ";
		}
		if (country.length() > 0)
		{
			_address+=country+", ";
		}
		if (zip.length() > 0)
		{
			_address+=zip;
		}
		if (_address.length()>2 && _address.substring(_address.length()-2, _address.length()).equalsIgnoreCase(", "))
		{
			_address = _address.substring(0, _address.length()-2);
		}
			
		final String latitude = blank.get("latitude");
		final String longitude = blank.get("longitude");
			
		// The provider row's own "id" key, sent as the "id" extra; the "vendor_id" extra below is
		// sent empty.
		final String vendor_id = blank.get("id");
			
		final String company = blank.get("company");
		final String fullname = blank.get("name");
			
		final String category = blank.get("subcategory");
		final String phone = blank.get("phone");
		final String website = blank.get("website");
		final String email = blank.get("email");
		final String description = blank.get("description");
		final String discount = blank.get("discount");
			
		final String discount_on = blank.get("discount_on");
		final String discount_title = blank.get("discount_title");
		final String ad = blank.get("ad");
		final String header_color = blank.get("header_color");
		final String show_map = blank.get("show_map");
		final String show_address = blank.get("show_address");
		final String list_id = blank.get("list_id");
			
		String share_provider_sms = "";
		String share_provider_email = "";
		String agentcompany = "";
		String agent_id = "";
		String account_type = "";
		String agentname = "";
		String office_id = "";
			
		// Scans for the header of the provider's list; the first match wins, and with none the
		// agent and sharing fields stay empty strings and are stored and sent as such.
		for (int i=0; i<all_entries.size(); i++)
		{
			String listid = all_entries.get(i).get("list_id");
			String is_provider = all_entries.get(i).get("is_provider");
				
			if (listid.equalsIgnoreCase(list_id) && is_provider.equalsIgnoreCase("0"))
			{
				agentname = all_entries.get(i).get("agentname");
				agentcompany = all_entries.get(i).get("agentcompany");
				share_provider_sms = all_entries.get(i).get("share_provider_sms");
				share_provider_email = all_entries.get(i).get("share_provider_email");
				agent_id = all_entries.get(i).get("vendor_id");
				office_id = all_entries.get(i).get("office_id");
				account_type = all_entries.get(i).get("account_type");
				break;
			}
		}
			
		//save to share preference
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		// commit() writes synchronously, so agent_id, list_id, agent_office_id and
		// agent_account_type are on disk before the intent is sent.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("agent_id", agent_id);
		editor.putString("list_id", list_id);
		editor.putString("agent_office_id", office_id);
		editor.putString("agent_account_type", account_type);
		editor.commit();
			
		Intent agentProfile = new Intent(activity, AgentProfile.class);
		agentProfile.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		agentProfile.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
		agentProfile.putExtra("id", vendor_id);
		agentProfile.putExtra("editable", "0");
		agentProfile.putExtra("vendor_id", "");
		agentProfile.putExtra("show_name", "1");
		agentProfile.putExtra("share_provider_sms", share_provider_sms);
		agentProfile.putExtra("share_provider_email", share_provider_email);
		agentProfile.putExtra("account_type", "");
		
		agentProfile.putExtra("company", company);
		agentProfile.putExtra("fullname", fullname);
			
		agentProfile.putExtra("subcategory_id", "");
		agentProfile.putExtra("category", category);
		agentProfile.putExtra("givereward", "");
		agentProfile.putExtra("getreward", "");
		agentProfile.putExtra("programtype", "");
		agentProfile.putExtra("isPro", "");
			
		// The address goes out pre-formatted as "location", while the separate address, city,
		// state, country and zip extras are sent empty.
		agentProfile.putExtra("location", _address);
			
		agentProfile.putExtra("address", "");
		agentProfile.putExtra("zip", "");
		agentProfile.putExtra("city", "");
		agentProfile.putExtra("state", "");
		agentProfile.putExtra("state_id", "");
		agentProfile.putExtra("country", "");
		agentProfile.putExtra("country_id", "");
			
		agentProfile.putExtra("latitude", latitude);
		agentProfile.putExtra("longitude", longitude);
			
		agentProfile.putExtra("phone", phone);
		agentProfile.putExtra("secondary_phone", "");
			
		agentProfile.putExtra("website", website);
		agentProfile.putExtra("email", email);
		agentProfile.putExtra("description", description);
		agentProfile.putExtra("discount", discount);
			
		agentProfile.putExtra("discount_on", discount_on);
		agentProfile.putExtra("discount_title", discount_title);
		agentProfile.putExtra("ad", ad);
		agentProfile.putExtra("header_color", header_color);
		agentProfile.putExtra("enable_advertising", enable_advertising);
		agentProfile.putExtra("show_map", show_map);
		agentProfile.putExtra("show_address", show_address);
		agentProfile.putExtra("is_user_provider", "0");
		agentProfile.putExtra("lock", "0");
		agentProfile.putExtra("show", "0");
		agentProfile.putExtra("is_market_place", "0");
		agentProfile.putExtra("list_id", list_id);
		agentProfile.putExtra("user_latitude", "");
		agentProfile.putExtra("user_longitude", "");
		agentProfile.putExtra("business_list", "");
		agentProfile.putExtra("provider_category_id_string", "");
		agentProfile.putExtra("provider_category_string", "");
		agentProfile.putExtra("agentProfile", false);
		agentProfile.putExtra("selected", true);
			
		agentProfile.putExtra("agentname", agentname);
		agentProfile.putExtra("agentcompany", agentcompany);
			
	    // Request code 7 identifies this launch when the result returns to the activity's
	    // onActivityResult.
	    activity.startActivityForResult(agentProfile, 7);
	}
	
	/**
	 * Asks the server to send an email for the given vendor. Connectivity is checked once on the
	 * calling thread; the POST then runs on a new thread with the app id, the stored "id" and
	 * "user_id" preferences and the vendor id, and the reply is only logged. Nothing is queued
	 * when offline or retried on failure.
	 */
	public void sendEmailRequest(final String vendor_id)
	{
		if (isNetworkConnected())
		{
			Thread thread = new Thread(new Runnable()
			{
			    @Override
			    public void run() 
			    {
			    	DefaultHttpClient httpclient = HttpClientFactory.createClient();
					
					HttpPost httppost = new HttpPost(Endpoints.sendEmail);
					try
					{
						SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
						
						List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
						nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
						
						nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
						nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
						nameValuePairs.add(new BasicNameValuePair("vendor_id", vendor_id));
						
						Logger.logInfo("nameValuePairs", ""+nameValuePairs);
						
						httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
					
						HttpResponse response = httpclient.execute(httppost);
						StringBuilder builder = readStream(response.getEntity().getContent());
						
						Logger.logInfo("send email results ", builder.toString());
					} catch (ClientProtocolException e) 
					{
						e.printStackTrace();
					} catch (IOException e) 
					{
						e.printStackTrace();
					}
			    }
			});
			thread.start();
		}
	}
	/**
	 * Records one user activity. It first keeps a two-hour session by comparing now with
	 * "last_session_time" in preferences, then sends the record on a background thread or stores
	 * it in the database when it cannot be sent. It also reports a screen view to Google
	 * Analytics, starts the flushes of stored activities, and clears the app badge. The three
	 * threads start without waiting for one another, so their work can finish in any order.
	 */
	public void trackUserActivity(final String userIds, final String appUserId, final String activityType, final String url, final String dates)
	{
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		
		// The same pattern writes and parses last_session_time; it carries no zone, so it is read
		// in the device's default time zone.
		SimpleDateFormat targetFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		String lastSessionTimeString = settings.getString("last_session_time", "");
		
		Logger.logInfo("lastSessionTimeString", lastSessionTimeString);
		
		if (lastSessionTimeString!=null && lastSessionTimeString.length() > 0)
		{
			Date current = new Date();
			try {
				Date lastSessionTime = targetFormat.parse(lastSessionTimeString);
				
				// Milliseconds since the last session start, compared with 1000*60*60*2 =
				// 7,200,000 ms (two hours). Example: a last time of 09:00 and now 11:30 gives
				// 9,000,000 ms, which starts a new session.
				long distance = current.getTime() - lastSessionTime.getTime();
				
				//session timeout = 2 hours, 
				
				if (distance > 1000 * 60 * 60 * 2)
				{
					Logger.logInfo("Session","expire");
					//send create session record
					Date newCurrent = new Date();
					// The new time is stored before the recursive call, so that call sees a
					// session younger than two hours and does not recurse again; it only sends the
					// create_session record. Its threads start before this call's own threads,
					// though completion order is not fixed.
					String sessionTime = targetFormat.format(newCurrent);
					
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("last_session_time", sessionTime);
					editor.commit();
					
					trackUserActivity(userIds, appUserId, "create_session", url, dates);
					//send the regular activity records
				} else
				{
					Logger.logInfo("Session","still active");
				}
			} catch (ParseException e) {

				// An unparseable stored time is only logged: the session is not renewed, and the
				// activity is still sent below.
				Logger.logInfo("error", "ParseException "+e.getMessage());
			}
		} else 
		{
			// No stored time means no session yet, which is handled like an expired one.
			Logger.logInfo("Session","expire");
			Date newCurrent = new Date();
			String sessionTime = targetFormat.format(newCurrent);
			
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("last_session_time", sessionTime);
			editor.commit();
			
			trackUserActivity(userIds, appUserId, "create_session", url, dates);
		}
		
		Thread thread = new Thread(new Runnable()
		{
		    @Override
		    public void run() 
		    {
		    	if (isNetworkConnected())
				{
					// sendActivityRecords blocks on the HTTP call, which is why it runs inside
					// this thread. An empty return covers both a failed request and a reply
					// without a status; either way the record is stored for a later flush. A
					// non-empty status counts as delivered whatever its value.
					String success = sendActivityRecords(userIds, appUserId, activityType, url, dates);
					
					Logger.logInfo("send activity: ", "send user activity success="+success);
					
					if (success!=null && success.length() > 0)
					{
						Logger.logInfo("send activity: ", "success is not empty");
					} else
					{
						Logger.logInfo("send activity: ", "success is empty");
						
						ResultsDatabase db = ResultsDatabase.getInstance();
						Boolean re = db.saveUserActivity(userIds, appUserId, activityType, url);
						Logger.logInfo("db message: ", "insert user activity success="+re);
						
						db.init(activity);
					}
				} else
				{
					ResultsDatabase db = ResultsDatabase.getInstance();
					Boolean re = db.saveUserActivity(userIds, appUserId, activityType, url);
					Logger.logInfo("db message: ", "insert user activity success="+re);
					
					db.init(activity);
				}
		    }
		});
		thread.start();

		Thread thread1 = new Thread(new Runnable()
		{
		    @Override
		    public void run() 
		    {
		    	// Casts the application context to AnalyticsApplication for its tracker. The url
		    	// becomes the screen name, the user ids become "&uid", and four custom dimensions
		    	// are sent: 1 user ids, 2 app user id, 3 app id, 4 activity type.
		    	com.google.android.gms.analytics.Tracker t = ((AnalyticsApplication) AnalyticsApplication.getAppContext()).getTracker();

				t.setScreenName(url);
				t.set("&uid", userIds);
				t.setAppId(Endpoints.appId);
				t.send(new com.google.android.gms.analytics.HitBuilders.ScreenViewBuilder().setCustomDimension(1, userIds).setCustomDimension(2, appUserId).setCustomDimension(3, Endpoints.appId).setCustomDimension(4, activityType).build());
		    }
		});
		thread1.start();
		
		Thread thread2 = new Thread(new Runnable()
		{
		    @Override
		    public void run() 
		    {
				// Flushes stored share and then user activities; each re-checks connectivity and
				// starts LongInternetService only when something is stored.
				startShareActivityService();
				startUserActivityService();
		    }
		});
		thread2.start();
		
		// A stored badge count above zero is reset to 0 both in preferences and on the launcher
		// icon; the broadcast goes out before the commit, and a count of 0 leaves both untouched.
		int unread = settings.getInt("badgeNumber", 0);
		
		if (unread > 0)
		{
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("badgeNumber", 0);
			
			setBadgeCount(activity, 0);
			
			editor.commit();
		}
	}
	/**
	 * Share counterpart of trackUserActivity without session handling, analytics or flushes. On a
	 * background thread it posts the share record, and stores it with saveUserShareActivity when
	 * offline or when the reply gave no status.
	 */
	public void trackShareActivity(final String userIds, final String appUserId, final String preferredAgentIds, final String preferredAgentOfficeIds, final String listIds, final String activityType, final String serviceProviderIds, final String dates)
	{
		Thread thread = new Thread(new Runnable()
		{
		    @Override
		    public void run() 
		    {
		    	if (isNetworkConnected())
				{
					String success = sendShareActivityRecords(userIds, appUserId, preferredAgentIds, preferredAgentOfficeIds, listIds, activityType, serviceProviderIds, dates);
					
					Logger.logInfo("send share activity: ", "send user share activity success="+success);
					
					if (success!=null && success.length() > 0)
					{
						Logger.logInfo("send share activity: ", "success is not empty");
					} else
					{
						Logger.logInfo("send share activity: ", "success is empty");
						
						ResultsDatabase db = ResultsDatabase.getInstance();
						Boolean re = db.saveUserShareActivity(userIds, appUserId, preferredAgentIds, preferredAgentOfficeIds, listIds, activityType, serviceProviderIds);
						Logger.logInfo("db message: ", "insert user share activity success="+re);
						
						db.init(activity);
					}
				} else
				{
					ResultsDatabase db = ResultsDatabase.getInstance();
					Boolean re = db.saveUserShareActivity(userIds, appUserId, preferredAgentIds, preferredAgentOfficeIds, listIds, activityType, serviceProviderIds);
					Logger.logInfo("db message: ", "insert user share activity success="+re);
					
					db.init(activity);
				}
		    }
		});
		thread.start();
		
	}
	/**
	 * Returns whether an active network is connected and, when not, shows an "Ok" alert asking the
	 * user to check the connection before returning false. Because it shows a dialog it belongs on
	 * the main thread, unlike isNetworkConnected, which only checks.
	 */
	public boolean isOnlineOrAlert()
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		if (!(activeNetwork!=null && activeNetwork.isConnected()))
		{
			new AlertDialog.Builder(activity)
			 .setTitle("")
			 .setMessage("Please check your internet connection.")
			 .setNeutralButton("Ok", null)
			 .show();
			
			return false;
		}
		
		return true;
	}
	/**
	 * Posts the activity fields with the app id and a device description to the recordActivity
	 * endpoint and returns the reply's "status" string. It returns "" when the reply is empty, is
	 * not JSON, or lacks "status", or when the request throws a ClientProtocolException or
	 * IOException. It runs synchronously; the caller in this class invokes it from a background
	 * thread.
	 */
	public String sendActivityRecords(String userIds, String appUserId, String activities, String urls, String date)
	{
		Logger.logInfo("message", "start send record activities");
		
		DefaultHttpClient httpclient = HttpClientFactory.createClient();
		
		HttpPost httppost = new HttpPost(Endpoints.recordActivity);
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			
			NameValuePair device = null;
			
			String os = System.getProperty("os.name");
			// Devices reporting os.name "qnx" or brand "BlackBerry" are labelled "blackberry OS";
			// every other device is labelled "android OS", each followed by the release and model.
			if (!os.equalsIgnoreCase("qnx") && !Build.BRAND.equalsIgnoreCase("BlackBerry"))
			{
				device = new BasicNameValuePair("device", "android OS: " + Build.VERSION.RELEASE+", device: " + Build.MODEL);
			} else
			{
				device = new BasicNameValuePair("device","blackberry OS: " + Build.VERSION.RELEASE+", device: " + Build.MODEL);
			}
			
			nameValuePairs.add(device);
			
			nameValuePairs.add(new BasicNameValuePair("app_user_id", appUserId));
			
			nameValuePairs.add(new BasicNameValuePair("userIds", userIds));
			nameValuePairs.add(new BasicNameValuePair("activities", activities));
			nameValuePairs.add(new BasicNameValuePair("urls", urls));
			nameValuePairs.add(new BasicNameValuePair("dates", date));
			
			Logger.logInfo("nameValuePairs", ""+nameValuePairs);
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			HttpResponse response = httpclient.execute(httppost);
			StringBuilder builder = readStream(response.getEntity().getContent());
			String result = builder.toString();
			Logger.logInfo("send record activities ", result);
				
			if (result!=null && result.length() > 0)
			{
				try {
					JSONObject objects = new JSONObject(result);
					String status = objects.getString("status");
					
					return status;
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e)
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Share version of sendActivityRecords: posts to recordShareActivity with the agent, office,
	 * list and service provider ids and no device field, and returns "status" or "" under the same
	 * rules.
	 */
	public String sendShareActivityRecords(String userIds, String appUserId, String preferredAgentIds, String preferredAgentOfficeIds, String listIds, String activityType, String serviceProviderIds, String dates)
	{
		Logger.logInfo("message", "start send record share activities");
		
		DefaultHttpClient httpclient = HttpClientFactory.createClient();
		
		HttpPost httppost = new HttpPost(Endpoints.recordShareActivity);
		try
		{
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			nameValuePairs.add(new BasicNameValuePair("app_user_id", appUserId));
			
			nameValuePairs.add(new BasicNameValuePair("userIds", userIds));
			nameValuePairs.add(new BasicNameValuePair("activities", activityType));
			nameValuePairs.add(new BasicNameValuePair("preferred_agent_ids", preferredAgentIds));
			nameValuePairs.add(new BasicNameValuePair("preferred_agent_office_ids", preferredAgentOfficeIds));
			nameValuePairs.add(new BasicNameValuePair("list_ids", listIds));
			nameValuePairs.add(new BasicNameValuePair("service_provider_ids", serviceProviderIds));
			nameValuePairs.add(new BasicNameValuePair("dates", dates));
			
			Logger.logInfo("nameValuePairs", ""+nameValuePairs);
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
		
			HttpResponse response = httpclient.execute(httppost);
			StringBuilder builder = readStream(response.getEntity().getContent());
			String result = builder.toString();
			Logger.logInfo("send record share activities ", result);
				
			if (result!=null && result.length() > 0)
			{
				try {
					JSONObject objects = new JSONObject(result);
					String status = objects.getString("status");
					
					return status;
				} catch (JSONException e) 
				{
					e.printStackTrace();
				}
			}
			
		} catch (ClientProtocolException e)
		{
			e.printStackTrace();
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
		
		return "";
	}
	
	/**
	 * Check without UI, used by the background paths; a null active network counts as offline.
	 */
	public boolean isNetworkConnected()
	{
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
		return (activeNetwork!=null && activeNetwork.isConnected());
	}
	
	/**
	 * System.gc and Runtime.gc only request a collection; repeating them gives the runtime more
	 * chances but does not force one.
	 */
	public void runGarbageCollection()
	{
		System.gc();
		Runtime.getRuntime().gc();
		System.gc();
		Runtime.getRuntime().gc();
	}
	
	/**
	 * Reads the stored user activities from the database and, when their activities string is not
	 * blank, hands them to LongInternetService with isUserActivity "1"; nothing is read or sent
	 * when offline. The map must hold a non-null "activities" entry, since trim() is called on it.
	 */
	public void startUserActivityService()
	{
		//start service to send the stored user activities
		if (isNetworkConnected())
		{
			ResultsDatabase db = ResultsDatabase.getInstance();
			HashMap<String, String> returnMap = db.fetchUserActivities();
			
			Logger.logInfo("returnMap", ""+returnMap);
			
			String users = returnMap.get("userIds");
			String activities = returnMap.get("activities");
			String urls = returnMap.get("urls");
			String dates = returnMap.get("dates");
			String app_user_id = returnMap.get("app_user_id");
			
			Logger.logInfo("send parameters", "users="+users+", activities="+activities+", urls="+urls+", dates="+dates);
			
			if (activities.trim().length() > 0)
			{
				Intent intent = new Intent(activity, LongInternetService.class);
				intent.putExtra("userIds", users);
				intent.putExtra("activities", activities);
				intent.putExtra("urls", urls);
				intent.putExtra("dates", dates);
				intent.putExtra("app_user_id", app_user_id);
				intent.putExtra("isUserActivity", "1");
				activity.startService(intent);
			}
		}
	}
	
	/**
	 * Same as startUserActivityService for stored share activities, using fetchUserShareActivity
	 * and marking the intent with isUserActivity "0".
	 */
	public void startShareActivityService()
	{
		//start service to send the stored share activities
		if (isNetworkConnected())
		{
			ResultsDatabase db = ResultsDatabase.getInstance();
			HashMap<String, String> shareMap = db.fetchUserShareActivity();
			
			Logger.logInfo("returnMap", ""+shareMap);
			
			String users = shareMap.get("userIds");
			String activities = shareMap.get("activities");
			String agent_ids = shareMap.get("preferred_agent_ids");
			String agent_office_ids = shareMap.get("preferred_agent_office_ids");
			String list_ids = shareMap.get("list_ids");
			String provider_ids = shareMap.get("service_provider_ids");
			String dates = shareMap.get("dates");
			String app_user_id = shareMap.get("app_user_id");
			
			if (activities.trim().length()>0)
			{
				Intent intent = new Intent(activity, LongInternetService.class);
				intent.putExtra("userIds", users);
				intent.putExtra("activities", activities);
				intent.putExtra("preferred_agent_ids", agent_ids);
				intent.putExtra("preferred_agent_office_ids", agent_office_ids);
				intent.putExtra("list_ids", list_ids);
				intent.putExtra("service_provider_ids", provider_ids);
				intent.putExtra("dates", dates);
				intent.putExtra("app_user_id", app_user_id);
				intent.putExtra("isUserActivity", "0");
				activity.startService(intent);
			}
		}
	}
	
	/**
	 * Refreshes the account's list limits and counts from the userAlreadyLogin endpoint, running
	 * synchronously on the calling thread, and only when both the user_email and user_id
	 * preferences are non-empty. On status "1" it stores five counts as ints and the "screen"
	 * value. For the agent_dashboard screen with a non-empty list_id it also stores the agent's
	 * vendor id, account type and list id. Any other status leaves preferences untouched.
	 */
	public void fetchAccountStatus()
	{
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		
		if (settings.getString("user_email", "")!=null && settings.getString("user_email", "").length() > 0 && settings.getString("user_id", "").length() > 0)
		{
			DefaultHttpClient httpclient = HttpClientFactory.createClient();
			
			HttpPost httppost = new HttpPost(Endpoints.userAlreadyLogin);
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				
				nameValuePairs.add(new BasicNameValuePair("user_type", settings.getString("account_type", "")));

				Logger.logInfo("nameValuePairs", ""+nameValuePairs);
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
				HttpResponse response = httpclient.execute(httppost);
				StringBuilder builder = readStream(response.getEntity().getContent());
				
				String result = builder.toString();
				
				Logger.logInfo("user already login response ", result);
				
				if (result!=null && result.length() > 0)
				{
					try {
						JSONObject objects = new JSONObject(result);
						String status = objects.getString("status");
						
						if (status.equalsIgnoreCase("1"))
						{
							// All values go into one editor, so a missing key throws JSONException
							// before commit and nothing from this reply is saved; a non-numeric
							// count throws NumberFormatException, which the catch below does not
							// cover.
							SharedPreferences.Editor editor = settings.edit();
							editor.putInt("max_private_lists", Integer.parseInt(objects.getString("max_private_lists")));
							editor.putInt("max_public_lists", Integer.parseInt(objects.getString("max_public_lists")));
							
							editor.putInt("private_list_count", Integer.parseInt(objects.getString("private_list_count")));
							editor.putInt("public_list_count", Integer.parseInt(objects.getString("public_list_count")));
							editor.putInt("list_count", Integer.parseInt(objects.getString("list_count")));
							
							editor.putString("screen", objects.getString("screen"));
							if (objects.getString("screen").equalsIgnoreCase("agent_dashboard") && objects.getString("list_id").length() > 0)
							{
								editor.putString("agent_id", objects.getString("vendor_id"));
								editor.putString("agent_account_type", objects.getString("account_type"));
								editor.putString("list_id", objects.getString("list_id"));
							}
							editor.commit();
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Same guard and request style as fetchAccountStatus, posting to the userIndustry endpoint; on
	 * status "1" it stores the "show_refer" string, otherwise it changes nothing.
	 */
	public void fetchReferralStatus()
	{
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		
		if (settings.getString("user_email", "")!=null && settings.getString("user_email", "").length() > 0 && settings.getString("user_id", "").length() > 0)
		{
			DefaultHttpClient httpclient = HttpClientFactory.createClient();
			
			HttpPost httppost = new HttpPost(Endpoints.userIndustry);
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				
				Logger.logInfo("nameValuePairs", ""+nameValuePairs);
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
				HttpResponse response = httpclient.execute(httppost);
				StringBuilder builder = readStream(response.getEntity().getContent());
				
				String result = builder.toString();
				
				Logger.logInfo("user already login response ", result);
				
				if (result!=null && result.length() > 0)
				{
					try {
						JSONObject objects = new JSONObject(result);
						String status = objects.getString("status");
						
						if (status.equalsIgnoreCase("1"))
						{
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("show_refer", objects.getString("show_refer"));
							editor.commit();
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Counts pending requests from the viewRequests endpoint and stores the count as a string
	 * under "invite_count", with the same guard and synchronous request as fetchAccountStatus.
	 */
	public void fetchInviteCount()
	{
		SharedPreferences settings = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
		
		if (settings.getString("user_email", "")!=null && settings.getString("user_email", "").length() > 0 && settings.getString("user_id", "").length() > 0)
		{
			Logger.logInfo("message", "start fetching remote request details");
			
			DefaultHttpClient httpclient = HttpClientFactory.createClient();
			
			HttpPost httppost = new HttpPost(Endpoints.viewRequests);
			try
			{
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("user_type", settings.getString("account_type", "")));
				
				Logger.logInfo("nameValuePairs", ""+nameValuePairs);
				
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
				HttpResponse response = httpclient.execute(httppost);
				StringBuilder builder = readStream(response.getEntity().getContent());
				
				String result = builder.toString();
				
				Logger.logInfo("requestArray ", result);
				
				if (result!=null && result.length() > 0)
				{
					try {
						JSONObject objects = new JSONObject(result);
						// The top-level "status" is itself JSON object text whose own "status"
						// field is checked. On "1" the count is the length of "requests", so three
						// requests store "3"; any other status stores "0"; a JSON error stores
						// nothing and keeps the previous count.
						String status_string = objects.getString("status");				
						JSONObject status_object = new JSONObject(status_string);
						String status = status_object.getString("status");
						
						if (status.equalsIgnoreCase("1"))
						{
							JSONArray requests = objects.getJSONArray("requests");
							SharedPreferences.Editor editor = settings.edit();
				    		editor.putString("invite_count", ""+requests.length());
							editor.commit();
						} else
						{
							SharedPreferences.Editor editor = settings.edit();
				    		editor.putString("invite_count", "0");
							editor.commit();
						}
					} catch (JSONException e) 
					{
						e.printStackTrace();
					}
				}
				
			} catch (ClientProtocolException e)
			{
				e.printStackTrace();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}
}
