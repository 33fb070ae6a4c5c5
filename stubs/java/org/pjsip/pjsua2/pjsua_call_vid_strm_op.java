/* Sostituto di pjsua2, che qui non si può avere. pjsua_call_vid_strm_op: i comandi sul video di una chiamata, coi valori di pjsip. */
package org.pjsip.pjsua2;

public final class pjsua_call_vid_strm_op {
  public final static int PJSUA_CALL_VID_STRM_ADD = 1;
  public final static int PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV = 4;
  public final static int PJSUA_CALL_VID_STRM_START_TRANSMIT = 5;
  public final static int PJSUA_CALL_VID_STRM_STOP_TRANSMIT = 6;
}
