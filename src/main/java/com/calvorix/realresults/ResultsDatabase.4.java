package com.calvorix.realresults;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsDatabase {
    // Table names

    private static final String TABLE_SERVICE_PROVIDERS = "ServiceProviders";
    private static final String TABLE_DISCOUNT_SERVICE_PROVIDERS = "DiscountServiceProviders";
    private static final String TABLE_USER_ACTIVITIES = "UserActivities";
    private static final String TABLE_HIDE_SERVICE_PROVIDERS = "HideServiceProviders";
    private static final String TABLE_APP_INFO = "AppInfo";
    private static final String TABLE_LIST_MEMBERS = "ListMembers";
    private static final String TABLE_USER_DATA = "Users";

    /**
     * The single instance of this class.
     */
    private static ResultsDatabase instance;
    private static SQLiteOpenHelper dbHelper;
    private int openCount;
    private SQLiteDatabase database;

    //region public method

    public boolean saveUserActivity(String userIds,String appUserId, String activity, String activityDate) {
        Logger.logInfo("db message: ", "start save user activiy");
        long start = System.currentTimeMillis();

        // result is never set to anything else, so this method always returns true.
        boolean result = true;

        SQLiteDatabase db = getInstance().acquireDatabase();

        // Provide current date time when db updated
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // The timestamp is always formatted in this fixed zone, whatever the device's zone is, so
        // stored activity times share one clock.
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("Canada/East-Saskatchewan"));
        String lastUpdate = simpleDateFormat.format(new Date());

        ContentValues values = new ContentValues();
        values.put("user_id", userIds);
        values.put("app_user_id",appUserId);
        values.put("activity", activity);
        // The activityDate argument is stored in the url column, and fetchUserActivities returns
        // it under the "urls" key.
        values.put("url", activityDate);
        values.put("last_update", lastUpdate);
        db.insert(TABLE_USER_ACTIVITIES, null, values);

        getInstance().release();

        long end = System.currentTimeMillis();
        // The difference is in milliseconds, which is why the log text divides by 1000.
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
        String result = "";
        // Both null and the empty string produce "", so callers never receive null.
        if (field != null && field.length() > 0) {
            result = field;
        }
        return result;
    }

    public String fetchLastDiscountDate(String userId, String list_id)
    {
        Logger.logInfo("db message: ", "start fetch last discount date,user_id=" + userId);

        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        String last_update = "";
        String selectQuery;
        String selectionArg;

        // An empty list_id switches the lookup to user_id. list_id must not be null, because
        // length() is called on it.
        if (list_id.length() > 0) {
            selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where list_id=? and dashboard=0";
            selectionArg = list_id;
        } else {
            selectQuery = "select * from " + TABLE_HIDE_SERVICE_PROVIDERS + " where user_id=? and dashboard=0";
            selectionArg = String.valueOf(userId);
        }

        Cursor c = db.rawQuery(selectQuery, new String[]{selectionArg});
        if (c.moveToFirst()) {
            // Columns are read by position, so index 3 depends on the column order of
            // HideServiceProviders. Only the first matching row is used.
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
            Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
            // without a matching user the result keeps status 0
            if (c.moveToFirst()) {
                // Indexes 4, 7, 39 and 40 are positions in the Users table and must track its
                // column order.
                String fullname = orEmpty(c.getString(4));
                String company = orEmpty(c.getString(7));
                String share_provider_sms = orEmpty(c.getString(39));
                String share_provider_email = orEmpty(c.getString(40));
                // These default to "0" when no AppInfo row matches appId.
                String enable_advertising = "0",enable_banner="0";
                //get app info
                String selectQueryApp = "select * from " + TABLE_APP_INFO + " where app_id=?";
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
                // As in the other lookups, a non-empty listId takes precedence over userId. Rows
                // come back ordered by sort_order.
                if (listId.length() > 0) {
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
                        // Indexes 16, 17 and 32 to 38 are not read, so the JSON does not carry
                        // them.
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
                        // The listId argument is echoed here, so it is "" when the lookup was by
                        // userId.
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
                        // Every item is tagged with is_provider "1".
                        vendorItemJsonObject.put("is_provider", "1");
                        vendorItemsArray.put(vendorItemJsonObject);
                    } while (cProviders.moveToNext());
                }
                cProviders.close();
                // The object is rebuilt from scratch, so status "1" and the vendor and provider
                // arrays appear only when a Users row matched.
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
            // On a JSON error the method still returns whatever mainJsonObject held at that point,
            // which is normally the status-0 object.
            Logger.logInfo("db error: ", "create json object error " + e.getMessage().toString());
        }
        // release runs after the try block so the open count stays balanced even when JSON
        // building fails.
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
        // Each acquireDatabase call must be paired with exactly one release. The database is
        // closed only when the count drops back to 0, so an extra release closes it while another
        // caller may still be using it.
        openCount--;
        if (openCount == 0) {
            database.close();
        }
    }

    public String fetchHideIdsForDiscount(String userId, String list_id)
    {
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
            // Index 1 of the first matching row holds the stored ids string. Without a match the
            // result is "".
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
        Logger.logInfo("db message: ", "start fetch hide ids for user provider,user_id=" + userId);
        long start = System.currentTimeMillis();
        SQLiteDatabase db = getInstance().acquireDatabase();
        String list_ids = "";
        // dashboard=2 selects the user-provider rows, whereas the discount lookups filter on
        // dashboard=0.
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
        Logger.logInfo("db message: ", "start fetch last provider info date,provider_id=" + provider_id);

        long start = System.currentTimeMillis();

        SQLiteDatabase db = getInstance().acquireDatabase();

        String last_update = "";
        String selectQuery = "select * from " + TABLE_SERVICE_PROVIDERS + " where provider_id=? and list_id=?";

        // String.valueOf on a null String yields the text "null". A null argument therefore
        // matches no real id rather than failing.
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(provider_id), String.valueOf(list_id)});
        if (c.moveToFirst()) {
            // Index 39 is positional in ServiceProviders. A schema change that reorders columns
            // would change which value is returned.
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
                // Only the last row's app_user_id is kept. It is returned as a single value, not a
                // list.
                app_user_id = orEmpty(c.getString(2));
                String activity = orEmpty(c.getString(3));
                String url = orEmpty(c.getString(4));
                String last_update = orEmpty(c.getString(5));
                // Empty values become a single space. This keeps every joined list the same
                // length, so position n refers to the same row in all of them. For example, two
                // rows with an empty url give " , " rather than "" and a shifted list.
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

                // The values are joined with commas and no escaping, so a value that itself
                // contains a comma splits into extra entries.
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
        // With no rows, every entry is the empty string.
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

    public boolean saveListMembers(String response, String vendor_id, String list_id)
    {
        Logger.logInfo("db message: ", "start save list member data, vendor_id=" + vendor_id + ", list_id=" + list_id);

        long start = System.currentTimeMillis();

        boolean result = true;
        JSONObject jObject;

        // This timestamp uses the device's default time zone, unlike the fixed zone used in
        // saveUserActivity.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String lastUpdate = simpleDateFormat.format(new Date());

        SQLiteDatabase db = getInstance().acquireDatabase();
        // All inserts, updates and the final delete run in one transaction, so readers never see a
        // half-applied member list.
        db.beginTransaction();

        try {

            jObject = new JSONObject(response);
            String status_str = jObject.getString("status");
            // The "status" value is itself a JSON object or string. It is parsed a second time to
            // read the inner "status" field.
            JSONObject info_jObject = new JSONObject(status_str);
            String lastpull_status = info_jObject.getString("status");

            ArrayList<String> user_ids = new ArrayList<String>();
            // Only a status of "1" (case-insensitive) causes members to be written. Any other
            // value goes straight to the delete step.
            if(lastpull_status.equalsIgnoreCase("1")) {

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
                    // sort_order is the user's position in the response array (0, 1, 2, ...). The
                    // server's order is therefore preserved locally.
                    fields.put("sort_order", i);
                    fields.put("added", addDate);
                    fields.put("editable", editable);
                    fields.put("active", active);
                    fields.put("last_update_remote", last_update);
                    fields.put("last_update", lastUpdate);

                    String selectQuery = "select * from " + TABLE_LIST_MEMBERS + " where list_id=? and vendor_id=? and user_id=?";
                    Cursor temp_cursor = db.rawQuery(selectQuery,
                            new String[]{String.valueOf(list_id), String.valueOf(vendor_id), user_id});
                    // Rows are keyed by list_id, vendor_id and user_id. The key columns are added
                    // to fields only on insert, so an update never rewrites the key.
                    if (temp_cursor.moveToFirst()) {
                        Logger.logInfo("db message: ", "update list member, list_id=" + list_id + " and vendor_id="+vendor_id+" and user_id="+user_id);

                        // The where arguments follow this clause's order (vendor, list, user). The
                        // select above uses the order list, vendor, user, so keep each argument
                        // array matched to its own clause.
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

            // When the response status is not "1", or it carries no users, the list is empty. In
            // that case every member row for this list_id and vendor_id is deleted, not just the
            // ones missing from the response.
            if (user_ids.size() > 0) {
                ArrayList<String> quotedIds = new ArrayList<String>();
                for (String user_id : user_ids) {
                    quotedIds.add(DatabaseUtils.sqlEscapeString(user_id));
                }
                // An IN list cannot take a variable number of bound arguments, so each id is
                // quoted with sqlEscapeString and joined into the SQL text. For example, ids a and
                // b become ('a','b'). Only list_id and vendor_id are bound.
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

        // The transaction is marked successful on both paths, so rows written before a JSON error
        // stay committed.
        db.setTransactionSuccessful();
        db.endTransaction();

        getInstance().release();

        long end = System.currentTimeMillis();
        double diff_time = end - start;

        Logger.logInfo("db message: ", "end list members");
        Logger.logInfo("Time: ", diff_time + " / 1000 seconds");

        return result;
    }

}
