/* Sostituto di pjsua2, che qui non si può avere. CallInfo: com'è una chiamata in questo momento. */
package org.pjsip.pjsua2;

/**
 * Copies a call leg's state when built; unlike pjsua2, only these fields exist, and media status
 * comes from both legs' hold flags, not SDP negotiation.
 */
public class CallInfo {
  private final int id;
  private final int role;
  private final int state;
  private final String lastReason;
  private final String remoteUri;
  private final long remVideoCount;
  private final CallMediaInfoVector media = new CallMediaInfoVector();

  CallInfo(Endpoint.Gamba g) {
    id = g.id;
    role = g.uas ? pjsip_role_e.PJSIP_ROLE_UAS : pjsip_role_e.PJSIP_ROLE_UAC;
    state = g.stato;
    lastReason = g.motivo;
    remoteUri = g.uriRemoto;
    remVideoCount = g.videoOfferto;
    if (g.inCorso()) {
      int stato = g.attesa ? pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD
          : g.pari != null && g.pari.attesa ? pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD
          : pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
      media.add(new CallMediaInfo(0, pjmedia_type.PJMEDIA_TYPE_AUDIO, stato,
          pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING, -1, -1));
      // La finestra del video in arrivo ha lo stesso numero della chiamata.
      if (g.video) {
        media.add(new CallMediaInfo(1, pjmedia_type.PJMEDIA_TYPE_VIDEO, stato, g.dirVideo,
            g.conto.mostraVideo ? g.id : -1, g.fotocamera));
      }
    }
  }

  public int getId() {
    return id;
  }

  public int getRole() {
    return role;
  }

  public int getState() {
    return state;
  }

  public String getLastReason() {
    return lastReason;
  }

  public String getRemoteUri() {
    return remoteUri;
  }

  public long getRemVideoCount() {
    return remVideoCount;
  }

  public CallMediaInfoVector getMedia() {
    return media;
  }
}
