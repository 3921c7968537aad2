/*
 * Event object pairing a source with a packet and credentials in private fields.
 */
package app.messaging;

import java.util.EventObject;

public class MessageEvent extends EventObject
{
	private Packet message;
	private Credentials options;

	public MessageEvent(Object source, Packet message, Credentials options)
	{
		super(source);
		this.message = message;
		this.options = options;
	}
}
