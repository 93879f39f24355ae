package com.calvorix.realresults;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalStore {

	private SQLiteDatabase database;
	
	public void init(Context context) {
		
	}
	
	
	/**
	 * Parses the JSON and upserts one AppInfo row keyed by app_id. Returns false only when the
	 * JSON is malformed or lacks one of the read keys; nothing is written then.
	 */
	public boolean saveAppInfo (String strAppData) {
		Logger.logInfo("db message: ", "start save login data");
		long beforeTime = System.currentTimeMillis();
		boolean result = true;
		JSONObject data;
		try {
			data = new JSONObject(strAppData);
			
			// getString throws JSONException if a key is missing, so all fields are read before
			// the transaction starts and a bad payload never opens it.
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
			// Local time when saved, not a value from the payload, e.g. "2024-05-01 13:07:42".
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
				// app_id is left out of contentValues here so the key column is not rewritten; it
				// is added only for the insert branch.
				database.update("AppInfo", contentValues, "app_id = ? ", new String[] { appID });
			} else {
				Logger.logInfo("db message: ", "insert app, app_id=" + appID);
				contentValues.put("app_id", appID);
				database.insert("AppInfo", null, contentValues);
			}
			cursor.close();
			
			// Marking success before endTime commits the update or insert; without it
			// endTransaction rolls back.
			database.setTransactionSuccessful();
			database.endTransaction();
			// Releases what acquireDatabase took above; each save pairs one acquire with one
			// release.
			getInstance().release();
			
		} catch (JSONException e) {
			e.printStackTrace();
			result = false;
		}

		
		long endTime = System.currentTimeMillis();
		// The interval is in milliseconds, which the log text shows as "/ 1000 seconds", e.g. 250
		// logs "250.0 / 1000 seconds".
		double interval = (double)(endTime - beforeTime) ;
		Logger.logInfo("db message: ", "end save login data");
		Logger.logInfo("Time: ", interval + " / 1000 seconds");
		
		return result;
	}
	
	
	
	
}
