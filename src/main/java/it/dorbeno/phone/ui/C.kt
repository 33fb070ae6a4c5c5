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
    val blu = Color(0xFF0071BC)
    val bluScuro = Color(0xFF005A96)
    val bluTenue = Color(0xFFEAF3FB)
    /**
     * The avatar list repeats the values of blu, bluScuro and notte as separate literals, so editing
     * these doesn't change avatars.
     */
    val notte = Color(0xFF0A2540)
    // Colori della videochiamata
    val notteVideo = Color(0xFF06192D)
    val videoSfondo = Color(0xFF0E2C4B)

    // Superfici
    val sfondo = Color(0xFFF3F6FA)
    val superficie = Color(0xFFFFFFFF)
    val testo = Color(0xFF0F1B2D)
    val testoTenue = Color(0xFF5B6B7F)
    val bordo = Color(0xFFDCE3EC)
    val linea = Color(0xFFE2E8F0)
    val lineaTenue = Color(0xFFEEF2F6)
    /**
     * Same value as sfondo, kept as its own constant so either can change alone.
     */
    val tasto = Color(0xFFF3F6FA)
    val tastoChiaro = Color(0xFFF7FAFD)

    // Stati
    val verde = Color(0xFF13795B)
    val verdeTenue = Color(0xFFE8F5EF)
    val verdeChiaro = Color(0xFF3DD68C)
    val arancio = Color(0xFFC76A00)
    val arancioTesto = Color(0xFF9A5200)
    val arancioTenue = Color(0xFFFFF6EB)
    val arancioBordo = Color(0xFFF2C99A)
    val arancioChiaro = Color(0xFFF5A524)
    val rosso = Color(0xFFC2253A)
    val rossoTesto = Color(0xFFB11F33)
    val rossoTenue = Color(0xFFFDECEE)
    val rossoChiudi = Color(0xFFD93644)
    val rossoBadge = Color(0xFFE5484D)
    val rossoChiaro = Color(0xFFFF6B78)
    val grigio = Color(0xFFB8C3CF)
    val railTenue = Color(0xFF8FA3BA)
    val biancoTenue = Color(0xFFD6E8F5)
    val pillola = Color(0xFFF1F5F9)

    /**
     * Colori di fondo degli avatar quando non c'è la foto del contatto.
     */
    val avatar = listOf(
        Color(0xFF0071BC),
        Color(0xFF0A2540),
        Color(0xFF2F6F9F),
        Color(0xFF005A96),
        Color(0xFF3B4F66),
    )
}
