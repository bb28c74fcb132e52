/*
 * Base exception for the library; because it extends Throwable directly, catch (Exception) does
 * not catch it.
 */
package com.bralelio.exception;

public class BralelioException extends Throwable {
	public BralelioException(String message){
		super(message);
	}
}
