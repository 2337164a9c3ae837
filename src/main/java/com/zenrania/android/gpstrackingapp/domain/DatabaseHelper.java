/*
 * Creates the SQLite schema for Car in the file traccar.sqlite and rebuilds it whenever the schema
 * version passed to the super constructor rises.
 */
package com.zenrania.android.gpstrackingapp.domain;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * OrmLite open helper holding the Car table
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    public DatabaseHelper(Context context) {
        // Version 3. Raising it runs onUpgrade on existing installs, which discards every stored
        // Car.
        super(context, "traccar.sqlite", null, 3);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            // A failure here is rethrown unchecked, so opening the database fails rather than
            // going on without the table.
            TableUtils.createTable(connectionSource, Car.class);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to create database", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // ignoreErrors is false, so a missing Car table throws and aborts the upgrade before the
        // table is recreated.
        try {
            // Upgrades drop the table and recreate it
            TableUtils.dropTable(connectionSource, Car.class, false);
        } catch (SQLException e) {
            e.printStackTrace();
            throw new RuntimeException("Unable to create database", e);
        }
        onCreate(database, connectionSource);
    }
}
