package it.dorbeno.phone.ui

import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.Telefono
import kotlinx.coroutines.delay

@Composable
fun InChiamata(c: ChiamataUi, finita: Boolean) {
    var pannello by remember { mutableStateOf("") }
    // elapsedRealtime is monotonic, so the shown duration does not jump when the wall clock
    // changes.
    var adesso by remember { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    // aggiorna l'orologio della durata ogni secondo
    LaunchedEffect(Unit) {
        while (true) {
            // Ticks once per second. Keyed on Unit, the loop starts only once and ends when the
            // screen leaves composition.
            delay(1000)
            adesso = SystemClock.elapsedRealtime()
        }
    }
    val motore = Telefono.motore
    // The stream id is 0 once the call has ended or when there is no engine, so flussoVideo is
    // called only while the call is live.
    val flussoRemoto = if (finita || motore == null) 0 else motore.flussoVideo(c.id, false)
    val flussoProprio = if (finita || motore == null) 0 else motore.flussoVideo(c.id, true)
    // stato segnalato da RiquadroVideo; finche' e' falso resta il segnaposto sopra il video
    var videoVisibile by remember { mutableStateOf(false) }
    // lettura che fa ricomporre la schermata a ogni scatto dell'orologio
    adesso
    BoxWithConstraints(Modifier.fillMaxSize().background(if (c.video) C.videoSfondo else C.notte)) {
        // Read from the constraints, so the layout switches on rotation.
        val landscape = maxWidth > maxHeight
        // video remoto a tutto schermo
        if (c.video) {
            RiquadroVideo(flussoRemoto, Modifier.fillMaxSize()) { videoVisibile = it }
        }
        // Audio calls always get the placeholder. Video calls keep it until RiquadroVideo reports
        // the video visible.
        val mostraSegnaposto = !(c.video && videoVisibile)
        val passaComandi: @Composable () -> Unit = { comandi(finita, c, landscape, pannello) }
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
                // Fixed width with scrolling, so every command stays reachable when the landscape
                // height is short.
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
                    // Takes the placeholder's space so the commands stay at the bottom.
                    Spacer(Modifier.weight(1f))
                }
                passaComandi()
            }
        }
    }
}
