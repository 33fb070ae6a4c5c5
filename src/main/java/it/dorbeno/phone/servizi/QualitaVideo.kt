package it.dorbeno.phone.servizi

/** Qualità del video uscente: larghezza/altezza, fotogrammi/s e banda (kbps). Modificabile a runtime. */
data class QualitaVideo(
    var larghezza: Int = 640,
    var altezza: Int = 480,
    var fotogrammi: Int = 25,
    var kbps: Int = 768,
)
