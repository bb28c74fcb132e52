package com.bralelio.net;

import java.io.IOException;

import org.apache.http.HttpEntity;

/**
 * The body of a POST or PUT request.
 */
public interface Content {

    String getContentType();

    /**
     * createRequest turns an IOException from here into a RuntimeException.
     */
    HttpEntity getEntityData() throws IOException;
}
