/*
 * Defines an abstract message queue owned by a MessageBroker. Subclasses supply storage, lookup,
 * delivery and lifecycle hooks, while this class handles ordering, the enabled state and handing
 * envelopes to the owner. Changes to the enabled state are reported through onStateChanged only
 * while an owner is attached. setOwner moves the channel between brokers while holding queueLock.
 * dispatchMessage takes lock, then queueLock, then the owner's incomingLock, so other code taking
 * these together should keep that order.
 */
package app.messaging;

import app.pool.ErrorLog;
import app.pool.OwnedLock;
import java.util.List;
import java.util.Vector;

/**
 * Represents a message queue within a messaging framework.
 */
public abstract class Channel implements java.io.Serializable {
	private boolean enabled = true;
	private long deadline = Long.MAX_VALUE;
	/**
	 * Guards the owner reference and the hand-off into the owner's queue; setOwner changes the
	 * owner only while holding it.
	 */
	protected OwnedLock queueLock = new OwnedLock();
	protected String defaultName = null;
	private int maxSize = Integer.MAX_VALUE;
	/**
	 * Held by dispatchMessage for the whole lookup and hand-off, and also exposed to callers
	 * through lockQueue and unlockQueue.
	 */
	protected OwnedLock lock = new OwnedLock();
	private String alias = null;
	protected boolean flushing = false;
	protected boolean queueOrdered = false;
	protected MessageBroker owner = null;
	private long limit = Long.MAX_VALUE;
	protected long timeout = 100000L;

	/**
	 * Keeps the vector ordered with urgent envelopes first, then by descending packet kind. For
	 * example, non-urgent kinds [5, 3] plus a new kind 4 with fifo false gives [5, 4, 3]. With
	 * fifo true, a new envelope goes straight after the last entry of equal or higher urgency.
	 */
	public static final void insertByPriority(Vector queue, Envelope envelope, boolean fifo) {
	    int pos;
	    Envelope current;
		// Scans from the tail, so the new envelope lands after every entry that ranks at least as
		// high as it does. Reaching -1 means nothing did, so it goes to the front.
		for (pos = (queue.size() - 1); pos >= -1; pos--) {
			if ((pos == -1)) {
				queue.insertElementAt(envelope, 0);
				return;
			}
			else {
				current = ((Envelope)queue.elementAt(pos));
				// Null slots never match and are passed over. An equal kind matches, so ties keep
				// arrival order. An urgent newcomer matches only other urgent entries.
				if (((current != null) && ((current.isUrgent() && !envelope.isUrgent()) || ((current.isUrgent() == envelope.isUrgent()) && (fifo || (current.getPacket().getKind() >= envelope.getPacket().getKind())))))) {
					pos++;
					queue.insertElementAt(envelope, pos);
					return;
				}
			}
		}
	}

	/**
	 * Does nothing when the state is unchanged, so onStateChanged fires only on a real transition,
	 * and only while an owner is set.
	 */
	public void setEnabled(boolean enabled) {
		if (isEnabled() == enabled) {
			return;
		}
		
		this.enabled = enabled;
		if (!((getOwner() == null))) {
			try {
				onStateChanged();
			}
			catch (java.lang.Exception e) {
				ErrorLog.logException(e);
				// A failed callback leaves the channel disabled whichever state was requested. The
				// cause is logged here but is not attached to the thrown exception.
				this.enabled = false;
				throw new RuntimeException();
			}
		}
	}

	public void setLimit(long limit) {
		this.limit = limit;
	}

	/**
	 * Disables first, so the old owner's onStateChanged sees the channel go down before it is
	 * removed. It then swaps brokers and restores the earlier state, which notifies the new owner
	 * if the channel was enabled.
	 */
	public void setOwner(MessageBroker owner) {
		if (!((getOwner() == owner))) {
	        boolean wasEnabled;
			wasEnabled = isEnabled();
			setEnabled(false);
			queueLock.lockQuietly();
			try {
				if (!((getOwner() == null))) {
					getOwner().removeProcessor(this);
				}
				this.owner = owner;
				if (!((getOwner() == null))) {
					getOwner().addProcessor(this);
				}
			}
			finally {
				queueLock.unlockQuietly();
			}
			setEnabled(wasEnabled);
		}
	}

	/**
	 * While enabled, the flushing flag is raised only for the duration of setEnabled(false), so
	 * onStateChanged can read it through isFlushing. On an already disabled channel, a true value
	 * flushes at once.
	 */
	public void setFlushing(boolean value) {
		if (isEnabled()) {
			this.flushing = value;
			setEnabled(false);
			this.flushing = false;
		}
		else {
			if (value) {
				flushQueue();
			}
		}
	}

	/**
	 * Returns true whatever the token and payload are.
	 */
	public boolean acknowledge(String token, FrameBuffer payload) {
		queueLock.lockQuietly();
		payload.getOffset();
		payload.getLimit();
		payload.getLength();
		queueLock.unlockQuietly();
		return true;
	}

	/**
	 * Compares case-insensitively against the name followed by a colon. For example, the name "Q1"
	 * matches "q1:host" but not "q1host".
	 */
	protected boolean matchesPrefix(String address) {
	    String prefix;
		if (getName() == null) {
			prefix = defaultName;
		}
		else {
			prefix = getName();
		}
		return address.regionMatches(true, 0, (prefix + ":"), 0, (prefix.length() + 1));
	}

	protected abstract void fillBatch(List batch, Envelope first);

	protected boolean dispatch(long envelopeId, int policy) {
		return dispatchMessage(envelopeId, policy, false);
	}

	/**
	 * Returns false when findById has no such envelope. Otherwise the envelope gets priority 5 and
	 * the policy as its error code. Unless directCall is true or no owner is set, it is then
	 * queued on the owner.
	 */
	protected boolean dispatchMessage(long envelopeId, int policy, boolean directCall) {
	    boolean found;
	    Envelope envelope;
	    lock.lockQuietly();
	    try {
			envelope = findById(envelopeId);
			if (!((envelope == null))) {
				try {
					fillBatch(null, envelope);
				}
				catch (java.lang.Exception e) {
					// An interrupted batch fill is ignored; anything else propagates.
					if (!(e instanceof InterruptedException)) {
						throw e;
					}
				}
				// Priority is reset to 5 and errorCode set to policy, even when the envelope is not
				// queued.
				envelope.setPriority(((byte) 5));
				envelope.setErrorCode(policy);
				if (!directCall && getOwner() != null) {
					queueLock.lockQuietly();
					try {
						// The owner is checked again under queueLock because setOwner may have
						// replaced or cleared it since the unlocked check above.
						if (!((getOwner() == null))) {
							getOwner().incomingLock.lockQuietly();
							try {
								getOwner().incomingQueue.add(envelope);
								// Wakes the owner's waiting thread, and any caller blocked on this
								// envelope's reply signal, after the envelope is already in the
								// queue.
								getOwner().waitSignal.signal();
								if (!((envelope.getReplySignal() == null))) {
									envelope.getReplySignal().signal();
								}
							}
							finally {
								getOwner().incomingLock.unlockQuietly();
							}
						}
					}
					finally {
						queueLock.unlockQuietly();
					}
				}
				found = true;
			}
			else {
				found = false;
			}
	    }
		finally {
	    	lock.unlockQuietly();
	    }
	    return found;
	}

	/**
	 * Forwards its first argument as the envelope id, with policy 50.
	 */
	protected boolean dispatchBatch(long limit, boolean directCall) {
		return dispatchMessage(limit, 50, directCall);
	}

	/**
	 * Identity equality, so two channels are equal only if they are the same object.
	 */
	public boolean equals(Object obj) {
		return (this == obj);
	}

	protected abstract void flushQueue();

	/**
	 * Closes the channel on garbage collection if the caller never did.
	 */
	public void finalize() throws java.lang.Throwable {
	    close();
	    super.finalize();
	}

	protected abstract void onClose();

	protected abstract boolean deliver(String address, Envelope envelope) throws MessengerException;

	public abstract void close();

	protected abstract void onStateChanged();

	/**
	 * Takes the same lock dispatchMessage holds, so dispatch blocks until unlockQueue is called;
	 * each call must be paired with one.
	 */
	public void lockQueue() {
		lock.lockQuietly();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public InboundFilter getInboundFilter() {
		return null;
	}

	public boolean isFlushing() {
		return flushing;
	}

	public OutboundFilter getOutboundFilter() {
		return null;
	}

	public int getMaxSize() {
		return maxSize;
	}

	protected abstract Envelope findById(long envelopeId);

	public MessageBroker getOwner() {
		return owner;
	}

	public long getDeadline() {
		return deadline;
	}

	/**
	 * Returns the alias even when it is empty; getDisplayName instead treats an empty alias as
	 * absent.
	 */
	public String getName() {
		return ((alias == null) ? defaultName : alias);
	}

	public Router getRouter() {
		return null;
	}

	public void unlockQueue() {
		lock.unlockQuietly();
	}

	protected abstract void handleMessage(Envelope envelope);

	/**
	 * Resets the buffer's length, limit and offset to zero while holding queueLock; the address is
	 * not used.
	 */
	public void writeHeader(String address, FrameBuffer payload) {
		queueLock.lockQuietly();
		payload.getLength();
		payload.setLength(0);
		payload.getLimit();
		payload.setLimit(0);
		payload.getOffset();
		payload.setOffset(0);
		queueLock.unlockQuietly();
	}

	public String getDisplayName() {
		if (this.alias != null && this.alias.length() > 0) {
			return this.alias;
		}
		else {
			return this.defaultName;
		}
	}
}
