/*
 * Push-back byte buffer: unread places bytes in front of whatever is still pending, and read
 * drains from the front. Bytes from later unread calls therefore come out first, each call's bytes
 * in their own order. head and size mark the live region inside buffer.
 */
package app.pool;

public class ByteQueue {

  private byte buffer[];
  private int head;
  private int size;

  public ByteQueue() {
    buffer = null;
    head = 0;
    size = 0;
  }

  public int read(byte[] bytes, int i, int j) {
    if (j == 0 || size == 0) {
      return 0;
    }
    int k = Math.min(j, size);
    System.arraycopy(buffer, head, bytes, i, k);
    head += k;
    size -= k;
    if (size == 0) {
      head = 0;
      // Once the queue is empty, an array larger than 8192 bytes is dropped so one large push-back
      // does not stay allocated.
      if (buffer.length > 8192) {
        buffer = null;
      }
    }
    return k;
  }

  public int available() {
    return size;
  }

  public void unread(byte[] bytes, int i, int j) {
    if (j == 0) {
      return;
    }
    if (buffer == null) {
      buffer = new byte[j];
      size = j;
      System.arraycopy(bytes, i, buffer, 0, j);
    } else if (head >= j) {
      System.arraycopy(bytes, i, buffer, head - j, j);
      head -= j;
    } else {
      int k = size + j;
      byte merged[] = new byte[k];
      System.arraycopy(bytes, i, merged, 0, j);
      System.arraycopy(buffer, head, merged, j, size);
      head = 0;
      size = k;
      buffer = merged;
    }
  }
}
