package app.pool;

// Class that is threadable (gets run by a thread)
public abstract class PoolTask {

  protected PoolWorker thread = null;

  public PoolTask() {
  }

  public abstract void execute();

  public boolean isStopped() {
    return thread.isStopped();
  }

  public PoolWorker getThread() {
    return thread;
  }

  public void setThread(PoolWorker thread) {
    this.thread = thread;
  }
}
