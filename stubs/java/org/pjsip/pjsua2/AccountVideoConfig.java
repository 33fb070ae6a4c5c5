/*
 * Sostituto di pjsua2, che qui non si può avere. AccountVideoConfig: se il video in
 * arrivo ha una finestra, se la fotocamera trasmette da sola e quale fotocamera.
 */
package org.pjsip.pjsua2;

public class AccountVideoConfig {
  boolean autoShowIncoming;
  boolean autoTransmitOutgoing;
  int defaultCaptureDevice = -1;

  public void setAutoShowIncoming(boolean value) {
    autoShowIncoming = value;
  }

  public void setAutoTransmitOutgoing(boolean value) {
    autoTransmitOutgoing = value;
  }

  public void setDefaultCaptureDevice(int value) {
    defaultCaptureDevice = value;
  }
}
