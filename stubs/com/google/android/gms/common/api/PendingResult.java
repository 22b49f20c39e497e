// Stand-in for Google Play services' PendingResult: the stand-in APIs have their result at once, so the callback is
// called straight away.
package com.google.android.gms.common.api;

import androidx.annotation.NonNull;

public class PendingResult<R extends Result> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(@NonNull ResultCallback<? super R> callback) {
        callback.onResult(result);
    }
}
