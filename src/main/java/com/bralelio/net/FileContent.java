/*
 * Adapts a FileBody to Content: the content type is the file's MIME type, and each getEntityData
 * call wraps the file's input stream in a new entity sized by its content length.
 */
package com.bralelio.net;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.mime.content.FileBody;

public class FileContent implements Content{
	
	private final FileBody file;
	
	public FileContent(final FileBody file){
		this.file = file;
	}

	@Override
	public String getContentType() {
		return file.getMimeType();
	}

	@Override
	public HttpEntity getEntityData() throws IOException {
		return new InputStreamEntity(file.getInputStream(), file.getContentLength());
	}
	
}
