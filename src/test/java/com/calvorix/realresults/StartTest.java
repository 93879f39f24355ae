/*
 * Drives the splash screen (LoginActivity) under Robolectric to check where each startup branch
 * leads: a fresh install, an offline relaunch routed from saved login data, a failed registration
 * retried by a tap, upgrade codes 2, 3 and 5, an unknown-app failure, and a fresh install with no
 * network. Each test begins from freshProcess and StandIn.start. The static helpers install,
 * relaunch, tap and click move the splash forward, and started reduces each resulting Intent to
 * one comparable string. Dialog checks read ShadowAlertDialog.getLatestAlertDialog, so they always
 * see the most recent dialog.
 */
package com.calvorix.realresults;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.MotionEvent;
import android.view.View;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash's branches: second launch from the local login data, upgrade codes, failures, offline. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Before
    public void freshProcess() throws Exception {
        // The process state is reset first, then StandIn.start with no arguments sets the
        // unchanged settings that individual tests later override.
        new AppStart().freshProcess();
        StandIn.start();
    }

    /** A fresh install through the splash; returns what the splash started. */
    static Intent install() {
        LoginActivity s = AppStart.splash();
        AppStart.reply(s);
        return AppStart.next();
    }

    /** Launches the installed app again with app 141's settings changed, and lets the splash's 2 s pass. */
    static LoginActivity relaunch(String... settings) throws Exception {
        StandIn.start(settings);
        LoginActivity s = AppStart.splash();
        AppStart.reply(s);
        // 2500 ms is 500 ms past the splash's 2 s delay, so the routing has fired before the
        // caller asserts.
        Ui.idle(2500);
        return s;
    }

    static void offline() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With a null active network the app sees no connection; tests that relaunch call install
        // first so login data already exists.
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    static String started(Intent i) {
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getDataString();
    }

    /** Taps a dialog button; returns what that started. */
    static String click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        // 100 ms lets the button's posted work run; a null result means the tap started nothing.
        Ui.idle(100);
        return started(Ui.nextStarted());
    }

    /** Taps the splash (which retries the login), lets 2.5 s pass; returns the latest dialog. */
    static AlertDialog tap(LoginActivity s) {
        // A DOWN then an UP at (100, 100) makes one complete tap on the splash.
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 100, 0));
        Ui.idle(2500);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void secondLaunchOfflineRoutesFromTheLocalLoginData() throws Exception {
        // The first launch must reach tabActivity so login data is saved before the network is
        // removed.
        assertEquals("com.calvorix.realresults.tabActivity", started(install()));
        offline();
        relaunch();
        // Unlike the fresh-install offline case, no connection alert appears here.
        assertNull(Ui.alert());
        assertEquals("com.calvorix.realresults.tabActivity", started(Ui.nextStarted()));
    }

    @Test
    public void freshInstallOfflineAlertsAndStays() {
        offline();
        AppStart.splash();
        Ui.idle(3000);
        assertEquals("Please check your internet connection.", Ui.alert());
        // An empty id shows that nothing was saved locally.
        assertEquals("", Ui.prefs().getString("id", ""));
        assertNull(Ui.nextStarted());
    }

    @Test
    public void theSplashReleasesItsReceiverWhenDestroyed() {
        offline();
        long before = messageReceivers();
        // setup followed by destroy runs the full lifecycle, and the receiver count must return to
        // its earlier value.
        Robolectric.buildActivity(LoginActivity.class).setup().destroy();
        assertEquals(before, messageReceivers());
    }

    static long messageReceivers() {
        // Only ActivityMessageReceiver registrations are counted, so other receivers cannot affect
        // the comparison.
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(w -> w.getBroadcastReceiver() instanceof ActivityMessageReceiver).count();
    }

    @Test
    public void failedRegistrationStaysUntilATapRetries() throws Exception {
        // With min_version 11 registration fails silently: no alert, no navigation and no saved
        // id.
        StandIn.start("min_version", "11");
        LoginActivity s = AppStart.splash();
        AppStart.reply(s);
        Ui.idle(3000);
        assertNull(Ui.alert());
        assertNull(Ui.nextStarted());
        assertEquals("", Ui.prefs().getString("id", ""));

        // The default settings are restored before the tap, so the retry it triggers can succeed
        // and reach tabActivity.
        StandIn.start();
        tap(s);
        assertEquals("com.calvorix.realresults.tabActivity", started(AppStart.next()));
    }

    @Test
    public void upgradeCode2OffersDownloadOrCancel() throws Exception {
        install();
        LoginActivity s = relaunch("min_version", "11", "upgrade_code", "2");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please upgrade.", Ui.alert());
        // Code 2 gives a cancelable dialog; its positive button opens the web page, and after a
        // retry the negative button continues to tabActivity.
        assertTrue(shadowOf(d).isCancelable());
        assertEquals("http://www.website.example/app", click(d, AlertDialog.BUTTON_POSITIVE));
        assertEquals("com.calvorix.realresults.tabActivity", click(tap(s), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void upgradeCode3BlocksUntilUpgradeOrCancel() throws Exception {
        install();
        LoginActivity s = relaunch("min_version", "11", "upgrade_code", "3");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please upgrade.", Ui.alert());
        // Code 3 cannot be dismissed, and nothing starts until a button is pressed.
        assertFalse(shadowOf(d).isCancelable());
        assertNull(Ui.nextStarted());
        assertEquals("market://details?id=com.calvorix.SallyMcGarr", click(d, AlertDialog.BUTTON_POSITIVE));
        assertEquals("com.calvorix.realresults.tabActivity", click(tap(s), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void upgradeCode5OpensTheStoreAndOffersNoWayOn() throws Exception {
        install();
        relaunch("min_version", "11", "upgrade_code", "5");
        // Code 5 opens the store at once, without waiting for a tap.
        assertEquals("market://details?id=com.calvorix.SallyMcGarr", started(Ui.nextStarted()));
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Please upgrade.", Ui.alert());
        assertFalse(shadowOf(d).isCancelable());
        // The negative button is hidden, and after the store link nothing further starts, so the
        // user cannot get past the dialog.
        assertEquals(View.GONE, d.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
        assertEquals("market://details?id=com.calvorix.SallyMcGarr", click(d, AlertDialog.BUTTON_POSITIVE));
        Ui.idle(3000);
        assertNull(Ui.nextStarted());
    }

    @Test
    public void unknownFailureShowsTheServersMessageAndStays() throws Exception {
        install();
        // An app_id of 999 returns the server's own message, and its OK button starts nothing.
        relaunch("app_id", "999");
        assertEquals("Unknown app.", Ui.alert());
        assertNull(click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE));
        Ui.idle(3000);
        assertNull(Ui.nextStarted());
    }
}
