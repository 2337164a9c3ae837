package com.zenrania.android.gpstrackingapp;

import android.Manifest;
import android.provider.Settings;

import com.facebook.soloader.SoLoader;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenrania.android.gpstrackingapp.domain.DatabaseHolder;

import java.lang.reflect.Field;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Host set-up. Robolectric leaves nativeLibraryDir unset, so Fresco's SoLoader runs in test mode;
 * and since every test is a new start of the app in one JVM, the singletons that a real process
 * would lose (the database helper, the image loader) are let go first. The host's default
 * notification sound is a playable medium, as on a device. The user has granted location, as
 * at the first start's prompt.
 */
public class TestApplication extends TraccarApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        try {
            Field helper = DatabaseHolder.class.getDeclaredField("helper");
            helper.setAccessible(true);
            if (helper.get(null) != null) {
                OpenHelperManager.releaseHelper();
                helper.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        if (ImageLoader.getInstance().isInited()) {
            ImageLoader.getInstance().destroy();
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this, Settings.System.DEFAULT_NOTIFICATION_URI),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        Shadows.shadowOf(this).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        super.onCreate();
    }
}
