/*
 * Shows the agents of one office in a list, filling it from the local database first and then
 * refreshing it from the server on background tasks. In multi-office apps the offices load the
 * same way and are chosen through a picker dialog; selectedOfficeIndex, the saved preferences and
 * the offices list decide which office's agents load. The agent fetch puts its body in
 * remoteAgentsJson, parseRemoteAgents rebuilds agents and mergeAgentLists keeps the cached order,
 * after which the list is redrawn, the response saved and images downloaded. Tapping a row opens
 * the agent profile from a cached response or, when its status is not "1", from the server, with
 * the shared status field carrying success between steps. The searchActive and searchSubmitted
 * flags decide whether the adapter shows agents or the filtered searchResults.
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
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.SearchView.OnCloseListener;
import android.widget.SearchView.OnQueryTextListener;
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
 * Serves as the click listener for both the office button and the search button, told apart by
 * view id in onClick; the back arrow and list rows get their own listeners.
 */
public class AgentList extends Activity implements OnClickListener {
	/**
	 * Created in onCreate before any load runs; the load methods, tasks and threads use it for
	 * network checks, stream reading, garbage collection and tracking, so it must be set first.
	 */
	ActivityTracker activityHelper;
	/**
	 * Agents of the current office, one map per agent with keys such as vendor_id, list_id,
	 * fullname, location and picture fields; replaced wholesale by loadLocalAgents and
	 * parseRemoteAgents, and read by the list adapter whenever no submitted search is showing.
	 */
	ArrayList<HashMap<String, String>> agents = new ArrayList<HashMap<String, String>>();
	/**
	 * Filtered subset of agents built by filterAgents; the adapter reads it instead of agents only
	 * while searchActive is true and searchSubmitted is false.
	 */
	ArrayList<HashMap<String, String>> searchResults = new ArrayList<HashMap<String, String>>();
	/**
	 * Offices to choose from, in the order the picker dialog lists them; a map built from the
	 * server response holds office_id, account_type, display_name, user_id and list_id.
	 */
	ArrayList<HashMap<String, String>> offices = new ArrayList<HashMap<String, String>>();
	ListView agentsListView;
	ListView officeListView;
	Dialog officeDialog;
	/**
	 * Raw agent list body from the server; written on the AgentListFetchTask background thread and
	 * read later by parseRemoteAgents, the database save thread and downloadAgentImages.
	 */
	String remoteAgentsJson;
	/**
	 * Shared result flag where "1" marks a successful server or cache response. The two network
	 * tasks reset it to an empty string before posting, so a failed request leaves it other than
	 * "1" and the post-execute step skips its work.
	 */
	String status = "";
	String selectedOfficeName = "";
	String selectedOfficeId = "";
	/**
	 * Shared by OfficeFetchTask and AgentProfileTask; the agent list task uses
	 * agentsProgressDialog, so dismissing one task's dialog does not close the other's.
	 */
	ProgressDialog progressDialog = null;
	ProgressDialog agentsProgressDialog = null;
	Button officeButton;
	ImageView searchButton;
	SearchView searchView;
	/**
	 * Index into offices of the shown office, -1 until updateOfficeButtonLabel picks one; a picker
	 * row at position p maps to index p - 1 because the header fills row 0.
	 */
	int selectedOfficeIndex = -1;
	Boolean officesLoaded = false;
	/**
	 * Together with searchSubmitted this chooses the adapter's list: tapping the search button
	 * sets both true so the full list stays up while typing, and submitting clears searchSubmitted
	 * so searchResults is shown.
	 */
	Boolean searchActive = false;
	Boolean searchSubmitted = false;

	/**
	 * Use this method to exclude the office agents whose are deleted in server, as well add newly added office agent in server
	 * @param localAgents The local saved agent list.
	 * @param remoteAgents The latest agent list get from server or newly get from server
	 * @return An ArrayList of agent which includes agent refreshed from server and new added agent at server.
	 */
	public ArrayList<HashMap<String, String>> mergeAgentLists(
			ArrayList<HashMap<String, String>> localAgents,
			ArrayList<HashMap<String, String>> remoteAgents) {
		// Returns the remote agent maps, so field values come from the server, but keeps the local
		// order for agents present in both lists and appends agents found only remotely, in remote
		// order. Example: local ids 3,1,2 and remote ids 1,2,4 give 1,2 from the first pass (3 is
		// dropped) and then 4, for 1,2,4.
		ArrayList<HashMap<String, String>> reOrderedAgentList = new ArrayList<HashMap<String, String>>();
		Logger.logInfo("db message: ", "start sort remote agent data");
		// Every vendor_id is parsed with Integer.parseInt, so a value that is not a whole number
		// throws NumberFormatException out of this method.
		ArrayList<Integer> remoteUserList = new ArrayList<Integer>();
		for (int i = 0; i < remoteAgents.size(); i++) {
			int user_id = Integer.parseInt(remoteAgents.get(i).get("vendor_id"));
			remoteUserList.add(user_id);
		}
		Logger.logInfo("db message: ", "remote agent user list " + remoteUserList);

		for (int i = 0; i < localAgents.size(); i++) {
			int user_id = Integer.parseInt(localAgents.get(i).get("vendor_id"));
			// indexOf returns the first match, so a local id that appears twice picks up the same
			// remote map twice.
			int index = remoteUserList.indexOf(user_id);
			if (index < 0) {
				Logger.logInfo("db message: ", "user id " + user_id
						+ " not found in remote database, "
						+ "this user should be delete locally, "
						+ "or update the office id of this user,found index " + index);
			} else {
				reOrderedAgentList.add(remoteAgents.get(index));
			}
		}
		// The second pass runs only when the counts differ; it rebuilds the id list of what has
		// been placed so far and appends each remote agent whose id is not yet in it.
		if (reOrderedAgentList.size() != remoteAgents.size()) {
			ArrayList<Integer> agentUserList = new ArrayList<Integer>();
			for (int i = 0; i < reOrderedAgentList.size(); i++) {
				int user_id = Integer.parseInt(reOrderedAgentList.get(i).get(
						"vendor_id"));
				agentUserList.add(user_id);
			}
			Logger.logInfo("db message: ", "reorderAgentList agent user list "
					+ agentUserList);

			for (int i = 0; i < remoteAgents.size(); i++) {
				int user_id = Integer.parseInt(remoteAgents.get(i).get(
						"vendor_id"));
				int index = agentUserList.indexOf(user_id);
				if (index < 0) {
					Logger.logInfo("db message: ", "user id " + user_id
							+ " exist in remote database but not in local database,found index "
							+ index);
					reOrderedAgentList.add(remoteAgents.get(i));
				}
			}
		}
		Logger.logInfo("db message: ", "end sort remote agent data");
		return reOrderedAgentList;
	}

	/**
	 * Use this method to load locally saved office list, and fetch office list from server if network state is connected.
	 */
	public void loadOffices() {
		ResultsDatabase resultsDatabase = ResultsDatabase.getInstance();
		// Local offices are read first so the screen can fill from the database before the server
		// answers.
		offices = resultsDatabase
				.fetchOffices(Endpoints.appId);
		Logger.logInfo("db message: ", "local office list "+offices);

		Boolean isOnline = true;
		// With local offices the selected office and its agents are shown at once and the network
		// is only checked quietly; with none, isOnlineOrAlert is used, since nothing can be shown
		// without a fetch.
		if (offices.size() > 0) {
			loadSelectedOffice();
			isOnline = activityHelper.isNetworkConnected();
		} else {
			isOnline = activityHelper.isOnlineOrAlert();
		}
		fetchOfficesIfNeeded(isOnline);
	}

	/**
	 * Use this method to start fetch office list asynch task if online state is
	 * true.
	 * 
	 * @param isOnline
	 *            The boolean value which indicate online state.
	 */
	public void fetchOfficesIfNeeded(Boolean isOnline) {
		// The task takes no arguments; its result is handled on the UI thread by handleOffices.
		if (isOnline) {
			// get Office Data
			OfficeFetchTask task = new OfficeFetchTask();
			task.execute(new String[0]);
		}
	}

	/**
	 * Use this method to show agent profile details page.
	 */
	public void showAgentProfile(String profileResponseStr) {
		Logger.logInfo("in AgentProfileDetails function, profileResponseStr",
				profileResponseStr);
		// Every field starts as an empty string so the intent below gets "" for anything the
		// response did not fill.
		String id = "";
		String listId = "";
		String office_id = "";
		String account_type = "";
		String category = "";
		String givereward = "";
		String getreward = "";
		String programtype = "";
		String isPro = "";
		String fullname = "";
		String firstname = "";
		String agent_title = "";
		String location = "";
		String phone = "";
		String website = "";
		String email = "";
		String company = "";
		String description = "";
		String latitude = "";
		String longitude = "";
		String show_map = "";
		String share_agent_sms = "";
		String share_agent_email = "";
		String secondary_phone = "";
		String show_refer = "";
		String show_name = "";
		String enable_agent_title = "";
		String show_address = "";
		String share_agent_facebook = "";
		String share_agent_twitter = "";
		String agent_profile_link = "";

		try {
			if (profileResponseStr != null && profileResponseStr.length() > 0) {
				JSONObject mainObject = new JSONObject(profileResponseStr);
				// enable_agent_title is read from the top-level object, while the agent fields
				// come from the first element of the vendor array.
				enable_agent_title = mainObject.getString("enable_agent_title");
				// The status value is itself a JSON string holding another object with its own
				// status key, so it is parsed a second time; only "1" counts as success. This
				// writes the shared status field.
				String statusStr = mainObject.getString("status");
				JSONObject statusObject = new JSONObject(statusStr);
				status = statusObject.getString("status");
				if (status.equalsIgnoreCase("1")) {
					JSONObject mainObj = new JSONObject(profileResponseStr);
					JSONArray propertyInfoArray = mainObj
							.getJSONArray("vendor");
					// Only the first vendor entry is used; any further entries are ignored.
					JSONObject propertyInfoObject = propertyInfoArray
							.getJSONObject(0);
					id = propertyInfoObject.getString("id");
					listId = propertyInfoObject.getString("list_id");
					share_agent_sms = propertyInfoObject
							.getString("share_agent_sms");
					share_agent_email = propertyInfoObject
							.getString("share_agent_email");
					secondary_phone = propertyInfoObject
							.getString("secondary_phone");
					show_refer = propertyInfoObject.getString("show_refer");
					show_name = propertyInfoObject.getString("show_name");
					Logger.logInfo("in agent list", "show_name=" + show_name);
					Logger.logInfo("in agent list, id=", id);
					fullname = propertyInfoObject.getString("fullname");
					firstname = propertyInfoObject.getString("firstname");
					agent_title = propertyInfoObject.getString("title");
					office_id = propertyInfoObject.getString("office_id");
					company = propertyInfoObject.getString("Company");
					category = propertyInfoObject.getString("category_name");
					givereward = propertyInfoObject.getString("give_reward");
					getreward = propertyInfoObject.getString("reward");
					programtype = propertyInfoObject.getString("program_type");
					isPro = propertyInfoObject.getString("isPro");
					phone = propertyInfoObject.getString("primary_phone");
					website = propertyInfoObject.getString("Website");
					email = propertyInfoObject.getString("email");
					description = propertyInfoObject.getString("description");
					account_type = propertyInfoObject.getString("account_type");
					latitude = propertyInfoObject.getString("latitude");
					longitude = propertyInfoObject.getString("longitude");
					show_map = propertyInfoObject.getString("show_map");
					show_address = propertyInfoObject.getString("show_address");
					share_agent_facebook = propertyInfoObject
							.getString("share_agent_facebook");
					share_agent_twitter = propertyInfoObject
							.getString("share_agent_twitter");
					agent_profile_link = propertyInfoObject
							.getString("agent_profile_link");

					String address = propertyInfoObject.getString("Address");
					String city = propertyInfoObject.getString("City");
					String state = propertyInfoObject.getString("State");
					String country = propertyInfoObject.getString("Country");
					String zip = propertyInfoObject.getString("zip");

					// Builds location from the non-empty parts in the order address, city, state,
					// country, zip, each but zip followed by ", ". Example: City "Austin", State
					// "TX" and the rest empty give "Austin, TX, ", which the trim below turns into
					// "Austin, TX".
					if (address.length() > 0) {
						location = location + address + ", ";
					}
					if (city.length() > 0) {
						location = location + city + ", ";
					}
					if (state.length() > 0) {
						location = location + state + ", ";
					}
					if (country.length() > 0) {
						location = location + country + ", ";
					}
					if (zip.length() > 0) {
						location = location + zip;
					}
					// Drops the trailing separator left when zip is empty but an earlier part was
					// not.
					if (location.length() > 2
							&& location.substring(location.length() - 2,
									location.length()).equalsIgnoreCase(", ")) {
						location = location.substring(0, location.length() - 2);
					}
				}

			}
		} catch (JSONException e) {
			// getString throws for a missing key; because status is set before the agent fields
			// are read, a key missing further down still leaves status at "1" and the profile
			// opens with the fields read so far.
			e.printStackTrace();
		}

		// The profile screen opens only for status "1"; otherwise nothing visible happens.
		if (status.equalsIgnoreCase("1")) {
			final Intent intent = new Intent(this, AgentProfile.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
			intent.putExtra("id", id);
			intent.putExtra("list_id", listId);
			intent.putExtra("company", company);
			intent.putExtra("fullname", fullname);
			intent.putExtra("firstname", firstname);
			intent.putExtra("office_id", office_id);
			intent.putExtra("account_type", account_type);
			intent.putExtra("category", category);
			intent.putExtra("givereward", givereward);
			intent.putExtra("getreward", getreward);
			intent.putExtra("programtype", programtype);
			intent.putExtra("isPro", isPro);
			intent.putExtra("location", location);
			intent.putExtra("phone", phone);
			intent.putExtra("website", website);
			intent.putExtra("email", email);
			intent.putExtra("latitude", latitude);
			intent.putExtra("longitude", longitude);
			intent.putExtra("description", description);
			intent.putExtra("agentProfile", true);
			intent.putExtra("selected", false);
			intent.putExtra("show_map", show_map);
			intent.putExtra("share_agent_sms", share_agent_sms);
			intent.putExtra("share_agent_email", share_agent_email);
			intent.putExtra("secondary_phone", secondary_phone);
			intent.putExtra("show_refer", show_refer);
			intent.putExtra("show_name", show_name);
			intent.putExtra("business_list", "1");
			intent.putExtra("show_address", show_address);
			intent.putExtra("share_agent_facebook", share_agent_facebook);
			intent.putExtra("share_agent_twitter", share_agent_twitter);
			intent.putExtra("agent_profile_link", agent_profile_link);
			// The title is passed only when the response enables titles with "1" and the title is
			// non-empty; otherwise an empty string goes, so the extra is always present.
			if(enable_agent_title.equalsIgnoreCase("1") && agent_title.length() >0){
				intent.putExtra("agent_title", agent_title);
			}else{
				intent.putExtra("agent_title", "");
			}

			// Request code 4 identifies this launch when the profile screen returns its result.
			startActivityForResult(intent, 4);
		}
	}

	/**
	 * Use this method to open agent detail page.
	 */
	public void openAgentProfile(final String vendorId, final String listId) {
		SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
		String app_id = Endpoints.appId;
		String user_id = userData.getString("user_id", "");
		ResultsDatabase resultsDatabase = ResultsDatabase.getInstance();
		// Looks in the local database first; a null or empty result does nothing at all, not even
		// a server request, and only a cached response whose status is not "1" falls through to
		// the network.
		String Data = resultsDatabase.fetchAgentDetails(vendorId, app_id, listId, user_id);
		if (Data != null) {
			try {
				if (Data.length() > 0) {
					JSONObject mainObject = new JSONObject(Data);
					String statusStr = mainObject.getString("status");
					JSONObject statusObject = new JSONObject(statusStr);
					status = statusObject.getString("status");
					// A cached profile with status "1" opens at once and the method returns before
					// any network check.
					if (status.equalsIgnoreCase("1")) {
						Logger.logInfo("error",
								"has local data, go to agent profile detail page");
						showAgentProfile(Data);
						return;
					}
					Logger.logInfo("error", "don't has local data, get remote data");
					// The server is asked only when online; AgentProfileTask then opens the
					// profile itself if its request succeeds.
					Boolean isOnline = activityHelper.isOnlineOrAlert();
					if (isOnline) {
						AgentProfileTask task = new AgentProfileTask(vendorId, listId);
						task.execute(new String[0]);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Use this method to show the selected office on the office button and
	 * load the agents of that office.
	 */
	public void loadSelectedOffice() {

		// Order matters: updateOfficeButtonLabel sets selectedOfficeIndex, which loadLocalAgents
		// reads in multi-office mode.
		updateOfficeButtonLabel();
		loadLocalAgents();
	}

	/**
	 * Use this method to start create a AgentListFetchTask Task to get agent
	 * list, and a thread to save agent list offline when there is network
	 * connection.
	 * 
	 * @param isOnline
	 *            The boolean value indicates online state.
	 */
	public void fetchAgentsIfNeeded(Boolean isOnline) {
			// Results arrive in handleAgentList on the UI thread, which parses, shows, saves and
			// downloads images.
			if (isOnline) {
				// get Data
				AgentListFetchTask task = new AgentListFetchTask();
				task.execute(new String[0]);
			}
	}

	/**
	 * Use this method to set the text to office button
	 */
	public void updateOfficeButtonLabel() {

		// With no offices nothing changes, so selectedOfficeIndex can still be -1.
		if (offices.size() > 0) {
			// agent_office_id is the office saved by the picker dialog; the comparison below
			// ignores case.
			SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
			String agent_office_id = userData
					.getString("agent_office_id", "");
			for (int i = 0; i < offices.size(); i++) {
				if (offices.get(i).get("office_id")
						.equalsIgnoreCase(agent_office_id)) {
					selectedOfficeIndex = i;
				}
			}
			// When the saved office id matches no office, the index stays unless none was chosen
			// yet or it is past the list, and then the first office is chosen. When several
			// match, the last one wins because the loop does not break.
			if (selectedOfficeIndex < 0 || selectedOfficeIndex >= offices.size()) {
				selectedOfficeIndex = 0;
			}
			officeButton.setText(offices.get(selectedOfficeIndex).get(
					"display_name"));
		}
	}

	/**
	 * Use this method to load local saved office agent list and fetch remote agent list data if netwrok state is true.
	 */
	public void loadLocalAgents() {
		SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
		
		ResultsDatabase resultsDatabase = ResultsDatabase.getInstance();
		String agent_app_model = userData.getString("app_model", "");
		String office_id = "";
		// In multi-office mode the office comes from selectedOfficeIndex, which must already point
		// into offices or the get throws; otherwise the saved agent_office_id is used, which may
		// be empty.
		if (agent_app_model.equalsIgnoreCase("multi-office")) {
			office_id = offices.get(selectedOfficeIndex).get("office_id");
		} else {
			office_id = userData.getString("agent_office_id", "");
		}
		agents = resultsDatabase.getAgentData(office_id);
		Logger.logInfo("db message: ", "get showListOfItems in local database "+agents);
		Boolean isOnline = true;
		// Same pattern as loadOffices: cached agents are shown at once with a quiet network check,
		// and an empty cache uses isOnlineOrAlert before the fetch.
		if (agents.size() > 0) {
			refreshListView();
			isOnline = activityHelper.isNetworkConnected();
		} else {
			isOnline = activityHelper.isOnlineOrAlert();
		}
		fetchAgentsIfNeeded(isOnline);
	}
	public void hideKeyboard(){
		// Uses the search view's window token, so searchView must already be looked up in
		// onCreate.
		InputMethodManager inputMgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputMgr.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
	}
	/**
	 * Use this method to download user profile images using thread.
	 */
	public void downloadAgentImages() {

		// Runs off the UI thread and parses remoteAgentsJson again rather than using agents,
		// reading the bgpicturemd5 and bgpictureurl fields that parseRemoteAgents does not keep.
		Thread downloadImagesThread = new Thread(new Runnable() {
			public void run() {
				// The network is checked once up front; if offline, the loop still walks the array
				// but downloads nothing.
				boolean isOnline = activityHelper.isNetworkConnected();
				try {
					JSONObject responsejson = new JSONObject(remoteAgentsJson);
					JSONArray servicesArray = responsejson.getJSONArray("agents");
					for (int i = 0; i < servicesArray.length(); i++) {
						JSONObject serviceObject = servicesArray.getJSONObject(i);
						String id = serviceObject.getString("vendor_id");
						String picturemd5 = serviceObject.getString("bgpicturemd5");
						String pictureurl = serviceObject.getString("bgpictureurl");
						if (isOnline) {
							ImageStore imageHelper = new ImageStore();
							imageHelper.downloadBackgroundImage(
									getApplicationContext(), picturemd5,
									pictureurl, id);
						}

					}
					activityHelper.runGarbageCollection();
				} catch (JSONException e) {
					// A missing key stops the loop, so agents after it get no background image and
					// the garbage collection call is skipped.
					e.printStackTrace();
				}

			}
		});
		downloadImagesThread.start();
	}

	/**
	 * Use this method to set adapter and refresh listview.
	 */
	public void refreshListView() {
		// A new adapter each time makes the list re-read the search flags and the current lists.
		agentsListView.setAdapter(new AgentListAdapter());
		ViewGroup.LayoutParams params = agentsListView.getLayoutParams();
		Resources r = getResources();
		final float px = TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				350, r.getDisplayMetrics());
		// The Handler is bound to the calling thread, the UI thread here, and runs the height fix
		// on it 100 ms later.
		Handler handler_1 = new Handler();
		Runnable runnable_1 = new Runnable() {
			public void run() {
				ListAdapter adapter = agentsListView.getAdapter();
				int totalHeight = 0;
				// Measures with no constraints and treats the measured height as one row's height
				// in the formula below.
				agentsListView.measure(View.MeasureSpec.makeMeasureSpec(
						0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec
						.makeMeasureSpec(0,
								View.MeasureSpec.UNSPECIFIED));
				// Height = (measured + 30) * rows + rows * divider + 50. Example: measured 60, 3
				// rows and divider 2 give 90 * 3 + 6 + 50 = 326 pixels; an empty list gets 50.
				totalHeight = (agentsListView
						.getMeasuredHeight() + 30) * adapter.getCount()
						+ ((adapter.getCount() * agentsListView
								.getDividerHeight()));
				totalHeight = totalHeight + 50;
				Logger.logInfo("listviewHeight", "" + totalHeight);
				ViewGroup.LayoutParams params = agentsListView
						.getLayoutParams();
				params.height = totalHeight;
				agentsListView.setLayoutParams(params);
			}
		};
		handler_1.postDelayed(runnable_1, 100);
	}

	/**
	 * Use this method to format data and exclude non-important data
	 */
	public void parseRemoteAgents() throws JSONException {
		// Snapshot of the current, locally loaded agents taken before agents is cleared; it holds
		// the same map objects, so clearing agents leaves the snapshot intact.
		ArrayList<HashMap<String, String>> showListOfItems = new ArrayList<HashMap<String, String>>();
		for (HashMap<String, String> agent : agents) {
			showListOfItems.add(agent);
		}
		
		Logger.logInfo("db message: ",""+showListOfItems);
		while (agents.size() > 0) {
			agents.clear();
		}
		// remoteAgentsJson must hold the response body; a JSONException here or in the loop leaves
		// agents empty or half built and skips the merge, and the caller still refreshes the list.
		JSONObject responsejson = new JSONObject(remoteAgentsJson);
		JSONArray servicesArray = responsejson.getJSONArray("agents");
		for (int i = 0; i < servicesArray.length(); i++) {
			JSONObject serviceObject = servicesArray.getJSONObject(i);
			String vendor_id = serviceObject.getString("vendor_id");
			String fullname = serviceObject.getString("fullname");
			String firstname = serviceObject.getString("firstname");
			String picturemd5 = serviceObject.getString("picturemd5");
			String pictureurl = serviceObject.getString("pictureurl");
			// The server field vendor_account is stored under account_type, the key the adapter
			// reads.
			String account_type = serviceObject.getString("vendor_account");
			String office_id = serviceObject.getString("office_id");
			String list_id = serviceObject.getString("list_id");
			String location = "";
			String city = serviceObject.getString("City");
			String state = serviceObject.getString("State");
			// Example: City "Austin" and State "" give "Austin, ", trimmed below to "Austin"; both
			// empty give "".
			if (city.length() > 0) {
				location = location + city + ", ";
			}
			if (state.length() > 0) {
				location = location + state;
			}
			if (location.length() > 2
					&& location.substring(location.length() - 2,
							location.length()).equalsIgnoreCase(", ")) {
				location = location.substring(0, location.length() - 2);
			}
			HashMap<String, String> temp = new HashMap<String, String>();
			temp.put("vendor_id", vendor_id);
			temp.put("list_id", list_id);
			temp.put("fullname", fullname);
			temp.put("firstname", firstname);
			temp.put("picturemd5", picturemd5);
			temp.put("pictureurl", pictureurl);
			temp.put("account_type", account_type);
			temp.put("office_id", office_id);
			temp.put("location", location);
			agents.add(temp);
		}
		// Without local agents the list keeps the server's order; otherwise mergeAgentLists keeps
		// the local order and appends new agents.
		if (showListOfItems.size() > 0) {
			agents = mergeAgentLists(showListOfItems, agents);
		}
		Logger.logInfo("showListOfItems",""+agents);
	}

	public void filterAgents() {
		while (searchResults.size() > 0) {
			searchResults.clear();
		}
		// Case-insensitive substring match of the trimmed query on fullname or location. Example:
		// query " AUS " becomes "aus" and matches location "Austin, TX".
		String searchText = searchView.getQuery().toString().toLowerCase().trim();
		// An empty query leaves searchResults empty and does not touch searchActive.
		if (searchText.length() > 0) {

			searchActive = true;
			for (int i = 0; i < agents.size(); i++) {
				String name = agents.get(i).get("fullname");
				name = name.toLowerCase().trim();
				String address = agents.get(i).get("location");
				address = address.toLowerCase().trim();
				if (name.contains(searchText)
						|| address.contains(searchText)) {
					searchResults.add(agents.get(i));
				}
			}
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.agent_list);
		// The database singleton is initialized before any load method asks for its instance.
		ResultsDatabase.initializeInstance(new ClientDbHelper(this));
		activityHelper = new ActivityTracker(this);

		// run garbage collector
		activityHelper.runGarbageCollection();

		SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
		// primary_color must be a string Color.parseColor accepts, such as "#RRGGBB"; otherwise
		// the parse below throws IllegalArgumentException.
		String primary_color = userData.getString("primary_color", "");
		String industry_title = userData.getString("industry_title", "");
		// set title
		TextView header_text = (TextView) findViewById(R.id.pagetitle);
		// The title is the saved industry title with "s" appended.
		header_text.setText(industry_title + "s");

		RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.top_bar);
		ImageView backBtn = (ImageView) findViewById(R.id.back);
		officeButton = (Button) findViewById(R.id.officeBtn);
		searchButton = (ImageView) findViewById(R.id.searchBtn);
		searchView = (SearchView) findViewById(R.id.searchView);
		
		top_bar.setBackgroundColor(Color.parseColor(primary_color));
		searchButton.setOnClickListener(this);
		searchView.setQueryHint("Search " + industry_title + "s");

		
		// The office picker dialog is built once here and reused; onClick only sets a fresh
		// adapter before showing it.
		officeDialog = new Dialog(AgentList.this);
		officeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		officeDialog.setContentView(R.layout.multi_section_dialog);
		WindowManager.LayoutParams wmlp = officeDialog.getWindow()
				.getAttributes();
		wmlp.windowAnimations = R.style.DialogAnimation;
		officeDialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		officeDialog.setCanceledOnTouchOutside(true);
		officeListView = (ListView) officeDialog.findViewById(R.id.listItems);
		
		agentsListView = (ListView) findViewById(R.id.listAgents);
		agentsListView.setFocusable(false);
		officeButton.setOnClickListener(this);
		
		RelativeLayout staticMain = (RelativeLayout) findViewById(R.id.staticMain);

		String agent_app_model = userData.getString("app_model", "");
		// Multi-office apps load offices first, which then load the selected office's agents;
		// staticMain is hidden for non-client accounts whose account_type_id is 7 or 11.
		// Single-office apps hide it and load agents for the saved office directly.
		if (agent_app_model.equalsIgnoreCase("multi-office")) {
			if (!userData.getString("account_type", "").equalsIgnoreCase(
					"client")
					&& (userData.getString("account_type_id", "")
							.equalsIgnoreCase("7") || userData.getString(
							"account_type_id", "").equalsIgnoreCase("11"))) {
				staticMain.setVisibility(View.GONE);
			} else {
				staticMain.setVisibility(View.VISIBLE);
			}
			loadOffices();
		} else {
			staticMain.setVisibility(View.GONE);
			loadLocalAgents();
		}
		// The back arrow does the same as onBackPressed, returning RESULT_OK.
		backBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		// TrackMetrics
		String user_id = userData.getString("user_id", "");
		String account_id = userData.getString("id", "");
		activityHelper.trackUserActivity(user_id, account_id, "app_general",
				"Browse Office Agent Screen", "");
		// Closing the search resets it; the list is refreshed only if the filtered list was
		// showing, so the adapter goes back to agents. Returning false lets SearchView run its
		// default close handling.
		searchView.setOnCloseListener(new OnCloseListener() {
			
			@Override
			public boolean onClose() {
				Logger.logInfo("onClose","true");
				searchView.setQuery("", false);
				searchView.clearFocus();
				searchView.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
				hideKeyboard();
				if(searchActive&&!searchSubmitted){
					searchActive = false;
					refreshListView();
				}
				searchResults = new ArrayList<HashMap<String, String>>();
				searchActive = false;
				return false;
			}
		});
		searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				Logger.logInfo("onQueryTextSubmit","true");
				// Clearing searchSubmitted makes the adapter read searchResults once filterAgents
				// has filled them.
				searchSubmitted = false;
				filterAgents();
				refreshListView();
				return false;
			} 
			
			@Override
			public boolean onQueryTextChange(String newText) {
				Logger.logInfo("onQueryTextChange","true, newText="+newText);
				
				// No live filtering; results change only on submit.
				return false;
			}
		});
	}

	
	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Raw AsyncTask: doInBackground runs requestOffices off the UI thread and onPostExecute passes
	 * to handleOffices; the body travels through responseBody, not the return value, which is
	 * always null.
	 */
	class OfficeFetchTask extends AsyncTask {
		String responseBody = "";

		protected String requestOffices(String... urls) {

			SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
			DefaultHttpClient httpClient = HttpClientFactory
					.createClient();
			// Create Post
			HttpPost httpPost = new HttpPost(Endpoints.listOffice);
		
			try {
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				// Sends an empty vendor_id with the app id and the saved agent_account_type.
				nameValuePairs.add(new BasicNameValuePair("vendor_id", ""));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("account_type",
						userData.getString("agent_account_type", "")));
				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost);
				HttpEntity resEntity = httpResponse.getEntity();
				InputStream is = resEntity.getContent();
				StringBuilder sb = activityHelper.readStream(is);

				// On a network error responseBody stays "", and handleOffices then only dismisses
				// the progress dialog.
				responseBody = sb.toString();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			return null;
		}

		protected void handleOffices(String response) {
			try {
				// Reads the responseBody field; the response argument is always null.
				if (responseBody != null && responseBody.length() > 0) {
					JSONObject JsonObj = new JSONObject(responseBody);
					Logger.logInfo("JsonObj==", "" + JsonObj);
					// Unlike the agent responses, status here is a plain top-level value, and this
					// local variable hides the shared status field.
					String status = JsonObj.getString("status");

					if (status.equalsIgnoreCase("1")) {
						JSONArray top_property_type = JsonObj
								.getJSONArray("office");
						// Replaces the office list wholesale; the server field id becomes
						// office_id and office_name becomes display_name.
						offices = new ArrayList<HashMap<String, String>>();
						for (int i = 0; i < top_property_type.length(); i++) {
							JSONObject unit_obj = top_property_type
									.getJSONObject(i);
							String office_id = unit_obj.getString("id");
							String account_type = unit_obj
									.getString("account_type");
							String office_name = unit_obj
									.getString("office_name");
							String user_id = unit_obj
									.getString("user_id");
							String list_id = unit_obj
									.getString("list_id");
							HashMap<String, String> temp = new HashMap<String, String>();
							temp.put("office_id", office_id);
							temp.put("account_type", account_type);
							temp.put("display_name", office_name);
							temp.put("user_id", user_id);
							temp.put("list_id", list_id);
							offices.add(temp);
						}

						// Relabels the button from the new list, then loads the selected office
						// only when no agents are shown yet, so a list already on screen is not
						// reloaded.
						updateOfficeButtonLabel();
						officesLoaded = true;
						if (agents.size() == 0) {
							loadSelectedOffice();
						}
						// Saves the new offices off the UI thread, then calls init with this
						// activity.
						Thread savetolocalThread = new Thread(new Runnable() {
							public void run() {
								ResultsDatabase resultsDatabase = ResultsDatabase
										.getInstance();
								boolean result = resultsDatabase.saveOffices(
										offices, Endpoints.appId);
								Logger.logInfo("db message: ", "update local office data success="+result);
								resultsDatabase.init(AgentList.this);
							}
						});
						savetolocalThread.start();
					} else {
						// Display No office Data AlertDialogue
						AlertDialog.Builder response_alert = new AlertDialog.Builder(
								AgentList.this);
						response_alert
								.setMessage("No Office data. Please try again.");
						response_alert.setCancelable(true);
						response_alert.setPositiveButton("OK",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
									}
								});
						final AlertDialog alert = response_alert.create();
						alert.show();
					}

				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			super.onPostExecute(response);
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestOffices((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleOffices((String) result);
		}

		protected void onPreExecute() {

			// The progress dialog shows only on a first load with no cached offices; otherwise the
			// cached list is already on screen.
			if (offices.size() == 0) {
				progressDialog = new ProgressDialog(AgentList.this,
						AlertDialog.THEME_TRADITIONAL);
				progressDialog.setMessage("Please Wait");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

	/**
	 * Rows are one header, held in items as the placeholder "Separator", then office names, then
	 * "Cancel"; headers and subheaders hold header-row text and sectionHeader their positions.
	 */
	class OfficeDialogAdapter extends BaseAdapter {
		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();
		private TreeSet<Integer> sectionHeader = new TreeSet<Integer>();

		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addSeparator(final String headerItem,
				final String subheaderItem) {
			items.add("Separator");
			headers.add(headerItem);
			subheaders.add(subheaderItem);
			// Records the position just added so getItemViewType returns 1 for it.
			sectionHeader.add(items.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			// Rows read items directly, so getItem is not needed for display.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2; // one type for each view type
		}

		@Override
		public int getItemViewType(int position) {

			return sectionHeader.contains(position) ? 1 : 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// convertView is not reused; each call inflates a new row.
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View vi = convertView;
			int type = getItemViewType(position);

			switch (type) {
			// CATEGORY_ITEM_TYPE
			case 1:
				vi = inflater.inflate(R.layout.section_header, null);
				TextView header = (TextView) vi.findViewById(R.id.header);
				TextView subheader = (TextView) vi.findViewById(R.id.subheader);
				// Header text comes from index 0 of headers and subheaders, matching the single
				// separator added in onClick; a blank subheader, such as the " " passed there,
				// hides the subheader view.
				if (subheaders.get(0).trim().length() == 0) {
					subheader.setVisibility(View.GONE);
				}
				header.setText(headers.get(0));
				return vi;
				// OFFICE_ITEM_TYPE
			case 0:
				vi = inflater.inflate(R.layout.section_item, null);
				final TextView text = (TextView) vi.findViewById(R.id.item);
				text.setText(items.get(position));
				vi.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						// first row is the header and last row is "Cancel"
						if (position > 0
								&& position < (items.size() - 1)) {
							// Only a change of office rewrites preferences and empties the list;
							// picking the current office again skips this but still reloads below.
							if (selectedOfficeIndex != (position - 1)) {
								selectedOfficeIndex = position - 1;
								// The choice is saved only when the office has a user_id; with an
								// empty one selectedOfficeIndex still changes but agent_office_id
								// does not, so a later updateOfficeButtonLabel goes back to the
								// saved office.
								if (offices.get(selectedOfficeIndex)
										.get("user_id").length() > 0) {
									SharedPreferences userData = getSharedPreferences(
											"MyPrefsFile", 0);
									SharedPreferences.Editor userDataEditor = userData
											.edit();
									userDataEditor.putString("agent_id",
											offices.get(selectedOfficeIndex)
													.get("user_id"));
									userDataEditor.putString(
											"agent_office_id",
											offices.get(selectedOfficeIndex)
													.get("office_id"));
									userDataEditor.putString(
											"agent_account_type",
											offices.get(selectedOfficeIndex)
													.get("account_type"));
									userDataEditor.putString("list_id", offices.get(selectedOfficeIndex)
											.get("list_id"));
									userDataEditor.putString("refresh","1");
									// commit writes synchronously, so loadLocalAgents below reads
									// the new values.
									userDataEditor.commit();
								}
								officeButton.setText(text.getText().toString()
										.trim());
								// Emptying agents before reloading shows a blank list at once and
								// lets AgentListFetchTask show its progress dialog if the new
								// office has no cached agents.
								while (agents.size() > 0) {
									agents.clear();
								}
								refreshListView();
							}
							Logger.logInfo("selectOffice=", ""
									+ selectedOfficeIndex);
							// Reloads cached agents for the selected office and fetches from the
							// server when online.
							loadLocalAgents();
						}
						officeDialog.dismiss();
					}
				});
				return vi;
			}
			return convertView;
		}

	}

	/**
	 * Fetches one agent's profile when the cache has none usable; vendorId and listId are fixed at
	 * construction, and the body passes to the UI step through profileResponse.
	 */
	class AgentProfileTask extends AsyncTask {
		String vendorId = "";
		String profileResponse = "";
		String listId = "";

		public AgentProfileTask(String vendor_id, String list_id) {
			vendorId = vendor_id;
			listId = list_id;
		}

		protected String requestAgentProfile(String... urls) {

			SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);

			DefaultHttpClient httpClient = HttpClientFactory
					.createClient();
			// Reset so a failed request cannot reuse an earlier "1".
			status = "";
			// Create Post
			HttpPost httpPost = new HttpPost(Endpoints.viewVendorDetails);
			try {
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				// agent_only is sent as "1" and date as an empty string alongside the ids.
				nameValuePairs.add(new BasicNameValuePair("agent_only", "1"));
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("date", ""));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				
				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost);
				HttpEntity resEntity = httpResponse.getEntity();
				InputStream is = resEntity.getContent();
				// method to get response string
				StringBuilder sb = activityHelper.readStream(is);

				profileResponse = sb.toString();
				Logger.logInfo(
						"remote agent details,profileResponseStr=",
						""
								+ profileResponse);

				try {
					if (profileResponse != null
							&& profileResponse.length() > 0) {
						JSONObject mainObject = new JSONObject(
								profileResponse);
						String statusStr = mainObject.getString("status");
						JSONObject statusObject = new JSONObject(statusStr);
						status = statusObject.getString("status");
						if (status.equalsIgnoreCase("1")) {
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

		protected void handleAgentProfile(String response) {
			// Success opens the profile first, then caches the raw response off the UI thread so
			// openAgentProfile can find it next time.
			if (status.equalsIgnoreCase("1")) {
				showAgentProfile(profileResponse);
				Thread savetolocalThread = new Thread(new Runnable() {
					public void run() {
						ResultsDatabase resultsDatabase = ResultsDatabase
								.getInstance();
						String isSuccess = "";
						HashMap<String, String> data = resultsDatabase.saveAgentProfile(
								profileResponse, Endpoints.appId);
						// saveAgentProfile's result map carries an isSuccess entry, which is only
						// logged.
						isSuccess = data.get("isSuccess");
						Logger.logInfo("db message: ","update local agent profile success="+isSuccess);
						resultsDatabase.init(AgentList.this);
					}
				});
				savetolocalThread.start();
			}
			if (progressDialog != null) {
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}
			super.onPostExecute(response);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestAgentProfile((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAgentProfile((String) result);
		}

		protected void onPreExecute() {
			// Unlike the list tasks, this dialog always shows, since nothing is on screen yet for
			// the tapped agent.
			progressDialog = new ProgressDialog(AgentList.this,
					AlertDialog.THEME_TRADITIONAL);
			progressDialog.setMessage("Please Wait");
			progressDialog.setCancelable(true);
			progressDialog.show();
			super.onPreExecute();
		}
	}

	/**
	 * Chooses between searchResults and agents by the same flag test in getCount, getView and the
	 * row click, so all three stay in step.
	 */
	class AgentListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (searchActive && !searchSubmitted) {
				Logger.logInfo("searchListOfItems.size()", ""+ searchResults.size());
				return searchResults.size();
			} else {
				Logger.logInfo("showListOfItems.size()", ""+agents.size());
				return agents.size();
			}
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflates a new row every call without reusing convertView.
			convertView = inflater.inflate(R.layout.agent_cell, null);
			TextView nameText = (TextView) convertView
					.findViewById(R.id.nameText);
			TextView cityText = (TextView) convertView
					.findViewById(R.id.cityText);
			final ImageView vendorProfile = (ImageView) convertView
					.findViewById(R.id.vendorprofile);
			RelativeLayout vendorBg = (RelativeLayout) convertView
					.findViewById(R.id.topVendorSubRelative);
			vendorBg.setBackgroundColor(Color.WHITE);
			String vendorId = "";
			String name = "";
			String accountType = "";
			String pictureMd5 = "";
			String pictureUrl = "";
			String officeId = "";
			String location = "";
			if (searchActive && !searchSubmitted) {
				vendorId = searchResults.get(position).get("vendor_id");
				name = searchResults.get(position).get("fullname");
				accountType = searchResults.get(position).get(
						"account_type");
				pictureMd5 = searchResults.get(position)
						.get("picturemd5");
				pictureUrl = searchResults.get(position).get(
						"pictureurl");
				officeId = searchResults.get(position).get("office_id");
				location = searchResults.get(position).get("location");
				
			} else {
				vendorId = agents.get(position).get("vendor_id");
				name = agents.get(position).get("fullname");
				accountType = agents.get(position)
						.get("account_type");
				pictureMd5 = agents.get(position).get("picturemd5");
				pictureUrl = agents.get(position).get("pictureurl");
				officeId = agents.get(position).get("office_id");
				location = agents.get(position).get("location");
			}

			final String account_type = accountType;
			final String picture_md5 = pictureMd5;
			final String picture_url = pictureUrl;

			nameText.setText(name);
			cityText.setText(location);
			String account_type_id = "";
			String provider_id = "";
			// Account types 7 and 11 use the office id and prefix "officeid", others the vendor id
			// and prefix "id". Example: type "7" with office_id "12" gives key "officeid12" and
			// file "officeid12.png"; type "3" with vendor_id "45" gives "id45" and "id45.png".
			if (account_type.equalsIgnoreCase("7")
					|| account_type.equalsIgnoreCase("11")) {
				provider_id = officeId;
				account_type_id = "officeid";
			} else {
				provider_id = vendorId;
				account_type_id = "id";
			}
			final String id = provider_id;
			SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
			// The md5 stored under that key in preferences tells whether the saved file matches
			// the server picture.
			String image_md5 = userData.getString(account_type_id
					+ provider_id, "");
			final String custom_pictureurl = account_type_id + provider_id
					+ ".png";
			File custom_picturefile = getFileStreamPath(custom_pictureurl);
			AvatarDrawableFactory avatarDrawableFactory = AvatarDrawableFactory
					.getInstance();
			InitialsFormatter initialsFormatter = new InitialsFormatter();
			// An initials avatar on a gray background is set first and stays when there is no
			// picture md5 or a downloaded file cannot be loaded.
			vendorProfile.setImageDrawable(avatarDrawableFactory
					.createAvatar(
							initialsFormatter.getInitials(name),
							Color.parseColor("#ADADAD")));

			Boolean download_pictureurl = true;
			// With an empty picture_md5 no image is loaded or downloaded.
			if (picture_md5.length() > 0) {
				// A matching md5 and an existing file load the saved picture and skip the
				// download.
				if (image_md5.equalsIgnoreCase(picture_md5)
						&& custom_picturefile.exists()) {
					download_pictureurl = false;
					Logger.logInfo("error", "local image for account type "
							+ account_type + " id : " + id);
					ImageStore imageHelper = new ImageStore();

					Bitmap bitmap = imageHelper.loadStoredImage(
							AgentList.this, custom_pictureurl);

					vendorProfile.setImageBitmap(bitmap);
				}
				Boolean isOnline = activityHelper.isNetworkConnected();
				// Downloads only when the saved copy is stale or missing and the device is online;
				// the office or agent download runs off the UI thread, then the saved file is
				// loaded on the UI thread.
				if (download_pictureurl && isOnline) {
					Logger.logInfo("error", "download image for account type "
							+ account_type + " id : " + id);
					Thread downloadimageThread = new Thread(new Runnable() {
						public void run() {
							if (account_type.equalsIgnoreCase("7")
									|| account_type.equalsIgnoreCase("11")) {
								ImageStore imageHelper = new ImageStore();
								imageHelper.downloadOfficeImage(
										getApplicationContext(), picture_md5,
										picture_url, id);
							} else {
								Logger.logInfo("error",
										"download image for user, id : " + id);
								// the constructor fetches the agent's picture
								new ImageStore(
										getApplicationContext(), picture_md5,
										picture_url, id);
							}
							runOnUiThread(new Runnable() {
								public void run() {
									Logger.logInfo("error",
											"set image for user, id : " + id);
									ImageStore imageHelper = new ImageStore();

									Bitmap bitmap = imageHelper
											.loadStoredImage(AgentList.this,
													custom_pictureurl);
									// A file that cannot be loaded leaves the avatar in place.
									if (bitmap != null) {
										vendorProfile.setImageBitmap(bitmap);
									} else {
										Logger.logInfo("error",
												"image is empty for user, id : "
														+ id);
									}
								}
							});

						}

					});
					downloadimageThread.start();
				}
			}

			// Looks up the agent when tapped rather than when built, using this row's position in
			// whichever list is current then.
			convertView.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					String vendorId = "";
					String list_id = "";
					if (searchActive && !searchSubmitted) {
						vendorId = searchResults.get(position).get("vendor_id");
						list_id = searchResults.get(position).get("list_id");
					} else {
						vendorId = agents.get(position).get("vendor_id");
						list_id = agents.get(position).get("list_id");
					}
					openAgentProfile(vendorId, list_id);
				}
			});
			return convertView;
		}

	}

	/**
	 * Downloads the agent list of the selected office; the body passes through remoteAgentsJson
	 * and status to handleAgentList.
	 */
	class AgentListFetchTask extends AsyncTask {

		protected String requestAgentList(String... urls) {

			SharedPreferences userData = getSharedPreferences("MyPrefsFile", 0);
			DefaultHttpClient httpClient = HttpClientFactory
					.createClient();
			// Reset so a failed request leaves handleAgentList doing nothing but dismissing its
			// dialog.
			status = "";
			// Create Post
			HttpPost httpPost = new HttpPost(Endpoints.browseOfficeAgents);
			try {
				final List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(
						2);
				String agent_app_model = userData.getString("app_model", "");

				ResultsDatabase resultsDatabase = ResultsDatabase
						.getInstance();
				String dateStr = "";
				// Multi-office mode reads offices at selectedOfficeIndex from this background
				// thread, so that index must point into offices when the task runs; otherwise the
				// saved agent_office_id is used.
				if (agent_app_model.equalsIgnoreCase("multi-office")) {
					// The date stored for the office's agents is sent as date along with office_id
					// and app_id.
					dateStr = resultsDatabase
							.fetchLastOfficeAgentDate(offices.get(
									selectedOfficeIndex).get("office_id"));
					nameValuePairs.add(new BasicNameValuePair("office_id",
							offices.get(selectedOfficeIndex).get(
									"office_id")));
				} else {
					dateStr = resultsDatabase
							.fetchLastOfficeAgentDate(userData.getString(
									"agent_office_id", ""));
					nameValuePairs.add(new BasicNameValuePair("office_id",
							userData.getString("agent_office_id", "")));
				}
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
				nameValuePairs.add(new BasicNameValuePair("date", dateStr));
				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				HttpResponse httpResponse;
				httpResponse = httpClient.execute(httpPost);
				HttpEntity resEntity = httpResponse.getEntity();
				InputStream is = resEntity.getContent();
				// method to get response string
				StringBuilder sb = activityHelper.readStream(is);

				remoteAgentsJson = sb.toString();
				Logger.logInfo("remote agent list", "" + remoteAgentsJson);

				try {
					if (remoteAgentsJson != null && remoteAgentsJson.length() > 0) {
						JSONObject mainObject = new JSONObject(remoteAgentsJson);
						// Status is nested the same way as in the profile response and is parsed
						// twice.
						String statusStr = mainObject.getString("status");
						JSONObject statusObject = new JSONObject(statusStr);
						status = statusObject.getString("status");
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

		protected void handleAgentList(String response) {
			// On success the response is parsed and merged into agents, shown, saved as raw JSON
			// off the UI thread, and images downloaded; any other status leaves the list as it
			// was.
			if (status.equalsIgnoreCase("1")) {
				try {
					parseRemoteAgents();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				refreshListView();
				Thread savetolocalThread = new Thread(new Runnable() {
					public void run() {
						ResultsDatabase resultsDatabase = ResultsDatabase
								.getInstance();

						boolean result = resultsDatabase
								.saveOfficeAgents(remoteAgentsJson);
						Logger.logInfo("db message: ", "update local agent data success="+result);
						resultsDatabase.init(AgentList.this);
					}
				});
				savetolocalThread.start();
				downloadAgentImages();
			}
			// Dismissed whatever the status so a failed fetch does not leave the dialog up.
			if (agentsProgressDialog != null) {
				if (agentsProgressDialog.isShowing()) {
					agentsProgressDialog.dismiss();
				}
			}
			super.onPostExecute(response);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestAgentList((String[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleAgentList((String) result);
		}

		protected void onPreExecute() {

			// Shows progress only when no cached agents are on screen.
			if (agents.size() == 0) {
				agentsProgressDialog = new ProgressDialog(AgentList.this,
						AlertDialog.THEME_TRADITIONAL);
				agentsProgressDialog.setMessage("Please Wait");
				agentsProgressDialog.setCancelable(true);
				agentsProgressDialog.show();
			}
			super.onPreExecute();
		}
	}

	@Override
	public void onBackPressed() {
		// The result is set before finishing so the calling screen receives RESULT_OK.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
		super.onBackPressed();

	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.officeBtn:
				// Opening the picker closes any search the same way the SearchView close listener
				// does.
				searchView.setQuery("", false);
				searchView.clearFocus();
				searchView.setVisibility(View.GONE);
				searchButton.setVisibility(View.VISIBLE);
				hideKeyboard();
				if(searchActive&&!searchSubmitted){
					searchActive = false;
					refreshListView();
				}
			
				searchActive = false;
				// Rows are added in offices order after the header so row p matches offices index
				// p - 1, with Cancel last.
				if (offices.size() > 0) {
					OfficeDialogAdapter vendorDialogAdapter = new OfficeDialogAdapter();
					vendorDialogAdapter.addSeparator("Select an Office", " ");
					for (int i = 0; i < offices.size(); i++) {
						vendorDialogAdapter.addItem(offices.get(i).get("display_name"));
					}
					vendorDialogAdapter.addItem("Cancel");
					officeListView.setAdapter(vendorDialogAdapter);
					officeListView.setDivider(null);
					officeListView.setDividerHeight(0);
					
					officeDialog.show();
				} else {
					// With no offices loaded the fetch runs instead; when it succeeds the dialog
					// does not open, so the button must be tapped again.
					OfficeFetchTask task = new OfficeFetchTask();
					task.execute(new String[0]);
				}
				break;
			case R.id.searchBtn:
				Logger.logInfo("error", "click on searchBtn");
				// Both flags go true so the full list stays until a query is submitted;
				// setIconified(false) expands the search view.
				searchActive = true;
				searchSubmitted = true;
				searchView.setVisibility(View.VISIBLE);
				searchView.setIconified(false);
				break;
		}
	}
}
