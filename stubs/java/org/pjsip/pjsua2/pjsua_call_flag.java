/* Sostituto di pjsua2, che qui non si può avere. pjsua_call_flag: le opzioni di un re-INVITE, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjsua_call_flag {
  public final static int PJSUA_CALL_UNHOLD = 1;
}
