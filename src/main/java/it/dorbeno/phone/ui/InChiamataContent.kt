package it.dorbeno.phone.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.dorbeno.phone.ChiamataUi

/** Layout "in chiamata": comandi, oppure tastiera o trasferimento quando il pannello è aperto. */
@Composable
private fun InChiamataContent(
    finita: Boolean,
    c: ChiamataUi,
    orizzontale: Boolean,
    pannello: MutableState<String>
) {
    // Nothing is drawn once the call has ended.
    if (!finita) {
        // Unknown or empty panel names show the commands; closing a panel resets it.
        when (pannello.value) {
            "tastiera" -> PannelloTastiera(c) { pannello.value = "" }
            "trasferisci" -> PannelloTrasferisci(c, orizzontale) { pannello.value = "" }
            else -> Comandi(c) { pannello.value = it }
        }
    }
}
