/* Sostituto di pjsua2, che qui non si può avere. VideoMediaVector: solo quel che nominano VideoPlayer e VideoRecorder. */
package org.pjsip.pjsua2;

public class VideoMediaVector {
  /**
   * Both arguments are ignored here, while pjsua2 keeps the native pointer.
   */
  protected VideoMediaVector(long cPtr, boolean cMemoryOwn) {
  }
}
