package app.pool;

import java.util.Vector;

/**
 * Starts worker threads on demand and feeds them a first-in, first-out queue of tasks. addTask
 * queues a task and releases one semaphore permit, starting a new PoolWorker when no worker looks
 * idle and the cap allows it (maxThreads 0 means no cap). Each worker calls nextTask, which waits
 * up to timeoutSeconds for a permit and then takes the head of the queue. waitingCount is updated
 * under the workers vector's lock.
 */
public class ThreadPool implements WorkerHost {

  protected int timeoutSeconds = 1;
  protected Vector queue;
  protected Semaphore available;
  protected Vector workers;
  protected int maxThreads;
  /**
   * Counts workers not blocked in the semaphore wait inside nextTask. It rises when a worker
   * starts, falls when a worker enters nextTask, rises again after the wait, and falls when a
   * worker exits.
   */
  protected int waitingCount;
  /**
   * Counts tasks handed to workers, not tasks that have finished.
   */
  protected int completedCount;

  public ThreadPool() {
    queue = new Vector();
    available = new Semaphore(0L);
    workers = new Vector();
    maxThreads = 0;
    waitingCount = 0;
    completedCount = 0;
  }

  @Override
  public int getMaxThreads() {
    return maxThreads;
  }

  @Override
  public int getWorkerCount() {
    return workers.size();
  }

  @Override
  public void removeWorker(PoolWorker worker) {
    synchronized (workers) {
      workers.removeElement(worker);
      if (waitingCount > 0) {
        waitingCount--;
      }
    }
  }

  @Override
  public PoolTask nextTask() {
    PoolTask task = null;
    synchronized (workers) {
      if (waitingCount > 0) {
        waitingCount--;
      }
    }
    try {
      // The result is ignored and the queue check below decides; an empty queue yields null, which
      // may let the worker exit.
      available.tryAcquire(timeoutSeconds * 1000);
    } catch (InterruptedException e) {
      synchronized (workers) {
        waitingCount++;
      }
      return task;
    }
    synchronized (workers) {
      waitingCount++;
    }
    synchronized (queue) {
      if (queue.size() > 0) {
        task = (PoolTask) queue.elementAt(0);
        queue.removeElementAt(0);
        completedCount++;
      }
    }
    return task;
  }

  public void shutdown() {
    synchronized (workers) {
      synchronized (queue) {
        queue.removeAllElements();
      }
      for (int i = 0; i < workers.size(); i++) {
        ((PoolWorker) workers.elementAt(i)).requestStop();
        // One release per worker wakes each blocked nextTask so the worker can see its stop flag.
        // The loop below polls until every worker has removed itself.
        available.release();
      }
    }

    while (workers.size() != 0) {
      Thread.yield();

      try {
        Thread.sleep(10L);
      } catch (Exception exception) {
        ErrorLog.logException(exception);
      }
    }
    waitingCount = 0;
  }

  public void addTask(PoolTask task) {
    synchronized (workers) {
      // Workers waiting, less tasks already queued for them. For example, 4 workers with 1 outside
      // the wait and 2 queued tasks leave 1 idle worker, so no thread is started.
      boolean idleWorkers = workers.size() - waitingCount - queue.size() > 0;
      if (!idleWorkers && (workers.size() < maxThreads || maxThreads == 0)) {
        PoolWorker worker = new PoolWorker(this);
        workers.add(worker);
        waitingCount++;
        worker.start();
      }
      synchronized (queue) {
        queue.add(task);
      }
      available.release();
    }
  }

  public void resetCompletedCount(int i) {
    completedCount = 0;
  }

  public void setMaxThreads(int maxThreads) {
    this.maxThreads = maxThreads;
  }
}
