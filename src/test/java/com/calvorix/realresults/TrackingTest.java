/*
 * Checks that activity records reach the server either directly or through an offline queue in
 * ResultsDatabase, which LongInternetService later sends and empties, and that a GCM receive
 * broadcast produces a notification and a badge count. setUp clears the ResultsDatabase singleton
 * by reflection so each test gets a fresh store, turns off Endpoints.defaultEnabled and signs a
 * user in. tearDown puts back the record URL that some tests redirect. Robolectric does not run
 * started services by itself, so runServices collects the LongInternetService intents and calls
 * onHandleIntent on each one directly.
 */
package com.calvorix.realresults;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import com.norlator.config.Endpoints;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Activity records (direct, or queued offline and sent by LongInternetService) and GCM push. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    final Application app = RuntimeEnvironment.getApplication();
    final ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    /**
     * This is captured when the test is constructed, before any test nulls it, so connectivity can
     * be restored after going offline.
     */
    final NetworkInfo online = cm.getActiveNetworkInfo();
    final String recordUrl = Endpoints.recordActivity;

    @Before
    public void setUp() throws Exception {
        StandIn.start();
        // Clearing the static instance makes getInstance build a new database, so no queue carries
        // over from another test.
        ReflectionHelpers.setStaticField(ResultsDatabase.class, "instance", null);
        Endpoints.defaultEnabled = false;
        Ui.signIn("201", "dana@agents.example", "agent", "8");
    }

    @After
    public void tearDown() {
        Endpoints.recordActivity = recordUrl;
    }

    /** After the splash (no LoginActivity in this process), the sent backlog is deleted. */
    @Test
    public void offlineRecordsAreQueuedThenSentByTheServiceAndDeleted() throws Exception {
        // While offline, both the menu-screen visit and the share are queued instead of sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        SettingsActivity m = MenuJobsTest.menu();
        new ActivityTracker(m).trackShareActivity("201", "1", "201", "301", "501", "share_list", "", "");
        assertTrue(Ui.until(() -> queued().contains("View Menu Screen") && queuedShares().contains("share_list")));
        shadowOf(cm).setActiveNetworkInfo(online);
        MenuJobsTest.menu();
        // After the menu opens online, two LongInternetService starts are awaited and then run.
        runServices(2);
        assertTrue(Ui.until(() -> queued().isEmpty() && queuedShares().isEmpty()));
        // Every ACTIVITY_MESSAGE_ACTION broadcast must be restricted to the app's own package.
        for (Intent b : shadowOf(app).getBroadcastIntents())
            if (b.getAction().equals(ActivityMessageReceiver.ACTIVITY_MESSAGE_ACTION)) assertEquals(app.getPackageName(), b.getPackage());
        // Reading the list's stats back from the server checks that the share was posted, not just
        // deleted locally.
        assertEquals("8", Ui.post("view_stat", "list_id", "501", "vendor_id", "201").getString("app_share_count"));
    }

    @Test
    public void failedSendsStayQueuedUntilTheServerAnswersOne() throws Exception {
        // Nothing listens on port 1 on loopback, so the direct send fails and the visit is queued.
        Endpoints.recordActivity = "https://127.0.0.1:1/record_activity.php";
        MenuJobsTest.menu();
        assertTrue(Ui.until(() -> queued().contains("View Menu Screen")));
        // A missing script on the real host must also leave the record queued.
        Endpoints.recordActivity = recordUrl.replace("record_activity", "no_such_script");
        MenuJobsTest.menu();
        runServices(1);
        Ui.idle(500);
        assertTrue(queued().contains("View Menu Screen"));
        Endpoints.recordActivity = recordUrl;
        MenuJobsTest.menu();
        runServices(1);
        assertTrue(Ui.until(() -> queued().isEmpty()));
    }

    @Test
    public void gcmMessagePostsTheNotificationAndRaisesTheBadge() throws Exception {
        // The category set to the package name matches how a GCM message is addressed to this app.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
                .putExtra("message", "Open house on Saturday"));
        Ui.idle(200);
        Intent svc = shadowOf(app).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), svc.getComponent().getClassName());
        // The service is built and its handler called directly, because Robolectric does not run
        // it.
        Robolectric.buildService(GCMNotificationIntentService.class, svc).create().get().onHandleIntent(svc);
        android.app.Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertEquals("Real Results Notification", shadowOf(n).getContentTitle());
        assertEquals("Message: Open house on Saturday", shadowOf(n).getContentText());
        // The badge rises from 0 to 1 for this single message.
        assertEquals(1, Ui.prefs().getInt("badgeNumber", 0));
        n.contentIntent.send();
        Ui.idle(200);
        assertEquals(LoginActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
        // Every notification action must also open LoginActivity; the action's title in the
        // failure message shows which one failed.
        for (android.app.Notification.Action a : n.actions) {
            a.actionIntent.send();
            Ui.idle(200);
            assertEquals(a.title + "", LoginActivity.class.getName(), Ui.nextStarted().getComponent().getClassName());
        }
        MenuJobsTest.menu();
        // A default of -1 distinguishes a missing key from a badge that opening the menu reset to
        // 0.
        assertEquals(0, Ui.prefs().getInt("badgeNumber", -1));
    }

    static String queued() {
        return ResultsDatabase.getInstance().fetchUserActivities().get("urls");
    }

    static String queuedShares() {
        return ResultsDatabase.getInstance().fetchUserShareActivity().get("activities");
    }

    /** Runs the n LongInternetService requests the app starts next, as the system would. */
    void runServices(int n) {
        List<Intent> run = new ArrayList<>();
        // Each poll takes one started service and keeps only LongInternetService intents; for n =
        // 2 it stops once the second one is collected.
        assertTrue(Ui.until(() -> {
            Intent i = shadowOf(app).getNextStartedService();
            if (i != null && i.getComponent().getClassName().equals(LongInternetService.class.getName())) run.add(i);
            return run.size() == n;
        }));
        for (Intent i : run) Robolectric.buildService(LongInternetService.class, i).create().get().onHandleIntent(i);
        // The wait lets any work posted by the handlers run before the caller asserts.
        Ui.idle(300);
    }
}
