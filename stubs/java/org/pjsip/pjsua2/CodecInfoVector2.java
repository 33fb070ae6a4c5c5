/* Sostituto di pjsua2, che qui non si può avere. CodecInfoVector2: l'elenco dei codec. */
package org.pjsip.pjsua2;

public class CodecInfoVector2 extends java.util.ArrayList<CodecInfo> {
}
