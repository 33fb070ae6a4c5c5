/*
 * Sostituto della classe di pjsip per le fotocamere Android (pjsua2 qui non si può
 * avere): tiene il CameraManager che l'app dà prima di avviare il motore. Le due
 * fotocamere del sostituto (davanti e dietro) non lo usano.
 */
package org.pjsip;

import android.hardware.camera2.CameraManager;

public class PjCameraInfo2 {
  private static CameraManager gestore;

  public static void SetCameraManager(CameraManager cm) {
    gestore = cm;
  }
}
