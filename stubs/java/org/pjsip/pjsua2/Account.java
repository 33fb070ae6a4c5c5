/*
 * Sostituto di pjsua2, che qui non si può avere. Account: un account SIP dell'Endpoint.
 * create, modify e setRegistration registrano l'interno presso il centralino
 * dell'Endpoint (200 OK con la password dell'interno in stubs/centralino/dati.json,
 * 401 Unauthorized altrimenti), shutdown lo toglie.
 * Gli esiti arrivano in onRegState, le chiamate in arrivo in onIncomingCall, dal
 * thread del motore.
 */
package org.pjsip.pjsua2;

public class Account {
  boolean valido;
  String idUri = "";
  String interno = "";
  String server = "";
  String password = "";
  String parametriContatto = "";
  String proxy = "";
  int trasporto = -1;
  long scadenza;
  int srtp;
  boolean insicuro;
  boolean inviaVideo;
  boolean mostraVideo;
  int fotocamera = -1;

  public void create(AccountConfig cfg, boolean make_default) throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (valido) throw new Exception("Object already exists (PJ_EEXISTS)");
      copia(cfg);
      valido = true;
      e.conti.add(this);
    }
    e.scrivi("account " + idUri + " creato");
    // A registration starts whenever a registrar is set. pjsua2 does the same only while
    // AccountRegConfig.registerOnAdd is true (its default), and that field does not exist in this
    // stub.
    if (!server.isEmpty()) e.esegui(() -> e.registra(this));
  }

  public void modify(AccountConfig cfg) throws Exception {
    Endpoint e = Endpoint.motore();
    String interno0;
    String server0;
    synchronized (e.blocco) {
      if (!valido) throw new Exception("Invalid account (PJ_EINVAL)");
      interno0 = interno;
      server0 = server;
      copia(cfg);
    }
    e.scrivi("account " + idUri + " modificato");
    e.esegui(() -> {
      if (!interno0.equals(interno) || !server0.equals(server)) e.deregistra(this, interno0, server0);
      e.registra(this);
    });
  }

  public void setRegistration(boolean renew) throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (!valido) throw new Exception("Invalid account (PJ_EINVAL)");
      if (server.isEmpty()) throw new Exception("No registrar (PJ_EINVALIDOP)");
    }
    if (renew) {
      e.esegui(() -> e.registra(this));
    } else {
      e.esegui(() -> {
        if (valido && e.deregistra(this, interno, server)) onRegState(new OnRegStateParam(200, "OK", 0));
      });
    }
  }

  /** Toglie l'account: la registrazione se ne va e non arrivano altri eventi. */
  public void shutdown() throws Exception {
    Endpoint e = Endpoint.motore();
    synchronized (e.blocco) {
      if (!valido) return;
      valido = false;
      e.conti.remove(this);
      e.osservatori.removeIf(b -> b.conto == this);
    }
    e.scrivi("account " + idUri + " tolto");
    e.esegui(() -> e.deregistra(this, interno, server));
  }

  public void onRegState(OnRegStateParam prm) {
  }

  public void onIncomingCall(OnIncomingCallParam prm) {
  }

  private void copia(AccountConfig cfg) {
    AccountRegConfig r = cfg.getRegConfig();
    AccountSipConfig s = cfg.getSipConfig();
    idUri = cfg.idUri;
    interno = Endpoint.utente(idUri);
    server = r.registrarUri.isEmpty() ? "" : Endpoint.host(r.registrarUri);
    password = s.authCreds.isEmpty() ? "" : s.authCreds.get(0).data;
    parametriContatto = r.contactUriParams;
    proxy = String.join(", ", s.proxies);
    trasporto = s.transportId;
    scadenza = r.timeoutSec > 0 ? r.timeoutSec : 300;
    srtp = cfg.getMediaConfig().srtpUse;
    // Con la segnalazione sicura obbligatoria l'SRTP vuole TLS.
    insicuro = srtp != pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED && cfg.getMediaConfig().srtpSecureSignaling > 0
        && !r.registrarUri.toLowerCase().contains("transport=tls");
    inviaVideo = cfg.getVideoConfig().autoTransmitOutgoing;
    mostraVideo = cfg.getVideoConfig().autoShowIncoming;
    fotocamera = cfg.getVideoConfig().defaultCaptureDevice;
  }
}
