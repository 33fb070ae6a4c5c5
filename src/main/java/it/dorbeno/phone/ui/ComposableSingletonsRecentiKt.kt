package it.dorbeno.phone.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.dorbeno.phone.Telefono

object ComposableSingletonsRecentiKt {
    /**
     * Lazy-list item: a tap reloads the address book with true, then refreshes phone contacts.
     */
    internal val lambda_1: @Composable LazyItemScope.() -> Unit = {
        Text(
            "Aggiorna",
            Modifier.clip(RoundedCornerShape(8.dp))
                .clickable(onClick = {
                    Telefono.aggiornaRubrica(true)
                    Thread {
                        // New thread per tap, started after aggiornaRubrica returns, so the click
                        // handler never waits.
                        Telefono.aggiornaContattiTelefono()
                        Unit
                    }.start()
                })
                .padding(8.dp),
            style = testo(13, FontWeight.Bold, C.blu)
        )
    }
}
