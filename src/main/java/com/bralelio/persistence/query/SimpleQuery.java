/*
 * Collects field conditions in a JsonQueryBuilder. get and toString expose the result as JSON, and
 * getParams wraps it as the "query" parameter. clear empties it so the same instance can be
 * reused.
 */
package com.bralelio.persistence.query;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;

/**
 * フィールドと演算子から条件を組み立てる内部クエリ表現．
 * 
 */
public final class SimpleQuery implements Query {

  private final JsonQueryBuilder json = new JsonQueryBuilder();
  
  /**
   * Translates the operator string to a FilterOperator, and each operator maps to exactly one
   * builder call. EQUAL and IS both produce the same "is" condition, and any other operator throws
   * a RuntimeException.
   */
  public void addCriteria(String field, String op, Object value) {
    FilterOperator operator = FilterOperator.translate(op);
   
    if ( FilterOperator.EQUAL.equals(operator) ) {
      json.put(field).is(value);
    } else if ( FilterOperator.GREATER_THAN.equals(operator) ) {
      json.put(field).greaterThan(value);
    } else if ( FilterOperator.GREATER_THAN_OR_EQUAL.equals(operator) ) {
      json.put(field).greaterThanEquals(value);
    } else if ( FilterOperator.LESS_THAN.equals(operator) ) {
      json.put(field).lessThan(value);
    } else if ( FilterOperator.LESS_THAN_OR_EQUAL.equals(operator) ) {
      json.put(field).lessThanEquals(value);
    } else if ( FilterOperator.NOT_EQUAL.equals(operator) ) {
      json.put(field).notEquals(value);
    } else if ( FilterOperator.IS.equals(operator) ) {
      json.put(field).is(value);
    } else if ( FilterOperator.IN.equals(operator) ) {
      json.put(field).in(value);
    } else if ( FilterOperator.NOT_IN.equals(operator) ) {
      json.put(field).notIn(value);
    } else if ( FilterOperator.ALL.equals(operator) ) {
      json.put(field).all(value);
    } else if ( FilterOperator.EXISTS.equals(operator) ) {
      json.put(field).exists(value);
    } else if ( FilterOperator.SIZE.equals(operator) ) {
      json.put(field).size(value);
    } else {
      throw new RuntimeException("operator not supported");
    }
    
  }
  
  public void clear() { json.clear(); }

  public JSONObject get() { return json.get(); }

  /** The criteria as the service's "query" parameter. */
  public Map<String, String> getParams() { return Collections.singletonMap("query", toString()); }
  
  /**
   * The JSON text of the accumulated criteria, which getParams passes on as the value of the query
   * parameter.
   */
  @Override
  public String toString() { return get().toString(); }
}
