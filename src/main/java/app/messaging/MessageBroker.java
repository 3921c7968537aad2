package app.messaging;

import app.pool.Latch;
import app.pool.LatchPool;
import app.pool.OwnedLock;
import app.pool.ThreadPool;
import app.pool.ErrorLog;
import app.pool.IntHolder;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Moves envelopes between senders and registered channels and matches the answers back to them.
 * routeMessage hands a new envelope to the first matching enabled channel. Answers come back in
 * one of two ways: through processReply against outgoingQueue, or through processIncoming draining
 * incomingQueue, which calls the reply, event or cancel callback chosen by priority.
 * sendSynchronous blocks on the envelope's own reply latch alongside the shared dispatch and wait
 * latches, draining the queues between waits. Each queue has its own OwnedLock, and close nulls
 * the shared fields, so close must be the last call.
 */
public class MessageBroker implements Serializable, Cloneable
{
	private Vector deferredList;
	private boolean shutdown = false;
	/**
	 * Hash code of the constructing thread; close signals the latches only when called from a
	 * different thread.
	 */
	private long ownerThreadId = 0;
	private ThreadPool threadPool = new ThreadPool();
	public Latch waitSignal = new Latch();
	public Latch dispatchSignal = new Latch();
	private int defaultTimeout = Integer.MAX_VALUE;
	/**
	 * Minimum milliseconds between cleanups; a value of 0 or less makes processIncoming skip
	 * cleanup entirely.
	 */
	private int cleanupInterval = 10000;
	/**
	 * Starts at 0, so the first checkCleanup sees a delta far above the interval and runs.
	 */
	private long lastCleanupTime = 0;

	protected Vector endpoints = new Vector();

	/**
	 * Registered channels, kept free of duplicates by addProcessor and searched in insertion
	 * order.
	 */
	private Vector processors = new Vector();

	public Vector incomingQueue = new Vector();
	public Vector outgoingQueue = new Vector();
	public OwnedLock incomingLock = new OwnedLock();
	public OwnedLock outgoingLock = new OwnedLock();

	public Vector timedMessages = new Vector();
	public OwnedLock timedLock = new OwnedLock();

	public MessageBroker()
	{
		ownerThreadId = Thread.currentThread().hashCode();
	}

	/**
	 * Linear scan that returns the index of the first envelope whose packet sequence equals
	 * msgNumber, or -1 when none matches or the list is empty.
	 */
	protected static int indexOfMessageId(long msgNumber, Vector list)
	{
		for (int i = 0; i < list.size(); i++)
		{
			Envelope info = (Envelope) list.elementAt(i);

			if (info.getPacket().getSequence() == msgNumber)
			{
				return i;
			}
		}

		return -1;
	}

	protected void addProcessor(Channel processor)
	{
		if (processors.indexOf(processor) == -1)
		{
			processors.add(processor);
		}
	}

	/**
	 * Asks each channel in order through dispatchBatch and returns true at the first that
	 * succeeds. Only if none does, and cancel is set, it removes the first incoming envelope with
	 * that packet sequence. Otherwise it returns false.
	 */
	public synchronized boolean removeMessage(long msgNumber, boolean cancel)
	{
		for (int i = 0; i < processors.size(); i++)
		{
			Channel nextProcessor = (Channel) processors.get(i);
			if (nextProcessor.dispatchBatch(msgNumber, true))
			{
				return true;
			}

		}

		if (cancel)
		{
			incomingLock.lockQuietly();
			try
			{
				for (int i = 0; i < incomingQueue.size(); i++)
				{
					Envelope info = (Envelope) incomingQueue.elementAt(i);

					if (info.getPacket().getSequence() == msgNumber)
					{
						incomingQueue.removeElementAt(i);
						return true;
					}
				}
			} finally
			{
				incomingLock.unlockQuietly();
			}
		}

		return false;
	}

	/**
	 * Entries with timeout 0 never expire. Others are removed once the elapsed time reaches
	 * getTimeout(): for example, now 1500, stamped 1000, timeout 400 gives 500, which is at least 400,
	 * so the entry goes.
	 */
	protected synchronized void expireTimedMessages()
	{
		long ts = System.currentTimeMillis();
		timedLock.lockQuietly();

		// The index advances only when an entry is kept, because removeElement shifts later
		// entries down into slot i.
		for (int i = 0; i < timedMessages.size();)
		{
			Envelope msg = (Envelope) timedMessages.elementAt(i);

			if (msg.getTimeout() != 0)
			{
				long elapsed = ts;
				boolean tsRollover = elapsed < msg.getTimestamp();

				if (tsRollover)
				{
					elapsed = -1 - msg.getTimestamp() + elapsed;
				} else
				{
					elapsed = elapsed - msg.getTimestamp();
				}

				if (elapsed >= msg.getTimeout())
				{
					timedMessages.removeElement(msg);
				} else
				{
					i++;
				}
			} else
			{
				i++;
			}
		}

		timedLock.unlockQuietly();
	}

	/**
	 * Runs at most once per cleanupInterval: with the last run at 20000 and now 25000, the delta
	 * 5000 is below 10000 and it returns at once.
	 */
	public synchronized void checkCleanup()
	{
		long ts = System.currentTimeMillis();
		boolean tsRollover = ts < lastCleanupTime;
		long cleanupDelta;

		if (tsRollover)
		{
			cleanupDelta = -1 - lastCleanupTime + ts;
		} else
		{
			cleanupDelta = ts - lastCleanupTime;
		}

		if (cleanupDelta < this.cleanupInterval)
		{
			return;
		}

		// perform other cleanup tasks
		lastCleanupTime = ts;
		// Each channel gets onClose, then expired timed entries are dropped; expireTimedMessages
		// is also synchronized and re-enters this monitor.
		for (int i = 0; i < processors.size(); i++)
		{
			Channel nextProcessor = (Channel) processors.get(i);
			nextProcessor.onClose();
		}

		expireTimedMessages();
	}

	public void close()
	{
		shutdown = true;
		processIncoming();

		if (outgoingQueue != null)
		{
			// send cancellations for each message in the queue
			outgoingLock.lockQuietly();
			// Each pending envelope is marked priority 5 and, when urgent and its channel is still
			// registered, handed to that channel. An exception is logged so the remaining
			// envelopes still get flushed.
			while (outgoingQueue.size() > 0)
			{
				Envelope info = (Envelope) outgoingQueue.get(0);
				outgoingQueue.remove(0);
				info.setPriority((byte) 5);

				if (info.isUrgent())
				{
					if (processors.indexOf(info.getChannel()) != -1)
					{
						try
						{
							info.getChannel().handleMessage(info);
						} catch (Exception ex)
						{
							ErrorLog.logException(ex);
						}
					}
				}
			}
			outgoingLock.unlockQuietly();
		}

		// Signalling the latches wakes threads blocked in sendSynchronous; it is skipped when the
		// closing thread is the one that built the broker.
		if (ownerThreadId != Thread.currentThread().hashCode())
		{
			waitSignal.signal();
			dispatchSignal.signal();
		}
		for (int i = 0; i < processors.size(); i++)
		{
			((Channel) processors.elementAt(i)).close();
		}

		this.threadPool.shutdown();
		incomingLock = null;
		outgoingLock = null;
		this.outgoingQueue = null;
		this.dispatchSignal = null;
		this.incomingQueue = null;
		this.waitSignal = null;
		this.processors = null;
		this.endpoints = null;
	}

	/**
	 * Pops incomingQueue from the front under incomingLock. The lock is released before any
	 * callback runs and re-taken through continue nextBatch, so callbacks run without it held.
	 */
	protected void processIncoming()
	{
		// to remove expired messages
		if (this.cleanupInterval > 0) 
		{
			checkCleanup();
		}

		nextBatch: while (true)
		{
			incomingLock.lockQuietly();
			while (incomingQueue.size() > 0)
			{
				// remove message information from the queue
				Envelope msg = (Envelope) incomingQueue.elementAt(0);
				incomingQueue.removeElementAt(0);

				// a message answering a timed message is passed on to that one,
				// otherwise it is processed directly
				timedLock.lockQuietly();
				// A timed entry with the same number receives this message's packet and errorCode
				// and is replied to in its place.
				int index = indexOfMessageId(msg.getNumber(), timedMessages);
				// The lookup compares this envelope's number with each timed entry's packet
				// sequence.
				Envelope timed = index != -1 ? (Envelope) timedMessages.elementAt(index) : null;
				if (timed != null)
				{
					// is returning a result to a timed out message
					timedMessages.removeElement(timed);
					timedLock.unlockQuietly();
					timed.setErrorCode(msg.getErrorCode());
					timed.setPacket(msg.getPacket());
					msg.getPacket().setPayload(null);
					sendReply(timed);
					// This inner continue keeps incomingLock held, unlike the callback paths
					// below.
					continue;
				} else
				{
					timedLock.unlockQuietly();
				}

				// process the message based on the reason it has returned
				if (msg.getPriority() == 4)
				{
					if (msg.getHandler() != null)
					{
						incomingLock.unlockQuietly();
						msg.getHandler().onReply(msg.getContext(), msg.getPacket());
						continue nextBatch;
					}
				} else if (msg.getPriority() == 8)
				{
					if (msg.getListener() != null)
					{
						incomingLock.unlockQuietly();
						msg.getListener().onEvent(msg.getContext(), msg.getPacket());
						continue nextBatch;
					}
				} else if (msg.getPriority() == 5)
				{
					if (msg.getCallback() != null)
					{
						incomingLock.unlockQuietly();
						msg.getCallback().onPacket(msg.getContext(), msg.getPacket(), msg.getErrorCode());
						continue nextBatch;
					}
				}
			}

			// Reached only with the queue empty and incomingLock held; the wait latch is reset
			// before the lock is released below.
			waitSignal.reset();
			break;
		}

		incomingLock.unlockQuietly();
	}

	/**
	 * Incoming work is handled first. Each outgoing envelope not already at priority 3 is then
	 * marked 3, passed through resolveEndpoint, given error code 5 and fed to processReply.
	 * processReply takes outgoingLock itself, so the lock is released around that call.
	 */
	public synchronized void dispatchMessages()
	{
		// make sure that any messages waiting to be processed get handled
		// immediately
		processIncoming();
		outgoingLock.lockQuietly();
		// see if there are any messages in the queue waiting to be delivered
		for (int i = 0; i < outgoingQueue.size();)
		{
			Envelope msg = (Envelope) outgoingQueue.get(i);
			if (msg.getPriority() == 3)
			{
				ErrorLog.log("DispatchMessages - Message " + msg.getPacket().getSequence() + " is already being processed");
				i++;
				continue;
			}
			try
			{
				// An UnknownDataTypeException from setPriority is ignored and the envelope is
				// processed anyway.
				msg.setPriority((byte) 3);
			} catch (UnknownDataTypeException ex)
			{
			}

			resolveEndpoint(msg.getLabel());

			ErrorLog.log("DispatchMessages - Message " + msg.getPacket().getSequence() + " to be processed");
			ErrorLog.log("DispatchMessages - Message " + msg.getPacket().getSequence() + " bad destination queue");
			msg.setErrorCode(5);
			outgoingLock.unlockQuietly();
			// i is not advanced: processReply removes the entry whose packet sequence matches, and
			// the next entry shifts into slot i.
			processReply(msg.getPacket());
			outgoingLock.lockQuietly();
		}
		outgoingLock.unlockQuietly();
	}

	/**
	 * errorCode 0 means a reply, priority 4; otherwise a cancellation, priority 5. A packet with
	 * dataType 0 loses its payload.
	 */
	protected synchronized void sendReply(Envelope msg)
	{
		if (msg.getErrorCode() == 0)
		{
			msg.setPriority((byte) 4);
		} else
		{
			msg.setPriority((byte) 5);
		}

		msg.setLabel("intREPLY");

		if (msg.getPacket().getDataType() == 0)
		{
			msg.getPacket().setPayload(null);
		}

		// Only urgent envelopes whose channel is still registered are handed back; others keep
		// just the new priority and label. Before delivery the group moves into the host field,
		// the group is cleared and the timestamp is refreshed.
		if (msg.isUrgent() && processors.indexOf(msg.getChannel()) != -1)
		{
			try
			{
				msg.setHost(msg.getGroup());
				msg.setGroup("");

				msg.setTimestamp(System.currentTimeMillis());
				msg.getChannel().handleMessage(msg);
			} catch (Exception ex)
			{
				ErrorLog.logException(ex);
			}
		}
	}

	/**
	 * Offers the envelope to channels in registration order. The first prefix match that is
	 * disabled ends the search with error 28, while an enabled channel that rejects delivery is
	 * passed over. When no channel accepts, error 4 is thrown.
	 */
	protected void routeMessage(String label, Envelope msg)
	{
		try
		{
			boolean delivered = false;

			for (int i = 0; i < processors.size(); i++)
			{
				Channel nextProcessor = (Channel) processors.elementAt(i);

				if (nextProcessor.matchesPrefix(label))
				{
					if (!nextProcessor.isEnabled())
					{
						throw new MessengerException(28);
					}

					if (nextProcessor.deliver(label, msg))
					{
						msg.setChannel(nextProcessor);
						return;
					}
				}
			}

			if (!delivered)
			{
				throw new MessengerException(4);
			}
		} catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}

	protected MessageBase resolveEndpoint(String label)
	{
		Enumeration entries = endpoints.elements();
		if (entries.hasMoreElements())
		{
			// no registered endpoint can be served, so the first one fails
			entries.nextElement();
			throw new NullPointerException();
		}

		return null;
	}

	public boolean canAccept(MessageEvent ev)
	{
		if (deferredList != null && deferredList.size() != 0)
		{
			if (deferredList.size() > 0)
			{
				// no deferred entry can be served, so the first one fails
				deferredList.elementAt(0);
				throw new NullPointerException();
			}

			return false;
		}

		return true;
	}

	/**
	 * Matches by packet sequence, and an unknown sequence is ignored. The stored envelope takes
	 * the new packet, leaves the queue and is answered through sendReply after the lock is
	 * released.
	 */
	public synchronized void processReply(Packet p)
	{
		// reply received from processing messages
		outgoingLock.lockQuietly();
		int index = indexOfMessageId(p.getSequence(), outgoingQueue);

		if (index != -1)
		{
			Envelope msg = (Envelope) outgoingQueue.elementAt(index);

			msg.setPacket(p);
			ErrorLog.log("MessageProcessed - Message " + p.getSequence() + " taken from message queue.");
			// message moved from queue to continue processing
			outgoingQueue.remove(index);
			// With nothing left to deliver, the dispatch latch is reset so it stops waking
			// sendSynchronous.
			if (outgoingQueue.size() == 0)
			{
				dispatchSignal.reset();
			}
			outgoingLock.unlockQuietly();

			// pass the message back to the calling processor
			sendReply(msg);
		} else
		{
			outgoingLock.unlockQuietly();
		}
	}

	/**
	 * No callbacks and null state, so the envelope is not urgent and sendReply never hands its
	 * answer back to a channel.
	 */
	public synchronized void post(String label, Packet packet, Credentials options) throws MessengerException
	{
		sendAsynchronous(label, packet, this.defaultTimeout, null, null, null, null, options);
	}

	protected void removeProcessor(Channel processor)
	{
		int index = processors.indexOf(processor);

		if (index != -1)
		{
			processors.remove(index);
		}
	}

	/**
	 * Sends, then blocks until the reply latch fires or waitTimeout milliseconds pass, returning
	 * whether a reply came. Any of the three latches starts a pass, but only the reply latch
	 * counts as an answer. On timeout or interrupt the message is withdrawn through removeMessage.
	 */
	public boolean sendSynchronous(String label, Packet packet, long waitTimeout, boolean bailOnFail, Credentials options, IntHolder result) throws MessengerException
	{
		Latch[] signals = new Latch[3];
		long startTimestamp;
		Envelope msg = new Envelope();
		msg.setPacket(packet);
		msg.setNumber(Packet.nextId());
		msg.setReplySignal(new Latch());
		msg.setUrgent(true);
		if (options != null)
		{
			msg.setCredentials((Credentials) options.clone());
		}

		routeMessage(label, msg);

		signals[0] = msg.getReplySignal();
		signals[1] = this.dispatchSignal;
		signals[2] = this.waitSignal;
		boolean replied = false;
		LatchPool latchPool;

		do
		{
			startTimestamp = System.currentTimeMillis();
			latchPool = new LatchPool(threadPool, signals);

			// acquireAny takes an int, so longer waits are capped at Integer.MAX_VALUE.
			if (waitTimeout > Integer.MAX_VALUE)
			{
				waitTimeout = Integer.MAX_VALUE;
			}
			Latch signalled;

			try
			{
				signalled = latchPool.acquireAny((int) waitTimeout);
			} catch (InterruptedException ex)
			{
				// Restores the interrupt flag and stops waiting; the message is then treated as
				// unanswered.
				Thread.currentThread().interrupt();
				break;
			}

			if (signalled != null && signalled == msg.getReplySignal())
			{
				replied = true;
				waitTimeout = -1;
			}

			processIncoming();
			// Time spent waiting and processing is deducted: with 5000 ms left and a pass taking
			// 1200 ms, 3800 remain.
			waitTimeout = waitTimeout - (int) (System.currentTimeMillis() - startTimestamp);

			if (!bailOnFail)
			{
				startTimestamp = System.currentTimeMillis();
				this.dispatchMessages();
				long endTimestamp = System.currentTimeMillis();
				waitTimeout = waitTimeout - (int) (startTimestamp > endTimestamp ? Long.MAX_VALUE - startTimestamp + endTimestamp
						: endTimestamp - startTimestamp);
			}
		} while (waitTimeout > 0);

		if (replied)
		{
			try
			{
				this.incomingLock.lockQuietly();
				// Priority 5 means the message was cancelled, and its errorCode becomes the
				// error code.
				if (msg.getPriority() == 5)
				{
					throw new MessengerException(msg.getErrorCode());
				} else
				{
					// result must be non-null here. The result goes to the holder and to the
					// caller's packet; the payload is copied only for data type 1.
					result.value = msg.getPacket().getResult();
					packet.setResult(msg.getPacket().getResult());
					if (packet.getDataType() == 1)
					{
						packet.setPayload(msg.getPacket().getPayload());
					}
				}
			} finally
			{
				this.incomingLock.unlockQuietly();
			}
		} else
		{
			this.removeMessage(msg.getPacket().getSequence(), true);
		}

		latchPool.close();
		return replied;
	}

	public synchronized void sendAsynchronous(String label, Packet packet, int timeout, MessageCallback onReply, EventHandler onEvent, MessageListener onCancel, Object state,
			Credentials options) throws MessengerException
	{
		Envelope msg = new Envelope();
		msg.setPacket(packet);
		msg.setNumber(Packet.nextId());
		msg.setHandler(onReply);
		msg.setListener(onEvent);
		msg.setTimeout(timeout);
		msg.setCallback(onCancel);
		msg.setContext(state);
		msg.setReplySignal(null);
		msg.setTimestamp(System.currentTimeMillis());
		// Only envelopes with a reply handler are urgent, which sendReply requires before passing
		// an answer to the channel.
		msg.setUrgent(onReply != null);

		if (options != null)
		{
			msg.setCredentials((Credentials) options.clone());
		}

		routeMessage(label, msg);
	}

	@Override
	public void finalize() throws Throwable
	{
		if (!this.shutdown)
		{
			close();
		}
		super.finalize();
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as RuntimeException at the call site, so any Throwable is rethrown
		// unchanged without a throws clause.
		throw (T) thrown;
	}
}
