/* Sostituto di pjsua2, che qui non si può avere. pjsip_role_e: chi ha chiamato e chi risponde, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjsip_role_e {
  public final static int PJSIP_ROLE_UAC = 0;
  public final static int PJSIP_ROLE_UAS = 1;
}
