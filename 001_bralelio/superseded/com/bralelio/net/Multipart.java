/*
 * Wraps one content body as multipart request content, reporting the body's MIME type and packing
 * the body into a browser-compatible multipart entity as the part "data".
 */
package com.bralelio.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class Multipart implements Content {

    private final ContentBody data;

    public Multipart(ContentBody data) {
        StringUtils.throwIfNull("multipart data", data);
        this.data = data;
    }

    public String getContentType() {
        return data.getMimeType();
    }

    public HttpEntity getEntityData() throws UnsupportedEncodingException {

        // Each call builds a new entity, so calling this more than once never adds duplicate
        // parts.
        MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
        entity.addPart("data", data);
        return entity;
    }

}
