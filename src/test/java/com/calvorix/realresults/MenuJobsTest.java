/*
 * Robolectric tests that drive the Menu tab's SettingsActivity and the screens its rows start.
 * They check the visible row labels, the shared preferences the app writes, the alert texts it
 * shows and the Intents it starts. A test usually signs in with Ui.signIn, passing an id, an
 * email, an account type and a type id. It then opens the menu with menu(), taps rows with click()
 * and answers dialogs with press(). Each later screen is built from the Intent returned by
 * Ui.nextStarted(). setUp runs before each test and clears shared static state, so no test depends
 * on another.
 */
package com.calvorix.realresults;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;


/** The Menu tab: rows, signing in and out, password reset, client sign-up, support, notifications, invites. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuJobsTest {

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Nulls the static instance field, so a ResultsDatabase set up by an earlier test in the
        // same JVM does not carry into this one.
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
        // Tests that need Endpoints.defaultEnabled on set it themselves and switch it off again,
        // as the client logout test does.
        Endpoints.defaultEnabled = false;
    }

    // ---- jobs

    @Test
    public void menuTabFromTheStartShowsTheSignedOutRows() {
        // Built from Ui.splash() with no one signed in; tab 3 is the one whose current activity is
        // cast to SettingsActivity below.
        tabActivity tabs = Robolectric.buildActivity(tabActivity.class, Ui.splash()).setup().get();
        tabs.getTabWidget().getChildAt(3).performClick();
        // Gives the tab switch time to start and lay out the embedded activity before it is read.
        Ui.idle(500);
        SettingsActivity m = (SettingsActivity) tabs.getLocalActivityManager().getCurrentActivity();
        assertEquals(Arrays.asList("Notifications", "Support", "Login"), rows(m));
    }

    @Test
    public void rowsFollowTheAccountAndTheProfileIsFetchedOnOpen() {
        // Each case gives a user id, an account type, an account type id and the expected rows in
        // List.toString form. The two "203" agent cases differ only in type id: 10 adds "Office
        // Admin" and 7 does not.
        String[][] cases = {
                {"401", "client", "13", "[Profile, Manage Service Providers, Reset Password, Support, Logout, Notifications]"},
                {"203", "agent", "10", "[My Account, Office Details, Office Admin, Manage Service Providers, Promote My App, Manage Social, Reset Password, Support, Logout, Scheduled Posts, Notifications]"},
                {"203", "agent", "7", "[My Account, Office Details, Manage Service Providers, Promote My App, Manage Social, Reset Password, Support, Logout, Scheduled Posts, Notifications]"},
                {"204", "agent", "11", "[My Account, Office Details, Manage Service Providers, Promote My App, Manage Social, Reset Password, Support, Logout, Scheduled Posts, Notifications]"},
                {"201", "agent", "8", "[Profile, Manage Service Providers, Promote My App, Manage Social, Reset Password, Support, Logout, Scheduled Posts, Notifications]"}};
        for (String[] c : cases) {
            Ui.signIn(c[0], "old@mail.example", c[1], c[2]);
            SettingsActivity m = menu();
            assertTrue(Ui.until(() -> !Ui.prefs().getString("user_email", "").startsWith("old")));
            // The type id is the assertion message, so a failure shows which case broke; the wait
            // is needed because the rows follow the fetched profile.
            assertTrue(c[2], Ui.until(() -> rows(m).toString().equals(c[3])));
        }
        // These values come from the last case, user 201, whose fetched profile overwrote the
        // sign-in name and email.
        assertEquals("Dana Fischer", Ui.prefs().getString("fullname", ""));
        assertEquals("dana@agents.example", Ui.prefs().getString("user_email", ""));
        // Pairs a user id with the invite count the open-time fetch should store: "201" gives "0"
        // and "401" gives "1".
        for (String[] c : new String[][]{{"201", "0"}, {"401", "1"}}) {
            Ui.signIn(c[0], "old@mail.example", "client", "13");
            // The screen is set to agent_dashboard and invite_count is blanked, so the wait below
            // only passes once the fetch has written the count.
            Ui.prefs().edit().putString("screen", "agent_dashboard").putString("invite_count", "").commit();
            menu();
            assertTrue(Ui.until(() -> c[1].equals(Ui.prefs().getString("invite_count", ""))));
            // The menu is reopened so its rows are rebuilt after the count has changed; "Pending
            // Invites" appears only when the count is "1".
            assertEquals(c[1].equals("1"), rows(menu()).contains("Pending Invites"));
        }
    }

    @Test
    public void profileReplyWithCodeTwoSignsOut() {
        // Id 999 is the account for which the profile reply shows "No such account.".
        Ui.signIn("999", "gone@mail.example", "agent", "8");
        menu();
        assertTrue(Ui.until(() -> "No such account.".equals(Ui.alert())));
        press(AlertDialog.BUTTON_POSITIVE);
        // The default "x" separates a key stored as "" from a key that was removed; here
        // user_email must be kept as an empty string.
        assertEquals("", Ui.prefs().getString("user_email", "x"));
        assertEquals(tabActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
    }

    @Test
    public void logOutClearsTheAccountAndGoesBackToTheTabs() {
        Ui.signIn("201", "dana@agents.example", "agent", "8");
        SettingsActivity m = menu();
        // Waits for a row that exists only after the profile fetch has finished, so "Logout" is
        // tapped on the final row list.
        assertTrue(Ui.until(() -> rows(m).contains("Scheduled Posts")));
        click(m, "Logout");
        assertEquals("Are you sure you want to log out?", Ui.alert());
        press(AlertDialog.BUTTON_NEGATIVE);
        // Cancelling the confirmation must not start anything.
        assertNull(Ui.nextStarted());
        click(m, "Logout");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent i = Ui.nextStarted();
        assertEquals(tabActivity.class.getName(), i.getComponent().getClassName());
        // The flags must equal exactly this pair, so the tabs start as a fresh task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, i.getFlags());
        // Each key must be present and empty, not removed, which is why the default is "x".
        for (String k : new String[]{"user_id", "user_email", "account_type", "account_type_id", "fullname", "show_schedule", "has_social_connect"})
            assertEquals(k, "", Ui.prefs().getString(k, "x"));
        // agent_id survives an agent's logout, unlike the client case below.
        assertEquals("201", Ui.prefs().getString("agent_id", ""));
    }

    @Test
    public void logOutWhenClientsMustSignInLeadsToSignUp() {
        Ui.signIn("401", "casey@clients.example", "client", "13");
        // client_login_require "1" is what sends a logged-out client to ClientSignUp instead of
        // back to the tabs.
        Ui.prefs().edit().putString("client_login_require", "1").putString("list_id", "501").commit();
        // Enabled only around the logout itself and turned off again before the sign-up screen is
        // driven.
        Endpoints.defaultEnabled = true;
        SettingsActivity m = menu();
        click(m, "Logout");
        press(AlertDialog.BUTTON_POSITIVE);
        Intent i = Ui.nextStarted();
        assertEquals(ClientSignUp.class.getName(), i.getComponent().getClassName());
        // The three values are joined, so the result is "" only when each key is stored empty; a
        // missing key would add an "x".
        assertEquals("", Ui.prefs().getString("agent_id", "x") + Ui.prefs().getString("list_id", "x") + Ui.prefs().getString("user_id", "x"));
        Endpoints.defaultEnabled = false;
        ClientSignUp s = Robolectric.buildActivity(ClientSignUp.class, i).setup().get();
        // Signs up with an address that is already taken, so the sign-up path ends in an alert and
        // the login button is tried next.
        signUp(s, "casey@clients.example");
        assertTrue(Ui.until(() -> "Email already registered.".equals(Ui.alert())));
        s.findViewById(R.id.loginBtn).performClick();
        Intent li = shadowOf(s).getNextStartedActivityForResult().intent;
        UserLogin login = Robolectric.buildActivity(UserLogin.class, li).setup().get();
        Ui.type(login, R.id.email_edit, "casey@clients.example");
        Ui.type(login, R.id.password_edit, "casey123");
        login.findViewById(R.id.loginBtn).performClick();
        assertTrue(Ui.until(login::isFinishing));
        // Robolectric does not pass results between activities built separately, so the login's
        // result code and Intent are handed to the sign-up screen by hand.
        shadowOf(s).receiveResult(li, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        assertEquals(tabActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
        assertEquals("401/client", Ui.prefs().getString("user_id", "") + "/" + Ui.prefs().getString("account_type", ""));
    }

    @Test
    public void resetPasswordForAnAgentShowsTheServerMessage() {
        Ui.signIn("201", "dana@agents.example", "agent", "8");
        SettingsActivity m = menu();
        Ui.idle(1000);
        click(m, "Reset Password");
        // The alert text names the signed-in address, showing that the request sends the stored
        // user_email.
        assertTrue(Ui.until(() -> "A reset link was sent to dana@agents.example.".equals(Ui.alert())));
        // Replacing the stored email alone turns the same tap into the invalid-address reply.
        Ui.prefs().edit().putString("user_email", "nobody@mail.example").commit();
        click(m, "Reset Password");
        assertTrue(Ui.until(() -> "The email address you entered is not valid. Please try again.".equals(Ui.alert())));
    }

    @Test
    public void resetPasswordForAClientUsesThePasswordForm() throws Exception {
        Ui.signIn("401", "casey@clients.example", "client", "13");
        SettingsActivity m = menu();
        click(m, "Reset Password");
        Intent i = Ui.nextStarted();
        // For a client, the row opens UserLogin with viewShowing "3" and does not send a request
        // from the menu.
        assertEquals("3", i.getStringExtra("viewShowing"));
        UserLogin form = Robolectric.buildActivity(UserLogin.class, i).setup().get();
        EditText email = form.findViewById(R.id.email_edit);
        assertEquals("casey@clients.example", email.getText().toString());
        // The email is filled in from the sign-in and locked, so only the password can change.
        assertFalse(email.isEnabled());
        Ui.type(form, R.id.password_edit, "casey456");
        form.findViewById(R.id.loginBtn).performClick();
        assertTrue(Ui.until(() -> "Password saved.".equals(Ui.alert())));
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(form.isFinishing());
        // Logging in with the new password gives status "1" and with the old one "0", which shows
        // the password was changed.
        assertEquals("1", Ui.post("user_login", "email", "casey@clients.example", "password", "casey456").getString("status"));
        assertEquals("0", Ui.post("user_login", "email", "casey@clients.example", "password", "casey123").getString("status"));
    }

    @Test
    public void supportOpensTheBrowser() {
        // Called before the menu is opened; no sign-in is needed for the Support row.
        Ui.appPrefs();
        click(menu(), "Support");
        Intent i = Ui.nextStarted();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("http://support.example/hc/en-us/categories/200289820-Help", i.getDataString());
    }

    @Test
    public void notificationsListSlideDeleteAndOpenLink() {
        Ui.signIn("401", "casey@clients.example", "client", "13");
        SettingsActivity m = menu();
        click(m, "Notifications");
        Intent i = Ui.nextStarted();
        Notification n = Robolectric.buildActivity(Notification.class, i).setup().get();
        ListView list = n.findViewById(R.id.list);
        // Waits until the fetched messages fill at least two rows.
        assertTrue(Ui.until(() -> list.getChildCount() >= 2));
        assertTrue(Ui.texts(n).contains("Spring open house this Saturday."));
        // Before any slide, the second row's front layout does not show the delete label.
        assertFalse(Ui.texts(((ViewGroup) list.getChildAt(1)).getChildAt(0)).contains("Delete"));
        // A zero-width move is a tap: the first row's link opens in a view Intent.
        touch(list, 0, 0);
        assertEquals("http://www.website.example/movers", Ui.nextStarted().getDataString());
        // A 150-pixel leftward drag on the second row slides it open and starts nothing; its
        // positive scrollX is the slide.
        touch(list, 1, -150);
        assertNull(Ui.nextStarted());
        assertTrue(list.getChildAt(1).getScrollX() > 0);
        // Tapping another row still opens its link while the second row stays slid open.
        touch(list, 0, 0);
        assertEquals("http://www.website.example/movers", Ui.nextStarted().getDataString());
        // The holder inside the slid row is the delete target and asks for confirmation first.
        list.getChildAt(1).findViewById(R.id.holder).performClick();
        assertEquals("Are you sure you want to delete this message?", Ui.alert());
        press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Ui.until(() -> !Ui.texts(n).contains("Spring open house this Saturday.")));
        assertTrue(Ui.texts(n).contains("Swift Movers now gives 10% off to my clients."));
        // A fresh screen from the same Intent must also lack the deleted message, so the delete
        // reached the server and is not just removed from the list.
        Notification again = Robolectric.buildActivity(Notification.class, i).setup().get();
        Ui.idle(1500);
        assertTrue(Ui.texts(again).contains("Swift Movers now gives 10% off to my clients."));
        assertFalse(Ui.texts(again).contains("Spring open house this Saturday."));
    }

    @Test
    public void pendingInvitesAcceptAndDenyUpdateListAndCount() throws Exception {
        // Adds a second invite for the client, from user 203 on list 503, so the list holds two
        // rows.
        Ui.post("add_invite", "list_id", "503", "email", "casey@clients.example", "user_id", "203", "editable", "0");
        Ui.signIn("401", "casey@clients.example", "client", "13");
        // These preferences are the ones under which the menu shows the "Pending Invites" row.
        Ui.prefs().edit().putString("screen", "agent_dashboard").putString("invite_count", "2").commit();
        SettingsActivity m = menu();
        click(m, "Pending Invites");
        PendingInvites p = Robolectric.buildActivity(PendingInvites.class, Ui.nextStarted()).setup().get();
        ListView list = p.findViewById(R.id.list);
        assertTrue(Ui.until(() -> list.getChildCount() == 2));
        assertTrue(Ui.texts(p).containsAll(Arrays.asList("Omar's Home Team", "Harbour Picks", "You have pending list invites.")));
        list.getChildAt(1).findViewById(R.id.declineText).performClick();
        assertTrue(Ui.until(() -> "Invitation declined.".equals(Ui.alert())));
        press(AlertDialog.BUTTON_POSITIVE);
        // After a decline the row count drops to 1 with no reload.
        assertEquals(1, list.getChildCount());
        assertFalse(Ui.texts(p).contains("Harbour Picks"));
        list.getChildAt(0).findViewById(R.id.acceptText).performClick();
        assertTrue(Ui.until(() -> "You have joined Omar's Home Team.".equals(Ui.alert())));
        press(AlertDialog.BUTTON_POSITIVE);
        // The tabs start only after OK is pressed on the join alert, so the test waits for a
        // started activity to appear.
        assertTrue(Ui.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null));
        assertEquals(tabActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
        assertEquals("0", Ui.prefs().getString("invite_count", ""));
        // A server status of "0" means no invites remain for user 401 after one accept and one
        // decline.
        assertEquals("0", Ui.post("view_requests", "user_id", "401").getJSONObject("status").getString("status"));
    }

    @Test
    public void tabStacksPushTheirRootSlideInAndPopOnBack() {
        Ui.signIn("201", "dana@agents.example", "agent", "8");
        // Pairs each tab's stack group with the root activity it must push when first opened.
        Class<?>[][] roots = {{ListsGroupActivity.class, AgentDashboard.class}, {SearchGroupActivity.class, SearchActivity.class},
                {DiscountGroupActivity.class, DiscountList.class}, {MenuGroupActivity.class, UserLogin.class}};
        StackActivityGroup g = null;
        for (Class<?>[] r : roots) {
            g = Ui.open((Class<? extends StackActivityGroup>) r[0], null);
            Ui.idle(300);
            assertEquals(r[1], g.getLocalActivityManager().getCurrentActivity().getClass());
            // Only the root's view is in the animator on open.
            assertEquals(1, g.viewAnimator.getChildCount());
        }
        Ui.prefs().edit().putString("screen", "list_dashboard").commit();
        // With screen set to list_dashboard, the lists group's root becomes Lists instead of
        // AgentDashboard.
        assertEquals(Lists.class, Ui.open(ListsGroupActivity.class, null).getLocalActivityManager().getCurrentActivity().getClass());
        // g is now the last group in the table, the menu stack.
        View root = g.viewAnimator.getCurrentView();
        // Starting from the group pushes the new activity onto its stack as child 1, with a 260 ms
        // slide-in.
        g.startActivity(new Intent(g, Notification.class));
        Ui.idle(300);
        Activity top = g.getLocalActivityManager().getCurrentActivity();
        assertEquals(Notification.class, top.getClass());
        assertEquals(1, g.viewAnimator.getDisplayedChild());
        assertEquals(260, g.viewAnimator.getInAnimation().getDuration());
        // Back is consumed by the group; it shows child 0 again, destroys the popped activity and
        // removes its view, leaving the same root view object.
        assertTrue(g.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(0, g.viewAnimator.getDisplayedChild());
        assertTrue(Ui.until(top::isDestroyed));
        assertEquals(1, g.viewAnimator.getChildCount());
        assertSame(root, g.viewAnimator.getCurrentView());
    }

    // ---- helpers

    /** The Menu tab's screen, opened with the Intent tabActivity gives it. */
    static SettingsActivity menu() {
        // A null Intent is passed; the idle lets the menu build its rows and start its fetch.
        SettingsActivity m = Ui.open(SettingsActivity.class, null);
        Ui.idle(300);
        return m;
    }

    static List<String> rows(SettingsActivity m) {
        // Copies the labels so removing "Empty" placeholders does not change the activity's own
        // menuItems.
        List<String> r = new ArrayList<>(m.menuItems);
        r.removeIf("Empty"::equals);
        return r;
    }

    /** Taps the menu row with this label. */
    static void click(SettingsActivity m, String label) {
        ListView list = m.menuList;
        // Uses the first matching label; the assertion message lists all labels when none matches.
        int pos = m.menuItems.indexOf(label);
        assertTrue(label + " in " + m.menuItems, pos >= 0);
        // Builds the row through the adapter with no recycled view and clicks it, so the row need
        // not be laid out on screen.
        list.getAdapter().getView(pos, null, list).performClick();
        Ui.idle(200);
    }

    static void press(int button) {
        // Acts on the most recent alert, so it must come after the dialog meant to be answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        Ui.idle(300);
    }

    static void signUp(ClientSignUp s, String email) {
        // Fills fixed name and password values; only the email changes between calls.
        Ui.type(s, R.id.firstname_edit, "Robin");
        Ui.type(s, R.id.lastname_edit, "Hale");
        Ui.type(s, R.id.email_edit, email);
        Ui.type(s, R.id.password_edit, "robin123");
        s.findViewById(R.id.signUpBtn).performClick();
    }

    /** A finger on row pos of the list, moved dx sideways, then lifted. */
    static void touch(ListView list, int pos, int dx) {
        View row = list.getChildAt(pos);
        // The touch point is the row's horizontal centre and vertical middle, in the list's
        // coordinates.
        float x = row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Four moves, 10 ms apart, each adding a quarter of dx; for dx -150 the x offsets are
        // -37.5, -75, -112.5 and -150.
        for (int s = 1; s <= 4; s++) list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * s, MotionEvent.ACTION_MOVE, x + dx * s / 4f, y, 0));
        // The finger lifts at 60 ms, at the full offset.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x + dx, y, 0));
        Ui.idle(500);
    }

}
