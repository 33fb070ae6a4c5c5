/* Sostituto di pjsua2, che qui non si può avere. StringVector: un elenco di stringhe (i proxy). */
package org.pjsip.pjsua2;

public class StringVector extends java.util.ArrayList<String> {
}
