/*
 * Builds, through chained calls, one JSON object describing a grouping aggregation with key,
 * condition, initial, reduce and finalize entries, and renders it with toString. Count and Avg
 * preset the reduce and finalize functions; each setter replaces its entry, so a later call
 * overrides an earlier one.
 */
package com.bralelio.persistence.query;

import com.bralelio.util.JsonObjectWrapper;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupBy {
	
	public static class Count extends GroupBy {
		
		public Count(JSONObject condition, String... keyFields) {
			addInitVar("count", 0);
			reduceFunc("out.count++");
			condition(condition);
			key(keyFields);
		}
		
		public Count(SimpleQuery condition, String... keyFields) {
			this(condition.get(), keyFields);
		}
		
	}
	
	public static class Avg extends GroupBy {
		
		public Avg(JSONObject condition, String averageField, String resultField, String... keyFields) {
			addInitVar("count", 0).addInitVar("total", 0);
			reduceFunc("out.count++", String.format("out.total+= doc.%s", averageField));
			// Runs once per group after reduction; with documents valued 2 and 4 the group ends
			// with total 6, count 2 and result 3.
			finalizeFunc(String.format("out.%s = out.total / out.count", resultField));
			condition(condition);
			key(keyFields);
		}
		
	}
	
	JsonObjectWrapper json = new JsonObjectWrapper();
	
	public GroupBy() {
		// Starts with an empty condition so the output has that entry when no condition is given.
		condition(new JSONObject());
	}
	
	public GroupBy addInitVar(String name, int value) {
		// Merges into the existing initial object, so chained calls accumulate variables instead
		// of replacing them.
		JSONObject initial = json.optJSONObject("initial");
		if (initial == null) {
			initial = new JSONObject();
		}
		try {
			initial.put(name, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
		initial(initial);
		return this;
	}
	
	public GroupBy condition(JSONObject json) {
		this.json.put("condition", json);
		return this;
	}
	
	public GroupBy condition(SimpleQuery query) {
		condition(query.get());
		return this;
	}
	
	public GroupBy finalizeFunc(String... functionBody) {
		StringBuffer sb = new StringBuffer();
		sb.append("function(out) {");
		for (String body : functionBody) {
			// Each statement gets a trailing semicolon; finalizeFunc("a", "b") yields
			// "function(out) {a;b; }".
			sb.append(String.format("%s;", body));
		}
		sb.append(" }");
		this.json.put("finalize", sb.toString());
		
		return this;
	}
	
	private GroupBy initial(JSONObject json) {
		this.json.put("initial", json);
		return this;
	}
	
	public GroupBy key(String... key) {
		// Each key field is added with the value true, so key("city") groups by city.
		JsonObjectWrapper json = new JsonObjectWrapper();
		for (String k : key) {
			json.put(k, true);
		}
		this.json.put("key", json);
		return this;
	}
	
	public GroupBy reduceFunc(String... functionBody) {
		StringBuffer sb = new StringBuffer();
		sb.append("function(doc, out) {");
		for (String body : functionBody) {
			sb.append(String.format("%s;", body));
		}
		sb.append(" }");
		this.json.put("reduce", sb.toString());
		
		return this;
	}
	
	@Override
	public String toString() {
		return json.toString();
	}
	
}
