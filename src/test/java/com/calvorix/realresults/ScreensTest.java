/*
 * Robolectric tests that drive the login, client sign-up, send-to-contacts and edit-provider
 * screens through clicks and typing, then check the alerts, saved preferences and backend replies.
 * Each test starts StandIn, runs the splash, opens a screen and acts on its views. The field
 * started holds the most recent Intent routed to or followed. follow sets it and handBack reads it
 * to return a result, so handBack must come after follow for the same pair of screens.
 * PhoneContacts serves the device contacts to SendToContacts once contacts() has registered it.
 */
package com.calvorix.realresults;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.view.View;
import android.widget.ListView;
import com.calvorix.SallyMcGarr.R;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


/**
 * Every test runs on a 400 by 1600 dp screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1600dp")
public class ScreensTest {
    /**
     * Flat key/value pairs stored as prefs, giving a signed-in agent with user id 201 and office
     * 301.
     */
    static final String[] DANA = { "user_id", "201", "user_email", "dana@agents.example", "account_type", "agent", "account_type_id", "8", "office_id", "301" };
    /**
     * Last Intent set by splash or follow; handBack passes it back as the request Intent.
     */
    Intent started;

    @Before
    public void setUp() throws Exception {
        // Starts with no settings; tests that need other settings call start again with key/value
        // pairs.
        StandIn.start();
    }

    /** Runs the splash with these prefs stored first (as a sign-in leaves them); returns the Intent it routes to. */
    private Intent splash(String... prefs) {
        return started = Ui.splash(prefs);
    }

    /** Opens the screen the caller started for a result. */
    private <T extends Activity> T follow(Activity caller, Class<T> c) {
        assertTrue(Ui.until(() -> {
            // Pops the caller's started-for-result Intents one by one and stops at the first that
            // targets c; earlier Intents aimed at other screens are discarded.
            for (IntentForResult r; (r = shadowOf(caller).getNextStartedActivityForResult()) != null; )
                if (r.intent.getComponent() != null && r.intent.getComponent().getClassName().equals(c.getName())) return (started = r.intent) != null;
            return false;
        }));
        // Builds the screen with the captured Intent and runs it through setup, so it is created,
        // started and resumed.
        return Robolectric.buildActivity(c, started).setup().get();
    }

    /** Hands the finished screen's result back to its caller. */
    private void handBack(Activity caller, Activity done) {
        assertTrue(Ui.until(done::isFinishing));
        // Delivers the finished screen's result code and result Intent to the caller's
        // onActivityResult.
        shadowOf(caller).receiveResult(started, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void clickRow(ListView list, String label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is inflated fresh with a null convertView, and the first row for which
            // Ui.texts contains the label is clicked.
            View row = list.getAdapter().getView(i, null, list);
            if (Ui.texts(row).contains(label)) {
                row.performClick();
                return;
            }
        }
        fail("no row " + label);
    }

    private static boolean alertSays(String message) {
        return Ui.until(() -> message.equals(Ui.alert()));
    }

    // ---- UserLogin

    @Test
    public void loginFromMenuSignsInAndRebuildsMenu() throws Exception {
        splash();
        SettingsActivity menu = Ui.open(SettingsActivity.class, null);
        // A signed-out menu offers Login.
        clickRow(menu.menuList, "Login");
        UserLogin login = follow(menu, UserLogin.class);
        // Padded with spaces; the prefs check below expects the address stored without them.
        Ui.type(login, R.id.email_edit, " dana@agents.example ");
        Ui.type(login, R.id.password_edit, "dana123");
        click(login, R.id.loginBtn);
        handBack(menu, login);
        assertEquals("201", Ui.prefs().getString("user_id", ""));
        assertEquals("dana@agents.example", Ui.prefs().getString("user_email", ""));
        assertEquals("agent/8/301/Dana Fischer/Dana", Ui.prefs().getString("account_type", "") + "/" + Ui.prefs().getString("account_type_id", "") + "/"
                + Ui.prefs().getString("office_id", "") + "/" + Ui.prefs().getString("fullname", "") + "/" + Ui.prefs().getString("firstname", ""));
        // Once the result is handed back, the menu lists Logout instead of Login.
        assertTrue(menu.menuItems.contains("Logout"));
        assertFalse(menu.menuItems.contains("Login"));
    }

    @Test
    public void loginRefusesEmptyFieldAndShowsWrongPasswordMessage() throws Exception {
        splash();
        UserLogin login = Ui.open(UserLogin.class, null);
        Ui.type(login, R.id.email_edit, "dana@agents.example");
        click(login, R.id.loginBtn);
        // With the password blank, the alert is checked at once, without waiting.
        assertEquals("Please enter your email and password.", Ui.alert());
        Ui.type(login, R.id.password_edit, "dana124");
        click(login, R.id.loginBtn);
        // The wrong password only produces an alert; the screen stays open and no user id is
        // stored.
        assertTrue(alertSays("Wrong email or password."));
        assertFalse(login.isFinishing());
        assertEquals("", Ui.prefs().getString("user_id", ""));
    }

    // ---- ClientSignUp

    @Test
    public void signUpFromSplashCreatesClientOnInvitedList() throws Exception {
        // With client_login_require set to 1, the splash routes to ClientSignUp.
        StandIn.start("client_login_require", "1");
        Intent next = splash();
        assertEquals(ClientSignUp.class.getName(), next.getComponent().getClassName());
        ClientSignUp form = Ui.open(ClientSignUp.class, next);
        Ui.type(form, R.id.firstname_edit, "Robin");
        Ui.type(form, R.id.lastname_edit, "Hale");
        Ui.type(form, R.id.email_edit, "robin@clients.example");
        Ui.type(form, R.id.password_edit, "robin1");
        Ui.type(form, R.id.invite_code_edit, "omar");
        click(form, R.id.signUpBtn);
        assertTrue(Ui.until(() -> (started = Ui.nextStarted()) != null));
        assertEquals(tabActivity.class.getName(), started.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK replaces the task, so the sign-up screen is not left
        // beneath the tabs.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, started.getFlags());
        assertEquals("client/robin@clients.example", Ui.prefs().getString("account_type", "") + "/" + Ui.prefs().getString("user_email", ""));
        // The invite code placed the client under agent 202 and list 502.
        assertEquals("202/502", Ui.prefs().getString("agent_id", "") + "/" + Ui.prefs().getString("list_id", ""));
        String id = Ui.prefs().getString("user_id", "");
        // The new account must sign in with the same password and return the same user id.
        JSONObject login = Ui.post("user_login", "email", "robin@clients.example", "password", "robin1");
        assertEquals(id, login.getString("user_id"));
        assertTrue(Ui.post("view_past_preferred_agents", "user_id", id).toString().contains("\"list_id\":\"502\""));
    }

    @Test
    public void signUpRefusesEmptyFieldAndUnknownInviteCode() throws Exception {
        StandIn.start("client_login_require", "1");
        ClientSignUp form = Ui.open(ClientSignUp.class, splash());
        Ui.type(form, R.id.firstname_edit, "Robin");
        Ui.type(form, R.id.email_edit, "robin@clients.example");
        Ui.type(form, R.id.password_edit, "robin1");
        click(form, R.id.signUpBtn);
        // Last name and invite code are still blank.
        assertEquals("Please fill in all fields.", Ui.alert());
        Ui.type(form, R.id.lastname_edit, "Hale");
        Ui.type(form, R.id.invite_code_edit, "NOPE");
        click(form, R.id.signUpBtn);
        assertTrue(alertSays("Invalid invite code."));
        // An invalid invite code starts no screen and creates no account, so a login for that
        // email returns status 0.
        assertNull(Ui.nextStarted());
        assertEquals("0", Ui.post("user_login", "email", "robin@clients.example", "password", "robin1").getString("status"));
    }

    // ---- SendToContacts

    /** The phone's contacts store as ContactsContract lays it out: raw contacts and their data rows. */
    public static class PhoneContacts extends ContentProvider {
        /**
         * Every data row inserted, in insertion order; a row's position plus one is the id
         * returned for it.
         */
        final List<ContentValues> data = new ArrayList<>();
        /**
         * Counter that supplies raw-contact ids, starting at 1.
         */
        long raw;

        @Override public boolean onCreate() { return true; }

        @Override public Uri insert(Uri uri, ContentValues v) {
            // A raw contact only receives an id and stores no row.
            if (uri.equals(RawContacts.CONTENT_URI)) return ContentUris.withAppendedId(uri, ++raw);
            data.add(v);
            return ContentUris.withAppendedId(uri, data.size());
        }

        /** Phone.CONTENT_URI and Email.CONTENT_URI: the data rows of that kind, with their contact's name, by name. */
        @Override public Cursor query(Uri uri, String[] cols, String sel, String[] args, String order) {
            // Any URI other than Phone.CONTENT_URI is answered with email rows.
            String kind = uri.equals(Phone.CONTENT_URI) ? Phone.CONTENT_ITEM_TYPE : Email.CONTENT_ITEM_TYPE;
            List<Object[]> rows = new ArrayList<>();
            for (ContentValues v : data) if (kind.equals(v.getAsString(Data.MIMETYPE))) {
                Object[] row = new Object[cols.length];
                // DISPLAY_NAME is looked up through the row's raw contact; every other column is
                // read from the stored values, and Phone.NUMBER and Email.ADDRESS both resolve to
                // DATA1.
                for (int i = 0; i < cols.length; i++) row[i] = cols[i].equals(Data.DISPLAY_NAME) ? name(v.getAsLong(Data.RAW_CONTACT_ID)) : v.get(cols[i]);
                rows.add(row);
            }
            // Rows are sorted by the string value of whichever column the caller requested first;
            // the selection, its arguments and the sort order are ignored.
            rows.sort((a, b) -> String.valueOf(a[0]).compareTo(String.valueOf(b[0])));
            MatrixCursor c = new MatrixCursor(cols);
            for (Object[] row : rows) c.addRow(row);
            return c;
        }

        String name(long rawId) {
            // Returns the DISPLAY_NAME of the raw contact's structured-name row, or null if it has
            // none.
            for (ContentValues v : data) if (v.getAsLong(Data.RAW_CONTACT_ID) == rawId && StructuredName.CONTENT_ITEM_TYPE.equals(v.getAsString(Data.MIMETYPE))) return v.getAsString(StructuredName.DISPLAY_NAME);
            return null;
        }

        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Saves a contact as the phone's contacts app does, and lets the app read contacts. */
    private static void contact(String name, String kind, String value) {
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        // The raw contact is inserted first because both data rows need its id.
        long id = ContentUris.parseId(r.insert(RawContacts.CONTENT_URI, new ContentValues()));
        ContentValues v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        v.put(StructuredName.DISPLAY_NAME, name);
        r.insert(Data.CONTENT_URI, v);
        v = new ContentValues();
        v.put(Data.RAW_CONTACT_ID, id);
        v.put(Data.MIMETYPE, kind);
        v.put(Data.DATA1, value);
        r.insert(Data.CONTENT_URI, v);
    }

    private static void contacts() {
        // Registers PhoneContacts under the contacts authority, so the app's queries reach it.
        Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
        contact("Bo Reid", Phone.CONTENT_ITEM_TYPE, "416-555-0302");
        // Ann Lee is saved after Bo Reid, but the provider's sorting still puts her at index 0.
        contact("Ann Lee", Phone.CONTENT_ITEM_TYPE, "416-555-0301");
        contact("Cy Moss", Email.CONTENT_ITEM_TYPE, "cy@mail.example");
        // Without this permission the app cannot read contacts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    }

    private static void tick(ListView list, int i) {
        // Clicks position i with a freshly inflated row and passes i as the item id.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void sendToContactsFromShareListSendsTickedContacts() throws Exception {
        contacts();
        splash(DANA);
        Intent i = new Intent().putExtra("vendor_id", "201").putExtra("office_id", "301").putExtra("account_type", "8").putExtra("list_id", "501")
                .putExtra("owner", "1").putExtra("business", "1").putExtra("promote_app_subject", "Dana's list")
                .putExtra("promote_app_email", "Join my list").putExtra("promote_app_sms", "Join my list");
        ShareList share = Ui.open(ShareList.class, i);
        clickRow(share.optionList, "Send To Contacts");
        SendToContacts send = follow(share, SendToContacts.class);
        ListView list = send.findViewById(R.id.contactList);
        // Each row shows the name and the number or address on two lines, so Cy Moss's email row
        // is at index 2, after the two phone contacts.
        assertEquals("Ann Lee\n416-555-0301", list.getAdapter().getItem(0));
        assertEquals("Cy Moss\ncy@mail.example", list.getAdapter().getItem(2));
        tick(list, 0);
        tick(list, 2);
        click(send, R.id.sendBtn);
        // Only the two ticked contacts are sent.
        assertTrue(alertSays("Invitations sent: 2."));
        assertTrue(Ui.until(() -> {
            try {
                return Ui.post("view_stat", "list_id", "501").getString("app_share_count").equals("8");
            } catch (Exception e) {
                // Rethrows a failed post unchecked from inside the lambda.
                throw new RuntimeException(e);
            }
        }));
        // Going back finishes the screen, so its result can be handed to ShareList.
        click(send, R.id.back);
        handBack(share, send);
    }

    @Test
    public void sendToContactsFromPromoteAppFetchesTextsAndWantsATick() throws Exception {
        contacts();
        splash(DANA);
        PromoteApp promote = Ui.open(PromoteApp.class, Ui.menuRow("Promote My App"));
        click(promote, R.id.sendToContacts_btn);
        SendToContacts send = follow(promote, SendToContacts.class);
        // The texts are fetched when the screen opens, so the test waits for sms before it checks
        // subject.
        assertTrue(Ui.until(() -> send.sms.equals("Get my list on Real Results")));
        assertEquals("Real Results", send.subject);
        click(send, R.id.sendBtn);
        // Sending with nothing ticked only raises an alert.
        assertEquals("Please select at least one contact.", Ui.alert());
        // Index 1 is Bo Reid's phone row.
        tick(send.contactList, 1);
        click(send, R.id.sendBtn);
        assertTrue(alertSays("Invitations sent: 1."));
    }

    // ---- EditProvider

    @Test
    public void editProviderRefusesEmptyName() throws Exception {
        splash(DANA);
        // An empty provider_id with isAdd set to 1 opens the form for adding a provider.
        EditProvider form = Ui.open(EditProvider.class, new Intent().putExtra("provider_id", "").putExtra("vendor_id", "201").putExtra("isAdd", "1"));
        Ui.type(form, R.id.company_edit, "Green Roofs");
        click(form, R.id.saveBtn);
        assertEquals("Please enter Name and Category.", Ui.alert());
        assertFalse(form.isFinishing());
        // A refused save finishes nothing and leaves no edited extra in the result Intent.
        assertFalse(shadowOf(form).getResultIntent().hasExtra("edited"));
    }
}
