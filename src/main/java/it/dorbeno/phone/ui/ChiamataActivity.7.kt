package it.dorbeno.phone.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.CollegaUi
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.StatoBlf

// Pannello di trasferimento: colleghi dello stesso account (liberi prima, poi per nome),
// un campo per un numero libero e le due azioni di trasferimento.
@Composable
private fun PannelloTrasferisci(ui: ChiamataUi, transferendo: Boolean, onChiudi: () -> Unit) {
    // This survives recomposition but starts empty again whenever the panel leaves composition.
    var numeroLibero by remember { mutableStateOf("") }
    // This is rebuilt on every recomposition. It keeps only colleagues on the call's account, puts
    // free ones first and then sorts by name.
    val colleghi = Telefono.colleghi
        .filter { it.idAccount == ui.idAccount }
        .sortedWith(compareBy({ if (it.stato == StatoBlf.Libero) 0 else 1 }, { it.nome }))

    // The panel is shorter while a transfer is in progress.
    Column(Modifier.fillMaxWidth().height(if (transferendo) 300.dp else 440.dp).clip(RoundedCornerShape(22.dp)).background(C.notteVideo.copy(alpha = 0.94f))
        .padding(14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Riga 1: intestazione a sinistra (peso), "Chiudi" a destra.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text("TRASFERISCI A UN COLLEGA", style = testo(12, FontWeight.Bold, C.railTenue, 0.7f))
                Text("Tocca: trasferimento diretto · Tieni premuto: prima parli tu", modifier = Modifier.padding(top = 2.dp), style = testo(12, colore = C.railTenue))
            }
            Text("Chiudi", modifier = Modifier.clickable { onChiudi() }.padding(8.dp), style = testo(13.5f, FontWeight.Bold, C.biancoTenue))
        }

        // Riga 2: digitazione di un numero libero + azioni.
        Row(Modifier.padding(vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f)).padding(horizontal = 12.dp),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The placeholder sits in the same Box under the field and shows only while
                // nothing is typed.
                if (numeroLibero.isEmpty()) Text("Altro numero", style = testo(14, colore = C.railTenue))

                // The filter also applies to pasted text, so "+39 02-123" becomes "+3902123".
                BasicTextField(
                    value = numeroLibero,
                    // Solo cifre e i simboli di composizione * # +
                    onValueChange = { t -> numeroLibero = t.filter { it.isDigit() || it in "*#+" } },
                    modifier = Modifier.fillMaxWidth(), enabled = true, readOnly = false,
                    textStyle = testo(15, FontWeight.SemiBold, Color.White),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    singleLine = true, cursorBrush = SolidColor(Color.White),
                )
            }

            Spacer(Modifier.width(8.dp))

            // The typed number is passed exactly as it is, even when it is empty.
            Text("Subito", modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(C.blu)
                .clickable { trasferisciSubito(ui, onChiudi, numeroLibero) }.padding(horizontal = 12.dp, vertical = 12.dp), style = testo(13, FontWeight.Bold, Color.White))

            Spacer(Modifier.width(6.dp))

            Text("Parlo io", modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color.White)
                .clickable { parloIo(ui, onChiudi, numeroLibero) }.padding(horizontal = 12.dp, vertical = 12.dp), style = testo(13, FontWeight.Bold, C.notte))
        }

        // La lista dei colleghi sta sotto e scorre.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Keys must be unique among the listed colleagues, because Compose rejects duplicate
            // keys in a lazy list. Keying by extension keeps each row tied to its colleague when a
            // status change reorders the list.
            items(colleghi, key = { it.interno }) { collega -> ColleghiRiga(collega, ui, onChiudi) }
        }
    }
}

/** Riga colleghe */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ColleghiRiga(collega: CollegaUi, ui: ChiamataUi, onChiudi: () -> Unit) {
    val c = Telefono.coloreStato(collega.stato)
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color.White.copy(alpha = 0.06f))
            .combinedClickable(
                enabled = collega.stato == StatoBlf.Libero,
                onClick = { trasferisciA(ui.idCall, collega.interno, false, onChiudi) },
                onLongClick = { trasferisciA(ui.idCall, collega.interno, true, onChiudi) },
            ).padding(horizontal = 10.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(Modifier.size(9.dp).clip(CircleShape).background(c))
        Spacer(Modifier.width(9.dp))
        Column(Modifier.weight(1f)) {
            Text(collega.nome, style = testo(14.5f, FontWeight.SemiBold, Color.White), maxLines = 1)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(collega.interno, style = testo(12, colore = C.railTenue))
                Spacer(Modifier.width(8.dp))
                // A status with no code gives an empty string, so only the separator shows.
                Text("·  ${Telefono.codiciStato[collega.stato].orEmpty()}", style = testo(12, colore = C.railTenue))
            }
        }
    }
}
