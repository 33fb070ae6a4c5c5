/* Sostituto di pjsua2, che qui non si può avere. MediaFormatVideo: dimensioni, fotogrammi e banda di un video. */
package org.pjsip.pjsua2;

public class MediaFormatVideo {
  long width;
  long height;
  int fpsNum;
  int fpsDenum;
  long avgBps;
  long maxBps;

  MediaFormatVideo(long width, long height, int fpsNum, int fpsDenum, long avgBps, long maxBps) {
    this.width = width;
    this.height = height;
    this.fpsNum = fpsNum;
    this.fpsDenum = fpsDenum;
    this.avgBps = avgBps;
    this.maxBps = maxBps;
  }

  MediaFormatVideo copia() {
    return new MediaFormatVideo(width, height, fpsNum, fpsDenum, avgBps, maxBps);
  }

  /** Nel sostituto non c'è una struttura nativa dietro. */
  protected static long getCPtr(MediaFormatVideo obj) {
    return 0;
  }

  public void setWidth(long value) {
    width = value;
  }

  public void setHeight(long value) {
    height = value;
  }

  public void setFpsNum(int value) {
    fpsNum = value;
  }

  public void setFpsDenum(int value) {
    fpsDenum = value;
  }

  public void setAvgBps(long value) {
    avgBps = value;
  }

  public void setMaxBps(long value) {
    maxBps = value;
  }
}
