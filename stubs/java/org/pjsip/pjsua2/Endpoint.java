/*
 * Sostituto di pjsua2, che qui non si può avere: niente SIP sulla rete, niente media.
 * L'Endpoint è insieme il motore e il centralino di un solo processo: tiene il thread
 * del motore (da cui partono tutti gli eventi), il registro (il file di LogConfig), i
 * codec, la conferenza audio, le fotocamere, le registrazioni degli account e le
 * gambe delle chiamate fra di loro. Registra un interno solo con la sua password nei
 * dati del centralino (stubs/centralino/dati.json, gli stessi delle pagine web). Una
 * chiamata all'interno di un altro account registrato sullo stesso server squilla su
 * quell'account; i codici del centralino:
 * *8 risponde alla chiamata che squilla da meno tempo sul server, ** + interno a
 * quella di quell'interno, *97 (segreteria) risponde il centralino. Il resto: 404.
 */
package org.pjsip.pjsua2;

import centralino.PagineCentralinoKt;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class Endpoint {
  /** L'ultimo endpoint creato: Account, Call e Buddy lo usano. */
  static volatile Endpoint istanza;

  /** Tutto lo stato qui sotto si legge e si cambia tenendo questo. */
  final Object blocco = new Object();

  private final Set<Thread> registrati = Collections.newSetFromMap(new WeakHashMap<>());
  private ExecutorService thread;
  private File log;
  private final List<String> trasporti = new ArrayList<>();

  final Map<String, Integer> codecAudio = new LinkedHashMap<>();
  final Map<String, Integer> codecVideo = new LinkedHashMap<>();
  private final Map<String, MediaFormatVideo> formati = new HashMap<>();

  /** Collegamenti della conferenza, "sorgente>destinazione"; la porta 0 è il suono. */
  final Set<String> conferenza = new HashSet<>();

  /** Gli account creati e, per il centralino, "interno@server" -> account registrato. */
  final List<Account> conti = new ArrayList<>();
  final Map<String, Account> registrazioni = new HashMap<>();
  final List<Buddy> osservatori = new ArrayList<>();
  final Gamba[] gambe = new Gamba[32];
  private long dialoghi;

  /** Un lato di una chiamata, quello di un account. */
  static final class Gamba {
    final int id;
    final long dialogo;
    final Account conto;
    final boolean uas;
    Call oggetto;
    int stato = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    String motivo = "";
    String uriRemoto = "";
    /** L'altro lato, null se risponde il centralino o se non c'è ancora. */
    Gamba pari;
    boolean attesa;
    int videoVoluto;
    int videoOfferto;
    boolean video;
    int dirVideo;
    int fotocamera = -1;
    String codec = "";
    /** La chiamata che ha chiesto il trasferimento, da avvisare su come va questa. */
    Gamba trasferente;

    Gamba(int id, long dialogo, Account conto, boolean uas) {
      this.id = id;
      this.dialogo = dialogo;
      this.conto = conto;
      this.uas = uas;
    }

    boolean inCorso() {
      return stato == pjsip_inv_state.PJSIP_INV_STATE_CONNECTING
          || stato == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED;
    }

    boolean squilla() {
      return uas && (stato == pjsip_inv_state.PJSIP_INV_STATE_INCOMING
          || stato == pjsip_inv_state.PJSIP_INV_STATE_EARLY);
    }

    boolean viva() {
      return stato != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }
  }

  public Endpoint() {
    // Any earlier instance is simply replaced, unlike pjsua2, where a second Endpoint raises
    // PJ_EEXISTS.
    istanza = this;
  }

  public void libCreate() throws Exception {
    synchronized (blocco) {
      if (thread != null) throw new Exception("Object already exists (PJ_EEXISTS)");
      // Chi crea la libreria è registrato, come il thread del motore.
      registrati.add(Thread.currentThread());
      thread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "pjsua");
        t.setDaemon(true);
        synchronized (blocco) { registrati.add(t); }
        return t;
      });
      codecAudio.put("opus/48000/2", 130);
      codecAudio.put("G722/16000/1", 129);
      codecAudio.put("PCMU/8000/1", 128);
      codecAudio.put("PCMA/8000/1", 128);
      codecAudio.put("G729/8000/1", 128);
      codecAudio.put("GSM/8000/1", 127);
      codecVideo.put("H264/97", 128);
      codecVideo.put("VP8/102", 127);
      codecVideo.put("VP9/103", 126);
      for (String c : codecVideo.keySet()) formati.put(c, new MediaFormatVideo(640, 480, 15, 1, 256000, 256000));
    }
  }

  public void libInit(EpConfig cfg) throws Exception {
    controlla();
    String nome = cfg.getLogConfig().filename;
    synchronized (this) {
      log = nome.isEmpty() ? null : new File(nome);
      // Come pjsua senza PJ_O_APPEND: il registro riparte a ogni avvio.
      if (log != null) {
        try (FileWriter w = new FileWriter(log, false)) { w.write(""); } catch (IOException e) { log = null; }
      }
    }
    scrivi("pjsua2 (sostituto) inizializzato");
  }

  public int transportCreate(int type, TransportConfig cfg) throws Exception {
    controlla();
    String nome = type == pjsip_transport_type_e.PJSIP_TRANSPORT_UDP ? "UDP"
        : type == pjsip_transport_type_e.PJSIP_TRANSPORT_TCP ? "TCP"
        : type == pjsip_transport_type_e.PJSIP_TRANSPORT_TLS ? "TLS" : null;
    if (nome == null) throw new Exception("Unsupported transport (PJSIP_EUNSUPTRANSPORT)");
    scrivi("trasporto " + nome + " pronto");
    synchronized (blocco) {
      trasporti.add(nome);
      return trasporti.size() - 1;
    }
  }

  public void libStart() throws Exception {
    controlla();
    scrivi("pjsua avviato");
  }

  public boolean libIsThreadRegistered() {
    synchronized (blocco) { return registrati.contains(Thread.currentThread()); }
  }

  public void libRegisterThread(String name) throws Exception {
    synchronized (blocco) { registrati.add(Thread.currentThread()); }
    scrivi("thread registrato: " + name);
  }

  public CodecInfoVector2 codecEnum2() throws Exception {
    return elenco(codecAudio);
  }

  public CodecInfoVector2 videoCodecEnum2() throws Exception {
    return elenco(codecVideo);
  }

  public void codecSetPriority(String codec_id, short priority) throws Exception {
    priorita(codecAudio, codec_id, priority);
  }

  public void videoCodecSetPriority(String codec_id, short priority) throws Exception {
    priorita(codecVideo, codec_id, priority);
  }

  public VidCodecParam getVideoCodecParam(String codec_id) throws Exception {
    controlla();
    synchronized (blocco) {
      MediaFormatVideo f = formati.get(codec_id);
      if (f == null) throw new Exception("Not found (PJ_ENOTFOUND)");
      return new VidCodecParam(f.copia());
    }
  }

  public void setVideoCodecParam(String codec_id, VidCodecParam param) throws Exception {
    controlla();
    MediaFormatVideo f = param.getEncFmt().copia();
    synchronized (blocco) {
      if (!formati.containsKey(codec_id)) throw new Exception("Not found (PJ_ENOTFOUND)");
      formati.put(codec_id, f);
    }
    scrivi("codec video " + codec_id + ": " + f.width + "x" + f.height + ", "
        + (f.fpsDenum == 0 ? 0 : f.fpsNum / f.fpsDenum) + " fps, "
        + f.avgBps / 1000 + "/" + f.maxBps / 1000 + " kbps");
  }

  public AudDevManager audDevManager() {
    return new AudDevManager(this);
  }

  public VidDevManager vidDevManager() {
    return new VidDevManager(this);
  }

  /** Dopo un cambio di rete ogni account si registra di nuovo, col nuovo indirizzo. */
  public void handleIpChange(IpChangeParam param) throws Exception {
    controlla();
    scrivi("cambio di rete: trasporti riaperti, contatti aggiornati");
    List<Account> tutti;
    synchronized (blocco) { tutti = new ArrayList<>(conti); }
    for (Account a : tutti) esegui(() -> registra(a));
  }

  // ---- per le altre classi del sostituto -----------------------------------

  static Endpoint motore() throws Exception {
    Endpoint e = istanza;
    if (e == null || e.thread == null) throw new Exception("pjsua2 not created (PJ_EINVALIDOP)");
    e.controlla();
    return e;
  }

  void controlla() throws Exception {
    if (!libIsThreadRegistered()) {
      // An unregistered thread gets an Exception here, where pjlib instead fails an assertion.
      throw new Exception("thread \"" + Thread.currentThread().getName() + "\" not registered to pjlib");
    }
  }

  /** Un compito sul thread del motore; dopo ciascuno si aggiornano i BLF. */
  void esegui(Runnable compito) {
    thread.execute(() -> {
      try {
        compito.run();
      } catch (Throwable e) {
        scrivi("errore: " + e);
      }
      aggiornaBlf();
    });
  }

  void scrivi(String riga) {
    String r = new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " "
        + Thread.currentThread().getName() + ": " + riga + "\n";
    synchronized (this) {
      if (log == null) return;
      try (FileWriter w = new FileWriter(log, true)) { w.write(r); } catch (IOException e) { /* niente */ }
    }
  }

  private CodecInfoVector2 elenco(Map<String, Integer> codec) throws Exception {
    controlla();
    CodecInfoVector2 v = new CodecInfoVector2();
    synchronized (blocco) {
      for (Map.Entry<String, Integer> c : codec.entrySet()) v.add(new CodecInfo(c.getKey()));
    }
    return v;
  }

  private void priorita(Map<String, Integer> codec, String id, short p) throws Exception {
    controlla();
    synchronized (blocco) {
      if (!codec.containsKey(id)) throw new Exception("Not found (PJ_ENOTFOUND)");
      codec.put(id, (int) p);
    }
    scrivi("codec " + id + ": priorità " + p);
  }

  /** Il codec con la priorità più alta, null se sono tutti spenti. */
  String migliore(Map<String, Integer> codec) {
    synchronized (blocco) {
      String scelto = null;
      for (Map.Entry<String, Integer> c : codec.entrySet()) {
        if (c.getValue() > 0 && (scelto == null || c.getValue() > codec.get(scelto))) scelto = c.getKey();
      }
      return scelto;
    }
  }

  static String motivo(int codice) {
    switch (codice) {
      case 180: return "Ringing";
      case 200: return "OK";
      case 202: return "Accepted";
      case 401: return "Unauthorized";
      case 404: return "Not Found";
      case 481: return "Call/Transaction Does Not Exist";
      case 486: return "Busy Here";
      case 487: return "Request Terminated";
      case 488: return "Not Acceptable Here";
      case 501: return "Not Implemented";
      case 603: return "Decline";
      default: return "Status " + codice;
    }
  }

  // ---- indirizzi: "Nome" <sip:utente@host:porta;parametri?intestazioni> ------

  static String dentro(String uri) {
    int a = uri.indexOf('<');
    int b = uri.indexOf('>', a + 1);
    String s = a >= 0 && b > a ? uri.substring(a + 1, b) : uri.trim();
    if (s.startsWith("sip:")) return s.substring(4);
    if (s.startsWith("sips:")) return s.substring(5);
    return s;
  }

  static String utente(String uri) {
    String s = dentro(uri);
    int at = s.indexOf('@');
    return at < 0 ? "" : s.substring(0, at);
  }

  static String host(String uri) {
    String s = dentro(uri);
    s = s.substring(s.indexOf('@') + 1);
    for (int i = 0; i < s.length(); i++) {
      if (":;?>".indexOf(s.charAt(i)) >= 0) return s.substring(0, i).toLowerCase();
    }
    return s.toLowerCase();
  }

  static String nome(String uri) {
    int a = uri.indexOf('<');
    return a <= 0 ? "" : uri.substring(0, a).trim().replace("\"", "");
  }

  static String indirizzo(String uri) {
    return "sip:" + utente(uri) + "@" + host(uri);
  }

  // ---- registrazioni -------------------------------------------------------

  /** La password dell'interno nei dati del centralino, cercata con centralinoDi come fanno le pagine web; null se non c'è. */
  private String passwordDi(String interno) {
    try {
      JSONObject pbx = PagineCentralinoKt.centralinoDi(new File("stubs/centralino/dati.json"), interno);
      if (pbx != null) return pbx.getJSONObject("interni").getString(interno);
    } catch (Exception e) {
      scrivi("dati del centralino non letti: " + e);
    }
    return null;
  }

  void registra(Account a) {
    int codice;
    String giusta = passwordDi(a.interno);
    synchronized (blocco) {
      if (!a.valido || a.server.isEmpty()) return;
      String chiave = a.interno + "@" + a.server;
      if (!a.password.equals(giusta)) {
        codice = 401;
        if (registrazioni.get(chiave) == a) registrazioni.remove(chiave);
      } else {
        codice = 200;
        registrazioni.put(chiave, a);
      }
    }
    String su;
    synchronized (blocco) { su = a.trasporto >= 0 && a.trasporto < trasporti.size() ? " su " + trasporti.get(a.trasporto) : ""; }
    scrivi("REGISTER sip:" + a.interno + "@" + a.server + su + (a.proxy.isEmpty() ? "" : " via " + a.proxy)
        + " (contatto" + a.parametriContatto + ", scadenza " + a.scadenza + " s): " + codice + " " + motivo(codice));
    a.onRegState(new OnRegStateParam(codice, motivo(codice), codice == 200 ? a.scadenza : 0));
  }

  /** Toglie la registrazione; true se c'era. */
  boolean deregistra(Account a, String interno, String server) {
    synchronized (blocco) {
      String chiave = interno + "@" + server;
      if (registrazioni.get(chiave) != a) return false;
      registrazioni.remove(chiave);
    }
    scrivi("REGISTER sip:" + interno + "@" + server + " scadenza 0: 200 OK");
    return true;
  }

  // ---- chiamate ------------------------------------------------------------

  /** Una gamba nuova nel primo posto libero, null se non ce n'è. */
  Gamba nuovaGamba(Account a, boolean uas) {
    synchronized (blocco) {
      for (int i = 0; i < gambe.length; i++) {
        if (gambe[i] == null) {
          gambe[i] = new Gamba(i, ++dialoghi, a, uas);
          return gambe[i];
        }
      }
      return null;
    }
  }

  Gamba gamba(int id) {
    synchronized (blocco) {
      return id >= 0 && id < gambe.length ? gambe[id] : null;
    }
  }

  /**
   * Una chiamata in uscita: il primo stato si dà subito, in questo thread, e l'INVITE
   * va al centralino dal thread del motore.
   */
  Gamba chiama(Call c, Account a, String dst, int video) throws Exception {
    Gamba g;
    synchronized (blocco) {
      if (!a.valido) throw new Exception("Invalid account (PJ_EINVAL)");
      g = nuovaGamba(a, false);
      if (g == null) throw new Exception("Too many calls (PJ_ETOOMANY)");
      g.uriRemoto = dst;
      g.videoVoluto = video;
      g.stato = pjsip_inv_state.PJSIP_INV_STATE_CALLING;
      g.oggetto = c;
      c.gamba = g;
    }
    scrivi("chiamata " + g.id + ": INVITE " + dst + " da " + a.interno + "@" + a.server
        + (video > 0 ? " con video" : ""));
    statoCambiato(g);
    esegui(() -> instrada(g, dst));
    return g;
  }

  private void instrada(Gamba g, String dst) {
    if (!g.viva()) return;
    String numero = utente(dst);
    String server = host(dst);
    int r = dst.indexOf("?Replaces=");
    if (r >= 0) {
      sostituisci(g, Long.parseLong(dst.substring(r + 10).replaceAll("[^0-9].*", "")));
    } else if (numero.equals("*97")) {
      scrivi("chiamata " + g.id + ": risponde la segreteria di " + server);
      connetti(g, null);
    } else if (numero.equals("*8") || numero.startsWith("**")) {
      cattura(g, server, numero.equals("*8") ? null : numero.substring(2));
    } else {
      Account a;
      synchronized (blocco) { a = registrazioni.get(numero + "@" + server); }
      if (a == null) {
        rifiuta(g, 404);
      } else if (migliore(codecAudio) == null || a.insicuro || (a.srtp == pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY)
          != (g.conto.srtp == pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY)) {
        // Senza codec comuni, o con l'SRTP voluto da una parte sola, l'offerta non va.
        rifiuta(g, 488);
      } else {
        Gamba n = arriva(g, a);
        if (n == null) rifiuta(g, 486);
        else a.onIncomingCall(new OnIncomingCallParam(n.id));
      }
    }
  }

  /** La gamba che squilla su [a] per la chiamata [g]. */
  private Gamba arriva(Gamba g, Account a) {
    synchronized (blocco) {
      Gamba n = nuovaGamba(a, true);
      if (n == null) return null;
      n.uriRemoto = g.conto.idUri;
      n.videoOfferto = g.videoVoluto;
      n.stato = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
      n.pari = g;
      g.pari = n;
      scrivi("chiamata " + n.id + ": in arrivo su " + a.interno + " da " + g.conto.interno);
      return n;
    }
  }

  private void cattura(Gamba g, String server, String interno) {
    Gamba r = null;
    Gamba a;
    synchronized (blocco) {
      for (Gamba x : gambe) {
        if (x != null && x.squilla() && x.pari != null && x.conto != g.conto
            && x.conto.server.equals(server) && (interno == null || x.conto.interno.equals(interno))
            && (r == null || x.dialogo > r.dialogo)) r = x;
      }
      if (r == null) {
        a = null;
      } else {
        a = r.pari;
        r.pari = null;
        a.pari = g;
        g.pari = a;
      }
    }
    if (r == null) {
      rifiuta(g, 404);
      return;
    }
    scrivi("chiamata " + g.id + ": risponde al posto di " + r.conto.interno + " (chiamata " + r.id + ")");
    fine(r, 487, motivo(487));
    connetti(a, g);
  }

  /** INVITE con Replaces: [g] prende il posto di un'altra gamba nel suo dialogo. */
  private void sostituisci(Gamba g, long dialogo) {
    Gamba r = null;
    Gamba vecchio;
    Gamba n;
    synchronized (blocco) {
      for (Gamba x : gambe) if (x != null && x.dialogo == dialogo && x.inCorso()) r = x;
      if (r == null) {
        n = null;
        vecchio = null;
      } else {
        n = nuovaGamba(r.conto, true);
        vecchio = r.pari;
        if (n != null) {
          n.uriRemoto = g.conto.idUri;
          n.videoOfferto = g.videoVoluto;
          n.videoVoluto = r.videoVoluto;
          n.stato = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
          n.pari = g;
          g.pari = n;
          r.pari = null;
          if (vecchio != null) vecchio.pari = null;
        }
      }
    }
    if (r == null || n == null) {
      rifiuta(g, r == null ? 481 : 486);
      return;
    }
    scrivi("chiamata " + n.id + ": sostituisce la chiamata " + r.id + " su " + r.conto.interno);
    OnCallReplacedParam p = new OnCallReplacedParam(n.id);
    Call c = r.oggetto;
    if (c != null) {
      try { c.onCallReplaced(p); } catch (Throwable e) { scrivi("errore in onCallReplaced: " + e); }
    }
    if (p.newCall != null) lega(n, p.newCall);
    fine(r, 200, "Normal call clearing");
    if (vecchio != null) fine(vecchio, 200, "Normal call clearing");
    connetti(n, g);
  }

  /** Il centralino risponde con un errore alla chiamata [g]. */
  private void rifiuta(Gamba g, int codice) {
    scrivi("chiamata " + g.id + ": " + codice + " " + motivo(codice));
    fine(g, codice, motivo(codice));
  }

  void lega(Gamba g, Call c) {
    synchronized (blocco) {
      g.oggetto = c;
      c.gamba = g;
    }
  }

  /** La risposta: le due gambe (o una sola, se risponde il centralino) passano a CONFIRMED coi media. */
  void connetti(Gamba chiamato, Gamba chiamante) {
    synchronized (blocco) {
      String codec = migliore(codecAudio);
      boolean video = chiamante != null && chiamato.videoVoluto > 0 && chiamante.videoVoluto > 0
          && migliore(codecVideo) != null;
      for (Gamba x : new Gamba[] {chiamato, chiamante}) {
        if (x == null) continue;
        x.codec = codec == null ? "" : codec;
        if (video) accendiVideo(x, x.conto.inviaVideo ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING
            : pjmedia_dir.PJMEDIA_DIR_DECODING, x.conto.fotocamera);
      }
    }
    for (Gamba x : new Gamba[] {chiamato, chiamante}) {
      if (x != null) {
        cambia(x, pjsip_inv_state.PJSIP_INV_STATE_CONNECTING, 200, motivo(200));
        mediaCambiati(x);
      }
    }
    for (Gamba x : new Gamba[] {chiamante, chiamato}) {
      if (x != null) cambia(x, pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200, motivo(200));
    }
  }

  private void accendiVideo(Gamba x, int dir, int fotocamera) {
    x.video = true;
    x.dirVideo = dir;
    x.fotocamera = fotocamera >= 0 ? fotocamera : 0;
  }

  void rispondi(Gamba n, int codice, int video) {
    if (!n.squilla()) return;
    if (codice < 200) {
      if (n.stato == pjsip_inv_state.PJSIP_INV_STATE_EARLY) return;
      scrivi("chiamata " + n.id + ": " + codice + " " + motivo(codice));
      cambia(n, pjsip_inv_state.PJSIP_INV_STATE_EARLY, codice, motivo(codice));
      if (n.pari != null) cambia(n.pari, pjsip_inv_state.PJSIP_INV_STATE_EARLY, codice, motivo(codice));
    } else if (codice < 300) {
      scrivi("chiamata " + n.id + ": risposta" + (video > 0 ? " con video" : ""));
      synchronized (blocco) { n.videoVoluto = video; }
      connetti(n, n.pari);
    } else {
      scrivi("chiamata " + n.id + ": rifiutata, " + codice + " " + motivo(codice));
      Gamba p = n.pari;
      fine(n, codice, motivo(codice));
      if (p != null) fine(p, codice, motivo(codice));
    }
  }

  void riaggancia(Gamba x, int codice) {
    if (!x.viva()) return;
    Gamba p = x.pari;
    if (x.inCorso()) {
      scrivi("chiamata " + x.id + ": BYE");
      fine(x, 200, "Normal call clearing");
      if (p != null) fine(p, 200, "Normal call clearing");
    } else if (x.uas) {
      rispondi(x, codice >= 300 ? codice : 603, 0);
    } else {
      scrivi("chiamata " + x.id + ": CANCEL");
      fine(x, 487, motivo(487));
      if (p != null) fine(p, 487, motivo(487));
    }
  }

  void attesa(Gamba x, boolean attesa) {
    if (!x.inCorso()) return;
    scrivi("chiamata " + x.id + (attesa ? ": in attesa" : ": ripresa"));
    synchronized (blocco) { x.attesa = attesa; }
    mediaCambiati(x);
    if (x.pari != null) mediaCambiati(x.pari);
  }

  /** Un re-INVITE che aggiunge o toglie il video. */
  void rinegozia(Gamba x, boolean video, int dir, int fotocamera) {
    if (!x.inCorso()) return;
    Gamba p = x.pari;
    synchronized (blocco) {
      x.videoVoluto = video ? 1 : 0;
      if (video == x.video) return;
      if (video && (p == null || migliore(codecVideo) == null)) return;
      if (video) {
        accendiVideo(x, dir, fotocamera >= 0 ? fotocamera : x.conto.fotocamera);
        accendiVideo(p, p.conto.inviaVideo ? pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING
            : pjmedia_dir.PJMEDIA_DIR_DECODING, p.conto.fotocamera);
      } else {
        x.video = false;
        if (p != null) p.video = false;
      }
    }
    scrivi("chiamata " + x.id + ": re-INVITE, video " + (video ? "aggiunto" : "tolto"));
    mediaCambiati(x);
    if (p != null) mediaCambiati(p);
  }

  /** REFER: l'altro lato di [x] chiama [dst]; [x] viene avvisata di come va. */
  void trasferisci(Gamba x, String dst) {
    if (!x.inCorso()) return;
    Gamba y = x.pari;
    scrivi("chiamata " + x.id + ": REFER verso " + dst);
    if (y == null) {
      statoTrasferimento(x, 501, motivo(501), true);
      return;
    }
    OnCallTransferRequestParam p = new OnCallTransferRequestParam(dst);
    Call c = y.oggetto;
    if (c != null) {
      try { c.onCallTransferRequest(p); } catch (Throwable e) { scrivi("errore in onCallTransferRequest: " + e); }
    }
    boolean segue = statoTrasferimento(x, 202, motivo(202), false);
    Call nuova = p.newCall != null ? p.newCall : new Call(y.conto);
    try {
      Gamba z = chiama(nuova, y.conto, dst, y.videoVoluto);
      if (segue) synchronized (blocco) { z.trasferente = x; }
    } catch (Exception e) {
      statoTrasferimento(x, 486, motivo(486), true);
    }
  }

  /** Avvisa [x] di come va il suo trasferimento; false se non vuole altri avvisi. */
  private boolean statoTrasferimento(Gamba x, int codice, String motivo, boolean finale) {
    Call c = x.oggetto;
    if (c == null || !x.viva()) return false;
    OnCallTransferStatusParam p = new OnCallTransferStatusParam(codice, motivo, finale);
    try { c.onCallTransferStatus(p); } catch (Throwable e) { scrivi("errore in onCallTransferStatus: " + e); }
    return p.cont && !finale;
  }

  void cambia(Gamba g, int stato, int codice, String motivo) {
    Gamba t;
    synchronized (blocco) {
      if (!g.viva()) return;
      g.stato = stato;
      g.motivo = motivo;
      t = g.trasferente;
    }
    if (t != null && !g.uas && stato != pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
      boolean finale = stato == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED
          || stato == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
      if (!statoTrasferimento(t, codice, motivo, finale)) synchronized (blocco) { g.trasferente = null; }
    }
    statoCambiato(g);
  }

  void fine(Gamba g, int codice, String motivo) {
    synchronized (blocco) {
      if (g.pari != null && g.pari.pari == g) g.pari.pari = null;
      g.pari = null;
    }
    cambia(g, pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, codice, motivo);
  }

  void statoCambiato(Gamba g) {
    Call c = g.oggetto;
    if (c != null) {
      try { c.onCallState(new OnCallStateParam()); } catch (Throwable e) { scrivi("errore in onCallState: " + e); }
    }
    if (!g.viva()) {
      synchronized (blocco) {
        if (gambe[g.id] == g) gambe[g.id] = null;
        String porta = String.valueOf(g.id + 1);
        conferenza.removeIf(s -> s.startsWith(porta + ">") || s.endsWith(">" + porta));
        if (g.oggetto != null) g.oggetto.gamba = null;
      }
    }
  }

  void mediaCambiati(Gamba g) {
    Call c = g.oggetto;
    if (c != null && g.viva()) {
      try { c.onCallMediaState(new OnCallMediaStateParam()); } catch (Throwable e) { scrivi("errore in onCallMediaState: " + e); }
    }
  }

  // ---- BLF -----------------------------------------------------------------

  private void aggiornaBlf() {
    List<Buddy> cambiati = new ArrayList<>();
    synchronized (blocco) {
      for (Buddy b : osservatori) {
        if (!b.dialoghi) continue;
        BuddyDlgEventInfo i = dialogo(b);
        if (!i.riassunto().equals(b.ultimo.riassunto())) {
          b.ultimo = i;
          cambiati.add(b);
        }
      }
    }
    for (Buddy b : cambiati) {
      scrivi("NOTIFY dialog di " + utente(b.uri) + " a " + b.conto.interno + ": " + b.ultimo.riassunto());
      try { b.onBuddyDlgEventState(); } catch (Throwable e) { scrivi("errore in onBuddyDlgEventState: " + e); }
    }
  }

  /** Il dialogo che il centralino dà per l'interno osservato da [b]. */
  private BuddyDlgEventInfo dialogo(Buddy b) {
    BuddyDlgEventInfo i = new BuddyDlgEventInfo();
    Account a = registrazioni.get(utente(b.uri) + "@" + host(b.uri));
    if (a == null) {
      // Interno non registrato: il centralino chiude la sottoscrizione.
      i.subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_TERMINATED;
      return i;
    }
    i.subState = pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE;
    Gamba scelta = null;
    int peso = 0;
    for (Gamba g : gambe) {
      if (g == null || g.conto != a || !g.viva() || g.stato == pjsip_inv_state.PJSIP_INV_STATE_NULL) continue;
      int p = g.squilla() ? 3 : g.inCorso() ? 2 : 1;
      if (p > peso || (p == peso && g.dialogo > scelta.dialogo)) {
        scelta = g;
        peso = p;
      }
    }
    if (scelta != null) {
      i.dialogState = scelta.inCorso() ? "confirmed"
          : scelta.stato == pjsip_inv_state.PJSIP_INV_STATE_CALLING ? "trying" : "early";
      i.dialogDirection = scelta.uas ? "recipient" : "initiator";
      String chi = scelta.pari != null ? scelta.pari.conto.idUri : scelta.uriRemoto;
      i.remoteIdentity = indirizzo(chi);
      i.remoteIdentityDisplay = nome(chi);
    }
    return i;
  }
}
