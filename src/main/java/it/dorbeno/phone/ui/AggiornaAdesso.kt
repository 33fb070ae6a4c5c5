package it.dorbeno.phone.ui

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/**
 * Tiene aggiornato l'orologio di riferimento (SystemClock.elapsedRealtime) con un tick ogni
 * secondo, finché la coroutine non viene cancellata.
 */
private suspend fun aggiornaAdesso(adessoDelegate: MutableState<Long>) {
    while (true) {
        // Cancellation ends the loop here; the first update comes one second after start.
        delay(1_000L)
        adessoDelegate.value = SystemClock.elapsedRealtime()
    }
}
