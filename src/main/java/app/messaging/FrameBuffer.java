/*
 * Wraps a non-null byte array together with length, limit and offset values that callers set
 * freely.
 */
package app.messaging;

public class FrameBuffer implements java.io.Serializable, java.lang.Cloneable {
	private byte[] data;
	private int length;
	private int limit;
	private int offset;

	public FrameBuffer(byte[] data) {
		super();
		// Fails with a NullPointerException at construction when the array is null.
		data.getClass();
		this.data = data;
	}

	public int getLength() {
		return length;
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	/**
	 * Gives the copy its own array, so writes to one buffer's bytes do not show in the other; it
	 * returns null if copying fails.
	 */
	public java.lang.Object clone() {
	    FrameBuffer result;
		try {
			result = ((FrameBuffer)(super.clone()));
			result.data = this.data.clone();
		}
		catch (java.lang.Exception e) {
			result = null;
		}
		return result;
	}

	public int getLimit() {
		return limit;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setLimit(int limit) {
		this.limit = limit;
	}
}
