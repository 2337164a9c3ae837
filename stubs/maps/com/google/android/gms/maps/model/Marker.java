/*
 * Google Maps stand-in (stubs/maps): the app's host has no Google Play services, so this plain
 * replacement keeps what the app gives the map and draws nothing.
 */
package com.google.android.gms.maps.model;

import android.view.View;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    public final LatLng position;
    public final BitmapDescriptor icon;
    /** The view the info-window adapter gave when the window was last shown. */
    public View infoWindow;
    private boolean infoWindowShown;

    public Marker(GoogleMap map, MarkerOptions options) {
        this.map = map;
        this.position = options.position;
        this.icon = options.icon;
    }

    public void remove() {
        infoWindowShown = false;
        map.markers.remove(this);
    }

    /** The app sets none. */
    public String getTitle() {
        return null;
    }

    /** The app sets none. */
    public String getSnippet() {
        return null;
    }

    /** The adapter's getInfoWindow gives the view, or getInfoContents when that gives none. */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View view = adapter == null ? null : adapter.getInfoWindow(this);
        if (view == null && adapter != null) {
            view = adapter.getInfoContents(this);
        }
        infoWindow = view;
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }
}
