/* Sostituto di pjsua2, che qui non si può avere. MediaFormatAudio: solo quel che nomina VideoRecorder. */
package org.pjsip.pjsua2;

public class MediaFormatAudio {
  /** Nel sostituto non c'è una struttura nativa dietro. */
  protected static long getCPtr(MediaFormatAudio obj) {
    return 0;
  }
}
