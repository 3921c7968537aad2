/*
 * Checks the pool package's building blocks through their public calls: in-memory and file-backed
 * streams and where they stop reading, the OLE date conversions and equality, a thread pool with a
 * thread cap, and a pool of latches. Each test builds its own objects, so no state passes from one
 * test to the next.
 */
package app.pool;

import static org.junit.Assert.*;

import java.io.EOFException;
import java.io.File;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class PoolTest {

  @Test
  public void streamsReadOnlyWhatWasWritten() throws Exception {
    ByteArrayStream s = new ByteArrayStream();
    // A new stream holds no bytes at all.
    assertEquals(0, s.toByteArray().length);
    s.write(new byte[10], 0, 10);
    s.write(new byte[1], 0, 1);
    // Rewinds before reading. The read asks for 16 bytes but gets only the 11 that were written,
    // so one more readByte must throw EOFException.
    s.seek(0);
    assertEquals(11, s.read(new byte[16], 0, 16));
    try {
      s.readByte();
      fail();
    } catch (EOFException e) {
    }

    // An empty queue returns 0 bytes read rather than throwing.
    assertEquals(0, new ByteQueue().read(new byte[4], 0, 4));

    File f = File.createTempFile("pool", ".bin");
    FileBackedStream file = new FileBackedStream(f);
    try {
      file.writeByte((byte) 9);
      file.seek(0);
      assertEquals(9, file.readByte());
      // This read goes past the single written byte. Reaching fail() means no EOFException was
      // thrown.
      file.readByte();
      fail();
    } catch (EOFException e) {
    } finally {
      file.close();
    }
  }

  @Test
  public void oleDatesCountDaysFrom1899December30() {
    // Millis 0 maps to 25569.0 days, so 25570.0 is one day later, which is 86,400,000 ms.
    assertEquals(25569.0, OleDate.millisToOleDate(0L), 0.0);
    assertEquals(86400000L, OleDate.oleDateToMillis(25570.0));
    OleDate a = new OleDate(), b = new OleDate();
    // Both objects are set to the same value, so the HashSet finds b only if equals and hashCode
    // agree on that value.
    b.setOleDate(a.getOleDate());
    a.setOleDate(a.getOleDate());
    HashSet<OleDate> set = new HashSet<OleDate>();
    set.add(a);
    assertTrue(set.contains(b));
  }

  @Test
  public void poolWithAThreadLimitRunsItsTasks() throws Exception {
    ThreadPool pool = new ThreadPool();
    pool.setMaxThreads(2);
    // Three tasks run under a cap of two threads. The latch reaches zero only if the third task
    // also runs.
    final CountDownLatch done = new CountDownLatch(3);
    for (int i = 0; i < 3; i++) {
      pool.addTask(new PoolTask() {
        public void execute() {
          done.countDown();
        }
      });
    }
    assertTrue(done.await(5, TimeUnit.SECONDS));
    pool.shutdown();
  }

  @Test
  public void aSignaledLatchGoesToOneCallerOnly() throws Exception {
    Latch signaled = new Latch();
    signaled.signal();
    LatchPool pool = new LatchPool(new ThreadPool(), new Latch[] {new Latch(), signaled});
    // Only the signaled latch is handed out. A second call within 100 ms gets null, so a latch
    // that has been acquired is not given to a later caller.
    assertSame(signaled, pool.acquireAny(100));
    assertNull(pool.acquireAny(100));
  }
}
