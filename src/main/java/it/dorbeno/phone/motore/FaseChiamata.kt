package it.dorbeno.phone.motore

/** Fase della chiamata. */
enum class FaseChiamata { InUscita, Squilla, InCorso, InAttesa, Chiusa }
