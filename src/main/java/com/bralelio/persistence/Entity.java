package com.bralelio.persistence;

/**
 * An entity of the service: a set of named properties.
 */
public interface Entity<T> {

    /**
     * Stores one property under a key; what a repeated key or a null value does is left to the
     * implementation.
     */
    void putProperty(String key, Object value);
}
