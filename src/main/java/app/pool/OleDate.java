package app.pool;

import java.io.Serializable;

/**
 * Timestamp held as epoch milliseconds and convertible to and from OLE Automation dates, which are
 * fractional day counts where day 25569 equals millisecond 0. Equality and hashing use only the
 * millisecond value, and clone returns a shallow copy.
 */
public class OleDate implements Serializable, Cloneable {

  private static int MILLIS_PER_DAY = 86400000;
  private long millis;

  public OleDate() {
    millis = System.currentTimeMillis();
  }

  public static long oleDateToMillis(double oleDate) {
    long days = (long) oleDate;
    // Days before 25569 clamp to 0 ms. For example, 25570.5 gives 0.5 day (43200000 ms) plus 1 day
    // (86400000 ms), which is 129600000 ms.
    if (days < 25569L) {
      return 0L;
    }
    long millis = (long) ((oleDate - days) * MILLIS_PER_DAY) + (days - 25569L) * MILLIS_PER_DAY;
    if (millis >= 0L) {
      return millis;
    } else {
      return 0L;
    }
  }

  public static double millisToOleDate(long millis) {
    if (millis < 0L) {
      millis = 0L;
    }
    long days = millis / MILLIS_PER_DAY;
    long remainder = millis - days * MILLIS_PER_DAY;
    // Whole days plus the leftover fraction: 129600000 ms gives 1 + 25569 + 0.5 = 25570.5.
    return days + 25569D + (double) remainder / MILLIS_PER_DAY;
  }

  public double getOleDate() {
    return millisToOleDate(millis);
  }

  public long getMillis() {
    return millis;
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (Exception ex) {
      return null;
    }
  }

  public void setOleDate(double d) {
    millis = oleDateToMillis(d);
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof OleDate && millis == ((OleDate) o).getMillis();
  }

  @Override
  public int hashCode() {
    return (int) (millis ^ (millis >>> 32));
  }
}
