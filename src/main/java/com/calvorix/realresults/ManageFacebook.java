/*
 * Lets the user link a Facebook account and choose which personal profile and business pages a
 * backend should post to. At start it reads the Facebook ids the server already knows on a worker
 * thread, while the UI thread checks for or requests publish permissions and then fetches the user
 * profile and managed pages into the shared pages array. populatePageList merges both sources by
 * marking entries whose id the server knows, then shows a sectioned list whose checkboxes flip
 * each entry's selected flag. Save or cancel posts every entry with a cancel flag, and a success
 * reply updates the stored connection flag and closes the screen.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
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

public class ManageFacebook extends Activity implements View.OnClickListener {

    /**
     * Helper created in onCreate; here it reads HTTP response streams, checks connectivity,
     * records the screen visit and is asked to runGarbageCollection.
     */
    ActivityTracker serverApi;

    ListView pagesList;
    Button saveButton, cancelButton, connectButton;
    TextView titleText, instructionText;

    CallbackManager callbackManager;

    /**
     * Each element is a JSON object with id, access_token, type, category, name, perms and a
     * selected flag of "1" or "0". Index 0 is the user's own profile and every later index is a
     * business page; the adapter's row-to-index mapping depends on this order.
     */
    JSONArray pages = new JSONArray();
    /**
     * Facebook ids the server already posts to, filled by loadTokensFromServer on a worker thread;
     * populatePageList uses them to preset the selected flags.
     */
    ArrayList<String> selectedIds = new ArrayList<String>();

    /**
     * True when the last button pressed was cancel; SendTokensTask sends it as the cancel field,
     * and showResult uses it to decide whether to log out and store "0" as the connection flag.
     */
    Boolean cancelRequested = false;

    /**
     * Shown while loadTokensFromServer runs and dismissed on the UI thread when it finishes.
     */
    ProgressDialog loadingDialog = null;
    ProgressDialog sendingDialog = null;

    /**
     * Filled from the launching intent's "weeklyPost" extra; "1" selects the promotional wording
     * in updateViews, while any other value selects the connect wording and the Disconnect label.
     */
    String weeklyPost = "";

    /**
     * Refreshes text and button visibility from the current state. The save button replaces the
     * connect button once at least one entry is loaded, so saving is only offered after a fetch
     * has succeeded. This method only ever shows the cancel button and never hides it, so the
     * button appears once the server has reported existing ids.
     */
    public void updateViews() {
        if (weeklyPost.equalsIgnoreCase("1")) {
            SharedPreferences user_prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            String connectedString = user_prefs.getString("has_fb_account_connect", "");
            if (connectedString.equalsIgnoreCase("1") || pages.length() > 0) {
                instructionText.setText("Connect your account to promote your app on Facebook.");
            } else {
                instructionText.setText("Increase downloads by scheduling weekly posts promoting your app on Facebook. By Connecting your Facebook account, we'll automatically post to your business pages and/or personal profile.");
            }
        } else {
            titleText.setText("Connect Facebook");
            instructionText.setText("Select which pages you'd like to post to.");
            cancelButton.setText("Disconnect");
        }

        if (pages.length() > 0) {
            saveButton.setVisibility(View.VISIBLE);
            connectButton.setVisibility(View.GONE);
        } else {
            saveButton.setVisibility(View.GONE);
            connectButton.setVisibility(View.VISIBLE);
        }

        if (selectedIds.size() > 0) {
            cancelButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs on the worker thread started in onCreate, so it blocks on the HTTP call that posts the
     * user and app identifiers to the social tokens endpoint. All four connection flags are read
     * before any is written, so a reply missing any of them stores nothing and adds no ids.
     * Whether the request succeeds or fails, the final step still runs on the UI thread to close
     * the loading dialog and rebuild the list.
     */
    public void loadTokensFromServer() {
        SharedPreferences user_prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        DefaultHttpClient httpClient = HttpClientFactory.createClient();
        HttpPost httpPost = new HttpPost(Endpoints.userSocialTokens);

        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("user_id", user_prefs.getString("user_id", "")));
            nameValuePairs.add(new BasicNameValuePair("app_user_id", user_prefs.getString("id", "")));
            nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
            Logger.logInfo("nameValuePairs", "" + nameValuePairs);
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

            HttpResponse response = httpClient.execute(httpPost);
            HttpEntity resEntity = response.getEntity();

            // An empty body skips parsing and leaves both the preferences and selectedIds
            // unchanged.
            String remoteData = serverApi.readStream(resEntity.getContent()).toString();
            Logger.logInfo("remote tokens", "" + remoteData);

            if (remoteData != null && remoteData.length() > 0) {
                try {
                    JSONObject jResponse = new JSONObject(remoteData);

                    String has_fb_account_connect = jResponse.getString("has_fb_account_connect");
                    String has_social_connect = jResponse.getString("has_social_connect");
                    String has_twitter_account_connect = jResponse.getString("has_twitter_account_connect");
                    String has_linkedin_account_connect = jResponse.getString("has_linkedin_account_connect");

                    SharedPreferences.Editor user_prefsEditor = user_prefs.edit();
                    user_prefsEditor.putString("has_fb_account_connect", has_fb_account_connect);
                    user_prefsEditor.putString("has_social_connect", has_social_connect);
                    user_prefsEditor.putString("has_twitter_account_connect", has_twitter_account_connect);
                    user_prefsEditor.putString("has_linkedin_account_connect", has_linkedin_account_connect);
                    user_prefsEditor.commit();

                    // Each element's fb_id is collected; populatePageList later matches these ids
                    // against the id field of the entries in pages.
                    JSONArray facebookArr = jResponse.getJSONArray("facebook");
                    for (int i = 0; i < facebookArr.length(); i++) {
                        JSONObject obj1 = facebookArr.getJSONObject(i);

                        String fb_id = obj1.getString("fb_id");

                        selectedIds.add(fb_id);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (ClientProtocolException e1) {
            e1.printStackTrace();
        } catch (IOException e2) {
            e2.printStackTrace();
        }

        // Views may only be touched on the main thread, so closing the dialog and rebuilding the
        // list are posted there instead of running on this worker thread.
        runOnUiThread(new Runnable() {
            public void run() {
                if (loadingDialog != null && loadingDialog.isShowing())
                    loadingDialog.dismiss();

                populatePageList();
            }
        });
    }

    /**
     * Skips the login screen when the current token already holds all three publish permissions;
     * otherwise it starts a login that asks for them. That login's outcome returns through
     * onActivityResult into the callback registered in onCreate, whose onSuccess calls
     * fetchFacebookPages, so both paths end in the same fetch.
     */
    public void checkFacebookLogin() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null) {
            Logger.logInfo("error", "already have token");
            Logger.logInfo("permissions", "" + AccessToken.getCurrentAccessToken().getPermissions());

            Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();

            if (permissions.contains("manage_pages") && permissions.contains("publish_pages") && permissions.contains("publish_actions")) {
                fetchFacebookPages();
                return;
            }
        } else {
            Logger.logInfo("error", "don't have token");
        }

        List<String> permissionNeeds = Arrays.asList("manage_pages", "publish_pages", "publish_actions");

        LoginManager.getInstance().logInWithPublishPermissions(this, permissionNeeds);
    }

    /**
     * Reads the current token's permissions without a null check, so it needs a token; both
     * callers in this class reach it only after a token was found or a login succeeded. It chains
     * two Graph requests: the /me callback adds the profile as entry 0 and only then sends the
     * /{id}/accounts request, so pages always follow the profile in the array. If any of the three
     * permissions is missing, an error dialog is shown instead.
     */
    public void fetchFacebookPages() {
        Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();

        if (permissions.contains("manage_pages") && permissions.contains("publish_pages") && permissions.contains("publish_actions")) {
            Logger.logInfo("error", "has grant pages permissions");
            Logger.logInfo("accessToken", "" + AccessToken.getCurrentAccessToken().toString());

            GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(JSONObject object, GraphResponse response) {
                        Logger.logInfo("LoginActivity", response.toString());

                        // A null object means the /me request returned no data, so nothing is
                        // added and the list is not rebuilt.
                        if (object != null) {
                            try {
                                String fbId = object.getString("id");
                                String fbName = object.getString("name");

                                Logger.logInfo("fbId", fbId);

                                // The profile entry uses the same keys as the page entries, so
                                // populatePageList, the adapter and sendTokens can treat every
                                // element alike; category and perms are left empty for the user.
                                JSONObject obj1 = new JSONObject();
                                obj1.put("id", fbId);
                                obj1.put("access_token", AccessToken.getCurrentAccessToken().getToken().toString());
                                obj1.put("type", "user");
                                obj1.put("category", "");
                                obj1.put("name", fbName);
                                obj1.put("perms", "");
                                obj1.put("selected", "0");

                                pages.put(obj1);

                                GraphRequest request1 = GraphRequest.newGraphPathRequest(
                                    AccessToken.getCurrentAccessToken(), "/" + fbId + "/accounts",
                                    new GraphRequest.Callback() {
                                        @Override
                                        public void onCompleted(GraphResponse response) {
                                            Logger.logInfo("Testing", response.toString());

                                            // Each page keeps its own page access token from the
                                            // accounts reply, and that token is what gets sent to
                                            // the server. A page missing any of the five fields
                                            // read here throws and ends the loop, so earlier pages
                                            // stay added but the list is not rebuilt.
                                            if (response != null && response.getJSONObject() != null) {
                                                try {
                                                    JSONArray data = response.getJSONObject().getJSONArray("data");
                                                    for (int i = 0; i < data.length(); i++) {
                                                        JSONObject jPage = data.getJSONObject(i);
                                                        String access_token = jPage.getString("access_token");
                                                        String category = jPage.getString("category");
                                                        String id = jPage.getString("id");
                                                        String name = jPage.getString("name");
                                                        JSONArray perms = jPage.getJSONArray("perms");

                                                        JSONObject obj1 = new JSONObject();
                                                        obj1.put("id", id);
                                                        obj1.put("access_token", access_token);
                                                        obj1.put("type", "page");
                                                        obj1.put("category", category);
                                                        obj1.put("name", name);
                                                        obj1.put("perms", perms);
                                                        obj1.put("selected", "0");

                                                        pages.put(obj1);
                                                    }

                                                    // The list is rebuilt only here, after both
                                                    // requests, so the profile and its pages appear
                                                    // together.
                                                    populatePageList();
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }
                                    });

                                Bundle parameters = new Bundle();
                                parameters.putString("fields", "access_token, category, id, name, perms");
                                // Asks for at most 50 pages in one reply; no further replies are
                                // requested.
                                parameters.putString("limit", "50");
                                request1.setParameters(parameters);
                                request1.executeAsync();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                Logger.logInfo("error", e.getMessage());
                            }
                        }
                    }
            });

            Bundle parameters = new Bundle();
            // The reply must carry id and name; if either is missing, the exception stops the work
            // before the accounts request is sent.
            parameters.putString("fields", "id,name,email");
            request.setParameters(parameters);
            request.executeAsync();
        } else {
            Logger.logInfo("error", "has not grant pages permissions");

            showPermissionError();
        }
    }

    /**
     * Used both when the token lacks publish permissions and when login fails; OK only closes the
     * dialog, leaving the connect button for another attempt.
     */
    public void showPermissionError() {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(ManageFacebook.this);
        builder1.setMessage("We need your permission to post on Facebook, please click \"Connect to Facebook\" to try again.");
        builder1.setCancelable(true);
        builder1.setPositiveButton("OK",
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        AlertDialog alert11 = builder1.create();
        alert11.show();
    }

    /**
     * Presets each entry's selected flag from selectedIds, then rebuilds the adapter and resizes
     * the list. The preset runs only when both ids and entries exist, so toggles the user made
     * survive a rebuild only when the server reported no ids. It is called both after the server
     * load and after the Graph requests, so whichever finishes last sets the final view;
     * updateViews runs even when there are no entries.
     */
    public void populatePageList() {
        Logger.logInfo("setSelectIndex", "");
        if (selectedIds.size() > 0 && pages.length() > 0) {
            for (int i = 0; i < pages.length(); i++) {
                try {
                    String pageId = pages.getJSONObject(i).getString("id");
                    if (selectedIds.contains(pageId)) {
                        // An entry the server already posts to starts checked, and every other
                        // entry is reset to "0".
                        pages.getJSONObject(i).put("selected", "1");
                    } else {
                        pages.getJSONObject(i).put("selected", "0");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        // Rows go header, profile, header, pages: a profile plus two pages gives five rows with
        // headers at positions 0 and 2, and getView relies on this layout to map rows back to
        // indices in pages.
        if (pages.length() > 0) {
            PageListAdapter adapter = new PageListAdapter();
            adapter.addHeader("PERSONAL PAGE");
            try {
                adapter.addItem(pages.getJSONObject(0).getString("name"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            adapter.addHeader("BUSINESS PAGE");
            for (int i = 1; i < pages.length(); i++) {
                try {
                    adapter.addItem(pages.getJSONObject(i).getString("name"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            pagesList.setAdapter(adapter);

            ViewGroup.LayoutParams params = pagesList.getLayoutParams();

            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    ListAdapter adapter = pagesList.getAdapter();

                    // The list is measured with no size limit, and that measured height is then
                    // used as the height of each row in the formula below.
                    pagesList.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

                    // Size the list to show every row at once
                    int totalHeight = (pagesList.getMeasuredHeight() + 30) * adapter.getCount() + (pagesList.getDividerHeight() * adapter.getCount()) + 50;

                    // With a measured height of 60, a divider of 1 and five rows, the height set
                    // here is (60 + 30) * 5 + 1 * 5 + 50 = 505 pixels.
                    ViewGroup.LayoutParams params = pagesList.getLayoutParams();
                    params.height = totalHeight;
                    pagesList.setLayoutParams(params);
                }
            }, 100);

            serverApi.runGarbageCollection();
        }

        updateViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Reports RESULT_CANCELED, so the caller can tell a back press apart from the RESULT_OK
        // set after a successful save.
        Intent intent = new Intent();
        setResult(RESULT_CANCELED, intent);
        finish();
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.saveBtn:
                Logger.logInfo("error", "saveBtn");
                cancelRequested = false;
                (new SendTokensTask()).execute(new String[0]);
                break;
            case R.id.cancelBtn:
                Logger.logInfo("error", "cancelBtn");
                cancelRequested = true;
                (new SendTokensTask()).execute(new String[0]);
                break;
            case R.id.connectBtn:
                Logger.logInfo("error", "connectBtn");
                cancelRequested = false;
                checkFacebookLogin();
                break;
            case R.id.back:
                Logger.logInfo("error", "back");
                Intent intent = new Intent();
                setResult(RESULT_CANCELED, intent);
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_facebook);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            weeklyPost = extras.getString("weeklyPost");
        }

        // The SDK is initialised before the CallbackManager and LoginManager are used, and the
        // login callback is registered before checkFacebookLogin can start a login.
        com.facebook.FacebookSdk.sdkInitialize(getApplicationContext());

        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onCancel() {
                Logger.logInfo("error", "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Logger.logInfo("error", "onError");

                showPermissionError();
            }

            @Override
            public void onSuccess(LoginResult result) {
                Logger.logInfo("error", "onSuccess");

                fetchFacebookPages();
            }
        });

        serverApi = new ActivityTracker(this);
        serverApi.runGarbageCollection();

        SharedPreferences user_prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // Brand colours come from preferences; the primary one tints the top bar and the save and
        // connect buttons.
        String primary_color = user_prefs.getString("primary_color", "");
        String secondary_color = user_prefs.getString("secondary_color", "");

        RelativeLayout titleLabel = (RelativeLayout) findViewById(R.id.top_bar);
        titleLabel.setBackgroundColor(Color.parseColor(primary_color));

        ImageView backBtn = (ImageView) findViewById(R.id.back);
        backBtn.setOnClickListener(this);

        pagesList = (ListView) findViewById(R.id.listPages);
        pagesList.setFocusable(false);
        pagesList.setDivider(new ColorDrawable(Color.BLACK));
        pagesList.setDividerHeight(1);

        saveButton = (Button) findViewById(R.id.saveBtn);
        Drawable bgSendButton = saveButton.getBackground();
        // mutate gives this button its own drawable state, so the colour filter tints only this
        // button and not other views sharing the same background resource.
        bgSendButton.mutate();
        bgSendButton.setColorFilter(Color.parseColor(primary_color), PorterDuff.Mode.SRC_ATOP);
        saveButton.setBackgroundDrawable(bgSendButton);

        cancelButton = (Button) findViewById(R.id.cancelBtn);
        Drawable bgCancelButton = cancelButton.getBackground();
        bgCancelButton.mutate();
        // The cancel button is always tinted red, whatever the brand colours are.
        bgCancelButton.setColorFilter(Color.parseColor("#ff0000"), PorterDuff.Mode.SRC_ATOP);
        cancelButton.setBackgroundDrawable(bgCancelButton);

        connectButton = (Button) findViewById(R.id.connectBtn);
        Drawable bgConnectButton = connectButton.getBackground();
        bgConnectButton.mutate();
        bgConnectButton.setColorFilter(Color.parseColor(primary_color), PorterDuff.Mode.SRC_ATOP);
        connectButton.setBackgroundDrawable(bgConnectButton);

        saveButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        connectButton.setOnClickListener(this);

        titleText = (TextView) findViewById(R.id.pagetitle);

        instructionText = (TextView) findViewById(R.id.instructionText);

        // The server load runs only when a network is available and on its own thread, while the
        // permission check below starts at once on the UI thread; both paths end in
        // populatePageList. The loading dialog is cancelable, so the user can close it before the
        // worker does.
        if (serverApi.isNetworkConnected()) {
            loadingDialog = new ProgressDialog(this, ProgressDialog.THEME_TRADITIONAL);
            loadingDialog.setMessage("Please Wait");
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            new Thread(new Runnable() {
                public void run() {
                    loadTokensFromServer();
                }
            }).start();
        }

        checkFacebookLogin();

        // Records a visit to this screen under the stored user and app user ids.
        String user_id = user_prefs.getString("user_id", "");
        String app_user_id = user_prefs.getString("id", "");
        serverApi.trackUserActivity(user_id, app_user_id, "app_general", "Manage Facebook Screen", "");
    }

    /**
     * Sectioned adapter that holds only row labels; checkbox state and ids are read by index from
     * the activity's pages array. Two view types keep header rows and page rows apart.
     */
    class PageListAdapter extends BaseAdapter {
        public ArrayList<String> items = new ArrayList<String>();
        /**
         * Positions of the header rows. Headers and items share one list, so each header's
         * position is the list size just after it is added.
         */
        private TreeSet<Integer> headerPositions = new TreeSet<Integer>();
        private URL pictureUrl = null;
        private Bitmap pictureBitmap = null;

        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        public void addHeader(final String header) {
            items.add(header);
            headerPositions.add(items.size() - 1);
            notifyDataSetChanged();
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
        public int getItemViewType(int position) {
            // Type 1 marks a header row and 0 a page row; getViewTypeCount must stay at 2 to cover
            // both.
            return headerPositions.contains(position) ? 1 : 0;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View selectView, ViewGroup parent) {
            // A new row view is inflated on every call; the view passed in for reuse is replaced
            // rather than reused.
            int type = getItemViewType(position);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            switch (type) {
                case 1:
                    selectView = inflater.inflate(R.layout.list_header, null);
                    TextView headerTxt = (TextView) selectView.findViewById(R.id.headerTitle);
                    headerTxt.setText(items.get(position));
                    break;
                default:
                    selectView = inflater.inflate(R.layout.user_item, null);
                    TextView pageName = (TextView) selectView.findViewById(R.id.nameText);
                    final ImageView vendorprofile = (ImageView) selectView.findViewById(R.id.vendorprofile);
                    CheckBox pageCheck = (CheckBox) selectView.findViewById(R.id.pageCheck);

                    pageCheck.setChecked(true);

                    // Row 1 is the personal page; business pages follow the second header
                    final int index = (position == 1) ? 0 : (position - 2);

                    try {
                        // The box starts checked and is cleared only when the entry's flag is "0";
                        // if the flag cannot be read, the box stays checked.
                        if (pages.getJSONObject(index).getString("selected").equalsIgnoreCase("0"))
                            pageCheck.setChecked(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The listener flips the stored flag instead of copying isChecked, so the flag
                    // and the box must stay in step. Both setChecked calls above run before the
                    // listener is attached, so setting the initial state does not cause a flip.
                    pageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            Logger.logInfo("onCheckedChanged", "index=" + index + " isChecked=" + isChecked);
                            try {
                                Logger.logInfo("before", "" + pages.getJSONObject(index).getString("selected"));
                                if (pages.getJSONObject(index).getString("selected").equalsIgnoreCase("1"))
                                    pages.getJSONObject(index).put("selected", "0");
                                else
                                    pages.getJSONObject(index).put("selected", "1");

                                Logger.logInfo("after", "" + pages.getJSONObject(index).getString("selected"));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    pageName.setText(items.get(position));

                    // Only the profile row, position 1, shows a picture, and it uses the id of
                    // entry 0.
                    if (position == 1) {
                        vendorprofile.setVisibility(View.VISIBLE);

                        try {
                            String pageId = pages.getJSONObject(0).getString("id");
                            vendorprofile.setVisibility(View.VISIBLE);

                            // Public Graph picture endpoint for that id, asking for a large image
                            // served over HTTPS.
                            final String pictureLink = "https://graph.facebook.com/" + pageId + "/picture?type=large&return_ssl_resources=1";
                            Logger.logInfo("pictureurl", pictureLink);

                            // The download runs on its own thread to keep network work off the UI
                            // thread. The decoded bitmap is applied on the UI thread, and nothing
                            // is set when decoding yields null.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        pictureUrl = new URL(pictureLink);
                                    } catch (MalformedURLException e) {
                                        e.printStackTrace();
                                    }

                                    try {
                                        pictureBitmap = BitmapFactory.decodeStream(pictureUrl.openConnection().getInputStream());
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }

                                    if (pictureBitmap != null) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                vendorprofile.setImageBitmap(pictureBitmap);
                                            }
                                        });
                                    }
                                }
                            }).start();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    selectView.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                            }
                        });

                    break;
            }

            return selectView;
        }
    }

    /**
     * Posts the entries to the save endpoint in the background and then reports the reply. Because
     * the class is raw-typed, execute must be given a String array so the cast in doInBackground
     * succeeds; status and message are written in the background step and read afterwards in
     * showResult.
     */
    class SendTokensTask extends AsyncTask {
        String status = "", response = "", message = "";

        @Override
        protected void onPreExecute() {
            Logger.logInfo("error", "PerformanceBackgroundSendTokensToServer");
            // Kept in the activity field so that showResult can close it after the request.
            sendingDialog = new ProgressDialog(ManageFacebook.this, ProgressDialog.THEME_TRADITIONAL);
            sendingDialog.setMessage("Please Wait");
            sendingDialog.setCancelable(true);
            sendingDialog.show();
            super.onPreExecute();
        }

        /**
         * A status of "1" counts as success: it stores "1" as the connection flag, or logs out of
         * Facebook and stores "0" when cancel was pressed, and its OK button finishes with
         * RESULT_OK. Any other status, including the initial value left when the request or
         * parsing failed, shows the message in a dialog that only closes itself, leaving the
         * screen open for another try.
         */
        protected void showResult(String result) {
            if (sendingDialog != null && sendingDialog.isShowing()) {
                sendingDialog.cancel();
            }

            AlertDialog alert;
            if (status.equalsIgnoreCase("1")) {
                SharedPreferences tab_prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor user_prefsEditor = tab_prefs.edit();
                String fbConnect = "1";
                if (cancelRequested) {
                    LoginManager.getInstance().logOut();
                    fbConnect = "0";
                }
                user_prefsEditor.putString("has_fb_account_connect", fbConnect);
                user_prefsEditor.commit();

                alert = new AlertDialog.Builder(ManageFacebook.this).create();
                alert.setTitle("");
                alert.setMessage(message);
                alert.setButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                });
            } else {
                AlertDialog.Builder builder1 = new AlertDialog.Builder(ManageFacebook.this);
                builder1.setMessage(message);
                builder1.setCancelable(true);
                builder1.setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
                alert = builder1.create();
            }
            alert.show();

            serverApi.runGarbageCollection();

            super.onPostExecute(result);
        }

        /**
         * Every entry is sent, checked or not, with its selected flag inside, so the server also
         * receives the unselected pages. The return value is always null; the outcome travels
         * through the status and message fields instead.
         */
        protected String sendTokens(String... data) {
            SharedPreferences tab_prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            DefaultHttpClient httpClient = HttpClientFactory.createClient();
            HttpPost httpPost = new HttpPost(Endpoints.saveTokens);

            try {
                JSONArray selectedArray = new JSONArray();
                for (int i = 0; i < pages.length(); i++) {
                    selectedArray.put(pages.getJSONObject(i));
                }
                String cancel = cancelRequested ? "1" : "0";

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("userId", tab_prefs.getString("user_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", tab_prefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("cancel", cancel));
                nameValuePairs.add(new BasicNameValuePair("tokens", selectedArray.toString()));
                // Fields are encoded as UTF-8 so that page names outside ASCII arrive intact
                // inside the tokens JSON.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

                HttpResponse response = httpClient.execute(httpPost);
                HttpEntity resEntity = response.getEntity();

                this.response = serverApi.readStream(resEntity.getContent()).toString();
                Logger.logInfo("remote detail", this.response);

                try {
                    // A reply that is empty or lacks the status key leaves both status and message
                    // unchanged.
                    if (this.response != null && this.response.length() > 0) {
                        JSONObject jResponse = new JSONObject(this.response);
                        status = jResponse.getString("status");
                        message = jResponse.getString("message");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
            } catch (IOException e2) {
                e2.printStackTrace();
            } catch (JSONException e3) {
                e3.printStackTrace();
            }

            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return sendTokens((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((String) result);
        }
    }
}
