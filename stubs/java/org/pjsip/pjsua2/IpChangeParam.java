/* Sostituto di pjsua2, che qui non si può avere. IpChangeParam: un cambio di rete con le impostazioni di base. */
package org.pjsip.pjsua2;

public class IpChangeParam {
}
