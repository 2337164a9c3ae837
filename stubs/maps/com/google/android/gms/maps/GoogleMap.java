/*
 * Google Maps stand-in (stubs/maps): the app's host has no Google Play services, so this plain
 * replacement keeps what the app gives the map and draws nothing.
 */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.i;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public int mapType = 1;
    public boolean trafficEnabled;
    public boolean myLocationEnabled;
    public final UiSettings settings = new UiSettings();
    public CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    public final List<Marker> markers = new ArrayList<>();
    public final List<h> polylines = new ArrayList<>();
    public InfoWindowAdapter infoWindowAdapter;
    public c_3 markerClickListener;

    public void setMapType(int type) {
        mapType = type;
    }

    /** Traffic layer on or off. */
    public void a(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** My-location layer on or off. */
    public void b(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings b() {
        return settings;
    }

    /** Moves the camera. */
    public void a(CameraUpdate update) {
        camera = update.position;
    }

    /** Animates the camera: here it moves at once and tells the callback it has finished. */
    public void a(CameraUpdate update, int durationMs, a_2 callback) {
        a(update);
        if (callback != null) {
            callback.a();
        }
    }

    /** The camera position. */
    public CameraPosition a() {
        return camera;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        markers.add(marker);
        return marker;
    }

    /** Adds a polyline. */
    public h a(i options) {
        h polyline = new h(options.points);
        polylines.add(polyline);
        return polyline;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** Sets the marker-click listener. */
    public void a(c_3 listener) {
        markerClickListener = listener;
    }

    public interface InfoWindowAdapter {
        /** The whole info window, or null to ask b. */
        View a(Marker marker);

        /** The info window's contents. */
        View b(Marker marker);
    }

    /** Camera animation callback: a when finished, b when cancelled. */
    public interface a_2 {
        void a();

        void b();
    }

    /** Marker-click listener. */
    public interface c_3 {
        boolean a(Marker marker);
    }
}
