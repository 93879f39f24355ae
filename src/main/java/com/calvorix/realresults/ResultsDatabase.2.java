package com.calvorix.realresults;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes the app detail JSON into the local SQLite tables, keeping one row per key through a
 * select, then insert or update step.
 */
public class ResultsDatabase {

    private static SQLiteOpenHelper dbHelper;
    private SQLiteDatabase database;

    /**
     * Parses appDetail and upserts Users, Reward, AppOffice, AppInfo, Lists, Dashboard,
     * HideServiceProviders, Categories and ServiceProviders inside one transaction. It then
     * deletes category and provider rows for the list that the payload no longer contains. It
     * returns false when any required JSON key is missing or has the wrong type. An empty user_id
     * leaves the list lookup unfiltered by user.
     */
    public boolean saveAgentDetail(String appDetail, String appId, String user_id) {
        Logger.logInfo("db message: ", "start save agent detail data");
        long startTime = System.currentTimeMillis();
        boolean result = true;
        // One timestamp is taken up front, so every row touched in this call gets the same
        // last_update value. It is the device's local time, for example "2024-01-05 14:30:00".
        String updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        // The transaction begins before any parsing, so every write below is grouped into a single
        // commit.
        final SQLiteDatabase database = getInstance().acquireDatabase();
        database.beginTransaction();
        try {
            JSONObject jsonAppDetailObject = new JSONObject(appDetail);
            // Only the first vendor entry is read. A missing or empty "vendor" array throws
            // JSONException before anything is written.
            JSONObject jsonVendorObject = jsonAppDetailObject.getJSONArray("vendor").getJSONObject(0);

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
            // The JSON "state_id" goes into stateZip and "country_id" into stateId. Each value is
            // still stored under the column named after its own JSON key.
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

            String enableAgentTitle = jsonAppDetailObject.getString("enable_agent_title");
            String enableAdvertising = jsonAppDetailObject.getString("enable_advertising");
            String enableBanner = jsonAppDetailObject.getString("enable_banner");
            String speed = jsonAppDetailObject.getString("speed");
            String discount = jsonAppDetailObject.getString("discount");
            String ad = jsonAppDetailObject.getString("ad");
            String remoteUpdate = jsonAppDetailObject.getString("last_update");
            String hide_id = jsonAppDetailObject.getString("hide_id");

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

            // Upsert by user_id: insert when no row exists, otherwise update. The key column is
            // added only on insert, because the update's where clause already fixes it.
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

            // Only account types "7" and "11" carry the company as the office name. Any other type
            // stores an empty org_name.
            String AppOfficeName = "";
            if("7".equalsIgnoreCase(accountType)) {
                AppOfficeName = company;
            } else if("11".equalsIgnoreCase(accountType)) {
                AppOfficeName = company;
            }
            // An empty office id or "0" means there is no office, so AppOffice is left untouched.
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

            ContentValues appInforValues = new ContentValues();
            appInforValues.put("enable_advertising", enableAdvertising);
            appInforValues.put("enable_banner", enableBanner);
            appInforValues.put("enable_agent_title", enableAgentTitle);
            appInforValues.put("icon_url", app_icon_link);
            appInforValues.put("last_update", updateTime);
            // AppInfo is keyed by the appId argument, not by any value from the JSON.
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

            // The user_id condition is appended only when a non-empty user_id is passed. The
            // update branch matches on vendor_id and list_id alone, so it can change rows for any
            // user of that list.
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
            // Dashboard holds one row per list_id, whichever vendor wrote it.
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
            // Only rows flagged dashboard=1 are matched and written here. Rows with other flags
            // for the same list are left as they are.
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

            // Collects the category ids seen in this payload, so the delete after the loop can
            // keep exactly these ones.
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
                // The position in the JSON array becomes the stored order as text. For example,
                // the third category gets "2".
                categoryValues.put("sort_order", ""+i);
                categoryValues.put("picture_timestamp", picture_timestamp);
                categoryValues.put("last_update", updateTime);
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

            // An empty category array deletes every category of the list. Otherwise the delete
            // removes only the ids not seen in this payload.
            String sql_categories = "delete from Categories where list_id=?";
            ArrayList<Object> categoryArgs = new ArrayList<Object>();
            if(categoryArray.size() > 0) {
                sql_categories = "delete from Categories where category_id not IN (" + placeholders(categoryArray.size()) + ") and list_id=?";
                categoryArgs.addAll(categoryArray);
            }
            categoryArgs.add(listId);
            // Ids are passed as bind arguments rather than spliced into the SQL. placeholders()
            // supplies one "?" per id, followed by the list_id argument.
            database.execSQL(sql_categories, categoryArgs.toArray());

            // Holds the local row id of every provider row written in this pass. It is used after
            // the loop to prune rows of the list that were not touched.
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
                // The category names array is stored as its JSON text, for example ["A","B"].
                String provider_category_string = providerObject.getJSONArray("provider_category_string").toString();

                ArrayList provider_category_id_array = new ArrayList();
                // A comma-separated id string is split without trimming, so "4,9" gives ["4","9"]
                // but "4, 9" gives "4" and " 9". An empty string yields no ids, and the
                // per-provider delete below is skipped.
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

                // A provider row is identified by list, provider and subcategory together. One
                // provider can therefore have several rows in the same list.
                cursor = database.rawQuery("select * from ServiceProviders where list_id=? and provider_id=? and subcategory_id=?", new String[]{listId, provider_id, provider_subcategory_id});
                if (!cursor.moveToFirst()) {
                    Logger.logInfo("db message: ", "insert service provider, provider_id=" + provider_id);
                    providerValues.put("list_id", listId);
                    providerValues.put("provider_id", provider_id);
                    long insert_id = database.insert("ServiceProviders", null, providerValues);
                    // insert returns the new row id, or -1 when the insert fails. The value is
                    // kept as text to match the strings read back from cursors.
                    array_ServiceProviders.add(""+insert_id);
                } else {
                    // Column 0 of the selected row is taken as the row id. The prune at the end
                    // deletes by the column "id", so that column must stay first in
                    // ServiceProviders.
                    array_ServiceProviders.add(orEmpty(cursor.getString(0)));
                    Logger.logInfo("db message: ", "update service provider, provider_id=" + provider_id);
                    database.update("ServiceProviders", providerValues , "provider_id = ? and list_id = ? and subcategory_id = ? ",
                            new String[] {provider_id, listId, provider_subcategory_id });
                }
                cursor.close();

                if (provider_category_id_array.size() > 0) {
                    String DeleteArray = TextUtils.join(",", provider_category_id_array);
                    // Drops this provider's rows whose subcategory is not in its current id list.
                    // This delete has no list_id condition, so it applies to the provider in every
                    // list.
                    String SQL= "delete from ServiceProviders where subcategory_id not IN (" + placeholders(provider_category_id_array.size()) + ") and provider_id=?";
                    ArrayList<Object> deleteArgs = new ArrayList<Object>(provider_category_id_array);
                    deleteArgs.add(provider_id);
                    Logger.logInfo("deleteSQL", "deleteSQL=" + SQL + ", subcategory_ids=" + DeleteArray + ", provider_id=" + provider_id);
                    database.execSQL(SQL, deleteArgs.toArray());
                }
            }

            // An empty provider array deletes every provider row of the list. Otherwise only the
            // rows not written in this pass are removed.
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

        // Reached both after a full run and after a JSONException. The returned flag is the only
        // signal to the caller of which one happened.
        database.setTransactionSuccessful();
        database.endTransaction();
        // Released only after the transaction has ended, so the shared database stays acquired for
        // the whole batch.
        getInstance().release();
        // Elapsed time in milliseconds. For example, 1500 is logged as "1500.0 / 1000 seconds",
        // which means 1.5 s.
        double totalTime = System.currentTimeMillis()-startTime;
        Logger.logInfo("db message: ", "end save agent detail data");
        Logger.logInfo("Time: ", totalTime + " / 1000 seconds");
        return  result;
    }

    /**
     * Builds a comma-separated list of bind markers. For example, 3 gives "?,?,?" and 0 gives an
     * empty string. Callers only use it with a count above zero, so the IN list is never empty.
     */
    private static String placeholders(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(i == 0 ? "?" : ",?");
        }
        return builder.toString();
    }

}
