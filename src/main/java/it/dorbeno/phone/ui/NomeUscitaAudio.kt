package it.dorbeno.phone.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import it.dorbeno.phone.servizio.UscitaAudio

/** Nome di un'uscita audio. */
@Composable
private fun NomeUscitaAudio(u: UscitaAudio) =
    Text(
        u.nome,
        style = testo(14, FontWeight.SemiBold)
    )
