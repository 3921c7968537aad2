package app.pool;

import java.io.EOFException;
import java.io.IOException;

/**
 * Abstract byte stream: subclasses supply raw read, write, seek, size and position, and this class
 * builds fixed-width little-endian reads and writes of bytes, shorts, ints, longs and doubles on
 * top of them. Each typed read asks for its full width in a single read call and throws
 * EOFException if that call returns fewer bytes, so it relies on the subclass returning every byte
 * it has. Each typed write builds a small array and passes it to one write call.
 */
public abstract class ByteStream {

  // Mask for each byte position of a little-endian long
  private static long byteMasks[] = {
    255L, 65280L, 0xff0000L, 0xff000000L, 0xff00000000L, 0xff0000000000L, 0xff000000000000L, 0xff00000000000000L
  };

  public ByteStream() {
  }

  public abstract void close();

  public abstract int size();

  public abstract int getPosition();

  public abstract int read(byte[] buffer, int offset, int length) throws IOException;

  public byte readByte() throws IOException {
    byte buffer[] = new byte[1];
    if (read(buffer, 0, 1) < 1) {
      throw new EOFException();
    } else {
      return buffer[0];
    }
  }

  public byte[] readBytes(int length) throws IOException {
    byte buffer[] = new byte[length];
    if (read(buffer, 0, length) < length) {
      throw new EOFException();
    } else {
      return buffer;
    }
  }

  public double readDouble() throws IOException {
    return Double.longBitsToDouble(readLong());
  }

  public int readInt() throws IOException {
    byte buffer[] = new byte[4];
    if (read(buffer, 0, 4) < 4) {
      throw new EOFException();
    } else {
      // Byte 0 is least significant: bytes 01 02 00 00 give 0x0201 = 513.
      return buffer[0] & 0xff | (buffer[1] & 0xff) << 8 | (buffer[2] & 0xff) << 16 | (buffer[3] & 0xff) << 24;
    }
  }

  public long readLong() throws IOException {
    byte buffer[] = new byte[8];
    if (read(buffer, 0, 8) < 8) {
      throw new EOFException();
    }
    long value = 0L;
    for (int i = 0; i < 8; i++) {
      // The cast to long sign-extends a negative byte, so the mask keeps only its eight bits at
      // position i. Without it, a byte such as 0xFF would set every higher bit of value.
      value |= (long) buffer[i] << 8 * i & byteMasks[i];
    }

    return value;
  }

  public short readShort() throws IOException {
    byte buffer[] = new byte[2];
    if (read(buffer, 0, 2) < 2) {
      throw new EOFException();
    } else {
      // Same order as readInt: bytes FF 7F give 0x7FFF = 32767.
      return (short) ((buffer[0] & 0xff) | (buffer[1] & 0xff) << 8);
    }
  }

  public abstract void seek(int position);

  public void writeByte(byte value) throws IOException {
    byte buffer[] = new byte[1];
    buffer[0] = value;
    write(buffer, 0, 1);
  }

  public void writeInt(int value) throws IOException {
    byte buffer[] = new byte[4];
    buffer[0] = (byte) (value & 0xff);
    buffer[1] = (byte) (value >>> 8 & 0xff);
    buffer[2] = (byte) (value >>> 16 & 0xff);
    buffer[3] = (byte) (value >>> 24 & 0xff);
    write(buffer, 0, 4);
  }

  public void writeShort(short value) throws IOException {
    byte buffer [] = new byte[2];
    buffer[0] = (byte) (value & 0xff);
    buffer[1] = (byte) (value >>> 8 & 0xff);
    write(buffer, 0, 2);
  }

  public void writeBytes(byte[] buffer) throws IOException {
    write(buffer, 0, buffer.length);
  }

  public abstract void write(byte[] buffer, int offset, int length) throws IOException;

  public void writeDouble(double d) throws IOException {
    // Stores the raw IEEE 754 bit pattern as a little-endian long, which readDouble turns back
    // into the same double.
    writeLong(Double.doubleToLongBits(d));
  }

  public void writeLong(long value) throws IOException {
    byte buffer[] = new byte[8];
    for (int i = 0; i < 8; i++) {
      // The unsigned shift moves byte i down to the lowest position, so buffer[0] receives the
      // least significant byte.
      buffer[i] = (byte) (value >>> 8 * i & 255L);
    }

    write(buffer, 0, 8);
  }
}
