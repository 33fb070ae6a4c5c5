/* Sostituto di pjsua2, che qui non si può avere. VideoMediaConnectInfo: solo quel che nomina VideoMediaOpParam. */
package org.pjsip.pjsua2;

public class VideoMediaConnectInfo {
  private final long swigCPtr;

  /**
   * cMemoryOwn is ignored here, while pjsua2 keeps it to free the native struct.
   */
  protected VideoMediaConnectInfo(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoMediaConnectInfo obj) {
    return obj == null ? 0 : obj.swigCPtr;
  }
}
