/* Sostituto di pjsua2, che qui non si può avere. OnIncomingCallParam: l'id della chiamata in arrivo. */
package org.pjsip.pjsua2;

public class OnIncomingCallParam {
  private final int callId;

  OnIncomingCallParam(int callId) {
    this.callId = callId;
  }

  public int getCallId() {
    return callId;
  }
}
