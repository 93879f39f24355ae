/*
 * Runs a search screen that filters locally stored providers and lists as the user types, and
 * draws each match as a provider row or a list row. For some account types it also loads offices,
 * first from ResultsDatabase and then from the server, and lets the user switch office through a
 * dialog. Two AsyncTasks post form data to the server: one fetches the office list, the other
 * vendor details. The vendor details are saved to the database, and their provider and category
 * images are handed to ImageStore for download. The activity fields results, searching, offices,
 * selectedOfficeIndex and status are shared by the UI thread, the tasks and plain worker threads.
 * onCreate must create syncManager and initialize ResultsDatabase before anything that reads them
 * runs.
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
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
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

/**
 * Every adapter and task here is an inner class. Each one reads and writes these activity fields
 * directly, so replacing a field such as results or offices changes what the next getView or click
 * sees.
 */
public class SearchActivity extends Activity {
    /**
     * Current search matches, one map per row. runSearch replaces this list with whatever the
     * ActivityTracker search returns. SearchResultAdapter and the row click handler read it
     * through the field, so they always see the latest list.
     */
    ArrayList<HashMap<String, String>> results = new ArrayList<HashMap<String, String>>();

    SearchView searchView;
    TextView instructionText;
    ListView resultList;
    Button officeButton;
    Dialog officeDialog;
    ListView officeListView;
    /**
     * True while the trimmed query has at least two characters. SearchResultAdapter reports zero
     * rows whenever this is false, even if results still holds entries.
     */
    Boolean searching = false;
    /**
     * Server status string. Both RemoteDiscountTask.fetchDiscounts and the parseSearchResponse
     * worker thread write it. handleDiscountResult only acts when it equals "1".
     */
    String status = "";
    ProgressDialog progressDialog = null;
    /**
     * Index into offices of the office shown on officeButton; -1 until updateSelectedOffice or a
     * picker tap sets it.
     */
    int selectedOfficeIndex = -1;
    ArrayList<HashMap<String, String>> offices = new ArrayList<HashMap<String, String>>();
    Boolean officesLoaded = false;
    /**
     * Gates the deletion of a locally stored provider image when the server sends an empty URL for
     * it. While false, stale files stay on disk.
     */
    Boolean deleteStaleImages = false;
    /**
     * Value of enable_advertising from the last successful vendor-details response. It is passed
     * to openAgentProfile when a provider row is tapped, and stays empty until a response arrives.
     */
    String advertisingEnabled = "";

    ActivityTracker syncManager;

    /**
     * Shows the result list and hides the instruction text only while searching. Callers run this
     * after setting a new adapter so both views agree with the searching flag.
     */
    public void updateListVisibility() {

        if (searching) {
            resultList.setVisibility(View.VISIBLE);
            instructionText.setVisibility(View.GONE);
        } else {
            resultList.setVisibility(View.GONE);
            instructionText.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Starts an OfficeListTask only when told a connection exists. Otherwise nothing happens and
     * offices keeps its current contents.
     */
    public void loadOffices(Boolean hasNetworkConnection) {
        if (hasNetworkConnection)
            (new OfficeListTask()).execute(new String[]{});
    }

    /**
     * Parses a vendor-details response off the UI thread and triggers image downloads, then
     * refreshes the result list on the UI thread. It returns at once. The UI refresh at the end
     * runs even when the response is empty, malformed or has a status other than "1".
     */
    public void parseSearchResponse(String response) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Read once per call, so images are skipped for the whole response if the device
                // is offline at this moment.
                Boolean isOnline = syncManager.isNetworkConnected();

                SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                try {
                    if (response != null && response.length() > 0) {


                        JSONObject json = new JSONObject(response);

                        // The top-level status field is itself a JSON string. It is parsed a
                        // second time to reach the inner status value.
                        String status_str = json.getString("status");
                        JSONObject statusJson = new JSONObject(status_str);

                        status = statusJson.getString("status");


                        // Only status "1" leads to image handling. "0" and any other value skip
                        // straight to the final list refresh.
                        if (!status.equalsIgnoreCase("0")) {
                            if (status.equalsIgnoreCase("1")) {

                                //load logo images
                                JSONArray profileArray = json.getJSONArray("provider");

                                // First pass over the provider array handles only logos. Banners
                                // and profile images are handled in a second pass after the list
                                // has been refreshed once.
                                for (int i = 0; i < profileArray.length(); i++) {
                                    JSONObject profile = profileArray.getJSONObject(i);

                                    String provider_id = profile.getString("id");
                                    String logoUrl = profile.getString("logo_url");
                                    String time_stamp = profile.getString("timestamp");


                                    // A non-empty logo URL is downloaded only when online. An
                                    // empty URL means the stored logo file for that provider id is
                                    // removed, but only if deleteStaleImages is set.
                                    if (logoUrl.length() > 0) {
                                        if (isOnline == true)
                                            new ImageStore().downloadProviderLogo(getApplicationContext(),time_stamp,logoUrl, provider_id);
                                    } else {//empty image, so delete
                                        if (deleteStaleImages == true) {
                                            // For provider id 42 this names the file
                                            // "provider_id42logo.png" in the app's private file
                                            // directory.
                                            String local_file_path = "provider_id" + provider_id + "logo.png";
                                            File f2 = getFileStreamPath(local_file_path);

                                            if (f2.exists()) {
                                                f2.delete();
                                            }
                                        }
                                    }
                                }


                                // Redraws the list after the logo pass. UI objects may only be
                                // touched on the main thread, hence runOnUiThread.
                                runOnUiThread(new Runnable() {
                                    public void run() {

                                        resultList.setAdapter(new SearchResultAdapter());
                                        updateListVisibility();
                                    }
                                });

                                // Second pass over the same "provider" array. For each provider it
                                // handles the banner and the profile image with the same
                                // download-or-delete rule as logos, each using the provider's
                                // timestamp.
                                JSONArray provider = json.getJSONArray("provider");

                                for (int i = 0; i < provider.length(); i++) {
                                    JSONObject object = provider.getJSONObject(i);

                                    String provider_id = object.getString("id");

                                    //load banner images
                                    String bannerUrl = object.getString("banner_url");
                                    String time_stamp = object.getString("timestamp");



                                    if (bannerUrl.length() > 0) {
                                        if (isOnline == true) {
                                            new ImageStore().downloadProviderBanner(getApplicationContext(),time_stamp,bannerUrl, provider_id);
                                        }
                                    } else {//empty image, so delete

                                        if (deleteStaleImages == true) {
                                            String local_file_path = "provider_id" + provider_id + "banner.png";
                                            File f2 = getFileStreamPath(local_file_path);

                                            if (f2.exists()) {
                                                f2.delete();
                                            }
                                        }


                                    }
                                    String profileUrl = object.getString("profile_url");
                                    if (profileUrl.length() > 0) {
                                        if (isOnline == true) {
                                            new ImageStore().downloadProviderProfile(getApplicationContext(),time_stamp,profileUrl, provider_id);

                                        }
                                    } else {//empty image, so delete

                                        if (deleteStaleImages == true) {
                                            String local_file_path = "provider_id" + provider_id + "profile.png";
                                            File f2 = getFileStreamPath(local_file_path);

                                            if (f2.exists()) {
                                                f2.delete();
                                            }
                                        }

                                    }


                                }
                                // Category images are only downloaded, never deleted, and only
                                // when online. Each one is keyed by the category id.
                                JSONArray categoryArray = json.getJSONArray("category");

                                for (int i = 0; i < categoryArray.length(); i++) {
                                    JSONObject category = categoryArray.getJSONObject(i);


                                    String id = category.getString("id");
                                    String categoryurl = category.getString("category_image");

                                    String time_stamp = category.getString("timestamp");


                                    // A failed JSON read anywhere in these loops is caught below.
                                    // Providers and categories after the failing entry are then
                                    // skipped.
                                    if (isOnline == true) {
                                        new ImageStore().downloadCategoryImage(getApplicationContext(),time_stamp,id,categoryurl);
                                    }
                                }

                            }
                        }


                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Runs on every path, including parse failures, so the list always reflects the
                // current results and searching state after a response.
                runOnUiThread(new Runnable() {
                    public void run() {

                        resultList.setAdapter(new SearchResultAdapter());
                        updateListVisibility();
                    }
                });


            }
        }).start();


    }

    /**
     * Rebuilds results from the local store for the current SearchView text and sets searching to
     * match the query length. It does not touch the adapter; callers set a new SearchResultAdapter
     * afterwards.
     */
    public void runSearch() {
        while (results.size() > 0) results.clear();

        // The query is lowercased and trimmed before both the length check and the lookup. For
        // example, "  Ab " becomes "ab", which has length 2 and so is searched.
        String query = searchView.getQuery().toString().toLowerCase().trim();


        // A query of zero or one character clears searching. The list emptied above stays empty.
        if (query.length() > 1) {

            searching = true;

            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            // The "screen" preference picks the lookup. "list_dashboard" searches by user only;
            // anything else also narrows by agent_id and list_id.
            if (sharedPreferences.getString("screen", "").equalsIgnoreCase("list_dashboard")) {
                results = syncManager.loadListProviders(sharedPreferences.getString("user_id", ""), query);
            } else {
                results = syncManager.loadProviderDetails(sharedPreferences.getString("user_id", ""), sharedPreferences.getString("agent_id", ""), sharedPreferences.getString("list_id", ""), query);
            }
            Logger.logInfo("searchListOfItems cout", String.valueOf(results.size()));
        } else {
            searching = false;
        }
    }

    /**
     * Starts a RemoteDiscountTask only when connected. Otherwise stored data stays as it is.
     */
    public void fetchRemoteDiscounts(Boolean hasNetworkConnection) {

        if (hasNetworkConnection)
            (new RemoteDiscountTask()).execute(new String[]{});

    }

    /**
     * Loads offices from the database first so the office button can show a name right away, then
     * decides whether to also ask the server.
     */
    public void loadLocalOffices() {
        offices = ResultsDatabase.getInstance().fetchOffices(Endpoints.appId);
        Logger.logInfo("db message: ", "local office list " + offices);
        Boolean loadRemoteData = true;

        // With cached offices, the screen is refreshed from them and the server is asked only if a
        // connection exists. With none cached, isOnlineOrAlert decides instead.
        if (offices.size() > 0) {
            refreshOffices();
            loadRemoteData = syncManager.isNetworkConnected();
        } else
            loadRemoteData = syncManager.isOnlineOrAlert();
        loadOffices(loadRemoteData);
    }

    /**
     * Re-applies the stored office selection to the button and then requests fresh vendor details
     * for it.
     */
    public void refreshOffices() {
        updateSelectedOffice();
        fetchRemoteDiscounts(syncManager.isNetworkConnected());
    }

    /**
     * Sizes the result list to the height of all its rows so it does not scroll on its own. It
     * waits 100 ms so the adapter set just before is in place. Every caller sets an adapter first,
     * so getAdapter is not null here.
     */
    public void adjustListHeight() {
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ListAdapter adapter = resultList.getAdapter();
                int  height = 0;

                DisplayMetrics metrics = getResources().getDisplayMetrics();

                // Row height is 61 units scaled by xdpi over the default density of 160. For
                // example, xdpi 320 gives 320/160*61 = 122 px, and 10 rows give 1220 px.
                int px = Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 61f);
                Logger.logInfo("px", px + "");

                height = px * adapter.getCount();
                Logger.logInfo("adapter.getCount()", adapter.getCount() + "");
                // Above 500 rows the unit drops to 60 and the row count is shrunk by 1 per 100,
                // plus 3. For example, 600 rows at xdpi 320 give 120 * (600 - 6 + 3) = 71640 px.
                if (adapter.getCount() > 500) {
                    px = Math.round(metrics.xdpi / DisplayMetrics.DENSITY_DEFAULT * 60f);
                    height = px * (adapter.getCount() - adapter.getCount() / 100 + 3);


                }

                ViewGroup.LayoutParams params = resultList.getLayoutParams();
                params.height = height;
                resultList.setLayoutParams(params);
            }
        }, 100);
    }

    /**
     * Fetches vendor details for the selected agent and list, saves them, refreshes the search and
     * starts image handling. Callers start it with execute(new String[]{}).
     */
    class RemoteDiscountTask extends AsyncTask {
        String status_code = "";
        String response = "";

        /**
         * Runs on the background thread. It posts a form to viewVendorDetails and keeps the raw
         * body in response and the parsed status in the activity field. It always returns null, so
         * handleDiscountResult receives null.
         */
        protected String fetchDiscounts(String... urls) {
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            HttpClient client = HttpClientFactory.createClient();

            // The status is reset before the request, so a later "1" can only come from this
            // response.
            status = "";
            HttpPost httppost = new HttpPost(Endpoints.viewVendorDetails);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);


                ResultsDatabase db = ResultsDatabase.getInstance();

                // The last dashboard date and the hidden ids come from the database for the stored
                // agent and list. They are sent so the server can answer relative to what is
                // already stored.
                String last_update_date = db.getLastDashboardDate(settings.getString("agent_id", ""), settings.getString("list_id", ""));
                String hide_id_str = db.fetchDashboardHiddenIds(settings.getString("agent_id", ""), settings.getString("list_id", ""));

                Logger.logInfo("error", "last_update_remote=" + last_update_date + ", hide_ids=" + hide_id_str);


                // user_id is sent only when it is non-empty and not "0". The other fields are
                // always sent, even when their stored values are empty.
                if (settings.getString("user_id", "") != null && settings.getString("user_id", "").length() != 0 && !settings.getString("user_id", "").equalsIgnoreCase("0")) {
                    nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
                }

                nameValuePairs.add(new BasicNameValuePair("vendor_id", settings.getString("agent_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", settings.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("date", last_update_date));
                nameValuePairs.add(new BasicNameValuePair("hide_id_str", hide_id_str));
                nameValuePairs.add(new BasicNameValuePair("list_id", settings.getString("list_id", "")));

                Logger.logInfo("nameValuePairs", "" + nameValuePairs);


                // The pairs are sent URL-encoded as the POST body. A network or protocol failure
                // is caught below, leaving response empty and status "".
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                final HttpResponse response = client.execute(httppost);

                // The whole body is read into a string here and kept on the task for
                // handleDiscountResult.
                this.response = syncManager.readStream(response.getEntity().getContent()).toString();
                Logger.logInfo("remote discount", this.response);

                try {
                    if (this.response != null && this.response.length() > 0) {

                        JSONObject json = new JSONObject(this.response);

                        String status_str = json.getString("status");
                        JSONObject statusJson = new JSONObject(status_str);

                        // Writes the activity-wide status read later by handleDiscountResult; a
                        // failed request leaves it empty.
                        status = statusJson.getString("status");
                        // code and enable_advertising are read after the inner status. If either
                        // key is missing, a JSONException stops the parse, leaving
                        // advertisingEnabled unchanged.
                        status_code = json.getString("code");

                        advertisingEnabled = json.getString("enable_advertising");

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
         * Runs on the UI thread once the request ends, and does nothing further unless status is
         * "1". On success it flags a refresh for non-client accounts with type id 10. It then
         * saves the response to the database on one worker thread and parses it for images on
         * another. The two threads have no set order between them.
         */
        protected void handleDiscountResult(String urls) {
            if (status.equalsIgnoreCase("1")) {

                SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                // The same account test used in onCreate to show the office selector. Only those
                // accounts get refresh set to "1".
                if (!settings.getString("account_type", "").equalsIgnoreCase("client") && settings.getString("account_type_id", "").equalsIgnoreCase("10")) {
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("refresh", "1");
                    editor.commit();
                }

                // Saving happens off the UI thread. Only after db.init finishes is the search
                // re-run on the UI thread, so it reads the newly saved data.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResultsDatabase db = ResultsDatabase.getInstance();

                        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        Logger.logInfo("db message: ", "update local agent detail success=" + db.saveAgentDetail(response, Endpoints.appId, settings.getString("user_id", "")));
                        db.init(SearchActivity.this);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                syncManager.runGarbageCollection();
                                // The search is only re-run while a query is active. Otherwise the
                                // list is left hidden.
                                if (searching) {
                                    runSearch();

                                    resultList.setAdapter(new SearchResultAdapter());
                                    updateListVisibility();
                                    adjustListHeight();
                                }
                            }

                        });
                    }
                }).start();

                // Passes the raw body, not the parsed status, so parseSearchResponse reads the
                // status again on its own thread.
                parseSearchResponse(this.response);
            }
            // The value passed on is always null, because fetchDiscounts returns null.
            super.onPostExecute(urls);
        }

        /**
         * The cast works because callers pass a String[] to execute. Java uses that array itself
         * as the varargs array, so params really is a String[] at runtime.
         */
        @Override
        protected Object doInBackground(Object... params) {

            return fetchDiscounts((String[]) params);
        }

        /**
         * The background result is always null, so the cast to String cannot fail.
         */
        @Override
        protected void onPostExecute(Object urls) {

            handleDiscountResult((String) urls);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Fetches the office list for the current user and stores it in offices and the database. Used
     * when no offices are cached yet, and when the office button is tapped with an empty list.
     */
    class OfficeListTask extends AsyncTask {
        String response = "";

        /**
         * Runs on the background thread and only stores the raw body. Parsing waits for
         * handleOfficeResult on the UI thread, where offices can be replaced without racing the
         * adapters.
         */
        protected String fetchOffices(String... urls) {
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

            HttpClient client = HttpClientFactory.createClient();

            HttpPost httppost = new HttpPost(Endpoints.listOffice);
            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);


                // The user's own id is sent as vendor_id, along with the app id and the stored
                // account type.
                nameValuePairs.add(new BasicNameValuePair("vendor_id", settings.getString("user_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));

                nameValuePairs.add(new BasicNameValuePair("account_type", settings.getString("account_type", "")));
                Logger.logInfo("nameValuePairs", "" + nameValuePairs);
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                final HttpResponse response = client.execute(httppost);

                this.response = syncManager.readStream(response.getEntity().getContent()).toString();


            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Parses the office response on the UI thread. On status "1" it rebuilds offices, shows
         * the selection, fetches vendor details and saves the list in the background. Otherwise it
         * shows an alert.
         */
        protected void handleOfficeResult(String urls) {
            try {
                if (this.response != null && this.response.length() > 0) {

                    JSONObject json = new JSONObject(this.response);

                    Logger.logInfo("JsonObj==", "" + json);
                    String status_str = json.getString("status");

                    // Unlike the vendor-details response, status here is compared directly as a
                    // plain string, not parsed as nested JSON.
                    if (status_str.equalsIgnoreCase("1")) {
                        JSONArray jArray = json.getJSONArray("office");

                        // A new list replaces the old one instead of clearing it. Any office
                        // missing a field throws and leaves offices partly filled, since the field
                        // already points at the new list.
                        offices = new ArrayList<HashMap<String, String>>();

                        for (int i = 0; i < jArray.length(); i++) {
                            JSONObject object = jArray.getJSONObject(i);

                            String officeId = object.getString("id");
                            String officeAccountType = object.getString("account_type");
                            String display_name = object.getString("office_name");
                            String userId = object.getString("user_id");
                            String list_id = object.getString("list_id");

                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("office_id", officeId);
                            map.put("list_id", list_id);
                            map.put("account_type", officeAccountType);
                            map.put("display_name", display_name);
                            map.put("user_id", userId);

                            offices.add(map);
                        }
                        // Runs before refreshOffices, which calls updateSelectedOffice again. The
                        // stored selection is applied to the button in both calls.
                        updateSelectedOffice();


                        officesLoaded = true;

                        //refresh discount list
                        refreshOffices();

                        // The database write runs off the UI thread and receives the offices list
                        // just built.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ResultsDatabase db = ResultsDatabase.getInstance();

                                Logger.logInfo("db message: ", "update local office data success=" + db.saveOffices(offices, Endpoints.appId));
                                db.init(SearchActivity.this);

                            }
                        }).start();

                    } else {
                        // Shown when the status is anything other than "1". Its OK button only
                        // closes the alert.
                        AlertDialog.Builder builder = new AlertDialog.Builder(SearchActivity.this);
                        builder.setMessage("No Office data. Please try again.");

                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alert11 = builder.create();
                        alert11.show();
                    }

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Placed after the try/catch, so the progress dialog is dismissed after every
            // response, including empty bodies and parse failures.
            super.onPostExecute(urls);
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();

            }

        }

        @Override
        protected Object doInBackground(Object... params) {

            return fetchOffices((String[]) params);
        }

        @Override
        protected void onPostExecute(Object urls) {

            handleOfficeResult((String) urls);
        }

        @Override
        protected void onPreExecute() {
            // The blocking "Please Wait" dialog appears only when no offices are known yet. A
            // refresh over cached offices runs without it.
            if (offices.size() == 0) {
                progressDialog = new ProgressDialog(SearchActivity.this, ProgressDialog.THEME_TRADITIONAL);
                progressDialog.setMessage("Please Wait");
                progressDialog.setCancelable(true);
                progressDialog.show();
            }
            super.onPreExecute();
        }
    }

    public void updateSelectedOffice() {
        // Keeps the last matching index; when the stored office id matches nothing, the index
        // stays while it lies within the list, and otherwise the first office is selected. With
        // an empty list, the button text is left unchanged.
        if (offices.size() > 0) {
            SharedPreferences sharedPreferences = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            String userId = sharedPreferences.getString("agent_office_id", "");
            for (int i = 0; i < offices.size(); i++) {
                // Example: with office ids ["5", "7"] and a stored "7", the index becomes 1. With
                // a stored "9" and a previous index of 3, the index is reset to 0.
                if (offices.get(i).get("office_id").equalsIgnoreCase(userId)) {
                    selectedOfficeIndex = i;
                }
            }

            if (selectedOfficeIndex < 0 || selectedOfficeIndex >= offices.size())
                selectedOfficeIndex = 0;

            officeButton.setText(offices.get(selectedOfficeIndex).get("display_name"));
        }
    }

    /**
     * Supplies the result rows. Each call to getView builds a fresh row view and attaches a click
     * handler bound to that position.
     */
    class SearchResultAdapter extends BaseAdapter {
        /**
         * While not searching the list reports no rows, so old results are never drawn.
         */
        public int getCount() {
            if (searching)
                return results.size();

            return 0;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * convertView is ignored and a new row is inflated every time, so each row is built fully
         * from results.get(position).
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            View vi;


            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


            // The is_provider field picks the row type. "1" draws a provider row that can be
            // tapped; any other value draws a list row with no tap action.
            if (results.get(position).get("is_provider").equalsIgnoreCase("1")) {

                vi = inflater.inflate(R.layout.provider_cell, null);

                TextView categoryText = (TextView) vi.findViewById(R.id.categoryText);

                ImageView categoryImage = (ImageView) vi.findViewById(R.id.categoryImage);
                ImageView adLogoImage = (ImageView) vi.findViewById(R.id.adLogoImage);
                ImageView arrowImage = (ImageView) vi.findViewById(R.id.arrowImage);

                String subcategory_id = results.get(position).get("subcategory_id");
                String subcategory_name = results.get(position).get("id");
                String subcategory_name1 = results.get(position).get("company");
                String name = results.get(position).get("name");

                // With list_name_on "1" and both values present, the text is "name | company", for
                // example "Ann | Acme". Otherwise the company is shown, or else the name. When
                // both are empty, the layout's own text is kept.
                if (results.get(position).get("list_name_on").equalsIgnoreCase("1") && name.length() > 0 && subcategory_name1.length() > 0) {
                    subcategory_name1 = name + " | " + subcategory_name1;
                    categoryText.setText(subcategory_name1);

                } else if (subcategory_name1.length() > 0) {
                    categoryText.setText(subcategory_name1);
                } else if (name.length() > 0) {
                    categoryText.setText(name);
                }


                // The category icon is read from the private file
                // "categoryid<subcategory_id>.png". If that file gives no bitmap, the layout's own
                // image stays.
                String local_image_path = "categoryid" + subcategory_id + ".png";
                Bitmap bitmap = null;
                ImageStore store = new ImageStore();
                bitmap = store.loadStoredImage(SearchActivity.this, local_image_path);
                if (bitmap != null) {
                    categoryImage.setImageBitmap(bitmap);
                }

                // The grey tint is applied whether or not a stored bitmap was found.
                categoryImage.setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_ATOP);
            } else {

                // List rows reuse discount_cell. They show only the profile image and list name
                // and hide the discount, company, category, ad and arrow views.
                vi = inflater.inflate(R.layout.discount_cell, null);

                RelativeLayout vendorLayout = (RelativeLayout) vi.findViewById(R.id.topVendorSubRelative);

                TextView discount_text = (TextView) vi.findViewById(R.id.discountTitleText);
                TextView company_text = (TextView) vi.findViewById(R.id.companyText);
                ImageView categoryImage = (ImageView) vi.findViewById(R.id.categoryImage);
                ImageView adLogoImage = (ImageView) vi.findViewById(R.id.adLogoImage);
                ImageView arrowImage = (ImageView) vi.findViewById(R.id.arrowImage);

                ImageView profileImage = (ImageView) vi.findViewById(R.id.profileImage);
                TextView listNameText = (TextView) vi.findViewById(R.id.listnameText);


                vendorLayout.setBackgroundColor(Color.parseColor("#ebebeb"));

                profileImage.setVisibility(View.VISIBLE);
                listNameText.setVisibility(View.VISIBLE);


                discount_text.setVisibility(View.GONE);
                company_text.setVisibility(View.GONE);
                categoryImage.setVisibility(View.GONE);
                adLogoImage.setVisibility(View.GONE);
                arrowImage.setVisibility(View.GONE);


                String listId = results.get(position).get("list_id");
                String listName = results.get(position).get("list_name");
                String agentName = results.get(position).get("agentname");

                listNameText.setText(listName);

                // The list's own image file is used when present. Otherwise an avatar is drawn
                // from the agent name's initials on a grey fill.
                String local_image_path = "list_id" + listId + ".png";
                File f2 = getFileStreamPath(local_image_path);

                if (f2.exists()) {
                    ImageStore store = new ImageStore();

                    Bitmap bitmap = store.loadStoredImage(SearchActivity.this, local_image_path);
                    profileImage.setImageBitmap(bitmap);
                } else {
                    profileImage.setImageDrawable(AvatarDrawableFactory.getInstance().createAvatar(new InitialsFormatter().getInitials(agentName), Color.parseColor("#ADADAD")));
                }

            }
            // The handler reads results when tapped, not when built. A new search run before a tap
            // changes which entry the position refers to.
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (results.get(position).get("is_provider").equalsIgnoreCase("1")) {

                        hideKeyboard();
                        // Passes the whole results list and the tapped index, along with the
                        // current advertisingEnabled value.
                        syncManager.openAgentProfile(position, results, advertisingEnabled);
                    }
                }
            });

            return vi;
        }
    }


    /**
     * Hides the soft keyboard attached to the SearchView's window.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    /**
     * Runs the tracker's garbage-collection step each time a launched screen returns here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        syncManager.runGarbageCollection();
    }

    /**
     * Returns RESULT_OK with an empty Intent to the caller before closing.
     */
    @Override
    public void onBackPressed() {

        Intent i = new Intent();

        setResult(RESULT_OK, i);

        finish();
        super.onBackPressed();
    }

    /**
     * Sets up the screen. The order matters: syncManager and the ResultsDatabase instance must
     * exist before loadLocalOffices or fetchRemoteDiscounts, which both use them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.search_layout);

        syncManager = new ActivityTracker(this);

        syncManager.runGarbageCollection();

        // Must come before any ResultsDatabase.getInstance call in this activity, including those
        // made by the tasks.
        ResultsDatabase.initializeInstance(new ClientDbHelper(this));

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        // The stored primary_color must be a colour string Color.parseColor accepts. An empty or
        // invalid value makes it throw IllegalArgumentException.
        String primaryColor = settings.getString("primary_color", "");
        RelativeLayout topnav = (RelativeLayout) findViewById(R.id.top_bar);
        topnav.setBackgroundColor(Color.parseColor(primaryColor));


        instructionText = (TextView) findViewById(R.id.instructionText);

        searchView = (SearchView) findViewById(R.id.searchView);

        resultList = (ListView) findViewById(R.id.listDiscounts);

        resultList.setFocusable(false);
        officeButton = (Button) findViewById(R.id.officeBtn);
        // The click handler reads officeDialog and officeListView only when tapped. Both are set
        // later in onCreate, so they exist by the time a tap can arrive.
        officeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With offices known, the picker is rebuilt on each tap. Without them, another
                // OfficeListTask is started instead.
                if (offices.size() > 0) {

                    final OfficePickerAdapter adapter = new OfficePickerAdapter();
                    // The layout this builds is: header at position 0, offices at 1..n, and
                    // "Cancel" at n+1. OfficePickerAdapter's click rule depends on that layout.
                    adapter.addSection("Select an Office", " ");
                    for (int i = 0; i < offices.size(); i++) {
                        adapter.addItem(offices.get(i).get("display_name"));
                    }
                    adapter.addItem("Cancel");
                    officeListView.setAdapter(adapter);
                    officeListView.setDivider(null);
                    officeListView.setDividerHeight(0);
                    officeDialog.show();
                } else {
                    (new OfficeListTask()).execute(new String[]{});
                }
            }
        });


        // The office picker is a title-less dialog with a transparent background and a custom
        // enter/exit animation. Touching outside it closes it.
        officeDialog = new Dialog(SearchActivity.this);
        officeDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        officeDialog.setContentView(R.layout.multi_section_dialog);

        officeDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        officeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        officeDialog.setCanceledOnTouchOutside(true);

        officeListView = (ListView) officeDialog.findViewById(R.id.listItems);

        // The office selector is shown only for non-client accounts whose account_type_id is "10".
        RelativeLayout selectionLayout = (RelativeLayout) findViewById(R.id.selectionView);

        //check user_type
        if (!settings.getString("account_type", "").equalsIgnoreCase("client") && settings.getString("account_type_id", "").equalsIgnoreCase("10")) { //if not "client: - admin or agent
            selectionLayout.setVisibility(View.VISIBLE);
        } else {
            selectionLayout.setVisibility(View.GONE);
        }

        // On the list dashboard nothing is fetched here. Elsewhere, qualifying accounts load
        // offices first, and all other accounts fetch vendor details directly.
        if (!settings.getString("screen", "").equalsIgnoreCase("list_dashboard")) {
            //if agent settings, then we need to check for offices -- else, we can just load the discounts
            if (!settings.getString("account_type", "").equalsIgnoreCase("client") && settings.getString("account_type_id", "").equalsIgnoreCase("10")) { //if not "client: - admin or agent
                //load offices
                loadLocalOffices();
            } else {
                fetchRemoteDiscounts(syncManager.isNetworkConnected());
            }
        }


        String user_id = settings.getString("user_id", "");

        // Logs a visit to this screen under the user id and the stored app user id.
        syncManager.trackUserActivity(user_id, settings.getString("id", ""), "app_general", "Search Lists Screen", "");

        // Looks up the SearchView's inner text field through the platform's
        // "android:id/search_src_text" identifier. If no view is found, it is null and the styling
        // below is skipped.
        AutoCompleteTextView searchAutoComplete = (AutoCompleteTextView) searchView.findViewById(searchView
                .getContext()
                .getResources()
                .getIdentifier("android:id/search_src_text", null, null));


        if (searchAutoComplete != null) {

            int textSize = 17;

            searchAutoComplete.setTextSize(textSize);

            searchAutoComplete.setGravity(Gravity.CENTER_VERTICAL);

            // Text size 17 in the default scaled-pixel unit, and a top padding of 9 dp converted
            // to pixels for the current display.
            searchAutoComplete.setPadding(0, (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 9, this.getResources().getDisplayMetrics()), 0, 0);

        }


        // The SearchView is shown expanded, not as an icon, and takes focus when the screen opens.
        searchView.requestFocusFromTouch();
        searchView.setIconifiedByDefault(false);
        searchView.setFocusable(true);


        // Closing the search clears the query, keyboard and results. The list is hidden even when
        // no search was active.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                Logger.logInfo("onClose", "true");
                searchView.setQuery("", false);
                searchView.clearFocus();
                hideKeyboard();
                if (searching) {
                    searching = false;

                    resultList.setAdapter(new SearchResultAdapter());
                    adjustListHeight();
                    updateListVisibility();

                    syncManager.runGarbageCollection();

                }
                // The field gets a new empty list. Adapters read the field, so they see it; with
                // searching false they report no rows anyway.
                results = new ArrayList<HashMap<String, String>>();

                searching = false;
                updateListVisibility();
                // Returning false leaves the SearchView's default close handling in place.
                return false;
            }

        });
        // The search runs on each text change. Submitting does nothing beyond logging.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String arg0) {
                Logger.logInfo("onQueryTextSubmit", "true");
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                Logger.logInfo("onQueryTextChange", "true, newText=" + newText);

                long start_time = System.currentTimeMillis();

                // Uses the same at-least-two-characters rule on trimmed text as runSearch, which
                // reads the query from the SearchView itself.
                if (newText.trim().length() > 1) {
                    searching = true;
                    runSearch();
                } else {
                    searching = false;
                }

                // A new adapter is set on every change, including short queries, so the list
                // empties as soon as the query drops below two characters.
                resultList.setAdapter(new SearchResultAdapter());
                updateListVisibility();
                adjustListHeight();

                syncManager.runGarbageCollection();

                long end_time = System.currentTimeMillis();
                // Logs the time taken in milliseconds.
                double time_difference = (double) (end_time - start_time);
                Logger.logInfo("search provider Time: ", time_difference + " / 1000 seconds");
                Logger.logInfo("search count", results.size() + "");

                return false;
            }


        });
    }

    /**
     * Requests a garbage collection after the screen is destroyed. Runtime.gc and System.gc are
     * the same request made twice.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Logger.logInfo("onDestroy", "in search screen");
        Runtime garbage = Runtime.getRuntime();
        garbage.gc();
        System.gc();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume", "in search screen");
    }

    /**
     * Backs the office picker list. items holds every row, with the placeholder "Separator" at
     * each header position. headers and subheaders hold one entry per section, and
     * separatorPositions records which item indexes are headers.
     */
    class OfficePickerAdapter extends BaseAdapter {
        public ArrayList<String> items = new ArrayList<String>();
        public ArrayList<String> headers = new ArrayList<String>();
        public ArrayList<String> subheaders = new ArrayList<String>();

        private TreeSet<Integer> separatorPositions = new TreeSet<Integer>();

        public void addItem(final String item) {
            items.add(item);
            notifyDataSetChanged();
        }

        /**
         * Adds a header row at the end of items and records its index. In onCreate this is the
         * first call, so the header sits at index 0.
         */
        public void addSection(String headerText, String subheaderText) {
            items.add("Separator");
            headers.add(headerText);
            subheaders.add(subheaderText);

            separatorPositions.add(items.size() - 1);
            notifyDataSetChanged();


        }

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Always returns null, so rows are identified only by position.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getViewTypeCount() {
            return 2; // TYPE_ITEM and TYPE_SEPARATOR
        }

        /**
         * Type 1 marks a header row and type 0 an office or Cancel row, matching the count of 2
         * above.
         */
        @Override
        public int getItemViewType(int position) {
            return separatorPositions.contains(position) ? 1 : 0;
        }

        /**
         * convertView is ignored and each row is inflated fresh. Only office and Cancel rows get a
         * click handler; header rows have none.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View vi = convertView;
            switch (getItemViewType(position)) {

                case 0:

                    vi = inflater.inflate(R.layout.section_item, null);

                    final TextView itemText = (TextView) vi.findViewById(R.id.item);


                    itemText.setText(items.get(position));

                    vi.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Excludes the header at 0 and the trailing Cancel row. For example,
                            // with offices [A, B] the items are [Separator, A, B, Cancel], and
                            // tapping B at 2 selects office index 1.
                            if ((position > 0) && (position < items.size() - 1)) {
                                // Tapping the office that is already selected changes nothing and
                                // only closes the dialog.
                                if (selectedOfficeIndex != position - 1) {
                                    selectedOfficeIndex = position - 1;

                                    // The new agent, office, account type and list are stored only
                                    // when the office has a non-empty user_id. A refresh is also
                                    // flagged for the next screen.
                                    if (offices.get(selectedOfficeIndex).get("user_id").length() > 0) { //we want to switch to an office

                                        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

                                        SharedPreferences.Editor editor = settings.edit();

                                        editor.putString("agent_id", offices.get(selectedOfficeIndex).get("user_id"));
                                        editor.putString("agent_office_id", offices.get(selectedOfficeIndex).get("office_id"));
                                        editor.putString("agent_account_type", offices.get(selectedOfficeIndex).get("account_type"));

                                        editor.putString("list_id", offices.get(selectedOfficeIndex).get("list_id"));
                                        editor.putString("refresh", "1");

                                        editor.commit();
                                    }

                                    // The button shows the tapped row's text, trimmed. It is
                                    // updated even when the preferences were not changed.
                                    officeButton.setText(itemText.getText().toString().trim());

                                    // Vendor details are requested for the new selection. Any
                                    // active search is then re-run at once on the data already
                                    // stored; the task's own re-run follows once its response is
                                    // saved.
                                    fetchRemoteDiscounts(syncManager.isNetworkConnected());


                                    if (searching) {
                                        runSearch();

                                        resultList.setAdapter(new SearchResultAdapter());
                                        updateListVisibility();
                                        adjustListHeight();

                                    }
                                }
                            }
                            // Reached for every office or Cancel tap, so the dialog always closes
                            // after one choice.
                            officeDialog.dismiss();
                        }
                    });


                    return vi;
                case 1:
                    vi = inflater.inflate(R.layout.section_header, null);

                    TextView headerText = (TextView) vi.findViewById(R.id.header);
                    TextView subHeaderText = (TextView) vi.findViewById(R.id.subheader);

                    // Header rows always use the first section's text, whatever their position. A
                    // subheader that is blank after trimming, such as the " " passed in onCreate,
                    // hides the subheader view.
                    if (subheaders.get(0).trim().length() == 0)
                        subHeaderText.setVisibility(View.GONE);

                    headerText.setText(headers.get(0));


                    return vi;

                default:
                    break;

            }

            return convertView;
        }

    }

}
