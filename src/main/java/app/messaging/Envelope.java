/*
 * Holds one message being processed: its routing and status data, callbacks, optional credentials
 * and an inner Packet. writeTo and readFrom use one fixed layout. This is a header of a double, a
 * long, an int, a 32-byte label, 32 bytes of credentials, two ints, a byte, a short and a byte,
 * followed by the packet body. Two envelopes are equal when their number and creation identity
 * match.
 */
package app.messaging;

import app.pool.ByteStream;
import app.pool.Latch;
import app.pool.OleDate;

/**
 * Represents a message being processed.
 */
public class Envelope implements java.io.Serializable, java.lang.Cloneable {
	private boolean urgent;
	private String tag;
	private MessageListener callback;
	private String label;
	private byte[] data;
	private byte priority = 5;
	private boolean acknowledged;
	private Packet packet;
	private long deadline;
	private int timeout;
	private long timestamp;
	private Channel channel;
	private boolean encrypted;
	private int errorCode;
	private long number;
	private MessageCallback handler;
	private Credentials credentials;
	private Object context;
	private long sessionSerial;
	private int retryCount;
	private byte kind = 9;
	private String token;
	private byte mode;
	private EventHandler listener;
	private int dataLength;
	private Latch replySignal;
	private Object attachment;
	private String statusText;
	private String group;
	private String host;
	private OleDate identity;
	private int reserved;
	private int windowSize;
	private int bufferSize;

	public Envelope() {
		super();
		// The identity is fixed at construction, unless readFrom replaces it, and is part of
		// equals.
		identity = new OleDate();
		group = "";
		host = "";
	}

	public byte getMode() {
		return mode;
	}

	public Channel getChannel() {
		return channel;
	}

	public Object getContext() {
		return context;
	}

	public boolean isUrgent() {
		return urgent;
	}

	/**
	 * Returns 2 if reading the header fails, otherwise the result of the packet's own readFrom (0
	 * when read, 1 when the payload size is rejected or unreadable). A packet must already be set,
	 * because its header fields are written into it.
	 */
	public int readFrom(ByteStream stream, int maxSize) {
		try {
			identity.setOleDate(stream.readDouble());
			setNumber(stream.readLong());
			// Any nonzero value reads as urgent; writeTo emits -1 for true.
			setUrgent((!((stream.readInt() == 0))));
			byte[] labelData;
			labelData = new byte[32];
			stream.read(labelData, 0, 32);
			int pos;
			// A label filling all 32 bytes has no terminator, so the loop stops at the bound.
			for (pos = 0; ((pos < 32) && !((labelData[pos] == 0))); pos++) {
			}
			;
			this.label = new String(labelData, 0, pos);
			setCredentials(new Credentials(null, null));
			getCredentials().readFrom(stream);
			setErrorCode(stream.readInt());
			// The priority travels as an int and is cut back to a byte here.
			setPriority(((byte) (stream.readInt())));
			getPacket().setPriority(stream.readByte());
			getPacket().setVersion(stream.readShort());
			getPacket().setKind(stream.readByte());
		} catch (java.io.IOException e) {
			return 2;
		}
		return getPacket().readFrom(stream, maxSize);
	}

	public void setDeadline(long deadline) {
		this.deadline = deadline;
	}

	public void setSessionSerial(long sessionSerial) {
		this.sessionSerial = sessionSerial;
	}

	public void setCredentials(Credentials credentials) {
		this.credentials = credentials;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setDataLength(int dataLength) {
		this.dataLength = dataLength;
	}

	public void setData(byte[] data) {
		this.data = data;
	}

	public void setCallback(MessageListener callback) {
		this.callback = callback;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	/**
	 * Stores a copy with a new sequence number, so the caller's packet is not shared and the copy
	 * does not repeat its sequence.
	 */
	public void setPacket(Packet packet) {
		this.packet = (Packet) packet.clone();
		this.packet.refreshSequence();
	}

	public void refreshPacketSequence() {
		this.packet.refreshSequence();
	}

	public void setHandler(MessageCallback handler) {
		this.handler = handler;
	}

	public void setKind(byte kind) {
		this.kind = kind;
	}

	public void setNumber(long number) {
		this.number = number;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public void setReplySignal(Latch replySignal) {
		this.replySignal = replySignal;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setStatusText(String statusText) {
		this.statusText = statusText;
	}

	public void setUrgent(boolean urgent) {
		this.urgent = urgent;
	}

	public void setAcknowledged(boolean acknowledged) {
		this.acknowledged = acknowledged;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public long getDeadline() {
		return deadline;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public int getWindowSize() {
		return windowSize;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public long getSessionSerial() {
		return sessionSerial;
	}

	public void setListener(EventHandler listener) {
		this.listener = listener;
	}

	public Credentials getCredentials() {
		return credentials;
	}

	public void setAttachment(Object attachment) {
		this.attachment = attachment;
	}

	public String getToken() {
		return token;
	}

	public void setMode(byte mode) {
		this.mode = mode;
	}

	/**
	 * Needs the same number and identity, so two envelopes built separately with the same number
	 * still differ when created at different times.
	 */
	public boolean equals(Object obj) {
		return ((((obj instanceof Envelope)) && (this.number == ((Envelope) obj)
				.getNumber())) && this.identity.equals(((Envelope) obj)
				.getIdentity()));
	}

	public String getLabel() {
		return label;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public byte[] getData() {
		return data;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public int getRetryCount() {
		return retryCount;
	}

	public void setContext(Object context) {
		this.context = context;
	}

	public MessageListener getCallback() {
		return callback;
	}

	/**
	 * Must stay in step with readFrom: field order and widths here are exactly what readFrom
	 * consumes.
	 */
	public void writeTo(ByteStream stream) throws java.io.IOException {
		stream.writeDouble(identity.getOleDate());
		stream.writeLong(getNumber());
		stream.writeInt((isUrgent() ? -1 : 0));
		byte[] buf;
		buf = new byte[32];
		if (!((this.label == null))) {
			byte[] addrLabel;
			addrLabel = this.label.getBytes();
			int i;
			// Labels longer than 32 bytes are truncated.
			for (i = 0; ((i < addrLabel.length) && !((i > 31))); i++) {
				buf[i] = addrLabel[i];
			}
			;
		}
		stream.write(buf, 0, 32);
		if (!((this.credentials == null))) {
			this.credentials.writeTo(stream);
		} else {
			app.messaging.Credentials.writePadding(stream);
		}
		stream.writeInt(getErrorCode());
		stream.writeInt(getPriority());
		if (!((this.packet == null))) {
			stream.writeByte(this.packet.getPriority());
			stream.writeShort(this.packet.getVersion());
			stream.writeByte(this.packet.getKind());
		} else {
			stream.writeByte(((byte) 0));
			stream.writeShort(((short) 0));
			stream.writeByte(((byte) 0));
		}
		// Without a packet, 32 zero bytes stand for the body. Packet.readFrom reads these as
		// sequence, five ints and a zero size (8 + 20 + 4 bytes), giving an empty payload.
		if (((this.packet == null))) {
			app.messaging.Packet.writeReserved(stream);
		} else {
			this.packet.writeTo(stream);
		}
	}

	public boolean isEncrypted() {
		return encrypted;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public Packet getPacket() {
		return packet;
	}

	public MessageCallback getHandler() {
		return handler;
	}

	public byte getKind() {
		return kind;
	}

	public long getNumber() {
		return number;
	}

	public String getGroup() {
		return group;
	}

	public Latch getReplySignal() {
		return replySignal;
	}

	public String getHost() {
		return host;
	}

	public String getStatusText() {
		return statusText;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public boolean isAcknowledged() {
		return acknowledged;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public byte getPriority() {
		return priority;
	}

	public int getTimeout() {
		return timeout;
	}

	public EventHandler getListener() {
		return listener;
	}

	/**
	 * Returns a copy, so callers cannot change this envelope's identity.
	 */
	public OleDate getIdentity() {
		return ((OleDate) identity.clone());
	}
}
