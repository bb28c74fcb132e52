package com.bralelio.util;

/**
 * Receives the outcome of an asynchronous call: its result, or what went wrong.
 */
public interface BralelioCallback<T> {

    /**
     * NetworkTask calls exactly one of these, on its worker thread.
     */
    void onSuccess(T result);

    void onFailure(Throwable error);
}
