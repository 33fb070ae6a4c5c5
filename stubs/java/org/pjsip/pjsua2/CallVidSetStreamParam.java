/* Sostituto di pjsua2, che qui non si può avere. CallVidSetStreamParam: quale flusso video, verso e fotocamera. */
package org.pjsip.pjsua2;

public class CallVidSetStreamParam {
  int medIdx = -1;
  int dir = pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING;
  int capDev = -1;

  public void setMedIdx(int value) {
    medIdx = value;
  }

  public void setDir(int value) {
    dir = value;
  }

  public void setCapDev(int value) {
    capDev = value;
  }
}
