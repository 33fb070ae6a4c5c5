/* Sostituto di pjsua2, che qui non si può avere. CallMediaInfoVector: i flussi di una chiamata. */
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends java.util.ArrayList<CallMediaInfo> {
}
