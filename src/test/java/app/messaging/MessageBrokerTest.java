/*
 * Tests two MessageBroker behaviours: a synchronous send ends as soon as another thread hands its
 * reply to processReply, and checkCleanup drops timed messages whose timeout has passed while
 * keeping the others.
 */
package app.messaging;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

import app.pool.IntHolder;

public class MessageBrokerTest
{
  // accepts every "test:" message into the broker's outgoing queue, as a listening channel does
  // with a peer's request, and signals a message's latch when its reply is handed back
  static class QueueChannel extends Channel
  {
    QueueChannel() { defaultName = "test"; }
    protected boolean deliver(String address, Envelope e)
    {
      e.setChannel(this);
      getOwner().outgoingLock.lockQuietly();
      getOwner().outgoingQueue.add(e);
      getOwner().outgoingLock.unlockQuietly();
      return true;
    }
    protected void handleMessage(Envelope e) { e.getReplySignal().signal(); }
    protected void fillBatch(List batch, Envelope first) { }
    protected void flushQueue() { }
    protected void onClose() { }
    public void close() { }
    protected void onStateChanged() { }
    protected Envelope findById(long envelopeId) { return null; }
  }

  @Test
  public void replyFromAnotherThreadEndsASynchronousSend() throws Exception
  {
    final MessageBroker broker = new MessageBroker();
    // Attaches the test channel to the broker so the synchronous send below is delivered through
    // it.
    new QueueChannel().setOwner(broker);
    new Thread(() -> {
      try
      {
        while(broker.outgoingQueue.isEmpty()) Thread.sleep(10);
        // The reply is a clone of the sent packet, carrying result 7.
        Packet reply = (Packet)((Envelope)broker.outgoingQueue.get(0)).getPacket().clone();
        reply.setResult(7);
        broker.processReply(reply);
      }
      catch(InterruptedException e) { }
    }).start();
    IntHolder result = new IntHolder();
    long start = System.currentTimeMillis();
    // The timeout is 3000 ms; the check below that less than 2000 ms passed shows the reply ended
    // the wait, not the timeout.
    assertTrue(broker.sendSynchronous("test:peer", new Packet(), 3000, true, null, result));
    assertEquals(7, result.value);
    assertTrue(System.currentTimeMillis() - start < 2000);
  }

  @Test
  public void timedMessagesExpireOnceTheirTimeoutHasElapsed() throws Exception
  {
    MessageBroker broker = new MessageBroker();
    Envelope old = new Envelope(), fresh = new Envelope();
    old.setTimeout(400);
    // Sent 1000 ms ago with a 400 ms timeout, so it expired 600 ms ago; fresh has 60000 ms left.
    old.setTimestamp(System.currentTimeMillis() - 1000);
    fresh.setTimeout(60000);
    fresh.setTimestamp(System.currentTimeMillis());
    broker.timedMessages.add(old);
    broker.timedMessages.add(fresh);
    broker.checkCleanup();
    assertEquals(1, broker.timedMessages.size());
    assertSame(fresh, broker.timedMessages.get(0));
  }
}
