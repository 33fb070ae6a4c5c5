/*
 * Builds the dial-pad screen in Compose on top of the shared `Telefono` state: the account
 * selector writes `accountChiamata`, and the paste area, keypad and delete button all rewrite
 * `Telefono.numero`, which the number display reads back on the next composition. The call buttons
 * act on that number: video and voice calls go through `Telefono.chiama`, and an empty field with
 * the green button instead refills it from `Telefono.recenti`. `Tastiera` is a reusable 3×4 grid
 * that only reports taps and long presses through callbacks. `combinedClickableSemplice` puts the
 * tap lambda last so it can be written as a trailing lambda.
 */
package it.dorbeno.phone.ui

import android.content.ClipboardManager
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.TipoRecente
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.StatoAccount

/**
 * Twelve pairs of key symbol and caption, ordered row by row so that `chunked(3)` in `Tastiera`
 * yields four rows of three; only the first element is ever passed to the callbacks, the second is
 * just the small caption under the key.
 */
private val TASTI = listOf(
    "1" to "", "2" to "ABC", "3" to "DEF",
    "4" to "GHI", "5" to "JKL", "6" to "MNO",
    "7" to "PQRS", "8" to "TUV", "9" to "WXYZ",
    "*" to "", "0" to "+", "#" to ""
)

/**
 * Scheda del tastierino: scelta dell'account nella tendina in alto,
 * numero da comporre al centro e il tastierino con i tre pulsanti in
 * fondo.
 */
@Composable
fun SchedaTastierino() {
    // Captured during composition so that the long-press paste lambda can reach the clipboard
    // service later, outside composition.
    val contesto = LocalContext.current
    // Remembered across recompositions; it can only become true when there is more than one
    // account, and the menu's dismiss or item click resets it.
    var apriAccount by remember { mutableStateOf(false) }
    // Read once per composition into locals; the bottom buttons use these locals, while the keypad
    // callbacks read and write `Telefono.numero` directly.
    val account = Telefono.accountChiamata
    val numero = Telefono.numero

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .background(C.superficie)
            .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {

        // Account in uso per comporre — nella tendina.
        Box(Modifier.widthIn(max = 420.dp), contentAlignment = Alignment.TopStart) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(C.tastoChiaro)
                    .border(1.dp, C.bordo, RoundedCornerShape(14.dp))
                    .combinedClickableSemplice { if (Telefono.account.size > 1) apriAccount = true }
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A null account (none selected) falls to the `else` branch of `puntoAccount` and
                // shows a grey dot.
                Box(
                    Modifier
                        .size(10.dp)
                        .clip(CircleShape)
                        .background(puntoAccount(account?.stato))
                )
                Spacer(Modifier.width(12.dp))
                // The weight lets the labels take the remaining width, so the arrow stays at the
                // end and a long account label is cut with an ellipsis.
                Column(Modifier.weight(1f)) {
                    Text(
                        "Chiama da",
                        style = testo(11.5f, FontWeight.SemiBold, C.testoTenue)
                    )
                    Text(
                        account?.etichetta ?: "Nessun account",
                        style = testo(14, FontWeight.Bold),
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                // Same condition as the click handler, so the arrow appears exactly when the menu
                // can open.
                if (Telefono.account.size > 1) {
                    Icon(
                        Icone.giu, null,
                        Modifier.size(16.dp),
                        tint = C.testoTenue
                    )
                }
            }
            // Each item sets the calling account and closes the menu; the dots use the same colour
            // mapping as the selector.
            DropdownMenu(expanded = apriAccount, onDismissRequest = { apriAccount = false }) {
                for (a in Telefono.account) {
                    DropdownMenuItem(
                        text = { Text(a.etichetta) },
                        onClick = {
                            Telefono.accountChiamata = a
                            apriAccount = false
                        },
                        leadingIcon = {
                            Box(
                                Modifier
                                    .size(8.dp)
                                    .clip(CircleShape)
                                    .background(puntoAccount(a.stato))
                            )
                        }
                    )
                }
            }
        }

        // Numero da comporre.
        Column(
            Modifier
                .fillMaxWidth()
                .height(96.dp)
                .combinedClickableSemplice(
                    clic = { },
                    lungo = {
                        // Incolla dagli appunti.
                        val appunti = contesto.getSystemService(ClipboardManager::class.java)
                        val testo = appunti.primaryClip?.getItemAt(0)
                            ?.coerceToText(contesto)?.toString().orEmpty()
                        val pulito = testo.filter { it.isDigit() || it in "+*#" }
                        if (pulito.isNotEmpty()) Telefono.numero = pulito.take(24)
                    }
                ),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The area above has an empty tap handler and pastes on long press: it keeps only
            // digits and `+*#` and caps the result at 24 characters, so "+39 012-345" becomes
            // "+39012345"; if nothing survives the filter, the number is left unchanged. Here the
            // font drops from 34 to 26 once the number passes 12 characters (13 digits → 26), and
            // the empty placeholder is grey.
            Text(
                text = numero.ifEmpty { "Numero o interno" },
                style = testo(
                    if (numero.length > 12) 26 else 34,
                    FontWeight.Bold,
                    if (numero.isEmpty()) C.grigio else C.testo,
                    1f
                ),
                maxLines = 1
            )
            // `nomeDi` is only asked about non-empty numbers; otherwise an empty line is shown, so
            // the block keeps its fixed 96dp height either way.
            val nome = if (numero.isEmpty()) "" else Telefono.nomeDi(numero)
            Text(
                nome,
                style = testo(13, colore = C.testoTenue),
                modifier = Modifier.padding(top = 4.dp),
                maxLines = 1
            )
        }

        // Taps and the long-press "+" append only while the number is under 24 characters, the
        // same cap the clipboard paste applies.
        Tastiera(
            modifier = Modifier.widthIn(max = 360.dp),
            evidenziato = false,
            speciale = { t ->
                when {
                    // Tieni premuto 0 per il +, 1 per la segreteria.
                    t == "0" -> { if (Telefono.numero.length < 24) Telefono.numero += "+"; true }
                    // The voicemail shortcut works only on an empty field; otherwise the `else`
                    // branch returns false and `Tastiera` appends "1", so "12" becomes "121". A
                    // long press on 0 returns true even at the 24-character cap, so it still
                    // vibrates but adds nothing.
                    t == "1" && Telefono.numero.isEmpty() -> {
                        Telefono.segreteria()
                        true
                    }
                    else -> false
                }
            },
            premi = { t -> if (Telefono.numero.length < 24) Telefono.numero += t }
        )

        // Pulsanti in fondo: videochiamata — chiama — cancella.
        Row(
            Modifier.padding(top = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(22.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Passes the number read at composition with the flag set to true; unlike the green
            // button, there is no empty-number check here.
            Box(
                Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .background(C.bluTenue)
                    .combinedClickableSemplice { Telefono.chiama(numero, true) },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icone.video, "Videochiamata", Modifier.size(22.dp), tint = C.blu)
            }

            Box(
                Modifier
                    .size(76.dp)
                    .shadow(14.dp, CircleShape, ambientColor = C.verde, spotColor = C.verde)
                    .clip(CircleShape)
                    .background(C.verde)
                    .combinedClickableSemplice {
                        // With an empty field the green button does not call: it copies in the
                        // number of the first `Uscita` entry in `recenti`, and a second press then
                        // dials it. With no outgoing entry, nothing happens.
                        if (numero.isEmpty()) {
                            // Con campo vuoto il verde ripropone l'ultimo numero chiamato.
                            Telefono.recenti.firstOrNull { it.tipo == TipoRecente.Uscita }
                                ?.let { Telefono.numero = it.numero }
                        } else {
                            // Same call as the video button, but with the flag false.
                            Telefono.chiama(numero, false)
                        }
                    },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icone.telefonoPieno, "Chiama", Modifier.size(30.dp), tint = Color.White)
            }

            // A tap removes the last character (ignored when empty), and a long press clears the
            // whole number.
            Box(
                Modifier
                    .size(58.dp)
                    .clip(CircleShape)
                    .combinedClickableSemplice(
                        clic = { if (numero.isNotEmpty()) Telefono.numero = numero.dropLast(1) },
                        lungo = { Telefono.numero = "" }
                    ),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icone.cancella, "Cancella", Modifier.size(24.dp), tint = C.testoTenue)
            }
        }
        // Together with the hint's 10dp top padding, this leaves a 20dp gap below the buttons.
        Spacer(Modifier.height(10.dp))

        Text(
            "Tieni premuto 1 per la segreteria, 0 per il +",
            style = testo(12, colore = C.grigio),
            modifier = Modifier.padding(top = 10.dp)
        )
    }
}

/**
 * Maps the connection state to the dot colour; any other state, or null, gives grey.
 */
fun puntoAccount(s: StatoAccount?): Color = when (s) {
    StatoAccount.Connesso -> C.verdeChiaro
    StatoAccount.InConnessione -> C.arancioChiaro
    StatoAccount.Errore -> C.rossoChiaro
    else -> C.grigio
}

/**
 * Tastierino 3×4. `speciale` interviene sulla pressione lunga: se
 * restituisce true consuma l'evento (con una vibrazione), altrimenti
 * viene inserito il simbolo normale.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Tastiera(
    modifier: Modifier = Modifier,
    evidenziato: Boolean = false,
    speciale: (String) -> Boolean = { false },
    premi: (String) -> Unit
) {
    // Read from the composition local so that the click lambdas below can vibrate later.
    val vibra = LocalHapticFeedback.current
    Column(
        modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // The 12 entries split into rows of three; changing the list length changes the number of
        // rows, and a final partial row would hold fewer, wider keys.
        for (riga in TASTI.chunked(3)) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                // `weight(1f)` splits each row's width equally among its keys.
                for ((num, lettere) in riga) {
                    // A long press first asks `speciale`: true gives a long-press vibration and
                    // inserts nothing, while false inserts the key through `premi` without
                    // vibrating. A plain tap always gives a light vibration and then calls
                    // `premi`.
                    Column(
                        Modifier
                            .weight(1f)
                            .height(62.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .background(if (evidenziato) Color.White.copy(alpha = 0.08f) else C.tasto)
                            .combinedClickable(
                                onLongClick = {
                                    if (speciale(num)) vibra.performHapticFeedback(HapticFeedbackType.LongPress)
                                    else premi(num)
                                },
                                onClick = {
                                    vibra.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                                    premi(num)
                                }
                            ),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // `evidenziato` switches both texts to light colours over a translucent
                        // white key background instead of `C.tasto`.
                        Text(
                            num,
                            style = testo(24, FontWeight.SemiBold, if (evidenziato) Color.White else C.testo)
                        )
                        Text(
                            lettere,
                            style = testo(9.5f, FontWeight.Bold, if (evidenziato) C.railTenue else C.testoTenue, 1.4f)
                        )
                    }
                }
            }
        }
    }
}

/**
 * `lungo` defaults to null, which leaves the modifier with no long-click handler, so only taps
 * respond.
 */
@OptIn(ExperimentalFoundationApi::class)
fun Modifier.combinedClickableSemplice(lungo: (() -> Unit)? = null, clic: () -> Unit): Modifier =
    this.combinedClickable(onClick = clic, onLongClick = lungo)
