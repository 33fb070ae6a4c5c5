/*
 * Hosts the app's single Compose screen: a navigation bar, a green bar while a call is active, and
 * the selected tab. The tab, the dialog message and the permission flag are Compose state, so
 * setting them from intent handling or an import recomposes the UI. Incoming intents go through
 * gestisci: a `tel:` number fills the dialpad, and any other URI is read by importaDa as a
 * configuration file. Principale shows Telefono's notices as snackbars and requests runtime
 * permissions once an account exists. Once the permission request returns, it asks for the
 * battery-optimization exemption.
 */
package it.dorbeno.phone.ui

import android.Manifest
import android.content.Context
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.SnackbarHost
import androidx.compose.ui.unit.Dp
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.servizio.ServizioTelefono

/** Durata formattata come mm:ss oppure h:mm:ss da un'ora in su. */
fun durataTimer(s: Int): String =
    if (s >= 3600) "%d:%02d:%02d".format(s / 3600, (s % 3600) / 60, s % 60)
    else "%02d:%02d".format(s / 60, s % 60)

/** Schermo principale: una barra di navigazione e la scheda scelta. Solo Compose. */
class MainActivity : ComponentActivity() {

    /** scheda attiva; si apre su Colleghi */
    private var scheda by mutableStateOf("colleghi")
    // Title and text of the dialog shown by Principale; any non-null value opens the AlertDialog,
    // and both OK and dismissal set it back to null.
    private var messaggio by mutableStateOf<Pair<String, String>?>(null)
    // Arms the permission request in Principale, which clears it before launching, so each arming
    // asks at most once; importaDa sets it again after a successful import.
    private var chiediPermessiServono by mutableStateOf(true)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // contenuto disteso fin sotto le barre di sistema
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Telefono is started before its config is read on the next line and before the intent is
        // handled.
        Telefono.avvia(this)
        if (Telefono.config.account.isEmpty()) scheda = "impostazioni" // primo avvio: si configura
        // Handled before setContent, so the tab and dialog it sets are already in place at the
        // first composition; later intents arrive through onNewIntent.
        gestisci(intent)
        setContent { TemaDorbeNo { Principale() } }
    }

    override fun onStart() {
        super.onStart()
        // The service is started only when at least one account exists; with none, onCreate has
        // already sent the user to the settings tab.
        if (Telefono.config.account.isNotEmpty()) ServizioTelefono.avvia(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        gestisci(intent)
    }

    /** Intent in arrivo: scheda richiesta, numero tel: da comporre o file di configurazione da importare. */
    private fun gestisci(i: Intent?) {
        if (i == null) return
        // Any string is accepted; a value that matches no tab falls into the `else` branch of
        // principaleContenuto and shows Colleghi.
        i.getStringExtra(SCHEDA)?.let { scheda = it }

        // VIEW and DIAL carry the URI in data, while SEND carries it in EXTRA_STREAM; every other
        // action yields no URI.
        val dato: Uri? = when (i.action) {
            Intent.ACTION_VIEW -> i.data
            // "Condividi verso l'app": si legge l'uri condiviso
            Intent.ACTION_SEND -> if (Build.VERSION.SDK_INT >= 33)
                // From API 33 the typed overload is used; older versions fall back to the
                // deprecated untyped call.
                i.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
            else
                @Suppress("DEPRECATION") i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
            Intent.ACTION_DIAL -> i.data
            else -> null
        }
        // Without a URI nothing more happens, but a tab requested through the extra has already
        // been applied.
        if (dato == null) return
        // tel: il numero si mette nel tastierino da comporre
        if (dato.scheme == "tel") {
            // The scheme-specific part is decoded and then reduced to dialable characters; for
            // example `tel:+39 02-1234` becomes "+39021234".
            Telefono.numero = numeroDaChiamare(Uri.decode(dato.schemeSpecificPart))
            scheda = "tastierino"
        } else {
            // Every non-`tel` URI is treated as a configuration file, including one that arrives
            // with ACTION_DIAL.
            importaDa(dato)
        }
    }

    // Reads the whole stream into a String with the platform default charset and hands it to
    // Telefono.importa. Any exception from opening, reading, the size check or the import itself
    // is logged and shown in the dialog, using its message or "errore".
    fun importaDa(uri: Uri) {
        try {
            val testo = (contentResolver.openInputStream(uri)
                ?: throw IllegalArgumentException("Non riesco ad aprire il file.")).use { String(it.readBytes()) }
            // The limit is counted in characters and checked only after the whole file has been
            // read.
            if (testo.length > 2_000_000) throw IllegalArgumentException("Il file è troppo grande per essere una configurazione.")
            val esito = Telefono.importa(testo)
            Registro.scrivi("importato file di configurazione: $esito")
            messaggio = "Configurazione importata" to
                "$esito. Tra pochi secondi l'app si collega al centralino."
            // Only after a successful import: switch to Colleghi, start the service and re-arm the
            // permission request.
            scheda = "colleghi"
            ServizioTelefono.avvia(this); chiediPermessiServono = true
        } catch (e: Exception) {
            Registro.scrivi("importazione", e)
            messaggio = "File non importato" to (e.message ?: "errore")
        }
    }

    @Composable
    private fun Principale() {
        // The LaunchedEffect keyed on Unit collects notices for as long as Principale stays
        // composed. showSnackbar suspends until the current snackbar goes away, so notices queue
        // one at a time.
        val hs = remember { SnackbarHostState() }
        LaunchedEffect(Unit) { Telefono.avvisi.collect { hs.showSnackbar(it) } }

        // Passed down to SchedaImpostazioni; a cancelled picker yields a null URI, which is
        // ignored.
        val apriFile = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
            uri?.let { importaDa(it) }
        }
        // dopo i permessi si chiede di togliere l'app dal risparmio batteria
        val permessi = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { _ ->
            if (Telefono.config.rubricaTelefono) Thread { Telefono.aggiornaContattiTelefono() }.start()
            // The grant results are ignored, so this runs after any answer. It refreshes phone
            // contacts on a background thread when that option is on, and opens the battery prompt
            // only if the app is not already exempt.
            if (!getSystemService(PowerManager::class.java).isIgnoringBatteryOptimizations(packageName)) chiediBatteria(this)
        }
        // Keyed on the account count as well, so adding the first account re-runs the check even
        // when the flag did not change.
        LaunchedEffect(chiediPermessiServono, Telefono.config.account.size) {
            if (chiediPermessiServono && Telefono.config.account.isNotEmpty()) {
                // Cleared before launching, so recompositions while the system dialog is open do
                // not ask again.
                chiediPermessiServono = false
                val servono = buildList {
                    add(Manifest.permission.RECORD_AUDIO)
                    add(Manifest.permission.CAMERA)
                    if (Build.VERSION.SDK_INT >= 33) add(Manifest.permission.POST_NOTIFICATIONS)
                    if (Build.VERSION.SDK_INT >= 31) add(Manifest.permission.BLUETOOTH_CONNECT)
                    // i contatti solo se è attiva la rubrica del telefono
                    if (Telefono.config.rubricaTelefono) add(Manifest.permission.READ_CONTACTS)
                }.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
                // When every permission is already granted, no dialog is launched, so the callback
                // above and its battery prompt do not run either.
                if (servono.isNotEmpty()) permessi.launch(servono.toTypedArray())
            }
        }

        // BoxWithConstraints supplies maxWidth, from which principaleContenuto picks the layout
        // and the number of columns.
        BoxWithConstraints(Modifier.fillMaxSize().background(C.sfondo)) { principaleContenuto(hs, apriFile) }

        messaggio?.let { (titolo, testo) ->
            AlertDialog(
                onDismissRequest = { messaggio = null },
                confirmButton = { TextButton(onClick = { messaggio = null }) { Text("OK", color = C.blu) } },
                title = { Text(titolo, color = C.testo) },
                text = { Text(testo, color = C.testoTenue) },
                shape = RoundedCornerShape(18.dp),
                containerColor = C.superficie
            )
        }
    }

    /** Barra di navigazione in basso: la scheda attiva in blu. */
    @Composable
    private fun BarraSotto() {
        // Each entry gets weight 1, so the five entries share the width equally.
        Row(
            Modifier.fillMaxWidth().background(C.notte)
                .navigationBarsPadding()
                .padding(horizontal = 6.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top
        ) { for ((scheda, etichetta, icona) in voci) VoceBarra(scheda, etichetta, icona, Modifier.weight(1f)) }
    }

    /** Stessa barra a sinistra, per gli schermi larghi. */
    @Composable
    private fun BarraLaterale() {
        Column(
            Modifier.width(84.dp).fillMaxHeight().background(C.notte)
                .navigationBarsPadding()
                .padding(vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // Relies on the order of voci: all entries but the last are stacked at the top, and
            // the spacer pushes the last one (settings) to the bottom of the rail.
            for ((scheda, etichetta, icona) in voci.dropLast(1)) VoceBarra(scheda, etichetta, icona, Modifier.width(68.dp))
            Spacer(Modifier.weight(1f))
            val (s, e, i) = voci.last(); VoceBarra(s, e, i, Modifier.width(68.dp))
        }
    }

    @Composable
    private fun VoceBarra(scheda: String, etichetta: String, icona: ImageVector, modifier: Modifier) {
        val attiva = this.scheda == scheda
        Box(modifier) {
        Column(
            Modifier.fillMaxWidth().height(58.dp).clip(RoundedCornerShape(12.dp))
                .background(if (attiva) C.blu else Color.Transparent)
                .clickable { this@MainActivity.scheda = scheda },
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center
        ) {
            Icon(icona, etichetta, Modifier.size(22.dp), tint = if (attiva) Color.White else C.railTenue)
            Text(
                etichetta, Modifier.padding(top = 4.dp), maxLines = 1,
                style = testo(11, FontWeight.SemiBold, if (attiva) Color.White else C.railTenue)
            )
        }
        // contatore rosso delle chiamate perse sulla voce Recenti
        if (scheda == "recenti") {
            // The badge appears only for a positive count and shows the number as is inside an 18
            // dp circle.
            val perse = Telefono.chiamatePerse
            if (perse > 0) Box(
                Modifier.align(Alignment.TopEnd).padding(top = 6.dp, end = 10.dp)
                    .size(18.dp).clip(RoundedCornerShape(9.dp)).background(C.rossoBadge),
                contentAlignment = Alignment.Center
            ) { Text(perse.toString(), style = testo(10.5f, FontWeight.Bold, Color.White)) }
        }
        }
    }

    /** Fascia verde mentre c'è una chiamata: stato, durata e ritorno alla schermata della chiamata. */
    @Composable
    private fun FasciaChiamata() {
        // Without a main call the bar takes no space at all.
        val c = Telefono.chiamataPrincipale ?: return
        // il timer usa l'orologio dal boot (SystemClock.elapsedRealtime)
        val adesso = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
        // Refreshes `adesso` every second so the timer advances. The key restarts the loop for a
        // different call, and the loop stops when the bar leaves the composition.
        LaunchedEffect(c.id) { while (true) { kotlinx.coroutines.delay(1000); adesso.value = SystemClock.elapsedRealtime() } }
        val risposta = c.risposta
        // Checked in order: ringing incoming call, on hold, answered (timer), otherwise an
        // outgoing call not yet answered. For example, with risposta 10,000 ms and adesso 75,500
        // ms, 65 seconds gives "01:05".
        val tempo = when {
            c.fase == FaseChiamata.Squilla && c.inEntrata -> "Chiamata in arrivo"
            c.fase == FaseChiamata.InAttesa -> "In attesa"
            risposta != null -> durataTimer(((adesso.value - risposta) / 1000).toInt())
            else -> "Sto chiamando…"
        }
        Row(
            Modifier.fillMaxWidth().background(C.verde).clickable { Telefono.apriChiamata() }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                Icone.telefonoPieno, null, Modifier.size(16.dp), tint = Color.White
            )
            Spacer(Modifier.width(10.dp))
            Text(
                c.titolo, Modifier.weight(1f),
                style = testo(14, FontWeight.Bold, Color.White), maxLines = 1, overflow = TextOverflow.Ellipsis
            )
            Text(
                "$tempo · Torna alla chiamata",
                style = testo(12.5f, FontWeight.SemiBold, Color.White.copy(alpha = 0.9f))
            )
        }
    }

    /**
     * Il contenuto dello schermo: la barra a sinistra sugli schermi larghi,
     * sennò in basso; la fascia verde finché c'è una chiamata; la scheda
     * scelta; gli avvisi di Telefono in basso.
     */
    @Composable
    private fun BoxWithConstraintsScope.principaleContenuto(
        hs: SnackbarHostState,
        apriFile: ManagedActivityResultLauncher<Array<String>, Uri?>,
    ) {
        // From 600 dp up the side rail replaces the bottom bar.
        val largo = maxWidth >= 600.dp
        // Le colonne dei colleghi: una ogni 340 dp circa, al massimo tre.
        val spazio: Dp = if (largo) maxWidth - 84.dp else maxWidth
        // The 84 dp rail is subtracted first. For example, 800 dp gives 716/340 = 2.1, so 2
        // columns; 1400 dp gives 3.87, so 3. A 300 dp screen gives 0, which is raised to 1.
        val colonne = (spazio / 340.dp).toInt().coerceIn(1, 3)

        Row(Modifier.fillMaxSize().imePadding()) {
            // La barra laterale scende fin sotto la barra di stato, con le voci sotto di essa.
            if (largo) Box(Modifier.fillMaxHeight().background(C.notte).statusBarsPadding()) { BarraLaterale() }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.weight(1f).fillMaxWidth().statusBarsPadding()) {
                    FasciaChiamata()
                    Box(Modifier.weight(1f).fillMaxWidth()) {
                        // Unknown values, including the initial "colleghi", fall to the `else`
                        // branch.
                        when (scheda) {
                            "recenti" -> SchedaRecenti()
                            "tastierino" -> SchedaTastierino()
                            "rubrica" -> SchedaRubrica()
                            "impostazioni" -> SchedaImpostazioni(apriFile)
                            else -> SchedaColleghi(colonne, vaiImpostazioni = { scheda = "impostazioni" })
                        }
                    }
                }
                // On narrow screens the bottom bar sits below the tab, outside its status-bar
                // padding.
                if (!largo) BarraSotto()
            }
        }

        // Gli avvisi sopra la barra in basso, uno alla volta.
        SnackbarHost(
            hs,
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding()
                .padding(bottom = if (largo) 16.dp else 82.dp),
        ) { dati ->
            Text(
                dati.visuals.message,
                Modifier.padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(C.notte)
                    .clickable { dati.dismiss() }
                    .padding(horizontal = 16.dp, vertical = 12.dp),
                style = testo(13.5f, FontWeight.SemiBold, Color.White),
            )
        }
    }

    // Their order is the bar order; the BarraLaterale rail also places the last entry apart at the
    // bottom.
    private val voci = listOf(
        Triple("colleghi", "Colleghi", Icone.colleghi),
        Triple("recenti", "Recenti", Icone.recenti),
        Triple("tastierino", "Tastiera", Icone.tastierino),
        Triple("rubrica", "Rubrica", Icone.rubrica),
        Triple("impostazioni", "Impostaz.", Icone.impostazioni),
    )

    // Name of the Intent extra that gestisci reads to choose the tab.
    companion object { const val SCHEDA = "scheda" }
}

/**
 * Mostra in uno Snackbar i messaggi temporanei (avvisi) emessi da Telefono.
 */
private suspend fun ascoltaAvvisi(avvisi: SnackbarHostState) {
    // Suspends for as long as the flow keeps emitting; each showSnackbar waits until the previous
    // message goes away.
    Telefono.avvisi.collect { avvisi.showSnackbar(it) }
}

/** Chiede ad Android di togliere l'app dall'ottimizzazione della batteria. */
@android.annotation.SuppressLint("BatteryLife")
fun chiediBatteria(activity: Context) {
    // A `package:` URI naming this app, which the settings screen asks about.
    val pacchetto = Uri.parse("package:${activity.packageName}")
    try {
        // If no activity can handle the request, the exception is only logged and nothing is shown
        // to the user.
        activity.startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pacchetto))
    } catch (e: Exception) {
        Registro.scrivi("risparmio batteria", e)
    }
}

/**
 * La parte componibile di un numero `tel:`: senza i parametri (`;ext=`,
 * `?…`) e senza i separatori; restano le cifre, `*`, `#` e il `+` iniziale.
 * Per esempio "+39 02-1234 5678;ext=1" dà "+390212345678".
 */
fun numeroDaChiamare(testo: String): String {
    // trim runs before the `//` prefix is removed, and `+` is kept only when it leads the cleaned
    // text. For example, " //0212*3#?x" gives "0212*3#", while a `+` in the middle is dropped.
    val parte = testo.substringBefore(';').substringBefore('?').trim().removePrefix("//")
    val cifre = parte.filter { it.isDigit() || it == '*' || it == '#' }
    return if (parte.startsWith("+")) "+$cifre" else cifre
}
