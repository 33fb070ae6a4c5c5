/* Sostituto di pjsua2, che qui non si può avere. VideoMediaAddInfo: solo quel che nomina VideoMediaOpParam. */
package org.pjsip.pjsua2;

public class VideoMediaAddInfo {
  private final long swigCPtr;

  /**
   * cMemoryOwn is ignored here, while pjsua2 keeps it to free the native struct.
   */
  protected VideoMediaAddInfo(long cPtr, boolean cMemoryOwn) {
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoMediaAddInfo obj) {
    return obj == null ? 0 : obj.swigCPtr;
  }
}
