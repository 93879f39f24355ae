/*
 * Shows one vendor or office profile from the server and lets the user edit and save it. onCreate
 * binds the views and reads the vendor_id, office_id, officeProfile and adminProfile extras, then
 * starts ProfileLoadTask. When that load reports status "1", populateFields fills the inputs and
 * labels, and updateEditMode switches between a read-only summary and the edit form, based on
 * isEditing, adminProfile and officeProfile. Saving is checked in onClick, after which
 * ProfileSaveTask runs submitProfile on a worker thread and reads back saveStatus and saveMessage.
 * The country and state pickers fill countryList and stateList once and show them through
 * SectionListAdapter in the shared selectionDialog. A chosen photo is shrunk, written to the
 * private file "id<user_id>.png", rotated by its EXIF tag and uploaded as Base64. Every AsyncTask
 * here reuses the one progressDialog field.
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
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

/**
 * The activity is its own click listener, and onClick dispatches on the view id. Edit, save,
 * cancel, back, the photo container, and the country and state fields all route through it, so new
 * clickable views need both setOnClickListener and a case there.
 */
public class AgentProfileEdit extends Activity implements View.OnClickListener {

	ImageView cameraIcon, backButton, profileImage;
	ActivityTracker appHelper;
	TextView editButton, saveButton, cancelButton, typeLabel,
			emailLabel, phoneLabel, addressLabel, cityLabel, postLabel,
			countryLabel, stateLabel, categoryLabel, nameLabel;
	/**
	 * When false, the read-only summary is shown; when true, the edit form is shown. Admin mode
	 * forces it to true inside updateEditMode no matter what was set before.
	 */
	boolean isEditing;
	/**
	 * These come from the launching Intent's extras, and officeProfile and adminProfile are
	 * compared with "1" everywhere. Starting them at "" makes them compare as not "1" when the
	 * Intent carries no extras bundle.
	 */
	String vendorId, officeId, officeProfile = "", adminProfile = "";
	/**
	 * submitProfile writes both on the worker thread, and ProfileSaveTask.onPostExecute reads them
	 * on the UI thread once doInBackground has returned.
	 */
	String saveStatus, saveMessage;
	RelativeLayout imageContainer, phoneLayout, addressLayout, categoryLayout,
			topBar, showContainer, firstNameLayout, lastNameLayout,
			agentTitleLayout, companyLayout, websiteLayout, listingLayout,
			inviteCodeLayout, emailEditLayout, phoneEditLayout, smsLayout,
			addressEditLayout, cityLayout, countryLayout, stateLayout,
			zipLayout, industryLayout, descriptionLayout;
	EditText firstNameField, lastNameField, agentTitleField, companyField,
			websiteField, listingField, inviteCodeField, emailField, phoneField,
			smsField, addressField, cityField, zipField, categoryField,
			countryField, stateField, descriptionField;
	LinearLayout cityPostLayout, countryStateLayout, editDetailLayout;
	/**
	 * ProfileLoadTask fills these from the "vendor" JSON object. populateFields copies them into
	 * the views, and updateEditMode reads several of them with length() or equalsIgnoreCase, so
	 * both are only called after a load that returned status "1".
	 */
	String categoryId, categoryName, fullName, firstName, lastName, description,
			email, company, showInviteCode, phone, sms, address, city,
			agentTitle = "", isFacebook = "", state, country, zip, listingUrl,
			showListing, websiteValue, editable = "", inviteCode,
			pictureMd5, pictureUrl, countryId, stateId;
	/**
	 * This becomes true only when the server's enable_agent_title is "1". It decides whether the
	 * title row is shown and whether submitProfile sends the edited title or the loaded one.
	 */
	boolean agentTitleEnabled;

	ImageView countryArrow, stateArrow;
	/**
	 * One dialog is built in onCreate and reused for both the country list and the state list;
	 * selectionList is the ListView inside it. The adapter's selectionType tells a row click which
	 * list it belongs to.
	 */
	Dialog selectionDialog;
	ListView selectionList;
	/**
	 * Each task swaps in a new dialog in onPreExecute and dismisses it in onPostExecute. Because
	 * the dialog can be cancelled, each onPostExecute acts on its result only while the dialog is
	 * still showing, so cancelling skips the result handling.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * This holds the Uri from the last camera or gallery result. correctPhotoOrientation reads the
	 * EXIF orientation from it, so it must be set before processProfilePhoto runs.
	 */
	Uri photoUri;
	/**
	 * Country entries map "id" and "name"; state entries map only "name". Entry i is shown at
	 * adapter row i + 1, because row 0 is the section header.
	 */
	ArrayList<HashMap<String, String>> countryList = new ArrayList<HashMap<String, String>>(),
			stateList = new ArrayList<HashMap<String, String>>();
	/**
	 * A separator and its row view are hidden when only one half of the city/zip or country/state
	 * pair has a value.
	 */
	View citySeparator, cityView, countrySeparator, countryView;

	private boolean isValidUrl(String url) {
		Pattern p = Patterns.WEB_URL;
		Matcher m = p.matcher(url);

		if (m.matches()) {
			if (url.startsWith("http://") || url.startsWith("https://"))
				return true;
			return false;

		} else {
			return false;
		}
	}

	/**
	 * This starts from the local ResultsDatabase value in onCreate, and ProfileLoadTask can set it
	 * to "0". A value of "0" makes both the edit button and the photo container show an alert and
	 * stop.
	 */
	String profileEditable = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, because Android rejects window
		// features once content has been set.
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agent_profile_edit);
		appHelper = new ActivityTracker(this);
		appHelper.runGarbageCollection();
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			vendorId = extras.getString("vendor_id");
			officeId = extras.getString("office_id");
			officeProfile = extras.getString("officeProfile");
			adminProfile = extras.getString("adminProfile");
		}
		// All four launch parameters are logged together, which helps trace which mode (admin,
		// office, agent) the screen was opened in.
		Logger.logInfo("error", "vendor_id " + vendorId + ", office_id "
				+ officeId + ", officeProfile " + officeProfile
				+ ", adminProfile " + adminProfile);
		editButton = (TextView) findViewById(R.id.editText);
		saveButton = (TextView) findViewById(R.id.saveText);
		cancelButton = (TextView) findViewById(R.id.cancelText);
		typeLabel = (TextView) findViewById(R.id.typeText);
		nameLabel = (TextView) findViewById(R.id.nameText);
		emailLabel = (TextView) findViewById(R.id.emailText);
		phoneLabel = (TextView) findViewById(R.id.phoneText);
		addressLabel = (TextView) findViewById(R.id.addressText);
		cityLabel = (TextView) findViewById(R.id.cityText);
		postLabel = (TextView) findViewById(R.id.postText);
		countryLabel = (TextView) findViewById(R.id.countryText);
		stateLabel = (TextView) findViewById(R.id.stateText);
		categoryLabel = (TextView) findViewById(R.id.categoryText);
		backButton = (ImageView) findViewById(R.id.back);
		profileImage = (ImageView) findViewById(R.id.profileImage);
		cameraIcon = (ImageView) findViewById(R.id.cameraImage);
		imageContainer = (RelativeLayout) findViewById(R.id.imageContainer);
		phoneLayout = (RelativeLayout) findViewById(R.id.phoneMain);
		addressLayout = (RelativeLayout) findViewById(R.id.addressMain);
		categoryLayout = (RelativeLayout) findViewById(R.id.categoryMain);
		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		showContainer = (RelativeLayout) findViewById(R.id.showContainer);
		firstNameLayout = (RelativeLayout) findViewById(R.id.firstnameMain);
		lastNameLayout = (RelativeLayout) findViewById(R.id.lastnameMain);
		agentTitleLayout = (RelativeLayout) findViewById(R.id.agenttitleMain);
		companyLayout = (RelativeLayout) findViewById(R.id.companyMain);
		websiteLayout = (RelativeLayout) findViewById(R.id.websiteMain);
		listingLayout = (RelativeLayout) findViewById(R.id.listingMain);
		inviteCodeLayout = (RelativeLayout) findViewById(R.id.inviteCodeMain);
		emailEditLayout = (RelativeLayout) findViewById(R.id.emaiEditlMain);
		phoneEditLayout = (RelativeLayout) findViewById(R.id.phoneEditMain);
		smsLayout = (RelativeLayout) findViewById(R.id.smsMain);
		addressEditLayout = (RelativeLayout) findViewById(R.id.addressEdtMain);
		cityLayout = (RelativeLayout) findViewById(R.id.cityMain);
		countryLayout = (RelativeLayout) findViewById(R.id.countryMain);
		stateLayout = (RelativeLayout) findViewById(R.id.stateMain);
		zipLayout = (RelativeLayout) findViewById(R.id.zipMain);
		industryLayout = (RelativeLayout) findViewById(R.id.industryMain);
		descriptionLayout = (RelativeLayout) findViewById(R.id.descriptionMainn);
		RelativeLayout settingContainer = (RelativeLayout) findViewById(R.id.settingContainer);

		citySeparator = (View) findViewById(R.id.cityPostSeparator);
		cityView = (View) findViewById(R.id.cityPostView);
		countrySeparator = (View) findViewById(R.id.countryStatetSeparator);
		countryView = (View) findViewById(R.id.countryStatetView);

		cityPostLayout = (LinearLayout) findViewById(R.id.cityPostMain);
		countryStateLayout = (LinearLayout) findViewById(R.id.countryStatetMain);
		editDetailLayout = (LinearLayout) findViewById(R.id.editDetailMain);

		countryArrow = (ImageView) findViewById(R.id.countryArrow);
		stateArrow = (ImageView) findViewById(R.id.stateArrow);

		// The two dropdown arrows are tinted the same light grey with SRC_ATOP, which keeps their
		// shape and replaces their colour.
		countryArrow.setColorFilter(Color.parseColor("#aaaaaa"),
				PorterDuff.Mode.SRC_ATOP);
		stateArrow.setColorFilter(Color.parseColor("#aaaaaa"),
				PorterDuff.Mode.SRC_ATOP);

		editButton.setOnClickListener(this);
		saveButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		imageContainer.setOnClickListener(this);

		firstNameField = (EditText) findViewById(R.id.firstNameProfileVendor);
		lastNameField = (EditText) findViewById(R.id.LastNameProfileVendor);
		agentTitleField = (EditText) findViewById(R.id.AgentTitleProfileVendor);
		companyField = (EditText) findViewById(R.id.CompanyProfileVendor);
		websiteField = (EditText) findViewById(R.id.websiteProfileVendor);
		listingField = (EditText) findViewById(R.id.listingProfileVendor);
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

		// Tapping the country or state field opens a picker dialog instead of relying on typing;
		// onClick routes these to showCountryPicker and showStatePicker.
		countryField.setOnClickListener(this);
		stateField.setOnClickListener(this);
		categoryField.setOnClickListener(this);

		isEditing = false;
		agentTitleEnabled = false;

		// Admin mode shows only first name, last name and email, so email gets a Done keyboard
		// action instead of the default next-field action.
		if (adminProfile.equalsIgnoreCase("1")) {
			emailField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Office profiles give the zip field a Done keyboard action instead of the default
		// next-field action.
		if (officeProfile.equalsIgnoreCase("1")) {
			zipField.setImeOptions(EditorInfo.IME_ACTION_DONE);
		}

		// Mode 0 is Context.MODE_PRIVATE. The stored primary colour is applied to the top bar and
		// the settings container.
		SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile", 0);
		String colorString = sharedPref.getString("primary_color", "");
		topBar.setBackgroundColor(Color.parseColor(colorString));
		settingContainer.setBackgroundColor(Color.parseColor(colorString));

		// The "#" is stripped and "#cc" is put in front, which gives the photo container an alpha
		// of 0xCC, about 80% opacity. For example, "#1a73e8" becomes "#cc1a73e8". The length check
		// skips very short stored values.
		if (colorString != null && colorString.length() > 4) {
			Logger.logInfo("primary_color", colorString);
			colorString = colorString.replace("#", "");
			Logger.logInfo("primary_color_new", colorString);
			imageContainer.setBackgroundColor(Color.parseColor("#cc"
					+ colorString));
		}

		// Any account type other than "client" is labelled Business; client accounts keep the
		// layout's default label text.
		String accountType = sharedPref.getString("account_type", "");
		if (!accountType.equalsIgnoreCase("client"))
			typeLabel.setText("Account Type: Business");

		// Any cached photo file is shown at once, before the network load finishes.
		showProfilePhoto();
		appHelper.runGarbageCollection();
		// The profile is only requested when the helper reports a connection. Otherwise the fields
		// stay empty and updateEditMode is never called.
		if (appHelper.isOnlineOrAlert()) {
			ProfileLoadTask loadTask = new ProfileLoadTask();
			loadTask.execute();
		}

		// Reformats the phone number as it is typed. A number the library accepts as valid for the
		// SIM region is shown in NATIONAL style. Otherwise the digits are split by hand, so
		// "4155552" becomes "(4155552", then "(415) 5552", then "(415) 555-2". More than 10 digits
		// fall back to the bare digits.
		phoneField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (phoneField.getEditableText().toString().trim().length() > 0) {
					String tem_phone = phoneField.getEditableText().toString()
							.trim();
					String onlyNumber = tem_phone.replaceAll("[^0-9]", "");

					Logger.logInfo("phone number", tem_phone
							+ " number only " + onlyNumber);

					// find default country
					TelephonyManager tm = (TelephonyManager) getSystemService(AgentProfileEdit.this.TELEPHONY_SERVICE);
					// The SIM's ISO region, upper-cased, is the default region for parsing. Only
					// digits are passed, so a typed leading "+" is dropped and the number is
					// always read against this region.
					String countryCode = tm.getSimCountryIso().toUpperCase();
					Logger.logInfo("country code", countryCode);

					PhoneNumberUtil phoneUtil = PhoneNumberUtil
							.getInstance();
					Phonenumber.PhoneNumber phoneNumber = null;
					Boolean isValidPhoneNumber = false;
					String formattedString = "";
					// If parsing fails, the exception is caught and isValidPhoneNumber stays
					// false, so control falls through to the hand-made format below.
					try {
						phoneNumber = phoneUtil.parse(onlyNumber,
								countryCode);
						isValidPhoneNumber = phoneUtil
								.isValidNumber(phoneNumber);
					} catch (NumberParseException e) {
						Logger.logInfo("PhoneNumberUtil",
								"NumberParseException was thrown: "
										+ e.toString());
					}

					// Here phoneNumber was parsed and validated, so it is formatted in the
					// library's national style for its region.
					if (isValidPhoneNumber) {
						formattedString = phoneUtil.format(
								phoneNumber,
								PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
					} else {
						formattedString = onlyNumber;
					}

					// fall back to (xxx) xxx-xxxx style formatting
					if (!isValidPhoneNumber) {
						if (formattedString.length() > 0) {
							formattedString = "(" + formattedString;
						}

						// After "(" is added, index 4 sits after three digits, so ") " goes in
						// after the area code. The dash goes in at index 9, which is after "(xxx)
						// xxx".
						if (formattedString.length() > 4)
						{
							String part1 = formattedString.substring(0, 4);
							String part2 = formattedString.substring(4,
									formattedString.length());
							formattedString = part1 + ") " + part2;
						}

						if (formattedString.length() > 9) {
							String part1 = formattedString.substring(0, 9);
							String part2 = formattedString.substring(9,
									formattedString.length());
							formattedString = part1 + "-" + part2;
						}

						// Any input with more than 10 digits drops all punctuation, so longer
						// numbers are shown as raw digits.
						if (onlyNumber.length() > 10) {
							formattedString = onlyNumber;
						}
					}

					Logger.logInfo("format phone number", formattedString);

					// setText fires afterTextChanged again. This comparison stops the loop,
					// because the second pass gets back the same formatted string and writes
					// nothing.
					if (!tem_phone.equalsIgnoreCase(formattedString)) {
						phoneField.setText(formattedString);
						// The cursor is moved to the end, since setText would otherwise leave it
						// at the start and the next typed digit would land in the wrong place.
						phoneField.setSelection(formattedString.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		// The cell field uses the same formatting rules as the phone field, including the
		// SIM-region parse and the fallback split.
		smsField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (smsField.getEditableText().toString().trim().length() > 0) {
					String tem_phone = smsField.getEditableText().toString()
							.trim();
					String onlyNumber = tem_phone.replaceAll("[^0-9]", "");

					Logger.logInfo("phone number", tem_phone
							+ " number only " + onlyNumber);

					// find default country
					TelephonyManager tm = (TelephonyManager) getSystemService(AgentProfileEdit.this.TELEPHONY_SERVICE);
					// As with the phone field, the digits-only string is parsed against the SIM's
					// region.
					String countryCode = tm.getSimCountryIso().toUpperCase();
					Logger.logInfo("country code", countryCode);

					PhoneNumberUtil phoneUtil = PhoneNumberUtil
							.getInstance();
					Phonenumber.PhoneNumber phoneNumber = null;
					Boolean isValidPhoneNumber = false;
					String formattedString = "";
					try {
						phoneNumber = phoneUtil.parse(onlyNumber,
								countryCode);
						isValidPhoneNumber = phoneUtil
								.isValidNumber(phoneNumber);
					} catch (NumberParseException e) {
						Logger.logInfo("PhoneNumberUtil",
								"NumberParseException was thrown: "
										+ e.toString());
					}

					if (isValidPhoneNumber) {
						formattedString = phoneUtil.format(
								phoneNumber,
								PhoneNumberUtil.PhoneNumberFormat.NATIONAL);
					} else {
						formattedString = onlyNumber;
					}

					// fall back to (xxx) xxx-xxxx style formatting
					if (!isValidPhoneNumber) {
						if (formattedString.length() > 0) {
							formattedString = "(" + formattedString;
						}

						if (formattedString.length() > 4)
						{
							String part1 = formattedString.substring(0, 4);
							String part2 = formattedString.substring(4,
									formattedString.length());
							formattedString = part1 + ") " + part2;
						}

						if (formattedString.length() > 9) {
							String part1 = formattedString.substring(0, 9);
							String part2 = formattedString.substring(9,
									formattedString.length());
							formattedString = part1 + "-" + part2;
						}

						if (onlyNumber.length() > 10) {
							formattedString = onlyNumber;
						}
					}

					Logger.logInfo("format phone number", formattedString);

					// This guard stops setText from triggering this watcher without end.
					if (!tem_phone.equalsIgnoreCase(formattedString)) {
						smsField.setText(formattedString);
						smsField.setSelection(formattedString.length());
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		// Caps the invite code at 20 characters. Text over the limit is trimmed and cut, so
		// pasting 25 characters keeps the first 20. The setText inside triggers this watcher
		// again, but the text is then short enough to leave alone.
		inviteCodeField.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (inviteCodeField.getEditableText().toString().trim()
						.length() > 20) {
					String tmpStr = inviteCodeField.getEditableText()
							.toString().trim();
					tmpStr = tmpStr.substring(0,
							Math.min(tmpStr.length(), 20));
					inviteCodeField.setText(tmpStr);
					inviteCodeField.setSelection(tmpStr.length());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

		});

		// The picker dialog is built once with no title, a transparent background and a custom
		// animation. Touching outside it cancels it without changing any field.
		selectionDialog = new Dialog(this);
		selectionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		selectionDialog.setContentView(R.layout.multi_section_dialog);
		selectionDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		selectionDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		selectionDialog.setCanceledOnTouchOutside(true);
		selectionList = (ListView) selectionDialog
				.findViewById(R.id.listItems);

		// This screen view is recorded against the stored user_id and id preference values.
		String sid = sharedPref.getString("user_id", "");
		String vendor_id = sharedPref.getString("id", "");
		appHelper.trackUserActivity(sid, vendor_id, "app_general",
				"Edit Profile Screen", "");
		
		// The local editable flag is keyed by the app id. ProfileLoadTask can still change it to
		// "0" from the server reply.
		ResultsDatabase resultsDatabase = ResultsDatabase.getInstance();
		profileEditable = resultsDatabase.getProfileEditable(Endpoints.appId);
		
	}

	/**
	 * Decodes the image at a reduced size in two passes. The first pass reads only the dimensions.
	 * The sample size then doubles until both halved sides drop below 512. For 3000x2000 the loop
	 * runs 1500x1000, 750x500, 375x250, so inSampleSize is 8. The stream is opened twice because
	 * the first decode uses it up. Returns null if the Uri cannot be opened.
	 */
	public Bitmap loadScaledBitmap(Uri bmpPath) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		bmpFactoryOptions.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(bmpPath), null, bmpFactoryOptions);
		} catch (FileNotFoundException e) {
			return null;
		}

		final int TARGET_SIZE = 512;
		int width = bmpFactoryOptions.outWidth;
		int height = bmpFactoryOptions.outHeight;

		int inSampleSize = 1;
		// The loop runs while either side is 512 or more, so a 512x100 image is still halved once
		// to 256x50.
		while ((width >= TARGET_SIZE) || (height >= TARGET_SIZE)) {
			width = width / 2;
			height = height / 2;
			inSampleSize = inSampleSize * 2;
		}

		BitmapFactory.Options factoryOptions = new BitmapFactory.Options();
		factoryOptions.inSampleSize = inSampleSize;

		Bitmap decodeBitmap = null;
		try {
			decodeBitmap = BitmapFactory.decodeStream(getContentResolver()
					.openInputStream(bmpPath), null, factoryOptions);

		} catch (FileNotFoundException e) {
			// fall through and return null
		}
		return decodeBitmap;
	}

	/**
	 * Must run after onActivityResult has written the 140x140 PNG. It fixes the orientation,
	 * reloads the file, shows a circular crop, writes the PNG again and uploads its Base64 form.
	 * correctPhotoOrientation uses runOnUiThread, and this method is called on the UI thread, so
	 * that Runnable runs at once and the rotation is finished before the reload here.
	 */
	private void processProfilePhoto() {
		correctPhotoOrientation();
		appHelper.runGarbageCollection();
		
		SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile", 0);
		String userId = sharedPref.getString("user_id", "");
		String filename = "id" + userId + ".png";
		Logger.logInfo("filename", filename);

		try {
			// getFileStreamPath returns the same private file that openFileOutput writes under
			// this name, so the stream below overwrites the rotated image.
			File filesDir = getFileStreamPath(filename);
			ImageStore imgStore = new ImageStore();
			Bitmap bmpThumbnail = imgStore.loadStoredImage(this, filename);
			// The circular crop is only for display. The uncropped square bitmap is what gets
			// written and uploaded.
			profileImage.setImageBitmap(new ImageStore().cropToCircle(bmpThumbnail));
			appHelper.runGarbageCollection();
			try {
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				// PNG is lossless, so the quality value 100 has no effect here. The same byte
				// array is used for both the file and the upload.
				bmpThumbnail.compress(Bitmap.CompressFormat.PNG, 100, stream);
				FileOutputStream filecon = new FileOutputStream(filesDir);
				filecon.write(stream.toByteArray());
				filecon.close();

				// Base64.DEFAULT adds line breaks to the output. The string is sent as the
				// URL-encoded "imagedata" form field.
				String encodedImage = Base64.encodeToString(stream.toByteArray(),
						Base64.DEFAULT);

				if (appHelper.isOnlineOrAlert()) {
					Logger.logInfo("error", "before save image");
					PhotoUploadTask uploadTask = new PhotoUploadTask();
					uploadTask.execute(encodedImage);
				}

			} catch (OutOfMemoryError err) {
				Logger.logInfo("error", "out of memory");
			}
		} catch (Exception expn) {
			expn.printStackTrace();
		}
	}

	/**
	 * Reads the stored image, scales it to 140x140, and rotates it by the EXIF orientation of
	 * photoUri: tag 6 is 90 degrees, 3 is 180 and 8 is 270, as the EXIF standard defines them. It
	 * then writes the result back over the same private file. Any failure while reading EXIF or
	 * rotating is caught, and the unrotated bitmap is still written back.
	 */
	private void correctPhotoOrientation() {
		runOnUiThread(new Runnable() {
			public void run() {
				SharedPreferences sharedPref = getSharedPreferences(
						"MyPrefsFile", 0);
				String userId = sharedPref.getString("user_id", "");
				String filename = "id" + userId + ".png";
				File filesDir = getFileStreamPath(filename);
				ImageStore imgStore = new ImageStore();
				Bitmap bmpThumbnail = imgStore.loadStoredImage(
						AgentProfileEdit.this, filename);
				appHelper.runGarbageCollection();
				Logger.logInfo("error", "before round image");
				Logger.logInfo("error", "before scale image");
				bmpThumbnail = Bitmap.createScaledBitmap(bmpThumbnail, 140,
						140, true);
				appHelper.runGarbageCollection();
				try {
					// The EXIF data is read from the original picked or captured content, not from
					// the stored PNG, because the PNG has no EXIF orientation.
					ExifInterface ei = new ExifInterface(getContentResolver().openInputStream(photoUri));
					int orientation = ei.getAttributeInt(
							ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);
					Matrix matrix = new Matrix();
					Logger.logInfo("ORIENTATION_ROTATE_90",
							ExifInterface.ORIENTATION_ROTATE_90 + "");
					Logger.logInfo("ORIENTATION_ROTATE_180",
							ExifInterface.ORIENTATION_ROTATE_180 + "");
					Logger.logInfo("ORIENTATION_ROTATE_270",
							ExifInterface.ORIENTATION_ROTATE_270 + "");
					Logger.logInfo("real orientation", orientation + "");
					if (orientation == 6) {
						matrix.postRotate(90);
						bmpThumbnail = Bitmap.createBitmap(bmpThumbnail, 0, 0,
								bmpThumbnail.getWidth(),
								bmpThumbnail.getHeight(), matrix, true);
					} else if (orientation == 3) {
						matrix.postRotate(180);
						bmpThumbnail = Bitmap.createBitmap(bmpThumbnail, 0, 0,
								bmpThumbnail.getWidth(),
								bmpThumbnail.getHeight(), matrix, true);
					} else if (orientation == 8) {
						Logger.logInfo("error", "roate 270 ");
						matrix.postRotate(270);
						bmpThumbnail = Bitmap.createBitmap(bmpThumbnail, 0, 0,
								bmpThumbnail.getWidth(),
								bmpThumbnail.getHeight(), matrix, true);
					} else {
						Logger.logInfo("error", "roate 0 recorrect to 90 ");
						bmpThumbnail = Bitmap.createBitmap(bmpThumbnail, 0, 0,
								bmpThumbnail.getWidth(),
								bmpThumbnail.getHeight(), matrix, true);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
				appHelper.runGarbageCollection();
				try {
					// MODE_PRIVATE replaces the earlier file contents, so the rotated bitmap
					// overwrites the unrotated one under the same name.
					FileOutputStream filecon = openFileOutput(filename,
							MODE_PRIVATE);
					bmpThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
							filecon);
					filecon.close();
				} catch (FileNotFoundException expn) {
					Logger.logInfo("error", "file not found");
					expn.printStackTrace();
				} catch (IOException expn) {
					Logger.logWarning("error", "io exception");
					expn.printStackTrace();
				}
			}
		});
	}

	/**
	 * Office profiles hide the camera icon and show no stored photo. Otherwise the file is named
	 * by vendorId, while photo capture writes a file named by the signed-in user_id, so a captured
	 * photo appears here only when those two ids are equal. When no file exists, the current
	 * drawable, such as the initials avatar, is left in place.
	 */
	public void showProfilePhoto() {
		if (officeProfile.equalsIgnoreCase("1")) {
			cameraIcon.setVisibility(View.GONE);
		} else {
			SharedPreferences sharedPref = this.getSharedPreferences(
					"MyPrefsFile", 0);
			String filename = "id" + vendorId + ".png";
			Logger.logInfo("filename", filename);
			File filesDir = getFileStreamPath(filename);

			if (filesDir.exists()) {
				Logger.logInfo("filename", "image exist");

				ImageStore imgStore = new ImageStore();
				Bitmap bmpThumbnail = imgStore
						.loadStoredImage(this, filename);
				profileImage.setImageBitmap(bmpThumbnail);
			}
		}
	}

	/**
	 * Does nothing for office profiles. On a background thread it builds an ImageStore from
	 * pictureMd5, pictureUrl and vendorId when the network is connected, and discards the object.
	 * It then always posts showProfilePhoto to the UI thread to show whatever file exists by then.
	 */
	public void downloadProfilePicture() {
		if (!officeProfile.equalsIgnoreCase("1")) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					if (appHelper.isNetworkConnected()) {
						ImageStore imgStore = new ImageStore(
								getApplicationContext(), pictureMd5,
								pictureUrl, vendorId);
					}

					appHelper.runGarbageCollection();

					// Views may only be touched on the UI thread, so the refresh is posted there
					// and not run from the worker.
					runOnUiThread(new Runnable() {
						public void run() {
							showProfilePhoto();
						}
					});
				}
			});
			t.start();
		}
	}

	/**
	 * Runs on the ProfileSaveTask worker thread. It posts every form field plus geocoded
	 * coordinates and stores the reply's status and message in saveStatus and saveMessage. On a
	 * network or JSON error they hold the failure message.
	 */
	public void submitProfile() {
		// These defaults mean that any early failure leaves a status other than "success" and the
		// generic failure message for the alert.
		saveStatus = "";
		saveMessage = "Profile was not updated. Please try again.";
		HttpClient client = HttpClientFactory.createClient();
		HttpPost post = new HttpPost(Endpoints.profileUpdate);

		try {
			// Joins the non-empty address parts with ", ". For example, address "1 Main St", city
			// "Springfield", empty state, country "US" and empty zip give "1 Main St, Springfield,
			// US, ", and the trailing-separator step trims that to "1 Main St, Springfield, US".
			String fullAddr = "";
			if (this.addressField.getEditableText().toString().trim().length() > 0) {
				fullAddr = this.addressField.getEditableText().toString()
						.trim()
						+ ", ";
			}

			if (this.cityField.getEditableText().toString().trim().length() > 0) {
				fullAddr += this.cityField.getEditableText().toString().trim()
						+ ", ";
			}

			if (this.stateField.getEditableText().toString().trim().length() > 0) {
				fullAddr += this.stateField.getEditableText().toString().trim()
						+ ", ";
			}

			if (this.countryField.getEditableText().toString().trim().length() > 0) {
				fullAddr += this.countryField.getEditableText().toString()
						.trim()
						+ ", ";
			}

			if (this.zipField.getEditableText().toString().trim().length() > 0) {
				fullAddr += this.zipField.getEditableText().toString().trim();
			}

			// The trailing ", " is only left behind when zip is empty, since zip is added without
			// a separator.
			if (fullAddr.length() > 2
					&& fullAddr.substring(fullAddr.length() - 2,
							fullAddr.length()).equalsIgnoreCase(", ")) {
				fullAddr = fullAddr.substring(0, fullAddr.length() - 2);
			}
			Logger.logInfo("address", fullAddr);

			// convert fulladdress to latitude, longitude
			String addressLat = "", addressLong = "";
			// The geocoder lookup may block, which this worker thread can absorb. With no match,
			// latitude and longitude are sent as empty strings; with an IOException, they are sent
			// as "0.00000".
			Geocoder fwdGeocoder = new Geocoder(this);
			List<Address> fwdResultAddresses;
			try {
				fwdResultAddresses = fwdGeocoder.getFromLocationName(fullAddr,
						1);
				if (fwdResultAddresses != null && fwdResultAddresses.size() > 0) {
					addressLat = String.valueOf(fwdResultAddresses.get(0)
							.getLatitude());
					addressLong = String.valueOf(fwdResultAddresses.get(0)
							.getLongitude());
				}
			} catch (IOException e) {
				e.printStackTrace();
				addressLat = "0.00000";
				addressLong = "0.00000";
			}

			// The title the server loaded is sent back unchanged unless title editing is enabled
			// and this is an ordinary agent profile, neither office nor admin.
			String tmpTitle = agentTitle;

			if (agentTitleEnabled && !officeProfile.equalsIgnoreCase("1")
					&& !adminProfile.equalsIgnoreCase("1"))
				tmpTitle = agentTitleField.getEditableText().toString().trim();

			// The capacity of 2 is only a starting size; the list grows to hold every field below.
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile", 0);
			nameValuePairs
					.add(new BasicNameValuePair("id", this.vendorId));
			nameValuePairs
					.add(new BasicNameValuePair("office_id", this.officeId));
			nameValuePairs.add(new BasicNameValuePair("firstname", this.firstNameField
					.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("lastname", this.lastNameField
					.getEditableText().toString().trim()));
			nameValuePairs
					.add(new BasicNameValuePair("email", this.emailField.getText()
							.toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Company",
					this.companyField.getText().toString().trim()));
			nameValuePairs
					.add(new BasicNameValuePair("Phone", this.phoneField.getText()
							.toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("sms", this.smsField
					.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Address",
					this.addressField.getText().toString().trim()));
			nameValuePairs
					.add(new BasicNameValuePair("City", this.cityField.getText()
							.toString().trim()));

			nameValuePairs.add(new BasicNameValuePair("Zip", this.zipField
					.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("Country",
					this.countryField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("State",
					this.stateField.getText().toString().trim()));

			// countryId and stateId come from the load or from the picker. The picker changes
			// stateId to "0" whenever a different country is chosen.
			nameValuePairs.add(new BasicNameValuePair("country_id",
					this.countryId));
			nameValuePairs.add(new BasicNameValuePair("state_id", this.stateId));
			nameValuePairs
					.add(new BasicNameValuePair("latitude", addressLat));
			nameValuePairs
					.add(new BasicNameValuePair("longitude", addressLong));
			nameValuePairs.add(new BasicNameValuePair("Website",
					this.websiteField.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("category",
					this.categoryField.getText().toString().trim()));
			nameValuePairs
					.add(new BasicNameValuePair("category_id", this.categoryId));
			nameValuePairs
					.add(new BasicNameValuePair("description", this.descriptionField
							.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("office_profile",
					this.officeProfile));
			nameValuePairs.add(new BasicNameValuePair("title", tmpTitle));
			nameValuePairs.add(new BasicNameValuePair("Listing",
					this.listingField.getEditableText().toString().trim()));
			// agentProfile is always "1". office_profile passes this screen's mode through
			// unchanged.
			nameValuePairs.add(new BasicNameValuePair("agentProfile", "1"));
			nameValuePairs.add(new BasicNameValuePair("show_invite_code",
					showInviteCode));
			nameValuePairs
					.add(new BasicNameValuePair("invite_code", inviteCodeField
							.getText().toString().trim()));

			Logger.logInfo("nameValuePairs", nameValuePairs + "");

			// Everything goes as one URL-encoded form body in the POST.
			post.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = client.execute(post);
			String responseBody = appHelper
					.readStream(response.getEntity().getContent()).toString();
			Logger.logInfo("save res", responseBody + "");

			// saveStatus and saveMessage are read in that order. If status exists but message is
			// missing, the new status is kept while saveMessage stays the default text.
			if (null != responseBody && responseBody.length() > 0) {
				try {
					JSONObject object = new JSONObject(responseBody);
					saveStatus = object.getString("status").toString().trim();
					saveMessage = object.getString("message");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Fetches the profile in the background and stores every value in the activity's fields.
	 * onPostExecute then fills the form, or shows an alert if status is not "1".
	 */
	class ProfileLoadTask extends AsyncTask {
		/**
		 * status stays "" on any network or JSON failure, so onPostExecute takes the alert path.
		 */
		String status = "";

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AgentProfileEdit.this,
					AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... paramVarArgs) {
			SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile",
					0);
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.profileView);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// view_office carries officeProfile, so the server can return either an office
				// record or a vendor record for the same ids.
				nameValuePairs.add(new BasicNameValuePair("view_office",
						AgentProfileEdit.this.officeProfile));
				nameValuePairs.add(new BasicNameValuePair("app_id", sharedPref
						.getString("app_id", "")));
				nameValuePairs
						.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("office_id", officeId));
				nameValuePairs.add(new BasicNameValuePair("accountType",
						sharedPref.getString("account_type", "")));
				Logger.logInfo("nameValuePairs", nameValuePairs + "");
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpclient.execute(httppost);
				String responseBody = appHelper
						.readStream(response.getEntity().getContent())
						.toString();
				Logger.logInfo("ResponserFromServer==", responseBody + "");
				if (null != responseBody && responseBody.length() > 0) {
					try {
						JSONObject object = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", object + "");
						// The top-level "status" value is read as a string and parsed again as a
						// JSON object, and the "status" inside that object decides the outcome.
						// For example, {"status":{"status":"1"},"vendor":{...}} gives "1".
						String statusReturned = object.getString("status");
						JSONObject objTmp = new JSONObject(statusReturned);
						status = objTmp.getString("status");

						// Status "0" leaves every field untouched; only "1" reads the vendor
						// object.
						if (status.equalsIgnoreCase("0")) {
						} else if (status.equalsIgnoreCase("1")) {
							JSONObject jsonObjUser = object
									.getJSONObject("vendor");
							fullName = jsonObjUser.getString("fullname");
							firstName = jsonObjUser.getString("firstname");
							lastName = jsonObjUser.getString("lastname");
							email = jsonObjUser.getString("email");
							company = jsonObjUser.getString("Company");
							phone = jsonObjUser.getString("Phone");
							sms = jsonObjUser.getString("sms");
							address = jsonObjUser.getString("Address");
							city = jsonObjUser.getString("City");
							state = jsonObjUser.getString("State");
							country = jsonObjUser.getString("Country");
							websiteValue = jsonObjUser.getString("Website");
							listingUrl = jsonObjUser.getString("listing_url");
							showListing = jsonObjUser.getString("show_listing");
							showInviteCode = jsonObjUser
									.getString("show_invite_code");
							inviteCode = jsonObjUser.getString("invite_code");
							categoryId = jsonObjUser.getString("category_id");
							description = jsonObjUser.getString("description");
							zip = jsonObjUser.getString("Zip");
							isFacebook = jsonObjUser.getString("isfb");
							categoryName = jsonObjUser
									.getString("category_name");
							countryId = jsonObjUser.getString("CountryNo");
							stateId = jsonObjUser.getString("StateNo");
							editable = jsonObjUser.getString("editable");
							agentTitle = jsonObjUser.getString("title");

							// Only the exact value "1", ignoring case, turns the title feature on.
							// Otherwise agentTitleEnabled keeps its previous value.
							String agentTitleEnable = jsonObjUser
									.getString("enable_agent_title");
							if (agentTitleEnable.equalsIgnoreCase("1"))
								agentTitleEnabled = true;

							// The server can only turn editing off. A value other than "0" leaves
							// the local database value in place.
							if (jsonObjUser.getString("profile_editable").equalsIgnoreCase("0"))
								profileEditable = "0";
							
							pictureMd5 = jsonObjUser.getString("picturemd5");
							pictureUrl = jsonObjUser.getString("pictureurl");
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A dialog the user cancelled skips the whole result, including populateFields and the
			// photo fetch.
			if (null != progressDialog && progressDialog.isShowing()) {
				if (status.equalsIgnoreCase("1")) {
					// onPostExecute already runs on the UI thread, so this Runnable runs at once.
					// populateFields must come before updateEditMode, which reads the loaded
					// values.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							populateFields();
							updateEditMode();
						}
					});

					// The picture fetch starts only after a successful load, because it needs
					// pictureMd5 and pictureUrl from the reply.
					downloadProfilePicture();
				} else {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							AgentProfileEdit.this);
					alertbox.setMessage("Can't get business data, please try again");
					alertbox.setCancelable(true);
					alertbox.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});

					alertbox.create().show();
				}
			}

			// The dialog is dismissed whatever the outcome, including after the failure alert has
			// been shown.
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Copies the loaded values into both the edit fields and the summary labels. Setting the phone
	 * and cell fields runs their watchers, so the numbers show reformatted. A grey initials avatar
	 * is drawn first, and showProfilePhoto then replaces it if a stored photo file exists.
	 */
	public void populateFields() {
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);
		agentTitleField.setText(agentTitle);
		companyField.setText(company);
		websiteField.setText(websiteValue);
		listingField.setText(listingUrl);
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

		// Office profiles show the company name as the heading; others show the person's full
		// name.
		if (officeProfile.equalsIgnoreCase("1")) {
			nameLabel.setText(company);
		} else {
			nameLabel.setText(fullName);
		}

		emailLabel.setText(email);
		phoneLabel.setText(phone);
		addressLabel.setText(address);
		cityLabel.setText(city);
		postLabel.setText(zip);
		countryLabel.setText(country);
		stateLabel.setText(state);
		categoryLabel.setText(categoryName);

		// The initials come from fullName and are drawn on a fixed grey background as the fallback
		// picture.
		AvatarDrawableFactory avatar = AvatarDrawableFactory
				.getInstance()
				.createAvatar(new InitialsFormatter()
						.getInitials(fullName), Color.parseColor("#ADADAD"));

		profileImage.setImageDrawable(avatar);
		showProfilePhoto();
	}

	/**
	 * Sets up one of three layouts. Admin mode is always in editing and shows only names and
	 * email, with no cancel button. isEditing shows the full form, trimmed for office profiles.
	 * Otherwise it shows the summary and hides empty rows. Every branch reads loaded values, so it
	 * needs a completed load first.
	 */
	public void updateEditMode() {
		if (adminProfile.equalsIgnoreCase("1")) {
			isEditing = true;
			backButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			showContainer.setVisibility(View.GONE);
			editDetailLayout.setVisibility(View.VISIBLE);

			firstNameLayout.setVisibility(View.VISIBLE);
			lastNameLayout.setVisibility(View.VISIBLE);
			companyLayout.setVisibility(View.GONE);
			emailEditLayout.setVisibility(View.VISIBLE);
			phoneEditLayout.setVisibility(View.GONE);
			smsLayout.setVisibility(View.GONE);
			addressEditLayout.setVisibility(View.GONE);
			cityLayout.setVisibility(View.GONE);
			countryLayout.setVisibility(View.GONE);
			stateLayout.setVisibility(View.GONE);
			zipLayout.setVisibility(View.GONE);

			websiteLayout.setVisibility(View.GONE);
			listingLayout.setVisibility(View.GONE);
			inviteCodeLayout.setVisibility(View.GONE);
			industryLayout.setVisibility(View.GONE);
			descriptionLayout.setVisibility(View.GONE);

			emailField.setFocusableInTouchMode(true);
			emailField.setFocusable(true);
			// The cursor is put at the end of the loaded first name, which is the first field
			// shown in admin mode.
			firstNameField.setSelection(firstName.length());
		} else if (isEditing) {
			backButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.VISIBLE);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.VISIBLE);
			showContainer.setVisibility(View.GONE);
			editDetailLayout.setVisibility(View.VISIBLE);

			firstNameLayout.setVisibility(View.VISIBLE);
			lastNameLayout.setVisibility(View.VISIBLE);
			companyLayout.setVisibility(View.VISIBLE);
			emailEditLayout.setVisibility(View.VISIBLE);
			phoneEditLayout.setVisibility(View.VISIBLE);

			// Office profiles hide the person-only rows: first name, last name, description and
			// cell.
			if (officeProfile.equalsIgnoreCase("1")) {
				firstNameLayout.setVisibility(View.GONE);
				lastNameLayout.setVisibility(View.GONE);
				descriptionLayout.setVisibility(View.GONE);
				smsLayout.setVisibility(View.GONE);
			} else {
				firstNameLayout.setVisibility(View.VISIBLE);
				lastNameLayout.setVisibility(View.VISIBLE);
				descriptionLayout.setVisibility(View.VISIBLE);
				smsLayout.setVisibility(View.VISIBLE);
				if (agentTitleEnabled)
					agentTitleLayout.setVisibility(View.VISIBLE);
			}

			addressEditLayout.setVisibility(View.VISIBLE);
			cityLayout.setVisibility(View.VISIBLE);
			countryLayout.setVisibility(View.VISIBLE);
			stateLayout.setVisibility(View.VISIBLE);
			zipLayout.setVisibility(View.VISIBLE);

			websiteLayout.setVisibility(View.VISIBLE);

			// The listing and invite-code rows appear only when the server flags them with "1".
			if (showListing.equalsIgnoreCase("1")) {
				listingLayout.setVisibility(View.VISIBLE);
			} else {
				listingLayout.setVisibility(View.GONE);
			}

			if (showInviteCode.equalsIgnoreCase("1")) {
				inviteCodeLayout.setVisibility(View.VISIBLE);
			} else {
				inviteCodeLayout.setVisibility(View.GONE);
			}

			// The industry row appears only when the profile has a category name to show.
			if (categoryName.length() > 0) {
				industryLayout.setVisibility(View.VISIBLE);
			} else {
				industryLayout.setVisibility(View.GONE);
			}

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

			// For profiles with isfb "1", email is made non-focusable after the general enabling
			// above, so it cannot be edited.
			if (isFacebook.equalsIgnoreCase("1"))
				emailField.setFocusable(false);

			// When Endpoints.defaultEnabled is set, the company field is editable only for office
			// profiles. Otherwise it follows the server's editable flag, where "1" allows editing.
			boolean enableEdit;
			if (Endpoints.defaultEnabled)
				enableEdit = officeProfile.equalsIgnoreCase("1");
			else
				enableEdit = editable.equalsIgnoreCase("1");
			if (enableEdit)
				companyField.setFocusable(true);
			else
				companyField.setFocusable(false);
		} else {
			backButton.setVisibility(View.VISIBLE);
			cancelButton.setVisibility(View.GONE);
			editButton.setVisibility(View.VISIBLE);
			saveButton.setVisibility(View.GONE);
			showContainer.setVisibility(View.VISIBLE);
			editDetailLayout.setVisibility(View.GONE);

			// In the summary, rows whose value is empty are hidden.
			if (phone.length() <= 0) {
				phoneLayout.setVisibility(View.GONE);
			}

			if (address.length() <= 0) {
				addressLayout.setVisibility(View.GONE);
			}

			// Both empty hides the whole city/zip row. Both present leaves it as is. With only one
			// present, the empty label and the separator are hidden; for example, city "Austin"
			// with an empty zip hides postLabel and citySeparator.
			if (city.length() <= 0 && zip.length() <= 0) {
				cityPostLayout.setVisibility(View.GONE);
				cityView.setVisibility(View.GONE);
			} else if (city.length() > 0 && zip.length() > 0) {

			} else {
				if (city.length() > 0) {
					postLabel.setVisibility(View.GONE);
				} else
					cityLabel.setVisibility(View.GONE);

				citySeparator.setVisibility(View.GONE);
			}

			// Country and state follow the same rules as city and zip: hide the row, keep it, or
			// hide the empty half and the separator.
			if (country.length() <= 0 && state.length() <= 0) {
				countryStateLayout.setVisibility(View.GONE);
				countryView.setVisibility(View.GONE);
			} else if (country.length() > 0 && state.length() > 0) {

			} else {
				if (country.length() > 0)
					stateLabel.setVisibility(View.GONE);
				else
					countryLabel.setVisibility(View.GONE);
				countrySeparator.setVisibility(View.GONE);
			}

			if (categoryName.length() <= 0) {
				categoryLayout.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		// hideKeyboard runs on every click, and it also capitalizes the name, title, company and
		// city inputs before any check or save reads them.
		hideKeyboard();

		switch (v.getId()) {

		case R.id.editText:
			// When the profile is marked non-editable, an alert is shown instead of entering edit
			// mode.
			if (profileEditable != null && profileEditable.equalsIgnoreCase("0")) {// not
																		// editable
				AlertDialog.Builder alertbox = new AlertDialog.Builder(
						AgentProfileEdit.this);
				alertbox.setTitle("");
				alertbox.setMessage("Login to Homebase to Update Your Profile.");
				alertbox.setNeutralButton("Ok", null)
						.show();

				return;
			}

			isEditing = true;
			updateEditMode();
			break;

		// Saving stops if there is no connection. Checks then run in order: email present; the
		// invite-code rules when the stored app flag is "1"; the listing URL when shown; and, for
		// ordinary agents, the name, phone, cell and full address. The first check that fails
		// shows its alert and nothing is sent.
		case R.id.saveText:
			boolean isSubmitReady = true;
			if (appHelper.isOnlineOrAlert()) {
				if (emailField.getEditableText().toString().trim().length() == 0) {
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							AgentProfileEdit.this);
					alertbox.setTitle("");
					alertbox.setMessage("Please enter email.");
					alertbox.setNeutralButton("Ok", null).show();
				} else {
					// check invite code
					isSubmitReady = false;

					SharedPreferences sharedPref = getSharedPreferences(
							"MyPrefsFile", 0);
					String sAppId = sharedPref.getString("is_clientlinkt_app",
							"");

					if (sAppId.equalsIgnoreCase("1"))
					{
						String inviteCode = inviteCodeField.getEditableText()
								.toString().trim();
						// Together with the 20-character watcher cap, this requires 6 to 20
						// characters with no spaces. For example, "abc12" fails the length check
						// and "abc 123" fails the space check.
						if (inviteCode.length() == 0) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									AgentProfileEdit.this);
							alertbox.setTitle("");
							alertbox.setMessage("Please enter your invite code.");
							alertbox.setNeutralButton("Ok", null).show();
						} else if (inviteCode.length() < 6) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									AgentProfileEdit.this);
							alertbox.setTitle("");
							alertbox.setMessage("Invite code must between 6 - 20 characters.");
							alertbox.setNeutralButton("Ok", null).show();
						} else if (inviteCode.contains(" ")) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									AgentProfileEdit.this);
							alertbox.setTitle("");
							alertbox.setMessage("Invite code must not contain space.");
							alertbox.setNeutralButton("Ok", null).show();
						} else
							isSubmitReady = true;
					} else
						isSubmitReady = true;

					if (isSubmitReady) {
						// The listing URL is only checked when the row is shown, the field is not
						// empty and this is not admin mode; an empty listing passes.
						if (!adminProfile.equalsIgnoreCase("1")
								&& showListing.equalsIgnoreCase("1")
								&& listingField.getEditableText().toString()
										.trim().length() > 0
								&& !isValidUrl(listingField.getEditableText()
										.toString().trim())) {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									AgentProfileEdit.this);
							alertbox.setTitle("");
							alertbox.setMessage("Make sure the Listings URL is valid and starts with http:// or https://.");
							alertbox.setNeutralButton("Ok", null).show();
							return;
						}

						// Admin and office saves skip the personal-field checks, since those rows
						// are hidden in their layouts.
						if (adminProfile.equalsIgnoreCase("1")
								|| officeProfile.equalsIgnoreCase("1")) {
							ProfileSaveTask saveTask = new ProfileSaveTask();
							saveTask.execute();
						} else {
							if (firstNameField.getEditableText().toString()
									.trim().length() == 0
									|| lastNameField.getEditableText()
											.toString().trim().length() == 0) {
								AlertDialog.Builder alertbox = new AlertDialog.Builder(
										AgentProfileEdit.this);
								alertbox.setTitle("");
								alertbox.setMessage("Please enter your name.");
								alertbox.setNeutralButton("Ok", null).show();
							} else if (phoneField.getEditableText().toString()
									.trim().length() == 0) {
								AlertDialog.Builder alertbox = new AlertDialog.Builder(
										AgentProfileEdit.this);
								alertbox.setTitle("");
								alertbox.setMessage("Please enter your phone.");
								alertbox.setNeutralButton("Ok", null).show();
							} else if (smsField.getEditableText().toString()
									.trim().length() == 0) {
								AlertDialog.Builder alertbox = new AlertDialog.Builder(
										AgentProfileEdit.this);
								alertbox.setTitle("");
								alertbox.setMessage("Please enter your cell.");
								alertbox.setNeutralButton("Ok", null).show();
							} else if (addressField.getEditableText()
									.toString().trim().length() == 0
									|| cityField.getEditableText().toString()
											.trim().length() == 0
									|| countryField.getEditableText()
											.toString().trim().length() == 0
									|| stateField.getEditableText().toString()
											.trim().length() == 0
									|| zipField.getEditableText().toString()
											.trim().length() == 0) {
								AlertDialog.Builder alertbox = new AlertDialog.Builder(
										AgentProfileEdit.this);
								alertbox.setTitle("");
								alertbox.setMessage("Please enter your full address, including city, country, state and postal.");
								alertbox.setNeutralButton("Ok", null).show();
							} else {
								ProfileSaveTask saveTask = new ProfileSaveTask();
								saveTask.execute();
							}
						}
					}
				}
			}
			break;

		case R.id.cancelText:
			// Returns to the summary without reloading, so edits typed into the fields stay there
			// until the screen is left.
			isEditing = false;
			updateEditMode();
			break;

		case R.id.back:
			// Back always reports RESULT_CANCELED with an empty Intent, then plays a slide-down
			// exit animation.
			setResult(RESULT_CANCELED, new Intent());
			finish();
			overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
			break;

		case R.id.imageContainer:
			// Photo changes are ignored in admin mode and for office profiles, and blocked with an
			// alert when the profile is non-editable. Otherwise a popup opens at the bottom centre
			// of the window, anchored to the top bar.
			if (!adminProfile.equalsIgnoreCase("1")) {
				if (officeProfile.equalsIgnoreCase("1")) {
					return;
				}

				if (profileEditable != null && profileEditable.equalsIgnoreCase("0")) {// not
					// editable
					AlertDialog.Builder alertbox = new AlertDialog.Builder(
							AgentProfileEdit.this);
					alertbox.setTitle("");
					alertbox.setMessage("Login to Homebase to Update Your Profile.");
					alertbox.setNeutralButton("Ok", null)
							.show();

					return;
				}

				photoPopup = new HelpDialogPopup(this, photoPopupListener,
						"photo");
				photoPopup.showAtLocation((View) findViewById(R.id.top_bar),
						Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
			}
			break;

		case R.id.countryProfileVendor:
			showCountryPicker();
			break;

		case R.id.stateProfileVendor:
			showStatePicker();
			break;
		}
	}

	/**
	 * Capitalizes the first letter of each word in the company, first name, last name, title and
	 * city fields after trimming them; for example, "new york" becomes "New York". It then asks
	 * the input method to hide the soft keyboard for each input's window token.
	 */
	public void hideKeyboard() {
		companyField.setText(WordUtils.capitalize(companyField
				.getEditableText().toString().trim()));

		firstNameField.setText(WordUtils.capitalize(firstNameField
				.getEditableText().toString().trim()));

		lastNameField.setText(WordUtils.capitalize(lastNameField
				.getEditableText().toString().trim()));

		agentTitleField.setText(WordUtils.capitalize(agentTitleField
				.getEditableText().toString().trim()));

		cityField.setText(WordUtils.capitalize(cityField
				.getEditableText().toString().trim()));

		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(agentTitleField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(companyField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(websiteField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(listingField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(inviteCodeField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(smsField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(cityField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(zipField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(descriptionField.getWindowToken(), 0);
	}

	/**
	 * Uses the cached countryList when it is filled, and otherwise fetches it with
	 * CountryLoadTask, which builds the same dialog when it finishes. Row 0 is the header,
	 * countries fill rows 1 to n, and row n + 1 is "Cancel". selectionType 3 tells row clicks they
	 * are setting the country.
	 */
	public void showCountryPicker() {
		if (countryList.size() > 0) {
			SectionListAdapter timeAdapter = new SectionListAdapter();
			timeAdapter.addSection("Select Country", " ");
			for (int i = 0; i < countryList.size(); i++) {
				HashMap<String, String> hash = countryList.get(i);
				timeAdapter.addItem(hash.get("name"));
			}
			timeAdapter.addItem("Cancel");
			timeAdapter.selectionType = 3;

			selectionList.setAdapter(timeAdapter);
			selectionList.setDivider(null);
			selectionList.setDividerHeight(0);
			selectionDialog.show();
		} else {
			CountryLoadTask countryTask = new CountryLoadTask();
			countryTask.execute();
		}
	}

	/**
	 * Posts an empty form to the country endpoint on a worker thread. The body is parsed in
	 * onPostExecute on the UI thread, which adds each id/name pair to countryList and opens the
	 * picker.
	 */
	class CountryLoadTask extends AsyncTask {
		String responseBody = "";

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AgentProfileEdit.this,
					AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... paramVarArgs) {
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.listCountry);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpclient.execute(httppost);
				responseBody = appHelper
						.readStream(response.getEntity().getContent())
						.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (null != progressDialog && progressDialog.isShowing()) {
				try {
					// An empty body, which is what any network failure leaves behind, shows
					// nothing at all; only a parsed reply with a status other than "1" shows the
					// alert.
					if (null != responseBody && responseBody.length() > 0) {
						JSONObject object = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", object + "");
						String status = object.getString("status");
						if (status.equalsIgnoreCase("1")) {
							JSONArray jsonArrayUser = object
									.getJSONArray("country");
							// Country order follows the server's array, and row clicks depend on
							// that order, since row r maps to countryList entry r - 1.
							for (int i = 0; i < jsonArrayUser.length(); i++) {
								JSONObject jsonObjUser = jsonArrayUser
										.getJSONObject(i);
								String id = jsonObjUser.getString("id");
								String name = jsonObjUser.getString("country");
								HashMap<String, String> items = new HashMap<String, String>();
								items.put("id", id);
								items.put("name", name);
								countryList.add(items);
							}

							SectionListAdapter timeAdapter = new SectionListAdapter();
							timeAdapter.addSection("Select Country", " ");
							for (int i = 0; i < countryList.size(); i++) {
								HashMap<String, String> hash = countryList
										.get(i);
								timeAdapter.addItem(hash.get("name"));
							}
							timeAdapter.addItem("Cancel");
							timeAdapter.selectionType = 3;

							selectionList.setAdapter(timeAdapter);
							selectionList.setDivider(null);
							selectionList.setDividerHeight(0);
							selectionDialog.show();
						} else {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									AgentProfileEdit.this);
							alertbox.setMessage("No country data. Please try again.");
							alertbox.setCancelable(true);
							alertbox.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

							alertbox.create().show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Needs a country first. The cached stateList is reused as long as it holds entries; the
	 * picker empties it whenever a different country is chosen, so the next open fetches the new
	 * country's states.
	 */
	public void showStatePicker() {
		if (countryField.getEditableText().toString().trim().length() == 0) {
			AlertDialog.Builder alertbox = new AlertDialog.Builder(this);
			alertbox.setTitle("");
			alertbox.setMessage("Select country first.");
			alertbox.setNeutralButton("Ok", null).show();
			return;
		}

		if (stateList.size() > 0) {
			SectionListAdapter timeAdapter = new SectionListAdapter();
			timeAdapter.addSection("Select State", " ");
			for (int i = 0; i < stateList.size(); i++) {
				HashMap<String, String> hash = stateList.get(i);
				timeAdapter.addItem(hash.get("name"));
			}
			timeAdapter.addItem("Cancel");
			timeAdapter.selectionType = 4;

			selectionList.setAdapter(timeAdapter);
			selectionList.setDivider(null);
			selectionList.setDividerHeight(0);
			selectionDialog.show();
		} else {
			StateLoadTask stateAsync = new StateLoadTask();
			stateAsync.execute();
		}
	}

	/**
	 * Posts the current countryId to the state endpoint. Each state is stored with only its name,
	 * and the picker opens with selectionType 4.
	 */
	class StateLoadTask extends AsyncTask {
		String responseBody = "";

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AgentProfileEdit.this,
					AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... paramVarArgs) {
			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.listState);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);

				// The "country" form parameter is the country's id, not its displayed name.
				nameValuePairs.add(new BasicNameValuePair("country", countryId));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpclient.execute(httppost);
				responseBody = appHelper
						.readStream(response.getEntity().getContent())
						.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {

			if (null != progressDialog && progressDialog.isShowing()) {
				try {
					if (null != responseBody && responseBody.length() > 0) {
						JSONObject object = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", object + "");
						String status = object.getString("status");
						if (status.equalsIgnoreCase("1")) {
							JSONArray jsonArrayUser = object
									.getJSONArray("state");
							for (int i = 0; i < jsonArrayUser.length(); i++) {
								JSONObject jsonObjUser = jsonArrayUser
										.getJSONObject(i);
								String name = jsonObjUser.getString("state");
								HashMap<String, String> items = new HashMap<String, String>();
								items.put("name", name);
								stateList.add(items);
							}

							SectionListAdapter timeAdapter = new SectionListAdapter();
							timeAdapter.addSection("Select State", " ");
							for (int i = 0; i < stateList.size(); i++) {
								HashMap<String, String> hash = stateList.get(i);
								timeAdapter.addItem(hash.get("name"));
							}
							timeAdapter.addItem("Cancel");
							timeAdapter.selectionType = 4;

							selectionList.setAdapter(timeAdapter);
							selectionList.setDivider(null);
							selectionList.setDividerHeight(0);
							selectionDialog.show();
						} else {
							AlertDialog.Builder alertbox = new AlertDialog.Builder(
									AgentProfileEdit.this);
							alertbox.setMessage("No state data. Please try again.");
							alertbox.setCancelable(true);
							alertbox.setPositiveButton("OK",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
										}
									});

							alertbox.create().show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Uploads one Base64 image string, passed as the first execute argument, together with the
	 * stored user_id. On status "1" it sets the "refresh" preference and records the event; any
	 * other result shows a short failure toast.
	 */
	class PhotoUploadTask extends AsyncTask {
		String status = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(AgentProfileEdit.this,
					AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected Object doInBackground(Object... paramVarArgs) {
			String code = (String) paramVarArgs[0];

			HttpClient httpclient = HttpClientFactory.createClient();
			HttpPost httppost = new HttpPost(Endpoints.savePicture);

			try {
				SharedPreferences sharedPref = getSharedPreferences(
						"MyPrefsFile", 0);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("user_id", sharedPref
						.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("imagedata", code));
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse response = httpclient.execute(httppost);
				String responseBody = appHelper
						.readStream(response.getEntity().getContent())
						.toString();
				Logger.logInfo("save image ", responseBody + "");
				if (null != responseBody && responseBody.length() > 0) {
					try {
						JSONObject object = new JSONObject(responseBody);
						status = object.getString("status").toString().trim();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (null != progressDialog && progressDialog.isShowing()) {
				appHelper.runGarbageCollection();

				if (status.equalsIgnoreCase("1")) {
					SharedPreferences sharedPref = getSharedPreferences(
							"MyPrefsFile", 0);
					SharedPreferences.Editor editor = sharedPref.edit();
					// Setting "refresh" to "1" is how this screen marks that the photo changed; it
					// is stored only after a confirmed upload.
					editor.putString("refresh", "1");
					editor.commit();
					String sid = sharedPref.getString("user_id", "");
					String vendor_id = sharedPref.getString("id", "");
					appHelper.trackUserActivity(sid, vendor_id, "app_general",
							"Save Profile Picture Screen", "");
				} else {
					Toast.makeText(getApplicationContext(),
							"Fail to update profile picture", Toast.LENGTH_SHORT)
							.show();
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Runs submitProfile on a worker thread, then shows saveMessage in an alert. On "success",
	 * pressing OK closes the screen with RESULT_CANCELED. On "duplicated" or any other status, the
	 * form stays open so the user can correct it.
	 */
	class ProfileSaveTask extends AsyncTask {
		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(AgentProfileEdit.this,
					AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected Object doInBackground(Object... paramVarArgs) {
			submitProfile();
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (null != progressDialog && progressDialog.isShowing()) {
				AlertDialog alertDialog = null;
				if (saveStatus.equalsIgnoreCase("success")) {
					SharedPreferences sharedPref = getSharedPreferences(
							"MyPrefsFile", 0);
					SharedPreferences.Editor editor = sharedPref.edit();
					// The stored name and email are updated only when the signed-in user_id equals
					// vendorId and officeProfile is exactly "0". An officeProfile of "" left from
					// the defaults skips this update.
					if (sharedPref.getString("user_id", "").equalsIgnoreCase(
							vendorId)
							&& officeProfile.equalsIgnoreCase("0")) {
						Logger.logInfo("error", "update user_email");
						editor.putString("fullname", firstNameField
								.getEditableText().toString().trim()
								+ " "
								+ lastNameField.getEditableText().toString()
										.trim());

						editor.putString("firstname", firstNameField
								.getEditableText().toString().trim());

						editor.putString("user_email", emailField
								.getEditableText().toString().trim());
					}

					// The refresh flag is set on every successful save, whether or not the stored
					// user details were changed above.
					editor.putString("refresh", "1");
					editor.commit();

					alertDialog = new AlertDialog.Builder(
							AgentProfileEdit.this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage(saveMessage);

					final AlertDialog dialogRef = alertDialog;
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialogRef.dismiss();
									Intent result = new Intent();
									setResult(RESULT_CANCELED, result);
									finish();
								}
							});
				} else if (saveStatus.equalsIgnoreCase("duplicated")) {
					alertDialog = new AlertDialog.Builder(
							AgentProfileEdit.this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage(saveMessage);

					final AlertDialog dialogRef = alertDialog;
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialogRef.dismiss();
								}
							});
				} else {
					alertDialog = new AlertDialog.Builder(
							AgentProfileEdit.this).create();
					alertDialog.setTitle("");
					alertDialog.setMessage(saveMessage);
					final AlertDialog dialogRef = alertDialog;
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE,
							"OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialogRef.dismiss();
								}
							});
				}

				alertDialog.show();
			}

			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	/**
	 * Created in onClick for the photo container; the listener below dismisses it before handling
	 * the chosen button.
	 */
	HelpDialogPopup photoPopup;

	/**
	 * btn0 opens the camera with request code 3, and btn1 opens the gallery picker with request
	 * code 2; onActivityResult switches on those same codes.
	 */
	private View.OnClickListener photoPopupListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile",
					0);

			photoPopup.dismiss();
			Intent intent;
			switch (v.getId()) {
			case R.id.btn0:
				Logger.logInfo("error", "click on Take Photo");
				// call camera
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 3);
				break;

			case R.id.btn1:
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				AgentProfileEdit.this.startActivityForResult(intent, 2);

				break;
			}
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent
			data) {
		// Only RESULT_OK results are handled, so a cancelled camera or gallery leaves the current
		// photo unchanged.
		super.onActivityResult(requestCode, resultCode, data);
		appHelper.runGarbageCollection();
		Bitmap bmpThumbnail;
		SharedPreferences sharedPref = getSharedPreferences("MyPrefsFile",
				0);

		if (resultCode == RESULT_OK) {
			switch (requestCode) {

			case 3:
				Logger.logInfo("error", "onActivityResult, take photo");
				// Some cameras return no Uri and only a small bitmap in the "data" extra, which is
				// used instead. photoUri is then null, and the later EXIF read fails inside its
				// catch, so no rotation is applied.
				if (data != null) {
					Uri bmpUri = data.getData();
					photoUri = bmpUri;
					Bitmap bmp = bmpUri != null ? loadScaledBitmap(bmpUri)
							: data.getParcelableExtra("data");
					Logger.logInfo("error", bmp == null ? "bmp is null"
							: "bmp is not null");
					if (bmp == null)
						break;
					// Scaling to exactly 140x140 does not keep the aspect ratio, so a non-square
					// photo is stretched or squashed.
					bmpThumbnail = Bitmap.createScaledBitmap(bmp, 140, 140,
							true);
					String filename = "id"
							+ sharedPref.getString("user_id", "")
							+ ".png";
					Logger.logInfo("filename ", filename);
					File filesDir = getFileStreamPath(filename);
					// The old file is deleted and then written again with mode 0, which is
					// MODE_PRIVATE. processProfilePhoto then rotates, shows and uploads this file.
					if (filesDir.exists())
						filesDir.delete();
					try {
						FileOutputStream filecon = openFileOutput(filename, 0);

						bmpThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
								filecon);
						filecon.close();
					} catch (FileNotFoundException expn) {
						Logger.logInfo("error", "file not found");
						expn.printStackTrace();
					} catch (IOException expn) {
						Logger.logWarning("error", "io exception");
						expn.printStackTrace();
					}

					processProfilePhoto();
				}
				break;

			case 2:
				if (data != null) {
					Uri bmpUri = data.getData();
					photoUri = bmpUri;
					// Gallery results always supply a Uri, so the image is always decoded through
					// the size-limited loadScaledBitmap.
					Bitmap bmp = loadScaledBitmap(bmpUri);
					Logger.logInfo("error", bmp == null ? "bmp is null"
							: "bmp is not null");
					if (bmp == null)
						break;
					bmpThumbnail = Bitmap.createScaledBitmap(bmp, 140, 140,
							true);
					String filename = "id"
							+ sharedPref.getString("user_id", "")
							+ ".png";
					Logger.logInfo("filename ", filename);
					File filesDir = getFileStreamPath(filename);
					if (filesDir.exists())
						filesDir.delete();
					try {
						FileOutputStream filecon = openFileOutput(filename, 0);

						bmpThumbnail.compress(Bitmap.CompressFormat.PNG, 100,
								filecon);
						filecon.close();
					} catch (FileNotFoundException expn) {
						Logger.logInfo("error", "file not found");
						expn.printStackTrace();
					} catch (IOException expn) {
						Logger.logWarning("error", "io exception");
						expn.printStackTrace();
					}

					processProfilePhoto();
				}
				break;
			}
		}
	}

	/**
	 * A list adapter with header rows. addSection puts a "Separator" placeholder into items and
	 * records its index in sectionMapping, and those rows are drawn as headers. The pickers use
	 * one header at row 0, the choices, then "Cancel" as the last row.
	 */
	class SectionListAdapter extends BaseAdapter {
		// The list items for the ListView
		public ArrayList<String> items = new ArrayList<String>();

		// The headers for the sections
		public ArrayList<String> headers = new ArrayList<String>();

		// The subheaders for the sections
		public ArrayList<String> subheaders = new ArrayList<String>();

		// Maps a row in the ListView to a section
		private TreeSet<Integer> sectionMapping = new TreeSet<Integer>();

		public int selectionType;

		/**
		 * @see android.widget.ListAdapter#getItemViewType(int)
		 */
		@Override
		public int getItemViewType(int position) {
			// View type 1 is a header row and type 0 is a normal item, which matches the two types
			// getViewTypeCount reports.
			return sectionMapping.contains(position) ? 1 : 0;
		}

		/**
		 * @see android.widget.ListAdapter#getViewTypeCount()
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		/**
		 * @see android.widget.Adapter#getCount()
		 */
		@Override
		public int getCount() {
			return items.size();
		}

		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		@Override
		public Object getItem(int position) {
			return null;
		}

		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		@Override
		public long getItemId(int position) {
			return position;
		}

		public void addItem(String item) {
			this.items.add(item);
			notifyDataSetChanged();
		}

		public void addSection(String header, String subheader) {
			items.add("Separator");
			headers.add(header);
			subheaders.add(subheader);
			// The placeholder was just appended, so its row index is the new size minus one; for
			// the first section this is row 0.
			sectionMapping.add((items.size() - 1));

			notifyDataSetChanged();
		}

		/**
		 * @see android.widget.Adapter#getView(int, android.view.View,
		 *      android.view.ViewGroup)
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// A new row view is inflated on every call rather than reusing convertView.
			LayoutInflater inflater = (LayoutInflater) AgentProfileEdit.this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (getItemViewType(position)) {
			// Render the item views
			case 0:
				convertView = inflater.inflate(R.layout.section_item, null);
				final TextView itemText = ((TextView) convertView
						.findViewById(R.id.item));
				itemText.setText(items.get(position));
				convertView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clicks on row 0 (the header) and on the last row ("Cancel") only close
						// the dialog. Any other row r maps to list index r - 1; for example, row 3
						// selects countryList entry 2.
						if (position > 0 && position < items.size() - 1) {
							Logger.logInfo("tag=", selectionType + "");
							if (selectionType == 3) // country
							{
								String oldCountryId = countryId;
								countryField.setText(itemText.getText()
										.toString().trim());
								countryId = countryList.get(position - 1).get(
										"id");

								// Choosing a different country empties the state field, sets
								// stateId to "0" and clears the cached stateList. The state picker
								// then has to fetch the states for the new country.
								if (!countryId.equalsIgnoreCase(oldCountryId)) {
									stateField.setText("");
									stateId = "0";

									stateList.clear();
								}

								Logger.logInfo("selectCountry=", countryId + "");
							} else if (selectionType == 4) // state
							{
								stateField.setText(itemText.getText()
										.toString().trim());
								// Because StateLoadTask stores only names, stateId is set to the
								// chosen entry's index in stateList.
								stateId = Integer.toString(position - 1);
								Logger.logInfo("selectState=", stateId + "");
							}
						}

						selectionDialog.dismiss();
					}
				});
				break;

			// Render the separator views
			case 1: {
				convertView = inflater.inflate(R.layout.section_header, null);
				TextView header = ((TextView) convertView
						.findViewById(R.id.header));
				TextView subheader = ((TextView) convertView
						.findViewById(R.id.subheader));
				// Each header row shows the first stored header. The pickers pass " " as the
				// subheader, which trims to empty, so the subheader view is hidden.
				if (subheaders.get(0).trim().length() == 0) {
					subheader.setVisibility(View.GONE);
				}

				header.setText(this.headers.get(0));
				break;
			}
			}

			return convertView;
		}
	}
}
