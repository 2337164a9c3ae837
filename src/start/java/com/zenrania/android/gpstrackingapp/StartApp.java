/*
 * Runs under Robolectric as a JUnit test: builds a TrackingServer from the sample data file on
 * server_url's port, finds the launcher activity through the package manager, creates and resumes
 * it, lets the main looper settle, then draws the decor view into a bitmap and writes it as a PNG.
 * The server is stopped whatever happens.
 */
package com.zenrania.android.gpstrackingapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import trackingserver.TrackingServer;

/**
 * The start command (mvn -Pstart test), not a test: starts the tracking-server stand-in with its
 * sample data, opens the launcher activity that the manifest names in Robolectric, the app's host,
 * and saves a PNG of the screen that opens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The port is parsed from the app's server_url string, so the app reaches this server
        // without a change to its settings; a URL without an explicit port gives -1 from getPort.
        TrackingServer server = new TrackingServer(new File("stubs/server/sample-data.properties"),
                URI.create(context.getString(R.string.server_url)).getPort());
        try {
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent's component holds the launcher's class name; the unchecked cast
            // assumes that class is an Activity.
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Runs what the activity posted to the main looper, so the screen is drawn settled
            // rather than half built.
            shadowOf(Looper.getMainLooper()).idle();

            View root = activity.getWindow().getDecorView();
            // createBitmap throws on a zero width or height, so this relies on setup and the idle
            // above having laid out the decor view.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File out = new File("target/start/screen.png");
            // Creates target/start when it is missing, or the stream below would fail to open.
            out.getParentFile().mkdirs();
            try (FileOutputStream stream = new FileOutputStream(out)) {
                // compress returns false when it cannot write, and the assertion turns that into a
                // failure instead of a silently empty file.
                assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream));
            }
            System.out.println("Screen of " + launcher.getSimpleName() + " saved to " + out.getAbsolutePath());
        } finally {
            // Stopping in finally frees the port even when a step above throws.
            server.stop();
        }
    }
}
