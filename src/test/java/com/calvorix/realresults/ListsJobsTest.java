/*
 * Robolectric tests that drive the app's list screens by clicks, typed text and fed-back activity
 * results, then check both the views and what the server behind the Endpoints URLs reports. Every
 * test begins with signIn, or with start alone for sign-up, which fixes the account and the
 * settings pairs for that run. Navigation helpers chain from lists to dashboard, then to settings
 * or share, then to members. A screen that an activity starts is not run by itself: the test takes
 * its intent with started or Ui.nextStarted and opens it explicitly. Shared static state is
 * handled in two ways: the database singleton is cleared before each test, and any Endpoints URL a
 * test breaks is restored in a finally block.
 */
package com.calvorix.realresults;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.calvorix.SallyMcGarr.R;
import com.norlator.DragListView.DragListView;
import com.norlator.config.Endpoints;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import javax.net.ssl.HttpsURLConnection;
import lecho.lib.hellocharts.view.LineChartView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * The list jobs: the Lists tab, creating, adding, settings, deleting, members, sharing, invites, statistics.
 * Native graphics: pictures are real PNGs, and a row may read one while its download is still writing it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ListsJobsTest {
    static final String CASEY = "casey@clients.example", DANA = "dana@agents.example";
    /**
     * Settings key passed to start, always followed by its value "1", as the first pair of the
     * varargs.
     */
    static final String LIST_MODE = "is_clientlinkt_app";

    /** The database singleton outlives a test: each test starts with its own app's database. */
    @Before
    public void freshDatabase() throws Exception {
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
    }

    /** Lets the tasks a test started finish in its own looper. */
    @After
    public void settle() {
        Ui.idle(500);
    }

    // ---- Lists tab

    @Test
    public void listsTabShowsTheUsersListsWithPictures() throws Exception {
        // The returned intent is the one the splash routes to after login, and it opens the tab
        // host.
        Intent start = signIn(CASEY, LIST_MODE, "1");
        tabActivity tabs = Ui.open(tabActivity.class, start);
        // The Lists screen is not opened on its own here; it is the child activity the tab host is
        // currently showing.
        Lists l = (Lists) tabs.getLocalActivityManager().getCurrentActivity();
        // Rows only appear once the lists request returns, so the count is checked before the
        // order is compared.
        assertTrue(Ui.until(() -> names(l).size() == 2));
        assertEquals(List.of("Dana's Trusted Pros", "Casey's Favourites"), names(l));
        assertTrue(Ui.until(() -> image(l, 0) instanceof BitmapDrawable));
        // The first row's picture is written into the app's private files under the list id (501)
        // while the row shows it.
        assertTrue(l.getFileStreamPath("list_id501.png").exists());
        // The same two lists must also be stored locally under user 401, which the offline test
        // depends on.
        assertEquals(2, ResultsDatabase.getInstance().getLists("401").size());
        l.findViewById(R.id.myFAB).performClick();
        assertEquals(AddList.class.getName(), Ui.nextStarted().getComponent().getClassName());
        l.findViewById(R.id.pending).performClick();
        assertEquals(PendingInvites.class.getName(), Ui.nextStarted().getComponent().getClassName());
    }

    /**
     * Runs Lists offline twice: first with nothing cached, where only the connectivity alert
     * appears, then after one online load, where the rows come from the cache with no alert.
     */
    @Test
    public void listsShowFromCacheOfflineAndAlertWhenNothingIsCached() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        // The current network is saved so it can be restored after the first offline run; setting
        // it to null makes the device report no connection.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo net = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        Lists empty = Ui.open(Lists.class, null);
        assertTrue(alerts(0).contains("Please check your internet connection."));
        assertEquals(0, names(empty).size());
        shadowOf(cm).setActiveNetworkInfo(net);
        // Loading once while online is what fills the local store that the second offline run
        // reads.
        lists();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Counting the dialogs shown so far lets alerts(shown) look only at dialogs raised by the
        // second Lists screen.
        int shown = ShadowDialog.getShownDialogs().size();
        Lists cached = Ui.open(Lists.class, null);
        Ui.idle(500);
        assertEquals(List.of("Dana's Trusted Pros", "Casey's Favourites"), names(cached));
        assertFalse(alerts(shown).contains("Please check your internet connection."));
    }

    /**
     * A drag that drops the first row below the second must swap both the order stored on the
     * server and the order of the rows on screen.
     */
    @Test
    public void draggingARowSavesTheNewOrder() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        Lists l = lists();
        drag(l);
        assertTrue(Ui.until(() -> listNames("401").equals(List.of("Casey's Favourites", "Dana's Trusted Pros"))));
        // The progress dialog must close before the on-screen order is read.
        assertTrue(Ui.until(() -> !l.progressDialog.isShowing()));
        assertEquals(List.of("Casey's Favourites", "Dana's Trusted Pros"), names(l));
    }

    /**
     * When the sort request fails, the user sees the retry message and the server keeps the old
     * order.
     */
    @Test
    public void aReorderTheServerRefusesIsReported() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        Lists l = lists();
        String url = Endpoints.sortLists;
        // Renaming the script part of the URL makes the sort request fail. The field is static and
        // shared by every test, so it is restored in finally even if the assertion throws.
        Endpoints.sortLists = url.replace("sort_lists", "no_such_script");
        try {
            drag(l);
            assertTrue(Ui.until(() -> "The order of your lists hasn't been saved, please try again.".equals(Ui.alert())));
        } finally {
            Endpoints.sortLists = url;
        }
        // After the failed save, the server still lists the two lists in their original order.
        assertEquals(List.of("Dana's Trusted Pros", "Casey's Favourites"), listNames("401"));
    }

    /**
     * Tapping a row stores that list's id and its owner's user id in prefs before the dashboard
     * starts.
     */
    @Test
    public void tappingAListOpensItsDashboard() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        Lists l = lists();
        rowOf(l, "Casey's Favourites").performClick();
        assertEquals(AgentDashboard.class.getName(), Ui.nextStarted().getComponent().getClassName());
        // List 504 belongs to user 401, which is why both ids are checked together.
        assertEquals("504", Ui.prefs().getString("list_id", ""));
        assertEquals("401", Ui.prefs().getString("agent_id", ""));
    }

    /**
     * An account with no extra settings, whose lists fill its quota: the splash routes it to the
     * list dashboard and both add buttons are hidden.
     */
    @Test
    public void aFullQuotaHidesTheAddButton() throws Exception {
        Intent start = signIn("jordan@clients.example");
        // The "screen" pref holds the splash's routing decision, and signIn waits for it to be
        // non-empty.
        assertEquals("list_dashboard", Ui.prefs().getString("screen", ""));
        tabActivity tabs = Ui.open(tabActivity.class, start);
        Lists l = (Lists) tabs.getLocalActivityManager().getCurrentActivity();
        assertTrue(Ui.until(() -> names(l).equals(List.of("Jordan's Family"))));
        // Visibility is checked once the account data has arrived, because before that the buttons
        // may still be showing.
        assertTrue(Ui.until(() -> l.findViewById(R.id.myFAB).getVisibility() == View.GONE
                && l.findViewById(R.id.pending).getVisibility() == View.GONE));
    }

    // ---- create, edit

    @Test
    public void anAgentCreatesAPublicListWithInviteCodeAndReward() throws Exception {
        // An agent creates a public list with referrals through AddList and CreateList. The server
        // must then hold every field, and the created result must finish AddList.
        signIn(DANA, LIST_MODE, "1");
        AddList add = Ui.open(AddList.class, null);
        // AddList fetches the account's show_refer flag; CreateList reads it to preset the
        // referral check.
        assertTrue(Ui.until(() -> Ui.prefs().getString("show_refer", "").equals("1")));
        row(lv(add, R.id.listOptions), "Create New List").performClick();
        // The CreateList intent is kept so that its result can be fed back to AddList under the
        // same request.
        Intent ci = started(CreateList.class);
        CreateList c = Ui.open(CreateList.class, ci);
        // With referrals already on, the reward field is shown. The invite code field stays hidden
        // until the list is made public.
        assertTrue(c.referralCheck.isChecked());
        assertEquals(View.VISIBLE, c.rewardEdit.getVisibility());
        assertEquals(View.GONE, c.inviteCodeEdit.getVisibility());
        c.publicCheck.performClick();
        assertEquals(View.VISIBLE, c.inviteCodeEdit.getVisibility());
        Ui.type(c, R.id.list_name_edit, "Dana's Movers");
        Ui.type(c, R.id.list_description_edit, "Moving day");
        Ui.type(c, R.id.invite_code_edit, "MOVE");
        Ui.type(c, R.id.reward_edit, "$20 card");
        c.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(c::isFinishing));
        assertEquals("1", shadowOf(c).getResultIntent().getStringExtra("added"));
        // listIds and listNames come from separate queries of the same reply shape, so the name's
        // position in one gives the id in the other.
        String id = listIds("201").get(listNames("201").indexOf("Dana's Movers"));
        JSONObject v = vendor("201", id);
        // Five fields are joined with "|" so one assertion covers them: business_list 1 comes from
        // the public check and show_refer 1 from the referral check.
        assertEquals("MOVE|$20 card|1|1|Moving day", v.getString("invite_code") + "|" + v.getString("reward") + "|"
                + v.getString("business_list") + "|" + v.getString("show_refer") + "|" + v.getString("list_description"));
        // The "added" result handed back to AddList is what makes it finish as well.
        shadowOf(add).receiveResult(ci, Activity.RESULT_OK, shadowOf(c).getResultIntent());
        assertTrue(add.isFinishing());
    }

    /**
     * A blank name is refused before any request is sent. A code that another list already uses is
     * refused by the server, and then no list is created.
     */
    @Test
    public void createListRefusesABlankNameAndATakenCode() throws Exception {
        signIn(DANA, LIST_MODE, "1");
        CreateList c = Ui.open(CreateList.class, null);
        c.findViewById(R.id.saveBtn).performClick();
        // This alert is compared at once, with no polling, because the blank-name check needs no
        // server reply.
        assertEquals("Please enter List Name.", Ui.alert());
        Ui.type(c, R.id.list_name_edit, "Second");
        c.publicCheck.performClick();
        // Making the list public reveals the code field; "OMAR" is a code the server already has
        // in use.
        Ui.type(c, R.id.invite_code_edit, "OMAR");
        c.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(() -> "Invite code taken.".equals(Ui.alert())));
        assertFalse(c.isFinishing());
        // A refused save must leave no list with that name on the server.
        assertFalse(listNames("201").contains("Second"));
    }

    /**
     * A client's new list has no referral section, is saved as private (business_list "0"), and a
     * picked picture is uploaded, which the non-empty md5 shows.
     */
    @Test
    public void aClientCreatesAPrivateListWithAPicture() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        CreateList c = Ui.open(CreateList.class, null);
        assertEquals(View.GONE, c.findViewById(R.id.referral_view).getVisibility());
        Ui.type(c, R.id.list_name_edit, "Casey's Garden");
        c.findViewById(R.id.image_view).performClick();
        // The photo popup created by tapping the image is answered with a generated PNG.
        pickPicture(c, c.photoPopup.getContentView());
        c.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(c::isFinishing));
        String id = listIds("401").get(listNames("401").indexOf("Casey's Garden"));
        JSONObject v = vendor("401", id);
        assertEquals("0", v.getString("business_list"));
        assertFalse(v.getString("list_image_md5").isEmpty());
    }

    /**
     * The owner renames list 507 through ListSettings and NewList. The new name and description
     * reach the server, and the "edited" result finishes ListSettings.
     */
    @Test
    public void theOwnerRenamesAListInNewList() throws Exception {
        signIn(DANA, LIST_MODE, "1");
        ListSettings s = settings("Dana's Weekend Picks");
        row(lv(s, R.id.listOptions), "Update List Name & Description").performClick();
        Intent ni = started(NewList.class);
        NewList n = Ui.open(NewList.class, ni);
        // For an owner, NewList shows the description field as well as the name.
        assertEquals(View.VISIBLE, n.listDescriptionEdit.getVisibility());
        Ui.type(n, R.id.list_name_edit, "Dana's Open Houses");
        Ui.type(n, R.id.list_description_edit, "Saturdays");
        n.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(() -> "List saved.".equals(Ui.alert())));
        ok();
        // The edit is flagged twice: in the result intent for the calling screen, and in prefs.
        assertEquals("1", shadowOf(n).getResultIntent().getStringExtra("edited"));
        assertEquals("1", Ui.prefs().getString("edited", ""));
        assertEquals("Saturdays", vendor("201", "507").optString("list_description"));
        assertTrue(listNames("201").contains("Dana's Open Houses"));
        shadowOf(s).receiveResult(ni, Activity.RESULT_OK, shadowOf(n).getResultIntent());
        assertTrue(s.isFinishing());
    }

    @Test
    public void aMemberMayOnlyRenameAndTheServerRefusesAReadOnlyOne() throws Exception {
        // A member with client_login_require on sees only two options, and the server refuses to
        // rename a list the member does not own.
        signIn(CASEY, LIST_MODE, "1", "client_login_require", "1");
        ListSettings s = settings("Dana's Trusted Pros");
        assertEquals("Date Added: 2024-02-01", text(s, R.id.dateText));
        assertEquals(List.of("Update List Name", "Remove List"), labels(lv(s, R.id.listOptions)));
        row(lv(s, R.id.listOptions), "Update List Name").performClick();
        NewList n = Ui.open(NewList.class, started(NewList.class));
        // For a member, NewList switches its title to "Name" and hides the description field.
        assertEquals("Name", ((TextView) n.findViewById(R.id.titleText)).getText().toString());
        assertEquals(View.GONE, n.listDescriptionEdit.getVisibility());
        Ui.type(n, R.id.list_name_edit, "Casey's Pros");
        n.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(() -> "Not your list.".equals(Ui.alert())));
        // After the refusal, the server still holds the original name.
        assertTrue(listNames("401").contains("Dana's Trusted Pros"));
    }

    // ---- add by code or search

    @Test
    public void aListIsAddedByItsInviteCode() throws Exception {
        // Adding by invite code finishes AddList with "added" and stores the joined list's owner
        // and list ids in prefs.
        signIn(CASEY, LIST_MODE, "1");
        AddList a = Ui.open(AddList.class, null);
        EditText code = inviteCodeRow(a);
        // The code is typed in lower case and still matches, so case does not decide the lookup.
        code.setText("omar");
        ((View) code.getParent()).findViewById(R.id.invite_code_btn).performClick();
        assertTrue(Ui.until(a::isFinishing));
        assertEquals("1", shadowOf(a).getResultIntent().getStringExtra("added"));
        // The owner id (202) and the list id (502) of the joined list are checked as one string.
        assertEquals("202|502", Ui.prefs().getString("agent_id", "") + "|" + Ui.prefs().getString("list_id", ""));
        assertTrue(listNames("401").contains("Omar's Home Team"));
    }

    /**
     * A blank code is refused locally, with the alert compared at once. A wrong code is refused by
     * the server, and AddList stays open with the user still at two lists.
     */
    @Test
    public void aBlankOrWrongInviteCodeIsRefused() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        AddList a = Ui.open(AddList.class, null);
        EditText code = inviteCodeRow(a);
        View go = ((View) code.getParent()).findViewById(R.id.invite_code_btn);
        go.performClick();
        assertEquals("Please enter invite code.", Ui.alert());
        code.setText("NOPE");
        go.performClick();
        assertTrue(Ui.until(() -> "Invalid invite code.".equals(Ui.alert())));
        assertFalse(a.isFinishing());
        assertEquals(2, listNames("401").size());
    }

    /**
     * Searching for "north" finds exactly one public list. Confirming the add dialog adds it on
     * the server and removes it from the search results.
     */
    @Test
    public void aPublicListIsFoundBySearchAndAdded() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        AddList a = Ui.open(AddList.class, null);
        row(lv(a, R.id.listOptions), "Search").performClick();
        SearchList s = Ui.open(SearchList.class, started(SearchList.class));
        ((SearchView) s.findViewById(R.id.searchView)).setQuery("north", true);
        ListView lv = lv(s, R.id.listOptions);
        // Results fill the adapter after the search reply, so the adapter may be null at first.
        assertTrue(Ui.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        row(lv, "North Picks").performClick();
        assertEquals("Would you like to add North Picks?", Ui.alert());
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Ui.until(() -> "North Picks added.".equals(Ui.alert())));
        // Once added, the list is dropped from the results shown.
        assertEquals(0, lv.getAdapter().getCount());
        assertTrue(listNames("401").contains("North Picks"));
    }

    // ---- settings

    @Test
    public void settingsTogglesAndFieldsSaveToTheList() throws Exception {
        // On list 507, the owner sets a code and a reward, turns on sharing, turns referrals off
        // and makes the list private. The server must then hold the resulting fields.
        signIn(DANA, LIST_MODE, "1");
        ListSettings s = settings("Dana's Weekend Picks");
        ListView lv = lv(s, R.id.listOptions);
        assertEquals("Date Created: 2024-03-02", text(s, R.id.dateText));
        // Rows that show a value are labelled by their first text only, so the code and reward
        // rows read "Invite Code: " and "Reward: " with their values elsewhere.
        assertEquals(List.of("Update List Name & Description", "Change Image", "View Statistics", "List is Public", "Invite Code: ",
                "Enable Referrals", "Reward: ", "Allow to Share", "Listings", "Mortgage Calculator", "Delete List"), labels(lv));
        // Each field saves on the editor's DONE action. Each save shows a dialog, and the next
        // change waits for it to close so that the requests do not overlap.
        done(row(lv, "Invite Code: ").findViewById(R.id.inviteCodeEditText), "WKND");
        assertTrue(Ui.until(() -> !s.inviteDialog.isShowing()));
        done(row(lv, "Reward: ").findViewById(R.id.rewardEditText), "$10 off");
        assertTrue(Ui.until(() -> !s.rewardDialog.isShowing()));
        row(lv, "Allow to Share").findViewById(R.id.allowShareCheck).performClick();
        assertTrue(Ui.until(() -> !s.requestDialog.isShowing()));
        row(lv, "Enable Referrals").findViewById(R.id.allowReferralCheck).performClick();
        assertTrue(Ui.until(() -> !s.requestDialog.isShowing()));
        // Turning referrals off removes the Reward row from the menu.
        assertFalse(labels(lv).contains("Reward: "));
        assertTrue(((ToggleButton) row(lv, "Allow to Share").findViewById(R.id.allowShareCheck)).isChecked());
        row(lv, "List is Public").findViewById(R.id.publicCheck).performClick();
        assertTrue(Ui.until(() -> !s.requestDialog.isShowing()));
        // Making the list private flips the row label and drops the invite-code row.
        assertTrue(labels(lv).contains("List is Private"));
        assertFalse(labels(lv).contains("Invite Code: "));
        JSONObject v = vendor("201", "507");
        // Expected values: the code and reward as typed, list_share 1 from the toggle, show_refer
        // 0 after referrals were turned off, business_list 0 after the list was made private.
        assertEquals("WKND|$10 off|1|0|0", v.optString("invite_code") + "|" + v.optString("reward") + "|" + v.optString("list_share")
                + "|" + v.optString("show_refer") + "|" + v.optString("business_list"));
    }

    /**
     * Checks that each settings row starts its screen with the right id extra, that Listings opens
     * the owner's web page, and that changing the image uploads it and sets the "refresh" pref.
     */
    @Test
    public void settingsRowsOpenTheirScreensAndChangeTheImage() throws Exception {
        signIn(DANA, LIST_MODE, "1");
        ListSettings s = settings("Dana's Weekend Picks");
        ListView lv = lv(s, R.id.listOptions);
        row(lv, "View Statistics").performClick();
        // Statistics and Delete take the list id (507), while the calculator takes the owner's
        // vendor id (201).
        assertEquals("507", started(ViewStat.class).getStringExtra("list_id"));
        row(lv, "Mortgage Calculator").performClick();
        assertEquals("201", started(Calculator.class).getStringExtra("vendor_id"));
        row(lv, "Delete List").performClick();
        assertEquals("507", started(DeleteList.class).getStringExtra("list_id"));
        row(lv, "Listings").performClick();
        assertEquals("http://www.website.example/dana/listings", Ui.nextStarted().getDataString());
        row(lv, "Change Image").performClick();
        pickPicture(s, s.photoPopup.getContentView());
        assertTrue(Ui.until(() -> !s.requestDialog.isShowing()));
        // "refresh" is set to "1" after an image change.
        assertEquals("1", Ui.prefs().getString("refresh", ""));
        assertFalse(vendor("201", "507").optString("list_image_md5").isEmpty());
    }

    // ---- delete, remove

    @Test
    public void theOwnerDeletesAListAfterTypingDelete() throws Exception {
        // Deletion needs the word DELETE in upper case: "delete" is refused. After the
        // confirmation, the tab host is started and the deleted list is gone from Lists.
        signIn(DANA, LIST_MODE, "1");
        ListSettings s = settings("Dana's Weekend Picks");
        row(lv(s, R.id.listOptions), "Delete List").performClick();
        DeleteList d = Ui.open(DeleteList.class, started(DeleteList.class));
        // DeleteList first loads the member count, so the test checks for that before typing.
        assertTrue(Ui.until(() -> Ui.texts(d).contains("Number of members: 1")));
        Ui.type(d, R.id.confirm_edit, "delete");
        d.findViewById(R.id.confirmBtn).performClick();
        assertEquals("Please enter DELETE", Ui.alert());
        Ui.type(d, R.id.confirm_edit, "DELETE");
        d.findViewById(R.id.confirmBtn).performClick();
        assertTrue(Ui.until(() -> "Dana's Weekend Picks deleted.".equals(Ui.alert())));
        ok();
        // After the OK, the app goes back to the tab host.
        assertEquals(tabActivity.class.getName(), started(tabActivity.class).getComponent().getClassName());
        Lists l = Ui.open(Lists.class, null);
        assertTrue(Ui.until(() -> names(l).equals(List.of("Dana's Trusted Pros"))));
    }

    /**
     * A member leaves a joined list from its settings. The "deleted" result goes back to Lists,
     * which restarts the tab host, and only the member's own list remains.
     */
    @Test
    public void aMemberRemovesAJoinedList() throws Exception {
        signIn(CASEY, LIST_MODE, "1", "client_login_require", "1");
        Lists l = lists();
        rowOf(l, "Dana's Trusted Pros").performClick();
        Intent di = started(AgentDashboard.class);
        // Settings are opened from the dashboard that the row tap started, not through the helper
        // that taps by name again.
        ListSettings s = settings(Ui.open(AgentDashboard.class, di));
        row(lv(s, R.id.listOptions), "Remove List").performClick();
        assertTrue(Ui.until(() -> "You have left Dana's Trusted Pros.".equals(Ui.alert())));
        ok();
        assertEquals("1", shadowOf(s).getResultIntent().getStringExtra("deleted"));
        // Lists gets the dashboard's intent as the request together with the settings result, and
        // responds by starting tabActivity.
        shadowOf(l).receiveResult(di, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        started(tabActivity.class);
        Lists again = Ui.open(Lists.class, null);
        assertTrue(Ui.until(() -> names(again).equals(List.of("Casey's Favourites"))));
    }

    // ---- members, invites, sharing

    @Test
    public void theOwnerDeactivatesAMember() throws Exception {
        // The owner deactivates the member of list 501 from MemberDetails. The member loses the
        // list on the server, and ListMembers reloads after the result.
        signIn(DANA, LIST_MODE, "1", "client_login_require", "1");
        ListMembers m = members();
        row(lv(m, R.id.listOptions), "Casey Lin").performClick();
        Intent mi = started(MemberDetails.class);
        MemberDetails d = Ui.open(MemberDetails.class, mi);
        // The details screen must show the member's name, email and join date.
        assertTrue(Ui.texts(d).containsAll(List.of("Casey Lin", "casey@clients.example", "Member Since: 2024-02-01")));
        d.findViewById(R.id.deactivateText).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Ui.until(() -> "Saved.".equals(Ui.alert())));
        ok();
        assertTrue(d.isFinishing());
        // The deactivated member no longer has the list.
        assertFalse(listNames("401").contains("Dana's Trusted Pros"));
        // An empty result intent is enough to make ListMembers reload its rows.
        shadowOf(m).receiveResult(mi, Activity.RESULT_OK, new Intent());
        assertTrue(Ui.until(() -> lv(m, R.id.listOptions).getAdapter().getCount() == 3));
    }

    /**
     * When the members request fails, ListMembers keeps showing the three members stored locally
     * from the first successful load.
     */
    @Test
    public void aFailedMembersRefreshKeepsTheMembersShown() throws Exception {
        signIn(DANA, LIST_MODE, "1", "client_login_require", "1");
        ListMembers first = members();
        // The member must be in the local store before the request is broken; otherwise there
        // would be nothing cached to show.
        assertTrue(Ui.until(() -> ResultsDatabase.getInstance().getListMembers("201", "501").contains("Casey Lin")));
        Intent again = first.getIntent();
        String url = Endpoints.listMembers;
        // The URL is pointed at a script the server lacks, and it is restored in finally because
        // Endpoints is static.
        Endpoints.listMembers = url.replace("list_members", "no_such_script");
        try {
            // The same intent as the first ListMembers is reused, so the same list's members are
            // read from the cache.
            ListMembers m = Ui.open(ListMembers.class, again);
            Ui.idle(2000);
            assertEquals(3, lv(m, R.id.listOptions).getAdapter().getCount());
            assertEquals(View.VISIBLE, lv(m, R.id.listOptions).getVisibility());
        } finally {
            Endpoints.listMembers = url;
        }
    }

    /**
     * Inviting to a personal list: a blank email is refused and an invite by email is sent to the
     * invited user's requests. Inviting the same address again is refused.
     */
    @Test
    public void theOwnerInvitesAMemberToAPersonalListByEmail() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        ShareList sh = share("Casey's Favourites");
        // A personal list offers only Invite Member, with a note on what the list is for.
        assertEquals(List.of("Invite Member"), labels(lv(sh, R.id.listOptions)));
        assertTrue(Ui.texts(sh).contains("This is your personal list. Use this list to sync contacts with family and/or close friends."));
        row(lv(sh, R.id.listOptions), "Invite Member").performClick();
        InviteMember im = Ui.open(InviteMember.class, started(InviteMember.class));
        im.findViewById(R.id.invite_btn).performClick();
        assertEquals("Please enter invitee email.", Ui.alert());
        // The edit-permission toggle is shown for this list.
        assertEquals(View.VISIBLE, im.findViewById(R.id.toogleView).getVisibility());
        im.findViewById(R.id.allowEditCheck).performClick();
        Ui.type(im, R.id.invitee_email, "omar@agents.example");
        im.findViewById(R.id.invite_btn).performClick();
        assertTrue(Ui.until(() -> "Invitation sent.".equals(Ui.alert())));
        ok();
        assertTrue(im.isFinishing());
        // The newest request of user 202 must name the shared list.
        JSONArray r = query(Endpoints.viewRequests, "user_id", "202").getJSONArray("requests");
        assertEquals("Casey's Favourites", r.getJSONObject(r.length() - 1).getString("list_name"));
        // A second InviteMember is opened with the first one's intent, so it targets the same
        // list.
        InviteMember again = Ui.open(InviteMember.class, im.getIntent());
        Ui.type(again, R.id.invitee_email, "omar@agents.example");
        again.findViewById(R.id.invite_btn).performClick();
        assertTrue(Ui.until(() -> "omar@agents.example is invited.".equals(Ui.alert())));
    }

    /**
     * The owner of list 501 shares it by SMS, a web share dialog, a missing social app, contacts
     * and email. Afterwards the list's share count on the server must read "9".
     */
    @Test
    public void theListIsSharedBySmsFacebookAndContacts() throws Exception {
        signIn(DANA, LIST_MODE, "1");
        ShareList sh = share("Dana's Trusted Pros");
        ListView lv = lv(sh, R.id.listOptions);
        row(lv, "Text Message").performClick();
        assertEquals("Try Real Results", Ui.nextStarted().getStringExtra("sms_body"));
        row(lv, "Facebook").performClick();
        Intent fb = Ui.nextStarted();
        // The share opens a web dialog URL. Its result is fed back so that ShareList can handle
        // the return.
        assertTrue(fb.getDataString().startsWith("https://m.facebook.com/dialog/share"));
        shadowOf(sh).receiveResult(fb, Activity.RESULT_OK, new Intent());
        row(lv, "Twitter").performClick();
        // When the social app is not installed, the user gets an alert rather than a started
        // intent.
        assertEquals("Your device hasn't installed Twitter app.", Ui.alert());
        row(lv, "Send To Contacts").performClick();
        assertEquals("Get my list on Real Results", started(SendToContacts.class).getStringExtra("promote_app_sms"));
        row(lv, "Email").performClick();
        // For the owner, Email opens InviteMember instead of a mail intent.
        started(InviteMember.class);
        assertTrue(Ui.until(() -> query(Endpoints.viewStat, "list_id", "501").optString("app_share_count").equals("9")));
    }

    /**
     * A member's share menu starts with Email and then the other options under a header. Email
     * sends an ACTION_SEND with the app subject and text, and the share count for list 501 must
     * reach "8".
     */
    @Test
    public void aMemberSharesABusinessListByEmail() throws Exception {
        signIn(CASEY, LIST_MODE, "1");
        ShareList sh = share("Dana's Trusted Pros");
        assertEquals(List.of("Email", "OTHER SHARING OPTION:", "Text Message", "Facebook", "Twitter"), labels(lv(sh, R.id.listOptions)));
        row(lv(sh, R.id.listOptions), "Email").performClick();
        Intent mail = Ui.nextStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("Real Results|Try Real Results", mail.getStringExtra(Intent.EXTRA_SUBJECT) + "|" + mail.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(Ui.until(() -> query(Endpoints.viewStat, "list_id", "501").optString("app_share_count").equals("8")));
    }

    @Test
    public void aSignUpWithInvitesOpensPendingInvitesFromLists() throws Exception {
        // Sign-up without logging in: only the settings pairs are set up, and the splash intent
        // leads to ClientSignUp.
        start(LIST_MODE, "1", "client_login_require", "1");
        ClientSignUp su = Ui.open(ClientSignUp.class, Ui.splash());
        Ui.type(su, R.id.firstname_edit, "Robin");
        Ui.type(su, R.id.lastname_edit, "Gray");
        Ui.type(su, R.id.email_edit, "robin@clients.example");
        Ui.type(su, R.id.password_edit, "robin123");
        su.findViewById(R.id.signUpBtn).performClick();
        // Sign-up routes to the tab host and sets the "signup" pref to "1".
        started(tabActivity.class);
        assertEquals("1", Ui.prefs().getString("signup", ""));
        Lists l = Ui.open(Lists.class, null);
        // Opening Lists with "signup" at "1" starts PendingInvites and resets the flag to "0", so
        // the invites open only once.
        Intent pi = started(PendingInvites.class);
        assertEquals("0", Ui.prefs().getString("signup", ""));
        PendingInvites p = Ui.open(PendingInvites.class, pi);
        ListView lv = lv(p, R.id.list);
        assertTrue(Ui.until(() -> lv.getAdapter() != null && lv.getAdapter().getCount() == 1));
        // Accepting the one pending invite joins its list and finishes PendingInvites with
        // "added".
        row(lv, "Harbour Picks").findViewById(R.id.acceptText).performClick();
        assertTrue(Ui.until(() -> "You have joined Harbour Picks.".equals(Ui.alert())));
        ok();
        assertTrue(p.isFinishing());
        assertEquals("1", shadowOf(p).getResultIntent().getStringExtra("added"));
        shadowOf(l).receiveResult(pi, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        started(tabActivity.class);
        // The new user's id comes from prefs, and the user now has two lists, the joined one last.
        assertEquals(List.of("Dana's Trusted Pros", "Harbour Picks"), listNames(Ui.prefs().getString("user_id", "")));
    }

    // ---- statistics

    @Test
    public void statisticsShowTheCountsAndASelectedPointsValue() throws Exception {
        // ViewStat for list 501 shows four counts. A tap on the highest point of the install chart
        // shows that point's value in a toast.
        signIn(DANA, LIST_MODE, "1");
        ListSettings s = settings("Dana's Trusted Pros");
        row(lv(s, R.id.listOptions), "View Statistics").performClick();
        ViewStat v = Ui.open(ViewStat.class, started(ViewStat.class));
        // The counts load from the server, so the first one is awaited before the other three are
        // read together.
        assertTrue(Ui.until(() -> text(v, R.id.app_install_count_text).equals("12")));
        assertEquals("3|7|5", text(v, R.id.referral_count_text) + "|" + text(v, R.id.app_share_count_text) + "|" + text(v, R.id.contact_count_text));
        LineChartView chart = v.findViewById(R.id.app_install_chart);
        float dp = v.getResources().getDisplayMetrics().density;
        // the highest install month (index 6 of 0..11, count 3) sits at the top of the plot
        float x = 16 * dp + 6 / 11f * (chart.getWidth() - 32 * dp), y = 16 * dp;
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP event is sent at that point, which is enough for the chart to report
        // the selection.
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("Selected: 3", ShadowToast.getTextOfLatestToast());
    }

    // ---- helpers

    /** Splash, UserLogin, then the splash again (it fetches the account status); returns where it routes. */
    private static Intent signIn(String email, String... settings) throws Exception {
        // The settings are applied before the splash runs, because the splash reads them.
        start(settings);
        Ui.splash();
        UserLogin u = Ui.open(UserLogin.class, null);
        Ui.type(u, R.id.email_edit, email);
        Ui.type(u, R.id.password_edit, email.substring(0, email.indexOf('@')) + "123");
        u.findViewById(R.id.loginBtn).performClick();
        // Login succeeds once UserLogin finishes itself.
        assertTrue(Ui.until(u::isFinishing));
        Intent next = Ui.splash();
        // The returned intent is only useful after the second splash has stored where it routes.
        assertTrue(Ui.until(() -> !Ui.prefs().getString("screen", "").isEmpty()));
        return next;
    }

    /** Starts the stand-in without dashboard banners: their timers outlive the tests and keep calling System.gc(). */
    private static void start(String... settings) throws Exception {
        // Two slots are added for the banner pair. For example, {"is_clientlinkt_app","1"} becomes
        // {"is_clientlinkt_app","1","enable_banner","0"}, so callers never pass that pair
        // themselves.
        String[] s = java.util.Arrays.copyOf(settings, settings.length + 2);
        s[settings.length] = "enable_banner";
        s[settings.length + 1] = "0";
        StandIn.start(s);
    }

    /** The next started activity of class c (others started meanwhile are passed over). */
    private static Intent started(Class<?> c) {
        // A one-element array holds the match, because the lambda cannot assign to a local
        // variable.
        Intent[] i = new Intent[1];
        assertTrue(c.getSimpleName(), Ui.until(() -> {
            Intent n = Ui.nextStarted();
            // Intents without a component, such as implicit VIEW or SEND intents, and intents for
            // other classes are skipped. The class name is used as the assertion message when no
            // match is found.
            if (n != null && n.getComponent() != null && n.getComponent().getClassName().equals(c.getName())) i[0] = n;
            return i[0] != null;
        }));
        return i[0];
    }

    /**
     * Opens Lists and returns it only after rows are shown and any progress dialog is closed, so
     * the rows read afterwards are the loaded ones.
     */
    private static Lists lists() {
        Lists l = Ui.open(Lists.class, null);
        // progressDialog may still be null if the screen never created one, and that also counts
        // as done.
        assertTrue(Ui.until(() -> names(l).size() > 0 && (l.progressDialog == null || !l.progressDialog.isShowing())));
        Ui.idle(500);
        return l;
    }

    private static RecyclerView rows(Lists l) {
        // Rows are held by the RecyclerView inside DragListView, not by the drag view itself.
        return ((DragListView) l.findViewById(R.id.listLists)).getRecyclerView();
    }

    private static List<String> names(Lists l) {
        List<String> r = new ArrayList<>();
        // Only the row views currently attached are read, so rows scrolled out of view are not
        // counted.
        for (int i = 0; i < rows(l).getChildCount(); i++) r.add(text(rows(l).getChildAt(i), R.id.listnameText));
        return r;
    }

    private static View rowOf(Lists l, String name) {
        // If the name is missing, indexOf gives -1, getChildAt returns null, and the caller fails
        // when it clicks.
        return rows(l).getChildAt(names(l).indexOf(name));
    }

    private static Object image(Lists l, int row) {
        // Used to check that the row's picture has been decoded into a BitmapDrawable.
        return ((ImageView) rows(l).getChildAt(row).findViewById(R.id.profileImage)).getDrawable();
    }

    /** Long-presses the first row's handle and drops it on the lower half of the second. */
    private static void drag(Lists l) {
        DragListView d = l.findViewById(R.id.listLists);
        View second = rows(l).getChildAt(1);
        // Dropping at 80% of the second row's height puts the drop point below its middle. For
        // example, a row at y 100 that is 50 tall gives y 140.
        float y = second.getY() + second.getHeight() * 0.8f;
        // The long press on the first row's handle starts the drag. The move and up events then go
        // to DragListView at x 10, with one shared timestamp.
        rows(l).getChildAt(0).findViewById(R.id.topVendorSubRelative).performLongClick();
        long t = SystemClock.uptimeMillis();
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, y, 0));
        d.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, y, 0));
    }

    /**
     * Taps the named row on a freshly loaded Lists screen and opens the AgentDashboard it starts.
     */
    private static AgentDashboard dashboard(String listName) {
        rowOf(lists(), listName).performClick();
        return Ui.open(AgentDashboard.class, started(AgentDashboard.class));
    }

    private static ListSettings settings(String listName) {
        return settings(dashboard(listName));
    }

    /**
     * The settings button is clicked only after agentStatus is "1" and a further pause, so the
     * dashboard has finished loading first.
     */
    private static ListSettings settings(AgentDashboard a) {
        assertTrue(Ui.until(() -> a.agentStatus.equals("1")));
        Ui.idle(1500);
        a.findViewById(R.id.settingBtn).performClick();
        return Ui.open(ListSettings.class, started(ListSettings.class));
    }

    /**
     * Same wait as in settings before the share button is pressed.
     */
    private static ShareList share(String listName) {
        AgentDashboard a = dashboard(listName);
        assertTrue(Ui.until(() -> a.agentStatus.equals("1")));
        Ui.idle(1500);
        a.findViewById(R.id.shareBtn).performClick();
        return Ui.open(ShareList.class, started(ShareList.class));
    }

    /**
     * Members of the list whose name the helper passes, reached through its share menu. The helper
     * returns once the list shows three members.
     */
    private static ListMembers members() {
        ShareList sh = share("Dana's Trusted Pros");
        row(lv(sh, R.id.listOptions), "List Members").performClick();
        ListMembers m = Ui.open(ListMembers.class, started(ListMembers.class));
        assertTrue(Ui.until(() -> lv(m, R.id.listOptions).getAdapter() != null && lv(m, R.id.listOptions).getAdapter().getCount() == 3));
        return m;
    }

    /** Opens AddList's inline invite-code row and returns its field. */
    private static EditText inviteCodeRow(AddList a) {
        Ui.idle(2000); // the menu is rebuilt, collapsed, once the account status is back
        ListView lv = lv(a, R.id.listOptions);
        row(lv, "Enter Invite Code").performClick();
        EditText[] f = new EditText[1];
        // The row that expanded is found by its visible inviteCodeView among the attached rows,
        // and its field is returned.
        assertTrue(Ui.until(() -> {
            for (int i = 0; i < lv.getChildCount(); i++)
                if (lv.getChildAt(i).findViewById(R.id.inviteCodeView).getVisibility() == View.VISIBLE)
                    f[0] = lv.getChildAt(i).findViewById(R.id.invite_code);
            return f[0] != null;
        }));
        return f[0];
    }

    /** Picks "Select from Gallery" in the photo popup and answers with a PNG file. */
    private static void pickPicture(Activity a, View popup) throws Exception {
        // btn1 is the gallery choice, and it must start an ACTION_PICK intent.
        popup.findViewById(R.id.btn1).performClick();
        Intent pick = Ui.nextStarted();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File f = new File(a.getCacheDir(), "photo.png");
        try (OutputStream o = new FileOutputStream(f)) {
            // A 300 × 200 ARGB bitmap is saved as PNG at quality 100, which is ignored for PNG. It
            // is written to the activity's cache directory.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        // The file URI is returned as the pick result under the same request intent.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
    }

    private static ListView lv(Activity a, int id) {
        return a.findViewById(id);
    }

    /** The row of a ListView that shows text, as its adapter builds it. */
    private static View row(ListView lv, String text) {
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            // Each row is built fresh with no convertView, so it is not the row attached on
            // screen. A click on it reaches only listeners set on that view.
            View v = lv.getAdapter().getView(i, null, lv);
            if (Ui.texts(v).contains(text)) return v;
        }
        // On failure, the error message lists every row's label.
        throw new AssertionError("no row " + text + " in " + labels(lv));
    }

    /** The first text of every row that shows one. */
    private static List<String> labels(ListView lv) {
        List<String> r = new ArrayList<>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            List<String> t = Ui.texts(lv.getAdapter().getView(i, null, lv));
            // Rows without text add nothing, so a label's index can differ from its adapter
            // position.
            if (!t.isEmpty()) r.add(t.get(0));
        }
        return r;
    }

    private static void done(EditText e, String text) {
        e.setText(text);
        // Calling onEditorAction with DONE triggers the field's editor-action handling, the same
        // as the keyboard's Done key.
        e.onEditorAction(EditorInfo.IME_ACTION_DONE);
    }

    /** The messages of the alerts shown since the first n dialogs. */
    private static List<String> alerts(int n) {
        List<String> r = new ArrayList<>();
        List<android.app.Dialog> d = ShadowDialog.getShownDialogs();
        // Only AlertDialogs from index n on are read. A null message is turned into the text
        // "null" rather than skipped.
        for (int i = n; i < d.size(); i++) if (d.get(i) instanceof AlertDialog) r.add(String.valueOf(shadowOf((AlertDialog) d.get(i)).getMessage()));
        return r;
    }

    private static void ok() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Clicking positive runs the dialog's handler; the pause lets any follow-up, such as
        // finishing, take place.
        Ui.idle(300);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Posts to a script of the stand-in, as the app does, and returns its reply. */
    private static JSONObject query(String url, String... kv) {
        // Any failure is rethrown unchecked, so query can be called inside the lambdas of
        // Ui.until.
        try {
            HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
            c.setDoOutput(true);
            StringBuilder b = new StringBuilder("app_id=141");
            // Pairs are read two at a time, and an odd trailing key is ignored. For example,
            // ("user_id","202") gives the body "app_id=141&user_id=202", with each value
            // URL-encoded.
            for (int i = 0; i + 1 < kv.length; i += 2) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], UTF_8));
            try (OutputStream o = c.getOutputStream()) {
                o.write(b.toString().getBytes(UTF_8));
            }
            // The whole reply is read as UTF-8 and parsed as one JSON object.
            return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static List<String> listField(String userId, String key) {
        // The "agents" array holds the user's lists in server order. A reply without it makes a
        // null here, and the loop below then fails.
        JSONArray a = query(Endpoints.viewPastPreferredAgents, "user_id", userId).optJSONArray("agents");
        List<String> r = new ArrayList<>();
        // A missing key reads as an empty string.
        for (int i = 0; i < a.length(); i++) r.add(a.optJSONObject(i).optString(key));
        return r;
    }

    private static List<String> listNames(String userId) {
        return listField(userId, "list_name");
    }

    private static List<String> listIds(String userId) {
        return listField(userId, "list_id");
    }

    /** The list as the stand-in hands it to its owner's dashboard. */
    private static JSONObject vendor(String userId, String listId) {
        // Only the first element of the "vendor" array is returned. The user id is passed both as
        // the vendor id and as the user id, so it reads the list as its owner.
        return query(Endpoints.viewVendorDetails, "vendor_id", userId, "list_id", listId, "user_id", userId).optJSONArray("vendor").optJSONObject(0);
    }
}
