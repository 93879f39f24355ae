package com.calvorix.realresults;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.norlator.config.Endpoints;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResultsDatabase {

	private static SQLiteOpenHelper dbHelper;
	private SQLiteDatabase database;
	
	/**
	 * Upserts the three rate lists and the apply fields from one JSON payload inside a single
	 * transaction. Every key read with getString is required: a missing one throws JSONException
	 * and skips everything after it, including later lists and the apply fields.
	 */
	public boolean saveMortgageInsurance(String contentString) {
		
		Logger.logInfo("db message: ", "start save mortgage insurance");
		long startTimestamp = System.currentTimeMillis();
		
		Boolean resultStatus = true;
		
		// One timestamp for the whole batch, so every row written by this call carries the same
		// last_update value.
		String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		database.beginTransaction();
		
		try {
			
			JSONObject rootObj = new JSONObject(contentString);
			
			JSONArray json_rate_list_array = rootObj.getJSONArray("insurance");
		
			for (int i =0 ; i < json_rate_list_array.length(); i++) {
				
				JSONObject rateObj = json_rate_list_array.getJSONObject(i);
				
				String id = rateObj.getString("id");
				// The payload key is spelled "mortage_amount" while the column is
				// "mortgage_amount"; renaming either side alone drops the value.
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
				
				// Each row is matched by insurance_id; an existing row is updated in place,
				// otherwise a new one is inserted with the id added, so a repeated id in the
				// payload ends as one row holding its last values.
				String query = "select * from mortgage_insurance_rates where insurance_id=?";		
				Cursor cursor = database.rawQuery(query, new String[] { id });
				if (cursor.moveToFirst()){
					
					Logger.logInfo("db message: ", "update mortgage_insurance_rates, insurance_id=" + id);

					database.update("mortgage_insurance_rates", contentValues, "insurance_id = ? ", new String[] { id });
				}
				else{
					Logger.logInfo("db message: ", "insert mortgage_insurance_rates, insurance_id=" + id);
					// insurance_id is only put for inserts because the update already selects the
					// row by it.
					contentValues.put("insurance_id", id);
					database.insert("mortgage_insurance_rates", null, contentValues);
				}

				cursor.close();
			}
			
            
		    // Read only after the first list finishes; if "insurance" is missing, this list and
		    // the rest are never stored.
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
		    
			// These top-level fields are read after all three lists, so a missing one leaves the
			// lists stored but the apply fields unchanged.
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
			
        	// mortgage_apply_fields holds one row per app_id, upserted the same way as the rate
        	// rows.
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
		
		// The transaction is marked successful even after a JSONException, so rows upserted before
		// the bad field stay committed; false only tells the caller the payload was incomplete.
		database.setTransactionSuccessful();
		database.endTransaction();
			
		getInstance().release();
		
		double useTime = (double)(System.currentTimeMillis() - startTimestamp);
				
		Logger.logInfo("db message: ", "end save mortgage assets");
		Logger.logInfo("Time: ", (useTime) + " / 1000 seconds");	
		
        return resultStatus;
	}
	
	
	/**
	 * Builds the JSON that saveMortgageInsurance consumes, using the same key names, from the
	 * stored rows ordered by insurance_id. Columns are read by position, so the table layouts must
	 * keep their column order.
	 */
	public String fetchMortgageAssets(String app_id) {
		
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
						// Index 1 is read as the id, which assumes column 0 is a row key ahead of
						// insurance_id; orEmpty keeps SQL nulls out as empty strings.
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
						String id = orEmpty(cursor.getString(1));
						// The local names do not match the data: columns 2 to 4 hold
						// down_payment_min, down_payment_max and rate, and are put under those
						// keys below.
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
			
			// If no apply row exists for app_id, the fields stay empty strings but status is still
			// "1".
			query = "select * from mortgage_apply_fields where app_id=?";		
			cursor = database.rawQuery(query, new String[] { app_id });
			
			if (cursor.moveToFirst()) {
				apply_url = orEmpty(cursor.getString(2));
				apply_email = orEmpty(cursor.getString(3));
				apply_banner_url = orEmpty(cursor.getString(4));
				apply_interest_rate_url = orEmpty(cursor.getString(5));
				modified = orEmpty(cursor.getString(6));
				// Index 7 is skipped; max_home_price is read from column 8.
				maxHomePrice = orEmpty(cursor.getString(8));
			}
		
			cursor.close();
			
			// A fresh object replaces the one holding status "0", so a caller sees "0" only when a
			// JSONException stopped the build before this point.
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
	
	
	/**
	 * Returns an empty JSON object "{}" when no Users row matches user_id.
	 */
	public String fetchMortgageText(String user_id) {
		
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
	
	
	/**
	 * Returns "{}" when no AppInfo row matches; both flags are passed on as stored strings.
	 */
	public String fetchProviderEditable(String app_id) {
		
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
	
	
	/**
	 * Clears last_update_remote on every Dashboard and Lists row, deletes this user's lists, and
	 * blanks user_id on the remaining lists. The empty where clause with no arguments applies each
	 * update to all rows.
	 */
	public boolean clearLastUpdateRemote(String user_id) {
		
		Logger.logInfo("db message: ", "start save last_update_remote, user_id=" + user_id);
		long startTimestamp = System.currentTimeMillis();
			
		Boolean resultStatus = true;
		
		String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
		database.beginTransaction();
		
			ContentValues contentValues = new ContentValues();
			contentValues.put("last_update_remote", "");
			database.update("Dashboard", contentValues, "", new String[] { });
			
			// The delete runs before user_id is blanked, otherwise no rows would still match
			// user_id and nothing would be removed.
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
	
	
	/**
	 * True when a LoginUsers row exists for user_id; the database is released after the cursor is
	 * closed.
	 */
	public boolean isUserLoggedIn(String user_id) {
		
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
	
	
	/**
	 * Resets list ownership and remote timestamps, then upserts the LoginUsers row with an empty
	 * last_update. These writes run without a transaction, so a failure partway leaves earlier
	 * updates applied.
	 */
	public boolean saveLoginUser(String user_id) {
		
		Logger.logInfo("db message: ", "start save last_update_remote, user_id=" + user_id);
		long startTimestamp = System.currentTimeMillis();
			
		Boolean resultStatus = true;
		
		String currentTimestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		
		SQLiteDatabase database = getInstance().acquireDatabase();
		
			ContentValues contentValues = new ContentValues();
			contentValues.put("owner", "0");
			// Every list loses ownership first; the next update then targets only rows whose
			// vendor_id equals user_id.
			database.update("Lists", contentValues, "", new String[] { });
			
			contentValues = new ContentValues();
			contentValues.put("last_update_remote", "");
			contentValues.put("editable", "0");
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
	
	
	/**
	 * Returns an empty map when the user row is missing. enable_advertising defaults to "0" when
	 * no AppInfo row matches Endpoints.appId.
	 */
	public HashMap<String, String> fetchShareProviderMessage(String user_id) {
		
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
			
			// appId is concatenated into the SQL, not bound as an argument, so it must already be
			// a valid literal for this clause.
			Cursor cursor2 = database.rawQuery("select * from AppInfo where app_id=" + Endpoints.appId , null);
			if (cursor2.moveToFirst()) {
				
				// Column 19 is read by position from select *, so the AppInfo column order must
				// stay fixed.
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
}
