/*
 * Checked exception carrying only a message; TransServer uses it for non-200 HTTP replies.
 */
package com.renrolin.huitailangstory.control;

@SuppressWarnings("serial")
public class ServerException extends Exception{
	public ServerException(String err)
	{
		super(err);
	}
}
