package app.pool;

import java.io.Serializable;

public class OleDate implements Serializable, Cloneable {

  private static int MILLIS_PER_DAY = 86400000;
  private long millis;

  public OleDate() {
    millis = System.currentTimeMillis();
  }

  public static long oleDateToMillis(double d) {
    long l = (long) d;
    if (l < 25569L) {
      return 0L;
    }
    long l1 = (long) ((d - l) * MILLIS_PER_DAY) + (l - 25569L) * MILLIS_PER_DAY;
    if (l1 >= 0L) {
      return l1;
    } else {
      return 0L;
    }
  }

  public static double millisToOleDate(long l) {
    if (l < 0L) {
      l = 0L;
    }
    long l1 = l / MILLIS_PER_DAY;
    long l2 = l - l1 * MILLIS_PER_DAY;
    return l1 + 25569D + (double) l2 / MILLIS_PER_DAY;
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
