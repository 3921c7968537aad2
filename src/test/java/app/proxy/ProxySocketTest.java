/*
 * Runs a small HTTP proxy on a loopback port in a background thread, points a ProxySocket at it
 * with a user and password, and checks the header block the proxy received. The proxy thread
 * stores each request line up to the blank line, answers 200, and then blocks until the client
 * closes. The test reads the stored text only after joining that thread.
 */
package app.proxy;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class ProxySocketTest
{
  @Test
  public void httpConnectSendsUserColonPasswordAsBasicCredentials() throws Exception
  {
    // Port 0 lets the system choose a free port. The backlog is 5, and the socket binds to the
    // loopback address only.
    try(ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress()))
    {
      StringBuilder request = new StringBuilder();
      Thread t = new Thread(() -> {
        try(Socket s = proxy.accept())
        {
          BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII));
          for(String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine())
            request.append(line).append('\n');
          s.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
          in.read(); // until the client closes
        }
        catch(Exception ex) { }
      });
      t.start();
      ProxySocket socket = new ProxySocket();
      socket.configure((byte)1);
      socket.setRemoteHost("localhost");
      socket.setRemotePort(46100);
      socket.setUseHttpProxy(true);
      socket.setProxyMode((byte)1);
      socket.setProxyRemoteHost("127.0.0.1");
      socket.setHttpProxyPort(proxy.getLocalPort());
      socket.setUser("operator");
      socket.setPassword("plant");
      socket.setSendMode(5000);
      // The status is taken after all the settings above are applied. It is compared with 4 only
      // after the proxy thread has been joined.
      int status = socket.getStatus();
      socket.setBlockingMode(true);
      // The join is bounded at 5 s, so a proxy thread that hangs cannot stall the test.
      t.join(5000);
      assertEquals(4, status);
      // The expected header value is the Base64 of "operator:plant", built from the user and
      // password set above. The newline that the recorder appends to each line ends it.
      String credentials = Base64.getEncoder().encodeToString("operator:plant".getBytes(StandardCharsets.US_ASCII));
      assertTrue(request.toString(), request.toString().contains("Proxy-Authorization: Basic " + credentials + "\n"));
    }
  }
}
