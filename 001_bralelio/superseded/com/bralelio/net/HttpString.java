/*
 * Wraps a request string as JSON request content, reporting a UTF-8 JSON content type and handing
 * the string to the HTTP client as a string entity.
 */
package com.bralelio.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class HttpString implements Content {

    private final String requestData;

    public HttpString(String requestData) {
        StringUtils.throwIfEmptyOrNull("request data on post", requestData);
        this.requestData = requestData;
    }

    /**
     * This content type is the same whatever the payload, and its charset must match the encoding
     * used in getEntityData.
     */
    public String getContentType() {
        return "application/json; charset=UTF-8";
    }

    public HttpEntity getEntityData() throws UnsupportedEncodingException {
        // encoded as UTF-8, the charset that the content type gives
        return new StringEntity(requestData, "UTF-8");
    }
}
