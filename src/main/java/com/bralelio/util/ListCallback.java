package com.bralelio.util;

import android.util.Log;

import java.util.List;

/**
 * Callback for a call that answers a list. A failure is logged unless it is overridden.
 */
public abstract class ListCallback<T> implements BralelioCallback<List<T>> {

    /**
     * Subclasses need only onSuccess; unless overridden, a failure is logged and goes no further.
     */
    @Override
    public void onFailure(Throwable error) {
        Log.e("BralelioCallback", "request failed", error);
    }
}
