/* Sostituto di pjsua2, che qui non si può avere. AccountRegConfig: registrar, scadenza e parametri del contatto. */
package org.pjsip.pjsua2;

public class AccountRegConfig {
  String registrarUri = "";
  long timeoutSec = 300;
  String contactUriParams = "";

  public void setRegistrarUri(String value) {
    registrarUri = value;
  }

  public void setTimeoutSec(long value) {
    timeoutSec = value;
  }

  public void setContactUriParams(String value) {
    contactUriParams = value;
  }
}
