package app.pool;

/**
 * Thread that keeps taking tasks from its WorkerHost, binds itself to each task and runs it.
 * Exceptions from a task are logged so the loop goes on. It leaves the loop when stopped and then
 * removes itself from the host.
 */
public class PoolWorker extends Thread {

  protected boolean stopped;
  protected PoolTask currentTask;
  protected WorkerHost pool;

  public PoolWorker(WorkerHost host) {
    stopped = false;
    currentTask = null;
    pool = host;
  }

  public boolean isStopped() {
    return stopped;
  }

  public void requestStop() {
    stopped = true;
  }

  @Override
  public void run() {
    while (!stopped) {
      currentTask = pool.nextTask();
      if (currentTask == null) {
        // After an empty wait, the worker keeps polling only while not stopped and the pool has a
        // nonzero cap that is already reached. With no cap (0) or spare room, the idle worker
        // exits.
        if (!stopped && pool.getMaxThreads() <= pool.getWorkerCount() && pool.getMaxThreads() != 0) {
          continue;
        }
        break;
      }
      try {
        currentTask.setThread(this);
        currentTask.execute();
        currentTask = null;
      } catch (Exception exception) {
        ErrorLog.logException(exception);
      }
    }
    pool.removeWorker(this);
  }
}
