/*
 * Wraps a native record with a single media id, whose getter and setter go straight to pjsua2JNI
 * each time. Instances from VideoMediaOpParam.getUpdateInfo() are non-owning views.
 */
package org.pjsip.pjsua2;

public class VideoMediaUpdateInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VideoMediaUpdateInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoMediaUpdateInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Throws for a non-owning wrapper. Otherwise it disowns and then deletes, so only the Java
   * pointer is cleared, and it returns the old pointer (0 for null).
   */
  protected static long swigRelease(VideoMediaUpdateInfo obj) {
    long ptr = 0;
    if (obj != null) {
      if (!obj.swigCMemOwn)
        throw new RuntimeException("Cannot release ownership as memory is not owned");
      ptr = obj.swigCPtr;
      obj.swigCMemOwn = false;
      obj.delete();
    }
    return ptr;
  }

  @SuppressWarnings("deprecation")
  protected void finalize() {
    delete();
  }

  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_VideoMediaUpdateInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setMediaId(long value) {
    pjsua2JNI.VideoMediaUpdateInfo_mediaId_set(swigCPtr, this, value);
  }

  public long getMediaId() {
    return pjsua2JNI.VideoMediaUpdateInfo_mediaId_get(swigCPtr, this);
  }

  public VideoMediaUpdateInfo() {
    this(pjsua2JNI.new_VideoMediaUpdateInfo(), true);
  }

}
