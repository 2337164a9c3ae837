/*
 * Robolectric tests of the login screen MainActivity. Each test opens it with the package's launch
 * intent, fills in user name, password and the remember switch, and taps login. The outcome is
 * then judged by the toast shown, the next intent, whether the screen finishes, and what
 * SessionManager holds. The number given to Fixture.startServer is the count of days before the
 * account expires, which drives the welcome-only and expiry-warning cases. Without a started
 * server the request fails, as one test checks.
 */
package com.zenrania.android.gpstrackingapp;

import static com.zenrania.android.gpstrackingapp.Fixture.context;
import static com.zenrania.android.gpstrackingapp.Fixture.next;
import static com.zenrania.android.gpstrackingapp.Fixture.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @After
    public void end() {
        Fixture.end();
    }

    private MainActivity launch() {
        // Uses the intent the launcher would send, so MainActivity takes its normal start path and
        // decides between showing the form and forwarding to home.
        Intent launcher = context().getPackageManager().getLaunchIntentForPackage(context().getPackageName());
        return Fixture.open(MainActivity.class, launcher);
    }

    /**
     * Opens a new login screen on each call and taps login at once; the screen is returned so
     * callers can wait on isFinishing or on a toast.
     */
    private MainActivity submit(String user, String password, boolean remember) {
        MainActivity main = launch();
        ((EditText) main.findViewById(R.id.usernameText)).setText(user);
        ((EditText) main.findViewById(R.id.passwordText)).setText(password);
        ((Switch) main.findViewById(R.id.checkBox)).setChecked(remember);
        main.findViewById(R.id.loginButton).performClick();
        return main;
    }

    @Test
    public void launcherShowsLoginThenHomeOnceASessionIsSaved() {
        MainActivity main = launch();
        assertEquals(View.VISIBLE, main.findViewById(R.id.usernameText).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.passwordText).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.loginButton).getVisibility());
        assertFalse(main.isFinishing());

        // A session saved directly, with no server, is enough for the next launch to forward to
        // HomeActivity and finish the login screen.
        new SessionManager(context()).saveLogin("Ana", "ana@frota.example", Fixture.KEY, "1", "2030-01-01");
        MainActivity again = launch();
        assertEquals(HomeActivity.class.getName(), next(again).getComponent().getClassName());
        assertTrue(again.isFinishing());
    }

    @Test
    public void rightPasswordSavesSessionWelcomesAndOpensHome() throws Exception {
        Fixture.startServer(30);
        MainActivity main = submit(Fixture.USER, Fixture.PASSWORD, false);
        // Login completes off the main thread, so the test waits until the screen finishes, which
        // marks success.
        waitFor(main::isFinishing);

        assertEquals(HomeActivity.class.getName(), next(main).getComponent().getClassName());
        assertEquals("Bem-vindo Ana Souza", ShadowToast.getTextOfLatestToast());
        // With 30 days left only the welcome toast is shown; there is no expiry warning.
        assertEquals(1, ShadowToast.shownToastCount());
        SessionManager session = new SessionManager(context());
        assertTrue(session.isLoggedIn());
        assertEquals(Fixture.KEY, session.getLoginData().get("api_key"));
        assertNotEquals(Fixture.COMMAND_PASSWORD, session.getLoginData().get("senha"));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndSavesNothing() throws Exception {
        Fixture.startServer(30);
        MainActivity main = submit(Fixture.USER, "errada", false);
        // On a rejected password the server's message is shown as a toast, while the screen stays
        // open and no session is saved.
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        assertEquals("Usuário ou senha inválidos", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        assertFalse(new SessionManager(context()).isLoggedIn());
    }

    @Test
    public void unreachableServerKeepsTheLoginScreen() {
        // No server is started here, so the toast carries the connection error text and nothing is
        // saved.
        MainActivity main = submit(Fixture.USER, Fixture.PASSWORD, false);
        waitFor(() -> ShadowToast.shownToastCount() > 0);

        assertTrue(ShadowToast.getTextOfLatestToast().contains("Connection refused"));
        assertFalse(main.isFinishing());
        assertFalse(new SessionManager(context()).isLoggedIn());
    }

    @Test
    public void rememberSwitchKeepsTheNameForTheNextStartAndOffClearsIt() throws Exception {
        Fixture.startServer(30);
        MainActivity main = submit(Fixture.USER, Fixture.PASSWORD, true);
        waitFor(main::isFinishing);
        // The session is ended between the two launches; the remembered name and switch state must
        // still be there.
        new SessionManager(context()).logout();

        MainActivity next = launch();
        assertEquals("Ana Souza", ((EditText) next.findViewById(R.id.usernameText)).getText().toString());
        assertTrue(((Switch) next.findViewById(R.id.checkBox)).isChecked());

        // A later login with the switch off clears the remembered name, so the next launch shows
        // an empty field.
        main = submit(Fixture.USER, Fixture.PASSWORD, false);
        waitFor(main::isFinishing);
        new SessionManager(context()).logout();
        assertEquals("", ((EditText) launch().findViewById(R.id.usernameText)).getText().toString());
    }

    @Test
    public void expiryWithinThreeDaysWarns() throws Exception {
        // With 2 days left, inside the three-day limit, a warning toast with the date 2 days ahead
        // is expected. showedToast searches every toast shown, so its order relative to the
        // welcome toast does not matter.
        Fixture.startServer(2);
        MainActivity main = submit(Fixture.USER, Fixture.PASSWORD, false);
        waitFor(main::isFinishing);

        String expiry = new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + 2 * 86400000L));
        assertTrue(ShadowToast.showedToast("Sua conta vence em " + expiry + " Renove para continuar."));
    }
}
