/*
 * Reads the theme's primary and secondary color strings from the wrapped activity's private
 * "MyPrefsFile" preferences. When a key is missing or empty, it falls back to Endpoints.themeColor
 * or Endpoints.accentColor.
 */
package com.calvorix.realresults;

import android.app.Activity;
import android.content.SharedPreferences;

import com.norlator.config.Endpoints;

public class ThemePreferences extends Activity {
    Activity activity;

    public ThemePreferences(Activity contextApp){
        this.activity = contextApp;
    }

    public String getPrimaryColor() {
        SharedPreferences prefs = this.activity.getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
        String primaryColor = prefs.getString("primary_color", "");
        // Because "" is passed as the default, a missing key and an empty stored value take the
        // same fallback path.
        if(primaryColor==null || primaryColor.length()==0){
            primaryColor = Endpoints.themeColor;
        }
        return primaryColor;
    }

    public String getSecondaryColor() {
        SharedPreferences prefs = this.activity.getSharedPreferences("MyPrefsFile", Activity.MODE_PRIVATE);
        String secondaryColor = prefs.getString("secondary_color", "");
        if(secondaryColor==null || secondaryColor.length()==0) return Endpoints.accentColor;
        return secondaryColor;
    }
}
