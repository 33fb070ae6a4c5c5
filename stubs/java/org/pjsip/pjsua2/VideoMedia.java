/* Sostituto di pjsua2, che qui non si può avere. VideoMedia: solo quel che nominano VideoPlayer e VideoRecorder. */
package org.pjsip.pjsua2;

public class VideoMedia {
  /**
   * Both arguments are ignored here, while pjsua2 keeps the native pointer.
   */
  protected VideoMedia(long cPtr, boolean cMemoryOwn) {
  }
}
