package app.pool;

public class VersionInfo {

  protected int major;
  protected int minor;
  protected int patch;
  protected String label;

  public VersionInfo() {
    major = 0;
    minor = 0;
    patch = 0;
    label = "";
  }

  public int getMajor() {
    return major;
  }

  public int getMinor() {
    return minor;
  }

  public String getLabel() {
    return label;
  }

  public int getPatch() {
    return patch;
  }

  public void setMajor(int i) {
    major = i;
  }

  public void setMinor(int i) {
    minor = i;
  }

  public void setLabel(String s) {
    label = s;
  }

  public void setPatch(int i) {
    patch = i;
  }
}
