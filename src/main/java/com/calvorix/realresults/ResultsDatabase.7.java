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

// Local results database: reads and saves user, agent, provider, list and discount data.
public class ResultsDatabase {

    /**
     * The helper is static and shared by every instance of this class.
     */
    private static SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

	/**
	 * office_id is accepted but not used in any query here. The result is a JSON string whose
	 * "status" object holds "1" only when the user has at least one category or provider row.
	 * Otherwise it holds "0" and carries no data.
	 */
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

            // Users columns are read by position, so a change to the Users column order shifts
            // every field below.
            if (cursor.moveToFirst()) {
                String city = orEmpty(cursor.getString(10));
                String state = orEmpty(cursor.getString(11));
                String country = orEmpty(cursor.getString(13));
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
                // Categories and providers come back in their stored sort_order, which is the
                // order their arrays take in the JSON.
                Cursor cursor_category = database.rawQuery("select * from UserCategories where user_id=? order by sort_order asc", new String[] {user_id});
                if (cursor_category != null) {
                    if (cursor_category.moveToFirst()) {
                        do {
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
                            // Index 34 is read directly after 29. Columns 30 to 33 of
                            // UserServiceProviders are not included in the output.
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


                // data_json is rebuilt from scratch here, so the earlier "0" status is replaced
                // rather than merged. A user with no categories and no providers still gets status
                // "0", even though the Users row exists.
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
            // On a JSON error the method still releases the database and returns whatever
            // data_json held at that point.
            Logger.logInfo("db error: ","create json object error "+e.getMessage().toString());
        }

        // end log --------------------------------------
        getInstance().release();
        double time = (double) (System.currentTimeMillis() - start_time);
        Logger.logInfo("db message: ", "end fetch user provider");
        // The elapsed time is in milliseconds, so the log line reads "N / 1000 seconds". For
        // example, "250.0 / 1000 seconds" means a quarter of a second.
        Logger.logInfo("Time: ", time + " / 1000 seconds");
        // end log --------------------------------------

		return data_json.toString();
	}

    /**
     * Returns one map per matching user of the office. Every value is a string, and an empty
     * string stands for a missing column.
     */
    public ArrayList<HashMap<String,String>> getAgentData(String office_id){
        String office_id_value = office_id;
        ArrayList<HashMap<String,String>> agent_data_array = new ArrayList<HashMap<String,String>>();
        // start log --------------------------------------
        Logger.logInfo("db message: ", "start fetch agent data for office_id=" + office_id);
        long start_time = System.currentTimeMillis();
        // start log --------------------------------------
        SQLiteDatabase database = getInstance().acquireDatabase();
		// Account types 7, 8, 10 and 11 are left out of the agent list. "order by random()" gives
		// a different order on each call, so callers must not rely on the position of an agent.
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
                    // office_id_value is overwritten by each row's office id. The closing log line
                    // therefore shows the office id of the last row read, or the argument if no
                    // rows matched.
                    office_id_value = orEmpty(cursor.getString(21));
                    String picture_md5 = orEmpty(cursor.getString(23));
                    String picture_url = orEmpty(cursor.getString(24));

                    String location = "";
                    if (city.length() > 0) {
                        location = location + city + ", ";
                    }

                    if (state.length() > 0) {
                        location = location + state;
                    }

                    // The location is trimmed only when a city was present without a state. In
                    // that case it ends in ", ", so "Austin, " becomes "Austin". With both parts
                    // it reads "Austin, TX". With only a state it reads "TX", and with neither it
                    // is empty.
                    if (location.length() > 2) {
                        if (location.substring(location.length() - 2, location.length()).equalsIgnoreCase(", ")) {
                            location = location.substring(0, location.length() - 2);
                        }
                    }

                    // Only the first matching list row is used. A vendor with no list gets an
                    // empty list_id, and one with several lists gets the first row the query
                    // returns.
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

	/**
	 * Logs the Lists rows that repeat a list_id or vendor_id, and logs the first-seen ids that are
	 * kept.
	 */
	public boolean removeDuplicates(){
        // start log --------------------------------------
        Logger.logInfo("db message: ", "start remove duplicated");
        long start_time = System.currentTimeMillis();
        boolean flag = true;
        // start log --------------------------------------
        SQLiteDatabase database = getInstance().acquireDatabase();
        // The scan runs inside a transaction, and the transaction is always marked successful. The
        // method always returns true.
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

                    // Rows are scanned in ascending id order. The first row with a given list_id
                    // or vendor_id and an empty user_id is recorded as the one to keep. Later rows
                    // that repeat either value are reported for deletion. A row that has a user_id
                    // is never recorded and never reported.
                    if(list_id_array.contains(list_id)|| vendor_id_array.contains(vendor_id) || user_id.length() !=0){
                        // Only rows without a user_id are candidates for deletion. A repeat that
                        // has a user_id is left as it is.
                        if(user_id.length() ==0){
                            Logger.logInfo("should be delete","record_id="+record_id);

                            // This query only looks up the duplicate row by id and closes the
                            // cursor. No row is changed here.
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


   /**
    * Saves one vendor, its discount providers and its hide ids in a single transaction. Returns
    * false if any expected JSON key is missing or has the wrong type.
    */
   public boolean saveDiscountData(String data_string,String last_update_remote){

       // start log --------------------------------------
       Logger.logInfo("db message: ", "start save discount data");
       long start_time = System.currentTimeMillis();
       boolean flag = true;
       // The local save time uses this pattern, for example "2000-01-31 13:05:09", and is written
       // to every row touched by this call.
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

           // Only the first vendor object is read. Any further entries in the "vendor" array are
           // ignored. If the array is empty, getJSONObject throws and the save returns false.
           JSONObject json_vendor = json_vendor_array.getJSONObject(0);

           String vendor_user_id = json_vendor.getString("id");
           String vendor_list_id = json_vendor.getString("list_id");
           String vendor_account_type = json_vendor.getString("account_type");
           String vendor_office_id = json_vendor.getString("office_id");
           String vendor_full_name = json_vendor.getString("fullname");
           String vendor_company_name = json_vendor.getString("Company");
           String vendor_share_provider_sms = json_vendor.getString("share_provider_sms");
           String vendor_share_provider_email = json_vendor.getString("share_provider_email");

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
               // user_id is added only on insert. On update it is the key in the where clause and
               // stays unchanged.
               values.put("user_id", vendor_user_id);
               database.insert("Users", null, values);
           }

           cursor.close();


           // getString throws JSONException when a key is absent. A single missing provider field
           // therefore ends the save at that point.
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
               // The stored sort_order is the provider's position in the received array, so the
               // first provider gets "0". The read side orders providers by this column, so
               // reordering the JSON reorders the display.
               values.put("sort_order", "" + i);
               values.put("show_map", show_map);
               values.put("show_address", show_address);
               values.put("last_update_remote", last_update);
               values.put("last_update", saveCurrentDate);
               values.put("user_id", vendor_user_id);

               // A provider row is identified by the pair of list id and provider id. The same
               // provider id can therefore exist once per list.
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
                   // list_id and provider_id are added only on insert. On update they already
                   // match the where clause.
                   values.put("list_id", vendor_list_id);
                   values.put("provider_id", id);
                   database.insert("DiscountServiceProviders", null, values);
               }
               cursor.close();
           }

           // drop providers of this list that are no longer in the received data
           if(dbsupplier_array.size()>0){
               // The list id is appended after the provider ids because its placeholder comes last
               // in the statement.
               ArrayList<String> delete_args = new ArrayList<String>(dbsupplier_array);
               delete_args.add(vendor_list_id);
               // Builds one "?" placeholder per kept provider id, so the ids travel as bound
               // arguments rather than as SQL text. With three ids the clause is "not IN (?,?,?)
               // and list_id=?", and the argument array is the three ids followed by the list id.
               // That order must match the placeholders.
               String db_provider_sql = "delete from DiscountServiceProviders where provider_id not IN ("+TextUtils.join(",",Collections.nCopies(dbsupplier_array.size(),"?"))+") and list_id=?";
               database.execSQL(db_provider_sql, delete_args.toArray());
           }else{
               // If the received provider array is empty, every provider row for this list is
               // removed. An empty "IN ()" clause is never built.
               database.execSQL("delete from DiscountServiceProviders where list_id=?", new Object[] {vendor_list_id});
           }



           String hide_id = json.getString("hide_id");


           values = new ContentValues();
           values.put("hide_id", hide_id);
           values.put("last_update_remote", last_update);
           values.put("last_update", saveCurrentDate);

           // Only the dashboard=0 row of HideServiceProviders is written here. Rows with other
           // dashboard values for the same list are left alone.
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

       // This is reached even after a JSONException, so the writes done before the failing key are
       // still committed. The false return value is the only signal that the save was partial.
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


   /**
    * Returns "1" when AppInfo has no row for app_id. When the row exists, its stored value is
    * returned instead.
    */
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
}
