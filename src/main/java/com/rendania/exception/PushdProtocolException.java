/*
 * Checked exception carrying the reason a received frame could not be parsed.
 */
package com.rendania.exception;

public class PushdProtocolException extends Exception{

	public PushdProtocolException(String message) {
		super(message);
	}

}
