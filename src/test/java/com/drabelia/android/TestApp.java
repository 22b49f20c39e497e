package com.drabelia.android;

import androidx.core.app.JobIntentService;
import androidx.core.content.FileProvider;

import com.drabelia.android.db.DB;
import com.drabelia.android.network.rest.VworkServiceInstance;
import com.j256.ormlite.dao.DaoManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;

import org.robolectric.util.ReflectionHelpers;

/**
 * The app as Robolectric starts it for each test: Robolectric keeps a class's statics from one test to the next, so
 * the app's singletons of the previous test's process (prefs helper, DB helper, DAOs, REST client) are dropped before App starts,
 * and so are the caches that hold the previous test's directories and JobScheduler, and its stub server.
 */
public class TestApp extends App {
    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(App.class, "prefsHelper", null);
        ReflectionHelpers.setStaticField(DB.class, "instance", null);
        for (Field field : VworkServiceInstance.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                ReflectionHelpers.setStaticField(field, null);
            }
        }
        DaoManager.clearCache();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        ((Map<?, ?>) ReflectionHelpers.getStaticField(JobIntentService.class, "sClassWorkEnqueuer")).clear();
        Fixtures.stopServer();
        super.onCreate();
    }
}
