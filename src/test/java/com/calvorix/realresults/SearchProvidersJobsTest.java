/*
 * Robolectric tests that drive the Search and Discount tabs, the Providers list, and its
 * EditProvider and SortProviders screens through real activities. Before each test the backend is
 * restarted and the cached ResultsDatabase is dropped. The helpers carry each flow: they type into
 * the SearchView, build and click adapter rows, work the office picker dialog, and press
 * EditProvider buttons. They then hand EditProvider's result back to Providers with receiveResult
 * and send raw touch events for drags. State passes between screens through shared preferences
 * such as list_id, agent_id and user_id, so most tests run the splash first. Ui.idle pauses let
 * background loads and filters finish before rows are read.
 */
package com.calvorix.realresults;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import com.calvorix.SallyMcGarr.R;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Search and Discount tabs, Providers (with EditProvider) and SortProviders against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SearchProvidersJobsTest {
    /**
     * The first row that the Search and Discount lists show above matches for the default list
     * 501. The office test sees a different first row, and lists with no matches have no header at
     * all.
     */
    static final String HEADER = "Dana's Trusted Pros";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Clears ResultsDatabase's static singleton by reflection, so each test opens a fresh
        // database instead of reusing cached data from an earlier test in the same JVM.
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
    }

    /** Runs the launcher's splash, opens the tabs it starts and shows tab i (1 Search, 2 Discount). */
    private Activity tab(int i) {
        // Ui.splash() yields the intent the splash would start, so the tab host opens exactly as
        // it does at launch.
        tabActivity tabs = Ui.open(tabActivity.class, Ui.splash());
        Ui.idle(3000);
        tabs.getTabHost().setCurrentTab(i);
        Ui.idle(3000);
        // The tabs are hosted through the LocalActivityManager, so the visible tab's activity is
        // read from there rather than from the tab host itself.
        return tabs.getLocalActivityManager().getCurrentActivity();
    }

    /** Runs the splash and stores the list the dashboard shows, as AgentDashboard does. */
    private void dashboardPrefs() {
        Ui.splash();
        // 501 is the list whose discounts and providers the default Search and Discount
        // expectations are written against.
        Ui.prefs().edit().putString("list_id", "501").commit();
    }

    /** Runs the splash with app 141's settings changed, then stores a signed-in user as UserLogin does. */
    private void signedIn(String userId, String type, String typeId, String... app) throws Exception {
        // Restarts the backend with the given key/value pairs applied to app 141's settings,
        // before the splash reads them. For example, "is_office", "1" makes the user an office
        // agent with an office picker.
        StandIn.start(app);
        Ui.splash();
        // Writes only the keys the screens read for the current user. account_type_id 8 or 10
        // picks the account kind that the tests' expectations rely on.
        Ui.prefs().edit().putString("user_id", userId).putString("user_email", "old@mail.example").putString("account_type", type).putString("account_type_id", typeId).commit();
    }

    /** Providers, opened from its Menu row. */
    private static Providers providers() {
        // Ui.menuRow returns the intent that tapping the named Menu row starts, so Providers
        // receives the same extras as in the app.
        return Ui.open(Providers.class, Ui.menuRow("Manage Service Providers"));
    }

    /** The dashboard on the next launch, its Mortgage row tapped: the rows it shows, and the provider it opened, if any. */
    private static String nextLaunch() {
        // The dashboard is the tab host's current child, so it is cast from the
        // LocalActivityManager rather than opened directly.
        AgentDashboard d = (AgentDashboard) Ui.open(tabActivity.class, Ui.splash()).getLocalActivityManager().getCurrentActivity();
        Ui.idle(2000);
        while (Ui.nextStarted() != null) ;
        DashboardJobsTest.click(d, "Mortgage");
        Intent opened = Ui.nextStarted();
        // The result is the dashboard rows' toString followed, when a provider opened, by a space
        // and that intent's company extra. The hide test compares this whole string.
        return DashboardJobsTest.rows(d) + (opened == null ? "" : " " + opened.getStringExtra("company"));
    }

    private static void offline() {
        // Resets the shadow dialogs so that Ui.alert() afterwards reports only alerts raised after
        // the network is cut.
        ShadowAlertDialog.reset();
        // A null active network makes the app's connectivity check see no connection, forcing the
        // cached path.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Each row the list's adapter gives, its visible texts joined with " / ". */
    private static List<String> rows(View list) {
        ListView l = (ListView) list;
        List<String> out = new ArrayList<>();
        // A missing adapter gives an empty list, which is how lists that never loaded compare
        // equal to Arrays.asList().
        for (int i = 0; l.getAdapter() != null && i < l.getAdapter().getCount(); i++)
            out.add(String.join(" / ", Ui.texts(l.getAdapter().getView(i, null, l))));
        return out;
    }

    private static List<String> rows(Activity a, int id) {
        return rows(a.findViewById(id));
    }

    private static void tap(View list, int row) {
        ListView l = (ListView) list;
        // Clicks a view built by the adapter rather than a laid-out child, so rows off screen can
        // be tapped. Any click listener set in getView fires.
        l.getAdapter().getView(row, null, l).performClick();
        Ui.idle(1000);
    }

    private static List<String> type(Activity a, String q) {
        ((SearchView) a.findViewById(R.id.searchView)).setQuery(q, false);
        Ui.idle(300);
        return rows(a, R.id.listDiscounts);
    }

    /** Taps the office button and then the picker's row (1 is the first office). */
    private static void pickOffice(Activity a, int row) {
        a.findViewById(R.id.officeBtn).performClick();
        Ui.idle(300);
        // The picker is the latest dialog shown. The 3000 ms idle afterwards gives the chosen
        // office's agent, list and rows time to load.
        tap(ShadowDialog.getLatestDialog().findViewById(R.id.listItems), row);
        Ui.idle(3000);
    }

    /** Opens Providers' row in EditProvider, presses the action button it shows as label, and hands the result back. */
    private static void act(Providers p, int row, int button, String label) {
        tap(p.findViewById(R.id.listProviders), row);
        Intent edit = Ui.nextStarted();
        // EditProvider is opened with a copy, so the original request intent can be given back to
        // Providers' receiveResult unchanged.
        EditProvider e = Ui.open(EditProvider.class, new Intent(edit));
        // Checking the label first proves which state the button toggles from. For example, Hide
        // must read "Show" once the provider is hidden.
        assertEquals(label, ((Button) e.findViewById(button)).getText().toString());
        press(p, edit, e, button);
    }

    /** Presses a button of EditProvider (confirming a delete), answers its alert and hands the result back to Providers. */
    private static void press(Providers p, Intent edit, EditProvider e, int button) {
        e.findViewById(button).performClick();
        Ui.idle(2000);
        // Delete asks for confirmation in its own alert first. Only after that confirmation is
        // accepted does the result alert appear.
        if (button == R.id.deleteBtn) {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            Ui.idle(2000);
        }
        // The positive button of the last alert is what finishes EditProvider, which the
        // isFinishing check below confirms.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(300);
        assertTrue(e.isFinishing());
        // Delivers EditProvider's result code and data to Providers as the framework would, which
        // triggers the reload the tests then read.
        shadowOf(p).receiveResult(edit, shadowOf(e).getResultCode(), shadowOf(e).getResultIntent());
        Ui.idle(3000);
    }

    /** The resource a Providers row's show/hide icon was drawn from. */
    private static int icon(Providers p, int row) {
        ListView l = p.findViewById(R.id.listProviders);
        // getCreatedFromResId gives the resource the row's drawable was inflated from, so it can
        // be compared with R.mipmap.show, R.mipmap.hide or the lock icon.
        return shadowOf(((ImageView) l.getAdapter().getView(row, null, l).findViewById(R.id.rightImage)).getDrawable()).getCreatedFromResId();
    }

    /** Presses the drag handle of row from, moves to row to and lets go. */
    private static void drag(ListView l, int from, int to) {
        // getChildAt counts laid-out children, so from and to are positions among visible rows,
        // not adapter positions.
        View h = l.getChildAt(from).findViewById(R.id.handle);
        Rect r = new Rect();
        h.getDrawingRect(r);
        // Converts the handle's drawing rect into the list's coordinates, because the touch events
        // are dispatched to the ListView.
        l.offsetDescendantRectToMyCoords(h, r);
        // One pixel below the target row's top puts the pointer inside that row, so the drop lands
        // on it.
        int y = l.getChildAt(to).getTop() + 1;
        // Down, move and up carry event times 0, 10 and 20, so the gesture reads as one ordered
        // press-drag-release at the handle's centre.
        l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, r.centerX(), y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, r.centerX(), y, 0));
        Ui.idle(300);
    }

    @Test
    public void searchTabFindsProvidersByNameCategoryOrPlaceAndOpensProfile() {
        // Tab 1 is Search. The queries below match on a contact name, a category prefix and a
        // city.
        Activity s = tab(1);
        assertEquals(Arrays.asList(HEADER, "Maple Mortgage"), type(s, "priya"));
        assertEquals(Arrays.asList(HEADER, "Clear View Inspections"), type(s, "home insp"));
        assertEquals(Arrays.asList(HEADER, "Maple Mortgage", "North Bank Mortgages", "Clear View Inspections", "Swift Movers"), type(s, "toronto"));
        // A query with no matches yields no rows at all, not even the header, and hides the
        // instruction text.
        assertEquals(Arrays.asList(), type(s, "zzz"));
        assertEquals(View.GONE, s.findViewById(R.id.instructionText).getVisibility());
        // A one-letter query returns no rows and brings the instruction text back.
        assertEquals(Arrays.asList(), type(s, "m"));
        assertEquals(View.VISIBLE, s.findViewById(R.id.instructionText).getVisibility());
        type(s, "mov");
        // Row 1 is the first match under the header. Opening its profile must leave the signed-in
        // agent 201 and list 501 in preferences unchanged.
        tap(s.findViewById(R.id.listDiscounts), 1);
        Intent p = Ui.nextStarted();
        assertEquals(AgentProfile.class.getName(), p.getComponent().getClassName());
        assertEquals("603", p.getStringExtra("id"));
        assertEquals("201", Ui.prefs().getString("agent_id", ""));
        assertEquals("501", Ui.prefs().getString("list_id", ""));
    }

    @Test
    public void searchFillsAnEmptyCacheThroughVendorDetails() {
        // SearchActivity is opened directly with no tab having loaded data, so results can only
        // come from what this screen fetches itself.
        dashboardPrefs();
        Activity s = Ui.open(SearchActivity.class, null);
        Ui.idle(3000);
        assertEquals(Arrays.asList(HEADER, "Swift Movers"), type(s, "swift"));
    }

    @Test
    public void searchOfficeAgentSearchesTheChosenOffice() throws Exception {
        // The office agent starts on its own office. Picking row 2 switches to list 505, whose
        // first row differs from HEADER.
        signedIn("206", "agent", "10", "is_office", "1");
        Activity s = Ui.open(SearchActivity.class, null);
        Ui.idle(3000);
        pickOffice(s, 2);
        assertEquals("505", Ui.prefs().getString("list_id", ""));
        assertEquals(Arrays.asList("North Picks", "Lakeside Lending"), type(s, "lending"));
    }

    @Test
    public void discountTabShowsListDiscountsFiltersAndOpensProfile() {
        Activity d = tab(2);
        // The rows are the header, a section row, then each discount shown as provider and
        // discount title.
        assertEquals(Arrays.asList(HEADER, "Client rate", "Swift Movers / Moving day"), rows(d, R.id.listDiscounts));
        assertEquals(Arrays.asList(HEADER, "Swift Movers / Moving day"), type(d, "swift"));
        tap(d.findViewById(R.id.listDiscounts), 1);
        Intent p = Ui.nextStarted();
        assertEquals(AgentProfile.class.getName(), p.getComponent().getClassName());
        assertEquals("603", p.getStringExtra("id"));
    }

    @Test
    public void discountsAreCachedAndShownOffline() {
        dashboardPrefs();
        // The first open, while online, fills the discount cache that the offline open below
        // reads.
        Ui.open(DiscountList.class, null);
        Ui.idle(3000);
        offline();
        Activity d = Ui.open(DiscountList.class, null);
        Ui.idle(2000);
        List<String> rows = rows(d, R.id.listDiscounts);
        // Two rows: the header and the one cached discount. No alert is raised while offline.
        assertEquals(2, rows.size());
        assertEquals("Swift Movers / Moving day", rows.get(1));
        assertNull(Ui.alert());
    }

    @Test
    public void discountTabAlertsWhenTheListIsGone() {
        Ui.splash();
        // 999 is a list id the backend does not know, so the discount request fails.
        Ui.prefs().edit().putString("list_id", "999").commit();
        Activity d = Ui.open(DiscountList.class, null);
        Ui.idle(3000);
        assertEquals("Can't get discounts data", Ui.alert());
        assertEquals(Arrays.asList(), rows(d, R.id.listDiscounts));
    }

    @Test
    public void discountOfficePickerShowsTheChosenOfficesDiscounts() throws Exception {
        signedIn("206", "agent", "10", "is_office", "1");
        Activity d = Ui.open(DiscountList.class, null);
        Ui.idle(3000);
        pickOffice(d, 2);
        // Choosing office row 2 switches both the agent and the list in preferences, and the rows
        // then show only that list's discount.
        assertEquals("204", Ui.prefs().getString("agent_id", ""));
        assertEquals("505", Ui.prefs().getString("list_id", ""));
        assertEquals(Arrays.asList("Lakeside Lending / Appraisal"), rows(d, R.id.listDiscounts));
    }

    @Test
    public void providersListsUserProvidersAndReloadsAfterAnEdit() throws Exception {
        signedIn("201", "agent", "8");
        Providers p = providers();
        Ui.idle(3000);
        // Categories load collapsed. Tapping a category row expands its providers beneath it.
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(p, R.id.listProviders));
        tap(p.findViewById(R.id.listProviders), 0);
        assertEquals(Arrays.asList("Mortgage", "Maple Mortgage", "North Bank Mortgages", "Home Inspection", "Movers"), rows(p, R.id.listProviders));
        tap(p.findViewById(R.id.listProviders), 1);
        Intent edit = Ui.nextStarted();
        // Row 1 after expanding is the first mortgage provider, whose id 601 is passed to
        // EditProvider.
        assertEquals("601", edit.getStringExtra("id"));
        EditProvider e = Ui.open(EditProvider.class, new Intent(edit));
        Ui.type(e, R.id.company_edit, "Maple Home Loans");
        press(p, edit, e, R.id.saveBtn);
        assertEquals(Arrays.asList("Mortgage", "Maple Home Loans", "North Bank Mortgages", "Home Inspection", "Movers"), rows(p, R.id.listProviders));
        // Five laid-out children show that the list was rebuilt with the renamed row, not only
        // that the adapter changed.
        assertEquals(5, ((ListView) p.findViewById(R.id.listProviders)).getChildCount());
        JSONObject stored = Ui.post("view_provider_details", "provider_id", "601").getJSONArray("provider").getJSONObject(0);
        // Reads the saved record back from the backend to check that editing the company left
        // location, subcategory and name as they were.
        assertEquals("43.6465/-79.379/21/Priya Shah", stored.getString("latitude") + "/" + stored.getString("longitude") + "/"
                + stored.getString("subcategory_id") + "/" + stored.getString("name"));
    }

    @Test
    @Config(qualifiers = "w400dp-h1600dp")
    public void aProviderIsHiddenShownOrDeletedFromItsEditScreen() throws Exception {
        signedIn("201", "agent", "8");
        // Adds a provider in category 22 so there is an extra row to delete at the end.
        Ui.post("update_add_provider", "vendor_id", "201", "fullname", "Kim Park", "company", "Park Painting", "category_id", "22");
        Providers p = providers();
        Ui.idle(3000);
        tap(p.findViewById(R.id.listProviders), 0);
        assertEquals(Arrays.asList("Mortgage", "Maple Mortgage", "North Bank Mortgages", "Home Inspection", "Movers"), rows(p, R.id.listProviders));
        assertEquals(R.mipmap.show, icon(p, 1));
        act(p, 1, R.id.hideBtn, "Hide");
        assertEquals(R.mipmap.hide, icon(p, 1));
        // After hiding, the next launch's dashboard still lists the category, but tapping Mortgage
        // opens the remaining visible provider.
        assertEquals("[Mortgage, Home Inspection, Movers] North Bank Mortgages", nextLaunch());
        p.findViewById(R.id.add_btn).performClick();
        SortProviders s = Ui.open(SortProviders.class, new Intent(Ui.nextStarted()));
        Ui.idle(500);
        ((ListView) s.findViewById(R.id.listProviders)).getChildAt(0).findViewById(R.id.clickRelative).performClick();
        Ui.idle(300);
        // SortProviders marks the hidden provider with "(Hidden)" rather than leaving it out.
        assertEquals(Arrays.asList("Mortgage", "Maple Mortgage (Hidden)", "North Bank Mortgages", "Home Inspection", "Movers"), rows(s, R.id.listProviders));
        act(p, 1, R.id.hideBtn, "Show");
        assertEquals(R.mipmap.show, icon(p, 1));
        assertEquals("[Mortgage, Maple Mortgage, North Bank Mortgages, Home Inspection, Movers]", nextLaunch());
        // Expands the category at row 3, which places the added provider at row 5.
        tap(p.findViewById(R.id.listProviders), 3);
        assertEquals("Park Painting", rows(p, R.id.listProviders).get(5));
        act(p, 5, R.id.deleteBtn, "Delete");
        assertFalse(rows(p, R.id.listProviders).contains("Park Painting"));
    }

    @Test
    public void anOfficeAgentLocksAProviderWhoseIconStaysAsDrawn() throws Exception {
        signedIn("206", "agent", "10", "is_office", "1");
        Providers p = providers();
        Ui.idle(3000);
        tap(p.findViewById(R.id.listProviders), 0);
        // This office agent sees one category. Once it is expanded, its single provider is row 1.
        assertEquals(Arrays.asList("Movers", "City Movers"), rows(p, R.id.listProviders));
        act(p, 1, R.id.lockBtn, "Lock");
        assertEquals(android.R.drawable.ic_lock_lock, icon(p, 1));
        // The lock is stored on the backend for vendor 203, the office's provider owner, so the
        // check posts as that vendor.
        assertTrue(Ui.post("user_providers", "vendor_id", "203").toString().contains("\"lock\":\"1\""));
        tap(p.findViewById(R.id.listProviders), 1);
        EditProvider e = Ui.open(EditProvider.class, new Intent(Ui.nextStarted()));
        // A locked provider's EditProvider hides the Hide button and offers Unlock instead.
        assertEquals(View.GONE, e.findViewById(R.id.hideBtn).getVisibility());
        assertEquals("Unlock", ((Button) e.findViewById(R.id.lockBtn)).getText().toString());
    }

    @Test
    public void providersShowsTheUsersCachedProvidersOffline() throws Exception {
        signedIn("202", "agent", "8");
        // The first, online open caches user 202's providers, which the offline open below must
        // show.
        providers();
        Ui.idle(3000);
        offline();
        Providers p = providers();
        Ui.idle(1000);
        assertEquals(Arrays.asList("Lawyers"), rows(p, R.id.listProviders));
        assertNull(Ui.alert());
    }

    @Test
    public void providersOfficeAgentChoosesAnOffice() throws Exception {
        signedIn("206", "agent", "10", "is_office", "1");
        Providers p = providers();
        Ui.idle(3000);
        // The office's name appears on screen, and the list shows that office's categories.
        assertTrue(Ui.texts(p).contains("Harbour Realty Downtown"));
        assertEquals(Arrays.asList("Movers"), rows(p, R.id.listProviders));
        pickOffice(p, 2);
        assertTrue(Ui.texts(p).contains("Harbour Realty North"));
        assertEquals(Arrays.asList("Mortgage"), rows(p, R.id.listProviders));
        assertEquals("204", Ui.prefs().getString("agent_id", ""));
        assertEquals("302", Ui.prefs().getString("agent_office_id", ""));
        assertEquals("505", Ui.prefs().getString("list_id", ""));
        // The chosen office's list id is also written to the cached offices of app 141, at index 1
        // for the second office.
        ArrayList<HashMap<String, String>> saved = ResultsDatabase.getInstance().fetchOffices("141");
        assertEquals("505", saved.get(1).get("list_id"));
    }

    @Test
    public void sortProvidersSavesTheDraggedOrderAndItHoldsAfterReload() throws Exception {
        signedIn("201", "agent", "8");
        Providers p = providers();
        Ui.idle(3000);
        assertEquals(Arrays.asList("Mortgage", "Home Inspection", "Movers"), rows(p, R.id.listProviders));
        p.findViewById(R.id.add_btn).performClick();
        Intent sortIntent = Ui.nextStarted();
        SortProviders s = Ui.open(SortProviders.class, new Intent(sortIntent));
        Ui.idle(500);
        ListView l = s.findViewById(R.id.listProviders);
        // Moving child 2 to child 0 reorders whole categories. With three collapsed categories,
        // Movers becomes first.
        drag(l, 2, 0);
        assertEquals(Arrays.asList("Movers", "Mortgage", "Home Inspection"), rows(l));
        // Expands the category now at child 1 (Mortgage), so its two providers follow it at
        // children 2 and 3.
        l.getChildAt(1).findViewById(R.id.clickRelative).performClick();
        Ui.idle(300);
        // Dragging child 3 onto child 2 swaps the two providers within their own category.
        drag(l, 3, 2);
        assertEquals(Arrays.asList("Movers", "Mortgage", "North Bank Mortgages", "Maple Mortgage", "Home Inspection"), rows(l));
        s.findViewById(R.id.Save).performClick();
        Ui.idle(2000);
        assertEquals("Order saved.", Ui.alert());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(300);
        assertTrue(s.isFinishing());
        // Providers receives RESULT_OK and reloads with categories collapsed, but in the saved
        // order.
        shadowOf(p).receiveResult(sortIntent, Activity.RESULT_OK, new Intent());
        Ui.idle(3000);
        assertEquals(Arrays.asList("Movers", "Mortgage", "Home Inspection"), rows(p, R.id.listProviders));
        Providers again = providers();
        Ui.idle(3000);
        // A fresh Providers opened after the save expands Mortgage at row 1 to prove the provider
        // order also persisted.
        tap(again.findViewById(R.id.listProviders), 1);
        assertEquals(Arrays.asList("Movers", "Mortgage", "North Bank Mortgages", "Maple Mortgage", "Home Inspection"), rows(again, R.id.listProviders));
    }

    @Test
    public void sortProvidersIgnoresDropsOutsideTheProvidersCategory() throws Exception {
        signedIn("201", "agent", "8");
        Providers p = providers();
        Ui.idle(3000);
        p.findViewById(R.id.add_btn).performClick();
        SortProviders s = Ui.open(SortProviders.class, new Intent(Ui.nextStarted()));
        Ui.idle(500);
        ListView l = s.findViewById(R.id.listProviders);
        // Expands child 0 (Mortgage, adding two rows), then child 3, the next category, so both
        // categories show their providers.
        l.getChildAt(0).findViewById(R.id.clickRelative).performClick();
        Ui.idle(300);
        l.getChildAt(3).findViewById(R.id.clickRelative).performClick();
        Ui.idle(300);
        List<String> before = Arrays.asList("Mortgage", "Maple Mortgage", "North Bank Mortgages", "Home Inspection", "Clear View Inspections", "Movers");
        assertEquals(before, rows(l));
        // Dropping a mortgage provider onto a row of another category must leave the order
        // unchanged.
        drag(l, 2, 4);
        assertEquals(before, rows(l));
        // Also dropping the first mortgage provider outside its category, farther down.
        drag(l, 1, 5);
        assertEquals(before, rows(l));
    }
}
