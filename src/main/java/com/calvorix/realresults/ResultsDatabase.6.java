package com.calvorix.realresults;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsDatabase {

	private static SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;
 

	/**
	 * Stores one AppStat row per listId. It updates the row if one exists and inserts it
	 * otherwise, all inside one transaction. It returns false only when the JSON cannot be read as
	 * expected.
	 */
	public boolean saveAppStatData(String dataJson, String listId) {
		Logger.logInfo("db message: ", "start save app stat data, list_id=" + listId);
		long startTime = System.currentTimeMillis();
		Boolean isSuccess = true;
		// Kept as a local-time text timestamp. The fetch*Date methods hand this same text back to
		// callers.
		String currentDate = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		ResultsDatabase db = ResultsDatabase.getInstance();
		SQLiteDatabase database = db.acquireDatabase();
		// The existence check and the write below share this transaction, so the
		// select-then-update-or-insert happens as one unit.
		database.beginTransaction();
		try {
			JSONObject resultObj = new JSONObject(dataJson);

			// getString throws JSONException when a key is missing. A numeric JSON value comes
			// back as its text, so 12 is stored as "12".
			String app_install_count = resultObj.getString("app_install_count");
			String referral_count = resultObj.getString("referral_count");
			String app_share_count = resultObj.getString("app_share_count");
			String contact_count = resultObj.getString("contact_count");

			// Exactly the first 12 entries are read. A shorter array throws JSONException at the
			// first missing index, and entries past index 11 are ignored.
			JSONArray app_install_month = resultObj.getJSONArray("app_install_month");
			// Install entries carry no date of their own. They line up with the share dates only
			// by position, so both arrays must be in the same month order.
			String app_install_month_1 = app_install_month.getJSONObject(0).getString("count");
			String app_install_month_2 = app_install_month.getJSONObject(1).getString("count");
			String app_install_month_3 = app_install_month.getJSONObject(2).getString("count");
			String app_install_month_4 = app_install_month.getJSONObject(3).getString("count");
			String app_install_month_5 = app_install_month.getJSONObject(4).getString("count");
			String app_install_month_6 = app_install_month.getJSONObject(5).getString("count");
			String app_install_month_7 = app_install_month.getJSONObject(6).getString("count");
			String app_install_month_8 = app_install_month.getJSONObject(7).getString("count");
			String app_install_month_9 = app_install_month.getJSONObject(8).getString("count");
			String app_install_month_10 = app_install_month.getJSONObject(9).getString("count");
			String app_install_month_11 = app_install_month.getJSONObject(10).getString("count");
			String app_install_month_12= app_install_month.getJSONObject(11).getString("count");

			JSONArray app_share_month = resultObj.getJSONArray("app_share_month");
			String app_share_month_1 = app_share_month.getJSONObject(0).getString("count");
			// Each share entry's "date" becomes the matching XAxis_n label, so XAxis_1 labels
			// month 1 of both the install and the share series.
			String date1 = app_share_month.getJSONObject(0).getString("date");
			String app_share_month_2 = app_share_month.getJSONObject(1).getString("count");
			String date2 = app_share_month.getJSONObject(1).getString("date");
			String app_share_month_3 = app_share_month.getJSONObject(2).getString("count");
			String date3 = app_share_month.getJSONObject(2).getString("date");
			String app_share_month_4 = app_share_month.getJSONObject(3).getString("count");
			String date4 = app_share_month.getJSONObject(3).getString("date");
			String app_share_month_5 = app_share_month.getJSONObject(4).getString("count");
			String date5 = app_share_month.getJSONObject(4).getString("date");
			String app_share_month_6 = app_share_month.getJSONObject(5).getString("count");
			String date6 = app_share_month.getJSONObject(5).getString("date");
			String app_share_month_7 = app_share_month.getJSONObject(6).getString("count");
			String date7 = app_share_month.getJSONObject(6).getString("date");
			String app_share_month_8 = app_share_month.getJSONObject(7).getString("count");
			String date8 = app_share_month.getJSONObject(7).getString("date");
			String app_share_month_9 = app_share_month.getJSONObject(8).getString("count");
			String date9 = app_share_month.getJSONObject(8).getString("date");
			String app_share_month_10 = app_share_month.getJSONObject(9).getString("count");
			String date10 = app_share_month.getJSONObject(9).getString("date");
			String app_share_month_11 = app_share_month.getJSONObject(10).getString("count");
			String date11 = app_share_month.getJSONObject(10).getString("date");
			String app_share_month_12 = app_share_month.getJSONObject(11).getString("count");
			String date12 = app_share_month.getJSONObject(11).getString("date");


			ContentValues values = new ContentValues();
			values.put("app_install_count", app_install_count);
			values.put("app_share_count", app_share_count);
			values.put("contact_count", contact_count);
			values.put("referral_count", referral_count);
			values.put("app_install_month_1", app_install_month_1);
			values.put("app_install_month_2", app_install_month_2);
			values.put("app_install_month_3", app_install_month_3);
			values.put("app_install_month_4", app_install_month_4);
			values.put("app_install_month_5", app_install_month_5);
			values.put("app_install_month_6", app_install_month_6);
			values.put("app_install_month_7", app_install_month_7);
			values.put("app_install_month_8", app_install_month_8);
			values.put("app_install_month_9", app_install_month_9);
			values.put("app_install_month_10", app_install_month_10);
			values.put("app_install_month_11", app_install_month_11);
			values.put("app_install_month_12", app_install_month_12);

			values.put("app_share_month_1", app_share_month_1);
			values.put("app_share_month_2", app_share_month_2);
			values.put("app_share_month_3", app_share_month_3);
			values.put("app_share_month_4", app_share_month_4);
			values.put("app_share_month_5", app_share_month_5);
			values.put("app_share_month_6", app_share_month_6);
			values.put("app_share_month_7", app_share_month_7);
			values.put("app_share_month_8", app_share_month_8);
			values.put("app_share_month_9", app_share_month_9);
			values.put("app_share_month_10", app_share_month_10);
			values.put("app_share_month_11", app_share_month_11);
			values.put("app_share_month_12", app_share_month_12);

			values.put("XAxis_1", date1);
			values.put("XAxis_2", date2);
			values.put("XAxis_3", date3);
			values.put("XAxis_4", date4);
			values.put("XAxis_5", date5);
			values.put("XAxis_6", date6);
			values.put("XAxis_7", date7);
			values.put("XAxis_8", date8);
			values.put("XAxis_9", date9);
			values.put("XAxis_10", date10);
			values.put("XAxis_11", date11);
			values.put("XAxis_12", date12);


			values.put("last_update", currentDate);

			// The returned row is not read; the query only decides between update and insert.
			Cursor cursor = database.rawQuery(
					"select * from " + "AppStat" 
							+ " where list_id=?", new String[] { String.valueOf(listId) });

			if (cursor.moveToFirst()) {
				Logger.logInfo("db message: ", "update app stat, list_id=" + listId);
				database.update("AppStat", values,
						"list_id" + " = ? ", new String[] { listId } );
			}
			else {
				Logger.logInfo("db message: ", "insert app stat, list_id=" + listId);
				// list_id is added only on insert. On update the where clause already fixes the
				// row, so its key is never rewritten.
				values.put("list_id", listId);
				database.insert("AppStat", null, values);
			}
			cursor.close();

		} catch (JSONException e) {
			isSuccess = false; 
			e.printStackTrace();
		}  

		// This runs whether or not parsing succeeded, so any write made before an exception is
		// committed too.
		database.setTransactionSuccessful();
		database.endTransaction();
		// Each acquireDatabase call in this class is matched by one release on the same singleton
		// before the method returns.
		ResultsDatabase.getInstance().release();
		// This holds milliseconds, not seconds. The log line asks the reader to divide by 1000, so
		// 2500 is logged as "2500.0 / 1000 seconds".
		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end save app stat data");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return isSuccess;
	}

	/**
	 * Returns the date text kept for this user's dashboard=2 row, or "" when there is no such row.
	 */
	public String fetchLastUserProviderDate(String user_id) {
     
		Logger.logInfo("db message: ", "start fetch last user provider date,user_id=" + user_id);
		long startTime = System.currentTimeMillis();
		
		ResultsDatabase db = ResultsDatabase.getInstance();
		SQLiteDatabase database = db.acquireDatabase();
		
		Cursor cursor = database.rawQuery(
				"select * from " + "HideServiceProviders" 
						+ " where user_id=? and dashboard=2", new String[] { String.valueOf(user_id) });
		String last_date = "";
		if (cursor.moveToFirst()) 
			last_date = isNull(cursor.getString(3));
		cursor.close();
		
		ResultsDatabase.getInstance().release();
		
		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end fetch last user provider date");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return last_date;
	}

	/**
	 * Returns one map per category with keys "id" and "name", sorted by name. The list is empty
	 * when the table has no rows.
	 */
	public ArrayList<HashMap<String, String>> fetchProviderCategories() {
		
		ArrayList<HashMap<String, String>> providerCategoriesArray = new ArrayList<HashMap<String, String>>();
		Logger.logInfo("db message: ", "start fetch provider categories");
		long startTime = System.currentTimeMillis();
		ResultsDatabase db = ResultsDatabase.getInstance(); 
		SQLiteDatabase database = db.acquireDatabase();
		Cursor cursor = database.rawQuery(
				"select * from " + "ProviderCategories" + " order by name asc ", null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
				// Columns 1 and 2 are positions in "select *", so the id here is the table's
				// second column, not column 0.
				String id = isNull(cursor.getString(1)),
						name = isNull(cursor.getString(2));

				HashMap<String, String> providerCat = new HashMap<String, String>();
				providerCat.put("id", id);
				providerCat.put("name", name);
				providerCategoriesArray.add(providerCat);
			} while (cursor.moveToNext());
		}

		cursor.close();

		ResultsDatabase.getInstance().release();
		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end fetch provider categories");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return providerCategoriesArray;

	}

	/**
	 * Parses the first "vendor" entry, upserts it into Users and Reward keyed by its id, and
	 * returns a map for display. The map always holds "isSuccess" as "1" or "0". On failure it may
	 * hold no other keys.
	 */
	public HashMap<String, String> saveAgentProfile(String dataJson, String user_id) { 
		
		Logger.logInfo("db message: ", "start save agent profile data");
		long startTime = System.currentTimeMillis();
		Boolean isSuccess = true;
		String currentDate = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

		HashMap<String, String> returnResult = new HashMap<String, String>();
		
		ResultsDatabase db = ResultsDatabase.getInstance();
		SQLiteDatabase database = db.acquireDatabase();
		database.beginTransaction();
		try {
			// Every key read below is required. One missing key throws JSONException and skips all
			// later writes and the returned fields.
			JSONObject resultObj = new JSONObject(dataJson);
			JSONArray vendorArray = resultObj.getJSONArray("vendor");

			// Only the first vendor is used. An empty array throws JSONException.
			JSONObject vendorObj = vendorArray.getJSONObject(0);

			String id = vendorObj.getString("id"),
					account_type = vendorObj.getString("account_type"),
					partner_id = vendorObj.getString("partner_id"),
					title = vendorObj.getString("title"),
					office_id = vendorObj.getString("office_id"),
					firstname = vendorObj.getString("firstname"),
					lastname = vendorObj.getString("lastname"),
					fullname = vendorObj.getString("fullname"),
					email = vendorObj.getString("email"),
					category_id = vendorObj.getString("category_id"),
					category_name = vendorObj.getString("category_name"),
					company = vendorObj.getString("Company"),
					primary_phone = vendorObj.getString("primary_phone"),
					secondary_phone = vendorObj.getString("secondary_phone"),
					address = vendorObj.getString("Address"),
					city = vendorObj.getString("City"),
					state = vendorObj.getString("State"),
					country = vendorObj.getString("Country"),
					zip = vendorObj.getString("zip"),
					description = vendorObj.getString("description"),
					website = vendorObj.getString("Website"),
					bgpicture_md5 = vendorObj.getString("bgpicture_md5"),
					bg_pictureurl = vendorObj.getString("bg_pictureurl"),
					picturemd5 = vendorObj.getString("picturemd5"),
					pictureurl = vendorObj.getString("pictureurl"),
					getreward = vendorObj.getString("reward"),
					givereward = vendorObj.getString("give_reward"),
					latitude = vendorObj.getString("latitude"),
					longitude = vendorObj.getString("longitude"),
					program_type = vendorObj.getString("program_type"),
					show_map= vendorObj.getString("show_map"),
					show_name= vendorObj.getString("show_name"),
					show_address= vendorObj.getString("show_address"),
					show_listing= vendorObj.getString("show_listing"),
					listing_url= vendorObj.getString("listing_url"),
					add_name = vendorObj.getString("add_name"),
					added = vendorObj.getString("added"),
					representative_name = vendorObj.getString("representative_name"),
					share_agent_facebook = vendorObj.getString("share_agent_facebook"),
					share_agent_twitter = vendorObj.getString("share_agent_twitter"),
					share_agent_sms = vendorObj.getString("share_agent_sms"),
					share_agent_email = vendorObj.getString("share_agent_email"),

					share_provider_sms = vendorObj.getString("share_provider_sms"),
					share_provider_email = vendorObj.getString("share_provider_email"),
					
					promote_app_subject = vendorObj.getString("promote_app_subject"),
					promote_app_email = vendorObj.getString("promote_app_email"),
					promote_app_sms = vendorObj.getString("promote_app_sms"),
					
					show_calculator = vendorObj.getString("show_calculator"),
					show_refer = vendorObj.getString("show_refer"),
					
					share_mortgage_subject = vendorObj.getString("share_mortgage_subject"),
			        share_mortgage_email = vendorObj.getString("share_mortgage_email"),
			        apply_mortgage_subject = vendorObj.getString("apply_mortgage_subject"),
			        apply_mortgage_email = vendorObj.getString("apply_mortgage_email"),
					
					share_app_twitter = vendorObj.getString("share_app_twitter"),
					AgentProfileLink = vendorObj.getString("agent_profile_link"),
					isPro = vendorObj.getString("isPro");

			// Some parsed fields, such as show_refer, share_app_twitter and the mortgage texts,
			// are not put here. They reach the caller only through returnResult.
			ContentValues values = new ContentValues();
			values.put("firstname", firstname);
			values.put("lastname", lastname);
			values.put("fullname", fullname);
			values.put("email", email);
			// The JSON key account_type is stored under the column accountType.
			values.put("accountType", account_type);
			values.put("company", company);
			values.put("primary_phone", primary_phone);
			values.put("secondary_phone", secondary_phone);
			values.put("address", address);
			values.put("city", city);
			values.put("zip", zip);
			values.put("state", state);
			values.put("country", country);
			values.put("website", website);
			values.put("category_id", category_id);
			values.put("category_name", category_name);
			values.put("description", description);
			values.put("title", title);
			values.put("office_id", office_id);
			values.put("partner_id", partner_id);
			// The JSON keys picturemd5 and pictureurl map to the columns profile_picture_md5 and
			// profile_picture_url.
			values.put("profile_picture_md5", picturemd5);
			values.put("profile_picture_url", pictureurl);
			values.put("bgpicture_md5", bgpicture_md5);
			values.put("bg_pictureurl", bg_pictureurl);
			values.put("add_name", add_name);
			values.put("added", added);
			values.put("isPro", isPro);
			values.put("representative_name", representative_name);
			values.put("share_agent_facebook", share_agent_facebook);
			values.put("share_agent_twitter", share_agent_twitter);
			values.put("agent_profile_link", AgentProfileLink);
			values.put("share_agent_sms", share_agent_sms);
			values.put("share_agent_email", share_agent_email);
			
			values.put("share_provider_sms", share_provider_sms);
			values.put("share_provider_email", share_provider_email);
			
			values.put("longitude", longitude);
			values.put("latitude", latitude);
			values.put("show_map", show_map);
			values.put("show_name", show_name);
			values.put("show_address", show_address);
			values.put("show_listing", show_listing);
			values.put("listing_url", listing_url);
			values.put("show_calculator", show_calculator);
			
			values.put("promote_app_subject", promote_app_subject);
			values.put("promote_app_email", promote_app_email);
			values.put("promote_app_sms", promote_app_sms);
			
			values.put("last_update", currentDate);

			// The Users row is keyed by the vendor id from the JSON, not by the user_id parameter.
			Cursor cursor = database.rawQuery(
					"select * from " + "Users" 
							+ " where user_id=?", new String[] { id });

			if (cursor.moveToFirst()) {
				Logger.logInfo("db message: ", "update user, user_id=" + id);
				database.update("Users", values,
						"user_id" + " = ? ", new String[] { id } );
			}
			else {
				Logger.logInfo("db message: ", "insert user, user_id=" + id);
				// user_id is set only on insert, matching the AppStat pattern above.
				values.put("user_id", id);
				database.insert("Users", null, values);
			}
			cursor.close();

			// Reward gets its own upsert with the same key and timestamp, so Users and Reward are
			// written in the same transaction.
			ContentValues rewardvalues = new ContentValues();
			rewardvalues.put("program_type", program_type);
			rewardvalues.put("give_reward", givereward);
			// The JSON key "reward" is stored as get_reward and "give_reward" as give_reward.
			rewardvalues.put("get_reward", getreward);
			rewardvalues.put("last_update", currentDate);

			cursor = database.rawQuery(
					"select * from " + "Reward" 
							+ " where user_id=?", new String[] { id });

			if (cursor.moveToFirst()) {
				Logger.logInfo("db message: ", "update user reward, user_id=" + id);
				database.update("Reward", rewardvalues,
						"user_id" + " = ? ", new String[] { id } );
			}
			else {
				Logger.logInfo("db message: ", "insert user reward, user_id=" + id);
				rewardvalues.put("user_id", id);
				database.insert("Reward", null, rewardvalues);
			}
			cursor.close();

			// Join the non-empty address parts, comma separated
			String _location = "";
			// Every part but zip adds a trailing ", ". Example: address "1 Main", city "", state
			// "CA", country "", zip "" gives "1 Main, CA, " before trimming.
			if (address.length()>0) _location += address + ", ";
			if (city.length()>0) _location += city + ", ";
			if (state.length()>0) _location += state + ", ";
			if (country.length()>0) _location += country + ", ";
			if (zip.length()>0) _location += zip;

			
			
			// Drops the one trailing ", " left when zip is empty, so the example becomes "1 Main,
			// CA". When every part is empty the string stays "" and is left as is.
			if(_location.length() > 2 && _location.substring(_location.length()-2,_location.length()).equalsIgnoreCase(", "))
				_location = _location.substring(0, _location.length()-2);

			// Display keys differ from column names in places: category_name becomes "category",
			// primary_phone becomes "phone" and title becomes "agent_title".
			returnResult.put("id", id);
			returnResult.put("share_agent_sms", share_agent_sms);
			returnResult.put("share_agent_email", share_agent_email);
			
			returnResult.put("account_type", account_type);
			returnResult.put("company", company);
			returnResult.put("fullname", fullname);
			returnResult.put("category", category_name);
			returnResult.put("givereward", givereward);
			
			
			returnResult.put("getreward", getreward);
			returnResult.put("programtype", program_type);
			returnResult.put("isPro", isPro);

			returnResult.put("location", _location);
			returnResult.put("latitude", latitude);
			returnResult.put("longitude", longitude);
			returnResult.put("phone", primary_phone);
			returnResult.put("secondary_phone", secondary_phone);
			returnResult.put("website", website);
			returnResult.put("email", email);
			returnResult.put("description", description);
			returnResult.put("agent_title", title);
			returnResult.put("office_id", office_id);
			returnResult.put("firstname", firstname);
			
			returnResult.put("show_map", show_map);
			returnResult.put("show_address", show_address);
			returnResult.put("show_listing", show_listing);
			returnResult.put("listing_url", listing_url);
			
			returnResult.put("share_agent_facebook", share_agent_facebook);
			returnResult.put("share_agent_twitter", share_agent_twitter);
			returnResult.put("agent_profile_link", AgentProfileLink);
			returnResult.put("show_calculator", show_calculator);
			returnResult.put("show_refer", show_refer);
			returnResult.put("show_name", show_name);
			
			returnResult.put("share_mortgage_subject", share_mortgage_subject);
			returnResult.put("share_mortgage_email", share_mortgage_email);
			returnResult.put("apply_mortgage_subject", apply_mortgage_subject);
			returnResult.put("apply_mortgage_email", apply_mortgage_email);

		} catch (JSONException e) {
			e.printStackTrace();
			isSuccess = false;
		}        
		// As in saveAppStatData, this commits even after a JSONException, keeping any rows written
		// before it.
		database.setTransactionSuccessful();
		database.endTransaction();
		db.release();

		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end save agent profile");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		
		// Callers read the outcome only from this key. The other keys are set only when parsing
		// reached the end of the try block.
		if (isSuccess)
			returnResult.put("isSuccess","1");
		else
			returnResult.put("isSuccess","0");
		
		return returnResult;
	}

	/**
	 * Returns last_update from the ProviderCategories row with the highest id, or "" when the
	 * table is empty.
	 */
	public String fetchLastProviderCategoriesDate() {
		Logger.logInfo("db message: ", "start fetch last provider categories date");
		long startTime = System.currentTimeMillis();
		ResultsDatabase db = ResultsDatabase.getInstance(); 
		SQLiteDatabase database = db.acquireDatabase();
		Cursor cursor = database.rawQuery(
				"select last_update from " + "ProviderCategories" + " order by id desc", null);
		String last_date = "";
		if (cursor.moveToFirst()) last_date = isNull(cursor.getString(0));
		cursor.close();
		ResultsDatabase.getInstance().release(); 
		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end fetch last provider categories date");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return last_date;

	}

	/**
	 * Returns the stored date for this office, or "" when the office has no row.
	 */
	public String fetchLastOfficeAgentDate(String officeid) {

		Logger.logInfo("db message: ", "start fetch last office agent date,office_id=" + officeid);
		long startTime = System.currentTimeMillis();
		ResultsDatabase db = ResultsDatabase.getInstance();
		SQLiteDatabase database = db.acquireDatabase();

		Cursor cursor = database.rawQuery(
				"select * from " + "OfficeAgentsDate" 
						+ " where office_id=? ", new String[] { String.valueOf(officeid) });
		String last_date = "";
		// Column 2 is the third column of "select *" on OfficeAgentsDate. Only the first matching
		// row is used.
		if (cursor.moveToFirst()) last_date = isNull(cursor.getString(2));
		cursor.close();
		ResultsDatabase.getInstance().release();

		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end fetch last office agent date");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return last_date;
	}

}
