package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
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

// Valore predefinito: azioni che non fanno nulla finché non ne viene fornita un'implementazione.
private val LocalAzioniChiamata: ProvidableCompositionLocal<AzioniChiamata> = staticCompositionLocalOf {
    object : AzioniChiamata {
        override fun rispondi(chiamata: ChiamataUi, video: Boolean) {}
    }
}

/**
 * Il pannello delle altre chiamate in corso (rispondi/riprendi) e, se la chiamata collegata
 * esiste ancora, il pulsante per completare il trasferimento.
 */
@Composable
private fun AltreChiamate(ui: ChiamataUi) {
    val chiamata = LocalAzioniChiamata.current
    val altre = Telefono.chiamate.filter { it.id != ui.id }
    // A negative collegata means there is no linked call. With no other calls either, the panel is
    // not shown at all.
    if (altre.isEmpty() && ui.collegata < 0) return
    Column(
        modifier = Modifier.padding(top = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        for (altra in altre) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White.copy(alpha = 0.08f))
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // For example, "<titolo> · in attesa". An outgoing call that is still ringing
                // falls through to "in linea".
                val etichetta = altra.titolo + " · " + when {
                    altra.fase == FaseChiamata.InAttesa -> "in attesa"
                    altra.fase == FaseChiamata.Squilla && altra.inEntrata -> "squilla"
                    else -> "in linea"
                }
                // The weight makes the label take the leftover width, so long titles are cut off
                // and the action stays visible.
                Text(etichetta, modifier = Modifier.weight(1f),
                    style = testo(13, FontWeight.SemiBold, Color.White),
                    overflow = TextOverflow.Ellipsis, maxLines = 1)
                if (altra.fase == FaseChiamata.InAttesa)
                    Text("Riprendi",
                        modifier = Modifier.clickable {
                            // Hold the current call first so only one call stays live. The check
                            // is needed because calling attesa on a held call resumes it, as the
                            // next line does.
                            if (ui.fase != FaseChiamata.InAttesa) Telefono.attesa(ui)
                            Telefono.attesa(altra)
                        }.padding(6.dp),
                        style = testo(13, FontWeight.Bold, C.verdeChiaro),
                    )
                // Only incoming ringing calls can be answered, so an outgoing one gets no button.
                if (altra.fase == FaseChiamata.Squilla && altra.inEntrata)
                    Text("Rispondi",
                        modifier = Modifier.clickable {
                            // Same rule as Riprendi: the current call goes on hold before the
                            // other is answered, and this one is always answered as voice only.
                            if (ui.fase != FaseChiamata.InAttesa) Telefono.attesa(ui)
                            chiamata.rispondi(altra, false)
                        }.padding(6.dp),
                        style = testo(13, FontWeight.Bold, C.verdeChiaro),
                    )
            }
        }
        // trasferimento: la chiamata collegata è ancora presente, si può completare
        if (ui.collegata >= 0 && Telefono.chiamate.any { it.id == ui.collegata }) {
            Pulsante("Completa trasferimento", modifier = Modifier.fillMaxWidth(), color = C.verde, icon = Icone.trasferisci,
                onClick = { Telefono.completaTrasferimento(ui) })
        }
    }
}
