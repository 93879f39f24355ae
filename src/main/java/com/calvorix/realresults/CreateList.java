/*
 * Runs a screen for creating a list: the user fills in name, description, invite code and reward,
 * sets public, referral and image toggles, and saves. Saving posts the form from a background
 * task, and on a success status it either finishes with RESULT_OK or, when the image toggle is on,
 * starts a second task that uploads the stored photo for the new list id. The photo comes from a
 * popup that launches the camera (request 3) or the gallery (request 4). onActivityResult
 * downsamples the result and writes it to the app-private file select.png, which the upload task
 * reads back. The pickingPhoto flag, the image toggle and the popup's dismiss listener together
 * decide when the popup opens and whether the toggle stays on.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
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
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the back and save buttons through onClick; the other views get their own listeners in
 * onCreate.
 */
public class CreateList extends Activity implements View.OnClickListener
{	
	EditText listNameEdit;
	EditText listDescriptionEdit;
	EditText inviteCodeEdit;
	EditText rewardEdit;
	
	RelativeLayout publicView;
	RelativeLayout referralView;
	RelativeLayout imageView;
	
	ToggleButton publicCheck;
	ToggleButton referralCheck;
	ToggleButton imageCheck;
	
	/**
	 * Each dialog is created in its task's onPreExecute and checked in onPostExecute; if the user
	 * cancels it, the task's result is ignored.
	 */
	ProgressDialog saveProgressDialog = null;
	ProgressDialog imageProgressDialog = null;
	ActivityTracker apiHelper;
	/**
	 * True while the camera or gallery is open; it stops the toggle listener from reopening the
	 * popup and stops the dismiss listener from clearing the toggle.
	 */
	Boolean pickingPhoto = false;
	
	HelpDialogPopup photoPopup;
	
	/**
	 * Set from the create response's list_id in SaveListTask.onPostExecute and sent by
	 * ImageUploadTask, so it is only meaningful after a successful save.
	 */
	String listId;
	
	View rewardSeparator;
	
	/**
	 * Handles the photo popup buttons: btn0 opens the camera, btn1 opens the gallery and
	 * btn_cancel only closes the popup, which lets the dismiss listener clear the image toggle.
	 */
	private View.OnClickListener popupClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
         
            // The popup is dismissed before pickingPhoto is set, but a successful result in
            // onActivityResult checks the toggle again, so the final state does not rely on the
            // dismiss listener.
            photoPopup.dismiss();
            Intent intent;
            switch (v.getId())
            {
	            case R.id.btn0:
	            	pickingPhoto = true;
	            	Logger.logInfo("error","click on Take Photo");
		            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		            // Request code 3 is matched in onActivityResult, where the image can arrive as
		            // a content Uri or as a "data" bitmap extra.
		            startActivityForResult(intent, 3);
	            	break;
	            case R.id.btn1:
	            	pickingPhoto = true;
	            	Logger.logInfo("error","click on select from gallery");
		            intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		            
		            startActivityForResult(intent, 4);
	            	break;
	            case R.id.btn_cancel:
	            	Logger.logInfo("error","cancel");
	            	break;
            }
        }
    };
    
    /**
     * Decodes an image Uri in two passes, returning null when the stream cannot be opened; the
     * result is small enough to scale to a thumbnail without decoding the full picture.
     */
    public Bitmap decodeBitmap(Uri url) {
		BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
		// This first pass only reads the dimensions into outWidth and outHeight and allocates no
		// pixels.
		bitmapFactoryOptions.inJustDecodeBounds = true;
		try {
			BitmapFactory.decodeStream(getContentResolver().openInputStream(url), null, bitmapFactoryOptions);
			int width_tmp = bitmapFactoryOptions.outWidth, height_tmp = bitmapFactoryOptions.outHeight;
			int scale = 1;
			// Halves both sides until they are each under 512 and doubles the scale each time:
			// 2000x1500 goes to 1000x750 and then 500x375, giving inSampleSize 4. A 512x100 image
			// still halves once, because both sides must be under 512.
			while (true) {
				if (width_tmp < 512 && height_tmp < 512) {
		        	break;
				}
		        width_tmp /= 2;
		        height_tmp /= 2;
		        scale *= 2;
			}
			
			BitmapFactory.Options bitmapFactoryOptions2 = new BitmapFactory.Options();
			bitmapFactoryOptions2.inSampleSize = scale;
			// The stream is opened again because the bounds pass has already read the first one.
			return BitmapFactory.decodeStream(getContentResolver().openInputStream(url), null, bitmapFactoryOptions2);
		} catch (FileNotFoundException e) {
			
		}
		return null;	
	}

    
    /**
     * A new popup is built on every call and anchored at the bottom of the top bar; its dismiss
     * listener clears the image toggle unless a photo pick is in progress.
     */
    public void showPhotoPopup()
    {
    	photoPopup = new HelpDialogPopup(this, popupClickListener, "list_photo");
    	photoPopup.showAtLocation((View) this.findViewById(R.id.top_bar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
    	photoPopup.setOnDismissListener( new PopupWindow.OnDismissListener() {
    		  @Override
    		  public void onDismiss() {
    			Logger.logInfo("error", "on dismiss popup");
    			// This covers a popup closed by Cancel or by tapping outside it: the toggle goes
    			// back to off.
    			if (imageCheck.isChecked())
    				if (pickingPhoto == false)
    					imageCheck.setChecked(false);
    		  }});
    	
    }
    
    /**
     * Recomputes which optional fields show from the account type, the referral and public toggles
     * and the is_clientlinkt_app setting. It is called once in onCreate and again on each referral
     * or public toggle change.
     */
    public void updateFieldVisibility()
    {
    	SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
    	
		//account type 
		String accountType = settings.getString("account_type", "");
		// Client accounts never offer referral, so the toggle is also unchecked here and
		// SaveListTask sends enable_referral as 0.
		if (accountType.equalsIgnoreCase("client"))
		{
			referralView.setVisibility(View.GONE);
			referralCheck.setChecked(false);
			rewardEdit.setVisibility(View.GONE);
			rewardSeparator.setVisibility(View.GONE);
		}
		else
		{
			referralView.setVisibility(View.VISIBLE);
			rewardEdit.setVisibility(View.VISIBLE);
			rewardSeparator.setVisibility(View.VISIBLE);
			// For non-client accounts the reward field shows only when referral is on; otherwise
			// its text is cleared, so a hidden reward is sent as empty.
			if (!referralCheck.isChecked())
			{
			rewardEdit.setVisibility(View.GONE);
			rewardEdit.setText("");
			rewardSeparator.setVisibility(View.GONE);
			}
		}
		
		// The invite code shows only for a public list when is_clientlinkt_app is "1". A private
		// list also clears the text; a public list with any other setting only hides the field.
		if (publicCheck.isChecked())
		{	
			String isClientlinkt = settings.getString("is_clientlinkt_app", "");
			if (isClientlinkt.equalsIgnoreCase("1"))
				{
				inviteCodeEdit.setVisibility(View.VISIBLE);
				}
			else
			{
				inviteCodeEdit.setVisibility(View.GONE);
			}
		}
		else
		{
			inviteCodeEdit.setVisibility(View.GONE);
			inviteCodeEdit.setText("");
		}
    }
    
    /**
     * Hides the soft keyboard for each of the three windows before the screen finishes or a save
     * starts.
     */
    public void hideKeyboard()
    {
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(listNameEdit.getWindowToken(), 0);		
	    imm.hideSoftInputFromWindow(listDescriptionEdit.getWindowToken(), 0);		

		
		imm.hideSoftInputFromWindow(inviteCodeEdit.getWindowToken(), 0);		
    }
	
	/**
	 * Handles results from the camera (3) and the gallery (4). On success it downsamples, squares
	 * and saves the image to select.png. On failure or a null bitmap it turns the image toggle
	 * off. Every path ends with pickingPhoto set to false.
	 */
	@Override
	public void onActivityResult(int reqCode, int resultCode, Intent data) {
	    super.onActivityResult(reqCode, resultCode, data);
	    
	    apiHelper.runGarbageCollection();

		Logger.logInfo("onActivityResult", "resultCode "+resultCode+" requestCode "+reqCode);

		
	    apiHelper.runGarbageCollection();
	    
	    SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
	    
		if (resultCode == Activity.RESULT_OK) 
	    {
	    	switch (reqCode) {
	    	      case 3:
		    			// pickingPhoto is still true at this point, so checking the toggle does
		    			// not make its listener reopen the popup.
		    			imageCheck.setChecked(true);
	    	    		Logger.logInfo("error","onActivityResult, take photo");
		                
	    	    		if (data != null)
	    	    		{
		    	    		Uri selectedImage = data.getData();
		    	    		// A Uri is decoded through decodeBitmap; without one, the camera's
		    	    		// "data" extra bitmap is used as it is.
		    	    		Bitmap b = selectedImage != null ? decodeBitmap(selectedImage) : data.getParcelableExtra("data");
		    	    		if (b == null)
		    	    		{
		    	    			Logger.logInfo("error", "bmp is null");
		    	    			imageCheck.setChecked(false);
		    	    			break;
		    	    		}
		    	    		else
		    	    		{
		    	    			Logger.logInfo("error", "bmp is not null");
		    	    		}
		    	    		// decodeBitmap can return null, which is handled above;
		    	    		// the result is always squared to 140x140, whatever the aspect ratio.
		    	    		Bitmap b1 = Bitmap.createScaledBitmap(b, 140, 140, true);
		    	    		String filename = "select.png";
		    	    		Logger.logInfo("filename ", ""+filename);
		    	    		// Any earlier select.png is deleted and rewritten, so only the most
		    	    		// recent pick is uploaded.
		    	    		File file = CreateList.this.getFileStreamPath(filename);
		    	    		if (file.exists()) 
		    	    	    {
		    	    	        file.delete();
		    	    	    }
		    	    	    FileOutputStream outputStream;
		    	    	    try {
		    	    	    	outputStream = CreateList.this.openFileOutput(filename, Context.MODE_PRIVATE);
		    	    	    	b1.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
		    	    	    	outputStream.close();
		    	    	
		    	    		} catch (FileNotFoundException e) {
		    	    	    	Logger.logInfo("error", "file not found");
		    	    			e.printStackTrace();
		    	    	    } catch (IOException e) {
		    	    	    	Logger.logWarning("error", "io exception");
		    	    	    	e.printStackTrace();
		    	    		}
	    	    		}
				pickingPhoto = false;
		    		break;
		    	      // Gallery results always come as a Uri, which goes straight to decodeBitmap.
		    	      case 4:
		    			imageCheck.setChecked(true);
		    	    		if (data != null)
		    	    		{
			    	    		Uri selectedImage = data.getData();
			    	    		Bitmap b = decodeBitmap(selectedImage);
			    	    		if (b == null)
			    	    		{
			    	    			Logger.logInfo("error", "bmp is null");
			    	    			imageCheck.setChecked(false);
			    	    			break;
			    	    		}
			    	    		else
			    	    		{
			    	    			Logger.logInfo("error", "bmp is not null");
			    	    		}
			    	    		Bitmap b1 = Bitmap.createScaledBitmap(b, 140, 140, true);
			    	    		String filename = "select.png";
			    	    		Logger.logInfo("filename ", ""+filename);
			    	    		File file = CreateList.this.getFileStreamPath(filename);
			    	    		if (file.exists()) 
			    	    	    {
			    	    	        file.delete();
			    	    	    }
			    	    	    FileOutputStream outputStream;
			    	    	    try {
			    	    	    	outputStream = CreateList.this.openFileOutput(filename, Context.MODE_PRIVATE);
			    	    	    	b1.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			    	    	    	outputStream.close();
			    	    	
			    	    		} catch (FileNotFoundException e) {
			    	    	    	Logger.logInfo("error", "file not found");
			    	    			e.printStackTrace();
			    	    	    } catch (IOException e) {
			    	    	    	Logger.logWarning("error", "io exception");
			    	    	    	e.printStackTrace();
			    	    		}
		    	    		}
					pickingPhoto = false;
			    	break;

		    	}
	    	pickingPhoto = false;

	    }
	    else
	    {
	    	Logger.logInfo("error","onActivityResult, result cancel");
	    	switch (reqCode) {
	    	      // Case 3 falls through to case 4, so a cancelled camera or gallery request
	    	      // clears the toggle the same way.
	    	      case 3:
   	    	      case 4:
			      		imageCheck.setChecked(false);
	    	    }
	    }
	    
	    pickingPhoto = false;
	}
	
    /**
     * Back from the device reports RESULT_CANCELED to the caller, as the back button in onClick
     * does.
     */
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
		Intent intent;
		intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
    }

	@Override
	public void onClick(View v) 
	{
		Intent intent;
		switch (v.getId())
		{
			case R.id.back:
			{
				hideKeyboard();
				intent = new Intent();
				setResult(RESULT_CANCELED, intent);
				finish();
				break;
			}
			// Save goes ahead only with a non-blank trimmed list name, and the task starts only
			// when apiHelper.isOnlineOrAlert() returns true.
			case R.id.saveBtn:
			{
				hideKeyboard();
				//if list name is not entered, show alert
				String listName = listNameEdit.getEditableText().toString().trim();
				if (listName.length() == 0)
				{
					new AlertDialog.Builder(this).setTitle("").setMessage("Please enter List Name.").setNeutralButton("Ok", null).show();
				}
				else
				{
					if (apiHelper.isOnlineOrAlert())
						new SaveListTask().execute();
				}
				break;
			}
		}
	}
	
	/**
	 * Uploads the stored select.png as a Base64 form field with the vendor id and listId. It is
	 * started only after a successful create, and it finishes the screen when the response status
	 * is "1".
	 */
	class ImageUploadTask extends AsyncTask
	{
	
		/**
		 * Stays empty when the request, the read or the JSON parsing fails, and onPostExecute then
		 * shows the failure toast.
		 */
		String status = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			imageProgressDialog = new ProgressDialog(CreateList.this, AlertDialog.THEME_TRADITIONAL);
			imageProgressDialog.setMessage("Please wait");
			imageProgressDialog.setCancelable(true);
			imageProgressDialog.show();

		}
		
		@Override
		protected Object doInBackground(Object[] arg0) {
			
			File file = CreateList.this.getFileStreamPath("select.png");
			Bitmap b = new ImageStore().loadStoredImage(CreateList.this, "select.png");

		    HttpClient client = (DefaultHttpClient)HttpClientFactory.createClient();

			HttpPost post = new HttpPost(Endpoints.saveListImage);
			
		    try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				// The bitmap is encoded to PNG bytes once; the same bytes are written back to
				// select.png and Base64-encoded for the request.
				b.compress(Bitmap.CompressFormat.PNG, 100, baos);
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(baos.toByteArray());
				fos.close();
	
				// Flag 0 is Base64.DEFAULT, which inserts line breaks; the form entity then
				// URL-encodes the string.
				String encodedImage = Base64.encodeToString(baos.toByteArray(), 0);
				
				SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
				
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("vendor_id", settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("imagedata", encodedImage));
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = client.execute(post);

				String responseString = "";
				responseString = apiHelper.readStream(response.getEntity().getContent()).toString();
				
				Logger.logInfo("save image ", responseString);
				if (responseString != null)
				{
					JSONObject jsonObj;
					if (responseString.length() > 0)
					{
						try {
							jsonObj = new JSONObject(responseString);
							status = jsonObj.getString("status").toString().trim();
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}catch (OutOfMemoryError e)
			{
				// A very large bitmap can run out of memory while encoding; status then stays
				// empty and the failure toast appears.
				Logger.logInfo("error", "out of memory");
			}
		    
		    return null;
		}
		protected void onPostExecute(Object result) 
		{
			// Results are handled only while the progress dialog is still showing, so a save the
			// user cancelled does not finish the screen.
			if (imageProgressDialog != null) {
				if (imageProgressDialog.isShowing()) {
					apiHelper.runGarbageCollection();
					if (status.equalsIgnoreCase("1"))
					{
						Intent intent;
						intent = new Intent();
						setResult(RESULT_OK, intent);
						intent.putExtra("added", "1");
						finish();
					}
				    else
				    {
				    	Toast.makeText(getApplicationContext(), 
								"Fail to update List Image", Toast.LENGTH_SHORT).show();
				    }
				}
			}
			imageProgressDialog.dismiss();
			super.onPostExecute(result);
		}
		
	}
	
	/**
	 * Posts the list form to the create endpoint and keeps the raw response text. onPostExecute
	 * parses it and, on status "1", either finishes the screen or hands off to ImageUploadTask.
	 */
	class SaveListTask extends AsyncTask
	{
		String response = "";
		@Override
		protected void onPreExecute() {
			saveProgressDialog = new ProgressDialog(CreateList.this, AlertDialog.THEME_TRADITIONAL);
			saveProgressDialog.setMessage("Please Wait"); 
			saveProgressDialog.setCancelable(true);
			saveProgressDialog.show();
			
			super.onPreExecute();
		}
		@Override
		protected Object doInBackground(Object[] arg0) {
			SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", 0);
			HttpClient client = (DefaultHttpClient)HttpClientFactory.createClient();
			HttpPost post = new HttpPost(Endpoints.createList);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Toggle states are sent as the strings "1" and "0".
				String pub = "0";
				if (publicCheck.isChecked())
				{
					pub = "1";
				}
				String enableReferral = "0";
				if (referralCheck.isChecked())
				{
					enableReferral = "1";
				}
				nameValuePairs.add(new BasicNameValuePair("list_description",  listDescriptionEdit.getEditableText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("list_name",  listNameEdit.getEditableText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("app_id",  Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id",  myPrefs.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",  myPrefs.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("public",  pub));
				// The invite code and reward are sent even when hidden; updateFieldVisibility
				// usually clears them, so they arrive empty.
				nameValuePairs.add(new BasicNameValuePair("invite_code",  inviteCodeEdit.getEditableText().toString().trim()));
				nameValuePairs.add(new BasicNameValuePair("enable_referral",  enableReferral));
				nameValuePairs.add(new BasicNameValuePair("reward",  rewardEdit.getEditableText().toString().trim()));
				
					Logger.logInfo("nameValuePairs", ""+nameValuePairs);
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				Logger.logError("SENCIDE","Execute HTTP Post Request");

				HttpResponse resp = client.execute(post);
				
					response = apiHelper.readStream(resp.getEntity().getContent()).toString();

			} catch (ClientProtocolException e) {
			 
				e.printStackTrace();
			} catch (IOException e) {
			
				e.printStackTrace();
			}
			return null;
		}
		/**
		 * An empty response, such as after a network error, leaves the dialog to be dismissed with
		 * no message. Bad JSON is only logged.
		 */
		protected void onPostExecute(Object result) 
		{	
			if (saveProgressDialog != null) {
				if (saveProgressDialog.isShowing()) {
					JSONObject jsonObj;
					String status = "";
					String message = "";
					try {
						if (response != null &&  response.length() > 0)
						{
							jsonObj = new JSONObject(response);
							Logger.logInfo("JsonObj==", jsonObj+"");
							status = jsonObj.getString("status");
							message = jsonObj.getString("message");
							if (status.equalsIgnoreCase("1"))
							{
								// listId has to be set before ImageUploadTask starts, because that
								// task sends it as list_id.
								listId = jsonObj.getString("list_id");
								if (imageCheck.isChecked())
								{
									new ImageUploadTask().execute();
								}
								else
								{
									Intent intent;
									intent = new Intent();
									setResult(RESULT_OK, intent);
									intent.putExtra("added", "1");
									finish();
								}
							}
							else
							{
								// Any status other than "1" shows the server's message in a dialog
								// whose OK button only closes it.
								AlertDialog.Builder builder = new AlertDialog.Builder(CreateList.this);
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
			}
			saveProgressDialog.dismiss();	
			super.onPostExecute(result);
		}
	}
	
	/**
	 * Binds the views, colours the top bar from primary_color, logs the screen visit, and applies
	 * list quotas and the referral default. Listeners are attached only after the initial toggle
	 * states are set.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.create_list);

		apiHelper = new ActivityTracker(this);
		apiHelper.runGarbageCollection();
		
		RelativeLayout topBar = (RelativeLayout)findViewById(R.id.top_bar);
		publicView = (RelativeLayout)findViewById(R.id.public_view);
		referralView = (RelativeLayout)findViewById(R.id.referral_view);
		imageView = (RelativeLayout)findViewById(R.id.image_view);
	
		publicCheck = (ToggleButton)findViewById(R.id.public_check);
		referralCheck = (ToggleButton)findViewById(R.id.referral_check);
		imageCheck = (ToggleButton)findViewById(R.id.image_check);
		rewardSeparator = (View)findViewById(R.id.reward_separateView);
		
		TextView publicStaticText = (TextView)findViewById(R.id.public_static_text);

		// The image toggle is never shown; tapping the image row is the only way the user turns it
		// on.
		imageCheck.setVisibility(View.GONE);

		// When the toggle is already on, setChecked(true) changes nothing and fires no callback,
		// so the popup opens only on an off-to-on change.
		imageView.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	imageCheck.setChecked(true);
		    }
		});
		ImageView back = (ImageView)findViewById(R.id.back);
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
		topBar.setBackgroundColor(Color.parseColor(settings.getString("primary_color", "")));
		
      	TextView saveBtn = (TextView)findViewById(R.id.saveBtn);
		
		
		back.setOnClickListener(this);
		saveBtn.setOnClickListener(this);
    
		listNameEdit = (EditText)findViewById(R.id.list_name_edit);
		listDescriptionEdit = (EditText)findViewById(R.id.list_description_edit);
		inviteCodeEdit = (EditText)findViewById(R.id.invite_code_edit);
		rewardEdit = (EditText)findViewById(R.id.reward_edit);
		
		//save trackuserActivity
		String userId = settings.getString("user_id", "");
		String appUserId = settings.getString("id", "");
		apiHelper.trackUserActivity(userId,appUserId, "app_general", "Create New List Screen", "");

		// Quotas and counts default to 0 when missing.
		int max_private_lists = settings.getInt("max_private_lists", 0);
		int max_public_lists = settings.getInt("max_public_lists", 0);
		int private_list_count = settings.getInt("private_list_count", 0);
		int public_list_count = settings.getInt("public_list_count", 0);
		
		Logger.logInfo ("error", "max_private_lists="+max_private_lists +", max_public_lists="+max_public_lists + ", private_list_count="+private_list_count+", public_list_count="+public_list_count);
		// With both kinds under quota, the public toggle is left free. If only public is available
		// (public 2 of 5, private 3 of 3), the list is forced public. If only private is
		// available, it is forced private. When neither branch matches, including all-zero
		// defaults where 0 < 0 is false, nothing changes here.
		if (public_list_count < max_public_lists && private_list_count < max_private_lists)
		{
			
		}
		else
		{
			if (public_list_count < max_public_lists)
			{
				publicCheck.setChecked(true);
				publicCheck.setEnabled(false);
				// public toggle Button is invisible, toggle is on public
				publicCheck.setVisibility(View.GONE);
				publicView.setVisibility(View.GONE);
			}
			else if (private_list_count < max_private_lists)
			{
				publicCheck.setChecked(false);
				publicCheck.setEnabled(false);
				// public toggle Button is invisible, toggle is off public, show private as text
				publicCheck.setVisibility(View.GONE);
				publicStaticText.setText("List is Private");

				publicView.setVisibility(View.GONE);
			}
		}
		// When show_refer is "1", referral starts on for non-client accounts, so the reward field
		// shows at once.
		String showRefer = settings.getString("show_refer", "");
		if (showRefer.equalsIgnoreCase("1"))
		{
			String accountType = settings.getString("account_type", "");
			if (!accountType.equalsIgnoreCase("client"))
				referralCheck.setChecked(true);
		}
		updateFieldVisibility();
		
		// Listeners are attached after the initial setChecked calls, so those setup changes do not
		// trigger callbacks; updateFieldVisibility above reflects them.
		referralCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
    			updateFieldVisibility();
            }
        });
		
		publicCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
    			updateFieldVisibility();
            }
        });
		
		imageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
            	// Opens the popup only on a real check, not one set during a pick, so the checks
            	// onActivityResult makes do not open it again.
            	if (isChecked && pickingPhoto == false)
            		showPhotoPopup();
            }
        });
	}
}
