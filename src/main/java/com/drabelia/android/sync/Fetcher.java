/*
 * Declares the fetch step of a sync executor, which takes start and end floats and may throw any
 * exception.
 */
package com.drabelia.android.sync;

public interface Fetcher extends SyncExecutor {
    void fetch(float start, float end) throws Exception ;
}
