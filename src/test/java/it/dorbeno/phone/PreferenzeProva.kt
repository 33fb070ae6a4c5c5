/*
 * Changes codec order, video quality and two switches in settings, then checks them in a
 * configuration loaded again from storage. A call between 201 and 202 then confirms that the
 * engine uses the new first codec.
 */
package it.dorbeno.phone

import it.dorbeno.phone.motore.FaseChiamata
import it.dorbeno.phone.servizi.Configurazione
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h1400dp")
class PreferenzeProva {

    @Test
    fun codecQualitaEInterruttoriSiSalvanoEVannoAlMotore() {
        val main = Banco.connessi().get()
        Banco.tocca(main, "Impostaz.")
        // Moves pcma to the front: opus, pcma, pcmu becomes pcma, opus, pcmu.
        Banco.tocca(main, "Sposta su pcma")
        Banco.tocca(main, "Alta")
        Banco.tocca(main, "Avvio all'accensione")
        Banco.tocca(main, "Sempre sveglio")
        val riletta = Configurazione.carica(Telefono.ctx)
        assertEquals(listOf("pcma", "opus", "pcmu"), riletta.codecAudio)
        // Picking Alta is expected to set a width of 1280.
        assertEquals(1280, riletta.video.larghezza)
        // One tap each is expected to turn start-at-boot off and keep-awake on.
        assertFalse(riletta.avvioAutomatico)
        assertTrue(riletta.sempreSveglio)

        // Il motore usa il nuovo primo codec.
        Telefono.chiama("202", false)
        Banco.aspetta { Banco.chiamateDi("202").any { it.fase == FaseChiamata.Squilla } }
        Telefono.rispondi(Banco.chiamateDi("202").single(), false)
        Banco.aspetta { Telefono.chiamate.all { it.fase == FaseChiamata.InCorso && it.codec.isNotEmpty() } }
        // The codec string doubles as the failure message, so a failure shows what was negotiated.
        assertTrue(Telefono.chiamate.first().codec, Telefono.chiamate.first().codec.startsWith("PCMA", ignoreCase = true))
        Banco.chiudiTutto()
    }
}
