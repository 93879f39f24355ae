/*
 * Shows the user's notification messages from a server in a list of slide-able rows, opens a
 * message's url when its row is tapped, and deletes a message after a confirmation dialog.
 * onCreate colors the screen from saved settings, adds a footer after a short delay and starts
 * LoadMessagesTask when online. That task posts the user's ids in the background, keeps the raw
 * reply in responseJson and its nested status in notificationStatus, then on the UI thread parses
 * the reply into messages and sets a new adapter. Tapping a row's holder view stores its id in
 * selectedMessageId; confirming runs DeleteMessageTask, which posts that id, keeps the reply
 * status in deleteStatus and reloads on success. Both tasks pass their outcome through these
 * shared fields, and their own results are always null.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;
import com.norlator.slideview.ListViewCompat;
import com.norlator.slideview.SlideView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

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
 * Serves as its own listener for three things: taps on a row's holder view start a delete, item
 * clicks open a url, and slide events keep at most one row open.
 */
public class Notification extends Activity implements View.OnClickListener, AdapterView.OnItemClickListener,
        SlideView.OnSlideListener {
    private ListViewCompat listView;
    /**
     * The row last reported open by onSlide; it is closed when a different row slides.
     */
    private SlideView openSlideView;
    /**
     * Backing list for NotificationAdapter, refilled by parseMessages or cleared in showMessages
     * before a new adapter is set.
     */
    private List<Message> messages = new ArrayList<Message>();
    ActivityTracker serverClient;
    /**
     * Written on the background thread by loadNotificationStatus and read in showMessages, where
     * "1" means messages are present.
     */
    String notificationStatus = "";
    String deleteStatus = "";
    String responseJson = "";
    /**
     * Set from a row's tag in onClick or from the clicked position in onItemClick, read by
     * DeleteMessageTask, and reset to empty after a successful delete.
     */
    String selectedMessageId = "";
    /**
     * Both dialogs are cancelable, and the tasks apply their results only while their dialog is
     * still showing, so cancelling a dialog discards that result.
     */
    ProgressDialog loadingDialog = null;
    ProgressDialog deleteDialog = null;

    /**
     * Caches one row's child views; it is stored as the SlideView's tag so that recycled rows skip
     * the view lookups.
     */
    private static class ViewHolder {
        public ViewGroup holderView;
        public ImageView iconView;
        public TextView messageView, titleView;

        ViewHolder(View view) {
            this.iconView = (ImageView) view.findViewById(R.id.icon);
            // Tints the icon grey with SRC_ATOP, so the drawable's own colors are replaced.
            this.iconView.setColorFilter(Color.parseColor("#b0b0b0"), PorterDuff.Mode.SRC_ATOP);
            this.titleView = (TextView) view.findViewById(R.id.title);
            this.messageView = (TextView) view.findViewById(R.id.msg);
            this.holderView = (ViewGroup) view.findViewById(R.id.holder);
        }
    }

    /**
     * A raw AsyncTask whose result is always null; success is judged from deleteStatus instead.
     */
    class DeleteMessageTask extends AsyncTask {
        protected String deleteMessage(String... msg) {
            HttpClient httpClient = HttpClientFactory.createClient();
            HttpPost httpPost = new HttpPost(Endpoints.deleteUserMessage);
            try {
                // The id is taken from the selectedMessageId field, not from the task's arguments,
                // so the field must be set before execute is called.
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", selectedMessageId));
                Logger.logInfo("nameValuePairs", nameValuePairs+"");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                Logger.logError("SENCIDE","Execute HTTP Post Request");
                HttpResponse response = httpClient.execute(httpPost);
                // serverClient is created in onCreate, which runs before any delete can be
                // confirmed.
                String responserFromServer =
                        serverClient.readStream(response.getEntity().getContent()).toString();

                JSONObject jObj;
                try {
                    // An empty reply leaves deleteStatus holding the value from the previous
                    // delete.
                    if (responserFromServer != null && responserFromServer.length() > 0) {
                        jObj = new JSONObject(responserFromServer);
                        Logger.logInfo("JsonObj==",""+jObj);
                        deleteStatus = jObj.getString("status");
                    } else {
                        return null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }


            } catch (ClientProtocolException e) {
                // Network failures are only printed, so deleteStatus again keeps its old value.
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteMessage((String[]) params);
        }

        @Override
        protected void onPostExecute(Object assets) {
            handleDeleteResult((String) assets);
        }

        /**
         * When the status is "1" a fresh LoadMessagesTask reloads the list, showing its own
         * dialog. The adapter is reset in either case, which also closes any open row.
         */
        protected void handleDeleteResult(String assets) {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                if (deleteStatus.equalsIgnoreCase("1")) {
                    new LoadMessagesTask().execute(new String[0]);
                    selectedMessageId = "";
                }
                listView.setAdapter(new NotificationAdapter());
                listView.setOnItemClickListener(Notification.this);
            }
            deleteDialog.dismiss();
            super.onPostExecute(assets);
        }

        /**
         * Runs on the UI thread before doInBackground, so the dialog is already showing when the
         * result arrives.
         */
        protected void onPreExecute() {
            deleteDialog = new ProgressDialog(Notification.this, ProgressDialog.THEME_TRADITIONAL);
            deleteDialog.setMessage("Please Wait");
            deleteDialog.setCancelable(true);
            deleteDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Data for one row. slideView is the row view that getView last bound to this message.
     */
    public class Message {
        public String header;
        public String message;
        public String messageId;
        public SlideView slideView;
        public String url;
    }

    /**
     * Reads the messages field directly, so a new instance is set after each refill; item ids are
     * simply positions.
     */
    private class NotificationAdapter extends BaseAdapter {
        private LayoutInflater inflater;

        NotificationAdapter() {
            this.inflater = Notification.this.getLayoutInflater();
        }

        public int getCount() {
            return Notification.this.messages.size();
        }

        public Object getItem(int index) {
            return Notification.this.messages.get(index);
        }

        public long getItemId(int index) {
            return (long) index;
        }

        /**
         * Recycles convertView as a SlideView. A new row wraps the inflated list_item layout in a
         * SlideView, with a ViewHolder tag and this activity as its slide listener.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            SlideView slideView;
            Message message = Notification.this.messages.get(position);
            SlideView slideView2 = (SlideView) convertView;
            if (slideView2 == null) {
                View itemView = this.inflater.inflate(R.layout.list_item, null);
                slideView2 = new SlideView(Notification.this);
                slideView2.setContentView(itemView);
                viewHolder = new ViewHolder(slideView2);
                slideView2.setOnSlideListener(Notification.this);
                slideView2.setTag(viewHolder);
                slideView = slideView2;
            } else {
                viewHolder = (ViewHolder) slideView2.getTag();
                slideView = slideView2;
            }
            message.slideView = slideView;
            // Closes the bound row so that a recycled view does not keep the previous row's open
            // state.
            message.slideView.close();
            viewHolder.titleView.setText(message.header);
            viewHolder.messageView.setText(message.message);
            // Tapping the row content area asks for deletion of the tapped row's message, whose
            // id is kept in the holder view's tag.
            viewHolder.holderView.setTag(message.messageId);
            viewHolder.holderView.setOnClickListener(Notification.this);
            return slideView;
        }
    }

    /**
     * Also returns null; the load outcome travels through notificationStatus and responseJson.
     */
    class LoadMessagesTask extends AsyncTask {
        protected String loadMessages(String... msg) {
            loadNotificationStatus();
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadMessages((String[]) params);
        }

        @Override
        protected void onPostExecute(Object assets) {
            showMessages((String) assets);
        }

        /**
         * On status "1" the list is rebuilt from responseJson. Any other status, including an
         * unset empty one, clears the list and shows a toast.
         */
        protected void showMessages(String assets) {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                if (notificationStatus.equalsIgnoreCase("1")) {

                    try {
                        parseMessages();
                    } catch (JSONException e) {
                        // A parse failure keeps whatever rows were added before the bad entry,
                        // since parseMessages clears the list first.
                        e.printStackTrace();
                    }
                } else {
                    while (messages.size() > 0) {
                        messages.clear();
                    }
                    Toast.makeText(Notification.this, "You have no notification message", Toast.LENGTH_LONG).show();
                }
                listView.setAdapter(new NotificationAdapter());
                listView.setOnItemClickListener(Notification.this);
            }
            loadingDialog.dismiss();
            super.onPostExecute(assets);
        }

        protected void onPreExecute() {
            loadingDialog = new ProgressDialog(Notification.this, ProgressDialog.THEME_TRADITIONAL);
            loadingDialog.setMessage("Please Wait");
            loadingDialog.setCancelable(true);
            loadingDialog.show();
            super.onPreExecute();
        }
    }

    /**
     * Expects a "message" array whose objects each carry id, source_name, date, message and url. A
     * missing key throws and stops the loop. The local array shadows the field, so the list is
     * reached through this.messages. For example, a source_name of "Gym" and a date of "Mon" give
     * the header "Gym\nMon".
     */
    private void parseMessages() throws JSONException {
        while (messages.size() > 0) {
            messages.clear();
        }
        JSONObject jObj = new JSONObject(responseJson);
        JSONArray messages = jObj.getJSONArray("message");
        JSONObject value;
        for (int i = 0; i < messages.length(); i++) {
            Message tempMessage = new Message();
            value = messages.getJSONObject(i);
            String messageId = value.getString("id");
            String source_name = value.getString("source_name");
            String date = value.getString("date");
            String message = value.getString("message");
            String url = value.getString("url");
            tempMessage.messageId = messageId;
            tempMessage.header = source_name + "\n" + date;
            tempMessage.message = message;
            tempMessage.url = url;
            this.messages.add(tempMessage);
        }
    }

    /**
     * Runs on the background thread. It posts id and user_id from preferences, which are empty
     * strings when unset, together with the app id.
     */
    public void loadNotificationStatus() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        HttpClient httpClient = HttpClientFactory.createClient();
        HttpPost httpPost = new HttpPost(Endpoints.userMessage);
        try {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
            nameValuePairs.add(new BasicNameValuePair("id", settings.getString("id", "")));
            nameValuePairs.add(new BasicNameValuePair("user_id", settings.getString("user_id", "")));
            nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
            Logger.logInfo("nameValuePairs", nameValuePairs + "");
            httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            Logger.logError("SENCIDE","Execute HTTP Post Request");
            HttpResponse response = httpClient.execute(httpPost);
            // The raw reply is kept even if reading its status fails below, but showMessages
            // parses it only when the status is "1".
            responseJson = serverClient.readStream(response.getEntity().getContent()).toString();
            Logger.logInfo("ResponserFromServer==", "" + responseJson);

            try {
                if (responseJson != null && responseJson.length() > 0) {
                    JSONObject jObj = new JSONObject(responseJson);
                    Logger.logInfo("JsonObj==",""+jObj);
                    // The "status" field itself holds a JSON object with its own status
                    String value = jObj.getString("status");
                    // The value is read as a string and parsed again, so the outer status must
                    // hold a JSON object text with its own "status" key.
                    JSONObject statusObj = new JSONObject(value);
                    notificationStatus = statusObj.getString("status");
                    if (notificationStatus.equalsIgnoreCase("0")) {
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } catch (ClientProtocolException e) {
            // On network failure notificationStatus keeps its previous value, which is empty on
            // the first load.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only holder views carry a message id as their tag, so clicks from other views are ignored.
     */
    public void onClick(View v) {
        if (v.getId() == R.id.holder) {
            selectedMessageId = (String) v.getTag();
            Logger.logInfo("error", "onClick v=" + v);
            Logger.logInfo("error", "delete message id " + selectedMessageId);
            // Nothing happens if the tapped row carries an empty message id.
            if (selectedMessageId.length() > 0) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage("Are you sure you want to delete this message?");
                builder.setCancelable(true);
                // Cancel does nothing, so selectedMessageId keeps the tapped id until the next tap
                // or delete.
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                builder.setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new DeleteMessageTask().execute(new String[0]);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.message);
        serverClient = new ActivityTracker(this);
        serverClient.runGarbageCollection();
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        String primary_color = settings.getString("primary_color", "");
        RelativeLayout top_bar = (RelativeLayout) findViewById(R.id.top_bar);
        RelativeLayout staticMain = (RelativeLayout) findViewById(R.id.staticMain);
        ((ImageView) findViewById(R.id.back)).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent mIntent = new Intent();
                setResult(RESULT_OK, mIntent);
                finish();
            }
        });
        // The saved primary and secondary colors must be strings that Color.parseColor accepts,
        // since the empty default is not one.
        top_bar.setBackgroundColor(Color.parseColor(primary_color));
        staticMain.setBackgroundColor(Color.parseColor(settings.getString("secondary_color", "")));
        this.listView = (ListViewCompat) findViewById(R.id.list);
         // Adds the footer 50 ms later on the main thread. Its data is an empty Message, and it is
         // marked unselectable, so item clicks never reach it.
         new Handler().postDelayed(new Runnable() {
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getSystemService("layout_inflater");
                View view = inflater.inflate(R.layout.footer, null);
                SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
                ImageView logo = (ImageView) view.findViewById(R.id.logoImageView);
                Logger.logInfo("filename","logo.png");
                File file_path = getFileStreamPath("logo.png");
                // The logo is shown only if a logo.png file exists in the app's private file
                // storage.
                if (file_path.exists()) {
                    Logger.logInfo("filename","image exist");
                    logo.setImageBitmap(new ImageStore().loadStoredImage(Notification.this,"logo.png"));
                }
                Message tempMessage = new Message();
                listView.addFooterView(view, tempMessage, false);
                serverClient.runGarbageCollection();
            }
        },50);
        // Messages are loaded only when the online check passes; otherwise the list stays empty.
        if (this.serverClient.isOnlineOrAlert()) {
            new LoadMessagesTask().execute(new String[0]);
        }
        String user_id = settings.getString("user_id", "");
        // Records a visit to this screen using the saved user_id and id.
        this.serverClient.trackUserActivity(user_id, settings.getString("id", ""), "app_general", "Notification Screen", "");
    }

    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onSlide(View v, int status) {
        if (this.openSlideView != null && this.openSlideView != v) {
            this.openSlideView.close();
        }
        if (status == 2) {
            this.openSlideView = (SlideView) v;
        }
    }

    /**
     * Returns RESULT_OK with an empty intent, the same as the back image in onCreate.
     */
    public void onBackPressed() {
        Intent mIntent = new Intent();
        setResult(RESULT_OK, mIntent);
        finish();
    }

    public void onItemClick(AdapterView<?> arg, View view, int position, long id) {
        Logger.logInfo("error", "onItemClick position=" + position);
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", 0);
        if (!settings.getString("is_slide", "").equalsIgnoreCase("1")) {
            Logger.logInfo("error", "open url ");
            String url = messages.get(position).url;
            if (url.length() > 0) {
                if (!url.startsWith("http://") && !url.startsWith("https://")) {
                    url = "http://" + url;
                }
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                startActivityForResult(intent, 0);
            }
        }
        selectedMessageId = messages.get(position).messageId;
        Logger.logInfo("error", "delete message id " + selectedMessageId);
    }
}
