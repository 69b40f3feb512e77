package kk.cc.antivirus.privatebrowsing.adblocker.task;

/**
 * Version and URL of a rule list offered by the cloud.
 */
final class CloudRuleInfo {

  private int version;
  private String url;

  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  public void setUrl(String url) {
    this.url = url;
  }
}
