package it.dorbeno.phone

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.dorbeno.phone.motore.StatoBlf
import java.util.Locale

// Un collega: identità e stato dal BLF.
class CollegaUi(
    val idAccount: String,
    val nome: String,
    val interno: String,
) {
    var stato by mutableStateOf(StatoBlf.Sconosciuto)
    var conChi by mutableStateOf("")

    // Le iniziali del pallino: prima lettera del nome e del cognome, o le prime
    // due del nome, o dell'interno se non c'è nome.
    val iniziali: String
        get() {
            // Splitting on single spaces leaves empty pieces for repeated spaces; filtering drops
            // them. "sala riunioni" gives "SR", "centralino" gives "CE".
            val parole = nome.trim().split(' ').filter { it.isNotEmpty() }
            return when {
                // With no name, interno "2041" gives "20", not uppercased.
                parole.isEmpty() -> interno.take(2)
                parole.size == 1 -> parole[0].take(2).uppercase(Locale.ROOT)
                else -> (parole[0].take(1) + parole[1].take(1)).uppercase(Locale.ROOT)
            }
        }
}
