package it.dorbeno.phone

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.dorbeno.phone.motore.AscoltaMotore
import it.dorbeno.phone.motore.EventoChiamata
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.Motore
import it.dorbeno.phone.motore.StatoAccount
import it.dorbeno.phone.motore.StatoBlf
import it.dorbeno.phone.servizi.AccountSalvato
import it.dorbeno.phone.servizi.Centralino
import it.dorbeno.phone.servizi.CollegaSalvato
import it.dorbeno.phone.servizi.Configurazione
import it.dorbeno.phone.servizi.Contatto
import it.dorbeno.phone.servizi.FileEfphone
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.servizi.Rubrica
import it.dorbeno.phone.servizio.Audio
import it.dorbeno.phone.servizio.Notifiche
import it.dorbeno.phone.servizio.ServizioTelefono
import it.dorbeno.phone.servizio.UscitaAudio
import it.dorbeno.phone.ui.ChiamataActivity
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableSharedFlow
import org.json.JSONException


object Telefono : AscoltaMotore {

    /**
     * This is the esito stored when push.php cannot be reached.
     */
    const val PUSH_SIP = "inviate con la registrazione SIP"

    lateinit var ctx: Context
        private set
    private var avviato = false

    lateinit var config: Configurazione
        private set
    lateinit var audio: Audio
        private set
    var motore: Motore? = null
        private set

    /** Perché il motore non è partito, vuoto finché non c'è un errore. */
    var erroreMotore by mutableStateOf("")

    /**
     * All lists and state the UI reads are changed through this handler.
     */
    private val principale = Handler(Looper.getMainLooper())

    /** Il thread dei comandi al motore. */
    private val lavoro = Executors.newSingleThreadExecutor { Thread(it, "Comandi") }

    // Gli elenchi che l'interfaccia disegna.

    val account = mutableStateListOf<AccountUi>()
    val colleghi = mutableStateListOf<CollegaUi>()

    /** Le chiamate in corso, nell'ordine in cui sono arrivate. */
    val chiamate = mutableStateListOf<ChiamataUi>()
    val recenti = mutableStateListOf<Recente>()

    /** La rubrica del centralino e quella del telefono. */
    var contattiCentralino by mutableStateOf<List<Contatto>>(emptyList())
    var contattiTelefono by mutableStateOf<List<Contatto>>(emptyList())

    /** L'account da cui si chiama. */
    var accountChiamata by mutableStateOf<AccountUi?>(null)

    /** Le chiamate perse. */
    var chiamatePerse by mutableIntStateOf(0)

    /** Il numero che si sta componendo. */
    var numero by mutableStateOf("")

    /**
     * While true, an incoming call opens its window at once.
     */
    var inPrimoPiano = false

    /** L'indirizzo per i push, quando Firebase lo ha dato. */
    @Volatile
    var tokenPush: String? = null
        /**
         * Written on the main thread and read on the command thread while the engine starts, hence
         * Volatile.
         */
        private set

    var statoPush by mutableStateOf("in attesa")

    /** L'esito dei push per ciascun account. */
    val pushAccount = mutableStateMapOf<String, String>()

    @Volatile
    var chiuso = false

    // ---- avvio --------------------------------------------------------------

    /** Messaggi brevi per l'interfaccia. */
    val avvisi = MutableSharedFlow<String>(extraBufferCapacity = 8)

    /**
     * Gli invii dei push già fatti, come account+token: uno solo per coppia.
     * Un account che cambia si toglie da qui e si reinvia.
     */
    private val pushInviata = java.util.Collections.synchronizedSet(HashSet<String>())

    /**
     * Ogni 20 secondi, finché ci sono chiamate, toglie quelle che il motore non
     * ha più e che esistono da più di 10 secondi.
     */
    private val controlloChiamate = object : Runnable {
        override fun run() {
            if (chiamate.isEmpty()) return
            // The next check is booked before anything else, so a round skipped because the engine
            // is missing or fails still leaves one 20 second later. The chain stops only when a
            // run finds the list empty.
            principale.postDelayed(this, 20000L)
            val m = motore ?: return
            lavoro.execute {
                // If the engine cannot list its calls, this round is dropped and nothing is
                // removed.
                val vive = try { m.chiamateVive() } catch (e: Exception) { return@execute }
                principale.post {
                    val morte = chiamate.filter {
                        // A call younger than 10 seconds is kept even if the engine does not list
                        // it. For example, a call created at 5 s and checked at 12 s is 7 s old
                        // and stays.
                        it.id !in vive && SystemClock.elapsedRealtime() - it.creata > 10000L
                    }
                    if (morte.isEmpty()) return@post
                    Registro.scrivi("tolte chiamate rimaste per errore: ${morte.map { it.id }}")
                    chiamate.removeAll(morte)
                    // Removing the last stale call must end things the same way a normal close
                    // does: stop the sound and schedule the window to close.
                    if (chiamate.isEmpty()) {
                        audio.ferma()
                        fineChiamate()
                    }
                    ServizioTelefono.aggiorna(ctx)
                }
            }
        }
    }

    fun avvia(c: Context) {
        // Later calls are ignored, and so is avvia after perProve.
        if (avviato) return
        avviato = true
        ctx = c.applicationContext
        config = Configurazione.carica(ctx)
        audio = Audio(ctx)

        caricaRecenti()
        contattiCentralino = Rubrica.caricaCentralino(ctx)
        ricaricaElenchi()

        // Il CameraManager va dato a pjsip prima che parta il motore.
        try {
            // This catches Throwable, so linkage errors are caught too and do not stop the app
            // from starting.
            org.pjsip.PjCameraInfo2.SetCameraManager(
                ctx.getSystemService(android.hardware.camera2.CameraManager::class.java))
        } catch (e: Throwable) {
            Registro.scrivi("fotocamere", e)
        }

        // Il motore si crea e si comanda dal thread dei comandi.
        lavoro.execute {
            try {
                val m = Motore(Registro.cartellaLog, this)
                m.avvia()
                // motore is assigned only after avvia succeeds. On failure it stays null and
                // chiama reports erroreMotore.
                motore = m
                Registro.scrivi("motore avviato: ${m.descrizione}")

                m.impostaCodec(config.codecAudio, config.codecVideo)
                m.impostaQualitaVideo(
                    config.video.larghezza, config.video.altezza,
                    config.video.fotogrammi, config.video.kbps)

                // Il token al motore prima di registrare gli account.
                tokenPush?.let { m.impostaPush(it) }

                // registra returns at once without motore, so accounts can only be registered
                // after the assignment above.
                for (a in config.account.filter { it.attivo }) registra(a)
            } catch (e: Throwable) {
                Registro.scrivi("avvio motore", e)
                principale.post { erroreMotore = e.message ?: "errore" }
            }
            // The phone contacts and the PBX directory are loaded even when the engine failed to
            // start.
            if (config.rubricaTelefono) aggiornaContattiTelefono()
            aggiornaRubrica(false)
        }
        avviaPush()
    }

    /** Chiede a Firebase l'indirizzo per i push; se manca lo dice in [statoPush]. */
    private fun avviaPush() {
        try {
            // getInstance throws when Firebase is not set up. The state is then marked unavailable
            // and there is no retry.
            com.google.firebase.messaging.FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener { t -> nuovoTokenPush(t) }
                .addOnFailureListener { e ->
                    Registro.scrivi("push: indirizzo non disponibile: ${e.message}")
                    statoPush = "non disponibili su questo telefono (servizi Google?)"
                }
        } catch (e: Exception) {
            statoPush = "non presenti in questa versione"
        }
    }

    /** Un nuovo indirizzo per i push: va al motore e agli account connessi. */
    fun nuovoTokenPush(t: String) {
        // Token callbacks may arrive off the main thread. tokenPush and the Compose state are
        // written only on the main thread.
        principale.post {
            tokenPush = t
            statoPush = "attive"
            motore?.impostaPush(t)

            // Manda il nuovo indirizzo a tutti gli account connessi.
            for (a in config.account.filter { it.attivo }) {
                // Accounts that are not connected yet get the token later, when statoAccount
                // reports Connesso.
                if (account.any { it.id == a.id && it.stato == StatoAccount.Connesso }) {
                    inviaPush(a)
                }
            }
        }
    }

    /**
     * Registra l'indirizzo dei push sul centralino di QUESTO account, con
     * l'esito in [pushAccount].
     */
    private fun inviaPush(a: AccountSalvato) {
        val tok = tokenPush ?: return
        // Una volta per indirizzo, non una volta per giro.
        if (!pushInviata.add("${a.id}|$tok")) return
        lavoro.execute {
            val esito = try {
                val (code, risposta) = Centralino.post(a, "push.php", mapOf("token" to tok))
                when (code) {
                    200 -> "attive"
                    503 -> "spente sul centralino (manca la chiave)"
                    403 -> "il centralino non accetta interno e password"
                    404 -> "il centralino non le ha (pacchetto Emme Effe da aggiornare)"
                    else -> "errore $code"
                }.also {
                    Registro.scrivi("push ${a.etichetta}: $it ${if (code == 200) "" else risposta.take(200)}")
                }
            } catch (e: Exception) {
                // Tolto dall'elenco, si riprova alla prossima connessione.
                pushInviata.remove("${a.id}|$tok")
                Registro.scrivi("push ${a.etichetta}: push.php non raggiungibile (${e.message}), resta la registrazione SIP")
                PUSH_SIP
            }
            // The result is stored per account id on the main thread.
            principale.post { pushAccount[a.id] = esito }
        }
    }

    /** Toglie l'indirizzo dei push dal centralino di questo account. */
    fun togliPush(a: AccountSalvato) {
        // This is a blocking network call. Callers run it on the command thread, and failures are
        // only logged.
        try {
            val (code, _) = Centralino.post(a, "push.php", mapOf("togli" to "1"))
            Registro.scrivi("push ${a.etichetta}: tolte (risposta $code)")
        } catch (e: Exception) {
            Registro.scrivi("push ${a.etichetta}: non tolte: ${e.message}")
        }
        // The keys are cleared whatever the server answered, so the next connection sends the
        // token again.
        pushInviata.removeIf { it.startsWith("${a.id}|") }
    }

    /** Arrivato un push: si risveglia il motore. */
    fun pushChiamata(interno: String) {
        val m = motore
        if (m == null) Registro.scrivi("push: motore in avvio, le registrazioni partono da sole")
        else m.risveglia()
    }

    /** Per le prove: niente motore, niente centralino. */
    fun perProve(c: Context) {
        // The context is kept as given, not its application context.
        ctx = c
        config = Configurazione()
        audio = Audio(c)
        avviato = true
    }

    /**
     * Ricostruisce gli elenchi dalla configurazione, tenendo gli oggetti e gli
     * stati che c'erano già.
     */
    private fun ricaricaElenchi() {
        // Existing AccountUi objects are reused by id, so stato and dettaglio survive a reload.
        // Only nome, interno and server are refreshed.
        val vecchi = account.associateBy { it.id }
        account.clear()
        for (a in config.account.filter { it.attivo }) {
            val gia = vecchi[a.id]
            account.add(gia ?: AccountUi(a.id, a.nome, a.interno, ""))
            gia?.let { it.nome = a.nome; it.interno = a.interno }
            val u = account.last()
            // For example, trasporto "tls" on port 5061 gives "host · TLS 5061".
            u.server = "${a.server} · ${a.trasporto.uppercase()} ${a.porta}"
        }
        // L'account della chiamata resta quello fra i vivi, e se è sparito si
        // prende il predefinito.
        accountChiamata = account.firstOrNull { it.id == accountChiamata?.id }
            ?: account.firstOrNull { a -> config.account.any { it.id == a.id && it.predefinito } }
            ?: account.firstOrNull()

        // Colleagues are rebuilt as new objects, and only the BLF state is carried over, keyed by
        // account id and extension.
        val vecchiCol = colleghi.associateBy { it.idAccount to it.interno }
        colleghi.clear()
        // Un collega su un account che non c'è più non si vede.
        for (c in config.colleghi.filter { c -> account.any { it.id == c.idAccount } }) {
            val u = CollegaUi(c.idAccount, c.nome, c.interno)
            vecchiCol[c.idAccount to c.interno]?.let { u.stato = it.stato; u.conChi = it.conChi }
            colleghi.add(u)
        }
    }

    /**
     * Call this on the command thread. UI state is changed only through posts to the main thread.
     */
    private fun registra(a: AccountSalvato) {
        val m = motore ?: return
        principale.post {
            account.firstOrNull { it.id == a.id }?.let {
                it.stato = StatoAccount.InConnessione; it.dettaglio = ""
            }
        }
        try {
            m.aggiungiAccount(a.perMotore())
            // Ogni collega si osserva sul suo account.
            for (c in config.colleghi.filter { it.idAccount == a.id }) {
                m.osservaInterno(a.id, c.interno)
            }
        } catch (e: Exception) {
            Registro.scrivi("registrazione", e)
            principale.post {
                account.firstOrNull { it.id == a.id }?.let {
                    it.stato = StatoAccount.Errore; it.dettaglio = e.message ?: ""
                }
            }
        }
    }

    /** La registrazione passa dal thread dei comandi. */
    fun riconnetti(a: AccountUi) {
        val s = config.account.firstOrNull { it.id == a.id } ?: return
        lavoro.execute { registra(s) }
    }

    private fun avviso(t: String) {
        avvisi.tryEmit(t)
    }

    // ---- account ------------------------------------------------------------

    /** Importa un file `.efphone`: account, colleghi, rubrica e codec. */
    @Throws(JSONException::class)
    fun importa(testo: String): String {
        val f = FileEfphone.leggi(testo)
        val agg = mutableListOf<AccountSalvato>()

        for (nuovo in f.account) {
            // Aggiorna se l'interno è già lì sullo stesso server, sennò aggiunge.
            val vecchio = config.account.firstOrNull {
                it.interno == nuovo.interno && it.server.equals(nuovo.server, true)
            }
            if (vecchio != null) {
                // The existing id and default flag are kept, so colleagues, contacts and recents
                // stay linked to the account; its push keys go, so the token is sent again.
                nuovo.id = vecchio.id
                nuovo.predefinito = vecchio.predefinito
                pushInviata.removeIf { it.startsWith("${nuovo.id}|") }
                config.account[config.account.indexOf(vecchio)] = nuovo
            } else {
                config.account.add(nuovo)
            }
            agg += nuovo

            // I colleghi del file sostituiscono quelli di questo account.
            config.colleghi.removeIf { it.idAccount == nuovo.id }
            for ((nome, interno) in f.colleghi) {
                // The account's own extension and empty entries are never added as colleagues.
                if (interno == nuovo.interno || interno.isEmpty()) continue
                config.colleghi += CollegaSalvato(nuovo.id,
                    nome.ifEmpty { "Interno $interno" }, interno)
            }
        }

        // Se nessuno è predefinito lo diventa il primo.
        if (config.account.none { it.predefinito }) {
            config.account.firstOrNull()?.predefinito = true
        }

        // Se il file porta la rubrica, sostituisce quella dello stesso server.
        val primo = agg.firstOrNull()
        val contatti = f.rubrica
        if (contatti != null && primo != null) {
            // Only contacts of the first imported account's server are replaced. Contacts whose
            // account is gone map to "" and are kept.
            val mie = contattiCentralino.filter {
                serverDi(it.idAccount) != primo.server.lowercase()
            }
            // Every contact from the file is attached to the first imported account.
            val nuovi = contatti.map { it.copy(idAccount = primo.id) }
            val unita = mie + nuovi
            Rubrica.salvaCentralino(ctx, unita)
            contattiCentralino = unita
            Registro.scrivi("rubrica dal file: ${contatti.size} contatti per ${primo.etichetta}")
        }

        // I codec del file, se ci sono.
        f.codecAudio?.let { config.codecAudio = it.toMutableList() }
        f.codecVideo?.let { config.codecVideo = it.toMutableList() }

        config.salva()
        ricaricaElenchi()
        lavoro.execute {
            motore?.impostaCodec(config.codecAudio, config.codecVideo)
            for (a in agg) registra(a)
            aggiornaRubrica(false)
        }
        return if (agg.size == 1) "Configurato ${agg[0].etichetta}"
               else "Configurati ${agg.size} account"
    }

    fun salvaAccount(a: AccountSalvato) {
        val i = config.account.indexOfFirst { it.id == a.id }
        if (i >= 0) config.account[i] = a else config.account += a
        // Se nessuno è predefinito, lo diventa questo.
        if (config.account.none { it.predefinito }) a.predefinito = true
        config.salva()
        ricaricaElenchi()
        // Così i push si rimandano alla prossima registrazione.
        pushInviata.removeIf { it.startsWith("${a.id}|") }
        lavoro.execute {
            if (a.attivo) registra(a)
            else {
                // Prima si tolgono i push, poi l'account dal motore.
                togliPush(a)
                try { motore?.rimuoviAccount(a.id) } catch (_: Exception) {}
            }
        }
    }

    fun eliminaAccount(id: String) {
        // I push si tolgono con una copia dell'account, che dalla
        // configurazione sparisce subito.
        config.account.firstOrNull { it.id == id }?.let {
            // The copy is taken before the account is removed below, because the queued removal
            // runs after that.
            val copia = it.copy()
            lavoro.execute { togliPush(copia) }
        }
        config.account.removeIf { it.id == id }
        config.colleghi.removeIf { it.idAccount == id }
        if (config.account.none { it.predefinito }) {
            config.account.firstOrNull()?.predefinito = true
        }
        config.salva()
        ricaricaElenchi()
        // This is queued after togliPush on the same executor, so it keeps that order.
        lavoro.execute { try { motore?.rimuoviAccount(id) } catch (_: Exception) {} }
    }

    fun predefinito(id: String) {
        for (a in config.account) a.predefinito = (a.id == id)
        config.salva()
        accountChiamata = account.firstOrNull { it.id == id } ?: accountChiamata
    }

    // ---- colleghi -----------------------------------------------------------

    fun aggiungiCollega(idAccount: String, nome: String, interno: String) {
        if (config.colleghi.any { it.idAccount == idAccount && it.interno == interno }) return
        config.colleghi += CollegaSalvato(
            idAccount, nome.ifBlank { "Interno $interno" }, interno)
        config.salva()
        ricaricaElenchi()
        motore?.osservaInterno(idAccount, interno)
    }

    fun togliCollega(c: CollegaUi) {
        config.colleghi.removeIf { it.idAccount == c.idAccount && it.interno == c.interno }
        config.salva()
        ricaricaElenchi()
        motore?.smettiDiOsservare(c.idAccount, c.interno)
    }

    // ---- preferenze ---------------------------------------------------------

    fun salvaConfig() {
        config.salva()
        lavoro.execute {
            motore?.impostaCodec(config.codecAudio, config.codecVideo)
            motore?.impostaQualitaVideo(config.video.larghezza, config.video.altezza,
                config.video.fotogrammi, config.video.kbps)
        }
        ServizioTelefono.aggiorna(ctx)
    }

    fun aggiornaRubrica(conAvviso: Boolean) {
        lavoro.execute {
            val tutti = mutableListOf<Contatto>()
            var errori = 0
            var senza = 0 // centralini senza rubrica
            val buone = contattiCentralino
            // Un account per server, non di più.
            for (a in config.account.filter { it.attivo }
                                .distinctBy { it.server.lowercase() }) {
                // These contacts are kept when the download fails or returns null.
                val conservati = buone.filter { serverDi(it.idAccount) == a.server.lowercase() }
                try {
                    val scaricati = Rubrica.scaricaDalCentralino(a)
                    if (scaricati == null) {
                        // Il centralino non ha la rubrica: restano i contatti di prima.
                        senza++
                        tutti += conservati
                    } else {
                        tutti += scaricati
                    }
                } catch (e: Exception) {
                    errori++
                    // Con un errore restano i contatti di prima.
                    tutti += conservati
                    Registro.scrivi("rubrica ${a.server}: ${e.message} (restano ${conservati.size} contatti)")
                }
            }
            // Si salva solo se c'è qualcosa o se non ci sono stati errori.
            if (tutti.isNotEmpty() || errori == 0) {
                // Duplicates are keyed by name and joined numbers, for example "Rossi|101, 102".
                val uniti = tutti.distinctBy { it.nome + "|" + it.numeri.joinToString { n -> n.numero } }
                Rubrica.salvaCentralino(ctx, uniti)
                principale.post { contattiCentralino = uniti }
            }
            // Errors take priority over "no directory" in the message, and the count is of the
            // kept contacts.
            if (conAvviso) avviso(when {
                errori > 0 && tutti.isNotEmpty() ->
                    "Rubrica del centralino non raggiungibile: resta quella del file di configurazione (${tutti.size} contatti)."
                errori > 0 ->
                    "Rubrica del centralino non aggiornata: controlla la connessione."
                senza > 0 && tutti.isEmpty() ->
                    "Questo centralino non ha la rubrica per Emme Effe Phone."
                else -> "Rubrica aggiornata: ${tutti.size} contatti."
            })
        }
    }

    /**
     * An unknown account id gives "", which never equals a real server name.
     */
    private fun serverDi(idAccount: String) =
        config.account.firstOrNull { it.id == idAccount }?.server?.lowercase() ?: ""

    fun aggiornaContattiTelefono() {
        val elenco = if (config.rubricaTelefono) Rubrica.contattiTelefono(ctx) else emptyList()
        principale.post { contattiTelefono = elenco }
    }

    /** Il nome di un interno o di un numero, se c'è fra i colleghi o nelle rubriche. */
    fun nomeDi(numero: String): String =
        colleghi.firstOrNull { it.interno == numero }?.nome
            ?: Rubrica.nomeDi(contattiCentralino, numero).ifEmpty { Rubrica.nomeDi(contattiTelefono, numero) }

    // ---- chiamate in uscita -------------------------------------------------

    fun chiama(numero: String, video: Boolean, idAccount: String? = null, nome: String = "") {
        val n = numero.trim()
        if (n.isEmpty()) return
        // An idAccount that is not among the active accounts silently falls back to
        // accountChiamata.
        val a = idAccount?.let { id -> account.firstOrNull { it.id == id } } ?: accountChiamata

        if (motore == null) {
            return avviso("Il motore telefonico non è partito: ${erroreMotore.ifEmpty { "attendi un attimo" }}")
        }
        if (a == null) return avviso("Prima aggiungi un account nelle impostazioni.")
        if (a.stato != StatoAccount.Connesso) {
            return avviso("L'account ${a.nome} non è connesso. ${a.dettaglio}".trim())
        }

        // Il microfono è obbligatorio, la fotocamera no.
        if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return avviso("Manca il permesso del microfono: Impostazioni › Controlli › Correggi.")
        }
        var videoOk = video
        if (video && ctx.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Si chiama lo stesso, solo in audio.
            videoOk = false
            avviso("Manca il permesso della fotocamera: chiamo solo in audio (Impostazioni › Controlli).")
        }

        lavoro.execute {
            try {
                // The check above returned when motore was null, and motore is only ever assigned
                // a started engine, so it is set by the time this runs.
                val id = motore!!.chiama(a.id, n, videoOk)
                principale.post {
                    // The ChiamataUi comes from the engine's first event. If it cannot be found
                    // here, the number, name and video flags are not applied.
                    val c = chiamate.firstOrNull { it.id == id }
                        ?: return@post Registro.scrivi("chiamata $id gia' chiusa")
                    c.numero = n
                    c.nome = nome.ifEmpty { nomeDi(n) }
                    c.video = videoOk
                    c.fotocamera = videoOk
                    // The qualified name is needed because the parameter numero hides the
                    // dialled-number property.
                    Telefono.numero = ""
                    apriChiamata()
                }
            } catch (e: Exception) {
                avviso("La chiamata non è partita: ${e.message}")
            }
        }
    }

    // ---- controlli ----------------------------------------------------------

    fun rispondi(c: ChiamataUi, video: Boolean) {
        // The ringtone is stopped before the audio route for the call is set.
        audio.ferma()
        c.fotocamera = video
        // Answering in audio only also clears the video flag set by the invite.
        if (!video) c.video = false
        audio.inizioChiamata(c.video)
        // Le altre chiamate in corso vanno in attesa prima: ne resta viva una sola.
        chiamate.filter { it.id != c.id && it.fase == FaseChiamata.InCorso }.forEach { motore?.attesa(it.id, true) }
        motore?.rispondi(c.id, video)
        ServizioTelefono.aggiorna(ctx)
    }

    fun rifiuta(c: ChiamataUi) { audio.ferma(); c.rifiutata = true; motore?.chiudi(c.id) }
    fun riaggancia(c: ChiamataUi) = motore?.chiudi(c.id)
    fun muto(c: ChiamataUi) { c.muto = !c.muto; motore?.muto(c.id, c.muto) }
    /**
     * This is a toggle. It asks for hold unless the call is already on hold.
     */
    fun attesa(c: ChiamataUi) = motore?.attesa(c.id, c.fase != FaseChiamata.InAttesa)

    fun video(c: ChiamataUi) {
        c.fotocamera = !c.fotocamera
        // Con la fotocamera accesa la chiamata diventa video.
        if (c.fotocamera) c.video = true
        motore?.video(c.id, c.fotocamera)
        // Video on the earpiece is switched to the speaker.
        if (c.fotocamera && audio.uscita == UscitaAudio.Auricolare) {
            audio.scegli(UscitaAudio.Altoparlante)
        }
        ServizioTelefono.aggiorna(ctx)
    }

    fun dtmf(c: ChiamataUi, cifra: String) = motore?.dtmf(c.id, cifra)

    /** Trasferimento diretto, senza consultazione. */
    fun trasferisci(c: ChiamataUi, numero: String) {
        val n = numero.trim()
        if (n.isEmpty()) return
        motore?.trasferisci(c.id, n)
        avviso("Chiamata trasferita a ${colleghi.firstOrNull { it.interno == n }?.nome ?: n}.")
    }

    /**
     * Mette in attesa quella attuale e chiama l'altro.
     *
     * Le due chiamate restano legate con [ChiamataUi.collegata].
     */
    fun consulta(c: ChiamataUi, numero: String) {
        val n = numero.trim()
        if (n.isEmpty()) return

        // A call that is already on hold is not put on hold again.
        if (c.fase != FaseChiamata.InAttesa) motore?.attesa(c.id, true)

        val m = motore ?: return
        lavoro.execute {
            try {
                // The consultation call is always audio only, on the same account as the call on
                // hold.
                val id = m.chiama(c.idAccount, n, false)
                principale.post {
                    val nuova = chiamate.firstOrNull { it.id == id }
                        ?: return@post Registro.scrivi("consultazione $id gia' chiusa")
                    // The link goes both ways, so either call can complete the transfer.
                    nuova.numero = n; nuova.nome = nomeDi(n); nuova.collegata = c.id
                    c.collegata = id
                }
            } catch (e: Exception) {
                avviso("La consultazione non è partita: ${e.message}")
            }
        }
    }

    /** Completa il trasferimento con consultazione fra le due chiamate collegate. */
    fun completaTrasferimento(c: ChiamataUi) {
        // A partner that is gone resets the link to -1 and does nothing.
        val altra = chiamate.firstOrNull { it.id == c.collegata }
            ?: run { c.collegata = -1; return }

        // Prima la chiamata più vecchia, poi quella nuova.
        val (chiHaParlato, chiSaluta) = if (altra.id < c.id) altra to c else c to altra
        motore?.trasferisciConConsultazione(chiHaParlato.id, chiSaluta.id)
        avviso("Chiamata passata a ${chiSaluta.titolo}.")
    }

    /**
     * L'account di cui usare i codici di servizio: quello dato, sennò quello
     * della chiamata.
     */
    private fun codici(idAccount: String?): AccountSalvato? {
        val id = idAccount ?: accountChiamata?.id
        return config.account.firstOrNull { it.id == id }
    }

    fun catturaTelefonata() {
        // If no account is set or the code is blank, the fixed defaults are used.
        val n = codici(null)?.codicePickup?.takeIf { it.isNotBlank() } ?: "*8"
        chiama(n, false, nome = "Cattura telefonata")
    }

    fun segreteria() {
        val n = codici(null)?.codiceSegreteria?.takeIf { it.isNotBlank() } ?: "*97"
        chiama(n, false, nome = "Segreteria")
    }

    /** Rispondere nel posto di un altro, dalla lista del BLF. */
    fun rispondiAlPosto(c: CollegaUi) {
        val pre = codici(c.idAccount)?.codicePickupDiretto?.takeIf { it.isNotBlank() } ?: "**"
        // For example, prefix "**" with extension 201 dials "**201".
        chiama(pre + c.interno, false, idAccount = c.idAccount, nome = "Risposta per ${c.nome}")
    }

    /** La chiamata da mostrare: quella che squilla, sennò l'ultima non in attesa, sennò l'ultima. */
    val chiamataPrincipale: ChiamataUi?
        get() = chiamate.lastOrNull { it.fase == FaseChiamata.Squilla && it.inEntrata }
            ?: chiamate.lastOrNull { it.fase != FaseChiamata.InAttesa }
            ?: chiamate.lastOrNull()

    // ---- il motore ----------------------------------------------------------

    private fun nuovaChiamata(id: Int, acc: AccountUi?, entrata: Boolean): ChiamataUi {
        val c = ChiamataUi(id, acc?.id ?: "", acc?.etichetta ?: "", entrata)
        // The check is armed when the first call is added. removeCallbacks prevents a second chain
        // if one is still pending.
        if (chiamate.isEmpty()) {
            // Il controllo parte con la prima chiamata.
            principale.removeCallbacks(controlloChiamate)
            principale.postDelayed(controlloChiamate, 20000L)
        }
        chiamate.add(c)
        return c
    }

    private fun fineChiamate() {
        audio.fineChiamate()
        // La finestra si chiude poco dopo, se intanto non è arrivata un'altra chiamata.
        principale.postDelayed({ if (chiamate.isEmpty()) ChiamataActivity.chiudi() }, 1500)
    }

    fun apriChiamata() {
        try {
            // ctx is the application context, which needs NEW_TASK to start an activity.
            ctx.startActivity(Intent(ctx, ChiamataActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) { Registro.scrivi("apri chiamata", e) }
    }

    // ---- AscoltaMotore: arrivano da un thread del motore ---------------------

    override fun statoAccount(idAccount: String, stato: StatoAccount, dettaglio: String) {
        principale.post {
            account.firstOrNull { it.id == idAccount }?.let {
                it.stato = stato; it.dettaglio = dettaglio
            }
            // Appena connesso, si mandano i push.
            if (stato == StatoAccount.Connesso) {
                config.account.firstOrNull { it.id == idAccount }?.let { inviaPush(it) }
            }
            ServizioTelefono.aggiorna(ctx)
        }
    }

    override fun blf(idAccount: String, interno: String, stato: StatoBlf, conChi: String) {
        principale.post {
            for (c in colleghi) {
                if (c.idAccount == idAccount && c.interno == interno) {
                    c.stato = stato; c.conChi = conChi
                }
            }
        }
    }

    override fun chiamata(evento: EventoChiamata) {
        principale.post { suChiamata(evento) }
    }

    private fun suChiamata(e: EventoChiamata) {
        val account = account.firstOrNull { it.id == e.idAccount }
        val c0 = chiamate.firstOrNull { it.id == e.idChiamata }

        // La chiusura di una chiamata che non c'è più non serve.
        if (c0 == null && e.fase == FaseChiamata.Chiusa) return
        val nuova = c0 == null
        val c = c0 ?: nuovaChiamata(e.idChiamata, account, e.inEntrata)

        // Si aggiornano solo i dati presenti nell'evento.
        if (e.numero.isNotEmpty()) c.numero = e.numero
        if (e.nomeRemoto.isNotEmpty()) c.nome = e.nomeRemoto
        else if (c.nome.isEmpty()) c.nome = nomeDi(c.numero)
        if (e.codec.isNotEmpty()) c.codec = e.codec
        // Prima della risposta il video, una volta annunciato, resta.
        when (e.fase) {
            // Until the call is answered, video once announced stays on. In the InCorso phase, the
            // engine's own video and camera values replace it.
            FaseChiamata.Squilla, FaseChiamata.InUscita -> c.video = e.video || c.video
            FaseChiamata.Chiusa, FaseChiamata.InAttesa -> {}
            FaseChiamata.InCorso -> { c.video = e.video; c.fotocamera = e.fotocamera }
        }
        // The phase is captured before it is overwritten and passed with the recent entry.
        val era = c.fase
        c.fase = e.fase

        // The ringtone is started only once per incoming call. A value of true means another call
        // is already active.
        if (e.fase == FaseChiamata.Squilla && nuova && c.inEntrata) {
            Registro.scrivi("chiamata ${c.id} in arrivo da ${c.numero} su ${c.nomeAccount}")
            audio.squilla(chiamate.size > 1)
            ServizioTelefono.aggiorna(ctx)
            // In primo piano la finestra della chiamata si apre subito.
            if (inPrimoPiano) apriChiamata()
        } else if (e.fase == FaseChiamata.InUscita && nuova) {
            audio.inizioChiamata(e.video)
            ServizioTelefono.aggiorna(ctx)
        } else if (e.fase == FaseChiamata.InCorso && c.risposta == null) {
            audio.ferma()
            c.risposta = SystemClock.elapsedRealtime()
            audio.inizioChiamata(c.video)
            ServizioTelefono.aggiorna(ctx)
        } else if (e.fase == FaseChiamata.Chiusa) {
            // La suoneria si ferma se nessun'altra chiamata squilla.
            if (chiamate.none { it.id != c.id && it.fase == FaseChiamata.Squilla }) {
                audio.ferma()
            }
            // Chi era collegato a questa non lo è più.
            for (x in chiamate) if (x.collegata == c.id) x.collegata = -1
            aggiungiRecente(c, era)
            chiamate.remove(c)
            if (chiamate.isEmpty()) fineChiamate()
            ServizioTelefono.aggiorna(ctx)
            // Il motivo si mostra solo per le chiamate in uscita senza risposta.
            if (e.motivo.isNotEmpty() && c.risposta == null && !c.inEntrata &&
                e.motivo != "Chiamata annullata") {
                avviso("${c.titolo}: ${e.motivo}")
            }
        } else {
            ServizioTelefono.aggiorna(ctx)
        }
    }

    // ---- recenti ------------------------------------------------------------

    private fun fileRecenti() = File(ctx.filesDir, "recenti.json")

    private fun aggiungiRecente(c: ChiamataUi, era: FaseChiamata) {
        // The duration counts from the answer. For example, risposta at 10 000 ms and close at 75
        // 500 ms gives 65 s. Unanswered calls count 0.
        val sec = c.risposta?.let { ((SystemClock.elapsedRealtime() - it) / 1000).toInt() } ?: 0
        val tipo = when {
            !c.inEntrata -> TipoRecente.Uscita
            c.risposta != null -> TipoRecente.Entrata
            else -> TipoRecente.Persa
        }
        val r = Recente(c.nome, c.numero, c.nomeAccount, c.idAccount,
            System.currentTimeMillis(), sec, c.video, tipo)
        recenti.add(0, r)
        // Entries are kept newest first, with at most 300.
        while (recenti.size > 300) recenti.removeAt(recenti.size - 1)
        // Rejected calls are logged as missed but are not counted or notified.
        if (tipo == TipoRecente.Persa && !c.rifiutata) {
            chiamatePerse++
            Notifiche.chiamataPersa(ctx, r)
        }
        salvaRecenti()
    }

    fun cancellaRecenti() { recenti.clear(); salvaRecenti() }

    private fun salvaRecenti() {
        val a = org.json.JSONArray(recenti.map { r ->
            org.json.JSONObject()
                .put("nome", r.nome).put("numero", r.numero)
                .put("nomeAccount", r.nomeAccount).put("idAccount", r.idAccount)
                .put("quando", r.quando).put("secondi", r.secondi)
                .put("video", r.video).put("tipo", r.tipo.name)
        })
        try { fileRecenti().writeText(a.toString()) }
        catch (e: Exception) { Registro.scrivi("salva recenti", e) }
    }

    private fun caricaRecenti() {
        try {
            val f = fileRecenti()
            // Without a file the list stays empty.
            if (!f.exists()) return
            val a = org.json.JSONArray(f.readText())
            for (i in 0 until a.length()) {
                val o = a.getJSONObject(i)
                // Missing fields take the opt defaults, and an unknown tipo becomes Uscita. A
                // broken entry stops the loading, and earlier entries stay.
                recenti += Recente(
                    nome = o.optString("nome"), numero = o.optString("numero"),
                    nomeAccount = o.optString("nomeAccount"), idAccount = o.optString("idAccount"),
                    quando = o.optLong("quando"), secondi = o.optInt("secondi"),
                    video = o.optBoolean("video"),
                    tipo = runCatching { TipoRecente.valueOf(o.optString("tipo")) }
                        .getOrDefault(TipoRecente.Uscita))
            }
        } catch (e: Exception) { Registro.scrivi("carica recenti", e) }
    }

    // ---- rete ---------------------------------------------------------------

    fun reteCambiata() { motore?.rinnova(true) }
    fun sveglia() { motore?.rinnova(false) }

    /** Una riga sullo stato degli account. */
    fun riepilogoAccount(): String {
        // For example, 3 accounts with 2 connected gives "3 account · 2 connessi".
        val n = account.size
        val ok = account.count { it.stato == StatoAccount.Connesso }
        return when {
            n == 0 -> "Nessun account configurato"
            n == 1 -> "${account[0].etichetta} · ${
                if (ok == 1) "connesso" else account[0].dettaglio.ifEmpty { "in connessione" }}"
            ok == n -> "$n account connessi"
            else -> "$n account · $ok connessi"
        }
    }
}
