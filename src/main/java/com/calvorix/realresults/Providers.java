/*
 * Shows the user's service providers grouped by category, where each category row expands in place
 * to list its providers and a tapped provider opens for editing. Provider data is one JSON reply
 * held in providerJson: it comes first from ResultsDatabase, then from the userProviders endpoint,
 * and is saved back to the database in the background. categoryItems keeps the category order and
 * open state, and showItems flattens it into the rows the adapter draws. Agent accounts first pick
 * an office, whose user_id then stands in for the signed-in user's id in every provider read,
 * request and sort. Sorting and editing both return through request code 7, which reloads local
 * data when the "refresh" preference is "1".
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Providers extends Activity implements View.OnClickListener{
	/**
	 * providerListView is the main list on the screen, and officeListView is the list inside
	 * officeDialog that offers the offices.
	 */
	ListView providerListView,
			 officeListView;
	/**
	 * providerJson holds the whole provider reply with its nested "status", "category" and
	 * "provider" parts, and every builder here parses it again instead of keeping parsed objects.
	 */
	String providerJson,
		    providerStatus = "",
		    unusedMessage = "",
		    pendingStatus = "";
	ActivityTracker networkHelper;
	ProgressDialog providerDialog = null,
				   loadingDialog = null;
	Dialog officeDialog;
	Button officeButton;
	/**
	 * providerIndex is the position of the tapped provider in the "provider" array, read later by
	 * ProviderDetailTask; officeIndex points into offices and stays -1 until selectOffice or the
	 * dialog sets it.
	 */
	int providerIndex = 0,
		officeIndex = -1;
	/**
	 * categoryItems has one map per category in reply order, and showItems is the flattened row
	 * list that ProviderListAdapter draws, rebuilt from categoryItems by buildShowList.
	 */
	ArrayList<HashMap<String, String>> showItems = new ArrayList<HashMap<String, String>>(),
			 						   categoryItems = new ArrayList<HashMap<String, String>>();
	ArrayList<HashMap<String, String>> offices = new ArrayList<HashMap<String, String>>();
	/**
	 * localDataLoaded records whether loadLocalProviders drew cached data; RemoteProvidersTask
	 * uses it to decide on a progress dialog and on its fallback.
	 */
	Boolean officesLoaded = Boolean.valueOf(false),
			localDataLoaded = Boolean.valueOf(false);
	/**
	 * Ids of expanded categories, kept apart from categoryItems so buildCategoryList can restore
	 * the open state after a reload replaces every category map.
	 */
	ArrayList<String> expandedCategoryIds = new ArrayList<String>();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.providers);

		networkHelper = new ActivityTracker(this);
		networkHelper.runGarbageCollection();

		// Create database instance
		ResultsDatabase.initializeInstance(new ClientDbHelper(this));

		// Ids of the categories that are expanded
		expandedCategoryIds = new ArrayList<String>();
		// Every read and write of settings in this class goes through this one preferences file.
		final String PREFS_NAME = "MyPrefsFile";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		String primaryColor = prefs.getString("primary_color", "");
		RelativeLayout header = (RelativeLayout)findViewById(R.id.top_bar);
		RelativeLayout staticMain = (RelativeLayout)findViewById(R.id.staticMain);
		ImageView imageView = (ImageView)findViewById(R.id.back);

			Button addButton = (Button)findViewById(R.id.add_btn);

		//Set Colors
		header.setBackgroundColor(Color.parseColor(primaryColor));

		Drawable A = addButton.getBackground();
		// mutate gives this button its own drawable state, so the colour filter does not tint
		// other views that share the same background resource.
		A.mutate();
		A.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
		addButton.setBackgroundDrawable(A);

		// Handle actions
	    imageView.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View view)
	    	{
	    		// The back arrow and the system back key both finish with RESULT_OK and an empty
	    		// intent.
	    		Intent returnIntent = new Intent();
	    		setResult(RESULT_OK, returnIntent);
	    		finish();
	    	}
	    });
	    addButton.setOnClickListener(new View.OnClickListener(){
	    	@Override
	    	public void onClick(View view)
	    	{
				try {
					// JSONException is declared by openSortProviders but is only logged here, so a
					// failure leaves the user on this screen.
					openSortProviders();
				} catch (JSONException e) {
					e.printStackTrace();
				}
	    	}
	    });

	    providerListView = (ListView)findViewById(R.id.listProviders);
		providerListView.setFocusable(false);

		officeButton = (Button)findViewById(R.id.officeBtn);
		officeButton.setOnClickListener(this);

		// The office dialog and its list are built once here and reused; onClick only swaps in a
		// fresh adapter before each show.
		officeDialog = new Dialog(this);
        officeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        officeDialog.setContentView(R.layout.multi_section_dialog);
        officeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        officeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        officeDialog.setCanceledOnTouchOutside(true);
        officeListView = (ListView)officeDialog.findViewById(R.id.listItems);

		// Hide or show the office selection view
		RelativeLayout selectView = (RelativeLayout)findViewById(R.id.selectionView);

		// Only non-client accounts with account type id "10" pick an office; everyone else goes
		// straight to providers stored under their user_id.
		if (!prefs.getString("account_type", "").equalsIgnoreCase("client") && prefs.getString("account_type_id", "").equalsIgnoreCase("10")) {
			selectView.setVisibility(View.VISIBLE);
			// loadProviders selects an office before loading providers, because for agents the
			// provider lookup reads offices at officeIndex.
			loadProviders();
		} else {
			selectView.setVisibility(View.GONE);
			// Non-agent accounts never load offices, so offices stays empty and officeIndex stays
			// -1 for them.
			loadLocalProviders();
		}

		// Reports that this screen was opened, using the stored user and device ids with a fixed
		// module and entity type and an empty entity id.
		String id = prefs.getString("user_id", "");
		String userDeviceId = prefs.getString("id", "");
		String module = "app_general";
		String entityType = "Manage Service Providers Screen";
		String entityId = "";
		networkHelper.trackUserActivity(id, userDeviceId, module, entityType, entityId);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	public void loadProviders()
	{
			// Cached offices are read first so the screen can fill without waiting for the
			// network.
			offices = ResultsDatabase.getInstance().fetchOffices(Endpoints.appId);
			Logger.logInfo("db message: ", "local office list " + offices);

			Boolean loadLocalData = Boolean.valueOf(true);
			// With cached offices, the office and its local providers are shown at once and the
			// office list refreshes only when a network is present; with none cached,
			// isOnlineOrAlert is used instead of isNetworkConnected.
			if (offices.size() > 0) {
				selectOffice();
				loadLocalProviders();
				loadLocalData = Boolean.valueOf(networkHelper.isNetworkConnected());
			}
			else {
				loadLocalData = Boolean.valueOf(networkHelper.isOnlineOrAlert());
			}

			// The flag passed on decides whether OfficesTask runs at all; when no offices were
			// cached, that task's completion is what loads providers.
			fetchOffices(loadLocalData);
	}

	public void fetchOffices(Boolean loadRemoteData) // Load remote offices
	{
		// Only starts the task; the office list changes later, in OfficesTask.onPostExecute on the
		// UI thread.
		if (loadRemoteData.booleanValue()) { // We'll run the office request only if the flag allows it
			new OfficesTask().execute();
		}
	}

	public void loadLocalProviders() {
		// Starts true, so if the cached JSON fails to parse the remote request still runs.
		Boolean loadLocalData = true;
		localDataLoaded = false;
		final String PREFS_NAME = "MyPrefsFile";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
		// The vendor whose providers are read is the user's own user_id for clients and for
		// account types other than "10", and otherwise the user_id of the office at officeIndex.
		JSONObject jsonObj;

		// Load local data (if it exists) and refresh ui
		providerJson = ResultsDatabase.getInstance().getUserProviderJson(
				(prefs.getString("account_type", "")
						.equalsIgnoreCase("client") || !prefs.getString(
						"account_type_id", "").equalsIgnoreCase("10")) ? prefs
						.getString("user_id", "") : offices.get(officeIndex)
						.get("user_id"), Endpoints.appId);
		Logger.logInfo("db message: ", "local provider " + providerJson);

		try {
			if (providerJson != null && providerJson.length() > 0) {
				// The reply nests its status: the top "status" value is itself parsed as a JSON
				// object whose own "status" field holds "1" or another code.
				JSONObject json_data = new JSONObject(providerJson);
				String status = json_data.getString("status");
				jsonObj = new JSONObject(status);

				providerStatus = jsonObj.getString("status");

				if (providerStatus.equalsIgnoreCase("1")) {
					JSONArray jsonArray = json_data.getJSONArray("provider");
					Logger.logInfo("local jsonobjbb", jsonArray + "");

					// A cached list with providers is drawn at once, and the remote refresh then
					// runs only if a network is connected.
					if (jsonArray.length() > 0) {
						localDataLoaded = true;
						buildCategoryList();
						loadLocalData = Boolean.valueOf(networkHelper
								.isNetworkConnected());
					} else {
						// For own-account users an empty cached list counts as not loaded, so the
						// remote task shows its progress dialog; an agent's office may simply have
						// no providers, so its empty list is drawn as loaded.
						if (prefs.getString("account_type", "")
								.equalsIgnoreCase("client")
								|| !prefs.getString("account_type_id", "")
								.equalsIgnoreCase("10")) {
							localDataLoaded = false;
							loadLocalData = Boolean.valueOf(networkHelper
									.isOnlineOrAlert());
						} else {
							localDataLoaded = true;
							buildCategoryList();
							loadLocalData = Boolean.valueOf(networkHelper
									.isNetworkConnected());
						}
					}
				} else {
					// A cached status other than "1" is treated like having no cache at all.
					localDataLoaded = false;
					loadLocalData = Boolean.valueOf(networkHelper
							.isOnlineOrAlert());
				}
			} else {
				localDataLoaded = false;
				loadLocalData = Boolean.valueOf(networkHelper.isOnlineOrAlert());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		networkHelper.runGarbageCollection();

		// The remote request captures officeIndex when it is created here, so it only applies its
		// reply if the same office is still selected.
		fetchRemoteProviders(loadLocalData);
	}

	public void fetchRemoteProviders(Boolean loadRemoteData) // Load remote providers
	{
		// Without the flag nothing is fetched, and the list stays as drawn from local data.
		if (loadRemoteData.booleanValue()) { // We'll run the provider request only if the flag allows it
			new RemoteProvidersTask().execute();
		}
	}

	public void buildCategoryList()
	{
		// The "category" json array holds the category order
		JSONObject jsonObj;
		try
		{
			// With no JSON, or status "0", categoryItems keeps its previous entries, and the show
			// list and adapter are rebuilt from them anyway.
			if (providerJson != null && providerJson.length() > 0)
			{
				JSONObject json_data = new JSONObject(providerJson);
				String status = json_data.getString("status");
				jsonObj = new JSONObject(status);

				providerStatus = jsonObj.getString("status");

				if (providerStatus.equalsIgnoreCase("0"))
				{
				}
				else if (providerStatus.equalsIgnoreCase("1"))
				{
					// Categories come from the "category" array, and their order in the reply is
					// the order on screen.
					JSONArray jsonArray = json_data.getJSONArray("category");

					// Default to closed
					// Build a list of categories with their count and open/ closed state
					while (categoryItems.size() > 0)
					{
						// A single clear empties the list, so this loop body runs at most once.
						categoryItems.clear();
					}
					for (int i = 0; i < jsonArray.length(); i++)
					{
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						String categoryId = jsonObject.getString("id");
						String categoryName = jsonObject.getString("category_name");
						String count = jsonObject.getString("count");
						// Every category starts collapsed unless its id is in expandedCategoryIds;
						// for example, with ids ["4"] saved, category "4" comes back with
						// show_providers "1" after a reload.
						String showProviders = "0";

						// If in the array, then expand
						if (expandedCategoryIds.contains(categoryId))
						{
							showProviders = "1";
						}

						// Add each category
						HashMap<String, String> item = new HashMap<String, String>();
						item.put("category_id", categoryId);
						item.put("category_name", categoryName);
						item.put("count", count);
						item.put("show_providers", showProviders);
						categoryItems.add(item);
					}
				}
			}
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}

		// Build the displayed list of categories and their providers
		try
		{
			buildShowList();
		}
		catch(JSONException e)
		{
			e.printStackTrace();
		}
		// DISPLAY THE LIST ITEMS
		ListAdapter adapter = new ProviderListAdapter();
		// A new adapter is set rather than notifying the old one, and the list height is then
		// recomputed for the new row count.
		providerListView.setAdapter(adapter);
		resizeListView();

		networkHelper.runGarbageCollection();
	}

	public void downloadCategoryImages()
	{
		Thread thread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Just download updates from network here
				Boolean loadOnline = networkHelper.isNetworkConnected();


				// The whole body runs on a plain background thread; loadOnline is checked once,
				// before any download starts.
				final String PREFS_NAME = "MyPrefsFile";
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);
				JSONObject jsonObj;

				try
				{
					if (providerJson != null && providerJson.length() > 0)
					{
						JSONObject json_data = new JSONObject(providerJson);
						String status = json_data.getString("status");
						jsonObj = new JSONObject(status);

						providerStatus = jsonObj.getString("status");

						if (providerStatus.equalsIgnoreCase("0"))
						{
						}
						else if (providerStatus.equalsIgnoreCase("1"))
						{
							JSONArray jsonArray = json_data.getJSONArray("category");
							for (int i = 0; i < jsonArray.length(); i++)
							{
								JSONObject jsonObject = jsonArray.getJSONObject(i);
								String categoryId = jsonObject.getString("id");
								String categoryImageUrl = jsonObject.getString("category_image");
								String timestamp = jsonObject.getString("timestamp");

								// Save the category image locally
								if (loadOnline)
								{
									// Each category's image is fetched with its timestamp and id,
									// and this happens only when a network was present at the
									// start of the thread.
									new ImageStore().downloadCategoryImage(getApplicationContext(), timestamp, categoryId, categoryImageUrl);
								}
							}
						}
					}
				} catch(JSONException e)
				{
					e.printStackTrace();
				}
				// The adapter is replaced on the UI thread so that getView runs again and loads
				// any category image files that now exist.
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						// Refresh the list to show local images
						providerListView.setAdapter(new ProviderListAdapter());
					}
				});
			}
		});
		thread.start();
	}

	public void resizeListView() // Make list height adjust to list size
	{
		// params and cellHeightPixels are computed here, but the delayed runnable measures and
		// sets its own values.
		ViewGroup.LayoutParams params = providerListView.getLayoutParams();
		float cellHeight = 350f;
		float cellHeightPixels = TypedValue.applyDimension(
			    TypedValue.COMPLEX_UNIT_DIP,
			    cellHeight,
			    getResources().getDisplayMetrics()
			);

		// The work is posted 100 ms later so the newly set adapter has its row count before the
		// height is measured.
		final Handler new_handler=new Handler();
		new_handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				final ListAdapter listAdapter = providerListView.getAdapter();

					int newHeight = 0;
			        // The list itself is measured with unspecified limits, and that measured
			        // height is used as the height of one row.
			        providerListView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			        // Approximate height = (pixel height of provider view + a little bit for the divider, etc) * count + height of dividers + padding
					newHeight =
							(
					        /*  each cell height */       providerListView.getMeasuredHeight() + 8)
							/* * count of views */			*
						listAdapter.getCount()
					/* plus the size of dividers */	   + (providerListView.getDividerHeight() * listAdapter.getCount())
					/* plus some to be sure */		   + 100;

					// Example: a measured height of 120 px, 5 rows and 2 px dividers give (120 +
					// 8) * 5 + 2 * 5 + 100 = 750 px.
					ViewGroup.LayoutParams params = providerListView.getLayoutParams();
					params.height = newHeight;

					providerListView.setLayoutParams(params);
				}

		}, 100);
	}

	public void selectOffice()
	{
		// Does nothing when there are no offices, so officeIndex and the button text keep their
		// values.
		if (offices.size() > 0) {
			final String PREF_NAME = "MyPrefsFile";
			SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME,
					0);
			String agentOfficeId = sharedPreferences.getString("agent_office_id", "");

			// Matches agent_office_id without regard to case; when several offices match, the last
			// match wins because later matches overwrite officeIndex.
			for (int i = 0; i < offices.size(); i++) {
				if (offices.get(i).get("office_id").equalsIgnoreCase(agentOfficeId))
					officeIndex = i;
			}
			// With no match, officeIndex keeps its earlier value if that is still in range;
			// otherwise it falls back to the first office, so -1 becomes 0.
			if (officeIndex < 0 || officeIndex >= offices.size())
				officeIndex = 0;

			// The button shows the chosen office's display_name.
			officeButton.setText(offices.get(officeIndex).get("display_name"));
		}
	}

	public void openSortProviders()
			throws JSONException
	{
		final String PREFS_NAME = "MyPrefsFile";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

		// The vendor id follows the same client / account type "10" rule as loadLocalProviders, so
		// sorting works on the same list that is shown.
		String vendorId = (prefs.getString("account_type", "")
				.equalsIgnoreCase("client") || !prefs.getString(
				"account_type_id", "").equalsIgnoreCase("10")) ? prefs
				.getString("user_id", "") : offices.get(officeIndex).get(
				"user_id");
		// The sort screen gets the whole current providerJson as responseStr, so it starts from
		// the data shown here and does not load it again.
		Intent intent = new Intent(this, SortProviders.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("vendor_id", vendorId);
		intent.putExtra("responseStr", providerJson);
		// Request code 7 is shared with the provider edit screen, so both return through the same
		// refresh check in onActivityResult.
		startActivityForResult(intent, 7);
	}

	public void buildShowList() throws JSONException
	{
		Logger.logInfo("refreshShowData", "");
			// showItems is emptied before rebuilding; a JSONException thrown partway leaves it
			// holding only the rows added so far.
			while (showItems.size() > 0) {
				showItems.clear();
			}

			// Parses providerJson again on every rebuild; if it cannot be parsed, or has no
			// "provider" array, the exception reaches the caller.
			JSONObject json_data = new JSONObject(providerJson);
			JSONArray jsonArray = json_data.getJSONArray("provider");
			Logger.logInfo("provider details", jsonArray + "");

			// Build the show list for show/hide and expand/collapse:
			// each category, followed by its providers when the category is expanded
			for (int categoryIndex = 0; categoryIndex < categoryItems.size(); categoryIndex++)
			{
				// Each category is added as one row with is_category "1", in categoryItems order,
				// whether it is open or closed.
				String categoryID = categoryItems.get(categoryIndex).get("category_id");
				String categoryName = categoryItems.get(categoryIndex).get("category_name");
				String count = categoryItems.get(categoryIndex).get("count");
				String showProviders = categoryItems.get(categoryIndex).get("show_providers");

				HashMap<String, String> categoryItem = new HashMap<String, String>();
				categoryItem.put("is_category", "1");
				categoryItem.put("category_id", categoryID);
				categoryItem.put("category_name", categoryName);
				categoryItem.put("count", count);
				categoryItem.put("show_providers", showProviders);
				showItems.add(categoryItem);

				// Add the providers of an expanded category
				if (showProviders.equalsIgnoreCase("1"))
				{
					// For an open category every provider is scanned, so a rebuild costs
					// categories times providers comparisons.
					for (int j = 0; j < jsonArray.length(); j++)
					{
						// json_data contains entire jSon response, jsonArray is just the providers
						JSONObject jObj = jsonArray.getJSONObject(j);
						String subcategoryId = jObj.getString("subcategory_id");

						// Providers are tied to a category by subcategory_id, not category_id; a
						// provider whose subcategory_id matches no category id is never shown.
						if (subcategoryId.equalsIgnoreCase(categoryID))
						{
							// add this provider
							String providerId = jObj.getString("id");
							String name = jObj.getString("name");
							String phone = jObj.getString("phone");
							String company = jObj.getString("company");
							String email = jObj.getString("email");
							String website = jObj.getString("website");
							String category = jObj.getString("category");
							String subcategory = jObj.getString("subcategory");
							String city = jObj.getString("city");
							String address = jObj.getString("address");
							String state = jObj.getString("state");
							String country = jObj.getString("country");
							String zip = jObj.getString("zip");
							String latitude = jObj.getString("latitude");
							String longitude = jObj.getString("longitude");
							String description = jObj.getString("description");
							String discount = jObj.getString("discount");
							String discountOn = jObj.getString("discount_on");
							String discountTitle = jObj.getString("discount_title");
							String ad = jObj.getString("ad");
							String listNameOn = jObj.getString("list_name_on");
							String isUserProvider = jObj.getString("is_user_provider");
							String lock = jObj.getString("lock");
							String show = jObj.getString("show");

							// The provider row stores the id of the enclosing category as
							// category_id, and the provider's own subcategory_id separately;
							// getString throws if any listed field is missing.
							HashMap<String, String> item = new HashMap<String, String>();
							//add is_category as 0 = false
							item.put("is_category", "0");
							item.put("id", providerId);
							item.put("name", name);
							item.put("phone", phone);
							item.put("company", company);
							item.put("email", email);
							item.put("website", website);
							item.put("category_id", categoryID);
							item.put("category", category);
							item.put("subcategory", subcategory);
							item.put("subcategory_id", subcategoryId);
							item.put("address", address);
							item.put("city", city);
							item.put("state", state);
							item.put("country", country);
							item.put("zip", zip);
							item.put("latitude", latitude);
							item.put("longitude", longitude);
							item.put("description", description);
							item.put("discount", discount);
							item.put("discount_on", discountOn);
							item.put("discount_title", discountTitle);
							item.put("ad", ad);
							item.put("list_name_on", listNameOn);
							item.put("is_user_provider", isUserProvider);
							item.put("lock", lock);
							item.put("show", show);
							showItems.add(item);
						}
					}
				}
			}

			Logger.logInfo("categoryListOfItems", categoryItems+ "");
			Logger.logInfo("showListOfItems", showItems+ "");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		networkHelper.runGarbageCollection();

		final String PREFS_NAME = "MyPrefsFile";
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

		switch (requestCode)
		{
			// Returning from provider sorting or editing
			case 7:
				// The refresh flag is read from preferences, not from the returned intent; this
				// code only reads it and never resets it.
				String refresh = prefs.getString("refresh", "");
				// Reload from local storage if a refresh was requested
				if (refresh.equalsIgnoreCase("1"))
				{
					// Reloading from the database also starts a remote refresh under
					// loadLocalProviders' own network rules.
					loadLocalProviders();
				}
			break;
		}
	}

	@Override
	public void onBackPressed()
	{
		Intent returnIntent = new Intent();
		setResult(RESULT_OK, returnIntent);
		finish();

	    // finish has already run, so super.onBackPressed does not change the result set just
	    // above.
	    super.onBackPressed();
	}

	/* ON CLICK listener - office selection button */
	@Override
	public void onClick(View v) {
		// The activity is the click listener only for the office button; the other buttons use
		// anonymous listeners.
		switch (v.getId()) {

		case R.id.officeBtn:
			// With offices loaded the picker opens; with none, tapping the button fetches them
			// instead.
			if (offices.size() > 0) {
				OfficeDialogAdapter officeAdapter = new OfficeDialogAdapter();
				// The adapter layout is fixed: the header at position 0, one row per office at
				// positions 1 to n, and Cancel last; the row click handler depends on this layout.
				officeAdapter.addSeparator("Select an Office", " ");
				for (int i = 0; i < offices.size(); i++)
				{
					String displayName = offices.get(i).get("display_name");
					officeAdapter.addItem(displayName);
				}

				officeAdapter.addItem("Cancel");

				//Set All list in dialog
				officeListView.setAdapter(officeAdapter);
				officeListView.setDivider(null);
				officeListView.setDividerHeight(0);
				//open dialog
				officeDialog.show();
			}
			else
			{
				// With offices still empty, OfficesTask shows its progress dialog while it loads
				// them.
				new OfficesTask().execute();
			}
			break;
		}
	}

	/**
	 * Draws showItems, where each map is either a category row (is_category "1") or a provider row
	 * (is_category "0").
	 */
	class ProviderListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
			{
			// The count follows showItems as it is when the list asks for it, so showItems must
			// only be rebuilt just before a new adapter is set.
			return showItems.size();
			}

		@Override
		public Object getItem(int position)
			{
			// Returns the position instead of the map; click handlers look rows up in showItems by
			// position.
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
			// A new row view is inflated on every call and convertView is never reused, so every
			// row starts from the layout's default state.
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
			View vi = layoutInflater.inflate(R.layout.provider_cell, null);

			TextView categoryTextView = (TextView)vi.findViewById(R.id.categoryText);
			ImageView categoryImageView = (ImageView)vi.findViewById(R.id.categoryImage);
			final ImageView
				arrowImageView = (ImageView)vi.findViewById(R.id.arrowImage),
				rightImageView = (ImageView)vi.findViewById(R.id.rightImage);

			// Category rows carry category_name, while provider rows do not, so categoryName is
			// null for provider rows.
			String categoryId = showItems.get(position).get("category_id");
			final String categoryName = showItems.get(position).get("category_name");

			// If this is a category - display it open/ closed
			if (showItems.get(position).get("is_category").equalsIgnoreCase("1"))
			{
				final String PREFS_NAME = "MyPrefsFile";
				SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);


				// Load the cached category image if it exists
				String imageToLoad = "categoryid" + categoryId + ".png";
				Logger.logInfo("error", imageToLoad);

				// The image is loaded only if a file named "categoryid" + id + ".png" exists in
				// app storage; otherwise the layout's default image stays.
				File file = getFileStreamPath(imageToLoad);

				if(file.exists())
				{
					ImageStore imageStore;
					imageStore = new ImageStore();
					categoryImageView.setImageBitmap(imageStore.loadStoredImage(Providers.this, imageToLoad));
				}
				// Every category icon is tinted the same grey, whether it came from a stored file
				// or from the layout.
				categoryImageView.setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_ATOP);

				// Set the pointing arrow here and update it with the showProviders flag
				if (showItems.get(position).get("show_providers").equalsIgnoreCase("1"))
				{
					// The arrow is rotated 50 ms later to mark an open category; closed categories
					// keep the arrow as drawn in the layout.
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							Logger.logInfo("error", "rotate for category "+categoryName);
							arrowImageView.setRotation(-90f);
						}
					},50);
				}
				categoryTextView.setText(categoryName);
			}
			else // This is a provider - show its name and/or company
			{
				// INVISIBLE keeps the icon's space so provider text stays indented, while the
				// arrow is removed from the layout entirely.
				categoryImageView.setVisibility(View.INVISIBLE);
				arrowImageView.setVisibility(View.GONE);

				// Example: list_name_on "1", name "Ann" and company "Acme" show "Ann | Acme"; a
				// blank name or any other list_name_on value shows just "Acme".
				String providerName = (showItems.get(position).get("list_name_on").equalsIgnoreCase("1") && showItems.get(position).get("name").trim().length() > 0) ? showItems.get(position).get("name") + " | " + showItems.get(position).get("company") : showItems.get(position).get("company");
				categoryTextView.setText(providerName);

				// The show/hide icon appears only for providers with is_user_provider "0"; other
				// providers have no right icon.
				if (showItems.get(position).get("is_user_provider").equalsIgnoreCase("0"))
				{
					rightImageView.setVisibility(View.VISIBLE);
					// Locked providers show the icon, but their image is never set to show or hide
					// and keeps the layout's default.
					if (!showItems.get(position).get("lock").equalsIgnoreCase("1"))
					{
						rightImageView.setImageResource((showItems.get(position).get("show").equalsIgnoreCase("1")) ? R.mipmap.show : R.mipmap.hide);
					}
					rightImageView.setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_ATOP);
				}
			}

			Logger.logInfo("show at category", " "+categoryName);

			// Add listeners
			// A category expands/ collapses, a provider opens for editing
			vi.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view4)
				{
					// The handler looks up showItems at click time, so it depends on this adapter
					// being replaced whenever showItems is rebuilt.
					Logger.logInfo("click", "on index " + position);

					if (showItems.get(position).get("is_category").equalsIgnoreCase("1"))
					{// If it is a category, then show/hide its children
						//collapse or expand items, update show data and refresh
						String categoryId = showItems.get(position).get("category_id");
						// Finds the category's position in categoryItems by id, since row
						// positions differ once other categories are open.
						int categoryIndex = 0;
						for (HashMap<String, String> categoryItem : categoryItems) {
							if (categoryItem.get("category_id").equalsIgnoreCase(categoryId)) {
								break;
							}
							categoryIndex++;
						}
						Logger.logInfo("error", "category_id id " + categoryId + " " + "index in categoryListOfItems " + categoryIndex);

						// The state is taken from categoryItems, not from the row, and a new map
						// with the flag flipped is built from that entry.
						String showProviders = categoryItems.get(categoryIndex).get(
								"show_providers");

						HashMap<String, String> map = new HashMap<String, String>();
						if (showProviders.equalsIgnoreCase("1")) {
						
							Logger.logInfo("error", "collapsable category id " + categoryId);
							// Closing removes the id so the closed state survives later reloads;
							// opening, below, adds it only once.
							if (expandedCategoryIds.contains(categoryId)) {
								expandedCategoryIds.remove(categoryId);
							}
							map.put("category_id", categoryItems.get(categoryIndex).get("category_id"));
							map.put("category_name", categoryItems.get(categoryIndex).get("category_name"));
							map.put("count", categoryItems.get(categoryIndex).get("count"));
							map.put("show_providers", String.valueOf("0"));
					 	}
					 	else 
					 	{
							Logger.logInfo("error", "expandable category id " + categoryId);
							if (!expandedCategoryIds.contains(categoryId)) {
								Logger.logInfo("error", "editCategoryIds don't contain " + categoryId);
								expandedCategoryIds.add(categoryId);
							}
							map.put("category_id", categoryItems.get(categoryIndex).get("category_id"));
							map.put("category_name", categoryItems.get(categoryIndex).get("category_name"));
							map.put("count", categoryItems.get(categoryIndex).get("count"));
							map.put("show_providers", String.valueOf("1"));
					 	}
					
						// Replacing the map in categoryItems, then rebuilding showItems and the
						// adapter, is the whole toggle; the list view keeps no state of its own.
						categoryItems.set(categoryIndex, map);

						try {
							buildShowList();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						ListAdapter adapter = new ProviderListAdapter();
						providerListView.setAdapter(adapter);
						resizeListView();
			 			
						networkHelper.runGarbageCollection();
						Logger.logInfo("editCategoryIds", expandedCategoryIds + "");
						return;
					}
					else
					{ // Otherwise open the provider for editing
							// providerIndex counts up through the "provider" array until the id
							// matches, so ProviderDetailTask reads the same provider from the
							// JSON.
							providerIndex = 0;
							try {
								JSONObject json_data = new JSONObject(providerJson);
								JSONArray jsonArray = json_data.getJSONArray("provider");

								String departmentId = showItems.get(position).get("id");

								// Find the index of the provider in the response by its id
								for (int j = 0; j < jsonArray.length(); j++) {
									JSONObject jObj = jsonArray.getJSONObject(j);
									String id = jObj.getString("id");

									// The detail task starts only on a match; with no match no
									// screen opens and providerIndex ends at the array length.
									if (departmentId.equalsIgnoreCase(id)) {
										Logger.logInfo("error", "find provider id "+departmentId+" index " + providerIndex);
										new ProviderDetailTask().execute();
										break;
									} else {
										providerIndex++;
									}
								}

							} catch (JSONException e) {
								e.printStackTrace();
							}
					}
				}
			});
			return vi;
		}
	}

	/**
	 * Builds a sectioned list in which positions listed in sectionHeader are drawn as headers and
	 * all other positions as tappable text rows.
	 */
	class OfficeDialogAdapter extends BaseAdapter
		{
		/**
		 * Header positions hold the placeholder "Separator" in items; their text lives in headers
		 * and subheaders instead.
		 */
		public ArrayList<String> items = new ArrayList<String>();
		/**
		 * A TreeSet of header positions lets getItemViewType answer with one contains check.
		 */
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();

		public void addItem(final String item)
			{
			this.items.add(item);
			this.notifyDataSetChanged();
			}

		public void addSeparator(String header, String subheader)
			{
			this.items.add("Separator");
			this.headers.add(header);
			this.subheaders.add(subheader);
			// The header is recorded at the position it was just given, the last index of items.
			this.sectionHeader.add(this.items.size()-1);
			this.notifyDataSetChanged();
			}

		@Override
		public int getCount()
			{
			return this.items.size();
			}

		@Override
		public Object getItem(int position)
			{
			return null;
			}

		@Override
		public long getItemId(int position)
			{
			return position;
			}

		@Override
		public int getViewTypeCount()
			{
			return 2;
			}

		@Override
		public int getItemViewType(int position)
		    {
		    // Type 1 is a header and type 0 a normal row, which matches getViewTypeCount returning
		    // 2.
		    return this.sectionHeader.contains(position) ? 1 : 0;
		    }

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
			{
			LayoutInflater layoutInflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			switch (getItemViewType(position))
				{
				case 0:
					View view = layoutInflater.inflate(R.layout.section_item, null);
					final TextView itemText = (TextView)view.findViewById(R.id.item);
					// Office rows and the Cancel row share this view type; only their position
					// tells them apart when clicked.
					itemText.setText(this.items.get(position));

					view.setOnClickListener(new View.OnClickListener()
						{
						// Example: 3 offices give 5 items; tapping position 2 selects offices[1],
						// while position 0 (header) or 4 (Cancel) only closes the dialog.
						@Override
						public void onClick(View view1)
							{
							// Do selected at index
							// If in range and the item appears before "Cancel" in array
							if (position > 0 && position < items.size()-1)
								{
								// If the index has changed - act
								if (officeIndex != position-1)
									{
									// We'll update the stored settings and refresh displayed list
									officeIndex = position-1;
									// The office's ids and refresh "1" are saved only when its
									// user_id is non-empty, but officeIndex, the button text and
									// the reload change in either case.
									if (offices.get(officeIndex).get("user_id").length() > 0) {
										final String PREF_NAME = "MyPrefsFile";
										SharedPreferences prefs = getSharedPreferences(PREF_NAME,
												0);
										SharedPreferences.Editor editor = prefs.edit();
										editor.putString("agent_id", offices.get(officeIndex)
												.get("user_id"));
										editor.putString("agent_office_id",
												offices.get(officeIndex).get("office_id"));
										editor.putString("agent_account_type",
												offices.get(officeIndex).get("account_type"));
										editor.putString("list_id", offices.get(officeIndex).get("list_id"));
										// refresh "1" is the same flag that onActivityResult
										// checks for request code 7.
										editor.putString("refresh", "1");
										editor.commit();
									}
									// The button takes the tapped row's own text, which is that
									// office's display_name.
									officeButton.setText(itemText.getText().toString().trim());
									// Refresh the provider list for the selected office
									loadLocalProviders();
									}
								}

							// Dismiss regardless of the case (close button qualifies as cancel)
							officeDialog.dismiss();
							}
						});
					return view;
				case 1:
					// Header rows get no click listener, so tapping the title does nothing.
					View viewHeader = layoutInflater.inflate(R.layout.section_header, null);
					TextView headerText = null;
					TextView subheaderText = null;

					headerText = (TextView)viewHeader.findViewById(R.id.header);
					subheaderText = (TextView)viewHeader.findViewById(R.id.subheader);
					// Hide subheader if not set
					if (subheaders.get(0).trim().length() == 0)
						{
						// The picker passes a single space as subheader, which trims to empty, so
						// its subheader is hidden.
						subheaderText.setVisibility(View.GONE);
						}

					// Header views always read the first stored header, which is enough because
					// the picker adds only one separator.
					headerText.setText(this.headers.get(0));
					return viewHeader;
				}
			// Only reached for a view type other than 0 or 1, which getItemViewType never returns.
			return convertView;
			}
		}

	/**
	 * Fetches the office list for the signed-in vendor and replaces offices with it, then selects
	 * an office, saves the list, and loads providers when none are shown yet.
	 */
	class OfficesTask extends AsyncTask<String, Void, String>
	{
		/**
		 * The reply body is kept in this field and read in onPostExecute; doInBackground returns
		 * null, so result is always null.
		 */
		String responseBody = "";

		@Override
		protected String doInBackground(String... params) {
			final String PREFS_NAME = "MyPrefsFile";
			SharedPreferences preferences = getSharedPreferences(PREFS_NAME, 0);
			// Any network or read failure is only logged, which leaves responseBody empty;
			// onPostExecute then changes nothing and closes the dialog.
			HttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.listOffice);
			try {
				// The capacity of 2 is only a starting size; three fields are added.
				List nameValuePairs = new ArrayList(2);
				nameValuePairs.add(new BasicNameValuePair("vendor_id", preferences.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("account_type", preferences.getString("account_type", "")));
				Logger.logInfo("nameValuePairs", nameValuePairs + "");

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				HttpEntity httpEntity = response.getEntity();

				InputStream responseStream = httpEntity.getContent();
				StringBuilder responseStrBuilder = networkHelper.readStream(
						responseStream);

				responseBody = responseStrBuilder.toString();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPreExecute() {
			// The progress dialog appears only when no offices exist yet, so a refresh over cached
			// offices runs without blocking the screen.
			if (offices.size() == 0)
			{
				providerDialog = new ProgressDialog(Providers.this, AlertDialog.THEME_TRADITIONAL);
		 		providerDialog.setMessage("Please Wait");
		 		providerDialog.setCancelable(true);
		 		providerDialog.show();
			
			}
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result)
		{
	    	 try
			 {
	             // An empty body shows no message at all, unlike a reply whose status is not "1".
	             if(responseBody != null && responseBody.length() > 0)
	             {
	            	 JSONObject responseJsonObj = new JSONObject(responseBody);
	            	Logger.logInfo("JsonObj==", responseJsonObj + "");
	            	 // Office replies carry status as a plain top-level string, unlike provider
	            	 // replies, where status is a nested object.
	            	 String status = responseJsonObj.getString("status");

	            	 if(status.equalsIgnoreCase("1"))
	            	 {
	            		 JSONArray officesJsonArray = responseJsonObj.getJSONArray("office");
	            		 // The office list is replaced, not merged, and officeIndex is kept;
	            		 // selectOffice below resets it only when it is negative or past the end.
	            		 offices = new ArrayList<HashMap<String, String>>();

	                     for (int i = 0; i < officesJsonArray.length(); i++)
	                     {
	                    	JSONObject officeJsonObj = officesJsonArray.getJSONObject(i);

	                    	String id = officeJsonObj.getString("id");
							String accountType = officeJsonObj.getString("account_type");
							String officeName = officeJsonObj.getString("office_name");
							String userId = officeJsonObj.getString("user_id");

	            	    	HashMap<String, String> map = new HashMap<String, String>();
	            	    	// Each office becomes a map with the keys that the rest of the class
	            	    	// reads: office_id, list_id, account_type, display_name and user_id.
	            	    	map.put("office_id", id);
	            	    	map.put("list_id", officeJsonObj.getString("list_id"));
		            	    map.put("account_type", accountType);
		            	    map.put("display_name", officeName);
		            	    map.put("user_id", userId);

	            	    	offices.add(map);
	                     }

	                     // selectOffice runs before any provider load, because loading an agent's
	                     // providers reads offices at officeIndex.
	                     selectOffice();
	                     officesLoaded = true;
	                     // Providers load here only when nothing is shown yet, such as a first
	                     // launch with no cached offices.
	                     if (showItems.size() == 0) {
	                    	 loadLocalProviders();
						 }

						// Save the offices to the local database in the background
						new Thread(new Runnable()
						 {
						 @Override
						 public void run()
							{
							// The list is saved on its own thread; db2.init is called with this
							// activity after the save.
							ResultsDatabase db2 = ResultsDatabase.getInstance();
							Logger.logInfo("db message: ", "update local office data success=" + db2.saveOffices(offices, Endpoints.appId));
			    			db2.init(Providers.this);
							}
						 }).start();
	            	 }
	            	 else
	            	 {
						 // A status other than "1" shows an alert whose OK button only closes it.
						 AlertDialog.Builder builder = new AlertDialog.Builder(Providers.this);
						 builder.setMessage("No Office data. Please try again.");
				          builder.setCancelable(true);
				          builder.setPositiveButton("OK", new DialogInterface.OnClickListener()
				          {
				              @Override
				              public void onClick(final DialogInterface dialog, final int id)
				              {
				              }
				          });
						 AlertDialog alert = builder.create();
						 alert.show();
	            	 }
	             }
	        } catch(JSONException e)
	        {
	             e.printStackTrace();
	        }
	    	// providerDialog is shared with ProviderDetailTask; the null and isShowing checks let
	    	// this run whether or not onPreExecute showed a dialog.
	    	if(providerDialog!=null && providerDialog.isShowing())
	    	{
	    		providerDialog.dismiss();
	    	}
			super.onPostExecute(result);
		}

	}

	/**
	 * Posts the vendor id, the last update date and hidden ids from the database to the
	 * userProviders endpoint, and applies the reply only if it succeeded for the office still
	 * selected.
	 */
	class RemoteProvidersTask extends AsyncTask<String, Void, String>
		{
		/**
		 * Holds the raw reply; it stays null if the request fails, and onPostExecute then uses its
		 * fallback branch.
		 */
		String remoteJson = null;
		/**
		 * Captured when the task object is created on the UI thread, so onPostExecute can tell
		 * whether the user changed office while the request ran.
		 */
		int requestOfficeIndex = officeIndex;
		@Override
		protected String doInBackground(String... params)
	    	{
	    	final String PREFS_NAME = "MyPrefsFile";
	    	SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

		    // The database supplies the last update date and the ids of hidden providers for the
		    // vendor; both are sent with the request.
		    ResultsDatabase db2 = ResultsDatabase.getInstance();

	    	HttpClient httpClient = HttpClientFactory.createClient();
	    	HttpPost httpPost = new HttpPost(Endpoints.userProviders);

			try
	    		{
	        	List nameValuePairs = new ArrayList(2);
	        	String lastUpdated = "";
				String hideIdStr = "";
	        	// Get last updated date and hidden ids from device
			if (!prefs.getString("account_type", "").equalsIgnoreCase("client") && prefs.getString("account_type_id", "").equalsIgnoreCase("10")) {
				// Agents send the selected office's user_id as vendor_id, and the date and hidden
				// ids are read under that same id.
				nameValuePairs.add(new BasicNameValuePair("vendor_id", offices.get(officeIndex).get("user_id")));
				lastUpdated = db2.fetchLastUserProviderDate(offices.get(officeIndex).get("user_id"));
				hideIdStr = db2.fetchHideIdsForUserProvider(offices.get(officeIndex).get("user_id"));
			} else {
				lastUpdated = db2.fetchLastUserProviderDate(prefs.getString("user_id", ""));
				hideIdStr = db2.fetchHideIdsForUserProvider(prefs.getString("user_id", ""));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", prefs.getString("user_id", "")));
			}
			// office_id is always sent empty; the office is chosen through vendor_id instead.
			nameValuePairs.add(new BasicNameValuePair("office_id", ""));
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
	        	nameValuePairs.add(new BasicNameValuePair("date", lastUpdated));
				nameValuePairs.add(new BasicNameValuePair("hide_id_str", hideIdStr));

	    		Logger.logInfo("nameValuePairs", nameValuePairs+ "");

	    	    // The form is URL-encoded; an empty date or hidden-id string is sent as an empty
	    	    // field, not left out.
	    	    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	    	    HttpResponse response = httpClient.execute(httpPost);
	            HttpEntity httpEntity = response.getEntity();

				InputStream responseStream = httpEntity.getContent();
				StringBuilder responseStrBuilder = networkHelper.readStream(
						responseStream);

				// The reply is kept in the task; onPostExecute copies it into the shared
				// providerJson on the UI thread only when it parses with status 1.
				remoteJson = responseStrBuilder.toString();
				Logger.logInfo("remote user provider==", remoteJson+ "");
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

	    @Override
	    protected void onPreExecute()
	    	{
			// A blocking dialog shows only when no local list was drawn; otherwise the refresh
			// runs while the cached list stays usable.
			if (!localDataLoaded)
			{
				loadingDialog = new ProgressDialog(Providers.this, AlertDialog.THEME_TRADITIONAL);
				loadingDialog.setMessage("Please Wait");
				loadingDialog.setCancelable(true);
				loadingDialog.show();
			}
			super.onPreExecute();
	    	}

	    @Override
	    protected void onPostExecute(String result)
	    	{
	     	 JSONObject jsonObj;
	     	 String remoteStatus = "";
			 try
	    		 {
	             if(remoteJson != null && remoteJson.length() > 0)
	            	 {
	            	 // Only the nested status is used to decide; a parse failure leaves
	            	 // remoteStatus empty, so the reply is treated as not usable.
	            	 JSONObject json_data = new JSONObject(remoteJson);
	            	 String status = json_data.getString("status");
	            	 jsonObj = new JSONObject(status);
	            	 remoteStatus = jsonObj.getString("status");
    				 String code = json_data.getString("code");
	            	 }
	             }catch(JSONException e)
	             {
	            	 e.printStackTrace();
				 }

        	 // remoteStatus comes from this reply only, and a reply for an office that is no
        	 // longer selected is neither shown nor saved.
        	 if (remoteStatus.equalsIgnoreCase("1") && officeIndex == requestOfficeIndex)
        		 {
        		 // The reply replaces providerJson on the UI thread before the list is rebuilt, so
        		 // buildCategoryList and later clicks read the new data.
        		 providerJson = remoteJson;
        		 // Data was returned so we'll refresh display
        		 buildCategoryList();
					//save/update local data to db
					new Thread(new Runnable()
					{
						@Override
						public void run()
						{
						// The reply is saved on a background thread, so the database catches up
						// after the list already shows the new data.
						ResultsDatabase db2 = ResultsDatabase.getInstance();
						Logger.logInfo("db message: ", "update local provider success=" + db2.saveUserProviders(remoteJson, Endpoints.appId));
			    		db2.init(Providers.this);
						}
					}).start();
        		 // Images are fetched after providerJson is updated, since that thread reads the
        		 // category list from providerJson.
        		 downloadCategoryImages();

        		 }
             else if (localDataLoaded) {
				 // providerJson is reloaded from the database for the current vendor, but the list
				 // is not rebuilt here; the reloaded data is only used by later rebuilds and
				 // clicks.
				 final String PREFS_NAME = "MyPrefsFile";
				 SharedPreferences prefs = getSharedPreferences(PREFS_NAME, 0);

				 ResultsDatabase db = ResultsDatabase.getInstance();

				 if (prefs.getString("account_type", "").equalsIgnoreCase("client") || !prefs.getString("account_type_id", "").equalsIgnoreCase("10")) {
					 // If the remote reply is not used but local data had been shown, providerJson
					 // is reloaded from the database for the current selection.
					 providerJson = db.getUserProviderJson(prefs.getString("user_id", ""), Endpoints.appId);
				 } else {
					 providerJson = db.getUserProviderJson(offices.get(officeIndex).get("user_id"), Endpoints.appId);
				 }
			 }
	    	// loadingDialog is dismissed whichever branch ran, including when no dialog was shown.
	    	if(loadingDialog!=null && loadingDialog.isShowing())
	    	{
	    		loadingDialog.dismiss();
	    	}
	    	super.onPostExecute(result);
	    	}
		}

	/**
	 * Reads one provider from the snapshot of providerJson at providerIndex on a background
	 * thread, then opens EditProvider with its fields as extras under request code 7.
	 */
	class ProviderDetailTask extends AsyncTask<String, Void, String>
		{
		String
			providerId = "",
			providerName = "",
			company = "",
			categoryId = "",
			category = "",
			subcategoryId = "",
			subcategory = "",
			phone = "",
			website = "",
			email = "",
			description = "",
			discount = "",
			lock = "",
			show = "",
			isUserProvider = "",
			address = "",
			city = "",
			state = "",
			country = "",
			zip = "",
			stateId = "",
			countryId = "",
			discountOn = "",
			discountTitle = "",
			ad = "",
			isMarketPlace = "";
			double 	latitude = 0.0,
				longitude = 0.0;
		/**
		 * providerJson is copied when the task object is created, so a remote refresh that lands
		 * later does not change which data is read.
		 */
		String detailJson = providerJson;

		@Override
		protected String doInBackground(String... params)
	    	{	    	
			try
	    	{
	                // providerIndex is read when doInBackground runs; a missing key stops parsing
	                // there and leaves every later field at its default "".
	                JSONObject json_data = new JSONObject(detailJson);
	                JSONArray jsonArray = json_data.getJSONArray("provider");
	                // providerIndex was counted against the "provider" array by the row click
	                // handler, so both must index the same array.
	                JSONObject jObj = jsonArray.getJSONObject(providerIndex);

	                providerId = jObj.getString("id");
	                providerName = jObj.getString("name");
	                company = jObj.getString("company");
	                categoryId = jObj.getString("category_id");
	                category = jObj.getString("category");
	                subcategoryId = jObj.getString("subcategory_id");
	                subcategory = jObj.getString("subcategory");
	                phone = jObj.getString("phone");
	                website = jObj.getString("website");
	                email = jObj.getString("email");
	                description = jObj.getString("description");
	                discount = jObj.getString("discount");
	                discountOn = jObj.getString("discount_on");
	                discountTitle = jObj.getString("discount_title");
	                ad = jObj.getString("ad");
	                isUserProvider = jObj.getString("is_user_provider");
	                lock = jObj.getString("lock");
	                show = jObj.getString("show");
				    isMarketPlace = jObj.getString("is_market_place");

					// Coordinates stay 0.0 when the key is absent, JSON null or empty; for
					// example, latitude "" sends 0.0 to the edit screen.
					if (!jObj.isNull("latitude") && jObj.getString("latitude") != null && jObj.getString("latitude").length() > 0) {
						latitude = Double.parseDouble(jObj.getString("latitude"));
					}
					if (!jObj.isNull("longitude") && jObj.getString("longitude") != null && jObj.getString("longitude").length() > 0) {
						longitude = Double.parseDouble(jObj.getString("longitude"));
					}

	                address = jObj.getString("address");
	                city = jObj.getString("city");
	                state = jObj.getString("state");
	                country = jObj.getString("country");
	                zip = jObj.getString("zip");
	                stateId = jObj.getString("state_id");
	                countryId = jObj.getString("country_id");
				}
	    	catch (JSONException e)
	    		{
	    		e.printStackTrace();
	    		}
	    	return null;
	    	}

	    @Override
	    protected void onPreExecute() {
	    	// A cancelable progress dialog; its isShowing state decides in onPostExecute whether
	    	// the edit screen opens.
	    	providerDialog = new ProgressDialog(Providers.this, AlertDialog.THEME_TRADITIONAL);
	 		providerDialog.setMessage("Please Wait");
	 		providerDialog.setCancelable(true);
	 		providerDialog.show();
	 		super.onPreExecute();
		}

	    @Override
	    protected void onPostExecute(String result)
	    {	
	    	// If the user cancelled the dialog while parsing ran, isShowing is false and the edit
	    	// screen is not opened.
	    	if (providerDialog != null && providerDialog.isShowing())
			{
				Intent intent = new Intent(Providers.this, EditProvider.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("id", providerId);
				intent.putExtra("company", company);
				intent.putExtra("fullname", providerName);
				intent.putExtra("category_id", categoryId);
				intent.putExtra("category", category);
				intent.putExtra("subcategory_id", subcategoryId);
				intent.putExtra("subcategory", subcategory);
				intent.putExtra("address", address);
				intent.putExtra("city", city);
				intent.putExtra("zip", zip);
				intent.putExtra("state_id", stateId);
				intent.putExtra("state", state);
				intent.putExtra("country_id", countryId);
				intent.putExtra("country", country);
				intent.putExtra("phone", phone);
				intent.putExtra("website", website);
				intent.putExtra("email", email);
				intent.putExtra("description", description);
				intent.putExtra("discount", discount);
				intent.putExtra("is_user_provider", isUserProvider);
				intent.putExtra("show", show);
				intent.putExtra("is_market_place", isMarketPlace);
				intent.putExtra("lock", lock);
				// isAdd "0" marks the screen as opened for an existing provider; the row's id is
				// passed as id.
				intent.putExtra("isAdd", "0");
				intent.putExtra("discount_on", discountOn);
				intent.putExtra("discount_title", discountTitle);
				intent.putExtra("ad", ad);
				intent.putExtra("latitude", latitude);
				intent.putExtra("longitude", longitude);

				// Uses request code 7 as sorting does, so returning from an edit reloads when the
				// refresh preference is "1".
				startActivityForResult(intent, 7);
			}
			// Dismissed after the launch decision, so closing the dialog here cannot cancel the
			// launch above.
			providerDialog.dismiss();
	        super.onPostExecute(result);
		}
	}
}
