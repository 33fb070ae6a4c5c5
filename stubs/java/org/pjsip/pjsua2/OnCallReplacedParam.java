/* Sostituto di pjsua2, che qui non si può avere. OnCallReplacedParam: la chiamata che prende il posto di questa. */
package org.pjsip.pjsua2;

public class OnCallReplacedParam {
  private final int newCallId;
  Call newCall;

  OnCallReplacedParam(int newCallId) {
    this.newCallId = newCallId;
  }

  public int getNewCallId() {
    return newCallId;
  }

  public void setNewCall(Call value) {
    newCall = value;
  }
}
