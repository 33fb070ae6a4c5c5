package it.dorbeno.phone.motore

/** Stato della registrazione di un account SIP. */
enum class StatoAccount { Spento, InConnessione, Connesso, Errore }
