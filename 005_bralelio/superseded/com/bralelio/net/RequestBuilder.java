/*
 * Builds and runs one HTTP request with Apache HttpClient from a method, URL, query parameters,
 * header map and optional body Content. makeRequest stamps a Date header, may create an anonymous
 * current user, and then executes on a client built fresh for that call. That client first runs an
 * interceptor that puts Basic authorization into the header map when the target host is the
 * configured one, then one that copies the map onto the request. A response interceptor swaps gzip
 * bodies for a decompressing entity, and createResponse picks ScalarResponse or DefaultResponse
 * from the Content-Type. The KCSClient and date formatter are static, so they are shared by every
 * builder.
 */
package com.bralelio.net;

import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.analytics.DeviceInfo;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.BralelioUserImpl;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONObject;

public class RequestBuilder {
    
    /**
     * Copies the builder's header map onto each outgoing request, so headers set by earlier
     * interceptors in the chain are included.
     */
    private final class AllHeadersInterceptor implements HttpRequestInterceptor {
        
        public AllHeadersInterceptor() {}

        public void process(final HttpRequest request, final HttpContext context) {
            // Asks for gzip unless the request already names an encoding; the response interceptor
            // below handles the compressed reply.
            if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
                request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
            }

            for (String header : headers.keySet()) {
                // addHeader appends, so a name already on the request, such as Content-Type set in
                // createRequest, is sent twice if it is also in the map.
                request.addHeader(header, headers.get(header));
            }
        }
    }

    /**
     * Adds Gzip decompression if response if compressed
     */
    private static final class GzipResponseInterceptor implements HttpResponseInterceptor {
        public GzipResponseInterceptor() {}

        /**
         * Leaves responses without a body or without a Content-Encoding header as they are.
         */
        public void process(final HttpResponse response, final HttpContext context) {
            final HttpEntity entity = response.getEntity();
            if (entity == null) return;
            
            final Header header = entity.getContentEncoding();
            if (header == null) return;

            HeaderElement[] codecs = header.getElements();

            for (HeaderElement codec : codecs) {
                if (codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
                    response.setEntity(new InflatingEntity(response.getEntity()));
                    // Wraps once at the first gzip codec found, so the body is decompressed a
                    // single time.
                    return;
                }
            }
        }
    }

    private static class InflatingEntity extends HttpEntityWrapper {
        public InflatingEntity(HttpEntity wrapped) { super(wrapped); }
        
        @Override
        public InputStream getContent() throws IOException {
            // Each call opens a new decompressing stream over the wrapped content.
            return new GZIPInputStream(wrappedEntity.getContent());
        }

        @Override
        public long getContentLength() { return -1; }
    }

    /**
     * Puts Basic credentials into the header map for requests to the configured host and drops
     * them for any other host. It must run before AllHeadersInterceptor, which is why createClient
     * registers it first.
     */
    private final class BralelioSecurityInterceptor implements HttpRequestInterceptor {

        public BralelioSecurityInterceptor() {

        }

        public void process(final HttpRequest request, final HttpContext context) throws HttpException, IOException {
            // Requires the configured URL to contain "://"; the part after it, host and port, is
            // what the Host header is compared with.
            String host = knvy.settings().httpsHostPortUrl().split("://")[1];
            String username;
            String password;
            BralelioUser user = knvy.getCurrentUser();
            //check if current user is null if it is set the username and password to app key and secret.
            username = user == null ? RequestBuilder.knvy.settings().getString(BralelioSettings.Option.APP_KEY) : user.getUsername();
            password = user == null ? RequestBuilder.knvy.settings().getString(BralelioSettings.Option.APP_SECRET) : user.getPassword();
            
            //determine if host is appropiate for setting header
            if(host.equals(request.getFirstHeader("Host").getValue())){
                Header header = BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), "UTF-8", false);
                // The first Authorization value stored on this builder is kept, so a later change
                // of user does not replace it for the same builder.
                if(!headers.containsKey(header.getName())){
                    addHeader(header.getName(), header.getValue());
                }
            }else{
                if(headers.containsKey("Authorization")){
                    // Removed from the map before AllHeadersInterceptor copies it, so credentials
                    // are not sent to another host.
                    headers.remove("Authorization");
                }
            }
        }
    }

    /**
     * Wrapper for all supported HTTP methods
     */
    public static final class Method {
        private final String name;
        private Method(final String name) { this.name = name; }
        
        public String toString() {
            return name;
        }
    }

    private static String LOG_TAG = "BralelioRequest";

    public static final Method DELETE = new Method("DELETE");
    public static final Method GET = new Method("GET");
    public static final Method HEAD = new Method("HEAD");
    public static final Method POST = new Method("POST");
    public static final Method PUT = new Method("PUT");
    
    private static final int DEFAULT_MAX_CONNECTIONS = 10;
    /**
     * Sixty seconds, in milliseconds; used both as the socket read timeout and as the wait for a
     * pooled connection.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT = 60 * 1000;
    private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
    private static final String ENCODING_GZIP = "gzip";
    static final String HEADER_CONTENT_TYPE = "Content-Type";

    public static final String APPLICATION_JSON = "application/json; charset=UTF-8";

    private static int maxConnections = DEFAULT_MAX_CONNECTIONS;

    private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;

    private final Map<String, String> headers = new HashMap<String, String>();
    private final Method method;
    private static final String VERSION = "1.1.0";
    private final String url;
    private Content data;
    private final Map<String, String> params = new HashMap<String, String>();

    /**
     * Static and replaced by every constructor, so all builders and their interceptors use the
     * client from the most recently created builder.
     */
    private static KCSClient knvy;

    private static final DateFormat dateFormat;
    
    /**
     * Defaults to ScalarResponse when there is no Content-Type; with one, only a "text/" type or a
     * subtype starting with "json" gives ScalarResponse.
     */
    private static Response createResponse(HttpResponse httpresponse) {
        Response resp = new ScalarResponse(httpresponse);
        // determine response type
        // If the content-type is json or text, return a ScalarResponse
        if (httpresponse.containsHeader(HEADER_CONTENT_TYPE)) {
            String header = httpresponse.getFirstHeader(HEADER_CONTENT_TYPE).getValue();
            String type = "";
            // For example, "application/json; charset=UTF-8" gives type "json; charset=UTF-8" and
            // a ScalarResponse, while "image/png" gives a DefaultResponse.
            int idx = header.indexOf('/');
            if (idx != -1)
                type = header.substring(idx+1);
            
            if (header.startsWith("text/") || type.startsWith("json")) {
                resp = new ScalarResponse(httpresponse);
            } else {
                // Otherwise, return a DefaultResponse
                resp = new DefaultResponse(httpresponse);
            }
        }
        return resp;
    }

    static {
        // RFC 1123 style date used in the Date header, always formatted in GMT with English day and
        // month names; it is shared, so every use of it locks it.
        dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));

        // Turns on verbose HTTP wire and header logging for the whole process when the
        // BralelioRequest tag is loggable at DEBUG.
        if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
            java.util.logging.Logger.getLogger("org.apache.http.wire").setLevel(java.util.logging.Level.FINEST);
            java.util.logging.Logger.getLogger("org.apache.http.headers").setLevel(java.util.logging.Level.FINEST);

            System.setProperty("org.apache.commons.logging.Log",
                "org.apache.commons.logging.impl.SimpleLog");
            System.setProperty("org.apache.commons.logging.simplelog.showdatetime",
                "true");
            System.setProperty("org.apache.commons.logging.simplelog.log.httpclient.wire",
                "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http",
                "debug");
            System.setProperty("org.apache.commons.logging.simplelog.log.org.apache.http.headers",
                "debug");
        }
    }

    /**
     * The nested override exists so that initCurrentUser can call the protected
     * initializeCurrentUser from outside BralelioUserImpl's package.
     */
    private static class AnonymousUser extends BralelioUserImpl {
        protected AnonymousUser(KCSClient client) {
            super(client);
        }
        @Override
        protected void initializeCurrentUser() throws BralelioException {
            super.initializeCurrentUser();
        }
    }

    /**
     * Initializes an anonymous current user if none is set yet.
     *
     * @throws com.bralelio.exception.BralelioException
     */
    private static synchronized void initCurrentUser() throws BralelioException {
        final AnonymousUser userManager = new AnonymousUser(RequestBuilder.knvy);
        if (!userManager.isCurrentUser()) {
            userManager.initializeCurrentUser();
        }
    }

    /* Helpers */
    public static BralelioException requestFailed(String msg, Exception e) {
        // For example, a timeout becomes "io exception: java.net.SocketTimeoutException: "
        // followed by the cause's message.
        return new BralelioException(msg + ": " + e.getClass().getName() + ": "
                + e.getMessage());
    }

    /**
     * Make a custom request
     *
     * @param method the http method
     * @param client the devlopers encapsulator class
     * @param url the target URL
     */
    protected RequestBuilder(final Method method, final KCSClient client, final String url) {
        Validator.throwIfNull("method", method);
        Validator.throwIfEmptyOrNull("url", url);
       
        this.method = method;
        this.url = url;
        RequestBuilder.knvy = client;
        // Device information goes into the header map, so it is sent on every request this builder
        // makes.
        this.addHeader("X-Bralelio-Device-Information", DeviceInfo.getBralelioDeviceInfoHeader(knvy.getApplicationContext()));
    }

    /**
     * Add an HTTP header to all requests
     *
     * @param header The HTTP header name for all requests
     * @param value the HTTP header value
     */
    public void addHeader(final String header, final String value) {
        Validator.throwIfNull("header name", header);
        Validator.throwIfNull("header value", value);
        
        // A second call with the same name replaces the earlier value; headers are applied only
        // when the request runs.
        headers.put(header, value);
    }

    public void addParam(final String name, final String value) {
        Validator.throwIfNull("param name", name);
        Validator.throwIfNull("param value", value);
        
        // Stored unencoded; createRequest encodes names and values when it builds the URL.
        params.put(name, value);
    }

    /**
     * A new client with its own connection pool is built for every makeRequest call, so no
     * connections are reused between requests.
     */
    private HttpClient createClient() {
        final BasicHttpParams params = new BasicHttpParams();

        ConnManagerParams.setTimeout(params, socketTimeout);
        // Per-route limit follows maxConnections, while the total limit stays at
        // DEFAULT_MAX_CONNECTIONS.
        ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(maxConnections));
        ConnManagerParams.setMaxTotalConnections(params, DEFAULT_MAX_CONNECTIONS);

        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        HttpConnectionParams.setTcpNoDelay(params, true);

        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setUserAgent(params, String.format("android-bralelio-http/%s", VERSION));

        final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

        final ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, schemeRegistry);

        final DefaultHttpClient client = new DefaultHttpClient(manager, params);

        // Registration order sets execution order: credentials are placed in the header map before
        // the map is copied onto the request.
        client.addRequestInterceptor(new BralelioSecurityInterceptor());
        client.addRequestInterceptor(new AllHeadersInterceptor());
        client.addResponseInterceptor(new GzipResponseInterceptor());

        return client;
    }

    private HttpUriRequest createRequest(String url) {

        if (params.size() > 0) url += "?";

        for (String key : params.keySet()) {
            url += String.format("%s=%s&", URLEncoder.encode(key), URLEncoder.encode(params.get(key).toString()));
        }

        HttpUriRequest httpreq = null;

        if (this.method.equals(GET)) {
            httpreq = new HttpGet(url);
        }

        if (this.method.equals(POST)) {
            final HttpPost post = new HttpPost(url);
            try {
                // POST and PUT require setRequestData to have been called first; the body supplies
                // both the entity and its Content-Type.
                post.setEntity(data.getEntityData());
                post.setHeader(HEADER_CONTENT_TYPE, data.getContentType());
            } catch (final UnsupportedEncodingException e) {
                // Only the message survives when an encoding or I/O failure is turned into an
                // unchecked exception.
                throw new RuntimeException(e.getMessage());
            } catch (final IOException e) {
                throw new RuntimeException(e.getMessage());
            }

            httpreq = post;
        }

        if (this.method.equals(PUT)) {
            final HttpPut put = new HttpPut(url);
            try {
                put.setEntity(data.getEntityData());
                put.setHeader(HEADER_CONTENT_TYPE, data.getContentType());
            } catch (final UnsupportedEncodingException e) {
                throw new RuntimeException(e.getMessage());
            } catch (final IOException e) {
                throw new RuntimeException(e.getMessage());
            }

            httpreq = put;
        }

        if (this.method.equals(HEAD)) {
            httpreq = new HttpHead(url);
        }

        if (this.method.equals(DELETE)) {
            httpreq = new HttpDelete(url);
        }

        // Each of the five Method constants matches exactly one branch above.
        return httpreq;
    }

    public Content getRequestData() {
        return data;
    }

    public Response makeRequest() throws BralelioException {

        final HttpClient client = createClient();
        final HttpUriRequest request = createRequest( url );
        final HttpContext localContext = new SyncBasicHttpContext(new BasicHttpContext());

        // SimpleDateFormat is not thread-safe and the formatter is shared by every builder, hence
        // the lock.
        synchronized (dateFormat) {
            headers.put("Date", dateFormat.format(new Date()));
        }
        // outside of /user/ requests, create an anonymous user when no current user is set
        if (knvy.getCurrentUser() == null && !request.getRequestLine().getUri().contains("/user/")) {
            initCurrentUser();
        }

        try {
            // Exceptions thrown by createRequest above are not caught here and reach the caller
            // unwrapped.
            return createResponse(client.execute(request, localContext));
        } catch (final ClientProtocolException e) {
            throw requestFailed("protocol exception", e);
        } catch (final IOException e) {
            throw requestFailed("io exception", e);
        }
    }

    public void setRequestData(final Content data) {
        this.data = data;
    }

    public void setRequestData(final JSONObject data) {
        // The JSON is sent as its string form, and any earlier body on this builder is replaced.
        this.data = new HttpString(data.toString());
    }

    public void setRequestData(final String data) {
        this.data = new HttpString(data);
    }
}
