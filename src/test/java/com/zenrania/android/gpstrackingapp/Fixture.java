package com.zenrania.android.gpstrackingapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Looper;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Date;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import trackingserver.TrackingServer;

/**
 * Test helpers: the server stand-in with each test's own data, the screens a test opens and their
 * end, waiting, and a stopped System.exit.
 */
final class Fixture {
    static final String USER = "ana";
    static final String PASSWORD = "segredo";
    static final String KEY = "key-ana";
    static final String COMMAND_PASSWORD = "9876";

    /** Frames of the app's own code, its background tasks and its image loads. */
    private static final Pattern APP_WORK = Pattern.compile(
            "com\\.zenrania\\.android\\.gpstrackingapp\\.|android\\.os\\.AsyncTask|com\\.nostra13\\.universalimageloader\\.core\\.LoadAndDisplayImageTask");

    private static TrackingServer server;
    /** What ended a background thread: on a device, the app's process. */
    private static final List<Throwable> crashes = new CopyOnWriteArrayList<>();

    static {
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
    }
    private static final Deque<ActivityController<?>> screens = new ArrayDeque<>();

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in on server_url's port with one account (expiring in days) and its devices. */
    static void startServer(int expiryInDays, String... devices) throws Exception {
        Path dir = Files.createTempDirectory("tracking");
        Files.createDirectory(dir.resolve("images"));
        Files.copy(new File("stubs/server/images/gol.png").toPath(), dir.resolve("images/gol.png"));
        StringBuilder ids = new StringBuilder();
        StringBuilder data = new StringBuilder("accounts=" + USER + "\n");
        for (String device : devices) {
            ids.append(ids.length() == 0 ? "" : ",").append(device.substring(7, device.indexOf('.', 7)));
            data.append(device);
        }
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        data.append("account.ana.password=" + PASSWORD + "\naccount.ana.name=Ana Souza\naccount.ana.email=ana@frota.example\n")
                .append("account.ana.key=" + KEY + "\naccount.ana.commandPassword=" + COMMAND_PASSWORD + "\n")
                .append("account.ana.expiry=" + day.format(new Date(System.currentTimeMillis() + expiryInDays * 86400000L)) + "\n")
                .append("account.ana.devices=" + ids + "\n");
        Path file = dir.resolve("data.properties");
        Files.write(file, data.toString().getBytes(StandardCharsets.UTF_8));
        stopServer();
        server = new TrackingServer(file.toFile(), URI.create(context().getString(R.string.server_url)).getPort());
    }

    /** Opens a screen (create, start, resume) and keeps it to be ended with the test. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.push(controller);
        return controller.get();
    }

    /**
     * Ends what the test started, as the app's own lifecycle does: each screen opened, newest first,
     * is paused, stopped and destroyed, which must end the app's polling loops and location updates
     * and leave no background thread crashed. The app's threads sleep 2 to 20 s between rounds: they
     * are woken rather than waited out.
     */
    static void end() {
        try {
            for (ActivityController<?> screen : screens) {
                screen.pause().stop().destroy();
            }
            waitFor(Fixture::appWorkEnded);
            shadowOf(Looper.getMainLooper()).idle();
            LocationManager location = (LocationManager) context().getSystemService(Context.LOCATION_SERVICE);
            assertEquals(Arrays.asList(), shadowOf(location).getLocationUpdateListeners());
            assertEquals(Arrays.asList(), crashes);
        } finally {
            screens.clear();
            crashes.clear();
            stopServer();
        }
    }

    /** True when no other thread runs the app's work; wakes the ones that sleep. */
    private static boolean appWorkEnded() {
        boolean ended = true;
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] stack = thread.getValue();
            if (thread.getKey() != Thread.currentThread()
                    && Arrays.stream(stack).anyMatch(frame -> APP_WORK.matcher(frame.getClassName()).lookingAt())) {
                ended = false;
                if ("java.lang.Thread".equals(stack[0].getClassName()) && stack[0].getMethodName().startsWith("sleep")) {
                    thread.getKey().interrupt();
                }
            }
        }
        return ended;
    }

    static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /** A device's data lines: defaults, then "key=value" overrides; one position per minutesAgo value. */
    static String device(int id, int gpsType, String model, double speed, int[] minutesAgo, String... overrides) {
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("description", model);
        fields.put("placa", "PLT-" + id);
        fields.put("image", "gol.png");
        fields.put("id_tipo_vehiculo", "1");
        fields.put("id_tipo_gps", String.valueOf(gpsType));
        fields.put("gpspassword", "123456");
        fields.put("telefono", "55119" + id);
        fields.put("satellites", "8");
        fields.put("antena", "12");
        fields.put("battery", "");
        fields.put("tipo_data", "");
        fields.put("on_off", "1");
        fields.put("ignition", "1");
        fields.put("acc", "true");
        fields.put("oil", "");
        fields.put("bloqueio", "1");
        fields.put("intervalo_mantenimiento", "5000 km");
        for (String override : overrides) {
            fields.put(override.substring(0, override.indexOf('=')), override.substring(override.indexOf('=') + 1));
        }
        StringBuilder positions = new StringBuilder();
        for (int i = 0; i < minutesAgo.length; i++) {
            positions.append(i == 0 ? "" : ";").append(utc(minutesAgo[i])).append('|').append(-23.5 - id / 1000.0 - i / 100.0)
                    .append('|').append(-46.6 - i / 100.0).append('|').append(speed).append("|90|Rua " + id + " n " + i);
        }
        fields.put("positions", positions.toString());
        StringBuilder lines = new StringBuilder();
        for (Map.Entry<String, String> field : fields.entrySet()) {
            lines.append("device.").append(id).append('.').append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        return lines.toString();
    }

    static String utc(int minutesAgo) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - minutesAgo * 60000L));
    }

    /** Idles the main looper until the condition holds (background work has its own threads). */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Logs in as the user of the launcher would, and returns the home screen it opens. */
    static HomeActivity login() {
        MainActivity main = open(MainActivity.class, null);
        ((android.widget.EditText) main.findViewById(R.id.usernameText)).setText(USER);
        ((android.widget.EditText) main.findViewById(R.id.passwordText)).setText(PASSWORD);
        main.findViewById(R.id.loginButton).performClick();
        waitFor(main::isFinishing);
        return open(HomeActivity.class, next(main));
    }

    /** The intent of the next activity that this activity started (permission requests aside), or fails. */
    static Intent next(Activity activity) {
        Intent intent;
        do {
            intent = shadowOf(activity).getNextStartedActivity();
            assertTrue("no activity started", intent != null);
        } while (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /** Runs the action with System.exit stopped; true when the action called it. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            action.run();
            return false;
        } catch (RuntimeException e) {
            for (Throwable cause = e; cause != null; cause = cause.getCause()) {
                if (cause instanceof SecurityException) {
                    return true;
                }
            }
            throw e;
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
