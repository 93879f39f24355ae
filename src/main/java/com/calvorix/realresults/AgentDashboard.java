/*
 * Shows one agent's list as a dashboard: a header row for the agent, then category rows whose
 * provider rows can be expanded or collapsed, in a drag-sortable list with a rotating provider
 * banner above it. Cached details are read from the local database and shown first. When the
 * device is online, a form POST fetches fresh details, which are saved back to the database and
 * followed by image downloads. The raw JSON string in agentJson is the shared source that the
 * dialogs, tasks and click handlers re-parse on demand. Three row lists are derived from it:
 * dataSource holds every row, displayItems holds the rows of expanded categories, and visibleItems
 * is the paged prefix that the adapter binds. Dragging a row reorders dataSource and posts the new
 * order to the server; other screens are opened with request codes that onActivityResult uses to
 * decide whether to reload.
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
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;
import com.calvorix.SallyMcGarr.R;
import com.norlator.CircularImageView.CircularImageView;
import com.norlator.DragListView.DragItemAdapter;
import com.norlator.DragListView.DragListView;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.HttpEntity;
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

/**
 * Also serves as the click listener for the add button, the share and settings icons, and the
 * three share-dialog buttons. Request codes passed to startActivityForResult: 1 list settings, 4
 * agent profile, 5 referral, 6 add provider, 7 provider profile, 8 calculator, 12 agent list, 15
 * Twitter share, 17 listing URL, 18 share list. onActivityResult treats any code above 20 as a
 * Facebook share.
 */
public class AgentDashboard extends Activity implements View.OnClickListener {


    /**
     * Replaced with a new adapter on every refreshListView call, so holding a reference to an
     * older adapter is never useful.
     */
    ProviderListAdapter listAdapter;


    /**
     * Category rows plus the provider rows of expanded categories, in dataSource order. openItem
     * and the drag listener index it with (adapter position - 1), which lines up with visibleItems
     * because visibleItems is always a prefix of it.
     */
    ArrayList<HashMap<String, String>> displayItems = new ArrayList<>();
    /**
     * Prefix of displayItems that the adapter actually binds. Adapter position p ≥ 1 shows
     * visibleItems.get(p - 1), and position 0 is the header. Its size grows 100 rows at a time
     * through loadMoreItems.
     */
    ArrayList<HashMap<String, String>> visibleItems = new ArrayList<>();
    /**
     * Ids of providers whose banner_url is non-empty, in provider order. The field is replaced
     * with a new list rather than mutated, both here and in startBannerRotation, so
     * BannerRotationTask can keep a stable snapshot on the timer thread.
     */
    ArrayList<String> bannerProviderIds = new ArrayList<>();
    /**
     * Every category row followed by all of its provider rows, whether the category is expanded or
     * not. This order is what SaveOrderTask sends to the server. parseCategories, showNoData and
     * the drag handlers replace the whole list on the UI thread.
     */
    ArrayList<HashMap<String, String>> dataSource = new ArrayList<>();
    /**
     * Ids of the categories the user has expanded. Both parsers consult it, so expansion survives
     * a reload of agentJson.
     */
    ArrayList<String> expandedCategoryIds = new ArrayList<>();
    /**
     * Recomputed by refreshListView. The drag-start handler only collapses categories while it is
     * true.
     */
    Boolean dragEnabled = false;
    ActivityTracker tracker;

    /**
     * Taken from the nested status object of agentJson. "1" means usable details, and most click
     * handlers run loadAgentData instead of their action when it is anything else.
     */
    String agentStatus = "";
    /**
     * Shared by every task. Each onPreExecute that shows a dialog overwrites it, and the
     * post-execute steps use isShowing() to learn whether the user cancelled.
     */
    ProgressDialog progressDialog = null;
    /**
     * agentJson is the last details payload loaded, from the database or the server. The flag
     * fields after it hold "1"/"0" strings copied from the first vendor object by
     * applyDashboardData.
     */
    String agentJson, listingUrl = "", showListing = "", showCalculator = "", showRefer = "", owner = "", listEditable = "", listShare = "", businessList = "";
    String disableProviderAdd = "", disableProviderSort = "", agentFullName = "", showName = "", enableAdvertising = "";
    /**
     * providerIndex is a position in agentJson's provider array. It must be set before a
     * ProviderDetailsTask is executed, because that task reads it in doInBackground.
     * bannerIntervalMs is the JSON "speed" value multiplied by 1000.
     */
    int providerIndex = 0, bannerIntervalMs = 5000;
    String agentTitle = "";
    /**
     * Only ever set to true, in applyDashboardData; onCreate resets it to false.
     */
    boolean agentTitleEnabled;
    /**
     * hasLocalData means the cached record had status "1". hasRemoteData means the server just
     * returned status "1", which allows downloadImages to delete cached images whose URL has
     * become empty.
     */
    Boolean hasLocalData = false, hasRemoteData = false;
    RelativeLayout bannerView;
    ImageView bannerImage, logoImage, shareImage, backImage, settingsImage;
    /**
     * Index into bannerProviderIds of the last banner picked. It starts at -1 in onCreate so the
     * first pick is unconstrained.
     */
    int bannerIndex;
    Timer bannerTimer;
    /**
     * Reset by downloadImages. It ensures the first successful banner download starts the rotation
     * only once per download pass.
     */
    Boolean bannerReady = false;
    /**
     * Stops parseCategories from starting a second parse while one is in progress.
     */
    boolean categoriesParsing;
    /**
     * Header row height in pixels, recomputed 500 ms after each header bind.
     */
    int rowHeight;
    FloatingActionButton addFab;
    /**
     * Receives every activity result first, so the Facebook SDK can complete its share flow.
     */
    CallbackManager facebookManager;

    /**
     * Built once in onCreate; its three buttons send their clicks to onClick.
     */
    Dialog shareDialog;
    DragListView providerList;
    TextView shareTitleText, shareSubtitleText;
    CircularImageView shareProfileImage;
    ImageView shareOfficeLogo;
    Button facebookButton, twitterButton, dismissButton;


    /**
     * Reads the cached details for the agent_id/list_id/user_id held in preferences on a worker
     * thread. With status "1" it fills the dashboard and starts the banner; otherwise it shows the
     * empty state. Finally it checks connectivity on the UI thread and hands the result to
     * onLocalLoaded, which may start RemoteRefreshTask. Many click handlers call this as a retry
     * whenever agentStatus is not "1".
     */
    public void loadAgentData() {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                ResultsDatabase db = ResultsDatabase.getInstance();
                // Missing preference keys fall back to "", so a fresh install looks up an empty
                // agent id.
                agentJson = db.fetchAgentDetails(myPrefs.getString("agent_id", ""), Endpoints.appId, myPrefs.getString("list_id", ""), myPrefs.getString("user_id", ""));

                Logger.logInfo("db message: ", "local agent detail " + agentJson);
                try {
                    if (agentJson != null && agentJson.length() > 0) {
                        final JSONObject json = new JSONObject(agentJson);
                        // The "status" value is itself a JSON object. getString returns its text,
                        // which is parsed a second time to read the inner "status" code.
                        JSONObject jsonStatus = new JSONObject(json.getString("status"));
                        agentStatus = jsonStatus.getString("status");

                        if (agentStatus.equalsIgnoreCase("1")) {
                            hasLocalData = true;
                            hasRemoteData = false;

                            // applyDashboardData touches views and starts timers, so it is posted
                            // to the UI thread. startBannerRotation runs after it so it can read
                            // the enableAdvertising flag that applyDashboardData sets.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    applyDashboardData();
                                    startBannerRotation();
                                }
                            });

                            loadBannerIds();
                            Logger.logInfo("triggerBanner", "local data is not empty");
                        } else {
                            hasLocalData = false;
                            hasRemoteData = false;

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    showNoData();
                                }
                            });
                        }

                    } else {
                        // A null or empty cache result is treated the same as a non-"1" status: no
                        // local data and the empty screen.
                        hasLocalData = false;
                        hasRemoteData = false;

                        runOnUiThread(new Runnable() {
                            public void run() {
                                showNoData();
                            }
                        });
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                tracker.runGarbageCollection();

                // Runs on the UI thread because onLocalLoaded may call AsyncTask.execute. With
                // usable local data only isNetworkConnected is asked; otherwise isOnlineOrAlert is
                // used.
                runOnUiThread(new Runnable() {
                    public void run() {
                        Boolean linkStatus = true;

                        if (agentStatus.equalsIgnoreCase("1")) {
                            linkStatus = tracker.isNetworkConnected();
                        } else {
                            linkStatus = tracker.isOnlineOrAlert();
                        }

                        onLocalLoaded(linkStatus);
                    }
                });
            }


        });

        thread.start();
    }

    /**
     * Fetches fresh details from Endpoints.viewVendorDetails. The HTTP work and parsing happen off
     * the UI thread. onRemoteResult then branches on agentStatus and errorCode: it saves and
     * applies the data, falls back to the cache, switches to an office account, clears the agent,
     * or shows a generic error.
     */
    class RemoteRefreshTask extends AsyncTask {

        /**
         * Filled only when the server answers with status "0". They stay "" after a network or
         * parse failure, which sends onRemoteResult to its generic error branch.
         */
        String errorCode = "", message = "", officeVendorId = "", listId = "", officeAccountType = "", officeOfficeId ="";


        /**
         * Builds the POST form from preferences and the database, then stores the response in the
         * activity's agentJson and agentStatus. The return value is always null; results reach
         * onRemoteResult only through those shared fields and this task's own fields.
         */
        protected String fetchRemote(String... urls) {

            SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient client = HttpClientFactory.createClient();
            HttpPost httpPost = new HttpPost(Endpoints.viewVendorDetails);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<>(2);
                ResultsDatabase db = ResultsDatabase.getInstance();
                // The last-update date is only logged here. hideIds travels to the server as
                // hide_id_str.
                String lastUpdateRemote = db.getLastDashboardDate(myPrefs.getString("agent_id", ""), myPrefs.getString("list_id", ""));
                String hideIds = db.fetchDashboardHiddenIds(myPrefs.getString("agent_id", ""), myPrefs.getString("list_id", ""));

                Logger.logInfo("error", "last_update_remote=" + lastUpdateRemote + ", hide_ids=" + hideIds);

                // user_id is included only when it is non-empty and not "0".
                if (myPrefs.getString("user_id", "") != null && myPrefs.getString("user_id", "").length() != 0 && !myPrefs.getString("user_id", "").equalsIgnoreCase("0")) {
                    nameValuePairs.add(new BasicNameValuePair("user_id", myPrefs.getString("user_id", "")));
                }
                nameValuePairs.add(new BasicNameValuePair("vendor_id", myPrefs.getString("agent_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", myPrefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                // The date parameter is posted as an empty string.
                nameValuePairs.add(new BasicNameValuePair("date", ""));
                nameValuePairs.add(new BasicNameValuePair("hide_id_str", hideIds));
                nameValuePairs.add(new BasicNameValuePair("list_id", myPrefs.getString("list_id", "")));

                Logger.logInfo("nameValuePairs", "" + nameValuePairs);
                // Encodes the pairs as an application/x-www-form-urlencoded body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                HttpResponse response = client.execute(httpPost);
                HttpEntity resEntity = response.getEntity();

                // The response body replaces agentJson straight away, even before it is parsed.
                // agentStatus is cleared so that an unparsable reply leaves no stale "1" behind.
                agentJson = tracker.readStream(resEntity.getContent()).toString();
                agentStatus = "";
                Logger.logInfo("remote agent detail", agentJson);

                try {
                    if (agentJson != null && agentJson.length() > 0) {
                        JSONObject json = new JSONObject(agentJson);
                        JSONObject jsonStatus = new JSONObject(json.getString("status"));
                        agentStatus = jsonStatus.getString("status");

                        // Status "0" carries an error code and message. It also carries the office
                        // account fields that the code-"1" branch of onRemoteResult writes into
                        // preferences.
                        if (agentStatus.equalsIgnoreCase("0")) {
                            errorCode = json.getString("code");
                            message = json.getString("message");

                            officeVendorId = json.getString("office_vendor_id");
                            officeAccountType = json.getString("office_account_type");
                            officeOfficeId = json.getString("office_office_id");
                            listId = json.getString("list_id");

                        } else if (agentStatus.equalsIgnoreCase("1")) {

                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread after fetchRemote. Branches: status "1" persists, applies and
         * downloads the fresh data. Code "2" reloads the cached copy if one exists. Code "1" moves
         * to the office account the server named. Code "3" clears the selected agent. Anything
         * else, including an empty code after a network failure, shows a retry message. Afterwards
         * it always dismisses the progress dialog if it is showing.
         */
        protected void onRemoteResult(String result) {
            if (agentStatus.equalsIgnoreCase("1")) {

                // save the remote data to the local database
                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        ResultsDatabase db = ResultsDatabase.getInstance();
                        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        // The save runs on its own thread, so applyDashboardData and
                        // downloadImages below proceed without waiting for the database write.
                        Boolean dataSaved = db.saveAgentDetail(agentJson, Endpoints.appId, myPrefs.getString("user_id", ""));
                        Logger.logInfo("db message: ", "update local agent detail success=" + dataSaved);
                        db.init(AgentDashboard.this);
                    }


                });

                thread.start();

                // Set before downloadImages so that pass may delete cached provider images whose
                // URL is now empty.
                hasRemoteData = true;
                applyDashboardData();
                downloadImages();

            } else if (errorCode.equalsIgnoreCase("2")) {

                // fetchRemote overwrote agentJson and agentStatus with the error reply. With a
                // cache available, both are restored from the database before downloading images
                // from the cached record. Without a cache, nothing is restored and no dialog is
                // shown.
                if (hasLocalData) {
                    agentStatus = "1";

                    SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    ResultsDatabase db = ResultsDatabase.getInstance();
                    agentJson = db.fetchAgentDetails(myPrefs.getString("agent_id", ""), Endpoints.appId, myPrefs.getString("list_id", ""), myPrefs.getString("user_id", ""));
                    Logger.logInfo("db message: ", "local agent detail " + agentJson);
                    downloadImages();
                }
            } else if (errorCode.equalsIgnoreCase("1")) {
                // switch to the office account returned by the server

                AlertDialog.Builder builder = new AlertDialog.Builder(AgentDashboard.this);
                // The dialog cannot be dismissed without OK, so the account switch below always
                // happens once it is shown.
                builder.setMessage(this.message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();

                        // The office ids replace the agent selection. commit() writes
                        // synchronously, so the loadAgentData call below already reads the
                        // office's cached record and ids.
                        myPrefsEditor.putString("agent_id", officeVendorId);
                        myPrefsEditor.putString("agent_office_id", officeOfficeId);
                        myPrefsEditor.putString("agent_account_type", officeAccountType);
                        myPrefsEditor.putString("list_id", listId);

                        myPrefsEditor.commit();

                        onDataChanged();

                        loadAgentData(); // reload local data and try remote refresh

                    }


                });

                AlertDialog alert11 = builder.create();
                alert11.show();

            } else if (errorCode.equalsIgnoreCase("3")) {
                // clear the selected agent

                AlertDialog.Builder builder = new AlertDialog.Builder(AgentDashboard.this);
                builder.setMessage(this.message);
                builder.setCancelable(false);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();

                        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();

                        // Clears the selection to empty strings so later lookups find no cached
                        // record.
                        myPrefsEditor.putString("agent_id", "");
                        myPrefsEditor.putString("agent_office_id", "");
                        myPrefsEditor.putString("agent_account_type", "");
                        myPrefsEditor.putString("list_id", "");

                        myPrefsEditor.commit();

                        // When embedded in the clientlinkt app, the caller is told something
                        // changed and this screen finishes. Otherwise, OfficeDashboard is opened
                        // only when Endpoints.defaultEnabled is set, and this activity stays in
                        // the back stack.
                        if (myPrefs.getString("is_clientlinkt_app", "").equalsIgnoreCase("1")) {
                            Intent i = new Intent();
                            i.putExtra("edited", "1");
                            setResult(RESULT_OK, i);
                            finish();
                        } else {
                            if (Endpoints.defaultEnabled) {
                                Intent intent = new Intent(AgentDashboard.this, OfficeDashboard.class);
                                startActivity(intent);
                            }
                        }

                    }

                });

                AlertDialog alert11 = builder.create();
                alert11.show();

            } else {
                // show error alert dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(AgentDashboard.this);
                // Generic failure, including timeouts and unparsable replies, since errorCode is
                // still "" in those cases.
                builder.setMessage("Can't get business data, please try again.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }


                });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }

            tracker.runGarbageCollection();

            // The dialog exists only when onPreExecute created it, which happens when there was no
            // local data.
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.dismiss();


            // The base AsyncTask implementation does nothing, so this call has no effect on the
            // flow.
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[0]) passes that String array itself as the varargs array, so the
            // cast to String[] succeeds.
            return fetchRemote((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onRemoteResult((String) result);

        }


        @Override
        protected void onPreExecute() {

            // With cached data already on screen the refresh runs silently; the blocking dialog
            // appears only on a cold start.
            if (!hasLocalData) {
                progressDialog = new ProgressDialog(AgentDashboard.this, ProgressDialog.THEME_TRADITIONAL);
                progressDialog.setMessage("Please Wait");
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
            super.onPreExecute();
        }

    }


    /**
     * A true status starts the server refresh. A false status with no cache shows the empty
     * screen. A false status with a cache leaves the cached dashboard in place.
     */
    public void onLocalLoaded(Boolean status) {
        if (status)
            new RemoteRefreshTask().execute(new String[0]);
        else if (!hasLocalData)
            showNoData();
    }


    /**
     * Sets the header button row's side margins to 10 dp each, and the title's margins to 10 dp
     * left and right and 30 dp top. With a display density of 2.0 that is 20 px and 60 px. The
     * title's params object is changed in place without setLayoutParams, so the change shows on
     * the next layout pass.
     */
    public void layoutHeader(TextView title, LinearLayout button) {
        int buttonMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        buttonMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int titleMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());

        RelativeLayout.LayoutParams buttonLayout = (RelativeLayout.LayoutParams) button.getLayoutParams();
        buttonLayout.leftMargin = buttonMarginPx;
        buttonLayout.rightMargin = titleMarginPx;
        button.setLayoutParams(buttonLayout);

        int titleMarginVertical = 0;

        android.view.ViewGroup.MarginLayoutParams layoutParams = (android.view.ViewGroup.MarginLayoutParams) title
                .getLayoutParams();

        titleMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        int titleMarginPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        titleMarginVertical = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
        layoutParams.setMargins(titleMarginPx, titleMarginVertical, titleMarginPx2, 0);

    }

    /**
     * Sizes a button in the compact header's bottom row at 40 dp high. Fill mode "1" gives a fixed
     * 150 dp width with weight 0 for a button that stands alone. Any other value gives width 0
     * with weight 0.1, so two such buttons split the row equally. In that shared mode the listing
     * and calculator buttons are also shifted 30 dp right.
     */
    public void layoutBottomButton(Button button, String fillToParent) {

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int width0 = 0, width2 = 0;
        float buttonWeight;

        if (fillToParent.equalsIgnoreCase("1")) {
            width2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            buttonWeight = 0.0f;

        } else {
            buttonWeight = 0.1f;

            if (button.getId() == R.id.listingBtn || button.getId() == R.id.calculatorBtn) {
                // shift to right
                width0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());

            }
        }

        // Width 0 with a positive weight lets LinearLayout hand out the free space by weight. The
        // fixed-width case uses weight 0 so the 150 dp is kept.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width2, height);
        params.weight = buttonWeight;
        params.setMargins(width0, 0, 0, 0);

        button.setLayoutParams(params);

    }

    /**
     * Same sizing rules as layoutBottomButton, for the full header's top button row. Here only the
     * refer button gets a left margin, of 50 dp, in the shared mode.
     */
    public void layoutTopButton(Button button, String fillToParent) {

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
        int width0 = 0, width2 = 0;
        float buttonWeight;

        if (fillToParent.equalsIgnoreCase("1")) {
            width2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
            buttonWeight = 0.0f;

        } else {
            buttonWeight = 0.1f;

            if (button.getId() == R.id.referBtn) {
                width0 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
            }
        }

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width2, height);
        params.weight = buttonWeight;
        params.setMargins(width0, 0, 0, 0);

        button.setLayoutParams(params);

    }

    /**
     * Rebuilds dataSource from a details string on a worker thread. Each category row is followed
     * by all of its providers, expanded or not. The provider array is read in slices: category i
     * covers indices [offset, offset + count), where offset is the sum of the earlier counts. For
     * example, categories A with count 2 and B with count 3 read providers 0–1 and 2–4. A provider
     * in a category's slice whose subcategory_id does not match that category is skipped.
     */
    public void parseCategories(String agentDetail) {

        Thread thread = new Thread(new Runnable() {
            public void run() {
                // A second call made while a parse is running does nothing, so it does not refresh
                // dataSource.
                if (!categoriesParsing) {
                    categoriesParsing = true;

                    // The rows are built in a new list that replaces dataSource on the UI thread,
                    // so a reparse never appends a second copy of the rows and the UI thread never
                    // reads a list that is being refilled.
                    final ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();


                    try {
                        if (agentDetail != null && agentDetail.length() > 0) {

                            JSONObject json = new JSONObject(agentDetail);
                            JSONArray jsonArray = json.getJSONArray("category");

                            Logger.logInfo("editCategoryIds", "" + expandedCategoryIds);
                            int numberOfChildren = 0;

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jObj = jsonArray.getJSONObject(i);
                                String id = jObj.getString("id");
                                String category_name = jObj.getString("category_name");
                                String count = jObj.getString("count");
                                String showProviders = "0";

                                // Expanded state is carried into the new rows from
                                // expandedCategoryIds.
                                if (expandedCategoryIds.contains(id))
                                    showProviders = "1";

                                HashMap<String, String> categoryFields = new HashMap<String, String>();

                                categoryFields.put("is_category", "1");
                                categoryFields.put("category_id", id);
                                categoryFields.put("category_name", category_name);
                                categoryFields.put("count", count);
                                categoryFields.put("show_providers", showProviders);

                                rows.add(categoryFields);

                                JSONArray providers = json.getJSONArray("provider");

                                // Integer.parseInt of count throws NumberFormatException on a
                                // non-numeric value. That exception is not a JSONException, so the
                                // catch below does not handle it.
                                for (int j = numberOfChildren; j < Integer.parseInt(count) + numberOfChildren; j++) {
                                    JSONObject pObj = providers.getJSONObject(j);

                                    if (pObj.getString("subcategory_id").equalsIgnoreCase(id)) {
                                        String pid = pObj.getString("id");
                                        String pname = pObj.getString("name");
                                        String listNameOn = pObj.getString("list_name_on");
                                        String pcompany = pObj.getString("company");
                                        String subcategory = pObj.getString("subcategory");
                                        String ad = pObj.getString("ad");

                                        HashMap<String, String> providerFields = new HashMap<String, String>();

                                        providerFields.put("is_category", "0");
                                        providerFields.put("id", pid);
                                        providerFields.put("name", pname);
                                        providerFields.put("list_name_on", listNameOn);
                                        providerFields.put("company", pcompany);
                                        providerFields.put("category_id", id);
                                        providerFields.put("subcategory", subcategory);
                                        providerFields.put("ad", ad);

                                        rows.add(providerFields);
                                    }

                                }
                                // The offset moves on by the full count even when rows were
                                // skipped, so the next category still starts at its own slice.
                                numberOfChildren += Integer.parseInt(count);
                            }

                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // If a JSONException stopped the loop partway, the rows parsed so far still
                    // replace dataSource.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            dataSource = rows;
                        }
                    });

                    // Cleared as soon as the swap is posted, which can be before the UI thread has
                    // run it.
                    categoriesParsing = false;

                    Logger.logInfo("visibleListOfItems", "count=" + visibleItems.size());
                    Logger.logInfo("showListOfItems", "count=" + displayItems.size());
                    Logger.logInfo("dataSource", "count=" + dataSource.size());
                }
            }
        });

        thread.start();
    }

    /**
     * Downloads every image the dashboard uses, from the current agentJson, on a worker thread.
     * For each vendor it fetches the profile picture, list image, background and office logo. For
     * providers it fetches logos and banners, then profile pictures; category images come last.
     * Downloads happen only if the device was online at the start. On the UI thread it calls
     * onDataChanged after the vendor images, restarts the banner after the first banner and again
     * after all banners, and refreshes the list at the end.
     */
    public void downloadImages() {
        bannerReady = false;

        Thread thread = new Thread(new Runnable() {
            public void run() {
                SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                // Connectivity is sampled once for the whole pass.
                Boolean isOnline = tracker.isNetworkConnected();

                try {
                    if (agentJson != null && agentJson.length() > 0) {
                        JSONObject json = new JSONObject(agentJson);

                        // Error payloads have no image data, so nothing is fetched for status "0".
                        if (agentStatus.equalsIgnoreCase("0")) {

                        } else if (agentStatus.equalsIgnoreCase("1")) {

                            // download agent profile image
                            JSONArray vendor_array = json.getJSONArray("vendor");

                            // Each vendor entry's id names its profile and background images;
                            // list_id and office_id name the list image and office logo.
                            for (int i = 0; i < vendor_array.length(); i++) {
                                JSONObject jObj = vendor_array.getJSONObject(i);

                                // download agent profile
                                String vendor_id = jObj.getString("id");
                                String picture_md5 = jObj.getString("picturemd5");
                                String picture = jObj.getString("pictureurl");

                                if (isOnline) {
                                    new ImageStore(getApplicationContext(), picture_md5, picture, vendor_id);
                                }

                                // download agent logo
                                String listId = jObj.getString("list_id");
                                String listMd5 = jObj.getString("list_image_md5");
                                String listUrl = jObj.getString("list_image_url");

                                if (isOnline) {
                                    new ImageStore().downloadListImage(getApplicationContext(), listMd5, listUrl, listId);
                                }

                                // download agent background
                                String bgMd5 = jObj.getString("bgpicture_md5");
                                String bgUrl = jObj.getString("bg_pictureurl");

                                if (isOnline) {
                                    new ImageStore().downloadBackgroundImage(getApplicationContext(), bgMd5, bgUrl, vendor_id);
                                }

                                // download agent office logo
                                String officeId = jObj.getString("office_id");
                                String officeMd5 = jObj.getString("office_picture_md5");
                                String officeUrl = jObj.getString("office_pictureurl");

                                if (isOnline) {
                                    new ImageStore().downloadOfficeImage(getApplicationContext(), officeMd5, officeUrl, officeId);
                                }
                            }

                            runOnUiThread(new Runnable() {
                                public void run() {
                                    onDataChanged();
                                }
                            });

                            // download provider logos and banners

                            JSONArray providers = json.getJSONArray("provider");

                            // Provider logos and banners come first so the banner rotation can
                            // start before the slower profile downloads.
                            for (int i = 0; i < providers.length(); i++) {
                                JSONObject jObj = providers.getJSONObject(i);
                                String providerId = jObj.getString("id");
                                String logoUrl = jObj.getString("logo_url");
                                String timestamp = jObj.getString("timestamp");

                                // A non-empty URL is downloaded. An empty URL removes the cached
                                // file, but only when the data came from the server, so an older
                                // cached payload cannot delete current images.
                                if (logoUrl.length() > 0) {
                                    if (isOnline) {
                                        new ImageStore().downloadProviderLogo(getApplicationContext(), timestamp, logoUrl, providerId);
                                    }
                                } else if (hasRemoteData) {
                                    // remove the stale cached file
                                    String filename = "provider_id" + providerId + "logo.png";
                                    // Cached provider images live in app-private storage under
                                    // "provider_id" + id + a suffix. The same name pattern is used
                                    // when banners are shown.
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }

                                String bannerUrl = jObj.getString("banner_url");

                                // Banners are kept or removed in the same way as logos.
                                if (bannerUrl.length() > 0) {
                                    if (isOnline) {
                                        new ImageStore().downloadProviderBanner(getApplicationContext(), timestamp, bannerUrl, providerId);
                                        // Only the first banner of the pass starts the rotation
                                        // early. The flag is reset at the top of downloadImages.
                                        if (!bannerReady) {
                                            bannerReady = true;

                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    loadBannerIds();

                                                    Logger.logInfo("triggerBanner", "the first banner image is downloaded");
                                                    startBannerRotation();

                                                }
                                            });
                                        }
                                    }
                                } else if (hasRemoteData) {
                                    // remove the stale cached file
                                    String filename = "provider_id" + providerId + "banner.png";
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }

                            // Restarts the rotation once all banners are processed so it includes
                            // every downloaded file. startBannerRotation cancels the previous
                            // timer, so two timers never run.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    bannerReady = true;
                                    loadBannerIds();
                                    Logger.logInfo("triggerBanner", "all banner image is downloaded");
                                    startBannerRotation();
                                }
                            });

                            // download profile images
                            for (int i = 0; i < providers.length(); i++) {
                                // The second pass over providers fetches profile pictures, after
                                // the banners have started rotating.
                                JSONObject jObj = providers.getJSONObject(i);
                                String providerId = jObj.getString("id");
                                String profileUrl = jObj.getString("profile_url");
                                String timestamp = jObj.getString("timestamp");

                                // Same rule as logos and banners: download when a URL exists, and
                                // delete the cached file only when the data came from the server.
                                if (profileUrl.length() > 0) {
                                    if (isOnline) {
                                        new ImageStore().downloadProviderProfile(getApplicationContext(), timestamp, profileUrl, providerId);
                                    }
                                } else if (hasRemoteData) {
                                    // remove the stale cached file
                                    String filename = "provider_id" + providerId + "profile.png";
                                    File file = getFileStreamPath(filename);
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }

                            // download category images
                            JSONArray categories = json.getJSONArray("category");

                            // Category images are downloaded whenever the device is online; no
                            // cached file is deleted here.
                            for (int i = 0; i < categories.length(); i++) {
                                JSONObject jObj = categories.getJSONObject(i);
                                String categoryId = jObj.getString("id");
                                String url = jObj.getString("category_image");
                                String timestamp = jObj.getString("timestamp");

                                if (isOnline) {
                                    new ImageStore().downloadCategoryImage(getApplicationContext(), timestamp, categoryId, url);
                                }

                            }
                        }
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                tracker.runGarbageCollection();

                // Rebinds all rows so images saved during this pass appear.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // update UI
                        refreshListView();

                    }
                });
            }


        });

        thread.start();
    }


    /**
     * Empty. It is called on the UI thread after image downloads, account switches, dashboard
     * updates, activity-result reloads and creation, so any code added here runs at each of those
     * points.
     */
    public void onDataChanged() {
    }

    /**
     * refreshListView installs a new LinearLayoutManager. Saving the old manager's state first and
     * restoring it onto the new one keeps the scroll position across the rebuild.
     */
    public void refreshListKeepScroll() {
        Parcelable state = providerList.getRecyclerView().getLayoutManager().onSaveInstanceState();
        refreshListView();
        providerList.getRecyclerView().getLayoutManager().onRestoreInstanceState(state);
    }

    /**
     * Rebuilds the adapter's item list from visibleItems. Item 0 is the header. Each visible row i
     * gets id i + 1, so three visible rows give ids 0, 1, 2, 3. If there are no visible rows, an
     * owner gets one placeholder item with id 1. The list also gets a new layout manager and
     * adapter, and drag permission is recomputed.
     */
    public void refreshListView() {
        Logger.logInfo("start refresh listview", "start");
        ArrayList<Pair<Long, String>> items = new ArrayList<Pair<Long, String>>();
        // Header item; its id 0 keeps the header stable as rows change.
        items.add(new Pair<Long, String>((long) 0, "0"));

        // Non-owners with no rows see only the header. Owners also see the "no list" placeholder
        // row.
        if (visibleItems.size() == 0) {

            if (owner.equalsIgnoreCase("1"))
                items.add(new Pair<Long, String>((long) 1, "1"));

        } else {

            for (int i = 0; i < visibleItems.size(); i++) {
                // The second value is a label built from the row index (row 2 gives "21"). Adapter
                // identity comes from the first value, through getItemId.
                items.add(new Pair<Long, String>((long) (i + 1), "" + i + "1"));
            }

        }

        providerList.setLayoutManager(new LinearLayoutManager(this));

        // A large view cache and a 1000-view pool for view type 0, the only type used, keep
        // rebinding cheap when the list is rebuilt often.
        providerList.getRecyclerView().setItemViewCacheSize(100);
        providerList.getRecyclerView().setDrawingCacheEnabled(true);

        providerList.getRecyclerView().getRecycledViewPool().setMaxRecycledViews(0, 1000);
        providerList.getRecyclerView().setNestedScrollingEnabled(false);

        // The grab handle is the header container id, and dragOnLongPress is true, so a long press
        // starts a drag.
        listAdapter = new ProviderListAdapter(items, R.layout.provider_cell, R.id.topVendorSubRelative, true);
        providerList.setAdapter(listAdapter, false);

        // A null custom drag item means the library's default drag view is used.
        providerList.setCustomDragItem(null);


        Logger.logInfo("end refresh listview", "end");

        dragEnabled = false;

        // Sorting is allowed for an owner or on an editable list, unless the preference
        // account_type is "client" or "agent" and disable_provider_sort is "1". For example, an
        // owner with account_type "client" and the flag "1" cannot drag, while any other account
        // type can drag whatever the flag.
        if (owner.equalsIgnoreCase("1") || listEditable.equalsIgnoreCase("1")) {
            SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            if (!(myPrefs.getString("account_type", "").equalsIgnoreCase("client") || myPrefs.getString("account_type", "").equalsIgnoreCase("agent")) || !disableProviderSort.equalsIgnoreCase("1")) {
                dragEnabled = true;
            }


        }

        providerList.setDragEnabled(dragEnabled);
        // Stops rows being dropped above item 0, so the header stays first.
        providerList.setCanNotDragAboveTopItem(true);
    }


    /**
     * Reads the first vendor object and opens either the referral screen (mode "1", request 5) or
     * the agent profile (any other mode, request 4). A progress dialog is shown in between, and
     * cancelling it stops the screen from opening.
     */
    class AgentDetailsTask extends AsyncTask {
        String vendorId = "", officeId = "", fullName = "", company = "", categoryName = "", giveReward = "", reward = "", programType = "", isPro = "", primaryPhone = "", website = "", email = "", description = "", accountType = "";
        String shareSms = "", shareEmail = "", address = "", city = "", state = "", country = "", zip = "", location = "", title = "";
        String latitude = "", longitude = "", showMap = "", showAddress = "", mode = "", shareFacebook = "", shareTwitter = "", profileLink = "";
        String listId = "", secondaryPhone = "", showRefer = "", businessList = "", showName = "";

        public AgentDetailsTask(String mode) {
            this.mode = mode;
        }

        /**
         * Fields are filled in order. A JSONException leaves every field after the missing key at
         * "", and the screen still opens with those empty extras.
         */
        protected String fetchDetails(String... urls) {

            try {
                JSONObject json = new JSONObject(agentJson);
                JSONArray vendor_array = json.getJSONArray("vendor");
                JSONObject jObj = vendor_array.getJSONObject(0);

                vendorId = jObj.getString("id");
                officeId = jObj.getString("office_id");
                listId = jObj.getString("list_id");
                showRefer = jObj.getString("show_refer");
                businessList = jObj.getString("business_list");
                secondaryPhone = jObj.getString("secondary_phone");

                title = jObj.getString("title");
                fullName = jObj.getString("fullname");
                company = jObj.getString("Company");
                categoryName = jObj.getString("category_name");
                giveReward = jObj.getString("give_reward");
                reward = jObj.getString("reward");
                programType = jObj.getString("program_type");
                isPro = jObj.getString("isPro");
                primaryPhone = jObj.getString("primary_phone");
                website = jObj.getString("Website");
                email = jObj.getString("email");
                description = jObj.getString("description");
                accountType = jObj.getString("account_type");
                shareSms = jObj.getString("share_agent_sms");
                shareEmail = jObj.getString("share_agent_email");
                showMap = jObj.getString("show_map");
                showAddress = jObj.getString("show_address");
                shareFacebook = jObj.getString("share_agent_facebook");
                shareTwitter = jObj.getString("share_agent_twitter");
                profileLink = jObj.getString("agent_profile_link");
                showName = jObj.getString("show_name");

                address = jObj.getString("Address");
                city = jObj.getString("City");
                state = jObj.getString("State");
                country = jObj.getString("Country");
                zip = jObj.getString("zip");
                latitude = jObj.getString("latitude");
                longitude = jObj.getString("longitude");

                // Joins the non-empty parts of address, city, state, country and zip with ", ".
                // For example, address "1 Main" and state "CA" with everything else empty give "1
                // Main, CA, ", and the trim below turns that into "1 Main, CA". When the zip is
                // present it ends the string, so nothing needs trimming.
                if (address.length() > 0)
                    location = address + ", ";

                if (city.length() > 0)
                    location += city + ", ";

                if (state.length() > 0)
                    location += state + ", ";

                if (country.length() > 0)
                    location += country + ", ";

                if (zip.length() > 0)
                    location += zip;

                // The length check keeps substring in range for a string of two characters or
                // fewer.
                if (location.length() > 2 && location.substring(location.length() - 2, location.length()).equalsIgnoreCase(", ")) {
                    location = location.substring(0, location.length() - 2);
                }

            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the UI thread. The screen opens only while the dialog is still showing, so a
         * user who cancelled the wait sees nothing open.
         */
        protected void openScreen(String response) {
            if (progressDialog != null && progressDialog.isShowing()) {

                Intent intent = null;

                // Mode "1" sends only the fields the referral form uses.
                if (mode.equalsIgnoreCase("1")) {
                    intent = new Intent(AgentDashboard.this, SubmitReferals.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("id", vendorId);
                    intent.putExtra("list_id", listId);
                    intent.putExtra("company", company);
                    intent.putExtra("show_name", showName);
                    intent.putExtra("fullname", fullName);
                    intent.putExtra("category", categoryName);
                    intent.putExtra("givereward", giveReward);
                    intent.putExtra("getreward", reward);
                    intent.putExtra("programtype", programType);
                    intent.putExtra("isPro", isPro);
                    intent.putExtra("location", location);
                    startActivityForResult(intent, 5);


                } else {
                    intent = new Intent(AgentDashboard.this, AgentProfile.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("id", vendorId);
                    intent.putExtra("office_id", officeId);
                    intent.putExtra("list_id", listId);
                    intent.putExtra("show_refer", showRefer);
                    intent.putExtra("show_name", showName);
                    intent.putExtra("business_list", businessList);
                    intent.putExtra("secondary_phone", secondaryPhone);
                    intent.putExtra("share_agent_sms", shareSms);
                    intent.putExtra("share_agent_email", shareEmail);
                    intent.putExtra("account_type", accountType);
                    intent.putExtra("company", company);
                    intent.putExtra("fullname", fullName);
                    intent.putExtra("category", categoryName);
                    intent.putExtra("givereward", giveReward);
                    intent.putExtra("getreward", reward);
                    intent.putExtra("programtype", programType);
                    intent.putExtra("isPro", isPro);
                    intent.putExtra("location", location);
                    intent.putExtra("phone", primaryPhone);
                    intent.putExtra("website", website);
                    intent.putExtra("email", email);
                    intent.putExtra("latitude", latitude);
                    intent.putExtra("longitude", longitude);

                    // agent_title is sent only when titles are enabled and the vendor has one;
                    // otherwise an empty string is sent.
                    if (agentTitleEnabled && title.length() > 0)
                        intent.putExtra("agent_title", title);
                    else
                        intent.putExtra("agent_title", "");

                    intent.putExtra("description", description);
                    intent.putExtra("agentProfile", true);
                    intent.putExtra("selected", true);
                    intent.putExtra("show_map", showMap);
                    intent.putExtra("show_address", showAddress);
                    intent.putExtra("share_agent_facebook", shareFacebook);
                    intent.putExtra("share_agent_twitter", shareTwitter);
                    intent.putExtra("agent_profile_link", profileLink);

                    startActivityForResult(intent, 4);
                }
            }


            // Called even when the dialog was already cancelled, since onPreExecute always created
            // one.
            progressDialog.dismiss();

            super.onPostExecute(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetails((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            openScreen((String) response);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AgentDashboard.this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();

            super.onPreExecute();
        }

    }

    /**
     * Runs on the Timer thread at the interval set by startBannerRotation. Each tick draws random
     * ids, avoiding the one shown last, until it finds one with a cached banner file or has made
     * as many draws as there are ids. It then posts a UI update that shows that banner and makes a
     * tap on it open the matching provider.
     */
    class BannerRotationTask extends TimerTask {
        @Override
        public void run() {
            Boolean bannerShown = false;
            // A local snapshot. The field is only ever replaced, not mutated, so this list stays
            // consistent for the whole tick.
            ArrayList<String> ids = bannerProviderIds;

            if (ids.size() > 0) {
                int retryCount = 0;

                // Draws are random, so with three ids the three attempts may repeat an id. A tick
                // can then end with nothing new shown even though some file exists.
                while (!bannerShown && retryCount < ids.size()) {
                    Random random = new Random();
                    int index = random.nextInt(ids.size());

                    // avoid showing the same banner twice in a row
                    if (ids.size() > 1) {
                        // With more than one id, it redraws until the index differs from the last
                        // one. For example, with two ids and last index 0, it loops until it draws
                        // 1.
                        while (bannerIndex == index) {
                            index = random.nextInt(ids.size());
                        }
                    }

                    // The index is remembered even when its file is missing, so the next draw
                    // avoids it as well.
                    bannerIndex = index;
                    final String bannerId = ids.get(bannerIndex);

                    SharedPreferences myPrefs2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                    final String filename = "provider_id" + bannerId + "banner.png";

                    // Only banners already downloaded to app-private storage can be shown.
                    File file = getFileStreamPath(filename);
                    if (file.exists()) {
                        bannerShown = true;

                        // View changes must happen on the UI thread, so the bitmap load and the
                        // listener are posted there.
                        runOnUiThread(new Runnable() {
                            public void run() {

                                // show banner
                                Bitmap bitmap = new ImageStore().loadStoredImage(AgentDashboard.this, filename);
                                bannerImage.setImageBitmap(bitmap);
                                bannerView.setVisibility(View.VISIBLE);

                                // Each shown banner installs its own listener, capturing its
                                // bannerId, in place of the previous one.
                                bannerView.setOnClickListener(new android.view.View.OnClickListener() {
                                    public void onClick(View v) {
                                        // open provider profile here

                                        providerIndex = 0;
                                        // providerIndex counts up to the provider with this id in
                                        // agentJson. If the id is no longer present, the loop
                                        // finishes without starting a task.
                                        try {
                                            JSONArray providers = new JSONObject(agentJson).getJSONArray("provider");

                                            for (int i = 0; i < providers.length(); i++) {
                                                JSONObject pObj = providers.getJSONObject(i);

                                                if (pObj.getString("id").equalsIgnoreCase(bannerId)) {
                                                    ProviderDetailsTask providerDetailsTask = new ProviderDetailsTask();
                                                    providerDetailsTask.execute(new String[0]);
                                                    break;
                                                }

                                                providerIndex++;
                                            }
                                        } catch (JSONException ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                });

                            }
                        });
                    }

                    // Counts every draw, found or not, which caps the work per tick at the number
                    // of ids.
                    retryCount++;
                    tracker.runGarbageCollection();
                }
            }
        }
    }

    /**
     * Sends the current order of dataSource to Endpoints.sortProviders. Any reply other than
     * status "1", including a network failure, shows an alert. The local order is kept either way.
     */
    class SaveOrderTask extends AsyncTask {
        String status = "", json = "";

        protected String saveOrder(String... urls) {

            SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            HttpClient client = HttpClientFactory.createClient();
            HttpPost httpPost = new HttpPost(Endpoints.sortProviders);

            try {
                JSONArray sendListOfItems = new JSONArray();

                // Category rows send their id and count; provider rows send their id with their
                // category as subcategory_id. The array keeps dataSource order.
                for (int i = 0; i < dataSource.size(); i++) {
                    JSONObject jsonObj = null;

                    if (dataSource.get(i).get("is_category").equalsIgnoreCase("1")) {
                        // category item
                        String categoryId = dataSource.get(i).get("category_id");
                        String count = dataSource.get(i).get("count");

                        jsonObj = new JSONObject();
                        jsonObj.put("is_category", "1");
                        jsonObj.put("category_id", categoryId);
                        jsonObj.put("count", count);

                    } else {
                        // provider item
                        String pId = dataSource.get(i).get("id");
                        String categoryId = dataSource.get(i).get("category_id");

                        jsonObj = new JSONObject();
                        jsonObj.put("is_category", "0");
                        jsonObj.put("provider_id", pId);
                        jsonObj.put("subcategory_id", categoryId);

                    }

                    sendListOfItems.put(jsonObj);
                }

                Logger.logInfo("sendorder", "sendListOfItems=" + sendListOfItems);

                List<NameValuePair> nameValuePairs = new ArrayList<>(2);

                nameValuePairs.add(new BasicNameValuePair("user_id", myPrefs.getString("user_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", myPrefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("vendor_id", myPrefs.getString("agent_id", "")));
                nameValuePairs.add(new BasicNameValuePair("list_id", myPrefs.getString("list_id", "")));

                // The whole order travels as a single JSON string field.
                nameValuePairs.add(new BasicNameValuePair("jsonString", sendListOfItems.toString()));

                Logger.logInfo("nameValuePairs", "" + nameValuePairs);
                // UTF-8 encoding keeps non-ASCII ids and names intact in the form body.
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

                HttpResponse response = client.execute(httpPost);
                HttpEntity resEntity = response.getEntity();

                // The response is read into the task's own json field and never touches agentJson.
                json = tracker.readStream(resEntity.getContent()).toString();
                Logger.logInfo("save order result", json);

                try {
                    if (json != null && json.length() > 0) {
                        JSONObject jo = new JSONObject(json);
                        status = jo.getString("status");

                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            } catch (ClientProtocolException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                // A JSONException while building the array leaves status "", so showResult reports
                // a failure.
                ex.printStackTrace();
            } catch (JSONException ex1) {
            }

            return null;

        }

        /**
         * Runs on the UI thread. The alert is the only sign of failure; dataSource is not rolled
         * back.
         */
        protected void showResult(String result) {
            if (progressDialog != null && progressDialog.isShowing())
                progressDialog.cancel();


            if (!status.equalsIgnoreCase("1")) {

                AlertDialog.Builder builder = new AlertDialog.Builder(AgentDashboard.this);
                builder.setMessage("The order of your connections hasn't been saved, please try again.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

                AlertDialog alert11 = builder.create();
                alert11.show();
            }
            tracker.runGarbageCollection();

            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return saveOrder((String[]) params);
        }

        @Override
        protected void onPostExecute(Object result) {
            //after save order is completed
            showResult((String) result);

        }

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AgentDashboard.this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();

            super.onPreExecute();
        }

    }

    /**
     * Opens the agent profile screen (request 7) for the provider at providerIndex in agentJson,
     * together with list-level values from the first vendor object. agentProfile=false tells that
     * screen it is showing a provider.
     */
    class ProviderDetailsTask extends AsyncTask {
        String vendorId = "", accountType = "", officeId = "", providerId = "", providerName = "", providerCompany = "", subcategory = "";
        String giveReward = "", getReward = "", programType = "", isPro = "", providerPhone = "", providerWebsite = "";
        String providerEmail = "", providerDescription = "", discount = "", discountOn = "", discountTitle = "";
        String providerAd = "", headerColor = "", address  = "", city = "", state = "", country = "";
        String zip = "", location = "", shareSms = "", shareEmail = "", latitude = "", longitude = "";
        String showMap = "", showAddress = "", agentName = "", agentCompany = "", editable = "0";
        String listId = "", userLatitude = "", userLongitude = "", businessList = "", countryId = "", stateId = "";
        String subcategoryId = "", isUserProvider = "", lock = "", show = "", isMarketPlace = "", enableAdvertising = "";

        /**
         * Both come from the provider object: the id string is copied as it is, and the category
         * array is sent as its JSON text.
         */
        String categoryIdString = "",  categoryString = "";



        protected String fetchDetails(String... urls) {
            try {

                JSONObject json = null;

                // providerIndex is read here on the background thread, so the caller must set it
                // before execute.
                json = new JSONObject(agentJson);
                enableAdvertising = json.getString("enable_advertising");
                JSONArray vendorArray = json.getJSONArray("vendor");

                JSONObject jObj0 = vendorArray.getJSONObject(0);

                shareSms = jObj0.getString("share_provider_sms");
                shareEmail = jObj0.getString("share_provider_email");
                agentName = jObj0.getString("fullname");
                agentCompany = jObj0.getString("Company");
                accountType = jObj0.getString("account_type");
                officeId = jObj0.getString("office_id");
                vendorId = jObj0.getString("id");

                // editable becomes "1" when the vendor's id is "1" or its list_editable is "1";
                // otherwise it keeps its "0" default.
                if (jObj0.getString("id").equalsIgnoreCase("1") || jObj0.getString("list_editable").equalsIgnoreCase("1"))
                    editable = "1";

                listId = jObj0.getString("list_id");
                userLatitude = jObj0.getString("latitude");
                userLongitude = jObj0.getString("longitude");
                businessList = jObj0.getString("business_list");

                JSONArray providerArray = json.getJSONArray("provider");
                // getJSONObject throws JSONException for an index past the end, which the catch
                // below swallows, leaving the provider fields empty.
                JSONObject jObj = providerArray.getJSONObject(providerIndex);

                Logger.logInfo("provider details", "" + jObj);

                providerId = jObj.getString("id");
                providerName = jObj.getString("name");
                providerCompany = jObj.getString("company");
                subcategory = jObj.getString("subcategory");
                subcategoryId = jObj.getString("subcategory_id");
                // Providers carry no reward program, so these are sent empty.
                giveReward = "";
                getReward = "";
                programType = "";
                isPro = "";
                providerPhone = jObj.getString("phone");
                providerWebsite = jObj.getString("website");
                providerEmail = jObj.getString("email");
                providerDescription = jObj.getString("description");

                discount = jObj.getString("discount");
                discountOn = jObj.getString("discount_on");
                discountTitle = jObj.getString("discount_title");
                providerAd = jObj.getString("ad");
                headerColor = jObj.getString("header_color");

                latitude = jObj.getString("latitude");
                longitude = jObj.getString("longitude");
                address = jObj.getString("address");
                city = jObj.getString("city");
                state = jObj.getString("state");
                country = jObj.getString("country");
                zip = jObj.getString("zip");
                stateId = jObj.getString("state_id");
                countryId = jObj.getString("country_id");
                showMap = jObj.getString("show_map");
                showAddress = jObj.getString("show_address");
                isUserProvider = jObj.getString("is_user_provider");
                lock = jObj.getString("lock");
                show = jObj.getString("show");
                isMarketPlace = jObj.getString("is_market_place");
                categoryIdString = jObj.getString("provider_category_id_string");

                JSONArray categoriesArray = jObj.getJSONArray("provider_category_string");
                categoryString = categoriesArray.toString();

                // Same address-joining rule as AgentDetailsTask: non-empty parts joined by ", ",
                // with a trailing separator trimmed.
                if (address.length() > 0)
                    location = address + ", ";


                if (city.length() > 0)
                    location += city + ", ";


                if (state.length() > 0)
                    location += state + ", ";


                if (country.length() > 0)
                    location += country + ", ";


                if (zip.length() > 0)
                    location += zip;

                if (location.length() > 2 && location.substring(location.length() - 2, location.length()).equalsIgnoreCase(", ")) {
                    location = location.substring(0, location.length() - 2);
                }


            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return null;

        }

        protected void openProfile(String response) {
            // As in AgentDetailsTask, a cancelled wait dialog stops the screen from opening.
            if (progressDialog != null && progressDialog.isShowing()) {


                Intent intent = new Intent(AgentDashboard.this, AgentProfile.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("id", providerId);
                intent.putExtra("editable", editable);
                intent.putExtra("vendor_id", vendorId);
                intent.putExtra("office_id", officeId);
                // Provider names are always shown.
                intent.putExtra("show_name", "1");
                intent.putExtra("share_provider_sms", shareSms);
                intent.putExtra("share_provider_email", shareEmail);
                intent.putExtra("account_type", accountType);
                intent.putExtra("company", providerCompany);
                intent.putExtra("fullname", providerName);
                intent.putExtra("subcategory_id", subcategoryId);
                intent.putExtra("category", subcategory);
                intent.putExtra("givereward", giveReward);
                intent.putExtra("getreward", getReward);
                intent.putExtra("programtype", programType);
                intent.putExtra("isPro", isPro);
                intent.putExtra("location", location);
                intent.putExtra("address", address);
                intent.putExtra("zip", zip);
                intent.putExtra("city", city);
                intent.putExtra("state", state);
                intent.putExtra("state_id", stateId);
                intent.putExtra("country", country);
                intent.putExtra("country_id", countryId);
                intent.putExtra("latitude", latitude);
                intent.putExtra("longitude", longitude);
                intent.putExtra("phone", providerPhone);
                // Providers have no secondary phone here, so an empty string is sent.
                intent.putExtra("secondary_phone", "");
                intent.putExtra("website", providerWebsite);
                intent.putExtra("email", providerEmail);
                intent.putExtra("description", providerDescription);

                intent.putExtra("discount", discount);
                intent.putExtra("discount_on", discountOn);
                intent.putExtra("discount_title", discountTitle);
                intent.putExtra("ad", providerAd);
                intent.putExtra("header_color", headerColor);
                intent.putExtra("enable_advertising", enableAdvertising);

                intent.putExtra("show_map", showMap);
                intent.putExtra("show_address", showAddress);
                intent.putExtra("is_user_provider", isUserProvider);
                intent.putExtra("provider_category_id_string", categoryIdString);
                intent.putExtra("provider_category_string", categoryString);
                intent.putExtra("lock", lock);
                intent.putExtra("show", show);
                intent.putExtra("is_market_place", isMarketPlace);
                intent.putExtra("list_id", listId);
                intent.putExtra("user_latitude", userLatitude);
                intent.putExtra("user_longitude", userLongitude);
                intent.putExtra("business_list", businessList);
                intent.putExtra("agentProfile", false);
                intent.putExtra("selected", true);
                intent.putExtra("agentname", agentName);
                intent.putExtra("agentcompany", agentCompany);
                startActivityForResult(intent, 7);

            }

            // Always dismissed, whether or not the screen opened.
            progressDialog.dismiss();

            super.onPostExecute(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetails((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            openProfile((String) response);
        }


        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AgentDashboard.this, ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();

            super.onPreExecute();
        }

    }

    /**
     * Opens the provider editor in add mode (request 6) with the vendor's location as defaults. No
     * progress dialog is shown, because the work is only a local JSON parse.
     */
    class AddProviderTask extends AsyncTask {
        /**
         * listId has no initializer, so it stays null if parsing fails before reaching it.
         */
        String vendorId = "", city = "", state = "", stateId = "", country = "", countryId = "", zip = "", latitude = "", longitude = "", listId;

        /**
         * Reads only the first vendor's location and list id; a missing key leaves the later
         * fields at their defaults.
         */
        protected String fetchDetails(String... urls) {
            try {
                JSONObject json = new JSONObject(agentJson);
                JSONArray jsonArray = json.getJSONArray("vendor");
                JSONObject jObj = jsonArray.getJSONObject(0);

                vendorId = jObj.getString("id");
                city = jObj.getString("City");
                state = jObj.getString("State");
                country = jObj.getString("Country");
                zip = jObj.getString("zip");
                latitude = jObj.getString("latitude");
                longitude = jObj.getString("longitude");
                stateId = jObj.getString("state_id");
                countryId = jObj.getString("country_id");
                listId = jObj.getString("list_id");

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return null;

        }

        /**
         * Runs on the UI thread after the parse. Unlike the tasks with a wait dialog, it always
         * opens the editor.
         */
        protected void openEditor(String response) {

            SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            // The two flags bring an existing editor instance to the front and clear any
            // activities above it.
            Intent intent = new Intent(AgentDashboard.this, EditProvider.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("provider_id", "");
            intent.putExtra("user_id", myPrefs.getString("user_id", ""));
            intent.putExtra("vendor_id", vendorId);
            intent.putExtra("city", city);
            intent.putExtra("state", state);
            intent.putExtra("state_id", stateId);
            intent.putExtra("country_id", countryId);
            intent.putExtra("country", country);
            // The new provider starts with no coordinates. The vendor's own coordinates are passed
            // as user_latitude and user_longitude.
            intent.putExtra("latitude", "");
            intent.putExtra("longitude", "");
            intent.putExtra("list_id", listId);
            intent.putExtra("user_latitude", latitude);
            intent.putExtra("user_longitude", longitude);
            // businessList here is the activity's field, since this task declares none of its own.
            intent.putExtra("business_list", businessList);
            intent.putExtra("isAdd", "1");
            intent.putExtra("provider_category_string", "");
            intent.putExtra("provider_category_id_string", "");
            // Request 6: onActivityResult marks the list as edited when the editor returns
            // "edited".
            startActivityForResult(intent, 6);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);

            super.onPostExecute(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetails((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            openEditor((String) response);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Opens list settings (request 1) from the first vendor object. If settings returns "deleted",
     * onActivityResult passes that on to this screen's caller and finishes.
     */
    class ListSettingsTask extends AsyncTask {
        String vendorId = "", listId = "", accountType = "", listName = "", listDescription = "";
        String listShare = "", listCreate = "", listAdded = "", userBusinessListId = "";
        String showListing = "", listingUrl = "", showCalculator = "", email = "";
        /**
         * These fields share names with the activity's own fields and hide them inside this class.
         * The extras therefore come from this fresh parse, not from applyDashboardData's copies.
         */
        String owner = "", businessList = "", listOption = "", showRefer = "", inviteCode = "", independentList = "", reward = "", officeId = "", canBeRemoved = "";

        protected String fetchDetails(String... urls) {
            try {
                JSONObject json = new JSONObject(agentJson);
                JSONArray jsonArray = json.getJSONArray("vendor");
                JSONObject jObj = jsonArray.getJSONObject(0);

                vendorId = jObj.getString("id");
                accountType = jObj.getString("account_type");
                officeId = jObj.getString("office_id");
                listId = jObj.getString("list_id");
                listName = jObj.getString("list_name");
                listDescription = jObj.getString("list_description");
                listShare = jObj.getString("list_share");
                listCreate = jObj.getString("list_create");
                listAdded = jObj.getString("list_added");
                userBusinessListId = jObj.getString("user_business_list_id");
                showListing = jObj.getString("show_listing");
                listingUrl = jObj.getString("listing_url");
                showCalculator = jObj.getString("show_calculator");
                email = jObj.getString("email");
                listingUrl = jObj.getString("listing_url");
                owner = jObj.getString("owner");
                businessList = jObj.getString("business_list");
                listOption = jObj.getString("listOption");
                showRefer = jObj.getString("show_refer");
                inviteCode = jObj.getString("invite_code");
                independentList = jObj.getString("independent_list");
                reward = jObj.getString("reward");
                canBeRemoved = jObj.getString("can_be_remove");

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return null;

        }

        /**
         * Runs on the UI thread and always opens settings, with empty extras for any field the
         * parse could not read.
         */
        protected void openSettings(String response) {


            Intent intent = new Intent(AgentDashboard.this, ListSettings.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("vendor_id", vendorId);
            intent.putExtra("office_id", officeId);
            intent.putExtra("account_type", accountType);
            intent.putExtra("list_id", listId);
            intent.putExtra("list_name", listName);
            intent.putExtra("list_description", listDescription);

            intent.putExtra("list_share", listShare);
            intent.putExtra("list_create", listCreate);
            intent.putExtra("list_added", listAdded);
            intent.putExtra("user_business_list_id", userBusinessListId);
            intent.putExtra("show_listing", showListing);
            intent.putExtra("listing_url", listingUrl);
            intent.putExtra("show_calculator", showCalculator);
            intent.putExtra("email", email);

            intent.putExtra("owner", owner);
            // Sent under the key "business" rather than "business_list".
            intent.putExtra("business", businessList);
            intent.putExtra("listOption", listOption);
            intent.putExtra("show_refer", showRefer);
            intent.putExtra("invite_code", inviteCode);
            intent.putExtra("independent_list", independentList);
            intent.putExtra("reward", reward);
            intent.putExtra("can_be_remove", canBeRemoved);

            startActivityForResult(intent, 1);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);

            super.onPostExecute(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetails((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            openSettings((String) response);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Opens the list-sharing screen (request 18) with share and promotion texts taken from the
     * first vendor object.
     */
    class ShareListTask extends AsyncTask {
        String vendorId = "", accountType = "", officeId = "", listId = "", listName = "", listDescription = "";
        String shareAppSms = "", shareAppEmailSubject = "", shareAppEmail = "", shareAppFacebookLink = "";
        String shareAppFacebook = "", shareAppTwitter = "", owner = "", businessList = "";
        String promoteAppSubject = "", promoteAppEmail = "", promoteAppSms = "";

        /**
         * As in the other parse tasks, a missing key leaves it and every later field at "".
         */
        protected String fetchDetails(String... urls) {
            try {
                JSONObject json = new JSONObject(agentJson);
                JSONArray jsonArray = json.getJSONArray("vendor");
                JSONObject jObj = jsonArray.getJSONObject(0);

                vendorId = jObj.getString("id");
                accountType = jObj.getString("account_type");
                officeId = jObj.getString("office_id");
                listId = jObj.getString("list_id");
                listName = jObj.getString("list_name");
                listDescription = jObj.getString("list_description");

                shareAppSms = jObj.getString("share_app_sms");
                shareAppEmailSubject = jObj.getString("share_app_email_subject");
                shareAppEmail = jObj.getString("share_app_email");
                shareAppFacebookLink = jObj.getString("share_app_facebook_link");
                shareAppFacebook = jObj.getString("share_app_facebook");
                shareAppTwitter = jObj.getString("share_app_twitter");
                owner = jObj.getString("owner");
                businessList = jObj.getString("business_list");
                promoteAppSubject = jObj.getString("promote_app_subject");
                promoteAppEmail = jObj.getString("promote_app_email");
                promoteAppSms = jObj.getString("promote_app_sms");

            } catch (JSONException ex) {
                ex.printStackTrace();
            }

            return null;

        }

        /**
         * Runs on the UI thread; request 18 has no case in onActivityResult, so returning only
         * triggers a reload if the refresh or edited flags are set.
         */
        protected void openShare(String response) {


            Intent intent = new Intent(AgentDashboard.this, ShareList.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("vendor_id", vendorId);
            intent.putExtra("office_id", officeId);
            intent.putExtra("account_type", accountType);
            intent.putExtra("list_id", listId);
            intent.putExtra("list_name", listName);
            intent.putExtra("list_description", listDescription);

            intent.putExtra("share_app_sms", shareAppSms);
            intent.putExtra("share_app_email_subject", shareAppEmailSubject);
            intent.putExtra("share_app_email", shareAppEmail);
            intent.putExtra("share_app_facebook_link", shareAppFacebookLink);
            intent.putExtra("share_app_facebook", shareAppFacebook);
            intent.putExtra("share_app_twitter", shareAppTwitter);
            intent.putExtra("owner", owner);
            // Sent under the key "business", as in ListSettingsTask.
            intent.putExtra("business", businessList);
            intent.putExtra("promote_app_subject", promoteAppSubject);
            intent.putExtra("promote_app_email", promoteAppEmail);
            intent.putExtra("promote_app_sms", promoteAppSms);

            startActivityForResult(intent, 18);
            overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);

            super.onPostExecute(response);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchDetails((String[]) params);
        }

        @Override
        protected void onPostExecute(Object response) {
            openShare((String) response);
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

    }

    /**
     * Rebuilds displayItems from dataSource, then trims or refills visibleItems while keeping the
     * current paging depth. Call it after any change to dataSource or to a category's
     * show_providers flag, and before refreshing the adapter.
     */
    public void rebuildVisibleList() {
        while (displayItems.size() > 0)
            displayItems.clear();

        String currentCategoryId = "";
        String showProviders = "";

        // Depends on dataSource order: a provider row is shown only when the most recent category
        // row above it is expanded and has the same category id.
        for (int i = 0; i < dataSource.size(); i++) {
            if (dataSource.get(i).get("is_category").equalsIgnoreCase("1")) {
                displayItems.add(dataSource.get(i));
                currentCategoryId = dataSource.get(i).get("category_id");
                showProviders = dataSource.get(i).get("show_providers");
            } else {
                String subcategoryId = dataSource.get(i).get("category_id");
                if (showProviders.equalsIgnoreCase("1") && subcategoryId.equalsIgnoreCase(currentCategoryId)) {
                    displayItems.add(dataSource.get(i));
                }
            }
        }

        // The first fill shows 100 rows. Later fills keep the current depth: with 100 visible
        // rows, a collapse that leaves 60 display rows shows 60, and an expand to 150 keeps 100
        // until loadMoreItems extends it.
        int endPoint = 100;

        if (visibleItems.size() == 0)
            endPoint = 100;
        else
            endPoint = visibleItems.size();

        // Clamped so a shorter displayItems never triggers an out-of-range get.
        int range = Math.min(endPoint, displayItems.size());

        while (visibleItems.size() > 0)
            visibleItems.clear();

        for (int i = 0; i < range; i++) {
            visibleItems.add(displayItems.get(i));
        }

        Logger.logInfo("visibleListOfItems cout", "" + visibleItems.size());

        tracker.runGarbageCollection();
    }

    /**
     * index is (adapter position - 1) into displayItems. A category row with a count other than
     * "1" toggles expansion. A category with exactly one provider, or a provider row, opens that
     * provider's profile. Without usable data the call reloads instead.
     */
    public void openItem(final int index) {
        Logger.logInfo("click", "on index " + index);

        // Ignores indexes past displayItems, such as a stale tag from a recycled row.
        if (index >= displayItems.size())
            return;


        if (agentStatus.equalsIgnoreCase("1")) {
            if (displayItems.get(index).get("is_category").equalsIgnoreCase("1")) {
                int dataSourceIndex = 0;
                String categoryId = displayItems.get(index).get("category_id");

                // Provider rows also carry category_id, but every category row comes before its
                // providers, so the first match is the category row.
                for (HashMap<String, String> map : dataSource) {
                    if (map.get("category_id").equalsIgnoreCase(categoryId))
                        break;

                    dataSourceIndex++;
                }

                Logger.logInfo("error", "category_id id " + categoryId + " index in dataSource " + dataSourceIndex);

                String showProviders = dataSource.get(dataSourceIndex).get("show_providers");
                // Integer.parseInt throws NumberFormatException on a non-numeric count.
                int numberOfChildren = Integer.parseInt(dataSource.get(dataSourceIndex).get("count"));

                // Any count other than "1", including "0", toggles the category.
                if (!displayItems.get(index).get("count").equalsIgnoreCase("1")) {
                    // only trigger for item with more than 1 children

                    if (showProviders.equalsIgnoreCase("1")) {
                        Logger.logInfo("error", "collapsable category id " + categoryId);
                        showProviders = "0";

                        // expandedCategoryIds is kept in step with the flag, so a later reparse
                        // restores the same state.
                        if (expandedCategoryIds.contains(categoryId))
                            expandedCategoryIds.remove(categoryId);
                    } else {
                        Logger.logInfo("error", "expandable category id " + categoryId);
                        showProviders = "1";

                        if (!expandedCategoryIds.contains(categoryId))
                            expandedCategoryIds.add(categoryId);
                    }

                    Logger.logInfo("editCategoryIds", "" + expandedCategoryIds);

                    // A new map with the toggled flag replaces the category row in dataSource;
                    // rebuildVisibleList then reads it.
                    HashMap<String, String> categoryFields = new HashMap<String, String>();

                    categoryFields.put("is_category", "1");
                    categoryFields.put("category_id", dataSource.get(dataSourceIndex).get("category_id"));
                    categoryFields.put("category_name", dataSource.get(dataSourceIndex).get("category_name"));
                    categoryFields.put("count", dataSource.get(dataSourceIndex).get("count"));
                    categoryFields.put("show_providers", showProviders);

                    dataSource.set(dataSourceIndex, categoryFields);

                    rebuildVisibleList();

                    // After an expand, rebuildVisibleList keeps the old depth, so loadMoreItems
                    // adds up to min(100, count) rows to show the new children. A collapse only
                    // needs a rebind that keeps the scroll position.
                    if (showProviders.equalsIgnoreCase("1")) {
                        loadMoreItems(numberOfChildren);

                    } else {
                        refreshListKeepScroll();
                    }


                    Logger.logInfo("error", "finish expand or collapse " + categoryId);
                } else {
                    // a category with a single provider opens that provider's profile
                    providerIndex = 0;

                    // providerIndex ends at the array position of the first provider whose
                    // subcategory_id matches this category; ProviderDetailsTask reads it from
                    // there.
                    try {
                        JSONArray providerArray = new JSONObject(agentJson).getJSONArray("provider");
                        JSONObject jObj = null;

                        for (int i = 0; i < providerArray.length(); i++) {
                            jObj = providerArray.getJSONObject(i);
                            String subcategoryId = jObj.getString("subcategory_id");

                            if (subcategoryId.equalsIgnoreCase(categoryId)) {
                                Logger.logInfo("error", "find subcategory id " + categoryId + " index " + providerIndex);
                                ProviderDetailsTask providerDetailsTask = new ProviderDetailsTask();
                                providerDetailsTask.execute(new String[0]);
                                break;
                            }

                            providerIndex++;
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }


                }
            } else {
                // start open provider profile here
                providerIndex = 0;

                // Provider rows are matched by id against agentJson's provider array to find
                // providerIndex.
                try {
                    JSONArray providerArray = new JSONObject(agentJson).getJSONArray("provider");
                    JSONObject jObj = null;

                    String providerId = displayItems.get(index).get("id");

                    for (int i = 0; i < providerArray.length(); i++) {
                        jObj = providerArray.getJSONObject(i);
                        String id = jObj.getString("id");

                        if (providerId.equalsIgnoreCase(id)) {
                            Logger.logInfo("error", "find provider id " + providerId + " index " + providerIndex);
                            ProviderDetailsTask providerDetailsTask = new ProviderDetailsTask();
                            providerDetailsTask.execute(new String[0]);
                            break;
                        }

                        providerIndex++;
                    }

                } catch (JSONException ex) {
                    ex.printStackTrace();
                }


            }
        } else {
            // A click while no usable data is loaded retries the load.
            loadAgentData();
        }
    }

    /**
     * Extends visibleItems by up to min(100, numberOfChildren) rows of displayItems. The new
     * prefix is built on a worker thread and swapped in on the UI thread, keeping the scroll
     * position. For example, 100 visible, 250 displayed and an argument of 100 give 200 visible.
     */
    public void loadMoreItems(final int numberOfChildren) {
        Thread thread = new Thread() {
            public void run() {
                Logger.logInfo("start loadMore", "data processing");
                int endPoint = visibleItems.size();
                int count = Math.min(100, numberOfChildren);
                // Clamped to displayItems.size(), so asking for more than exists just shows
                // everything.
                int range = Math.min(endPoint + count, displayItems.size());

                // A separate list so the adapter never sees visibleItems half-filled.
                final ArrayList<HashMap<String, String>> newItems = new ArrayList<HashMap<String, String>>();

                for (int i = 0; i < range; i++) {
                    newItems.add(displayItems.get(i));
                }
                Logger.logInfo("end loadMore", "data processing");

                runOnUiThread(new Runnable() {
                    public void run() {
                        while (visibleItems.size() > 0)
                            visibleItems.clear();

                        visibleItems.addAll(newItems);
                        refreshListKeepScroll();
                    }
                });

                Logger.logInfo("visibleListOfItems", "count=" + visibleItems.size());
                Logger.logInfo("showListOfItems", "count=" + displayItems.size());
                Logger.logInfo("dataSource", "count=" + dataSource.size());
            }


        };

        thread.start();
    }

    /**
     * Replaces bannerProviderIds with the providers whose banner_url is non-empty, in provider
     * order. On a null or empty payload, or a parse error, the previous list is kept.
     */
    public void loadBannerIds() {
        Logger.logInfo("start GetBannerItems", "true");
        try {
            if (agentJson != null && agentJson.length() > 0) {
                JSONObject json = new JSONObject(agentJson);

                ArrayList<String> ids = new ArrayList<String>();

                JSONArray providerArray = json.getJSONArray("provider");

                for (int j = 0; j < providerArray.length(); j++) {
                    JSONObject pObj = providerArray.getJSONObject(j);

                    String pid = pObj.getString("id");
                    String bannerUrl = pObj.getString("banner_url");

                    if (bannerUrl.length() > 0) {

                        // add id to list

                        ids.add(pid);

                    }
                }
                // Assigned as a new list so a running BannerRotationTask keeps its own snapshot.
                bannerProviderIds = ids;
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        tracker.runGarbageCollection();
        Logger.logInfo("end GetBannerItems", "true");
    }

    /**
     * Empties dataSource, so rebuildVisibleList clears displayItems and visibleItems. It then
     * rebuilds the adapter, which shows only the header plus the owner's placeholder, and stops
     * the banner timer. The banner view's visibility is not changed here.
     */
    public void showNoData() {

        Logger.logInfo("error", "don't have local data and don't have remote data");

        // show no list screen
        dataSource = new ArrayList<HashMap<String, String>>();
        // With dataSource empty, both derived lists end up empty.
        rebuildVisibleList();
        refreshListView();

        if (bannerTimer != null) {
            bannerTimer.cancel();
            bannerTimer = null;
        }

    }

    /**
     * Restarts the banner rotation from agentJson's top-level enable_banner, speed and ad values.
     * Any running timer is cancelled and the banner is hidden. A new timer starts only when those
     * two flags and enableAdvertising are all "1". The first tick runs immediately, then one every
     * speed seconds.
     */
    public void startBannerRotation() {
        try {
            final JSONObject json = new JSONObject(agentJson);
            String enableBanner = json.getString("enable_banner");
            // For example, speed "5" gives 5000 ms. Timer.scheduleAtFixedRate needs a positive
            // period, so speed must be at least 1, and a non-numeric value throws
            // NumberFormatException.
            bannerIntervalMs = Integer.parseInt(json.getString("speed")) * 1000;
            final String show = json.getString("ad");

            // Cancelling first keeps a single timer running, whatever number of times this is
            // called.
            if (bannerTimer != null) {
                bannerTimer.cancel();
                bannerTimer = null;
            }
            // Hidden until a tick finds a cached banner file and shows it.
            bannerView.setVisibility(View.GONE);

            if (show.equalsIgnoreCase("1") && enableBanner.equalsIgnoreCase("1") && enableAdvertising.equalsIgnoreCase("1")) {

                // Removes duplicate ids while keeping first-seen order, so no id is drawn more
                // often than the others.
                ArrayList<String> cleanProviderIds = new ArrayList<String>();

                for (String id : bannerProviderIds) {
                    if (!cleanProviderIds.contains(id))
                        cleanProviderIds.add(id);
                }

                bannerProviderIds = cleanProviderIds;
                Logger.logInfo("bannerListOfItems", "" + bannerProviderIds);

                tracker.runGarbageCollection();
                bannerTimer = new Timer();
                // Fixed-rate scheduling on the Timer's own thread, which is why BannerRotationTask
                // posts its view changes back to the UI thread.
                bannerTimer.scheduleAtFixedRate(new BannerRotationTask(), 0, bannerIntervalMs);

            } else {
                bannerView.setVisibility(View.GONE);
            }

        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        tracker.runGarbageCollection();

    }

    /**
     * Applies agentJson to the screen on the UI thread. It builds displayItems straight from the
     * JSON (providers only for expanded categories), trims visibleItems, starts parseCategories to
     * refresh dataSource, copies the first vendor's flags into fields and preferences, then posts
     * header visibility, tinting and the adapter rebuild.
     */
    public void applyDashboardData() {
        Logger.logInfo("start update ui", "start");

        // parse data and update listview here
        try {
            if (agentJson != null && agentJson.length() > 0) {
                JSONObject json = new JSONObject(agentJson);
                // Top-level switches: enable_agent_title controls titles, and enable_advertising
                // gates banners and ad-row highlighting.
                String displayAgentTitle = json.getString("enable_agent_title");
                enableAdvertising = json.getString("enable_advertising");

                if (displayAgentTitle.equalsIgnoreCase("1"))
                    agentTitleEnabled = true;


                Logger.logInfo("star data processing", "start");
                long startTime = System.currentTimeMillis();

                JSONArray jsonArray = json.getJSONArray("category");

                while (displayItems.size() > 0)
                    displayItems.clear();

                Logger.logInfo("editCategoryIds", "" + expandedCategoryIds);

                int numberOfChildren = 0;

                // Uses the same per-category slice of the provider array as parseCategories, but
                // only reads the slice for expanded categories.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jObj = jsonArray.getJSONObject(i);
                    String category_id = jObj.getString("id");
                    String category_name = jObj.getString("category_name");
                    String count = jObj.getString("count");
                    String showProviders = "0";

                    if (expandedCategoryIds.contains(category_id))
                        showProviders = "1";

                    // add category to listview
                    HashMap<String, String> categoryFields = new HashMap<String, String>();

                    categoryFields.put("is_category", "1");
                    categoryFields.put("category_id", category_id);
                    categoryFields.put("category_name", category_name);
                    categoryFields.put("count", count);
                    categoryFields.put("show_providers", showProviders);

                    displayItems.add(categoryFields);


                    if (showProviders.equalsIgnoreCase("1")) {
                        JSONArray providerArray = json.getJSONArray("provider");

                        // For example, with earlier counts summing to 5 and this count 3, indices
                        // 5 to 7 are read.
                        for (int j = numberOfChildren; j < Integer.parseInt(count) + numberOfChildren; j++) {
                            JSONObject pObj = providerArray.getJSONObject(j);

                            String subcategory_id = pObj.getString("subcategory_id");

                            if (subcategory_id.equalsIgnoreCase(category_id)) {
                                String pid = pObj.getString("id");
                                String pname = pObj.getString("name");
                                String listNameOn = pObj.getString("list_name_on");
                                String pcompany = pObj.getString("company");
                                String subcategory = pObj.getString("subcategory");
                                String ad = pObj.getString("ad");

                                // add provider to listview
                                HashMap<String, String> providerFields = new HashMap<String, String>();

                                providerFields.put("is_category", "0");
                                providerFields.put("id", pid);
                                providerFields.put("name", pname);
                                providerFields.put("list_name_on", listNameOn);
                                providerFields.put("company", pcompany);
                                providerFields.put("category_id", category_id);
                                providerFields.put("subcategory", subcategory);
                                providerFields.put("ad", ad);

                                displayItems.add(providerFields);
                            }


                        }
                    }
                    // The offset advances for collapsed categories too, since their slice is
                    // skipped but still occupied.
                    numberOfChildren += Integer.parseInt(count);
                }

                // Same depth rule as rebuildVisibleList: 100 on the first fill, otherwise the
                // current visible size.
                int endPoint = 100;

                if (visibleItems.size() == 0)
                    endPoint = 100;
                else
                    endPoint = visibleItems.size();

                int range = Math.min(endPoint, displayItems.size());

                while (visibleItems.size() > 0)
                    visibleItems.clear();

                for (int i = 0; i < range; i++) {
                    visibleItems.add(displayItems.get(i));
                }

                Logger.logInfo("visibleListOfItems", "count=" + visibleItems.size());
                Logger.logInfo("showListOfItems", "count=" + displayItems.size());
                Logger.logInfo("dataSource", "count=" + dataSource.size());
                Logger.logInfo("end data processing", "end");
                long endTime = System.currentTimeMillis();
                long milli = endTime - startTime;
                Logger.logInfo("data processing Time: ", (double) milli + " / 1000 seconds");

                tracker.runGarbageCollection();

                // dataSource, which holds every provider including collapsed ones, is filled on
                // its own thread.
                parseCategories(agentJson);

                // update agent data in top section
                JSONArray vendorArray = json.getJSONArray("vendor");
                // Header and button flags come from the first vendor object only.
                JSONObject jObj = vendorArray.getJSONObject(0);

                agentFullName = jObj.getString("fullname");
                String firstName = jObj.getString("firstname");
                String company = jObj.getString("Company");
                agentTitle = jObj.getString("title");
                String officeId = jObj.getString("office_id");
                String accountType = jObj.getString("account_type");
                String listId = jObj.getString("list_id");

                showListing = jObj.getString("show_listing");
                showCalculator = jObj.getString("show_calculator");
                showRefer = jObj.getString("show_refer");
                owner = jObj.getString("owner");
                listEditable = jObj.getString("list_editable");
                listShare = jObj.getString("list_share");
                businessList = jObj.getString("business_list");
                listingUrl = jObj.getString("listing_url");
                showName = jObj.getString("show_name");


                // These preference values are what later screens and the next load read. list_id
                // may change here to the list the server returned.
                SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                SharedPreferences.Editor myPrefsEditor = myPrefs.edit();

                myPrefsEditor.putString("agent_name", agentFullName);
                myPrefsEditor.putString("agent_firstname", firstName);
                myPrefsEditor.putString("agent_company", company);
                myPrefsEditor.putString("agent_office_id", officeId);
                myPrefsEditor.putString("agent_account_type", accountType);
                myPrefsEditor.putString("list_id", listId);

                myPrefsEditor.commit();

            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        Logger.logInfo("error", "owner=" + owner + ", show_refer=" + showRefer + ", show_listing=" + showListing + ", show_calculator=" + showCalculator + ", business_list=" + businessList + ", list_editable=" + listEditable + ", list_share=" + listShare);

        // Posted so it runs after the current callback has finished, on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                // An owner always sees the share and add controls. Others see add only on an
                // editable list, and share only when list_share is "1".
                if (owner.equalsIgnoreCase("1")) {
                    shareImage.setVisibility(View.VISIBLE);
                    addFab.setVisibility(View.VISIBLE);
                } else {

                    if (listEditable.equalsIgnoreCase("1"))
                        addFab.setVisibility(View.VISIBLE);
                    else
                        addFab.setVisibility(View.GONE);

                    if (listShare.equalsIgnoreCase("1"))
                        shareImage.setVisibility(View.VISIBLE);
                    else
                        shareImage.setVisibility(View.GONE);
                }

                // Business lists tint the share icon: the primary colour on a white bar, white
                // otherwise. Color.parseColor throws IllegalArgumentException for an empty or
                // malformed primary_color.
                if (businessList.equalsIgnoreCase("1")) {
                    shareImage.setImageResource(R.mipmap.icon_share);
                    String primaryColor = myPrefs.getString("primary_color", "");
                    String isBackgroundWhite = "";

                    if (Endpoints.defaultFlag)
                        isBackgroundWhite = "1";
                    else
                        isBackgroundWhite = "0";

                    // A stored is_background_white value overrides the Endpoints.defaultFlag
                    // default.
                    if (myPrefs.getString("is_background_white", "") != null && myPrefs.getString("is_background_white", "").length() > 0)
                        isBackgroundWhite = myPrefs.getString("is_background_white", "");

                    if (isBackgroundWhite.equalsIgnoreCase("1")) {
                        shareImage.setColorFilter(Color.parseColor(primaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);

                    } else {
                        shareImage.setColorFilter(Color.WHITE, android.graphics.PorterDuff.Mode.SRC_ATOP);
                    }
                }

                ResultsDatabase db = ResultsDatabase.getInstance();
                // If no record exists, disableProviderAdd and disableProviderSort keep their
                // previous values, which start as "".
                String json = db.fetchProviderEditable(Endpoints.appId);
                Logger.logInfo("db message: ", "local providerEditable " + json);

                if (json != null) {
                    try {
                        if (json.length() > 0) {
                            JSONObject editable = new JSONObject(json);
                            disableProviderAdd = editable.getString("disable_provider_add");
                            disableProviderSort = editable.getString("disable_provider_sort");
                        }

                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                }

                // Client and agent accounts lose the add button when adding is disabled,
                // overriding the owner rule above.
                if ((myPrefs.getString("account_type", "").equalsIgnoreCase("client") || myPrefs.getString("account_type", "").equalsIgnoreCase("agent")) && disableProviderAdd.equalsIgnoreCase("1"))
                    addFab.setVisibility(View.GONE);

                // Rebuilding the adapter also recomputes dragEnabled from the flags just loaded.
                refreshListView();
                onDataChanged();
            }
        });

        Logger.logInfo("end update ui", "end");
    }

    /**
     * Binds the dashboard rows. Item 0 is the agent header. Item 1 is the "no list" placeholder
     * when visibleItems is empty. Every other item p shows visibleItems.get(p - 1). Every view
     * type uses the same cell layout, with the header, row and placeholder sections switched by
     * visibility.
     */
    public class ProviderListAdapter extends DragItemAdapter<Pair<Long, String>, ProviderListAdapter.ProviderViewHolder> {

        private int cellLayoutRes;
        private int headerViewId;

        /**
         * Holds all three sections of the shared cell, because a recycled view can be bound as any
         * kind of row.
         */
        public class ProviderViewHolder extends DragItemAdapter.ViewHolder {
            RelativeLayout rowLayout, businessView;
            ImageView categoryImage, arrowImage, adLogo, bgImage, agentImage;
            TextView categoryText, noListText, listNameText, fullNameText, companyText;
            LinearLayout buttonMain;
            Button browseButton, listingButton, calculatorButton, referButton;
            CircularImageView menImage;
            Drawable categoryImageDefault;

            public ProviderViewHolder(View itemView) {
                // headerViewId is passed to the library as the drag grab-handle view id.
                super(itemView, headerViewId);

                rowLayout = (RelativeLayout) itemView.findViewById(R.id.providersubRelative);
                categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
                // Keeps the layout's default drawable so a recycled row can go back to it when no
                // category image is cached.
                categoryImageDefault = categoryImage.getDrawable();
                categoryText = (TextView) itemView.findViewById(R.id.categoryText);
                adLogo = (ImageView) itemView.findViewById(R.id.adLogoImage);
                arrowImage = (ImageView) itemView.findViewById(R.id.arrowImage);
                businessView = (RelativeLayout) itemView.findViewById(R.id.businessView);
                bgImage = (ImageView) itemView.findViewById(R.id.bgImage);
                agentImage = (ImageView) itemView.findViewById(R.id.agentImageIcon);
                menImage = (CircularImageView) itemView.findViewById(R.id.menImage);
                listNameText = (TextView) itemView.findViewById(R.id.listnameText);
                fullNameText = (TextView) itemView.findViewById(R.id.fullnameText);
                companyText = (TextView) itemView.findViewById(R.id.companyText);
                noListText = (TextView) itemView.findViewById(R.id.noListText);
                buttonMain = (LinearLayout) itemView.findViewById(R.id.buttonMain);
                browseButton = (Button) itemView.findViewById(R.id.browseAgentBtn);
                listingButton = (Button) itemView.findViewById(R.id.listingBtn);
                calculatorButton = (Button) itemView.findViewById(R.id.calculatorBtn);
                referButton = (Button) itemView.findViewById(R.id.referBtn);
            }

            /**
             * Reads the adapter position from the view tag set during binding. Position 0 opens
             * the agent details; the placeholder does nothing; any other position goes to
             * openItem(position - 1).
             */
            @Override
            public void onItemClicked(View view) {

                Logger.logInfo("onItemClicked", "true");

                // The tag holds an Integer, so toString followed by parseInt gives back the bound
                // position.
                int position = Integer.parseInt(view.getTag().toString());
                Logger.logInfo("position", "" + position);

                if (position == 0) {
                    if (agentStatus.equalsIgnoreCase("1")) {
                        // The owner of a personal list (business_list "0") gets no action from
                        // tapping the header, which also hides the agent icon in that case.
                        if (businessList.equalsIgnoreCase("0") && owner.equalsIgnoreCase("1"))
                            return;

                        AgentDetailsTask agentDetailsTask = new AgentDetailsTask("0");
                        agentDetailsTask.execute(new String[0]);
                    } else {
                        loadAgentData();
                    }

                } else if (visibleItems.size() == 0 && position == 1) {
                    // empty row
                    return;
                } else {
                    openItem(position - 1);
                }
            }

            /**
             * Returning true consumes the long press; dragging is started by the library because
             * dragOnLongPress is true.
             */
            @Override
            public boolean onItemLongClicked(View view) {
                Logger.logInfo("onItemLongClicked", "true");
                return true;
            }
        }

        public ProviderListAdapter(ArrayList<Pair<Long, String>> list, int layoutId, int grabHandleId, boolean dragOnLongPress) {
            super(dragOnLongPress);
            cellLayoutRes = layoutId;
            headerViewId = grabHandleId;

            // Stable ids come from the first value of each pair, through getItemId.
            setHasStableIds(true);
            setItemList(list);
        }

        @Override
        public ProviderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Always inflates provider_cell; the layout id passed to the constructor is stored but
            // not used here.
            View view = inflater.inflate(R.layout.provider_cell, null);
            return new ProviderViewHolder(view);

        }

        @Override
        public void onBindViewHolder(final ProviderViewHolder holder, int position) {

            // The superclass bind comes first so the library's drag state on the holder is set
            // before the rows are customised.
            super.onBindViewHolder(holder, position);

            Logger.logInfo("onBindViewHolder", "position=" + position);

            // Header binding: brand colours, agent texts, which buttons show for the account type,
            // images, and click handlers.
            if (position == 0) {
                holder.rowLayout.setVisibility(View.GONE);
                holder.businessView.setVisibility(View.VISIBLE);
                holder.noListText.setVisibility(View.GONE);

                SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);


                String primaryColor = myPrefs.getString("primary_color", "");
                String secondaryColor = myPrefs.getString("secondary_color", "");

                // Color.parseColor throws IllegalArgumentException for an empty colour, so
                // primary_color and secondary_color must already be saved in preferences.
                holder.businessView.setBackgroundColor(Color.parseColor(primaryColor));

                holder.referButton.getBackground().setColorFilter(Color.parseColor(secondaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
                holder.browseButton.getBackground().setColorFilter(Color.parseColor(secondaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
                holder.listingButton.getBackground().setColorFilter(Color.parseColor(secondaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
                holder.calculatorButton.getBackground().setColorFilter(Color.parseColor(secondaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);

                // For example, an industry_title of "Agent" gives "Browse Agents".
                holder.browseButton.setText("Browse " + myPrefs.getString("industry_title", "") + "s");

                try {
                    if (agentJson != null && agentJson.length() > 0) {
                        JSONObject json = new JSONObject(agentJson);

                        tracker.runGarbageCollection();


                        JSONArray vendorArray = json.getJSONArray("vendor");
                        JSONObject jObj = vendorArray.getJSONObject(0);

                        String firstName = jObj.getString("firstname");
                        String company = jObj.getString("Company");
                        String officeId = jObj.getString("office_id");
                        String accountType = jObj.getString("account_type");
                        String listId = jObj.getString("list_id");

                        // Writes the same agent preferences as applyDashboardData, so a bind after
                        // a reload re-saves them.
                        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();

                        myPrefsEditor.putString("agent_name", agentFullName);
                        myPrefsEditor.putString("agent_firstname", firstName);
                        myPrefsEditor.putString("agent_company", company);
                        myPrefsEditor.putString("agent_office_id", officeId);
                        myPrefsEditor.putString("agent_account_type", accountType);
                        myPrefsEditor.putString("list_id", listId);

                        myPrefsEditor.commit();

                        holder.listNameText.setText(jObj.getString("list_name"));
                        holder.companyText.setText(company);

                        // A personal list, meaning business_list "0" with account type "13", shows
                        // the plain name, with " (Personal List)" added for its owner.
                        if (jObj.getString("business_list").equalsIgnoreCase("0") && accountType.equalsIgnoreCase("13")) {

                            if (jObj.getString("owner").equalsIgnoreCase("0"))
                                holder.fullNameText.setText(agentFullName);
                            else
                                holder.fullNameText.setText(agentFullName + " (Personal List)");
                        } else {
                            // For example, full name "X" and title "Y" with titles enabled give
                            // "X, Y". A title with no name shows only the title, and anything else
                            // shows the name alone.
                            if (agentTitleEnabled && agentTitle.length() > 0 && agentFullName.length() > 0)
                                holder.fullNameText.setText(agentFullName + ", " + agentTitle);
                            else if (agentTitleEnabled && agentTitle.length() > 0)
                                holder.fullNameText.setText(agentTitle);
                            else
                                holder.fullNameText.setText(agentFullName);
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                SharedPreferences myPrefs2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                // Account types 7, 10 and 11 get a compact header: company name only, larger text,
                // a browse button and at most one of the listing or calculator buttons.
                if (myPrefs2.getString("agent_account_type", "").equalsIgnoreCase("7") || myPrefs2.getString("agent_account_type", "").equalsIgnoreCase("10") || myPrefs2.getString("agent_account_type", "").equalsIgnoreCase("11")) {
                    // show less information

                    holder.referButton.setVisibility(View.GONE);
                    holder.browseButton.setVisibility(View.VISIBLE);
                    holder.listNameText.setVisibility(View.GONE);
                    holder.fullNameText.setVisibility(View.GONE);
                    holder.companyText.setTextSize(20);

                    holder.menImage.setVisibility(View.GONE);
                    holder.agentImage.setVisibility(View.GONE);

                    layoutHeader(holder.companyText, holder.buttonMain);

                    // Listing takes precedence over the calculator. With either one, two weighted
                    // buttons share the row; with neither, the browse button gets the fixed 150 dp
                    // width.
                    if (showListing.equalsIgnoreCase("1")) {
                        holder.listingButton.setVisibility(View.VISIBLE);
                        holder.calculatorButton.setVisibility(View.GONE);

                        layoutBottomButton(holder.browseButton, "0");
                        layoutBottomButton(holder.listingButton, "0");
                    } else if (showCalculator.equalsIgnoreCase("1")) {
                        holder.listingButton.setVisibility(View.GONE);
                        holder.calculatorButton.setVisibility(View.VISIBLE);
                        layoutBottomButton(holder.browseButton, "0");
                        layoutBottomButton(holder.calculatorButton, "0");
                    } else {
                        holder.listingButton.setVisibility(View.GONE);
                        holder.calculatorButton.setVisibility(View.GONE);
                        layoutBottomButton(holder.browseButton, "1");
                    }

                } else {
                    // Full header for other account types: the company text gets 10 dp side
                    // margins and a 5 dp top margin.
                    android.view.ViewGroup.MarginLayoutParams companyLayout = (android.view.ViewGroup.MarginLayoutParams) holder.companyText
                            .getLayoutParams();
                    int companyMarginPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    int companyMarginPx2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
                    companyLayout.setMargins(companyMarginPx, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getResources().getDisplayMetrics()), companyMarginPx2, 0);

                    if (showRefer.equalsIgnoreCase("1"))
                        holder.referButton.setVisibility(View.VISIBLE);
                    else
                        holder.referButton.setVisibility(View.GONE);

                    holder.listNameText.setVisibility(View.VISIBLE);
                    holder.menImage.setVisibility(View.VISIBLE);
                    holder.browseButton.setVisibility(View.GONE);


                    holder.fullNameText.setVisibility(View.VISIBLE);

                    // show_name "0" hides the name line, which also stops it adding height in the
                    // resize below.
                    if (showName.equalsIgnoreCase("0"))
                        holder.fullNameText.setVisibility(View.GONE);


                    // Personal lists have no listing or calculator buttons; refer stands alone at
                    // the fixed width when shown.
                    if (businessList.equalsIgnoreCase("0")) {
                        holder.calculatorButton.setVisibility(View.GONE);
                        holder.listingButton.setVisibility(View.GONE);

                        if (showRefer.equalsIgnoreCase("1")) {
                            holder.referButton.setVisibility(View.VISIBLE);
                            layoutTopButton(holder.referButton, "1");
                        }

                    } else {
                        // x, y and z stand for listing, calculator and refer. Refer pairs with
                        // listing, else with calculator, else stands alone at full width. Without
                        // refer, listing or else calculator stands alone at full width, or no
                        // button shows.
                        String x = "0", y = "0", z = "0";

                        if (showRefer.equalsIgnoreCase("1"))
                            z = "1";

                        if (showListing.equalsIgnoreCase("1"))
                            x = "1";


                        if (showCalculator.equalsIgnoreCase("1"))
                            y = "1";


                        if (z.equalsIgnoreCase("1")) {

                            if (x.equalsIgnoreCase("1")) {
                                holder.listingButton.setVisibility(View.VISIBLE);
                                holder.calculatorButton.setVisibility(View.GONE);
                                layoutTopButton(holder.referButton, "0");
                                layoutTopButton(holder.listingButton, "0");
                            } else if (y.equalsIgnoreCase("1")) {
                                holder.listingButton.setVisibility(View.GONE);
                                holder.calculatorButton.setVisibility(View.VISIBLE);
                                layoutTopButton(holder.referButton, "0");
                                layoutTopButton(holder.calculatorButton, "0");
                            } else {
                                holder.listingButton.setVisibility(View.GONE);
                                holder.calculatorButton.setVisibility(View.GONE);
                                layoutTopButton(holder.referButton, "1");
                            }


                        } else {


                            if (x.equalsIgnoreCase("1")) {
                                holder.listingButton.setVisibility(View.VISIBLE);
                                holder.calculatorButton.setVisibility(View.GONE);
                                layoutTopButton(holder.listingButton, "1");
                            } else if (y.equalsIgnoreCase("1")) {
                                holder.listingButton.setVisibility(View.GONE);
                                holder.calculatorButton.setVisibility(View.VISIBLE);
                                layoutTopButton(holder.calculatorButton, "1");
                            } else {
                                holder.listingButton.setVisibility(View.GONE);
                                holder.calculatorButton.setVisibility(View.GONE);
                            }


                        }
                    }

                    // The agent icon is hidden exactly in the case where onItemClicked ignores
                    // header taps.
                    if (businessList.equalsIgnoreCase("0") && owner.equalsIgnoreCase("1")) {
                        holder.agentImage.setVisibility(View.GONE);
                    } else {
                        holder.agentImage.setVisibility(View.VISIBLE);
                    }
                }


                // resize the header once the text has been laid out
                new Handler().postDelayed(new Runnable() {
                    // Runs 500 ms later so the TextViews have been laid out and getLineCount
                    // reflects the wrapped text. The base height is 150 dp for compact headers.
                    // Otherwise it is 260 dp when any button flag is "1", or 210 dp on a business
                    // list and 200 dp on a personal one. Each extra line of the list name, company
                    // or full name adds 20 dp. For example, base 260 with a three-line company
                    // gives 300 dp.
                    public void run() {

                        String rowheight = "";
                        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                        if (myPrefs.getString("agent_account_type", "").equalsIgnoreCase("7") || myPrefs.getString("agent_account_type", "").equalsIgnoreCase("10") || myPrefs.getString("agent_account_type", "").equalsIgnoreCase("11"))
                            rowheight = "150";
                        else {
                            if (businessList.equalsIgnoreCase("1")) {
                                if (showRefer.equalsIgnoreCase("1") || showCalculator.equalsIgnoreCase("1") || showListing.equalsIgnoreCase("1"))
                                    rowheight = "260";
                                else
                                    rowheight = "210";
                            } else {

                                if (showRefer.equalsIgnoreCase("1") || showCalculator.equalsIgnoreCase("1") || showListing.equalsIgnoreCase("1"))
                                    rowheight = "260";
                                else
                                    rowheight = "200";
                            }
                        }

                        int rowHeightInt = Integer.parseInt(rowheight);

                        int listNameLineCount = holder.listNameText.getLineCount();
                        int companyLineCount = holder.companyText.getLineCount();
                        int fullNameLineCount = holder.fullNameText.getLineCount();

                        if (listNameLineCount > 1)
                            rowHeightInt += (listNameLineCount - 1) * 20;

                        if (companyLineCount > 1)
                            rowHeightInt += (companyLineCount - 1) * 20;

                        if (fullNameLineCount > 1)
                            rowHeightInt += (fullNameLineCount - 1) * 20;


                        // Converts dp to pixels. The result is stored in rowHeight and applied to
                        // both the header and its background image.
                        rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rowHeightInt, getResources().getDisplayMetrics());


                        RelativeLayout.LayoutParams businessLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
                        holder.businessView.setLayoutParams(businessLayout);

                        RelativeLayout.LayoutParams bgLayout = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight);
                        holder.bgImage.setLayoutParams(bgLayout);
                    }
                }, 500);

                // The cached list image is named "list_id" + the list id + ".png"; without it, a
                // monogram of the agent's initials on a grey circle is used.
                String listId = "list_id" + myPrefs.getString("list_id", "");
                String listFilename = listId + ".png";
                Logger.logInfo("error", listFilename);
                File file = getFileStreamPath(listFilename);


                if (file.exists()) {
                    Bitmap bitmap = new ImageStore().loadStoredImage(AgentDashboard.this, listFilename);
                    holder.menImage.setImageBitmap(bitmap);

                } else {
                    // load monogram

                    Logger.logInfo("set vendorpicture", "fullname=" + agentFullName);

                    String vendorInitials = new InitialsFormatter().getInitials(agentFullName);

                    int bg_color = Color.parseColor("#ADADAD");

                    AvatarDrawableFactory letterDrawable = AvatarDrawableFactory.getInstance().createAvatar(vendorInitials, bg_color);

                    holder.menImage.setBackgroundDrawable(letterDrawable);

                }

                // The background image is named "id" + agent_id + "bg.png". If it is missing, the
                // recycled view keeps whatever background it had.
                String bgFilename = "id" + myPrefs.getString("agent_id", "") + "bg.png";
                Logger.logInfo("error", bgFilename);

                File bgFile = getFileStreamPath(bgFilename);

                if (bgFile.exists()) {
                    Bitmap bitmap = new ImageStore().loadStoredImage(AgentDashboard.this, bgFilename);
                    android.graphics.drawable.BitmapDrawable ob = new android.graphics.drawable.BitmapDrawable(getResources(), bitmap);
                    holder.bgImage.setBackgroundDrawable(ob);
                }

                tracker.runGarbageCollection();

                // Listeners are set again on every bind, replacing the previous ones on a recycled
                // view.
                holder.referButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        if (agentStatus.equalsIgnoreCase("1")) {
                            AgentDetailsTask agentDetailsTask = new AgentDetailsTask("1");
                            agentDetailsTask.execute(new String[0]);
                        } else {
                            loadAgentData();
                        }
                    }
                });

                holder.browseButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        tracker.runGarbageCollection();

                        if (agentStatus.equalsIgnoreCase("1")) {
                            Intent intent = new Intent(AgentDashboard.this, AgentList.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, 12);
                        } else {
                            loadAgentData();
                        }

                    }
                });

                // Reads the vendor fields at tap time from the current agentJson. A parse failure
                // still opens the calculator, with empty extras.
                holder.calculatorButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {
                        String vendorId = "", email = "", listId = "", vendorAccountType = "", vendorOfficeId = "";
                        try {
                            JSONObject json = new JSONObject(agentJson);
                            JSONArray jsonArray = json.getJSONArray("vendor");
                            JSONObject jObj = jsonArray.getJSONObject(0);
                            vendorId = jObj.getString("id");
                            email = jObj.getString("email");
                            listId = jObj.getString("list_id");
                            vendorAccountType = jObj.getString("account_type");
                            vendorOfficeId = jObj.getString("office_id");
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }

                        Intent intent = new Intent(AgentDashboard.this, Calculator.class);
                        intent.putExtra("vendor_id", vendorId);
                        intent.putExtra("email", email);
                        intent.putExtra("list_id", listId);
                        intent.putExtra("account_type", vendorAccountType);
                        intent.putExtra("office_id", vendorOfficeId);
                        intent.putExtra("owner", owner);
                        intent.putExtra("business", businessList);
                        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivityForResult(intent, 8);
                    }
                });

                holder.listingButton.setOnClickListener(new android.view.View.OnClickListener() {
                    public void onClick(View v) {

                        if (!listingUrl.startsWith("http://") && !listingUrl.startsWith("https://"))
                            listingUrl = "http://" + listingUrl;

                        // ACTION_VIEW hands the URL to whichever app handles it. Request 17 is
                        // tracked as a listing visit in onActivityResult.
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(listingUrl));
                        startActivityForResult(intent, 17);
                    }
                });

            } else {
                // The placeholder row shows only the "no list" text.
                if (visibleItems.size() == 0 && position == 1) {
                    // empty row
                    holder.rowLayout.setVisibility(View.GONE);
                    holder.businessView.setVisibility(View.GONE);
                    holder.noListText.setVisibility(View.VISIBLE);
                } else {

                    // The white background is reset on every bind, so a recycled ad row does not
                    // keep its highlight.
                    holder.rowLayout.setVisibility(View.VISIBLE);
                    holder.rowLayout.setBackgroundColor(Color.WHITE);
                    holder.businessView.setVisibility(View.GONE);
                    holder.noListText.setVisibility(View.GONE);

                    // Category rows carry no name, company or list_name_on, and provider rows
                    // carry no category_name. Each key is used only in the branch where it exists.
                    String categoryId = visibleItems.get(position - 1).get("category_id");
                    String categoryName = visibleItems.get(position - 1).get("category_name");
                    String isCategory = visibleItems.get(position - 1).get("is_category");
                    String listNameOn = visibleItems.get(position - 1).get("list_name_on");
                    String fullName = visibleItems.get(position - 1).get("name");
                    String company = visibleItems.get(position - 1).get("company");
                    String providerId = visibleItems.get(position - 1).get("id");
                    String ad = visibleItems.get(position - 1).get("ad");

                    SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                    if (isCategory.equalsIgnoreCase("1")) {

                        holder.categoryImage.setVisibility(View.VISIBLE);

                        // Category images are read from "categoryid" + id + ".png". Without that
                        // file, the default drawable saved in the holder is used.
                        final String filename2 = "categoryid" + categoryId + ".png";
                        Bitmap bitmap2 = new ImageStore().loadStoredImage(AgentDashboard.this, filename2);

                        if (bitmap2 != null) {
                            holder.categoryImage.setImageBitmap(bitmap2);
                        } else {
                            holder.categoryImage.setImageDrawable(holder.categoryImageDefault);
                        }
                        holder.arrowImage.setVisibility(View.VISIBLE);
                        // The rotation is reset first because views are recycled. Expanded
                        // categories are turned -90 degrees after 50 ms.
                        holder.arrowImage.setRotation(0);

                        holder.categoryImage.setColorFilter(Color.parseColor("#555555"), android.graphics.PorterDuff.Mode.SRC_ATOP);

                        if (visibleItems.get(position - 1).get("show_providers").equalsIgnoreCase("1")) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Actions to do after 50 milliseconds
                                    Logger.logInfo("error", "rotate for category " + categoryName);
                                    holder.arrowImage.setRotation(-90);

                                }
                            }, 50);


                        }

                        holder.categoryText.setText(categoryName);
                    } else {
                        holder.categoryImage.setVisibility(View.INVISIBLE);
                        holder.arrowImage.setVisibility(View.GONE);


                        // With list_name_on "1" and both name and company non-blank, the label is
                        // "name | company". Otherwise it is the company if non-blank, else the
                        // name.
                        if (listNameOn.equalsIgnoreCase("1") && fullName.trim().length() > 0 && company.trim().length() > 0) {
                            holder.categoryText.setText(fullName + " | " + company);
                        } else {
                            if (company.trim().length() > 0) {
                                holder.categoryText.setText(company);
                            } else {
                                holder.categoryText.setText(fullName);
                            }
                        }

                        // Rows marked as ads are highlighted only while advertising is enabled for
                        // the whole list.
                        if (ad.equalsIgnoreCase("1") && enableAdvertising.equalsIgnoreCase("1"))
                            holder.rowLayout.setBackgroundColor(Color.parseColor("#B2D3EB"));

                    }

                    // The tag is the adapter position that onItemClicked reads.
                    holder.itemView.setTag(position);

                    // load the next page when the last visible row is bound
                    if (visibleItems.size() < displayItems.size() && displayItems.size() > 0 && position == visibleItems.size()) {
                        // Binding the last visible row while more display rows exist loads the
                        // next page. For example, with 100 visible and 250 displayed, binding
                        // position 100 grows the list to 200.
                        loadMoreItems(100);
                    }
                    // Returning here skips the shared tag line below, which the header and
                    // placeholder use.
                    return;
                }

            }

            holder.itemView.setTag(position);
        }

        @Override
        public long getItemId(int position) {
            // mItemList is the library's copy of the pairs passed in setItemList; the first value
            // is the stable id.
            return mItemList.get(position).first;
        }
    }

    /**
     * Synchronous version of loadAgentData, run on the calling thread (onCreate uses it). It does
     * not load banner ids or start the banner; downloadImages does that once the refresh
     * completes.
     */
    public void loadLocalData() {

        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        ResultsDatabase db = ResultsDatabase.getInstance();

        agentJson = db.fetchAgentDetails(myPrefs.getString("agent_id", ""), Endpoints.appId, myPrefs.getString("list_id", ""), myPrefs.getString("user_id", ""));

        try {
            if (agentJson != null && agentJson.length() > 0) {
                JSONObject json = new JSONObject(agentJson);
                JSONObject jsonStatus = new JSONObject(json.getString("status"));
                agentStatus = jsonStatus.getString("status");

                if (agentStatus.equalsIgnoreCase("1")) {
                    hasLocalData = true;
                    hasRemoteData = false;

                    // Called directly because this already runs on the UI thread.
                    applyDashboardData();
                } else {
                    hasLocalData = false;
                    hasRemoteData = false;

                    showNoData();
                }
            } else {
                hasLocalData = false;
                hasRemoteData = false;

                showNoData();
            }
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        tracker.runGarbageCollection();

        Boolean linkStatus = true;

        // Same connectivity choice as loadAgentData: a plain check when the cache is usable,
        // isOnlineOrAlert otherwise.
        if (agentStatus.equalsIgnoreCase("1")) {
            linkStatus = tracker.isNetworkConnected();
        } else {
            linkStatus = tracker.isOnlineOrAlert();
        }

        onLocalLoaded(linkStatus);
    }

    /**
     * Passes the result to the Facebook callback manager, records share and listing actions, and
     * sets flags from the returned extras. It then reloads the dashboard only when the edited or
     * refresh flag in preferences asks for it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {


        super.onActivityResult(requestCode, resultCode, data);

        facebookManager.onActivityResult(requestCode, resultCode, data);
        tracker.runGarbageCollection();

        Logger.logInfo("onActivityResult", "resultCode " + resultCode + " requestCode " + requestCode);

        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // These ids describe the current selection for the activity-tracking calls below.
        String userId = myPrefs.getString("user_id", "");

        String vendorId = myPrefs.getString("agent_id", "");
        String accountType = myPrefs.getString("agent_account_type", "");
        String officeId = "";
        String listId = myPrefs.getString("list_id", "");

        // For account types 7, 10 and 11 the office is tracked instead of the vendor.
        if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")) {
            officeId = myPrefs.getString("agent_office_id", "");
            vendorId = "";
        }

        String action = "";
        String refresh = "";
        String edited = "";

        switch (requestCode) {
            case 1:
                // settings button

                if (data != null) {
                    // A list deleted in settings is passed on to this screen's caller, and this
                    // screen closes.
                    if (data.hasExtra("deleted")) {

                        Logger.logInfo("error", "data.hasExtra(\"deleted\")");

                        Intent i = new Intent();
                        i.putExtra("deleted", "1");
                        setResult(RESULT_OK, i);
                        finish();
                    }
                }

                break;

            case 6:
                // add button

                if (data != null) {
                    // Adding (6) and editing (7) only set the edited flag; the reload decision
                    // comes after the switch.
                    if (data.hasExtra("edited")) {
                        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
                        myPrefsEditor.putString("edited", "1");
                        myPrefsEditor.commit();
                    }
                }
                break;

            case 7:
                // edit


                if (data != null) {
                    if (data.hasExtra("edited")) {
                        SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
                        myPrefsEditor.putString("edited", "1");
                        myPrefsEditor.commit();
                    }
                }
                break;


            case 15:
                // Only a RESULT_OK return from the share intent counts as a successful Twitter
                // share.
                if (resultCode == RESULT_OK) {
                    action = "share_agent_profile_on_twitter";
                    Logger.logInfo("share agent profile by twitter", "success");

                    SharedPreferences.Editor myPrefsEditor2 = myPrefs.edit();
                    // Sets time_of_prompt to max_time_of_prompt after a completed share.
                    myPrefsEditor2.putInt("time_of_prompt", myPrefs.getInt("max_time_of_prompt", 0));
                    myPrefsEditor2.commit();
                    tracker.trackShareActivity(userId, myPrefs.getString("id", ""), vendorId, officeId, listId, action, "", "");

                } else {
                    Logger.logInfo("share agent profile by twitter", "fail");
                }
                break;
            case 17:
                action = "open_agent_listing";
                tracker.trackShareActivity(userId, myPrefs.getString("id", ""), vendorId, officeId, listId, action, "", "");
                break;
        }

        // Any request code above 20 is logged and tracked as a Facebook profile share, whatever
        // the result code.
        if (requestCode > 20) {
            Logger.logInfo("share agent profile by facebook", "success");
            action = "share_agent_profile_on_facebook";

            tracker.trackShareActivity(userId, myPrefs.getString("id", ""), vendorId, officeId, listId, action, "", "");
        }

        refresh = myPrefs.getString("refresh", "");
        edited = myPrefs.getString("edited", "");

        Logger.logInfo("refresh", refresh);
        Logger.logInfo("edited", edited);


        // Outside the embedded app, edited is cleared and the dashboard reloads. Inside it, edited
        // stays "1" so the back button can report it to the caller; the reload there still happens
        // through the branch below.
        if (edited.equalsIgnoreCase("1") && !myPrefs.getString("is_clientlinkt_app", "").equalsIgnoreCase("1")) {
            SharedPreferences.Editor myPrefsEditor = myPrefs.edit();

            myPrefsEditor.putString("edited", "0");
            myPrefsEditor.commit();

            Logger.logInfo("error", "edited");
        } else {
            // edited or refresh = 1

            if (refresh.equalsIgnoreCase("1") || edited.equalsIgnoreCase("1")) {

                // refresh is consumed here so the next result does not reload again.
                SharedPreferences.Editor myPrefsEditor = myPrefs.edit();
                myPrefsEditor.putString("refresh", "0");
                myPrefsEditor.commit();
            } else {
                // Neither flag is set, so nothing changed and no reload happens.
                return;

            }

        }

        // reload data into list
        onDataChanged();

        // The reload reads the cache first, then refreshes from the server if online.
        loadAgentData();



    }

    /**
     * Finishes the activity normally. Outside the embedded app it then ends the whole process with
     * System.exit(0).
     */
    @Override
    public void onBackPressed() {

        super.onBackPressed();

        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        if (!myPrefs.getString("is_clientlinkt_app", "").equalsIgnoreCase("1"))
            System.exit(0);

    }




    /**
     * Handles the views that registered this activity as their listener: the add button, the share
     * and settings icons, and the three share-dialog buttons. The other cases mirror the header
     * buttons' own listeners. Every action except the calculator, listing and dialog buttons runs
     * loadAgentData instead when agentStatus is not "1".
     */
    @Override
    public void onClick(View v) {

        SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String userId = myPrefs.getString("user_id", "");

        Intent intent = null;

        switch (v.getId()) {
            case R.id.referBtn:

                if (agentStatus.equalsIgnoreCase("1")) {
                    AgentDetailsTask agentDetailsTask = new AgentDetailsTask("1");
                    agentDetailsTask.execute(new String[0]);

                } else {
                    loadAgentData();
                }

                break;

            case R.id.browseAgentBtn:
                tracker.runGarbageCollection();
                if (agentStatus.equalsIgnoreCase("1")) {
                    intent = new Intent(AgentDashboard.this, AgentList.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivityForResult(intent, 12);

                } else {
                    loadAgentData();
                }
                break;

            // The add, share and settings actions each start a task that parses agentJson and
            // opens the matching screen.
            case R.id.myFAB:
                if (agentStatus.equalsIgnoreCase("1")) {
                    AddProviderTask editTask = new AddProviderTask();
                    editTask.execute(new String[0]);

                } else {
                    loadAgentData();
                }
                break;

            case R.id.shareBtn:
                if (agentStatus.equalsIgnoreCase("1")) {
                    ShareListTask editTask = new ShareListTask();
                    editTask.execute(new String[0]);

                } else {
                    loadAgentData();
                }
                break;

            case R.id.settingBtn:
                if (agentStatus.equalsIgnoreCase("1")) {
                    ListSettingsTask editTask = new ListSettingsTask();
                    editTask.execute(new String[0]);

                } else {
                    loadAgentData();
                }
                break;

            // Tapping the header opens the agent profile, as AgentDetailsTask does in any mode
            // other than "1".
            case R.id.businessView:

                if (agentStatus.equalsIgnoreCase("1")) {
                    AgentDetailsTask agentDetailsTask = new AgentDetailsTask("0");
                    agentDetailsTask.execute(new String[0]);

                } else {
                    loadAgentData();
                }

                break;

            // Unlike the header's own calculator listener, this one sends no account_type or
            // office_id.
            case R.id.calculatorBtn: {
                String vendorId = "", email = "", listId = "";
                try {
                    JSONObject json = new JSONObject(agentJson);
                    JSONArray jsonArray = json.getJSONArray("vendor");
                    JSONObject jObj = jsonArray.getJSONObject(0);
                    vendorId = jObj.getString("id");
                    email = jObj.getString("email");
                    listId = jObj.getString("list_id");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

                intent = new Intent(AgentDashboard.this, Calculator.class);
                intent.putExtra("vendor_id", vendorId);
                intent.putExtra("email", email);
                intent.putExtra("list_id", listId);
                intent.putExtra("owner", owner);
                intent.putExtra("business", businessList);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, 8);

                break;
            }

            case R.id.listingBtn:

                if (!listingUrl.startsWith("http://") && !listingUrl.startsWith("https://"))
                    listingUrl = "http://" + listingUrl;

                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(listingUrl));
                startActivityForResult(intent, 17);

                break;

            // Closes the dialog, marks the share as a profile share rather than an app share, and
            // opens Facebook's share dialog with the stored profile link when it can be shown.
            case R.id.Btn1: {
                Logger.logInfo("error", "click on facebook");

                shareDialog.dismiss();

                SharedPreferences.Editor myPrefsEditor3 = myPrefs.edit();

                String shareText3 =  myPrefs.getString("share_agent_profile_facebook", "");
                String link3 = myPrefs.getString("share_agent_profile_facebook_link", "");
                myPrefsEditor3.putString("is_share_app", "0");
                myPrefsEditor3.commit();

                if (ShareDialog.canShow(ShareLinkContent.class)) {

                    // The result comes back through facebookManager in onActivityResult.
                    final ShareLinkContent content = new ShareLinkContent.Builder().setContentUrl(Uri.parse(link3)).build();
                    new ShareDialog(AgentDashboard.this).show(content);

                }


                break;
            }

            // getPackageInfo throws NameNotFoundException when the Twitter app is missing, which
            // leads to the alert below. Otherwise a plain-text SEND intent is aimed at the first
            // matching activity whose class name contains "twitter". If none matches, it stays
            // implicit and the system resolves it.
            case R.id.Btn2: {
                Logger.logInfo("error", "click on twitter");

                shareDialog.dismiss();

                SharedPreferences myPrefs5 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor myPrefsEditor5 = myPrefs5.edit();
                // Like the Facebook branch, marks this as a profile share rather than an app
                // share.
                myPrefsEditor5.putString("is_share_app", "0");
                myPrefsEditor5.commit();

                String shareText5 = myPrefs5.getString("share_agent_profile_twitter", "");

                PackageManager pm5= getPackageManager();
                try
                {
                    pm5.getPackageInfo("com.twitter.android", PackageManager.GET_ACTIVITIES);
                    Logger.logInfo("twitter ","is installed");

                    Intent materialFileViewerIntent = new Intent("android.intent.action.SEND");
                    materialFileViewerIntent.putExtra(Intent.EXTRA_TEXT, shareText5);
                    materialFileViewerIntent.setType("text/plain");

                    // MATCH_DEFAULT_ONLY lists the activities that could handle an implicit SEND
                    // intent.
                    final List<ResolveInfo> matches = pm5.queryIntentActivities(materialFileViewerIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    for (final ResolveInfo info : matches) {
                        if (info.activityInfo.name.contains("twitter") ) {
                            Logger.logInfo("packname", info.activityInfo.packageName);
                            Logger.logInfo("activityname", info.activityInfo.name);
                            // Setting an explicit class skips the app chooser.
                            materialFileViewerIntent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
                            break;

                        }
                    }

                    // Request 15 lets onActivityResult track the share when RESULT_OK comes back.
                    startActivityForResult(materialFileViewerIntent, 15);
                }
                catch (final PackageManager.NameNotFoundException e)
                {
                    e.printStackTrace();
                    Logger.logInfo("twitter ","is not installed");

                    AlertDialog.Builder builder = new AlertDialog.Builder(AgentDashboard.this);
                    builder.setMessage("Your device hasn't installed Twitter app.");
                    builder.setCancelable(true);
                    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

                    AlertDialog alert11 = builder.create();
                    alert11.show();


                }



                break;
            }

            // Only closes the dialog.
            case R.id.Btn3:
                Logger.logInfo("error", "click on dismiss");
                shareDialog.dismiss();
                break;

        }

    }


    /**
     * Setup order matters. The window flag must come before setContentView. tracker and the
     * database singleton must exist before loadLocalData uses them. The list fields are reset
     * before the first load. The edited flag is reset only after loading, so later edits are
     * noticed in onActivityResult.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The Facebook SDK is initialised before the CallbackManager is created below.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.agent_dashboard);
        tracker = new ActivityTracker(AgentDashboard.this);
        facebookManager = CallbackManager.Factory.create();



        tracker.runGarbageCollection();

        Logger.logInfo("in agent dashboard", "true");
        // The share dialog is built once, with a transparent window background so the layout's own
        // shape shows; tapping outside closes it.
        shareDialog = new Dialog(this);
        shareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shareDialog.setContentView(R.layout.profile_share_dialog);
        shareDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        shareDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        shareDialog.setCanceledOnTouchOutside(true);

        shareTitleText = (TextView) shareDialog.findViewById(R.id.titleText);
        shareSubtitleText = (TextView) shareDialog.findViewById(R.id.subtitleText);
        shareProfileImage = (CircularImageView) shareDialog.findViewById(R.id.profileImage);
        shareOfficeLogo = (ImageView) shareDialog.findViewById(R.id.officeLogoImage);
        facebookButton = (Button) shareDialog.findViewById(R.id.Btn1);
        twitterButton = (Button) shareDialog.findViewById(R.id.Btn2);
        dismissButton = (Button) shareDialog.findViewById(R.id.Btn3);

        facebookButton.setOnClickListener(this);
        twitterButton.setOnClickListener(this);
        dismissButton.setOnClickListener(this);


        // Must run before loadLocalData, which calls ResultsDatabase.getInstance().
        ResultsDatabase.initializeInstance(new ClientDbHelper(this));

        agentTitleEnabled = false;

        // -1 lets the first banner draw pick any index.
        bannerIndex = -1;
        // Starting header height of 230 dp, used until the first delayed resize runs.
        rowHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 230, getResources().getDisplayMetrics());
        bannerView = (RelativeLayout) findViewById(R.id.bannerView);
        bannerImage = (ImageView) findViewById(R.id.bannerImage);
        logoImage = (ImageView) findViewById(R.id.logo);
        shareImage = (ImageView) findViewById(R.id.shareBtn);
        backImage = (ImageView) findViewById(R.id.back);
        settingsImage = (ImageView) findViewById(R.id.settingBtn);
        RelativeLayout topBar = (RelativeLayout) findViewById(R.id.top_bar);

        providerList = (DragListView) findViewById(R.id.listProviders);

        providerList.setFocusable(false);

        providerList.getRecyclerView().setNestedScrollingEnabled(false);

        // Drag rules: starting a drag on an expanded category collapses it so the block moves as
        // one row. A drop reorders dataSource only between two providers of the same category or
        // between two categories; any other drop leaves the data as it was. Positions are adapter
        // positions, so position - 1 indexes displayItems and 0 is the header.
        providerList.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {
                Logger.logInfo("onItemDragStarted", "position=" + position);

                // auto collapse provider on start drag

                if (dragEnabled && agentStatus.equalsIgnoreCase("1")) {
                    // The header cannot be dragged.
                    if (position == 0)
                        return;

                    if (displayItems.get(position - 1).get("is_category").equalsIgnoreCase("1")) {
                        // for category
                        int dataSourceIndex = 0;
                        String categoryId = displayItems.get(position - 1).get("category_id");

                        // As in openItem, the first row with this category_id is the category row
                        // itself.
                        for (HashMap<String, String> map : dataSource) {
                            if (map.get("category_id").equalsIgnoreCase(categoryId))
                                break;

                            dataSourceIndex++;
                        }

                        Logger.logInfo("error", "category_id id " + categoryId + " index in dataSource " + dataSourceIndex);

                        String showProviders = dataSource.get(dataSourceIndex).get("show_providers");

                        // Only an expanded category is collapsed. expandedCategoryIds is not
                        // changed, so a later reparse expands it again.
                        if (showProviders.equalsIgnoreCase("1")) {
                            showProviders = "0";

                            HashMap<String, String> categoryFields = new HashMap<String, String>();

                            categoryFields.put("is_category", "1");
                            categoryFields.put("category_id", dataSource.get(dataSourceIndex).get("category_id"));
                            categoryFields.put("category_name", dataSource.get(dataSourceIndex).get("category_name"));
                            categoryFields.put("count", dataSource.get(dataSourceIndex).get("count"));
                            categoryFields.put("show_providers", showProviders);

                            dataSource.set(dataSourceIndex, categoryFields);

                            rebuildVisibleList();

                            // refreshListView rebuilds the adapter so the collapsed providers
                            // leave the list during the drag.
                            refreshListView();
                            tracker.runGarbageCollection();
                        }


                    }
                }


            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {


                Logger.logInfo("onItemDragEnded", "fromPosition=" + fromPosition + ", toPosition=" + toPosition);

                // A drop back in the same place changes nothing and skips the refresh.
                if (fromPosition != toPosition) {
                    if (fromPosition == 0)
                        return;

                    if (toPosition == 0)
                        return;

                    // Both rows must be of the same kind, and providers must share a category;
                    // otherwise only the refresh at the end runs.
                    if (displayItems.get(fromPosition - 1).get("is_category").equalsIgnoreCase(displayItems.get(toPosition - 1).get("is_category"))) {
                        // for item on same level

                        if (displayItems.get(fromPosition - 1).get("is_category").equalsIgnoreCase("0")) {
                            String categoryId = displayItems.get(fromPosition - 1).get("category_id");
                            String destinationCategoryId = displayItems.get(toPosition - 1).get("category_id");

                            if (categoryId.equalsIgnoreCase(destinationCategoryId)) {
                                // for provider
                                Logger.logInfo("onItemDrop", "move provider");

                                Logger.logInfo("before move dataSource ", "" + dataSource);
                                Logger.logInfo("before move dataSource size", "" + dataSource.size());

                                String providerId = displayItems.get(fromPosition - 1).get("id");
                                String destinationProviderId = displayItems.get(toPosition - 1).get("id");

                                int sourceIndex = 0;

                                // Searching dataSource rather than using display positions keeps
                                // the indexes right even when other categories are collapsed.
                                for (HashMap<String, String> map : dataSource) {
                                    if (map.get("is_category").equalsIgnoreCase("0"))
                                        if (map.get("category_id").equalsIgnoreCase(categoryId))
                                            if (map.get("id").equalsIgnoreCase(providerId))
                                                break;

                                    sourceIndex++;
                                }

                                int destinationIndex = 0;

                                for (HashMap<String, String> map : dataSource) {
                                    if (map.get("is_category").equalsIgnoreCase("0"))
                                        if (map.get("category_id").equalsIgnoreCase(categoryId))
                                            if (map.get("id").equalsIgnoreCase(destinationProviderId))
                                                break;

                                    destinationIndex++;
                                }

                                Logger.logInfo("onItemDrop", "sourceIndex=" + sourceIndex + ", destinationIndex=" + destinationIndex);

                                // Builds the new order in four parts: rows before both indexes,
                                // the moved row and the rows it passes, then the rest. For
                                // example, with [C0, P1, P2, P3, C4], moving P3 (3) onto P1 (1)
                                // gives [C0, P3, P1, P2, C4]. Moving P1 (1) onto P3 (3) gives [C0,
                                // P2, P3, P1, C4].
                                ArrayList<HashMap<String, String>> newdataSource = new ArrayList<HashMap<String, String>>();

                                for (int i = 0; i < Math.min(sourceIndex, destinationIndex); i++) {
                                    // keep the first N items that will never be changed

                                    Logger.logInfo("onItemDrop", "keep data at index " + i);
                                    newdataSource.add(dataSource.get(i));
                                }

                                // Moving backward puts the dragged row first, then the rows from
                                // the destination up to the source.
                                if (sourceIndex > destinationIndex) {
                                    Logger.logInfo("onItemDrop", "move data backward ");

                                    newdataSource.add(dataSource.get(sourceIndex));
                                    Logger.logInfo("onItemDrop", "move data at index " + sourceIndex + " backward to become data at index " + (newdataSource.size() - 1));

                                    for (int i = destinationIndex; i < sourceIndex; i++) {
                                        newdataSource.add(dataSource.get(i));
                                        Logger.logInfo("onItemDrop", "move data at index " + i + " forward to become data at index " + (newdataSource.size() - 1));
                                    }
                                } else {
                                    // source < destination
                                    Logger.logInfo("onItemDrop", "move data forward ");

                                    // Moving forward puts the passed rows first, up to and
                                    // including the destination, then the dragged row, so it lands
                                    // just after the destination.
                                    for (int i = sourceIndex + 1; i < destinationIndex + 1; i++) {
                                        newdataSource.add(dataSource.get(i));
                                        Logger.logInfo("onItemDrop", "keep data at index " + i + ", but the index becom " + (newdataSource.size() - 1));
                                    }

                                    newdataSource.add(dataSource.get(sourceIndex));
                                    Logger.logInfo("onItemDrop", "move data at index " + sourceIndex + " forward to become data at index " + (newdataSource.size() - 1));
                                }

                                // The tail starts just past whichever index is larger, so no row
                                // is copied twice.
                                for (int i = Math.max(sourceIndex + 1, destinationIndex + 1); i < dataSource.size(); i++) {
                                    // keep the remaining items that will never be changed

                                    newdataSource.add(dataSource.get(i));
                                    Logger.logInfo("onItemDrop", "keep data at index " + i);
                                }

                                Logger.logInfo("after move newdataSource size", "" + newdataSource.size());
                                // Replaced as a new list, as parseCategories does.
                                dataSource = newdataSource;

                                rebuildVisibleList();

                                Logger.logInfo("after move dataSource size", "" + dataSource.size());
                                Logger.logInfo("after move dataSource ", "" + dataSource);

                                // The order is saved only when online; offline, the new order
                                // stays local until the next reload replaces it.
                                if (tracker.isOnlineOrAlert()) {
                                    SaveOrderTask saveOrderTask = new SaveOrderTask();
                                    saveOrderTask.execute(new String[0]);
                                }

                            }

                        } else {
                            // for category
                            Logger.logInfo("move category", "true");
                            Logger.logInfo("before move dataSource ", "" + dataSource);
                            Logger.logInfo("before move dataSource size", "" + dataSource.size());
                            // Categories move as whole blocks: the category row plus its provider
                            // rows.
                            int sourceCount = 0, sourceIndex = 0, destinationCount = 0, destinationIndex = 0;

                            String categoryId = displayItems.get(fromPosition - 1).get("category_id");
                            String destinationCategoryId = displayItems.get(toPosition - 1).get("category_id");
                            sourceIndex = 0;

                            for (HashMap<String, String> map : dataSource) {
                                if (map.get("is_category").equalsIgnoreCase("1"))
                                    if (map.get("category_id").equalsIgnoreCase(categoryId))
                                        break;

                                sourceIndex++;
                            }

                            destinationIndex = 0;

                            for (HashMap<String, String> map : dataSource) {
                                if (map.get("is_category").equalsIgnoreCase("1"))
                                    if (map.get("category_id").equalsIgnoreCase(destinationCategoryId))
                                        break;

                                destinationIndex++;
                            }

                            // number of rows of a category block: the category row plus the
                            // provider rows that follow it in dataSource
                            sourceCount = SortProviders.countProviderRows(dataSource, sourceIndex) + 1;
                            // For example, in [A, a1, a2, B, b1, C] with counts A 3 and C 1,
                            // moving A onto C gives [B, b1, C, A, a1, a2]. Moving C onto A gives
                            // [C, A, a1, a2, B, b1].
                            destinationCount = SortProviders.countProviderRows(dataSource, destinationIndex) + 1;

                            Logger.logInfo("onItemDrop", "sourceIndex=" + sourceIndex + ", sourceCount=" + (sourceCount - 1) + ", destinationIndex=" + destinationIndex + ", destinationCount=" + (destinationCount - 1));

                            ArrayList<HashMap<String, String>> newdataSource = new ArrayList<HashMap<String, String>>();

                            for (int i = 0; i < Math.min(sourceIndex, destinationIndex); i++) {
                                // keep the first N items that will never be changed

                                Logger.logInfo("onItemDrop", "keep data at index " + i);
                                newdataSource.add(dataSource.get(i));
                            }

                            if (sourceIndex > destinationIndex) {
                                Logger.logInfo("onItemDrop", "move data backward ");

                                // Moving backward puts the whole source block first, then every
                                // row from the destination category up to the source.
                                for (int i = sourceIndex; i < sourceIndex + sourceCount; i++) {
                                    newdataSource.add(dataSource.get(i));
                                    Logger.logInfo("onItemDrop", "keep data at index " + i + " backward to becom data at index " + (newdataSource.size() - 1));
                                }

                                for (int i = destinationIndex; i < sourceIndex; i++) {
                                    newdataSource.add(dataSource.get(i));
                                    Logger.logInfo("onItemDrop", "move data at index " + i + " forward to become data at index " + (newdataSource.size() - 1));
                                }
                            } else {
                                // source < destination
                                Logger.logInfo("onItemDrop", "move data forward ");

                                // Moving forward puts every row from after the source block to the
                                // end of the destination block first, then the source block, so it
                                // lands after the destination's providers.
                                for (int i = sourceIndex + sourceCount; i < destinationIndex + destinationCount; i++) {
                                    newdataSource.add(dataSource.get(i));
                                    Logger.logInfo("onItemDrop", "keep data at index " + i + ", but the index becom " + (newdataSource.size() - 1));
                                }

                                for (int i = sourceIndex; i < sourceIndex + sourceCount; i++) {
                                    newdataSource.add(dataSource.get(i));
                                    Logger.logInfo("onItemDrop", "move data at index " + i + " forward to becom data at index " + (newdataSource.size() - 1));
                                }
                            }

                            // The tail starts past the later of the two blocks, so each row
                            // appears exactly once.
                            for (int i = Math.max(sourceIndex + sourceCount, destinationIndex + destinationCount); i < dataSource.size(); i++) {
                                // keep the remaining items that will never be changed

                                newdataSource.add(dataSource.get(i));
                                Logger.logInfo("onItemDrop", "keep data at index " + i);
                            }

                            Logger.logInfo("after move newdataSource size", "" + newdataSource.size());
                            dataSource = newdataSource;

                            // Rebuilt from the new dataSource before the order is sent, so the
                            // screen matches what is saved.
                            rebuildVisibleList();


                            Logger.logInfo("after move dataSource size", "" + dataSource.size());
                            Logger.logInfo("after dataSource", "" + dataSource);

                            // As with provider moves, the server is told only when online.
                            if (tracker.isOnlineOrAlert()) {
                                SaveOrderTask saveOrderTask = new SaveOrderTask();
                                saveOrderTask.execute(new String[0]);
                            }


                        }


                    }

                    // Rebinds from displayItems, which also puts rows back where the data says
                    // after a drop that was not allowed.
                    refreshListView();
                }
            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {

            }
        });



        SharedPreferences myPrefs2 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // The logo is hidden when embedded in the clientlinkt app.
        if (myPrefs2.getString("is_clientlinkt_app", "").equalsIgnoreCase("1")) {
            logoImage.setVisibility(View.GONE);
        } else {
            logoImage.setVisibility(View.VISIBLE);
        }

        // The back icon shows only when this screen was opened from the list dashboard.
        if (myPrefs2.getString("screen", "").equalsIgnoreCase("list_dashboard")){
            backImage.setVisibility(View.VISIBLE);
        } else {
            backImage.setVisibility(View.GONE);
        }

        String primaryColor = myPrefs2.getString("primary_color", "");
        String isBackgroundWhite = "";

        if (Endpoints.defaultFlag)
            isBackgroundWhite = "1";
        else
            isBackgroundWhite = "0";

        // A stored is_background_white value overrides the default from Endpoints.defaultFlag, as
        // in applyDashboardData.
        if (myPrefs2.getString("is_background_white", "") != null && myPrefs2.getString("is_background_white", "").length() > 0)
            isBackgroundWhite = myPrefs2.getString("is_background_white", "");

        // On a white bar the icons are tinted with the primary colour; otherwise the bar takes
        // that colour. Color.parseColor throws for an empty value.
        if (isBackgroundWhite.equalsIgnoreCase("1")) {
            topBar.setBackgroundColor(Color.WHITE);
            // update top section
            backImage.setColorFilter(Color.parseColor(primaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
            shareImage.setColorFilter(Color.parseColor(primaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
            settingsImage.setColorFilter(Color.parseColor(primaryColor), android.graphics.PorterDuff.Mode.SRC_ATOP);
        } else {
            topBar.setBackgroundColor(Color.parseColor(primaryColor));
        }

        String secondaryColor = myPrefs2.getString("secondary_color", "");

        addFab = (FloatingActionButton) findViewById(R.id.myFAB);
        // The add button is tinted with the secondary colour; an empty value throws here too.
        addFab.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(secondaryColor)));
        addFab.setOnClickListener(this);

        // Fresh lists before the first load, so no stale rows from a recreated instance remain.
        displayItems = new ArrayList<HashMap<String, String>>();
        bannerProviderIds = new ArrayList<String>();
        expandedCategoryIds = new ArrayList<String>();
        dataSource = new ArrayList<HashMap<String, String>>();

        shareImage.setOnClickListener(this);
        settingsImage.setOnClickListener(this);

        // Returns to the caller with edited "1" if anything changed, and finishes without the
        // System.exit used by onBackPressed.
        backImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.logInfo("error", "click on back");
                Intent intent = new Intent();

                SharedPreferences myPrefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                String status = myPrefs.getString("edited", "");

                Logger.logInfo("edited", status);

                if (status.equalsIgnoreCase("1")) {
                    intent.putExtra("edited", "1");
                }

                setResult(RESULT_OK, intent);
                finish();

            }
        });

        // An app logo saved earlier in app-private storage is shown if present; otherwise the
        // layout's default stays.
        String filename = "logo.png";
        File file = getFileStreamPath(filename);

        if (file.exists()) {
            Logger.logInfo("filename", "image exist");

            Bitmap bitmap = new ImageStore().loadStoredImage(AgentDashboard.this, filename);
            logoImage.setImageBitmap(bitmap);
        }

        // Runs synchronously on the UI thread; a server refresh may start from inside it.
        loadLocalData();
        tracker.runGarbageCollection();

        onDataChanged();
        tracker.runGarbageCollection();

        String userId = myPrefs2.getString("user_id", "");
        // Records a screen view for the current user.
        tracker.trackUserActivity(userId, myPrefs2.getString("id", ""), "app_general", "Dashboard Screen", "");

        // edited is reset to "0" after the load, so only changes made from now on trigger the
        // reload in onActivityResult.
        SharedPreferences.Editor myPrefsEditor3 = myPrefs2.edit();
        myPrefsEditor3.putString("edited", "0");
        myPrefsEditor3.commit();

        if (tracker.isNetworkConnected()) {
            // The account status check runs on its own thread, only when a network is available.
            final Thread thread = new Thread(new Runnable() {
                public void run() {
                    tracker.fetchAccountStatus();

                }


            });

            thread.start();
        }


    }

    @Override
    public void onPause() {

        super.onPause();

    }

    @Override
    public void onResume() {

        super.onResume();

        Logger.logInfo("onResume", "in agent dashboard screen");

    }


}
