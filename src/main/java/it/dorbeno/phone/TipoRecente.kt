/*
 * Classifies a history entry as incoming, outgoing or missed.
 */
package it.dorbeno.phone

enum class TipoRecente { Entrata, Uscita, Persa }
