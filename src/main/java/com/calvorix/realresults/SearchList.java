/*
 * An Android screen that searches remote lists by keyword, shows the matches with a stored picture
 * or an initials avatar, and posts a tapped list to the server after the user confirms. Submitting
 * a query starts SearchTask, which posts the query and parses the reply into results. It then
 * binds a fresh ListCellAdapter, toggles the empty state and starts downloadPictures, whose thread
 * binds the list again once it finishes. A tap on a cell opens a confirm dialog that calls
 * removeList, and its RemoveListTask posts that row and drops it from results when the server
 * reports status 1. Both tasks, the adapter and the download thread share the results field and
 * the progressDialog field.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchList extends Activity
{
	/**
	 * Shared progress dialog; RemoveListTask shows, checks and dismisses this field directly,
	 * while SearchTask also keeps its own reference.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * Rows read by the adapter, both tasks and the picture download, each a map with the keys
	 * filled in showSearchResults; adapter positions index straight into it.
	 */
	ArrayList<HashMap<String,String>> results = new  ArrayList<HashMap<String,String>>();

	ListView listView;
	SearchView searchView;
	ActivityTracker apiHelper;
	TextView instructionView;
	
	public void clearSearchFocus()
	{
		searchView.clearFocus();
	}
	
	/**
	 * Passes the adapter position as text; the task parses it back to read list_id and vendor_id
	 * for the request and to remove that row on success.
	 */
	public void removeList(int index)
	{
		Logger.logInfo("click", "on index " + index);
		new RemoveListTask("" + index).execute(new String[0]);
	}
	
	/**
	 * Shows the instruction text instead of the list whenever there are no rows, e.g. before the
	 * first search, after the search box is closed, or after the last row is removed.
	 */
	public void updateEmptyState()
	{
		if (results.size() == 0)
		{
			listView.setVisibility(View.GONE);
			instructionView.setVisibility(View.VISIBLE);
		} 
		else
		{
			listView.setVisibility(View.VISIBLE);
			instructionView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Runs on a plain thread so downloads stay off the UI thread. It reads a copy of results
	 * taken on the calling thread, so the UI thread may replace the list meanwhile.
	 */
	public void downloadPictures()
	{
		final ArrayList<HashMap<String,String>> rows = new ArrayList<HashMap<String,String>>(results);
		new Thread(new Runnable() 
		{
		      public void run() 
		      {
		    	  // Connectivity is checked for each row, so rows reached while offline are
		    	  // skipped and not retried until the next search.
		    	  for (int i=0;i<rows.size();i++)
			  		{
			  			// get list id, md5, and image url
			  			String vendorId = rows.get(i).get("list_id");
			  			String md5 = rows.get(i).get("picturemd5");
			  			String imageURL = rows.get(i).get("pictureurl");
			  			
			  			if (apiHelper.isNetworkConnected())
			  			{
			  				ImageStore myStore = new ImageStore();
				  			// The row's list_id goes in as the vendorId argument; getView later
				  			// looks for a stored file named from the same list_id.
				  			myStore.downloadListImage(getApplicationContext(), md5, imageURL, vendorId);
			  			}	
			  		}
		    	  apiHelper.runGarbageCollection();
		    	  
		    	  // Setting a new adapter on the UI thread makes every visible cell run getView
		    	  // again, which now finds any stored files and shows them in place of the
		    	  // initials avatar.
		    	  runOnUiThread(new Runnable() 
			      {
			          @Override
			          public void run() 
			          {
			        	  listView.setAdapter(new ListCellAdapter());		              
			          }
			      });
		      }
		   }).start();
	}
	
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before setContentView, since window features can only be requested before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.search_list);
		apiHelper = new ActivityTracker(SearchList.this);
		apiHelper.runGarbageCollection();
		
		instructionView = (TextView) findViewById(R.id.instructionText);
		searchView = (SearchView) findViewById(R.id.searchView);
		listView = (ListView) findViewById(R.id.listOptions);
		listView.setFocusable(false);
		
		// Setup top bar
		RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);
		ImageView back = (ImageView) findViewById(R.id.back);
		
		SharedPreferences settings = getSharedPreferences("MyPrefsFile",0);
		String primaryColor = settings.getString("primary_color", "");
		// Expects primary_color to have been stored as a colour string that Color.parseColor
		// accepts, such as #RRGGBB, since the empty default cannot be parsed.
		topBar.setBackgroundColor(Color.parseColor(primaryColor));
		
		back.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				clearSearchFocus();
				Intent i = new Intent();
				// Returns RESULT_OK with an empty Intent, so the calling activity gets no data
				// back.
				setResult(RESULT_OK, i);
				finish();
			}
		});
		
		String end_user_id = settings.getString("user_id", "");
		String app_user_id = settings.getString("id", "");
		
		// Send API call for tracking
		
		apiHelper.trackUserActivity(end_user_id, app_user_id, "app_general", "Search Lists Remote Screen", "");
		// results starts empty, so the screen opens on the instruction text.
		updateEmptyState();
		
		// Setup search view field
		AutoCompleteTextView search_text = (AutoCompleteTextView) searchView.findViewById(searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null));
	    
	    if (search_text != null)
	    {
	    	search_text.setTextSize(17);
	    	search_text.setGravity(Gravity.CENTER_VERTICAL);
	    	
	    	int bottomPaddingBase = 9; 
		    Resources r = getResources();
		    DisplayMetrics metrics = r.getDisplayMetrics();
		    // Converts 9 dp to pixels for this screen, e.g. 18 px at a density of 2.0, so the
		    // padding looks the same across densities.
		    int bottomPadding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, bottomPaddingBase, metrics);
	    	
	    	search_text.setPadding(0, bottomPadding, 0, 0);
	    }
	    
	    searchView.requestFocusFromTouch();
	    // Keeps the search field expanded instead of collapsing it to an icon.
	    searchView.setIconifiedByDefault(false);
	    searchView.setFocusable(true);
	    
	    searchView.setOnCloseListener(new SearchView.OnCloseListener() 
	    {
			public boolean onClose() 
			{
				Logger.logInfo("onClose", "true");
				
				searchView.setQuery("", false);
				searchView.clearFocus();
				
				clearSearchFocus();
				apiHelper.runGarbageCollection();
				// Reset the result set
				results =  new  ArrayList<HashMap<String,String>>();
				updateEmptyState();
				// Returning false lets the SearchView carry out its own close handling after this
				// listener.
				return false;
			}
		});
	    
	    searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() 
	    {
	        @Override
	        public boolean onQueryTextSubmit(String query) 
	        {
	        	Logger.logInfo("onQueryTextSubmit", "true");
	        	
	        	// Blank or whitespace-only queries send no request; the task reads the query from
	        	// the SearchView itself, not from this argument.
	        	if (query.trim().length() > 0)
	        	{
	        		clearSearchFocus();
	        		new SearchTask().execute(new String[0]);
	        	}
	        	// Runs before the task finishes, so it reflects the rows from the previous search.
	        	updateEmptyState();
	            // Returning false also lets the SearchView perform its default submit action.
	            return false;
	        }

	        @Override
	        public boolean onQueryTextChange(String newText) 
	        {
	        	Logger.logInfo("onQueryTextChange", "true, newText=" + newText);
	        	
	        	
	           return false;
	        }   
	    });
	    
	}
	
	/***********************************************************/
	/**************** Remove List Class *************************/
	/***********************************************************/
	class RemoveListTask  extends AsyncTask
	{
		/**
		 * Raw body of the server reply, read by showResult; it stays empty if the request throws,
		 * and then no message dialog is shown.
		 */
		String response = "";
		/**
		 * Adapter position as text, parsed with Integer.parseInt wherever the row is needed.
		 */
		String index = "";

		RemoveListTask(String l)
		{
			index = l;
		}
		
		protected String sendRemoveRequest(String...param)
		{
			SharedPreferences settings = getSharedPreferences("MyPrefsFile",0);
			
			// Get the HTTP client
			DefaultHttpClient httpclient = HttpClientFactory.createClient();

			// Get create an HTTP post request with the URL of the API
			HttpPost httppost = new HttpPost(Endpoints.addList);

			// The row is read on the worker thread; the position must still be within results or
			// get throws.
			String list_id = results.get(Integer.parseInt(index)).get("list_id");
			String vendor_id = results.get(Integer.parseInt(index)).get("vendor_id");
			
			try 
			{	
				// Pack the search parameter into the POST request
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				// Five form fields are posted despite the capacity hint of two; the list grows as
				// needed.
				nameValuePairs.add(new BasicNameValuePair("app_id",Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("user_id",settings.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("list_id", list_id));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendor_id));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",settings.getString("id", "")));
				
				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				
				// Store the URL parameters into the POST request
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");

				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// The body is kept in the field rather than returned; this method returns null in
				// every case, so showResult works from the field.
				this.response = apiHelper.readStream(response.getEntity().getContent()).toString();

			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return null;
		}
			
		protected void showResult(String result)
		{
			// The reply is parsed only while the shared progress dialog is still up, so a reply
			// arriving after the user cancelled that dialog changes nothing.
			if(progressDialog!=null && progressDialog.isShowing())
			{
				AlertDialog alertDialog;
				try
				{
					if(response!=null && response.length()>0)
					{
						JSONObject JsonObj=new JSONObject(response);
						Logger.logInfo("JsonObj==", ""+JsonObj);
		
						String status=JsonObj.getString("status");
						String message=JsonObj.getString("message");
						
						// A status of "1" means success; any other value, e.g. "0", only shows the
						// server's message.
						if (status.equalsIgnoreCase("1"))
						{
							int i =  Integer.parseInt(index);
							
							// Removes the tapped row, e.g. the third cell removes index 2 and
							// later rows shift up by one.
							results.remove(i);
							
							// A new adapter rebuilds every cell, so the positions captured by
							// click listeners match the shortened list.
							listView.setAdapter(new ListCellAdapter());
							
							updateEmptyState();
							
							AlertDialog.Builder builder = new AlertDialog.Builder(SearchList.this);
							builder.setMessage(JsonObj.getString("message"));
							builder.setCancelable(true);
							builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() 
							{
								public void onClick(final DialogInterface dialog, final int id) 
								{
		
								}
							});
							alertDialog = builder.create();
							alertDialog.show();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(SearchList.this);
							builder.setMessage(JsonObj.getString("message"));
							builder.setCancelable(true);
							builder.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int id) {
								}
							});
							alertDialog = builder.create();
							alertDialog.show();
						}
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Dismissed whether or not the reply parsed or the dialog was still showing.
			progressDialog.dismiss();
			super.onPostExecute(result);
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			// The task is raw-typed; the cast holds because removeList calls execute with a
			// String[], which arrives as params unchanged.
			return sendRemoveRequest((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			showResult((String)result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Cancelable, so the user can close it early, and showResult then skips the reply.
			progressDialog = new ProgressDialog(SearchList.this, AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable( true);
			progressDialog.show();
			super.onPreExecute();
		}
	}
	
	/**
	 * Binds results to the list: each cell shows the list name, company and category, plus a
	 * stored image or an initials avatar, and a tap asks for confirmation before removeList runs.
	 */
	class ListCellAdapter extends BaseAdapter 
	{
	
		public ListCellAdapter() 
		{
			super();
		}
	
		@Override
		public int getCount() 
		{
			// Reads the outer field on each call, so it follows whichever list results currently
			// refers to.
			return results.size();
		}
	
		@Override
		public Object getItem(int position) 
		{
			// The position stands in for the item; rows are read from results directly.
			return position;
		}
	
		@Override
		public long getItemId(int position) 
		{
			return position;
		}
	
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) 
		{
			String listname = "";
			String company_category = "";
			
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new cell; convertView is not used.
			View listCell = inflater.inflate(R.layout.list_cell, null);
			
			TextView listnameText = (TextView) listCell.findViewById( R.id.listnameText);
			TextView companyText = (TextView) listCell.findViewById( R.id.companyText);
			ImageView companyIcon = (ImageView) listCell.findViewById( R.id.companyIcon);
			ImageView ownerIcon = (ImageView) listCell.findViewById( R.id.ownerIcon);
			ImageView profileImage = (ImageView) listCell.findViewById( R.id.profileImage);
			ownerIcon.setVisibility(View.GONE);
			
			listname = results.get(position).get("list_name");
			listnameText.setText(listname);
			
			// Every row from showSearchResults has both keys, since getString throws on a missing
			// one. Both non-empty, e.g. "Acme" and "Bakery", gives "Acme\nBakery"; otherwise the
			// non-empty one shows, or empty text if neither has a value.
			if (results.get(position).get("company").length() > 0 && results.get(position).get("category").length() > 0)
			{
				company_category = results.get(position).get("company") + "\n" + results.get(position).get("category");
			}
			else if (results.get(position).get("company").length() > 0)
			{
				company_category = results.get(position).get("company");
			}
			else
			{
				company_category = results.get(position).get("category");
			}
			
			companyText.setText(company_category);
			
			// Grab user details
			String vendor_id = "list_id" + results.get(position).get("list_id");
			String name = results.get(position).get("fullname");
			
			// Set profile picture, falling back to an initials avatar
			
			String filename = vendor_id + ".png";
			
			// Looks in the app's private files for "list_id" plus the row's list_id plus ".png",
			// e.g. list_id42.png for list_id 42.
			File file = getFileStreamPath(filename);
			
			if(file.exists())
			{
				ImageStore i = new ImageStore();
				Bitmap bitmap = i.loadStoredImage(SearchList.this, filename);
				profileImage.setImageBitmap(bitmap);
			}
			else
			{
				// Without a stored file, the avatar is drawn from the initials of fullname on a
				// fixed background colour.
				InitialsFormatter myInitialsFormatter = new InitialsFormatter();
				String contactName = myInitialsFormatter.getInitials(name);
				int backgroundColor = Color.parseColor("#ADADAD");
				Drawable drawable2 = AvatarDrawableFactory.getInstance().createAvatar(contactName, backgroundColor);
				profileImage.setImageDrawable(drawable2);
			}
			
			listCell.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0) 
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(SearchList.this);
					// The confirm button passes this cell's captured position to removeList;
					// Cancel only closes the dialog.
					builder.setMessage("Would you like to add " + results.get(position).get("list_name") + "?");
					builder.setCancelable(true);
					builder.setPositiveButton("Confirm",  new DialogInterface.OnClickListener() 
					{
						public void onClick(final DialogInterface dialog, final int id) 
						{
							dialog.cancel();
							removeList(position);
						}
					});
					
					builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
					{
						public void onClick(final DialogInterface dialog, final int id) 
						{
							dialog.cancel();
						}
					});
					
					AlertDialog alertDialog = builder.create();
					alertDialog.show();
					
				}
			});
		
			return listCell;
		}
	}
	
	/***********************************************************/
	/**************** Search List Class *************************/
	/***********************************************************/
	class SearchTask  extends AsyncTask
	{
		String response = "";
		/**
		 * Set in onPreExecute; it is the only dialog showSearchResults checks and dismisses.
		 */
		ProgressDialog progress = null;
		
		protected String sendSearchRequest(String...param)
		{
			SharedPreferences settings = getSharedPreferences("MyPrefsFile",0);
			
			// Get the HTTP client
			DefaultHttpClient httpclient = HttpClientFactory.createClient();
			// Get create an HTTP post request with the URL of the API
			HttpPost httppost = new HttpPost(Endpoints.searchList);
			
			try 
			{	
				// Lower-cased and trimmed before sending, e.g. "  Pizza " is sent as "pizza".
				String search_text = searchView.getQuery().toString().toLowerCase();
				search_text = search_text.trim();
				
				// Pack the search parameter into the POST request
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("search_text", search_text));
				nameValuePairs.add(new BasicNameValuePair("app_id",Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",settings.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("user_id",settings.getString("user_id", "")));
	
				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				
				// Store the URL parameters into the POST request
				httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	
				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				
				// Execute HTTP Post Request
				HttpResponse response = httpclient.execute(httppost);
				// As in RemoveListTask, the body lives in this field and the method returns null.
				this.response = apiHelper.readStream(response.getEntity().getContent()).toString();
	
			} 
			catch (ClientProtocolException e) 
			{
				e.printStackTrace();
			} 
			catch (IOException e) 
			{
				e.printStackTrace();
			}
			return null;
		}
			
		protected void showSearchResults(String result)
		{
			if(progress!=null && progress.isShowing())
			{
				AlertDialog alertDialog;
				try
				{
					if(response!=null && response.length()>0)
					{
						JSONObject JsonObj=new JSONObject(response);
						Logger.logInfo("JsonObj==", ""+JsonObj);
		
						String status= JsonObj.getString("status");
						
						// The outer status is itself parsed as a JSON object holding the real
						// status, e.g. {"status":"{\"status\":\"1\"}"}; getString gives the JSON
						// text when status is a nested object, so either form parses.
						JSONObject msgObj = new JSONObject(status);
						String msg_status= msgObj.getString("status");
						
						if (msg_status.equalsIgnoreCase("1"))
						{
							// Create a hashmap for all the listings that match the keyword
							results = new  ArrayList<HashMap<String,String>>();
							
							// Each entry of the agents array becomes one row; getString throws
							// JSONException on any missing field, which ends the loop and skips
							// the redraw below.
							JSONArray tempArray = JsonObj.getJSONArray("agents");
							
							for (int i=0;i<tempArray.length();i++)
							{
								JSONObject tempObject = tempArray.getJSONObject(i);
								
								String vendor_id = tempObject.getString("vendor_id");
								String full_name = tempObject.getString("vendor_name");
								// The server key is capitalised as Company, while the row key is
								// lower-case company.
								String company = tempObject.getString("Company");
								String category = tempObject.getString("vendor_category");
								String listName = tempObject.getString("list_name");
								String pictureMD5 = tempObject.getString("picturemd5");
								String pictureURL = tempObject.getString("pictureurl");
								String list_id = tempObject.getString("list_id");
								
								HashMap<String,String> temp = new HashMap<String,String>();
								
								temp.put("vendor_id",vendor_id);
								temp.put("fullname",full_name);
								temp.put("company",company);
								temp.put("category", category);
								
								temp.put("list_name", listName);
								temp.put("picturemd5", pictureMD5);
								temp.put("pictureurl", pictureURL);
								temp.put("list_id", list_id);
								
								results.add(temp);
							}
							
							listView.setAdapter(new ListCellAdapter());
							updateEmptyState();
							// Started after the adapter is set, so cells first show avatars, and
							// stored images appear when the download thread binds the list again.
							downloadPictures();
						}
						else
						{
							AlertDialog.Builder builder = new AlertDialog.Builder(SearchList.this);
							builder.setMessage(JsonObj.getString("message"));
							builder.setCancelable(true);
							builder.setPositiveButton("OK",
							
							new DialogInterface.OnClickListener() 
							{
								public void onClick(final DialogInterface dialog, final int id) 
								{
		
								}
							});
							alertDialog = builder.create();
							alertDialog.show();
						}
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			// Dismisses this task's own dialog, not whatever the shared field holds now.
			progress.dismiss();
			super.onPostExecute(result);
		}
		
		@Override
		protected Object doInBackground(Object... params) 
		{
			return sendSearchRequest((String[])params);
		}
		
		@Override
		protected void onPostExecute(Object result) 
		{
			showSearchResults((String)result);
		}
		
		@Override
		protected void onPreExecute() 
		{
			// Each search replaces the shared dialog; the task keeps its own, so a cancelled
			// search neither shows its results nor dismisses a later search's dialog.
			progressDialog = new ProgressDialog(SearchList.this, AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable( true);
			progressDialog.show();
			progress = progressDialog;
			super.onPreExecute();
		}
	}
}
