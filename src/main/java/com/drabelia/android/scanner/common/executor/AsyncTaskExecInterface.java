/*
 * Abstracts how an AsyncTask is started with its typed parameters.
 */
package com.drabelia.android.scanner.common.executor;

import android.os.AsyncTask;

public interface AsyncTaskExecInterface {

    public <T> void execute(
            AsyncTask<T, ?, ?> task,
            T... params
    );

}
