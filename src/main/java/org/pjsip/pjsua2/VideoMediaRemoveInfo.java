/*
 * Wraps a native record carrying one media id, which is read and written through pjsua2JNI on
 * every call. VideoMediaOpParam.getRemoveInfo() hands out instances that do not own their record.
 */
package org.pjsip.pjsua2;

public class VideoMediaRemoveInfo {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VideoMediaRemoveInfo(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoMediaRemoveInfo obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  /**
   * Throws rather than transfer a record this wrapper does not own.
   */
  protected static long swigRelease(VideoMediaRemoveInfo obj) {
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
        pjsua2JNI.delete_VideoMediaRemoveInfo(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setMediaId(long value) {
    pjsua2JNI.VideoMediaRemoveInfo_mediaId_set(swigCPtr, this, value);
  }

  public long getMediaId() {
    return pjsua2JNI.VideoMediaRemoveInfo_mediaId_get(swigCPtr, this);
  }

  /**
   * The no-argument constructor is the only public way to get an owning instance, which delete()
   * or finalization later frees.
   */
  public VideoMediaRemoveInfo() {
    this(pjsua2JNI.new_VideoMediaRemoveInfo(), true);
  }

}
