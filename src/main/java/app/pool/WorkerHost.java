package app.pool;

/**
 * What a PoolWorker needs from its pool: the next task, the thread cap and count, and removal when
 * it exits.
 */
public interface WorkerHost {

  public int getMaxThreads();

  public int getWorkerCount();

  public void removeWorker(PoolWorker worker);

  public PoolTask nextTask();
}
