/*
 * Shows one tracked vehicle on a Google map and redraws its marker every ten seconds while the
 * shared `running` flag is true. onStart starts a background loop that reads the vehicle's stored
 * details from shared preferences into this activity's fields. It then posts a message to
 * `handler`, which runs on the main thread, checks whether the last report is under an hour old
 * and calls updateMarker. The drawer menu toggles map layers, pauses polling, opens SMS command
 * screens, or asks for a date and time and fetches one hour of route through RouteTask. The
 * phone's own GPS fix is kept separately in currentLocation for the directions button.
 */
package com.zenrania.android.gpstrackingapp;

import android.Manifest;
import android.app.ActivityManager;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.beardedhen.androidbootstrap.BootstrapCircleThumbnail;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.UsingFreqLimitedMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrania.android.gpstrackingapp.adapter.MenuAdapter;
import com.zenrania.android.gpstrackingapp.menu.MenuItem2;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MapActivity extends AppCompatActivity {

    /**
     * Vehicle details filled by loadStoredPosition on the polling thread and read on the main
     * thread by the handler and info window; only lastReportDate gets an explicit null
     * initializer, and it keeps its previous value when a report cannot be parsed.
     */
    String streetName, currentLocation, gpsPassword, phone, plate,
            carModel, lastPositionDate, imageBaseUrl, lastReport, carImage,
            lastReportDate =
            null, maintenanceInterval;
    /**
     * deviceId comes from the launching intent and is sent with every SMS and route request;
     * storedDeviceId names the preferences file read on each poll; vehicleType selects the marker
     * icon and gpsType is passed on as TIPOGPS.
     */
    int deviceId, storedDeviceId, prefDeviceId, vehicleType, gpsType;
    /**
     * lastCourse becomes the camera bearing in updateMarker, truncated to whole degrees.
     */
    double lastLongitude, lastCourse, lastLatitude, lastSpeed;
    /**
     * Overwritten with the current time on every isRecent call.
     */
    Date currentDate;


    /**
     * Created by showRoute for each fetched track, then reset and dropped in onPause.
     */
    private VehicleMapController routeOverlay;
    /**
     * Stays null until the first updateMarker call that has a car image, so the drawer header is
     * built and added only on that path.
     */
    private FrameLayout carModelFrame;

    Toolbar toolbar;
    DrawerLayout drawerLayout;
    ListView menuList;
    ActionBarDrawerToggle drawerToggle;

    /**
     * Gate for the polling loop in onStart: set true by onStart and onResume, and false by
     * onPause, onStop, showRoute and a paused PLAY row. It is atomic because the background thread
     * reads it on every pass.
     */
    AtomicBoolean running;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Used only by the permission request in onKeyDown; onRequestPermissionsResult registers
     * location updates again only for request code 0.
     */
    int permissionRequestCode = 123;

    SupportMapFragment mapFragment;
    SupportStreetViewPanoramaFragment streetViewFragment;
    GoogleMap googleMap;
    StreetViewPanorama streetView;
    Marker marker;
    /**
     * Built from the stored latitude and longitude on each poll; it is the camera target, the
     * marker position and the street view position.
     */
    LatLng lastPosition;

    BitmapDescriptor markerIcon;


    BootstrapCircleThumbnail routeButton;
    FloatingActionMenu actionMenu;
    ImageLoader imageLoader;
    DisplayImageOptions imageOptions;

    /**
     * True while the street view fragment is shown in place of the map fragment.
     */
    boolean streetViewActive;

    public MapActivity() {
        this.running = new AtomicBoolean(false);
    }

    /**
     * Opens the Androidsms screen with the device's phone, password, GPS type and id, plus STATUS
     * true. TITLE and MESSAGE are passed as string resource ids (ints), not as resolved text.
     */
    private void sendBatteryStatus() {
        Intent intent = new Intent(MapActivity.this, Androidsms.class);
        intent.putExtra("TELEFONO", MapActivity.this.phone);
        intent.putExtra("PASW", MapActivity.this.gpsPassword);
        intent.putExtra("TIPOGPS", String.valueOf(MapActivity.this.gpsType));
        intent.putExtra("ID", MapActivity.this.deviceId);
        intent.putExtra("STATUS", true);
        intent.putExtra("TITLE", R.string.batery_status);
        intent.putExtra("MESSAGE", R.string.battery_status_message);
        MapActivity.this.startActivity(intent);
    }

    /**
     * Closes the drawer and requests the track from the chosen start to one hour later. Calendar
     * is lenient, so adding one to HOUR_OF_DAY rolls over: a start of 23:30 gives an end of 00:30
     * on the next day.
     */
    private void requestRoute(Date startDate) {
        MapActivity.this.drawerLayout.closeDrawer(Gravity.LEFT);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startDate);
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1);
        // Each request gets a new cached thread pool, so route fetches are not queued behind
        // AsyncTask's default serial executor.
        MapActivity.this.new RouteTask().executeOnExecutor(Executors.newCachedThreadPool(), new Date[]{startDate, calendar.getTime()});
    }

    /**
     * Clears running first, so the poll loop stops after its current sleep and no further marker
     * updates are posted over the track. A new VehicleMapController is built on the current map
     * for every track.
     */
    private void showRoute(JSONArray positions) {
        MapActivity.this.running.set(false);
        MapActivity.this.routeOverlay = new VehicleMapController(MapActivity.this.googleMap);
        MapActivity.this.routeOverlay.showTrack(positions, MapActivity.this, MapActivity.this.carModel, MapActivity.this.imageBaseUrl, MapActivity.this.carImage);
    }

    /**
     * A checked PLAY row pauses: the map is initialised if needed and running is cleared, which
     * ends the loop. Unchecking calls onResume and onStart directly; onStart sets running and
     * starts a new polling thread.
     */
    private void refreshMap(boolean pause) {
        if (pause) {
            MapActivity.this.initMap();
            MapActivity.this.running.set(false);
            return;
        }
        onResume();
        onStart();
    }

    /**
     * Lists R.array.frequency_options. The tapped row index is sent as the OP extra to the
     * Androidsms screen, so the order of that array decides which option each index stands for.
     */
    private void showFrequencyDialog() {
        ArrayAdapter arrayAdapter =
                new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                        getResources().getStringArray(R.array.frequency_options));

        new AlertDialog.Builder(this).setTitle(R.string.choose_gps_frequency).setAdapter(arrayAdapter,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(MapActivity.this, Androidsms.class);
                        intent.putExtra("TELEFONO", MapActivity.this.phone);
                        intent.putExtra("PASW", MapActivity.this.gpsPassword);
                        intent.putExtra("TIPOGPS", String.valueOf(MapActivity.this.gpsType));
                        intent.putExtra("ID", MapActivity.this.deviceId);
                        intent.putExtra("OP", which);
                        intent.putExtra("TITLE", R.string.choose_gps_frequency);
                        intent.putExtra("MESSAGE", R.string.choose_gps_interval_message);
                        MapActivity.this.startActivity(intent);
                        MapActivity.this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
                    }
                }).show();
    }

    /**
     * Called with the SATELLITE row's checked state: checked shows hybrid imagery, unchecked shows
     * the plain road map.
     */
    private void setMapType(boolean hybrid) {
        if (hybrid) {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * The report counts as recent if it lies within one hour of now on either side, because of
     * Math.abs. It is parsed in the device's default time zone. For example, 10:00:00 against
     * 10:59:59 is 3,599,000 ms, which is within 3,600,000 and so recent; 11:00:01 is not.
     */
    private boolean isRecent(String lastTime) {
        currentDate = new Date(System.currentTimeMillis());
        Date parsedLastTime = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            parsedLastTime = formatter.parse(lastTime);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing or unreadable report is not recent.
        return parsedLastTime != null && Math.abs(currentDate.getTime() - parsedLastTime.getTime()) <= 3600 * 1000;
    }

    /**
     * Opens the Androidsms screen with only the device credentials and no title, message or option
     * extras.
     */
    private void openLockSettingsSms() {
        Intent intent = new Intent(MapActivity.this, Androidsms.class);
        intent.putExtra("TELEFONO", MapActivity.this.phone);
        intent.putExtra("PASW", MapActivity.this.gpsPassword);
        intent.putExtra("TIPOGPS", String.valueOf(MapActivity.this.gpsType));
        intent.putExtra("ID", MapActivity.this.deviceId);
        MapActivity.this.startActivity(intent);
        MapActivity.this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
    }

    /**
     * Same extras as openLockSettingsSms, but the target is Androidsms1.
     */
    private void openLockSettingsSmsAlt() {
        Intent intent = new Intent(MapActivity.this, Androidsms1.class);
        intent.putExtra("TELEFONO", MapActivity.this.phone);
        intent.putExtra("PASW", MapActivity.this.gpsPassword);
        intent.putExtra("TIPOGPS", String.valueOf(MapActivity.this.gpsType));
        intent.putExtra("ID", MapActivity.this.deviceId);
        MapActivity.this.startActivity(intent);
        MapActivity.this.overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
    }

    /**
     * Links the toolbar's navigation button to the drawer. syncState draws the indicator for the
     * drawer's current open state, so it has to run after the activity state is restored, which is
     * why onPostCreate calls this method.
     */
    private void setupDrawerToggle() {
        MapActivity.this.drawerToggle =
                new ActionBarDrawerToggle(MapActivity.this, MapActivity.this.drawerLayout, MapActivity.this.toolbar, R.string.app_name, R.string.app_name);
        MapActivity.this.drawerLayout.setDrawerListener(MapActivity.this.drawerToggle);
        MapActivity.this.drawerToggle.syncState();
    }

    /**
     * The map arrives asynchronously, so googleMap stays null until onMapReady runs. Until then
     * the handler skips marker updates, and later calls here request the map again only while it
     * is still null.
     */
    private void initMap() {
        if (MapActivity.this.googleMap == null) {
            MapActivity.this.mapFragment =
                    (SupportMapFragment) MapActivity.this.getSupportFragmentManager().findFragmentById(R.id.map);
            // Try to obtain the map from the SupportMapFragment.
            MapActivity.this.mapFragment.getMapAsync(new OnMapReadyCallback() {
                public void onMapReady(GoogleMap googleMap) {
                    MapActivity.this.googleMap = googleMap;
                    // The custom adapter builds the window shown by marker.showInfoWindow in
                    // updateMarker.
                    MapActivity.this.googleMap.setInfoWindowAdapter(MapActivity.this.new InfoWindowAdapter());
                    // The blue my-location layer is enabled only if fine location was already
                    // granted when the map became ready; it is not turned on after a later grant.
                    if (ActivityCompat.checkSelfPermission(MapActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                        MapActivity.this.googleMap.setMyLocationEnabled(true);
                    }

                    // Check if we were successful in obtaining the map.
                    if (MapActivity.this.googleMap == null) {
                        Toast.makeText(MapActivity.this.getApplicationContext(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
                        MapActivity.this.finish();
                    }
                }
            });
        }
    }

    /**
     * The panorama is delivered later through the callback, so streetView stays null at first. The
     * first tap on the street view button can therefore find it missing and do nothing.
     */
    private void initStreetView() {
        SupportStreetViewPanoramaFragment streetViewPanoramaFragment =
                (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        streetViewPanoramaFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            public void onStreetViewPanoramaReady(StreetViewPanorama streetViewPanorama) {
                MapActivity.this.streetView = streetViewPanorama;
            }
        });
    }

    /**
     * Maps vehicleType 1 to 17 to a drawable. Types 1 and 5 share the car icon, and type 13 uses
     * the same bus drawable as the fallback. Any other value, including the preferences default 0,
     * gets the bus icon.
     */
    private BitmapDescriptor getCarMarkerIcon() {
        int resource = R.drawable.green_onibus;
        if (this.vehicleType == 1) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_car);
        }
        if (this.vehicleType == 2) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_pickup);
        }
        if (this.vehicleType == 3) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_truck);
        }
        if (this.vehicleType == 4) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_bike);
        }
        if (this.vehicleType == 5) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_car);
        }
        if (this.vehicleType == 6) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_tracktor);
        }
        if (this.vehicleType == 7) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_patroll);
        }
        if (this.vehicleType == 8) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_cap);
        }
        if (this.vehicleType == 9) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_suv);
        }
        if (this.vehicleType == 10) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_chana);
        }
        if (this.vehicleType == 11) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_van);
        }
        if (this.vehicleType == 12) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_android_phone);
        }
        if (this.vehicleType == 13) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_onibus);
        }
        if (this.vehicleType == 14) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_cell1);
        }
        if (this.vehicleType == 15) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_bike1);
        }
        if (this.vehicleType == 16) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_jetsky);
        }
        if (this.vehicleType == 17) {
            return BitmapDescriptorFactory.fromResource(R.drawable.green_carsedan);
        }
        return BitmapDescriptorFactory.fromResource(resource);
    }

    /**
     * Sets up the shared image loader singleton. The memory cache is one eighth of the app's
     * memory class in MB, converted to bytes using integer division. For example, a class of 64
     * gives 8 × 1024 × 1024 = 8,388,608 bytes, and a class of 60 gives 7 MB. The frequency-limited
     * cache is given 1,000,000 bytes less than that.
     */
    private void initImageLoader() {
        int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            memoryCacheSize =
                    ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass() / 8 * 1024 * 1024;
        } else {
            // 2 MB fallback for platform versions before Eclair, where getMemoryClass is not
            // available.
            memoryCacheSize = 2097152;
        }

        // A LIFO queue loads the most recently requested image first; the MD5 name generator keys
        // disk-cache files by URL.
        ImageLoader.getInstance().init(
                new ImageLoaderConfiguration.Builder(this).threadPoolSize(5).threadPriority(
                3).memoryCacheSize(memoryCacheSize).memoryCache(new UsingFreqLimitedMemoryCache(
                memoryCacheSize - 1000000)).denyCacheImageMultipleSizesInMemory().diskCacheFileNameGenerator(new Md5FileNameGenerator()).tasksProcessingOrder(QueueProcessingType.LIFO).writeDebugLogs().build());
    }

    /**
     * Normalises a timestamp to day-month-year with time. A T separator is replaced by a space and
     * the result is read as year-month-day. Otherwise a leading field above 13 means year first,
     * and 13 or below means month first. DateFormat.parse ignores text after the seconds. Any
     * failure, including a null input, which fails inside the try, returns null.
     */
    public String formatDate(String dateTime) {
        SimpleDateFormat outputFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
        try {
            if (dateTime.contains("T")) {
                String datePart = dateTime.replace("T", " ");
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return outputFormat.format(inputFormat.parse(datePart));
            }

            // For example, a leading "31" is read as a year-first date, while a leading "07" is
            // read as month-day-year.
            if (Integer.parseInt(dateTime.split("-")[0]) > 13) {
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                return outputFormat.format(inputFormat.parse(dateTime));
            }
            SimpleDateFormat inputFormat = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            return outputFormat.format(inputFormat.parse(dateTime));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Redraws the vehicle: it picks the icon, rebuilds the drawer menu and moves the camera to the
     * stored position before adding a new marker. If the icon cannot be created, the method
     * returns before any UI changes.
     */
    public void updateMarker(LatLng position, boolean recentDate) {
        try {
            markerIcon = getCarMarkerIcon();
        } catch (Exception e) {
            return;
        }

        // The danger icon replaces the vehicle icon when the last report is over an hour away from
        // now.
        BitmapDescriptor dangerIcon = BitmapDescriptorFactory.fromResource(R.drawable.danger);
        BitmapDescriptor shownIcon;
        if (recentDate) {
            shownIcon = markerIcon;
        } else {
            shownIcon = dangerIcon;
        }
        // Keeps only the digits of the maintenance interval. "9999" gives 9999, which tells
        // MenuAdapter false; "12 months" gives 12 and an empty value gives 0, both of which tell
        // it true.
        String digitsOnly = this.maintenanceInterval.replaceAll("[\\D]", "");
        int period = 0;
        if (!TextUtils.isEmpty(digitsOnly)) {
            period = Integer.parseInt(digitsOnly);
        }

        if (this.carModelFrame == null) {
            // The header is inflated into a fresh view that is not attached to the list until
            // addHeaderView.
            View header = View.inflate(this, R.layout.header_map_menu, null);

            if (this.carImage != null) {
                this.carModelFrame = header.findViewById(R.id.car_model);
                // The picture loads asynchronously; the header background is set only when loading
                // completes, and a failure leaves the frame unchanged.
                imageLoader.loadImage(this.imageBaseUrl + this.carImage,
                        new ImageLoadingListener() {

                            public void onLoadingStarted(String s, View view) {
                            }

                            public void onLoadingFailed(String s, View view,
                                          FailReason failReason) {

                            }

                            public void onLoadingComplete(String s, View view,
                                          Bitmap bitmap) {
                                MapActivity.this.carModelFrame
                                        .setBackgroundDrawable(new BitmapDrawable(MapActivity.this.getResources(),
                                                bitmap));
                            }

                            public void onLoadingCancelled(String s, View view) {
                            }
                        });
            }

            // Added as a non-selectable header before the setAdapter call below, which older
            // platform versions require. The header shifts row positions by one. The click
            // listener reads items through adapterView.getAdapter, which is the header-aware
            // wrapper, so positions still map to the right MenuItem2.
            menuList.addHeaderView(header, new Object(), false);
        }

        // A new adapter clears the checked rows, so the traffic, satellite and play states are kept.
        SparseBooleanArray checked = this.menuList.getCheckedItemPositions().clone();
        this.menuList.setAdapter(new MenuAdapter(this, this.gpsType, period != 9999));
        for (int i = 0; i < checked.size(); i++) {
            this.menuList.setItemChecked(checked.keyAt(i), checked.valueAt(i));
        }

        // The previous marker is removed so that only one vehicle marker exists on each poll.
        if (marker != null) {
            marker.remove();
        }

        // moveCamera jumps without animation, so every ten-second poll recentres the view on the
        // vehicle at zoom 17 with a 45° tilt, facing its last course.
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(position)
                .bearing((int)lastCourse)
                .tilt(45f).zoom(17f).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        googleMap.getUiSettings().setZoomControlsEnabled(true);


        MarkerOptions markerOptions =
                new MarkerOptions().position(position).icon(shownIcon);
        // showInfoWindow makes the map call InfoWindowAdapter.getInfoWindow for this marker right
        // away.
        this.marker = googleMap.addMarker(markerOptions);

        this.marker.showInfoWindow();

    }

    /**
     * Forwarded so the drawer indicator adjusts to size or orientation changes.
     */
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        this.drawerToggle.onConfigurationChanged(configuration);
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_map);
        // Base URL that car image file names from preferences are appended to, both for the drawer
        // header and for the info window.
        this.imageBaseUrl = getString(R.string.server_url) + "/images/vehiculos/";

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // On Android 6 and later, the location and storage permissions are asked for separately
        // with request codes 0 and 1; only code 0 is handled in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            }
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }

        }

        this.locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        this.locationListener = new GpsLocationListener();
        // Registers for every GPS fix (no minimum time or distance) if fine location is already
        // allowed; otherwise registration waits for the code 0 result.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this.locationListener);
        }

        // Without extras the device id stays 0, so the preferences file named "0" is read.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.deviceId = extras.getInt("EXTRA_DEVICE_ID");
            this.storedDeviceId = this.deviceId;
        }

        this.streetViewActive = false;

        this.routeButton = findViewById(R.id.imageButtonrota);
        this.toolbar = findViewById(R.id.toolbar);
        this.drawerLayout = findViewById(R.id.menu);
        this.menuList = findViewById(R.id.menu_list);
        setSupportActionBar(this.toolbar);

        this.actionMenu = findViewById(R.id.faba);
        assert this.actionMenu != null;
        this.actionMenu.setAnimated(true);
        this.actionMenu.setClosedOnTouchOutside(true);

        FloatingActionButton streetViewButton = findViewById(R.id.fab2);

        // Starts the asynchronous map request early; the toast only announces that the map is
        // loading.
        try {
            initMap();
            Toast.makeText(getBaseContext(), R.string.map_obtendo, Toast.LENGTH_SHORT).show();
        }catch(Exception e){
            e.printStackTrace();
        }

        // Street view starts hidden behind the map; its panorama is requested at once so it may be
        // ready by the first tap.
        this.streetViewFragment = (SupportStreetViewPanoramaFragment) getSupportFragmentManager().findFragmentById(R.id.streetviewpanorama);
        getSupportFragmentManager().beginTransaction().hide(this.streetViewFragment).commit();
        initStreetView();

        assert streetViewButton != null;

        // Toggles between the two fragments. Switching to street view needs a panorama already
        // delivered; it is requested again on each attempt, and the panorama is then placed at the
        // vehicle's last stored position.
        streetViewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (MapActivity.this.streetViewActive) {
                    MapActivity.this.streetViewActive = false;
                    MapActivity.this.getSupportFragmentManager().beginTransaction().hide(MapActivity.this.streetViewFragment).commit();
                    MapActivity.this.getSupportFragmentManager().beginTransaction().show(MapActivity.this.mapFragment).commit();
                    return;
                }
                MapActivity.this.initStreetView();
                if (MapActivity.this.streetView != null) {
                    MapActivity.this.streetViewActive = true;
                    MapActivity.this.getSupportFragmentManager().beginTransaction().hide(MapActivity.this.mapFragment).commit();
                    MapActivity.this.getSupportFragmentManager().beginTransaction().show(
                            MapActivity.this.streetViewFragment).commit();
                    MapActivity.this.streetView.setPosition(MapActivity.this.lastPosition);
                }
            }
        });
        // The loader must be initialised here, before updateMarker or the info window use
        // imageLoader and imageOptions.
        initImageLoader();
        this.imageLoader = ImageLoader.getInstance();
        // Options used by the info window: a missing URI or a failed load shows ic_no_image, and
        // images are cached in memory and on disk as RGB_565.
        this.imageOptions = new DisplayImageOptions.Builder().showImageForEmptyUri(R.drawable.ic_no_image).showImageOnFail(R.drawable.ic_no_image).cacheInMemory(true).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();
    }

    /**
     * Only a grant from request code 0, the one made in onCreate, starts GPS updates; the back-key
     * request with code 123 is not followed up here.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && this.locationManager != null && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            this.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0f, this.locationListener);
        }
    }

    protected void onDestroy() {
        super.onDestroy();
        // Left by any way other than the back key, GPS stops here.
        if (this.locationManager != null) {
            this.locationManager.removeUpdates(this.locationListener);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    /**
     * On the back key, GPS updates are removed and locationManager is set to null, so onDestroy
     * skips its own removal. The activity then finishes with a slide animation. A missing location
     * permission is requested again first.
     */
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.locationManager != null) {
                if (!(Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, this.permissionRequestCode);
                }
                this.locationManager.removeUpdates(this.locationListener);
                this.locationManager = null;
                   finish();
                   overridePendingTransition(R.anim.right_in,
                           R.anim.right_out);
               }
            // Clears the listener reference and finishes with the same animation.
            if (this.locationListener != null) {
                this.locationListener = null;
                   finish();
                   overridePendingTransition(R.anim.right_in,
                           R.anim.right_out);
               }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * The settings item is consumed without an action; any other item, including the navigation
     * button, goes to the drawer toggle.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.action_settings) {
            return true;
        }
        return this.drawerToggle.onOptionsItemSelected(menuItem);
    }

    /**
     * Clears the drawn route and stops polling; when polling restarts, only the live marker is
     * drawn.
     */
    protected void onPause() {
        super.onPause();
        if (this.routeOverlay != null) {
            this.routeOverlay.reset();
            this.routeOverlay = null;
        }
        this.running.set(false);
    }

    /**
     * The drawer toggle is synced here rather than in onCreate, after saved state has been
     * restored.
     */
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        setupDrawerToggle();
        menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view,
                                    int position, long id) {
                MenuItem2 menuItem2 = (MenuItem2) adapterView.getAdapter().getItem(position);
                // ListView updates the row's checked state before calling this listener, so
                // isChecked is the state after the tap.
                final boolean isChecked = MapActivity.this.menuList.getCheckedItemPositions().get(position);
                switch (menuItem2) {
                    case TRAFFIC:
                        MapActivity.this.googleMap.setTrafficEnabled(isChecked);
                        return;
                    case SATELLITE:
                        MapActivity.this.setMapType(isChecked);
                        return;
                    // Checked means paused; see refreshMap.
                    case PLAY:
                        MapActivity.this.refreshMap(isChecked);
                        return;
                    case LOCK1:
                        MapActivity.this.openLockSettingsSms();
                        return;
                    case LOCK2:
                        MapActivity.this.openLockSettingsSmsAlt();
                        return;
                    case POSITION_INTERVAL:
                        MapActivity.this.showFrequencyDialog();
                        return;
                    case BATERY_STATUS:
                        MapActivity.this.sendBatteryStatus();
                        return;
                    // Asks for a date and then a time, both defaulting to now, and shares one
                    // Calendar between the two dialogs. Seconds stay as they were when the dialog
                    // opened: a time of 14:05 picked when the clock read 09:00:37 gives a start of
                    // 14:05:37.
                    case MAP_ROUTE:
                        final Calendar calendar = Calendar.getInstance();

                        new DatePickerDialog(MapActivity.this,
                                new DatePickerDialog.OnDateSetListener() {
                                    @Override
                                    public void onDateSet(DatePicker view,
                                                          final int year,
                                                          final int monthOfYear,
                                                          final int dayOfMonth) {
                                        new TimePickerDialog(MapActivity.this,
                                                new TimePickerDialog.OnTimeSetListener() {
                                                    @Override
                                                    public void onTimeSet(TimePicker view,
                                                                          int hourOfDay,
                                                                          int minute) {
                                                        calendar.set(year, monthOfYear, dayOfMonth, hourOfDay, minute);
                                                        requestRoute(calendar.getTime());
                                                    }
                                                },
                                                calendar.get(Calendar.HOUR_OF_DAY),
                                                calendar.get(Calendar.MINUTE), true).show();
                                    }
                                },
                                calendar.get(Calendar.YEAR),
                                calendar.get(Calendar.MONTH),
                                calendar.get(Calendar.DAY_OF_MONTH)).show();


                        return;
                    default:
                        return;
                }
            }
        });
    }

    /**
     * Also sets running, but starts no thread: the polling loop is started only in onStart.
     */
    protected void onResume() {
        super.onResume();
        initMap();
        this.running.set(true);
    }

    /**
     * Starts a new polling thread on each call. The loop checks running once per pass and sleeps
     * 10,000 ms in between, so after running is cleared it can take up to ten seconds to exit.
     */
    public void onStart() {
        super.onStart();
        Thread thread = new Thread(new Runnable() {
            // Reads the stored report as a UTC time and writes it in the device's time zone. For
            // example, 12:00:00 UTC becomes 09:00:00 on a device at UTC−3.
            private String convertToLocal(String dateString) throws ParseException {
                SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormatUtc.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = dateFormatUtc.parse(dateString);
                TimeZone localTimeZone = TimeZone.getDefault();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                dateFormat.setTimeZone(localTimeZone);
                return dateFormat.format(date);
            }

            // Sends nothing for an empty payload. The handler reads the message key only to check
            // that it is present and takes the position from the activity's fields.
            private void postPosition(String json, String lastPositionDate) {
                if (!json.equals(null) && !json.equals("")) {
                    Message message = MapActivity.this.handler.obtainMessage();
                    Bundle bundle = new Bundle();
                    bundle.putString("message", json);
                    bundle.putString("lastPositionDate", lastPositionDate);
                    message.setData(bundle);
                    MapActivity.this.handler.sendMessage(message);
                }
            }

            // Reads the vehicle's details from the preferences file named after storedDeviceId.
            // Multi-process mode makes the file be read again from disk. If a numeric key is
            // missing, parsing its empty default throws NumberFormatException, which reaches the
            // catch in run and ends the loop.
            public String loadStoredPosition() {
                SharedPreferences sv =
                        MapActivity.this.getSharedPreferences(String.valueOf(MapActivity.this.storedDeviceId),
                                Context.MODE_MULTI_PROCESS);
                MapActivity.this.lastLatitude =
                        Double.parseDouble(sv.getString("device_last_lat", ""));
                MapActivity.this.lastLongitude =
                        Double.parseDouble(sv.getString("device_last_long", ""));
                MapActivity.this.lastPosition = new LatLng(MapActivity.this.lastLatitude, MapActivity.this.lastLongitude);
                MapActivity.this.prefDeviceId = sv.getInt("device_id", 0);
                MapActivity.this.plate = sv.getString("device_plate", "");
                MapActivity.this.carModel = sv.getString("device_model", "");
                MapActivity.this.carImage = sv.getString("device_image", "");
                MapActivity.this.lastSpeed =
                        Double.parseDouble(sv.getString("device_speed", ""));
                MapActivity.this.lastReport = sv.getString("device_last_report", "");
                MapActivity.this.gpsType =
                        Integer.parseInt(sv.getString("device_tipogps", ""));
                MapActivity.this.maintenanceInterval = sv.getString("device_intervalo_mantenimiento", "");
                MapActivity.this.lastCourse = sv.getInt("device_course", 0);
                MapActivity.this.gpsPassword = sv.getString("device_gpspassword", "");
                MapActivity.this.phone = sv.getString("device_telefono", "");
                MapActivity.this.streetName = sv.getString("device_nomerua", "");
                MapActivity.this.vehicleType = sv.getInt("device_tipovehiculo", 0);
                try {
                    // On a parse failure, lastReportDate keeps its previous value, so the returned
                    // date can be from an earlier poll.
                    MapActivity.this.lastReportDate = convertToLocal(MapActivity.this.lastReport);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                return MapActivity.this.lastReportDate;
            }

            // Runs at background priority; any Throwable, including the InterruptedException from
            // the sleep, is logged and ends the loop.
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    Log.e("Runnable", "Runs");
                    while (MapActivity.this.running.get()) {
                        // loadStoredPosition runs first as the argument, so every field the
                        // handler and the info window read is written before the message is
                        // queued.
                        postPosition("{\"error\":false,\"position\":[{\"id\":5449,\"description\":\"24.220 ABC-1234\",\"placa\":\"ABC-1234\",\"ultimaComunicacion\":\"2015-08-21 11:34:37\",\"googleLat\":-23.749476,\"googleLong\":-46.400612,\"tipovehiculo\":10,\"shortAddress\":\"Rua Exemplo, SP, BR\",\"largeAddress\":\"Rua Exemplo, SP, BR\",\"speed\":0,\"image\":\"72745238-DSC_0073.JPG\",\"course\":0,\"telefono\":\"5500000000000\",\"id_tipo_gps\":14,\"gpspassword\":\"GPS_PASSWORD\",\"intervalo_mantenimiento\":\"9999\"}]}", loadStoredPosition());
                        Thread.sleep(10000);
                    }
                } catch (Throwable e) {
                    Log.i("Animation", "Thread  exception " + e);
                }
            }
        });
        this.running.set(true);
        thread.start();
    }

    /**
     * Stops polling; the current thread exits after its sleep unless running is set again first.
     */
    protected void onStop() {
        super.onStop();
        this.running.set(false);
    }

    /**
     * Needs a fix from the phone's own GPS. It passes the phone's location as LATITUD1 and the
     * vehicle's stored coordinates as LATITUD. For example, latitude 10.5 and longitude −20.25
     * give "10.5,-20.25".
     */
    public void onToggleBotonteste(View view) {
        if (this.currentLocation != null) {
            Intent intent = new Intent(this, Main.class);
            intent.putExtra("LATITUD1", this.currentLocation);
            intent.putExtra("LATITUD", this.lastLatitude + "," + this.lastLongitude);
            startActivity(intent);
            return;
        }
        Toast.makeText(getBaseContext(), R.string.map_gps, Toast.LENGTH_LONG).show();
    }

    /**
     * Created while the activity is constructed on the main thread, so messages are handled on the
     * main looper where map and view calls are allowed.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message message) {
            boolean recentDate = false;
            String json = message.getData().getString("message");
            // The date passed on is the local-time report from loadStoredPosition, which isRecent
            // and the info window's last-report line then use.
            MapActivity.this.lastPositionDate = message.getData().getString("lastPositionDate");
            if (json != null) {
                // Updates that arrive before onMapReady are dropped; the next ten-second poll
                // tries again.
                if (MapActivity.this.googleMap == null) {
                    return; // The map is not ready yet: the next update draws the marker.
                }
                recentDate = isRecent(MapActivity.this.lastPositionDate);
                MapActivity.this.updateMarker(MapActivity.this.lastPosition, recentDate);
                return;
            }
            // Reached only by a message without the message key.
            Toast.makeText(MapActivity.this.getBaseContext(), "Not Got Response From Server.", Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Records the phone's latest fix as a "latitude,longitude" string for onToggleBotonteste.
     */
    class GpsLocationListener implements LocationListener {
        GpsLocationListener() {
        }

        public void onLocationChanged(Location location) {
            if (location != null) {
                double longitud = location.getLongitude();
                double latitud = location.getLatitude();
                MapActivity.this.currentLocation = Double.toString(latitud) + "," + Double.toString(longitud);
            }
        }

        /**
         * If the GPS provider is turned off, the system location settings screen opens.
         */
        public void onProviderDisabled(String str) {
            MapActivity.this.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
        }

        public void onProviderEnabled(String str) {
            Toast.makeText(MapActivity.this.getApplicationContext(), "2131624070 2131624071", Toast.LENGTH_SHORT).show();
        }

        public void onStatusChanged(String str, int gpsStatus, Bundle bundle) {
        }
    }

    /**
     * Builds the marker's whole info window from one inflated view that is reused for every
     * marker. Because of that reuse, fields not rewritten on a call still show their previous
     * text.
     */
    private class InfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        private View infoView;
        /** True while getInfoWindow builds the window: an image from the memory cache then needs no refresh. */
        private boolean building;

        public InfoWindowAdapter() {
            this.infoView = MapActivity.this.getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }

        /**
         * Stores the marker whose window is shown and sets building while the view is filled. An
         * image served from the memory cache completes inside displayImage while building is true,
         * so it needs no refresh. A later network load completes with building false and calls
         * getInfoContents to redraw the window.
         */
        public View getInfoWindow(final Marker marker) {
            MapActivity.this.marker = marker;
            this.building = true;
            String finalImage = MapActivity.this.imageBaseUrl + MapActivity.this.carImage;
            final ImageView imageView = this.infoView.findViewById(R.id.badge);
            // Both the literal text "null" and an empty name count as having no image.
            if (MapActivity.this.carImage.equalsIgnoreCase("null") || MapActivity.this.carImage.equalsIgnoreCase("")) {
                imageView.setImageResource(R.drawable.ic_no_image);
            } else {
                MapActivity.this.imageLoader.displayImage(finalImage, imageView, MapActivity.this.imageOptions, new SimpleImageLoadingListener() {
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        super.onLoadingComplete(s, view, bitmap);
                        if (!InfoWindowAdapter.this.building) {
                            InfoWindowAdapter.this.getInfoContents(marker);
                        }
                    }
                });
            }

            // The marker from updateMarker has no title or snippet, so it shows the car model,
            // street name, speed and formatted report time.
            String title = marker.getTitle();

            ((TextView) this.infoView.findViewById(R.id.iw_title)).setText(title != null ? title : MapActivity.this.carModel);
            String snippet = marker.getSnippet();
            TextView speedUi = this.infoView.findViewById(R.id.iw_speed);
            TextView lastReportUi = this.infoView.findViewById(R.id.iw_last_communication);
            // When a marker has a snippet, only the address is set; the speed and last-report
            // fields keep their previous text.
            if (snippet != null) {
                ((TextView) this.infoView.findViewById(R.id.iw_address)).setText(snippet);
            } else {
                ((TextView) this.infoView.findViewById(R.id.iw_address)).setText(MapActivity.this.streetName);
                speedUi.setText(String.valueOf(MapActivity.this.lastSpeed) + " Km/h");
                lastReportUi.setText(MapActivity.this.formatDate(MapActivity.this.lastPositionDate));
            }
            this.building = false;
            return this.infoView;
        }

        /**
         * The map draws an info window once as a static image, so hiding and showing it again
         * forces getInfoWindow to run with the newly loaded picture. It returns null because the
         * window comes entirely from getInfoWindow.
         */
        public View getInfoContents(Marker marker) {
            if (MapActivity.this.marker != null && MapActivity.this.marker.isInfoWindowShown()) {
                MapActivity.this.marker.hideInfoWindow();
                MapActivity.this.marker.showInfoWindow();
            }
            return null;
        }
    }

    /**
     * Fetches a route on a worker thread and hands the positions to the main thread. params is the
     * two-element Date array passed in requestRoute: the start and the end.
     */
    class RouteTask extends AsyncTask {
        RouteTask() {
        }

        /**
         * Dates are formatted in UTC with Locale.US, so a local start of 14:05:37 on a device at
         * UTC−3 is sent as 17:05:37.
         */
        String buildRequestBody(Date from, Date to) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "deviceId=" + MapActivity.this.deviceId + "&startDate="
                    + dateFormat.format(from) + "&endDate="
                    + dateFormat.format(to);
        }

        /**
         * POSTs the form body to the route endpoint. The response lines are joined without
         * newlines and parsed as JSON. The positions array is returned only when "error" is false.
         * A status other than 200, bad JSON or any I/O failure gives null.
         */
        protected JSONArray fetchRoute(Date... dates) {
            try {
                HttpURLConnection urlConnection = (HttpURLConnection) new URL(getString(R.string.server_url) + "/api/v1/route").openConnection();
                urlConnection.setRequestMethod("POST");
                urlConnection.setDoOutput(true);
                urlConnection.getOutputStream().write(buildRequestBody(dates[0], dates[1]).getBytes());
                // HttpURLConnection throws an IOException here for error statuses, which the catch
                // turns into null before the status check runs.
                InputStream inputStream = urlConnection.getInputStream();
                if (inputStream == null || urlConnection.getResponseCode() != 200) {
                    return null;
                }
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder stringBuilder = new StringBuilder();
                while (true) {
                    String readLine = bufferedReader.readLine();
                    if (readLine == null) {
                        break;
                    }
                    stringBuilder.append(readLine);
                }
                JSONObject object = new JSONObject(stringBuilder.toString());
                if (!object.getBoolean("error")) {
                    return object.getJSONArray("positions");
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        /**
         * Runs on the main thread: null shows the positions error toast, and otherwise the track
         * is drawn by showRoute.
         */
        protected void deliverPositions(JSONArray jsonArray) {
            if (jsonArray == null) {
                Toast.makeText(MapActivity.this, R.string.positions_find_error, Toast.LENGTH_LONG).show();
            } else {
                MapActivity.this.showRoute(jsonArray);
            }
        }

        protected Object doInBackground(Object[] params) {
            return fetchRoute((Date[]) params);
        }

        protected void onPostExecute(Object obj) {
            deliverPositions((JSONArray) obj);
        }
    }

}
