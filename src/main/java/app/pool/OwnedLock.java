package app.pool;

/**
 * Reentrant lock built on this object's monitor: the owning thread may lock again and must unlock
 * as many times, while other threads wait until holdCount falls to zero. An unlock by any thread
 * other than the owner throws Error.
 */
public class OwnedLock {

  protected Thread owner = null;
  protected long holdCount = 0L;

  public synchronized void lock() {
    try {
      // Checking the interrupt flag clears it, and the exception is rethrown through sneakyThrow
      // so callers receive it without a throws clause.
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }
      if (owner == Thread.currentThread()) {
        ++holdCount;
      } else {
        try {
          while (owner != null) {
            wait();
          }
          owner = Thread.currentThread();
          holdCount = 1L;
        } catch (InterruptedException e) {
          throw e;
        }
      }
    } catch (Throwable throwable) {
      throw sneakyThrow(throwable);
    }
  }

  public void lockQuietly() {
    try {
      lock();
    } catch (Exception exception) {
      // interrupted: take the lock all the same, then restore the interrupt
      lockQuietly();
      Thread.currentThread().interrupt();
    }
  }

  public void unlockQuietly() {
    try {
      unlock();
    } catch (Exception exception) {
    }
  }

  public synchronized void unlock() {
    if (Thread.currentThread() != owner) {
      throw new Error("Illegal Lock usage");
    }
    if (--holdCount == 0L) {
      owner = null;
      // notify wakes a single waiter, which rechecks owner in its loop before taking the lock.
      notify();
    }
  }

  // Rethrows a checked exception without declaring it
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
