/*
 * Holds the settings and readiness checks shared by socket connections, while connect, accept,
 * send, receive, blocking mode and close are left to subclasses. A connection is backed by a
 * SocketChannel, a ServerSocketChannel or a MulticastSocket, and also carries SOCKS and HTTP proxy
 * settings plus a queue of pushed-back input. Endpoint fields change only while status is 0, 1 or
 * 2. The getters switch from configured values to the live socket's values at status 4, or 4 and 5
 * on the local side. Readiness checks look at buffered input first, then at the multicast socket
 * or the selector.
 */
package app.proxy;

import app.messaging.MessengerException;
import app.pool.ByteQueue;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.SocketException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;

public abstract class SocketConnection
{
	
	protected Selector selector;
	protected SocketChannel channel;
	protected ServerSocketChannel serverChannel;

	
	/**
	 * 0 or 1 only, set by setSendMode and setReceiveMode.
	 */
	protected byte direction = 0;
	protected String localHost = null;			// hostname to bind to, if configured
	protected int localPort = 0;				// port we should attempt to bind to
	protected String remoteHost = null;			// name of the remote host
	protected int remotePort = 0;				// remote port we intend to connect to
	protected MulticastSocket multicastSocket = null;
	protected DatagramPacket datagramPacket = null;

	/**
	 * Kept within 0 to 5 by setStatus; the endpoint setters and the getters branch on it.
	 */
	protected byte status = 0;

	/**
	 * 1 or 2 once set through setSocketType; select serves only type 1.
	 */
	protected byte socketType = 0;
	
	protected boolean useSocks = false;
	protected String socksHost = null;
	protected int socksPort = 1080;
	protected byte socksVersion = 0x05;
	protected byte authMethod = 0;
	protected String socksUser = null;
	protected String proxyPassword = null;

	protected boolean useHttpProxy = false;
	protected String proxyRemoteHost = null;
	protected int httpProxyPort = 3128;
	protected byte proxyMode = 0;

	protected String password = null;
	protected String user = null;
	
	/**
	 * Bytes pushed back by pushInput; any available byte makes the connection report readable
	 * before the socket is checked.
	 */
	protected ByteQueue inputBuffer = new ByteQueue();
	


	protected void setDirection(byte value)
	{
		if (value == 0 || value == 1)
		{
			this.direction = value;
		} else
		{
			throw new IllegalStateException();
		}
	}

	public abstract int sendFrom(byte[] buffer, int offset, int length) throws MessengerException;

	/**
	 * Endpoint settings may change only while status is 0, 1 or 2; any other status throws error
	 * 202 and keeps the old value. The three setters below follow the same rule.
	 */
	public void setLocalHost(String host) throws MessengerException
	{
		if (getStatus() == 0 || getStatus() == 1 || getStatus() == 2)
		{
			this.localHost = host;
		} else
		{
			throw new MessengerException(202);
		}
	}

	public void setLocalPort(int port) throws MessengerException
	{
		if (getStatus() == 0 || getStatus() == 1 || getStatus() == 2)
		{
			this.localPort = port;
		} else
		{
			throw new MessengerException(202);
		}
	}

	public void setRemoteHost(String host) throws MessengerException
	{
		if (getStatus() == 0 || getStatus() == 1 || getStatus() == 2)
		{
			this.remoteHost = host;
		} else
		{
			throw new MessengerException(202);
		}
	}

	public void setRemotePort(int port) throws MessengerException
	{
		if (getStatus() == 0 || getStatus() == 1 || getStatus() == 2)
		{
			this.remotePort = port;
		} else
		{
			throw new MessengerException(202);
		}
	}

	protected void setSocketType(byte socketType)
	{
		if (socketType == 1 || socketType == 2)
		{
			this.socketType = socketType;
		}
		else
		{
			throw new IllegalStateException();
		}
 	}

	public void setAuthMethod(byte method)
	{
		this.authMethod = method;
	}

	public void setProxyPassword(String proxyPassword)
	{
		this.proxyPassword = proxyPassword;
	}

	public void setSocksPort(int portNumber)
	{
		this.socksPort = portNumber;
	}

	public void setSocksHost(String socksHost)
	{
		this.socksHost = socksHost;
	}

	public void setSocksUser(String user)
	{
		this.socksUser = user;
	}

	public void setSocksVersion(byte version)
	{
		this.socksVersion = version;
	}

	/**
	 * Values outside 0 to 5 are refused with the same error 202 the endpoint setters use.
	 */
	protected void setStatus(byte value) throws MessengerException
	{
		if (value == 0 || value == 1 || value == 2 || value == 3
				|| value == 4 || value == 5)
		{
			this.status = value;
		} else
		{
			throw new MessengerException(202);
		}
	}

	public void setUseSocks(boolean value)
	{
		this.useSocks = value;
	}

	/**
	 * Turning the HTTP proxy on turns SOCKS off; turning it off leaves useSocks unchanged.
	 */
	public void setUseHttpProxy(boolean value)
	{
		this.useHttpProxy = value;

		if (value)
		{
			this.setUseSocks(false);
		}
	}

	public void setProxyRemoteHost(String host)
	{
		this.proxyRemoteHost = host;
	}

	public void setProxyMode(byte mode)
	{
		this.proxyMode = mode;
	}

	public void setUser(String user)
	{
		this.user = user;
	}

	public void setHttpProxyPort(int portNumber)
	{
		this.httpProxyPort = portNumber;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public abstract SocketConnection accept() throws MessengerException;

	/**
	 * This base reports nothing pending for any operation.
	 */
	public int pending(int operation)
    {
        return 0;
    }

	/*
	 * returns true if there is data waiting on the channel to be read
	 * 
	 * @return boolean indication of the presence of unread socket data
	 */

	public boolean hasData() throws IOException, MessengerException
	{
		// A listening socket throws IllegalStateException, and a multicast socket is polled
		// directly. A stream channel reports buffered input first, then polls the selector without
		// blocking; that poll needs socket type 1, or select throws 208. All checks run while
		// synchronized on this.
		int readyOps;

		synchronized (this)
		{
			if (serverChannel != null)
			{
				throw new IllegalStateException();
			} else if (channel == null)
			{
				if( multicastSocket != null )
				{
					// A datagram already received and still held counts as data, so repeated calls
					// do not consume further datagrams.
					if( datagramPacket != null)
					{
						return true;
					}

					int timeout = multicastSocket.getSoTimeout();
					// The poll waits at most 10 ms. A SocketTimeoutException is an
					// InterruptedIOException, and every path restores the caller's timeout.
					multicastSocket.setSoTimeout(10);
					byte payload[] = new byte[512];

					// The received datagram stays in datagramPacket for a later read;
					// DatagramPacket drops bytes beyond the 512-byte buffer.
					datagramPacket = new DatagramPacket(payload, payload.length);

					try
					{
						multicastSocket.receive(datagramPacket);
						multicastSocket.setSoTimeout(timeout);
					} 
					catch (InterruptedIOException ex)
					{
						datagramPacket = null;
						multicastSocket.setSoTimeout(timeout);
						return false;
					}
					catch (IOException ex)
					{
						datagramPacket = null;
						multicastSocket.setSoTimeout(timeout);
						throw ex;
					}

					return true;
				}
				else
				{
					throw new IllegalStateException();
				}
			} else if (inputBuffer.available() > 0)
			{
				return true;
			}

			readyOps = this.selectImmediately(SelectionKey.OP_READ) & SelectionKey.OP_READ;
		}

		return readyOps != 0;
	}


	public abstract void connect() throws MessengerException;

	public abstract void setBlockingMode(boolean blockingMode);

	/**
	 * The value is ignored; the call only sets direction 0.
	 */
	public void setSendMode(int value) throws MessengerException
	{
		setDirection((byte) 0);
	}

	@Override
	public abstract void finalize();

	public abstract void close() throws MessengerException;

	public byte getDirection()
	{
		return this.direction;
	}

	/**
	 * With status 4 or 5, the address comes from the live socket, trying the stream channel, then
	 * the server channel, then the multicast socket. If none is present, IllegalStateException is
	 * thrown. Any other status returns the configured localHost, possibly null.
	 */
	public String getLocalHost()
	{
		int status = this.status;
		InetAddress host = null;

		if (status == 4 || status == 5)
		{
			if (this.channel != null)
			{
				host = ((InetSocketAddress) this.channel.socket().getLocalSocketAddress()).getAddress();
			}
			else if(this.serverChannel != null)
			{
				host = this.serverChannel.socket().getInetAddress();
			}
			else if(this.multicastSocket != null)
			{
				host = this.multicastSocket.getLocalAddress();
			}
			else
			{			
				throw new IllegalStateException();
			}
		} 
		else
		{
			return this.localHost;
		}
		return host.getHostAddress();
	}

	/**
	 * Same order as getLocalHost, but with no live socket it falls back to the configured
	 * localPort instead of throwing.
	 */
	public int getLocalPort()
	{
		int status = this.status;

		if (status == 4 || status == 5)
		{
			if (this.channel != null)
			{
				return this.channel.socket().getLocalPort();
			}
			else if (this.serverChannel != null)
			{
				return this.serverChannel.socket().getLocalPort();
			}
			else if (this.multicastSocket != null)
			{
				return this.multicastSocket.getLocalPort();
			}
		} 

		return this.localPort;
	}

	/**
	 * The peer address is read from a socket only at status 4; a server channel never supplies
	 * one, so the configured remoteHost is returned for it.
	 */
	public String getRemoteHost()
	{
		if (this.status == 4)
		{
			if (this.channel != null)
			{
				return this.channel.socket().getInetAddress().getHostAddress();
			}
			else if (multicastSocket != null)
			{
				InetAddress host = multicastSocket.getInetAddress();
				// An unconnected socket has no peer; the configured host is returned then.
				if (host != null)
				{
					return host.getHostAddress();
				}
			}
		}

		return this.remoteHost;
	}

	/**
	 * Only a stream channel at status 4 supplies a live peer port.
	 */
	public int getRemotePort()
	{
		if (this.status == 4)
		{
			if (this.channel != null)
			{
				return this.channel.socket().getPort();
			}
		}

		return this.remotePort;
	}

	public byte getSocketType()
	{
		return this.socketType;
	}

	public byte getStatus()
	{
		return status;
	}

	/**
	 * IOException and MessengerException from hasData are swallowed and read as not readable; an
	 * IllegalStateException still propagates.
	 */
	public boolean isReadable()
	{
		boolean result = false;

		try
		{
			result = inputBuffer.available() > 0 || hasData();
		} catch (MessengerException ex)
		{
		} catch (IOException ex)
		{
		}

		return result;
	}

	public boolean isSecure()
	{
		return false;
	}

	public void configure(byte socketType) throws MessengerException
	{
		configureNetwork(socketType, true);	
	}

	/**
	 * Both arguments are ignored. The method sets JVM-wide system properties, so it affects every
	 * socket in the process rather than just this connection.
	 */
	public void configureNetwork(byte socketType, boolean preferIP4) throws MessengerException
	{
		System.setProperty("java.net.preferIPv4Stack", "true");
		System.setProperty("java.net.preferIPv6Addresses", "false");		
	}

	/**
	 * The value is ignored; the call only sets direction 1.
	 */
	public void setReceiveMode(int value) throws MessengerException
	{
		setDirection((byte) 1);
	}

	public boolean supportsTimeout()
	{
		return true;
	}

	public boolean supportsProxy()
    {
		return true;
    }
	
	public abstract int receiveFrom(byte[] buffer, int offset, int length) throws MessengerException;
	

	/**
	 * Once queued, these bytes make isReadable, hasData and select report data without consulting
	 * the socket.
	 */
	public void pushInput(byte[] content, int offset, int count)
	{
		inputBuffer.unread(content, offset, count);
	}
	
	/**
	 * Only existing stream and server channels are changed, and a multicast socket is left alone;
	 * SO_REUSEADDR affects binds made after it is set.
	 */
	public void setReuseAddress() throws SocketException
	{
		if(this.channel != null)
		{
			this.channel.socket().setReuseAddress(true);
		}
		if( this.serverChannel != null )
		{
			this.serverChannel.socket().setReuseAddress(true);
		}
	}

	
	/**
	 * Buffered input answers OP_READ without touching the selector. Only socket type 1 reaches the
	 * selector; any other type fails with 208.
	 */
	public int select(int operations, long timeoutMs) throws IOException, MessengerException
	{
		int result = 0;

		if((operations & SelectionKey.OP_READ) != 0 && inputBuffer.available() > 0)
		{
			return SelectionKey.OP_READ;
		}

		if(getSocketType() != 1 )
		{
			throw new MessengerException(208);
			
		}
		else
		{
			Set<SelectionKey> list = this.selector.keys();

			for(SelectionKey key : list)
			{
				// Every registered key's interest set is replaced by the requested operations, not
				// added to.
				key.interestOps(operations);
			}

			// A negative timeout polls with selectNow; 0 lets Selector.select block until a key is
			// ready or the selector is woken.
			if(timeoutMs < 0)
			{
				this.selector.selectNow();
			}
			else
			{
				this.selector.select(timeoutMs);
			}

			Set<SelectionKey> selKeys = this.selector.selectedKeys();
			Iterator keyIter = selKeys.iterator();
			
			while(keyIter.hasNext()) 
			{
				SelectionKey key = (SelectionKey)keyIter.next();
				
				// Keys are removed as they are read, so the next call sees only readiness from its
				// own select.
				keyIter.remove();

				if(!key.isValid())
				{
					continue;
				}
				

				// Bits from all valid keys are ORed: a key both readable and writable yields
				// OP_READ | OP_WRITE, which is 1 | 4 = 5.
				if(key.isAcceptable())
				{
					result |= SelectionKey.OP_ACCEPT;
				}

				if(key.isReadable())
				{
					result |= SelectionKey.OP_READ;
				}

				if(key.isWritable())
				{
					result |= SelectionKey.OP_WRITE;
				}
			}

		}

		return result;
	}

	/**
	 * A timeout of -1 makes select use selectNow, so this never blocks.
	 */
	public int selectImmediately(int operations) throws IOException, MessengerException
    {
		return select(operations, -1);
    }
	
}
