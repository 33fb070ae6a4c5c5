/*
 * Wraps a native video player. createVideoPlayer() passes a file name to the native player, and
 * the port enumeration and device-id calls then query that same native object through pjsua2JNI.
 * Each native call declares a checked Exception for failures.
 */
package org.pjsip.pjsua2;

public class VideoPlayer {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VideoPlayer(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoPlayer obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected static long swigRelease(VideoPlayer obj) {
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
   * Synchronized so that an explicit delete() and finalize() cannot both free the record. The
   * pointer is zeroed even when this wrapper does not own it.
   */
  public synchronized void delete() {
    if (swigCPtr != 0) {
      if (swigCMemOwn) {
        swigCMemOwn = false;
        pjsua2JNI.delete_VideoPlayer(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public VideoPlayer() {
    this(pjsua2JNI.new_VideoPlayer(), true);
  }

  public void createVideoPlayer(String filename) throws Exception {
    pjsua2JNI.VideoPlayer_createVideoPlayer(swigCPtr, this, filename);
  }

  /**
   * Each call returns a new vector wrapper that owns its native memory, so deleting or finalizing
   * the vector frees it separately from the player.
   */
  public AudioMediaVector2 mediaEnumPorts() throws Exception {
    return new AudioMediaVector2(pjsua2JNI.VideoPlayer_mediaEnumPorts(swigCPtr, this), true);
  }

  public VideoMediaVector mediaEnumVidPorts() throws Exception {
    return new VideoMediaVector(pjsua2JNI.VideoPlayer_mediaEnumVidPorts(swigCPtr, this), true);
  }

  public int getVideoDevId() throws Exception {
    return pjsua2JNI.VideoPlayer_getVideoDevId(swigCPtr, this);
  }

}
