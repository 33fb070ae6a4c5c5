/* Sostituto di pjsua2, che qui non si può avere. OnCallStateParam: l'avviso non porta dati, si legge getInfo(). */
package org.pjsip.pjsua2;

public class OnCallStateParam {
  OnCallStateParam() {
  }
}
