package com.bralelio.util;

import android.util.Log;

/**
 * Callback for a call that answers a single value. A failure is logged unless it is overridden.
 */
public abstract class ScalarCallback<T> implements BralelioCallback<T> {

    /**
     * Subclasses need only onSuccess; the default logs the failure and ends there.
     */
    @Override
    public void onFailure(Throwable error) {
        Log.e("BralelioCallback", "request failed", error);
    }
}
