/*
 * Callback receiving a caller-supplied state object with each event packet.
 */
package app.messaging;

public interface EventHandler
{
	void onEvent(Object state, Packet data);
};
