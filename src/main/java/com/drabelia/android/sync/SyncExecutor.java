/*
 * Declares an empty interface with no methods.
 */
package com.drabelia.android.sync;

public interface SyncExecutor {

}
