/*
 * Builds the JSON for a group request: grouping keys, a condition, the initial accumulator, and
 * the reduce and finalize functions as JavaScript text; toString returns that JSON. Each builder
 * method returns this, so calls chain. Avg and Count preset these parts for an average and a
 * count.
 */
package com.bralelio.persistence.query;

import com.bralelio.util.JsonObjectWrapper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 他の集合関数と同様に，Bralelioサービスのgroup（集計関数）のラッパー．
 * 
 */
public class JsonGroupBy {
  
  public static class Avg extends JsonGroupBy {
    /**
     * For fieldToSumUp "price" and whereToStoreAverage "avg", initial becomes
     * {"count":0,"total":0}, reduce becomes "function(doc, out) {out.count++;out.total+=
     * doc.price; }" and finalize becomes "function(out) {out.avg = out.total / out.count; }".
     */
    public Avg(JSONObject condition, String fieldToSumUp, String whereToStoreAverage, String... keys) {
      super();
      addInitVar("count", 0).addInitVar("total", 0);
      reduceFunc("out.count++", String.format("out.total+= doc.%s", fieldToSumUp));
      finalizeFunc(String.format("out.%s = out.total / out.count", whereToStoreAverage));
      condition(condition).key(keys);
    }
  }

  public static class Count extends JsonGroupBy {
    public Count(JSONObject condition, String... keys) {
      super();
      addInitVar("count", 0);
      reduceFunc("out.count++");
      condition(condition).key(keys);
    }
  }

  JsonObjectWrapper json = new JsonObjectWrapper();

  /**
   * Starts with an empty condition object, so the JSON always has one even if condition is never
   * called.
   */
  public JsonGroupBy() { condition(new JSONObject()); }
  
  /**
   * Reads the existing initial object and adds to it, so chained calls accumulate; repeating a key
   * overwrites its value.
   */
  public JsonGroupBy addInitVar(String key, int initialValue) {
    JSONObject init = json.optJSONObject("initial");
    if ( init == null ) {
      init = new JSONObject();
    }
    try {
      init.put(key, initialValue);
    } catch (JSONException e) {
      throw new RuntimeException(e);
    }
    initial(init);
    return this;
  }
  
  public JsonGroupBy condition(JSONObject condition) { json.put("condition", condition); return this; }
  public JsonGroupBy condition(SimpleQuery condition) { condition(condition.get()); return this; }

  /**
   * Each definition gets ";" appended inside one function body, and a second call replaces the
   * earlier finalize text.
   */
  public JsonGroupBy finalizeFunc(String... funcDefs) {
    StringBuffer sb = new StringBuffer();
    sb.append("function(out) {");
    for ( String def : funcDefs ) sb.append(String.format("%s;", def));
    sb.append(" }");
    json.put("finalize", sb.toString());
    return this;
  }

  private JsonGroupBy initial(JSONObject init) { json.put("initial", init); return this; }

  /**
   * For keys "a" and "b" this gives {"a":true,"b":true}; with no keys it gives {}. A later call
   * replaces the whole key object.
   */
  public JsonGroupBy key(String... keys) {
    JsonObjectWrapper keyList = new JsonObjectWrapper();
    for ( String k : keys ) keyList.put(k, true);
    json.put("key", keyList);
    return this;
  }

  public JsonGroupBy reduceFunc(String... funcDefs) {
    StringBuffer sb = new StringBuffer();
    sb.append("function(doc, out) {");
    for ( String def : funcDefs ) sb.append(String.format("%s;", def));
    sb.append(" }");
    json.put("reduce", sb.toString());
    return this;
  }

  @Override
  public String toString() { return json.toString(); }
}
