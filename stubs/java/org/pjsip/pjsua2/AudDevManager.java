/* Sostituto di pjsua2, che qui non si può avere. AudDevManager: microfono e altoparlante, la porta 0 della conferenza. */
package org.pjsip.pjsua2;

public class AudDevManager {
  AudDevManager(Endpoint e) {
  }

  public AudioMedia getCaptureDevMedia() throws Exception {
    Endpoint.motore();
    return new AudioMedia(0, false);
  }

  public AudioMedia getPlaybackDevMedia() throws Exception {
    Endpoint.motore();
    return new AudioMedia(0, false);
  }
}
