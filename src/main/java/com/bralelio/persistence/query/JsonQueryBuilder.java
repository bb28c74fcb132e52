/*
 * Builds a query object one field at a time. put selects the field that later calls apply to, is
 * stores a plain value, and every other call adds an operator entry under that field. The builder
 * keeps the current field and the object between calls, so put must come before is or any
 * operator. clear starts a new object but keeps the selected field.
 */
package com.bralelio.persistence.query;

import com.bralelio.util.JsonObjectWrapper;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the service's query text: {"field": value} for equality and {"field": {"$op": value}} for
 * the other operators; several operators on one field are kept together.
 */
public class JsonQueryBuilder {

    private JsonObjectWrapper query = new JsonObjectWrapper();
    /**
     * Set by put and read by every later call; it stays null until put is first called.
     */
    private String field;

    public JsonQueryBuilder put(String field) {
        this.field = field;
        return this;
    }

    public JsonQueryBuilder is(Object value) {
        // This replaces whatever the field held, including an operator object built earlier:
        // put("year").lessThan(1970).is(1965) leaves {"year":1965}.
        query.put(field, value);
        return this;
    }

    public JsonQueryBuilder greaterThan(Object value) {
        return operator("$gt", value);
    }

    public JsonQueryBuilder greaterThanEquals(Object value) {
        return operator("$gte", value);
    }

    public JsonQueryBuilder lessThan(Object value) {
        return operator("$lt", value);
    }

    public JsonQueryBuilder lessThanEquals(Object value) {
        return operator("$lte", value);
    }

    public JsonQueryBuilder notEquals(Object value) {
        return operator("$ne", value);
    }

    public JsonQueryBuilder in(Object value) {
        return operator("$in", array(value));
    }

    public JsonQueryBuilder notIn(Object value) {
        return operator("$nin", array(value));
    }

    public JsonQueryBuilder all(Object value) {
        return operator("$all", array(value));
    }

    public JsonQueryBuilder exists(Object value) {
        return operator("$exists", value);
    }

    public JsonQueryBuilder size(Object value) {
        return operator("$size", value);
    }

    public void clear() {
        query = new JsonObjectWrapper();
    }

    /**
     * Returns the live object, not a copy, so later calls on the builder still change it until
     * clear swaps in a new one.
     */
    public JSONObject get() {
        return query;
    }

    private JsonQueryBuilder operator(String operator, Object value) {
        // A second operator on the same field merges with the first:
        // put("f").lessThan(10).greaterThan(2) gives {"f":{"$lt":10,"$gt":2}}. A plain value set
        // earlier by is is not an operator object, so it is dropped for a new one.
        final Object existing = query.opt(field);
        final JsonObjectWrapper operators = existing instanceof JsonObjectWrapper
                ? (JsonObjectWrapper) existing : new JsonObjectWrapper();
        operators.put(operator, value);
        query.put(field, operators);
        return this;
    }

    /** The set operators take a list: a single value is a list of one. */
    private static JSONArray array(Object value) {
        // A Collection becomes an array of its items, and any other value becomes an array of one:
        // in(5) gives [5], and in of a list of 1 and 2 gives [1,2].
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value);
        }
        return new JSONArray().put(value);
    }
}
