/* Sostituto di pjsua2, che qui non si può avere. AccountSipConfig: credenziali, proxy e trasporto. */
package org.pjsip.pjsua2;

public class AccountSipConfig {
  final AuthCredInfoVector authCreds = new AuthCredInfoVector();
  final StringVector proxies = new StringVector();
  int transportId = -1;

  public AuthCredInfoVector getAuthCreds() {
    return authCreds;
  }

  public StringVector getProxies() {
    return proxies;
  }

  public void setTransportId(int value) {
    transportId = value;
  }
}
