package app.transfer;

import java.util.EventObject;

/**
 * Reports an error of a transfer to its source.
 */
public class ErrorEvent extends EventObject
{
  public ErrorEvent(Object source)
  {
    super(source);
  }
}
