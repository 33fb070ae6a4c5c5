package it.dorbeno.phone.ui

import androidx.compose.material3.SnackbarHostState
import it.dorbeno.phone.Telefono

/**
 * Mostra in uno Snackbar i messaggi temporanei (avvisi) emessi da Telefono.
 */
private suspend fun ascoltaAvvisi(avvisi: SnackbarHostState) {
    // showSnackbar suspends until dismissed, so notices show one at a time.
    Telefono.avvisi.collect { avvisi.showSnackbar(it) }
}
