/*
 * Converts between plain Java maps and lists and org.json trees in both directions, and builds an
 * EntityDict from a parsed object. toJson walks a map's top level, hands nested Map and List
 * values to the recursive toJsonObj/toJsonArr pair, and turns a Location into an array.
 * mapFromJsonObject and fromJsonArray recurse the other way, rebuilding HashMaps and ArrayLists.
 * An array under "_geoloc", at any object depth, comes back as a Location; under any other key it
 * comes back as a list.
 */
package com.bralelio.util;

import android.location.Location;

import com.bralelio.KCSClient;
import com.bralelio.persistence.EntityDict;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Each top-level key becomes a property holding the raw parsed value. Nested objects and
     * arrays therefore stay JSONObject and JSONArray, unlike in mapFromJsonObject.
     */
    public static EntityDict
    entityFromJSONObject(KCSClient client, JSONObject json, String collectionName) {
        EntityDict entity = new EntityDict(client, collectionName);
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                entity.putProperty(key, json.get(key));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }
        return entity;
    }

    private static JSONObject toJsonObj(Map<String, Object> map) throws JSONException {
        // Nested objects are built as JsonObjectWrapper, so a failing put here surfaces as
        // IllegalStateException even though this method declares JSONException.
        JSONObject jobj = new JsonObjectWrapper();
        for (String k : map.keySet()) {
            Object v = map.get(k);
            if (v instanceof Map) {
                v = toJsonObj((Map<String, Object>) v);
            } else if (v instanceof List) {
                v = toJsonArr((List<Object>) v);
            }
            jobj.put(k, v);
        }
        return jobj;
    }

    private static JSONArray toJsonArr(List<Object> list) throws JSONException {
        JSONArray jarr = new JSONArray();
        // List order is kept and nested containers convert recursively, so [1, {a: [2]}] becomes a
        // JSONArray holding 1 and an object whose a is a JSONArray.
        for (Object o : list) {
            if (o instanceof Map) {
                o = toJsonObj((Map<String, Object>) o);
            } else if (o instanceof List) {
                o = toJsonArr((List<Object>) o);
            }
            jarr.put(o);
        }
        return jarr;
    }

    /**
     * Converted values go into a copy, so the caller's map keeps its own values.
     */
    public static JSONObject toJson(Map<String, Object> map) throws JSONException {
        Map<String, Object> out = new HashMap<String, Object>(map);
        for (String k : map.keySet()) {
            Object v = map.get(k);
            if (v instanceof Map) {
                v = toJsonObj((Map<String, Object>) v);
            } else if (v instanceof List) {
                v = toJsonArr((List<Object>) v);
            } else if (v instanceof Location) {
                // locations are stored as [longitude, latitude]
                Location location = (Location) v;
                v = toJsonArr(Arrays.<Object>asList(location.getLongitude(), location.getLatitude()));
            }
            out.put(k, v);
        }
        // The result is a plain JSONObject, not a wrapper, so its own getters still throw the
        // checked JSONException.
        return new JSONObject(out);
    }

    private static List<Object> fromJsonArray(JSONArray jarr) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < jarr.length(); i++) {
            Object obj = jarr.get(i);
            // optJSONObject and optJSONArray return null unless the element has that type, which
            // tests the kind without exceptions. Scalars and JSONObject.NULL keep the value read
            // by get.
            if (jarr.optJSONObject(i) != null) {
                obj = mapFromJsonObject(jarr.optJSONObject(i));
            } else if (jarr.optJSONArray(i) != null) {
                obj = fromJsonArray(jarr.optJSONArray(i));
            }
            list.add(obj);
        }
        return list;
    }

    public static Map<String, Object> mapFromJsonObject(JSONObject jobj) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> it = jobj.keys();
        while (it.hasNext()) {
            String k = it.next();
            Object v = jobj.get(k);
            if (jobj.optJSONObject(k) != null) {
                v = mapFromJsonObject(jobj.optJSONObject(k));
            } else if (jobj.optJSONArray(k) != null) {
                // "_geoloc" holds a [longitude, latitude] pair
                if (k.equals("_geoloc")){
                    List<Object> tuple = fromJsonArray(jobj.optJSONArray(k));
                    Location location = new Location("bralelio");
                    // An empty array leaves the Location's coordinates at their defaults. Elements
                    // may be any Number, so an Integer 13 becomes 13.0.
                    if (tuple.size() > 0){
                        location.setLongitude(((Number)tuple.get(0)).doubleValue());
                        location.setLatitude(((Number)tuple.get(1)).doubleValue());
                    }
                    v = location;
                }else {
                    v = fromJsonArray(jobj.optJSONArray(k));
                }
            }
            map.put(k, v);
        }
        return map;
    }
}
