package it.dorbeno.phone.ui

import androidx.compose.ui.graphics.Color

/**
 * Palette "Phone". I colori sono scritti con l'alpha in testa (`0xAARRGGBB`).
 */
object C {
    /**
     * Color(Long) reads each literal as 0xAARRGGBB, so the leading FF makes every color here fully
     * opaque.
     */
    val Blu = Color(0xFF0071BC)
    val BluScuro = Color(0xFF005A96)
    val BluTenue = Color(0xFFEAF3FB)
    /**
     * Avatar repeats the values of Blu, BluScuro and Notte as separate literals, so editing these
     * doesn't change avatars.
     */
    val Notte = Color(0xFF0A2540)
    // Colori della videochiamata
    val NotteVideo = Color(0xFF06192D)
    val VideoSfondo = Color(0xFF0E2C4B)

    // Superfici
    val Sfondo = Color(0xFFF3F6FA)
    val Superficie = Color(0xFFFFFFFF)
    val Testo = Color(0xFF0F1B2D)
    val TestoTenue = Color(0xFF5B6B7F)
    val Bordo = Color(0xFFDCE3EC)
    val Linea = Color(0xFFE2E8F0)
    val LineaTenue = Color(0xFFEEF2F6)
    /**
     * Same value as Sfondo, kept as its own constant so either can change alone.
     */
    val Tasto = Color(0xFFF3F6FA)
    val TastoChiaro = Color(0xFFF7FAFD)

    // Stati
    val Verde = Color(0xFF13795B)
    val VerdeTenue = Color(0xFFE8F5EF)
    val VerdeChiaro = Color(0xFF3DD68C)
    val Arancio = Color(0xFFC76A00)
    val ArancioTesto = Color(0xFF9A5200)
    val ArancioTenue = Color(0xFFFFF6EB)
    val ArancioBordo = Color(0xFFF2C99A)
    val ArancioChiaro = Color(0xFFF5A524)
    val Rosso = Color(0xFFC2253A)
    val RossoTesto = Color(0xFFB11F33)
    val RossoTenue = Color(0xFFFDECEE)
    val RossoChiudi = Color(0xFFD93644)
    val RossoBadge = Color(0xFFE5484D)
    val RossoChiaro = Color(0xFFFF6B78)
    val Grigio = Color(0xFFB8C3CF)
    val RailTenue = Color(0xFF8FA3BA)
    val BiancoTenue = Color(0xFFD6E8F5)
    val Pillola = Color(0xFFF1F5F9)

    /**
     * Colori di fondo degli avatar quando non c'è la foto del contatto.
     */
    val Avatar = listOf(
        Color(0xFF0071BC),
        Color(0xFF0A2540),
        Color(0xFF2F6F9F),
        Color(0xFF005A96),
        Color(0xFF3B4F66),
    )
}
