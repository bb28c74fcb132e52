/*
 * Reads a response body as UTF-8 and turns it into a JSON value, a number or raw text; an empty or
 * absent body gives null.
 */
package com.bralelio.net;

import com.bralelio.exception.BralelioException;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Parses the body as JSON or text.
 */
public class ScalarResponse extends Response {
	public ScalarResponse(HttpResponse httpResponse){
		super(httpResponse);
	}

	/**
	 * These typed getters only cast getObject's result, so a body of another JSON type throws
	 * ClassCastException.
	 */
	public Integer getInteger() throws BralelioException{
		return (Integer) getObject();
	}

	public JSONArray getJsonArray() throws BralelioException{
		return (JSONArray) getObject();
	}

	public JSONObject getJsonObject() throws BralelioException{
		return (JSONObject) getObject();
	}
	
	public Object getObject() throws BralelioException {
		final String jsonData = readStringData();
		
		if(jsonData == null){
			return null;
		}
		try {
			// Other bodies go through the tokener, e.g. "42" gives Integer 42 and "[1]" gives a
			// JSONArray.
			if (jsonData.startsWith("{"))
				return new JSONObject(jsonData);

			JSONTokener jsonTokener = new JSONTokener(jsonData);
			return jsonTokener.nextValue();
		} catch (JSONException e) {
			throw RequestBuilder.requestFailed("bad json response", e);
		}
	}

	public String getText() throws BralelioException {
		// This calls the base class reader, not the override below.
		return super.readStringData();
	}

	@Override
	protected String readStringData() throws BralelioException
	{	
		if(httpResponse.getEntity() == null){
			return null;
		}
		
		try {
			// the whole body, read to its end, which releases the connection
			final String body = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			// An empty body maps to null, so getObject returns null instead of failing to parse.
			return body.length() == 0 ? null : body;
		} catch (Exception e) {
			// Any read failure is rethrown as a BralelioException carrying the cause's class name
			// and message.
			throw RequestBuilder.requestFailed("io exception", e);
			
		}
	}
}
