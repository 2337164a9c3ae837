/*
 * Draws a vehicle's recent track on a Google map and shows its details in a custom info window.
 * showTrack stores the title, image URL parts and context, trims the JSON positions to the last 20
 * on API 19 and up, and feeds each point to one CameraAnimator's polyline options. It takes time
 * and speed from the first remaining point, then start(true) adds the polyline and animates the
 * camera from the first point towards the second. VehicleInfoWindow reads the shared fields each
 * time a window is built, so showTrack must run before any window opens.
 */
package com.zenrania.android.gpstrackingapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleMapController implements GoogleMap.OnMarkerClickListener {

    private GoogleMap map;
    private Context context;
    private JSONArray trackPoints;
    /**
     * Bound to the looper of the thread that builds the controller; run() reposts itself on it.
     */
    private final Handler handler = new Handler();
    /**
     * A single animator for the controller's lifetime, so points from every showTrack call pile up
     * in the same PolylineOptions.
     */
    private CameraAnimator cameraAnimator = new CameraAnimator();
    /**
     * Written by showTrack and read by VehicleInfoWindow each time a window is built.
     */
    private String title, address, imagePrefix, imageSuffix, lastSeen, formattedTime;
    private double speedKmh;

    /**
     * Controller principal que desenha o percurso
     */
    public VehicleMapController(GoogleMap map) {
        this.map = map;
    }

    /**
     * Degrees east of true north, from -180 to 180, from the first point to the second.
     */
    private float bearingBetween(LatLng latLng1, LatLng latLng2) {
        return toLocation(latLng1).bearingTo(toLocation(latLng2));
    }

    private Location toLocation(LatLng latLng) {
        // The provider string only labels the Location; bearingTo uses just the coordinates.
        Location loc = new Location("someLoc");
        loc.setLatitude(latLng.latitude);
        loc.setLongitude(latLng.longitude);
        return loc;
    }

    /**
     * Metodo que pega a hora do servidor em UTC e converte pra local do Celular
     * @param utcTime hora do servidor em UTC
     * @return retorn a hora local do celular
     */

    private String convertUtcToLocal(String utcTime) {
        try {
            SimpleDateFormat sourceFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The text is read as UTC and written in the device's zone: on a device at UTC-3, "…
            // 15:00:00" comes out as "… 12:00:00".
            sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = sourceFormat.parse(utcTime);

            TimeZone tz = TimeZone.getDefault();
            SimpleDateFormat destFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            destFormat.setTimeZone(tz);

            return destFormat.format(parsed);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when parsing fails, null input included; formatDate then returns null for it
        // too.
        return null;
    }

    /**
     * Converte em dd-MM-yyyy HH:mm:ss
     */

    public String formatDate(String dateStr) {
        SimpleDateFormat sdf2 = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        Date result = null;
        String formatted = null;

        try {
            // The "T" becomes a space so the yyyy-MM-dd HH:mm:ss pattern fits; parse ignores
            // trailing text such as fractional seconds or a zone.
            if(dateStr.contains("T")) {
                dateStr = dateStr.replace("T", " ");
                result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
                formatted = sdf2.format(result);
            } else {
                String firstField = dateStr.split("-")[0];
                // The first dash-separated field picks the order: above 13 (any four-digit year)
                // means year first, and 13 or less, such as "12", means MM-dd-yyyy. A non-numeric
                // field throws and ends in null.
                if(Integer.parseInt(firstField) > 13) {
                    result = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
                    formatted = sdf2.format(result);
                } else {
                    result = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss").parse(dateStr);
                    formatted = sdf2.format(result);
                }
            }
        } catch (Exception e) {
            // Any failure, a null dateStr included, yields null rather than an exception.
            return null;
        }
        return formatted;
    }

    public void reset() {
    }

    /**
     * Metodo que troca a infowinodow
     */
    private class VehicleInfoWindow implements GoogleMap.InfoWindowAdapter {

        /**
         * Inflated once and reused, refilled on every getInfoWindow call.
         */
        private View view;
        /** True while getInfoWindow builds the window: an image from the memory cache then needs no refresh. */
        private boolean building;

        public VehicleInfoWindow() {
            view = LayoutInflater.from(context).inflate(R.layout.custom_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            // The map uses this only when getInfoWindow returns null, which it never does here.
            return null;
        }

        @Override
        public View getInfoWindow(final Marker marker) {

            building = true;
            String url = imagePrefix + imageSuffix;
            ImageView badge = (ImageView) view.findViewById(R.id.badge);

            // An empty URL or one equal to "null" shows the placeholder badge instead of loading.
            if (url != null && !url.equalsIgnoreCase("null") && !url.equalsIgnoreCase("")) {

                // The map draws the window once as a snapshot, so an image that arrives later is
                // only seen after the window is shown again.
                ImageLoader.getInstance().displayImage(url, badge, new SimpleImageLoadingListener() {

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);

                        // Hides and shows the window again, so that it shows the image.
                        if (!building && marker.isInfoWindowShown()) {
                            // showInfoWindow calls getInfoWindow again, which now finds the image
                            // cached.
                            marker.hideInfoWindow();
                            marker.showInfoWindow();
                        }

                    }

                });
            } else {
                badge.setImageResource(R.drawable.ic_no_image);
            }

            TextView text = (TextView) view.findViewById(R.id.iw_title);
            text.setText(title);
            TextView iwAddress = (TextView) view.findViewById(R.id.iw_address);
            TextView iwSpeed = (TextView) view.findViewById(R.id.iw_speed);
            TextView iwLastCommunication = (TextView) view.findViewById(R.id.iw_last_communication);

            iwAddress.setText(address);
            // The cast truncates: 42.9 km/h shows as "42 Km/h".
            iwSpeed.setText((int) speedKmh + " Km/h");
            // convertUtcToLocal returns yyyy-MM-dd HH:mm:ss, so formatDate takes its year-first
            // branch and shows dd-MM-yyyy HH:mm:ss.
            formattedTime = convertUtcToLocal(lastSeen);
            iwLastCommunication.setText(formatDate(formattedTime));
            // Cleared after the build, so an image finishing later may refresh the window.
            building = false;

            return view;
        }

    }

    /**
     * Metodo que controla a animação da Camera.
     */

    public class CameraAnimator implements Runnable {
        private final Interpolator interpolator = new LinearInterpolator();
        private Polyline polyline;
        int counter = 0;
        private Marker marker;
        float bearing = 90F;
        /**
         * Reference time for run(); reset() moves it to now.
         */
        long start = SystemClock.uptimeMillis();
        /**
         * Length of one run() cycle in milliseconds.
         */
        long duration = 1500;
        boolean firstRun = false;


        private PolylineOptions polylineOptions;

        public CameraAnimator() {
            polylineOptions = new PolylineOptions();
        }

        private void addPoint(LatLng latLng) {
            polylineOptions.add(latLng);
        }

        private void animateBetween(LatLng startlatLng, LatLng endlatLng) {

            float newBearing = bearingBetween(startlatLng, endlatLng);

            // Each call adds a new marker at the start point, which carries the info window.
            marker = map.addMarker(new MarkerOptions().position(startlatLng));

            // Bearing is the track direction plus 20 degrees, and zoom is at least 16: a current
            // zoom of 12 becomes 16, while 18 stays 18.
            CameraPosition currentPlace = new CameraPosition.Builder().target(startlatLng).bearing(newBearing + 20).tilt(90f).zoom(map.getCameraPosition().zoom >= 16f ? map.getCameraPosition().zoom : 16f).build();
            // A one-second camera move; both callbacks do nothing.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 1000, new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {

                }

                @Override
                public void onCancel() {

                }
            });
        }

        private Polyline addPolyline() {
            return map.addPolyline(polylineOptions);
        }

        public void reset() {
            start = SystemClock.uptimeMillis();
            counter = 0;
        }

        public void start(boolean firstRun) {
            reset();
            this.firstRun = firstRun;
            // With firstRun false, the polyline from an earlier start(true) is reused, so
            // start(true) must come first. After reset counter is 0, so the target index is min(1,
            // size-1): 0 for one point, 1 for five.
            if (firstRun) {
                polyline = addPolyline();
            }
            // A track of one point animates in place; one of none has nothing to show.
            if (!polyline.getPoints().isEmpty())
                this.animateBetween(polyline.getPoints().get(0), polyline.getPoints().get(Math.min(counter + 1, polyline.getPoints().size() - 1)));
        }

        @Override
        public void run() {
            long elapsed = SystemClock.uptimeMillis() - start;
            // Linear, so t is elapsed/duration: 750 ms in gives 0.5.
            float t = interpolator.getInterpolation((float) elapsed / duration);

            // Stops once 1500 ms have passed since the last reset.
            if (t >= 1.0) {
                return;
            }

            // Once posted, it reposts about every 16 ms, roughly 60 times a second.
            handler.postDelayed(this, 16);
        }
    }

    /**
     * Metodo que desenha o percurso
     */
    public void showTrack(JSONArray positions, Context context, String title, String imagePrefix, String imageSuffix) {

        this.title = title;

        // JSONArray.remove exists from API 19 (KITKAT), so older versions keep every position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {

            int size = positions.length();

            for (int i = size; i > 20; i--) {
                // Removes from the front of the caller's array: 25 positions lose 5 and the last
                // 20 remain.
                positions.remove(0);
            }
        }

        this.trackPoints = positions;
        this.context = context;
        this.imagePrefix = imagePrefix;
        this.imageSuffix = imageSuffix;

        // The adapter inflates its view with the context stored just above, so that assignment
        // must come first.
        map.setInfoWindowAdapter(new VehicleInfoWindow());
        map.setOnMarkerClickListener(this);

        try {
            int size = trackPoints.length();
            for (int i = 0; i < size; i++) {
                JSONObject entry = trackPoints.getJSONObject(i);
                MarkerOptions markerOptions = new MarkerOptions();
                // A missing "googleLat" or "googleLong" throws JSONException and ends the loop;
                // points added before it stay.
                LatLng point = new LatLng(entry.getDouble("googleLat"), entry.getDouble("googleLong"));
                cameraAnimator.addPoint(point);
                markerOptions.position(point);
                if (i == 0) { // The marker stands on the first point: its window tells that point's time and speed
                    lastSeen = entry.getString("ultimaComunicacion");
                    speedKmh = entry.getDouble("speed");
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        // start(true) builds the polyline from every point added so far.
        cameraAnimator.start(true);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // The default handling also moves the camera to the marker.
        return false; // The map's own handling shows the marker's info window.
    }

}
