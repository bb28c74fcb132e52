package com.bralelio.net;

import android.util.Log;

import com.bralelio.KCSClient;
import com.bralelio.BralelioSettings;
import com.bralelio.BralelioUser;
import com.bralelio.analytics.DeviceInfo;
import com.bralelio.exception.BralelioException;
import com.bralelio.persistence.BralelioUserImpl;
import com.bralelio.util.JsonObjectWrapper;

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
import java.util.logging.Level;
import java.util.logging.Logger;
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
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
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
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.json.JSONObject;

/**
 * Builds and runs one HTTP request to the Bralelio host. The KCSClient is stored statically, so each
 * new builder replaces it for all instances.
 */
public class RequestBuilder {
	private static class ImplicitUser extends BralelioUserImpl {
		protected ImplicitUser(KCSClient kcsClient) {
			super(kcsClient);
		}
		
		protected void initializeCurrentUser() throws BralelioException {
			super.initializeCurrentUser(true);
		}
	}
	
	/**
	 * Synchronized so that concurrent requests do not each create an implicit user at the same
	 * time.
	 */
	private static synchronized void initCurrentUser() throws BralelioException {
		ImplicitUser implicitUser = new ImplicitUser(knvy);
		if(! implicitUser.isCurrentUser()) { //why would you call this if user is valid, but this is for safety
			implicitUser.initializeCurrentUser();
		}
	}
	
	private final class AllHeadersInterceptor implements HttpRequestInterceptor{
		@Override
		public void process(HttpRequest request, HttpContext httpContext) {
			// gzip is requested by default; GzipResponseInterceptor then inflates replies that use
			// it.
			if (!request.containsHeader(HEADER_ACCEPT_ENCODING)) {
				request.addHeader(HEADER_ACCEPT_ENCODING, ENCODING_GZIP);
			}
			
			// Runs after BralelioSecurityInterceptor, which has already put the auth and device
			// headers into this map.
			for(String key : headers.keySet()) {
				request.addHeader(key, headers.get(key));
			}

		}
	}
	
	/*
	 * Adds the Authorization, device information and API version headers to requests
	 * going to the Bralelio host. With an active user, the "Bralelio" auth token from the
	 * user's _kmd is used when present, otherwise Basic auth with the user's name and
	 * password; without an active user, Basic auth with the app key and app secret.
	 * For other hosts these headers are dropped.
	 */
	
	private final class BralelioSecurityInterceptor implements HttpRequestInterceptor {
		private static final String X_BRALELIO_API_VERSION = "x-bralelio-api-version";
		private static final String X_BRALELIO_DEVICE_INFORMATION = "X-Bralelio-Device-Information";
		private static final String AUTH_HEADER_NAME = "Authorization";
		private static final String BRALELIO_AUTH_PREFIX = "Bralelio ";
		
		@Override
		public void process(HttpRequest hreq, HttpContext ctx)
				throws HttpException, IOException {
			
			String knvyhost = knvy.settings().httpsHostPortUrl().split("://")[1];
			BralelioUser currentUser = knvy.getActiveUser();
			
			// getFirstHeader returns null when no Host header exists, and getValue would then
			// throw.
			if (knvyhost.equals(hreq.getFirstHeader("Host").getValue())) { //this check occurs to prevent sending the auth header to a non-bralelio url
				if (!headers.containsKey(AUTH_HEADER_NAME)) {//we let the rest clients supply their own defined headers
					if (currentUser == null) { //no active user, try to access the resource with the app credentials
						
						addHeader(AUTH_HEADER_NAME, generateBasicSchemeToken());
					} else {
						addHeader(AUTH_HEADER_NAME, generateAuthHeader());
					}
				}

				addHeader(X_BRALELIO_DEVICE_INFORMATION, DeviceInfo.getBralelioDeviceInfoHeader(knvy.getApplicationContext()));
				addHeader(X_BRALELIO_API_VERSION,  "1");
			} else {
				// Removes the Bralelio headers from the shared map so that they are not sent to any
				// other host.
				if(headers.containsKey(AUTH_HEADER_NAME)) {
					headers.remove(AUTH_HEADER_NAME);
					headers.remove(X_BRALELIO_DEVICE_INFORMATION);
				}
			}
			
		}

		private String generateAuthHeader() {
			//short lived token header
			BralelioUser currentUser = knvy.getActiveUser();
			
			// The auth token may be absent from _kmd; a user that came through login, load or the
			// disk cache holds _kmd as a Map, one from a collection as a JSONObject.
			Object kmd = currentUser.getAttribute("_kmd");
			if (kmd instanceof Map) kmd = new JSONObject((Map<?, ?>) kmd);
			if (kmd != null && kmd instanceof JSONObject) {
				@SuppressWarnings("deprecation")
				JsonObjectWrapper jsonobj = new JsonObjectWrapper((JSONObject) kmd);
				return BRALELIO_AUTH_PREFIX + jsonobj.getString("authtoken");

			} else {
				//use basic auth as this is the only remaining option
				return generateBasicSchemeToken();

			}
		}

		private String generateBasicSchemeToken() {
			//basic scheme header
			BralelioUser currentUser = knvy.getActiveUser();
			
			// With an active user, the user's name and password take the place of the app key and
			// app secret.
			String appKey = (currentUser == null) ? knvy.settings().getString(BralelioSettings.Option.APP_KEY) : currentUser.getUsername();
			String appSecret = (currentUser == null) ? knvy.settings().getString(BralelioSettings.Option.APP_SECRET) : currentUser.getPassword();
		
			UsernamePasswordCredentials auth = new UsernamePasswordCredentials(appKey, appSecret);
			// Non-proxy Basic credentials, encoded as UTF-8.
			Header header = BasicScheme.authenticate(auth, "UTF-8", false);


			return header.getValue();
		}
	}

	public static final Method DELETE = new Method("DELETE");
	
	public static final Method GET = new Method("GET");
	
	public static final Method HEAD = new Method("HEAD");
	
	public static final Method POST = new Method("POST");

	public static final Method PUT = new Method("PUT");
	
	/**
	 * This also caps total connections, whatever maxConnections is set to.
	 */
	private static final int DEFAULT_MAX_CONNECTIONS = 10;
	private static final int DEFAULT_SOCKET_TIMEOUT = 60000;
	private static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";
	private static final String ENCODING_GZIP = "gzip";
	static final String HEADER_CONTENT_TYPE = "Content-Type";
	public static final String APPLICATION_JSON = "application/json; charset=UTF-8";
	
	private static int maxConnections = DEFAULT_MAX_CONNECTIONS;

	/**
	 * Defaults to ScalarResponse when there is no Content-Type header. A text type such as
	 * "text/plain" or a JSON subtype such as "application/json; charset=UTF-8" also gives
	 * ScalarResponse.
	 */
	private static Response createResponse(HttpResponse httpResponse) {
		Response response = new ScalarResponse(httpResponse);

		if (httpResponse.containsHeader(HEADER_CONTENT_TYPE)) {
			String contentType = httpResponse.getFirstHeader(HEADER_CONTENT_TYPE).getValue();

			String mimeSubtype = "";
			int delimiterIndex = contentType.indexOf('/');
			if (delimiterIndex != -1) {
				mimeSubtype = contentType.substring(delimiterIndex + 1);
			}

			if (contentType.startsWith("text/")
					|| mimeSubtype.startsWith("json")) {
				response = new ScalarResponse(httpResponse);
			} else {
				response = new DefaultResponse(httpResponse);
			}
		}
		return response;
	}

	private static int socketTimeout = DEFAULT_SOCKET_TIMEOUT;
	
	/**
	 * Folds the cause's class name and message into the text, since BralelioException keeps only a
	 * message and no cause.
	 */
	public static BralelioException requestFailed(String message, Exception inner) {
		return new BralelioException(message + ": " + inner.getClass().getName() + ": " + inner.getMessage());
	}
	
	private static String LOG_TAG = "BralelioRequest";

	private final Method method;

	private final String url;
	
	/**
	 * Shared with the interceptors, which read from and write to it during execution.
	 */
	private final Map<String, String> headers = new HashMap<String, String>();
	
	private final Map<String,String> params = new HashMap<String,String>();
	
	private Content data;
	
	private static KCSClient knvy;
	
	public static final String VERSION = "__SDK_VERSION__";
	
	private final DateFormat dateFormat;
	
	static {
		//turn on verbose http logging when debug logging is enabled for this tag
		if (Log.isLoggable(LOG_TAG, Log.DEBUG)) {
			Logger.getLogger("org.apache.http.wire").setLevel(Level.FINEST);
			Logger.getLogger("org.apache.http.headers").setLevel(Level.FINEST);
	
			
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
	protected RequestBuilder(final Method method, final KCSClient knvy, final String url){
		StringUtils.throwIfNull("method", method);
		StringUtils.throwIfEmptyOrNull("url", url);
		this.method = method;
		this.url = url;
		RequestBuilder.knvy = knvy;
		
		// HTTP date in GMT with English day and month names, e.g. "Thu, 01 Jan 1970 00:00:00 GMT"
		this.dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
	    this.dateFormat.setTimeZone(new SimpleTimeZone(0, "GMT"));
	 
	}
	
	public void addHeader(final String name, final String value){
		StringUtils.throwIfNull("header name", name);
		StringUtils.throwIfNull("header value", value);
		this.headers.put(name, value);
	}
	
	public void addParam(final String name, final String value){
		StringUtils.throwIfNull("param name", name);
		StringUtils.throwIfNull("param value", value);
		params.put(name, value);
	}
	
	public void addParams(final Map<String,String> values){
		params.putAll(values);
	}
	
	/**
	 * A new client and connection manager are created for every request; the security interceptor
	 * is added before the header interceptor so that its headers get copied.
	 */
	private HttpClient createClient(){
		
		
		final BasicHttpParams httpParams = new BasicHttpParams();

		ConnManagerParams.setTimeout(httpParams, socketTimeout);
		ConnManagerParams.setMaxConnectionsPerRoute(httpParams, new ConnPerRouteBean(maxConnections));
		// Total connections use the fixed default of 10, not maxConnections.
		ConnManagerParams.setMaxTotalConnections(httpParams, DEFAULT_MAX_CONNECTIONS);

		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout); 
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		
		String useragent = String.format("android-bralelio-http/%s", VERSION);
		
		HttpProtocolParams.setUserAgent(httpParams, useragent);

		final SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(
                new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(
                new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

       
        ClientConnectionManager connectionManager = new ThreadSafeClientConnManager(httpParams, schemeRegistry);
        DefaultHttpClient httpClient =  new DefaultHttpClient(connectionManager, httpParams);
		httpClient.addRequestInterceptor(new BralelioSecurityInterceptor());
        httpClient.addRequestInterceptor(new AllHeadersInterceptor());
        httpClient.addResponseInterceptor(new GzipResponseInterceptor());

        return httpClient;
	}
	
	/**
	 * Appends the parameters URL-encoded, then removes the trailing "&", for example "u?a=1&b=2".
	 * Parameter order follows HashMap iteration order and is not fixed.
	 */
	private HttpUriRequest createRequest(String url){
		if (params.size() > 0){
			url += "?";
		}
		for (String key : params.keySet() ){
			url += String.format("%s=%s&", URLEncoder.encode(key), URLEncoder.encode(params.get(key).toString()));
		}
		if (url.matches(".*&$")){
			url = url.substring(0, url.length() - 1);
		}
		HttpUriRequest request = null;
		// Only POST and PUT send a body; for these, data must have been set, or a
		// NullPointerException is thrown. An unknown method returns null.
		if (method.equals(GET)){
			request = new HttpGet(url);
		}
		if (method.equals(POST))
		{
			HttpPost post = new HttpPost(url);
			try {
				post.setEntity(data.getEntityData());
				post.setHeader(HEADER_CONTENT_TYPE, data.getContentType());
				request = post;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		if (method.equals(PUT)) {
			HttpPut put = new HttpPut(url);
			try {
				put.setEntity(data.getEntityData());
				put.setHeader(HEADER_CONTENT_TYPE, data.getContentType());
				request = put;
			} catch (UnsupportedEncodingException e) {
				throw new RuntimeException(e.getMessage());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage());
			}
		}
		if (method.equals(HEAD)){
			request = new HttpHead(url);
		}
		if (method.equals(DELETE)){
			request = new HttpDelete(url);
		}
		return request;
	}
	
	public Content getRequestData() {
		return data;
	}
	public Response makeRequest() throws BralelioException{
		HttpClient client = createClient();
		return makeRequest(client);
		
	}
	/**
	 * redirect controls whether the client automatically follows redirects.
	 */
	public Response makeRequest(boolean redirect) throws BralelioException{
		HttpClient client = createClient();
		HttpParams params = client.getParams();
		HttpClientParams.setRedirecting(params, redirect);
		return makeRequest(client);
		
	}
	
	private Response makeRequest(HttpClient client) throws BralelioException{
		HttpUriRequest request = createRequest(this.url);
		
		
		SyncBasicHttpContext httpContext = new SyncBasicHttpContext(new BasicHttpContext());
		
		// Goes through the headers map, so every request carries the current GMT date.
		headers.put("Date", dateFormat.format(new Date()));
		//without an active user, create an implicit one unless this is a user or appdata ping request
		if (knvy.getActiveUser() == null && !request.getRequestLine().getUri().contains("/user/") && !request.getRequestLine().getUri().endsWith("/appdata/") ) {
			initCurrentUser(); //whatever the result is from this call we still try the API call
		} 
		
		try {
			HttpResponse httpResponse = client.execute(request, httpContext);
			return createResponse(httpResponse);
		} catch (ClientProtocolException e) {
			throw requestFailed("protocol exception", e);
		} catch (IOException e) {
			throw requestFailed("io exception", e);
		}
	}
	
	
	public void setRequestData(final Content data){

		this.data = data;
	}
	
	public void setRequestData(final JSONObject object){
		this.data = new HttpString(object.toString());
	}
	
	public void setRequestData(final String data) {
		this.data = new HttpString(data);
	}
	
	/**
	 * Decompresses a gzip body as it is read. The content length is unknown after inflating, so it
	 * is reported as -1.
	 */
	private static class InflatingEntity extends  HttpEntityWrapper {
		public InflatingEntity(HttpEntity wrapped) {
			super(wrapped);
		}

		@Override
		public InputStream getContent() throws IOException {
			return new GZIPInputStream(wrappedEntity.getContent());
		}

		@Override
		public long getContentLength() {
		return -1;
		}
	}
	
	private static final class GzipResponseInterceptor implements HttpResponseInterceptor{

		@Override
		public void process(final HttpResponse response, final HttpContext context) {

		    final HttpEntity entity = response.getEntity();
		    if (entity == null) {
		        return;
		    }
		    final Header ceheader = entity.getContentEncoding();
		    if (ceheader != null) {
		        HeaderElement[] codecs = ceheader.getElements();
		        for (final HeaderElement codec : codecs) {
		            // Only the first gzip coding found is used to wrap the entity.
		            if (codec.getName().equalsIgnoreCase(ENCODING_GZIP)) {
		                response.setEntity(new InflatingEntity(response.getEntity()));
		                return;
		            }
		        }
		    }

		}
	}
	
	/**
	 * Named constants compared by identity; the private constructor allows only the five instances
	 * above.
	 */
	public static final class Method {
		private final String name;

		private Method(String name) {
			this.name = name;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
}
