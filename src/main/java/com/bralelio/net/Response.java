package com.bralelio.net;

import com.bralelio.exception.BralelioException;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

/**
 * The answer to a request: its status and its body.
 */
public class Response {

    protected final HttpResponse httpResponse;

    public Response(HttpResponse httpResponse) {
        this.httpResponse = httpResponse;
    }

    /** The whole body as UTF-8 text, or null when there is none. */
    protected String readStringData() throws BralelioException {
        if (httpResponse.getEntity() == null) {
            return null;
        }
        try {
            // This reads the entity's content to its end; a streamed entity's content can be read
            // only once.
            return EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
        } catch (IOException e) {
            throw RequestBuilder.requestFailed("io exception", e);
        }
    }

    public int getStatusCode() {
        return httpResponse.getStatusLine().getStatusCode();
    }

    public String getStatusText() {
        return httpResponse.getStatusLine().getReasonPhrase();
    }

    /** The status, followed by the body that the service sent with it. */
    public String getErrorText() {
        String body;
        try {
            body = readStringData();
        } catch (BralelioException e) {
            // A failed read puts the failure's message where the body would go, so an error text
            // is still produced.
            body = e.getMessage();
        }
        // Status 404 with reason "Not Found" and body "{}" gives "404 Not Found: {}"; with no
        // entity it is just "404 Not Found".
        return getStatusCode() + " " + getStatusText() + (body == null ? "" : ": " + body);
    }

    public InputStream getInputStream() throws BralelioException {
        try {
            return httpResponse.getEntity().getContent();
        } catch (IOException e) {
            throw RequestBuilder.requestFailed("io exception", e);
        }
    }
}
