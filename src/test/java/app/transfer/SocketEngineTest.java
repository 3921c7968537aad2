/*
 * Drives a SocketEngine through a MessageBroker against a local ScreenServer or hand-made sockets.
 * The test object itself is the reply, event and packet-code callback. A queued request moves
 * forward only while dispatchMessages runs, so pump calls it in a loop until a condition holds or
 * five seconds pass. Each test tells success, timeout and each failure code apart by checking
 * which of replies, events and codes were filled.
 */
package app.transfer;

import static org.junit.Assert.*;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import app.messaging.Envelope;
import app.messaging.EventHandler;
import app.messaging.MessageBroker;
import app.messaging.MessageCallback;
import app.messaging.MessageListener;
import app.messaging.Packet;
import app.pool.IntHolder;
import app.pool.LittleEndianInputStream;
import app.pool.VersionInfo;
import server.ScreenServer;

public class SocketEngineTest implements MessageCallback, EventHandler, MessageListener
{
  private ScreenServer server;
  private MessageBroker broker;
  private SocketEngine engine;
  /**
   * Vector makes the adds and reads from callbacks synchronized.
   */
  private final List<Packet> replies = new Vector<Packet>();
  private final List<Integer> codes = new Vector<Integer>();
  private int events;

  public void onReply(Object state, Packet p) { replies.add(p); }
  public void onEvent(Object state, Packet p) { events++; }
  public void onPacket(Object state, Packet p, int code) { codes.add(code); }

  @Before
  public void setUp() throws Exception
  {
    // Port 0 lets the server choose a free port, which tests read back with getPort. The broker
    // and engine are new for every test, and tests override the timeout, reconnect delay and
    // retries they need.
    server = new ScreenServer(0);
    server.start();
    broker = new MessageBroker();
    engine = new SocketEngine();
    engine.setOwner(broker);
    engine.setMode((byte)2);
    engine.setTimeout(2000);
    engine.setReconnectDelay(10);
    engine.setEnabled(true);
  }

  @After
  public void tearDown() throws Exception
  {
    // The broker is closed before the server stops.
    broker.close();
    server.stop();
  }

  private static String address(int port) { return "socket:127.0.0.1:" + port + "|MSQ"; }

  /**
   * Command 1001 carries tab-separated text fields. Tests that reach the server expect a reply
   * with result 1 and a decimal payload.
   */
  private static Packet login()
  {
    Packet p = new Packet();
    p.setCommand(1001);
    p.setDataType((byte)1);
    p.setPayload("operator\tplant\t320\t240\t256\ten-US\t0\t0".getBytes());
    return p;
  }

  private void send(int port, int timeout) throws Exception
  {
    broker.sendAsynchronous(address(port), login(), timeout, this, this, this, null, null);
  }

  // runs the broker as the app's poll timer does, until done or 5 s have passed
  private void pump(BooleanSupplier done) throws Exception
  {
    for(long end = System.currentTimeMillis() + 5000; !done.getAsBoolean(); Thread.sleep(10))
    {
      assertTrue("timed out", System.currentTimeMillis() < end);
      broker.dispatchMessages();
    }
  }

  /**
   * Binds a system-chosen port and closes it, giving a port where nothing listens until a test
   * starts a server there.
   */
  private static int freePort() throws Exception
  {
    ServerSocket s = new ServerSocket(0);
    s.close();
    return s.getLocalPort();
  }

  /**
   * Reads one frame: a little-endian int length, then that many bytes. It loops because read may
   * return fewer bytes than asked. SyncWorker.fromFrame then decodes the bytes.
   */
  private static Envelope readFrame(InputStream in) throws Exception
  {
    LittleEndianInputStream lin = new LittleEndianInputStream(in);
    byte[] b = new byte[lin.readInt()];
    for(int off = 0; off < b.length; off += lin.read(b, off, b.length - off));
    return SyncWorker.fromFrame(b, 0, b.length);
  }

  @Test
  public void asynchronousRequestGetsItsReply() throws Exception
  {
    send(server.getPort(), 10000);
    pump(() -> replies.size() == 1);
    assertEquals(1001, replies.get(0).getCommand());
    assertEquals(1, replies.get(0).getResult());
    // parseInt throws, and so fails the test, unless the payload is a decimal number.
    Integer.parseInt(new String(replies.get(0).getPayload()));
    assertTrue(codes.isEmpty());
  }

  @Test
  public void synchronousRequestReturnsResult() throws Exception
  {
    Packet p = login();
    IntHolder result = new IntHolder();
    // The call blocks until the reply comes, puts its result in the holder and leaves the reply's
    // decimal payload in p.
    assertTrue(broker.sendSynchronous(address(server.getPort()), p, 5000, true, null, result));
    assertEquals(1, result.value);
    Integer.parseInt(new String(p.getPayload()));
  }

  @Test
  public void postLeavesQueueOnceWritten() throws Exception
  {
    Packet p = new Packet();
    p.setCommand(1024);
    p.setSourceId(40);
    broker.post(address(server.getPort()), p, null);
    // A post opens one session at once. The test waits until that worker's queue is empty, then
    // expects the session still open with no reply and no code.
    assertEquals(1, engine.getSessions().size());
    SyncWorker w = ((TransferState)engine.getSessions().get(0)).getHandler();
    pump(() -> w.getQueue().isEmpty());
    assertEquals(1, engine.getSessions().size());
    assertTrue(codes.isEmpty() && replies.isEmpty());
  }

  @Test
  public void refusedConnectionReportsConnectionFailed() throws Exception
  {
    engine.setRetries(1);
    send(freePort(), 10000);
    pump(() -> codes.size() == 1);
    // With one retry against a closed port, exactly one code, 205, must arrive, and the failed
    // session must be removed.
    assertEquals(205, (int)codes.get(0));
    assertTrue(engine.getSessions().isEmpty());
  }

  @Test
  public void retriesReachServerStartedLate() throws Exception
  {
    engine.setRetries(20);
    engine.setReconnectDelay(50);
    int port = freePort();
    send(port, 10000);
    // The request keeps retrying for 200 ms before the late server binds the port. Twenty retries
    // 50 ms apart cover that gap.
    Thread.sleep(200);
    ScreenServer late = new ScreenServer(port);
    late.start();
    try
    {
      pump(() -> replies.size() == 1);
    }
    finally
    {
      late.stop();
    }
    assertTrue(codes.isEmpty());
  }

  @Test
  public void expiredEnvelopeTimesOutInsteadOfRetry() throws Exception
  {
    broker.dispatchMessages(); // the broker's own cleanup then waits 10 s
    engine.setReconnectDelay(50);
    engine.setRetries(1);
    // With a 1 ms timeout the envelope expires before a retry, so the event callback fires once
    // and no code is reported.
    send(freePort(), 1);
    pump(() -> events == 1);
    assertTrue(codes.isEmpty());
  }

  @Test
  public void peerClosingReportsConnectionLost() throws Exception
  {
    final ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    new Thread(() -> {
      try(Socket s = peer.accept())
      {
        // The peer reads one frame and closes without answering. The engine must report 206 and
        // drop the session.
        readFrame(s.getInputStream());
      }
      catch(Exception ex) { }
    }).start();
    send(peer.getLocalPort(), 10000);
    pump(() -> codes.size() == 1);
    peer.close();
    assertEquals(206, (int)codes.get(0));
    assertTrue(replies.isEmpty() && engine.getSessions().isEmpty());
  }

  @Test
  public void idleSessionIsClosed() throws Exception
  {
    // With a 100 ms heartbeat interval, the session left idle after the reply is closed without
    // any code.
    engine.setHeartbeatInterval(100);
    send(server.getPort(), 10000);
    pump(() -> replies.size() == 1);
    pump(() -> engine.getSessions().isEmpty());
    assertTrue(codes.isEmpty());
  }

  @Test
  public void listenersOfMode1And0CancelAPeersRequestWithTheirCode() throws Exception
  {
    // Runs mode 1 first, then mode 0. Each round uses a new peer broker and a listener on a fresh
    // port.
    for(byte mode = 1; mode >= 0; mode--)
    {
      MessageBroker peer = new MessageBroker();
      SocketEngine listener = new SocketEngine();
      listener.bindPort = freePort();
      listener.setOwner(peer);
      listener.setMode(mode);
      listener.setEnabled(true);
      codes.clear();
      send(listener.bindPort, 10000);
      // the peer's broker takes the request and, with no handler for it, answers with code 5
      pump(() -> { peer.dispatchMessages(); return codes.size() == 1; });
      assertEquals(5, (int)codes.get(0));
      assertTrue(replies.isEmpty());
      long t = System.currentTimeMillis();
      peer.close();
      assertTrue(System.currentTimeMillis() - t < 2500); // the probe wakes the listener
    }
  }

  @Test
  public void disablingHandsBackTheRequestsAwaitingAReply() throws Exception
  {
    final ServerSocket peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
    final List<Envelope> read = new Vector<Envelope>();
    new Thread(() -> {
      try(Socket s = peer.accept())
      {
        while(true)
          read.add(readFrame(s.getInputStream()));
      }
      catch(Exception ex) { }
    }).start();
    send(peer.getLocalPort(), 10000);
    send(peer.getLocalPort(), 10000);
    // Both requests have reached the peer, which never answers, so both are still waiting when the
    // engine is disabled. One dispatch then delivers code 51 for each, and neither a reply nor an
    // event arrives.
    pump(() -> read.size() == 2);
    engine.setEnabled(false);
    broker.dispatchMessages();
    peer.close();
    assertEquals(2, codes.size());
    assertEquals(51, (int)codes.get(0));
    assertEquals(51, (int)codes.get(1));
    assertTrue(replies.isEmpty() && events == 0);
  }

  @Test
  public void deliveredTargetWithANumberFirstHasNoMinor() throws Exception
  {
    // "3:srv:80" parses to major 3, minor 0, host srv and port 80.
    VersionInfo vi = new VersionInfo();
    assertTrue(ProxyClient.parseEndpoint("3:srv:80", vi));
    assertEquals(3, vi.getMajor());
    assertEquals(0, vi.getMinor());
    assertEquals("srv", vi.getHost());
    assertEquals(80, vi.getPort());
  }
}
