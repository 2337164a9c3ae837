/*
 * Google Maps stand-in (stubs/maps): the app's host has no Google Play services, so this plain
 * replacement keeps what the app gives the map and draws nothing.
 */
package com.google.android.gms.maps;

/** The map's settings object (GoogleMap.getUiSettings()). */
public class UiSettings {
    public boolean zoomControlsEnabled;

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }
}
