/* Sostituto di pjsua2, che qui non si può avere. OnCallTransferRequestParam: dove si è trasferiti e la chiamata nuova. */
package org.pjsip.pjsua2;

public class OnCallTransferRequestParam {
  private final String dstUri;
  Call newCall;

  OnCallTransferRequestParam(String dstUri) {
    this.dstUri = dstUri;
  }

  public String getDstUri() {
    return dstUri;
  }

  public void setNewCall(Call value) {
    newCall = value;
  }
}
