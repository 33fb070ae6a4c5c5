/* Sostituto di pjsua2, che qui non si può avere. TransportConfig: un trasporto con le impostazioni di base. */
package org.pjsip.pjsua2;

public class TransportConfig {
}
