/*
 * Routes outgoing envelopes to per-destination transfer sessions, each driven by a worker that
 * owns a socket connection taken from a connection pool. deliver parses a routed address into a
 * token, tag, host and label, stamps a serial and deadline, and passes the envelope to dispatch,
 * which either appends it to a session's worker queue or parks it in requests and may call
 * startSession to open a new session for it. The requests and sessions vectors are shared state;
 * dispatch and fillBatch take lock, then a session's gate, then that worker's queue lock, in that
 * order. onClose hands timed-out envelopes back to the owner's incoming queue, and onStateChanged
 * starts or stops a listener task in the thread pool when the channel is enabled or disabled.
 */
package app.transfer;

import java.util.List;
import java.util.Vector;

import app.filter.FilterGuard;
import app.messaging.Channel;
import app.messaging.Envelope;
import app.messaging.MessageEvent;
import app.messaging.MessengerException;
import app.messaging.Packet;
import app.pool.ErrorLog;
import app.pool.OwnedLock;
import app.pool.ThreadPool;
import app.pool.VersionInfo;
import app.proxy.ConnectionPool;
import app.proxy.ProxySocketFactory;
import app.proxy.SocketConnection;

/**
 * Subclasses decide whether dispatch opens sessions regardless of address form (requiresAuth), and
 * supply the session state and the worker used for each new session (createSession,
 * createChannel).
 */
public abstract class ProxyClient extends Channel
{
  protected ListenerTask listener;
  /**
   * TransferState entries searched by findSession; each is checked under its own gate.
   */
  protected Vector sessions;
  protected ThreadPool pool;
  protected int maxConnections;
  protected long connectTimeout;
  protected int retries;
  protected boolean enabled2;
  protected long dataLimit;
  protected long receivedBytes;
  protected long sessionTime;
  protected String bindAddress;
  protected int bindPort;
  protected boolean debug;
  protected String authUser;
  protected byte mode;
  protected boolean secure;
  protected boolean usingRelay;
  protected boolean autoReconnect;
  protected boolean enableDns;
  protected boolean tcpNoDelay;
  protected int receiveBufferSize;
  protected int sendBufferSize;
  protected int activeCount;
  protected int errorCount;
  /**
   * Envelopes with no matching session yet, kept ordered by insertByPriority and guarded by lock;
   * startSession moves them out and onClose expires them.
   */
  protected Vector requests;
  protected String proxyHost;
  protected int socksPort;
  protected byte socksVersion;
  protected byte authMethod;
  protected String password;
  protected String username;
  protected boolean passwordRequired;
  protected String realm;
  protected int httpPort;
  protected byte proxyType;
  protected String authHeader;
  protected String serverName;
  /**
   * When set, newSession and getRoute draw from this pool instead of defaultConnectionPool.
   */
  protected ConnectionPool connectionPool;
  protected ConnectionPool defaultConnectionPool;
  protected byte version;
  private Vector inputFilters, outputFilters;

  protected abstract boolean requiresAuth();

  protected abstract TransferState createSession();

  protected abstract SyncWorker createChannel();

  /**
   * Defaults are SOCKS port 1080 and version 5, HTTP port 3128, and 8192-byte buffers; the channel
   * starts disabled with a thread pool capped at zero threads.
   */
  public ProxyClient()
  {
    connectTimeout = 1L;
    retries = 0;
    sessions = new Vector();
    enabled2 = true;
    dataLimit = 0L;
    receivedBytes = 0L;
    sessionTime = 0L;
    bindAddress = "0.0.0.0";
    bindPort = 1458;
    authUser = null;
    pool = new ThreadPool();
    mode = 0;
    secure = false;
    usingRelay = false;
    listener = null;
    autoReconnect = true;
    enableDns = true;
    tcpNoDelay = false;
    receiveBufferSize = 8192;
    sendBufferSize = 8192;
    activeCount = 0;
    errorCount = 0;
    requests = new Vector();
    debug = false;
    proxyHost = null;
    socksPort = 1080;
    socksVersion = 5;
    authMethod = 0;
    password = null;
    username = null;
    passwordRequired = false;
    realm = null;
    httpPort = 3128;
    proxyType = 0;
    authHeader = null;
    serverName = null;
    connectionPool = null;
    defaultConnectionPool = new ProxySocketFactory();
    version = 1;
    defaultName = "";
    setEnabled(false);
    pool.setMaxThreads(0);
  }

  /**
   * Fills vi from an address of up to three colons: "3:7:srv:80" gives major 3, minor 7, host
   * "srv", port 80. It returns true only when a trailing port was parsed; non-numeric parts throw
   * NumberFormatException.
   */
  public static boolean parseEndpoint(String address, VersionInfo vi)
  {
    // Every field is reset first, so a null address leaves zeros and an empty host behind.
    vi.setMajor(0);
    vi.setMinor(0);
    String prefix = "";
    vi.setHost("");
    vi.setPort(0);
    if(address == null)
      return false;
    int sep = 0;
    int port = 0;
    String host = "";
    boolean hasPort = false;
    // Only the first and last colons matter here: one colon means host:port or a bare prefix, and
    // two or three colons mean a prefix before host:port.
    int lastColon = address.lastIndexOf(':', address.length());
    if(-1 != lastColon)
    {
      int prefixEnd = address.indexOf(':', 0);
      if(prefixEnd != lastColon)
      {
        // With three colons, prefix is widened to cover the first two fields ("3:7"); with two,
        // prefix stays the first field.
        int colon = address.indexOf(':', prefixEnd + 1);
        if(colon != lastColon)
          prefixEnd = colon;
        prefix = address.substring(0, prefixEnd);
        host = address.substring(0, lastColon);
        host = host.substring(prefixEnd + 1, host.length());
        port = Integer.parseInt(address.substring(lastColon + 1, address.length()));
        hasPort = true;
      } else
      if(address.length() - 1 == lastColon)
      {
        prefix = address.substring(0, prefixEnd);
      } else
      {
        // A single inner colon, as in "srv:80", gives host "srv" and port 80 with an empty prefix,
        // so major and minor stay 0.
        host = address.substring(0, lastColon);
        port = Integer.parseInt(address.substring(lastColon + 1, address.length()));
        hasPort = true;
      }
    } else
    {
      // With no colon at all, the whole string is the prefix, so "12" sets major 12.
      prefix = address;
    }
    if(prefix.length() > 0)
    {
      // A colon can only remain in the prefix in the three-colon case, where "3:7" gives major 3
      // and minor 7.
      sep = prefix.indexOf(':');
      if(sep > -1)
      {
        if(sep > 0)
          vi.setMajor(Integer.parseInt(prefix.substring(0, sep)));
        if(sep < prefix.length())
          vi.setMinor(Integer.parseInt(prefix.substring(sep + 1, prefix.length())));
      } else
      {
        // A backslash also separates major from minor: "3\7" gives major 3 and minor 7, and a
        // leading backslash sets only minor.
        sep = prefix.indexOf('\\');
        if(sep == -1)
        {
          vi.setMajor(Integer.parseInt(prefix));
        } else
        if(sep > 0)
        {
          vi.setMajor(Integer.parseInt(prefix.substring(0, sep)));
        }
        if(sep != -1 && sep < prefix.length())
          vi.setMinor(Integer.parseInt(prefix.substring(sep + 1, prefix.length())));
      }
    }
    vi.setHost(host);
    vi.setPort(port);
    return hasPort;
  }

  /**
   * Without bport only host (case-insensitive) and port are compared; with it the major number
   * must match too. A null input is never the same as anything.
   */
  public static boolean sameAddress(String s1, String s2, boolean bport)
  {
    boolean bsame = false;
    if(s1 == null || s2 == null)
      return bsame;
    VersionInfo vi1 = new VersionInfo(), vi2 = new VersionInfo();
    vi1.setHost("");
    vi2.setHost("");
    // Return values are ignored, so an address without a port compares as port 0; without bport,
    // "srv:80" and "2:srv:80" are the same because the major number is not compared.
    parseEndpoint(s1, vi1);
    parseEndpoint(s2, vi2);
    if(!bport)
    {
      if(vi1.getHost().compareToIgnoreCase(vi2.getHost()) == 0 && vi1.getPort() == vi2.getPort())
        bsame = true;
      return bsame;
    }
    if(vi1.getMajor() == vi2.getMajor() && vi1.getHost().compareToIgnoreCase(vi2.getHost()) == 0 && vi1.getPort() == vi2.getPort())
      bsame = true;
    return bsame;
  }

/**
 * Asks the owner whether it accepts the envelope; an accepted one gets errorCode 0 and priority 2,
 * joins the owner's outgoing queue, and wakes the dispatcher. Nothing happens when there is no
 * owner.
 */
protected void processRequest(Envelope e)
  {
    queueLock.lockQuietly();
    try
    {
      if(owner != null)
      {
        MessageEvent be = new MessageEvent(this, e.getPacket(), e.getCredentials());
        if(!owner.canAccept(be))
        {
          // A refused envelope is marked with errorCode 16 and priority 5, and only urgent ones are
          // retried at once.
          e.setErrorCode(16);
          e.setPriority((byte)5);
          if(e.isUrgent())
          {
            // queueLock is released for the duration of handleMessage, which dispatches under
            // other locks, and is retaken so the unlock in the finally stays balanced.
            queueLock.unlockQuietly();
            handleMessage(e);
            queueLock.lockQuietly();
          }
        } else
        {
          e.setErrorCode(0);
          e.setChannel(this);
          e.setPriority((byte)2);
          owner.outgoingLock.lockQuietly();
          try
          {
            insertByPriority(owner.outgoingQueue, e, queueOrdered);
            owner.dispatchSignal.signal();
          }
          finally
          {
            owner.outgoingLock.unlockQuietly();
          }
        }
      }
    }
    finally
    {
      queueLock.unlockQuietly();
    }
  }

  /**
   * Holds lock for the whole lookup so requests and sessions cannot change between findSession and
   * the insert.
   */
  protected void dispatch(String dest, Envelope e)
    throws MessengerException
  {
    lock.lockQuietly();
    try
    {
      TransferState fs = findSession(dest, e);
      if(fs == null)
      {
        insertByPriority(requests, e, false);
        // && binds tighter than ||, so a session is opened when the subclass requires auth, or
        // when dest is a plain host:port and the envelope has priority 1, the priority deliver
        // assigns.
        if(requiresAuth() || hasOneColon(dest) && e.getPriority() == 1)
          startSession(null, null);
      } else
      {
        fs.getGate().lockQuietly();
        try
        {
          // Stamping the session's serial and total lets later lookups for this envelope match on
          // the first pass of findSession.
          e.setSessionSerial(fs.getSerial());
          e.setDeadline(fs.getTotal());
          // The queued envelope gets a cloned packet before it enters the worker's queue.
          e.setPacket((Packet)e.getPacket().clone());
          fs.getHandler().getQueueLock().lockQuietly();
          try
          {
            insertByPriority(fs.getHandler().getQueue(), e, false);
          }
          finally
          {
            fs.getHandler().getQueueLock().unlockQuietly();
          }
        }
        finally
        {
          fs.getGate().unlockQuietly();
        }
      }
    }
    finally
    {
      lock.unlockQuietly();
    }
  }

  /**
   * Posts the envelope to the owner's incoming queue and wakes both the owner's waiter and any
   * reply waiter; the envelope is dropped silently when there is no owner.
   */
  protected void enqueue(Envelope e)
  {
    queueLock.lockQuietly();
    try
    {
      if(owner != null)
      {
        owner.incomingLock.lockQuietly();
        try
        {
          owner.incomingQueue.add(e);
          owner.waitSignal.signal();
          if(e.getReplySignal() != null)
            e.getReplySignal().signal();
        }
        finally
        {
          owner.incomingLock.unlockQuietly();
        }
      }
    }
    finally
    {
      queueLock.unlockQuietly();
    }
  }

  /**
   * "srv:80" gives true, while "3:srv:80" and "srv" give false.
   */
  protected boolean hasOneColon(String token)
  {
    int colon2 = -1, colon1 = token.indexOf(':');
    if(colon1 != -1)
      colon2 = token.indexOf(':', colon1 + 1);
    if(colon1 != -1 && colon2 != -1)
      return false;
    return colon1 != -1 && colon2 == -1;
  }

  public void setTimeout(long timeout)
  {
    connectTimeout = timeout;
  }

  public void setRetries(int retries)
  {
    this.retries = retries;
  }

  /**
   * Each session connection is taken with acquire from the chosen pool and configured with mode 1
   * before use.
   */
  protected SocketConnection newSession()
    throws MessengerException
  {
    if(connectionPool != null)
    {
      SocketConnection soc = connectionPool.acquire();
      soc.configure((byte)1);
      return soc;
    } else
    {
      SocketConnection soc = defaultConnectionPool.acquire();
      soc.configure((byte)1);
      return soc;
    }
  }

  public void setEnabled2(boolean enabled)
  {
    enabled2 = enabled;
  }

  public void setDataLimit(long dataLimit)
  {
    this.dataLimit = dataLimit;
  }

  /**
   * The listener is tied to this client and to the connection returned by getRoute.
   */
  protected ListenerTask createListener()
    throws MessengerException
  {
    ListenerTask task = new ListenerTask();
    task.setClient(this);
    task.setConnection(getRoute());
    return task;
  }

  /**
   * While enabled, the channel is disabled and re-enabled around the change, so it comes back up
   * with the new mode already set.
   */
  public void setMode(byte mode)
  {
    if(isEnabled())
    {
      setEnabled(false);
      this.mode = mode;
      setEnabled(true);
    } else
    {
      this.mode = mode;
    }
  }

  /**
   * family 3, type 7 gives "3:7:addr:80"; family 3, type 0 gives "3:addr:80"; family 0, type 7
   * gives "7:addr:80"; both 0 give "addr:80".
   */
  protected String formatAddress(int family, int type, String address, int port)
  {
    StringBuffer sb = new StringBuffer();
    if(family != 0)
    {
      sb.append(family);
      if(type != 0)
        sb.append(":");
    }
    if(type != 0)
      sb.append(type);
    if(family != 0 || type != 0)
      sb.append(":");
    sb.append(address).append(":").append(port);
    return sb.toString();
  }

  /**
   * Uses the same pool choice as newSession, but takes the connection through release rather than
   * acquire.
   */
  protected SocketConnection getRoute()
  {
    if(connectionPool != null)
      return connectionPool.release();
    else
      return defaultConnectionPool.release();
  }

  /**
   * Only urgent, unencrypted envelopes with priority 1 or 2 are handed back to the owner,
   * re-marked with priority 5; anything else is left where it is.
   */
  protected void queueForRetry(Envelope e)
  {
    queueLock.lockQuietly();
    try
    {
      if(owner != null && (e.getPriority() == 1 || e.getPriority() == 2) && e.isUrgent() && !e.isEncrypted())
      {
        owner.incomingLock.lockQuietly();
        e.setPriority((byte)5);
        owner.incomingQueue.add(e);
        owner.waitSignal.signal();
        if(e.getReplySignal() != null)
          e.getReplySignal().signal();
        owner.incomingLock.unlockQuietly();
      }
    }
    finally
    {
      queueLock.unlockQuietly();
    }
  }

  /**
   * After parsing, a non-zero major or minor means dest had a version prefix, and everything
   * before the first colon is cut: "3:srv:80" becomes ":srv:80", which parseEndpoint still reads
   * as host "srv" and port 80.
   */
  void splitHostPort(StringBuffer dest, VersionInfo vi)
  {
    parseEndpoint(dest.toString(), vi);
    if(vi.getMajor() != 0 || vi.getMinor() != 0)
    {
      int colon = dest.toString().indexOf(':');
      if(-1 != colon)
      {
        dest.delete(0, colon);
        return;
      }
      // A version with no colon, such as "5", leaves dest unchanged and clears major and minor
      // back to 0.
      vi.setMajor(0);
      vi.setMinor(0);
    }
  }

  /**
   * Three passes: by serial stamped into sessionSerial; then, when no deadline is set, by address
   * against name or path; otherwise by total, where sessions with direction 1 match on total
   * alone.
   */
  protected TransferState findSession(String dest, Envelope e)
  {
    if(dest == null)
      return null;
    if(e != null)
    {
      TransferState fs = null;
      for(int i = 0; i < sessions.size(); i++)
      {
        fs = (TransferState)sessions.elementAt(i);
        if(fs == null)
          continue;
        // Each session's gate is held only while that one session is compared, not across the
        // scan.
        fs.getGate().lockQuietly();
        try
        {
          if(fs.getSerial() == e.getSessionSerial())
            return fs;
        }
        finally
        {
          fs.getGate().unlockQuietly();
        }
      }

    }
    if(e.getDeadline() == 0L)
    {
      for(int i = 0; i < sessions.size(); i++)
      {
        TransferState fs = (TransferState)sessions.elementAt(i);
        if(fs == null)
          continue;
        fs.getGate().lockQuietly();
        try
        {
          if(sameAddress(fs.getName(), dest, false))
            return fs;
          if(sameAddress(fs.getPath(), dest, false))
            return fs;
        }
        finally
        {
          fs.getGate().unlockQuietly();
        }
      }

    } else
    {
      TransferState fs = null;
      for(int i = 0; i < sessions.size(); i++)
      {
        fs = (TransferState)sessions.elementAt(i);
        if(fs == null)
          continue;
        fs.getGate().lockQuietly();
        try
        {
          if(fs.getHandler().getConnection().getDirection() == 1)
          {
            if(e.getDeadline() == fs.getTotal())
              return fs;
            continue;
          }
          if(e.getDeadline() != fs.getTotal())
            continue;
          if(sameAddress(fs.getName(), dest, false))
            return fs;
          if(sameAddress(fs.getPath(), dest, false))
            return fs;
        }
        finally
        {
          fs.getGate().unlockQuietly();
        }
      }

    }
    return null;
  }

  protected boolean filterInput(TransferEvent te)
  {
    if(inputFilters != null && inputFilters.size() > 0)
    {
      // any registered filter makes this throw
      FilterGuard.check(inputFilters.elementAt(0));
      throw new NullPointerException();
    }
    return te.isComplete();
  }

  protected void filterError(ErrorEvent e)
  {
    if(outputFilters != null && outputFilters.size() > 0)
    {
      // any registered filter makes this throw
      FilterGuard.check(outputFilters.elementAt(0));
      throw new NullPointerException();
    }
  }

  public long getTimeout()
  {
    return connectTimeout;
  }

  public int getRetries()
  {
    return retries;
  }

  public byte getVersion()
  {
    return version;
  }

  public int getMaxConnections()
  {
    return maxConnections;
  }

  public Vector getSessions()
  {
    return sessions;
  }

  public long getDataLimit()
  {
    return dataLimit;
  }

  public long getReceivedBytes()
  {
    return receivedBytes;
  }

  public int getActiveCount()
  {
    return activeCount;
  }

  public OwnedLock getQueueLock()
  {
    return queueLock;
  }

  /**
   * Removes an envelope from wherever it is queued. A session whose header is this envelope drops
   * the header, its worker is marked disconnected, and its byte count is set to the packet
   * sequence.
   */
  @Override
  protected void fillBatch(List mq, Envelope e)
  {
    lock.lockQuietly();
    try
    {
      TransferState fs = findSession(e.getToken(), e);
      if(fs != null)
      {
        fs.gate.lockQuietly();
        try
        {
          if(fs.getHeader() != null && fs.getHeader().equals(e))
          {
            fs.setHeader(null);
            if(fs.getHandler() != null)
              fs.getHandler().setConnected(false);
            fs.setByteCount(e.getPacket().getSequence());
          }
          if(fs.getHandler() != null)
          {
            fs.getHandler().getQueueLock().lockQuietly();
            fs.getHandler().getQueue().remove(e);
            fs.getHandler().getQueueLock().unlockQuietly();
          }
        }
        finally
        {
          fs.gate.unlockQuietly();
        }
      }
      // When a list is given, only that list is searched; otherwise the first worker queue holding
      // the envelope loses it, and requests is purged as well.
      if(mq != null)
      {
        mq.remove(e);
      } else
      {
        for(int i = 0; i < sessions.size(); i++)
        {
          fs = (TransferState)sessions.elementAt(i);
          fs.gate.lockQuietly();
          try
          {
            SyncWorker handler = fs.getHandler();
            if(handler == null)
              continue;
            handler.getQueueLock().lockQuietly();
            try
            {
              int index = handler.getQueue().indexOf(e);
              // continue and break still run both finally blocks, so the worker's queue lock and
              // the gate are released on every path.
              if(index == -1)
                continue;
              handler.getQueue().remove(index);
            }
            finally
            {
              handler.getQueueLock().unlockQuietly();
            }
            break;
          }
          finally
          {
            fs.gate.unlockQuietly();
          }
        }

        requests.remove(e);
      }
    }
    finally
    {
      lock.unlockQuietly();
    }
  }

  public String getBindAddress()
  {
    return bindAddress;
  }

  public int getBindPort()
  {
    return bindPort;
  }

  public boolean isTcpNoDelay()
  {
    return tcpNoDelay;
  }

  public long getSessionTime()
  {
    return sessionTime;
  }

  /**
   * Runs under lock, so no other dispatch or fillBatch can change requests while the loop drains
   * it.
   */
  @Override
  protected synchronized void flushQueue()
  {
    lock.lockQuietly();
    try
    {
      // The loop ends only because dispatch removes the head envelope from requests; a dispatch that
      // leaves it there never lets this return.
      for(; requests.size() > 0; dispatch(((Envelope)requests.elementAt(0)).getPacket().getSequence(), 51))
        ;
    }
    finally
    {
      lock.unlockQuietly();
    }
  }

  public int getErrorCount()
  {
    return errorCount;
  }

  @Override
  protected synchronized void onClose()
  {
    long now = System.currentTimeMillis();
    lock.lockQuietly();
    try
    {
      Envelope e;
      // i advances only when an envelope is kept, because fillBatch(null, e) removes an expired
      // one from requests and shifts the next one into slot i.
      for(int i = 0; i < requests.size();)
      {
        e = (Envelope)requests.get(i);
        // A timeout of 0 never expires. Otherwise, timestamp 1000 and timeout 500 expire once now
        // reaches 1500.
        if(e.getTimeout() == 0L || now - e.getTimestamp() < e.getTimeout())
        {
          i++;
          continue;
        }
        fillBatch(null, e);
        // Priority 8 marks an envelope returned to the owner because it timed out.
        e.setPriority((byte)8);
        if(getOwner() != null)
        {
          queueLock.lockQuietly();
          try
          {
            if(owner != null)
            {
              owner.incomingLock.lockQuietly();
              try
              {
                owner.incomingQueue.add(e);
                owner.waitSignal.signal();
                if(e.getReplySignal() != null)
                  e.getReplySignal().signal();
              }
              finally
              {
                owner.incomingLock.unlockQuietly();
              }
            }
          }
          finally
          {
            queueLock.unlockQuietly();
          }
        }
      }

    }
    finally
    {
      lock.unlockQuietly();
    }
    // lock is taken before each session's gate, the order dispatch and fillBatch use.
    for(int i = 0; i < sessions.size(); i++)
    {
      TransferState fs = (TransferState)sessions.elementAt(i);
      lock.lockQuietly();
      fs.gate.lockQuietly();
      try
      {
        if(fs.getHandler() == null)
          continue;
        fs.getHandler().getQueueLock().lockQuietly();
        try
        {
          // k advances only for envelopes that are kept; an expired one is removed from this same
          // queue by fillBatch, which shifts the next one into slot k.
          for(int k = 0; k < fs.getHandler().getQueue().size();)
          {
            Envelope e = (Envelope)fs.getHandler().getQueue().get(k);
            if(e.getTimeout() > 0L && now - e.getTimestamp() >= e.getTimeout())
            {
              fillBatch(fs.getHandler().getQueue(), e);
              e.setPriority((byte)8);
              if(getOwner() != null)
              {
                queueLock.lockQuietly();
                try
                {
                  if(owner != null)
                  {
                    owner.incomingLock.lockQuietly();
                    try
                    {
                      owner.incomingQueue.add(e);
                      owner.waitSignal.signal();
                      if(e.getReplySignal() != null)
                        e.getReplySignal().signal();
                    }
                    finally
                    {
                      owner.incomingLock.unlockQuietly();
                    }
                  }
                }
                finally
                {
                  queueLock.unlockQuietly();
                }
              }
            } else
            {
              k++;
            }
          }

        }
        finally
        {
          fs.getHandler().getQueueLock().unlockQuietly();
        }
      }
      finally
      {
        fs.gate.unlockQuietly();
        lock.unlockQuietly();
      }
    }

  }

  public boolean isAutoReconnect()
  {
    return autoReconnect;
  }

  /**
   * Handles addresses accepted by matchesPrefix, in the form x:serverPort[/tag]|from. For
   * "p:3:srv:80/t|h|lbl", the tag is "t", the host is "h", the label is "lbl", the token is
   * ":srv:80", the deadline is 3 and the serial is 0.
   */
  @Override
  protected boolean deliver(String to, Envelope e)
    throws MessengerException
  {
    if(to.length() > 0 && matchesPrefix(to))
    {
      int endname = to.indexOf('|');
      // An address without '|' or with nothing after it is refused with false.
      if(endname == -1)
        return false;
      String serverPort = to.substring(to.indexOf(':') + 1, endname);
      String tag = null;
      int slash = serverPort.indexOf('/');
      if(slash != -1)
      {
        tag = serverPort.substring(slash + 1);
        serverPort = serverPort.substring(0, slash);
      }
      e.setTag(tag);
      String from = to.substring(to.indexOf('|') + 1);
      if(from.length() == 0)
        return false;
      int lastbar = from.lastIndexOf('|');
      String path = null;
      // Only the last '|' splits from: the text before it becomes the host and the text after it
      // becomes the label.
      if(lastbar >= 0)
      {
        path = from.substring(0, lastbar);
        e.setHost(path);
        path = from.substring(lastbar + 1);
      } else
      {
        path = from;
      }
      e.setLabel(path);
      StringBuffer dest = new StringBuffer(serverPort);
      String namePort = null;
      VersionInfo vi = new VersionInfo();
      // Major and minor land in deadline and sessionSerial, which findSession later matches against a
      // session's total and serial.
      splitHostPort(dest, vi);
      namePort = dest.toString();
      e.setSessionSerial(vi.getMinor());
      e.setDeadline(vi.getMajor());
      e.setToken(namePort);
      e.setPriority((byte)1);
      dispatch(namePort, e);
      // true means the envelope was accepted for routing, even if dispatch only parked it in
      // requests.
      return true;
    } else
    {
      return false;
    }
  }

  public boolean isEnableDns()
  {
    return enableDns;
  }

  public byte getAuthMethod()
  {
    return authMethod;
  }

  @Override
  protected void onStateChanged()
  {
    // Runs when the channel is being disabled, or when it is enabled and has an owner.
    if(!isEnabled() || owner != null)
    {
      if(isEnabled())
      {
        // Only modes 0 and 1 run a listener. If it cannot be started, or its start signal is not
        // received within the wait, the error is logged and the channel is disabled again.
        if(getMode() == 0 || getMode() == 1)
          try
          {
            listener = createListener();
            pool.resetCompletedCount(0);
            pool.addTask(listener);
            listener.getStartedSignal().await(100000L);
          }
          catch(Exception e)
          {
            ErrorLog.logException(e);
            setEnabled(false);
          }
      } else
      {
        if(listener != null)
        {
          listener.getThread().requestStop();
          String connAddress = bindAddress;
          // The wildcard address cannot be a connect target, so the loopback address is used to
          // reach the same listener.
          if(connAddress.compareTo("0.0.0.0") == 0)
            connAddress = "127.0.0.1";
          // connect to the listening socket so that it stops waiting
          PortProbe pp = new PortProbe(connAddress, bindPort);
          pp.execute();
          try
          {
            // After the listener finishes, the pool is shut down and pending requests are flushed.
            listener.getFinishedSignal().await(1000000L);
          }
          catch(Exception e)
          {
            ErrorLog.logException(e);
          }
          listener = null;
        }
        pool.shutdown();
        flushQueue();
      }
    }
  }

  public String getAuthUser()
  {
    return authUser;
  }

  public int getSocksPort()
  {
    return socksPort;
  }

  public String getProxyHost()
  {
    return proxyHost;
  }

  public String getPassword()
  {
    return password;
  }

  public byte getSocksVersion()
  {
    return socksVersion;
  }

  public String getServerName()
  {
    return serverName;
  }

  public byte getMode()
  {
    return mode;
  }

  public String getRealm()
  {
    return realm;
  }

  public boolean isDebug()
  {
    return debug;
  }

  public boolean isSecure()
  {
    return secure;
  }

  public boolean isUsingRelay()
  {
    return usingRelay;
  }

  public boolean isPasswordRequired()
  {
    return passwordRequired;
  }

  public String getUsername()
  {
    return username;
  }

  public byte getProxyType()
  {
    return proxyType;
  }

  /**
   * Searches pending requests under lock first; if none matches, it scans every session's worker
   * queue under that session's gate without holding lock, and keeps the last match found.
   */
  @Override
  protected Envelope findById(long seq)
  {
    lock.lockQuietly();
    Envelope e = null;
    try
    {
      for(int i = 0; i < requests.size(); i++)
      {
        e = (Envelope)requests.elementAt(i);
        if(e.getPacket().getSequence() == seq)
          break;
        e = null;
      }

    }
    finally
    {
      lock.unlockQuietly();
    }
    if(e != null)
      return e;
    for(int i = 0; i < sessions.size(); i++)
    {
      TransferState fs = (TransferState)sessions.elementAt(i);
      fs.gate.lockQuietly();
      try
      {
        if(fs.getHandler() == null)
          continue;
        fs.getHandler().getQueueLock().lockQuietly();
        try
        {
          for(int k = 0; k < fs.getHandler().getQueue().size(); k++)
          {
            Envelope ee = (Envelope)fs.getHandler().getQueue().get(k);
            if(ee.getPacket().getSequence() == seq)
            {
              e = ee;
              break;
            }
          }

        }
        finally
        {
          fs.getHandler().getQueueLock().unlockQuietly();
        }
      }
      finally
      {
        fs.gate.unlockQuietly();
      }
    }

    return e;
  }

  public String getAuthHeader()
  {
    return authHeader;
  }

  public int getHttpPort()
  {
    return httpPort;
  }

  /**
   * Without auth, the dispatch key becomes the decimal major number, so "3:srv:80" is dispatched
   * as "3"; with auth, the token is used as is. A MessengerException from dispatch is discarded.
   */
  @Override
  protected void handleMessage(Envelope e)
  {
    String token = null;
    if(!requiresAuth())
    {
      VersionInfo vi = new VersionInfo();
      parseEndpoint(e.getToken(), vi);
      token = Integer.toString(vi.getMajor());
    } else
    {
      token = new String(e.getToken());
    }
    try
    {
      dispatch(token, e);
    }
    catch(MessengerException ee) { }
  }

  public boolean startSession(SyncWorker transferable, TransferState transfer)
    throws MessengerException
  {
    // Only modes 0 and 2 open sessions, and only when there is at least one pending request.
    if(requests.size() <= 0 || mode != 0 && mode != 2)
      return false;
    TransferState fs = createSession();
    getOutboundFilter();
    getInboundFilter();
    getRouter();
    SyncWorker worker = createChannel();
    // The oldest pending request decides the address, and from it the name and path of the new
    // session.
    Envelope first = (Envelope)requests.elementAt(0);
    String firstToken = first.getToken();
    // Every request whose address matches the first one (host and port) moves to the new
    // channel; removal keeps i in place.
    for(int i = 0; i < requests.size();)
    {
      Envelope e = (Envelope)requests.elementAt(i);
      if(sameAddress(firstToken, e.getToken(), false))
      {
        e.setSessionSerial(fs.getSerial());
        e.setDeadline(fs.getTotal());
        requests.remove(e);
        worker.getQueue().add(e);
      } else
      {
        i++;
      }
    }

    // The connection is taken only after matching requests have been moved into the worker's
    // queue.
    SocketConnection conn = newSession();
    worker.setConfig(this);
    try
    {
      worker.attach(conn, fs);
    }
    catch(MessengerException ex)
    {
      ErrorLog.logException(ex);
      sessions.remove(fs);
      // The moved requests go back to the pending list and the unused connection is closed.
      for(int i = 0; i < worker.getQueue().size(); i++)
        insertByPriority(requests, (Envelope)worker.getQueue().get(i), false);
      conn.setBlockingMode(true);
      return false;
    }
    // The session is added to sessions only after attach succeeds, so findSession never returns a
    // session without a worker, and the worker is then run by the thread pool.
    fs.setHandler(worker);
    fs.setName(first.getToken());
    fs.setPath(first.getToken());
    sessions.add(fs);
    pool.addTask(worker);
    return true;
  }

}
