/*
 * Robolectric tests that drive the first tab's agent dashboard and the screens it starts: provider
 * and agent profiles, the referral form, the agent and office lists, the calculator, the provider
 * editor, share and settings, and the office dashboard. Each test begins with StandIn.start, from
 * setUp or again with key/value settings, and then usually goes through splash, which stores the
 * routed Intent in `started`. Screens opened for a result are reached with next or follow, which
 * also overwrite `started`. A test therefore copies that Intent before opening another screen, and
 * later passes it to handBack to return the result. Server-side outcomes are read back with
 * Ui.post calls naming endpoints such as view_stat.
 */
package com.calvorix.realresults;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.ColorDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calvorix.SallyMcGarr.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MarkerOptions;
import com.norlator.config.Endpoints;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Jobs of the agent dashboard (the first tab) and of the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp", shadows = DashboardJobsTest.FedGeocoder.class)
public class DashboardJobsTest {
    /**
     * Key/value pairs passed to splash as stored prefs. The user_id values 201 and 401 are the ids
     * later posted to view_vendor_details and view_past_preferred_agents.
     */
    static final String[] DANA = {"user_id", "201", "user_email", "dana@agents.example", "account_type", "agent", "account_type_id", "8"};
    static final String[] CASEY = {"user_id", "401", "user_email", "casey@clients.example", "account_type", "client", "account_type_id", "13"};
    /**
     * The Intent most recently routed to or started for a result. splash, next and follow each
     * overwrite it, so a test that needs a request for handBack copies it right after the matching
     * call.
     */
    Intent started;

    /** The device geocoder: every place is found at one point; it keeps the last name asked. */
    @Implements(Geocoder.class)
    public static class FedGeocoder {
        /**
         * Static, so it outlives one test; setUp nulls it so an earlier lookup can't satisfy a
         * later assertion.
         */
        static String asked;

        /**
         * Ignores max and always answers one Address at 43.65,-79.38. A profile whose marker shows
         * a different point, such as 43.6465, therefore used stored coordinates rather than this
         * lookup.
         */
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            asked = name;
            Address a = new Address(Locale.CANADA);
            a.setLatitude(43.65);
            a.setLongitude(-79.38);
            return Collections.singletonList(a);
        }
    }

    /** The device's contacts: one person with a work email and a mobile number. */
    public static class Contacts extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Projection, selection and arguments are ignored, so the same row comes back for
            // whatever contact id is asked. Paths starting /contacts give the display name. Paths
            // ending in emails give the email row, and every other path gives the phone row, each
            // with data2 set to 2.
            MatrixCursor c = new MatrixCursor(uri.getPath().startsWith("/contacts") ? new String[]{"display_name"} : new String[]{"data1", "data2"});
            if (uri.getPath().startsWith("/contacts")) c.addRow(new Object[]{"Ava Stone"});
            else if (uri.getPath().endsWith("emails")) c.addRow(new Object[]{"ava@home.example", "2"});
            else c.addRow(new Object[]{"905-555-0188", "2"});
            return c;
        }
        /**
         * The remaining provider methods are no-ops; only query is used when the referral form
         * reads a picked contact.
         */
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues v) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Runs before every test.
     */
    @Before
    public void setUp() throws Exception {
        // Restarts StandIn with no settings; tests that need other settings call it again before
        // launching anything.
        StandIn.start();
        FedGeocoder.asked = null;
        // Clears the static instance field of ResultsDatabase, so an object built in an earlier
        // test's application doesn't carry over into this one.
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
    }

    /** Runs the start path with these prefs stored (as a sign-in leaves them); returns the Intent it routes to. */
    Intent splash(String... prefs) {
        // Assigning to `started` here lets a test that routes straight to another screen, as the
        // office tests do, open it from the same Intent.
        return started = Ui.splash(prefs);
    }

    /** The first tab's dashboard after the start path. */
    AgentDashboard start(String... prefs) {
        // The dashboard is taken from the LocalActivityManager's current activity. The cast fails
        // if the first tab shows anything other than AgentDashboard.
        tabActivity tabs = Ui.open(tabActivity.class, splash(prefs));
        Ui.idle(2000);
        return (AgentDashboard) tabs.getLocalActivityManager().getCurrentActivity();
    }

    /**
     * The office's dashboard, on a second launch: the first stores Dana's picture, so the office's agent list
     * doesn't fetch it while drawing (a half-written picture throws under Robolectric).
     */
    AgentDashboard office(String... prefs) {
        // The first launch is only for its side effect. The dashboard returned is from the second
        // launch, with agent_id 203.
        start(prefs);
        return start("agent_id", "203");
    }

    /** The next screen the caller started for a result, as an Intent. */
    Intent next(Activity caller, Class<?> c) {
        // Drains the queue of for-result starts until it finds one whose component is class c.
        // Intents for other classes are consumed and lost, so call this only once the screen of
        // interest is expected next.
        assertTrue(Ui.until(() -> {
            for (IntentForResult r; (r = shadowOf(caller).getNextStartedActivityForResult()) != null; )
                if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(c.getName())) return (started = r.intent) != null;
            return false;
        }));
        return started;
    }

    /** Opens the screen the caller started for a result. */
    <T extends Activity> T follow(Activity caller, Class<T> c) {
        // setup() takes the activity through create, start, resume and visible, and the Intent
        // passed to it is the one next left in `started`.
        T a = Robolectric.buildActivity(c, next(caller, c)).setup().get();
        Ui.idle(1000);
        return a;
    }

    /** Hands the finished screen's result back to its caller. */
    void handBack(Activity caller, Intent request, Activity done) {
        // Waits for the screen to call finish before its result code and data are read; reading
        // earlier would return no result.
        assertTrue(Ui.until(done::isFinishing));
        // request must be the very Intent the caller started, because Robolectric looks up the
        // request code from it. That is why tests keep a copy of `started` before a later follow
        // overwrites it.
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        Ui.idle(2000);
    }

    /** Clicks v; returns the intent the screen then started for an outside app, whose answer is handed back. */
    Intent outside(Activity a, View v) {
        v.performClick();
        Ui.idle(200);
        // Takes whatever for-result Intent is queued next, without checking its component; it
        // throws if the click started nothing for a result.
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        // Answers RESULT_OK with no data, which is enough for the screen to run its after-return
        // step, such as counting a share.
        shadowOf(a).receiveResult(i, Activity.RESULT_OK, null);
        Ui.idle(200);
        return i;
    }

    Intent outside(Activity a, int id) {
        return outside(a, a.findViewById(id));
    }

    /**
     * With no active network info, the next screen opened takes its offline path and reads from
     * cache.
     */
    static void offline() {
        Context c = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * Collects only attached children whose providersubRelative is visible. Rows scrolled out of
     * layout would be missing from the result.
     */
    static List<View> rowViews(AgentDashboard d) {
        RecyclerView rv = d.providerList.getRecyclerView();
        List<View> out = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++)
            if (rv.getChildAt(i).findViewById(R.id.providersubRelative).getVisibility() == View.VISIBLE) out.add(rv.getChildAt(i));
        return out;
    }

    /**
     * The visible categoryText of each row in screen order, for category rows and the provider
     * rows under an expanded category alike.
     */
    static List<String> rows(AgentDashboard d) {
        List<String> out = new ArrayList<>();
        for (View v : rowViews(d)) out.add(((TextView) v.findViewById(R.id.categoryText)).getText().toString());
        return out;
    }

    /**
     * Fails with the texts that are present, so a wrong expectation shows the actual list.
     */
    static View row(AgentDashboard d, String text) {
        for (View v : rowViews(d)) if (((TextView) v.findViewById(R.id.categoryText)).getText().toString().equals(text)) return v;
        throw new AssertionError(text + " not in " + rows(d));
    }

    static void click(AgentDashboard d, String text) {
        row(d, text).performClick();
        Ui.idle(1000);
    }

    /**
     * Child 0 of the RecyclerView is the agent header, which carries the refer, browse, listing
     * and calculator buttons.
     */
    static View header(AgentDashboard d) {
        return d.providerList.getRecyclerView().getChildAt(0);
    }

    /**
     * Row views are built fresh from the adapter with getView(i, null, list), so rows off screen
     * can still be found. The one-element array lets the lambda hand the matched view out.
     */
    static void clickRow(ListView list, String label) {
        View[] row = new View[1];
        assertTrue("no row " + label, Ui.until(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
                if (Ui.texts(row[0] = list.getAdapter().getView(i, null, list)).contains(label)) return true;
            return false;
        }));
        // Clicking a detached row view reaches only a listener set on that view itself, not an
        // item-click listener on the ListView.
        row[0].performClick();
        Ui.idle(1000);
    }

    /**
     * Reads nameText from adapter-built views, so the count includes rows not laid out on screen.
     */
    static List<String> names(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.nameText)).getText().toString());
        return out;
    }

    /**
     * which is an AlertDialog button constant such as BUTTON_POSITIVE; it applies to whichever
     * dialog was shown last.
     */
    static void button(int which) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
        Ui.idle(500);
    }

    /** Share outcomes the stand-in has recorded for Dana's list. */
    static int shares() throws Exception {
        // The share count comes back as a string field and is parsed, so a missing or non-numeric
        // value throws.
        return Integer.parseInt(Ui.post("view_stat", "list_id", "501").getString("app_share_count"));
    }

    /**
     * The checked exception from shares is rethrown unchecked because the lambda can't throw it.
     */
    static boolean sharesReach(int n) {
        return Ui.until(() -> {
            try {
                return shares() == n;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Reads the private map field of the fragment with id map by reflection and returns the last
     * MarkerOptions in its markers list. It throws when no marker has been added yet.
     */
    static MarkerOptions marker(FragmentActivity a) throws Exception {
        Field f = com.google.android.gms.maps.SupportMapFragment.class.getDeclaredField("map");
        f.setAccessible(true);
        List<MarkerOptions> m = ((GoogleMap) f.get(a.getSupportFragmentManager().findFragmentById(R.id.map))).markers;
        return m.get(m.size() - 1);
    }

    /**
     * Only works while the background is a ColorDrawable; any other drawable throws
     * ClassCastException.
     */
    static int background(View v) {
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    /** Maple Mortgage's profile, opened from its row. */
    AgentProfile maple(AgentDashboard d) {
        // The provider row only exists after its category is expanded, so the category is clicked
        // first.
        click(d, "Mortgage");
        click(d, "Maple Mortgage");
        return follow(d, AgentProfile.class);
    }

    // ---- the dashboard

    @Test
    public void dashboardLoadsFromServerAndShowsAgainFromCache() {
        // The first launch is online and fills the cache that the offline launch below has to
        // read.
        AgentDashboard d = start();
        assertTrue(Ui.texts(d).containsAll(Arrays.asList("Dana's Trusted Pros", "Dana Fischer, Sales Representative", "Harbour Realty")));
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(d));
        offline();
        // A null Intent opens the dashboard alone, outside the tabs, which is enough to check the
        // cached render.
        AgentDashboard again = Ui.open(AgentDashboard.class, null);
        Ui.idle(500);
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(again));
        // The offline render must come from cache without raising the no-connection alert.
        assertNotEquals("Please check your internet connection.", Ui.alert());
    }

    @Test
    public void categoryExpandsAndCollapses() {
        AgentDashboard d = start();
        // Expanding inserts the category's providers directly under it.
        click(d, "Mortgage");
        assertEquals(Arrays.asList("Mortgage", "Maple Mortgage", "North Bank Mortgages", "Home Inspection", "Movers"), rows(d));
        // An expanded category turns its arrow to -90 degrees; collapsing removes the inserted
        // rows again.
        assertEquals(-90f, row(d, "Mortgage").findViewById(R.id.arrowImage).getRotation(), 0);
        // This tint on a provider row is the advertising colour; the next test expects plain white
        // once advertising is turned off.
        assertEquals(0xFFB2D3EB, background(row(d, "Maple Mortgage").findViewById(R.id.providersubRelative)));
        click(d, "Mortgage");
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(d));
    }

    @Test
    public void bannerRotatesAndOpensItsProvider() {
        AgentDashboard d = start();
        // The banner may appear after the first render, so the check waits for it to become
        // visible.
        assertTrue(Ui.until(() -> d.bannerView.getVisibility() == View.VISIBLE));
        // Only one provider is in the banner rotation, so the click must open that provider's
        // profile with its id, company and full name as extras.
        assertEquals(Arrays.asList("601"), d.bannerProviderIds);
        d.bannerView.performClick();
        Intent i = next(d, AgentProfile.class);
        assertEquals("601/Maple Mortgage/Priya Shah", i.getStringExtra("id") + "/" + i.getStringExtra("company") + "/" + i.getStringExtra("fullname"));
    }

    @Test
    public void bannerAndAdColourStayOffWhenAdvertisingIsOff() throws Exception {
        // Turning off enable_advertising must hide the banner and leave provider rows white.
        StandIn.start("enable_advertising", "0");
        AgentDashboard d = start();
        Ui.idle(2000);
        assertEquals(View.GONE, d.bannerView.getVisibility());
        click(d, "Mortgage");
        assertEquals(0xFFFFFFFF, background(row(d, "Maple Mortgage").findViewById(R.id.providersubRelative)));
    }

    @Test
    public void firstRenderFromCacheReadsTheListFlags() {
        // The DANA launch stores the list online first; the offline open then has to take
        // dragEnabled from the cached flags.
        start(DANA);
        offline();
        AgentDashboard d = Ui.open(AgentDashboard.class, null);
        Ui.idle(500);
        assertTrue(d.dragEnabled);
    }

    @Test
    public void reboundRowsResetArrowAndBackground() {
        AgentDashboard d = start();
        click(d, "Mortgage");
        // Binds one holder to several positions to reproduce view recycling. Position 0 is the
        // header, so positions 1, 2 and 4 are the expanded Mortgage row, its first provider and
        // Home Inspection.
        AgentDashboard.ProviderListAdapter.ProviderViewHolder h = d.listAdapter.onCreateViewHolder(d.providerList.getRecyclerView(), 0);
        d.listAdapter.onBindViewHolder(h, 1);
        Ui.idle(200);
        // After an expanded category (arrow at -90) and a tinted provider have been bound, Home
        // Inspection must come back with its arrow shown, rotation 0 and a white background.
        d.listAdapter.onBindViewHolder(h, 2);
        d.listAdapter.onBindViewHolder(h, 4);
        Ui.idle(200);
        assertEquals("Home Inspection", ((TextView) h.itemView.findViewById(R.id.categoryText)).getText().toString());
        assertEquals(View.VISIBLE, h.arrowImage.getVisibility());
        assertEquals(0f, h.arrowImage.getRotation(), 0);
        assertEquals(0xFFFFFFFF, background(h.rowLayout));
    }

    @Test
    public void failedRefreshIsReportedAndNotSaved() {
        start();
        // The static endpoint is changed for this part only and restored in finally, so later
        // tests see the real URL even if an assertion fails here.
        String url = Endpoints.viewVendorDetails;
        Endpoints.viewVendorDetails = "https://admin.backend.example/img/not-json.png";
        try {
            AgentDashboard d = Ui.open(AgentDashboard.class, null);
            assertTrue(Ui.until(() -> "Can't get business data, please try again.".equals(Ui.alert())));
            // After the failed refresh, the rows drawn earlier from cache stay on screen.
            assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(d));
        } finally {
            Endpoints.viewVendorDetails = url;
        }
        // The offline reopen shows what the cache holds, proving the failed response was not
        // written over it.
        offline();
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(Ui.open(AgentDashboard.class, null)));
    }

    // ---- a provider's profile

    @Test
    public void providerProfileShowsItsDetailsMapAndDiscount() throws Exception {
        AgentProfile p = maple(start());
        assertTrue(Ui.texts(p).containsAll(Arrays.asList("Contact: Priya Shah", "416-555-0201", "priya@maple.example", "www.maple.example",
                "100 Bay St, Toronto, Ontario, Canada", "Fixed and variable mortgages.", "Client rate")));
        MarkerOptions m = marker(p);
        // The marker uses the provider's stored coordinates, 43.6465,-79.379, not FedGeocoder's
        // 43.65.
        assertEquals("Business is here 43.6465,-79.379", m.getTitle() + " " + m.getPosition().latitude + "," + m.getPosition().longitude);
        // Opening a profile sets the refresh pref to "1".
        assertTrue(Ui.until(() -> "1".equals(Ui.prefs().getString("refresh", ""))));
        Ui.idle(500);
        View discount = p.findViewById(R.id.discountText);
        assertEquals(View.GONE, discount.getVisibility());
        // The discount title toggles the text open and shut, turning the arrow to -180 degrees
        // while it is open.
        p.findViewById(R.id.discountTitleMain).performClick();
        Ui.idle(200);
        assertEquals(View.VISIBLE, discount.getVisibility());
        assertEquals("0.25% off your rate", ((TextView) discount).getText().toString());
        assertEquals(-180f, p.findViewById(R.id.arrowImage).getRotation(), 0);
        p.findViewById(R.id.discountTitleMain).performClick();
        Ui.idle(200);
        assertEquals(View.GONE, discount.getVisibility());
        // Opening the profile must not clear the cached provider rows that the offline dashboard
        // needs for the expanded Mortgage category.
        offline();
        AgentDashboard cached = Ui.open(AgentDashboard.class, null);
        click(cached, "Mortgage");
        assertEquals(Arrays.asList("Mortgage", "Maple Mortgage", "North Bank Mortgages", "Home Inspection", "Movers"), rows(cached));
    }

    @Test
    public void addressWithoutCoordinatesIsGeocodedAndPosted() throws Exception {
        AgentDashboard d = start();
        // Unlike Mortgage, clicking this category row starts a provider profile directly instead
        // of expanding.
        click(d, "Home Inspection");
        AgentProfile p = follow(d, AgentProfile.class);
        // The lookup uses the address joined as city, region and country, because this provider
        // has no stored coordinates.
        assertEquals("Toronto, Ontario, Canada", FedGeocoder.asked);
        assertEquals(43.65, marker(p).getPosition().latitude, 0);
        // The geocoded point is posted back: provider 602 ends up with latitude "43.65" and
        // longitude "-79.38" as strings.
        assertTrue(Ui.until(() -> {
            try {
                JSONObject o = Ui.post("view_provider_details", "provider_id", "602").getJSONArray("provider").getJSONObject(0);
                return o.getString("latitude").equals("43.65") && o.getString("longitude").equals("-79.38");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
    }

    @Test
    public void contactRowsOpenTheirAppsAndEachOutcomeIsTracked() throws Exception {
        AgentDashboard d = start();
        int before = shares();
        AgentProfile p = maple(d);
        // Opening the profile itself counts as one share outcome.
        assertTrue(sharesReach(before + 1));
        Intent call = outside(p, R.id.phoneMain);
        assertEquals(Intent.ACTION_CALL + " tel:416-555-0201", call.getAction() + " " + call.getData());
        // The email action is wrapped in a chooser, so the real mail Intent is read from
        // EXTRA_INTENT.
        Intent mail = ((Intent) outside(p, R.id.emailMain).getParcelableExtra(Intent.EXTRA_INTENT));
        assertEquals("priya@maple.example|Referred to you by Dana Fischer",
                mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] + "|" + mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.maple.example", outside(p, R.id.websiteMain).getDataString());
        Intent map = outside(p, R.id.addressMain);
        // The directions URL takes the stored coordinates formatted to six decimals.
        assertEquals("com.google.android.maps.MapsActivity http://maps.google.com/maps?saddr=Current+Location&daddr=43.646500,-79.379000",
                map.getComponent().getClassName() + " " + map.getDataString());
        // Five in total: the profile open plus the call, email, website and address outcomes.
        assertTrue(sharesReach(before + 5));
    }

    @Test
    public void sharePopupSendsSmsOrEmailOrAddsTheContact() throws Exception {
        AgentDashboard d = start();
        int before = shares();
        AgentProfile p = maple(d);
        assertTrue(sharesReach(before + 1));
        // The card text shared by SMS; email appends the website and address lines to it.
        String card = "A provider I trust:Name: Priya Shah\nCompany: Maple Mortgage\nIndustry: Mortgage\nPhone: 416-555-0201\nEmail: priya@maple.example\n";
        p.findViewById(R.id.shareMain).performClick();
        assertTrue(p.sharePopup.isShowing());
        // The button with id btn_facebook is labelled Add Contact and, below, starts a contact
        // insert.
        assertEquals("Add Contact", ((TextView) p.sharePopup.getContentView().findViewById(R.id.facebookstatictext)).getText().toString());
        p.sharePopup.getContentView().findViewById(R.id.btn_sms).performClick();
        // Choosing an option closes the popup before the outside app starts.
        assertFalse(p.sharePopup.isShowing());
        Intent sms = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(card, sms.getStringExtra("sms_body"));
        shadowOf(p).receiveResult(sms, Activity.RESULT_OK, null);
        p.findViewById(R.id.shareMain).performClick();
        p.sharePopup.getContentView().findViewById(R.id.btn_email).performClick();
        Intent mail = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(card + "Website: www.maple.example\nAddress: 100 Bay St, Toronto, Ontario, Canada\n", mail.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(p).receiveResult(mail, Activity.RESULT_OK, null);
        p.findViewById(R.id.shareMain).performClick();
        p.sharePopup.getContentView().findViewById(R.id.btn_facebook).performClick();
        Intent contact = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_INSERT + " Priya Shah 416-555-0201 Maple Mortgage", contact.getAction() + " " + contact.getStringExtra(ContactsContract.Intents.Insert.NAME) + " "
                + contact.getStringExtra(ContactsContract.Intents.Insert.PHONE) + " " + contact.getStringExtra(ContactsContract.Intents.Insert.COMPANY));
        shadowOf(p).receiveResult(contact, Activity.RESULT_OK, null);
        // Four in total: the profile open plus SMS, email and contact outcomes.
        assertTrue(sharesReach(before + 4));
    }

    @Test
    public void descriptionLinksOpenOneDirectlyOrOfferAChoice() throws Exception {
        // The descriptions are stored on the server before the dashboard loads, so the profiles
        // read them. One provider's text holds two links and the other's holds one.
        Ui.post("update_add_provider", "provider_id", "604", "subcategory_id", "21", "description", "Rates at www.northbank.test/rates and northbank.test/apply");
        Ui.post("update_add_provider", "provider_id", "601", "subcategory_id", "21", "description", "Apply at https://www.maple.test/apply");
        AgentDashboard d = start();
        AgentProfile p = maple(d);
        // With one link, the click opens it directly and keeps its https scheme.
        assertEquals("https://www.maple.test/apply", outside(p, R.id.descriptionMain).getDataString());
        click(d, "North Bank Mortgages");
        AgentProfile north = follow(d, AgentProfile.class);
        north.findViewById(R.id.descriptionMain).performClick();
        Ui.pick("northbank.test/apply");
        assertEquals("http://northbank.test/apply", shadowOf(north).getNextStartedActivityForResult().intent.getDataString());
    }

    // ---- the agent's profile, "Set as my agent", refer

    @Test
    public void headerOpensTheAgentsProfile() throws Exception {
        AgentDashboard d = start();
        header(d).performClick();
        AgentProfile p = follow(d, AgentProfile.class);
        assertTrue(Ui.texts(p).containsAll(Arrays.asList("Dana Fischer", "Sales Representative", "Harbour Realty", "416-555-0101", "Refer a Friend")));
        // The set-as-agent button is hidden on this agent's own profile for a user without prefs.
        assertEquals(View.GONE, p.findViewById(R.id.selectBtn).getVisibility());
        // The marker comes from the agent's stored latitude, 43.6487, not from FedGeocoder.
        assertEquals(43.6487, marker(p).getPosition().latitude, 0);
        assertTrue(Ui.until(() -> "1".equals(Ui.prefs().getString("refresh", ""))));
    }

    @Test
    public void setAsMyAgentAddsTheChosenAgentForAClient() throws Exception {
        // client_login_require makes choosing an agent record it for the signed-in CASEY user as
        // well.
        StandIn.start("client_login_require", "1");
        AgentDashboard d = office(CASEY);
        header(d).findViewById(R.id.browseAgentBtn).performClick();
        AgentList list = follow(d, AgentList.class);
        clickRow(list.agentsListView, "Omar Reyes");
        AgentProfile p = follow(list, AgentProfile.class);
        TextView select = p.findViewById(R.id.selectBtn);
        // Visibility and label are joined into one string so a mismatch shows both values.
        assertEquals(View.VISIBLE + " Set as My Real Estate", select.getVisibility() + " " + select.getText());
        select.performClick();
        assertEquals("Would you like to set Omar Reyes as your Preferred Real Estate?", Ui.alert());
        button(AlertDialog.BUTTON_POSITIVE);
        // Confirming starts tabActivity again, this time for the chosen agent.
        assertTrue(Ui.until(() -> {
            Intent i = Ui.nextStarted();
            return i != null && i.getComponent().getClassName().equals(tabActivity.class.getName());
        }));
        assertEquals("202/502", Ui.prefs().getString("agent_id", "") + "/" + Ui.prefs().getString("list_id", ""));
        // The server keeps the choice for user 401 with list 502.
        assertTrue(Ui.post("view_past_preferred_agents", "user_id", "401").toString().contains("\"list_id\":\"502\""));
    }

    @Test
    public void referFromTheHeaderSubmitsAPickedContact() throws Exception {
        // Registers the Contacts provider under the contacts authority, so reading the picked
        // contact hits the query above.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        AgentDashboard d = start(DANA);
        header(d).findViewById(R.id.referBtn).performClick();
        SubmitReferals r = follow(d, SubmitReferals.class);
        assertTrue(Ui.texts(r).containsAll(Arrays.asList("Send a Referral to Dana", "Dana Fischer", "Harbour Realty")));
        r.findViewById(R.id.PlusImageNext).performClick();
        Intent pick = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The returned URI names contact 7, but the provider answers the same person for any id.
        shadowOf(r).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        assertEquals("Ava Stone/ava@home.example/905-555-0188", ((EditText) r.findViewById(R.id.fullNameTxt)).getText() + "/"
                + ((EditText) r.findViewById(R.id.emailTxt)).getText() + "/" + ((EditText) r.findViewById(R.id.phoneTxt)).getText());
        // The name and email of the user sending the referral are filled from the DANA prefs, so
        // only the picked contact is needed to submit.
        r.findViewById(R.id.referalsSubmit).performClick();
        assertTrue(Ui.until(() -> "Referral submitted successfully".equals(Ui.alert())));
        button(AlertDialog.BUTTON_POSITIVE);
        // Dismissing the success alert finishes the form.
        assertTrue(r.isFinishing());
        assertEquals("4", Ui.post("view_stat", "list_id", "501").getString("referral_count"));
    }

    @Test
    public void referralFormChecksItsFieldsAndRefusesADuplicate() throws Exception {
        AgentDashboard d = start();
        header(d).findViewById(R.id.referBtn).performClick();
        SubmitReferals r = follow(d, SubmitReferals.class);
        // Checks the layout order: the user's email field sits below the name field.
        assertTrue(r.findViewById(R.id.useremailTxt).getTop() >= r.findViewById(R.id.userNameTxt).getBottom());
        // Each step fills the field whose resource name is in s[0], then submits and expects the
        // alert for the next missing field. The first step fills nothing, so the name alert comes
        // first; after fullNameTxt is filled, only the phone-or-email alert remains.
        String[][] steps = {{"", "Please enter your name to track referrals."}, {"userNameTxt", "Please enter your email to track referrals. We will send notification email if status of referral changes."},
                {"useremailTxt", "Please  enter name."}, {"fullNameTxt", "Please enter phone number or email."}};
        for (String[] s : steps) {
            // Resource ids are looked up by name, so the table can hold field names as strings.
            if (!s[0].isEmpty()) Ui.type(r, r.getResources().getIdentifier(s[0], "id", r.getPackageName()), "Sam Reed " + s[0]);
            r.findViewById(R.id.referalsSubmit).performClick();
            assertEquals(s[1], Ui.alert());
        }
        Ui.type(r, R.id.phoneTxt, "416-555-0177");
        r.findViewById(R.id.referalsSubmit).performClick();
        assertTrue(Ui.until(() -> "Referral submitted successfully".equals(Ui.alert())));
        // A second submit of the same referral is refused with a toast rather than an alert.
        r.findViewById(R.id.referalsSubmit).performClick();
        assertTrue(Ui.until(() -> "Referral already exists".equals(ShadowToast.getTextOfLatestToast())));
        // The refused duplicate leaves the count unchanged.
        assertEquals("4", Ui.post("view_stat", "list_id", "501").getString("referral_count"));
    }

    // ---- browse agents

    @Test
    public void browseAgentsListsAnOfficesAgentsAndSearches() throws Exception {
        AgentDashboard d = office();
        Button browse = header(d).findViewById(R.id.browseAgentBtn);
        assertEquals(View.VISIBLE + " Browse Real Estates", browse.getVisibility() + " " + browse.getText());
        browse.performClick();
        AgentList list = follow(d, AgentList.class);
        // names reads the adapter, while the child count check also needs the three rows to be
        // laid out in the ListView.
        assertEquals(Arrays.asList("Dana Fischer", "Omar Reyes", "Harbour Realty Downtown"), names(list.agentsListView));
        assertTrue(Ui.until(() -> list.agentsListView.getChildCount() == 3));
        list.findViewById(R.id.searchBtn).performClick();
        list.searchView.setQuery("omar", true);
        Ui.idle(200);
        assertEquals(Arrays.asList("Omar Reyes"), names(list.agentsListView));
        // A city-and-province query keeps all three entries, while a name query keeps only the
        // matching agent.
        list.searchView.setQuery("toronto, ont", true);
        Ui.idle(200);
        assertEquals(3, names(list.agentsListView).size());
    }

    @Test
    public void pickingAnotherOfficeSwitchesTheDashboard() throws Exception {
        // multi-office adds the office button to the agent list.
        StandIn.start("app_model", "multi-office");
        AgentDashboard d = office();
        header(d).findViewById(R.id.browseAgentBtn).performClick();
        AgentList list = follow(d, AgentList.class);
        Button office = list.findViewById(R.id.officeBtn);
        assertEquals("Harbour Realty Downtown", office.getText().toString());
        // Before switching, the dashboard for agent 203's list shows a single category.
        assertEquals(Arrays.asList("Movers"), rows(d));
        office.performClick();
        ListView offices = list.officeDialog.findViewById(R.id.listItems);
        clickRow(offices, "Harbour Realty North");
        assertTrue(Ui.until(() -> names(list.agentsListView).equals(Arrays.asList("Harbour Realty North"))));
        // Picking the office stores its agent, office and list ids together in prefs.
        assertEquals("204/302/505", Ui.prefs().getString("agent_id", "") + "/" + Ui.prefs().getString("agent_office_id", "") + "/" + Ui.prefs().getString("list_id", ""));
        list.findViewById(R.id.back).performClick();
        // `started` still holds the AgentList request from follow; handing the result back makes
        // the dashboard reload for the new office's list.
        handBack(d, started, list);
        assertTrue(Ui.until(() -> rows(d).equals(Arrays.asList("Mortgage")) && d.agentJson.contains("North Picks")));
    }

    // ---- the listing link and the calculator

    @Test
    public void listingOpensTheAgentsListingAndIsTracked() throws Exception {
        // Sets the agent's listing address and turns show_listing on before the dashboard loads.
        Ui.post("profile_update", "id", "201", "email", "dana@agents.example", "Listing", "www.website.example/listings", "show_listing", "1");
        AgentDashboard d = start();
        int before = shares();
        View listing = header(d).findViewById(R.id.listingBtn);
        // The calculator button stays hidden here while the listing button is shown.
        assertEquals(View.GONE, header(d).findViewById(R.id.calculatorBtn).getVisibility());
        Intent i = outside(d, listing);
        assertEquals(Intent.ACTION_VIEW + " http://www.website.example/listings", i.getAction() + " " + i.getDataString());
        assertTrue(sharesReach(before + 1));
    }

    Calculator calculator() {
        AgentDashboard d = start();
        header(d).findViewById(R.id.calculatorBtn).performClick();
        return follow(d, Calculator.class);
    }

    /**
     * The result or validation message comes back as the alert text.
     */
    static String calculate(Calculator c) {
        c.findViewById(R.id.calculateBtn).performClick();
        return Ui.alert();
    }

    @Test
    public void calculatorGivesTheMonthlyPayment() {
        Calculator c = calculator();
        Ui.type(c, R.id.amountTxt, "300000");
        Ui.type(c, R.id.rateTxt, "5");
        // The term field opens its picker on a touch down rather than on a click.
        c.findViewById(R.id.termTxt).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(c.termDialog.isShowing());
        clickRow(c.termListView, "25");
        assertFalse(c.termDialog.isShowing());
        // $1,744.81 is what 300000 at 5% over 25 years (300 monthly payments) gives when the rate
        // compounds twice a year: the monthly factor is 1.025^(1/6), and 1.025^50 ≈ 3.4371.
        // Monthly compounding would give about $1,753.77 instead.
        assertEquals("Your monthly payment is \n\n$1,744.81", calculate(c));
    }

    @Test
    public void calculatorAlertsOnAMissingOrTooLargeRateOrTerm() {
        Calculator c = calculator();
        Ui.type(c, R.id.amountTxt, "300000");
        // The rate is checked before the term, so each missing value is reported in that order.
        assertEquals("Interest rate must be positive number.", calculate(c));
        Ui.type(c, R.id.rateTxt, "6000");
        assertEquals("Interest rate is too big.", calculate(c));
        Ui.type(c, R.id.rateTxt, "5");
        assertEquals("Term must be positive number.", calculate(c));
        Ui.type(c, R.id.termTxt, "25");
        assertEquals("Your monthly payment is \n\n$1,744.81", calculate(c));
        // An empty rate and a lone "." are both rejected, not only a missing value.
        Ui.type(c, R.id.rateTxt, "");
        assertEquals("Interest rate must be positive number.", calculate(c));
        Ui.type(c, R.id.rateTxt, ".");
        assertEquals("Interest rate must be positive number.", calculate(c));
    }

    @Test
    public void calculatorWorksWhereTheDecimalSeparatorIsAComma() {
        Locale before = Locale.getDefault();
        // The default locale is switched to German and restored in finally, so later tests keep
        // the original one.
        Locale.setDefault(Locale.GERMANY);
        try {
            Calculator c = calculator();
            Ui.type(c, R.id.amountTxt, "300000");
            Ui.type(c, R.id.rateTxt, "5");
            Ui.type(c, R.id.termTxt, "25");
            // The same payment comes out with German grouping and decimal marks.
            assertEquals("Your monthly payment is \n\n$1.744,81", calculate(c));
            // Pressing calculate a second time gives the same result after the first one.
            assertEquals("Your monthly payment is \n\n$1.744,81", calculate(c));
        } finally {
            Locale.setDefault(before);
        }
    }

    // ---- add and edit a provider

    @Test
    public void addedProviderShowsOnTheDashboardAfterTheReturn() throws Exception {
        AgentDashboard d = start(DANA);
        d.findViewById(R.id.myFAB).performClick();
        EditProvider form = follow(d, EditProvider.class);
        // Copied now because later follow calls overwrite `started`, and handBack needs this exact
        // request.
        Intent request = started;
        assertEquals("Add Provider", ((TextView) form.findViewById(R.id.titleText)).getText().toString());
        Ui.type(form, R.id.company_edit, "Lee & Co Law");
        Ui.type(form, R.id.name_edit, "Min Lee");
        form.findViewById(R.id.category_edit).performClick();
        // Category is chosen in two steps, group first and then subcategory.
        Ui.pick("Home Services");
        Ui.pick("Lawyers");
        form.findViewById(R.id.country_edit).performClick();
        Ui.pick("United States");
        form.findViewById(R.id.state_edit).performClick();
        Ui.pick("New York");
        form.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(() -> "Provider saved.".equals(Ui.alert())));
        button(AlertDialog.BUTTON_POSITIVE);
        // Saving sets the refresh pref to "1" before the form is handed back.
        assertEquals("1", Ui.prefs().getString("refresh", ""));
        handBack(d, request, form);
        assertTrue(Ui.until(() -> rows(d).contains("Lawyers")));
        JSONArray all = Ui.post("view_vendor_details", "vendor_id", "201", "user_id", "201").getJSONArray("provider");
        JSONObject added = all.getJSONObject(all.length() - 1);
        // The new provider is the last one the server returns for vendor 201, with ids stored next
        // to country and state and is_user_provider set to "1".
        assertEquals("Lee & Co Law/Min Lee/Lawyers/United States/226/New York/1/1", added.getString("company") + "/" + added.getString("name") + "/"
                + added.getString("category") + "/" + added.getString("country") + "/" + added.getString("country_id") + "/"
                + added.getString("state") + "/" + added.getString("state_id") + "/" + added.getString("is_user_provider"));
    }

    @Test
    public void editedProviderShowsOnTheDashboardAfterTheReturn() throws Exception {
        AgentDashboard d = start(DANA);
        AgentProfile p = maple(d);
        // The profile's request, kept for handing the profile's own result back later.
        Intent profileRequest = started;
        // The edit icon is shown because the DANA prefs make this user the list's owner.
        assertEquals(View.VISIBLE, p.findViewById(R.id.editImage).getVisibility());
        p.findViewById(R.id.editImage).performClick();
        EditProvider form = follow(p, EditProvider.class);
        Intent request = started;
        assertEquals("Priya Shah/Mortgage", ((EditText) form.findViewById(R.id.name_edit)).getText() + "/" + ((EditText) form.findViewById(R.id.category_edit)).getText());
        Ui.type(form, R.id.company_edit, "Maple Home Loans");
        form.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(() -> "Provider saved.".equals(Ui.alert())));
        button(AlertDialog.BUTTON_POSITIVE);
        // Results go back innermost first: the form to the profile, then the profile to the
        // dashboard.
        handBack(p, request, form);
        handBack(d, profileRequest, p);
        // The profile passes on an edited extra, which the dashboard answers by showing the new
        // company name.
        assertTrue(shadowOf(p).getResultIntent().hasExtra("edited"));
        assertTrue(Ui.until(() -> rows(d).contains("Maple Home Loans")));
        JSONObject stored = Ui.post("view_provider_details", "provider_id", "601").getJSONArray("provider").getJSONObject(0);
        // The edit keeps the provider's name and subcategory 21 while changing its company.
        assertEquals("Maple Home Loans/Priya Shah/21", stored.getString("company") + "/" + stored.getString("name") + "/" + stored.getString("subcategory_id"));
    }

    // ---- reorder by drag

    static void drag(AgentDashboard d, String from, String onto) {
        // Waits until categoryid23.png exists in the app's files, then idles, before touching any
        // row.
        assertTrue(Ui.until(() -> d.getFileStreamPath("categoryid23.png").exists()));
        Ui.idle(1000);
        View source = row(d, from), target = row(d, onto);
        // A long click on the source row's topVendorSubRelative starts the drag. The move and up
        // events both land 2px below the target row's top, dropping the source onto it.
        source.findViewById(R.id.topVendorSubRelative).performLongClick();
        long t = SystemClock.uptimeMillis();
        d.providerList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, target.getY() + 2, 0));
        d.providerList.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, target.getY() + 2, 0));
        Ui.idle(1000);
    }

    @Test
    public void dragReorderIsPostedAndKeptOnReload() throws Exception {
        AgentDashboard d = start(DANA);
        drag(d, "Movers", "Mortgage");
        // Movers moves to the front, and the others keep their order behind it.
        assertEquals(Arrays.asList("Movers", "Mortgage", "Home Inspection"), rows(d));
        assertTrue(Ui.until(() -> {
            try {
                // The server's first category becomes id 23, the dragged one.
                return Ui.post("view_vendor_details", "vendor_id", "201", "user_id", "201").getJSONArray("category").getJSONObject(0).getString("id").equals("23");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }));
        // A fresh launch shows the saved order.
        assertEquals(Arrays.asList("Movers", "Mortgage", "Home Inspection"), rows(start(DANA)));
    }

    @Test
    public void dragIsOffForAViewerAndAFailedSaveIsReported() throws Exception {
        // Without prefs the user doesn't own the list, so the same drag leaves the order
        // unchanged.
        AgentDashboard viewer = start();
        drag(viewer, "Movers", "Mortgage");
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(viewer));
        AgentDashboard d = start(DANA);
        String url = Endpoints.sortProviders;
        // Points the sort endpoint at a script name the server doesn't have, and restores it in
        // finally for later tests.
        Endpoints.sortProviders = url.replace("sort_providers", "no_such_script");
        try {
            drag(d, "Movers", "Mortgage");
            assertTrue(Ui.until(() -> "The order of your connections hasn't been saved, please try again.".equals(Ui.alert())));
        } finally {
            Endpoints.sortProviders = url;
        }
    }

    // ---- share the list, list settings

    @Test
    public void shareAndSettingsOpenWithTheListsExtras() {
        AgentDashboard d = start(DANA);
        d.findViewById(R.id.shareBtn).performClick();
        Intent share = next(d, ShareList.class);
        // The share screen receives the list id and name, owner and business flags, and both SMS
        // texts as string extras.
        assertEquals("501/Dana's Trusted Pros/1/1/Try Real Results/Get my list on Real Results", share.getStringExtra("list_id") + "/" + share.getStringExtra("list_name") + "/"
                + share.getStringExtra("owner") + "/" + share.getStringExtra("business") + "/" + share.getStringExtra("share_app_sms") + "/" + share.getStringExtra("promote_app_sms"));
        d.findViewById(R.id.settingBtn).performClick();
        ListSettings settings = follow(d, ListSettings.class);
        Intent request = started;
        assertEquals("501/DANA/$50 gift card/1/701", request.getStringExtra("list_id") + "/" + request.getStringExtra("invite_code") + "/"
                + request.getStringExtra("reward") + "/" + request.getStringExtra("show_calculator") + "/" + request.getStringExtra("user_business_list_id"));
        // A deleted result from settings makes the dashboard finish and pass the deleted extra on
        // to its own caller.
        shadowOf(d).receiveResult(request, Activity.RESULT_OK, new Intent().putExtra("deleted", "1"));
        assertTrue(d.isFinishing());
        assertTrue(shadowOf(d).getResultIntent().hasExtra("deleted"));
    }

    // ---- the office dashboard

    @Test
    public void officeDashboardSearchesAgentsAndOpensTheChosenOnesTabs() throws Exception {
        // is_office makes splash route to OfficeDashboard instead of the tabs.
        StandIn.start("is_office", "1");
        Intent i = splash();
        assertEquals(OfficeDashboard.class.getName(), i.getComponent().getClassName());
        OfficeDashboard o = Ui.open(OfficeDashboard.class, i);
        Ui.type(o, R.id.agentName, "nobody");
        o.findViewById(R.id.searchbutton).performClick();
        // A search with no match shows noAgentText.
        assertTrue(Ui.until(() -> o.findViewById(R.id.noAgentText).getVisibility() == View.VISIBLE));
        ListView agents = o.findViewById(R.id.listAgent);
        Ui.type(o, R.id.agentName, "lee");
        o.findViewById(R.id.searchbutton).performClick();
        clickRow(agents, "Lee Park");
        // An inactive agent can't be chosen; an alert names them instead.
        assertEquals("No longer active: Lee Park.", Ui.alert());
        button(AlertDialog.BUTTON_POSITIVE);
        Ui.type(o, R.id.agentName, "omar");
        o.findViewById(R.id.searchbutton).performClick();
        assertTrue(Ui.until(() -> agents.getAdapter() != null && agents.getAdapter().getCount() == 1));
        clickRow(agents, "Omar Reyes");
        assertEquals("Would you like to set Omar Reyes as your Real Estate?", Ui.alert());
        button(AlertDialog.BUTTON_POSITIVE);
        Intent tabs = Ui.nextStarted();
        assertEquals(tabActivity.class.getName(), tabs.getComponent().getClassName());
        // Choosing an agent stores the agent, the list and agent_dashboard as the screen.
        assertEquals("202/502/agent_dashboard", Ui.prefs().getString("agent_id", "") + "/" + Ui.prefs().getString("list_id", "") + "/" + Ui.prefs().getString("screen", ""));
        tabActivity t = Ui.open(tabActivity.class, tabs);
        Ui.idle(2000);
        // The tabs opened from that Intent show the chosen agent's list title.
        assertTrue(Ui.texts(t.getLocalActivityManager().getCurrentActivity()).contains("Omar's Home Team"));
    }

    @Test
    public void officePickWithClientLoginAddsTheAgent() throws Exception {
        // Both settings together: an office start where choosing also records the agent for the
        // CASEY user.
        StandIn.start("is_office", "1", "client_login_require", "1");
        OfficeDashboard o = Ui.open(OfficeDashboard.class, splash(CASEY));
        o.findViewById(R.id.browseOffice).performClick();
        assertTrue(Ui.until(() -> o.officeDialog.isShowing()));
        // Picking an office from the dialog chooses its agent directly, with no confirmation.
        clickRow(o.officeList, "Harbour Realty North");
        assertTrue(Ui.until(() -> {
            Intent i = Ui.nextStarted();
            return i != null && i.getComponent().getClassName().equals(tabActivity.class.getName());
        }));
        assertEquals("204", Ui.prefs().getString("agent_id", ""));
        // The server records list 505 among user 401's past preferred agents.
        assertTrue(Ui.post("view_past_preferred_agents", "user_id", "401").toString().contains("\"list_id\":\"505\""));
    }
}
