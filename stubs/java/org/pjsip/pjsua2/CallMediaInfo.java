/* Sostituto di pjsua2, che qui non si può avere. CallMediaInfo: un flusso (audio o video) di una chiamata. */
package org.pjsip.pjsua2;

public class CallMediaInfo {
  private final long index;
  private final int type;
  private final int status;
  private final int dir;
  private final int videoIncomingWindowId;
  private final int videoCapDev;

  CallMediaInfo(long index, int type, int status, int dir, int finestra, int fotocamera) {
    this.index = index;
    this.type = type;
    this.status = status;
    this.dir = dir;
    this.videoIncomingWindowId = finestra;
    this.videoCapDev = fotocamera;
  }

  public long getIndex() {
    return index;
  }

  public int getType() {
    return type;
  }

  public int getStatus() {
    return status;
  }

  public int getDir() {
    return dir;
  }

  public int getVideoIncomingWindowId() {
    return videoIncomingWindowId;
  }

  public int getVideoCapDev() {
    return videoCapDev;
  }
}
