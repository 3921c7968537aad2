/*
 * Gives one connection API over either a TCP SocketChannel or a UDP MulticastSocket, with a
 * numeric status gating each call: reads, writes and close need 4, accept needs 5, and setup needs
 * 2 or 3. Outbound TCP setup goes from setSendMode to connectSocks, connectViaHttpProxy or
 * connectChannel. The proxy paths first use connectChannel to reach the proxy, then run the
 * handshake through transact. Any reply bytes past the handshake are pushed into inputBuffer, so
 * readData returns them before reading the channel. A failed handshake calls setBlockingMode,
 * which closes the channel, server channel and selector and sets status back to 2.
 */
package app.proxy;

import app.messaging.MessengerException;
import app.pool.ErrorLog;
import app.pool.IntHolder;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;

/**
 * Socket wrapper with two transports picked by socket type. Type 1 is TCP over a non-blocking
 * SocketChannel, optionally tunneled through SOCKS 4/5 or HTTP CONNECT. Type 2 is UDP over a
 * MulticastSocket.
 */
public class ProxySocket extends SocketConnection {
   /**
    * Resolved in connect() from getLocalHost(), falling back to the machine's own address; used to
    * bind the outbound TCP channel and the UDP socket.
    */
   protected InetAddress localAddress;
   /**
    * Resolved in connectChannel; the UDP branch of writeData sends each datagram to this address.
    */
   protected InetAddress remoteAddress;
   ByteBuffer scratch = ByteBuffer.allocateDirect(1024);

   @Override
   public int sendFrom(byte[] buf, int offset, int len) throws MessengerException {
     // Delegates to writeData, so the status-4 check and the 512-byte UDP limit apply here too.
     return writeData(buf, offset, len);
   }
  /**
   * Binds to localAddress when connect() has set it, else to the resolved local host name, else to
   * any free port; an IOException becomes a MessengerException carrying the same message.
   */
  protected void openUdpSocket() throws MessengerException {
       try {
           multicastSocket = localAddress != null ? new MulticastSocket(new InetSocketAddress(localAddress, getLocalPort())) :
                   getLocalHost() != null ? new MulticastSocket(new InetSocketAddress(InetAddress.getByName(getLocalHost()), getLocalPort())) : new MulticastSocket();
       } catch (IOException ex) {
           throw new MessengerException(ex.getMessage());
       }
   }

   /**
    * accept() builds each accepted connection through this method, so overriding it changes the
    * class that accept returns.
    */
   public SocketConnection createSocket() {
     return new ProxySocket();
   } 

   /**
    * Returns true only when the proxy answers the CONNECT with HTTP/1.0 or 1.1 and status 200;
    * every exception inside is printed and turned into false.
    */
   protected boolean connectViaHttpProxy(int timeout) throws MessengerException {
     boolean bResult = false;
     int jEnd, jRest;
     
     byte[] lsReturn;
     byte[] reqBytes;
     String sReturn;
     int iRCode, iMinorV, iMajorV;
     String sReq;
     int iReqSize;

     // The real destination is saved before remoteHost and the port are overwritten with the
     // proxy's, because the CONNECT line must name the real destination.
     String sRemHost = remoteHost;
     int remPort = getRemotePort();
     IntHolder iBytesReceived = new IntHolder();
     setRemoteHost(proxyRemoteHost);
     setRemotePort(httpProxyPort);
     connectChannel(timeout);
 
     try {
       // connectChannel returns without an exception when select times out, leaving the status
       // below 4, so this check catches that case; the 550 is caught below and turns into false.
       if(status != 4) {
         throw (new MessengerException(550));
       }

      // A Proxy-Authorization header is sent only when proxyMode is 1 and both user and password
      // are non-null; otherwise the request carries no credentials.
      if((1 == proxyMode) && password != null && user != null) {
         String sPass = user  + ":" + password;

         sReq = "CONNECT " + sRemHost + ":" + remPort + " HTTP/1.1\r\n";
         sReq += "Host: " + sRemHost + ":" + remPort + "\r\n";
         sReq += "User-agent: MsgConnect\r\n";
         
         // Basic scheme: the Base64 of "user:password", e.g. "a:b" becomes "YTpi".
         sPass = Base64Encoder.encode(sPass.getBytes());

         sReq += "Proxy-Authorization: Basic " + sPass + "\r\n";
         sReq += "\r\n";
       }

       else {
         sReq = "CONNECT " + sRemHost + ":" + remPort + " HTTP/1.1\r\n";
         sReq += "Host: " + sRemHost + ":" + remPort + "\r\n";
         sReq += "User-agent: MsgConnect\r\n";
         sReq += "\r\n";
       }
       // The character count equals the byte count because the request is encoded as ASCII, one
       // byte per character.
       iReqSize = sReq.length();
       lsReturn = new byte[1024];
       try {
         reqBytes = sReq.getBytes("ascii");
       }
       catch(UnsupportedEncodingException e) {
         throw new MessengerException(550);
       }

       // waitlf true makes transact keep reading until a CRLFCRLF arrives or the timeout passes.
       // The same holder serves as both the sent and received count; transact zeroes it after
       // recording the sent size.
       if(!transact(timeout, reqBytes, iReqSize, iBytesReceived, lsReturn, 1024, iBytesReceived, true)) {
         throw (new MessengerException(0));
       }

       // 12 bytes is the shortest reply that still holds "HTTP/x.y NNN". The version digits sit at
       // offsets 5 and 7 and the status code at 9..11; "HTTP/1.1 200 OK" yields major 1, minor 1
       // and code 200.
       if(iBytesReceived.value < 12) {
         throw (new MessengerException(552));
       }

       try {
         sReturn = new String(lsReturn, 0, iBytesReceived.value);
         iMajorV = Integer.parseInt(new String(lsReturn, 5, 1), 10);
         iMinorV = Integer.parseInt(new String(lsReturn, 7, 1), 10);

         iRCode = Integer.parseInt(new String(lsReturn, 9, 3), 10);
       }
       catch (Exception e) {
         throw new MessengerException(552);
       }

       if(1 != iMajorV || (0 != iMinorV && 1 != iMinorV)) {
         throw new MessengerException(552);
       }

       // 407 is mapped to 551 and every other code except 200 to 552.
       switch(iRCode) {
       case 200:
         break;
       case 407:
         throw new MessengerException(551);
       default:
         throw new MessengerException(552);
       }
       bResult = true;

       sReturn = new String(lsReturn, 0, iBytesReceived.value);
         
       // transact returns true only after seeing CRLFCRLF, so the index is found here.
       jEnd = sReturn.indexOf("\r\n\r\n");

       // bytes received past the response header belong to the tunneled stream
       if((jEnd += 4) < iBytesReceived.value) {
         // E.g. a 39-byte header followed by 10 tunneled bytes, 49 received: jEnd is 39 after the
         // +4 and jRest is 10, so those 10 bytes go to inputBuffer.
         jRest = iBytesReceived.value - jEnd;
         pushInput(lsReturn, jEnd, jRest);
       }
     }
     catch (Exception e) {
       e.printStackTrace();
       bResult = false;
     }
     finally {
       // The teardown runs only when the channel had reached status 4.
       if(!bResult) {
         if(status == 4) {
           setBlockingMode(true);
         }
       }
     }
     return bResult;
   }

   /**
    * Copies buffered bytes from inputBuffer first, then makes one more read: for TCP one
    * non-blocking channel read, for UDP a held datagram or one freshly received. The return is the
    * total from both.
    */
   public int readData(byte[] buf, int offset, int len) throws MessengerException {
		int iRes;
		int n = 0;
                 if (getStatus() != 4)
                   throw new MessengerException(202);

                 if(len>buf.length)
                   len=buf.length;

                 if(inputBuffer.available() > 0) {
                         iRes = inputBuffer.read(buf, offset, len);

                         n+=iRes;
                         offset+=iRes;
                         len-=iRes;

                 // When the buffered bytes already fill the request, the channel or socket is not
                 // touched.
                 if(0==len)
                   return n;
                 }

                 DatagramPacket datagramPacket;
                 try {
                       if(1 == getSocketType()) {
                           ByteBuffer bb = ByteBuffer.wrap(buf, offset, len);
                           // A non-blocking read returns 0 when nothing has arrived and -1 at end
                           // of stream; either value is added to n as is.
                           iRes = channel.read(bb);

                       }
                       else {
                               // A datagram already held in the datagramPacket field is copied
                               // out, cut to len, and the field is cleared, so it is handed back
                               // only once.
                               if(null != this.datagramPacket) {
                                   if(len >= this.datagramPacket.getLength()) {
                                       len = this.datagramPacket.getLength();
                                   }
                                       byte[] buff = this.datagramPacket.getData();
                                       for(int i = 0; i < len; i++) {
                                               buf[i+offset] = buff[i];
                                       }
                                       this.datagramPacket = null;
                                       return len;
                               }
                       datagramPacket = new DatagramPacket(buf, offset, len);
                       // This blocks until a datagram arrives; bytes past len in a longer datagram
                       // are dropped by the socket.
                       multicastSocket.receive(datagramPacket);
                       iRes = datagramPacket.getLength();
                       }
                       n += iRes;
                       return n;
               } catch (IOException ex) {
                       throw new MessengerException(ex.getMessage());
               }
   }

   /**
    * For TCP it makes one non-blocking write, which may accept fewer than len bytes, or 0 when the
    * send buffer is full. For UDP the whole payload goes as a single datagram to remoteAddress.
    */
   public int writeData(byte[] buf, int offset, int len) throws MessengerException {
		int nRealWrite = 0;
               if(getStatus() != 4)
                 throw new MessengerException(202);
               if(len>buf.length)
                 len=buf.length;
               try {
                  if(1 == getSocketType()) {
                       ByteBuffer bb = ByteBuffer.wrap(buf, offset, len);
                       nRealWrite = channel.write(bb);

                  }
                  else {
                      while(len > 0) {
                          // A payload of 512 bytes or less is sent in one pass, after which len is
                          // 0 and the loop ends. E.g. 300 bytes returns 300, while 600 bytes
                          // throws 52 before anything is sent.
                          if(len <= 512) {
                                  int nFragmentSize = len;
                                  DatagramPacket datagramPacket = new DatagramPacket(buf, offset, len, remoteAddress, getRemotePort());
                                  len -= nFragmentSize;
                                  offset += nFragmentSize;
                              try{  multicastSocket.send(datagramPacket); }catch(IOException ex){throw new MessengerException(ex.getMessage());}
                              nRealWrite = nFragmentSize;
                          }
                          else {
                              throw new MessengerException(52);
                          }
                      }

                  }
               } catch (IOException ex) {
			// The IOException is logged, then rethrown with its message.
			ErrorLog.logException(ex);
			 throw new MessengerException(ex.getMessage());
	}
               return nRealWrite;
   }

   @Override
   public SocketConnection accept() throws MessengerException {
                String remHost, locHost;
                        if(getStatus() != 5)
                          throw new MessengerException(202);
               if(getSocketType() == 2) {
	           throw new MessengerException(208);
               }
               try {
                        SocketChannel newChannel = serverChannel.accept();
                        SocketConnection newClient = null;
                        if(null != newChannel) {
                          newClient = createSocket();
                          // This has to come before setStatus 4, since configureNetwork only runs
                          // from status 0 or 2 and sets the status to 2 itself.
                          newClient.configureNetwork((byte) 1, false);
                          newClient.channel = newChannel;

                          // An accepted channel gets its own non-blocking mode and selector,
                          // matching what connectChannel sets up for outbound connections.
                          newClient.channel.configureBlocking(false);

                          newClient.selector = Selector.open();
                          newClient.channel.register(newClient.selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
                          newClient.setDirection((byte) 1);
                          newClient.setLocalPort(newChannel.socket().getLocalPort());
                          newClient.setRemotePort(newChannel.socket().getPort());

                          locHost = ((InetSocketAddress)newChannel.socket().getLocalSocketAddress()).getAddress().getHostAddress();
                          remHost = newChannel.socket().getInetAddress().getHostAddress();


                          newClient.setLocalHost(locHost);
                          newClient.setRemoteHost(remHost);
                          newClient.setStatus((byte) 4);
                        }
                        return newClient;
                    } catch (IOException ex) {
                      throw new MessengerException(ex.getMessage());
               }
   }
   
   /**
    * SOCKS handshake over a channel opened to socksHost:socksPort. Leftover reply bytes are pushed
    * to the input buffer for readData. Returns false on any failure, with channels closed.
    */
   protected boolean connectSocks(int timeout) throws MessengerException {
     boolean bResult = false;

     int len, iErr;

     int sReqSize;
     int jStart, jEnd, jRest;

     // The target is saved before remoteHost and the port are pointed at the SOCKS proxy.
     String sRemHost = remoteHost;
     int remPort = getRemotePort();
     setRemoteHost(socksHost);
     setRemotePort(socksPort);
     connectChannel(timeout);
     byte[] lsReq = new byte[1024];
     IntHolder iBytesReceived = new IntHolder();
     try {
         // A connect timeout leaves the status below 4, and the finally block then tears down.
         if(getStatus() != 4)
           return false;
         if(5 == socksVersion) {
           // Greeting: authMethod 0 offers only "no auth" as 5,1,0 (3 bytes); authMethod 1 offers
           // no-auth and username/password as 5,2,0,2 (4 bytes).
           switch(authMethod) {
           case 0:
         lsReq[0] = 5;
         lsReq[1] = 1;
         lsReq[2] = 0;
         lsReq[3] = 0;
         sReqSize = 3;
             break;
           case 1:
         lsReq[0] = 5;
         lsReq[1] = 2;
         lsReq[2] = 0;
         lsReq[3] = 2;
         sReqSize = 4;
             break;
           default:
         sReqSize = 4;
         }

           iBytesReceived.setValue(0);

           // sendAndReceive returns after the first read that follows hasData, so a reply split
           // across reads is only partly seen.
           if(!sendAndReceive(timeout, lsReq, sReqSize, iBytesReceived, lsReq, 1024, iBytesReceived)) {
             throw new MessengerException(0);
           }

           len = iBytesReceived.getValue();

           // Method byte 0xFF means the proxy accepted none of the offered methods.
           if(5 == lsReq[0] && (byte) 0xFF == lsReq[1]) {
             throw new MessengerException(501);
           }

           // Method 2 chosen: sub-negotiation version 1, then the length and bytes of socksUser,
           // then the length and bytes of proxyPassword.
           if(5 == lsReq[0] && 2 == lsReq[1]) {
         len = socksUser.length();
         lsReq[0] = 1;
         lsReq[1] = (byte)len;
         System.arraycopy(socksUser.getBytes(), 0, lsReq, 2, len);
         sReqSize = proxyPassword.length();
         lsReq[len+2] = (byte)sReqSize;
         System.arraycopy(proxyPassword.getBytes(), 0, lsReq, len+3, sReqSize);
         iBytesReceived.setValue(len);
         if(!sendAndReceive(timeout, lsReq, len + 3 + sReqSize, iBytesReceived, lsReq, 1024, iBytesReceived)) {
           throw new MessengerException(0);
         }

         // Byte 1 of the sub-negotiation reply is its status; any nonzero value means the
         // credentials were rejected.
         if(0 != lsReq[1]) throw new MessengerException(502);
           }

           // CONNECT request: version 5, command 1, reserved 0, address type 1 (IPv4), the first
           // four address bytes at 4..7, and the port big-endian at 8..9. E.g. port 8080 = 0x1F90
           // gives 0x1F, 0x90.
           InetAddress rm = InetAddress.getByName(sRemHost);
           System.arraycopy(rm.getAddress(), 0, lsReq, 4, 4);

           lsReq[2] = 0;
           lsReq[3] = 1;
           lsReq[0] = 5;
           lsReq[1] = 1;

           lsReq[8] = (byte)((remPort & 0xFF00) / 256);
           lsReq[9] = (byte)(remPort & 0xFF);
           sReqSize = 10;

           if(!sendAndReceive(timeout, lsReq, sReqSize, iBytesReceived, lsReq, 1024, iBytesReceived)) {
             throw new MessengerException(0);
           }
         
     len = iBytesReceived.getValue();

           // Only reply code 0 succeeds. Codes 1..8 map to errors 503..510, and any other code
           // throws MessengerException(0).
           switch(lsReq[1]) {
           case 0:
             iErr = 0;
                             bResult = true;
             break;
           case 1:
             iErr = 503;
             break;
           case 2:
             iErr = 504;
             break;
           case 3:
             iErr = 505;
             break;
           case 4:
             iErr = 506;
             break;
           case 5:
             iErr = 507;
             break;
           case 6:
             iErr = 508;
             break;
           case 7:
             iErr = 509;
             break;
           case 8:
             iErr = 510;
             break;
           default:
             iErr = 0;
           }

           if(!bResult) {
             throw new MessengerException(iErr);
           }
           else {
             // length of the reply depends on the bound address type
             switch(lsReq[3]) {
             case 1: //v4
               len = 10;
               break;               
             case 3: //domain
               // A domain reply holds 4 header bytes, a length byte, the name and 2 port bytes; an
               // 11-character name gives 2+4+1+11 = 18.
               len = (2 + 4 + 1 + (lsReq[4] & 0xFF));
               break;
             case 4: //v6
               len = 22;
               break;
             default:
               len = -1;
               break;
             }
           
             if(-1 == len) {
               throw new MessengerException(503);
             }
           
             // E.g. a 10-byte IPv4 reply with 14 bytes received pushes 4 bytes to inputBuffer.
             if((jRest = iBytesReceived.value - len) > 0) {
               pushInput(lsReq, len, jRest);
             }
           }
         }

         else {
           // SOCKS4 request: version 4, command 1, port in bytes 2..3, IPv4 address in 4..7, then
           // socksUser as a NUL-terminated user id.
           lsReq[0] = 4;
           lsReq[1] = 1;

           // Big-endian port: 443 gives 0x01, 0xBB.
           lsReq[2] = (byte)((remPort & 0xFF00) / 256);
           lsReq[3] = (byte)(remPort% 256);

           len = socksUser.length();
           System.arraycopy(socksUser.getBytes(), 0, lsReq, 8, len);
           sReqSize = 8+len+1;

           // The NUL sits just after the user id; a 5-character user makes a 14-byte request with
           // the NUL at index 13.
           lsReq[sReqSize-1] = 0;

      InetAddress rm = InetAddress.getByName(sRemHost);
         System.arraycopy(rm.getAddress(), 0, lsReq, 4, 4);
         
      if(!sendAndReceive(timeout, lsReq, sReqSize, iBytesReceived, lsReq, 1024, iBytesReceived)) {
        throw new MessengerException(0);
      }
      // In a SOCKS4 reply, byte 1 equal to 90 means the request was granted.
      if(lsReq[1] != 90) {
        throw new MessengerException(504);
      }

      bResult = true;
      // A SOCKS4 reply is 8 bytes; anything after them belongs to the tunneled stream.
      jStart = 8;
               jEnd = iBytesReceived.value;
      if((jRest = jEnd - jStart) > 0) {
        pushInput(lsReq, jStart, jRest);
      }
   }
       }
       catch(Exception e) {
         e.printStackTrace();
         bResult = false;
       }
     finally {
       // Any failure, thrown or returned, closes the channels and sets the status back to 2.
       if(!bResult) {
         setBlockingMode(true);
       }
     }
     return bResult;
   }

   protected boolean sendAndReceive(int timeout, byte[] pSndBuffer, int pSndBytes, IntHolder pSndBytesSent, byte[] pRcvBuffer, int pRcvBufferSize, IntHolder pRcvBytesReceived) throws IOException, InterruptedException, MessengerException {
     // Same as transact without waiting for a header end: it returns after the first read once
     // hasData reports data.
     return transact(timeout, pSndBuffer, pSndBytes, pSndBytesSent, pRcvBuffer, pRcvBufferSize, pRcvBytesReceived, false);
   }
   
   /**
    * Sends the whole request through writeData and records pSndBytes as sent. It then polls
    * hasData every 10 ms, appending each read at the running offset, until it is done or the
    * timeout expires; a timeout of 0 means no limit. It returns false on timeout.
    */
   protected boolean transact(int timeout, byte[] pSndBuffer, int pSndBytes, IntHolder pSndBytesSent, byte[] pRcvBuffer, int pRcvBufferSize, IntHolder pRcvBytesReceived, boolean waitlf) throws IOException, InterruptedException, MessengerException {
     int bytesRead;
     long start = System.currentTimeMillis();
     long now = System.currentTimeMillis();
     int received = 0;

     writeData(pSndBuffer, 0, pSndBytes);
     pSndBytesSent.setValue(pSndBytes);
     // callers may pass one holder for both counts, so the received count starts from zero here
     pRcvBytesReceived.setValue(0);

     // Callers reuse one array for request and reply, so the earlier request bytes are cleared
     // before the reply lands.
     for(int i = 0; i < pRcvBufferSize; i++) {
       pRcvBuffer[i] = 0;
     }

     while((0 == timeout ) || ((timeout+start) > now)) {
       if(hasData()) {
         byte[] readTmp = new byte[pRcvBufferSize];
         bytesRead = readData(readTmp, 0, pRcvBufferSize);

           for(int i = 0; i < bytesRead; i++)
             pRcvBuffer[received+i] = readTmp[i];
           received += bytesRead;
           // The remaining space shrinks with each read, so the total never overflows the buffer.
           // E.g. with 1024, a first read of 300 leaves at most 724 for the next.
           pRcvBufferSize-=bytesRead;
           pRcvBytesReceived.setValue(pRcvBytesReceived.getValue() + bytesRead);
           if(!waitlf) {
             return true;
           } else {
             // wait for the blank line that ends an HTTP header
             for(int i = 0; i <= pRcvBytesReceived.value - 4; i++) {
               if((0x0D == pRcvBuffer[i]) && (0x0A == pRcvBuffer[i+1]) && (0x0D == pRcvBuffer[i+2]) && (0x0A == pRcvBuffer[i+3])) {
                 return true;
               }
             }
           }
       }
       else {
         Thread.sleep(10);
       }
       now = System.currentTimeMillis();
     }
     return false;
   }
   
   @Override
   public void connect() throws MessengerException {
       if(getStatus() != 2 && getStatus() != 3)
            throw new MessengerException(202);

           if(getLocalPort() > 0 && getLocalPort() < 0xFFFF) {
               if(getLocalHost() != null) {
                       try {
                               localAddress = InetAddress.getByName(getLocalHost());
                       } catch (UnknownHostException ex) {
                               try {
                                       // An unknown local host name falls back to the machine's
                                       // own address; error 204 is thrown only if that also fails.
                                       localAddress = InetAddress.getLocalHost();
                               } catch (UnknownHostException ex1) {
                                       throw new MessengerException(204);
                               }
                       }
               }
               else {
                       try {
                               localAddress = InetAddress.getLocalHost();
                       } catch (UnknownHostException ex) {
                               throw new MessengerException(204);
                       }
               }
               if(getSocketType() == 2 && multicastSocket == null) {
                               openUdpSocket();
               }
                       setStatus((byte) 3);
           }
           else {
               setLocalPort(0);
           }
   }

   /**
    * Opens a non-blocking channel, connects it and waits on a selector for up to timeout ms, where
    * a value of 0 or less means 30000. Status 4 is set only when finishConnect succeeds. If select
    * times out, the method returns quietly with the status unchanged, so callers must check the
    * status. The remote port must be 1..65534, else 204.
    */
   protected void connectChannel(int timeout) throws MessengerException {
                   if((getStatus() != 2) && (getStatus() != 3))
                     throw new MessengerException(202);

                   if(null == getRemoteHost()) {
                     throw new MessengerException(204);
                   }
                   try {
           // Clearing it first leaves the field null when the lookup fails.
           remoteAddress = null;
           remoteAddress = InetAddress.getByName(getRemoteHost());
         } catch (UnknownHostException ex) {
           throw new MessengerException(204);
         }
         if(getRemotePort() > 0 && getRemotePort() < 0xFFFF) {

           // This fills localAddress, which the bind below depends on.
           connect();

           try {
               if(getSocketType() == 1) {
                 channel = SocketChannel.open();
              if(getLocalPort() !=0) {
                  channel.socket().bind(new InetSocketAddress(localAddress, getLocalPort()));
              }

              if(timeout <= 0)
                timeout = 30000;
            
               channel.configureBlocking(false);
        
               channel.connect(new InetSocketAddress(remoteAddress, getRemotePort()));
               selector = Selector.open();
               channel.register(selector, channel.validOps());
             if(selector.select(timeout) > 0) {
               SelectionKey rs = selector.selectedKeys().iterator().next();
               if(rs.isValid() && rs.isConnectable()) {
                 if(channel.finishConnect()) {
                   // The superclass version is called because this class's own setSendMode would
                   // start connection setup all over again.
                   super.setSendMode(timeout);
                   setStatus((byte) 4);
                 }
                 else {
                   rs.cancel();
                   throw new MessengerException(205);
                 }
               }
               // The selected keys are cleared so a later select on this selector does not see the
               // old connect key.
               selector.selectedKeys().clear();
             }
               }
           } catch (IOException ex) {
              throw new MessengerException(ex.getMessage());
           }
         }
      else {
        throw new MessengerException(204);
      }
   }

   @Override
   public void setBlockingMode(boolean bBlockNonConnected) {
      try {
      if(null != channel) {
        channel.close();
        channel = null;
      }
      if(null != serverChannel) {
        serverChannel.close();
        serverChannel = null;
      }
      if(null != selector) {
        selector.close();
        selector = null;
      }
      if(null != multicastSocket) {
              multicastSocket.close();
              multicastSocket = null;
              openUdpSocket();
      }
    } catch (MessengerException ex) {

    } catch (IOException ex) {
    } finally {
       try {
      setStatus((byte) 2);
     } catch (MessengerException ex) {
     }
    }
   }
   
   @Override
   public void setSendMode(int timeout) throws MessengerException {
           if(getSocketType() == 1) {
          if(useSocks) {
                connectSocks(timeout);
          } else {
            if(useHttpProxy)
              connectViaHttpProxy(timeout);
            else
                   connectChannel(timeout);
          }
           }
   }

    @Override
    public void finalize() {
        setBlockingMode(false);
    }

    @Override
    public void close() throws MessengerException {
    	if(getStatus() != 4)
                throw new MessengerException(202);

                try {
        if(getSocketType() == 1) {
          channel.socket().getOutputStream().flush();
        }
                } catch (IOException ex) {
                       ErrorLog.logException(ex);
                       throw new MessengerException(ex.getMessage());
               }
    }

     @Override
     public void configureNetwork(byte socketType, boolean preferIP4) throws MessengerException {
         super.configureNetwork(socketType, preferIP4);

   	 if(getStatus() != 0 && getStatus() != 2)
           throw new MessengerException(202);
 
         setSocketType(socketType);
         setStatus((byte) 2);
   }

     @Override
     public void setReceiveMode(int queueLength) throws MessengerException {
   	 if(getStatus() != 3 && getStatus() != 2)
           throw new MessengerException(202);

         if(getStatus() == 2) {
           connect();
         }
         
     try {
       if(getSocketType() == 2) {
           setDirection((byte) 1);
       } else {
             serverChannel = ServerSocketChannel.open();
             serverChannel.configureBlocking(false);
        serverChannel.socket().bind(new InetSocketAddress(getLocalPort()), queueLength);

             selector = Selector.open();
             serverChannel.register(selector, SelectionKey.OP_ACCEPT);
       super.setReceiveMode(queueLength);
       }
       setStatus((byte) 5);
     } catch (Exception ex) {
       ex.printStackTrace();
       throw new MessengerException(205);
     }
   }

   @Override
   public int receiveFrom(byte[] buf, int offset, int len) throws MessengerException{
                return readData(buf, offset, len);
   }
}
