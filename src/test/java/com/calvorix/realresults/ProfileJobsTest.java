/*
 * Robolectric tests for the profile screens reached from Menu rows: AgentProfileEdit,
 * ClientProfile and ProfileEdit. They check which fields show, how typed text is reformatted,
 * which validation alert each save gives and what the server stores. stored() reads a user back by
 * posting vendor_id to Endpoints.profileView and taking its "vendor" object. settle() waits after
 * each tap until no progress dialog shows, so alerts and results are read only after a request
 * finishes. photo() plays the picker round trip by hand. OneGeocoder fixes the point saved with an
 * address, and setUp sets the SIM country to "ca".
 */
package com.calvorix.realresults;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ProfileJobsTest.OneGeocoder.class)
public class ProfileJobsTest {

    /** The device geocoder: every address is found at one point. */
    @Implements(Geocoder.class)
    public static class OneGeocoder {
        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            Address a = new Address(Locale.CANADA);
            a.setLatitude(43.65);
            a.setLongitude(-79.38);
            return Collections.singletonList(a);
        }
    }

    @Before
    public void setUp() throws Exception {
        // StandIn.start() with no arguments; one test passes a key and value instead to change a
        // reply.
        StandIn.start();
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
        Context c = RuntimeEnvironment.getApplication();
        // Sets the SIM country ISO through the TelephonyManager shadow before any screen opens.
        shadowOf((TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso("ca");
    }

    static SettingsActivity menu() {
        SettingsActivity s = Ui.open(SettingsActivity.class, null);
        settle();
        return s;
    }

    /** Opens the activity the app started last, with its Intent. */
    static <T extends Activity> T next(Class<T> c) {
        // Asserts the started class before opening it, so a wrong row fails here and not in a
        // later cast.
        Intent i = Ui.nextStarted();
        assertEquals(c.getName(), i.getComponent().getClassName());
        T a = Ui.open(c, i);
        settle();
        return a;
    }

    /** Opens the Menu, taps a row and opens what it starts. */
    static <T extends Activity> T fromMenu(String row, Class<T> c) {
        SettingsActivity s = menu();
        pick(s.menuList, row);
        return next(c);
    }

    /** Taps the row of a list that shows text. */
    static void pick(ListView l, String text) {
        // Builds each row with getView and no recycled view, clicking the first whose texts
        // contain the string; off-screen rows can match too.
        for (int p = 0; p < l.getAdapter().getCount(); p++) {
            View v = l.getAdapter().getView(p, null, l);
            if (Ui.texts(v).contains(text)) {
                v.performClick();
                settle();
                return;
            }
        }
        // Reached only when no row matched.
        fail("no row " + text);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static void tap(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    /** Taps id and returns the alert it brings up. */
    static String alertOn(Activity a, int id) {
        // Clears the latest alert first, so an alert left from an earlier step is not read back as
        // this tap's result.
        ShadowAlertDialog.reset();
        tap(a, id);
        return Ui.alert();
    }

    static void ok() {
        // Presses the positive button of the most recent alert, then idles.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Ui.idle(200);
    }

    /** Idles until no progress dialog shows. */
    static void settle() {
        // Idles before and after the wait: first so the progress dialog can appear, then for work
        // posted after it closes.
        Ui.idle(200);
        assertTrue(Ui.until(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing())));
        Ui.idle(200);
    }

    /** The stand-in's record of a user, as profile_view.php gives it. */
    static JSONObject stored(String id) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(Endpoints.profileView).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            // Posts the id as a form field, URL-encoded.
            o.write(("vendor_id=" + URLEncoder.encode(id, "UTF-8")).getBytes());
        }
        // Reads the whole body as UTF-8 and returns only its "vendor" object.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getJSONObject("vendor");
    }

    /** Taps the photo, picks btn in the popup and hands back a 600x400 picture for the request. */
    static Intent photo(Activity a, Supplier<PopupWindow> popup, int btn, int reqCode) throws Exception {
        // The popup is read through the supplier after this click, because the popup field is set
        // by the click; it stays null when the tap is refused.
        a.findViewById(R.id.imageContainer).performClick();
        assertTrue(popup.get().isShowing());
        popup.get().getContentView().findViewById(btn).performClick();
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        // The tests use request code 2 for the gallery button and 3 for the camera button.
        assertEquals(reqCode, r.requestCode);
        // A 600x400 blue PNG in the cache dir is returned as the picked file's Uri.
        Bitmap b = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.BLUE);
        File f = new File(a.getCacheDir(), "pick.png");
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        settle();
        return r.intent;
    }

    static Bitmap file(String name) throws Exception {
        // Reads a picture from the app's private files, where a saved photo is named after the
        // user id, such as id201.png.
        try (FileInputStream i = RuntimeEnvironment.getApplication().openFileInput(name)) {
            return BitmapFactory.decodeStream(i);
        }
    }

    // ---- Profile / Office Details / My Account (AgentProfileEdit)

    @Test
    public void profileRowLoadsEditsAndSaves() throws Exception {
        // The sign-in email is replaced by the fetched profile's address.
        Ui.signIn("201", "x@y.example", "agent", "8");
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        assertTrue(Ui.texts(a).containsAll(List.of("Account Type: Business", "Dana Fischer", "dana@agents.example", "416-555-0101", "Ontario")));
        assertFalse(shown(a, R.id.editDetailMain));
        tap(a, R.id.editText);
        assertTrue(shown(a, R.id.editDetailMain) && shown(a, R.id.agenttitleMain) && !shown(a, R.id.showContainer));
        // The stored number is shown in (416) 555-0101 form once editing starts.
        assertEquals("(416) 555-0101", text(a, R.id.phoneProfileVendor));
        // Typed in lower case; the save shows and stores it capitalised word by word.
        Ui.type(a, R.id.firstNameProfileVendor, "dana marie");
        Ui.type(a, R.id.smsProfileVendor, "4165550199");
        // Ten digits are reformatted as they are typed.
        assertEquals("(416) 555-0199", text(a, R.id.smsProfileVendor));
        assertEquals("Profile saved.", alertOn(a, R.id.saveText));
        assertEquals("Dana Marie", text(a, R.id.firstNameProfileVendor));
        ok();
        assertTrue(a.isFinishing());
        assertEquals("Dana Marie Fischer", Ui.prefs().getString("fullname", ""));
        // refresh "1" is written only after a successful save.
        assertEquals("1", Ui.prefs().getString("refresh", ""));
        JSONObject v = stored("201");
        assertEquals("Dana Marie", v.getString("firstname"));
        assertEquals("(416) 555-0199", v.getString("sms"));
        assertEquals("43.65", v.getString("latitude"));
    }

    @Test
    public void editAndPhotoRefusedWhenProfileNotEditable() throws Exception {
        // Restarted with profile_editable set to "0", so both the edit and the photo taps give the
        // Homebase alert.
        StandIn.start("profile_editable", "0");
        Ui.signIn("201", "x@y.example", "agent", "8");
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        assertEquals("Login to Homebase to Update Your Profile.", alertOn(a, R.id.editText));
        assertFalse(shown(a, R.id.editDetailMain));
        assertEquals("Login to Homebase to Update Your Profile.", alertOn(a, R.id.imageContainer));
        assertNull(a.photoPopup);
    }

    @Test
    public void saveChecksEachFieldInTurn() throws Exception {
        Ui.signIn("207", "x@y.example", "agent", "8");
        // With this flag, phone, address and category stay hidden on view, while listing URL and
        // invite code show in edit mode.
        Ui.prefs().edit().putString("is_clientlinkt_app", "1").commit();
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        assertFalse(shown(a, R.id.phoneMain) || shown(a, R.id.addressMain) || shown(a, R.id.categoryMain));
        tap(a, R.id.editText);
        assertTrue(shown(a, R.id.listingMain) && shown(a, R.id.inviteCodeMain));
        Ui.type(a, R.id.EmailProfileVendor, " ");
        // Each alert below comes from one save, and fixing that field exposes the next check in
        // order.
        assertEquals("Please enter email.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.EmailProfileVendor, "jade@agents.example");
        assertEquals("Please enter your invite code.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.inviteCodeProfileVendor, "jade1");
        // "jade1" has 5 characters, below the 6 to 20 range.
        assertEquals("Invite code must between 6 - 20 characters.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.inviteCodeProfileVendor, "jade q1");
        assertEquals("Invite code must not contain space.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.inviteCodeProfileVendor, "jadequinn1234567890abcde");
        // A 24-character code is cut to 20 as it is typed, so the field holds at most 20.
        assertEquals("jadequinn1234567890a", text(a, R.id.inviteCodeProfileVendor));
        Ui.type(a, R.id.listingProfileVendor, "www.website.example/jade");
        assertEquals("Make sure the Listings URL is valid and starts with http:// or https://.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.listingProfileVendor, "http://www.website.example/jade");
        Ui.type(a, R.id.firstNameProfileVendor, "");
        assertEquals("Please enter your name.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.firstNameProfileVendor, "Jade");
        assertEquals("Please enter your phone.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.phoneProfileVendor, "5550001234");
        assertEquals("(555) 000-1234", text(a, R.id.phoneProfileVendor));
        assertEquals("Please enter your cell.", alertOn(a, R.id.saveText));
        Ui.type(a, R.id.smsProfileVendor, "441632960961");
        // Twelve digits are left as typed, while ten-digit input is reformatted.
        assertEquals("441632960961", text(a, R.id.smsProfileVendor));
        String address = "Please enter your full address, including city, country, state and postal.";
        assertEquals(address, alertOn(a, R.id.saveText));
        Ui.type(a, R.id.addressProfileVendor, "1 Bay St");
        Ui.type(a, R.id.cityProfileVendor, "toronto");
        Ui.type(a, R.id.countryProfileVendor, "Canada");
        Ui.type(a, R.id.stateProfileVendor, "Ontario");
        // Street, city, country and state are not enough; the postal code is still required.
        assertEquals(address, alertOn(a, R.id.saveText));
        Ui.type(a, R.id.zipProfileVendor, "M5J 2N8");
        assertEquals("Profile saved.", alertOn(a, R.id.saveText));
        JSONObject v = stored("207");
        assertEquals("jadequinn1234567890a", v.getString("invite_code"));
        assertEquals("http://www.website.example/jade", v.getString("listing_url"));
        // City is capitalised on save: "toronto" becomes "Toronto".
        assertEquals("Toronto", v.getString("City"));
    }

    @Test
    public void saveFailuresShowTheirDialogsAndKeepTheForm() throws Exception {
        Ui.signIn("201", "x@y.example", "agent", "8");
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        tap(a, R.id.editText);
        Ui.type(a, R.id.smsProfileVendor, "4165550199");
        // A verifier that always returns false makes HTTPS connections fail, giving the
        // not-updated alert.
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> false);
        assertEquals("Profile was not updated. Please try again.", alertOn(a, R.id.saveText));
        // From here saves reach the server again, so the duplicate email gets the server's reply.
        StandIn.start();
        Ui.type(a, R.id.EmailProfileVendor, "omar@agents.example");
        assertEquals("Email used by another account.", alertOn(a, R.id.saveText));
        ok();
        assertFalse(a.isFinishing());
        // A failed save leaves the stored email as it was and does not set refresh.
        assertEquals("dana@agents.example", stored("201").getString("email"));
        assertEquals("", Ui.prefs().getString("refresh", ""));
        // Vendor 999 has no record, so the load alert shows.
        Ui.open(AgentProfileEdit.class, new Intent().putExtra("vendor_id", "999").putExtra("office_id", "")
                .putExtra("officeProfile", "0").putExtra("adminProfile", "0"));
        settle();
        assertEquals("Can't get business data, please try again", Ui.alert());
    }

    @Test
    public void countryAndStatePickers() throws Exception {
        Ui.signIn("201", "x@y.example", "agent", "8");
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        tap(a, R.id.editText);
        Ui.type(a, R.id.countryProfileVendor, "");
        // The state field refuses to open while country is empty.
        assertEquals("Select country first.", alertOn(a, R.id.stateProfileVendor));
        tap(a, R.id.countryProfileVendor);
        assertTrue(a.selectionDialog.isShowing());
        pick(a.selectionList, "United States");
        // Choosing a country clears the state.
        assertEquals("", text(a, R.id.stateProfileVendor));
        tap(a, R.id.stateProfileVendor);
        pick(a.selectionList, "New York");
        assertEquals("New York", text(a, R.id.stateProfileVendor));
        Ui.type(a, R.id.smsProfileVendor, "4165550199");
        assertEquals("Profile saved.", alertOn(a, R.id.saveText));
        JSONObject v = stored("201");
        // Country and state are saved with their list numbers, joined here into one string.
        assertEquals("United States/226/New York/1", v.getString("Country") + "/" + v.getString("CountryNo") + "/" + v.getString("State") + "/" + v.getString("StateNo"));
    }

    @Test
    public void myAccountEditsOwnNameAndEmail() throws Exception {
        // Type id 10 gives the "My Account" row, which edits only the user's own name and email.
        Ui.signIn("206", "x@y.example", "agent", "10");
        AgentProfileEdit a = fromMenu("My Account", AgentProfileEdit.class);
        assertTrue(shown(a, R.id.saveText) && shown(a, R.id.firstnameMain) && shown(a, R.id.emaiEditlMain));
        assertFalse(shown(a, R.id.editText) || shown(a, R.id.companyMain) || shown(a, R.id.phoneEditMain));
        Ui.type(a, R.id.LastNameProfileVendor, "moss-hart");
        assertEquals("Profile saved.", alertOn(a, R.id.saveText));
        // Only the first letter is raised: "moss-hart" becomes "Moss-hart", with no capital after
        // the hyphen.
        assertEquals("Moss-hart", stored("206").getString("lastname"));
        assertEquals("Rita Moss-hart", Ui.prefs().getString("fullname", ""));
    }

    @Test
    public void officeAccountOpensItsOfficeDetails() throws Exception {
        Ui.signIn("203", "x@y.example", "agent", "7");
        // office_id 301 is what "Office Details" opens for a type 7 account.
        Ui.prefs().edit().putString("office_id", "301").commit();
        AgentProfileEdit a = fromMenu("Office Details", AgentProfileEdit.class);
        assertEquals("Harbour Realty", text(a, R.id.nameText));
        // The office view hides the camera image.
        assertFalse(shown(a, R.id.cameraImage));
    }

    // ---- the profile photo

    @Test
    public void photoFromGalleryIsScaledSavedAndUploaded() throws Exception {
        Ui.signIn("201", "x@y.example", "agent", "8");
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        // Read before the upload so the change of picturemd5 proves the new picture reached the
        // server.
        String md5 = stored("201").getString("picturemd5");
        assertEquals(Intent.ACTION_PICK, photo(a, () -> a.photoPopup, R.id.btn1, 2).getAction());
        // The 600x400 pick is stored locally at 140 pixels wide.
        assertEquals(140, file("id201.png").getWidth());
        assertEquals("1", Ui.prefs().getString("refresh", ""));
        assertNotEquals(md5, stored("201").getString("picturemd5"));
    }

    @Test
    public void photoFromCameraTakesTheSamePath() throws Exception {
        Ui.signIn("201", "x@y.example", "agent", "8");
        AgentProfileEdit a = fromMenu("Profile", AgentProfileEdit.class);
        // Uploads fail from here on, so the toast shows, yet the file is still written.
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> false);
        Intent camera = photo(a, () -> a.photoPopup, R.id.btn0, 3);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        assertEquals(140, file("id201.png").getHeight());
        assertEquals("Fail to update profile picture", ShadowToast.getTextOfLatestToast());
        // The file is deleted so the next check proves the camera bitmap path writes it again.
        RuntimeEnvironment.getApplication().deleteFile("id201.png");
        // The camera's result carries a 160x120 bitmap in the "data" extra instead of a Uri, and
        // it is also saved at 140 pixels high.
        shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888)));
        settle();
        assertEquals(140, file("id201.png").getHeight());
    }

    // ---- the office picker for office admins

    @Test
    public void officeDetailsPicksAnOffice() throws Exception {
        Ui.signIn("206", "x@y.example", "agent", "10");
        SettingsActivity s = menu();
        pick(s.menuList, "Office Details");
        // For a type 10 account, this row shows an office picker instead of starting a screen.
        assertTrue(s.officeDialog.isShowing());
        pick(s.officeList, "Harbour Realty North");
        // Picking an office stores its agent id, its office id and refresh "1" before the profile
        // opens.
        assertEquals("204/302/1", Ui.prefs().getString("agent_id", "") + "/" + Ui.prefs().getString("agent_office_id", "") + "/" + Ui.prefs().getString("refresh", ""));
        AgentProfileEdit a = next(AgentProfileEdit.class);
        assertEquals("Harbour Realty", text(a, R.id.nameText));
        tap(a, R.id.editText);
        // Office editing hides the personal name, cell and description fields.
        assertFalse(shown(a, R.id.firstnameMain) || shown(a, R.id.smsMain) || shown(a, R.id.descriptionMainn));
        Ui.type(a, R.id.CompanyProfileVendor, "harbour realty north");
        assertEquals("Profile saved.", alertOn(a, R.id.saveText));
        assertEquals("Harbour Realty North", stored("204").getString("Company"));
    }

    @Test
    public void officeAdminRowOpensTheOfficeInAdminMode() throws Exception {
        Ui.signIn("206", "x@y.example", "agent", "10");
        SettingsActivity s = menu();
        pick(s.menuList, "Office Admin");
        // The admin row uses the same office list but opens the office in admin mode.
        pick(s.officeList, "Harbour Realty Downtown");
        AgentProfileEdit a = next(AgentProfileEdit.class);
        assertTrue(shown(a, R.id.saveText) && !shown(a, R.id.companyMain));
        Ui.type(a, R.id.LastNameProfileVendor, "downtown office");
        assertEquals("Profile saved.", alertOn(a, R.id.saveText));
        // The typed last name becomes "Downtown Office", each word capitalised, and the saved full
        // name joins it after the office's first name.
        assertEquals("Harbour Downtown Office", stored("203").getString("fullname"));
    }

    // ---- the client's profile

    @Test
    public void clientProfileLoadsAndSaves() throws Exception {
        Ui.signIn("401", "x@y.example", "client", "13");
        ClientProfile c = fromMenu("Profile", ClientProfile.class);
        assertEquals("Casey", text(c, R.id.firstNameProfileVendor));
        assertEquals("(647) 555-0140", text(c, R.id.phoneProfileVendor));
        assertTrue(shown(c, R.id.inviteCodeMain));
        // An address used by another account is refused first; the OK keeps the form open.
        Ui.type(c, R.id.EmailProfileVendor, "dana@agents.example");
        assertEquals("Email used by another account.", alertOn(c, R.id.profileVendorSave));
        ok();
        Ui.type(c, R.id.EmailProfileVendor, "casey@clients.example");
        Ui.type(c, R.id.CompanyProfileVendor, "lin & sons");
        // Makes the next save fail at the connection.
        HttpsURLConnection.setDefaultHostnameVerifier((h, s) -> false);
        assertEquals("Profile was not updated. Please try again.", alertOn(c, R.id.profileVendorSave));
        ok();
        // Saves reach the server again, so the save succeeds and closes the screen.
        StandIn.start();
        assertEquals("Updated Successfully", alertOn(c, R.id.profileVendorSave));
        ok();
        assertTrue(c.isFinishing());
        // "lin & sons" is stored capitalised word by word.
        assertEquals("Lin & Sons", stored("401").getString("Company"));
        assertEquals("Casey Lin", Ui.prefs().getString("fullname", ""));
    }

    @Test
    public void clientPhotoFromGallery() throws Exception {
        Ui.signIn("401", "x@y.example", "client", "13");
        ClientProfile c = fromMenu("Profile", ClientProfile.class);
        // The client screen keeps its popup in imagePopup and uses the same request code 2.
        photo(c, () -> c.imagePopup, R.id.btn1, 2);
        assertEquals(140, file("id401.png").getWidth());
        assertEquals("1", Ui.prefs().getString("refresh", ""));
        assertFalse(stored("401").getString("picturemd5").isEmpty());
    }

    // ---- ProfileEdit, started by Intent

    @Test
    public void profileEditByIntentLoadsEditsAndSaves() throws Exception {
        Ui.signIn("201", "x@y.example", "agent", "8");
        // setUp nulled the static instance, so this screen gets a database initialised by hand
        // before it opens.
        ResultsDatabase.initializeInstance(new ClientDbHelper(RuntimeEnvironment.getApplication()));
        // ProfileEdit is opened directly with the extras a menu row would otherwise supply.
        Intent i = new Intent().putExtra("vendor_id", "201").putExtra("office_id", "301")
                .putExtra("officeProfile", "0").putExtra("adminProfile", "0");
        ProfileEdit p = Ui.open(ProfileEdit.class, i);
        settle();
        assertEquals("Harbour Realty", text(p, R.id.companyNameText));
        assertEquals("Dana Fischer", text(p, R.id.nameAText));
        tap(p, R.id.profileVendorEdit);
        assertTrue(shown(p, R.id.firstnameMain));
        Ui.type(p, R.id.cityProfileVendor, "north york");
        // "north york" is saved as "North York", and the success alert closes the screen after OK.
        assertEquals("Updated Successfully", alertOn(p, R.id.profileVendorSave));
        ok();
        assertTrue(p.isFinishing());
        assertEquals("North York", stored("201").getString("City"));
        assertEquals("1", Ui.prefs().getString("refresh", ""));
    }
}
