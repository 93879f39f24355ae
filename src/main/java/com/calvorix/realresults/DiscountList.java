/*
 * Shows a scrollable list of discount rows, filling it first from JSON cached in ResultsDatabase
 * and then refreshing it from the discounts endpoint. onCreate picks one of three paths from
 * shared preferences: the dashboard path loads every saved list and then syncs each one in the
 * background; office accounts load offices, pick the saved one and load its discounts; all other
 * accounts load the discounts for the saved agent_id and list_id. Parsed rows land in
 * discountRows, and DiscountAdapter draws either that list or searchResults, depending on
 * searchActive. The "MyPrefsFile" preferences carry agent_id, list_id and the refresh flag between
 * the office dialog, the loaders and onActivityResult.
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
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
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
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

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

/**
 * The activity holds all shared state, and its inner tasks and threads read and replace that state
 * directly. Every change to discountRows, searchResults or searchActive is followed by a new
 * DiscountAdapter so that the list redraws.
 */
public class DiscountList extends Activity{
	
	/**
	 * Each map is one list row. Provider rows copy every key of a provider JSON object, and the
	 * cells treat is_provider "1" as a provider. Header rows are built here with is_provider "0"
	 * and carry list and vendor fields instead.
	 */
	ArrayList<HashMap<String, String>> discountRows = new ArrayList<HashMap<String, String>>();
	/**
	 * A filtered subset of discountRows, read by the adapter only while searchActive is true.
	 */
	ArrayList<HashMap<String, String>> searchResults = new ArrayList<HashMap<String, String>>();
	
	ActivityTracker actions;
	SearchView searchView;
	/**
	 * Picks which list DiscountAdapter, and the row click handler, index into, so it must be set
	 * before a new adapter is attached.
	 */
	Boolean searchActive = false;
	TextView noDiscountText;
	ListView discountListView;
	/**
	 * status is written by the local loaders, by RemoteDiscountTask and by the image thread.
	 * loadLocalDiscount reads it on the UI thread to choose its network check, so it holds
	 * whichever of these wrote last.
	 */
	String status = "",lastError = "", lastUpdate = "";
    /**
     * Shared by both AsyncTasks; each onPostExecute dismisses whatever dialog is stored here at
     * that moment.
     */
    ProgressDialog progressDialog = null;
    
    Button officeButton;
	Dialog officeDialog;
	/**
	 * Index into officeList, -1 until an office is chosen. Dialog positions are offset by one
	 * because row 0 is the section header.
	 */
	int selectedOfficeIndex = -1;
	ListView officeDialogList;
	ArrayList<HashMap<String, String>> officeList = new ArrayList<HashMap<String, String>>();

	/**
	 * detailsLoaded turns true only after a successful remote fetch, and it allows
	 * downloadProviderImages to delete stored images. hasProviders decides whether
	 * RemoteDiscountTask shows a spinner. remoteUpdated records whether any sync in
	 * syncAllDiscounts succeeded.
	 */
	Boolean officesLoaded = false,detailsLoaded = false,hasProviders = false,remoteUpdated;
	/**
	 * Holds the enable_advertising value from the last parsed response; cells show ad logos only
	 * when it is "1".
	 */
	String advertisingEnabled = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.discount_layout);
			
		actions = new ActivityTracker(this);
	    actions.runGarbageCollection();
	    
	    // The database singleton must be initialized before any of the loaders below call
	    // ResultsDatabase.getInstance().
	    ResultsDatabase.initializeInstance(new ClientDbHelper(this));
		
		final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		String primary_color = prefs.getString("primary_color", "");
		
	    RelativeLayout header_layout = (RelativeLayout) findViewById(R.id.top_bar);
        // Color.parseColor throws on any string it cannot parse, so this line depends on
        // primary_color already holding a valid color.
        header_layout.setBackgroundColor(Color.parseColor(primary_color));
        
        noDiscountText = (TextView) findViewById(R.id.noDiscountText);
        searchView = (SearchView) findViewById(R.id.searchView);
		discountListView = (ListView) findViewById(R.id.listDiscounts);		
		discountListView.setFocusable(false);
        
		officeButton = (Button) findViewById(R.id.officeBtn);
		// If offices are already known, builds a new dialog adapter: header at position 0, offices
		// at 1 through n, and "Cancel" at n+1. Otherwise it only starts OfficeLoadTask, which
		// fills officeList without opening the dialog, so the user has to tap again.
		officeButton.setOnClickListener(new OnClickListener(){
			public void onClick(View v) {
				if(officeList.size()>0){
					OfficeDialogAdapter adapter = new OfficeDialogAdapter();
					adapter.addSection("Select an Office", " ");
					for(int i=0;i<officeList.size();i++)
						adapter.addItem(officeList.get(i).get("display_name"));
					adapter.addItem("Cancel");
					officeDialogList.setAdapter(adapter);
					officeDialogList.setDivider(null);
					officeDialogList.setDividerHeight(0);
					officeDialog.show();
				}else{
					OfficeLoadTask loadTask = new OfficeLoadTask();
	            	loadTask.execute();
				}
			}
		});
		// Built once and reused. Each time it opens, its list gets a freshly built adapter.
		officeDialog = new Dialog(this);
		officeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		officeDialog.setContentView(R.layout.multi_section_dialog);
		officeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		officeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		officeDialog.setCanceledOnTouchOutside(true);
		officeDialogList = (ListView) officeDialog.findViewById(R.id.listItems);
		
		RelativeLayout selectionView = (RelativeLayout) findViewById(R.id.selectionView);
		// The office selector shows only for accounts that are not "client" and have
		// account_type_id "10". The same test marks office accounts in several places below.
		if(!prefs.getString("account_type","").equalsIgnoreCase("client")&&
				prefs.getString("account_type_id","").equalsIgnoreCase("10")){
			selectionView.setVisibility(View.VISIBLE);
		}else{
			selectionView.setVisibility(View.GONE);
		}
        
		// In dashboard mode, cached lists are shown at once while the sync runs in parallel; the
		// sync reloads the lists only if a remote fetch succeeded.
		if(prefs.getString("screen", "").equalsIgnoreCase("list_dashboard")){
			loadLocalLists();
			syncAllDiscounts();
		}else{
			if(!prefs.getString("account_type","").equalsIgnoreCase("client")&&
					prefs.getString("account_type_id","").equalsIgnoreCase("10")){
				loadLocalOffices();
			}else{
				loadLocalDiscount();
			}
		}
		
		String user_id = prefs.getString("user_id", "");
		actions.trackUserActivity(user_id,prefs.getString("id", ""), "app_general", "Discount List Screen", "");
		
		// Finds the search box's inner text field by its framework resource name. If the name is
		// absent, getIdentifier returns 0, findViewById yields null, and the styling below is
		// skipped.
		AutoCompleteTextView autoCompleteTextView = 
				(AutoCompleteTextView) searchView.findViewById(searchView.getContext().getResources()
						.getIdentifier("android:id/search_src_text", null, null));
		if(autoCompleteTextView != null){
		    autoCompleteTextView.setTextSize(17);
		    autoCompleteTextView.setGravity(Gravity.CENTER_VERTICAL);
		    // Converts 9dp of top padding to pixels. At a display density of 2.0, for example,
		    // this becomes 18 px.
		    autoCompleteTextView.setPadding(0, (int)TypedValue.applyDimension(
		    		TypedValue.COMPLEX_UNIT_DIP, 9, getResources().getDisplayMetrics()), 0, 0);
		}
		
		searchView.requestFocusFromTouch();
		searchView.setIconifiedByDefault(false);
		searchView.setFocusable(true);
		
		// Closing clears the query and keyboard and, if a search was active, restores the full
		// discountRows list.
		searchView.setOnCloseListener(new SearchView.OnCloseListener(){
		    public boolean onClose(){
	            Logger.logInfo("onClose", "true");
	            searchView.setQuery("", false);
	            searchView.clearFocus();
	        	hideKeyboard();
	        	if(searchActive){
	        		searchActive = false;
					discountListView.setAdapter(new DiscountAdapter());
					adjustListHeight();
	        		discountListView.setVisibility(View.VISIBLE);
	        		actions.runGarbageCollection();
	        	}
	        	// Drops the previous results so that a later search starts from an empty list.
	        	searchResults = new ArrayList<HashMap<String, String>>();
	        	searchActive = false;
		        return false;  
		    }
		});

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener(){
            public boolean onQueryTextSubmit(String query){
            	Logger.logInfo("onQueryTextSubmit", "true");
                return false;
            }
            // Runs on every keystroke. Text that trims to empty (for example "  ") turns search
            // off so the adapter shows discountRows again; any other text refilters.
            public boolean onQueryTextChange(String newText){
            	Logger.logInfo("onQueryTextChange", "true" + ", newText=" + newText);
            	if(newText.trim().length()>0){
		        	searchActive = true;
		        	filterDiscounts();
            	}else{
            		searchActive = false;
            	}
            	discountListView.setAdapter(new DiscountAdapter());
            	adjustListHeight();
            	discountListView.setVisibility(View.VISIBLE);
            	actions.runGarbageCollection();
		        return false;  
            } 
        });
	}
	
	/**
	 * Used only by the office dialog. items holds both label strings and "Separator" placeholders,
	 * and separatorPositions records the indices of those placeholders so that getItemViewType can
	 * tell header rows from item rows.
	 */
	class OfficeDialogAdapter extends BaseAdapter {
		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();
		
		private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();
		
			public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}
		public void addSection(final String header,final String subheader) {
			items.add("Separator");
			headers.add(header);
			subheaders.add(subheader);
			// The separator's position is its own index in items, because it is appended before
			// the items that follow it.
			separatorPositions.add(items.size() - 1);
			notifyDataSetChanged();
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
		public Object getItem(int position) { return null;
		}
		@Override
		public long getItemId(int position) { return position;
		}
		@Override
		public int getItemViewType(int position) {
			return separatorPositions.contains(position) ? 1 : 0;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call and does not reuse convertView.
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int type = getItemViewType(position);
			switch (type) {
        	case 1:{
        			final View rowView = inflater.inflate(R.layout.section_header, null);
					TextView headerTextView = (TextView) rowView.findViewById(R.id.header);
					TextView substitleTextView = (TextView) rowView.findViewById(R.id.subheader);
					// Header rows always take the first section's texts. The whitespace-only
					// subheader " " passed by the office button trims to empty, so the subtitle is
					// hidden.
					if(subheaders.get(0).trim().length()==0)
					substitleTextView.setVisibility(View.GONE);
					headerTextView.setText(headers.get(0));
					return rowView;
        		}
			case 0:{
				final View rowView = inflater.inflate(R.layout.section_item, null);
			        final TextView textView = (TextView) rowView.findViewById(R.id.item);
	                textView.setText(items.get(position));
	                
	        		rowView.setOnClickListener(new OnClickListener(){
		        		
						@Override
						public void onClick(View v) {
							
							// first row is the section header and the last row is "Cancel"
							if(position>0 && position<items.size()-1){
								// Tapping the office already selected changes nothing and only
								// closes the dialog. Otherwise position 3, for example, maps to
								// officeList index 2.
								if(selectedOfficeIndex != position-1){
									selectedOfficeIndex = position-1;
									// Preferences change only when the office has a non-empty
									// user_id. Otherwise the button label changes but
									// loadLocalDiscount still reads the earlier agent_id and
									// list_id.
									if(officeList.get(selectedOfficeIndex).get("user_id").length()>0){
										
								    	SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
								    	Editor edit = prefs.edit();
										edit.putString("agent_id", officeList.get(selectedOfficeIndex).get("user_id"));
										edit.putString("agent_office_id", officeList.get(selectedOfficeIndex).get("office_id"));
										edit.putString("agent_account_type", officeList.get(selectedOfficeIndex).get("account_type"));
										edit.putString("list_id", officeList.get(selectedOfficeIndex).get("list_id"));
										// onActivityResult and other screens can read this refresh
										// flag to know that discounts should be reloaded.
										edit.putString("refresh", "1");
										edit.commit();
									}
									officeButton.setText(textView.getText().toString().trim());
									// Empties the rows and attaches an adapter at once, so the
									// previous office's discounts disappear before the background
									// load finishes.
									while(discountRows.size()>0){
										discountRows.clear();
									}
									discountListView.setAdapter(new DiscountAdapter());
				            		loadLocalDiscount();
				        			discountListView.setVisibility(View.VISIBLE);
								}
							}
							officeDialog.dismiss();
						}
	        		});
	        		return rowView;
        		}
			}
			return convertView;
		}
	}

	/**
	 * Lowercases and trims the query, then replaces searchResults with what
	 * actions.filterProviders returns for discountRows. An empty query only switches search off.
	 */
	public void filterDiscounts(){
		while(searchResults.size()>0){
			searchResults.clear();
		}
  		String query = searchView.getQuery().toString().toLowerCase().trim();
  		if(query.length()>0){
  			searchActive = true;
  			searchResults = actions.filterProviders(discountRows, query);
  		}else{
  			searchActive = false;
  		}
	}
	
	/**
	 * When offices are cached, the saved office is selected and its discounts load at once, and
	 * the network check is the quiet isNetworkConnected. With nothing cached it uses
	 * isOnlineOrAlert instead. Either way a connected device refetches offices.
	 */
	public void loadLocalOffices(){
		
		officeList = ResultsDatabase.getInstance().fetchOffices(Endpoints.appId);
        Logger.logInfo("db message: ","local office list " + officeList);

        Boolean hasInternet = true;
    	if(officeList.size()>0){
    		refreshOfficeAndDiscounts();
    		hasInternet = actions.isNetworkConnected();
    	}else{
    		hasInternet = actions.isOnlineOrAlert();
    	}
    	fetchOffices(hasInternet);
	}
	
    public void fetchOffices(Boolean hasInternet){
    	if(hasInternet){
            OfficeLoadTask loadTask = new OfficeLoadTask();
            loadTask.execute();
    	}
    }
    
    public void refreshOfficeAndDiscounts(){
    	selectSavedOffice();
    	loadLocalDiscount();
    }
    
    /**
     * Finds the office whose office_id equals agent_office_id, ignoring case; if several match,
     * the last one wins. For ids "4" and "9" with "9" saved, index 1 is chosen. If nothing matched
     * and no office was chosen before, it falls back to the first office.
     */
    public void selectSavedOffice(){
    	if(officeList.size()>0){
    		
	    	SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
	    	String agent_office_id = prefs.getString("agent_office_id", "");
	    	
	    	for(int i=0;i<officeList.size();i++){
	    		if(officeList.get(i).get("office_id").equalsIgnoreCase(agent_office_id)){
	    			selectedOfficeIndex = i;
	    		}
	    	}
	    	if(selectedOfficeIndex<0)
	    		selectedOfficeIndex = 0;
	    	officeButton.setText(officeList.get(selectedOfficeIndex).get("display_name"));
    	}
    }
    
	/**
	 * Runs on a worker thread. For each saved list it parses the cached discount JSON and appends
	 * a header row followed by one row per provider. It builds a local list and swaps it into
	 * discountRows on the UI thread, so the adapter never sees a half-built list.
	 */
	public void loadLocalLists(){
		new Thread(new Runnable() {
            public void run() {			
				
				detailsLoaded = false;
	        	hasProviders = false;
				final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
				final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
				
				ResultsDatabase db = ResultsDatabase.getInstance();
				ArrayList<HashMap<String, String>> localLists = db.getLists(prefs.getString("user_id", ""));
		        Logger.logInfo("db message: ","local lists " + localLists);
		        

			    String agent_name,agent_company,share_provider_sms,share_provider_email;
	            String list_id,list_name,vendor_id,account_type,office_id;
	            String responseStr;
			    
			    // A list adds no rows if its JSON is missing, its status is not "1", or its
			    // provider array is empty. A JSON error skips only that list, because the try is
			    // inside the loop.
			    for(int a=0;a<localLists.size();a++){
					list_id = localLists.get(a).get("list_id");
					vendor_id = localLists.get(a).get("vendor_id");
					list_name = localLists.get(a).get("list_name");
					account_type = localLists.get(a).get("account_type");
					office_id = localLists.get(a).get("office_id");

					responseStr = db.fetchDiscountsJson(vendor_id, Endpoints.appId, list_id);
			        Logger.logInfo("db message: ","responseStr " + responseStr );
			        
			        if(responseStr != null && responseStr.length()>0){
				        
				        try {
				        	JSONObject jsonobject = new JSONObject(responseStr);
					        String statusObject = jsonobject.getString("status");
				        	// The status field is itself JSON text, so it is parsed a second time
				        	// to reach the inner status value.
				        	JSONObject jsonstatusobject = new JSONObject(statusObject);
				            status = jsonstatusobject.getString("status");
				        	advertisingEnabled = jsonobject.getString("enable_advertising");
				        	
				        	if(status.equalsIgnoreCase("1")){
				        		
					        	JSONArray agentArray = jsonobject.getJSONArray("vendor");
					        	// Only the first vendor entry supplies the agent name, company and
					        	// sharing settings for the header row.
					        	JSONObject explrObject = agentArray.getJSONObject(0);
					        	agent_name = explrObject.getString("fullname");
					        	agent_company = explrObject.getString("Company");
					        	share_provider_sms = explrObject.getString("share_provider_sms");
					        	share_provider_email = explrObject.getString("share_provider_email");
					        	
						        JSONArray jsonArray = jsonobject.getJSONArray("provider");
				        		
						        if(jsonArray.length()>0){
			        		        HashMap<String, String> addMap = new HashMap<String, String>();
			        				addMap.put("is_provider", "0");
			        				addMap.put("list_id",list_id);
			        				addMap.put("list_name",list_name);
			        				addMap.put("vendor_id",vendor_id);
			        				addMap.put("account_type",account_type);
			        				addMap.put("office_id",office_id);
			        				addMap.put("share_provider_sms", share_provider_sms);
			        				addMap.put("share_provider_email", share_provider_email);
			        				addMap.put("agentname", agent_name);
			        				addMap.put("agentcompany", agent_company);	
			        				rows.add(addMap);
							        
							        for(int i=0;i<jsonArray.length();i++){
							        	JSONObject jsonChildNode = jsonArray.getJSONObject(i);
					        		    HashMap<String, String> map = new HashMap<String, String>();
					        		    // Copies every key of the provider object into the map as
					        		    // a string, so DiscountAdapter and search can read any
					        		    // field by its JSON name.
					        		    Iterator<String>keys = jsonChildNode.keys();
							        	while(keys.hasNext()){
							        		String key = keys.next();
							        		map.put(key, jsonChildNode.getString(key));
							        	}
					        		    rows.add(map);
							        }
			        		    }
				        	}
				        	
						} catch (JSONException e) {
							e.printStackTrace();
						}
			        }
			    }
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Replacing the reference here, rather than adding to the old list,
						// happens on the UI thread, where the adapter reads discountRows.
						discountRows = rows;
				        if(discountRows.size()==0){
							noDiscountText.setVisibility(View.VISIBLE);
							discountListView.setVisibility(View.GONE);
				        }else{
							noDiscountText.setVisibility(View.GONE);
							discountListView.setVisibility(View.VISIBLE);
				        }
						discountListView.setAdapter(new DiscountAdapter());
						adjustListHeight();
				        actions.runGarbageCollection();
					}
				});
        	}
		}).start();
	}
	
	/**
	 * Runs on a worker thread and calls fetchDiscountDetails for each saved list one after
	 * another, blocking on each network call. remoteUpdated is reset first so that only this
	 * pass's successes trigger the reload.
	 */
	public void syncAllDiscounts(){
		new Thread(new Runnable() {
            public void run() {		
				remoteUpdated = false;
				final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
				ArrayList<HashMap<String, String>> localLists = ResultsDatabase.getInstance().getLists(prefs.getString("user_id", ""));
		        Logger.logInfo("db message: ","local lists " + localLists);
		        

			    String list_id,vendor_id;
			    for(int a=0;a<localLists.size();a++){
					list_id = localLists.get(a).get("list_id");
					vendor_id = localLists.get(a).get("vendor_id");
					fetchDiscountDetails(vendor_id,list_id);
			    }
			    // A single success is enough to reload every list from the database.
			    // loadLocalLists then starts its own worker thread.
			    if(remoteUpdated){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							loadLocalLists();
						}
					});
			    }			    
            }
		}).start();
	}
	
	/**
	 * Performs a blocking POST, so it must run off the main thread; Android rejects network calls
	 * there. The request sends the last saved date and hidden ids for this vendor and list. A
	 * reply with status "1" is saved to the database, and remoteUpdated is raised.
	 */
	public void fetchDiscountDetails(String vendor_id,String list_id){
        Logger.logInfo("message","start fetching remote discount details");
		DefaultHttpClient httpClient = HttpClientFactory.createClient();
        HttpPost httpPost = new HttpPost(Endpoints.viewDiscounts);
        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);

        try {
        	ResultsDatabase db = ResultsDatabase.getInstance();    		
    		String last_update_remote = db.fetchLastDiscountDate(vendor_id,list_id);
            String hide_ids = db.fetchHideIdsForDiscount(vendor_id,list_id);

    		// The capacity of 2 is only an initial size; the list grows to hold all six
    		// parameters.
    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
    		nameValuePairs.add(new BasicNameValuePair("app_id",Endpoints.appId));
    		nameValuePairs.add(new BasicNameValuePair("app_user_id",prefs.getString("id", "")));
        	nameValuePairs.add(new BasicNameValuePair("vendor_id",vendor_id));
    		nameValuePairs.add(new BasicNameValuePair("list_id",list_id));
    		nameValuePairs.add(new BasicNameValuePair("date",last_update_remote));
			nameValuePairs.add(new BasicNameValuePair("hide_id_str",hide_ids));
			
            Logger.logInfo("nameValuePairs","" + nameValuePairs);	
		    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

		    HttpResponse response = httpClient.execute(httpPost);
		    // Reading the response body can throw IOException, which is caught below. In that case
		    // nothing is saved and remoteUpdated stays unchanged.
		    String responseBody = actions.readStream(response.getEntity().getContent()).toString();
	    	Logger.logInfo("error","agent_id=" + vendor_id + ", list_id=" + list_id + 
	    			", last_update_remote=" + last_update_remote + ", hide_ids=" + hide_ids);
            Logger.logInfo("discountDetials ", responseBody);

			if(responseBody != null && responseBody.length()>0){
    	        try {
                	JSONObject jsonobject = new JSONObject(responseBody);
			        String statusObject = jsonobject.getString("status");

		        	JSONObject jsonstatusobject = new JSONObject(statusObject);
		            String status = jsonstatusobject.getString("status");
	        		
		            if(status.equalsIgnoreCase("1")){
			        	remoteUpdated = true;
			            
			        	boolean sync_success = db.saveDiscountData(responseBody,Endpoints.appId);
			            Logger.logInfo("db message: ","update local discount success=" + sync_success );
			            db.init(DiscountList.this);
			            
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
	}
	
	/**
	 * Runs on a worker thread and reads the cached JSON for the saved agent_id and list_id. When
	 * that JSON has status "1" and providers, it parses and shows the rows on the UI thread. It
	 * then always posts a second UI task that starts RemoteDiscountTask, and because both tasks
	 * run on the UI thread in posting order, the cached rows appear first.
	 */
	public void loadLocalDiscount(){
		new Thread(new Runnable() {
            public void run() {			
				detailsLoaded = false;
	        	hasProviders = false;
				final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
				final String jsondata = ResultsDatabase.getInstance().fetchDiscountsJson(prefs.getString("agent_id", ""), 
						Endpoints.appId,prefs.getString("list_id", ""));
		        Logger.logInfo("db message: ","local discount " + jsondata );
				
		        try {
				    if(jsondata != null && jsondata.length()>0){
						JSONObject jsonobject = new JSONObject(jsondata);
					    String statusObject = jsonobject.getString("status");
					    JSONObject jsonstatusobject = new JSONObject(statusObject);
					    status = jsonstatusobject.getString("status");
					    advertisingEnabled = jsonobject.getString("enable_advertising");
					    if(status.equalsIgnoreCase("1")){
						    JSONArray jsonArray = jsonobject.getJSONArray("provider");
						    if(jsonArray.length()>0){
						        // Marks that cached rows will be shown, so RemoteDiscountTask
						        // skips its progress dialog.
						        hasProviders = true;
								
						        runOnUiThread(new Runnable() {
									@Override
									public void run() {
								        try {
											parseDiscountJson(jsondata);
										} catch (JSONException e) {
											e.printStackTrace();
										}
								        if(discountRows.size()==0){
											noDiscountText.setVisibility(View.VISIBLE);
											discountListView.setVisibility(View.GONE);
								        }else{
											noDiscountText.setVisibility(View.GONE);
											discountListView.setVisibility(View.VISIBLE);
								        }
										discountListView.setAdapter(new DiscountAdapter());
										adjustListHeight();
								        actions.runGarbageCollection();
								        // Starts image downloads for the cached providers once
								        // their rows are on screen.
								        downloadProviderImages(jsondata);
									}
								});
						    }else{
			        			
			        			// Office accounts count as having providers even when the provider
			        			// array is empty, so they get no spinner.
			        			if(!prefs.getString("account_type","").equalsIgnoreCase("client")&&
			        					prefs.getString("account_type_id","").equalsIgnoreCase("10"))
						        	hasProviders = true;
			        			else
						        	hasProviders = false;
			        		}
				        }else{
						    hasProviders = false;
				        }
				    }else{
					    hasProviders = false;
				    }
		        } catch (JSONException e) {
				    e.printStackTrace();
				}

		        
        		runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Boolean hasInternet = true;
		            	// When the cache succeeded, or the account is an office account, the quiet
		            	// network check is used; otherwise isOnlineOrAlert decides. Either way the
		            	// remote fetch starts only if the check returns true.
		            	if(status.equalsIgnoreCase("1")||(!prefs.getString("account_type","").equalsIgnoreCase("client")&&
						        	prefs.getString("account_type_id","").equalsIgnoreCase("10"))){
		            		hasInternet = actions.isNetworkConnected();
		            	}else{
			            	hasInternet = actions.isOnlineOrAlert();
		            	}
		            	actions.runGarbageCollection();
		            	fetchDiscountList(hasInternet);
					}
        		});
        	}
		}).start();
	}
	
    public void fetchDiscountList(Boolean hasInternet){
    	if(hasInternet){
            RemoteDiscountTask fetchTask = new RemoteDiscountTask();
            fetchTask.execute();
    	}
    }
	
	/**
	 * Fetches the discounts for the saved agent_id and list_id. doInBackground leaves its outcome
	 * in the three fields below, and onPostExecute, which runs on the UI thread, acts on them.
	 */
	class RemoteDiscountTask extends AsyncTask<String, Void, String>{
		String responseBody = "", resultCode="", remoteStatus="";
		
		@Override
		protected void onPreExecute() {
	        // The spinner appears only when no cached providers were shown.
	        if(hasProviders==false){
	          	progressDialog = new ProgressDialog(DiscountList.this, AlertDialog.THEME_TRADITIONAL);
	            progressDialog.setMessage("Please Wait");
	            progressDialog.setCancelable(true);
	            progressDialog.show();
	        }
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
			
	        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			DefaultHttpClient httpClient = HttpClientFactory.createClient();
	        HttpPost httpPost = new HttpPost(Endpoints.viewDiscounts);

	        try {
	    		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
	        	ResultsDatabase db = ResultsDatabase.getInstance();
	    		// Uses the same date and hidden-id parameters as fetchDiscountDetails, taking the
	    		// vendor and list from preferences instead of from arguments.
	    		String last_update_remote = db.fetchLastDiscountDate(prefs.getString("agent_id", ""),prefs.getString("list_id", ""));
	            String hide_ids = db.fetchHideIdsForDiscount(prefs.getString("agent_id", ""),prefs.getString("list_id", ""));
	        	nameValuePairs.add(new BasicNameValuePair("vendor_id",prefs.getString("agent_id", "")));
	    		nameValuePairs.add(new BasicNameValuePair("list_id",prefs.getString("list_id", "")));
	    		nameValuePairs.add(new BasicNameValuePair("date",last_update_remote));
				nameValuePairs.add(new BasicNameValuePair("hide_id_str",hide_ids));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",prefs.getString("id", "")));
			    nameValuePairs.add(new BasicNameValuePair("app_id",Endpoints.appId));
				
	            Logger.logInfo("nameValuePairs","" + nameValuePairs);	
			    httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    HttpResponse response = httpClient.execute(httpPost);
	            responseBody = actions.readStream(response.getEntity().getContent()).toString();
	            Logger.logInfo("remote discount", responseBody);
                try {
			    	if(responseBody != null && responseBody.length()>0){
			        	JSONObject jsonobject = new JSONObject(responseBody);
			            String statusObject = jsonobject.getString("status");
			            JSONObject jsonstatusobject = new JSONObject(statusObject);
			            remoteStatus = jsonstatusobject.getString("status");
			            // Also overwrites the shared status field that the other loaders read.
			            status = remoteStatus;
			            resultCode = jsonobject.getString("code");
			        	advertisingEnabled = jsonobject.getString("enable_advertising");
				    }
                } catch (JSONException e) {
                	e.printStackTrace();
          		}
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        // The return value is unused; results travel through responseBody, resultCode and
	        // remoteStatus.
	        return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			
            // remoteStatus holds only the status reported by this task's own response.
            if(remoteStatus.equalsIgnoreCase("1")){
				
				try {
					// Parsing runs before saving, on the UI thread, because the adapter reads
					// discountRows from that thread.
					parseDiscountJson(responseBody);
				} catch (JSONException e) {
					e.printStackTrace();
				}
		        
		        if(discountRows.size()==0){
					noDiscountText.setVisibility(View.VISIBLE);
					discountListView.setVisibility(View.GONE);
		        }else{
					noDiscountText.setVisibility(View.GONE);
					discountListView.setVisibility(View.VISIBLE);
		        }
		        // From now on, downloadProviderImages may delete stored images whose URLs came
		        // back empty.
		        detailsLoaded = true;
	            Logger.logInfo("showListOfItems", "" + discountRows);
	            
				discountListView.setAdapter(new DiscountAdapter());
				adjustListHeight();
		        actions.runGarbageCollection();
	          	            
	          	// For office accounts, the refresh flag is set after every successful fetch.
	          	final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		        if(!prefs.getString("account_type","").equalsIgnoreCase("client")&&
		        	prefs.getString("account_type_id","").equalsIgnoreCase("10")){
			    	Editor edit = prefs.edit();
				    edit.putString("refresh", "1");
				    edit.commit();
		        }
	          
		        // Saves the response on a worker thread so database writes do not block the UI.
		        new Thread(new Runnable() {
		            public void run() {		
		            	ResultsDatabase db = ResultsDatabase.getInstance();
		            	boolean sync_success = db.saveDiscountData(responseBody,Endpoints.appId);
		            	Logger.logInfo("db message: ","update local discount success=" + sync_success );
		            	db.init(DiscountList.this);
		        	}
				}).start();
		        
		        downloadProviderImages(responseBody);
            }else{
                // Shows the alert whenever the code is not "1". After a network failure,
                // resultCode stays "" and the alert appears. A reply with code "1" but a status
                // other than "1" fails silently.
                if(resultCode==null||!resultCode.equalsIgnoreCase("1")){
    	            AlertDialog.Builder build = new AlertDialog.Builder(DiscountList.this);
    	            build.setMessage("Can't get discounts data");
    	            build.setCancelable(true);
    	            build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
    	                @Override
    	                public void onClick(DialogInterface dialog, int which) {
    	                    dialog.cancel();
    	                }
    	            });
    	            AlertDialog alertDialog = build.create();
    	            alertDialog.show();
                }	
            }

            // May dismiss a dialog that OfficeLoadTask created, since both tasks share the field.
            if(progressDialog!=null){
            	if(progressDialog.isShowing())
            		progressDialog.dismiss();
            }
            
			super.onPostExecute(result);
		}
	}
	
	
	
/**
 * Fetches the offices belonging to the signed-in user, sending user_id as vendor_id together with
 * the account type. onPostExecute turns the reply into officeList.
 */
class OfficeLoadTask extends AsyncTask<String, Void, String>{
		
		String responseBody = "";
		
		@Override
		protected void onPreExecute() {
			// The spinner appears only when there are no offices to show yet.
			if(officeList.size()==0){
	        	progressDialog = new ProgressDialog(DiscountList.this, AlertDialog.THEME_TRADITIONAL);
	            progressDialog.setMessage("Please Wait");
	            progressDialog.setCancelable(true);
	            progressDialog.show();
        	}
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(String... params) {
	        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
			DefaultHttpClient httpClient = HttpClientFactory.createClient();
	        HttpPost httpPost = new HttpPost(Endpoints.listOffice);

	        try {
		        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
		        nameValuePairs.add(new BasicNameValuePair("vendor_id",prefs.getString("user_id", "")));
		        nameValuePairs.add(new BasicNameValuePair("app_id",Endpoints.appId));
		        nameValuePairs.add(new BasicNameValuePair("account_type",prefs.getString("account_type", "")));
	            Logger.logInfo("nameValuePairs","" + nameValuePairs);	
		        httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			    HttpResponse response = httpClient.execute(httpPost);
		        // On a network error, responseBody stays "" and onPostExecute skips parsing, so
		        // officeList is left unchanged.
		        responseBody = actions.readStream(response.getEntity().getContent()).toString();
	        } catch (ClientProtocolException e) {
	            e.printStackTrace();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
	        return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
			try {
				if(responseBody != null && responseBody.length()>0){
					JSONObject jsonobject = new JSONObject(responseBody);					
	            	Logger.logInfo("JsonObj==",""+jsonobject);
		    	        
	            	// Unlike discount replies, the office reply's status is a plain string rather
	            	// than nested JSON.
	            	String status = jsonobject.getString("status");
					if(status.equalsIgnoreCase("1")){
						JSONArray jsonarray = jsonobject.getJSONArray("office");
		    	        	    
			            // Builds a fresh list, renaming id to office_id and office_name to
			            // display_name, the keys the dialog and selectSavedOffice use.
			            officeList = new ArrayList<HashMap<String, String>>();
			            
			            String office_id,account_type,display_name,user_id,list_id;
			            
			            for(int i=0;i<jsonarray.length();i++){
			                JSONObject explrObject = jsonarray.getJSONObject(i);
			                
			                office_id = explrObject.getString("id");
			                account_type = explrObject.getString("account_type");
			                display_name = explrObject.getString("office_name");
			                user_id = explrObject.getString("user_id");
			                list_id = explrObject.getString("list_id");

			                HashMap<String, String> map = new HashMap<String, String>();
			                map.put("office_id", office_id);
			                map.put("list_id", list_id);
			                map.put("account_type", account_type);
			                map.put("display_name", display_name);
			                map.put("user_id", user_id);
			                officeList.add(map);
			            }
	                    // The saved office is selected again against the new list before anything
	                    // else reads selectedOfficeIndex.
	                    selectSavedOffice();
	                    officesLoaded = true;
			    		// Discounts load here only if none are shown yet, so refetching offices
			    		// from the button does not reload the current list.
			    		if(discountRows.size()==0){
			    			refreshOfficeAndDiscounts();
			    		}
			    		
				        // The save runs on a worker thread and reads the officeList field at the
				        // moment it runs.
				        new Thread(new Runnable() {
				            public void run() {		
				            	ResultsDatabase db = ResultsDatabase.getInstance();
				            	boolean sync_success = db.saveOffices(officeList,Endpoints.appId);
				            	Logger.logInfo("db message: ","update local office data success=" + sync_success );
				            	db.init(DiscountList.this);
				            }
				        }).start();
			            
				    }else{
			            AlertDialog.Builder build = new AlertDialog.Builder(DiscountList.this);
			            build.setMessage("No Office data. Please try again.");
			            build.setCancelable(true);
			            build.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int which) {
			                }
			            });
			            AlertDialog alertDialog = build.create();
			            alertDialog.show();
				    }
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			super.onPostExecute(result);
			
			// The dialog is dismissed after parsing, whatever the outcome.
			if(progressDialog!=null){
            	if(progressDialog.isShowing())
            		progressDialog.dismiss();
            }
		}
	}
	
	/**
	 * Runs on a worker thread over a discount response. For each provider, a non-empty logo,
	 * banner or profile URL is downloaded when online. An empty URL deletes the stored file, but
	 * only once detailsLoaded is true, so removals follow only a remote fetch. The list redraws
	 * after the logos and again at the end.
	 */
	public void downloadProviderImages(final String response){
    	new Thread(new Runnable() {
            public void run() {	
            	
            	// Checked once. Every download in this pass is skipped if the device was offline
            	// at the start.
            	Boolean hasInternet = actions.isNetworkConnected();
                
                JSONObject jsonobject;
            	String timestamp,logo_url;
            	final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
                
	  	        try {
	  	        	if(response != null && response.length()>0){
	  			    	jsonobject = new JSONObject(response);
	  					
	  					String statusObject = jsonobject.getString("status");
					    JSONObject jsonstatusobject = new JSONObject(statusObject);
					    status = jsonstatusobject.getString("status");
				    
					    if(status.equalsIgnoreCase("1")){

					    	JSONArray jsonProviderArray = jsonobject.getJSONArray("provider");
		                    
					    	String provider_id;
			                for(int i=0;i<jsonProviderArray.length();i++){
			                	JSONObject explrObject = jsonProviderArray.getJSONObject(i);
					        	provider_id = explrObject.getString("id");
					        	logo_url = explrObject.getString("logo_url");
					        	timestamp = explrObject.getString("timestamp");
					        	
					        	if(logo_url.length()>0){
				        			if(hasInternet){
				        			    new ImageStore().downloadProviderLogo(getApplicationContext(),
				        			    		timestamp,logo_url,provider_id);	
				        			}
					        	}else{
				        			if(detailsLoaded){
					        			// Uses the same name that DiscountAdapter reads for ad
					        			// logos; provider id 42 gives "provider_id42logo.png".
					        			String fileName = "provider_id" + provider_id + "logo.png";
					        			File imageFile = getFileStreamPath(fileName);
					        			if(imageFile.exists())
					        				imageFile.delete();
				        			}
					        	}
					        }

				  	        // Redraws right after the logo pass, so ad logos can appear before
				  	        // banners and profiles finish.
				  	        runOnUiThread(new Runnable() {
				  				@Override
				  				public void run() {
				  					discountListView.setAdapter(new DiscountAdapter());
				  	        		discountListView.setVisibility(View.VISIBLE);
				  				}
				  	        });   

					    	jsonProviderArray = jsonobject.getJSONArray("provider");
		                    
					    	String banner_url,profile_url;
			                // This second pass over the same providers handles banners and profile
			                // images, which no cell on this screen draws.
			                for(int i=0;i<jsonProviderArray.length();i++){
			                	JSONObject explrObject = jsonProviderArray.getJSONObject(i);
					        	provider_id = explrObject.getString("id");
					        	banner_url = explrObject.getString("banner_url");
					        	timestamp = explrObject.getString("timestamp");
	
					        	if(banner_url.length()>0){
				        			if(hasInternet){
				        			    new ImageStore().downloadProviderBanner(getApplicationContext(),
				        			    		timestamp,banner_url,provider_id);	
				        			}
					        	}else{
				        			if(detailsLoaded){
					        			String fileName = "provider_id" + provider_id + "banner.png";
					        			
					        			File imageFile = getFileStreamPath(fileName);
					        			if(imageFile.exists())
					        				imageFile.delete();
				        			}
					        	}
	
					        	profile_url = explrObject.getString("profile_url");
					        	if(profile_url.length()>0){
				        			if(hasInternet){
				        			    new ImageStore().downloadProviderProfile(getApplicationContext(),
				        			    		timestamp,profile_url,provider_id);	
				        			}
					        	}else{
				        			if(detailsLoaded){
					        			String fileName = "provider_id" + provider_id + "profile.png";
					        			
					        			File imageFile = getFileStreamPath(fileName);
					        			if(imageFile.exists())
					        				imageFile.delete();
				        			}
					        	}
					        }

			                JSONArray jsonCategoryArray = jsonobject.getJSONArray("category");
	
					    	String category_id,category_image;
			                for(int i=0;i<jsonCategoryArray.length();i++){
			                	JSONObject explrObject = jsonCategoryArray.getJSONObject(i);
					        	category_id = explrObject.getString("id");
					        	category_image = explrObject.getString("category_image");
					        	timestamp = explrObject.getString("timestamp");
	
					        	// Category images have no deletion path; they are only downloaded,
					        	// and only when online.
					        	if(hasInternet){
					        	    new ImageStore().downloadCategoryImage(getApplicationContext(),
					        	    		timestamp,category_id,category_image);	
					        	}
					        }
			            }
	  	        	}
    	        } catch (JSONException e) {
	  	        	e.printStackTrace();
		        }
	  	        
	  	        // This final redraw runs even when parsing failed or the status was not "1".
	  	        runOnUiThread(new Runnable() {
	  				@Override
	  				public void run() {
	  	  	            
	  					discountListView.setAdapter(new DiscountAdapter());
	  	        		discountListView.setVisibility(View.VISIBLE);
	  				}
	  	        });   
	  	        
	        } 
    	}).start();
    }
	
	/**
	 * Holds no state of its own. It reads searchActive and the two lists each time, so callers
	 * attach a new instance after every change.
	 */
	class DiscountAdapter extends BaseAdapter{
		public DiscountAdapter(){
		}
		@Override
		public int getCount() {
			return (searchActive?searchResults.size():discountRows.size());
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Each call inflates a new row without reusing convertView.
			View rowView = inflater.inflate(R.layout.discount_cell, null);
			
			String is_provider = (searchActive?searchResults.get(position).get("is_provider"):
				discountRows.get(position).get("is_provider"));
    	    
			RelativeLayout topVendorSubRelative = (RelativeLayout) rowView.findViewById(R.id.topVendorSubRelative);
			TextView discountTitleText = (TextView) rowView.findViewById(R.id.discountTitleText);
			TextView companyText = (TextView) rowView.findViewById(R.id.companyText);
			ImageView categoryImage = (ImageView) rowView.findViewById(R.id.categoryImage);
			ImageView adLogoImage = (ImageView) rowView.findViewById(R.id.adLogoImage);
			ImageView imageArrow = (ImageView) rowView.findViewById(R.id.arrowImage);
			ImageView profileImage = (ImageView) rowView.findViewById(R.id.profileImage);
			TextView listnameText = (TextView) rowView.findViewById(R.id.listnameText);

	        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
		    
	  	    // Rows whose is_provider is "1" are drawn as discounts; every other row is drawn as a
	  	    // list header.
	  	    if(is_provider.equalsIgnoreCase("1")){
				String subcategory_id = (searchActive?searchResults.get(position).get("subcategory_id"):
					discountRows.get(position).get("subcategory_id"));
 
	  			String provider_id = (searchActive?searchResults.get(position).get("id"):
					discountRows.get(position).get("id"));
	  			String discount_title = (searchActive?searchResults.get(position).get("discount_title"):
					discountRows.get(position).get("discount_title"));
	  			String agent_company = (searchActive?searchResults.get(position).get("company"):
					discountRows.get(position).get("company"));
  			    String agent_name = (searchActive?searchResults.get(position).get("name"):
					discountRows.get(position).get("name"));
		    	String ad = (searchActive?searchResults.get(position).get("ad"):
					discountRows.get(position).get("ad"));

				// The category icon comes from a stored file named by subcategory id (7 gives
				// "categoryid7.png"). The grey tint is applied whether or not the file exists.
				String photoname = "categoryid" + subcategory_id + ".png";

				File imageFile = getFileStreamPath(photoname);
	      		if(imageFile.exists()){
		        	ImageStore imageStore = new ImageStore();
		        	Bitmap bm = imageStore.loadStoredImage(DiscountList.this, photoname);
  		            categoryImage.setImageBitmap(bm);
	      		}
				categoryImage.setColorFilter(Color.parseColor("#555555"), android.graphics.PorterDuff.Mode.SRC_ATOP);
		        
        		// Falls back to the provider's name when the company is empty.
        		if(agent_company.length()>0){
	                companyText.setText(agent_company);
        		}else{
	                companyText.setText(agent_name);
        		}		        
	            discountTitleText.setText(discount_title);

	            // The ad logo needs three things: ad "1" on the row, advertisingEnabled "1", and a
	            // stored logo file. The company text is made INVISIBLE rather than GONE, so its
	            // space is kept.
	            if(ad.equalsIgnoreCase("1")&&advertisingEnabled.equalsIgnoreCase("1")){
					String provider_image_name = "provider_id" + provider_id + "logo.png";
					Logger.logInfo("error", provider_image_name );
					File provider_Image_File = getFileStreamPath(provider_image_name);
					if(provider_Image_File.exists()){
				        ImageStore imageStore = new ImageStore();
				        Bitmap adLogoBm = imageStore.loadStoredImage(DiscountList.this, provider_image_name);
				        adLogoImage.setImageBitmap(adLogoBm);
				        adLogoImage.setVisibility(View.VISIBLE);
				        companyText.setVisibility(View.INVISIBLE);
					}
	            }
				
	  	    }else{
	  			
                String agent_name = (searchActive?searchResults.get(position).get("agentname"):
					discountRows.get(position).get("agentname"));
	  			String list_id = (searchActive?searchResults.get(position).get("list_id"):
					discountRows.get(position).get("list_id"));
	  			String list_name = (searchActive?searchResults.get(position).get("list_name"):
					discountRows.get(position).get("list_name"));
	  			
	  			// Header rows hide the discount widgets and show the list name with a picture
	  			// instead.
	  			topVendorSubRelative.setBackgroundColor(Color.parseColor("#ebebeb"));
	  			categoryImage.setVisibility(View.GONE);
	  			companyText.setVisibility(View.GONE);
	  			discountTitleText.setVisibility(View.GONE);
	  			adLogoImage.setVisibility(View.GONE);
	  			imageArrow.setVisibility(View.GONE);
	  			profileImage.setVisibility(View.VISIBLE);
	  			listnameText.setVisibility(View.VISIBLE);
                listnameText.setText(list_name);
                
  			    // Uses the stored list image if one exists, otherwise a grey avatar built from the
  			    // agent's initials.
  			    String photoname = "list_id" + list_id + ".png";
	            File imageFile = getFileStreamPath(photoname);
	            if(imageFile.exists()){
		        	ImageStore imageStore = new ImageStore();
		        	Bitmap bm = imageStore.loadStoredImage(DiscountList.this, photoname);
		        	profileImage.setImageBitmap(bm);
	            }else{
		            Drawable textDrawable = AvatarDrawableFactory.getInstance().createAvatar(
		            		new InitialsFormatter().getInitials(agent_name), Color.parseColor("#ADADAD"));
		            profileImage.setImageDrawable(textDrawable);
	            }
	  		}

	  		rowView.setOnClickListener(new OnClickListener(){
	        	public void onClick(View v) { 
	        		// Reads the row again when clicked, from whichever list is active then. Header
	        		// rows ignore clicks.
	        		String is_provider = (searchActive?searchResults.get(position).get("is_provider"):
        				discountRows.get(position).get("is_provider"));
	        		if(is_provider.equalsIgnoreCase("1")){

	        			hideKeyboard();
		        		// The position and the active list are passed together, so the index
		        		// refers to the list the user actually sees.
		        		actions.openAgentProfile(position, (searchActive?searchResults:discountRows), advertisingEnabled);
	        		}
	        	}
	  	    });		  
	        return rowView;
		}
	}
	
	public void hideKeyboard(){
		InputMethodManager inputManager=(InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE); 
	      // Uses the search view's window token, so it works whichever view holds focus.
	      inputManager.hideSoftInputFromWindow(
	    		  searchView.getWindowToken(), 0); 
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data); 
	    actions.runGarbageCollection();
	    switch(requestCode){
	        // Request code 7: discounts reload from the cache, and then remotely, when the refresh
	        // flag in preferences is "1".
	        case 7:{
	        	SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
	        	String refresh = prefs.getString("refresh", "");
	        	if(refresh.equalsIgnoreCase("1")){
	        		loadLocalDiscount();
	        	}
	        }
	    }
	}
	
	@Override
	public void onBackPressed() {
		Intent returnIntent = new Intent();
		// Returns RESULT_OK to whichever screen started this one before closing.
		setResult(RESULT_OK,returnIntent);     
		finish();
	 	super.onBackPressed();
	}
	
	@Override
	public void onPause(){
        super.onPause();
    }
	
	/**
	 * Fixes the list height in pixels after a 100 ms delay, so the newly attached adapter is in
	 * place. Starting from 200, each row adds the list's measured height plus 50, and then divider
	 * heights are added. For 3 rows, a measured height of 120 and dividers of 1, that gives 200 +
	 * 3×170 + 3 = 713.
	 */
	public void adjustListHeight(){
		final ViewGroup.LayoutParams params = discountListView.getLayoutParams();
		int extra = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getResources().getDisplayMetrics());
		
    	// The Handler posts to the calling thread's looper. Every caller in this file runs on the
    	// UI thread, which is where the layout change must happen.
    	new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
		        ListAdapter listAdapter = discountListView.getAdapter(); 

		        int totalHeight = 200;
		        int desiredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		        discountListView.measure(desiredWidth, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		        // every row is assumed to be as tall as the measured list plus a fixed margin
		        for (int i = 0; i < listAdapter.getCount(); i++) {
		            totalHeight += discountListView.getMeasuredHeight() + 50;
		        }
		        totalHeight += (discountListView.getDividerHeight() * listAdapter.getCount());
			    params.height = totalHeight;
		        discountListView.setLayoutParams(params);
		    }
		}, 100);
	}
	
	/**
	 * Refills discountRows in place: one header row from the saved list details, then one row per
	 * provider. If the provider array is empty, no rows are added. Every caller runs it on the UI
	 * thread, and callers catch the JSONException thrown for a missing vendor, which leaves the
	 * rows already cleared.
	 */
	public void parseDiscountJson(String response) throws JSONException{
		 while(discountRows.size()>0){
			discountRows.clear();
	     }
		 
		JSONObject jsonobject = new JSONObject(response);
		// agent info
		JSONArray agentArray = jsonobject.getJSONArray("vendor");
		JSONObject explrObject = agentArray.getJSONObject(0);
  	    String agent_name = explrObject.getString("fullname");
	    String agent_company = explrObject.getString("Company");
	    String share_provider_sms = explrObject.getString("share_provider_sms");
	    String share_provider_email = explrObject.getString("share_provider_email");
		
		JSONArray jsonArray = jsonobject.getJSONArray("provider");
		if(jsonArray.length()>0){
	        HashMap<String, String> addMap = new HashMap<String, String>();
			
	        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", 0);
	        // The header row uses the locally stored details of the current list rather than the
	        // response, because the response carries no list name.
	        String localLists = ResultsDatabase.getInstance().getListDetails(prefs.getString("user_id", ""),
	        		prefs.getString("list_id", ""));
			
	        Logger.logInfo("local lists",localLists);
	        JSONObject jsonobject2 = new JSONObject(localLists);
		    // optJSONArray returns null when "agents" is missing, and the header row is then left
		    // out.
		    JSONArray jsonArray2 = jsonobject2.optJSONArray("agents");
		    String list_id,list_name,vendor_id,account_type,office_id;

		    if(jsonArray2!=null&&jsonArray2.length()>0){
				JSONObject jsonChildNode2 = jsonArray2.getJSONObject(0);
	            list_id = jsonChildNode2.getString("list_id");
				list_name = jsonChildNode2.getString("list_name");
				vendor_id = jsonChildNode2.getString("vendor_id");
			    account_type = jsonChildNode2.getString("account_type");
			    office_id = jsonChildNode2.getString("office_id");
		        
				addMap.put("is_provider", "0");
				addMap.put("list_id", list_id);
				addMap.put("list_name", list_name);
				addMap.put("vendor_id", vendor_id);
				addMap.put("account_type", account_type);
				addMap.put("office_id", office_id);
				addMap.put("share_provider_sms", share_provider_sms);
				addMap.put("share_provider_email", share_provider_email);
				addMap.put("agentname", agent_name);
				addMap.put("agentcompany", agent_company);
				discountRows.add(addMap);
		    }

	        for(int i=0;i<jsonArray.length();i++){
	        	JSONObject jsonChildNode = jsonArray.getJSONObject(i);
			    HashMap<String, String> map = new HashMap<String, String>();
			    // Copies every provider key as text, the same way loadLocalLists does, so both
			    // loaders produce rows of the same shape.
			    Iterator<String>keys = jsonChildNode.keys();
	        	while(keys.hasNext()){
	        		String key = keys.next();
	        		map.put(key, jsonChildNode.getString(key));
	        	}
			    discountRows.add(map);
	        }
	    }		
	}
}
