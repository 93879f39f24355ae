package com.calvorix.realresults;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drives screens as a user does: opens them, lets background work finish, reads what they show. */
public final class Ui {
    /** Runs the main looper for ms of clock time, with real pauses so background threads can post. */
    public static void idle(long ms) {
        // Whole 50 ms steps, so ms is rounded up: idle(120) advances 150 ms.
        for (long t = 0; t < ms; t += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // The real 5 ms pause lets background threads post to the main looper.
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Idles until cond holds (up to 60 s of real time); returns whether it did. */
    public static boolean until(BooleanSupplier cond) {
        // 60 s of real time; the looper clock moves 100 ms per try.
        long end = System.currentTimeMillis() + 60000;
        while (!cond.getAsBoolean()) {
            // The condition is tested before the deadline, so one that holds on the last pass
            // still returns true.
            if (System.currentTimeMillis() > end) return false;
            idle(100);
        }
        return true;
    }

    /** Runs the launcher's splash with these prefs stored first (as a sign-in leaves them); returns the Intent it routes to. */
    public static Intent splash(String... prefs) {
        SharedPreferences.Editor e = prefs().edit();
        // A trailing key without a value is dropped. commit() writes synchronously, so the splash
        // reads these values.
        for (int i = 0; i + 1 < prefs.length; i += 2) e.putString(prefs[i], prefs[i + 1]);
        e.commit();
        Robolectric.buildActivity(LoginActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        Intent[] next = new Intent[1];
        // One-element array so the lambda can hand the Intent back.
        assertTrue(until(() -> (next[0] = nextStarted()) != null));
        return next[0];
    }

    public static <T extends Activity> T open(Class<T> c, Intent i) {
        // A given Intent keeps its extras but is pointed at c.
        return Robolectric.buildActivity(c, i == null ? new Intent(RuntimeEnvironment.getApplication(), c) : i.setClass(RuntimeEnvironment.getApplication(), c)).setup().get();
    }

    /** The next activity the app started (as Robolectric records it), or null. */
    public static Intent nextStarted() {
        // Each call removes the Intent it returns, so the next call sees the one after it.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", 0);
    }

    /** The texts of every visible TextView under v, in order. */
    public static List<String> texts(View v) {
        List<String> out = new ArrayList<>();
        // A hidden subtree (INVISIBLE or GONE) adds nothing; empty texts are skipped too.
        if (v.getVisibility() != View.VISIBLE) return out;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    public static List<String> texts(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /** The message of the latest alert dialog, or null. */
    public static String alert() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A dialog without a message gives the string "null", not null.
        return d == null ? null : String.valueOf(shadowOf(d).getMessage());
    }

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Waits for a picker dialog to show the item, then picks it. */
    public static void pick(String item) {
        assertTrue(until(() -> {
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // The dialog must be showing and list the item, not just exist.
            return d != null && d.isShowing() && d.getListView() != null && indexOf(d, item) >= 0;
        }));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(d).clickOnItem(indexOf(d, item));
        idle(200);
    }

    static int indexOf(AlertDialog d, String item) {
        // Items are compared by String.valueOf, so the label must match exactly; the first match
        // wins.
        for (int i = 0; i < d.getListView().getAdapter().getCount(); i++) if (item.equals(String.valueOf(d.getListView().getAdapter().getItem(i)))) return i;
        return -1;
    }

    /** The Menu tab's row labelled label, clicked once the menu shows it; the Intent it sends. */
    public static Intent menuRow(String label) {
        SettingsActivity s = open(SettingsActivity.class, null);
        ListView l = s.findViewById(R.id.listOptions);
        assertTrue(until(() -> rowView(l, label) != null));
        while (nextStarted() != null) ;
        rowView(l, label).performClick();
        return nextStarted();
    }

    private static View rowView(ListView l, String label) {
        for (int p = 0; l.getAdapter() != null && p < l.getAdapter().getCount(); p++) {
            // Builds a new row view from the adapter each pass rather than using the one on
            // screen.
            View v = l.getAdapter().getView(p, null, l);
            if (texts(v).contains(label)) return v;
        }
        return null;
    }

    /** Posts to a script of the stand-in (its name, or its URL), as a later query of its store or to set up a record; the reply. */
    public static JSONObject post(String script, String... kv) throws Exception {
        // app_id=141 always comes first; values are URL-encoded and keys are sent as given.
        StringBuilder b = new StringBuilder("app_id=141");
        for (int i = 0; i + 1 < kv.length; i += 2) b.append('&').append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], UTF_8));
        // A URL starting with https: is used as it is; a name replaces "record_activity" in the
        // record URL.
        String url = script.startsWith("https:") ? script : Endpoints.recordActivity.replace("record_activity", script);
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        try (OutputStream o = c.getOutputStream()) {
            o.write(b.toString().getBytes(UTF_8));
        }
        // A status of 400 or above makes getInputStream throw, so a failed post fails the test.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), UTF_8));
    }

    /** The prefs the splash writes for app 141. */
    public static void appPrefs() {
        // Must match what the splash stores for app 141, so screens behave as after a real launch.
        prefs().edit().putString("id", "1").putString("app_id", "141").putString("app_name", "Real Results")
                .putString("primary_color", "#E33E87").putString("secondary_color", "#3A3F51")
                .putString("is_office", "0").putString("client_login_require", "0").putString("is_clientlinkt_app", "0")
                .putString("agent_id", "201").commit();
    }

    /** The prefs the splash writes, then those UserLogin writes on success. */
    public static void signIn(String userId, String email, String type, String typeId) {
        // The splash's prefs must be in place first, as they would be before UserLogin runs.
        appPrefs();
        prefs().edit().putString("user_id", userId).putString("user_email", email).putString("account_type", type)
                .putString("account_type_id", typeId).putString("fullname", "").putString("show_schedule", "").commit();
    }
}
