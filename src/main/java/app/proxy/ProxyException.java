/*
 * Messenger exception subtype constructed from a plain error message string.
 */
package app.proxy;

import app.messaging.MessengerException;

public class ProxyException extends MessengerException
{
	public ProxyException(String errorMessage)
	{
		super(errorMessage);
	}
}
