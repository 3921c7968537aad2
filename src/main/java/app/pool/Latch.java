package app.pool;

/**
 * Signal that stays set until reset: signal wakes every waiter. await returns true at once if
 * already signaled and false at once for a zero timeout. Otherwise it waits up to timeout
 * milliseconds and reports whether the signal arrived.
 */
public class Latch {

  protected int waiting = 0;
  protected boolean signaled = false;

  public Latch() {
  }

  public void reset() {
    signaled = false;
  }

  public void signal() {
    synchronized (this) {
      signaled = true;
      notifyAll();
    }
  }

  public boolean await(long timeout) throws InterruptedException {
    synchronized (this) {
      if (signaled) {
        return true;
      }
      if (0L == timeout) {
        return false;
      }
      boolean result;
      try {
        wait(timeout);
      } catch (InterruptedException e) {
        // An interrupted wait clears the signal before rethrowing.
        signaled = false;
        waiting = 0;
        throw e;
      }
      result = signaled;
      waiting--;
      return result;
    }
  }
}
