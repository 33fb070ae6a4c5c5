package it.dorbeno.phone.ui

import it.dorbeno.phone.ChiamataUi
import it.dorbeno.phone.Telefono

/** Implementazione di AzioniChiamata: delega al singleton [Telefono]. */
private class TelefonoAzioni : AzioniChiamata {
    /**
     * The video flag is passed unchanged to Telefono.rispondi.
     */
    override fun rispondi(c: ChiamataUi, video: Boolean) = Telefono.rispondi(c, video)

    override fun video(c: ChiamataUi) = Telefono.video(c)
}
