/*
 * Starts each task by calling its own execute with the given parameters unchanged.
 */
package com.drabelia.android.scanner.common.executor;

import android.os.AsyncTask;

public final class DefaultAsyncTaskExecInterface implements AsyncTaskExecInterface {

    @Override
    public <T> void execute(final AsyncTask<T, ?, ?> task, T... params) {
        task.execute(params);
    }

}
