/*
 * Message-only BralelioException subtype that adds no fields or behaviour.
 */
package com.bralelio.exception;

public class MappingException extends BralelioException {

	public MappingException(String message) {
		super(message);
	}

}
