/*
 * Keeps one process-wide ORMLite helper, created on first use and handed out as a connection
 * source.
 */
package com.zenrania.android.gpstrackingapp.domain;

import android.content.Context;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

/**
 * Lazily created, shared database helper
 */
public final class DatabaseHolder {
    /**
     * volatile lets the unlocked null check in init see a fully built helper.
     */
    private static volatile OrmLiteSqliteOpenHelper helper;

    public static void init(Context context) {
        if (helper != null) return; // already init
        synchronized (DatabaseHolder.class) {
            if (helper == null) {
                helper = OpenHelperManager.getHelper(context, DatabaseHelper.class);
            }
        }
    }

    public static ConnectionSource getConnectionSource(Context context) {
        // init runs first so that helper is non-null here.
        init(context);
        return helper.getConnectionSource();
    }
}
