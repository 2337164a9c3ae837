/*
 * Checks the home screen's device list built from each test's server data. It covers row texts and
 * icons, narrowing by the online, offline and all buttons and by the search field, the alerts
 * raised from speed, battery and ignition readings, and the logout when the account has expired.
 * Tests log in through Fixture, wait on the adapter's item count, and read rows after forcing a
 * layout; alert settings go into shared preferences before the server starts, so the first round
 * of data already sees them.
 */
package com.zenrania.android.gpstrackingapp;

import static com.zenrania.android.gpstrackingapp.Fixture.context;
import static com.zenrania.android.gpstrackingapp.Fixture.device;
import static com.zenrania.android.gpstrackingapp.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrania.android.gpstrackingapp.domain.Car;
import com.zenrania.android.gpstrackingapp.domain.CarDao;
import com.zenrania.android.gpstrackingapp.view.FakeSearchView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {

    @After
    public void end() {
        Fixture.end();
    }

    /**
     * Waits until the adapter holds count items, then measures and lays out the list at 480 by
     * 2000 px, so getChildAt returns bound rows; without a layout, the RecyclerView has no
     * children to read.
     */
    static RecyclerView rows(HomeActivity home, int count) {
        RecyclerView list = home.findViewById(R.id.listview_device);
        waitFor(() -> list.getAdapter().getItemCount() == count);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int icon(View row, int id) {
        // Icons are compared by the resource id their drawable was created from, not by pixels.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void rowsShowEachDeviceOnlineByItsLastReport() throws Exception {
        // The last position is 5 minutes old for 201 and 120 minutes old for 202, and the test
        // expects the online and offline icons for them.
        Fixture.startServer(30, device(201, 13, "Onibus 12", 45, new int[]{5}, "satellites=12"),
                device(202, 17, "Moto CG", 0, new int[]{120}, "battery=80"));
        RecyclerView list = rows(Fixture.login(), 2);

        View online = list.getChildAt(0);
        assertEquals("Onibus 12", text(online, R.id.list_item_device_textview));
        assertEquals("45.0 Km/h", text(online, R.id.kmh));
        // The street comes from the first position's address, which Fixture.device builds as "Rua
        // " + id + " n " + index.
        assertEquals("Rua 201 n 0", text(online, R.id.nomerua));
        assertEquals(R.drawable.ic_online, icon(online, R.id.iv_status));
        // satellites=12 is expected to show the full satellite icon, and the default on_off,
        // ignition and acc values the key-on icon.
        assertEquals(R.drawable.ic_100, icon(online, R.id.iv_sinalsat));
        assertEquals(R.drawable.ic_chaveon, icon(online, R.id.iv_sinalchave));

        View offline = list.getChildAt(1);
        assertEquals("Moto CG", text(offline, R.id.list_item_device_textview));
        assertEquals(R.drawable.ic_offline, icon(offline, R.id.iv_status));
        // battery=80 is expected to show the full battery icon.
        assertEquals(R.drawable.ic_bat_100, icon(offline, R.id.iv_sinalbat));
    }

    @Test
    public void rowsWithAnUnreadableReportOrMissingReadingsStillShow() throws Exception {
        // replaceFirst swaps only the text up to the first '|', the first position's time, for
        // "ontem", so coordinates and street stay and only the time is unreadable; 252 keeps the
        // default empty battery and 253 has battery=4.15.
        Fixture.startServer(30, device(251, 1, "Van", 10, new int[]{5}, "on_off=").replaceFirst("positions=[^|]*", "positions=ontem"),
                device(252, 19, "Moto CG", 0, new int[]{5}), device(253, 19, "Biz 125", 0, new int[]{5}, "battery=4.15"));
        RecyclerView list = rows(Fixture.login(), 3);

        // An unreadable report time must still show a row, expected as offline, and an empty
        // on_off gives the empty key icon.
        assertEquals(R.drawable.ic_offline, icon(list.getChildAt(0), R.id.iv_status));
        assertEquals(R.drawable.ic_00, icon(list.getChildAt(0), R.id.iv_sinalchave));
        assertEquals(R.drawable.ic_00, icon(list.getChildAt(1), R.id.iv_sinalbat));
        // On type 19, the battery value 4.15 is expected to be shown as 75%.
        assertEquals("75%", text(list.getChildAt(2), R.id.bat));
    }

    @Test
    public void statusButtonsAndSearchNarrowTheList() throws Exception {
        Fixture.startServer(30, device(211, 13, "Onibus 12", 10, new int[]{5}),
                device(212, 13, "Moto CG", 0, new int[]{180}, "placa=XYZ-9"));
        HomeActivity home = Fixture.login();
        RecyclerView list = rows(home, 2);
        // The probe reads the adapter directly, so the checks do not depend on the filtered list
        // being laid out again.
        CarListAdapterProbe probe = new CarListAdapterProbe(list);

        home.findViewById(R.id.onlineButton).performClick();
        // Filtering may finish on a later looper pass, so each result is waited for rather than
        // asserted at once.
        waitFor(() -> probe.models().equals("[Onibus 12]"));
        home.findViewById(R.id.offlineButton).performClick();
        waitFor(() -> probe.models().equals("[Moto CG]"));
        home.findViewById(R.id.todosButton).performClick();
        waitFor(() -> probe.models().equals("[Onibus 12, Moto CG]"));

        MenuItem search = ((Toolbar) home.findViewById(R.id.tb_main)).getMenu().findItem(R.id.device_procura);
        search.expandActionView();
        FakeSearchView field = (FakeSearchView) MenuItemCompat.getActionView(search);
        // "xyz" is expected to match only Moto CG, whose placa is XYZ-9, and "onib" only the model
        // Onibus 12.
        field.setText("xyz");
        waitFor(() -> probe.models().equals("[Moto CG]"));
        field.setText("onib");
        waitFor(() -> probe.models().equals("[Onibus 12]"));
        field.setText("");
        // Clearing the field must bring back every device.
        waitFor(() -> probe.models().equals("[Onibus 12, Moto CG]"));
    }

    @Test
    public void speedAlertPostsANotificationAndStoresTheCar() throws Exception {
        // A speed limit of 80 is turned on before the server starts: 95 is over the limit and 60
        // is not, so exactly one notification, for Caminhao, is expected.
        context().getSharedPreferences("datos1", Context.MODE_PRIVATE).edit()
                .putString("velocidad", "80").putBoolean("velo_activo", true).commit();
        Fixture.startServer(30, device(221, 13, "Caminhao", 95, new int[]{0}), device(222, 13, "Van", 60, new int[]{0}));
        rows(Fixture.login(), 2);
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).size() == 1);

        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alert.: 95.0 Km/h", shadowOf(alert).getContentTitle().toString());
        // No vibration preference was set, so the alert carries no vibrate pattern; compare the
        // ignition test, which sets vibrar.
        assertNull(alert.vibrate);
        // The alerting car is also stored under the account key, and only that one car.
        List<Car> stored = new CarDao(context()).findByApiKey(Fixture.KEY);
        assertEquals(1, stored.size());
        assertEquals("Caminhao", stored.get(0).getModel());
    }

    @Test
    public void batteryAlertOnlyForTheCarWhoseOwnLevelCalls() throws Exception {
        context().getSharedPreferences("datos1", Context.MODE_PRIVATE).edit().putBoolean("batteryEnable", true).commit();
        // Only 612 has a battery reading (25); the others keep the empty default and must not be
        // stored.
        Fixture.startServer(30, device(611, 13, "Strada Adventure", 0, new int[]{5}),
                device(612, 13, "Scania R450", 0, new int[]{5}, "battery=25"), device(613, 13, "Biz 125", 0, new int[]{5}));
        rows(Fixture.login(), 3);

        List<Car> stored = new CarDao(context()).findByApiKey(Fixture.KEY);
        assertEquals(1, stored.size());
        assertEquals("Scania R450", stored.get(0).getModel());
    }

    @Test
    public void ignitionAlertOfType1TellsTheNewOnOffState() throws Exception {
        context().getSharedPreferences("datos1", Context.MODE_PRIVATE).edit().putBoolean("ignision", true).putBoolean("vibrar", true).commit();
        // Preferences named after device 241 hold the last ignition state "0", so the report's
        // on_off=1 is a change and the ticker says Ligado.
        context().getSharedPreferences("241", Context.MODE_PRIVATE).edit().putString("ign", "0").commit();
        Fixture.startServer(30, device(241, 1, "Gol", 20, new int[]{1}, "on_off=1", "ignition=false"));
        rows(Fixture.login(), 1);

        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(notifications).size());
        Notification alert = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Alerta Ignição.:  Ligado", alert.tickerText.toString());
        assertEquals("Veículo Gol Ligado", shadowOf(alert).getContentText().toString());
        assertNotNull(alert.vibrate);
    }

    @Test
    public void expiredAccountEndsTheSession() throws Exception {
        context().getSharedPreferences("datos1", Context.MODE_PRIVATE).edit()
                .putString("velocidad", "80").putBoolean("velo_activo", true).commit();
        // An expiry of -1 days sets the account's expiry date to the day before today.
        Fixture.startServer(-1, device(231, 13, "Onibus 12", 95, new int[]{0}));
        HomeActivity home = Fixture.login();
        NotificationManager notifications = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        // The speed alert is posted first, so the test can check below that leaving clears it.
        waitFor(() -> shadowOf(notifications).size() == 1);

        Intent leave = Fixture.next(home);
        assertEquals(Sair.class.getName(), leave.getComponent().getClassName());
        ActivityController<Sair> sair = Robolectric.buildActivity(Sair.class, leave);
        // Sair is expected to call System.exit while it is created; Fixture.exits stops the call
        // and reports it.
        assertTrue(Fixture.exits(sair::create));
        assertEquals(0, shadowOf(notifications).size());
        assertFalse(new SessionManager(context()).isLoggedIn());
        // After the exit, the session is gone and the login screen is the next one started.
        assertEquals(MainActivity.class.getName(), Fixture.next(sair.get()).getComponent().getClassName());
    }

    /** Reads the models that the list's adapter shows. */
    static class CarListAdapterProbe {
        private final RecyclerView list;

        CarListAdapterProbe(RecyclerView list) {
            this.list = list;
        }

        /**
         * Builds a fresh holder per position with view type 0 and binds it, so it reads the
         * adapter's current filtered data; two items give "[Onibus 12, Moto CG]", and none give
         * "[]".
         */
        String models() {
            StringBuilder models = new StringBuilder("[");
            RecyclerView.Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getItemCount(); i++) {
                RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(list, 0);
                adapter.onBindViewHolder(holder, i);
                models.append(i == 0 ? "" : ", ")
                        .append(((TextView) holder.itemView.findViewById(R.id.list_item_device_textview)).getText());
            }
            return models.append(']').toString();
        }
    }
}
