package com.zenrania.android.gpstrackingapp;

import android.app.Application;

import com.zenrania.android.gpstrackingapp.domain.DatabaseHolder;
import com.zenrania.android.gpstrackingapp.service.auth.LoginService;

/**
 * Application subclass, whose onCreate Android runs before any activity's.
 */
public class TraccarApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The database is ready before any screen starts.
        DatabaseHolder.init(this);
        // The two server clients with no Context of their own get the server's address here.
        LoginService.serverUrl = DirectionsHelper.serverUrl = getString(R.string.server_url);
    }
}
