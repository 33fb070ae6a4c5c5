/* Sostituto di pjsua2, che qui non si può avere. pjmedia_orient: l'orientamento di una fotocamera, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjmedia_orient {
  public final static int PJMEDIA_ORIENT_NATURAL = 1;
  public final static int PJMEDIA_ORIENT_ROTATE_90DEG = 2;
  public final static int PJMEDIA_ORIENT_ROTATE_180DEG = 3;
  public final static int PJMEDIA_ORIENT_ROTATE_270DEG = 4;
}
