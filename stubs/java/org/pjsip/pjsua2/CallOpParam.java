/* Sostituto di pjsua2, che qui non si può avere. CallOpParam: il codice di risposta e le impostazioni di un comando. */
package org.pjsip.pjsua2;

public class CallOpParam {
  int statusCode;
  private final CallSetting opt = new CallSetting();

  /**
   * Ignored here; pjsua2 leaves videoCount zero when false.
   */
  public CallOpParam(boolean useDefaultCallSetting) {
  }

  public void setStatusCode(int value) {
    statusCode = value;
  }

  public CallSetting getOpt() {
    return opt;
  }
}
