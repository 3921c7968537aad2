package app.pool;

/**
 * Mutable record of a major and minor number plus a host name and port. Each field starts at zero
 * or an empty string and changes only through its setter.
 */
public class VersionInfo {

  protected int major;
  protected int minor;
  protected int port;
  protected String host;

  public VersionInfo() {
    major = 0;
    minor = 0;
    port = 0;
    host = "";
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public String getHost() {
    return host;
  }

  public int getPort() {
    return port;
  }

  public void setMajor(int major) {
    this.major = major;
  }

  public void setMinor(int minor) {
    this.minor = minor;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public void setPort(int port) {
    this.port = port;
  }
}
