package com.zenrania.android.gpstrackingapp;

import android.app.Application;

import com.zenrania.android.gpstrackingapp.domain.DatabaseHolder;

/**
 * Application subclass, whose onCreate Android runs before any activity's.
 */
public class TraccarApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // The database is ready before any screen starts.
        DatabaseHolder.init(this);
    }
}
