/* Sostituto di pjsua2, che qui non si può avere. OnCallTransferStatusParam: come va un trasferimento chiesto. */
package org.pjsip.pjsua2;

public class OnCallTransferStatusParam {
  private final int statusCode;
  private final String reason;
  private final boolean finalNotify;
  boolean cont = true;

  OnCallTransferStatusParam(int statusCode, String reason, boolean finalNotify) {
    this.statusCode = statusCode;
    this.reason = reason;
    this.finalNotify = finalNotify;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public String getReason() {
    return reason;
  }

  public boolean getFinalNotify() {
    return finalNotify;
  }

  public void setCont(boolean value) {
    cont = value;
  }
}
