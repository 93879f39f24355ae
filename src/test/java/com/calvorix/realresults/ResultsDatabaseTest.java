/*
 * Tests that ResultsDatabase stores server replies and reads them back: dashboard, provider,
 * discount, list, login and user-activity data. The static helpers build JSON in which each listed
 * key holds its own name as its value, so a read-back value like "fullname" proves that the field
 * round-tripped. setUp clears and re-creates the singleton before each test. Each test saves,
 * fetches and compares, then saves again to check that a later save replaces rows rather than
 * appending them.
 */
package com.calvorix.realresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ResultsDatabaseTest {
    /**
     * Space-separated key names of one vendor record, expanded by obj.
     */
    static final String VENDOR = "id account_type partner_id title office_id isPro added reward give_reward program_type"
            + " firstname lastname fullname email Company primary_phone secondary_phone Address latitude longitude City"
            + " zip State state_id country_id Country Website description category_name category_id add_name"
            + " representative_name bgpicture_md5 bg_pictureurl office_picture_md5 office_pictureurl picturemd5"
            + " pictureurl share_provider_sms share_provider_email share_agent_sms share_agent_email share_app_sms"
            + " share_app_email share_app_email_subject share_app_facebook app_icon_link share_app_facebook_link"
            + " share_app_twitter show_map show_address show_listing listing_url share_agent_facebook"
            + " share_agent_twitter agent_profile_link promote_app_subject promote_app_email promote_app_sms"
            + " show_calculator show_refer share_mortgage_subject share_mortgage_email apply_mortgage_subject"
            + " apply_mortgage_email listOption show_name invite_code list_id list_description list_editable list_name"
            + " list_share owner business_list list_create list_added user_business_list_id list_image_url"
            + " list_image_md5 independent_list can_be_remove";
    /**
     * Provider keys shared by the dashboard, provider-detail and discount replies.
     */
    static final String PROVIDER = "id company name phone email website latitude longitude address city state_id"
            + " state country country_id zip description subcategory subcategory_id discount_on discount_title"
            + " discount ad ad_id logo_url banner_url profile_url header_color timestamp show_map show_address";
    /**
     * A dashboard provider carries these extra keys on top of PROVIDER.
     */
    static final String DASH_PROVIDER = PROVIDER + " list_name_on is_user_provider lock show is_market_place";
    ResultsDatabase db;

    @Before
    public void setUp() throws Exception {
        // Clears the singleton by reflection so initializeInstance binds this test's application
        // rather than keeping the previous test's instance.
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
        ResultsDatabase.initializeInstance(new ClientDbHelper(RuntimeEnvironment.getApplication()));
        db = ResultsDatabase.getInstance();
    }

    /** Every key gets its own name as value, then the given pairs. */
    static JSONObject obj(String keys, Object... kv) throws Exception {
        JSONObject o = new JSONObject();
        for (String k : keys.split(" ")) o.put(k, k);
        // The pairs are applied after the placeholders, so they override them; an odd-length kv
        // throws ArrayIndexOutOfBoundsException at kv[i + 1].
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /**
     * One dashboard provider row for id in subcategory sub, with subs as its comma-separated
     * category ids and a one-element category-name array.
     */
    static JSONObject dashProvider(String id, String sub, String subs) throws Exception {
        return obj(DASH_PROVIDER, "id", id, "subcategory_id", sub, "provider_category_id_string", subs,
                "provider_category_string", new JSONArray("[\"Plumbers\"]"));
    }

    /**
     * Builds a whole dashboard reply: one vendor (id 7, list 3, office 12, account type 1), one
     * category with id 4, and the given providers.
     */
    static String dashboard(JSONObject... providers) throws Exception {
        return obj("enable_agent_title enable_advertising enable_banner discount ad last_update hide_id",
                "status", new JSONObject("{\"status\":\"1\"}"), "speed", "7",
                "vendor", new JSONArray().put(obj(VENDOR, "id", "7", "list_id", "3", "office_id", "12", "account_type", "1")),
                "category", new JSONArray().put(obj("category_name count category_image category_background_image timestamp", "id", "4")),
                "provider", new JSONArray(Arrays.asList(providers))).toString();
    }

    static String providers(String json) throws Exception {
        JSONArray a = new JSONObject(json).getJSONArray("provider");
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < a.length(); i++) {
            // Reduces each provider to "id/subcategory_id", so one provider in two subcategories
            // yields two entries such as 501/4 and 501/9.
            ids.add(a.getJSONObject(i).getString("id") + "/" + a.getJSONObject(i).getString("subcategory_id"));
        }
        // Sorting makes the comparison independent of the order in which the database returns
        // rows.
        Collections.sort(ids);
        return ids.toString();
    }

    @Test
    public void dashboardCacheAndLogin() throws Exception {
        // App 141 is saved with id 900, which getLoginData later returns as the login id.
        assertTrue(db.saveAppInfo(obj("app_name primary_color_hex secondary_color_hex config_color_hex show_office_bar"
                + " partner_id office_logo_url office_logo_md5 associate_url is_background_white profile_editable"
                + " disable_provider_add disable_provider_sort", "app_id", "141", "app_model", "user", "id", "900").toString()));
        // App 141, user 55: provider 501 appears in subcategories 4 and 9, provider 502 in
        // subcategory 4.
        assertTrue(db.saveAgentDetail(dashboard(dashProvider("501", "4", "4,9"), dashProvider("501", "9", "4,9"),
                dashProvider("502", "4", "4")), "141", "55"));
        // The second save drops 502, and the fetch below expects it gone, so a save replaces the
        // earlier provider rows.
        assertTrue(db.saveAgentDetail(dashboard(dashProvider("501", "4", "4,9"), dashProvider("501", "9", "4,9")), "141", "55"));
        JSONObject jo = new JSONObject(db.fetchAgentDetails("7", "141", "3", "55"));
        assertEquals("1", jo.getJSONObject("status").getString("status"));
        assertEquals("7", jo.getString("speed"));
        JSONObject v = jo.getJSONArray("vendor").getJSONObject(0);
        assertEquals("fullname|list_name|Plumbers", v.getString("fullname") + "|" + v.getString("list_name") + "|"
                + jo.getJSONArray("provider").getJSONObject(0).getJSONArray("provider_category_string").getString(0));
        // Provider 501 keeps both its subcategory rows.
        assertEquals("[501/4, 501/9]", providers(jo.toString()));

        // a provider profile opened from the dashboard, then one not on it
        String details = obj("last_update", "vendor", new JSONArray().put(obj("fullname Company")),
                "provider", new JSONArray().put(obj(PROVIDER + " list_name_on", "id", "501", "subcategory_id", "9"))).toString();
        assertEquals("1", db.saveProviderDetails(details, "7", "3").get("isSuccess"));
        // The same detail reply for provider 600, which the dashboard did not contain, is added to
        // the fetched providers next to 501's two rows.
        db.saveProviderDetails(details.replace("\"501\"", "\"600\""), "7", "3");
        assertEquals("[501/4, 501/9, 600/9]", providers(db.fetchAgentDetails("7", "141", "3", "55")));

        JSONObject login = new JSONObject(db.getLoginData("7", "141"));
        // The profile picture comes from the vendor's pictureurl and the id from the saved app
        // info.
        assertEquals("success|app_name|0|pictureurl|900", login.getString("status") + "|" + login.getString("app_name")
                + "|" + login.getString("is_office") + "|" + login.getString("agent_profile_picture_url") + "|" + login.getString("id"));
        // App 142 was never saved, so no login data is found.
        assertEquals("error", new JSONObject(db.getLoginData("7", "142")).getString("status"));
    }

    @Test
    public void discounts() throws Exception {
        // Two providers, both in subcategory 5, under vendor 7 and list 3.
        JSONObject reply = obj("last_update hide_id",
                "vendor", new JSONArray().put(obj("account_type office_id fullname Company share_provider_sms share_provider_email", "id", "7", "list_id", "3")),
                "provider", new JSONArray().put(obj(PROVIDER, "id", "801", "subcategory_id", "5")).put(obj(PROVIDER, "id", "802", "subcategory_id", "5")));
        assertTrue(db.saveDiscountData(reply.toString(), "141"));
        JSONObject jo = new JSONObject(db.fetchDiscountsJson("7", "141", "3"));
        assertEquals("1", jo.getJSONObject("status").getString("status"));
        assertEquals("fullname", jo.getJSONArray("vendor").getJSONObject(0).getString("fullname"));
        assertEquals("[801/5, 802/5]", providers(jo.toString()));
        // Resaving without provider 801 must remove it, not leave the old row behind.
        reply.getJSONArray("provider").remove(0);
        assertTrue(db.saveDiscountData(reply.toString(), "141"));
        assertEquals("[802/5]", providers(db.fetchDiscountsJson("7", "141", "3")));
    }

    static HashMap<String, String> list(String id) {
        HashMap<String, String> m = new HashMap<>();
        for (String k : ("list_name vendor_id fullname company category office_id picture_md5 picture_url business_list"
                + " owner editable account_type list_description list_share user_business_list_id").split(" ")) m.put(k, k + id);
        m.put("list_id", id);
        return m;
    }

    @Test
    public void listsAndDuplicates() {
        assertTrue(db.saveLists(new ArrayList<>(Arrays.asList(list("4"), list("3"))), "55", "2024-01-01"));
        // The same list under user 56 must not show up in user 55's lists.
        assertTrue(db.saveLists(new ArrayList<>(Arrays.asList(list("3"))), "56", "2024-01-01"));
        // Lists come back in the order they were saved.
        assertEquals(Arrays.asList(list("4"), list("3")), db.getLists("55"));
        // List 3 is saved again for user 55 with a later date string.
        assertTrue(db.saveLists(new ArrayList<>(Arrays.asList(list("3"))), "55", "2024-01-02"));
        assertTrue(db.removeDuplicates());
        // After removeDuplicates, user 55 holds a single list-3 row and list 4 is gone, while user
        // 56's row stays.
        assertEquals(Arrays.asList(list("3")), db.getLists("55"));
        assertEquals(Arrays.asList(list("3")), db.getLists("56"));
    }

    @Test
    public void userActivityBacklog() {
        db.saveUserActivity("7", "900", "app_login", "Splash Screen");
        db.saveUserActivity("8", "900", "view_list", "");
        HashMap<String, String> m = db.fetchUserActivities();
        // Fields are joined with commas in insertion order; the second, empty url leaves the value
        // ending in "Splash Screen, ", and app_user_id appears once.
        assertEquals("7,8|app_login,view_list|Splash Screen, |900", m.get("userIds") + "|" + m.get("activities")
                + "|" + m.get("urls") + "|" + m.get("app_user_id"));
        // Each date has the form yyyy-MM-dd HH:mm:ss, and the dates are comma-joined.
        assertTrue(m.get("dates").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d,\\d{4}-.*"));
        assertTrue(db.deleteUserActivities());
        // After deletion, activities is an empty string rather than null.
        assertEquals("", db.fetchUserActivities().get("activities"));
    }
}
