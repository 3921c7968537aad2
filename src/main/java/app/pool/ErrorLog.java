package app.pool;

/**
 * Static logging entry points with empty bodies, so anything passed to them is discarded.
 */
public abstract class ErrorLog {

  public ErrorLog() {
  }

  public static void logException(Exception exception) {
  }

  public static void log(String message) {
  }
}
