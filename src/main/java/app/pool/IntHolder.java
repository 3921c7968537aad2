package app.pool;

/**
 * Mutable box for one int that starts at 0 and is exposed through the field and its accessors.
 */
public class IntHolder {

  public int value = 0;

  public IntHolder() {
  }

  public int getValue() {
    return value;
  }

  public void setValue(int value) {
    this.value = value;
  }
}
