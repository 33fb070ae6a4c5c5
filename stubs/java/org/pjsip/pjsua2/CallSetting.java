/* Sostituto di pjsua2, che qui non si può avere. CallSetting: quanti video e quali opzioni; come pjsua, il video c'è se non si dice. */
package org.pjsip.pjsua2;

public class CallSetting {
  long videoCount = 1;
  long flag;

  public void setVideoCount(long value) {
    videoCount = value;
  }

  public void setFlag(long value) {
    flag = value;
  }
}
