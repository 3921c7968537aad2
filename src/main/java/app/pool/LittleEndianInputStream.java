package app.pool;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LittleEndianInputStream extends FilterInputStream {

  public LittleEndianInputStream(InputStream in) {
    super(in);
  }

  public final int readInt() throws IOException {
    int i = 0;
    for (int j = 0; j < 4; j++) {
      int k = read();
      if (k == -1) {
        throw new EOFException();
      }
      i |= k << j * 8;
    }

    return i;
  }
}
