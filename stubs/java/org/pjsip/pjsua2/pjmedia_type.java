/* Sostituto di pjsua2, che qui non si può avere. pjmedia_type: i tipi di flusso, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjmedia_type {
  public final static int PJMEDIA_TYPE_AUDIO = 1;
  public final static int PJMEDIA_TYPE_VIDEO = 2;
}
