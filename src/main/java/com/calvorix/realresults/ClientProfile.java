/*
 * Shows and edits one user's profile: it loads the record from the server, fills the form, lets
 * the user pick a country, state and photo, and posts the edited form back. onCreate wires the
 * views and starts ProfileLoadTask, whose background step fills the shared String fields;
 * populateFields later copies them into the EditTexts, and ProfileSaveTask sends some of them
 * back. The country and state pickers share one dialog and OptionListAdapter; their lists are
 * cached in countries and states, fetched on first use by CountryLoadTask and StateLoadTask, and
 * the chosen countryId is what StateLoadTask queries. A photo goes from imagePickerListener
 * through onActivityResult into a private 140 by 140 PNG, which saveProfileImage re-orients, shows
 * and hands to ImageUploadTask. Every task replaces the single progressDialog field and acts on
 * its result only while that dialog is still showing.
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.google.i18n.phonenumbers.PhoneNumberUtil.PhoneNumberFormat;
import com.google.i18n.phonenumbers.Phonenumber.PhoneNumber;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

/**
 * Acts as its own click listener: onClick dispatches on the view id for the save text, the back
 * arrow, the country and state fields and the photo container, so a new clickable view needs both
 * a setOnClickListener(this) call in onCreate and a matching case in onClick.
 */
public class ClientProfile extends Activity implements View.OnClickListener {

	/**
	 * Created in onCreate before anything else uses it; every task and image step relies on it for
	 * connectivity checks, reading response streams and activity tracking, so no task may start
	 * before onCreate has run.
	 */
	ActivityTracker helper;

	ImageView backButton, profileImage, countryArrow, stateArrow;

    RelativeLayout topBar, inviteCodeLayout;

	EditText firstNameField, lastNameField, companyField, websiteField, emailField, phoneField, smsField, addressField, cityField, countryField, stateField, zipField, inviteCodeField;

	TextView saveButton;

    /**
     * Profile values from the last successful ProfileLoadTask, written on its worker thread and
     * read on the UI thread after onPostExecute; they stay null if the load fails. countryId and
     * stateId are also overwritten by the picker, and countryId is the value StateLoadTask sends,
     * so the state picker and ProfileSaveTask always see the latest country choice.
     */
    String fullName, firstName, lastName, email, company, phone, sms, address, city, state, country, website, zip, countryId, stateId, inviteCode, pictureMd5, pictureUrl, showInviteCode;

	/**
	 * Profile id taken from the "vendor_id" intent extra, or null when the extra is absent; it is
	 * sent as vendor_id when loading and as id when saving, and it names the cached image file
	 * id<vendorId>.png that showSavedImage reads.
	 */
	String vendorId;

	/**
	 * Source of the last taken or picked photo, kept so the orientation pass can reopen the
	 * original and read its EXIF data; it is null when the camera returns only a thumbnail bitmap,
	 * in which case that read throws and the image is left unrotated.
	 */
	Uri photoUri;

	/**
	 * One dialog reused by both pickers; each opening installs a fresh OptionListAdapter on
	 * optionsList, and that adapter's selectionType decides whether a tap sets the country or the
	 * state.
	 */
	Dialog optionsDialog;
	ListView optionsList;

    /**
     * Created anew on each tap on the photo container; imagePickerListener dismisses it before
     * launching the camera or gallery.
     */
    HelpDialogPopup imagePopup;

	/**
	 * Shared by every task: each onPreExecute replaces it, and each onPostExecute handles its
	 * result only while it is still showing, so cancelling the dialog with the back key discards
	 * that task's outcome.
	 */
	ProgressDialog progressDialog = null;

    /**
     * Each entry maps "id" and "name" for one country, in server order; picker position p, counted
     * after the header row at position 0, corresponds to index p-1 here.
     */
    ArrayList<HashMap<String, String>> countries = new ArrayList<HashMap<String, String>>();

    /**
     * Each entry holds only "name"; the list is cleared when a different country is picked, so the
     * next state picker opens with a fresh fetch for that country.
     */
    ArrayList<HashMap<String, String>> states = new ArrayList<HashMap<String, String>>();


	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must be requested before setContentView, otherwise Android throws an
		// AndroidRuntimeException.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.client_profile);
        helper = new ActivityTracker(this);

        // run garbage collection
        helper.runGarbageCollection();

		// retrieve extra values
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			vendorId = extras.getString("vendor_id");
		}

		// initialize variables and fields
		saveButton = (TextView) findViewById(R.id.profileVendorSave);
		backButton = (ImageView) findViewById(R.id.back);
		profileImage = (ImageView) findViewById(R.id.profileImage);
		countryArrow = (ImageView) findViewById(R.id.countryArrow);
		stateArrow = (ImageView) findViewById(R.id.stateArrow);

		// Tints the two dropdown arrows light grey; SRC_ATOP draws the color only over the icons'
		// opaque pixels, keeping their shape.
		countryArrow.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);
		stateArrow.setColorFilter(Color.parseColor("#aaaaaa"), PorterDuff.Mode.SRC_ATOP);

		firstNameField = (EditText) findViewById(R.id.firstNameProfileVendor);
		lastNameField = (EditText) findViewById(R.id.LastNameProfileVendor);
		companyField = (EditText) findViewById(R.id.CompanyProfileVendor);
		websiteField = (EditText) findViewById(R.id.websiteProfileVendor);
		emailField = (EditText) findViewById(R.id.EmailProfileVendor);
		phoneField = (EditText) findViewById(R.id.phoneProfileVendor);
		smsField = (EditText) findViewById(R.id.smsProfileVendor);
		addressField = (EditText) findViewById(R.id.addressProfileVendor);
		cityField = (EditText) findViewById(R.id.cityProfileVendor);
		countryField = (EditText) findViewById(R.id.countryProfileVendor);
		stateField = (EditText) findViewById(R.id.stateProfileVendor);
		zipField = (EditText) findViewById(R.id.zipProfileVendor);
		inviteCodeField = (EditText) findViewById(R.id.inviteCodeProfileVendor);

        inviteCodeLayout = (RelativeLayout) findViewById(R.id.inviteCodeMain);

		topBar =(RelativeLayout) findViewById(R.id.top_bar);

        RelativeLayout imageContainer = (RelativeLayout) findViewById(R.id.imageContainer);

        RelativeLayout settingContainer = (RelativeLayout) findViewById(R.id.settingContainer);

		// add event listener to views
		saveButton.setOnClickListener(this);
		backButton.setOnClickListener(this);
		countryField.setOnClickListener(this);
		stateField.setOnClickListener(this);
        imageContainer.setOnClickListener(this);

		// set primary color
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
        // Color.parseColor accepts forms such as #RRGGBB and throws IllegalArgumentException
        // otherwise, so this expects a color already saved under "primary_color".
        String primaryColor = pref.getString("primary_color", "");

        topBar.setBackgroundColor(Color.parseColor(primaryColor));
        settingContainer.setBackgroundColor(Color.parseColor(primaryColor));

		// set profile picture background color based on primary color
		if (primaryColor != null && primaryColor.length() > 4) {
            Logger.logInfo("primary_color", primaryColor);
			String primaryColorNew = primaryColor.replace("#", "");
            Logger.logInfo("primary_color_new", primaryColorNew);
			// Prefixes alpha cc to the stripped hex, giving a translucent version of the bar
			// color: #1a73e8 becomes #cc1a73e8, about 80 percent opaque.
			imageContainer.setBackgroundColor(Color.parseColor("#cc"+primaryColorNew));
		}

        helper.runGarbageCollection();
		// load user's profile from server
		if (helper.isOnlineOrAlert()) {
			// The load starts only when helper.isOnlineOrAlert() returns true; otherwise the form
			// stays empty and showInviteCode stays null.
			new ProfileLoadTask().execute();
		}

        // show saved image
        showSavedImage();

        // format phone number
		phoneField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			// Re-formats the number after each edit. Calling setText below fires this watcher
			// again, but the second pass yields the same string, so the equality check ends the
			// recursion. Example without a valid parse: digits 5551234 become (5551234, then (555)
			// 1234, then (555) 123-4; input with more than 10 digits is left as bare digits.
			@Override
			public void afterTextChanged(Editable s) {

				if (phoneField.getEditableText().toString().trim().length() >0) {
					String inputPhoneNumber = phoneField.getEditableText().toString().trim();
					String inputPhoneNumber2 = inputPhoneNumber.replaceAll("[^0-9]", "");
					Logger.logInfo("phone number", inputPhoneNumber+" number only "+inputPhoneNumber2);

					TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					// The SIM's ISO country, upper-cased, is the default region for the number;
					// when it is empty or unknown, parse throws NumberParseException and the
					// manual formatting below is used instead.
					String sCountryCode = manager.getSimCountryIso().toUpperCase();
					Logger.logInfo("country code", sCountryCode);

					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Boolean validNumber = false;
					String formattedPhoneNumber = inputPhoneNumber2;
					try {
						// Only the digits are parsed, so a typed leading plus sign is dropped and
						// the number is always read against the SIM region.
						PhoneNumber phoneNumberProto = phoneUtil.parse(inputPhoneNumber2, sCountryCode);
						validNumber = phoneUtil.isValidNumber(phoneNumberProto);
						if (validNumber) {
							// NATIONAL form uses the region's own layout, for example (201)
							// 555-0123 for a valid US number.
							formattedPhoneNumber = phoneUtil.format(phoneNumberProto, PhoneNumberFormat.NATIONAL);
						}

					} catch (NumberParseException e) {
						Logger.logInfo("PhoneNumberUtil", "NumberParseException was thrown: " + e.toString());
					}

					// manual formatting
					if (!validNumber) {
						if (formattedPhoneNumber.length() > 0) {
							formattedPhoneNumber = ("(" + formattedPhoneNumber);
						}
						if (formattedPhoneNumber.length() > 4) {
							formattedPhoneNumber = (formattedPhoneNumber.substring(0, 4) + ") " + formattedPhoneNumber.substring(4, formattedPhoneNumber.length()));
						}
						if (formattedPhoneNumber.length() > 9) {
							formattedPhoneNumber = (formattedPhoneNumber.substring(0, 9) + "-" + formattedPhoneNumber.substring(9, formattedPhoneNumber.length()));
						}
						// more than 10 digits: keep the plain digits
						if (inputPhoneNumber2.length() > 10) {
							formattedPhoneNumber = inputPhoneNumber2;
						}
					}
					Logger.logInfo("format phone number", formattedPhoneNumber);

					// set value
					if (!inputPhoneNumber.equalsIgnoreCase(formattedPhoneNumber)) {
						// setText would otherwise leave the cursor at the start, so it is moved to
						// the end of the new text for continued typing.
						phoneField.setText(formattedPhoneNumber);
						phoneField.setSelection(formattedPhoneNumber.length());
					}
				}
			}
		});

        // format sms number
		smsField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {


			}

			// Same steps as the phone watcher, applied to the SMS field; the same example and the
			// same recursion stop hold.
			@Override
			public void afterTextChanged(Editable s) {

				if (smsField.getEditableText().toString().trim().length() >0) {
					String inputPhoneNumber = smsField.getEditableText().toString().trim();
					String inputPhoneNumber2 = inputPhoneNumber.replaceAll("[^0-9]", "");
					Logger.logInfo("phone number", inputPhoneNumber+" number only "+inputPhoneNumber2);

					TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
					String sCountryCode = manager.getSimCountryIso().toUpperCase();
					Logger.logInfo("country code", sCountryCode);

					PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
					Boolean validNumber = false;
					String formattedPhoneNumber = inputPhoneNumber2;
					try {
						PhoneNumber phoneNumberProto = phoneUtil.parse(inputPhoneNumber2, sCountryCode);
						validNumber = phoneUtil.isValidNumber(phoneNumberProto);
						if (validNumber) {
							formattedPhoneNumber = phoneUtil.format(phoneNumberProto, PhoneNumberFormat.NATIONAL);
						}

					} catch (NumberParseException e) {
						Logger.logInfo("PhoneNumberUtil", "NumberParseException was thrown: " + e.toString());
					}

					// manual formatting
					if (!validNumber) {
						if (formattedPhoneNumber.length() > 0) {
							formattedPhoneNumber = ("(" + formattedPhoneNumber);
						}
						if (formattedPhoneNumber.length() > 4) {
							formattedPhoneNumber = (formattedPhoneNumber.substring(0, 4) + ") " + formattedPhoneNumber.substring(4, formattedPhoneNumber.length()));
						}
						if (formattedPhoneNumber.length() > 9) {
							formattedPhoneNumber = (formattedPhoneNumber.substring(0, 9) + "-" + formattedPhoneNumber.substring(9, formattedPhoneNumber.length()));
						}
						// more than 10 digits: keep the plain digits
						if (inputPhoneNumber2.length() > 10) {
							formattedPhoneNumber = inputPhoneNumber2;
						}
					}
					Logger.logInfo("format phone number", formattedPhoneNumber);

					// set value
					if (!inputPhoneNumber.equalsIgnoreCase(formattedPhoneNumber)) {
						smsField.setText(formattedPhoneNumber);
						smsField.setSelection(formattedPhoneNumber.length());
					}
				}
			}
		});

		// initialize option list view
		optionsDialog = new Dialog(this);
		optionsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		optionsDialog.setContentView(R.layout.multi_section_dialog);
		optionsDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		optionsDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		optionsDialog.setCanceledOnTouchOutside(true);
		optionsList = (ListView)optionsDialog.findViewById(R.id.listItems);

        String uniqueId = pref.getString("user_id", "");
        String deviceUuid = pref.getString("id", "");
        // Records this screen view under the stored user_id and device id.
        helper.trackUserActivity(uniqueId, deviceUuid, "app_general", "Edit Profile Screen", "");
	}


	// Save image after select photo
	class ImageUploadTask extends AsyncTask<String, Void, String> {

		/**
		 * Set from the response's "status" in the background and read in onPostExecute; only "1"
		 * counts as success, and it stays empty on any network or JSON failure, which leads to the
		 * failure toast.
		 */
		String status = "";
		@Override
		protected String doInBackground(String... params) {
			// The single argument is the Base64 PNG text built by saveProfileImage.
			String base64Image = params[0];

			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.savePicture);

			try {
				SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("user_id", pref.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("imagedata", base64Image));
				// Form encoding percent-encodes the Base64 text, including the line breaks
				// Base64.DEFAULT inserts, inside the imagedata field.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpPost);
				String resultFromServer = helper.readStream(response.getEntity().getContent()).toString();
                Logger.logInfo("save image ", resultFromServer);
				if (resultFromServer != null && resultFromServer.length() > 0) {
					try {
						JSONObject responseJSON = new JSONObject(resultFromServer);
						// A missing "status" key throws JSONException, leaving status empty so the
						// failure toast appears.
						status = responseJSON.getString("status").toString().trim();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The outcome travels through the status field, not the return value.
			return null;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = new ProgressDialog(ClientProfile.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
		}

		@Override
		protected void onPostExecute(String result) {

			// Close ProgressBar
			if (progressDialog != null && progressDialog.isShowing()) {
				// run garbage collection
				helper.runGarbageCollection();

				if (status.equalsIgnoreCase("1")) {
                    // mark data for refresh
                    SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("refresh", "1");
                    editor.commit();

                    String uniqueId = pref.getString("user_id", "");
                    String deviceUuid = pref.getString("id", "");
                    // Tracked only on success, as a separate activity from the screen view
                    // recorded in onCreate.
                    helper.trackUserActivity(uniqueId, deviceUuid, "app_general", "Save Profile Picture Screen", "");
				} else {
					Toast.makeText(getApplicationContext(), "Fail to update profile picture", Toast.LENGTH_SHORT).show();
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}
	
	// Take a photo or pick one from the gallery
	private View.OnClickListener imagePickerListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent;
			SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
			// Dismissed before launching so the chooser is not still on screen when the camera or
			// gallery returns.
			imagePopup.dismiss();
			switch(v.getId()){
				case R.id.btn0:// Take Photo
					Logger.logInfo("error", "click on Take Photo");
					intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
					// Request code 3 routes the result to the take-photo case in onActivityResult.
					startActivityForResult(intent, 3);
					break;

				case R.id.btn1://Choose Photo
					intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					// Request code 2 routes the picked image's URI to the choose-photo case in
					// onActivityResult.
					startActivityForResult(intent, 2);

					break;
			}
		}
	};


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// run garbage collection
		helper.runGarbageCollection();

		SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
		// Any result other than RESULT_OK is ignored, leaving the current image and stored file
		// untouched.
		if (resultCode == RESULT_OK) {

			switch (requestCode){
				// Request code 3 comes from the Take Photo option in imagePickerListener. The
				// camera returns either an image URI or a thumbnail bitmap in data.
				case 3: // take photo
					Logger.logInfo("error", "onActivityResult, take photo");
					if (data !=null) {
						final Uri selectedImage = data.getData();
						photoUri = selectedImage;
						// A returned URI is decoded with down-sampling; without one, the camera's
						// small "data" thumbnail is used and photoUri stays null.
						Bitmap bmp = (selectedImage != null) ? decodeScaledBitmap(selectedImage) : data.getParcelableExtra("data");
						Logger.logInfo("error", (bmp==null)?"bmp is null" : "bmp is not null");
						if (bmp == null) break;
						// Stretched to exactly 140 by 140 whatever the source aspect ratio, so a
						// 375 by 250 decode is squeezed more horizontally than vertically.
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, 140,140, true);
						// save image in local directory.
						String filename = "id" + pref.getString("user_id", "") + ".png";
						Logger.logInfo("filename ", filename);
						File file = getFileStreamPath(filename);
						// The old file is removed first; openFileOutput with mode 0, MODE_PRIVATE,
						// would also truncate it.
						if (file.exists())
							file.delete();

						FileOutputStream out = null;
						try {
							out = openFileOutput(filename, 0);
							scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
						} catch (FileNotFoundException e) {
							Logger.logInfo("error", "file not found");
							e.printStackTrace();
						} catch (IOException e) {
							Logger.logWarning("error", "io exception");
							e.printStackTrace();
						}
						// saveProfileImage reads back exactly this file, so it must be written
						// before the call.
						saveProfileImage();
					}
					break;
				case 2: // choose photo
					// Same steps as the camera case, but the image always comes from the picked
					// URI, so photoUri is set for the orientation pass.
					if (data !=null) {
						final Uri selectedImage = data.getData();
						photoUri = selectedImage;
						Bitmap bmp = decodeScaledBitmap(selectedImage);
						Logger.logInfo("error", (bmp==null)?"bmp is null" : "bmp is not null");
						if (bmp == null) break;
						Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, 140,140, true);
						// save image in local directory.
						String filename = "id" + pref.getString("user_id", "") + ".png";
						Logger.logInfo("filename ", filename);
						File file = getFileStreamPath(filename);
						if (file.exists())
							file.delete();

						FileOutputStream out = null;
						try {
							out = openFileOutput(filename, 0);
							scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
							out.close();
						} catch (FileNotFoundException e) {
							Logger.logInfo("error", "file not found");
							e.printStackTrace();
						} catch (IOException e) {
							Logger.logWarning("error", "io exception");
							e.printStackTrace();
						}

						saveProfileImage();
					}
					break;
			}
		}		
	}

	/**
	 * Rewrites the stored PNG rotated to match the original photo's EXIF orientation.
	 * saveProfileImage calls it on the UI thread, where runOnUiThread runs the Runnable
	 * immediately, so the rotated file is written before saveProfileImage loads it again.
	 */
	private void fixImageOrientation() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
				String filename = "id" + pref.getString("user_id", "") + ".png";
				getFileStreamPath(filename);

				// load image from local path
				ImageStore store = new ImageStore();
				// Loads the PNG that onActivityResult just wrote under the user_id-based name.
				Bitmap bmp = store.loadStoredImage(ClientProfile.this, filename);

				// run garbage collection
				helper.runGarbageCollection();

				Logger.logInfo("error", "before round image");

				Logger.logInfo("error", "before scale image");
				// Scaled to 140 by 140 again; because the image is square, the rotations below
				// keep its size.
				Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, 140,140, true);

				// run garbage collection
				helper.runGarbageCollection();

				//check exif data and rotate bitmap
				ExifInterface exif;
				try {
					// ExifInterface reads the original image that was taken or picked, since the
					// stored PNG holds no EXIF. Any failure here is caught below, and the unrotated
					// scaled bitmap is written instead.
					exif = new ExifInterface(getContentResolver().openInputStream(photoUri));
					// A missing orientation tag reads as ORIENTATION_NORMAL, which takes the
					// default branch.
					int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
							ExifInterface.ORIENTATION_NORMAL);

					int width =0;
					int height =0;
					Matrix rotateMatrix = new Matrix();
					Logger.logInfo("ORIENTATION_ROTATE_90", ""+ExifInterface.ORIENTATION_ROTATE_90);
					Logger.logInfo("ORIENTATION_ROTATE_180", ""+ExifInterface.ORIENTATION_ROTATE_180);
					Logger.logInfo("ORIENTATION_ROTATE_270", ""+ExifInterface.ORIENTATION_ROTATE_270);
					Logger.logInfo("real orientation", ""+orientation);

					// EXIF values: 6 needs a 90 degree clockwise turn, 3 needs 180 and 8 needs
					// 270; any other value, including the mirrored ones, copies the bitmap through
					// an identity matrix.
					switch (orientation) {
						case 6: // image need to rotate 90 to correct
							rotateMatrix.postRotate(90);
							width = scaledBitmap.getWidth();
							height = scaledBitmap.getHeight();
							scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, rotateMatrix, true);
							break;
						case 3: // image need to rotate 180 to correct
							rotateMatrix.postRotate(180);
							width = scaledBitmap.getWidth();
							height = scaledBitmap.getHeight();
							scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, rotateMatrix, true);
							break;
						case 8:
							Logger.logInfo("error", "roate 270 ");
							rotateMatrix.postRotate(270);
							width = scaledBitmap.getWidth();
							height = scaledBitmap.getHeight();
							scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, rotateMatrix, true);
							break;
						default:
							Logger.logInfo("error", "roate 0 recorrect to 90 ");
							// no rotation needed
							width = scaledBitmap.getWidth();
							height = scaledBitmap.getHeight();
							scaledBitmap = Bitmap.createBitmap(scaledBitmap, 0, 0, width, height, rotateMatrix, true);
							break;
					}

				} catch (Throwable e) {
					e.printStackTrace();
				}

				// run garbage collection
				helper.runGarbageCollection();

				FileOutputStream out = null;
				try {
					// Overwrites the same file in place, so the following read in saveProfileImage
					// sees the rotated image.
					out = openFileOutput(filename, 0);
					scaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
					out.close();
				} catch (FileNotFoundException e) {
					Logger.logInfo("error", "file not found");
					e.printStackTrace();
				} catch (IOException e) {
					Logger.logWarning("error", "io exception");
					e.printStackTrace();
				}

			}
		});

	}

	/**
	 * Decodes an image at reduced size in two passes: bounds only, then pixels with a power-of-two
	 * inSampleSize. Example: 3000 by 2000 halves to 1500 by 1000, 750 by 500 and 375 by 250,
	 * stopping at scale 8 once both sides are under 512. Returns null when the URI cannot be
	 * opened or the data cannot be decoded.
	 */
	public Bitmap decodeScaledBitmap(Uri imageUri){
		BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds=true;
		try
		{
			BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri),null,o);
			// When the bounds pass fails these are -1, the loop stops at once and the second
			// decode runs with scale 1.
			int width_tmp=o.outWidth;
			int height_tmp=o.outHeight;
			int scale=1;
			while(true)
			{
				if(width_tmp<512 && height_tmp<512) break;
				width_tmp/=2;
				height_tmp/=2;
				scale*=2;
			}
			BitmapFactory.Options o2 = new BitmapFactory.Options();
			o2.inSampleSize=scale;
			Bitmap bitmap =
					BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, o2);
			return bitmap;
		} catch (FileNotFoundException e){
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Shows the cached picture id<vendorId>.png when it exists; otherwise the image view keeps
	 * what it showed before, such as the initials avatar.
	 */
	public void showSavedImage () {
		SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
		String filename = "id" + vendorId + ".png";
        Logger.logInfo("filename", filename);
		File filePath =	getFileStreamPath(filename);
		if (filePath.exists()) {
            Logger.logInfo("filename", "image exist");
            // load image from local path
			ImageStore store = new ImageStore();
			Bitmap bmp = store.loadStoredImage(this, filename);
			profileImage.setImageBitmap(bmp);
		}
	}

	// re-orient the stored profile image, show it and upload it
	void saveProfileImage() {
		// re-orient image after taking or choosing a photo
		fixImageOrientation();

		// run garbage collection
		helper.runGarbageCollection();

		// After the orientation pass has rewritten the file, this loads it, shows a circular crop,
		// writes the PNG bytes back and uploads the same bytes as Base64. The orientation step
		// must finish first, or the preview and upload would carry the unrotated image.
		SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
		String filename = "id" + pref.getString("user_id", "") + ".png";
		Logger.logInfo("filename", filename);

		try {
            File filePath =	getFileStreamPath(filename);

			// load image from local path
			ImageStore store = new ImageStore();
			Bitmap bmp = store.loadStoredImage(this, filename);

            // set image for image view
            profileImage.setImageBitmap(new ImageStore().cropToCircle(bmp));

            // run garbage collection
            helper.runGarbageCollection();

			try {
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
				// bmp, not the cropToCircle result given to the view, is what gets compressed, so
				// the stored file and the upload keep the square image.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);

				// write the image back to the local file
				FileOutputStream fileOutputStream = new FileOutputStream(filePath);
				fileOutputStream.write(byteArrayOutputStream.toByteArray());
				fileOutputStream.close();

				// convert image from bitmap to base64 string
				String base64Image = Base64.encodeToString(byteArrayOutputStream.toByteArray(),Base64.DEFAULT);
				if (helper.isOnlineOrAlert()) {
                    Logger.logInfo("error", "before save image");
					// Uploads only when online; the local file is written either way.
					new ImageUploadTask().execute(base64Image);
				}
			}catch (OutOfMemoryError e) {
                Logger.logInfo("error", "out of memory");
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs on a plain background thread: when helper.isNetworkConnected() returns true it builds
	 * an ImageStore from the picture checksum, URL and vendorId and discards it, then posts
	 * showSavedImage to the UI thread, because views may only be changed there.
	 */
	public void downloadProfileImage() {
		new Thread (new Runnable() {
			
			@Override
			public void run() {
				if (helper.isNetworkConnected()) {
					new ImageStore(getApplicationContext(), pictureMd5, pictureUrl, vendorId);
				}
				// run garbage collection
				helper.runGarbageCollection();

				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						showSavedImage();						
					}
				});
			}
		}).start();
	}

	/**
	 * Copies the loaded values into the form. Setting the phone and SMS fields fires their
	 * TextWatchers, so server numbers appear reformatted.
	 */
	public void populateFields() {
		// set values
		firstNameField.setText(firstName);
		lastNameField.setText(lastName);
		companyField.setText(company);
		websiteField.setText(website);
		emailField.setText(email);
		phoneField.setText(phone);
		smsField.setText(sms);
		addressField.setText(address);
		cityField.setText(city);
		countryField.setText(country);
		stateField.setText(state);
		zipField.setText(zip);
        inviteCodeField.setText(inviteCode);

        // Called only after ProfileLoadTask reports status "1"; a value of "1" reveals the
        // invite-code row, and this code never hides it again.
        if (showInviteCode.equalsIgnoreCase("1")) {
            inviteCodeLayout.setVisibility(View.VISIBLE);
        }
	}

	// Click events
	@Override
	public void onClick(View view) {

		// Trim  value
		this.trimFieldsAndHideKeyboard();

		// Every click, even back or a picker field, first runs trimFieldsAndHideKeyboard, so name,
		// company and city are re-capitalized before any branch runs.
		switch (view.getId()) {

			case R.id.profileVendorSave:

				// Save needs connectivity and a non-empty email; no other field is checked before
				// ProfileSaveTask posts the form.
				if (helper.isOnlineOrAlert()) {
					// Validate if email is empty
					if (emailField.getEditableText().toString().trim().length() == 0) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(this).setTitle("")
								.setMessage("Please enter email.")
								.setNeutralButton("Ok", null);
						alertDialog.show();
					} else {
						new ProfileSaveTask().execute();
					}
				}

				break;
			case R.id.back:
				// Back finishes with RESULT_CANCELED and an empty Intent, the same code the
				// successful save returns, so a caller cannot tell them apart by result code.
				setResult(RESULT_CANCELED, new Intent());
				finish();
				overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
				break;
			case R.id.countryProfileVendor:
				showCountryPicker();
				break;
			case R.id.stateProfileVendor:
				showStatePicker();
				break;
            case R.id.imageContainer:
                // A new popup is built on each tap and anchored to the bottom centre of the
                // screen; its buttons call imagePickerListener.
                imagePopup = new HelpDialogPopup(this, imagePickerListener, "photo");
                imagePopup.showAtLocation((View) findViewById(R.id.top_bar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
				break;
		}
	}

	// trim input fields and hide the keyboard
	public void trimFieldsAndHideKeyboard() {
		// trim input fields 
		companyField.setText(WordUtils.capitalize(companyField.getEditableText().toString().trim()));		
		// WordUtils.capitalize upper-cases the first letter of each whitespace-separated word and
		// leaves the rest, so "mary ann" becomes "Mary Ann" while "McDONALD" stays as typed.
		firstNameField.setText(WordUtils.capitalize(firstNameField.getEditableText().toString().trim()));
		lastNameField.setText(WordUtils.capitalize(lastNameField.getEditableText().toString().trim()));
		cityField.setText(WordUtils.capitalize(cityField.getEditableText().toString().trim()));

		// hide the keyboard
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// hideSoftInputFromWindow needs a window token, taken here from each listed form field in
		// turn.
		imm.hideSoftInputFromWindow(firstNameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(lastNameField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(companyField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(websiteField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(emailField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(phoneField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(addressField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(cityField.getWindowToken(), 0);
		imm.hideSoftInputFromWindow(zipField.getWindowToken(), 0);
	}

	// Show country Picker
	public void showCountryPicker() {
		// Uses the cached list when present; otherwise CountryLoadTask fetches it and builds the
		// same list itself. Rows are a header at position 0, the countries at 1 to n and Cancel at
		// n+1, so 3 countries give 5 rows.
		if (countries.size()>0) {
			OptionListAdapter adapter = new OptionListAdapter();

			// add separator
			adapter.addSeparator("Select Country", " ");
			String countryName = "";
			for (int i = 0; i < countries.size(); i++) {
				countryName = countries.get(i).get("name");
				adapter.addItem(countryName);
			}

			// add cancel option
			adapter.addItem("Cancel");
			// 3 marks a country list for the row click handler.
			adapter.selectionType = 3;

			optionsList.setAdapter(adapter);
			optionsList.setDivider(null);
			optionsList.setDividerHeight(0);

			optionsDialog.show();
		}else {
			// fetch countries
			new CountryLoadTask().execute();
		}

	}

	// Show state Picker
	public void showStatePicker () {
		// A state list needs a country, checked by the field's text rather than by countryId.
		if (countryField.getEditableText().toString().trim().length()==0) {
			new AlertDialog.Builder(this).setTitle("").setMessage("Select country first.")
			.setNeutralButton("Ok", null)
			.show();
		}else {

			// Cached states belong to the current country, because picking a different country
			// clears the list.
			if (states.size()>0) {
				OptionListAdapter adapter = new OptionListAdapter();

				// add separator
				adapter.addSeparator("Select State", " ");
				String stateName = "";
				for (int i = 0; i < states.size(); i++) {
					stateName = states.get(i).get("name");
					adapter.addItem(stateName);
				}

				// add cancel option
				adapter.addItem("Cancel");
				// 4 marks a state list for the row click handler.
				adapter.selectionType = 4;

				optionsList.setAdapter(adapter);
				optionsList.setDivider(null);
				optionsList.setDividerHeight(0);

				optionsDialog.show();
			}else {
				// fetch states
				new StateLoadTask().execute();				
			} 
		}
	}

	// adapter for the country and state option lists
	class OptionListAdapter extends BaseAdapter {

		/**
		 * Row texts in display order, with the placeholder "Separator" for header rows; getCount
		 * and the click handler index into it directly.
		 */
		public ArrayList<String> items = new ArrayList<String>();

		/**
		 * Header and subheader texts, one per addSeparator call; getView only ever reads index 0,
		 * which matches the single separator each picker adds.
		 */
		public ArrayList<String> headers = new ArrayList<String>();

		public ArrayList<String> subheaders = new ArrayList<String>();

		/**
		 * 3 for countries, 4 for states; with any other value a tap only dismisses the dialog.
		 */
		public int selectionType = 0;

		/**
		 * Positions of header rows, consulted by getItemViewType to choose the layout.
		 */
		private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();

        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public void addSeparator(String header, String subheader) {
			items.add("Separator");
			headers.add(header);
			subheaders.add(subheader);
			// Records the index just added, so a separator added first sits at position 0.
			separatorPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns null for every position; row text is read from the views instead.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Two row kinds, item 0 and separator 1, matching getItemViewType.
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return separatorPositions.contains(position) ? 1 : 0;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			// convertView is not reused: each call inflates a fresh row, so every item row gets a
			// click listener bound to its own position.
			int rowType = getItemViewType(position);
			View v = convertView;
			LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 

			switch (rowType) {
				case 0: // Item
					v = vi.inflate(R.layout.section_item, null);
					final TextView itemText = (TextView) v.findViewById(R.id.item);
					itemText.setText(items.get(position));
					v.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Position 0 is the header and the last position is Cancel; both only
							// dismiss the dialog.
							switch (position) {
								case 0:
									// do nothing
									break;
								default:
									if (position <(items.size()-1)) {
										Logger.logInfo("tag=", ""+selectionType);
										if (selectionType==3) {
											String countryIdPrevious = countryId;
											String countryName = itemText.getText().toString().trim();
											countryField.setText(countryName);
											// position-1 skips the header row, so tapping position
											// 2 selects countries index 1. A changed id, including
											// a first pick when countryId was null, clears the
											// state text, sets stateId to "0" and empties the
											// cached states.
											countryId = countries.get(position-1).get("id");
											if (!countryId.equalsIgnoreCase(countryIdPrevious)) {
												stateField.setText("");
												stateId = "0";
												states.clear();

											}
											Logger.logInfo("selectCountry=", countryId+"");
										}else if (selectionType==4) {
											String stateName = itemText.getText().toString().trim();
											stateField.setText(stateName);
											// The state list carries no ids, so stateId is the
											// zero-based index in states: the third state, at
											// position 3, gives "2".
											stateId = Integer.toString(position-1);
											Logger.logInfo("selectState=", stateId+"");
										}
									}
									break;
							}
							optionsDialog.dismiss();
						}
					});
					break;
				case 1: // Separator 
					v = vi.inflate(R.layout.section_header, null);
					final TextView headerText = (TextView) v.findViewById(R.id.header);
					TextView subHeaderText = (TextView) v.findViewById(R.id.subheader);
					// A subheader that is blank after trimming, such as the single space both
					// pickers pass, hides the subheader view.
					if (subheaders.get(0).trim().length()==0) {
						subHeaderText.setVisibility(View.GONE);
					}
					headerText.setText(headers.get(0));					
					break;
			}
			return v;
		}
	}

	// Load Profile
	class ProfileLoadTask extends AsyncTask<String, Void, String> {

		/**
		 * Set to the nested status value in the background; only "1" counts as success, and it
		 * stays empty after a network or JSON failure.
		 */
		String result="";

		@Override
		protected String doInBackground(String... arg0) {

			SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.profileView);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Fixed values select no office view and an empty office id; the profile is chosen
				// by vendorId with the stored app id and account type.
				nameValuePairs.add(new BasicNameValuePair("view_office", "0"));
				nameValuePairs.add(new BasicNameValuePair("app_id", (pref.getString("app_id", ""))));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("office_id", ""));
				nameValuePairs.add(new BasicNameValuePair("accountType", (pref.getString("account_type", ""))));

                Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");

				HttpResponse response = httpClient.execute(httpPost);
				String resultFromServer = helper.readStream(response.getEntity().getContent()).toString();
                Logger.logInfo("ResponserFromServer==", "" + resultFromServer);
				if (resultFromServer != null && resultFromServer.length() > 0) {
					try {
						JSONObject jsonObject = new JSONObject(resultFromServer);
						// The top-level "status" is itself parsed as a JSON object whose own
						// "status" holds the code; the profile sits under "vendor".
						JSONObject statusObject = new JSONObject(jsonObject.getString("status"));
						result = statusObject.getString("status");
						if (result.equalsIgnoreCase("1")) {
							JSONObject jsonData = jsonObject.getJSONObject("vendor");

							// getString throws JSONException for any missing key, which stops the
							// copy at that key; fields after it keep their previous values.
							fullName = jsonData.getString("fullname");
							firstName = jsonData.getString("firstname");
							lastName = jsonData.getString("lastname");
							email = jsonData.getString("email");
							company = jsonData.getString("Company");
							phone = jsonData.getString("Phone");
							sms = jsonData.getString("sms");
							address = jsonData.getString("Address");
							city = jsonData.getString("City");
							state = jsonData.getString("State");
							country = jsonData.getString("Country");
							website = jsonData.getString("Website");
							zip = jsonData.getString("Zip");
							countryId = jsonData.getString("CountryNo");
							stateId = jsonData.getString("StateNo");
                            showInviteCode = jsonData.getString("show_invite_code");
                            inviteCode = jsonData.getString("invite_code");
							pictureMd5 = jsonData.getString("picturemd5");
							pictureUrl = jsonData.getString("pictureurl");

						}
					} catch (JSONException e1) {
						e1.printStackTrace();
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
		protected void onPreExecute() {       

			progressDialog = new ProgressDialog(ClientProfile.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			// Close ProgressBar
			if (progressDialog != null && progressDialog.isShowing()) {
				// this.result is the field set in the background; the parameter of the same name
				// is the null that doInBackground returns.
				if (!this.result.equalsIgnoreCase("1")) {
					// show error connecting
					AlertDialog.Builder builder = new AlertDialog.Builder(ClientProfile.this);
					builder.setMessage("Can't get user data, please try again");
					builder.setCancelable(true);
					builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					AlertDialog alert11 = builder.create();
					alert11.show();
				} else {
					// populate field values
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							// onPostExecute already runs on the UI thread, so runOnUiThread
							// executes this at once: fields first, then a grey initials avatar
							// built from fullName, then the cached picture on top if the file
							// exists.
							populateFields();												
							// show default image first						
							AvatarDrawableFactory contactDrawable;

                            // create text drawable
							contactDrawable = AvatarDrawableFactory.getInstance().createAvatar(new InitialsFormatter().getInitials(fullName), Color.parseColor("#ADADAD"));

                            // set image
							profileImage.setImageDrawable(contactDrawable);
														
							// show saved image
							showSavedImage();
						}
					});
					
					// download image from url						
					downloadProfileImage();
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(result);


		}
	}

	class ProfileSaveTask extends AsyncTask<String, Void, String> {

		/**
		 * status and message come from the save response; "success", "duplicated" and anything
		 * else select the three dialogs in onPostExecute, and message is shown only for
		 * "duplicated".
		 */
		String status = "", message;

		@Override
		protected String doInBackground(String... params) {

			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.profileUpdate);
			try {
				// generate full location address
				String address = "";
				// Joins the non-empty parts with ", " for geocoding. Example: address 12 Main St,
				// city Springfield, empty state, country USA and empty zip give "12 Main St,
				// Springfield, USA, ", whose trailing separator is cut below; a zip is appended
				// without a separator, so nothing follows it.
				if (addressField.getEditableText().toString().trim().length()>0)
					address=addressField.getEditableText().toString().trim()+", ";
				if (cityField.getEditableText().toString().trim().length()>0){

					address=address+cityField.getEditableText().toString().trim() +", ";
				}
				if (stateField.getEditableText().toString().trim().length()>0){

					address=address+stateField.getEditableText().toString().trim()+", ";
				}
				if (countryField.getEditableText().toString().trim().length()>0){

					address=address+countryField.getEditableText().toString().trim()+", ";
				}
				if (zipField.getEditableText().toString().trim().length()>0){

					address=address+ zipField.getEditableText().toString().trim();
				}
				// remove trailing separator
				if (address.length()>2) {
					String lastTwoChar = address.substring(address.length()-2, address.length());
					if (lastTwoChar.equalsIgnoreCase(", ")) {
						address = address.substring(0, address.length()-2);
					}
				}

                Logger.logInfo("address", address);

				String latitude = "";
				String longitude = "";

				// geocode the address to get coordinates
				Geocoder geocoder = new Geocoder(ClientProfile.this);
				try {
					// Takes the first match only; with no match both coordinates stay empty
					// strings, while a geocoder IOException sends 0.00000 for each.
					List<Address> addresses = geocoder.getFromLocationName(address, 1);
					if (addresses != null && addresses.size()>0) {
						latitude = String.valueOf(addresses.get(0).getLatitude());
						longitude = String.valueOf(addresses.get(0).getLongitude());
					}
				} catch (IOException e) {
					e.printStackTrace();
					latitude = "0.00000";
					longitude = "0.00000";
				}

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Fields sent with the profile; category, description, title and listing go as
				// fixed blanks or zeros, and show_invite_code is echoed from the last load.
				nameValuePairs.add(new BasicNameValuePair("id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("office_id", ""));
				nameValuePairs.add(new BasicNameValuePair("firstname", firstNameField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("lastname", lastNameField.getEditableText().toString().trim()));                       

				nameValuePairs.add(new BasicNameValuePair("email", emailField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("Company", companyField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("Phone", phoneField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("sms", smsField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("Address", addressField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("City", cityField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("Zip", zipField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("Country", countryField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("State", stateField.getText().toString().trim()));
				// countryId and stateId come from the last load or picker choice, not from the
				// country and state text fields.
				nameValuePairs.add(new BasicNameValuePair("country_id", countryId));
				nameValuePairs.add(new BasicNameValuePair("state_id", stateId));
				nameValuePairs.add(new BasicNameValuePair("latitude", latitude));
				nameValuePairs.add(new BasicNameValuePair("longitude", longitude));

				nameValuePairs.add(new BasicNameValuePair("Website", websiteField.getText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("category", ""));                        
				nameValuePairs.add(new BasicNameValuePair("category_id", ""));
				nameValuePairs.add(new BasicNameValuePair("description", ""));
				nameValuePairs.add(new BasicNameValuePair("office_profile", "0"));
				nameValuePairs.add(new BasicNameValuePair("title", ""));
				nameValuePairs.add(new BasicNameValuePair("Listing", ""));
				nameValuePairs.add(new BasicNameValuePair("agentProfile", "0"));

                nameValuePairs.add(new BasicNameValuePair("show_invite_code", showInviteCode));
                nameValuePairs.add(new BasicNameValuePair("invite_code", inviteCodeField.getEditableText().toString().trim()));

                Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				HttpResponse response = httpClient.execute(httpPost);
				String resultFromServer = helper.readStream(response.getEntity().getContent()).toString();
                Logger.logInfo("save res", "" + resultFromServer);
				if (resultFromServer != null && resultFromServer.length() > 0) {
					try {
						JSONObject responseJSON = new JSONObject(resultFromServer);

						status = responseJSON.getString("status").toString().trim();
						message = responseJSON.getString("message");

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
		protected void onPreExecute() {       

			progressDialog = new ProgressDialog(ClientProfile.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {

			// Close ProgressBar
			if (progressDialog != null && progressDialog.isShowing()) {

				// One dialog is configured per outcome; only the success dialog's OK button closes
				// the screen, the others just dismiss.
				final AlertDialog alertDialog = new AlertDialog.Builder(ClientProfile.this).create();

				if (status.equalsIgnoreCase("success")) {

					alertDialog.setTitle("");
					SharedPreferences pref = getSharedPreferences("MyPrefsFile", 0);
					SharedPreferences.Editor editor = pref.edit();
					// First and last name are joined with one space, so an empty last name leaves
					// a trailing space in the stored full name.
					String fullName = firstNameField.getEditableText().toString().trim() +" "+lastNameField.getEditableText().toString().trim();
					editor.putString("fullname", fullName);
					editor.putString("firstname", firstNameField.getEditableText().toString().trim());
					editor.putString("user_email", emailField.getEditableText().toString().trim());
					editor.commit();
					alertDialog.setMessage("Updated Successfully");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();

							Intent profileUpdateSuccessIntent = new Intent();
							ClientProfile.this.setResult(RESULT_CANCELED, profileUpdateSuccessIntent);
							ClientProfile.this.finish();
						}
					});
					alertDialog.show();
				}else if (status.equalsIgnoreCase("duplicated")) {
					alertDialog.setTitle("");
					alertDialog.setMessage(message);
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}else {
					alertDialog.setTitle("");
					alertDialog.setMessage("Profile was not updated. Please try again.");
					alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							alertDialog.dismiss();
						}
					});
					alertDialog.show();
				}

			}
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
	}

	class CountryLoadTask extends AsyncTask<String, Void, String> {
		/**
		 * Raw response text, parsed in onPostExecute on the UI thread where the lists and dialog
		 * can be touched.
		 */
		String result = "";

		@Override
		protected String doInBackground(String... arg0) {


			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.listCountry);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Posts an empty form body; nothing narrows the country list.
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");

				HttpResponse response = httpClient.execute(httpPost);
				result = helper.readStream(response.getEntity().getContent()).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPreExecute() {       

			progressDialog = new ProgressDialog(ClientProfile.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String data) {

			// Close ProgressBar 
			if (progressDialog != null && progressDialog.isShowing()) {

				// When the progress dialog was dismissed or the body is empty, nothing is added
				// and countries stays empty, so the next tap fetches again.
				if (result != null && result.length() > 0) {
					try {
						JSONObject resultJsonObj = new JSONObject(result);
                        Logger.logInfo("JsonObj==", "" + resultJsonObj);
						String returnStatus = resultJsonObj.getString("status");
						if (returnStatus.equalsIgnoreCase("1")) {
							// load countries
							JSONArray countriesResult = resultJsonObj.getJSONArray("country");

							// Appends each id and country pair as an id/name map;
							// showCountryPicker starts this task only while the list is empty.
							for (int i = 0; i < countriesResult.length(); i++) {
								JSONObject countryObj = countriesResult.getJSONObject(i);
								String countryId = countryObj.getString("id");
								String countryName = countryObj.getString("country");

								// add to hashmap
								HashMap<String, String> country = new HashMap<String, String>();
								country.put("id", countryId);
								country.put("name", countryName);

								countries.add(country);
							}

							// Builds the same header, country and Cancel rows as showCountryPicker
							// and opens the dialog.
							OptionListAdapter adapter = new OptionListAdapter();

							// add separator
							adapter.addSeparator("Select Country", " ");
							String countryName = "";
							for (int i = 0; i < countries.size(); i++) {
								countryName = countries.get(i).get("name");
								adapter.addItem(countryName);
							}

							// add cancel option
							adapter.addItem("Cancel");
							adapter.selectionType = 3;

							optionsList.setAdapter(adapter);
							optionsList.setDivider(null);
							optionsList.setDividerHeight(0);

							optionsDialog.show();

						}else {
							// show no country
							AlertDialog.Builder builder = new AlertDialog.Builder(ClientProfile.this);
							builder.setMessage("No country data. Please try again.");
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// do nothing
								}
							});
							AlertDialog alert11 = builder.create();
							alert11.show();
						}



					} catch (JSONException e1) {
						// Malformed JSON is only logged; no dialog opens and the list keeps any
						// rows added before the failure.
						e1.printStackTrace();
					}
				}
			}
			progressDialog.dismiss();
			super.onPostExecute(data);
		}
	}

	class StateLoadTask extends AsyncTask<String, Void, String> {
		/**
		 * Raw response for the states of the selected country, parsed in onPostExecute.
		 */
		String result = "";

		@Override
		protected String doInBackground(String... arg0) {


			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.listState);

			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Sends the selected countryId as "country", so the list matches the last load or
				// country pick.
				nameValuePairs.add(new BasicNameValuePair("country", countryId));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				// Execute HTTP Post Request
				Logger.logError("SENCIDE", "Execute HTTP Post Request");

				HttpResponse response = httpClient.execute(httpPost);
				result = helper.readStream(response.getEntity().getContent()).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;
		}
		@Override
		protected void onPreExecute() {       

			progressDialog = new ProgressDialog(ClientProfile.this, ProgressDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String data) {

			// Close ProgressBar 
			if (progressDialog != null && progressDialog.isShowing()) {
				try {
					if (result != null && result.length() > 0) {
						JSONObject resultJsonObj = new JSONObject(result);
                        Logger.logInfo("JsonObj==", "" + resultJsonObj);
						String returnStatus = resultJsonObj.getString("status");
						if (returnStatus.equalsIgnoreCase("1")) {
							// load state
							JSONArray statesResult = resultJsonObj.getJSONArray("state");

							for (int i = 0; i < statesResult.length(); i++) {
								JSONObject stateObj = statesResult.getJSONObject(i);
								// Only the state name is kept; a selection later records the list
								// index as stateId.
								String stateName = stateObj.getString("state");

								// add to hashmap
								HashMap<String, String> state = new HashMap<String, String>();
								state.put("name", stateName);

								states.add(state);
							}

							// Same row layout as showStatePicker: header, states, then Cancel,
							// with selectionType 4.
							OptionListAdapter adapter = new OptionListAdapter();

							// add separator
							adapter.addSeparator("Select State", " ");
							String stateName = "";
							for (int i = 0; i < states.size(); i++) {
								stateName = states.get(i).get("name");
								adapter.addItem(stateName);
							}

							// add cancel option
							adapter.addItem("Cancel");
							adapter.selectionType = 4;

							optionsList.setAdapter(adapter);
							optionsList.setDivider(null);
							optionsList.setDividerHeight(0);

							optionsDialog.show();

						}else {
							// show no state
							AlertDialog.Builder builder = new AlertDialog.Builder(ClientProfile.this);
							builder.setMessage("No state data. Please try again.");
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// do nothing
								}
							});
							AlertDialog alert11 = builder.create();
							alert11.show();
						}
					}
				} catch (JSONException e1) {
					// Malformed JSON is only logged; no dialog opens and states keeps any rows
					// added before the failure.
					e1.printStackTrace();
				}

			}
			progressDialog.dismiss();
			super.onPostExecute(data);
		}
	}
}
