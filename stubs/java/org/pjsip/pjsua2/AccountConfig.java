/* Sostituto di pjsua2, che qui non si può avere. AccountConfig: l'identità dell'account e le sue parti. */
package org.pjsip.pjsua2;

public class AccountConfig {
  String idUri = "";
  private final AccountRegConfig regConfig = new AccountRegConfig();
  private final AccountSipConfig sipConfig = new AccountSipConfig();
  private final AccountMediaConfig mediaConfig = new AccountMediaConfig();
  private final AccountVideoConfig videoConfig = new AccountVideoConfig();

  public void setIdUri(String value) {
    idUri = value;
  }

  public AccountRegConfig getRegConfig() {
    return regConfig;
  }

  public AccountSipConfig getSipConfig() {
    return sipConfig;
  }

  public AccountMediaConfig getMediaConfig() {
    return mediaConfig;
  }

  public AccountVideoConfig getVideoConfig() {
    return videoConfig;
  }
}
