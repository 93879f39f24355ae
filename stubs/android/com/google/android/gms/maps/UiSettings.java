// Stand-in for Google Play services' maps UiSettings.
package com.google.android.gms.maps;

public class UiSettings {
    public boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
