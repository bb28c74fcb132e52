/*
 * Wraps one ContentBody as a multipart entity with a single part named "data".
 */
package com.bralelio.net;

import java.io.UnsupportedEncodingException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;

public class Multipart implements Content {
	private final ContentBody data;

	public Multipart(final ContentBody data){
		// Null data is rejected here, so the later calls can use it without checking.
		StringUtils.throwIfNull("multipart data", data);
		this.data = data;
	}

	@Override
	public String getContentType() {
		return data.getMimeType();
	}

	@Override
	public HttpEntity getEntityData() throws UnsupportedEncodingException {
		// A new entity is built on each call, in browser-compatible mode.
		MultipartEntity multipartEntity = new MultipartEntity(
				HttpMultipartMode.BROWSER_COMPATIBLE);
		multipartEntity.addPart("data", data);

		return multipartEntity;
	}

}
