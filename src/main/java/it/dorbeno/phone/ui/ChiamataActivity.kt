/*
 * Shows the call screen: a ringing layout with answer and reject buttons, then an in-call layout
 * with remote video, caller header, other calls, a command grid and keypad or transfer panels, all
 * read from the shared Telefono state. ChiamataActivity sets the lock-screen, screen-on,
 * keep-screen-on and proximity flags from what Schermata sees, sends each new display rotation to
 * Telefono.motore, and finishes 1.2 seconds after the last call goes. Answer taps go through the
 * AzioniChiamata provided in LocalAzioniChiamata, so the activity can first request microphone or
 * camera permission and then complete the answer in the permission callback. The open panel is
 * chosen by a string held in InChiamata (empty, "tastiera" or "trasferisci"), and a one-second
 * clock there drives the call duration.
 */
package it.dorbeno.phone.ui

import android.Manifest
import android.app.KeyguardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.SystemClock
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.StartOffset
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.CollegaUi
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.motore.StatoBlf
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.servizio.Azioni
import it.dorbeno.phone.servizio.UscitaAudio
import java.lang.ref.WeakReference
import kotlinx.coroutines.delay

/**
 * La schermata di chiamata.
 *
 * Si apre di sopra al blocco schermo e accende lo schermo quando squilla;
 * segue l'orientamento dello schermo e lo passa al motore finché dura la
 * chiamata.
 */
class ChiamataActivity : ComponentActivity() {

    /** Chiamata (id, video) a cui rispondere quando arriva la risposta sui permessi. */
    private var daRispondere: Pair<Int, Boolean>? = null
    /**
     * One launcher serves every permission request on this screen. The callback ignores the
     * granted map and reads the camera permission again itself. It acts only when rispondi left a
     * pending (id, video) pair, so a request launched from the video button just clears
     * daRispondere.
     */
    private val permessi =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val da = daRispondere
            if (da != null) {
                // The call is looked up again by id because it may have ended while the dialog was
                // open. If it is gone, nothing is answered, and the pending pair is still cleared
                // below.
                val chiamata = Telefono.chiamate.find { it.id == da.first }
                val (_, voleVideo) = da
                if (chiamata != null) {
                    // Video is kept only if it was wanted and the camera is now granted. For
                    // example, a pending (7, true) with the camera denied answers call 7 by voice
                    // and posts the notice.
                    val video = voleVideo &&
                        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    if (voleVideo && !video) {
                        Telefono.avvisi.tryEmit("Senza il permesso della fotocamera rispondo solo voce.")
                    }
                    Telefono.rispondi(chiamata, video)
                }
            }
            // Cleared on every result, so a later result cannot answer an old call again.
            daRispondere = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tutto lo schermo, anche sotto la barra di stato.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        // Same color as the background Schermata draws, which now extends under the status bar.
        window.statusBarColor = C.notte.toArgb()
        // Called before any read of Telefono.chiamate or Telefono.motore in this method and in the
        // composition.
        Telefono.avvia(this)
        // Held weakly so the companion's chiudi can reach the open screen without keeping a
        // destroyed activity in memory. A newer onCreate simply replaces it.
        istanza = WeakReference(this)
        // The intent action is null when the screen is opened without an answer intent, and the
        // log then says it came from the notification.
        Registro.scrivi(
            "chiamata: schermata aperta (${intent?.action ?: "dalla notifica"}, " +
                "bloccato ${getSystemService(KeyguardManager::class.java).isKeyguardLocked})",
        )

        // Computed once here. The screen is turned on at creation only if some incoming call is
        // ringing; later changes are applied from Schermata.
        val squilla = Telefono.chiamate.any { it.inEntrata && it.fase == FaseChiamata.Squilla }
        sopraIlBlocco(squilla)
        // First rotation sample. It returns early if the window has no display yet.
        aggiornaOrientamento()

        // Le azioni di risposta arrivate con l'intent.
        gestisci(intent)

        // These actions are handed to the composables through LocalAzioniChiamata, so the buttons
        // reach this activity's permission flow rather than calling Telefono directly.
        val azioni = object : AzioniChiamata {
            override fun rispondi(c: ChiamataUi, video: Boolean) =
                this@ChiamataActivity.rispondi(c, video)

            // Turning video off, with the camera already active, never asks anything. Only turning
            // it on without camera permission launches the request; since daRispondere is not set
            // here, the user taps again once permission is granted.
            override fun video(c: ChiamataUi) {
                // Senza fotocamera attiva e senza permesso, prima si chiede il permesso.
                if (!c.fotocamera &&
                    checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                ) {
                    permessi.launch(arrayOf(Manifest.permission.CAMERA))
                } else {
                    Telefono.video(c)
                }
            }
        }

        setContent {
            TemaDorbeNo {
                // The provider must wrap Schermata. Outside it, composables get the do-nothing
                // default of LocalAzioniChiamata.
                CompositionLocalProvider(LocalAzioniChiamata provides azioni) { Schermata() }
            }
        }
    }

    /**
     * Delivers answer actions to an instance that is already open. onCreate does not run again for
     * it, so without this those actions would never be seen.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        gestisci(intent)
    }

    private fun gestisci(i: Intent?) {
        // Any other action, such as a plain open, is ignored here.
        if (i == null || (i.action != RISPONDI && i.action != RISPONDI_VOCE)) return
        // A missing id extra reads as -1. When no current call has that id, the intent does
        // nothing.
        val chiamata = Telefono.chiamate.find { it.id == i.getIntExtra(Azioni.ID, -1) } ?: return
        // RISPONDI answers in video only for a video call; RISPONDI_VOCE always answers by voice.
        // Both then pass through the same permission check as the buttons.
        rispondi(chiamata, video = chiamata.video && i.action == RISPONDI)
    }

    /**
     * Chiede i permessi mancanti (microfono e, se si risponde in video,
     * fotocamera) prima di rispondere.
     */
    fun rispondi(c: ChiamataUi, video: Boolean) {
        // The microphone is always required; the camera only for a video answer.
        val voluti = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }
        val mancanti =
            voluti.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        // Example: microphone granted, camera not, video true gives mancanti = [CAMERA]. The
        // answer is then stored and finished in the permessi callback.
        if (mancanti.isEmpty()) {
            Telefono.rispondi(c, video)
        } else {
            daRispondere = c.id to video
            permessi.launch(mancanti.toTypedArray())
        }
    }

    /**
     * Shows the activity over the keyguard while any call exists, and turns the screen on only
     * while ringing. From API 27 the activity methods are used; older releases add or clear the
     * matching window flags. Either way, each call overwrites the previous choice completely.
     */
    private fun sopraIlBlocco(squilla: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(!Telefono.chiamate.isEmpty())
            setTurnScreenOn(squilla)
        } else {
            @Suppress("DEPRECATION")
            if (!Telefono.chiamate.isEmpty()) {
                window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
            }
            @Suppress("DEPRECATION")
            if (squilla) {
                window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            } else {
                window.clearFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
            }
        }
    }

    override fun onDestroy() {
        // Compared by identity: if a newer instance has already replaced istanza, that instance
        // must stay reachable for chiudi.
        if (istanza?.get() === this) istanza = null
        super.onDestroy()
    }

    /**
     * Registered only between onStart and onStop. Only display changes matter; added or removed
     * displays are ignored.
     */
    private val ascoltaSchermo = object : DisplayManager.DisplayListener {
        override fun onDisplayChanged(displayId: Int) = aggiornaOrientamento()
        override fun onDisplayAdded(displayId: Int) {}
        override fun onDisplayRemoved(displayId: Int) {}
    }

    /** Ultima rotazione vista: evita di ripetere lo stesso aggiornamento. */
    private var ultimaRotazione = -1

    /**
     * La rotazione dello schermo (0, 1, 2, 3), o null se l'attività non ha
     * ancora un display.
     */
    private val rotazione: Int?
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // On API 30 and later this is the activity's own display, which can be null before the
            // window is attached. Older releases read the default display.
            display?.rotation
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.rotation
        }

    /**
     * Legge l'orientamento corrente e lo dà al motore.
     */
    private fun aggiornaOrientamento() {
        // Returns without touching ultimaRotazione when there is no display, so the next sample
        // still compares against the last real value.
        val r = rotazione ?: return
        if (r == ultimaRotazione) return
        ultimaRotazione = r
        // Example: r = 3 logs 270 degrees, while the engine receives the raw value 3.
        Registro.scrivi("chiamata: schermo ruotato (${r * 90} gradi)")
        Telefono.motore?.orientamento(r)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // A second path alongside the display listener. The ultimaRotazione check makes a
        // duplicate notice harmless.
        aggiornaOrientamento()
    }

    // Si seguono i cambi di rotazione solo mentre la schermata è visibile.
    override fun onStart() {
        super.onStart()
        // A null handler makes the listener run on this thread's looper, here the main thread.
        getSystemService(DisplayManager::class.java)
            .registerDisplayListener(ascoltaSchermo, null)
        // The rotation may have changed while the activity was stopped and no listener was
        // registered.
        aggiornaOrientamento()
    }

    override fun onStop() {
        getSystemService(DisplayManager::class.java).unregisterDisplayListener(ascoltaSchermo)
        super.onStop()
    }

    // --- Sensore di prossimità ---------------------------------------------

    private var sensore: PowerManager.WakeLock? = null
    /** Se la chiamata vuole il sensore di prossimità (audio all'orecchio). */
    private var vuoleSensore = false

    override fun onPause() {
        super.onPause()
        // The lock is released on every pause. vuoleSensore is left alone so onResume can take the
        // lock again.
        sensore(false)
    }

    override fun onResume() {
        super.onResume()
        sensore(vuoleSensore)
    }

    private fun sensore(acceso: Boolean) {
        // Acquires only if no lock is held, so repeated true calls keep a single lock.
        if (acceso && sensore == null) {
            val pm = getSystemService(PowerManager::class.java)
            // Non tutti i dispositivi hanno il sensore di prossimità.
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                // The timeout is 4 × 60 × 60 × 1000 = 14,400,000 ms. After that the system drops
                // the lock even if it is never released here.
                sensore = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "DorbeNoPhone:orecchio",
                ).also { it.acquire(4 * 60 * 60 * 1000L) } // mai più di quattro ore
            }
        } else if (!acceso) {
            // RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY keeps the screen off until the sensor no longer
            // detects something close. The isHeld check covers a lock the timeout has already
            // dropped.
            sensore?.let { w ->
                if (w.isHeld) w.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY)
            }
            sensore = null
        }
    }

    @Composable
    private fun Schermata() {
        val chiamata = Telefono.chiamataPrincipale
        // Si ricorda l'ultima chiamata mostrata: quando finisce resta a
        // schermo e, se dopo 1,2 secondi non ci sono più chiamate, la
        // schermata si chiude.
        var fissa by remember { mutableStateOf<ChiamataUi?>(null) }
        // Assigned during composition whenever a call is present, so fissa always holds the latest
        // non-null call.
        chiamata?.let { fissa = it }
        // Keyed on whether a call exists: the timer starts when the call disappears and is
        // cancelled if one returns within 1.2 s. finish runs only if Telefono.chiamate is also
        // empty at that moment.
        LaunchedEffect(chiamata == null) {
            if (chiamata == null) {
                delay(1200)
                if (Telefono.chiamate.isEmpty()) finish()
            }
        }
        val mostrata = chiamata ?: fissa
        // Reached only before any call has been shown: a plain background and nothing else.
        if (mostrata == null) {
            Box(Modifier.fillMaxSize().background(C.notte))
            return
        }

        // Uses the live call, not fissa, so an ended call never brings back the ringing layout.
        val squillo = chiamata?.inEntrata == true && chiamata.fase == FaseChiamata.Squilla
        // Audio all'orecchio: niente video, uscita sull'auricolare.
        val orecchio = chiamata != null && !squillo && !chiamata.video &&
            Telefono.audio.uscita == UscitaAudio.Auricolare

        // vuoleSensore is written first so that a pause and resume after this effect restore the
        // same choice.
        LaunchedEffect(orecchio) {
            vuoleSensore = orecchio
            sensore(orecchio)
        }

        // The keys re-run the effect when ringing stops or the last call goes. sopraIlBlocco reads
        // Telefono.chiamate itself for the lock-screen part.
        LaunchedEffect(squillo, chiamata == null) {
            sopraIlBlocco(squillo)
        }

        // In videochiamata in corso lo schermo resta acceso.
        val video = chiamata != null && chiamata.video && chiamata.fase == FaseChiamata.InCorso
        // The flag is also cleared when the call ends, since chiamata becomes null and video turns
        // false.
        LaunchedEffect(video) {
            if (video) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // After the call ends, chiamata is null and fissa is passed with finita true. The ended
        // call stays visible, without commands, until finish.
        if (squillo) Squillo(chiamata) else InChiamata(mostrata, chiamata == null)
    }

    /**
     * RISPONDI and RISPONDI_VOCE are the only actions gestisci reacts to. The call id comes in the
     * Azioni.ID extra.
     */
    companion object {
        /** Azione dell'intent: rispondere alla chiamata, in video se è una videochiamata. */
        const val RISPONDI = "it.dorbeno.phone.RISPONDI"

        /** Azione dell'intent: rispondere solo a voce. */
        const val RISPONDI_VOCE = "it.dorbeno.phone.RISPONDI_VOCE"

        /**
         * Written in onCreate and cleared in onDestroy, but only by the same instance.
         */
        private var istanza: WeakReference<ChiamataActivity>? = null

        /** Chiude la schermata aperta, togliendo lo schermo sempre acceso e il sensore. */
        fun chiudi() {
            // Does nothing when no screen is open or it has already been collected. The flag and
            // the sensor are cleared right away instead of waiting for the window to go.
            istanza?.get()?.let { a ->
                a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                a.sensore(false)
                a.finish()
            }
        }
    }
}

/**
 * Default when no provider is set: answering does nothing. video keeps the body AzioniChiamata
 * itself gives it, because only rispondi is overridden here.
 */
val LocalAzioniChiamata: ProvidableCompositionLocal<AzioniChiamata> = staticCompositionLocalOf {
    object : AzioniChiamata {
        override fun rispondi(c: ChiamataUi, video: Boolean) {}
    }
}

/**
 * Ringing layout. For a video call, the wide button answers in video, with reject and voice-only
 * below it. For a voice call, one row holds reject, a small video-answer tile and answer. Reject
 * calls Telefono directly; every answer goes through LocalAzioniChiamata.
 */
@Composable
fun Squillo(c: ChiamataUi) {
    val azioni = LocalAzioniChiamata.current
    val pulsanti: @Composable () -> Unit = {
        if (c.video) {
            Pulsante("Rispondi in video", Modifier.fillMaxWidth().height(56.dp), C.verde, icona = Icone.video) { azioni.rispondi(c, true) }
            Spacer(Modifier.height(12.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Pulsante("Rifiuta", Modifier.weight(1f).height(56.dp), C.rossoTenue, C.rossoTesto) { Telefono.rifiuta(c) }
                Pulsante("Solo voce", Modifier.weight(1f).height(56.dp), C.bluTenue, C.blu, icona = Icone.telefono) { azioni.rispondi(c, false) }
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Pulsante("Rifiuta", Modifier.weight(1f).height(56.dp), C.rossoTenue, C.rossoTesto) { Telefono.rifiuta(c) }
                Box(Modifier.size(56.dp).clip(RoundedCornerShape(14.dp)).background(C.bluTenue).clickable { azioni.rispondi(c, true) }, Alignment.Center) {
                    Icon(Icone.video, "Rispondi in video", Modifier.size(24.dp), tint = C.blu)
                }
                Pulsante("Rispondi", Modifier.weight(1f).height(56.dp), C.verde, icona = Icone.telefonoPieno) { azioni.rispondi(c, false) }
            }
        }
    }
    val chi: @Composable () -> Unit = {
        Onda(iniziali(c.titolo))
        Text(c.titolo.ifEmpty { "Sconosciuto" }, Modifier.padding(top = 28.dp), style = testo(28, FontWeight.ExtraBold, Color.White, -0.3f), textAlign = TextAlign.Center, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(
            listOfNotNull(c.numero.takeIf { it.isNotEmpty() && it != c.titolo }, "videochiamata".takeIf { c.video }).joinToString(" · "),
            Modifier.padding(top = 6.dp), style = testo(15, colore = C.railTenue),
        )
    }
    BoxWithConstraints(Modifier.fillMaxSize().background(C.notte)) {
        // Landscape when the space is wider than tall: the caller is on the left and the buttons
        // sit in a fixed 340 dp column on the right.
        if (maxWidth > maxHeight) {
            Row(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Chiamata in arrivo · ${c.nomeAccount}", Modifier.padding(bottom = 16.dp), style = testo(13, FontWeight.SemiBold, C.biancoTenue))
                    chi()
                }
                Spacer(Modifier.width(24.dp))
                Column(Modifier.width(340.dp)) {
                    pulsanti()
                }
            }
        } else {
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Chiamata in arrivo · ${c.nomeAccount}", Modifier.padding(top = 24.dp), style = testo(13, FontWeight.SemiBold, C.biancoTenue))
                // The weights 1 and 1.3 split the free height, placing the caller block a little
                // above the middle.
                Spacer(Modifier.weight(1f))
                chi()
                Spacer(Modifier.weight(1.3f))
                pulsanti()
                Spacer(Modifier.height(16.dp))
            }
        }
    }
}

/**
 * Three rings share one transition. Each grows from 1 to 1.5 times the 80 dp circle over 1400 ms
 * while fading from 0.55 alpha to 0. They start 0, 300 and 600 ms apart, so the rings pulse
 * outward in turn.
 */
@Composable
private fun Onda(s: String) {
    val t = rememberInfiniteTransition(label = "onda")
    Box(Modifier.size(120.dp), Alignment.Center) {
        for (x in 0..2) {
            val d = t.animateFloat(1f, 1.5f, infiniteRepeatable(tween(1400), RepeatMode.Restart, StartOffset(x * 300)), label = "d$x")
            val al = t.animateFloat(0.55f, 0f, infiniteRepeatable(tween(1400), RepeatMode.Restart, StartOffset(x * 300)), label = "a$x")
            Box(Modifier.size(80.dp).scale(d.value).border(1.5.dp, C.verde.copy(al.value), CircleShape))
        }
        Box(Modifier.size(80.dp).clip(CircleShape).background(C.verdeTenue), Alignment.Center) {
            Avatar(s, Modifier.size(68.dp), C.verde)
        }
    }
}

// Numbers keep their last two digits; names give up to two upper-case initials.
fun iniziali(nome: String): String {
    // Splits on single spaces and keeps only pieces that start with a letter or digit, so empty
    // pieces from extra spaces and pieces like "+39" drop out.
    val p = nome.trim().split(' ').filter { it.firstOrNull()?.isLetterOrDigit() == true }
    return when {
        // An empty or symbol-only name gives "?".
        p.isEmpty() -> "?"
        // Only the first kept piece decides: "+39 3331234567" gives "67".
        p[0][0].isDigit() -> p[0].takeLast(2)
        // A lone "ufficio" gives "UF"; "sala riunioni" falls to the next branch and gives "SR".
        p.size == 1 -> p[0].take(2).uppercase()
        else -> (p[0].take(1) + p[1].take(1)).uppercase()
    }
}

// ───────────────────────── UI ─────────────────────────

@Composable
private fun Testata(
    ui: ChiamataUi,
    terminata: Boolean,
    adesso: Long,
    flussoProprio: Int,
    orizzontale: Boolean,
) {
    // Read once per composition; InChiamata recomposes every second, so the value stays current.
    val motore = Telefono.motore
    Row(verticalAlignment = Alignment.Top) {
        // Video calls get a translucent rounded card over the remote video; voice calls get bare
        // padding.
        Column(
            Modifier
                .weight(1f)
                .then(
                    if (ui.video) Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(C.notteVideo.copy(alpha = 0.72f))
                        .padding(12.dp)
                    else Modifier.padding(start = 4.dp, top = 8.dp),
                )
        ) {
            Text(
                ui.titolo.ifEmpty { "Sconosciuto" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = testo(22, FontWeight.ExtraBold, Color.White),
            )
            // Order matters: ended wins over on hold, and on hold wins over the running timer.
            val stato = when {
                terminata -> "Chiamata terminata"
                ui.fase == FaseChiamata.InAttesa -> "In attesa"
                // Example: adesso 125,400 and risposta 60,000 give 65 seconds for durataTimer.
                // coerceAtLeast(0) keeps a risposta later than the last sampled adesso from
                // showing a negative time.
                ui.risposta != null -> durataTimer(((adesso - ui.risposta!!) / 1000).toInt().coerceAtLeast(0))
                else -> "Sto chiamando…"
            }
            // The number is shown only when it differs from the title, followed by the state,
            // joined with a middle dot.
            val sotto = listOfNotNull(
                ui.numero.takeIf { it.isNotEmpty() && it != ui.titolo },
                stato,
            ).joinToString(" · ")
            Text(sotto, style = testo(13.5f, FontWeight.SemiBold, C.biancoTenue),
                modifier = Modifier.padding(top = 3.dp))
            // The codec line stays hidden until a codec is known, and hides again once the call
            // ends.
            if (ui.codec.isNotEmpty() && !terminata) {
                Text(
                    "${ui.codec} · ${ui.nomeAccount}",
                    style = testo(12, colore = C.railTenue),
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        // Miniatura locale in video: tappa per cambiare fotocamera.
        if (ui.video && ui.fotocamera && !terminata) {
            Spacer(Modifier.width(10.dp))
            // Width and height swap with orizzontale. With no engine, tapping does nothing.
            Box(
                Modifier
                    .width(if (orizzontale) 128.dp else 96.dp)
                    .height(if (orizzontale) 96.dp else 128.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF1B4268))
                    .border(2.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                    .clickable { motore?.cambiaFotocamera() },
                contentAlignment = Alignment.TopStart,
            ) {
                RiquadroVideo(
                    flusso = flussoProprio,
                    modifier = Modifier.fillMaxSize(),
                    specchia = motore?.fotocameraDavantiAttiva ?: true,
                    riempi = true,
                )
                Icon(
                    Icone.ruota,
                    "Cambia fotocamera",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(18.dp),
                    tint = Color.White,
                )
            }
        }
    }
}

/** Cerchio con le iniziali al posto del video; se il video è atteso ma
 *  non ancora visibile, sotto compare un avviso. */
@Composable
private fun Segnaposto(ui: ChiamataUi, finita: Boolean, modifier: Modifier) {
    // Centered in whatever space it is given. InChiamata passes weight(1f), so it fills the free
    // height.
    Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(if (finita) C.grigio else C.blu),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                iniziali(ui.titolo),
                style = testo(36, FontWeight.ExtraBold, Color.White),
            )
        }
        // The notice shows only while video is expected and the call goes on; once the call has
        // ended it disappears and the circle turns grey instead of blue.
        if (ui.video && !finita) {
            Text(
                "Il video sta arrivando…",
                Modifier.padding(top = 14.dp),
                style = testo(13, colore = C.railTenue),
            )
        }
    }
}

/**
 * Il pannello delle altre chiamate in corso (rispondi/riprendi) e, se la chiamata collegata
 * esiste ancora, il pulsante per completare il trasferimento.
 */
@Composable
private fun AltreChiamate(ui: ChiamataUi) {
    val azioni = LocalAzioniChiamata.current
    // Every call except the one shown, read from Telefono.chiamate at composition.
    val altre = Telefono.chiamate.filter { it.id != ui.id }
    // Nothing is drawn when there are no other calls and no linked call (collegata below 0).
    if (altre.isEmpty() && ui.collegata < 0) return
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (altra in altre) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A call is labelled as ringing only if it is incoming; every other state reads
                // "in linea".
                val etichetta = altra.titolo + " · " + when {
                    altra.fase == FaseChiamata.InAttesa -> "in attesa"
                    altra.fase == FaseChiamata.Squilla && altra.inEntrata -> "squilla"
                    else -> "in linea"
                }
                Text(etichetta, modifier = Modifier.weight(1f),
                    style = testo(13, FontWeight.SemiBold, Color.White),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (altra.fase == FaseChiamata.InAttesa)
                    Text("Riprendi",
                        modifier = Modifier.clickable {
                            // Telefono.attesa both holds and resumes, as the Attesa command shows.
                            // So the shown call is held first, unless it already is, and then the
                            // other call is resumed.
                            if (ui.fase != FaseChiamata.InAttesa) Telefono.attesa(ui)
                            Telefono.attesa(altra)
                        }.padding(6.dp),
                        style = testo(13, FontWeight.Bold, C.verdeChiaro),
                    )
                if (altra.fase == FaseChiamata.Squilla && altra.inEntrata)
                    Text("Rispondi",
                        modifier = Modifier.clickable {
                            // Same hold-first step, then the answer goes through the permission
                            // flow, always by voice.
                            if (ui.fase != FaseChiamata.InAttesa) Telefono.attesa(ui)
                            azioni.rispondi(altra, false)
                        }.padding(6.dp),
                        style = testo(13, FontWeight.Bold, C.verdeChiaro),
                    )
            }
        }
        // trasferimento: la chiamata collegata è ancora presente, si può completare
        if (ui.collegata >= 0 && Telefono.chiamate.any { it.id == ui.collegata }) {
            Pulsante("Completa trasferimento", modifier = Modifier.fillMaxWidth(), colore = C.verde, icona = Icone.trasferisci,
                onClick = { Telefono.completaTrasferimento(ui) })
        }
    }
}

// --- Singolo comando: icona con etichetta, evidenziato in bianco quando attivo ---

@Composable
private fun Comando(
    icona: ImageVector,
    label: String,
    evidenza: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // An active command gets a solid white background and dark content; an inactive one gets a
    // faint background and white content.
    val sfondo = if (evidenza) Color.White else Color.White.copy(alpha = 0.08f)
    val contenuto = if (evidenza) C.notte else Color.White

    Column(
        modifier = modifier
            .height(66.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(sfondo)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            icona, contentDescription = label, tint = contenuto,
            modifier = Modifier.size(22.dp),
        )
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            maxLines = 1,
            style = testo(
                11.5f,
                if (evidenza) FontWeight.Bold else FontWeight.SemiBold,
                contenuto,
            ),
        )
    }
}

// --- Pannello tastiera numerica (DTMF) ---

@Composable
private fun PannelloTastiera(ui: ChiamataUi, close: () -> Unit) {
    // The digits live only in this panel's remembered state, which is dropped when the panel
    // closes, so reopening it starts empty.
    var cifre by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(C.notteVideo.copy(alpha = 0.90f))
            .padding(14.dp),
    ) {
        // Intestazione: cifre digitate + chiudi
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Shows "Toni" in grey until the first key is pressed.
            Text(
                cifre.ifEmpty { "Toni" },
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = testo(
                    24f,
                    FontWeight.Bold,
                    if (cifre.isEmpty()) C.railTenue else Color.White,
                    1f,
                ),
            )
            Text(
                "Chiudi",
                modifier = Modifier.clickable(onClick = close).padding(8.dp),
                style = testo(13.5f, FontWeight.Bold, C.biancoTenue),
            )
        }

        Spacer(Modifier.height(10.dp))

        // Ogni tasto aggiorna le ultime 20 cifre mostrate e invia il tono DTMF
        Tastiera(evidenziato = true, premi = { t ->
            cifre = (cifre + t).takeLast(20)
            Telefono.dtmf(ui, t)
        })
    }
}

// Pannello di trasferimento: colleghi dello stesso account (liberi prima, poi per nome),
// un campo per un numero libero e le due azioni di trasferimento.
@Composable
private fun PannelloTrasferisci(ui: ChiamataUi, orizzontale: Boolean, onChiudi: () -> Unit) {
    // The typed number is also dropped when the panel closes, like the keypad digits.
    var numeroLibero by remember { mutableStateOf("") }
    // Only colleagues on the call's own account. They are sorted free first, then by name: busy A,
    // free C and free B become B, C, A.
    val colleghi = Telefono.colleghi
        .filter { it.idAccount == ui.idAccount }
        .sortedWith(compareBy({ if (it.stato == StatoBlf.Libero) 0 else 1 }, { it.nome }))

    // The panel is shorter in landscape.
    Column(Modifier.fillMaxWidth().height(if (orizzontale) 300.dp else 440.dp).clip(RoundedCornerShape(22.dp)).background(C.notteVideo.copy(alpha = 0.94f))
        .padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Riga 1: intestazione a sinistra (peso), "Chiudi" a destra.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("TRASFERISCI A UN COLLEGA", style = testo(12, FontWeight.Bold, C.railTenue, 0.7f))
                Text("Tocca: trasferimento diretto · Tieni premuto: prima parli tu", modifier = Modifier.padding(top = 2.dp), style = testo(12, colore = C.railTenue))
            }
            Text("Chiudi", modifier = Modifier.clickable { onChiudi() }.padding(8.dp), style = testo(13.5f, FontWeight.Bold, C.biancoTenue))
        }

        // Riga 2: digitazione di un numero libero + azioni.
        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f)).padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder is drawn under the field while the field is empty; both sit in
                // the same Box.
                if (numeroLibero.isEmpty()) Text("Altro numero", style = testo(14, colore = C.railTenue))

                // Filtering runs on every change: pasting "+39 02-123" leaves "+3902123".
                BasicTextField(
                    value = numeroLibero,
                    // Solo cifre e i simboli di composizione * # +
                    onValueChange = { t -> numeroLibero = t.filter { it.isDigit() || it in "*#+" } },
                    modifier = Modifier.fillMaxWidth(), enabled = true, readOnly = false,
                    textStyle = testo(15, FontWeight.SemiBold, Color.White),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true, cursorBrush = SolidColor(Color.White),
                )
            }

            Spacer(Modifier.width(8.dp))

            // Subito transfers directly and Parlo io starts a consult. Both do nothing while the
            // field is blank, and otherwise close the panel after the request.
            Text("Subito", modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(C.blu)
                .clickable { ui.trasferisciSeValido(numeroLibero, onChiudi) }.padding(horizontal = 12.dp, vertical = 12.dp), style = testo(13, FontWeight.Bold, Color.White))

            Spacer(Modifier.width(6.dp))

            Text("Parlo io", modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White)
                .clickable { ui.consultaSeValido(numeroLibero, onChiudi) }.padding(horizontal = 12.dp, vertical = 12.dp), style = testo(13, FontWeight.Bold, C.notte))
        }

        // La lista dei colleghi sta sotto e scorre.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // interno is the item key, and LazyColumn keys must be unique, so every colleague in
            // the list needs a distinct interno.
            items(colleghi, key = { it.interno }) { collega -> ColleghiRiga(collega, ui, onChiudi) }
        }
    }
}

/** Riga colleghe */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ColleghiRiga(collega: CollegaUi, ui: ChiamataUi, onChiudi: () -> Unit) {
    val c = aspetto(collega.stato).chiaro
    // Tap and long press are both disabled unless the colleague is free, so busy rows cannot be
    // chosen.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.06f))
            .combinedClickable(
                enabled = collega.stato == StatoBlf.Libero,
                onClick = { ui.trasferisciSeValido(collega.interno, onChiudi) },
                onLongClick = { ui.consultaSeValido(collega.interno, onChiudi) },
            ).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(collega.nome, style = testo(14.5f, FontWeight.SemiBold, Color.White), maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(collega.interno, style = testo(12, colore = C.railTenue))
                Spacer(Modifier.width(8.dp))
                Text("·  ${aspetto(collega.stato).etichetta}", style = testo(12, colore = C.railTenue))
            }
        }
    }
}

@Composable
fun InChiamata(c: ChiamataUi, finita: Boolean) {
    // "" shows the commands; "tastiera" and "trasferisci" open the panels. The MutableState itself
    // is passed down so InChiamataContent can switch panels.
    val pannello = remember { mutableStateOf("") }
    var adesso by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // aggiorna l'orologio della durata ogni secondo
    LaunchedEffect(Unit) {
        // Runs until the effect leaves composition; delay is cancelled with it and ends the loop.
        while (true) {
            delay(1000)
            adesso = SystemClock.elapsedRealtime()
        }
    }
    val motore = Telefono.motore
    // Stream 0 is passed when the call is over or there is no engine. false asks for the remote
    // stream, true for the local one.
    val flussoRemoto = if (finita || motore == null) 0 else motore.flussoVideo(c.id, false)
    val flussoProprio = if (finita || motore == null) 0 else motore.flussoVideo(c.id, true)
    // stato segnalato da RiquadroVideo; finche' e' falso resta il segnaposto sopra il video
    var videoVisibile by remember { mutableStateOf(false) }
    // lettura che fa ricomporre la schermata a ogni scatto dell'orologio
    adesso
    // Landscape is decided by the layout constraints, not by the rotation the activity tracks.
    BoxWithConstraints(Modifier.fillMaxSize().background(if (c.video) C.videoSfondo else C.notte)) {
        val landscape = maxWidth > maxHeight
        // video remoto a tutto schermo
        if (c.video) {
            // The callback reports whether frames are visible; until it reports true, the
            // placeholder stays on top.
            RiquadroVideo(flussoRemoto, Modifier.fillMaxSize()) { videoVisibile = it }
        }
        // Voice calls always show the placeholder; video calls show it only until the remote video
        // is visible.
        val mostraSegnaposto = !(c.video && videoVisibile)
        // One lambda serves both layouts, so both show the same panel from the shared pannello.
        val passaComandi: @Composable () -> Unit = { InChiamataContent(finita, c, landscape, pannello) }
        if (landscape) {
            // telefono in orizzontale: testata + segnaposto a sinistra, comandi a destra
            Row(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(12.dp)) {
                Column(Modifier.weight(1f).fillMaxHeight()) {
                    Testata(c, finita, adesso, flussoProprio, true)
                    AltreChiamate(c)
                    if (mostraSegnaposto) {
                        Segnaposto(c, finita, Modifier.weight(1f).fillMaxWidth())
                    }
                }
                Spacer(Modifier.width(12.dp))
                // A fixed 300 dp scrollable column, so taller panels can still be reached in
                // landscape. Bottom arrangement keeps short content at the foot.
                Column(Modifier.width(300.dp).fillMaxHeight().verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.Bottom) { passaComandi() }
            }
        } else {
            // verticale: flusso unico dall'alto col segnaposto che si espande, comandi in basso
            Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().padding(16.dp)) {
                Testata(c, finita, adesso, flussoProprio, false)
                AltreChiamate(c)
                if (mostraSegnaposto) {
                    Segnaposto(c, finita, Modifier.weight(1f).fillMaxWidth())
                } else {
                    // Keeps the commands at the bottom when the video is visible and no
                    // placeholder takes the space.
                    Spacer(Modifier.weight(1f))
                }
                passaComandi()
            }
        }
    }
}

// ---------------------------------------------------------------------------
// Comandi.
// ---------------------------------------------------------------------------

/** I comandi della chiamata, in una lastra di vetro unica. */
@Composable
private fun Comandi(ui: ChiamataUi, apriPannello: (String) -> Unit) {
    val azioni = LocalAzioniChiamata.current
    var menuAudio by remember { mutableStateOf(false) }
    // Read at composition; the icon, label and highlight below all follow it.
    val uscita = Telefono.audio.uscita

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(C.notteVideo.copy(alpha = 0.85f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Prima fila: muto, uscita audio e video.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Comando(
                if (ui.muto) Icone.microfonoSpento else Icone.microfono,
                "Muto", ui.muto, Modifier.weight(1f),
            ) { Telefono.muto(ui) }

            // L'uscita audio: l'icona riflette l'uscita scelta, e toccandola
            // scegli dove suona (altoparlante, auricolare, cuffia Bluetooth).
            //
            // Il punto d'aggancio è il Box: il menù a tendina della Material 3
            // si apre sotto un'ancora comune, e senza un Box attorno si
            // staccherebbe dal pulsante.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                Comando(
                    when (uscita) {
                        UscitaAudio.Bluetooth -> Icone.bluetooth
                        UscitaAudio.Cuffia -> Icone.cuffia
                        UscitaAudio.Altoparlante -> Icone.altoparlante
                        else -> Icone.auricolare
                    },
                    uscita.nome,
                    uscita == UscitaAudio.Altoparlante,
                    Modifier.fillMaxWidth(),
                ) {
                    // Due uscite soltanto: nessun menù, si passa dall'una all'altra.
                    // Altrimenti si apre il menù.
                    val uscite = Telefono.audio.uscite()
                    // With at most two outputs, a tap toggles: from Altoparlante to
                    // uscite.first(), from anything else to Altoparlante. Example: with
                    // [Auricolare, Altoparlante] while on Auricolare, it switches to Altoparlante.
                    if (uscite.size <= 2) {
                        val altra = if (uscita == UscitaAudio.Altoparlante)
                            uscite.first() else UscitaAudio.Altoparlante
                        Telefono.audio.scegli(altra)
                    } else menuAudio = true
                }

                // The items come from a fresh call to Telefono.audio.uscite() when the menu
                // composes.
                DropdownMenu(expanded = menuAudio, onDismissRequest = { menuAudio = false }) {
                    Telefono.audio.uscite().forEach { scelta ->
                        DropdownMenuItem(
                            text = { Text(scelta.nome) },
                            onClick = { Telefono.audio.scegli(scelta); menuAudio = false },
                        )
                    }
                }
            }

            // Il video lo gestisce l'azione fornita da LocalAzioniChiamata.
            Comando(
                Icone.video,
                "Video", ui.fotocamera, Modifier.weight(1f),
            ) { azioni.video(ui) }
        }

        // Seconda fila: attesa, tastiera e trasferimento.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            val inAttesa = ui.fase == FaseChiamata.InAttesa
            // The same command holds and resumes; its label and highlight follow the current
            // phase.
            Comando(
                Icone.attesa,
                if (inAttesa) "Riprendi" else "Attesa",
                inAttesa, Modifier.weight(1f),
            ) { Telefono.attesa(ui) }
            // The keys "tastiera" and "trasferisci" are all apriPannello gets to tell these two
            // buttons apart.
            Comando(Icone.tastierino, "Tastiera", false, Modifier.weight(1f)) { apriPannello("tastiera") }
            Comando(Icone.trasferisci, "Trasferisci", false, Modifier.weight(1f)) { apriPannello("trasferisci") }
        }

        // Il tasto di sgancio, largo e rosso.
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(C.rossoChiudi)
                .clickable { Telefono.riaggancia(ui) },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description; the "Chiudi" text beside it labels the button.
            Icon(Icone.riaggancia, null, Modifier.size(26.dp), tint = Color.White)
            Spacer(Modifier.width(10.dp))
            Text("Chiudi", style = testo(15, FontWeight.Bold, Color.White))
        }
    }
}

// Transfer and consult actions of the transfer panel: ignored while the number is blank.
private fun ChiamataUi.trasferisciSeValido(destinazione: String, onDone: () -> Unit) {
    // isNotBlank also rejects input made only of spaces. The panel closes only after a request was
    // actually made.
    if (destinazione.isNotBlank()) {
        Telefono.trasferisci(this, destinazione)
        onDone()
    }
}
private fun ChiamataUi.consultaSeValido(destinazione: String, onDone: () -> Unit) {
    if (destinazione.isNotBlank()) {
        // Same rule as trasferisciSeValido, applied to a consult.
        Telefono.consulta(this, destinazione)
        onDone()
    }
}

/**
 * Row with a status dot, name, extension and arrow. Unlike ColleghiRiga it stays clickable
 * whatever the status, and the caller decides what tap and long press do.
 */
@Composable
private fun RigaTrasferimento(ui: CollegaUi, onClick: () -> Unit, onLongClick: () -> Unit) {
    val blf = aspetto(ui.stato)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(blf.chiaro)
        )
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(ui.nome, maxLines = 1, overflow = TextOverflow.Ellipsis, style = testo(14, FontWeight.Bold, Color.White))
            Text("${ui.interno} · ${blf.etichetta}", style = testo(12, colore = C.railTenue))
        }
        Icon(Icone.destra, null, Modifier.size(16.dp), tint = C.railTenue)
    }
}

/** Layout "in chiamata": comandi, oppure tastiera o trasferimento quando il pannello è aperto. */
@Composable
private fun InChiamataContent(
    finita: Boolean,
    c: ChiamataUi,
    orizzontale: Boolean,
    pannello: MutableState<String>
) {
    // Once the call has ended, no commands or panels are shown. Any other pannello value,
    // including "", falls back to the commands.
    if (!finita) {
        when (pannello.value) {
            "tastiera" -> PannelloTastiera(c) { pannello.value = "" }
            "trasferisci" -> PannelloTrasferisci(c, orizzontale) { pannello.value = "" }
            else -> Comandi(c) { pannello.value = it }
        }
    }
}

/** Riga i-esima: trasferimento diretto o consulto verso l'interno del collega, poi chiude il pannello. */
@Composable
private fun TrasferimentoContenuto(
    scope: LazyItemScope,
    i: Int,
    items: List<CollegaUi>,
    c: ChiamataUi,
    chiudi: () -> Unit
) {
    // i must be a valid index of items. A tap transfers to the colleague's extension and a long
    // press starts a consult; either one then calls chiudi.
    val u = items[i]
    RigaTrasferimento(
        u,
        {
            Telefono.trasferisci(c, u.interno)
            chiudi()
        },
        {
            Telefono.consulta(c, u.interno)
            chiudi()
        }
    )
}

/** Chiave della riga i-esima, ricavata dal suo elemento. */
private class TrasferimentoChiave(
    private val key: (Any) -> Any,
    private val items: List<CollegaUi>
) : (Int) -> Any? {
    /**
     * Maps index i to key(items[i]); an index out of range throws.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}

/** Restituisce sempre null, per qualunque elemento. */
private object TrasferimentoChiaveNulla : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }

/** Tipo di contenuto della riga i-esima, ricavato dal suo elemento. */
private class TrasferimentoTipoContenuto(
    private val contentType: (Any) -> Any?,
    private val items: List<CollegaUi>
) : (Int) -> Any? {
    /**
     * Same index-to-item mapping as TrasferimentoChiave, here for content types.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}

/** Implementazione di AzioniChiamata: delega al singleton [Telefono]. */
private class TelefonoAzioni : AzioniChiamata {
    /**
     * Calls Telefono directly, with no permission request, unlike the actions built in
     * ChiamataActivity.onCreate; video likewise skips the camera check.
     */
    override fun rispondi(c: ChiamataUi, video: Boolean) = Telefono.rispondi(c, video)

    override fun video(c: ChiamataUi) = Telefono.video(c)
}

/** Nome di un'uscita audio. */
@Composable
private fun NomeUscitaAudio(u: UscitaAudio) =
    Text(
        u.nome,
        style = testo(14, FontWeight.SemiBold)
    )

/**
 * Tiene aggiornato l'orologio di riferimento (SystemClock.elapsedRealtime) con un tick ogni
 * secondo, finché la coroutine non viene cancellata.
 */
private suspend fun aggiornaAdesso(adesso: MutableState<Long>) {
    // Loops until cancelled: delay throws on cancellation, which ends the loop. Same one-second
    // tick as the clock inside InChiamata, but it writes into the MutableState passed in.
    while (true) {
        delay(1_000L)
        adesso.value = SystemClock.elapsedRealtime()
    }
}
