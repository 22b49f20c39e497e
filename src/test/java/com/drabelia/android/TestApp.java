package com.drabelia.android;

import androidx.core.app.JobIntentService;

import com.drabelia.android.db.DB;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it for each test: Robolectric keeps a class's statics from one test to the next, so
 * the app's singletons of the previous test's process (prefs helper, DB helper, DAOs) are dropped before App starts,
 * and so are JobIntentService's work enqueuers, which hold the previous test's JobScheduler.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        clear(App.class, "prefsHelper");
        clear(DB.class, "instance");
        DaoManager.clearCache();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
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
}
