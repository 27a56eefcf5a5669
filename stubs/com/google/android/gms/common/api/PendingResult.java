// Stand-in for Play services' PendingResult (com.google.android.gms.common.api): a result handed to a callback later.
package com.google.android.gms.common.api;

import android.os.Handler;
import android.os.Looper;

/** Holds a result that is delivered to the callback on the main looper. */
public class PendingResult<R extends Result> {

    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public void setResultCallback(ResultCallback<? super R> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onResult(result));
    }
}
