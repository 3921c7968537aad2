package app.transfer;

import java.nio.channels.SelectionKey;

import app.messaging.MessengerException;
import app.pool.ErrorLog;
import app.pool.Latch;
import app.pool.PoolTask;
import app.proxy.SocketConnection;

/**
 * Listens on the client's bind address and port and starts a session for every connection it
 * accepts. startedSignal is raised once listening has begun (or failed to), finishedSignal once
 * the task has ended.
 */
public class ListenerTask extends PoolTask
{
  protected ProxyClient client;
  protected SocketConnection connection;
  protected Latch startedSignal;
  protected Latch finishedSignal;

  public ListenerTask()
  {
    client = null;
    connection = null;
    startedSignal = new Latch();
    finishedSignal = new Latch();
  }

  public void setClient(ProxyClient client)
  {
    this.client = client;
  }

  public void setConnection(SocketConnection connection)
  {
    this.connection = connection;
  }

  public Latch getStartedSignal()
  {
    return startedSignal;
  }

  public Latch getFinishedSignal()
  {
    return finishedSignal;
  }

  @Override
  public void execute()
  {
    try
    {
      connection.configure((byte)1);
      connection.setLocalHost(client.getBindAddress());
      connection.setLocalPort(client.getBindPort());
      // ProxySocket.setReceiveMode binds the listening channel with this backlog.
      connection.setReceiveMode(50);
    }
    catch(MessengerException ex)
    {
      ErrorLog.logException(ex);
      startedSignal.signal();
      finishedSignal.signal();
      return;
    }
    startedSignal.signal();
    try
    {
      // The wait is bounded, and a PortProbe connecting wakes it at once when the client stops.
      while(!isStopped())
      {
        if(connection.select(SelectionKey.OP_ACCEPT, 5000L) == 0)
          continue;
        SocketConnection conn = connection.accept();
        if(conn == null)
          continue;
        if(isStopped())
        {
          conn.setBlockingMode(true);
          break;
        }
        TransferState fs = client.createSession();
        SyncWorker worker = client.createChannel();
        worker.setConfig(client);
        worker.attach(conn, fs);
        fs.setHandler(worker);
        fs.setName(conn.getRemoteHost() + ":" + conn.getRemotePort());
        fs.setPath(fs.getName());
        client.getSessions().add(fs);
        client.pool.addTask(worker);
      }
    }
    catch(Exception ex)
    {
      ErrorLog.logException(ex);
    }
    finally
    {
      connection.setBlockingMode(true);
      finishedSignal.signal();
    }
  }
}
