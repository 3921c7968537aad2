/*
 * Reply callback taking the caller's state object and the reply packet.
 */
package app.messaging;

public interface MessageCallback
{
	void onReply(Object state, Packet data);
};
