/* Sostituto di pjsua2, che qui non si può avere. AuthCredInfoVector: l'elenco delle credenziali. */
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends java.util.ArrayList<AuthCredInfo> {
}
