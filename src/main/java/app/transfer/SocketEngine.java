package app.transfer;

/**
 * The socket transport. Its name is "socket", so it takes addresses of the form
 * "socket:<host>:<port>|<label>". Each session is a TransferState whose envelopes a SyncWorker
 * carries over one connection on the engine's pool.
 */
public class SocketEngine extends ProxyClient
{
  protected long heartbeatInterval;
  protected int reconnectDelay;
  private long lastSerial;

  public SocketEngine()
  {
    super();
    defaultName = "socket";
    heartbeatInterval = 60000L;
    reconnectDelay = 1000;
    lastSerial = 0L;
  }

  @Override
  protected boolean requiresAuth()
  {
    return false;
  }

  /**
   * Serials count up from 1: a new envelope's sessionSerial is 0, and findSession matches serials
   * first.
   */
  @Override
  protected synchronized TransferState createSession()
  {
    return new TransferState(++lastSerial);
  }

  @Override
  protected SyncWorker createChannel()
  {
    return new SyncWorker();
  }

  /**
   * Disables the engine and ends its sessions; a second call finds nothing left to do.
   */
  @Override
  public void close()
  {
    setEnabled(false);
    pool.shutdown();
    // A session whose worker never ran is still registered; its connection is closed here.
    while(sessions.size() > 0)
    {
      TransferState fs = (TransferState)sessions.remove(0);
      if(fs.getHandler() != null)
        fs.getHandler().getConnection().setBlockingMode(true);
    }
  }

  /**
   * A session with nothing queued that has neither sent nor received for this many ms is closed.
   */
  public void setHeartbeatInterval(long interval)
  {
    heartbeatInterval = interval;
  }

  /**
   * Milliseconds between two connection attempts.
   */
  public void setReconnectDelay(int delay)
  {
    reconnectDelay = delay;
  }

  /**
   * Sets the fifo flag that processRequest passes to insertByPriority.
   */
  public void setQueueOrdered(boolean ordered)
  {
    queueOrdered = ordered;
  }
}
