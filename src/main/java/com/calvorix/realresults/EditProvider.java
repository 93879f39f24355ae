/*
 * Edits one service provider's details, then either saves them or hides, shows, deletes or locks
 * the provider on the server. onCreate fills the form from the intent extras through extra(),
 * keeps the category, country and state ids in fields, and reveals only the action buttons those
 * extras allow. Tapping category, country or state runs ListTask, and the picked row goes through
 * onPick; picking an industry chains a subindustry list. SaveTask posts the whole form.
 * ProviderTask reuses SaveTask's dialog and reply handling with a single action flag, so any
 * success sets the refresh preference, returns "edited" and closes the screen.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds (isAdd "1") or edits a service provider. Providers sends the id as "id" and the
 * coordinates as doubles; the other callers send "provider_id" and Strings. Those that pass
 * "is_user_provider", "show" and "lock" also get Hide/Show, Delete and Lock/Unlock.
 */
public class EditProvider extends Activity implements View.OnClickListener {

	ActivityTracker tracker;
	ProgressDialog progressDialog = null;
	/**
	 * May be null when the intent carried no extras; extra() handles that case.
	 */
	Bundle extras;
	/**
	 * Set as the result from the start, so leaving by Back still returns RESULT_OK, just without
	 * "edited".
	 */
	Intent resultData = new Intent();

	/**
	 * These are the form keys sent to the server, matched by index with FIELD_IDS, so both arrays
	 * must keep the same order. Index 1 (fullname) is the Name that saving requires.
	 */
	static final String[] FIELDS = { "company", "fullname", "address", "city", "zip", "phone", "website", "email", "description", "discount" };
	static final int[] FIELD_IDS = { R.id.company_edit, R.id.name_edit, R.id.address_edit, R.id.city_edit, R.id.zip_edit, R.id.phone_edit,
			R.id.website_edit, R.id.email_edit, R.id.description_edit, R.id.discount_edit };
	EditText[] fields = new EditText[FIELDS.length];
	EditText categoryField, countryField, stateField;
	String providerId, categoryId, category, subcategoryId, subcategory, countryId, stateId;

	/** An extra as text: "" when absent, and the doubles from Providers as their digits. */
	String extra(String key) {
		// Bundle.get returns whatever type was stored. String.valueOf turns a double such as 51.5
		// into "51.5", and a missing key or missing Bundle gives "".
		Object value = extras == null ? null : extras.get(key);
		return value == null ? "" : String.valueOf(value);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.edit_provider);

		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();
		extras = getIntent().getExtras();
		setResult(RESULT_OK, resultData);

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		topBar.setBackgroundColor(Color.parseColor(prefs.getString("primary_color", "")));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.saveBtn).setOnClickListener(this);
		if (extra("isAdd").equalsIgnoreCase("1")) {
			((TextView) findViewById(R.id.titleText)).setText("Add Provider");
		}

		for (int i = 0; i < FIELDS.length; i++) {
			fields[i] = (EditText) findViewById(FIELD_IDS[i]);
			fields[i].setText(extra(FIELDS[i]));
		}
		// A non-empty "id" takes precedence; otherwise "provider_id" is used, or "" when neither
		// is given.
		providerId = extra("id").length() > 0 ? extra("id") : extra("provider_id");
		categoryId = extra("category_id");
		category = extra("category");
		subcategoryId = extra("subcategory_id");
		subcategory = extra("subcategory");
		countryId = extra("country_id");
		stateId = extra("state_id");
		categoryField = (EditText) findViewById(R.id.category_edit);
		countryField = (EditText) findViewById(R.id.country_edit);
		stateField = (EditText) findViewById(R.id.state_edit);
		// The subcategory is the more specific choice, so it is shown when set; onPick keeps this
		// field in step with the ids.
		categoryField.setText(subcategory.length() > 0 ? subcategory : category);
		countryField.setText(extra("country"));
		stateField.setText(extra("state"));
		categoryField.setOnClickListener(this);
		countryField.setOnClickListener(this);
		stateField.setOnClickListener(this);

		// Another's provider is hidden or shown unless it is locked; the user's own is deleted; an
		// office agent (as Providers decides it) locks either.
		if (extra("is_user_provider").equalsIgnoreCase("0") && !extra("lock").equalsIgnoreCase("1")) {
			// The label names the action a click will perform. A provider with show "0" is
			// currently hidden, so its button reads Show.
			showAction(R.id.hideBtn, extra("show").equalsIgnoreCase("0") ? "Show" : "Hide");
		}
		if (extra("is_user_provider").equalsIgnoreCase("1")) {
			showAction(R.id.deleteBtn, "Delete");
		}
		// lock must be present at all, so callers that pass no lock never get this button. Clients
		// never get it, whatever their account_type_id.
		if (extra("lock").length() > 0 && !prefs.getString("account_type", "").equalsIgnoreCase("client")
				&& prefs.getString("account_type_id", "").equalsIgnoreCase("10")) {
			showAction(R.id.lockBtn, extra("lock").equalsIgnoreCase("1") ? "Unlock" : "Lock");
		}

		tracker.trackUserActivity(prefs.getString("user_id", ""), prefs.getString("id", ""), "app_general", "Edit Provider Screen", "");
	}

	/**
	 * Labels a button, makes it visible and wires it to onClick; buttons not passed here keep the
	 * layout's visibility.
	 */
	void showAction(int id, String label) {
		Button button = (Button) findViewById(id);
		button.setText(label);
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(this);
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.category_edit:
			new ListTask(0).execute();
			break;
		case R.id.country_edit:
			new ListTask(2).execute();
			break;
		case R.id.state_edit:
			// The state list is queried by country id, so a country has to be chosen first.
			if (countryField.getText().toString().trim().length() == 0) {
				UserLogin.alert(this, "Select country first.");
				return;
			}
			new ListTask(3).execute();
			break;
		case R.id.saveBtn:
			// fields[1] is fullname. The category field holds either the industry name or the
			// subindustry name.
			if (fields[1].getText().toString().trim().length() == 0 || categoryField.getText().toString().trim().length() == 0) {
				UserLogin.alert(this, "Please enter Name and Category.");
				return;
			}
			if (tracker.isOnlineOrAlert()) {
				new SaveTask().execute();
			}
			break;
		case R.id.hideBtn:
			// Sends hide "0" to show a hidden provider and "1" otherwise, matching the label set
			// in onCreate.
			new ProviderTask(Endpoints.deleteHideProvider, "hide", extra("show").equalsIgnoreCase("0") ? "0" : "1").execute();
			break;
		case R.id.deleteBtn:
			// Delete is the only action that asks for confirmation before sending its request.
			new AlertDialog.Builder(this).setMessage("Are you sure you want to delete this provider?").setNegativeButton("Cancel", null)
					.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							new ProviderTask(Endpoints.deleteHideProvider, "delete", "1").execute();
						}
					}).show();
			break;
		case R.id.lockBtn:
			// Toggles the current state: a locked provider ("1") is sent lock "0".
			new ProviderTask(Endpoints.lockProvider, "lock", extra("lock").equalsIgnoreCase("1") ? "0" : "1").execute();
			break;
		}
	}

	/** Applies a picked row: 0 industry (then its subindustries), 1 subindustry, 2 country, 3 state. */
	void onPick(int type, String id, String name, int index) {
		// Picking an industry drops any earlier subindustry, since it may belong to another
		// industry, and then loads the new industry's subindustries. If that list comes back
		// empty, ListTask stays silent and the industry stands alone.
		if (type == 0) {
			categoryId = id;
			category = name;
			subcategoryId = "";
			subcategory = "";
			categoryField.setText(name);
			new ListTask(1).execute();
		} else if (type == 1) {
			subcategoryId = id;
			subcategory = name;
			categoryField.setText(name);
		} else if (type == 2) {
			// A different country makes the old state invalid, so the state is cleared and its id
			// set to "0". Re-picking the same country keeps the state.
			if (!id.equalsIgnoreCase(countryId)) {
				stateField.setText("");
				stateId = "0";
			}
			countryId = id;
			countryField.setText(name);
		} else {
			// As in the profile screens, a state's id is its place in the list.
			stateId = Integer.toString(index);
			stateField.setText(name);
		}
	}

	/**
	 * Loads one picker list (list_industry, list_subindustry, list_country or list_state) and shows
	 * it.
	 */
	class ListTask extends AsyncTask<String, Void, String> {
		/**
		 * urls, arrays and names are all indexed by type, so their four entries must stay in the
		 * order that onPick numbers them.
		 */
		final String[] urls = { Endpoints.listIndustry, Endpoints.listSubindustry, Endpoints.listCountry, Endpoints.listState };
		final String[] arrays = { "category", "subcategory", "country", "state" };
		final String[] names = { "name", "name", "country", "state" };
		int type;

		ListTask(int type) {
			this.type = type;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(EditProvider.this, "", "Please Wait", true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			// Only the industry and subindustry requests send app_id.
			if (type < 2) {
				pairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			}
			if (type == 1) {
				pairs.add(new BasicNameValuePair("category_id", categoryId));
			} else if (type == 3) {
				// The state list is filtered by the chosen country's id, sent under the key
				// "country".
				pairs.add(new BasicNameValuePair("country", countryId));
			}
			return UserLogin.post(tracker, urls[type], pairs);
		}

		@Override
		protected void onPostExecute(String responseBody) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}
			progressDialog.dismiss();
			try {
				// A failed post returns "", which throws JSONException here; the exception is only
				// logged.
				JSONObject json = new JSONObject(responseBody);
				final JSONArray items = json.optJSONArray(arrays[type]);
				// Type 1 runs right after an industry pick, and an industry with no subindustries
				// is a normal case, so no alert is shown for it.
				if (!json.getString("status").equalsIgnoreCase("1") || items == null || items.length() == 0) {
					if (type != 1) {
						UserLogin.alert(EditProvider.this, "No " + arrays[type] + " data. Please try again.");
					}
					return;
				}
				String[] labels = new String[items.length()];
				for (int i = 0; i < labels.length; i++) {
					labels[i] = items.getJSONObject(i).getString(names[type]);
				}
				new AlertDialog.Builder(EditProvider.this).setItems(labels, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						JSONObject item = items.optJSONObject(which);
						// Uses the row's "id" and its label key; the row index matters only for
						// states.
						onPick(type, item.optString("id"), item.optString(names[type]), which);
					}
				}).setNegativeButton("Cancel", null).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/** The app, device, user and provider ids that every provider request sends. */
	List<NameValuePair> providerPairs() {
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		// Builds a new list on each call, so every task can append its own pairs without affecting
		// the others.
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
		pairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
		pairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
		// providerId is "" when the intent gave neither id extra.
		pairs.add(new BasicNameValuePair("provider_id", providerId));
		return pairs;
	}

	/**
	 * Saves the provider through update_add_provider.php. Success marks the lists for a refresh and
	 * returns "edited".
	 */
	class SaveTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(EditProvider.this, "", "Please Wait", true, true);
		}

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = providerPairs();
			// isAdd "1" asks the server for a new provider; the value is "" when the extra is
			// absent.
			pairs.add(new BasicNameValuePair("add", extra("isAdd")));
			// These values are copied straight from the caller's extras, so coordinates from
			// Providers go as decimal text through extra().
			String[] passed = { "vendor_id", "list_id", "business_list", "latitude", "longitude", "user_latitude", "user_longitude" };
			for (String key : passed) {
				pairs.add(new BasicNameValuePair(key, extra(key)));
			}
			for (int i = 0; i < FIELDS.length; i++) {
				pairs.add(new BasicNameValuePair(FIELDS[i], fields[i].getText().toString().trim()));
			}
			pairs.add(new BasicNameValuePair("category_id", categoryId));
			pairs.add(new BasicNameValuePair("category", category));
			pairs.add(new BasicNameValuePair("subcategory_id", subcategoryId));
			pairs.add(new BasicNameValuePair("subcategory", subcategory));
			// Country and state are each sent both as the shown name and as the id kept by onPick.
			pairs.add(new BasicNameValuePair("country", countryField.getText().toString()));
			pairs.add(new BasicNameValuePair("country_id", countryId));
			pairs.add(new BasicNameValuePair("state", stateField.getText().toString()));
			pairs.add(new BasicNameValuePair("state_id", stateId));
			return UserLogin.post(tracker, Endpoints.updateAddProvider, pairs);
		}

		@Override
		protected void onPostExecute(String responseBody) {
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}
			progressDialog.dismiss();
			try {
				JSONObject json = new JSONObject(responseBody);
				Logger.logInfo("JsonObj==", json + "");
				if (!json.getString("status").equalsIgnoreCase("1")) {
					UserLogin.alert(EditProvider.this, json.getString("message"));
					return;
				}
				SharedPreferences.Editor editor = getSharedPreferences("MyPrefsFile", 0).edit();
				editor.putString("refresh", "1");
				editor.commit();
				resultData.putExtra("edited", "1");
				// Replaces the earlier result so the caller sees edited "1". The dialog is not
				// cancelable, so the screen closes only through OK.
				setResult(RESULT_OK, resultData);
				new AlertDialog.Builder(EditProvider.this).setMessage(json.getString("message")).setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Hides or shows (hide "1"/"0") or deletes (delete "1") the provider through
	 * delete_hide_provider.php, or locks it (lock "1"/"0") through lock_provider.php. The reply is
	 * handled as a save's.
	 */
	class ProviderTask extends SaveTask {
		String url, key, value;

		ProviderTask(String url, String key, String value) {
			this.url = url;
			this.key = key;
			this.value = value;
		}

		/**
		 * Sends none of the form fields, only the providerPairs plus one key such as delete "1".
		 */
		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> pairs = providerPairs();
			pairs.add(new BasicNameValuePair(key, value));
			return UserLogin.post(tracker, url, pairs);
		}
	}
}
