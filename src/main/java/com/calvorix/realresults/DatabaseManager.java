package com.calvorix.realresults;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseManager {

    private static DatabaseManager instance;
    private static SQLiteOpenHelper dbHelper;
    private int openCount;
    private SQLiteDatabase database;

    public static synchronized void initializeInstance2(SQLiteOpenHelper helper) {
        if (instance == null) {
            instance = new DatabaseManager();
            dbHelper = helper;
        }
    }

    public static synchronized DatabaseManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException(DatabaseManager.class.getSimpleName() +
                    " is not initialized, call initializeInstance(..) method first.");
        }
        return instance;
    }

    public int getMortgageInsurancePremium(String conditions, int loanToValue) {
        String query;
        Logger.logInfo("db message: ", "start fetch mortgage insurance");
        long startTime = System.currentTimeMillis();
        SQLiteDatabase la = getInstance().acquireDatabase();
        Cursor cursor = la.rawQuery("select * from mortgage_insurance_rates where " + conditions, null);
        int resultNum = 0;
        int maxLTV = 0;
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
        if (resultNum > 0) {
            Logger.logInfo("resultNum", "" + resultNum);
            Logger.logInfo("error", "minLTV=" + minLTV + ", maxLTV=" + maxLTV);

            // Pick the rate row whose loan-to-value bracket covers the requested value
            if (loanToValue < minLTV ||
                    loanToValue == minLTV) {
                query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value=" + minLTV;
            } else {
                if (resultNum == 2) {
                    query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value=" + maxLTV;
                } else {
                    if (loanToValue <= maxLTV) {
                        query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value>" + minLTV + " and loan_to_value<" + maxLTV;
                    } else {
                        query = "select * from mortgage_insurance_rates where " + conditions + " and loan_to_value=" + maxLTV;
                    }
                }

            }
            Logger.logInfo("query", query);

            cursor = la.rawQuery(query, null);
            if (cursor.moveToFirst()) {
                String amount = orEmpty(cursor.getString(5));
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

        Logger.logInfo("db message: ", "start fetch login data");
        Logger.logInfo("db message: ", "app_id=" + app_id + " vendor_id=" + user_id);
        SQLiteDatabase la = getInstance().acquireDatabase();
        long startTime = System.currentTimeMillis();

        JSONObject jObject = new JSONObject();
        try {
            jObject.put("status", "error");
            Cursor cursor = la.rawQuery("select * from AppInfo where app_id=?", new String[]{app_id});

            if (cursor.moveToFirst()) {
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
                    Cursor cursor2 = la.rawQuery("select * from Users where user_id=?", new String[]{user_id});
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

}
