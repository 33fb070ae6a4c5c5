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
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.core.view.WindowCompat
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.servizi.Registro
import it.dorbeno.phone.servizio.UscitaAudio
import kotlinx.coroutines.delay
import java.lang.ref.WeakReference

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
     * Resumes an answer put on hold for permissions. The result map is ignored: only the camera is
     * checked again. Nothing happens if no answer is pending or the call has ended meanwhile.
     */
    private val permessi =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            val da = daRispondere
            if (da != null) {
                val chiamata = Telefono.chiamate.find { it.id == da.first }
                val (_, voleVideo) = da
                if (chiamata != null) {
                    // Video only if it was asked for and the camera is now granted; otherwise the
                    // call is answered voice only.
                    val video = voleVideo &&
                        checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
                    if (voleVideo && !video) {
                        Telefono.avvisi.tryEmit("Senza il permesso della fotocamera rispondo solo voce.")
                    }
                    Telefono.rispondi(chiamata, video)
                }
            }
            // Always cleared, so an old pending answer can't be taken up by a later permission
            // result.
            daRispondere = null
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tutto lo schermo, anche sotto la barra di stato.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.statusBarColor = C.notte.toArgb()
        Telefono.avvia(this)
        // Weak, so the companion never keeps a finished activity alive; chiudi reaches whichever
        // instance is current.
        istanza = WeakReference(this)
        Registro.scrivi(
            "chiamata: schermata aperta (${intent?.action ?: "dalla notifica"}, " +
                "bloccato ${getSystemService(KeyguardManager::class.java).isKeyguardLocked})",
        )

        // The screen is turned on only while an incoming call is ringing.
        val squilla = Telefono.chiamate.any { it.inEntrata && it.fase == FaseChiamata.Squilla }
        sopraIlBlocco(squilla)
        aggiornaOrientamento()

        // Le azioni di risposta arrivate con l'intent.
        gestisci(intent)

        val azioni = object : AzioniChiamata {
            override fun rispondi(c: ChiamataUi, video: Boolean) =
                this@ChiamataActivity.rispondi(c, video)

            override fun video(c: ChiamataUi) {
                // Senza fotocamera attiva e senza permesso, prima si chiede il permesso.
                if (!c.fotocamera &&
                    checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED
                ) {
                    // No pending answer is recorded here, so the permission result alone does not
                    // answer or start video.
                    permessi.launch(arrayOf(Manifest.permission.CAMERA))
                } else {
                    Telefono.video(c)
                }
            }
        }

        setContent {
            TemaDorbeNo {
                CompositionLocalProvider(LocalAzioniChiamata provides azioni) { Schermata() }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        gestisci(intent)
    }

    private fun gestisci(i: Intent?) {
        // Only the two answer actions are handled; any other intent just opens the screen.
        if (i == null || (i.action != RISPONDI && i.action != RISPONDI_VOCE)) return
        // A missing extra reads as -1. If no call matches, the intent is ignored.
        val chiamata = Telefono.chiamate.find { it.id == i.getIntExtra("id", -1) } ?: return
        // RISPONDI_VOCE always answers voice only; RISPONDI uses video only when the call is a
        // video call.
        rispondi(chiamata, video = chiamata.video && i.action == RISPONDI)
    }

    /**
     * Chiede i permessi mancanti (microfono e, se si risponde in video,
     * fotocamera) prima di rispondere.
     */
    fun rispondi(c: ChiamataUi, video: Boolean) {
        val voluti = buildList {
            add(Manifest.permission.RECORD_AUDIO)
            if (video) add(Manifest.permission.CAMERA)
        }
        val mancanti =
            voluti.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (mancanti.isEmpty()) {
            Telefono.rispondi(c, video)
        } else {
            // The id is kept, not the object, so the callback finds the call again and skips it if
            // it has ended.
            daRispondere = c.id to video
            permessi.launch(mancanti.toTypedArray())
        }
    }

    private fun sopraIlBlocco(squilla: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            // Shown over the lock screen while any call exists, not only while ringing.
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
        // A newer instance may already have replaced this one before this onDestroy runs; only
        // clear the reference if it still points here.
        if (istanza?.get() === this) istanza = null
        super.onDestroy()
    }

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
            display?.rotation
        } else {
            @Suppress("DEPRECATION")
            windowManager.defaultDisplay.rotation
        }

    /**
     * Legge l'orientamento corrente e lo dà al motore.
     */
    private fun aggiornaOrientamento() {
        val r = rotazione ?: return
        // Display listener, configuration change and onStart can all report the same rotation;
        // only changes go to the engine.
        if (r == ultimaRotazione) return
        ultimaRotazione = r
        // Rotation 1 logs 90 degrees, 3 logs 270.
        Registro.scrivi("chiamata: schermo ruotato (${r * 90} gradi)")
        Telefono.motore?.orientamento(r)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        aggiornaOrientamento()
    }

    // Si seguono i cambi di rotazione solo mentre la schermata è visibile.
    override fun onStart() {
        super.onStart()
        // A null handler delivers the callbacks on the calling thread's looper, here the main
        // thread.
        getSystemService(DisplayManager::class.java)
            .registerDisplayListener(ascoltaSchermo, null)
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
        // Released when paused; onResume takes it again from vuoleSensore.
        sensore(false)
    }

    override fun onResume() {
        super.onResume()
        sensore(vuoleSensore)
    }

    private fun sensore(acceso: Boolean) {
        // Taken only once; a second call while held does nothing.
        if (acceso && sensore == null) {
            val pm = getSystemService(PowerManager::class.java)
            // Non tutti i dispositivi hanno il sensore di prossimità.
            if (pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                sensore = pm.newWakeLock(
                    PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                    "DorbeNoPhone:orecchio",
                ).also { it.acquire(4 * 60 * 60 * 1000L) } // mai più di quattro ore
            }
        } else if (!acceso) {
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
        chiamata?.let { fissa = it }
        // Keyed on "no call", so the timer starts when the last call disappears and is cancelled
        // if one comes back.
        LaunchedEffect(chiamata == null) {
            if (chiamata == null) {
                delay(1200)
                // Checked again after the delay: a new call may have arrived in the meantime.
                if (Telefono.chiamate.isEmpty()) finish()
            }
        }
        val mostrata = chiamata ?: fissa
        if (mostrata == null) {
            Box(Modifier.fillMaxSize().background(C.notte))
            return
        }

        val squillo = chiamata?.inEntrata == true && chiamata.fase == FaseChiamata.Squilla
        // Audio all'orecchio: niente video, uscita sull'auricolare.
        val orecchio = chiamata != null && !squillo && !chiamata.video &&
            Telefono.audio.uscita == UscitaAudio.Auricolare

        LaunchedEffect(orecchio) {
            // Stored so onResume can take the sensor again after a pause.
            vuoleSensore = orecchio
            sensore(orecchio)
        }

        // Lock-screen flags are recomputed when ringing stops and when the calls end.
        LaunchedEffect(squillo, chiamata == null) {
            sopraIlBlocco(squillo)
        }

        // In videochiamata in corso lo schermo resta acceso.
        val video = chiamata != null && chiamata.video && chiamata.fase == FaseChiamata.InCorso
        LaunchedEffect(video) {
            if (video) window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // squillo is true only when chiamata is not null.
        if (squillo) Squillo(chiamata!!) else InChiamata(mostrata, chiamata == null)
    }

    companion object {
        /** Azione dell'intent: rispondere alla chiamata, in video se è una videochiamata. */
        const val RISPONDI = "it.dorbeno.phone.RISPONDI"

        /** Azione dell'intent: rispondere solo a voce. */
        const val RISPONDI_VOCE = "it.dorbeno.phone.RISPONDI_VOCE"

        private var istanza: WeakReference<ChiamataActivity>? = null

        /** Chiude la schermata aperta, togliendo lo schermo sempre acceso e il sensore. */
        fun chiudi() {
            // Clears the keep-on flag and the sensor at once rather than waiting for the activity
            // to finish.
            istanza?.get()?.let { a ->
                a.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                a.sensore(false)
                a.finish()
            }
        }
    }
}
