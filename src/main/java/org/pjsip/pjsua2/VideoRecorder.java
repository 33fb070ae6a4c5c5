/*
 * Wraps a native video recorder whose callback can be overridden in Java. The public constructor
 * allocates an owning native object and then connects it as a director, so native callbacks can
 * reach this Java instance. The createVideoRecorder overloads pass a file name and fewer and fewer
 * settings, each to its own native entry point. getVideoMedia() and getAudioMedia() return owning
 * wrappers.
 */
package org.pjsip.pjsua2;

public class VideoRecorder {
  private transient long swigCPtr;
  protected transient boolean swigCMemOwn;

  protected VideoRecorder(long cPtr, boolean cMemoryOwn) {
    swigCMemOwn = cMemoryOwn;
    swigCPtr = cPtr;
  }

  protected static long getCPtr(VideoRecorder obj) {
    return (obj == null) ? 0 : obj.swigCPtr;
  }

  protected static long swigRelease(VideoRecorder obj) {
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
        pjsua2JNI.delete_VideoRecorder(swigCPtr);
      }
      swigCPtr = 0;
    }
  }

  /**
   * Drops ownership before delete(), so the native object is not freed and only this wrapper's
   * pointer is cleared.
   */
  protected void swigDirectorDisconnect() {
    swigCMemOwn = false;
    delete();
  }

  /**
   * Updates the ownership flag in Java and in the native layer together. Keep the two in step,
   * because delete() consults only the Java flag.
   */
  public void swigReleaseOwnership() {
    swigCMemOwn = false;
    pjsua2JNI.VideoRecorder_change_ownership(this, swigCPtr, false);
  }

  public void swigTakeOwnership() {
    swigCMemOwn = true;
    pjsua2JNI.VideoRecorder_change_ownership(this, swigCPtr, true);
  }

  public VideoRecorder() {
    this(pjsua2JNI.new_VideoRecorder(), true);
    // Must come after the owning this() call, since it needs swigCPtr to link the native object
    // back to this Java instance for callbacks.
    pjsua2JNI.VideoRecorder_director_connect(this, swigCPtr, true, true);
  }

  public void createVideoRecorder(String filename, int clockRate, MediaFormatVideo videoFormat, MediaFormatAudio audioFormat, long maxFileSize) throws Exception {
    pjsua2JNI.VideoRecorder_createVideoRecorder__SWIG_0(swigCPtr, this, filename, clockRate, MediaFormatVideo.getCPtr(videoFormat), videoFormat, MediaFormatAudio.getCPtr(audioFormat), audioFormat, maxFileSize);
  }

  public void createVideoRecorder(String filename, int clockRate, MediaFormatVideo videoFormat, MediaFormatAudio audioFormat) throws Exception {
    pjsua2JNI.VideoRecorder_createVideoRecorder__SWIG_1(swigCPtr, this, filename, clockRate, MediaFormatVideo.getCPtr(videoFormat), videoFormat, MediaFormatAudio.getCPtr(audioFormat), audioFormat);
  }

  public void createVideoRecorder(String filename, int clockRate, MediaFormatVideo videoFormat) throws Exception {
    pjsua2JNI.VideoRecorder_createVideoRecorder__SWIG_2(swigCPtr, this, filename, clockRate, MediaFormatVideo.getCPtr(videoFormat), videoFormat);
  }

  public void createVideoRecorder(String filename, int clockRate) throws Exception {
    pjsua2JNI.VideoRecorder_createVideoRecorder__SWIG_3(swigCPtr, this, filename, clockRate);
  }

  public void createVideoRecorder(String filename) throws Exception {
    pjsua2JNI.VideoRecorder_createVideoRecorder__SWIG_4(swigCPtr, this, filename);
  }

  public VideoMedia getVideoMedia() throws Exception {
    // The returned wrapper owns its native handle, so each call's result is freed by its own
    // delete() or finalization.
    return new VideoMedia(pjsua2JNI.VideoRecorder_getVideoMedia(swigCPtr, this), true);
  }

  public AudioMedia getAudioMedia() throws Exception {
    return new AudioMedia(pjsua2JNI.VideoRecorder_getAudioMedia(swigCPtr, this), true);
  }

  public void onMaxSize() {
    // An exact VideoRecorder calls the normal native entry. A subclass reaching this code, for
    // example through super.onMaxSize(), takes the explicit entry, which runs the native base
    // behaviour instead of dispatching back into the Java override and recursing.
    if (getClass() == VideoRecorder.class) pjsua2JNI.VideoRecorder_onMaxSize(swigCPtr, this); else pjsua2JNI.VideoRecorder_onMaxSizeSwigExplicitVideoRecorder(swigCPtr, this);
  }

}
