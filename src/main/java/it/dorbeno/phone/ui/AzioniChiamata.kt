package it.dorbeno.phone.ui

import it.dorbeno.phone.ChiamataUi

/**
 * Le azioni sulla singola chiamata: rispondere (anche in video) e passare al video.
 */
interface AzioniChiamata {
    /**
     * When video is true, the call is answered with video as well.
     */
    fun rispondi(c: ChiamataUi, video: Boolean) {}
    fun video(c: ChiamataUi) {}
}
