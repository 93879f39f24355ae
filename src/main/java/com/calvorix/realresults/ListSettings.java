/*
 * Shows and edits the settings of one list: its identity, flags and labels arrive as intent extras
 * and stay in string fields for the life of the screen. buildOptions turns those flags and stored
 * preferences into row labels, OptionsAdapter draws each label as a row with toggles or text
 * boxes, and row clicks open other screens or start network tasks. Each AsyncTask posts a form to
 * an endpoint and keeps the raw reply in its own field. On the main thread it then updates the
 * shared fields, the "refresh" preference and the row list when the reply's status is "1". Picked
 * or taken images come back through onActivityResult, are scaled to 140 by 140, saved as a private
 * PNG, turned by their EXIF orientation and uploaded as Base64 text.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Flags kept here as strings use "1" for on, and most checks compare with equalsIgnoreCase, so any
 * other value, including the empty default, counts as off.
 */
public class ListSettings extends Activity {

	/**
	 * Built in onCreate around this activity. Network checks, activity reports and stream reads
	 * all go through it, so it must exist before any row or task runs.
	 */
	ActivityTracker apiClient;

	/**
	 * Progress dialog shared by SaveImageTask, RemoveListTask, ShareTask, ReferralTask and
	 * PublicTask. Each task replaces it in onPreExecute, and its handler reads the reply only
	 * while this dialog is still showing.
	 */
	ProgressDialog requestDialog = null;
	/**
	 * Separate progress dialog for InviteCodeTask, so an invite save does not replace the dialog
	 * another running task checks.
	 */
	ProgressDialog inviteDialog = null;
	/**
	 * Separate progress dialog for RewardTask, checked and dismissed only by that task.
	 */
	ProgressDialog rewardDialog = null;
	/**
	 * Uri of the last picked or taken image. onActivityResult sets it before any scaling, so
	 * rotateAndScaleImage can later read that image's EXIF orientation.
	 */
	Uri photoUri;

	/**
	 * Identity values copied from the intent extras in onCreate. They are sent with the network
	 * requests and passed on to child screens; canBeRemoved equal to "1" adds the Remove List row
	 * for non-owners.
	 */
	String vendorId = "";
	String listId = "";
	String officeId = "";
	String canBeRemoved = "";

	/**
	 * The rest of the extras: labels, dates, a URL and "1"/"0" flags. After a successful save, the
	 * task handlers overwrite listShare, showRefer, business, inviteCode and reward, so rows bound
	 * later show the saved state.
	 */
	String accountType = "";
	String listName = "";
	String listDescription = "";
	String listShare = "";
	String listCreate = "";
	String listAdded = "";
	String userBusinessListId = "";
	String showListing = "";
	String listingUrl = "";
	String showCalculator = "";
	String email = "";
	String owner = "";
	String business = "";
	/**
	 * Comma-separated extra row labels that buildOptions appends after a separator row.
	 */
	String listOptions = "";
	String showRefer = "";
	String inviteCode = "";
	String independentList = "";
	String reward = "";
	
	/**
	 * Row labels read by OptionsAdapter, where "Empty" marks a blank separator row. buildOptions
	 * replaces the whole list, and getCount and resizeOptionList read whatever it holds at that
	 * moment.
	 */
	ArrayList<String> options = new ArrayList<String>();
	/**
	 * Photo source popup created on each showPhotoPicker call; photoOptionsListener dismisses it.
	 */
	HelpDialogPopup photoPopup;
	
	TextView titleText;
	TextView descriptionText;
	TextView dateText;
	/**
	 * Text boxes of the Invite Code and Reward rows, captured when getView binds those rows.
	 * submitInviteCode and submitReward read them, so they stay null until that row has been
	 * drawn.
	 */
	EditText inviteCodeEdit;
	EditText rewardEdit;
	ListView optionsList;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, because a window feature cannot be requested once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_settings);
		
		this.apiClient = new ActivityTracker(ListSettings.this);
		
		apiClient.runGarbageCollection();
		
        descriptionText = (TextView) findViewById(R.id.descriptionText);
        dateText = (TextView) findViewById(R.id.dateText);      
        titleText = (TextView) this.findViewById(R.id.titleText);
        
        RelativeLayout topBarLayout = (RelativeLayout) findViewById(R.id.top_bar);
        ImageView backImage = (ImageView) findViewById(R.id.back);
        
        // Every preference read or written on this screen uses this same private file, mode 0.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
        String primary_color = prefs.getString("primary_color", "");
        // The stored colour must be a string Color.parseColor accepts, such as a #RRGGBB value, or
        // the call throws and onCreate stops here.
        topBarLayout.setBackgroundColor(Color.parseColor(primary_color));
		
        optionsList = (ListView) this.findViewById(R.id.listOptions);
        optionsList.setFocusable(false);

        // The back arrow returns RESULT_OK with an empty intent, so the caller gets neither a
        // deleted nor an edited extra, then slides the screen out downward.
        backImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
			}
		});
        
		// With no extras at all, every field keeps its empty-string default.
		Bundle myBundle = getIntent().getExtras();
		if (myBundle != null) {			
			vendorId = myBundle.getString("vendor_id");
			officeId = myBundle.getString("office_id");
			accountType = myBundle.getString("account_type");
			listId = myBundle.getString("list_id");
			listName = myBundle.getString("list_name");
			listDescription = myBundle.getString("list_description");
			listShare = myBundle.getString("list_share");
			listCreate = myBundle.getString("list_create");
			listAdded = myBundle.getString("list_added");
			userBusinessListId = myBundle.getString("user_business_list_id");
			showListing = myBundle.getString("show_listing");
			listingUrl = myBundle.getString("listing_url");
			showCalculator = myBundle.getString("show_calculator");
			email = myBundle.getString("email");
			owner = myBundle.getString("owner");
			business = myBundle.getString("business");
			listOptions = myBundle.getString("listOption");
			showRefer = myBundle.getString("show_refer");
			inviteCode = myBundle.getString("invite_code");
			independentList = myBundle.getString("independent_list");
			reward = myBundle.getString("reward");
			canBeRemoved = myBundle.getString("can_be_remove");
		}
		
		Logger.logInfo("error", "vendor_id=" + vendorId);
		Logger.logInfo("error", "list_id=" + listId);
		Logger.logInfo("error", "office_id=" + officeId);
		Logger.logInfo("error", "account_type=" + accountType);
		Logger.logInfo("error", "list_name=" + listName);
		Logger.logInfo("error", "list_description=" + listDescription);
		Logger.logInfo("error", "list_share=" + listShare);
		Logger.logInfo("error", "list_create=" + listCreate);
		Logger.logInfo("error", "list_added=" + listAdded);
		Logger.logInfo("error", "user_business_list_id=" + userBusinessListId);
		Logger.logInfo("error", "show_listing=" + showListing);
		Logger.logInfo("error", "listing_url=" + listingUrl);
		Logger.logInfo("error", "show_calculator=" + showCalculator);
		Logger.logInfo("error", "email=" + email);
		Logger.logInfo("error", "owner=" + owner);
		Logger.logInfo("error", "business=" + business);
		Logger.logInfo("error", "listOption=" + listOptions);
		Logger.logInfo("error", "show_refer=" + showRefer);
		Logger.logInfo("error", "invite_code=" + inviteCode);
		Logger.logInfo("error", "independent_list=" + independentList);
		Logger.logInfo("error", "reward=" + reward);
		Logger.logInfo("error", "can_be_remove=" + canBeRemoved);
		
		// Owners always see the creation date. Other users see the date the list was added when
		// one was passed, for example "Date Added: " plus that value, and fall back to the
		// creation date when it is missing or empty.
		if (owner.equalsIgnoreCase("1")) {
			dateText.setText("Date Created: " + listCreate);
		} else {
			if (listAdded != null && listAdded.length() > 0) {
				dateText.setText("Date Added: " + listAdded);
			} else {
				dateText.setText("Date Created: " + listCreate);
			}
		}
		
		// Reports the screen view with the stored user id and app user id, each defaulting to an
		// empty string when unset.
		String userId = prefs.getString("user_id", "");
		String appUserId = prefs.getString("id", "");
		this.apiClient.trackUserActivity(userId, appUserId, "app_general", "View List Settings Screen", "");
		
		//populate the header
		refreshHeader();

		//populate options
		buildOptions();
		// Order matters: buildOptions must fill options before the adapter and resizeOptionList
		// read its size.
		optionsList.setAdapter(new OptionsAdapter());
		resizeOptionList();
		
		// Account status is fetched on a plain background thread, only when a network is present,
		// so onCreate does not wait for it.
		if (apiClient.isNetworkConnected()) {
			new Thread(new Runnable() {
			    public void run() {
			    	apiClient.fetchAccountStatus();
			    }
			}).start();
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Logger.logInfo("onPause", "in lists screen");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Logger.logInfo("onResume", "in lists screen");
	}
	
	/**
	 * Turns the stored PNG by its EXIF orientation, rewrites it, and uploads it as Base64 through
	 * SaveImageTask when online. It is called only from onActivityResult, after the scaled image
	 * was written under the list's file name.
	 */
	private void saveListImage() {
		// Called on the main thread, where runOnUiThread runs its action at once, so the file
		// loaded below already holds the turned image.
		rotateAndScaleImage();
				
		apiClient.runGarbageCollection();
		
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
		try {
			// A listId of 42 gives list_id42.png in the app's private files folder, the same name
			// rotateAndScaleImage and onActivityResult use.
			String filename = "list_id" + listId + ".png";
			
			Logger.logInfo("filename", filename);

			File file = getFileStreamPath(filename);
			// The bitmap is loaded by that file name through ImageStore.
			Bitmap bmp = new ImageStore().loadStoredImage(ListSettings.this, filename);
			
			apiClient.runGarbageCollection();
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// Quality 100 is passed, but PNG is lossless and ignores the quality value.
				bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
				
				FileOutputStream fos;
				fos = new FileOutputStream(file);
				// The same encoded bytes are written to disk and then Base64-encoded for the
				// request, so the local file and the uploaded image match byte for byte.
				byte[] photo = baos.toByteArray();
				fos.write(photo);
				fos.close();	
				
				byte[] byteImage = baos.toByteArray();
				String encImage = Base64.encodeToString(byteImage, Base64.DEFAULT );						
				
				// When isOnlineOrAlert returns false, the image stays saved locally and no request
				// starts.
				if (apiClient.isOnlineOrAlert()) {
					Logger.logInfo("error", "before save image");
					new SaveImageTask().execute(encImage);
				}
					
			} catch(OutOfMemoryError e) {
				// OutOfMemoryError is an Error, not an Exception, so it needs this catch of its
				// own; the outer catch would not see it.
				Logger.logInfo("error", "out of memory");
			}
		} catch (Exception e) {
			// Any other failure, such as a bitmap that could not be loaded, ends here and skips
			// the upload.
			e.printStackTrace();
		}
	}
	
	/**
	 * Reloads the list image by name, scales it to 140 by 140, turns it by the EXIF orientation of
	 * photoUri and writes it back under the same name. All of this runs inside runOnUiThread.
	 */
	private void rotateAndScaleImage() {
		
		runOnUiThread(new Runnable() {
		    
			@Override
			public void run() {
				//rotate the picture if needed
		        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		        
		        //get image
		       	String filename = "list_id" + listId + ".png";
				File taskImage = getFileStreamPath(filename);

				ImageStore imageStore = new ImageStore();
				// Reads the PNG written by onActivityResult just before this call.
				Bitmap bmp = imageStore.loadStoredImage(ListSettings.this, filename);
				apiClient.runGarbageCollection();
				
				Logger.logInfo("error", "before round image");
				
				//scale bitmap to 140 x 140
				Logger.logInfo("error", "before scale image");
				// A fixed square target stretches images that are not square; here the input is
				// already the 140 by 140 image saved earlier.
				Bitmap roundedBmp = Bitmap.createScaledBitmap(bmp, 140, 140, true);
							
					apiClient.runGarbageCollection();
					
				    // now check if the image needs to be rotated and do that if necessary
				    try{
				    	// ExifInterface reads the picked or taken image, since the stored PNG holds no
				    	// EXIF. Any failure here falls into the Throwable catch, and the unrotated
				    	// scaled bitmap is kept.
				    	ExifInterface exif = new ExifInterface(getContentResolver().openInputStream(photoUri));
				        // A missing tag reads as ORIENTATION_NORMAL, which reaches the default
				        // branch and leaves the matrix unturned.
				        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
				
				        Matrix matrix = new Matrix();
				        
				        
				        //1 corresponds to correct orientation
				        //6 corresponds to 90 degrees CW
				        //3 corresponds to 180 degrees CW
				        //8 corresponds to 270 degrees CW
				    	Logger.logInfo("ORIENTATION_ROTATE_90", ExifInterface.ORIENTATION_ROTATE_90 + "");
				    	Logger.logInfo("ORIENTATION_ROTATE_180", ExifInterface.ORIENTATION_ROTATE_180 + "");
				    	Logger.logInfo("ORIENTATION_ROTATE_270", ExifInterface.ORIENTATION_ROTATE_270 + "");
				    	
				    	Logger.logInfo("real orientation", orientation + "");
	
						// Example: a tag of ORIENTATION_ROTATE_90 adds a 90-degree turn to the
						// matrix. Because the bitmap is square, it stays 140 by 140 after any of
						// these turns.
						switch (orientation) {
						case ExifInterface.ORIENTATION_ROTATE_90:
							matrix.postRotate(90);
							break;
						case ExifInterface.ORIENTATION_ROTATE_180:
							matrix.postRotate(180);
							break;
						case ExifInterface.ORIENTATION_ROTATE_270:
							Logger.logInfo("error", "roate 270 ");
							matrix.postRotate(270);
							break;
						default:		//CAN BE 1 
							Logger.logInfo("error", "roate 0 recorrect to 90 ");
							break;
						}
						
				        // Applies the matrix to the whole bitmap, with filtering to smooth the
				        // turned pixels.
				        roundedBmp = Bitmap.createBitmap(roundedBmp, 0, 0, roundedBmp.getWidth(), roundedBmp.getHeight(),  matrix, true);
				        
				    }
				    catch (Throwable t){
				       t.printStackTrace();
				    }
					
			      apiClient.runGarbageCollection();
							
		    	  //save
				try {
					
					// Mode 0 is MODE_PRIVATE, so this replaces the earlier file contents and only
					// this app can read the file.
					FileOutputStream out = openFileOutput(filename,0);
				    roundedBmp.compress(Bitmap.CompressFormat.PNG, 100, out);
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

    /* begin image methods */

	public Bitmap decodeSampledBitmap(Uri imageUri) {
		
		// The first decode pass fills in only outWidth and outHeight and loads no pixels.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		try {
			//Returns a shared reference to the global ContentResolver object for the current Application.
			BitmapFactory.decodeStream(getContentResolver().openInputStream(imageUri), null, options);
			
			// Halving continues while either side is still at least reqSize, so both sides of the
			// result end up below 512.
			int reqSize = 512;
			
			int width = options.outWidth;
			int height = options.outHeight;
			int inSampleSize = 1;
			
			// Example: 3000 by 2000 becomes 1500 by 1000 (2), then 750 by 500 (4), then 375 by 250
			// (8), where the loop stops, so inSampleSize is 8. If the bounds pass failed and left
			// the sizes negative, the loop never runs and the sample size stays 1.
			while(width >= reqSize || height >= reqSize) {
				width /= 2;
				height /= 2;
				inSampleSize *= 2;
			}
			
			// A new Options object leaves inJustDecodeBounds off, so this pass decodes real
			// pixels.
			BitmapFactory.Options optionsFinal = new BitmapFactory.Options();
			optionsFinal.inSampleSize = inSampleSize;
		
			// A second stream is opened because the bounds pass has already read the first one.
			return BitmapFactory.decodeStream(getContentResolver()
		               .openInputStream(imageUri), null, optionsFinal);
		} catch (FileNotFoundException e) {
			// A Uri that cannot be opened yields null, and both image cases in onActivityResult
			// check for that.
			return null;
		}
	}

	/* end image methods */
	
	/* begin header methods */
	
	public void refreshHeader() {
		// Shows the current listName and listDescription; onCreate calls it once.
		titleText.setText(listName);
		descriptionText.setText(listDescription);
	}
	
	/* end header methods */
	
    /* begin other methods */
	public boolean canSetPublic(String isPublicFlag) {
		// Decides whether the public toggle may be used. isPublicFlag is the list's current state:
		// "1" means public, so switching would make the list private and the private quota is
		// checked; any other value checks the public quota. Both paths also need independentList
		// to be "1".
		Boolean enablePublic  = true;
		
		int max_private_lists = 0;
		int max_public_lists = 0;
		int private_list_count = 0;
		int public_list_count = 0;
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		// Unset limits and counts read as 0, and 0 >= 0 disables the toggle until real values are
		// stored.
		max_private_lists = settings.getInt("max_private_lists", 0);
		max_public_lists = settings.getInt("max_public_lists", 0);
		private_list_count = settings.getInt("private_list_count", 0);
		public_list_count = settings.getInt("public_list_count", 0);
		
	   	Logger.logInfo("error", "max_private_lists="+max_private_lists+", max_public_lists="+max_public_lists
	   						+", private_list_count="+private_list_count+", public_list_count="+public_list_count);
	   	
	   	// Example: current "1", independentList "1", max_private_lists 3 and private_list_count 2
	   	// gives true; a count of 3 gives false.
	   	if(isPublicFlag.equalsIgnoreCase("1")) {
	   		//check if can make private
	   		if(!this.independentList.equalsIgnoreCase("1") || private_list_count >= max_private_lists) {
				enablePublic = false;
			}
		} else {
			//check if can make public
			if(!this.independentList.equalsIgnoreCase("1") || public_list_count >= max_public_lists) {
				enablePublic = false;
			}
		}
		
		return enablePublic;
	}
	
	/**
	 * Rebuilds options from scratch from owner, business, showRefer, canBeRemoved, listOptions and
	 * independentList plus stored preferences. Callers must then set a new adapter and call
	 * resizeOptionList for the change to appear.
	 */
	public void buildOptions() {
		options = new ArrayList<String>();
		
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);      
	    
	    // Owners get the edit and image rows, then a separator, statistics and the public toggle
	    // in every branch below.
	    if(owner.equalsIgnoreCase("1")) {
			options.add("Update List Name & Description");
			options.add("Change Image");

			if (business.equalsIgnoreCase("1")) {
				// The three branches add the same rows, except that only the first, when the
				// stored app flag read here is "1", also adds Invite Code.
				String isClientLinktApp = prefs.getString("is_clientlinkt_app", "");
				
				if(isClientLinktApp.equalsIgnoreCase("1")) {
					
					options.add("Empty");
					options.add("View Statistics");
					options.add("List is Public");
					
					String accountType = prefs.getString("account_type", "");
					// This local accountType comes from preferences and hides the field that holds
					// the extra. Referral rows are skipped when it is client.
					if(!accountType.equalsIgnoreCase("client")) {
						options.add("Invite Code");
						options.add("Enable Referrals");
						
						// Reward is listed only while referrals are on, which is why ReferralTask
						// rebuilds the rows after a change.
						if (showRefer.equalsIgnoreCase("1")) {
							options.add("Reward");
						}
					}
				} else {
					options.add("Empty");
					options.add("View Statistics");
					options.add("List is Public");
					
					String accountType = prefs.getString("account_type", "");
					if(!accountType.equalsIgnoreCase("client")) {
						options.add("Enable Referrals");
						
						if (showRefer.equalsIgnoreCase("1")) {
							options.add("Reward");
						}
					}
				}
			} else {
				options.add("Empty");
				options.add("View Statistics");
				options.add("List is Public");
				
				String accountType = prefs.getString("account_type", "");
				if(!accountType.equalsIgnoreCase("client")) {
					options.add("Enable Referrals");
					
					if (showRefer.equalsIgnoreCase("1")) {
						options.add("Reward");
					}
				}
			}
		} else {
			// Non-owners get the rename row unless client_login_require is exactly "0"; a missing
			// value reads as empty and still adds the row.
			String client_login_require = prefs.getString("client_login_require", "");
			
			if(!client_login_require.equalsIgnoreCase("0")) {
				options.add("Update List Name");
				
				// Remove List comes after its own separator and only when the can_be_remove extra
				// was "1".
				if (canBeRemoved.equalsIgnoreCase("1")) {
					options.add("Empty");
					options.add("Remove List");
				}
			}
		}
		
		// Example: "Listings,Mortgage Calculator" adds a separator and then those two rows. Labels
		// are kept as given, without trimming, and only exact matches (case aside) trigger actions
		// in the click handler. Allow to Share, Listings and Mortgage Calculator can only appear
		// through this string.
		if(listOptions.length() > 0) {
			options.add("Empty");
	
			String allOptions[] = listOptions.split(",");
			for (int i=0; i < allOptions.length; i++) {
				String currentOption = allOptions[i];
				options.add(currentOption);
			}
		}
		
		// Delete List always comes last, after a separator, for owners of independent lists.
		if(owner.equalsIgnoreCase("1")) {
			if (this.independentList.equalsIgnoreCase("1")) {
				options.add("Empty");
				options.add("Delete List");
			}
		}
		
		Logger.logInfo("sections", options + "");
	}
	
	/**
	 * Sets the ListView height to fit every row, so all rows show without the list scrolling on
	 * its own. The work runs 100 ms later on a Handler created on the main thread and reads
	 * options at that moment.
	 */
	public void resizeOptionList() {
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		public void run() {
			// Converts 50 dp of row height and 1 dp of divider into pixels for the current screen
			// density, truncating each to an int.
			int paddingPx = (int) TypedValue.applyDimension(
	                   TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
			
			int barPx = (int) TypedValue.applyDimension(
	                   TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
			
			// Example: at density 2.0 with 8 rows, 100 px times 8 plus 2 px times 8 gives 816 px.
			int listViewSize = (paddingPx * options.size()) + (barPx * options.size());
			
		    ViewGroup.LayoutParams lp = optionsList.getLayoutParams();
		    lp.height = listViewSize;
		    optionsList.setLayoutParams(lp);
			}
		}, 100L);
		
		apiClient.runGarbageCollection();
	}
	
	/**
	 * Opens NewList with request code 5; onActivityResult closes this screen when that screen
	 * returns RESULT_OK with an "edited" extra.
	 */
	public void openEditList() {
		Intent intent = new Intent(this, NewList.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		// CLEAR_TOP reuses an existing NewList instance in the task and removes any screens
		// stacked above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("vendor_id", vendorId);
        intent.putExtra("list_id", listId);
        intent.putExtra("list_name", listName);
        intent.putExtra("list_description", listDescription);
        intent.putExtra("user_business_list_id", userBusinessListId);
        intent.putExtra("owner", owner);
        
        startActivityForResult(intent, 5);
	}
	
	/**
	 * The popup is placed at the bottom centre of the window that holds the top bar, and
	 * photoOptionsListener handles its buttons.
	 */
	public void showPhotoPicker() {
		this.photoPopup = new HelpDialogPopup(this, photoOptionsListener, "list_photo");
		this.photoPopup.showAtLocation((View) this.findViewById(R.id.top_bar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
		
	}
	
	/**
	 * Request code 6 has no case in onActivityResult, so returning from statistics changes nothing
	 * here.
	 */
	public void openStatistics() {
		Intent intent = new Intent(this, ViewStat.class);
		intent.putExtra("vendor_id", vendorId);
        intent.putExtra("list_id", listId);
        intent.putExtra("show_refer", showRefer);
		startActivityForResult(intent, 6);
	}
	
	/**
	 * RemoveListTask's reply decides whether this screen closes with a deleted extra.
	 */
	public void removeList() {
		if (apiClient.isOnlineOrAlert()) {
			new RemoveListTask().execute();
		}
	}
	
	/**
	 * Request code 7: any RESULT_OK return from DeleteList closes this screen with deleted set to
	 * "1".
	 */
	public void openDeleteList() {
		Intent intent = new Intent(this, DeleteList.class);
		intent.putExtra("vendor_id", vendorId);
        intent.putExtra("list_id", listId);
        intent.putExtra("business", business);
        intent.putExtra("account_type", accountType);
        intent.putExtra("office_id", officeId);
        startActivityForResult(intent, 7);
	}
		
	public void openListings() {
		if (!listingUrl.startsWith("http://")
		&& !listingUrl.startsWith("https://")) {
			listingUrl = "http://" + listingUrl;
		}
		
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(listingUrl));
		startActivityForResult(intent, 1);
		
		SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);

        String sanitizedVendorId = vendorId;
        String sanitizedOfficeId = officeId;

        // Account types 7, 10 and 11 send the office id with a blank vendor id; every other type
        // sends the vendor id with a blank office id.
        if (accountType.equalsIgnoreCase("7")
                    || accountType.equalsIgnoreCase("10")
                    || accountType.equalsIgnoreCase("11")) {
            sanitizedVendorId = "";
        } else {
            sanitizedOfficeId = "";
        }

        apiClient.trackShareActivity(prefs.getString("user_id", ""),
                                    prefs.getString("id", ""), sanitizedVendorId,
                                    sanitizedOfficeId, listId,
                                    "open_agent_listing", "", "");
	}
	
	/**
	 * Request code 2 has no case in onActivityResult, so the calculator's result is ignored.
	 */
	public void openMortgageCalculator() {
		Intent intent = new Intent(this, Calculator.class);
		intent.putExtra("vendor_id", vendorId);
		intent.putExtra("email", email);
		intent.putExtra("list_id", listId);
		intent.putExtra("account_type", accountType);
		intent.putExtra("office_id", officeId);
		intent.putExtra("owner", owner);
		intent.putExtra("business", business);
		
		intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivityForResult(intent, 2);
	}
	
	/**
	 * Sends the trimmed text only when it differs from the saved inviteCode, ignoring case, and
	 * only when online. Example: saved "ABC" and typed " abc " trim to a match, so nothing is
	 * sent.
	 */
	public void submitInviteCode() {
		if (!inviteCode.equalsIgnoreCase(inviteCodeEdit.getEditableText().toString().trim())) {
			if (apiClient.isOnlineOrAlert()) {
				new InviteCodeTask(inviteCodeEdit.getEditableText().toString().trim()).execute();
			}
		}
	}
	
	/**
	 * Same rule as submitInviteCode, compared against the saved reward and sent through
	 * RewardTask.
	 */
	public void submitReward() {
		if (!reward.equalsIgnoreCase(rewardEdit.getEditableText().toString().trim())) {
			if (apiClient.isOnlineOrAlert()) {
				new RewardTask(rewardEdit.getEditableText().toString().trim()).execute();
			}
		}
	}
	
	/* end other methods */
	
    /* begin result handler */
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		 apiClient.runGarbageCollection();
		
		 Logger.logInfo("onActivityResult", "resultCode " + resultCode + " requestCode " + requestCode);
    	
	    //get handles
	    apiClient.runGarbageCollection();
	    SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
	    
	    // Cancelled or other result codes do nothing, whatever the request code.
	    if (resultCode == RESULT_OK) {
	    	
	    	// Request code 7 is the delete screen; every other code goes through the switch, where
	    	// 1, 2 and 6 match no case.
	    	if (requestCode != 7) {
		    	Bitmap bmp = null;

		    	switch(requestCode){
		    	case 4:
		    			if (data != null) {
				            //determine the Uri of the image
		    				photoUri = data.getData();
		    				// photoUri is set before decoding so rotateAndScaleImage can read the
		    				// same image's EXIF later.
		    				bmp = decodeSampledBitmap(data.getData());
				            
				            // break leaves the switch, so nothing is saved or uploaded.
				            if (bmp == null) {
				            	Logger.logInfo("error", "bmp is null");
				            	break;
				            } else {
				            	Logger.logInfo("error", "bmp is not null");
				            }
				            
						    //scale bitmap to 140 x 140
						    Bitmap roundedBmp = Bitmap.createScaledBitmap(bmp, 140, 140, true);
						    
						    String filename = "list_id" + listId + ".png";		
							Logger.logInfo("filename ", filename);
							File taskImage = getFileStreamPath(filename);						
				    		// The old image is removed first, so a failed write below leaves no
				    		// stale picture under this name.
				    		if(taskImage.exists()) {
				    			taskImage.delete();
				    		}
				    		
				    	  	//save
							try {	
								FileOutputStream out = openFileOutput(filename,0);
								roundedBmp.compress(Bitmap.CompressFormat.PNG, 100, out);		    		
								out.close();
								
							} catch (FileNotFoundException e1) {		
								Logger.logInfo("error", "file not found");
								e1.printStackTrace();
							} catch (IOException e2) {			
								Logger.logWarning("error", "io exception");
								e2.printStackTrace();
							}
							
							// Must follow the write above, because saveListImage reloads this file
							// by name; it is still called when the write failed.
							saveListImage();
		    			}
		    			break ;
				// Camera result: handled the same way as the gallery case. It decodes the Uri in
				// data, or uses the thumbnail extra when no Uri is returned.
				case 3:
					Logger.logInfo("error", "onActivityResult, take photo");
					if (data != null) {
						//determine the Uri of the image 
						photoUri = data.getData();
						bmp = photoUri != null ? decodeSampledBitmap(photoUri) : data.getParcelableExtra("data");
						
						if (bmp == null) {
			            	Logger.logInfo("error", "bmp is null");
			            	break;
			            } else {
			            	Logger.logInfo("error", "bmp is not null");
			            }
						
						 //scale bitmap to 140 x 140
						Bitmap roundedBmp = Bitmap.createScaledBitmap(bmp, 140, 140, true);
						    
						String filename = "list_id" + listId + ".png";	
						Logger.logInfo("filename ", filename);
						File taskImage = getFileStreamPath(filename);						
				   		if(taskImage.exists()) {
				   			taskImage.delete();
				   		}
				   		
					  	//save
						try {	
							FileOutputStream out = openFileOutput(filename,0);
							roundedBmp.compress(Bitmap.CompressFormat.PNG, 100, out);		    		
							out.close();
							
						} catch (FileNotFoundException e1) {			
							Logger.logInfo("error", "file not found");
							e1.printStackTrace();
						} catch (IOException e2) {			
							Logger.logWarning("error", "io exception");
							e2.printStackTrace();
						}
						
						saveListImage();
					}
					break ;	   		    	
	    		case 5:
		    		if (data != null) {
		    			// Only an "edited" extra from NewList closes this screen, passing
		    			// RESULT_OK with an empty intent up to the caller.
		    			if (data.hasExtra("edited")) {			    		
		    				Intent intent = new Intent();
		    				setResult(RESULT_OK, intent);
		    				finish();
		    				
		    			}
		    		}
		    		break ;
	    		}
	    	} else {
	    		// Passes deleted set to "1" up to the caller and closes with the same slide-out as
	    		// the back arrow.
	    		Intent intent = new Intent();
				intent.putExtra("deleted", "1");
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
	    	}
		}
	}

    /* end result handler */
	
    /* begin adapter listener handler */
	
	private View.OnClickListener photoOptionsListener = new View.OnClickListener() {       
		public void onClick(View v) {
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
            
			// The popup is closed before either picker screen starts.
			photoPopup.dismiss();
			
			Intent intent;
					
			switch (v.getId()) {            
			case R.id.btn0:
				Logger.logInfo("error", "click on Take Photo");
				// Without an output Uri, the capture intent returns a small bitmap in the "data"
				// extra; case 3 in onActivityResult handles that.
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				startActivityForResult(intent, 3);
				break;
				
			case R.id.btn1:
				// Opens the gallery picker; its result arrives as request code 4 with the chosen
				// image's Uri.
				intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			    startActivityForResult(intent, 4);
			    break;
			}       
		} 
	};
	
	/* end adapter listener handler */
	
    /* begin model adapter classes */
	
	class OptionsAdapter extends BaseAdapter {
		
		/**
		 * The count follows options at call time. The tasks set a new adapter after rebuilding,
		 * since nothing here calls notifyDataSetChanged.
		 */
		public int getCount() {		
			return options.size();		
		}
		
		
		/**
		 * Returns the position, not the label; the row code reads labels from options directly.
		 */
		public Object getItem(int position) {	
			return position;		
		}	
		
		
		public long getItemId(int position) {	
			return position;		
		}	
		
		/**
		 * Inflates a new row on every call and ignores convertView, so every row starts with fresh
		 * toggles that have no listeners yet.
		 */
		public View getView(final int position, View convertView, ViewGroup parent) {
			
			//Create an inflater from the current Context (req) , Create a layout from an XML layout file
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(R.layout.text_cell, null);
			
			TextView cellText = (TextView) v.findViewById(R.id.cellText);	
			ToggleButton shareCheck = (ToggleButton) v.findViewById(R.id.allowShareCheck);
			ToggleButton referralCheck = (ToggleButton) v.findViewById(R.id.allowReferralCheck);
			ToggleButton publicCheck = (ToggleButton) v.findViewById(R.id.publicCheck);
			RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.parentLayout);
			
			// Checked states are set before the change listeners are attached below, so drawing a
			// row never starts a network task.
			if (listShare.equalsIgnoreCase("1")) {
				shareCheck.setChecked(true);	
			} else {
				shareCheck.setChecked(false);
			}
			
			if (showRefer.equalsIgnoreCase("1")) {
				referralCheck.setChecked(true);	
			} else {
				referralCheck.setChecked(false);
			}
			
			if (business.equalsIgnoreCase("1")) {				
				publicCheck.setChecked(true);	
			} else {
				publicCheck.setChecked(false);
			}
			
			//populate cell
			if (options.get(position).equalsIgnoreCase("Empty")) {				
				cellText.setVisibility(View.INVISIBLE);
				shareCheck.setVisibility(View.GONE);				
				layout.setBackgroundColor(Color.parseColor("#f6f6f6"));
			} else {
				cellText.setText(options.get(position));				
				layout.setBackgroundColor(Color.WHITE);
	        	    				        	
				// Remove List and Delete List are drawn in red text; they still act only through
				// the click handler below.
				if (options.get(position).equalsIgnoreCase("Remove List")
						|| options.get(position).equalsIgnoreCase("Delete List")) {
					cellText.setTextColor(Color.parseColor("#ff0000"));	
				} else if (options.get(position).equalsIgnoreCase("Allow to Share")) {				
					shareCheck.setVisibility(View.VISIBLE);
					
				} else if (options.get(position).equalsIgnoreCase("Enable Referrals")){
					referralCheck.setVisibility(View.VISIBLE);
					
				} else if (options.get(position).equalsIgnoreCase("List is Public")){
					publicCheck.setVisibility(View.VISIBLE);
					
					// The public toggle is enabled and shown only when canSetPublic allows a
					// change from the current business state.
					Boolean enablePublic = canSetPublic(business);
					publicCheck.setEnabled(enablePublic);
					if(!enablePublic) {
						publicCheck.setVisibility(View.GONE);
					}
					
					// The same row reads List is Private when business is "0".
					if (business.equalsIgnoreCase("0")) {
						cellText.setText("List is Private");	
					}
				} 
 				else if (options.get(position).equalsIgnoreCase("Invite Code")) {
					// The field keeps the most recently bound box, which is the one
					// submitInviteCode reads.
					inviteCodeEdit = (EditText) v.findViewById(R.id.inviteCodeEditText);
					inviteCodeEdit.setVisibility(View.VISIBLE);
					cellText.setText(options.get(position) + ": ");
					inviteCodeEdit.setText(inviteCode);
					
					// The keyboard's Done action hides the keyboard and submits; returning true
					// marks the action as handled.
					inviteCodeEdit.setOnEditorActionListener(new TextView.OnEditorActionListener () {
						public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							boolean handled = false ;
							if ( actionId == EditorInfo.IME_ACTION_DONE) {
								Logger.logInfo("IME_ACTION_DONE", "is pressed");
								
								InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
							    imm.hideSoftInputFromWindow(inviteCodeEdit.getWindowToken(), 0);
								submitInviteCode();
								
								handled = true ;
							}
							return handled ;
							}
					});
					
					// A hardware or soft Enter press also submits. Returning false lets the key
					// event still reach the text box.
					inviteCodeEdit.setOnKeyListener(new View.OnKeyListener() {
						  @Override
						  public boolean  onKey(View view, int rCode, KeyEvent event) {
							  if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								  Logger.logInfo("event", "captured");
									
								  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								  imm.hideSoftInputFromWindow(inviteCodeEdit.getWindowToken(), 0);
								  submitInviteCode();
							  }
							  return false ;
						}
					});	
                    
				} else if (options.get(position).equalsIgnoreCase("Reward")) {
					// Works like the Invite Code row, with rewardEdit, the saved reward and
					// submitReward.
					rewardEdit = (EditText) v.findViewById(R.id.rewardEditText);
					rewardEdit.setVisibility(View.VISIBLE);
					cellText.setText(options.get(position) + ": ");
					rewardEdit.setText(reward);
					
					rewardEdit.setOnEditorActionListener(new TextView.OnEditorActionListener () {
						  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
							  boolean handled = false ;
							  if ( actionId == EditorInfo.IME_ACTION_DONE) {
								  Logger.logInfo("IME_ACTION_DONE", "is pressed");
								  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								  imm.hideSoftInputFromWindow(rewardEdit.getWindowToken(), 0);
								  submitReward();
								  handled = true ;
							  }
							  return handled ;
						  }
					});
					
					rewardEdit.setOnKeyListener(new View.OnKeyListener() {
						  @Override
						  public boolean  onKey(View view, int rCode, KeyEvent event) {
							  if(event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
								  Logger.logInfo("event", "captured");
									
								  InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
								  imm.hideSoftInputFromWindow(rewardEdit.getWindowToken(), 0);
								  submitReward();
							  }
							  return false ;
						}
					});	
                    
				} 
			}
			// A user change sends "1" or "0" through ShareTask when online; listShare changes only
			// after the server confirms.
			shareCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton crl, boolean allowed) {
					String shareFlag;
					if (allowed) {
						shareFlag = "1";
					} else {
						shareFlag = "0";
					}
					
					Logger.logInfo("onCheckedChanged", "share=" + shareFlag);
					
					if (apiClient.isOnlineOrAlert()) {
						new ShareTask(shareFlag).execute();
					}
				}
			});
			
			// A user change sends the new referral flag through ReferralTask, which rebuilds the
			// rows when it succeeds.
			referralCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton crl, boolean allowed) {
					String referralFlag;
					if (allowed) {
						referralFlag = "1";
					} else {
						referralFlag = "0";
					}
					
					Logger.logInfo("onCheckedChanged", "referral=" + referralFlag);
					
					if (apiClient.isOnlineOrAlert()) {
						new ReferralTask(referralFlag).execute();
					}
				}
			});
			
			// A user change sends the new public flag through PublicTask, which updates business
			// and rebuilds the rows when it succeeds.
			publicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton crl, boolean allowed) {
					String isPublicFlag = "";
					if (allowed) {
						isPublicFlag = "1";
					} else {
						isPublicFlag = "0";
					}
					
					Logger.logInfo("onCheckedChanged", "isPublic=" + isPublicFlag);
					
					if (apiClient.isOnlineOrAlert()) {
						new PublicTask(isPublicFlag).execute();
					}
				}
			});
			
			// Labels with no branch here, such as separators, toggle rows and text-box rows, do
			// nothing when clicked.
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {	
					if (options.get(position).equalsIgnoreCase("Update List Name & Description")
							|| options.get(position).equalsIgnoreCase("Update List Name")) {
						openEditList();
					} else if (options.get(position).equalsIgnoreCase("Change Image")) {
						showPhotoPicker();
					} else if (options.get(position).equalsIgnoreCase("View Statistics")) {
						openStatistics();
					} else if (options.get(position).equalsIgnoreCase("Remove List")) {
						removeList();
					} else if (options.get(position).equalsIgnoreCase("Listings")) {
						openListings();
					} else if (options.get(position).equalsIgnoreCase("Mortgage Calculator")) {
						openMortgageCalculator();

					} else if (options.get(position).equalsIgnoreCase("Delete List")) {
						openDeleteList();
					}
				}
			});
			
			return v;		
		}
	}
	
	/**
	 * Posts vendor_id, list_id and the Base64 image to the list image endpoint. Only the reply's
	 * status is kept in responseText, and doInBackground returns null.
	 */
	class SaveImageTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		
		@Override
		protected String doInBackground(String... params) {			
			// The encoded image passed by saveListImage is the only parameter.
			String encImage = params[0];
			
			HttpClient httpClient = HttpClientFactory.createClient();	

			String url = Endpoints.saveListImage;		
			HttpPost httpPost = new HttpPost(url);
			
			try {

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId)); 
				nameValuePairs.add(new BasicNameValuePair("imagedata", encImage)); 

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				
				String responseStr = apiClient.readStream(inputStream).toString();
				Logger.logInfo("save image ", responseStr);
				
				// An empty reply, or one without JSON and a status, leaves responseText empty,
				// which handleResponse treats as failure.
				if(responseStr != null && responseStr.length() > 0) {
					JSONObject jsonObj = null;
					try {
						jsonObj = new JSONObject(responseStr);
						responseText =  jsonObj.getString("status").toString().trim();
						
						
						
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
		
		/**
		 * Runs on the main thread through onPostExecute. If the user cancelled the progress
		 * dialog, the reply is ignored and only the dismiss below runs.
		 */
		protected void handleResponse(String response) {
			
			if (requestDialog != null && requestDialog.isShowing()) {	
				apiClient.runGarbageCollection();
				
			   	// Status "1" counts as success; any other value, empty included, shows a short
			   	// failure toast.
			   	if (responseText.equalsIgnoreCase("1")) {
					SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
						
					SharedPreferences.Editor editor = prefs.edit();
					// This screen only writes the refresh preference and never reads it.
					editor.putString("refresh", "1");
					editor.commit();
					
					String userId = prefs.getString("user_id", "");	
					String appUserId = prefs.getString("id", "");
					apiClient.trackUserActivity(userId, appUserId, "app_general", "Save List Image Screen", "");
				}else {	
					Toast.makeText(getApplicationContext(), "Fail to update List Image", Toast.LENGTH_SHORT).show();
				}
			}
			
			requestDialog.dismiss();
			super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Cancelable, so the user can close it with back, which makes handleResponse skip the
			// reply.
			requestDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			requestDialog.setMessage("Please wait");
			requestDialog.setCancelable(true);
			requestDialog.show();
		}
	}
	
	/**
	 * Posts the app, user, vendor, list, user-business-list and owner values to the leave-list
	 * endpoint and keeps the raw reply text.
	 */
	class RemoveListTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		
		@Override
		protected  String doInBackground(String... params) {	
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();	

			String url = Endpoints.leaveList;
			HttpPost httpPost = new HttpPost(url);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("user_business_list_id", userBusinessListId));
				nameValuePairs.add(new BasicNameValuePair("owner", owner));
				
				Logger.logInfo("nameValuePairs",nameValuePairs + "");
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				// The whole reply is kept as text and parsed later on the main thread.
				responseText = apiClient.readStream(inputStream).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * Needs both status and message in the JSON; if either is missing, getString throws, the
		 * exception is caught, and no alert appears.
		 */
		protected void handleResponse(String response) {
			if (requestDialog != null && requestDialog.isShowing()) {
				JSONObject jsonObj = null;
				try {
					if(responseText != null && responseText.length() > 0) {
						jsonObj = new JSONObject(responseText);

						Logger.logInfo("JsonObj==", jsonObj + "");

						String statusStr = jsonObj.getString("status");				
						String messageStr = jsonObj.getString("message");
						
						// Success and failure both show the server's message; only the success
						// alert can close the screen.
						if (statusStr.equalsIgnoreCase("1")) {
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(messageStr);
							builder.setCancelable(true);
							// Only the OK button finishes with deleted set to "1". The alert is
							// cancelable, so a back press closes it and leaves this screen open.
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            			Intent intent = new Intent();
									intent.putExtra("deleted", "1");
									setResult(RESULT_OK, intent);
									finish();
									overridePendingTransition(R.anim.stay, R.anim.push_bottom_out);
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
						} else {					
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(messageStr);
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
    					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			requestDialog.dismiss();
		  	super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		@Override
		protected void onPreExecute()
		{
			requestDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			requestDialog.setMessage("Please Wait");
			requestDialog.setCancelable(true);
			requestDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Sends the new share flag, "1" or "0", with the app, user, vendor, list and app-user ids to
	 * the share endpoint and keeps the raw reply.
	 */
	class ShareTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		String shareFlag  = "";
		
		ShareTask(String shareFlag) {
			this.shareFlag = shareFlag;
		}
		
		@Override
		protected  String doInBackground(String... params) {	
			
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();	
			String url = Endpoints.shareList;

			HttpPost httpPost = new HttpPost(url);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", ""))); 
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("share", shareFlag));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
				
				Logger.logInfo("nameValuePairs",nameValuePairs + "");
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				responseText = apiClient.readStream(inputStream).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResponse(String response) {
			// A successful share change sets the refresh flag and keeps the flag sent. The toggle
			// already shows the new state, so no rebuild is needed.
			if (requestDialog != null && requestDialog.isShowing()) {
				JSONObject jsonObj = null;
				try {
					if(responseText != null && responseText.length() > 0) {
						jsonObj = new JSONObject(responseText);

						Logger.logInfo("JsonObj==", jsonObj + "");

						String statusStr = jsonObj.getString("status");				
						String messageStr = jsonObj.getString("message");
						
						if (statusStr.equalsIgnoreCase("1")) {
							SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("refresh", "1");
							editor.commit();
							listShare = shareFlag;
						} else {					
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(messageStr);
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
    					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			requestDialog.dismiss();
		  	super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		@Override
		protected void onPreExecute()
		{
			requestDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			requestDialog.setMessage("Please Wait");
			requestDialog.setCancelable(true);
			requestDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Sends the new referral flag with the app, user, list and app-user ids and keeps the raw
	 * reply text.
	 */
	class ReferralTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		String enableReferral  = "";
		
		ReferralTask(String enableReferral) {
			this.enableReferral = enableReferral;
		}
		
		@Override
		protected  String doInBackground(String... params) {	
			
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();		
			String url = Endpoints.saveListReferral;

			HttpPost httpPost = new HttpPost(url);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("enable_referral", enableReferral));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
				
				Logger.logInfo("nameValuePairs",nameValuePairs + "");
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				responseText = apiClient.readStream(inputStream).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResponse(String response) {
			if (requestDialog != null && requestDialog.isShowing()) {
				JSONObject jsonObj = null;
				try {
					if(responseText != null && responseText.length() > 0) {
						jsonObj = new JSONObject(responseText);

						Logger.logInfo("JsonObj==", jsonObj + "");

						String statusStr = jsonObj.getString("status");				
						String messageStr = jsonObj.getString("message");
						
						if (statusStr.equalsIgnoreCase("1")) {
							SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("refresh", "1");
							editor.commit();
							
							// Switching referrals off also clears the local reward, so the Reward
							// row starts empty if it is shown again.
							if (enableReferral.equalsIgnoreCase("0")) {
								reward = "";
							}
							// showRefer must be updated before buildOptions, which reads it to
							// decide whether the Reward row appears and how the referral toggle is
							// set.
							showRefer = enableReferral;
							
							buildOptions();
							optionsList.setAdapter(new OptionsAdapter());
							resizeOptionList();
						} else {					
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(messageStr);
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
    					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			requestDialog.dismiss();
		  	super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		@Override
		protected void onPreExecute()
		{
			requestDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			requestDialog.setMessage("Please Wait");
			requestDialog.setCancelable(true);
			requestDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Sends the new public flag with the app, user, app-user and list ids to the public endpoint
	 * and keeps the raw reply text.
	 */
	class PublicTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		String publicFlag  = "";
		
		PublicTask(String publicFlag) {
			this.publicFlag = publicFlag;
		}
		
		@Override
		protected  String doInBackground(String... params) {	
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();	
			String url = Endpoints.saveListPublic;
			
			
			HttpPost httpPost = new HttpPost(url);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("public", publicFlag));
				
				Logger.logInfo("nameValuePairs",nameValuePairs + "");
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				responseText = apiClient.readStream(inputStream).toString();
				Logger.logInfo("responseStr", responseText + "");
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResponse(String response) {
			if (requestDialog != null && requestDialog.isShowing()) {
				JSONObject jsonObj = null;
				try {
					if(responseText != null && responseText.length() > 0) {
						jsonObj = new JSONObject(responseText);

						Logger.logInfo("JsonObj==", jsonObj + "");

						String statusStr = jsonObj.getString("status");				
						String messageStr = jsonObj.getString("message");
						
						if (statusStr.equalsIgnoreCase("1")) {
							SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
							
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("refresh", "1");
							editor.commit();

					    	// Fetches account status again on a background thread, as onCreate
					    	// does, without waiting for it.
					    	new Thread(new Runnable() {
							    public void run() {
							    	apiClient.fetchAccountStatus();
							    }
							}).start();
							
							// business must change before the rebuild, because the public toggle,
							// its label and canSetPublic all read it.
							business = publicFlag;
							
							buildOptions();
							optionsList.setAdapter(new OptionsAdapter());
							resizeOptionList();
						} else {					
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(messageStr);
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
    					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			requestDialog.dismiss();
		  	super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		@Override
		protected void onPreExecute()
		{
			requestDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			requestDialog.setMessage("Please Wait");
			requestDialog.setCancelable(true);
			requestDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Its own inviteCode field holds the submitted text and hides the activity's field of the same
	 * name.
	 */
	class InviteCodeTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		String inviteCode  = "";
		
		InviteCodeTask(String inviteCode) {
			this.inviteCode = inviteCode;
		}
		
		@Override
		protected  String doInBackground(String... params) {	
			
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();
			String url = Endpoints.saveInviteCode;

			HttpPost httpPost = new HttpPost(url);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("invite_code", inviteCode)); 
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
				
				Logger.logInfo("nameValuePairs",nameValuePairs + "");
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				responseText = apiClient.readStream(inputStream).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResponse(String response) {
			// Checks inviteDialog, not requestDialog, so the reply is handled only while this
			// task's own dialog is showing.
			if (inviteDialog != null && inviteDialog.isShowing()) {
				JSONObject jsonObj = null;
				try {
					if(responseText != null && responseText.length() > 0) {
						jsonObj = new JSONObject(responseText);

						Logger.logInfo("JsonObj==", jsonObj + "");

						String statusStr = jsonObj.getString("status");				
						String messageStr = jsonObj.getString("message");
						
						if (statusStr.equalsIgnoreCase("1")) {
							// Saves the submitted code into the activity's field, so
							// submitInviteCode skips sending the same code again.
							ListSettings.this.inviteCode = inviteCode;
							
							SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("refresh", "1");
							editor.commit();
						} else {					
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(jsonObj.getString("message"));
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
    					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}	
			}
			inviteDialog.dismiss();
		  	super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		@Override
		protected void onPreExecute()
		{
			inviteDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			inviteDialog.setMessage("Please Wait");
			inviteDialog.setCancelable(true);
			inviteDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Its own reward field holds the submitted text and hides the activity's field; success copies
	 * it back through ListSettings.this.
	 */
	class RewardTask extends AsyncTask<String, Void, String> {	
		String responseText = "";
		String reward  = "";
		
		RewardTask(String reward) {
			this.reward = reward;
		}
		
		@Override
		protected  String doInBackground(String... params) {	
			
			SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			
			HttpClient httpClient = HttpClientFactory.createClient();		
			String url = Endpoints.saveListReward;

			HttpPost httpPost = new HttpPost(url);
			
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId)); 
				nameValuePairs.add(new BasicNameValuePair("reward", reward));
				nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
				
				Logger.logInfo("nameValuePairs",nameValuePairs + "");
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse httpResponse = (HttpResponse) httpClient.execute(httpPost);
				InputStream inputStream = httpResponse.getEntity().getContent();
				responseText = apiClient.readStream(inputStream).toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void handleResponse(String response) {
			// Checks rewardDialog, so the reply is handled only while this task's own dialog is
			// showing.
			if (rewardDialog != null && rewardDialog.isShowing()) {
				JSONObject jsonObj = null;
				try {
					if(responseText != null && responseText.length() > 0) {
						jsonObj = new JSONObject(responseText);

						Logger.logInfo("JsonObj==", jsonObj + "");

						String statusStr = jsonObj.getString("status");				
						String messageStr = jsonObj.getString("message");
						
						if (statusStr.equalsIgnoreCase("1")) {
							// Storing the saved value lets submitReward skip resending the same
							// reward.
							ListSettings.this.reward = reward;
							
							SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("refresh", "1");
							editor.commit();
						} else {					
							AlertDialog.Builder builder = new AlertDialog.Builder(ListSettings.this);
							builder.setMessage(jsonObj.getString("message"));
							builder.setCancelable(true);
							builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			            		public void onClick(DialogInterface dialog, int id) {
			            		}
			            	});
						
							AlertDialog alert = builder.create();
							alert.show();
    					}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			rewardDialog.dismiss();
		  	super.onPostExecute(response);
		}	
		
		@Override
		protected void onPostExecute(String response) {	
			handleResponse(response);
		}
		@Override
		protected void onPreExecute()
		{
			rewardDialog = new ProgressDialog(ListSettings.this,ProgressDialog.THEME_TRADITIONAL);
			rewardDialog.setMessage("Please Wait");
			rewardDialog.setCancelable(true);
			rewardDialog.show();
			super.onPreExecute();
		}
	}
	
	/* end model adapter classes */
}
