/*
 * Groups five per-operation sub-records (add, remove, connect, disconnect, update) under one
 * native parameter record. Each setter hands the native side the given sub-record's pointer
 * together with the Java object. Each getter wraps the native field it gets back in a Java object
 * that does not own it. Only the wrapper made by the public constructor owns, and therefore frees,
 * its native record.
 */
package org.pjsip.pjsua2;

public class VideoMediaOpParam {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  /**
   * cMemoryOwn decides whether delete() and finalization free the native record. Wrappers built
   * with false, like those the getters below return, never free it.
   */
  protected VideoMediaOpParam(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoMediaOpParam obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected static long swigRelease(VideoMediaOpParam obj) {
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
        pjsua2JNI.delete_VideoMediaOpParam(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  public void setAddInfo(VideoMediaAddInfo value) {
    // A null value reaches the native call as pointer 0, because getCPtr maps null to 0.
    pjsua2JNI.VideoMediaOpParam_addInfo_set(swigCPtr, this, VideoMediaAddInfo.getCPtr(value), value);
  }

  public VideoMediaAddInfo getAddInfo() {
    // The wrapper is built with ownership false, so delete() on it only clears its own pointer and
    // leaves the native field alone. A returned pointer of 0 yields null instead of a wrapper.
    long cPtr = pjsua2JNI.VideoMediaOpParam_addInfo_get(swigCPtr, this);
    return (cPtr == 0) ? null : new VideoMediaAddInfo(cPtr, false);
  }

  public void setRemoveInfo(VideoMediaRemoveInfo value) {
    pjsua2JNI.VideoMediaOpParam_removeInfo_set(swigCPtr, this, VideoMediaRemoveInfo.getCPtr(value), value);
  }

  public VideoMediaRemoveInfo getRemoveInfo() {
    long cPtr = pjsua2JNI.VideoMediaOpParam_removeInfo_get(swigCPtr, this);
    return (cPtr == 0) ? null : new VideoMediaRemoveInfo(cPtr, false);
  }

  public void setConnectInfo(VideoMediaConnectInfo value) {
    pjsua2JNI.VideoMediaOpParam_connectInfo_set(swigCPtr, this, VideoMediaConnectInfo.getCPtr(value), value);
  }

  public VideoMediaConnectInfo getConnectInfo() {
    long cPtr = pjsua2JNI.VideoMediaOpParam_connectInfo_get(swigCPtr, this);
    return (cPtr == 0) ? null : new VideoMediaConnectInfo(cPtr, false);
  }

  public void setDisconnectInfo(VideoMediaDisconnectInfo value) {
    pjsua2JNI.VideoMediaOpParam_disconnectInfo_set(swigCPtr, this, VideoMediaDisconnectInfo.getCPtr(value), value);
  }

  public VideoMediaDisconnectInfo getDisconnectInfo() {
    long cPtr = pjsua2JNI.VideoMediaOpParam_disconnectInfo_get(swigCPtr, this);
    return (cPtr == 0) ? null : new VideoMediaDisconnectInfo(cPtr, false);
  }

  public void setUpdateInfo(VideoMediaUpdateInfo value) {
    pjsua2JNI.VideoMediaOpParam_updateInfo_set(swigCPtr, this, VideoMediaUpdateInfo.getCPtr(value), value);
  }

  public VideoMediaUpdateInfo getUpdateInfo() {
    long cPtr = pjsua2JNI.VideoMediaOpParam_updateInfo_get(swigCPtr, this);
    return (cPtr == 0) ? null : new VideoMediaUpdateInfo(cPtr, false);
  }

  /**
   * Allocates a fresh native record that this wrapper owns.
   */
  public VideoMediaOpParam() {
    this(pjsua2JNI.new_VideoMediaOpParam(), true);
  }

}
