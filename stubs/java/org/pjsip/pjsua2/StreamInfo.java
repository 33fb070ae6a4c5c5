/* Sostituto di pjsua2, che qui non si può avere. StreamInfo: il codec scelto per un flusso. */
package org.pjsip.pjsua2;

public class StreamInfo {
  private final String codecName;

  StreamInfo(String codecName) {
    this.codecName = codecName;
  }

  public String getCodecName() {
    return codecName;
  }
}
