package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import app.messaging.Envelope;
import app.messaging.Packet;
import app.pool.LittleEndianInputStream;
import app.transfer.SyncWorker;

/**
 * Stand-in for the plant's remote screen server, which cannot be had here. It listens on a port
 * of the loopback address and speaks the transport's frames: a 4-byte little-endian length, then
 * the bytes of Envelope.writeTo. Each connection is served on its own thread; a connection that
 * sends nothing does no harm. Only urgent envelopes are answered; a reply keeps the request's
 * envelope number, has the label "intREPLY" and priority 4, keeps the request's command and carries
 * the result in the result field. Sessions are kept by id (the request's targetId), so they outlive a
 * connection.
 *
 * Settings: user "operator" with password "plant". Screens "Main" 320x240 (fields Pump, Valve,
 * Setpoint) and "Alarms" 320x200 (fields High level, Low flow, Comment); the last field of each is
 * its input field. A session starts on "Main" with the first field selected.
 *
 * Requests (command), results (result):
 *   1001 login "user\tpassword\t..." : 100 unknown user, 101 wrong password, else 1 + session id.
 *   1022 screen by name (payload)    : 1 + "width|height" and the session shows it, else 3.
 *   1029 display size                : 1.
 *   1023 poll                        : a pending event first (11 text wanted, 6 + new screen's
 *                                      name, 10 + error details, 14 session ended); else sourceId
 *                                      -1 gives 1 + "0,0\t" + PNG of the whole screen, a later
 *                                      poll 1 + "x,y\t" + PNG of the changed part, or 3.
 *   1024 navigate, key = sourceId    : 38 selects the previous field, 40 the next.
 *   1025 select, key = sourceId      : 13 on the input field asks for text (event 11).
 *   1026 command, key = sourceId     : 112 switches to "Main", 113 to "Alarms" (event 6),
 *                                      27 ends the session (event 14).
 *   Any other key of 1024-1026 is reported as an error (event 10, "unknown key <n>").
 *   1031 text (payload)              : 1 and the text is drawn; 2 when it is empty.
 *   1007 close                       : 1, and the session ends.
 *   A request for a session that does not exist gets 14.
 * The screen shows its name, the fields (the selected one framed), the last text and last key.
 */
public class ScreenServer
{
  private final int port;
  private final Map<String, String> users = new HashMap<String, String>();
  private final Map<String, Screen> screens = new LinkedHashMap<String, Screen>();
  private final String startScreen = "Main";
  private final Map<Integer, Session> sessions = new ConcurrentHashMap<Integer, Session>();
  private final Vector<Socket> clients = new Vector<Socket>();
  private int nextSession = 1000;
  private ServerSocket listener;

  private static class Screen
  {
    String name;
    int width, height;
    String[] fields;

    Screen(String name, int width, int height, String... fields)
    {
      this.name = name;
      this.width = width;
      this.height = height;
      this.fields = fields;
    }
  }

  private static class Session
  {
    Screen screen;
    int selected;
    String lastText = "";
    String lastKey = "";
    boolean ended;
    LinkedList<Object[]> events = new LinkedList<Object[]>();
    int[] shown;
  }

  public ScreenServer(int port)
  {
    this.port = port;
    users.put("operator", "plant");
    screens.put("Main", new Screen("Main", 320, 240, "Pump", "Valve", "Setpoint"));
    screens.put("Alarms", new Screen("Alarms", 320, 200, "High level", "Low flow", "Comment"));
  }

  public static void main(String[] args) throws IOException
  {
    ScreenServer server = new ScreenServer(args.length > 0 ? Integer.parseInt(args[0]) : 46100);
    server.start();
    System.out.println("Screen server stand-in listening on 127.0.0.1:" + server.getPort());
  }

  /**
   * Binds the port (0 picks a free one) and accepts connections on a thread of its own.
   */
  public void start() throws IOException
  {
    listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    Thread t = new Thread(new Runnable()
    {
      public void run()
      {
        try
        {
          while(true)
          {
            final Socket s = listener.accept();
            clients.add(s);
            Thread c = new Thread(new Runnable()
            {
              public void run()
              {
                serve(s);
              }
            }, "screen-server-conn");
            c.setDaemon(true);
            c.start();
          }
        }
        catch(IOException ex)
        {
          // the listener was closed
        }
      }
    }, "screen-server");
    t.setDaemon(true);
    t.start();
  }

  public int getPort()
  {
    return listener.getLocalPort();
  }

  /**
   * Whether the session with this id is open.
   */
  public boolean hasSession(int id)
  {
    return sessions.containsKey(id);
  }

  public void stop() throws IOException
  {
    listener.close();
    for(Socket s : clients.toArray(new Socket[0]))
      s.close();
  }

  private void serve(Socket s)
  {
    try
    {
      LittleEndianInputStream in = new LittleEndianInputStream(s.getInputStream());
      OutputStream out = s.getOutputStream();
      while(true)
      {
        byte[] frame = readFully(in, in.readInt());
        Envelope req = SyncWorker.fromFrame(frame, 0, frame.length);
        Packet result = (Packet)req.getPacket().clone();
        result.setPayload(null);
        answer(req.getPacket(), result);
        if(!req.isUrgent())
          continue;
        Envelope reply = new Envelope();
        reply.setNumber(req.getNumber());
        reply.setLabel("intREPLY");
        reply.setPriority((byte)4);
        reply.setPacket(result);
        out.write(SyncWorker.toFrame(reply));
        out.flush();
      }
    }
    catch(IOException ex)
    {
      // the peer closed, or stop() closed the socket
    }
    finally
    {
      clients.remove(s);
      try
      {
        s.close();
      }
      catch(IOException ex)
      {
      }
    }
  }

  private static byte[] readFully(InputStream in, int len) throws IOException
  {
    byte[] b = new byte[len];
    for(int off = 0; off < len;)
    {
      int n = in.read(b, off, len - off);
      if(n < 0)
        throw new EOFException();
      off += n;
    }
    return b;
  }

  private static String text(Packet p)
  {
    return p.getPayload() == null ? "" : new String(p.getPayload(), StandardCharsets.UTF_8);
  }

  private void result(Packet r, int code, String payload)
  {
    r.setResult(code);
    r.setPayload(payload == null ? null : payload.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * Computes the answer to req in r.
   */
  private void answer(Packet req, Packet r) throws IOException
  {
    if(req.getCommand() == 1001)
    {
      String[] parts = text(req).split("\t");
      String password = users.get(parts[0]);
      if(password == null)
        result(r, 100, null);
      else if(parts.length < 2 || !password.equals(parts[1]))
        result(r, 101, null);
      else
      {
        Session ss = new Session();
        ss.screen = screens.get(startScreen);
        int id;
        synchronized(this)
        {
          id = nextSession++;
        }
        sessions.put(id, ss);
        result(r, 1, Integer.toString(id));
      }
      return;
    }
    Session ss = sessions.get(req.getTargetId());
    if(ss == null)
    {
      result(r, 14, null);
      return;
    }
    synchronized(ss)
    {
      int key = req.getSourceId();
      switch(req.getCommand())
      {
      case 1022:
        Screen sc = screens.get(text(req));
        if(sc == null)
          result(r, 3, null);
        else
        {
          if(sc != ss.screen)
            show(ss, sc);
          result(r, 1, sc.width + "|" + sc.height);
        }
        break;
      case 1029:
        result(r, 1, null);
        break;
      case 1023:
        poll(ss, key, r);
        break;
      case 1024:
        ss.lastKey = "navigate " + key;
        if(key == 38 || key == 40)
          ss.selected = (ss.selected + (key == 40 ? 1 : ss.screen.fields.length - 1)) % ss.screen.fields.length;
        else
          ss.events.add(new Object[] { 10, "unknown key " + key });
        break;
      case 1025:
        ss.lastKey = "select " + key;
        if(key != 13)
          ss.events.add(new Object[] { 10, "unknown key " + key });
        else if(ss.selected == ss.screen.fields.length - 1)
          ss.events.add(new Object[] { 11, null });
        break;
      case 1026:
        ss.lastKey = "command " + key;
        if(key == 112 || key == 113)
        {
          show(ss, screens.get(key == 112 ? "Main" : "Alarms"));
          ss.events.add(new Object[] { 6, ss.screen.name });
        } else if(key == 27)
        {
          ss.ended = true;
          ss.events.add(new Object[] { 14, null });
        } else
          ss.events.add(new Object[] { 10, "unknown key " + key });
        break;
      case 1031:
        String t = text(req);
        if(t.length() == 0)
          result(r, 2, null);
        else
        {
          ss.lastText = t;
          result(r, 1, null);
        }
        break;
      case 1007:
        sessions.remove(req.getTargetId());
        result(r, 1, null);
        break;
      default:
        result(r, 0, null);
      }
    }
  }

  private void show(Session ss, Screen sc)
  {
    ss.screen = sc;
    ss.selected = 0;
    ss.shown = null;
  }

  private void poll(Session ss, int sourceId, Packet r) throws IOException
  {
    if(!ss.events.isEmpty())
    {
      Object[] ev = ss.events.removeFirst();
      result(r, (Integer)ev[0], (String)ev[1]);
      if(ss.ended)
        sessions.values().remove(ss);
      return;
    }
    BufferedImage img = draw(ss);
    int w = img.getWidth(), h = img.getHeight();
    int[] now = img.getRGB(0, 0, w, h, null, 0, w);
    int x0 = 0, y0 = 0, x1 = w - 1, y1 = h - 1;
    if(sourceId != -1 && ss.shown != null)
    {
      x0 = w;
      y0 = h;
      x1 = -1;
      y1 = -1;
      for(int y = 0; y < h; y++)
        for(int x = 0; x < w; x++)
          if(now[y * w + x] != ss.shown[y * w + x])
          {
            x0 = Math.min(x0, x);
            x1 = Math.max(x1, x);
            y0 = Math.min(y0, y);
            y1 = Math.max(y1, y);
          }
      if(x1 < 0)
      {
        result(r, 3, null);
        return;
      }
    }
    ss.shown = now;
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    png.write((x0 + "," + y0 + "\t").getBytes(StandardCharsets.US_ASCII));
    ImageIO.write(img.getSubimage(x0, y0, x1 - x0 + 1, y1 - y0 + 1), "png", png);
    r.setResult(1);
    r.setPayload(png.toByteArray());
  }

  private BufferedImage draw(Session ss)
  {
    Screen sc = ss.screen;
    BufferedImage img = new BufferedImage(sc.width, sc.height, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setColor(new Color(0x20, 0x30, 0x40));
    g.fillRect(0, 0, sc.width, sc.height);
    g.setColor(Color.WHITE);
    g.drawString(sc.name, 10, 20);
    for(int i = 0; i < sc.fields.length; i++)
    {
      g.drawString(sc.fields[i], 20, 50 + i * 25);
      if(i == ss.selected)
        g.drawRect(14, 36 + i * 25, 200, 20);
    }
    g.drawString("Text: " + ss.lastText, 10, sc.height - 35);
    g.drawString("Key: " + ss.lastKey, 10, sc.height - 15);
    g.dispose();
    return img;
  }
}
