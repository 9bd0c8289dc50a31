package com.lantero.abacus.utilities;

/**
 * A web service call failed: the server could not be reached or answered with an error status.
 */
public class WSException extends Exception
{
	public WSException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
