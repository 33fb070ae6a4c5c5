/* Sostituto di pjsua2, che qui non si può avere. OnCallMediaStateParam: l'avviso non porta dati, si legge getInfo(). */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
  OnCallMediaStateParam() {
  }
}
