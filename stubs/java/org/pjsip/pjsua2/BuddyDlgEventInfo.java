/*
 * Sostituto di pjsua2, che qui non si può avere. BuddyDlgEventInfo: l'ultimo NOTIFY dei
 * dialoghi di un interno: lo stato della sottoscrizione e il dialogo che conta (quello
 * che squilla in arrivo, sennò quello in corso, sennò quello in uscita).
 */
package org.pjsip.pjsua2;

public class BuddyDlgEventInfo {
  int subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_NULL;
  String dialogState = "";
  String dialogDirection = "";
  String remoteIdentity = "";
  String remoteIdentityDisplay = "";

  public int getSubState() {
    return subState;
  }

  public String getDialogState() {
    return dialogState;
  }

  public String getDialogDirection() {
    return dialogDirection;
  }

  public String getRemoteIdentity() {
    return remoteIdentity;
  }

  public String getRemoteIdentityDisplay() {
    return remoteIdentityDisplay;
  }

  /** Per esempio "attiva, early recipient con Anna Rossi <sip:201@pbx>"; due NOTIFY uguali hanno lo stesso. */
  String riassunto() {
    String s = subState == pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE ? "attiva"
        : subState == pjsip_evsub_state.PJSIP_EVSUB_STATE_TERMINATED ? "chiusa" : "in corso";
    if (dialogState.isEmpty()) return s;
    return s + ", " + dialogState + " " + dialogDirection + " con " + remoteIdentityDisplay + " <" + remoteIdentity + ">";
  }
}
