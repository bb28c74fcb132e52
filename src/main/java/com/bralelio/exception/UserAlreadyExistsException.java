/*
 * Message-only BralelioException subtype with a fixed serialization version.
 */
package com.bralelio.exception;

public class UserAlreadyExistsException extends BralelioException {

	private static final long serialVersionUID = 1L;

	public UserAlreadyExistsException(String message) {
		super(message);
	}

}
