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

/**
 * Reads and writes the app's local SQLite tables. Each method acquires the database, does its work
 * and releases it before returning.
 */
public class ResultsDatabase {

    /**
     * The helper is static, so it is shared by all instances.
     */
    private static SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    //Search the providers of list_id (or of user_id when no list is given) for searchStr
    //PARAMS: loged_user_id, list_id, search text
    public ArrayList<HashMap<String, String>> searchProviders(String user_id, String list_id, String searchStr)
    {

        Logger.logInfo("db message: ", "start search text in providers");
        ArrayList<HashMap<String, String>> result = new ArrayList<HashMap<String, String>>();

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        // Each acquireDatabase is paired with the release after the cursor is closed. A path that
        // skips release leaves the database held.
        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        // the search text is bound as the LIKE pattern
        String pattern = "%" + searchStr + "%";

        String querySQL = "";
        String filterId;

        // A non-empty list_id searches by list and ignores user_id. An empty one searches by
        // user_id. A null list_id throws NullPointerException.
        if (list_id.length() > 0) {

            // "group by provider_id" returns one row per provider even when several rows match.
            // SQLite takes the non-grouped columns from one of that provider's rows.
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

        // Eight arguments are passed: the list or user id for the first "?", then the same pattern
        // for each of the seven LIKE columns. Adding a searched column needs another pattern here.
        cursor = database.rawQuery(querySQL, new String[]{ filterId, pattern, pattern, pattern, pattern, pattern, pattern, pattern });

        //Get Providers data

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Columns are read by position from "select *", so these indexes depend on the
                    // ServiceProviders column order. Adding or reordering columns shifts every
                    // value. Indexes 32 to 37, 39 and 41 are not read.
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
                    // This echoes the list_id argument, not the stored column, so it is "" when
                    // the search was done by user.
                    listItem.put("list_id", list_id);
                    // Every row from this search is marked as a provider.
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
        // This is the difference of two currentTimeMillis readings, so it is in milliseconds. A
        // value of 250 means a quarter second.
        double elapsedTime = endTime - startTime;

        Logger.logInfo("db message: ", "end search provider");
        Logger.logInfo("Time: ", elapsedTime + " / 1000 seconds");

        return result;
    }

    public boolean deleteUserActivities()
    {

        Logger.logInfo("db message: ", "start delete user activiy");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        boolean status = true;

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();
        // The delete runs in its own transaction, so the table is emptied as one step. The method
        // always returns true.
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

    /**
     * Saves the agents of an office from a JSON feed with an "agents" array and a "last_update"
     * value. It creates or updates the Users and Lists rows, prunes users of that office that are
     * absent from the feed, and records the remote update time. The whole call runs in one
     * transaction.
     */
    public boolean saveOfficeAgents(String data)
    {

        Logger.logInfo("db message: ", "start save office agent data");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        boolean status = true;

        // One timestamp is taken per call, so every Users row and the OfficeAgentsDate row written
        // together carry the same last_update.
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

                // Each getString throws JSONException when its key is missing. That ends the loop
                // at this record and sends control to the catch.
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

                // This is an upsert by user_id. user_id is put into the values only on insert,
                // because the update already matches on it.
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

                // A Lists row is added only when the (vendor_id, list_id) pair is new. Existing
                // pairs are left as they are, and none are removed here.
                if (!cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "insert list, vendor_id="+user_id+ ", list_id="+list_id);

                    values1.put("list_id", list_id);
                    values1.put("vendor_id", user_id);
                    database.insert("Lists", null, values1);
                }

                cursor.close();

            }

            // With an empty agents array nothing is pruned, and office_id stays "".
            if (sqlIds.size() > 0)
            {
                //Delete users that is not in the current list of users
                Object[] deleteArgs = new Object[sqlIds.size() + 1];
                for (int j = 0; j < sqlIds.size(); j++) {
                    deleteArgs[j] = String.valueOf(sqlIds.get(j));
                }
                // The bind order must follow the SQL: all user ids fill the IN placeholders first,
                // then office_id fills the single "office_id=?". For three agents the arguments
                // are {id1, id2, id3, office_id}.
                deleteArgs[sqlIds.size()] = office_id;
                // Builds one "?" per id. For three ids this gives "?,?,?", so the values are bound
                // and never spliced into the SQL.
                String placeholders = TextUtils.join(",", Collections.nCopies(sqlIds.size(), "?"));
                // Removes Users rows of this office whose user_id is not among the received
                // agents. Rows with accountType 7, 8, 10 or 11 are kept even when absent from the
                // feed. Only the office_id of the last agent record is used, so a feed that mixes
                // offices prunes just that one.
                database.execSQL("delete from Users where user_id not IN ("+placeholders+") and office_id=? and accountType!=7 and accountType!=8 and accountType!=10 and accountType!=11", deleteArgs);
            }

            // This is read only after every agent is written. A missing "last_update" key throws
            // here, so users and lists are saved but OfficeAgentsDate is not touched.
            String last_update = json.getString("last_update");

            ContentValues values = new ContentValues();

            values.put("last_update_remote", last_update);
            values.put("last_update", timeStamp);

            // This is keyed by the office_id of the last agent. For an empty agents array the row
            // is looked up and inserted under "".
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

        // The transaction is marked successful even after a JSONException. Rows written for agents
        // before the failing record stay committed, while status reports false.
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

        Logger.logInfo("db message: ", "start fetch hide ids for dashboard,user_id="+user_id+", list_id="+list_id);

        String result = "";

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        String querySQL;
        String filterId;

        // An empty list_id looks up by user_id, and any other value looks up by list_id. Only rows
        // with dashboard=1 count.
        if (list_id.length() == 0) {

            querySQL = "select * from HideServiceProviders where user_id=? and dashboard=1";
            filterId = user_id;

        } else {

            querySQL = "select * from HideServiceProviders where list_id=? and dashboard=1";
            filterId = list_id;

        }

        cursor = database.rawQuery(querySQL, new String[]{ filterId });


        // Only the first matching row is used, and its column 1 is returned.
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

        Logger.logInfo("db message: ", "start fetch office data");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();

        Cursor cursor;

        // The left join keeps offices that have no matching Users row. For those, accountType
        // comes back as a missing value.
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

    /**
     * Flattens all UserShareActivities rows into parallel comma-separated lists under fixed keys.
     * The nth entry of each list belongs to the same row. With an empty table every value is "".
     */
    public HashMap<String,String> fetchUserShareActivity()
    {

        HashMap<String, String> result = new HashMap<String, String>();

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
                    // This is overwritten on every row, so the returned app_user_id is the one
                    // from the last row read.
                    app_user_id = orEmpty(cursor.getString(2));
                    String preferred_agent_id = orEmpty(cursor.getString(3));
                    String preferred_agent_office_id = orEmpty(cursor.getString(4));
                    String list_id = orEmpty(cursor.getString(5));
                    String activity = orEmpty(cursor.getString(6));
                    String service_provider_id = orEmpty(cursor.getString(7));
                    String date_string = orEmpty(cursor.getString(8));

                    // Empty fields are replaced by a single space before joining, so every joined
                    // list keeps one entry per row and positions stay aligned across the lists.
                    // For two rows with user ids "5" and "", userIds is "5, ".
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


                    // The first value is taken without a leading comma, and later values are
                    // appended after one. Three rows a, b, c give "a,b,c".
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

    /**
     * Returns the statistics of one list as a JSON string, with totals and two twelve-entry
     * monthly arrays of count and date.
     */
    public String fetchAppStatJson(String list_id)
    {

        new ArrayList<HashMap<String, String>>();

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

            // With no AppStat row for this list, the result stays {"status":{"status":"0"}}. With
            // a row, it is replaced by a flat object whose "status" is the string "1". Callers
            // must handle both shapes.
            if (cursor.moveToFirst()) {

                // Column 1 holds installs, 2 shares, 3 contacts and 4 referrals. The referral
                // count is read out of order to follow that layout.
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

                // This starts a fresh object, which drops the nested "status" set above.
                json = new JSONObject();

                json.put("status", "1");
                json.put("app_install_count", ""+app_install_count);
                json.put("app_share_count", ""+app_share_count);
                json.put("contact_count", ""+contact_count);
                json.put("referral_count", ""+referral_count);

                // Entries are added in order from month 1 to month 12, so array index 0 is month
                // 1.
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

                JSONObject app_isntall_month_data = new JSONObject();
                app_isntall_month_data.put("count", app_install_1month);
                // Install months reuse the share dates, since the AppStat columns hold only one
                // set of monthly dates.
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

            // On a JSONException the partly built object is still returned.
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

        Logger.logInfo("db message: ", "start delete user share activiy");

        //Calculate execution time for DB

        long startTime = System.currentTimeMillis();

        boolean status = true;

        SQLiteDatabase database = ResultsDatabase.getInstance().acquireDatabase();
        // The whole table is cleared in one transaction, and true is always returned.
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

    
}
