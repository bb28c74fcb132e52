package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Stand-in for the hosted back end, which cannot be had here: a small HTTP server on 127.0.0.1
 * that serves the paths the library calls (appdata collections with query filters, _count and
 * _group; users with _me; blob locations and the bytes kept there), checks the credentials the
 * library sends, keeps its data in memory and computes every answer from what it stores. Group
 * reduce and finalize functions run in Rhino. It also plays the Facebook and Google sign-in
 * services plainly: a token given to the user endpoint signs in the user tied to it, made on its
 * first use.
 */
public class StubBackend {

    private static final String USERS = "user";

    private final String appKey;
    private final String appSecret;
    private final HttpServer server;
    private final Map<String, Map<String, JSONObject>> collections = new HashMap<String, Map<String, JSONObject>>();
    private final Map<String, byte[]> blobs = new HashMap<String, byte[]>();
    private final Map<String, String> blobTypes = new HashMap<String, String>();
    private final Map<String, String> identities = new HashMap<String, String>();

    /** Starts serving the application with this key and secret on a free port. */
    public StubBackend(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stub-backend");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    /** The base URL that the library's settings point at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static class Answer {
        final int status;
        final byte[] body;
        final String type;

        Answer(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }

        Answer(int status, Object json) {
            this(status, json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8),
                    "application/json; charset=UTF-8");
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try (InputStream in = exchange.getRequestBody()) {
            byte[] body = in.readAllBytes();
            synchronized (this) {
                answer = answer(exchange, body);
            }
        } catch (Exception e) {
            answer = new Answer(500, error(e.toString()));
        }
        if (answer.type != null) {
            exchange.getResponseHeaders().set("Content-Type", answer.type);
        }
        exchange.sendResponseHeaders(answer.status, answer.body == null ? -1 : answer.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (answer.body != null) {
                out.write(answer.body);
            }
        }
    }

    private Answer answer(HttpExchange exchange, byte[] body) throws JSONException {
        String method = exchange.getRequestMethod();
        List<String> path = new ArrayList<String>();
        for (String segment : exchange.getRequestURI().getPath().split("/")) {
            if (!segment.isEmpty()) {
                path.add(segment);
            }
        }
        Object caller = caller(exchange.getRequestHeaders().getFirst("Authorization"));
        if (caller == null) {
            return new Answer(401, error("credentials refused"));
        }
        if (path.size() == 1 && path.get(0).equals("appdata") && method.equals("GET")) {
            return new Answer(200, new JSONObject().put("service", "appdata"));
        }
        if (path.size() < 2 || !path.get(1).equals(appKey)) {
            return new Answer(404, error("no such application"));
        }
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path.get(0)) {
            case "appdata":
                if (path.size() == 2) {
                    return new Answer(200, new JSONObject().put("appKey", appKey));
                }
                return collection(method, path.get(2), path.size() > 3 ? path.get(3) : null,
                        text, query(exchange), caller);
            case USERS:
                if (path.size() == 2 && method.equals("POST")) {
                    return createUser(new JSONObject(text));
                }
                if (path.size() == 3 && path.get(2).equals("_me")) {
                    return caller instanceof JSONObject ? new Answer(200, caller)
                            : new Answer(401, error("no user signed in"));
                }
                return collection(method, USERS, path.size() > 2 ? path.get(2) : null, text,
                        query(exchange), caller);
            case "blob":
                return location(path.get(2), path.get(3));
            case "blobdata":
                return blob(method, path.get(2), body, exchange.getRequestHeaders().getFirst("Content-Type"),
                        exchange.getRequestURI().getQuery());
            default:
                return new Answer(404, error("no such path"));
        }
    }

    /** The app (by its key and secret) or the user that the credentials name, else null. */
    private Object caller(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Bralelio ")) {
            String token = authorization.substring("Bralelio ".length());
            for (JSONObject user : store(USERS).values()) {
                if (token.equals(user.optJSONObject("_kmd").optString("authtoken"))) {
                    return user;
                }
            }
            return null;
        }
        if (!authorization.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)),
                StandardCharsets.UTF_8).split(":", 2);
        if (credentials.length < 2) {
            return null;
        }
        if (credentials[0].equals(appKey) && credentials[1].equals(appSecret)) {
            return appKey;
        }
        for (JSONObject user : store(USERS).values()) {
            if (credentials[0].equals(user.optString("username"))
                    && credentials[1].equals(user.optString("password"))) {
                return user;
            }
        }
        return null;
    }

    private Map<String, JSONObject> store(String collection) {
        Map<String, JSONObject> store = collections.get(collection);
        if (store == null) {
            store = new LinkedHashMap<String, JSONObject>();
            collections.put(collection, store);
        }
        return store;
    }

    private Answer collection(String method, String collection, String item, String text,
                              JSONObject query, Object caller) throws JSONException {
        Map<String, JSONObject> store = store(collection);
        if (item == null) {
            if (method.equals("GET")) {
                return new Answer(200, new JSONArray(matching(store, query)));
            }
            if (method.equals("POST")) {
                return new Answer(201, write(collection, null, new JSONObject(text), caller));
            }
        } else if (item.equals("_count") && method.equals("GET")) {
            return new Answer(200, new JSONObject().put("count", store.size()));
        } else if (item.equals("_group") && method.equals("POST")) {
            return new Answer(200, group(store, new JSONObject(text)));
        } else if (method.equals("PUT")) {
            boolean known = store.containsKey(item);
            return new Answer(known ? 200 : 201, write(collection, item, new JSONObject(text), caller));
        } else if (!store.containsKey(item)) {
            return new Answer(404, error("no entity " + item));
        } else if (method.equals("GET")) {
            return new Answer(200, store.get(item));
        } else if (method.equals("DELETE")) {
            store.remove(item);
            return new Answer(204, null);
        }
        return new Answer(405, error(method + " not served here"));
    }

    /**
     * Stores the entity under the given id, or a new one. The service keeps _kmd (with the last
     * modified time, and a user's token) and the creator in _acl; the rest comes from the body.
     */
    private JSONObject write(String collection, String id, JSONObject entity, Object caller) throws JSONException {
        Map<String, JSONObject> store = store(collection);
        if (id == null) {
            id = entity.isNull("_id") ? UUID.randomUUID().toString() : entity.getString("_id");
        }
        JSONObject old = store.get(id);
        JSONObject kmd = old == null ? new JSONObject() : old.getJSONObject("_kmd");
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        kmd.put("lmt", iso.format(new Date()));
        if (collection.equals(USERS) && !kmd.has("authtoken")) {
            kmd.put("authtoken", UUID.randomUUID().toString());
        }
        JSONObject acl = entity.optJSONObject("_acl") == null ? new JSONObject() : entity.getJSONObject("_acl");
        String creator = caller instanceof JSONObject ? ((JSONObject) caller).getString("_id") : appKey;
        acl.put("creator", old == null ? (collection.equals(USERS) ? id : creator)
                : old.getJSONObject("_acl").getString("creator"));
        if (old != null && collection.equals(USERS) && !entity.has("password")) {
            entity.put("password", old.get("password"));
        }
        entity.put("_id", id);
        entity.put("_kmd", kmd);
        entity.put("_acl", acl);
        store.put(id, entity);
        return entity;
    }

    /**
     * A user with a name and password, the user tied to a sign-in token (made on its first use),
     * or, for an empty body, an implicit user whose name and password the service makes up.
     */
    private Answer createUser(JSONObject body) throws JSONException {
        JSONObject identity = body.optJSONObject("_identity");
        if (identity != null) {
            String provider = identity.keys().next();
            String key = provider + ":" + identity.getJSONObject(provider).getString("access_token");
            if (identities.containsKey(key)) {
                return new Answer(200, store(USERS).get(identities.get(key)));
            }
            JSONObject user = write(USERS, null, new JSONObject()
                    .put("username", provider + "-" + UUID.randomUUID())
                    .put("password", UUID.randomUUID().toString()), null);
            identities.put(key, user.getString("_id"));
            return new Answer(201, user);
        }
        if (!body.has("username")) {
            body.put("username", UUID.randomUUID().toString());
            body.put("password", UUID.randomUUID().toString());
        }
        for (JSONObject user : store(USERS).values()) {
            if (user.getString("username").equals(body.getString("username"))) {
                return new Answer(409, error("user " + body.getString("username") + " exists"));
            }
        }
        return new Answer(201, write(USERS, null, body, null));
    }

    /**
     * Each of the three locations of a blob is where its bytes are kept, whether they are yet or
     * not, and serves only what it was handed out for: upload-loc a PUT, download-loc a GET and
     * remove-loc a DELETE.
     */
    private Answer location(String kind, String name) throws JSONException {
        return new Answer(200, new JSONObject().put("URI", url() + "/blobdata/" + appKey + "/" + name + "?" + kind));
    }

    private Answer blob(String method, String name, byte[] body, String type, String kind) {
        String key = appKey + "/" + name;
        String serves = method.equals("PUT") ? "upload-loc" : method.equals("DELETE") ? "remove-loc" : "download-loc";
        if (!serves.equals(kind)) {
            return new Answer(403, error("a location for " + kind + " does not serve " + method));
        }
        if (method.equals("PUT")) {
            blobs.put(key, body);
            blobTypes.put(key, type);
            return new Answer(201, null);
        }
        if (!blobs.containsKey(key)) {
            return new Answer(404, error("no blob " + name));
        }
        if (method.equals("DELETE")) {
            blobs.remove(key);
            return new Answer(202, null);
        }
        return new Answer(200, blobs.get(key), blobTypes.get(key));
    }

    private static JSONObject query(HttpExchange exchange) throws JSONException {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String param : raw.split("&")) {
                String[] pair = param.split("=", 2);
                if (pair.length == 2 && pair[0].equals("query")) {
                    return new JSONObject(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
                }
            }
        }
        return new JSONObject();
    }

    private static List<JSONObject> matching(Map<String, JSONObject> store, JSONObject query) throws JSONException {
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject entity : store.values()) {
            if (matches(entity, query)) {
                found.add(entity);
            }
        }
        return found;
    }

    /** Each field of the query must hold: a value is compared for equality, {"$op": arg} by op. */
    private static boolean matches(JSONObject entity, JSONObject query) throws JSONException {
        for (Iterator<String> fields = query.keys(); fields.hasNext(); ) {
            String field = fields.next();
            Object value = entity.isNull(field) ? null : entity.get(field);
            Object condition = query.get(field);
            if (!(condition instanceof JSONObject)) {
                if (!same(value, condition)) {
                    return false;
                }
                continue;
            }
            JSONObject operators = (JSONObject) condition;
            for (Iterator<String> names = operators.keys(); names.hasNext(); ) {
                String operator = names.next();
                if (!holds(operator, value, operators.get(operator))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean holds(String operator, Object value, Object arg) throws JSONException {
        int order = compare(value, arg);
        boolean ordered = order != Integer.MIN_VALUE;
        switch (operator) {
            case "$gt": return ordered && order > 0;
            case "$gte": return ordered && order >= 0;
            case "$lt": return ordered && order < 0;
            case "$lte": return ordered && order <= 0;
            case "$ne": return !same(value, arg);
            case "$in": return containsAny((JSONArray) arg, value);
            case "$nin": return !containsAny((JSONArray) arg, value);
            case "$all":
                for (int i = 0; i < ((JSONArray) arg).length(); i++) {
                    if (!same(value, ((JSONArray) arg).get(i))) {
                        return false;
                    }
                }
                return value instanceof JSONArray;
            case "$exists": return (value != null) == Boolean.parseBoolean(String.valueOf(arg));
            case "$size": return value instanceof JSONArray && ((JSONArray) value).length() == ((Number) arg).intValue();
            default: throw new JSONException("operator " + operator + " not served");
        }
    }

    /** Integer.MIN_VALUE where the two cannot be ordered. */
    private static int compare(Object value, Object arg) {
        if (value instanceof Number && arg instanceof Number) {
            return Double.compare(((Number) value).doubleValue(), ((Number) arg).doubleValue());
        }
        if (value instanceof String && arg instanceof String) {
            return Integer.signum(((String) value).compareTo((String) arg));
        }
        return Integer.MIN_VALUE;
    }

    private static boolean containsAny(JSONArray args, Object value) throws JSONException {
        for (int i = 0; i < args.length(); i++) {
            if (same(value, args.get(i))) {
                return true;
            }
        }
        return false;
    }

    /** Equality of JSON values; a list holds a value when one of its elements equals it. */
    private static boolean same(Object value, Object arg) throws JSONException {
        if (value instanceof JSONArray && !(arg instanceof JSONArray)) {
            return containsAny((JSONArray) value, arg);
        }
        if (value instanceof Number && arg instanceof Number) {
            return ((Number) value).doubleValue() == ((Number) arg).doubleValue();
        }
        return value == null ? arg == null || arg == JSONObject.NULL : value.toString().equals(arg.toString());
    }

    /**
     * Groups the entities that match the condition by the key fields, then runs the reduce function
     * over each group's entities, starting from the initial values, and the finalize function, if
     * any, on the result.
     */
    private static JSONObject group(Map<String, JSONObject> store, JSONObject spec) throws JSONException {
        JSONObject key = spec.optJSONObject("key") == null ? new JSONObject() : spec.getJSONObject("key");
        Map<String, JSONArray> groups = new LinkedHashMap<String, JSONArray>();
        for (JSONObject entity : matching(store, spec.optJSONObject("condition") == null
                ? new JSONObject() : spec.getJSONObject("condition"))) {
            JSONObject keyValues = new JSONObject();
            for (Iterator<String> fields = key.keys(); fields.hasNext(); ) {
                String field = fields.next();
                keyValues.put(field, entity.opt(field));
            }
            if (!groups.containsKey(keyValues.toString())) {
                groups.put(keyValues.toString(), new JSONArray());
            }
            groups.get(keyValues.toString()).put(entity);
        }
        JSONArray results = new JSONArray();
        Context cx = Context.enter();
        try {
            cx.setOptimizationLevel(-1);
            cx.setLanguageVersion(Context.VERSION_ES6);
            Scriptable scope = cx.initStandardObjects();
            for (Map.Entry<String, JSONArray> group : groups.entrySet()) {
                String script = "(function() { var reduce = (" + spec.getString("reduce") + ");"
                        + " var fin = " + (spec.has("finalize") ? "(" + spec.getString("finalize") + ")" : "null") + ";"
                        + " var out = " + spec.optJSONObject("initial") + "; var docs = " + group.getValue() + ";"
                        + " for (var i = 0; i < docs.length; i++) { reduce(docs[i], out); }"
                        + " if (fin) { fin(out); } return JSON.stringify(out); })()";
                JSONObject out = new JSONObject(Context.toString(cx.evaluateString(scope, script, "group", 1, null)));
                JSONObject keyValues = new JSONObject(group.getKey());
                for (Iterator<String> fields = keyValues.keys(); fields.hasNext(); ) {
                    String field = fields.next();
                    out.put(field, keyValues.get(field));
                }
                results.put(out);
            }
        } finally {
            Context.exit();
        }
        return new JSONObject().put("results", results);
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
