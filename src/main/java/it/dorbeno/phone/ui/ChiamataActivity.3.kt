package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.FaseChiamata

// ───────────────────────── UI ─────────────────────────

@Composable
private fun Testata(
    ui: ChiamataUi,
    terminata: Boolean,
    adesso: Long,
    indice: Int,
    verticale: Boolean,
) {
    val motore = Telefono.motore
    Row(verticalAlignment = Alignment.Top) {
        Column(
            Modifier
                .weight(1f)
                .then(
                    if (ui.video) Modifier
                        .clip(RoundedCornerShape(14.dp))
                        .background(C.notteVideo.copy(alpha = 0.72f))
                        .padding(12.dp)
                    else Modifier.padding(start = 4.dp, top = 8.dp),
                )
        ) {
            Text(
                ui.titolo.ifEmpty { "Sconosciuto" },
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = testo(22, FontWeight.ExtraBold, Color.White),
            )
            // Order matters: an ended call shows as ended even if it was on hold, and hold wins
            // over the running timer.
            val stato = when {
                terminata -> "Chiamata terminata"
                ui.fase == FaseChiamata.InAttesa -> "In attesa"
                // Whole seconds since the answer: adesso 65500 and risposta 5000 give 60. The
                // floor at zero keeps a clock reading earlier than risposta from showing a
                // negative time.
                ui.risposta != null -> durataTimer(((adesso - ui.risposta!!) / 1000).toInt().coerceAtLeast(0))
                else -> "Sto chiamando…"
            }
            // The number only appears when it adds something: empty or equal to the title, it is
            // dropped, leaving just the state, e.g. "In attesa".
            val sotto = listOfNotNull(
                ui.numero.takeIf { it.isNotEmpty() && it != ui.titolo },
                stato,
            ).joinToString(" · ")
            Text(sotto, style = testo(13.5f, FontWeight.SemiBold, C.biancoTenue),
                modifier = Modifier.padding(top = 3.dp))
            // The codec and account line is hidden once the call has ended.
            if (ui.codec.isNotEmpty() && !terminata) {
                Text(
                    "${ui.codec} · ${ui.nomeAccount}",
                    style = testo(12, colore = C.railTenue),
                    modifier = Modifier.padding(top = 3.dp),
                )
            }
        }
        // Miniatura locale in video: tappa per cambiare fotocamera.
        if (ui.video && ui.fotocamera && !terminata) {
            Spacer(Modifier.width(10.dp))
            // Width and height swap with verticale. With no engine, tapping does nothing.
            Box(
                Modifier
                    .width(if (verticale) 128.dp else 96.dp)
                    .height(if (verticale) 96.dp else 128.dp)
                    .clip(RoundedCornerShape(14.dp))
                    .background(Color(0xFF1B4268))
                    .border(2.dp, Color.White.copy(alpha = 0.25f), RoundedCornerShape(14.dp))
                    .clickable { motore?.cambiaFotocamera() },
                contentAlignment = Alignment.TopStart,
            ) {
                // Without an engine, the preview assumes the front camera.
                RiquadroVideo(
                    traccia = indice,
                    modifier = Modifier.fillMaxSize(),
                    locale = motore?.fotocameraDavantiAttiva ?: true,
                    rispettaRotazione = true,
                )
                Icon(
                    Icone.ruota,
                    "Cambia fotocamera",
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .size(18.dp),
                    tint = Color.White,
                )
            }
        }
    }
}
