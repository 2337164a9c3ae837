/*
 * Turns a latitude and longitude into the first formatted address from the Google Geocoding JSON
 * API. It returns null when the request throws, the reply is not a success or the results array is
 * empty.
 */
package com.zenrania.android.gpstrackingapp.menu;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class Geocoder {
    private final OkHttpClient client;

    public Geocoder() {
        this.client = new OkHttpClient.Builder().build();
    }

    public String reverseGeocode(double lat, double lng) {
        try {
            // Coordinates are joined with Double.toString, e.g. 40.5 and -3.7 give
            // latlng=40.5,-3.7.
            Request request = new Request.Builder()
                .get()
                .url("https://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+lng)
                .build();
            // execute() blocks on the network, so callers must run this off Android's main thread.
            Response response = client.newCall(request).execute();
            if (response != null) {
                if (response.isSuccessful()) {
                    JSONObject json = new JSONObject(response.body().string());
                    JSONArray results = json.getJSONArray("results");
                    return (results.length() > 0) ? results.getJSONObject(0).getString("formatted_address")
                            : null;
                }
                response.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
