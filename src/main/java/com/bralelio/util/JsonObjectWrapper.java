/*
 * Subclasses org.json's JSONObject so that each overridden getter, put and accumulate rethrows the
 * library's checked JSONException as an unchecked IllegalStateException, keeping the original as
 * its cause. Code holding a JsonObjectWrapper reference can then read and write fields without a
 * try/catch around each call. A missing key or a rejected value surfaces as a runtime failure,
 * which a caller may catch once around a whole block of accesses.
 */
package com.bralelio.util;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This object helps avoid cluttering code with try{}catch() to access JSONObject fields when
 * a field's existence is a core assumption.  Instead, these "casted exceptions" are made clear by
 * surrounding this wrapping with try{} and catching the run-time casted exception.
 */
public class JsonObjectWrapper extends JSONObject {

    public JsonObjectWrapper() {
        super();
    }


    /**
     * Copies the source's top-level entries one key at a time through this class's own put. Nested
     * JSONObject and JSONArray values are added as they are, without being turned into wrappers.
     */
    public JsonObjectWrapper(JSONObject json) {
        super();
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                this.put(key, json.get(key));
            } catch (JSONException e) {
                // Keys come from the source's own iterator, so get finds each one. The catch is
                // still required because the source's get declares the checked JSONException.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Every getter below follows this pattern: a missing key, or a value the library cannot
     * convert to the requested type, raises IllegalStateException. Through a JSONObject-typed
     * reference the call still reaches this override at runtime, although the compiler will ask
     * the caller to handle JSONException.
     */
    @Override
    public Object get(String key) {
        try {
            return super.get(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean getBoolean(String key) {
        try {
            return super.getBoolean(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public double getDouble(String key) {
        try {
            return super.getDouble(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public int getInt(String key) {
        try {
            return super.getInt(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONArray getJSONArray(String key) {
        try {
            return super.getJSONArray(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject getJSONObject(String key) {
        try {
            return super.getJSONObject(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public long getLong(String key) {
        try {
            return super.getLong(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String getString(String key) {
        try {
            return super.getString(key);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The puts follow the same rule, for example when the double overload below is given NaN or an
     * infinite value. They return what the library returns, so calls can be chained.
     */
    @Override
    public JSONObject put(String key, boolean value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject put(String key, double value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject put(String key, int value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject put(String key, long value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public JSONObject put(String key, Object value) {
        try {
            return super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Accumulate collects the value together with any earlier value under the key. Failures are
     * reported unchecked, as with the puts.
     */
    @Override
    public JSONObject accumulate(String key, Object value) {
        try {
            return super.accumulate(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
