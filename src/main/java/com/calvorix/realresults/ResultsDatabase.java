/*
 * Caches server data for an agent app in local SQLite tables and turns it back into JSON strings,
 * maps and lists for callers. One shared object is created by initializeInstance and fetched with
 * getInstance. Every method that reads or writes a table takes the connection through
 * acquireDatabase and hands it back through release; these keep a count, so the connection opens
 * on the first acquire and closes when the count falls back to zero. Most save methods parse a
 * server payload, upsert each row by selecting on its key and then updating or inserting, and many
 * then delete rows in the same scope that the payload no longer lists. Fetch methods wrap each
 * cursor value with orEmpty and return a status flag that stays at its failure value unless the
 * main row is found. Each save stamps a device-local last_update and keeps the server's own date
 * apart in last_update_remote, and the getLast and fetchLast methods read such stored dates back.
 */
package com.calvorix.realresults;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.norlator.config.Endpoints;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and writes the app's local SQLite tables. Each method acquires the database, does its work
 * and releases it before returning. Every column is read by position, so the indexes here must
 * follow the column order of each table.
 */
public class ResultsDatabase {
	// data members
	private SQLiteDatabase database;
	/**
	 * Shared by every caller. It is set only by the first initializeInstance call, and
	 * acquireDatabase asks it for a writable database each time openCount goes from 0 to 1.
	 */
	private static SQLiteOpenHelper dbHelper;
    /**
     * Holds the single shared object. It stays null until initializeInstance runs, and while it is
     * null getInstance throws IllegalStateException instead of returning.
     */
    private static ResultsDatabase instance = null;
    /**
     * Counts acquireDatabase calls that have no matching release yet. Only the synchronized
     * acquire and release methods change it. The connection in database is opened when it steps
     * from 0 to 1 and closed when it returns to 0, so each acquire must be paired with exactly one
     * release, or the connection stays open or closes under a caller still using it.
     */
    private int openCount;

    // Table names

    private static final String TABLE_SERVICE_PROVIDERS = "ServiceProviders";
    private static final String TABLE_DISCOUNT_SERVICE_PROVIDERS = "DiscountServiceProviders";
    private static final String TABLE_USER_ACTIVITIES = "UserActivities";
    private static final String TABLE_HIDE_SERVICE_PROVIDERS = "HideServiceProviders";
    private static final String TABLE_APP_INFO = "AppInfo";
    private static final String TABLE_LIST_MEMBERS = "ListMembers";
    private static final String TABLE_USER_DATA = "Users";

    /**
     * Creates the shared object only on the first call and keeps that call's helper. Later calls
     * change nothing, even when they pass a different helper. The method is synchronized, so two
     * threads cannot both see null and build two objects with separate counters.
     */
    public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new ResultsDatabase();
            dbHelper = helper;
        }
    }

    /**
     * initializeInstance must run first, or this throws IllegalStateException with the class name
     * and a hint. The data methods below call acquire and release on this shared object rather
     * than on whatever reference the caller holds, so they all move the same counter.
     */
    public static synchronized ResultsDatabase getInstance() {
        if (instance == null) {
            throw new IllegalStateException(ResultsDatabase.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

	public void init(Context context) {
		
	}

	public void reload(Context context) {
		init(context);
	}

	/**
	 * Gives the same result as orEmpty. The provider category, office agent and user provider date
	 * readers further down call it under this name.
	 */
	public String isNull(String field) {
		return orEmpty(field);
	}

	/**
	 * Builds the agent-screen JSON from cached rows. The vendor object merges Users, Reward,
	 * AppOffice, Lists and AppInfo, and it sits beside arrays of Categories and ServiceProviders
	 * and the Dashboard speed, discount and ad values. list_id and list_user_id must be non-null
	 * because their length is read, and an empty value widens the Lists lookup. The result is
	 * {"status":{"status":"0"}} when no Users row matches user_id or a JSONException is thrown,
	 * because jo is replaced only once every part is built.
	 */
	public String fetchAgentDetails(String user_id, String app_id, String list_id, String list_user_id){
		Logger.logInfo("db message: ", "start fetch agent details,user_id="+user_id+", list_id="+list_id);
		long s_time = System.currentTimeMillis();
		// Acquired before the try and released after the catch, so the count stays balanced both
		// when the method finishes and when a JSONException ends the try early.
		SQLiteDatabase db = getInstance().acquireDatabase();
		JSONObject jo = new JSONObject();

		try {
			// Sets the failure shape first. A caller receives it unchanged when the user row is
			// missing or any later step throws JSONException.
			JSONObject j = new JSONObject();
			j.put("status", "0");
			jo.put("status", j);
			// Only the first matching user row is read. The cursor stays open while every other
			// query runs and is closed at the end of the try.
			Cursor cursor = db.rawQuery("select * from Users where user_id=? ", new String[] { user_id });
			// read user details.
			if (cursor.moveToFirst()) {
				// Users values are taken by fixed position. Positions 19, 20 and the other gaps
				// hold columns this JSON does not send. getLastUserInfoDate, fetchDiscountsJson,
				// getUserProviderJson, getAgentData, getLoginData and saveProviderDetails also
				// read Users by position, so a change in column order must be carried into all of
				// them.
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
				// office_id from position 21 drives the AppOffice lookup below and is sent back
				// unchanged in the vendor object.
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
				// Positions 31 to 36, 41, 45, 49 to 51 and 57 to 61 are skipped. The share flags
				// sit at 37 to 40, and fetchDiscountsJson and saveProviderDetails read the
				// provider share texts from the same positions 39 and 40.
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
				// The reward fields default to empty when the user has no Reward row. reward can
				// be replaced again further down by the list's own value.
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
				// Looked up by the office_id read from Users. When no AppOffice row matches, both
				// office picture fields stay empty and the user's own names are kept.
				cursor_1 = db.rawQuery("select * from AppOffice where office_id=?", new String[] { office_id });
				if (cursor_1.moveToFirst()) {
					office_picture_md5 = orEmpty(cursor_1.getString(7));
					office_pictureurl = orEmpty(cursor_1.getString(6));
					String office_company = orEmpty(cursor_1.getString(4));
					// For account types "7" and "11", a non-empty office company name replaces
					// company and fullname and blanks firstname. For example, account type "11"
					// with office company "X Group" sends Company "X Group", fullname "X Group"
					// and firstname "". Any other type, or an empty office name, keeps the names
					// from Users.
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
				String list_share = "1";
				String business_list = "1";
				String list_create = "";
				String list_added = "";
				String user_business_list_id = "";
				String owner = "0";
				String list_editable = "0";
				String query;
				String[] query_args;
				// Chooses one of four Lists queries, depending on which of list_id and
				// list_user_id are non-empty; user_id is always bound as vendor_id. For example,
				// list_id "" with list_user_id "9" gives "vendor_id=? and user_id=?" bound to
				// {user_id, "9"}. Only the first row is used, so without a list_id the list that
				// wins depends on the order SQLite returns rows in.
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
				// Without a matching list, every list field keeps its default and list_id stays
				// the caller's value, which may be empty.
				if (cursor_1.moveToFirst()) {
					// Replaces the caller's list_id with the found row's id. The Categories,
					// ServiceProviders and Dashboard queries below, and the list_id put into each
					// provider, all use this replaced value.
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
					// When a list row exists, positions 35, 37, 38 and 39 override reward,
					// show_listing, show_calculator and list_option, which were first read from
					// Reward and Users. The list's own settings therefore win over the user's.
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
				// AppInfo is read by position: 19 for enable_advertising, 21 for enable_banner, 22
				// for enable_agent_title and 23 for the app icon link. fetchDiscountsJson and
				// fetchShareProviderMessage read positions 19 and 21 the same way.
				cursor_1 = db.rawQuery("select * from AppInfo where app_id=?", new String[] { app_id });
				if (cursor_1.moveToFirst()) {
					enable_advertising = orEmpty(cursor_1.getString(19));
					enable_banner = orEmpty(cursor_1.getString(21));
					enable_agent_title = orEmpty(cursor_1.getString(22));
					app_icon_link = orEmpty(cursor_1.getString(23));
				}
				cursor_1.close();
				
				// A list whose business_list is "0" always sends show_calculator and show_listing
				// as "0" and an empty listOption, whatever Users or Lists stored for them.
				if(business_list.equalsIgnoreCase("0")){
					show_calculator = "0";
					show_listing = "0";
					list_option = "";
				}

				// create vendor array.
				JSONArray vendor_list = new JSONArray();
				JSONObject vendor_info = new JSONObject();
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

				// The single vendor object goes into the array only after every field is set. The
				// array is then placed under "vendor" in the success object.
				vendor_list.put(vendor_info);

				// create category array
				JSONArray cat_list = new JSONArray();
				// Categories come from the resolved list when one is known; otherwise they come
				// from every row owned by user_id. Ordering by sort_order gives the server's
				// order, because the save methods store each item's array index there.
				if(list_id.length()>0) {
					query = "select * from Categories where list_id=? order by sort_order asc";
					query_args = new String[] { list_id };
				}
				else {
					query = "select * from Categories where user_id=? order by sort_order asc";
					query_args = new String[] { user_id };
				}
				Cursor cursor_2 = db.rawQuery(query, query_args);
				if (null != cursor_2) {
					if (cursor_2.moveToFirst()) {
						do {
							// Categories positions: 1 is sent as id, 2 as category_name, 3 as the
							// image, 4 as the background image, 6 as count and 10 as timestamp.
							// Positions 5, 7, 8 and 9 are not sent.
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
				// Providers use the same scope rule as categories: the list when list_id is
				// non-empty, otherwise every provider row stored for user_id, ordered by
				// sort_order.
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
							// ServiceProviders positions 1 to 31 are read in order, along with 38,
							// 40 and 42 to 47. searchProviders reads the same positions from the
							// same table, so both need updating if the column layout changes.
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
							// Positions 38 and 40 feed show_map and show_address. Positions 32 to
							// 37, 39 and 41 are not sent here; fetchLastProviderInfoDate reads
							// position 39 as the provider's stored date.
							String provider_show_map = orEmpty(cursor_2.getString(38));
							String provider_show_address = orEmpty(cursor_2.getString(40));
							String is_user_provider = orEmpty(cursor_2.getString(42));
							String lock = orEmpty(cursor_2.getString(43));
							String show = orEmpty(cursor_2.getString(44));
							String isMarketPlace = orEmpty(cursor_2.getString(45));
							// Position 47 is sent as provider_category_id_string. Position 46 is
							// parsed as a JSON array on the next line, so it is read here in the
							// reverse order of the two keys.
							String provider_category_id_string = orEmpty(cursor_2.getString(47));
							String provider_category_string = orEmpty(cursor_2.getString(46));
							
							Logger.logInfo("provider_id", "provider_id="+provider_id+", provider_category_id_string="+provider_category_id_string+", provider_category_string="+provider_category_string);
							// new JSONArray throws JSONException when the stored text is empty or
							// not an array. The catch then returns the pre-set status-0 result for
							// the whole call.
							JSONArray provider_category_string_array = new JSONArray(provider_category_string);

							JSONObject provider_info = new JSONObject();
							provider_info.put("id", provider_id);
							// Every provider object carries the resolved list_id from above, not a
							// list value stored in its own row.
							provider_info.put("list_id", list_id);
							provider_info.put("provider_category_id_string", provider_category_id_string);
							provider_info.put("provider_category_string", provider_category_string_array);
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
				// Dashboard uses the same scope rule. Positions 2, 3 and 4 give speed, discount
				// and ad; when no row matches, the defaults "5", "0" and "0" from above are sent.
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
				// The failure object is replaced only here, after every part is built. A caller
				// therefore sees either status 1 with all three arrays and the app flags, or the
				// status-0 shape with nothing else.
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
		// Released once, whether the try finished or the catch ran, matching the single acquire
		// above.
		getInstance().release();
		long f_time = System.currentTimeMillis();
		// Elapsed wall time in milliseconds. The log line prints that number followed by the
		// literal text "/ 1000 seconds", and every method in this class times itself the same way.
		double t = f_time-s_time;
		Logger.logInfo("db message: ", "end fetch agent detail data");
		Logger.logInfo("Time: ", t+" / 1000 seconds");
		return jo.toString();
	}


    /**
     * Stores the agent-screen JSON. It upserts the vendor into Users, Reward, AppOffice, AppInfo,
     * Lists, Dashboard and the dashboard=1 HideServiceProviders row, then syncs Categories and
     * ServiceProviders for the list and deletes rows the payload no longer contains. All writes
     * run inside one transaction on the shared connection. It returns false when any expected key
     * is missing or has the wrong type, because getString and getJSONArray then throw
     * JSONException.
     */
    public boolean saveAgentDetail(String appDetail, String appId, String user_id) {
        Logger.logInfo("db message: ", "start save agent detail data");
        long startTime = System.currentTimeMillis();
        boolean result = true;
        // One local timestamp, in the device's default time zone, written to every last_update
        // column this call touches, so all rows of one save carry the same value.
        String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        final SQLiteDatabase database = getInstance().acquireDatabase();
        // The transaction spans every upsert and delete below, so other users of the shared
        // connection see the new rows only after endTransaction.
        database.beginTransaction();
        try {
            JSONObject jsonAppDetailObject = new JSONObject(appDetail);
            // Only the first element of vendor is used. An empty vendor array throws
            // JSONException, and the method returns false without writing anything.
            JSONObject jsonVendorObject = jsonAppDetailObject.getJSONArray("vendor").getJSONObject(0);

            // userId comes from the payload and keys the Users, Reward, Dashboard, hide and
            // provider rows. The user_id parameter is a separate value that only narrows the Lists
            // lookup and goes into a newly inserted Lists row.
            String userId = jsonVendorObject.getString("id");
            String accountType = jsonVendorObject.getString("account_type");
            String partnerId = jsonVendorObject.getString("partner_id");
            String title = jsonVendorObject.getString("title");
            String officeId = jsonVendorObject.getString("office_id");
            String isPro = jsonVendorObject.getString("isPro");
            String added = jsonVendorObject.getString("added");
            String rewardDescription = jsonVendorObject.getString("reward");
            String giveReward = jsonVendorObject.getString("give_reward");
            String programType = jsonVendorObject.getString("program_type");

            String firstName = jsonVendorObject.getString("firstname");
            String lastName = jsonVendorObject.getString("lastname");
            String fullName = jsonVendorObject.getString("fullname");
            String email = jsonVendorObject.getString("email");

            String company = jsonVendorObject.getString("Company");
            String businessPhone = jsonVendorObject.getString("primary_phone");
            String secondPhone = jsonVendorObject.getString("secondary_phone");
            String address = jsonVendorObject.getString("Address");
            String latitude = jsonVendorObject.getString("latitude");
            String longitude = jsonVendorObject.getString("longitude");
            String city = jsonVendorObject.getString("City");
            String zip = jsonVendorObject.getString("zip");
            String state = jsonVendorObject.getString("State");
            // stateZip is read from state_id and stateId from country_id. Each is written back to
            // the column of the key it was read from.
            String stateZip = jsonVendorObject.getString("state_id");
            String stateId = jsonVendorObject.getString("country_id");
            String country = jsonVendorObject.getString("Country");
            String website = jsonVendorObject.getString("Website");
            String aboutMe = jsonVendorObject.getString("description");

            String categoryName = jsonVendorObject.getString("category_name");
            String categoryId = jsonVendorObject.getString("category_id");

            String signature = jsonVendorObject.getString("add_name");
            String realEstateCompany = jsonVendorObject.getString("representative_name");

            String background_picture_md5 = jsonVendorObject.getString("bgpicture_md5");
            String background_picture_url = jsonVendorObject.getString("bg_pictureurl");

            String office_logo_md5 = jsonVendorObject.getString("office_picture_md5");
            String office_logo_url = jsonVendorObject.getString("office_pictureurl");

            String picture_md5 = jsonVendorObject.getString("picturemd5");
            String picture_url = jsonVendorObject.getString("pictureurl");

            String share_provider_sms = jsonVendorObject.getString("share_provider_sms");
            String share_provider_email = jsonVendorObject.getString("share_provider_email");
            String share_agent_sms = jsonVendorObject.getString("share_agent_sms");
            String share_agent_email = jsonVendorObject.getString("share_agent_email");
            String share_app_sms = jsonVendorObject.getString("share_app_sms");
            String share_app_email = jsonVendorObject.getString("share_app_email");
            String share_app_email_subject = jsonVendorObject.getString("share_app_email_subject");
            String share_app_facebook = jsonVendorObject.getString("share_app_facebook");
            String app_icon_link = jsonVendorObject.getString("app_icon_link");
            String share_app_facebook_link = jsonVendorObject.getString("share_app_facebook_link");
            String share_app_twitter = jsonVendorObject.getString("share_app_twitter");
            String show_map = jsonVendorObject.getString("show_map");
            String show_address = jsonVendorObject.getString("show_address");

            String show_carousel = jsonVendorObject.getString("show_listing");
            String carousel_address = jsonVendorObject.getString("listing_url");

            String share_agent_facebook = jsonVendorObject.getString("share_agent_facebook");
            String share_agent_twitter = jsonVendorObject.getString("share_agent_twitter");
            String agent_profile_link = jsonVendorObject.getString("agent_profile_link");

            String promote_app_subject = jsonVendorObject.getString("promote_app_subject");
            String promote_app_email = jsonVendorObject.getString("promote_app_email");
            String promote_app_sms = jsonVendorObject.getString("promote_app_sms");

            String showCalculator = jsonVendorObject.getString("show_calculator");
            String showRefer = jsonVendorObject.getString("show_refer");
            String share_mortgage_subject = jsonVendorObject.getString("share_mortgage_subject");
            String share_mortgage_email = jsonVendorObject.getString("share_mortgage_email");

            String apply_mortgage_subject = jsonVendorObject.getString("apply_mortgage_subject");
            String apply_mortgage_email = jsonVendorObject.getString("apply_mortgage_email");

            String listView = jsonVendorObject.getString("listOption");

            String show_name = jsonVendorObject.getString("show_name");

            String userCode = jsonVendorObject.getString("invite_code");

            String listId = jsonVendorObject.getString("list_id");
            String listDescription = jsonVendorObject.getString("list_description");
            String listEditable = jsonVendorObject.getString("list_editable");
            String listName = jsonVendorObject.getString("list_name");
            String listShare = jsonVendorObject.getString("list_share");
            String owner = jsonVendorObject.getString("owner");
            String businessList = jsonVendorObject.getString("business_list");
            String create = jsonVendorObject.getString("list_create");
            String listAdded = jsonVendorObject.getString("list_added");
            String userBusinessListId = jsonVendorObject.getString("user_business_list_id");
            String listImageUrl = jsonVendorObject.getString("list_image_url");
            String listImageMd5 = jsonVendorObject.getString("list_image_md5");
            String independentList = jsonVendorObject.getString("independent_list");
            String can_be_remove = jsonVendorObject.getString("can_be_remove");

            // These keys sit at the top level of the payload beside vendor, not inside it.
            // last_update and hide_id must be present as well, or the whole save returns false.
            String enableAgentTitle = jsonAppDetailObject.getString("enable_agent_title");
            String enableAdvertising = jsonAppDetailObject.getString("enable_advertising");
            String enableBanner = jsonAppDetailObject.getString("enable_banner");
            String speed = jsonAppDetailObject.getString("speed");
            String discount = jsonAppDetailObject.getString("discount");
            String ad = jsonAppDetailObject.getString("ad");
            String remoteUpdate = jsonAppDetailObject.getString("last_update");
            String hide_id = jsonAppDetailObject.getString("hide_id");

            // The Users values carry last_update as the local time and last_update_remote as the
            // payload's last_update, so the stored local and server dates stay apart.
            ContentValues values = new ContentValues();
            values.put("firstname", firstName);
            values.put("lastname", lastName);
            values.put("fullname", fullName);
            values.put("email", email);
            values.put("accountType", accountType);
            values.put("company", company);
            values.put("primary_phone", businessPhone);
            values.put("secondary_phone", secondPhone);
            values.put("address", address);
            values.put("city", city);
            values.put("zip", zip);
            values.put("state", state);
            values.put("country", country);
            values.put("state_id", stateZip);
            values.put("country_id", stateId);
            values.put("website", website);
            values.put("category_id", categoryId);
            values.put("category_name", categoryName);
            values.put("description", aboutMe);

            values.put("title", title);
            values.put("office_id", officeId);
            values.put("partner_id", partnerId);
            values.put("profile_picture_md5", picture_md5);
            values.put("profile_picture_url", picture_url);
            values.put("bgpicture_md5", background_picture_md5);
            values.put("bg_pictureurl", background_picture_url);

            values.put("add_name", signature);
            values.put("added", added);
            values.put("isPro", isPro);
            values.put("representative_name", realEstateCompany);
            values.put("share_agent_sms", share_agent_sms);
            values.put("share_agent_email", share_agent_email);
            values.put("share_provider_sms", share_provider_sms);
            values.put("share_provider_email", share_provider_email);
            values.put("longitude", longitude);
            values.put("latitude", latitude);

            values.put("last_update", updateTime);
            values.put("show_map", show_map);
            values.put("show_address", show_address);
            values.put("listOption", listView);
            values.put("show_name", show_name);
            values.put("show_listing", show_carousel);
            values.put("listing_url", carousel_address);
            values.put("show_calculator", showCalculator);
            values.put("share_agent_facebook", share_agent_facebook);
            values.put("share_agent_twitter", share_agent_twitter);
            values.put("agent_profile_link", agent_profile_link);
            values.put("promote_app_subject", promote_app_subject);
            values.put("promote_app_email", promote_app_email);
            values.put("promote_app_sms", promote_app_sms);
            values.put("last_update_remote", remoteUpdate);
            values.put("share_mortgage_subject", share_mortgage_subject);
            values.put("share_mortgage_email", share_mortgage_email);
            values.put("apply_mortgage_subject", apply_mortgage_subject);
            values.put("apply_mortgage_email", apply_mortgage_email);

            // This is the select-then-write upsert used for every table below. The insert path
            // adds the key column to the values, while the update path matches on the key and
            // leaves it untouched. The cursor is closed before the next table is handled.
            Cursor cursor = database.rawQuery("select * from Users where user_id=?", new String[]{userId});
            if(!cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "insert user, user_id=" + userId);
                values.put("user_id", userId);
                database.insert("Users", null, values);
            } else {
                Logger.logInfo("db message: ", "update user, user_id=" + userId);
                database.update("Users", values, "user_id = ? ",
                        new String[]{userId});
            }
            cursor.close();

            // The Reward row is keyed by the same userId. get_reward takes the vendor's reward
            // text, which fetchAgentDetails sends back under reward.
            ContentValues rewardValues = new ContentValues();
            rewardValues.put("program_type", programType);
            rewardValues.put("give_reward", giveReward);
            rewardValues.put("get_reward", rewardDescription);
            rewardValues.put("last_update", updateTime);
            cursor = database.rawQuery("select * from Reward where user_id=?", new String[]{userId});
            if(!cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "insert user reward, user_id=" + userId);
                rewardValues.put("user_id", userId);
                database.insert("Reward", null, rewardValues);
            } else {
                Logger.logInfo("db message: ", "update user reward, user_id=" + userId);
                database.update("Reward", rewardValues, "user_id = ? ",
                        new String[]{userId});
            }
            cursor.close();

            // org_name is set to the company only for account types "7" and "11"; for any other
            // type it is written as "". fetchAgentDetails uses this name to replace the displayed
            // company for those same two types.
            String AppOfficeName = "";
            if("7".equalsIgnoreCase(accountType)) {
                AppOfficeName = company;
            } else if("11".equalsIgnoreCase(accountType)) {
                AppOfficeName = company;
            }
            // No office row is written when office_id is empty or "0". The office logo fields from
            // the payload are then dropped.
            if (officeId.length() > 0 && !officeId.equalsIgnoreCase("0")) {
                ContentValues officeValues = new ContentValues();
                officeValues.put("office_logo_md5", office_logo_md5);
                officeValues.put("office_logo_url", office_logo_url);
                officeValues.put("org_name", AppOfficeName);
                officeValues.put("last_update", updateTime);
                cursor = database.rawQuery("select * from AppOffice where office_id=?", new String[]{officeId});
                if (cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "update office, office_id=" + officeId);
                    database.update("AppOffice", officeValues, "office_id = ? ",
                            new String[]{officeId});
                } else {
                    Logger.logInfo("db message: ", "insert office, office_id=" + officeId);
                    officeValues.put("office_id", officeId);
                    database.insert("AppOffice", null, officeValues);
                }
                cursor.close();
            }

            // AppInfo is keyed by the appId parameter, not by any value in the payload. The app
            // icon link is read from the vendor object and stored as icon_url.
            ContentValues appInforValues = new ContentValues();
            appInforValues.put("enable_advertising", enableAdvertising);
            appInforValues.put("enable_banner", enableBanner);
            appInforValues.put("enable_agent_title", enableAgentTitle);
            appInforValues.put("icon_url", app_icon_link);
            appInforValues.put("last_update", updateTime);
            cursor = database.rawQuery("select * from AppInfo where app_id=?", new String[]{appId});
            if(!cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "insert app info, app_id=" + appId);
                appInforValues.put("app_id", appId);
                database.insert("AppInfo", null, appInforValues);
            } else {
                Logger.logInfo("db message: ", "update app info, app_id=" + appId);
                database.update("AppInfo" , appInforValues, "app_id = ? ",
                        new String[] {appId });
            }
            cursor.close();

            // Lists values repeat several fields also stored in Users (show_listing,
            // show_calculator, listOption, promote_app_*), so fetchAgentDetails can prefer the
            // list's copies. The three promote_app values are put twice, and the second put simply
            // overwrites the first with the same value.
            ContentValues listValues = new ContentValues();
            listValues.put("list_name", listName);
            listValues.put("business_list", businessList);
            listValues.put("owner", owner);
            listValues.put("editable", listEditable);
            listValues.put("picturemd5", listImageMd5);
            listValues.put("pictureurl", listImageUrl);
            listValues.put("list_description", listDescription);
            listValues.put("list_share", listShare);
            listValues.put("created", create);
            listValues.put("added", listAdded);
            listValues.put("user_business_list_id", userBusinessListId);

            listValues.put("share_app_sms", share_app_sms);
            listValues.put("share_app_email", share_app_email);
            listValues.put("share_app_email_subject", share_app_email_subject);
            listValues.put("share_app_facebook", share_app_facebook);
            listValues.put("share_app_twitter", share_app_twitter);
            listValues.put("share_app_facebook_link", share_app_facebook_link);

            listValues.put("show_refer", showRefer);
            listValues.put("promote_app_subject", promote_app_subject);
            listValues.put("promote_app_email", promote_app_email);
            listValues.put("promote_app_sms", promote_app_sms);
            listValues.put("invite_code", userCode);
            listValues.put("independent_list", independentList);
            listValues.put("reward", rewardDescription);
            listValues.put("can_be_remove", can_be_remove);
            listValues.put("show_listing", show_carousel);
            listValues.put("show_calculator", showCalculator);
            listValues.put("listOption", listView);
            listValues.put("promote_app_subject", promote_app_subject);
            listValues.put("promote_app_email", promote_app_email);
            listValues.put("promote_app_sms", promote_app_sms);

            // The Lists lookup always matches list_id and the payload's vendor id, plus the
            // caller's user_id when it is non-empty. For example, listId "5", userId "2" and
            // user_id "" give "list_id=? and vendor_id=?" bound to {"5","2"}.
            String sql = "select * from Lists where list_id=? and vendor_id=?";
            ArrayList<String> listArgs = new ArrayList<String>(Arrays.asList(listId, userId));
            if(user_id.length() > 0) {
                sql = sql + " and user_id=?";
                listArgs.add(user_id);
            }
            cursor = database.rawQuery(sql, listArgs.toArray(new String[0]));
            if (!cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "insert list info, user_id=" + userId + ", list_id=" + listId);
                listValues.put("vendor_id", userId);
                listValues.put("user_id", user_id);
                listValues.put("list_id", listId);
                database.insert("Lists", null, listValues);
            } else {
                Logger.logInfo("db message: ", "update list info, user_id=" + userId + ", list_id=" + listId);
                // The update matches on vendor_id and list_id only, so it reaches every row of
                // that vendor and list whatever user_id they hold.
                database.update("Lists", listValues, "vendor_id = ? and list_id = ?",
                        new String[]{userId, listId});
            }
            cursor.close();

            ContentValues dashboardValues = new ContentValues();
            dashboardValues.put("speed", speed);
            dashboardValues.put("discount", discount);
            dashboardValues.put("ad", ad);
            dashboardValues.put("user_id", userId);
            dashboardValues.put("last_update_remote", remoteUpdate);
            dashboardValues.put("last_update", updateTime);
            // The Dashboard row is keyed by list_id alone. user_id is written on both paths, so an
            // existing row is reassigned to this vendor.
            cursor = database.rawQuery("select * from Dashboard where list_id=?", new String[]{listId});
            if (!cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "insert dashboard info, list_id=" + listId);
                dashboardValues.put("list_id", listId);
                database.insert("Dashboard", null, dashboardValues);
            } else {
                Logger.logInfo("db message: ", "update dashboard info, list_id=" + listId);
                database.update("Dashboard" , dashboardValues, "list_id = ? ",
                        new String[] {listId });
            }
            cursor.close();

            ContentValues hideValues = new ContentValues();
            hideValues.put("hide_id", hide_id);
            hideValues.put("last_update_remote", remoteUpdate);
            hideValues.put("last_update", updateTime);
            // Flag 1 marks the hide row that fetchDashboardHiddenIds reads. In the same table
            // saveDiscountData uses flag 0 and saveUserProviders uses flag 2, so each flag value
            // is a separate slot.
            cursor = database.rawQuery("select * from HideServiceProviders where list_id=? and dashboard=1", new String[]{listId});
            if (!cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "insert hide ids, list_id=" + listId);
                hideValues.put("list_id", listId);
                hideValues.put("user_id", userId);
                hideValues.put("dashboard", "1");
                database.insert("HideServiceProviders", null, hideValues);
            } else {
                Logger.logInfo("db message: ", "update hide ids, list_id=" + listId);
                database.update("HideServiceProviders" , hideValues, "list_id = ? and dashboard=1",
                        new String[] {listId });
            }
            cursor.close();

            // Collects the received category ids for the cleanup delete. sort_order stores the
            // array index as text, so three categories get "0", "1" and "2" and read back in
            // server order. String sort_order values of ten or more would sort as text unless the
            // column's type converts them.
            ArrayList categoryArray = new ArrayList();
            JSONArray jsonArray_Category = jsonAppDetailObject.getJSONArray("category");
            for (int i=0; i < jsonArray_Category.length(); i++) {
                JSONObject categoryObject = jsonArray_Category.getJSONObject(i);
                String category_id = categoryObject.getString("id");
                String category_name = categoryObject.getString("category_name");
                String category_count = categoryObject.getString("count");
                String category_image = categoryObject.getString("category_image");
                String category_background_image = categoryObject.getString("category_background_image");
                String picture_timestamp = categoryObject.getString("timestamp");

                categoryArray.add(category_id);

                ContentValues categoryValues = new ContentValues();
                categoryValues.put("category_name", category_name);
                categoryValues.put("category_image", category_image);
                categoryValues.put("category_background_image", category_background_image);
                categoryValues.put("count", category_count);
                categoryValues.put("sort_order", ""+i);
                categoryValues.put("picture_timestamp", picture_timestamp);
                categoryValues.put("last_update", updateTime);
                // Categories are keyed by list and category id together. The same category id can
                // exist once per list.
                cursor = database.rawQuery("select * from Categories where list_id=? and category_id=?", new String[]{listId, category_id});
                if (!cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "insert category, category_id=" + category_id);
                    categoryValues.put("user_id", userId);
                    categoryValues.put("list_id", listId);
                    categoryValues.put("category_id", category_id);
                    database.insert("Categories", null, categoryValues);
                } else {
                    Logger.logInfo("db message: ", "update category, category_id=" + category_id);
                    database.update("Categories", categoryValues, "category_id = ? and list_id = ? ",
                            new String[]{category_id, listId});
                }
                cursor.close();

            }

            // Removes categories of this list that are missing from the payload; an empty category
            // array deletes all of them. For example, ids {4,7} give "category_id not IN (?,?) and
            // list_id=?" bound to {4, 7, listId}.
            String sql_categories = "delete from Categories where list_id=?";
            ArrayList<Object> categoryArgs = new ArrayList<Object>();
            if(categoryArray.size() > 0) {
                sql_categories = "delete from Categories where category_id not IN (" + placeholders(categoryArray.size()) + ") and list_id=?";
                categoryArgs.addAll(categoryArray);
            }
            categoryArgs.add(listId);
            database.execSQL(sql_categories, categoryArgs.toArray());

            // Collects the local row id of every provider row written in this call, either the id
            // returned by insert or position 0 of the row found. The final delete keeps only these
            // rows.
            ArrayList array_ServiceProviders = new ArrayList();
            JSONArray jsonArray_Provider = jsonAppDetailObject.getJSONArray("provider");
            for (int j=0; j < jsonArray_Provider.length(); j++) {
                JSONObject providerObject = jsonArray_Provider.getJSONObject(j);

                String provider_id = providerObject.getString("id");
                String provider_company = providerObject.getString("company");
                String provider_name = providerObject.getString("name");
                String list_name_on = providerObject.getString("list_name_on");
                String provider_phone = providerObject.getString("phone");
                String provider_email = providerObject.getString("email");
                String provider_website = providerObject.getString("website");
                String provider_latitude = providerObject.getString("latitude");
                String provider_longitude = providerObject.getString("longitude");
                String provider_address = providerObject.getString("address");
                String provider_city = providerObject.getString("city");
                String provider_state_id = providerObject.getString("state_id");
                String provider_state = providerObject.getString("state");
                String provider_country = providerObject.getString("country");
                String provider_country_id = providerObject.getString("country_id");
                String provider_zip = providerObject.getString("zip");
                String provider_description = providerObject.getString("description");

                String provider_subcategory = providerObject.getString("subcategory");
                String provider_subcategory_id = providerObject.getString("subcategory_id");
                String discount_on = providerObject.getString("discount_on");
                String discount_title = providerObject.getString("discount_title");
                String provider_discount = providerObject.getString("discount");
                String provider_ad = providerObject.getString("ad");
                String ad_id = providerObject.getString("ad_id");
                String logo_url = providerObject.getString("logo_url");
                String banner_url = providerObject.getString("banner_url");
                String profile_url = providerObject.getString("profile_url");
                String header_color = providerObject.getString("header_color");
                String picture_timestamp = providerObject.getString("timestamp");
                String provider_show_map = providerObject.getString("show_map");
                String provider_show_address = providerObject.getString("show_address");
                String is_user_provider = providerObject.getString("is_user_provider");

                String lock = providerObject.getString("lock");
                String show = providerObject.getString("show");
                String is_market_place = providerObject.getString("is_market_place");
                String provider_category_id_string = providerObject.getString("provider_category_id_string");
                // The category array is stored as its JSON text. fetchAgentDetails parses it back
                // with new JSONArray and fails when the text is not an array.
                String provider_category_string = providerObject.getJSONArray("provider_category_string").toString();

                // Splits the comma-separated subcategory ids. For example, "3,8" becomes
                // ["3","8"]. An empty string leaves the list empty, which skips the per-provider
                // cleanup further down.
                ArrayList provider_category_id_array = new ArrayList();
                if (provider_category_id_string.length() > 0) {
                    provider_category_id_array = new ArrayList(Arrays.asList(provider_category_id_string.split(",")));
                }
                Logger.logInfo("provider_category_id_array", "provider_id=" + provider_id + ", provider_category_id_array=" + provider_category_id_array);

                ContentValues providerValues = new ContentValues();
                providerValues.put("company", provider_company);
                providerValues.put("contact_name", provider_name);
                providerValues.put("phone", provider_phone);
                providerValues.put("email", provider_email);
                providerValues.put("website", provider_website);
                providerValues.put("address", provider_address);
                providerValues.put("zip", provider_zip);
                providerValues.put("city", provider_city);
                providerValues.put("state_id", provider_state_id);
                providerValues.put("state", provider_state);
                providerValues.put("country_id", provider_country_id);
                providerValues.put("country", provider_country);
                providerValues.put("subcategory_id", provider_subcategory_id);
                providerValues.put("subcategory", provider_subcategory);
                providerValues.put("description", provider_description);
                providerValues.put("discount", provider_discount);
                providerValues.put("ad_id", ad_id);
                providerValues.put("discount_on", discount_on);
                providerValues.put("list_name", list_name_on);
                providerValues.put("discount_title", discount_title);
                providerValues.put("longitude", provider_longitude);
                providerValues.put("latitude", provider_latitude);
                providerValues.put("ad", provider_ad);
                providerValues.put("logo_url", logo_url);
                providerValues.put("banner_url", banner_url);
                providerValues.put("profile_url", profile_url);
                providerValues.put("header_color", header_color);
                providerValues.put("timestamp", picture_timestamp);
                providerValues.put("sort_order", ""+j);
                providerValues.put("show_map", provider_show_map);
                providerValues.put("show_address", provider_show_address);
                providerValues.put("is_user_provider", is_user_provider);

                providerValues.put("lock", lock);
                providerValues.put("show", show);
                providerValues.put("user_id", userId);
                providerValues.put("is_market_place", is_market_place);
                providerValues.put("provider_category_id_string", provider_category_id_string);
                providerValues.put("provider_category_string", provider_category_string);

                providerValues.put("last_update_remote", remoteUpdate);
                providerValues.put("last_update", updateTime);

                // Providers are keyed by list, provider and subcategory together, so one provider
                // can hold one row per subcategory within a list.
                cursor = database.rawQuery("select * from ServiceProviders where list_id=? and provider_id=? and subcategory_id=?", new String[]{listId, provider_id, provider_subcategory_id});
                if (!cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "insert service provider, provider_id=" + provider_id);
                    providerValues.put("list_id", listId);
                    providerValues.put("provider_id", provider_id);
                    long insert_id = database.insert("ServiceProviders", null, providerValues);
                    array_ServiceProviders.add(""+insert_id);
                } else {
                    // Position 0 of the found row is kept as the row id that the final delete
                    // matches against the id column.
                    array_ServiceProviders.add(orEmpty(cursor.getString(0)));
                    Logger.logInfo("db message: ", "update service provider, provider_id=" + provider_id);
                    database.update("ServiceProviders", providerValues , "provider_id = ? and list_id = ? and subcategory_id = ? ",
                            new String[] {provider_id, listId, provider_subcategory_id });
                }
                cursor.close();

                // Deletes this provider's rows whose subcategory is no longer in its list. For
                // example, provider "12" with "3,8" loses its rows for subcategory 5 and keeps
                // those for 3 and 8. This delete is not limited to the current list_id.
                if (provider_category_id_array.size() > 0) {
                    String DeleteArray = TextUtils.join(",", provider_category_id_array);
                    String SQL= "delete from ServiceProviders where subcategory_id not IN (" + placeholders(provider_category_id_array.size()) + ") and provider_id=?";
                    ArrayList<Object> deleteArgs = new ArrayList<Object>(provider_category_id_array);
                    deleteArgs.add(provider_id);
                    Logger.logInfo("deleteSQL", "deleteSQL=" + SQL + ", subcategory_ids=" + DeleteArray + ", provider_id=" + provider_id);
                    database.execSQL(SQL, deleteArgs.toArray());
                }
            }

            // Final cleanup by local row id: any provider row of this list not written during this
            // call is deleted. A payload with no providers deletes all of the list's providers.
            String sql_provider = "delete from ServiceProviders where list_id=?";
            ArrayList<Object> providerArgs = new ArrayList<Object>();
            if(array_ServiceProviders.size() > 0) {
                sql_provider = "delete from ServiceProviders where id not IN (" + placeholders(array_ServiceProviders.size()) + ") and list_id=?";
                providerArgs.addAll(array_ServiceProviders);
            }
            providerArgs.add(listId);
            database.execSQL(sql_provider, providerArgs.toArray());
        } catch (JSONException e) {
            e.printStackTrace();
            result = false;
        }

        database.setTransactionSuccessful();
        database.endTransaction();
        getInstance().release();
        double totalTime = System.currentTimeMillis()-startTime;
        Logger.logInfo("db message: ", "end save agent detail data");
        Logger.logInfo("Time: ", totalTime + " / 1000 seconds");
        // true unless a JSONException was caught.
        return  result;
    }

    /**
     * Builds the bind markers for an IN clause so ids are bound as arguments instead of pasted
     * into SQL text. For example, 3 gives "?,?,?". 0 gives "", which would make "IN ()", so every
     * caller checks for a non-empty list first.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }


    //USER SHARE ACTIVITY FUNCTIONS
    public boolean saveUserShareActivity(String newUserID, String app_user_id, String agentId, String officeId, String listId, String type_code, String providerId) {
        // Inserts one share-activity row without any lookup, so repeated calls add repeated rows.
        // fetchUserShareActivity reads the whole table and deleteUserShareActivities empties it.
        // The timestamp is formatted in the Canada/East-Saskatchewan zone, not the device zone,
        // and the method always returns true.
        Logger.logInfo("db message: ", "start save user share activiy");
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("Canada/East-Saskatchewan"));
        String utcDate = dateFormat.format(new Date());
        ContentValues initialValues = new ContentValues();
        initialValues.put("user_id", newUserID);
        initialValues.put("app_user_id", app_user_id);
        initialValues.put("preferred_agent_id", agentId);
        initialValues.put("preferred_agent_office_id", officeId);
        initialValues.put("list_id", listId);
        initialValues.put("activity", type_code);
        initialValues.put("service_provider_id", providerId);
        initialValues.put("last_update", utcDate);

        db.insert("UserShareActivities", null, initialValues);

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end save user share activiy");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");

        return issaveOK;
    }

    /**
     * Upserts each agent's summary into Users and makes sure a Lists row links the agent to its
     * list. An existing Lists row is left as it is, and nothing is ever deleted. vendor_id and
     * list_id are bound as query arguments, so each map needs non-null values for both. The method
     * always returns true.
     */
    public boolean saveAgents(ArrayList<HashMap<String, String>> agentItems) {
        Logger.logInfo("db message: ", "start save agent data");
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();
        String firstname, fullname, account_type, company, city, state, country, office_id, picturemd5, pictureurl, industry_title;
        //get db
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        // One transaction covers every agent, so a long list is written in a single commit instead
        // of one commit per row.
        db.beginTransaction();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String utcDate = dateFormat.format(new Date());
        for (int i = 0; i < agentItems.size(); i++) {
            String vendor_id = agentItems.get(i).get("vendor_id");
            String list_id = agentItems.get(i).get("list_id");
            firstname = agentItems.get(i).get("firstname");
            fullname = agentItems.get(i).get("fullname");
            account_type = agentItems.get(i).get("account_type");
            company = agentItems.get(i).get("company");
            city = agentItems.get(i).get("city");
            state = agentItems.get(i).get("state");
            country = agentItems.get(i).get("country");
            office_id = agentItems.get(i).get("office_id");
            picturemd5 = agentItems.get(i).get("picturemd5");
            pictureurl = agentItems.get(i).get("pictureurl");
            industry_title = agentItems.get(i).get("industry_title");

            ContentValues user_values = new ContentValues();
            user_values.put("firstname", firstname);
            user_values.put("fullname", fullname);
            user_values.put("accountType", account_type);
            user_values.put("company", company);
            user_values.put("industry_title", industry_title);
            user_values.put("city", city);
            user_values.put("state", state);
            user_values.put("country", country);
            user_values.put("office_id", office_id);
            user_values.put("profile_picture_md5", picturemd5);
            user_values.put("profile_picture_url", pictureurl);
            user_values.put("last_update", utcDate);

            // The Users lookup uses the map's vendor_id. Only the summary columns below are
            // overwritten on update, so fields saved by saveAgentDetail stay in place.
            Cursor cc = db.rawQuery("select * from Users where user_id=?", new String[]{vendor_id});
            if (cc.moveToFirst()) {
                Logger.logInfo("db message: ", "update user, user_id=" + vendor_id);
                db.update("Users", user_values, "user_id = ? ", new String[]{vendor_id});
            } else {
                Logger.logInfo("db message: ", "insert user, user_id=" + vendor_id);
                user_values.put("user_id", vendor_id);
                db.insert("Users", null, user_values);
            }
            cc.close();

            //insert list
            ContentValues list_values = new ContentValues();

            // Inserts a bare row holding only list_id and vendor_id when the pair is new.
            // saveLists, saveAgentDetail and getAgentData can later read it or fill the other
            // columns.
            Cursor c_list = db.rawQuery("select * from Lists where vendor_id=? and list_id=?", new String[]{vendor_id, list_id});
            if (!c_list.moveToFirst()) {
                Logger.logInfo("db message: ", "insert list, vendor_id=" + vendor_id + ", list_id=" + list_id);
                list_values.put("list_id", list_id);
                list_values.put("vendor_id", vendor_id);
                db.insert("Lists", null, list_values);
            }
            c_list.close();
        }

        //save transaction
        db.setTransactionSuccessful();
        db.endTransaction();

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end save agent data");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");

        return issaveOK;
    }

    //OFFICE FUNCTIONS
    public boolean saveOffices(ArrayList<HashMap<String, String>> officeItems, String apiCode) {
        // Upserts each office into AppOffice for the apiCode app, and upserts each office's user
        // into Users with its account type and office id. It then deletes AppOffice rows of this
        // app whose office id was not received. An empty officeItems list deletes nothing, and the
        // method always returns true.
        Logger.logInfo("db message: ", "start save office data");

        String user_id, display_name, account_type, office_id, list_id;
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();

        //get db
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        db.beginTransaction();
        ArrayList<String> officeIDList = new ArrayList<String>();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String utcDate = dateFormat.format(new Date());
        for (int i = 0; i < officeItems.size(); i++) {

            user_id = officeItems.get(i).get("user_id");
            display_name = officeItems.get(i).get("display_name");
            account_type = officeItems.get(i).get("account_type");
            office_id = officeItems.get(i).get("office_id");
            list_id = officeItems.get(i).get("list_id");
            // Every received office id is kept for the cleanup delete, including any repeated
            // within the list.
            officeIDList.add(office_id);

            ContentValues office_values = new ContentValues();
            office_values.put("list_id", list_id);
            office_values.put("app_id", apiCode);
            office_values.put("user_id", user_id);
            office_values.put("display_name", display_name);
            office_values.put("last_update", utcDate);
            // AppOffice is keyed by office_id alone. An office that already belongs to another app
            // is moved to this one by the update.
            Cursor c_office = db.rawQuery("select * from AppOffice where office_id=?", new String[]{office_id});
            if (c_office.moveToFirst()) {
                Logger.logInfo("db message: ", "update office, office_id=" + office_id);
                db.update("AppOffice", office_values, "office_id = ? ", new String[]{office_id});
            } else {
                Logger.logInfo("db message: ", "insert office, office_id=" + office_id);
                office_values.put("office_id", office_id);
                //insert
                db.insert("AppOffice", null, office_values);
            }
            c_office.close();
            ContentValues user_values = new ContentValues();
            user_values.put("accountType", account_type);
            user_values.put("office_id", office_id);
            user_values.put("last_update", utcDate);

            // The office's user row is upserted with only account type, office id and last_update.
            // fetchOffices joins on this user_id to report the account type.
            Cursor cc = db.rawQuery("select * from Users where user_id=?", new String[]{user_id});
            if (cc.moveToFirst()) {
                Logger.logInfo("db message: ", "update office user, user_id=" + user_id + ", office_id=" + office_id);
                db.update("Users", user_values, "user_id = ? ", new String[]{user_id});
            } else {
                Logger.logInfo("db message: ", "insert office user, user_id=" + user_id + ", office_id=" + office_id);
                user_values.put("user_id", user_id);
                db.insert("Users", null, user_values);
            }
            cc.close();

        }
        //clean up office agent list
        if (officeIDList.size() > 0) {
            // Example: offices "10" and "12" for app "A" give "office_id not IN (?,?) and
            // app_id=?" bound to {"10","12","A"}. Offices of other apps are not touched.
            ArrayList<String> deleteArgs = new ArrayList<String>(officeIDList);
            deleteArgs.add(apiCode);
            db.execSQL("delete from AppOffice where office_id not IN (" + placeholders(officeIDList.size()) + ") and app_id=?", deleteArgs.toArray());
        }
        //save transaction
        db.setTransactionSuccessful();
        db.endTransaction();

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end save office data");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");

        return issaveOK;
    }

    /**
     * Replaces the caller's set of lists. Each item is upserted into Lists keyed by list_id and
     * the caller's userId, with sort_order set to its index. That user's lists missing from
     * itemList are then deleted, or all of them when itemList is empty. For example, received ids
     * {"3","9"} leave that user with exactly those two lists.
     */
    public boolean saveLists(ArrayList<HashMap<String, String>> itemList, String userId, String lastUpdateRemote) {
        Logger.logInfo("db message: ", "start save list data, user_id=" + userId);
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();
        String vendor_id, list_name, list_id, fullname, account_type, category, office_id, company, business_list, picture_md5, picture_url, list_owner, list_editable, list_description, list_share, user_business_list_id;
        //get db
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        db.beginTransaction();

        ArrayList<String> listIDList = new ArrayList<String>();

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String utcDate = dateFormat.format(new Date());
        for (int i = 0; i < itemList.size(); i++) {
            list_id = itemList.get(i).get("list_id");
            list_name = itemList.get(i).get("list_name");
            vendor_id = itemList.get(i).get("vendor_id");
            fullname = itemList.get(i).get("fullname");
            company = itemList.get(i).get("company");
            category = itemList.get(i).get("category");
            office_id = itemList.get(i).get("office_id");
            picture_md5 = itemList.get(i).get("picture_md5");
            picture_url = itemList.get(i).get("picture_url");
            business_list = itemList.get(i).get("business_list");
            list_owner = itemList.get(i).get("owner");
            list_editable = itemList.get(i).get("editable");
            account_type = itemList.get(i).get("account_type");
            list_description = itemList.get(i).get("list_description");
            list_share = itemList.get(i).get("list_share");
            user_business_list_id = itemList.get(i).get("user_business_list_id");

            listIDList.add(list_id);

            ContentValues list_values = new ContentValues();
            list_values.put("vendor_id", vendor_id);
            list_values.put("list_name", list_name);
            list_values.put("fullname", fullname);
            list_values.put("account_type", account_type);
            list_values.put("category", category);
            list_values.put("office_id", office_id);
            list_values.put("company", company);
            list_values.put("business_list", business_list);
            list_values.put("owner", list_owner);
            list_values.put("editable", list_editable);
            list_values.put("picturemd5", picture_md5);
            list_values.put("pictureurl", picture_url);
            // Here sort_order is stored as an integer, unlike the text indexes used for categories
            // and providers, so getLists ordering is numeric.
            list_values.put("sort_order", i);
            list_values.put("list_description", list_description);
            list_values.put("list_share", list_share);
            // Every received list gets the same lastUpdateRemote. getLastListDate reads it back
            // from the user's newest row.
            list_values.put("last_update_remote", lastUpdateRemote);
            list_values.put("last_update", utcDate);
            list_values.put("user_business_list_id", user_business_list_id);

            // A list shared with several users has one row per user, because the key includes
            // user_id.
            Cursor c_list = db.rawQuery("select * from Lists where list_id=? and user_id=?", new String[]{list_id, userId});
            if (c_list.moveToFirst()) {
                Logger.logInfo("db message: ", "update list, list_id=" + list_id);
                db.update("Lists", list_values, "user_id = ? and list_id = ?", new String[]{userId, list_id});
            } else {
                Logger.logInfo("db message: ", "insert list, list_id=" + list_id);
                list_values.put("user_id", userId);
                list_values.put("list_id", list_id);
                db.insert("Lists", null, list_values);
            }
            c_list.close();
        }

        //clean up list list
        if (listIDList.size() > 0) {
            ArrayList<String> deleteArgs = new ArrayList<String>(listIDList);
            deleteArgs.add(userId);
            db.execSQL("delete from Lists where list_id not IN (" + placeholders(listIDList.size()) + ") and user_id=?", deleteArgs.toArray());
        } else {
            //delete all lists of the user if none were received
            db.execSQL("delete from Lists where user_id=?", new Object[]{userId});
        }

        //save transaction
        db.setTransactionSuccessful();
        db.endTransaction();

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end save lists data");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");

        return issaveOK;
    }

    /**
     * Counts one more user and opens the connection only on the step from 0 to 1; nested and
     * concurrent callers share that connection. It is synchronized with release, so the count and
     * the open state change together.
     */
    public synchronized SQLiteDatabase acquireDatabase() {
        openCount++;

        if (openCount == 1) {
            database = dbHelper.getWritableDatabase();
        }

        return database;
    }

    /**
     * Returns position 45 of the user's Users row, or "" when there is no row or the value is null
     * or empty.
     */
    public String getLastUserInfoDate(String userId) {
        Logger.logInfo("db message: ", "start fetch last user info date," + "user_id=" + userId);
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        String lastUpdate = "";

        Cursor user_cur = db.rawQuery("select * from Users where user_id=?", new String[]{userId});

        if (user_cur.moveToFirst()) {
            lastUpdate = orEmpty(user_cur.getString(45));
        }
        user_cur.close();
        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end fetch last user info date");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");

        return lastUpdate;
    }

    /**
     * Reads position 6 of the Dashboard row, by list when listId is non-empty, otherwise by user.
     * It returns "" when no row matches. saveProviderDetails blanks last_update_remote on the
     * list's row.
     */
    public String getLastDashboardDate(String userId, String listId){
        Logger.logInfo("db message: ", "start fetch last dashboard date,"+"user_id="+userId+", list_id="+listId);
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        String lastUpdateRemote = "";

        Cursor user_cur;
        if(listId.length() > 0){
            user_cur = db.rawQuery("select * from Dashboard where list_id=?", new String[]{listId});
        }
        else {
            user_cur = db.rawQuery("select * from Dashboard where user_id=?", new String[]{userId});
        }

        if(user_cur.moveToFirst()){
            lastUpdateRemote = orEmpty(user_cur.getString(6));
        }
        user_cur.close();
        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double seconds = (endTime-startTime);
        Logger.logInfo("db message: ", "end fetch last dashboard date");
        Logger.logInfo("Time: ", seconds+" / 1000 seconds");

        return lastUpdateRemote;
    }

    /**
     * Upserts each provider of a payload into ServiceProviders for listId, then clears the list's
     * Dashboard remote date, all in one transaction. The returned map is rewritten for each
     * provider, so it ends up holding the last provider's fields, its joined location and the
     * user's share texts. isSuccess is "1" or "0". When there are no providers, isSuccess is its
     * only entry.
     */
    public HashMap<String, String> saveProviderDetails(String responseJSON, String userId, String listId) {
        Logger.logInfo("db message: ", "start save provider detail data");
        HashMap<String, String> providerData = new HashMap<>();
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();
        String agemtname = "";
        String agencompany = "";
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        db.beginTransaction();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String utcDate = dateFormat.format(new Date());
        try {

            JSONObject jsnobject = new JSONObject(responseJSON);
            // The payload's last_update is stored on every provider row as last_update_remote.
            // fetchLastProviderInfoDate reads a stored date back from position 39.
            String agent_last_update = jsnobject.getString("last_update");
            JSONArray jsonArray = jsnobject.getJSONArray("vendor");
            JSONObject json = jsonArray.getJSONObject(0);

            // The agent name and company come from vendor[0] and are copied into the returned map
            // under agentname and agentcompany.
            agemtname = json.getString("fullname");
            agencompany = json.getString("Company");

            String share_provider_sms = "";
            String share_provider_callout = "";

            String ad_id;
            String ad;
            String logo_url;
            String banner_url;
            String profile_url;
            String header_color;
            String show_map;
            String show_address;
            String timestamp;
            String company;
            String name;
            String list_name_on;
            String phone;
            String email;
            String website;
            String latitude;
            String longitude;
            String location;
            String full_address;
            String zip;
            String city;
            String state_id;
            String state;
            String country;
            String country_id;
            String description;
            String discount;
            String discount_on;
            String discount_title;
            String subcategory_id;
            String subcategory;
            JSONArray providersArray = jsnobject.getJSONArray("provider");

            for (int i = 0; i < providersArray.length(); i++) {
                JSONObject providerobject = providersArray.getJSONObject(i);
                String provider = providerobject.getString("id");


                company = providerobject.getString("company");
                name = providerobject.getString("name");
                list_name_on = providerobject.getString("list_name_on");
                phone = providerobject.getString("phone");
                email = providerobject.getString("email");
                website = providerobject.getString("website");
                latitude = providerobject.getString("latitude");
                longitude = providerobject.getString("longitude");
                full_address = providerobject.getString("address");

                city = providerobject.getString("city");
                state_id = providerobject.getString("state_id");
                state = providerobject.getString("state");
                country = providerobject.getString("country");
                country_id = providerobject.getString("country_id");
                zip = providerobject.getString("zip");
                description = providerobject.getString("description");
                subcategory = providerobject.getString("subcategory");
                subcategory_id = providerobject.getString("subcategory_id");
                discount_on = providerobject.getString("discount_on");
                discount_title = providerobject.getString("discount_title");
                discount = providerobject.getString("discount");
                ad = providerobject.getString("ad");
                ad_id = providerobject.getString("ad_id");
                logo_url = providerobject.getString("logo_url");
                banner_url = providerobject.getString("banner_url");
                profile_url = providerobject.getString("profile_url");
                header_color = providerobject.getString("header_color");
                timestamp = providerobject.getString("timestamp");
                show_map = providerobject.getString("show_map");
                show_address = providerobject.getString("show_address");

                // Joins the non-empty address parts with ", " and then drops a trailing ", ". For
                // example, address "", city "X", state "Y", country "" and zip "" give "X, Y, ",
                // which becomes "X, Y". When zip is present nothing trails, so nothing is cut.
                location = "";
                if (full_address.length() > 0) {
                    location = full_address + ", ";
                }
                if (city.length() > 0) {
                    location += city + ", ";
                }
                if (state.length() > 0) {
                    location += state + ", ";
                }
                if (country.length() > 0) {
                    location += country + ", ";
                }
                if (zip.length() > 0) {
                    location += zip;
                }
                // The length check keeps the two-character substring in range. A location of
                // length 0 to 2 is left unchanged.
                if (location.length() > 2) {
                    if (location.substring(location.length() - 2, location.length()).equalsIgnoreCase(", ")) {
                        location = location.substring(0, location.length() - 2);
                    }
                }

                //get info from user info
                Cursor user_cur = db.rawQuery("select * from Users where user_id=?", new String[]{userId});
                if (user_cur.moveToFirst()) {
                    share_provider_sms = orEmpty(user_cur.getString(39));
                    share_provider_callout = orEmpty(user_cur.getString(40));
                }
                user_cur.close();

                providerData.put("id", provider);
                providerData.put("share_provider_sms", share_provider_sms);
                providerData.put("share_provider_email", share_provider_callout);
                // The reward, account and isPro keys are sent empty so the map has the same keys
                // that saveAgentProfile returns for an agent.
                providerData.put("account_type", "");
                providerData.put("company", company);
                providerData.put("fullname", name);
                providerData.put("subcategory_id", subcategory_id);
                providerData.put("category", subcategory);
                providerData.put("givereward", "");
                providerData.put("getreward", "");
                providerData.put("programtype", "");
                providerData.put("isPro", "");
                providerData.put("location", location);
                providerData.put("address", full_address);
                providerData.put("zip", zip);
                providerData.put("city", city);
                providerData.put("state", state);
                providerData.put("state_id", state_id);
                providerData.put("country", country);
                providerData.put("country_id", country_id);
                providerData.put("latitude", latitude);
                providerData.put("longitude", longitude);
                providerData.put("phone", phone);
                providerData.put("website", website);
                providerData.put("email", email);
                providerData.put("description", description);
                providerData.put("discount", discount);
                providerData.put("discount_on", discount_on);
                providerData.put("discount_title", discount_title);
                providerData.put("ad", ad);
                providerData.put("header_color", header_color);
                providerData.put("show_map", show_map);
                providerData.put("show_address", show_address);
                providerData.put("agentname", agemtname);
                providerData.put("agentcompany", agencompany);

                ContentValues provider_values = new ContentValues();
                provider_values.put("company", company);
                provider_values.put("contact_name", name);
                provider_values.put("phone", phone);
                provider_values.put("email", email);
                provider_values.put("website", website);
                provider_values.put("address", full_address);
                provider_values.put("zip", zip);
                provider_values.put("city", city);
                provider_values.put("state_id", state_id);
                provider_values.put("state", state);
                provider_values.put("country_id", country_id);
                provider_values.put("country", country);
                provider_values.put("subcategory_id", subcategory_id);
                provider_values.put("subcategory", subcategory);
                provider_values.put("description", description);
                provider_values.put("discount", discount);
                provider_values.put("ad_id", ad_id);
                provider_values.put("discount_on", discount_on);
                provider_values.put("list_name", list_name_on);
                provider_values.put("discount_title", discount_title);
                provider_values.put("longitude", longitude);
                provider_values.put("latitude", latitude);
                provider_values.put("ad", ad);
                provider_values.put("logo_url", logo_url);
                provider_values.put("banner_url", banner_url);
                provider_values.put("profile_url", profile_url);
                provider_values.put("header_color", header_color);
                provider_values.put("timestamp", timestamp);
                provider_values.put("sort_order", "" + i);
                provider_values.put("show_map", show_map);
                provider_values.put("show_address", show_address);
                provider_values.put("last_update", utcDate);
                provider_values.put("last_update_remote", agent_last_update);

                // Same three-part key as saveAgentDetail, so both methods update the same row for
                // a list, provider and subcategory.
                Cursor cc = db.rawQuery("select * from ServiceProviders where list_id=? and provider_id=? and subcategory_id=?", new String[]{listId, provider, subcategory_id});
                if (cc.moveToFirst()) {
                    Logger.logInfo("db message: ", "update service provider, provider_id=" + provider);
                    // The lookup and the update both key on (list_id, provider_id, subcategory_id).
                    // provider_id, list_id and user_id are set only when the row is inserted, and
                    // an update never changes them.
                    db.update("ServiceProviders", provider_values, "provider_id = ? and list_id = ? and subcategory_id = ? ", new String[]{provider, listId, subcategory_id});
                } else {
                    Logger.logInfo("db message: ", "insert service provider, provider_id=" + provider);
                    // user_id, list_id and provider_id are set only on insert.
                    // provider_category_string starts as "[]", the same array text saveAgentDetail
                    // stores, so fetchAgentDetails can parse new rows.
                    provider_values.put("user_id", userId);
                    provider_values.put("list_id", listId);
                    provider_values.put("provider_id", provider);
                    provider_values.put("provider_category_string", "[]");
                    db.insert("ServiceProviders", null, provider_values);
                }
                cc.close();
            }

            //update dashboard date

            ContentValues dashboard_values = new ContentValues();
            // Blanks the list's stored remote date and stamps the local time. When no Dashboard
            // row exists, it inserts one holding only these fields and list_id.
            dashboard_values.put("last_update_remote", "");
            dashboard_values.put("last_update", utcDate);
            Cursor c_dashboard = db.rawQuery("select * from Dashboard where list_id=?", new String[]{listId});
            if (c_dashboard.moveToFirst()) {
                Logger.logInfo("db message: ", "update dashboard info, list_id=" + listId);
                db.update("Dashboard", dashboard_values, "list_id = ? ", new String[]{listId});
            } else {
                Logger.logInfo("db message: ", "insert dashboard info, list_id=" + listId);
                dashboard_values.put("list_id", listId);
                db.insert("Dashboard", null, dashboard_values);
            }
            c_dashboard.close();
        } catch (JSONException e) {
            e.printStackTrace();
            issaveOK = false;
        }
        //commit transaction
        db.setTransactionSuccessful();
        db.endTransaction();
        ResultsDatabase.getInstance().release();
        long endTime = System.currentTimeMillis();
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end save agent profile");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");
        // Put after the commit and release, so the flag reflects whether every key was parsed.
        providerData.put("isSuccess", issaveOK ? "1" : "0");
        return providerData;
    }

    //region public method

    public boolean saveUserActivity(String userIds,String appUserId, String activity, String activityDate) {
        // Appends one UserActivities row without any lookup. activityDate is stored in the url
        // column, which fetchUserActivities returns under urls. The timestamp uses the
        // Canada/East-Saskatchewan zone, and the method always returns true.
        Logger.logInfo("db message: ", "start save user activiy");
        long start = System.currentTimeMillis();

        boolean result = true;

        SQLiteDatabase db = getInstance().acquireDatabase();

        // Provide current date time when db updated
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Canada/East-Saskatchewan"));
        String lastUpdate = simpleDateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put("user_id", userIds);
        values.put("app_user_id",appUserId);
        values.put("activity", activity);
        values.put("url", activityDate);
        values.put("last_update", lastUpdate);
        db.insert(TABLE_USER_ACTIVITIES, null, values);

        getInstance().release();

        long end = System.currentTimeMillis();
        double diff_time = end - start;

        Logger.logInfo("db message: ", "end save user activiy");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");

        return result;
    }

    //endregion

    /**
     * @param field the field
     * @return the field, or the empty string if null
     */
    public String orEmpty(String field)
    {
        // Empty input also yields "", so callers cannot tell a null value from an empty one. The
        // cursor reads in this class go through here or through isNull.
        String result = "";
        if (field != null && field.length() > 0) {
            result = field;
        }
        return result;
    }

    public String fetchLastDiscountDate(String userId, String list_id)
    {
        // Returns position 3 of the dashboard=0 hide row that saveDiscountData writes, found by
        // list when list_id is non-empty and otherwise by user. It returns "" when none exists.
        // list_id must be non-null.
        Logger.logInfo("db message: ", "start fetch last discount date,user_id=" + userId);

        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        String last_update = "";
        String selectQuery;
        String selectionArg;

        if (list_id.length() > 0) {
            selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where list_id=? and dashboard=0";
            selectionArg = list_id;
        } else {
            selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where user_id=? and dashboard=0";
            selectionArg = String.valueOf(userId);
        }

        Cursor c = db.rawQuery(selectQuery, new String[]{selectionArg});
        if (c.moveToFirst()) {
            last_update = orEmpty(c.getString(3));
        }
        c.close();
        getInstance().release();

        long end = System.currentTimeMillis();
        double diff_time = end - start;
        Logger.logInfo("db message: ", "end fetch last discount date");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");

        return last_update;
    }

    /**
     * Builds the discount-screen JSON: a one-element vendor array from Users, the AppInfo
     * advertising and banner flags, and the DiscountServiceProviders rows of the list, or of the
     * user when listId is empty, in sort order. Status stays 0 when the Users row is missing.
     * Every provider is tagged is_provider "1" and carries the caller's listId.
     */
    public String fetchDiscountsJson(String userId, String appId, String listId){
        Logger.logInfo("db message: ", "start fetch discounts,user_id=" + userId);
        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        JSONObject mainJsonObject = new JSONObject();

        try {
            JSONObject statusInfo = new JSONObject();
            statusInfo.put("status", "0");
            mainJsonObject.put("status", statusInfo);
            String selectQuery = "select * from " + TABLE_USER_DATA + " where user_id=? ";
            // Users positions 4, 7, 39 and 40 give the name, company and the two provider share
            // texts, the same positions fetchAgentDetails reads.
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
            // without a matching user the result keeps status 0
            if (c.moveToFirst()) {
                String fullname = orEmpty(c.getString(4));
                String company = orEmpty(c.getString(7));
                String share_provider_sms = orEmpty(c.getString(39));
                String share_provider_email = orEmpty(c.getString(40));
                String enable_advertising = "0",enable_banner="0";
                //get app info
                String selectQueryApp = "select * from " + TABLE_APP_INFO + " where app_id=?";
                // Without an AppInfo row both flags stay "0".
                Cursor cApp = db.rawQuery(selectQueryApp, new String[]{String.valueOf(appId)});
                if (cApp.moveToFirst()) {
                    enable_advertising = orEmpty(cApp.getString(19));
                    enable_banner = orEmpty(cApp.getString(21));
                }
                cApp.close();

                JSONArray vendorsArray = new JSONArray();
                JSONObject vendorJsonObject = new JSONObject();
                vendorJsonObject.put("id", userId);
                vendorJsonObject.put("fullname", fullname);
                vendorJsonObject.put("Company", company);
                vendorJsonObject.put("share_provider_sms", share_provider_sms);
                vendorJsonObject.put("share_provider_email", share_provider_email);
                vendorsArray.put(vendorJsonObject);
                JSONArray vendorItemsArray = new JSONArray();

                String selectionArg;
                if (listId.length() > 0) {
                    // Ordered by sort_order, which saveDiscountData fills with each provider's
                    // index in the received array.
                    selectQuery = "select * from " + TABLE_DISCOUNT_SERVICE_PROVIDERS + " where list_id=? order by sort_order asc";
                    selectionArg = listId;
                } else {
                    selectQuery = "select * from " + TABLE_DISCOUNT_SERVICE_PROVIDERS + " where user_id=? order by sort_order asc";
                    selectionArg = String.valueOf(userId);
                }
                Cursor cProviders = db.rawQuery(selectQuery, new String[]{selectionArg});

                // looping through all rows and adding to list
                if (cProviders != null && cProviders.moveToFirst()) {
                    do {
                        String id = orEmpty(cProviders.getString(1));
                        String company1 = orEmpty(cProviders.getString(2));
                        String name = orEmpty(cProviders.getString(3));
                        String phone = orEmpty(cProviders.getString(4));
                        String email = orEmpty(cProviders.getString(5));
                        String website = orEmpty(cProviders.getString(6));
                        String address = orEmpty(cProviders.getString(7));
                        String zip = orEmpty(cProviders.getString(8));
                        String city = orEmpty(cProviders.getString(9));
                        String state_id = orEmpty(cProviders.getString(10));
                        String state = orEmpty(cProviders.getString(11));
                        String country_id = orEmpty(cProviders.getString(12));
                        String country = orEmpty(cProviders.getString(13));
                        String subcategory_id = orEmpty(cProviders.getString(14));
                        String subcategory = orEmpty(cProviders.getString(15));
                        String description = orEmpty(cProviders.getString(18));
                        String discount = orEmpty(cProviders.getString(19));
                        String ad_id = orEmpty(cProviders.getString(20));
                        String list_name_on = orEmpty(cProviders.getString(21));
                        String discount_on = orEmpty(cProviders.getString(22));
                        String discount_title = orEmpty(cProviders.getString(23));
                        String longitude = orEmpty(cProviders.getString(24));
                        String latitude = orEmpty(cProviders.getString(25));
                        String ad = orEmpty(cProviders.getString(26));
                        String logo_url = orEmpty(cProviders.getString(27));
                        String banner_url = orEmpty(cProviders.getString(28));
                        String profile_url = orEmpty(cProviders.getString(29));
                        String header_color = orEmpty(cProviders.getString(30));
                        String timestamp = orEmpty(cProviders.getString(31));
                        String show_map = orEmpty(cProviders.getString(39));
                        String show_address = orEmpty(cProviders.getString(40));

                        JSONObject vendorItemJsonObject = new JSONObject();
                        vendorItemJsonObject.put("id", id);
                        vendorItemJsonObject.put("list_id", listId);
                        vendorItemJsonObject.put("company", company1);
                        vendorItemJsonObject.put("name", name);
                        vendorItemJsonObject.put("list_name_on", list_name_on);
                        vendorItemJsonObject.put("phone", phone);
                        vendorItemJsonObject.put("email", email);
                        vendorItemJsonObject.put("website", website);
                        vendorItemJsonObject.put("latitude", latitude);
                        vendorItemJsonObject.put("longitude", longitude);
                        vendorItemJsonObject.put("address", address);
                        vendorItemJsonObject.put("city", city);
                        vendorItemJsonObject.put("state_id", state_id);
                        vendorItemJsonObject.put("state", state);
                        vendorItemJsonObject.put("country", country);
                        vendorItemJsonObject.put("country_id", country_id);
                        vendorItemJsonObject.put("zip", zip);
                        vendorItemJsonObject.put("description", description);
                        vendorItemJsonObject.put("subcategory_id", subcategory_id);
                        vendorItemJsonObject.put("subcategory", subcategory);
                        vendorItemJsonObject.put("discount_on", discount_on);
                        vendorItemJsonObject.put("discount_title", discount_title);
                        vendorItemJsonObject.put("discount", discount);
                        vendorItemJsonObject.put("ad", ad);
                        vendorItemJsonObject.put("ad_id", ad_id);
                        vendorItemJsonObject.put("logo_url", logo_url);
                        vendorItemJsonObject.put("banner_url", banner_url);
                        vendorItemJsonObject.put("profile_url", profile_url);
                        vendorItemJsonObject.put("header_color", header_color);
                        vendorItemJsonObject.put("timestamp", timestamp);
                        vendorItemJsonObject.put("show_map", show_map);
                        vendorItemJsonObject.put("show_address", show_address);
                        vendorItemJsonObject.put("is_provider", "1");
                        vendorItemsArray.put(vendorItemJsonObject);
                    } while (cProviders.moveToNext());
                }
                cProviders.close();
                // Replaces the status-0 object only once the providers have been read. An empty
                // provider list still gives status 1, with an empty provider array.
                mainJsonObject = new JSONObject();
                statusInfo = new JSONObject();
                statusInfo.put("status", "1");
                mainJsonObject.put("status", statusInfo);
                mainJsonObject.put("enable_advertising",enable_advertising);
                mainJsonObject.put("enable_banner",enable_banner);
                mainJsonObject.put("vendor", vendorsArray);
                mainJsonObject.put("provider", vendorItemsArray);
            }
            c.close();
        }
        catch(JSONException e)
        {
            Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
        }
        getInstance().release();
        long end = System.currentTimeMillis();
        double diff_time = end - start;
        Logger.logInfo("db message: ", "end fetch discount data");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");
        return mainJsonObject.toString();
    }

    /**
     * Closes the database once the last user has released it.
     */
    public synchronized void release() {
        // When the count reaches zero the connection is closed, and the next acquireDatabase
        // reopens it through the helper. A caller must not keep using the returned SQLiteDatabase
        // after its own release.
        openCount--;
        if (openCount == 0) {
            database.close();
        }
    }

    public String fetchHideIdsForDiscount(String userId, String list_id)
    {
        // Returns position 1 of the dashboard=0 hide row that saveDiscountData writes, found by
        // list when list_id is non-empty, otherwise by user. It returns "" when none exists.
        Logger.logInfo("db message: ", "start fetch hide ids for discount,user_id=" + userId);

        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        String list_ids = "";
        String selectQuery;
        String selectionArg;
        if (list_id.length() > 0) {
            selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where list_id=? and dashboard=0";
            selectionArg = list_id;
        } else {
            selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where user_id=? and dashboard=0";
            selectionArg = String.valueOf(userId);
        }

        Cursor c = db.rawQuery(selectQuery, new String[]{selectionArg});
        if(c.moveToFirst())
        {
            list_ids = orEmpty(c.getString(1));
        }
        c.close();
        getInstance().release();
        long end = System.currentTimeMillis();
        double diff_time = end - start;
        Logger.logInfo("db message: ", "end fetch hide ids for discount");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");
        return list_ids;
    }

    public String fetchHideIdsForUserProvider(String userId)
    {
        // Returns position 1 of the user's dashboard=2 hide row, which saveUserProviders writes.
        // It returns "" when none exists.
        Logger.logInfo("db message: ", "start fetch hide ids for user provider,user_id=" + userId);
        long start = System.currentTimeMillis();
        SQLiteDatabase db = getInstance().acquireDatabase();
        String list_ids = "";
        String selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where user_id=? and dashboard=2";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
        if(c.moveToFirst())
        {
            list_ids = orEmpty(c.getString(1));
        }
        c.close();
        getInstance().release();
        long end = System.currentTimeMillis();
        double diff_time = end - start;
        Logger.logInfo("db message: ", "end fetch hide ids for user provider");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");
        return list_ids;
    }

    public String fetchLastProviderInfoDate(String provider_id, String list_id)
    {
        // Returns position 39 of the first ServiceProviders row for this provider and list, or ""
        // when none exists. A provider with rows in several subcategories returns whichever row
        // SQLite yields first.
        Logger.logInfo("db message: ", "start fetch last provider info date,provider_id=" + provider_id);

        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        String last_update = "";
        String selectQuery = "select * from " + TABLE_SERVICE_PROVIDERS + " where provider_id=? and list_id=?";

        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(provider_id), String.valueOf(list_id)});
        if (c.moveToFirst()) {
            last_update = orEmpty(c.getString(39));
        }
        c.close();
        getInstance().release();

        long end = System.currentTimeMillis();
        double diff_time = end - start;
        Logger.logInfo("db message: ", "end fetch last provider info date");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");

        return last_update;
    }

    public HashMap<String, String> fetchUserActivities()
    {
        // Flattens every UserActivities row into parallel comma-joined strings. An empty value
        // becomes a single space, so each string keeps one slot per row and slot i refers to the
        // same row in every string. For example, rows (u1, a1, "", d1) and (u2, a2, x, d2) give
        // urls " ,x". No rows gives "" for every key.
        HashMap<String, String> userActivities = new HashMap<String, String>();

        Logger.logInfo("db message: ", "start fetch user activity");

        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        String selectQuery = "select * from " + TABLE_USER_ACTIVITIES + " ";

        String userIds = "", activities = "", urls = "", last_updates = "",app_user_id="";
        Cursor c = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (c != null && c.moveToFirst()) {
            do {
                String userId = orEmpty(c.getString(1));
                // Overwritten on every row, so only the last row's app_user_id is returned, as a
                // single value rather than a joined list.
                app_user_id = orEmpty(c.getString(2));
                String activity = orEmpty(c.getString(3));
                String url = orEmpty(c.getString(4));
                String last_update = orEmpty(c.getString(5));
                if(userId.length() == 0){
                    userId = " ";
                }
                if(activity.length() == 0){
                    activity = " ";
                }
                if(url.length() == 0){
                    url = " ";
                }
                if(last_update.length() == 0){
                    last_update = " ";
                }

                // The first row starts each string and later rows append ",value". Because an
                // empty value was turned into " ", the first slot is never empty, and the next row
                // is not mistaken for the first.
                if(userIds.length() == 0){
                    userIds = userId;
                }
                else {
                    userIds += ("," + userId);
                }

                if(activities.length() == 0){
                    activities = activity;
                }
                else {
                    activities += ("," + activity);
                }

                if(urls.length() == 0){
                    urls = url;
                }
                else {
                    urls += ("," + url);
                }

                if(last_updates.length() == 0){
                    last_updates = last_update;
                }
                else {
                    last_updates += ("," + last_update);
                }
            } while (c.moveToNext());
        }
        c.close();
        getInstance().release();
        userActivities.put("userIds", userIds);
        userActivities.put("activities", activities);
        userActivities.put("urls", urls);
        userActivities.put("dates", last_updates);
        userActivities.put("app_user_id",app_user_id);

        long end = System.currentTimeMillis();
        double diff_time = end - start;

        Logger.logInfo("db message: ", "end fetch user activity");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");

        return userActivities;
    }

    /**
     * Syncs ListMembers for one list and vendor from a response whose status field holds an object
     * with its own status. When that inner status is "1", each user is upserted by list, vendor
     * and user with sort_order set to its index. Every member of this list and vendor missing from
     * the received users is then deleted. Any other status leaves user_ids empty, so the delete
     * removes all members of that list and vendor.
     */
    public boolean saveListMembers(String response, String vendor_id, String list_id)
    {
        Logger.logInfo("db message: ", "start save list member data, vendor_id=" + vendor_id + ", list_id=" + list_id);

        long start = System.currentTimeMillis();

        boolean result = true;
        JSONObject jObject;

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastUpdate = simpleDateFormat.format(new Date());

        SQLiteDatabase db = getInstance().acquireDatabase();
        db.beginTransaction();

        try {

            jObject = new JSONObject(response);
            // getString returns the nested status object as JSON text, which is parsed again to
            // read the inner status.
            String status_str = jObject.getString("status");
            JSONObject info_jObject = new JSONObject(status_str);
            String lastpull_status = info_jObject.getString("status");

            ArrayList<String> user_ids = new ArrayList<String>();
            if(lastpull_status.equalsIgnoreCase("1")) {

                // The response's last_update is stored on every member as last_update_remote.
                // getLastListMemberDate reads it back from the oldest row.
                String last_update = jObject.getString("last_update");
                JSONArray users_jArray = jObject.getJSONArray("users");

                for (int i = 0; i < users_jArray.length(); ++i) {
                    JSONObject item = users_jArray.getJSONObject(i);
                    String user_id = item.getString("user_id");
                    String user_business_list_id = item.getString("user_business_list_id");
                    String firstname = item.getString("firstname");
                    String lastname = item.getString("lastname");
                    String fullname = item.getString("fullname");
                    String company = item.getString("company");
                    String phone = item.getString("phone");
                    String sms = item.getString("sms");
                    String website = item.getString("website");
                    String email = item.getString("email");
                    String description = item.getString("description");
                    String category = item.getString("category");
                    String address = item.getString("address");
                    String city = item.getString("city");
                    String state = item.getString("state");
                    String country = item.getString("country");
                    String zip = item.getString("zip");
                    String picturemd5 = item.getString("picturemd5");
                    String profileUrl = item.getString("profileurl");
                    String addDate = item.getString("add_date");
                    String editable = item.getString("editable");
                    String active = item.getString("active");

                    user_ids.add(user_id);

                    ContentValues fields = new ContentValues();
                    fields.put("firstname", firstname);
                    fields.put("lastname", lastname);
                    fields.put("fullname", fullname);
                    fields.put("phone", phone);
                    fields.put("sms", sms);
                    fields.put("website", website);
                    fields.put("company", company);
                    fields.put("email", email);
                    fields.put("description", description);
                    fields.put("category", category);
                    fields.put("address", address);
                    fields.put("city", city);
                    fields.put("state", state);
                    fields.put("country", country);
                    fields.put("zip", zip);
                    fields.put("picturemd5", picturemd5);
                    fields.put("profileurl", profileUrl);
                    fields.put("user_business_list_id", user_business_list_id);
                    // sort_order holds the member's array index as an integer, which
                    // getListMembers orders by.
                    fields.put("sort_order", i);
                    fields.put("added", addDate);
                    fields.put("editable", editable);
                    fields.put("active", active);
                    fields.put("last_update_remote", last_update);
                    fields.put("last_update", lastUpdate);

                    // Members are keyed by list, vendor and user. The same user can be a member of
                    // many lists.
                    String selectQuery = "select * from " + TABLE_LIST_MEMBERS + " where list_id=? and vendor_id=? and user_id=?";
                    Cursor temp_cursor = db.rawQuery(selectQuery,
                            new String[]{String.valueOf(list_id), String.valueOf(vendor_id), user_id});
                    if (temp_cursor.moveToFirst()) {
                        Logger.logInfo("db message: ", "update list member, list_id=" + list_id + " and vendor_id="+vendor_id+" and user_id="+user_id);

                        db.update(TABLE_LIST_MEMBERS, fields, "vendor_id = ? and list_id = ? and user_id = ? ",
                                new String[] {vendor_id, list_id,user_id
                                });
                    }
                    else {
                        Logger.logInfo("db message: ", "insert list member, list_id=" + list_id + " and vendor_id="+vendor_id+" and user_id="+user_id);
                        fields.put("list_id", list_id);
                        fields.put("user_id", user_id);
                        fields.put("vendor_id", vendor_id);
                        db.insert(TABLE_LIST_MEMBERS, null, fields);
                    }
                    temp_cursor.close();
                }
            }

            String sql;
            ArrayList<String> sqlArgs = new ArrayList<String>();

            if (user_ids.size() > 0) {
                // The ids are placed in the SQL as string literals quoted by sqlEscapeString,
                // instead of the ? markers used elsewhere; list_id and vendor_id are still bound.
                // For example, ids 4 and 7 become '4','7'.
                ArrayList<String> quotedIds = new ArrayList<String>();
                for (String user_id : user_ids) {
                    quotedIds.add(DatabaseUtils.sqlEscapeString(user_id));
                }
                sql = "delete from " + TABLE_LIST_MEMBERS + " where user_id not IN (" + TextUtils.join(",", quotedIds) + ") and list_id=? and vendor_id=?";
            } else {
                sql = "delete from " + TABLE_LIST_MEMBERS + " where list_id=? and vendor_id=?";
            }
            sqlArgs.add(String.valueOf(list_id));
            sqlArgs.add(String.valueOf(vendor_id));
            db.execSQL(sql, sqlArgs.toArray());

        }
        catch (JSONException ex)
        {
            result = false;
            ex.printStackTrace();
        }

        db.setTransactionSuccessful();
        db.endTransaction();

        getInstance().release();

        long end = System.currentTimeMillis();
        double diff_time = end - start;

        Logger.logInfo("db message: ", "end list members");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");

        return result;
    }

    //Search the providers of list_id (or of user_id when no list is given) for searchStr
    //PARAMS: loged_user_id, list_id, search text
    public ArrayList<HashMap<String, String>> searchProviders(String user_id, String list_id, String searchStr)
    {

        // Returns providers whose contact name, company, city, subcategory, discount, discount
        // title or description contains searchStr. The search covers the list when list_id is
        // non-empty, otherwise the user's rows. group by provider_id returns one row per provider
        // even when it has a row for each subcategory, and results follow sort_order. SQLite's
        // default LIKE ignores ASCII case, and % or _ inside searchStr act as wildcards.
        Logger.logInfo("db message: ", "start search text in providers");
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        // the search text is bound as the LIKE pattern
        String pattern = "%" + searchStr + "%";

        String querySQL = "";
        String filterId;

        if (list_id.length() > 0) {

            querySQL = "select * from ServiceProviders where list_id=? and (contact_name LIKE ? " +
                    "or company LIKE ? " +
                    "or city LIKE ? " +
                    "or subcategory LIKE ? " +
                    "or discount LIKE ? " +
                    "or discount_title LIKE ? " +
                    "or description LIKE ?)" +
                    " group by provider_id order by sort_order asc";
            filterId = list_id;
        }else
        {

            querySQL = "select * from ServiceProviders where user_id=? and (contact_name LIKE ? " +
                    "or company LIKE ? " +
                    "or city LIKE ? " +
                    "or subcategory LIKE ? " +
                    "or discount LIKE ? " +
                    "or discount_title LIKE ? " +
                    "or description LIKE ?)" +
                    " group by provider_id order by sort_order asc";
            filterId = user_id;
        }

        Logger.logInfo("querySQL ", querySQL);

        // Argument order follows the markers: filterId first, then the pattern once for each of
        // the seven LIKE tests.
        cursor = database.rawQuery(querySQL, new String[]{ filterId, pattern, pattern, pattern, pattern, pattern, pattern, pattern });

        //Get Providers data

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String provider_id = orEmpty(cursor.getString(1));
                    String company = orEmpty(cursor.getString(2));
                    String name = orEmpty(cursor.getString(3));
                    String phone = orEmpty(cursor.getString(4));
                    String email = orEmpty(cursor.getString(5));
                    String website = orEmpty(cursor.getString(6));
                    String address = orEmpty(cursor.getString(7));
                    String zip = orEmpty(cursor.getString(8));
                    String city = orEmpty(cursor.getString(9));
                    String state_id = orEmpty(cursor.getString(10));
                    String state = orEmpty(cursor.getString(11));
                    String country_id = orEmpty(cursor.getString(12));
                    String country_name = orEmpty(cursor.getString(13));
                    String subcategory_id = orEmpty(cursor.getString(14));
                    String subcategory_name = orEmpty(cursor.getString(15));
                    String category_id = orEmpty(cursor.getString(16));
                    String category_name = orEmpty(cursor.getString(17));
                    String description = orEmpty(cursor.getString(18));
                    String discount = orEmpty(cursor.getString(19));
                    String ad_id = orEmpty(cursor.getString(20));
                    String list_name_on = orEmpty(cursor.getString(21));
                    String discount_on = orEmpty(cursor.getString(22));
                    String discount_title = orEmpty(cursor.getString(23));
                    String longitude = orEmpty(cursor.getString(24));
                    String latitude = orEmpty(cursor.getString(25));
                    String ad = orEmpty(cursor.getString(26));
                    String logo_url = orEmpty(cursor.getString(27));
                    String banner_url = orEmpty(cursor.getString(28));
                    String profile_url = orEmpty(cursor.getString(29));
                    String header_color = orEmpty(cursor.getString(30));
                    String timestamp = orEmpty(cursor.getString(31));
                    String show_map = orEmpty(cursor.getString(38));
                    String show_address = orEmpty(cursor.getString(40));
                    String is_user_provider = orEmpty(cursor.getString(42));
                    String lock = orEmpty(cursor.getString(43));
                    String show = orEmpty(cursor.getString(44));
                    String is_market_place = orEmpty(cursor.getString(45));

                    HashMap<String, String> listItem = new HashMap<String, String>();

                    listItem.put("id", provider_id);
                    // Each map carries the caller's list_id, which is "" when the search ran by
                    // user.
                    listItem.put("list_id", list_id);
                    listItem.put("is_provider", "1");
                    listItem.put("company", company);
                    listItem.put("name", name);
                    listItem.put("list_name_on", list_name_on);
                    listItem.put("phone", phone);
                    listItem.put("email", email);
                    listItem.put("website", website);
                    listItem.put("latitude", latitude);
                    listItem.put("longitude", longitude);
                    listItem.put("address", address);
                    listItem.put("city", city);
                    listItem.put("state_id", state_id);
                    listItem.put("state", state);
                    listItem.put("country", country_name);
                    listItem.put("country_id", country_id);
                    listItem.put("zip", zip);
                    listItem.put("description", description);
                    listItem.put("subcategory_id", subcategory_id);
                    listItem.put("subcategory", subcategory_name);
                    listItem.put("category_id", category_id);
                    listItem.put("category", category_name);
                    listItem.put("discount_on", discount_on);
                    listItem.put("discount_title", discount_title);
                    listItem.put("discount", discount);
                    listItem.put("ad", ad);
                    listItem.put("ad_id", ad_id);
                    listItem.put("logo_url", logo_url);
                    listItem.put("banner_url", banner_url);
                    listItem.put("profile_url", profile_url);
                    listItem.put("header_color", header_color);
                    listItem.put("timestamp", timestamp);
                    listItem.put("show_map", show_map);
                    listItem.put("show_address", show_address);
                    listItem.put("is_user_provider", is_user_provider);
                    listItem.put("lock", lock);
                    listItem.put("show", show);
                    listItem.put("is_market_place", is_market_place);

                    result.add(listItem);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end search provider");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return result;
    }

    public boolean deleteUserActivities()
    {

        // Empties UserActivities in one transaction. fetchUserActivities then returns empty
        // strings. The method always returns true.
        Logger.logInfo("db message: ", "start delete user activiy");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        boolean status = true;

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();
        database.beginTransaction();
        database.delete("UserActivities", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end delete user activiy");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return status;

    }

    public boolean saveOfficeAgents(String data)
    {

        // Syncs one office's agents. It upserts each agent into Users and adds a bare Lists link
        // when the agent and list pair is new. It then deletes users of that office that were not
        // received, sparing account types 7, 8, 10 and 11, and records the payload's last_update
        // in OfficeAgentsDate. The delete and the date row both use the last agent's office_id.
        // With no agents, office_id stays "" and the date is stored under "".
        Logger.logInfo("db message: ", "start save office agent data");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        boolean status = true;

        String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        database.beginTransaction();

        ArrayList sqlIds = new ArrayList();

        try
        {
            JSONObject json = new JSONObject(data);

            JSONArray agents = json.getJSONArray("agents");

            String office_id = "";

            for (int i = 0; i < agents.length(); i++) {

                JSONObject rec = agents.getJSONObject(i);

                String user_id = rec.getString("vendor_id");
                String list_id = rec.getString("list_id");
                String firstName = rec.getString("firstname");
                String fullName = rec.getString("fullname");
                String accountType = rec.getString("vendor_account");
                String company = rec.getString("Company");
                String city = rec.getString("City");
                String state = rec.getString("State");
                String country = rec.getString("Country");
                office_id = rec.getString("office_id");

                String picturemd5 = rec.getString("picturemd5");
                String pictureurl = rec.getString("pictureurl");

                // Every received vendor id is kept for the delete below. The raw ArrayList holds
                // the strings as read.
                sqlIds.add(user_id);

                ContentValues values = new ContentValues();

                values.put("firstname", firstName);
                values.put("fullname", fullName);
                values.put("accountType", accountType);
                values.put("company", company);
                values.put("city", city);
                values.put("state", state);
                values.put("country", country);
                values.put("office_id", office_id);
                values.put("profile_picture_md5", picturemd5);
                values.put("profile_picture_url", pictureurl);
                values.put("last_update", timeStamp);

                String select = "select * from Users where user_id=?";

                Cursor cursor = database.rawQuery(select, new String[]{ user_id });

                if (cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "update user, user_id="+user_id );
                    database.update("Users", values, "user_id = ? ", new String[]{ user_id + ""});
                } else {
                    Logger.logInfo("db message: ", "insert user, user_id="+user_id );
                    values.put("user_id", user_id);
                    database.insert("Users", null, values);
                }

                cursor.close();

                ContentValues values1 = new ContentValues();

                select = "select * from Lists where vendor_id=? and list_id=?";

                cursor = database.rawQuery(select, new String[]{ user_id, list_id });

                // Only a missing pair is inserted, with just list_id and vendor_id. An existing
                // Lists row is left unchanged.
                if (!cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "insert list, vendor_id="+user_id+ ", list_id="+list_id);

                    values1.put("list_id", list_id);
                    values1.put("vendor_id", user_id);
                    database.insert("Lists", null, values1);
                }

                cursor.close();

            }

            // Example: agents 3 and 5 in office 20 give "user_id not IN (?,?) and office_id=?"
            // bound to {"3","5","20"}, plus the account-type exclusions. Types 7, 8, 10 and 11 are
            // never removed here, and getAgentData leaves out the same four types.
            if (sqlIds.size() > 0)
            {
                //Delete users that is not in the current list of users
                Object[] deleteArgs = new Object[sqlIds.size() + 1];
                for (int j = 0; j < sqlIds.size(); j++) {
                    deleteArgs[j] = String.valueOf(sqlIds.get(j));
                }
                deleteArgs[sqlIds.size()] = office_id;
                String placeholders = TextUtils.join(",", Collections.nCopies(sqlIds.size(), "?"));
                database.execSQL("delete from Users where user_id not IN ("+placeholders+") and office_id=? and accountType!=7 and accountType!=8 and accountType!=10 and accountType!=11", deleteArgs);
            }

            // Read after the agent loop, so a payload missing last_update still has its users
            // written before the method returns false.
            String last_update = json.getString("last_update");

            ContentValues values = new ContentValues();

            values.put("last_update_remote", last_update);
            values.put("last_update", timeStamp);

            // One date row per office. fetchLastOfficeAgentDate reads this office's row back.
            String select = "select * from OfficeAgentsDate where office_id=?";

            Cursor cursor = database.rawQuery(select, new String[]{ office_id });

            if (cursor.moveToFirst()) {
                Logger.logInfo("db message: ", "update last_update_remote, office_id="+office_id);
                database.update("OfficeAgentsDate", values, "office_id = ? ", new String[]{ office_id + ""});
            } else {
                Logger.logInfo("db message: ", "insert last_update_remote, office_id="+office_id);
                values.put("office_id", office_id);
                database.insert("OfficeAgentsDate", null, values);
            }

            cursor.close();

        }catch (JSONException e) {

            e.printStackTrace();
            status = false;

        }

        database.setTransactionSuccessful();
        database.endTransaction();
        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end save agent data");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return status;

    }


    //PARAM: user_id,list_id
    //OUT: hide ids stored for the dashboard, or "" when there are none
    public String fetchDashboardHiddenIds(String user_id, String list_id)
    {

        // Returns position 1 of the dashboard=1 hide row that saveAgentDetail writes, found by
        // user when list_id is empty and by list otherwise. It returns "" when none exists.
        Logger.logInfo("db message: ", "start fetch hide ids for dashboard,user_id="+user_id+", list_id="+list_id);

        String result = "";

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        String querySQL;
        String filterId;

        if (list_id.length() == 0) {

            querySQL = "select * from HideServiceProviders where user_id=? and dashboard=1";
            filterId = user_id;

        } else {

            querySQL = "select * from HideServiceProviders where list_id=? and dashboard=1";
            filterId = list_id;

        }

        cursor = database.rawQuery(querySQL, new String[]{ filterId });


        if (cursor.moveToFirst())
        {

            result = orEmpty(cursor.getString(1));

        }

        cursor.close();

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end fetch hide ids for dashboard");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return result;
    }
    
    //PARAM: app_id
    //OUT: offices of the app with their user, list and account type
    public ArrayList<HashMap<String, String>> fetchOffices(String app_id)
    {

        //init the result array
        ArrayList<HashMap<String, String>> resultset = new ArrayList<HashMap<String, String>>();

        // Each map holds an office of app_id with its user, display name, list and the user's
        // account type.
        Logger.logInfo("db message: ", "start fetch office data");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        // The left join keeps offices whose user has no Users row, and their account_type comes
        // back as "". The columns are named in the select, so positions 0 to 4 follow this select
        // list, not the table layout.
        String querySQL = "select AppOffice.office_id, AppOffice.user_id, AppOffice.display_name,AppOffice.list_id, Users.accountType from AppOffice left join Users on AppOffice.user_id = Users.user_id where AppOffice.app_id=?";

        cursor = database.rawQuery(querySQL, new String[]{ app_id });

        //Get Office data

        if (cursor != null) {
            if (cursor.moveToFirst()) {

                do {
                    String office_id = orEmpty(cursor.getString(0));
                    String user_id = orEmpty(cursor.getString(1));
                    String display_name = orEmpty(cursor.getString(2));
                    String list_id = orEmpty(cursor.getString(3));
                    String accountType = orEmpty(cursor.getString(4));

                    HashMap<String, String> listItem = new HashMap<String, String>();

                    listItem.put("office_id", office_id);
                    listItem.put("account_type", accountType);
                    listItem.put("display_name", display_name);
                    listItem.put("user_id", user_id);
                    listItem.put("list_id", list_id);
                    
                    resultset.add(listItem);


                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end fetch office data");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        //return result
        return resultset;
    }

    public HashMap<String,String> fetchUserShareActivity()
    {

        HashMap<String, String> result = new HashMap<String, String>();

        // Flattens UserShareActivities the same way fetchUserActivities flattens UserActivities.
        // It returns seven parallel comma-joined strings with " " standing in for empty values, so
        // slot i lines up across them. app_user_id is taken from the last row only, and with no
        // rows every value is "".
        Logger.logInfo("db message: ", "start fetch user share activity");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        String userIDs = "";
        String activities = "";
        String preferred_agent_ids = "";
        String preferred_agent_office_ids = "";
        String list_ids = "";
        String service_provider_ids = "";
        String date = "";
        String app_user_id = "";

        String querySQL = "select * from UserShareActivities ";

        cursor = database.rawQuery(querySQL, null);


        //Get UserShareActivities data

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String user_id = orEmpty(cursor.getString(1));
                    app_user_id = orEmpty(cursor.getString(2));
                    String preferred_agent_id = orEmpty(cursor.getString(3));
                    String preferred_agent_office_id = orEmpty(cursor.getString(4));
                    String list_id = orEmpty(cursor.getString(5));
                    String activity = orEmpty(cursor.getString(6));
                    String service_provider_id = orEmpty(cursor.getString(7));
                    String date_string = orEmpty(cursor.getString(8));

                    if (user_id.length() == 0) {

                        user_id = " ";
                    }

                    if (preferred_agent_id.length() == 0) {

                        preferred_agent_id = " ";
                    }

                    if (preferred_agent_office_id.length() == 0) {

                        preferred_agent_office_id = " ";
                    }

                    if (list_id.length() == 0) {

                        list_id = " ";
                    }

                    if (activity.length() == 0) {

                        activity = " ";
                    }

                    if (service_provider_id.length() == 0) {

                        service_provider_id = " ";
                    }

                    if (date_string.length() == 0) {

                        date_string = " ";
                    }


                    // The first row starts each joined string and later rows append ",value". The
                    // space substitution above keeps the first slot non-empty, so the next row is
                    // never treated as the first.
                    if (userIDs.length() == 0) {
                        
                        userIDs = user_id;
                        
                    }else
                    {
                        
                        userIDs += ","+user_id;
                    }

                    if (preferred_agent_ids.length() == 0) {

                        preferred_agent_ids = preferred_agent_id;

                    }else
                    {

                        preferred_agent_ids += ","+preferred_agent_id;
                    }

                    if (preferred_agent_office_ids.length() == 0) {

                        preferred_agent_office_ids = preferred_agent_office_id;

                    }else
                    {

                        preferred_agent_office_ids += ","+preferred_agent_office_id;
                    }

                    if (list_ids.length() == 0) {

                        list_ids = list_id;

                    }else
                    {

                        list_ids += ","+list_id;
                    }

                    if (activities.length() == 0) {

                        activities = activity;

                    }else
                    {

                        activities += ","+activity;
                    }

                    if (service_provider_ids.length() == 0) {

                        service_provider_ids = service_provider_id;

                    }else
                    {

                        service_provider_ids += ","+service_provider_id;
                    }

                    if (date.length() == 0) {

                        date = date_string;

                    }else
                    {

                        date += ","+date_string;
                    }
                    

                } while (cursor.moveToNext());
            }
        }

        cursor.close();

        ResultsDatabase.getInstance().release();

        result.put("userIds", userIDs);
        result.put("preferred_agent_ids", preferred_agent_ids);
        result.put("preferred_agent_office_ids", preferred_agent_office_ids);
        result.put("list_ids", list_ids);
        result.put("activities", activities);
        result.put("service_provider_ids", service_provider_ids);
        result.put("dates", date);
        result.put("app_user_id", app_user_id);

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end fetch user share activity");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return result;



    }

    public String fetchAppStatJson(String list_id)
    {

        new ArrayList<HashMap<String, String>>();

        // Builds stats JSON for one list from AppStat: four totals and two arrays of twelve
        // {count, date} entries. On success status is the plain string "1", while without a row it
        // stays the object {"status":"0"}, so callers must handle both shapes. Both arrays take
        // their dates from the share-date positions 29 to 40.
        Logger.logInfo("db message: ", "start fetch app stat for list_id="+list_id);

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        JSONObject json = new JSONObject();


        try {

            JSONObject status = new JSONObject();
            status.put("status", "0");

            json.put("status", status);

            String querySQL = "select * from AppStat where list_id=?";

            Cursor cursor = database.rawQuery(querySQL, new String[]{ list_id });

            if (cursor.moveToFirst()) {

                // AppStat positions: 1 install total, 2 share total, 3 contact total, 4 referral
                // total, 5 to 16 install months, 17 to 28 share months, 29 to 40 month dates.
                // saveAppStatData writes the matching columns by name.
                String app_install_count = orEmpty(cursor.getString(1));
                String referral_count = orEmpty(cursor.getString(4));
                String app_share_count = orEmpty(cursor.getString(2));
                String contact_count = orEmpty(cursor.getString(3));

                String app_install_1month = orEmpty(cursor.getString(5));
                String app_install_2month = orEmpty(cursor.getString(6));
                String app_install_3month = orEmpty(cursor.getString(7));
                String app_install_4month = orEmpty(cursor.getString(8));
                String app_install_5month = orEmpty(cursor.getString(9));
                String app_install_6month = orEmpty(cursor.getString(10));
                String app_install_7month = orEmpty(cursor.getString(11));
                String app_install_8month = orEmpty(cursor.getString(12));
                String app_install_9month = orEmpty(cursor.getString(13));
                String app_install_10month = orEmpty(cursor.getString(14));
                String app_install_11month = orEmpty(cursor.getString(15));
                String app_install_12month = orEmpty(cursor.getString(16));

                String app_share_1month = orEmpty(cursor.getString(17));
                String app_share_2month = orEmpty(cursor.getString(18));
                String app_share_3month = orEmpty(cursor.getString(19));
                String app_share_4month = orEmpty(cursor.getString(20));
                String app_share_5month = orEmpty(cursor.getString(21));
                String app_share_6month = orEmpty(cursor.getString(22));
                String app_share_7month = orEmpty(cursor.getString(23));
                String app_share_8month = orEmpty(cursor.getString(24));
                String app_share_9month = orEmpty(cursor.getString(25));
                String app_share_10month = orEmpty(cursor.getString(26));
                String app_share_11month = orEmpty(cursor.getString(27));
                String app_share_12month = orEmpty(cursor.getString(28));

                String 
                        app_share_date_1month = orEmpty(cursor.getString(29));
                String app_share_date_2month = orEmpty(cursor.getString(30));
                String app_share_date_3month = orEmpty(cursor.getString(31));
                String app_share_date_4month = orEmpty(cursor.getString(32));
                String app_share_date_5month = orEmpty(cursor.getString(33));
                String app_share_date_6month = orEmpty(cursor.getString(34));
                String app_share_date_7month = orEmpty(cursor.getString(35));
                String app_share_date_8month = orEmpty(cursor.getString(36));
                String app_share_date_9month = orEmpty(cursor.getString(37));
                String app_share_date_10month = orEmpty(cursor.getString(38));
                String app_share_date_11month = orEmpty(cursor.getString(39));
                String app_share_date_12month = orEmpty(cursor.getString(40));

                // Replaces the status object only when a row exists, so the success JSON holds no
                // nested status object.
                json = new JSONObject();

                json.put("status", "1");
                json.put("app_install_count", ""+app_install_count);
                json.put("app_share_count", ""+app_share_count);
                json.put("contact_count", ""+contact_count);
                json.put("referral_count", ""+referral_count);

                JSONArray app_share_month = new JSONArray();

                JSONObject app_share_month_data = new JSONObject();
                app_share_month_data.put("count", app_share_1month);
                app_share_month_data.put("date", app_share_date_1month);
                app_share_month.put(app_share_month_data);
                
                JSONObject app_share_month_data2 = new JSONObject();
                app_share_month_data2.put("count", app_share_2month);
                app_share_month_data2.put("date", app_share_date_2month);
                app_share_month.put(app_share_month_data2);

                JSONObject app_share_month_data3 = new JSONObject();
                app_share_month_data3.put("count", app_share_3month);
                app_share_month_data3.put("date", app_share_date_3month);
                app_share_month.put(app_share_month_data3);

                JSONObject app_share_month_data4 = new JSONObject();
                app_share_month_data4.put("count", app_share_4month);
                app_share_month_data4.put("date", app_share_date_4month);
                app_share_month.put(app_share_month_data4);

                JSONObject app_share_month_data5 = new JSONObject();
                app_share_month_data5.put("count", app_share_5month);
                app_share_month_data5.put("date", app_share_date_5month);
                app_share_month.put(app_share_month_data5);

                JSONObject app_share_month_data6 = new JSONObject();
                app_share_month_data6.put("count", app_share_6month);
                app_share_month_data6.put("date", app_share_date_6month);
                app_share_month.put(app_share_month_data6);

                JSONObject app_share_month_data7 = new JSONObject();
                app_share_month_data7.put("count", app_share_7month);
                app_share_month_data7.put("date", app_share_date_7month);
                app_share_month.put(app_share_month_data7);

                JSONObject app_share_month_data8 = new JSONObject();
                app_share_month_data8.put("count", app_share_8month);
                app_share_month_data8.put("date", app_share_date_8month);
                app_share_month.put(app_share_month_data8);

                JSONObject app_share_month_data9 = new JSONObject();
                app_share_month_data9.put("count", app_share_9month);
                app_share_month_data9.put("date", app_share_date_9month);
                app_share_month.put(app_share_month_data9);

                JSONObject app_share_month_data10 = new JSONObject();
                app_share_month_data10.put("count", app_share_10month);
                app_share_month_data10.put("date", app_share_date_10month);
                app_share_month.put(app_share_month_data10);

                JSONObject app_share_month_data11 = new JSONObject();
                app_share_month_data11.put("count", app_share_11month);
                app_share_month_data11.put("date", app_share_date_11month);
                app_share_month.put(app_share_month_data11);

                JSONObject app_share_month_data12 = new JSONObject();
                app_share_month_data12.put("count", app_share_12month);
                app_share_month_data12.put("date", app_share_date_12month);
                app_share_month.put(app_share_month_data12);


                json.put("app_share_month", app_share_month);

                JSONArray app_isntall_month = new JSONArray();

                // Install counts are paired with the share date of the same month index, because
                // AppStat keeps one date column per month for both series.
                JSONObject app_isntall_month_data = new JSONObject();
                app_isntall_month_data.put("count", app_install_1month);
                app_isntall_month_data.put("date", app_share_date_1month);
                app_isntall_month.put(app_isntall_month_data);

                JSONObject app_isntall_month_data2 = new JSONObject();
                app_isntall_month_data2.put("count", app_install_2month);
                app_isntall_month_data2.put("date", app_share_date_2month);
                app_isntall_month.put(app_isntall_month_data2);

                JSONObject app_isntall_month_data3 = new JSONObject();
                app_isntall_month_data3.put("count", app_install_3month);
                app_isntall_month_data3.put("date", app_share_date_3month);
                app_isntall_month.put(app_isntall_month_data3);

                JSONObject app_isntall_month_data4 = new JSONObject();
                app_isntall_month_data4.put("count", app_install_4month);
                app_isntall_month_data4.put("date", app_share_date_4month);
                app_isntall_month.put(app_isntall_month_data4);

                JSONObject app_isntall_month_data5 = new JSONObject();
                app_isntall_month_data5.put("count", app_install_5month);
                app_isntall_month_data5.put("date", app_share_date_5month);
                app_isntall_month.put(app_isntall_month_data5);

                JSONObject app_isntall_month_data6 = new JSONObject();
                app_isntall_month_data6.put("count", app_install_6month);
                app_isntall_month_data6.put("date", app_share_date_6month);
                app_isntall_month.put(app_isntall_month_data6);

                JSONObject app_isntall_month_data7 = new JSONObject();
                app_isntall_month_data7.put("count", app_install_7month);
                app_isntall_month_data7.put("date", app_share_date_7month);
                app_isntall_month.put(app_isntall_month_data7);

                JSONObject app_isntall_month_data8 = new JSONObject();
                app_isntall_month_data8.put("count", app_install_8month);
                app_isntall_month_data8.put("date", app_share_date_8month);
                app_isntall_month.put(app_isntall_month_data8);

                JSONObject app_isntall_month_data9 = new JSONObject();
                app_isntall_month_data9.put("count", app_install_9month);
                app_isntall_month_data9.put("date", app_share_date_9month);
                app_isntall_month.put(app_isntall_month_data9);

                JSONObject app_isntall_month_data10 = new JSONObject();
                app_isntall_month_data10.put("count", app_install_10month);
                app_isntall_month_data10.put("date", app_share_date_10month);
                app_isntall_month.put(app_isntall_month_data10);

                JSONObject app_isntall_month_data11 = new JSONObject();
                app_isntall_month_data11.put("count", app_install_11month);
                app_isntall_month_data11.put("date", app_share_date_11month);
                app_isntall_month.put(app_isntall_month_data11);

                JSONObject app_isntall_month_data12 = new JSONObject();
                app_isntall_month_data12.put("count", app_install_12month);
                app_isntall_month_data12.put("date", app_share_date_12month);
                app_isntall_month.put(app_isntall_month_data12);


                json.put("app_install_month", app_isntall_month);

            }

            cursor.close();

        } catch (JSONException e) {

            Logger.logInfo("db error: ", "create json object error "+e.getMessage().toString());

        }

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end fetch stat data");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        //return result
        return json.toString();

    }


    public boolean deleteUserShareActivities()
    {

        // Removes every UserShareActivities row in one transaction. fetchUserShareActivity then
        // returns empty strings. The method always returns true.
        Logger.logInfo("db message: ", "start delete user share activiy");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        boolean status = true;

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();
        database.beginTransaction();
        database.delete("UserShareActivities", null, null);
        database.setTransactionSuccessful();
        database.endTransaction();
        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end delete user share activiy");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return status;

    }

    

	public boolean saveAppStatData(String dataJson, String listId) {
		// Upserts the AppStat row for listId from a stats payload. Both month arrays need at least
		// twelve entries, because entries 0 to 11 are read directly. A shorter array throws
		// JSONException, and the method returns false.
		Logger.logInfo("db message: ", "start save app stat data, list_id=" + listId);
		long startTime = System.currentTimeMillis();
		Boolean isSuccess = true;
		String currentDate = 
				new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		ResultsDatabase db = ResultsDatabase.getInstance();
		SQLiteDatabase database = db.acquireDatabase();
		database.beginTransaction();
		try {
			JSONObject resultObj = new JSONObject(dataJson);

			String app_install_count = resultObj.getString("app_install_count");
			String referral_count = resultObj.getString("referral_count");
			String app_share_count = resultObj.getString("app_share_count");
			String contact_count = resultObj.getString("contact_count");

			JSONArray app_install_month = resultObj.getJSONArray("app_install_month");
			// Entry 0 maps to month 1 and entry 11 to month 12. Entries past index 11 are ignored.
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
			// Only the share array's dates are kept, stored as XAxis_1 to XAxis_12. The install
			// array's dates are never read.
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

			// AppStat is keyed by list_id. One row per list holds all twelve months.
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
				values.put("list_id", listId);
				database.insert("AppStat", null, values);
			}
			cursor.close();

		} catch (JSONException e) {
			isSuccess = false; 
			e.printStackTrace();
		}  

		database.setTransactionSuccessful();
		database.endTransaction();
		ResultsDatabase.getInstance().release();
		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end save app stat data");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return isSuccess;
	}

	public String fetchLastUserProviderDate(String user_id) {
     
		// Returns position 3 of the user's dashboard=2 hide row, which saveUserProviders writes,
		// or "" when none exists.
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

	public ArrayList<HashMap<String, String>> fetchProviderCategories() {
		
		ArrayList<HashMap<String, String>> providerCategoriesArray = new ArrayList<HashMap<String, String>>();
		// Returns every ProviderCategories row as an id and name map, sorted by name. id comes
		// from position 1 and name from position 2.
		Logger.logInfo("db message: ", "start fetch provider categories");
		long startTime = System.currentTimeMillis();
		ResultsDatabase db = ResultsDatabase.getInstance(); 
		SQLiteDatabase database = db.acquireDatabase();
		Cursor cursor = database.rawQuery(
				"select * from " + "ProviderCategories" + " order by name asc ", null);

		if (cursor != null && cursor.moveToFirst()) {
			do {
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

	public HashMap<String, String> saveAgentProfile(String dataJson, String user_id) { 
		
		// Upserts the vendor into Users and Reward from a profile payload inside one transaction,
		// then returns a display map of the profile with a joined location and isSuccess. Every
		// key read below must be present. Because all of them are read before any write or map
		// entry, a missing key leaves the map holding only isSuccess "0".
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
			JSONObject resultObj = new JSONObject(dataJson);
			JSONArray vendorArray = resultObj.getJSONArray("vendor");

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

			ContentValues values = new ContentValues();
			values.put("firstname", firstname);
			values.put("lastname", lastname);
			values.put("fullname", fullname);
			values.put("email", email);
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

			// Users is keyed by the payload's id, not the user_id parameter. The update overwrites
			// only the columns listed above.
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
				values.put("user_id", id);
				database.insert("Users", null, values);
			}
			cursor.close();

			ContentValues rewardvalues = new ContentValues();
			rewardvalues.put("program_type", program_type);
			rewardvalues.put("give_reward", givereward);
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
			if (address.length()>0) _location += address + ", ";
			if (city.length()>0) _location += city + ", ";
			if (state.length()>0) _location += state + ", ";
			if (country.length()>0) _location += country + ", ";
			if (zip.length()>0) _location += zip;

			
			
			// Only a trailing ", " is cut, which happens when zip is empty. For example, city "X"
			// and country "Z" with the rest empty give "X, Z, ", which becomes "X, Z".
			if(_location.length() > 2 && _location.substring(_location.length()-2,_location.length()).equalsIgnoreCase(", "))
				_location = _location.substring(0, _location.length()-2);

			returnResult.put("id", id);
			returnResult.put("share_agent_sms", share_agent_sms);
			returnResult.put("share_agent_email", share_agent_email);
			
			returnResult.put("account_type", account_type);
			returnResult.put("company", company);
			returnResult.put("fullname", fullname);
			// The display map renames several fields: category_name goes out as category,
			// primary_phone as phone and title as agent_title.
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
		database.setTransactionSuccessful();
		database.endTransaction();
		db.release();

		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end save agent profile");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		
		if (isSuccess)
			returnResult.put("isSuccess","1");
		else
			returnResult.put("isSuccess","0");
		
		return returnResult;
	}

	public String fetchLastProviderCategoriesDate() {
		// Returns last_update from the ProviderCategories row with the highest id.
		// saveProviderCategories writes the payload's last_update to every category it keeps, so
		// this is the date of the most recent saveProviderCategories call.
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

	public String fetchLastOfficeAgentDate(String officeid) {

		// Returns position 2 of the office's OfficeAgentsDate row, which saveOfficeAgents writes,
		// or "" when none exists.
		Logger.logInfo("db message: ", "start fetch last office agent date,office_id=" + officeid);
		long startTime = System.currentTimeMillis();
		ResultsDatabase db = ResultsDatabase.getInstance();
		SQLiteDatabase database = db.acquireDatabase();

		Cursor cursor = database.rawQuery(
				"select * from " + "OfficeAgentsDate" 
						+ " where office_id=? ", new String[] { String.valueOf(officeid) });
		String last_date = "";
		if (cursor.moveToFirst()) last_date = isNull(cursor.getString(2));
		cursor.close();
		ResultsDatabase.getInstance().release();

		double elapsedSeconds = System.currentTimeMillis() - startTime;
		Logger.logInfo("db message: ", "end fetch last office agent date");
		Logger.logInfo("Time: ", elapsedSeconds + " / 1000 seconds");
		return last_date;
	}


	public String getUserProviderJson(String user_id,String office_id){
        // start log --------------------------------------
        Logger.logInfo("db message: ", "start fetch user provider,user_id=" + user_id);
        long start_time = System.currentTimeMillis();
        // start log --------------------------------------
        SQLiteDatabase database = getInstance().acquireDatabase();
        boolean data_flag = false;
        JSONObject data_json = new JSONObject();

        try {
            JSONObject status = new JSONObject();
            status.put("status", "0");
            data_json.put("status", status);

            Cursor cursor = database.rawQuery("select * from Users where user_id=? ", new String[] {user_id});

            if (cursor.moveToFirst()) {
                String city = orEmpty(cursor.getString(10));
                String state = orEmpty(cursor.getString(11));
                String country = orEmpty(cursor.getString(13));
                // Users positions 19 and 20 are sent as country_id and state_id, the two columns
                // saveUserProviders writes for the user.
                String country_id = orEmpty(cursor.getString(19));
                String state_id = orEmpty(cursor.getString(20));

                JSONArray user_array = new JSONArray();
                JSONObject user_data_object = new JSONObject();
                user_data_object.put("city", city);
                user_data_object.put("state", state);
                user_data_object.put("country", country);
                user_data_object.put("country_id", country_id);
                user_data_object.put("state_id", state_id);
                user_array.put(user_data_object);

                JSONArray category_array = new JSONArray();
                Cursor cursor_category = database.rawQuery("select * from UserCategories where user_id=? order by sort_order asc", new String[] {user_id});
                if (cursor_category != null) {
                    if (cursor_category.moveToFirst()) {
                        do {
                            // Any category or provider row sets the flag, so one category with no
                            // providers is enough for status 1.
                            data_flag = true;
                            String id = orEmpty(cursor_category.getString(1));
                            String category_name = orEmpty(cursor_category.getString(2));
                            String category_image = orEmpty(cursor_category.getString(3));
                            String category_background_image = orEmpty(cursor_category.getString(4));
                            String parent_id = orEmpty(cursor_category.getString(5));
                            String count = orEmpty(cursor_category.getString(6));
                            String timestamp = orEmpty(cursor_category.getString(10));

                            JSONObject provider_data_object = new JSONObject();
                            provider_data_object.put("id", id);
                            provider_data_object.put("category_name", category_name);
                            provider_data_object.put("category_image", category_image);
                            provider_data_object.put("category_background_image", category_background_image);
                            provider_data_object.put("parent_id", parent_id);
                            provider_data_object.put("count", count);
                            provider_data_object.put("timestamp", timestamp);
                            category_array.put(provider_data_object);

                        } while (cursor_category.moveToNext());
                    }
                }
                cursor_category.close();

                JSONArray user_provider_array = new JSONArray();
                Cursor cursor_user_provider = database.rawQuery("select * from UserServiceProviders where user_id=? order by sort_order asc", new String[] {user_id});
                if (cursor_user_provider != null) {
                    if (cursor_user_provider.moveToFirst()) {
                        do {
                            data_flag = true;
                            // UserServiceProviders has its own layout. For example, position 27
                            // here is sent as is_user_provider, where the ServiceProviders readers
                            // use 42, and 34 is sent as is_market_place.
                            String provider_id = orEmpty(cursor_user_provider.getString(1));
                            String provider_company = orEmpty(cursor_user_provider.getString(2));

                            String provider_name = orEmpty(cursor_user_provider.getString(3));
                            String provider_phone = orEmpty(cursor_user_provider.getString(4));
                            String provider_email = orEmpty(cursor_user_provider.getString(5));
                            String provider_website = orEmpty(cursor_user_provider.getString(6));

                            String provider_address = orEmpty(cursor_user_provider.getString(7));
                            String provider_zip = orEmpty(cursor_user_provider.getString(8));
                            String provider_city = orEmpty(cursor_user_provider.getString(9));
                            String provider_state_id = orEmpty(cursor_user_provider.getString(10));
                            String provider_state = orEmpty(cursor_user_provider.getString(11));
                            String provider_country_id = orEmpty(cursor_user_provider.getString(12));
                            String provider_country = orEmpty(cursor_user_provider.getString(13));

                            String provider_subcategory_id = orEmpty(cursor_user_provider.getString(14));
                            String provider_subcategory = orEmpty(cursor_user_provider.getString(15));

                            String provider_category_id = orEmpty(cursor_user_provider.getString(16));
                            String provider_category = orEmpty(cursor_user_provider.getString(17));

                            String provider_description = orEmpty(cursor_user_provider.getString(18));
                            String provider_discount = orEmpty(cursor_user_provider.getString(19));

                            String provider_ad_id = orEmpty(cursor_user_provider.getString(20));
                            String provider_list_name_on = orEmpty(cursor_user_provider.getString(21));
                            String provider_discount_on = orEmpty(cursor_user_provider.getString(22));
                            String provider_discount_title = orEmpty(cursor_user_provider.getString(23));

                            String provider_longitude = orEmpty(cursor_user_provider.getString(24));
                            String provider_latitude = orEmpty(cursor_user_provider.getString(25));

                            String provider_ad_text = orEmpty(cursor_user_provider.getString(26));
                            String provider_is_user_provider = orEmpty(cursor_user_provider.getString(27));
                            String provider_lock = orEmpty(cursor_user_provider.getString(28));
                            String provider_show = orEmpty(cursor_user_provider.getString(29));
                            String provider_is_market_place = orEmpty(cursor_user_provider.getString(34));

                            JSONObject provider_data_object = new JSONObject();
                            provider_data_object.put("id", provider_id);
                            provider_data_object.put("company", provider_company);
                            provider_data_object.put("name", provider_name);
                            provider_data_object.put("list_name_on", provider_list_name_on);
                            provider_data_object.put("phone", provider_phone);
                            provider_data_object.put("email", provider_email);


                            provider_data_object.put("website", provider_website);
                            provider_data_object.put("latitude", provider_latitude);
                            provider_data_object.put("longitude", provider_longitude);

                            provider_data_object.put("address", provider_address);
                            provider_data_object.put("city", provider_city);

                            provider_data_object.put("state_id", provider_state_id);
                            provider_data_object.put("state", provider_state);
                            provider_data_object.put("country", provider_country);
                            provider_data_object.put("country_id", provider_country_id);
                            provider_data_object.put("zip", provider_zip);

                            provider_data_object.put("description", provider_description);
                            provider_data_object.put("subcategory_id", provider_subcategory_id);
                            provider_data_object.put("subcategory", provider_subcategory);
                            provider_data_object.put("category_id", provider_category_id);
                            provider_data_object.put("category", provider_category);
                            provider_data_object.put("discount_on", provider_discount_on);
                            provider_data_object.put("discount_title", provider_discount_title);
                            provider_data_object.put("discount", provider_discount);
                            provider_data_object.put("ad", provider_ad_text);
                            provider_data_object.put("ad_id", provider_ad_id);
                            provider_data_object.put("is_user_provider", provider_is_user_provider);
                            provider_data_object.put("lock", provider_lock);
                            provider_data_object.put("show", provider_show);
                            provider_data_object.put("is_market_place", provider_is_market_place);

                            user_provider_array.put(provider_data_object);

                        } while (cursor_user_provider.moveToNext());
                    }
                }
                cursor_user_provider.close();


                if(data_flag){
                    data_json = new JSONObject();
                    JSONObject status_ok = new JSONObject();
                    status_ok.put("status", "1");
                    data_json.put("status", status_ok);
                    data_json.put("user",user_array);
                    data_json.put("category",category_array);
                    data_json.put("provider",user_provider_array);
                }
            }
            cursor.close();
        } catch (JSONException e) {
            Logger.logInfo("db error: ","create json object error "+e.getMessage().toString());
        }

        // end log --------------------------------------
        getInstance().release();
        double time = (double) (System.currentTimeMillis() - start_time);
        Logger.logInfo("db message: ", "end fetch user provider");
        Logger.logInfo("Time: ", time + " / 1000 seconds");
        // end log --------------------------------------

		return data_json.toString();
	}

    public ArrayList<HashMap<String,String>> getAgentData(String office_id){
        String office_id_value = office_id;
        // Lists the office's agents for display, leaving out account types 7, 8, 10 and 11, in a
        // fresh random order on each call. Each map gets list_id from the vendor's first Lists row
        // ("" when none) and a location built from city and state.
        ArrayList<HashMap<String,String>> agent_data_array = new ArrayList<HashMap<String,String>>();
        // start log --------------------------------------
        Logger.logInfo("db message: ", "start fetch agent data for office_id=" + office_id);
        long start_time = System.currentTimeMillis();
        // start log --------------------------------------
        SQLiteDatabase database = getInstance().acquireDatabase();
		Cursor cursor = database.rawQuery("select * from Users where office_id=? and accountType!=7 and accountType!=8 and accountType!=10 and accountType!=11 order by random()", new String[] {office_id});
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String vendor_id = orEmpty(cursor.getString(1));
                    String firstname = orEmpty(cursor.getString(2));
                    String fullname = orEmpty(cursor.getString(4));
                    String account_type = orEmpty(cursor.getString(6));
                    String city = orEmpty(cursor.getString(10));
                    String state = orEmpty(cursor.getString(11));
                    // Overwritten on each row. After the loop it holds the last agent's office id,
                    // which only the end log uses.
                    office_id_value = orEmpty(cursor.getString(21));
                    String picture_md5 = orEmpty(cursor.getString(23));
                    String picture_url = orEmpty(cursor.getString(24));

                    // For example, city "X" and state "" give "X, ", which is trimmed to "X". With
                    // a state present nothing trails.
                    String location = "";
                    if (city.length() > 0) {
                        location = location + city + ", ";
                    }

                    if (state.length() > 0) {
                        location = location + state;
                    }

                    if (location.length() > 2) {
                        if (location.substring(location.length() - 2, location.length()).equalsIgnoreCase(", ")) {
                            location = location.substring(0, location.length() - 2);
                        }
                    }

                    Cursor claim_cursor = database.rawQuery("select * from Lists where vendor_id=?", new String[] {vendor_id});
                    String list_id;
                    if (claim_cursor.moveToFirst()) {
                        list_id = orEmpty(claim_cursor.getString(1));
                    } else {
                        list_id = "";
                    }
                    claim_cursor.close();

                    HashMap<String, String> item_map = new HashMap<String, String>();
                    item_map.put("vendor_id", vendor_id);
                    item_map.put("list_id", list_id);
                    item_map.put("fullname", fullname);
                    item_map.put("firstname", firstname);
                    item_map.put("picturemd5", picture_md5);
                    item_map.put("pictureurl", picture_url);
                    item_map.put("account_type", account_type);
                    item_map.put("office_id", office_id_value);
                    item_map.put("location", location);

                    agent_data_array.add(item_map);

                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        // end log --------------------------------------
        getInstance().release();
        double time = (double) (System.currentTimeMillis() - start_time);
        Logger.logInfo("db message: ", "end fetch agent data for office_id="+office_id_value);
        Logger.logInfo("Time: ", time + " / 1000 seconds");
        // end log --------------------------------------

        return agent_data_array;
    }

	public boolean removeDuplicates(){
        // start log --------------------------------------
        Logger.logInfo("db message: ", "start remove duplicated");
        long start_time = System.currentTimeMillis();
        boolean flag = true;
        // start log --------------------------------------
        SQLiteDatabase database = getInstance().acquireDatabase();
        database.beginTransaction();

        ArrayList<String> record_id_array = new ArrayList<String>();
        ArrayList<String> list_id_array = new ArrayList<String>();
        ArrayList<String> vendor_id_array = new ArrayList<String>();

        Cursor cursor = database.rawQuery("select * from Lists order by id asc", null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String record_id = orEmpty(cursor.getString(0));
                    String list_id = orEmpty(cursor.getString(1));
                    String user_id = orEmpty(cursor.getString(2));
                    String vendor_id = orEmpty(cursor.getString(3));

                    Logger.logInfo("list","record_id="+record_id+", list_id="+list_id+", user_id="+user_id+", vendor_id="+vendor_id);

                    // Example: rows (1, L1, "", V1) then (2, L1, "", V2). Row 1 is recorded. Row 2
                    // is logged under "should be delete" because L1 was already recorded, and V2
                    // is not recorded.
                    if(list_id_array.contains(list_id)|| vendor_id_array.contains(vendor_id) || user_id.length() !=0){
                        if(user_id.length() ==0){
                            Logger.logInfo("should be delete","record_id="+record_id);

                            Cursor claim_cursor = database.rawQuery("select * from Lists where id=?", new String[] {record_id});
                            claim_cursor.moveToFirst();
                            claim_cursor.close();

                        }
                    }else{
                        record_id_array.add(record_id);
                        list_id_array.add(list_id);
                        vendor_id_array.add(vendor_id);
                    }
                } while (cursor.moveToNext());
            }
        }
        cursor.close();

        database.setTransactionSuccessful();
        database.endTransaction();

        // end log --------------------------------------
        getInstance().release();
        double time = (double) (System.currentTimeMillis() - start_time);
        Logger.logInfo("db message: ", "end save save last_update_remote");
        Logger.logInfo("Time: ", time + " / 1000 seconds");

        Logger.logInfo("record_id_array",""+record_id_array);
        Logger.logInfo("list_id_array",""+list_id_array);
        Logger.logInfo("vendor_id_array",""+vendor_id_array);


        // end log --------------------------------------

        return flag;
    }


   public boolean saveDiscountData(String data_string,String last_update_remote){

       // start log --------------------------------------
       Logger.logInfo("db message: ", "start save discount data");
       long start_time = System.currentTimeMillis();
       boolean flag = true;
       final String myDate = "yyyy-MM-dd HH:mm:ss";
       SimpleDateFormat sdf = new SimpleDateFormat(myDate);
       String saveCurrentDate = sdf.format(new Date());
       // start log --------------------------------------
       SQLiteDatabase database = getInstance().acquireDatabase();
       database.beginTransaction();

       JSONObject json = null;
       try {
           json = new JSONObject(data_string);

           JSONArray json_vendor_array = json.getJSONArray("vendor");

           JSONObject json_vendor = json_vendor_array.getJSONObject(0);

           String vendor_user_id = json_vendor.getString("id");
           String vendor_list_id = json_vendor.getString("list_id");
           String vendor_account_type = json_vendor.getString("account_type");
           String vendor_office_id = json_vendor.getString("office_id");
           String vendor_full_name = json_vendor.getString("fullname");
           String vendor_company_name = json_vendor.getString("Company");
           String vendor_share_provider_sms = json_vendor.getString("share_provider_sms");
           String vendor_share_provider_email = json_vendor.getString("share_provider_email");

           // Only these Users columns are overwritten. The rest of an existing user row, as saved
           // by saveAgentDetail, stays as it was.
           ContentValues values = new ContentValues();
           values.put("fullname", vendor_full_name);
           values.put("accountType", vendor_account_type);
           values.put("company", vendor_company_name);
           values.put("office_id", vendor_office_id);
           values.put("share_provider_sms", vendor_share_provider_sms);
           values.put("share_provider_email", vendor_share_provider_email);
           values.put("last_update", saveCurrentDate);

           Cursor cursor = database.rawQuery("select * from Users where user_id=?",new String[] {vendor_user_id});
           if(cursor.moveToFirst())
           {
               // update
               Logger.logInfo("db message: ", "update user, user_id="+vendor_user_id);
               database.update("Users", values, "user_id = ? ",new String[] {vendor_user_id});
           }
           else
           {
               //insert
               Logger.logInfo("db message: ", "insert user, user_id="+vendor_user_id);
               values.put("user_id", vendor_user_id);
               database.insert("Users", null, values);
           }

           cursor.close();


           // The payload's last_update becomes each provider's last_update_remote and the hide
           // row's last_update_remote.
           String last_update = json.getString("last_update");
           ArrayList<String> dbsupplier_array = new ArrayList<String>();
           JSONArray discount_provider_array = json.getJSONArray("provider");
           for(int i=0;i<discount_provider_array.length();i++)
           {
               JSONObject json_discount = discount_provider_array.getJSONObject(i);

               String id = json_discount.getString("id");
               String company = json_discount.getString("company");
               String name = json_discount.getString("name");
               String phone = json_discount.getString("phone");
               String email = json_discount.getString("email");
               String website = json_discount.getString("website");
               String latitude = json_discount.getString("latitude");
               String longitude = json_discount.getString("longitude");
               String address = json_discount.getString("address");
               String city = json_discount.getString("city");
               String state_id = json_discount.getString("state_id");
               String state = json_discount.getString("state");
               String country = json_discount.getString("country");
               String country_id = json_discount.getString("country_id");
               String zip = json_discount.getString("zip");
               String description = json_discount.getString("description");
               String subcategory = json_discount.getString("subcategory");
               String subcategory_id = json_discount.getString("subcategory_id");
               String discount_on = json_discount.getString("discount_on");
               String discount_title = json_discount.getString("discount_title");
               String discount = json_discount.getString("discount");
               String ad = json_discount.getString("ad");
               String ad_id = json_discount.getString("ad_id");
               String logo_url = json_discount.getString("logo_url");
               String banner_url = json_discount.getString("banner_url");
               String profile_url = json_discount.getString("profile_url");
               String header_color = json_discount.getString("header_color");
               String timestamp = json_discount.getString("timestamp");
               String show_map = json_discount.getString("show_map");
               String show_address = json_discount.getString("show_address");

               dbsupplier_array.add(id);
               values = new ContentValues();
               values.put("company", company);
               values.put("contact_name", name);
               values.put("phone", phone);
               values.put("email", email);
               values.put("website", website);
               values.put("address", address);
               values.put("zip", zip);
               values.put("city", city);
               values.put("state_id", state_id);
               values.put("state", state);
               values.put("country_id", country_id);
               values.put("country", country);
               values.put("subcategory_id", subcategory_id);
               values.put("subcategory", subcategory);
               values.put("description", description);
               values.put("discount", discount);
               values.put("ad_id", ad_id);
               values.put("discount_on", discount_on);
               // list_name is always stored empty for discount providers, and fetchDiscountsJson
               // sends it back as list_name_on.
               values.put("list_name","");
               values.put("discount_title", discount_title);
               values.put("longitude", longitude);
               values.put("latitude", latitude);
               values.put("ad", ad);
               values.put("logo_url", logo_url);
               values.put("banner_url", banner_url);
               values.put("profile_url", profile_url);
               values.put("header_color", header_color);
               values.put("timestamp", timestamp);
               values.put("sort_order", "" + i);
               values.put("show_map", show_map);
               values.put("show_address", show_address);
               values.put("last_update_remote", last_update);
               values.put("last_update", saveCurrentDate);
               values.put("user_id", vendor_user_id);

               // Discount providers are keyed by list and provider only, with no subcategory, so a
               // provider has one row per list.
               cursor = database.rawQuery("select * from DiscountServiceProviders where list_id=? and provider_id=?",new String[] {vendor_list_id,id});

               if(cursor.moveToFirst())
               {
                   // update
                   Logger.logInfo("db message: ", "update service provider, provider_id="+id);
                   database.update("DiscountServiceProviders", values, "provider_id = ? and list_id = ? ",new String[] {id,vendor_list_id});
               }
               else
               {
                   //insert
                   Logger.logInfo("db message: ", "insert service provider, provider_id="+id);
                   values.put("list_id", vendor_list_id);
                   values.put("provider_id", id);
                   database.insert("DiscountServiceProviders", null, values);
               }
               cursor.close();
           }

           // drop providers of this list that are no longer in the received data
           if(dbsupplier_array.size()>0){
               ArrayList<String> delete_args = new ArrayList<String>(dbsupplier_array);
               delete_args.add(vendor_list_id);
               String db_provider_sql = "delete from DiscountServiceProviders where provider_id not IN ("+TextUtils.join(",",Collections.nCopies(dbsupplier_array.size(),"?"))+") and list_id=?";
               database.execSQL(db_provider_sql, delete_args.toArray());
           }else{
               database.execSQL("delete from DiscountServiceProviders where list_id=?", new Object[] {vendor_list_id});
           }



           String hide_id = json.getString("hide_id");


           values = new ContentValues();
           values.put("hide_id", hide_id);
           values.put("last_update_remote", last_update);
           values.put("last_update", saveCurrentDate);

           // Flag 0 marks this hide row. fetchHideIdsForDiscount and fetchLastDiscountDate read it
           // by list or by user.
           cursor = database.rawQuery("select * from HideServiceProviders where list_id=? and dashboard=0",new String[] {vendor_list_id});
           if(cursor.moveToFirst())
           {
               // update
               Logger.logInfo("db message: ", "update hide ids, list_id="+vendor_list_id);
               database.update("HideServiceProviders", values, "list_id = ? and dashboard=0",new String[] {vendor_list_id});
           }
           else
           {
               //insert
               Logger.logInfo("db message: ", "insert hide ids, list_id="+vendor_list_id);
               values.put("user_id", vendor_user_id);
               values.put("list_id", vendor_list_id);
               values.put("dashboard", "0");
               database.insert("HideServiceProviders", null, values);
           }
           cursor.close();


       } catch (JSONException e) {
           e.printStackTrace();
           flag = false;
       }

       database.setTransactionSuccessful();
       database.endTransaction();

       // end log --------------------------------------
       getInstance().release();
       double time = (double) (System.currentTimeMillis() - start_time);
       Logger.logInfo("db message: ", "end save discount");
       Logger.logInfo("Time: ", time + " / 1000 seconds");
       // end log --------------------------------------

        return flag;
   }


   public String getProfileEditable(String app_id){
        // start log --------------------------------------
        Logger.logInfo("db message: ", "start fetch profile editable,app_id=" + app_id);
        long start_time = System.currentTimeMillis();
        // start log --------------------------------------
        SQLiteDatabase database = getInstance().acquireDatabase();
        String profile_editable = "1";
        Cursor cursor = database.rawQuery("select profile_editable from AppInfo where app_id=? ", new String[] {app_id});
        if (cursor.moveToFirst()) {
            profile_editable = orEmpty(cursor.getString(0));
        }

        cursor.close();

        // end log --------------------------------------
        getInstance().release();
        double time = (double) (System.currentTimeMillis() - start_time);
        Logger.logInfo("db message: ", "end profile editable");
        Logger.logInfo("Time: ", time + " / 1000 seconds");
        // end log --------------------------------------

        return profile_editable;
    }
	
	public boolean saveUserProviders(String users_json, String business_id) {
		// Syncs the user's own categories and providers. It updates the user's location fields in
		// Users, upserts UserCategories and UserServiceProviders keyed by user with sort_order set
		// to the index, deletes entries not received, and stores hide_id in the dashboard=2 hide
		// row. No transaction is opened, so each write commits on its own. An empty category or
		// provider array deletes nothing.
		Logger.logInfo("db message: ", "start save user providers data");
		long startTimestamp = System.currentTimeMillis();
		Boolean result = true;
		Date today = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String currentDate = dateFormat.format(today);
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
		
        try {
            JSONObject jsonObject = new JSONObject(users_json);
            // user node
            JSONArray userObject = jsonObject.getJSONArray("user");
            JSONObject currentUser = userObject.getJSONObject(0);
            // The payload's user id keys every row written below; business_id is not used in the
            // queries.
            String user_id = currentUser.getString("id");
            String city = currentUser.getString("city");
            String state = currentUser.getString("state");
            String country = currentUser.getString("country");
            String country_id = currentUser.getString("country_id");
            String state_id = currentUser.getString("state_id");
            ContentValues user = new ContentValues();
			user.put("city", city);
			user.put("state", state);
			user.put("country", country);
			user.put("country_id", country_id);
			user.put("state_id", state_id);
			user.put("last_update", currentDate);
			String selectQuery = "select * from Users where user_id=?";
            Cursor c = db.rawQuery(selectQuery, new String[] {user_id});
            if (c.moveToFirst()) {
            	//To update
            	Logger.logInfo("db message: ", "update user, user_id="+user_id);
        		db.update("Users", user, "user_id = ? ", new String[] {user_id});
            } else {
            	//To insert.. 
            	Logger.logInfo("db message: ", "insert user, user_id="+user_id);
            	String user_id_string = user_id;
            	user.put("user_id", user_id_string);
            	db.insert("Users", null, user);
            }
            c.close();			
            
            // last update of list
            String last_update_remote = jsonObject.getString("last_update");
            
            // insert agent categories from top lvl
            ArrayList<String> user_categories = new ArrayList<String>();
            JSONArray categories = jsonObject.getJSONArray("category");
            for (int s = 0; s < categories.length(); s++) {
            	JSONObject category = categories.getJSONObject(s);
            	String category_id = category.getString("id");
            	String category_name = category.getString("category_name");
            	String category_count = category.getString("count");
            	String category_image = category.getString("category_image");
            	String category_background_image = category.getString("category_background_image");
            	String category_parent_id = category.getString("parent_id");
            	String category_timestamp = category.getString("timestamp");
            	user_categories.add(category_id);
            	ContentValues categoryContent = new ContentValues();
            	categoryContent.put("category_name", category_name);
            	categoryContent.put("category_image", category_image );
            	categoryContent.put("category_background_image", category_background_image);
            	categoryContent.put("parent_id", category_parent_id);
            	categoryContent.put("count", category_count);
            	categoryContent.put("sort_order", ""+s);
            	categoryContent.put("picture_timestamp", category_timestamp);
            	categoryContent.put("last_update", currentDate);	

            	// UserCategories are keyed by user and category, so categories are per user rather
            	// than per list.
            	selectQuery = "select * from UserCategories where user_id=? and category_id=?";
                c = db.rawQuery(selectQuery, new String[] {user_id, category_id});
                if (c.moveToFirst()) {
                	//To update
                	Logger.logInfo("db message: ", "update category, category_id="+category_id);
            		db.update("UserCategories", categoryContent, "category_id = ? and user_id = ? ", new String[] {category_id,user_id});
                } else {
                	//To insert.. 
                	Logger.logInfo("db message: ", "insert category, category_id="+category_id);
                	categoryContent.put("user_id", user_id);
                	categoryContent.put("category_id", category_id);
                	db.insert("UserCategories", null, categoryContent);
                }
                c.close();
            }
            
            if(user_categories.size()>0) {
            	ArrayList<String> deleteArgs = new ArrayList<String>(user_categories);
            	deleteArgs.add(user_id);
            	// Example: received categories {2,6} for user "U" give "category_id not IN (?,?)
            	// and user_id=?" bound to {"2","6","U"}.
            	db.execSQL("delete from UserCategories where category_id not IN ("+placeholders(user_categories.size())+") and user_id=?", deleteArgs.toArray());   
            }
            
            // get and update user providers
            ArrayList<String> user_providers = new ArrayList<String>();
            JSONArray providers = jsonObject.getJSONArray("provider");
            for (int s = 0; s < providers.length(); s++) {
            	JSONObject provider = providers.getJSONObject(s);
            	String provider_id = provider.getString("id");
            	String Company = provider.getString("company");
            	String vendor_name = provider.getString("name");
            	String list_name = provider.getString("list_name_on");
            	String phone = provider.getString("phone");
            	String email = provider.getString("email");
            	String website = provider.getString("website");
            	String latitude = provider.getString("latitude");
            	String longitude = provider.getString("longitude");
            	String address = provider.getString("address");
            	// city, state_id, state, country and country_id are reused from the user section.
            	// Inside the loop they hold each provider's values, and the user row has already
            	// been written with the user's own values.
            	city = provider.getString("city");
            	state_id = provider.getString("state_id");
            	state = provider.getString("state");
            	country = provider.getString("country");
            	country_id = provider.getString("country_id");
            	String zip = provider.getString("zip");
            	String description = provider.getString("description");
            	String subcategory = provider.getString("subcategory");
            	String subcategory_id = provider.getString("subcategory_id");
            	String vendor_category_id = provider.getString("category_id");
            	String category = provider.getString("category");
            	String discount_on = provider.getString("discount_on");
            	String discount_title = provider.getString("discount_title");
            	String discount = provider.getString("discount");
            	String ad = provider.getString("ad");
            	String ad_id = provider.getString("ad_id");
				String is_user_provider = provider.getString("is_user_provider");
				String problem = provider.getString("lock");
				String show = provider.getString("show");
				String isMarketPlace = provider.getString("is_market_place");
            	user_providers.add(provider_id);
            	ContentValues providerContent = new ContentValues();
            	providerContent.put("company", Company);
            	providerContent.put("contact_name", vendor_name);
            	providerContent.put("phone", phone);
            	providerContent.put("email", email);
            	providerContent.put("website", website);
            	providerContent.put("address", address);
            	providerContent.put("zip", zip);
            	providerContent.put("city", city);
            	providerContent.put("state_id", state_id);
            	providerContent.put("state", state);
            	providerContent.put("country_id", country_id);
            	providerContent.put("country", country);
            	providerContent.put("subcategory_id", subcategory_id);
            	providerContent.put("subcategory", subcategory);
            	providerContent.put("category_id", vendor_category_id);
            	providerContent.put("category", category);
            	providerContent.put("description", description);
            	providerContent.put("discount", discount);
            	providerContent.put("ad_id", ad_id);
            	providerContent.put("discount_on", discount_on);
            	providerContent.put("list_name", list_name);
            	providerContent.put("discount_title", discount_title);
            	providerContent.put("longitude", longitude);
            	providerContent.put("latitude", latitude);
            	providerContent.put("ad", ad);
				providerContent.put("is_user_provider", is_user_provider);
				providerContent.put("lock", problem);
				providerContent.put("show", show);
				providerContent.put("sort_order", ""+s);
				providerContent.put("is_market_place", isMarketPlace);
            	providerContent.put("last_update", currentDate);
            	providerContent.put("last_update_remote", last_update_remote);	

            	selectQuery = "select * from UserServiceProviders where user_id=? and provider_id=?";
                c = db.rawQuery(selectQuery, new String[] {user_id, provider_id});
                if (c.moveToFirst()) {
                	//To update
                	Logger.logInfo("db message: ", "update service provider, provider_id="+provider_id);
            		db.update("UserServiceProviders", providerContent, "provider_id = ? and user_id = ? ", new String[] {provider_id,user_id});
                } else {
                	//To insert.. 
                	Logger.logInfo("db message: ", "insert service provider, provider_id="+provider_id);
                	providerContent.put("user_id", user_id);
                	providerContent.put("provider_id", provider_id);
                	db.insert("UserServiceProviders", null, providerContent);
                }
                c.close();
            }
            
            if(user_providers.size()>0) {
            	ArrayList<String> deleteArgs = new ArrayList<String>(user_providers);
            	deleteArgs.add(user_id);
            	// Example: providers {11} for user "U" delete all of U's other provider rows. Rows
            	// of other users are not touched.
            	db.execSQL("delete from UserServiceProviders where provider_id not IN ("+placeholders(user_providers.size())+") and user_id=?", deleteArgs.toArray());   
            }
            
            // insert hide id to database
            String hideProviderID = jsonObject.getString("hide_id");
            ContentValues hideContent = new ContentValues();
            hideContent.put("hide_id", hideProviderID);
			hideContent.put("last_update_remote", last_update_remote);	
			hideContent.put("last_update", currentDate);	
			// Flag 2 marks this hide row. fetchHideIdsForUserProvider and
			// fetchLastUserProviderDate read it back.
			selectQuery = "select * from HideServiceProviders where user_id=? and dashboard=2";
            c = db.rawQuery(selectQuery, new String[] {user_id});
            if (c.moveToFirst()) {
            	//To update
            	Logger.logInfo("db message: ", "update hide ids, user_id="+user_id);
        		db.update("HideServiceProviders", hideContent, "user_id = ? and dashboard=2 ", new String[] {user_id});
            } else {
            	//To insert.. 
            	Logger.logInfo("db message: ", "insert hide ids, user_id="+user_id);
            	hideContent.put("user_id", user_id);
            	hideContent.put("dashboard", "2");
            	db.insert("HideServiceProviders", null, hideContent);
            }
            c.close();
        } catch (JSONException e) {
			e.printStackTrace();
			result = false;
        }
       
		ResultsDatabase.getInstance().release();
		
		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp-startTimestamp;
		Logger.logInfo("db message: ", "end save user provider");
		Logger.logInfo("Time: ", elapsedTimestamp+" / 1000 seconds");
		
		return result;
	}
	

	public String getListDetails(String user_id, String list_id) {
		// Returns one list as a one-element agents array, found by list_id and also by user_id
		// when user_id is non-empty. Status stays 0 when no row matches. Position 10 is sent as
		// Company and position 8 as vendor_category.
		Logger.logInfo("db message: ", "start fetch discounts,list_id="+list_id);
		long startTimestamp = System.currentTimeMillis();
		
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
		JSONObject result_json = new JSONObject();
		JSONArray agent_array = new JSONArray();

		try {
			JSONObject status_json = new JSONObject();
			status_json.put("status", "0");
			result_json.put("status", status_json);

			String query = "select * from Lists where list_id=?";
			ArrayList<String> queryArgs = new ArrayList<String>();
			queryArgs.add(list_id);
			if(user_id.length()>0) {
				query = query + " and user_id=?";
				queryArgs.add(user_id);
			}

			// When user_id is empty, any user's row for the list can match, and only the first is
			// used.
			Cursor c = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
			if (c.moveToFirst()) {
				String resource_list_id = orEmpty(c.getString(1));
				String vendor_id = orEmpty(c.getString(3));
				String account_type = orEmpty(c.getString(4));
				String list_name = orEmpty(c.getString(5));
				String list_description = orEmpty(c.getString(6));
				String vendor_name = orEmpty(c.getString(7));
				String vendor_category_id = orEmpty(c.getString(8));
				String office_id = orEmpty(c.getString(9));
				String group_name = orEmpty(c.getString(10));
				String business_list = orEmpty(c.getString(11));
				String owner = orEmpty(c.getString(12));
				String editable = orEmpty(c.getString(13));
				String picture_md5 = orEmpty(c.getString(14));
				String picture_url = orEmpty(c.getString(15));
				String share = orEmpty(c.getString(17));

				JSONObject agent = new JSONObject();
				agent.put("Company", group_name);
				agent.put("account_type", account_type);
				agent.put("business_list", business_list);
				agent.put("editable", editable);
				agent.put("list_id", resource_list_id);
				agent.put("list_name", list_name);
				agent.put("office_id", office_id);
				agent.put("owner", owner);
				agent.put("picturemd5", picture_md5);
				agent.put("pictureurl", picture_url);
				agent.put("vendor_category", vendor_category_id);
				agent.put("vendor_id", vendor_id);
				agent.put("vendor_name", vendor_name);
				agent.put("list_description", list_description);
				agent.put("list_share", share);
				agent_array.put(agent);
				result_json = new JSONObject();
				status_json = new JSONObject();
				status_json.put("status", "1");
				result_json.put("status", status_json);
				result_json.put("agents", agent_array);
			}
			c.close();
		} catch (JSONException e) {
			Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
		}

		ResultsDatabase.getInstance().release();

		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp - startTimestamp;
		Logger.logInfo("db message: ", "end fetch list details data");
		Logger.logInfo("Time: ", elapsedTimestamp + " / 1000 seconds");

		return result_json.toString();
	}

	public boolean saveProviderCategories(String results_json) {
		// Replaces the provider category catalogue. Each category is upserted by category_id with
		// the payload's last_update, and every category not received is then deleted. An empty
		// array keeps all existing rows. The method returns false when a key is missing.
		Logger.logInfo("db message: ", "start save provider categories");
		long startTimestamp = System.currentTimeMillis();
		Boolean result = true;
		
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();

		db.beginTransaction();

        try {
            JSONObject jsonObject = new JSONObject(results_json);
            // last update of categories
            String lastupdate = jsonObject.getString("last_update");
            
            JSONArray categories = jsonObject.getJSONArray("category");
            ArrayList<String> theCategories = new ArrayList<String>();
            
            for (int s = 0; s < categories.length(); s++) {
            	JSONObject categoryObject = categories.getJSONObject(s);
            	String category_id = categoryObject.getString("id");
            	String category_name = categoryObject.getString("name");
            	theCategories.add(category_id);
            	ContentValues content = new ContentValues();	
            	content.put("name", category_name);
            	content.put("last_update", lastupdate);
            	// Only id is selected because the row's existence is all that is needed to choose
            	// update or insert.
            	String selectQuery = "select id from ProviderCategories where category_id=?";
                Cursor c = db.rawQuery(selectQuery, new String[] {category_id});
                if (c.moveToFirst()) {
                	//To update
                	Logger.logInfo("db message: ", "update category, category_id="+category_id);
                 	db.update("ProviderCategories", content, "category_id = ?  ", new String[] {category_id});
                } else {
                	//To insert.. 
                	Logger.logInfo("db message: ", "insert category, category_id="+category_id);
                	content.put("category_id", category_id);
                	db.insert("ProviderCategories", null, content);
                }
                c.close();
            }
            
            if(theCategories.size()>0) {
            	// Unlike the other cleanup deletes, this one has no owner condition and works on
            	// the whole table. For example, ids {1,3} leave only categories 1 and 3.
            	db.execSQL("delete from ProviderCategories where category_id not IN ("+placeholders(theCategories.size())+") ", theCategories.toArray());   
            }
        } catch (JSONException e) {
			e.printStackTrace();
			result = false;
        }
       
		db.setTransactionSuccessful();
		db.endTransaction();
		ResultsDatabase.getInstance().release();
		
		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp-startTimestamp;
		Logger.logInfo("db message: ", "end save provider categories");
		Logger.logInfo("Time: ", elapsedTimestamp+" / 1000 seconds");
		
		return result;
	}

	

	public String getListMembers(String vendor_id, String list_id) {		
		// Returns the members of one list for a vendor in sort_order. Status becomes 1 even when
		// there are no members, because the result object is rebuilt after the cursor loop
		// whatever the row count. Position 21 is sent as user_business_list_id.
		Logger.logInfo("db message: ", "start fetch list members,vendor_id="+vendor_id+", list_id="+list_id);
		long startTimestamp = System.currentTimeMillis();
		
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
		JSONObject result_json = new JSONObject();
		JSONObject status;
		
		try {
			JSONObject status_json = new JSONObject();
			status_json.put("status", "0");
			result_json.put("status", status_json);

			JSONArray usersArray = new JSONArray();
			String selectQuery = "select * from ListMembers where vendor_id=? and list_id=? order by sort_order asc";
			Cursor c = db.rawQuery(selectQuery, new String[] {vendor_id, list_id});
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String user_id = orEmpty(c.getString(3));
						String firstname = orEmpty(c.getString(4));
						String lastname = orEmpty(c.getString(5));
						String fullname = orEmpty(c.getString(6));
						String phone = orEmpty(c.getString(7));
						String sms = orEmpty(c.getString(8));
						String website = orEmpty(c.getString(9));
						String company = orEmpty(c.getString(10));
						String email = orEmpty(c.getString(11));
						String description = orEmpty(c.getString(12));
						String category = orEmpty(c.getString(13));
						String address = orEmpty(c.getString(14));
						String city = orEmpty(c.getString(15));
						String state = orEmpty(c.getString(16));
						String country = orEmpty(c.getString(17));
						String zip = orEmpty(c.getString(18));
						String picturemd5 = orEmpty(c.getString(19));
						String profile_url = orEmpty(c.getString(20));
						String business_list_id = orEmpty(c.getString(21));
						String add_date = orEmpty(c.getString(24));
						String editable = orEmpty(c.getString(26));
						String active = orEmpty(c.getString(27));

						JSONObject user = new JSONObject();

						user.put("user_id", user_id);
						user.put("user_business_list_id", business_list_id);
						user.put("firstname", firstname);
						user.put("lastname", lastname);
						user.put("fullname", fullname);
						user.put("company", company);
						user.put("phone", phone);
						user.put("sms", sms);
						user.put("email", email);
						user.put("website", website);
						user.put("address", address);
						user.put("city", city);
						user.put("state", state);
						user.put("country", country);
						user.put("zip", zip);
						user.put("description", description);
						user.put("category", category);
						user.put("picturemd5", picturemd5);
						user.put("profileurl", profile_url);
						user.put("add_date", add_date);
						user.put("editable", editable);
						user.put("active", active);

						usersArray.put(user);
					} while (c.moveToNext());
				}
			}
			c.close();
			result_json = new JSONObject();
			status = new JSONObject();
			status.put("status", "1");
			result_json.put("status", status);
			result_json.put("users", usersArray);
		} catch (JSONException e) {
			Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
		}

		ResultsDatabase.getInstance().release();

		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp - startTimestamp;
		Logger.logInfo("db message: ", "end fetch list members");
		Logger.logInfo("Time: ", elapsedTimestamp + " / 1000 seconds");

		return result_json.toString();
	}

	public  ArrayList<HashMap<String, String>> getLists(String user_id) {
		// Returns the user's lists in sort_order as maps. Position 11 goes out under
		// business_list, 10 under company and 18 under user_business_list_id.
		Logger.logInfo("db message: ", "start fetch lists data");
		Logger.logInfo("db message: ", "user_id="+user_id);
		ArrayList<HashMap<String, String>> map_list = new ArrayList<HashMap<String, String>>();
		long startTimestamp = System.currentTimeMillis();
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
		HashMap<String, String> map = null;
		String selectQuery = "select * from Lists where user_id=? order by sort_order asc";
		
		// get the list
		Cursor c = db.rawQuery(selectQuery, new String[] {user_id});
		if (c != null) {
			if (c.moveToFirst()) {
				do { 
					String list_id = orEmpty(c.getString(1));
					String vendor_id = orEmpty(c.getString(3));
					String account_type = orEmpty(c.getString(4));
					String list_name = orEmpty(c.getString(5));
					String list_description = orEmpty(c.getString(6));
					String vendor_name = orEmpty(c.getString(7));
					String category = orEmpty(c.getString(8));
					String office_id = orEmpty(c.getString(9));
					String company = orEmpty(c.getString(10));
					String business_list_id = orEmpty(c.getString(11));
					String owner = orEmpty(c.getString(12));
					String editable = orEmpty(c.getString(13));
					String picture_md5 = orEmpty(c.getString(14));
					String picture_url = orEmpty(c.getString(15));
					String share = orEmpty(c.getString(17));
					String user_business_list_id = orEmpty(c.getString(18));
					
					map = new HashMap<String, String>();
					map.put("company", company);
					map.put("account_type", account_type);
					map.put("business_list", business_list_id);
					map.put("editable", editable);
					map.put("list_id", list_id);
					map.put("list_name", list_name);
					map.put("office_id", office_id);
					map.put("owner", owner);
					map.put("picture_md5", picture_md5);
					map.put("picture_url", picture_url);
					map.put("category", category);
					map.put("vendor_id", vendor_id);
					map.put("fullname", vendor_name);
					map.put("list_description", list_description);
					map.put("list_share", share);
					map.put("user_business_list_id", user_business_list_id);
					map_list.add(map);

				} while (c.moveToNext());
			}
		}
		c.close();
		ResultsDatabase.getInstance().release();
		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp-startTimestamp;
		Logger.logInfo("db message: ", "end fetch user lists");
		Logger.logInfo("Time: ", elapsedTimestamp+" / 1000 seconds");
		return map_list;
	}

	public String getLastListDate(String user_id) {
		// Returns last_update_remote of the user's Lists row with the highest id, or "" when the
		// user has no lists. saveLists writes the same value to every list it receives.
		Logger.logInfo("db message: ", "start fetch last list date");
		long startTimestamp = System.currentTimeMillis();
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
		String last_update = "";
		// get the list
		String selectQuery = "select last_update_remote from Lists where user_id=? order by id desc";
		Cursor c = db.rawQuery(selectQuery, new String[] {user_id});
		if (c.moveToFirst()) {
			last_update = orEmpty(c.getString(0));
		}
		c.close();
		ResultsDatabase.getInstance().release();
		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp-startTimestamp;
		Logger.logInfo("db message: ", "end fetch last list date");
		Logger.logInfo("Time: ", elapsedTimestamp+" / 1000 seconds");
		return last_update;
	}
	
	public String getLastListMemberDate(String vendor_id,String list_id) {
		// Returns last_update_remote of the oldest member row for the vendor and list.
		// saveListMembers writes the same value to every member it receives.
		Logger.logInfo("db message: ", "start fetch last list member date,vendor_id="+vendor_id);
		long startTimestamp = System.currentTimeMillis();
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
		String last_update = "";
		// get the list
		String selectQuery = "select last_update_remote from ListMembers where vendor_id=? and list_id=? order by id asc";
		Cursor c = db.rawQuery(selectQuery, new String[] {vendor_id, list_id});
		if (c.moveToFirst()) {
			last_update = orEmpty(c.getString(0));
		}
		c.close();
		ResultsDatabase.getInstance().release();
		double endTimestamp = System.currentTimeMillis();
		double elapsedTimestamp = endTimestamp-startTimestamp;
		Logger.logInfo("db message: ", "end fetch last list member date");
		Logger.logInfo("Time: ", elapsedTimestamp+" / 1000 seconds");
		return last_update;
	}
	
	
	public boolean saveMortgageInsurance(String contentString) {
		
		// Upserts three rate tables from one payload, each keyed by the server id stored as
		// insurance_id, then upserts the app's apply settings keyed by app_id. Rows missing from
		// the payload are kept. The insurance, cmhc_insurance and cmhc_downpayment arrays and
		// every scalar key must be present, or the method returns false.
		Logger.logInfo("db message: ", "start save mortgage insurance");
		long startTimestamp = System.currentTimeMillis();
		
		Boolean resultStatus = true;
		
		String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		database.beginTransaction();
		
		try {
			
			JSONObject rootObj = new JSONObject(contentString);
			
			JSONArray json_rate_list_array = rootObj.getJSONArray("insurance");
		
			for (int i =0 ; i < json_rate_list_array.length(); i++) {
				
				JSONObject rateObj = json_rate_list_array.getJSONObject(i);
				
				String id = rateObj.getString("id");
				// The payload key is spelled mortage_amount and is stored in the mortgage_amount
				// column. fetchMortgageAssets sends it back under mortgage_amount.
				String mortage_amount = rateObj.getString("mortage_amount");
				String loan_to_value = rateObj.getString("loan_to_value");
				String term = rateObj.getString("term");
				String premium = rateObj.getString("premium");
				String user_id = rateObj.getString("user_id");
				String office_id = rateObj.getString("office_id");
				
				ContentValues contentValues = new ContentValues();
				contentValues.put("mortgage_amount", mortage_amount);
				contentValues.put("loan_to_value", loan_to_value);
				contentValues.put("term", term);
				contentValues.put("premium", premium);
				contentValues.put("user_id", user_id);
				contentValues.put("office_id", office_id);
				contentValues.put("last_update", currentTimestamp);
				
				String query = "select * from mortgage_insurance_rates where insurance_id=?";		
				Cursor cursor = database.rawQuery(query, new String[] { id });
				if (cursor.moveToFirst()){
					
					Logger.logInfo("db message: ", "update mortgage_insurance_rates, insurance_id=" + id);

					database.update("mortgage_insurance_rates", contentValues, "insurance_id = ? ", new String[] { id });
				}
				else{
					Logger.logInfo("db message: ", "insert mortgage_insurance_rates, insurance_id=" + id);
					contentValues.put("insurance_id", id);
					database.insert("mortgage_insurance_rates", null, contentValues);
				}

				cursor.close();
			}
			
            
		    json_rate_list_array = rootObj.getJSONArray("cmhc_insurance");

        	for (int i = 0; i < json_rate_list_array.length(); i++) {
        		
                JSONObject rateObj = json_rate_list_array.getJSONObject(i);

                String id = rateObj.getString("id");
                String downPaymentMin = rateObj.getString("down_payment_min");
                String downPaymentMax = rateObj.getString("down_payment_max");
                String rate = rateObj.getString("rate");
				
				ContentValues contentValues = new ContentValues();
				contentValues.put("down_payment_min", downPaymentMin);
				contentValues.put("down_payment_max", downPaymentMax);
				contentValues.put("rate", rate);
				
				contentValues.put("last_update", currentTimestamp);
				
				String query = "select * from cmhc_mortgage_insurance_rates where insurance_id=?";		
				Cursor cursor = database.rawQuery(query, new String[] { id });
				if (cursor.moveToFirst()){
					
					Logger.logInfo("db message: ", "update cmhc_mortgage_insurance_rates, insurance_id=" + id);

					database.update("cmhc_mortgage_insurance_rates", contentValues, "insurance_id = ? ", new String[] { id });
				}
				else{
					Logger.logInfo("db message: ", "insert cmhc_mortgage_insurance_rates, insurance_id=" + id);
					contentValues.put("insurance_id", id);
					database.insert("cmhc_mortgage_insurance_rates", null, contentValues);
				}
				
				cursor.close();
        	}
		    
		    json_rate_list_array = rootObj.getJSONArray("cmhc_downpayment");
        	
        	for (int i = 0; i < json_rate_list_array.length(); i++) {
        		
                JSONObject rateObj = json_rate_list_array.getJSONObject(i);

                String id = rateObj.getString("id");
                String home_price_min = rateObj.getString("home_price_min");
                String home_price_max = rateObj.getString("home_price_max");
                String rate = rateObj.getString("rate");
				
				ContentValues contentValues = new ContentValues();
				contentValues.put("home_price_min", home_price_min);
				contentValues.put("home_price_max", home_price_max);
				contentValues.put("rate", rate);
				contentValues.put("last_update", currentTimestamp);
				
				String query = "select * from cmhc_downpayment_rates where insurance_id=?";		
				Cursor cursor = database.rawQuery(query, new String[] { id });
				if (cursor.moveToFirst()){
					
					Logger.logInfo("db message: ", "update cmhc_downpayment_rates, insurance_id=" + id);

					database.update("cmhc_downpayment_rates", contentValues, "insurance_id = ? ", new String[] { id });
				}
				else{
					Logger.logInfo("db message: ", "insert cmhc_downpayment_rates, insurance_id=" + id);
					contentValues.put("insurance_id", id);
					database.insert("cmhc_downpayment_rates", null, contentValues);
				}
				
				cursor.close();
        	}
		    
			String apply_url = rootObj.getString("apply_url");
			String apply_email = rootObj.getString("apply_email");
			String apply_banner_url = rootObj.getString("apply_banner_url");
			String interest_rate_url = rootObj.getString("interest_rate_url");
			String modified = rootObj.getString("modified");

			String app_id = rootObj.getString("app_id");
			String maxHomePrice = rootObj.getString("max_home_price");

			ContentValues contentValues = new ContentValues();
			contentValues.put("apply_url", apply_url);
			contentValues.put("apply_email", apply_email);
			contentValues.put("apply_banner_url", apply_banner_url);
			contentValues.put("interest_rate_url", interest_rate_url);
			contentValues.put("modified", modified);
			contentValues.put("app_id", app_id);
			contentValues.put("last_update", currentTimestamp);
			contentValues.put("max_home_price", maxHomePrice);
			
        	// The apply settings are keyed by the payload's app_id. fetchMortgageAssets reads them
        	// back for the caller's app id.
        	String query = "select * from mortgage_apply_fields where app_id=?";		
			Cursor cursor = database.rawQuery(query, new String[] { app_id });
			
			if (cursor.moveToFirst()) {

				Logger.logInfo("db message: ", "update mortgage_apply_fields, app_id=" + app_id);

				database.update("mortgage_apply_fields", contentValues, "app_id = ? ", new String[] { app_id });
			} else {
				
				Logger.logInfo("db message: ", "insert mortgage_apply_fields, app_id=" + app_id);

				contentValues.put("app_id", app_id);
				database.insert("mortgage_apply_fields", null, contentValues);
			}
			
			cursor.close();
			
		} catch (JSONException e) {
			
			e.printStackTrace();
			resultStatus = false;
		}
		
		database.setTransactionSuccessful();
		database.endTransaction();
			
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end save mortgage assets");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return resultStatus;
	}
	
	
	public String fetchMortgageAssets(String app_id) {
		
		// Returns all three rate tables ordered by insurance_id plus the apply settings for
		// app_id. Status is "1" even when the tables are empty, and the settings are "" when the
		// app has no row. Only a JSONException leaves the first object with status "0".
		Logger.logInfo("db message: ", "start fetch mortgage assets");
		long startTimestamp = System.currentTimeMillis();
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		JSONObject result = new JSONObject();
    	
        try {
        	
			// returned as is if building the lists fails
			result.put("status", "0");
			
			JSONArray rate_list_array = new JSONArray();
			JSONArray cmhc_insurance_list_array = new JSONArray();
			JSONArray cmhc_downpayment_list_array = new JSONArray();
			
			String query = "select * from mortgage_insurance_rates order by insurance_id asc";		
			Cursor cursor = database.rawQuery(query, null);
			
			if (cursor != null ) {
				
			    if  (cursor.moveToFirst()) {
			    	
			        do {
						// mortgage_insurance_rates positions 1 to 7 go out as id, mortgage_amount,
						// loan_to_value, term, premium, user_id and office_id, the same order
						// saveMortgageInsurance fills.
						String id = orEmpty(cursor.getString(1));
						String mortage_amount = orEmpty(cursor.getString(2));
						String loan_to_value = orEmpty(cursor.getString(3));
						String term = orEmpty(cursor.getString(4));
						String premium = orEmpty(cursor.getString(5));
						String user_id = orEmpty(cursor.getString(6));
						String office_id = orEmpty(cursor.getString(7));
						
						JSONObject rateObj = new JSONObject();
						rateObj.put("id", id);
						rateObj.put("mortgage_amount", mortage_amount);
						rateObj.put("loan_to_value", loan_to_value);
						rateObj.put("term", term);
						rateObj.put("premium", premium);
						rateObj.put("user_id", user_id);
						rateObj.put("office_id", office_id);
						rate_list_array.put(rateObj);
						
			        } while (cursor.moveToNext());
			    
			    }
			}
			
			cursor.close();
			
			query = "select * from cmhc_mortgage_insurance_rates order by insurance_id asc";		
			cursor = database.rawQuery(query, null);
			
			if (cursor != null ) {
				
			    if  (cursor.moveToFirst()) {
			    	
			        do {
						// In the cmhc insurance rows, position 2 goes out as down_payment_min, 3
						// as down_payment_max and 4 as rate. The downpayment table maps the same
						// positions to home_price_min, home_price_max and rate.
						String id = orEmpty(cursor.getString(1));
						String rate_insurance_id = orEmpty(cursor.getString(2));
						String rate_home_price = orEmpty(cursor.getString(3));
						String rate_value = orEmpty(cursor.getString(4));
						
						JSONObject rateObj = new JSONObject();
						rateObj.put("id", id);
						rateObj.put("down_payment_min", rate_insurance_id);
						rateObj.put("down_payment_max", rate_home_price);
						rateObj.put("rate", rate_value);
						cmhc_insurance_list_array.put(rateObj);
						
			        } while (cursor.moveToNext());
			    
			    }
			}
			
			cursor.close();	
			
			query = "select * from cmhc_downpayment_rates order by insurance_id asc";		
			cursor = database.rawQuery(query, null);
			
			if (cursor != null ) {
				
			    if  (cursor.moveToFirst()) {
			    	
			        do {
						String id = orEmpty(cursor.getString(1));
						String rate_insurance_id = orEmpty(cursor.getString(2));
						String rate_home_price = orEmpty(cursor.getString(3));
						String rate_value = orEmpty(cursor.getString(4));
						
						JSONObject rateObj = new JSONObject();
						rateObj.put("id", id);
						rateObj.put("home_price_min", rate_insurance_id);
						rateObj.put("home_price_max", rate_home_price);
						rateObj.put("rate", rate_value);
						cmhc_downpayment_list_array.put(rateObj);
						
			        } while (cursor.moveToNext());
			    
			    }
			}
			
			cursor.close();	
			
			String apply_url = "";
			String apply_email = "";
			String apply_banner_url = "";
			String apply_interest_rate_url = "";
			String modified = "";
			String maxHomePrice = "";
			
			query = "select * from mortgage_apply_fields where app_id=?";		
			cursor = database.rawQuery(query, new String[] { app_id });
			
			if (cursor.moveToFirst()) {
				// mortgage_apply_fields positions 2 to 6 and 8 are read; position 7 is skipped.
				apply_url = orEmpty(cursor.getString(2));
				apply_email = orEmpty(cursor.getString(3));
				apply_banner_url = orEmpty(cursor.getString(4));
				apply_interest_rate_url = orEmpty(cursor.getString(5));
				modified = orEmpty(cursor.getString(6));
				maxHomePrice = orEmpty(cursor.getString(8));
			}
		
			cursor.close();
			
			result = new JSONObject();
			result.put("status", "1");
			result.put("apply_url", apply_url);
			result.put("apply_email", apply_email);
			result.put("apply_banner_url", apply_banner_url);
			result.put("interest_rate_url", apply_interest_rate_url);
			result.put("modified", modified);
			result.put("insurance", rate_list_array);
			result.put("cmhc_insurance", cmhc_insurance_list_array);
			result.put("cmhc_downpayment", cmhc_downpayment_list_array);
			result.put("max_home_price", maxHomePrice);
			
		} catch (JSONException e) {

			Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
		}
		
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end fetch mortgate assets");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return result.toString();
	}
	
	
	public String fetchMortgageText(String user_id) {
		
		// Returns the user's four mortgage texts. The select names its columns, so positions 0 to
		// 3 follow the select list. When the user has no row, the result is the empty object "{}".
		Logger.logInfo("db message: ", "start fetch mortgage text");
		long startTimestamp = System.currentTimeMillis();
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		JSONObject result = new JSONObject();
    	
        try {
			
			String query = "select share_mortgage_subject,share_mortgage_email,apply_mortgage_subject,apply_mortgage_email from Users where user_id=?";		
			Cursor cursor = database.rawQuery(query, new String[] { user_id });

			if (cursor.moveToFirst()) {
				String share_mortgage_subject = orEmpty(cursor.getString(0));
				String share_mortgage_email = orEmpty(cursor.getString(1));
				String apply_mortgage_subject = orEmpty(cursor.getString(2));
				String apply_mortgage_email = orEmpty(cursor.getString(3));

				result = new JSONObject();
				result.put("share_mortgage_subject", share_mortgage_subject);
				result.put("share_mortgage_email", share_mortgage_email);
				result.put("apply_mortgage_subject", apply_mortgage_subject);
				result.put("apply_mortgage_email", apply_mortgage_email);
			}
			
			cursor.close();
			
		} catch (JSONException e) {

			Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
		}
		
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end fetch mortgate text");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return result.toString();
	}
	
	
	public String fetchProviderEditable(String app_id) {
		
		// Returns the two provider-editing flags of the app. The select names its columns, so
		// positions 0 and 1 follow that list. When the app has no AppInfo row, the result is "{}".
		Logger.logInfo("db message: ", "start fetch provider editable");
		long startTimestamp = System.currentTimeMillis();
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		JSONObject result = new JSONObject();
    	
        try {
			
			String query = "select disable_provider_add,disable_provider_sort from AppInfo where app_id=?";		
			Cursor cursor = database.rawQuery(query, new String[] { app_id });

			if (cursor.moveToFirst()) {
				
				String disable_provider_add = orEmpty(cursor.getString(0));
				String disable_provider_sort = orEmpty(cursor.getString(1));

				result = new JSONObject();
				result.put("disable_provider_add", disable_provider_add);
				result.put("disable_provider_sort", disable_provider_sort);
			}
			
			cursor.close();
			
		} catch (JSONException e) {

			Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
		}
		
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end fetch provider editable");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return result.toString();
	}
	
	
	public boolean clearLastUpdateRemote(String user_id) {
		
		// Runs three writes in one transaction: it blanks last_update_remote in Dashboard, deletes
		// the user's Lists rows, then blanks last_update_remote and user_id in Lists. The two
		// updates pass an empty where clause with no arguments. The method always returns true.
		Logger.logInfo("db message: ", "start save last_update_remote, user_id=" + user_id);
		long startTimestamp = System.currentTimeMillis();
			
		Boolean resultStatus = true;
		
		String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		database.beginTransaction();
		
			ContentValues contentValues = new ContentValues();
			contentValues.put("last_update_remote", "");
			database.update("Dashboard", contentValues, "", new String[] { });
			
			database.execSQL("delete from Lists where user_id=?", new Object[] { user_id });
			
			contentValues = new ContentValues();
			contentValues.put("last_update_remote", "");
			contentValues.put("user_id", "");
			database.update("Lists", contentValues, "", new String[] { });
			
			database.setTransactionSuccessful();
		database.endTransaction();
			
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end save save last_update_remote");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return resultStatus;
	}
	
	
	public boolean isUserLoggedIn(String user_id) {
		
		// Returns true when LoginUsers has a row for user_id. The connection is acquired through
		// getInstance and released after the cursor is closed.
		Logger.logInfo("db message: ", "start fetch user already login");
		long startTimestamp = System.currentTimeMillis();

		Boolean loggedin = false;
		String query = "select * from LoginUsers where user_id=?";		
		Cursor cursor = getInstance().acquireDatabase().rawQuery(query, new String[] { user_id });
		
		if (cursor.moveToFirst())
			loggedin = true;
		
		cursor.close();
		
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end fetch user already logi");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
		return loggedin;
	}
	
	
	public boolean saveLoginUser(String user_id) {
		
		// Resets list ownership and editing flags and blanks Dashboard remote dates, then records
		// user_id in LoginUsers with an empty last_update, as an upsert. No transaction is opened
		// and the method always returns true. isUserLoggedIn is true for the user afterwards.
		Logger.logInfo("db message: ", "start save last_update_remote, user_id=" + user_id);
		long startTimestamp = System.currentTimeMillis();
			
		Boolean resultStatus = true;
		
		String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
			ContentValues contentValues = new ContentValues();
			contentValues.put("owner", "0");
			database.update("Lists", contentValues, "", new String[] { });
			
			contentValues = new ContentValues();
			contentValues.put("last_update_remote", "");
			contentValues.put("editable", "0");
			// Only the rows of lists this user owns as vendor have their remote date blanked and
			// their editable flag set to "0".
			database.update("Lists", contentValues, "vendor_id = ? ", new String[] { user_id });
			
			contentValues = new ContentValues();
			contentValues.put("last_update_remote", "");
			database.update("Dashboard", contentValues, "", new String[] { });
			
			contentValues = new ContentValues();
			contentValues.put("last_update", "");
        	String query = "select * from LoginUsers where user_id=?";		
			Cursor cursor = database.rawQuery(query, new String[] { user_id });
			if (cursor.moveToFirst()) {
				database.update("LoginUsers", contentValues, "user_id = ? ", new String[] { user_id });
			} else {
				contentValues.put("user_id", user_id);
				database.insert("LoginUsers", null, contentValues);
			}
			cursor.close();
			
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end save save last_update_remote");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return resultStatus;
	}
	
	
	public HashMap<String, String> fetchShareProviderMessage(String user_id) {
		
		// Returns the user's provider share texts, name and company, plus enable_advertising from
		// position 19 of the configured app's AppInfo row ("0" when there is none). When the user
		// has no row the map is empty, so callers must handle missing keys.
		Logger.logInfo("db message: ", "start fetch share provider message");
		HashMap<String, String> result = new HashMap<String, String>();
		long startTimestamp = System.currentTimeMillis();
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		String query = "select share_provider_sms, share_provider_email, fullname, company from Users where user_id=? ";		
		Cursor cursor = database.rawQuery(query, new String[] { user_id });

		if (cursor.moveToFirst()) {
			
			String share_provider_sms = orEmpty(cursor.getString(0));
			String share_provider_email = orEmpty(cursor.getString(1));
			String fullname = orEmpty(cursor.getString(2));
			String company = orEmpty(cursor.getString(3));
			String enableAdvertising = "0";
			
			Cursor cursor2 = database.rawQuery("select * from AppInfo where app_id=" + Endpoints.appId , null);
			if (cursor2.moveToFirst()) {
				
				enableAdvertising = orEmpty(cursor2.getString(19));
				orEmpty(cursor2.getString(21));
				orEmpty(cursor2.getString(22));
			}
			cursor2.close();
			
			result.put("share_provider_sms", share_provider_sms);
			result.put("share_provider_email", share_provider_email);
			result.put("fullname", fullname);
			result.put("company", company);
			result.put("enable_advertising", enableAdvertising);
		} 
		cursor.close();
		
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end fetch share provider message");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return result;
	}

    public int getMortgageInsurancePremium(String conditions, int loanToValue) {
        String query;
        // Returns the integer premium, taken from position 5, of the rate row whose loan_to_value
        // bracket covers loanToValue, among the rows selected by conditions. It returns 0 when no
        // row matches. A first pass counts the rows and finds the lowest and highest loan_to_value
        // as integers, so a non-numeric value throws NumberFormatException.
        Logger.logInfo("db message: ", "start fetch mortgage insurance");
        long startTime = System.currentTimeMillis();
        SQLiteDatabase database = getInstance().acquireDatabase();
        Cursor cursor = database.rawQuery("select * from mortgage_insurance_rates where " + conditions, null);
        int resultNum = 0;
        int maxLTV = 0;
        // Starting values chosen so the first row replaces both bounds. maxLTV starts at 0 and
        // minLTV at 10000.
        int minLTV = 10000;
        if (cursor != null && cursor.moveToFirst()) {
            int LTV;
            do {
                String insurance_id = orEmpty(cursor.getString(1));
                LTV = Integer.parseInt(orEmpty(cursor.getString(3)));
                String amount = orEmpty(cursor.getString(5));
                Logger.logInfo("error", "insurance_id=" + insurance_id + ", loan_to_value=" + LTV + ", premium=" + amount);
                resultNum++;

                if (LTV > maxLTV) {
                    maxLTV = LTV;
                }

                if (LTV < minLTV) {
                    minLTV = LTV;
                }
            } while (cursor.moveToNext());
        }
        cursor.close();

        int premium = 0;
        String[] args = null;
        if (resultNum > 0) {
            Logger.logInfo("resultNum", "" + resultNum);
            Logger.logInfo("error", "minLTV=" + minLTV + ", maxLTV=" + maxLTV);

            // Pick the rate row whose loan-to-value bracket covers the requested value
            if (loanToValue < minLTV ||
                    loanToValue == minLTV) {
                query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value=" + minLTV;
            } else {
                // With exactly two rows, any value above the lower one takes the higher row. For
                // example, with rows 80 and 95, a request of 85 takes 95.
                if (resultNum == 2) {
                    query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value=" + maxLTV;
                } else {
                    if (loanToValue <= maxLTV) {
                        // loan_to_value is cast to integer so the comparison and the ordering are
                        // numeric. The requested value is bound as the single argument.
                        query = "select * from mortgage_insurance_rates where " + conditions + " and cast(loan_to_value as integer)>=? order by cast(loan_to_value as integer) asc";
                        args = new String[]{"" + loanToValue};
                    } else {
                        query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value=" + maxLTV;
                    }
                }

            }
            Logger.logInfo("query", query);

            cursor = database.rawQuery(query, args);
            if (cursor.moveToFirst()) {
                String amount = orEmpty(cursor.getString(5));
                // Only the first row of the chosen query sets the premium. Premium text that is
                // not an integer throws NumberFormatException.
                premium = Integer.parseInt(amount);
                Logger.logInfo("premium", premium + "");
            }
            cursor.close();

        }


        getInstance().release();

        double endTime = System.currentTimeMillis();
        Logger.logInfo("db message: ", "end fetch mortgate insurance");
        Logger.logInfo("Time: ", (endTime - startTime) + " / 1000 seconds");
        return premium;
    }

    public String getLoginData(String user_id, String app_id) {

        // Rebuilds the login response from cached AppInfo. Status is "error" when the app has no
        // row; otherwise the object is a success with a fixed code "1" and message alongside the
        // stored colours, logos and ids. For app_model "user" (any case) it also fills the agent's
        // picture and background from Users positions 23 to 26 and sets is_office "0". Other
        // models send "1" and empty pictures.
        Logger.logInfo("db message: ", "start fetch login data");
        Logger.logInfo("db message: ", "app_id=" + app_id + " vendor_id=" + user_id);
        SQLiteDatabase database = getInstance().acquireDatabase();
        long startTime = System.currentTimeMillis();

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("status", "error");
            Cursor cursor = database.rawQuery("select * from AppInfo where app_id=?", new String[]{app_id});

            if (cursor.moveToFirst()) {
                // AppInfo positions used here: 2 model, 4 name, 6, 10 and 14 colours, 18 office
                // bar, 24 partner id, 25 and 26 office logo, 29 associate URL, 30 app user id and
                // 31 background flag.
                String app_model = orEmpty(cursor.getString(2));
                String app_name = orEmpty(cursor.getString(4));
                String primary_color_hex = orEmpty(cursor.getString(6));
                String secondary_color_hex = orEmpty(cursor.getString(10));
                String config_color_hex = orEmpty(cursor.getString(14));
                String show_office_bar = orEmpty(cursor.getString(18));
                String partner_id = orEmpty(cursor.getString(24));
                String office_logo_url = orEmpty(cursor.getString(25));
                String office_logo_md5 = orEmpty(cursor.getString(26));
                String associate_url = orEmpty(cursor.getString(29));
                String id = orEmpty(cursor.getString(30));
                String is_background_white = orEmpty(cursor.getString(31));

                String agent_id = user_id;
                String agent_profile_background_url = "";
                String agent_profile_background_md5 = "";
                String agent_profile_picture_url = "";
                String agent_profile_picture_md5 = "";
                String is_office = "1";
                if (app_model.equalsIgnoreCase("user")) {
                    is_office = "0";
                    Cursor cursor2 = database.rawQuery("select * from Users where user_id=?", new String[]{user_id});
                    if (cursor2.moveToFirst()) {
                        agent_profile_background_url = orEmpty(cursor2.getString(26));
                        agent_profile_background_md5 = orEmpty(cursor2.getString(25));
                        agent_profile_picture_url = orEmpty(cursor2.getString(24));
                        agent_profile_picture_md5 = orEmpty(cursor2.getString(23));
                    }
                    cursor2.close();
                }
                jObject = new JSONObject();
                jObject.put("agent_id", agent_id);
                jObject.put("agent_profile_background_md5", agent_profile_background_md5);
                jObject.put("agent_profile_background_url", agent_profile_background_url);
                jObject.put("agent_profile_picture_md5", agent_profile_picture_md5);
                jObject.put("agent_profile_picture_url", agent_profile_picture_url);
                jObject.put("app_id", app_id);
                jObject.put("app_model", app_model);
                jObject.put("app_name", app_name);
                jObject.put("associate_url", associate_url);
                jObject.put("code", "1");
                jObject.put("config_color_hex", config_color_hex);
                jObject.put("id", id);
                jObject.put("is_office", is_office);
                jObject.put("message", "User login successfully");
                jObject.put("office_logo_md5", office_logo_md5);
                jObject.put("office_logo_url", office_logo_url);
                jObject.put("partner_id", partner_id);
                jObject.put("primary_color_hex", primary_color_hex);
                jObject.put("secondary_color_hex", secondary_color_hex);
                jObject.put("show_office_bar", show_office_bar);
                jObject.put("is_background_white", is_background_white);
                jObject.put("status", "success");
            }

            cursor.close();
        } catch (JSONException e) {
            Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
        }

        getInstance().release();

        double endTime = System.currentTimeMillis();
        Logger.logInfo("db message: ", "end fetch login data");
        Logger.logInfo("Time: ", (endTime - startTime) + " / 1000 seconds");

        return jObject.toString();

    }
	
	
	public boolean saveAppInfo (String strAppData) {
		// Upserts AppInfo for the payload's app_id from the login payload, with last_update set to
		// the device-local time. Every key is parsed before acquireDatabase is called, so a
		// missing key returns false without acquiring and no release is needed. After the acquire
		// there are no JSON calls left that could throw.
		Logger.logInfo("db message: ", "start save login data");
		long beforeTime = System.currentTimeMillis();
		boolean result = true;
		JSONObject data;
		try {
			data = new JSONObject(strAppData);
			
			String appID = data.getString("app_id");
			String model = data.getString("app_model");
			String appName = data.getString("app_name");
			String primaryColorHex = data.getString("primary_color_hex");
			String secondaryColorHex = data.getString("secondary_color_hex");
			String configColorHex = data.getString("config_color_hex");
			String showOfficeBar = data.getString("show_office_bar");
			String partnerID = data.getString("partner_id");
			String officeLogoURL = data.getString("office_logo_url");
			String officeLogoMD5 = data.getString("office_logo_md5");
			String associateURL = data.getString("associate_url");
			String appUserId = data.getString("id");
			String bkWhite = data.getString("is_background_white");
			String isProfileEditable = data.getString("profile_editable");
			String lastUpdate = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(new Date());
			String disableProviderAdd = data.getString("disable_provider_add");
			String disableProviderSort = data.getString("disable_provider_sort");
			
			SQLiteDatabase database = getInstance().acquireDatabase();
			database.beginTransaction();
			
			ContentValues contentValues = new ContentValues();
			contentValues.put("model", model);
			contentValues.put("app_name", appName);
			contentValues.put("primary_color_hex", primaryColorHex);
			contentValues.put("secondary_color_hex", secondaryColorHex);
			contentValues.put("config_color_hex", configColorHex);
			contentValues.put("show_office_bar", showOfficeBar);
			contentValues.put("partner_id", partnerID);
			contentValues.put("office_logo_url", officeLogoURL);
			contentValues.put("office_logo_md5", officeLogoMD5);
			contentValues.put("associate_url", associateURL);
			contentValues.put("app_user_id", appUserId);
			contentValues.put("is_background_white", bkWhite);
			contentValues.put("profile_editable", isProfileEditable);
			contentValues.put("last_update", lastUpdate);
			contentValues.put("disable_provider_add", disableProviderAdd);
			contentValues.put("disable_provider_sort", disableProviderSort);
			
			// Update the existing row for this app, or insert a new one
			Cursor cursor = database.rawQuery("select * from AppInfo where app_id=?", new String[] { appID });
			if (cursor.moveToFirst()) {
				Logger.logInfo("db message: ", "update app, app_id=" + appID);
				database.update("AppInfo", contentValues, "app_id = ? ", new String[] { appID });
			} else {
				Logger.logInfo("db message: ", "insert app, app_id=" + appID);
				contentValues.put("app_id", appID);
				database.insert("AppInfo", null, contentValues);
			}
			cursor.close();
			
			database.setTransactionSuccessful();
			database.endTransaction();
			getInstance().release();
			
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}

		
		long endTime = System.currentTimeMillis();
		double interval = (double)(endTime - beforeTime) ;
		Logger.logInfo("db message: ", "end save login data");
		Logger.logInfo("Time: ", interval + " / 1000 seconds");
		
		return result;
	}
}
