package it.dorbeno.phone.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.CollegaUi
import it.dorbeno.phone.Telefono

/** Riga i-esima: trasferimento diretto o consulto verso l'interno del collega, poi chiude il pannello. */
@Composable
private fun TrasferimentoContenuto(
    scope: LazyItemScope,
    i: Int,
    items: List<CollegaUi>,
    c: ChiamataUi,
    chiudi: () -> Unit
) {
    // Throws IndexOutOfBoundsException if i is outside items.
    val u = items[i]
    RigaTrasferimento(
        u,
        {
            Telefono.trasferisci(c, u.interno)
            // Runs only after trasferisci returns; a thrown exception skips closing.
            chiudi()
        },
        {
            Telefono.consulta(c, u.interno)
            chiudi()
        }
    )
}
