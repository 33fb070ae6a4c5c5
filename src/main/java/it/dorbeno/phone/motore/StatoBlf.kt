package it.dorbeno.phone.motore

/** Stato BLF di un interno monitorato. */
enum class StatoBlf { Sconosciuto, Libero, Squilla, Occupato, NonConnesso }
