/*
 * Callbacks the engine uses to report account registration state, call events and BLF state
 * changes.
 */
package it.dorbeno.phone.motore

/** Eventi dal motore. */
interface AscoltaMotore {
    fun statoAccount(idAccount: String, stato: StatoAccount, dettaglio: String)
    fun chiamata(evento: EventoChiamata)
    fun blf(idAccount: String, interno: String, stato: StatoBlf, conChi: String)
}
