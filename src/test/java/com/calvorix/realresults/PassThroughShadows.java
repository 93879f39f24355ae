/*
 * Shadow classes that keep the framework's own behaviour in place of the stock shadows. The three
 * view shadows are empty @Implements classes that add no overrides. ParentAwareActivity answers
 * getParent() from Activity's mParent field through a Robolectric reflector. RealActivityGroup and
 * RealTabActivity inherit that answer. NoSdkSandbox makes the sandbox-intent check return false
 * for every context and Intent.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.ViewAnimator;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.reflector.Accessor;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * Give back the framework's own TabHost, TabActivity, ActivityGroup and ViewAnimator in place of
 * Robolectric's stock shadows (set in robolectric.properties), with the parent an embedded activity
 * really has and no SDK-sandbox check on SDK 35.
 */
public final class PassThroughShadows {
    @Implements(TabHost.class) public static class RealTabHost extends ShadowViewGroup {}
    @Implements(TabHost.TabSpec.class) public static class RealTabSpec {}
    @Implements(ViewAnimator.class) public static class RealViewAnimator extends ShadowViewGroup {}

    @Implements(Activity.class)
    public static class ParentAwareActivity extends ShadowActivity {
        /**
         * Reads mParent from the real activity through the accessor below, so an activity embedded
         * in a group sees that group as its parent.
         */
        @Implementation @Override protected Activity getParent() {
            return Reflector.reflector(ActivityFields.class, realActivity).getParent();
        }
    }

    /**
     * Reflector interface whose accessor reads Activity's mParent field.
     */
    @ForType(Activity.class) interface ActivityFields { @Accessor("mParent") Activity getParent(); }

    @Implements(ActivityGroup.class) public static class RealActivityGroup extends ParentAwareActivity {}
    @Implements(TabActivity.class) public static class RealTabActivity extends RealActivityGroup {}

    /**
     * Targets a class outside the public SDK by name; the check returns false for every context
     * and Intent.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation protected static boolean isSdkSandboxActivityIntent(Context c, Intent i) { return false; }
    }
}
