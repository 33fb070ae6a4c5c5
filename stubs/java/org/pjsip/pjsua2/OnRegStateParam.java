/* Sostituto di pjsua2, che qui non si può avere. OnRegStateParam: l'esito di una registrazione. */
package org.pjsip.pjsua2;

public class OnRegStateParam {
  private final int code;
  private final String reason;
  private final long expiration;

  OnRegStateParam(int code, String reason, long expiration) {
    this.code = code;
    this.reason = reason;
    this.expiration = expiration;
  }

  public int getCode() {
    return code;
  }

  public String getReason() {
    return reason;
  }

  public long getExpiration() {
    return expiration;
  }
}
