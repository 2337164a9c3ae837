/*
 * Wraps an ORMLite Dao for Car over the shared connection from DatabaseHolder. It offers a query
 * by owner key, a wipe of the whole table and an insert-or-update. Query and write errors are
 * printed and swallowed, so callers get an empty list or no change rather than an exception.
 */
package com.zenrania.android.gpstrackingapp.domain;

import android.content.Context;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

public class CarDao {
    private final Dao<Car, Long> dao;

    public CarDao(Context context) {
        try {
            // Only a failure to create the DAO is fatal; it is rethrown unchecked.
            dao = DaoManager.createDao(DatabaseHolder.getConnectionSource(context), Car.class);
        } catch (SQLException e) {
            throw new RuntimeException("Unable to create CarDao", e);
        }
    }

    public List<Car> findByApiKey(String userApikey) {
        try {
            // Newest rows first: created_at descending, since ascending is false.
            return dao.queryBuilder().orderBy("created_at", false)
                    .where()
                    .eq("api_key", userApikey)
                    .query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return Collections.emptyList();
    }

    public void clearAll() {
        try {
            TableUtils.clearTable(dao.getConnectionSource(), Car.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    public void save(Car car) {
        try {
            dao.createOrUpdate(car);
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
