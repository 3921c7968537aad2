package app.pool;

/**
 * Hands out latches from a fixed array. acquireAny polls every 10 ms for a latch that is not yet
 * marked in use and is already signaled, then marks it and returns it.
 */
public class LatchPool {

  protected ThreadPool pool;
  protected Latch latches[];
  protected boolean inUse[];
  protected Semaphore semaphore;

  public LatchPool(ThreadPool threadPool, Latch latchArray[]) {
    semaphore = new Semaphore(0L);
    pool = threadPool;
    latches = latchArray;
    inUse = new boolean[latches.length];

  }

  public void close() {
  }

  /**
   * The method holds this object's lock while it sleeps, so concurrent callers are served one at a
   * time. It returns null once timeout milliseconds pass, and at once for a timeout of zero or
   * less.
   */
  public synchronized Latch acquireAny(int timeout) throws InterruptedException {
    long start = System.currentTimeMillis();
    do {
      if (timeout <= System.currentTimeMillis() - start) {
        break;
      }
      int index = 0;
      do {
        if (index >= latches.length) {
          break;
        }
        if (!inUse[index] && latches[index].await(0L)) {
          inUse[index] = true;
          return latches[index];
        }
        index++;
      } while (true);
      Thread.sleep(10L);
    } while (true);
    return null;
  }
}
