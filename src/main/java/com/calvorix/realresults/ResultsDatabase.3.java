package com.calvorix.realresults;

import android.content.ContentValues;
import android.database.Cursor;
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
    private static ResultsDatabase instance = null;
    private static SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;
    private int openCount;

    //USER SHARE ACTIVITY FUNCTIONS
    public boolean saveUserShareActivity(String newUserID, String app_user_id, String agentId, String officeId, String listId, String type_code, String providerId) {
        Logger.logInfo("db message: ", "start save user share activiy");
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Unlike the save methods below, this timestamp is formatted in an explicit time zone. The
        // others use the device default.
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

        // The result of insert is ignored, so this method always returns true.
        db.insert("UserShareActivities", null, initialValues);

        ResultsDatabase.getInstance().release();

        long endTime = System.currentTimeMillis();
        // The elapsed value is in milliseconds, which is why the log text divides by 1000.
        double seconds = (endTime - startTime);
        Logger.logInfo("db message: ", "end save user share activiy");
        Logger.logInfo("Time: ", seconds + " / 1000 seconds");

        return issaveOK;
    }

    public boolean saveAgents(ArrayList<HashMap<String, String>> agentItems) {
        Logger.logInfo("db message: ", "start save agent data");
        Boolean issaveOK = true;
        long startTime = System.currentTimeMillis();
        String firstname, fullname, account_type, company, city, state, country, office_id, picturemd5, pictureurl, industry_title;
        //get db
        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        // All upserts for the batch run in one transaction, so they are committed together when
        // endTransaction runs after setTransactionSuccessful.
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

            // This is an upsert keyed on user_id. An update leaves user_id as it is, and a new row
            // gets user_id added before the insert.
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

            // A Lists row for this vendor and list pair is created only if it does not exist yet.
            // An existing row is never updated here.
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
            officeIDList.add(office_id);

            ContentValues office_values = new ContentValues();
            office_values.put("list_id", list_id);
            office_values.put("app_id", apiCode);
            office_values.put("user_id", user_id);
            office_values.put("display_name", display_name);
            office_values.put("last_update", utcDate);
            // This is an upsert keyed on office_id alone. Rows with the same office id under a
            // different app_id are updated too.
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

            // The office's user row is upserted with only accountType, office_id and last_update.
            // Other columns of an existing user stay unchanged.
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
            ArrayList<String> deleteArgs = new ArrayList<String>(officeIDList);
            deleteArgs.add(apiCode);
            // The bound arguments are the office ids in list order followed by apiCode last,
            // matching the IN placeholders and then the trailing app_id placeholder. For ids [a,
            // b] the statement ends "not IN (?,?) and app_id=?" with args [a, b, apiCode].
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
            // sort_order records the position of the list in the received batch, so the stored
            // order follows the server order.
            list_values.put("sort_order", i);
            list_values.put("list_description", list_description);
            list_values.put("list_share", list_share);
            list_values.put("last_update_remote", lastUpdateRemote);
            list_values.put("last_update", utcDate);
            list_values.put("user_business_list_id", user_business_list_id);

            // A list row is identified by list_id together with the current userId, so the same
            // list can exist separately for each user.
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
            // Lists of this user that were not received are removed. Args are the list ids in
            // order, then userId for the final placeholder.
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
     * This is a reference count. Only the first acquire opens the writable database, and later
     * callers share the same handle until each one calls release.
     */
    public synchronized SQLiteDatabase acquireDatabase() {
        openCount++;

        if (openCount == 1) {
            database = dbHelper.getWritableDatabase();
        }

        return database;
    }

    public String getLastUserInfoDate(String userId) {
        Logger.logInfo("db message: ", "start fetch last user info date," + "user_id=" + userId);
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        String lastUpdate = "";

        Cursor user_cur = db.rawQuery("select * from Users where user_id=?", new String[]{userId});

        if (user_cur.moveToFirst()) {
            // Column 45 is read by position from "select *", so this depends on the column order
            // of the Users table. A null value comes back as an empty string.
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

    public String getLastDashboardDate(String userId, String listId){
        Logger.logInfo("db message: ", "start fetch last dashboard date,"+"user_id="+userId+", list_id="+listId);
        long startTime = System.currentTimeMillis();

        SQLiteDatabase db = ResultsDatabase.getInstance().acquireDatabase();
        String lastUpdateRemote = "";

        Cursor user_cur;
        // A non-empty listId selects by list and ignores userId. An empty listId falls back to the
        // user's row. A null listId throws here.
        if(listId.length() > 0){
            user_cur = db.rawQuery("select * from Dashboard where list_id=?", new String[]{listId});
        }
        else {
            user_cur = db.rawQuery("select * from Dashboard where user_id=?", new String[]{userId});
        }

        if(user_cur.moveToFirst()){
            // The value is read from column 6 by position, and only from the first matching
            // Dashboard row.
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
            String agent_last_update = jsnobject.getString("last_update");
            JSONArray jsonArray = jsnobject.getJSONArray("vendor");
            // Only the first vendor entry supplies the agent name and company. An empty vendor
            // array raises JSONException.
            JSONObject json = jsonArray.getJSONObject(0);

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
                // Each part is added with a trailing ", ", so the last separator is cut off when
                // zip is empty. For example, "1 Main St, Springfield, " becomes "1 Main St,
                // Springfield". When every part is empty the result is "".
                if (location.length() > 2) {
                    if (location.substring(location.length() - 2, location.length()).equalsIgnoreCase(", ")) {
                        location = location.substring(0, location.length() - 2);
                    }
                }

                //get info from user info
                Cursor user_cur = db.rawQuery("select * from Users where user_id=?", new String[]{userId});
                if (user_cur.moveToFirst()) {
                    // Columns 39 and 40 are read by position from the Users table. The same user
                    // row is queried on every pass of the loop, so these two values are the same
                    // for every provider.
                    share_provider_sms = orEmpty(user_cur.getString(39));
                    share_provider_callout = orEmpty(user_cur.getString(40));
                }
                user_cur.close();

                // providerData is one flat map that is overwritten on each pass. After the loop it
                // holds only the last provider, and it stays empty apart from isSuccess when the
                // array is empty or parsing fails early.
                providerData.put("id", provider);
                providerData.put("share_provider_sms", share_provider_sms);
                providerData.put("share_provider_email", share_provider_callout);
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
                // sort_order keeps the provider's position in the received array, stored as text
                // here.
                provider_values.put("sort_order", "" + i);
                provider_values.put("show_map", show_map);
                provider_values.put("show_address", show_address);
                provider_values.put("last_update", utcDate);
                provider_values.put("last_update_remote", agent_last_update);

                Cursor cc = db.rawQuery("select * from ServiceProviders where list_id=? and provider_id=?", new String[]{listId, provider});
                if (cc.moveToFirst()) {
                    Logger.logInfo("db message: ", "update service provider, provider_id=" + provider);
                    // The lookup and the update both key on the pair (list_id, provider_id).
                    // provider_id, list_id and user_id are set only when the row is inserted, and
                    // an update never changes them.
                    db.update("ServiceProviders", provider_values, "provider_id = ? and list_id = ? ", new String[]{provider, listId});
                } else {
                    Logger.logInfo("db message: ", "insert service provider, provider_id=" + provider);
                    provider_values.put("user_id", userId);
                    provider_values.put("list_id", listId);
                    provider_values.put("provider_id", provider);
                    db.insert("ServiceProviders", null, provider_values);
                }
                cc.close();
            }

            //update dashboard date

            ContentValues dashboard_values = new ContentValues();
            // The Dashboard row for this list gets an empty last_update_remote and a fresh local
            // last_update whenever providers are saved.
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
        providerData.put("isSuccess", issaveOK ? "1" : "0");
        return providerData;
    }

    /**
     * Builds a comma-separated list of "?" for an IN clause. For example, 3 gives "?,?,?" and 0
     * gives "". The callers skip the IN query when the count is 0, because "IN ()" would be
     * invalid.
     */
    private static String placeholders(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append("?");
        }
        return sb.toString();
    }

}
