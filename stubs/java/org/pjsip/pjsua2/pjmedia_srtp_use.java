/* Sostituto di pjsua2, che qui non si può avere. pjmedia_srtp_use: l'uso dell'SRTP, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjmedia_srtp_use {
  public final static int PJMEDIA_SRTP_DISABLED = 0;
  public final static int PJMEDIA_SRTP_MANDATORY = 2;
}
