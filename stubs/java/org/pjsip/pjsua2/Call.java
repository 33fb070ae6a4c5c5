/*
 * Sostituto di pjsua2, che qui non si può avere. Call: una chiamata di un account, cioè
 * una gamba del centralino dell'Endpoint. I comandi diventano compiti del thread del
 * motore, che poi chiama onCallState, onCallMediaState e gli altri su questa chiamata
 * e su quella dall'altra parte; solo il primo stato di makeCall arriva subito, nel
 * thread che chiama. Video e DTMF finiscono nel registro dell'Endpoint.
 */
package org.pjsip.pjsua2;

public class Call {
  final Account account;
  /** La gamba del centralino; la cambia solo chi tiene Endpoint.blocco. */
  Endpoint.Gamba gamba;

  public Call(Account acc) {
    this(acc, -1);
  }

  public Call(Account acc, int call_id) {
    account = acc;
    Endpoint e = Endpoint.istanza;
    Endpoint.Gamba g = e == null ? null : e.gamba(call_id);
    if (g != null && g.conto == acc && g.oggetto == null) e.lega(g, this);
  }

  public int getId() {
    Endpoint e = Endpoint.istanza;
    if (e == null) return -1;
    synchronized (e.blocco) {
      return gamba == null ? -1 : gamba.id;
    }
  }

  public boolean isActive() {
    Endpoint e = Endpoint.istanza;
    if (e == null) return false;
    synchronized (e.blocco) {
      return gamba != null && gamba.viva();
    }
  }

  public CallInfo getInfo() throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (gamba == null) throw new Exception("Invalid call id (PJ_EINVAL)");
      return new CallInfo(gamba);
    }
  }

  public void makeCall(String dst_uri, CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (gamba != null) throw new Exception("Invalid operation (PJ_EINVALIDOP)");
    }
    if (account.insicuro) throw new Exception("Require secure session/transport (PJSIP_ESESSIONINSECURE)");
    e.chiama(this, account, dst_uri, (int) prm.getOpt().videoCount);
  }

  public void answer(CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = viva(e);
    if (!g.squilla()) throw new Exception("Invalid operation (PJ_EINVALIDOP)");
    int codice = prm.statusCode;
    int video = (int) prm.getOpt().videoCount;
    e.esegui(() -> e.rispondi(g, codice, video));
  }

  public void hangup(CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = viva(e);
    int codice = prm.statusCode;
    e.esegui(() -> e.riaggancia(g, codice));
  }

  public void setHold(CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    e.esegui(() -> e.attesa(g, true));
  }

  public void reinvite(CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    boolean riprendi = (prm.getOpt().flag & pjsua_call_flag.PJSUA_CALL_UNHOLD) != 0;
    boolean video = prm.getOpt().videoCount > 0;
    e.esegui(() -> {
      if (riprendi) e.attesa(g, false);
      e.rinegozia(g, video, pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING, -1);
    });
  }

  public void xfer(String dest, CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    e.esegui(() -> e.trasferisci(g, dest));
  }

  /** Trasferimento con consultazione: l'altra parte di questa chiamata prende il posto di noi in dest_call. */
  public void xferReplaces(Call dest_call, CallOpParam prm) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    Endpoint.Gamba d = dest_call.inCorso(e);
    String dst;
    synchronized (e.blocco) {
      if (d.pari == null) throw new Exception("Invalid operation (PJ_EINVALIDOP)");
      // Replaces carries a dialog number here, not the call-id and tags that pjsua puts there.
      dst = "<" + Endpoint.indirizzo(d.pari.conto.idUri) + "?Replaces=" + d.pari.dialogo + ">";
    }
    e.esegui(() -> e.trasferisci(g, dst));
  }

  public void dialDtmf(String digits) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    e.scrivi("chiamata " + g.id + ": DTMF \"" + digits + "\" (RFC 2833) da " + g.conto.interno);
  }

  public AudioMedia getAudioMedia(int med_idx) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    if (med_idx > 0) throw new Exception("Invalid media index (PJ_EINVAL)");
    return new AudioMedia(g.id + 1, false);
  }

  public StreamInfo getStreamInfo(long med_idx) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    String codec = med_idx == 0 ? g.codec : med_idx == 1 && g.video ? e.migliore(e.codecVideo) : null;
    if (codec == null) throw new Exception("Invalid media index (PJ_EINVAL)");
    return new StreamInfo(codec.substring(0, codec.indexOf('/')));
  }

  public void vidSetStream(int op, CallVidSetStreamParam param) throws Exception {
    Endpoint e = Endpoint.motore();
    Endpoint.Gamba g = inCorso(e);
    if (op == pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_ADD) {
      e.esegui(() -> e.rinegozia(g, true, param.dir, param.capDev));
      return;
    }
    boolean accendi = op == pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT;
    synchronized (e.blocco) {
      if (!g.video || (param.medIdx != -1 && param.medIdx != 1)) throw new Exception("No video stream (PJ_ENOTFOUND)");
      if (accendi || op == pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT) {
        g.dirVideo = accendi ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING : pjmedia_dir.PJMEDIA_DIR_DECODING;
      } else if (op == pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV) {
        if (param.capDev != 0 && param.capDev != 1) throw new Exception("Invalid video device (PJMEDIA_EVID_INVDEV)");
        g.fotocamera = param.capDev;
      } else {
        // REMOVE, CHANGE_DIR and SEND_KEYFRAME throw here, unlike pjsua, which carries them out.
        throw new Exception("Not supported (PJ_ENOTSUP)");
      }
    }
    e.scrivi("chiamata " + g.id + ": " + (op == pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV
        ? "fotocamera " + VidDevManager.NOMI[param.capDev] : accendi ? "video trasmesso" : "video non trasmesso"));
  }

  /** Come in pjsua2, togliere una chiamata ancora viva la chiude. */
  public void delete() {
    Endpoint e = Endpoint.istanza;
    if (e == null) return;
    Endpoint.Gamba g;
    synchronized (e.blocco) {
      g = gamba;
      gamba = null;
      if (g != null && g.oggetto == this) g.oggetto = null;
    }
    if (g != null && g.viva()) e.esegui(() -> e.riaggancia(g, 0));
  }

  public void onCallState(OnCallStateParam prm) {
  }

  public void onCallMediaState(OnCallMediaStateParam prm) {
  }

  public void onCallTransferRequest(OnCallTransferRequestParam prm) {
  }

  public void onCallTransferStatus(OnCallTransferStatusParam prm) {
  }

  public void onCallReplaced(OnCallReplacedParam prm) {
  }

  private Endpoint.Gamba viva(Endpoint e) throws Exception {
    synchronized (e.blocco) {
      if (gamba == null || !gamba.viva()) throw new Exception("Session terminated (PJSIP_ESESSIONTERMINATED)");
      return gamba;
    }
  }

  private Endpoint.Gamba inCorso(Endpoint e) throws Exception {
    Endpoint.Gamba g = viva(e);
    if (!g.inCorso()) throw new Exception("Invalid operation (PJ_EINVALIDOP)");
    return g;
  }
}
