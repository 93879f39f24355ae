package com.calvorix.realresults;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsDatabase {
	
	private static SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Upserts the user row, the user's categories and providers, and the user's hide-id row from
	 * one JSON payload. Each row is matched on its ids: a match is updated, otherwise a new row is
	 * inserted. Items missing from the payload are then pruned. It returns false on any JSON
	 * error.
	 */
	public boolean saveUserProviders(String users_json, String business_id) {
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
            // Only the first element of the "user" array is read. Any extra elements are ignored.
            // An empty array, or any missing key below, throws JSONException and makes the method
            // return false.
            JSONObject currentUser = userObject.getJSONObject(0);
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
			// last_update is the local wall-clock time of this save, in the format "yyyy-MM-dd
			// HH:mm:ss". It is not the server's timestamp.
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
            	// The position in the payload array becomes the sort order, so the server's
            	// ordering is kept locally. The first category gets "0", the next "1", and so on.
            	categoryContent.put("sort_order", ""+s);
            	categoryContent.put("picture_timestamp", category_timestamp);
            	categoryContent.put("last_update", currentDate);	

            	selectQuery = "select * from UserCategories where user_id=? and category_id=?";
                c = db.rawQuery(selectQuery, new String[] {user_id, category_id});
                if (c.moveToFirst()) {
                	//To update
                	Logger.logInfo("db message: ", "update category, category_id="+category_id);
            		// The where clause matches on both keys, so only this user's copy of the
            		// category changes.
            		db.update("UserCategories", categoryContent, "category_id = ? and user_id = ? ", new String[] {category_id,user_id});
                } else {
                	//To insert.. 
                	Logger.logInfo("db message: ", "insert category, category_id="+category_id);
                	// The key columns are added only on the insert path. On update they are
                	// already the match condition.
                	categoryContent.put("user_id", user_id);
                	categoryContent.put("category_id", category_id);
                	db.insert("UserCategories", null, categoryContent);
                }
                c.close();
            }
            
            // An empty "category" array skips the prune entirely, so the user's existing
            // categories stay in place rather than being wiped.
            if(user_categories.size()>0) {
            	ArrayList<String> deleteArgs = new ArrayList<String>(user_categories);
            	deleteArgs.add(user_id);
            	// The bind arguments must be in the same order as the markers: the kept category
            	// ids fill the IN list, and user_id comes last for "user_id=?". With ids [4, 9]
            	// and user 17, the arguments are [4, 9, 17]. Categories this user has that the
            	// payload no longer lists are removed. Other users' rows are untouched.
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
            	// These variables are reused for the provider's own location. The user row above
            	// has already been written with the user's values, so overwriting them here does
            	// not affect it.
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
				// The provider's array index is stored as its sort order, the same way as for
				// categories.
				providerContent.put("sort_order", ""+s);
				providerContent.put("is_market_place", isMarketPlace);
            	providerContent.put("last_update", currentDate);
            	// Every provider row carries the payload's remote timestamp, alongside the local
            	// write time in last_update.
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
                	// Keys are set only when a new row is created, the same as for categories.
                	providerContent.put("user_id", user_id);
                	providerContent.put("provider_id", provider_id);
                	db.insert("UserServiceProviders", null, providerContent);
                }
                c.close();
            }
            
            // This step only runs when the payload listed at least one provider, because
            // placeholders(0) would produce an invalid IN clause.
            if(user_providers.size()>0) {
            	ArrayList<String> deleteArgs = new ArrayList<String>(user_providers);
            	deleteArgs.add(user_id);
            	// Same pruning as for categories: the kept provider ids fill the markers and
            	// user_id binds last. An empty "provider" array leaves the stored providers as
            	// they are.
            	db.execSQL("delete from UserServiceProviders where provider_id not IN ("+placeholders(user_providers.size())+") and user_id=?", deleteArgs.toArray());   
            }
            
            // insert hide id to database
            String hideProviderID = jsonObject.getString("hide_id");
            ContentValues hideContent = new ContentValues();
            hideContent.put("hide_id", hideProviderID);
			hideContent.put("last_update_remote", last_update_remote);	
			hideContent.put("last_update", currentDate);	
			// Each user has a single hide row, identified by dashboard=2. The update and the
			// insert both use that same value, so the select finds the row on later runs.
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
       
		// The shared database is released whether the parse succeeded or failed, because the catch
		// above does not return.
		ResultsDatabase.getInstance().release();
		
		double endTimestamp = System.currentTimeMillis();
		// The elapsed time is in milliseconds. The log text "/ 1000 seconds" reflects that.
		double elapsedTimestamp = endTimestamp-startTimestamp;
		Logger.logInfo("db message: ", "end save user provider");
		Logger.logInfo("Time: ", elapsedTimestamp+" / 1000 seconds");
		
		return result;
	}
	

	/**
	 * Returns a JSON string. On a match it holds status "1" and an "agents" array with a single
	 * entry built from the first matching Lists row. Otherwise it holds status "0" only.
	 */
	public String getListDetails(String user_id, String list_id) {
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
			// An empty user_id drops the user filter, and the first row with this list_id, from
			// any user, is used.
			if(user_id.length()>0) {
				query = query + " and user_id=?";
				queryArgs.add(user_id);
			}

			Cursor c = db.rawQuery(query, queryArgs.toArray(new String[queryArgs.size()]));
			if (c.moveToFirst()) {
				// Columns are read by position, so these indexes depend on the Lists column order.
				// Index 2 and index 16 are skipped. Null columns become "".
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
				// The status "0" object is replaced, not updated, so a found row reports status
				// "1" together with its agents.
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

	/**
	 * Upserts ProviderCategories keyed by category_id, then deletes every category not listed.
	 * last_update stores the payload's own "last_update" value, not the local time. It returns
	 * false on a JSON error.
	 */
	public boolean saveProviderCategories(String results_json) {
		Logger.logInfo("db message: ", "start save provider categories");
		long startTimestamp = System.currentTimeMillis();
		Boolean result = true;
		
		SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();

		// The writes run inside one transaction, so the upserts and the prune go to disk together.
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
            
            // An empty "category" array skips the delete and leaves the table unchanged.
            if(theCategories.size()>0) {
            	// There is no user filter here, so this prune applies across the whole
            	// ProviderCategories table. Every category not in the payload is deleted.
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

	

	/**
	 * Returns a JSON string with the list's members in sort_order. It reports status "1" even when
	 * the list has no members, and status "0" stays only if building the JSON fails.
	 */
	public String getListMembers(String vendor_id, String list_id) {		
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
						// These are positional reads, so they break if ListMembers columns are
						// reordered. Indexes 22, 23 and 25 are not read.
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

	/**
	 * Returns one map per list owned by the user, in sort_order. It returns an empty list when the
	 * user has none. Missing columns come back as "" rather than null.
	 */
	public  ArrayList<HashMap<String, String>> getLists(String user_id) {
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
					// Column positions here match those in getListDetails, with index 18 added for
					// user_business_list_id.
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

	/**
	 * Returns last_update_remote from the user's list row with the highest id, or "" when the user
	 * has no lists.
	 */
	public String getLastListDate(String user_id) {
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
	
	/**
	 * Returns last_update_remote from the member row with the lowest id for this vendor and list,
	 * or "" when there are no rows. The order here is ascending, unlike the descending order in
	 * getLastListDate.
	 */
	public String getLastListMemberDate(String vendor_id,String list_id) {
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

	/**
	 * Builds the comma-separated "?" list for a SQL IN clause, one marker per bound value. For
	 * example, a count of 3 gives "?,?,?". A count of 0 gives an empty string, and "IN ()" is not
	 * valid SQL, so every caller checks that its list is non-empty first.
	 */
	private static String placeholders(int count) {
		return TextUtils.join(",", Collections.nCopies(count, "?"));
	}
	
}
