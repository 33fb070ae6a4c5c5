/*
 * Drives a SIP phone through a pjsua2 Endpoint and turns its callbacks into calls on an
 * AscoltaMotore listener. avvia must run first: it creates and starts the endpoint, opens
 * whichever transports succeed and picks the front and back capture devices. Accounts (Conto),
 * calls (Chiamata) and watched extensions (Collega) are inner subclasses of pjsua2 objects. They
 * are kept in concurrent maps shared by command threads and pjsua callbacks, and they read the
 * engine's transports, push token and camera choice. Most commands go through comando or sicuro,
 * which log exceptions through Registro instead of throwing them.
 */
package it.dorbeno.phone.motore

import it.dorbeno.phone.servizi.Registro
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import org.pjsip.pjsua2.Account
import org.pjsip.pjsua2.AccountConfig
import org.pjsip.pjsua2.AuthCredInfo
import org.pjsip.pjsua2.Buddy
import org.pjsip.pjsua2.BuddyConfig
import org.pjsip.pjsua2.Call
import org.pjsip.pjsua2.CallInfo
import org.pjsip.pjsua2.CallMediaInfo
import org.pjsip.pjsua2.CallOpParam
import org.pjsip.pjsua2.CallVidSetStreamParam
import org.pjsip.pjsua2.Endpoint
import org.pjsip.pjsua2.EpConfig
import org.pjsip.pjsua2.IpChangeParam
import org.pjsip.pjsua2.OnCallMediaStateParam
import org.pjsip.pjsua2.OnCallReplacedParam
import org.pjsip.pjsua2.OnCallStateParam
import org.pjsip.pjsua2.OnCallTransferRequestParam
import org.pjsip.pjsua2.OnCallTransferStatusParam
import org.pjsip.pjsua2.OnIncomingCallParam
import org.pjsip.pjsua2.OnRegStateParam
import org.pjsip.pjsua2.TransportConfig
import org.pjsip.pjsua2.pjmedia_dir
import org.pjsip.pjsua2.pjmedia_orient
import org.pjsip.pjsua2.pjmedia_srtp_use
import org.pjsip.pjsua2.pjmedia_type
import org.pjsip.pjsua2.pjsip_evsub_state
import org.pjsip.pjsua2.pjsip_inv_state
import org.pjsip.pjsua2.pjsip_role_e
import org.pjsip.pjsua2.pjsip_status_code
import org.pjsip.pjsua2.pjsip_transport_type_e
import org.pjsip.pjsua2.pjsua_call_flag
import org.pjsip.pjsua2.pjsua_call_media_status
import org.pjsip.pjsua2.pjsua_call_vid_strm_op

/**
 * Il motore SIP, su pjsua2: un endpoint con i trasporti UDP, TCP e TLS, gli account,
 * le chiamate e gli interni osservati (BLF). Il registro di pjsua va in
 * `pjsip.log` dentro [cartellaLog].
 *
 * I comandi arrivano dal thread "Comandi" di Telefono e alcuni dal thread principale:
 * ogni thread si registra a pjlib prima di chiamare pjsua2. Gli eventi arrivano dal
 * thread di pjsua e vanno ad [ascolta]; solo il primo stato di una chiamata in uscita
 * arriva dentro [chiama], come fa pjsua2.
 */
class Motore(private val cartellaLog: File?, private val ascolta: AscoltaMotore) {

    /**
     * Set in avvia; every method that reaches pjsua2 before that fails because ep is
     * uninitialized.
     */
    private lateinit var ep: Endpoint

    /** Gli account per id e le chiamate per id di pjsua: pjsua2 vuole che gli oggetti restino vivi. */
    private val conti = ConcurrentHashMap<String, Conto>()
    /**
     * Filled by incoming calls, replacements and every non-final call state; an entry is removed
     * when its call disconnects.
     */
    private val chiamate = ConcurrentHashMap<Int, Chiamata>()

    /** Il numero di ciascun trasporto aperto: "udp", "tcp", "tls". */
    private val trasporti = LinkedHashMap<String, Int>()

    /** Le due fotocamere, -1 se mancano. */
    private var davanti = -1
    private var dietro = -1

    /**
     * Written by impostaPush and read by configurazione whenever an account is created or changed.
     */
    @Volatile
    private var tokenPush: String? = null

    /** La versione del motore e i trasporti aperti, dopo [avvia]. */
    var descrizione = ""
        private set

    /**
     * Starts true, so fotocamera prefers the front device until cambiaFotocamera flips it.
     */
    @Volatile
    var fotocameraDavantiAttiva = true
        private set

    /**
     * Must run once, before any other method that uses ep: create, init, transports, then start.
     */
    fun avvia() {
        // Nativo carica c++_shared e pjsua2: prima non si crea niente.
        val versione = Nativo.versione()
        ep = Endpoint()
        ep.libCreate()
        val cfg = EpConfig()
        // Without a log directory, the log keeps pjsua's default settings.
        if (cartellaLog != null) cfg.logConfig.setFilename(File(cartellaLog, "pjsip.log").path)
        ep.libInit(cfg)
        for ((nome, tipo) in listOf(
            "udp" to pjsip_transport_type_e.PJSIP_TRANSPORT_UDP,
            "tcp" to pjsip_transport_type_e.PJSIP_TRANSPORT_TCP,
            "tls" to pjsip_transport_type_e.PJSIP_TRANSPORT_TLS,
        )) {
            // Un trasporto che non si apre non ferma gli altri.
            try {
                // On success, the returned id is stored under the transport's name, which is what
                // configurazione binds an account to.
                trasporti[nome] = ep.transportCreate(tipo, TransportConfig())
            } catch (e: Exception) {
                Registro.scrivi("trasporto $nome", e)
            }
        }
        ep.libStart()

        // Il renderer che tiene i fotogrammi per RiquadroVideo.
        if (Nativo.videoRegistra() != 0) Registro.scrivi("video: renderer non registrato")
        val dispositivi = ep.vidDevManager()
        // Only capture devices count. The first named front goes to davanti, the first named back
        // goes to dietro, and any other device fills the empty slot, front first; for example,
        // "cam0" and "cam1" give davanti 0 and dietro 1.
        for (i in 0 until dispositivi.devCount.toInt()) {
            val d = dispositivi.getDevInfo(i)
            if ((d.dir and pjmedia_dir.PJMEDIA_DIR_CAPTURE) == 0) continue
            when {
                d.name.contains("front", true) && davanti < 0 -> davanti = i
                d.name.contains("back", true) && dietro < 0 -> dietro = i
                davanti < 0 -> davanti = i
                dietro < 0 -> dietro = i
            }
        }
        // For example, the version followed by " · UDP, TCP" when TLS failed to open;
        // LinkedHashMap keeps the opening order.
        descrizione = "$versione · ${trasporti.keys.joinToString(", ") { it.uppercase() }}"
    }

    /** I codec elencati nell'ordine dato, gli altri spenti. */
    fun impostaCodec(audio: List<String>, video: List<String>) {
        pronto()
        // Codec ids look like "PCMA/8000/1"; only the text before the first slash is compared,
        // ignoring case.
        for (c in ep.codecEnum2()) ep.codecSetPriority(c.codecId, priorita(c.codecId, audio))
        for (c in ep.videoCodecEnum2()) ep.videoCodecSetPriority(c.codecId, priorita(c.codecId, video))
    }

    /** Per esempio "PCMA/8000/1" con ["opus", "pcma"] ha 254; un codec non elencato 0. */
    private fun priorita(codec: String, voluti: List<String>): Short {
        // Only the first match counts, so a name listed twice keeps its earlier position; position
        // 0 gives 255.
        val i = voluti.indexOfFirst { it.equals(codec.substringBefore('/'), true) }
        return if (i < 0) 0 else (255 - i).toShort()
    }

    /** Dimensioni, fotogrammi al secondo e banda del video che si manda. */
    fun impostaQualitaVideo(larghezza: Int, altezza: Int, fotogrammi: Int, kbps: Int) {
        pronto()
        for (c in ep.videoCodecEnum2()) {
            val p = ep.getVideoCodecParam(c.codecId)
            p.encFmt.setWidth(larghezza.toLong())
            p.encFmt.setHeight(altezza.toLong())
            p.encFmt.setFpsNum(fotogrammi)
            // fotogrammi is a whole frame rate, so the denominator is 1.
            p.encFmt.setFpsDenum(1)
            // Average and maximum are the same; 512 kbps becomes 512000 bits per second.
            p.encFmt.setAvgBps(kbps * 1000L)
            p.encFmt.setMaxBps(kbps * 1000L)
            ep.setVideoCodecParam(c.codecId, p)
        }
    }

    /** Il token va nel contatto delle registrazioni, e gli account si registrano di nuovo. */
    fun impostaPush(token: String) {
        pronto()
        tokenPush = token
        // Each account is modified separately, so a failure is logged and the others still get the
        // new token.
        for (c in conti.values) sicuro("push ${c.dati.id}") { c.modify(configurazione(c.dati)) }
    }

    // ---- account ------------------------------------------------------------

    /** Crea l'account, o cambia quello con lo stesso id; in tutti e due i casi si registra. */
    fun aggiungiAccount(d: DatiAccount) {
        pronto()
        // Reported before pjsua is touched, so the listener sees the attempt even if create or
        // modify then throws to the caller.
        ascolta.statoAccount(d.id, StatoAccount.InConnessione, "")
        val c = conti[d.id]
        if (c == null) {
            val nuovo = Conto(d)
            // The account is stored only after create succeeds, so a failed create leaves no
            // entry.
            nuovo.create(configurazione(d), false)
            conti[d.id] = nuovo
        } else {
            // Gli interni osservati ripartono: Telefono li chiede di nuovo dopo la registrazione.
            for (b in c.osservati.values) b.delete()
            c.osservati.clear()
            // dati is replaced before modify, so the configuration and later callbacks use the new
            // values.
            c.dati = d
            c.modify(configurazione(d))
        }
    }

    fun rimuoviAccount(id: String) {
        pronto()
        // An unknown id returns without any event. Watched extensions are deleted before shutdown,
        // and Spento is reported here directly.
        val c = conti.remove(id) ?: return
        for (b in c.osservati.values) b.delete()
        c.shutdown()
        ascolta.statoAccount(id, StatoAccount.Spento, "")
    }

    private fun configurazione(d: DatiAccount): AccountConfig {
        val cfg = AccountConfig()
        val t = trasporto(d)
        // For example, name Reception, extension 201 and server pbx give "\"Reception\"
        // <sip:201@pbx>"; a blank name gives "sip:201@pbx". The port is left out of the identity.
        cfg.setIdUri(
            if (d.nome.isBlank()) "sip:${d.interno}@${d.server}"
            else "\"${d.nome}\" <sip:${d.interno}@${d.server}>")
        // For example "sip:pbx:5061;transport=tls"; a non-positive expiry below leaves pjsua's
        // default.
        cfg.regConfig.setRegistrarUri("sip:${server(d)};transport=$t")
        if (d.scadenzaRegistrazione > 0) cfg.regConfig.setTimeoutSec(d.scadenzaRegistrazione.toLong())
        // I parametri dei push (RFC 8599) vanno nel contatto della registrazione.
        tokenPush?.let { cfg.regConfig.setContactUriParams(";pn-provider=fcm;pn-prid=$it") }
        // The "*" realm answers a challenge from any realm; a blank auth user falls back to the
        // extension.
        cfg.sipConfig.authCreds.add(
            AuthCredInfo("digest", "*", d.utenteAuth.ifBlank { d.interno }, 0, d.password))
        if (d.proxy.isNotBlank()) {
            // A proxy without a sip prefix gets one plus ";lr": "proxy.example:5060" becomes
            // "sip:proxy.example:5060;lr".
            cfg.sipConfig.proxies.add(if (d.proxy.startsWith("sip")) d.proxy else "sip:${d.proxy};lr")
        }
        // The transport id is set only if the requested transport opened in avvia.
        trasporti[t]?.let { cfg.sipConfig.setTransportId(it) }
        cfg.mediaConfig.setSrtpUse(
            if (d.srtp) pjmedia_srtp_use.PJMEDIA_SRTP_MANDATORY else pjmedia_srtp_use.PJMEDIA_SRTP_DISABLED)
        // L'SRTP anche senza TLS.
        cfg.mediaConfig.setSrtpSecureSignaling(0)
        cfg.videoConfig.setAutoShowIncoming(true)
        cfg.videoConfig.setAutoTransmitOutgoing(true)
        // Read while the configuration is built, so it follows the current camera choice; calls
        // already running are switched by cambiaFotocamera.
        cfg.videoConfig.setDefaultCaptureDevice(fotocamera())
        return cfg
    }

    /**
     * "TLS" becomes "tls" and blank becomes "udp"; the result is also the key into trasporti.
     */
    private fun trasporto(d: DatiAccount) = d.trasporto.lowercase().ifBlank { "udp" }

    /** Per esempio "pbx.example.com:5060", senza porta se è 0. */
    private fun server(d: DatiAccount) = if (d.porta > 0) "${d.server}:${d.porta}" else d.server

    /**
     * For example, 202 on server pbx, port 5060 and tcp gives "sip:202@pbx:5060;transport=tcp".
     */
    private fun uri(d: DatiAccount, numero: String) = "sip:$numero@${server(d)};transport=${trasporto(d)}"

    // ---- BLF ----------------------------------------------------------------

    fun osservaInterno(idAccount: String, interno: String) {
        // An unknown account is ignored. computeIfAbsent makes a repeated request a no-op; if
        // create throws, nothing is stored and the exception reaches the caller.
        pronto()
        val c = conti[idAccount] ?: return
        c.osservati.computeIfAbsent(interno) {
            val b = Collega(idAccount, interno)
            val cfg = BuddyConfig()
            cfg.setUri("sip:$interno@${server(c.dati)}")
            cfg.setSubscribe_dlg_event(true)
            b.create(c, cfg)
            b
        }
    }

    fun smettiDiOsservare(idAccount: String, interno: String) {
        pronto()
        // An unknown account or extension does nothing; a removed watch is deleted in the same
        // step.
        conti[idAccount]?.osservati?.remove(interno)?.delete()
    }

    // ---- chiamate -----------------------------------------------------------

    /** Chiama [numero] da quell'account; il primo evento della chiamata è già partito quando torna. */
    fun chiama(idAccount: String, numero: String, video: Boolean): Int {
        pronto()
        // Unlike the other call commands, an unknown account throws to the caller.
        val c = conti[idAccount] ?: throw IllegalArgumentException("account sconosciuto: $idAccount")
        val ch = Chiamata(c)
        // Kept so avvisa can report video for an outgoing call before any media exists.
        ch.videoChiesto = video
        val prm = CallOpParam(true)
        prm.opt.setVideoCount(if (video) 1L else 0L)
        // makeCall may already deliver the first onCallState, which sets idChiamata and puts the
        // call in chiamate.
        ch.makeCall(uri(c.dati, numero), prm)
        // If no state has arrived yet, the id is taken from the Call object itself.
        if (ch.idChiamata < 0) ch.idChiamata = ch.id
        return ch.idChiamata
    }

    fun rispondi(id: Int, video: Boolean) = comando(id, "rispondi") { c ->
        val prm = CallOpParam(true)
        // Answers with 200 and the chosen video count; as with every comando, an unknown id does
        // nothing.
        prm.setStatusCode(pjsip_status_code.PJSIP_SC_OK)
        prm.opt.setVideoCount(if (video) 1L else 0L)
        c.answer(prm)
    }

    /** Riattacca; una chiamata che squilla si rifiuta con "occupato". */
    fun chiudi(id: Int) = comando(id, "chiudi") { c ->
        val ci = c.info
        val prm = CallOpParam(true)
        // Only an incoming call still before connecting, such as a ringing one, is refused with
        // busy; any other call hangs up with no status code set.
        if (ci.role == pjsip_role_e.PJSIP_ROLE_UAS && ci.state < pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) {
            prm.setStatusCode(pjsip_status_code.PJSIP_SC_BUSY_HERE)
        }
        // Set before hangup, because the disconnect callback may run at once and uses it to choose
        // the "cancelled" text.
        c.chiusaQui = true
        c.hangup(prm)
    }

    fun muto(id: Int, on: Boolean) = comando(id, "muto") { c ->
        c.muto = on
        // collegaAudio reads muto, so the new flag takes effect at once and also holds on every
        // later media change.
        c.collegaAudio()
    }

    fun attesa(id: Int, on: Boolean) = comando(id, "attesa") { c ->
        val prm = CallOpParam(true)
        if (on) {
            c.setHold(prm)
        } else {
            // Unhold is a re-INVITE with the unhold flag; video is offered again only if the call
            // still has a video stream.
            prm.opt.setFlag(pjsua_call_flag.PJSUA_CALL_UNHOLD.toLong())
            prm.opt.setVideoCount(if (videoDi(c.info) != null) 1L else 0L)
            c.reinvite(prm)
        }
    }

    /** Accende o spegne la fotocamera; una chiamata senza video riceve un flusso video. */
    fun video(id: Int, on: Boolean) = comando(id, "video") { c ->
        val v = videoDi(c.info)
        // Without a video stream, turning video on adds one that sends from the chosen camera and
        // receives; turning it off does nothing.
        val prm = CallVidSetStreamParam()
        if (v == null) {
            if (on) {
                prm.setDir(pjmedia_dir.PJMEDIA_DIR_ENCODING_DECODING)
                prm.setCapDev(fotocamera())
                c.vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_ADD, prm)
            }
        } else {
            // With a stream, only sending starts or stops; the stream stays, so incoming video
            // keeps playing.
            prm.setMedIdx(v.index.toInt())
            c.vidSetStream(
                if (on) pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_START_TRANSMIT
                else pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_STOP_TRANSMIT, prm)
            // info is read again so flussoProprio reflects the new direction at once.
            c.aggiornaFlussi(c.info)
        }
    }

    fun dtmf(id: Int, cifre: String) = comando(id, "dtmf") { c -> c.dialDtmf(cifre) }

    /** Trasferimento diretto: l'altra parte chiama [numero], questa chiamata finisce. */
    fun trasferisci(id: Int, numero: String) = comando(id, "trasferisci") { c ->
        c.xfer(uri(c.conto.dati, numero), CallOpParam(true))
    }

    /** Trasferimento con consultazione: le altre parti di [id1] e [id2] si parlano fra loro. */
    fun trasferisciConConsultazione(id1: Int, id2: Int) = comando(id1, "trasferisci") { c ->
        val altra = chiamate[id2] ?: return@comando
        // If the second call is unknown, the command ends quietly; the call given by id1 sends the
        // transfer.
        c.xferReplaces(altra, CallOpParam(true))
    }

    /** Gli id delle chiamate che il motore ha ancora. */
    fun chiamateVive(): List<Int> {
        pronto()
        // Only calls whose pjsua object is still active are returned.
        return chiamate.filterValues { it.isActive }.keys.toList()
    }

    // ---- rete ---------------------------------------------------------------

    /** Ogni account si registra di nuovo; dopo un cambio di rete anche col nuovo indirizzo. */
    fun rinnova(reteCambiata: Boolean) = sicuro("rinnova") {
        // On a network change the listener first sees every account as connecting, then pjsua
        // handles the new address; otherwise this is a plain re-registration.
        pronto()
        if (reteCambiata) {
            for (c in conti.values) ascolta.statoAccount(c.dati.id, StatoAccount.InConnessione, "")
            ep.handleIpChange(IpChangeParam())
        } else {
            risveglia()
        }
    }

    /** Dopo un push: registrandosi di nuovo il centralino sa dove mandare la chiamata. */
    fun risveglia() = sicuro("risveglia") {
        pronto()
        // Each account is wrapped separately, so one failure does not skip the rest.
        for (c in conti.values) sicuro("registrazione ${c.dati.id}") { c.setRegistration(true) }
    }

    // ---- video --------------------------------------------------------------

    /** La rotazione dello schermo (0..3, come Surface.ROTATION_*) alle fotocamere. */
    fun orientamento(rotazione: Int) = sicuro("orientamento") {
        pronto()
        // Rotation 1 maps to natural, 2 to 90, 3 to 180, and anything else, including 0, to 270
        // degrees.
        val o = when (rotazione) {
            1 -> pjmedia_orient.PJMEDIA_ORIENT_NATURAL
            2 -> pjmedia_orient.PJMEDIA_ORIENT_ROTATE_90DEG
            3 -> pjmedia_orient.PJMEDIA_ORIENT_ROTATE_180DEG
            else -> pjmedia_orient.PJMEDIA_ORIENT_ROTATE_270DEG
        }
        // Both existing cameras are set, so a later switch needs no new orientation; a missing
        // camera (-1) is skipped.
        for (dev in listOf(davanti, dietro)) if (dev >= 0) ep.vidDevManager().setCaptureOrient(dev, o, true)
    }

    /** Passa dall'una all'altra fotocamera, anche nelle chiamate che la stanno mandando. */
    fun cambiaFotocamera() = sicuro("cambia fotocamera") {
        pronto()
        // With fewer than two cameras the flag never flips.
        if (davanti >= 0 && dietro >= 0) {
            fotocameraDavantiAttiva = !fotocameraDavantiAttiva
            // usaFotocamera does nothing for a call that is not sending video; one failing call
            // does not stop the others.
            for (c in chiamate.values) sicuro("fotocamera ${c.idChiamata}") { c.usaFotocamera(c.info) }
        }
    }

    /**
     * Il flusso (per Nativo.fotogramma) del video in arrivo della chiamata, o della sua
     * fotocamera con [proprio]; 0 se non c'è. Si legge a ogni ricomposizione: è tenuto
     * pronto dagli eventi della chiamata.
     */
    fun flussoVideo(id: Int, proprio: Boolean): Int {
        // Does not call pronto: it reads only fields that the call callbacks keep up to date,
        // never pjsua itself.
        val c = chiamate[id] ?: return 0
        return if (proprio) c.flussoProprio else c.flussoRemoto
    }

    /**
     * With davanti 0 and dietro 1, it gives 0 until the flag flips and then 1; with dietro -1 it
     * always gives davanti.
     */
    private fun fotocamera() = if (fotocameraDavantiAttiva || dietro < 0) davanti else dietro

    // ---- aiuti --------------------------------------------------------------

    /** Prima di chiamare pjsua2 da un thread che pjlib non conosce. */
    private fun pronto() {
        // Registers the current thread once under its own name; later calls from the same thread
        // skip this.
        if (!ep.libIsThreadRegistered()) ep.libRegisterThread(Thread.currentThread().name)
    }

    /** Un comando su una chiamata; se la chiamata non c'è più, o pjsua2 dice di no, si scrive solo. */
    private inline fun comando(id: Int, nome: String, azione: (Chiamata) -> Unit) = sicuro("$nome $id") {
        // An unknown id does nothing; exceptions from the action are logged under the command name
        // and id.
        pronto()
        chiamate[id]?.let(azione)
    }

    /**
     * Only Exception is caught and logged with the place name; Errors still propagate.
     */
    private inline fun sicuro(dove: String, azione: () -> Unit) {
        try {
            azione()
        } catch (e: Exception) {
            Registro.scrivi(dove, e)
        }
    }

    /** Il flusso video che c'è, attivo o in attesa. */
    private fun videoDi(ci: CallInfo): CallMediaInfo? = ci.media.firstOrNull {
        // The first video media whose status is not NONE; with no such entry the result is null.
        it.type == pjmedia_type.PJMEDIA_TYPE_VIDEO && it.status != pjsua_call_media_status.PJSUA_CALL_MEDIA_NONE
    }

    /**
     * True only when a stream exists and its direction includes encoding, meaning this side sends
     * video.
     */
    private fun trasmette(v: CallMediaInfo?) = v != null && (v.dir and pjmedia_dir.PJMEDIA_DIR_ENCODING) != 0

    /** Nome e numero da un indirizzo: "Anna Rossi" <sip:201@pbx> dà ("Anna Rossi", "201"). */
    private fun remoto(uri: String): Pair<String, String> {
        val nome = uri.substringBefore('<', "").trim().removeSurrounding("\"")
        // A bare "sip:201@pbx;transport=tcp" has no '<', so the name is empty and the number is
        // cut down to "201".
        val numero = uri.substringAfter('<').substringBefore('>')
            .substringAfter(':').substringBefore('@').substringBefore(';')
        return nome to numero
    }

    // ---- gli oggetti di pjsua2 ----------------------------------------------

    private inner class Conto(@Volatile var dati: DatiAccount) : Account() {
        /** Gli interni osservati da questo account. */
        val osservati = ConcurrentHashMap<String, Collega>()

        override fun onRegState(prm: OnRegStateParam) {
            when {
                // Any non-2xx code gives Errore with code and reason. A 2xx with a positive
                // expiration gives Connesso, and a 2xx with expiration 0 gives Spento.
                prm.code / 100 != 2 ->
                    ascolta.statoAccount(dati.id, StatoAccount.Errore, "${prm.code} ${prm.reason}")
                prm.expiration > 0 -> ascolta.statoAccount(dati.id, StatoAccount.Connesso, "")
                else -> ascolta.statoAccount(dati.id, StatoAccount.Spento, "")
            }
        }

        override fun onIncomingCall(prm: OnIncomingCallParam) = sicuro("chiamata in arrivo") {
            val c = Chiamata(this, prm.callId)
            // The call is stored before the listener hears of it, so commands that answer the
            // event already find it; 180 is sent after that.
            chiamate[prm.callId] = c
            c.avvisa(c.info)
            // Suona anche dalla parte di chi chiama.
            val p = CallOpParam(true)
            p.setStatusCode(pjsip_status_code.PJSIP_SC_RINGING)
            c.answer(p)
        }
    }

    /**
     * Outgoing and transferred calls start with -1; pjsua gives the real id, which onCallState
     * picks up.
     */
    private inner class Chiamata(val conto: Conto, id: Int = -1) : Call(conto, id) {
        /** L'id di pjsua, tenuto qui: dopo delete() l'oggetto non si usa più. */
        @Volatile
        var idChiamata = id
        /**
         * Set before makeCall and read only by avvisa.
         */
        var videoChiesto = false
        @Volatile
        var muto = false
        @Volatile
        var chiusaQui = false
        /**
         * Set once the call reaches CONFIRMED; the disconnect branch uses it to tell a
         * cancellation from a hang-up.
         */
        private var risposta = false
        /**
         * Audio codec name from onCallMediaState, sent with every later event.
         */
        private var codec = ""
        /**
         * Handles from Nativo.idFlusso, 0 when absent, read by flussoVideo from other threads.
         */
        @Volatile
        var flussoRemoto = 0
        @Volatile
        var flussoProprio = 0

        override fun onCallState(prm: OnCallStateParam) = sicuro("stato chiamata $idChiamata") {
            val ci = info
            // Refreshed on every state, which covers calls created with -1.
            idChiamata = ci.id
            if (ci.state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
                // Removes the entry only if it still holds this object, so a newer call with the
                // same id stays.
                chiamate.remove(ci.id, this)
                // Chi chiama e riattacca prima della risposta non ha bisogno di sapere perché.
                avvisa(ci, if (chiusaQui && !risposta && ci.role == pjsip_role_e.PJSIP_ROLE_UAC)
                    "Chiamata annullata" else ci.lastReason)
                // The native object is released only after info has been read and the final event
                // sent.
                delete()
            } else {
                // Anche le chiamate nuove dei trasferimenti entrano qui.
                chiamate[ci.id] = this
                // CONNECTING sends no event; every other non-final state does.
                if (ci.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) risposta = true
                if (ci.state != pjsip_inv_state.PJSIP_INV_STATE_CONNECTING) avvisa(ci)
            }
        }

        override fun onCallMediaState(prm: OnCallMediaStateParam) = sicuro("media chiamata $idChiamata") {
            var ci = info
            // Audio is relinked on every media change, so mute and unhold keep the right
            // microphone link.
            collegaAudio()
            ci.media.firstOrNull { it.type == pjmedia_type.PJMEDIA_TYPE_AUDIO }?.let {
                codec = getStreamInfo(it.index).codecName
            }
            // If the camera was switched, info is read again so the streams and the event show the
            // new device.
            if (usaFotocamera(ci)) ci = info
            aggiornaFlussi(ci)
            // Only confirmed calls are reported here; earlier states are reported by onCallState.
            if (ci.state == pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) avvisa(ci)
        }

        override fun onCallTransferRequest(prm: OnCallTransferRequestParam) {
            Registro.scrivi("chiamata $idChiamata trasferita a ${prm.dstUri}")
            // A fresh Chiamata with id -1 takes the new call and enters chiamate with its first
            // onCallState.
            prm.setNewCall(Chiamata(conto))
        }

        override fun onCallTransferStatus(prm: OnCallTransferStatusParam) = sicuro("trasferimento $idChiamata") {
            // Accettato il trasferimento, questa parte ha finito.
            if (prm.statusCode / 100 == 2) {
                // Any 2xx ends this side: no more notifications are wanted and the call hangs up.
                // Failures are logged only at the final notify, so provisional codes pass
                // silently.
                prm.setCont(false)
                hangup(CallOpParam(true))
            } else if (prm.finalNotify) {
                Registro.scrivi("trasferimento $idChiamata non riuscito: ${prm.statusCode} ${prm.reason}")
            }
        }

        override fun onCallReplaced(prm: OnCallReplacedParam) {
            val nuova = Chiamata(conto, prm.newCallId)
            // Stored at once under its pjsua id, so commands find the replacing call before its
            // first state.
            chiamate[prm.newCallId] = nuova
            prm.setNewCall(nuova)
        }

        /** Microfono alla chiamata (se non è muta) e chiamata all'altoparlante. */
        fun collegaAudio() {
            // -1 asks for the call's audio media; without one yet, the method returns without
            // touching any device.
            val am = try {
                getAudioMedia(-1)
            } catch (e: Exception) {
                return
            }
            val suono = ep.audDevManager()
            // The call always plays to the speaker; only the microphone link depends on muto.
            am.startTransmit(suono.playbackDevMedia)
            if (muto) suono.captureDevMedia.stopTransmit(am) else suono.captureDevMedia.startTransmit(am)
        }

        /** Se la chiamata manda il video da un'altra fotocamera, passa a quella scelta; true se l'ha cambiata. */
        fun usaFotocamera(ci: CallInfo): Boolean {
            val v = videoDi(ci)
            // No-op when the call is not sending or already uses the chosen device; sending from
            // device 0 with fotocamera() 1 switches it to 1.
            if (!trasmette(v) || v!!.videoCapDev == fotocamera()) return false
            val prm = CallVidSetStreamParam()
            prm.setMedIdx(v.index.toInt())
            prm.setCapDev(fotocamera())
            vidSetStream(pjsua_call_vid_strm_op.PJSUA_CALL_VID_STRM_CHANGE_CAP_DEV, prm)
            // info is read again because the capture device just changed.
            aggiornaFlussi(info)
            return true
        }

        fun aggiornaFlussi(ci: CallInfo) {
            val v = videoDi(ci)
            // A non-negative incoming window id means remote video is shown; the camera argument
            // is -1 for it.
            flussoRemoto = if (v != null && v.videoIncomingWindowId >= 0) {
                Nativo.idFlusso(v.videoIncomingWindowId, -1)
            } else 0
            // The preview handle exists only while this side sends from a known capture device.
            flussoProprio = if (trasmette(v) && v!!.videoCapDev >= 0) Nativo.idFlusso(-1, v.videoCapDev) else 0
        }

        fun avvisa(ci: CallInfo, motivo: String = "") {
            val entrata = ci.role == pjsip_role_e.PJSIP_ROLE_UAS
            val audio = ci.media.firstOrNull { it.type == pjmedia_type.PJMEDIA_TYPE_AUDIO }
            // DISCONNECTED is Chiusa. CONFIRMED is InAttesa when the first audio media is on local
            // hold, otherwise InCorso. Every other state is Squilla for incoming calls and
            // InUscita otherwise.
            val fase = when (ci.state) {
                pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED -> FaseChiamata.Chiusa
                pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED ->
                    if (audio?.status == pjsua_call_media_status.PJSUA_CALL_MEDIA_LOCAL_HOLD) FaseChiamata.InAttesa
                    else FaseChiamata.InCorso
                else -> if (entrata) FaseChiamata.Squilla else FaseChiamata.InUscita
            }
            val v = videoDi(ci)
            // Name and number come from remoto, so a URI without a display name gives an empty
            // name.
            val (nome, numeroRemoto) = remoto(ci.remoteUri)
            ascolta.chiamata(EventoChiamata(
                idChiamata = ci.id,
                idAccount = conto.dati.id,
                fase = fase,
                numero = numeroRemoto,
                nomeRemoto = nome,
                inEntrata = entrata,
                // Prima della risposta il video è quello offerto.
                video = v != null || (fase == FaseChiamata.Squilla && ci.remVideoCount > 0) ||
                    (fase == FaseChiamata.InUscita && videoChiesto),
                fotocamera = trasmette(v),
                codec = codec,
                motivo = motivo,
            ))
        }
    }

    private inner class Collega(val idAccount: String, val interno: String) : Buddy() {
        /**
         * Reports one extension's line state through ascolta.blf each time its dialog event state
         * changes.
         */
        override fun onBuddyDlgEventState() = sicuro("blf $interno") {
            val i = dlgEventInfo
            // Only an active subscription gives line states: confirmed is busy, and trying,
            // proceeding or early ring only for the recipient. Anything else, such as terminated
            // or an empty state, is free.
            val stato = when {
                i.subState == pjsip_evsub_state.PJSIP_EVSUB_STATE_TERMINATED -> StatoBlf.NonConnesso
                i.subState != pjsip_evsub_state.PJSIP_EVSUB_STATE_ACTIVE -> StatoBlf.Sconosciuto
                i.dialogState == "confirmed" -> StatoBlf.Occupato
                // Squilla solo una chiamata in arrivo: una in uscita lo tiene occupato.
                i.dialogState in listOf("trying", "proceeding", "early") ->
                    if (i.dialogDirection == "recipient") StatoBlf.Squilla else StatoBlf.Occupato
                else -> StatoBlf.Libero
            }
            val conChi = if (stato == StatoBlf.Squilla || stato == StatoBlf.Occupato) {
                // The other party is named only while ringing or busy: the display name, or the
                // number from remoto when the display name is blank.
                i.remoteIdentityDisplay.ifBlank { remoto(i.remoteIdentity).second }
            } else ""
            ascolta.blf(idAccount, interno, stato, conChi)
        }
    }
}
