/*
 * Robolectric tests for connecting Facebook, Twitter and LinkedIn accounts, choosing weekly social
 * posts and the Promote My App screen. Before each test the backend is restarted, any Facebook
 * session is logged out, and preferences are set to a signed-in agent, user 201. Tests set up
 * backend state with post(), which adds that user's identity fields, and read it back with
 * tokens(). The Twitter and LinkedIn OAuth flows run without a network: the Twitter test sends
 * back the browser's callback intent, and the LinkedIn test calls the WebView client's
 * shouldOverrideUrlLoading. Loads run asynchronously, so conditions are awaited with Ui.until, and
 * child screens return through receiveResult.
 */
package com.calvorix.realresults;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static android.view.View.GONE;
import static android.view.View.VISIBLE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import com.calvorix.SallyMcGarr.R;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.norlator.config.Endpoints;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Social accounts, weekly posts and promoting the app, run against the stand-in (sending to contacts: ScreensTest). */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {
    /**
     * Two Facebook entries: the personal account, unselected, and one business page marked
     * selected. Saving them through saveTokens gives the backend a connected Facebook account with
     * that page chosen.
     */
    static final String FB_PAGES = "[{\"id\":\"9001\",\"access_token\":\"u\",\"type\":\"user\",\"name\":\"Dana Fischer\",\"selected\":\"0\"},"
            + "{\"id\":\"9101\",\"access_token\":\"page-9101\",\"type\":\"page\",\"name\":\"Harbour Realty\",\"selected\":\"1\"}]";

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Facebook's current access token is process-wide, so logging out keeps a session from an
        // earlier test from changing what the screens show.
        LoginManager.getInstance().logOut();
        // as the splash and Dana's agent log-in leave them
        Ui.prefs().edit().putString("id", "1").putString("user_id", "201").putString("user_email", "dana@agents.example")
                .putString("account_type", "agent").putString("account_type_id", "8")
                .putString("primary_color", "#E33E87").putString("secondary_color", "#3A3F51").commit();
    }

    // ---- 1. Manage Social

    @Test
    public void manageSocialLabelsOpenEachScreenAndRefreshOnReturn() throws Exception {
        // A stored Twitter token before opening makes ConnectSocial label the Twitter button for
        // editing rather than connecting.
        post(Endpoints.saveTwitterToken, "twitter_id", "7001", "screenName", "danafischer");
        Intent i = Ui.menuRow("Manage Social");
        // The Menu row opens ConnectSocial with weeklyPost set to "1", which each account screen
        // below must also receive.
        assertEquals("1", i.getStringExtra("weeklyPost"));
        ConnectSocial a = Ui.open(ConnectSocial.class, i);
        assertTrue(Ui.until(() -> text(a, R.id.twitter_btn).equals("Edit Twitter Account")));
        assertEquals("Connect Facebook", text(a, R.id.facebook_btn));
        assertEquals("Connect Linkedin", text(a, R.id.linkedin_btn));

        Intent[] opened = new Intent[3];
        int[] buttons = {R.id.facebook_btn, R.id.twitter_btn, R.id.linkedin_btn};
        Class<?>[] screens = {ManageFacebook.class, ManageTwitter.class, ManageLinkedin.class};
        // Each of the three buttons must start its own account screen and pass weeklyPost on.
        for (int k = 0; k < 3; k++) {
            a.findViewById(buttons[k]).performClick();
            opened[k] = Ui.nextStarted();
            assertEquals(screens[k].getName(), opened[k].getComponent().getClassName());
            assertEquals("1", opened[k].getStringExtra("weeklyPost"));
        }
        // LinkedIn is saved while its screen is open. Even a cancelled return must make
        // ConnectSocial re-read the accounts and relabel the button.
        post(Endpoints.saveLinkedinToken, "linkedin_id", "Lk8001", "name", "Dana Fischer");
        shadowOf(a).receiveResult(opened[2], RESULT_CANCELED, null);
        assertTrue(Ui.until(() -> text(a, R.id.linkedin_btn).equals("Edit Linkedin Account")));
    }

    @Test
    public void manageSocialResyncsFacebookOnlyWhenItsScreenSaved() throws Exception {
        ConnectSocial a = Ui.open(ConnectSocial.class, new Intent().putExtra("weeklyPost", "1"));
        // Waiting for has_fb_account_connect to become "0" shows that the screen's first sync has
        // finished.
        assertTrue(Ui.until(() -> "0".equals(Ui.prefs().getString("has_fb_account_connect", null))));
        a.findViewById(R.id.facebook_btn).performClick();
        Intent fb = Ui.nextStarted();
        post(Endpoints.saveTokens, "tokens", FB_PAGES);
        shadowOf(a).receiveResult(fb, RESULT_CANCELED, null);
        // After a cancelled return, the 1500 ms pause gives any refresh time to run. The label
        // must stay unchanged, because Facebook is re-synced only on RESULT_OK.
        Ui.idle(1500);
        assertEquals("Connect Facebook", text(a, R.id.facebook_btn));
        shadowOf(a).receiveResult(fb, RESULT_OK, new Intent());
        assertTrue(Ui.until(() -> text(a, R.id.facebook_btn).equals("Edit Facebook Pages")));
    }

    // ---- 2. Facebook

    @Test
    public void facebookLogsInListsPagesAndSavesTheChosenOnes() throws Exception {
        ManageFacebook a = Ui.open(ManageFacebook.class, new Intent().putExtra("weeklyPost", "1"));
        ListView l = a.findViewById(R.id.listPages);
        // Four adapter rows: a section heading and one entry for the personal account, then a
        // heading and one entry for business pages.
        assertTrue(Ui.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 4));
        assertEquals(List.of("PERSONAL PAGE", "Dana Fischer", "BUSINESS PAGE", "Harbour Realty"), rows(l));
        assertEquals(VISIBLE, a.findViewById(R.id.saveBtn).getVisibility());
        assertEquals(GONE, a.findViewById(R.id.connectBtn).getVisibility());

        // Row 3 is the business page. It is the only box ticked, so it is the only page saved.
        box(l, 3).performClick();
        a.findViewById(R.id.saveBtn).performClick();
        assertTrue(Ui.until(() -> "Facebook connected.".equals(Ui.alert())));
        ok();
        assertTrue(a.isFinishing());
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("1", Ui.prefs().getString("has_fb_account_connect", ""));
        JSONObject t = tokens();
        assertEquals("1", t.getString("has_fb_account_connect"));
        // The backend keeps just the fb_id of each ticked page.
        assertEquals("[{\"fb_id\":\"9101\"}]", t.getJSONArray("facebook").toString());
    }

    @Test
    public void facebookReopensWithSavedPagesTickedAndLogsOut() throws Exception {
        post(Endpoints.saveTokens, "tokens", FB_PAGES);
        ManageFacebook a = Ui.open(ManageFacebook.class, new Intent().putExtra("weeklyPost", "1"));
        ListView l = a.findViewById(R.id.listPages);
        // The page saved as selected comes back ticked, and the personal account at row 1 does
        // not.
        assertTrue(Ui.until(() -> l.getAdapter() != null && l.getAdapter().getCount() == 4 && box(l, 3).isChecked()));
        assertFalse(box(l, 1).isChecked());
        assertEquals(VISIBLE, a.findViewById(R.id.cancelBtn).getVisibility());

        a.findViewById(R.id.cancelBtn).performClick();
        assertTrue(Ui.until(() -> "Facebook disconnected.".equals(Ui.alert())));
        // Disconnecting clears the Facebook SDK session as well as the preference and the backend
        // flag.
        assertNull(AccessToken.getCurrentAccessToken());
        assertEquals("0", Ui.prefs().getString("has_fb_account_connect", ""));
        assertEquals("0", tokens().getString("has_fb_account_connect"));
    }

    // ---- 3. Twitter

    @Test
    public void twitterConnectsThroughTheBrowserAndShowsItOnReopening() throws Exception {
        // setup() runs the activity through resume, which starts the browser step that
        // browserReturns waits for.
        ActivityController<ManageTwitter> c = Robolectric.buildActivity(ManageTwitter.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageTwitter.class).putExtra("weeklyPost", "1")).setup();
        ManageTwitter a = c.get();
        browserReturns(c, "&oauth_verifier=v7001");
        ListView l = a.findViewById(R.id.listTwitters);
        assertTrue(Ui.until(() -> a.findViewById(R.id.cancelBtn).getVisibility() == VISIBLE));
        assertEquals(List.of("Dana Fischer"), rows(l));
        assertEquals(GONE, a.findViewById(R.id.connectBtn).getVisibility());
        assertEquals("Twitter", text(a, R.id.pagetitle));
        // The profile image URL is stored under a preference key made of the Twitter id followed
        // by "profile_image_url".
        assertEquals("https://admin.backend.example/img/tw7001.png", Ui.prefs().getString("7001profile_image_url", ""));
        JSONObject t = tokens();
        assertEquals("1", t.getString("has_twitter_account_connect"));
        assertEquals("[{\"twitter_id\":\"7001\"}]", t.getJSONArray("twitter").toString());

        ManageTwitter b = Ui.open(ManageTwitter.class, new Intent().putExtra("weeklyPost", "1"));
        ListView l2 = b.findViewById(R.id.listTwitters);
        assertTrue(Ui.until(() -> l2.getAdapter() != null));
        assertEquals(List.of("Dana Fischer"), rows(l2));
        assertEquals(VISIBLE, b.findViewById(R.id.cancelBtn).getVisibility());
        // When the account is already connected, reopening starts no browser intent.
        assertNull(Ui.nextStarted());
    }

    @Test
    public void twitterDeniedInTheBrowserSavesNothing() throws Exception {
        ActivityController<ManageTwitter> c = Robolectric.buildActivity(ManageTwitter.class,
                new Intent(RuntimeEnvironment.getApplication(), ManageTwitter.class).putExtra("weeklyPost", "1")).setup();
        // A denied callback carries no verifier, so the screen alerts, keeps Connect visible and
        // saves no token.
        browserReturns(c, "&denied=1");
        assertTrue(Ui.until(() -> String.valueOf(Ui.alert()).startsWith("We need your permission to post on Twitter")));
        assertEquals(VISIBLE, c.get().findViewById(R.id.connectBtn).getVisibility());
        assertEquals("0", tokens().getString("has_twitter_account_connect"));
    }

    @Test
    public void twitterDisconnects() throws Exception {
        post(Endpoints.saveTwitterToken, "twitter_id", "7001", "screenName", "danafischer");
        // The preferences are set as a finished connection leaves them, so the screen opens in its
        // connected state.
        Ui.prefs().edit().putString("has_twitter_account_connect", "1").putString("7001name", "Dana Fischer").commit();
        ManageTwitter a = Ui.open(ManageTwitter.class, new Intent().putExtra("weeklyPost", "1"));
        assertTrue(Ui.until(() -> a.findViewById(R.id.cancelBtn).getVisibility() == VISIBLE));
        a.findViewById(R.id.cancelBtn).performClick();
        assertTrue(Ui.until(() -> "Twitter disconnected.".equals(Ui.alert())));
        ok();
        // Disconnecting finishes the screen with RESULT_OK, so callers can resync.
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("0", Ui.prefs().getString("has_twitter_account_connect", ""));
        assertEquals("0", tokens().getString("has_twitter_account_connect"));
    }

    // ---- 4. LinkedIn

    @Test
    public void linkedinSignsInThroughItsPageAndShowsTheNameOnReopening() throws Exception {
        ManageLinkedin a = Ui.open(ManageLinkedin.class, new Intent().putExtra("weeklyPost", "1"));
        Dialog d = ShadowDialog.getLatestDialog();
        WebView w = d.findViewById(R.id.webview);
        // The sign-in dialog's WebView first loads the authorization page. Its state parameter is
        // kept for the redirects below.
        Uri page = Uri.parse(shadowOf(w).getLastLoadedUrl());
        assertEquals("/uas/oauth2/authorization", page.getPath());
        // A navigation to another LinkedIn page returns true. The screen loads it into the same
        // WebView itself, leaving the dialog open.
        assertTrue(navigate(w, "https://www.linkedin.com/uas/login-submit"));
        assertTrue(d.isShowing());
        assertEquals("https://www.linkedin.com/uas/login-submit", shadowOf(w).getLastLoadedUrl());
        // A redirect carrying the matching state and a code closes the dialog and completes the
        // connection.
        navigate(w, "https://www.redirect.example/?state=" + page.getQueryParameter("state") + "&code=Lk8001");
        assertFalse(d.isShowing());
        ListView l = a.findViewById(R.id.listPages);
        assertTrue(Ui.until(() -> l.getAdapter() != null));
        assertEquals(List.of("Dana Fischer"), rows(l));
        assertEquals(VISIBLE, a.findViewById(R.id.cancelBtn).getVisibility());
        assertEquals("1", tokens().getString("has_linkedin_account_connect"));

        int dialogs = ShadowDialog.getShownDialogs().size();
        ManageLinkedin b = Ui.open(ManageLinkedin.class, new Intent().putExtra("weeklyPost", "1"));
        assertEquals(List.of("Dana Fischer"), rows(b.findViewById(R.id.listPages)));
        assertEquals(GONE, b.findViewById(R.id.connectBtn).getVisibility());
        // Reopening after connecting shows the saved name and opens no new sign-in dialog.
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void linkedinRefusesRedirectsWithAForeignStateOrNoCode() throws Exception {
        Ui.open(ManageLinkedin.class, new Intent().putExtra("weeklyPost", "1"));
        WebView w = ShadowDialog.getLatestDialog().findViewById(R.id.webview);
        String state = Uri.parse(shadowOf(w).getLastLoadedUrl()).getQueryParameter("state");
        // A redirect with a state other than the one issued is ignored: no token is stored and no
        // alert appears.
        navigate(w, "https://www.redirect.example/?state=other&code=Lk8001");
        Ui.idle(1500);
        assertNull(Ui.prefs().getString("linkedin_token", null));
        assertNull(Ui.alert());
        // With the matching state but an error in place of a code, the screen alerts that
        // permission is needed and stores nothing.
        navigate(w, "https://www.redirect.example/?state=" + state + "&error=user_cancelled_login");
        assertTrue(String.valueOf(Ui.alert()).startsWith("We need your permission to post on Linkedin"));
        Ui.idle(1500);
        assertNull(Ui.prefs().getString("linkedin_token", null));
        assertEquals("0", tokens().getString("has_linkedin_account_connect"));
    }

    @Test
    public void linkedinDisconnects() throws Exception {
        post(Endpoints.saveLinkedinToken, "linkedin_id", "Lk8001", "name", "Dana Fischer");
        // The preferences are set as a finished LinkedIn sign-in leaves them, including the name
        // stored under the LinkedIn id plus "name".
        Ui.prefs().edit().putString("has_linkedin_account_connect", "1").putString("linkedin_id", "Lk8001")
                .putString("Lk8001name", "Dana Fischer").commit();
        ManageLinkedin a = Ui.open(ManageLinkedin.class, new Intent().putExtra("weeklyPost", "1"));
        assertEquals(VISIBLE, a.findViewById(R.id.cancelBtn).getVisibility());
        a.findViewById(R.id.cancelBtn).performClick();
        assertTrue(Ui.until(() -> "Linkedin disconnected.".equals(Ui.alert())));
        ok();
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("0", tokens().getString("has_linkedin_account_connect"));
        Ui.open(ManageLinkedin.class, new Intent().putExtra("weeklyPost", "1"));
        // Once disconnected, opening the screen again shows the sign-in dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    // ---- 5. Weekly posts

    @Test
    public void weeklyPostsOnTheConnectedChannelsAreSaved() throws Exception {
        post(Endpoints.saveTokens, "tokens", FB_PAGES);
        post(Endpoints.saveTwitterToken, "twitter_id", "7001", "screenName", "danafischer");
        WeeklySchedule a = Ui.open(WeeklySchedule.class, Ui.menuRow("Scheduled Posts"));
        CheckBox fb = a.findViewById(R.id.facebookCheck), tw = a.findViewById(R.id.twitterCheck);
        // With Facebook and Twitter both connected, the prompt to connect social accounts is
        // hidden and both channel boxes are enabled.
        assertTrue(Ui.until(() -> a.findViewById(R.id.social_btn).getVisibility() == GONE));
        assertTrue(fb.isEnabled() && tw.isEnabled());
        assertEquals("Edit Facebook Pages", text(a, R.id.facebook_btn));
        a.findViewById(R.id.facebook_btn).performClick();
        assertEquals(ManageFacebook.class.getName(), Ui.nextStarted().getComponent().getClassName());

        // Ticks both channels. Saving stores a subscription flag for each on the backend.
        fb.performClick();
        tw.performClick();
        a.findViewById(R.id.save_btn).performClick();
        assertTrue(Ui.until(() -> "Saved.".equals(Ui.alert())));
        ok();
        assertEquals(RESULT_OK, shadowOf(a).getResultCode());
        JSONObject t = tokens();
        assertEquals("1", t.getString("facebook_subscribed"));
        assertEquals("1", t.getString("twitter_subscribed"));
    }

    @Test
    public void weeklyPostsOfferOnlyConnectedChannelsAndResyncOnReturn() throws Exception {
        WeeklySchedule a = Ui.open(WeeklySchedule.class, null);
        // With no account connected, has_social_connect becomes "0", only the connect prompt
        // shows, and the Facebook section stays hidden.
        assertTrue(Ui.until(() -> "0".equals(Ui.prefs().getString("has_social_connect", null))));
        assertEquals(VISIBLE, a.findViewById(R.id.social_btn).getVisibility());
        assertEquals(GONE, a.findViewById(R.id.facebookView).getVisibility());
        a.findViewById(R.id.social_btn).performClick();
        Intent i = Ui.nextStarted();
        assertEquals(ConnectSocial.class.getName(), i.getComponent().getClassName());
        assertEquals("1", i.getStringExtra("weeklyPost"));

        post(Endpoints.saveTwitterToken, "twitter_id", "7001", "screenName", "danafischer");
        // Twitter is connected while ConnectSocial is open. Even a cancelled return must make the
        // schedule re-read the accounts.
        shadowOf(a).receiveResult(i, RESULT_CANCELED, null);
        CheckBox fb = a.findViewById(R.id.facebookCheck), tw = a.findViewById(R.id.twitterCheck);
        assertTrue(Ui.until(() -> a.findViewById(R.id.twitterView).getVisibility() == VISIBLE));
        assertTrue(tw.isEnabled());
        // Facebook is still not connected, so its box stays disabled while Twitter's is enabled.
        assertFalse(fb.isEnabled());
        assertEquals("Edit Twitter Account", text(a, R.id.twitter_btn));
        assertEquals("Connect Facebook", text(a, R.id.facebook_btn));
        a.findViewById(R.id.twitter_btn).performClick();
        assertEquals(ManageTwitter.class.getName(), Ui.nextStarted().getComponent().getClassName());
    }

    // ---- 6. Promote My App

    @Test
    public void promoteAppOpensSendToContactsAndWeeklyPosts() throws Exception {
        PromoteApp a = Ui.open(PromoteApp.class, Ui.menuRow("Promote My App"));
        assertTrue(Ui.until(() -> a.findViewById(R.id.social_btn).getVisibility() == VISIBLE));
        a.findViewById(R.id.sendToContacts_btn).performClick();
        assertEquals(SendToContacts.class.getName(), Ui.nextStarted().getComponent().getClassName());
        a.findViewById(R.id.social_btn).performClick();
        assertEquals(WeeklySchedule.class.getName(), Ui.nextStarted().getComponent().getClassName());
    }

    @Test
    public void promoteAppHidesWeeklyPostsWhenTheServerOffersNone() throws Exception {
        // The backend is restarted with show_schedule "0", and the preference is then forced to
        // "1", so the screen can only hide weekly posts from what the server reports.
        StandIn.start("show_schedule", "0");
        Intent i = Ui.menuRow("Promote My App");
        Ui.prefs().edit().putString("show_schedule", "1").commit();
        PromoteApp a = Ui.open(PromoteApp.class, i);
        assertTrue(Ui.until(() -> a.findViewById(R.id.social_btn).getVisibility() == GONE));
        assertEquals("0", Ui.prefs().getString("show_schedule", ""));
    }

    // ---- helpers

    private static List<String> rows(ListView l) {
        List<String> r = new ArrayList<>();
        // Unlike SearchProvidersJobsTest's rows, this flattens every text of every row into one
        // list. Headings and entries therefore appear as separate items.
        for (int p = 0; p < l.getAdapter().getCount(); p++) r.addAll(Ui.texts(l.getAdapter().getView(p, null, l)));
        return r;
    }

    private static CheckBox box(ListView l, int p) {
        // Lays out the adapter's rows as children, so getChildAt(p) returns the real row holding
        // the checkbox.
        shadowOf(l).populateItems();
        return l.getChildAt(p).findViewById(R.id.pageCheck);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void ok() {
        // Accepts the latest alert. On the save and disconnect alerts this finishes the screen
        // with its result set.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(100);
    }

    /** The host's browser: on the authenticate page the app opened, it returns through the oauth:// callback. */
    private static void browserReturns(ActivityController<ManageTwitter> c, String result) {
        Intent[] page = new Intent[1];
        // Waits for the intent the screen starts to open Twitter's authenticate page in the
        // browser.
        assertTrue(Ui.until(() -> (page[0] = Ui.nextStarted()) != null));
        Uri u = page[0].getData();
        // Compares the address with its query string removed, because the request token in the
        // query is different each run.
        assertEquals("https://api.twitter.com/oauth/authenticate", u.toString().replaceFirst("\\?.*", ""));
        // The callback returns the same oauth_token the page was opened with, followed by the
        // test's result parameters, for example a verifier or a denial.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("oauth://com.calvorix.SallyMcGarr?oauth_token="
                + u.getQueryParameter("oauth_token") + result)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo r = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(back, 0);
        assertEquals(ManageTwitter.class.getName(), r.activityInfo.name);
        // The manifest must route the callback to ManageTwitter as singleTask, which is why
        // delivering it through newIntent to the running instance matches the real flow.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, r.activityInfo.launchMode);
        c.newIntent(back);
    }

    /** The sign-in page's part: a navigation reaches the WebView's client as the page makes it. */
    private static boolean navigate(WebView w, String url) {
        // Calls the WebView's client directly, as a page navigation would. A true result means the
        // app handled the URL itself.
        boolean r = shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url);
        Ui.idle(100);
        return r;
    }

    /** Posts to a script of the stand-in as Dana (id 201); the reply. */
    private static JSONObject post(String url, String... kv) throws Exception {
        // Every post carries the signed-in user's app and user ids in both spellings the scripts
        // read, and cancel "0". The caller's pairs follow.
        List<String> dana = new ArrayList<>(Arrays.asList("app_user_id", "1", "user_id", "201", "userId", "201", "cancel", "0"));
        dana.addAll(Arrays.asList(kv));
        return Ui.post(url, dana.toArray(new String[0]));
    }

    /** What the store holds for Dana's social accounts (user_social_tokens.php). */
    private static JSONObject tokens() throws Exception {
        // The userSocialTokens script returns the connection flags, subscriptions and saved
        // account ids the tests check.
        return post(Endpoints.userSocialTokens);
    }
}
