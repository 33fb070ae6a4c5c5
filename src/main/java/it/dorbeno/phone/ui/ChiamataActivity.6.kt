package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.Telefono

// --- Singolo comando: icona con etichetta, evidenziato in bianco quando attivo ---

@Composable
private fun Comando(
    icone: ImageVector,
    label: String,
    evidenza: Boolean,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // When highlighted, the fill and content colours swap so the dark icon and text stay readable
    // on white.
    val sfondo = if (evidenza) Color.White else Color.White.copy(alpha = 0.08f)
    val contenuto = if (evidenza) C.notte else Color.White

    // Clip comes before background and clickable, so both the fill and the press ripple follow the
    // 16dp rounded corners.
    Column(
        modifier = modifier
            .height(66.dp)
            .clip(RoundedCornerShape(16.dp))
            .background(sfondo)
            .clickable(onClick = onClick),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            icone, contentDescription = label, tint = contenuto,
            modifier = Modifier.size(22.dp),
        )
        // A single line keeps the label inside the fixed 66dp height.
        Text(
            label,
            modifier = Modifier.padding(top = 4.dp),
            maxLines = 1,
            style = testo(
                11.5f,
                if (evidenza) FontWeight.Bold else FontWeight.SemiBold,
                contenuto,
            ),
        )
    }
}

// --- Pannello tastiera numerica (DTMF) ---

@Composable
private fun PannelloTastiera(ui: ChiamataUi, close: () -> Unit) {
    // This is display only: every key still sends its tone, and the text resets when the panel
    // leaves composition.
    var digiti by remember { mutableStateOf("") }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(C.notteVideo.copy(alpha = 0.90f))
            .padding(14.dp),
    ) {
        // Intestazione: cifre digitate + chiudi
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When nothing has been typed, the dimmed placeholder shows instead of an empty row.
            Text(
                digiti.ifEmpty { "Toni" },
                modifier = Modifier.weight(1f),
                maxLines = 1,
                style = testo(
                    24f,
                    FontWeight.Bold,
                    if (digiti.isEmpty()) C.railTenue else Color.White,
                    1f,
                ),
            )
            // Clickable sits before padding, so the 8dp padding counts as part of the touch area.
            Text(
                "Chiudi",
                modifier = Modifier.clickable(onClick = close).padding(8.dp),
                style = testo(13.5f, FontWeight.Bold, C.biancoTenue),
            )
        }

        Spacer(Modifier.height(10.dp))

        // Ogni tasto aggiorna le ultime 20 cifre mostrate e invia il tono DTMF
        Tastiera(completa = true, onKey = { t ->
            digiti = (digiti + t).takeLast(20)
            Telefono.dtmf(ui, t)
        })
    }
}
