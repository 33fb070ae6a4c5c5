/* Sostituto di pjsua2, che qui non si può avere. pjsip_transport_type_e: i tipi di trasporto, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjsip_transport_type_e {
  public final static int PJSIP_TRANSPORT_UDP = 1;
  public final static int PJSIP_TRANSPORT_TCP = 2;
  public final static int PJSIP_TRANSPORT_TLS = 3;
}
