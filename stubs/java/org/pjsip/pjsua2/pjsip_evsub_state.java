/* Sostituto di pjsua2, che qui non si può avere. pjsip_evsub_state: lo stato di una sottoscrizione, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjsip_evsub_state {
  public final static int PJSIP_EVSUB_STATE_NULL = 0;
  public final static int PJSIP_EVSUB_STATE_ACTIVE = 4;
  public final static int PJSIP_EVSUB_STATE_TERMINATED = 5;
}
