/* Sostituto di pjsua2, che qui non si può avere. BuddyConfig: l'indirizzo osservato e se seguirne i dialoghi. */
package org.pjsip.pjsua2;

public class BuddyConfig {
  String uri = "";
  boolean subscribe_dlg_event;

  public void setUri(String value) {
    uri = value;
  }

  public void setSubscribe_dlg_event(boolean value) {
    subscribe_dlg_event = value;
  }
}
