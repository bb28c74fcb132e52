/*
 * Holds a request body string sent as JSON: the content type is always APPLICATION_JSON, and the
 * entity encodes the text as UTF-8.
 */
package com.bralelio.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.StringEntity;

public class HttpString implements Content{
	private final String requestData;
	
	public HttpString(final String requestData){
		// Null or empty text is rejected here, at construction.
		StringUtils.throwIfEmptyOrNull("request data on post", requestData);
		this.requestData = requestData;
	}

	@Override
	public String getContentType() {
		return RequestBuilder.APPLICATION_JSON;
	}

	@Override
	public HttpEntity getEntityData() throws UnsupportedEncodingException {
		return new StringEntity(requestData, "UTF-8");
	}
	
}
