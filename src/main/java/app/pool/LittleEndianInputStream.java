package app.pool;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream filter that adds readInt for four-byte little-endian integers, throwing
 * EOFException if the stream ends first.
 */
public class LittleEndianInputStream extends FilterInputStream {

  public LittleEndianInputStream(InputStream in) {
    super(in);
  }

  public final int readInt() throws IOException {
    int value = 0;
    for (int index = 0; index < 4; index++) {
      int b = read();
      if (b == -1) {
        throw new EOFException();
      }
      // The first byte is least significant: 0x10 0x00 0x00 0x00 gives 16.
      value |= b << index * 8;
    }

    return value;
  }
}
