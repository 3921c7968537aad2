package app.pool;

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

  public synchronized Latch acquireAny(int i) throws InterruptedException {
    long l = System.currentTimeMillis();
    do {
      if (i <= System.currentTimeMillis() - l) {
        break;
      }
      int j = 0;
      do {
        if (j >= latches.length) {
          break;
        }
        if (!inUse[j] && latches[j].await(0L)) {
          inUse[j] = true;
          return latches[j];
        }
        j++;
      } while (true);
      Thread.sleep(10L);
    } while (true);
    return null;
  }
}
