/*
 * Connects or disconnects a LinkedIn profile for the app user through an OAuth 2 web login and a
 * save call to the app's own server. onCreate restores stored state and calls
 * refreshConnectionState, which shows either the connect or the cancel button. If the user is not
 * connected, showLoginDialog opens right away. The redirect handler checks the state token and
 * hands the authorization code to ExchangeTokenTask. That task stores the access token,
 * FetchProfileTask reads the profile, and PostToServerTask registers it with the server, after
 * which showResult persists the flags and shows the profile row. The fields accessToken, userName,
 * linkedinId, mState and cancelRequested carry data between these asynchronous steps, and the
 * "MyPrefsFile" preferences keep it across launches.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ManageLinkedin extends Activity implements OnClickListener {

    /**
     * Used here for the connectivity check, screen tracking, reading the server response stream
     * and the garbage-collection calls.
     */
    ActivityTracker mActivityTracker;

    ListView list;
    Button connectBtn;
    Button cancelBtn;

    String userName;
    /**
     * Empty until onCreate restores it from "linkedin_id" or FetchProfileTask sets it from the
     * profile JSON. It is also the prefix of the preference key that holds the display name.
     */
    String linkedinId="";
    /**
     * Filled from the "weeklyPost" intent extra. The value "1" selects the promote-your-app
     * instruction text in refreshConnectionState.
     */
    String weekleyPost = "";

    /**
     * Selects which form fields PostToServerTask sends and which branch showResult takes. The
     * connect button sets it to false and the cancel button sets it to true.
     */
    Boolean cancelRequested = false;

    TextView title;
    TextView txtInstruction;

    /**
     * Written on the background thread by ExchangeTokenTask, and set to null when the response has
     * no "access_token". It is sent to the server in the connect branch of sendToServer.
     */
    String accessToken;
    /**
     * Sent as the state parameter of the authorization URL and compared with the state returned in
     * the redirect. Because it is replaced each time the login dialog opens, only a redirect
     * carrying the latest token is accepted.
     */
    private String mState = "";
    private static final SecureRandom STATE_RANDOM = new SecureRandom();

    /**
     * Draws 130 random bits and writes them in base 32 with the digits 0-9 and a-v. That gives at
     * most 26 characters, or fewer when the leading digits are zero. No character needs URL
     * encoding, so buildAuthUrl can append it raw.
     */
    private static String newStateToken() {
        return new BigInteger(130, STATE_RANDOM).toString(32);
    }


    //------------------------------------ LinkedIn Start --------------------------------------//
    private static final String API_KEY = "YOUR_LINKEDIN_CLIENT_ID";
    /**
     * Sent as client_secret in the token request URL built by buildAccessTokenUrl.
     */
    private static final String API_SECRET = "YOUR_LINKEDIN_CLIENT_SECRET";


    /**
     * Reads mState, so mState must already be set when this runs. Only the redirect URI is
     * URL-encoded, and an encoding failure returns an empty string.
     */
    private String buildAuthUrl() {
            String url = "https://www.linkedin.com/uas/oauth2/authorization?response_type=code" +
                "&client_id=" + API_KEY + "&scope=r_basicprofile%20w_share&state=" + mState + "&redirect_uri=";
        try {
            url += URLEncoder.encode("https://www.redirect.example/", "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        return url;
    }
    /**
     * The authorization code is appended unencoded. The redirect_uri must match the one in the
     * authorization request exactly, because the OAuth 2 token endpoint rejects a mismatch.
     */
    private static String buildAccessTokenUrl(String authorizationToken) {
        String returnUrl = "";
        try {
            returnUrl = "https://www.linkedin.com/uas/oauth2/accessToken?grant_type=authorization_code" +
                "&code=" + authorizationToken + "&redirect_uri=" +
                    URLEncoder.encode("https://www.redirect.example/", "UTF-8") +
                "&client_id=" + API_KEY +
                "&client_secret=" + API_SECRET;
        } catch (UnsupportedEncodingException e) {
            return "";
        }
        return returnUrl;
    }

    /**
     * The token travels as the oauth2_access_token query parameter. The response format is chosen
     * by the x-li-format header that FetchProfileTask sets.
     */
    private static final String buildProfileUrl(String accessToken){
            return "https://api.linkedin.com/v1/people/~?oauth2_access_token="+  accessToken;
    }

    /**
     * Opens a full-screen dialog with a WebView on the authorization page, and sets up the
     * redirect handling that starts the token-exchange chain.
     */
    public void showLoginDialog() {

        final Dialog dialogWebview = new Dialog(ManageLinkedin.this);
        dialogWebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogWebview.setContentView(R.layout.linkedin_login);

        dialogWebview.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialogWebview.getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.WHITE));

        Window window = dialogWebview.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the blur-behind flag before the attributes are written back, so the window behind
        // the dialog is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);


        // Makes the dialog fill the screen in both directions so the whole login page fits.
        dialogWebview.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);

        final WebView webView = (WebView) dialogWebview.findViewById(R.id.webview);
        // Handles every navigation inside the WebView. It returns true in all branches, so the
        // WebView never loads a page on its own.
        WebViewClient webViewClient = new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String authorizationUrl) {
                Logger.logInfo("shouldOverrideUrlLoading", "authorizationUrl=" + authorizationUrl);
                // Check whether this is our redirect URL
                if(authorizationUrl.startsWith("https://www.redirect.example/")){
                    // The dialog is dismissed before any checks, so a state mismatch, a refusal or
                    // a success each close it.
                    dialogWebview.dismiss();
                    Logger.logInfo("Authorize", "");

                    Uri uri = Uri.parse(authorizationUrl);
                    // Uri.getQueryParameter has already decoded the value. Decoding it again
                    // leaves a base-32 token from newStateToken unchanged.
                    String stateToken = uri.getQueryParameter("state");
                    try {
                        if (stateToken != null) {
                            stateToken = URLDecoder.decode(stateToken, "UTF-8");
                        }
                    } catch (UnsupportedEncodingException e) {
                    }
                    Logger.logInfo("stateToken", stateToken);

                    // A missing or foreign state ends the flow without any message and without
                    // exchanging a code.
                    if(stateToken==null || !stateToken.equals(mState))  {
                        Logger.logInfo("Authorize", "State token doesn't match");
                        return true;
                    }
                    // If the user doesn't allow authorization to our application, the authorizationToken Will be null.
                    String authorizationToken = uri.getQueryParameter("code");
                    // A missing code shows a retry hint. Nothing is stored, so the user can press
                    // connect again.
                    if(authorizationToken == null){
                        Logger.logInfo("Authorize", "The user doesn't allow authorization.");

                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManageLinkedin.this);
                        alertDialog.setMessage("We need your permission to post on Linkedin, please click \"Connect to Linkedin\" to try again.");
                        alertDialog.setCancelable(true);
                        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                        } });
                        alertDialog.create().show();


                        return true;
                    }
                    Logger.logInfo("Authorize", "Auth token received");

                    // Generate URL for requesting Access Token
                    String accessTokenUrl = buildAccessTokenUrl(authorizationToken);
                    // We make the request in a AsyncTask
                    new ExchangeTokenTask().execute(accessTokenUrl);

                }else{
                    //Default behaviour
                    Logger.logInfo("Authorize", "Redirecting to: " + authorizationUrl);
                    // Any address other than the redirect is loaded in the same WebView, so the
                    // LinkedIn login pages stay inside the dialog.
                    webView.loadUrl(authorizationUrl);
                }
                return true;
            }
        };
        // A fresh state token is created before the URL is built, replacing the one set in
        // onCreate.
        mState = newStateToken();
        String authUrl = buildAuthUrl();
        Logger.logInfo("authUrl", authUrl);
        webView.loadUrl(authUrl);
        webView.setWebViewClient(webViewClient);

        // Closing the dialog by hand dismisses it and asks the user to log in. No state or field
        // is reset.
        TextView close = (TextView) dialogWebview.findViewById(R.id.webviewCancel);

        close.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dialogWebview.dismiss();

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManageLinkedin.this);
                alertDialog.setMessage("Please login your Linkedin account to connect.");
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    } });
                alertDialog.create().show();

            }
        });



        dialogWebview.setCancelable(true);
        dialogWebview.show();


    }

    /**
     * Posts to the token URL given as params[0]. It returns true only on HTTP 200 with a positive
     * expires_in and an access_token present. In that case it saves the token and its absolute
     * expiry time in preferences for onPostExecute to read back.
     */
    private class ExchangeTokenTask extends AsyncTask<String,Integer, Boolean> {
        @Override
        protected Boolean doInBackground(String... params) {
            // params comes from the execute() call: params[0] is the url.
            if(params.length > 0){
                String url = params[0];
                DefaultHttpClient httpClient = HttpClientFactory.createClient();
                HttpPost httpPost = new HttpPost(url);

                try {
                    HttpResponse response = httpClient.execute(httpPost);
                    // A null response or any status other than 200 falls through to false without
                    // logging.
                    if(response != null && response.getStatusLine().getStatusCode() == 200){
                        String result = EntityUtils.toString(response.getEntity());

                        JSONObject resultJson = new JSONObject(result);
                        // Defaults to 0, so a response without expires_in returns false even when
                        // it holds a token. The accessToken field keeps the value it was given.
                        int expiresIn = 0; //Seconds
                        if(resultJson.has("expires_in")){
                            expiresIn = resultJson.getInt("expires_in");
                        }
                        if(resultJson.has("access_token")){
                            accessToken = resultJson.getString("access_token");
                        } else {
                            accessToken = null;
                        }
                        if(expiresIn > 0 && accessToken != null){
                            Log.e("Authorize", "Access token received. It will expires in "+expiresIn+" secs");
                            // Calculate date of expiration
                            Calendar calendar = Calendar.getInstance();
                            // The expiry is the current time plus expires_in seconds. For example,
                            // expires_in 3600 puts it 3,600,000 ms past now in getTimeInMillis.
                            calendar.add(Calendar.SECOND, expiresIn);
                            long expireDate = calendar.getTimeInMillis();
                            // Store expiration date and access token in shared preferences
                            SharedPreferences preferences = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
                            SharedPreferences.Editor editor = preferences.edit();
                            editor.putLong("linkedin_expiration", expireDate);
                            editor.putString("linkedin_token", accessToken);
                            // commit writes synchronously here on the worker thread, so the token
                            // is in preferences before onPostExecute runs.
                            editor.commit();

                            return true;
                        }

                    }

                } catch (IOException e) {
                    Log.e("Authorize","Error Http response "+e.getLocalizedMessage());
                } catch (ParseException e) {
                    Log.e("Authorize","Error Parsing Http response "+e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e("Authorize","Error Parsing Http response "+e.getLocalizedMessage());
                }
            }
            return false;

        }

        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the UI thread, reads the token back from preferences and starts the profile
            // fetch. When the result is false, nothing happens and the user sees no message.
            if(result){
                SharedPreferences preferences = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
                String accessToken = preferences.getString("linkedin_token", null);
                if(accessToken != null){
                    String linkedinProfileUrl = buildProfileUrl(accessToken);
                    //Now get the profile information
                    new FetchProfileTask().execute(linkedinProfileUrl);
                }
            }
        }
    }

    /**
     * GETs the profile URL given as params[0], asking for JSON through the x-li-format header. It
     * returns the parsed object on HTTP 200, and null for any other status, a network error or
     * unparsable JSON.
     */
    private class FetchProfileTask extends AsyncTask<String,Integer, JSONObject>{
        @Override
        protected JSONObject doInBackground(String... params) {
            if(params.length > 0){
                String url = params[0];
                DefaultHttpClient httpClient = HttpClientFactory.createClient();
                HttpGet httpGet = new HttpGet(url);
                httpGet.setHeader("x-li-format","json");
                try {
                    HttpResponse response = httpClient.execute(httpGet);
                    if(response != null && response.getStatusLine().getStatusCode() == 200){
                        String jsonString = EntityUtils.toString(response.getEntity());
                        JSONObject userJson = new JSONObject(jsonString);
                        return userJson;
                    }

                } catch (IOException e) {
                    Log.e("Authorize","Error Http response "+e.getLocalizedMessage());
                } catch (JSONException e) {
                    Log.e("Authorize","Error Http response "+e.getLocalizedMessage());
                }

            }
            return null;
        }
        @Override
        protected void onPreExecute() {
        }
        @Override
        protected void onPostExecute(JSONObject result) {
            // A null result ends the chain silently, so no server save takes place.
            if(result != null){
                Logger.logInfo("user info", "" + result);
                try {
                    // firstName, lastName and id are all required. If any is missing, getString
                    // throws, the error is logged and PostToServerTask is not started.
                    userName = result.getString("firstName") + " " + result.getString("lastName");
                    linkedinId = result.getString("id");
                    // Starts the final step with cancelRequested still false, so the server
                    // receives the connect fields.
                    new PostToServerTask().execute();

                } catch (JSONException e) {
                    Log.e("Authorize","Error Parsing json "+e.getLocalizedMessage());
                }

            }
        }
    }

    //------------------------------------ LinkedIn End --------------------------------------//


    public void refreshConnectionState() {

        // Chooses the default instruction text. The connected branch below replaces it when an
        // account is stored.
        if (weekleyPost.equalsIgnoreCase("1"))
            txtInstruction.setText("Connect your account to promote your app on Linkedin. Daily limit of post 25.");
        else
            txtInstruction.setText("Post to your Linkedin. Daily limit of post 25.");

        SharedPreferences pref1 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String hasAccountConnect = pref1.getString("has_linkedin_account_connect", "");
        // The display name is stored under linkedinId followed by "name". With linkedinId "abc"
        // the key is "abcname". linkedinId is restored from "linkedin_id" in onCreate.
        String name = pref1.getString(linkedinId + "name", "");

        // Both conditions must hold: the flag must be "1" and a name must be stored under the
        // current linkedinId. A cancelled account, whose flag is "0", shows as disconnected even
        // though its name stays stored.
        if (hasAccountConnect.equalsIgnoreCase("1") && name.length() > 0) {

            txtInstruction.setText("The following Linkedin profile is connected to your account. Daily limit of post 25.");
            // userName is restored here so ProfileAdapter can show the stored name after a
            // restart.
            userName = name;
            connectBtn.setVisibility(View.GONE);
            cancelBtn.setVisibility(View.VISIBLE);
        } else {
            connectBtn.setVisibility(View.VISIBLE);
            cancelBtn.setVisibility(View.GONE);
        }
    }



    /**
     * A list adapter with exactly one row that shows the name. userName is read when the row is
     * drawn, so it must be set before setAdapter is called.
     */
    class ProfileAdapter extends BaseAdapter {


        private URL profileUrl = null;
        private Bitmap profileImage = null;

        @Override
        public int getCount() {
            return 1;
        }

        @Override
        public Object getItem(int position) {
            // Returns the position itself, because the row has no separate data object.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            LayoutInflater mInflater = (LayoutInflater) ManageLinkedin.this
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and the twitter_user layout supplies the name
            // and icon views.
            convertView = mInflater.inflate(R.layout.twitter_user, null);

            final TextView textViewName = (TextView) convertView
                    .findViewById(R.id.nameText);

            final ImageView vendorProfileIcon = (ImageView) convertView
                    .findViewById(R.id.vendorprofile);
            // The profile icon is hidden, so the row shows only the name.
            vendorProfileIcon.setVisibility(View.GONE);

            textViewName.setText(userName);

            // A no-op listener, so taps on the row do nothing.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
            return convertView;
        }

    }


    /**
     * The system back key returns RESULT_CANCELED, while the toolbar back button returns
     * RESULT_OK.
     */
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_CANCELED, returnIntent);
        finish();
        super.onBackPressed();
        return;
    }


    @Override
    public void onClick(View v) {

        switch (v.getId()) {


            // Toolbar back closes the screen with RESULT_OK whatever the connection state.
            case R.id.back:
                Intent returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                finish();
                break;

            case R.id.connectBtn: {

                Logger.logInfo("error", "connectBtn");

                // Reset before login so the PostToServerTask that the chain starts later sends the
                // connect fields.
                cancelRequested = false;

                // Stops here when the tracker reports the device offline, so no login dialog
                // opens.
                if (!mActivityTracker.isOnlineOrAlert())
                    return;

                showLoginDialog();

            }
            break;



            case R.id.cancelBtn: {

                Logger.logInfo("error", "cancelBtn");

                // Disconnecting makes no LinkedIn call and only tells the server, with cancel set
                // to 1 and empty fields.
                cancelRequested = true;

                new PostToServerTask().execute();

            }
            break;

        }


    }


    /**
     * linkedinId must be restored before refreshConnectionState, because that method builds the
     * name key from it. The button visibility it sets then decides whether the profile row is
     * shown or the login opens at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.manage_linkedin);

        mActivityTracker = new ActivityTracker(this);

        mActivityTracker.runGarbageCollection();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            weekleyPost = extras.getString("weeklyPost");
        }

        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        // The stored value must be a colour string that Color.parseColor accepts, such as
        // "#3F51B5". An empty or malformed value makes parseColor throw.
        String color = pref.getString("primary_color", "");

        ((RelativeLayout) findViewById(R.id.top_bar)).setBackgroundColor(Color.parseColor(color));

        ImageView toolbarBackButton = (ImageView) findViewById(R.id.back);
        toolbarBackButton.setOnClickListener(this);

        list = (ListView) findViewById(R.id.listPages);
        list.setFocusable(false);
        list.setDivider(new ColorDrawable(Color.BLACK));
        list.setDividerHeight(1);

        connectBtn = (Button) findViewById(R.id.connectBtn);
        cancelBtn = (Button) findViewById(R.id.cancelBtn);

        final Drawable connectBtnBackground = connectBtn.getBackground();
        // mutate gives this button's background its own state, so the tint does not spread to
        // other drawables loaded from the same resource.
        connectBtnBackground.mutate();
        // SRC_ATOP paints the colour only over the drawable's opaque pixels, so the button keeps
        // its shape.
        connectBtnBackground.setColorFilter(Color.parseColor(color), PorterDuff.Mode.SRC_ATOP);
        connectBtn.setBackgroundDrawable(connectBtnBackground);

        final Drawable cancelBtnBackground = cancelBtn.getBackground();
        cancelBtnBackground.mutate();
        // The cancel button is tinted red the same way.
        cancelBtnBackground.setColorFilter(Color.RED, PorterDuff.Mode.SRC_ATOP);
        cancelBtn.setBackgroundDrawable(cancelBtnBackground);

        connectBtn.setOnClickListener(this);
        cancelBtn.setOnClickListener(this);

        title = (TextView) findViewById(R.id.pagetitle);

        txtInstruction = (TextView) findViewById(R.id.instructionText);
        linkedinId = pref.getString("linkedin_id", "");
        refreshConnectionState();

        SharedPreferences pref1 = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String clientId = pref1.getString("user_id", "");
        String deviceId = pref1.getString("id", "");

        // Records a visit to this screen, using the stored user and device ids.
        mActivityTracker.trackUserActivity(clientId, deviceId, "app_general", "Manage Linkedin Screen", "");

        mState = newStateToken();

        // cancelBtn is visible only when refreshConnectionState found a connected account.
        // Otherwise the login dialog opens without any tap.
        if (cancelBtn.getVisibility() == View.VISIBLE)
            list.setAdapter(new ProfileAdapter());
        else
            showLoginDialog();

    }



    /**
     * Sends a connect or disconnect request to the app's server. status, result and message are
     * written on the worker thread and read by showResult on the UI thread after doInBackground
     * finishes.
     */
    class PostToServerTask extends AsyncTask<String, Void, String> {

        String status = "";
        String result = "";
        String message = "";

        /**
         * Always returns null. The outcome reaches showResult only through the status and message
         * fields.
         */
        protected String sendToServer(String... urls) {
            SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient httpclient;

            httpclient = HttpClientFactory.createClient();

            HttpPost httppost = new HttpPost(Endpoints.saveLinkedinToken);

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("userId", pref.getString("user_id", "")));
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", pref.getString("id", "")));
                // The disconnect request sends cancel 1 with empty LinkedIn fields, so the server
                // does not need the stored token.
                if (cancelRequested) {
                    nameValuePairs.add(new BasicNameValuePair("cancel", "1"));
                    nameValuePairs.add(new BasicNameValuePair("linkedin_id", ""));
                    nameValuePairs.add(new BasicNameValuePair("access_token", ""));
                    nameValuePairs.add(new BasicNameValuePair("name", ""));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("cancel", "0"));
                    nameValuePairs.add(new BasicNameValuePair("linkedin_id", linkedinId));
                    nameValuePairs.add(new BasicNameValuePair("access_token", accessToken));
                    nameValuePairs.add(new BasicNameValuePair("name", userName));
                }

                // The fields are sent form-encoded in UTF-8, so names with non-ASCII characters
                // pass through intact.
                httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));
                HttpResponse httpResponse = null;
                InputStream inputStream = null;

                httpResponse = httpclient.execute(httppost);

                HttpEntity httpEntity = httpResponse.getEntity();
                inputStream = httpEntity.getContent();
                result = mActivityTracker.readStream(inputStream).toString();
                Logger.logInfo("remote detail", result);

                try {
                    // An empty body leaves status as "", which leads to the error branch of
                    // showResult. If "message" is missing, status is already set but message stays
                    // "".
                    if (result != null && result.length() > 0) {
                        JSONObject jsonObj = new JSONObject(result);
                        status = jsonObj.getString("status");
                        message = jsonObj.getString("message");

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

        @Override
        protected void onPreExecute() {
            Logger.logInfo("error", "PerformanceBackgroundSendTokensToServer");

            // Shown before the request starts and closed in showResult. It is cancelable, so the
            // user can dismiss it while the request keeps running.
            progressDialog = new ProgressDialog(ManageLinkedin.this, AlertDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();

            super.onPreExecute();
        }

        /**
         * Closes the progress dialog and then acts on the server status. A status of "1" counts as
         * success and leads to saving or to the disconnect notice.
         */
        protected void showResult(String msg) {


            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.cancel();
            }

            // Any other status, including "" after a network or parse failure, takes the error
            // branch.
            if (status.equalsIgnoreCase("1")) {
                SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                // A disconnect stores only the flag "0" and keeps linkedin_id and the stored name.
                // refreshConnectionState still reports the account as disconnected.
                if (cancelRequested) {
                    editor.putString("has_linkedin_account_connect", "0");
                } else {
                    editor.putString("has_linkedin_account_connect", "1");

                    editor.putString("has_social_connect", "1");
                    // Stored under linkedinId plus "name", the same key that
                    // refreshConnectionState reads. With id "abc" the key is "abcname".
                    editor.putString(linkedinId+"name", userName);
                    editor.putString("linkedin_id", linkedinId);
                }
                editor.commit();

                if (!cancelRequested) {
                    // Re-reads the values just committed, which swaps the buttons to show cancel,
                    // and then shows the single profile row.
                    refreshConnectionState();
                    ProfileAdapter adp = new ProfileAdapter();
                    list.setAdapter(adp);

                } else {
                    // After a successful disconnect, the server's message is shown and OK closes
                    // the screen with RESULT_OK.
                    AlertDialog alertDialog = new AlertDialog.Builder(ManageLinkedin.this).create();
                    alertDialog.setTitle("");
                    alertDialog.setMessage(message);
                    alertDialog.setButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            Intent returnIntent = new Intent();
                            setResult(RESULT_OK, returnIntent);
                            finish();
                        }
                    });

                    alertDialog.show();
                }

            } else {

                // On failure, a disconnect shows the server's message, which may be empty, and a
                // connect shows a fixed retry hint. The dialog only closes itself.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(ManageLinkedin.this);
                if (cancelRequested) {
                    alertDialog.setMessage(message);
                } else {
                    alertDialog.setMessage("Some unknown error, please click \"Connect to Linkedin\" to try again.");
                }
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton("OK",new DialogInterface.OnClickListener(){

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }});

                AlertDialog dialog = alertDialog.create();
                dialog.show();

            }
            mActivityTracker.runGarbageCollection();
            super.onPostExecute(msg);
        }

        @Override
        protected String doInBackground(String... urls) {
            return sendToServer(urls);
        }

        @Override
        protected void onPostExecute(String msg) {
            // Delegates to showResult on the UI thread. The msg it passes is null, because
            // sendToServer returns null.
            showResult(msg);
        }

    }

    /**
     * Shared by onPreExecute and showResult. If a second PostToServerTask starts, it replaces the
     * reference, and only the newer dialog is closed by showResult.
     */
    ProgressDialog progressDialog = null;

}
