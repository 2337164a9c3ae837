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

    /** Removes the marker from its map. */
    public void a() {
        infoWindowShown = false;
        map.markers.remove(this);
    }

    /** Title: the app sets none. */
    public String b() {
        return null;
    }

    /** Snippet: the app sets none. */
    public String c() {
        return null;
    }

    /** Shows the info window: the adapter's a(marker) gives its view, or b(marker) when a gives none. */
    public void d() {
        GoogleMap.InfoWindowAdapter adapter = map.infoWindowAdapter;
        View view = adapter == null ? null : adapter.a(this);
        if (view == null && adapter != null) {
            view = adapter.b(this);
        }
        infoWindow = view;
        infoWindowShown = true;
    }

    /** Hides the info window. */
    public void e() {
        infoWindowShown = false;
    }

    /** Whether the info window is shown. */
    public boolean f() {
        return infoWindowShown;
    }
}
