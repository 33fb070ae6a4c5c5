/* Sostituto di pjsua2, che qui non si può avere. AuthCredInfo: le credenziali; il centralino guarda solo la password. */
package org.pjsip.pjsua2;

public class AuthCredInfo {
  final String data;

  /**
   * Only data is kept, unlike pjsua2.
   */
  public AuthCredInfo(String scheme, String realm, String username, int dataType, String data) {
    this.data = data;
  }
}
