package it.dorbeno.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.dorbeno.phone.Telefono

object ComposableSingletonsRubricaUiKt {
    // "Aggiorna" button: reloads the address book, then refreshes the phone contacts in the background
    internal val lambda_1: @Composable () -> Unit = {
        Text(
            "Aggiorna",
            Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(onClick = {
                    Telefono.aggiornaRubrica(true)
                    Thread {
                        // Started only after aggiornaRubrica(true) returns; each tap starts its
                        // own thread, keeping this refresh off the UI thread so the click handler
                        // returns without waiting for it.
                        Telefono.aggiornaContattiTelefono()
                        Unit
                    }.start()
                })
                .padding(8.dp),
            style = testo(13, FontWeight.Bold, C.blu)
        )
    }
}
