package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Text
import androidx.compose.foundation.shape.CircleShape
import it.dorbeno.phone.ChiamataUi

/** Cerchio con le iniziali al posto del video; se il video è atteso ma
 *  non ancora visibile, sotto compare un avviso. */
@Composable
private fun Segnaposto(ui: ChiamataUi, riproduci: Boolean, modifier: Modifier) {
    // The content is centred as a group, so the circle moves up when the notice appears below it.
    Column(modifier, Arrangement.Center, Alignment.CenterHorizontally) {
        // Clipping comes before the background, so the colour fills only the 120 dp circle, not
        // its square.
        Box(
            modifier = Modifier
                .size(120.dp)
                .clip(CircleShape)
                .background(if (riproduci) C.grigio else C.blu),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                iniziali(ui.titolo),
                style = testo(36, FontWeight.ExtraBold, Color.White),
            )
        }
        // The notice shows only while video is expected and riproduci is false; once riproduci is
        // true it disappears and the circle turns grey instead of blue.
        if (ui.video && !riproduci) {
            Text(
                "Il video sta arrivando…",
                Modifier.padding(top = 14.dp),
                style = testo(13, color = C.railTenue),
            )
        }
    }
}
