/*
 * Holds a message's inner data: ids, command, result, a data type of 0 or 1 when set through
 * setDataType, and an optional byte payload. Every new packet takes a sequence from a shared
 * static counter. writeTo and readFrom use one layout: a long, five ints, a size and the payload
 * bytes. readFrom caps the payload length at the caller's maxSize.
 */
package app.messaging;

import app.pool.ByteStream;
import app.pool.ErrorLog;

/**
 * Inner container for message data.
 */
public class Packet implements java.io.Serializable, java.lang.Cloneable {
	/**
	 * Shared by all packets; both the constructor and refreshSequence draw from it, starting at 1.
	 */
	private static int idCounter = 1;
	private short version;
	private long sequence;
	private byte kind;
	private byte priority;
	private int result;
	private byte dataType;
	private int sourceId;
	private byte[] payload;
	private int targetId;
	private int command;

    public static int nextId() {
        return app.messaging.Packet.idCounter++;
    }

	/**
	 * Writes 32 zero bytes, the same length as a body with an empty payload (8 + 6 × 4 bytes).
	 */
	public static void writeReserved(ByteStream stream) throws java.io.IOException {
		stream.write(new byte[32], 0, 32);
	}

    public Packet() {
        super();
        this.sequence = nextId();
    }

	/**
	 * Copies every field, but the target receives this packet's payload array itself, not a copy.
	 */
	public void copyTo(Packet dst) {
		dst.setSequence(getSequence());
		dst.setCommand(getCommand());
		dst.setPriority(getPriority());
		dst.setVersion(getVersion());
		dst.setKind(getKind());
		dst.setResult(getResult());
		dst.setSourceId(sourceId);
		dst.setTargetId(targetId);
		dst.setDataType(getDataType());
		dst.setPayload(getPayload());
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPayloadLength() {
		if (getPayload() == null) {
			return 0;
		}
		return getPayload().length;
	}

	/**
	 * Copies the payload array so the clone is independent, but keeps the same sequence;
	 * Envelope.setPacket gives its copy a new one.
	 */
	public java.lang.Object clone() {
	    Packet result;
		try {
			result = ((Packet)(super.clone()));
			if (!((getPayload() == null))) {
				result.setPayload(new byte[getPayload().length]);
				System.arraycopy(getPayload(), 0, result.getPayload(), 0, getPayload().length);
			}
		}
		catch (java.lang.Exception e) {
			result = null;
		}
		return result;
	}

	public byte getDataType() {
		return dataType;
	}

	public int getCommand() {
		return command;
	}

	public long getSequence() {
		return sequence;
	}

	public byte getKind() {
		return kind;
	}

	public int getResult() {
		return result;
	}

	public byte getPriority() {
		return priority;
	}

	public short getVersion() {
		return version;
	}

	/**
	 * Returns 2 if the header cannot be read. A size of 0 clears the payload and returns 0. A size
	 * from 1 to maxSize reads that many bytes and returns 0. A negative or oversized size, or a
	 * failed payload read, returns 1. For example, with maxSize 1024, a size of 2048 returns 1 and
	 * keeps the old payload.
	 */
	public int readFrom(ByteStream stream, int maxSize) {
	    int size;
		try {
			setSequence(stream.readLong());
			setCommand(stream.readInt());
			setResult(stream.readInt());
			setSourceId(stream.readInt());
			setTargetId(stream.readInt());
			// Assigned directly, so the 0/1 check in setDataType does not apply here.
			this.dataType = ((byte)(stream.readInt()));
			size = stream.readInt();
		}
		catch (java.io.IOException e) {
			return 2;
		}
		try {
			if (size == 0) {
				setPayload(null);
				return 0;
			}
			if (!((size > maxSize) || (size < 0))) {
				setPayload(new byte[size]);
				// A short read is only logged; the unread tail of the array stays zero and the
				// call still reports success.
				if (stream.read(getPayload(), 0, size) < size) {
					ErrorLog.log("Message's data wasn't read.");
				}
				return 0;
			}
		}
		catch (java.io.IOException e) {
		}
		return 1;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	/**
	 * Only 0 and 1 are accepted; any other value throws.
	 */
	public void setDataType(byte dataType) {
		if ((!((dataType == 0)) && !((dataType == 1)))) {
			throw new UnknownDataTypeException();
		}
		this.dataType = dataType;
	}

	public void setCommand(int command) {
		this.command = command;
	}

	public void setSequence(long sequence) {
		this.sequence = sequence;
	}

	public int getSourceId() {
		return sourceId;
	}

	public int getTargetId() {
		return targetId;
	}

	public void setSourceId(int sourceId) {
		this.sourceId = sourceId;
	}

	public void setTargetId(int targetId) {
		this.targetId = targetId;
	}

	public void setKind(byte kind) {
		this.kind = kind;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public void setPriority(byte priority) {
		this.priority = priority;
	}

	public void setVersion(short version) {
		this.version = version;
	}

	/**
	 * Gives the packet a fresh number from the shared counter.
	 */
	public void refreshSequence() {
		setSequence(nextId());
	}

	/**
	 * Writes a null payload as size 0, which readFrom turns back into a null payload.
	 */
	public void writeTo(ByteStream stream) throws java.io.IOException {
		stream.writeLong(getSequence());
		stream.writeInt(getCommand());
		stream.writeInt(getResult());
		stream.writeInt(sourceId);
		stream.writeInt(targetId);
		stream.writeInt(getDataType());
		if (getPayload() == null) {
			stream.writeInt(0);
		}
		else {
			stream.writeInt(getPayload().length);
			stream.write(getPayload(), 0, getPayload().length);
		}
	}
}
