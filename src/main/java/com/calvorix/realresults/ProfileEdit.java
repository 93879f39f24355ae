/*
 * Shows and edits a vendor, office or admin profile. onCreate binds the views, shows any cached
 * images and starts BusinessLoadTask, which posts to Endpoints.profileView and fills the String
 * fields. populateFields copies those fields into the form, and updateViewState uses them to
 * choose which rows and buttons show. The edit and cancel buttons toggle editMode through onClick;
 * save validates the form and runs SaveProfileTask, whose background call to saveProfile geocodes
 * the typed address, posts the form to Endpoints.profileUpdate and leaves saveStatus and
 * statusMessage for onPostExecute. The country, state and industry fields open one shared
 * pickerDialog filled by SectionListAdapter, and countries and states are fetched on first use and
 * cached. All four tasks share the progressDialog field and apply their results only while that
 * dialog is still showing.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.norlator.CircularImageView.CircularImageView;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;

import org.apache.commons.lang3.text.WordUtils;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileEdit extends Activity implements View.OnClickListener {
	/**
	 * True while the form is editable. The edit and cancel buttons set it, updateViewState forces
	 * it true for admin profiles, and saveProfile checks it to decide whether the agent title is
	 * read from its field.
	 */
	boolean editMode;
	/**
	 * Set false in onCreate; only a loaded profile whose enable_agent_title is "1" sets it true.
	 * It gates the agent title row in edit mode and the title text in read-only mode.
	 */
	boolean agentTitleEnabled;
	EditText firstNameField;
	EditText lastNameField;
	EditText agentTitleField;
	EditText companyField;
	EditText websiteField;
	EditText listingUrlField;
	EditText inviteCodeField;
	EditText emailField;
	EditText phoneField;
	EditText smsField;
	EditText addressField;
	EditText cityField;
	EditText countryField;
	EditText stateField;
	EditText zipField;
	EditText descriptionField;
	EditText categoryField;
	TextView companyNameText;
	TextView nameText;
	TextView agentTitleText;
	String firstName;
	String lastName;
	/**
	 * Starts empty so the length checks in updateViewState and in the header-height runnable have
	 * a value before a title is loaded.
	 */
	String agentTitle = "";
	ImageView backButton;
	/**
	 * Server message shown unchanged when a save comes back "duplicated".
	 */
	String statusMessage;
	/**
	 * These ids are sent with a save. They start from the loaded profile and are replaced by
	 * picker choices in SectionListAdapter.
	 */
	String categoryId;
	String countryId;
	String stateId;
	ImageView industryArrow;
	ImageView countryArrow;
	ImageView stateArrow;
	/**
	 * One dialog serves the industry, country and state pickers; each caller sets a new adapter on
	 * pickerList before showing it.
	 */
	Dialog pickerDialog;
	ListView pickerList;
	ActivityTracker apiClient;
	String email;
	String company;
	String phone;
	String sms;
	String address;
	String city;
	String state;
	String country;
	String zip;
	String website;
	String listingUrl;
	/**
	 * "1" shows the listing URL row in edit mode and turns on listing URL validation when saving.
	 */
	String showListing;
	String fullAddress;
	String description;
	String categoryName;
	/**
	 * "1" shows the invite code row in edit mode; saveProfile sends it back unchanged.
	 */
	String showInviteCode;
	String inviteCode;
	String vendorId;
	String officeId;
	/**
	 * saveProfile writes this on the background thread from the reply's status, and
	 * SaveProfileTask.onPostExecute reads it. "success" and "duplicated" are the two values it
	 * handles specially.
	 */
	String saveStatus;
	/**
	 * The profile's isfb flag; "1" keeps the email field unfocusable in edit mode.
	 */
	String fbLinked = "";
	/**
	 * Server flag that decides whether the company can be edited when Endpoints.defaultEnabled is
	 * false.
	 */
	String editable = "";
	EditText showAddressField;
	ImageView backgroundImage;
	ImageView officePicture;
	/**
	 * "1" selects the office or admin variant of the screen. Both values come from the launching
	 * intent and stay empty when it has no extras.
	 */
	String officeProfile = "";
	String adminProfile = "";
	TextView cancelButton;
	TextView editButton;
	TextView saveButton;
	RelativeLayout topBar;
	/**
	 * Shared by all four AsyncTasks. Each onPreExecute replaces it, and each onPostExecute acts
	 * only while it is still showing, so a user who cancels the wait dialog throws that result
	 * away.
	 */
	ProgressDialog progressDialog = null;
	CircularImageView profileImage;
	RelativeLayout businessView;
	RelativeLayout firstNameRow, lastNameRow, agentTitleRow, companyRow, websiteRow;
	RelativeLayout listingRow, inviteCodeRow, emailRow, phoneRow, smsRow, addressRow, cityRow;
	RelativeLayout countryRow, stateRow, zipRow, industryRow, descriptionRow, showAddressRow;
	/**
	 * Picker sources, each a list of maps with a "name" key; industries and countries also carry
	 * "id". List order matches the picker rows, offset by one for the header. states is cleared
	 * when a different country is picked.
	 */
	ArrayList<HashMap<String, String>> industries = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> states = new ArrayList<HashMap<String, String>>();
	/**
	 * Read from ResultsDatabase in onCreate; "0" blocks the edit button.
	 */
	String appStatus = "";

	private boolean isValidUrl(String url) {
		final Matcher matcher = Patterns.WEB_URL.matcher(url);
		boolean matched = matcher.matches();
		if (matched) {
			if (url.startsWith("http://") || url.startsWith("https://")) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Shows images already saved in the app's private files directory. An office profile reads
	 * officeid<officeId>.png and swaps the circular avatar for officePicture; every other profile
	 * reads id<vendorId>.png into the circular view. When a file is missing, the layout's default
	 * image stays.
	 */
	public void loadProfileImages() {
		SharedPreferences user = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

		String filename;
		if (officeProfile.equalsIgnoreCase("1")) {
			filename = "officeid" + officeId + ".png";
		} else {
			filename = "id" + vendorId + ".png";
		}
		Logger.logInfo("filename", filename);
		boolean fileExist = getFileStreamPath(filename).exists();
		if (fileExist) {
			Logger.logInfo("filename", "image exist");
			ImageStore is = new ImageStore();
			Bitmap bitmap = is.loadStoredImage(this, filename);
			if (officeProfile.equalsIgnoreCase("1")) {
				officePicture.setVisibility(View.VISIBLE);
				profileImage.setVisibility(View.GONE);
				officePicture.setImageBitmap(bitmap);
			} else {
				profileImage.setImageBitmap(bitmap);
			}
		}

		// The background is always looked up by vendorId, for office profiles as well.
		String filename2 = "id" + vendorId + "bg.png";
		Logger.logInfo("error", "" + filename2);
		boolean fileExist2 = getFileStreamPath(filename2).exists();

		if (fileExist2) {
			ImageStore is2 = new ImageStore();
			Bitmap bitmap2 = is2.loadStoredImage(this, filename2);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap2);
			backgroundImage.setBackgroundDrawable(bitmapDrawable);
		}
	}

	/**
	 * Copies the fields set by BusinessLoadTask into the form and the header. It must run after a
	 * successful load and before updateViewState, which reads fullAddress. fullAddress joins the
	 * non-empty address, city, state and country with ", " and leaves zip out. Example: address
	 * "A", city "B", state and country empty gives "A, B, ", which is trimmed to "A, B".
	 */
	public void populateFields() {
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);
		agentTitleField.setText(agentTitle);
		companyField.setText(company);
		websiteField.setText(website);
		listingUrlField.setText(listingUrl);
		inviteCodeField.setText(inviteCode);
		emailField.setText(email);
		phoneField.setText(phone);
		smsField.setText(sms);
		addressField.setText(address);
		cityField.setText(city);
		countryField.setText(country);
		stateField.setText(state);
		zipField.setText(zip);
		categoryField.setText(categoryName);
		descriptionField.setText(description);
		companyNameText.setText(company);
		nameText.setText(firstName + " " + lastName);
		agentTitleText.setText(agentTitle);
		fullAddress = "";
		if (address != null && address.length() > 0) {
			fullAddress += address + ", ";
		}
		if (city != null && city.length() > 0) {
			fullAddress += city + ", ";
		}
		if (state != null && state.length() > 0) {
			fullAddress += state + ", ";
		}
		if (country != null && country.length() > 0) {
			fullAddress += country;
		}

		// A trailing separator is left only when country is empty and an earlier part is not,
		// because country adds none.
		if (fullAddress.length() > 2
				&& fullAddress.substring(fullAddress.length() - 2, fullAddress.length()).equalsIgnoreCase(", ")) {
			fullAddress = fullAddress.substring(0, fullAddress.length() - 2);
		}
		showAddressField.setText(fullAddress);
	}

	/**
	 * Sets buttons, row visibility and focusability for one of three states: admin, edit mode or
	 * read-only. It reads strings filled by BusinessLoadTask and fullAddress from populateFields,
	 * so both must have run first. onClick calls it again each time editMode changes.
	 */
	public void updateViewState() {
		// Admin profiles open straight into a save-only form. editMode is forced true, back
		// replaces cancel, and of the rows set here only name and email are shown.
		if (adminProfile.equalsIgnoreCase("1")) {
			editMode = true;
			backButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			businessView.setVisibility(View.GONE);
			showAddressRow.setVisibility(View.GONE);
			firstNameRow.setVisibility(View.VISIBLE);
			lastNameRow.setVisibility(View.VISIBLE);
			companyRow.setVisibility(View.GONE);
			phoneRow.setVisibility(View.GONE);
			emailRow.setVisibility(View.VISIBLE);
			smsRow.setVisibility(View.GONE);
			addressRow.setVisibility(View.GONE);
			cityRow.setVisibility(View.GONE);
			countryRow.setVisibility(View.GONE);
			stateRow.setVisibility(View.GONE);
			zipRow.setVisibility(View.GONE);
			websiteRow.setVisibility(View.GONE);
			listingRow.setVisibility(View.GONE);
			inviteCodeRow.setVisibility(View.GONE);
			industryRow.setVisibility(View.GONE);
			descriptionRow.setVisibility(View.GONE);
			emailField.setFocusableInTouchMode(true);
			emailField.setFocusable(true);
			// Needs firstName to be loaded; puts the cursor after it.
			firstNameField.setSelection(firstName.length());
			return;
		}

		if (editMode) {
			backButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			businessView.setVisibility(View.GONE);
			showAddressRow.setVisibility(View.GONE);
			firstNameRow.setVisibility(View.VISIBLE);
			lastNameRow.setVisibility(View.VISIBLE);
			companyRow.setVisibility(View.VISIBLE);
			phoneRow.setVisibility(View.VISIBLE);
			emailRow.setVisibility(View.VISIBLE);
			if (officeProfile.equalsIgnoreCase("1")) {
				smsRow.setVisibility(View.GONE);
			} else {
				smsRow.setVisibility(View.VISIBLE);
			}
			addressRow.setVisibility(View.VISIBLE);

			cityRow.setVisibility(View.VISIBLE);
			countryRow.setVisibility(View.VISIBLE);
			stateRow.setVisibility(View.VISIBLE);
			zipRow.setVisibility(View.VISIBLE);
			websiteRow.setVisibility(View.VISIBLE);
			// showListing and showInviteCode come from the profile; "1" reveals the matching row.
			if (showListing.equalsIgnoreCase("1")) {
				listingRow.setVisibility(View.VISIBLE);
			} else {
				listingRow.setVisibility(View.GONE);
			}

			if (showInviteCode.equalsIgnoreCase("1")) {
				inviteCodeRow.setVisibility(View.VISIBLE);
			} else {
				inviteCodeRow.setVisibility(View.GONE);
			}

			industryRow.setVisibility(View.GONE);
			descriptionRow.setVisibility(View.VISIBLE);
			// Read-only mode turns focus off, so these fields need both calls here to accept touch
			// focus again.
			websiteField.setFocusableInTouchMode(true);
			websiteField.setFocusable(true);
			phoneField.setFocusableInTouchMode(true);
			phoneField.setFocusable(true);
			smsField.setFocusableInTouchMode(true);
			smsField.setFocusable(true);
			emailField.setFocusableInTouchMode(true);
			emailField.setFocusable(true);
			descriptionField.setFocusableInTouchMode(true);
			descriptionField.setFocusable(true);
			// Accounts whose isfb is "1" cannot change their email here.
			if (fbLinked.equalsIgnoreCase("1")) {
				emailField.setFocusable(false);
			}

			// Office profiles hide the personal name and description rows. This branch only ever
			// shows agentTitleRow; the read-only branch hides it again.
			if (officeProfile.equalsIgnoreCase("1")) {
				firstNameRow.setVisibility(View.GONE);
				lastNameRow.setVisibility(View.GONE);
				descriptionRow.setVisibility(View.GONE);
			} else {
				firstNameRow.setVisibility(View.VISIBLE);
				lastNameRow.setVisibility(View.VISIBLE);
				descriptionRow.setVisibility(View.VISIBLE);
				if (agentTitleEnabled) {
					agentTitleRow.setVisibility(View.VISIBLE);
				}
			}

			// When Endpoints.defaultEnabled is set, only office profiles may edit the company
			// name; otherwise the profile's editable flag decides.
			if (Endpoints.defaultEnabled) {
				if (officeProfile.equalsIgnoreCase("1")) {
					companyField.setFocusable(true);
				} else {
					companyField.setFocusable(false);
				}
			} else {
				if (editable.equalsIgnoreCase("1")) {
					companyField.setFocusable(true);
				} else {
					companyField.setFocusable(false);
				}
			}
		} else {
			// Read-only view: shows the header block and the combined address, hides the editing
			// rows, and shows contact rows only when they have content.
			backButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			businessView.setVisibility(View.VISIBLE);
			showAddressRow.setVisibility(View.VISIBLE);
			// The header title appears only when the feature is on and a title exists; nothing in
			// this method hides it again.
			if (agentTitleEnabled && agentTitle.length() > 0) {
				agentTitleText.setVisibility(View.VISIBLE);
			}
			firstNameRow.setVisibility(View.GONE);
			lastNameRow.setVisibility(View.GONE);
			agentTitleRow.setVisibility(View.GONE);
			companyRow.setVisibility(View.GONE);
			listingRow.setVisibility(View.GONE);
			inviteCodeRow.setVisibility(View.GONE);
			addressRow.setVisibility(View.GONE);
			smsRow.setVisibility(View.GONE);
			cityRow.setVisibility(View.GONE);
			countryRow.setVisibility(View.GONE);
			stateRow.setVisibility(View.GONE);
			zipRow.setVisibility(View.GONE);
			industryRow.setVisibility(View.GONE);
			descriptionRow.setVisibility(View.GONE);
			websiteField.setFocusable(false);
			phoneField.setFocusable(false);
			smsField.setFocusable(false);
			emailField.setFocusable(false);

			// Once laid out, grow the header when the company name or agent title wraps
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					int nameLines = companyNameText.getLineCount();
					int agentTitleLines = 0;
					if (agentTitle.length() > 0) {
						agentTitleLines = agentTitleText.getLineCount();
					}

					Logger.logInfo("company number of lines", nameLines + "");

					if (nameLines > 1 || agentTitleLines > 1) {
						// Height in dp is a base of 180, plus 20 per extra company line, plus 17
						// per title line, plus 10 more when there is any title line. Example: 2
						// company lines and 1 title line give 180 + 20 + 17 + 10 = 227 dp; 1
						// company line and 2 title lines give 180 + 0 + 34 + 10 = 224 dp.
						int heightValue = 180 + 20 * (nameLines - 1) + 17 * agentTitleLines + 10
								* Math.min(agentTitleLines, 1);
						// Converts the dp value to pixels for the screen's density.
						int pixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightValue,
								getResources().getDisplayMetrics());
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, pixels);
						// New params replace the old ones, so the BELOW rule that keeps
						// businessView under nameMain has to be added again.
						params.addRule(RelativeLayout.BELOW, R.id.nameMain);
						businessView.setLayoutParams(params);

						RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
								RelativeLayout.LayoutParams.MATCH_PARENT, pixels);
						// Gives the background image the same height so it still fills the grown
						// header.
						backgroundImage.setLayoutParams(params2);

					}
				}
			}, 200);

			// These length checks expect BusinessLoadTask to have filled phone, email and website.
			if (phone.length() > 0) {
				phoneRow.setVisibility(View.VISIBLE);
			} else {
				phoneRow.setVisibility(View.GONE);
			}

			if (email.length() > 0) {
				emailRow.setVisibility(View.VISIBLE);
			} else {
				emailRow.setVisibility(View.GONE);
			}

			if (website.length() > 0) {
				websiteRow.setVisibility(View.VISIBLE);
			} else {
				websiteRow.setVisibility(View.GONE);
			}

			if (fullAddress.length() > 0) {
				showAddressRow.setVisibility(View.VISIBLE);
			} else {
				showAddressRow.setVisibility(View.GONE);
			}

			// In read-only mode, only plain personal profiles (both flags "0") show a description,
			// and only when populateFields put text in it.
			if (adminProfile.equalsIgnoreCase("0") && officeProfile.equalsIgnoreCase("0")) {
				if (descriptionField.getEditableText().toString().length() > 0) {
					descriptionRow.setVisibility(View.VISIBLE);

					descriptionField.setFocusable(false);
				}
			}
		}
	}

	/**
	 * Besides closing the soft keyboard, trims the name, company and city fields and upper-cases
	 * the first letter of each whitespace-separated word with WordUtils.capitalize, leaving the
	 * other letters as typed. "new york" becomes "New York", and "NEW york" becomes "NEW York".
	 * onClick runs this before handling any click, so a save always sends the normalised text.
	 */
	public void hideKeyboard() {
		String company = WordUtils.capitalize(companyField.getEditableText().toString().trim());
		companyField.setText(company);

		String firstName = WordUtils.capitalize(firstNameField.getEditableText().toString().trim());
		firstNameField.setText(firstName);

		String lastName = WordUtils.capitalize(lastNameField.getEditableText().toString().trim());
		lastNameField.setText(lastName);

		String city = WordUtils.capitalize(cityField.getEditableText().toString().trim());
		cityField.setText(city);

		// The fields all sit in the activity's window and share one token, so the keyboard closes
		// whichever field has focus, including fields not listed here.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(companyField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(websiteField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(listingUrlField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(inviteCodeField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(smsField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(cityField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(zipField.getWindowToken(), 0);
	}

	/**
	 * Blocking network work, called only from SaveProfileTask.doInBackground. It geocodes the
	 * typed address, posts the whole form to Endpoints.profileUpdate and stores the reply's status
	 * and message in saveStatus and statusMessage. Checked exceptions are caught and printed;
	 * after a failed request or an unreadable reply, both fields keep their earlier values, and
	 * onPostExecute reports those.
	 */
	public void saveProfile() {
		HttpClient httpClient = HttpClientFactory.createClient();

		HttpPost httpPost = new HttpPost(Endpoints.profileUpdate);
		try {
			String latitude = "";
			String longitude = "";
			// This local address hides the field and, unlike fullAddress, includes zip; it is used
			// only for geocoding. Example: address "A", zip "9" and the rest empty gives "A, 9".
			String address = "";

			if (addressField.getEditableText().toString().trim().length() > 0) {
				address += addressField.getEditableText().toString().trim() + ", ";
			}

			if (cityField.getEditableText().toString().trim().length() > 0) {
				address += cityField.getEditableText().toString().trim() + ", ";
			}

			if (stateField.getEditableText().toString().trim().length() > 0) {
				address += stateField.getEditableText().toString().trim() + ", ";
			}

			if (countryField.getEditableText().toString().trim().length() > 0) {
				address += countryField.getEditableText().toString().trim() + ", ";
			}

			if (zipField.getEditableText().toString().trim().length() > 0) {
				address += zipField.getEditableText().toString().trim();
			}

			// A trailing ", " can remain only when zip is empty, since zip adds no separator.
			if (address.length() > 2
					&& address.substring(address.length() - 2, address.length()).equalsIgnoreCase(", ")) {
				address = address.substring(0, address.length() - 2);
			}

			Logger.logInfo("address", address);

			// getFromLocationName may block on a lookup, so this must stay on the background
			// thread.
			Geocoder coder = new Geocoder(ProfileEdit.this);
			List<Address> addressList = null;
			try {
				// Uses only the first match. With no match, latitude and longitude stay empty
				// strings; an IOException sends "0.00000" for both instead.
				addressList = coder.getFromLocationName(address, 1);
				if (addressList != null && addressList.size() > 0) {
					latitude = String.valueOf(addressList.get(0).getLatitude());
					longitude = String.valueOf(addressList.get(0).getLongitude());
				}

			} catch (IOException e) {
				e.printStackTrace();
				latitude = "0.00000";
				longitude = "0.00000";
			}

			String agent_title = "";
			// The agent title field is read only when it could have been shown and edited. Office,
			// admin and read-only saves send back the loaded title unchanged.
			if (editMode && !officeProfile.equalsIgnoreCase("1") && !adminProfile.equalsIgnoreCase("1")) {
				agent_title = agentTitleField.getEditableText().toString().trim();
			} else {
				agent_title = agentTitle;
			}

			// The 2 is only an initial capacity; the list grows to hold every pair.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			SharedPreferences user = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			nameValuePairs.add(new BasicNameValuePair("id", vendorId));//id
			nameValuePairs.add(new BasicNameValuePair("office_id", officeId));

			nameValuePairs.add(new BasicNameValuePair("firstname", firstNameField.getText().toString().trim()));//fname

			nameValuePairs.add(new BasicNameValuePair("lastname", lastNameField.getEditableText().toString().trim()));//lname
			nameValuePairs.add(new BasicNameValuePair("email", emailField.getText().toString().trim()));//email
			nameValuePairs.add(new BasicNameValuePair("Company", companyField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Phone", phoneField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("sms", smsField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Address", addressField.getText().toString().trim()));//address
			nameValuePairs.add(new BasicNameValuePair("City", cityField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Zip", zipField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Country", countryField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("State", stateField.getText().toString().trim()));
			// country_id and state_id come from the loaded profile or the last picker choice; a
			// picked state_id is a row index (see SectionListAdapter).
			nameValuePairs.add(new BasicNameValuePair("country_id", countryId));
			nameValuePairs.add(new BasicNameValuePair("state_id", stateId));
			nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
			nameValuePairs.add(new BasicNameValuePair("longitude", longitude));

			nameValuePairs.add(new BasicNameValuePair("Website", websiteField.getText().toString().trim()));//website
			nameValuePairs.add(new BasicNameValuePair("category", categoryField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("category_id", categoryId));//category_id

			nameValuePairs.add(new BasicNameValuePair("description", descriptionField.getText().toString().trim()));

			nameValuePairs.add(new BasicNameValuePair("office_profile", officeProfile));
			nameValuePairs.add(new BasicNameValuePair("title", agent_title));

			nameValuePairs.add(new BasicNameValuePair("Listing", listingUrlField.getEditableText().toString().trim()));
			// Sent as "1" on every save, whatever the profile type.
			nameValuePairs.add(new BasicNameValuePair("agentProfile", "1"));

			// show_invite_code is echoed from the loaded profile; nothing on this screen changes
			// it.
			nameValuePairs.add(new BasicNameValuePair("show_invite_code", showInviteCode));
			nameValuePairs.add(new BasicNameValuePair("invite_code", inviteCodeField.getText().toString().trim()));

			Logger.logInfo("nameValuePairs", "" + nameValuePairs);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);
			// The reply body is read through apiClient and expected to be a JSON object with
			// string status and message keys.
			String responseFromServer = apiClient.readStream(response.getEntity().getContent()).toString();
			Logger.logInfo("save res", "" + responseFromServer);
			JSONObject jObj = null;
			try {
				// An empty reply leaves saveStatus unchanged. A missing message key throws after
				// status has already been stored, so saveStatus is set while statusMessage keeps
				// its earlier value.
				if (responseFromServer != null && responseFromServer.length() > 0) {
					jObj = new JSONObject(responseFromServer);
					saveStatus = jObj.getString("status").toString().trim();
					statusMessage = jObj.getString("message");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only BusinessLoadTask fills industries, so there is no server fallback: with an empty list
	 * the dialog shows just the header and Cancel. pickerType 1 makes a row tap write
	 * categoryField and categoryId.
	 */
	public void showIndustryPicker() {
		SectionListAdapter adapter = new SectionListAdapter();
		adapter.addSection("Select Industry", " ");
		for (int i = 0; i < industries.size(); i++) {
			adapter.addItem(industries.get(i).get("name"));
		}
		adapter.addItem("Cancel");
		adapter.pickerType = 1;
		pickerList.setAdapter(adapter);
		pickerList.setDivider(null);
		pickerList.setDividerHeight(0);
		pickerDialog.show();
	}

	/**
	 * Uses the cached countries when there are any. Otherwise CountryLoadTask fetches them and
	 * opens the same picker in its onPostExecute, so one tap shows the dialog either way.
	 */
	public void showCountryPicker() {
		if (countries.size() > 0) {
			SectionListAdapter adapter = new SectionListAdapter();
			adapter.addSection("Select Country", " ");
			for (int i = 0; i < countries.size(); i++) {
				adapter.addItem(countries.get(i).get("name"));
			}
			adapter.addItem("Cancel");
			adapter.pickerType = 3;
			pickerList.setAdapter(adapter);
			pickerList.setDivider(null);
			pickerList.setDividerHeight(0);
			pickerDialog.show();
		} else {
			new CountryLoadTask().execute();
		}
	}

	/**
	 * States depend on the country, so an empty country field stops here with an alert. Cached
	 * states are reused until a different country is picked, which clears them; otherwise
	 * StateLoadTask fetches states for countryId and opens the picker.
	 */
	public void showStatePicker() {
		if (countryField.getEditableText().toString().trim().length() == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
					"Select country first.").setNeutralButton("Ok", null).show();
			return;
		}
		if (states.size() > 0) {
			SectionListAdapter adapter = new SectionListAdapter();
			adapter.addSection("Select State", " ");
			for (int i = 0; i < states.size(); i++) {
				adapter.addItem(states.get(i).get("name"));
			}
			adapter.addItem("Cancel");
			adapter.pickerType = 4;
			pickerList.setAdapter(adapter);
			pickerList.setDivider(null);
			pickerList.setDividerHeight(0);
			pickerDialog.show();
		} else {
			new StateLoadTask().execute();
		}
	}

	/**
	 * Single handler for the toolbar buttons and for the country, state and category fields.
	 * hideKeyboard runs first on every click, which also capitalises the name, company and city.
	 */
	@Override
	public void onClick(View v) {
		hideKeyboard();
		Boolean profileCanBeSaved = false;

		switch (v.getId()) {
		case R.id.back:
			// Back always returns RESULT_CANCELED; a successful save does the same and sets the
			// refresh preference as well.
			Intent returnIntent = new Intent();
			setResult(RESULT_CANCELED, returnIntent);
			finish();
			break;
		case R.id.profileVendorEdit:
			// appStatus "0" from ResultsDatabase blocks edit mode; null or any other value allows
			// it.
			if (appStatus != null && appStatus.equalsIgnoreCase("0")) {
				AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
						"Login to Homebase to Update Your Profile.").setNeutralButton("Ok", null).show();
				return;
			}
			editMode = true;
			updateViewState();
			break;
		case R.id.profileVendorSave:
			// Nothing happens when isOnlineOrAlert returns false.
			if (apiClient.isOnlineOrAlert()) {
				// Email is required for every profile type.
				if (emailField.getEditableText().toString().trim().length() == 0) {
					AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
							"Please enter email.").setNeutralButton("Ok", null).show();
					return;
				}

				profileCanBeSaved = false;
				SharedPreferences user = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
				// The is_clientlinkt_app preference adds stricter rules. Checks run in order and
				// only the first failure is shown. Example: invite code "abc12" has length 5 and
				// fails the six-character minimum; the 20-character maximum comes from the invite
				// code watcher, which truncates longer input.
				Boolean isClientlinkt = user.getString("is_clientlinkt_app", "").equalsIgnoreCase("1");
				if (isClientlinkt) {
					String inviteCode = inviteCodeField.getEditableText().toString().trim();
					if (firstNameField.getEditableText().toString().trim().length() == 0
							|| lastNameField.getEditableText().toString().trim().length() == 0) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Please enter your name.").setNeutralButton("Ok", null).show();
					} else if (inviteCode.length() == 0) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Please enter your invite code.").setNeutralButton("Ok", null).show();
					} else if (inviteCode.length() < 6) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Invite code must between 6 - 20 characters.").setNeutralButton("Ok", null).show();
					} else if (inviteCode.contains(" ")) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Invite code must not contain space.").setNeutralButton("Ok", null).show();
					} else if (phoneField.getEditableText().toString().trim().length() == 0) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Please enter your phone.").setNeutralButton("Ok", null).show();
					} else if (smsField.getEditableText().toString().trim().length() == 0) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Please enter your cell.").setNeutralButton("Ok", null).show();
					} else if (addressField.getEditableText().toString().trim().length() == 0
							|| cityField.getEditableText().toString().trim().length() == 0
							|| countryField.getEditableText().toString().trim().length() == 0
							|| stateField.getEditableText().toString().trim().length() == 0
							|| zipField.getEditableText().toString().trim().length() == 0) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Please enter your full address, including city, country, state and postal.")
								.setNeutralButton("Ok", null).show();
					} else {
						profileCanBeSaved = true;
					}
				} else {
					profileCanBeSaved = true;
				}

				// The listing URL is checked only for non-admin profiles with show_listing "1" and
				// a non-empty URL; an empty URL is accepted.
				if (profileCanBeSaved) {
					if (!adminProfile.equalsIgnoreCase("1") && showListing.equalsIgnoreCase("1")
							&& listingUrlField.getEditableText().toString().trim().length() > 0
							&& !isValidUrl(listingUrlField.getEditableText().toString().trim())) {
						AlertDialog alertDialog = new AlertDialog.Builder(ProfileEdit.this).setTitle("").setMessage(
								"Make sure the Listings URL is valid and starts with http:// or https://.")
								.setNeutralButton("Ok", null).show();
					} else {
						new SaveProfileTask().execute();

					}
				}
			}
			break;
		case R.id.profileVendorCancel:
			// Cancel only switches back to read-only; typed changes stay in the fields and are not
			// reloaded from the profile.
			editMode = false;
			updateViewState();
			break;
		// These ids belong to EditTexts that act as buttons; onCreate registers this activity as
		// their click listener.
		case R.id.stateProfileVendor:
			showStatePicker();
			break;
		case R.id.countryProfileVendor:
			showCountryPicker();
			break;
		case R.id.categoryProfileVendor:
			showIndustryPicker();
			break;
		}
	}

	/**
	 * Order matters: intent extras are read before the profile flags are tested, and views are
	 * bound before loadProfileImages and BusinessLoadTask use them. The picker dialog and text
	 * watchers are set up after the task starts, but AsyncTask delivers onPostExecute on the main
	 * thread after onCreate returns, so they are ready by then.
	 */
	@Override
	public void onCreate(Bundle savedInstancestate) {
		super.onCreate(savedInstancestate);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.profile_edit);

		apiClient = new ActivityTracker(this);
		apiClient.runGarbageCollection();

		// Without extras, officeProfile and adminProfile keep their empty defaults, and vendorId
		// and officeId stay null.
		Bundle extra = getIntent().getExtras();
		if (extra != null) {
			vendorId = extra.getString("vendor_id");
			officeId = extra.getString("office_id");
			officeProfile = extra.getString("officeProfile");
			adminProfile = extra.getString("adminProfile");
		}

		Logger.logInfo("error", "vendor_id " + vendorId + ", office_id " + officeId + ", officeProfile "
				+ officeProfile + ", adminProfile " + adminProfile);

		editButton = (TextView) findViewById(R.id.profileVendorEdit);
		saveButton = (TextView) findViewById(R.id.profileVendorSave);
		cancelButton = (TextView) findViewById(R.id.profileVendorCancel);
		backButton = (ImageView) findViewById(R.id.back);
		backgroundImage = (ImageView) findViewById(R.id.bgImage);
		officePicture = (ImageView) findViewById(R.id.officepicture);
		industryArrow = (ImageView) findViewById(R.id.industryArrow);
		countryArrow = (ImageView) findViewById(R.id.countryArrow);
		stateArrow = (ImageView) findViewById(R.id.stateArrow);

		// Tints the three picker arrows grey over their existing pixels.
		industryArrow.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);
		countryArrow.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);
		stateArrow.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);

		editButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		firstNameField = (EditText) findViewById(R.id.firstNameProfileVendor);
		lastNameField = (EditText) findViewById(R.id.LastNameProfileVendor);
		agentTitleField = (EditText) findViewById(R.id.AgentTitleProfileVendor);
		companyField = (EditText) findViewById(R.id.CompanyProfileVendor);
		websiteField = (EditText) findViewById(R.id.websiteProfileVendor);
		listingUrlField = (EditText) findViewById(R.id.listingProfileVendor);
		inviteCodeField = (EditText) findViewById(R.id.inviteCodeProfileVendor);
		emailField = (EditText) findViewById(R.id.EmailProfileVendor);
		phoneField = (EditText) findViewById(R.id.phoneProfileVendor);
		smsField = (EditText) findViewById(R.id.smsProfileVendor);
		addressField = (EditText) findViewById(R.id.addressProfileVendor);
		cityField = (EditText) findViewById(R.id.cityProfileVendor);
		countryField = (EditText) findViewById(R.id.countryProfileVendor);
		stateField = (EditText) findViewById(R.id.stateProfileVendor);
		zipField = (EditText) findViewById(R.id.zipProfileVendor);
		categoryField = (EditText) findViewById(R.id.categoryProfileVendor);
		descriptionField = (EditText) findViewById(R.id.descriptionField);
		showAddressField = (EditText) findViewById(R.id.showaddressProfileVendor);

		countryField.setOnClickListener(this);
		stateField.setOnClickListener(this);
		categoryField.setOnClickListener(this);

		companyNameText = (TextView) findViewById(R.id.companyNameText);
		nameText = (TextView) findViewById(R.id.nameAText);
		agentTitleText = (TextView) findViewById(R.id.agentTitleText);

		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		businessView = (RelativeLayout) findViewById(R.id.businessView);
		firstNameRow = (RelativeLayout) findViewById(R.id.firstnameMain);
		lastNameRow = (RelativeLayout) findViewById(R.id.lastnameMain);
		agentTitleRow = (RelativeLayout) findViewById(R.id.agenttitleMain);
		companyRow = (RelativeLayout) findViewById(R.id.companyMain);
		websiteRow = (RelativeLayout) findViewById(R.id.websiteMain);
		listingRow = (RelativeLayout) findViewById(R.id.listingMain);
		inviteCodeRow = (RelativeLayout) findViewById(R.id.inviteCodeMain);
		emailRow = (RelativeLayout) findViewById(R.id.emailMain);
		phoneRow = (RelativeLayout) findViewById(R.id.phoneMain);
		smsRow = (RelativeLayout) findViewById(R.id.smsMain);
		addressRow = (RelativeLayout) findViewById(R.id.addressMain);
		cityRow = (RelativeLayout) findViewById(R.id.cityMain);
		countryRow = (RelativeLayout) findViewById(R.id.countryMain);
		stateRow = (RelativeLayout) findViewById(R.id.stateMain);
		zipRow = (RelativeLayout) findViewById(R.id.zipMain);
		industryRow = (RelativeLayout) findViewById(R.id.industryMain);
		descriptionRow = (RelativeLayout) findViewById(R.id.descriptionMainn);
		showAddressRow = (RelativeLayout) findViewById(R.id.showaddressMain);

		// The screen opens read-only; agentTitleEnabled can turn true only once the profile loads.
		editMode = false;
		agentTitleEnabled = false;

		// The last visible field gets a Done action: email for admins, zip for office profiles.
		if (adminProfile.equalsIgnoreCase("1")) {
			emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		if (officeProfile.equalsIgnoreCase("1")) {
			zipField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		profileImage = (CircularImageView) findViewById(R.id.menImage);

		// The top bar colour comes from the primary_color preference and is parsed as a colour
		// string.
		SharedPreferences user = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String topBarColor = user.getString("primary_color", "");

		topBar.setBackgroundColor(Color.parseColor(topBarColor));

		// Cached images show before the profile request finishes.
		loadProfileImages();

		apiClient.runGarbageCollection();
		// With no connection the profile is never loaded and updateViewState never runs, so the
		// layout's default visibility stays.
		if (apiClient.isOnlineOrAlert()) {
			new BusinessLoadTask().execute();
		}

		phoneField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Reformats the phone field after every edit. The SIM's country ISO code is the
				// default region for parsing. A number the phone library accepts as valid is
				// rewritten in national format; a number that fails parsing or is not valid falls
				// back to the manual mask below.
				if (phoneField.getEditableText().toString().trim().length() > 0) {
					String original_phone = phoneField.getEditableText().toString().trim();
					String numberOnly = original_phone.replaceAll("[^0-9]", "");
					// Decided before any formatting: more than 10 digits means the mask is dropped
					// and the raw digits are kept.
					boolean match = numberOnly.length() > 10;

					Logger.logInfo("phone number", original_phone + " number only " + numberOnly);
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String countryCode = telephonyManager.getSimCountryIso().toUpperCase();
					Logger.logInfo("country code", countryCode);
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

					Phonenumber.PhoneNumber numberProto;
					Boolean isValid = false;
					String result = numberOnly;
					try {
						numberProto = phoneUtil.parse(numberOnly, countryCode);
						isValid = phoneUtil.isValidNumber(numberProto);
						if (isValid) {
							result = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
						}

					} catch (NumberParseException e) {
						Logger.logInfo("PhoneNumberUtil", "NumberParseException was thrown: " + e.toString());
					}

					// Fall back to a "(xxx) xxx-xxxx" style mask, or raw digits when too long
					if (!isValid) {
						// Example: the digits 5551234 become "(5551234", then "(555) 1234", then
						// "(555) 123-4"; the ten digits 5551234567 give "(555) 123-4567".
						if (result.length() > 0) {
							result = "(" + result;
						}

						if (result.length() > 4) {
							result = result.substring(0, 4) + ") " + result.substring(4, result.length());
						}

						if (result.length() > 9) {
							result = result.substring(0, 9) + "-" + result.substring(9, result.length());
						}

						if (match) {
							result = numberOnly;
						}
					}

					Logger.logInfo("format phone number", result);
					// setText fires this watcher again. On that pass the digits are the same, so
					// the result equals the text and no further setText happens, which ends the
					// recursion. setSelection puts the cursor back at the end.
					if (!original_phone.equalsIgnoreCase(result)) {
						phoneField.setText(result);
						phoneField.setSelection(result.length());
					}
				}
			}
		});

		smsField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Same steps and example as the phone watcher, applied to the cell field.
				if (smsField.getEditableText().toString().trim().length() > 0) {
					String original_phone = smsField.getEditableText().toString().trim();
					String numberOnly = original_phone.replaceAll("[^0-9]", "");
					boolean match = numberOnly.length() > 10;

					Logger.logInfo("phone number", original_phone + " number only " + numberOnly);
					TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					String countryCode = telephonyManager.getSimCountryIso().toUpperCase();
					Logger.logInfo("country code", countryCode);
					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();

					Phonenumber.PhoneNumber numberProto;
					Boolean isValid = false;
					String result = numberOnly;
					try {
						numberProto = phoneUtil.parse(numberOnly, countryCode);
						isValid = phoneUtil.isValidNumber(numberProto);
						if (isValid) {
							result = phoneUtil.format(numberProto, PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
						}

					} catch (NumberParseException e) {
						Logger.logInfo("PhoneNumberUtil", "NumberParseException was thrown: " + e.toString());
					}

					if (!isValid) {
						if (result.length() > 0) {
							result = "(" + result;
						}

						if (result.length() > 4) {
							result = result.substring(0, 4) + ") " + result.substring(4, result.length());
						}

						if (result.length() > 9) {
							result = result.substring(0, 9) + "-" + result.substring(9, result.length());
						}

						if (match) {
							result = numberOnly;
						}
					}

					Logger.logInfo("format phone number", result);
					if (!original_phone.equalsIgnoreCase(result)) {
						smsField.setText(result);
						smsField.setSelection(result.length());
					}
				}
			}
		});

		inviteCodeField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Caps the invite code at 20 characters after each edit. Example: pasting 25
				// characters keeps the first 20, and the setText fires this watcher again, which
				// then sees 20 and stops. The trimmed text is used, so spaces at either end are
				// dropped when it truncates.
				if (inviteCodeField.getEditableText().toString().trim().length() > 20) {
					String original_invite_code = inviteCodeField.getEditableText().toString().trim();
					original_invite_code = original_invite_code.substring(0, Math.min(original_invite_code.length(), 20));
					inviteCodeField.setText(original_invite_code);
					inviteCodeField.setSelection(original_invite_code.length());
				}
			}
		});

		// Built once and reused by every picker; tapping outside closes it without a choice.
		pickerDialog = new Dialog(this);
		pickerDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		pickerDialog.setContentView(R.layout.multi_section_dialog);
		pickerDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		pickerDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		pickerDialog.setCanceledOnTouchOutside(true);
		pickerList = (ListView) pickerDialog.findViewById(R.id.listItems);

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
		String user_id = settings.getString("user_id", "");
		String account_id = settings.getString("id", "");
		apiClient.trackUserActivity(user_id, account_id, "app_general", "Edit Profile Screen", "");
		ResultsDatabase database = ResultsDatabase.getInstance();
		// Loaded last in onCreate, but always before onClick can run, since clicks are handled
		// only after onCreate returns.
		appStatus = database.getProfileEditable(Endpoints.appId);
	}

	/**
	 * Fetches the profile from Endpoints.profileView on a background thread, filling the
	 * activity's String fields and the industries list there. onPostExecute then fills and lays
	 * out the screen, or shows an error alert when businessStatus is not "1".
	 */
	class BusinessLoadTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Stays empty when the request fails or no status is parsed, which leads to the error
		 * alert.
		 */
		String businessStatus = "";

		@Override
		protected Void doInBackground(Void... params) {
			SharedPreferences user = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
			HttpClient httpClient = HttpClientFactory.createClient();

			HttpPost httpPost = new HttpPost(Endpoints.profileView);

			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("view_office", officeProfile));
				// app_id and accountType come from stored preferences.
				nameValuePairs.add(new BasicNameValuePair("app_id", user.getString("app_id", "")));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("office_id", officeId));
				nameValuePairs.add(new BasicNameValuePair("accountType", user.getString("account_type", "")));

				Logger.logInfo("nameValuePairs", "" + nameValuePairs);

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpClient.execute(httpPost);
				String responseFromServer = apiClient.readStream(response.getEntity().getContent()).toString();
				Logger.logInfo("ResponserFromServer==", "" + responseFromServer);
				JSONObject jObj = null;
				try {
					if (responseFromServer != null && responseFromServer.length() > 0) {

						jObj = new JSONObject(responseFromServer);
						Logger.logInfo("JsonObj==", "" + jObj);
						// The top-level status is read as a string and parsed again, so it must
						// hold a JSON object, or its string form, with its own status key. Only
						// "1" goes on to read the vendor record.
						String status = jObj.getString("status");
						JSONObject jObj2 = new JSONObject(status);
						businessStatus = jObj2.getString("status");
						if (businessStatus.equalsIgnoreCase("0")) {
							return null;
						} else if (businessStatus.equalsIgnoreCase("1")) {
							// Every key is read with getString, so a missing key throws and
							// parsing stops there; fields read before it keep their new values.
							JSONObject vendorObj = jObj.getJSONObject("vendor");

							firstName = vendorObj.getString("firstname");
							lastName = vendorObj.getString("lastname");
							email = vendorObj.getString("email");
							company = vendorObj.getString("Company");
							phone = vendorObj.getString("Phone");
							sms = vendorObj.getString("sms");
							address = vendorObj.getString("Address");
							city = vendorObj.getString("City");
							state = vendorObj.getString("State");
							country = vendorObj.getString("Country");
							website = vendorObj.getString("Website");
							listingUrl = vendorObj.getString("listing_url");
							showListing = vendorObj.getString("show_listing");
							showInviteCode = vendorObj.getString("show_invite_code");
							inviteCode = vendorObj.getString("invite_code");
							description = vendorObj.getString("description");
							zip = vendorObj.getString("Zip");
							fbLinked = vendorObj.getString("isfb");
							categoryName = vendorObj.getString("category_name");
							categoryId = vendorObj.getString("category_id");
							countryId = vendorObj.getString("CountryNo");
							stateId = vendorObj.getString("StateNo");
							editable = vendorObj.getString("editable");

							JSONArray categories = jObj.getJSONArray("categories");
							// Each category becomes a map. An empty id or name is left out of its
							// map, so a later get on that key returns null.
							for (int i = 0; i < categories.length(); i++) {
								HashMap<String, String> category = new HashMap<String, String>();
								JSONObject companyObj = categories.getJSONObject(i);
								String categoryId = companyObj.getString("id");
								if (categoryId != null && categoryId.length() > 0) {
									category.put("id", categoryId);
								}

								String categoryName = companyObj.getString("name");
								if (categoryName != null & categoryName.length() > 0) {
									category.put("name", categoryName);
								}
								industries.add(category);
							}

							// The title and its flag are read after the categories, so a failure
							// in the categories leaves agentTitle and agentTitleEnabled unchanged.
							agentTitle = vendorObj.getString("title");
							String isAgentTitleEnabled = vendorObj.getString("enable_agent_title");
							if (isAgentTitleEnabled.equalsIgnoreCase("1")) {
								agentTitleEnabled = true;
							}
						}

					}
				} catch (JSONException e) {
					e.printStackTrace();

				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * The dialog is cancelable; if the user dismisses it, onPostExecute skips filling the
		 * screen.
		 */
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProfileEdit.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {

					// populateFields must run before updateViewState, which reads fullAddress and
					// the loaded strings.
					if (businessStatus.equalsIgnoreCase("1")) {
						runOnUiThread(new Runnable() {

							@Override
							public void run() {

								populateFields();
								updateViewState();
							}
						});
					} else {
						AlertDialog.Builder b = new AlertDialog.Builder(ProfileEdit.this);
						b.setMessage("Can't get business data, please try again");
						b.setCancelable(true);
						b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						b.create().show();
					}
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(unused);
		}
	}

	/**
	 * Backs the picker list with one flat items list in which each section header is a placeholder
	 * "Separator" entry whose position is kept in separatorPositions. Every caller adds one
	 * section first and "Cancel" last, so for n choices the rows are: header at 0, choices at 1 to
	 * n, and Cancel at n + 1. A choice at position p maps to index p - 1 of its source list.
	 * pickerType selects which field a tap writes.
	 */
	class SectionListAdapter extends BaseAdapter {
		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();
		private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();
		public int pickerType;

		public void addItem(String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		/**
		 * Records the header's position as the index just added, e.g. 0 when called on an empty
		 * adapter.
		 */
		public void addSection(String header, String subheader) {
			items.add("Separator");
			headers.add(header);
			subheaders.add(subheader);
			separatorPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// 1 marks a header row and 0 a choice, matching the two types reported by
			// getViewTypeCount.
			return separatorPositions.contains(position) ? 1 : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (getItemViewType(position)) {
			case 0:
				convertView = inflater.inflate(R.layout.section_item, null);
				final TextView itemText = (TextView) convertView.findViewById(R.id.item);
				itemText.setText(items.get(position));
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Skips position 0 and the last row (Cancel); every tap, Cancel included,
						// closes the dialog. Example: with 3 industries the adapter holds 5 rows;
						// tapping position 2 picks industries.get(1), while tapping 4 only
						// dismisses.
						if (position > 0 && position < items.size() - 1) {
							Logger.logInfo("tag=", "" + pickerType);
							if (pickerType == 1) {
								categoryField.setText(itemText.getText().toString().trim());
								categoryId = industries.get(position - 1).get("id");
								Logger.logInfo("selectIndustry=", "" + categoryId);
							} else if (pickerType == 3) {
								// Picking a different country empties the state field, sets
								// stateId to "0" and clears the cached states, so the next state
								// picker fetches for the new country. Picking the same country
								// again keeps them.
								String oldCountryId = countryId;
								countryField.setText(itemText.getText().toString().trim());
								countryId = countries.get(position - 1).get("id");
								if (!countryId.equalsIgnoreCase(oldCountryId)) {
									stateField.setText("");
									stateId = "0";
									states.clear();
								}
								Logger.logInfo("selectCountry=", "" + countryId);
							} else if (pickerType == 4) {
								stateField.setText(itemText.getText().toString().trim());
								// State entries carry only a name, so the stored stateId is the
								// picked row's zero-based index in states.
								stateId = Integer.toString(position - 1);
								Logger.logInfo("selectState=", "" + stateId);
							}
						}
						pickerDialog.dismiss();
					}
				});
				break;
			case 1:
				convertView = inflater.inflate(R.layout.section_header, null);
				TextView header = (TextView) convertView.findViewById(R.id.header);
				TextView subheader = (TextView) convertView.findViewById(R.id.subheader);
				// Header rows always read the first section's texts, which works because only one
				// section is ever added. A blank subheader hides its view, and every caller passes
				// " ".
				if (subheaders.get(0).trim().length() == 0) {
					subheader.setVisibility(View.GONE);
				}
				header.setText(headers.get(0));
			}
			return convertView;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
	}

	/**
	 * Runs saveProfile off the main thread and reports saveStatus on the main thread. "success"
	 * updates preferences and finishes after OK; "duplicated" shows the server's message; any
	 * other value, including one left by a failed request, shows a generic retry message.
	 */
	class SaveProfileTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected Void doInBackground(Void... params) {
			saveProfile();
			return null;
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProfileEdit.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					AlertDialog alert;
					if ("success".equalsIgnoreCase(saveStatus)) {
						SharedPreferences user = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
						SharedPreferences.Editor editor = user.edit();

						// The cached name, first name and email are updated only when the
						// logged-in user saved their own personal profile; "refresh" is set to "1"
						// after every successful save.
						if (user.getString("user_id", "").equalsIgnoreCase(vendorId) && officeProfile.equalsIgnoreCase("0")) {
							Logger.logInfo("error", "update user_email");
							String newFullname = firstNameField.getEditableText().toString().trim() + " "
									+ lastNameField.getEditableText().toString().trim();
							editor.putString("fullname", newFullname);
							editor.putString("firstname", firstNameField.getEditableText().toString().trim());
							editor.putString("user_email", emailField.getEditableText().toString().trim());
						}
						editor.putString("refresh", "1");
						editor.commit();

						alert = new AlertDialog.Builder(ProfileEdit.this).create();
						alert.setTitle("");
						alert.setMessage("Updated Successfully");
						final AlertDialog f = alert;
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								f.dismiss();
								Intent returnIntent = new Intent();
								// Finishes with RESULT_CANCELED even on success, the same code the
								// back button returns.
								setResult(RESULT_CANCELED, returnIntent);
								finish();
							}
						});
					} else if ("duplicated".equalsIgnoreCase(saveStatus)) {
						alert = new AlertDialog.Builder(ProfileEdit.this).create();
						alert.setTitle("");
						alert.setMessage(statusMessage);
						final AlertDialog f = alert;
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								f.dismiss();
							}
						});
					} else {
						alert = new AlertDialog.Builder(ProfileEdit.this).create();
						alert.setTitle("");
						alert.setMessage("Profile was not updated. Please try again.");
						final AlertDialog f = alert;
						alert.setButton("OK", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								f.dismiss();
							}
						});
					}
					alert.show();
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(unused);
		}
	}

	/**
	 * Posts an empty form to Endpoints.listCountry. On the main thread it parses the reply into
	 * countries and opens the country picker the same way showCountryPicker does. A reply whose
	 * status is not "1" shows an alert; an empty reply or bad JSON shows nothing.
	 */
	class CountryLoadTask extends AsyncTask<Void, Void, Void> {
		String countryResponse = "";

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpClient = HttpClientFactory.createClient();

			HttpPost httpPost = new HttpPost(Endpoints.listCountry);
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpClient.execute(httpPost);
				countryResponse = apiClient.readStream(response.getEntity().getContent()).toString();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProfileEdit.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						// Countries are appended, not replaced; the list is empty whenever this
						// task runs, because showCountryPicker starts it only in that case.
						if (countryResponse != null && countryResponse.length() > 0) {
							JSONObject jObj = new JSONObject(countryResponse);
							Logger.logInfo("JsonObj==", "" + jObj);
							String status = jObj.getString("status");
							if (status.equalsIgnoreCase("1")) {
								JSONArray countryArray = jObj.getJSONArray("country");
								for (int i = 0; i < countryArray.length(); i++) {
									JSONObject country = countryArray.getJSONObject(i);
									String country_id = country.getString("id");
									String countryName = country.getString("country");
									HashMap<String, String> countryMap = new HashMap<String, String>();
									countryMap.put("id", country_id);
									countryMap.put("name", countryName);
									countries.add(countryMap);
								}
								SectionListAdapter adapter = new SectionListAdapter();
								adapter.addSection("Select Country", " ");
								for (int i = 0; i < countries.size(); i++) {
									adapter.addItem(countries.get(i).get("name"));
								}
								adapter.addItem("Cancel");
								adapter.pickerType = 3;
								pickerList.setAdapter(adapter);
								pickerList.setDivider(null);
								pickerList.setDividerHeight(0);
								pickerDialog.show();
							} else {
								AlertDialog.Builder b = new AlertDialog.Builder(ProfileEdit.this);
								b.setMessage("No country data. Please try again.");
								b.setCancelable(true);
								b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									// An empty listener still lets the OK button close the alert.
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								b.create().show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

					}
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(unused);
		}
	}

	/**
	 * Same flow as CountryLoadTask but for states, posting the current countryId as "country";
	 * only each state's name is kept.
	 */
	class StateLoadTask extends AsyncTask<Void, Void, Void> {
		String stateResponse = "";

		@Override
		protected Void doInBackground(Void... params) {
			HttpClient httpClient = HttpClientFactory.createClient();

			HttpPost httpPost = new HttpPost(Endpoints.listState);
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Uses countryId as it stands when the task runs, set either from the loaded
				// profile or from the last country picked.
				nameValuePairs.add(new BasicNameValuePair("country", countryId));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpClient.execute(httpPost);
				stateResponse = apiClient.readStream(response.getEntity().getContent()).toString();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPreExecute() {
			progressDialog = new ProgressDialog(ProfileEdit.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		protected void onPostExecute(Void unused) {
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					try {
						if (stateResponse != null && stateResponse.length() > 0) {
							JSONObject jObj = new JSONObject(stateResponse);
							Logger.logInfo("JsonObj==", "" + jObj);
							String status = jObj.getString("status");
							if (status.equalsIgnoreCase("1")) {
								JSONArray stateArray = jObj.getJSONArray("state");
								for (int i = 0; i < stateArray.length(); i++) {
									String stateName = stateArray.getJSONObject(i).getString("state");
									HashMap<String, String> stateMap = new HashMap<String, String>();
									stateMap.put("name", stateName);
									states.add(stateMap);
								}
								SectionListAdapter adapter = new SectionListAdapter();
								adapter.addSection("Select State", " ");
								for (int i = 0; i < states.size(); i++) {
									adapter.addItem(states.get(i).get("name"));
								}
								adapter.addItem("Cancel");
								adapter.pickerType = 4;
								pickerList.setAdapter(adapter);
								pickerList.setDivider(null);
								pickerList.setDividerHeight(0);
								pickerDialog.show();
							} else {
								AlertDialog.Builder b = new AlertDialog.Builder(ProfileEdit.this);
								b.setMessage("No state data. Please try again.");
								b.setCancelable(true);
								b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
									}
								});
								b.create().show();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();

					}
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(unused);
		}
	}
}
