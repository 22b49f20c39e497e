/*
 * Base for fetchers, holding the context and sync event given at construction. Preferences always
 * come from the app-wide instance, and the permission set is read once on first request and then
 * cached for this fetcher's lifetime.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.drabelia.android.App;
import com.drabelia.android.util.PrefsHelper;

import java.util.HashSet;

/**
 * Base implementation of {@link com.drabelia.android.sync.Fetcher}
 * <p>
 * Derived classes only need to override and implement the {@link #fetch(float, float)} method.
 */
public abstract class BaseFetcher implements Fetcher {
    /**
     * Resolves to the runtime subclass's simple name, so each subclass logs under its own class
     * name.
     */
    public final String TAG = this.getClass().getSimpleName();
    private final Context context;
    private final SyncEvents syncEvent;
    private HashSet<String> permissions;

    /**
     * Throws, so a subclass must chain to the two-argument constructor; an implicit super() call
     * fails at runtime.
     */
    public BaseFetcher() {
        throw new RuntimeException("Fetcher not initialized correctly");
    }

    public BaseFetcher(
            final Context context,
            final SyncEvents syncEvent) {
        this.context = context;
        this.syncEvent = syncEvent;
    }

    public Context getContext() {
        return context;
    }

    public PrefsHelper getPrefs() {
        return App.prefs();
    }

    public SyncEvents getSyncEvent() { return syncEvent; }

    /**
     * Later permission changes in preferences are not seen once the set is cached.
     */
    public HashSet<String> getPermissions() {
        if (permissions == null) {
            permissions = getPrefs().getUserPermissions();
        }
        return permissions;
    }
}
