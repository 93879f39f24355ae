/*
 * Application subclass that keeps the application context in a static field at startup and lazily
 * builds a single Google Analytics tracker from the global_tracker XML configuration.
 */
package com.calvorix.realresults;

import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.calvorix.SallyMcGarr.R;

public class AnalyticsApplication extends Application {

    /**
     * Set in onCreate; null before the application has been created.
     */
    private static Context appContext;
     
    private Tracker tracker;
    public static Context getAppContext() {
        return appContext;
    }    

    // Creates the tracker lazily so it exists only once per application instance.
    synchronized public Tracker getTracker() {
        // synchronized keeps two threads from both seeing null and building separate trackers.
        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance((Context) this);
            tracker = analytics.newTracker(R.xml.global_tracker);
        }
        return tracker;
    }
    
    @Override  
    public void onCreate() {  
        super.onCreate();  
          appContext = getApplicationContext();
    }  
}
