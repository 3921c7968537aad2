/*
 * Callback that receives a packet along with its source and error code.
 */
package app.messaging;

public interface MessageListener {
	public void onPacket(Object source, Packet packet, int errorCode);
}
