package app.pool;

public class Semaphore {

  protected long permits;

  public Semaphore(long l) {
    permits = l;
  }

  public boolean tryAcquire(long l) throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
    synchronized (this) {
      if (permits <= 0L) {
        if (l <= 0L) {
          return false;
        }
        try {
          long l1 = System.currentTimeMillis();
          long l2 = l;
          do {
            wait(l2);
            if (permits > 0L) {
              permits--;
              return true;
            }
            l2 = l - (System.currentTimeMillis() - l1);
          } while (l2 > 0L);
          return false;
        } catch (InterruptedException e) {
          notify();
          throw e;
        }
      }
      permits--;
    }
    return true;
  }

  public synchronized void release() {
    permits++;
    notify();
  }
}
