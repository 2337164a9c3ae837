/*
 * Google Maps stand-in (stubs/maps): the app's host has no Google Play services, so this plain
 * replacement keeps what the app gives the map and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
