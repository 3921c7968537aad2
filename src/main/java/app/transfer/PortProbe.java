package app.transfer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import app.pool.ErrorLog;
import app.pool.PoolTask;

/**
 * Connects to a port and closes at once, so that a listener waiting there wakes up.
 */
public class PortProbe extends PoolTask
{
  protected String host;
  protected int port;

  public PortProbe(String host, int port)
  {
    this.host = host;
    this.port = port;
  }

  @Override
  public void execute()
  {
    Socket socket = new Socket();
    try
    {
      socket.connect(new InetSocketAddress(host, port), 1000);
    }
    catch(IOException ex)
    {
      ErrorLog.logException(ex);
    }
    try
    {
      socket.close();
    }
    catch(IOException ex)
    {
      ErrorLog.logException(ex);
    }
  }
}
