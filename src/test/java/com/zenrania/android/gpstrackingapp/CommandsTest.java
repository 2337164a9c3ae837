/*
 * Checks the tracker command flow from the map screen's menu to an SMS. A menu tap starts a
 * command screen, which asks in a dialog for the account's command password; when the password
 * matches and the tracker type has the command, it sends the text to the device's phone number.
 * Each test starts the server with its own devices, and Fixture.end closes every opened screen
 * afterwards.
 */
package com.zenrania.android.gpstrackingapp;

import static com.zenrania.android.gpstrackingapp.Fixture.device;
import static com.zenrania.android.gpstrackingapp.MapTest.openMap;
import static com.zenrania.android.gpstrackingapp.MapTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.SmsManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zenrania.android.gpstrackingapp.menu.MenuItem2;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandsTest {

    @After
    public void end() {
        Fixture.end();
    }

    /** Opens the command screen that the intent starts, types the password and confirms. */
    private static ShadowSmsManager.TextSmsParams answer(Intent intent, Class<? extends Activity> screen, String password) {
        // The intent must target the expected screen, or the test would confirm a dialog of the
        // wrong command.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        // Clearing first makes a null result mean that this step sent nothing, instead of
        // returning an earlier step's message.
        sms.clearLastSentTextMessageParams();
        Fixture.open(screen, intent);
        // The command screen shows its password dialog when opened, and the latest dialog is taken
        // to be that one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        passwordField(dialog.getWindow().getDecorView()).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work that the click posted to the main looper finish before the caller reads the
        // SMS and the toast.
        shadowOf(Looper.getMainLooper()).idle();
        return sms.getLastSentTextMessageParams();
    }

    /**
     * Depth-first search for the first EditText under the view; it returns null when the tree has
     * none.
     */
    private static EditText passwordField(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText field = passwordField(((ViewGroup) view).getChildAt(i));
                if (field != null) {
                    return field;
                }
            }
        }
        return null;
    }

    @Test
    public void lockAndUnlockGoBySmsBehindTheCommandPassword() throws Exception {
        Fixture.startServer(30, device(401, 13, "Onibus 12", 10, new int[]{5}),
                device(402, 1, "Gol", 10, new int[]{5}, "gpspassword=777"));
        HomeActivity home = Fixture.login();

        MapActivity bus = openMap(home, 0, 2);
        tap(bus, MenuItem2.LOCK1);
        ShadowSmsManager.TextSmsParams sent = answer(Fixture.next(bus), Androidsms.class, Fixture.COMMAND_PASSWORD);
        // Type 13 with the default gpspassword 123456 gives this text, sent to telefono "55119" +
        // 401 from Fixture.device.
        assertEquals("55119401", sent.getDestinationAddress());
        assertEquals("ST300CMD;123456;02;Enable1", sent.getText());
        assertEquals("Comando enviado", ShadowToast.getTextOfLatestToast());

        tap(bus, MenuItem2.LOCK1);
        // A wrong password must send nothing and show the invalid-password toast.
        assertNull(answer(Fixture.next(bus), Androidsms.class, "0000"));
        assertEquals("Senha inválida", ShadowToast.getTextOfLatestToast());

        MapActivity car = openMap(home, 1, 2);
        tap(car, MenuItem2.LOCK2);
        sent = answer(Fixture.next(car), Androidsms1.class, Fixture.COMMAND_PASSWORD);
        assertEquals("55119402", sent.getDestinationAddress());
        // Type 1 on LOCK2 goes to Androidsms1, and the overridden gpspassword 777 ends up in the
        // text.
        assertEquals("resume777", sent.getText());
    }

    @Test
    public void trackerTypeWithoutTheCommandSendsNothing() throws Exception {
        Fixture.startServer(30, device(404, 99, "Trator", 10, new int[]{5}));
        MapActivity tractor = openMap();

        tap(tractor, MenuItem2.LOCK1);
        // Type 99 gets no command even with the right password; both screens send nothing.
        assertNull(answer(Fixture.next(tractor), Androidsms.class, Fixture.COMMAND_PASSWORD));
        assertEquals("Comando indisponível para este rastreador", ShadowToast.getTextOfLatestToast());
        tap(tractor, MenuItem2.LOCK2);
        assertNull(answer(Fixture.next(tractor), Androidsms1.class, Fixture.COMMAND_PASSWORD));
    }

    @Test
    public void reportIntervalAndBatteryStatusOnType18() throws Exception {
        Fixture.startServer(30, device(403, 18, "Caminhao", 10, new int[]{5}));
        MapActivity truck = openMap();

        tap(truck, MenuItem2.POSITION_INTERVAL);
        AlertDialog choices = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, choices.getListView().getAdapter().getCount());
        // Picks the second of the three interval entries; after the password is confirmed, it is
        // expected to send "!RP,262,0,600".
        choices.getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("!RP,262,0,600", answer(Fixture.next(truck), Androidsms.class, Fixture.COMMAND_PASSWORD).getText());

        tap(truck, MenuItem2.BATERY_STATUS);
        assertEquals("!RG", answer(Fixture.next(truck), Androidsms.class, Fixture.COMMAND_PASSWORD).getText());
    }
}
