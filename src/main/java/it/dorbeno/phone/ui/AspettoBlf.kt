/*
 * Groups a BLF label with its ring, text and light colours.
 */
package it.dorbeno.phone.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, two instances are equal when all four fields match.
 */
data class AspettoBlf(val etichetta: String, val anello: Color, val testo: Color, val chiaro: Color)
