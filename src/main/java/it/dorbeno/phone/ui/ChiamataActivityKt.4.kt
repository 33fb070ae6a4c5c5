package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.CollegaUi
import it.dorbeno.phone.Telefono

// Transfer and consult actions of the transfer panel: ignored while the number is blank.
private fun ChiamataUi.trasferisciSeValido(destinazione: String, onDone: () -> Unit) {
    // onDone runs only after the transfer is issued, so a blank number leaves the panel open.
    if (destinazione.isNotBlank()) {
        Telefono.trasferisci(this, destinazione)
        onDone()
    }
}
private fun ChiamataUi.consultaSeValido(destinazione: String, onDone: () -> Unit) {
    if (destinazione.isNotBlank()) {
        Telefono.consulta(this, destinazione)
        onDone()
    }
}

@Composable
private fun RigaTrasferimento(ui: CollegaUi, onClick: () -> Unit, onLongClick: () -> Unit) {
    val blf = aspetto(ui.stato)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Color.White.copy(alpha = 0.04f))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(14.dp))
            .combinedClickable(
                onLongClick = onLongClick,
                onClick = onClick
            )
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The dot colour and the status label on the second line both come from the same
        // aspetto(ui.stato) result, so they always agree.
        Box(
            Modifier
                .size(12.dp)
                .clip(CircleShape)
                .background(blf.chiaro)
        )
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the text column all width left after the dot, spacer and icon, so a
        // long name is cut with an ellipsis on one line rather than pushing the arrow off the row.
        Column(Modifier.weight(1f)) {
            Text(ui.nome, maxLines = 1, overflow = TextOverflow.Ellipsis, style = testo(14, FontWeight.Bold, Color.White))
            Text("${ui.interno} · ${blf.etichetta}", style = testo(12, colore = C.railTenue))
        }
        Icon(Icone.destra, null, Modifier.size(16.dp), tint = C.railTenue)
    }
}
