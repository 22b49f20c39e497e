package com.drabelia.android;

import androidx.core.content.FileProvider;

import com.drabelia.android.db.DB;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app as Robolectric starts it for each test: Robolectric keeps a class's statics from one test to the next, so
 * the app's singletons of the previous test's process (prefs helper, DB helper, DAOs) are dropped before App starts,
 * and so is the previous test's stub server.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        clear(App.class, "prefsHelper");
        clear(DB.class, "instance");
        DaoManager.clearCache();
        Fixtures.stopServer();
        // FileProvider keeps the roots it resolved against the previous test's temporary directories
        ((Map<?, ?>) get(FileProvider.class, "sCache")).clear();
        super.onCreate();
    }

    private static void clear(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object get(Class<?> owner, String name) {
        try {
            Field field = owner.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
