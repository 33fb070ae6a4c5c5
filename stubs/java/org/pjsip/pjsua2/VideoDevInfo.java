/* Sostituto di pjsua2, che qui non si può avere. VideoDevInfo: nome e verso di un dispositivo video. */
package org.pjsip.pjsua2;

public class VideoDevInfo {
  private final String name;
  private final int dir;

  VideoDevInfo(String name, int dir) {
    this.name = name;
    this.dir = dir;
  }

  public String getName() {
    return name;
  }

  public int getDir() {
    return dir;
  }
}
