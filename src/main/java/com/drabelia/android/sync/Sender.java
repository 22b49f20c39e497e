/*
 * Interface for sync steps that push data, given float min and max.
 */
package com.drabelia.android.sync;

public interface Sender extends SyncExecutor {
    void send(float min, float max) throws Exception;
}
