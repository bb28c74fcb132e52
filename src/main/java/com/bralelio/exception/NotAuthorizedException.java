/*
 * Message-only BralelioException subtype that adds no fields or behaviour.
 */
package com.bralelio.exception;

public class NotAuthorizedException extends BralelioException {
	public NotAuthorizedException(String message){
		super(message);
	}
}
