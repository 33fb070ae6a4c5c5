/*
 * Represents one call as the interface sees it: identity fixed at construction, and phase, caller,
 * media and mute in Compose state so the call screen recomposes on change.
 */
package it.dorbeno.phone

import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import it.dorbeno.phone.motore.FaseChiamata

// Una chiamata secondo l'interfaccia, con lo stato dentro mutableStateOf
// perché la ricomposizione lo legga.
class ChiamataUi(
    val id: Int,
    val idAccount: String,
    val nomeAccount: String,
    val inEntrata: Boolean,
) {
    /**
     * Plain field, not Compose state, so setting it triggers no recomposition.
     */
    var rifiutata: Boolean = false
    var numero by mutableStateOf("")
    var nome by mutableStateOf("")
    var fase by mutableStateOf(if (inEntrata) FaseChiamata.Squilla else FaseChiamata.InUscita)
    var video by mutableStateOf(false)
    var fotocamera by mutableStateOf(false)
    var codec by mutableStateOf("")
    var muto by mutableStateOf(false)
    var risposta by mutableStateOf<Long?>(null)
    var collegata by mutableIntStateOf(-1)
    /**
     * Taken once from the monotonic clock, so wall-clock changes do not affect it.
     */
    val creata: Long = SystemClock.elapsedRealtime()

    val titolo: String
        get() = if (nome.isEmpty()) numero else nome
}
