/* Sostituto di pjsua2, che qui non si può avere. AudioMediaVector2: solo quel che nominano VideoPlayer e VideoRecorder. */
package org.pjsip.pjsua2;

public class AudioMediaVector2 {
  protected AudioMediaVector2(long cPtr, boolean cMemoryOwn) {
  }
}
