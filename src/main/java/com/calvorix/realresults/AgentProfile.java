/*
 * Shows the profile of either an agent or a service provider, chosen by the isAgent flag read from
 * the launching intent. onCreate copies the intent extras into the activity's fields and calls
 * setupViews, which builds the screen from those fields. It then starts LoadProfileTask. When the
 * server reports success, that task saves the reply to the local database on a worker thread,
 * copies the saved values back into the same fields and runs setupViews again on the UI thread.
 * Clicks launch other activities with numbered request codes, which onActivityResult turns into
 * tracked events. Map coordinates come from the fields or from geocoding the address, and geocoded
 * ones are posted back to the server.
 */
package com.calvorix.realresults;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.calvorix.SallyMcGarr.R;
import com.norlator.CircularImageView.CircularImageView;
import com.norlator.config.Endpoints;
import com.norlator.reboundScrollView.MyScrollView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The many package-private fields are the activity's shared state. They are filled from intent
 * extras in onCreate, read by setupViews and the click handlers, and overwritten from a worker
 * thread in LoadProfileTask before setupViews runs again. They default to empty strings so that
 * length and equals checks work before any extras arrive.
 */
public class AgentProfile extends FragmentActivity implements View.OnClickListener, OnMapReadyCallback {
    CircularImageView avatarImage;
    ImageView bgImage;
    /**
     * accountType is the profile's own account type; the values "7", "10" and "11" select the
     * office layout throughout the class. headerColor is a provider-only colour string that is
     * applied through Color.parseColor.
     */
    String accountType = "",firstName="",agentTitle="",discount="", discountOn = "", discountTitle = "", headerColor = "";

    String latitude="",longitude = "",showMap="", showAddress = "",agentName="", agentCompany = "", showName = "";
    /**
     * The coordinates drawn by onMapReady and used for the directions link. They start at 0, and
     * are replaced either by the parsed latitude and longitude strings or by a geocoding result.
     */
    double mapLatitude = 0, mapLongitude = 0;
    ImageView discountArrow;
    TextView discountText;
    RelativeLayout discountTitleLayout;
    TextView discountTitleText;
    /**
     * Whether the discount body text is shown. setupViews resets it to false, and each click on
     * the discount title flips it.
     */
    boolean discountExpanded;
    /**
     * Header height in pixels, not dp. setupViews converts a dp figure for the current layout
     * case, and the delayed runnable in setupViews may enlarge it once text line counts are known.
     */
    int headerHeight;
    String listId = "", userLatitude = "", userLongitude = "";
    /**
     * Comes from the "selected" extra. It decides between the select button and the refer button
     * in setupViews, and it also feeds the header height formula in the delayed resize.
     */
    boolean isSelected;
    /**
     * Created in onCreate before anything else uses it. It is used for garbage collection calls,
     * for screen and share tracking, and for reading HTTP response streams in the three tasks.
     */
    ActivityTracker tracker;
    String entityId, officeId, fullName, company, location, phone, website, email, description;
    String shareProviderSms = "", shareProviderEmail = "", shareAgentSms = "", shareAgentEmail = "", shareAgentFacebook = "", shareAgentTwitter = "", agentProfileLink = "";
    String adFlag = "", businessList = "", subcategoryId = "", countryId = "", stateId = "", enableAdvertising = "", address = "", city = "", state = "", country = "", zip = "";
    String showRefer = "", secondaryPhone = "", providerCategoryIdString = "", providerCategoryString = "";
    /**
     * Created in selectAgentTask.onPreExecute. handleResult checks it to decide whether the server
     * reply is still wanted, then dismisses it.
     */
    ProgressDialog progressDialog = null;

    /**
     * Finds web addresses in free text, scanning left to right with non-overlapping matches. A
     * match needs an optional http or https scheme, one to four labels of at least two letters,
     * digits or hyphens each followed by a dot, a two- to six-letter ending, and an optional path.
     * For example, "Visit example.com/offers today" yields the list ["example.com/offers"], while
     * text with no dotted name yields an empty list. setupViews uses the count to style the
     * description, and the description click uses it to open links.
     */
    public static List<String> extractUrls(String input)
    {
        List<String> result = new ArrayList<String>();
        String regex = "((http:\\/\\/|https:\\/\\/)?(www.)?(([a-zA-Z0-9-]){2,}\\.){1,4}([a-zA-Z]){2,6}(\\/([a-zA-Z-_\\/\\.0-9#:?=&;,]*)?)?)";

        Pattern p = Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
        Matcher m = p.matcher(input);
        while (m.find()) {
            // m.start(0) and m.end(0) bound the whole match, so the substring is the full address
            // including any scheme and path.
            String link = input.substring(m.start(0), m.end(0));
            result.add(link);
        }

        return result;
    }



    /**
     * Runs when getMapAsync finishes, either straight from setupViews or after geocoding. If
     * neither set the coordinates, the marker sits at 0,0. The camera jumps to zoom 15 and then
     * animates to zoom 16 over 2000 ms. The map toolbar is turned off, so tapping the marker shows
     * only its title.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        LatLng latLng = new LatLng(mapLatitude, mapLongitude);
        googleMap.addMarker((new MarkerOptions()).position(latLng).title("Business is here"));
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
        googleMap.animateCamera(CameraUpdateFactory.zoomTo(16), 2000, null);
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        tracker.runGarbageCollection();
    }


    /**
     * Builds the whole profile screen from the current field values. It is run once from onCreate
     * and again after LoadProfileTask refreshes the fields, so every step has to be repeatable:
     * visibilities, colours, header size, texts and the map are all set again each time.
     */
    public void setupViews() {
        // Starting header height of 245 dp, converted to pixels for this screen. On a density-2.0
        // screen this is 490 px. The branches below replace it for most layout cases.
        headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 245 , getResources().getDisplayMetrics());
        discountExpanded = false;
        Button selectBtn = (Button)findViewById(R.id.selectBtn);
        selectBtn.setOnClickListener(AgentProfile.this);
        RelativeLayout topBar = (RelativeLayout)findViewById(R.id.top_bar);
        RelativeLayout businessView = (RelativeLayout)findViewById(R.id.businessView);
        RelativeLayout nameMain = (RelativeLayout)findViewById(R.id.nameMain);
        RelativeLayout phoneMain = (RelativeLayout)findViewById(R.id.phoneMain);
        RelativeLayout shareMain = (RelativeLayout)findViewById(R.id.shareMain);
        TextView titleText = (TextView)findViewById(R.id.titleText);
        TextView contactNameText = (TextView)findViewById(R.id.contactNameText);
        TextView nameText = (TextView)findViewById(R.id.nameAText);
        TextView agentTitleText = (TextView)findViewById(R.id.agentTitleText);
        TextView companyText = (TextView)findViewById(R.id.companyNameText);
        final TextView phoneText = (TextView)findViewById(R.id.phoneText);
        RelativeLayout addressMain = (RelativeLayout)findViewById(R.id.addressMain);
        TextView addressText = (TextView)findViewById(R.id.addressText);
        RelativeLayout emailMain = (RelativeLayout)findViewById(R.id.emailMain);
        TextView emailText = (TextView)findViewById(R.id.emailText);
        RelativeLayout websiteMain = (RelativeLayout)findViewById(R.id.websiteMain);
        TextView websiteText = (TextView)findViewById(R.id.websiteText);
        discountTitleLayout = (RelativeLayout)findViewById(R.id.discountTitleMain);
        discountTitleText = (TextView)findViewById(R.id.discountTitleText);
        discountArrow = (ImageView)findViewById(R.id.arrowImage);
        TextView shareText = (TextView)findViewById(R.id.shareText);
        discountText = (TextView)findViewById(R.id.discountText);
        RelativeLayout descriptionMain = (RelativeLayout)findViewById(R.id.descriptionMain);
        final TextView descriptionText = (TextView)findViewById(R.id.descriptionText);
        ImageView phonebgImage = (ImageView)findViewById(R.id.phonebgImage);
        ImageView sharebgImage = (ImageView)findViewById(R.id.sharebgImage);
        ImageView back = (ImageView)findViewById(R.id.back);
        ImageView editImage = (ImageView)findViewById(R.id.editImage);
        Button referBtn = (Button)findViewById(R.id.referBtn);
        final ImageView descriptionImage = (ImageView)findViewById(R.id.descriptionImage);
        avatarImage = (CircularImageView)findViewById(R.id.menImage);
        bgImage = (ImageView)findViewById(R.id.bgImage);
        editImage.setOnClickListener(this);
        tracker.runGarbageCollection();
        // The edit icon appears only on provider profiles whose "editable" extra is "1". For
        // agents, editable stays at its "" default.
        if (!isAgent && editable.equalsIgnoreCase("1")) {
            editImage.setVisibility(View.VISIBLE);
        }
        // The app theme colours come from shared preferences. The primary colour tints the top
        // bar, the header and the phone and share icon backgrounds. The secondary colour tints the
        // refer and select buttons and the discount bar.
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String primaryColor = prefs.getString("primary_color", "");
        String secondaryColor = prefs.getString("secondary_color", "");
        topBar.setBackgroundColor(Color.parseColor(primaryColor));
        businessView.setBackgroundColor(Color.parseColor(primaryColor));
        phonebgImage.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);
        sharebgImage.setColorFilter(Color.parseColor(primaryColor), PorterDuff.Mode.SRC_ATOP);

        referBtn.getBackground().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.SRC_ATOP);
        selectBtn.getBackground().setColorFilter(Color.parseColor(secondaryColor), PorterDuff.Mode.SRC_ATOP);
        discountTitleLayout.setBackgroundColor(Color.parseColor(secondaryColor));

        // The same industry title is reused in the select confirmation dialog in onClick.
        String industryTitle = prefs.getString("industry_title", "");
        selectBtn.setText("Set as My " + industryTitle);

        Logger.logInfo("error1", "in agent profile, account_type=" + accountType);

        // The agent layout has two cases. Office account types 7, 10 and 11 get a compact header
        // with no person. All other agents get the person layout, with the select and refer
        // buttons chosen by the viewer's own account and by isSelected.
        if (isAgent) {
            if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")) {
                titleText.setText("Office Details");
                referBtn.setVisibility(View.GONE);
                selectBtn.setVisibility(View.GONE);

                nameText.setVisibility(View.GONE);
                avatarImage.setVisibility(View.GONE);

                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
                // setMargins takes pixels, so this 70 is 70 px on every screen density, unlike the
                // dp-converted header heights.
                params.setMargins(0, 70, 0, 0);
                companyText.setLayoutParams(params);
                companyText.setGravity(Gravity.CENTER);

                headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());
            } else {
                Logger.logInfo("show_name", "show_name in agent profile="+showName);
                // A show_name of "0" hides the person's name but keeps the company line.
                if (showName.equalsIgnoreCase("0")) {
                    nameText.setVisibility(View.GONE);
                }
                // When businessList is "0", the share row is relabelled, and shareClickListener
                // sends an agent's SMS button to addToContacts to match.
                if (businessList.equalsIgnoreCase("0")) {
                    shareText.setText("Add Contact");
                }
                if (agentTitle.length()>0) {
                    agentTitleText.setVisibility(View.VISIBLE);
                }
                // This reads the viewer's own account from preferences, not the profile being
                // shown. A viewer who is not a client and whose type id is 7, 8, 10 or 11 gets no
                // select or refer button and a 200 dp header.
                String clientAccountType = prefs.getString("account_type", "");
                String clientAccountTypeId = prefs.getString("account_type_id", "");
                agentTitleText.setText(agentTitle);
                if (!clientAccountType.equalsIgnoreCase("client") && (clientAccountTypeId.equalsIgnoreCase("7") || clientAccountTypeId.equalsIgnoreCase("8") || clientAccountTypeId.equalsIgnoreCase("10") || clientAccountTypeId.equalsIgnoreCase("11"))) {

                    selectBtn.setVisibility(View.GONE);
                    referBtn.setVisibility(View.GONE);
                    headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getResources().getDisplayMetrics());
                } else {
                    // For an already-selected agent, the refer button shows only when show_refer
                    // and business_list are both "1". The header then keeps its 245 dp default. An
                    // unselected agent shows the select button and gets a 250 dp header.
                    if (isSelected) {
                        if (showRefer.equalsIgnoreCase("1") && businessList.equalsIgnoreCase("1")) {
                            referBtn.setVisibility(View.VISIBLE);
                            selectBtn.setVisibility(View.GONE);
                        } else {
                            referBtn.setVisibility(View.GONE);
                            referBtn.setVisibility(View.GONE);
                        }
                    } else {
                        selectBtn.setVisibility(View.VISIBLE);
                        referBtn.setVisibility(View.GONE);
                        headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250 , getResources().getDisplayMetrics());
                    }
                }
            }
        } else {
            // The provider layout has no avatar or refer button, a 120 dp header, and the name
            // centred with 10 dp side margins and a 20 dp top margin.
            avatarImage.setVisibility(View.GONE);
            referBtn.setVisibility(View.GONE);
            headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120 , getResources().getDisplayMetrics());

            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
            params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
            int paddingDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
            int paddingTopDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
            int paddingBottomDp = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, getResources().getDisplayMetrics());
            params2.setMargins(paddingDp, paddingTopDp, paddingDp, paddingBottomDp);
            nameText.setLayoutParams(params2);
            // An "ad" flag of "1" lets a provider recolour the header with headerColor, when that
            // value is non-empty. It can also replace the header with a stored logo if a file
            // named "provider_id" + id + "profile.png" exists in the app's private files.
            if (adFlag.equalsIgnoreCase("1")) {
                if (headerColor.length() > 0) {
                    Logger.logInfo("header_color", headerColor);

                    topBar.setBackgroundColor(Color.parseColor(headerColor));
                    businessView.setBackgroundColor(Color.parseColor(headerColor));
                    phonebgImage.setColorFilter(Color.parseColor(headerColor), PorterDuff.Mode.SRC_ATOP);
                    sharebgImage.setColorFilter(Color.parseColor(headerColor), PorterDuff.Mode.SRC_ATOP);

                    discountTitleLayout.setBackgroundColor(Color.parseColor(headerColor));
                }
                String logoFileName = "provider_id"+entityId+"profile.png";
                if (getFileStreamPath(logoFileName).exists()) {
                    // With the logo covering the header, the name and company texts are hidden, so
                    // the contact name moves into the separate nameMain row.
                    if (fullName.length() > 0) {
                        nameMain.setVisibility(View.VISIBLE);
                        contactNameText.setText("Contact: " + fullName);
                    }
                    ImageStore imageStore = new ImageStore();
                    Bitmap imageBitmap = imageStore.loadStoredImage(this, logoFileName);
                    Logger.logInfo("error", "width " + imageBitmap.getWidth() + " height " + imageBitmap.getHeight());
                    int bitmapWidth = imageBitmap.getWidth();
                    int bitmapHeight = imageBitmap.getHeight();
                    android.graphics.Point size = new Point();
                    getWindowManager().getDefaultDisplay().getSize(size);
                    Logger.logInfo("error", "screen px width " + size.x + " height " + size.y);
                    Logger.logInfo("error","size.x="+size.x+", bitmapwidth="+bitmapWidth+", bitmapheight="+bitmapHeight);
                    // The logo is scaled to the full screen width and keeps its aspect ratio. On a
                    // 1080 px wide screen, a 600 x 300 bitmap gives 1080 * 300 / 600 = 540 px.
                    // Multiplying before dividing keeps the integer result exact.
                    headerHeight = size.x * bitmapHeight / bitmapWidth;
                    businessView.setBackgroundColor(Color.WHITE);

                    bgImage.setImageBitmap(imageBitmap);
                    bgImage.setBackgroundDrawable(null);
                    companyText.setVisibility(View.GONE);
                    nameText.setVisibility(View.GONE);
                }
            }
        }

        // headerHeight is applied to both the header container, placed below nameMain, and the
        // background image, so they stay the same size.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
        params.addRule(RelativeLayout.BELOW, R.id.nameMain);
        businessView.setLayoutParams(params);
        RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
        bgImage.setLayoutParams(params1);
        // loadProfileImages runs after bgImage has its final layout params, so the background
        // drawable fills the sized view.
        loadProfileImages();
        nameText.setText(fullName);
        companyText.setText(company);
        phoneText.setText(phone);
        // Each contact row is hidden when its value is empty. That keeps the matching click cases
        // in onClick from running with an empty phone, email or website.
        if (phone.length() == 0) {
            phoneMain.setVisibility(View.GONE);
        }
        // The address appears only when location is non-empty and show_address is "1". The map
        // frame additionally needs show_map to be "1". These are the same three conditions the map
        // setup below checks before loading a map.
        if (location.length() > 0 && showAddress.equalsIgnoreCase("1")) {
            SpannableString content = new SpannableString(location);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            addressText.setText(content);
            addressText.setTextColor(Color.parseColor("#5786FC"));
            if (!showMap.equalsIgnoreCase("1")) {
                findViewById(R.id.mapFrame).setVisibility(View.GONE);
            }
        } else {
            addressMain.setVisibility(View.GONE);
            findViewById(R.id.mapFrame).setVisibility(View.GONE);
        }
        if (email.length() > 0) {
            SpannableString content = new SpannableString(email);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            emailText.setText(content);
            emailText.setTextColor(Color.parseColor("#5786FC"));
        } else {
            emailMain.setVisibility(View.GONE);
        }

        if (website.length() >0 ) {
            SpannableString content = new SpannableString(website);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            websiteText.setText(content);
            websiteText.setTextColor(Color.parseColor("#5786FC"));
        } else {
            websiteMain.setVisibility(View.GONE);
        }
        // The discount bar appears only when a discount exists. Because discountExpanded was just
        // reset to false, the body text keeps its layout visibility until the title is clicked.
        if (discount.length() >0) {
            discountTitleText.setText(discountTitle);
            discountText.setText(discount);
            if (discountExpanded) {
                discountText.setVisibility(View.VISIBLE);
            }
        } else {
            discountTitleLayout.setVisibility(View.GONE);
        }
        // The whole description is styled as a link only when it holds exactly one address. That
        // matches the description click, which opens a single link directly but shows a chooser
        // when there are several.
        if (description.length() >0) {
            descriptionText.setText(description);
            List<String> links = extractUrls(description);
            if (links.size()>0) {
                if (links.size()==1) {
                    SpannableString content = new SpannableString(description);
                    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                    descriptionText.setText(content);
                    descriptionText.setTextColor(Color.parseColor("#5786FC"));
                }
            }
        } else {
            descriptionMain.setVisibility(View.GONE);
        }
        // Resize the header once the line counts of the laid-out texts are known
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This runs 200 ms after setup so that the texts have been laid out.
                // TextView.getLineCount returns 0 for a view with no layout yet.
                int discountText_lines = discountText.getLineCount();
                int description_lines = descriptionText.getLineCount();
                Logger.logInfo("number of lines", "discount " + discountText_lines + "  description " + description_lines);
                int companyNumberLines = companyText.getLineCount();
                int nameNumberLines = nameText.getLineCount();
                // The title's lines count only when there is a title, so an empty title adds no
                // height.
                int titleNumberLines = 0;
                if (agentTitle.length()>0) {
                    titleNumberLines = agentTitleText.getLineCount();
                } else {
                    titleNumberLines = 0;
                }
                Logger.logInfo("company number of lines", "" + companyNumberLines);
                int icon_width = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,getResources().getDisplayMetrics());
                // A one-line description gets a fixed 20 dp icon, centred vertically with 15 dp
                // side and 20 dp top and bottom margins.
                if (description_lines == 1) {

                    RelativeLayout.LayoutParams iconmapRelayoutParams = new RelativeLayout.LayoutParams(icon_width, icon_width);
                    iconmapRelayoutParams.addRule(RelativeLayout.CENTER_VERTICAL);
                    int marginLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                    int marginTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                    int marginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getResources().getDisplayMetrics());
                    int marginBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics());
                    iconmapRelayoutParams.setMargins(marginLeft, marginTop, marginRight, marginBottom);
                    descriptionImage.setLayoutParams(iconmapRelayoutParams);


                }

                // The header grows only when the company or name wraps past one line, or when a
                // title is present. Each case below rebuilds its base height and adds the extra
                // lines, then applies the result to both the header and the background image.
                if (companyNumberLines > 1 || titleNumberLines>0 || nameNumberLines>1) {
                        if (isAgent) {
                            if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")) {
                                // Office header is 100 dp, plus 20 dp per extra company line, 20
                                // dp per extra name line and 20 dp per title line. For example, a
                                // two-line company with a one-line name and no title gives 100 +
                                // 20 = 120 dp.
                                headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100 + ((companyNumberLines - 1) * 20)+ (nameNumberLines -1) * 20 + titleNumberLines * 20, getResources().getDisplayMetrics());
                                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                                params.addRule(RelativeLayout.BELOW, R.id.nameMain);
                                businessView.setLayoutParams(params);
                                RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                                bgImage.setLayoutParams(params1);

                            } else {
                                SharedPreferences clientProviderPref = getSharedPreferences("MyPrefsFile",
                                        MODE_PRIVATE);
                                String clientAccountType = clientProviderPref.getString("account_type", "");
                                String clientAccountTypeId = clientProviderPref.getString("account_type_id", "");
                                if (!clientAccountType.equalsIgnoreCase("client") && (clientAccountTypeId.equalsIgnoreCase("7") || clientAccountTypeId.equalsIgnoreCase("8") || clientAccountTypeId.equalsIgnoreCase("10") || clientAccountTypeId.equalsIgnoreCase("11"))) {
                                    // For the restricted viewer, the base is 200 dp, plus 20 per
                                    // extra company line, 17 per title line, a single 5 dp if
                                    // there is any title, and 20 per extra name line. With a
                                    // one-line company, a two-line title and a one-line name: 200
                                    // + 34 + 5 = 239 dp.
                                    headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200 + ((companyNumberLines - 1) * 20)+titleNumberLines * 17 + Math.min(titleNumberLines, 1) * 5 + (nameNumberLines - 1)*20, getResources().getDisplayMetrics());
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                                    params.addRule(RelativeLayout.BELOW, R.id.nameMain);
                                    businessView.setLayoutParams(params);
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                                    bgImage.setLayoutParams(params1);
                                } else {
                                    int phoneDefaultHeight = 0;
                                    // The base is 250 dp when the refer button shows or the
                                    // profile is unselected, 200 dp for a selected business-list
                                    // profile, and 170 dp otherwise. For example, selected,
                                    // business_list "0", a two-line company, a one-line title and
                                    // a one-line name: 170 + 20 + 17 + 5 = 212 dp.
                                    if ((showRefer.equalsIgnoreCase("1") && businessList.equalsIgnoreCase("1")) || !isSelected) {
                                        phoneDefaultHeight = 250 + ((companyNumberLines -1) * 20);
                                    } else {
                                        if (businessList.equalsIgnoreCase("1")) {
                                            phoneDefaultHeight = 200 + ((companyNumberLines -1) * 20);
                                        } else {
                                            phoneDefaultHeight = 170 + ((companyNumberLines -1) * 20);
                                        }

                                    }


                                    headerHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, phoneDefaultHeight + titleNumberLines * 17 + Math.min(titleNumberLines, 1) * 5 + (nameNumberLines - 1)*20, getResources().getDisplayMetrics());
                                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                                    params.addRule(RelativeLayout.BELOW, R.id.nameMain);
                                    businessView.setLayoutParams(params);
                                    RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                                    bgImage.setLayoutParams(params1);
                                }
                            }
                        } else {
                            SharedPreferences clientProviderPref = getSharedPreferences("MyPrefsFile",
                                    MODE_PRIVATE);
                            // A provider header that shows the stored logo keeps the height taken
                            // from the image's aspect ratio, so the runnable returns without
                            // resizing.
                            String logoFileName = "provider_id"+entityId+"profile.png";
                            Logger.logInfo("error", logoFileName);
                            File file = getFileStreamPath(logoFileName);
                            if (adFlag.equalsIgnoreCase("1") && file.exists()) {
                                return;
                            }
                            // Unlike the agent cases, this adds to the pixel height setupViews set
                            // just before. It relies on headerHeight still holding the 120 dp
                            // provider base. A three-line company adds (3 - 1) * 20 = 40 dp.
                            headerHeight +=(int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, (companyNumberLines-1)*20 + (nameNumberLines - 1)*20, getResources().getDisplayMetrics());
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                            params.addRule(RelativeLayout.BELOW, R.id.nameMain);
                            businessView.setLayoutParams(params);
                            RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
                            bgImage.setLayoutParams(params1);
                        }


                }
            }
        }, 200);
        // Every row and button routes to the activity's onClick, which dispatches on the view id.
        addressMain.setOnClickListener(this);
        emailMain.setOnClickListener(this);
        websiteMain.setOnClickListener(this);
        phoneMain.setOnClickListener(this);
        shareMain.setOnClickListener(this);
        back.setOnClickListener(this);
        referBtn.setOnClickListener(this);
        discountTitleLayout.setOnClickListener(this);
        descriptionMain.setOnClickListener(this);
        // The map frame is hidden outright when the os.name system property is "qnx" or the device
        // brand matches the checked value. No map is requested in that case.
        if (System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.BRAND.equalsIgnoreCase("BlackBerry")) {
            findViewById(R.id.mapFrame).setVisibility(View.GONE);

        } else {
            if (showMap.equalsIgnoreCase("1") && showAddress.equalsIgnoreCase("1") && location.length() > 0) {
                Logger.logInfo("lan=", this.latitude);
                // An empty latitude, a JSON null (which the callers' getString turns into the
                // text "null") or a latitude of exactly 0 counts as missing, and the app falls
                // back to geocoding the location text. Longitude is parsed only when latitude
                // passes this check.
                if (latitude.length() > 0 && !latitude.equals("null") && !longitude.equals("null") && Double.parseDouble(latitude) != 0) {
                    // Only coordinates that pass the check above are drawn, and they are drawn
                    // right away with no geocoding.
                    mapLatitude = Double.parseDouble(latitude);
                    mapLongitude = Double.parseDouble(longitude);
                    Logger.logInfo("latitude", "" + mapLatitude);
                    Logger.logInfo("longtitude", "" + mapLongitude);
                    // The map fragment is declared in the layout. getMapAsync calls onMapReady
                    // once the map is ready, which reads the coordinates just stored.
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.map);
                    mapFragment.getMapAsync(this);
                } else {
                    Logger.logInfo("error", "latitude or longitude is empty");
                    // Geocoding starts after a 50 ms post and runs on a worker thread. The map is
                    // requested once geocoding has finished, so it uses the coordinates found.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.map);
                            if (location.length() > 0) {
                                // The location is copied into a final local, so the worker thread
                                // geocodes a fixed string even if LoadProfileTask replaces the
                                // field in the meantime.
                                final String geocodeLocation = location;
                                Logger.logInfo("location", geocodeLocation);
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Geocoder.getFromLocationName does blocking lookups,
                                        // which is why it runs on this thread. It is asked for at
                                        // most one result.
                                        Geocoder coder = new Geocoder(AgentProfile.this);
                                        List<Address> addresses = null;
                                        try {
                                            addresses = coder.getFromLocationName(geocodeLocation, 1);
                                            Logger.logInfo("addresses", addresses + "");
                                        } catch (IOException e) {
                                            Logger.logInfo("error", "can not decode location");
                                            e.printStackTrace();
                                        }
                                        // An IOException leaves addresses null and an empty reply
                                        // leaves the list empty. Either way found is false, the
                                        // coordinates are not changed, and the map still loads
                                        // with the current values.
                                        final boolean found = addresses != null && addresses.size() > 0;
                                        if (found) {
                                            Address address = addresses.get(0);
                                            // The shared coordinate fields are written from this
                                            // worker thread. They are read only after
                                            // runOnUiThread hands control back, by the map
                                            // callback and by SendLocationTask.
                                            mapLatitude = address.getLatitude();
                                            mapLongitude = address.getLongitude();
                                        }
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                if (found) {
                                                    // Only successfully geocoded coordinates are posted
                                                    // to the server. isAgent tells the server whether
                                                    // the id belongs to a user or a provider.
                                                    new SendLocationTask(entityId, isAgent).execute(new String[0]);
                                                }
                                                Logger.logInfo("latitude", mapLatitude + "");
                                                Logger.logInfo("longtitude", mapLongitude + "");
                                                mapFragment.getMapAsync(AgentProfile.this);
                                            }
                                        });
                                    }
                                }).start();
                            } else {
                                // If location is empty by the time the post runs, no geocoding
                                // happens and the map loads with whatever coordinates the fields
                                // already hold.
                                mapFragment.getMapAsync(AgentProfile.this);
                            }

                        }
                    }, 50);

                }

            }
        }



    }

    /**
     * Loads stored images for agent profiles only; providers keep their default views. Office
     * types 7 and 11 look for an avatar named "officeid" plus the saved agent_office_id plus
     * ".png". Every other agent uses "id" + entityId + ".png", so id 42 gives "id42.png". The
     * background file is "id42bg.png". Both are looked up in the app's private files directory.
     */
    public void loadProfileImages() {
        if (isAgent) {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile",
                    MODE_PRIVATE);
            String agentOfficeId = "";
            if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("11")) {
                agentOfficeId = prefs.getString("agent_office_id", "");
                agentOfficeId = "officeid"+agentOfficeId;
            } else {
                agentOfficeId = "id"+ entityId;
            }
            String logoFileName = agentOfficeId + ".png";
            Logger.logInfo("error", logoFileName);
            File file = getFileStreamPath(logoFileName);
            if (file.exists()) {
                ImageStore imageStore = new ImageStore();
                Bitmap imageBitmap = imageStore.loadStoredImage(this, logoFileName);
                avatarImage.setImageBitmap(imageBitmap);
            } else {
                // With no stored avatar, the agent's initials are drawn on a grey circle built by
                // AvatarDrawableFactory.
                InitialsFormatter initialsFormatter = new InitialsFormatter();
                String shortName = initialsFormatter.getInitials(fullName);
                AvatarDrawableFactory avatarDrawableFactory = AvatarDrawableFactory.getInstance().createAvatar(shortName, Color.parseColor("#ADADAD"));

                avatarImage.setBackgroundDrawable(avatarDrawableFactory);
            }
            String bgFileName = "id"+entityId + "bg.png";
            Logger.logInfo("error", bgFileName);
            File bgfile = getFileStreamPath(bgFileName);
            if (bgfile.exists()) {
                ImageStore imageStore = new ImageStore();
                Bitmap imageBitmap = imageStore.loadStoredImage(this, bgFileName);
                bgImage.setBackgroundDrawable(new BitmapDrawable(getResources(), imageBitmap));
            }
        }

        tracker.runGarbageCollection();
    }
    /**
     * Back returns RESULT_OK with an empty intent, the same as the on-screen back button. A caller
     * sees the "edited" extra only after a successful edit in onActivityResult.
     */
    @Override
    public void onBackPressed() {
        tracker.runGarbageCollection();
        Intent data = new Intent();
        setResult(RESULT_OK, data);
        finish();
    }
    /**
     * Set from the "agentProfile" extra. It picks between the agent and provider paths in almost
     * every method, including which endpoint LoadProfileTask calls.
     */
    boolean isAgent;


    /**
     * The reward and program fields are passed through unchanged to the referral screen. editable
     * defaults to "" so the check in setupViews works for agents too.
     */
    String giveReward, getReward, programType, category, isPro, editable = "";
    String isUserProvider = "";


    String vendorId = "";
    String lock = "";
    String show = "";
    String isMarketPlace = "";
    String eventName = "";

    /**
     * A new popup is built on each share click and dismissed first thing in shareClickListener,
     * before any button is handled.
     */
    SharePopup sharePopup;

    /**
     * Handles the buttons in the share popup. Each launched activity uses request code 4, 5 or 6,
     * so onActivityResult can record which share happened. Unknown ids return without doing
     * anything.
     */
    private View.OnClickListener shareClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View paramView) {
            AgentProfile.this.sharePopup.dismiss();
            switch (paramView.getId()) {
                default:
                    return;
                case R.id.btn_sms:
                    Logger.logInfo("press ", "sms");
                    // Agents with business_list "0" have no shareable listing, and the share row
                    // reads "Add Contact" for them, so the SMS button adds a contact instead.
                    if (isAgent && businessList.equalsIgnoreCase("0")) {
                        Logger.logInfo("press ", "add to contact");
                        addToContacts();
                        return;
                    }
                    // Agents share the prepared text from the server as it is. Providers get
                    // labelled lines added after the prepared text. For example, a name of "A" and
                    // a phone of "555" add "Name: A\nPhone: 555\n", and empty values add no line.
                    String textContent = "";
                    if (isAgent) {
                        textContent = shareAgentSms;
                    } else {
                        textContent = shareProviderSms;
                        if (fullName != null && fullName.length() > 0) {
                            textContent += "Name: " + fullName + "\n";
                        }
                        if (company != null && company.length() > 0) {
                            textContent += "Company: " + company + "\n";
                        }
                        if (!isAgent && category != null && category.length() > 0) {
                            textContent += "Industry: " + category + "\n";
                        }
                        if (phone != null && phone.length() > 0) {
                            textContent += "Phone: " + phone + "\n";
                        }
                        if (email != null && email.length() > 0) {
                            textContent += "Email: " + email + "\n";
                        }
                    }
                    // The mms-sms type opens the messaging app with an empty recipient and the
                    // body filled in. Code 4 is later tracked as an SMS share.
                    Intent SMSIntent = new Intent(Intent.ACTION_VIEW);
                    SMSIntent.setType("vnd.android-dir/mms-sms");
                    SMSIntent.putExtra("address", "");
                    SMSIntent.putExtra("sms_body", textContent);
                    startActivityForResult(SMSIntent, 4);
                    break;
                // The Facebook button falls through to the add-contact case, so both buttons
                // create a contact.
                case R.id.btn_facebook:
                case R.id.btn_add_to_contact:
                    Logger.logInfo("press ", "add to contact");
                    addToContacts();
                    return;
                // The email share text for providers also lists website and address, which the SMS
                // text leaves out. If no activity handles the intent, the exception is caught and
                // nothing further happens.
                case R.id.btn_email:
                    Logger.logInfo("press ", "email");
                    String emailText = "";
                    if (isAgent) {
                        emailText = shareAgentEmail;
                    } else {
                        emailText = shareProviderEmail;
                        if (fullName != null && fullName.length() > 0) {
                            emailText += "Name: " + fullName + "\n";
                        }
                        if (company != null && company.length() > 0) {
                            emailText += "Company: " + company + "\n";
                        }
                        if (!isAgent && category != null && category.length() > 0) {
                            emailText += "Industry: " + category + "\n";
                        }
                        if (phone != null && phone.length() > 0) {
                            emailText += "Phone: " + phone + "\n";
                        }
                        if (email != null && email.length() > 0) {
                            emailText += "Email: " + email + "\n";
                        }
                        if (website != null && website.length() > 0) {
                            emailText += "Website: " + website + "\n";
                        }
                        if (location != null && location.length() > 0) {
                            emailText += "Address: " + location + "\n";
                        }
                    }
                    Intent emailIntent = new Intent(Intent.ACTION_SEND);
                    emailIntent.setType("message/rfc822");
                    emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "" });
                    emailIntent.putExtra(Intent.EXTRA_SUBJECT,"");
                    emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);
                    try {
                        startActivityForResult(emailIntent, 5);
                    } catch (android.content.ActivityNotFoundException ex) {
                    }
                    break;
                case R.id.btn_cancel:
                    Logger.logInfo("press ", "cancel");
                    break;
            }
        }
    };


    /**
     * Opens the system contact editor prefilled with the name, a work email, a work phone, the
     * company and the postal address. The website has no dedicated insert extra, so it goes in as
     * a Website data row typed as home. Request code 6 records the event when the editor returns.
     */
    public void addToContacts() {
        ArrayList<ContentValues> data = new ArrayList<ContentValues>();

        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE);
        contact.put(ContactsContract.CommonDataKinds.Website.URL, website);
        contact.put(ContactsContract.CommonDataKinds.Website.LABEL, "");
        contact.put(ContactsContract.CommonDataKinds.Website.TYPE, ContactsContract.CommonDataKinds.Website.TYPE_HOME);
        data.add(contact);

        Intent addContactIntent = new Intent(Intent.ACTION_INSERT)
                .setType(ContactsContract.RawContacts.CONTENT_TYPE)
                .putExtra(ContactsContract.Intents.Insert.NAME, fullName);


        addContactIntent.putParcelableArrayListExtra(ContactsContract.Intents.Insert.DATA, data);

        addContactIntent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.EMAIL, email)
                .putExtra(ContactsContract.Intents.Insert.PHONE_TYPE, ContactsContract.CommonDataKinds.Phone.TYPE_WORK)
                .putExtra(ContactsContract.Intents.Insert.PHONE, phone)
                .putExtra(ContactsContract.Intents.Insert.COMPANY, company)
                .putExtra(ContactsContract.Intents.Insert.POSTAL, location);

        startActivityForResult(addContactIntent, 6);
    }

    String providerId = "";
    String vendorIdSharePro = "";
    /**
     * Turns each request code into a tracking event name: 0 call, 1 email, 2 website, 3
     * directions, 4 SMS share, 5 email share, 6 add contact, 8 description link. The result code
     * is not checked, so cancelled actions are tracked too. A code with no case keeps the previous
     * eventName. After the switch, every result is reported through trackShareActivity.
     */
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);
        tracker.runGarbageCollection();
        Logger.logInfo("onActivityResult", "resultCode " + resultCode + " requestCode " + reqCode);
        SharedPreferences prefs = (SharedPreferences) getSharedPreferences(
                "MyPrefsFile", MODE_PRIVATE);
        String userId = prefs.getString("user_id", "");
        switch (reqCode) {
            case (1) : {
                Logger.logInfo("send email", "success");
                eventName = (isAgent) ? "send_email_to_agent" : "send_email_to_service_provider";
                break;
            }
            case (0) : {
                Logger.logInfo("call", "success");
                eventName = (isAgent) ? "call_agent" : "call_service_provider";
                break;
            }
            case (2) : {
                Logger.logInfo("website", "success");
                eventName = (isAgent) ? "open_agent_website" : "open_service_provider_website";
                break;
            }
            case (3) : {
                Logger.logInfo("direction", "success");
                eventName = (isAgent) ? "open_map_on_agent_profile" : "open_map_on_agent_service_provider";
                break;
            }
            case (4) : {
                Logger.logInfo("share sms", "success");
                eventName = (isAgent) ? "share_agent_profile_by_sms" : "share_service_provider_by_sms";
                break;
            }
            case (5) : {
                Logger.logInfo("share email", "success");
                eventName = (isAgent) ? "share_agent_profile_by_email" : "share_service_provider_by_email";
                break;
            }
            case (6) : {
                Logger.logInfo("add to contact", "success");
                eventName = (isAgent) ? "add_agent_to_contact" : "add_service_provider_to_contact";
                break;
            }
            case (8) : {
                Logger.logInfo("open description url", "success");
                eventName = (isAgent) ? "open_description_link_on_agent_profile" : "open_description_link_on_service_provider";
                break;
            }
            // Code 9 is the edit screen. Its event name is cleared. When it returns an "edited"
            // extra, this screen passes that flag to its own caller and finishes, so the caller
            // can reload.
            case 9: {
                Logger.logInfo("edit provider", "success");
                eventName = "";
                if (data.hasExtra("edited"))
                {
                    Intent idata = new Intent();
                    idata.putExtra("edited", "1");
                    setResult(RESULT_OK, idata);
                    finish();
                }
                break;
            }


        }
        // The office id is reported only for office account types 7, 10 and 11. For those types
        // the vendor id is blanked, which mirrors the same step at the end of onCreate.
        String agentOfficeId = officeId;
        if (accountType.equalsIgnoreCase("7") || (accountType.equalsIgnoreCase("10")) || accountType.equalsIgnoreCase("11")) {
            vendorIdSharePro = "";
        }
        if (!accountType.equalsIgnoreCase("7") && !accountType.equalsIgnoreCase("10") && !accountType.equalsIgnoreCase("11")) {
            agentOfficeId = "";
        }
        tracker.trackShareActivity(userId, prefs.getString("id", ""),
                vendorIdSharePro, agentOfficeId, listId, eventName, providerId, "");


    }


    /**
     * Dispatches every row and button click by view id. Most cases start an activity with a
     * request code that onActivityResult maps to a tracked event.
     */
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.addressMain:
                Logger.logInfo("error", "open in google map app");
                // Locale.US forces a dot as the decimal mark, and %f prints six decimals. So 40.5,
                // -73.25 becomes "...&daddr=40.500000,-73.250000", with directions starting from
                // the current location.
                String uri = String.format(Locale.US, "http://maps.google.com/maps?saddr=" + "Current+Location" + "&daddr=%f,%f", mapLatitude, mapLongitude);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                intent.setClassName("com.google.android.apps.maps",
                        "com.google.android.maps.MapsActivity");
                // The maps app is tried first by explicit class. If it is missing, any app that
                // views the URL is tried, and if none exists a toast asks for a maps application.
                try {
                    startActivityForResult(intent, 3);
                } catch (ActivityNotFoundException ex) {
                    try {
                        Intent unrestrictedIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));

                        startActivityForResult(unrestrictedIntent, 3);
                    } catch (ActivityNotFoundException innerEx) {
                        Toast.makeText(this,"Please install a maps application", Toast.LENGTH_SHORT).show();
                    }
                }


                break;
            case R.id.emailMain:
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("message/rfc822");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
                String subject = "";
               // Only provider emails get a subject, naming the referring agent. The agent's
               // company is added when Endpoints.defaultEnabled is set and the viewer's selected
               // agent is not an office type 7, 10 or 11. Agent emails are sent with an empty
               // subject.
               if (!isAgent) {
                   SharedPreferences clientProviderPref = getSharedPreferences("MyPrefsFile",
                           MODE_PRIVATE);
                   String referrerAccountType = clientProviderPref.getString("agent_account_type", "");
                   if (Endpoints.defaultEnabled && !referrerAccountType.equalsIgnoreCase("7") && !referrerAccountType.equalsIgnoreCase("10") && !referrerAccountType.equalsIgnoreCase("11")){
                       subject = "Referred to you by "+agentName+" at "+agentCompany;
                   } else {
                       subject = "Referred to you by "+agentName;
                   }
                }
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                try {
                    startActivityForResult(Intent.createChooser(emailIntent, "Send mail..."), 1);
                } catch (android.content.ActivityNotFoundException ex) {
                    Toast.makeText(AgentProfile.this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.websiteMain:
                if (!website.startsWith("http://") && !website.startsWith("https://"))
                    website = "http://" + website;

                Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                intentBrowser.setData(Uri.parse(website));
                startActivityForResult(intentBrowser, 2);
                break;

            case R.id.phoneMain:
                // ACTION_CALL places the call without showing the dialer, which on Android needs
                // the CALL_PHONE permission. The number is trimmed of surrounding spaces.
                Intent intentDialer = new Intent(Intent.ACTION_CALL);
                intentDialer.setData(Uri.parse("tel:" + phone.trim()));
                startActivityForResult(intentDialer, 0);
                break;
            case R.id.shareMain:
                Logger.logInfo("error", "share/ add contact");
                // The popup gets the share listener, isAgent and businessList, so it can match the
                // buttons to the profile kind. It is shown at the bottom of the window that holds
                // the top bar.
                this.sharePopup = new SharePopup(AgentProfile.this, this.shareClickListener, false, isAgent, businessList);
                this.sharePopup.showAtLocation((View) findViewById(R.id.top_bar), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                break;
            case R.id.back:
                tracker.runGarbageCollection();
                Intent data = new Intent();
                setResult(RESULT_OK, data);
                finish();
                break;
            case R.id.referBtn:
                Logger.logInfo("error","refer a friend");
                // The referral screen gets the profile's ids and reward fields. It is launched
                // with code 5, which onActivityResult maps to its email-share event name.
                Intent intentRefer = new Intent(this, SubmitReferals.class);
                intentRefer.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentRefer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentRefer.putExtra("id", entityId);
                intentRefer.putExtra("list_id", listId);
                intentRefer.putExtra("company", company);
                intentRefer.putExtra("show_name", showName);
                intentRefer.putExtra("fullname", fullName);
                intentRefer.putExtra("category", category);
                intentRefer.putExtra("givereward", giveReward);
                intentRefer.putExtra("getreward", getReward);
                intentRefer.putExtra("programtype", programType);
                intentRefer.putExtra("isPro", isPro);
                intentRefer.putExtra("location", location);
                startActivityForResult(intentRefer, 5);
                break;
            case R.id.selectBtn:

                // Setting a preferred agent asks for confirmation first. Cancel does nothing.
                // Confirm either registers the agent on the server, when client_login_require is
                // "1", or just stores it locally and returns to the tab screen.
                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                String industryTitle = prefs.getString("industry_title", "");
                AlertDialog.Builder setPreferedBusinessDialog = new AlertDialog.Builder(AgentProfile.this);
                setPreferedBusinessDialog.setMessage("Would you like to set " + fullName + " as your Preferred " + industryTitle
                        + "?");
                setPreferedBusinessDialog.setCancelable(true);
                setPreferedBusinessDialog.setNegativeButton(
                        "Cancel",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {

                            }
                        });
                setPreferedBusinessDialog.setPositiveButton(
                        "Confirm",
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialog,
                                    int id) {
                                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                                String type = prefs.getString("client_login_require", "");
                                if (type.equalsIgnoreCase("1")) {
                                    new selectAgentTask().execute(new String[0]);
                                } else {
                                    // commit writes synchronously, so the tab activity started
                                    // next reads the new agent_id, office id, account type and
                                    // list id.
                                    SharedPreferences.Editor preferenceEditor = prefs
                                            .edit();
                                    preferenceEditor.putString("agent_id", entityId);
                                    preferenceEditor.putString("agent_office_id", officeId);
                                    preferenceEditor.putString("agent_account_type", accountType);
                                    preferenceEditor.putString("list_id", listId);
                                    preferenceEditor.commit();
                                    Intent intent = new Intent(AgentProfile.this, tabActivity.class);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }

                            }
                        });
                AlertDialog alertDialogSetPreferedBusiness = setPreferedBusinessDialog.create();
                alertDialogSetPreferedBusiness.show();
                break;
            case R.id.discountTitleMain:
                // The body text changes at once, and the arrow flips 50 ms later: -180 degrees
                // when open, 0 when closed.
                discountExpanded = !discountExpanded;
                if (discountExpanded) {
                    discountText.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            discountArrow.setRotation(-180);

                        }
                    }, 50);
                } else {
                    discountText.setVisibility(View.GONE);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            discountArrow.setRotation(0);
                        }
                    }, 50);
                }

                break;
            case R.id.editImage:
                // Passes every provider field to the edit screen, with isAdd "0" for editing
                // rather than adding. Code 9 lets onActivityResult detect an edit and finish this
                // screen.
                SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                Intent intentEdit = new Intent(this, EditProvider.class);
                intentEdit.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                intentEdit.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intentEdit.putExtra("provider_id", providerId);
                intentEdit.putExtra("user_id", pref.getString("user_id", ""));
                intentEdit.putExtra("vendor_id", vendorId);
                intentEdit.putExtra("company", company);
                intentEdit.putExtra("fullname", fullName);
                intentEdit.putExtra("subcategory_id", subcategoryId);
                intentEdit.putExtra("subcategory", category);
                intentEdit.putExtra("address", address);
                intentEdit.putExtra("city", city);
                intentEdit.putExtra("zip", zip);
                intentEdit.putExtra("state_id", stateId);
                intentEdit.putExtra("state", state);
                intentEdit.putExtra("country_id", countryId);
                intentEdit.putExtra("country", country);
                intentEdit.putExtra("latitude", latitude);
                intentEdit.putExtra("longitude", longitude);
                intentEdit.putExtra("phone", phone);
                intentEdit.putExtra("website", website);
                intentEdit.putExtra("email", email);
                intentEdit.putExtra("description", description);
                intentEdit.putExtra("discount", discount);
                intentEdit.putExtra("is_user_provider", isUserProvider);
                intentEdit.putExtra("provider_category_id_string", providerCategoryIdString);
                intentEdit.putExtra("provider_category_string", providerCategoryString);
                intentEdit.putExtra("show", show);
                intentEdit.putExtra("is_market_place", isMarketPlace);
                intentEdit.putExtra("lock", lock);
                intentEdit.putExtra("discount_on", discountOn);
                intentEdit.putExtra("discount_title", discountTitle);
                intentEdit.putExtra("ad", adFlag);
                intentEdit.putExtra("list_id", listId);
                intentEdit.putExtra("user_latitude", userLatitude);
                intentEdit.putExtra("user_longitude", userLongitude);
                intentEdit.putExtra("business_list", businessList);
                intentEdit.putExtra("isAdd", "0");
                startActivityForResult(intentEdit, 9);
                overridePendingTransition(R.anim.push_bottom_in, R.anim.stay);
                break;
            case R.id.descriptionMain:
                if (description.length()>0) {
                    List<String> links = extractUrls(description);
                    if (links.size()>0) {
                        if (links.size() == 1) {
                            String link = links.get(0);
                            String url = (link.startsWith("http://") || link.startsWith("https://")) ? link : "http://" + link;

                            intentBrowser = new Intent(Intent.ACTION_VIEW);
                            intentBrowser.setData(Uri.parse(url));
                            startActivityForResult(intentBrowser, 8);
                        } else {

                            // The list is shown as the chooser items. Picking one cancels the
                            // dialog and opens that address through the same links list captured
                            // by the listener.
                            final CharSequence[] selection = links.toArray(new CharSequence[links.size()]);
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setTitle("Open in browser")
                                    .setSingleChoiceItems(selection, 0, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            Logger.logInfo("select", which + ", "+ links.get(which));
                                            dialog.cancel();
                                            String link = links.get(which);
                                            String url = (link.startsWith("http://") || link.startsWith("https://")) ? link : "http://" + link;
                                            Intent intentBrowser = new Intent(Intent.ACTION_VIEW);
                                            intentBrowser.setData(Uri.parse(url));
                                            startActivityForResult(intentBrowser, 8);
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });

                            AlertDialog alert = builder.create();
                            alert.show();
                        }
                    }
                }
                break;
        }
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.agent_profile);
        tracker = new ActivityTracker(this);
        tracker.runGarbageCollection();
        // The database singleton has to be initialised here, because LoadProfileTask later calls
        // ResultsDatabase.getInstance on a worker thread.
        ResultsDatabase.initializeInstance(new ClientDbHelper(this));
        final MyScrollView scrollView = (MyScrollView)findViewById(R.id.scrollView);
        View transparentImageView =  findViewById(R.id.emptyView);

        // A transparent view sits over the map. While a finger is down or moving, the scroll view
        // is told not to steal the gesture, and returning false passes the event on, so the map
        // pans instead of the page scrolling.
        transparentImageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.logInfo("error","transparentImageView onTouch");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events once again.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        return true;

                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        return false;

                    default:
                        return true;
                }
            }
        });
        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        Bundle extras = getIntent().getExtras();
        // Without extras the fields keep their initial values. Extras that are present overwrite
        // them, including with null where a key is absent.
        if (extras != null) {
            entityId = extras.getString("id");
            listId = extras.getString("list_id");
            accountType = extras.getString("account_type");
            officeId = extras.getString("office_id");
            fullName = extras.getString("fullname");
            company = extras.getString("company");
            category = extras.getString("category");
            giveReward = extras.getString("givereward");
            getReward = extras.getString("getreward");
            programType = extras.getString("programtype");
            isPro = extras.getString("isPro");
            location = extras.getString("location");
            phone = extras.getString("phone");
            website = extras.getString("website");
            email = extras.getString("email");
            description = extras.getString("description");
            isAgent = extras.getBoolean("agentProfile");
            isSelected = extras.getBoolean("selected");
            latitude = extras.getString("latitude");
            longitude = extras.getString("longitude");
            showMap = extras.getString("show_map");
            showAddress = extras.getString("show_address");
            Logger.logInfo("error", "in agent profile, account_type="+accountType);
            // Agent profiles report their own id as the vendor id and read the agent-only share
            // and display extras.
            if (isAgent) {
                eventName = "view_agent_profile";
                this.vendorIdSharePro = entityId;

                showRefer = extras.getString("show_refer");
                secondaryPhone = extras.getString("secondary_phone");
                businessList = extras.getString("business_list");
                shareAgentSms = extras.getString("share_agent_sms");
                shareAgentEmail = extras.getString("share_agent_email");
                shareAgentFacebook = extras.getString("share_agent_facebook");
                shareAgentTwitter = extras.getString("share_agent_twitter");
                agentProfileLink = extras.getString("agent_profile_link");
                showName = extras.getString("show_name");
                // Office types read no title. Other agents read the title, and read first name
                // only when the viewer is not a restricted non-client and the agent is not yet
                // selected.
                if (accountType.equalsIgnoreCase("7") || accountType.equalsIgnoreCase("10") || accountType.equalsIgnoreCase("11")) {

                } else {
                    agentTitle = extras.getString("agent_title");
                    String agentAccountType = prefs.getString("account_type", "");
                    String agentAccountTypeId = prefs.getString("account_type_id", "");
                    if(!agentAccountType.equalsIgnoreCase("client") && (agentAccountTypeId.equalsIgnoreCase("7") || agentAccountTypeId.equalsIgnoreCase("8") || agentAccountTypeId.equalsIgnoreCase("10") || agentAccountTypeId.equalsIgnoreCase("11"))) {

                    } else if (!isSelected) {
                        firstName = extras.getString("firstname");
                    }
                }
            } else {
                // Provider profiles report the provider id, and use the viewer's saved agent_id as
                // the vendor id for tracking.
                eventName = "view_service_provider";
                this.providerId = entityId;
                vendorId = extras.getString("vendor_id");
                editable = extras.getString("editable");
                isUserProvider = extras.getString("is_user_provider");
                lock = extras.getString("lock");
                show = extras.getString("show");
                isMarketPlace = extras.getString("is_market_place");
                providerCategoryIdString = extras.getString("provider_category_id_string");
                providerCategoryString = extras.getString("provider_category_string");
                userLatitude = extras.getString("user_latitude");
                userLongitude = extras.getString("user_longitude");
                businessList = extras.getString("business_list");
                subcategoryId = extras.getString("subcategory_id");
                countryId = extras.getString("country_id");
                stateId = extras.getString("state_id");
                enableAdvertising = extras.getString("enable_advertising");
                address = extras.getString("address");
                city = extras.getString("city");
                state = extras.getString("state");
                country = extras.getString("country");
                zip = extras.getString("zip");
                adFlag = extras.getString("ad");
                // Agent_id here is the viewer's currently selected agent from preferences, not a
                // value from the intent.
                vendorIdSharePro = prefs.getString("agent_id", "");
                shareProviderSms = extras.getString("share_provider_sms");
                shareProviderEmail = extras.getString("share_provider_email");
                discount = extras.getString("discount");
                discountOn = extras.getString("discount_on");
                discountTitle = extras.getString("discount_title");
                headerColor = extras.getString("header_color");
                agentName = extras.getString("agentname");
                agentCompany = extras.getString("agentcompany");
            }
        }
        setupViews();
        new LoadProfileTask().execute(new String[0]);
        String userId = prefs.getString("user_id", "");
        if (isAgent) {
            tracker.trackUserActivity(userId, prefs.getString("id", ""),
                    "app_general",
                    "Agent Profile Screen",
                    "");
        } else {
            tracker.trackUserActivity(userId, prefs.getString("id", ""),
                    "app_general",
                    "Service Provider Screen",
                    "");
        }

        // Same reporting rule as in onActivityResult: the office id is kept only for types 7, 10
        // and 11, and for those types the vendor id is blanked.
        String agentOfficeId = officeId;


        if (accountType.equalsIgnoreCase("7") || (accountType.equalsIgnoreCase("10")) || accountType.equalsIgnoreCase("11")) {
            vendorIdSharePro = "";
        }
        if (!accountType.equalsIgnoreCase("7") && !accountType.equalsIgnoreCase("10") && !accountType.equalsIgnoreCase("11")) {
            agentOfficeId = "";
        }
        tracker.trackShareActivity(userId, prefs.getString("id", ""),
                vendorIdSharePro, agentOfficeId, listId, eventName, providerId, "");


    }

    /**
     * Registers this agent as the viewer's agent on the server. A progress dialog shows while the
     * request runs. On a "1" status, account status is fetched and the tab screen is restarted in
     * a fresh task. The reply is kept in the result field, because sendRequest returns null.
     */
    class selectAgentTask extends AsyncTask
    {
        String result = "";

        /**
         * Posts app_id, the saved user_id and id, and this profile's agent_id to the add-agent
         * endpoint. Protocol and IO failures are printed and leave result empty, which
         * handleResult then ignores.
         */
        protected String sendRequest(String... params) {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient httpClient = (DefaultHttpClient)HttpClientFactory.createClient();

            HttpPost httpPost = new HttpPost(Endpoints.addAgent);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                nameValuePairs.add(new BasicNameValuePair("user_id", prefs.getString("user_id","")));
                nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
                nameValuePairs.add(new BasicNameValuePair("agent_id", entityId));

                Logger.logInfo("nameValuePairs", nameValuePairs+"");

                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));

                Logger.logError("SENCIDE", "Execute HTTP Post Request");

                HttpResponse session_added_response = httpClient.execute(httpPost);
                // readStream collects the response body, and its text is kept in the result field
                // for handleResult.
                result = tracker.readStream(session_added_response.getEntity().getContent()).toString();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }


            return null;
        }

        protected void handleResult(String response) {
            // The reply is acted on only while the progress dialog is still showing. The dialog is
            // cancelable, so a user who dismissed it skips the navigation.
            if(progressDialog != null) {
                if(progressDialog.isShowing()) {
                    try {
                        if (result != null) {
                            if (result.length() > 0 ) {
                                JSONObject jsonObj = new JSONObject(result);
                                Logger.logInfo("JsonObj==",jsonObj+"");

                                if(jsonObj.getString("status").equalsIgnoreCase("1")) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // fetchAccountStatus runs off the UI thread. The tab
                                            // activity is then started back on the UI thread, with
                                            // NEW_TASK and CLEAR_TASK removing the existing back
                                            // stack.
                                            tracker.fetchAccountStatus();
                                            AgentProfile.this.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Intent intent = new Intent(AgentProfile.this, tabActivity.class);
                                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                    startActivity(intent);
                                                }
                                            });

                                        }
                                    }).start();
                                }

                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            }
            progressDialog.dismiss();
            super.onPostExecute(response);
        }

        /**
         * Runs on the UI thread before the request, creating the dialog that handleResult later
         * checks and dismisses.
         */
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(AgentProfile.this,ProgressDialog.THEME_TRADITIONAL);
            progressDialog.setMessage("Please Wait");
            progressDialog.setCancelable(true);
            progressDialog.show();
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // execute(new String[0]) passes a String array as the raw varargs parameter, so this
            // cast succeeds.
            return sendRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String)result);
        }
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Posts the geocoded coordinates for a profile to the update endpoint. The reply is only
     * logged.
     */
    class SendLocationTask extends AsyncTask
    {
        String id = "",isUser="";
        String response = "";

        public SendLocationTask(String id, Boolean isAgent) {
            super();
            this.id = id;
            // The server flag isUser is "1" for agent profiles and "0" for providers.
            isUser = isAgent ? "1" : "0";

        }
        protected String sendRequest(String... params) {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient httpClient = (DefaultHttpClient)HttpClientFactory.createClient();

            HttpPost httpPost = new HttpPost(Endpoints.updateLatLng);
            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                nameValuePairs.add(new BasicNameValuePair("id", id));
                nameValuePairs.add(new BasicNameValuePair("isUser", isUser));
                // The coordinates are read from the shared fields when the request runs, after the
                // geocoding thread set them. A double concatenated with "" prints like "40.5".
                nameValuePairs.add(new BasicNameValuePair("latitude", mapLatitude+""));
                nameValuePairs.add(new BasicNameValuePair("longitude", mapLongitude+""));
                Logger.logInfo("nameValuePairs", nameValuePairs+"");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse session_added_response = httpClient.execute(httpPost);
                response = tracker.readStream(session_added_response.getEntity().getContent()).toString();
                Logger.logInfo("ResponserFromServer==",""+response);

            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        protected void handleResult(String response) {
            super.onPostExecute(response);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return sendRequest((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String)result);
        }
    }

    /**
     * Fetches fresh profile details and, on success, saves them locally and redraws the screen.
     * The status and raw response are kept in fields, because fetchDetails returns null.
     */
    class LoadProfileTask extends AsyncTask
    {
        String status = "", response = "";
        protected String fetchDetails(String... params) {
            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            HttpClient httpClient = (DefaultHttpClient)HttpClientFactory.createClient();
            ResultsDatabase db = ResultsDatabase.getInstance();
            HttpPost httpPost;
            String date_modified = "";
            // Agents and providers use different endpoints. Each sends the last modified date
            // stored locally for this profile, the provider one keyed by id and list id.
            if (isAgent) {
                httpPost = new HttpPost(Endpoints.viewVendorDetails);
                date_modified = db.getLastUserInfoDate(entityId);
            } else {
                httpPost = new HttpPost(Endpoints.viewProviderDetails);
                date_modified = db.fetchLastProviderInfoDate(entityId, listId);
            }

            try {
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
                if (isAgent) {
                    nameValuePairs.add(new BasicNameValuePair("vendor_id", entityId));
                    nameValuePairs.add(new BasicNameValuePair("list_id", listId));
                    nameValuePairs.add(new BasicNameValuePair("agent_only","1"));
                    nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                    nameValuePairs.add(new BasicNameValuePair("date", date_modified));
                } else {
                    nameValuePairs.add(new BasicNameValuePair("provider_id",entityId ));
                    nameValuePairs.add(new BasicNameValuePair("date", date_modified));
                    nameValuePairs.add(new BasicNameValuePair("app_id", Endpoints.appId));
                    nameValuePairs.add(new BasicNameValuePair("app_user_id", prefs.getString("id", "")));
                    nameValuePairs.add(new BasicNameValuePair("vendor_id", prefs.getString("agent_id", "")));
                }
                Logger.logInfo("nameValuePairs", nameValuePairs+"");
                httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
                HttpResponse session_added_response = httpClient.execute(httpPost);
                response = tracker.readStream(session_added_response.getEntity().getContent()).toString();
                Logger.logInfo("remote detail", response);

                try {
                    if (response != null) {
                        if (response.length() > 0) {
                            JSONObject jsonObj = new JSONObject(response);
                            // The top-level status value is itself a JSON object in text form, so
                            // it is parsed again to read the inner status. For example,
                            // {"status":{"status":"1"}} gives "1". A JSON error leaves status
                            // empty, so nothing is saved.
                            JSONObject ResponseObj = new JSONObject(""+jsonObj.getString("status"));

                            status = ResponseObj.getString("status");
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

        /**
         * Only an inner status of "1" triggers the save. The database write and field copying
         * happen on a new thread, and the screen is rebuilt afterwards on the UI thread.
         */
        protected void handleResult(String response) {
            if (status.equalsIgnoreCase("1")) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        ResultsDatabase db = ResultsDatabase.getInstance();
                        HashMap<String, String> saveReturn;
                        if (isAgent) {
                            // saveAgentProfile stores the raw reply and returns the saved values
                            // in a map. The agent fields are copied only when that map's isSuccess
                            // is "1".
                            saveReturn = db.saveAgentProfile(LoadProfileTask.this.response, Endpoints.appId);
                            Logger.logInfo("db message: ","update local agent profile success="+saveReturn.get("isSuccess"));
                            Logger.logInfo("saveReturn",saveReturn+"");
                            if (saveReturn.get("isSuccess").equalsIgnoreCase("1")) {
                                accountType = saveReturn.get("account_type");
                                giveReward = saveReturn.get("givereward");
                                getReward = saveReturn.get("getreward");
                                programType = saveReturn.get("programtype");
                                isPro = saveReturn.get("isPro");
                                fullName = saveReturn.get("fullname");
                                company = saveReturn.get("company");
                                location = saveReturn.get("location");
                                phone = saveReturn.get("phone");
                                website = saveReturn.get("website");
                                email = saveReturn.get("email");
                                description = saveReturn.get("description");
                                latitude = saveReturn.get("latitude");
                                longitude = saveReturn.get("longitude");
                                showMap = saveReturn.get("show_map");
                                showAddress = saveReturn.get("show_address");
                                showRefer = saveReturn.get("show_refer");
                                secondaryPhone = saveReturn.get("secondary_phone");
                                showName = saveReturn.get("show_name");
                                shareAgentSms = saveReturn.get("share_agent_sms");
                                shareAgentEmail = saveReturn.get("share_agent_email");
                                agentTitle = saveReturn.get("agent_title");
                                firstName = saveReturn.get("firstname");
                                officeId = saveReturn.get("office_id");
                                SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                                // The refresh flag is raised only when the profile shown is the
                                // viewer's own selected agent.
                                if (prefs.getString("agent_id", "").equalsIgnoreCase(entityId)) {
                                    SharedPreferences.Editor preferenceEditor = prefs
                                            .edit();
                                    preferenceEditor.putString("refresh", "1");
                                    preferenceEditor.commit();
                                }
                            }
                        } else {
                            SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                            // Provider fields are copied from the map without checking isSuccess,
                            // and the refresh flag is always raised afterwards.
                            saveReturn = db.saveProviderDetails(LoadProfileTask.this.response, prefs.getString("agent_id", ""),listId);
                            Logger.logInfo("db message: ","update local provider profile success="+saveReturn.get("isSuccess"));
                            Logger.logInfo("saveReturn",saveReturn+"");
                                fullName = saveReturn.get("fullname");
                                company = saveReturn.get("company");
                                location = saveReturn.get("location");
                                phone = saveReturn.get("phone");
                                website = saveReturn.get("website");
                                email = saveReturn.get("email");
                                description = saveReturn.get("description");
                                latitude = saveReturn.get("latitude");
                                longitude = saveReturn.get("longitude");
                                showMap = saveReturn.get("show_map");
                                showAddress = saveReturn.get("show_address");
                                subcategoryId = saveReturn.get("subcategory_id");
                                category = saveReturn.get("category");
                                address = saveReturn.get("address");
                                zip = saveReturn.get("zip");
                                city = saveReturn.get("city");
                                state = saveReturn.get("state");
                                stateId = saveReturn.get("state_id");
                                country = saveReturn.get("country");
                                countryId = saveReturn.get("country_id");
                                shareProviderSms = saveReturn.get("share_provider_sms");
                                shareProviderEmail = saveReturn.get("share_provider_email");
                                discount = saveReturn.get("discount");
                                discountOn = saveReturn.get("discount_on");
                                discountTitle = saveReturn.get("discount_title");
                                adFlag = saveReturn.get("ad");
                                headerColor = saveReturn.get("header_color");

                            SharedPreferences.Editor preferenceEditor = prefs
                                    .edit();
                            preferenceEditor.putString("refresh", "1");
                            preferenceEditor.commit();

                        }
                        // After both branches, the common keys are copied from saveReturn again,
                        // whatever isSuccess was. These include account type, contact details and
                        // coordinates.
                        db.init(AgentProfile.this);
                        accountType = saveReturn.get("account_type");
                        fullName = saveReturn.get("fullname");
                        company = saveReturn.get("company");
                        category = saveReturn.get("category");
                        giveReward = saveReturn.get("givereward");
                        getReward = saveReturn.get("getreward");
                        programType = saveReturn.get("programtype");
                        isPro = saveReturn.get("isPro");
                        location = saveReturn.get("location");
                        phone = saveReturn.get("phone");
                        website = saveReturn.get("website");
                        email = saveReturn.get("email");
                        description = saveReturn.get("description");
                        latitude = saveReturn.get("latitude");
                        longitude = saveReturn.get("longitude");
                        // setupViews changes views, so it is posted to the UI thread once every
                        // field has been updated.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setupViews();
                            }
                        });
                    }
                }).start();

                }

            // Garbage collection runs whether or not the reply was saved.
            tracker.runGarbageCollection();
            super.onPostExecute(response);
        }

        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            // fetchDetails always returns null. handleResult reads the status and response fields
            // rather than its parameter.
            return fetchDetails((String[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            handleResult((String)result);
        }
    }
}
