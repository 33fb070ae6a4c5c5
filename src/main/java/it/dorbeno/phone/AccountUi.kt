/*
 * Keeps one account's identity and its changeable fields in Compose state, so screens reading them
 * recompose when they change.
 */
package it.dorbeno.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.dorbeno.phone.motore.StatoAccount

// Una riga dell'elenco account: identità + stato + dettaglio, come stato
// leggibile dalla ricomposizione.
class AccountUi(
    val id: String,
    nome: String,
    interno: String,
    server: String,
) {
    var nome by mutableStateOf(nome)
    var interno by mutableStateOf(interno)
    var server by mutableStateOf(server)
    var stato by mutableStateOf(StatoAccount.Spento)
    var dettaglio by mutableStateOf("")

    /**
     * Recomputed on each read: a blank name gives "Interno 201", otherwise "Ufficio · 201".
     */
    val etichetta: String
        get() = if (nome.isBlank()) "Interno $interno" else "$nome · $interno"
}
