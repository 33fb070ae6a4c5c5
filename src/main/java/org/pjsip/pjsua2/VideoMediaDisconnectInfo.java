/*
 * Wraps a native record of a media id and a target media id. Every accessor reads or writes the
 * native field through pjsua2JNI, so nothing is cached in Java.
 */
package org.pjsip.pjsua2;

public class VideoMediaDisconnectInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VideoMediaDisconnectInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoMediaDisconnectInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Passes the record to a new owner. Clearing ownership first makes delete() only zero the
   * pointer, so an owning wrapper with pointer P returns P and is left holding 0.
   */
  protected static long swigRelease(VideoMediaDisconnectInfo obj) {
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

  /**
   * A second call finds the pointer 0 and does nothing. The native record is freed only when this
   * wrapper owns it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_VideoMediaDisconnectInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setMediaId(long value) {
    pjsua2JNI.VideoMediaDisconnectInfo_mediaId_set(swigCPtr, this, value);
  }

  public long getMediaId() {
    return pjsua2JNI.VideoMediaDisconnectInfo_mediaId_get(swigCPtr, this);
  }

  public void setTargetMediaId(long value) {
    pjsua2JNI.VideoMediaDisconnectInfo_targetMediaId_set(swigCPtr, this, value);
  }

  public long getTargetMediaId() {
    return pjsua2JNI.VideoMediaDisconnectInfo_targetMediaId_get(swigCPtr, this);
  }

  public VideoMediaDisconnectInfo() {
    this(pjsua2JNI.new_VideoMediaDisconnectInfo(), true);
  }

}
