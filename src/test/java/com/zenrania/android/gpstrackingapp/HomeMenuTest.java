/*
 * Robolectric tests drive the home screen's floating buttons, the speed-alert settings screen
 * Alerta and the alert history screen. Most tests first log in against a server started by
 * Fixture.startServer. They then check the intent each tap starts, read back with Fixture.next,
 * along with any dialog shown and the values written to shared preferences or the Car table.
 * Fixture.end runs after each test, so every test starts from the fixture's teardown.
 */
package com.zenrania.android.gpstrackingapp;

import static com.zenrania.android.gpstrackingapp.Fixture.context;
import static com.zenrania.android.gpstrackingapp.Fixture.next;
import static com.zenrania.android.gpstrackingapp.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.zenrania.android.gpstrackingapp.domain.Car;
import com.zenrania.android.gpstrackingapp.domain.CarDao;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {

    @After
    public void end() {
        Fixture.end();
    }

    @Test
    public void floatingButtonsOpenStoreAlertsAccountHistoryAndLogOut() throws Exception {
        // The number given to the server is the count of days until the account's expiry that the
        // fab3 dialog later shows: the expected date is now plus 40 × 86,400,000 ms.
        Fixture.startServer(40);
        HomeActivity home = Fixture.login();

        // fab1 must start an ACTION_VIEW intent whose data is the store page for this package id,
        // not an activity inside the app.
        home.findViewById(R.id.fab1).performClick();
        Intent store = next(home);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("http://play.google.com/store/apps/details?id=com.zenrania.android.gpstrackingapp",
                store.getDataString());
        // For fab2 and fab4 only the target component's class name is checked; no extras are
        // expected.
        home.findViewById(R.id.fab2).performClick();
        assertEquals(Alerta.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.fab4).performClick();
        assertEquals(HistoryActivity.class.getName(), next(home).getComponent().getClassName());

        // fab3 starts no activity but shows an AlertDialog, so it is read through
        // ShadowDialog.getLatestDialog and its standard message view.
        home.findViewById(R.id.fab3).performClick();
        AlertDialog account = (AlertDialog) ShadowDialog.getLatestDialog();
        String expiry = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + 40 * 86400000L));
        assertEquals("Vencimento: " + expiry, ((TextView) account.findViewById(android.R.id.message)).getText().toString());

        // fab5 logs out: the click must make Fixture.exits report true, leave SessionManager with
        // no saved login, and start MainActivity with FLAG_ACTIVITY_CLEAR_TASK so the old screens
        // are dropped.
        assertTrue(Fixture.exits(() -> home.findViewById(R.id.fab5).performClick()));
        assertFalse(new SessionManager(context()).isLoggedIn());
        Intent login = next(home);
        assertEquals(MainActivity.class.getName(), login.getComponent().getClassName());
        // The flag is tested with a bit mask because the intent may carry other flags as well.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void alertSettingsShowStoredValuesSaveAndCancel() {
        Alerta alerta = Fixture.open(Alerta.class, null);
        EditText speed = alerta.findViewById(R.id.config_velocidad);
        // With nothing stored yet, the screen shows a speed of 80 and the alert switch off.
        assertEquals("80", speed.getText().toString());
        assertFalse(((Switch) alerta.findViewById(R.id.config_alerta)).isChecked());

        // The field is emptied before accept, so the stored 80 shows that an empty speed falls
        // back to the default rather than being saved as empty.
        speed.setText("");
        ((Switch) alerta.findViewById(R.id.config_alerta)).setChecked(true);
        alerta.findViewById(R.id.config_aceptar).performClick();
        assertTrue(alerta.isFinishing());
        // Settings go to the private preferences file datos1, under the keys velocidad and
        // velo_activo.
        SharedPreferences stored = context().getSharedPreferences("datos1", Context.MODE_PRIVATE);
        assertEquals("80", stored.getString("velocidad", null));
        assertTrue(stored.getBoolean("velo_activo", false));

        alerta = Fixture.open(Alerta.class, null);
        // On a fresh screen the switch is on again, so Alerta reads back what accept stored.
        assertTrue(((Switch) alerta.findViewById(R.id.config_alerta)).isChecked());
        ((EditText) alerta.findViewById(R.id.config_velocidad)).setText("120");
        ((Switch) alerta.findViewById(R.id.config_alerta)).setChecked(false);
        // Cancel must finish without writing, so the changed speed and switch leave the stored
        // values as they were.
        alerta.findViewById(R.id.config_cancelar).performClick();
        assertEquals("80", stored.getString("velocidad", null));
        assertTrue(stored.getBoolean("velo_activo", false));
    }

    /**
     * Saves one Car row owned by the given API key, with tipogps 22, as an entry for the history
     * screen to list.
     */
    private static Car alert(String model, String apiKey) throws InterruptedException {
        // A 5 ms pause between saves; the history test expects the rows in reverse order of
        // saving.
        Thread.sleep(5);
        Car car = new Car();
        car.setModel(model);
        car.setUserApiKey(apiKey);
        car.setTipogps("22");
        new CarDao(context()).save(car);
        return car;
    }

    @Test
    public void historyListsThisAccountsAlertsNewestFirstAndClears() throws Exception {
        Fixture.startServer(30);
        HomeActivity home = Fixture.login();
        // Three rows are saved, and the middle one belongs to another key. Only the two with
        // Fixture.KEY may appear, with the last saved first: Caminhao, then Onibus 12.
        alert("Onibus 12", Fixture.KEY);
        alert("Outra conta", "key-bruno");
        alert("Caminhao", Fixture.KEY);

        home.findViewById(R.id.fab4).performClick();
        HistoryActivity history = Fixture.open(HistoryActivity.class, next(home));
        RecyclerView list = history.findViewById(R.id.history);
        // The adapter is set only once the rows have loaded, so the test polls for it before
        // reading the models.
        waitFor(() -> list.getAdapter() != null);
        assertEquals("[Caminhao, Onibus 12]", new DeviceListTest.CarListAdapterProbe(list).models());
        assertEquals(View.GONE, history.findViewById(R.id.no_history_data).getVisibility());

        // The history screen's options menu item alarme_config opens the same Alerta settings
        // screen as the home button.
        shadowOf(history).clickMenuItem(R.id.alarme_config);
        assertEquals(Alerta.class.getName(), next(history).getComponent().getClassName());

        // limpar must show the empty label and hide the list, and a newly opened HistoryActivity
        // must also come up empty. That shows the stored rows were deleted, not just the view.
        history.findViewById(R.id.limpar).performClick();
        waitFor(() -> history.findViewById(R.id.no_history_data).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, list.getVisibility());
        HistoryActivity reopened = Fixture.open(HistoryActivity.class, null);
        waitFor(() -> reopened.findViewById(R.id.no_history_data).getVisibility() == View.VISIBLE);
    }
}
