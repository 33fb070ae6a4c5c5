/*
 * Sostituto di pjsua2, che qui non si può avere. VidDevManager: i dispositivi video,
 * due fotocamere (0 davanti, 1 dietro) e un renderer; l'orientamento va nel registro.
 */
package org.pjsip.pjsua2;

public class VidDevManager {
  static final String[] NOMI = {"Front camera", "Back camera", "OpenGL renderer"};
  private final Endpoint e;

  VidDevManager(Endpoint e) {
    this.e = e;
  }

  /**
   * Fixed at three here, while pjsua2 counts the devices actually found.
   */
  public long getDevCount() {
    return NOMI.length;
  }

  public VideoDevInfo getDevInfo(int dev_id) throws Exception {
    Endpoint.motore();
    if (dev_id < 0 || dev_id >= NOMI.length) throw new Exception("Invalid video device (PJMEDIA_EVID_INVDEV)");
    return new VideoDevInfo(NOMI[dev_id], dev_id < 2 ? pjmedia_dir.PJMEDIA_DIR_CAPTURE : pjmedia_dir.PJMEDIA_DIR_DECODING);
  }

  public void setCaptureOrient(int dev_id, int orient, boolean keep) throws Exception {
    Endpoint.motore();
    if (dev_id < 0 || dev_id > 1) throw new Exception("Invalid video device (PJMEDIA_EVID_INVDEV)");
    int gradi = orient == pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG ? 90
        : orient == pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG ? 180
        : orient == pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG ? 270 : 0;
    // Only logs the angle here, while pjsua2 also applies the orientation to the capture device.
    e.scrivi("fotocamera " + NOMI[dev_id] + ": orientamento " + gradi + " gradi");
  }
}
