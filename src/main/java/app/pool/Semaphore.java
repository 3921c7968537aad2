package app.pool;

/**
 * Counting semaphore: release adds a permit and wakes one waiter. tryAcquire takes a free permit
 * at once, or else waits up to timeout milliseconds, rechecking after every wakeup and recomputing
 * the time left, and returns whether it got a permit.
 */
public class Semaphore {

  protected long permits;

  public Semaphore(long permits) {
    this.permits = permits;
  }

  public boolean tryAcquire(long timeout) throws InterruptedException {
    if (Thread.interrupted()) {
      throw new InterruptedException();
    }
    synchronized (this) {
      if (permits <= 0L) {
        if (timeout <= 0L) {
          return false;
        }
        try {
          long start = System.currentTimeMillis();
          long remaining = timeout;
          do {
            wait(remaining);
            if (permits > 0L) {
              permits--;
              return true;
            }
            remaining = timeout - (System.currentTimeMillis() - start);
          } while (remaining > 0L);
          return false;
        } catch (InterruptedException e) {
          // Passes the wakeup on so that a permit released to this interrupted waiter is not lost.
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
