package app.transfer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.channels.SelectionKey;
import java.util.Arrays;
import java.util.Vector;

import app.messaging.Envelope;
import app.messaging.MessengerException;
import app.messaging.Packet;
import app.pool.ByteArrayStream;
import app.pool.ErrorLog;
import app.pool.LittleEndianInputStream;
import app.pool.OwnedLock;
import app.pool.VersionInfo;
import app.proxy.ProxyConnection;
import app.proxy.SocketConnection;

/**
 * Carries one session's envelopes over one SocketConnection, on a thread of the engine's pool.
 * Each envelope is one frame: its length as a 4-byte little-endian int, then Envelope.writeTo's
 * bytes.
 */
public class SyncWorker extends ProxyConnection
{
  protected Vector queue;
  protected OwnedLock queueLock;
  protected SocketConnection connection;
  protected TransferState state;
  protected SocketEngine engine;
  // queued envelopes already written, so each is written once
  private Vector written;
  // received bytes not yet making a whole frame
  private byte[] input;

  public SyncWorker()
  {
    queue = new Vector();
    queueLock = new OwnedLock();
    connection = null;
    state = null;
    engine = null;
    written = new Vector();
    input = new byte[0];
  }

  public Vector getQueue()
  {
    return queue;
  }

  public OwnedLock getQueueLock()
  {
    return queueLock;
  }

  public SocketConnection getConnection()
  {
    return connection;
  }

  public void setConnected(boolean connected)
  {
    this.connected = connected;
  }

  public void setConfig(ProxyClient client)
  {
    engine = (SocketEngine)client;
  }

  /**
   * Binds the connection and the session without network I/O. The peer is taken from the first
   * queued envelope's token ("host:port"); an accepted connection comes with an empty queue.
   */
  public void attach(SocketConnection conn, TransferState fs)
    throws MessengerException
  {
    connection = conn;
    state = fs;
    if(queue.size() > 0)
    {
      VersionInfo vi = new VersionInfo();
      ProxyClient.parseEndpoint(((Envelope)queue.elementAt(0)).getToken(), vi);
      conn.setRemoteHost(vi.getHost());
      conn.setRemotePort(vi.getPort());
    }
  }

  /**
   * Connects unless already connected, then writes and reads frames until the thread is stopped,
   * the session has idled past the heartbeat interval or the connection is lost.
   */
  @Override
  public void execute()
  {
    int code = 205;
    try
    {
      if(connection.getStatus() != 4)
        open();
      code = 206;
      connected = true;
      if(serve())
        return;
      // stopped: what awaits a reply is handed back as cancelled, as flushQueue does with requests
      code = 51;
    }
    catch(Exception ex)
    {
      ErrorLog.logException(ex);
    }
    end(code, false);
  }

  /**
   * One attempt and getRetries() more, reconnectDelay ms apart; throws 205 when all fail.
   */
  protected void open()
    throws Exception
  {
    for(int i = 0; ; i++)
    {
      try
      {
        // ProxySocket.setSendMode opens the TCP connection, waiting up to the timeout.
        connection.setSendMode((int)engine.getTimeout());
      }
      catch(MessengerException ex)
      {
        ErrorLog.logException(ex);
      }
      if(connection.getStatus() == 4)
        return;
      // A failed or timed-out attempt leaves the channel open; this closes it and resets status 2.
      connection.setBlockingMode(true);
      if(i >= engine.getRetries())
        throw new MessengerException(205);
      for(long t = System.currentTimeMillis() + engine.reconnectDelay; System.currentTimeMillis() < t;)
      {
        if(isStopped())
          throw new MessengerException(205);
        Thread.sleep(10L);
      }
    }
  }

  /**
   * Returns true when it has ended the idle session itself, false when the thread was stopped.
   */
  protected boolean serve()
    throws Exception
  {
    long lastActive = System.currentTimeMillis();
    byte[] buf = new byte[8192];
    while(connected && !isStopped())
    {
      Vector unsent = new Vector();
      queueLock.lockQuietly();
      try
      {
        written.retainAll(queue);
        for(int i = 0; i < queue.size(); i++)
          if(!written.contains(queue.elementAt(i)))
            unsent.add(queue.elementAt(i));
      }
      finally
      {
        queueLock.unlockQuietly();
      }
      for(int i = 0; i < unsent.size(); i++)
      {
        Envelope e = (Envelope)unsent.elementAt(i);
        write(e);
        lastActive = System.currentTimeMillis();
        queueLock.lockQuietly();
        // A posted envelope or a reply awaits no answer, so it leaves the queue once written.
        if(!e.isUrgent() || "intREPLY".equals(e.getLabel()))
          queue.remove(e);
        else
          written.add(e);
        queueLock.unlockQuietly();
      }
      if(connection.select(SelectionKey.OP_READ, 50L) != 0)
      {
        // receiveFrom is the connection's read; -1 means the peer closed.
        int n = connection.receiveFrom(buf, 0, buf.length);
        if(n < 0)
          throw new MessengerException(206);
        if(n > 0)
        {
          lastActive = System.currentTimeMillis();
          int old = input.length;
          input = Arrays.copyOf(input, old + n);
          System.arraycopy(buf, 0, input, old, n);
          for(Envelope r = nextFrame(); r != null; r = nextFrame())
            received(r);
        }
      }
      if(System.currentTimeMillis() - lastActive >= engine.heartbeatInterval && end(0, true))
        return true;
    }
    return false;
  }

  protected void write(Envelope e)
    throws Exception
  {
    byte[] data = toFrame(e);
    for(int off = 0; off < data.length;)
    {
      // sendFrom writes through ProxySocket.writeData; the channel is non-blocking and
      // may take part of the frame.
      int n = connection.sendFrom(data, off, data.length - off);
      off += n;
      if(n == 0)
      {
        if(isStopped())
          throw new MessengerException(206);
        connection.select(SelectionKey.OP_WRITE, 50L);
      }
    }
  }

  /**
   * Takes one whole frame off the received bytes, or returns null while it is incomplete.
   */
  protected Envelope nextFrame()
    throws Exception
  {
    if(input.length < 4)
      return null;
    int len = new LittleEndianInputStream(new ByteArrayInputStream(input)).readInt();
    if(input.length - 4 < len)
      return null;
    Envelope r = fromFrame(input, 4, len);
    input = Arrays.copyOfRange(input, 4 + len, input.length);
    return r;
  }

  /**
   * One envelope as a frame: its length as a 4-byte little-endian int, then Envelope.writeTo's
   * bytes.
   */
  public static byte[] toFrame(Envelope e)
    throws IOException
  {
    ByteArrayStream body = new ByteArrayStream();
    e.writeTo(body);
    byte[] data = body.toByteArray();
    ByteArrayStream frame = new ByteArrayStream();
    frame.writeInt(data.length);
    frame.write(data, 0, data.length);
    return frame.toByteArray();
  }

  /**
   * Rebuilds the envelope from the len bytes of a frame's body that start at off.
   */
  public static Envelope fromFrame(byte[] data, int off, int len)
  {
    ByteArrayStream bs = new ByteArrayStream();
    bs.write(data, off, len);
    bs.seek(0);
    Envelope r = new Envelope();
    r.setPacket(new Packet());
    r.readFrom(bs, len);
    return r;
  }

  /**
   * A frame with the number of a queued envelope is its reply; any other is a request from the
   * peer, stamped with this session so that its reply comes back here.
   */
  protected void received(Envelope r)
  {
    Envelope e = null;
    queueLock.lockQuietly();
    try
    {
      for(int i = 0; i < queue.size() && e == null; i++)
        if(((Envelope)queue.elementAt(i)).getNumber() == r.getNumber())
          e = (Envelope)queue.remove(i);
    }
    finally
    {
      queueLock.unlockQuietly();
    }
    if(e != null)
    {
      e.setPacket(r.getPacket());
      // the peer's priority and errorCode tell a reply (4) from a cancellation (5) and its code
      e.setPriority(r.getPriority());
      e.setErrorCode(r.getErrorCode());
      engine.enqueue(e);
    } else
    {
      r.setToken(state.getName());
      r.setSessionSerial(state.getSerial());
      engine.processRequest(r);
    }
  }

  /**
   * Takes the session out of the engine and closes the connection. With onlyIfIdle it does so only
   * while nothing is queued and returns whether it did. A code (205, 206, 51) first lets onClose
   * time out expired envelopes, then hands every other queued one to queueForRetry with that code.
   */
  protected boolean end(int code, boolean onlyIfIdle)
  {
    if(code != 0)
      engine.onClose();
    Vector left;
    // Same lock order as ProxyClient.dispatch, so no envelope lands in a queue being dropped.
    engine.lockQueue();
    state.getGate().lockQuietly();
    queueLock.lockQuietly();
    try
    {
      if(onlyIfIdle && queue.size() > 0)
        return false;
      engine.getSessions().remove(state);
      left = new Vector(queue);
      queue.clear();
    }
    finally
    {
      queueLock.unlockQuietly();
      state.getGate().unlockQuietly();
      engine.unlockQueue();
    }
    connected = false;
    connection.setBlockingMode(true);
    for(int i = 0; code != 0 && i < left.size(); i++)
    {
      Envelope e = (Envelope)left.elementAt(i);
      e.setErrorCode(code);
      engine.queueForRetry(e);
    }
    return true;
  }
}
