/*
 * Defines the app's visual theme: a bundled font family, helpers that build text styles from it, a
 * Material 3 light-theme wrapper, and the label and colours used for each StatoBlf value.
 * TemaDorbeNo wraps content so Material components take the palette from C and the PlusJakarta
 * font. The testo helpers build one-off styles whose colour defaults to C.testo.
 */
package it.dorbeno.phone.ui

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import it.dorbeno.phone.R
import it.dorbeno.phone.motore.StatoBlf

/**
 * Only these five weights are bundled, and Compose picks the nearest listed face for any other
 * weight requested.
 */
val PlusJakarta = FontFamily(
    Font(R.font.plus_jakarta_sans_regular, FontWeight.Normal),
    Font(R.font.plus_jakarta_sans_medium, FontWeight.Medium),
    Font(R.font.plus_jakarta_sans_semibold, FontWeight.SemiBold),
    Font(R.font.plus_jakarta_sans_bold, FontWeight.Bold),
    Font(R.font.plus_jakarta_sans_extrabold, FontWeight.ExtraBold),
)

/** Stile di testo con la font Plus Jakarta Sans. */
fun testo(dim: Int, peso: FontWeight = FontWeight.Normal, colore: Color = C.testo, spaziatura: Float = 0f) =
    TextStyle(color = colore, fontSize = dim.sp, fontWeight = peso, fontFamily = PlusJakarta, letterSpacing = spaziatura.sp)

/**
 * This Float overload allows fractional sizes such as 13.5f and otherwise builds the same style as
 * the Int version.
 */
fun testo(dim: Float, peso: FontWeight = FontWeight.Normal, colore: Color = C.testo, spaziatura: Float = 0f) =
    TextStyle(color = colore, fontSize = dim.sp, fontWeight = peso, fontFamily = PlusJakarta, letterSpacing = spaziatura.sp)

@Composable
fun TemaDorbeNo(contenuto: @Composable () -> Unit) {
    // The current typography is read first so each copy keeps Material's sizes and weights and
    // only swaps the font family; styles not listed below, such as labelSmall, keep the default
    // font.
    val base = MaterialTheme.typography
    // Colours not named here keep lightColorScheme defaults.
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = C.blu, onPrimary = Color.White, secondary = C.notte,
            background = C.sfondo, surface = C.superficie, onSurface = C.testo, error = C.rosso,
        ),
        typography = base.copy(
            headlineSmall = base.headlineSmall.copy(fontFamily = PlusJakarta),
            titleLarge = base.titleLarge.copy(fontFamily = PlusJakarta),
            titleMedium = base.titleMedium.copy(fontFamily = PlusJakarta),
            bodyLarge = base.bodyLarge.copy(fontFamily = PlusJakarta),
            bodyMedium = base.bodyMedium.copy(fontFamily = PlusJakarta),
            bodySmall = base.bodySmall.copy(fontFamily = PlusJakarta),
            labelLarge = base.labelLarge.copy(fontFamily = PlusJakarta),
            labelMedium = base.labelMedium.copy(fontFamily = PlusJakarta),
        ),
        content = contenuto,
    )
}

/** Aspetto visivo per ciascuno stato. */
fun aspetto(s: StatoBlf): AspettoBlf = when (s) {
    // The when has no else branch, so any new StatoBlf value needs its own branch here.
    StatoBlf.Libero -> AspettoBlf("Libero", C.verde, C.verde, C.verdeChiaro)
    StatoBlf.Squilla -> AspettoBlf("Squilla", C.arancio, C.arancioTesto, C.arancioChiaro)
    StatoBlf.Occupato -> AspettoBlf("Al telefono", C.rosso, C.rossoTesto, C.rossoChiaro)
    // NonConnesso and Sconosciuto share the same colours and differ only in their label.
    StatoBlf.NonConnesso -> AspettoBlf("Non connesso", C.grigio, C.testoTenue, Color(0xFF6F8BA8))
    StatoBlf.Sconosciuto -> AspettoBlf("…", C.grigio, C.testoTenue, Color(0xFF6F8BA8))
}
