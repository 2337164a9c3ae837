/*
 * Google Maps stand-in (stubs/maps): the app's host has no Google Play services, so this plain
 * replacement keeps what the app gives the map and draws nothing.
 */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    /** The drawable resource the icon comes from. */
    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
