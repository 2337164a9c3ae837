/*
 * Shows a driving route on an osmdroid map and listens for GPS fixes at the same time. onCreate
 * starts GPS updates, or asks for location permission and finishes the start in
 * onRequestPermissionsResult. It then reads origin and destination from the intent, asks
 * DirectionsHelper for one route document, and draws a destination marker with distance and
 * address plus a blue path line. The listener stores the latest fix in currentLocation and pans
 * the map to it only when follow mode is on and the map was set up. GPS updates stop on the back
 * key or in onDestroy.
 */
package com.zenrania.android.gpstrackingapp;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.res.ResourcesCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Objects;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.w3c.dom.Document;

public class Main extends FragmentActivity {
	String followMode;
	LocationManager locationManager;
	LocationListener locationListener;
	DirectionsHelper directions;
	String currentLocation;
	private MapController mapController;
	private MapView mapView;
	/**
	 * Ties the permission requests made here to the check in onRequestPermissionsResult.
	 */
	int permissionRequestCode = 123;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Acquire a reference to the system Location Manager
		locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

		// Define a listener that responds to location updates
		locationListener = new GpsLocationListener();
		// The permission request is asynchronous: without the permission, updates start from its
		// answer in onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
			}
		}
		// True below Android 6, where location permission comes with install, or when fine
		// location is already granted. A minimum time and distance of 0 ask for every GPS update.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);


		Intent intent = getIntent();
		// Destination as "lat,lon" text: for "10.5,-20.25" the split gives latitude 10.5 and
		// longitude -20.25. Without this extra, or without the origin below, onCreate returns
		// early with GPS running but no map set up.
		String destination = intent.getStringExtra("LATITUD");
		if(destination == null){
			return;
		}
		String[] destinationParts = destination.split(",");
		double destinationLat = Double.parseDouble(destinationParts[0]);
		double destinationLon = Double.parseDouble(destinationParts[1]);

		String origin = intent.getStringExtra("LATITUD1");
		if(origin == null){
			return;
		}
		String[] originParts = origin.split(",");
		double originLat = Double.parseDouble(originParts[0]);
		double originLon = Double.parseDouble(originParts[1]);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			// Relaxes the thread policy for this thread before the DirectionsHelper calls below,
			// which run on the main thread.
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
					.permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		directions = new DirectionsHelper();

		mapView = (MapView) findViewById(R.id.mapView);
		mapView.setMultiTouchControls(true);

		//Create MapController object to control all the operations on the mapview
		mapController = (MapController) mapView.getController();

		// One route document feeds all three reads: distance text, address and path points.
		Document doc = directions.getDocument(new GeoPoint(originLat, originLon), new GeoPoint(destinationLat, destinationLon), "driving");
		String distance= directions.getDistanceText(doc);
		String address = directions.getAddress(doc);
		final Marker startMarker = new Marker(mapView);


		startMarker.setDraggable(false);
		Drawable arrowIcon = ResourcesCompat.getDrawable(getResources(), R.drawable.direction_arrow, null);
		startMarker.setIcon(arrowIcon);
		startMarker.setTitle("Distância.: " + distance);
		startMarker.setSnippet("Endereço.: " + address);
		// The marker sits at the destination, while the map is centred on the origin.
		startMarker.setPosition(new GeoPoint(destinationLat, destinationLon));

		// Center the map and set the zoom level
		mapController.setCenter(new GeoPoint(originLat, originLon));
		mapController.setZoom(17);
		mapView.getOverlays().add(startMarker);

		ArrayList<GeoPoint> path = directions.getPath(doc);
		Polyline line = new Polyline();
		line.setColor(Color.BLUE);
		line.setPoints(path);
		mapView.getOverlays().add(line);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// On back, updates are removed and both references are cleared, so onDestroy's null check
		// skips a second removal and a later permission answer cannot restart GPS. super still
		// handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (locationManager != null) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					if (checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
						requestPermissions(new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION, android.Manifest.permission.ACCESS_FINE_LOCATION}, permissionRequestCode);
					}
				}
				locationManager.removeUpdates(locationListener);
				locationManager = null;
			}
			if (locationListener != null) {
				locationListener = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == permissionRequestCode && grantResults.length > 0) {
			// Checks fine location again rather than reading grantResults, so updates start only
			// if that permission was granted.
			if (locationManager != null && checkSelfPermission(android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Left by any way other than the back key, GPS stops here.
		if (locationManager != null)
			locationManager.removeUpdates(locationListener);
	}

	public void onToggleClicked2(View view) {
		// followMode starts null, which counts as off until the toggle is first used.
		followMode = (((ToggleButton) view).isChecked()) ? "OK" : "NO";
	}

	class GpsLocationListener implements LocationListener {
		@TargetApi(Build.VERSION_CODES.KITKAT)
		@Override
		public void onLocationChanged(Location loc) {
			final double longitude = loc.getLongitude();
			final double latitude = loc.getLatitude();
			// Kept as "lat,lon", the same form as the intent extras.
			currentLocation = Double.toString(latitude) + "," + Double.toString(longitude);
			// mapController is null when onCreate returned early for a missing extra, so this
			// check keeps the listener from panning a map that was never set up.
			if (Objects.equals(followMode, "OK") && mapController != null){
				mapController.animateTo(new GeoPoint(loc.getLatitude(), loc.getLongitude()));
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Turning the GPS provider off sends the user straight to the system location
			// settings, with request code 1.
			Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS); startActivityForResult(myIntent, 1);
		}

		@Override
		public void onProviderEnabled(String provider) {
			Toast.makeText(getApplicationContext(), R.string.gps_precision, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}
}
