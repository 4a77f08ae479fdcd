/*
 * Unchecked exception that keeps an unexpected server response code for callers to read back.
 */
package com.zenlabex.neoface.watch;

public class ResponseCodeException extends RuntimeException
{
	private int code;

	public ResponseCodeException(int code)
	{
		super("Unexpected server response: " + code);
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

}
