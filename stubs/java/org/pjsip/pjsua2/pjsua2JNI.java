/*
 * Sostituto di pjsua2, che qui non si può avere. pjsua2JNI: solo le dichiarazioni dei
 * metodi nativi che nominano i sei file di pjsua2 tenuti nel sorgente (VideoMedia*Info,
 * VideoMediaOpParam, VideoPlayer, VideoRecorder). La libreria sostituta non li ha:
 * chiamarli dà UnsatisfiedLinkError; l'app non li usa.
 */
package org.pjsip.pjsua2;

public class pjsua2JNI {
  public final static native long new_VideoMediaDisconnectInfo();
  public final static native void delete_VideoMediaDisconnectInfo(long jarg1);
  public final static native void VideoMediaDisconnectInfo_mediaId_set(long jarg1, VideoMediaDisconnectInfo jarg1_, long jarg2);
  public final static native long VideoMediaDisconnectInfo_mediaId_get(long jarg1, VideoMediaDisconnectInfo jarg1_);
  public final static native void VideoMediaDisconnectInfo_targetMediaId_set(long jarg1, VideoMediaDisconnectInfo jarg1_, long jarg2);
  public final static native long VideoMediaDisconnectInfo_targetMediaId_get(long jarg1, VideoMediaDisconnectInfo jarg1_);

  public final static native long new_VideoMediaRemoveInfo();
  public final static native void delete_VideoMediaRemoveInfo(long jarg1);
  public final static native void VideoMediaRemoveInfo_mediaId_set(long jarg1, VideoMediaRemoveInfo jarg1_, long jarg2);
  public final static native long VideoMediaRemoveInfo_mediaId_get(long jarg1, VideoMediaRemoveInfo jarg1_);

  public final static native long new_VideoMediaUpdateInfo();
  public final static native void delete_VideoMediaUpdateInfo(long jarg1);
  public final static native void VideoMediaUpdateInfo_mediaId_set(long jarg1, VideoMediaUpdateInfo jarg1_, long jarg2);
  public final static native long VideoMediaUpdateInfo_mediaId_get(long jarg1, VideoMediaUpdateInfo jarg1_);

  public final static native long new_VideoMediaOpParam();
  public final static native void delete_VideoMediaOpParam(long jarg1);
  public final static native void VideoMediaOpParam_addInfo_set(long jarg1, VideoMediaOpParam jarg1_, long jarg2, VideoMediaAddInfo jarg2_);
  public final static native long VideoMediaOpParam_addInfo_get(long jarg1, VideoMediaOpParam jarg1_);
  public final static native void VideoMediaOpParam_removeInfo_set(long jarg1, VideoMediaOpParam jarg1_, long jarg2, VideoMediaRemoveInfo jarg2_);
  public final static native long VideoMediaOpParam_removeInfo_get(long jarg1, VideoMediaOpParam jarg1_);
  public final static native void VideoMediaOpParam_connectInfo_set(long jarg1, VideoMediaOpParam jarg1_, long jarg2, VideoMediaConnectInfo jarg2_);
  public final static native long VideoMediaOpParam_connectInfo_get(long jarg1, VideoMediaOpParam jarg1_);
  public final static native void VideoMediaOpParam_disconnectInfo_set(long jarg1, VideoMediaOpParam jarg1_, long jarg2, VideoMediaDisconnectInfo jarg2_);
  public final static native long VideoMediaOpParam_disconnectInfo_get(long jarg1, VideoMediaOpParam jarg1_);
  public final static native void VideoMediaOpParam_updateInfo_set(long jarg1, VideoMediaOpParam jarg1_, long jarg2, VideoMediaUpdateInfo jarg2_);
  public final static native long VideoMediaOpParam_updateInfo_get(long jarg1, VideoMediaOpParam jarg1_);

  public final static native long new_VideoPlayer();
  public final static native void delete_VideoPlayer(long jarg1);
  public final static native void VideoPlayer_createVideoPlayer(long jarg1, VideoPlayer jarg1_, String jarg2) throws java.lang.Exception;
  public final static native long VideoPlayer_mediaEnumPorts(long jarg1, VideoPlayer jarg1_) throws java.lang.Exception;
  public final static native long VideoPlayer_mediaEnumVidPorts(long jarg1, VideoPlayer jarg1_) throws java.lang.Exception;
  public final static native int VideoPlayer_getVideoDevId(long jarg1, VideoPlayer jarg1_) throws java.lang.Exception;

  public final static native long new_VideoRecorder();
  public final static native void delete_VideoRecorder(long jarg1);
  /**
   * Unlike the pjsua2 class, this one has no static initializer calling swig_module_init and no
   * SwigDirector_VideoRecorder_onMaxSize upcall, so native code has no Java method to reach a
   * VideoRecorder subclass's onMaxSize override.
   */
  public final static native void VideoRecorder_director_connect(VideoRecorder obj, long cptr, boolean mem_own, boolean weak_global);
  public final static native void VideoRecorder_change_ownership(VideoRecorder obj, long cptr, boolean take_or_release);
  public final static native void VideoRecorder_createVideoRecorder__SWIG_0(long jarg1, VideoRecorder jarg1_, String jarg2, int jarg3, long jarg4, MediaFormatVideo jarg4_, long jarg5, MediaFormatAudio jarg5_, long jarg6) throws java.lang.Exception;
  public final static native void VideoRecorder_createVideoRecorder__SWIG_1(long jarg1, VideoRecorder jarg1_, String jarg2, int jarg3, long jarg4, MediaFormatVideo jarg4_, long jarg5, MediaFormatAudio jarg5_) throws java.lang.Exception;
  public final static native void VideoRecorder_createVideoRecorder__SWIG_2(long jarg1, VideoRecorder jarg1_, String jarg2, int jarg3, long jarg4, MediaFormatVideo jarg4_) throws java.lang.Exception;
  public final static native void VideoRecorder_createVideoRecorder__SWIG_3(long jarg1, VideoRecorder jarg1_, String jarg2, int jarg3) throws java.lang.Exception;
  public final static native void VideoRecorder_createVideoRecorder__SWIG_4(long jarg1, VideoRecorder jarg1_, String jarg2) throws java.lang.Exception;
  public final static native long VideoRecorder_getVideoMedia(long jarg1, VideoRecorder jarg1_) throws java.lang.Exception;
  public final static native long VideoRecorder_getAudioMedia(long jarg1, VideoRecorder jarg1_) throws java.lang.Exception;
  public final static native void VideoRecorder_onMaxSize(long jarg1, VideoRecorder jarg1_);
  public final static native void VideoRecorder_onMaxSizeSwigExplicitVideoRecorder(long jarg1, VideoRecorder jarg1_);
}
