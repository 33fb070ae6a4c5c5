/* Sostituto di pjsua2, che qui non si può avere. AccountMediaConfig: l'uso dell'SRTP. */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
  int srtpUse = pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED;
  int srtpSecureSignaling = 1;

  public void setSrtpUse(int value) {
    srtpUse = value;
  }

  public void setSrtpSecureSignaling(int value) {
    srtpSecureSignaling = value;
  }
}
