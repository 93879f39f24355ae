package com.calvorix.realresults;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the agent or vendor view as one JSON string from the local SQLite tables Users, Reward,
 * AppOffice, Lists, AppInfo, Categories, ServiceProviders and Dashboard. Every column is read by
 * position, so the indexes here must follow the column order of each table.
 */
public class ResultsDatabase {
	// data members
	private SQLiteDatabase database;
	private static SQLiteOpenHelper dbHelper;

	/**
	 * Returns {"status":{"status":"0"}} when no Users row matches user_id, or when a JSONException
	 * is thrown. Otherwise it returns status "1" with speed, feature flags, and the vendor,
	 * category and provider arrays. An empty list_id or list_user_id means that filter is not
	 * applied.
	 */
	public String fetchAgentDetails(String user_id, String app_id, String list_id, String list_user_id){
		Logger.logInfo("db message: ", "start fetch agent details,user_id="+user_id+", list_id="+list_id);
		long s_time = System.currentTimeMillis();
		// The database comes from getInstance() and is handed back by release() after the try
		// block. That release also runs when a JSONException is caught, so keep the two calls
		// paired.
		SQLiteDatabase db = getInstance().acquireDatabase();
		JSONObject jo = new JSONObject();

		try {
			JSONObject j = new JSONObject();
			// This status "0" object is the answer unless the whole user branch finishes. jo is
			// only replaced once every table has been read.
			j.put("status", "0");
			jo.put("status", j);
			Cursor cursor = db.rawQuery("select * from Users where user_id=? ", new String[] { user_id });
			// read user details.
			if (cursor.moveToFirst()) {
				String firstname = orEmpty(cursor.getString(2));
				String lastname = orEmpty(cursor.getString(3));
				String fullname = orEmpty(cursor.getString(4));
				String email = orEmpty(cursor.getString(5));
				String account_type = orEmpty(cursor.getString(6));
				String company = orEmpty(cursor.getString(7));
				String primary_phone = orEmpty(cursor.getString(8));
				String address = orEmpty(cursor.getString(9));
				String city = orEmpty(cursor.getString(10));
				String state = orEmpty(cursor.getString(11));
				String zip = orEmpty(cursor.getString(12));
				String country = orEmpty(cursor.getString(13));
				String website = orEmpty(cursor.getString(14));
				String category_id = orEmpty(cursor.getString(15));
				String category_name = orEmpty(cursor.getString(16));
				String description = orEmpty(cursor.getString(17));
				String title = orEmpty(cursor.getString(18));
				// office_id selects the AppOffice row below. If it is empty, that query simply
				// finds no row and the office fields stay "".
				String office_id = orEmpty(cursor.getString(21));
				String partner_id = orEmpty(cursor.getString(22));
				String picturemd5 = orEmpty(cursor.getString(23));
				String pictureurl = orEmpty(cursor.getString(24));
				String bgpicturemd5 = orEmpty(cursor.getString(25));
				String bgpictureurl = orEmpty(cursor.getString(26));
				String add_name = orEmpty(cursor.getString(27));
				String added = orEmpty(cursor.getString(28));
				String isPro = orEmpty(cursor.getString(29));
				String representative_name = orEmpty(cursor.getString(30));
				String share_agent_sms = orEmpty(cursor.getString(37));
				String share_agent_email = orEmpty(cursor.getString(38));
				String share_provider_sms = orEmpty(cursor.getString(39));
				String share_provider_email = orEmpty(cursor.getString(40));
				String longitude = orEmpty(cursor.getString(42));
				String latitude = orEmpty(cursor.getString(43));
				String show_map = orEmpty(cursor.getString(44));
				String share_agent_facebook = orEmpty(cursor.getString(46));
				String share_agent_twitter = orEmpty(cursor.getString(47));
				String agent_profile_link = orEmpty(cursor.getString(48));
				String show_address = orEmpty(cursor.getString(52));
				String show_listing = orEmpty(cursor.getString(53));
				String listing_url = orEmpty(cursor.getString(54));
				String show_calculator = orEmpty(cursor.getString(55));
				String secondary_phone = orEmpty(cursor.getString(56));
				String list_option = orEmpty(cursor.getString(62));
				String show_name = orEmpty(cursor.getString(64));
				// These defaults survive only when the matching Reward row is missing. reward is
				// overwritten again by the Lists row if one is found.
				String reward = "";
				String give_reward = "";
				String program_type = "";
				
				// get rewards
				Cursor cursor_1 = db.rawQuery("select * from Reward where user_id=?", new String[] { user_id });
				if (cursor_1.moveToFirst()) {
					program_type = orEmpty(cursor_1.getString(2));
					give_reward = orEmpty(cursor_1.getString(3));
					reward = orEmpty(cursor_1.getString(4));
				}
				cursor_1.close();
				
				//read office details
				String office_pictureurl = "";
				String office_picture_md5 = "";
				cursor_1 = db.rawQuery("select * from AppOffice where office_id=?", new String[] { office_id });
				if (cursor_1.moveToFirst()) {
					office_picture_md5 = orEmpty(cursor_1.getString(7));
					office_pictureurl = orEmpty(cursor_1.getString(6));
					String office_company = orEmpty(cursor_1.getString(4));
					// Account types "7" and "11" take their display identity from the office when
					// the office company is non-empty. Company and fullname become the office
					// company and firstname is cleared, while lastname keeps the user's value.
					if (account_type.equalsIgnoreCase("7") || account_type.equalsIgnoreCase("11")) {
						if (office_company.length() > 0) {
							company = office_company;
							firstname = "";
							fullname = office_company;
						}
					}
				}
				cursor_1.close();
				
				// read business list details.
				String list_name = "";
				String independent_list = "";
				String can_be_remove = "";
				String list_description = "";
				String show_refer = "";
				String invite_code = "";
				String share_app_sms = "";
				String share_app_email = "";
				String share_app_email_subject = "";
				String share_app_facebook = "";
				String share_app_facebook_link = "";
				String share_app_twitter = "";
				String promote_app_subject= "";
				String promote_app_email = "";
				String promote_app_sms = "";
				String list_image_md5 = "";
				String list_image_url = "";
				// Defaults for when no Lists row matches. With business_list "1", the user's own
				// show_listing, show_calculator and list_option are kept.
				String list_share = "1";
				String business_list = "1";
				String list_create = "";
				String list_added = "";
				String user_business_list_id = "";
				String owner = "0";
				String list_editable = "0";
				String query;
				String[] query_args;
				// Four query shapes cover each combination of given or empty list_id and
				// list_user_id. Only the first matching row is used, so with no list_id the list
				// picked depends on row order.
				if(list_id.length()>0){
					if(list_user_id.length()>0){
						query = "select * from Lists where list_id=? and vendor_id=? and user_id=?";
						query_args = new String[] { list_id, user_id, list_user_id };
					}
					else{
						query = "select * from Lists where list_id=? and vendor_id=?";
						query_args = new String[] { list_id, user_id };
					}
				}
				else{
					if(list_user_id.length()>0){		
						query = "select * from Lists where vendor_id=? and user_id=?";
						query_args = new String[] { user_id, list_user_id };
					}
					else{
						query = "select * from Lists where vendor_id=?";
						query_args = new String[] { user_id };
					}
				}
				cursor_1 = db.rawQuery(query, query_args);
				if (cursor_1.moveToFirst()) {
					// list_id is replaced by the list's own id. Categories, providers and
					// Dashboard below are then scoped by that id. If no row matched, the caller's
					// value, possibly empty, is kept.
					list_id = orEmpty(cursor_1.getString(1));
					list_name = orEmpty(cursor_1.getString(5));
					list_description = orEmpty(cursor_1.getString(6));
					business_list = orEmpty(cursor_1.getString(11));
					owner = orEmpty(cursor_1.getString(12));
					list_editable = orEmpty(cursor_1.getString(13));
					list_share = orEmpty(cursor_1.getString(17));
					list_create = orEmpty(cursor_1.getString(20));
					list_added = orEmpty(cursor_1.getString(21));
					user_business_list_id = orEmpty(cursor_1.getString(18));
					list_image_md5 = orEmpty(cursor_1.getString(14));
					list_image_url = orEmpty(cursor_1.getString(15));
					
					show_refer = orEmpty(cursor_1.getString(23));
					invite_code = orEmpty(cursor_1.getString(24));
					share_app_sms = orEmpty(cursor_1.getString(25));
					share_app_email = orEmpty(cursor_1.getString(26));
					share_app_email_subject = orEmpty(cursor_1.getString(27));
					share_app_facebook = orEmpty(cursor_1.getString(28));
					share_app_twitter = orEmpty(cursor_1.getString(29));
					share_app_facebook_link = orEmpty(cursor_1.getString(30));
					promote_app_subject= orEmpty(cursor_1.getString(31));
					promote_app_email = orEmpty(cursor_1.getString(32));
					promote_app_sms = orEmpty(cursor_1.getString(33));
					independent_list = orEmpty(cursor_1.getString(34));
					// When a list row exists, reward, show_listing, show_calculator and
					// list_option from the list replace the values read from Users and Reward.
					reward = orEmpty(cursor_1.getString(35));
					can_be_remove = orEmpty(cursor_1.getString(36));
					show_listing = orEmpty(cursor_1.getString(37));
					show_calculator = orEmpty(cursor_1.getString(38));
					list_option = orEmpty(cursor_1.getString(39));
				}

				// read application details.
				String enable_advertising = "0";
				String enable_banner = "0";
				String enable_agent_title = "1";
				String app_icon_link = "";
				String speed = "5";
				String discount = "0";
				String ad = "0";

				cursor_1.close();
				cursor_1 = db.rawQuery("select * from AppInfo where app_id=?", new String[] { app_id });
				if (cursor_1.moveToFirst()) {
					enable_advertising = orEmpty(cursor_1.getString(19));
					enable_banner = orEmpty(cursor_1.getString(21));
					enable_agent_title = orEmpty(cursor_1.getString(22));
					app_icon_link = orEmpty(cursor_1.getString(23));
				}
				cursor_1.close();
				
				// This runs after the list read so that a non-business list always hides the
				// calculator and listing and clears list_option, whatever Users or Lists stored.
				if(business_list.equalsIgnoreCase("0")){
					show_calculator = "0";
					show_listing = "0";
					list_option = "";
				}

				// create vendor array.
				JSONArray vendor_list = new JSONArray();
				JSONObject vendor_info = new JSONObject();
				// id is the user_id argument as given, not a column value.
				vendor_info.put("id", user_id);
				vendor_info.put("account_type", account_type);
				vendor_info.put("partner_id", partner_id);
				vendor_info.put("title", title);
				vendor_info.put("office_id", office_id);
				vendor_info.put("isPro", isPro);
				vendor_info.put("added", added);
				vendor_info.put("reward", reward);
				vendor_info.put("give_reward", give_reward);
				vendor_info.put("program_type", program_type);
				vendor_info.put("firstname", firstname);
				vendor_info.put("lastname", lastname);
				vendor_info.put("fullname", fullname);
				vendor_info.put("email", email);
				vendor_info.put("Company", company);
				vendor_info.put("primary_phone", primary_phone);
				vendor_info.put("secondary_phone", secondary_phone);
				vendor_info.put("Address", address);
				vendor_info.put("City", city);
				vendor_info.put("zip", zip);
				vendor_info.put("State", state);
				vendor_info.put("Country", country);
				vendor_info.put("Website", website);
				vendor_info.put("description", description);
				vendor_info.put("category_name", category_name);
				vendor_info.put("category_id", category_id);
				vendor_info.put("add_name", add_name);
				vendor_info.put("representative_name", representative_name);
				vendor_info.put("bgpicture_md5", bgpicturemd5);
				vendor_info.put("bg_pictureurl", bgpictureurl);
				vendor_info.put("office_picture_md5", office_picture_md5);
				vendor_info.put("office_pictureurl", office_pictureurl);
				vendor_info.put("picturemd5", picturemd5);
				vendor_info.put("pictureurl", pictureurl);
				vendor_info.put("share_provider_sms", share_provider_sms);
				vendor_info.put("share_provider_email", share_provider_email);
				vendor_info.put("share_agent_sms", share_agent_sms);
				vendor_info.put("share_agent_email", share_agent_email);
				vendor_info.put("share_app_sms", share_app_sms);
				vendor_info.put("share_app_email", share_app_email);
				vendor_info.put("share_app_email_subject", share_app_email_subject);
				vendor_info.put("share_app_facebook", share_app_facebook);
				vendor_info.put("share_app_facebook_link", share_app_facebook_link);
				vendor_info.put("share_agent_facebook", share_agent_facebook);
				vendor_info.put("share_agent_twitter", share_agent_twitter);
				vendor_info.put("agent_profile_link", agent_profile_link);
				vendor_info.put("app_icon_link", app_icon_link);
				vendor_info.put("share_app_twitter", share_app_twitter);
				vendor_info.put("latitude", latitude);
				vendor_info.put("longitude", longitude);
				vendor_info.put("show_map", show_map);
				vendor_info.put("show_address", show_address);
				vendor_info.put("show_listing", show_listing);
				vendor_info.put("listing_url", listing_url);
				vendor_info.put("show_calculator", show_calculator);
				vendor_info.put("show_refer", show_refer);
				vendor_info.put("invite_code", invite_code);
				vendor_info.put("list_id", list_id);
				vendor_info.put("list_editable", list_editable);
				vendor_info.put("owner", owner);
				vendor_info.put("listOption", list_option);
				vendor_info.put("show_name", show_name);
				vendor_info.put("list_name", list_name);
				vendor_info.put("list_description", list_description);
				vendor_info.put("list_share", list_share);
				vendor_info.put("business_list", business_list);
				vendor_info.put("list_create", list_create);
				vendor_info.put("list_added", list_added);
				vendor_info.put("user_business_list_id", user_business_list_id);
				vendor_info.put("list_image_url", list_image_url);
				vendor_info.put("list_image_md5", list_image_md5);
				vendor_info.put("independent_list", independent_list);
				vendor_info.put("can_be_remove", can_be_remove);
				vendor_info.put("promote_app_subject", promote_app_subject);
				vendor_info.put("promote_app_email", promote_app_email);
				vendor_info.put("promote_app_sms", promote_app_sms);

				// The vendor array always holds exactly one object.
				vendor_list.put(vendor_info);

				// create category array
				JSONArray cat_list = new JSONArray();
				// Categories are scoped by list when a list id is known, otherwise by user. They
				// arrive in sort_order order, and an empty result gives an empty array.
				if(list_id.length()>0) {
					query = "select * from Categories where list_id=? order by sort_order asc";
					query_args = new String[] { list_id };
				}
				else {
					query = "select * from Categories where user_id=? order by sort_order asc";
					query_args = new String[] { user_id };
				}
				Cursor cursor_2 = db.rawQuery(query, query_args);
				// Nothing is added when the cursor is null or has no rows.
				if (null != cursor_2) {
					if (cursor_2.moveToFirst()) {
						do {
							String id = orEmpty(cursor_2.getString(1));
							String name = orEmpty(cursor_2.getString(2));
							String image = orEmpty(cursor_2.getString(3));
							String background = orEmpty(cursor_2.getString(4));
							String count = orEmpty(cursor_2.getString(6));
							String timestamp = orEmpty(cursor_2.getString(10));

							JSONObject category_info = new JSONObject();
							category_info.put("id", id);
							category_info.put("category_name", name);
							category_info.put("category_image", image);
							category_info.put("category_background_image", background);
							category_info.put("count", count);
							category_info.put("timestamp", timestamp);
							
							cat_list.put(category_info);

						} while (cursor_2.moveToNext());
					}
				}

				// create provider array
				cursor_2.close();
				if(list_id.length()>0) {
					query = "select * from ServiceProviders where list_id=? order by sort_order asc";
					query_args = new String[] { list_id };
				}
				else {
					query = "select * from ServiceProviders where user_id=? order by sort_order asc";
					query_args = new String[] { user_id };
				}
				JSONArray provider_list = new JSONArray();
				cursor_2 = db.rawQuery(query, query_args);
				if (null != cursor_2) {
					if (cursor_2.moveToFirst()) {
						do {
							String provider_id = orEmpty(cursor_2.getString(1));
							String provider_company = orEmpty(cursor_2.getString(2));
							String name = orEmpty(cursor_2.getString(3));
							String phone = orEmpty(cursor_2.getString(4));
							String provider_email = orEmpty(cursor_2.getString(5));
							String provider_website = orEmpty(cursor_2.getString(6));
							String provider_address = orEmpty(cursor_2.getString(7));
							String provider_zip = orEmpty(cursor_2.getString(8));
							String provider_city = orEmpty(cursor_2.getString(9));
							String state_id = orEmpty(cursor_2.getString(10));
							String provider_state = orEmpty(cursor_2.getString(11));
							String country_id = orEmpty(cursor_2.getString(12));
							String provider_country = orEmpty(cursor_2.getString(13));
							String subcategory_id = orEmpty(cursor_2.getString(14));
							String sub_category = orEmpty(cursor_2.getString(15));
							String provider_category_id = orEmpty(cursor_2.getString(16));
							String provider_category = orEmpty(cursor_2.getString(17));
							String provider_description = orEmpty(cursor_2.getString(18));
							String provider_discount = orEmpty(cursor_2.getString(19));
							String ad_id = orEmpty(cursor_2.getString(20));
							String list_name_on = orEmpty(cursor_2.getString(21));
							String discount_on = orEmpty(cursor_2.getString(22));
							String discount_title = orEmpty(cursor_2.getString(23));
							String provider_longitude = orEmpty(cursor_2.getString(24));
							String provider_latitude = orEmpty(cursor_2.getString(25));
							String provider_ad = orEmpty(cursor_2.getString(26));
							String logo_url = orEmpty(cursor_2.getString(27));
							String banner_url = orEmpty(cursor_2.getString(28));
							String profile_url = orEmpty(cursor_2.getString(29));
							String header_color = orEmpty(cursor_2.getString(30));
							String sort_order_value = orEmpty(cursor_2.getString(31));
							String provider_show_map = orEmpty(cursor_2.getString(38));
							String provider_show_address = orEmpty(cursor_2.getString(40));
							String is_user_provider = orEmpty(cursor_2.getString(42));
							String lock = orEmpty(cursor_2.getString(43));
							String show = orEmpty(cursor_2.getString(44));
							String isMarketPlace = orEmpty(cursor_2.getString(45));
							// Column 47 holds the id string and column 46 the names text. The two
							// are read in reverse column order on purpose of the key names, so
							// keep the indexes paired with their keys.
							String provider_category_id_string = orEmpty(cursor_2.getString(47));
							String provider_category_string = orEmpty(cursor_2.getString(46));
							
							Logger.logInfo("provider_id", "provider_id="+provider_id+", provider_category_id_string="+provider_category_id_string+", provider_category_string="+provider_category_string);
							// Column 46 must hold JSON array text such as ["A","B"]. Anything else
							// throws JSONException, which skips to the catch. The caller then gets
							// the status "0" object, and no provider from this call is returned.
							JSONArray provider_category_string_array = new JSONArray(provider_category_string);

							JSONObject provider_info = new JSONObject();
							provider_info.put("id", provider_id);
							// Every provider carries the resolved list_id, which may be empty when
							// the query was scoped by user.
							provider_info.put("list_id", list_id);
							provider_info.put("provider_category_id_string", provider_category_id_string);
							provider_info.put("provider_category_string", provider_category_string_array);
							// Rows from ServiceProviders are always marked as providers with "1".
							provider_info.put("is_provider", "1");
							provider_info.put("company", provider_company);
							provider_info.put("name", name);
							provider_info.put("list_name_on", list_name_on);
							provider_info.put("phone", phone);
							provider_info.put("email", provider_email);
							provider_info.put("website", provider_website);
							provider_info.put("latitude", provider_latitude);
							provider_info.put("longitude", provider_longitude);
							provider_info.put("address", provider_address);
							provider_info.put("city", provider_city);
							provider_info.put("state_id", state_id);
							provider_info.put("state", provider_state);
							provider_info.put("country", provider_country);
							provider_info.put("country_id", country_id);
							provider_info.put("zip", provider_zip);
							provider_info.put("description", provider_description);
							provider_info.put("subcategory_id", subcategory_id);
							provider_info.put("subcategory", sub_category);
							provider_info.put("category_id", provider_category_id);
							provider_info.put("category", provider_category);
							provider_info.put("discount_on", discount_on);
							provider_info.put("discount_title", discount_title);
							provider_info.put("discount", provider_discount);
							provider_info.put("ad", provider_ad);
							provider_info.put("ad_id", ad_id);
							provider_info.put("logo_url", logo_url);
							provider_info.put("banner_url", banner_url);
							provider_info.put("profile_url", profile_url);
							provider_info.put("header_color", header_color);
							// The timestamp key carries the sort_order column value, not a time.
							provider_info.put("timestamp", sort_order_value);
							provider_info.put("show_map", provider_show_map);
							provider_info.put("show_address", provider_show_address);
							provider_info.put("is_user_provider", is_user_provider);
							provider_info.put("lock", lock);
							provider_info.put("show", show);
							provider_info.put("is_market_place", isMarketPlace);

							provider_list.put(provider_info);
						} while (cursor_2.moveToNext());
					}
				}

				// Get dashboard details.
				cursor_2.close();
				// Dashboard is scoped like categories and providers, and only the first row is
				// used. With no row, speed stays "5" and discount and ad stay "0".
				if(list_id.length()>0) {
					query = "select * from Dashboard where list_id=?";
					query_args = new String[] { list_id };
				}
				else {
					query = "select * from Dashboard where user_id=?";
					query_args = new String[] { user_id };
				}
				Cursor cursor_3 = db.rawQuery(query, query_args);
				if (cursor_3.moveToFirst()) {
					speed = orEmpty(cursor_3.getString(2));
					discount = orEmpty(cursor_3.getString(3));
					ad = orEmpty(cursor_3.getString(4));
				}
				cursor_3.close();
				// The result is rebuilt from scratch so the status "0" placeholder is replaced,
				// not merged.
				jo = new JSONObject();
				j = new JSONObject();
				j.put("status", "1");
				jo.put("status", j);
				jo.put("speed", speed);
				jo.put("enable_agent_title", enable_agent_title);
				jo.put("enable_advertising", enable_advertising);
				jo.put("enable_banner", enable_banner);
				jo.put("discount", discount);
				jo.put("ad", ad);
				jo.put("vendor", vendor_list);
				jo.put("category", cat_list);
				jo.put("provider", provider_list);
			}
			cursor.close();
		} catch (JSONException e1) {
			Logger.logInfo("db error: ","create json object error "+ e1.getMessage().toString());
		}
		getInstance().release();
		long f_time = System.currentTimeMillis();
		// The difference is in milliseconds. For example, 250 ms is logged as "250.0 / 1000
		// seconds".
		double t = f_time-s_time;
		Logger.logInfo("db message: ", "end fetch agent detail data");
		Logger.logInfo("Time: ", t+" / 1000 seconds");
		return jo.toString();
	}
}
