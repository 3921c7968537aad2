/*
 * Holds the state of one ProxyClient session: SocketEngine.createSession makes it with the next
 * serial, ListenerTask fills in handler, name and path for an accepted connection, and SyncWorker
 * reads the name and serial to stamp incoming requests and locks the gate while it takes the
 * session out.
 */
package app.transfer;

import app.messaging.Envelope;
import app.pool.OwnedLock;

/**
 * One session of a ProxyClient: its serial, which findSession matches first, the handler that
 * carries its envelopes and the gate that guards it.
 */
public class TransferState
{
  /**
   * SyncWorker.end locks this after the engine's queue lock and before the worker's queue lock.
   */
  protected OwnedLock gate;
  protected long serial;
  protected long total;
  /**
   * For an accepted connection this is "remoteHost:remotePort"; SyncWorker.received copies it into
   * each incoming request's token.
   */
  protected String name;
  protected String path;
  protected Envelope header;
  protected long byteCount;
  protected SyncWorker handler;

  public TransferState(long serial)
  {
    gate = new OwnedLock();
    this.serial = serial;
    total = 0L;
    name = null;
    path = null;
    header = null;
    byteCount = 0L;
    handler = null;
  }

  public OwnedLock getGate()
  {
    return gate;
  }

  public long getSerial()
  {
    return serial;
  }

  public long getTotal()
  {
    return total;
  }

  public String getName()
  {
    return name;
  }

  public void setName(String name)
  {
    this.name = name;
  }

  public String getPath()
  {
    return path;
  }

  public void setPath(String path)
  {
    this.path = path;
  }

  public Envelope getHeader()
  {
    return header;
  }

  public void setHeader(Envelope header)
  {
    this.header = header;
  }

  public void setByteCount(long byteCount)
  {
    this.byteCount = byteCount;
  }

  public SyncWorker getHandler()
  {
    return handler;
  }

  public void setHandler(SyncWorker handler)
  {
    this.handler = handler;
  }
}
