/* Sostituto di pjsua2, che qui non si può avere. LogConfig: il file del registro del motore. */
package org.pjsip.pjsua2;

public class LogConfig {
  String filename = "";

  public void setFilename(String value) {
    filename = value;
  }
}
