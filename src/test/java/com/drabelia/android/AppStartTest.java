/*
 * Checks under Robolectric that the application object starts up with both buses, a stable
 * installation id, and its preference defaults already in place.
 */
package com.drabelia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void appStartsWithBusesInstallationIdAndPreferenceDefaults() {
        App app = (App) RuntimeEnvironment.getApplication();
        assertTrue(App.get() == app);
        assertNotNull(App.bus());
        assertNotNull(App.messagingBus());
        String id = Installation.id(app);
        // 36 is the length of a UUID in its hyphenated text form. The repeated call must return
        // the same id, so the id is kept between calls.
        assertEquals(36, id.length());
        assertEquals(id, Installation.id(app));

        // These are defaults present without any settings screen having been opened: background
        // sync set to "always", both operating times present, and SSL off.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("always", prefs.getString("background_sync", null));
        assertTrue(prefs.contains("op_start_time"));
        assertTrue(prefs.contains("op_end_time"));
        assertTrue(!prefs.getBoolean("use_ssl", true));
    }
}
