/*
 * Wraps a stream and its declared length as a request body sent with the application/octet-stream
 * content type.
 */
package com.bralelio.net;

import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * Raw bytes sent as application/octet-stream.
 */
public class ByteArrayContent implements Content {

    private final InputStream data;
    private final long length;

    public ByteArrayContent(InputStream data, long length) {
        this.data = data;
        this.length = length;
    }

    @Override
    public String getContentType() {
        return "application/octet-stream";
    }

    @Override
    public HttpEntity getEntityData() {
        // Each call wraps the same stream and never resets or copies it, so once a request has
        // read it, it cannot supply a second body.
        return new InputStreamEntity(data, length);
    }
}
