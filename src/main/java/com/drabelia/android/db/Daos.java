/*
 * Hands out one shared ORMLite Dao per model class, bound to the connection source of the DB
 * singleton reached through App.get. Both getters first look the Dao up in DaoManager's cache and
 * only create and register one on a miss. They differ only in the id type, Long or String, of the
 * Dao they cast to.
 */
package com.drabelia.android.db;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.drabelia.android.App;

import java.sql.SQLException;

public class Daos extends DaoManager {

    @SuppressWarnings("unchecked")
    public static <D extends Dao<T, Long>, T> D get(Class<T> c) {
        // For tables with a Long id:
        App app = App.get();
        D dao = (D) lookupDao(DB.get(app).getConnectionSource(), c);
        if (dao == null) {
            try {
                // A creation failure is rethrown unchecked, so callers see a RuntimeException
                // rather than an SQLException.
                dao = (D) createDao(DB.get(app).getConnectionSource(), c);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            registerDao(DB.get(app).getConnectionSource(), dao);
        }
        return dao;
    }
    
    @SuppressWarnings("unchecked")
    public static <D extends Dao<T, String>, T> D getStringId(Class<T> c) {
        // For things that use a string UUID as id.
        App app = App.get();
        D dao = (D) lookupDao(DB.get(app).getConnectionSource(), c);
        if (dao == null) {
            try {
                dao = (D) createDao(DB.get(app).getConnectionSource(), c);
            } catch (SQLException e) {
                e.printStackTrace();
                throw new RuntimeException(e);
            }
            registerDao(DB.get(app).getConnectionSource(), dao);
        }
        return dao;
    }

}
