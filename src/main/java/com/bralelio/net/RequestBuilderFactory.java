/*
 * Makes RequestBuilders; each call also replaces the client that RequestBuilder stores statically.
 */
package com.bralelio.net;

import com.bralelio.KCSClient;

public class RequestBuilderFactory {

	public RequestBuilder create(RequestBuilder.Method method, KCSClient knvy, String url) {
		return new RequestBuilder(method, knvy, url);
	}
}
