/* Sostituto di pjsua2, che qui non si può avere. pjmedia_dir: il verso di un flusso o di un dispositivo, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjmedia_dir {
  public final static int PJMEDIA_DIR_ENCODING = 1;
  public final static int PJMEDIA_DIR_CAPTURE = 1;
  public final static int PJMEDIA_DIR_DECODING = 2;
  public final static int PJMEDIA_DIR_ENCODING_DECODING = 3;
}
