/*
 * Connection pool whose create and idle-lookup hooks both return a new ProxySocket.
 */
package app.proxy;

public class ProxySocketFactory extends ConnectionPool
{
  @Override
  protected SocketConnection createConnection()
  {
    return new ProxySocket();
  }
  
  @Override
  protected SocketConnection findIdleConnection()
  {
    return new ProxySocket();
  }
}
