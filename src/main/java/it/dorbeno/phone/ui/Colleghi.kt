/*
 * Draws the colleagues screen as a lazy grid. It holds a full-width header, a pickup row when a
 * calling account exists, a notice when the list is empty or nothing matches, and then one card
 * per colleague. The status filter and the search text live in saveable state in SchedaColleghi
 * and reach IntestazioneColleghi as values with setter lambdas. They filter the list from
 * Telefono.colleghi, which is then sorted with ringing colleagues first and by lowercased name
 * after that. Each card reads its colleague's BLF state to pick the ring, the label and the answer
 * button, and its buttons call Telefono to pick up, answer in the colleague's place or dial the
 * extension.
 */
package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.ui.graphics.Color
import it.dorbeno.phone.AccountUi
import it.dorbeno.phone.CollegaUi
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.StatoBlf

/** Lista dei colleghi letta da [Telefono.colleghi], con filtro per stato e
 *  ricerca per nome o interno; chi squilla sta in cima. */
@Composable
fun SchedaColleghi(colonne: Int, vaiImpostazioni: () -> Unit) {
    // Con rememberSaveable i filtri sopravvivono alla rotazione dello schermo.
    var filtroStato by rememberSaveable { mutableStateOf("tutti") }
    // An empty or blank search text switches off name and extension matching entirely.
    var testoRicerca by rememberSaveable { mutableStateOf("") }

    // The full list is kept next to the filtered one because the header counts and the empty-list
    // check use every colleague, not just the ones that pass the filter.
    val colleghi = Telefono.colleghi
    // Filtering runs first and sorting second. Ringing colleagues get sort key 0 and everyone else
    // 1, so they come first, and ties are broken by lowercased name.
    val filtrati = colleghi.filter {
        // The string keys must match the chip keys in IntestazioneColleghi. "tutti" and any
        // unknown key fall to else and let every state through.
        val statoOk = when (filtroStato) {
            "squilla" -> it.stato == StatoBlf.Squilla
            "libero" -> it.stato == StatoBlf.Libero
            "occupato" -> it.stato == StatoBlf.Occupato
            else -> true
        }
        // The trimmed text is matched case-insensitively against the name but as a plain substring
        // of the extension, so " 20 " matches extension "1203".
        statoOk && (testoRicerca.isBlank() ||
                it.nome.contains(testoRicerca.trim(), ignoreCase = true) ||
                it.interno.contains(testoRicerca.trim()))
    }
        .sortedWith(
            compareBy(
                // I telefoni che squillano in cima.
                { if (it.stato == StatoBlf.Squilla) 0 else 1 },
                { it.nome.lowercase() },
            ),
        )

    // This is read once and used both for the header label and to decide whether the pickup row
    // appears.
    val accountChiamata = Telefono.accountChiamata
    LazyVerticalGrid(
        columns = GridCells.Fixed(colonne),
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // maxLineSpan makes the header take a whole row whatever the value of colonne.
        item(span = { GridItemSpan(maxLineSpan) }) {
            // The header gets the unfiltered list so that its totals and per-chip counts don't
            // shrink as the filter narrows.
            IntestazioneColleghi(
                account = accountChiamata,
                filtroStato = filtroStato,
                onFiltroStato = { filtroStato = it },
                quanti = colleghi,
                testoRicerca = testoRicerca,
                onTestoRicerca = { testoRicerca = it },
            )
        }
        // La cattura compare solo se c'è un account con cui chiamare.
        if (accountChiamata != null) {
            // This is full-width like the header, so it sits on its own row above the cards.
            item(span = { GridItemSpan(maxLineSpan) }) {
                RigaCattura()
            }
        }

        // An empty list offers the way to settings, while a non-empty list that the filter empties
        // shows the no-match notice. In both cases filtrati is empty, so items below adds nothing.
        if (colleghi.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { ListaVuota(vaiImpostazioni) }
        } else if (filtrati.isEmpty()) {
            item(span = { GridItemSpan(maxLineSpan) }) { NessunRisultato() }
        }

        // The key joins account id and extension, so the same extension under two accounts gives
        // two separate items. Each pair must still be unique in the list, as lazy grid keys must
        // be.
        items(filtrati, key = { "${it.idAccount}/${it.interno}" }) {
            SchedaCollega(it)
        }
    }
}

/** Riga che cattura una telefonata che squilla su un altro terminale del gruppo. */
@Composable
private fun RigaCattura() {
    // clip comes before background and border so both follow the rounded shape. clickable is
    // placed before the inner padding, so the whole rounded area responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 4.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(C.arancioTenue)
            .border(1.dp, C.arancioBordo, RoundedCornerShape(14.dp))
            .clickable { Telefono.catturaTelefonata() }
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no content description because the text beside it already names the action.
        Icon(Icone.cattura, null, Modifier.size(20.dp), tint = C.arancioTesto)
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all remaining width, which pushes the chevron to the
        // right edge.
        Column(Modifier.weight(1f)) {
            Text("Cattura telefonata", style = testo(14, FontWeight.Bold, C.arancioTesto))
            Text(
                "Rispondi a una chiamata che squilla nel gruppo",
                style = testo(12, colore = C.arancioTesto.copy(alpha = 0.8f)),
            )
        }
        Icon(Icone.destra, null, Modifier.size(18.dp), tint = C.arancioTesto)
    }
}

/**
 * Card for one colleague: an avatar ringed by BLF state, the name, the extension with the state
 * label, an answer button while ringing, and video and voice buttons.
 */
@Composable
private fun SchedaCollega(collega: CollegaUi) {
    val blf = aspetto(collega.stato)
    val squilla = collega.stato == StatoBlf.Squilla
    // The AND with Int.MAX_VALUE clears the sign bit, so a negative hash still gives a valid
    // index. For example, hash -7 becomes 2147483641, which is slot 1 of an 8-colour palette. The
    // same extension always gets the same colour.
    val coloreAvatar = C.avatar[(collega.interno.hashCode() and Int.MAX_VALUE) % C.avatar.size]

    Scheda(contentPadding = PaddingValues(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Unconnected colleagues get a grey fill instead of their colour, and the ring waves
            // run only while the phone is ringing.
            Avatar(
                iniziali = collega.iniziali,
                anello = blf.anello,
                colorePieno = if (collega.stato == StatoBlf.NonConnesso) C.grigio else coloreAvatar,
                ondeAttive = squilla,
            )
            Spacer(Modifier.width(14.dp))

            Column(Modifier.weight(1f)) {
                Text(
                    collega.nome,
                    style = testo(15, FontWeight.Bold),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                Row(Modifier.padding(top = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(collega.interno, style = testo(12.5f, FontWeight.SemiBold, C.testoTenue))
                    Text("  ·  ", style = testo(12.5f, colore = C.grigio))
                    // Sotto il nome dice anche con chi sta parlando.
                    val conChi = if (collega.conChi.isNotEmpty() && collega.stato != StatoBlf.Libero)
                    " con ${collega.conChi}" else ""
                    // The suffix appears only when conChi is non-empty and the colleague isn't
                    // free, so a busy card can read as the label followed by " con 204".
                    Text(
                        blf.etichetta + conChi,
                        style = testo(12.5f, FontWeight.SemiBold, blf.testo),
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                }
            }

            Spacer(Modifier.width(8.dp))
            // The answer button exists only while ringing and passes this colleague to
            // Telefono.rispondiAlPosto. The spacer after it keeps the gap before the video button.
            if (squilla) {
                Box(
                    Modifier
                        .height(40.dp)
                        .clip(RoundedCornerShape(11.dp))
                        .background(C.arancioTenue)
                        .border(1.dp, C.arancioBordo, RoundedCornerShape(11.dp))
                        .clickable { Telefono.rispondiAlPosto(collega) }
                        .padding(horizontal = 10.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text("Rispondi", style = testo(12.5f, FontWeight.Bold, C.arancioTesto))
                }
                Spacer(Modifier.width(6.dp))
            }
            // Both call buttons dial the extension on collega.idAccount, the colleague's own
            // account, which need not be the account shown in the header.
            PulsanteAzione(
                Icone.video, "Videochiama ${collega.nome}",
                onClick = {
                    Telefono.chiama(
                        numero = collega.interno,
                        video = true,
                        idAccount = collega.idAccount,
                        nome = collega.nome,
                    )
                },
            )
            Spacer(Modifier.width(6.dp))
            PulsanteAzione(
                Icone.telefono, "Chiama ${collega.nome}",
                onClick = {
                    Telefono.chiama(
                        numero = collega.interno,
                        video = false,
                        idAccount = collega.idAccount,
                        nome = collega.nome,
                    )
                },
            )
        }
    }
}

/**
 * Testata dei colleghi: titolo, quanti sono, l'account da cui si chiama, il
 * filtro per stato (con quanti in ciascuno) e la ricerca.
 */
@Composable
fun IntestazioneColleghi(
    account: AccountUi?,
    filtroStato: String,
    onFiltroStato: (String) -> Unit,
    quanti: List<CollegaUi>,
    testoRicerca: String,
    onTestoRicerca: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 4.dp)) {
        Text("Colleghi", style = testo(26, FontWeight.ExtraBold, spaziatura = -0.3f))
        // The free count is taken over the list passed in, which SchedaColleghi fills with every
        // colleague.
        val liberi = quanti.count { it.stato == StatoBlf.Libero }
        // With exactly one colleague the free count is left out. With zero colleagues the text
        // reads "0 colleghi · 0 liberi".
        Text(
            if (quanti.size == 1) "1 collega" else "${quanti.size} colleghi · $liberi liberi",
            Modifier.padding(top = 2.dp),
            style = testo(13, FontWeight.SemiBold, C.testoTenue),
        )

        // L'account da cui partono le chiamate dal tastierino.
        Row(Modifier.padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // puntoAccount receives null when there is no account and picks the dot colour from
            // the state.
            Box(Modifier.size(8.dp).clip(CircleShape).background(puntoAccount(account?.stato)))
            Spacer(Modifier.width(8.dp))
            Text(
                account?.let { "Chiami da ${it.etichetta}" } ?: "Nessun account connesso",
                maxLines = 1, overflow = TextOverflow.Ellipsis,
                style = testo(12.5f, FontWeight.SemiBold, C.testoTenue),
            )
        }

        // Senza colleghi filtro e ricerca non servono.
        if (quanti.isNotEmpty()) {
            // horizontalScroll lets the four chips slide sideways when they don't fit on narrow
            // screens.
            Row(
                Modifier.padding(top = 12.dp).horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each Triple holds the filter key sent back through onFiltroStato, the chip label
                // and the state it counts, with null meaning everyone.
                for ((chiave, etichetta, stato) in listOf(
                    Triple("tutti", "Tutti", null),
                    Triple("squilla", "Squillano", StatoBlf.Squilla),
                    Triple("libero", "Liberi", StatoBlf.Libero),
                    Triple("occupato", "Al telefono", StatoBlf.Occupato),
                )) {
                    // For example, with five colleagues of whom two are ringing, the chips read
                    // "Tutti 5" and "Squillano 2".
                    val n = if (stato == null) quanti.size else quanti.count { it.stato == stato }
                    // The chosen chip swaps to a dark background with white text, and it is picked
                    // by comparing its key with the current filter string.
                    val scelto = filtroStato == chiave
                    Text(
                        "$etichetta $n",
                        Modifier
                            .clip(RoundedCornerShape(20.dp))
                            .background(if (scelto) C.notte else C.superficie)
                            .border(1.dp, if (scelto) C.notte else C.bordo, RoundedCornerShape(20.dp))
                            .clickable { onFiltroStato(chiave) }
                            .padding(horizontal = 14.dp, vertical = 8.dp),
                        style = testo(13, FontWeight.SemiBold, if (scelto) Color.White else C.testo),
                    )
                }
            }

            // The search field writes through onTestoRicerca, so the text is held and saved by the
            // caller, not here.
            CampoTesto(
                testoRicerca, onTestoRicerca, "Cerca per nome o interno",
                Modifier.padding(top = 12.dp),
            )
        }
    }
}

/** Nessun collega ancora: si aggiungono nelle impostazioni o con il file di configurazione. */
@Composable
fun ListaVuota(vaiImpostazioni: () -> Unit) {
    Scheda(Modifier.padding(top = 8.dp), contentPadding = PaddingValues(20.dp)) {
        Icon(Icone.colleghi, null, Modifier.size(28.dp), tint = C.blu)
        Text("Nessun collega ancora", Modifier.padding(top = 10.dp), style = testo(16, FontWeight.Bold))
        Text(
            "Importa il file di configurazione del centralino, oppure aggiungi i colleghi " +
                "sotto il loro account nelle impostazioni.",
            Modifier.padding(top = 4.dp),
            style = testo(13.5f, colore = C.testoTenue),
        )
        // The button runs only the callback passed from SchedaColleghi; it does no navigation of
        // its own.
        Pulsante(
            "Vai alle impostazioni", Modifier.padding(top = 16.dp),
            icona = Icone.impostazioni, onClick = vaiImpostazioni,
        )
    }
}

/** Il filtro o la ricerca non trovano nessuno. */
@Composable
fun NessunRisultato() = Avviso("Nessun collega corrisponde alla ricerca.")
