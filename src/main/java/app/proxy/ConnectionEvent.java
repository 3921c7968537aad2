/*
 * Event naming the pool that raised it, the connection involved and a type byte; acquire passes 0,
 * release passes 1.
 */
package app.proxy;

import java.util.EventObject;

public class ConnectionEvent extends EventObject
{
	private ConnectionPool source;	
	private SocketConnection connection;
	private byte type;
	
	public ConnectionEvent(ConnectionPool source, SocketConnection connection, byte type)
	{
		super(source);
		this.source = source;
		this.connection = connection;
		this.type = type;
	}
}
