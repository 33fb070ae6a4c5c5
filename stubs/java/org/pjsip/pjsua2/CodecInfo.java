/* Sostituto di pjsua2, che qui non si può avere. CodecInfo: il nome di un codec, es. "PCMA/8000/1". */
package org.pjsip.pjsua2;

public class CodecInfo {
  private final String codecId;

  CodecInfo(String codecId) {
    this.codecId = codecId;
  }

  public String getCodecId() {
    return codecId;
  }
}
