/*
 * Robolectric tests of the map screens. On a phone, tapping a device row starts MapActivity; on a
 * sw600dp screen, a TrackingMapFragment is placed beside the list instead. Fixture.device builds
 * one '|'-separated device entry for the server, and its int array is read here as position ages
 * in minutes before now. The tests inspect what the map objects record (markers, polylines, camera
 * target, map type, traffic flag) and tap drawer rows through tap. The static helpers openMap and
 * tap are package-visible for use by other tests.
 */
package com.zenrania.android.gpstrackingapp;

import static com.zenrania.android.gpstrackingapp.Fixture.device;
import static com.zenrania.android.gpstrackingapp.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenrania.android.gpstrackingapp.menu.MenuItem2;

import java.util.Calendar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    @After
    public void end() {
        Fixture.end();
    }

    /** Logs in, taps the list's only row and opens the map screen that the tap starts. */
    static MapActivity openMap() {
        // Logs in first, then taps row 0 of a list expected to hold exactly one device.
        return openMap(Fixture.login(), 0, 1);
    }

    /** Taps a row of the list (of count rows) and opens the map screen that the tap starts. */
    static MapActivity openMap(HomeActivity home, int row, int count) {
        // DeviceListTest.rows is given the expected row count before the row at the given index is
        // tapped.
        DeviceListTest.rows(home, count).getChildAt(row).performClick();
        Intent intent = Fixture.next(home);
        assertEquals(MapActivity.class.getName(), intent.getComponent().getClassName());
        MapActivity map = Fixture.open(MapActivity.class, intent);
        // The marker is set once the first position has been drawn, which happens after the screen
        // opens, so the helper waits for it.
        waitFor(() -> map.marker != null);
        return map;
    }

    /**
     * Finds the drawer row whose adapter item is this very enum constant, since the rows present
     * depend on device type and state; fails with the item's name when it is absent.
     */
    static void tap(MapActivity map, MenuItem2 item) {
        ListView menu = map.menuList;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (menu.getAdapter().getItem(i) == item) {
                // Clicks by position with no view and id 0, which is all the drawer's listener
                // needs to pick the item.
                menu.performItemClick(null, i, 0);
                return;
            }
        }
        fail(item + " is not in the drawer");
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void phoneMapShowsTheTappedDevicesMarkerAndInfoWindow() throws Exception {
        Fixture.startServer(30, device(301, 13, "Onibus 12", 45, new int[]{5}));
        MapActivity map = openMap();

        Marker marker = map.marker;
        // A single device gives a single marker; with a readable report five minutes old, its icon
        // is green_car.
        assertEquals(1, map.googleMap.markers.size());
        assertEquals(R.drawable.green_car, marker.icon.resourceId);
        assertEquals(-23.801, marker.position.latitude, 1e-9);
        // assertSame checks that the camera is moved to the very position object given to the
        // marker.
        assertSame(marker.position, map.googleMap.getCameraPosition().target);
        assertTrue(marker.isInfoWindowShown());
        assertEquals("Onibus 12", text(marker.infoWindow, R.id.iw_title));
        assertEquals("Rua 301 n 0", text(marker.infoWindow, R.id.iw_address));
        assertEquals("45.0 Km/h", text(marker.infoWindow, R.id.iw_speed));
        // The drawer's header row gets a bitmap background that loads later, so the test waits for
        // it.
        View header = map.menuList.getAdapter().getView(0, null, map.menuList);
        waitFor(() -> header.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void drawerItemsActOnTheMapAndTheDevice() throws Exception {
        Fixture.startServer(30, device(302, 13, "Onibus 12", 45, new int[]{5}));
        MapActivity map = openMap();
        GoogleMap googleMap = map.googleMap;

        // TRAFFIC toggles on and then off. The marker is redrawn between the two taps, so the
        // toggle must keep its state across an updateMarker call.
        tap(map, MenuItem2.TRAFFIC);
        assertTrue(googleMap.trafficEnabled);
        map.updateMarker(map.lastPosition, true);
        tap(map, MenuItem2.TRAFFIC);
        assertFalse(googleMap.trafficEnabled);
        tap(map, MenuItem2.SATELLITE);
        // SATELLITE switches the map type between 4 and 1 on successive taps.
        assertEquals(4, googleMap.mapType);
        tap(map, MenuItem2.SATELLITE);
        assertEquals(1, googleMap.mapType);
        // PLAY first pauses updates (running false) and then resumes them.
        tap(map, MenuItem2.PLAY);
        assertFalse(map.running.get());
        tap(map, MenuItem2.PLAY);
        assertTrue(map.running.get());

        // LOCK1 starts Androidsms with the device's phone, its type 13 as text and its id 302 as
        // an int extra.
        tap(map, MenuItem2.LOCK1);
        Intent lock = Fixture.next(map);
        assertEquals(Androidsms.class.getName(), lock.getComponent().getClassName());
        assertEquals("55119302", lock.getStringExtra("TELEFONO"));
        assertEquals("13", lock.getStringExtra("TIPOGPS"));
        assertEquals(302, lock.getIntExtra("ID", 0));
        tap(map, MenuItem2.LOCK2);
        assertEquals(Androidsms1.class.getName(), Fixture.next(map).getComponent().getClassName());
        // MAP_ROUTE starts by asking for a date; the time dialog follows, as pickRouteStart shows.
        tap(map, MenuItem2.MAP_ROUTE);
        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void unreadableLastReportShowsTheDangerIcon() throws Exception {
        // The regex replaces everything from positions= up to the next '|' field separator, so the
        // last report is unreadable and the marker must use the danger icon.
        Fixture.startServer(30, device(306, 1, "Gol", 10, new int[]{5}).replaceFirst("positions=[^|]*", "positions=ontem"));
        assertEquals(R.drawable.danger, openMap().marker.icon.resourceId);
    }

    @Test
    public void routeDrawsThePositionsOfThePickedHour() throws Exception {
        // Positions are 100, 95 and 90 minutes old.
        Fixture.startServer(30, device(303, 13, "Onibus 12", 30, new int[]{100, 95, 90}));
        MapActivity map = openMap();

        // Example: a start 120 minutes back takes all three positions, so one polyline of three
        // points is drawn and the camera goes to its first point.
        pickRouteStart(map, -120);
        waitFor(() -> map.googleMap.polylines.size() == 1);
        assertEquals(3, map.googleMap.polylines.get(0).getPoints().size());
        LatLng first = map.googleMap.polylines.get(0).getPoints().get(0);
        assertEquals(-23.803, first.latitude, 1e-9);
        assertSame(first, map.googleMap.getCameraPosition().target);
        // The route's start marker is the last marker added. Its info window shows speed as a
        // whole number, unlike the live marker's decimal form.
        Marker start = map.googleMap.markers.get(map.googleMap.markers.size() - 1);
        start.showInfoWindow();
        assertEquals("30 Km/h", text(start.infoWindow, R.id.iw_speed));

        // A start 24 hours back finds no positions, so a toast is shown and no polyline is added.
        pickRouteStart(map, -24 * 60);
        waitFor(() -> "Nenhuma posição nesse horário".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, map.googleMap.polylines.size());

        // Example: a start 92 minutes back leaves out the positions 100 and 95 minutes old, so a
        // second polyline holds just the one 90 minutes old.
        pickRouteStart(map, -92);
        waitFor(() -> map.googleMap.polylines.size() == 2);
        assertEquals(1, map.googleMap.polylines.get(1).getPoints().size());
    }

    /**
     * Sets the date dialog, confirms it, waits for the time dialog that the date's positive button
     * opens, then sets and confirms the time.
     */
    private static void pickRouteStart(MapActivity map, int minutesFromNow) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MINUTE, minutesFromNow);
        tap(map, MenuItem2.MAP_ROUTE);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof TimePickerDialog);
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void streetViewShowsThePanoramaAtTheVehicleAndBack() throws Exception {
        Fixture.startServer(30, device(304, 13, "Onibus 12", 45, new int[]{5}));
        MapActivity map = openMap();

        // fab2 swaps the map fragment for the street view fragment, with the panorama at the
        // marker's last position; a second tap swaps back.
        map.findViewById(R.id.fab2).performClick();
        waitFor(() -> map.mapFragment.isHidden());
        assertFalse(map.streetViewFragment.isHidden());
        assertSame(map.lastPosition, map.streetView.position);

        map.findViewById(R.id.fab2).performClick();
        waitFor(() -> map.streetViewFragment.isHidden());
        assertFalse(map.mapFragment.isHidden());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletShowsTheMapBesideTheListWithItsButtons() throws Exception {
        // Two devices: 305 with speed 0 and a report 120 minutes old, and 307 with an unreadable
        // report and intervalo_mantenimiento set to null. Both markers are expected to use the
        // danger icon.
        Fixture.startServer(30, device(305, 13, "Onibus 12", 0, new int[]{120}),
                device(307, 13, "Van", 10, new int[]{5}, "intervalo_mantenimiento=null").replaceFirst("positions=[^|]*", "positions=ontem"));
        HomeActivity home = Fixture.login();
        DeviceListTest.rows(home, 2).getChildAt(0).performClick();
        // The fragment in fragLayout is replaced when a row is tapped, so the test waits until one
        // with arguments is there before reading its deviceId.
        waitFor(() -> {
            Fragment beside = home.getSupportFragmentManager().findFragmentById(R.id.fragLayout);
            return beside instanceof TrackingMapFragment && beside.getArguments() != null;
        });
        TrackingMapFragment map = (TrackingMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragLayout);
        assertEquals(305, map.deviceId);
        waitFor(() -> map.marker != null);

        assertEquals(R.drawable.danger, map.marker.icon.resourceId);
        assertEquals("Rua 305 n 0", text(map.marker.infoWindow, R.id.iw_address));
        // On the tablet, the fragment's own buttons do what the phone's drawer does: satellite
        // flips the map type, and pause stops updates.
        map.getView().findViewById(R.id.fabSatelite_map).performClick();
        assertEquals(4, map.map.mapType);
        map.getView().findViewById(R.id.fabPausa_map).performClick();
        assertFalse(map.running.get());
        map.getView().findViewById(R.id.fabSatelite_map).performClick();
        assertEquals(1, map.map.mapType);
        // A configuration change is delivered to HomeActivity before the lock button is used; the
        // button must still start Androidsms with id 305.
        home.onConfigurationChanged(home.getResources().getConfiguration());
        map.getView().findViewById(R.id.fabBloquear_map).performClick();
        Intent lock = Fixture.next(home);
        assertEquals(Androidsms.class.getName(), lock.getComponent().getClassName());
        assertEquals(305, lock.getIntExtra("ID", 0));

        // Tapping the second row replaces the fragment, so the wait checks the device id as well
        // as the marker.
        DeviceListTest.rows(home, 2).getChildAt(1).performClick();
        waitFor(() -> {
            Fragment beside = home.getSupportFragmentManager().findFragmentById(R.id.fragLayout);
            return beside instanceof TrackingMapFragment && ((TrackingMapFragment) beside).marker != null
                    && ((TrackingMapFragment) beside).deviceId == 307;
        });
        TrackingMapFragment van = (TrackingMapFragment) home.getSupportFragmentManager().findFragmentById(R.id.fragLayout);
        assertEquals(R.drawable.danger, van.marker.icon.resourceId);
    }
}
