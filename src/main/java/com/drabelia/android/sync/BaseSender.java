/*
 * Base for senders, reusing the fetcher's context, preferences and permission cache, and adding
 * access to the sync activity DAO. fetch is final and always throws, so a sender cannot be run as
 * a fetcher.
 */
package com.drabelia.android.sync;

import android.content.Context;

import com.drabelia.android.db.Daos;
import com.drabelia.android.db.dao.SyncActivityEntryDao;
import com.drabelia.android.model.SyncActivityEntry;

/**
 * Base implementation of {@link Sender}.
 */
public abstract class BaseSender extends BaseFetcher implements Sender {
    public BaseSender(
            final Context context,
            final SyncEvents syncEvent) {
        super(context, syncEvent);
    }

    /**
     * Looks the DAO up on each call instead of keeping it.
     */
    public SyncActivityEntryDao getSyncActivityDao() {
        return (SyncActivityEntryDao) Daos.get(SyncActivityEntry.class);
    }

    @Override
    public final void fetch(
            final float beginPct,
            final float endPct)
            throws Exception {
        // Fetch is unimplemented in Senders.
        throw new RuntimeException("Unable to fetch() on a Sender.");
    }
}
