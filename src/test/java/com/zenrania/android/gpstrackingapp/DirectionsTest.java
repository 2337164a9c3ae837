/*
 * Checks the route from the phone's GPS fix to a vehicle. The map screen's route button needs
 * location permission and a fix before it opens Main, which draws a marker with the distance and
 * address and a line between the two points. The follow button then keeps the map centred on new
 * fixes, and it must also work when no route was drawn. Fixes are injected through the shadow
 * LocationManager.
 */
package com.zenrania.android.gpstrackingapp;

import static com.zenrania.android.gpstrackingapp.Fixture.device;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.views.overlay.Polyline;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DirectionsTest {

    @After
    public void end() {
        Fixture.end();
    }

    /**
     * Delivers a GPS fix at the given coordinates, stamped with the current time, and idles the
     * main looper so registered listeners run before the caller checks anything.
     */
    private static void fix(Context context, double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void directionsButtonDrawsTheRouteFromThePhoneToTheVehicle() throws Exception {
        Fixture.startServer(30, device(501, 13, "Onibus 12", 10, new int[]{5}));
        String[] location = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        // With permission denied, the first press can only show the waiting-for-GPS toast.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        MapActivity map = MapTest.openMap();

        map.findViewById(R.id.imageButtonrota).performClick();
        assertEquals("Aguardando a posição do GPS", ShadowToast.getTextOfLatestToast());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        // Grants the permissions and reports the result to the activity as the system dialog
        // would, with request code 0.
        map.onRequestPermissionsResult(0, location, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        fix(map, -23.6, -46.7);
        map.findViewById(R.id.imageButtonrota).performClick();
        Intent intent = Fixture.next(map);
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        Main main = Fixture.open(Main.class, intent);

        MapView mapView = main.findViewById(R.id.mapView);
        Marker vehicle = (Marker) mapView.getOverlays().get(0);
        // The vehicle's last position from Fixture.device is -23.5 - 501/1000 = -24.001 and -46.6,
        // and the title and snippet are expected to carry the directions answer's distance and
        // address.
        assertEquals("Distância.: 45.7 km", vehicle.getTitle());
        assertEquals("Endereço.: Rua 501 n 0", vehicle.getSnippet());
        assertEquals(new GeoPoint(-24.001, -46.6), vehicle.getPosition());
        Polyline line = (Polyline) mapView.getOverlays().get(1);
        // The line runs from the phone's fix to the vehicle's position.
        assertEquals(new GeoPoint(-23.6, -46.7), line.getActualPoints().get(0));
        assertEquals(new GeoPoint(-24.001, -46.6), line.getActualPoints().get(1));

        main.findViewById(R.id.follow).performClick();
        fix(main, -23.55, -46.65);
        // Advances the main looper's clock by 3 s, so delayed work that follow posted runs before
        // the map centre is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(-23.55, mapView.getMapCenter().getLatitude(), 1e-4);
        assertEquals(-46.65, mapView.getMapCenter().getLongitude(), 1e-4);
    }

    @Test
    public void followWithoutARouteKeepsRunning() {
        Main main = Fixture.open(Main.class, new Intent(Fixture.context(), Main.class));
        main.findViewById(R.id.follow).performClick();
        fix(main, -23.55, -46.65);
        // Without a route there are no overlays, and the fix must be taken without a failure;
        // Fixture.end then checks that no background thread crashed.
        assertEquals(0, ((MapView) main.findViewById(R.id.mapView)).getOverlays().size());
    }
}
