/*
 * Lets the user choose their agent or office, either by searching names against the search
 * endpoint or by browsing the office list. The choice is saved to the "MyPrefsFile" preferences
 * and then the tab activity opens. onCreate styles the screen from stored preference flags and
 * colours, then wires the search, browse and cancel controls to SearchTask. SearchTask calls
 * runSearch on a background thread; runSearch fills the shared fields responseJson, searchStatus
 * and searchMessage. Back on the UI thread, handleSearchResult parses the response into agents or
 * offices and shows either the agent list or the office dialog. Every selection path writes the
 * same four preference keys and then calls openDashboard.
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
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class OfficeDashboard extends Activity implements View.OnClickListener {

	RelativeLayout topBar, searchContainer, officeBar;
	ImageView logoView;
	EditText agentName;
	Button cancelButton, browseOfficeButton, searchButton;
    TextView noAgentText;
	/**
	 * Raw body of the latest search response, written by runSearch on a worker thread and read
	 * later by parseAgents and parseOffices on the UI thread.
	 */
	String responseJson;
	ListView agentList, officeList;
	Dialog officeDialog;

	/**
	 * One map per agent, keyed by the names parseAgents puts in; AgentAdapter and its click
	 * handlers read entries by list position.
	 */
	ArrayList<HashMap<String, String>> agents = new ArrayList<HashMap<String, String>>();
	/**
	 * One map per office (user_id, display_name, account_type, office_id, list_id); entry i is
	 * shown at dialog row i + 1 because row 0 holds the section header.
	 */
	ArrayList<HashMap<String, String>> offices = new ArrayList<HashMap<String, String>>();

	/**
	 * Renders the agents list: each row shows name, location and an initials avatar, which is
	 * later replaced by a cached or downloaded picture; tapping the row confirms the selection.
	 */
	class AgentAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return agents.size() == 0 ? 0 : agents.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself rather than the agent map; callers that need data index
			// agents directly.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A new row view is inflated on every call and convertView is ignored, so the
			// imageView captured below belongs to this row alone.
			final View v = vi.inflate(R.layout.agent_cell, null);

			TextView nameText = (TextView) v.findViewById(R.id.nameText);
			TextView cityText = (TextView) v.findViewById(R.id.cityText);
			final ImageView imageView = (ImageView) v.findViewById(R.id.vendorprofile);

			final String vendorId = agents.get(position).get("vendor_id");
			final String fullName = agents.get(position).get("fullname");
            final String firstName = agents.get(position).get("firstname");
			final String accountType = agents.get(position).get("account_type");
			final String pictureMd5 = agents.get(position).get("picturemd5");
			final String pictureUrl = agents.get(position).get("pictureurl");
			final String officeId = agents.get(position).get("office_id");
            final String location = agents.get(position).get("location");

			nameText.setText(fullName);
			cityText.setText(location);

            String vendorOrOfficeId = vendorId;

			final String imageId;
			// Account types "7" and "11" are handled as offices: the image key becomes "officeid"
			// plus the office id, and the download uses the office id. For example, type "3" with
			// vendor id 42 gives key "id42" and file "id42.png".
			if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("11")) {
				imageId = "officeid" + officeId;
                vendorOrOfficeId = officeId;
			} else {
				imageId = "id" + vendorId;
			}

            SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
            // Under the image key, the preferences hold the md5 of the picture last stored;
            // comparing it with pictureMd5 tells whether the cached file is current.
            String defaultImageId = settings.getString(imageId, "");

            final String imageFile = imageId + ".png";
            File photoFile = getFileStreamPath(imageFile);

			// The grey initials avatar is set first so the row never shows an empty image while
			// the stored or downloaded picture is pending.
			imageView.setImageDrawable(AvatarDrawableFactory.getInstance().createAvatar(new InitialsFormatter().getInitials(fullName),Color.parseColor("#ADADAD")));

            Boolean downloadImage = true;

			// An empty pictureMd5 means the agent has no picture, so the initials avatar stays and
			// no download starts.
			if (pictureMd5.length() > 0) {

                // The cached file is used only when its stored md5 matches, ignoring case, and the
                // file still exists; otherwise a download is attempted if the network is up.
                if (defaultImageId.equalsIgnoreCase(pictureMd5) && photoFile.exists()) {
                    downloadImage = false;
                    Logger.logInfo("error", "local image for account type " + accountType + " id : " + vendorOrOfficeId);
                    imageView.setImageBitmap(new ImageStore().loadStoredImage(OfficeDashboard.this, imageFile));
                }

                Boolean networkAvailable = session.isNetworkConnected();

                if (downloadImage && networkAvailable) {
                    Logger.logInfo("error", "download image for account type " + accountType + " id : " + vendorOrOfficeId);

                    final String imageId2 = vendorOrOfficeId;

                    // The download runs on a worker thread; afterwards the UI thread reloads the
                    // same file name. A null bitmap leaves the initials avatar in place.
                    new Thread(new Runnable() {
                        public void run() {

                            if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("11")) {
                                new ImageStore().downloadOfficeImage(getApplicationContext(), pictureMd5, pictureUrl, imageId2);
                            } else {
                                Logger.logInfo("error", "download image for user, id : " + imageId2);
                                new ImageStore(getApplicationContext(), pictureMd5, pictureUrl, imageId2);
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {

                                    Logger.logInfo("error", "set image for user, id : " + imageId2);
                                    Bitmap bitmap = new ImageStore().loadStoredImage(OfficeDashboard.this, imageFile);
                                    if (bitmap != null) {
                                        imageView.setImageBitmap(bitmap);
                                    } else {
                                        Logger.logInfo("error", "image is empty for user, id : " + imageId2);
                                    }
                                }
                            });
                        }
                    }).start();
                }
            }

			v.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					hideKeyboard();

					final AlertDialog alertDialog;

					// Only agents whose agent_active is "1" can be chosen; for anyone else the
					// message from the last search response is shown instead.
					if (agents.get(position).get("agent_active").equalsIgnoreCase("1")) {
						SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

						AlertDialog.Builder builder = new AlertDialog.Builder(OfficeDashboard.this);
						// The role name in the question comes from the industry_title preference,
						// the same value used for the screen's hint and labels.
						builder.setMessage("Would you like to set " + fullName + " as your " + settings.getString("industry_title", "") + "?");
						builder.setCancelable(true);

						builder.setNegativeButton("Cancel", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
							}
						});

						builder.setPositiveButton("Confirm", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

								String vendorIdLocal = agents.get(position).get("vendor_id");
								String listId = agents.get(position).get("list_id");
								String officeId = agents.get(position).get("office_id");
								String accountTypeLocal = agents.get(position).get("account_type");

								SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
								SharedPreferences.Editor editor = settings.edit();
								// These four keys are what openDashboard and the next screens
								// read. commit writes synchronously, so the values are stored
								// before openDashboard runs.
								editor.putString("agent_id", vendorIdLocal);
								editor.putString("list_id", listId);
								editor.putString("agent_office_id", officeId);
								editor.putString("agent_account_type", accountTypeLocal);
								editor.commit();

								openDashboard();
							}
						});
						alertDialog = builder.create();
					} else {
						SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

						AlertDialog.Builder builder = new AlertDialog.Builder(OfficeDashboard.this);
						builder.setMessage(searchMessage);
						builder.setCancelable(true);

						builder.setPositiveButton("OK", new android.content.DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {

							}
						});
                        alertDialog = builder.create();
					}

					alertDialog.show();
				}
			});

			return v;
		}
	}

	/**
	 * Helper used for network checks, response stream reading and activity tracking; it is
	 * assigned in onCreate before any adapter or task can use it.
	 */
	ActivityTracker session;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.office_dashboard);

		Logger.logInfo("in office dashboard", "" + true);

		session = new ActivityTracker(this);

		session.runGarbageCollection();

		// The database singleton is set up here so that ResultsDatabase.getInstance in the save
		// threads of SearchTask finds an instance.
		ResultsDatabase.initializeInstance(new ClientDbHelper(this));

		session = new ActivityTracker(this);

		logoView = (ImageView) findViewById(R.id.logo);

		topBar = (RelativeLayout) findViewById(R.id.top_bar);
		searchContainer = (RelativeLayout) findViewById(R.id.SearchMain);
		officeBar = (RelativeLayout) findViewById(R.id.browseOfficeMain);

		agentList = (ListView) findViewById(R.id.listAgent);
		agentList.setFocusable(false);
		agentName = (EditText) findViewById(R.id.agentName);
		searchButton = (Button) findViewById(R.id.searchbutton);
        noAgentText = (TextView) findViewById(R.id.noAgentText);

        TextView noteText = (TextView) findViewById(R.id.noteStaticText);

		// The office picker dialog is built once and reused; officeList inside it is filled each
		// time an office search returns.
		officeDialog = new Dialog(this);
		officeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		officeDialog.setContentView(R.layout.multi_section_dialog);
		officeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
		officeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		officeDialog.setCanceledOnTouchOutside(true);
		officeList = (ListView) officeDialog.findViewById(R.id.listItems);

		SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

		String filename = "logo.png";
        Logger.logInfo("filename", filename);
		// A logo.png in the app's private files replaces the layout's logo only if the file
		// exists.
		if (getFileStreamPath(filename).exists()) {
			Logger.logInfo("filename", "image exist");
			Bitmap bitmap = new ImageStore().loadStoredImage(this, filename);
			logoView.setImageBitmap(bitmap);
		}

		String primaryColor = settings.getString("primary_color", "");

        String industryTitle = settings.getString("industry_title", "");

        noAgentText.setText("No " + industryTitle + "s found.");
        noteText.setText("Search for your " + industryTitle + " below");
        agentName.setHint(industryTitle + " Name");

		// Top bar colour: the default comes from Endpoints.defaultFlag, a non-empty
		// is_background_white preference overrides it, and "1" means white; any other value uses
		// primary_color.
		String flag = "0";
		if (Endpoints.defaultFlag) {
			flag = "1";
		}

		if (settings.getString("is_background_white", "") != null && settings.getString("is_background_white", "").length() > 0) {
			flag = settings.getString("is_background_white", "");
		}

		if (flag.equalsIgnoreCase("1")) {
			topBar.setBackgroundColor(Color.WHITE);
		} else {
			// primary_color must hold a string Color.parseColor accepts, such as "#1A2B3C", or
			// parseColor throws.
			topBar.setBackgroundColor(Color.parseColor(primaryColor));
		}

		// The office bar appears only when show_office_bar is exactly "1"; a missing key gives ""
		// and hides it.
		if (settings.getString("show_office_bar", "").equalsIgnoreCase("1")) {
			officeBar.setVisibility(View.VISIBLE);
		} else {
			officeBar.setVisibility(View.GONE);
		}

		if (settings.getString("enable_browse_agent", "").equalsIgnoreCase("1")) {
			searchContainer.setVisibility(View.VISIBLE);
		} else {
			searchContainer.setVisibility(View.GONE);
		}

		String secondaryColor = settings.getString("secondary_color", "");
		// secondary_color must also parse as a colour; it tints both the search area and the
		// office bar.
		searchContainer.setBackgroundColor(Color.parseColor(secondaryColor));
		officeBar.setBackgroundColor(Color.parseColor(secondaryColor));

		agents = new ArrayList<HashMap<String, String>>();
		searchButton.setOnClickListener(this);

		officeBar.setOnClickListener(this);

		browseOfficeButton = (Button) findViewById(R.id.browseOffice);
		browseOfficeButton.setOnClickListener(this);

		cancelButton = (Button) findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		agentName.setInputType(InputType.TYPE_CLASS_TEXT);
		agentName.requestFocus();

		// Pressing Enter behaves like the search button. The list is cleared, a blank or all-space
		// query just shows the empty list, and any other query runs an agent search (office_only
		// "0", search "1") when online. Returning true consumes the key.
		agentName.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {

					noAgentText.setVisibility(View.GONE);
					agentList.setVisibility(View.VISIBLE);

					hideKeyboard();

					while (agents.size() > 0) {
						agents.clear();
					}

					if (agentName.getEditableText().toString().trim().length() == 0) {
						agentList.setAdapter(new AgentAdapter());
					} else {
						agentList.setAdapter(new AgentAdapter());
						if (session.isOnlineOrAlert()) {
							new SearchTask("0", "1").execute(new String[0]);
						}
					}

					return true;
				}
				return false;
			}
		});

		// Empty text shows the browse-office button and non-empty text shows cancel. The length is
		// not trimmed, so typing only spaces still shows cancel.
		agentName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (agentName.getEditableText().toString().length() == 0) {
					browseOfficeButton.setVisibility(View.VISIBLE);
					cancelButton.setVisibility(View.GONE);
				} else {
					browseOfficeButton.setVisibility(View.GONE);
					cancelButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		String user_id = settings.getString("user_id", "");
		String app_user_id = settings.getString("id", "");

		session.trackUserActivity(user_id, app_user_id, "app_general", "Office Dashboard Screen", "");

		// When enable_browse_agent is "0", an agent search starts at once with search "0" and an
		// empty name. A missing key ("") neither shows the search area nor triggers this search.
		if (settings.getString("enable_browse_agent", "").equalsIgnoreCase("0")) {
			new SearchTask("0", "0").execute(new String[0]);
		}

	}

	String pendingText = "";
	/**
	 * Set from the last parsed response; handleSearchResult treats "1" as success. An empty
	 * response body leaves the previous value.
	 */
	String searchStatus = "";
	/**
	 * Server message from the last search, shown when an inactive agent is tapped.
	 */
	String searchMessage = "";

	ProgressDialog searchProgress = null;
	ProgressDialog spareProgress = null;
	ProgressDialog agentProgress = null;

	/**
	 * officeOnly "1" asks for offices instead of agents, and searchFlag is sent as the "search"
	 * form field; results reach the UI through the activity's shared fields, not through the
	 * task's return value.
	 */
	class SearchTask extends AsyncTask {

		String officeOnly = "";
		String searchFlag = "";
		ProgressDialog progress = null;

		public SearchTask(String o, String f) {
			officeOnly = o;
			searchFlag = f;
		}

		/**
		 * Runs on the background thread and returns null, so handleSearchResult always receives
		 * null and reads responseJson and searchStatus instead.
		 */
		protected String requestSearch(String... urls) {

			runSearch(officeOnly, searchFlag);

			return null;

		}

		/**
		 * Runs on the UI thread. Results are applied only while this task's progress dialog is
		 * still showing, so if the user cancels the dialog, the response is ignored apart from
		 * dismissing it.
		 */
		protected void handleSearchResult(String json) {

			if (progress != null && progress.isShowing()) {
				if (searchStatus.equalsIgnoreCase("1")) {   // valid results

					if (officeOnly.equalsIgnoreCase("1")) {
						try {
							parseOffices();
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Offices are saved to the local database and the database reloaded on a
						// worker thread, so the UI continues without waiting.
						new Thread(new Runnable() {
							public void run() {

								ResultsDatabase db = ResultsDatabase.getInstance();
								boolean status = db.saveOffices(offices, Endpoints.appId);
								Logger.logInfo("db message: ", "update local office data success=" + status);

								db.reload(OfficeDashboard.this);

							}
						}).start();
					}


					// A single office is chosen automatically without showing the dialog; its
					// user_id is stored as agent_id.
					if (officeOnly.equalsIgnoreCase("1") && offices.size() == 1) {

						String vendorIdLocal = offices.get(0).get("user_id");
						String listId = offices.get(0).get("list_id");
						String officeId = offices.get(0).get("office_id");
						String accountTypeLocal = offices.get(0).get("account_type");

						SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putString("agent_id", vendorIdLocal);
						editor.putString("list_id", listId);
						editor.putString("agent_office_id", officeId);
						editor.putString("agent_account_type", accountTypeLocal);
						editor.commit();

						openDashboard();



					} else {

						if (officeOnly.equalsIgnoreCase("1")) {

                            // Dialog rows are the header at 0, offices at 1..n, and "Cancel" last.
                            // For example, 3 offices give 5 rows; row 2 maps to offices.get(1) and
                            // row 4 is Cancel.
                            SectionedListAdapter adapter = new SectionedListAdapter();
                            adapter.addSeparator("Select an Office", " ");

                            for (int i = 0; i < offices.size(); i++) {
                                String officeTitle = offices.get(i).get("display_name");
                                adapter.addItem(officeTitle);
                            }

                            adapter.addItem("Cancel");

                            officeList.setAdapter(adapter);

                            officeList.setDivider(null);
                            officeList.setDividerHeight(0);

                            officeDialog.show();
                        } else {

							try {
								// If a field is missing, parseAgents throws partway; the exception
								// is printed and the entries parsed so far are still shown and
								// saved.
								parseAgents();
							} catch (JSONException e) {
								e.printStackTrace();
							}

							new Thread(new Runnable() {
								public void run() {

                                    ResultsDatabase db = ResultsDatabase.getInstance();
                                    boolean status = db.saveAgents(agents);
                                    Logger.logInfo("db message: ", "update local agent data success=" + status);

                                    db.reload(OfficeDashboard.this);

                                }
                            }).start();


							agentList.setAdapter(new AgentAdapter());

                            agentList.getLayoutParams();

                            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 350, getResources().getDisplayMetrics());

                            Handler handler = new Handler();
                            // After 100 ms, once the new adapter has had time to attach, the
                            // list's height is set from its unconstrained measured height times
                            // the row count, plus dividers and 150 px. For example, 120 px
                            // measured, 4 rows and 1 px dividers give 120*4 + 4 + 150 = 634.
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    ListAdapter listAdapter = agentList.getAdapter();

                                    int totalHeight = 0;

                                    int desiredWidth = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                                    int desiredHeight = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

                                    agentList.measure(desiredWidth, desiredHeight);

                                    totalHeight = agentList.getMeasuredHeight() * listAdapter.getCount() + (listAdapter.getCount() * agentList.getDividerHeight()) + 150;

                                    ViewGroup.LayoutParams params = agentList.getLayoutParams();
                                    params.height = totalHeight;
                                    agentList.setLayoutParams(params);
                                }
                            }, 100);

                        }
					}

				} else {

                    // Any status other than "1" (including the "" left by a network error)
                    // restores the browse button and shows the "none found" text.
                    browseOfficeButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.GONE);

                    noAgentText.setVisibility(View.VISIBLE);
                    agentList.setVisibility(View.GONE);
                }
			}

			progress.dismiss();

			super.onPostExecute(json);
		}

		@Override
		protected Object doInBackground(Object[] urls) {
			return requestSearch((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleSearchResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			// A new dialog is stored both in the shared searchProgress field and in this task's
			// progress field, which handleSearchResult checks and dismisses. Being cancelable lets
			// back close it, and the results are then skipped.
			searchProgress = new ProgressDialog(OfficeDashboard.this, AlertDialog.THEME_TRADITIONAL);
			searchProgress.setMessage("Please Wait");
			searchProgress.setCancelable(true);
			searchProgress.show();
			progress = searchProgress;
			super.onPreExecute();
		}
	}

	/**
	 * Registers the chosen agent with the server before leaving the screen; used when client login
	 * is required.
	 */
	class AgentSelectTask extends AsyncTask {

		protected String requestAgent(String... urls) {

			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

			HttpClient httpClient = HttpClientFactory.createClient();

			HttpPost httpPost = new HttpPost(Endpoints.addAgent);

			try {

				// The 2 is only the initial capacity; four pairs are added.
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));

				nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));

				nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
				nameValuePairs.add(new BasicNameValuePair("agent_id", settings.getString("agent_id", "")));
				Logger.logInfo("nameValuePairs", "" + nameValuePairs);
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

				Logger.logError("SENCIDE", "Execute HTTP Post Request");
				HttpResponse response = httpClient.execute(httpPost);

				InputStream inputStream = response.getEntity().getContent();

				// The body is kept in a field because doInBackground returns null; handleResult
				// parses responseBody.
				responseBody = session.readStream(inputStream).toString();

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return null;

		}

		String responseBody = "";

		protected void handleResult(String json) {

			// Only acts while the shared agentProgress dialog is still showing. A status other
			// than "1", an empty body or bad JSON leaves the user on this screen.
			if (agentProgress != null && agentProgress.isShowing()) {

				try {
					if (responseBody != null && responseBody.length() > 0) {
						JSONObject JsonObj = new JSONObject(responseBody);
						Logger.logInfo("JsonObj==", "" + JsonObj);

						String status = JsonObj.getString("status");

						if (status.equalsIgnoreCase("1")) { // valid results

                            new Thread(new Runnable() {
                                public void run() {

                                    // Account status is fetched on a worker thread before the tab
                                    // activity opens, and the activity start is posted back to the
                                    // UI thread.
                                    session.fetchAccountStatus();
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            Intent intent = new Intent(OfficeDashboard.this, tabActivity.class);
                                            // NEW_TASK with CLEAR_TASK drops this screen from the
                                            // back stack, so back from the dashboard does not
                                            // return here.
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                            startActivity(intent);
                                        }
                                    });
                                }
                            }).start();
                        }
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			agentProgress.dismiss();

			super.onPostExecute(json);
		}

		@Override
		protected Object doInBackground(Object[] urls) {
			return requestAgent((String[]) urls);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((String) result);
		}

		@Override
		protected void onPreExecute() {
			agentProgress = new ProgressDialog(OfficeDashboard.this, AlertDialog.THEME_TRADITIONAL);
			agentProgress.setMessage("Please Wait");
			agentProgress.setCancelable(true);
			agentProgress.show();
			super.onPreExecute();
		}
	}

	/**
	 * Expects agent_id and the other selection keys to be stored already. Nothing happens when
	 * isOnlineOrAlert returns false.
	 */
	public void openDashboard() {

		if (session.isOnlineOrAlert()) {

			final SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);

            // An email request naming the chosen agent is sent in the background, only when a
            // non-empty user_email is stored.
            new Thread(new Runnable() {
                public void run() {

					String userEmail = settings.getString("user_email", "");
					if (userEmail != null && userEmail.length() > 0) {
						session.sendEmailRequest(settings.getString("agent_id", ""));
					}

                }
            }).start();

			// With client_login_require "1", the agent is registered by AgentSelectTask, which
			// opens the dashboard itself; otherwise the screen marker is saved and the dashboard
			// opens directly.
			if (settings.getString("client_login_require", "").equalsIgnoreCase("1")) {
				new AgentSelectTask().execute(new String[0]);
			} else {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString("screen", "agent_dashboard");
				// Commit the edits!
				editor.commit();

				Intent intent = new Intent(OfficeDashboard.this, tabActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
			}
		}
	}

	/**
	 * Rebuilds agents from the "agents" array of responseJson. Each listed key must exist in each
	 * element, or getString throws JSONException and later elements are skipped.
	 */
	public void parseAgents() throws JSONException {

		while (agents.size() > 0) {
			agents.clear();
		}

		JSONArray jsonarray = new JSONObject(responseJson).getJSONArray("agents");

		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jsonobject = jsonarray.getJSONObject(i);
			String vendorId = jsonobject.getString("vendor_id");
			String fullName = jsonobject.getString("fullname");
            String firstName = jsonobject.getString("firstname");
			String pictureMd5 = jsonobject.getString("picturemd5");
			String pictureUrl = jsonobject.getString("pictureurl");
			String vendorAccount = jsonobject.getString("vendor_account");
			String officeId = jsonobject.getString("office_id");
			String list_id = jsonobject.getString("list_id");
			String agentActive = jsonobject.getString("agent_active");
			String city = jsonobject.getString("City");
			String state = jsonobject.getString("State");
			String country = jsonobject.getString("Country");
			String company = jsonobject.getString("Company");
			String industry_title = jsonobject.getString("industry_title");

			// Builds "City, State". City only gives "Austin, ", and the trailing ", " is trimmed
			// to "Austin"; state only gives "TX"; neither gives "".
			String location = "";
			if (city.length() > 0) {
				location += city + ", ";
			}

			if (state.length() > 0) {
				location += state;
			}

			if (location.length() > 2) {
				String substring = location.substring(location.length() - 2, location.length());
				if (substring.equalsIgnoreCase(", ")) {
					location = location.substring(0, location.length() - 2);
				}
			}

			HashMap<String, String> map = new HashMap<String, String>();
			map.put("vendor_id", vendorId);
			map.put("list_id", list_id);
			map.put("agent_active", agentActive);
			map.put("fullname", fullName);
            map.put("firstname", firstName);
			map.put("picturemd5", pictureMd5);
			map.put("pictureurl", pictureUrl);
			// vendor_account is stored under account_type, the key tested against "7" and "11"
			// when rows are drawn and saved on selection.
			map.put("account_type", vendorAccount);
			map.put("office_id", officeId);
			map.put("location", location);
			map.put("company", company);
			map.put("city", city);
			map.put("state", state);
			map.put("country", country);
			map.put("industry_title", industry_title);
			agents.add(map);

		}

        Logger.logInfo("showListOfItems", "" + agents);
	}


	/**
	 * Reads the same "agents" array as parseAgents but keeps only office fields, renaming
	 * vendor_id to user_id and fullname to display_name.
	 */
	public void parseOffices() throws JSONException {

		while (offices.size() > 0) {
			offices.clear();
		}

		JSONArray jsonarray = new JSONObject(responseJson).getJSONArray("agents");

		for (int i = 0; i < jsonarray.length(); i++) {
			JSONObject jsonobject = jsonarray.getJSONObject(i);
			String vendorId = jsonobject.getString("vendor_id");
			String fullName = jsonobject.getString("fullname");
			String vendorAccount = jsonobject.getString("vendor_account");
			String officeId = jsonobject.getString("office_id");
			String list_id = jsonobject.getString("list_id");

			HashMap<String, String> map = new HashMap<String, String>();

			map.put("user_id", vendorId);
			map.put("display_name", fullName);
			map.put("account_type", vendorAccount);
			map.put("office_id", officeId);
			map.put("list_id", list_id);

			offices.add(map);

		}

        Logger.logInfo("OfficeData", "" + offices);

	}



	/**
	 * After the default back handling, the home screen is launched, so leaving this screen goes to
	 * the launcher.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent startMain = new Intent(Intent.ACTION_MAIN);
		startMain.addCategory(Intent.CATEGORY_HOME);
		startMain.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(startMain);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

			// Clearing the text first means the request sends an empty agent name; the text
			// watcher then shows the browse button again.
			case R.id.browseOffice:

				agentName.setText("");
				agentList.setVisibility(View.VISIBLE);
                noAgentText.setVisibility(View.GONE);

				if (session.isOnlineOrAlert()) {
					new SearchTask("1", "1").execute(new String[0]);
				}

				break;

			// Tapping the office bar does the same as the browse-office button.
			case R.id.browseOfficeMain:

				agentName.setText("");
				agentList.setVisibility(View.VISIBLE);
                noAgentText.setVisibility(View.GONE);

				if (session.isOnlineOrAlert()) {
					new SearchTask("1", "1").execute(new String[0]);
				}

				break;

			// Same steps as pressing Enter in the name field.
			case R.id.searchbutton:

				noAgentText.setVisibility(View.GONE);
				agentList.setVisibility(View.VISIBLE);

				hideKeyboard();

				while (agents.size() > 0) {
					agents.clear();
				}

				if (agentName.getEditableText().toString().trim().length() == 0) {
					agentList.setAdapter(new AgentAdapter());
				} else {
					agentList.setAdapter(new AgentAdapter());
					if (session.isOnlineOrAlert()) {
						new SearchTask("0", "1").execute(new String[0]);
					}
				}

				break;

			// Resets to the initial state: empty query, browse button visible, empty list and no
			// "none found" text.
			case R.id.cancelButton:

				agentName.setText("");

				browseOfficeButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.GONE);

				while (agents.size() > 0) {
					agents.clear();
				}

				agentList.setAdapter(new AgentAdapter());

                noAgentText.setVisibility(View.GONE);

				break;
		}
	}

	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		// Uses the name field's window token, so the keyboard is hidden for this activity's window
		// whichever view has focus.
		imm.hideSoftInputFromWindow(agentName.getWindowToken(), 0);
	}

	/**
	 * Posts the query as form fields: the trimmed agent text, office_only o, search f and the
	 * stored user_id. It stores the response and its status in shared fields for
	 * handleSearchResult, and runs on SearchTask's background thread.
	 */
	public void runSearch(String o, String f) {
		HttpClient httpClient = HttpClientFactory.createClient();
		HttpPost httpPost = new HttpPost(Endpoints.searchOfficeAgents);

		try {

			SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));

			// Reads the field text at request time, so the query sent is whatever the field holds
			// when the background thread gets here.
			nameValuePairs.add(new BasicNameValuePair("agent", "" + agentName.getEditableText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("office_only", o));
			nameValuePairs.add(new BasicNameValuePair("agent_only", ""));
			nameValuePairs.add(new BasicNameValuePair("office_id", ""));
			nameValuePairs.add(new BasicNameValuePair("search", f));

			nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
			Logger.logInfo("nameValuePairs", "" + nameValuePairs);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

			HttpResponse response = httpClient.execute(httpPost);
			InputStream inputStream = response.getEntity().getContent();
			responseJson = session.readStream(inputStream).toString();
			Logger.logInfo("search result ", responseJson);

			try {
				// If the request returned nothing, searchStatus keeps its previous
				// value.
				if (responseJson != null && responseJson.length() > 0) {
					JSONObject JsonObj = new JSONObject(responseJson);

					// The top-level "status" value is taken as text and parsed again as a JSON
					// object; the result code is that inner object's own "status".
					String rupdatedlist = JsonObj.getString("status");
					JSONObject r = new JSONObject(rupdatedlist);

					searchStatus = r.getString("status");
					searchMessage = JsonObj.getString("message");

					Logger.logInfo("search status", searchStatus);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		} catch (ClientProtocolException e) {
			// Network failures clear the status so the UI shows the "none found" state; a JSON
			// error instead keeps the previous status.
			searchStatus = "";
			e.printStackTrace();
		} catch (IOException e) {
			searchStatus = "";
			e.printStackTrace();
		}
	}

	/**
	 * Flat list for the office dialog: items holds text rows and a "Separator" placeholder at each
	 * header position, while headers and subheaders hold one entry per separator added.
	 */
	class SectionedListAdapter extends BaseAdapter {
		public ArrayList<String> items = new ArrayList<String>();
		public ArrayList<String> headers = new ArrayList<String>();
		public ArrayList<String> subheaders = new ArrayList<String>();

		private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();

		public void addItem(final String item) {
			items.add(item);
			notifyDataSetChanged();
		}

		public void addSeparator(final String header, final String subheader) {
			items.add("Separator");
			headers.add(header);
			subheaders.add(subheader);

			// The separator's position is the index just appended, which getItemViewType uses to
			// pick the header layout.
			separatorPositions.add(items.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			return separatorPositions.contains(position) ? 1 : 0;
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			switch (getItemViewType(position)) {
				case 0:
					convertView = inflater.inflate(R.layout.section_item, null);

					TextView text2 = (TextView) convertView.findViewById(R.id.item);
					text2.setText(items.get(position));

					convertView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Row 0 is the header and the last row is "Cancel", so only rows in
							// between map to offices.get(position - 1). Any tap closes the dialog.
							if (position > 0) {
								if (position < items.size() - 1) {
									String vendorId = offices.get(position - 1).get("user_id");
									String officeId = offices.get(position - 1).get("office_id");
									String vendorAccount = offices.get(position - 1).get("account_type");
									String list_id = offices.get(position - 1).get("list_id");

									SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
									SharedPreferences.Editor editor = settings.edit();
									editor.putString("agent_id", vendorId);
									editor.putString("list_id", list_id);
									editor.putString("agent_office_id", officeId);
									editor.putString("agent_account_type", vendorAccount);
									editor.commit();

									openDashboard();
								}
							}
							officeDialog.dismiss();
						}
					});

					break;
				case 1:
					convertView = inflater.inflate(R.layout.section_header, null);
					TextView header = (TextView) convertView.findViewById(R.id.header);
					TextView subheader = (TextView) convertView.findViewById(R.id.subheader);
					// Headers are always drawn from the first entry, which matches the single
					// section added for offices; a subheader that is blank after trim, such as "
					// ", is hidden.
					if (subheaders.get(0).trim().length() == 0) {
						subheader.setVisibility(View.GONE);
					}
					header.setText(headers.get(0));
					break;
			}

			return convertView;
		}
	}
}
