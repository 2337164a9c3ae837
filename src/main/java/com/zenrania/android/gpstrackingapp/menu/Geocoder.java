package com.zenrania.android.gpstrackingapp.menu;

import b.aa;
import b.ac;
import b.x;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocoder {
    private final x client;

    public Geocoder() {
        this.client = new x.a_2().a();
    }

    /**
     * Returns the formatted_address of the first result. Returns null when the response is missing
     * or unsuccessful, has no results, or any step throws, so callers must handle null.
     */
    public String reverseGeocode(double lat, double lng) {
        try {
            aa request = new aa.a_2()
                .a()
                .a("http://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng)
                .b();
            ac response = client.a(request).a();
            if (response != null) {
                if (response.c()) {
                    JSONObject json = new JSONObject(response.f().d());
                    JSONArray results = json.getJSONArray("results");
                    // An empty results array gives null rather than an exception.
                    return (results.length() > 0) ? results.getJSONObject(0).getString("formatted_address")
                            : null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
