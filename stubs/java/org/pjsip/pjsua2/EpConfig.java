/* Sostituto di pjsua2, che qui non si può avere. EpConfig: qui solo il registro. */
package org.pjsip.pjsua2;

public class EpConfig {
  private final LogConfig logConfig = new LogConfig();

  public LogConfig getLogConfig() {
    return logConfig;
  }
}
