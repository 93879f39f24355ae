/*
 * Shows the members of one vendor list, first from the local ResultsDatabase cache and then from
 * the server when a request is needed. loadMembers reads the cached JSON, parseMembers turns its
 * "users" array into the shared members list and switches between the empty-text view and the
 * list, and MemberAdapter draws rows from that list. MembersLoadTask posts to the list-members
 * endpoint. On a usable reply it reparses, redraws, starts image work through downloadImages and
 * saves the reply on its own thread. Tapping a row opens MemberDetails for a result, and
 * onActivityResult calls loadMembers again so changes made there show up here.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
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

public class ListMembers extends Activity implements OnClickListener {

	/**
	 * Created only in onPreExecute when no members are shown yet, and dismissed at the end of
	 * handleResponse whichever branch it takes.
	 */
	ProgressDialog progressDialog = null;
	/**
	 * vendorId, listId and business come from the launching intent's extras in onCreate and stay
	 * empty strings when there are no extras; vendorId and listId select both the cached rows and
	 * the server request.
	 */
	String vendorId = "";
	String listId = "";
	String business = "";
	/**
	 * Shared by the UI thread and MembersLoadTask; downloadImages gives its image thread a copy.
	 * Each entry holds one member's JSON fields as strings.
	 */
	ArrayList<HashMap<String, String>> members = new ArrayList<HashMap<String, String>>();
	/**
	 * Flag from the last parsed reply, written by loadMembers on the UI thread and by
	 * requestMembers on the background thread; loadMembers treats only "1" as success.
	 */
	String status = "";
	TextView noMemberView;
	ListView listView;
	/**
	 * Created in onCreate before loadMembers runs; used here for network checks, stream reading,
	 * activity tracking and garbage collection calls.
	 */
	ActivityTracker membersHelper;

	// reload view in case of member added
	// or removed in member details
	public void loadMembers() {

		// check for existing list members
		// for the list, if any show the list

		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", 0);

		ResultsDatabase db = ResultsDatabase.getInstance();
		// The cached text is parsed below the same way as a server reply, with a nested "status"
		// and a "users" array.
		String jsonStatusAndRows = db.getListMembers(vendorId, listId);
		
		Logger.logInfo("db message: ", "local list members " + jsonStatusAndRows);

		// Stays true when the cached JSON fails to parse, so a JSONException in this block still
		// leads to a server request.
		Boolean needsRequestToServer = true;
		// check if dat exists
		try {

			if (jsonStatusAndRows != null && jsonStatusAndRows.length() > 0) {

				JSONObject jsonObjectBase = new JSONObject(jsonStatusAndRows);

				// The value under "status" is parsed again as a JSON object, and that inner
				// object's own "status" field holds the flag compared below.
				String jsonStatus = jsonObjectBase.getString("status");
				JSONObject jsonObject = new JSONObject(jsonStatus);
				status = jsonObject.getString("status");

				if (status.equalsIgnoreCase("1")) { // status = true

					JSONArray jsonArray = jsonObjectBase
							.getJSONArray("users");
					if (jsonArray.length() > 0) {
						// The inner catch keeps a parse failure from skipping the adapter, network
						// check and image steps, so the list still shows whatever entries were
						// added before the failure.
						try {
							// show cached list members
							parseMembers(jsonStatusAndRows);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						listView.setAdapter(new MemberAdapter());
						adjustListHeight();

						membersHelper.runGarbageCollection();

						// make server request only if internet is
						// available
						needsRequestToServer = membersHelper
								.isNetworkConnected();

						downloadImages();

					} else { // number of members 0
						needsRequestToServer = membersHelper
								.isOnlineOrAlert();
					}
				} else { // status = false
					needsRequestToServer = membersHelper
							.isOnlineOrAlert();
				}
			} else { // json object null or 0 length
				needsRequestToServer = membersHelper
						.isOnlineOrAlert();
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}

		membersHelper.runGarbageCollection();

		// request server only if has internet
		fetchIfNeeded(needsRequestToServer);

	}

	public void fetchIfNeeded(Boolean needsRequest) {

		// A new MembersLoadTask is built for each call, since an AsyncTask instance can be
		// executed only once.
		if (needsRequest)
			new MembersLoadTask().execute(new String[0]);
	}

	public void parseMembers(String responseBody) throws JSONException {
		// clear empties the list in one pass, so the loop body runs at most once; each parse
		// replaces the members rather than appending to them.
		while (members.size() > 0) {
			members.clear();
		}

		JSONObject jsonObjectBase = new JSONObject(responseBody);
		JSONArray jsonArray = jsonObjectBase.getJSONArray("users");

		if (jsonArray.length() > 0) {
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject jobject = jsonArray.getJSONObject(i);
				HashMap<String, String> map = new HashMap<String, String>();
				// Copies every key of the user object as a string, so getView and the row click
				// can read fields such as fullname, user_id and company by name; a key absent from
				// the reply reads back as null.
				Iterator iterator = jobject.keys();
				while (iterator.hasNext()) {
					String key = (String) iterator.next();
					String value = jobject.getString(key);
					map.put(key, value);
				}
				members.add(map);
			}
		}

		// An empty "users" array leaves members empty, which shows noMemberView and hides the
		// list.
		if (members.size() == 0) {
			noMemberView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else {
			noMemberView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	public void downloadImages() {

		// The list is copied here on the calling thread, but the member maps inside it are shared,
		// not copied.
		final ArrayList<HashMap<String, String>> snapshot = new ArrayList<HashMap<String, String>>(members);

		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {

				// Reads a copy of members taken on the UI thread, so a parseMembers call during
				// this loop does not change the list under it.
				for (int i = 0; i < snapshot.size(); i++) {

					final String user_id = snapshot.get(i).get("user_id");
					String picturemd5 = snapshot.get(i).get("picturemd5");
					String profileurl = snapshot.get(i).get("profileurl");

					// One ImageStore is built per entry with the member's picturemd5, profileurl
					// and user_id; the object is not kept, so any work it does happens in its
					// constructor on this thread.
					new ImageStore(getApplicationContext(), picturemd5,
							profileurl, user_id);

				}

				membersHelper.runGarbageCollection();

				// Setting a new adapter makes getView run again, where each row checks again for
				// the member's stored picture file.
				runOnUiThread(new Runnable() { // UI thread update

							@Override
							public void run() { // UI thread update
								// notify List Adapter about data change so it
								// refreshes UI
								listView.setAdapter(new MemberAdapter());
							}
						});

			}
		});

		thread.start();
	}

	class MemberAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// Reads members directly, so the count follows parseMembers; each caller sets a new
			// adapter right after the list changes.
			return members.size();
		}

		@Override
		public Object getItem(int position) {
			// getItem returns the position itself, not the member map.
			return position;
		}

		@Override
		public long getItemId(int arg0) {
			return arg0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View row = inflater.inflate(R.layout.discount_cell, null);

			RelativeLayout topVendorSubRelative = (RelativeLayout) row
					.findViewById(R.id.topVendorSubRelative);
			TextView discountTitleText = (TextView) row
					.findViewById(R.id.discountTitleText);
			TextView companyText = (TextView) row
					.findViewById(R.id.companyText);
			ImageView categoryImage = (ImageView) row
					.findViewById(R.id.categoryImage);
			ImageView adLogoImage = (ImageView) row
					.findViewById(R.id.adLogoImage);
			ImageView arrowImage = (ImageView) row
					.findViewById(R.id.arrowImage);

			ImageView profileImage = (ImageView) row
					.findViewById(R.id.profileImage);
			profileImage.setVisibility(View.VISIBLE);

			TextView listnameText = (TextView) row
					.findViewById(R.id.listnameText);
			listnameText.setVisibility(View.VISIBLE);

			// The cell layout is also used for discount rows, so the discount title, company,
			// category and logo views are hidden and only the name, picture and arrow show.
			discountTitleText.setVisibility(View.GONE);
			companyText.setVisibility(View.GONE);
			categoryImage.setVisibility(View.GONE);
			adLogoImage.setVisibility(View.GONE);
			arrowImage.setVisibility(View.VISIBLE);

			String fullname = members.get(position).get("fullname");
			String user_id = members.get(position).get("user_id");

			listnameText.setText(fullname);

			// stored profile picture file name: "id" + user id + ".png"
			String fullPicPath = "id" + user_id + ".png";

			// getFileStreamPath resolves the name in the app's private files directory; for
			// user_id 42 it looks for id42.png there.
			File f = getFileStreamPath(fullPicPath);

			if (f.exists()) {

				Bitmap bmp = new ImageStore().loadStoredImage(ListMembers.this,
						fullPicPath);
				profileImage.setImageBitmap(bmp);
			} else {
				// Without a stored picture, the row shows a drawn avatar of the member's initials
				// on the fixed colour #ADADAD.
				InitialsFormatter formatter = new InitialsFormatter();
				String initials = formatter.getInitials(fullname);

				AvatarDrawableFactory avatarFactory = AvatarDrawableFactory
						.getInstance();

				Drawable drawable = avatarFactory.createAvatar(
						initials, Color.parseColor("#ADADAD"));
				profileImage.setImageDrawable(drawable);
			}

			// position is captured when the row is built, but members.get(position) is read at
			// click time, so the extras come from whatever list is current then.
			row.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// open detail page
					Logger.logInfo("showListOfItems.get(position)",
							"" + members.get(position));

					Intent vendorIntent = new Intent(ListMembers.this,
							MemberDetails.class);

					// With CLEAR_TOP, if MemberDetails is already in the task, the activities
					// above it are closed instead of stacking a second copy.
					vendorIntent
							.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
					vendorIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					vendorIntent.putExtra("vendor_id", vendorId);
					vendorIntent.putExtra("list_id", listId);
					vendorIntent.putExtra("business", business);

					vendorIntent.putExtra("user_id",
							members.get(position).get("user_id"));
					vendorIntent
							.putExtra(
									"user_business_list_id",
									members.get(position).get(
											"user_business_list_id"));
					vendorIntent.putExtra("fullname",
							members.get(position).get("fullname"));
					vendorIntent.putExtra("company",
							members.get(position).get("company"));
					vendorIntent.putExtra("phone", members.get(position)
							.get("phone"));
					vendorIntent.putExtra("sms", members.get(position).get(
							"sms"));
					vendorIntent.putExtra("email", members.get(position)
							.get("email"));
					vendorIntent.putExtra("website", members.get(position).get(
							"website"));
					vendorIntent.putExtra("address", members.get(position).get(
							"address"));
					vendorIntent.putExtra("city", members.get(position)
							.get("city"));
					vendorIntent.putExtra("state", members.get(position).get(
							"state"));
					vendorIntent.putExtra("country", members.get(position).get(
							"country"));
					vendorIntent.putExtra("zip", members.get(position)
							.get("zip"));
					vendorIntent.putExtra("description",
							members.get(position).get("description"));
					vendorIntent.putExtra("add_date",
							members.get(position).get("add_date"));
					vendorIntent.putExtra("editable",
							members.get(position).get("editable"));
					vendorIntent.putExtra("active",
							members.get(position).get("active"));

					// Request code 1; onActivityResult ignores both the code and the result and
					// reloads every time.
					startActivityForResult(vendorIntent, 1);
				}
			});

			return row;
		}
	}

	/**
	 * Sets the list height inside a runnable posted with a 100 ms delay; each caller sets an
	 * adapter first, since the runnable reads adapter.getCount.
	 */
	public void adjustListHeight() {

		// adjust list height to the measured height of the items in the list
		listView.getLayoutParams();
		TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 350, getResources()
						.getDisplayMetrics());

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				ListAdapter adapter = listView.getAdapter();

				// UNSPECIFIED specs let the list report its own preferred height without a limit
				// from its parent.
				listView.measure(MeasureSpec.makeMeasureSpec(0,
						MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(
						0, MeasureSpec.UNSPECIFIED));

				int totalHeight = 0;
				int listItems = adapter.getCount();

				// per item height: measured list height plus 50
				totalHeight = listView.getMeasuredHeight() + 50;

				// Height works out to (measured height + 50) times the item count, plus one
				// divider per item and 200 more; for example, a measured 120 px with 5 items and 2
				// px dividers gives 170 * 5 + 10 + 200 = 1060 px.
				totalHeight *= listItems;

				// divider height
				int totalDividersHeight = listItems
						* listView.getDividerHeight();

				totalHeight += totalDividersHeight + 200;

				android.view.ViewGroup.LayoutParams lp = listView
						.getLayoutParams();
				lp.height = totalHeight;
				listView.setLayoutParams(lp);
			}
		}, 100);
	}

	/**
	 * Runs whenever MemberDetails returns, whatever the result code, and rebuilds from the cache,
	 * which can start another server request.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		super.onActivityResult(requestCode, resultCode, intent);

		membersHelper.runGarbageCollection();
		// after editing/deleting member
		// update list view with new data
		Logger.logInfo("onActivityResult", "in list members screen");
		Logger.logInfo("resultCode", resultCode + "");

		loadMembers();

	}

	// back button click method
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			// Back returns RESULT_OK with an empty intent to the caller before finishing.
			Intent intent = new Intent();
			this.setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;

		}
	}

	// on create
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.list_members);

		// The helper, the views and the extras must all be set before loadMembers at the end,
		// since it uses each of them directly.
		membersHelper = new ActivityTracker(this);

		membersHelper.runGarbageCollection();

		noMemberView = (TextView) findViewById(R.id.noMemberText);
		RelativeLayout relativeTop = (RelativeLayout) findViewById(R.id.top_bar);
		ImageView backButton = (ImageView) findViewById(R.id.back);

		SharedPreferences settings = getSharedPreferences(
				"MyPrefsFile", 0);
		// The top bar colour is parsed from the stored primary_color preference string.
		relativeTop.setBackgroundColor(Color.parseColor(settings.getString(
				"primary_color", "")));

		listView = (ListView) findViewById(R.id.listOptions);

		listView.setFocusable(false);

		backButton.setOnClickListener(this);

		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			vendorId = extras.getString("vendor_id");
			listId = extras.getString("list_id");
			business = extras.getString("business");

		}

		Logger.logInfo("error", "vendor_id=" + vendorId);
		Logger.logInfo("error", "list_id=" + listId);
		Logger.logInfo("error", "business=" + business);

		// track user activity
		String userId = settings.getString("user_id", "");
		String app_user_id = settings.getString("id", "");
		// Records a screen-view event through the helper with the stored user_id and id
		// preferences.
		membersHelper.trackUserActivity(userId, app_user_id, "app_general",
				"View List Members Screen", "");

		loadMembers();

	}

	// load member task
	class MembersLoadTask extends AsyncTask {

		/**
		 * statusCode and responseBody carry the results from doInBackground to onPostExecute,
		 * because requestMembers always returns null; both stay empty when the request or the
		 * parse fails.
		 */
		String statusCode = "";
		String responseBody = "";

		protected String requestMembers(String... urls) {

			SharedPreferences settings = getSharedPreferences(
					"MyPrefsFile", 0);

			DefaultHttpClient httpClient = HttpClientFactory.createClient();
			HttpPost httpPost = new HttpPost(Endpoints.listMembers);

			try {

				List<NameValuePair> nameValuePairs;
				nameValuePairs = new ArrayList<NameValuePair>(2);

				ResultsDatabase db = ResultsDatabase.getInstance();
				// The date sent as the "date" parameter is read from the database for this vendor
				// and list, next to the user, vendor, list and app ids.
				String prevAddDate = db.getLastListMemberDate(vendorId, listId);
				
				nameValuePairs.add(new BasicNameValuePair("user_id", settings
						.getString("user_id", "")));
				nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
				nameValuePairs.add(new BasicNameValuePair("list_id", listId));
				nameValuePairs.add(new BasicNameValuePair("date", prevAddDate));
				nameValuePairs.add(new BasicNameValuePair("app_user_id",
						settings.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("app_id",
						Endpoints.appId));

				Logger.logInfo("nameValuePairs", "" + nameValuePairs);

				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse response = httpClient.execute(httpPost);
				// The helper reads the whole reply body into a single string.
				responseBody = membersHelper
						.readStream(response.getEntity().getContent())
						.toString();

				Logger.logInfo("remote list members", responseBody);

				try {
					// Only a non-empty body is parsed; status takes the inner flag as in
					// loadMembers, and statusCode takes the top-level "code" value that
					// handleResponse checks.
					if (responseBody != null && responseBody.length() > 0) {

						JSONObject jsonObject = new JSONObject(responseBody);
						String jsonStatus = jsonObject.getString("status");
						JSONObject jsonObject1 = new JSONObject(jsonStatus);
						status = jsonObject1.getString("status");
						statusCode = jsonObject.getString("code");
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
		 * An empty statusCode, from no body or a failed parse, or a code of "2" leaves the screen
		 * and the cache as they are; any other code replaces members with the reply, redraws it
		 * and saves it.
		 */
		protected void handleResponse(String response) {
			// if server resonded save list members
			if (statusCode.length() == 0 || statusCode.equalsIgnoreCase("2")) {
				// don't update local data

			} else {

				try {
					parseMembers(responseBody);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				Logger.logInfo("showListOfItems", members + "");
				listView.setAdapter(new MemberAdapter());

				adjustListHeight();

				membersHelper.runGarbageCollection();

				downloadImages();

				// Saving runs on its own thread after the list is already redrawn, and db.init is
				// called with this activity once the save returns.
				Thread thread = new Thread(new Runnable() {
					@Override
					public void run() {

						ResultsDatabase db = ResultsDatabase.getInstance();
						boolean response = db.saveListMembers(responseBody, vendorId, listId);
						Logger.logInfo("db message: ", "update local list members success="
								+ response);

						db.init(ListMembers.this);

					}
				});

				thread.start();

			}

			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			// Passes the null result on to AsyncTask's own onPostExecute.
			super.onPostExecute(response);
		}

		@Override
		protected Object doInBackground(Object... params) {
			// fetchIfNeeded passes an empty String array as the varargs array itself, so the cast
			// to String[] holds.
			return requestMembers((String[]) params);
		}

		protected void onPostExecute(Object obj) {
			handleResponse((String) obj);
		}

		protected void onPreExecute() {
			// The dialog appears only when no cached members are on screen, so a refresh over
			// cached rows runs without it.
			if (members.size() == 0) { // new request
				progressDialog = new ProgressDialog(ListMembers.this,
						ProgressDialog.THEME_TRADITIONAL);
				progressDialog.setMessage("Please Wait");
				progressDialog.setCancelable(true);
				progressDialog.show();
			}
			super.onPreExecute();
		}
	}

}
