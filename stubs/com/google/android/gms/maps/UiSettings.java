// Stand-in for Google Maps' UiSettings: no map controls here, so the setting is dropped.
package com.google.android.gms.maps;

public class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
