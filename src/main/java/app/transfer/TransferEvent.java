package app.transfer;

import java.util.EventObject;

/**
 * Tells whether a transfer has completed; set only in the constructor.
 */
public class TransferEvent extends EventObject
{
  private boolean complete;

  public TransferEvent(Object source, boolean complete)
  {
    super(source);
    this.complete = complete;
  }

  public boolean isComplete()
  {
    return complete;
  }
}
