/*
 * Runs the app under Robolectric from its launcher intent through each activity it starts, then
 * checks and captures the screens. launch builds the splash, waits for its login reply and follows
 * each started intent until the wanted class runs. showTabs taps the four tab indicators and waits
 * for each tab's expected text. show prints the visible texts and list rows and writes a PNG.
 * standInLog captures everything printed during a run, so tests can check which request paths
 * appear.
 */
package com.calvorix.realresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TabWidget;
import android.widget.TextView;
import com.calvorix.SallyMcGarr.R;
import com.norlator.config.Endpoints;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * The app as a user starts it: the launcher intent, the splash, each activity the app starts, the four tabs.
 * Prints what each screen shows and saves a PNG of it under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    /** Each test is a new process: no database instance yet, Endpoints at its build defaults. */
    @Before
    public void freshProcess() {
        // Static fields outlive a single test in the same JVM, so the database instance and
        // Endpoints.defaultEnabled are reset before each one.
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
        Endpoints.defaultEnabled = true;
    }

    @Test
    public void start() throws Exception {
        StandIn.start();
        String log = standInLog(() -> showTabs(launch(tabActivity.class, "start"), "start"));
        // The first launch must register and record activity without logging in, and must leave a
        // non-empty id and regid in the preferences.
        assertTrue(log.contains("/register.php") && log.contains("/record_activity.php") && !log.contains("/login.php"));
        assertFalse(Ui.prefs().getString("id", "").isEmpty());
        assertFalse(Ui.prefs().getString("regid", "").isEmpty());

        // A second launch in the same test, with those preferences already set, must log in and
        // must not register again.
        log = standInLog(() -> showTabs(launch(tabActivity.class, "second"), "second"));
        assertTrue(log.contains("/login.php") && !log.contains("/register.php"));
    }

    @Test
    public void officeApp() throws Exception {
        StandIn.start("is_office", "1");
        show(launch(OfficeDashboard.class, "office"), "office");
    }

    @Test
    public void clientLoginRequired() throws Exception {
        StandIn.start("client_login_require", "1");
        show(launch(ClientSignUp.class, "signup"), "signup");
    }

    /** The splash, from the manifest's launcher intent. */
    static LoginActivity splash() {
        Intent i = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // setup() takes the activity through create, start and resume, so the splash is live on
        // return.
        return Robolectric.buildActivity(LoginActivity.class, i).setup().get();
    }

    /** Launches the app and follows each activity it starts until one of class c runs. */
    static <T extends Activity> T launch(Class<T> c, String run) {
        LoginActivity s = splash();
        show(s, run + "-0-splash");
        reply(s);
        Activity a = s;
        // Each turn takes the next started intent and builds its activity; when no intent comes,
        // the test fails naming the last class reached.
        while (!c.isInstance(a)) {
            Intent n = next();
            assertNotNull(run + ": nothing started after " + a.getClass().getSimpleName(), n);
            System.out.println("[" + run + "] " + a.getClass().getSimpleName() + " started " + n);
            a = Robolectric.buildActivity(classOf(n), n).setup().get();
        }
        return c.cast(a);
    }

    /** Waits (without moving the clock) for the splash's login reply, so its 2 s timer sees it, as on a device. */
    static void reply(LoginActivity s) {
        // Polls every 50 ms for at most 400 tries (20 s) with real sleeps. It stops early once
        // status is non-empty or the helper reports no network, so an offline run does not wait.
        for (int t = 0; t < 400 && s.status.isEmpty() && s.loginHelper.isNetworkConnected(); t++) {
            try { Thread.sleep(50); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    @SuppressWarnings("unchecked")
    static Class<? extends Activity> classOf(Intent n) {
        try {
            // Loads the component's class by name; an unknown class fails the test instead of
            // returning null.
            return (Class<? extends Activity>) Class.forName(n.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The next intent the app starts, waiting up to 20 s. */
    static Intent next() {
        Intent[] n = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found.
        Ui.until(() -> (n[0] = Ui.nextStarted()) != null);
        return n[0];
    }

    /** Taps each tab indicator as a user does, then prints and saves what the tab shows. */
    static void showTabs(tabActivity tabs, String run) {
        TabWidget w = tabs.getTabWidget();
        String[] names = {"List", "Search", "Discount", "Menu"};
        String[] screens = {"AgentDashboard", "SearchActivity", "DiscountList", "SettingsActivity"};
        String[] shows = {"Dana's Trusted Pros", "Maple Mortgage", "Swift Movers", "Notifications"};
        // Exactly four indicators are required, matched by index to the three arrays above.
        assertEquals(4, w.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertEquals(names[i], ((TextView) w.getChildAt(i).findViewById(R.id.tab_label)).getText().toString());
            assertNotNull(((ImageView) w.getChildAt(i).findViewById(R.id.tab_icon)).getDrawable());
            w.getChildAt(i).performClick();
            Ui.idle(1500);
            assertEquals(screens[i], tabs.getLocalActivityManager().getCurrentActivity().getClass().getSimpleName());
            // On the Search tab a two-letter query is typed without being submitted, so the
            // results list can show a match.
            if (i == 1) find(tabs.getTabHost().getCurrentView(), SearchView.class).setQuery("mo", false);
            String want = shows[i];
            // Ui.until retries until the text appears; a tab that never shows it fails with the
            // run, the tab index and the expected text.
            assertTrue(run + " tab " + i + " shows " + want, Ui.until(() -> Ui.texts(tabs).contains(want)));
            show(tabs, run + "-" + (i + 1) + "-" + screens[i]);
        }
    }

    static <V extends View> V find(View v, Class<V> c) {
        // Depth-first, checking the view itself before its children; returns the first match, or
        // null when there is none.
        if (c.isInstance(v)) return c.cast(v);
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            V f = find(((ViewGroup) v).getChildAt(i), c);
            if (f != null) return f;
        }
        return null;
    }

    /** Prints what the screen shows (its texts, then each list's rows) and saves its PNG under target/screens/. */
    static void show(Activity a, String name) {
        Ui.idle(500);
        View decor = a.getWindow().getDecorView();
        List<String> texts = new ArrayList<>(), rows = new ArrayList<>();
        walk(decor, texts, rows);
        System.out.println("== " + name + " (" + a.getClass().getSimpleName() + ")\n   texts: " + texts);
        for (String r : rows) System.out.println("   row: " + r);
        // Files go under target/screens in the basedir system property's directory, or in the
        // working directory when basedir is unset.
        File dir = new File(System.getProperty("basedir", "."), "target/screens");
        dir.mkdirs();
        // The decor view's laid-out size sets the bitmap size, and NATIVE graphics mode makes the
        // draw produce real pixels.
        Bitmap b = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(b));
        try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static void walk(View v, List<String> texts, List<String> rows) {
        // A view that is invisible or gone is skipped along with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        // A list is reported as one line per child row and is not walked further, so its texts do
        // not also appear among the screen texts.
        if (v instanceof AdapterView || v instanceof RecyclerView) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) rows.add(Ui.texts(((ViewGroup) v).getChildAt(i)).toString());
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) texts.add(((TextView) v).getText().toString());
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), texts, rows);
    }

    /** Runs r and returns what the stand-in logged meanwhile (a line per request: script and parameter names). */
    static String standInLog(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            // Each byte goes both to the real output and to the buffer, so the run still prints
            // while being captured; synchronized keeps writes from several threads from
            // interleaving within the buffer.
            public synchronized void write(int b) {
                out.write(b);
                log.write(b);
            }
        }, true));
        try {
            r.run();
        } finally {
            // Restores the original stream even when r throws, so later output is not captured.
            System.setOut(out);
        }
        return log.toString();
    }
}
