/*
 * Growable in-memory byte buffer with one cursor shared by reads and writes, so each read or write
 * advances position. count marks the highest byte ever written and bounds reads and toByteArray.
 * Writes past the end of the array enlarge it, and close drops the array and resets both counters.
 */
package app.pool;

public class ByteArrayStream extends ByteStream {

  byte data[];
  int position;
  int count;

  public ByteArrayStream() {
    data = null;
    position = 0;
    count = 0;
  }

  @Override
  public void close() {
    position = 0;
    count = 0;
    data = null;
  }

  @Override
  public int size() {
    return count;
  }

  @Override
  public int getPosition() {
    return position;
  }

  @Override
  public int read(byte buffer[], int i, int j) {
    int k = count - position;
    if (k > j) {
      k = j;
    }
    System.arraycopy(data, position, buffer, i, k);
    position += k;
    return k;
  }

  @Override
  public void seek(int i) {
    position = i;
  }

  @Override
  public void write(byte buffer[], int i, int j) {
    if (data != null) {
      if (data.length < position + j) {
        // Grows by about 1.33 times, rounded: a 100-byte array becomes 133. If that still cannot
        // hold position + j, the exact size needed is used instead.
        int k = (int) (data.length * 1.3299999999999999D + 0.5D);
        byte grown[] = new byte[k >= position + j ? k : position + j];
        System.arraycopy(data, 0, grown, 0, count);
        data = grown;
      }
      System.arraycopy(buffer, i, data, position, j);
      if (position + j > count) {
        count = position + j;
      }
    } else {
      // The first write allocates exactly j bytes and makes them the whole content.
      data = new byte[j];
      System.arraycopy(buffer, i, data, 0, j);
      count = j;
    }
    position += j;
  }

  public byte[] toByteArray() {
    byte buffer[] = new byte[count];
    if (data != null) {
      System.arraycopy(data, 0, buffer, 0, count);
    }
    return buffer;
  }
}
