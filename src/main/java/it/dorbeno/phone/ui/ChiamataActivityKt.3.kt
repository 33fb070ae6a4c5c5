package it.dorbeno.phone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.Telefono
import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.servizio.UscitaAudio

/** Le azioni della chiamata offerte alla schermata tramite la composizione. */
internal val LocalAzioniChiamata = staticCompositionLocalOf<AzioniChiamata> { object : AzioniChiamata {} }

// ---------------------------------------------------------------------------
// Comandi.
// ---------------------------------------------------------------------------

/** I comandi della chiamata, in una lastra di vetro unica. */
@Composable
private fun Comandi(ui: ChiamataUi, onChiama: (String) -> Unit) {
    // Without a provider this is the empty default object from LocalAzioniChiamata.
    val azioni = LocalAzioniChiamata.current
    var menuAudio by remember { mutableStateOf(false) }
    val uscita = Telefono.audio.uscita

    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(C.notteVideo.copy(alpha = 0.85f))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Prima fila: muto, uscita audio e video.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Comando(
                if (ui.muto) Icone.microfonoSpento else Icone.microfono,
                "Muto", ui.muto, Modifier.weight(1f),
            ) { Telefono.muto(ui) }

            // L'uscita audio: l'icona riflette l'uscita scelta, e toccandola
            // scegli dove suona (altoparlante, auricolare, cuffia Bluetooth).
            //
            // Il punto d'aggancio è il Box: il menù a tendina della Material 3
            // si apre sotto un'ancora comune, e senza un Box attorno si
            // staccherebbe dal pulsante.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.TopStart,
            ) {
                // Only the speaker counts as the active state; Bluetooth and headset do not
                // highlight the button.
                Comando(
                    when (uscita) {
                        // Any output besides these three, earpiece included, shows the earpiece
                        // icon.
                        UscitaAudio.Bluetooth -> Icone.bluetooth
                        UscitaAudio.Cuffia -> Icone.cuffia
                        UscitaAudio.Altoparlante -> Icone.altoparlante
                        else -> Icone.auricolare
                    },
                    uscita.nome,
                    uscita == UscitaAudio.Altoparlante,
                    Modifier.fillMaxWidth(),
                ) {
                    // Due uscite soltanto: nessun menù, si passa dall'una all'altra.
                    // Altrimenti si apre il menù.
                    val uscite = Telefono.audio.uscite()
                    // This path reads uscite().first(), so the list must not be empty here.
                    if (uscite.size <= 2) {
                        // When the speaker is active the other choice is the first listed output,
                        // otherwise it is the speaker; with two outputs each tap swaps them.
                        val altra = if (uscita == UscitaAudio.Altoparlante)
                            uscite.first() else UscitaAudio.Altoparlante
                        Telefono.audio.scegli(altra)
                    } else menuAudio = true
                }

                // menuAudio only becomes true when there are more than two outputs, and closing
                // the menu or picking an item resets it.
                DropdownMenu(expanded = menuAudio, onDismissRequest = { menuAudio = false }) {
                    // The outputs are listed again while the menu is composed, so the entries
                    // follow the outputs currently available.
                    Telefono.audio.uscite().forEach { scelta ->
                        DropdownMenuItem(
                            text = { Text(scelta.nome) },
                            onClick = { Telefono.audio.scegli(scelta); menuAudio = false },
                        )
                    }
                }
            }

            // Il video lo gestisce l'azione fornita da LocalAzioniChiamata.
            Comando(
                Icone.video,
                "Video", ui.fotocamera, Modifier.weight(1f),
            ) { azioni.video(ui) }
        }

        // Seconda fila: attesa, tastiera e trasferimento.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // A single button serves both ways: in the InAttesa phase it reads "Riprendi" and
            // stays highlighted, and the same Telefono.attesa call handles the tap.
            val inAttesa = ui.fase == FaseChiamata.InAttesa
            Comando(
                Icone.attesa,
                if (inAttesa) "Riprendi" else "Attesa",
                inAttesa, Modifier.weight(1f),
            ) { Telefono.attesa(ui) }
            // The keys "tastiera" and "trasferisci" are all onChiama gets to tell these two
            // buttons apart.
            Comando(Icone.tastierino, "Tastiera", false, Modifier.weight(1f)) { onChiama("tastiera") }
            Comando(Icone.trasferisci, "Trasferisci", false, Modifier.weight(1f)) { onChiama("trasferisci") }
        }

        // Il tasto di sgancio, largo e rosso.
        Row(
            Modifier
                .fillMaxWidth()
                .height(60.dp)
                .clip(RoundedCornerShape(16.dp))
                .background(C.rossoChiudi)
                .clickable { Telefono.riaggancia(ui) },
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no description because the "Chiudi" text beside it already labels the
            // button.
            Icon(Icone.riaggancia, null, Modifier.size(26.dp), tint = Color.White)
            Spacer(Modifier.width(10.dp))
            Text("Chiudi", style = testo(15, FontWeight.Bold, Color.White))
        }
    }
}
