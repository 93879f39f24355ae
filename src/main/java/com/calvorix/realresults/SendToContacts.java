/*
 * Lists the phone's contact numbers and email addresses as a multiple-choice list and posts the
 * ticked ones, together with promotion texts, to the server. The contacts load once READ_CONTACTS
 * is granted. Loading fills rows for display and contacts for sending in the same order, so one
 * list position indexes both. The texts and list id come from the extras, or SendTask fetches the
 * texts first when there are none. SendTask handles both the fetch and the send, and chooses its
 * behaviour from the URL it is given.
 */
package com.calvorix.realresults;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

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
 * Lists the phone's contacts (each phone number and email a row) and sends the app promotion to
 * the ticked ones. Without extras (PromoteApp) the promotion texts come from the server.
 */
public class SendToContacts extends Activity implements View.OnClickListener {

	ActivityTracker tracker;
	ProgressDialog progressDialog = null;
	/**
	 * Remain "" until the extras or the fetch fill them; listId stays "" when there are no extras.
	 */
	String listId = "", subject = "", email = "", sms = "";
	ListView contactList;
	/**
	 * rows holds the shown text and contacts holds the JSON to send. They are appended together,
	 * so index i in one matches index i in the other and the list's checked position i.
	 */
	ArrayList<String> rows = new ArrayList<String>();
	JSONArray contacts = new JSONArray();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.send_to_contacts);

		tracker = new ActivityTracker(this);
		tracker.runGarbageCollection();

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			listId = extras.getString("list_id");
			subject = extras.getString("promote_app_subject");
			email = extras.getString("promote_app_email");
			sms = extras.getString("promote_app_sms");
		}

		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		topBar.setBackgroundColor(Color.parseColor(prefs.getString("primary_color", "")));
		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.sendBtn).setOnClickListener(this);
		contactList = (ListView) findViewById(R.id.contactList);
		contactList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

		tracker.trackUserActivity(prefs.getString("user_id", ""), prefs.getString("id", ""), "app_general", "Send To Contacts Screen", "");

		if (checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		} else {
			// In that case loadContacts waits for onRequestPermissionsResult.
			requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 1);
		}
		// With no extras the promotion texts must be fetched first; this fetch runs even while the
		// permission prompt is still open.
		if (extras == null && tracker.isOnlineOrAlert()) {
			new SendTask().execute(Endpoints.promoteToContacts);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the one requested permission is checked. If it is refused, the list stays empty and
		// Send keeps asking for a selection.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			loadContacts();
		}
	}

	public void loadContacts() {
		// Phones are loaded first, then emails, each sorted by name. A person with both therefore
		// appears twice, once in each part of the list.
		addContacts(Phone.CONTENT_URI, Phone.NUMBER, "phone");
		addContacts(Email.CONTENT_URI, Email.ADDRESS, "email");
		contactList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, rows));
	}

	void addContacts(Uri uri, String column, String key) {
		// Index 0 of the projection is the name and index 1 is the number or address, matching the
		// getString calls below.
		Cursor c = getContentResolver().query(uri, new String[] { Phone.DISPLAY_NAME, column }, null, null, Phone.DISPLAY_NAME);
		while (c != null && c.moveToNext()) {
			try {
				// The key is "phone" or "email", so each sent object says which kind of contact it
				// is.
				contacts.put(new JSONObject().put("name", c.getString(0)).put(key, c.getString(1)));
				rows.add(c.getString(0) + "\n" + c.getString(1));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// The cursor is closed after the loop; a null cursor simply adds nothing.
		if (c != null) {
			c.close();
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			setResult(RESULT_OK, new Intent());
			finish();
			break;
		case R.id.sendBtn:
			if (contactList.getCheckedItemCount() == 0) {
				UserLogin.alert(this, "Please select at least one contact.");
				return;
			}
			if (tracker.isOnlineOrAlert()) {
				new SendTask().execute(Endpoints.promoteToContactsSend);
			}
			break;
		}
	}

	/**
	 * promote_to_contacts.php fetches the promotion texts; promote_to_contacts_send.php sends them
	 * to the ticked contacts.
	 */
	class SendTask extends AsyncTask<String, Void, String> {
		boolean sending;

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(SendToContacts.this, "", "Please Wait", true, true);
		}

		@Override
		protected String doInBackground(String... urls) {
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			// The given URL sets the mode. onPostExecute reads this flag, which is always set
			// before it runs.
			sending = urls[0].equals(Endpoints.promoteToContactsSend);
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();
			pairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
			pairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
			pairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
			pairs.add(new BasicNameValuePair("list_id", listId));
			if (sending) {
				JSONArray chosen = new JSONArray();
				SparseBooleanArray checked = contactList.getCheckedItemPositions();
				for (int i = 0; i < rows.size(); i++) {
					if (checked.get(i)) {
						// Picks the JSON object at the checked row's position;
						// SparseBooleanArray.get returns false for rows never touched.
						chosen.put(contacts.opt(i));
					}
				}
				// The ticked contacts are sent together as one JSON array string.
				pairs.add(new BasicNameValuePair("contacts", chosen.toString()));
				pairs.add(new BasicNameValuePair("subject", subject));
				pairs.add(new BasicNameValuePair("email", email));
				pairs.add(new BasicNameValuePair("sms", sms));
			}
			return UserLogin.post(tracker, urls[0], pairs);
		}

		@Override
		protected void onPostExecute(String responseBody) {
			// The dialog is cancelable. If it was dismissed the reply is dropped, and for the
			// fetch the texts then stay empty.
			if (progressDialog == null || !progressDialog.isShowing()) {
				return;
			}
			progressDialog.dismiss();
			try {
				if (responseBody.length() > 0) {
					JSONObject json = new JSONObject(responseBody);
					Logger.logInfo("JsonObj==", json + "");
					if (!json.getString("status").equalsIgnoreCase("1")) {
						UserLogin.alert(SendToContacts.this, json.getString("message"));
					} else if (sending) {
						SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
						tracker.trackShareActivity(prefs.getString("user_id", ""), prefs.getString("id", ""), "", "", listId, "share_app_to_contacts", "", "");
						UserLogin.alert(SendToContacts.this, json.getString("message"));
						// After a successful send the ticks are cleared, and invalidateViews
						// redraws the rows so the check marks disappear.
						contactList.clearChoices();
						contactList.invalidateViews();
					} else {
						// The fetched texts replace the empty values and are posted by the next
						// send.
						subject = json.getString("promote_app_subject");
						email = json.getString("promote_app_email");
						sms = json.getString("promote_app_sms");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
