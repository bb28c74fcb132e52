/*
 * Response subtype that RequestBuilder uses for bodies that are neither text nor JSON.
 */
package com.bralelio.net;

import org.apache.http.HttpResponse;

public class DefaultResponse extends Response {
	protected DefaultResponse(HttpResponse httpResponse){
		super(httpResponse);
	}
}
