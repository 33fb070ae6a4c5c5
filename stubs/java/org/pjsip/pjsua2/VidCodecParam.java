/* Sostituto di pjsua2, che qui non si può avere. VidCodecParam: il formato che un codec video manda. */
package org.pjsip.pjsua2;

public class VidCodecParam {
  private final MediaFormatVideo encFmt;

  VidCodecParam(MediaFormatVideo encFmt) {
    this.encFmt = encFmt;
  }

  public MediaFormatVideo getEncFmt() {
    return encFmt;
  }
}
