/* Sostituto di pjsua2, che qui non si può avere. pjsip_status_code: i codici SIP che si danno, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjsip_status_code {
  public final static int PJSIP_SC_RINGING = 180;
  public final static int PJSIP_SC_OK = 200;
  public final static int PJSIP_SC_BUSY_HERE = 486;
}
