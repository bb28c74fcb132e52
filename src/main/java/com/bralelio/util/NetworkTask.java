package com.bralelio.util;

import com.bralelio.exception.BralelioException;

/**
 * Runs a blocking request off the calling thread and hands its result, or what it threw, to the
 * callback.
 */
public abstract class NetworkTask<T> {

    private final BralelioCallback<T> callback;

    public NetworkTask(BralelioCallback<T> callback) {
        this.callback = callback;
    }

    public abstract T perform() throws BralelioException;

    public void execute() {
        // One new thread per call; both callback methods run on it, not on the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final T result;
                try {
                    result = perform();
                } catch (Throwable error) {
                    callback.onFailure(error);
                    return;
                }
                callback.onSuccess(result);
            }
        }, "NetworkTask").start();
    }
}
