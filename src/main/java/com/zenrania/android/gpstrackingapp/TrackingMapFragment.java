/*
 * Shows one tracked vehicle on a map, redraws its marker from the last stored report, and offers
 * buttons for map modes, street view, a route history and commands to the device. onStart starts a
 * background thread that, while `running` is true, reads the vehicle's fields from the shared
 * preferences named by deviceNumber every 10 seconds and posts a message to `handler`. The handler
 * checks how recent the report is and calls updateCarMarker. The map arrives asynchronously
 * through initMapIfNeeded, and updates that come before it are dropped. A chosen date and time
 * start RouteTask, which posts a one-hour window to the server and hands the returned positions to
 * VehicleMapController, which stops the polling. The phone's own location is tracked separately
 * and only serves as the starting point for directions.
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
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListAdapter;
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

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class TrackingMapFragment extends Fragment {
    /**
     * Set up by initImageLoader in onCreateView. Loads the vehicle photo for the info window badge
     * and for the drawer header.
     */
    ImageLoader imageLoader;
    DisplayImageOptions imageOptions;
    String deviceModel;

    /**
     * Filled in asynchronously by initStreetView and null until the panorama is ready. The street
     * view button does nothing visible while it is null.
     */
    StreetViewPanorama streetView;
    SupportStreetViewPanoramaFragment streetViewFragment;

    /**
     * True while the panorama fragment is shown and the map fragment is hidden.
     */
    boolean streetViewShown;

    /**
     * Null until onMapReady fires. The handler skips marker updates while it is null.
     */
    GoogleMap map;
    SupportMapFragment mapFragment;
    /**
     * The vehicle marker now on the map. Each update replaces it, and getInfoWindow also stores
     * the marker whose window it builds.
     */
    Marker marker;
    LocationManager locationManager;
    LocationListener locationListener;
    /**
     * Gates the polling thread's loop, which reads it from a background thread. onStart and
     * onResume set it. onPause, onStop, the pause button and showRoute clear it.
     */
    AtomicBoolean running = new AtomicBoolean(false);

    /**
     * Non-null only while a route from RouteTask is drawn. onPause resets it and drops it.
     */
    private VehicleMapController routeDrawer;
    /**
     * Each flag holds the last state its floating button applied.
     */
    boolean satelliteOn, trafficOn, paused;
    /**
     * The phone's last location fix as "lat,long" text. It stays null until the first fix arrives.
     */
    String currentLocation;
    /**
     * Stays null until the first marker update builds the drawer header. Once set, it keeps the
     * header from being added again.
     */
    private FrameLayout headerLayout;

    DrawerLayout drawerLayout;
    ActionBarDrawerToggle drawerToggle;
    FloatingActionMenu floatingMenu;
    /**
     * Handler() binds to the looper of the thread that creates it, so the polling thread's
     * messages are handled there and can touch the map and views.
     */
    Handler handler = new Handler() {
        String message;
        @Override
        public void handleMessage(Message msg) {
            // The message text is only tested against null. The marker is drawn from the
            // `position` field that loadDeviceData sets, not from the message.
            message = msg.getData().getString("message");
            lastPositionDate = msg.getData().getString("lastPositionDate");
            if (message != null) {
                if (map == null)
                    return; // The map is not ready yet: the next update draws the marker.
                // lastPositionDate is the report time already converted to the default time zone,
                // which is the zone isPositionRecent parses it in.
                boolean recent = isPositionRecent(lastPositionDate);
                updateCarMarker(position, recent);

            } else {
                // Runs only for a message whose bundle has no "message" string.
                Toast.makeText(getActivity(), "Not Got Response From Server.", Toast.LENGTH_SHORT).show();
            }
        }
    };

    /**
     * Apart from formattedDate and lastPositionDate, these come from the vehicle's shared
     * preferences in loadDeviceData.
     */
    String gpsPassword,lastReport1,plate,deviceImage,phone,street,formattedDate,lastPositionDate,maintenanceInterval;
    LatLng position;
    double course, speed, latitude, longitude;
    /**
     * deviceNumber names the shared preferences file that holds this vehicle's data.
     */
    int gpsType, deviceId, deviceNumber,storedDeviceId,vehicleType;
    ListView menuList;

    BootstrapCircleThumbnail carThumbnail;
    BitmapDescriptor carIcon;

    final String logTag = "myLogs";
    /**
     * isPositionRecent overwrites this with the current time on each call.
     */
    Date lastReport;
    /**
     * The vehicle's image file name is appended to this to form its URL.
     */
    String imageBaseUrl;

    /**
     * Builds the view, asks for permissions, starts location updates, binds the floating buttons
     * and starts the asynchronous loads of the map and the panorama. The polling itself starts
     * later, in onStart.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        View view = inflater.inflate(R.layout.fragment_mapa, container, false);
        // Every image URL in this fragment is built from this prefix plus deviceImage.
        imageBaseUrl = getString(R.string.server_url) + "/images/vehiculos/";

        //Mantener la pantalla activa
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Runtime permissions apply only from API 23. Request code 0, for location, is the one
        // onRequestPermissionsResult acts on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)!= PackageManager.PERMISSION_GRANTED)
                requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION,Manifest.permission.ACCESS_FINE_LOCATION}, 0);
            if (getActivity().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED)
                requestPermissions( new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
        }

        // The listener is registered here and removed in onDestroyView, so each view owns exactly
        // one registration.
        locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        locationListener = new GpsLocationListener();

        List<String> providers = locationManager.getAllProviders();
        // The "gps" provider is preferred when present, and network is used otherwise. A value of
        // 0 ms and 0 m delivers every fix.
        // Without the permission, updates start from its answer in onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if(providers.contains(LocationManager.GPS_PROVIDER))
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            else locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        }

        // The arguments are read further down, once the buttons they show or hide have been looked
        // up.
        Bundle args = getArguments();

        floatingMenu = (FloatingActionMenu) view.findViewById(R.id.faba_map);
        // The panorama is hidden a few lines below, so the map is what the user sees first.
        streetViewShown=false;
        carThumbnail = (BootstrapCircleThumbnail) view.findViewById(R.id.imageButtonrota);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.menu);
        menuList = (ListView) view.findViewById(R.id.menu_list);
        // The same string resource serves as both the open and the close description of the
        // drawer.
        drawerToggle = new ActionBarDrawerToggle(getActivity(), drawerLayout, R.string.app_name, R.string.app_name);

        floatingMenu.setAnimated(true);
        floatingMenu.setClosedOnTouchOutside(true);

        FloatingActionButton fabDirections = (FloatingActionButton) view.findViewById(R.id.fab_map);
        FloatingActionButton fabStreetView = (FloatingActionButton) view.findViewById(R.id.fab2_map);
        FloatingActionButton fabSatellite = (FloatingActionButton) view.findViewById(R.id.fabSatelite_map);
        FloatingActionButton fabPausar = (FloatingActionButton) view.findViewById(R.id.fabPausa_map);
        FloatingActionButton fabTraffic = (FloatingActionButton) view.findViewById(R.id.fabTrasito_map);
        FloatingActionButton fabDesbloquear = (FloatingActionButton) view.findViewById(R.id.fabDesbloquear_map);
        FloatingActionButton fabBloquear = (FloatingActionButton) view.findViewById(R.id.fabBloquear_map);
        FloatingActionButton fabRotaMapa = (FloatingActionButton) view.findViewById(R.id.fabRotaMapa_map);
        FloatingActionButton fabChangeInterval  = (FloatingActionButton) view.findViewById(R.id.fabFrequencyInterval);
        FloatingActionButton fabBatteryStatus = (FloatingActionButton) view.findViewById(R.id.fabStatusBattery);

        // These eight buttons each get their own instance of one listener, which dispatches on the
        // clicked view's id.
        fabSatellite.setOnClickListener(createFabClickListener());
        fabPausar.setOnClickListener(createFabClickListener());
        fabTraffic.setOnClickListener(createFabClickListener());
        fabBloquear.setOnClickListener(createFabClickListener());
        fabDesbloquear.setOnClickListener(createFabClickListener());
        fabRotaMapa.setOnClickListener(createFabClickListener());
        fabChangeInterval.setOnClickListener(createFabClickListener());
        fabBatteryStatus.setOnClickListener(createFabClickListener());

        try {

            // Only starts the asynchronous map load. The toast shows whether or not the map has
            // arrived yet.
            initMapIfNeeded();
            Toast.makeText(getActivity(), R.string.map_obtendo, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Code to disable StreetView
        FragmentManager manager = getChildFragmentManager();
        // The panorama fragment is kept so the street view button can show and hide it.
        streetViewFragment = (SupportStreetViewPanoramaFragment) manager.findFragmentById(R.id.streetviewpanorama);
        manager.beginTransaction().hide(streetViewFragment).commit();
        // Starting the panorama load here lets streetView be ready by the first click on the
        // street view button.
        initStreetView();

        fabDirections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentLocation stays null until the phone's first fix, so directions need that
                // fix.
                if(currentLocation != null) {
                    Intent mapIntent = new Intent(getActivity(), Main.class);
                    // Both extras are "lat,long" text. "LATITUD1" holds the phone's location and
                    // "LATITUD" the vehicle's last stored location.
                    mapIntent.putExtra("LATITUD1", currentLocation);
                    mapIntent.putExtra("LATITUD", latitude +","+ longitude);
                    startActivity(mapIntent);
                } else Toast.makeText(getActivity(), R.string.map_gps, Toast.LENGTH_LONG).show();
            }
        });


        fabStreetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each click swaps which of the two child fragments is visible.
                if(!streetViewShown){
                    initStreetView();
                    // If the panorama is not ready yet, the click only starts another load and the
                    // view stays on the map.
                    if (streetView != null) {
                        streetViewShown = true;
                        // The hide and the show are separate transactions, committed in that
                        // order.
                        getChildFragmentManager().beginTransaction().hide(mapFragment).commit();
                        getChildFragmentManager().beginTransaction().show(streetViewFragment).commit();
                        // Centres the panorama on the vehicle's last polled position. That
                        // position is null before the first poll.
                        streetView.setPosition(position);
                    }
                } else {
                    streetViewShown = false;
                    getChildFragmentManager().beginTransaction().hide(streetViewFragment).commit();
                    getChildFragmentManager().beginTransaction().show(mapFragment).commit();
                }
            }
        });
        // Without arguments, deviceId stays 0 and the floating menu keeps its layout visibility.
        if(args != null) {
            deviceId = args.getInt("EXTRA_DEVICE_ID");
            // onStart reads the vehicle data from the preferences file named after this number.
            deviceNumber = deviceId;
            floatingMenu.setVisibility(View.VISIBLE);
            // The lock and unlock buttons appear only when the "HABILITADO" flag is true.
            boolean isEnabled = args.getBoolean("HABILITADO", false);
            Log.d(logTag, "habilidado: " + isEnabled);
            if(isEnabled) {
                fabBloquear.setVisibility(View.VISIBLE);
                fabDesbloquear.setVisibility(View.VISIBLE);
            }
            // Only device id 18 shows the interval and battery buttons.
            if(deviceId == 18){
                fabChangeInterval.setVisibility(View.VISIBLE);
                fabBatteryStatus.setVisibility(View.VISIBLE);
            }
        }

        // The loader must be configured before getInstance is used to display images.
        initImageLoader();
        imageLoader = ImageLoader.getInstance();
        // A missing URI or a failed load shows ic_no_image. Images are cached in memory and on
        // disk, and RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageForEmptyUri(R.drawable.ic_no_image)
                .showImageOnFail(R.drawable.ic_no_image)
                .cacheInMemory(true)
                .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return view;
    }


    /**
     * Each assignment-in-argument below flips the field and passes the new value on, so the field
     * and the map stay in step.
     */
    private View.OnClickListener createFabClickListener(){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Satellite, traffic and pause each flip their own state.
                switch( v.getId()){
                    case R.id.fabDesbloquear_map:
                        openUnlockScreen();
                        break;
                    case R.id.fabBloquear_map:
                        openLockScreen();
                        break;
                    case R.id.fabSatelite_map:
                        // When true, the map shows satellite imagery with labels.
                        setMapType(satelliteOn = !satelliteOn);
                        break;
                    case R.id.fabTrasito_map:
                        map.setTrafficEnabled(trafficOn = !trafficOn);
                        break;
                    case R.id.fabPausa_map:
                        // The first click pauses the polling, and the next one restarts it.
                        setPaused(paused = !paused);
                        break;
                    case R.id.fabRotaMapa_map:
                        showDateTimePicker();
                        break;
                    case R.id.fabFrequencyInterval:
                        showFrequencyPicker();
                        break;
                    case R.id.fabStatusBattery:
                        openBatteryStatus();
                        break;

                }
            }
        };
    }

    /**
     * Opens a date dialog and then a time dialog, both preset to now. The chosen moment becomes
     * the start of the route window.
     */
    private void showDateTimePicker() {
        final Calendar currentDate = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker datePicker, final int year, final int month, final int day) {
                new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute) {
                        // Calendar.set leaves seconds and milliseconds at the values they had when
                        // the dialog opened. DatePicker's month is 0-based, like Calendar's.
                        currentDate.set(year, month, day, hourOfDay, minute);
                        fetchRoute(currentDate.getTime());
                    }
                }, currentDate.get(Calendar.HOUR_OF_DAY), currentDate.get(Calendar.MINUTE), true).show();
            }
        }, currentDate.get(Calendar.YEAR), currentDate.get(Calendar.MONTH), currentDate.get(Calendar.DAY_OF_MONTH)).show();
    }

    /**
     * Requests the route for the hour that starts at `start`.
     */
    private void fetchRoute(Date start) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(start);
        // Calendar is lenient, so adding one hour carries past midnight. A start at 23:30 gets
        // HOUR_OF_DAY 24, which becomes 00:30 on the next day. A start at 14:30 ends at 15:30.
        calendar.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY) + 1);
        Date end = calendar.getTime();
        // Each request runs on a new cached pool rather than AsyncTask's default serial executor.
        new RouteTask().executeOnExecutor(Executors.newCachedThreadPool(), new Date[]{start, end});
    }

    /**
     * Raw AsyncTask. Its parameters must be a Date[] of start and end, and its result is a
     * JSONArray or null.
     */
    class RouteTask extends AsyncTask {

        /**
         * Posts the window as form fields and reads the whole reply as one JSON object. Returns
         * its "positions" array only on HTTP 200 with "error" false. In every other case,
         * including any exception, it returns null.
         */
        protected JSONArray requestPositions(Date... params) {
            try {
                URL url = new URL(getString(R.string.server_url) + "/api/v1/route");
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                // getBytes uses the platform's default charset.
                byte[] body = buildRequestBody(params[0], params[1]).getBytes();
                connection.getOutputStream().write(body);

                // HttpURLConnection throws on an error status here. The catch below turns that
                // into a null result.
                InputStream inputStream = connection.getInputStream();
                if (inputStream != null && connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
                    StringBuilder buffer = new StringBuilder();
                    String line;
                    while ((line = reader.readLine()) != null) buffer.append(line);

                    JSONObject response = new JSONObject(buffer.toString());
                    // getBoolean throws if "error" is missing or is not a boolean. That is also
                    // caught and returns null.
                    if (!response.getBoolean("error")) {
                        return response.getJSONArray("positions");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * The server receives the window in UTC as "yyyy-MM-dd HH:mm:ss". Locale.US keeps the
         * digits ASCII whatever the device locale.
         */
        String buildRequestBody(Date start, Date end) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            return "deviceId=" + deviceId +
                    "&startDate=" + dateFormat.format(start) +
                    "&endDate=" + dateFormat.format(end);
        }

        /**
         * Runs on the main thread. A null result from any failure in requestPositions shows a
         * toast. Otherwise the route is drawn.
         */
        protected void onPositionsLoaded(JSONArray json) {
            if (json == null) {
                Toast.makeText(getActivity(), R.string.positions_find_error, Toast.LENGTH_LONG).show();
            } else {
                showRoute(json);
            }
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // executeOnExecutor received the Date[] itself as its varargs array, so this cast
            // holds.
            return requestPositions((Date[]) objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onPositionsLoaded((JSONArray) o);
        }
    }

    /**
     * Lists the frequency options. The index of the chosen row goes to the SMS screen as "OP",
     * along with the device's phone, password and GPS type.
     */
    private void showFrequencyPicker() {
        String[] options = getResources().getStringArray(R.array.frequency_options);
        ListAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, options);
        new AlertDialog.Builder(getActivity())
                .setTitle(R.string.choose_gps_frequency)
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent cactsms = new Intent(getActivity(), Androidsms.class);
                        cactsms.putExtra("TELEFONO", phone);
                        cactsms.putExtra("PASW", gpsPassword);
                        cactsms.putExtra("TIPOGPS", String.valueOf(gpsType));
                        cactsms.putExtra("ID", deviceId);
                        // TITLE and MESSAGE are passed as int resource ids, not as strings.
                        cactsms.putExtra("OP", i);
                        cactsms.putExtra("TITLE", R.string.choose_gps_frequency);
                        cactsms.putExtra("MESSAGE", R.string.choose_gps_interval_message);

                        startActivity(cactsms);
                    }
                }).show();
    }

    /**
     * Sizes the image loader's memory cache from the app's memory class in megabytes, taking an
     * eighth of it.
     */
    private void initImageLoader() {
        int memoryCacheSize;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR) {
            ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            int memClass = activityManager.getMemoryClass();
            // The integer division happens first. A memory class of 64 gives 8 × 1024 × 1024 =
            // 8,388,608 bytes, and the frequency-limited cache then gets 8,388,608 − 1,000,000 =
            // 7,388,608. A memory class of 20 gives 2 MB.
            memoryCacheSize = (memClass / 8) * 1024 * 1024;
        } else {
            memoryCacheSize = 2 * 1024 * 1024;
        }
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getActivity())
                .threadPoolSize(5)
                .threadPriority(3)
                .memoryCacheSize(memoryCacheSize)
                .memoryCache(new UsingFreqLimitedMemoryCache(memoryCacheSize - 1000 * 1000))
                .denyCacheImageMultipleSizesInMemory()
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())
                .tasksProcessingOrder(QueueProcessingType.LIFO)
                .writeDebugLogs()
                .build();

        // Uses five loader threads, keeps one size per image in memory, names disk files by MD5,
        // and loads the most recently requested image first (LIFO).
        ImageLoader.getInstance().init(config);
    }


    /**
     * True stops the polling thread by clearing `running`. False runs onResume and then onStart,
     * which set `running` and start a new polling thread.
     */
    private void setPaused(boolean toggled) {
        if(toggled){
            initMapIfNeeded();
            running.set(false);
        } else {
            onResume();
            onStart();
        }
    }


    /**
     * Opens the SMS screen with STATUS true and the battery title and message, for the same device
     * fields as the other commands.
     */
    private void openBatteryStatus() {
        Intent cactsms = new Intent(getActivity(), Androidsms.class);
        cactsms.putExtra("TELEFONO", phone);
        cactsms.putExtra("PASW", gpsPassword);
        cactsms.putExtra("TIPOGPS", String.valueOf(gpsType));
        cactsms.putExtra("ID", deviceId);
        cactsms.putExtra("STATUS", true);
        cactsms.putExtra("TITLE", R.string.batery_status);
        cactsms.putExtra("MESSAGE", R.string.battery_status_message);
        startActivity(cactsms);
    }

    private void openUnlockScreen() {
        // Unlock is the only command that goes to Androidsms1. Lock and the other commands go to
        // Androidsms.
        Intent cactsms = new Intent(getActivity(),Androidsms1.class);
        cactsms.putExtra("TELEFONO", phone);
        cactsms.putExtra("PASW", gpsPassword);
        cactsms.putExtra("TIPOGPS", String.valueOf(gpsType));
        cactsms.putExtra("ID",deviceId);
        startActivity(cactsms);
        getActivity().overridePendingTransition(R.anim.zoom_back_in,R.anim.zoom_back_out);
    }

    private void openLockScreen() {
        // Lock sends the device fields without "OP" or "STATUS" and without a title or message.
        Intent cactsms = new Intent(getActivity(), Androidsms.class);
        cactsms.putExtra("TELEFONO", phone);
        cactsms.putExtra("PASW", gpsPassword);
        cactsms.putExtra("TIPOGPS", String.valueOf(gpsType));
        cactsms.putExtra("ID", deviceId);
        startActivity(cactsms);
        getActivity().overridePendingTransition(R.anim.zoom_back_in,R.anim.zoom_back_out);
    }

    private void setMapType(boolean toggled) {
        map.setMapType(toggled ? GoogleMap.MAP_TYPE_HYBRID : GoogleMap.MAP_TYPE_NORMAL);
    }

    /**
     * Returns whether the report is within one hour of now. The time is parsed with the default
     * time zone, matching convertTimezone's output.
     */
    private boolean isPositionRecent(String positionTime) {
        lastReport = new Date(System.currentTimeMillis());
        Date d=null;
        SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // A null or unreadable string throws here. The exception is caught, and d stays null.
            d = sdf.parse(positionTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // A report counts as recent within one hour on either side of now (60 × 60 × 1000 =
        // 3,600,000 ms). A report 40 minutes old returns true. One 2 hours old returns false and
        // gets the danger icon, as does a missing or unreadable report.
        return d != null && (Math.abs(lastReport.getTime() - d.getTime()) <= 3600000); // 60 * 60 * 1000(3600000)= 1 Hora
    }

    /**
     * Registers for the map only while `map` is null. Calls made before the map arrives each
     * register another callback.
     */
    private void initMapIfNeeded() {
        if (map == null) {
            mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
            mapFragment.getMapAsync(new OnMapReadyCallback() {
                @Override
                public void onMapReady(GoogleMap googleMap) {
                    map = googleMap;
                    map.setInfoWindowAdapter(new MapInfoWindowAdapter());
                    // Showing the phone's location layer needs a location permission. Without one,
                    // this throws a SecurityException.
                    map.setMyLocationEnabled(true);
                // Check if we were successful in obtaining the map.
                    if (map == null)
                        Toast.makeText(getActivity(), "Sorry! unable to create maps", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Starts loading the panorama, and the callback stores it in streetView. The local variable
     * repeats the lookup that the same-named field holds.
     */
    private void initStreetView() {
        FragmentManager manager = getChildFragmentManager();
        SupportStreetViewPanoramaFragment streetViewFragment = (SupportStreetViewPanoramaFragment) manager.findFragmentById(R.id.streetviewpanorama);
        streetViewFragment.getStreetViewPanoramaAsync(new OnStreetViewPanoramaReadyCallback() {
            @Override
            public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
                streetView = panorama;
            }
        });
    }

    /**
     * Maps vehicleType 1 to 17 to green icons, with 1 and 5 sharing the car icon. Any other value,
     * including the 0 read when no type is stored, gets the same icon as 13.
     */
    private BitmapDescriptor getCarIcon(){
        if (vehicleType == 1)return BitmapDescriptorFactory.fromResource(R.drawable.green_car);
        else if (vehicleType  == 2)return BitmapDescriptorFactory.fromResource(R.drawable.green_pickup);
        else if (vehicleType == 3)return BitmapDescriptorFactory.fromResource(R.drawable.green_truck);
        else if (vehicleType == 4)return BitmapDescriptorFactory.fromResource(R.drawable.green_bike);
        else if (vehicleType  == 5)return BitmapDescriptorFactory.fromResource(R.drawable.green_car);
        else   if (vehicleType == 6)return BitmapDescriptorFactory.fromResource(R.drawable.green_tracktor);
        else  if (vehicleType == 7)return BitmapDescriptorFactory.fromResource(R.drawable.green_patroll);
        else if (vehicleType  == 8)return BitmapDescriptorFactory.fromResource(R.drawable.green_cap);
        else if (vehicleType == 9)return BitmapDescriptorFactory.fromResource(R.drawable.green_suv);
        else   if (vehicleType == 10)return BitmapDescriptorFactory.fromResource(R.drawable.green_chana);
        else if (vehicleType  == 11)return BitmapDescriptorFactory.fromResource(R.drawable.green_van);
        else  if (vehicleType == 12)return BitmapDescriptorFactory.fromResource(R.drawable.green_android_phone);
        else if (vehicleType  == 13)return BitmapDescriptorFactory.fromResource(R.drawable.green_onibus);
        else   if (vehicleType == 14)return BitmapDescriptorFactory.fromResource(R.drawable.green_cell1);
        else   if (vehicleType == 15)return BitmapDescriptorFactory.fromResource(R.drawable.green_bike1);
        else if (vehicleType  == 16)return BitmapDescriptorFactory.fromResource(R.drawable.green_jetsky);
        else   if (vehicleType == 17)return BitmapDescriptorFactory.fromResource(R.drawable.green_carsedan);
        else return BitmapDescriptorFactory.fromResource(R.drawable.green_onibus);
    }

    /**
     * Builds the vehicle's info window from one view inflated once and reused. Text that a call
     * does not set keeps its value from the previous call.
     */
    private class MapInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        private final View infoView;
        /**
         * True while getInfoWindow fills the view. It tells the image callback whether the window
         * is still being built.
         */
        private boolean building;


        /**
         * The view has no parent and is never attached. The map only renders it.
         */
        MapInfoWindowAdapter() {
            infoView = getActivity().getLayoutInflater().inflate(R.layout.custom_info_window, null);
        }

        /**
         * Never returns null, so the map does not call getInfoContents on its own. Only the image
         * callback below calls it.
         */
        @Override
        public View getInfoWindow(final Marker marker) {
            // The marker is stored on the fragment so that getInfoContents() can find it when the image finishes
            // loading.
            TrackingMapFragment.this.marker = marker;
            // Set before the image load starts, so a callback that runs during this call sees
            // `building` as true.
            building = true;
            String url = imageBaseUrl + deviceImage;
            final String markerTitle = marker.getTitle();
            final ImageView badge = ((ImageView) infoView.findViewById(R.id.badge));
            // "null" and empty names mean no photo, and those get the fallback image without a
            // network load.
            if(!deviceImage.equalsIgnoreCase("null") && !deviceImage.equalsIgnoreCase(""))
                imageLoader.displayImage(url, badge, imageOptions, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        super.onLoadingComplete(imageUri, view, loadedImage);
                        // Once the badge bitmap arrives, getInfoContents() hides and reshows the info window so
                        // the image appears. One from the memory cache arrives while getInfoWindow builds
                        // the window, which then shows it already.
                        if (!building)
                            MapInfoWindowAdapter.this.getInfoContents(marker);
                    }
                }
                );
            else  badge.setImageResource(R.drawable.ic_no_image);

            ((TextView) infoView.findViewById(R.id.iw_title)).setText((markerTitle == null) ? deviceModel : markerTitle);
            // The vehicle marker has no snippet, so it gets address, speed and report time. A
            // marker with a snippet shows only that as the address, and speed and time keep their
            // earlier text.
            String snippet = marker.getSnippet();
            TextView iw_address = (TextView) infoView.findViewById(R.id.iw_address);
            TextView iw_speed =  (TextView) infoView.findViewById(R.id.iw_speed);
            TextView iw_lastcommunication = (TextView) infoView.findViewById(R.id.iw_last_communication) ;
            if (snippet != null) {
                iw_address.setText(snippet);
            } else {
                iw_address.setText(street);
                iw_speed.setText(
                        String.valueOf(speed) + " Km/h");
                String formattedLastReport=formatDate(lastPositionDate);
                iw_lastcommunication.setText(formattedLastReport);

            }
            // Cleared after the view is filled, so an image that arrives later triggers a refresh.
            building = false;
            return infoView;
        }

        /**
         * The map renders an info window as a static image. Hiding and showing it makes the map
         * call getInfoWindow again with the new badge.
         */
        @Override
        public View getInfoContents(Marker marker) {
            // If the info window is shown, hide it and show it again to refresh it
            if (TrackingMapFragment.this.marker != null && TrackingMapFragment.this.marker.isInfoWindowShown()) {
                TrackingMapFragment.this.marker.hideInfoWindow();
                TrackingMapFragment.this.marker.showInfoWindow();
            }
            // The map ignores this result because getInfoWindow always returns a view.
            return null;
        }


    }
    /**
     * Returns the date as "dd-MM-yyyy HH:mm:ss". It accepts an ISO-style input with "T",
     * year-first input or month-first input, and returns null on null or unparsable input.
     */
    public String formatDate(String unformattedDate) {
        SimpleDateFormat outputSdf = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");

        SimpleDateFormat inputSdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        try {
            String formattedDate = "";
            // Every "T" is replaced with a space, and the result is then parsed as year-first.
            if (unformattedDate.contains("T")) {
                // "T" stands between date and time.
                String date = unformattedDate.replace("T", " ");
                Date inputDate = inputSdf.parse(date);
                formattedDate = outputSdf.format(inputDate);
            } else {
                // The first dash-separated field decides the order. A four-digit year is above 13
                // and is read year-first. A first field such as "07" is read as month-day-year.
                String posSToSplit = unformattedDate.split("-")[0];
                // Integer.parseInt throws on a non-numeric first field. The catch below then
                // returns null.
                if (Integer.parseInt(posSToSplit) > 13) {
                    Date inputDate = inputSdf.parse(unformattedDate);
                    formattedDate = outputSdf.format(inputDate);
                } else {
                    SimpleDateFormat mmddyy = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
                    Date inputDate = mmddyy.parse(unformattedDate);
                    formattedDate = outputSdf.format(inputDate);
                }
            }
            return formattedDate;
        } catch (Exception anExp) {
            // Any parse failure, and a null argument, end here with null rather than throwing.
            return null;
        }
    }
    /**
     * Redraws the vehicle: it builds the drawer header once, replaces the menu adapter, moves the
     * camera and places a new marker with its info window open. The caller must make sure `map` is
     * ready.
     */
    public void updateCarMarker(LatLng position, boolean isGpsUpdated) {
        carIcon = getCarIcon();
        BitmapDescriptor icon = carIcon;
        // A stale or unreadable report replaces the vehicle icon with the danger icon.
        if(!isGpsUpdated) icon = BitmapDescriptorFactory.fromResource(R.drawable.danger);

        // All non-digits are stripped before parsing, so "30 min" gives 30, and a digit-free value 0.
        // One beyond int range throws NumberFormatException.
        String intervalDigits = maintenanceInterval.replaceAll("[\\D]", "");
        int gps_interval = TextUtils.isEmpty(intervalDigits) ? 0 : Integer.parseInt(intervalDigits);
        // A stored interval of 9999 tells the menu adapter to leave out the battery status item.
        // Any other value, including 0, keeps it.
        boolean show_battery_status = gps_interval != 9999;
        // The header is added to the list only on the first update, because headerLayout is set
        // here.
        if ((headerLayout == null)) {
            final View header = View.inflate(getActivity(), R.layout.header_map_menu, null);
            if (deviceImage != null) {
                headerLayout = (FrameLayout) header.findViewById(R.id.car_model);
                String url = imageBaseUrl + deviceImage;
                // Loads asynchronously. When the bitmap arrives, it becomes the header background.
                // Failures and cancellations leave the header as it is.
                imageLoader.loadImage(url, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String s, View view) {

                    }

                    @Override
                    public void onLoadingFailed(String s, View view, FailReason failReason) {

                    }

                    @Override
                    public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                        headerLayout.setBackgroundDrawable( new BitmapDrawable(getResources(), bitmap));
                    }

                    @Override
                    public void onLoadingCancelled(String s, View view) {

                    }
                });
            }
            // False makes the header row unselectable.
            menuList.addHeaderView(header, new Object(), false);
       }


        // A new adapter is set on every poll, so the menu follows the latest GPS type and
        // interval.
        menuList.setAdapter(new MenuAdapter(this.getActivity(),gpsType, show_battery_status));

        // Only one vehicle marker stays on the map, because the old one is removed first.
        if (marker != null)
            marker.remove();
        // Each update recentres the camera on the vehicle, overriding any panning by the user. It
        // points along the course truncated to an int, tilts 45 degrees and uses zoom 17.
        CameraPosition cameraPosition = new CameraPosition.Builder().target(position).bearing((int) course).tilt(45f).zoom(17).build();
        map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        map.getUiSettings().setZoomControlsEnabled(true);
        MarkerOptions markerOption = new MarkerOptions().position(position).icon(icon);
        marker = map.addMarker(markerOption);
        // Opening the window makes the map call getInfoWindow for the new marker.
        marker.showInfoWindow();

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle has to receive configuration changes to keep its indicator correct.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        super.onCreateOptionsMenu(menu, inflater);
        getActivity().getMenuInflater().inflate(R.menu.menu_map, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item is consumed with no action.
        if (item.getItemId() == R.id.action_settings) {
            return true;
        }
        // The toggle consumes the home button to open and close the drawer.
        if (drawerToggle.onOptionsItemSelected(item))
            return true;
        return super.onOptionsItemSelected(item);
    }


    /**
     * Leaving the screen discards a shown route and stops the polling loop after its current
     * sleep.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (routeDrawer != null) {
            routeDrawer.reset();
            routeDrawer = null;
        }
        running.set(false);
    }
    @Override
    public void onResume() {
        super.onResume();
        initMapIfNeeded();
        // This only keeps alive a thread that has not yet seen the cleared flag. A new polling
        // thread starts only in onStart.
        running.set(true);
    }



    /**
     * Stores the phone's latest fix for the directions button. Status changes are ignored.
     */
    class GpsLocationListener implements LocationListener{
        @Override
        public void onLocationChanged(Location location) {
            if(location!=null) {
                double longitud = location.getLongitude();
                double latitud = location.getLatitude();
                // This is stored as "lat,long" text for the directions screen.
                currentLocation = Double.toString(latitud)+","+Double.toString(longitud);
            }
        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {
            // Shows a fixed text when a provider is turned on.
            Toast.makeText(getActivity(), "2131624070 2131624071", Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onProviderDisabled(String s) {
            // When the provider is turned off, this opens the system location settings.
            Intent intent1 = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent1, 1);

        }
    }


    private void showRoute(JSONArray route) {
        // The polling stops first. Otherwise each poll would call updateCarMarker, which moves the
        // camera and redraws the marker over the route.
        running.set(false);
        routeDrawer = new VehicleMapController(map);
        // VehicleMapController draws on the same map that holds the vehicle marker.
        routeDrawer.showTrack(route, getActivity(), deviceModel, imageBaseUrl,deviceImage);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The polling task. It sets the vehicle fields from the preferences, then posts a message
        // every 10 seconds until `running` turns false or an error ends it.
        Runnable r = new Runnable() {
            public String loadDeviceData() {
                // The file name is the vehicle's number. MODE_MULTI_PROCESS reloads the file, so
                // values written by another process are picked up.
                SharedPreferences prefs = getActivity().getSharedPreferences(String.valueOf(deviceNumber), Context.MODE_MULTI_PROCESS | Context.MODE_PRIVATE);

                // A missing coordinate reads as "", and parseDouble then throws. The catch in run
                // ends the polling thread. The same applies to speed and to the GPS type.
                latitude = Double.parseDouble(prefs.getString("device_last_lat", ""));
                longitude = Double.parseDouble(prefs.getString("device_last_long", ""));
                position = new LatLng(latitude, longitude);

                storedDeviceId = prefs.getInt("device_id", 0);
                plate=prefs.getString("device_plate","");
                deviceModel=prefs.getString("device_model","");
                deviceImage=prefs.getString("device_image", "");
                speed = Double.parseDouble(prefs.getString("device_speed",""));
                lastReport1 = prefs.getString("device_last_report", "");
                gpsType = Integer.parseInt(prefs.getString("device_tipogps",""));
                maintenanceInterval = prefs.getString("device_intervalo_mantenimiento", "");
                // The course is stored as an int and becomes the camera bearing in
                // updateCarMarker.
                course = prefs.getInt("device_course", 0);
                gpsPassword = prefs.getString("device_gpspassword", "");
                phone = prefs.getString("device_telefono", "");
                street = prefs.getString("device_nomerua", "");
                vehicleType = prefs.getInt("device_tipovehiculo", 0);
                try {
                    // If the report time does not parse, formattedDate keeps its previous value.
                    formattedDate=convertTimezone(lastReport1);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                return formattedDate;
            }

            // Reads the stored UTC time and writes it in the same pattern in the default time
            // zone. With a UTC−3 default zone, a report at 10:00:00 UTC becomes 07:00:00.
            private String convertTimezone(String unFormattedDate) throws ParseException {
                SimpleDateFormat currentTimezone=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                currentTimezone.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date=currentTimezone.parse(unFormattedDate);


                //Set the time zone to default
                TimeZone timezone = TimeZone.getDefault();
                SimpleDateFormat requiredTimezone=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                requiredTimezone.setTimeZone(timezone);
                return requiredTimezone.format(date);
            }

            // Only a non-empty response is posted, and the handler receives it together with the
            // converted report time.
            private void sendMessage(String responseMessage, String lastPositionDate) {
                if (!responseMessage.equals(null) && !responseMessage.equals("")) {
                    // obtainMessage reuses a pooled Message that is already targeted at this
                    // handler.
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    b.putString("message", responseMessage);
                    b.putString("lastPositionDate", lastPositionDate);
                    msg.setData(b);
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void run() {
                // Background priority keeps this loop from competing with the UI thread.
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                try {
                    // The interrupt flag is checked only once, before the loop starts.
                    if (Thread.interrupted()) {
                        throw new InterruptedException();
                    }
                    Log.e("Runnable", "Runs");
                    // Fixed sample response; the device data itself is read from the shared preferences
                    while (running.get()) {
                        String response = "{\"error\":false,\"position\":[{\"id\":5449,\"description\":\"24.220 ABC-1234\",\"placa\":\"ABC-1234\",\"ultimaComunicacion\":\"2015-08-21 11:34:37\",\"googleLat\":-23.749476,\"googleLong\":-46.400612,\"tipovehiculo\":10,\"shortAddress\":\"Rua Exemplo, SP, BR\",\"largeAddress\":\"Rua Exemplo, SP, BR\",\"speed\":0,\"image\":\"72745238-DSC_0073.JPG\",\"course\":0,\"telefono\":\"5500000000000\",\"id_tipo_gps\":14,\"gpspassword\":\"GPS_PASSWORD_PLACEHOLDER\",\"intervalo_mantenimiento\":\"9999\"}]}";
                        // loadDeviceData runs first, as an argument, so the fields the handler
                        // reads are set before the message is sent.
                        sendMessage(response, loadDeviceData());
                        // After `running` is cleared, the loop can still run for up to 10 seconds,
                        // because the flag is checked only after each sleep.
                        Thread.sleep(10000);

                    }
                } catch (Throwable t) {
                    // Any exception or error, including a parse failure in loadDeviceData, ends
                    // the thread with only a log line.
                    Log.i("Animation", "Thread  exception " + t);
                }
            }
        };
        Thread thread = new Thread(r);
        // The flag is set before the thread starts, so its first check passes.
        running.set(true);
        thread.start();
    }

    @Override
    public void onStop() {
        super.onStop();
        running.set(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // This callback follows requestPermissions, which only runs on API 23 and later, so
        // checkSelfPermission is available here. Updates start with the same provider choice as in
        // onCreateView.
        if (requestCode == 0 && getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            locationManager.requestLocationUpdates(locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)
                    ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The view's listener goes with it: GPS stops, and a new view adds its own.
        locationManager.removeUpdates(locationListener);
    }
}
