/*
 * Mutable box around one boolean that starts false and can be read or set through the field or its
 * accessors.
 */
package app.pool;

public class BooleanHolder {

  public boolean enabled = false;

  public BooleanHolder() {
  }

  public boolean getEnabled() {
    return enabled;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }
}
