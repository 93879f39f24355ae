/*
 * Shows the signed-in user's lists in a reorderable list screen: it first fills the rows from the
 * local database, then refreshes them from the server. Each list is also kept in a shared field,
 * `listItems`, as one map of strings. Rows read that field by position, so it is replaced whenever
 * cached or server data arrives, and background threads work on copies of it. The server results
 * go back into the database, and per-list vendor details, discounts and pictures are fetched one
 * list after another on worker threads. Dragging a row posts the new order. Tapping a row stores
 * the chosen list in the shared preferences file and opens the dashboard. `onCreate` must create
 * `helper` and the database singleton before calling `showLists`.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.util.Pair;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.DragListView.DragItemAdapter;
import com.norlator.DragListView.DragListView;
import com.norlator.config.Endpoints;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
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
 * Every value it shares with other screens goes through the "MyPrefsFile" shared preferences, and
 * request codes 1, 2 and 3 all lead back to the same `onActivityResult` handling.
 */
public class Lists extends Activity {

    /**
     * One map per list, with keys as written by `parseLists` (list_id, list_name, vendor_id,
     * company, owner, and so on). Index i is the row at adapter position i and also that row's
     * stable item id.
     */
    ArrayList<HashMap<String,String>> listItems = new ArrayList<>();
    /**
     * Rebuilt from scratch by `setupListView`, and `refreshAdapter` only notifies it.
     * `refreshAdapter` therefore needs `setupListView` to have run at least once.
     */
    ListAdapter2 adapter;
    DragListView dragListView;
    /**
     * Raw body of the last list response. `FetchListsTask` writes it on its worker thread and
     * `parseLists` reads it afterwards on the UI thread.
     */
    String remoteListJson;
    /**
     * Shared by both tasks. `FetchListsTask` creates it only when nothing is cached, `ReorderTask`
     * creates it every time, and each task closes whichever dialog is current when it finishes.
     */
    ProgressDialog progressDialog = null;
    /**
     * Created in `onCreate` before anything that checks the network, reads a response stream or
     * tracks activity.
     */
    ActivityTracker helper;
    Boolean refreshing = false;
    /**
     * Hidden when the stored list counts reach the stored limits, checked both in `onCreate` and
     * after each return from a child screen.
     */
    FloatingActionButton addButton;
    /**
     * Shown or hidden by `fetchPendingStatus` according to the server's nested status.
     */
    ImageView pendingIcon;

    /**
     * Loads the cached lists for the stored user_id and then starts the server refresh. Background
     * fetches for details and discounts start only when there is cached data to base them on. If
     * nothing is cached, they start later from `handleListsResult` once the server lists arrive.
     */
    public void showLists(){

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        ResultsDatabase db = ResultsDatabase.getInstance();
        // An empty user_id falls back to "", so lookups then use that empty key.
        listItems = db.getLists(prefs.getString("user_id", ""));
        Logger.logInfo("db message: ", "local list showListOfItems " + listItems);
        // Stays true only when neither branch below runs, which cannot happen. Each path sets it
        // from a connectivity check.
        Boolean isOnline = true;
        if(listItems.size()>0){
            helper.runGarbageCollection();
            isOnline = helper.isNetworkConnected();
            if(isOnline){
                fetchAllAgentDetails();
                fetchAllDiscountDetails();
            }
            // Called even when offline, because the picture thread checks connectivity again for
            // each list and then still refreshes the adapter.
            downloadListPictures();

        }else{
            // With no cached rows the user sees nothing, so this variant of the check is used. Its
            // name says it may also alert the user.
            isOnline = helper.isOnlineOrAlert();
        }
        helper.runGarbageCollection();
        // Started after the cached rows are in `listItems`, so `onPreExecute` sees a non-empty
        // list and skips the blocking progress dialog.
        startFetchLists(isOnline);

        // The pending-request check does network I/O, so it runs on its own thread.
        // `fetchPendingStatus` switches back to the UI thread before touching the icon.
        if(isOnline){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fetchPendingStatus();
                }
            }).start();
        }
    }

    /**
     * The drag library's item list holds only placeholder pairs (index, index as text). Everything
     * a row shows comes from `listItems` at the same position, so the two lists must stay the same
     * length and order.
     */
    public class ListAdapter2 extends DragItemAdapter {

        private int cellLayoutRes;
        private int subRelativeId;

        public ListAdapter2(ArrayList<Pair<Long, String>> list, int layoutId, int id, boolean dragOnLongPress) {
            super(dragOnLongPress);
            cellLayoutRes = layoutId;
            subRelativeId = id;
            // Stable ids come from `getItemId`, which returns the pair's first value. With three
            // lists, the ids are therefore 0, 1 and 2.
            setHasStableIds(true);
            setItemList(list);
        }

        /**
         * Both arguments are ignored: every row uses the same list_cell layout whatever viewType
         * is requested.
         */
        public ListViewHolder createCell(ViewGroup parent, int i) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_cell, null);
            ListViewHolder cell = new ListViewHolder(v);
            return cell;
        }

        /**
         * Rows are recycled, so every visible property is reset here before the row's own rules
         * apply. Otherwise a recycled row would keep the icon or visibility of the previous list.
         */
        public void bindCell(ListViewHolder h, final int position) {
            super.onBindViewHolder(h, position);

            // Guards against the adapter asking for a position that `listItems` no longer has, for
            // example after `showLists` swaps in a shorter cached list before the adapter is
            // rebuilt.
            if(position>=listItems.size()){
                return;
            }

            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            h.listNameText.setText(listItems.get(position).get("list_name"));
            h.companyText.setVisibility(View.VISIBLE);
            h.companyIcon.setVisibility(View.VISIBLE);
            // Puts back the layout's original company icon captured by the holder, because a
            // friend row (account_type 13) may have replaced it.
            h.companyIcon.setImageDrawable(h.companyIconDefault);
            // Business lists always show company and category. When both are non-empty they go on
            // two lines, so company "A" with category "B" gives "A\nB". Company "A" with an empty
            // category gives just "A".
            if(listItems.get(position).get("business_list").equalsIgnoreCase("1")){

                if(listItems.get(position).get("company").length()>0 && listItems.get(position).get("category").length()>0){
                    h.companyText.setText(listItems.get(position).get("company")+"\n"+listItems.get(position).get("category"));
                }else{
                    if(listItems.get(position).get("company").length()>0){
                        h.companyText.setText(listItems.get(position).get("company"));
                    }else {
                        h.companyText.setText(listItems.get(position).get("category"));
                    }
                }

            }else{
                // Personal lists the user owns hide the company line. They show it again only when
                // the stored account_type is anything other than "client", ignoring case.
                if(listItems.get(position).get("owner").equalsIgnoreCase("1")){
                    h.companyText.setVisibility(View.GONE);
                    h.companyIcon.setVisibility(View.GONE);

                    String accountType = prefs.getString("account_type","");

                    if(!accountType.equalsIgnoreCase("client")){
                        if(listItems.get(position).get("company").length()>0 && listItems.get(position).get("category").length()>0){
                            h.companyText.setText(listItems.get(position).get("company")+"\n"+listItems.get(position).get("category"));
                        }else{
                            if(listItems.get(position).get("company").length()>0){
                                h.companyText.setText(listItems.get(position).get("company"));
                            }else {
                                h.companyText.setText(listItems.get(position).get("category"));
                            }
                        }
                        h.companyText.setVisibility(View.VISIBLE);
                        h.companyIcon.setVisibility(View.VISIBLE);
                    }

                }else{
                    // Shared lists whose item account_type is "13" show the list's fullname with
                    // the friend icon instead of company details.
                    if(listItems.get(position).get("account_type").equalsIgnoreCase("13")){
                        h.companyText.setText(listItems.get(position).get("fullname"));
                        h.companyIcon.setImageResource(R.mipmap.friend_icon);
                    }else{
                        if(listItems.get(position).get("company").length()>0 && listItems.get(position).get("category").length()>0){
                            h.companyText.setText(listItems.get(position).get("company")+"\n"+listItems.get(position).get("category"));
                        }else{
                            if(listItems.get(position).get("company").length()>0){
                                h.companyText.setText(listItems.get(position).get("company"));
                            }else {
                                h.companyText.setText(listItems.get(position).get("category"));
                            }
                        }
                        h.companyText.setVisibility(View.VISIBLE);
                        h.companyIcon.setVisibility(View.VISIBLE);
                    }

                }
            }

            // Owner badge, first match wins: owner and personal, then owner and business, then
            // editable member, else read-only member. An item with owner "1" and business_list "1"
            // never reaches the editable check.
            if(listItems.get(position).get("owner").equalsIgnoreCase("1") && listItems.get(position).get("business_list").equalsIgnoreCase("0")){
                h.ownerIcon.setImageResource(R.mipmap.personal_owner);
            }else if(listItems.get(position).get("owner").equalsIgnoreCase("1") && listItems.get(position).get("business_list").equalsIgnoreCase("1")){
                h.ownerIcon.setImageResource(R.mipmap.business_owner);
            }else if(listItems.get(position).get("editable").equalsIgnoreCase("1")){
                h.ownerIcon.setImageResource(R.mipmap.member_edit);
            }else{
                h.ownerIcon.setImageResource(R.mipmap.member_lock);
            }

            // Applied after every branch, so an empty company and category (for example "" and "
            // ") hides the icon even where a branch just made it visible.
            if(h.companyText.getText().toString().trim().length()==0){
                h.companyIcon.setVisibility(View.GONE);
            }

            //load profile image
            String lid = "list_id"+listItems.get(position).get("list_id");
            // The file name uses the list id while the initials use the fullname. List id 42 with
            // fullname "Jo Li" loads "list_id42.png" if `downloadListPictures` saved it, otherwise
            // it draws initials on a grey circle.
            String lname = listItems.get(position).get("fullname");
            String avatarFilename = lid+".png";
            Drawable profileImageDrawable;
            File avatarPath = getFileStreamPath(avatarFilename);
            // `getFileStreamPath` looks in the app's private files directory, the same place
            // `ImageStore` saves list pictures, so a row switches to the real picture on the next
            // bind after a download.
            if (avatarPath.exists()) {
                ImageStore store = new ImageStore();
                Bitmap bmp = store.loadStoredImage(Lists.this, avatarFilename);
                h.profileImage.setImageBitmap(bmp);
            }else{
                AvatarDrawableFactory avatar = AvatarDrawableFactory.getInstance();
                InitialsFormatter formatter = new InitialsFormatter();
                String initial = formatter.getInitials(lname);
                profileImageDrawable = avatar.createAvatar(initial,Color.parseColor("#ADADAD"));
                h.profileImage.setImageDrawable(profileImageDrawable);
            }

            // Pass position's on click listener
            h.detailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // `position` is captured when the row is bound. After a drag moves rows, it
                    // stays as it was until the row is bound again.
                    openAgentDashboard(position);
                }
            });

            // The tag lets `onItemClicked` recover the row index from the clicked view, because
            // the holder itself does not keep it.
            h.itemView.setTag(position);
        }

        @Override
        public long getItemId(int position) {
            // The unchecked cast is needed because the library's item list is declared without a
            // type argument in this subclass.
            return (long) ((Pair<Long, String>) mItemList.get(position)).first;
        }

        /**
         * Both bind overloads route to `bindCell`. Whichever one the library or RecyclerView
         * calls, the row is filled the same way.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            bindCell((ListViewHolder) holder, position);
        }

        @Override
        public void onBindViewHolder(DragItemAdapter.ViewHolder h, int position) {
            bindCell((ListViewHolder) h, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return createCell(parent, viewType);
        }



        /**
         * The id passed to `super` is the view id given to the adapter, which is
         * `R.id.topVendorSubRelative` when built by `setupListView`.
         */
        public class ListViewHolder extends DragItemAdapter<Pair<Long, String>, ListViewHolder>.ViewHolder {

            RelativeLayout container;
            TextView listNameText;
            TextView companyText;
            ImageView profileImage;
            ImageView companyIcon;
            ImageView ownerIcon;
            Button detailButton;
            /**
             * Captured once from the inflated layout so `bindCell` can restore the original
             * company icon on recycled holders.
             */
            Drawable companyIconDefault;

            public ListViewHolder(View itemView) {
                super(itemView, subRelativeId);
                container = (RelativeLayout) itemView.findViewById(R.id.container);
                profileImage = (ImageView) itemView.findViewById(R.id.profileImage);
                listNameText = (TextView) itemView.findViewById(R.id.listnameText);
                companyText = (TextView) itemView.findViewById(R.id.companyText);
                companyIcon = (ImageView) itemView.findViewById(R.id.companyIcon);
                ownerIcon = (ImageView) itemView.findViewById(R.id.ownerIcon);
                detailButton = (Button) itemView.findViewById(R.id.viewDetail);
                companyIconDefault = companyIcon.getDrawable();
            }


            @Override
            public void onItemClicked(View view) {
                Logger.logInfo("onItemClicked","true");
                // The tag is the position stored by `bindCell`. A view that has never been bound
                // has no tag and would fail here.
                int position = Integer.parseInt(view.getTag().toString());

                openAgentDashboard(position);

            }

            @Override
            public boolean onItemLongClicked(View view) {
                Logger.logInfo("onItemLongClicked","true");
                // Returning true consumes the long press, so it does not also count as a click.
                return true;
            }

        }

    }

    /**
     * Copies the chosen list's vendor, office, account type and list id into preferences, then
     * opens the dashboard, which reads them back from there. A position past the end of
     * `listItems` does nothing.
     */
    public void openAgentDashboard(int position){
        Logger.logInfo("click", "on index " + position);
        if(position>=listItems.size()){
            return;
        }

        String agentId = listItems.get(position).get("vendor_id");
        String agentOfficeId = listItems.get(position).get("office_id");
        String agentAccountType = listItems.get(position).get("account_type");
        String listId = listItems.get(position).get("list_id");


        // save to prefs for retrieval in agent dashboard
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("agent_id", agentId);
        editor.putString("list_id", listId);
        editor.putString("agent_office_id", agentOfficeId);
        editor.putString("agent_account_type", agentAccountType);
        // `commit` writes synchronously, so the values are stored before the dashboard starts and
        // reads them.
        editor.commit();

        Intent intent = new Intent(Lists.this, AgentDashboard.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 2 is shared with the add-list screen. `onActivityResult` does not branch on
        // it and decides what to do from the result extras and the "edited" flag.
        startActivityForResult(intent,2);
    }

    /**
     * Does nothing offline, so the screen keeps whatever `showLists` loaded from the database.
     */
    public void startFetchLists(Boolean isOnline){
        if(isOnline){
            new FetchListsTask().execute(new String[0]);
        }
    }


    /**
     * Raw AsyncTask: `doInBackground` and `onPostExecute` only cast and delegate. The outcome
     * travels through the three fields below, because `requestLists` always returns null.
     */
    class FetchListsTask extends AsyncTask {

        /**
         * These fields are set on the worker thread and read in `onPostExecute`. AsyncTask makes
         * writes from `doInBackground` visible there.
         */
        String status = "";
        String lastUpdate = "";
        String code = "";

        /**
         * Posts the date of the last saved list sync along with the user and app ids, and keeps
         * the raw body in `remoteListJson`. Network, protocol and JSON failures are only printed,
         * leaving status and code as "" so the result handler treats the request as failed.
         */
        protected String requestLists(String...strings)
        {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient client = HttpClientFactory.createClient();
            HttpPost post = new HttpPost(Endpoints.viewPastPreferredAgents);

            try {

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);

                // get last update
                ResultsDatabase db = ResultsDatabase.getInstance();
                String lastDate = db.getLastListDate(prefs.getString("user_id", ""));

                nameValuePairs.add(new BasicNameValuePair("date", lastDate));
                nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                Logger.logInfo("nameValuePairs", "" + nameValuePairs);

                post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse response = client.execute(post);
                // This is stored before the status check. `parseLists` reads this field and not
                // the returned value.
                remoteListJson = helper.readStream(response.getEntity().getContent()).toString();

                Logger.logInfo("remote list", remoteListJson);

                try {
                    if (remoteListJson != null && remoteListJson.length() > 0) {
                        JSONObject resultObject = new JSONObject(remoteListJson);
                        // The response's "status" field is itself a JSON string. It is parsed
                        // again, and the inner object's "status" is the real flag.
                        String authObj = resultObject.getString("status");
                        JSONObject authObject = new JSONObject(authObj);

                        status = authObject.getString("status");
                        code = resultObject.getString("code");
                        // Kept so the background save in `handleListsResult` can record the
                        // server's timestamp for the next request's date.
                        lastUpdate = resultObject.getString("last_update");
                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } catch (ClientProtocolException protoclException) {
                protoclException.printStackTrace();
            } catch (IOException ee) {
                ee.printStackTrace();
            }


            return null;
        }

        /**
         * Runs on the UI thread. On success it replaces the rows, rebuilds the adapter, saves to
         * the database and starts the per-list fetches. On failure it only closes the dialog,
         * leaving the cached rows in place.
         */
        protected void handleListsResult(String result){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Either the nested status or the top-level code being "1", ignoring case, counts as
            // success.
            if(status.equalsIgnoreCase("1") || code.equalsIgnoreCase("1")){

                try {
                    // If parsing stops partway, `listItems` keeps only the maps read before the
                    // failing entry, and the list view below is still rebuilt from them.
                    parseLists();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                Logger.logInfo("error", "should update ui");
                // The adapter is rebuilt rather than notified, because its placeholder pairs must
                // match the new number of rows.
                setupListView();

                helper.runGarbageCollection();

                downloadListPictures();

                // The database write runs on its own thread with the `listItems` object as it is
                // now, then `db.init` is called again with this activity.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResultsDatabase db = ResultsDatabase.getInstance();
                        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                        Boolean writeSuccess =  db.saveLists(listItems, prefs.getString("user_id", ""), lastUpdate);
                        Logger.logInfo("db message: ", "update local list success=" + writeSuccess);
                        db.init(Lists.this);
                    }
                }).start();

                // Called after `parseLists` so each fetch thread copies the server's list rather
                // than the cached one.
                fetchAllAgentDetails();
                fetchAllDiscountDetails();

            }

            // Calls AsyncTask's default `onPostExecute` directly with the result.
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return requestLists((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            handleListsResult((String)o);
        }


        @Override
        protected void onPreExecute() {
            // The dialog blocks only a blank screen. When cached rows exist, the refresh happens
            // silently behind them.
            if(listItems.size()==0){
                progressDialog = new ProgressDialog(Lists.this,ProgressDialog.THEME_TRADITIONAL);
                progressDialog.setMessage("Please Wait");
                progressDialog.setCancelable(true);
                progressDialog.show();
            }

            super.onPreExecute();
        }



    }

    /**
     * Runs on the caller's thread, and `fetchAllAgentDetails` calls it from a worker thread. It
     * sends the last dashboard date and the hidden ids stored for this vendor and list, and saves
     * the whole body only when the nested status is "1". All failures are printed and otherwise
     * ignored.
     */
    public void fetchAgentDetails(String agentId, String listId){
        Logger.logInfo("message", "start fetching remote agent details");

        HttpClient client = HttpClientFactory.createClient();
        HttpPost post = new HttpPost(Endpoints.viewVendorDetails);
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        try {
            ResultsDatabase db = ResultsDatabase.getInstance();
            String date = db.getLastDashboardDate(agentId, listId);
            String hideIds = db.fetchDashboardHiddenIds(agentId, listId);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
            nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
            nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
            nameValuePairs.add(new BasicNameValuePair("vendor_id", agentId));
            nameValuePairs.add(new BasicNameValuePair("list_id", listId));
            nameValuePairs.add(new BasicNameValuePair("date", date));
            nameValuePairs.add(new BasicNameValuePair("hide_id_str", hideIds));

            Logger.logInfo("nameValuePairs", ""+nameValuePairs);

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(post);
            String listDetailJson = helper.readStream(response.getEntity().getContent()).toString();
            // `agentId` here is the list's vendor_id, so the "agent_id" label in the log carries
            // the vendor id.
            Logger.logInfo("error", "agent_id=" + agentId + ", list_id=" + listId + ", last_update_remote=" + date + ", hide_ids=" + hideIds);
            Logger.logInfo("listDetail ", listDetailJson);

            try {
                if (listDetailJson != null && listDetailJson.length() > 0) {
                    JSONObject resultObject = new JSONObject(listDetailJson);
                    String authObj = resultObject.getString("status");
                    JSONObject authObject = new JSONObject(authObj);
                    String status = authObject.getString("status");
                    if(status.equalsIgnoreCase("1")){
                        // The raw JSON is handed to the database together with the app id and user
                        // id, and the screen itself does not parse it.
                        boolean writeSuccess = db.saveAgentDetail(listDetailJson, Endpoints.appId, prefs.getString("user_id", ""));

                        Logger.logInfo("db message: ", "update local agent detail success=" + writeSuccess);
                        db.init(Lists.this);
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

        } catch (ClientProtocolException protoclException) {
            protoclException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one placeholder pair per row. Three lists give (0,"0"), (1,"1") and (2,"2"), which
     * become item ids 0 to 2 through `getItemId`.
     */
    public void setupListView(){

        ArrayList<Pair<Long, String>> list = new ArrayList<>();
        for (int i = 0; i < listItems.size(); i++) {
            list.add(new Pair<>((long) (i), "" + i));
        }

        dragListView.getRecyclerView().setVerticalScrollBarEnabled(true);

        // A new layout manager and adapter are set on every call. This is safe to repeat after
        // each server refresh.
        dragListView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new ListAdapter2(list, R.layout.list_cell, R.id.topVendorSubRelative, true);
        // The second argument to `setAdapter` is false, and `setCustomDragItem(null)` below
        // removes any custom drag item.
        dragListView.setAdapter(adapter, false);
        dragListView.setCanDragHorizontally(true);
        dragListView.setCustomDragItem(null);
    }

    public void refreshAdapter(){
        // Redraws the rows without rebuilding them, so it only works when `listItems` has kept the
        // same number of rows as the adapter's item list.
        adapter.notifyDataSetChanged();
    }



    /**
     * Replaces the contents of `listItems` in place with the "agents" array of `remoteListJson`.
     * It throws JSONException if the array or any of the sixteen keys read below is missing.
     */
    public void parseLists() throws JSONException {

        //Clear the list every time before loading data to prevent duplicate data
        while (listItems.size()>0){
            // After this runs, the `while` condition is false, so the loop body runs at most once.
            listItems.clear();
        }

        JSONObject result = new JSONObject(remoteListJson);
        JSONArray listsArray = result.getJSONArray("agents");

        for (int i=0; i < listsArray.length(); i++)
        {
            JSONObject e = listsArray.getJSONObject(i);

            // Server field names differ from the map keys: vendor_name becomes fullname, Company
            // becomes company, vendor_category becomes category, and picturemd5 and pictureurl
            // become picture_md5 and picture_url.
            String list_id = e.getString("list_id");
            String list_name = e.getString("list_name");
            String agent_id = e.getString("vendor_id");
            String fullname = e.getString("vendor_name");
            String company = e.getString("Company");
            String category = e.getString("vendor_category");
            String office_id = e.getString("office_id");
            String picture_md5 = e.getString("picturemd5");
            String picture_url = e.getString("pictureurl");
            String business_list = e.getString("business_list");
            String owner = e.getString("owner");
            String editable = e.getString("editable");
            String account_type = e.getString("account_type");
            String list_description = e.getString("list_description");
            String list_share = e.getString("list_share");
            String user_business_list_id = e.getString("user_business_list_id");

            HashMap<String,String> item = new HashMap<>();
            item.put("list_id", list_id);
            item.put("list_name", list_name);
            item.put("vendor_id", agent_id);
            item.put("fullname", fullname);
            item.put("company", company);
            item.put("category", category);
            item.put("office_id", office_id);
            item.put("picture_md5", picture_md5);
            item.put("picture_url", picture_url);
            item.put("business_list", business_list);
            item.put("owner", owner);
            item.put("editable", editable);
            item.put("account_type", account_type);
            item.put("list_description", list_description);
            item.put("list_share", list_share);
            item.put("user_business_list_id", user_business_list_id);

            // Items keep the server's order, which is the order `ReorderTask` last saved.
            listItems.add(item);
        }

        Logger.logInfo("error", "refreshShowData");
        Logger.logInfo("showListOfItems", ""+listItems);

    }

    /**
     * Starts one background thread that fetches details for each list one after another. It reads
     * a copy of listItems taken when it starts, so the UI thread may replace the list meanwhile.
     */
    public void fetchAllAgentDetails(){
        final ArrayList<HashMap<String,String>> items = new ArrayList<>(listItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<items.size();i++)
                {
                    String listId = items.get(i).get("list_id");
                    String agentId = items.get(i).get("vendor_id");
                    fetchAgentDetails(agentId,listId);
                }
            }
        }).start();
    }

    /**
     * Like `fetchAllAgentDetails`, this copies `listItems` first and then fetches discounts for
     * each list in turn on one thread, so a slow request delays the lists after it.
     */
    public void fetchAllDiscountDetails(){
        final ArrayList<HashMap<String,String>> items = new ArrayList<>(listItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<items.size();i++)
                {
                    String listId = items.get(i).get("list_id");
                    String vendorId = items.get(i).get("vendor_id");
                    fetchDiscountDetails(vendorId,listId);
                }
            }
        }).start();
    }

    /**
     * Same pattern as `fetchAgentDetails` but for discounts. It sends the last discount date and
     * the hidden discount ids for this vendor and list, and does not include user_id.
     */
    public void fetchDiscountDetails(String vendorId, String listId){
        Logger.logInfo("message", "start fetching remote discount details");

        HttpClient client = HttpClientFactory.createClient();
        HttpPost post = new HttpPost(Endpoints.viewDiscounts);
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        try {
            ResultsDatabase db = ResultsDatabase.getInstance();
            String lastUpdate = db.fetchLastDiscountDate(vendorId, listId);
            String hideIds = db.fetchHideIdsForDiscount(vendorId, listId);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
            nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
            nameValuePairs.add(new BasicNameValuePair("vendor_id", vendorId));
            nameValuePairs.add(new BasicNameValuePair("list_id", listId));
            nameValuePairs.add(new BasicNameValuePair("date", lastUpdate));
            nameValuePairs.add(new BasicNameValuePair("hide_id_str", hideIds));

            Logger.logInfo("nameValuePairs", "" + nameValuePairs);

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(post);
            String discountJson = helper.readStream(response.getEntity().getContent()).toString();
            Logger.logInfo("error", "agent_id=" + vendorId + ", list_id=" + listId + ", last_update_remote=" + lastUpdate + ", hide_ids=" + hideIds);
            Logger.logInfo("discountDetials ", discountJson);

            try {
                if (discountJson != null && discountJson.length() > 0) {
                    JSONObject resultObject = new JSONObject(discountJson);
                    String authObj = resultObject.getString("status");
                    JSONObject authObject = new JSONObject(authObj);
                    String status = authObject.getString("status");
                    if(status.equalsIgnoreCase("1")){

                        // Saved with the app id only and without the user id, unlike agent
                        // details.
                        boolean writeSuccess = db.saveDiscountData(discountJson, Endpoints.appId);

                        Logger.logInfo("db message: ", "update local discount success=" + writeSuccess);
                        db.init(Lists.this);
                    }
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

        } catch (ClientProtocolException protoclException) {
            protoclException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Blocking network call, made from the thread started in `showLists`. It asks whether the user
     * has pending requests and updates the pending icon from the nested status.
     */
    public void fetchPendingStatus(){
        Logger.logInfo("message", "start fetching remote discount details");

        HttpClient client = HttpClientFactory.createClient();
        HttpPost post = new HttpPost(Endpoints.viewRequests);
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);

        try {

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
            nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
            nameValuePairs.add(new BasicNameValuePair("user_type", prefs.getString("account_type", "")));
            Logger.logInfo("nameValuePairs", "" + nameValuePairs);

            post.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = client.execute(post);
            String promoteJson = helper.readStream(response.getEntity().getContent()).toString();
            Logger.logInfo("requestArray ", promoteJson);

            try {
                if (promoteJson != null && promoteJson.length() > 0) {
                    JSONObject resultObject = new JSONObject(promoteJson);
                    String authObj = resultObject.getString("status");
                    JSONObject authObject = new JSONObject(authObj);
                    final String status = authObject.getString("status");
                    // Views may only be changed on the main thread, so the icon update is posted
                    // there. The status is final so the posted Runnable can read it.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Logger.logInfo("requestArray", "status=" + status);
                            // Any nested status other than "1" hides the icon. A failed request or
                            // bad JSON leaves the icon as it was.
                            if(status.equalsIgnoreCase("1")){
                                pendingIcon.setVisibility(View.VISIBLE);
                            }else{
                                pendingIcon.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

        } catch (ClientProtocolException protoclException) {
            protoclException.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Downloads each list's picture using the list id, md5 and URL, on one worker thread over a
     * copy of `listItems`.
     */
    public void downloadListPictures(){
        final ArrayList<HashMap<String,String>> items = new ArrayList<>(listItems);
        new Thread(new Runnable() {
            @Override
            public void run() {
                //download each list picture while connected
                for(int i=0;i<items.size();i++)
                {
                    // Connectivity is checked again for each list, so losing the network partway
                    // skips the remaining downloads without stopping the loop.
                    String listId = items.get(i).get("list_id");
                    String md5 = items.get(i).get("picture_md5");
                    String pictureUrl = items.get(i).get("picture_url");
                    if(helper.isNetworkConnected()){
                        ImageStore store = new ImageStore();
                        // Uses the application context rather than the activity for downloads that
                        // may outlive this screen.
                        Context context = getApplicationContext();
                        store.downloadListImage(context, md5, pictureUrl,listId);
                    }
                }

                helper.runGarbageCollection();

                // The refresh is posted to the UI thread so rows bound earlier get rebound and
                // `bindCell` finds the new list_id<id>.png files. Posting it also defers it until
                // after `onCreate`, when the adapter exists.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refreshAdapter();
                    }
                });
            }
        }).start();
    }

    /**
     * Handles returns from every child screen the same way, whatever `requestCode` is.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        helper.runGarbageCollection();

        Logger.logInfo("onActivityResult", "in lists screen");
        Logger.logInfo("requestCode", ""+requestCode);
        Logger.logInfo("data",data!=null?"data!=null":"data==null");

        //re-render listview
        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String edited = prefs.getString("edited","");
        // Lists added or deleted, or "edited" set to "1", cause a full restart of the tab screen
        // with a cleared task. Otherwise the rows are reloaded from the cache and the server.
        if((data!= null && (data.hasExtra("deleted") || data.hasExtra("added"))) || edited.equalsIgnoreCase("1")){

            Logger.logInfo("error", "has deleted, added or edited");
            Intent restart = new Intent(Lists.this, tabActivity.class);
            restart.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // This activity is not finished explicitly, but `FLAG_ACTIVITY_CLEAR_TASK` clears the
            // existing task, which removes it.
            startActivity(restart);

        }else{
            showLists();
        }


        // Without `if` braces, only the thread start below depends on the connectivity check.
        if(helper.isNetworkConnected())
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Refreshes the stored account status first, so the limits and counts read next
                // come from that refresh.
                helper.fetchAccountStatus();

                String accountType = prefs.getString("is_clientlinkt_app","");
                if(accountType.equalsIgnoreCase("1")){
                    return;
                }

                // The variable names are crossed with the keys. The button hides when
                // public_list_count reaches max_public_lists and private_list_count reaches
                // max_private_lists. With all four missing they default to 0, 0 >= 0 holds, and
                // the button is hidden.
                int publiClimit = prefs.getInt("max_private_lists", 0);
                int privateLimit = prefs.getInt("max_public_lists", 0);
                int currentPublicCount = prefs.getInt("private_list_count", 0);
                int currentPrivateCount = prefs.getInt("public_list_count", 0);
                Logger.logInfo("error", "max_private_lists=" + publiClimit + ", max_public_lists=" + privateLimit + ", private_list_count=" + currentPublicCount + ", public_list_count=" + currentPrivateCount);
                if(currentPrivateCount>=privateLimit && currentPublicCount>=publiClimit){
                    //hide plus button
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only ever hides the button and never shows it again, so a lower
                            // count on a later return does not bring it back.
                            addButton.setVisibility(View.GONE);
                        }
                    });
                }
            }
        }).start();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The whole process ends after the normal back handling, so nothing kept in memory
        // survives leaving this screen.
        System.exit(0);
    }

    /**
     * The setup order matters. `helper` and the database singleton come first, then the
     * preferences and views that the listeners use. `showLists` then runs before the list view is
     * found, and `setupListView` builds the adapter from whatever `showLists` loaded.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lists);
        helper = new ActivityTracker(Lists.this);
        helper.runGarbageCollection();

        // Must run before `showLists`, which reads through `ResultsDatabase.getInstance()`.
        ResultsDatabase.initializeInstance(new ClientDbHelper(this));

        final SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String primaryColor = prefs.getString("primary_color","");
        String secondaryColor = prefs.getString("secondary_color","");

        RelativeLayout topBar = (RelativeLayout)findViewById(R.id.top_bar);
        addButton = (FloatingActionButton)findViewById(R.id.myFAB);
        // `Color.parseColor` throws IllegalArgumentException for text that is not a colour,
        // including the "" default. The stored primary and secondary colours therefore have to be
        // set before this screen opens.
        addButton.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(secondaryColor)));

        pendingIcon = (ImageView) findViewById(R.id.pending);

        topBar.setBackgroundColor(Color.parseColor(primaryColor));

        SharedPreferences.Editor editor = prefs.edit();
        // Resetting this at startup means a "1" seen later in `onActivityResult` was written by a
        // child screen while this one was open.
        editor.putString("edited","0");
        editor.commit();

        // show app name
        TextView pad = (TextView) findViewById(R.id.pagetitle);
        pad.setText(prefs.getString("app_name", ""));

        //show pending states
        pendingIcon.setOnClickListener(new View.OnClickListener() {
            // Request code 1, and the result is handled like every other child screen in
            // `onActivityResult`.
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(Lists.this, PendingInvites.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent,1);
                Lists.this.overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
            }
        });

        //add list fab Button
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                Intent next;
                int requestCode;

                String accountType = prefs.getString("is_clientlinkt_app","");
                // Users with is_clientlinkt_app "1" get the add-list screen with request code 2.
                // Everyone else gets the create-list screen with request code 3.
                if(accountType.equalsIgnoreCase("1")){
                    next = new Intent(Lists.this,AddList.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    requestCode = 2;
                }else{
                    next = new Intent(Lists.this,CreateList.class);
                    next.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                    next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    requestCode = 3;
                }
                startActivityForResult(next, requestCode);
                Lists.this.overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
            }
        });

        // The task it starts delivers its result on the UI thread only after `onCreate` returns,
        // so `dragListView` is assigned by the time `handleListsResult` uses it.
        showLists();

        //handle list sorting
        dragListView = (DragListView)findViewById(R.id.listLists);
        dragListView.getRecyclerView().setNestedScrollingEnabled(false);

        dragListView.setDragListListener(new DragListView.DragListListener() {
            @Override
            public void onItemDragStarted(int position) {

                Logger.logInfo("onItemDragStarted", "position=" + position);

            }

            @Override
            public void onItemDragging(int itemPosition, float x, float y) {
            }

            @Override
            public void onItemDragEnded(int fromPosition, int toPosition) {
                Logger.logInfo("onItemDragEnded", "fromPosition=" + fromPosition + ", toPosition=" + toPosition);
                // A drop back in the same place changes nothing, so no request is sent.
                if (fromPosition == toPosition) {
                    return;
                }

                // When offline, `listItems` keeps its old order and no request is sent.
                Boolean isOnline = helper.isOnlineOrAlert();
                if(isOnline){
                    // Moves the map the same way the view moved it. Ids 5, 7 and 9, dragged from 0
                    // to 2, become 7, 9 and 5, which `ReorderTask` sends as "7,9,5".
                    HashMap<String, String> cell = listItems.get(fromPosition);
                    listItems.remove(fromPosition);
                    listItems.add(toPosition, cell);

                    new ReorderTask().execute(new String[0]);
                }

            }
        });

        // Builds the adapter from the rows loaded by `showLists`, which may be empty until the
        // server refresh rebuilds it.
        setupListView();

        String userId = prefs.getString("user_id", "");
        String accountId = prefs.getString("id", "");
        helper.trackUserActivity(userId, accountId, "app_general", "View Lists Screen", "");

        //check if got invitations to be added into list
        String showInvitation = prefs.getString("signup","");
        // The flag is cleared and committed before opening invites, so the invites screen opens
        // only on the first launch after signup.
        if(showInvitation.equalsIgnoreCase("1")){
            SharedPreferences.Editor editor2 = prefs.edit();
            editor2.putString("signup","0");
            editor2.commit();
            Intent intent = new Intent(Lists.this, PendingInvites.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivityForResult(intent,1);
            Lists.this.overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
        }

        ImageView logo = (ImageView) findViewById(R.id.logo);

        // Users with is_clientlinkt_app "1" see the text title, and everyone else sees the logo in
        // a taller bar.
        if(prefs.getString("is_clientlinkt_app","").equalsIgnoreCase("1")){
            pad.setVisibility(View.VISIBLE);
            logo.setVisibility(View.GONE);
        }else{

            // Same crossed names as in `onActivityResult`: each stored count is compared with the
            // limit of the same kind, and missing values default to 0.
            int publiClimit = prefs.getInt("max_private_lists", 0);
            int privateLimit = prefs.getInt("max_public_lists", 0);
            int currentPublicCount = prefs.getInt("private_list_count", 0);
            int currentPrivateCount = prefs.getInt("public_list_count", 0);
            Logger.logInfo("error", "max_private_lists=" + publiClimit + ", max_public_lists=" + privateLimit + ", private_list_count=" + currentPublicCount + ", public_list_count=" + currentPrivateCount);
            if(currentPrivateCount>=privateLimit && currentPublicCount>=publiClimit){
                //hide plus button
                addButton.setVisibility(View.GONE);
            }

            //show branding
            pad.setVisibility(View.GONE);
            logo.setVisibility(View.VISIBLE);
            // Converts 70 dp into pixels for the current screen. At a density of 2.0 that gives
            // 140 px for the bar height.
            int pixel= (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70, getResources().getDisplayMetrics());
            topBar.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, pixel));
            // Padding values are raw pixels rather than dp, so the logo's spacing varies with
            // screen density.
            logo.setPadding(0, 5, 20, 15);
        }

        // Replaces the logo layout's image with "logo.png" from the app's private files, if that
        // file is there.
        if (getFileStreamPath("logo.png").exists()) {
            Logger.logInfo("filename", "image exist");
            ImageStore store = new ImageStore();
            Bitmap bmp = store.loadStoredImage(this, "logo.png");
            logo.setImageBitmap(bmp);
        }


    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.logInfo("onPause", "in lists screen");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.logInfo("onResume", "in lists screen");
    }

    /**
     * Posts the current order of `listItems` as comma-separated list ids. On success it reloads
     * the lists from the server, and on failure it alerts the user without restoring the previous
     * order.
     */
    class ReorderTask extends AsyncTask {

        /**
         * As in `FetchListsTask`, the result travels through these fields because `postOrder`
         * always returns null.
         */
        String status = "";
        String response = "";
        String message = "";

        /**
         * Builds the order from `listItems` at the time the worker thread runs. This reply's
         * "status" is read directly at the top level, unlike the nested status in the other
         * responses.
         */
        protected String postOrder(String...strings)
        {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient client = HttpClientFactory.createClient();
            HttpPost post = new HttpPost(Endpoints.sortLists);

            try {

                ArrayList<String> listids = new ArrayList<>();
                for(int i = 0; i < listItems.size() ; i++){
                    listids.add(listItems.get(i).get("list_id"));
                }

                // An empty `listItems` gives an empty sorted_string.
                String list_str = StringUtils.join(listids, ",");

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("sorted_string", list_str));

                Logger.logInfo("nameValuePairs", "" + nameValuePairs);

                // Unlike the other requests in this activity, the form body here is encoded as
                // UTF-8 explicitly.
                post.setEntity(new UrlEncodedFormEntity(nameValuePairs,"utf-8"));
                HttpResponse response2 = client.execute(post);
                response = helper.readStream(response2.getEntity().getContent()).toString();

                Logger.logInfo("remote detail", response);

                try {
                    if (response != null && response.length() > 0) {
                        JSONObject resultObject = new JSONObject(response);
                        // If the reply is empty or not valid JSON, status stays "" and
                        // `showResult` shows the failure alert.
                        status = resultObject.getString("status");
                        message = resultObject.getString("message");

                    }
                } catch (JSONException e) {

                    e.printStackTrace();
                }

            } catch (ClientProtocolException protoclException) {
                protoclException.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        protected void showResult(String result){
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            if(status.equalsIgnoreCase("1")){
                //reload lists
                boolean isNetworkConnected = helper.isNetworkConnected();
                // Reloading from the server rebuilds the adapter, so item ids and click positions
                // match the new order. When offline, `startFetchLists` does nothing.
                startFetchLists(isNetworkConnected);

            }else{
                AlertDialog.Builder builder = new AlertDialog.Builder(Lists.this);
                builder.setMessage("The order of your lists hasn't been saved, please try again.");
                builder.setCancelable(true);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


                AlertDialog alert11 = builder.create();
                alert11.show();
            }
            helper.runGarbageCollection();
            super.onPostExecute(result);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return postOrder((String[])params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showResult((String)o);
        }


        @Override
        protected void onPreExecute() {
            // Always shown, and it replaces any dialog still referenced by `progressDialog`
            // without closing it.
            progressDialog = new ProgressDialog(Lists.this,ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();

            super.onPreExecute();
        }



    }


}
